package polis.app.callrecorder.pro.codec.wav;

import android.content.Context;
import android.media.AudioRecord;

import java.io.RandomAccessFile;

import polis.app.callrecorder.pro.codec.AudioDataListener;
import polis.app.callrecorder.pro.codec.AudioRecorder;

/**
 * Writes 16-bit mono PCM to a WAV file. The header goes out with zero sizes when the recorder is
 * built, and stop() patches them once the data length is known.
 */
public class WavRecorder extends AudioRecorder {
	private byte[] buffer;
	private int sampleRate;
	private RandomAccessFile file;
	private int bufferSize;
	private int peak = 0;

	public WavRecorder(int audioSource, String file, int samplingRate,
			Context context) {
		super(audioSource, samplingRate, context);
		sampleRate = samplingRate;
		// A quarter of the minimum buffer size, counted in samples. The byte buffer below is twice
		// that, since each 16-bit sample takes two bytes.
		bufferSize = minBufferSize / 4;
		buffer = new byte[bufferSize * 16 / 8 * 1]; // 16bit = 2 bytes per
														// sample; 1 = mono
		peak = 0;
		openFile(file);
	}

	// first two arguments are expected to be little endian (lower
	// significance:byte1, higher byte2)
	private short bytesToShort(byte byte1, byte byte2) {
		// Masking byte1 keeps its sign from spreading into the high byte. byte2 keeps its sign, so
		// the result is a signed sample.
		return (short) (byte2 << 8 | (byte1 & 0xFF));
	}

	/**
	 * Only set once the whole header has been written. run() appends no audio while this is false,
	 * so the file never holds data without a header.
	 */
	boolean headerWritten = false;
	private int dataSize;

	private void openFile(String file) {
		try {
			this.file = new RandomAccessFile(file, "rw");
			// Truncates any existing file so that old bytes cannot follow the new data.
			this.file.setLength(0);
			this.file.writeBytes("RIFF"); // riff id (4 bytes)
			this.file.writeInt(0); // int riff size (4 bytes)
			this.file.writeBytes("WAVE"); // wave id (4 bytes)
			this.file.writeBytes("fmt "); // riff format
			// RandomAccessFile writes big-endian while WAV fields are little-endian, so each
			// number is byte-reversed before it is written.
			this.file.writeInt(Integer.reverseBytes(16)); // sub_chunk1size
			// (Integer, 32
			// bits)
			this.file.writeShort(Short.reverseBytes((short) 1)); // audio_format
			// 1=PCM
			this.file.writeShort(Short.reverseBytes((short) 1)); // audio
			// channels
			// (1=mono)
			this.file.writeInt(Integer.reverseBytes(sampleRate)); // samples
			// per
			// second
			// (sampleRate)
			this.file.writeInt(Integer.reverseBytes(sampleRate * 2 * 1)); // byte
			// rate
			this.file.writeShort(Short
					.reverseBytes((short) (1 * 2))); // block
			// align
			this.file.writeShort(Short.reverseBytes((short) 16)); // sample
			// size
			// (bits)
			this.file.writeBytes("data");
			// This field sits at offset 40 and the RIFF size field at offset 4. stop() seeks to
			// those exact offsets, so the header layout must not change.
			this.file.writeInt(0); // data chunk size, filled in on stop

			headerWritten = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start() {
		// Resets the byte count so that a new recording's sizes do not include earlier data.
		dataSize = 0;
		// Without a header nothing can be saved, so the caller learns of it here.
		if (!headerWritten) throw new IllegalStateException("WAV file not opened");
		super.start();
	}

	@Override
	public void setListener(AudioDataListener listener) {
		// Do nothing for now.
	}

	@Override
	public void stop() {
		// Recording is stopped first so the data size is final before the header is patched.
		super.stop();
		try {
			this.file.seek(4);
			// The RIFF size is the file length minus 8, which is the data plus the 36 remaining
			// header bytes. For example, 32000 data bytes give 32036.
			this.file.writeInt(Integer.reverseBytes(dataSize + 36));
			this.file.seek(40);
			this.file.writeInt(Integer.reverseBytes(dataSize));
			this.file.close();

			// Blocks further writes from run() after the file is closed.
			headerWritten = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (recording) {

			// A positive result is a byte count. Negative values are AudioRecord error codes,
			// which are ignored here.
			int bufferReadResult = audioRecord.read(buffer, 0, buffer.length);

			switch (bufferReadResult) {
			case AudioRecord.ERROR_INVALID_OPERATION:
				break;
			case AudioRecord.ERROR_BAD_VALUE:
				break;
			case 0:
				break;
			default:
				if (bufferReadResult > 0 && headerWritten) {
					try { // write data to file
						// Only the bytes the read returned are written and counted.
						this.file.write(buffer, 0, bufferReadResult);
						dataSize += bufferReadResult;
						for (int f = 0; f < buffer.length / 2; f++) { // 2
							// bytes
							// in
							// 16bit
							// pcm
							// file
							short sample = bytesToShort(buffer[2 * f],
									buffer[2 * f + 1]);
							// Only positive excursions are tracked, and peak is never reset
							// between recordings.
							if (sample > peak) {
								peak = sample;
							}

						}
					} catch (Exception e) {
						// Ending the recording on a write failure patches the header with the data
						// written so far.
						stop(); // stop if error occurs in writing
					}
				}
				break;
			}
		}
	}
}
