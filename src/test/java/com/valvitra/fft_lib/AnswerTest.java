package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class AnswerTest extends KioskTestBase {

    @Test
    public void tappedAnswerIsRecordedAfterThankYouNo() {
        startMain();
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
}
