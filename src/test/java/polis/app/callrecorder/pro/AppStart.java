/*
 * Starts the app from its launcher intent with every manifest permission granted and prints the
 * visible texts of the first screen. It checks that a fresh start shows the empty recordings
 * screen with the recording checkbox checked, then saves a PNG of the window. launch and status
 * are shared with MainActivityTest.
 */
package polis.app.callrecorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import polis.app.callrecorder.pro.recordings.EmptyRecordingsFragment;

/** Starts the app as the launcher does, prints the first screen's texts and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** Grants every permission the manifest asks for and launches MainActivity from the launcher intent. */
    static MainActivity launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the activity exists, so none is left to request. The
        // empty-recordings assertion in start() depends on runStartupTasks having run.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the fragment commit posted by NavigationDrawer.show, so the container holds the
        // first screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static CheckBox status(MainActivity activity) {
        // The checkbox lives in the custom view set in onCreate, which stays attached when show()
        // only hides it.
        return (CheckBox) activity.getSupportActionBar().getCustomView().findViewById(R.id.ch_status);
    }

    private static void printTexts(View view) {
        // isShown skips views inside hidden parents, and empty texts are left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = launch(launcher);

        View decor = activity.getWindow().getDecorView();
        System.out.println("First screen:");
        printTexts(decor);
        System.out.println("  [" + (status(activity).isChecked() ? "x" : " ") + "] recording checkbox");

        // A fresh test database has no records, so recordingsScreen("") picks the empty screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof EmptyRecordingsFragment);
        assertEquals(activity.getString(R.string.start_recording),
                ((TextView) activity.findViewById(R.id.text_emptydata)).getText().toString());
        assertTrue(status(activity).isChecked());

        // The window's size follows the qualifiers: 360x640 dp at xhdpi (2 px per dp) gives
        // 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screenshot.dir system property picks the folder; target is the default.
        File out = new File(System.getProperty("screenshot.dir", "target"), "screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
