// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.layers;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

/** A display-sized coloured layer; when enabled, the director hands it touches and keys. */
public class CCColorLayer extends CCNode implements CCRGBAProtocol {
    private ccColor3B color;
    private int opacity;
    private boolean touchEnabled, keyEnabled;

    protected CCColorLayer(ccColor4B c) {
        color = ccColor3B.ccc3(c.r, c.g, c.b);
        opacity = c.a;
        setContentSize(CCDirector.sharedDirector().displaySize());
    }

    /**
     * Unlike cocos2d, which also adds or removes a running layer at its touch dispatcher, this
     * only sets the flag CCDirector reads.
     */
    public void setIsTouchEnabled(boolean e) { touchEnabled = e; }

    public boolean isTouchEnabled() { return touchEnabled; }

    public void setIsKeyEnabled(boolean e) { keyEnabled = e; }

    public boolean isKeyEnabled() { return keyEnabled; }

    public boolean ccTouchesBegan(MotionEvent event) { return false; }

    public boolean ccTouchesMoved(MotionEvent event) { return false; }

    public boolean ccTouchesEnded(MotionEvent event) { return false; }

    public boolean ccKeyDown(int keyCode, KeyEvent event) { return false; }

    public ccColor3B getColor() { return color; }

    public void setColor(ccColor3B c) { color = ccColor3B.ccc3(c.r, c.g, c.b); }

    public int getOpacity() { return opacity; }

    public void setOpacity(int o) { opacity = o; }
}
