/*
 * Static helpers that paint new ARGB_8888 bitmaps for the cocos2d scene: a white square, a
 * shadowed rounded panel, images loaded from app assets or app-private files, and a button
 * carrying the settings icon, plus a test of whether an image's top third is mostly light. Each
 * loader takes its Context from the shared CCDirector's activity, so the director must already
 * have an activity. The loader decodes into a temporary bitmap, scales it, draws it onto the
 * returned canvas and recycles both temporaries. If an IOException is thrown, the empty bitmap is
 * returned as it was created.
 */
package com.valvitra.fft_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2d.nodes.CCDirector;

public class CustomBitmap {
	
	/**
	 * The float size is truncated, so 3.7 gives a 3×3 bitmap filled with opaque white.
	 */
	public static Bitmap pixel(float pixelDP) {
		Paint tp = new Paint();
		tp.setAntiAlias(true);
		tp.setColor(Color.WHITE);
		tp.setStyle(Style.FILL);
		
		Bitmap bg = Bitmap.createBitmap((int) pixelDP, (int) pixelDP, Config.ARGB_8888);
		Canvas c = new Canvas(bg);
		
		c.drawRect(0, 0, pixelDP, pixelDP, tp);
		return bg;
	}
	
	public static Bitmap roundRect(float width, float height, boolean big) {
		
		// The margin is a sixteenth of the width, so width 160 gives a 10 px shadow, a rectangle
		// inset 10 px on every side, and a corner radius of 16 px, or 4 px when big is set.
		int shadow = Math.round(width / 16.0f);
		Bitmap bg = Bitmap.createBitmap((int) width, (int) height, Config.ARGB_8888);
		Canvas c = new Canvas(bg);
		
		Paint tp = new Paint();
		tp.setAntiAlias(true);
		tp.setShadowLayer(shadow, 0, 0, Color.DKGRAY);
		tp.setStyle(Style.FILL);
		tp.setColor(Color.WHITE);
		
		RectF rec = new RectF();
		rec.set(shadow, shadow, width - shadow, height - shadow);
		if (!big)
			c.drawRoundRect(rec, width/10f, width/10f, tp);
		else
			c.drawRoundRect(rec, width/40f, width/40f, tp);
		
		// The second pass outlines the same rectangle in black, with a stroke 1% of the width, and
		// resets the shadow radius to 0 so the outline casts no shadow.
		tp.setShadowLayer(0, 0, 0, Color.GRAY);
		tp.setStyle(Style.STROKE);
		tp.setStrokeWidth(width * 0.01f);
		tp.setColor(Color.BLACK);
		
		if (!big)
			c.drawRoundRect(rec, width/10f, width/10f, tp);
		else
			c.drawRoundRect(rec, width/40f, width/40f, tp);
		return bg;
	}
	
	public static Bitmap fromAppImg(float width, float height, String filename) {
		Bitmap bg = Bitmap.createBitmap((int) width, (int) height, Config.ARGB_8888);
		Canvas mc = new Canvas(bg);
		
		try {
			Context context = CCDirector.sharedDirector().getActivity();
			InputStream is =  context.getAssets().open(filename);
			BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            Bitmap b1 = BitmapFactory.decodeStream(is, null, options);
            options.inBitmap = b1;
            // The image is stretched to exactly width×height, so the centring offsets below come
            // out at under one pixel.
            Bitmap bSc = Bitmap.createScaledBitmap(b1, (int) width, (int) height, true);
			
			is.close();
			mc.drawBitmap(bSc, width / 2 - bSc.getWidth() / 2, height / 2 - bSc.getHeight() / 2, new Paint());
			b1.recycle();
			bSc.recycle();
		} catch (IOException e) {}
		return bg;
	}
	
	public static Bitmap fromDownloadedImgSquare(float size, String filename) {
		Bitmap bg = Bitmap.createBitmap((int) size, (int) size, Config.ARGB_8888);
		Canvas mc = new Canvas(bg);
		
		try {
			Context c = CCDirector.sharedDirector().getActivity();
			InputStream is = c.openFileInput(filename);
			BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
			Bitmap b1 = BitmapFactory.decodeStream(is, null, options);
			// A file that exists but cannot be decoded is replaced by the loadingfile.png asset. A
			// missing file makes openFileInput throw an IOException instead.
			if (b1 == null) {  // fallback loading img
				is.close();
				is = c.getAssets().open("loadingfile.png");
				b1 = BitmapFactory.decodeStream(is, null, options);
			}
            options.inBitmap = b1;
            // keep the aspect ratio, fitting the longer side to size
            int widthScaled, heightScaled;
            float w, h;
            // For a 200×100 image and size 80, w becomes 0.5 and the result is 80×40. A 100×200
            // image gives 40×80, and a square image takes the else branch and fills size×size.
            if (b1.getWidth() > b1.getHeight()) {
            	w = b1.getWidth();
            	h = b1.getHeight();
            	w = h / w;
            	widthScaled = (int) size;
            	heightScaled = (int) (size * w);
            }
            else {
            	w = b1.getWidth();
            	h = b1.getHeight();
            	h = w / h;
            	widthScaled = (int) (size * h);
            	heightScaled = (int) size;
            }
            Bitmap bSc = Bitmap.createScaledBitmap(b1, widthScaled, heightScaled, true);
			
			is.close();
			// The image is drawn against the left and bottom edges: y = 80 − 40 = 40 in the
			// landscape example, and a portrait image leaves the right side empty.
			mc.drawBitmap(bSc, 0,(size - bSc.getHeight()), new Paint());
			b1.recycle();
			bSc.recycle();
		} catch (IOException e) {}
		return bg;
	}
	
