/*
 * Covers the comment dialog that opens from Yes on the thank-you overlay. Keys are found by their
 * tag inside the dialog's content view and clicked, so the tests type as a user would, including
 * shift, the number-row toggle and delete. The comment is stored with its answer in TBL_RESP,
 * either on submit or when the dialog times out; the last test checks that an earlier submitted
 * comment does not stop a later overlay from timing out.
 */
package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import java.util.List;

public class CommentTest extends KioskTestBase {

    @Test
    public void typedCommentIsSubmittedWithTheAnswer() {
        startMain();
        openComment(1);
        // The first letter is upper case, and the letters after it are lower case until shift is
        // pressed.
        key("15"); // H, then the letters drop to lower case
        key("7");
        click(R.id.spacebar);
        click(R.id.shift);
        key("12"); // D
        key("8");
        click(R.id.spacebar);
        // The toggle shows the number row, hides the key tagged "0" and relabels itself Abc;
        // toggling again hides the row.
        click(R.id.keyToggle);
        assertEquals(View.VISIBLE, view(R.id.NumberRow1).getVisibility());
        assertEquals(View.INVISIBLE, ThankYou.dialogComment.findViewById(android.R.id.content).findViewWithTag("0").getVisibility());
        assertEquals("Abc", ((Button) view(R.id.keyToggle)).getText().toString());
        // Two number keys and then one delete leave a single character after "Do ".
        key("102");
        key("103");
        click(R.id.delComment);
        click(R.id.keyToggle);
        assertEquals(View.GONE, view(R.id.NumberRow1).getVisibility());
        assertEquals("Hi Do 2", ((EditText) view(R.id.commentText)).getText().toString());
        click(R.id.submit);
        idle(500);
        assertFalse(ThankYou.dialogComment.isShowing());
        assertRow("1", "Hi Do 2");
    }

    @Test
    public void twentySecondsWithoutAKeyRecordsWhatWasTyped() {
        startMain();
        openComment(2);
        key("8"); // O
        // 15 s passes after the first key, then the second key restarts the count. After another
        // 15 s it is 30 s since the first key but only 15 s since the last, so the dialog stays
        // up; 6 s more makes 21 s, which passes the 20 s limit.
        idle(15000);
        key("17"); // k: restarts the 20 s
        idle(15000);
        assertTrue(ThankYou.dialogComment.isShowing());
        assertEquals(0, rows("SELECT * FROM TBL_RESP").size());
        idle(6000);
        assertFalse(ThankYou.dialogComment.isShowing());
        assertRow("2", "Ok");
    }

    /** A comment dialog that was closed must not stop a later overlay timing out. */
    @Test
    public void overlayStillTimesOutAfterACommentWasSubmitted() {
        startMain();
        openComment(1);
        click(R.id.submit);
        idle(500);
        tapButton(3);
        idle(2000);
        // 18 s after the tap covers the overlay's 15 s timeout; the two rows are the submitted
        // comment and this timed-out answer.
        idle(16000);
        assertFalse(MainLayer.thankyouDisplayed);
        assertEquals(2, rows("SELECT * FROM TBL_RESP").size());
    }

    /** Answer, then Yes on the thank-you overlay. */
    private void openComment(int answer) {
        // 2000 ms covers the shine and the overlay's appearance before Yes (tag 7) is tapped.
        tapButton(answer);
        idle(2000);
        tapButton(7);
        idle(300);
        assertTrue(ThankYou.dialogComment.isShowing());
    }

    private View view(int id) {
        return ThankYou.dialogComment.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * Keys are looked up by tag string under the dialog's content view, so a missing tag gives a
     * NullPointerException here.
     */
    private void key(String tag) {
        ThankYou.dialogComment.findViewById(android.R.id.content).findViewWithTag(tag).performClick();
    }

    private void assertRow(String response, String comment) {
        List<String[]> rows = rows("SELECT Response, Comment FROM TBL_RESP");
        // Exactly one stored row is expected, so a duplicate record would fail this check.
        assertEquals(1, rows.size());
        assertEquals(response, rows.get(0)[0]);
        assertEquals(comment, rows.get(0)[1]);
    }
}
