/*
 * Holds a podcast's episodes and a current index that next and previous move through, keeping a
 * set of already played indices for shuffle order. PlaylistExpander turns parallel resource arrays
 * into items, fetching and parsing an RSS feed for a FEED row, and build copies its fields into a
 * new Playlist. PlaylistLoader writes the same fields to a private JSON file and reads them back
 * by position in two key arrays. Both helpers are meant to be stopped from another thread, through
 * volatile flags or a CANCELLED state that later steps check and never overwrite.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A podcast's episodes, in order, with the index of the current one. A PlaylistExpander builds
 * it from the podcast's track arrays (a FEED track brings in the episodes of its RSS feed), and a
 * PlaylistLoader saves it to and loads it from a JSON file of the app.
 */
public class Playlist {

    /**
     * Only ALL_TRACKS changes what next and previous do. Values are stored in the JSON file by
     * name, so a renamed constant makes older files fail to load.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    public enum AdvanceMode { MANUAL }

    /** Id "PodcastNNNNN/name"; the part before the slash names the owning screens. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String language;
    public String subtitle;
    public String category;
    public String baseUrl;
    public String publisher;
    public String type;
    public String lastMediaId;
    public String lastMediaPosition;
    public String lastMediaState;
    public String autoState;
    /** Assets folder the asset tracks' uris are relative to. */
    public String folder;
    /** Full class name of the episode screen that shows this playlist's items. */
    public String activityClassName;
    /** Part of the owning screens' class names: the id's part before the slash. */
    public String activityName;
    /**
     * fromJson sets playbackOrder, repeatMode and source to null when the file lacks them, so
     * these defaults do not guarantee a non-null value.
     */
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source;
    /** What the audio service does with this playlist; the screens show it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * List position is playback position; currentIndex and the shuffled set hold indices into it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track, both at the start and after setCurrentIndex is given an index out
     * of range.
     */
    private int currentIndex = -1;
    private final Random random = new Random();
    /** Tracks played in shuffle order since all were last played. */
    private final Set<Integer> shuffled = new HashSet<Integer>();

    /**
     * Instances come only from PlaylistExpander.build and PlaylistLoader.fromJson, which fill the
     * private list directly.
     */
    private Playlist() {
    }

