// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.types;

public class CGSize {
    public float width, height;

    public CGSize(float w, float h) { width = w; height = h; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }
}
