// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.nodes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.opengl.CCTexture2D;

/** Frames are read from the Activity's assets: frame "x.png" is the asset image x.png. */
public class CCSpriteFrameCache {
    private static final CCSpriteFrameCache shared = new CCSpriteFrameCache();
    private final Map<String, CCSpriteFrame> frames = new HashMap<String, CCSpriteFrame>();

    public static CCSpriteFrameCache sharedSpriteFrameCache() { return shared; }

    /** No sprite sheet is read; each frame is its own asset image. */
    public void addSpriteFrames(String plist) {}

    public CCSpriteFrame getSpriteFrame(String name) {
        CCSpriteFrame f = frames.get(name);
        if (f != null) return f;
        try (InputStream in = CCDirector.sharedDirector().getActivity().getAssets().open(name)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) throw new IOException("not an image");
            f = new CCSpriteFrame(new CCTexture2D(b));
        } catch (IOException e) {
            throw new IllegalStateException("sprite frame asset " + name, e);
        }
        frames.put(name, f);
        return f;
    }
}
