// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.ease;

import org.cocos2d.actions.base.CCAction;

/** Timing t^(1/rate). */
public class CCEaseOut extends CCEaseAction {
    private CCEaseOut(CCAction a, float rate) { super(a, rate); }

    public static CCEaseOut action(CCAction a, float rate) { return new CCEaseOut(a, rate); }

    protected float ease(float t) { return (float) Math.pow(t, 1 / rate); }
}
