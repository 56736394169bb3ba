/*
 * Draws a horizontal bar chart of walk and run minutes per day, with two bars for each day row, a
 * dashed grid and a duration scale along the top. setData converts the records into labels and bar
 * values, picks the scale maximum, sizes the text from the screen width and starts a grow-in
 * animation. onSizeChanged stores the view size, and onDraw draws nothing until both the size and
 * the records are set. The animator's progress multiplies every bar length on each frame.
 */
package io.renlatra.tag.frags.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import io.renlatra.tag.model.pedometer.DayStats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PedoTimeView extends View {

    Paint backgroundPaint,   // фон элемента
          titlePaint,        // заголовок и ось
          centerLabelPaint,  // надписи по центру
          rightLabelPaint,   // подписи дней и значений шкалы
          barPaint,          // первый столбец дня
          altBarPaint,       // второй столбец дня
          gridPaint;         // сетка

    ArrayList<DayStats> records;
    String[] dayLabels;      // подписи дней недели (слева)
    String[] axisLabels;     // подписи значений шкалы (сверху)
    /**
     * Values are interleaved per record, walk at index 2*i and run at 2*i+1, which is the order
     * onDraw reads them in.
     */
    ArrayList<Float> barValues; // список длительностей активностей, мин
    int viewWidth, viewHeight;  // размеры окна View
    float maxValue = 0;         // максимум шкалы длительности
    /**
     * For example, a 720 pixel wide screen gives 0.667, so every hard-coded pixel offset and text
     * size shrinks by that factor.
     */
    float scale = 0;            // масштаб относительно ширины 1080 пикселей
    float animProgress;      // анимация роста столбцов

    public PedoTimeView(Context context, AttributeSet attrs){
        super(context, attrs);

        initPaints();
    }


    private void initPaints() {
        // инициализация краски;
        setLayerType(LAYER_TYPE_SOFTWARE,null);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        backgroundPaint.setColor(0x55000000);
        backgroundPaint.setStyle(Paint.Style.FILL);

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        titlePaint.setColor(0xffffffff);
        titlePaint.setStrokeWidth(1);
        titlePaint.setTextAlign(Paint.Align.LEFT);

        centerLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        centerLabelPaint.setColor(0xffffffff);
        centerLabelPaint.setTextAlign(Paint.Align.CENTER);
        centerLabelPaint.setTypeface(Typeface.create("sans-serif-thin",Typeface.NORMAL));

        rightLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        rightLabelPaint.setColor(0xffffffff);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
        rightLabelPaint.setTypeface(Typeface.create("sans-serif-thin",Typeface.NORMAL));

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(0xfff2b319);
        altBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        altBarPaint.setStyle(Paint.Style.FILL);
        altBarPaint.setColor(0xffff6619);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        gridPaint.setColor(0xffffffff);
        gridPaint.setStyle(Paint.Style.STROKE);

    }


    // задать данные и масштабировать элемент
    public void setData(ArrayList<DayStats> records, float screenWidth) {
        this.records = records;
        this.scale = screenWidth /1080f;

        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);

        dayLabels = new String[7];
        axisLabels = new String[5];
        barValues = new ArrayList<Float>();

        maxValue = 0;

        // dayLabels has seven slots, and onDraw reads all seven plus fourteen bar values, so
        // records is expected to hold exactly seven entries.
        for (int i=0; i<records.size(); i++){
            DayStats row = records.get(i);
            // Only the English weekday abbreviation is compared, so any record on the same weekday
            // as the current date is labelled TODAY.
            dayLabels[i] = dayFormat.format(row.date).equals(dayFormat.format(new Date())) ? "TODAY" : dayFormat.format(row.date).toUpperCase();
            // секунды переводятся в минуты
            float walkVal = 1f*row.walkDuration/60;
            // Durations are treated as seconds, so 450 becomes 7.5 minutes.
            float runVal = 1f*row.runDuration/60;

            barValues.add(walkVal);
            barValues.add(runVal);

            maxValue = Math.max(maxValue, Math.max(walkVal, runVal));
        }

        // Leaves about 20% headroom above the longest bar, so it never touches the right edge, and
        // rounds up to a multiple of 12 so the six axis steps are whole minutes.
        maxValue = (float) Math.ceil(maxValue*1.2f/12)*12;
        // With no activity at all, maxValue stays 0 after rounding, so the scale falls back to 12
        // minutes and the divisions in onDraw never use zero.
        if (maxValue < 12) maxValue = 12.0f;

        // Only the five inner steps get labels. For maxValue 36 they are 6, 12, 18, 24 and 30, and
        // the right end of the scale stays unlabelled.
        for (int i=1; i<6; i++){
            axisLabels[i-1] = String.valueOf(Math.round(maxValue*i/6));
        }

        titlePaint.setTextSize(40*scale);
        centerLabelPaint.setTextSize(40*scale);
        rightLabelPaint.setTextSize(25*scale);
        gridPaint.setStrokeWidth(1);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10*scale, 20*scale}, 0));

        // инициализация анимации
        ValueAnimator creationAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);

        creationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Progress goes from 0 to 1 over 1500 ms, so bars grow from zero to full length.
                animProgress = (Float) animation.getAnimatedValue();
                invalidate();
                requestLayout();
            }
        });

        creationAnimator.setDuration(1500);
        creationAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a size or data the row and column positions cannot be computed, so nothing is
        // drawn, not even the background.
        if (viewWidth<1 || viewHeight<1 || records==null) return;

        // нарисовать фон
        canvas.drawRoundRect(new RectF(0, 0, viewWidth, viewHeight), 16*scale, 16*scale, backgroundPaint);

        // нарисовать заголовок
        canvas.drawText("Daily activity duration, mins", 20*scale, 60*scale, titlePaint);

        // нарисовать ось
        canvas.drawLine(100*scale, 100*scale, 100*scale, viewHeight-10*scale, titlePaint);

        // The same paint is switched to CENTER for the scale labels below, so it is set back to
        // RIGHT at the start of every frame.
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);

        // нарисовать дни недели (слева от оси), горизонтальные линии сетки и по два столбца на день
        for (int i=0; i<dayLabels.length; i++){
            // The area below 100*scale, less 20*scale of margin, is split into seven equal rows.
            // Each day label sits near the top of its row, right-aligned 10*scale left of the
            // axis.
            canvas.drawText(dayLabels[i], 90*scale, 125*scale+(viewHeight-120*scale)/7*i, rightLabelPaint);
            // Row 0 is bounded above by the title area, so only the rows below it get a divider.
            // Each bar spans from the axis at 100*scale toward 95% of the width in proportion to
            // value/maxValue, times the animation progress.
            if (i>0) canvas.drawLine(100*scale, 100*scale+(viewHeight-120*scale)/7*i, viewWidth*0.95f, 100*scale+(viewHeight-120*scale)/7*i, gridPaint);

            // первый столбец
            canvas.drawRect(100*scale, 115*scale+(viewHeight-120*scale)/7*i, 100*scale + (float)(animProgress*(barValues.get(i*2)/maxValue*(viewWidth*0.95-100*scale))), 150*scale+(viewHeight-120*scale)/7*i, barPaint);

            // второй столбец
            canvas.drawRect(100*scale, 160*scale+(viewHeight-120*scale)/7*i, 100*scale + (float)(animProgress*(barValues.get(i*2+1)/maxValue*(viewWidth*0.95-100*scale))), 195*scale+(viewHeight-120*scale)/7*i, altBarPaint);
        }

        rightLabelPaint.setTextAlign(Paint.Align.CENTER);

        // нарисовать значения шкалы длительности и вертикальные линии сетки
        for (int i=0; i<axisLabels.length; i++){
            // The plot width is split into six equal steps, so label i sits at step i+1 and
            // matches axisLabels[i] = maxValue*(i+1)/6.
            canvas.drawText(axisLabels[i], 100*scale+(viewWidth*0.95f-100*scale)/6*(i+1), 105*scale, rightLabelPaint);
            canvas.drawLine(100*scale+(viewWidth*0.95f-100*scale)/6*(i+1), 125*scale, 100*scale+(viewWidth*0.95f-100*scale)/6*(i+1), viewHeight-10*scale, gridPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }


}
