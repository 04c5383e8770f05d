/*
 * Resolves a font name to a Typeface once, in the constructor, and applies it to the paint both
 * when text is measured and when it is drawn.
 */
package com.selbevik.easydriod.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in one of the FontUtils fonts, named by its file name.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface mTypeface;

    public TypefaceSpan(Context context, String fontName) {
        // The loop does not stop at a match. If no name matches, mTypeface stays null.
        for (FontUtils.CustomFont font : FontUtils.CustomFont.values()) {
            if (font.getFontName().equals(fontName))
                mTypeface = FontUtils.getFont(context, font);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        // Setting the font while measuring too keeps widths and line breaks consistent with the
        // font the text is drawn in.
        p.setTypeface(mTypeface);
        // Or-ing keeps the paint's existing flags and adds subpixel positioning.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
