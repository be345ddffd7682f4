/*
 * Drives the settings activity under Robolectric the way a user would, by opening a dialog
 * preference, picking a list entry or moving a seek bar and confirming. Each test then checks both
 * the preference's summary text and the static fields on MusicVUAppWidgetProvider that the widgets
 * read. All helpers share one activity field. Each helper idles the main looper after a click so
 * that posted dialog and listener work has run before anything is read. The last test rewrites
 * stored preferences and rebuilds the activity, to check the summaries that are set when the
 * screen opens.
 */
package com.draravio.musicvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit makes a new test instance for each test method, so this initializer gives every test a
     * freshly set up activity. listSummariesNameTheStoredChoiceWhenSettingsOpen replaces it after
     * changing the stored values.
     */
    private PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();

    /**
     * Clicking the preference makes it build and show its dialog, and idling the looper lets the
     * show finish before getDialog is read. The casts assume the key names a DialogPreference
     * whose dialog is an AlertDialog; any other key throws ClassCastException.
     */
    private AlertDialog openDialog(String key) {
        DialogPreference preference = (DialogPreference) settings.findPreference(key);
        preference.performClick(settings.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        return (AlertDialog) preference.getDialog();
    }

    private String choose(String key, int item) {
        // The list is clicked with a null view and an id equal to the position, which is enough
        // for the preference's own item listener. The idle after it lets the change listener
        // update the summary and the provider fields before summary reads them.
        openDialog(key).getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
        return summary(key);
    }

    private String summary(String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    /**
     * The custom view's first child is treated as a container of rows read by index: slide takes
     * row 1 as the percent label and row 2 as the seek bar. A layout that reorders those rows
     * breaks both helpers.
     */
    private static View seekDialogRow(AlertDialog dialog, int row) {
        return ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(row);
    }

    private String slide(String key, int progress) {
        AlertDialog dialog = openDialog(key);
        ((SeekBar) seekDialogRow(dialog, 2)).setProgress(progress);
        // The label is read before the positive button is pressed, so it holds what the dialog
        // shows while the bar is set. seekBarShowsProgressRoundedToFive compares this text.
        String shown = ((TextView) seekDialogRow(dialog, 1)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A closed dialog confirms that the positive button's click was handled.
        assertFalse(dialog.isShowing());
        return shown;
    }

    @Test
    public void listChoicesShowInSummariesAndReachTheWidgets() {
        // The int given to choose is a position in the dialog list, not a stored value. For
        // example, position 3 of the update rate list must give "very fast" and a provider rate of
        // 187, so entry order, entry values and these numbers must stay in step.
        assertEquals("Update rate: very fast, faster uses more battery", choose("do_updaterate", 3));
        assertEquals(187, MusicVUAppWidgetProvider.updateRate);
        assertEquals("16 channels on the vertical spectrum", choose("do_channelsspectrum", 4));
        assertEquals(16, MusicVUAppWidgetProvider.spectrumChannels);
        assertEquals("Spiral wave speed: fast", choose("do_spiralwavespeed", 2));
        assertEquals(4, MusicVUAppWidgetProvider.spiralWaveSpeed);
        assertEquals("Waveform block size: 8", choose("do_waveformblocksize", 3));
        assertEquals(8, MusicVUAppWidgetProvider.waveformBlockSize);
    }

    @Test
    public void transparencySeekBarsShowInSummariesAndReachTheWidgets() {
        slide("do_backgroundtransparency", 70);
        assertEquals("Widget background transparency 70%", summary("do_backgroundtransparency"));
        assertEquals(70, MusicVUAppWidgetProvider.backgroundTransparency);
        slide("do_greysegmenttransparency", 30);
        assertEquals("Unlit segment transparency 30%", summary("do_greysegmenttransparency"));
        assertEquals(30, MusicVUAppWidgetProvider.greySegmentTransparency);
        assertEquals(70, MusicVUAppWidgetProvider.backgroundTransparency);
    }

    @Test
    public void levelScalingDialogShowsEntrySummariesAndSetsTheWidgetLevels() {
        // Before any choice the scaling is linear, so scaleLevel returns its input unchanged:
        // 16384 stays 16384.
        assertEquals(16384, MusicVUAppWidgetProvider.scaleLevel(16384));
        ListView list = openDialog("do_levelscaling").getListView();
        // Rows are built straight from the adapter, so they can be inspected without laying out
        // the list. text1 carries the entry title and check mark, and text2 carries the entry's
        // own summary.
        View linear = list.getAdapter().getView(0, null, list);
        View logarithmic = list.getAdapter().getView(1, null, list);
        assertEquals("Logarithmic", ((TextView) logarithmic.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Decibels: quiet passages show more",
                ((TextView) logarithmic.findViewById(android.R.id.text2)).getText().toString());
        assertTrue(((CheckedTextView) linear.findViewById(android.R.id.text1)).isChecked());
        assertFalse(((CheckedTextView) logarithmic.findViewById(android.R.id.text1)).isChecked());

        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, MusicVUAppWidgetProvider.levelScaling);
        // After position 1 (Logarithmic) is chosen, the same input of 16384 must map above 20000,
        // which lifts half-scale levels.
        assertTrue(MusicVUAppWidgetProvider.scaleLevel(16384) > 20000);
    }

    @Test
    public void seekBarShowsProgressRoundedToFive() {
        // The shown percent is rounded to the nearest multiple of five. 47 is 2 from 45 and 3 from
        // 50, so it shows 45%; 48 is 3 from 45 and 2 from 50, so it shows 50%. The summary uses
        // the same rounded value.
        assertEquals("45%", slide("do_greysegmenttransparency", 47));
        assertEquals("Unlit segment transparency 45%", summary("do_greysegmenttransparency"));
        assertEquals("50%", slide("do_greysegmenttransparency", 48));
        assertEquals("Unlit segment transparency 50%", summary("do_greysegmenttransparency"));
    }

    @Test
    public void listSummariesNameTheStoredChoiceWhenSettingsOpen() {
        // The stored strings are entry values such as "62", not list positions, and the summaries
        // must map them back to names. commit writes synchronously, so the values are in place
        // before the activity is rebuilt.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("do_updaterate", "62").putString("do_channelsspectrum", "4")
                .putString("do_spiralwavespeed", "1").putString("do_waveformblocksize", "0").commit();
        // A rebuild is needed because the first activity set its summaries when it was created.
        settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        assertEquals("Update rate: slow, faster uses more battery", summary("do_updaterate"));
        assertEquals("4 channels on the vertical spectrum", summary("do_channelsspectrum"));
        assertEquals("Spiral wave speed: slow", summary("do_spiralwavespeed"));
        assertEquals("Waveform blocks off", summary("do_waveformblocksize"));
    }
}
