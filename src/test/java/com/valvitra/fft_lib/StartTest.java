/*
 * Tests of app start. The first follows StartActivity's hand-over to MainActivity on a fresh
 * database, checks the default settings, questions and start-up dialogs, and checks that the free
 * edition's compatibility message returns five minutes after it is closed. The second builds an
 * old single-question database by hand before startMain() and checks that its stored QuestionID
 * becomes question 1 of the multi-question setup.
 */
package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Surface;

import com.valvitra.fft_chkr.StartActivity;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        // This polls up to 50 times, sleeping 100 ms of real time and then running the main
        // looper, until StartActivity starts another activity, so the wait lasts about 5 s at
        // most.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start).getNextStartedActivity();
        }
        assertNotNull("StartActivity hands over", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // The handed-over intent starts MainActivity, and the result goes into the base class's
        // controller and activity so its helpers work on it.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        idle(2500);

        assertEquals("0000", rows("SELECT Value FROM TBL_SETTINGS WHERE Settings = 'Passcode'").get(0)[0]);
        // Only the Secret's length of 9 is checked, not its value.
        assertEquals(9, rows("SELECT Value FROM TBL_SETTINGS WHERE Settings = 'Secret'").get(0)[0].length());
        assertEquals(2, rows("SELECT ID FROM TBL_QUESTIONS").size());
        assertTrue(shownTitles().contains("Welcome"));
        assertTrue(shownTitles().contains("Kiosk Mode Not Enabled!"));
        assertNotNull(compatibilityMessage());
        // The question screen runs question 1 with its six answer buttons
        assertEquals(1, MainLayer.currentQuestion);
        int answerButtons = 0;
        // Only tags 1 to 6 count, so other ResponseBtn nodes, such as the previous button with tag
        // 0, are left out.
        for (CCNode n : onScreen()) if (n instanceof ResponseBtn && n.getTag() >= 1 && n.getTag() <= 6) answerButtons++;
        assertEquals(6, answerButtons);

        // The free edition's compatibility message comes back every 5 minutes once closed
        click(compatibilityMessage(), AlertDialog.BUTTON_POSITIVE);
        assertNull(compatibilityMessage());
        // With the director paused no frames are drawn, so idling through 300000 ms, five minutes,
        // stays cheap.
        CCDirector.sharedDirector().onPause(); // no frames needed while waiting
        idle(300000);
        assertNotNull(compatibilityMessage());
    }

    /** An install from before several questions kept its one question's ID in TBL_SETTINGS. */
    @Test
    public void upgradeKeepsTheStoredQuestionAsQuestion1() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.openOrCreateDatabase("FFT_DB", 0, null);
        // The tables are built in the older shape, with the question ID held in TBL_SETTINGS and
        // no TBL_MULTIQUESTION.
        db.execSQL("CREATE TABLE TBL_SETTINGS (Settings VARCHAR, Value VARCHAR)");
        db.execSQL("INSERT INTO TBL_SETTINGS VALUES ('Passcode', '0000'), ('QuestionID', '2')");
        db.execSQL("CREATE TABLE TBL_QUESTIONS (ID INTEGER PRIMARY KEY AUTOINCREMENT, Line1 VARCHAR, Line2 VARCHAR, Line3 VARCHAR)");
        // Row 1 takes the app's own default question 1 strings, and 'Was the wait short?' gets ID
        // 2, the ID the stored QuestionID points to.
        db.execSQL("INSERT INTO TBL_QUESTIONS (Line1, Line2, Line3) VALUES (?, ?, ?), ('Was the', 'wait', 'short?')",
                new Object[] {app.getString(R.string.q1skL1), app.getString(R.string.q1skL2), app.getString(R.string.q1skL3)});
        db.close();
        startMain();
        assertEquals("2", rows("SELECT QuestionID FROM TBL_MULTIQUESTION WHERE MultiQuestionNum = 1").get(0)[0]);
        assertEquals("1", setting("TBL_CONFIG", "maxQuestionCount"));
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<String>();
        // getShownDialogs also holds dialogs shown earlier, so isShowing keeps only those still
        // open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) titles.add(title(d));
        }
        return titles;
    }

    private AlertDialog compatibilityMessage() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && title(d).endsWith("Device Compatibility Checker")) return (AlertDialog) d;
        }
        return null;
    }
}