	public static Bitmap fromDownloadedImgStretched(float width, float height, String filename) {
		Bitmap bg = Bitmap.createBitmap((int) width, (int) height, Config.ARGB_8888);
		Canvas mc = new Canvas(bg);
		
		try {
			Context c = CCDirector.sharedDirector().getActivity();
			InputStream is = c.openFileInput(filename);
			BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
			Bitmap b1 = BitmapFactory.decodeStream(is, null, options);
			if (b1 == null) {  // fallback loading img
				is.close();
				is = c.getAssets().open("loadingfile.png");
				b1 = BitmapFactory.decodeStream(is, null, options);
			}
				
            options.inBitmap = b1;
            // The image is stretched without keeping its aspect ratio, so the y offset below is
            // only the fraction lost by truncating height.
            Bitmap bSc = Bitmap.createScaledBitmap(b1, (int) width, (int) height, true);
			
			is.close();
			mc.drawBitmap(bSc, 0,(height - bSc.getHeight()), new Paint());
			b1.recycle();
			bSc.recycle();
		} catch (IOException e) {}
		return bg;
	}
	
	public static Boolean isLightImage(Bitmap image) {
		
		// sample every 5th pixel of the top third and count light luminances
		int[] luminances = new int[256];
		// The luminance weights add up to 1, so the index stays within 0–255. Alpha is ignored, so
		// transparent pixels count by their RGB values.
		for(int x = 0; x < image.getWidth(); x+=5) {
	           for (int y = 0; y < image.getHeight() / 3; y+=5) {
	        	   int pixel = image.getPixel(x, y);
	               int red = Color.red(pixel);
	               int green = Color.green(pixel);
	               int blue = Color.blue(pixel);
	               int luminance = (int) (0.2126*red + 0.7152*green + 0.0722*blue);
	               luminances[luminance]++;
	           }
	       }
		int sumLight = 0;
		for (int i = 128; i < 256; i++)
			sumLight += luminances[i];
		// Counts the sample columns and rows, rounded up. A 12×30 image gives 3 columns (x 0, 5,
		// 10) and 2 rows (y 0, 5), so 6 samples, and at least 4 must be light (≥128) to beat 3.6.
		// An image under 3 px tall gives 0 samples and returns false.
		int allpix = ((image.getWidth() + 4) / 5) * ((image.getHeight() / 3 + 4) / 5);
		if ( sumLight > allpix * 0.6)
			return true;
		return false;
	}
	
	public static Bitmap appBtn(int size, int ARGB, int shadow) {
		Bitmap bg = Bitmap.createBitmap(shadow * 2 + size, shadow * 2 + size, Config.ARGB_8888);
		Canvas mc = new Canvas(bg);
		
		Paint tp = new Paint();
		tp.setAntiAlias(true);
		
		RectF rec = new RectF();
		// With size 100 and shadow 10, the bitmap is 120 px, the inset is 5, and the rectangle
		// spans 15–105, so the icon is scaled to 90×90.
		float strP = (size / 100.0f) * 5.0f;
		rec.set(shadow + strP, shadow + strP, size + shadow - strP, size + shadow - strP);

		try {
			Context c = CCDirector.sharedDirector().getActivity();
			InputStream is = c.getAssets().open("settings_icon.png");
			BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
			Bitmap b1 = BitmapFactory.decodeStream(is, null, options);
            options.inBitmap = b1;
            Bitmap bSc = Bitmap.createScaledBitmap(b1, (int) rec.width(), (int) rec.width(), true);
			
			is.close();
			// Centres the icon in the bitmap, at 60 − 45 = 15 in the example.
			mc.drawBitmap(bSc, (shadow *2 + size) / 2.0f - bSc.getWidth() / 2.0f, (shadow *2 + size) / 2.0f - bSc.getHeight() / 2.0f, new Paint());
			b1.recycle();
			bSc.recycle();
		} catch (IOException e) {}
		
		return bg;
	}

}
