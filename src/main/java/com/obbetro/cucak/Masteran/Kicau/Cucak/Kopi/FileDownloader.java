/*
 * Handles queued intents one at a time on the IntentService worker thread. A download intent
 * announces DOWNLOADING, fetches over HttpURLConnection into a .tmp file beside the target, and
 * renames it into place before announcing DOWNLOADED; failures end in ERROR with a message.
 * Cancelling works through the shared cancelledUri field, which is set as soon as a CANCEL intent
 * arrives and is checked both by the copy loop and after it. Every broadcast carries the source
 * uri and the default category, so receivers match on action alone.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * FileDownloader - downloads one uri at a time to a file and broadcasts DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR. The CANCEL action stops the running download of its uri.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TO_PATH";

    // Set on the main thread by CANCEL, read by the download loop on the worker thread
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent is busy with the running download, so the cancel is marked here
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        // The CANCEL intent is still passed on and queued, so onHandleIntent later sees it and
        // clears the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has ended, so the mark is no longer needed
            if (fromUri != null && fromUri.equals(cancelledUri)) cancelledUri = null;
            return;
        }

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.UNACCEPTABLE_MIME_TYPES");

        // This is sent before the existence check, so a skipped download also produces DOWNLOADING
        // followed by DOWNLOADED.
        Intent downloading = newBroadcast("DOWNLOADING", fromUri);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(downloading);

        File target = new File(toPath);
        // Without overwrite, an existing target is kept as it is and reported as downloaded
        // without any network request.
        if (overwrite || !target.exists()) {
            // Writing to a temporary file means the target path only receives a complete, renamed
            // file. A cancelled or failed transfer deletes the .tmp.
            File temp = new File(toPath + ".tmp");
            try {
                String error = download(fromUri, temp, acceptHeader, unacceptableMimeTypes);
                if (error != null) {
                    sendError(fromUri, error);
                    return;
                }
                // Checked here too, so a cancel that arrives after the last buffer still discards
                // the finished file.
                if (fromUri.equals(cancelledUri)) {
                    temp.delete();
                    sendBroadcast(newBroadcast("CANCELLED", fromUri));
                    return;
                }
                if (!temp.renameTo(target)) throw new IOException("Unable to write " + toPath);
            } catch (IOException e) {
                temp.delete();
                sendError(fromUri, e.toString());
                return;
            }
        }

        Intent downloaded = newBroadcast("DOWNLOADED", fromUri);
        downloaded.putExtra(EXTRA_TO_PATH, toPath);
        downloaded.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    private void sendError(String fromUri, String message) {
        Intent broadcast = newBroadcast("ERROR", fromUri);
        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }

    /**
     * Fetches fromUri into the file. Returns an error message when the server refuses it or sends
     * an unacceptable type (no file is written then), null when done or cancelled (the loop checks
     * for a cancel between buffers).
     */
    private String download(String fromUri, File file, String acceptHeader, ArrayList<String> unacceptableMimeTypes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            // Only 2xx counts as success. For example, a 404 gives a message of HTTP 404, the
            // server's message and the uri, and no file is opened.
            if (status < 200 || status >= 300)
                return "HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri;

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                for (String mimeType : unacceptableMimeTypes) {
                    // Only the content type is lowercased, so the list entries must be lowercase
                    // to match. The prefix test lets text/html match text/html; charset=utf-8.
                    if (contentType.toLowerCase(Locale.US).startsWith(mimeType))
                        return "Unacceptable content type " + contentType + ": " + fromUri;
                }
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The test sits between read and write, so at most one more buffer is read
                    // after a cancel. The partial .tmp file is then deleted by onHandleIntent.
                    if (fromUri.equals(cancelledUri)) break;
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static Intent newBroadcast(String name, String fromUri) {
        Intent broadcast = new Intent();
        // Actions are this service's prefix plus the event name, for example
        // ...FileDownloader.broadcast.ERROR.
        broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        return broadcast;
    }
}
