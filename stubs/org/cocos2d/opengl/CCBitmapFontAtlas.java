// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.opengl;

import org.cocos2d.nodes.CCLabel;

/** A label measured with android.graphics.Paint at a fixed glyph size; the .fnt file is not read. */
public class CCBitmapFontAtlas extends CCLabel {
    private static final float GLYPH_SIZE = 64;

    private CCBitmapFontAtlas(String text) { super(text, GLYPH_SIZE); }

    public static CCBitmapFontAtlas bitmapFontAtlas(String text, String fntFile) {
        return new CCBitmapFontAtlas(text);
    }
}
