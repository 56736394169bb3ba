package io.renlatra.tag.frags.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.EditText;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.R;

// YEditText — пользовательский элемент ввода текста, который включает подчеркивание или рамку
public class YEditText extends EditText {

	int viewWidth, viewHeight;
	/**
	 * Mode 1 is a white underline with round ends, 4 is the same in black, and 5 is a white
	 * rounded outline. Any other mode draws no border.
	 */
	private int borderMode;
	Paint borderPaint;
	RectF borderRect;

	/**
	 * Constructor for this view.
	 * @param context the program context (from an {@link android.app.Activity Activity} most likely)
	 */
	public YEditText(Context context) {
		// Without attributes, borderMode stays 0 and initBorder is not called, so no border is
		// drawn and the default background is kept.
		super(context);
	}

	/**
	 * Constructor for this view.
	 * @param context the program context (from an {@link android.app.Activity Activity} most likely)
	 * @param attrs the {@link android.util.AttributeSet AttributeSet} from which to extract attributes to set up the  view
	 */
	public YEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// чтение атрибутов стиля
    	TypedArray a = context.getTheme().obtainStyledAttributes(
    			attrs,
    			R.styleable.YTextView, 0, 0);
    	// параметры внешнего вида: 3 — режим границы, 0 — шрифт
    	try {
			borderMode = a.getInt(R.styleable.YTextView_lineDecoration, 0);
			setTypeface(AppUtils.getTypeface(context, a.getString(R.styleable.YTextView_fontAsset)));
    	} finally {
    		a.recycle();
    	}
    	initBorder();
	}

	/**
	 * Constructor for this view.
	 * @param context the program context (from an {@link android.app.Activity Activity} most likely)
	 * @param attrs the {@link android.util.AttributeSet AttributeSet} from which to extract attributes to set up the view
	 * @param defStyle the default style attribute
	 */
	public YEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.YTextView, 0, 0);
		try {
			borderMode = a.getInt(R.styleable.YTextView_lineDecoration, 0);
			setTypeface(AppUtils.getTypeface(context, a.getString(R.styleable.YTextView_fontAsset)));
		} finally {
			a.recycle();
		}
		initBorder();
	}
	
	// инициализация границ
	private void initBorder() {
		if (borderMode==1 || borderMode==4) {
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	        borderPaint.setStrokeWidth(1.5f);
	        borderPaint.setColor(borderMode == 1 ? 0xffffffff : 0xff000000);
	        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);		
		} else if (borderMode==5) {
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	        borderPaint.setStrokeWidth(1.5f);
	        borderPaint.setColor(0xffffffff);
	        borderPaint.setStyle(Paint.Style.STROKE);		
		}
		
        // Lets the text wrap onto new lines instead of scrolling sideways.
        setHorizontallyScrolling(false);
        // A transparent background removes the default EditText background, leaving only the
        // custom border.
        setBackgroundColor(0x00ffffff);
        requestLayout();
        invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The text itself is also skipped until the view has a size.
		if (viewWidth == 0 || viewHeight == 0) return;
		
		super.onDraw(canvas);
		if (borderMode==1 || borderMode==4) {
			// Pixel offsets are not scaled for density. The line runs 6 px above the bottom, and
			// its ends are capped by circles of radius 6.
			canvas.drawLine(6, viewHeight-6, viewWidth-6, viewHeight-6, borderPaint);
			canvas.drawCircle(6, viewHeight-6, 6, borderPaint);
			canvas.drawCircle(viewWidth-6, viewHeight-6, 6, borderPaint);
		} else if (borderMode==5) {
			canvas.drawRoundRect(borderRect, 10, 10, borderPaint);
		}
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Only mode 5 reads borderRect, so it is created only for that mode and rebuilt to match
        // each new size.
        if (borderMode == 5) borderRect = new RectF(0, 0, w, h);
    }


}
