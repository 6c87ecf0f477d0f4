/*
 * Builds one answer button as a cocos2d node: an optional rounded-rectangle background, a face
 * sprite and one or two centred text lines, all created once in the constructor. The response ID
 * becomes the node's tag. Tag 0 gives a back-arrow or exit-cross button with no background, tags
 * 1–6 take their text, enabled flag and custom-image marker from Database, and tags 7–10 use fixed
 * resource strings. The public methods later tint, shine, fade or move the children, which they
 * find by the TAG_ constants. fadeOff depends on defaultFaceColour having been recorded during
 * construction.
 */
package com.valvitra.fft_lib;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;

public class ResponseBtn extends CCNode {
	
	/**
	 * Font file name read once from the string resource; its value switches on the Hebrew reversal
	 * and the Arabic label path in createFaceAndTxt.
	 */
	private final String FONT;
	/**
	 * Colour the face is tinted to at build time and restored to by fadeOff; for tag 0 and for
	 * downloaded faces it is the sprite's own colour.
	 */
	private ccColor3B defaultFaceColour;
	/**
	 * Child tags looked up by getChildByTag; they are separate from the node's own tag, which
	 * holds the response ID.
	 */
	private static final int TAG_SHINE1 = 20;
	private static final int TAG_SHINE2 = 21;
	private static final int TAG_BKGRD = 22;
	private static final int TAG_FACE = 23;
	
	/**
	 * Requested button size; face scale, text height and the text width limits are all derived
	 * from these.
	 */
	private float width;
	private float height;
	/**
	 * Stops shine from stacking a second effect while one runs; shineDone clears it.
	 */
	private boolean shining = false;
	
