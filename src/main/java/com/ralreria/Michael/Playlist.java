/*
 * Holds one screen's tracks with a current index, a play order for shuffle mode and the repeat and
 * shuffle settings, and moves through them with next and previous. PlaylistExpander builds a
 * playlist from string arrays. It fetches any podcast feed over the network and turns the feed's
 * items into tracks. PlaylistLoader saves a playlist as JSON in the app's private files and reads
 * it back. Both nested classes keep a state that a cancel stops mid-work, and a loader must run
 * load before build, since build parses the JSON that load kept.
 */
package com.ralreria.Michael;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order for shuffling and the repeat mode.
 * The id is the class name of the screen that owns the list; the name is its asset folder.
 */
public class Playlist {
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a skip by the user; COMPLETION is the end of the current track. */
    enum AdvanceReason { MANUAL, COMPLETION }

    enum PlaylistSource { AUTOMATIC }

    /**
     * One generator is shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    final String id;
    final String name;
    final String folder;
    PlaylistSource source;
    /**
     * The expander copies both modes into the playlists it builds, and the loader saves and
     * restores them by name.
     */
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The adapter reads this only to label the current track's row.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    // Descriptive metadata, copied along when a manager rebuilds the playlist.
    String album, genre, artist, imageUrl, label, caption, notes, category, author, artwork, description;

    private final List<AudioItem> tracks;
    /** Play order: order[n] is the track index played n-th. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex accepts only -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * The track list is kept as passed, not copied, and the folder is always the name. The play
     * order starts as the identity, so order[n] == n until shuffle is called.
     */
    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.tracks = tracks;
        order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Nothing is shared between playlists, so a merge needs no preparation; callers keep the call as
     * the point where a merge starts.
     */
    static void prepareMerge() {
    }

