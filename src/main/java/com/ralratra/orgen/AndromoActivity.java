package com.ralratra.orgen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content layout, shows ads when the activity allows them
 * and colours the controls from the theme once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether ads were checked for, and the answer.
     */
    static class AdState {
        boolean checked;
        boolean enabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before reloadAds runs, so the views it creates already exist when a
        // subclass places ads.
        setContentLayout();
        if (shouldShowAds()) {
            reloadAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate, so applyColors gets views that are
        // already built. Both colours are resolved from the current theme.
        applyColors(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark),
                ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    }

    protected abstract void applyColors(int primaryDark, int primary);

    public abstract String[] getActivityClassNames();

    protected abstract String getPrefixName();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    protected abstract void setContentLayout();

    /**
     * Subclasses place their ads; the base has none of its own.
     */
    public void reloadAds() {
    }

    /**
     * Always true. The base class inflates nothing.
     */
    boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }
}
