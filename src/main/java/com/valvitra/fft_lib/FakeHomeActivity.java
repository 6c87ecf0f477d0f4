package com.valvitra.fft_lib;

/**
 * Has no fields or methods. It only declares the type.
 */
public class FakeHomeActivity {
}
