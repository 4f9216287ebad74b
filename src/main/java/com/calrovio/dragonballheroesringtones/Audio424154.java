/*
 * Runs a soundboard screen. It lists tracks in a RecyclerView and plays them through a bound audio
 * service. Each track can also be set as a ringtone, notification or alarm sound, shared,
 * downloaded, or opened in a track-info dialog. onCreate either builds the playlist from
 * string-array resources or asks the playlist manager service for a saved copy;
 * PlaylistManagerReceiver takes the manager's reply, swaps in the new list, syncs it with the
 * audio service and refreshes the adapter. onStart binds the audio and cache services and
 * registers local receivers, and onStop saves, unbinds and unregisters, so the service fields can
 * be null outside that window. Setting a sound is a two-step permission chain, system-settings
 * write access and then storage write access, carried through pendingRequestCode and
 * pendingTrackIndex.
 */
package com.calrovio.dragonballheroesringtones;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio424154 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean firstInstance = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Position of this class's name in the activity_000_classes resource array, found once in
     * onCreate. It stays -1 if the name is not listed. The share paths pass it to
     * ActivityNames.getName to get a fallback message when no track label is available.
     */
    int activityClassIndex = -1;
    /**
     * True when a saved playlist exists. onStop saves only when it is set and onRestart reloads
     * only when it is set. It survives recreation through the PlaylistIsExpandable instance-state
     * key.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true, otherwise null. Every spinner
     * call null-checks it because the menu may not be built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the refresh menu item existed; onCreateOptionsMenu
     * replays the start once the item is found, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it when a saved
     * playlist can be reloaded or re-expanded.
     */
    private boolean refreshNeeded;
    /**
     * Last text written to the track title view; it is saved and restored so an error message
     * survives rotation.
     */
    private String statusText;

    /**
     * The pair holds a sound-setting request across the asynchronous dialogs, the settings screen
     * and the permission callback. -1 in either field means nothing is pending, and each path that
     * ends a request resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept and reused by setRepeatMode, so repeated taps update one toast's text instead of
     * queuing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * Together with autoPlayTrackIndex, decides what starts once both the playlist and the service
     * are ready; whichever of onServiceConnected or updateListAdapter acts first clears it.
     */
    private boolean autoPlayFirstTrack;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause. onDestroy and onUserLeaveHint stop playback only while it is false.
     */
    private boolean retainingInstance;

    /**
     * Each flag gates both adding its context-menu entry and acting on the selection, so turning
     * one off hides the entry and also ignores a stale selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PodcastPlaybackMode playbackMode = PodcastPlaybackMode.STREAM;

    /**
     * Screen rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a rotation-driven pause from leaving the screen.
     */
    private int displayRotation = -1;

    private int customTextColor = -536870913;
    private int customBackgroundColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * The list shown on screen. It is replaced by the service's own instance in onServiceConnected
     * when the two match, and by the manager's list on load or expand broadcasts.
     */
    private Playlist playlist;

    /**
     * Stored on audioService.playerType and sent in PLAYER_TYPE extras, so the service can tell
     * which kind of screen gave the command.
     */
    private static final int PLAYER_TYPE_SOUNDBOARD = 1;

    /**
     * Lowercases the type name and appends a suffix, giving "soundboard_event".
     */
    static String getEventKey() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track and wraps it in the listening_to format string. For
     * example, title "Intro", album "Best", no artist, year "1999" gives "Intro (Best, 1999)". If
     * the item shows its URL, a space and the URL follow. With no title only the URL is used, and
     * with neither the label is empty before formatting.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses hold only the fields that are present, always in album, artist,
                // year order, with ", " only between fields that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    label = trackTitle + " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                } else {
                    label = trackTitle;
                }
                // The URL is appended only for items whose showsUrl() is true, and only after a
                // title, because the no-title branch already uses the URL alone.
                if (item.showsUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.url;
                }
            } else {
                // With no title, the URL becomes the whole label; a null or empty URL leaves the
                // label empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    // Permission requests

    static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * The three request codes (1, 2, 3) double as sound-type selectors, both here and in
     * onRequestPermissionsResult, so each must stay distinct and map to exactly one
     * RingtoneManager type.
     */
    static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * The second step of setting a sound. If storage write access is already granted, it calls
     * setAsSound at once and clears the pending pair. If a rationale is due, a confirm dialog asks
     * first, and OK then launches the system request. Otherwise the system request runs directly.
     * Requests that go to the system finish in onRequestPermissionsResult, which reads the pending
     * pair stored here.
     */
    private void requestWriteStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and Cancel share this listener, because showConfirmDialog
                                // passes one handler to both buttons, so the button id picks the
                                // branch. Any button other than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio424154.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or an outside tap dismisses without a button, so the pending
                            // request is dropped here too.
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unknown request code matches no case, so nothing is set, but the pending pair is
            // still cleared below.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast,
        // handled in PlaylistManagerReceiver; a not-loaded reply falls back to expandPlaylist.
        Intent loadIntent = new Intent("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.action.LOAD",
                null, this, Audio424154_PlaylistManager.class);
        loadIntent.putExtra("com.sampledev.dragonballheroesringtones.PlaylistManager.extra.FILENAME",
                "Audio424154_playlist.json");
        loadIntent.putExtra("com.sampledev.dragonballheroesringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog reads. When a non-default stream status is
     * present, the title gets two line breaks and the status description, and the stream block
     * lists online state, current/unique listeners, peak, max and bitrate, one per line. Otherwise
     * the block is empty, so its section is hidden. Artist, album and year are always cleared,
     * which hides those sections for every track.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus status) {
        String shoutcast;
        if (status != null && status != StreamStatus.getDefault()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = status.getDescription().length() > 0
                    ? item.title + separator + separator + status.getDescription() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(status.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, status.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, status.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, status.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Listener callback for stream metadata. It clears the task and pending item first so
     * onSaveInstanceState no longer saves a finished request. The dialog work is posted to the
     * handler built on the main thread, so it runs on the UI thread whatever thread delivers the
     * callback.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not only dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) rebuilds it and onPrepareDialog starts a fresh
                    // fetch.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, status);
                    // Scroll resets to the top for new info; only a restored dialog keeps a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the shown playlist, then stores its enum name in the
     * named preferences that getRepeatMode reads. commit() writes synchronously, so a following
     * getRepeatMode already sees the new value. The toast shows only for a non-empty message; the
     * options-menu path passes null and stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences =
                getSharedPreferences("com.sampledev.dragonballheroesringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREF_REPEAT_MODE, mode.name());
                preferencesEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Passes the same listener to OK and Cancel, so callers must switch on the button id.
     * Dismissal without a button goes to cancelHandler.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener handler,
                                   final DialogInterface.OnCancelListener cancelHandler) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Track whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved as a parcelable, so onCreate can restore the fetch after recreation.
     */
    private AudioItem pendingTrackInfoItem;

    boolean showingTrackInfo;
    /**
     * URL of the last stream whose metadata came back empty or default. It is written from a task
     * callback, and volatile makes that write visible to the UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * Returns false for null and for the URL that last failed, so DIALOG_PROGRESS skips a repeat
     * network fetch for a stream that already failed and shows default info instead.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Vertical offset of the track-info scroll view. onSaveInstanceState captures it and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;

    /**
     * Ids used with showDialog, onCreateDialog and onPrepareDialog. The Activity caches the dialog
     * for each id until removeDialog is called.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Moves the seek bar and time text to the service position. A position of -1 means no
     * position, so the text shows "0:00". The runnable re-posts itself every 1000 ms on the seek
     * bar only while the service is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use and caches it; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Maps the cache key to a file through the bound cache service and checks that the file
     * exists. It returns false when the service is unbound or the path is null or empty. It
     * touches the file system, so the background cache task is where it is called.
     */
    private boolean cacheFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getItemPath(filePath)).exists();
    }

    /**
     * True only when the service is bound and its current playlist matches the one shown. The
     * transport and broadcast code use it to decide whether a command goes to the service or stays
     * local.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getCurrentPlaylist());
    }

    /**
     * Sends the pause action only when the service is playing this list and the position is
     * playable. Autoplay is turned off first so the service does not start another track. It
     * returns whether the command was sent.
     */
    private boolean doContextItemPause(int position) {
        boolean handled = false;
        if (audioService != null && playlist != null) {
            boolean playing = (playlist.matches(audioService.getCurrentPlaylist()) &&
                    playlist.isPlayableAt(position));
            if (playing) {
                handled = true;
                audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        }
        return handled;
    }

    /**
     * Same guards as pause, sending the stop action instead.
     */
    private boolean doContextItemStop(int position) {
        boolean handled = false;
        if (audioService != null && playlist != null) {
            boolean playing = (playlist.matches(audioService.getCurrentPlaylist()) &&
                    playlist.isPlayableAt(position));
            if (playing) {
                handled = true;
                audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        return handled;
    }

    /**
     * Rewinds a track. If the service is playing this list at that position, playback resets and
     * the cached progress goes to 0. Otherwise only the cached progress is cleared, and this needs
     * the cache service. It reports handled only after the adapter is told to redraw.
     */
    private boolean doSeekToStart(int position) {
        boolean handled = false;
        if (audioService != null && playlist != null) {
            boolean clearCacheProgress = false;
            boolean playing = (playlist.matches(audioService.getCurrentPlaylist()) &&
                    playlist.isPlayableAt(position));
            if (playing) {
                audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                audioService.setAutoPlay(false);
                audioService.resetPlayback();
                if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                }
                clearCacheProgress = true;
            } else if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                clearCacheProgress = true;
            }
            if (clearCacheProgress) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Only downloadable, non-stream items are queued. A bound cache service is called directly;
     * otherwise a DOWNLOAD intent starts the service with autoplay off. It returns false for
     * streams, a missing item or no playlist.
     */
    private boolean doDownload(int position) {
        boolean handled = false;
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                if (item.isDownloadable() && !item.kind.isStream()) {
                    handled = true;
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item.url);
                    } else {
                        Intent downloadIntent =
                                new Intent("com.example.dragonballheroesringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.dragonballheroesringtones.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.example.dragonballheroesringtones.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Needs the bound cache service, because it reads the cache map for status. Only QUEUED or
     * DOWNLOADING items are cancelled, through a CANCEL intent to FileDownloader carrying the URL,
     * the current time and the current cache file name.
     */
    private boolean doCancelDownload(int position) {
        boolean handled = false;
        if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String url = item.url;
                if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                    CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(url);
                    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.example.dragonballheroesringtones.FileDownloader.action.CANCEL",
                                null, audioCacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.example.dragonballheroesringtones.extra.FROM_URI", url);
                        cancelIntent.putExtra("com.example.dragonballheroesringtones.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        cancelIntent.putExtra("com.example.dragonballheroesringtones.extra.AUDIO_CACHE_FILENAME",
                                audioCacheService.currentFile);
                        audioCacheService.startService(cancelIntent);
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Deletes the cached copy of the track, either directly or through a DELETE intent when the
     * cache service is not bound. Any non-null item counts as handled.
     */
    private boolean doDelete(int position) {
        boolean handled = false;
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(item.url);
                    handled = true;
                } else {
                    Intent deleteIntent =
                            new Intent("com.example.dragonballheroesringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.example.dragonballheroesringtones.extra.FROM_URI", item.url);
                    startService(deleteIntent);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Returns true when the download with autoplay was started.
     */
    private boolean doPlayAndDownload(int position) {
        // Builds a play intent for this track and wraps it in a PendingIntent. It also embeds a
        // second PendingIntent that reloads this screen's saved playlist, so the service can
        // rebuild the list. The two use separate RequestCodes.next() values so they stay distinct
        // PendingIntents. The play intent is then given to the cache download, directly or through
        // the AUTOPLAY_INTENT extra. If no PendingIntent is created, a toast reports the failure
        // and the method returns false.
        boolean handled = false;
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                if (item.isDownloadable() && !item.kind.isStream()) {
                    int requestCode = RequestCodes.next();
                    String track = item.title;
                    Intent playIntent =
                        new Intent("com.sampledev.dragonballheroesringtones.audio.action.PLAY", null, this,
                                AudioService.class);
                    playIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.PLAYER_TYPE",
                            PLAYER_TYPE_SOUNDBOARD);
                    if (playlist != null) {
                        playIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.PLAYLIST_ID",
                                playlist.id);
                    }
                    playIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio424154_PlaylistManager.getActionPrefix());
                    if (track != null && !track.isEmpty()) {
                        playIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.TITLE", track);
                    }
                    Intent loadIntent =
                            Audio424154_PlaylistManager.createLoadIntent(
                                    this, "Audio424154_playlist.json");
                    playIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url, false, true,
                                    playPendingIntent);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.example.dragonballheroesringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.dragonballheroesringtones.extra.FROM_URI",
                                    item.url);
                            downloadIntent.putExtra("com.example.dragonballheroesringtones.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.dragonballheroesringtones.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        handled = true;
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Moves the list cursor first, then reads the item from the adapter's playlist. It plays only
     * when that item exists and the service is bound. The service gets this list and a PLAY action
     * with the track index. Clearing trackTitleView makes the next setStatusText look the view up
     * again. A bind is requested if none is active.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
            audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Always returns true. If system settings are already writable it goes straight to the storage
     * step; otherwise it first asks for settings access, and onActivityResult resumes the chain.
     */
    private boolean doContextItemRingtone(int position) {
        boolean handled = false;
        if (canWriteSettings()) {
            requestWriteStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
            handled = true;
        }
        else {
            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
            handled = true;
        }
        return handled;
    }

    /**
     * Same two-step chain as the ringtone entry, using the notification request code.
     */
    private boolean doContextItemNotification(int position) {
        boolean handled = false;
        if (canWriteSettings()) {
            requestWriteStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
            handled = true;
        }
        else {
            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
            handled = true;
        }
        return handled;
    }

    /**
     * Same two-step chain, using the alarm request code.
     */
    private boolean doContextItemAlarm(int position) {
        boolean handled = false;
        if (canWriteSettings()) {
            requestWriteStoragePermission(REQUEST_WRITE_STORAGE_ALARM, position);
            handled = true;
        }
        else {
            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, position);
            handled = true;
        }
        return handled;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    public static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The first step of setting a sound. It stores the pending pair, then asks for confirmation.
     * OK opens the system write-settings screen for this package; Cancel or dismissal drops the
     * request. The chain resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:" + getPackageName());
                                intent.setData(uri);
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) there is no runtime settings grant, so settings count as writable; from M
     * on, the system answer is returned.
     */
    @SuppressLint("InlinedApi")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Caches the text in statusText for instance-state saving, then writes it to the title view,
     * looking the view up on first use.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True when the device has a phone radio; PHONE_TYPE_NONE means it has none. A missing
     * TelephonyManager counts as having one. The result hides the ringtone menu entry and blocks
     * the ringtone type in setAsSound.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasCellularPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasCellularPhone = true;
        }
        return hasCellularPhone;
    }

    /**
     * If the menu item does not exist yet, progressPending stays true and onCreateOptionsMenu
     * calls this again once the item is found.
     */
    private void startRefreshSpinner() {
        progressPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a later menu build does not restart the
     * spinner.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a stream, and that a ringtone request comes from a device
     * with a phone. The first failure shows a toast. When all pass, SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type; its result comes back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(final int trackIndex, final int type) {
        boolean hasExtStg = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExtStg) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.kind.isStream()) {
                        // Notification and alarm sounds pass on any device; only the ringtone type
                        // needs a phone radio.
                        if (hasCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.sampledev.dragonballheroesringtones.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra(
                                    "com.sampledev.dragonballheroesringtones.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.sampledev.dragonballheroesringtones.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Shares the selected track's label as plain text through ACTION_SEND. A missing playlist or
     * item shows a toast and returns false. The activity-name message is a fallback for an empty
     * label.
     */
    private boolean doContextItemShare(int position) {
        boolean handled = false;
        String message = "";
        Intent intent = null;
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                handled = true;
                message = buildTrackLabel(item);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (handled) {
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ActivityNames.getName(Audio424154.this, activityClassIndex));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        }
        if (intent != null) {
            startActivity(intent);
        }
        return handled;
    }

    /**
     * The manager takes the playlist from a static holder, so setPlaylist must run before
     * startService, or the SAVE would use whatever list was set before.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.action.SAVE",
                null, this, Audio424154_PlaylistManager.class);
        saveIntent.putExtra("com.sampledev.dragonballheroesringtones.PlaylistManager.extra.FILENAME",
                "Audio424154_playlist.json");
        Audio424154_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist shell (key, origin, current modes, class name) and passes it
     * through the static holder. The SAVE_AFTER_EXPANDING extra has the manager save the filled
     * list, and PLAYLIST_EXPANDED reports the result. The resource ids of the four track arrays
     * let the manager fill in tracks. The spinner started here stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio424154_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio424154/playlist_854229_731979_424154";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio424154_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.sampledev.dragonballheroesringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio424154_track_files);
        expandIntent.putExtra("com.sampledev.dragonballheroesringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio424154_track_titles);
        expandIntent.putExtra("com.sampledev.dragonballheroesringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio424154_track_descriptions);
        expandIntent.putExtra("com.sampledev.dragonballheroesringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio424154_track_types);
        expandIntent.putExtra("com.sampledev.dragonballheroesringtones.PlaylistManager.extra.FILENAME",
                "Audio424154_playlist.json");
        expandIntent.putExtra("com.sampledev.dragonballheroesringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and later swaps its playlist, then restores the saved scroll index
     * (default 0). An explicit autoplay index wins over autoPlayFirstTrack. Playback starts only
     * if the service is stopped, or paused on a different list, so a paused track from this list
     * is not restarted. Both flags clear either way, so autoplay fires at most once.
     */
    void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position, if available.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listViewIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listViewIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean loadedIsCurrentList =
                            playlist.matches(audioService.getCurrentPlaylist());
                    if (audioService.isStopped() ||
                    (audioService.isPaused() && !loadedIsCurrentList)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    boolean loadedIsCurrentList =
                            playlist.matches(audioService.getCurrentPlaylist());
                    if (audioService.isStopped() ||
                    (audioService.isPaused() && !loadedIsCurrentList)) {
                        playTrackAt(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * position when the service already plays an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless the service is bound and a list is given. If the service has no
        // current playlist, the new list is handed over with no index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getCurrentPlaylist();
            if (currentPlaylist != null) {
                Playlist.initialize();
                Playlist shown = playlist;
                boolean samePlaylist;
                // The same reference counts as the same list. Otherwise the list is the same only
                // if all ten fields match by EqualityUtils: origin, id, both repeat modes, folder,
                // shuffle mode, both timestamps, tracks and class name.
                if (shown != currentPlaylist) {
                    if (shown instanceof Playlist) {
                        samePlaylist =
                            EqualityUtils.areEqual(currentPlaylist.origin, shown.origin) &&
                            EqualityUtils.areEqual(currentPlaylist.id, shown.id) &&
                            EqualityUtils.areEqual(currentPlaylist.initialRepeatMode, shown.initialRepeatMode) &&
                            EqualityUtils.areEqual(currentPlaylist.folder, shown.folder) &&
                            EqualityUtils.areEqual(currentPlaylist.shuffleMode, shown.shuffleMode) &&
                            EqualityUtils.areEqual(currentPlaylist.loadedAt, shown.loadedAt) &&
                            EqualityUtils.areEqual(currentPlaylist.repeatMode, shown.repeatMode) &&
                            EqualityUtils.areEqual(currentPlaylist.savedAt, shown.savedAt) &&
                            EqualityUtils.areEqual(currentPlaylist.tracks, shown.tracks) &&
                            EqualityUtils.areEqual(currentPlaylist.className, shown.className);
                    } else {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = true;
                }

                // If the lists differ and the service's list does not match the new one, the
                // method returns without handing the new list to the service.
                if (!samePlaylist) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Try to match the current track between the lists.
                    int index = currentPlaylist.getCurrentIndex();
                    // The current index is trusted only if the new list's item at that index is the
                    // track the service is actually playing. Otherwise the track is searched for in
                    // the new list, first by equality and then by a case-insensitive URL match.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Fallback: a case-insensitive URL match. For example, if the service
                            // plays index 3 and the new list has a track inserted at the front,
                            // the item at 3 differs, and the equality search finds it at 4. If
                            // neither search matches, index stays -1, isValidIndex rejects it, and
                            // the list's own current index is left alone.
                            if (index == -1) {
                                String url = item.url;
                                if (newPlaylist.tracks != null && url != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    // The same list takes the service's own track index.
                    newPlaylist.currentIndex = audioService.getTrackIndex();
                }
            }
            // Reached when the service had no list, when the lists are equal, or when the new list
            // matched the service's current one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
        }
    }

    /**
     * Action of the bind intent sent to SoundboardService in onStart.
     */
    static final String ACTION_START = "com.sampledev.dragonballheroesringtones.soundboard.action.START";

    // SharedPreferences

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * REPEAT_MODE lives in the named shared preferences file, while listIndex lives in this
     * activity's private getPreferences file.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Track to play on arrival, read from the AutoPlayTrack intent extra. -1 means none. It is
     * consumed once by onServiceConnected or updateListAdapter.
     */
    private int autoPlayTrackIndex = -1;

    private AudioService audioService;

    /**
     * serviceBound becomes true only when the connection arrives. serviceBindRequested blocks a
     * second bindService in the gap between the request and the connection. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private BaseMetadataTask serviceLoadTask;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private CacheRefreshTask cacheRefreshTask;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    private boolean titleBlinkVisible = false;

    /**
     * Each tick toggles the time view between visible and invisible, then flips the flag, so
     * successive ticks alternate and make the time blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Saves the first fully visible row so updateListAdapter can scroll back to it. NO_POSITION
     * (-1), returned when no row is fully visible, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the list's current index, or 0 without a playlist, together with the
            // player type.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.PLAYER_TYPE",
                            PLAYER_TYPE_SOUNDBOARD);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service plays this list, it moves to the previous track. Otherwise only
                // the list's own cursor moves, and the adapter redraws so the highlight follows.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it owns this list, otherwise
                // the local cursor advances with a MANUAL reason.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String status;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles the stored repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the track position as the menu item id and the action as the group id, Menu.FIRST
     * (1) through Menu.FIRST + 3 for ringtone, notification, alarm and share.
     * onContextItemSelected decodes both. The ringtone entry appears only on devices with a phone
     * radio. An invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track position back from the item id and dispatches on the group id. Groups 1 to 4
     * re-check their enable flag. Groups 6 and 11 to 19 map to track info, play with download,
     * download, cancel download, play, pause, stop, seek to start and delete. An id of -1 or an
     * unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case Menu.FIRST:
                    if (ringtoneMenuEnabled) {
                        doContextItemRingtone(position);
                    }
                    break;
                case Menu.FIRST + 1:
                    if (notificationMenuEnabled) {
                        doContextItemNotification(position);
                    }
                    break;
                case Menu.FIRST + 2:
                    if (alarmMenuEnabled) {
                        doContextItemAlarm(position);
                    }
                    break;
                case Menu.FIRST + 3:
                    if (shareMenuEnabled) {
                        doContextItemShare(position);
                    }
                    break;
                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.kind.isStream();
                            pendingTrackInfoItem = selected;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    if (doPlayAndDownload(position)) {
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case 12:
                    doDownload(position);
                    break;
                case 13:
                    doCancelDownload(position);
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    doContextItemPause(position);
                    break;
                case 17:
                    doContextItemStop(position);
                    break;
                case 18:
                    doSeekToStart(position);
                    break;
                case 19:
                    doDelete(position);
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds each dialog once; the Activity reuses it until removeDialog. Closing the info dialog
     * by OK or cancel clears showingTrackInfo, so it is not restored after recreation. Cancelling
     * the progress dialog cancels the running task, drops the pending item and removes the dialog
     * so the next request rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including restores. For track info, each section (title, artist,
     * album, year, stream status, description) is filled from its field. An empty field hides the
     * section's heading, divider and text with GONE. The title falls back to a "no title" string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String value =
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(value);
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View detailsHeader = trackInfoView.findViewById(R.id.description_heading);
                    View detailsDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView detailsView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (detailsHeader != null) {
                            detailsHeader.setVisibility(View.VISIBLE);
                        }
                        if (detailsDivider != null) {
                            detailsDivider.setVisibility(View.VISIBLE);
                        }
                        if (detailsView != null) {
                            detailsView.setText(trackInfoDescription);
                            detailsView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout has measured the text;
                                // scrolling earlier could be clamped to the top.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (detailsHeader != null) {
                            detailsHeader.setVisibility(View.GONE);
                        }
                        if (detailsDivider != null) {
                            detailsDivider.setVisibility(View.GONE);
                        }
                        if (detailsView != null) {
                            detailsView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Starts the fetch for the pending item, chosen by source. A stream uses the
                // stream metadata task unless its URL failed before, in which case default info
                // shows at once. An asset opens a file descriptor. Anything else reads the file by
                // URL.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.kind.isStream()) {
                        if (isNewUrl(item.url)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                public void onTrackInfoCompleted(AudioItem completedItem,
                                                                 StreamStatus status)
                                {
                                    // A missing or default status records the URL as failed, so
                                    // the next request for the same stream skips the network.
                                    if (status == null || status == StreamStatus.getDefault()) {
                                        lastFailedUrl = item.url;
                                    }
                                    showTrackInfo(item, status);
                                }
                                public void onTrackInfoCancelled(AudioItem cancelledItem) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                }
                            };
                            ShoutcastMetadataTask task =
                                    new ShoutcastMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamStatus.getDefault());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Clears task state, then posts the same dialog switch as showTrackInfo,
                        // without the failed-URL handling, which only applies to streams.
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfoCompleted(AudioItem completedItem, StreamStatus status) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            fillTrackInfo(item, status);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void onTrackInfoCancelled(AudioItem cancelledItem) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task =
                                    new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetFilePath = item.url;
                                // Asset paths are relative to the playlist folder: folder "sounds"
                                // and URL "a.mp3" give "sounds/a.mp3"; an empty or null folder
                                // leaves the URL unchanged.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilePath = folder + "/" + assetFilePath;
                                }
                                AssetFileDescriptor descriptor =
                                        getAssets().openFd(assetFilePath);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task =
                                    new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored name matches no constant. The fallback chain below runs only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.sampledev.dragonballheroesringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            String prefName = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(prefName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Only the write-settings request is handled. Whether access was granted comes from
     * canWriteSettings, not from resultCode. When access was granted and both pending values are
     * set, the chain continues to the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    requestWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each storage request code maps to its sound type. An empty grantResults array, as after an
     * interrupted request, counts as denied. The pending pair is cleared afterwards for every
     * code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Pins share to the action bar with its icon, or removes it. The refresh item stays only when
     * refreshNeeded is set, and a spinner start requested earlier is replayed now. The base
     * class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateListAdapter restores it
                // when the expanded list arrives.
                saveListIndex();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The message prefers the service's current title, skipping the no_track
                // placeholder, plus the URL when the item shows it. Next comes the label of the
                // list's current item, and last the activity name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getTitle();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildTrackLabel(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityNames.getName(Audio424154.this, activityClassIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            // The three repeat items do nothing without a playlist, so they fall through to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Checks the repeat submenu entry matching the stored mode; any mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(checkedId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio424154_activity_title);

        // The fixed-size flag lets the RecyclerView skip re-measuring itself when the adapter's
        // contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Builds "package." plus each listed name and compares it with this class's full name. For
        // example, entry "Audio424154" in package "p" gives "p.Audio424154". The first match sets
        // the index.
        if (activityClassIndex == -1) {
            String[] activityClassNames =
                    getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            String activityClassNamePrefix = getPackageName() + ".";
            for (int i = 0, n = activityClassNames.length; i < n; i++) {
                String className = activityClassNamePrefix + activityClassNames[i];
                if (activityClassName.equals(className)) {
                    activityClassIndex = i;
                    break;
                }
            }
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info state. A pending fetch counts as a restore even if no dialog was
        // showing, which later forces a zero max age on the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // If the manager is already expanding, no new request starts; the broadcast will deliver
        // the list, and the spinner shows while it loads or expands. Otherwise a saved playlist is
        // loaded asynchronously, or, with none saved, a list is built from resources at once and
        // shown.
        boolean isExpanding = Audio424154_PlaylistManager.isExpanding(this);
        if (!isExpanding) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before
                // widening to long. A track-info dialog that is showing or being restored forces 0
                // instead.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.key = "Audio424154/playlist_854229_731979_424154";
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources resources = getResources();
                builder.setTrackLists(resources.getStringArray(R.array.Audio424154_track_files),
                        resources.getStringArray(R.array.Audio424154_track_titles),
                        resources.getStringArray(R.array.Audio424154_track_descriptions),
                        resources.getStringArray(R.array.Audio424154_track_types));
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                updateListAdapter();
            }
        } else {
            // Only a fresh start, with no saved state, recomputes these flags; a restore keeps the
            // saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                refreshNeeded = playlistExpandable;
            }
            boolean loadingOrExpanding =
                Audio424154_PlaylistManager.isLoadingOrExpanding(this);
            if (loadingOrExpanding) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adView);

        // The starting rotation is recorded for the comparison in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout once the base class signals a delayed load.
        super.onDelayedAdLoad();
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the soundboard service with ACTION_START and the player type, and binds the cache
     * service unless already bound. Each receiver is registered only when its field is null, and
     * onStop nulls the fields, so each start registers at most once and each stop unregisters.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!(serviceBound) && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent =
                    new Intent(Audio424154.ACTION_START, null, this, SoundboardService.class);
            startIntent.putExtra("com.sampledev.dragonballheroesringtones.extra.PLAYER_TYPE",
                    PLAYER_TYPE_SOUNDBOARD);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.dragonballheroesringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.sampledev.dragonballheroesringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampledev.dragonballheroesringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampledev.dragonballheroesringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampledev.dragonballheroesringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sampledev.dragonballheroesringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampledev.dragonballheroesringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Resumes ads, then re-syncs a reloadable playlist from the manager's last status: EXPANDED
     * expands again, and SAVED loads with a one-day max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistManagerStatus status =
                Audio424154_PlaylistManager.loadStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
        }
    }

    /**
     * Saves the list unless the manager is already saving or expanding, then cancels the cache
     * refresh, unbinds both services and unregisters the receivers. Cached views are dropped, so
     * the next setStatusText looks them up again, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio424154_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Stops playback when the screen pauses while playing, unless the rotation has changed. For
     * example, portrait 0 to landscape 1 keeps playing through the rotation, while leaving at the
     * same rotation stops it. The list position is saved, and retainingInstance resets to its
     * default.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Stop only when the pause is not caused by a rotation.
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Stops playback unless the instance is being retained across a configuration change, cancels
     * any metadata fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Called when the user leaves, for example with Home; playing audio stops unless a
     * configuration change is retaining the instance.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change, so onDestroy and onUserLeaveHint leave
        // playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys match the reads in onCreate. The scroll offset is read live from the open dialog,
        // so rotation keeps the reading position.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio424154_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch color; the last valid color is kept.
        if (color != -1) {
            toolbarSwatchColor = color;
        }
    }

    /**
     * The service runs in this process, so the binder hands out the service object itself. If the
     * service has no list, or an empty one, it gets ours with autoplay off. If its list matches
     * ours, the screen adopts the service's instance, so both share one current index. Any queued
     * autoplay then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service runs in our own process, so the binder gives direct access to it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else
                if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Switches the cache service to the shared index file. With no map loaded, the shared file is
     * set directly. A different non-empty file is saved and closed first. The activity's own cache
     * file is then merged into the shared index and deleted by AudioCacheLoader, unless it is
     * marked not found or is already current.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service runs in our own process, so the binder gives direct access to it.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Switch to the shared cache index, saving the previously loaded one first.
            String sharedFilename = "audio_cache.dat";
            if (sharedFilename.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!sharedFilename.equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile(sharedFilename, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.closeCache(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile(sharedFilename, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(sharedFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared index.
            String filename = "Audio424154_cache.dat";
            if (filename.length() > 0
                    && !AudioCacheService.isMarkedNotFound(audioCacheService, filename)
                    && !filename.equals(audioCacheService.currentFile)) {
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.dragonballheroesringtones.extra.FILENAME", filename);
                loadIntent.putExtra("com.example.dragonballheroesringtones.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadIntent);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceLoadTask = null;
        }
    };

    /**
     * Reconciles cache entries with the files on storage and the playback state, off the main
     * thread, and returns whether any entry changed; onPostExecute then redraws the list. It reads
     * the activity field, which must point at this activity before execute, and checks for
     * cancellation at each track.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        Audio424154 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null &&
            activity.audioCacheService != null) {
                String state =
                    Environment.getExternalStorageState();
                boolean externalMediaAvailable = false;
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                {
                    externalMediaAvailable = true;
                }
                boolean networkAvailable =
                    ConnectivityHelper.isConnected();

                if (activity.audioService != null) {
                    boolean loadedIsCurrentList =
                        activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    AudioItem currentItem;
                    if (loadedIsCurrentList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.getEmpty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                            activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentContainsItem = false;
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                // Both URLs are normalized and compared case-insensitively, so
                                // small differences in spelling still match the playing track.
                                String normalizedScreenUrl = AudioItem.normalizeUrl(item.url);
                                String normalizedCurrentUrl = AudioItem.normalizeUrl(currentItem.url);
                                currentContainsItem =
                                    normalizedScreenUrl.equalsIgnoreCase(normalizedCurrentUrl);
                            }

                            if (activity.audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);
                                // For entries not flagged not-found, a DOWNLOADED entry whose file
                                // still exists is flagged available; if the file is gone or
                                // storage is unavailable, its status resets to NONE so it shows as
                                // not downloaded.
                                if (!cacheItem.notFound) {
                                    CacheItem.CacheStatus status = cacheItem.status;
                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (externalMediaAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    // Entries flagged not-found lose their flag only when the file
                                    // is missing or storage is unavailable.
                                    if (!(externalMediaAvailable && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With a network connection, QUEUED downloadable non-stream items
                                // are queued again, so pending downloads resume.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else {
                                    // A PLAYING or STREAMING status left on a track that is not
                                    // the service's current track of this list is reset to
                                    // STOPPED.
                                    boolean playingOrStreaming =
                                        status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING;
                                    if (playingOrStreaming &&
                                        !(loadedIsCurrentList && currentContainsItem))
                                    {
                                        // The track is no longer the one being played.
                                        activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track of this list is marked STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped service
                            // leaves its status unchanged.
                            if (loadedIsCurrentList) {
                                if (currentContainsItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheStatus.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run; play states are
                    // left as they are.
                    int count =
                        activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                        activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);
                                if (!cacheItem.notFound) {
                                    CacheItem.CacheStatus status = cacheItem.status;
                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (externalMediaAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    if (!(externalMediaAvailable && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skips the redraw if cancelled, if nothing changed, or if the view is gone.
            if (!isCancelled() && changed &&
            activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Handles replies from the playlist manager. On a loaded or expanded list it keeps the current
     * repeat and shuffle modes, syncs the service, rebuilds the adapter, and in the loaded case
     * writes the list back through savePlaylist. A not-loaded reply falls back to expanding from
     * resources. An expand error stops the spinner; valueOf throws on an unknown status name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentList = false;
            if ("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Checked before the playlist field is replaced, so the comparison is against the
                // list that was on screen.
                if (audioService != null &&
                    (audioService.getCurrentPlaylist() == null ||
                    audioService.getCurrentPlaylist().matches(playlist))) {
                    isCurrentList = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio424154_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    savePlaylist();

                    // When the service had no list or was playing the old one, it is given the new
                    // list even if syncServicePlaylist returned early.
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    }
                }
            } else if ("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null &&
                    (audioService.getCurrentPlaylist() == null ||
                    audioService.getCurrentPlaylist().matches(playlist))) {
                    isCurrentList = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio424154_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_SOUNDBOARD;
                    }
                }
                // The spinner stops after an expand reply, even when the manager returned no list.
                stopRefreshSpinner();
            } else if ("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.sampledev.dragonballheroesringtones.Audio424154.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.sampledev.dragonballheroesringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistManagerStatus status =
                        PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.dragonballheroesringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sampledev.dragonballheroesringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service's current list is the one shown. A state change
     * redraws the rows, a position change moves the seek bar and time text, and an error message
     * replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentList = isPlayingPlaylist();
            if (isCurrentList) {
                if ("com.sampledev.dragonballheroesringtones.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.sampledev.dragonballheroesringtones.extra.STATE");
                    intent.getIntExtra("com.sampledev.dragonballheroesringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.sampledev.dragonballheroesringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.sampledev.dragonballheroesringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else if ("com.sampledev.dragonballheroesringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("com.sampledev.dragonballheroesringtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.sampledev.dragonballheroesringtones.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.sampledev.dragonballheroesringtones.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

}
