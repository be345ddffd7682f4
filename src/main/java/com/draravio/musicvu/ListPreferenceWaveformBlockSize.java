/*
 * List preference that, whenever its dialog closes, passes the saved value as an int to the
 * hosting PreferencesFromXml activity to refresh the waveform block size summary.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceWaveformBlockSize extends ListPreference {
    private Context context;

    public ListPreferenceWaveformBlockSize(Context context) {
        super(context);
        this.context = context;
    }

    public ListPreferenceWaveformBlockSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Runs after super stores any choice; a context of another type or a non-numeric value is
        // ignored silently.
        try {
            ((PreferencesFromXml) this.context).updateWaveformBlockSizeSummary(Integer.parseInt(getValue()));
        } catch (Exception e) {
        }
    }
}
