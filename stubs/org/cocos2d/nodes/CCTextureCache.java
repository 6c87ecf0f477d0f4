// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.nodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.opengl.CCTexture2D;

/** Textures by key (see CCSprite.sprite(Bitmap, String)). */
public class CCTextureCache {
    private static final CCTextureCache shared = new CCTextureCache();
    final Map<String, CCTexture2D> textures = Collections.synchronizedMap(new HashMap<String, CCTexture2D>());

    public static CCTextureCache sharedTextureCache() { return shared; }

    public void removeTexture(String key) { textures.remove(key); }
}
