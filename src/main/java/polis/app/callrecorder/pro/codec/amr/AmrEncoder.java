package polis.app.callrecorder.pro.codec.amr;

import java.util.Arrays;

import polis.app.callrecorder.pro.codec.AudioDataListener;
import polis.app.callrecorder.pro.codec.lib.amr.AmrNativeEncoder;

/**
 * Cuts the samples into 160-sample frames (20 ms at 8000 Hz) and encodes each to one AMR-NB
 * storage-format frame at 12.2 kbit/s, which goes to the sink. The recorder is started first, so
 * samples that arrive before start() are held and encoded first.
 */
public class AmrEncoder implements AudioDataListener {
	private static final int FRAME_SAMPLES = 160;
	private static final int MODE = AmrNativeEncoder.Mode.MR122.ordinal();

	private AmrFileWriter sink;
	private boolean started = false;
	private short[] frame = new short[FRAME_SAMPLES];
	private int filled = 0;
	// The largest storage-format frame (12.2 kbit/s) is 32 bytes with its header byte.
	private byte[] encoded = new byte[32];
	private short[] held = new short[0];
	private int heldCount = 0;

	public void setSink(AmrFileWriter sink) {
		this.sink = sink;
	}

	public synchronized void start() {
		AmrNativeEncoder.init(MODE);
		filled = 0;
		started = true;
		encode(held, heldCount);
		heldCount = 0;
	}

	@Override
	public synchronized void onAudioData(short[] data, int count) {
		if (started) {
			encode(data, count);
		} else {
			if (heldCount + count > held.length) {
				held = Arrays.copyOf(held, (heldCount + count) * 2);
			}
			System.arraycopy(data, 0, held, heldCount, count);
			heldCount += count;
		}
	}

	private void encode(short[] data, int count) {
		for (int i = 0; i < count; i++) {
			frame[filled++] = data[i];
			if (filled == FRAME_SAMPLES) {
				int length = AmrNativeEncoder.encode(MODE, frame, encoded);
				if (length > 0 && sink != null) {
					sink.write(encoded, length);
				}
				filled = 0;
			}
		}
	}

	/**
	 * A last partial frame is dropped.
	 */
	public synchronized void stop() {
		if (started) {
			started = false;
			AmrNativeEncoder.exit();
		}
	}
}
