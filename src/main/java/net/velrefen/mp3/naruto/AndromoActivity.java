package net.velrefen.mp3.naruto;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// Base of the app's screens: the subclass's layout, the framework action bar, the theme's colours.
abstract class AndromoActivity extends Activity {

    /** Sets the screen's layout; called from onCreate before the action bar is set up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Read only by hasUpNavigation, together with isDetailActivity.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** True when the base colours the status bar with the theme's colorPrimary. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Colours are -1 when the theme has none. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        // Null when the window's theme has no framework action bar; toolbar and Up setup are then
        // skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The title starts as the activity's label from the manifest.
                actionBar.setTitle(getTitle());
                actionBar.setDisplayHomeAsUpEnabled(hasUpNavigation());
            } else {
                actionBar.hide();
            }
        }

        if (getHandleCustomWindowColor()) {
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // -1 means the theme has no colorPrimary, and the status bar then keeps its default
            // colour.
            if (color != -1) {
                getWindow().setStatusBarColor(color);
            }
        }

        // Runs once the window is attached, after the first frame is on its way.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it inflates there can take the colours.
        int textColor = -1;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        // 0 means the theme sets no toolbar_theme, so the text colour passed on stays -1.
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
    }

    /** A detail screen always leads back; other screens when their parent is reachable. */
    private boolean hasUpNavigation() {
        return isDetailActivity() || isParentReachable();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    // Class names (relative to the package) of the app's activities this one can lead back to.
    public String[] getParentClassNamesArray() {
        // An empty array means no parents, so a task root is then reported as not reachable.
        return new String[0];
    }

    /** hideMenu true keeps the options menu from showing at all. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        if (hideMenu) {
            return false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, which returns to whatever lies beneath it. Without Up
        // navigation, home goes to the framework.
        if (item.getItemId() == android.R.id.home && hasUpNavigation()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final so that subclasses override onRetainCustomNonConfigurationInstance instead. Its result
     * is the object the framework retains.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Posted once after onCreate; the base shows no ad of its own. */
    public void onDelayedAdLoad() {
    }

    static class ParentNavigator {

        // True when an activity lies beneath this one in the task, or the app names another one.
        boolean isReachable(Activity activity, String navigationStyle) {
            if (!activity.isTaskRoot()) {
                return true;
            }
            if (activity instanceof AndromoActivity base) {
                String self = activity.getClass().getName();
                String prefix = activity.getPackageName() + ".";
                // A listed name equal to this class does not count. For names {"Main"} on Main the
                // result is false; for {"Main", "Home"} it is true.
                for (String name : base.getParentClassNamesArray()) {
                    if (!self.equals(prefix + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
