/*
 * Holds a playlist's metadata, its track list and the current index, with navigation that follows
 * the repeat mode. PlaylistBuilder assembles a new playlist from parallel arrays of track data and
 * can be cancelled from another thread while it runs; PlaylistStore writes a playlist as JSON and
 * reads one back from an app-private file. A saved playlist is restored by calling
 * PlaylistStore.load and then passing the store to the Playlist constructor, which copies its
 * fields and stamps the load time.
 */
package com.calrovio.dragonballheroesringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current position and repeat and shuffle modes. Its id is the
 * key "folder/name"; the folder part is the asset folder of its bundled tracks.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistOrigin {MANUAL}

    public enum AdvanceReason {MANUAL, COMPLETION}

    String id;
    String name;
    String title;
    String description;
    String subtitle;
    String imageName;
    PlaylistOrigin origin;
    RepeatMode initialRepeatMode;
    String folder;
    ShuffleMode shuffleMode;
    /**
     * Set only by the store constructor and never written to JSON, unlike savedAt.
     */
    long loadedAt;
    RepeatMode repeatMode;
    long savedAt;
    List<AudioItem> tracks = new ArrayList<>();
    String className;
    /**
     * -1 means no current track; build sets 0 when there is at least one track.
     */
    int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that the store has read, loaded now.
     */
    Playlist(PlaylistStore store, Context context) {
        // The store must already hold a playlist, from load or its constructor; the track list is
        // copied, so later edits to either list stay separate, while the AudioItem objects are
        // shared.
        copyFrom(store.playlist);
        loadedAt = System.currentTimeMillis();
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        description = other.description;
        subtitle = other.subtitle;
        imageName = other.imageName;
        origin = other.origin;
        initialRepeatMode = other.initialRepeatMode;
        folder = other.folder;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        savedAt = other.savedAt;
        tracks = new ArrayList<>(other.tracks);
        className = other.className;
        currentIndex = other.currentIndex;
    }

    /**
     * Calling it loads and initializes the class, its enums included, before playlists are
     * compared.
     */
    static void initialize() {
    }

    /**
     * True when the activity has a saved playlist file, "&lt;activity simple name&gt;_playlist.json".
     */
    static boolean hasSaved(Context context) {
        // The name comes from the simple name of the given context's class, so a context of class
        // MainActivity checks "MainActivity_playlist.json" in the app's private files directory.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Two playlists match when they have the same id, whatever their tracks and positions.
     */
    boolean matches(Playlist other) {
        // Null ids match each other, so two playlists without ids count as the same one.
        return other != null && EqualityUtils.areEqual(id, other.id);
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * A track with a null or empty url, or an index out of range, is not playable.
     */
    boolean isPlayableAt(int index) {
        AudioItem item = getItem(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing, so getCurrentItem
        // returns null while no track is current.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // No range check here; an out-of-range index makes getCurrentItem return null until the
        // index is moved.
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track. At the last track it wraps to the first only when all tracks
     * repeat; otherwise it stays and returns false.
     */
    boolean advance(AdvanceReason reason) {
        // Example with 3 tracks: index 1 moves to 2; at index 2 it moves to 0 under ALL_TRACKS and
        // otherwise stays at 2 and returns false. From -1 it moves to 0; an empty list never
        // moves.
        if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track, wrapping to the last one only when all tracks repeat.
     */
    boolean moveToPrevious() {
        // With 3 tracks under ALL_TRACKS, index 0 or -1 goes to 2; under OFF or ONE_TRACK it stays
        // and returns false.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
            currentIndex = tracks.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Collects settings and tracks on one thread while another may call cancel; a cancelled
     * builder stops adding tracks and build then returns null.
     */
    static class PlaylistBuilder {

        enum BuilderSource {RESOURCES}

        enum State {BEGINNING, BUILDING, FINISHED, CANCELLED}

        /**
         * When set, key overrides the constructor's id and also supplies the name and folder.
         */
        String key;
        PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        BuilderSource source;
        String title;
        String description;
        String subtitle;
        String imageName;
        /**
         * Volatile so a cancel from another thread is seen by the running addTracks loop and by
         * build.
         */
        volatile State state = State.BEGINNING;

        private String id;
        private String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(Context context) {
            // Only className is set here; id and name stay null, so key must be set before build.
            className = context.getClass().getName();
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistBuilder setTrackLists(String[] files, String[] titles, String[] descriptions,
                                      String[] types) {
            // Clears earlier tracks, so this replaces the list where addTracks appends to it.
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            state = State.BUILDING;
            // titles, descriptions and types must be at least as long as files, since the same
            // index reads all four; a cancel stops the loop before the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Kind.fromType(types[i])));
            }
            return this;
        }

        /**
         * The playlist, or null when the build was cancelled. A key "folder/name" gives the id,
         * the name and the asset folder.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Example: key "sounds/classic" gives id "sounds/classic", slash 6, name "classic" and
            // folder "sounds"; with no key and id "mix", slash is -1, so the name comes from the
            // constructor and the folder is "".
            playlist.id = key != null ? key : id;
            int slash = playlist.id.indexOf('/');
            playlist.name = key != null ? key.substring(slash + 1) : name;
            playlist.folder = slash >= 0 ? playlist.id.substring(0, slash) : "";
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.imageName = imageName;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The starting repeat mode is kept apart so repeatMode can change later while
            // initialRepeatMode stays as built.
            playlist.initialRepeatMode = repeatMode;
            playlist.className = className;
            // Copied so a reused builder does not change a playlist it has already built.
            playlist.tracks = new ArrayList<>(tracks);
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            state = State.FINISHED;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON.
     */
    static class PlaylistStore {

        enum State {BEGINNING, WRITING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile so a cancel set from another thread stops the read loop in load.
         */
        volatile State state = State.BEGINNING;
        long lastModified;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file. A missing file throws FileNotFoundException, an unreadable
         * one IOException.
         */
        void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(filename);
            }
            lastModified = file.lastModified();
            try (InputStream in = new FileInputStream(file)) {
                // The whole file goes into one array sized by its length; the loop repeats because
                // read may return fewer bytes than asked.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length && !isCancelled()) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
                // A cancelled read leaves playlist and state as they were, neither FINISHED nor
                // FAILED.
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8)));
                    state = State.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                // Malformed JSON, unknown enum names and the other caught runtime errors all
                // surface as one IOException with state FAILED; I/O errors while reading the file
                // propagate without changing state.
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        void write(DataOutputStream out) throws IOException {
            // savedAt is stamped on the playlist itself before it is serialised, so the object in
            // memory and the file agree; the stream is left open for the caller.
            playlist.savedAt = System.currentTimeMillis();
            try {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * The enum fields must be non-null, since their names are written.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("kind", item.kind.name()));
            }
            // org.json drops a key whose value is null, so unset strings are simply absent and
            // fromJson reads them back as null.
            return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("description", p.description).put("subtitle", p.subtitle)
                    .put("imageName", p.imageName).put("origin", p.origin.name())
                    .put("initialRepeatMode", p.initialRepeatMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("folder", p.folder).put("className", p.className)
                    .put("currentIndex", p.currentIndex).put("savedAt", p.savedAt)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            // id, origin, both repeat modes, shuffleMode, tracks and each track's url and kind are
            // required and throw when missing; the other keys fall back to defaults such as folder
            // "" and currentIndex -1.
            p.id = json.getString("id");
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.subtitle = json.optString("subtitle", null);
            p.imageName = json.optString("imageName", null);
            p.origin = PlaylistOrigin.valueOf(json.getString("origin"));
            p.initialRepeatMode = RepeatMode.valueOf(json.getString("initialRepeatMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.folder = json.optString("folder", "");
            p.className = json.optString("className", null);
            p.currentIndex = json.optInt("currentIndex", -1);
            // optLong gives 0 when savedAt is missing.
            p.savedAt = json.optLong("savedAt");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
                        t.optString("description", null), AudioItem.Kind.valueOf(t.getString("kind")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                p.tracks.add(item);
            }
            return p;
        }
    }
}
