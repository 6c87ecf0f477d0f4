/*
 * Shows one survey question as a cocos2d colour layer: up to three lines of question text from the
 * database, a grid of up to six response buttons, an optional logo and, in multi-question mode, a
 * previous button. scene() sets the shared static state (question number and answers array) before
 * building a MainLayer, whose constructor lays everything out inside a container node that slides
 * in from the side. The touch handlers track one pressed button at a time; releasing on a response
 * runs startRecordingResponse, then btnAction after an animation, which either shows a ThankYou
 * overlay on the last question or goes straight to recordResponseDone. recordResponseDone stores
 * the answer and either saves all answers to the database or slides on to the next scene, while
 * previousQuestion slides back. The static recordingResponse flag blocks input during these steps,
 * and a check every 60 seconds resets the survey to question 1 when it is idle past the first
 * question.
 */
package com.valvitra.fft_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.cocos2d.actions.ease.CCEaseAction;
import org.cocos2d.actions.ease.CCEaseIn;
import org.cocos2d.actions.ease.CCEaseOut;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.sound.SoundEngine;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor4B;

/**
 * Static fields are shared by the MainLayer built for each question, so a new screen sees the
 * answers and flags left by the one before it.
 */
public class MainLayer extends CCColorLayer{

	/**
	 * Holds an index into _btns, not a button tag; -1 means no button is held. ccTouchesBegan sets
	 * it, and it is cleared when the touch drifts off or ends outside the button.
	 */
	private int btnResponseRef = -1;			// also used to keep track if a button has been pressed or not
	/**
	 * GL-space point where the current touch started; ccTouchesMoved measures drift from here, not
	 * from the button centre.
	 */
	private CGPoint touchBeganXY;
	/**
	 * Response buttons are appended in grid order, top row first; the previous button is appended
	 * last, and only when the question is not question 1.
	 */
	private ArrayList<ResponseBtn> _btns;		// Touchable buttons (responses and the previous button)
	/**
	 * True while input must be ignored: during the slide-in, while a pressed response animates and
	 * until recordResponseDone or containerInPosition clears it.
	 */
	public static boolean recordingResponse = false;
	/**
	 * Set when the ThankYou overlay is added; the back key uses it to cancel the overlay, and
	 * countDown does not time out while it is set.
	 */
	public static boolean thankyouDisplayed = false;
	/**
	 * Set true by the scheduled initiated callback and set false whenever a slide starts;
	 * countDown and the back key act only while it is true.
	 */
	public static Boolean initiated = false;
	
	/**
	 * Draw order: text and buttons in the container, a pressed button raised above them, and the
	 * ThankYou overlay on top.
	 */
	private final int Z_TEXT = 1;
	private final int Z_BUTTONUP = 2;
	private static final int Z_THANKYOU = 3;
	
	private final int TAG_THANKYOU = 103;
	
	
	/**
	 * Pixels per density-independent pixel, passed to ThankYou for sizing.
	 */
	private final float PIXELDP;
	/**
	 * Bitmap font file name taken from string resources; the names font_he.fnt and font_ar.fnt
	 * switch on reversed text and label-based Arabic rendering.
	 */
	private final String FONT;
	
	private static int soundResponse;			// Keep track of record response button sound 
	
	/**
	 * 1-based question number; row currentQuestion-1 of _responses belongs to it.
	 */
	public static int currentQuestion;
	/**
	 * Recomputed in setupScreen as currentQuestion == maxQuestions; it decides whether a response
	 * shows ThankYou and saves everything.
	 */
	private static Boolean lastQuestion = false;
	/**
	 * Holds the question text and response buttons so they slide as one; it is static so the
	 * static recordResponseDone can animate it.
	 */
	private static CCNode container = null;
	/**
	 * 1 unless the multipleQuestions setting is on, in which case it comes from the
	 * maxQuestionCount setting.
	 */
	private static int maxQuestions = 1;
	/**
	 * Scale that makes the first bitmap text line one 9.5th of the screen height; also handed to
	 * ThankYou.
	 */
	private static float fontScale;
	/**
	 * Row i belongs to question i+1: [0] response id as text, [1] comment, [2] response text. A
	 * null [0] marks a row never written and ends the save loop.
	 */
	private static String[][] _responses;		// 2d string array multi questions

	/**
	 * previousQ is the question shown before this one, or 0 on a fresh start; it chooses the side
	 * the container enters from and whether it slides at all.
	 */
	protected MainLayer(ccColor4B color, int previousQ) {
		super(color);
		setIsTouchEnabled(true);
		setIsKeyEnabled(true);
		
		recordingResponse = true; // Block input until the questions have slid into position
		
		// Convert dp to pixels
		  Context context = CCDirector.sharedDirector().getActivity();
		  // Converting 1 dp gives the density factor, e.g. 2.0 on a 320 dpi screen.
		  PIXELDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
		  FONT = context.getString(R.string.font);
		  
		  _btns = new ArrayList<ResponseBtn>();
		  // setupScreen reads FONT and fills _btns, so both must be set first.
		  setupScreen(previousQ);
		  soundSetup();
	}
	
