/*
 * Handles each request on the IntentService worker thread. It opens the track's audio, inserts a
 * media-store audio row flagged for the chosen sound type, copies the bytes in, and makes that row
 * the system default for the type. Before Android 10 the copy goes to a file in the public folder,
 * and the row stores that file's path. From Android 10 on, the copy goes to the row's own output
 * stream. Both success and failure end in exactly one local broadcast, so a receiver inside the
 * app learns the outcome.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder through the media
 * store and makes it the default sound of that type (1, 2, 4 = the RingtoneManager types).
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.torlelin.lagumarawismerdump3.SetRingtoneService.";
    public static final String AUDIO_ITEM_EXTRA = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER_EXTRA = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE_EXTRA = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET_ACTION = PREFIX + "RINGTONE_SET";
    public static final String ERROR_ACTION = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
        String folder = intent.getStringExtra(AUDIO_FOLDER_EXTRA);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE_EXTRA, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET_ACTION);
        // Only the notification and alarm types get their own folders; every other type value goes
        // to Ringtones.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the URL's last path segment, so .../songs/a.mp3 gives a.mp3, and the
        // extension of that name picks the MIME type.
        String name = Uri.parse(item.url).getLastPathSegment();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // audio/mpeg is used when the extension maps to no known type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // At most one of these flags is true, and it matches the folder chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The audio is opened before the row is inserted, so a source that cannot be opened adds
        // nothing to the media store.
        try (InputStream in = open(item, folder)) {
            // Before Android 10 the file is written to the public folder and registered by path;
            // from 10 on the media store places it in that folder and hands out its stream
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result of mkdirs is not checked: an existing folder is fine, and a folder
                // that cannot be created makes the later file write throw an IOException.
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Could not add " + name + " to the media store");
            }
            // Before Android 10 the bytes go to the registered path; from 10 on, the media store
            // supplies the stream for the row it created.
            try (OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            // Runs only after the copy loop has finished, so the default is set to a fully written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Any IOException or RuntimeException replaces the success intent with ERROR carrying
            // the exception's text, so only one broadcast goes out per request.
            result = new Intent(ERROR_ACTION).putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's audio: the asset (playlist folder + url), the downloaded copy, else the URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // With a playlist folder the asset is looked up under it; otherwise the url itself is
            // used as the asset path.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
        }
        // A downloaded copy is used in preference to fetching the URL again.
        String cached = AudioCacheMap.cachedPath(item.url);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        // Otherwise the audio is streamed straight from the track's URL.
        return new URL(item.url).openStream();
    }
}
