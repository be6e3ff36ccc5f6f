/*
 * Runs as a JUnit test or as a plain program that prints what the Audio329150 launcher screen
 * shows under Robolectric. main runs only the show test through JUnitCore. show builds the
 * activity, then prints the action bar title, each list row's title, the track title, the current
 * and total time, which of play or pause is shown, and each options menu item with its submenu.
 */
package net.velrefen.mp3.naruto;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: opens the launcher activity in Robolectric and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        // Request.method limits the run to show; a failure or error exits with status 1, success
        // with 0.
        System.exit(junit.run(Request.method(Start.class, "show")).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        Host host = new Host();
        // The Host is created before the activity is built, and its services run only after setup.
        Audio329150 activity = Robolectric.buildActivity(Audio329150.class).setup().get();
        host.runServices();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no view to reuse, not read from laid-out
            // children, so every item prints even when it is off screen.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        System.out.println("Track: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // Only VISIBLE counts as play; a play view that is INVISIBLE or GONE prints pause.
        System.out.println("Button shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
        // The menu is rebuilt and the looper idled before the shadow's recorded options menu is
        // read.
        activity.invalidateOptionsMenu();
        Host.idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            StringBuilder line = new StringBuilder("Menu: " + item.getTitle());
            if (item.hasSubMenu()) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    MenuItem sub = item.getSubMenu().getItem(j);
                    // Example: submenu items A and B with B checked print "Menu: X [A, B
                    // (checked)]"; an item with no submenu prints just its title.
                    line.append(j == 0 ? " [" : ", ").append(sub.getTitle()).append(sub.isChecked() ? " (checked)" : "");
                }
                line.append("]");
            }
            System.out.println(line);
        }
    }

    /**
     * There is no check here: a missing id fails with a NullPointerException, and a view that is
     * not a TextView with a ClassCastException.
     */
    private static CharSequence text(Audio329150 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
