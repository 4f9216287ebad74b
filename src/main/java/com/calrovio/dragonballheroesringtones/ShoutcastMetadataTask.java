/*
 * Fetches the 7.html status page from the host and port of a stream URL and turns its
 * comma-separated body into a StreamStatus, on the background thread of the TrackInfoTask base,
 * which then hands the result to its listener. doInBackground builds the page URL, requests it
 * with a browser agent and five-second timeouts, reads the whole body as UTF-8 and passes it to
 * parse. A non-200 response, an I/O or runtime error, a missing body element, fewer than seven
 * fields or a non-numeric figure each yield StreamStatus.getDefault() instead of an exception.
 */
package com.calrovio.dragonballheroesringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast v1 status page (7.html) of a stream's server. Any failure gives the default
 * status.
 */
/* package */final class ShoutcastMetadataTask extends TrackInfoTask<String> {

    interface Listener {
        void onStreamStatus(StreamStatus status);

        void onRequestStatus(String url, int status);
    }

    /**
     * DOTALL lets the body span several lines and the greedy group runs to the last closing tag;
     * CASE_INSENSITIVE also accepts upper-case tags.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Used for both the connect and the read timeout, so a stalled server ends the task after
     * about five seconds in either phase.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /* package */ShoutcastMetadataTask(final TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        try {
            // An empty urls array throws ArrayIndexOutOfBoundsException, and a malformed URL
            // throws an IOException; both fall into the catch below and give the default status.
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // The server sends the stream itself instead of the page to non-browser agents.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamStatus.getDefault();
                }
                InputStream in = connection.getInputStream();
                try {
                    // The inner finally closes the stream before the outer one disconnects the
                    // connection.
                    return parse(readText(in));
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamStatus.getDefault();
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // read returns -1 at end of stream; the loop is bounded only by the read timeout, not by
        // the size of the page.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The bytes are decoded once at the end, so a multi-byte character split across two buffer
        // reads still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Parses "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
     * SONGTITLE" from the page body; the song title may itself contain commas.
     */
    /* package */static StreamStatus parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return StreamStatus.getDefault();
        }
        // The limit of 7 keeps every comma of the title in the last field: "3,1,10,100,5,128,A, B"
        // gives the title "A, B", while a six-field line falls back to the default.
        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return StreamStatus.getDefault();
        }
        try {
            // The page order differs from the constructor order; for "3,1,10,100,5,128,Song" this
            // gives online 1, current 3, unique 5, peak 10, max 100, bitrate 128 and title "Song".
            return new StreamStatus(
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            // A single non-integer figure discards the whole line, the readable title included.
            return StreamStatus.getDefault();
        }
    }

}
