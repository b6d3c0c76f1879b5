package polis.app.callrecorder.pro.codec.lib.amr;

/**
 * JNI wrapper around a native AMR encoder. All calls are static, so the native side holds a single
 * encoder state.
 */
public class AmrNativeEncoder {

	/**
	 * Encoder modes.
	 */
	@SuppressWarnings("unused")
	public enum Mode {
		/**
		 * The order matters: callers pass ordinal() as the mode number, so reordering changes
		 * which mode is selected.
		 */
		MR475,
		MR515,
		MR59,
		MR67,
		MR74,
		MR795,
		MR102,
		MR122,
		MRDTX,
		N_MODES;
	}

	// Load Native Library:
	static {
		// The native methods fail with UnsatisfiedLinkError unless this library loads.
		System.loadLibrary("aa");
	}

	/**
	 * Initializes the native encoder.
	 *
	 * @param mode
	 *            to encode for
	 */
	public static native void init(final int mode);

	/**
	 * Releases the native encoder.
	 */
	public static native void exit();

	/**
	 * Encodes a buffer of audio samples.
	 *
	 * @param mode
	 *            to encode for
	 * @param source
	 *            audio buffer to encode
	 * @param destination
	 *            buffer that receives the encoded data
	 */
	public static native int encode(final int mode, final short[] source,
			final byte[] destination);

}
