/*
 * Shows a thank-you panel after a response is given, optionally takes a typed comment, then
 * records the response and removes itself. The constructor stores the response in static fields
 * and either builds the panel through setup() or skips straight to the comment dialog or to
 * recording. Touches on the panel's buttons lead to commentDialog() or fadeOutAndRecord(), and a
 * 15 s schedule calls fadeOutAndRecord() on its own unless the comment dialog is showing. Every
 * exit path ends in MainLayer.recordResponseDone and clears MainLayer.thankyouDisplayed.
 */
package com.valvitra.fft_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class ThankYou extends CCColorLayer {
	/**
	 * Bitmap font file name read from resources; its value selects the Hebrew string reversal and
	 * the Arabic label path in setup() and fadeOutAndRecord().
	 */
	private final String FONT;
	private final float FADESPEED = 0.3f;
	/**
	 * Tags let fadeOutAndRecord() find the background and label nodes again with getChildByTag
	 * without keeping fields for them.
	 */
	private static final int TAG_BKGND = 20;
	private static final int TAG_LINE1 = 21; // Highest standard line
	private static final int TAG_LINE2 = 22;
	private static final int TAG_LINE3 = 23;
	private static final int TAG_LINE1_AR = 24; // Arabic label line
	private static final int TAG_LINE2_AR = 25;
	private static final int TAG_LINE3_AR = 26;
	/**
	 * Static so countDown() and the cancel button can check or dismiss a dialog that the UI-thread
	 * code created.
	 */
	public static AlertDialog dialogComment = null;
	/**
	 * Touch position from ccTouchesBegan; ccTouchesMoved measures drift from here to cancel a
	 * press.
	 */
	private CGPoint touchBeganXY;
	/**
	 * Index into _btns of the pressed button, or -1 when no press is active.
	 */
	private int btnRef = -1;
	/**
	 * Filled in setup() and only there, so the touch handlers and fadeOutAndRecord() use it only
	 * when the prompt was shown.
	 */
	private ArrayList<ResponseBtn> _btns;
	/**
	 * Static, so the dialog callbacks and recordRespRemove() read whatever the most recent
	 * constructor or the cancel button stored.
	 */
	private static int response;
	private static String responseTxt;

	/**
	 * The layer starts fully transparent black; with the prompt shown it dims to alpha 200 over 1
	 * s behind the panel.
	 */
	public ThankYou(int resp, float PIXELDP, float fontScale, boolean comment,
			String respTxt, boolean showThankYouPrompt) {
		super(ColourPalette.BLACK.getColor4B());
		setOpacity(0);
		Context context = CCDirector.sharedDirector().getActivity();
		FONT = context.getString(R.string.font);
		// Keep the response and its text for recording
		response = resp;
		responseTxt = respTxt;
		// Without the prompt, no buttons or touch handling exist; the layer either opens the
		// dialog or records a blank comment and removes itself straight away.
		if (showThankYouPrompt == true) {
			runAction(CCFadeTo.action(1f, 200));
			setIsTouchEnabled(true);
			// Initialise the btns array
			_btns = new ArrayList<ResponseBtn>();
			setup(PIXELDP, fontScale, comment);
		} else {
			// If this is the case then we are not showing thank you
			if (comment) {
				commentDialog();
			} else {
				MainLayer.recordResponseDone(response, "", responseTxt, this);
				MainLayer.thankyouDisplayed = false;
				removeFromParentAndCleanup(true);
			}
		}
	}

	/*** Main Thank You screen **/
	private void setup(float PIXELDP, float fontScale, boolean comment) {
		// Sizes scale with display height: at 720 px high, btnHeight = round(266.67) = 267 and
		// btnWidth = round(253.65) = 254.
		CGSize winSize = CCDirector.sharedDirector().displaySize();
		int btnHeight = Math.round(winSize.height / 2.7f);
		int btnWidth = Math.round(btnHeight * 0.95f);
		// Note the thank you text cloud is always 3 lines deep
		float thanksBkgrdWidth = btnWidth * 3.8f;
		// With the 720 px example the panel is 254 * 3.8 = 965.2 wide and 267 * 2.5 = 667.5 high.
		float thanksBkgrdHeight = btnHeight * 2.5f;

		// THANK YOU BACKGROUND
		CCSprite thanksBkgrd = CCSprite.sprite(CustomBitmap.roundRect(
				thanksBkgrdWidth, thanksBkgrdHeight, true), "thanksBkgrd");
		addChild(thanksBkgrd);
		thanksBkgrd.setTag(TAG_BKGND);
		thanksBkgrd.setColor(ColourPalette.BLUEBOARD.getColor3B());
		thanksBkgrd.setPosition(winSize.width / 2, winSize.height / 2);

		// Set if the question asks for a comment or not
		Context context = CCDirector.sharedDirector().getActivity(); // Access
																		// to
																		// localised
																		// strings
		String line1, line2, line3;
		if (comment) {
			line1 = context.getString(R.string.thankscommentl1);
			line2 = context.getString(R.string.thankscommentl2);
			line3 = context.getString(R.string.thankscommentl3);
		} else {
			line1 = context.getString(R.string.thanksnocommentl1);
			line2 = context.getString(R.string.thanksnocommentl2);
			line3 = context.getString(R.string.thanksnocommentl3);
		}

		// Reverses each line's characters so the bitmap font, which lays glyphs left to right,
		// shows Hebrew text in reading order.
		if (FONT.equalsIgnoreCase("font_he.fnt")) { // If Hebrew localisation
													// reverse the string to
													// draw out properly
			// Reverse line1
			StringBuffer sbReverse1 = new StringBuffer(line1);
			line1 = sbReverse1.reverse().toString();
			// Reverse line2
			StringBuffer sbReverse2 = new StringBuffer(line2);
			line2 = sbReverse2.reverse().toString();
			// Reverse line3
			StringBuffer sbReverse3 = new StringBuffer(line3);
			line3 = sbReverse3.reverse().toString();
		}

		// Check if the custom thank-you is checked if true run custom prompt
		// code
		Database dB = new Database();
		// This runs after the reversal, so custom lines replace the localised ones and are never
		// reversed.
		if (dB.getSetting("customThankYou") == 1) {
			line1 = dB.getSettingString("customThankYouL1");
			line2 = dB.getSettingString("customThankYouL2");
			line3 = dB.getSettingString("customThankYouL3");
		}
		// THANK YOU LABELS
		CCBitmapFontAtlas threeLineA = CCBitmapFontAtlas.bitmapFontAtlas(line1,
				FONT);
		CCBitmapFontAtlas threeLineB = CCBitmapFontAtlas.bitmapFontAtlas(line2,
				FONT);
		CCBitmapFontAtlas threeLineC = CCBitmapFontAtlas.bitmapFontAtlas(line3,
				FONT);
		// Thank you prompt box sizing
		float thanksLabelWidths = Math.max(
				threeLineA.getBoundingBox().size.width,
				Math.max(threeLineB.getBoundingBox().size.width,
						threeLineC.getBoundingBox().size.width));
		// Widens the panel when the widest label exceeds it, with 10% margin: a 1200 px label
		// against 965.2 px gives scaleX = 1200 / 965.2 * 1.1 ≈ 1.37; thanksBkgrdWidth then holds
		// the label width, which the cancel-cross position uses.
		if (thanksLabelWidths > thanksBkgrd.getBoundingBox().size.width) {
			thanksBkgrd
					.setScaleX((thanksLabelWidths
							/ thanksBkgrd.getBoundingBox().size.width * 1.1f));
			thanksBkgrdWidth = thanksLabelWidths;
		}

		addChild(threeLineA);
		addChild(threeLineB);
		addChild(threeLineC);
		threeLineA.setTag(TAG_LINE1);
		threeLineB.setTag(TAG_LINE2);
		threeLineC.setTag(TAG_LINE3);

		// Lines are bottom-anchored and stacked downward: with line A 60 px high on a 720 px
		// display, A sits at y = 720 - 150 = 570, B at 522 and C at 474, all 0.8 of line A's
		// height apart.
		threeLineA.setAnchorPoint(0.5f, 0f);
		threeLineA.setScale(fontScale);
		threeLineA.setPosition(winSize.width / 2, winSize.height
				- (threeLineA.getBoundingBox().size.height * 2.5f));
		threeLineB.setAnchorPoint(0.5f, 0f);
		threeLineB.setScale(fontScale);
		threeLineB.setPosition(threeLineA.getPosition().x,
				threeLineA.getPosition().y
						- (threeLineA.getBoundingBox().size.height * 0.8f));
		threeLineC.setAnchorPoint(0.5f, 0f);
		threeLineC.setScale(fontScale);
		threeLineC.setPosition(threeLineB.getPosition().x,
				threeLineB.getPosition().y
						- (threeLineA.getBoundingBox().size.height * 0.8f));

		// CREATE THE RTL ARABIC VERSION WITH LABELS
		if (FONT.equalsIgnoreCase("font_ar.fnt")) {
			// Check lengths for padding
			if (line1.length() == 0) {
				line1 = " ";
			}
			if (line2.length() == 0) {
				line2 = " ";
			}
			if (line3.length() == 0) {
				line3 = " ";
			}
			// Arabic uses TrueType labels placed on the bitmap lines' positions, while the bitmap
			// labels stay in the tree hidden.
			CCLabel Arabic3lineA = CCLabel.makeLabel(line1,
					"assets/AdobeArabic-Regular.otf", 100.0f);
			CCLabel Arabic3lineB = CCLabel.makeLabel(line2,
					"assets/AdobeArabic-Regular.otf", 100.0f);
			CCLabel Arabic3lineC = CCLabel.makeLabel(line3,
					"assets/AdobeArabic-Regular.otf", 100.0f);

			addChild(Arabic3lineA);
			addChild(Arabic3lineB);
			addChild(Arabic3lineC);
			Arabic3lineA.setTag(TAG_LINE1_AR);
			Arabic3lineB.setTag(TAG_LINE2_AR);
			Arabic3lineC.setTag(TAG_LINE3_AR);

			Arabic3lineA.setAnchorPoint(0.5f, 0f);
			Arabic3lineB.setAnchorPoint(0.5f, 0f);
			Arabic3lineC.setAnchorPoint(0.5f, 0f);
			Arabic3lineA.setPosition(threeLineA.getPosition().x,
					threeLineA.getPosition().y);
			Arabic3lineB.setPosition(threeLineB.getPosition().x,
					threeLineB.getPosition().y);
			Arabic3lineC.setPosition(threeLineC.getPosition().x,
					threeLineC.getPosition().y);

			// Each Arabic label is scaled to a ninth-and-a-half of the display height: 720 / 9.5 ≈
			// 75.8 px, so a label 120 px high gets scale ≈ 0.63.
			Arabic3lineA.setScale((winSize.height / 9.5f)
					/ Arabic3lineA.getBoundingBox().size.height);
			Arabic3lineB.setScale((winSize.height / 9.5f)
					/ Arabic3lineB.getBoundingBox().size.height);
			Arabic3lineC.setScale((winSize.height / 9.5f)
					/ Arabic3lineC.getBoundingBox().size.height);

			// Hide the bitmap versions
			threeLineA.setVisible(false);
			threeLineB.setVisible(false);
			threeLineC.setVisible(false);
		}

		// CONFIRM / DECLINE / OK BTN
		float x = winSize.width / 2;
		// Buttons sit one button-height above the bottom edge, centred horizontally.
		float y = btnHeight;
		if (comment == true) {
			ResponseBtn btn_yes = new ResponseBtn(btnWidth, btnHeight, 7,
					"", 0);
			// With a comment, the two buttons sit side by side, each offset half a button width
			// from the centre.
			btn_yes.setPosition(x - btnWidth / 2, y);
			addChild(btn_yes);
			_btns.add(btn_yes);
			ResponseBtn btn_no = new ResponseBtn(btnWidth, btnHeight, 8,
					"", 0);
			btn_no.setPosition(x + btnWidth / 2, y);
			addChild(btn_no);
			_btns.add(btn_no);
		} else {
			ResponseBtn btn_OkContinue = new ResponseBtn(btnWidth, btnHeight,
					9, "", 0);
			btn_OkContinue.setPosition(x, y);
			addChild(btn_OkContinue);
			_btns.add(btn_OkContinue);
		}

		// CANCEL CROSS
		ResponseBtn btn_cancel = new ResponseBtn(btnWidth * 0.8f,
				btnHeight * 0.8f, 0, "", 0);
		// Places the cross near the panel's top-left corner: at 720 px high it lands at x = centre
		// - 482.6 + 60.3 and y = 360 + 333.75 - 60.3 ≈ 633.4; both insets use the panel width over
		// 16.
		btn_cancel.setPosition(
				(winSize.width / 2) - thanksBkgrdWidth / 2 + thanksBkgrdWidth
						/ 16,
				(winSize.height / 2) + thanksBkgrdHeight / 2 - thanksBkgrdWidth
						/ 16);
		addChild(btn_cancel);
		// The cancel button is always added last, after the one or two answer buttons.
		_btns.add(btn_cancel);
		// Schedule the controls after a period of inaction to disappear
		schedule("countDown", 15f);
	}

	/**
	 * This runs every 15 s after setup. The layer fades only when no comment dialog is showing, so
	 * it never closes under an open dialog.
	 */
	public void countDown(float dt) {
		// Runs every 15 s after setup() schedules it.
		if (dialogComment == null || !dialogComment.isShowing())
			fadeOutAndRecord(FADESPEED);
		// Else we can wait for user to finish with it
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent eventTouch) {
		// Touch coordinates are converted from view space, origin at top, to GL space, origin at
		// bottom, to match node positions.
		CGPoint touchXY = CCDirector.sharedDirector().convertToGL(
				CGPoint.ccp(eventTouch.getX(), eventTouch.getY()));
		touchBeganXY = touchXY;

		for (ResponseBtn btn : _btns) {
			// The hit box assumes a centred anchor: position minus half the content size,
			// unscaled.
			CGRect btnRect = CGRect.make(btn.getPosition().x
					- (btn.getContentSize().width / 2), btn.getPosition().y
					- (btn.getContentSize().height / 2),
					btn.getContentSize().width, btn.getContentSize().height);
			if (CGRect.containsPoint(btnRect, touchXY)) {
				// On a hit, the loop breaks with btnRef set; any button that misses resets btnRef,
				// so it stays -1 unless some button contains the point.
				btnRef = _btns.indexOf(btn);
				btn.setScale(1.1f);
				btn.touchOn();
				break;
			}
			// If we are here, then we're either canceling or pressing
			// something other than a btn
			btnRef = -1;
		}
		return true;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent eventTouch) {
		if (btnRef != -1) {
			// The press is dropped once the finger leaves a box the size of the button centred on
			// the start point; a 254 px wide button tolerates 127 px of sideways drift.
			CGPoint touchXY = CCDirector.sharedDirector().convertToGL(
					CGPoint.ccp(eventTouch.getX(), eventTouch.getY()));
			// Restore btn size and cancel any reaction upon moving from
			// original touch
			if (touchXY.x > touchBeganXY.x
					+ (_btns.get(btnRef).getContentSize().width / 2)
					|| touchXY.x < touchBeganXY.x
							- (_btns.get(btnRef).getContentSize().width / 2)
					|| touchXY.y > touchBeganXY.y
							+ (_btns.get(btnRef).getContentSize().height / 2)
					|| touchXY.y < touchBeganXY.y
							- (_btns.get(btnRef).getContentSize().height / 2)) {
				// Undoes the 1.1 enlargement from ccTouchesBegan and clears btnRef so
				// ccTouchesEnded does nothing.
				_btns.get(btnRef).runAction(CCScaleTo.action(0.2f, 1.0f));
				_btns.get(btnRef).touchOff();
				btnRef = -1;
			}
		}
		return true;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent eventTouch) {
		CGPoint touchXY = CCDirector.sharedDirector().convertToGL(
				CGPoint.ccp(eventTouch.getX(), eventTouch.getY()));
		// If a btn was pressed then act else the press went and now so have the
		// controls
		if (btnRef != -1) {
			// A press only acts if it is released inside the same button that ccTouchesBegan
			// recorded.
			ResponseBtn btn = _btns.get(btnRef);
			CGRect btnRect = CGRect.make(btn.getPosition().x
					- (btn.getContentSize().width / 2), btn.getPosition().y
					- (btn.getContentSize().height / 2),
					btn.getContentSize().width, btn.getContentSize().height);
			// If released over btn check what it is
			if (CGRect.containsPoint(btnRect, touchXY)) {
				if (btn.getTag() == 7) { // If an answer btn was pressed
					// Call the comment generation code
					commentDialog();
					// As left the screen this object is now redundant and can
					// be pushed from the stack
					removeFromParentAndCleanup(true);
				} else if (btn.getTag() == 0) { // Cancel btn
					// Cancel Comment Dialog on screen for safety purposes
					if (dialogComment != null) {
						// Dismissing any open dialog keeps it from recording on its own after this
						// layer has recorded.
						dialogComment.dismiss();
					}
					dialogComment = null; // Unset dialogComment
					// Stage was cancelled, so pass no response
					response = 0;
					responseTxt = "";
					// With response set to 0, fadeOutAndRecord() takes the plain fade-out branch
					// even in multiple-questions mode, and the record carries 0 and an empty text.
					fadeOutAndRecord(FADESPEED);
				} else { // No comment
							// Cancel Comment Dialog on screen for safety purposes
					if (dialogComment != null) {
						dialogComment.dismiss();
					}
					dialogComment = null;
					// Covers every tag other than 7 and 0; the stored response and text are kept
					// and recorded with a blank comment.
					fadeOutAndRecord(FADESPEED);
				}
			} else {
				// If released outside it is cancelled!
				btn.runAction(CCScaleTo.action(0.2f, 1.0f));
				// Releasing outside restores the button and leaves the panel open.
				btn.touchOff();
				btnRef = -1;
			}
		}
		return true;
	}

	/* AlertDialog which accepts comment */
	private void commentDialog() {
		// Android views must be created on the UI thread, so the whole dialog is built inside this
		// runnable on the activity's thread.
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Context context = CCDirector.sharedDirector()
						.getActivity();
				LayoutInflater factory = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View formElementsView = factory.inflate(
						R.layout.comment_dialog, null, false);
				// Handle comment text box
				final EditText commentBox = (EditText) formElementsView
						.findViewById(R.id.commentText);
				// Set hint text according on preference
				Database dB = new Database();
				// An empty or whitespace-only custom prompt falls back to the localised hint.
				String commentsPrompt = dB
						.getSettingString("customCommentsPrompt");
				if (commentsPrompt.trim().length() == 0) {
					commentBox.setHint(R.string.typecomment);
				} else {
					commentBox.setHint(commentsPrompt);
				}

				final ImageButton delete = (ImageButton) formElementsView
						.findViewById(R.id.delComment);

				// Repeats deleting one character while the delete key is held
				final Handler delTxtHandler = new Handler();
				// Deletes the character before the cursor, then reposts itself every 200 ms, so
				// holding delete keeps removing text until the callbacks are removed.
				final Runnable delTxtThread = new Runnable() {
					@Override
					public void run() {
						if (commentBox.getText().toString()
								.equalsIgnoreCase("") == false
								&& commentBox.getSelectionStart() != 0) {
							commentBox.getText().delete(
									commentBox.getSelectionStart() - 1,
									commentBox.getSelectionStart());
						}
						delTxtHandler.postDelayed(this, 200);
					}
				};

				// Schedule the dialog to auto-cancel after clock runs out
				final Handler dialogCountdown = new Handler();
				// Fires 20 s after the last interaction; if the dialog is still up it stops both
				// handlers, records whatever was typed and dismisses.
				final Runnable dismissCommentDialog = new Runnable() {
					public void run() {
						if (dialogComment.isShowing()) {
							// If its still showing kill it
							dialogCountdown.removeCallbacks(this);
							delTxtHandler.removeCallbacks(delTxtThread);
							// As user never submitted record if controls were
							// shown
							// Record the comment and responses
							String comment = commentBox.getText().toString();
							MainLayer.recordResponseDone(response, comment,
									responseTxt, this);
							MainLayer.thankyouDisplayed = false;
							dialogComment.dismiss();
						}
					}
				};
				// Each key, spacebar, toggle or box click below removes and reposts this callback,
				// restarting the 20 s window.
				dialogCountdown.postDelayed(dismissCommentDialog, 20000);

				commentBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View caller) {
						// Every interaction with this edittext is reset and
						// should reinstate the clock
						dialogCountdown.removeCallbacks(dismissCommentDialog);
						dialogCountdown.postDelayed(dismissCommentDialog,
								20000);
						// The dialog uses its own on-screen keys, so clicks and touches on the box
						// hide the system keyboard instead of opening it.
						hideKeyboard(caller);
					}
				});
				commentBox.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View caller, MotionEvent event) {
						hideKeyboard(caller);
						// Returning false lets the text box still handle the touch, such as
						// placing the cursor.
						return false;
					}
				});

				// If SUBMIT button clicked then write done to log with any
				// comment text
				final ImageButton submit = (ImageButton) formElementsView
						.findViewById(R.id.submit);
				CGSize winSize = CCDirector.sharedDirector().displaySize();
				ViewGroup.LayoutParams params = submit.getLayoutParams();
				// The submit button is square with a side of a fifth of the display height: 144 px
				// at 720 px.
				params.height = (int) (winSize.height / 5);
				params.width = params.height;

				submit.setLayoutParams(params);
				submit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View caller) {
						// Stops the timeout and the delete repeat before recording, so neither
						// fires later against the dismissed dialog.
						dialogCountdown.removeCallbacks(dismissCommentDialog);
						delTxtHandler.removeCallbacks(delTxtThread);
						hideKeyboard(caller);
						String comment = commentBox.getText().toString();
						MainLayer.recordResponseDone(response, comment,
								responseTxt, this);
						MainLayer.thankyouDisplayed = false;
						dialogComment.dismiss();
					}
				});

				// CUSTOM KEYBOARD ////////////////
				ImageButton spacebar = (ImageButton) formElementsView
						.findViewById(R.id.spacebar);
				spacebar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View caller) {
						caller.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						dialogCountdown.removeCallbacks(dismissCommentDialog);
						dialogCountdown.postDelayed(dismissCommentDialog,
								20000);
						// Inserts at the cursor rather than appending, so text typed after moving
						// the cursor lands there.
						commentBox.getText().insert(
								commentBox.getSelectionStart(), " ");
					}
				});

				// At 720 px high keyHeight = round(86.4) = 86, giving tablet key text 86 * 0.35 ≈
				// 30.1 and phone text 86 * 0.2 ≈ 17.2 in scaled pixels.
				int keyHeight = Math.round(winSize.height * 0.12f);
				if (isTablet()) { // Centre the text a little on the expanded
									// keys
					commentBox.setTextSize(keyHeight * 0.4f);
				}
				// Nice robust way of getting view tags
				Resources res = context.getResources();
				final int numberOfKeys = res.getInteger(R.integer.keyboardTags);
				final Button _keys[] = new Button[numberOfKeys + 1];
				// Letter keys carry string tags "0" to numberOfKeys inclusive, hence the array of
				// numberOfKeys + 1.
				for (int i = 0; i <= numberOfKeys; i++) {
					_keys[i] = (Button) formElementsView.findViewWithTag(Integer
							.toString(i));

					_keys[i].setTypeface(null, Typeface.BOLD);
					// Check if it is a tablet otherwise scale text
					if (isTablet()) {
						_keys[i].setHeight(keyHeight);
						_keys[i].setTextSize(keyHeight * 0.35f);
					} else {
						_keys[i].setTextSize(keyHeight * 0.2f);
					}

					_keys[i].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View key) {
							key.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							dialogCountdown
									.removeCallbacks(dismissCommentDialog);
							dialogCountdown.postDelayed(dismissCommentDialog,
									20000);
							commentBox.getText().insert(
									commentBox.getSelectionStart(),
									((Button) key).getText());
							// Checks if first char in the commentBox then
							// autotriggers capitals
							char key2 = _keys[2].getText().charAt(0);
							// The case of key 2's label stands for the whole keyboard's case.
							// Typing the first character, or any key while caps are on, switches
							// all keys to lower case; typing "." switches them to upper case. So
							// from an empty box with caps on, "H" gives "H" then lowers the keys,
							// and ". " then raises them again for the next letter.
							if (commentBox.getText().toString().length() == 1
									|| Character.isUpperCase(key2) == true) {
								for (int i = 0; i <= numberOfKeys; i++) {
									_keys[i] = (Button) formElementsView
											.findViewWithTag(Integer.toString(i));
									_keys[i].setText(_keys[i].getText()
											.toString().toLowerCase());
								}
							} else if (((Button) key).getText().toString()
									.equals(".")) {
								for (int i = 0; i <= numberOfKeys; i++) {
									_keys[i] = (Button) formElementsView
											.findViewWithTag(Integer.toString(i));
									_keys[i].setText(_keys[i].getText()
											.toString().toUpperCase());
								}
							}
						}
					});
				}

				// Set del functionality
				delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View caller) {
						caller.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						dialogCountdown.removeCallbacks(dismissCommentDialog);
						dialogCountdown.postDelayed(dismissCommentDialog,
								20000);
						if (commentBox.getText().toString()
								.equalsIgnoreCase("") == false
								&& commentBox.getSelectionStart() != 0) {
							commentBox.getText().delete(
									commentBox.getSelectionStart() - 1,
									commentBox.getSelectionStart());
							// Once the box holds only whitespace after a delete, keys return to
							// capitals for a new first letter.
							char key2 = _keys[2].getText().charAt(0);
							if (commentBox.getText().toString().trim()
									.length() == 0
									&& Character.isLowerCase(key2) == true) {
								for (int i = 0; i <= numberOfKeys; i++) {
									_keys[i] = (Button) formElementsView
											.findViewWithTag(Integer.toString(i));
									_keys[i].setText(_keys[i].getText()
											.toString().toUpperCase());
								}
							}
						}
					}
				});

				delete.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// Starts the repeating delete at once; the touch listener below stops it
						// on release.
						delTxtHandler.postDelayed(delTxtThread, 0);
						return true;
					}
				});

				delete.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View caller, MotionEvent event) {
						// Releasing the delete key ends the repeat and applies the same capital
						// reset as a single delete.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							delTxtHandler.removeCallbacks(delTxtThread);
							char key2 = _keys[2].getText().charAt(0);
							if (commentBox.getText().toString().trim()
									.length() == 0
									&& Character.isLowerCase(key2) == true) {
								for (int i = 0; i <= numberOfKeys; i++) {
									_keys[i] = (Button) formElementsView
											.findViewWithTag(Integer.toString(i));
									_keys[i].setText(_keys[i].getText()
											.toString().toUpperCase());
								}
							}
						}
						// Returning false keeps the click and long-click listeners working on this
						// button.
						return false;
					}
				});

				final ImageButton shift = (ImageButton) formElementsView
						.findViewById(R.id.shift);
				shift.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View caller) {
						caller.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						dialogCountdown.removeCallbacks(dismissCommentDialog);
						dialogCountdown.postDelayed(dismissCommentDialog,
								20000);
						char key2 = _keys[2].getText().charAt(0);
						// Shift flips all letter keys between upper and lower case, judged again
						// from key 2's label.
						if (Character.isUpperCase(key2)) {
							for (int i = 0; i <= numberOfKeys; i++) {

								_keys[i] = (Button) formElementsView
										.findViewWithTag(Integer.toString(i));
								_keys[i].setText(_keys[i].getText().toString()
										.toLowerCase());
							}
						} else {
							for (int i = 0; i <= numberOfKeys; i++) {
								_keys[i] = (Button) formElementsView
										.findViewWithTag(Integer.toString(i));
								_keys[i].setText(_keys[i].getText().toString()
										.toUpperCase());
							}
						}
					}
				});

				Button _numbers[] = new Button[10];
				for (int i = 0; i <= 9; i++) {
					_numbers[i] = (Button) formElementsView
							.findViewWithTag(Integer.toString(i + 100));
					_numbers[i].setTypeface(null, Typeface.BOLD);
					// Check if it is a tablet otherwise scale text
					if (isTablet()) {
						_numbers[i].setHeight(keyHeight);
						_numbers[i].setTextSize(keyHeight * 0.35f);
					} else {
						_numbers[i].setTextSize(keyHeight * 0.2f);
					}
					_numbers[i].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View number) {
							number.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							dialogCountdown
									.removeCallbacks(dismissCommentDialog);
							dialogCountdown.postDelayed(dismissCommentDialog,
									20000);
							commentBox.getText().insert(
									commentBox.getSelectionStart(),
									((Button) number).getText());
						}
					});
				}
				final Button keyToggle = (Button) formElementsView
						.findViewById(R.id.keyToggle);
				keyToggle.setTypeface(null, Typeface.BOLD);
				if (isTablet()) {
					keyToggle.setHeight(keyHeight);
					keyToggle.setTextSize(keyHeight * 0.35f);
				} else {
					keyToggle.setTextSize(keyHeight * 0.2f);
				}

				final LinearLayout row1 = (LinearLayout) formElementsView
						.findViewById(R.id.Row1);
				final LinearLayout numberRow1 = (LinearLayout) formElementsView
						.findViewById(R.id.NumberRow1);
				final LinearLayout numberRow2 = (LinearLayout) formElementsView
						.findViewById(R.id.NumberRow2);
				// Hide the number rows on default
				numberRow1.setVisibility(View.GONE);
				// The keyboard opens on letters; keyToggle swaps between the letter and number
				// layouts.
				numberRow2.setVisibility(View.GONE);
				keyToggle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View caller) {
						caller.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						dialogCountdown.removeCallbacks(dismissCommentDialog);
						dialogCountdown.postDelayed(dismissCommentDialog,
								20000);
						// Letter keys and shift become INVISIBLE rather than GONE, so they keep
						// their space while the number rows show.
						if (row1.getVisibility() == View.VISIBLE) {
							row1.setVisibility(View.GONE);
							numberRow1.setVisibility(View.VISIBLE);
							numberRow2.setVisibility(View.VISIBLE);
							for (int i = 0; i <= numberOfKeys; i++) {

								_keys[i] = (Button) formElementsView
										.findViewWithTag(Integer.toString(i));
								_keys[i].setVisibility(View.INVISIBLE);
								shift.setVisibility(View.INVISIBLE);
							}
							keyToggle.setText("Abc");
						} else {
							numberRow1.setVisibility(View.GONE);
							numberRow2.setVisibility(View.GONE);
							row1.setVisibility(View.VISIBLE);
							for (int i = 0; i <= numberOfKeys; i++) {
								_keys[i] = (Button) formElementsView
										.findViewWithTag(Integer.toString(i));
								_keys[i].setVisibility(View.VISIBLE);
								// Ensure in caps again to fix an edge case
								_keys[i].setText(_keys[i].getText().toString()
										.toUpperCase());
								shift.setVisibility(View.VISIBLE);
							}
							keyToggle.setText("123");
						}
					}
				});

				// Only the input type and line settings are set here; the system keyboard is kept
				// hidden by hideKeyboard calls.
				commentBox.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

				commentBox.setSingleLine(true);
				commentBox.setLines(4);
				commentBox.setHorizontallyScrolling(false);

				dialogComment = new AlertDialog.Builder(context)
						.setView(formElementsView)
						.setIcon(android.R.drawable.ic_menu_edit)
						.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling, for example with the back key, records the response
								// with an empty comment and stops both handlers.
								dialogCountdown
										.removeCallbacks(dismissCommentDialog);
								delTxtHandler.removeCallbacks(delTxtThread);
								MainLayer.recordResponseDone(response, "",
										responseTxt, this);
								MainLayer.thankyouDisplayed = false;
								dialogComment.dismiss();
								hideKeyboard(formElementsView);
							}
						}).create();

				dialogComment.show();
				// Stretches the dialog window to the full display width, with height fitting its
				// content.
				dialogComment.getWindow().setLayout((int) winSize.width,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				// Hides any system keyboard that appeared as the dialog took focus.
				hideKeyboard(formElementsView);
			}
		});
	}

	/**
	 * Posts the request 100 ms later on the view's queue.
	 */
	public static void showKeyboard(final View caller) {
		caller.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) caller
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(caller, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);
	}

	/**
	 * Posts 100 ms later on the view's queue and hides by the view's window token.
	 */
	public static void hideKeyboard(final View caller) {
		caller.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) caller
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(caller.getWindowToken(), 0);
			}
		}, 100);
	}

	/**
	 * True for large and extra-large screen layouts, since the size bits are compared with >=.
	 */
	private boolean isTablet() {
		Context con = CCDirector.sharedDirector().getActivity();
		return (con.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Starts a layer fade whose end calls recordRespRemove(), and meanwhile moves the panel's
	 * nodes up by one display height so they slide off the top.
	 */
	private void fadeOutAndRecord(float fadeSpeed) {
		Database dB = new Database();
		// With multiple questions and a real response, the layer fades to opaque black over 5 ×
		// speed (1.5 s at 0.3) before removal; otherwise it fades out over 2 × speed (0.6 s).
		Boolean multiQuestions = dB.getSetting("multipleQuestions") == 1;

		CCCallFuncN recordRespRemove = CCCallFuncN.action(this,
				"recordRespRemove");
		
		// In multiple questions mode fade to full black before removing
		if (multiQuestions == true && response != 0) { 
			runAction(CCSequence.actions(
					CCFadeTo.action(fadeSpeed * 5, 255), recordRespRemove));
		} else {
			runAction(CCSequence.actions(
					CCFadeOut.action(fadeSpeed * 2), recordRespRemove));
		}
		
		/* Animate everything up and off */
		CGSize winSize = CCDirector.sharedDirector().displaySize();
		float winHeight = winSize.getHeight();
		CGPoint offScreen = CGPoint.ccp(0, winHeight);

		// The slide takes only fadeSpeed, so nodes leave the screen before the layer fade ends.
		for (ResponseBtn btn : _btns) {
			btn.moveByY(fadeSpeed, winHeight);
		}
		// Null checks cover nodes that setup() did not add, such as the Arabic labels in other
		// locales.
		CCSprite thanksBkgrd = (CCSprite) getChildByTag(TAG_BKGND);
		if (thanksBkgrd != null)
			thanksBkgrd.runAction(CCMoveBy.action(fadeSpeed, offScreen));
		CCBitmapFontAtlas line1 = (CCBitmapFontAtlas) getChildByTag(TAG_LINE1);
		if (line1 != null)
			line1.runAction(CCMoveBy.action(fadeSpeed, offScreen));
		CCBitmapFontAtlas line2 = (CCBitmapFontAtlas) getChildByTag(TAG_LINE2);
		if (line2 != null)
			line2.runAction(CCMoveBy.action(fadeSpeed, offScreen));
		CCBitmapFontAtlas line3 = (CCBitmapFontAtlas) getChildByTag(TAG_LINE3);
		if (line3 != null)
			line3.runAction(CCMoveBy.action(fadeSpeed, offScreen));

		if (FONT.equalsIgnoreCase("font_ar.fnt")) {
			CCLabel Arabic3lineA = (CCLabel) getChildByTag(TAG_LINE1_AR);
			if (Arabic3lineA != null)
				Arabic3lineA
						.runAction(CCMoveBy.action(fadeSpeed, offScreen));
			CCLabel Arabic3lineB = (CCLabel) getChildByTag(TAG_LINE2_AR);
			if (Arabic3lineB != null)
				Arabic3lineB
						.runAction(CCMoveBy.action(fadeSpeed, offScreen));
			CCLabel Arabic3lineC = (CCLabel) getChildByTag(TAG_LINE3_AR);
			if (Arabic3lineC != null)
				Arabic3lineC
						.runAction(CCMoveBy.action(fadeSpeed, offScreen));
		}
	}

	/**
	 * Called by the CCCallFuncN at the end of the fade; records the stored response with a blank
	 * comment, clears the display flag and removes the layer with cleanup, which also stops the
	 * countDown schedule.
	 */
	public void recordRespRemove(Object sender) {
		// The response is recorded including blank comment
		MainLayer.recordResponseDone(response, "", responseTxt, this);
		MainLayer.thankyouDisplayed = false;
		removeFromParentAndCleanup(true);
	}
}
