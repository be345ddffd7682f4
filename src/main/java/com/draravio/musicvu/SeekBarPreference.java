/*
 * Provides a dialog preference with an integer seek bar whose value is shown and saved rounded to
 * the nearest multiple of 5. The constructor reads the title, message, suffix, default and max
 * from android-namespace XML attributes, preferring a string resource over a literal value.
 * onCreateDialogView builds the layout and loads the persisted string value. showDialog then
 * replaces the positive button's click handler with onClick, which persists the rounded value,
 * hands it to saveProgress and the change listener, and closes the dialog itself. saveProgress is
 * overridden to send the value to a different summary in the hosting PreferencesFromXml activity.
 */
package com.draravio.musicvu;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
  {
  private SeekBar    seekBar;
  private TextView   valueView;
  private TextView   messageView;
  /**
   * The seek bar position applied whenever the dialog view is built or bound.
   */
  private int currentValue = 0;

  private String suffixText;
  private String dialogTitleText;
  private String dialogMessageText;

  private int    maxValue;
  private int    defaultValue;

  /**
   * Used to build views and cast to PreferencesFromXml by saveProgress.
   */
  protected Context   context;

  public SeekBarPreference(Context context, AttributeSet attrs)
    {super(context, attrs);

     this.context = context;

     // A resource id of 0 means the attribute is a literal or absent; an absent attribute leaves
     // the text null, which onCreateDialogView checks.
     int id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogTitle", 0);
     dialogTitleText   = (id == 0 ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android",   "dialogTitle") : context.getString(id));

     id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
     dialogMessageText = (id == 0 ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage") : context.getString(id));

     id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
     suffixText        = (id == 0 ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text") : context.getString(id));

     defaultValue      = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
     // The max falls back to 100 and the default to 0 when the attributes are missing.
     maxValue          = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

  //
  // Overridden by SeekBarPreferenceBg to report to a different summary
  //
  protected void saveProgress(int progress) {
    ((PreferencesFromXml)context).updateGreySegmentSummary(progress);
    }

  @Override
  protected void onBindDialogView(View v)
    {super.onBindDialogView(v);

     seekBar.setMax(maxValue);
     seekBar.setProgress(currentValue);
    }

  @Override
  public void onClick(View v)
    {// round to nearest multiple of 5
     // E.g. progress 47 gives 49/5*5 = 45 and 48 gives 50.
     int rounded = (seekBar.getProgress() + 2) / 5 * 5;
     // Stored as a string, so every reader parses it back with Integer.parseInt.
     if (shouldPersist())
       persistString("" + rounded);

     // Exceptions from saveProgress, including a failed cast of the context, are ignored, so the
     // listener still runs and the dialog still closes.
     try { saveProgress(rounded); } catch (Exception e) { }

     callChangeListener(rounded);

     // Manual dismissal is required because showDialog replaced the button's default handler.
     AlertDialog ad = (AlertDialog) getDialog();
     ad.dismiss();
    }

  @Override
  protected View onCreateDialogView()
    {LinearLayout.LayoutParams params;
     LinearLayout layout = new LinearLayout(context);

     layout.setOrientation(LinearLayout.VERTICAL);
     layout.setPadding(12,12,12,12);

     if (dialogTitleText != null) setDialogTitle(dialogTitleText);

     messageView = new TextView(context);
     if (dialogMessageText != null) messageView.setText(dialogMessageText);

     messageView.setPadding(6, 0, 6, 12);
     layout.addView(messageView);

     valueView = new TextView(context);
     valueView.setGravity(Gravity.CENTER_HORIZONTAL);
     valueView.setTextSize(28);
     params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
     layout.addView(valueView, params);

     seekBar = new SeekBar(context);
     seekBar.setOnSeekBarChangeListener(this);
     layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

     // Reads the stored value each time the view is built, falling back to the XML default when
     // nothing is stored.
     if (shouldPersist())
       currentValue = Integer.parseInt(getPersistedString("" + defaultValue));

     seekBar.setMax(maxValue);
     seekBar.setProgress(currentValue);

     // A step of 5 matches the rounding shown in valueView.
     int keyProgressIncrement = 5;   // in sync with rounding on TextView
     seekBar.setKeyProgressIncrement(keyProgressIncrement);

     return layout;
    }

  @Override
  public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
    // E.g. 2 shows 0 and 3 shows 5, the same rounding onClick saves.
    int printedvalue = (newValue + 2) / 5 * 5;    // round to nearest multiple of 5, roughly
    String t = String.valueOf(printedvalue);
    // The suffix is appended with no space.
    valueView.setText(suffixText == null ? t : t + suffixText);
    }

  @Override
  protected void onSetInitialValue(boolean restore, Object defaultValue)
    {super.onSetInitialValue(restore, defaultValue);
     if (restore)
       currentValue = shouldPersist() ? Integer.parseInt(getPersistedString("" + this.defaultValue)) : 0;
     else
       currentValue = (Integer) defaultValue;
    }

  @Override public void onStartTrackingTouch(SeekBar seek)
    {    }

  @Override public void onStopTrackingTouch(SeekBar seek)
    {    }

  @Override
  public void showDialog(Bundle state)
    {super.showDialog(state);

     // The button exists only after super.showDialog has created the dialog, so the listener can
     // be replaced only here.
     Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
     positiveButton.setOnClickListener(this);
    }
  }
