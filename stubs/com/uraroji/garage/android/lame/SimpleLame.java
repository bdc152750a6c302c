/*
 * One static LAME handle: init opens it, encode and flush use it, close frees and clears it.
 */
package com.uraroji.garage.android.lame;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Replaces the LAME wrapper whose native library is built for Android only: the same four calls,
 * handed on through JNA to the system's LAME (Debian's libmp3lame-dev).
 */
public class SimpleLame {
	private interface Lame extends Library {
		Lame LIB = Native.load("mp3lame", Lame.class);

		Pointer lame_init();
		int lame_set_in_samplerate(Pointer gf, int rate);
		int lame_set_num_channels(Pointer gf, int channels);
		int lame_set_out_samplerate(Pointer gf, int rate);
		int lame_set_brate(Pointer gf, int kbps);
		int lame_init_params(Pointer gf);
		int lame_encode_buffer(Pointer gf, short[] left, short[] right, int samples, byte[] mp3buf, int size);
		int lame_encode_flush(Pointer gf, byte[] mp3buf, int size);
		int lame_close(Pointer gf);
	}

	private static Pointer gf;

	public static void init(int inSampleRate, int outChannels, int outSampleRate, int outBitrate) {
		gf = Lame.LIB.lame_init();
		Lame.LIB.lame_set_in_samplerate(gf, inSampleRate);
		Lame.LIB.lame_set_num_channels(gf, outChannels);
		Lame.LIB.lame_set_out_samplerate(gf, outSampleRate);
		Lame.LIB.lame_set_brate(gf, outBitrate);
		Lame.LIB.lame_init_params(gf);
	}

	/** Bytes written into mp3buf, negative on error. */
	public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
		return Lame.LIB.lame_encode_buffer(gf, left, right, samples, mp3buf, mp3buf.length);
	}

	public static int flush(byte[] mp3buf) {
		return Lame.LIB.lame_encode_flush(gf, mp3buf, mp3buf.length);
	}

	public static void close() {
		Lame.LIB.lame_close(gf);
		gf = null;
	}
}
