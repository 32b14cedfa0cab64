package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the content view and the action bar, offers Up only when a
 * parent screen can be reached, and hands the screen its toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to: a screen listed in its parent class names
     * other than itself.
     */
    public static class ParentChecker {
        public boolean check(AndromoActivity activity, String theme) {
            String name = activity.getClass().getSimpleName();
            for (String parent : activity.getParentClassNamesArray()) {
                if (!parent.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** -1 for either colour means that no swatch is known. */
    protected abstract void onToolbarSwatchReady(int strip, int swatch);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called when ads are to be loaded after the screen has shown. */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }
}
