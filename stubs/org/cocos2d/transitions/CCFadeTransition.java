// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.transitions;

import org.cocos2d.layers.CCScene;

/** Simply a scene holding the new one; nothing fades. */
public class CCFadeTransition extends CCScene {
    private CCFadeTransition() {}

    public static CCFadeTransition transition(float duration, CCScene scene) {
        CCFadeTransition t = new CCFadeTransition();
        t.addChild(scene);
        return t;
    }
}
