/*
 * Tests of the settings dialogs opened from the drawer menu: device location, custom thank-you
 * lines with the comments prompt, and hiding the thank-you prompt or comments. Each test writes
 * through the dialog, checks the stored value in TBL_CONFIG or TBL_CONFIG_STRING through
 * setting(), and then checks the effect: the menu label, the export file name, the overlay's lines
 * and hint, or whether an answer is recorded straight away.
 */
package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.junit.Test;

import java.util.Arrays;

public class SettingsTest extends KioskTestBase {

    private void text(AlertDialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    @Test
    public void locationIsSavedShownInMenuAndUsedInExportName() {
        startMain();
        runMenu(5);
        AlertDialog d = latestDialog();
        assertEquals("Device Location", title(d));
        // "Unknown" is the default, the same value the CSV export writes as the device location.
        assertEquals("Unknown", ((EditText) d.findViewById(R.id.locationText)).getText().toString());
        text(d, R.id.locationText, "Ward 7");
        click(d, AlertDialog.BUTTON_POSITIVE);
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // Menu entry 5 shows the saved location in its label.
        assertEquals("Device Location: Ward 7", list.getAdapter().getItem(5));

        d = menuLine(5); // a blank name keeps the saved one
        text(d, R.id.locationText, "  ");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ward 7", setting("TBL_CONFIG_STRING", "Location"));

        // OK without touching the pickers keeps their starting dates, this month, so the export
        // runs and its file name ends with the location.
        click(menuLine(0), AlertDialog.BUTTON_POSITIVE); // date range: this month
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE); // Export Data...
        String[] files = activity.getFilesDir().list();
        assertTrue(Arrays.toString(files), Arrays.stream(files).anyMatch(f -> f.endsWith(" Ward 7.csv")));
    }

    @Test
    public void customThankYouLinesAndPromptAreSavedAndUsed() {
        startMain();
        runMenu(3);
        AlertDialog d = latestDialog();
        d.findViewById(R.id.chkboxCustomThankYou).performClick();
        // Ticking the custom checkbox is what enables the line fields.
        assertTrue(d.findViewById(R.id.ThankYouL1).isEnabled());
        text(d, R.id.ThankYouL1, "Many thanks");
        text(d, R.id.ThankYouL2, "from all of us");
        text(d, R.id.ThankYouL3, "at the surgery");
        text(d, R.id.commentsPromptTxt, "Tell us more");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", setting("TBL_CONFIG", "customThankYou"));
        assertEquals("Tell us more", setting("TBL_CONFIG_STRING", "customCommentsPrompt"));

        tapButton(2);
        idle(2000);
        CCNode overlay = null;
        // The loop keeps the last ThankYou node it finds on screen.
        for (CCNode n : onScreen()) if (n instanceof ThankYou) overlay = n;
        assertNotNull("thank-you overlay", overlay);
        String[] lines = {"Many thanks", "from all of us", "at the surgery"};
        for (int i = 0; i < 3; i++) {
            // The labels keep only their measured size, so each line is compared by width with a
            // freshly built atlas of the expected text, to 0.01; tags 21 to 23 hold the three
            // lines.
            assertEquals(lines[i], CCBitmapFontAtlas.bitmapFontAtlas(lines[i], "").getContentSize().width,
                    overlay.getChildByTag(21 + i).getContentSize().width, 0.01f);
        }
        // On the overlay, tag 7 is Yes, and MultiQuestionTest uses tag 8 for No.
        tapButton(7); // Yes: comment
        idle(500);
        // The custom prompt shows as the comment field's hint, not as its text.
        assertEquals("Tell us more", ((EditText) ThankYou.dialogComment.findViewById(R.id.commentText))
                .getHint().toString());
    }

    @Test
    public void hiddenThankYouRecordsAtOnceOrGoesStraightToComment() {
        startMain();
        runMenu(3);
        AlertDialog d = latestDialog();
        d.findViewById(R.id.switchThankYou).performClick();
        d.findViewById(R.id.switchComments).performClick();
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", setting("TBL_CONFIG", "hideThankYouPrompt"));
        assertEquals("1", setting("TBL_CONFIG", "commentsDisabled"));
        tapButton(3);
        idle(2000);
        // With the overlay hidden and comments off, answer 3 is recorded at once and no overlay is
        // shown.
        assertFalse(MainLayer.thankyouDisplayed);
        assertEquals(1, rows("SELECT Response FROM TBL_RESP WHERE Response = 3").size());

        d = menuLine(3);
        // Comments are turned back on while the overlay stays hidden, so the next answer should
        // open the comment dialog directly.
        d.findViewById(R.id.switchComments).performClick();
        click(d, AlertDialog.BUTTON_POSITIVE);
        idle(2000);
        tapButton(4);
        idle(2000);
        assertNotNull("comment dialog without the overlay", ThankYou.dialogComment);
        assertTrue(ThankYou.dialogComment.isShowing());
    }

    /** Reopened, the dialog shows the saved prompt, so OK keeps it. */
    @Test
    public void reopenedDialogKeepsSavedCommentPrompt() {
        startMain();
        runMenu(3);
        AlertDialog d = latestDialog();
        text(d, R.id.commentsPromptTxt, "Tell us more");
        click(d, AlertDialog.BUTTON_POSITIVE);
        d = menuLine(3);
        assertEquals("Tell us more", ((EditText) d.findViewById(R.id.commentsPromptTxt)).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tell us more", setting("TBL_CONFIG_STRING", "customCommentsPrompt"));
    }
}
