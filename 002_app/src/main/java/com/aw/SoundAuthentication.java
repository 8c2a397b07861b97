/*
 * Java bridge to a native library, loaded when the class initialises. Callers set the encoder
 * parameters and then turn a string into 16-bit PCM samples.
 */
package com.aw;

public class SoundAuthentication {

	private final String tag = "llh>>>SoundAuthentication";
	
	
    public native void setEnDecoderParameters(int endder,int samplerate,int channel,int threshold,int rate,int mSkipLen);
    public native short[] nativeEncodeStrToPcm(String strToEncode);
    public native void setDebugFlag(boolean debug);
    
	static{
		System.loadLibrary("SoundAutentication_jni");
	}
	
}
