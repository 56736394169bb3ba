/*
 * Draws a day's activity card: a rounded dark panel with total walk-plus-run time, a footer label
 * and a semicircular intensity gauge. setData stores the stats, derives the run share as a
 * percentage and starts a 2 s animator that drives progress. onDraw splits that progress in two
 * halves: in the first the yellow base arc sweeps over the top from the left, and in the second it
 * thins while an orange arc grows back from the right in proportion to the run share, with a
 * percentage counting up. onSizeChanged records the size, and nothing is drawn until both size and
 * stats are present.
 */
package io.renlatra.tag.frags.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import io.renlatra.tag.model.pedometer.DayStats;

public class PedoIntensityView extends View {

    int width , height;
    DayStats stats;
    Paint bgPaint , labelPaint , valuePaint , arcPaint, activePaint;
    float density = 0;
    float progress;
    float percent;
    int totalSeconds;
    Path arcPath;

    public PedoIntensityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        bgPaint.setColor(0x55000000);
        bgPaint.setStyle(Paint.Style.FILL);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTextAlign(Paint.Align.LEFT);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        valuePaint.setColor(0xFFFFFFFF);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xFFF2B319);
        arcPaint.setStrokeWidth(100);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setColor(0xFFFF6619);
        activePaint.setStrokeWidth(100);
        activePaint.setStrokeCap(Paint.Cap.ROUND);

    }

    public void setData(DayStats _stats, float screenWidth){
        stats = _stats;
        // Sizes below are tuned for a 1080-pixel-wide screen and scaled by this ratio.
        density = screenWidth/1080;
        labelPaint.setTextSize(40*density);
        valuePaint.setTextSize(40*density);
        // Run time as a whole percent of walk plus run: walk 900 s and run 300 s give 25.
        percent =  Math.round((double)stats.runDuration *1.0 /(stats.walkDuration + stats.runDuration)  *100 );
        totalSeconds = stats.walkDuration + stats.runDuration;

        // Each call starts a new reveal from progress 0; every update redraws the view.
        ValueAnimator progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
                requestLayout();
            }
        });
        progressAnimator.setDuration(2000);
        progressAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing until the view has a size and setData has supplied stats.
        if(width < 1 || height < 1 || stats == null) {
            return;
        }
        canvas.drawRoundRect(new RectF(0,0, width, height) , 16 * density, 16 * density, bgPaint);

        // Under 60 s shows seconds; otherwise whole minutes by integer division, singular below
        // 120 s: 1200 s reads "20 minutes", 119 s "1 minute".
        String headerText = "Total Activity: " + ((totalSeconds < 60)?totalSeconds:Math.round(totalSeconds / 60)) + ((totalSeconds < 60)?" seconds":(totalSeconds < 120)?" minute":" minutes");
        canvas.drawText(headerText , 20*density ,60*density, labelPaint );
        canvas.drawText("Activity: " + "Leisurely" + " vs " + "fast walking/running" , 20*density ,height - 20*density, labelPaint );

        arcPath = new Path();
        arcPath.moveTo(width * 0.2f, height - density*120);
        // Full width for the first half, then it narrows linearly to 40 dp at progress 1; progress
        // 0.75 gives 70 dp.
        arcPaint.setStrokeWidth((progress < 0.5)?(100 * density):(100 * density) - (60*density)*(progress-0.5f)*2);
        // Circle of radius 0.3*width centred 120 dp above the bottom; starting at 180° and
        // sweeping clockwise covers the top half by progress 0.5.
        arcPath.arcTo(new RectF(width*0.2f, height - density*120 - width*0.3f, width*0.8f, height - density*120 + width*0.3f ), 180, Math.min(progress*2, 1) * 180);
        canvas.drawPath(arcPath, arcPaint);
        if(progress > 0.5) {
            arcPath = new Path();
            arcPath.moveTo(width * 0.8f, height - density * 120);
            // Starts at the right end and sweeps counter-clockwise, 1.8° per percent; 25 % at full
            // progress covers 45°.
            arcPath.arcTo(new RectF(width * 0.2f, height - density * 120 - width * 0.3f, width * 0.8f, height - density * 120 + width * 0.3f), 0, -((progress - 0.5f) * 2) * percent * 1.8f);
            canvas.drawPath(arcPath, activePaint);

            valuePaint.setTextSize(80*density);
            // Counts from 0 up to percent over the second half of the animation.
            canvas.drawText(Math.round(percent * (progress - 0.5f) * 2) + "%", width * 0.5f, height * 0.5f + 100 * density, valuePaint);
            valuePaint.setTextSize(40*density);
            canvas.drawText("Intensity", width * 0.5f, height * 0.5f + 150 * density, valuePaint);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

    }

}
