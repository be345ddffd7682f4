package com.draravio.musicvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

/** Widget Provider to render the audio output visualisation in analyser or "Spectrum" mode on a standalone bitmap */
public class MusicVUAppWidgetProviderSpectrumGraph extends MusicVUAppWidgetProvider {
  /**
   * One shared bitmap for all instances of this widget, so the scroll position survives between
   * updates.
   */
  private static Bitmap spectrumBitmap;
  private static Canvas spectrumCanvas;
  private static Paint[] paints = new Paint[5];
  /**
   * Index is the scaled bar amplitude, clipped to 1023 when drawn.
   */
  private static int[] colorLut = new int[1024];
  private static int scrollOffset;
  /**
   * Each entry is one pixel row, and row 0 is the lowest bin (drawn at the bottom).
   */
  private static float[] barLevels = new float[225];  // Level for each of the spectrum rows, kept between frames for decay
  private static boolean wasTrialOrUnlocked = true;
  private static boolean wasMeterOn = true;
  /**
   * Cached state: 0 means drawing live, and 1 to 4 name the overlay states in which the last
   * bitmap is reused unchanged.
   */
  private static int lastMode;

  static {
    // Init the temporary paints
    for (int i = 0; i < paints.length; ++i) {
      paints[i] = new Paint();
      paints[i].setAntiAlias(true);
      paints[i].setStyle(Paint.Style.STROKE);
    }
    paints[0].setColor(0xff00002c);   // Background (for tail)
    paints[0].setStrokeWidth(3.9f);
    paints[1].setColor(0xffffffff);   // Foreground scan line
    paints[1].setStrokeWidth(0.9f);

    // Create the color lookup table for the spectrum amplitudes
    int totalGradLength = 1023;
    int[] gradColors = new int[] { 0xff000000, 0xff0000ff, 0xff00ffff, 0xff14dc14, 0xffffff00, 0xffffc000, 0xffffffff };
    int[] colorStops = new int[] { 184, 358, 512, 665, 819, totalGradLength };
    // Each section blends gradColors[i] into gradColors[i + 1] across its range, e.g. 184..358
    // runs from blue to cyan.
    for (int i = 0, gradLength = 0; i < colorStops.length; ++i) {
      int curGradLength = colorStops[i];
      // Skipping the first index of later sections keeps the shared stop at the end value of the
      // section before it.
      for (int xx = gradLength + (i > 0 ? 1 : 0); xx <= curGradLength; ++xx) {  // Join at first non-zero pixel of each gradient section
        colorLut[xx] = blendColor((float) (xx - gradLength) / (curGradLength - gradLength), gradColors[i], gradColors[i + 1]);
      }
      gradLength = curGradLength;
    }
  }

  public MusicVUAppWidgetProviderSpectrumGraph() {
    widgetType = 5;
    layoutId = R.layout.widget2x1sg;
    // Request a redraw when the trial is no longer active
    if (!PreferencesFromXml.isTrialOrUnlocked()) {
      redrawPending = true;
    }
  }

  @Override protected void onEnableHook() {
    super.onEnableHook();
    // The clear is skipped while a cached state is active, so its overlay stays until live drawing
    // resumes.
    if (spectrumCanvas != null && lastMode == 0) spectrumCanvas.drawColor(0xff00002c, PorterDuff.Mode.SRC);
    scrollOffset = 0;
  }

  protected RenderTarget getRenderTarget() {
    if (spectrumBitmap == null || spectrumCanvas == null) {
      // Create the bitmap and canvas on first use
      spectrumBitmap = Bitmap.createBitmap(408, 225, Bitmap.Config.RGB_565);
      spectrumCanvas = new Canvas(spectrumBitmap);
      onEnableHook();   // Clear the new display
    } else if (isSilent()) {
      // Restart the scroll while silent
      onEnableHook();
    }
    return new RenderTarget(spectrumCanvas, spectrumBitmap);
  }

  private void drawScaledBitmap(RenderTarget renderTarget, Bitmap bitmap) {
    if (bitmap == null) return;
    renderTarget.canvas.save();
    renderTarget.canvas.setMatrix(null);
    // The scale and the negative offset place the shared overlay art so that only its part for
    // this widget size shows.
    renderTarget.canvas.scale((3 / 2f) / density * 150f / 100f, (3 / 2f) / density * 150f / 100f);
    renderTarget.canvas.drawBitmap(bitmap, -212 * density, -234 * density, null);
    renderTarget.canvas.restore();
  }

  private void drawSpectrumBars(Canvas canvas, int x, float[] levels) {
    Paint paint = paints[0];

    // Draw the background segments and scanning line
    for (int y = 0; y < 225; ++y) {
      // The levels are flipped so that low frequencies end up at the bottom of the bitmap.
      int amplitude = (int) levels[225 - 1 - y];
      if (amplitude >= colorLut.length) amplitude = colorLut.length - 1;    // Clip to the end of the lookup table
      paint.setColor(colorLut[amplitude]);
      // With 225 rows on 225 pixels each segment is one pixel tall.
      canvas.drawLine(x, y,
                      x, y + 1, paint);
    }

    // Near the right edge the scan line would fall outside the bitmap, so it is left out.
    if (scrollOffset < 406 && !isSilent()) {
      canvas.drawLine(x + 2, 0, x + 2, 225, paints[1]);
    }
  }

