/*
 * Renders a multi-channel spectrum meter into a shared 394x211 bitmap, with one vertical segmented
 * bar per channel, by reusing the parent sweep widget's drawBars with its own paint sets.
 * drawBitmap gets the cleared static bitmap from createRenderTarget and updates stroke widths when
 * the channel count changes. It then draws the bars and lays an overlay bitmap on top when the
 * meters are off, need a touch to activate, or the trial has ended. setColors changes the three
 * gradient paints and marks every cached segment blend stale, so the next drawBars call recomputes
 * them. All bitmap, canvas and paint state is static and shared by every instance.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class MusicVUAppWidgetProviderVerticalSpectrum extends MusicVUAppWidgetProviderVerticalSweep
  {
  private static Bitmap spectrumBitmap = null;

  private static Canvas spectrumCanvas = null;

  /**
   * Starts at -1 so the first draw always sets stroke widths; afterwards it holds the width
   * applied to all 21 paints.
   */
  private static float lastStrokeWidth = -1;

  /**
   * Five base paints in the order drawBars expects: light, medium, dark, unlit grey, peak.
   */
  private static Paint[] colorPaints = new Paint[5];
  private static Paint[] segmentPaints = new Paint[16];
  /**
   * One flag per segment; false means the matching segmentPaints entry must have its blended color
   * recomputed before use.
   */
  private static boolean[] segmentColorSet = new boolean[16];



  public MusicVUAppWidgetProviderVerticalSpectrum() {
    widgetType = 4;
    layoutId = R.layout.widget2x1sp;

    // Marks a redraw as pending when isTrialOrUnlocked is false, the case in which drawBitmap
    // paints trialExpiredBitmap.
    if ( !PreferencesFromXml.isTrialOrUnlocked() )
      redrawPending = true;
    }

  private void drawBitmapOverlay(RenderTarget target, Bitmap bitmap) {
    if ( bitmap == null ) return;

    target.canvas.save();
    target.canvas.setMatrix(null);
    // Resetting the matrix first makes the scale absolute; with density 2 the factor is
    // 1.5/2*150/100 = 1.125.
    target.canvas.scale(1.5f / MusicVUAppWidgetProvider.density * 150 / 100, 1.5f / MusicVUAppWidgetProvider.density * 150 / 100);
    target.canvas.drawBitmap(bitmap, -212 * MusicVUAppWidgetProvider.density, -234 * MusicVUAppWidgetProvider.density, null);
    target.canvas.restore();
    }


  public static void setColors(int light, int medium, int dark) {
    // A new color can be set as an integer; passing 0x01FEFEFE leaves that color unchanged.
    if (light != UNCHANGED_COLOR)
      colorPaints[0].setColor(light);
    if (medium != UNCHANGED_COLOR)
      colorPaints[1].setColor(medium);
    if (dark != UNCHANGED_COLOR)
      colorPaints[2].setColor(dark);

    // Flags are reset only when at least one color really changed, so a call with all three
    // unchanged keeps the cached blends.
    if (light != UNCHANGED_COLOR || medium != UNCHANGED_COLOR || dark != UNCHANGED_COLOR)
      for (int i = 0; i < 16; i++)
        segmentColorSet[i] = false;       // the colors get blended from light to dark; recompute them on the next draw
    }


  @Override
  protected Bitmap drawBitmap(int[] levels, Context context) {
    // Nothing is drawn until both overlay bitmaps exist.
    if ( metersOffBitmap == null || trialExpiredBitmap == null ) return null;

    // Channel i is centered at (2i+1)*394/(2*channels); with 4 channels, channel 0 sits at 49.25
    // before the 0.5 offset. Each bar spans 208 pixels in 16 segments with a 3-pixel gap.
    int channels = MusicVUAppWidgetProvider.spectrumChannels;

    RenderTarget target = createRenderTarget();

    if ( PreferencesFromXml.isTrialOrUnlocked() ) {
      // Integer math before the float conversion: 16 channels give (10+3)*150/100 = 19, and 5
      // channels give 35*150/100 = 52.
      float strokeWidth = (160/channels + 3) * 150 / 100;

      // Widths change only with the channel count, so the 21 paints are touched only then.
      if ( strokeWidth != lastStrokeWidth ) {
        for (int i=0; i < 5; i++)
          colorPaints[i].setStrokeWidth(strokeWidth);
        for (int i=0; i < 16; i++)
          segmentPaints[i].setStrokeWidth(strokeWidth);
        lastStrokeWidth = strokeWidth;
        }

      // Channel levels start at index 2; levels must hold at least channels+2 entries.
      for ( int ichannel=0; ichannel < channels; ichannel += (PreferencesFromXml.isTrialOrUnlocked() ? 1 : channels) )
        drawBars(target.canvas, (1+2*ichannel)*394/(float)(channels*2) + 0.5f, levels[2+ichannel], 2+ichannel, 208, 0, 16, 3, colorPaints, segmentPaints, segmentColorSet);

      // Only one overlay is drawn; meters-off takes priority over touch-to-activate.
      if ( !meterOn )
        drawBitmapOverlay(target, metersOffBitmap);
      else if ( needsTouchToActivate(context) )
        drawBitmapOverlay(target, touchToActivateBitmap);
      }

    else {
      // With the trial expired, no bars are drawn, only the overlay on the cleared bitmap.
      drawBitmapOverlay(target, trialExpiredBitmap);
      }

    // This is the shared static bitmap, so the next drawBitmap call clears and overwrites it.
    return target.bitmap;
    }

  @Override
  protected RenderTarget createRenderTarget() {
    if ( spectrumBitmap == null || spectrumCanvas == null ) {
      spectrumBitmap = Bitmap.createBitmap(394, 211, Bitmap.Config.ARGB_4444);
      spectrumCanvas = new Canvas(spectrumBitmap);
      }
    else {
      // A reused bitmap is wiped to fully transparent before each frame.
      spectrumCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);  // CLEAR mode ignores given color
      }

    return new RenderTarget(spectrumCanvas, spectrumBitmap);
    }

  static {
    for (int i=0; i < 5; i++) {
      colorPaints[i] = new Paint();
      colorPaints[i].setAntiAlias(true);
      colorPaints[i].setStyle(Paint.Style.STROKE);
      }

    colorPaints[0].setColor(0xFF14DC14);
    colorPaints[1].setColor(0xFFF9CF00);
    colorPaints[2].setColor(0xFFF00000);
    // The unlit slot's color is replaced from getGreyColor on every drawBars call, so this value
    // is only an initial default.
    colorPaints[3].setColor(0xFF424242);
    colorPaints[4].setColor(0xFFB8B8B8);

    for (int i=0; i < 16; i++) {
      segmentPaints[i] = new Paint();
      segmentPaints[i].setAntiAlias(true);
      segmentPaints[i].setStyle(Paint.Style.STROKE);
      // Flags start false so each segment's color is blended on first use.
      segmentColorSet[i] = false;
      }
    }
  }
