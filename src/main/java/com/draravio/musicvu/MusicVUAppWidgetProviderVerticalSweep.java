/*
 * Draws a two-channel vertical segmented level meter into a shared 108x287 bitmap and provides the
 * drawBars routine that the spectrum subclass reuses. drawBitmap clears the static target, draws
 * the left and right bars from levels[0] and levels[1], then lays a tall status bitmap on top when
 * the meters are off or need a touch to activate. drawBars lights segments up to the sample level
 * with colors blended along a gradient and cached in per-segment paints. When peakIndicator is
 * set, it also records the highest lit segment per channel and draws a short marker at
 * getMaxLevel. setColors swaps the gradient colors and invalidates the cached blends.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class MusicVUAppWidgetProviderVerticalSweep extends MusicVUAppWidgetProvider
  {
  /**
   * Created once by createRenderTarget and reused, cleared, on every draw.
   */
  private static Bitmap sweepBitmap = null;

  private static Canvas sweepCanvas = null;

  /**
   * Light, medium, dark, unlit grey and peak, in the slot order drawBars reads.
   */
  private static Paint[] barPaints = new Paint[5];
	/**
	 * Holds the blended colors per segment; 30 entries match the 30 segments drawBitmap asks for.
	 */
	private static Paint[] segmentPaints = new Paint[30];
	private static boolean[] segmentColorSet = new boolean[30];


  public MusicVUAppWidgetProviderVerticalSweep() {
    widgetType = 3;
    layoutId = R.layout.widget1x1v;
    }

  private void drawBitmapOverlay(RenderTarget target, Bitmap bitmap) {
    if ( bitmap == null ) return;

    target.canvas.save();
    target.canvas.setMatrix(null);
    // With density 2 the scale is 0.84/2*180/100 = 0.756.
    target.canvas.scale(0.84f / density * 180 / 100, 0.84f / density * 180 / 100);
    target.canvas.drawBitmap(bitmap, -237 * density, -204 * density, null);
    target.canvas.restore();
    }

  public static void setColors(int light, int medium, int dark) {
    // A new color can be set as an integer; passing 0x01FEFEFE leaves that color unchanged.
    if (light != UNCHANGED_COLOR)
      barPaints[0].setColor(light);
    if (medium != UNCHANGED_COLOR)
      barPaints[1].setColor(medium);
    if (dark != UNCHANGED_COLOR)
      barPaints[2].setColor(dark);

    if (light != UNCHANGED_COLOR || medium != UNCHANGED_COLOR || dark != UNCHANGED_COLOR)
      for (int i = 0; i < 30; i++)
        segmentColorSet[i] = false;       // the colors get blended from light to dark; recompute them on the next draw
    }


  @Override
  protected Bitmap drawBitmap(int[] levels, Context context) {
    // touchToActivateTallBitmap may still be null; drawBitmapOverlay skips a null bitmap.
    if ( metersOffTallBitmap == null ) return null;

    RenderTarget target = createRenderTarget();

    // Left and right channels come from levels[0] and levels[1], drawn at x 27 and 81 with 30
    // segments over 270 pixels.
    drawBars(target.canvas, 27, levels[0], 0, 270, 7, 30, 2, barPaints, segmentPaints, segmentColorSet);
    drawBars(target.canvas, 81, levels[1], 1, 270, 7, 30, 2, barPaints, segmentPaints, segmentColorSet);

    if ( !meterOn )
      drawBitmapOverlay(target, metersOffTallBitmap);
    else if ( needsTouchToActivate(context) )
      drawBitmapOverlay(target, touchToActivateTallBitmap);

    return target.bitmap;
    }


  /**
   * Draws numSegments segments of pixelRange/numSegments pixels each from the bottom (top+pixelRange)
   * upward; sample is scaled against Short.MAX_VALUE, so 16383 on a 270 range lights about 134
   * pixels. The last gap pixels of each segment stay empty. barPaints needs 5 entries: light,
   * medium, dark, unlit grey and peak.
   */
  protected void drawBars(Canvas canvas, float x, int sample, int chan, int pixelRange, int top, int numSegments, int gap, Paint[] barPaints, Paint[] segmentPaints, boolean[] segmentColorSet) {
    int segmentHeight;
    // Level in pixels, e.g. 16383*270/32767 = 134 after integer division.
    int value = sample * pixelRange / Short.MAX_VALUE;
    // Integer division: the sweep gets 270/30 = 9 pixels per segment (7 lit with gap 2), and the
    // spectrum 208/16 = 13 (10 lit with gap 3).
    segmentHeight = pixelRange / numSegments;

    final int UNLIT = 3;

    // The grey is refreshed on each call, so the static default in the unlit slot never shows.
    barPaints[UNLIT].setColor(getGreyColor());

    for (int i=0; i < numSegments; i++) {
      int offset = i * segmentHeight;
      Paint paint;

      // Below one segment's lit height, the bottom segment is split at the exact level: with value
      // 4, segment 9 and gap 2, 4 pixels are light and 3 are grey.
      if ( i == 0 && value < (segmentHeight-gap) ) {
        canvas.drawLine(x, top+pixelRange, x, top+pixelRange-value, barPaints[0]);
        canvas.drawLine(x, top+pixelRange-value, x, top+pixelRange-(segmentHeight-gap), barPaints[UNLIT]);
        }
      else {
        // A segment is lit when its bottom offset is below the level; with value 134 and segments
        // of 9, segment 14 (offset 126) is lit and segment 15 (offset 135) is not, so 15 are lit.
        if ( offset < value ) {
          if ( i >= numSegments - 1 ) {
            paint = barPaints[2];
            }
          else if ( i >= numSegments * 7 / 10 ) {
            paint = segmentPaints[i];
            if ( !segmentColorSet[i] ) {
              paint.setColor(blendColor((i-numSegments*7/10)/(float)(numSegments-1-numSegments*7/10), barPaints[1].getColor(), barPaints[2].getColor()));
              segmentColorSet[i] = true;
              }
            }
          else {
            paint = segmentPaints[i];
            if ( !segmentColorSet[i] ) {
              // The lower segments blend light to medium; for 30 segments the fraction is i/21,
              // from 0 up to 20/21.
              paint.setColor(blendColor(i/(float)(numSegments*7/10), barPaints[0].getColor(), barPaints[1].getColor()));
              segmentColorSet[i] = true;
              }
            }

          // Records the top of this segment in sample units; offset 126 gives (126+9-2)*32767/270
          // = 16140.
          if ( peakIndicator && paint != barPaints[UNLIT] )
            recordMax(chan, (offset+segmentHeight-gap) * Short.MAX_VALUE / pixelRange);

          canvas.drawLine(x, top+pixelRange-offset, x, top+pixelRange-offset-(segmentHeight-gap), paint);
          }

        else
          canvas.drawLine(x, top+pixelRange-offset, x, top+pixelRange-offset-(segmentHeight-gap), barPaints[UNLIT]);
        }
      }


    int maxSampleValue = getMaxLevel(chan);

    // The marker is drawn only for a peak of at least one segment's lit height, 7*32767/270 = 849
    // for the sweep.
    if (peakIndicator && maxSampleValue >= (segmentHeight-gap) * Short.MAX_VALUE / pixelRange) {
      value = maxSampleValue * pixelRange / Short.MAX_VALUE;
      // For the sweep the cap is 29*9+9-2-1 = 267, so the 2-pixel marker stays in the top segment.
      if (value > (numSegments-1)*segmentHeight + segmentHeight-gap-1)   // clamp to the top segment
        value = (numSegments-1)*segmentHeight + segmentHeight-gap-1;

      int yposStart = top+pixelRange - value;
      int yposStop  = top+pixelRange - value - 2;

      canvas.drawLine(x, yposStart, x, yposStop, barPaints[4]);
      }

    }

  protected RenderTarget createRenderTarget() {
    if ( sweepBitmap == null || sweepCanvas == null ) {
      // Sized for bars at x 27 and 81 with stroke 37.8 and a level range from y 7 to 277.
      sweepBitmap = Bitmap.createBitmap(108, 287, Bitmap.Config.ARGB_4444);
      sweepCanvas = new Canvas(sweepBitmap);
      }
    else {
      // The reused bitmap is wiped to transparent before each frame.
      sweepCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);  // CLEAR mode ignores given color
      }

    return new RenderTarget(sweepCanvas, sweepBitmap);
    }

  static {
    for (int i=0; i < 5; i++) {
      barPaints[i] = new Paint();
      barPaints[i].setAntiAlias(true);
      barPaints[i].setStyle(Paint.Style.STROKE);
      // Stroke width is fixed here because the sweep always draws two bars; the spectrum subclass
      // sets its own from the channel count.
      barPaints[i].setStrokeWidth(37.8f);
      }

    barPaints[0].setColor(0xFF14DC14);
    barPaints[1].setColor(0xFFF9CF00);
    barPaints[2].setColor(0xFFF00000);
    barPaints[3].setColor(0xFF424242);
    barPaints[4].setColor(0xFFB8B8B8);

    for (int i=0; i < 30; i++) {
      segmentPaints[i] = new Paint();
      segmentPaints[i].setAntiAlias(true);
      segmentPaints[i].setStyle(Paint.Style.STROKE);
      segmentPaints[i].setStrokeWidth(37.8f);
      // False so each segment's blend is computed when it is first lit.
      segmentColorSet[i] = false;
      }
    }

  }
