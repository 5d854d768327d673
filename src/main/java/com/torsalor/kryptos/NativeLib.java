/*
 * Java bindings to the native ilbc library, which loads once when the class initializes.
 */
package com.torsalor.kryptos;

public class NativeLib {
	static {
		System.loadLibrary("ilbc");
	}

	public native void init(short mode);
	public native void deInit();
	public native short encode(short[] input, short[] output, boolean vad);
	public native short decode(short[] input, short[] output);
}
