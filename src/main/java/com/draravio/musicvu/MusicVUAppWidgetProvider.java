/*
 * Draws live audio levels into a set of home-screen widgets. startLoop posts frameLoop on the main
 * looper, and each run calls drawFrame. drawFrame pulls waveform and FFT bytes from a global
 * Visualizer and turns them into the shared levels array. It then has every registered subclass
 * build a bitmap with drawBitmap and push it to its widgets through sendFrame. Settings sit in
 * static fields that initPreferences fills and refills on any preference change. Peak-hold state
 * is kept per widget type, so subclasses can mark peaks with recordMax and getMaxLevel. stopLoop
 * ends the loop and releases the Visualizer.
 */
package com.draravio.musicvu;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Base of the eleven widgets: captures what the phone plays, works out the levels, has each
 * widget type draw its frame and sends the frames to the home screen.
 */
public abstract class MusicVUAppWidgetProvider extends AppWidgetProvider {
    static final String ACTION_TOUCH = "com.draravio.musicvu.action.TOUCH";
    static final int UNCHANGED_COLOR = 0x01FEFEFE;
    private static final int TYPES = 11;
    private static final int CHANNELS = 18;   // 0, 1 and 2 + up to 16 spectrum channels

    /**
     * When true, the next onUpdate sends one frame directly and clears the flag, alongside the
     * running loop.
     */
    static boolean redrawPending;
    /**
     * Display density, refreshed by initPreferences; 1.0 until then.
     */
    static float density = 1.0f;
    static Bitmap metersOffBitmap, metersOffTallBitmap, touchToActivateBitmap, touchToActivateTallBitmap, trialExpiredBitmap;
    /**
     * Flipped by a touch on any widget; while false the loop is stopped and onUpdate sends a
     * single frame instead.
     */
    static boolean meterOn = true;
    static boolean peakIndicator = true;
    /**
     * These defaults match the ones passed to intPreference in initPreferences, so they hold
     * before any preference is read.
     */
    static int spectrumChannels = 8, updateRate = 93, spiralWaveSpeed = 2, waveformBlockSize = 0, levelScaling = 0,
            backgroundTransparency = 50, greySegmentTransparency = 0;
    /**
     * Latest waveform on a signed 16-bit scale; a capture that throws leaves the previous one in
     * place.
     */
    static int[] meterSamples;
    static byte[] fftBytes;
    static Visualizer visualizer;

    /**
     * True when no capture ran, the capture threw, or every sample was zero; computeLevels then
     * returns all zeros.
     */
    private static boolean silent = true;
    /**
     * Index 0 is the positive peak, 1 the negative peak, and 2 onward the spectrum bands, all on
     * 0..32767; drawFrame replaces it with a new array each frame.
     */
    private static int[] levels = new int[2 + 16];
    /**
     * One instance per widget type, indexed by widgetType; only the first instance to get onUpdate
     * is kept, and only types held here are drawn or checked in onDisabled.
     */
    private static final MusicVUAppWidgetProvider[] providers = new MusicVUAppWidgetProvider[TYPES];
    /**
     * Per type and channel: the held peak level, and how many more frames it stays before
     * drawFrame starts lowering it.
     */
    private static final int[][] peakLevels = new int[TYPES][CHANNELS];
    private static final int[][] peakHold = new int[TYPES][CHANNELS];
    private static Context appContext;
    private static Handler handler;
    private static boolean loopRunning;
    /**
     * frame counts drawn frames; lastSentFrame and lastShownFrame come from trackUpdate, and their
     * gap slows the loop.
     */
    private static int frame, lastSentFrame, lastShownFrame;
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private static SharedPreferences listenedPreferences;

