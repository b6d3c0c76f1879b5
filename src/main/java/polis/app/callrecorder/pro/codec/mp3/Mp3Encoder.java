package polis.app.callrecorder.pro.codec.mp3;

import java.util.Arrays;

import polis.app.callrecorder.pro.codec.AudioDataListener;
import polis.app.callrecorder.pro.codec.lib.mp3.AndroidLame;
import polis.app.callrecorder.pro.codec.lib.mp3.LameConfig;

/**
 * Encodes mono samples to MP3 through LAME and hands the bytes to the sink. The recorder is
 * started first, so samples that arrive before start() are held and encoded first.
 */
public class Mp3Encoder implements AudioDataListener {
	private int sampleRate;
	private Mp3FileWriter sink;
	private AndroidLame lame;
	private byte[] mp3Buffer = new byte[0];
	private short[] held = new short[0];
	private int heldCount = 0;

	public Mp3Encoder(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setSink(Mp3FileWriter sink) {
		this.sink = sink;
	}

	public synchronized void start() {
		LameConfig config = new LameConfig();
		config.inSampleRate = sampleRate;
		config.outSampleRate = sampleRate;
		config.outChannels = 1;
		config.channelMode = LameConfig.ChannelMode.MONO;
		config.outBitrate = 32;
		lame = new AndroidLame(config);
		encode(held, heldCount);
		heldCount = 0;
	}

	@Override
	public synchronized void onAudioData(short[] data, int count) {
		if (lame != null) {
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
		if (count == 0) {
			return;
		}
		// LAME's worst case: 1.25 bytes a sample plus 7200.
		int needed = (int) (1.25 * count) + 7200;
		if (mp3Buffer.length < needed) {
			mp3Buffer = new byte[needed];
		}
		int length = lame.encode(data, data, count, mp3Buffer);
		if (length > 0 && sink != null) {
			sink.write(mp3Buffer, length);
		}
	}

	public synchronized void stop() {
		if (lame != null) {
			lame.close();
			lame = null;
		}
	}
}