    /**
     * True when the track arrays hold a feed track (with a file), whose episodes a playlist
     * manager must fetch.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // The loop stops at the shorter of the two arrays. A FEED row with an empty file string
        // does not count, so types {"FEED"} with files {""} gives false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.FEED.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With 3 items, setCurrentIndex(5) clears the current track to -1 rather than keeping the
        // old index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item, -1 when it is not in the list. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches. With duplicate uris the first index is returned.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: same id, perhaps another copy or another version of its episodes. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null are not the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Called by the list screens before they compare the audio service's playlist with a new one.
     * A playlist keeps no state of its own outside its instances, so there is nothing to check.
     */
    public static void checkState() {
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track: in shuffle order a random one not played since all were, else the
     * following one; after the last it starts over only when all tracks repeat. A manual advance
     * moves on even when one track repeats.
     */
    public void next(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        // Shuffle with one item falls through to the sequential branches, because there is no
        // other track to choose.
        if (playbackOrder == PlaybackOrder.SHUFFLE && count > 1) {
            // The track being left counts as played. At the start currentIndex is -1, and the next
            // line takes that back out so it never counts toward the total.
            shuffled.add(currentIndex);
            shuffled.remove(-1);
            // With 4 items all played and repeat ALL_TRACKS, the set starts over holding only the
            // current track, so the next pick is never the track that just played.
            if (shuffled.size() == count && repeatMode == RepeatMode.ALL_TRACKS) {
                shuffled.clear();
                shuffled.add(currentIndex);
            }
            List<Integer> left = new ArrayList<Integer>();
            for (int i = 0; i < count; i++) {
                if (!shuffled.contains(i)) {
                    left.add(i);
                }
            }
            // When every track has played and all tracks do not repeat, nothing is left and the
            // current track stays put.
            if (!left.isEmpty()) {
                currentIndex = left.get(random.nextInt(left.size()));
            }
        } else if (currentIndex + 1 < count) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** Moves to the track before, wrapping to the last only when all tracks repeat. */
    public void previous() {
        // From index 0, or from -1, the index wraps to the last track only under ALL_TRACKS;
        // otherwise it stays.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 0) {
            currentIndex = items.size() - 1;
        }
    }

    private static String ownerName(String id) {
        // "Podcast12/news" gives "Podcast12". An id without a slash is returned whole.
        return id == null ? null : id.substring(0, id.indexOf('/') < 0 ? id.length() : id.indexOf('/'));
    }

    /**
     * Builds a playlist from the podcast's track arrays: each track becomes one item, except a
     * FEED track, whose RSS feed is downloaded and whose episodes become the items. The playlist
     * fields left empty are filled from the feed's channel.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String language;
        public String subtitle;
        public String category;
        public String baseUrl;
        public String publisher;
        public String type;
        public String lastMediaId;
        public String lastMediaPosition;
        public String lastMediaState;
        public String autoState;
        /** Full class name of the episode screen; the playlist's activityClassName. */
        public String itemClassName;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistSource source;

        /**
         * These are namespace URIs, not prefixes. The parser reports the URI, so matching works
         * whatever prefix a feed binds to it.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final String DC = "http://purl.org/dc/elements/1.1/";

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because cancel runs on another thread while addTracks loops and
         * parses.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;
        private volatile boolean cancelled;
        /**
         * Set only while a feed request is open, so that cancel can disconnect it and break a
         * blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** The four arrays are parallel: file (path or URL), title, description, track type. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only files.length bounds the loop, so the other three arrays must be at least as
            // long. An unknown type name throws IllegalArgumentException from valueOf, but the
            // finally block still marks the expander done.
            running = true;
            try {
                // After a feed fails or a cancel arrives, the remaining rows are skipped.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                    if (trackType == AudioItem.TrackType.FEED) {
                        // A FEED row's title and description are not used. Its episodes are
                        // appended at this row's position among the other tracks.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                    }
                }
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A failed feed discards the whole playlist, including the tracks that were already
            // added.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            // activityName is not set on the expander; it is always derived from the id.
            playlist.activityName = ownerName(id);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.language = language;
            playlist.subtitle = subtitle;
            playlist.category = category;
            playlist.baseUrl = baseUrl;
            playlist.publisher = publisher;
            playlist.type = type;
            playlist.lastMediaId = lastMediaId;
            playlist.lastMediaPosition = lastMediaPosition;
            playlist.lastMediaState = lastMediaState;
            playlist.autoState = autoState;
            playlist.activityClassName = itemClassName;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.source = source;
            // The items are copied into the playlist's own list, so later additions to the
            // expander do not reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops an expansion in progress: the feed download ends and build gives null. */
        public void cancel() {
            // cancelled is set before connection is read, while addFeed stores connection before
            // it reads cancelled. Either cancel sees the open connection and disconnects it, or
            // addFeed sees the flag and returns.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before addTracks has started and while no cancel has come.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private void addFeed(String url) {
            try {
                // openConnection does not connect yet; getResponseCode below opens the connection,
                // with 30-second limits for connecting and for each read.
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                connection = c;
                try {
                    if (cancelled) {
                        return;
                    }
                    c.setConnectTimeout(30000);
                    c.setReadTimeout(30000);
                    // Any status other than 200 fails the whole expansion.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        failed = true;
                        return;
                    }
                    InputStream in = c.getInputStream();
                    try {
                        parseFeed(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    // The field is cleared before disconnecting so that a later cancel does not
                    // disconnect a finished connection.
                    connection = null;
                    c.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // A cancel makes disconnect break the read with an exception. That case is not
                // counted as a failure, since build already gives null once cancelled.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }

        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is what makes getNamespace return the URIs that are compared
            // below, and an empty string for unprefixed tags.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the charset from the XML declaration.
            parser.setInput(in, null);
            // Episodes are collected apart and added only after the document proved to be RSS, so
            // a non-RSS document adds none.
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem item = null;
            String channelTitle = null;
            boolean inImage = false;
            boolean isRss = false;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !cancelled) {
                String name = parser.getName();
                boolean plain = "".equals(parser.getNamespace());
                boolean itunes = ITUNES.equals(parser.getNamespace());
                if (event == XmlPullParser.END_TAG) {
                    // An episode without an enclosure url is dropped.
                    if (plain && "item".equals(name)) {
                        // The loop never sees the END_TAG of an element read with nextText,
                        // because nextText already consumes up to and including it.
                        if (item.uri != null) {
                            episodes.add(item);
                        }
                        item = null;
                    } else if (plain && "image".equals(name)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (plain && "rss".equals(name)) {
                    isRss = true;
                } else if (plain && "item".equals(name)) {
                    // The album is the channel title only when the channel's title comes before
                    // the first item.
                    item = new AudioItem();
                    item.album = channelTitle;
                } else if (plain && "enclosure".equals(name) && item != null) {
                    // When an item has several enclosures, the last one's url is kept.
                    item.uri = parser.getAttributeValue(null, "url");
                } else if (itunes && "image".equals(name)) {
                    // Only a channel-level itunes:image counts. An image url set by the caller, or
                    // found earlier, is kept.
                    if (item == null && imageUrl == null) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    }
                } else if (plain && "image".equals(name)) {
                    inImage = true;
                } else if (item != null) {
                    if (plain && "title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if (plain && "description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if (plain && "pubDate".equals(name)) {
                        item.date = parser.nextText().trim();
                    } else if ((plain && "author".equals(name)) || (DC.equals(parser.getNamespace()) && "creator".equals(name))) {
                        item.author = parser.nextText().trim();
                    } else if (itunes && "author".equals(name)) {
                        item.artist = parser.nextText().trim();
                    } else if (itunes && "duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText().trim());
                    }
                } else if (inImage) {
                    if (plain && "url".equals(name) && imageUrl == null) {
                        imageUrl = parser.nextText().trim();
                    }
                } else if (plain && "title".equals(name)) {
                    // channelTitle follows each channel-level title tag, but title is filled only
                    // while still null. A title set by the caller therefore survives, and the
                    // first title found fills an empty one.
                    channelTitle = parser.nextText().trim();
                    if (title == null) {
                        title = channelTitle;
                    }
                } else if (plain && "description".equals(name) && description == null) {
                    description = parser.nextText().trim();
                } else if (plain && "link".equals(name) && link == null) {
                    link = parser.nextText().trim();
                } else if (plain && "language".equals(name) && language == null) {
                    language = parser.nextText().trim();
                } else if (plain && "category".equals(name) && category == null) {
                    category = parser.nextText().trim();
                } else if (itunes && "author".equals(name) && author == null) {
                    author = parser.nextText().trim();
                } else if (itunes && "subtitle".equals(name) && subtitle == null) {
                    subtitle = parser.nextText().trim();
                }
            }
            // Any document without an rss element ends here, and addFeed then marks the expansion
            // failed.
            if (!isRss) {
                throw new XmlPullParserException("not an RSS feed");
            }
            items.addAll(episodes);
        }

        /** "HH:MM:SS", "MM:SS" or seconds; 0 when it is none of these. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // "1:02:03" gives 1, then 62, then 3723. "45:10" gives 2710. An empty string
                    // or "1:xx" throws and gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file of the app. A manager cancels a load or
     * save by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        /**
         * CANCELLED is final: begin and end never replace it.
         */
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because a manager on another thread sets CANCELLED while open or save runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Modification time of the file last loaded or saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the named file. A file that is not a playlist leaves the state
         * FAILED.
         * @throws FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps its state.
            if (!begin(LoadState.LOADING)) {
                return;
            }
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the file. A cancel stops reading early, and the
                // partial text then fails to parse, which end ignores because the state is
                // CANCELLED.
                while ((n = in.read(buffer)) > 0 && state != LoadState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
            try {
                // IllegalArgumentException comes from valueOf when a stored enum name is unknown.
                playlist = fromJson(new JSONObject(text));
                end(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                end(LoadState.FAILED);
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null in every state but DONE, so a failed or cancelled load never exposes a partly
            // read playlist.
            return state == LoadState.DONE ? playlist : null;
        }

        /** Writes the playlist given to the constructor to the named file. */
        public void save(Context context, String filename) throws IOException {
            if (!begin(LoadState.SAVING)) {
                return;
            }
            byte[] bytes;
            try {
                // The JSON is built before the file is opened, so a JSON error leaves the old file
                // untouched instead of truncated.
                bytes = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
            end(LoadState.DONE);
        }

        /**
         * Synchronized with end so that a check and the write that follows it are not split by the
         * other method.
         */
        private synchronized boolean begin(LoadState running) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = running;
            return true;
        }

        private synchronized void end(LoadState result) {
            if (state != LoadState.CANCELLED) {
                state = result;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * The order must match the item values written in toJson and the iv indices read in
         * fromJson.
         */
        private static final String[] ITEM_KEYS = {"uri", "title", "description", "date", "author", "artist", "album", "year"};

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // The order of these 22 values must match KEYS entry for entry; fromJson reads them
            // back by the same positions.
            String[] values = {p.id, p.title, p.description, p.author, p.imageUrl, p.link, p.language, p.subtitle,
                    p.category, p.baseUrl, p.publisher, p.type, p.lastMediaId, p.lastMediaPosition, p.lastMediaState,
                    p.autoState, p.folder, p.activityClassName,
                    p.playbackOrder == null ? null : p.playbackOrder.name(),
                    p.repeatMode == null ? null : p.repeatMode.name(),
                    p.source == null ? null : p.source.name(),
                    p.playbackState == null ? null : p.playbackState.name()};
            for (int i = 0; i < KEYS.length; i++) {
                // putOpt skips null values, so a null field leaves its key out, and fromJson's
                // isNull reads a missing key back as null.
                json.putOpt(KEYS[i], values[i]);
            }
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                String[] itemValues = {item.uri, item.title, item.description, item.date, item.author, item.artist, item.album, item.year};
                for (int i = 0; i < ITEM_KEYS.length; i++) {
                    o.putOpt(ITEM_KEYS[i], itemValues[i]);
                }
                // Duration is always written, and fromJson's optInt gives 0 when it is missing.
                o.put("duration", item.duration);
                o.putOpt("type", item.type == null ? null : item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static final String[] KEYS = {"id", "title", "description", "author", "imageUrl", "link", "language",
                "subtitle", "category", "baseUrl", "publisher", "type", "lastMediaId", "lastMediaPosition",
                "lastMediaState", "autoState", "folder", "activityClassName", "playbackOrder", "repeatMode", "source",
                "playbackState"};

        private static Playlist fromJson(JSONObject json) throws JSONException {
            String[] v = new String[KEYS.length];
            for (int i = 0; i < KEYS.length; i++) {
                v[i] = json.isNull(KEYS[i]) ? null : json.getString(KEYS[i]);
            }
            Playlist p = new Playlist();
            p.id = v[0];
            // activityName is not stored; it is rebuilt from the id.
            p.activityName = ownerName(p.id);
            p.title = v[1];
            p.description = v[2];
            p.author = v[3];
            p.imageUrl = v[4];
            p.link = v[5];
            p.language = v[6];
            p.subtitle = v[7];
            p.category = v[8];
            p.baseUrl = v[9];
            p.publisher = v[10];
            p.type = v[11];
            p.lastMediaId = v[12];
            p.lastMediaPosition = v[13];
            p.lastMediaState = v[14];
            p.autoState = v[15];
            // folder comes only from the file, since PlaylistExpander.build never sets it.
            p.folder = v[16];
            p.activityClassName = v[17];
            p.playbackOrder = v[18] == null ? null : PlaybackOrder.valueOf(v[18]);
            p.repeatMode = v[19] == null ? null : RepeatMode.valueOf(v[19]);
            p.source = v[20] == null ? null : PlaylistSource.valueOf(v[20]);
            // A missing playbackState becomes Stopped, while the other three enums stay null.
            p.playbackState = v[21] == null ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.valueOf(v[21]);
            // A file without an items array throws JSONException here, and open turns that into
            // FAILED.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                String[] iv = new String[ITEM_KEYS.length];
                for (int k = 0; k < ITEM_KEYS.length; k++) {
                    iv[k] = o.isNull(ITEM_KEYS[k]) ? null : o.getString(ITEM_KEYS[k]);
                }
                item.uri = iv[0];
                item.title = iv[1];
                item.description = iv[2];
                item.date = iv[3];
                item.author = iv[4];
                item.artist = iv[5];
                item.album = iv[6];
                item.year = iv[7];
                item.duration = o.optInt("duration");
                item.type = o.isNull("type") ? null : AudioItem.TrackType.valueOf(o.getString("type"));
                p.items.add(item);
            }
            // A file without currentIndex loads with no current track.
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }
    }
}
