/*
 * Runs the widget's settings screen: it builds the preference list from XML, drops entries that do
 * not apply, fills summaries from MusicVUAppWidgetProvider's static values and binds click
 * handlers for colour resets, copies, presets, file export and import, and the premium unlock.
 * Trial state comes from checkTrial, which reconciles a timestamp kept both in shared preferences
 * and in a checksummed file on external storage. Permissions run as a chain: audio is requested
 * two seconds after onCreate, its result requests storage, and a storage grant runs checkTrial.
 * Billing starts in onCreate; the inventory query and purchase callbacks both set the static
 * unlocked flag.
 */
package com.draravio.musicvu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.draravio.musicvu.billing.BillingHelper;
import com.draravio.musicvu.billing.BillingResult;
import com.draravio.musicvu.billing.Inventory;
import com.draravio.musicvu.billing.Purchase;
import com.samsung.sprc.fileselector.FileOperation;
import com.samsung.sprc.fileselector.FileSelector;
import com.samsung.sprc.fileselector.OnHandleFileListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.List;
import java.util.Random;
import java.util.zip.Adler32;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

/**
 * The static fields below belong to the class rather than to one screen, so unlock and trial state
 * outlive an activity instance and are read through the static accessors while no screen is open.
 */
public class PreferencesFromXml extends PreferenceActivity  {

    /**
     * Used as the file filter for both the save and the load dialog; exportColors appends the same
     * suffix when the chosen name lacks it.
     */
    private static final String[] fileExtensions = {".mvc"};
    private SharedPreferences sharedPreferences;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; every
     * delayed step in this class (title reset, permission requests) goes through it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Set just before requestPermissions; onRequestPermissionsResult subtracts it from the current
     * time and shows a rationale toast only when more than 500 ms passed.
     */
    private long permissionRequestTime;
    /**
     * Static handle to the live screen, assigned as the last step of onCreate and cleared first in
     * onDestroy, so it is null whenever no screen exists.
     */
    static PreferencesFromXml instance;
    /**
     * Only ever cleared in this class; onResume re-requests the audio permission two seconds later
     * whenever it reads true.
     */
    static boolean permissionPending = false;
    /**
     * Set only through setBusy; while true, billing failure toasts are suppressed and the
     * inventory callback disposes the billing helper after it finishes.
     */
    private boolean busy = false;
    /**
     * Persisted as "isunlocked" by setPremiumUnlocked, but setUnlocked changes it without writing
     * preferences.
     */
    private static boolean unlocked = false;
    private static boolean trialActive = false; // if trial is not unlocked, this indicates whether trial is active
    /**
     * Written only by checkTrial and read by updateUnlockPreference; it has meaning only while
     * trialActive is true.
     */
    private static long trialRemainingSecs = 0L;
    /**
     * Raised when checkTrial starts a brand-new trial and consumed by showTrialNotice, so the
     * notice appears at most once per new trial.
     */
    private static boolean trialNoticePending = false;
    /**
     * Assigned in initBilling; the billing callbacks build their toasts from it.
     */
    private Context context;
    private Random random = new Random();
    /**
     * Empty until startUnlockPurchase stores a fresh random value; verifyPurchase compares each
     * returned purchase against it.
     */
    private String purchasePayload = "";
    /**
     * Null before initBilling and after disposeBilling; every billing callback checks it first and
     * returns when it is null.
     */
    private BillingHelper billingHelper;

    /**
     * Changes the static flag only; unlike setPremiumUnlocked it neither writes "isunlocked" nor
     * refreshes the unlock preference.
     */
    static void setUnlocked(boolean b) { unlocked = b; }

