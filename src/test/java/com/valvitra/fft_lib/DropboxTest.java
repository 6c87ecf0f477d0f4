/*
 * Runs the Dropbox dialog end to end against a local folder: the dropbox.root property points the
 * Dropbox calls at a JUnit temporary folder, and each check reads or writes files there. The first
 * test links the account, uploads config, media, a device file and a monthly CSV, turns remote
 * admin on, edits the uploaded files, downloads them back into the database, and then unlinks. The
 * second test runs DropboxDownload directly to check that out-of-range numbers are clamped and
 * that a download cut off part way leaves the local config alone. The drain helper waits for
 * queued AsyncTasks and then lets their results reach the main looper.
 */
package com.valvitra.fft_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Switch;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.session.AppKeyPair;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.YearMonth;
import java.util.concurrent.CountDownLatch;

public class DropboxTest extends KioskTestBase {
    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    /**
     * The property is global to the JVM, so it is cleared so that later tests do not see this
     * folder.
     */
    @After
    public void clearRoot() {
        System.clearProperty("dropbox.root");
    }

    @Test
    public void linkUploadRemoteAdminDownloadAndUnlink() throws Exception {
        File root = dropbox.getRoot();
        System.setProperty("dropbox.root", root.getPath());
        // The device id becomes the device file's name (dev42.ini) and the suffix of the CSV name.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev42");
        startMain();
        // The location names the upload folder config/Ward 7 and appears in the CSV name.
        new Database().updateSettingString("Location", "Ward 7");
        runMenu(6);
        AlertDialog d = latestDialog();
        d.findViewById(R.id.switchDropbox).performClick();
        // Pausing and resuming stands in for coming back from sign-in, and the link is kept as
        // ACCESS_SECRET in the "prefs" preferences.
        controller.pause().resume(); // back from sign-in
        assertNotNull(activity.getSharedPreferences("prefs", 0).getString("ACCESS_SECRET", null));

        d.findViewById(R.id.btn_DropboxUpload).performClick();
        drain();
        File dir = new File(root, "config/Ward 7"), device = new File(root, "config/dev42.ini");
        for (String f : new String[] {"config.ini", "respImg01.png", "logo.png", "video.mp4"})
            assertTrue(f, new File(dir, f).isFile());
        assertTrue(read(device).contains("RemoteAdmin= FALSE"));
        // YearMonth prints its days as ISO dates, so the expected name is the first and last day
        // of the current month joined by " to ", then the location and the device id in brackets.
        YearMonth m = YearMonth.now();
        assertTrue(new File(root, m.atDay(1) + " to " + m.atEndOfMonth() + " Ward 7 (dev42).csv").isFile());

        // Remote admin is stored as dropboxSync 1 and starts an upload that rewrites the device
        // file with RemoteAdmin= TRUE.
        d.findViewById(R.id.switchDropBoxSync).performClick(); // remote admin on
        assertEquals("1", setting("TBL_CONFIG", "dropboxSync"));
        drain();
        assertTrue(read(device).contains("RemoteAdmin= TRUE"));
        // Turning the link off and on again in one dialog has to end with a working session after
        // the second sign-in.
        d.findViewById(R.id.switchDropbox).performClick(); // Dropbox off and on again in the same dialog
        d.findViewById(R.id.switchDropbox).performClick();
        controller.pause().resume();

        File config = new File(dir, "config.ini");
        // Edits the uploaded config as a remote admin would: three questions, thank-you prompt and
        // comments off, new question lines, a new first response label and the second response
        // hidden.
        String ini = read(config).replace("Questions= 1", "Questions= 3")
                .replace("ThankYou= TRUE", "ThankYou= FALSE").replace("Comments= TRUE", "Comments= FALSE")
                .replaceFirst("QLine1= .*", "QLine1= Would you").replaceFirst("QLine2= .*", "QLine2= come")
                .replaceFirst("QLine3= .*", "QLine3= back?").replaceFirst("R1Line1= .*", "R1Line1= Sure")
                .replace("R2Visable= TRUE", "R2Visable= FALSE");
        Files.write(config.toPath(), ini.getBytes(StandardCharsets.UTF_8));
        // The device file overrides the location with Ward 9 and turns remote admin off, which
        // must land as dropboxSync 0.
        Files.write(device.toPath(), "[Device]\r\nLocation= Ward 9\r\nRemoteAdmin= FALSE\r\n".getBytes());
        d.findViewById(R.id.btn_DropboxDownload).performClick();
        drain();
        assertEquals("3", setting("TBL_CONFIG", "maxQuestionCount"));
        // FALSE in the file is stored as 1 in these hide and disable settings.
        assertEquals("1", setting("TBL_CONFIG", "hideThankYouPrompt"));
        assertEquals("1", setting("TBL_CONFIG", "commentsDisabled"));
        // Follows multi-question slot 1 to its question and that question's response list.
        String[] q = rows("SELECT q.Line1, q.Line2, q.Line3, r.R1L1, r.R2Enabled FROM TBL_MULTIQUESTION m"
                + " JOIN TBL_QUESTIONS q ON q.ID = m.QuestionID JOIN TBL_RESP_LIST r ON r.QuestionID = q.ID"
                + " WHERE m.MultiQuestionNum = 1").get(0);
        assertEquals("Would you|come|back?|Sure|0", String.join("|", q));
        assertEquals("Ward 9", rows("SELECT Value FROM TBL_CONFIG_STRING WHERE SettingID = 'Location'").get(0)[0]);
        assertEquals("0", setting("TBL_CONFIG", "dropboxSync"));

        // The download closed the drawer, and DrawerLayout only finishes closing when drawn, so it
        // is settled before the menu is opened again.
        settleDrawer(); // the download closed the drawer
        runMenu(6);
        Switch link = (Switch) latestDialog().findViewById(R.id.switchDropbox);
        assertTrue(link.isChecked());
        link.performClick();
        // Unlinking empties the whole "prefs" store and disables upload.
        assertTrue(activity.getSharedPreferences("prefs", 0).getAll().isEmpty());
        assertFalse(latestDialog().findViewById(R.id.btn_DropboxUpload).isEnabled());
    }

