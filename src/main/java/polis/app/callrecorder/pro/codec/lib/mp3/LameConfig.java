package polis.app.callrecorder.pro.codec.lib.mp3;

/**
 * The settings AndroidLame hands to the native encoder: 0 for lowpass and highpass lets LAME
 * choose, and the tags stay unset while null.
 */
public class LameConfig {

	public enum ChannelMode {
		STEREO,
		JSTEREO,
		MONO,
		DEFAULT
	}

	public enum VbrMode {
		VBR_OFF,
		VBR_RH,
		VBR_ABR,
		VBR_MTRH,
		VBR_DEFAUT
	}

	public int inSampleRate = 44100;
	public int outChannels = 2;
	public int outSampleRate = 44100;
	public int outBitrate = 128;
	public float scale = 1.0f;
	public ChannelMode channelMode = ChannelMode.DEFAULT;
	public VbrMode vbrMode = VbrMode.VBR_OFF;
	public int vbrQuality = 4;
	public int abrBitrate = 128;
	public int lowpass = 0;
	public int highpass = 0;
	public int quality = 5;
	public String tagTitle;
	public String tagArtist;
	public String tagAlbum;
	public String tagYear;
	public String tagComment;
}
