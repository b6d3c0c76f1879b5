/*
 * Plays one recording in a draggable card with play/pause, a seek bar and an earpiece/speaker
 * switch. The recording's URI and file name arrive as intent extras. Playback follows a
 * PlayerState field: startPlayback creates and prepares a MediaPlayer when Stopped or resumes it
 * when Paused. startProgressUpdates then switches to Playing and starts a background thread that
 * posts the current position to the seek bar and position text every 500 ms, until the state
 * leaves Playing. Back, a tap on the backdrop and onDestroy stop or release the player and reset
 * audio to normal mode with the speakerphone on. The card's vertical position is saved in
 * AppPreferences on drag and restored on creation.
 */
package polis.app.callrecorder.pro.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;

public class Player extends AppCompatActivity implements MediaPlayer.OnCompletionListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * True while audio goes to the loudspeaker; the speaker button flips it together with the
     * audio mode.
     */
    boolean speakerOn = true;
    MediaPlayer mediaPlayer;
    SeekBar seekBar;
    ImageView playPauseButton;
    ImageButton speakerButton;
    /**
     * Shared with the progress thread, whose loop and posted updates read it to know when to stop.
     */
    PlayerState state = PlayerState.Stopped;
    Thread progressThread;
    TextView durationView, positionView;
    AppPreferences settings;
    /**
     * Holds the saved card Y when the card is first placed; during a drag it holds the gap between
     * the card's top and the finger's raw Y.
     */
    float dragOffset;

    /**
     * Uses the system status_bar_height dimension when the platform defines it. Otherwise it falls
     * back to 24 dp on Android M and later or 25 dp before, scaled by display density and rounded
     * up, so 24 at density 2.5 gives 60 px.
     */
    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(
                "status_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return (int) Math.ceil(((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? 24 : 25)
                * resources.getDisplayMetrics().density));
    }

    /**
     * Splits milliseconds into hour within the day, minute and second. For example, 3,725,000 ms
     * gives 1 h 2 min 5 s and prints 01:02:05, while 65,000 ms has no hours and prints 01:05.
     * Whole days are dropped, so 25 hours shows as 01:00:00.
     */
    private String formatDuration(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis) -
                TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

        if (hours == 0) {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * Only Stopped and Paused do anything; a call while Playing or after an Error is ignored.
     */
    private void startPlayback(Uri fileUri) {
        switch (state) {
            case Stopped: {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(getApplicationContext(), fileUri);
                    // prepare() blocks until the source is ready, and getDuration below is only
                    // meaningful after it.
                    mediaPlayer.prepare();

                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(this);
                    startProgressUpdates();
                    // The seek bar counts in milliseconds, so its max is the track length and its
                    // progress maps straight to seekTo positions.
                    seekBar.setMax(mediaPlayer.getDuration());
                    seekBar.setOnSeekBarChangeListener(this);
                    durationView.setText(formatDuration(mediaPlayer.getDuration()));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Error makes onBackPressed and the backdrop tap skip stop() on a player that
                    // never prepared.
                    state = PlayerState.Error;
                }
            }
            break;
            // Resuming goes through startProgressUpdates, which also applies any seek made on the
            // bar while paused.
            case Paused: {
                mediaPlayer.start();
                startProgressUpdates();
            }
            break;
        }
    }

    private void pausePlayback() {
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_circle);
        // Leaving Playing ends the progress thread's loop after its current sleep.
        state = PlayerState.Paused;
    }

    public void startProgressUpdates() {
        // The seek bar holds the position to play from: 0 on first start, or wherever it was left
        // or dragged while paused.
        mediaPlayer.seekTo(seekBar.getProgress());

        state = PlayerState.Playing;
        playPauseButton.setImageResource(R.drawable.ic_pause_circle);
        // Each start creates a new thread and keeps it in progressThread, which onDestroy
        // interrupts.
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (state == PlayerState.Playing) {
                    // send message to main thread
                    try {
                        // Polls twice a second; an interrupt from onDestroy ends the thread here
                        // instead of after the sleep.
                        Thread.sleep(500);
                    } catch (InterruptedException threadInterruptedException) {
                        return;
                    } catch (Exception threadInterruptedException) {
                        return;
                    }
                    // The player and views are read and updated only on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroy releases the player; an update posted before that is dropped.
                            if (state == PlayerState.Stopped) return;
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            positionView.setText(formatDuration(mediaPlayer.getCurrentPosition()));
                        }
                    });
                }
            }
        });
        progressThread.start();
    }

    @Override
    public void onBackPressed() {
        // In Error the player was never prepared, so only finish() runs.
        if (state != PlayerState.Error) {
            state = PlayerState.Stopped;
            mediaPlayer.stop();
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Undoes any earpiece routing chosen with the speaker button.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        finish();
    }

    /**
     * Playback end leaves the player Paused with the play icon shown, and rewinds both the player
     * and the seek bar, so the progress thread's last update also reads 0 and the next tap on play
     * plays the recording from its start.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        pausePlayback();
        mediaPlayer.seekTo(0);
        seekBar.setProgress(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        final Uri playUri;
        String mFileName;
        Bundle extras = getIntent().getExtras();
        // All views and listeners are set up only when extras exist.
        // RecordingAdapter.openInPlayerActivity supplies play_Uri as a URI string and file_Name as
        // the bare file name.
        if (extras != null) {
            playUri = Uri.parse(extras.getString("play_Uri"));
            mFileName = extras.getString("file_Name");
            playPauseButton = (ImageView) findViewById(R.id.playerPauseButton);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pauses when Playing; otherwise starts or resumes.
                    if (state == PlayerState.Playing) pausePlayback();
                    else startPlayback(playUri);
                }
            });
            seekBar = (SeekBar) findViewById(R.id.playerSeekBar);
            durationView = (TextView) findViewById(R.id.playerDuration);
            positionView = (TextView) findViewById(R.id.playerCurrentLoc);
            positionView.setText("00:00");

            speakerButton = (ImageButton) findViewById(R.id.playerSpeakerSwitcherButton);
            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Switches to the earpiece: communication mode on Lollipop and later, in-call
                    // mode before, with the speakerphone off. The icon then offers the speaker.
                    if (speakerOn) {
                        final AudioManager audioManager = (AudioManager) Player.this
                                .getSystemService(AUDIO_SERVICE);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        } else {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                        }
                        audioManager.setSpeakerphoneOn(false);
                        speakerButton.setImageResource(R.drawable.ic_player_switch_volume_speaker);
                        speakerOn = false;
                    } else {
                        final AudioManager audioManager = (AudioManager) Player.this
                                .getSystemService(AUDIO_SERVICE);
                        // Returns to the loudspeaker in normal mode.
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(true);
                        speakerButton.setImageResource(R.drawable.ic_player_switch_volume_phone);
                        speakerOn = true;
                    }

                }
            });

            TextView descriptionView = (TextView) findViewById(R.id.playerDescription);
            descriptionView.setText(mFileName);

            final View card = findViewById(R.id.card_view_player);

            // Dragging relies on View.animate().y and withEndAction, so it is enabled only from
            // Jelly Bean on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

                // Restores the last saved vertical position at once, with zero duration.
                dragOffset = settings.getPlayerYCoordinate();
                card.animate().y(dragOffset).setDuration(0).start();

                card.setOnTouchListener(this);
            }

            // Playback starts as soon as the screen opens.
            startPlayback(playUri);

            // Tapping outside the card closes the player; onDestroy then releases it.
            findViewById(R.id.player_FrameLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (state != PlayerState.Error) mediaPlayer.stop();
                    finish();
                }

            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (state != PlayerState.Error) {
            state = PlayerState.Stopped;
            // Interrupting wakes the thread from its sleep so it exits at once rather than up to
            // 500 ms later.
            progressThread.interrupt();
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        mediaPlayer.release();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and only while playing. A drag while paused is applied by
        // startProgressUpdates on resume, and the progress thread's own setProgress calls are
        // ignored here.
        if (fromUser) {
            if (mediaPlayer.isPlaying()) mediaPlayer.seekTo(seekBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Example: a card at y 300 touched at raw y 450 gives -150, so moving the
                    // finger to 500 places the card at 350.
                    dragOffset = view.getY() - motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The zero-duration animation moves the card at once. Its end action stores
                    // the card's screen Y minus the status bar height, which is the value onCreate
                    // restores.
                    view.animate().y(motionEvent.getRawY() + dragOffset).setDuration(0).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            int[] loc = new int[2];
                            view.getLocationOnScreen(loc);
                            settings.setPlayerYCoordinate(loc[1] - getStatusBarHeight(getBaseContext()));
                        }
                    }).start();
                    break;
                default:
                    // Other actions, such as lifting the finger, are not consumed.
                    return false;
            }
        }
        return true;
    }

    enum PlayerState {
        Stopped, Preparing, Playing, Paused, Error
    }
}
