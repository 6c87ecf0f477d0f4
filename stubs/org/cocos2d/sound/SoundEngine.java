// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/** Effects played through android.media.SoundPool; resource id 0 (no such sound) is ignored. */
public class SoundEngine {
    private static SoundEngine shared;
    private SoundPool pool;
    private final Map<Integer, Integer> sounds = new HashMap<Integer, Integer>();

    public static synchronized SoundEngine sharedEngine() {
        if (shared == null) shared = new SoundEngine();
        return shared;
    }

    public static synchronized void purgeSharedEngine() {
        if (shared != null) shared.release();
        shared = null;
    }

    public void preloadEffect(Context context, int resId) { load(context, resId); }

    public void playEffect(Context context, int resId) {
        Integer id = load(context, resId);
        if (id != null) pool.play(id, 1f, 1f, 0, 0, 1f);
    }

    /**
     * Pauses every effect stream in the pool; the engine's pauseSound pauses only its background
     * music player.
     */
    public void pauseSound() { if (pool != null) pool.autoPause(); }

    public void resumeSound() { if (pool != null) pool.autoResume(); }

    /**
     * Here this also frees all effects; the engine's realesAllSounds frees only its music players.
     */
    public void realesAllSounds() { release(); }

    public void realesAllEffects() { release(); }

    private Integer load(Context context, int resId) {
        if (resId == 0) return null;
        if (pool == null) pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        Integer id = sounds.get(resId);
        if (id == null) sounds.put(resId, id = pool.load(context, resId, 1));
        return id;
    }

    private void release() {
        if (pool != null) pool.release();
        pool = null;
        sounds.clear();
    }
}
