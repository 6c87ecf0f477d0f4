/*
 * Covers the admin passcode that guards the drawer menu: a wrong code keeps the passcode dialog
 * up, Help shows a code derived from the stored secret, Renew Code replaces that secret, and three
 * times the secret works as a one-time master code. The second test drives the passcode change
 * dialog through a mismatch, a blank entry and a match. Both tests read results straight from
 * TBL_SETTINGS through the base class's rows helper.
 */
package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AdminTest extends KioskTestBase {

    /**
     * Takes the first column of the first row, so this throws if no Secret row exists.
     */
    private String secret() {
        return rows("SELECT Value FROM TBL_SETTINGS WHERE Settings = 'Secret'").get(0)[0];
    }

    @Test
    public void wrongCodeDoesNothingHelpShowsCodeAndMasterCodeOpensChange() {
        startMain();
        // The secret is written straight into the database before the drawer opens, so the help
        // message below is built from a known value.
        android.database.sqlite.SQLiteDatabase db = activity.openOrCreateDatabase("FFT_DB", 0, null);
        db.execSQL("UPDATE TBL_SETTINGS SET Value = '123456789' WHERE Settings = 'Secret'");
        db.close();
        openDrawer();
        AlertDialog pass = latestDialog();
        assertEquals("Enter Passcode", title(pass));
        typeCode(pass, "1234");
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        list.performItemClick(list.getChildAt(7), 7, 7);
        idle(200);
        assertTrue("a wrong code keeps the dialog", pass.isShowing());
        assertSame("and the menu stays shut", pass, latestDialog());

        pass.findViewById(R.id.btnHelp).performClick();
        idle(200);
        AlertDialog help = latestDialog();
        assertEquals("Forgotten Passcode", title(help));
        // 123456789 reversed, each digit d -> 10 - d, every 3rd a letter (1 = A), hyphens
        assertTrue(shadowOf(help).getMessage().toString().endsWith("\n\nA23-D56-G89"));

        // Renew Code stores a new nine-character secret and then shows a fresh help dialog built
        // from it.
        click(help, AlertDialog.BUTTON_NEUTRAL); // Renew Code
        String renewed = secret();
        assertNotEquals("123456789", renewed);
        assertEquals(9, renewed.length());
        AlertDialog help2 = latestDialog();
        assertEquals("Forgotten Passcode", title(help2));
        assertFalse(shadowOf(help2).getMessage().toString().endsWith("A23-D56-G89"));

        click(help2, AlertDialog.BUTTON_POSITIVE);
        pass = latestDialog();
        assertEquals("Enter Passcode", title(pass));
        // Three times the renewed secret; for example 123456789 would give 370370367. Long is
        // needed because nine digits times three can pass the int range (999999999 × 3 =
        // 2999999997).
        typeCode(pass, Long.toString(Long.parseLong(renewed) * 3));
        assertEquals("the master code opens passcode change", "Enter New Passcode", title(latestDialog()));
        // Using the master code replaces the secret again, so the same code cannot open the change
        // dialog twice.
        assertNotEquals("and is used up", renewed, secret());
    }

    @Test
    public void changePasscodeRefusesMismatchAndBlankAndSavesMatch() {
        startMain();
        runMenu(7);
        AlertDialog d = latestDialog();
        assertEquals("Enter New Passcode", title(d));
        // Fields that differ get a toast and the dialog is shown again with nothing saved.
        enter(d, "12", "34");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Passcodes do not match", ShadowToast.getTextOfLatestToast());

        d = latestDialog();
        assertEquals("the dialog comes back", "Enter New Passcode", title(d));
        // The reopened dialog's fields are empty, so OK now hits the blank check, and the stored
        // passcode stays at the default 0000.
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Passcodes cannot be blank", ShadowToast.getTextOfLatestToast());
        assertEquals("0000", passcode());

        d = latestDialog();
        enter(d, "4321", "4321");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Passcode updated", ShadowToast.getTextOfLatestToast());
        assertEquals("4321", passcode());
    }

    private String passcode() {
        return rows("SELECT Value FROM TBL_SETTINGS WHERE Settings = 'Passcode'").get(0)[0];
    }

    /** Types on the change dialog's keypad: first field (focused on open), then the second. */
    private void enter(AlertDialog d, String first, String second) {
        typeCode(d, first);
        // Keypad keys type into whichever field has focus; the check after this confirms the first
        // field kept its code.
        d.findViewById(R.id.passcode2).requestFocus();
        typeCode(d, second);
        assertEquals(first, ((EditText) d.findViewById(R.id.passcode1)).getText().toString());
    }
}
