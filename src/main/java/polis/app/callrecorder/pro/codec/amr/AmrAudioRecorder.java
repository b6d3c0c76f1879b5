package polis.app.callrecorder.pro.codec.amr;

import android.content.Context;

import polis.app.callrecorder.pro.codec.AudioDataListener;
import polis.app.callrecorder.pro.codec.AudioRecorder;

/**
 * Reads 16-bit mono PCM (8000 Hz for AMR-NB) and hands each read to the listener.
 */
public class AmrAudioRecorder extends AudioRecorder {
	private AudioDataListener listener;
	private short[] buffer;

	public AmrAudioRecorder(int audioSource, int samplingRate, Context context) {
		super(audioSource, samplingRate, context);
		// Half the minimum buffer size in bytes, counted in samples.
		buffer = new short[minBufferSize / 2];
	}

	@Override
	public void setListener(AudioDataListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		while (recording) {
			int count = audioRecord.read(buffer, 0, buffer.length);
			if (count > 0 && listener != null) {
				listener.onAudioData(buffer, count);
			}
		}
	}
}
