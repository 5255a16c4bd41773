package com.mivorio.dev230101.app214462;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page of a stream: the stream's scheme, host and port with the path
 * /7.html, whose body (inside html and body tags) is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A page that can't be read or parsed is answered with no info and the stream uri as badHtml.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    // Only the start of the body is read, in case the server answers with the stream itself.
    private static final int MAX_BODY_CHARS = 8192;

    public StreamMetadataTask(AudioService.MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected final Void doInBackground(String... params) {
        String uri = params[0];
        ShoutcastInfo info = null;
        try {
            String body = fetchStatusPage(uri);
            if (body != null) {
                info = parse(body);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // RuntimeExceptions are caught as well, so a failed fetch still ends in the callback
            // below. For example, a non-HTTP uri makes the cast of openConnection() throw
            // ClassCastException.
            e.printStackTrace();
        }

        if (!isCancelled()) {
            // The third argument is the stream uri only when no info was parsed, and null
            // otherwise. Nothing is reported once the task is cancelled.
            callback.onGotShoutcastInfo(uri, info, info != null ? null : uri);
        }

        return null;
    }

    private static String fetchStatusPage(String streamUri) throws IOException {
        URL streamUrl = new URL(streamUri);
        // This keeps the stream's protocol, host and port but swaps the whole path, so any query
        // is dropped. If the uri has no port, getPort() is -1, and the new URL then uses the
        // protocol's default port.
        URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast 1 servers serve the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer is treated like an unparsable page: no info.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the body can overshoot it by up to
                // 1023 chars. For example, 8 full reads of 1024 chars reach 8192 and stop the
                // loop.
                while (body.length() < MAX_BODY_CHARS && (count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }

                return body.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The song title may itself contain commas, so only the first six are separators. Returns null
     * when the body is no status line.
     */
    private static ShoutcastInfo parse(String body) {
        // This strips every tag, so "<html><body>3,1,...</body></html>" becomes the bare status
        // line.
        String line = body.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 leaves any later commas in the title. For example, "1,1,5,100,2,128,A, B"
        // gives the title "A, B".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int serverStatus = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // The constructor takes the status first, which is not the field order of the line.
            return new ShoutcastInfo(serverStatus, currentListeners, uniqueListeners, peakListeners,
                    maxListeners, bitrate, fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
