/*
 * EditText that applies one of the FontUtils fonts, picked by the custom_font attribute index in
 * XML or by setFont from code.
 */
package com.selbevik.easydriod.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.selbevik.easydriod.view.FontUtils;

import org.selbevik.easydroid.R;

/**
 * An EditText with custom font
 * <p/>
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
        init(null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Index 1 applies only when the view is built from code without attributes; an XML view
        // lacking the attribute reads 0 below, so the two paths give different fonts.
        int fontValue = 1;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomEditText);
            fontValue = a.getInt(R.styleable.CustomEditText_custom_font, 0);
            a.recycle();
        }
        // The code-created path needs CustomFont to have at least two constants, and an
        // out-of-range attribute value throws ArrayIndexOutOfBoundsException.
        Typeface typeface = FontUtils.getFont(getContext(), FontUtils.CustomFont.values()[fontValue]);
        setTypeface(typeface);
    }

    public void setFont(FontUtils.CustomFont font) {
        Typeface typeface = FontUtils.getFont(getContext(), font);
        setTypeface(typeface);
    }


}
