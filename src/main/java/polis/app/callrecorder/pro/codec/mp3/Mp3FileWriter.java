package polis.app.callrecorder.pro.codec.mp3;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the MP3 stream the encoder produces to a ".mp3" file. Bytes that arrive before
 * start(path) are held and written first.
 */
public class Mp3FileWriter {

	private OutputStream out;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public synchronized void start(String path) {
		try {
			out = new FileOutputStream(path);
			pending.writeTo(out);
			pending.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void write(byte[] frame, int length) {
		try {
			if (out != null) {
				out.write(frame, 0, length);
			} else {
				pending.write(frame, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void stop() {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		out = null;
	}
}
