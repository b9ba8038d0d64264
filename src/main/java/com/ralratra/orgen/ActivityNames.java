package com.ralratra.orgen;

import android.content.Context;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the activity at that index of activity_000_classes, the app's name for -1.
     */
    static String getName(Context context, int activityIndex) {
        // A negative index gives the app's name instead of a title.
        if (activityIndex < 0) {
            return context.getString(R.string.app_name);
        }
        // The index must lie within activity_000_titles; a larger index throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.activity_000_titles)[activityIndex];
    }
}
