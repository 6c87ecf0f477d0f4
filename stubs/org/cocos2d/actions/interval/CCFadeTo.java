// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCRGBAProtocol;

/** Changes the opacity of a sprite, label or colour layer; other nodes are left alone. */
public class CCFadeTo extends CCAction {
    private final int to;
    private int from;

    protected CCFadeTo(float d, int opacity) {
        super(d);
        to = opacity;
    }

    public static CCFadeTo action(float d, int opacity) { return new CCFadeTo(d, opacity); }

    public void start(CCNode t) {
        super.start(t);
        if (t instanceof CCRGBAProtocol) from = ((CCRGBAProtocol) t).getOpacity();
    }

    public void update(float t) {
        if (target instanceof CCRGBAProtocol) ((CCRGBAProtocol) target).setOpacity(Math.round(from + (to - from) * t));
    }
}
