package com.dalrinor.westlifemp3;

import android.app.Activity;
import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen. The items keep their positions (rows and menus use them); the play
 * order only changes which item next() and previous() move to.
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

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /** How a screen's playlist is filled: from its resource arrays, expanded on first start. */
    public enum LoadMode {
        AUTOMATIC
    }

    /* Entry types of the Audio3528xx_track_types arrays. */
    private static final String TYPE_STREAM = "stream";
    private static final String TYPE_PLAYLIST = "playlist";
    private static final String TYPE_FEED = "feed";

    /* The playlist last handed to AudioService by a manager. */
    private static volatile Playlist active;

    /** The class name of the screen that owns the playlist. */
    public String id;
    public String name;
    /** Asset folder that asset items are relative to. */
    public String folder;
    /** Where the playlist comes from; for a screen's playlist, its asset folder. */
    public String url;
    public String thumbnailUrl;
    public String description;
    public List<AudioItem> entries = new ArrayList<AudioItem>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 means no current item. setCurrentIndex maps any out-of-range index to it.
     */
    private int currentIndex = -1;
    /* Shuffled play order: positions of the items; used while shuffleMode is SHUFFLE. */
    private int[] order;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Playlist getActive() {
        return active;
    }

    static void setActive(Playlist playlist) {
        active = playlist;
    }

    /** True when some entry of the resource arrays is a remote playlist or feed to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TYPE_PLAYLIST.equals(type) || TYPE_FEED.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** The same logical playlist: equal ids. */
    public boolean isSameAs(Playlist other) {
        // Ids are screen class names, so two different objects built for one screen are the same
        // playlist. This side's id must be non-null; other may be null.
        return other != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    public int size() {
        return entries.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < entries.size();
    }

    /** True when the index is the current one. */
    public boolean isCurrentIndex(int index) {
        // Without the -1 test, isCurrentIndex(-1) would be true while nothing is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? entries.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, including any index on an empty list, clears the current item
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < entries.size(); i++) {
            // The first match wins; later duplicates are never returned.
            if (entries.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < entries.size(); i++) {
            // Every entry uri must be non-null. A null argument matches nothing.
            if (entries.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order; the items stay where they are. */
    public void shuffle() {
        // The order covers only the items present now. itemAt reads order[place] for places up to
        // size()-1, so the order must be remade after entries are added or removed.
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < entries.size(); i++) {
            positions.add(i);
        }
        // For example, 3 items may give the order {2, 0, 1}: place 0 plays item 2.
        Collections.shuffle(positions);
        int[] newOrder = new int[positions.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = positions.get(i);
        }
        order = newOrder;
    }

    /* True while the shuffled play order is used. */
    private boolean isShuffled() {
        // An order kept from earlier survives SEQUENTIAL mode and is used again when SHUFFLE
        // returns. SHUFFLE without any order plays in item order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null;
    }

    /* The item at a place of the play order. */
    private int itemAt(int place) {
        return isShuffled() ? order[place] : place;
    }

    /* The place of an item in the play order. */
    private int placeOf(int index) {
        // This is a linear search. An index not found in the order falls through and is used as
        // its own place.
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Moves to the next item of the play order. ONE_TRACK stays on the current item when it ended
     * (AUTOMATIC); ALL_TRACKS (and ONE_TRACK for a MANUAL move) wraps round; OFF stops at the end.
     * Returns false, without a change, when there is no next item.
     */
    public boolean next(AdvanceMode mode) {
        int count = entries.size();
        if (count == 0) {
            return false;
        }
        // With no current item, next and previous both start at the first place of the play order.
        // Under the order {2, 0, 1}, that is item 2.
        if (currentIndex == -1) {
            currentIndex = itemAt(0);
            return true;
        }
        // Only an ended track repeats. This returns true with the index unchanged, so the caller
        // replays the same item. A manual skip moves on even under ONE_TRACK.
        if (repeatMode == RepeatMode.ONE_TRACK && mode == AdvanceMode.AUTOMATIC) {
            return true;
        }
        // With the order {2, 0, 1} and current item 0, item 0 is at place 1, so next goes to place
        // 2, which is item 1.
        int place = placeOf(currentIndex) + 1;
        if (place >= count) {
            // Under OFF the current item stays where it is. Any other mode wraps to place 0.
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            place = 0;
        }
        currentIndex = itemAt(place);
        return true;
    }

    /**
     * Moves to the previous item of the play order; wraps to the last one unless repeat is OFF.
     * Returns false, without a change, when there is no previous item.
     */
    public boolean previous() {
        int count = entries.size();
        if (count == 0) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = itemAt(0);
            return true;
        }
        int place = placeOf(currentIndex) - 1;
        // Every repeat mode except OFF wraps here; ONE_TRACK has no effect on previous.
        if (place < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            place = count - 1;
        }
        currentIndex = itemAt(place);
        return true;
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of saving, and reads it
     * back: open() reads the file, build() hands out the playlist. The state may be set to
     * CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the thread that is loading or
         * saving.
         */
        public volatile State state = State.IDLE;
        /** When the playlist was saved (millis since the epoch). */
        public long lastModifiedMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /* A cancel set from another thread is kept. */
        private void finish(State newState) {
            // Only finish() keeps a cancel. open() and save() assign their starting state
            // directly, so a cancel made before they start is replaced.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the saved playlist. A missing file throws FileNotFoundException; content that is
         * not a saved playlist leaves the loader FAILED.
         */
        public void open(Context context, String file) throws IOException {
            state = State.LOADING;
            try {
                // readText closes the file stream and holds the whole file in memory before
                // parsing.
                JSONObject json = new JSONObject(readText(context.openFileInput(file)));
                playlist = fromJson(json);
                // A missing "saved" key throws after playlist is already set. The catch then
                // clears it, so build() returns null.
                lastModifiedMillis = json.getLong("saved");
            } catch (JSONException e) {
                playlist = null;
                finish(State.FAILED);
            } catch (IOException e) {
                // On an IO failure any earlier playlist is kept, and the exception, such as
                // FileNotFoundException, reaches the caller.
                finish(State.FAILED);
                throw e;
            }
        }

        /** The playlist that open() read, null when there is none. */
        public Playlist build(Context context) {
            // Only a LOADING loader becomes LOADED. After FAILED or CANCELLED the state stays as
            // it is, and the playlist held, possibly null, is still returned.
            if (state == State.LOADING) {
                finish(State.LOADED);
            }
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            state = State.SAVING;
            try {
                // The same time goes into the file and into lastModifiedMillis, so a later open()
                // reads back this exact value.
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("saved", now);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Set only after the write and close succeed.
                lastModifiedMillis = now;
                finish(State.SAVED);
            } catch (JSONException e) {
                finish(State.FAILED);
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * save() needs a playlist, either from the constructor or from an earlier open().
         * currentIndex and playerState are not written, so a reloaded playlist starts at -1 and
         * Stopped.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // put with a null value stores no key. Null playlist fields are therefore omitted and
            // read back as null. A null id cannot be read back, because fromJson requires it.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("url", p.url);
            json.put("thumbnailUrl", p.thumbnailUrl);
            json.put("description", p.description);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // The order is written even in SEQUENTIAL mode, so a later switch to SHUFFLE reuses
            // it.
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int place : p.order) {
                    order.put(place);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.entries) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("track", item.track);
                o.put("year", item.year);
                // streamType must be non-null. The shuffle and repeat modes above must be non-null
                // as well.
                o.put("streamType", item.streamType.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist(json.getString("id"), json.optString("name", null));
            p.folder = json.optString("folder", null);
            p.url = json.optString("url", null);
            p.thumbnailUrl = json.optString("thumbnailUrl", null);
            p.description = json.optString("description", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // Item fields that are absent read back as "", not null, so an item saved with a
                // null title returns with "".
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", ""),
                        o.optString("description", ""), AudioItem.StreamType.valueOf(o.getString("streamType")));
                item.album = o.optString("album", "");
                item.artist = o.optString("artist", "");
                item.track = o.optString("track", "");
                item.year = o.optString("year", "");
                p.entries.add(item);
            }
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    // The order is not checked against the item count; it must match the items
                    // saved with it.
                    p.order[i] = order.getInt(i);
                }
            }
            return p;
        }
    }

    /**
     * Builds a playlist from a screen's four resource arrays. expand() also fetches each remote
     * playlist (M3U) or podcast feed (RSS) entry and puts its tracks in its place; it runs on
     * a worker thread and may be cancelled from another.
     */
    public static class PlaylistExpander {

        public String id;
        public String name;
        public String url;
        public String thumbnailUrl;
        public String description;
        /** The items so far; the tracks of the arrays are added after them. */
        public List<AudioItem> entries;
        /** The asset folder of the playlist. */
        public String playlistPath;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * These flags are volatile because add() runs on a worker thread while cancel() and the
         * getters are called from others. pending is true only until the first add().
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /** An expander for the playlist of the given screen. */
        public PlaylistExpander(Activity activity) {
            // The id is the activity's class name, the same id that isSameAs compares. A null
            // title becomes "null".
            this(activity.getClass().getName(), String.valueOf(activity.getTitle()));
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            // The flag is set first so the loop stops before its next entry. Disconnecting aborts
            // a fetch in progress; its IOException marks the expander failed. build() returns null
            // either way.
            cancelled = true;
            // Copied to a local because fetch() may clear the field at the same moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        /** Adds the tracks of the resource arrays; remote playlist and feed entries are left out. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return add(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes), false);
        }

        /** Adds the tracks of the arrays, fetching each remote playlist or feed entry. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            return add(files, titles, descriptions, types, true);
        }

        /** The playlist; null when the expansion was cancelled or failed. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist p = new Playlist(id, name);
            // A playlist expanded by a manager has no path of its own: its url is the folder.
            p.folder = playlistPath != null ? playlistPath : url;
            p.url = url != null ? url : playlistPath;
            p.thumbnailUrl = thumbnailUrl;
            p.description = description;
            if (entries != null) {
                p.entries.addAll(entries);
            }
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Shuffled after all entries are in, so the order covers every item.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        private PlaylistExpander add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch) {
            // Cleared before any work, so isPending() is false even if the expansion fails.
            pending = false;
            running = true;
            // The entries may be the source playlist's own list, which must not change.
            List<AudioItem> items = entries != null ? new ArrayList<AudioItem>(entries) : new ArrayList<AudioItem>();
            try {
                // Cancel is checked only between entries, not inside a single fetch or parse.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String file = files[i];
                    // The files array sets the count. Shorter title, description or type arrays
                    // give "" for the missing places.
                    String title = i < titles.length ? titles[i] : "";
                    String text = i < descriptions.length ? descriptions[i] : "";
                    String type = i < types.length ? types[i] : "";
                    if (TYPE_PLAYLIST.equals(type) || TYPE_FEED.equals(type)) {
                        // From resources (fetch false), remote playlist and feed entries are
                        // dropped, not kept as items.
                        if (fetch) {
                            String body = fetch(file);
                            if (TYPE_FEED.equals(type)) {
                                readFeed(body, items);
                            } else {
                                readPlaylist(file, body, title, text, items);
                            }
                        }
                    } else {
                        // Any type other than "stream", including "" and unknown values, is
                        // treated as a local file.
                        items.add(new AudioItem(file, title, text,
                                TYPE_STREAM.equals(type) ? AudioItem.StreamType.STREAM : AudioItem.StreamType.FILE));
                    }
                }
                // entries is replaced only when no exception occurred. A failure keeps the old
                // list and sets failed. A cancelled run stores a partial list, but build() returns
                // null for it.
                entries = items;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private String fetch(String address) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            // Published so cancel() can disconnect it from another thread.
            connection = c;
            try {
                int code = c.getResponseCode();
                // Only 200 is accepted; any other status fails the expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                return readText(c.getInputStream());
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /* Each <item> with an <enclosure url> of an RSS feed becomes a track. */
        private static void readFeed(String body, List<AudioItem> items) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            // Tags outside an <item>, such as the channel's own title, are ignored.
            boolean inItem = false;
            String title = "";
            String text = "";
            String enclosure = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = "";
                        text = "";
                        enclosure = null;
                    } else if (inItem && "title".equals(tag)) {
                        // nextText() leaves the parser on the closing tag, so the loop's next()
                        // continues after the title.
                        title = parser.nextText().trim();
                    } else if (inItem && "description".equals(tag)) {
                        text = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(tag)) {
                        // An enclosure without a url gives null. If an item has several
                        // enclosures, the last one wins.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    // Items without an enclosure are dropped.
                    if (enclosure != null) {
                        items.add(new AudioItem(enclosure, title, text, AudioItem.StreamType.FILE));
                    }
                }
            }
        }

        /*
         * The lines of an M3U playlist become tracks. A length of -1 marks a live stream; an entry
         * without a title takes the playlist entry's.
         */
        private static void readPlaylist(String address, String body, String title, String text,
                                         List<AudioItem> items) throws IOException {
            // Accepts CRLF, CR or LF line endings.
            String[] lines = body.split("\r\n|\r|\n");
            String entryTitle = null;
            String length = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // 8 is the length of "#EXTINF:".
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    // "#EXTINF:-1,Radio" gives length "-1" and title "Radio". "#EXTINF:123" gives
                    // length "123" and no title.
                    length = (comma < 0 ? info : info.substring(0, comma)).trim();
                    entryTitle = comma < 0 ? null : info.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(new URL(address), line).toString(),
                            entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, text,
                            "-1".equals(length) ? AudioItem.StreamType.STREAM : AudioItem.StreamType.FILE));
                    // Reset so an #EXTINF line applies only to the URL line that follows it.
                    entryTitle = null;
                    length = null;
                }
            }
        }
    }

    /**
     * Always closes the stream, even on failure, and decodes the bytes as UTF-8.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
