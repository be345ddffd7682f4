/*
 * Activity that shows the activity_musicvu layout and inflates the matching options menu, with no
 * other behaviour.
 */
package com.draravio.musicvu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class MusicVU extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicvu);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        getMenuInflater().inflate(R.menu.activity_musicvu, menu);
        return true;
    }
}
