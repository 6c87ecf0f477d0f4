// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.protocols;

import org.cocos2d.types.ccColor3B;

/** Colour and opacity of sprites, labels and colour layers; fade and tint actions change them. */
public interface CCRGBAProtocol {
    ccColor3B getColor();

    void setColor(ccColor3B c);

    int getOpacity();

    void setOpacity(int o);
}
