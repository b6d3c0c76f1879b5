/*
 * Bridges Java to a native MP3 encoding library loaded as "al" when the class is first used. A
 * caller constructs it, which configures the native side either with native defaults or from a
 * LameConfig, then calls encode for each block of samples and close once at the end. The native
 * methods are static and receive no per-instance handle, so separate instances cannot be told
 * apart on the native side.
 */
package polis.app.callrecorder.pro.codec.lib.mp3;

public class AndroidLame {
	static {
		System.loadLibrary("al");
	}

	public AndroidLame() {
		initializeDefault();
	}

	public AndroidLame(LameConfig config) {
		applyConfig(config);
	}

	/**
	 * Converts the channel mode to the integer the native initialize expects: STEREO 0, JSTEREO 1,
	 * MONO 3, DEFAULT 4; 2 is never produced. Any other constant gives -1, and a null mode throws
	 * NullPointerException in the switch.
	 */
	private static int channelModeValue(LameConfig.ChannelMode mode) {
		int out;
		switch (mode) {
		case STEREO:
			out = 0;
			break;
		case JSTEREO:
			out = 1;
			break;
		case MONO:
			out = 3;
			break;
		case DEFAULT:
			out = 4;
			break;
		default:
			out = -1;
			break;
		}
		return out;
	}

	/**
	 * Maps VBR_OFF 0, VBR_RH 2, VBR_ABR 3, VBR_MTRH 4, VBR_DEFAUT 6; any other constant gives -1.
	 */
	private static int vbrModeValue(LameConfig.VbrMode mode) {
		int out;
		switch (mode) {
		case VBR_OFF:
			out = 0;
			break;
		case VBR_RH:
			out = 2;
			break;
		case VBR_ABR:
			out = 3;
			break;
		case VBR_MTRH:
			out = 4;
			break;
		case VBR_DEFAUT:
			out = 6;
			break;
		default:
			out = -1;
			break;
		}
		return out;
	}

	private void applyConfig(LameConfig config) {
		initialize(config.inSampleRate, config.outChannels,
				config.outSampleRate, config.outBitrate, config.scale,
				channelModeValue(config.channelMode),
				vbrModeValue(config.vbrMode), config.vbrQuality,
				config.abrBitrate, config.lowpass, config.highpass,
				config.quality, config.tagTitle, config.tagArtist,
				config.tagAlbum, config.tagYear, config.tagComment);
	}

	private static native void initialize(int inSampleRate, int outChannels,
			int outSampleRate, int outBitrate, float scale, int channelMode,
			int VbrMode, int vbrQuality, int abrMeanBitrate, int lowpassFreqency,
			int highpassFreqency, int quality, String id3tagTitle,
			String id3tagArtist, String id3tagAlbum, String id3tagYear,
			String id3tagComment);

	private static native void initializeDefault();

	private static native int lameEncode(short[] leftBuffer,
			short[] rightBuffer, int samplesPerChannel, byte[] mp3buf);

	private static native void lameClose();

	/**
	 * samples is the count per channel, not the total across both buffers; the native result is
	 * returned as is.
	 */
	public int encode(short[] buffer_l, short[] buffer_r,
			int samples, byte[] mp3buf) {
		return lameEncode(buffer_l, buffer_r, samples, mp3buf);
	}

	public void close() {
		lameClose();
	}
}
