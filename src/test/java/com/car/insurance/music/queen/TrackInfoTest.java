/*
 * Drives the track-info and ringtone background work directly, without a screen. Stream status
 * comes from a MediaServer of this class's own, started per test on a temporary folder and stopped
 * afterwards. Results land in fields through the listener and the callback below. Each task is run
 * by executing it, waiting on get() for the background work and then idling the main looper, so
 * the result delivered there reaches those fields. The ringtone service runs synchronously, and
 * its single local broadcast is returned for checking.
 */
package com.car.insurance.music.queen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info: a live stream's status from its server's /7.html, the metadata of asset and remote
 * tracks; and setting a track as a ringtone.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** its own server, beside the one that the screen tests share at the media.server address */
    private static final String SERVER = "http://localhost:" + (URI.create(System.getProperty("media.server")).getPort() + 1);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaServer server;
    /**
     * Error codes, in the order they are reported.
     */
    private final List<Integer> errors = new ArrayList<>();
    private StreamInfo loaded;
    private TrackInfo trackInfo;

    /**
     * onError also checks the failing address, so an error for any other address fails the test.
     */
    private final StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
        @Override
        public void onLoaded(StreamInfo info) {
            loaded = info;
        }

        @Override
        public void onError(String uri, int code) {
            assertEquals(SERVER + "/station", uri);
            errors.add(code);
        }
    };

    private final InfoCallback callback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            trackInfo = info;
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
        // The fields in order are 3 current listeners, status 1, 5 at peak, 100 at most, 4 unique
        // and 128 kbit/s, then the song title. The title keeps its comma, so everything after the
        // sixth comma is one field.
        page("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,5,100,4,128,Artist - Live, Loud</body></html>");
        getStreamInfo();
        assertEquals(Collections.emptyList(), errors);
        assertEquals(3, loaded.currentListeners);
        assertEquals(1, loaded.status);
        assertEquals(5, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(4, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Artist - Live, Loud", loaded.getSongTitle());
    }

    @Test
    public void missingStatusPageIsErrorMinusOne() throws Exception {
        // An empty folder has no 7.html, so the server answers 404.
        serve(folder.getRoot());
        getStreamInfo();
        assertEquals(Arrays.asList(-1), errors);
        // assertSame shows that the listener also gets onLoaded, with the one shared
        // StreamInfo.empty() instance.
        assertSame(StreamInfo.empty(), loaded);
    }

    @Test
    public void pageThatIsNoStatusPageIsErrorMinusThree() throws Exception {
        // A page that is served fine but holds no comma-separated numbers.
        page("<html><body>Welcome</body></html>");
        getStreamInfo();
        assertEquals(Arrays.asList(-3), errors);
        assertSame(StreamInfo.empty(), loaded);
    }

    @Test
    public void unreachableServerIsErrorMinusTwo() throws Exception {
        // No server is started, so the connection to SERVER's port is refused.
        getStreamInfo();
        assertEquals(Arrays.asList(-2), errors);
        assertSame(StreamInfo.empty(), loaded);
    }

    @Test
    public void assetTrackGivesItsMetadataOrNull() throws Exception {
        // Each openAsset() call makes a new empty file, so the key built from this descriptor,
        // start and length matches this descriptor only.
        AssetFileDescriptor tagged = openAsset();
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        // Metadata is registered only for artist and year, so the album comes back as null.
        run(new AssetMetadataTask(callback), tagged);
        assertEquals("The Band", trackInfo.artist);
        assertNull(trackInfo.album);
        assertEquals("1975", trackInfo.year);

        // A second, untagged descriptor: the callback gets null, which overwrites the info from
        // the run before.
        run(new AssetMetadataTask(callback), openAsset());
        assertNull(trackInfo);
    }

    @Test
    public void remoteTrackGivesItsMetadataOrNull() throws Exception {
        String web = SERVER + "/tracks/First.wav";
        // Registered under the address with an empty headers map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        run(new RemoteMetadataTask(callback), web);
        assertEquals("Live", trackInfo.album);

        String file = folder.getRoot() + "/unreadable.wav";
        // Reading this file throws, and the task reports null to the callback instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
        run(new RemoteMetadataTask(callback), file);
        assertNull(trackInfo);
    }

    @Test
    public void fileTrackIsSetAsTheNotificationSound() throws Exception {
        File track = folder.newFile("bell.wav");
        // Three known bytes let the test check the copy byte for byte.
        Files.write(track.toPath(), new byte[] { 1, 2, 3 });
        Intent broadcast = setRingtone(new AudioItem(track.getPath(), "Bell", "", AudioItem.Type.FILE),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcast.getAction());
        assertEquals("\"Bell\" is now your notification sound", broadcast.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        // The default notification sound points at a MediaStore entry. The entry's DATA column
        // names a copy of the track in a Notifications folder, not the track itself.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context(), RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor entry = context().getContentResolver().query(set, null, null, null, null)) {
            entry.moveToFirst();
            assertEquals("Bell", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
            assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void missingTrackIsAnError() throws Exception {
        Intent broadcast = setRingtone(new AudioItem(folder.getRoot() + "/gone.wav", "Gone", "", AudioItem.Type.FILE),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.ACTION_ERROR, broadcast.getAction());
        assertEquals("Unable to set \"Gone\" as your ringtone", broadcast.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        // A missing file sets no default ringtone at all.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context(), RingtoneManager.TYPE_RINGTONE));
    }

    private void serve(File media) throws IOException {
        server = new MediaServer(SERVER, media);
        server.start();
    }

    /** Serves a folder with no live stream, whose /7.html is the page given. */
    private void page(String html) throws IOException {
        // The temp folder has no station subfolder, so the server serves this file as it is for
        // /7.html.
        Files.write(folder.newFile("7.html").toPath(), html.getBytes("UTF-8"));
        serve(folder.getRoot());
    }

    private void getStreamInfo() throws Exception {
        // get() waits for the background fetch, but the listener is called only when the main
        // looper is idled afterwards.
        new StreamInfoTask(listener).execute(SERVER + "/station").get();
        shadowOf(getMainLooper()).idle();
    }

    @SafeVarargs
    private static <P> void run(MetadataTask<P, TrackInfo> task, P... params) throws Exception {
        task.execute(params).get();
        shadowOf(getMainLooper()).idle();
    }

    private AssetFileDescriptor openAsset() throws IOException {
        File file = folder.newFile();
        // The descriptor covers the whole file from offset 0.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    private static Intent setRingtone(AudioItem item, int type) {
        final List<Intent> received = new ArrayList<>();
        // Listens for both the success action and the error action, so either outcome is caught.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Intent intent = new Intent(context(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // create() and handleIntent() run the service's work on this thread. The broadcast it
        // sends through LocalBroadcastManager arrives only when the main looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        // Exactly one broadcast must arrive, success or error.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