	/**
	 * Static state is set before the layer is built because setupScreen reads currentQuestion. A
	 * null responses starts a new 10×3 array of nulls; otherwise the given array is reused and
	 * only this question's row is reset to empty strings, so earlier answers survive moving
	 * forward or back.
	 */
	public static CCScene scene(int multiQuestionID, String responses[][], int previousQ) {
		currentQuestion = multiQuestionID;
		if (responses == null) { 							// creates empty array to record responses
			_responses = new String[10][3];
		}else{
			_responses = responses;
			_responses[currentQuestion-1][0] = ""; 			// # button pressed
			_responses[currentQuestion-1][1] = "";			// comment entered
			_responses[currentQuestion-1][2] = "";			// response text displayed
		}
		
		CCScene scene = CCScene.node();
		CCColorLayer layer = new MainLayer(ColourPalette.BLUEBOARD.getColor4B(), previousQ);
		scene.addChild(layer);
		return scene;
	}
	
	/**
	 * Builds the screen in a fixed order: container placement, settings and text from Database,
	 * font fitting, optional Arabic labels, optional logo, the button grid and its re-centring,
	 * the previous button, then the slide-in and timers.
	 */
	private void setupScreen(int previousQ) {
		Database dB;
		Boolean multipleQuestions;
		Boolean logoEnabled;
		Boolean logoFullscreen;
		String qID;
		String[] _lines;
		CCBitmapFontAtlas line1;
		CCBitmapFontAtlas line2;
		CCBitmapFontAtlas line3;
		CCLabel line1_ar;
		CCLabel line2_ar;
		CCLabel line3_ar;
		boolean fontNot_OK;
		float tmpFontScale;
		String lines0Reversed;
		String lines1Reversed;
		String lines2Reversed;
		
		CGSize winSize = CCDirector.sharedDirector().displaySize();
		
		// A new container is made for each screen, replacing the static reference used by the
		// previous one.
		container = CCNode.node();
		// Set anchorpoint 0,0 (as default .5, .5)
		container.setAnchorPoint(0, 0);
		
		// Position the container offscreen ready for entrance
		if (currentQuestion > previousQ) {
			// Moving forward enters from the right (x = screen width); going back enters from the
			// left. A fresh start is placed at 0 further down without sliding.
			container.setPosition(CCDirector.sharedDirector().displaySize().getWidth(),0);
		}else {
			container.setPosition(-CCDirector.sharedDirector().displaySize().getWidth(),0);
		}
		
		addChild(container, Z_TEXT);

		/* Query questions from database and display */
		dB = new Database();
		// Settings are integers where 1 turns a feature on.
		multipleQuestions = (dB.getSetting("multipleQuestions") == 1);
		maxQuestions = 1;
		if (multipleQuestions) { 
			maxQuestions = dB.getSetting("maxQuestionCount");
		}

		// Check if last question
		lastQuestion = false;
		// With a single question maxQuestions is 1, so question 1 is then the last question.
		if (maxQuestions == currentQuestion) {
			lastQuestion = true;
		}
		qID = dB.getMultiQustionIDs(currentQuestion);
		_lines = dB.getQuestionText(qID); 
		logoEnabled = (dB.getSetting("logoEnabled") == 1);
		logoFullscreen = (dB.getSetting("logoFullscreen") == 1);
		
		/* sort out the font */
		for (int i=0; i < 3; i++) {
			// Blank lines become a single space so each atlas still has a glyph box; line1's
			// height drives fontScale below.
			if(_lines[i].equalsIgnoreCase("")) {
				_lines[i] = " ";
			}
		}
		// Reverse the text for the right-to-left Hebrew font
		if (FONT.equalsIgnoreCase("font_he.fnt")) {
			// Hebrew lines are reversed character by character so left-to-right rendering shows
			// them in reading order.
			lines0Reversed = new StringBuffer(_lines[0]).reverse().toString();
			lines1Reversed = new StringBuffer(_lines[1]).reverse().toString();
			lines2Reversed = new StringBuffer(_lines[2]).reverse().toString();
			_lines[0] = lines0Reversed;
			_lines[1] = lines1Reversed;
			_lines[2] = lines2Reversed;
		}
		
		
		line1 = CCBitmapFontAtlas.bitmapFontAtlas(_lines[0], FONT);
		line2 = CCBitmapFontAtlas.bitmapFontAtlas(_lines[1], FONT);
		line3 = CCBitmapFontAtlas.bitmapFontAtlas(_lines[2], FONT);
		
		container.addChild(line1, Z_TEXT);
		container.addChild(line2, Z_TEXT);
		container.addChild(line3, Z_TEXT);
		// Scale font to fit screen
		
		// Allocate the screen space based on 3 text lines/2 rows of responses
		fontScale = winSize.height/9.5f / line1.getBoundingBox().size.height;
		line1.setAnchorPoint(0.5f, 0);
		line1.setScale(fontScale);
		// The (0.5, 0) anchor places the bottom centre, so setting y one scaled height below the
		// top makes the line touch the top edge.
		line1.setPosition(winSize.width/2 , winSize.height - line1.getBoundingBox().size.height);
		// fontNot_OK becomes true if any of the three lines is wider than the screen at fontScale.
		fontNot_OK = (line1.getBoundingBox().size.width > winSize.width);
		
		line2.setAnchorPoint(0.5f, 0);
		line2.setScale(fontScale);
		// Each following line sits 0.8 of line1's scaled height lower, so the line boxes overlap a
		// little.
		line2.setPosition(line1.getPosition().x, line1.getPosition().y - line1.getBoundingBox().size.height * 0.80f);
		if (fontNot_OK != true) {
			fontNot_OK = (line2.getBoundingBox().size.width > winSize.width);
		}

			line3.setAnchorPoint(0.5f, 0);
			line3.setScale(fontScale);
			line3.setPosition(line2.getPosition().x, line2.getPosition().y - line1.getBoundingBox().size.height * 0.80f);
			if (fontNot_OK != true) {
				fontNot_OK = (line3.getBoundingBox().size.width > winSize.width);
			}
		
		// The widest unscaled line sets one shared scale that fits it to the screen width, times
		// 0.99 for a margin; e.g. a 900-pixel line on a 720-pixel screen gives 0.8 × 0.99 = 0.792.
		if(fontNot_OK) {
			
			// Resize
			if (line1.getContentSize().width >= line2.getContentSize().width && line1.getContentSize().width >= line3.getContentSize().width) {
				tmpFontScale = winSize.width/line1.getContentSize().width;
			}else if (line2.getContentSize().width > line1.getContentSize().width && line2.getContentSize().width >= line3.getContentSize().width) {
				tmpFontScale = winSize.width/line2.getContentSize().width;
			}else{
				tmpFontScale = winSize.width/line3.getContentSize().width;
			}
			line1.setScale(tmpFontScale*0.99f);
			line2.setScale(line1.getScale());
			line3.setScale(line1.getScale());
		}

		/* Arabic labels - cater for empty lines */
		if (_lines[0].length() == 0) {
			_lines[0] = " ";
		}
		if (_lines[1].length() == 0) {
			_lines[1] = " ";
		}
		if (_lines[2].length() == 0) {
			_lines[2] = " ";
		}
		
		// Labels from the bundled font file at size 100 are always built, but kept only with
		// font_ar.fnt.
		line1_ar = CCLabel.makeLabel(_lines[0], "assets/AdobeArabic-Regular.otf", 100.0f);
		line2_ar = CCLabel.makeLabel(_lines[1], "assets/AdobeArabic-Regular.otf", 100.0f);
		line3_ar = CCLabel.makeLabel(_lines[2], "assets/AdobeArabic-Regular.otf", 100.0f);
		
		// With the Arabic font the labels take the bitmap lines' positions and the bitmap lines
		// are hidden; the hidden lines still supply positions and, below, the text colour.
		if (FONT.equalsIgnoreCase("font_ar.fnt")) {
			container.addChild(line1_ar, Z_TEXT);
			container.addChild(line2_ar, Z_TEXT);
			container.addChild(line3_ar, Z_TEXT);
			line1_ar.setAnchorPoint(0.5f, 0);	
			line2_ar.setAnchorPoint(0.5f, 0);
			line3_ar.setAnchorPoint(0.5f, 0);
			line1_ar.setPosition(line1.getPosition().x, line1.getPosition().y);
			line2_ar.setPosition(line2.getPosition().x, line2.getPosition().y);
			line3_ar.setPosition(line3.getPosition().x, line3.getPosition().y);
			// Each label is scaled to an eleventh of the screen height; e.g. a 120-pixel label on
			// a 720-pixel screen gets 720 / 11 / 120 ≈ 0.55.
			line1_ar.setScale(winSize.height/11f/line1_ar.getBoundingBox().size.height);
			line2_ar.setScale(winSize.height/11f/line2_ar.getBoundingBox().size.height);
			line3_ar.setScale(winSize.height/11f/line3_ar.getBoundingBox().size.height);

			line1.setVisible(false);
			line2.setVisible(false);
			line3.setVisible(false);
		
			if (line1_ar.getBoundingBox().size.width > winSize.width) {
				fontNot_OK = true;
			}else if (line2_ar.getBoundingBox().size.width > winSize.width) {
				fontNot_OK = true;
			}else if (line3_ar.getBoundingBox().size.width > winSize.width) {
				fontNot_OK = true;
			}else {
				fontNot_OK = false;
			}

			if(fontNot_OK) {
				// Resize
				if (line1_ar.getContentSize().width > line2_ar.getContentSize().width && line1_ar.getContentSize().width > line3_ar.getContentSize().width) {
					tmpFontScale = winSize.width/line1_ar.getContentSize().width;
				}else if (line2_ar.getContentSize().width > line1_ar.getContentSize().width && line2_ar.getContentSize().width > line3_ar.getContentSize().width) {
					tmpFontScale = winSize.width/line2_ar.getContentSize().width;
				}else{
					tmpFontScale = winSize.width/line3_ar.getContentSize().width;
				}
				line1_ar.setScale(tmpFontScale*0.99f);
				line2_ar.setScale(line1_ar.getScale());
				line3_ar.setScale(line1_ar.getScale());
			}
		
		} else { // Arabic labels only used with the Arabic font
			// Null labels mean no Arabic labels exist; the colour code below touches them only
			// under the same font check.
			line1_ar = null;
			line2_ar = null;
			line3_ar = null;
		}		
		
		 
		/* Display the question buttons */
		int btnHeight = Math.round(winSize.height/2.7f);
		int btnWidth = Math.round(btnHeight*.95f);
		float startX = (winSize.width/2) - (btnWidth);
		float startY = (btnHeight/2);
		if (logoEnabled) {
			CCSprite logo;

			if (logoFullscreen) {
				// A fullscreen logo is stretched to the display, and a light image turns the
				// question text black so it stays readable.
				Bitmap bitmap = CustomBitmap.fromDownloadedImgStretched(winSize.width, winSize.height, "logo.png");
				logo = CCSprite.sprite(bitmap, "logoImage");
				if (CustomBitmap.isLightImage(bitmap) ){
					line1.setColor(ColourPalette.BLACK.getColor3B());
					line2.setColor(ColourPalette.BLACK.getColor3B());
					line3.setColor(ColourPalette.BLACK.getColor3B());
					if (FONT.equalsIgnoreCase("font_ar.fnt")) {
						line1_ar.setColor(line1.getColor());
						line2_ar.setColor(line1.getColor());
						line3_ar.setColor(line1.getColor());
					}
				}
				bitmap.recycle();
			}else {
				// Otherwise the logo is a square 80% of a button width.
				Bitmap bitmap = CustomBitmap.fromDownloadedImgSquare(btnWidth*.8f, "logo.png");
				logo = CCSprite.sprite(bitmap, "logoImage");
			}

			// In multi-question mode the previous button uses the bottom-left corner, so a small
			// logo moves to the bottom-right.
			if(multipleQuestions && logoFullscreen!= true) {
				logo.setAnchorPoint(1, 0);
				logo.setPosition(winSize.width, 0f);
			}else {
				logo.setAnchorPoint(0, 0);
				logo.setPosition(0f, 0f);
			}
			
			// z 0 keeps the logo behind the container, which is at Z_TEXT.
			addChild(logo, 0);
		}

		int responseID = 1;

		// Fills the top row (y=1) then the bottom row (y=0), three columns each, trying response
		// ids 1 to 6. A disabled response decrements x so the next enabled one takes its slot;
		// e.g. with id 2 disabled, id 3 takes column 1 of the top row. The labelled break stops
		// after id 6, so there are at most six buttons.
		loop: for(int y=1; y > -1; y--) {
			for (int x=0; x<3; x++) {
				// get response from db
				ResponseBtn btn = new ResponseBtn(btnWidth, btnHeight, responseID, qID, currentQuestion);
		        if (btn.enabled.equalsIgnoreCase("1") || btn.enabled.equalsIgnoreCase("")) {
		        	btn.setPosition((btnWidth*x) + startX, (btnHeight*y) + startY);
					container.addChild(btn);
					_btns.add(btn);
		        }else {
		        	// Disabled response: reuse this grid slot
		        	x--;
		        }
		        if (++responseID == 7) break loop;
			}
		}
		
		// Re-centre the buttons depending on how many are enabled
		switch (_btns.size()) {
		case 4:
			_btns.get(0).setPosition(_btns.get(0).getPosition().x + (btnWidth/2), _btns.get(0).getPosition().y);
			_btns.get(1).setPosition(_btns.get(1).getPosition().x + (btnWidth/2), _btns.get(1).getPosition().y);
			_btns.get(2).setPosition(_btns.get(0).getPosition().x, _btns.get(3).getPosition().y);
			_btns.get(3).setPosition(_btns.get(1).getPosition().x, _btns.get(3).getPosition().y);
			break;
		case 5:
			_btns.get(3).setPosition(_btns.get(3).getPosition().x + (btnWidth/2), _btns.get(3).getPosition().y);
			_btns.get(4).setPosition(_btns.get(4).getPosition().x + (btnWidth/2), _btns.get(3).getPosition().y);
			break;
		case 3:
			_btns.get(0).setPosition(_btns.get(0).getPosition().x, _btns.get(0).getPosition().y - (btnHeight/3));
			_btns.get(1).setPosition(_btns.get(1).getPosition().x, _btns.get(1).getPosition().y - (btnHeight/3));
			_btns.get(2).setPosition(_btns.get(2).getPosition().x, _btns.get(2).getPosition().y - (btnHeight/3));
			break;
		case 2:
			_btns.get(0).setPosition(_btns.get(0).getPosition().x + (btnWidth/2), _btns.get(0).getPosition().y - (btnHeight/3));
			_btns.get(1).setPosition(_btns.get(1).getPosition().x + (btnWidth/2), _btns.get(1).getPosition().y - (btnHeight/3));
			break;
		case 1:
			_btns.get(0).setPosition(_btns.get(0).getPosition().x + btnWidth, _btns.get(0).getPosition().y - (btnHeight/3));
			break;
		default:
			break;
		}
		
		if (multipleQuestions) {
			// Built with response id 0; ccTouchesEnded treats a button whose tag is 0 as the
			// previous button.
			ResponseBtn btn_previous = new ResponseBtn(btnWidth * .8f, btnHeight * .8f, 0, "prevBtn", 0);
			
			// Width and screen position for prev button
			if (_btns.size() > 3) {
				if(btn_previous.getContentSize().width > (_btns.get(3).getPosition().x - btnHeight/2)) {
					// overlapping
					btn_previous.setPosition((btn_previous.getContentSize().width/2) + 10f, btn_previous.getContentSize().height);
				}else {
					// fits
					btn_previous.setPosition(btn_previous.getContentSize().width, btn_previous.getContentSize().height);
				}
			}else{
				// under 4 btns
				// fits
				btn_previous.setPosition(btn_previous.getContentSize().width, btn_previous.getContentSize().height);
			}
			addChild(btn_previous);
			
			// On question 1 the button is only drawn faded at opacity 50 and is not in _btns, so
			// touches ignore it.
			if (currentQuestion !=1) {
				_btns.add(btn_previous);
				// Fade in
				btn_previous.setOpacity(50);
				btn_previous.fadeTo(1.0f, 255);
			}else {
				btn_previous.setOpacity(50);
			}
		}
		
		 
		// Slide into Position
		if (multipleQuestions && previousQ !=0) {
			CCMoveTo moveTo = CCMoveTo.action(0.7f, CGPoint.ccp(0f,0f));
			CCEaseIn easeIn = CCEaseIn.action(moveTo, 0.3f);
			CCCallFuncN containerInPosition = CCCallFuncN.action(this, "containerInPosition");
			container.runAction(CCSequence.actions(easeIn, containerInPosition));
		}else {
			container.setPosition(0f, 0f);
			recordingResponse = false;
		}
		
		// Both callbacks repeat at their intervals until the layer's schedules are removed.
		this.schedule("initiated", 3.5f);
		this.schedule("countDown", 60.0f);
	}	
	
