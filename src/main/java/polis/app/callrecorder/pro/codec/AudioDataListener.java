package polis.app.callrecorder.pro.codec;

/**
 * Receives the 16-bit mono samples an AudioRecorder reads.
 */
public interface AudioDataListener {
	/**
	 * Called on the recorder's thread with the first count samples of data filled.
	 */
	void onAudioData(short[] data, int count);
}
