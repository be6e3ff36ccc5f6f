package net.velrefen.mp3.naruto;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme. A colour the theme does not have is -1, the
 * "no colour" value the activity checks for.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme (style) resource an attribute points at, or 0. */
    static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int resId) {
        return new ContextThemeWrapper(context, resId);
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // -1 is also opaque white (0xFFFFFFFF), so a white theme colour reads the same as no
        // colour.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // A colour state list: its default colour.
            return context.getColor(value.resourceId);
        }
        return -1;
    }

    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed by the theme's disabled alpha (half when the theme gives none). */
    static int getInactiveColor(Context context, int color) {
        float alpha = 0.5f;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        // RGB is kept and only alpha scales: 255 * 0.5 = 127.5 rounds to 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
