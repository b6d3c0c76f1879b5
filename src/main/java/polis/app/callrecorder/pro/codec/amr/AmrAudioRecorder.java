package polis.app.callrecorder.pro.codec.amr;

import android.content.Context;

import polis.app.callrecorder.pro.codec.AudioRecorder;

/**
 * Reads 16-bit mono PCM (8000 Hz for AMR-NB) and hands each read to the listener.
 */
public class AmrAudioRecorder extends AudioRecorder {
	public AmrAudioRecorder(int audioSource, int samplingRate, Context context) {
		super(audioSource, samplingRate, context);
	}
}
