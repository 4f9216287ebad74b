/*
 * Plays one playlist's tracks through a single MediaPlayer on the main thread. onStartCommand
 * dispatches the action intents. PLAY resumes a paused track, starts a track of the held playlist,
 * or asks the playlist manager to load a playlist and waits for onPlaylistLoaded. The MediaPlayer
 * callbacks move the state through PREPARING, PLAYING and STOPPED, and onCompletion picks the next
 * track from the repeat mode and autoPlay. Each state change, track change and error goes out as a
 * local broadcast, and bound clients read the same fields through the public getters.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind it for direct calls and send
 * it the play, pause, stop, previous and next actions with startService; it reports its state
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * PREPARING lasts from prepareAsync until onPrepared; only PLAYING and PAUSED have a prepared
     * player whose position may be read.
     */
    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    private static final String EXTRA = "com.sampledev.dragonballheroesringtones.extra.";
    private static final String BROADCAST = "com.sampledev.dragonballheroesringtones.broadcast.";

    // The live instances (this class and its subclasses), for the playlist manager's calls.
    private static final List<AudioService> instances = new ArrayList<>();

    /**
     * Sent back with every STATE_CHANGED broadcast; a PLAY intent without PLAYER_TYPE keeps the
     * previous value.
     */
    public int playerType;

    private final IBinder binder = new LocalBinder<AudioService>(this);
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private Playlist playlist;
    private AudioItem currentItem;
    // The downloaded copy that the current track plays from, or null when it plays from its url.
    private String cachedPath;
    /**
     * Stays -1 until a track has started. It is kept apart from the playlist's own current index,
     * which next, previous and completion reset from this value before moving.
     */
    private int trackIndex = -1;
    private boolean autoPlay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * stop passes this to stopSelf(int), which stops the service only when no newer start command
     * has arrived since.
     */
    private int lastStartId;

    // Set when the manager has expanded the held playlist, so a PLAY naming it reloads it.
    private boolean playlistOutdated;
    // A PLAY that waits for the playlist manager to load its playlist.
    private String pendingPlaylistId;
    /**
     * The track to play when the pending playlist arrives; -1 makes play fall back to the first
     * track.
     */
    private int pendingTrackIndex = -1;

    // From the playlist manager's worker thread: a service waiting for this playlist plays it.
    static void onPlaylistLoaded(final Playlist loaded) {
        // Iterates over a copy, so services created or destroyed meanwhile don't disturb the loop.
        // Each check is posted to the main thread, where pendingPlaylistId is written, so a
        // request cleared by STOP or replaced by a newer PLAY ignores this load.
        for (final AudioService service : liveInstances()) {
            service.handler.post(() -> {
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            });
        }
    }

    // From the playlist manager's worker thread after it expanded a playlist: a copy held here is
    // out of date.
    static void onPlaylistExpanded(final Playlist base) {
        for (final AudioService service : liveInstances()) {
            service.handler.post(() -> {
                // Only the flag is set; the service keeps using its copy until a PLAY naming the
                // playlist makes handlePlay request it again.
                if (base.matches(service.playlist)) {
                    service.playlistOutdated = true;
                }
            });
        }
    }

    private static List<AudioService> liveInstances() {
        // Copied under the lock because onCreate and onDestroy change the list on the main thread
        // while the manager's worker thread reads it.
        synchronized (instances) {
            return new ArrayList<>(instances);
        }
    }

    /**
     * A subclass can override this to get its own action names, since every get…Action method
     * builds on it.
     */
    protected String getActionPrefix() {
        return "com.sampledev.dragonballheroesringtones.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler, so the manager's callbacks run on the same thread as the start
        // commands.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        synchronized (instances) {
            instances.add(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            // A pause that arrives while preparing or stopped is ignored.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            // Cleared so a playlist that finishes loading after the stop does not start playing.
            pendingPlaylistId = null;
            stop();
        } else if (getPrevAction().equals(action) || getNextAction().equals(action)) {
            if (playlist != null) {
                // Resets the playlist to the playing track so the step is taken from it; an
                // invalid trackIndex such as -1 leaves the playlist's index as it is.
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
                boolean moved = getPrevAction().equals(action) ? playlist.moveToPrevious()
                        : playlist.advance(Playlist.AdvanceReason.MANUAL);
                // When no move is reported, nothing is played and the current state stays.
                if (moved) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (instances) {
            instances.remove(this);
        }
        // Removed so a playlist callback posted earlier does not run on the destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    private void handlePlay(Intent intent) {
        // A new PLAY replaces any earlier one still waiting for its playlist.
        pendingPlaylistId = null;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        // Without TRACK_INDEX the playlist's current index is used, or -1 (the first track) when
        // no playlist is held.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // The manager is asked only when no playlist is held, the held one is outdated, or its id
        // differs; otherwise the held copy plays directly.
        if (playlistId != null
                && (playlist == null || playlistOutdated || !playlistId.equals(playlist.id))) {
            requestPlaylist(playlistId, index,
                    (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
        } else if (state == State.PAUSED && index == trackIndex) {
            player.start();
            setState(State.PLAYING);
        } else {
            play(index);
        }
    }

    // Sends the load intent; onPlaylistLoaded plays the track once the manager has loaded it.
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // Without a load intent, or when sending it fails because it was cancelled, the request
        // ends at once with an ERROR broadcast and nothing is left pending.
        if (loadIntent != null) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
        broadcastError("Unable to load playlist " + playlistId);
    }

    // Starts a track of the held playlist from its beginning; -1 (nothing chosen) plays the first.
    private void play(int index) {
        // The old player is released first, so at most one MediaPlayer exists, and a late callback
        // from the old one fails onPrepared's mp == player check.
        releasePlayer();
        if (index < 0) {
            index = 0;
        }
        // A missing playlist, or no item at the index, stops playback with a no_track error.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.no_track));
            setState(State.STOPPED);
            return;
        }
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        cachedPath = findCachedCopy(item);
        // Sent before preparing, so clients can show the new track while it loads.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.url;
                // Asset urls are relative to the playlist's folder: folder "tones" and url "a.mp3"
                // open "tones/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                // Closing the descriptor right after setDataSource is allowed, because the player
                // keeps its own reference to the file.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                // Remote tracks play from their downloaded copy when one exists, and otherwise
                // from the url.
                player.setDataSource(cachedPath != null ? cachedPath : item.url);
            }
            // Set before prepareAsync so that onPrepared's state check accepts this player.
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack(e.getMessage());
        }
    }

    // The file of a remote track that the activity's shared audio cache holds as downloaded.
    private static String findCachedCopy(AudioItem item) {
        // audio_cache.dat is the name the shared map is registered under; with no registered map,
        // every remote track plays from its url.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The file must still exist: an entry marked downloaded whose file is gone falls back to
        // the url.
        if (cache != null && item.isDownloadable() && cache.isCached(item.url)
                && new File(cache.getPath(item.url)).exists()) {
            return cache.getPath(item.url);
        }
        return null;
    }

    private void failTrack(String reason) {
        // Names the track by its title, or by its url when the title is null or empty.
        String name = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.url;
        broadcastError("Unable to play " + name + (reason != null ? ": " + reason : ""));
        stop();
    }

    private void stop() {
        releasePlayer();
        setState(State.STOPPED);
        stopSelf(lastStartId);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A replaced player, or a stop that came before preparation ended, makes this call do
        // nothing.
        if (mp == player && state == State.PREPARING) {
            mp.start();
            setState(State.PLAYING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same index from its beginning, whatever autoPlay is set to.
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            play(trackIndex);
            return;
        }
        // Without ALL_TRACKS or autoPlay, the service stops after each track.
        if (playlist != null && (mode == Playlist.RepeatMode.ALL_TRACKS || autoPlay)) {
            playlist.setCurrentIndex(trackIndex);
            // Wraps to the first track only with ALL_TRACKS.
            if (playlist.advance(Playlist.AdvanceReason.COMPLETION)) {
                play(playlist.getCurrentIndex());
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack("error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    // Milliseconds, or -1 when no track is prepared.
    public int getPosition() {
        // A player that is still preparing is not asked for its position.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    // Back to the start of the current track, which stays playing or paused.
    public void resetPlayback() {
        // A stopped or preparing service ignores this call and sends no POSITION_CHANGED.
        if (state == State.PLAYING || state == State.PAUSED) {
            player.seekTo(0);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", 0);
            broadcast(intent);
        }
    }

    // True while a track plays or is being prepared to play.
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    // True when the current track comes over the network.
    public boolean isStreaming() {
        // Assets, FILE items without an http or https url, and tracks playing from a cached copy
        // all count as local.
        return state != State.STOPPED && currentItem != null && cachedPath == null
                && (currentItem.kind.isStream() || currentItem.isDownloadable());
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // The playing track keeps its place when the new list holds it at its current index.
        if (newPlaylist != null && AudioItem.isSameTrack(newPlaylist.getCurrentItem(), currentItem)) {
            // For example, if the new list's current index is 4 and that item has the playing
            // track's url, trackIndex becomes 4, so next and previous step from the right place;
            // otherwise trackIndex keeps its old value.
            trackIndex = newPlaylist.getCurrentIndex();
        }
        playlist = newPlaylist;
        // Taking a new list clears the outdated mark.
        playlistOutdated = false;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the service's field applies only when there is no playlist
        // or the playlist has no mode.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places, so the mode outlasts a change of playlist.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Falls back to SEQUENTIAL when there is no playlist or it has no shuffle mode.
        return playlist != null && playlist.shuffleMode != null
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
