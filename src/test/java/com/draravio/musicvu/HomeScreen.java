/*
 * Runs the app's screens and widgets for a person to look at. The billing intent is bound to a
 * FakeBillingService, the launcher and settings screens are drawn to PNG files, and the settings
 * screen's two permission requests are granted in turn. Then one widget of each provider is placed
 * and the chosen audio is handed to the visualizer's shadow. The main looper is advanced in 10 ms
 * steps for the audio's length, and each widget's last meter bitmap is saved along with the number
 * of times its view changed. Each saved path and its label are printed to standard output.
 */
package com.draravio.musicvu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import app.billing.stub.FakeBillingService;
import host.audio.WavAudioOutput;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as its user would. It plays -Dmusicvu.wav (16-bit PCM)
 * through the audio stand-in, opens the launcher screen and the settings, answers the permission
 * requests with Allow, places one widget of each type and saves PNG files under target/home/.
 * It is the start, not a test: the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
    /**
     * Parallel to LAYOUTS: each provider is created with the layout at the same index, so both
     * arrays must keep the same order and the same length, eleven.
     */
    private static final Class<?>[] WIDGETS = {
        MusicVUAppWidgetProviderCircular.class, MusicVUAppWidgetProviderCircularSweep.class,
        MusicVUAppWidgetProviderVertical.class, MusicVUAppWidgetProviderVerticalSweep.class,
        MusicVUAppWidgetProviderVerticalSpectrum.class, MusicVUAppWidgetProviderSpectrumGraph.class,
        MusicVUAppWidgetProviderCircularWave.class, MusicVUAppWidgetProviderSpiralWave.class,
        MusicVUAppWidgetProviderHorizontalSweep.class, MusicVUAppWidgetProviderHorizontalTape.class,
        MusicVUAppWidgetProviderWaveform.class};
    private static final int[] LAYOUTS = {R.layout.widget1x1, R.layout.widget1x1, R.layout.widget1x2,
        R.layout.widget1x1v, R.layout.widget2x1sp, R.layout.widget2x1sg, R.layout.widget1x1, R.layout.widget1x1,
        R.layout.widget2x1h, R.layout.widget4x1tape, R.layout.widget2x1w};

    /**
     * Relative to the working directory the run starts in.
     */
    private final File folder = new File("target/home");

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws IOException {
        // An empty path means no file was given.
        String path = System.getProperty("musicvu.wav", "");
        WavAudioOutput audio;
        if (path.isEmpty()) {
            System.out.println("No -Dmusicvu.wav=FILE given: playing 3 s of silence.");
            // 3 * 44100 samples at 44100 per second give the 3 s of silence announced above.
            audio = new WavAudioOutput(new short[3 * 44100], 44100);
        } else {
            try {
                audio = WavAudioOutput.read(new File(path));
            } catch (IOException e) {
                System.out.println(e.getMessage());
                return;
            }
        }
        folder.mkdirs();
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());   // Robolectric's clock starts near 1970
        Application app = RuntimeEnvironment.getApplication();
        // Lets the settings screen's billing setup bind to a service instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new FakeBillingService());

        save(Robolectric.buildActivity(MusicVU.class).setup().get(), "launcher.png");
        PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        // Microphone first, then storage: the order in which the settings screen asks.
        allow(settings, Manifest.permission.RECORD_AUDIO);
        allow(settings, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One simulated second for the work the grants start, before the screen is drawn.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        save(settings, "settings.png");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A new View on every update lets the loop below detect a frame by comparing references.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int[] ids = new int[WIDGETS.length];
        for (int i = 0; i < WIDGETS.length; i++) {
            ids[i] = widgets.createWidget((Class<? extends AppWidgetProvider>) WIDGETS[i], LAYOUTS[i]);
        }
        // From here on, the meters read the chosen audio.
        shadowOf(MusicVUAppWidgetProvider.visualizer).setSource(audio);
        View[] views = new View[WIDGETS.length];
        int[] frames = new int[WIDGETS.length];
        // Each 10 ms step runs the main looper, then counts a frame for every widget whose view
        // object changed. For 3 s of audio that is 300 steps.
        for (long elapsed = 0; elapsed < audio.durationMillis(); elapsed += 10) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (int i = 0; i < WIDGETS.length; i++) {
                if (widgets.getViewFor(ids[i]) != views[i]) {
                    views[i] = widgets.getViewFor(ids[i]);
                    frames[i]++;
                }
            }
        }
        for (int i = 0; i < WIDGETS.length; i++) {
            ImageView meter = views[i].findViewById(R.id.meter);
            // The provider's class name with its prefix replaced; for example,
            // MusicVUAppWidgetProviderVertical becomes widget_Vertical.png.
            String name = WIDGETS[i].getSimpleName().replace("MusicVUAppWidgetProvider", "widget_") + ".png";
            // Saves the bitmap of the last view seen, labelled with its frame count.
            write(((BitmapDrawable) meter.getDrawable()).getBitmap(), name, frames[i] + " frames");
        }
    }

    private void allow(Activity activity, String permission) {
        ShadowActivity shadow = shadowOf(activity);
        // Polls up to 30 times, advancing the looper 500 ms between tries, so a request has 15 s
        // of simulated time to appear.
        for (int wait = 0; wait < 30; wait++) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // Only the first permission of the latest request is compared.
            if (request != null && request.requestedPermissions[0].equals(permission)) {
                // The permission is granted in the shadow before the result is delivered, so the
                // activity's own permission check agrees with the answer.
                shadowOf(activity.getApplication()).grantPermissions(permission);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_GRANTED});
                return;
            }
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // The run goes on without the grant.
        System.out.println("The settings screen never asked for " + permission);
    }

    private void save(Activity activity, String name) throws IOException {
        // Pumps the looper first so that pending layout and posted work are done before the decor
        // view is drawn at its laid-out size.
        ShadowLooper.idleMainLooper();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        write(bitmap, name, activity.getTitle().toString());
    }

    private void write(Bitmap bitmap, String name, String what) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + ": " + what);
    }
}
