package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Surface;

import com.valvitra.fft_chkr.StartActivity;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends KioskTestBase {

    @Test
    public void startHandsOverAndFirstStartCreatesDefaults() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90); // the 1 s splash
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start).getNextStartedActivity();
        }
        assertNotNull("StartActivity hands over", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        idle(2500);

        assertEquals("0000", rows("SELECT Value FROM TBL_SETTINGS WHERE Settings = 'Passcode'").get(0)[0]);
        assertEquals(9, rows("SELECT Value FROM TBL_SETTINGS WHERE Settings = 'Secret'").get(0)[0].length());
        assertEquals(2, rows("SELECT ID FROM TBL_QUESTIONS").size());
        List<String> titles = new ArrayList<String>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) titles.add(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()));
        }
        assertTrue(titles.toString(), titles.contains("Welcome"));
        assertTrue(titles.toString(), titles.contains("Kiosk Mode Not Enabled!"));
        // The question screen runs question 1 with its six answer buttons
        assertNotNull(CCDirector.sharedDirector().getRunningScene());
        assertEquals(1, MainLayer.currentQuestion);
    }
}
