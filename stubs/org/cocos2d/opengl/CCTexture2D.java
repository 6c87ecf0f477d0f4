// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.opengl;

import android.graphics.Bitmap;

import org.cocos2d.types.CGSize;

/** Keeps only the image's size in pixels (the bitmap may be recycled afterwards). */
public class CCTexture2D {
    private final CGSize size;

    public CCTexture2D(Bitmap b) { size = new CGSize(b.getWidth(), b.getHeight()); }

    public CGSize getContentSize() { return size; }
}