	// 1 = enabled
	// 0 = disabled
	public String enabled = "1";
	/**
	 * Text drawn on the button; after construction it is already reversed when the font is
	 * font_he.fnt.
	 */
	public String line1 = "";
	public String line2 = "";
	
	
	/**
	 * Field order matters: width, height, FONT and the tag must all be set before
	 * createFaceAndTxt, which reads each of them.
	 */
	public ResponseBtn(float w, float h, int responseID, String questionID, int currentQuestion) {
		
		width = w;
		height = h;
		
		Context context = CCDirector.sharedDirector().getActivity();
		
		FONT = context.getString(R.string.font);
		
		setTag(responseID);
		
		// Gap btn has no rectangle
		if(responseID != 0) {
			createBkgrd();
		}
		
		createFaceAndTxt(questionID, currentQuestion);
	}
	
	
	// GAP BTN NEEDS NO RECTANGLE
	private void createBkgrd() {
		CCSprite btnBkgrd = CCSprite.sprite(CustomBitmap.roundRect(width, height, false), "btnBkgrd");
		addChild(btnBkgrd, 0, TAG_BKGRD);
		// The node's content size follows the rectangle sprite, so hit areas elsewhere match the
		// drawn background.
		setContentSize(btnBkgrd.getContentSize());
	}
	
	
	private void createFaceAndTxt(String questionID, int currentQuestion) {
		
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("sprites.plist");
		
		// Set face picture
		int imgCode = getTag();
		// Tags 9 and 10 reuse face image 7, so tag 10 loads "resp07.png" rather than
		// "resp010.png"; tag 1 loads "resp01.png".
		if(getTag() == 9 || getTag() == 10) imgCode = 7;
		
		CCSprite face;
		
		// All buttons except the gap
		if(getTag() != 0) {
			
			CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("sprites.plist");
			face = CCSprite.sprite(
					CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame("resp0"+imgCode+".png") );
			
			// Resize and position
			float scale = (width/2) / face.getContentSize().width;
			face.setScale(scale);
			face.setPosition(0, height/7);
			
		}
		
		// else (gap)
		else {
			
			// Tag 0 uses a separate sheet; questionID "prevBtn" (any case) selects the arrow, and
			// anything else selects the cross.
			CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("sprites_back.plist");
			
			// Prev qn button
			if( questionID.equalsIgnoreCase("prevBtn")){
				face = CCSprite.sprite(
						CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame("btn_back_arrow.png"));
			}
			// Exit button
			else {
				face = CCSprite.sprite(
						CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame("btn_back_cross.png"));
			}
			
			// Resize
			float scale = (width/2) / face.getContentSize().width;
			face.setScale(scale);
			setContentSize(face.getBoundingBox().size);
		}
		
		Context context = CCDirector.sharedDirector().getActivity();
		
		Database dB = new Database();
		String[] _btnInfo = null;
		
		// Tags 1–6 read a row from getResponseText: index 0 and 1 are the text lines, 2 the
		// enabled flag and 3 the custom-face marker. If both lines are blank, the resource
		// defaults replace them. Tags 0 and 7–10 leave _btnInfo null.
		switch (getTag()){
		
			case 0:
				defaultFaceColour = face.getColor();
				line1 = "";
				break;
			case 1:
				defaultFaceColour = ColourPalette.VLIKELY.getColor3B();
				_btnInfo = dB.getResponseText(questionID,1);
				line1 = _btnInfo[0];
				line2 = _btnInfo[1];
				// If responseXX_YY is empty, get default text
				if(	line1.trim().length() == 0 && line2.trim().length() == 0) { 
					line1 = context.getString(R.string.a1l1);
					line2 = context.getString(R.string.a1l2);
				}
				enabled = _btnInfo[2];
				break;
			case 2:
				defaultFaceColour = ColourPalette.LIKELY.getColor3B();
				_btnInfo = dB.getResponseText(questionID,2);
				line1 = _btnInfo[0];
				line2 = _btnInfo[1];
				// If responseXX_YY is empty, get default text
				if(	line1.trim().length() == 0 && line2.trim().length() == 0) { 
					line1 = context.getString(R.string.a2l1);
					line2 = context.getString(R.string.a2l2);
				}
				enabled = _btnInfo[2];
				break;
			case 3:
				defaultFaceColour = ColourPalette.NEITHER.getColor3B();
				_btnInfo = dB.getResponseText(questionID,3);
				line1 = _btnInfo[0];
				line2 = _btnInfo[1];
				// If responseXX_YY is empty, get default text
				if(	line1.trim().length() == 0 && line2.trim().length() == 0) { 
					line1 = context.getString(R.string.a3l1);
					line2 = context.getString(R.string.a3l2);
				}
				enabled = _btnInfo[2];
				break;
			case 4:
				defaultFaceColour = ColourPalette.UNLIKELY.getColor3B();
				_btnInfo = dB.getResponseText(questionID,4);
				line1 = _btnInfo[0];
				line2 = _btnInfo[1];
				// If responseXX_YY is empty, get default text
				if(	line1.trim().length() == 0 && line2.trim().length() == 0) { 
					line1 = context.getString(R.string.a4l1);
					line2 = context.getString(R.string.a4l2);
				}
				enabled = _btnInfo[2];
				break;
			case 5:
				defaultFaceColour = ColourPalette.VUNLIKELY.getColor3B();
				_btnInfo = dB.getResponseText(questionID,5);
				line1 = _btnInfo[0];
				line2 = _btnInfo[1];
				// If responseXX_YY is empty, get default text
				if(	line1.trim().length() == 0 && line2.trim().length() == 0) { 
					line1 = context.getString(R.string.a5l1);
					line2 = context.getString(R.string.a5l2);
				}
				enabled = _btnInfo[2];
				break;
			case 6:
				// Dont know
				defaultFaceColour = ColourPalette.DONTKNOW.getColor3B();
				_btnInfo = dB.getResponseText(questionID,6);
				line1 = _btnInfo[0];
				line2 = _btnInfo[1];
				// If responseXX_YY is empty, get default text
				if(	line1.trim().length() == 0 && line2.trim().length() == 0) { 
					line1 = context.getString(R.string.a6l1);
					line2 = context.getString(R.string.a6l2);
				}
				enabled = _btnInfo[2];
				break;
			case 7:
				// Yes
				defaultFaceColour = ColourPalette.VLIKELY.getColor3B();
				line1 = context.getString(R.string.yes);
				break;
			case 8:
				// No
				defaultFaceColour = ColourPalette.UNLIKELY.getColor3B();
				line1 = context.getString(R.string.no);
				break;
			case 9:
				// OK
				defaultFaceColour = ColourPalette.VLIKELY.getColor3B();
				line1 = context.getString(R.string.OK);
				break;
			case 10:
				// Next qn btn
				defaultFaceColour = ColourPalette.VLIKELY.getColor3B();
				line1 = context.getString(R.string.next);
				break;
		}
		
		if(FONT.equalsIgnoreCase("font_he.fnt")) {
			
			// Characters are reversed so "ab" becomes "ba", because the bitmap font lays glyphs
			// out left to right.
			String line1Reversed = new StringBuffer(line1).reverse().toString();
			String line2Reversed = new StringBuffer(line2).reverse().toString();
			
			line1 = line1Reversed;
			line2 = line2Reversed;
		}
		
		boolean customFace = false;
		
		// Only tags 1–6 can reach a custom face, since _btnInfo stays null for every other tag.
		if( _btnInfo != null && _btnInfo[3].trim().length()>0 ) {
			customFace = true;
		}
		
		if(!customFace) {
			face.setColor(defaultFaceColour);
			addChild(face, 0, TAG_FACE);
		}
		// Load images from downloads
		else {
			
			// IF FIRST QUESTION, DON'T ADD ANY NUMBER TAGS
			// If currentQuestion variable is more than 1 (e.g.: The 2nd Q), we give the respImg file a tag come after it:
			// Dropbox images are numbered by question position, others by question ID
			String questionIDWithNumbering = "";
			
			// Example with tag 3: at question 2 with marker "dropbox" the file is
			// "respImg03Q2.png"; with another marker and questionID "17" it is "respImg03Q17.png";
			// at question 1 it is "respImg03.png".
			if(currentQuestion > 1) {
				
				if(_btnInfo[3].equalsIgnoreCase("dropbox")) {
					questionIDWithNumbering = "Q"+currentQuestion;
				}
				else {
					questionIDWithNumbering = "Q"+questionID;
				}
			}
			
			// The resource face is never added; only its position is kept so the downloaded image
			// sits at the same offset.
			CGPoint pos = face.getPosition();
			
			face = CCSprite.sprite(CustomBitmap.fromDownloadedImgStretched(width/2, width/2, "respImg0"+getTag()+questionIDWithNumbering+".png"), "respImg0"+getTag()+questionIDWithNumbering);
			
			face.setPosition(pos);
			addChild(face, 0, TAG_FACE);
			
			// Taking the loaded sprite's own colour keeps fadeOff from tinting the photo with a
			// palette colour.
			defaultFaceColour = face.getColor();	// Loaded faces need this
		}
		
		// Text labels are created for all buttons, including the ones with loaded faces
		CCBitmapFontAtlas line1Bmp = CCBitmapFontAtlas.bitmapFontAtlas(line1, FONT);
		addChild(line1Bmp);
		// Text is anchored at top centre, placed height/10 below centre and scaled to height/6
		// tall; height 120 gives 20-unit text whose top sits at -12.
		line1Bmp.setAnchorPoint(0.5f,1);
		line1Bmp.setScale((height/6) / line1Bmp.getBoundingBox().size.height);
		line1Bmp.setColor(ColourPalette.BLACK.getColor3B());
		line1Bmp.setPosition(0, -height/10);
		
		// Text resize
		if(line1Bmp.getBoundingBox().size.width > width*.85f)  {
			line1Bmp.setScale( (width)/line1Bmp.getContentSize().width * 0.8f);
		}
		
		CCLabel line1_ar = null;
		if(FONT.equalsIgnoreCase("font_ar.fnt")) {
			
			// It can't handle empty strings, so add a space.
			if(line1.length() == 0) {
				line1 = " ";
			}
			line1_ar = CCLabel.makeLabel(line1, "assets/AdobeArabic-Regular.otf", 100);
			line1_ar.setColor(line1Bmp.getColor());
			addChild(line1_ar);
			
			line1_ar.setAnchorPoint(0.5f,1);
			line1_ar.setPosition(line1Bmp.getPosition().x, line1Bmp.getPosition().y);
			// The scale is computed from line1Bmp's height, not from the CCLabel's own height.
			line1_ar.setScale((height/10) / line1Bmp.getBoundingBox().size.height);
			
			// Text resize
			if(line1_ar.getBoundingBox().size.width > width*.85f)  {
				line1_ar.setScale( (width)/line1_ar.getContentSize().width * 0.8f);
			}
			
			line1Bmp.setVisible(false);
		}
		
		// If there is a second line text, do the same
		if (!line2.equalsIgnoreCase("")) {
			CCBitmapFontAtlas line2Bmp = CCBitmapFontAtlas.bitmapFontAtlas(line2, FONT);
			addChild(line2Bmp);
			
			line2Bmp.setAnchorPoint(0.5f,1);
			line2Bmp.setScale(line1Bmp.getScale());
			line2Bmp.setPosition(line2Bmp.getPosition().x, line1Bmp.getPosition().y - line1Bmp.getBoundingBox().size.height*.8f);
			line2Bmp.setColor(ColourPalette.BLACK.getColor3B());
			
			// Text resize
			if(line2Bmp.getBoundingBox().size.width > width*.85f)  {
				line2Bmp.setScale( (width)/line2Bmp.getContentSize().width * 0.8f);
				// Set the line 1 to the same font size as line 2 if line 2 needs to shrink its font
				line1Bmp.setScale(line2Bmp.getScale());
			}
			
			if(FONT.equalsIgnoreCase("font_ar.fnt")) {
				
				CCLabel line2_ar = CCLabel.makeLabel(line2, "assets/AdobeArabic-Regular.otf", 100);
				line2_ar.setColor(line2Bmp.getColor());
				addChild(line2_ar);
				
				line2_ar.setAnchorPoint(0.5f,1);
				line2_ar.setPosition(line2Bmp.getPosition().x, line2Bmp.getPosition().y);
				// line1_ar is non-null here because it was created under the same FONT test.
				line2_ar.setScale(line1_ar.getScale());
				
				// Text resize
				if(line2_ar.getBoundingBox().size.width > width*.85f)  {
					line2_ar.setScale( (width)/line2_ar.getContentSize().width * 0.8f);
					
					line1_ar.setScale(line2_ar.getScale());
				}
				
				line2Bmp.setVisible(false);
			}
		}
		
	}
	