    @Test
    public void downloadKeepsQuestionsAndVideoDelayInBounds() throws Exception {
        System.setProperty("dropbox.root", dropbox.getRoot().getPath());
        startMain();
        AndroidAuthSession session = new AndroidAuthSession(new AppKeyPair("k", "s"));
        session.setOAuth2AccessToken("token");
        DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
        File config = new File(dropbox.newFolder("config", "x"), "config.ini");
        // Questions=, videoDelay=, then what each stores
        String[][] cases = {{"0", "1", "0", "1"}, {"9", "60", "9", "60"}, {"10", "0", "1", "15"},
                {"-1", "61", "1", "15"}, {"two", "ten", "1", "15"}};
        Database dB = new Database();
        for (String[] c : cases) {
            // Resetting both to 5 and 30 before each case means any other stored value must have
            // come from the download.
            dB.updateSetting("maxQuestionCount", 5);
            dB.updateSetting("videoDelay", 30);
            Files.write(config.toPath(),
                    ("Questions= " + c[0] + "\r\nvideo.mp4= TRUE\r\nvideoDelay= " + c[1] + "\r\n").getBytes());
            new DropboxDownload(activity, api, "/config/x/", "config.ini", null, MainActivity._glSurfaceView).execute();
            drain();
            assertEquals("Questions= " + c[0], c[2], setting("TBL_CONFIG", "maxQuestionCount"));
            assertEquals("videoDelay= " + c[1], c[3], setting("TBL_CONFIG", "videoDelay"));
        }

        // A download cut off part way leaves the config that was there
        File local = activity.getFileStreamPath("config.ini");
        byte[] kept = Files.readAllBytes(local.toPath());
        Files.write(config.toPath(), "Questions= 7\r\n".getBytes());
        // getFile writes five bytes into the output stream and then fails, as a dropped connection
        // would.
        DropboxAPI<AndroidAuthSession> cutOff = new DropboxAPI<AndroidAuthSession>(session) {
            @Override
            public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener l)
                    throws DropboxException {
                try {
                    os.write("Quest".getBytes());
                } catch (IOException e) {
                    throw new DropboxIOException(e);
                }
                throw new DropboxIOException(new IOException("connection reset"));
            }
        };
        new DropboxDownload(activity, cutOff, "/config/x/", "config.ini", null, MainActivity._glSurfaceView).execute();
        drain();
        // The local file still holds the bytes from the last good download, not the partial write.
        assertArrayEquals(kept, Files.readAllBytes(local.toPath()));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits until the AsyncTasks started so far have run, then lets their results land. */
    private void drain() throws InterruptedException {
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this latch counts
        // down only after every task queued before it has run.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Real sleeps let the background thread work while idle runs the main looper's posted
        // results; the loop gives up after 200 × 50 ms, which is 10 s.
        for (int i = 0; i < 200 && done.getCount() > 0; i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals("background tasks finished", 0, done.getCount());
        idle(200);
    }
}
