package com.android.easyapi.utils;

import android.content.Context;

/** View size helpers. */
public class ViewUtils {

    /** Density-independent pixels to screen pixels, rounded. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
