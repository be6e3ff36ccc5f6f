/*
 * Maps an index in the activity_000_classes string array to the manifest label of that activity,
 * resolving the relative class name against the app's package and falling back to an empty string.
 */
package net.velrefen.mp3.naruto;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The label of the activity at index in activity_000_classes, or "" when there is none. */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        // The array holds names relative to the package: an entry X becomes the component package
        // + "." + X.
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        try {
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An entry with no matching activity in the manifest yields "", just as an
            // out-of-range index does.
            return "";
        }
    }
}
