/*
 * Exercises the music widget providers in native graphics mode. Widgets are created through
 * Robolectric's AppWidgetManager shadow, and audio is fed to the provider's static visualizer
 * through ShadowVisualizer sources. Tests idle the looper for a set time so the drawing loop makes
 * frames, then compare bitmaps read back from each widget's meter view. Other tests call the
 * static level, colour and peak-hold methods directly. Provider state is static, so setUp turns
 * meters on, sets linear scaling and stores an unlocked preference, and tearDown stops the loop
 * and clears the unlock.
 */
package com.draravio.musicvu;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

import host.audio.WavAudioOutput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() {
        MusicVUAppWidgetProvider.meterOn = true;
        MusicVUAppWidgetProvider.levelScaling = 0;
        // Stored as unlocked so the premium styles draw their meters rather than the trial-expired
        // overlay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isunlocked", true).commit();
    }

    @After
    public void tearDown() {
        MusicVUAppWidgetProvider.stopLoop();
        PreferencesFromXml.setUnlocked(false);
    }

    /**
     * Ten seconds of a 440 Hz tone at 44100 samples a second, 441000 samples in all. An amplitude
     * of 24000 peaks at about 73% of the 16-bit range, and 0 gives silence.
     */
    private static WavAudioOutput sine(int amplitude) {
        short[] samples = new short[44100 * 10];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (amplitude * Math.sin(i * 2 * Math.PI * 440 / 44100));
        }
        return new WavAudioOutput(samples, 44100);
    }

    private Bitmap frameOf(int id) {
        ImageView meter = widgets.getViewFor(id).findViewById(R.id.meter);
        Bitmap bitmap = ((BitmapDrawable) meter.getDrawable()).getBitmap();
        // The copy keeps each snapshot fixed even if the provider later draws into the same
        // bitmap, so sameAs compares two separate frames.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private void play(WavAudioOutput audio, long millis) {
        // The source is set on whatever visualizer the provider holds at that moment, so play
        // needs a loop already started with the microphone granted.
        shadowOf(MusicVUAppWidgetProvider.visualizer).setSource(audio);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachStyleDrawsTheAudioAndATouchTurnsTheMetersOffAndOn() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Class<?>[] types = {MusicVUAppWidgetProviderCircular.class, MusicVUAppWidgetProviderCircularSweep.class,
            MusicVUAppWidgetProviderVertical.class, MusicVUAppWidgetProviderVerticalSweep.class,
            MusicVUAppWidgetProviderVerticalSpectrum.class, MusicVUAppWidgetProviderSpectrumGraph.class,
            MusicVUAppWidgetProviderCircularWave.class, MusicVUAppWidgetProviderSpiralWave.class,
            MusicVUAppWidgetProviderHorizontalSweep.class, MusicVUAppWidgetProviderHorizontalTape.class,
            MusicVUAppWidgetProviderWaveform.class};
        int[] ids = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            // The cast is unchecked because the array is typed Class<?>; every entry listed is a
            // provider class.
            ids[i] = widgets.createWidget((Class<? extends AppWidgetProvider>) types[i], R.layout.widget1x1);
        }
        // Silent frames are the baseline, and a loud tone must then change the frame of every
        // style.
        play(sine(0), 500);
        Bitmap[] silent = new Bitmap[types.length];
        for (int i = 0; i < types.length; i++) {
            silent[i] = frameOf(ids[i]);
        }
        play(sine(24000), 500);
        for (int i = 0; i < types.length; i++) {
            assertFalse(types[i].getSimpleName() + " draws the audio", frameOf(ids[i]).sameAs(silent[i]));
        }

        // Position 2 in types is MusicVUAppWidgetProviderVertical.
        int vertical = ids[2];
        widgets.getViewFor(vertical).findViewById(R.id.meter).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MusicVUAppWidgetProvider.meterOn);
        // Pixel (36, 139) falls inside the overlay, which is opaque grey 0xff606060.
        assertEquals(0xff606060, frameOf(vertical).getPixel(36, 139));   // the grey meters-off overlay
        widgets.getViewFor(vertical).findViewById(R.id.meter).performClick();
        ShadowLooper.idleMainLooper();
        // The second touch turns the meters back on and must create a visualizer again. New audio
        // is then played so the frame is redrawn without the grey overlay.
        play(sine(24000), 300);
        assertTrue(MusicVUAppWidgetProvider.meterOn);
        assertTrue(MusicVUAppWidgetProvider.visualizer != null);
        assertFalse(frameOf(vertical).getPixel(36, 139) == 0xff606060);
    }

    @Test
    public void withoutTheMicrophoneATouchOpensTheSettings() {
        int id = widgets.createWidget(MusicVUAppWidgetProviderHorizontalSweep.class, R.layout.widget2x1h);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Without RECORD_AUDIO granted, the loop runs but no visualizer is created, and the frame
        // shows the blue touch-to-activate overlay.
        assertEquals(null, MusicVUAppWidgetProvider.visualizer);
        int blue = frameOf(id).getPixel(142, 51);
        assertEquals(0xff2050c0, blue);   // the touch-to-activate overlay
        widgets.getViewFor(id).findViewById(R.id.meter).performClick();
        ShadowLooper.idleMainLooper();
        // The touch opens the settings screen and marks a permission request as pending, and the
        // meters stay on.
        assertEquals(PreferencesFromXml.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferencesFromXml.permissionPending);
        assertTrue(MusicVUAppWidgetProvider.meterOn);
    }

    /** Counts the home screen's reads of the frames; while not shown, the reads fail. */
    public static class HomeScreenReads extends BitmapProvider {
        /**
         * The fields are static because Robolectric builds the provider instance, so the test
         * reads and resets them through the class.
         */
        static int reads;
        static boolean shown;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            reads++;
            if (shown) {
                return super.openFile(uri, mode);
            }
            throw new FileNotFoundException("not shown");
        }
    }

    @Test
    public void unshownFramesSlowTheLoopUntilTheyAreShownAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registered under the app's provider authority so the widgets' frame reads reach this
        // subclass.
        Robolectric.buildContentProvider(HomeScreenReads.class).create("com.draravio.musicvu.provider");
        HomeScreenReads.reads = 0;
        HomeScreenReads.shown = false;
        widgets.createWidget(MusicVUAppWidgetProviderVertical.class, R.layout.widget1x2);
        play(sine(24000), 4000);
        int first = HomeScreenReads.reads;
        // Four seconds with frames read at the update rate gives 27 to 32 reads, one every 125 to
        // 148 ms.
        assertTrue("frames at the update rate first: " + first, first >= 27 && first <= 32);
        play(sine(24000), 3000);
        // While every read fails, the loop must slow to about one frame a second, so it allows at
        // most 3 reads in 3 seconds.
        assertTrue("then one a second", HomeScreenReads.reads - first <= 3);
        HomeScreenReads.shown = true;
        // After one second to recover, the next second must bring at least 9 reads.
        play(sine(24000), 1000);
        int recovered = HomeScreenReads.reads;
        play(sine(24000), 1000);
        assertTrue("picks up again", HomeScreenReads.reads - recovered >= 9);
    }

    @Test
    public void levelsFollowTheWaveformTheFftAndTheScaling() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With 8 channels, the level array holds two waveform entries followed by 8 bands at
        // positions 2 to 9.
        MusicVUAppWidgetProvider.spectrumChannels = 8;
        MusicVUAppWidgetProvider.startLoop(app);
        shadowOf(MusicVUAppWidgetProvider.visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] wave) {
                // Visualizer waveform bytes are unsigned and centred on 128, so filling with 128
                // gives silence.
                java.util.Arrays.fill(wave, (byte) 128);
                wave[10] = (byte) 192;   // +64: half scale up
                wave[20] = (byte) 0;     // -128: full scale down
                return 0;
            }

            @Override
            public int getFft(byte[] fft) {
                java.util.Arrays.fill(fft, (byte) 0);
                // FFT bytes are real and imaginary pairs. Bin 5 has real part 48 and imaginary
                // part 64, so its magnitude is √(48² + 64²) = 80. fft[1] holds the real Nyquist
                // value.
                fft[2 * 5] = 48;          // bin 5: magnitude 80 of 128
                fft[2 * 5 + 1] = 64;
                fft[1] = 64;              // Nyquist: half scale in the top band
                return 0;
            }
        });
        ShadowLooper.idleMainLooper();
        int[] linear = MusicVUAppWidgetProvider.computeLevels();
        // The +64 sample is half of 128, giving 16384, and the −128 sample gives full scale,
        // capped at 32767.
        assertEquals(16384, linear[0]);
        assertEquals(32767, linear[1]);
        assertEquals(0, linear[2 + 1]);
        // Band 1 (position 3) has no energy. Band 2 holds bin 5, giving 80·32767/128 = 20479. The
        // top band holds Nyquist 64, giving 64·32767/128 = 16383 after truncation.
        assertEquals(80 * 32767 / 128, linear[2 + 2]);   // bins 4..9
        assertEquals(16383, linear[2 + 7]);              // bins 228..512
        MusicVUAppWidgetProvider.levelScaling = 1;
        // Half scale is −6.02 dB, and 1 − 6.02/48 = 0.8746 of 32767 is about 28657, within 2. For
        // the same half-scale input, 23170 equals 32767·√0.5 and 8192 equals 32767·0.25.
        assertEquals(28658, MusicVUAppWidgetProvider.computeLevels()[0], 2);   // -6 dB of 48 shown
        MusicVUAppWidgetProvider.levelScaling = 2;
        assertEquals(23170, MusicVUAppWidgetProvider.computeLevels()[0], 2);
        MusicVUAppWidgetProvider.levelScaling = 3;
        assertEquals(8192, MusicVUAppWidgetProvider.computeLevels()[0], 2);
        // Full scale stays 32767 and zero stays 0 whichever scaling is set.
        assertEquals(32767, MusicVUAppWidgetProvider.computeLevels()[1]);
        assertEquals(0, MusicVUAppWidgetProvider.scaleLevel(0));
    }

    @Test
    public void blendColorMixesEachChannel() {
        // Each ARGB byte is mixed on its own: t = 0 gives the first colour and t = 1 the second.
        // At 0.5, each channel lies halfway between 0x00 and 0xff, which gives 0x7f.
        assertEquals(0x10203040, MusicVUAppWidgetProvider.blendColor(0f, 0x10203040, 0xf0e0d0c0));
        assertEquals(0xf0e0d0c0, MusicVUAppWidgetProvider.blendColor(1f, 0x10203040, 0xf0e0d0c0));
        assertEquals(0x7f7f7f7f, MusicVUAppWidgetProvider.blendColor(0.5f, 0x00ff00ff, 0xff00ff00));
    }

    @Test
    public void thePeakRisesHoldsAboutASecondThenFalls() {
        MusicVUAppWidgetProvider.updateRate = 93;
        MusicVUAppWidgetProviderVertical meter = new MusicVUAppWidgetProviderVertical();
        meter.onEnableHook();
        meter.recordMax(1, 20000);
        // A lower value does not replace the held peak.
        meter.recordMax(1, 10000);
        assertEquals(20000, meter.getMaxLevel(1));
        // The peak must hold through nine drawFrame calls. On the tenth it falls by 32767/20 =
        // 1638, to 18362.
        for (int frame = 0; frame < 9; frame++) {
            MusicVUAppWidgetProvider.drawFrame(app);
        }
        assertEquals(20000, meter.getMaxLevel(1));
        MusicVUAppWidgetProvider.drawFrame(app);
        assertEquals(20000 - 32767 / 20, meter.getMaxLevel(1));
        // Channel 0 was never recorded, so its peak stays 0.
        assertEquals(0, meter.getMaxLevel(0));
        // Falling 1638 a frame, 18362 reaches zero within twelve frames, and twenty frames leave
        // it at 0, so the peak does not go below zero.
        for (int frame = 0; frame < 20; frame++) {
            MusicVUAppWidgetProvider.drawFrame(app);
        }
        assertEquals(0, meter.getMaxLevel(1));
    }
}