	public void touchOn() {
		
		// Tags 1–9 tint the background in their palette colour. Tag 10 matches no case. Tag 0 has
		// no background and also matches no case, so the null child is never touched.
		CCSprite bkgrd = (CCSprite) this.getChildByTag(TAG_BKGRD);
		
		switch(this.getTag())
		{
		    case 1:
		    	bkgrd.setColor(ColourPalette.VLIKELY.getColor3B());
		    	break;
		    	
		    case 2:
		    	bkgrd.setColor(ColourPalette.LIKELY.getColor3B());
		    	break;
		    	
		    case 3:
		    	bkgrd.setColor(ColourPalette.NEITHER.getColor3B());
		    	break;
		    	
		    case 4:
		    	bkgrd.setColor(ColourPalette.UNLIKELY.getColor3B());
		    	break;
		    	
		    case 5:
		    	bkgrd.setColor(ColourPalette.VUNLIKELY.getColor3B());
		    	break;
		    	
		    case 6:
		    	// Dont know
		    	bkgrd.setColor(ColourPalette.DONTKNOW.getColor3B());
		    	break;
		    	
		    case 7:
		    	// Yes
		    	bkgrd.setColor(ColourPalette.VLIKELY.getColor3B());
		    	break;
		    	
		    case 8:
		    	// No
		    	bkgrd.setColor(ColourPalette.UNLIKELY.getColor3B());
		    	break;
		    	
		    case 9:
		    	// OK
		    	bkgrd.setColor(ColourPalette.VLIKELY.getColor3B());
		    	break;
		}
	}
	
