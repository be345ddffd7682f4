package com.draravio.musicvu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.util.Arrays;

/** Widget provider to render the wave as a spiral on a standalone bitmap */
public class MusicVUAppWidgetProviderSpiralWave extends MusicVUAppWidgetProviderCircularWave {
  private static Paint[] paints = new Paint[5];
  /**
   * The head colour of the previous frame is the end colour that each new batch fades into.
   */
  private static int lastColor = 0xff14dc14;  // Head color of the previous frame, used to fade each batch
  /**
   * A circular buffer of samples; headIndex is the newest, and each update moves it back by one
   * batch.
   */
  private static int[] ringHistory;
  private static int[] ringColors;
  private static int headIndex, tailIndex;
  private static boolean swapFlag;  // Alternates every update between new samples and the batch saved the update before
  private static int[] previousSamples;

  static {
    // Init the temporary paints
    for (int i = 0; i < paints.length; ++i) {
      paints[i] = new Paint();
      paints[i].setAntiAlias(true);
      paints[i].setStyle(Paint.Style.STROKE);
      paints[i].setStrokeWidth(3f);
    }
    paints[0].setColor(0xff14dc14);   // Low level color
    paints[1].setColor(0xfff9cf00);   // Mid level color
    paints[2].setColor(0xfff00000);   // High level color
    paints[3].setColor(0xff424242);
    paints[4].setColor(0xffb8b8b8);
  }
  /** Single paint used to draw the entire spiral. Its width and color are set for every segment */
  private static Paint spiralPaint = new Paint(paints[0]);
  private static Bitmap spiralBitmap;
  private static Canvas spiralCanvas;

  public MusicVUAppWidgetProviderSpiralWave() {
    widgetType = 7;
  }

  public static void setColors(int light, int medium, int dark) {
    // 0x01fefefe means "keep the current colour".
    if (light != UNCHANGED_COLOR) paints[0].setColor(light);
    if (medium != UNCHANGED_COLOR) paints[1].setColor(medium);
    if (dark != UNCHANGED_COLOR) paints[2].setColor(dark);
  }

  private int getRingSpan() {
    // When head equals tail the span counts as the whole ring, not zero.
    if (headIndex < tailIndex) {
      return tailIndex - headIndex;
    } else {
      return tailIndex + (ringHistory.length - headIndex);
    }
  }

