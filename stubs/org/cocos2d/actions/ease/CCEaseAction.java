// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.ease;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

/** Runs another action over the same duration along a timing curve. */
public abstract class CCEaseAction extends CCAction {
    private final CCAction inner;
    protected final float rate;

    protected CCEaseAction(CCAction inner, float rate) {
        super(inner.getDuration());
        this.inner = inner;
        this.rate = rate;
    }

    public void start(CCNode t) {
        super.start(t);
        inner.start(t);
    }

    public void update(float t) { inner.update(ease(t)); }

    protected abstract float ease(float t);
}
