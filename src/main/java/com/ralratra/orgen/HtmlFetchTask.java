/*
 * Fetches a stream server's status page in the background and reports one outcome to its listener.
 * doInBackground keeps the stream url and an error code in fields and returns null on any failure.
 * onPostExecute and onCancelled then read those fields to choose which listener calls to make.
 */
package com.ralratra.orgen;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's SHOUTcast status page, scheme://host:port/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,title". On failure the listener hears onError(url, -1)
 * when the page could not be read or -3 when it could not be parsed, then onTrackInfo with
 * ShoutcastInfo.empty(); on cancel, onError(url, -2) alone.
 */
class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface Listener {
        void onTrackInfo(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int error;

    HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String body = "";
        try {
            Uri stream = Uri.parse(url);
            // Keeps only the scheme, host and port, so a stream on port 8000 with path /live
            // becomes /7.html on port 8000. A url without a scheme gives the protocol "null", and
            // the resulting MalformedURLException, an IOException, yields -1.
            URLConnection connection = new URL(stream.getScheme() + "://" + stream.getAuthority() + "/7.html").openConnection();
            // SHOUTcast servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    body += line;
                }
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // Tags are removed and the split stops at seven parts so commas stay in the title:
        // "<body>5,1,9,100,4,128,Song, Part 2</body>" gives fields[6] "Song, Part 2".
        String[] fields = body.replaceAll("<[^>]*>", "").split(",", 7);
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim()) == 1;
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.name = fields[6].trim();
            return info;
        } catch (RuntimeException e) {
            // Reached by a non-numeric field or by a body with fewer than seven parts.
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        listener.onTrackInfo(info);
    }

    @Override
    protected void onCancelled() {
        listener.onError(url, -2);
    }
}