    /**
     * True when a track types array names a podcast feed: such a playlist is built by its manager,
     * which fetches the feed, instead of straight from the arrays.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // The loop stops at the shorter array, so a type without a matching file entry is never
        // looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    int getTrackCount() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getTrackUri(int index) {
        AudioItem item = getTrack(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any other value is ignored and the current index stays as it was, so a saved index
        // beyond the loaded tracks leaves -1 in PlaylistLoader.build.
        if (isValidIndex(index) || index == -1) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first track that AudioItem.matches wins, so with duplicates the lowest index is
            // returned.
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        // A null uri skips the loop and gives -1; otherwise the first track with an equal uri
        // wins.
        for (int i = 0; uri != null && i < tracks.size(); i++) {
            if (uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same identity: both were built for the same screen.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same object, or the same identity with the same tracks in the same order on the same
     * current track.
     */
    boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // Repeat mode, shuffle mode and play order are not compared here; hasSameOrder covers the
        // order.
        if (!isSamePlaylist(other) || other.tracks.size() != tracks.size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        // Compares play orders element by element, so two unshuffled playlists of the same length
        // count as equal.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order. The current track, if any, is played first.
     */
    void shuffle() {
        // Example with four tracks and current index 2: indexes becomes [0, 1, 3], is shuffled to,
        // say, [3, 0, 1], and then 2 is put in front, giving order [2, 3, 0, 1]. With no current
        // track, every index is shuffled.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        // With current index -1 nothing was left out above, so indexes already holds every track
        // and no front entry is added.
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Finds where a track index sits in the play order by linear search; gives -1 when absent, as
     * for current index -1.
     */
    private int position(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order (the shuffled order only in SHUFFLE mode). At the
     * end of a track, ONE_TRACK repeats it; past the last track, ALL_TRACKS wraps to the first and
     * a completion with repeat OFF stops, while a manual skip wraps.
     *
     * @return false when there is no next track to play
     */
    boolean next(AdvanceReason reason) {
        // An empty playlist never advances, whatever the modes.
        if (tracks.isEmpty()) {
            return false;
        }
        // At the end of a track, ONE_TRACK keeps the current index and reports success so the same
        // track plays again; a manual skip still moves on.
        if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // In shuffle mode the walk is over positions in order. With order [2, 3, 0, 1] and current
        // 0, the position is 2, the next position is 3, and the new current index is order[3] = 1.
        // With no current track, position -1 or index -1 both lead to the first slot.
        int pos = shuffleMode == ShuffleMode.SHUFFLE ? position(currentIndex) : currentIndex;
        pos++;
        // Past the last position, a completion with repeat OFF reports the end and leaves the
        // current index unchanged. Every other case wraps to position 0.
        if (pos >= tracks.size()) {
            if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = 0;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps to the last.
     */
    void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        int pos = shuffleMode == ShuffleMode.SHUFFLE ? position(currentIndex) : currentIndex;
        // Position 0 or -1 wraps to the last slot, so previous with no current track selects the
        // last track in play order. Repeat mode plays no part here.
        pos = pos <= 0 ? tracks.size() - 1 : pos - 1;
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
    }

    /**
     * Builds a playlist from a screen's track arrays. Podcast feed entries are fetched and replaced by
     * their items, so a feed makes the expansion run over the network; the other entries are kept
     * as given.
     */
    static class PlaylistExpander {
        /**
         * Lifecycle: addTracks moves PENDING to RUNNING, build moves it to FINISHED, and cancel
         * sets CANCELLED from any state.
         */
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2, CANCELLED = 3;

        String id;
        String path;
        String ownerClassName;
        PlaylistSource source;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        String album, genre, artist, imageUrl, label, caption, notes, category, author, artwork, description;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the loops in addTracks and
         * readFeed, which check it on each entry and on each parser event.
         */
        private volatile int state = PENDING;
        /**
         * Set once any feed fails and never cleared, which makes build return null even when later
         * entries were read.
         */
        private boolean failed;

        /**
         * Leaves id and path null until a caller sets them. build then falls back to
         * ownerClassName for the id and gives the playlist no name or folder.
         */
        PlaylistExpander(Context context) {
        }

        /**
         * For rebuilding an existing playlist: the name is its asset folder.
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.path = name;
        }

        PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a pending expander becomes running; a cancelled one stays cancelled, and the
            // loop below adds nothing.
            if (state == PENDING) {
                state = RUNNING;
            }
            // files sets the count. Missing titles and descriptions become empty strings, and a
            // missing type is parsed from null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = TrackType.parse(i < types.length ? types[i] : null);
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                if (type == TrackType.PODCAST_FEED) {
                    try {
                        // A feed adds its items in place of its own entry, so array order is kept.
                        // On failure the entry adds nothing, and the remaining entries are still
                        // processed.
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    tracks.add(new AudioItem(title, description, files[i], type));
                }
            }
            return this;
        }

        /**
         * Reads the items of an RSS 2.0 feed; an item without an enclosure has nothing to play and is
         * left out.
         */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Any status other than 200 counts as failure; the finally block disconnects on every
            // path, including that throw.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + url + " answered " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                // text collects the character data since the last start tag, so at an end tag it
                // holds that element's text. The item fields are reset at each item start.
                String title = null, description = null, enclosure = null, text = "";
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = "";
                        // Only elements inside an item are recorded; the channel's own title and
                        // description are skipped because inItem is false there.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = description = enclosure = null;
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        // Appended rather than assigned, because the parser may deliver one
                        // element's text in several TEXT events.
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG && inItem) {
                        if ("title".equals(tag)) {
                            title = text.trim();
                        } else if ("description".equals(tag)) {
                            description = text.trim();
                        } else if ("item".equals(tag)) {
                            inItem = false;
                            // An item is kept only with a non-empty enclosure url. Its title and
                            // description stay null when the item lacks them.
                            if (enclosure != null && enclosure.length() > 0) {
                                tracks.add(new AudioItem(title, description, enclosure, TrackType.REMOTE_FILE));
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        void cancel() {
            state = CANCELLED;
        }

        boolean isCancelled() {
            return state == CANCELLED;
        }

        boolean isPending() {
            return state == PENDING;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        boolean isFinished() {
            return state == FINISHED;
        }

        /**
         * @return the playlist, or null when a feed could not be read or the expansion was cancelled
         */
        Playlist build() {
            // Checked before the state changes, so a cancelled or failed expander never reaches
            // FINISHED.
            if (isCancelled() || failed) {
                return null;
            }
            state = FINISHED;
            // The playlist gets its own copy of the collected tracks, so later addTracks calls do
            // not change it.
            Playlist playlist = new Playlist(id != null ? id : ownerClassName, path, new ArrayList<>(tracks));
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.label = label;
            playlist.caption = caption;
            playlist.notes = notes;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. The file keeps the time it
     * was written, which the managers compare with their maximum age.
     */
    static class PlaylistLoader {
        enum State { IDLE, LOADING, PARSING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so load and build see a cancel from another thread between lines and between
         * tracks.
         */
        volatile State state = State.IDLE;
        /**
         * The write time in milliseconds since the epoch, taken from the file by load.
         */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isParsing() {
            return state == State.PARSING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * A cancel that arrives while work runs is not overwritten by the end state, whereas
         * FAILED is assigned directly and does replace it.
         */
        private void finish(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that cannot be read
         * as a playlist throws IOException.
         */
        void load(Context context, String filename) throws IOException {
            // Reads whole lines and joins them with newlines; the file is closed before any
            // parsing starts.
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            try (FileInputStream in = context.openFileInput(filename);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            }
            // A cancel during reading returns quietly without parsing, so json keeps its earlier
            // value and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp counts as not a playlist, just like malformed
                // JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            finish(State.DONE);
        }

        /**
         * Builds the playlist read by load. A playlist whose tracks cannot be read throws
         * IOException, as load does.
         */
        Playlist build(Context context) throws IOException {
            state = State.PARSING;
            try {
                // Each track needs a uri. Title, description and type fall back to empty strings,
                // and artist, album and year fall back to null.
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title"), o.optString("description"),
                            o.getString("uri"), TrackType.parse(o.optString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    tracks.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), tracks);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into IOException.
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                // An index outside the loaded tracks is ignored by setCurrentIndex, leaving -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                finish(State.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist", e);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONObject out = new JSONObject();
                // The write time stored here is what load later exposes as timestamp for the age
                // check.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("currentIndex", playlist.currentIndex);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // org.json's put with a null value removes the key, so a missing artist, album
                    // or year is simply absent and reads back as null through optString's
                    // fallback.
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                out.put("tracks", items);
                // MODE_PRIVATE replaces any earlier file of that name and keeps the file to this
                // app.
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                        "UTF-8")) {
                    writer.write(out.toString());
                }
                finish(State.DONE);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write " + filename, e);
            }
        }
    }
}
