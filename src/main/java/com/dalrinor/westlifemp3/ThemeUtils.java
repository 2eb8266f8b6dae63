package com.dalrinor.westlifemp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, e.g. the toolbar theme named by the
 * toolbar_theme attribute.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style resource a theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int getStyleResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context wrap(Context context, int theme) {
        // The given theme's attributes override those of the context's own theme; the context is
        // wrapped, not changed.
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The colour a theme attribute resolves to (a colour or a colour state list's default), or
     * transparent when the theme does not set it.
     */
    public static int getColor(Context context, int attr) {
        // A single attribute is asked for, so its value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.TRANSPARENT);
        // Recycled right after the read, so the array must not be used past this point.
        a.recycle();
        return color;
    }

    /**
     * The colour of the icons drawn on the theme (colorControlNormal), e.g. white on a dark
     * toolbar.
     */
    public static int getIconColor(Context context) {
        return getColor(context, R.attr.colorControlNormal);
    }

    /**
     * The colour of an icon whose mode is off: the theme's secondary text colour, or the active
     * colour when the theme does not set one.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // The caller's active colour doubles as the fallback, so an unset attribute draws the icon
        // as if active.
        int color = a.getColor(0, activeColor);
        a.recycle();
        return color;
    }
}
