package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;

import java.util.List;

public class MultiQuestionTest extends KioskTestBase {

    @Test
    public void answersSlideOnAndTheLastSavesTheRound() {
        startQuestions(2);
        answer(2);
        assertEquals(2, MainLayer.currentQuestion);
        answer(5);
        tapButton(8); // No on the thank-you overlay
        idle(2500);
        assertRound("2", "5");
        assertEquals(1, MainLayer.currentQuestion);
    }

    @Test
    public void previousButtonAndBackReturnToQuestion1() {
        startQuestions(2);
        answer(2);
        tapButton(0); // the previous button
        idle(1500);
        assertEquals(1, MainLayer.currentQuestion);
        answer(3);
        assertEquals(2, MainLayer.currentQuestion);
        idle(3500); // Back needs the screen initiated
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1500);
        assertEquals(1, MainLayer.currentQuestion);
        answer(4);
        answer(6);
        tapButton(8);
        idle(2500);
        assertRound("4", "6");
    }

    @Test
    public void sixtySecondsIdleReturnsToQuestion1() {
        startQuestions(2);
        answer(2);
        idle(50000);
        assertEquals(2, MainLayer.currentQuestion);
        idle(12000);
        assertEquals(1, MainLayer.currentQuestion);
        idle(2000);
        answer(1);
        answer(3);
        tapButton(8);
        idle(2500);
        assertRound("1", "3");
    }

    /** The previous button, tapped while an answer slides on, neither goes back nor clears answers. */
    @Test
    public void previousTappedWhileSlidingOnIsIgnored() {
        startQuestions(3);
        answer(2);
        tapButton(4);
        idle(1400); // the shine is over and question 2 slides off
        tapButton(0);
        idle(3000);
        assertEquals(3, MainLayer.currentQuestion);
        answer(6);
        tapButton(8);
        idle(2500);
        List<String[]> rows = rows("SELECT Response FROM TBL_RESP ORDER BY rowid");
        assertEquals(3, rows.size());
        assertEquals("246", rows.get(0)[0] + rows.get(1)[0] + rows.get(2)[0]);
    }

    /** Questions set up as the question editor stores them, then the screen rebuilt. */
    private void startQuestions(int count) {
        startMain();
        Database db = new Database();
        db.updateSetting("multipleQuestions", 1);
        db.updateSetting("maxQuestionCount", count);
        for (int q = 2; q <= count; q++) db.updateMultiQustionIDs(q, "2");
        CCDirector.sharedDirector().replaceScene(MainLayer.scene(1, null, 0));
        idle(4000);
    }

    /** Taps an answer and waits for the shine and the slide. */
    private void answer(int button) {
        tapButton(button);
        idle(3000);
    }

    private void assertRound(String first, String second) {
        List<String[]> rows = rows("SELECT Response, QuestionID FROM TBL_RESP ORDER BY QuestionID");
        assertEquals(2, rows.size());
        assertEquals(first, rows.get(0)[0]);
        assertEquals("1", rows.get(0)[1]);
        assertEquals(second, rows.get(1)[0]);
        assertEquals("2", rows.get(1)[1]);
    }
}
