package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.valvitra.fft_chkr.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Set;

public class KioskModeTest extends KioskTestBase {

    private Application app;
    private ComponentName fakeHome;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // FakeHomeActivity's component, checked after a switch to confirm it has been disabled
        // again.
        fakeHome = new ComponentName(app, FakeHomeActivity.class);
    }

    private ListView menu() {
        return (ListView) activity.findViewById(R.id.drawer_list);
    }

    /** The HOME chooser was started; FakeHomeActivity is off again and we finish. */
    private void assertSwitched() {
        // The switch must have started an intent with ACTION_MAIN and CATEGORY_HOME, which is what
        // brings up the HOME chooser.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(fakeHome));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switcherOffersHomeChooserThroughFakeHome() {
        startMain();
        assertEquals("Enable Kiosk Mode", menu().getAdapter().getItem(8));
        SQLiteDatabase db = activity.openOrCreateDatabase("FFT_DB", 0, null);
        // checkLauncher is set to 1 directly, so resetting it to "0" after the switch can be
        // observed.
        db.execSQL("INSERT OR REPLACE INTO TBL_CONFIG (SettingID, Value) VALUES ('checkLauncher', 1)");
        db.close();

        runMenu(10);
        assertEquals("Welcome", title(latestDialog()));
        latestDialog().dismiss();

        menuLine(8);
        assertSwitched();
        assertEquals("the reminder is back on", "0",
                rows("SELECT Value FROM TBL_CONFIG WHERE SettingID = 'checkLauncher'").get(0)[0]);

        // The chooser's "Always" on this app: after a restart kiosk mode is on
        makeDefaultHome(new ComponentName(app, StartActivity.class));
        controller.pause().stop().destroy();
        // Dialogs shown before the restart are skipped, so only those from the new MainActivity
        // are checked for the not-enabled warning.
        int shownBefore = ShadowDialog.getShownDialogs().size();
        startMain();
        assertEquals("Disable Kiosk Mode", menu().getAdapter().getItem(8));
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shownBefore, ShadowDialog.getShownDialogs().size())) {
            assertFalse(title(d).equals("Kiosk Mode Not Enabled!"));
        }
    }

    @Test
    public void closeFinishesOutsideKioskMode() throws Exception {
        // A snapshot of the existing threads, so only Timer threads started during this test are
        // checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startMain();
        runMenu(11);
        assertTrue(activity.isFinishing());
        // Outside kiosk mode, Close finishes without starting any other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once gone, nothing of the activity runs on: no Dropbox timers, no repeating checks
        controller.pause().stop().destroy();
        // Cleared so that the @After teardown does not try to destroy the activity a second time.
        controller = null;
        idle(10000);
        // After 10 s of idle time, a zero next scheduled time means nothing is left queued on the
        // main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" and a number; each new one gets up to 2 s
            // to end.
            if (t.getName().startsWith("Timer-") && !before.contains(t)) {
                t.join(2000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }

    @Test
    public void inKioskModeCloseWarnsThenSwitches() {
        makeDefaultHome(new ComponentName(app, StartActivity.class));
        startMain();
        runMenu(11);
        AlertDialog warning = latestDialog();
        assertEquals("Kiosk Mode Disabled", title(warning));
        // In kiosk mode, Close only warns, and the neutral button then does the switch.
        assertFalse(activity.isFinishing());
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(200);
        assertSwitched();
    }
}
