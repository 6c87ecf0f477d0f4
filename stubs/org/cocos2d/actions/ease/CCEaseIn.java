// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.ease;

import org.cocos2d.actions.base.CCAction;

/** Timing t^rate. */
public class CCEaseIn extends CCEaseAction {
    private CCEaseIn(CCAction a, float rate) { super(a, rate); }

    public static CCEaseIn action(CCAction a, float rate) { return new CCEaseIn(a, rate); }

    protected float ease(float t) { return (float) Math.pow(t, rate); }
}
