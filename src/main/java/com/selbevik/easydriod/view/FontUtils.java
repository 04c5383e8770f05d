/*
 * Loads the TrueType fonts named by CustomFont from the app's assets "fonts" folder and keeps one
 * Typeface per constant in a static map, so repeated lookups reuse the face already loaded.
 */
package com.selbevik.easydriod.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {

    private static Map<CustomFont, Typeface> customFonts;

    public static Typeface getFont(Context context, CustomFont customFont) {

        if (customFonts == null) {
            customFonts = new HashMap<>();
        }

        // A font is read from assets only on its first request, or again if the map holds null for
        // it; later calls return the cached instance.
        if (!customFonts.containsKey(customFont) || customFonts.get(customFont) == null) {
            Typeface tempTypeface =
                    Typeface.createFromAsset(context.getAssets(), "fonts/" + customFont.getFontName());
            customFonts.put(customFont, tempTypeface);
        }
        return customFonts.get(customFont);
    }

    public enum CustomFont {

        OPEN_SANS_REGULAR("OpenSans-Regular.ttf"),
        OPEN_SANS_SEMI_BOLD("OpenSans-Semibold.ttf"),
        ALEF_REGULAR("Alef-Regular.ttf"),
        LATO_REGULAR("Lato-Regular.ttf"),
        LATO_BOLD("Lato-Bold.ttf");

        private String mFontName;

        CustomFont(String fontName) {
            this.mFontName = fontName;
        }

        public String getFontName() {
            return mFontName;
        }
    }
}
