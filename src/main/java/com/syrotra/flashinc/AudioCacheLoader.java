/*
 * Answers load requests one at a time on the IntentService worker thread. The request's FILENAME
 * names a file in the app's private files directory, which is deserialized and placed in
 * AudioCacheService's table so other components can find it by that name. Whatever the outcome,
 * exactly one local broadcast goes out, its action suffixed with the result.
 */
package com.syrotra.flashinc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache file of the app's files directory into a map, publishes it in AudioCacheService's
 * table under the file's name, and answers LOADED, FILE_NOT_FOUND, CANCELLED (no name given) or
 * ERROR with the FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
        String result = "LOADED";
        // An empty name is treated like a missing one, so the files directory is never looked at.
        if ((file == null) || (file.length() == 0)) {
            result = "CANCELLED";
        } else if (!getFileStreamPath(file).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(file, read(getFileStreamPath(file)));
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // ClassCastException covers a file that holds some other serialized object;
                // nothing is put in the table in that case.
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.syrotra.flashinc.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.syrotra.flashinc.extra.FILENAME", file);
        // MERGE_AND_DELETE is only echoed back, so the receiver of the answer decides what to do
        // with the loaded map.
        answer.putExtra("com.syrotra.flashinc.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.syrotra.flashinc.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * The map that AudioCacheSaver.write put in the file; it comes without listeners.
     */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        // try-with-resources closes the whole stream chain even when readObject throws.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return (AudioCacheMap) in.readObject();
        }
    }
}
