package com.draravio.musicvu;

import android.content.Context;
import android.util.AttributeSet;

//
// Same as SeekBarPreference, but reports progress to the background transparency summary
//
public class SeekBarPreferenceBg extends SeekBarPreference {

  /**
   * Only the summary target differs; all reading and persisting comes from SeekBarPreference.
   */
  public SeekBarPreferenceBg(Context context, AttributeSet attrs) {
    super(context, attrs);
    }

  @Override
  protected void saveProgress(int progress) {
    ((PreferencesFromXml)context).updateBackgroundTransparencySummary(progress);
    }

  }