    private static final Runnable frameLoop = new Runnable() {
        public void run() {
            if (!loopRunning) {
                return;
            }
            drawFrame(appContext);
            // Reposts itself while loopRunning. If more than 25 sent frames are ahead of the last
            // shown one, it waits a full second; otherwise it waits 10000 / updateRate ms, so 93
            // gives 107 ms.
            handler.postDelayed(this, lastSentFrame - lastShownFrame > 25 ? 1000 : 10000 / updateRate);
        }
    };

    /**
     * widgetType indexes providers, peakLevels and peakHold and is the touch intent's request
     * code, so each subclass needs its own value below TYPES; layoutId must contain views with ids
     * meter and background.
     */
    int widgetType;
    int layoutId;

    /**
     * Pairs a Canvas with the Bitmap it draws into.
     */
    protected static class RenderTarget {
        Canvas canvas;
        Bitmap bitmap;

        RenderTarget(Canvas canvas, Bitmap bitmap) {
            this.canvas = canvas;
            this.bitmap = bitmap;
        }
    }

    /**
     * Called once per frame for each type that has widgets; a null result leaves that type's
     * widgets untouched for the frame.
     */
    protected abstract Bitmap drawBitmap(int[] levels, Context context);

    /**
     * Clears this type's peak state, so a newly enabled widget starts with no held peaks.
     */
    protected void onEnableHook() {
        for (int channel = 0; channel < CHANNELS; channel++) {
            peakLevels[widgetType][channel] = 0;
            peakHold[widgetType][channel] = 0;
        }
    }

    /**
     * Without RECORD_AUDIO no capture can start, so a touch opens the settings screen instead of
     * toggling the meter.
     */
    boolean needsTouchToActivate(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The alpha comes from greySegmentTransparency as a percent: 0 gives 255, 50 gives 127 and 100
     * gives 0; the RGB part is fixed.
     */
    int getGreyColor() {
        return ((255 * (100 - greySegmentTransparency) / 100) << 24) | 0x424242;
    }

    /**
     * Raises the held peak only when level is higher and then restarts its hold; lower levels
     * leave it to decay in drawFrame.
     */
    void recordMax(int channel, int level) {
        if (level > peakLevels[widgetType][channel]) {
            peakLevels[widgetType][channel] = level;
            peakHold[widgetType][channel] = Math.max(1, updateRate / 10);   // about a second of frames
        }
    }

    int getMaxLevel(int channel) {
        return peakLevels[widgetType][channel];
    }

    /**
     * Interpolates each of the four bytes separately, alpha included: fraction 0 gives from and 1
     * gives to, and 0.5 between 0x00 and 0xFF gives 0x7F. Results outside a byte wrap through the
     * 0xff mask.
     */
    static int blendColor(float fraction, int from, int to) {
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xff;
            int b = (to >>> shift) & 0xff;
            color |= ((int) (a + (b - a) * fraction) & 0xff) << shift;
        }
        return color;
    }

    /**
     * Weighted root of the squared RGB channels, with alpha ignored; black gives 0 and white gives
     * 255.
     */
    static double brightness(int color) {
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        return Math.sqrt(0.299 * r * r + 0.587 * g * g + 0.114 * b * b);
    }

    static boolean isSilent() {
        return silent;
    }

    /**
     * Settings are stored as strings, so a stored value that is not an integer makes parseInt
     * throw NumberFormatException.
     */
    private static int intPreference(SharedPreferences prefs, String key, int defaultValue) {
        return Integer.parseInt(prefs.getString(key, "" + defaultValue));
    }

    /**
     * Reads the keys prefix+0, prefix+1 and prefix+2; a missing key yields UNCHANGED_COLOR.
     */
    private static void readColors(SharedPreferences prefs, String prefix, int[] colors) {
        for (int i = 0; i < 3; i++) {
            colors[i] = prefs.getInt(prefix + i, UNCHANGED_COLOR);
        }
    }

