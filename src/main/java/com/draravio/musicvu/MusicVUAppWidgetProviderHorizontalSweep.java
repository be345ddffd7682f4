/*
 * Draws two horizontal rows of 27 segments, one per channel, into a cached 284x102 bitmap, then
 * adds an overlay. Lit segments shade from colour 0 through colour 1 to colour 2, and unlit ones
 * use a grey. Each gradient colour is worked out once and kept in a static per-segment paint until
 * setColors clears the sweepDrawn flags. With peakIndicator set, lit segments report their level
 * through recordMax, and a 2-pixel marker is drawn at getMaxLevel.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class MusicVUAppWidgetProviderHorizontalSweep extends MusicVUAppWidgetProvider {

    private static Bitmap
        cacheBitmap;

    private static Canvas
        cacheCanvas;


    private static Paint[] tonePaints = new Paint[5];
    /**
     * One paint per segment, holding that segment's gradient colour; the matching sweepDrawn flag
     * records whether the colour has been computed.
     */
    private static Paint[] sweepPaints = new Paint[27];
    private static boolean[] sweepDrawn = new boolean[27];

    static {
        for (int i = 0; i < 5; ++i) {
            tonePaints[i] = new Paint();
            tonePaints[i].setAntiAlias(true);
            tonePaints[i].setStyle(Paint.Style.STROKE);
            tonePaints[i].setStrokeWidth(36.72f);
        }
        tonePaints[0].setColor(0xff14dc14);
        tonePaints[1].setColor(0xfff9cf00);
        tonePaints[2].setColor(0xfff00000);
        tonePaints[3].setColor(0xff424242);
        tonePaints[4].setColor(0xffb8b8b8);
        for (int i = 0; i < 27; ++i) {
            sweepPaints[i] = new Paint();
            sweepPaints[i].setAntiAlias(true);
            sweepPaints[i].setStyle(Paint.Style.STROKE);
            sweepPaints[i].setStrokeWidth(36.72f);
            sweepDrawn[i] = false;
        }
    }

    public MusicVUAppWidgetProviderHorizontalSweep() {
        super();
        widgetType = 8;
        layoutId = R.layout.widget2x1h;
    }

    private void drawBitmapOverlay(RenderTarget rt, Bitmap image) {
        if (image == null)
            return;
        rt.canvas.save();
        rt.canvas.setMatrix(null);
        // The scale of 1.53/density cancels the density in the offsets, so the image origin sits
        // near (-313.7, -385.6) bitmap pixels.
        rt.canvas.scale(0.85f / density * 180 / 100, 0.85f / density * 180 / 100);
        rt.canvas.drawBitmap(image, -205 * density, -252 * density, null);
        rt.canvas.restore();
    }

    // 0x1fefefe marks a colour that is left unchanged
    public static void setColors(int c1, int c2, int c3) {
        if (c1 != UNCHANGED_COLOR)
            tonePaints[0].setColor(c1);
        if (c2 != UNCHANGED_COLOR)
            tonePaints[1].setColor(c2);
        if (c3 != UNCHANGED_COLOR)
            tonePaints[2].setColor(c3);
        // Changing any colour invalidates every cached gradient colour.
        if (c1 != UNCHANGED_COLOR ||
                c2 != UNCHANGED_COLOR ||
                c3 != UNCHANGED_COLOR)
            for (int i = 0; i < 27; ++i)
                sweepDrawn[i] = false;
    }

    @Override
    protected Bitmap drawBitmap(int[] levels, Context context) {
        if (metersOffBitmap == null)
            return null;
        RenderTarget rt = acquireTarget();
        drawSweepSegments(rt.canvas, 25, levels[0], 0, 270, 8, 27, 2, tonePaints, sweepPaints, sweepDrawn);
        drawSweepSegments(rt.canvas, 76, levels[1], 1, 270, 8, 27, 2, tonePaints, sweepPaints, sweepDrawn);
        if (!meterOn)
            drawBitmapOverlay(rt, metersOffBitmap);
        else if (needsTouchToActivate(context))
            drawBitmapOverlay(rt, touchToActivateBitmap);
        return rt.bitmap;
    }

    protected RenderTarget acquireTarget() {
        if (cacheBitmap == null || cacheCanvas == null) {
            cacheBitmap = Bitmap.createBitmap(284, 102, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        } else
            cacheCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        return new RenderTarget(cacheCanvas, cacheBitmap);
    }

    protected void drawSweepSegments(Canvas canvas, float y, int level, int channel, int fullWidth, int startPos, int numSegments, int gap, Paint[] paints, Paint[] sweepPaints, boolean[] fadedColor) {
        // sweepLevel maps 0..0x7fff onto 0..fullWidth; with these arguments, level 16383 gives
        // 134. Segments are 10 pixels wide with 8 drawn, and a segment lights once sweepLevel
        // passes its left edge.
        int sweepLevel = level * fullWidth / 0x7fff;
        int sweepSegWidth = fullWidth / numSegments;
        int shortSegWidth = sweepSegWidth - gap;
        int x;
        Paint p = null;
        paints[3].setColor(getGreyColor());
        for (int i = 0; i < numSegments; ++i) {
            x = sweepSegWidth * i;
            // Below one short segment, the first segment is split into a lit part in colour 0 and
            // a grey rest, so low levels still show.
            if (i == 0 && sweepLevel < shortSegWidth) {
                p = paints[0];
                canvas.drawLine(startPos, y, startPos + sweepLevel, y, p);
                p = paints[3];
                canvas.drawLine(startPos + sweepLevel, y, startPos + shortSegWidth, y, p);
            } else {
                if (x >= sweepLevel)
                    p = paints[3];
                else if (i >= numSegments - 1)
                    p = paints[2];
                else if (i >= numSegments * 7/10) {
                    p = sweepPaints[i];
                    if (!fadedColor[i]) {
                        p.setColor(MusicVUAppWidgetProvider.blendColor(((float)i - numSegments * 7/10) / (numSegments - 1 - numSegments * 7/10), paints[1].getColor(), paints[2].getColor()));
                        fadedColor[i] = true;
                    }
                } else {
                    p = sweepPaints[i];
                    if (!fadedColor[i]) {
                        p.setColor(MusicVUAppWidgetProvider.blendColor((float)i / (numSegments * 7/10), paints[0].getColor(), paints[1].getColor()));
                        fadedColor[i] = true;
                    }
                }
                if (peakIndicator) {
                    if (p != paints[3]) {
                        // The right edge of a lit segment is turned back into a level: segment 0
                        // gives 8 * 0x7fff / 270 = 970.
                        int xMax = (x + shortSegWidth) * 0x7fff / fullWidth;
                        recordMax(channel, xMax);
                    }
                }
                canvas.drawLine(startPos + x, y, startPos + x + shortSegWidth, y, p);
            }
        }
        int maxLevel = getMaxLevel(channel);
        // The marker is drawn only at or beyond one short segment's level. It is clamped to 267,
        // one pixel inside the last segment's right edge, so the marker stays within the row.
        if (peakIndicator && maxLevel >= shortSegWidth * 0x7fff / fullWidth) {
            int maxPos = maxLevel * fullWidth / 0x7fff;
            int maxRightWidth = numSegments * sweepSegWidth - sweepSegWidth + shortSegWidth - 1;
            if (maxPos > maxRightWidth)
                maxPos = maxRightWidth;
            canvas.drawLine(startPos + maxPos, y, startPos + maxPos + 2, y, paints[4]);
        }
    }
}
