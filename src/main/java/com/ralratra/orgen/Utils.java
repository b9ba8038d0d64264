package com.ralratra.orgen;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

final class Utils {
    private Utils() {
    }

    static boolean equal(Object a, Object b) {
        // Two nulls count as equal; a null never equals a non-null value, and a.equals is never
        // called on null.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Sends the intent as a local broadcast in the default category, as every receiver here
     * expects.
     */
    static void sendLocalBroadcast(Context context, Intent intent) {
        // An intent matches a filter only if the filter lists all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
