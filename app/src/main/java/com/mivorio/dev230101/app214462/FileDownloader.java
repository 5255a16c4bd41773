/*
 * Downloads a URL to a file path taken from intent extras and reports each stage to in-app
 * receivers through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED, each
 * carrying the extras of the request intent. Requests run in turn on the IntentService worker
 * thread. onHandleIntent records the current URI and timestamp in volatile fields, then calls
 * downloadFile, which holds a Wi-Fi lock while DownloadUtils writes the file and calls back a
 * fresh ProgressListener. CANCEL intents are checked in onStartCommand on the main thread; when
 * one matches the running request, it sets the cancelled flags on the service and on the listener,
 * and the listener hands that flag back from onProgress.
 */
package com.mivorio.dev230101.app214462;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy on the main thread write it, while the worker
     * thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker thread per request and read by onStartCommand to decide whether a
     * CANCEL is stale.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy reach the running download through
     * it.
     */
    ProgressListener progressListener;

    /**
     * Returns the target file after a download, or an existing file left in place when overwrite
     * is false. Returns null if the URL or path is null, or after an IOException has been reported
     * as an ERROR broadcast. Throws IllegalArgumentException when the path is a directory and no
     * name can be guessed.
     */
    private File downloadFile(String downloadUrl, String savePath, String acceptMimeType,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (downloadUrl != null && savePath != null) {
            File out = new File(savePath);
            // For a directory path, the name is guessed from the URL, so a URL whose path ends in
            // report.pdf saved to a directory named dl becomes dl/report.pdf.
            if (out.isDirectory()) {
                String name = URLUtil.guessFileName(downloadUrl, null, null);
                if (name != null) {
                    out = new File(out, name);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // This early return sends no DOWNLOADING broadcast, but onHandleIntent still sends
            // DOWNLOADED for the existing file.
            if (!overwrite && out.exists()) return out;

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService (Context.WIFI_SERVICE);
            // Not reference counted, so one release frees it however often it was acquired. If
            // acquire throws UnsupportedOperationException, the error is logged and the download
            // continues without the lock.
            WifiManager.WifiLock wifiLock = wm.createWifiLock (WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted (false);
                    try {
                        wifiLock.acquire ();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Announce the download and its target path before it starts
                String fileName = out.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev230101.app214462.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Copying the request's extras lets receivers match each broadcast to the request
                // they sent.
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", downloadUrl);
                broadcast.putExtra("com.mivorio.dev230101.app214462.extra.TO_PATH", fileName);
                broadcastManager.sendBroadcast(broadcast);

                // Copies the request intent for the listener's progress broadcasts; this field is
                // what a cancel reaches.
                progressListener = new ProgressListener(downloadUrl, new Intent(originalIntent));
                DownloadUtils.downloadToFile(downloadUrl, out, acceptMimeType,
                        unacceptableMimeTypes, progressListener);
                return out;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(downloadUrl, e.getMessage(), originalIntent);
            } finally {
                // The finally block also runs after the return above, so the lock is dropped on
                // success and on failure; isHeld skips a lock whose acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void sendCancelledBroadcast(String uri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214462.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String uri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214462.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", uri);
        broadcast.putExtra("com.mivorio.dev230101.app214462.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper depends on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a download is still running on the worker thread, its next onProgress returns true,
        // and onHandleIntent reports CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel; it is no download request.
        if ("com.mivorio.dev230101.app214462.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FROM_URI");
        // Zero means the request has no timestamp, which turns off the staleness check in
        // onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev230101.app214462.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.mivorio.dev230101.app214462.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // asks otherwise.
        boolean overwrite =
            intent.getBooleanExtra("com.mivorio.dev230101.app214462.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            // fromUri may itself be null here, and it goes into the error broadcast as is.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloaded = downloadFile(fromUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled request reports CANCELLED even if a file was
        // returned.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }
        // Null here means the failure was already reported as an ERROR broadcast.
        if (downloaded != null) {
            // Broadcast to indicate download complete
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev230101.app214462.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev230101.app214462.extra.TO_PATH", downloaded.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null &&
                action.equals("com.mivorio.dev230101.app214462.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev230101.app214462.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev230101.app214462.extra.TIMESTAMP", 0);
                boolean timestampCheckPass = true;
                // A cancel stamped 100 against a running request stamped 200 is stale and ignored;
                // if either stamp is zero, the check passes.
                if (ts != 0 && timestamp != 0 && ts < timestamp) {
                    timestampCheckPass = false;
                }
                // A null URI cancels whatever is running; a non-empty URI must equal the running
                // fromUri; an empty URI cancels nothing.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampCheckPass)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast names the running fromUri, not the URI on the cancel intent.
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent returns on it without
        // downloading.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback for DownloadUtils; its cancelled flag is set from the main thread, hence volatile.
     */
    final class ProgressListener implements DownloadUtils.Callback {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;
        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        @Override
        final public int getProgressInterval() {
            // Returns the larger of 2,097,152 and 5% of totalBytes: a total of 100,000,000 gives
            // 5,000,000, and before onContentLength, with totalBytes 0, it gives 2,097,152.
            return (int) Math.max(2048 * 1024, 0.05 * totalBytes);
        }
        @Override
        final public void onContentLength(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        @Override
        final public boolean onProgress(long count) {
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, count, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * PROGRESS_BYTES and TOTAL_BYTES come straight from the listener; TOTAL_BYTES stays 0 until
     * onContentLength has been called.
     */
    private void sendProgressBroadcast(String uri, long progress , long total, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214462.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev230101.app214462.extra.FROM_URI", uri);
        broadcast.putExtra("com.mivorio.dev230101.app214462.extra.PROGRESS_BYTES", progress);
        broadcast.putExtra("com.mivorio.dev230101.app214462.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }
}
