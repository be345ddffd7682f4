/*
 * List preference whose dialog shows a summary line under each entry, read from the entrySummaries
 * XML attribute and rendered by SummaryArrayAdapter with the saved entry's index marked.
 */
package com.draravio.musicvu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceWithSummary extends ListPreference {
    private CharSequence[] entrySummaries;

    public ListPreferenceWithSummary(Context context) {
        this(context, null);
    }

    public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs may be null when the one-argument constructor is used.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ListPreferenceWithSummary, 0, 0);
        // Summaries are null if the attribute was not set.
        this.entrySummaries = array.getTextArray(R.styleable.ListPreferenceWithSummary_entrySummaries);
        array.recycle();
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // All three arrays are required, but a missing one only fails when the dialog is built,
        // not at construction.
        if (getEntries() == null || getEntryValues() == null || this.entrySummaries == null) {
            throw new IllegalStateException("ListPreferenceWithSummary requires entries, summaries, and entryValues arrays.");
        }
        // With nothing saved, the default "xxx" is looked up; unless an entry value equals it,
        // findIndexOfValue returns -1, which is passed on as the selected index.
        int clickedDialogEntryIndex = findIndexOfValue(getSharedPreferences().getString(getKey(), "xxx"));
        // The summary adapter goes onto the builder first; super then applies ListPreference's own
        // dialog setup to the same builder.
        builder.setAdapter(new SummaryArrayAdapter(getContext(), R.layout.select_dialog_singlechoice_with_summary, clickedDialogEntryIndex, getEntries(), this.entrySummaries), this);
        super.onPrepareDialogBuilder(builder);
    }
}
