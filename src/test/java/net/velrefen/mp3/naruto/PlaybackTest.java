/*
 * Drives the player screen through Robolectric and checks AudioService state against what the
 * screen shows: the title label, the play and pause buttons, and the row mark. Each test taps
 * rows, buttons and menu items on an Audio329150 activity. The helpers tap, click, menu and play
 * each end with host.runServices(), so the intents an action sent are handled before the asserts
 * run. The shadow MediaPlayer names every asset source "asset@<offset>", which lets one track be
 * made to fail or to report an error mid-play. The tests treat each track as 3000 ms long, the
 * seek bar's max, so advancing 3100 ms carries playback past the end of a track.
 */
package net.velrefen.mp3.naruto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** J2-J7: playback from the music controls, and the rules of AudioService behind them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for the play intent's extra keys; the last test appends TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "net.velrefen.mp3.naruto.extra.";
    private Host host;
    private ActivityController<Audio329150> controller;
    private Audio329150 activity;
    private AudioService service;

    @Before
    public void open() throws Exception {
        // Each asset track is known by its offset in the apk, so one can be made to fail.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        controller = Robolectric.buildActivity(Audio329150.class).setup();
        activity = controller.get();
        // The service is looked up only after the first run of started services, once the
        // activity's start request for AudioService has been carried out.
        host.runServices();
        service = host.service(AudioService.class);
    }

    /**
     * The row is the ListView child index, which equals the track index while the three rows are
     * laid out unscrolled.
     */
    private void tap(int row) throws Exception {
        ((ListView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.runServices();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.runServices();
    }

    /**
     * Advances the main looper's clock, which moves the shadow player's position and any screen
     * timers by millis, then handles what they started.
     */
    private void play(long millis) throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The row that carries the player's mark.
    private int markedRow() {
        ListView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.row_state).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    private String pref(String key) {
        return activity.getSharedPreferences("net.velrefen.mp3.naruto.AudioActivity", 0).getString(key, null);
    }

    private boolean checked(int id) {
        // Rebuilding the menu and idling makes the check states reflect the current preferences
        // rather than the menu as first created.
        activity.invalidateOptionsMenu();
        Host.idle();
        return shadowOf(activity).getOptionsMenu().findItem(id).isChecked();
    }

    /**
     * Opens the file only to read its start offset, giving the same name the transform in open()
     * produces, so a test can single out that track's data source.
     */
    private String asset(String file) throws IOException {
        try (AssetFileDescriptor fd = activity.getAssets().openFd("Audio329150/" + file)) {
            return "asset@" + fd.getStartOffset();
        }
    }

    private void assertPlaying(String title, int row) {
        assertTrue(service.isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertEquals(row, markedRow());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    private void assertStopped(int row) {
        // The title falls back to "No track" when stopped, while the row mark still shows which
        // track is current.
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(row, markedRow());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() throws Exception {
        tap(1);
        assertPlaying("Battle Theme", 1);
        // The seek bar's max is the track duration in ms, so 3000 is shown as "0:03"; after 1000
        // ms the current time reads "0:01".
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        play(1000);
        assertEquals("0:01", text(R.id.time_current));
        // Tapping the playing row again goes on playing; it does not start over.
        tap(1);
        assertTrue(service.isPlaying());
        // A restart would put the position back near 0, so a position of at least 1000 shows
        // playback went on.
        assertTrue(service.getPosition() >= 1000);
    }

    @Test
    public void playPauseAndStopFromTheMenu() throws Exception {
        tap(0);
        play(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // Kept so that both the hold while paused and the resume can be compared against it.
        int paused = service.getPosition();
        // While paused the time label blinks and the position holds.
        play(500);
        assertFalse(shown(R.id.time_current));
        play(500);
        // Another 500 ms makes a full second paused, with the position unchanged.
        assertEquals(paused, service.getPosition());
        click(R.id.play);
        assertPlaying("Opening Theme", 0);
        assertTrue(shown(R.id.time_current));
        // Resume continues from the held position, not from zero.
        assertTrue(service.getPosition() >= paused);

        // Stop resets the seek bar and the time to zero but keeps row 0 current, so play
        // afterwards starts the same track again.
        menu(R.id.stop);
        assertStopped(0);
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        assertPlaying("Opening Theme", 0);
    }

    @Test
    public void previousAndNextMoveThePlayerOrOnlyTheRow() throws Exception {
        // With nothing playing, next and prev move only the current index and the mark; the
        // service stays stopped.
        click(R.id.next);
        assertStopped(1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertStopped(0);

        // Once a track plays, next and prev change the playing track itself.
        tap(0);
        click(R.id.next);
        assertPlaying("Battle Theme", 1);
        click(R.id.prev);
        assertPlaying("Opening Theme", 0);
        // Repeat is off: there is nothing before the first track.
        click(R.id.prev);
        assertPlaying("Opening Theme", 0);
    }

    @Test
    public void shuffleTogglesAndNextFollowsTheShuffleOrder() throws Exception {
        ImageView indicator = activity.findViewById(R.id.indicator_shuffle);
        // Tint of the indicator before any toggle, used later to see shuffle switch it on and back
        // off.
        Object offFilter = indicator.getColorFilter();
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertNotEquals(offFilter, indicator.getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_on));
        // An order that differs from the item order tells the two apart.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // Toggles off and on again, up to 20 times, while the new shuffle order still equals the
        // item order. Each off toggle must show the "off" toast.
        for (int i = 0; i < 20 && order.equals(Arrays.asList(0, 1, 2)); i++) {
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_shuffle);
            order = service.getPlaylist().shuffleOrder;
        }
        // Shuffling puts the playing track, row 0, first, so the next two clicks must follow
        // order[1] and then order[2].
        assertEquals(0, (int) order.get(0));
        click(R.id.next);
        assertEquals(order.get(1), (Integer) markedRow());
        click(R.id.next);
        assertEquals(order.get(2), (Integer) markedRow());
        assertTrue(service.isPlaying());

        // Turning shuffle off from the menu restores SEQUENTIAL and the original tint.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(offFilter, indicator.getColorFilter());
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatCyclesAndTheServiceHonoursItAtTheEnd() throws Exception {
        ImageView indicator = activity.findViewById(R.id.indicator_repeat);
        String[][] cycle = {{"Repeating the current song", "ONE_TRACK"}, {"Repeating all songs", "ALL_TRACKS"}, {"Repeat is off", "OFF"}};
        // Each indicator click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        // and a stored mode. Only ONE_TRACK uses the repeat-one icon.
        for (String[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], pref("REPEAT_MODE"));
            assertEquals(step[1].equals("ONE_TRACK") ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }

        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertTrue(checked(R.id.repeat_mode_single));
        tap(1);
        // With ONE_TRACK, track 1 runs past its end at 3000 ms and starts again, so at 3100 ms the
        // position is under 1000.
        play(3100);
        assertPlaying("Battle Theme", 1);
        assertTrue(service.getPosition() < 1000);

        menu(R.id.repeat_mode_all);
        assertTrue(checked(R.id.repeat_mode_all));
        tap(2);
        // With ALL_TRACKS, the end of the last track, row 2, wraps to row 0.
        play(3100);
        assertPlaying("Opening Theme", 0);

        menu(R.id.repeat_mode_off);
        assertTrue(checked(R.id.repeat_mode_off));
        // Row 0 started about 100 ms ago, so after 3100 ms more it has ended and, with repeat off,
        // playback moves on to row 1. At the end of the last row, playback stops instead.
        play(3100);
        assertPlaying("Battle Theme", 1);
        tap(2);
        play(3100);
        assertStopped(2);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // fromUser true counts as a drag: the service seeks to 1500 and the label shows "0:01".
        listener.onProgressChanged(bar, 1500, true);
        host.runServices();
        assertEquals(1500, service.getPosition());
        assertEquals(1500, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
        // Progress set in code is not a drag and does not seek.
        listener.onProgressChanged(bar, 2500, false);
        host.runServices();
        assertEquals(1500, service.getPosition());
    }

    @Test
    public void trackThatFailsShowsTheErrorAndAnotherRowStillPlays() throws Exception {
        // Only the data source of track_02 throws when it is set; row 1 is that track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(asset("track_02.mp3")), new IOException("unreadable"));
        tap(1);
        assertTrue(service.isStopped());
        // The service counts the failure and shows the error text in place of the title.
        assertEquals(1, service.errorCount);
        assertEquals("Unable to play this track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        tap(2);
        assertPlaying("Ending Theme", 2);

        // An error while playing takes the same way out.
        String broken = asset("track_01.mp3");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every source reports 3000 ms with no preparation delay. Only track_01 also has an
            // error scheduled 1000 ms in, which the 1100 ms of play passes.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            if (source.equals(DataSource.toDataSource(broken))) {
                info.scheduleErrorAtOffset(1000, 1, 0);
            }
            return info;
        });
        tap(0);
        play(1100);
        assertTrue(service.isStopped());
        assertEquals("Unable to play this track", text(R.id.track_title));
        tap(2);
        assertPlaying("Ending Theme", 2);
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() throws Exception {
        // A 500 ms preparation delay keeps the service in Preparing right after the tap, so the
        // pause below arrives before the track is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
        tap(2);
        assertEquals(AudioService.State.Preparing, service.getState());
        click(R.id.pause);
        // 600 ms is past the 500 ms delay: the track is prepared but stays paused until play is
        // clicked.
        play(600);
        assertTrue(service.isPrepared());
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertPlaying("Ending Theme", 2);
    }

    @Test
    public void playAfterADownloadLoadsTheSavedPlaylistFirst() throws Exception {
        // The screen is gone and the service came up again without a playlist, as after the app's
        // process ended.
        String playlistId = service.getPlaylist().playlistId;
        controller.pause().stop().destroy();
        host.runServices();
        // A new service instance that has never been given a playlist.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio329150_PlaylistManager.createLoadIntent(activity, "Audio329150_playlist.json");
        Intent playIntent = new Intent(fresh.getPlayAction(), null, activity, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlistId)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 7, load, PendingIntent.FLAG_IMMUTABLE));
        // Called directly so the state can be checked before the load runs: with no playlist yet,
        // the service stays stopped.
        fresh.onStartCommand(playIntent, 0, 1);
        assertTrue(fresh.isStopped());
        // Running services carries out the load intent from the PendingIntent; after it the fresh
        // service plays index 2.
        host.runServices();
        assertTrue(fresh.isPlaying());
        assertEquals("Ending Theme", fresh.getNowPlayingText());
        assertEquals(2, fresh.getPlaylist().getCurrentIndex());
    }
}
