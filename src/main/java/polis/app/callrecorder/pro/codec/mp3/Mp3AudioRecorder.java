package polis.app.callrecorder.pro.codec.mp3;

import android.content.Context;

import polis.app.callrecorder.pro.codec.AudioRecorder;

/**
 * Reads 16-bit mono PCM (44100 Hz for MP3) and hands each read to the listener.
 */
public class Mp3AudioRecorder extends AudioRecorder {
	public Mp3AudioRecorder(int audioSource, int samplingRate, Context context) {
		super(audioSource, samplingRate, context);
	}
}
