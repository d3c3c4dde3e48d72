/*
 * Downloads one URI per intent on an IntentService worker thread. It refuses an existing target
 * unless OVERWRITE is set. It also refuses any HTTP status but 200 and any listed content type,
 * then copies the body in 8 KB blocks. onDestroy raises stopped, which ends the copy between
 * blocks.
 */
package com.sylarel.sonarsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads a URI over HTTP to the path AudioCacheService gives (FROM_URI, TO_PATH, OVERWRITE,
 * AUTOPLAY, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES). It broadcasts DOWNLOADING once the server
 * answers with an acceptable file, then DOWNLOADED, or CANCELLED when the service is stopped
 * first, or ERROR with a message.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.sylarel.sonarsounds.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.sylarel.sonarsounds.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sylarel.sonarsounds.extra.UNACCEPTABLE_MIME_TYPES";

    // Set in onDestroy on the main thread, read by the download loop on the worker thread
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private Intent broadcast(String action, String uri) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries the source URI, so its receiver can tell which entry it
        // concerns.
        return intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final File file = new File(path);
        // Checked before connecting, so a refused overwrite makes no request and leaves the
        // existing file as it is.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            sendBroadcast(broadcast("ERROR", uri)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, path + " already exists"));
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Goes to the outer catch, so a 404 ends as ERROR with a message of HTTP 404
                    // followed by the server's reason phrase.
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                final String type = connection.getContentType();
                final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the media type is compared, lowercased and without parameters, so
                // text/html; charset=utf-8 is looked up as text/html; a missing type or list lets
                // the download go on.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // Sent after the checks and before the body is read, so DOWNLOADING always comes
                // before DOWNLOADED.
                sendBroadcast(broadcast("DOWNLOADING", uri).putExtra(AudioCacheService.EXTRA_TO_PATH, path));
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // stopped is tested before each read, so once onDestroy has run, the loop ends
                    // after the block already being written.
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                // Runs also when an exception leaves the block, before the outer catch handles it.
                connection.disconnect();
            }
            // A stop during the copy leaves a partial file, which is removed before CANCELLED is
            // sent.
            if (stopped) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", uri));
            } else {
                sendBroadcast(broadcast("DOWNLOADED", uri)
                        .putExtra(AudioCacheService.EXTRA_TO_PATH, path)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                                intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
            }
        } catch (IOException ex) {
            // Every failure after the existence check deletes the target, including a file that
            // OVERWRITE allowed to be replaced.
            file.delete();
            sendBroadcast(broadcast("ERROR", uri)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, ex.getMessage()));
        }
    }
}
