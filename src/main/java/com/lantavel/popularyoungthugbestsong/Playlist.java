/*
 * Keeps a track list and a current index, and moves through them either in list order or in a
 * shuffled order stored as indices, following the repeat mode and the reason for moving.
 * PlaylistExpander turns the parallel resource arrays into tracks, replacing each podcast entry
 * with the enclosures of its RSS feed, and build() copies them into a new Playlist. PlaylistLoader
 * writes a playlist as JSON to the app's private files and reads it back. Both helpers track
 * progress in LoaderState fields that are volatile, so a cancel set on another thread is seen by a
 * running loop.
 */
package com.lantavel.popularyoungthugbestsong;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes, the playback state
 * the rows show, and the screen that owns it. The id ("AudioNNN/playlist_N") names the playlist;
 * its first part is the asset folder of the playlist's asset tracks.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public String name;
    /**
     * Derived from id in the constructor and not updated if id-based code changes later; id itself
     * is final.
     */
    public String folder;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /**
     * toJson does not write it, so a playlist read back by PlaylistLoader always starts at
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the given list without copying it. build() passes a fresh copy, so
     * each built playlist has its own list.
     */
    private final List<AudioItem> items;
    /** The shuffled order, as indices into items; empty until shuffle() runs. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means there is no current track. setCurrentIndex stores -1 for any index out of range.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // For the id "Audio001/playlist_2" the first slash is at 8, which gives "Audio001". A null
        // id, an id without a slash, or one that starts with a slash gives "".
        folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
    }

    /** Kept for the screens' call before they compare their playlist with the service's. */
    public static void checkState() {
    }

    /** True when the track types name a podcast feed, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        // The files array only bounds the loop. With three types and two files, only the first two
        // types are checked.
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromToken(types[i]) == AudioItem.Type.PODCAST) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        // Only the ids are compared, so two playlists with the same id count as the same even if
        // their tracks or order differ.
        return other != null && AudioItem.equal(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** True when both hold the same tracks in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        // Two playlists that were never shuffled both have an empty order, so this comparison
        // passes for them.
        if (other == null || other.size() != size() || !order.equals(other.order)) return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track instead of throwing. With three tracks,
        // setCurrentIndex(5) stores -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so a track listed twice is found only at its earlier
            // position.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** A new random order, starting with the current track so it keeps playing first. */
    public void shuffle() {
        // The whole order is rebuilt each time, so any earlier shuffle is lost.
        order.clear();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove(Object), which removes the value. A plain int
            // would call remove(int) and drop the entry at that position. With four tracks,
            // current 2 and shuffled [3, 2, 0, 1], the list becomes [3, 0, 1] and then [2, 3, 0,
            // 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the list starts again under ALL_TRACKS or when asked by the user, and otherwise
     * ends with no current track.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) return;
        // The current index is kept so the same track plays again. A MANUAL advance still moves on
        // under ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return;
        // With no current track, playPosition is -1, so the move goes to position 0, the first
        // track in play order.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // With three tracks in SEQUENTIAL mode and current 2, a COMPLETED advance under OFF
            // clears the current track, while a MANUAL one goes back to index 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason == AdvanceReason.COMPLETED) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** Moves back one track in play order; the first track wraps to the last only under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) return;
        int position = playPosition() - 1;
        // At the first track, without ALL_TRACKS, the position stays at 0, so the first track is
        // chosen again. With no current track the position is -2, which gives the last track under
        // ALL_TRACKS and otherwise the first.
        if (position < 0) position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = indexAt(position);
    }

    private int playPosition() {
        if (currentIndex == -1) return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
        // The order is rebuilt whenever its length differs from the track list, as before the
        // first shuffle. shuffle puts the current track first, so this call then returns 0.
        if (order.size() != items.size()) shuffle();
        return order.indexOf(currentIndex);
    }

    private int indexAt(int position) {
        // Under SHUFFLE, a play position maps through order to a track index; otherwise they are
        // the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) return position;
        if (order.size() != items.size()) shuffle();
        return order.get(position);
    }

    /**
     * Builds a playlist from the four parallel track arrays. A screen builds its fixed list (or the
     * empty shell it hands to its manager) with the Context constructor; the manager builds the
     * expanded list with the id and name of that shell, fetching each podcast feed it names.
     */
    public static class PlaylistExpander
    {
        /**
         * Becomes the built playlist's id; the Context constructor leaves it null.
         */
        public String playlistName;
        public String name;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Tracks build up across calls, so a second expand appends to those of the first.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        /**
         * The manager passes the shell playlist's id and name here, so the expanded list keeps the
         * shell's identity.
         */
        public PlaylistExpander(String id, String name) {
            this.playlistName = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // Arrays are read in the order files, titles, descriptions, types, matching expand's
            // parameters, whatever order the ids were given in.
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Cancelling is checked only between entries, so a feed already being fetched is
                // read to its end first.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(i < types.length ? types[i] : null);
                    if (type == AudioItem.Type.PODCAST) {
                        // Feed tracks are added in place of the podcast entry, so they keep its
                        // position among the fixed tracks.
                        readFeed(files[i]);
                    } else {
                        // A title or description missing from a shorter array becomes "", so the
                        // arrays may differ in length as long as files is the longest.
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", type));
                    }
                }
                // A cancel during the loop leaves the state at CANCELLED rather than FINISHED, so
                // build() returns null.
                if (!isCancelled()) state = PlaylistLoader.LoaderState.FINISHED;
            } catch (IOException e) {
                e.printStackTrace();
                // Tracks added before the failure stay in items, but build() returns null while
                // the state is FAILED.
                state = PlaylistLoader.LoaderState.FAILED;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /** Adds each RSS 2.0 item with an enclosure as a remote file track. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                String title = "", description = "", enclosure = null;
                boolean rss = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // getName is null for text events; the equals calls are written on the
                    // literal, so a null tag never matches.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("rss".equals(tag)) rss = true;
                        else if ("item".equals(tag)) { title = ""; description = ""; enclosure = null; }
                        else if ("title".equals(tag)) title = parser.nextText();
                        else if ("description".equals(tag)) description = parser.nextText();
                        else if ("enclosure".equals(tag)) enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null) {
                        items.add(new AudioItem(enclosure, title, description, AudioItem.Type.FILE));
                    }
                }
                // The rss tag is checked only after the whole document is parsed, so a document
                // without it still adds any items with an enclosure before the throw marks the
                // expansion FAILED.
                if (!rss) throw new IOException("not an RSS feed: " + url);
            } finally {
                in.close();
                connection.disconnect();
            }
        }

        /** The playlist, or null when a feed could not be read or the expansion was cancelled. */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, from the tracks gathered so far.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) return null;
            // The tracks are copied, so later expand calls do not change a playlist already built.
            Playlist playlist = new Playlist(playlistName, name, new ArrayList<AudioItem>(items));
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, and reads one back with the time the
     * file was last written.
     */
    public static class PlaylistLoader
    {
        /**
         * Shared with PlaylistExpander, which keeps its own state in the same enum.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set from File.lastModified on load, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the constructor for save, or replaced by load; read() returns it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, unreadable JSON fails the loader. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // The stream opens before the try, so a missing file throws FileNotFoundException to
            // the caller.
            InputStream in = new FileInputStream(file);
            try {
                timestamp = file.lastModified();
                // The buffer is sized to the file's length, so the whole file is read into memory
                // at once.
                byte[] data = new byte[(int) file.length()];
                int n = 0;
                while (n < data.length && !isCancelled()) {
                    // read may return fewer bytes than asked, so the loop keeps going until the
                    // buffer is full, the stream ends, or a cancel is set.
                    int read = in.read(data, n, data.length - n);
                    if (read < 0) break;
                    n += read;
                }
                // A cancel returns without decoding, so the previous playlist stays in place and
                // the state stays CANCELLED.
                if (isCancelled()) return;
                // Only the n bytes actually read are decoded, in case the file got shorter while
                // it was read.
                playlist = fromJson(new JSONObject(new String(data, 0, n, "UTF-8")));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                // Bad JSON marks the loader failed without throwing, unlike a missing file.
                state = LoaderState.FAILED;
            } finally {
                in.close();
            }
        }

        public Playlist read(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The JSON is built before the file is opened, so a JSONException never truncates
                // an existing file.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Only the list, modes, owner and current index are written. The shuffle order is not
         * saved, so a loaded SHUFFLE playlist builds a new order on its first advance or previous.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json's put with a null value removes the key, so a missing artist, album or
                // year is simply left out.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.token)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("expansionMode", playlist.expansionMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("ownerClassName", playlist.ownerClassName)
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                // uri is required and a missing one throws JSONException, which fails the load;
                // optString gives "" for a missing title or description.
                AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.optString("title"), itemJson.optString("description"),
                        AudioItem.Type.fromToken(itemJson.optString("type")));
                // The null fallback turns the keys left out for null values back into null instead
                // of "".
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
            // The three mode fields must hold exact enum constant names, as name() wrote them in
            // toJson.
            playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.ownerClassName = json.optString("ownerClassName", null);
            // Goes through setCurrentIndex so a saved index outside the loaded list becomes -1.
            // With five tracks, a saved 7 gives no current track.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
