// Stand-in for the ad service: it shows a plain placeholder banner where an ad would go.
package com.ralratra.orgen;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdManager {
    private AdManager() {
    }

    static void attach(Activity activity, LinearLayout container) {
        if (container == null || !((AndromoActivity) activity).shouldShowAds()) {
            return;
        }
        TextView banner = new TextView(activity);
        banner.setText(R.string.ad);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(0, 24, 0, 24);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setTextColor(Color.BLACK);
        container.removeAllViews();
        container.addView(banner);
    }

    /**
     * The placeholder needs nothing on resume.
     */
    static void resume() {
    }
}
