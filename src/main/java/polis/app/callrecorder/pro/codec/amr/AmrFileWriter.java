package polis.app.callrecorder.pro.codec.amr;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes AMR-NB storage-format frames to a ".amr" file: the "#!AMR\n" magic, then the frames.
 * Frames that arrive before start(path) are held and written right after the magic.
 */
public class AmrFileWriter {
	private static final byte[] MAGIC = { '#', '!', 'A', 'M', 'R', '\n' };

	private OutputStream out;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public synchronized void start(String path) {
		try {
			out = new FileOutputStream(path);
			out.write(MAGIC);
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
