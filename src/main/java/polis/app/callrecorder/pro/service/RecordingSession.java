/*
 * Picks one of three capture pipelines from the format string and starts or stops it as a unit.
 * For "mp3" and "amr", a recorder passes audio to an encoder through its listener, and the encoder
 * passes output to a file writer through its sink. For "wav", one WavRecorder writes straight to
 * the path. The started flag ignores a start while running and a stop while idle. Any other format
 * string builds nothing, and start and stop then only flip the flag.
 */
package polis.app.callrecorder.pro.service;

import android.content.Context;

import polis.app.callrecorder.pro.Logger;
import polis.app.callrecorder.pro.codec.amr.AmrAudioRecorder;
import polis.app.callrecorder.pro.codec.amr.AmrEncoder;
import polis.app.callrecorder.pro.codec.amr.AmrFileWriter;
import polis.app.callrecorder.pro.codec.mp3.Mp3AudioRecorder;
import polis.app.callrecorder.pro.codec.mp3.Mp3Encoder;
import polis.app.callrecorder.pro.codec.mp3.Mp3FileWriter;
import polis.app.callrecorder.pro.codec.wav.WavRecorder;

public class RecordingSession {

    private Context context;

    private String path;
    private String format;
    private int source;

    private Mp3AudioRecorder mp3Recorder;
    private Mp3Encoder mp3Encoder;
    private Mp3FileWriter mp3Writer;

    private AmrAudioRecorder amrRecorder;
    private AmrEncoder amrEncoder;
    private AmrFileWriter amrWriter;

    private WavRecorder wavRecorder;

    /**
     * True between a start and the next stop; guards both so each pipeline is started and stopped
     * at most once per cycle.
     */
    private boolean started;

    public RecordingSession(String path, String format, int source, Context context) {
        this.path = path;
        this.format = format;
        this.source = source;
        this.context = context;
        switch (format) {
            case "mp3":
                Logger.log("!!! MP3 ", " Init recording");
                // Create the recorder, encoder and writer chain
                mp3Recorder = new Mp3AudioRecorder(source, 44100, context);
                mp3Encoder = new Mp3Encoder(44100);
                mp3Writer = new Mp3FileWriter();

                // Connect up the recorder and encoder
                mp3Recorder.setListener(mp3Encoder);
                mp3Encoder.setSink(mp3Writer);
                break;
            case "amr":
                Logger.log("!!! AMR ", " Init recording");
                // AMR capture runs at 8000 Hz, and unlike the MP3 encoder, this encoder takes no
                // rate.
                amrRecorder = new AmrAudioRecorder(source, 8000, context);
                amrEncoder = new AmrEncoder();
                amrWriter = new AmrFileWriter();

                amrRecorder.setListener(amrEncoder);
                amrEncoder.setSink(amrWriter);
                break;
            case "wav":
                Logger.log("!!! WAV ", " Init recording");
                // The WAV recorder gets the output path now; the other writers get it only in
                // start.
                wavRecorder = new WavRecorder(source, path, 44100, context);
                break;
        }
    }

    public void start() {
        if (!this.started) {
            started = true;
            switch (this.format) {
                case "amr":
                    // Each pipeline starts from the recorder to the encoder to the writer, and the
                    // writer opens the path only at this point.
                    amrRecorder.start();
                    amrEncoder.start();
                    amrWriter.start(path);
                    break;
                case "mp3":
                    mp3Recorder.start();
                    mp3Encoder.start();
                    mp3Writer.start(path);
                    break;
                case "wav":
                    wavRecorder.start();
                    break;
            }
        }
    }

    public void stop() {
        if (this.started) {
            started = false;
            switch (this.format) {
                case "amr":
                    // Stops in the same order as start, recorder first, so no new samples reach
                    // the encoder or writer while they are shutting down.
                    amrRecorder.stop();
                    amrEncoder.stop();
                    amrWriter.stop();
                    break;
                case "mp3":
                    mp3Recorder.stop();
                    mp3Encoder.stop();
                    mp3Writer.stop();
                    break;
                case "wav":
                    wavRecorder.stop();
                    break;
            }
        }
    }
}
