/*
 * List preference that, whenever its dialog closes, passes the saved value as an int to the
 * hosting PreferencesFromXml activity to refresh the channels summary.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceChannelsSpectrum extends ListPreference {
    private Context context;

    public ListPreferenceChannelsSpectrum(Context context) {
        super(context);
        this.context = context;
    }

    public ListPreferenceChannelsSpectrum(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Runs after super stores any choice; a context of another type or a non-numeric value is
        // ignored silently.
        try {
            ((PreferencesFromXml) this.context).updateChannelsSummary(Integer.parseInt(getValue()));
        } catch (Exception e) {
        }
    }
}
