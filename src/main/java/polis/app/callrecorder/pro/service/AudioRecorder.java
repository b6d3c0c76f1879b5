/*
 * Wraps one Android MediaRecorder in a small state machine so that platform calls happen only in
 * the order it accepts: the constructor configures, then prepare, start, stop and release follow.
 * Each step checks the RecorderState field first; start, stop or prepare called in the wrong state
 * marks ERROR instead of making the intended MediaRecorder call. reset frees the recorder, builds
 * a new one with the saved source and format, and puts the state back to INITIALIZING. Audio is
 * encoded as AMR narrowband whatever container is chosen.
 */
package polis.app.callrecorder.pro.service;

import android.media.MediaRecorder;

public class AudioRecorder {
    private String outputPath;
    /**
     * Saved with audioSource so that reset can configure the replacement MediaRecorder the same
     * way as the constructor.
     */
    private String outputFormat;
    int audioSource;
    private MediaRecorder recorder;
    private RecorderState state;

    /**
     * No method moves the state out of ERROR: reset does nothing there, and prepare, start and
     * stop all set ERROR again.
     */
    public enum RecorderState {
        INITIALIZING,
        READY,
        RECORDING,
        ERROR,
        STOPPED
    }

    public AudioRecorder(String outputPath, String outputFormat, int audioSource) {
        this.outputPath = outputPath;
        this.outputFormat = outputFormat;
        this.audioSource = audioSource;
        // MediaRecorder needs the source before the output format, and the format before the
        // encoder and output file, so these calls keep that order.
        this.recorder = new MediaRecorder();
        this.recorder.setAudioSource(audioSource);
        // Formats other than "3gp" and "mp4" fall back to 3GPP here, as they do in reset.
        switch (outputFormat) {
            case "3gp":
                this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                break;
            case "mp4":
                this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                break;
            default:
                this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                break;
        }
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        this.recorder.setOutputFile(outputPath);
        this.state = RecorderState.INITIALIZING;
    }

    /**
     * Only valid from INITIALIZING; a call in any other state releases the recorder and marks
     * ERROR.
     * A failed prepare marks ERROR and is thrown on, so the caller knows nothing is recorded.
     */
    public void prepare() {
        try {
            // prepare on the platform recorder can throw, for example when the output file cannot
            // be opened; the catch below turns that into ERROR.
            if (this.state == RecorderState.INITIALIZING) {
                this.recorder.prepare();
                this.state = RecorderState.READY;
            } else {
                this.release();
                this.state = RecorderState.ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.state = RecorderState.ERROR;
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops first when recording, because a running recorder is stopped before it is freed. The
     * state is then STOPPED, or unchanged when it was not recording.
     */
    public void release() {
        if (this.state == RecorderState.RECORDING) {
            this.stop();
        }

        if (this.recorder != null) {
            this.recorder.release();
        }
    }

    public void reset() {
        try {
            if (this.state != RecorderState.ERROR) {
                this.release();
                // The old instance was released just above, so a new MediaRecorder is built and
                // configured the same way the constructor does it. Any exception here marks ERROR
                // and is swallowed, unlike in prepare.
                this.recorder = new MediaRecorder();
                this.recorder.setAudioSource(audioSource);
                switch (outputFormat) {
                    case "3gp":
                        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        break;
                    case "mp4":
                        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        break;
                    default:
                        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        break;
                }
                this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                this.state = RecorderState.INITIALIZING;
            }
        } catch (Exception e) {
            this.state = RecorderState.ERROR;
        }
    }

    /**
     * Only READY moves to RECORDING. A call in any other state, such as a second start, marks
     * ERROR without calling MediaRecorder.
     */
    public void start() {
        if (this.state == RecorderState.READY) {
            this.recorder.start();
            this.state = RecorderState.RECORDING;
        } else {
            this.state = RecorderState.ERROR;
        }
    }

    /**
     * Only RECORDING moves to STOPPED, so a second stop turns STOPPED into ERROR.
     */
    public void stop() {
        if (this.state == RecorderState.RECORDING) {
            this.recorder.stop();
            this.state = RecorderState.STOPPED;
        } else {
            this.state = RecorderState.ERROR;
        }
    }


}
