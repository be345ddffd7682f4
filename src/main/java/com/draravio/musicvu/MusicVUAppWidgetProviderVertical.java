/*
 * Renders a two-channel vertical VU meter widget into one 72x278 bitmap that is created once and
 * cleared for each frame. drawBitmap gets that render target, draws an 18-segment bar for each
 * channel with drawVuMeter, and then lays a scaled meters-off or touch-to-activate image over the
 * bars when needed. The paints are static, so setColors recolors every instance of this widget.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class MusicVUAppWidgetProviderVertical extends MusicVUAppWidgetProvider {
  private static Paint[] paints = new Paint[5];
  private static Bitmap verticalBitmap;
  private static Canvas verticalCanvas;

  static {
    // Init the paints
    for (int i = 0; i < paints.length; ++i) {
      paints[i] = new Paint();
      paints[i].setAntiAlias(true);
      paints[i].setStyle(Paint.Style.STROKE);
      paints[i].setStrokeWidth(26);
    }
    paints[0].setColor(0xff14dc14);   // Green bar segment
    paints[1].setColor(0xfff9ce00);   // Yellow bar segment
    paints[2].setColor(0xfff00000);   // Red bar segment
    paints[3].setColor(0xff424242);   // Unlit segment
    paints[4].setColor(0xffb8b8b8);   // Peak hold marker
  }

  public MusicVUAppWidgetProviderVertical() {
    widgetType = 2;
    layoutId = R.layout.widget1x2;
  }

  protected RenderTarget getRenderTarget() {
    if (verticalBitmap == null || verticalCanvas == null) {
      // Create the bitmap and canvas on first use
      verticalBitmap = Bitmap.createBitmap(72, 278, Bitmap.Config.ARGB_4444);
      verticalCanvas = new Canvas(verticalBitmap);
    } else {
      // Wipes the previous frame to transparent so that unlit areas show nothing.
      verticalCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }
    return new RenderTarget(verticalCanvas, verticalBitmap);
  }
  @Override protected Bitmap drawBitmap(int[] levels, Context context) {
    // Nothing is drawn until the tall meters-off image exists.
    if (metersOffTallBitmap == null) return null;   // Display hasn't been constructed yet
    RenderTarget renderTarget = getRenderTarget();
    // This widget has two meters which plot a vertical bar from the bottom
    drawVuMeter(renderTarget.canvas, 18, levels[0], 0);
    drawVuMeter(renderTarget.canvas, 54, levels[1], 1);
    if (!meterOn) drawScaledBitmap(renderTarget, metersOffTallBitmap);
    else if (needsTouchToActivate(context)) drawScaledBitmap(renderTarget, touchToActivateTallBitmap);
    return renderTarget.bitmap;
  }

  private void drawScaledBitmap(RenderTarget renderTarget, Bitmap bitmap) {
    if (bitmap == null) return;
    renderTarget.canvas.save();
    renderTarget.canvas.setMatrix(null);
    // The matrix is reset and scaled by 24/25 divided by density, so at density 2 the overlay is
    // drawn at 0.48 size; save and restore keep this transform off later drawing.
    renderTarget.canvas.scale(24.0f / 25 / density, 24.0f / 25 / density);
    renderTarget.canvas.drawBitmap(bitmap, -235 * density, -155 * density, null);
    renderTarget.canvas.restore();
  }

  public static void setColors(int light, int medium, int dark) {
    if (light != UNCHANGED_COLOR) paints[0].setColor(light);
    if (medium != UNCHANGED_COLOR) paints[1].setColor(medium);
    if (dark != UNCHANGED_COLOR) paints[2].setColor(dark);
  }

  protected void drawVuMeter(Canvas canvas, int x1, int level, int channel) {
    int top = 0, height = 274;
    paints[3].setColor(getGreyColor());
    // Maps 0..32767 to 0..270 pixels, multiplying before dividing, so 16384 becomes 135.
    level = (level * 270 / 32767);
    for (int segment = 0; segment < 18; segment++) {
      float startLine1, endLine1;
      Paint usePaint;
      // Segments start every 15 px and are 12 px long, which leaves a 3 px gap between them.
      int segmentTop = segment * 15;
      // A level below 12 lights only part of the lowest segment, and the rest of that segment is
      // drawn unlit.
      if ((segment == 0) && (level < 12)) {
        // Draw the lowest segment lit up to the level, then the rest of it unlit
        startLine1 = top + height - level;
        canvas.drawLine(x1, top + height, x1, startLine1, paints[0]);
        endLine1 = top + height - 12;
        usePaint = paints[3];
      } else {
        if (segmentTop >= level) {
          usePaint = paints[3];
        } else if (segment >= 17) {
          usePaint = paints[2];
        } else if (segment >= 12) {
          usePaint = paints[1];
        } else {
          usePaint = paints[0];
        }
        // Converts the segment's top edge back to the 0..32767 scale, so segment 0 records
        // 12*32767/270 = 1456, the same value as the threshold below.
        if (peakIndicator && (usePaint != paints[3])) recordMax(channel, (segmentTop + 12) * 32767 / 270);
        startLine1 = top + height - segmentTop;
        endLine1 = top + height - segmentTop - 12;
      }
      canvas.drawLine(x1, startLine1, x1, endLine1, usePaint);  // Draw the segment itself
    }
    int maxLevel = getMaxLevel(channel);
    if (peakIndicator && (maxLevel >= 1456)) {
      maxLevel = (maxLevel * 270 / 32767);
      // The cap keeps the 2 px marker inside the bar, with its top at 274-2-266 = 6.
      if (maxLevel > 266) maxLevel = 266;
      canvas.drawLine(x1, top + height - maxLevel, x1, top + height - 2 - maxLevel, paints[4]);
    }
  }
}
