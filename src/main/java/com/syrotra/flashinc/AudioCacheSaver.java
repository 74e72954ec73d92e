/*
 * Serializes one named cache map from AudioCacheService's table into the app's private files
 * directory, on the IntentService worker thread and one request at a time. The service enters the
 * foreground in onCreate so pending writes keep running after the app leaves the screen. One local
 * broadcast per request reports the result. AudioCacheUpdater also uses write and
 * savingNotification.
 */
package com.syrotra.flashinc;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService's table holds for FILENAME into that file of the app's
 * files directory, in the foreground, and answers SAVED, CANCELLED (no map to save) or ERROR with
 * the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled; IntentService stops itself once its queue is empty,
        // which also ends the foreground state.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(map, getFileStreamPath(file));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.syrotra.flashinc.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.syrotra.flashinc.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Writes the map to a file beside the target, then puts it in the target's place, so a reader
     * never finds half a map.
     */
    static void write(AudioCacheMap map, File file) throws IOException {
        // The temp file sits in the target's directory, so renameTo stays within one file system
        // and replaces the target in a single step.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                // Holds the map's own lock, which its synchronized methods also take, so the
                // written object is a consistent snapshot.
                synchronized (map) {
                    out.writeObject(map);
                }
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to replace " + file);
            }
        } finally {
            // After a successful rename the temp name no longer exists, so this only removes a
            // leftover when writing or renaming failed.
            temp.delete();
        }
    }

    /**
     * What the saver and AudioCacheUpdater show while they are in the foreground.
     */
    static Notification savingNotification(Context context) {
        // "audio_cache" is the notification channel id; the ongoing flag keeps the user from
        // swiping the notification away while saving.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}