    /**
     * Writes "isunlocked" only when the value actually changes, using commit so the write is
     * finished before returning, then always refreshes the unlock entry; sharedPreferences must be
     * set before a change arrives.
     */
    private void setPremiumUnlocked(boolean unlock) {
        boolean wasUnlocked = unlocked;
        unlocked = unlock;
        if (unlocked != wasUnlocked) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isunlocked", unlocked);
            editor.commit();
        }
        updateUnlockPreference();
    }

    /**
     * Serialises the value (autoboxed to Long) with Java serialization and returns the Adler-32 of
     * those bytes, a number from 0 to 2^32-1; the same value always gives the same result, which
     * is what lets readSerial recheck what writeSerial stored.
     */
    public static long checksum(long value) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        long checksumValue = 0;
        try {
            out = new ObjectOutputStream(baos);
            out.writeObject(value);
            byte[] bytes = baos.toByteArray();

            Adler32 checksumAdler32 = new Adler32();
            checksumAdler32.reset();
            checksumAdler32.update(bytes);
            checksumValue = checksumAdler32.getValue();
        } finally {
            if (out != null) {
                out.close();
            }
            baos.close();
        }
        return checksumValue;
    }

    // check and update trial status
    static boolean checkTrial(Context context, SharedPreferences sharedPreferences, boolean updateTrial) {
        // The result is copied to trialActive at the end; the early returns below leave
        // trialActive as it was and report false.
        boolean trialMode = false;
        if (sharedPreferences == null)
            return trialMode;
        do {
            // Without the storage permission the serial file cannot be read, so the previous
            // trialActive value is kept rather than forced to false.
            if (context == null || context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                // trial status stays unchanged without storage permission
                return trialMode;
            }

            Time time = new Time();
            time.setToNow();
            // Time.toMillis gives milliseconds since the epoch; dividing by 1000 puts now in the
            // same seconds unit as the stored serials.
            long now = time.toMillis(false) / 1000; // => secs since 1/1/1970
            // 60 * 60 * 24 * 7 = 604800 seconds; a serial is in the trial window when its age lies
            // in [0, 604800).
            final long sevenDaysInSecs = 60 * 60 * 24 * 7;
            // serial0 is 0 when the preference is absent; serial from readSerial is 0 when the
            // file is missing, 1 when it is unreadable or fails its checksum, otherwise the stored
            // timestamp.
            long serial0 = sharedPreferences.getLong("serial", 0L);
            long serial = readSerial();
            // An age comes out negative when a stored timestamp lies in the future; every window
            // check below then fails.
            long serialAge0 = now - serial0;
            long serialAge = now - serial;

            // Neither copy exists and the caller allows an update: both copies get now, the full
            // 604800 seconds remain and the notice is flagged. With updateTrial false the same
            // state drops into the next branch and ends in the fall-through log with no trial.
            if (serial == 0 && serial0 == 0 && updateTrial) {
                saveSerial(sharedPreferences, now);
                writeSerial(now);
                trialNoticePending = true;
                trialMode = true;
                trialRemainingSecs = sevenDaysInSecs;
            } else if (serial != 0 || serial0 <= 0) {
                // Preference missing but file valid: the preference is rebuilt from the file.
                // Example: a file stamp 172800 s old leaves 604800 - 172800 = 432000 s, which is
                // five days.
                if (serial0 == 0 && serial > 1) {
                    saveSerial(sharedPreferences, serial);
                    if (serialAge >= 0 && serialAge < sevenDaysInSecs) {
                        trialMode = true;
                        trialRemainingSecs = sevenDaysInSecs - serialAge;
                    }
                } else if (serial0 > 0 && serial > 1) {
                    if (serialAge0 >= 0 && serialAge0 < sevenDaysInSecs) {
                        if (serialAge >= 0 && serialAge < sevenDaysInSecs) {
                            trialMode = true;
                            trialRemainingSecs = sevenDaysInSecs - ((serialAge > serialAge0) ? serialAge : serialAge0);
                        }
                    }
                } else {
                    // Reached when the file is damaged (serial 1), when serial0 is negative, or
                    // when both are 0 with updateTrial false; trialMode stays false.
                    Log.d("MusicVU Preferences", "Trial check fell through");
                }
            } else {
                // File missing but the preference holds a positive stamp: the file is rebuilt from
                // it, and the trial counts only when that write succeeds and the stamp is in the
                // window.
                if (writeSerial(serial0)) {
                    if (serialAge0 >= 0 && serialAge0 < sevenDaysInSecs) {
                        trialMode = true;
                        trialRemainingSecs = sevenDaysInSecs - serialAge0;
                    }
                }
            }
        } while (false);
        // Only reached on the normal path, never after the early returns above.
        trialActive = trialMode;
        return trialMode;
    }

    /**
     * The pending flag is cleared before the unlock and trial checks, so a suppressed notice is
     * dropped rather than kept for later.
     */
    private void showTrialNotice() {
        if (!trialNoticePending) {
            return;
        }
        trialNoticePending = false;
        if (unlocked || !trialActive) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.trial_notice_title));
        alertDialog.setMessage(getResources().getString(R.string.trial_notice_message));
        // The listener does nothing; the button's default behaviour dismisses the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Returns 0 when the file does not exist, 1 on any other read failure or checksum mismatch,
     * otherwise the stored value; callers treat anything above 1 as a real timestamp.
     */
    private static long readSerial() {
        long serialNum = 1L; // indicates exception or serial number not found
        // The file sits at the root of external storage, which is why checkTrial requires the
        // storage permission first.
        File filename = new File(android.os.Environment.getExternalStorageDirectory(), ".mvsecure");
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(filename));
            // Expects exactly two Long objects, value then checksum, in the order writeSerial
            // writes them; a wrong type fails the cast and ends in the generic catch, yielding 1.
            Long l = (Long) in.readObject();
            Long checksumValue = (Long) in.readObject();
            // checksum returns a primitive long, so the stored Long is unboxed and compared by
            // value.
            if (checksum(l) == checksumValue) {
                serialNum = l;
            }
        } catch (FileNotFoundException e) {
            serialNum = 0L;
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
        }
        return serialNum;
    }

    /**
     * Overwrites the file with the value followed by its checksum and returns true once flushed;
     * any failure returns false, and errors on close are ignored.
     */
    private static boolean writeSerial(long serialNum) {
        File filename = new File(android.os.Environment.getExternalStorageDirectory(), ".mvsecure");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(filename));
            out.writeObject(serialNum);
            long sum = checksum(serialNum);
            out.writeObject(sum);
            out.flush();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * commit writes synchronously; nothing happens when no preferences object is given.
     */
    private static void saveSerial(SharedPreferences sharedPreferences, long serialNum) {
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("serial", serialNum);
        editor.commit();
    }

    /**
     * Greys out the entry once unlocked; otherwise adds the days left when a trial runs. If
     * "do_unlock" is absent, findPreference returns null and the exception is swallowed.
     */
    private void updateUnlockPreference() {
        try {
            Preference preference = findPreference("do_unlock");
            preference.setEnabled(!unlocked);
            if (unlocked) {
                preference.setTitle(R.string.title_unlock_preference2);
                preference.setSummary(R.string.summary_unlock_preference2);
            } else {
                String suffix = "";
                if (trialActive) {
                    // Ceiling division by 86400: 1 s gives 1 day, 86400 s gives 1, 86401 s gives
                    // 2, and the full 604800 s gives 7.
                    long daysRemaining = (trialRemainingSecs + (60 * 60 * 24 - 1)) / (60 * 60 * 24);
                    suffix = "\n(" + daysRemaining + ((daysRemaining == 1) ? " day" : " days") + " remaining in trial)";
                }
                preference.setTitle(R.string.title_unlock_preference);
                preference.setSummary(getResources().getText(R.string.summary_unlock_preference) + suffix);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears permissionPending first. Below API 23, or when the app targets below 23, it returns
     * without calling onRequestPermissionsResult, so the audio-to-storage chain stops here.
     */
    private void requestPermission(final String permission, int rationaleResource, final int requestCode) {
        permissionPending = false;
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (getApplicationContext().getApplicationInfo().targetSdkVersion < 23) {
            return;
        }
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // When the permission is missing, the rationale toast is shown first and the system
            // request follows 5000 ms later from the runnable below.
            Toast toast = Toast.makeText(getBaseContext(), rationaleResource, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= 23) {
                            // The time is taken right before the request so the result handler can
                            // measure how quickly the answer came back.
                            permissionRequestTime = System.currentTimeMillis();
                            requestPermissions(new String[]{permission}, requestCode);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, 5000);
        } else {
            // When already granted, request codes 1 and 2 get a synthetic granted result so the
            // chain continues at once; higher codes get nothing.
            if (requestCode <= 2) {
                // A null permissions array is acceptable because onRequestPermissionsResult reads
                // only grantResults.
                onRequestPermissionsResult(requestCode, null, new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }
    }

    /**
     * Returns the manifest versionName, or an empty string when the package lookup fails.
     */
    private String getAppVersion() {
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MusicVU Preferences", "Name not found: " + e.toString(), e);
        }
        return versionName;
    }

    /**
     * Nulling the field makes pending billing callbacks return at their null checks; a second call
     * does nothing.
     */
    private void disposeBilling() {
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    static boolean isUnlocked() { return unlocked; }

    /**
     * trialActive reflects the last checkTrial run that got past its permission check.
     */
    static boolean isTrialOrUnlocked() { return unlocked || trialActive; }

    /**
     * API 30 and above get a separate rationale text from older releases.
     */
    private int getAudioPermissionRationale() {
        if (Build.VERSION.SDK_INT >= 30) {
            return R.string.warning_record_audio_perm_A11;
        } else {
            return R.string.warning_record_audio_perm;
        }
    }

    public void setBusy(boolean busy) { this.busy = busy; }

    /**
     * Billing failure toasts appear only when this is true, that is, not busy and not unlocked.
     */
    public boolean isLockedAndIdle() {
        return !busy && !unlocked;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: provider preferences are prepared before the summaries read its
        // static fields, the XML is loaded before any findPreference, and instance is published
        // last.
        super.onCreate(savedInstanceState);

        MusicVUAppWidgetProvider.initPreferences(this, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        addPreferencesFromResource(R.xml.preferences);

        // Below API 23 the microphone entry is removed from its category; a missing entry or
        // category is only logged.
        if (Build.VERSION.SDK_INT < 23) {
            // remove useMicrophone preference
            try {
                Preference preference = findPreference("do_usemicrophone");
                PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference("category_basic_functions");
                preferenceGroup.removePreference(preference);
            } catch (Exception e) {
                Log.e("MusicVU Preferences", "Exception removing usemicrophone preference");
            }
        }

        // Each check resolves an explicit activity intent; if either package answers, the
        // SoundWire category is emptied and then removed from the screen.
        boolean swInstalled = isPackageInstalled(this, "com.draravio.SoundWireFree", "com.draravio.SoundWire.SoundWire")
                || isPackageInstalled(this, "com.draravio.SoundWire", "com.draravio.SoundWire.SoundWire");
        if (swInstalled) {
            // remove SoundWire preferences
            try {
                PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference("category_soundwire");
                preferenceGroup.removeAll();
                PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("all_preferences");
                preferenceScreen.removePreference(findPreference("category_soundwire"));
            } catch (Exception e) {
                Log.e("MusicVU Preferences", "Exception configuring SoundWire preferences");
            }
        }

        // Each summary is filled from the current MusicVUAppWidgetProvider value so the list shows
        // live settings on open.
        updateBackgroundTransparencySummary(MusicVUAppWidgetProvider.backgroundTransparency);
        updateGreySegmentSummary(MusicVUAppWidgetProvider.greySegmentTransparency);
        updateChannelsSummary(MusicVUAppWidgetProvider.spectrumChannels);
        updateUpdateRateSummary(MusicVUAppWidgetProvider.updateRate);
        updateSpiralWaveSpeedSummary(MusicVUAppWidgetProvider.spiralWaveSpeed);
        updateWaveformBlockSizeSummary(MusicVUAppWidgetProvider.waveformBlockSize);
        setColorClickListeners();
        updateUnlockPreference();

        // Setup runs asynchronously; the unlock state changes later through inventoryListener.
        initBilling(this);

        // show the app version in the title for a short time
        setTitle(getResources().getString(R.string.preferences_from_xml) + "  v" + getAppVersion());

        // restore the title and check the RECORD_AUDIO permission (request code 1) after a delay
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // After two seconds the version suffix is removed from the title, the
                    // permission chain starts with the audio request (code 1), and any pending
                    // trial notice is shown.
                    setTitle(getResources().getString(R.string.preferences_from_xml));
                    requestPermission(Manifest.permission.RECORD_AUDIO, getAudioPermissionRationale(), 1);
                    showTrialNotice();
                } catch (Exception ignored ) {}
            }
        }, 2000);

        // Published only after the screen is fully built.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before anything else so no caller reaches a screen being torn down; a billing
        // disposal failure is logged rather than thrown.
        instance = null;
        super.onDestroy();
        try {
            disposeBilling();
        } catch (Exception e) {
            Log.w("MusicVU Preferences", "IAB helper destroy failed: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For the synthetic call from requestPermission this value is not meaningful, but that
        // call always passes a grant, so the timing branch is never reached.
        long rt = System.currentTimeMillis() - permissionRequestTime;
        permissionPending = false;
        // request code 1: record audio, request code 2: write external storage
        if (requestCode == 1) {
            // Stays 0 on a grant or a quick refusal; becomes 4000 ms when the rationale toast is
            // shown, so the storage request waits for it.
            int delay = 0;
            // The length check covers an empty result array before element 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
            } else {
                // Refusals answered within 500 ms of the request get no toast.
                if (rt > 500) {
                    Toast toast = Toast.makeText(getBaseContext(), getAudioPermissionRationale(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    delay = 4000;
                }
            }
            // The storage request (code 2) follows whether or not audio was granted.
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.warning_write_ext_storage_perm
                                , 2);
                    } catch (Exception ignored) {}
                }
            }, delay);
        } else if (requestCode == 2) {
            // Storage granted: the trial is checked with updateTrial true, so a first run starts
            // the trial; the unlock entry and notice then reflect it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkTrial(this, sharedPreferences, true);
                updateUnlockPreference();
                showTrialNotice();
            } else {
                // As with audio, only a refusal slower than 500 ms shows the rationale toast.
                if (rt > 500) {
                    Toast toast = Toast.makeText(getBaseContext(), R.string.warning_write_ext_storage_perm, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Two seconds after each resume the audio request is retried, but only when something has
        // left permissionPending true.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (permissionPending)
                        requestPermission(Manifest.permission.RECORD_AUDIO, getAudioPermissionRationale(), 1);
                } catch (Exception ignored) {}
            }
        }, 2000);

    }

    /**
     * Each summary updater swallows its errors and logs them, so a missing entry never stops
     * onCreate. Example: 40 gives the summary text followed by " 40%".
     */
    void updateBackgroundTransparencySummary(int percent) {
        try {
            Preference preference = findPreference("do_backgroundtransparency");
            preference.setSummary(getResources().getString(R.string.summary_backgroundtransparency_preference) + " " + percent + "%");
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception updating backgroundtransparency summary text");
        }
    }

    void updateChannelsSummary(int channelsnum) {
        try {
            Preference preference = findPreference("do_channelsspectrum");
            preference.setSummary(channelsnum + " " + getResources().getString(R.string.summary_channelsspectrum_preference));
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception updating channelsspectrum summary text");
        }
    }

    void updateGreySegmentSummary(int percent) {
        try {
            Preference preference = findPreference("do_greysegmenttransparency");
            preference.setSummary(getResources().getString(R.string.summary_greysegmenttransparency_preference) + " " + percent + "%");
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception updating greysegmenttransparency summary text");
        }
    }

    /**
     * Maps the stored number to its display name through parallel value and name arrays; if "2"
     * sits at index 1 of the values, the name at index 1, lower-cased, is used, and an unmatched
     * value shows as the raw number.
     */
    void updateSpiralWaveSpeedSummary(int speed) {
        try {
            String speedName = ""+speed;
            String[] speedValues = getResources().getStringArray(R.array.entryvalues_spiralwavespeed_preference);
            String[] speedNames = getResources().getStringArray(R.array.entries_spiralwavespeed_preference);
            // Both array lengths bound the loop, so arrays of different length never index past
            // the shorter one.
            for (int index = 0; index < speedValues.length && index < speedNames.length; ++index) {
                if (speedName.equals(speedValues[index])) {
                    speedName = speedNames[index].toLowerCase();
                    break;
                }
            }
            Preference preference = findPreference("do_spiralwavespeed");
            preference.setSummary(getResources().getString(R.string.summary_spiralwavespeed_preference) + " " + speedName);
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception updating spiralwavespeed summary text");
        }
    }

    /**
     * Uses the same value-to-name lookup as the spiral speed, then appends a second fixed text
     * after a comma.
     */
    void updateUpdateRateSummary(int updateRate) {
        try {
            String rateName = ""+updateRate;
            String[] rateValues = getResources().getStringArray(R.array.entryvalues_updaterate_preference);
            String[] rateNames = getResources().getStringArray(R.array.entries_updaterate_preference);
            for (int index = 0; index < rateValues.length && index < rateNames.length; ++index) {
                if (rateName.equals(rateValues[index])) {
                    rateName = rateNames[index].toLowerCase();
                    break;
                }
            }
            Preference preference = findPreference("do_updaterate");
            preference.setSummary(getResources().getString(R.string.summary_updaterate_preference) + " " + rateName + ", " + getResources().getString(R.string.summary_updaterate_preference2));
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception updating updaterate summary text");
        }
    }

    void updateWaveformBlockSizeSummary(int waveformblocksize) {
        try {
            String blockSize;
            // A block size of 0 gets its own summary text instead of the number.
            if (waveformblocksize == 0) {
                blockSize = getResources().getString(R.string.summary2_waveformblocksize_preference);
            } else {
                blockSize = getResources().getString(R.string.summary_waveformblocksize_preference) + " " + waveformblocksize;
            }
            Preference preference = findPreference("do_waveformblocksize");
            preference.setSummary(blockSize);
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception updating waveformblocksize summary text");
        }
    }

    /**
     * Matches only a purchase made with the payload from the latest startUnlockPurchase call in
     * this instance.
     */
    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        return payload.equals(purchasePayload);
    }

    /**
     * Each binding sits in its own try block, so a missing entry skips just that one listener.
     * Every per-meter action passes a key prefix such as "do_circcolor", whose three colours live
     * under the prefix plus "0", "1" and "2".
     */
    void setColorClickListeners() {
        try {
            // The unlock entry starts the purchase flow.
            Preference preference = findPreference("do_unlock");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startUnlockPurchase();
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for unlock");
        }
        try {
            // The reset group restores the default low, medium and high colours for a single
            // meter.
            Preference preference = findPreference("do_circresetcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    resetColors("do_circcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circ color reset");
        }
        try {
            Preference preference = findPreference("do_circsweepresetcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    resetColors("do_circsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circsweep color reset");
        }
        try {
            Preference preference = findPreference("do_circwaveresetcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    resetColors("do_circwavecolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circwave color reset");
        }
        try {
            Preference preference = findPreference("do_horizsweepresetcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    resetColors("do_horizsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for horizsweep color reset");
        }
        try {
            Preference preference = findPreference("do_vertspectresetcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    resetColors("do_vertspectcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vertspect color reset");
        }
        try {
            Preference preference = findPreference("do_spiralwaveresetcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    resetColors("do_spiralwavecolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for spiralwave color reset");
        }
        try {
            Preference preference = findPreference("do_vertresetcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    resetColors("do_vertcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vert color reset");
        }
        try {
            Preference preference = findPreference("do_vertsweepresetcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    resetColors("do_vertsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vertsweep color reset");
        }
        try {
            // The copy group asks for confirmation and then applies this meter's three colours to
            // all eight meters.
            Preference preference = findPreference("do_circcopycolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    copyColors("do_circcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circ color copy");
        }
        try {
            Preference preference = findPreference("do_circsweepcopycolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    copyColors("do_circsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circsweep color copy");
        }
        try {
            Preference preference = findPreference("do_circwavecopycolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    copyColors("do_circwavecolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circwave color copy");
        }
        try {
            Preference preference = findPreference("do_horizsweepcopycolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    copyColors("do_horizsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for horizsweep color copy");
        }
        try {
            Preference preference = findPreference("do_vertspectcopycolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    copyColors("do_vertspectcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vertspect color copy");
        }
        try {
            Preference preference = findPreference("do_spiralwavecopycolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    copyColors("do_spiralwavecolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for spiralwave color copy");
        }
        try {
            Preference preference = findPreference("do_vertcopycolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    copyColors("do_vertcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vert color copy");
        }
        try {
            Preference preference = findPreference("do_vertsweepcopycolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    copyColors("do_vertsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vertsweep color copy");
        }
        try {
            // The export group saves this meter's three colours to a chosen file.
            Preference preference = findPreference("do_circexportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    exportColors("do_circcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circ color export");
        }
        try {
            Preference preference = findPreference("do_circsweepexportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    exportColors("do_circsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circsweep color export");
        }
        try {
            Preference preference = findPreference("do_circwaveexportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    exportColors("do_circwavecolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circwave color export");
        }
        try {
            Preference preference = findPreference("do_horizsweepexportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    exportColors("do_horizsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for horizsweep color export");
        }
        try {
            Preference preference = findPreference("do_vertspectexportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    exportColors("do_vertspectcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vertspect color export");
        }
        try {
            Preference preference = findPreference("do_spiralwaveexportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    exportColors("do_spiralwavecolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for spiralwave color export");
        }
        try {
            Preference preference = findPreference("do_vertexportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    exportColors("do_vertcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vert color export");
        }
        try {
            Preference preference = findPreference("do_vertsweepexportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    exportColors("do_vertsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vertsweep color export");
        }
        try {
            // The import group loads three colours from a chosen file into this meter.
            Preference preference = findPreference("do_circimportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    importColors("do_circcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circ color import");
        }
        try {
            Preference preference = findPreference("do_circsweepimportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    importColors("do_circsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circsweep color import");
        }
        try {
            Preference preference = findPreference("do_circwaveimportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    importColors("do_circwavecolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for circ color import");
        }
        try {
            Preference preference = findPreference("do_horizsweepimportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    importColors("do_horizsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for horizsweep color import");
        }
        try {
            Preference preference = findPreference("do_vertspectimportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    importColors("do_vertspectcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vertspect color import");
        }
        try {
            Preference preference = findPreference("do_spiralwaveimportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    importColors("do_spiralwavecolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for spiralwave color import");
        }
        try {
            Preference preference = findPreference("do_vertimportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    importColors("do_vertcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vert color import");
        }
        try {
            Preference preference = findPreference("do_vertsweepimportcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    importColors("do_vertsweepcolor");
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for vertsweep color import");
        }
        try {
            // Applies the same three defaults as resetColors, but to every meter after
            // confirmation.
            Preference preference = findPreference("do_resetallcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmSetAllColors(0xFF14DC14, 0xFFF9CF00, 0xFFF00000);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for all color reset");
        }
        try {
            // Each preset passes its own low, medium and high colours through the same
            // confirmation dialog.
            Preference preference = findPreference("do_preset1allcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmSetAllColors(0xFF3F59FF, 0xFFD033FF, 0xFFF1F415);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for preset 1");
        }
        try {
            Preference preference = findPreference("do_preset2allcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmSetAllColors(0xFF6A0605, 0xFFDDC400, 0xFFE9E262);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for preset 2");
        }
        try {
            Preference preference = findPreference("do_preset3allcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmSetAllColors(0xFF0EA298, 0xFF3374FF, 0xFFE53C38);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for preset 3");
        }
        try {
            Preference preference = findPreference("do_preset4allcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmSetAllColors(0xFF7E009A, 0xFFF6AA06, 0xFFE53C38);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for preset 4");
        }
        try {
            Preference preference = findPreference("do_preset5allcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmSetAllColors(0xFF1B48D0, 0xFF03B482, 0xFFFF7C00);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for preset 5");
        }
        try {
            Preference preference = findPreference("do_preset6allcolors");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    confirmSetAllColors(0xFF593002, 0xFFF6AA06, 0xFFE53C38);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting click listener for preset 6");
        }
    }

    /**
     * Reads the meter's three stored colours; if any still equals UNCHANGED_COLOR, a toast reports
     * it and no file dialog opens.
     */
    void exportColors(String pKey) {
        if (sharedPreferences == null) {
            return;
        }
        int color0 = sharedPreferences.getInt(pKey + "0", MusicVUAppWidgetProvider.UNCHANGED_COLOR);
        int color1 = sharedPreferences.getInt(pKey + "1", MusicVUAppWidgetProvider.UNCHANGED_COLOR);
        int color2 = sharedPreferences.getInt(pKey + "2", MusicVUAppWidgetProvider.UNCHANGED_COLOR);
        // All three colours must be present, since importColors expects exactly three values in a
        // file.
        if (color0 == MusicVUAppWidgetProvider.UNCHANGED_COLOR || color1 == MusicVUAppWidgetProvider.UNCHANGED_COLOR || color2 == MusicVUAppWidgetProvider.UNCHANGED_COLOR) {
            Toast.makeText(this, "Error, could not get all colors", Toast.LENGTH_LONG).show();
            Log.e("MusicVU Preferences", "Error, could not get all colors for " + pKey);
            return;
        }
        OnHandleFileListener callback = new OnHandleFileListener() {
            @Override
            public void handleFile(String filename) {
                // Only the file name part is tested: "night" becomes "night.mvc", while
                // "night.mvc" stays as it is.
                String suffix = ".mvc";
                if (!new File(filename).getName().endsWith(suffix)) {
                    filename += suffix;
                }

                ObjectOutputStream oos = null;
                try {
                    // FileOutputStream replaces any existing file of that name.
                    oos = new ObjectOutputStream(new FileOutputStream(filename));
                    // Written as three Integer objects in the order low, medium, high, which is
                    // the order importColors reads them back.
                    oos.writeObject(color0);
                    oos.writeObject(color1);
                    oos.writeObject(color2);
                    oos.flush();
                    File file = new File(filename);
                    Toast.makeText(PreferencesFromXml.this, "Colors exported to file '" + file.getName()
                                    + "'", Toast.LENGTH_LONG).show();
                    Log.i("MusicVU Preferences", "Colors exported to file " + filename
                            + " (low, med, high): " + color0 + ", " + color1 + ", " + color2);
                } catch (Exception e) {
                    Toast.makeText(PreferencesFromXml.this, "Error writing to file " + filename,
                            Toast.LENGTH_LONG).show();
                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        // The callback runs only once the user has picked a file in the save dialog.
        FileSelector fd = new FileSelector(this, FileOperation.SAVE,
                callback, fileExtensions, "MusicVU");
        fd.show();
    }

    /**
     * The billing helper sees each result first; only results it does not handle, such as those
     * not from the purchase flow started with code 10001, reach the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // handled by the billing helper
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Remembers the context for billing toasts and loads preferences if onCreate has not yet done
     * so, then starts asynchronous setup; success leads straight to the inventory query.
     */
    void initBilling(android.content.Context context) {
        this.context = context;
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        String text = "NRRYRjZMYgkqhkiT9w0YZJVUZZLXZJ8ZNRRYXgPXZJVZh4WEbAjS4lQ+CM6mvoJyu3NiIT1Q2g7jE0Uh7DhvNoaNbMd4uEmz8Ppa2RaGURfL9ZEo9XO5Mjt78PEjM1UZXOtKOlEIlX7b/HfZMl8YrL31EgpZa8RmH5/TwCCZCEGsGgIDfBBvLVbOuWb1ptWbw0wg717Lz0ampTjcpaDTRZGRYyOasyljM+34O7IJBPENka85IKGdJ4x2Zj0TRUcMkX9X2yuz/AlOAO4BIoaxt4BZM58ZCxPbFF5SBMpmw4iSNsBcLLqEWYmnyki/GsxHPq6KVM7/qgEWpz+8uiugEt8AH/lW1mHQHqSYa3R2vguWfX0jHyrknlBaGNDol8KUdwRWZJZY";
        text = deobfuscate(text);

        billingHelper = new BillingHelper(this.context, text);

        billingHelper.enableDebugLogging(false);

        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                           @Override
                           public void onSetupFinished(BillingResult result) {
                               if (!result.isSuccess()) {
                                   // Setup failures are always logged, but shown to the user only
                                   // when locked and not busy.
                                   if (isLockedAndIdle()) {
                                       Toast.makeText(PreferencesFromXml.this.context, "Music VU: Problem initiating premium meter unlock check: "
                                               + result.getMessage(), Toast.LENGTH_LONG).show();
                                   }
                                   Log.e("MusicVU Preferences", "Problem checking in-app billing status: " + result.getMessage());
                                   return;
                               }
                               // The helper may have been disposed while setup was running.
                               if (billingHelper == null) {
                                   return;
                               }

                               Log.d("MusicVU Preferences", "IAB setup successful. Querying inventory.");
                               billingHelper.queryInventoryAsync(inventoryListener);
                           }
                       });
    }

    /**
     * Called when the inventory query ends; the async flag is cleared first so the helper can
     * start another operation.
     */
    BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (billingHelper == null) {
                return;
            }

            billingHelper.flagEndAsync();
            // A failed query leaves the unlocked flag unchanged.
            if (result.isFailure()) {
                Log.d("MusicVU Preferences", "IAB query inventory failed: " + result.getMessage());
                if (isLockedAndIdle()) {
                    Toast.makeText(PreferencesFromXml.this.context, "Music VU: Problem checking premium meter unlock status: " + result.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Log.d("MusicVU Preferences", "IAB query inventory was successful");

                // does the user own the item?
                boolean knownUnlocked = false;
                // Owning "premium" unlocks; its absence passes false, which locks again and
                // persists that if the flag was set.
                Purchase purchase = inventory.getPurchase("premium");
                if (purchase != null) {
                    knownUnlocked = true;
                }

                setPremiumUnlocked(knownUnlocked);

                Log.d("MusicVU Preferences", "Premium widgets are " + ((unlocked) ? "unlocked" : "locked"));
            }
            // Runs after both success and failure, releasing the helper once the caller is busy.
            if (busy) {
                 disposeBilling();
            }
        }
    };

    /**
     * The chosen file must hold exactly three Integer objects; reading and applying them are
     * handled in separate try blocks so each failure gets its own message.
     */
    void importColors(String pKey) {
        if (sharedPreferences == null) {
            return;
        }
        OnHandleFileListener callback = new OnHandleFileListener() {
            @Override
            public void handleFile(String filename) {
                ObjectInputStream ois = null;
                Integer color0, color1, color2;
                try {
                    ois = new ObjectInputStream(new FileInputStream(filename)) {
                        // A colour file holds three Integers: no other class is read from it.
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // An Integer stream also carries its superclass Number, so both names
                            // are allowed; any other class raises InvalidClassException, which the
                            // outer catch reports as a read error.
                            if (!desc.getName().equals(Integer.class.getName()) && !desc.getName().equals(Number.class.getName())) {
                                throw new InvalidClassException(desc.getName(), "not a color");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    // The order matches exportColors: low, medium, high.
                    color0 = (Integer)ois.readObject();
                    color1 = (Integer)ois.readObject();
                    color2 = (Integer)ois.readObject();
                    // Failures here mean the file was read but the values could not be applied,
                    // for example when a key has no matching colour entry.
                    try {
                        ((AmbilWarnaPreference)findPreference(pKey + "0")).forceSetValue(color0);
                        ((AmbilWarnaPreference)findPreference(pKey + "1")).forceSetValue(color1);
                        ((AmbilWarnaPreference)findPreference(pKey + "2")).forceSetValue(color2);
                        File file = new File(filename);
                        Toast.makeText(PreferencesFromXml.this, "Colors imported from file '" + file.getName()
                                + "'", Toast.LENGTH_LONG).show();
                        Log.i("MusicVU Preferences", "Colors imported from file " + filename
                                + " (low, med, high): " + color0 + ", " + color1 + ", " + color2);
                    } catch (Exception setException) {
                        Log.e("MusicVU Preferences", "Exception setting colors for " + pKey);
                        Toast.makeText(PreferencesFromXml.this, "Error, could not set all colors",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Covers a missing file, a foreign class, a short stream and a failed cast.
                    Toast.makeText(PreferencesFromXml.this, "Error reading from file " + filename,
                            Toast.LENGTH_LONG).show();
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        FileSelector fd = new FileSelector(this, FileOperation.LOAD,
                callback, fileExtensions, "MusicVU");
        fd.show();
    }

    /**
     * Resolves an explicit activity of the given package; at least one match counts as installed.
     */
    public boolean isPackageInstalled(Context context, String packageName, String activityClass) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent();
        intent.setClassName(packageName, activityClass);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Builds a 20-letter lower-case payload ('a' plus 0 to 25 for each letter) and stores it
     * before launching, so purchaseListener can check it. If billingHelper is null or the launch
     * throws, a toast reports the error.
     */
    void startUnlockPurchase() {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < 20; ++index) {
            builder.append((char)(random.nextInt(26) + 'a'));
        }
        purchasePayload = builder.toString();
        try {
            // Request code 10001 is the code whose result onActivityResult hands to the billing
            // helper.
            billingHelper.launchPurchaseFlow(this, "premium",
                    10001, purchaseListener, purchasePayload);
        } catch (Exception e) {
            Toast.makeText(this, "Error purchasing: " + e.getMessage()
                    + " (check your Google account login)", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK applies the three colours to all eight meters through setColors; Cancel changes nothing.
     */
    void confirmSetAllColors(final int colorLow, final int colorMed, final int colorHigh) {

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Please Confirm");
        alertDialog.setMessage("Update all meter colors?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setColors("do_circcolor", colorLow, colorMed, colorHigh);
                        setColors("do_circsweepcolor", colorLow, colorMed, colorHigh);
                        setColors("do_circwavecolor", colorLow, colorMed, colorHigh);
                        setColors("do_horizsweepcolor", colorLow, colorMed, colorHigh);
                        setColors("do_vertspectcolor", colorLow, colorMed, colorHigh);
                        setColors("do_spiralwavecolor", colorLow, colorMed, colorHigh);
                        setColors("do_vertcolor", colorLow, colorMed, colorHigh);
                        setColors("do_vertsweepcolor", colorLow, colorMed, colorHigh);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Copies one meter's colours to all meters via the confirmation dialog; unlike export, missing
     * colours are only logged.
     */
    void copyColors(String pKey) {
        if (sharedPreferences == null) {
            return;
        }
        int color0 = sharedPreferences.getInt(pKey + "0", MusicVUAppWidgetProvider.UNCHANGED_COLOR);
        int color1 = sharedPreferences.getInt(pKey + "1", MusicVUAppWidgetProvider.UNCHANGED_COLOR);
        int color2 = sharedPreferences.getInt(pKey + "2", MusicVUAppWidgetProvider.UNCHANGED_COLOR);
        if (color0 == MusicVUAppWidgetProvider.UNCHANGED_COLOR || color1 == MusicVUAppWidgetProvider.UNCHANGED_COLOR || color2 == MusicVUAppWidgetProvider.UNCHANGED_COLOR) {
            Log.e("MusicVU Preferences", "Error, could not get all colors for " + pKey);
            return;
        }
        confirmSetAllColors(color0, color1, color2);
    }

    /**
     * One try covers all three keys, so a failure on an earlier one skips the rest.
     */
    void setColors(String pKey, int color0, int color1, int color2) {
        try {
            ((AmbilWarnaPreference)findPreference(pKey + "0")).forceSetValue(color0);
            ((AmbilWarnaPreference)findPreference(pKey + "1")).forceSetValue(color1);
            ((AmbilWarnaPreference)findPreference(pKey + "2")).forceSetValue(color2);
        } catch (Exception e) {
            Log.e("MusicVU Preferences", "Exception setting colors for " + pKey);
        }
    }

    /**
     * Uses the same three defaults as the "reset all" entry.
     */
    void resetColors(String pKey) {
        setColors(pKey, 0xFF14DC14, 0xFFF9CF00, 0xFFF00000);
    }

    /**
     * Receives each purchase result; the async flag is cleared first, as in the inventory
     * callback.
     */
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) {
                return;
            }

            billingHelper.flagEndAsync();

            Log.d("MusicVU Preferences", "IAB purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                // Failures show a toast except for response code -1005, which returns silently.
                if (result.getResponse() != -1005) {
                    Toast.makeText(PreferencesFromXml.this.context, "Music VU in-app billing purchase error: " + result, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // A payload mismatch shows an error and consumes the purchase with no listener, so it
            // does not unlock.
            if (!verifyPurchase(purchase)) {
                Toast.makeText(PreferencesFromXml.this.context, "Error purchasing, authenticity verification failed.", Toast.LENGTH_LONG).show();
                if (billingHelper != null) {
                    billingHelper.consumeAsync(purchase, null);
                }
                return;
            }

            Log.d("MusicVU Preferences", "IAB purchase successful.");

            // Only the "premium" item unlocks, and setPremiumUnlocked persists it.
            if (purchase.getSku().equals("premium")) {
                setPremiumUnlocked(true);
                Log.d("MusicVU Preferences", "Purchased premium unlock");
                Toast.makeText(PreferencesFromXml.this.context, "Thank you for upgrading! Premium meters are available now.", Toast.LENGTH_LONG).show();
            }
        }
    };

    // mirrors upper-case letters (A <-> Z, B <-> Y, ...), other characters stay unchanged
    private static String deobfuscate(String encoded)
    {
        // Example: 'A' (offset 0) becomes 'Z' and 'C' (offset 2) becomes 'X'; lower-case letters,
        // digits and symbols are copied unchanged, and applying the mapping twice restores the
        // input.
        char[] text = encoded.toCharArray();

        for (int index = 0; index < text.length; ++index)
        {
            if (text[index] >= 'A'  &&  text[index] <= 'Z') {
                text[index] = (char)('Z' - (text[index] - 'A'));
            }
        }
        return new String(text);
    }
}
