package com.valvitra.fft_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user meets it: MainActivity as StartActivity starts it, taps on the question
 * screen's view, the admin drawer and its passcode keypad, and the real database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class KioskTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    public static final ComponentName DEVICE_LAUNCHER =
            new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");

    /** A device as it comes: its own launcher takes HOME too, and is the default home screen. */
    @Before
    public void installDeviceLauncher() throws Exception {
        addDeviceLauncher();
    }

    public static void addDeviceLauncher() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(DEVICE_LAUNCHER);
        pm.addIntentFilterForActivity(DEVICE_LAUNCHER, homeFilter());
        makeDefaultHome(DEVICE_LAUNCHER);
    }

    /** What the HOME chooser's "Always" does: this activity becomes the only default home screen. */
    public static void makeDefaultHome(ComponentName home) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        pm.clearPackagePreferredActivities(DEVICE_LAUNCHER.getPackageName());
        pm.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
    }

    private static IntentFilter homeFilter() {
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        return home;
    }

    /** MainActivity with the intent StartActivity sends (free edition), settled past its dialogs. */
    protected MainActivity startMain() {
        Intent intent = new Intent().putExtra("APPVERSION", 0);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(500);
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        idle(4000); // the screen's 3.5 s "initiated" delay
        return activity;
    }

    @After
    public void finishActivity() {
        if (controller != null) controller.pause().stop().destroy();
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger down and up on the question screen at GL coordinates (origin bottom left). */
    protected void tap(float x, float glY) {
        View view = MainActivity._glSurfaceView;
        float y = CCDirector.sharedDirector().displaySize().height - glY;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the centre of the visible ResponseBtn with this tag (top-most overlay first). */
    protected void tapButton(int tag) {
        float[] at = find(CCDirector.sharedDirector().getRunningScene(), tag, 0, 0);
        if (at == null) throw new AssertionError("no button with tag " + tag);
        tap(at[0], at[1]);
    }

    private float[] find(CCNode node, int tag, float x, float y) {
        List<CCNode> kids = new ArrayList<CCNode>(node.getChildren());
        for (int i = kids.size() - 1; i >= 0; i--) {
            CCNode kid = kids.get(i);
            float kx = x + kid.getPosition().x, ky = y + kid.getPosition().y;
            if (kid instanceof ResponseBtn && kid.getTag() == tag) return new float[] {kx, ky};
            float[] found = find(kid, tag, kx, ky);
            if (found != null) return found;
        }
        return null;
    }

    /** Nodes on the running question screen, not looking inside the answer buttons. */
    protected List<CCNode> onScreen() {
        List<CCNode> out = new ArrayList<CCNode>();
        walk(CCDirector.sharedDirector().getRunningScene(), out);
        return out;
    }

    private void walk(CCNode n, List<CCNode> out) {
        out.add(n);
        if (!(n instanceof ResponseBtn)) for (CCNode k : n.getChildren()) walk(k, out);
    }

    /** Opens the drawer as a swipe would; the passcode dialog then shows. */
    protected void openDrawer() {
        android.support.v4.widget.DrawerLayout drawer =
                (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.layout);
        drawer.openDrawer(activity.findViewById(R.id.linear_layout));
        settleDrawer();
    }

    /** DrawerLayout 19.1 settles open or closed only as its tree is drawn. */
    protected void settleDrawer() {
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
            idle(50);
        }
    }

    /** Types a code on the passcode dialog's keypad. */
    protected void typeCode(Dialog dialog, String code) {
        for (char c : code.toCharArray()) {
            ((Button) dialog.findViewById(android.R.id.content).findViewWithTag(String.valueOf(c))).performClick();
        }
        idle(100);
    }

    /** Drawer open, passcode 0000 typed, then the menu line clicked. */
    protected void runMenu(int line) {
        openDrawer();
        typeCode(latestDialog(), "0000");
        menuLine(line);
    }

    /** Clicks a line of the open drawer's menu; returns the newest dialog. */
    protected AlertDialog menuLine(int line) {
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        list.performItemClick(list.getChildAt(line), line, line);
        idle(200);
        return latestDialog();
    }

    protected void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(300);
    }

    protected String title(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    protected String setting(String table, String id) {
        return rows("SELECT Value FROM " + table + " WHERE SettingID = ?", id).get(0)[0];
    }

    protected AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Rows of a query on the app's own database. */
    protected List<String[]> rows(String sql, String... args) {
        SQLiteDatabase db = activity.openOrCreateDatabase("FFT_DB", 0, null);
        List<String[]> out = new ArrayList<String[]>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
                out.add(row);
            }
        } finally {
            db.close();
        }
        return out;
    }
}
