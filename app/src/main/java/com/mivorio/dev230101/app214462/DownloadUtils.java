/*
 * Downloads an HTTP GET answer into a file. A non-2xx status or a listed content type is refused
 * with an IOException before the file is opened. The callback first gets the Content-Length, then
 * progress every interval bytes plus a final count, and can stop the download by returning true.
 * Any download that does not finish, whether stopped or failed, leaves no file behind, and the
 * connection is always disconnected.
 */
package com.mivorio.dev230101.app214462;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadUtils {

    public interface Callback {
        /** Bytes between two onProgress calls; asked after onContentLength. */
        int getProgressInterval();

        /** The Content-Length of the answer, or -1 when it has none. */
        void onContentLength(long totalBytes);

        /** Bytes written so far; returning true stops the download. */
        boolean onProgress(long count);
    }

    private DownloadUtils() {
    }

    /**
     * GETs url and writes the body to out. An answer that is not 2xx, or whose content type is one
     * of unacceptableMimeTypes, is refused with an IOException. When the callback stops the
     * download, or it fails midway, the partial file is deleted.
     */
    public static void downloadToFile(String url, File out, String acceptMimeType,
            Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Timeouts are 15 s to connect and 30 s between reads; an expiry surfaces as an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptMimeType != null && acceptMimeType.length() > 0) {
                connection.setRequestProperty("Accept", acceptMimeType);
            }
            // Reading the code sends the request; a 404, for example, throws before the output
            // file is created.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                int n = contentType.indexOf(';');
                // Parameters are dropped and case is folded: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so entries in the set must be lowercase.
                String mimeType = (n >= 0 ? contentType.substring(0, n) : contentType).trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }

            long totalBytes = -1;
            String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength != null) {
                try {
                    // A malformed header is treated like a missing one, reported as -1.
                    totalBytes = Long.parseLong(contentLength.trim());
                } catch (NumberFormatException e) {
                    // unknown length
                }
            }
            callback.onContentLength(totalBytes);
            // An interval below 1 becomes 1, so every read is reported.
            int interval = Math.max(1, callback.getProgressInterval());

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream output = new FileOutputStream(out);
            try {
                byte[] buffer = new byte[8192];
                long count = 0;
                long reported = 0;
                boolean stopped = false;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    count += read;
                    // With an interval of 65536 and full 8192-byte reads, reports come at 65536,
                    // 131072 and so on.
                    if (count - reported >= interval) {
                        reported = count;
                        if (callback.onProgress(count)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // Reports the tail so the last call sees the full count; it is skipped when the
                // last in-loop report already had it, and its answer can still stop the download.
                if (!stopped && reported != count) {
                    stopped = callback.onProgress(count);
                }
                complete = !stopped;
            } finally {
                output.close();
                in.close();
                // complete is set only after the loop and final report, so a stop or any exception
                // deletes the partial file.
                if (!complete) {
                    out.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
