// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCAction {
    private final CGPoint to;
    private CGPoint from;

    private CCMoveTo(float d, CGPoint to) {
        super(d);
        this.to = to;
    }

    public static CCMoveTo action(float d, CGPoint to) { return new CCMoveTo(d, to); }

    public void start(CCNode t) {
        super.start(t);
        from = t.getPosition();
    }

    public void update(float t) { target.setPosition(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t); }
}