	/**
	 * Called by name from the slide-in sequence, so its name and (Object) parameter must match the
	 * string given to CCCallFuncN.
	 */
	public void containerInPosition(Object sender) {
		recordingResponse = false;
	}
	
	/**
	 * Scheduled by name every 3.5 seconds; it keeps setting the shared flag back to true.
	 */
	public void initiated(float dt) {
		this.initiated = true;
	}
	
	// Timeout: return to question 1
	public void countDown(float dt) {
		if (currentQuestion != 1 && recordingResponse != true && thankyouDisplayed != true  && this.initiated == true) {
			this.initiated = false;
			recordingResponse = false;
			currentQuestion = 1;
			CCDirector.sharedDirector().replaceScene(CCFadeTransition.transition(1.5f, scene(1, null, 0)));
			CCScene thisScene = CCDirector.sharedDirector().getRunningScene();
			thisScene.removeAllChildren(true);
			thisScene.removeSelf();
			customToastMsg(CCDirector.sharedDirector().getActivity().getString(R.string.timeout), ColourPalette.REDTOAST.getARGB_transparent());
		}
	}
	
	/* Sound setup and play */
	private static void soundSetup() {
		Context context = CCDirector.sharedDirector().getActivity();
		soundResponse = context.getResources().getIdentifier("soundresponse", "raw", context.getPackageName());
		SoundEngine.sharedEngine().preloadEffect(context, soundResponse);
	}
	
