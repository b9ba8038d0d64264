/*
 * Runs downloads on the IntentService worker, one queued request at a time. Cancel requests are
 * recorded on the main thread in a map that the worker checks between reads. Each request opens an
 * HTTP connection, rejects a non-200 reply or an excluded content type, copies the body to the
 * target file and broadcasts progress after every chunk. Each broadcast copies one result intent
 * carrying the url, target path and cache file name, so receivers can match it to their request.
 */
package com.ralratra.orgen;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, reporting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR; a failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.ralratra.orgen.extra.";
    private static final String BROADCAST = "com.ralratra.orgen.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.ralratra.orgen.FileDownloader.action.CANCEL";
    /**
     * The time of the last cancel request by url; it cancels the downloads requested before it.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here on the main thread, as in the queue it would wait behind the download
     * it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The value is the cancel's own timestamp; a later cancel for the same url replaces
            // the earlier one.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelled = cancels.get(fromUri);
        // For example, a cancel stamped 200 stops a download stamped 150 or 200, but not one
        // stamped 250 that was queued after it.
        return cancelled != null && cancelled >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the queue through super.onStartCommand, but by then there is
        // nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        Intent result = new Intent()
                .putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "TO_PATH", file.getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // getResponseCode sends the request, and any final code other than 200 becomes an
            // error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // is checked as "text/html".
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(fromUri + ": unacceptable type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on as is.
            long total = connection.getContentLength();
            broadcast("DOWNLOADING", result);
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so a cancel takes effect within one 8
                // KB chunk.
                while (!isCancelled(fromUri, timestamp) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Copying the result intent keeps the progress values off the shared intent
                    // that later events reuse.
                    broadcast("PROGRESS", new Intent(result)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Checked again after the streams close, because the loop may have ended from a cancel
            // rather than the end of the stream; in that case the partial file is removed.
            if (isCancelled(fromUri, timestamp)) {
                file.delete();
                broadcast("CANCELLED", result);
                return;
            }
            // Only a successful download passes the autoplay extras on, taken straight from the
            // request.
            broadcast("DOWNLOADED", result
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        } catch (IOException e) {
            // Any I/O failure, including the status and type checks above, removes the target file
            // before ERROR carries the message.
            file.delete();
            broadcast("ERROR", result.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    private void broadcast(String event, Intent result) {
        // The action is set on a copy, so one result intent serves every event.
        Utils.sendLocalBroadcast(this, new Intent(result).setAction(BROADCAST + event));
    }
}
