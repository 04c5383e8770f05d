/*
 * Tab layout that styles each added tab's text with a FontUtils font and can redistribute tab
 * widths by measured title length. The font index is read once in init into mTypeface, which
 * addTheTab applies to each new tab's TextView children and getTextWidth uses for measuring.
 * adaptWeights measures every title, switches to scrollable mode when the titles would not fit
 * evenly across the screen, and passes width fractions to setWeights, which writes them into the
 * tab views' layout params.
 */
package com.selbevik.easydriod.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevik.easydriod.view.FontUtils;

import java.util.ArrayList;
import java.util.List;

import org.selbevik.easydroid.R;

public class CustomTabLayout extends TabLayout {

    private Typeface mTypeface;

    /**
     * This constructor skips init, so mTypeface stays null for added tabs and for measuring.
     */
    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTabLayout);

        int fontId = a.getInt(R.styleable.CustomTabLayout_custom_font, 0);
        mTypeface = FontUtils.getFont(getContext(), FontUtils.CustomFont.values()[fontId]);

        a.recycle();
    }

    @Override
    public void addTab(@NonNull Tab tab) {
        super.addTab(tab);
        addTheTab(tab);
    }

    @Override
    public void addTab(@NonNull Tab tab, boolean setSelected) {
        super.addTab(tab, setSelected);
        addTheTab(tab);
    }

    private void addTheTab(@NonNull TabLayout.Tab tab) {
        // Assumes the first child is a ViewGroup holding one view per tab in tab order, so the
        // position set by super.addTab finds the view just added.
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(tab.getPosition());
        for (int j = 0; j < viewGroup.getChildCount(); j++) {
            View tabViewChild = viewGroup.getChildAt(j);
            if (tabViewChild instanceof TextView) {
                ((TextView) tabViewChild).setTypeface(mTypeface, Typeface.NORMAL);
                View textParent = (View) tabViewChild.getParent();
                // The TextView's parent is the tab view itself; the 20 values are raw pixels, not
                // density-scaled.
                textParent.setPadding(20, 0, 20, 0);
            }
        }
    }

    public void setWeights(Float... weights) {

        ViewGroup parent = (ViewGroup) getChildAt(0);

        // Return if user defined weights doesn't match
        if (weights.length != parent.getChildCount()) {
            return;
        }

        for (int i = 0; i < weights.length; i++) {

            View child = parent.getChildAt(i);
            // The cast requires the tab views to sit in a LinearLayout, where weight takes effect.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.weight = weights[i];
            child.setLayoutParams(params);
        }
    }

    public void selectTab(int position) {
        Tab tab = getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    public float getTextWidth(String title) {
        Paint textPaint = new Paint();
        Rect bounds = new Rect();

        // Measure with the tab font
        textPaint.setTypeface(mTypeface);

        float textSize = getResources().getDimension(R.dimen.font_medium);
        textPaint.setTextSize(textSize);

        textPaint.getTextBounds(title, 0, title.length(), bounds);

        // Tight text bounds are widened by 35%; a 100 px bound gives 135.
        return bounds.width() * 1.35f;
    }

    public void adaptWeights(List<String> titles) {
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        List<Float> totalWidths = getWidths(titles);

        // Float.MIN_VALUE is the smallest positive float, a usable start because measured widths
        // are never negative.
        float maxTabWidth = Float.MIN_VALUE;
        for (Float width : totalWidths) {
            if (maxTabWidth < width) {
                maxTabWidth = width;
            }
        }
        float totalTabsWidth = 0;

        for (Float width : totalWidths) {
            totalTabsWidth += width;
        }

        // screenWidth / size is integer division, and an empty list divides by zero. Example: a
        // 1080 px screen with widths 300, 500, 200 has total 1000, which fits, but 500 exceeds
        // 360, so scrolling turns on with weights 0.3, 0.5, 0.2.
        if (totalTabsWidth > screenWidth || maxTabWidth > screenWidth / totalWidths.size()) {
            setTabMode(MODE_SCROLLABLE);
            setWeights(getWeights(totalWidths, totalTabsWidth));
        }

    }

    private Float[] getWeights(List<Float> totalWidths, float totalTabsWidth) {
        List<Float> weights = new ArrayList<>();
        for (float width : totalWidths) {
            weights.add(width / totalTabsWidth);
        }
        return weights.toArray(new Float[weights.size()]);
    }

    private List<Float> getWidths(List<String> titles) {
        List<Float> textWidth = new ArrayList<>();
        for (String title : titles) {
            textWidth.add(getTextWidth(title));
        }
        return textWidth;
    }
}
