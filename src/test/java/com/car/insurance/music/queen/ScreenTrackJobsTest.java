/*
 * Runs the same track-job checks against every screen that AppHost.screens() names, with each
 * screen opened through a fresh AppHost that is closed after every test. The helpers drive the UI
 * the way a user would. row() finds a row by title and scrolls to it, contextItem() and choose()
 * long-press it and pick a context-menu item, and option() picks an options-menu item. choose()
 * and option() then call host.run(), so the work they start is carried out before the asserts.
 * Dialog fields and row states are read back only through visible views, and a hidden view reads
 * as null.
 */
package com.car.insurance.music.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen's track jobs, opened from the launcher: track info, sharing, ringtones, refreshing
 * the remote playlist, the current track and the download items.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackJobsTest {

    /**
     * The first element of each entry is a screen class's simple name; it is passed to the
     * constructor and, through {0}, names the run.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final Class<? extends Activity> screen;
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppHost, and closeApp()
     * closes it.
     */
    private final AppHost host = new AppHost();

    @After
    public void closeApp() {
        host.close();
    }

    public ScreenTrackJobsTest(String name) throws ClassNotFoundException {
        // Resolves the simple name within this package; asSubclass throws ClassCastException if
        // the class is not an Activity, so every test for that screen fails at construction.
        screen = Class.forName("com.car.insurance.music.queen." + name).asSubclass(Activity.class);
    }

    /** The row with the title, scrolled into view. */
    private static View row(Activity activity, String title) {
        // A title missing from the list gives -1, which the assert turns into a failure named by
        // the title, before a null view can cause a less clear failure later.
        int row = AppHost.rowTitles(activity).indexOf(title);
        assertTrue(title, row >= 0);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        // Scrolling only requests a layout; idling the main looper lets the layout happen, so
        // findViewByPosition can return the row's view instead of null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(row);
    }

    /** Long-presses the row and picks the context menu item with the given title. */
    private void choose(Activity activity, String rowTitle, int itemTitle) {
        MenuItem item = contextItem(activity, rowTitle, itemTitle);
        assertNotNull(activity.getString(itemTitle), item);
        activity.onContextItemSelected(item);
        host.run();
    }

    private static MenuItem contextItem(Activity activity, String rowTitle, int itemTitle) {
        // createContextMenu fills this builder as a long-press would, so the items found are the
        // ones the screen offers for that row at this moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, rowTitle).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their shown title, not by id, so an item whose text differs
            // from the given string resource is not found.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(itemTitle))) {
                return menu.getItem(i);
            }
        }
        // null when the row's menu has no item with that title; choose() asserts against it.
        return null;
    }

    private void option(Activity activity, int id) {
        // A RoboMenuItem carries only the id, so the screen's handler must tell the items apart by
        // id alone.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /** The track info dialog, once it is shown. */
    private Dialog trackInfo() {
        // Waits for an AlertDialog, not for any dialog, so a progress dialog shown first is passed
        // over until the info dialog replaces it as the latest one.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a view that is GONE or INVISIBLE, so assertNull on it means the field
        // is hidden, not empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAnAssetTracksMetadata() throws IOException {
        Activity activity = host.open(screen);
        // Keys every data source made from a file descriptor by its start offset alone. The
        // metadata added below for "asset@" plus the first track's offset is therefore found
        // however the screen opens that asset, whatever descriptor it gets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String file = AppHost.array(activity, "track_files")[0];
        String folder = screen.getSimpleName() + "/" + activity.getAssets().list(screen.getSimpleName())[0].split("/")[0];
        AssetFileDescriptor first = activity.getAssets().openFd(folder + "/" + file);
        DataSource source = DataSource.toDataSource("asset@" + first.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Queen Music");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        String title = AppHost.array(activity, "track_titles")[0];

        choose(activity, title, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals(title, shown(info, R.id.title_text));
        assertEquals("Queen Music", shown(info, R.id.artist_text));
        assertEquals("Placeholder Tones", shown(info, R.id.album_text));
        assertEquals("2026", shown(info, R.id.year_text));
        // An asset track has no server, so the stream status line stays hidden.
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWithoutMetadataShowsTheTitleAndDescription() {
        Activity activity = host.open(screen);
        // No metadata is registered for this track, so only its title and its entry in
        // track_descriptions can be shown.
        String title = AppHost.array(activity, "track_titles")[1];

        choose(activity, title, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals(title, shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals(AppHost.array(activity, "track_descriptions")[1], shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoAskedForJustBeforeTheScreenTurnsStillArrives() {
        Activity activity = host.open(screen);
        String title = AppHost.array(activity, "track_titles")[1];
        // the fetch is still under way when the screen turns
        ShadowPausedAsyncTask.overrideExecutor(fetch -> { });
        // The no-op executor set above drops the task that this choice submits, so that task never
        // runs. The pool is restored right after the turn, so tasks submitted from then on run
        // again. The final assert therefore passes only if the turned screen gets the info without
        // that first task.
        choose(activity, title, R.string.audio_context_menu_track_info);
        Activity turned = host.turn(activity);
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Android shows the progress dialog (3) again at once, before the playlist has loaded again
        turned.showDialog(3);
        // trackInfo() waits past the progress dialog, so this checks that the info dialog still
        // follows it on the turned screen.
        assertEquals(title, shown(trackInfo(), R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        Activity activity = host.open(screen);
        String station = stationTitle(activity);

        choose(activity, station, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        // The title field joins the station's title and the song on air, read from the server's
        // status page, with a blank line between them. Only the start of the song title is
        // checked, because which sound is on air depends on how many sounds the MediaServer stream
        // has already played.
        assertTrue(shown(info, R.id.title_text), shown(info, R.id.title_text).startsWith(station + "\n\nNight Set, Part"));
        assertTrue(shown(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        // 32 is the MediaServer's MAX_LISTENERS, which the status page gives in its fourth field.
        assertTrue(shown(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void aStreamWhoseServerHasNoStatusPageShowsItsTitleOnly() throws IOException {
        File empty = Files.createTempDirectory("no-station").toFile();
        // A port 50 above the shared server, so this empty server runs beside it. With no station
        // subfolder, its /7.html and /station both answer 404 as plain missing files.
        String address = "http://localhost:" + (java.net.URI.create(System.getProperty("media.server")).getPort() + 50);
        MediaServer server = new MediaServer(address, empty);
        server.start();
        try {
            Activity activity = host.open(screen);
            String station = stationTitle(activity);
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // Points the station row at the empty server, so the fetch of its status page fails.
            rows.getItem(AppHost.rowTitles(activity).indexOf(station)).uri = address + "/station";

            choose(activity, station, R.string.audio_context_menu_track_info);
            Dialog info = trackInfo();
            assertEquals(station, shown(info, R.id.title_text));
            // After the failed status fetch, the status line stays hidden and the title carries no
            // song line.
            assertNull(shown(info, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    private static String stationTitle(Activity activity) {
        String[] types = AppHost.array(activity, "track_types");
        // The first row whose type is "stream"; a screen without one gives index -1 and an
        // ArrayIndexOutOfBoundsException.
        return AppHost.array(activity, "track_titles")[Arrays.asList(types).indexOf("stream")];
    }

    @Test
    public void sharesATrackFromItsMenuAndThePlayingOneFromTheOptions() {
        Activity activity = host.open(screen);
        String title = AppHost.array(activity, "track_titles")[0];

        choose(activity, title, R.string.audio_context_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // The context-menu share sends only the listening_to text built from the title.
        assertEquals(activity.getString(R.string.listening_to, title), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Clicking the remote row "First" makes it the current track. The options-menu share then
        // sends it with its address appended after a space.
        row(activity, "First").performClick();
        host.run();
        option(activity, R.id.share);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "First") + " " + System.getProperty("media.server")
                + "/tracks/First.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The screens ship with the sound items off; the app's configuration turns them on. */
    private static void offerSounds(Activity activity) throws IllegalAccessException {
        // getDeclaredFields lists only the screen class's own fields, so flags declared in a
        // superclass are left as they are. Every boolean field whose name contains ringtone,
        // notification or alarm, in any case, is set to true. This must happen before the context
        // menu is built.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == boolean.class && field.getName().matches("(?i).*(ringtone|notification|alarm).*")) {
                field.setAccessible(true);
                field.setBoolean(activity, true);
            }
        }
    }

    private static void allowWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ALLOWED when
        // allowed, otherwise MODE_ERRORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissionSteps() throws Exception {
        Activity activity = host.open(screen);
        offerSounds(activity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing settings starts off denied, so choosing the ringtone item first brings up the
        // dialog that asks for it.
        allowWriteSettings(false);
        String title = AppHost.array(activity, "track_titles")[0];

        choose(activity, title, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting starts the system's manage-write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before RESULT_OK is delivered, as though the user had switched it on
        // in that screen.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();

        // After the settings step, the screen asks for the storage permission with request code 1
        // for the ringtone item. The test then grants it and reports 0, which is
        // PackageManager.PERMISSION_GRANTED.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.run();
        // A default ringtone URI exists only once the whole chain has run.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRefusedPermissionSetsNoSound() throws Exception {
        Activity activity = host.open(screen);
        offerSounds(activity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With settings already writable, the alarm item goes straight to the storage permission
        // request, which uses request code 3.
        allowWriteSettings(true);

        choose(activity, AppHost.array(activity, "track_titles")[0], R.string.audio_context_menu_alarm_sound);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, so no alarm sound may be set.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    /** The file that the screen's playlist manager saves the playlist in. */
    private static File savedPlaylist(Activity activity) {
        // Exactly one .json file must be in the files folder; more files or none fail the test
        // instead of one being picked.
        File[] saved = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, saved.length);
        return saved[0];
    }

    private static void rewrite(File file, String key, Object value) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // timestamp is a top-level key; any other key is set on the first object of the tracks
        // array.
        if (key.equals("timestamp")) {
            json.put(key, value);
        } else {
            json.getJSONArray("tracks").getJSONObject(0).put(key, value);
        }
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAndALaterStartLoadsItWhileFresh() throws Exception {
        Activity activity = host.open(screen);
        File saved = savedPlaylist(activity);
        // Changes the saved copy, so the test can tell whether the rows come from it or from the
        // remote playlist.
        rewrite(saved, "title", "Edited");
        // Refresh must ignore the edit and show the remote playlist's rows again.
        option(activity, R.id.refresh);
        assertEquals(AppHost.expectedRows(activity), AppHost.rowTitles(activity));

        // Refresh wrote the file anew, so the edit is made again.
        rewrite(saved, "title", "Edited");
        Activity fresh = host.open(screen);
        // A screen opened right after the save loads the saved copy, edit included.
        assertEquals("Edited", AppHost.rowTitles(fresh).get(0));

        // Back-dates the save by 25 hours, that is 90,000,000 ms; the next start must treat it as
        // stale and load the remote playlist.
        rewrite(saved, "timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Activity stale = host.open(screen);
        assertEquals(AppHost.expectedRows(stale), AppHost.rowTitles(stale));
    }

    @Test
    public void goToTheCurrentTrackSaysWhenThereIsNone() {
        Activity activity = host.open(screen);
        option(activity, R.id.goto_current_track);
        // Nothing has been played in this newly opened screen, so the toast says there is no
        // current track.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private static String rowState(Activity activity, String title) {
        TextView state = (TextView) row(activity, title).findViewById(R.id.cache_state);
        // null when the row's cache state is hidden.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
    }

    @Test
    public void downloadsDeletesAndDownloadsAndPlaysARemoteTrack() {
        Activity activity = host.open(screen);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String first = System.getProperty("media.server") + "/tracks/First.wav";

        // The download may finish after choose() returns, so the test waits on the cache itself.
        choose(activity, "First", R.string.audio_context_menu_download);
        host.await(() -> cache.isCached(first));
        assertTrue(new File(cache.getFilePath(first)).exists());
        // A screen opened afresh reads the downloaded state back into the row.
        Activity again = host.open(screen);
        assertEquals(activity.getString(R.string.cache_state_downloaded), rowState(again, "First"));

        // The delete is chosen on the first screen, which is still open.
        choose(activity, "First", R.string.audio_context_menu_delete_download);
        host.await(() -> !cache.isCached(first));
        assertTrue(!new File(cache.getFilePath(first)).exists());

        choose(activity, "Second", R.string.audio_context_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        // Download and play must both cache the track and start the player on it.
        host.await(player::isPlaying);
        assertEquals("Second", player.getCurrentItem().title);
    }

    @Test
    public void cancelsAQueuedDownloadThroughTheCache() {
        Activity activity = host.open(screen);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache item of Second is looked up by its playlist address, query included.
        String second = System.getProperty("media.server") + "/tracks/Second.wav?from=playlist";
        // Calls the handler directly without the host.run() that choose() does, so the download is
        // still queued when checked.
        activity.onContextItemSelected(contextItem(activity, "Second", R.string.audio_context_menu_download));

        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(second).state);
        activity.onContextItemSelected(contextItem(activity, "Second", R.string.audio_context_menu_cancel_download));
        Intent cancel = null;
        // Drains every service start recorded so far and keeps the last one, which must be the
        // cancel; if none was recorded, cancel stays null and the asserts below throw.
        for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); started != null;
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            cancel = started;
        }
        assertEquals("com.car.insurance.music.queen.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(second, cancel.getStringExtra("com.car.insurance.music.queen.extra.FROM_URI"));
    }

    @Test
    public void startOverRewindsTheSavedPosition() {
        Activity activity = host.open(screen);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String first = System.getProperty("media.server") + "/tracks/First.wav";
        choose(activity, "First", R.string.audio_context_menu_download);
        host.await(() -> cache.isCached(first));
        // Gives the cached track a saved position of 1500, so that the reset to 0 shows.
        cache.setProgress(first, 1500);

        choose(activity, "First", R.string.audio_context_menu_start_over);
        assertEquals(0, cache.getItem(first).progress);
    }
}
