// Stand-in for the cocos2d-android engine (a renderer; draws nothing).
package org.cocos2d.opengl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.cocos2d.nodes.CCDirector;

/** A plain View: its touches go through the director to the running scene's layers. */
public class CCGLSurfaceView extends View {
    public CCGLSurfaceView(Context context) { super(context); }

    public void onPause() {}

    public void onResume() {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CCDirector.sharedDirector().onTouchEvent(event);
        return true;
    }
}
