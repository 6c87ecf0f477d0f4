package com.valvitra.fft_chkr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.valvitra.fft_lib.KioskTestBase;
import com.valvitra.fft_lib.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app as Android would, with Robolectric as the host: StartActivity first, then the
 * MainActivity that it hands over to. Prints what shows. Not a test: surefire's default patterns
 * skip it, and the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        KioskTestBase.addDeviceLauncher(); // a device as it comes, before this app is made its home screen
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("Showing " + start.getLocalClassName() + " (splash)");
        Intent next = null;
        // StartActivity's timer thread sleeps in real time, then posts to the main looper.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start).getNextStartedActivity();
        }
        if (next == null) {
            throw new IllegalStateException("StartActivity did not hand over");
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Showing " + main.getClass().getName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle());
            }
        }
    }
}
