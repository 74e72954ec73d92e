/*
 * Downloads queued requests one at a time on the IntentService worker thread, streaming each
 * response into TO_PATH plus ".part" and renaming it to TO_PATH only when complete, so the final
 * name never holds partial data. Cancellation crosses threads through the cancels map:
 * onStartCommand records a CANCEL on the main thread at once, and the running download checks the
 * map after every read. Every answer is a local broadcast carrying all the request's extras, so
 * receivers can match it to their request by FROM_URI, TO_PATH or TIMESTAMP.
 */
package com.syrotra.flashinc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP or HTTPS, one request after another. It answers
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with the request's extras.
 * The CANCEL action stops the downloads of its FROM_URI that started up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.syrotra.flashinc.FileDownloader.action.CANCEL";

    /**
     * URI to the time of its last CANCEL. Filled on the main thread while a download runs.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, outside the queue, so a download already running sees the cancel at its
        // next read instead of after it ends.
        if ((intent != null) && CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra("com.syrotra.flashinc.extra.FROM_URI"), intent.getLongExtra("com.syrotra.flashinc.extra.TIMESTAMP", 0));
        }
        // A CANCEL is queued as well, so the service stops only after the work before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The queued CANCEL's work was done in onStartCommand; it reaches this point only to keep
        // the queue order.
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra("com.syrotra.flashinc.extra.FROM_URI");
        File to = new File(intent.getStringExtra("com.syrotra.flashinc.extra.TO_PATH"));
        long timestamp = intent.getLongExtra("com.syrotra.flashinc.extra.TIMESTAMP", 0);
        // An existing target counts as done without any network use, answering DOWNLOADED with no
        // DOWNLOADING before it.
        if (!intent.getBooleanExtra("com.syrotra.flashinc.extra.OVERWRITE", false) && to.exists()) {
            send(answer(intent, "DOWNLOADED"));
            return;
        }
        // The data goes to a part file that takes the target's name once complete.
        File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Also checked before connecting, so a request cancelled while queued never opens a
            // connection and goes straight to CANCELLED.
            boolean cancelled = isCancelled(from, timestamp);
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(from).openConnection();
                // Connect and read time-outs of 15 and 30 seconds surface as IOExceptions, and so
                // as ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra("com.syrotra.flashinc.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any code outside 200–299 becomes ERROR; a 404, for example, gives a message such
                // as "HTTP 404 Not Found: " followed by the URI.
                if ((code < 200) || (code > 299)) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syrotra.flashinc.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", so the list's entries must be lowercase to
                // match.
                if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable type " + type + ": " + from);
                }
                // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLength();
                send(answer(intent, "DOWNLOADING"));
                long bytes = 0;
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The cancel check follows the read, so the chunk just read is still written
                    // and the loop ends before the next read.
                    while (!cancelled && ((count = in.read(buffer)) != -1)) {
                        cancelled = isCancelled(from, timestamp);
                        out.write(buffer, 0, count);
                        bytes += count;
                        // At most four progress reports a second; the first read always reports.
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= 250) {
                            lastProgress = now;
                            Intent progress = answer(intent, "PROGRESS");
                            progress.putExtra("com.syrotra.flashinc.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.syrotra.flashinc.extra.TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                }
            }
            // A cancelled download leaves no part file, and the target is never touched.
            if (cancelled) {
                part.delete();
                send(answer(intent, "CANCELLED"));
            } else if (part.renameTo(to)) {
                send(answer(intent, "DOWNLOADED"));
            } else {
                // A failed rename becomes ERROR through the catch below, which also removes the
                // part file.
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException | ClassCastException e) {
            // ClassCastException arises when the URL's scheme opens a connection that is not HTTP,
            // such as file:; like any IOException, it removes the part file and answers ERROR with
            // the message.
            part.delete();
            Intent error = answer(intent, "ERROR");
            error.putExtra("com.syrotra.flashinc.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            // disconnect runs on every outcome once a connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancels.get(from);
        // A cancel applies to requests stamped at or before it: after a CANCEL at 150, a request
        // stamped 100 stops, while one stamped 200 runs.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private Intent answer(Intent request, String result) {
        Intent answer = new Intent("com.syrotra.flashinc.FileDownloader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(request);
        return answer;
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
