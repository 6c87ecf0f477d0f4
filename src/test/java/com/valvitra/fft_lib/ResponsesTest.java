/*
 * Tests for viewing, exporting and deleting recorded responses over a date range. The helper put
 * records a response through Database.insertResponse and, when given a date, rewrites that newest
 * row's Date with raw SQL so each test can place rows on or around range edges. The helper range
 * sets the two DatePickers, presses the positive button and returns whatever dialog is newest
 * afterwards, which is the next step, or a fresh range dialog when the range is rejected. The
 * tests cover totals and comments on screen with the shared CSV, range validation and empty
 * exports, and the inclusive edges of deletion.
 */
package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResponsesTest extends KioskTestBase {
    private static final String Q1 = "How likely are you to recommend our service to friends and family?";

    /** A response recorded as the app records it, then dated (null keeps now). */
    private void put(String date, int resp, String comment, String text) {
        new Database().insertResponse(1, resp, comment, text);
        if (date != null) {
            android.database.sqlite.SQLiteDatabase db = activity.openOrCreateDatabase("FFT_DB", 0, null);
            // MAX(rowid) picks the row just inserted, so only that response gets the given date.
            db.execSQL("UPDATE TBL_RESP SET Date = ? WHERE rowid = (SELECT MAX(rowid) FROM TBL_RESP)", new Object[] {date});
            db.close();
        }
    }

    /** On the date-range dialog: picks the range (null keeps the picker's date) and continues. */
    private AlertDialog range(int[] from, int[] to) {
        AlertDialog d = latestDialog();
        // DatePicker months count from 0, so {2001, 3, 5} becomes month 3 - 1 = 2, that is 5
        // March.
        if (from != null) ((DatePicker) d.findViewById(R.id.dateFrom)).updateDate(from[0], from[1] - 1, from[2]);
        if (to != null) ((DatePicker) d.findViewById(R.id.dateTo)).updateDate(to[0], to[1] - 1, to[2]);
        click(d, AlertDialog.BUTTON_POSITIVE);
        return latestDialog();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void viewShowsTotalsAndCommentsAndExportSharesCsv() throws Exception {
        startMain();
        // A fixed ANDROID_ID makes the device name predictable, both in the export file name and
        // in the CSV's first line.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk7");
        put(null, 2, "", "Fairly likely");
        put(null, 2, "", "Fairly likely");
        // the month's oldest, so not among the last 20 comments
        put(new SimpleDateFormat("yyyy-MM").format(new java.util.Date()) + "-01 00:00:00", 5, "Don't \"wait\"", "Very unlikely");
        for (int i = 1; i <= 20; i++) put(null, 6, "c" + i, "Don't know");
        // This row from the year 2000 lies outside the range, so it must appear nowhere: not in
        // totals, comments or CSV.
        put("2000-01-15 10:00:00", 1, "old", "Very likely");

        runMenu(0); // view/export; the range is this month
        AlertDialog view = range(null, null);
        String counts = text(view, R.id.respCount), comments = text(view, R.id.respComments);
        assertTrue(counts, counts.contains(Q1) && counts.contains("Fairly likely: 2")
                && counts.contains("Very unlikely: 1") && counts.contains("Don't know: 20"));
        assertFalse(counts, counts.contains("Very likely:"));
        assertTrue(comments, comments.startsWith("Last 20 comments:"));
        // Each comment is shown in double quotes, so 20 comments split into 41 pieces, and 41 / 2
        // in integer division gives 20.
        assertEquals(20, comments.split("\"").length / 2);
        assertFalse(comments, comments.contains("old"));

        click(view, AlertDialog.BUTTON_POSITIVE); // Export Data...
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valvitra.fileprovider_fftchkr", uri.getAuthority());
        Calendar cal = Calendar.getInstance();
        String from = new SimpleDateFormat("yyyy-MM").format(cal.getTime()) + "-01";
        // getActualMaximum gives this month's true last day, for example 30 in April or 29 in a
        // leap-year February.
        String to = new SimpleDateFormat("yyyy-MM-").format(cal.getTime()) + cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        String name = from + " to " + to + " " + android.os.Build.MODEL + " (kiosk7).csv";
        assertTrue(uri.toString(), uri.getPath().endsWith("/" + name));
        String csv = new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
        SimpleDateFormat dmy = new SimpleDateFormat("dd/MM/yyyy");
        String[] lines = csv.split("\n", -1);
        assertEquals("\uFEFFDevice ID:," + android.os.Build.MODEL + " (kiosk7)", lines[0]);
        assertEquals("Device Location:,Unknown", lines[1]);
        assertTrue(lines[2].startsWith("Export Date:,"));
        assertEquals("Date Range:," + dmy.format(java.sql.Date.valueOf(from)) + " to "
                + dmy.format(java.sql.Date.valueOf(to)) + " (inclusive)", lines[3]);
        assertEquals("Last 10 questions within date range:", lines[5]);
        assertEquals("Response," + Q1.replace(",", "") + ",", lines[6]);
        assertEquals("Very likely:,0,", lines[7]);
        assertEquals("Fairly likely:,2,", lines[8]);
        assertEquals("Don't know:,20,", lines[12]);
        assertEquals("All data from within data range:", lines[14]);
        assertEquals("Date and Time,Question,Response,Comment", lines[15]);
        Pattern row = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\"" + Pattern.quote(Q1) + "\",(.*)");
        Matcher m = row.matcher(lines[16]);
        assertTrue(lines[16], m.matches());
        assertEquals("Fairly likely,", m.group(1));
        // Quotes inside a comment are doubled within a quoted field, so Don't "wait" is written as
        // "Don't ""wait""".
        assertTrue(csv, csv.contains(",Very unlikely,\"Don't \"\"wait\"\"\"\n"));
        // There are 23 rows in range (2 + 1 + 20) at indices 16 to 38, plus the empty element at
        // 39, giving a length of 40, and 40 - 17 = 23.
        assertEquals(23, lines.length - 17); // the rows in range, then the last newline
        assertFalse(csv.contains("old"));
    }

    @Test
    public void rangeRulesAndEmptyRangeExportOnlyToasts() {
        startMain();
        put(null, 3, "", "Neither likely nor unlikely");

        runMenu(0);
        AlertDialog first = latestDialog();
        // A To date before the From date is refused with a toast, and a new range dialog replaces
        // the first one.
        AlertDialog again = range(new int[] {2001, 3, 5}, new int[] {2001, 3, 4});
        assertEquals("The 'To' date must be greater or equal to 'From' date", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, again);
        assertEquals("Select a date range:", title(again));

        // Equal From and To dates are accepted as a one-day range.
        AlertDialog view = range(new int[] {2001, 3, 4}, new int[] {2001, 3, 4});
        assertEquals("Responses from 04/03/2001 to 04/03/2001", title(view));
        assertEquals("Responses:\nNo responses", text(view, R.id.respCount));
        assertEquals("No comments", text(view, R.id.respComments));
        click(view, AlertDialog.BUTTON_POSITIVE);
        assertEquals("No data found to export during period: 2001-03-04 - 2001-03-04", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesOnlyRowsInRangeAfterConfirmation() {
        startMain();
        // The four dated rows sit just outside and just inside each edge: the first and last stay,
        // while midnight on the 5th and 23:59:59 on the 9th go, so both end days count in full.
        put("2000-01-04 23:59:59", 1, "", "Very likely");
        put("2000-01-05 00:00:00", 2, "gone", "Fairly likely");
        put("2000-01-09 23:59:59", 3, "", "Neither likely nor unlikely");
        put("2000-01-10 00:00:00", 4, "", "Fairly unlikely");
        put(null, 5, "", "Very unlikely");

        runMenu(9); // delete responses
        AlertDialog confirm = range(new int[] {2000, 1, 5}, new int[] {2000, 1, 9});
        assertEquals("Delete Responses?", title(confirm));
        // Only the "gone" row has a non-empty comment in range, hence 2 responses but 1 comment.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith(
                "Warning!  You are about to delete 2 responses and 1 comments between 05/01/2000 and 09/01/2000 inclusive."));
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(5, rows("SELECT Response FROM TBL_RESP").size());

        // Showing the same dialog again reaches Delete without walking through the menu and range
        // once more.
        confirm.show(); // the same confirmation, this time Delete
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Responses deleted", ShadowToast.getTextOfLatestToast());
        java.util.List<String[]> left = rows("SELECT Response FROM TBL_RESP ORDER BY Response");
        assertEquals(3, left.size());
        assertEquals("1", left.get(0)[0]);
        assertEquals("4", left.get(1)[0]);
        // Responses 1 and 4 are the edge rows outside the range, and 5 is the undated row from
        // today.
        assertEquals("5", left.get(2)[0]);
    }
}
