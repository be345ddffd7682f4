/*
 * Small stand-in, written for this app, for the file selector library, which no
 * registry serves. It lists the external storage folder's files with the given extensions.
 */
package com.samsung.sprc.fileselector;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** File selector dialog over the external storage folder. */
public class FileSelector {
    private final Context context;
    private final FileOperation operation;
    private final OnHandleFileListener listener;
    private final String[] extensions;
    private final String name;

    public FileSelector(Context context, FileOperation operation, OnHandleFileListener listener, String[] extensions, String name) {
        this.context = context;
        this.operation = operation;
        this.listener = listener;
        this.extensions = extensions != null ? extensions : new String[0];
        this.name = name;
    }

    /** Shows the dialog. */
    public void show() {
        final File folder = Environment.getExternalStorageDirectory();
        final List<String> names = new ArrayList<String>();
        File[] files = folder != null ? folder.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                for (String extension : extensions) {
                    if (file.isFile() && file.getName().endsWith(extension)) {
                        names.add(file.getName());
                        break;
                    }
                }
            }
        }
        Collections.sort(names);

        final EditText nameField = new EditText(context);
        nameField.setSingleLine(true);
        nameField.setText(operation == FileOperation.SAVE && name != null ? name : "");
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> nameField.setText(names.get(position)));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(folder != null ? folder.getAbsolutePath() : "")
                .setView(layout)
                .setPositiveButton(operation == FileOperation.SAVE ? "Save" : "Load", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String chosen = nameField.getText().toString().trim();
            if (chosen.isEmpty()) {
                return;
            }
            listener.handleFile(new File(folder, chosen).getAbsolutePath());
            dialog.dismiss();
        });
    }
}
