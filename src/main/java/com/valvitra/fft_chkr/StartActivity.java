/*
 * Shows a full-screen landscape start screen, then hands over to the library's MainActivity.
 * onCreate sets the window to stay on, show over the lock screen and hide system bars, and tries
 * to collapse the status bar panel. It then starts a background thread that sleeps and posts an
 * empty message. The Handler receives that message, launches MainActivity and finishes this
 * activity, so the wait runs off the main thread. Back and Menu presses are consumed in the
 * meantime.
 */
package com.valvitra.fft_chkr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valvitra.fft_lib.MainActivity;

import java.lang.reflect.Method;

public class StartActivity extends Activity {

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, so
     * handleMessage runs on that thread even though the message comes from the timer thread.
     */
    private Handler startAppHandler = new Handler() {
        @Override
        public void handleMessage(Message msgStart) {
            Intent goMain = new Intent();
            goMain.putExtra("APPVERSION", 0);
            goMain.setClass(StartActivity.this, MainActivity.class);
            startActivity(goMain);
            // Finishing removes the start screen from the back stack, so leaving MainActivity does
            // not return here.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Hide the status bar with sticky immersive mode where available, otherwise dim it
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        setContentView(R.layout.activity_start);

        // Collapse the status bar panel through the hidden StatusBarManager API
        try {
            Object sbservice = getSystemService("statusbar");
            Class<?> statusbarManager;

            statusbarManager = Class.forName("android.app.StatusBarManager");

            Method showsb;

            // Up to API 16 the method is named collapse and later releases name it collapsePanels,
            // so the SDK level picks the name.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                showsb = statusbarManager.getMethod("collapse");
                showsb.setAccessible(true);
            } else {
                showsb = statusbarManager.getMethod("collapsePanels");
                showsb.setAccessible(true);
            }
            // Any failure here, such as a missing class or method, falls into the empty catch, so
            // the timer below still starts.
            showsb.invoke(sbservice);

        } catch (Exception e) {
        }

        Thread timer = new Thread() {
            @Override
            public void run() {
                try {
                    // Force landscape
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    // A rotated display, for example ROTATION_90, waits 1 s, while an unrotated
                    // one waits 12 s.
                    int RotationValue = getWindowManager().getDefaultDisplay().getRotation();
                    if ( RotationValue != Surface.ROTATION_0) {
                        sleep(1000); // Short wait when the display is rotated
                    } else {
                        sleep(12000); // Wait 12s before loading the app
                    }
                } catch (Exception e) {
                }
                // Sent after the catch, so MainActivity is launched even if the sleep is
                // interrupted.
                startAppHandler.sendEmptyMessage(0);
            }
        };
        timer.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true marks Back and Menu as handled, so they neither close the activity nor
        // open a menu; other keys get default handling.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK: // Disable Back button
            case KeyEvent.KEYCODE_MENU: // Disable Menu button
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
