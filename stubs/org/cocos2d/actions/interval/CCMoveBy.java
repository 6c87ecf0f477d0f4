// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveBy extends CCAction {
    private final CGPoint by;
    private CGPoint from;

    private CCMoveBy(float d, CGPoint by) {
        super(d);
        this.by = by;
    }

    public static CCMoveBy action(float d, CGPoint by) { return new CCMoveBy(d, by); }

    public void start(CCNode t) {
        super.start(t);
        from = t.getPosition();
    }

    public void update(float t) { target.setPosition(from.x + by.x * t, from.y + by.y * t); }
}
