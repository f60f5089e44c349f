/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by URI and hands slow work to other
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * named cache files, and AudioCacheUpdater records downloads for a cache file that is not open.
 * Each job starts from an intent and reports back by local broadcast to one of four receivers
 * registered in onCreate, which update the map and re-broadcast AudioCache events. A static
 * registry keeps maps by file name beyond the service's life. A counter of started downloads holds
 * the service in the foreground; at zero it saves unsaved changes and leaves.
 */
package com.vallario.songs;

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

public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Every AudioCacheMap this service builds gets this value as its first constructor argument:
     * the field initializer, openCache, closeCache and onCreate all call it.
     */
    static int defaultCacheSize() {
        return 1024; // Size passed to newly created cache maps
    }
    /**
     * The channel created in onCreate on Android O and later and the builder in
     * getNotificationBuilder use the same id, so the download notification is posted on that
     * channel.
     */
    private final static String notification_channel_id = "audio_cache";

    /**
     * Kept null while empty. Every removal path sets it back to null once the set is empty, and
     * addPendingDownload recreates it on demand. isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads; // Downloads started or announced that have not finished yet.
    /**
     * An empty string means no file is open, as after closeCache. download copies this name into
     * each request as AUDIO_CACHE_FILENAME, so a result can later be matched to the open cache.
     */
    String currentFileName = ""; // The name of the last cache that was opened.
    private long lastSaveTime;   // Last time we saved the cache.
    /**
     * Copied into lastSaveTime only when a SAVED result arrives for saveFileName. A cancelled or
     * failed save leaves the map counted as unsaved.
     */
    private long saveStartTime;  // When the save under way started.
    /**
     * Set by every status change and after each successful load. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastUpdateTime; // Last time the cache was updated.
    private NotificationManager notificationManager; // For download progress bar.
    private NotificationCompat.Builder notificationBuilder;
    /**
     * startDownloadForeground raises it once per started download, and the result handlers lower
     * it. It is clamped at zero, and reaching zero triggers a save and stopForeground.
     */
    private int activeDownloads; // Number of the active audio downloads
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * An empty string means no save is under way. startSaver also uses it to skip a second save of
     * the same file, and the saver receiver ignores results for any other name.
     */
    private String saveFileName; // The file, if any, to be saved by the audio cache saver.
    /**
     * Stops loadCache from launching a second load of the same file. Cancel and error results from
     * the loader count only when their file name matches this field.
     */
    private String loadFileName; // If filled, this is the file the audio cache loader is currently loading.
    private String queuedFileName = ""; // Name or empty.
        // queuedFileName is the file to load after we finish saving.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Listener gets called after an AudioCacheItem is removed from the cache.
    // This lets us delete files after they are no longer referenced.
    //
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onItemDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map every request works on. openCache, closeCache and merge-and-delete loads replace it,
     * and onDestroy sets it to null, which is why the public accessors check for null. The
     * initializer leaves statusListener unset, and onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    private StatusListener statusListener;
    // Listener gets called after an item state is changed to notify that particular item.
    //
    private StatusListener statusBroadcastListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.State status) {
            lastUpdateTime = System.currentTimeMillis();

            // Announce change in cache item status.
            Intent intent = new Intent();
            intent.setAction("com.vallario.songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.vallario.songs.extra.STATUS", status.name());
            intent.putExtra("com.vallario.songs.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Each call must be matched by exactly one decrement in a result handler, or the service stays
     * in the foreground. The notification id is the one PROGRESS updates use, so those updates
     * replace this notification.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    // If fileName is registered, the mapped cache will continue to live beyond the lifetime of the AudioCacheService
    // object.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty name is ignored. A null map removes the entry for that name, and any other
     * map replaces it. Because the registry is static, a registered map stays reachable after this
     * service is destroyed.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            // Created lazily on first registration. A ConcurrentHashMap allows lookups and updates
            // from more than one thread.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Writes the boolean key "notfound_" plus the file name, set to true, into the private
     * "AudioCacheService" preferences. A file named songs.cache gives the key
     * "notfound_songs.cache". apply() writes asynchronously, and a null or empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String filename) {
        // Mark file as not found.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under key before starting the saver, because the intent carries only the
     * file name. A key equal to saveFileName is skipped because that save is already under way. A
     * different key overwrites saveFileName, so the saver receiver then acts only on the newer
     * save's results.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cache != null && !key.equals(saveFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(key, cache);
                intent.putExtra("com.vallario.songs.extra.FILENAME", key);
                saveFileName = key;
                // Recorded so that a later SAVED result can move lastSaveTime to the moment this
                // save began.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap findCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Saves under currentFileName only when something changed since the last completed save. When
     * no file is open, the name is empty and startSaver does nothing.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges())
            saveCache(currentFileName);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Broadcast that the item is already cached.
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallario.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.vallario.songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both values are wall-clock milliseconds. lastSaveTime is set when a SAVED result arrives
     * for the file being saved, to the time that save started.
     */
    private boolean hasUnsavedChanges() { return lastUpdateTime > lastSaveTime; }

    /**
     * Built once and reused. Whatever one caller sets, such as the content text or the progress
     * bar, carries over into the next notification built from it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notification_channel_id)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so calling this from both download and the DOWNLOADING handler
     * adds the URI only once.
     */
    private void addPendingDownload(String uri) {
        // Add a pending download.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Saves the map in use under key, whatever name is currently open.
     */
    final void saveCache(String key) { startSaver(key, cache); }

    /**
     * These setters are no-ops while cache is null, as after onDestroy.
     */
    public final void setItemProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    public final void setItemProgressStatus(String uri, int progress, CacheItem.State status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.State status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Sent both when FileDownloader finishes a download for the open cache and when
     * AudioCacheUpdater has recorded one for another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast download completed.
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallario.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.vallario.songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Looks the name up in the static registry. If nothing is found, a fresh map is registered and
     * a loader is started to fill it; the loader's LOADED result later calls this method again
     * with notifyEvent true. If a map is found, it is reused as is.
     */
    final void openCache(String fileName, boolean notifyEvent) {
        // This local shadows the field: cache is the registered map, and this.cache is the map
        // currently in use.
        AudioCacheMap cache = findCache(fileName);

        if (cache == null) {
            // No cache found.  Create a new cache.
            this.cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.cache.statusListener = statusBroadcastListener;
            registerCache(fileName, this.cache);

            // Launch a loader to populate the cache.
            loadCache(fileName);
        } else {
            // Found a cache.  Contents are intact.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusBroadcastListener;

            // The map in use is merged into the found map only when notifyEvent is true and the
            // two are different objects. When the loader filled the same registered map, nothing
            // is merged.
            if (notifyEvent && this.cache != null && cache != this.cache) {
                // Merge the previous cache into the found one.
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }

        // Set in both branches, even while a load is still running. The loader's LOADED result is
        // acted on only if this name is still current when it arrives.
        currentFileName = fileName;
    }

    /**
     * Closes the named cache when it is the open one: the service goes on with an empty map and
     * no file name. The map stays registered, so a save under way still finds it.
     */
    final void closeCache(String fileName) {
        // A null name or any name other than the open one leaves everything as it is.
        if (fileName != null && fileName.equals(currentFileName)) {
            if (cache != null) {
                // The old map stays in the registry, so its listeners are cleared to stop it from
                // broadcasting for this service.
                cache.statusListener = null;
                cache.deleteListener = null;
            }
            // A fresh empty map keeps the accessors and setters working while no file is open.
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusBroadcastListener;
            currentFileName = "";
        }
    }

    /**
     * Returns true when the URL is already pending, when a download starts, or when it is already
     * cached with its file on disk. Returns false for a null cache, a null or empty URL, or when a
     * download is needed but NetworkGate.isOpen() is false.
     */
    public final boolean download(String fromUrl, boolean replaceOldFile, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUrl))
            return true; // Download already in progress.

        if (cache == null || fromUrl == null || fromUrl.length() == 0)
            return false;

        // A download is needed if replaceOldFile is set, if the URL is not cached, or if its
        // recorded file is missing. With replaceOldFile false, the item cached and the file
        // present, the else branch marks it READY and broadcasts ALREADY_IN_CACHE.
        if (replaceOldFile || !cache.isCached(fromUrl) || !new File(cache.getPath(fromUrl)).exists()) {
            if (NetworkGate.isOpen()) {
                // Only a download that starts puts the service in the foreground and counts as
                // active; its result handler takes it out again.
                startDownloadForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());

                // Start the download.
                cache.setStatus(fromUrl, CacheItem.State.QUEUED);
                // The cache directory must exist before the downloader writes into it. The result
                // of mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();
                // The new path is stored on the item before the intent is built, so TO_PATH reads
                // back exactly this path.
                String tempPath = cache.createPath(fromUrl);
                cache.setPath(fromUrl, tempPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.vallario.songs.extra.FROM_URI", fromUrl);
                downloadIntent.putExtra("com.vallario.songs.extra.TO_PATH", cache.getPath(fromUrl));
                downloadIntent.putExtra("com.vallario.songs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.vallario.songs.extra.AUTOPLAY", autoPlay);
                // The open file name tags the request. The receiver uses the tag to decide whether
                // the result updates this map or goes through AudioCacheUpdater for another cache
                // file.
                downloadIntent.putExtra("com.vallario.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.vallario.songs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    downloadIntent.putExtra("com.vallario.songs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                downloadIntent.putExtra("com.vallario.songs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.vallario.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);

                // Added after the intent is sent. A second call for the same URL then returns true
                // at the top without starting another download or raising activeDownloads again.
                addPendingDownload(fromUrl);
                return true;
            }
        } else {
            // Already cached.  Mark the item ready and announce it.
            String toPath = cache.getPath(fromUrl);
            cache.setStatus(fromUrl, CacheItem.State.READY);
            broadcastAlreadyInCache(fromUrl, toPath);
            return true;
        }

        return false;
    }

    public final String getCachePath() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Skips a null or empty name, or the name already being loaded. The loader is started as a
     * normal service, whereas the saver is started as a foreground service.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.vallario.songs.extra.FILENAME", fileName);
            loadFileName = fileName;
            startService(intent);

            // Starting the queued file here clears the queue, so the saver receiver will not load
            // it a second time.
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    final void broadcastDeleted(String kFromUrl, String toPath) {
        // Broadcast file was deleted.
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallario.songs.extra.FROM_URI", kFromUrl);
        intent.putExtra("com.vallario.songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(uri, flag);
        }
    }

    /**
     * Sends an empty FILE extra. Listeners can tell this general error apart from
     * broadcastErrorMessage, which names the item.
     */
    final void broadcastError() {
        // Broadcast a general error.
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallario.songs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallario.songs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.vallario.songs.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A URI counts as pending from the moment download starts it, or from a DOWNLOADING report,
     * until a result handler removes it.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Never replaces an existing file and never plays the track when the download finishes.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Delete an item's file from the cache.
     *
     * @param uri key
     * @return true if the item is cached and deletion was handled, false otherwise.
     */
    public final boolean deleteItem(final String uri) {
        // Returns false for a null cache, a null or empty URI, a URI that is not cached, or when
        // NetworkGate.isOpen() is false. Otherwise it returns true straight away, even though the
        // file deletion runs later and may fail.
        if (cache != null && uri != null && uri.length() > 0) {
            if (NetworkGate.isOpen() &&
                    cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    // Delete the file.
                    File file = new File(path);

                    // FileDeleter runs with a callback. Only a successful deletion clears the
                    // downloaded flag, sets the item READY and broadcasts DELETED; a failure only
                    // broadcasts an error message.
                    if (file.exists()) {
                        FileDeleter fileDeleter = new FileDeleter(
                                new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean deleted) {
                                        if (deleted) {
                                            cache.setDownloaded(uri, false);
                                            cache.setStatus(uri, CacheItem.State.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        fileDeleter.execute(path);
                    } else {
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.State.READY);
                    }
                }

                // Also reached when the stored path is null or empty, in which case nothing is
                // changed.
                return true;
            }
        }

        // Abort if we fell through to here.
        return false;
    }

    /**
     * These accessors fall back to CacheItem.empty(), false or an empty string while cache is
     * null.
     */
    public final CacheItem getItem(String uri) { return cache != null ? cache.getItem(uri) : CacheItem.empty(); }

    public final boolean isInCache(String uri) { return cache != null && cache.contains(uri); }

    public final boolean isCached(String uri) { return cache != null && cache.isCached(uri); }

    public final String getItemPath(String uri) { return cache != null ? cache.getPath(uri) : ""; }

    public final String getItemTempPath(String uri) { return cache != null ? cache.getTempPath(uri) : ""; }

    final void broadcastLoaded(String fileName) {
        // Broadcast file was loaded.
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallario.songs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The loader and saver receivers both send this, and listeners can tell the two apart only by
     * the file name.
     */
    final void broadcastCancelled(String fileName) {
        // Broadcast that loading or saving was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.vallario.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vallario.songs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // Life cycle methods
    //
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // triggered when task at top level was swiped away by the user
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        // Sets up in order: the broadcast manager, which every broadcast method needs; the
        // notification channel; the map and its listener; then one receiver per helper service.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel in OREO and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new
                    NotificationChannel(notification_channel_id, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen and with no badge, light or vibration, so
            // the ongoing download notification stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY with a fresh one. The broadcast
        // listener is attached here because the field initializer leaves it unset.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cache.statusListener = statusBroadcastListener;

        // Download complete broadcast receiver logic
        // Create the download completed receiver.
        //
        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader results. FileDownloaderReceiver turns them into
            // map updates and AudioCache broadcasts.
            IntentFilter filter = new IntentFilter("com.vallario.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.vallario.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.vallario.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.vallario.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.vallario.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Create the save completed receiver.
        //
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vallario.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.vallario.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.vallario.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be under way for a freshly created service, so startSaver is allowed
                // to run for any name.
                saveFileName = "";
            }
        }

        // Create the load completed receiver.
        //
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.vallario.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.vallario.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.vallario.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.vallario.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // The same reasoning as for the saver: no load is under way yet, so loadCache may
                // start any file.
                loadFileName = "";
            }
        }

        // Create the update completed receiver.
        //
        if (updaterReceiver == null) {
            // These results come from AudioCacheUpdater after it has recorded a download in a
            // cache file other than the open one.
            IntentFilter filter = new IntentFilter("com.vallario.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.vallario.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.vallario.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action reads its own extras. An unknown action falls through and does nothing.
        String action = intent.getAction();
        if (action.equals("com.vallario.songs.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("com.vallario.songs.AudioCache.action.SAVE_CACHE")) {
            // Save the in memory audio cache to disk.
            //
            String fileName = intent.getStringExtra("com.vallario.songs.extra.FILENAME");
            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true. An
            // empty FILENAME falls back to the open file, and if that is empty too, startSaver
            // ignores the request.
            boolean onlyIfChanged = intent.getBooleanExtra("com.vallario.songs.extra.ONLY_IF_CHANGED", false);

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.vallario.songs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.vallario.songs.extra.FILENAME");

            // The same fallback as for saving: an empty FILENAME reloads the open file, and
            // loadCache skips the request if both names are empty.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            loadCache(fileName);
        }
        else if (action.equals("com.vallario.songs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.vallario.songs.AudioCache.action.DOWNLOAD") ){
            // Download audio from the network to the cache.  If autoPlay is true, play track when download completes.
            String fromUrl = intent.getStringExtra("com.vallario.songs.extra.FROM_URI");
            boolean replaceOldFile = intent.getBooleanExtra("com.vallario.songs.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.vallario.songs.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.vallario.songs.extra.AUTOPLAY_INTENT");
            // The boolean result of download is dropped here; outcomes reach callers only through
            // the broadcasts.
            download(fromUrl, replaceOldFile, autoPlay, autoPlayIntent);
        } else if (action.equals("com.vallario.songs.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.vallario.songs.extra.FROM_URI");

            deleteItem(fromUrl);
        }

        // Tells the system not to recreate this service after killing it unless new start intents
        // are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregister the receivers, then save any unsaved changes.
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no result handler can touch the map while it is
            // being torn down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, because saveCache passes the cache field to
        // startSaver. The map stays registered, so the foreground saver can finish after this
        // instance is gone.
        saveCurrent();
        if (cache != null) {
            // The map may outlive the service in the registry, so its listeners are detached to
            // stop callbacks into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles FileDownloader results. A result applies to this map when it is tagged with the open
     * file name, or when the map already holds its URL. DOWNLOADED results tagged with any other
     * file are also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.vallario.songs.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches. Such results are then acted on only if the URL is already
            // in the map.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));

            if ("com.vallario.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.vallario.songs.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && (isCurrentFile || cache.contains(fromUrl))) {
                    String toPath = intent.getStringExtra("com.vallario.songs.extra.TO_PATH");
                    cache.setStatus(fromUrl, CacheItem.State.DOWNLOADING);

                    // Tracks downloads this instance did not start itself. Those it did start are
                    // already in the set, and the duplicate is ignored.
                    addPendingDownload(fromUrl);

                    broadcastDownloading(fromUrl, toPath);
                }
            }
            // A plain if rather than else if. DOWNLOADING and DOWNLOADED are different actions, so
            // at most one of the two branches runs.
            if ("com.vallario.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.vallario.songs.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.vallario.songs.extra.TO_PATH");
                        cache.setDownloaded(fromUrl, true);
                        cache.setStatus(fromUrl, CacheItem.State.DOWNLOADED);
                        // Run autoplay if necessary.
                        boolean autoPlay = intent.getBooleanExtra("com.vallario.songs.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.vallario.songs.extra.AUTOPLAY_INTENT");
                            // Play the file.
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // completes normally.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the URL is removed from pendingDownloads,
                        // because isPending would return false afterwards.
                        boolean foregroundDownload = isCurrentFile || isPending(fromUrl);

                        // Remove from the pending downloads.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUrl, toPath);

                        // Only downloads counted by this instance lower the counter. For example,
                        // with two downloads started activeDownloads is 2; the first DOWNLOADED
                        // makes it 1, and the second makes it 0, which saves and removes the
                        // notification.
                        if (foregroundDownload) {
                            --activeDownloads;
                            // Clamping to zero covers results tagged with the open file that this
                            // instance never counted, such as downloads started before it was
                            // recreated.
                            if (activeDownloads <= 0) {
                                // All downloads completed.  Turn off download progress.
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above has already updated this map. A download
                    // started under one file and finished after another was opened is handled
                    // here, unless its URL is in the new map; the updater's result then does the
                    // pending and counter bookkeeping.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.vallario.songs.extra.TO_PATH");

                        // The update service will announce the cache has been updated.
                        // Launch the cache updater service intent.  Copy the extras of the received
                        // broadcast to the intent which launches the cache updater service.
                        //
                        if (fileName != null && !fileName.isEmpty() &&
                            fromUrl != null && !fromUrl.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent intentUpdate = new Intent("com.vallario.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copying all extras passes AUTOPLAY and AUTOPLAY_INTENT along, so the
                            // updater receiver can start playback once the record is written.
                            intentUpdate.putExtras(intent.getExtras());
                            intentUpdate.putExtra("com.vallario.songs.extra.AUDIO_CACHE_FILENAME", fileName);
                            intentUpdate.putExtra("com.vallario.songs.extra.KEY", fromUrl);
                            intentUpdate.putExtra("com.vallario.songs.extra.PATH", toPath);

                            // Requests are accepted only when the file name, URL and path are all
                            // non-empty; otherwise nothing records the download.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }
                    }
                }
            } else if ("com.vallario.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.vallario.songs.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && (isCurrentFile || cache.contains(fromUrl))) {
                    long progress = intent.getLongExtra("com.vallario.songs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.vallario.songs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.vallario.songs.extra.TO_PATH");

                    // Keeps only the last path segment, trying '/' first and then '\'. For
                    // example, /data/music/abc.mp3 becomes abc.mp3, a path with neither separator
                    // is used whole, and a null path becomes an empty string.
                    String toFileName = toPath;
                    if (toFileName != null) {
                        int pos = toFileName.lastIndexOf('/');
                        if (pos < 0)
                            pos = toFileName.lastIndexOf('\\');
                        if (pos >= 0)
                            toFileName = toFileName.substring(pos + 1);
                    } else {
                        toFileName = "";
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(toFileName)
                            .setProgress((int) totalBytes, (int) progress, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.vallario.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Broadcast cancelled.  This can happen if the requester does not accept the content,
                // for example if the http server provides an HTML file instead of the requested audio file.
                //

                String fromUrl = intent.getStringExtra("com.vallario.songs.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrentFile || cache.contains(fromUrl))) {
                    // The status is always set; the pending set and the counter change only for
                    // downloads tagged with the open file or still pending here.
                    cache.setStatus(fromUrl, CacheItem.State.CANCELLED);

                    if (isCurrentFile || isPending(fromUrl)) {
                        // Remove from the pending downloads.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // All downloads completed.  Turn off download progress.
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.vallario.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                // Broadcast error.
                //

                String kFromUrl = intent.getStringExtra("com.vallario.songs.extra.FROM_URI");
                if (kFromUrl != null && kFromUrl.length() > 0 && (isCurrentFile || cache.contains(kFromUrl))) {
                    cache.setStatus(kFromUrl, CacheItem.State.ERROR);

                    // A non-empty ERROR_MESSAGE is forwarded with the URL; otherwise the general
                    // error without a file is sent.
                    String errorMessage = intent.getStringExtra("com.vallario.songs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(kFromUrl, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPending(kFromUrl)) {
                        // Remove from the pending downloads.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(kFromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // All downloads completed.  Turn off download progress.
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        private void broadcastDownloading(String fromUrl, String toPath) {
            // Announce download started.
            Intent intent = new Intent();
            intent.setAction("com.vallario.songs.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.vallario.songs.extra.FROM_URI", fromUrl);
            intent.putExtra("com.vallario.songs.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Receives the results of the audio cache loader.
    //
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vallario.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Broadcast loaded.
                //
                String fileName = intent.getStringExtra("com.vallario.songs.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.vallario.songs.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // Ignored when the loaded file is the open one, so the open cache is never
                        // merged into itself and deleted.
                        if (!fileName.equals(currentFileName)) {
                            // Take over the cache loaded for fileName, merging the current cache into it,
                            // then delete the file fileName.
                            AudioCacheMap newCache = AudioCacheService.findCache(fileName);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusBroadcastListener;

                                // Merge the current cache into it.
                                if (newCache != cache && cache != null)
                                    newCache.mergeFrom(cache);
                                // The merged map becomes the cache and is re-registered under
                                // currentFileName. If no file is open, registerCache ignores the
                                // empty name.
                                cache = newCache;
                                registerCache(currentFileName, cache);

                                // Delete the file.
                                File file = getFileStreamPath(fileName);
                                String fileNamePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean deleted) {
                                        }
                                    });
                                    fileDeleter.execute(fileNamePath);
                                }

                                // Mark the file as not found.
                                markNotFound(AudioCacheService.this, fileName);

                                // Unregister the extra AudioCacheMap.
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                // Stamping the update makes the merged contents count as unsaved,
                                // so the next saveCurrent writes them under currentFileName.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A load result for a file that is no longer open is dropped, and
                        // loadFileName keeps its value.
                        if (fileName.equals(currentFileName)) {
                            // Open the cache, merging the previous one into it.
                            openCache(fileName, true);

                            if (fileName.equals(queuedFileName))
                                queuedFileName = "";
                            // The freshly loaded map counts as changed until a save completes
                            // after this moment.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadFileName = "";
                        }
                    }
                }
            } else if ("com.vallario.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Broadcast loading was cancelled.
                String fileName = intent.getStringExtra("com.vallario.songs.extra.FILENAME");

                // Only the load under way is announced as cancelled; stale results are ignored.
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            } else if ("com.vallario.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Broadcast file not found.  Mark cache as not present.
                //
                String fileName = intent.getStringExtra("com.vallario.songs.extra.FILENAME");

                // In merge mode a missing file is only recorded in preferences. The open cache is
                // unaffected, so no error is broadcast.
                if (intent.getBooleanExtra("com.vallario.songs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.vallario.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Broadcast error loading
                //
                String fileName = intent.getStringExtra("com.vallario.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.vallario.songs.extra.MERGE_AND_DELETE", false);

                // Errors in merge mode are silent for the same reason. A normal load's error
                // clears loadFileName so the file can be loaded again.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Each outcome is acted on only for the save named in saveFileName. Each clears saveFileName
     * and then starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vallario.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Broadcast saved.
                //
                String fileName = intent.getStringExtra("com.vallario.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // The time the save started, so changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;

                    // Broadcast the save.
                    Intent theIntent = new Intent();
                    theIntent.setAction("com.vallario.songs.AudioCache.broadcast.SAVED");
                    theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    theIntent.putExtra("com.vallario.songs.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(theIntent);

                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // The queued load starts only after the save has finished, and the queue
                        // is then emptied.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.vallario.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Broadcast saving was cancelled.
                //
                String fileName = intent.getStringExtra("com.vallario.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // Announce the cancel.
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.vallario.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Broadcast error saving
                //
                String fileName = intent.getStringExtra("com.vallario.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // Receives the results of the audio cache updater.
    //
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vallario.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Broadcast saved.
                //
                String key = intent.getStringExtra("com.vallario.songs.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.vallario.songs.extra.PATH");

                    // Run autoplay if necessary.
                    boolean autoplay = intent.getBooleanExtra("com.vallario.songs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.vallario.songs.extra.AUTOPLAY_INTENT");
                        // Play the file.
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }

                        }
                    }

                    // Both branches broadcast DOWNLOADED; they differ only in clearing the pending
                    // entry and lowering the counter.
                    if (isPending(key)) {
                        // Remove from the pending downloads.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // All downloads completed.  Turn off download progress.
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.vallario.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Broadcast cancelled.
                //
                String kFromUrl = intent.getStringExtra("com.vallario.songs.extra.KEY");

                // Cancellations and errors send no broadcast of their own; they only release a
                // pending download and its foreground count.
                if (kFromUrl != null && kFromUrl.length() > 0 && isPending(kFromUrl)) {
                    // Remove from the pending downloads.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(kFromUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        // All downloads completed.  Turn off download progress.
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.vallario.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Broadcast error.
                //

                String kFromUrl = intent.getStringExtra("com.vallario.songs.extra.KEY");

                if (kFromUrl != null && kFromUrl.length() > 0 && isPending(kFromUrl)) {
                    // Remove from the pending downloads.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(kFromUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    // As in the other handlers, reaching zero saves the open map if it changed and
                    // removes the download notification.
                    if (activeDownloads <= 0) {
                        // All downloads completed.  Turn off download progress.
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
