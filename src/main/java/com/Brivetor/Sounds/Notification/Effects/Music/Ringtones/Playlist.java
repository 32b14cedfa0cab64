/*
 * A playlist holds its tracks in items, and currentIndex points into them; -1 means no track.
 * Builder makes a new playlist from parallel string arrays. Storage turns one into JSON with
 * toJson and writes it to a private file, and the Storage constructor here reads it back. Moving
 * forward or back goes through orderPosition and orderIndex. These map between an item index and
 * its place in play order, which is shuffleOrder when shuffling and the list order otherwise.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of sounds with a current track, a shuffle order and the play modes. Built from
 * the resource arrays by Builder and kept between launches by Storage.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Created lazily by initialize and shared by every playlist's shuffle.
     */
    private static Random random;

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String category;
    public int version;
    public String folder;
    public String managerPrefix;
    public Builder.Source sourceType;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackState playerState = PlaybackState.Stopped;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Holds item indexes in play order: shuffleOrder.get(p) is the item played at position p.
     */
    public ArrayList<Integer> shuffleOrder;
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Reads the playlist that storage has loaded. */
    public Playlist(Storage storage, Context context) throws IOException {
        // The optional fields fall back to null because toJson's put with a null value removes the
        // key. A missing required key throws JSONException, and an unknown enum name throws
        // IllegalArgumentException; both are rethrown as IOException. sourceType, expandMode and
        // shuffleOrder are not read and stay null. storage.json must hold a playlist, so the
        // Storage must come from a successful load or from a playlist.
        try {
            JSONObject json = storage.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            description = json.optString("description", null);
            artwork = json.optString("artwork", null);
            category = json.optString("category", null);
            version = json.optInt("version");
            folder = json.optString("folder", null);
            managerPrefix = json.optString("managerPrefix", null);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            currentIndex = json.getInt("currentIndex");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.getString("title"), item.getString("url"),
                        item.getString("description"), AudioItem.TrackType.valueOf(item.getString("trackType")));
                audioItem.location = item.optString("location", null);
                audioItem.country = item.optString("country", null);
                audioItem.language = item.optString("language", null);
                items.add(audioItem);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the saved fields and each track's title, url, description, track type, location,
     * country and language. Storage.save then wraps the result with a timestamp and the item
     * count.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject()
                    .put("title", item.title)
                    .put("url", item.url)
                    .put("description", item.description)
                    .put("trackType", item.trackType.name())
                    .put("location", item.location)
                    .put("country", item.country)
                    .put("language", item.language));
        }
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("description", description)
                .put("artwork", artwork)
                .put("category", category)
                .put("version", version)
                .put("folder", folder)
                .put("managerPrefix", managerPrefix)
                .put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex)
                .put("items", array);
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Synchronized so that two threads shuffling at once still create only one Random.
     */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        // Null-safe, so a playlist whose items list was set to null counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check; an index outside the list makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of a track: its url. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, so two playlists that both lack an id are not the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** A new random order of all tracks. */
    public void shuffle() {
        initialize();
        // Always covers every current item. Example: with 3 items, [0, 1, 2] becomes some
        // permutation such as [2, 0, 1].
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * Moves to the next track, in shuffle order when shuffling. At a track's end ONE_TRACK stays on
     * it, and past the last track only ALL_TRACKS, or the user's own step, wraps to the first.
     * Returns false when there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends; a MANUAL step still advances.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        boolean wrap = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;
        // Example: 3 tracks, sequential, current 2. TRACK_ENDED with OFF gives position 3 ≥ 3 with
        // no wrap, so false is returned and the index stays 2. MANUAL gives 0. With current -1 the
        // next position is 0, the first track in play order.
        int position = orderPosition() + 1;
        if (position >= size()) {
            if (!wrap) {
                return false;
            }
            position = 0;
        }
        currentIndex = orderIndex(position);
        return true;
    }

    public boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        // Always wraps. From position 0, or from -1 when no track is current, the position becomes
        // -2 or -1 and is replaced by the last one. Example: order [2, 0, 1] with current 0 gives
        // position 1, then 0, so item 2.
        int position = orderPosition() - 1;
        currentIndex = orderIndex(position < 0 ? size() - 1 : position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Regenerates the order when the item count has changed or none exists yet, so a playlist
        // restored from storage gets a new order on its first shuffled move.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int orderPosition() {
        // indexOf gives -1 when currentIndex is not in the order, so the next step lands on
        // position 0.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int orderIndex(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four parallel track arrays: file, title, description and track
     * type. An expansion may be cancelled from another thread while it builds.
     */
    public static class Builder {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public enum Source {
            RESOURCES
        }

        /**
         * volatile so that a cancel from another thread is seen by the loop in build.
         */
        public volatile State state = State.PENDING;
        public String playlistId;
        public String name;
        public String description;
        public String artwork;
        public String category;
        public int version;
        public Source source;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String managerPrefix;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are read by the same index and must be at least as long as files; a
            // type name that is not a TrackType makes valueOf throw IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** Returns null when cancelled. */
        public Playlist build() {
            // Checked both before and inside the copy loop, so a cancel at either point returns
            // null and leaves state CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.version = version;
            playlist.sourceType = source;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.managerPrefix = managerPrefix;
            for (AudioItem item : items) {
                if (isCancelled()) {
                    return null;
                }
                // The playlist gets the same AudioItem instances the builder holds.
                playlist.items.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files, with the time it was saved, and loads it
     * back. A load that another thread cancels stops before the file is parsed.
     */
    public static class Storage {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            INCOMPLETE,
            CANCELLED
        }

        /**
         * volatile because isCancelled may be set from another thread while load reads.
         */
        public volatile State state = State.PENDING;
        public long timestampMillis;
        /**
         * Filled by the Storage(Playlist) constructor or by load; Playlist(Storage) reads it
         * directly.
         */
        private JSONObject json;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when no playlist was saved under the name. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check runs after each read, so a cancel mid-read discards at most the
                // chunk in hand.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                // A cancelled load leaves json as it was and state CANCELLED.
                return;
            }
            try {
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                // The stored size is the item count at save time, so a mismatch marks the file
                // INCOMPLETE rather than failing.
                state = json.getJSONArray("items").length() == file.getInt("size") ? State.DONE : State.INCOMPLETE;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs json, which only the Storage(Playlist) constructor or an earlier load sets. The
         * private file is replaced whole.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestampMillis = System.currentTimeMillis();
                JSONObject file = new JSONObject()
                        .put("timestamp", timestampMillis)
                        .put("size", json.getJSONArray("items").length())
                        .put("playlist", json);
                out.write(file.toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