	public void touchOff() {
		
		CCSprite bkgrd = (CCSprite) this.getChildByTag(TAG_BKGRD);
		
		// Tweens the background back to white over 0.3 s; the null check covers tag 0.
		if(bkgrd != null) bkgrd.runAction(
				CCTintTo.action(.3f, ColourPalette.WHITE.getColor3B()) );
	}
	
	public void shine() {
		
		if(!shining) {
			
			shining = true;
			
			// Source-alpha/one blending adds the shine's light on top, so it only brightens what
			// lies beneath.
			ccBlendFunc blend = new ccBlendFunc();
			blend.src = GL10.GL_SRC_ALPHA;
			blend.dst = GL10.GL_ONE;
			
			// The shine sprite is twice the button width, so it spills past the edges.
			CCSprite shine1 = CCSprite.sprite(CustomBitmap.fromAppImg(width*2, width*2, "shine.png"), "shine");
			
			shine1.setOpacity(190);
			shine1.setBlendFunc(blend);
			addChild(shine1, 1, TAG_SHINE1);
			
			// The second copy reuses the first one's texture and opacity.
			CCSprite shine2 = CCSprite.sprite(shine1.getTexture());
			shine2.setOpacity(shine1.getOpacity());
			shine2.setBlendFunc(blend);
			addChild(shine2, 1, TAG_SHINE2);
			
			// The two copies turn 90° in opposite directions over 1 s, then fade out over 0.3 s.
			// Only shine1 calls back, and both sequences have the same length, so shine2 has
			// finished when shineDone runs.
			shine1.runAction(CCSequence.actions(
					CCRotateBy.action(1.f, 90), 	
					CCFadeTo.action(.3f, 0), 
					CCCallFuncN.action(this, "shineDone") ));
			shine2.runAction(CCSequence.actions(
					CCRotateBy.action(1.f, -90), 
					CCFadeTo.action(.3f, 0) ));
		}
	}
	
