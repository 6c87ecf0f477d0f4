// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.layers;

import org.cocos2d.nodes.CCNode;

/** Root of a node tree run by the director. */
public class CCScene extends CCNode {
    protected CCScene() {}

    public static CCScene node() { return new CCScene(); }
}
