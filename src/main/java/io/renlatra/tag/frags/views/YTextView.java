package io.renlatra.tag.frags.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.R;

// YTextView — пользовательский элемент просмотра текста, который включает в себя интервал между буквами, выбор шрифта,
// настраиваемое декорирование (черту под или над текстом, с кругами на концах или без)
public class YTextView extends TextView {
	
	/**
	 * The default of 1 scales each inserted space to (1+1)/10 = 0.2 of its width.
	 */
	public float letterSpacing = 1;
	/**
	 * Mode 1 is a white underline with round ends and 4 is the same in black. Mode 2 is a plain
	 * white underline and 5 a plain black one. Mode 3 is a white line along the top, and other
	 * modes draw nothing.
	 */
	public int decorationMode = 0;

	Paint underlinePaint;
	int viewWidth, viewHeight;

	private CharSequence text;

	/**
	 * Constructor for this view.
	 * @param context the program context (from an {@link android.app.Activity Activity} most likely)
	 */
	public YTextView(Context context) {
		super(context);
	}

	/**
	 * Constructor for this view.
	 * @param context the program context (from an {@link android.app.Activity Activity} most likely)
	 * @param attrs the {@link android.util.AttributeSet AttributeSet} from which to extract attributes to set up the  view
	 */
	public YTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// чтение атрибутов стиля
    	TypedArray a = context.getTheme().obtainStyledAttributes(
    			attrs,
    			R.styleable.YTextView, 0, 0);
    	// параметры внешнего вида: 2 — интервал, 0 — шрифт, 3 — декорирование
    	try {
    		letterSpacing = a.getFloat(R.styleable.YTextView_letterSpace, 1);
			setTypeface(AppUtils.getTypeface(context, a.getString(R.styleable.YTextView_fontAsset)));
    		decorationMode = a.getInt(R.styleable.YTextView_lineDecoration, 0);
    	} finally {
    		a.recycle();
    	}
    	
    	initDecoration();
    	// Re-spaces the text that the superclass constructor set before letterSpacing had been
    	// read.
    	setText(text);
	}

	/**
	 * Constructor for this view.
	 * @param context the program context (from an {@link android.app.Activity Activity} most likely)
	 * @param attrs the {@link android.util.AttributeSet AttributeSet} from which to extract attributes to set up the  view
	 * @param defStyle the default style attribute
	 */
	public YTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.YTextView, 0, 0);
		try {
			setTypeface(AppUtils.getTypeface(context, a.getString(R.styleable.YTextView_fontAsset)));
			letterSpacing = a.getFloat(R.styleable.YTextView_letterSpace, 1);
			decorationMode = a.getInt(R.styleable.YTextView_lineDecoration, 0);
		} finally {
			a.recycle();
		}

		initDecoration();
		setText(text);
	}
	
	// Constructor
	public YTextView(Context context, String mFontFaceFileName, int mDecorationMode) {
		super(context);
		setTypeface(AppUtils.getTypeface(context, mFontFaceFileName));
		this.decorationMode = mDecorationMode;
		initDecoration();
	}	
	
	// между буквами вставляются неразрывные пробелы, ширина которых зависит от интервала
	private void applySpacing() {
		if (this == null || text == null) return;
		
		StringBuilder builtString = new StringBuilder();
		for (int x = 0; x < text.length(); x++) {
			builtString.append(text.charAt(x));
			// A spacing of zero or less inserts no spaces.
			if (x+1 < text.length() && letterSpacing > 0) {
				builtString.append("\u00A0");
			}
		}

		SpannableString finalText = new SpannableString(builtString.toString());
		
		if (builtString.toString().length() > 1 && letterSpacing > 0) {
			for (int x = 1; x < builtString.toString().length(); x += 2) {
				finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), x, x + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		super.setText(finalText, TextView.BufferType.SPANNABLE);
	}

	@Override
	public CharSequence getText() {
		// Returns the text as given to setText, without the inserted spaces that are actually
		// displayed.
		return text;
	}
	
	// инициализация краски декорации
	private void initDecoration() {
		// декорация границ
		if (decorationMode==1 || decorationMode==4) {
			underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	        underlinePaint.setStrokeWidth(1.5f);
	        underlinePaint.setColor(decorationMode == 1 ? 0xffffffff : 0xff000000);
	        underlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);		
		} else if (decorationMode==2 || decorationMode==3 || decorationMode==5) {
			underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	        underlinePaint.setStrokeWidth(1.5f);
	        underlinePaint.setColor(decorationMode == 5 ? 0xff000000 : 0xffffffff);
	        underlinePaint.setStyle(Paint.Style.STROKE);		
		}
		
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Decoration coordinates depend on the size reported by onSizeChanged, so drawing waits
		// for it.
		if (viewWidth == 0 || viewHeight == 0) return;
		
		super.onDraw(canvas);

		if (decorationMode==1 || decorationMode==4) {
			canvas.drawLine(6, viewHeight-6, viewWidth-6, viewHeight-6, underlinePaint);
			canvas.drawCircle(6, viewHeight-6, 6, underlinePaint);
			canvas.drawCircle(viewWidth-6, viewHeight-6, 6, underlinePaint);
		} else if (decorationMode==2 || decorationMode==5) {
			canvas.drawLine(2, viewHeight-6, viewWidth-2, viewHeight-6, underlinePaint);
		} else if (decorationMode==3) {
			canvas.drawLine(2, 2, viewWidth-2, 2, underlinePaint);
		}
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }
    
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        this.text = text;
        // Stores the raw text first so applySpacing and getText both work from the unspaced
        // version.
        applySpacing();
    }
}