	/**
	 * Invoked by name through CCCallFuncN, so renaming this method breaks the callback. It removes
	 * both shines, resets the background and allows the next shine.
	 */
	public void shineDone(Object sender) {
		
		CCSprite shine1 = (CCSprite) this.getChildByTag(TAG_SHINE1);
		CCSprite shine2 = (CCSprite) this.getChildByTag(TAG_SHINE2);
		
		shine1.removeFromParentAndCleanup(true);
		shine2.removeFromParentAndCleanup(true);
		
		touchOff();
		
		shining = false;
	}
	
	public void fadeOn() {
		
		CCSprite bkgrd = (CCSprite) this.getChildByTag(TAG_BKGRD);
		// The face child is added in every constructor path, so it is not null-checked here.
		CCSprite face = (CCSprite) this.getChildByTag(TAG_FACE);		
		
		if(bkgrd != null) bkgrd.runAction(
				CCTintTo.action(.3f, ColourPalette.GREYDARK.getColor3B()));
		
		face.runAction(CCTintTo.action(.3f, ColourPalette.GREYDARK.getColor3B()));
	}
	
	public void fadeOff() {
		
		CCSprite bkgrd = (CCSprite) this.getChildByTag(TAG_BKGRD);
		CCSprite face = (CCSprite) this.getChildByTag(TAG_FACE);
		
		if(bkgrd != null) bkgrd.runAction(
				CCTintTo.action(.3f, ColourPalette.WHITE.getColor3B()) );
		
		
		// Restores the colour stored at build time, which differs per tag and per face source.
		face.runAction(
				CCTintTo.action(.3f, defaultFaceColour) );
	}
	
	public void fadeOut(float duration) {
		
		// Fades every child, including the text labels and the hidden bitmap labels.
		for(CCNode child : this.getChildren())
			if(child != null) child.runAction( CCFadeOut.action(duration) );
	}
	
	public void moveByY(float duration, float units) {
		
		// Moves the children rather than the node itself, so the node's position and hit area stay
		// where they were.
		for(CCNode child : this.getChildren())
			if(child != null) child.runAction( CCMoveBy.action(duration, CGPoint.ccp(0, units)) );
	}
	
	
	public void setOpacity(int o) {
		
		// Only the background and face change; text labels keep their opacity.
		CCSprite bkgrd = (CCSprite) this.getChildByTag(TAG_BKGRD);
		CCSprite face = (CCSprite) this.getChildByTag(TAG_FACE);
		
		if(bkgrd != null) bkgrd.setOpacity(o);
		if(face != null) face.setOpacity(o);
	}
	
	
	public void fadeTo(float duration, int opacity) {
		
		CCSprite bkgrd = (CCSprite) this.getChildByTag(TAG_BKGRD);
		CCSprite face = (CCSprite) this.getChildByTag(TAG_FACE);
		
		// Like setOpacity, but tweened over duration; the labels are left unchanged.
		if(bkgrd != null) bkgrd.runAction(
				CCFadeTo.action(duration, opacity) );
		
		if(face != null) face.runAction(
				CCFadeTo.action(duration, opacity) );
	}
}
