// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.instant;

import java.lang.reflect.InvocationTargetException;

import org.cocos2d.actions.base.CCAction;

/** Calls target's public method selector(Object sender) by reflection, the sender being the node run on. */
public class CCCallFuncN extends CCAction {
    private final Object callee;
    private final String selector;

    private CCCallFuncN(Object callee, String selector) {
        super(0);
        this.callee = callee;
        this.selector = selector;
    }

    public static CCCallFuncN action(Object target, String selector) { return new CCCallFuncN(target, selector); }

    public void update(float t) {
        try {
            callee.getClass().getMethod(selector, Object.class).invoke(callee, target);
        } catch (Exception e) {
            throw new RuntimeException(selector, e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }
}
