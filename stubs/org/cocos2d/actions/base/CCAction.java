// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

/** An action over a duration: each frame sets the target's property for the fraction t in [0, 1] elapsed. */
public abstract class CCAction {
    private final float duration;
    private float elapsed;
    protected CCNode target;

    protected CCAction(float duration) { this.duration = duration; }

    public float getDuration() { return duration; }

    public void start(CCNode t) {
        target = t;
        elapsed = 0;
    }

    /** Advances by dt; returns the time left over once finished, or -1 while running. */
    public float step(float dt) {
        elapsed += dt;
        update(duration <= 0 ? 1 : Math.min(1, elapsed / duration));
        return elapsed >= duration ? elapsed - duration : -1;
    }

    public abstract void update(float t);
}
