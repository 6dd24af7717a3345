/*
 * Handles one request per intent on the IntentService worker thread. It reads the AudioItem, the
 * asset folder and the ringtone type from the extras, and picks a label and a shared directory for
 * that type. It then copies the sound into shared storage, registers it with the media store and
 * sets it as the system default for that type. From Android 10 it inserts the store row first and
 * writes through the returned content Uri; before that it writes a plain file and then inserts or
 * updates the matching row. The outcome goes out only as a local broadcast inside this app.
 */
package com.car.insurance.music.queen;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset of the
 * playlist's folder, a file or a web file) into the shared folder for that kind of sound, adds it
 * to the media store and makes it the default; then broadcasts RINGTONE_SET, or ERROR, each with
 * a MESSAGE to show.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra and action names are prefixed with the class name so they don't clash with other
     * intents; senders and receivers must use these constants.
     */
    static final String EXTRA_AUDIO_ITEM = "com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_MESSAGE = "com.car.insurance.music.queen.SetRingtoneService.MESSAGE";
    static final String ACTION_RINGTONE_SET = "com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.car.insurance.music.queen.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to a ringtone, and the default branch below treats any unknown
        // value as one too.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The last path segment names the saved file and is the title when the item has none; a
        // uri ending in /songs/tune.mp3 gives tune.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String title = item.title != null && item.title.length() > 0 ? item.title : name;
        String typeName;
        String directory;
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            directory = Environment.DIRECTORY_ALARMS;
            break;
        default:
            typeName = getString(R.string.ringtone);
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true, matching the chosen type, and IS_MUSIC is
            // false so the sound stays out of music lists.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the sound is written through the media store; older versions write a
            // direct file path in the shared folder.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? addToStore(values, item, folder, directory, name)
                    : copyToFolder(values, item, folder, directory, name);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(ACTION_RINGTONE_SET, getString(R.string.ringtone_set, title, typeName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast(ACTION_ERROR, getString(R.string.unable_to_set_ringtone, title, typeName));
        }
    }

    /** Adds the sound to the media store under the shared folder, and writes it through the store. */
    private Uri addToStore(ContentValues values, AudioItem item, String folder, String directory, String name)
            throws IOException {
        // RELATIVE_PATH places the new entry in the type's shared folder, and DISPLAY_NAME keeps
        // the source file name.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            // Deletes the half-written store entry so a failed copy leaves no broken sound behind,
            // then rethrows to the error broadcast.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /** Before Android 10: copies the sound into the shared folder, then adds the file to the media store. */
    private Uri copyToFolder(ContentValues values, AudioItem item, String folder, String directory, String name)
            throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored; if the folder can't be made, opening the file throws and
        // the error path reports it.
        dir.mkdirs();
        // A file of the same name is overwritten, so setting the same track again reuses one file.
        File file = new File(dir, name);
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Looks for a store row with this exact path, so setting the same file again updates that
        // row instead of adding another.
        try (Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Uri existing = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                resolver.update(existing, values, null, null);
                return existing;
            }
        }
        return resolver.insert(contentUri, values);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder when it is non-empty; folder tones
            // and uri bell.mp3 open tones/bell.mp3.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isDownloadable()) {
            // Web files are streamed straight from the URL, with no cached copy.
            return new URL(item.uri).openStream();
        }
        // Anything else is taken as a local file and read from the uri's path part.
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until end of stream; neither stream is closed here, because the
        // callers' try-with-resources closes both.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }

    private void broadcast(String action, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
