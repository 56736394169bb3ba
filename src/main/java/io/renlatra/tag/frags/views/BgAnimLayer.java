/*
 * Draws one of several looping background animations around the view's centre, picked by mode
 * through setMode or setMeter. Modes 1 and 4 draw seven dashed rings that grow outward, and mode 2
 * draws a crosshair circle with a fading sweep line that turns. Mode 3 tweens a meter from its
 * previous to its new value. setMode cancels the prior ValueAnimator and starts a new one whose
 * updates redraw the view. Modes 1, 2 and 4 take their phase from time elapsed since startTime,
 * and mode 3 reads animFraction.
 */
package io.renlatra.tag.frags.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import io.renlatra.tag.AppUtils;

public class BgAnimLayer extends View {

    private Paint linePaint;
    private Paint arcPaint;
    /**
     * -1 draws nothing; setMeter switches to 3; values with no case also draw nothing.
     */
    private int mode = -1;
    public float previousMeter = 0;
    /**
     * setMeter stores the raw value in meter, but each mode-3 draw overwrites it with the tweened
     * value scaled by 0.01.
     */
    public float meter = 0, currentMeter = 0;
    /**
     * Written by the animator as a 0..1 fraction, but mode 2 also overwrites it with a sweep angle
     * in radians while it draws.
     */
    private float animFraction;

    private Paint fillPaint;
    private Paint textPaint;
    private float remaining;
    int width , height;
    Long startTime;
    private float radius;

    private Paint glowPaint;
    private float density = 1;
    private ValueAnimator progressAnimator;

