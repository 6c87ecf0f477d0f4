// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.nodes;

import android.graphics.Bitmap;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;

/** A textured node, anchored at its centre; its content size is its texture's. */
public class CCSprite extends CCNode implements CCRGBAProtocol {
    private final CCTexture2D texture;
    private ccColor3B color = ccColor3B.ccc3(255, 255, 255);
    private int opacity = 255;
    private ccBlendFunc blendFunc;

    protected CCSprite(CCTexture2D t) {
        texture = t;
        setAnchorPoint(0.5f, 0.5f);
        if (t != null) setContentSize(t.getContentSize());
    }

    /** The texture cached under key is reused (the bitmap ignored) until CCTextureCache.removeTexture(key). */
    public static CCSprite sprite(Bitmap bitmap, String key) {
        CCTextureCache cache = CCTextureCache.sharedTextureCache();
        CCTexture2D t = cache.textures.get(key);
        if (t == null) {
            t = new CCTexture2D(bitmap);
            cache.textures.put(key, t);
        }
        return new CCSprite(t);
    }

    public static CCSprite sprite(CCSpriteFrame frame) { return new CCSprite(frame.texture); }

    public static CCSprite sprite(CCTexture2D texture) { return new CCSprite(texture); }

    public CCTexture2D getTexture() { return texture; }

    public ccColor3B getColor() { return color; }

    public void setColor(ccColor3B c) { color = ccColor3B.ccc3(c.r, c.g, c.b); }

    public int getOpacity() { return opacity; }

    public void setOpacity(int o) { opacity = o; }

    public void setBlendFunc(ccBlendFunc f) { blendFunc = f; }
}
