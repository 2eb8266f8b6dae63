package com.dalrinor.westlifemp3;

import android.content.Context;

/**
 * The app's name and theme colour, as the share texts and screens use them.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app theme's primary colour.
     */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorPrimary);
    }

    /**
     * The application label; the screens pass their theme colour along, which the name does not
     * depend on.
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