    public BgAnimLayer(Context context) {
        super(context);
        initPaints();
    }
    public BgAnimLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // 0xFFFFFF has zero alpha, so onDraw sets glowPaint's and arcPaint's alpha before each
        // use.
        glowPaint.setColor(0xFFFFFF);
        glowPaint.setStrokeWidth(AppUtils.dpToPx(1, getContext()));

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xFFFFFF);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(1);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x10FFFFFF);
        fillPaint.setAlpha(50);
        fillPaint.setStrokeWidth(0);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(0xFFFFFF);
        textPaint.setAlpha(255);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(60);
        textPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        textPaint.setStrokeWidth(1.1f);
        // Pixel size of one dp; mode 3 adds radii in multiples of it.
        density = AppUtils.dpToPx(1, getContext());
    }

    int tick = 0;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        // Skips drawing until the view has a size and a mode has been chosen.
        if(width < 1 || height < 1 || mode == -1) {
            return;
        }

        try {
            switch (mode) {
                case 2:
                    canvas.drawCircle(width*0.5f,height*0.5f,width*0.25f,linePaint);
                    canvas.drawLine(width*0.23f, height*0.5f, width*0.77f, height*0.5f,linePaint);
                    canvas.drawLine(width*0.5f, height*0.5f - width*0.27f, width*0.5f, height*0.5f + width*0.27f,linePaint);
                    // 21 lines trail the sweep: each lags 0.012*PI rad behind the one before, and
                    // alpha falls 12 per step, from 255 to 15.
                    for(int iter = 0; iter <= 20 ; iter++) {
                        arcPaint.setAlpha(255 - iter * 12);
                        // The integer part comes first: tick 100 gives 100*360/2 = 18000, /PI/500
                        // ≈ 11.46 rad for the leading line.
                        animFraction=(float) (((tick % 500) * 360 / 2) / Math.PI / 500 - 0.012 * iter * Math.PI);
                        canvas.drawLine(width * 0.5f, height * 0.5f, (float) (width * 0.5f + width * 0.25 * Math.cos(animFraction)), (float) (height * 0.5f + width * 0.25 * Math.sin(animFraction)), arcPaint);
                    }
                    // tick is refreshed after the lines are drawn, so each frame shows the
                    // previous frame's tick; one tick is 35 ms, so 700 ms elapsed gives 20.
                    tick = Math.round((SystemClock.elapsedRealtime() - startTime) / 35);
                    break;
                case 1: case 4:
                    for(int iter = 0; iter <= 6 ; iter++) {
                        arcPaint.setAlpha(255 - iter * 35);
                        // Ring iter sits iter steps behind tick, wrapped into 0..29 and scaled so
                        // 29 steps span 0.3*width: tick%30 = 3, iter 5 gives 28, radius ≈
                        // 0.29*width.
                        radius = (((tick % 30)-iter >= 0) ? (tick % 30)-iter : (tick % 30)+30-iter) * width * 0.3f / 29;
                        if(radius < 0)
                            radius += width * 0.25f;
                        canvas.drawCircle(width*0.5f,height*0.5f, radius, arcPaint);
                    }
                    tick = Math.round((SystemClock.elapsedRealtime() - startTime) / 35);
                    break;
                case 3:
                    // Tweens between the two values and scales by 0.01, so inputs of 0..100 give
                    // 0..1: previous 20, current 60, fraction 0.5 give 0.4, and remaining =
                    // (60-40)/40 = 0.5.
                    meter = (previousMeter + animFraction * (currentMeter - previousMeter))*0.01f;
                    remaining = (currentMeter - meter*100) / (currentMeter - previousMeter);
                    glowPaint.setAlpha(30);
                    canvas.drawCircle(width*0.5f,height*0.5f,width*0.32f, glowPaint);
                    glowPaint.setAlpha(255);
                    canvas.drawCircle(width*0.5f,height*0.5f,width*0.02f*meter + 5*density, glowPaint);
                    // Both rings are outlines; the style must go back to FILL_AND_STROKE
                    // afterwards, or the next frame's disks draw as rings too.
                    glowPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(width*0.5f,height*0.5f,width*0.02f*meter + 8*density, glowPaint);
                    // Shrinks as meter rises: about 0.33*width at meter 0, down to 0.03*width + 10
                    // dp at meter 1.
                    canvas.drawCircle(width*0.5f,height*0.5f,width*0.03f + 10*density + (width*0.3f - 10*density)*(1-meter), glowPaint);
                    glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // The inner disk fades as the tween ends: remaining 0.5 gives 142, and alpha
                    // is capped at 150.
                    glowPaint.setAlpha((int)Math.min(150, remaining * 255 + 15));
                    canvas.drawCircle(width*0.5f,height*0.5f,width*0.03f + 10*density + (width*0.3f - 10*density)*(1-meter), glowPaint);
                    break;

            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

        // Dash, gap and stroke width scale with view width, so rings look the same at any size.
        arcPaint.setPathEffect(new DashPathEffect(new float[]{width*2/500, width*7/500}, 0));
        arcPaint.setStrokeWidth(2*width/500.0f);
        textPaint.setTextSize(width * 0.16f);

    }

    public void setMeter(float _meter) {
        // The last target becomes the tween's start, so successive calls animate from value to
        // value.
        previousMeter = currentMeter;
        meter = _meter;
        currentMeter = _meter;
        setMode(3);
    }

    public void setMode(int animMode) {
        mode = animMode;
        // The earlier animation stops, so only the one for the new mode drives animFraction.
        if(progressAnimator != null) {
            progressAnimator.cancel();
        }
        if(animMode >= 0) {
            progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animFraction = (float) animation.getAnimatedValue();
                    invalidate();
                    requestLayout();
                }
            });

            // Mode 3 plays once in 700 ms and leaves animFraction at 1; other modes loop every
            // 1250 ms.
            progressAnimator.setRepeatCount((animMode == 3)?0:ValueAnimator.INFINITE);
            progressAnimator.setDuration((animMode == 3)?700:1250);
            progressAnimator.start();
            // Modes 1, 2 and 4 count tick from this moment, so each mode change restarts their
            // phase.
            startTime = SystemClock.elapsedRealtime();
        } else {
            // A negative mode, its animation stopped above, only redraws, which leaves the view
            // empty for -1.
            invalidate();
            requestLayout();
        }
    }

}
