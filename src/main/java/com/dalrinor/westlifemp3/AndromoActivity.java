package com.dalrinor.westlifemp3;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the screen's layout and toolbar, offers the other screens of
 * R.array.activity_000_classes in the overflow menu, and goes Up to the first of them.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final int NAVIGATION_GROUP = 100;
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether Up is offered: it is when the first screen of the navigation list is
     * another screen than the one asking.
     */
    public static class ParentChecker {
        // the navigation style name is not used: the app has one style
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            return names.length > 0 && !names[0].equals(activity.getClass().getName());
        }
    }

    /**
     * Sets the screen's layout; called by onCreate, so the screen's views exist as soon as
     * super.onCreate returns.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The screen has built its controls by now; the toolbar's colour stands for the swatch (no
     * colours are taken from the header image) and -1 lets the screen read the icon colour from
     * the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the other screens to the overflow menu, each labelled with its activity label; the
     * screens pass false as the last argument, which has no use here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        String[] names = getParentClassNamesArray();
        PackageManager pm = getPackageManager();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(getClass().getName())) {
                continue;
            }
            Intent intent = new Intent();
            intent.setClassName(this, names[i]);
            try {
                CharSequence label = pm.getActivityInfo(intent.getComponent(), 0).loadLabel(pm);
                menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.NONE, label).setIntent(intent);
            } catch (PackageManager.NameNotFoundException e) {
                // a class the manifest does not declare is left out
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            startActivity(item.getIntent());
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once, a moment after onCreate.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void onToolbarSwatchReady(int color, int iconColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
