/*
 * TextView that applies one of the FontUtils fonts, picked by the custom_font attribute index in
 * XML or by setFont from code.
 */
package com.selbevik.easydriod.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.selbevik.easydriod.view.FontUtils;

import org.selbevik.easydroid.R;

/**
 * A TextView with custom font
 * <p/>
 */
public class CustomTextView extends AppCompatTextView {


    public CustomTextView(Context context) {
        super(context);
        init(null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Protected and called from every constructor, so a subclass override replaces this font setup
     * and runs before the subclass's own field initializers.
     */
    protected void init(AttributeSet attrs) {
        int fontValue = 0;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            fontValue = a.getInt(R.styleable.CustomTextView_custom_font, 0);
            a.recycle();
        }
        // Index 0 is used when attributes are absent or lack custom_font; a value beyond
        // CustomFont's constants throws ArrayIndexOutOfBoundsException.
        Typeface typeface = FontUtils.getFont(getContext(), FontUtils.CustomFont.values()[fontValue]);
        setTypeface(typeface);
    }

    public void setFont(FontUtils.CustomFont font) {
        Typeface typeface = FontUtils.getFont(getContext(), font);
        setTypeface(typeface);
    }


}
