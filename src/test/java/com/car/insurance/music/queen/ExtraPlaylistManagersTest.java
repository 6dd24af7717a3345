/*
 * Drives three playlist manager services through the same commands and checks what each one
 * reports. Every command goes through send, which clears the broadcast record, starts the service
 * and lets host run it. received then reads an extra from the recorded broadcast, and status reads
 * the manager's preferences. Action, broadcast and preference names all hang off name, while the
 * service class comes from manager, so both must resolve for every screen. The static playlist
 * that the managers work on is reached only through current, by reflection.
 */
package com.car.insurance.music.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers whose screens are not in the sources: each answers LOAD, EXPAND, SAVE and
 * CANCEL with its broadcasts and the status that it keeps in its preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExtraPlaylistManagersTest {

    private static final String EXTRA = "com.car.insurance.music.queen.PlaylistManager.extra.";
    private static final String ID = "the-playlist";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each entry becomes one run of every test; the string is passed to the constructor and
        // shown as that run's name.
        return Arrays.asList(new Object[][] {{"Audio488928"}, {"Audio488929"}, {"Audio488949"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final String name;
    private final Class<? extends IntentService> manager;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects every local broadcast that matches the filter from listen; tests clear it before
     * each command so earlier replies are not taken for new ones.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public ExtraPlaylistManagersTest(String screen) throws ClassNotFoundException {
        name = "com.car.insurance.music.queen." + screen + ".PlaylistManager";
        // Class.forName throws when a screen has no such class, which fails the run for that
        // parameter before any test starts.
        manager = Class.forName("com.car.insurance.music.queen." + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // LocalBroadcastManager requires every category on an intent to be in the filter, so
        // adding the default category lets broadcasts that carry it still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(name + ".broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void closeApp() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.close();
    }

    private Intent intent(String action, String fileName) {
        return new Intent(name + ".action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", fileName);
    }

    private void send(Intent intent) {
        broadcasts.clear();
        // The assertions after send depend on host.run letting the started service handle the
        // intent and send its broadcasts.
        app.startService(intent);
        host.run();
    }

    /** The extra of the one broadcast received, of the kind given. */
    private String received(String broadcast, String extra) {
        // Only the first broadcast of that kind counts, and null means none came, which the tests
        // use to assert that a reply was not sent.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(name + ".broadcast." + broadcast)) {
                return intent.getStringExtra(EXTRA + extra);
            }
        }
        return null;
    }

    private String status() {
        // The preferences file is named after the manager; null means no status has been written
        // yet.
        return app.getSharedPreferences(name, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** The manager's static playlist, which its screen sets and reads. */
    private Object current(String verb, Playlist playlist) throws Exception {
        // getDeclaredMethods has no set order, so exactly one method per verb may start with it
        // and end in Playlist. The accessors are static, hence the call on null, and a null
        // playlist selects the no-argument getter.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().startsWith(verb) && method.getName().endsWith("Playlist")) {
                method.setAccessible(true);
                return playlist == null ? method.invoke(null) : method.invoke(null, playlist);
            }
        }
        throw new AssertionError(verb);
    }

    private Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = ID;
        builder.folder = "Audio488908/playlist_0";
        // These arrays yield five tracks, which the load test counts and the expand test grows
        // from.
        return builder.withResources(app, R.array.Audio488908_track_files, R.array.Audio488908_track_titles,
                R.array.Audio488908_track_descriptions, R.array.Audio488908_track_types).build();
    }

    private Playlist stored(String fileName) throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // Reads back the file the manager wrote through the same store, so the checks see what a
        // later load would get.
        store.load(app, fileName);
        return store.toPlaylist(app);
    }

    @Test
    public void loadsASavedPlaylistWhileFreshAndSaysWhenItIsStaleOrMissing() throws Exception {
        new Playlist.PlaylistStore(playlist()).save(app, "saved.json");
        send(intent("LOAD", "saved.json"));
        assertEquals(ID, received("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        assertEquals(5, ((Playlist) current("get", null)).size());

        File file = app.getFileStreamPath("saved.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating the saved timestamp by 25 hours makes the same file too old, so the next LOAD
        // refuses it instead of loading it.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        send(intent("LOAD", "saved.json"));
        assertEquals("STALE", received("PLAYLIST_NOT_LOADED", "STATUS"));
        assertEquals("STALE", status());

        send(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", received("PLAYLIST_NOT_LOADED", "STATUS"));
        assertEquals("NOT_FOUND", status());
    }

    @Test
    public void expandsTheCurrentPlaylistWithTheArraysItsIntentNamesAndSavesIt() throws Exception {
        Playlist source = playlist();
        source.description = "Tones and a station";
        source.artwork = "tones.png";
        source.creator = "Queen";
        source.link = "http://localhost/tones";
        // EXPAND works on the manager's current playlist, so that playlist must be set first; the
        // metadata set above shows whether it survives expansion.
        current("set", source);
        send(intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio488908_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio488908_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio488908_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio488908_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(ID, received("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        assertEquals("expanded.json", received("PLAYLIST_SAVED", "FILENAME"));
        assertEquals("SAVED", status());
        Playlist expanded = stored("expanded.json");
        // the remote playlist entry gave way to its two files
        assertEquals(6, expanded.size());
        // 5 rows from playlist(), minus the remote entry, plus its two files gives 6, and the last
        // file added sits at index 5.
        assertEquals("Second", expanded.getItem(5).title);
        assertEquals(Arrays.asList(ID, "Audio488908/playlist_0", "Tones and a station", "tones.png", "Queen", "http://localhost/tones"),
                Arrays.asList(expanded.id, expanded.folder, expanded.description, expanded.artwork, expanded.creator, expanded.link));
        assertEquals(6, ((Playlist) current("get", null)).size());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        current("set", playlist());
        send(intent("SAVE", "current.json"));
        assertEquals("current.json", received("PLAYLIST_SAVED", "FILENAME"));
        assertEquals("SAVED", status());
        assertEquals(ID, stored("current.json").id);
    }

    @Test
    public void aCancelStopsTheManagerAndDropsTheLoadThatWasQueuedBeforeIt() throws Exception {
        new Playlist.PlaylistStore(playlist()).save(app, "saved.json");
        IntentService service = host.service(manager);
        // Calling onStartCommand directly hands CANCEL to the service without host.run, so the
        // service must stop itself during that call.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // the worker takes the LOAD that was queued before the cancel came
        Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent("LOAD", "saved.json"));
        // LocalBroadcastManager delivers through the main looper, so the looper must be idled
        // before the record is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertEquals("CANCELLED_LOADING", received("ERROR", "STATUS"));
        assertEquals("CANCELLED_LOADING", status());

        // and an EXPAND queued before it reports the cancel alone
        current("set", playlist());
        // There is no send here, so the record is cleared by hand before the second command.
        broadcasts.clear();
        work.invoke(service, intent("EXPAND", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", status());
    }
}
