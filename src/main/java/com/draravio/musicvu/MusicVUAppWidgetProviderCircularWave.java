/*
 * Draws a two-channel level display as two wavy rings around the centre of a 200x200 bitmap,
 * traced from meterSamples and coloured by each channel's level. drawBitmap takes the cached
 * bitmap from acquireTarget, sets a radius scale for each channel, calls drawWaveChannel once per
 * channel and finishes with a meters-off or touch-to-activate overlay. The paints, bitmap and
 * canvas are static, so all instances share them, and setColors changes the colours that every
 * later drawing uses.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class MusicVUAppWidgetProviderCircularWave extends MusicVUAppWidgetProvider {
    private static Paint[] wavePaints = new Paint[5];
    private static Paint
        basePaint;

    private static Bitmap
        cacheBitmap;

    private static Canvas
        cacheCanvas;

    static {
        for (int i = 0; i < 5; ++i) {
            wavePaints[i] = new Paint();
            wavePaints[i].setAntiAlias(true);
            wavePaints[i].setStyle(Paint.Style.STROKE);
            wavePaints[i].setStrokeWidth(3f);
        }
        wavePaints[0].setColor(0xff14dc14);
        wavePaints[1].setColor(0xfff9cf00);
        wavePaints[2].setColor(0xfff00000);
        wavePaints[3].setColor(0xff424242);
        wavePaints[4].setColor(0xffb8b8b8);
        // drawWaveChannel recolours basePaint and resets its width for each line, so basePaint
        // alone strokes the waves; it starts with the antialiasing and stroke style of
        // wavePaints[0].
        basePaint = new Paint(wavePaints[0]);
    }


    public MusicVUAppWidgetProviderCircularWave() {
        super();
        widgetType = 6;
        layoutId = R.layout.widget1x1;
        if (!PreferencesFromXml.isTrialOrUnlocked())
            redrawPending = true;
    }

    private void drawBitmapOverlay(RenderTarget rt, Bitmap image) {
        if (image == null)
            return;
        rt.canvas.save();
        // setMatrix(null) places the overlay in bitmap space, and the 1.53/density scale cancels
        // the density in the offsets, so the image origin lands near (-356.5, -332.0) bitmap
        // pixels on any screen.
        rt.canvas.setMatrix(null);
        rt.canvas.scale(0.765f / density * 200 / 100, 0.765f / density * 200 / 100);
        rt.canvas.drawBitmap(image, -233 * density, -217 * density, null);
        rt.canvas.restore();
    }

    // 0x1fefefe marks a colour that is left unchanged
    public static void setColors(int c1, int c2, int c3) {
        if (c1 != UNCHANGED_COLOR)
            wavePaints[0].setColor(c1);
        if (c2 != UNCHANGED_COLOR)
            wavePaints[1].setColor(c2);
        if (c3 != UNCHANGED_COLOR)
            wavePaints[2].setColor(c3);
    }

    @Override
    protected Bitmap drawBitmap(int[] levels, Context context) {
        if (metersOffBitmap == null || trialExpiredBitmap == null)
            return null;
        RenderTarget rt = acquireTarget();
        float[] scale = { 1f, 1f };
        // When isTrialOrUnlocked is false, only the expired-trial overlay is drawn, over a canvas
        // that has just been cleared.
        if (!PreferencesFromXml.isTrialOrUnlocked()) {
            drawBitmapOverlay(rt, trialExpiredBitmap);
            return rt.bitmap;
        }
        if (meterSamples != null) {
            if (widgetType == 7) {
                drawLevelBar(rt.canvas, (levels[0] + levels[1]) / 2);
            } else {
                // The quieter channel shrinks by the ratio of the two levels and the louder one
                // grows by (2L - l)/L, capped at 1.25. For example, 1500 and 2000 give 0.75 and
                // 1.25. The divisor is always the larger level, so it cannot be zero here, and
                // equal levels keep both scales at 1.
                if (levels[0] < levels[1]) {
                    scale[0] = (float)levels[0] / levels[1];
                    scale[1] = (float)(2 * levels[1] - levels[0]) / levels[1];
                    if (scale[1] > 1.25f)
                        scale[1] = 1.25f;
                } else if (levels[1] < levels[0]) {
                    scale[1] = (float)levels[1] / levels[0];
                    scale[0] = (float)(2 * levels[0] - levels[1]) / levels[0];
                    if (scale[0] > 1.25f)
                        scale[0] = 1.25f;
                }
                drawWaveChannel(rt.canvas, levels[0], 0, scale[0]);
                drawWaveChannel(rt.canvas, levels[1], 1, scale[1]);
            }
        }
        if (!meterOn)
            drawBitmapOverlay(rt, metersOffBitmap);
        else if (needsTouchToActivate(context))
            drawBitmapOverlay(rt, touchToActivateBitmap);
        return rt.bitmap;
    }

    protected MusicVUAppWidgetProvider.RenderTarget acquireTarget() {
        // The bitmap is created once and cleared to transparent on later calls. Every RenderTarget
        // therefore wraps the same bitmap, and the next draw overwrites the earlier result.
        if (cacheBitmap == null || cacheCanvas == null) {
            cacheBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_4444);
            cacheCanvas = new Canvas(cacheBitmap);
        } else
            cacheCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        return new MusicVUAppWidgetProvider.RenderTarget(cacheCanvas, cacheBitmap);
    }

    /**
     * The default first colour maps to a fixed dark green. Any other colour has R, G and B
     * multiplied by k, and alpha forced to 0xff. k is 0.85, or the brightness ratio capped at 0.85
     * when the colour is brighter than that green; with k = 0.85, a channel value of 128 becomes
     * 108.
     */
    protected int darkenColor(int color) {
        if (color == 0xff14dc14) // default colour of wavePaints[0]
            return 0xff1e5a1e;
        final double baseBrightness = brightness(0xff1e5a1e);
        final double colorBrightness = brightness(color);
        double k;
        if (colorBrightness <= baseBrightness)
            k = 0.85;
        else {
            k = baseBrightness / colorBrightness;
            if (k > 0.85)
                k = 0.85;
        }
        return     (int)((color & 0xff) * k) |
                ((int)(((color >> 16) & 0xff) * k) << 16) | 0xff000000 |
                        ((int)(((color >> 8) & 0xff) * k) << 8);
    }

    protected void drawWaveChannel(Canvas canvas, int level, int channel, float scale) {
        final float f_level = level;
        // Only indices below numSegments are read. vStep skips samples, so with 256 samples
        // channel 0 (step 2) draws 64 lines and channel 1 (step 4) draws 32.
        final int numSamples = meterSamples.length;
        final int numSegments = numSamples / 2;
        final double stepAngle = 2 * Math.PI / numSegments;
        int vStep = 2 * channel + 2;
        // Up to 0x6665 the colour blends colours 0 and 1; above that it blends 1 and 2 with
        // fraction (level - 0x6665)/0x199a, which reaches 1 at 0x7fff. With the default colours,
        // level 0 gives 0.259 and 0x7fff gives about 0.667.
        basePaint.setColor((MusicVUAppWidgetProvider.isSilent() && level == 0)
                ? darkenColor(wavePaints[0].getColor())
                : (level >= 0x6665
                ? blendColor((f_level - 0x6665)/0x199a / (wavePaints[1].getColor() == 0xfff9cf00 && wavePaints[2].getColor() == 0xfff00000 ? 1.5f : 1f), wavePaints[1].getColor(), wavePaints[2].getColor())
                : blendColor(wavePaints[0].getColor() == 0xff14dc14 && wavePaints[1].getColor() == 0xfff9cf00 ? f_level/0x6665/1.35f + 0.259f : f_level/0x6665, wavePaints[0].getColor(), wavePaints[1].getColor())));
        // A sample of ±0x8000 moves the radius by ±rMultiplier around rOffset. The coordinates
        // double this into bitmap pixels, so channel 0 rests at radius 80 around (100, 100).
        final float rMultiplier = (channel == 0 ? 16 : 14) * scale;
        final float rOffset = channel == 0 ? 40 : 20;
        float iLength, aLength;
        final float defaultLength = -1f;
        float width;
        float lastWidth = defaultLength;
        // When isTrialOrUnlocked is false, the step equals numSegments and only i = 0 is drawn.
        for (int i = 0; i < numSamples/2; i += (PreferencesFromXml.isTrialOrUnlocked() ? vStep : numSegments)) {
            final double angle = stepAngle * i;
            final double angle1 = angle + vStep * stepAngle;
            // Wrapping to sample 0 closes the ring: with 128 segments and vStep 2, i = 126 joins
            // index 0 at angle 2π.
            int i1 = (i >= numSegments - vStep) ? 0 : i + vStep;
            final float r1 = rOffset + rMultiplier * meterSamples[i]/0x8000;
            final float r2 = rOffset + rMultiplier * meterSamples[i1]/0x8000;
            final double shift = channel > 0 ? Math.PI/2 : 0;
            final float x1 = 100 + r1 * (float)Math.cos(angle + shift) * 200/100;
            final float y1 = 100 + r1 * (float)Math.sin(angle + shift) * 200/100;
            final float x2 = 100 + r2 * (float)Math.cos(angle1 + shift) * 200/100;
            final float y2 = 100 + r2 * (float)Math.sin(angle1 + shift) * 200/100;
            // More radial movement gives a thinner stroke; a still ring keeps width 5.
            iLength = Math.abs(r2 - r1);
            aLength = Math.abs(r1 - rOffset) + Math.abs(r2 - rOffset);
            width = 5;
            if (iLength > 1.5f || aLength > 15)
                width = (channel == 0 ? 1.7f : 1f);
            else if (iLength > 1.0f || aLength > 10)
                width = (channel == 0 ? 2.8f : 2f);
            else if (iLength > 0.5f || aLength > 5)
                width = 3;
            // Smooths a widening stroke toward the previous width, except when levelScaling is 0
            // or 3; the first segment, with lastWidth still -1, is never smoothed.
            if (levelScaling != 0 &&
                levelScaling != 3 &&
                width > lastWidth && lastWidth > 0)
                width = 0.8f * lastWidth + 0.2f * width;
            // The stroke width, doubled to bitmap scale, is reset only when it differs from the
            // previous line's.
            if (width != lastWidth) {
                basePaint.setStrokeWidth(width * 200/100);
                lastWidth = width;
            }
            canvas.drawLine(x1, y1, x2, y2, basePaint);
        }
    }

    protected void drawLevelBar(Canvas canvas, int level) {}
}
