/*
 * Shows a day's steps against its target as an animated ring, in a large detail card or a compact
 * tile. setData derives the day label, step total, percentage and, for today's large card, steps
 * and time left until midnight. It then sets text and stroke sizes for the layout and starts a 2 s
 * animator that drives progress. onDraw stages the reveal: a red base ring sweeps during the first
 * half, and a green progress ring and its numbers follow in the second. From 0.95 on, the large
 * card adds distance, calories, streak and remaining counts.
 */
package io.renlatra.tag.frags.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import io.renlatra.tag.model.pedometer.DayStats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PedoTargetView extends View {

    public DayStats stats;
    /**
     * Chooses the layout: large draws the full card, otherwise the compact tile.
     */
    Boolean large = false;
    int width, height;
    Paint titlePaint, valuePaint, streakPaint, bgPaint , overlayPaint, ringPaint, ringProgressPaint;
    String dayLabel = "";
    int steps = 0;
    int target = 0;
    float density = 0;
    float percent = 0;
    Path arcPath;
    float progress;
    String timeLeftValue = "";
    String timeLeftUnit = "";
    String stepsLeft = "";
    public PedoTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        titlePaint.setColor(0xFFFFFFFF);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        valuePaint.setColor(0xFFFFFFFF);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        streakPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        streakPaint.setColor(0xFF34CC34);
        streakPaint.setTextAlign(Paint.Align.CENTER);
        streakPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        bgPaint.setColor(0x55000000);
        bgPaint.setStyle(Paint.Style.FILL);

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        overlayPaint.setColor(0x19FFFFFF);
        overlayPaint.setStyle(Paint.Style.FILL);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xCCF2194B);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);

        ringProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        ringProgressPaint.setStyle(Paint.Style.STROKE);
        ringProgressPaint.setColor(0xFF34CC34);
        ringProgressPaint.setStrokeCap(Paint.Cap.ROUND);

    }

    public void setData(DayStats _stats, boolean _large, float screenWidth){
        stats = _stats;
        // Sizes are tuned for a 1080-pixel-wide screen and scaled by this ratio.
        density = screenWidth/1080;
        large = _large;
        final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
        final SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        // Matching yyyy-MM-dd strings means the stats are for today; any other day shows its
        // English weekday, such as "MON".
        if(todayFormat.format(stats.date).equals(todayFormat.format(new Date())))
            dayLabel = "TODAY";
        else
            dayLabel = dayFormat.format(stats.date).toUpperCase();

        steps = stats.walkSteps + stats.runSteps;
        target = stats.target;

        // 7500 steps against a 10000 target give 75.
        percent = Math.round((float)steps * 100 / target);

        // Only today's large card gets time and steps left; otherwise these keep earlier values.
        if(dayLabel.equals("TODAY") && large){
            Date currentTime = new Date();
            // Seconds already past today, to the minute; the seconds are subtracted on the next
            // line.
            double timeToday =  ((currentTime.getHours() * 3600) + (currentTime.getMinutes() * 60));
            double timeTillNextDay =  ((24 * 3600) - timeToday - currentTime.getSeconds());

            // Rounds to whole minutes under an hour and whole hours from 1.5 h: 21:30 leaves 9000
            // s, 2.5 h, shown as "3" hrs; 22:45 leaves 4500 s, shown as "1" hr; 23:20 leaves "40"
            // mins.
            timeLeftValue = (timeTillNextDay < 60)?"1":(timeTillNextDay < 3600)?String.valueOf(Math.round(timeTillNextDay/60)):(timeTillNextDay < 1.5*3600)?"1":String.valueOf(Math.round(timeTillNextDay/3600)) ;
            timeLeftUnit = (timeTillNextDay < 60)?"min":(timeTillNextDay < 3600)?"mins":(timeTillNextDay < 1.5*3600)?"hr":"hrs";
            // Empty once the target is reached; onDraw then skips the steps-left text too.
            stepsLeft = (target>steps)?String.valueOf(target-steps) : "";
        }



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

        // onDraw of the large card resets most text sizes itself, so these mainly hold for the
        // compact tile, whose drawing keeps them.
        if(!large){
            titlePaint.setTextSize(35*density);
            valuePaint.setTextSize(40*density);
            ringPaint.setStrokeWidth(12*density);
            ringProgressPaint.setStrokeWidth(12*density);
        }
        else {
            titlePaint.setTextSize(45*density);
            valuePaint.setTextSize(35*density);
            streakPaint.setTextSize(35*density);
            ringPaint.setStrokeWidth(30*density);
            ringProgressPaint.setStrokeWidth(30*density);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(width < 1 || height < 1 || stats == null) {
            return;
        }

        // Large cards get 16 dp corners, compact tiles 8 dp.
        canvas.drawRoundRect(new RectF(0,0, width, height) , (large)?16 * density:8 * density, (large)?16 * density:8 * density, bgPaint);

        if(large) {

            // On the view's software layer, DST_IN keeps the background only at the source alpha
            // 0x19, so the band and circle become nearly clear. The circle at 0.28*width leaves a
            // thin clear edge around the darker disc drawn next.
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            overlayPaint.setColor(0x19FFFFFF);
            canvas.drawRect(0, 0.27f * height, width, 0.77f* height, overlayPaint);
            canvas.drawCircle(width*0.5f,height*0.5f, width * 0.28f,overlayPaint );
            // The mode and colour are switched back here and set again at the top of every draw,
            // since this paint ends each frame as a dark SRC_OVER fill.
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            overlayPaint.setColor(0x55000000);
            canvas.drawCircle(width*0.5f,height*0.5f, width * 0.25f,overlayPaint );

            arcPath = new Path();
            arcPath.moveTo(width * 0.5f, height * 0.5f + width*0.2f);
            // Ring of radius 0.2*width starting at the bottom, 90°, and sweeping clockwise; it
            // reaches 359° by progress 0.5.
            arcPath.arcTo(new RectF(width * 0.3f, height*0.5f - width*0.2f, width * 0.7f, height*0.5f + width*0.2f), 90, Math.min(progress*2, 1) * (359));
            canvas.drawPath(arcPath, ringPaint );

            if(progress > 0.5) {
                arcPath = new Path();
                arcPath.moveTo(width * 0.5f, height * 0.5f + width * 0.2f);
                // 3.6° per percent, capped at 99 %, so the green ring stops short of closing: 75 %
                // covers 270° at full progress.
                arcPath.arcTo(new RectF(width * 0.3f, height * 0.5f - width * 0.2f, width * 0.7f, height * 0.5f + width * 0.2f), 90, ((progress - 0.5f) * 2) * Math.min(percent, 99) * 3.6f);
                canvas.drawPath(arcPath, ringProgressPaint);

                valuePaint.setTextSize(90*density);
                // Counts up to the uncapped percent, so the text can pass 100 while the ring stays
                // at 99 %.
                canvas.drawText(String.valueOf(Math.round(percent * (progress-0.5) * 2) + "%"), width * 0.5f, height * 0.5f + 45, valuePaint);
                valuePaint.setTextSize(80*density);
                canvas.drawText(String.valueOf(steps), width * 0.12f, height * 0.5f - 40 * density, valuePaint);
                canvas.drawText(String.valueOf(target), width * 0.88f, height * 0.5f - 40 * density, valuePaint);
                valuePaint.setTextSize(30*density);
                canvas.drawText("STEPS", width * 0.12f, height * 0.5f, valuePaint);
                canvas.drawText("TARGET", width * 0.88f, height * 0.5f, valuePaint);

            }

            // Extra statistics appear only near the end of the reveal.
            if(progress > 0.95) {
                if(dayLabel.equals("TODAY")) {
                    if(stats.streak > 0) {
                        streakPaint.setTextSize(50 * density);
                        canvas.drawText(stats.streak + " day streak", width * 0.5f, height - 35 * density, streakPaint);
                    }
                    // Steps and time left are shown only while the target is unmet.
                    if(target > steps) {
                        streakPaint.setTextSize(80 * density);
                        canvas.drawText(stepsLeft, width * 0.12f, height - 80 * density, streakPaint);
                        canvas.drawText(timeLeftValue, width * 0.88f, height - 80 * density, streakPaint);
                        streakPaint.setTextSize(30 * density);
                        canvas.drawText(timeLeftUnit.toUpperCase() + " LEFT", width * 0.88f, height - 35 * density, streakPaint);
                        canvas.drawText("STEPS LEFT", width * 0.12f, height - 35 * density, streakPaint);
                    }
                }

                valuePaint.setTextSize(80*density);
                double distance = (stats.walkDistance + stats.runDistance);

                // Distances of 10000 or more show in kilometres to one decimal (12345 gives "12.3"
                // KMS); smaller ones show whole metres (850 gives "850" METERS).
                if(distance > 0)
                    canvas.drawText(String.valueOf(String.format((distance >= 10000)?"%.1f":"%.0f", (distance >= 10000)?distance/1000:distance)),width * 0.12f, height * 0.5f + 120*density, valuePaint);

                if(stats.calories > 0)
                    canvas.drawText(String.valueOf(String.format("%.1f", stats.calories)),width * 0.88f, height * 0.5f + 120*density, valuePaint);
                valuePaint.setTextSize(30*density);

                if(distance > 0)
                    canvas.drawText((distance >= 10000)?"KMS":"METERS", width * 0.12f, height*0.5f + 155*density, valuePaint);
                if(stats.calories > 0)
                    canvas.drawText("KCALS", width * 0.88f, height*0.5f + 155*density, valuePaint);

            }
            // Sets its own size because setData's title size for large cards can differ.
            titlePaint.setTextSize(45 * density);
            canvas.drawText(dayLabel, width * 0.5f, 55 * density, titlePaint);
        }
        else{
            arcPath = new Path();
            // The compact ring sits in the square from 0.08*width to 0.84*width, shifted right by
            // 5 dp, as is its progress ring.
            arcPath.moveTo(width * 0.5f + 5*density, width*0.84f);
            arcPath.arcTo(new RectF(width*0.08f + 5*density, width*0.08f, width*0.84f + 5*density, width*0.84f), 90, Math.min(progress*2, 1) * (359));
            canvas.drawPath(arcPath, ringPaint );

            // In the compact tile the green ring is skipped at 0 %, and the count is drawn without
            // a percent sign.
            if(progress > 0.5) {
                arcPath = new Path();
                arcPath.moveTo(width * 0.5f + 5*density, width*0.84f);
                arcPath.arcTo(new RectF(width*0.08f + 5*density, width*0.08f, width*0.84f + 5*density, width*0.84f), 90, ((progress - 0.5f) * 2) * Math.min(percent, 99) * 3.6f);
                if(percent > 0)
                    canvas.drawPath(arcPath, ringProgressPaint);
                canvas.drawText(String.valueOf(Math.round(percent * (progress-0.5) * 2)),width * 0.5f, width * 0.5f + 15 * density, valuePaint);
            }
            canvas.drawText(dayLabel, width * 0.5f, height - 15*density, titlePaint); // use height here which is the height of the view, not of device
       }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

    }

}
