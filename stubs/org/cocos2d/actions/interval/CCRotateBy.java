// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCRotateBy extends CCAction {
    private final float angle;
    private float from;

    private CCRotateBy(float d, float angle) {
        super(d);
        this.angle = angle;
    }

    public static CCRotateBy action(float d, float angle) { return new CCRotateBy(d, angle); }

    public void start(CCNode t) {
        super.start(t);
        from = t.getRotation();
    }

    public void update(float t) { target.setRotation(from + angle * t); }
}
