/*
 * Covers what happens after an answer button is tapped: the thank-you overlay appears, and the
 * answer is stored in TBL_RESP when the overlay is closed with No or when it times out. The cross
 * button and the Back key close the overlay without storing anything. Each test starts
 * MainActivity, taps ResponseBtn nodes by tag and moves the main looper's clock with idle.
 */
package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class AnswerTest extends KioskTestBase {

    @Test
    public void tappedAnswerIsRecordedAfterThankYouNo() {
        startMain();
        // Answer tag 2 is stored as Response "2" with ResponseTxt "Fairly likely" against question
        // 1.
        tapButton(2);
        idle(2000); // shine, then the thank-you overlay
        assertTrue(MainLayer.thankyouDisplayed);
        tapButton(8); // No: no comment
        idle(1500);
        List<String[]> rows = rows("SELECT Response, Comment, QuestionID, ResponseTxt FROM TBL_RESP");
        assertEquals(1, rows.size());
        assertEquals("2", rows.get(0)[0]);
        assertEquals("", rows.get(0)[1]);
        assertEquals("1", rows.get(0)[2]);
        assertEquals("Fairly likely", rows.get(0)[3]);
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void crossAndBackCancelWithoutRecording() {
        startMain();
        tapButton(3);
        idle(2000);
        tapButton(0); // the cancel cross
        idle(1000);
        assertFalse(MainLayer.thankyouDisplayed);
        assertEquals("Answer cancelled", lastToast());
        // A second answer only produces an overlay if the cancel unlocked input again.
        tapButton(4); // input is unlocked again
        idle(2000);
        assertTrue(MainLayer.thankyouDisplayed);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
        assertFalse(MainLayer.thankyouDisplayed);
        assertEquals(0, rows("SELECT * FROM TBL_RESP").size());
    }

    @Test
    public void overlayTimesOutAfter15sAndRecords() {
        startMain();
        tapButton(5);
        idle(2000); // the overlay is up from about 1.3 s
        idle(12000);
        assertEquals(0, rows("SELECT * FROM TBL_RESP").size());
        idle(3000);
        assertFalse(MainLayer.thankyouDisplayed);
        List<String[]> rows = rows("SELECT Response, Comment FROM TBL_RESP");
        assertEquals(1, rows.size());
        assertEquals("5", rows.get(0)[0]);
        assertEquals("", rows.get(0)[1]);
    }

    /**
     * The app's toasts carry their text in a custom view, read here from toast_txt.
     */
    private String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
    }
}
