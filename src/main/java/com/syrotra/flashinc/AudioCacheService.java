/*
 * Keeps one in-memory AudioCacheMap as the active audio cache, keyed by source URI, and drives
 * helper services that download files, load and save named cache maps, and record downloads made
 * for caches that are not active. Requests arrive through onStartCommand actions or through a
 * bound caller, and results come back as local broadcasts handled by four inner receivers
 * registered in onCreate; each outcome is re-sent to the app as an AudioCache broadcast. A static
 * name-to-map registry hands maps to the saver by file name and is read back when the loader
 * reports a result. The fields currentFile, loadingFile, savingFile and queuedFile track which
 * named cache is active or in flight, while pendingDownloads and activeDownloads decide when the
 * foreground notification is dropped and a changed cache is saved.
 */
package com.syrotra.flashinc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, through onStartCommand, and as a bound one, because onBind hands
 * out a ServiceBinder wrapping this instance. It returns START_NOT_STICKY, so the system does not
 * recreate it on its own after killing it.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Assigned in onCreate, and every broadcast helper sends through it, so no broadcast method
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once per download that startDownload actually starts, and lowered by each terminal
     * result handled below. It is clamped at zero, and reaching zero saves a changed cache and
     * removes the foreground notification.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs with a download in flight. It is null while empty and created lazily by
     * addPendingDownload. startDownload returns early for a member, so a second request for the
     * same URI does not start a second download.
     */
    private Set<String> pendingDownloads;

    /**
     * Stamped by the status listener and by a merge load; isSaveNeeded compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Name of the active cache. An empty value means no name has been chosen yet, which
     * setCurrentFile treats as the case where the outgoing entries are carried over.
     */
    private String currentFile = "";
    /**
     * When non-empty, names a cache to load through startLoader once the saver reports SAVED,
     * CANCELLED or ERROR; it is cleared whenever that load starts.
     */
    private String queuedFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name the saver is working on, or empty when idle. Saver results for any other name are
     * ignored, and startSaver skips a second request for the same name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name the loader is working on, or empty when idle; only loader results for this name are
     * acted on outside merge mode.
     */
    private String loadingFile;

    /**
     * Stamped only when the saver reports SAVED for savingFile.
     */
    private long lastSaveTime;

    /**
     * Created in the constructor and attached to each map that becomes the active cache, so every
     * item status change reaches this service.
     */
    private CacheStatusListener.StatusListener cacheStatusListener;

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheStatusListener.StatusListener externalStatusListener;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. It is
     * created lazily by putCacheMap, and its keys are always non-empty file names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Passed as the first constructor argument of every fresh AudioCacheMap created in this
     * service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one active download per call and posts the shared notification under a single id.
     * Calling startForeground again with the same id only replaces the notification that is
     * already shown.
     */
    private void startForegroundNotification(android.app.Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. The normal mode
     * installs the map loaded for currentFile. Merge mode folds another named cache into the
     * active one, then deletes that file and flags it as not found, so mergeAndDelete will not
     * request it again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrotra.flashinc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.syrotra.flashinc.extra.MERGE_AND_DELETE", false);
                    boolean cacheLoaded = false;
                    // Merge mode, for example with currentFile "a" and file "b": the map
                    // registered under "b" absorbs the active cache, becomes the active cache, and
                    // is registered under "a". The file "b" is then deleted, flagged and
                    // unregistered.
                    if (mergeAndDelete) {
                        AudioCacheMap newCache = AudioCacheService.getCacheMap(file);
                        // Skips a merge of the current file into itself and a name for which no
                        // map was registered; in that case nothing is deleted and no LOADED
                        // broadcast is sent.
                        if ((file != null) && (file.length() > 0) &&
                                (!file.equals(currentFile)) &&
                                (newCache != null)) {
                            if (newCache != null) {
                                newCache.deleteListener = cacheEntryListener;
                                newCache.statusListener = cacheStatusListener;
                                // When the registered map is already the active object, the merge
                                // is skipped, so a map is never merged into itself.
                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                // After this line the merged map answers to the current name, so
                                // saves and later lookups for currentFile use it.
                                AudioCacheService.putCacheMap(currentFile, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, and the deletion runs through AsyncFileDeleter rather
                            // than on this thread.
                            File cacheFile = getFileStreamPath(file);
                            String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // the merged cache file is no longer needed
                                AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                    }
                                });

                                fileDeleter.execute(path);
                            }
                            // Flags the name right away, because the deletion finishes later and
                            // mergeAndDelete must not request this file again in the meantime.
                            AudioCacheService.markNotFound(AudioCacheService.this, file);
                            // Drops the old name, so it no longer resolves to the map that now
                            // serves currentFile.
                            if ((file != null) && (file.length() > 0) && (cacheMaps != null)) {
                                cacheMaps.remove(file);
                            }
                            cacheLoaded = true;
                        }
                        if (cacheLoaded) {
                            // A merge counts as a change, so the next saveCacheIfChanged writes
                            // the merged map under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        switchCache(file, true);
                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Clearing the name lets a later startLoader request for the same file go
                        // through.
                        loadingFile = "";
                    }
                }
            } else if ("com.syrotra.flashinc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
                if ((file != null) && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.syrotra.flashinc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.syrotra.flashinc.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else {
                    if ((file != null) && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.syrotra.flashinc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.syrotra.flashinc.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if ((file != null) && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead, because a
     * ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new java.util.concurrent.ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a registry that has not been created yet, and for
     * an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * apply() writes to disk later, but the in-memory preferences change at once, so
     * mergeAndDelete sees the flag immediately.
     */
    private static void markNotFound(android.content.Context context, String file) {
        if ((file != null) && (file.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + file;

                    editor.putBoolean(notFoundKey, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another named cache in merge mode; the result is handled by
     * the merge branch of AudioCacheLoaderReceiver. The file must be non-null. Names flagged as
     * not found and the current name are skipped, and an empty name does nothing.
     */
    public final void mergeAndDelete(String file) {
        if (file.length() > 0) {
            boolean skip = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    if (prefs.getBoolean("notfound_" + file, false)) {
                        skip = true;
                    }
                }
            }
            if ((!skip) && (!file.equals(currentFile))) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.syrotra.flashinc.extra.FILENAME", file);
                loaderIntent.putExtra("com.syrotra.flashinc.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }


    /**
     * The saver intent carries only the file name, so the map is registered under that name first
     * for the saver to find. ContextCompat starts it as a foreground service on Android O and
     * later. A request for a different name replaces savingFile, and results for the earlier name
     * are then ignored.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if ((file != null) && (file.length() > 0) &&
                (map != null) &&
                (!file.equals(savingFile))) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, map);
            saverIntent.putExtra("com.syrotra.flashinc.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Sets currentFile in both branches, so later saves, loader results and download tags all
     * refer to the new name.
     */
    private void switchCache(String file, boolean save) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(file);
        if (newCache == null) {
            // With no map yet, an empty cache is installed and registered under the name, so a
            // repeated call reuses it. With save=true it starts with the outgoing cache's entries.
            // When the loader later reports LOADED for this file, switchCache runs again.
            AudioCacheMap outgoing = cache;
            cache = new AudioCacheMap(defaultCacheSize(), cacheEntryListener);
            if (save && (outgoing != null)) {
                cache.merge(outgoing);
            }
            cache.statusListener = cacheStatusListener;
            AudioCacheService.putCacheMap(file, cache);
            // The loader is started only when no map was registered for the name; a registered map
            // is used as it is, without rereading the file.
            startLoader(file);
        } else {
            // An existing map is reattached to this service's delete and status listeners, because
            // it may have been registered without them. With save set to true, the outgoing
            // entries are merged into it, unless both are the same object.
            newCache.deleteListener = cacheEntryListener;
            newCache.statusListener = cacheStatusListener;
            if (save && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFile = file;
    }

    /**
     * The name must be non-null, and an empty name does nothing. For example, with currentFile
     * empty, a switch to "a" keeps the entries gathered so far. Moving from "a" to "b" registers
     * and saves the "a" map, then installs "b" without carrying over entries. Asking for the
     * current name again returns at once. With no cache, as after onDestroy, the switch happens
     * without any save.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (cache != null) {
                if (file.equals(currentFile)) {
                    return;
                }

                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchCache(file, true);
                    return;
                }
                // Registering here matters even though startSaver registers too, because
                // startSaver does nothing while this name is already saving. Once registered,
                // switching back to this name finds the map and skips a reload.
                putCacheMap(currentFile, cache);
                saveCache(currentFile);
            }
            switchCache(file, false);
        }
    }

    /**
     * Always writes the active cache, even when the name given differs from currentFile, as the
     * SAVE_CACHE action allows.
     */
    private void saveCache(String file) {
        startSaver(file, cache);
    }

    /**
     * loadingFile is set before the service starts, so the result broadcast can be matched by
     * name. A request for the name already loading is skipped, and a matching queuedFile is
     * cleared.
     */
    final void startLoader(String file) {
        if ((file != null) && (file.length() > 0)) {
            if (!file.equals(loadingFile)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.syrotra.flashinc.extra.FILENAME", file);
                loadingFile = file;
                startService(loaderIntent);
                if (file.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Both stamps start at zero, so a new service reports no change. Stamps from the same
     * millisecond also count as saved; for example, a change at 1000 and a save at 1000 return
     * false.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * startSaver ignores an empty currentFile, so nothing is written before the cache has a name.
     */
    private void saveCacheIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Built once and reused. The "audio_cache" channel id matches the channel created in onCreate.
     * Each caller overwrites the content text and progress on this shared builder before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * This and the next two setters delegate to the active map, which reports status changes to
     * cacheStatusListener; after onDestroy they do nothing.
     */
    public final void setItemProgress(String from, int progress) {
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    public final void setItemProgressStatus(String from, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(from, progress, status);
        }
    }

    public final void setItemStatus(String from, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    /**
     * The broadcast helpers below all go through LocalBroadcastManager, so only receivers in this
     * process see them. Each adds CATEGORY_DEFAULT, and since every category of an intent must
     * appear in a receiver's filter, listeners must include it.
     */
    private void broadcastAlreadyInCache(String from, String tofile) {
        Intent intent = new Intent();
        intent.setAction("com.syrotra.flashinc.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.syrotra.flashinc.extra.FROM_URI", from);
        intent.putExtra("com.syrotra.flashinc.extra.TO_PATH", tofile);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for a download of the active cache and for one stored by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String from, String tofile) {
        Intent intent = new Intent();
        intent.setAction("com.syrotra.flashinc.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.syrotra.flashinc.extra.FROM_URI", from);
        intent.putExtra("com.syrotra.flashinc.extra.TO_PATH", tofile);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent both for deletions the map reports through the delete listener and for deleteItem's own
     * deletions.
     */
    final void broadcastDeleted(String from, String tofile) {
        Intent intent = new Intent();
        intent.setAction("com.syrotra.flashinc.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.syrotra.flashinc.extra.FROM_URI", from);
        intent.putExtra("com.syrotra.flashinc.extra.TO_PATH", tofile);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a merge.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.syrotra.flashinc.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.syrotra.flashinc.extra.FILENAME", file);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver cancellation paths, which differ only in which name they
     * pass.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.syrotra.flashinc.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.syrotra.flashinc.extra.FILENAME", file);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The FILE extra carries a URI or a path depending on the caller, alongside a human-readable
     * message.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.syrotra.flashinc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.syrotra.flashinc.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.syrotra.flashinc.extra.FILE", filename);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage, but with an empty FILE extra and no message, for
     * failures that cannot name an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.syrotra.flashinc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.syrotra.flashinc.extra.FILE", "");

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Forwards deletions done by the map as DELETED, or as a localized error naming the path. It
     * is called during field initialization, so cacheEntryListener exists before the cache field
     * below uses it; swapping those two declarations would pass null.
     */
    private AudioCacheMap.DeleteListener getCacheEntryListener() {
        return new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String filename, String path, boolean result) {
                if (result) {
                    broadcastDeleted(filename, path);
                } else {
                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    }

    private AudioCacheMap.DeleteListener cacheEntryListener = getCacheEntryListener();
    /**
     * The initial active map. The constructor body that creates cacheStatusListener runs after
     * field initializers, so this map only gets its status listener in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheEntryListener);

    /**
     * This and hasFile return false when no cache exists, as after onDestroy.
     */
    public final boolean containsItem(String from) {
        if (cache != null) {
            return cache.contains(from);
        }

        return false;
    }

    public final boolean hasFile(String from) {
        if (cache != null) {
            return cache.hasFile(from);
        }

        return false;
    }

    private void broadcastDownloading(String from, String tofile) {
        Intent intent = new Intent();
        intent.setAction("com.syrotra.flashinc.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.syrotra.flashinc.extra.FROM_URI", from);
        intent.putExtra("com.syrotra.flashinc.extra.TO_PATH", tofile);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Marks whether the map records a stored file for the URI.
     */
    public final void setItemPlayable(String from, boolean playable) {
        if (cache != null) {
            cache.setHasFile(from, playable);
        }
    }

    /**
     * Returns an empty string when there is no cache; the same holds for the two path and name
     * getters below.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }

        return result;
    }

    public final String getItemPath(String from) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(from);
        }

        return result;
    }

    public final String getItemName(String from) {
        String result = "";
        if (cache != null) {
            result = cache.getName(from);
        }

        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null, so callers need no null check.
     */
    public final CacheItem getCacheItem(String from) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(from);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String from) {
        return ((pendingDownloads != null) && (from != null) && (pendingDownloads.contains(from)));
    }

    /**
     * Set semantics let repeated adds collapse, while activeDownloads still counts each started
     * download.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    public final boolean downloadItem(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists on disk, or
     * when a download is started. It returns false with no cache, a null or empty URI, or no
     * network. If the map says the file is present but it is gone from disk, the item is
     * downloaded again.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent) {
        if (isPending(from)) {
            return true;
        }

        if ((cache != null) && (from != null) && (from.length() > 0)) {
            if (!overwrite && (cache.hasFile(from))) {
                String tofile = cache.getPath(from);
                File tfile = new File(tofile);
                if (tfile.exists()) {
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, tofile);
                    return true;
                }
            }
            // The network check comes before the notification, so a refusal returns false without
            // counting an active download.
            if (NetworkUtils.isNetworkAvailable()) {
                // Each download counted here must later be matched by a DOWNLOADED, CANCELLED or
                // ERROR result, or by an updater result, to bring the counter down.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cache.setStatus(from, CacheItem.Status.QUEUED);
                // Creates the cache directory if it is missing, before a target path inside it is
                // created and stored.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                String tofile = cache.createPath(from);
                cache.setPath(from, tofile);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.syrotra.flashinc.extra.FROM_URI", from);
                intent.putExtra("com.syrotra.flashinc.extra.TO_PATH", cache.getPath(from));
                intent.putExtra("com.syrotra.flashinc.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.syrotra.flashinc.extra.AUTOPLAY", autoplay);
                // Tags the request with the active cache name, so a result arriving after a cache
                // switch can be routed to AudioCacheUpdater instead.
                intent.putExtra("com.syrotra.flashinc.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.syrotra.flashinc.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.syrotra.flashinc.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.syrotra.flashinc.extra.OVERWRITE", false);

                // Passes text/html as a MIME type the downloader is told not to accept.
                ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                unacceptableMIMETypes.add("text/html");

                intent.putStringArrayListExtra("com.syrotra.flashinc.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);

                startService(intent);

                addPendingDownload(from);

                return true;
            }
        }

        return false;
    }

    /**
     * Requires network access and a stored file for the URI. It returns true once a non-empty path
     * is found, even though the deletion finishes later and is reported as DELETED or as an error.
     * When the file is already missing, the map is updated at once and nothing is broadcast.
     */
    public final boolean deleteItem(String from) {
        if ((cache != null) && (from != null) && (from.length() > 0) && (NetworkUtils.isNetworkAvailable()) && (cache.hasFile(from))) {
            final String to = cache.getPath(from);
            if ((to != null) && (to.length() > 0)) {
                final String url = from;
                File tfile = new File(to);
                if (tfile.exists()) {
                    // Captures the URI and path as finals, because the callback runs after this
                    // method has returned.
                    AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                cache.setHasFile(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, to);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, to));
                            }
                        }
                    });

                    fileDeleter.execute(to);
                } else {
                    cache.setHasFile(from, false);
                    cache.setStatus(from, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The map's status changes only when
     * FileDownloader broadcasts CANCELLED, which is handled in FileDownloaderReceiver.
     */
    public final void cancelDownload(String from) {
        if ((cache != null) && (from != null) && (from.length() > 0)) {
            CacheItem.Status status = cache.getStatus(from);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.syrotra.flashinc.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.syrotra.flashinc.extra.FROM_URI", from);
                cancelIntent.putExtra("com.syrotra.flashinc.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.syrotra.flashinc.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }


    /**
     * current is true when a result is tagged with the active cache name; otherwise it is applied
     * only if the active map contains the URI. The action checks are separate if statements, but
     * an intent has one action, so at most one of them runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.syrotra.flashinc.extra.AUDIO_CACHE_FILENAME");
            boolean current = false;
            if ((filename != null) && filename.equals(currentFile)) {
                current = true;
            }

            // Marks the URI as pending, so a repeated startDownload returns early; activeDownloads
            // is not changed here.
            if ("com.syrotra.flashinc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.syrotra.flashinc.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (current || (cache.contains(from))) {
                        String to = intent.getStringExtra("com.syrotra.flashinc.extra.TO_PATH");

                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);

                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            }

            // Example: with activeDownloads at 2, this result drops it to 1 and the notification
            // stays. A second one drops it to 0, saves a changed cache, and stopForeground(true)
            // removes the notification.
            if ("com.syrotra.flashinc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.syrotra.flashinc.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (current || (cache.contains(from))) {
                        String to = intent.getStringExtra("com.syrotra.flashinc.extra.TO_PATH");

                        cache.setHasFile(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.syrotra.flashinc.extra.AUTOPLAY", false);
                        // PendingIntent.send throws CanceledException when the target was
                        // cancelled; it is caught so the bookkeeping below still runs.
                        if (autoplay) {
                            android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrotra.flashinc.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (android.app.PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves the pending set, because isPending would
                        // be false afterwards.
                        boolean needsDecrement = (current || isPending(from));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (needsDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The result is tagged with another cache name, or with none. It is forwarded
                    // to AudioCacheUpdater with the original extras plus KEY and PATH, even when
                    // the active map also holds the URI. In that case the pending entry is already
                    // gone, so the updater's SAVED reply only broadcasts DOWNLOADED again.
                    if (!current) {
                        //Let AudioCacheUpdater store the file
                        String to = intent.getStringExtra("com.syrotra.flashinc.extra.TO_PATH");

                        if ((filename != null) && (filename.length() > 0) &&
                                (from != null) && (from.length() > 0) &&
                                (to != null) && (to.length() > 0)) {

                            Intent updaterIntent = new Intent("com.syrotra.flashinc.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.syrotra.flashinc.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.syrotra.flashinc.extra.KEY", from);
                            updaterIntent.putExtra("com.syrotra.flashinc.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Shows the last path segment of the target as the notification text; for example
            // "/x/cache/song.mp3" becomes "song.mp3", and a path with neither '/' nor '\' is kept
            // whole. The byte counts are cast to int for setProgress. Posting with the foreground
            // id updates that notification in place.
            if ("com.syrotra.flashinc.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.syrotra.flashinc.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (current || (cache.contains(from))) {
                        long progress = intent.getLongExtra("com.syrotra.flashinc.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.syrotra.flashinc.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra("com.syrotra.flashinc.extra.TO_PATH");

                        String filePart = "";
                        if (to != null) {
                            filePart = to;
                            int pos = filePart.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePart.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filePart = filePart.substring(pos + 1);
                            }
                        }

                        android.app.Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED; the pending entry and the counter are released only for
            // current or pending downloads.
            if ("com.syrotra.flashinc.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.syrotra.flashinc.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (current || (cache.contains(from))) {
                        cache.setStatus(from, CacheItem.Status.CANCELLED);

                        if (current || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Forwards the downloader's message with the URI as FILE, or falls back to a generic
            // error when no message is given, then releases the download like CANCELLED does.
            if ("com.syrotra.flashinc.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.syrotra.flashinc.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (current || (cache.contains(from))) {
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.syrotra.flashinc.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.syrotra.flashinc.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.syrotra.flashinc.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.syrotra.flashinc.extra.FILE", from);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (current || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile. Every outcome frees savingFile and starts a queued
     * load, so a queued switch waits for the running save to end. SAVED also stamps lastSaveTime,
     * so isSaveNeeded stays false until a later change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrotra.flashinc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent pushIntent = new Intent();
                    pushIntent.setAction("com.syrotra.flashinc.AudioCache.broadcast.SAVED");
                    pushIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    pushIntent.putExtra("com.syrotra.flashinc.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(pushIntent);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.syrotra.flashinc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.syrotra.flashinc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads stored into a cache that was not active.
     * SAVED runs autoplay and then the same release steps as a downloader DOWNLOADED. CANCELLED
     * and ERROR only release pending downloads, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrotra.flashinc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.syrotra.flashinc.extra.KEY");
                if ((from != null) && (from.length() > 0)) {
                    String to = intent.getStringExtra("com.syrotra.flashinc.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.syrotra.flashinc.extra.AUTOPLAY", false);
                    if (autoplay) {
                        android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrotra.flashinc.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (android.app.PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // When the URI is no longer pending, for example because the downloader
                    // receiver already released it, only the DOWNLOADED broadcast is sent and the
                    // counter is left alone.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ("com.syrotra.flashinc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.syrotra.flashinc.extra.KEY");
                if ((from != null) && (from.length() > 0) && (isPending(from))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.syrotra.flashinc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.syrotra.flashinc.extra.KEY");
                if ((from != null) && (from.length() > 0) && (isPending(from))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Every status change stamps lastChangeTime, which makes the next saveCacheIfChanged write. It
     * then broadcasts the status by its enum name, which a receiver can turn back with
     * CacheItem.Status.valueOf.
     */
    private CacheStatusListener.StatusListener getCacheStatusListener() {
        return new CacheStatusListener.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.syrotra.flashinc.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.syrotra.flashinc.extra.STATUS", status.name());
                intent.putExtra("com.syrotra.flashinc.extra.FILE", key);
                localBroadcast.sendBroadcast(intent);

                if (externalStatusListener != null) {
                    externalStatusListener.onStatusChanged(key, status);
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder for each bind, each wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first, because the receivers registered below and every broadcast helper depend
        // on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration; its id matches
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);

            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a fresh map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheEntryListener);
        }
        // Attached here rather than at field initialization, because the listener is created in
        // the constructor body after the cache field.
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only while its field is null. Registering the
        // saver and loader receivers also resets their in-flight names, so no stale result
        // matches.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrotra.flashinc.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syrotra.flashinc.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syrotra.flashinc.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syrotra.flashinc.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syrotra.flashinc.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrotra.flashinc.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syrotra.flashinc.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syrotra.flashinc.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrotra.flashinc.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syrotra.flashinc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syrotra.flashinc.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syrotra.flashinc.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrotra.flashinc.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syrotra.flashinc.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syrotra.flashinc.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late result changes state during shutdown. A changed
     * cache is then handed to the saver, whose reply this instance will no longer hear. The static
     * registry keeps its entries, so the saver can still find the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With the cache gone, every public method guarded by a cache null check returns its
        // default.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only calls the superclass; the cache is not trimmed here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent that carries an action; unknown actions fall through and are
        // ignored.
        String action = intent.getAction();

        if (action.equals("com.syrotra.flashinc.AudioCache.action.START")) {
            // nothing to do, the service is running
        } else if (action.equals("com.syrotra.flashinc.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to currentFile. For example, with
            // ONLY_IF_CHANGED set and lastChangeTime not after lastSaveTime, nothing is saved; if
            // no name can be found at all, startSaver ignores the request.
            String filename = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.syrotra.flashinc.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.syrotra.flashinc.AudioCache.action.LOAD_CACHE")) {
            // Loading a name other than currentFile starts the loader, but its LOADED result only
            // switches the cache when the name matches currentFile.
            String filename = intent.getStringExtra("com.syrotra.flashinc.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }

            startLoader(filename);
        } else if (action.equals("com.syrotra.flashinc.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.syrotra.flashinc.AudioCache.action.DOWNLOAD")) {
            // The boolean result of startDownload is not returned to the sender; outcomes reach it
            // only through the AudioCache broadcasts.
            String from = intent.getStringExtra("com.syrotra.flashinc.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.syrotra.flashinc.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.syrotra.flashinc.extra.AUTOPLAY", false);

            android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.syrotra.flashinc.extra.AUTOPLAY_INTENT");

            startDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.syrotra.flashinc.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.syrotra.flashinc.extra.FROM_URI");

            // deleteItem ignores a null or empty URI and does nothing without network access.
            deleteItem(from);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only calls the superclass; nothing is saved when the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Field initializers, including the initial cache, run before this body. The status listener
     * created here is attached to that cache in onCreate.
     */
    public AudioCacheService() {
        this.currentFile = "";
        this.queuedFile = "";

        this.cacheStatusListener = getCacheStatusListener();
    }
}
