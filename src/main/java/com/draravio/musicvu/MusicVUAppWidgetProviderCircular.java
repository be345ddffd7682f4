/*
 * Widget provider that draws two concentric rings of twelve arc segments, the outer for levels[0]
 * and the inner for levels[1], into one 184-pixel bitmap shared by every instance. Static paints
 * hold three lit colours that setColors can replace and an unlit grey refreshed from getGreyColor
 * on each draw. Each frame clears and reuses the shared bitmap, then overlays a status image when
 * the meter is off or needs a touch.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

public class MusicVUAppWidgetProviderCircular extends MusicVUAppWidgetProvider {
    private static Paint[] arcPaints = new Paint[5];
    private static Bitmap sharedBitmap;
    private static Canvas sharedCanvas;

    static {
        for (int c = 0; c < 5; c++) {
            arcPaints[c] = new Paint();
            arcPaints[c].setAntiAlias(true);
            arcPaints[c].setStyle(Paint.Style.STROKE);
            arcPaints[c].setStrokeWidth(10.0f);
        }
        arcPaints[0].setColor(0xff14dc14);
        arcPaints[1].setColor(0xfff9cf00);
        arcPaints[2].setColor(0xfff00000);
        arcPaints[3].setColor(0xff424242);
        arcPaints[4].setColor(0xffb8b8b8);
    }

    /**
     * Each construction sets the shared static paints from 10 to 18.4 wide, affecting all
     * instances.
     */
    public MusicVUAppWidgetProviderCircular() {
        widgetType = 0;
        layoutId = R.layout.widget1x1;
        for (int c = 0; c < 5; c++) {
            arcPaints[c].setStrokeWidth(18.4f);
        }
    }

    private void drawWidgetBitmap(RenderTarget frame, Bitmap b) {
        if (b != null) {
            frame.canvas.save();
            // Clearing the matrix drops any earlier transform, and restore undoes the scale so
            // later drawing on the shared canvas is unaffected.
            frame.canvas.setMatrix(null);
            // Scale is 1.38 / density while the offsets are multiplied by density, so the overlay
            // lands near (-321.5, -299.5) canvas pixels on any density.
            frame.canvas.scale(0.75f / density * 184.0f / 100.0f, 0.75f / density * 184.0f / 100.0f);
            frame.canvas.drawBitmap(b, -233.0f * density, density * -217.0f, null);
            frame.canvas.restore();
        }
    }

    // UNCHANGED_COLOR (0x01FEFEFE) leaves the corresponding colour unchanged.
    public static void setColors(int color0, int color1, int color2) {
        if (color0 != UNCHANGED_COLOR) {
            arcPaints[0].setColor(color0);
        }
        if (color1 != UNCHANGED_COLOR) {
            arcPaints[1].setColor(color1);
        }
        if (color2 != UNCHANGED_COLOR) {
            arcPaints[2].setColor(color2);
        }
    }

    @Override
    protected Bitmap drawBitmap(int[] levels, Context context) {
        // Returns null while metersOffBitmap is unset.
        if (metersOffBitmap == null) {
            return null;
        }
        RenderTarget frame = createFrame();
        int bsize = getBitmapSize();
        // Outer ring spans 8% to 92% of the size, inner 22% to 78%; at 184 pixels that is 14.72 to
        // 169.28 and 40.48 to 143.52.
        drawLevelArcs(frame.canvas, new RectF(bsize * 8.0f / 100.0f, bsize * 8.0f / 100.0f, bsize * 92.0f / 100.0f, bsize * 92.0f / 100.0f), levels[0], 0);
        drawLevelArcs(frame.canvas, new RectF(bsize * 22.0f / 100.0f, bsize * 22.0f / 100.0f, bsize * 78.0f / 100.0f, bsize * 78.0f / 100.0f), levels[1], 1);
        if (!meterOn) {
            drawWidgetBitmap(frame, metersOffBitmap);
        } else if (needsTouchToActivate(context)) {
            drawWidgetBitmap(frame, touchToActivateBitmap);
        }
        return frame.bitmap;
    }

    protected void drawLevelArcs(Canvas canvas, RectF oval, int value, int channelIndex) {
        Paint paint;
        // Level 32767 maps to 360 degrees and 16384 to 180.
        int startAngle = ((value * 360) / 32767) % 720;
        // Channel 0 segments are 24 degrees wide, channel 1 segments 22, leaving a gap before each
        // 30-degree step.
        int sweepAngle = ((channelIndex == 1 ? 76 : 82) * 30) / 100;
        arcPaints[3].setColor(getGreyColor());
        for (int i = 0; i < 12; i++) {
            if (i != 0 || startAngle >= sweepAngle) {
                int angle = i * 30;
                // At 180 degrees segments 0 to 5 are lit in the first colour; from segment 8 (240
                // degrees) the second colour applies, and at 11 (330) the third.
                if (angle >= startAngle) {
                    paint = arcPaints[3];
                } else if (i >= 11) {
                    paint = arcPaints[2];
                } else if (i >= 8) {
                    paint = arcPaints[1];
                } else {
                    paint = arcPaints[0];
                }
                canvas.drawArc(oval, angle, sweepAngle, false, paint);
            } else {
                // A level below the segment width splits the first segment: level 10 on channel 0
                // lights 0 to 10 degrees and greys 10 to 24.
                canvas.drawArc(oval, 0.0f, startAngle, false, arcPaints[0]);
                canvas.drawArc(oval, startAngle, sweepAngle - startAngle, false, arcPaints[3]);
            }
        }
    }

    protected int getBitmapSize() {
        return 184;
    }

    protected RenderTarget createFrame() {
        // Allocated on first use; later calls erase the previous frame to transparent instead of
        // allocating.
        if (sharedBitmap == null || sharedCanvas == null) {
            sharedBitmap = Bitmap.createBitmap(184, 184, Bitmap.Config.ARGB_4444);
            sharedCanvas = new Canvas(sharedBitmap);
        } else {
            sharedCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        return new RenderTarget(sharedCanvas, sharedBitmap);
    }
}
