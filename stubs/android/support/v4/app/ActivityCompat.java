// Stands in for the support library's ActivityCompat: hands on to the framework's Activity.
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
