// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.actions.interval;

/** Fades to opacity 0. */
public class CCFadeOut extends CCFadeTo {
    private CCFadeOut(float d) { super(d, 0); }

    public static CCFadeOut action(float d) { return new CCFadeOut(d); }
}
