// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;

/** A whole image used as a sprite frame. */
public class CCSpriteFrame {
    final CCTexture2D texture;

    CCSpriteFrame(CCTexture2D t) { texture = t; }
}
