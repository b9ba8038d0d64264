/*
 * Runs one request per intent on the IntentService worker thread. It reads the item, folder and
 * sound type from extras named with PREFIX, creates a MediaStore audio row flagged for that type,
 * and streams the audio into it. Only after the copy succeeds does it set the new sound as the
 * default. Every failure that surfaces as an IOException ends in the ERROR broadcast, and a row
 * whose copy failed is deleted first.
 */
package com.ralratra.orgen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (bundled, cached or remote) into the public Ringtones, Notifications or Alarms
 * folder through MediaStore and makes it the default sound of that type (1 ringtone,
 * 2 notification, 4 alarm, as in RingtoneManager); then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ralratra.orgen.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the request defaults to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // Any type that is neither ringtone nor notification, alarm included, goes to Alarms.
            String directory = Environment.DIRECTORY_ALARMS;
            if (type == RingtoneManager.TYPE_RINGTONE) {
                directory = Environment.DIRECTORY_RINGTONES;
            } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            }
            // The last path segment is the file name, and its extension picks the MIME type:
            // tones/bell.mp3 gives bell.mp3 and audio/mpeg, while an unknown extension gives null.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From API 29 MediaStore places the file in the public folder itself; before, the app
            // writes it there and names its path.
            File file = null;
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder when it is missing; if that fails, opening the
                // FileOutputStream below throws and the request ends in ERROR.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(collection, values);
            // A refused insert becomes an IOException, so the one catch below reports ERROR.
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            String cachedPath = AudioCacheMap.getCachedPath(item.url);
            InputStream source;
            // Bundled tracks are read from assets under the folder extra; otherwise a cached copy
            // is preferred over downloading.
            if (item.isAsset()) {
                source = getAssets().open(folder + "/" + item.url);
            } else if (cachedPath != null) {
                source = new FileInputStream(cachedPath);
            } else {
                source = new URL(item.url).openStream();
            }
            // Before API 29 the bytes go to the file whose path the row names; from API 29 they go
            // to the row's own stream. Both streams close on exit.
            try (InputStream in = source;
                 OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // Removes the row so no half-copied entry is left, then passes the error on.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Reached only after a full copy, so the default is not set to a partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent on success and failure alike, as PREFIX plus RINGTONE_SET or ERROR.
        Utils.sendLocalBroadcast(this, new Intent(PREFIX + result));
    }
}
