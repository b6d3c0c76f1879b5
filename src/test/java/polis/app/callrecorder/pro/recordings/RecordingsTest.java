/*
 * Robolectric tests of the recordings screen: list rows, the Player activity, locking, sharing,
 * select-all, delete with undo, search, suggestions and contact photo lookup. setUp creates three
 * empty .amr files in the recording folder. Each file is registered with ShadowMediaPlayer under a
 * duration and inserted with a call time of three, two and one hours ago; the first is named
 * Alice. The list shows the newest first, so row 0 is recs[2], row 1 is recs[1] and row 2 is
 * recs[0]. Helpers find rows by child index and drive the adapter's action-mode menu, idling the
 * main looper after each step so posted work runs.
 */
package polis.app.callrecorder.pro.recordings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import polis.app.callrecorder.pro.MainActivity;
import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.CircleBitmapDrawable;
import polis.app.callrecorder.pro.util.ContactResolver;
import polis.app.callrecorder.pro.util.RecordsDatabase;

/** The recordings list, player and actions with three recordings (files on disk, rows in the database), driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Records in insertion order, oldest first, as returned by insertRecord.
     */
    List<CallRecord> recs = new ArrayList<>();
    MainActivity main;
    /**
     * Kept so a test can pause and stop the activity.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(app);
        File dir = new File(prefs.getRecordingFolder());
        dir.mkdirs();
        String[] numbers = {"5551234", "5559876", "0700111"};
        // Durations in seconds: 65 shows as 01:05, 3725 as 01:02:05 and 5 as 00:05.
        int[] seconds = {65, 3725, 5};
        RecordsDatabase db = new RecordsDatabase(app);
        for (int i = 0; i < 3; i++) {
            // Only the middle record is outgoing. The hour in the name runs 10 to 12, giving for
            // example 2024_01_02_11_00_5559876_Out.amr.
            String state = i == 1 ? "Out" : "In";
            File f = new File(dir, "2024_01_02_1" + i + "_00_" + numbers[i] + "_" + state + ".amr");
            assertTrue(f.createNewFile());
            // The files are empty, so the durations come only from this media info, given in
            // milliseconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
                    new ShadowMediaPlayer.MediaInfo(seconds[i] * 1000, 0));
            // The call time is 3 - i hours before now, that is 3, 2 and 1 hours, so index 2 is the
            // newest.
            recs.add(db.insertRecord(new CallRecord(null, numbers[i], state,
                    System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3 - i), 0, f.getPath(), 0)));
        }
        // Only the first record gets a contact name, saved with updateRecord; the other rows show
        // their numbers.
        recs.get(0).setContactName("Alice");
        db.updateRecord(recs.get(0));
    }

    MainActivity open(Intent intent) {
        // Runs create, start and resume, keeps both the activity and its controller, and idles so
        // the list is filled before rows are read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.recordList);
    }

    TextView text(int row, int id) {
        return (TextView) list().getChildAt(row).findViewById(id);
    }

    RecordingAdapter adapter() {
        return (RecordingAdapter) list().getAdapter();
    }

    void select(int... rows) {
        // Long-presses each given row in turn, then idles once so the action mode reflects the
        // whole selection.
        for (int row : rows) list().getChildAt(row).performLongClick();
        idle();
    }

    void menu(int id) {
        // actionMode is null until a selection starts, so select must come first.
        adapter().actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void listShowsNewestFirstWithNameDirectionDateDuration() {
        open(new Intent(Intent.ACTION_MAIN));
        assertEquals(3, list().getChildCount());
        String[] names = {"0700111", "5559876", "Alice"};
        String[] durations = {"00:05", "01:02:05", "01:05"};
        int[] icons = {R.drawable.call_incoming_normal, R.drawable.call_outgoing_normal, R.drawable.call_incoming_normal};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(i, R.id.contactName).getText().toString());
            assertEquals(durations[i], text(i, R.id.call_duration).getText().toString());
            // Row i shows recs[2 - i], so its date is compared with DateUtils's relative form of
            // that record's call time.
            assertEquals(DateUtils.getRelativeDateTimeString(app, recs.get(2 - i).getCallTime(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0), text(i, R.id.callDate).getText());
            ImageView icon = (ImageView) list().getChildAt(i).findViewById(R.id.callState);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Closing the hint hides its frame and stores isShowHints as false.
        main.findViewById(R.id.button_close_hint).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.frame_layout_hint_tap_on_photo).getVisibility());
        assertFalse(AppPreferences.getInstance().isShowHints());
    }

    @Test
    public void tapPlaysInPlayerWithPauseAndSeek() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        list().getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Player.class.getName(), intent.getComponent().getClassName());
        // The player gets a content URI string, so its media info is registered for that URI
        // separately from the file path used in setUp.
        Uri uri = Uri.parse(intent.getStringExtra("play_Uri"));
        assertEquals("content", uri.getScheme());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));

        ActivityController<Player> screen = Robolectric.buildActivity(Player.class, intent).setup();
        Player player = screen.get();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("00:05", player.durationView.getText().toString());
        player.playPauseButton.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        // A seek made while paused is applied on resume.
        player.seekBar.setProgress(3000);
        player.onProgressChanged(player.seekBar, 3000, true);
        assertEquals(0, player.mediaPlayer.getCurrentPosition());
        player.playPauseButton.performClick();
        idle();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(3000, player.mediaPlayer.getCurrentPosition());
        player.seekBar.setProgress(4000);
        player.onProgressChanged(player.seekBar, 4000, true);
        idle();
        assertEquals(4000, player.mediaPlayer.getCurrentPosition());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The first press sets in-communication mode with the speaker off; the second sets normal
        // mode with the speaker on.
        player.speakerButton.performClick();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        player.speakerButton.performClick();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // Play after the end starts over, wherever the progress thread left the bar.
        player.seekBar.setProgress(4900);
        // Advancing the looper 2 s from 4.9 s of a 5 s clip runs past the end, so playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(player.mediaPlayer.isPlaying());
        Thread.sleep(600); // the progress thread's last update
        idle();
        player.playPauseButton.performClick();
        idle();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(0, player.mediaPlayer.getCurrentPosition());
        // The card comes back where it was dragged to.
        View card = player.findViewById(R.id.card_view_player);
        // Drags the card from its current y to 300; a new Player must then place it at the stored
        // y, within 1 pixel.
        player.onTouch(card, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, card.getY(), 0));
        player.onTouch(card, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 300, 0));
        idle();
        screen.destroy();
        screen = Robolectric.buildActivity(Player.class, intent).setup();
        idle();
        assertEquals(AppPreferences.getInstance().getPlayerYCoordinate(),
                screen.get().findViewById(R.id.card_view_player).getY(), 1);
        screen.destroy();
    }

    @Test
    public void externalPlayerGetsFileProviderUri() throws Exception {
        // With useExternalPlayer on, a tap sends ACTION_VIEW with a FileProvider URI. Row 2 is the
        // oldest row, recs[0], whose file name must be the last segment.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useExternalPlayer", true).commit();
        open(new Intent(Intent.ACTION_MAIN));
        list().getChildAt(2).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("polis.app.callrecorder.pro.fileprovider", view.getData().getAuthority());
        assertEquals(new File(recs.get(0).getFileName()).getName(), view.getData().getLastPathSegment());
    }

    @Test
    public void lockRenamesFilesAndRowsBothWays() {
        open(new Intent(Intent.ACTION_MAIN));
        // Rows 0 and 1 hold recs[2] and recs[1]. The database rows are compared in that order,
        // newest first.
        String[] before = {recs.get(2).getFileName(), recs.get(1).getFileName()};
        select(0, 1);
        // Locking inserts _lock before the extension, so a.amr becomes a_lock.amr, in both the
        // file and the row, and sets locked to 1. The same action on the locked rows reverses it.
        menu(R.id.menu_lock);
        List<CallRecord> rows = new RecordsDatabase(app).getAllRecords();
        for (int i = 0; i < 2; i++) {
            assertEquals(1, rows.get(i).getLocked().intValue());
            assertEquals(before[i].replace(".amr", "_lock.amr"), rows.get(i).getFileName());
            assertTrue(new File(rows.get(i).getFileName()).exists());
            assertFalse(new File(before[i]).exists());
        }
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.lockState).getVisibility());
        select(0, 1);
        menu(R.id.menu_lock);
        rows = new RecordsDatabase(app).getAllRecords();
        for (int i = 0; i < 2; i++) {
            assertEquals(0, rows.get(i).getLocked().intValue());
            assertEquals(before[i], rows.get(i).getFileName());
            assertTrue(new File(before[i]).exists());
        }
    }

    @Test
    public void shareSendsSelectedFilesAndSelectAllSelectsEveryRow() {
        open(new Intent(Intent.ACTION_MAIN));
        select(0, 2);
        menu(R.id.menu_share);
        // The started intent carries ACTION_SEND_MULTIPLE in EXTRA_INTENT. Its URIs follow row
        // order, recs[2] then recs[0], and sending ends the action mode.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals(recs.get(2).getFileName(), files.get(0).getPath());
        assertEquals(recs.get(0).getFileName(), files.get(1).getPath());
        assertNull(adapter().actionMode);

        // Tapping a contact photo starts a selection. Select-all then shows the count 3 as the
        // title and activates every row.
        list().getChildAt(1).findViewById(R.id.contactPhoto).performClick();
        menu(R.id.menu_select_all);
        assertEquals("3", adapter().actionMode.getTitle().toString());
        for (int i = 0; i < 3; i++) assertTrue(list().getChildAt(i).isActivated());
    }

    @Test
    public void deleteUndoesThenDeletesOnTimeoutButKeepsLocked() {
        open(new Intent(Intent.ACTION_MAIN));
        shadowOf(main).setCurrentFocus(list());
        select(0, 1);
        // Deleting two rows hides them at once, and the snackbar's undo brings all three back in
        // their first order.
        menu(R.id.menu_delete);
        assertEquals(1, list().getChildCount());
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(3, list().getChildCount());
        assertEquals("0700111", text(0, R.id.contactName).getText().toString());

        select(1);
        // Locks row 1, recs[1], then deletes rows 0 and 1. The locked row stays, and recs[2]'s
        // file survives until the 11 s idle passes the snackbar's timeout. After that, two rows
        // remain, the locked one first with its file intact.
        menu(R.id.menu_lock);
        select(0, 1);
        menu(R.id.menu_delete);
        assertEquals(2, list().getChildCount());
        assertTrue(new File(recs.get(2).getFileName()).exists());
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        assertFalse(new File(recs.get(2).getFileName()).exists());
        List<CallRecord> rows = new RecordsDatabase(app).getAllRecords();
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).getLocked().intValue());
        assertTrue(new File(rows.get(0).getFileName()).exists());

        // Leaving the screen while the snackbar is up deletes at once.
        select(1);
        // With the snackbar up, pausing and stopping the activity deletes recs[0] at once, leaving
        // one row.
        menu(R.id.menu_delete);
        controller.pause().stop();
        assertFalse(new File(recs.get(0).getFileName()).exists());
        assertEquals(1, new RecordsDatabase(app).getAllRecords().size());
    }

    @Test
    public void searchListsMatchesAndSuggestionsFollowTypedText() {
        // Launching with ACTION_SEARCH and the query ali filters the list to the one record named
        // Alice.
        open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ali"));
        assertEquals(1, list().getChildCount());
        assertEquals("Alice", text(0, R.id.contactName).getText().toString());

        // The suggestion provider matches the typed 987 against numbers; only 5559876 contains it,
        // and it comes back in SUGGEST_COLUMN_TEXT_2.
        Cursor c = app.getContentResolver().query(Uri.parse(
                "content://polis.app.callrecorder.pro.suggestions/search_suggest_query/987?limit=50"),
                null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("5559876", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        c.close();
    }

    @Test
    public void contactPhotoIsFoundForANumberWithAPlus() {
        // The lookup is keyed by the number passed through Uri.encode, which escapes the plus
        // sign, and answers with contact id 7. The photo cursor for id 7 holds a 4 × 4 PNG, which
        // the resolver must wrap in a CircleBitmapDrawable.
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(Arrays.asList(PhoneLookup.DISPLAY_NAME, PhoneLookup._ID));
        contact.setResults(new Object[][]{{"Bob", 7}});
        shadowOf(app.getContentResolver()).setCursor(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+15551234")), contact);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        RoboCursor photo = new RoboCursor();
        photo.setColumnNames(Arrays.asList(ContactsContract.Contacts.Photo.PHOTO));
        photo.setResults(new Object[][]{{png.toByteArray()}});
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://com.android.contacts/contacts/7/photo"), photo);
        assertTrue(new ContactResolver(app).getContactPhoto("+15551234") instanceof CircleBitmapDrawable);
    }

    @Test
    public void playerIsReleasedOnDestroyAndAFileThatFailsToLoadClosesOnATapOutside() {
        open(new Intent(Intent.ACTION_MAIN));
        list().getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        DataSource source = DataSource.toDataSource(app, Uri.parse(intent.getStringExtra("play_Uri")));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<Player> screen = Robolectric.buildActivity(Player.class, intent).setup();
        screen.destroy(); // as on rotation
        // Destroying the Player must release its MediaPlayer, leaving the shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.get().mediaPlayer).getState());

        // The next load of the same source throws IOException. A tap outside the card must then
        // finish the activity, and with ASSERT any call in an invalid state fails the test.
        ShadowMediaPlayer.addException(source, new java.io.IOException("unreadable"));
        screen = Robolectric.buildActivity(Player.class, intent).setup();
        // As on a device: stop in the wrong state throws.
        shadowOf(screen.get().mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        screen.get().findViewById(R.id.player_FrameLayout).performClick();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void deleteWithoutFocusOffersUndoAndANewerDeleteFinishesTheEarlierOne() {
        open(new Intent(Intent.ACTION_MAIN));
        // Two single deletes without focus: first row 0, recs[2], then the new row 0, recs[1]. The
        // second delete finalises the first, so undo restores only recs[1], recs[2]'s file is gone
        // and two database rows remain.
        select(0);
        menu(R.id.menu_delete);
        select(0);
        menu(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(2, list().getChildCount());
        assertEquals("5559876", text(0, R.id.contactName).getText().toString());
        assertFalse(new File(recs.get(2).getFileName()).exists());
        assertEquals(2, new RecordsDatabase(app).getAllRecords().size());
    }
}
