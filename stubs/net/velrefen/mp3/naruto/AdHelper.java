// Stands in for the ad service helper, which is not rebuilt: no ad is shown.
package net.velrefen.mp3.naruto;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adWrapper) {
        // No ad will fill the wrapper, so it takes no room on the screen.
        if (adWrapper != null) {
            adWrapper.setVisibility(View.GONE);
        }
    }

    static void refresh() {
        // There is no loaded ad to refresh.
    }
}
