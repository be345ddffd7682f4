/*
 * Builds the rows of a single-choice list in which each entry has a summary line, and marks the
 * row at checkedIndex as chosen.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

/**
 * Single-choice list adapter whose rows show an entry with its summary below it.
 */
class SummaryArrayAdapter extends ArrayAdapter<CharSequence> {
    private final int layoutResource;
    private final int checkedIndex;
    private final CharSequence[] summaries;

    SummaryArrayAdapter(Context context, int layoutResource, int checkedIndex,
                        CharSequence[] entries, CharSequence[] summaries) {
        super(context, layoutResource, entries);
        this.layoutResource = layoutResource;
        this.checkedIndex = checkedIndex;
        this.summaries = summaries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. The layout must hold a CheckedTextView text1
        // and a TextView text2, or the casts and setText calls fail.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        CheckedTextView title = (CheckedTextView) row.findViewById(android.R.id.text1);
        title.setText(getItem(position));
        title.setChecked(position == checkedIndex);
        TextView summary = (TextView) row.findViewById(android.R.id.text2);
        // Entries past the end of summaries get an empty summary.
        summary.setText(position < summaries.length ? summaries[position] : null);
        return row;
    }
}
