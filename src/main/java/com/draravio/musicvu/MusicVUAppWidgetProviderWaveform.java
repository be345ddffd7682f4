/*
 * Draws a scrolling waveform into a persistent 408x225 RGB_565 bitmap that is not cleared each
 * frame, adding one column on every other step of the cntDraw cursor. drawBitmap returns the
 * cached bitmap unchanged while a silent or expired-trial state recorded in lastLayoutMode still
 * holds. Otherwise it advances the cursor, draws a column through drawWaveformColumn and adds
 * status overlays. drawWaveformColumn draws an envelope from levels and an RMS bar from
 * meterSamples, plus a white cursor line just ahead of the column. onEnableHook repaints the
 * bitmap as silent background and rewinds the cursor; createRenderTarget calls it on creation and
 * whenever isSilent is true.
 */
package com.draravio.musicvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class MusicVUAppWidgetProviderWaveform extends MusicVUAppWidgetProvider
  {
  private static Bitmap waveformBitmap = null;

  private static Canvas waveformCanvas = null;

  /**
   * Slots 0 to 4 are set in the static block; slot 5 is the thin cursor line, which
   * drawWaveformColumn briefly recolors.
   */
  private static Paint[] waveformPaints = new Paint[6];

  private static Paint overlayPaint;

  /**
   * Envelope y positions carried between columns, so one value can span a whole block; both 0
   * means not yet set.
   */
  private static float topLevel = 0.0f;
  private static float bottomLevel = 0.0f;

  /**
   * Remembered from the previous drawBitmap call to decide when onEnableHook must run.
   */
  private static boolean lastTrialOrUnlocked = false;
  private static boolean lastMeterOn  = false;
  /**
   * 0 means no reusable frame; 1 to 4 name the silent or overlay states that drawBitmap may return
   * unchanged.
   */
  private static int  lastLayoutMode = 0;

  /**
   * X position of the next column, from 0 up to 407, wrapping back to 0.
   */
  private static int cntDraw = 0;


  public MusicVUAppWidgetProviderWaveform() {
    widgetType = 10;
    layoutId = R.layout.widget2x1w;

    if ( !PreferencesFromXml.isTrialOrUnlocked() )
      redrawPending = true;
    }

  private void drawBitmapOverlay(RenderTarget target, Bitmap bitmap) {
    if ( bitmap == null ) return;

    target.canvas.save();
    target.canvas.setMatrix(null);

    // With density 2 the factor is 1.5/2*150/100 = 1.125.
    target.canvas.scale(1.5f / density * 150 / 100, 1.5f / density * 150 / 100);
    target.canvas.drawBitmap(bitmap, -212 * density, -234 * density, null);

    target.canvas.restore();
    }

  private void drawWaveformColumn(Canvas c, int xidx, int[] dat) {
    final int      idlethreshold = 1000;

    int datavalue = dat[0] + dat[1];
    // The envelope follows every column when quiet (sum below 1000), when blocks are 1 wide, or on
    // first use; otherwise it is held and refreshed only at block starts.
    if (datavalue < idlethreshold || waveformBlockSize <= 1 || (topLevel == 0.0f && bottomLevel == 0.0f))
      { topLevel = 112.5f - (dat[   0] / (float)Short.MAX_VALUE * 225) / 2;
        bottomLevel = 112.5f + (dat[1] / (float)Short.MAX_VALUE * 225) / 2;
      }
    else if ((xidx/2) % waveformBlockSize == 1)
      {
      // At a block start (e.g. block size 4: xidx 2, 10, 18), the column two pixels back is
      // painted in background color as a divider, and the cursor paint is then set back to white.
      if (xidx >= 2)
        {
        waveformPaints[5].setColor(0xFF00002C);
        c.drawLine(xidx-2, 0, xidx-2, 225, waveformPaints[5]);

        waveformPaints[5].setColor(0xFFFFFFFF);

        // Full scale 32767 maps to y 0 or 225 and 0 maps to the center 112.5; e.g. 16383 gives
        // about 56.25.
        topLevel = 112.5f - (dat[0] / (float)Short.MAX_VALUE * 225) / 2;
        bottomLevel = 112.5f + (dat[1] / (float)Short.MAX_VALUE * 225) / 2;
        }
      }

    // RMS of the raw samples: the square root of the mean of the squares.
    float avg = 0;
    if ( meterSamples != null ) {
      for (int i=0; i < meterSamples.length; i++) {
        int val = meterSamples[i] < 0 ? -meterSamples[i] : meterSamples[i];
        avg += val*val;
        }
      avg /= meterSamples.length;
      avg = (float)Math.sqrt(avg);
      }
    // Fallback when the RMS is tiny but the levels are not: a sum of 2000 gives an avg of 400, by
    // integer division.
    if ( avg < 250 && datavalue > 512 ) avg = datavalue / 5;


    c.drawLine(xidx,  112.5f, xidx, topLevel, waveformPaints[0]);

    if (topLevel-1.0f > 0)
      c.drawLine(xidx, topLevel - 1.0f,  xidx,  0, waveformPaints[2]);

    // The RMS bar is clamped so it never reaches past the envelope drawn just before it.
    float        raw_value_top = 112.5f - (avg / (float)Short.MAX_VALUE * 225) / 2;
    if (    raw_value_top < topLevel) raw_value_top = topLevel;
    float     raw_value_bottom = 112.5f + (avg / (float)Short.MAX_VALUE * 225) / 2;
    if (raw_value_bottom > bottomLevel) raw_value_bottom = bottomLevel;

    c.drawLine(xidx,  112.5f, xidx,               raw_value_top, waveformPaints[3]);


    c.drawLine(xidx,  112.5f, xidx,    bottomLevel, waveformPaints[1]);

    if (bottomLevel+1.0f < 225)
      c.drawLine(xidx, bottomLevel + 1.0f,  xidx,  225, waveformPaints[2]);

    c.drawLine(xidx,  112.5f, xidx,            raw_value_bottom, waveformPaints[4]);


    // A cursor is drawn only where its x+3 line still fits inside the 408-pixel width.
    if (xidx < 406) {
      if (overlayPaint == null) {
        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setStrokeWidth(2.85f);
        overlayPaint.setColor(0xFF101040);


        // DARKEN keeps the darker value per channel, so this line shades the existing pixels
        // instead of covering them.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        }


      // While silent, the cursor is skipped at column 0 and from 404 up.
      if (!isSilent() || (xidx > 0 && xidx < 404)) {
        c.drawLine(xidx + 3, 0, xidx + 3, 225, overlayPaint);
        c.drawLine(xidx + 2, 0, xidx + 2,  225, waveformPaints[5]);
        }
      }
    }

  @Override
  protected Bitmap drawBitmap(int[] levels, Context context) {
    // Returns null until both overlay bitmaps exist.
    if ( metersOffBitmap == null || trialExpiredBitmap == null ) return null;


    // The waveform is costly to redraw. While the meters are silent (layout modes 1-4 below)
    // the previously drawn bitmap is returned unchanged.
    //
    // 1) Reuse existing bitmap if none of the settings associated with the different modes out of #1-4 have changed:
    if ( waveformBitmap != null ) {

      if ( lastLayoutMode == 1 && PreferencesFromXml.isTrialOrUnlocked() && meterOn && isSilent() ) return waveformBitmap;
      if ( lastLayoutMode == 2 && PreferencesFromXml.isTrialOrUnlocked() && !meterOn && isSilent() ) return waveformBitmap;
      if ( lastLayoutMode == 3 && !PreferencesFromXml.isTrialOrUnlocked() ) return waveformBitmap;
      if ( lastLayoutMode == 4 && PreferencesFromXml.isTrialOrUnlocked() && meterOn && needsTouchToActivate(context) && isSilent()) return waveformBitmap;
      }

    if ( lastLayoutMode != 0 ) {    // the cached bitmap no longer matches; start over
      // Clearing lastTrialOrUnlocked makes the check below call onEnableHook, which repaints the
      // bitmap because lastLayoutMode is now 0.
      lastTrialOrUnlocked = lastMeterOn = false;
      lastLayoutMode = 0;
      }


    // 2) Redraw:
    RenderTarget target = createRenderTarget();

    if ( PreferencesFromXml.isTrialOrUnlocked() )  {

 
      // The bitmap is reset on the first unlocked frame or when the meter turns on.
      if ( !lastTrialOrUnlocked || (meterOn && !lastMeterOn) ) {
        onEnableHook();
        }


      if ( meterSamples != null && !isSilent() ) {

        // At update rates of 125 and above the waveform advances two columns per frame.
        int skip = 1;
        if (updateRate >= 125) skip = 2;
        // E.g. cntDraw 5 with skip 2 becomes 4, so the even-column test below keeps matching.
        if ((cntDraw % skip != 0))
          cntDraw = (cntDraw/skip)*skip; // truncate down to a multiple of skip


        // Only even positions draw, so with skip 1 a column is added every second frame, and with
        // skip 2 every frame.
        if (cntDraw % 2 == 0) drawWaveformColumn(target.canvas, cntDraw, levels);


        cntDraw += PreferencesFromXml.isTrialOrUnlocked() ? skip : 0;

        if ( cntDraw >= 408 ) {

          // mark the wrap-around at the right edge of the bitmap

          target.canvas.drawLine(409, 0, 409, 225, waveformPaints[2]);

          cntDraw = 0;
          }
        }

      if ( !meterOn ) {
        drawBitmapOverlay(target, metersOffBitmap);
        // A state is cached only while silent; otherwise 0 forces a full redraw on the next call.
        lastLayoutMode = isSilent() ? 2 : 0;
        }
      else if ( needsTouchToActivate(context) ) {
        drawBitmapOverlay(target, touchToActivateBitmap);
        lastLayoutMode = isSilent() ? 4 : 0;
        }
      else if  ( isSilent() )
        lastLayoutMode = 1;
      }

    else {
      drawBitmapOverlay(target, trialExpiredBitmap);
      lastLayoutMode = 3;
      }

    // Saved for the next call's check whether onEnableHook must run.
    lastMeterOn  =  meterOn;
    lastTrialOrUnlocked = PreferencesFromXml.isTrialOrUnlocked();

    return target.bitmap;
    }

  @Override
  protected void onEnableHook() {
    super.onEnableHook();

    // Repaints only when no cached mode is active: SRC replaces every pixel with opaque
    // background, then 204 silent columns flatten the envelope at the center.
    if ( waveformCanvas != null && lastLayoutMode == 0 ) {
      waveformCanvas.drawColor(0xFF00002C, PorterDuff.Mode.SRC);

      int[] silence = { 0, 0 };
      for (int i=0; i < 408; i += 2)
        drawWaveformColumn(waveformCanvas, i, silence);
      }
    // The cursor is rewound even when the canvas is not repainted.
    cntDraw = 0;
    }

  protected RenderTarget createRenderTarget() {
    if ( waveformBitmap == null || waveformCanvas == null ) {
      // No alpha channel; onEnableHook fills it with opaque background right after creation.
      waveformBitmap = Bitmap.createBitmap(408, 225, Bitmap.Config.RGB_565);
      waveformCanvas = new Canvas(waveformBitmap);
      onEnableHook();
      }
    else if ( isSilent() )
      onEnableHook();

    return new RenderTarget(waveformCanvas, waveformBitmap);
    }

  static {
    for (int i=0; i < 6; i++) {
      waveformPaints[i] = new Paint();
      waveformPaints[i].setAntiAlias(true);
      waveformPaints[i].setStyle(Paint.Style.STROKE);
      waveformPaints[i].setStrokeWidth(3.6f);
      }

    waveformPaints[5].setColor(0xFFFFFFFF);
    // Thin cursor line; the colored slots keep the 3.6 width.
    waveformPaints[5].setStrokeWidth(0.9f);

    waveformPaints[0].setColor(0xFFE5EFFF);    // top edge
    waveformPaints[1].setColor(0xFFAEB5DF);    // bottom edge
    waveformPaints[2].setColor(0xFF00002C);    // background
    waveformPaints[3].setColor(0xFFEF6D26);    // level above center
    waveformPaints[4].setColor(0xFFFFB056);    // level below center
    }
  }
