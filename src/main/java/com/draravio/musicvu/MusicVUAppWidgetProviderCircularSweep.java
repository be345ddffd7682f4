/*
 * Variant of the circular widget that draws each ring as 51 segments, 6 degrees wide every 7
 * degrees, into its own shared 180-pixel bitmap. Lit segments 0 to 37 are coloured by blendColor
 * between the first and second colours, 38 to 49 between the second and third, and the last uses
 * the third; blended paints are cached per index until setColors changes a colour. With
 * peakIndicator set, lit segments go to recordMax and a marker is drawn at the channel's
 * getMaxLevel angle.
 */
package com.draravio.musicvu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

public class MusicVUAppWidgetProviderCircularSweep extends MusicVUAppWidgetProviderCircular {
    private static Paint[] sweepPaints = new Paint[5];
    private static Paint[] sweepPaintRamp = new Paint[51];
    private static Bitmap sweepBitmap;
    private static Canvas sweepCanvas;
    /**
     * Cleared by setColors so the next draw recomputes each ramp colour.
     */
    private static boolean[] rampColorApplied = new boolean[51];

    static {
        for (int c = 0; c < 5; c++) {
            sweepPaints[c] = new Paint();
            sweepPaints[c].setAntiAlias(true);
            sweepPaints[c].setStyle(Paint.Style.STROKE);
            sweepPaints[c].setStrokeWidth(10.0f);
        }
        sweepPaints[0].setColor(0xff14dc14);
        sweepPaints[1].setColor(0xfff9cf00);
        sweepPaints[2].setColor(0xfff00000);
        sweepPaints[3].setColor(0xff424242);
        sweepPaints[4].setColor(0xffb8b8b8);
        for (int c = 0; c < 51; c++) {
            sweepPaintRamp[c] = new Paint();
            sweepPaintRamp[c].setAntiAlias(true);
            sweepPaintRamp[c].setStyle(Paint.Style.STROKE);
            sweepPaintRamp[c].setStrokeWidth(10.0f);
            rampColorApplied[c] = false;
        }
    }

    /**
     * The parent constructor runs first, setting widgetType 0, the layout and the arc widths; this
     * one then switches widgetType to 1 and widens its own paints to 18.
     */
    public MusicVUAppWidgetProviderCircularSweep() {
        widgetType = 1;
        for (int c = 0; c < 5; c++) {
            sweepPaints[c].setStrokeWidth(18.0f);
        }
        for (int c = 0; c < 51; c++) {
            sweepPaintRamp[c].setStrokeWidth(18.0f);
        }
    }

    // UNCHANGED_COLOR (0x01FEFEFE) leaves the corresponding colour unchanged; any change resets the blended ramp.
    public static void setColors(int color0, int color1, int color2) {
        // Being static, this hides the parent's setColors instead of overriding it, so arcPaints
        // keep their colours.
        if (color0 != UNCHANGED_COLOR) {
            sweepPaints[0].setColor(color0);
        }
        if (color1 != UNCHANGED_COLOR) {
            sweepPaints[1].setColor(color1);
        }
        if (color2 != UNCHANGED_COLOR) {
            sweepPaints[2].setColor(color2);
        }
        if (!(color0 == UNCHANGED_COLOR && color1 == UNCHANGED_COLOR && color2 == UNCHANGED_COLOR)) {
            for (int c = 0; c < 51; c++) {
                rampColorApplied[c] = false;
            }
        }
    }

    @Override
    protected void drawLevelArcs(Canvas canvas, RectF oval, int value, int channelIndex) {
        Paint paint;
        // At level 16384 the angle is 180, so segments 0 to 25 (starting 0 to 175 degrees) are lit
        // and 26 onward (182) are grey.
        int startAngle = ((value * 360) / 32767) % 720;
        sweepPaints[3].setColor(getGreyColor());
        for (int i = 0; i < 51; i++) {
            int angle = i * 7;
            if (i != 0 || startAngle >= 6) {
                if (angle >= startAngle) {
                    paint = sweepPaints[3];
                } else if (i >= 50) {
                    paint = sweepPaints[2];
                } else if (i >= 38) {
                    paint = sweepPaintRamp[i];
                    if (!rampColorApplied[i]) {
                        // The fraction runs from 0 at segment 38 through 0.5 at 44 to 11/12 at 49.
                        paint.setColor(blendColor((i - 38) / 12.0f, sweepPaints[1].getColor(), sweepPaints[2].getColor()));
                        rampColorApplied[i] = true;
                    }
                } else {
                    paint = sweepPaintRamp[i];
                    if (!rampColorApplied[i]) {
                        paint.setColor(blendColor(i / 38.0f, sweepPaints[0].getColor(), sweepPaints[1].getColor()));
                        rampColorApplied[i] = true;
                    }
                }
                if (peakIndicator && paint != sweepPaints[3]) {
                    // Converts the segment's end angle to level units: segment 25 ends at 181
                    // degrees, giving 181 * 32767 / 360 = 16474.
                    recordMax(channelIndex, ((angle + 6) * 32767) / 360);
                }
                canvas.drawArc(oval, angle, 6.0f, false, paint);
            } else {
                // Below 6 degrees the first segment is split, e.g. 4 degrees lit and 2 grey.
                canvas.drawArc(oval, 0.0f, startAngle, false, sweepPaints[0]);
                canvas.drawArc(oval, startAngle, 6 - startAngle, false, sweepPaints[3]);
            }
        }
        int maxValue = getMaxLevel(channelIndex);
        // 546 maps to (546 * 360) / 32767 = 5 degrees, so lower peaks draw no marker.
        if (peakIndicator && maxValue >= 546) {
            // Marker width depends on the channel; its start is clamped so it stays within the circle.
            int maxMarkerSweep = channelIndex + 2;
            // The marker is 2 degrees for channel 0 and 3 for channel 1; the clamp start is 355
            // for both, so a full-scale peak is drawn from 355.
            int maxMarkerAngle = 356 - maxMarkerSweep / 2;
            int maxAngle = (maxValue * 360) / 32767;
            maxAngle %= 720;
            if (maxAngle > maxMarkerAngle) {
                maxAngle = maxMarkerAngle;
            }
            canvas.drawArc(oval, maxAngle, maxMarkerSweep, false, sweepPaints[4]);
        }
    }

    @Override
    protected int getBitmapSize() {
        return 180;
    }

    @Override
    protected RenderTarget createFrame() {
        // Separate from the parent's bitmap because this size is 180; allocated once, then cleared
        // to transparent each frame.
        if (sweepBitmap == null || sweepCanvas == null) {
            sweepBitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_4444);
            sweepCanvas = new Canvas(sweepBitmap);
        } else {
            sweepCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        return new RenderTarget(sweepCanvas, sweepBitmap);
    }
}