    /**
     * Rereads every setting into the static fields and pushes colors to each widget class. The
     * change listener passes checkTrial false, so the trial check runs only from onUpdate.
     */
    static void initPreferences(Context context, boolean checkTrial) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        backgroundTransparency = intPreference(prefs, "do_backgroundtransparency", 50);
        greySegmentTransparency = intPreference(prefs, "do_greysegmenttransparency", 0);
        spectrumChannels = intPreference(prefs, "do_channelsspectrum", 8);
        updateRate = intPreference(prefs, "do_updaterate", 93);
        spiralWaveSpeed = intPreference(prefs, "do_spiralwavespeed", 2);
        waveformBlockSize = intPreference(prefs, "do_waveformblocksize", 0);
        levelScaling = intPreference(prefs, "do_levelscaling", 0);
        peakIndicator = prefs.getBoolean("do_peakindicator", true);
        int[] c = new int[3];
        readColors(prefs, "do_circcolor", c);
        MusicVUAppWidgetProviderCircular.setColors(c[0], c[1], c[2]);
        readColors(prefs, "do_circsweepcolor", c);
        MusicVUAppWidgetProviderCircularSweep.setColors(c[0], c[1], c[2]);
        readColors(prefs, "do_circwavecolor", c);
        MusicVUAppWidgetProviderCircularWave.setColors(c[0], c[1], c[2]);
        readColors(prefs, "do_horizsweepcolor", c);
        MusicVUAppWidgetProviderHorizontalSweep.setColors(c[0], c[1], c[2]);
        readColors(prefs, "do_vertspectcolor", c);
        MusicVUAppWidgetProviderVerticalSpectrum.setColors(c[0], c[1], c[2]);
        readColors(prefs, "do_spiralwavecolor", c);
        MusicVUAppWidgetProviderSpiralWave.setColors(c[0], c[1], c[2]);
        readColors(prefs, "do_vertcolor", c);
        MusicVUAppWidgetProviderVertical.setColors(c[0], c[1], c[2]);
        readColors(prefs, "do_vertsweepcolor", c);
        MusicVUAppWidgetProviderVerticalSweep.setColors(c[0], c[1], c[2]);
        PreferencesFromXml.setUnlocked(prefs.getBoolean("isunlocked", false));
        if (checkTrial) {
            PreferencesFromXml.checkTrial(context, prefs, false);
        }
        density = context.getResources().getDisplayMetrics().density;
        // The listener is created once and registered only when prefs differs from the object
        // already listened to, so repeated calls add no duplicate registrations.
        if (preferenceListener == null) {
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    initPreferences(appContext, false);
                }
            };
        }
        if (listenedPreferences != prefs) {
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
            listenedPreferences = prefs;
        }
    }

    /**
     * Source -1 records the latest sent frame and -2 the highest frame reported as shown; any
     * other source is ignored.
     */
    static void trackUpdate(int source, int frameNumber) {
        if (source == -1) {
            lastSentFrame = frameNumber;
        } else if (source == -2) {
            lastShownFrame = Math.max(lastShownFrame, frameNumber);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        initPreferences(context, true);
        // Decoded once and shared by all types as static fields.
        if (metersOffBitmap == null) {
            metersOffBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.meters_off);
            metersOffTallBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.meters_off_tall);
            touchToActivateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.touch_to_activate);
            touchToActivateTallBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.touch_to_activate_tall);
            trialExpiredBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.trial_expired);
        }
        if (providers[widgetType] == null) {
            providers[widgetType] = this;
        }
        // While the meter is on, the loop draws frames itself. When it is off, or a redraw was
        // asked for, one frame goes out now with the current levels.
        if (meterOn) {
            startLoop(context);
        }
        if (!meterOn || redrawPending) {
            redrawPending = false;
            providers[widgetType].sendFrame(context, appWidgetManager);
        }
    }

    @Override
    public void onEnabled(Context context) {
        onEnableHook();
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when this type's last widget is removed; the loop keeps going while any registered
        // type still has widgets.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (MusicVUAppWidgetProvider provider : providers) {
            if (provider != null && manager.getAppWidgetIds(new ComponentName(context, provider.getClass())).length > 0) {
                return;
            }
        }
        stopLoop();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action but the touch goes to the normal widget dispatch, which calls onUpdate,
        // onEnabled and onDisabled.
        if (!ACTION_TOUCH.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        if (needsTouchToActivate(context)) {
            PreferencesFromXml.permissionPending = true;
            // A receiver has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to open the
            // settings screen.
            context.startActivity(new Intent(context, PreferencesFromXml.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        meterOn = !meterOn;
        if (meterOn) {
            startLoop(context);
        } else {
            stopLoop();
        }
        // Draws one frame at once so the widgets show the new state; after stopLoop there is no
        // Visualizer, so the levels come out as zeros.
        drawFrame(context);
    }

    static void startLoop(Context context) {
        appContext = context.getApplicationContext();
        // A repeat call only refreshes appContext; capture and posting happen once per start.
        if (loopRunning) {
            return;
        }
        loopRunning = true;
        // frameLoop and all drawing therefore run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        startCapture(context);
        handler.post(frameLoop);
    }

    static void stopLoop() {
        // Clearing the flag makes any frameLoop run that is still queued return at once;
        // removeCallbacks drops the pending one.
        loopRunning = false;
        if (handler != null) {
            handler.removeCallbacks(frameLoop);
        }
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    private static void startCapture(Context context) {
        // Does nothing if a Visualizer already exists or RECORD_AUDIO is not granted.
        if (visualizer != null || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Session 0 attaches to the output mix, which is whatever the phone plays. The capture
            // size is set before enabling, which Visualizer requires.
            visualizer = new Visualizer(0);
            visualizer.setCaptureSize(1024);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            visualizer = null;
        }
    }

    private static void capture() {
        silent = true;
        try {
            byte[] wave = new byte[visualizer.getCaptureSize()];
            byte[] fft = new byte[wave.length];
            visualizer.getWaveForm(wave);
            visualizer.getFft(fft);
            int[] samples = new int[wave.length];
            for (int i = 0; i < wave.length; i++) {
                // Unsigned 8-bit samples become signed 16-bit: byte 0xFF gives 127 << 8 = 32512,
                // 0x00 gives -32768 and 0x80 gives 0.
                samples[i] = ((wave[i] & 0xff) - 128) << 8;
                // silent stays true only if every sample is 0.
                silent &= samples[i] == 0;
            }
            meterSamples = samples;
            fftBytes = fft;
        } catch (RuntimeException e) {
            silent = true;
        }
    }

    /**
     * Maps a level through the chosen curve back onto 0..32767, with inputs above 32767 clamped
     * first. Case 1 is logarithmic over 48 dB: half scale (about -6.02 dB) gives 1 - 6.02/48 ≈
     * 0.875, and anything under -48 dB gives 0. Case 2 turns 0.25 into 0.5, and case 3 turns 0.5
     * into 0.25.
     */
    static int scaleLevel(int level) {
        double fraction = Math.min(level, 32767) / 32767.0;
        switch (levelScaling) {
            case 1:
                fraction = fraction <= 0 ? 0 : Math.max(0, 1 + 20 * Math.log10(fraction) / 48);
                break;
            case 2:
                fraction = Math.sqrt(fraction);
                break;
            case 3:
                fraction = fraction * fraction;
                break;
            default:
                break;
        }
        return (int) Math.round(fraction * 32767);
    }

    /**
     * Returns a new array each time. Index 0 holds the largest positive sample and index 1 the
     * size of the most negative one, where -(-32768) clamps to 32767. Index 2 + k holds the
     * loudest FFT bin of band k.
     */
    static int[] computeLevels() {
        int[] result = new int[2 + 16];
        if (silent || meterSamples == null) {
            return result;
        }
        int high = 0, low = 0;
        for (int sample : meterSamples) {
            high = Math.max(high, sample);
            low = Math.min(low, sample);
        }
        result[0] = scaleLevel(high);
        result[1] = scaleLevel(-low);
        // The FFT bytes are complex pairs, so 1024 bytes give 512 bins. Band k spans bins^(k/n) to
        // bins^((k+1)/n) - 1, at least one bin, and the last band runs to bins. With 512 bins and
        // 8 bands, band 0 is bin 1, band 1 is bins 2..3 and band 7 is bins 234..512. Bin 0 is
        // never read.
        int bins = fftBytes.length / 2;
        for (int k = 0; k < spectrumChannels; k++) {
            int first = (int) Math.pow(bins, (double) k / spectrumChannels);
            int last = k == spectrumChannels - 1 ? bins : Math.max(first, (int) Math.pow(bins, (k + 1.0) / spectrumChannels) - 1);
            double loudest = 0;
            for (int bin = first; bin <= last; bin++) {
                // Bin number bins is the highest frequency; the Visualizer FFT keeps only its real
                // part, in byte 1, so its imaginary part is taken as 0.
                double re = bin == bins ? fftBytes[1] : fftBytes[2 * bin];
                double im = bin == bins ? 0 : fftBytes[2 * bin + 1];
                loudest = Math.max(loudest, Math.sqrt(re * re + im * im));
            }
            // Signed-byte magnitudes reach about 181, so loud bins scale past 32767 and scaleLevel
            // clamps them.
            result[2 + k] = scaleLevel((int) (loudest * 32767 / 128));
        }
        return result;
    }

    static void drawFrame(Context context) {
        // Capture is retried on each frame while the loop runs, so a later grant of RECORD_AUDIO
        // takes effect on the next frame.
        if (visualizer == null && loopRunning) {
            startCapture(context);
        }
        if (visualizer != null) {
            capture();
        } else {
            silent = true;
        }
        levels = computeLevels();
        // The frame number goes up before sending, so each update carries the new number.
        frame++;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (MusicVUAppWidgetProvider provider : providers) {
            if (provider != null) {
                provider.sendFrame(context, manager);
            }
        }
        // Marks this frame as sent, for the pacing check in frameLoop.
        trackUpdate(-1, frame);
        // Peaks decay only after every type has drawn, so a peak set by recordMax during
        // drawBitmap is shown at full height at least once. The hold counts down first, 9 frames
        // at updateRate 93. Then the peak drops 1638 per frame, taking 21 frames from full scale
        // to zero.
        for (int type = 0; type < TYPES; type++) {
            for (int channel = 0; channel < CHANNELS; channel++) {
                if (peakHold[type][channel] > 0) {
                    peakHold[type][channel]--;
                } else {
                    peakLevels[type][channel] = Math.max(0, peakLevels[type][channel] - 32767 / 20);
                }
            }
        }
    }

    private void sendFrame(Context context, AppWidgetManager manager) {
        // A type with no widgets on the home screen skips drawing entirely.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, getClass()));
        if (ids == null || ids.length == 0) {
            return;
        }
        Bitmap bitmap = drawBitmap(levels, context);
        if (bitmap == null) {
            return;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setImageViewUri(R.id.meter, Uri.parse("content://com.draravio.musicvu.provider/" + frame));
        views.setImageViewBitmap(R.id.meter, bitmap);
        Intent touch = new Intent(context, getClass()).setAction(ACTION_TOUCH);
        // Request code widgetType gives each type its own touch PendingIntent; the broadcast comes
        // back to this class's onReceive.
        views.setOnClickPendingIntent(R.id.meter, PendingIntent.getBroadcast(context, widgetType, touch, PendingIntent.FLAG_IMMUTABLE));
        // backgroundTransparency is a percent, so 50 gives alpha 127.
        views.setInt(R.id.background, "setImageAlpha", 255 * (100 - backgroundTransparency) / 100);
        manager.updateAppWidget(ids, views);
    }
}