  @Override protected Bitmap drawBitmap(int[] levels, Context context) {
    if (metersOffBitmap == null || trialExpiredBitmap == null) return null;   // Display hasn't been constructed yet
    if (spectrumBitmap != null) {
      // Return the cached bitmap in the states where nothing changes (so the widget doesn't lose its place in the scroll)
      if (lastMode == 1 && PreferencesFromXml.isTrialOrUnlocked() && meterOn && isSilent()) {
        return spectrumBitmap;
      } else if (lastMode == 2 && PreferencesFromXml.isTrialOrUnlocked() && !meterOn && isSilent()) {
        return spectrumBitmap;
      } else if (lastMode == 3 && !PreferencesFromXml.isTrialOrUnlocked()) {
        return spectrumBitmap;
      } else if (lastMode == 4 && PreferencesFromXml.isTrialOrUnlocked() && meterOn && needsTouchToActivate(context) && isSilent()) {
        return spectrumBitmap;
      }
    }
    // This runs only when no cached frame matched, so the redraw below starts from a clean state.
    if (lastMode != 0) {
      // Leaving a cached state forces the display to restart below
      wasTrialOrUnlocked = false;
      wasMeterOn = false;
      lastMode = 0;
    }
    RenderTarget renderTarget = getRenderTarget();
    if (PreferencesFromXml.isTrialOrUnlocked()) {
      // Clear the display when returning from a cached or expired state
      if (!wasTrialOrUnlocked || (meterOn && !wasMeterOn)) {
        // Restart the spectrum, clearing the current display
        onEnableHook();
      }

      if (fftBytes != null && !isSilent()) {
        // Calculate the amplitudes for each row
        int count = fftBytes.length * 3;
        // Average the bins over the rows
        final int lowBin = 8;
        // This uses three times the FFT length divided by 8, e.g. 1024 bytes gives highBin 382;
        // the index a + 1 must stay inside fftBytes.
        final int highBin = count / 8 - 2;
        int nextBar, lastBar = -1, binPairs = 0;
        // Almost all of the previous frame is dropped, and the little that is kept softens
        // flicker.
        for (int i = 0; i < 225; ++i) barLevels[i] *= 0.03;   // decay
        for (int a = lowBin; a <= highBin; a += 2) {   // 2 bins per bar
          // Example: with bins 8..382, bin 195 maps to row (187 * 224 / 374) + 0.5 = 112.
          nextBar = (int) (0.5f + ((a - lowBin) * (225 - 1) / (float) (highBin - lowBin)));  // Map the bins linearly across the screen
          if (nextBar >= 225) nextBar = 225 - 1;
          barLevels[nextBar] += fftBytes[a] * fftBytes[a] + fftBytes[a + 1] * fftBytes[a + 1]; // power
          // The bins are accumulated until the row changes, then the sum is divided by the number
          // of bin pairs that fed it.
          if (nextBar != lastBar && binPairs > 0) {
            barLevels[lastBar] /= binPairs;   // average the levels of the previous bar
            binPairs = 0;
          }
          ++binPairs;
          lastBar = nextBar;
        }
        // The last row never sees a row change, so it is averaged here.
        if (binPairs > 0) barLevels[lastBar] /= binPairs;   // average the levels of the last bar
        for (int i = 0; i < 225; ++i) {       // Work out square-roots after averaging
          barLevels[i] = (float) Math.sqrt(barLevels[i]);
          // Example: a magnitude of 28 gives 1008, near the top of the 1023 colour table.
          barLevels[i] *= 9 * 4;              // Scale to the lookup table range
        }
        // Smoothing for wide bars
        for (int i = 0; i < 225; ++i) {
          int n = 1;
          // Each row is averaged with up to two rows above it; n counts the rows added, so the top
          // rows divide by fewer.
          for (int j = i + 1; j < i + 3 && j < 225; ++j, ++n) {
            barLevels[i] += barLevels[j];
          }
          barLevels[i] /= n;
        }
        // Draw new scanning line
        drawSpectrumBars(renderTarget.canvas, scrollOffset, barLevels);
        // The scroll stops when the trial ends, which freezes the display.
        scrollOffset += PreferencesFromXml.isTrialOrUnlocked() ? 2 : 0;
        if (scrollOffset >= 408) {
          paints[0].setColor(0xff00002c);
          // This is drawn just past the right edge to wipe the last scan-line column before
          // wrapping back to 0.
          renderTarget.canvas.drawLine(408 + 1, 0, 408 + 1, 225, paints[0]);  // Clear end bar in background color
          scrollOffset = 0;
        }
      }
      if (!meterOn) {
        drawScaledBitmap(renderTarget, metersOffBitmap);
        if (isSilent()) lastMode = 2;
      } else if (needsTouchToActivate(context)) {
        drawScaledBitmap(renderTarget, touchToActivateBitmap);
        if (isSilent()) lastMode = 4;
      } else if (isSilent()) {
        lastMode = 1;
      }
    } else {
      drawScaledBitmap(renderTarget, trialExpiredBitmap);
      lastMode = 3;
    }
    // These flags let the next frame see a change in meter or trial state and restart the display.
    wasMeterOn = meterOn;
    wasTrialOrUnlocked = PreferencesFromXml.isTrialOrUnlocked();
    return renderTarget.bitmap;
  }
}