  /** Draw the recent sample history as a spiral, newest samples on the outside, older samples winding inwards.
   * @param canvas - target
   * @param level - current level, which selects the color of the newest samples
   */
  @Override protected void drawLevelBar(Canvas canvas, int level) {
    // Slow update rates (93 or less) double the uplift, which adds more history per update.
    int uplift = MusicVUAppWidgetProvider.spiralWaveSpeed * ((MusicVUAppWidgetProvider.updateRate <= 93) ? 2 : 1);
    int stride = uplift * 16;
    // Example: 1024 meter samples with uplift 2 gives 64 samples per update, and a ring of 32 * 64
    // = 2048.
    int stepSize = MusicVUAppWidgetProvider.meterSamples.length / 8 / uplift;     // Samples added per update
    int capacity = stride * stepSize;
    double base = 48;
    // The spiral winds through four full turns from the head to the oldest sample.
    double totalAngle = Math.PI * 8;
    double angleInc = totalAngle / capacity;
    double angleOffset = 0;
    int silent = (MusicVUAppWidgetProvider.isSilent() && level == 0) ? 1 : 0;

    int baseColor = 0, nextColor = 0;
    float fraction;
    // Pick the color gradient for the current level
    if (level >= 26213) {
      fraction = (level - 26213) / 6554f;
      // The default yellow-to-red pair only goes halfway, so the top colour is not fully red.
      if ((paints[1].getColor() == 0xfff9cf00) && (paints[2].getColor() == 0xfff00000)) fraction /= 2;
      baseColor = paints[1].getColor();
      nextColor = paints[2].getColor();
    } else {
      fraction = level / 26213f;
      // The default green-to-yellow pair is moved to start partly yellow-green.
      if ((paints[0].getColor() == 0xff14dc14) && (paints[1].getColor() == 0xfff9cf00)) fraction = fraction / 1.35f + 0.259f;
      baseColor = paints[0].getColor();
      nextColor = paints[1].getColor();
    }
    int headColor = blendColor(fraction, baseColor, nextColor);     // get the ramped color for the head

    int span;
    // The buffer sizes are fixed at first use, so a later change in speed or update rate keeps the
    // old capacity.
    if ((ringHistory == null) || (ringColors == null) || (previousSamples == null)) {
      // Allocate the history buffers on first use
      ringHistory = new int[capacity];
      ringColors = new int[capacity];
      previousSamples = new int[stepSize * stepSize];
      headIndex = 0;
      tailIndex = stepSize;
      swapFlag = false;
    } else {
      // Move the head back by one batch
      span = getRingSpan();
      headIndex -= stepSize;
      if (headIndex < 0) headIndex += ringHistory.length;
      // If moving the head made the span shrink, the ring had wrapped, so the tail follows the
      // head to keep the buffer full.
      if (getRingSpan() < span) tailIndex = headIndex;  // Adjust the tail when the ring is full so it keeps the same record length
    }

    if (silent != 0) {
      Arrays.fill(ringHistory, 0);
      Arrays.fill(ringColors, 0);
      swapFlag = false;
    } else {
      // Add a batch of samples at the head; every other update replays the batch saved the update before
      for (int i = headIndex, sample = 0; sample < stepSize; ++sample) {
        if (swapFlag) {
          ringHistory[i] = previousSamples[sample];
        } else {
          // This writes the second half of the samples now and saves the first half for the next
          // update, so both halves get drawn across two frames.
          ringHistory[i] = meterSamples[stepSize + sample];
          previousSamples[sample] = meterSamples[sample];
        }
        // Fade the batch from the new head color to the previous one
        float blend = (stepSize <= 1) ? 1 : (float) (sample) / (stepSize - 1);
        ringColors[i] = blendColor(blend, headColor, lastColor);
        if (++i >= ringHistory.length) i -= ringHistory.length;
      }
      swapFlag = !swapFlag;
    }

    {
      float lastStroke = -1;
      double radius = base;
      double decay = 0.99905;   // Radius decay per sample
      int step = 2;   // Number of samples per drawn segment
      boolean isContinuing = PreferencesFromXml.isTrialOrUnlocked();
      // The loop starts at the head and ends when index comes back around to the head; without the
      // trial or unlock it draws nothing.
      for (int index = headIndex, offset = 0; (index != headIndex) || isContinuing; isContinuing = false) {
        // Past a quarter of the ring (an eighth when silent) the step doubles at each quarter
        // boundary, which makes the older tail coarser and cheaper to draw.
        if ((offset > capacity / (silent != 0 ? 8 : 4)) && (offset % (capacity / 4)) == 0) step *= 2;   // Larger steps in the tail
        double angle = offset * angleInc;
        double nextAngle = angle + angleInc * step;
        // stroke falls from 1 at the head toward 0 as the radius decays, so both the wave
        // amplitude and the line width taper inward.
        float stroke = (float) radius / (float) base;
        int nextIndex = index + step;
        int nextSample = nextIndex;
        if (nextSample >= ringHistory.length) nextSample -= ringHistory.length;
        if (nextSample == headIndex) nextSample = index; // Don't join the oldest sample back onto the head
        float shape = (float) 128 / 10 * stroke + 2;

        // A sample of ±32768 moves the radius by about shape pixels.
        float r1 = ringHistory[index] * shape / 32768f + (float) radius;
        float r2 = ringHistory[nextSample] * shape / 32768f + (float) radius;
        float x11 = 100 + (float) Math.cos(angle + angleOffset) * r1 * 200 / 100;
        // The centre is at (100, 92) on the 200x200 bitmap, and the radius is scaled by 2.
        float y11 = 100 + (float) Math.sin(angle + angleOffset) * r1 * 200 / 100 - 8;
        float x21 = 100 + (float) Math.cos(nextAngle + angleOffset) * r2 * 200 / 100;
        float y21 = 100 + (float) Math.sin(nextAngle + angleOffset) * r2 * 200 / 100 - 8;
        float strokeWidth;
        float delta = Math.abs(r2 - r1);
        float width = Math.abs(r1 - (float) radius) + Math.abs(r2 - (float) radius);
        // Steep or wide wave segments get thin lines so the detail stays readable, while flat ones
        // get thick lines.
        if (delta > 1.50f || width > 15) strokeWidth = 1.3f;
        else if (delta > 1.00f || width > 10) strokeWidth = 2.5f;
        else if (delta > 0.50f || width > 5) strokeWidth = 3.2f;
        else strokeWidth = 6;
        // Smooth increasing stroke widths except in level scaling modes 0 and 3
        if (MusicVUAppWidgetProvider.levelScaling != 0 && MusicVUAppWidgetProvider.levelScaling != 3) {
          if ((strokeWidth > lastStroke) && (lastStroke > 0)) strokeWidth = strokeWidth * 0.4f + 0.6f * lastStroke;
        }
        // This scales the width toward 1 pixel as the spiral winds inward.
        strokeWidth = stroke * (strokeWidth - 1) + 1;
        if (strokeWidth > 5.6f) strokeWidth = 5.6f;
        if (strokeWidth != lastStroke) {    // Avoid needless stroke change
          spiralPaint.setStrokeWidth(200 * strokeWidth / 100);
          lastStroke = strokeWidth;
        }
        int spiralColor;
        if (silent != 0) {
          spiralColor = darkenColor(paints[0].getColor());
        } else {
          spiralColor = ringColors[index];
          // A colour of 0 is a slot that was cleared or never written, so it falls back to the
          // low-level colour.
          if (spiralColor == 0) spiralColor = paints[0].getColor();
        }
        spiralPaint.setColor(spiralColor);
        // Draw the segment of spiral
        canvas.drawLine(x11, y11, x21, y21, spiralPaint);
        for (int step1 = 0; step1 < step; ++step1) radius *= decay;
        // The decay speeds up slowly, so the spiral closes faster toward the centre.
        decay -= 0.0000007 * step;
        // Drawing stops once the radius collapses, even before the whole ring is used.
        if (radius <= 0.2) break;
        index = nextIndex >= ringHistory.length ? nextIndex - ringHistory.length : nextIndex;
        offset += step;
      }
      lastColor = headColor;
    }
  }

  @Override protected RenderTarget acquireTarget() {
    if (spiralBitmap == null || spiralCanvas == null) {
      // Create the bitmap and canvas on first use
      spiralBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_4444);
      spiralCanvas = new Canvas(spiralBitmap);
    } else {
      // Clearing to transparent keeps the spiral drawn over the widget background.
      spiralCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }
    return new RenderTarget(spiralCanvas, spiralBitmap);
  }
}
