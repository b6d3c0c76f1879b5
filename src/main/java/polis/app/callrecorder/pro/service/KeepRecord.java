/*
 * Asks whether to keep the newest recording after a call. It loads the last database record and
 * shows the contact name and photo for its number. The yes button schedules cloud sync; the no
 * button deletes the row and the audio file. Both buttons close the activity, and a record with a
 * negative id closes it at once.
 */
package polis.app.callrecorder.pro.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.cloud.GCMService;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.ContactResolver;
import polis.app.callrecorder.pro.util.RecordsDatabase;

public class KeepRecord extends Activity {
    AppPreferences settings;

    @Override
    public void onCreate (Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_keep_record);

        settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());

        RecordsDatabase db = new RecordsDatabase(getBaseContext());
        // The result is used without a null check; a negative id is what marks the case of no
        // record.
        final CallRecord record = db.getLastRecord();

        db.close();
        if (record.getId() >= 0L) {
            ContactResolver resolver = new ContactResolver(this);
            String displayName = resolver.lookupDisplayName(record.getPhoneNumber());

            // Check if we are able to find contact by number
            if (record.getPhoneNumber().equals("hidden")) {
                displayName = getString(R.string.hidden);
            }
            else if (displayName.equals("unknown")) {
                displayName = record.getPhoneNumber();
            }

            ImageView icon = (ImageView) findViewById(R.id.keep_record_user_icon);
            icon.setImageBitmap(resolver.getContactPhotoBitmap(record.getPhoneNumber()));

            TextView nameView = (TextView) findViewById(R.id.keep_record_text_user_name);
            nameView.setText(displayName);

            Button yesButton = (Button) findViewById(R.id.keep_record_button_yes);
            Button noButton = (Button) findViewById(R.id.keep_record_button_no);

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeping changes nothing in the database, because the row already exists;
                    // only the sync jobs are scheduled.
                    if (settings.isGoogleDriveConnected()) {
                        GCMService.scheduleDriveSync(getApplicationContext());
                    }

                    if (settings.hasDropboxAccessToken()) {
                        GCMService.scheduleDropboxSync(getApplicationContext());
                    }
                    finish();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordsDatabase db = new RecordsDatabase(getBaseContext());
                    // The record loaded when the activity opened is deleted: first its row, then
                    // the last-recording id is reset to -1, then its file.
                    db.deleteRecord(record);
                    settings.setLastRecordingId(-1L);
                    File file = new File(record.getFileName());
                    file.delete();
                    db.close();
                    finish();
                }
            });
        }
        else {
            finish();
        }
    }
}
