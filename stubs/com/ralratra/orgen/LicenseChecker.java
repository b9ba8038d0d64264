// Stand-in for the licence server: it always refuses, so the app stays unlicensed and shows ads.
package com.ralratra.orgen;

import android.app.Activity;

final class LicenseChecker {
    private LicenseChecker() {
    }

    /**
     * Returns the refusal, never null: no licence is granted here.
     */
    static String check(Activity activity) {
        return "no licence server";
    }
}
