/*
 * Runs the media dialog against a local HTTP server: a downloaded logo must appear as a
 * full-screen sprite, and the downloaded video must play once the user has been idle past the set
 * delay and stop when tapped. A second download whose body is shorter than its declared length
 * must leave the stored video unchanged. Downloads run on their own, so waitFor alternates real
 * sleeps with looper time until a condition holds. idleSince backdates MainActivity.lastClickTime
 * and moves the clock by one 60 s check. The server and the static texture cache entry are cleaned
 * up after each test.
 */
package com.valvitra.fft_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.types.CGSize;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

public class MediaTest extends KioskTestBase {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        CCTextureCache.sharedTextureCache().removeTexture("logoImage"); // the cache is static
    }

    @Test
    public void logoShowsFullScreenAndVideoPlaysAfterIdleDelayUntilTapped() throws Exception {
        // A 40×20 image, so a decoded width of 40 shows that the stored file is this logo.
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] mp4 = "mp4 bytes".getBytes();
        // Port 0 lets the system choose a free loopback port, and the base URL is built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/logo.png", png.toByteArray());
        serve("/video.mp4", mp4);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        startMain();
        runMenu(4);
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.urlLogoText)).setText(base + "/logo.png");
        ((EditText) d.findViewById(R.id.urlVideoText)).setText(base + "/video.mp4");
        ((Switch) d.findViewById(R.id.switchLogo)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.chkboxLogoFullscreen)).setChecked(true);
        ((Switch) d.findViewById(R.id.switchVideo)).setChecked(true);
        ((NumberPicker) d.findViewById(R.id.videoDelay)).setValue(2);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The logo is stored in internal files and the video in external files, so each is checked
        // in its own place.
        File logo = new File(activity.getFilesDir(), "logo.png");
        File video = new File(activity.getExternalFilesDir(null), "video.mp4");
        CGSize win = CCDirector.sharedDirector().displaySize();
        // Both conditions must hold: the whole video is on disk and the logo sprite is on screen.
        waitFor(() -> video.length() == mp4.length && logoSprite(win) != null);
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(logo.getPath()).getWidth());
        assertArrayEquals(mp4, Files.readAllBytes(video.toPath()));
        assertNotNull("full-screen logo sprite", logoSprite(win));

        View layer = activity.findViewById(R.id.videoLayout);
        idleSince(100); // 1 min 40 s idle: under the 2 min delay
        assertEquals(View.GONE, layer.getVisibility());
        // 125 s since the last click passes the 2-minute delay, so the video layer replaces the GL
        // view.
        idleSince(125);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(View.GONE, MainActivity._glSurfaceView.getVisibility());
        layer.performClick();
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(View.VISIBLE, MainActivity._glSurfaceView.getVisibility());

        // A video download cut off part way leaves the video that was there
        server.createContext("/cut.mp4", ex -> {
            // It declares 1000 bytes but sends 3 and then closes, so the client sees the body end
            // early.
            ex.sendResponseHeaders(200, 1000);
            ex.getResponseBody().write("mp4".getBytes());
            ex.close();
        });
        settleDrawer(); // the download closed the drawer
        runMenu(4);
        d = latestDialog();
        ((EditText) d.findViewById(R.id.urlVideoText)).setText(base + "/cut.mp4");
        ((Switch) d.findViewById(R.id.switchLogo)).setChecked(false);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Website blocked download!".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(mp4, Files.readAllBytes(video.toPath()));
    }

    /** The last click was seconds ago; then the next 60 s check runs (frames held, for speed). */
    private void idleSince(int seconds) {
        // Backdating lastClickTime makes the app's 60 s check see this many seconds of inactivity;
        // the director is paused while the looper advances so frames are not drawn for that
        // minute.
        Calendar then = Calendar.getInstance();
        then.add(Calendar.SECOND, -seconds);
        MainActivity.lastClickTime = then;
        CCDirector.sharedDirector().onPause();
        idle(60000);
        CCDirector.sharedDirector().onResume();
    }

    private CCSprite logoSprite(CGSize win) {
        // Searches only the children of the running scene's first child, matching a sprite whose
        // content size equals the display size exactly.
        for (CCNode n : CCDirector.sharedDirector().getRunningScene().getChildren().get(0).getChildren()) {
            if (n instanceof CCSprite && n.getContentSize().width == win.width
                    && n.getContentSize().height == win.height) return (CCSprite) n;
        }
        return null;
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, ex -> {
            // The declared length matches the body, so the client reads the whole file.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 60 rounds of 50 ms real sleep plus 100 ms of looper time; it returns without
        // failing, so the assertions that follow are what catch a timeout.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
    }
}
