package polis.app.callrecorder.pro.codec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Reads 16-bit mono PCM from an AudioRecord on its own thread and, unless a subclass reads
 * audioRecord itself in run(), hands each read to the listener.
 */
public abstract class AudioRecorder implements Runnable {
	protected Context context;
	protected int minBufferSize;
	protected AudioRecord audioRecord;
	protected volatile boolean recording = false;
	private Thread thread;
	private AudioDataListener listener;

	public AudioRecorder(int audioSource, int samplingRate, Context context) {
		this.context = context;
		// Counted in bytes.
		minBufferSize = AudioRecord.getMinBufferSize(samplingRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(audioSource, samplingRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minBufferSize);
	}

	public void setListener(AudioDataListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Half the minimum buffer size in bytes, counted in samples.
		short[] buffer = new short[minBufferSize / 2];
		while (recording) {
			int count = audioRecord.read(buffer, 0, buffer.length);
			if (count > 0 && listener != null) {
				listener.onAudioData(buffer, count);
			}
		}
	}

	public void start() {
		audioRecord.startRecording();
		recording = true;
		thread = new Thread(this, "AudioRecorder");
		thread.start();
	}

	/**
	 * Returns once run() has ended, so all data read has been handed on. When run() itself calls
	 * stop(), it does not wait for its own thread.
	 */
	public void stop() {
		recording = false;
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		thread = null;
		if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.stop();
		}
		audioRecord.release();
	}
}
