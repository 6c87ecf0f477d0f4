// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

/** Runs its actions one after another, passing on each one's left-over time. */
public class CCSequence extends CCAction {
    private final CCAction[] actions;
    private int current;

    private CCSequence(CCAction[] actions) {
        super(0);
        this.actions = actions;
    }

    public static CCSequence actions(CCAction... actions) { return new CCSequence(actions); }

    public void start(CCNode t) {
        super.start(t);
        current = 0;
        if (actions.length > 0) actions[0].start(t);
    }

    public float step(float dt) {
        while (current < actions.length) {
            dt = actions[current].step(dt);
            if (dt < 0) return -1;
            if (++current < actions.length) actions[current].start(target);
        }
        return dt;
    }

    public void update(float t) {}
}
