/*
 * Draws a two-row horizontal level meter of 13 segments per channel into a cached 516x111 bitmap,
 * then adds a meters-off or touch-to-activate overlay. Segments switch between fixed lit and unlit
 * colours, with a separate pair for the last four. Colours are set once in the static block, and
 * there is no gradient or peak marker.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class MusicVUAppWidgetProviderHorizontalTape extends MusicVUAppWidgetProvider {

    /**
     * Index 0 is lit normal, 2 is lit end, 3 is unlit normal and 4 is unlit end.
     */
    private static Paint[] tapePaints = new Paint[5];
    static {
        for (int i = 0; i < 5; ++i) {
            tapePaints[i] = new Paint();
            tapePaints[i].setAntiAlias(true);
            tapePaints[i].setStyle(Paint.Style.STROKE);
            tapePaints[i].setStrokeWidth(15);
        }
        tapePaints[0].setColor(0xff97e823);
        tapePaints[1].setColor(0xfff9cf00);
        tapePaints[2].setColor(0xfff01c10);
        tapePaints[3].setColor(0xff2c301e);
        tapePaints[4].setColor(0xff33282b);
    }

    private static Bitmap
        cacheBitmap;

    private static Canvas
        cacheCanvas;


    public MusicVUAppWidgetProviderHorizontalTape() {
        super();
        widgetType = 9;
        layoutId = R.layout.widget4x1tape;
    }

    private void drawBitmapOverlay(RenderTarget rt, Bitmap image) {
        if (image == null)
            return;
        rt.canvas.save();
        rt.canvas.setMatrix(null);
        rt.canvas.scale(1.50f / density * 100 / 100, 1.50f / density * 100 / 100);
        rt.canvas.drawBitmap(image, -128 * density, -251.2f * density, null);
        rt.canvas.restore();
    }

    @Override
    protected Bitmap drawBitmap(int[] levels, Context context) {
        if (metersOffBitmap == null)
            return null;
        RenderTarget rt = acquireTarget();
        // Each row is 494 pixels starting at x = 22; 494/13 gives 38-pixel segments with 31 drawn
        // and a 7-pixel gap.
        drawTapeSegments(rt.canvas, 32.745003f, levels[0], 0, 494, 22, 13, 7, tapePaints);
        drawTapeSegments(rt.canvas, 79.365005f, levels[1], 1, 494, 22, 13, 7, tapePaints);
        if (!meterOn)
            drawBitmapOverlay(rt, metersOffBitmap);
        else if (needsTouchToActivate(context))
            drawBitmapOverlay(rt, touchToActivateBitmap);
        return rt.bitmap;
    }

    protected RenderTarget acquireTarget() {
        if (cacheBitmap == null || cacheCanvas == null) {
            cacheBitmap = Bitmap.createBitmap(516, 111, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        } else
            cacheCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        return new MusicVUAppWidgetProvider.RenderTarget(cacheCanvas, cacheBitmap);
    }

    protected void drawTapeSegments(Canvas canvas, float y, int level, int channel, int fullWidth, int startPos, int numSegments, int gap, Paint[] tapePaints) {
        // sweepLevel maps 0..0x7fff onto 0..494. Level 3000 gives 45, which lights segments 0 and
        // 1 because their left edges (0 and 38) are below 45.
        int sweepLevel = level * fullWidth / 0x7fff;
        int sweepSegWidth = fullWidth / numSegments;
        int shortSegWidth = sweepSegWidth - gap;
        Paint p;
        for (int i = 0; i < numSegments; ++i) {
            int x = sweepSegWidth * i;
            if (i == 0 && sweepLevel < shortSegWidth) {
                p = tapePaints[0];
                canvas.drawLine(startPos, y, startPos + sweepLevel, y, p);
                p = tapePaints[3];
                canvas.drawLine(startPos + sweepLevel, y, startPos + shortSegWidth, y, p);
            } else {
                // Segments 9 to 12 use the end colours; the first segment is split into lit and
                // unlit parts only when sweepLevel is below 31.
                if (x >= sweepLevel)
                    p = i >= numSegments - 4 ? tapePaints[4] : tapePaints[3];
                else
                    p = i >= numSegments - 4 ? tapePaints[2] : tapePaints[0];
                canvas.drawLine(startPos + x, y, startPos + x + shortSegWidth, y, p);
            }
        }
    }
}
