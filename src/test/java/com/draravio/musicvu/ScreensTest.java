/*
 * Checks the launcher screen and the first moments of the settings screen. It covers the
 * launcher's help text and menu, the settings summaries and the timed title, and the permission
 * requests spread over simulated time. It also checks a settings section that depends on whether a
 * given activity is installed. Time is moved by advancing the main looper by fixed amounts.
 */
package com.draravio.musicvu;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each call builds a new settings activity and takes it through setup to the resumed state.
     */
    private static PreferencesFromXml openSettings() {
        return Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
    }

    @Test
    public void launcherShowsHowToAddTheMetersAndHasAnEmptyMenu() {
        MusicVU launcher = Robolectric.buildActivity(MusicVU.class).setup().get();
        // The first child of the content view is the help text.
        TextView text = (TextView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(launcher.getString(R.string.how_to_add), text.getText().toString());
        // The PopupMenu only supplies an empty Menu to pass in; it is never shown.
        Menu menu = new PopupMenu(launcher, text).getMenu();
        assertTrue(launcher.onCreateOptionsMenu(menu));
        // The method returns true but adds no items.
        assertEquals(0, menu.size());
    }

    @Test
    public void settingsOpenWithSummariesVersionTitleAndMicrophonePage() {
        PreferencesFromXml settings = openSettings();
        // Each listed preference must show a non-empty summary when the screen opens.
        for (String key : new String[] {"do_unlock", "do_usemicrophone", "do_updaterate", "do_peakindicator",
                "do_levelscaling", "do_backgroundtransparency", "do_greysegmenttransparency",
                "do_channelsspectrum", "do_spiralwavespeed", "do_waveformblocksize", "do_soundwire"}) {
            CharSequence summary = settings.findPreference(key).getSummary();
            assertTrue(key, summary != null && summary.length() > 0);
        }
        assertEquals("MusicVU Settings  v1.0", settings.getTitle().toString());
        // At 1900 ms the version is still in the title, and by 2000 ms it is gone, so the change
        // happens in between.
        ShadowLooper.idleMainLooper(1900, MILLISECONDS);
        assertEquals("MusicVU Settings  v1.0", settings.getTitle().toString());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals("MusicVU Settings", settings.getTitle().toString());

        // The microphone preference opens the system page for this app's details, where the
        // permission can be changed.
        settings.findPreference("do_usemicrophone").performClick(settings.getPreferenceScreen());
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", page.getAction());
        assertEquals("package:com.draravio.musicvu", page.getDataString());
    }

    @Test
    public void settingsAskForTheMicrophoneThenForStorage() {
        PreferencesFromXml settings = openSettings();
        ShadowActivity shadow = shadowOf(settings);
        // At 2 s the warning toast is shown, but no permission has been requested yet.
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertEquals(settings.getString(R.string.warning_record_audio_perm_A11), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getLastRequestedPermission());
        // By 7 s the microphone request has been made, on its own.
        ShadowLooper.idleMainLooper(5000, MILLISECONDS);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {RECORD_AUDIO}, request.requestedPermissions);

        // The permission is granted in the shadow first, so later permission checks agree with the
        // result delivered to the activity.
        shadowOf(settings.getApplication()).grantPermissions(RECORD_AUDIO);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The storage request follows only after the microphone answer, with its own warning
        // toast.
        ShadowLooper.idleMainLooper(5000, MILLISECONDS);
        request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(settings.getString(R.string.warning_write_ext_storage_perm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundWireSectionIsDroppedWhereSoundWireIsInstalled() {
        // Registering this activity with the package manager makes it look installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.draravio.SoundWire", "com.draravio.SoundWire.SoundWire"));
        PreferencesFromXml settings = openSettings();
        assertNull(settings.findPreference("category_soundwire"));
        assertNull(settings.findPreference("do_soundwire"));
        // The rest of the settings screen remains, as this colour preference shows.
        assertNotNull(settings.findPreference("do_vertimportcolors"));
    }
}
