// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCScaleTo extends CCAction {
    private final float to;
    private float from;

    private CCScaleTo(float d, float s) {
        super(d);
        to = s;
    }

    public static CCScaleTo action(float d, float s) { return new CCScaleTo(d, s); }

    public void start(CCNode t) {
        super.start(t);
        // Starts from getScale() alone, where cocos2d keeps separate x and y start scales.
        from = t.getScale();
    }

    public void update(float t) { target.setScale(from + (to - from) * t); }
}
