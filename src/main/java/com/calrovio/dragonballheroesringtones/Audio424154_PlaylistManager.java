/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a local broadcast. Each step records a status both in memory and in
 * SharedPreferences, so the static queries can read progress from any Context without binding. The
 * playlist in use is held in a static field: a successful load or expand replaces it, while expand
 * and save read it, so a load or setPlaylist must come first. A cancel intent is handled in
 * onStartCommand on the main thread, before the queue is reached; it flags the instance and the
 * active store or builder, and the worker checks these flags after each step.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * requests (load, expand, save) in a service on a separate handler thread.
 */
public class Audio424154_PlaylistManager extends IntentService {

    // Intent actions
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    // extras
    public static final String EXTRA_FILENAME = "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the name of a PlaylistManagerStatus constant in not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.STATUS";

    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    /**
     * Shared by every instance and by the static accessors; it is replaced only after a successful
     * load or expand, or through setPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistManagerStatus status;
    /**
     * Set by a cancel intent and not reset anywhere in this class.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches this service.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    public Audio424154_PlaylistManager() {
        super("Audio424154_PlaylistManager");
        this.status = PlaylistManagerStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without that
     * extra gets the one-day default.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null,
                ctx, Audio424154_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the stored playlist is stale, missing, unreadable, cancelled or failed; it
     * sets STALE, NOT_FOUND or ERROR_LOADING itself and leaves cancellation to the caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the time spent loading doesn't count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                this.playlistStore.load(Audio424154_PlaylistManager.this, filename);
                if (!(playlistStore.isCancelled() || (playlistStore.state == Playlist.PlaylistStore.State.FAILED))) {

                    final long lastModified = playlistStore.lastModified;
                    final long elapsedSinceLastModified = (now - lastModified);

                    // With maxAge 86,400,000 and a file modified 90,000,000 ms ago, the playlist
                    // is STALE; a modification time in the future also counts as stale.
                    if ((maxAge > 0) && ((elapsedSinceLastModified < 0) || (elapsedSinceLastModified > maxAge))) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistStore, Audio424154_PlaylistManager.this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // The audio service is notified before the caller broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistManagerStatus loadStatus(final ContextWrapper ctx) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        // This preferences name must match the one in setStatus, or the stored status and the
        // status read here would diverge.
        final SharedPreferences prefs = ctx.getSharedPreferences("com.ringtonedev.dragonballheroesringtones.Audio424154.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String status = prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
                result = PlaylistManagerStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * Static so that the constant initializers above can use it while the class is initialized.
     */
    public static String getActionPrefix() {
        return "com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.";
    }

    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED, sends BROADCAST_PLAYLIST_SAVED and returns early; a null playlist,
     * a null or empty filename, or any IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            DataOutputStream out = null;
            try {
                Playlist.PlaylistStore store = playlistStore;
                // The state shows progress so that onDestroy and cancellation can see a write in
                // progress.
                store.state = Playlist.PlaylistStore.State.WRITING;
                try {
                    // MODE_PRIVATE replaces any existing file of that name in the app's internal
                    // storage.
                    out = new DataOutputStream(new BufferedOutputStream(Audio424154_PlaylistManager.this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    store.write(out);
                    store.state = Playlist.PlaylistStore.State.FINISHED;
                } catch (IOException ex) {
                    // Rethrown so that the outer catch skips the success broadcast and reaches the
                    // error path.
                    store.state = Playlist.PlaylistStore.State.FAILED;
                    throw ex;
                } finally {
                    // The stream is closed even when flush throws; an exception from flush or
                    // close also goes to the outer catch.
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (IOException ex) {
                            throw ex;
                        } finally {
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistManagerStatus.SAVED);

                final Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_SAVED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(Audio424154_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(msg);
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns the static status queries see the new
     * value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("com.ringtonedev.dragonballheroesringtones.Audio424154.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name; the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(Audio424154_PlaylistManager.BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(Audio424154_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(Audio424154_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(Audio424154_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(msg);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return loadStatus(ctx) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistManagerStatus status = loadStatus(ctx);
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistManagerStatus status = loadStatus(ctx);
        return ((status == PlaylistManagerStatus.SAVING)
                || (status == PlaylistManagerStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished store is marked cancelled unless a save is running, and a builder that is
        // still beginning or building is cancelled.
        if ((this.status != PlaylistManagerStatus.SAVING)
                && (this.playlistStore != null)
                && ((this.playlistStore.state == Playlist.PlaylistStore.State.BEGINNING)
                || (this.playlistStore.state == Playlist.PlaylistStore.State.WRITING))) {
            this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if ((playlistExpander != null)
                && ((playlistExpander.state == Playlist.PlaylistBuilder.State.BEGINNING)
                || (playlistExpander.state == Playlist.PlaylistBuilder.State.BUILDING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents arrive here one at a time, in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                this.setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(Audio424154_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent the default is one day: 24 * 60 * 60000 = 86,400,000
                // ms.
                final long maxAge = intent.getLongExtra(Audio424154_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60000));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (this.cancelled || ((this.playlistStore != null) && this.playlistStore.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The not-loaded broadcast carries the status that loadPlaylist set, such
                        // as STALE or NOT_FOUND.
                        final Intent msg = new Intent();
                        msg.setAction(Audio424154_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(Audio424154_PlaylistManager.EXTRA_STATUS, status.name());
                        msg.putExtra(Audio424154_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(msg);
                    } else if (playlist != null) {
                        final Intent msg = new Intent();
                        msg.setAction(Audio424154_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        msg.putExtra(Audio424154_PlaylistManager.EXTRA_FILENAME, filename);
                        msg.putExtra(Audio424154_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a snapshot of the shared playlist; expanding needs an earlier load or
                // setPlaylist.
                Playlist base = currentPlaylist;
                if (base == null) {
                    this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    final String basePlaylistId = base.id;
                    // The caller must supply all four array ids: a missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(Audio424154_PlaylistManager.EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still leads
                    // to savePlaylist, which reports ERROR_SAVING.
                    final boolean expandAndSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    } else if (base != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The builder starts from the base playlist's id, name and display
                            // fields, and the tracks from the four resource arrays are appended.
                            playlistExpander = new Playlist.PlaylistBuilder(base.id, base.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descriptions = res.getStringArray(descriptionResId);
                                String[] types = res.getStringArray(typeResId);
                                playlistExpander.title = base.title;
                                playlistExpander.description = base.description;
                                playlistExpander.subtitle = base.subtitle;
                                playlistExpander.imageName = base.imageName;
                                playlist = playlistExpander.addTracks(
                                        files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled builder reports CANCELLED_EXPANDING, even if a playlist was
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistManagerStatus.EXPANDED);
                        // The audio service receives the base playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(base);
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(Audio424154_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            msg.putExtra(Audio424154_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(msg);
                        }
                        // The save runs after the expanded broadcast, moves the status to SAVING,
                        // and sends its own saved or error broadcast.
                        if (expandAndSave) {
                            this.savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared at this moment; if none exists, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistManagerStatus.SAVING);
                final Playlist base = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(base, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any store or builder
                // still in progress.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued for the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
