/*
 * Tests the seven-day trial kept by PreferencesFromXml. The trial start, in seconds, is stored as
 * "serial" in shared preferences and also in a file on external storage as two serialized longs,
 * the serial followed by its checksum. Each test sets the clock to NOW, clears the unlocked flag
 * and stops the widget loop. It then grants permissions, seeds a serial or leaves it out, and
 * checks the trial notice, the days-left text on the unlock preference, and the overlay a premium
 * widget draws once the trial ends. A file whose checksum does not match gives no trial and no
 * stored serial.
 */
package com.draravio.musicvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    private static final long NOW = 1_700_000_000L;   // seconds; Robolectric's clock starts near 1970
    private static final long DAY = 24 * 60 * 60;
    /**
     * It is compared against a pixel with its alpha byte masked off, so only the 24 colour bits
     * matter.
     */
    private static final int EXPIRED_RED = 0xB02020;   // the trial_expired placeholder
    private Application app;
    private SharedPreferences prefs;
    private File serialFile;

    @Before
    public void setUp() {
        // NOW is in seconds while SystemClock takes milliseconds, hence the factor of 1000.
        SystemClock.setCurrentTimeMillis(NOW * 1000);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // This is the file the tests write and read: storeSerial and writeSerialFile create it,
        // and the first two tests check its content or absence.
        serialFile = new File(Environment.getExternalStorageDirectory(), ".mvsecure");
        // The unlocked flag and the widget loop are static, so they outlive a test in the same
        // process. Resetting them here stops one test's unlock or running loop from leaking into
        // the next.
        PreferencesFromXml.setUnlocked(false);
        MusicVUAppWidgetProvider.stopLoop();
    }

    @After
    public void tearDown() {
        MusicVUAppWidgetProvider.stopLoop();
    }

    @Test
    public void grantingStorageStartsSevenDayTrialWithNoticeAndDaysLeft() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);   // the screen asks for storage after its start
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Kept so the dialog found after the grant can be shown to be a new one, the trial notice.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant goes through the shadow first so that any permission check made inside the
        // callback passes. The callback is then called directly, as the system would call it after
        // the user accepts.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The 60-second window allows for the eight seconds idled above plus any further looper
        // time.
        long serial = prefs.getLong("serial", 0);   // seconds of the grant, a few after NOW
        assertTrue(serial >= NOW && serial < NOW + 60);
        // The file's first object is the serial, written as a boxed Long, so it must equal the
        // preference value.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(serialFile))) {
            assertEquals(serial, in.readObject());
        }
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, notice);
        assertTrue(notice.isShowing());
        assertEquals("Free trial", shadowOf(notice).getTitle().toString());
        // A trial that has just started shows the full seven days.
        assertTrue(summary(settings).endsWith("(7 days remaining in trial)"));
        assertTrue(PreferencesFromXml.isTrialOrUnlocked());
    }

    @Test
    public void withoutStoragePermissionNoTrialStartsAndNothingIsWritten() {
        assertFalse(PreferencesFromXml.checkTrial(app, prefs, true));
        assertFalse(serialFile.exists());
        assertFalse(prefs.contains("serial"));
    }

    @Test
    public void settingsOpenedMidTrialCountTheDaysLeft() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The serial is 2.5 days old, which leaves 4.5 days, and the summary must read 5 days.
        storeSerial(NOW - DAY * 5 / 2);
        PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertTrue(summary(settings), summary(settings).endsWith("(5 days remaining in trial)"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterSevenDaysPremiumWidgetShowsTrialExpiredOverlay() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // At six days old the trial is still running, so the first frame must not be the expired
        // red.
        storeSerial(NOW - 6 * DAY);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(MusicVUAppWidgetProviderVerticalSpectrum.class, R.layout.widget2x1sp);
        ShadowLooper.idleMainLooper();
        assertNotEquals(EXPIRED_RED, meterPixel(manager, id) & 0xFFFFFF);

        // Moving the clock one day makes the serial exactly seven days old. After the periodic
        // update the trial must count as over and the overlay must be drawn, so day seven is
        // already expired.
        SystemClock.setCurrentTimeMillis((NOW + DAY) * 1000);   // the serial is 7 days old now
        new MusicVUAppWidgetProviderVerticalSpectrum().onUpdate(app, manager, new int[] {id});   // periodic update
        ShadowLooper.idleMainLooper();
        assertFalse(PreferencesFromXml.isTrialOrUnlocked());
        assertEquals(EXPIRED_RED, meterPixel(manager, id) & 0xFFFFFF);
    }

    @Test
    public void serialFileWithWrongChecksumIsNoTrial() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The checksum is computed for the right serial and then increased by one, so only the
        // checksum is wrong.
        writeSerialFile(NOW - DAY, PreferencesFromXml.checksum(NOW - DAY) + 1);
        assertFalse(PreferencesFromXml.checkTrial(app, prefs, true));
        assertFalse(PreferencesFromXml.isTrialOrUnlocked());
        // Nothing from a rejected file is copied into preferences.
        assertFalse(prefs.contains("serial"));
    }

    /**
     * Reads the centre pixel of the bitmap shown by the widget's meter view. The calling test runs
     * in native graphics mode, so the bitmap holds drawn pixels.
     */
    private static int meterPixel(AppWidgetManager manager, int id) {
        ImageView meter = shadowOf(manager).getViewFor(id).findViewById(R.id.meter);
        Bitmap frame = ((BitmapDrawable) meter.getDrawable()).getBitmap();
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    private String summary(PreferencesFromXml settings) {
        // String.valueOf turns a null summary into "null" instead of throwing, so the endsWith
        // checks fail with a readable message.
        return String.valueOf(settings.findPreference("do_unlock").getSummary());
    }

    private void storeSerial(long serial) throws Exception {   // as the app's saveSerial and writeSerial do
        prefs.edit().putLong("serial", serial).commit();
        // The checksum comes from the app's own method, so the file passes the app's check.
        writeSerialFile(serial, PreferencesFromXml.checksum(serial));
    }

    private void writeSerialFile(long serial, long checksum) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(serialFile))) {
            out.writeObject(serial);
            out.writeObject(checksum);
        }
    }
}
