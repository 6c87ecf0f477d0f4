/*
 * Enum of fixed RGB colours, each given out as a cocos2d 3-byte or 4-byte colour, an Android
 * packed colour int, separate channels, or a packed ARGB int with a fixed alpha.
 */
package com.valvitra.fft_lib;

import android.graphics.Color;

import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public enum ColourPalette {
    WHITE(255, 255, 255), BLACK(0, 0, 0), BLUEBOARD(0, 113, 188),
    VLIKELY(108, 252, 20), LIKELY(161, 229, 7), NEITHER(255, 255, 51), UNLIKELY(254, 120, 5), VUNLIKELY(252, 22, 8),
    DONTKNOW(41, 171, 226), GREYDARK(77, 77, 79), REDTOAST(255, 96, 108), GREENTOAST(0, 173, 78);

    private final Integer red;
    private final Integer green;
    private final Integer blue;

    private ColourPalette(Integer red, Integer green, Integer blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
    
    public ccColor3B getColor3B() {
    	return ccColor3B.ccc3(red, green, blue);
    }
    
    public ccColor4B getColor4B() {
    	return ccColor4B.ccc4(red, green, blue, 255);
    }

    public int getRGB() {
        return Color.rgb(red, green, blue);
    }
    
    public int getRed() {
    	return red;
    }
    public int getGreen() {
    	return green;
    }
    public int getBlue() {
    	return blue;
    }
    public int getARGB() {
    	// Channels are shifted into place under a fully opaque alpha byte, so BLUEBOARD (0, 113,
    	// 188) gives 0xff0071bc.
    	return 0xff000000 | ((red << 16) & 0x00ff0000) | ((green << 8) & 0x0000ff00) | blue;
    }
    public int getARGB_transparent() {
    	// Same packing but with alpha 0xdd, which is 221 of 255, or about 87% opaque.
    	return 0xdd000000 | ((red << 16) & 0x00ff0000) | ((green << 8) & 0x0000ff00) | blue;
    }
}
