/*
 * Checks the colour preferences of the settings screen: picking, copying to all meters, presets,
 * resets, export and import. Each meter keeps three colours, stored under its key prefix with the
 * suffixes 0, 1 and 2. A test clicks a preference, pumps the main looper so any dialog appears,
 * and confirms through the positive button. It then reads the stored ints and the vertical
 * widget's static paints. The field initialisers build a fresh settings activity for each test.
 */
package com.draravio.musicvu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ColorsTest {
    /**
     * The three colours each meter holds before any change, in suffix order 0, 1, 2.
     */
    private static final int[] DEFAULTS = {0xFF14DC14, 0xFFF9CF00, 0xFFF00000};
    /**
     * The colour key prefix of each of the eight meters that copy and presets must reach.
     */
    private static final String[] METERS = {"do_circcolor", "do_circsweepcolor", "do_circwavecolor",
        "do_horizsweepcolor", "do_vertspectcolor", "do_spiralwavecolor", "do_vertcolor", "do_vertsweepcolor"};

    private final PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

    /**
     * Returns the latest dialog, or null when the click showed none. The looper must run first for
     * the dialog to appear.
     */
    private AlertDialog click(String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A missing key reads as 0, so a removed colour shows up as 0 instead of failing.
     */
    private int[] colors(String meter) {
        return new int[] {prefs.getInt(meter + "0", 0), prefs.getInt(meter + "1", 0), prefs.getInt(meter + "2", 0)};
    }

    /**
     * Reads the static paints array by reflection. The index is the level, 0 to 2, and in these
     * tests it follows do_vertcolor.
     */
    private static int verticalWidgetColor(int level) {
        Paint[] paints = ReflectionHelpers.getStaticField(MusicVUAppWidgetProviderVertical.class, "paints");
        return paints[level].getColor();
    }

    /**
     * Steps from the dialog's custom view to the container of its rows. In the export and import
     * dialogs, row 0 is the file name field and row 1 is the file list.
     */
    private static View selectorRow(AlertDialog selector, int row) {
        return ((ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(row);
    }

    @Test
    public void pickedColourIsCopiedToAllMetersAfterConfirmingAndOneMeterResets() {
        // A touch at x=1, halfway down the hue bar, sets a hue away from the default, which the
        // next assertion checks.
        AlertDialog picker = click("do_circcolor0");
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long now = SystemClock.uptimeMillis();
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, hue.getHeight() / 2f, 0));
        ok(picker);
        int picked = prefs.getInt("do_circcolor0", 0);
        assertNotEquals(DEFAULTS[0], picked);

        AlertDialog confirm = click("do_circcopycolors");
        // Before OK the copy only asks; nothing has changed yet.
        assertArrayEquals(DEFAULTS, colors("do_vertcolor"));
        ok(confirm);
        for (String meter : METERS) {
            // Only colour 0 was picked, so every meter ends with the picked colour followed by the
            // two defaults.
            assertArrayEquals(meter, new int[] {picked, DEFAULTS[1], DEFAULTS[2]}, colors(meter));
        }
        assertEquals(picked, verticalWidgetColor(0));

        // There is no ok call: resetting one meter happens on the click, without confirmation, and
        // leaves the other meters at the copied colours.
        click("do_vertresetcolors");
        assertArrayEquals(DEFAULTS, colors("do_vertcolor"));
        assertEquals(DEFAULTS[0], verticalWidgetColor(0));
        assertEquals(picked, colors("do_circsweepcolor")[0]);
    }

    @Test
    public void presetsAndResetAllAskThenRecolourEveryMeter() {
        Set<String> schemes = new HashSet<>();
        for (String key : new String[] {"do_preset1allcolors", "do_preset2allcolors", "do_preset3allcolors",
                "do_preset4allcolors", "do_preset5allcolors", "do_preset6allcolors", "do_resetallcolors"}) {
            // Reading the colours before OK shows that each preset and reset asks first and
            // changes nothing until confirmed.
            int[] before = colors("do_vertsweepcolor");
            AlertDialog confirm = click(key);
            assertArrayEquals(key, before, colors("do_vertsweepcolor"));
            ok(confirm);
            int[] scheme = colors("do_circcolor");
            for (String meter : METERS) {
                assertArrayEquals(key + " " + meter, scheme, colors(meter));
            }
            assertEquals(key, scheme[2], verticalWidgetColor(2));
            // Set.add returns false on a repeat, so each of the seven schemes must differ from
            // every earlier one.
            assertTrue(key, schemes.add(scheme[0] + "/" + scheme[1] + "/" + scheme[2]));
        }
        // The last key is reset-all, so the loop ends at the defaults.
        assertArrayEquals(DEFAULTS, colors("do_vertcolor"));
    }

    @Test
    public void exportedColoursImportIntoAnotherMeter() throws Exception {
        // After preset 1, resetting the circular meter makes its colours differ from the vertical
        // meter's, so the import below visibly changes something.
        ok(click("do_preset1allcolors"));
        click("do_circresetcolors");
        AlertDialog selector = click("do_circexportcolors");
        ((EditText) selectorRow(selector, 0)).setText("mine");
        ok(selector);
        assertEquals("Colors exported to file 'mine.mvc'", ShadowToast.getTextOfLatestToast());
        File file = new File(Environment.getExternalStorageDirectory(), "mine.mvc");
        // The file holds the three colours as three serialized Integer objects, in suffix order.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            assertArrayEquals(DEFAULTS, new int[] {(Integer) in.readObject(), (Integer) in.readObject(),
                (Integer) in.readObject()});
        }

        assertNotEquals(DEFAULTS[0], colors("do_vertcolor")[0]);
        selector = click("do_vertimportcolors");
        ((ListView) selectorRow(selector, 1)).performItemClick(null, 0, 0);
        ok(selector);
        assertEquals("Colors imported from file 'mine.mvc'", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(DEFAULTS, colors("do_vertcolor"));
        // Import also updates the vertical widget's paints, not only the stored ints.
        assertEquals(DEFAULTS[1], verticalWidgetColor(1));
    }

    @Test
    public void exportWithAColourMissingAndImportOfAForeignFileFail() throws Exception {
        // With one colour key gone, export stops before showing a dialog, so click answers null.
        prefs.edit().remove("do_circcolor1").commit();
        assertNull(click("do_circexportcolors"));
        assertEquals("Error, could not get all colors", ShadowToast.getTextOfLatestToast());

        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "junk.mvc"))) {
            // Bytes that are not a serialization stream must fail with the read error and leave
            // the colours unchanged.
            out.write("not a colour file".getBytes("UTF-8"));
        }
        AlertDialog selector = click("do_vertimportcolors");
        ((EditText) selectorRow(selector, 0)).setText("junk.mvc");
        ok(selector);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error reading from file"));
        assertArrayEquals(DEFAULTS, colors("do_vertcolor"));

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(Environment.getExternalStorageDirectory(), "other.mvc")))) {
            // A well-formed serialization stream whose object is not a colour.
            out.writeObject(new OtherAppsObject());
        }
        selector = click("do_vertimportcolors");
        ((EditText) selectorRow(selector, 0)).setText("other.mvc");
        ok(selector);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error reading from file"));
        // readObject sets the flag during deserialization, so the import must refuse this class
        // before its content is read.
        assertFalse("only colours are read from a colour file", OtherAppsObject.read);
    }

    /** An object that another app saved; reading it back sets read. */
    static class OtherAppsObject implements Serializable {
        /**
         * Static so the test can see it after the import has handled the file. Nothing resets it.
         */
        static boolean read;

        /**
         * Java serialization calls this private hook while deserializing an instance.
         */
        private void readObject(ObjectInputStream in) {
            read = true;
        }
    }
}
