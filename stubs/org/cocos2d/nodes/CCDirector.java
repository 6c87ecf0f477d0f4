// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.nodes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * The one director. While a scene runs and it is not paused it ticks on the main looper: every
 * animation interval a frame steps the running scene's nodes by the time passed (SystemClock),
 * then makes a pending replaceScene take effect. Touches and keys go to the running scene's
 * enabled layers, topmost first, until one returns true.
 */
public class CCDirector {
    private static final CCDirector shared = new CCDirector();
    private final Runnable tick = new Runnable() {
        public void run() { frame(); }
    };
    private Handler handler;
    private Activity activity;
    private CCGLSurfaceView view;
    private CCScene running, pending;
    private boolean paused, ticking;
    private long intervalMs = 17, last;
    private int orientation;

    private CCDirector() {}

    public static CCDirector sharedDirector() { return shared; }

    public void attachInView(CCGLSurfaceView v) {
        view = v;
        activity = (Activity) v.getContext();
    }

    public Activity getActivity() { return activity; }

    public void setAnimationInterval(double seconds) { intervalMs = Math.max(1, Math.round(seconds * 1000)); }

    public void setDeviceOrientation(int o) { orientation = o; }

    /** The display's size in pixels (0 x 0 with no Activity). */
    public CGSize displaySize() {
        if (activity == null) return new CGSize(0, 0);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new CGSize(dm.widthPixels, dm.heightPixels);
    }

    /** View coordinates (origin top left) to GL coordinates (origin bottom left). */
    public CGPoint convertToGL(CGPoint p) { return CGPoint.ccp(p.x, displaySize().height - p.y); }

    public CCScene getRunningScene() { return running; }

    public void runWithScene(CCScene scene) {
        running = scene;
        start();
    }

    /** Takes effect at the end of the next frame; until then getRunningScene() is the old scene. */
    public void replaceScene(CCScene scene) {
        pending = scene;
        start();
    }

    public void onPause() {
        paused = true;
        stop();
    }

    public void onResume() {
        paused = false;
        start();
    }

    /** Stops, forgets scene and Activity: like a new director. */
    public void end() {
        stop();
        if (running != null) ((CCNode) running).cleanup();
        running = pending = null;
        paused = false;
        activity = null;
        view = null;
    }

    public boolean onKeyDown(KeyEvent event) {
        for (CCColorLayer l : layers(false))
            if (l.ccKeyDown(event.getKeyCode(), event)) return true;
        return false;
    }

    /** From CCGLSurfaceView: down begins, move moves, up ends a touch; cancel is dropped. */
    public boolean onTouchEvent(MotionEvent event) {
        int a = event.getActionMasked();
        if (a == MotionEvent.ACTION_CANCEL) return false;
        for (CCColorLayer l : layers(true)) {
            boolean done;
            if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) done = l.ccTouchesBegan(event);
            else if (a == MotionEvent.ACTION_MOVE) done = l.ccTouchesMoved(event);
            else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP) done = l.ccTouchesEnded(event);
            else return false;
            if (done) return true;
        }
        return false;
    }

    /** Touch- or key-enabled layers of the running scene, topmost (last drawn) first. */
    private List<CCColorLayer> layers(boolean touch) {
        List<CCColorLayer> out = new ArrayList<CCColorLayer>();
        if (running == null) return out;
        List<CCNode> all = new ArrayList<CCNode>();
        collect(running, all);
        Collections.reverse(all);
        for (CCNode n : all) {
            if (!(n instanceof CCColorLayer)) continue;
            CCColorLayer l = (CCColorLayer) n;
            if (touch ? l.isTouchEnabled() : l.isKeyEnabled()) out.add(l);
        }
        return out;
    }

    /** The subtree in drawing order: children with z below 0, the node, the other children. */
    private static void collect(CCNode n, List<CCNode> out) {
        List<CCNode> kids = n.getChildren();
        int i = 0;
        for (; i < kids.size() && kids.get(i).z < 0; i++) collect(kids.get(i), out);
        out.add(n);
        for (; i < kids.size(); i++) collect(kids.get(i), out);
    }

    private void start() {
        if (paused || (running == null && pending == null)) return;
        if (!ticking) last = SystemClock.uptimeMillis();
        ticking = true;
        post();
    }

    private void stop() {
        ticking = false;
        if (handler != null) handler.removeCallbacks(tick);
    }

    private void post() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, intervalMs);
    }

    private void frame() {
        long now = SystemClock.uptimeMillis();
        float dt = Math.max(0, (now - last) / 1000f);
        last = now;
        try {
            if (running != null) {
                List<CCNode> all = new ArrayList<CCNode>();
                collect(running, all);
                for (CCNode n : all) n.step(dt);
            }
            if (pending != null) {
                CCScene old = running;
                running = pending;
                pending = null;
                if (old != null && old != running) ((CCNode) old).cleanup();
            }
        } finally {
            if (running != null && !paused) post();
            else ticking = false;
        }
    }
}