	/**
	 * Returns true in every case. The first button whose centre-based rectangle holds the touch is
	 * recorded by index, enlarged to 1.1 and lit, and the loop stops; a touch outside every button
	 * leaves btnResponseRef at -1.
	 */
	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		/* Report user activity */
		MainActivity.clickDetected();
		
		CGRect btnRect;
		
		if (recordingResponse != true) {
			// Convert touch to GL coordinates (origin bottom left)
			CGPoint touchXY = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY()));
			touchBeganXY = touchXY;
			// Check if any buttons been pressed
			for (ResponseBtn btn : _btns) {
				btnRect = CGRect.make(btn.getPosition().x - (btn.getContentSize().width/2), btn.getPosition().y - (btn.getContentSize().height/2), btn.getContentSize().width, btn.getContentSize().height);
				if (CGRect.containsPoint(btnRect, touchXY)) {
					btnResponseRef = _btns.indexOf(btn); 
					btn.setScale(1.1f);
					btn.touchOn();
					return true;
				}else {
					btnResponseRef = -1;
				}
			}
		}
		return true;
	}
	
	/**
	 * A press is dropped once the finger drifts more than half the button's width or height from
	 * where the touch started.
	 */
	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		if (recordingResponse != true) {
			if (btnResponseRef != -1) {
				CGPoint touchXY = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY()));
				/* Scale down and ignore the button if the touch move outside of its region */
				
				if ((touchXY.x > touchBeganXY.x + (_btns.get(btnResponseRef).getContentSize().width/2) || (touchXY.x < touchBeganXY.x - (_btns.get(btnResponseRef).getContentSize().width/2)) || (touchXY.y > touchBeganXY.y + (_btns.get(btnResponseRef).getContentSize().height/2)) || (touchXY.y < touchBeganXY.y - (_btns.get(btnResponseRef).getContentSize().height/2)))) {
					// Reset scale, but leave colours
					_btns.get(btnResponseRef).runAction(CCScaleTo.action(0.2f, 1));
					_btns.get(btnResponseRef).touchOff();
					btnResponseRef = -1;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Acts only if the finger lifts inside the pressed button: tag 0 goes back a question, any
	 * other tag starts recording. btnResponseRef stays set on success because
	 * startRecordingResponse and btnAction still read it; lifting elsewhere shrinks the button and
	 * clears it.
	 */
	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		CGRect btnRect;
		ResponseBtn btn;
		
		if (recordingResponse != true) {
			// Convert touch to GL coordinates (origin bottom left)
			CGPoint touchXY = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY()));
			
			if (btnResponseRef != -1) {
				 btn = _btns.get(btnResponseRef);
				 
				// Check if the touch ended on the pressed button
				btnRect = CGRect.make(btn.getPosition().x - (btn.getContentSize().width/2), btn.getPosition().y - (btn.getContentSize().height/2), btn.getContentSize().width, btn.getContentSize().height);
				if (CGRect.containsPoint(btnRect, touchXY)) {
					// touch ON
					if(btn.getTag() == 0){	// Back/previous button
						btn.fadeTo(1, 0);
						btn.fadeOff();
						btn.runAction(CCScaleTo.action(0.2f, 1));
						previousQuestion();
					}else {
						startRecordingResponse();
					}
				}else{
					// Reset scale, but leave colours on
					btn.runAction(CCScaleTo.action(0.2f, 1));
					btn.touchOff();
					btnResponseRef = -1;
				}
			}
		}
		return true;
	}
	
	/**
	 * Blocks input, plays the response sound and raises the pressed button; after a 1 s pause and
	 * a 0.3 s shrink back to scale 1 the sequence calls btnAction. Every button with a different
	 * tag, the previous button included, fades.
	 */
	private void startRecordingResponse() {
		CCSequence btnShrinkThenAction;
		CCDelayTime delay;
		CCScaleTo scaleDownToNormal;
		CCCallFuncN btnAction;
		
		recordingResponse = true;
		Context context = CCDirector.sharedDirector().getActivity();
		SoundEngine.sharedEngine().playEffect(context, soundResponse);
		
		delay = CCDelayTime.action(1f); 
		scaleDownToNormal = CCScaleTo.action(0.3f, 1);
		btnAction = CCCallFuncN.action(this, "btnAction");
		container.reorderChild(_btns.get(btnResponseRef), Z_BUTTONUP);
		btnShrinkThenAction = CCSequence.actions(delay, scaleDownToNormal, btnAction);
		_btns.get(btnResponseRef).runAction(btnShrinkThenAction);
		_btns.get(btnResponseRef).shine();
		for (ResponseBtn btn : _btns) {
			if (btn.getTag() != _btns.get(btnResponseRef).getTag()) {
				btn.fadeOn();
			}
		}
	}
	
	/**
	 * Joins the button's two text lines with a space, adding line2 only when non-empty; e.g.
	 * "Very" and "good" give "Very good". On the last question a ThankYou overlay is shown instead
	 * of saving and recordingResponse stays set; otherwise the answer is recorded at once with an
	 * empty comment.
	 */
	public void btnAction(Object sender) {
		int responseID;
		String responseTxt;
		
		responseID = _btns.get(btnResponseRef).getTag();
		responseTxt = _btns.get(btnResponseRef).line1;
		if (!_btns.get(btnResponseRef).line2.equalsIgnoreCase("")  ) {
			responseTxt = responseTxt + " " + _btns.get(btnResponseRef).line2;
		}
		if (lastQuestion) {
			Database dB = new Database();
			boolean commentsEnabled;
			boolean showThankYouPrompt;
			
			// Check if comment prompt enabled
			if (dB.getSetting("commentsDisabled") != 1) {
				commentsEnabled = true;
			}else{
				commentsEnabled = false;
			}
			
			if (dB.getSetting("hideThankYouPrompt") != 1) {
				showThankYouPrompt = true;
			}else{
				showThankYouPrompt = false;
			}
			
			thankyouDisplayed = true;
			ThankYou thankyou = new ThankYou(responseID, PIXELDP, fontScale, commentsEnabled, responseTxt, showThankYouPrompt);
			// Starts at 0.9, grows to 1.1, then settles at 1 over one second in total.
			thankyou.setScale(0.9f);
			
			addChild(thankyou, Z_THANKYOU, TAG_THANKYOU);
			CCScaleTo scaleUp = CCScaleTo.action(0.5f, 1.1f);
			CCScaleTo scaleDown = CCScaleTo.action(0.5f, 1);
			thankyou.runAction(CCSequence.actions(scaleUp, scaleDown));
			// The pressed button drops back to z 0 now that the overlay covers the screen.
			container.reorderChild(_btns.get(btnResponseRef), 0);
			// Fade out other buttons
			for (ResponseBtn btn : _btns) {
				btn.fadeOff();
			}
			
		}else{ // not last question
			
			recordResponseDone(responseID, "", responseTxt, this);
			
		}
	}
	
	/**
	 * Stores the answer for currentQuestion and moves on. responseID 0 is a cancel and clears the
	 * slot. mainLayerInstance receives the nextScene callback. Input is unblocked at the end,
	 * except while sliding on to the next question, whose screen unblocks it once in position.
	 */
	public static void recordResponseDone(int responseID, String comment, String responseTxt, Object mainLayerInstance) {
		/* Display response and a slide out transition to next question */
		Context context = CCDirector.sharedDirector().getActivity();
		if (responseID != 0) { // 0 means the response was cancelled
			_responses[currentQuestion-1][0] = String.valueOf(responseID);
			_responses[currentQuestion-1][1] = comment; // comments
			_responses[currentQuestion-1][2] = responseTxt;
			
			// Save all responses to the database
			if (lastQuestion) {
				Database dB = new Database();
				Boolean multipleQuestions = (dB.getSetting("multipleQuestions") == 1);
				boolean showThankYouPrompt;
				boolean responsesInserted = false;
				int maxQ = 1;
				
				// Check if show thank you prompt enabled
				if (dB.getSetting("hideThankYouPrompt") != 1) {
					showThankYouPrompt = true;
				}else{
					showThankYouPrompt = false;
				}
				
				if (multipleQuestions) {
					maxQ = dB.getSetting("maxQuestionCount");
				}
				for(int i=0; i < maxQ && _responses[i][0] != null; i ++) {
					responsesInserted = dB.insertResponse(i+1, Integer.parseInt(_responses[i][0]), _responses[i][1], _responses[i][2]); // Data and comment;
				}
				
				if (responsesInserted) {
					// An empty comment picks the first thank-you message, any comment the second.
					if (comment.equalsIgnoreCase("")) {
						customToastMsg(context.getString(R.string.toast1), ColourPalette.GREENTOAST.getARGB_transparent());
					}else {
						customToastMsg(context.getString(R.string.toast2), ColourPalette.GREENTOAST.getARGB_transparent());
					}
				}else{
					toastMsg("An error occured while saving responses!");
				}
					
				// Multi-question surveys restart at a fresh question 1, fading over 1.5 s when the
				// thank-you prompt is shown and 0.7 s when it is hidden; a single-question screen
				// stays as it is.
				if (multipleQuestions) {
					if (showThankYouPrompt) {
						CCDirector.sharedDirector().replaceScene(CCFadeTransition.transition(1.5f, scene(1, null, 0)));
					}else{
						CCDirector.sharedDirector().replaceScene(CCFadeTransition.transition(0.7f, scene(1, null, 0)));
					}
					CCScene thisScene = CCDirector.sharedDirector().getRunningScene();
					thisScene.removeAllChildren(true);
					thisScene.removeSelf();
				}
			}else{
				
				// Slide off to next question
				initiated = false;
				float screenWidth = CCDirector.sharedDirector().displaySize().getWidth();
				CGPoint offScreen = CGPoint.ccp(-screenWidth, 0f);
				CCMoveBy moveBy = CCMoveBy.action(0.7f, offScreen);
				CCCallFuncN nextScene = CCCallFuncN.action(mainLayerInstance, "nextScene");
				CCEaseAction ease = CCEaseOut.action(moveBy, 0.3f);
				container.runAction(CCSequence.actions(ease, nextScene));
				
				customToastMsg((context.getString(R.string.question)) + " " + (currentQuestion+1) + " " + context.getString(R.string.of) + " " + maxQuestions, ColourPalette.GREENTOAST.getARGB_transparent());
				return;
			}
		}else { // Record response Cancelled 
			// A cancel empties this question's row, so the save loop on a later answer sees it as
			// written but blank.
			_responses[currentQuestion-1][0] = "";
			_responses[currentQuestion-1][1] = "";
			_responses[currentQuestion-1][2] = "";
			// Only notify on single question screens
			Database dB = new Database();
			
			if (dB.getSetting("multipleQuestions") == 0) {
				customToastMsg(context.getString(R.string.toast3), ColourPalette.REDTOAST.getARGB_transparent());
			}
		}
		recordingResponse = false;
	}
	
	/**
	 * Passing currentQuestion as previousQ makes the new screen enter from the right and slide.
	 */
	public void nextScene(Object sender) {
		CCDirector.sharedDirector().replaceScene(scene(currentQuestion+1,_responses, currentQuestion));
	}
	
	/**
	 * Android toasts are shown through runOnUiThread on the director's activity; customToastMsg
	 * does the same.
	 */
	private static void toastMsg(final String toastMsg) {
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Context context = CCDirector.sharedDirector().getActivity();	
				Toast toast;
				toast = Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT);
				toast.show();
			}
		});	
	}
	
	/**
	 * Inflates thanks_toast, paints its background with the given ARGB colour, sets the message
	 * and centres the toast vertically.
	 */
	private static void customToastMsg(final String toastMsg, final int bkgrdColour){
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast toast;
				Context context = CCDirector.sharedDirector().getActivity();
				

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.thanks_toast, null, false);
				ViewGroup toastLayout = (ViewGroup) layout.findViewById(R.id.toast_layout);
				layout.setBackgroundColor(bkgrdColour);
				
				// Define toast text
				TextView text = (TextView) toastLayout.findViewById(R.id.toast_txt);
				text.setText(toastMsg);
				
				// Create and control toast - centre
				toast = new Toast(context);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(toastLayout);
				toast.show();
			}
		});
	}
	
	/**
	 * Back key: while ThankYou shows, it cancels with id 0, which clears the row and unblocks
	 * input, then removes the overlay; otherwise it goes back one question once the screen has
	 * settled. Every key returns true.
	 */
	@Override
	public boolean ccKeyDown(int keyCode, KeyEvent event) {
		ThankYou thankyou;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:		// Close the thank you screen, or go to the previous question
				// Thank you screen 
				if(thankyouDisplayed) {
					thankyou = (ThankYou)getChildByTag(TAG_THANKYOU);
					recordResponseDone(0, "", "", this);
					thankyouDisplayed = false;
					thankyou.removeFromParentAndCleanup(true);
				}else if (currentQuestion != 1 && recordingResponse != true && initiated) {
					previousQuestion();
				}
			default:
				break;			
		}	
		return true;
	}
	
	/**
	 * Clears both this question's row and the previous one's, so the earlier question must be
	 * answered again, then slides the container a screen width right and calls previousScene. The
	 * check against 1 keeps currentQuestion-2 from falling below row 0.
	 */
	private void previousQuestion() {
		// Slide Off to prev question
		if (currentQuestion != 1) {
			_responses[currentQuestion-1][0] = "";
			_responses[currentQuestion-1][1] = "";
			_responses[currentQuestion-1][2] = "";
			_responses[currentQuestion-2][0] = "";
			_responses[currentQuestion-2][1] = "";
			_responses[currentQuestion-2][2] = "";
			initiated = false;
			float screenWidth = CCDirector.sharedDirector().displaySize().getWidth();
			CGPoint offScreen = CGPoint.ccp(screenWidth, 0f);
			CCMoveBy moveBy = CCMoveBy.action(0.7f, offScreen);
			CCCallFuncN previousScene = CCCallFuncN.action(this, "previousScene");
			CCEaseAction ease = CCEaseOut.action(moveBy, 0.3f);
			container.runAction(CCSequence.actions(ease, previousScene));
			
			customToastMsg((CCDirector.sharedDirector().getActivity().getString(R.string.question)) + " " + (currentQuestion-1),  ColourPalette.GREENTOAST.getARGB_transparent());
			
		}
	}
	
	/**
	 * previousQ is the current, larger number, so the earlier screen enters from the left and
	 * slides in.
	 */
	public void previousScene(Object sender) {
		CCDirector.sharedDirector().replaceScene(scene(currentQuestion-1,_responses, currentQuestion));
	}
}
