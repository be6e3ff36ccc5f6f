/*
 * Opens the player screen through its launch intent and checks several things: what it first
 * shows, the options menu's stored modes and refresh spinner, the offline path, the sizes
 * AspectRatioImageView measures, and what survives recreation. open() resolves the launcher
 * intent, adds an AutoPlayTrack extra (-1 for none) and runs the started services. menu() rebuilds
 * the options menu so item states are current. ManagedDialogs is installed only in the recreation
 * test, so there the activity's own managed-dialog code shows and restores the track-info dialog.
 */
package net.velrefen.mp3.naruto;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The screen: opening it, the options menu, AspectRatioImageView, recreation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final Host host = new Host();
    /**
     * The intrinsic size given to the drawable in measure(); a test sets one side to -1 to leave
     * that side without a size.
     */
    private int imageWidth = 200, imageHeight = 100;

    /** Robolectric keeps showDialog's dialogs to itself; this gives Activity's managed dialogs back. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    private ActivityController<Audio329150> open() throws Exception {
        return open(-1);
    }

    private ActivityController<Audio329150> open(int autoPlayTrack) throws Exception {
        Context app = host.app;
        // The extra goes on the package's launch intent, and the assert below confirms that intent
        // opens Audio329150.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("AutoPlayTrack", autoPlayTrack);
        assertEquals(Audio329150.class.getName(), launch.getComponent().getClassName());
        ActivityController<Audio329150> controller = Robolectric.buildActivity(Audio329150.class, launch).setup();
        host.runServices();
        return controller;
    }

    private static Menu menu(Activity activity) {
        // Rebuilding the menu and idling makes checked items and action views match the activity's
        // current state.
        activity.invalidateOptionsMenu();
        Host.idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }

    /**
     * Returns the visibility of the row's state mark: VISIBLE on the current row, INVISIBLE on the
     * others.
     */
    private static int rowMark(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.row_state).getVisibility();
    }

    @Test
    public void opensWithTitleTracksAndStoppedControls() throws Exception {
        Audio329150 activity = open().get();
        assertEquals("Naruto Soundtrack", activity.getActionBar().getTitle());
        ListView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        String[] titles = {"Opening Theme", "Battle Theme", "Ending Theme"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
        }
        // The first track is the current one: only its row has a (stop) mark.
        assertEquals(View.VISIBLE, rowMark(list, 0));
        assertEquals(View.INVISIBLE, rowMark(list, 1));
        View screen = activity.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        // The launcher screen has no parent to go up to.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
        // Buttons take the toolbar theme's text colour (0xDEFFFFFF); shuffle and repeat are dimmed by its
        // disabledAlpha (0xDE * 0.26 = 0x3A).
        assertEquals(new PorterDuffColorFilter(0xDEFFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(0x3AFFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void optionsMenuGoesToTrackRefreshesAndChecksStoredModes() throws Exception {
        // Stored before the screen opens, so the first menu must show both modes checked from
        // preferences.
        host.app.getSharedPreferences("net.velrefen.mp3.naruto.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio329150 activity = open().get();
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());

        // With nothing playing, going to the current track only shows a toast.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // Refresh starts an EXPAND intent to the manager and shows a ProgressBar in the item until
        // the services have run.
        Intent expand = shadowOf(host.app).peekNextStartedService();
        assertEquals(Audio329150_PlaylistManager.getActionPrefix() + "action.EXPAND", expand.getAction());
        assertEquals(Audio329150_PlaylistManager.class.getName(), expand.getComponent().getClassName());
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.runServices();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(3, ((ListView) activity.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void failedRefreshStopsTheSpinnerAndKeepsTheList() throws Exception {
        Audio329150 activity = open().get();
        Menu menu = menu(activity);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The manager finds no playlist to expand and broadcasts ERROR_EXPANDING.
        Audio329150_PlaylistManager.setCurrentPlaylist(null);
        host.runServices();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The list from before the refresh is kept unchanged.
        assertEquals("Battle Theme", text(((ListView) activity.findViewById(R.id.recycler)).getChildAt(1), R.id.row_title));
    }

    @Test
    public void offlineBuildsTheListInPlaceWithoutRefresh() throws Exception {
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Audio329150 activity = Robolectric.buildActivity(Audio329150.class).setup().get();
        Host.idle();
        // Drains every started service and checks that none of them is the playlist manager.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertNotEquals(Audio329150_PlaylistManager.class.getName(), started.getComponent().getClassName());
        }
        ListView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Ending Theme", text(list.getChildAt(2), R.id.row_title));
        // Offline, the menu has no refresh item at all.
        assertNull(menu(activity).findItem(R.id.refresh));
    }

    /**
     * Builds a 400x400 reference frame with id contentAdLayout, holding a width x height frame
     * that holds the view at lpWidth x lpHeight. It measures the reference at exactly 400x400 and
     * returns the view's measured width and height.
     */
    private int[] measure(String flags, String widthRatio, String heightRatio, int width, int height, int lpWidth, int lpHeight) {
        AspectRatioImageView view = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitFlags, flags).addAttribute(R.attr.referenceViewId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio).build());
        GradientDrawable image = new GradientDrawable();
        image.setSize(imageWidth, imageHeight);
        view.setImageDrawable(image);
        FrameLayout reference = new FrameLayout(host.app);
        reference.setId(R.id.contentAdLayout);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout space = new FrameLayout(host.app);
        reference.addView(space, width, height);
        space.addView(view, lpWidth, lpHeight);
        reference.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT, fill = ViewGroup.LayoutParams.MATCH_PARENT;
        // Flags 3 (width|height), ratios 1 (no cap): the drawable scaled to fit the 300x300 space.
        assertArrayEquals(new int[]{300, 150}, measure("width|height", "1", "1", 300, 300, wrap, wrap));
        // Capped by the 400x400 reference: 0.5 of its width, 0.4 of its height.
        assertArrayEquals(new int[]{200, 100}, measure("width|height", "0.5", "0.4", 300, 300, wrap, wrap));
        // Fit width only: the height follows the width; fit height only: the width follows the height.
        assertArrayEquals(new int[]{300, 150}, measure("width", "1", "1", 300, 300, fill, wrap));
        // The space is 60 high, so the width follows the height: 60 x 2 = 120.
        assertArrayEquals(new int[]{120, 60}, measure("height", "1", "1", 300, 60, wrap, fill));
        // No intrinsic size on the other side: normal measuring, as with both sides fitted.
        imageHeight = -1;
        assertArrayEquals(new int[]{300, 1}, measure("width", "1", "1", 300, 300, fill, wrap));
        imageHeight = 100;
        imageWidth = -1;
        assertArrayEquals(new int[]{1, 60}, measure("height", "1", "1", 300, 60, wrap, fill));
        // In a window where no ancestor has the reference id, the walk ends at the root: no cap.
        AspectRatioImageView view = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceViewId, "@id/contentAdLayout").addAttribute(R.attr.widthRatio, "0.5").build());
        // Set as the content of a plain Activity, so the walk for the reference id reaches the
        // root and the 0.5 ratio is not applied.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    @Config(qualifiers = "land", shadows = ManagedDialogs.class)
    public void recreationKeepsTrackInfoDialogItsScrollAndTheListPosition() throws Exception {
        AssetFileDescriptor fd = host.app.getAssets().openFd("Audio329150/track_01.mp3");
        // Metadata is keyed by the same "asset@<offset>" name the transform gives track_01, so the
        // info dialog shows the tag values.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        String source = "asset@" + fd.getStartOffset();
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Opening (tag)");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist (tag)");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album (tag)");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2002");
        // Launched to play the last track, which the user then stops.
        ActivityController<Audio329150> controller = open(2);
        AudioService service = host.service(AudioService.class);
        assertEquals("Ending Theme", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        menu(controller.get());
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        host.runServices();
        ListView list = controller.get().findViewById(R.id.recycler);
        // A long click on row 0 opens a context dialog whose first item is Track info.
        assertTrue(list.getChildAt(0).performLongClick());
        Host.idle();
        ListView contextMenu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", contextMenu.getAdapter().getItem(0).toString());
        shadowOf(contextMenu).performItemClick(0);
        Dialog info = ShadowDialog.getLatestDialog();
        // Polls up to 200 times, sleeping 10 ms and idling each time, about two seconds, until the
        // info dialog has its title view.
        for (int i = 0; i < 200 && info.findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(10);
            Host.idle();
            info = ShadowDialog.getLatestDialog();
        }
        assertEquals("Opening (tag)", text(info.getWindow().getDecorView(), R.id.title_text));
        info.findViewById(R.id.scrollview).scrollTo(0, 60);
        list.setSelection(1); // in landscape two rows fit, so row 1 goes to the top
        Host.idle();

        // Recreation must produce a new dialog instance that is showing, with the same text, the
        // 60 px scroll and the list selection of 1.
        controller.recreate();
        host.runServices();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(info, again);
        assertTrue(again.isShowing());
        assertEquals("Opening (tag)", text(again.getWindow().getDecorView(), R.id.title_text));
        assertEquals(60, again.findViewById(R.id.scrollview).getScrollY());
        assertEquals(1, ((ListView) controller.get().findViewById(R.id.recycler)).getSelectedItemPosition());
        // Recreation does not play the launch's track again.
        assertTrue(service.isStopped());
    }
}
