/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and sound type from the intent. saveItem then copies the audio into shared storage
 * and registers it, and the returned MediaStore uri becomes the system default for that type.
 * Every path ends in exactly one local broadcast, success or error, so callers should listen for
 * both actions. On Android 10 and later the MediaStore creates the file and the bytes are streamed
 * into it; earlier versions write the file directly and register its path.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound in a background
 * (IntentService) thread: copies the item (an asset of the playlist folder, or a remote file)
 * to the public folder for that sound type, adds it to the MediaStore, makes it the default
 * and answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the extra and action names, so they do not clash with other components' keys.
     */
    private static final String BASE = "com.lantavel.popularyoungthugbestsong.SetRingtoneService";
    public static final String EXTRA_AUDIO_ITEM = BASE + ".AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = BASE + ".AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = BASE + ".RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = BASE + ".RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = BASE + ".ERROR_MESSAGE";
    public static final String ACTION_BROADCAST_RINGTONE_SET = BASE + ".RINGTONE_SET";
    public static final String ACTION_BROADCAST_ERROR = BASE + ".ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            Uri uri = saveItem(item, folder, type);
            // Null means the MediaStore insert returned no row.
            if (uri == null) {
                broadcastError(type, "could not add " + item.uri + " to the MediaStore");
                return;
            }
            // Writing the system default can throw a SecurityException, a RuntimeException that
            // the catch below turns into an error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(ACTION_BROADCAST_RINGTONE_SET);
            // Receivers' intent filters must also list CATEGORY_DEFAULT, because a filter matches
            // only if it contains every category of the intent.
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            // The uri is sent as a string; receivers parse it back.
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            broadcastError(type, e.toString());
        }
    }

    /**
     * Copies the asset or the remote file into the public folder for the sound type and adds it
     * to the MediaStore as a sound of that type.
     * @return The MediaStore uri of the copy, or null if the MediaStore did not take it
     */
    private Uri saveItem(AudioItem item, String folder, int type) throws IOException {
        String name;
        InputStream in;
        // An asset is opened under the playlist folder unless the folder is null or empty; a
        // remote item is streamed straight from its URL.
        if (item.isAsset()) {
            name = new File(item.uri).getName();
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else {
            name = Uri.parse(item.uri).getLastPathSegment();
            in = new URL(item.uri).openStream();
        }
        try {
            ContentValues values = new ContentValues();
            // A missing or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.length() == 0 ? name : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // When type is one of the three standard types, exactly one of these flags is true,
            // and IS_MUSIC is false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the public folder and takes no DATA path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the new file in the public ringtones, notifications or
                // alarms folder chosen by directoryFor.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                Uri uri = getContentResolver().insert(table, values);
                // When the insert fails, nothing is copied and null goes back to onHandleIntent,
                // which broadcasts an error.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
            // below throws FileNotFoundException, an IOException.
            dir.mkdirs();
            // A file with the same name in that folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A file set before is replaced, not listed twice.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            return getContentResolver().insert(table, values);
        } finally {
            // The source stream is closed on every path, including the early return on Android 10
            // and later.
            in.close();
        }
    }

    /**
     * Copies until the end of the stream in 8 KB chunks and closes only the output; the caller
     * closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm, including the default, maps to the ringtones
     * folder.
     */
    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Carries the same type extra as a success broadcast, so a receiver can tell which setting
     * failed.
     */
    private void broadcastError(int type, String message) {
        Intent intent = new Intent(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
