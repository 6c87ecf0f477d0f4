// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.ccColor3B;

/** Changes the colour of a sprite, label or colour layer; other nodes are left alone. */
public class CCTintTo extends CCAction {
    private final ccColor3B to;
    private ccColor3B from;

    private CCTintTo(float d, ccColor3B c) {
        super(d);
        to = c;
    }

    public static CCTintTo action(float d, ccColor3B c) { return new CCTintTo(d, c); }

    public void start(CCNode t) {
        super.start(t);
        if (t instanceof CCRGBAProtocol) from = ((CCRGBAProtocol) t).getColor();
    }

    public void update(float t) {
        if (!(target instanceof CCRGBAProtocol)) return;
        ((CCRGBAProtocol) target).setColor(ccColor3B.ccc3(Math.round(from.r + (to.r - from.r) * t),
            Math.round(from.g + (to.g - from.g) * t), Math.round(from.b + (to.b - from.b) * t)));
    }
}
