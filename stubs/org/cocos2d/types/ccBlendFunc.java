// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.types;

/** GL blend factors; kept, never applied. */
public class ccBlendFunc {
    public int src, dst;
}
