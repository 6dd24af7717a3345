/*
 * Runs the same playback checks on every screen that AppHost.screens lists, each screen opened
 * through host and played by the shared AudioService. The helpers find views by id and call
 * host.run after each click, so the service and the screen have settled before the asserts.
 * host.wait lets the given milliseconds of playback pass for the progress and end-of-track checks.
 * closeApp shuts the host down between runs.
 */
package com.car.insurance.music.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Each screen, opened from the launcher: its list, playback from a row, the controls, shuffle and repeat. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each element is one screen's simple class name, which the constructor below turns into a
        // class.
        return AppHost.screens();
    }

    private final Class<? extends Activity> screen;
    private final AppHost host = new AppHost();

    @After
    public void closeApp() {
        host.close();
    }

    public ScreenPlaybackTest(String name) throws ClassNotFoundException {
        // Screens live in this package under the parameter's name; a missing class fails that
        // run's setup.
        screen = Class.forName("com.car.insurance.music.queen." + name).asSubclass(Activity.class);
    }

    private static String[] titles(Activity activity) {
        return AppHost.array(activity, "track_titles");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String rowTitle(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewByPosition returns only rows that are laid out, so these helpers expect the
        // first rows to be on screen.
        return ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(R.id.title)).getText().toString();
    }

    private void tapRow(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getLayoutManager().findViewByPosition(row).performClick();
        host.run();
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void opensWithItsTitleRowsAndControls() {
        Activity activity = host.open(screen);

        // The title resource is found by the screen's class name plus _activity_title;
        // getIdentifier yields 0 when there is none, and getString then throws.
        int titleId = activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(titleId), activity.getTitle());
        assertEquals(AppHost.expectedRows(activity), AppHost.rowTitles(activity));
        assertEquals(titles(activity)[1], rowTitle(activity, 1));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));
        assertTrue(!shown(activity, R.id.pause));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        Activity activity = host.open(screen);
        tapRow(activity, 1);

        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(titles(activity)[1], player.getCurrentItem().title);
        assertEquals(titles(activity)[1], text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
        assertTrue(!shown(activity, R.id.play));
        // The total time shows 0:03, and the seek bar's maximum equals AppHost.TRACK_MILLIS, so
        // the seek bar counts in milliseconds.
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

        host.wait(1000);
        assertEquals("0:01", text(activity, R.id.time_current));
    }

    @Test
    public void pauseResumeStopPreviousNextAndSeek() {
        Activity activity = host.open(screen);
        String[] titles = titles(activity);
        // The service is fetched before the first tap, and the asserts below expect this same
        // instance to carry the whole session.
        AudioService player = host.service(AudioService.class);
        tapRow(activity, 1);

        tap(activity, R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(activity, R.id.play));
        tap(activity, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(titles[1], player.getCurrentItem().title);

        // From row 1, next moves to 2; two taps of prev then go 2 to 1 to 0, so each prev moves
        // back one track rather than restarting the current one.
        tap(activity, R.id.next);
        assertEquals(titles[2], text(activity, R.id.track_title));
        tap(activity, R.id.prev);
        tap(activity, R.id.prev);
        assertEquals(titles[0], text(activity, R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The change is flagged as coming from the user, and 2000 ms reaches the player and reads
        // as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, player.getPosition());
        assertEquals("0:02", text(activity, R.id.time_current));

        // Stop is driven through the options menu rather than a button, and stopping resets the
        // shown time to 0:00.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(player.isStopped());
        assertTrue(shown(activity, R.id.play));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
        Activity activity = host.open(screen);
        // The modes are kept in one preferences file named for AudioActivity, the same for every
        // screen, which is why a fresh open reads them back.
        SharedPreferences prefs = activity.getSharedPreferences("com.car.insurance.music.queen.AudioActivity", Context.MODE_PRIVATE);

        tap(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        tap(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Repeat cycles from its starting state through current song, all songs and off, one step
        // per tap.
        tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // Choosing the modes from the menu changes the preferences but shows no toast, as the
        // unchanged toast count shows.
        int toasts = ShadowToast.shownToastCount();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // the next start reads them back: the playing track repeats rather than moving on
        Activity again = host.open(screen);
        tapRow(again, 0);
        // This waits 500 ms past the track's end: with ONE_TRACK the index stays 0 and the player
        // has not stopped.
        host.wait(AppHost.TRACK_MILLIS + 500);
        AudioService player = host.service(AudioService.class);
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertNotEquals(AudioService.PlayerState.Stopped, player.getState());
    }
}
