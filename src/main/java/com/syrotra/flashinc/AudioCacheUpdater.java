/*
 * Handles only the SET_DOWNLOADED action; any other action is ignored and gets no answer. The live
 * map in AudioCacheService's table is preferred so its listeners and later saves see the change,
 * while a map read from the file lives only for this request. Either way the updated map is
 * written back through AudioCacheSaver.write.
 */
package com.syrotra.flashinc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Stores a finished download into a cache file that is not the current one, in the foreground.
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one in
 * AudioCacheService's table, else the one in the file), writes the map to the file, and answers
 * SAVED, CANCELLED (neither exists) or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.syrotra.flashinc.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String file = intent.getStringExtra("com.syrotra.flashinc.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.syrotra.flashinc.extra.KEY");
            String result = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(file);
                File cacheFile = getFileStreamPath(file);
                // When the table has no entry and the file is missing, map stays null, which
                // becomes CANCELLED rather than ERROR.
                if ((map == null) && cacheFile.exists()) {
                    map = AudioCacheLoader.read(cacheFile);
                }
                if (map == null) {
                    result = "CANCELLED";
                } else {
                    // Path and hasFile are set before the status, so a status listener told
                    // DOWNLOADED already sees the item's file. Each setter creates the item if KEY
                    // is new, which may trim older items.
                    map.setPath(key, intent.getStringExtra("com.syrotra.flashinc.extra.PATH"));
                    map.setHasFile(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    AudioCacheSaver.write(map, cacheFile);
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result = "ERROR";
            }
            Intent answer = new Intent("com.syrotra.flashinc.AudioCacheUpdater.broadcast." + result);
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            // All request extras are copied, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME
            // back.
            answer.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        }
    }
}
