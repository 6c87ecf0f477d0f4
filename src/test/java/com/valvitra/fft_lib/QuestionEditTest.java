/*
 * Robolectric tests drive the question editor and the response-button editor through their dialog
 * widgets, then check the rows written to the database and what the cocos2d question screen draws
 * afterwards. The private helpers act on whichever dialog is newest, so the same calls work on the
 * editor and on any dialog it opens on top of itself. The second test serves a generated 20 by 10
 * PNG from a local HttpServer on a free loopback port, so the image-URL download runs without
 * outside network access and the saved file can be checked by its exact size.
 */
package com.valvitra.fft_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class QuestionEditTest extends KioskTestBase {

    /**
     * This looks up the newest dialog on every call, so once a button opens a nested dialog (the
     * question list or the image URL box) the helpers act on that one rather than on the editor
     * beneath it.
     */
    private AlertDialog d() { return latestDialog(); }

    private String text(int id) { return ((TextView) d().findViewById(id)).getText().toString(); }

    private void type(int id, String s) { ((EditText) d().findViewById(id)).setText(s); }

    /**
     * The 300 ms idle lets the click's handlers and any dialog change run before the next read or
     * assertion.
     */
    private void press(int id) {
        d().findViewById(id).performClick();
        idle(300);
    }

    private void ok() {
        d().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    private Switch sw(int id) { return (Switch) d().findViewById(id); }

    private ResponseBtn button(int tag) {
        for (CCNode b : onScreen()) if (b instanceof ResponseBtn && b.getTag() == tag) return (ResponseBtn) b;
        return null;
    }

    /** Text widths of the question lines on screen (labels keep only their measured size). */
    private List<Float> lineWidths() {
        List<Float> out = new ArrayList<Float>();
        for (CCNode l : onScreen()) if (l instanceof CCBitmapFontAtlas) out.add(l.getContentSize().width);
        return out;
    }

    /**
     * This builds a throwaway atlas with an empty font name only to read its measured width, so
     * the expected value comes from the same measurement the screen labels use.
     */
    private static float width(String s) { return CCBitmapFontAtlas.bitmapFontAtlas(s, "").getContentSize().width; }

    @Test
    public void editQuestionsSavesAndShowsThem() {
        startMain();
        runMenu(1); // edit questions
        assertEquals("Question 1", text(R.id.QuestionNumText));
        assertEquals("How likely are you", text(R.id.line1));
        type(R.id.line1, "Is the waiting room");
        type(R.id.line2, "warm");
        type(R.id.line3, "enough?");
        ((NumberPicker) d().findViewById(R.id.numberOfQuestions)).setValue(2);
        press(R.id.btnNextQuestion);
        assertEquals("Question 2", text(R.id.QuestionNumText));

        press(R.id.btnLoad); // the list of questions, pick the second default one
        ListView list = (ListView) d().findViewById(R.id.questionListView);
        assertEquals(3, list.getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ok();
        assertEquals("Question 2", text(R.id.QuestionNumText));
        assertEquals("to use our service", text(R.id.line2));

        // Going back and then forward shows that both the typed question 1 and the picked question
        // 2 survive navigation before anything is saved.
        press(R.id.btnPrevQuestion);
        assertEquals("Question 1", text(R.id.QuestionNumText));
        assertEquals("Is the waiting room", text(R.id.line1));
        press(R.id.btnNextQuestion);
        assertEquals("again?", text(R.id.line3));
        press(R.id.btnEditResps);
        assertEquals("Question 2 Responses", text(R.id.RespQuestionNumText));
        ok();
        idle(500);

        // The typed lines are saved as a new question with ID 3 rather than overwriting a default,
        // and TBL_MULTIQUESTION then maps slot 1 to ID 3 and slot 2 to ID 2; ORDER BY 1 sorts on
        // the first selected column, MultiQuestionNum.
        assertEquals("3", rows("SELECT ID FROM TBL_QUESTIONS WHERE Line1 = 'Is the waiting room'"
                + " AND Line2 = 'warm' AND Line3 = 'enough?'").get(0)[0]);
        List<String[]> multi = rows("SELECT MultiQuestionNum, QuestionID FROM TBL_MULTIQUESTION ORDER BY 1");
        assertEquals(2, multi.size());
        assertEquals("3", multi.get(0)[1]);
        assertEquals("2", multi.get(1)[1]);
        assertEquals("2", rows("SELECT Value FROM TBL_CONFIG WHERE SettingID = 'maxQuestionCount'").get(0)[0]);
        assertEquals("1", rows("SELECT Value FROM TBL_CONFIG WHERE SettingID = 'multipleQuestions'").get(0)[0]);
        assertEquals(1, MainLayer.currentQuestion);
        assertEquals(Arrays.asList(width("Is the waiting room"), width("warm"), width("enough?")), lineWidths());
    }

    @Test
    public void editResponseButtonsSavesAndShowsThemWithDownloadedFace() throws Exception {
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler sends the full length as a header, then the bytes, then closes the exchange
        // so the client sees the body end.
        server.createContext("/face.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        // The finally block stops the server even when an assertion fails, so its listener does
        // not outlive the test.
        try {
            startMain();
            // Mapping slot 2 gives the response editor a second question, so Next Question has
            // somewhere to go.
            new Database().updateMultiQustionIDs(2, "2"); // question 2 as Edit Questions stores it
            runMenu(2); // edit response buttons
            AlertDialog dialog = d();
            assertEquals("Question 1 Responses", text(R.id.RespQuestionNumText));
            assertEquals("Very", text(R.id.R1L1));
            type(R.id.R1L1, "Yes");
            type(R.id.R1L2, "please");
            sw(R.id.resp6Switch).setChecked(false);
            press(R.id.btnNextRespQuestion);
            assertEquals("Question 2 Responses", text(R.id.RespQuestionNumText));
            assertEquals("Very", text(R.id.R1L1));
            assertTrue(sw(R.id.resp6Switch).isChecked());
            type(R.id.R2L1, "Mostly");
            sw(R.id.resp3Switch).setChecked(false);
            press(R.id.btnResetRespsTxt);
            assertEquals("Fairly", text(R.id.R2L1));
            assertTrue(sw(R.id.resp3Switch).isChecked());
            press(R.id.btnPrevRespQuestion);
            assertEquals("Question 1 Responses", text(R.id.RespQuestionNumText));
            assertEquals("please", text(R.id.R1L2));
            assertFalse(sw(R.id.resp6Switch).isChecked());

            press(R.id.BtnR1Img);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/face.png";
            type(R.id.urlImgText, url);
            ok();
            File face = new File(activity.getFilesDir(), "respImg01.png");
            for (int i = 0; i < 60 && (!face.exists() || d().isShowing()); i++) {
                Thread.sleep(50);
                idle(100);
            }
            assertFalse("download ends", d().isShowing());
            assertTrue(face.exists());
            Bitmap got = BitmapFactory.decodeFile(face.getPath());
            assertEquals(20, got.getWidth());
            assertEquals(10, got.getHeight());
            // A second copy whose name carries the question number is expected beside the plain
            // one.
            assertTrue(new File(activity.getFilesDir(), "respImg01Q1.png").exists());

            // Pressing OK on the saved editor reference, not d(), saves the edits for both
            // questions at once.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(500);
        } finally {
            server.stop(0);
        }
        String[] q1 = rows("SELECT R1L1, R1L2, R6Enabled, R1URL FROM TBL_RESP_LIST WHERE QuestionID = '1'").get(0);
        assertEquals("Yes please 0", q1[0] + " " + q1[1] + " " + q1[2]);
        assertTrue(q1[3], q1[3].endsWith("/face.png"));
        String[] q2 = rows("SELECT R2L1, R3Enabled FROM TBL_RESP_LIST WHERE QuestionID = '2'").get(0);
        assertEquals("Fairly 1", q2[0] + " " + q2[1]);

        ResponseBtn b1 = button(1);
        assertEquals("Yes please", b1.line1 + " " + b1.line2);
        assertNull(button(6));
        // The face is the downloaded picture stretched to half the button, not the 128 px palette face
        float faceWidth = ((CCSprite) b1.getChildByTag(23)).getTexture().getContentSize().width;
        assertEquals((int) (b1.getContentSize().width / 2), faceWidth, 0);
        assertEquals(128, ((CCSprite) button(2).getChildByTag(23)).getTexture().getContentSize().width, 0);
    }
}
