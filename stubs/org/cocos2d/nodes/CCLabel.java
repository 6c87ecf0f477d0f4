// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.nodes;

import android.graphics.Paint;

import org.cocos2d.types.CGSize;

/** A text sprite sized by android.graphics.Paint; the font file is not read. Height is never zero. */
public class CCLabel extends CCSprite {
    protected CCLabel(String text, float fontSize) {
        super(null);
        Paint p = new Paint();
        p.setTextSize(fontSize);
        Paint.FontMetrics fm = p.getFontMetrics();
        float h = fm.descent - fm.ascent;
        setContentSize(new CGSize(p.measureText(text == null ? "" : text), h > 0 ? h : fontSize));
    }

    public static CCLabel makeLabel(String text, String fontName, float fontSize) {
        return new CCLabel(text, fontSize);
    }
}
