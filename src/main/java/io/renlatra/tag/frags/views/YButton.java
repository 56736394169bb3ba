package io.renlatra.tag.frags.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.R;

/**
 * A custom Button that adds letter spacing and a selectable font.
 */
public class YButton extends Button {

    /**
     * The default of 4 scales each inserted space to (4+1)/10 = 0.5 of its normal width.
     */
    public float letterSpacing = 4;

    private CharSequence text;

    /**
     * Constructor for this view.
     *
     * @param context the program context (from an {@link android.app.Activity Activity} most likely)
     */
    public YButton(Context context) {
        super(context);
        // This constructor always uses the "troia" font and reads no attributes.
        setTypeface(AppUtils.getTypeface(context, "troia"));
    }

    /**
     * Constructor for this view.
     *
     * @param context the program context (from an {@link android.app.Activity Activity} most likely)
     * @param attrs the {@link android.util.AttributeSet AttributeSet} from which to extract attributes to set up the  view
     */
    public YButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.YTextView, 0, 0);

        // attribute 0 is the font name, attribute 2 the letter spacing
        try {
            setTypeface(AppUtils.getTypeface(context, a.getString(R.styleable.YTextView_fontAsset)));
            letterSpacing = a.getFloat(R.styleable.YTextView_letterSpace, 4);
        } finally {
            // Recycling in finally returns the TypedArray even when reading an attribute throws.
            a.recycle();
        }

        // The superclass constructor calls the overridden setText before letterSpacing is read
        // from attributes. Calling it again re-spaces the text with the value read here.
        setText(text);
    }

    /**
     * Constructor for this view.
     *
     * @param context the program context (from an {@link android.app.Activity Activity} most likely)
     * @param attrs the {@link android.util.AttributeSet AttributeSet} from which to extract attributes to set up the  view
     * @param defStyle the default style attribute
     */
    public YButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.YTextView, 0, 0);

        try {
            setTypeface(AppUtils.getTypeface(context, a.getString(R.styleable.YTextView_fontAsset)));
            letterSpacing = a.getFloat(R.styleable.YTextView_letterSpace, 4);
        } finally {
            a.recycle();
        }

        setText(text);
    }

    // puts a non-breaking space between letters and scales its width by the letter spacing
    private void applyLetterSpacing() {
        if (this == null || text == null) return;

        StringBuilder builtString = new StringBuilder();
        // A non-breaking space follows every character except the last. "OK" becomes "O", space,
        // "K", so the spaces fall on the odd indices.
        for (int x = 0; x < text.length(); x++) {
            builtString.append(text.charAt(x));
            if (x+1 < text.length()) {
                builtString.append("\u00A0");
            }
        }

        SpannableString finalText = new SpannableString(builtString.toString());

        if (builtString.toString().length() > 1) {
            for (int x = 1; x < builtString.toString().length(); x += 2) {
                // The width factor is (letterSpacing + 1)/10. A spacing of 9 keeps the full space
                // width, and 4 halves it.
                finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), x, x + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Calling super bypasses the override, so this.text keeps the unspaced text.
        super.setText(finalText, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        this.text = text;
        applyLetterSpacing();
    }

}
