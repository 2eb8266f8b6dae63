// Stand-in for the ad service, which is not part of this build: it loads and shows nothing.
package com.dalrinor.westlifemp3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    // The container may be null; it is left as it is.
    public static void load(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
