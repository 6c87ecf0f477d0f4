/*
 * Declares an empty Activity with no behaviour of its own.
 */
package com.valvitra.fft_lib;

import android.app.Activity;

public class FakeHomeActivity extends Activity {
}
