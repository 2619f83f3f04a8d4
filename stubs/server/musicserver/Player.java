// Stand-in for the networked music server (for tests and the start); not the real server.
// One player of the stand-in: its playlist and playback state, and the player commands that
// change or report that state.
package musicserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * connected never changes here; on a real server it follows the device.
 */
public class Player {
    /** One playlist entry. */
    public record Track(String id, String title, String artist, String album, int tracknum,
                        int year, double duration, String coverid, String url) {}

    private final String id, name, ip, model, modelName;
    private final boolean connected;
    private final LongSupplier clock;              // milliseconds
    private final List<Track> original = new ArrayList<>();   // order before any shuffle
    private List<Track> tracks = new ArrayList<>();            // current (maybe shuffled) order
    private boolean power = true, muted = false;
    private String mode = "stop";                  // play, pause or stop
    private int index = 0, volume = 50, shuffle = 0, repeat = 0;
    private double base = 0;                       // seconds into the current track at `since`
    private long since, playlistTimestamp;

    public Player(String id, String name, String ip, String model, String modelName,
                  boolean connected, LongSupplier clock) {
        this.id = id; this.name = name; this.ip = ip; this.model = model;
        this.modelName = modelName; this.connected = connected; this.clock = clock;
        this.since = clock.getAsLong();
        this.playlistTimestamp = since / 1000;
    }

    synchronized void addTrack(Track t) {
        original.add(t);
        tracks.add(t);
    }

    // ---- read access (for the server and for tests) ----
    public String id() { return id; }
    public String name() { return name; }
    public String ip() { return ip; }
    public String model() { return model; }
    public String modelName() { return modelName; }
    public boolean connected() { return connected; }
    public synchronized boolean power() { return power; }
    public synchronized String mode() { settle(); return mode; }
    public synchronized int index() { settle(); return index; }
    public synchronized int volume() { return volume; }
    public synchronized boolean muted() { return muted; }
    /** The volume as reported in status: negative while muted. */
    public synchronized int reportedVolume() { return muted ? -volume : volume; }
    public synchronized int shuffle() { return shuffle; }
    public synchronized int repeat() { return repeat; }
    public synchronized double elapsed() { settle(); return base; }
    public synchronized long playlistTimestamp() { return playlistTimestamp; }
    public synchronized List<Track> tracks() { return List.copyOf(tracks); }
    public synchronized Track currentTrack() { settle(); return tracks.isEmpty() ? null : tracks.get(index); }
    public synchronized boolean isPlaying() { settle(); return power && mode.equals("play"); }

    /** Folds the time played since the last change into `base` and moves on at track ends. */
    private void settle() {
        // Elapsed time comes from the clock alone; on a real server the playing device reports its
        // position.
        long now = clock.getAsLong();
        if (mode.equals("play")) base += (now - since) / 1000.0;
        since = now;
        while (mode.equals("play") && !tracks.isEmpty() && tracks.get(index).duration() > 0
                && base >= tracks.get(index).duration()) {
            base -= tracks.get(index).duration();
            if (repeat == 1) continue;                       // repeat the song
            if (index + 1 < tracks.size()) index++;
            else if (repeat == 2) index = 0;                 // repeat the playlist
            else { mode = "stop"; base = 0; }                // end of the playlist
        }
    }

    private void touchPlaylist() {
        playlistTimestamp = Math.max(clock.getAsLong() / 1000, playlistTimestamp + 1);
    }

    private void setMode(String m) {
        settle();
        if (m.equals("play") && tracks.isEmpty()) m = "stop";
        if (m.equals("stop")) base = 0;
        mode = m;
    }

    // ---- commands ----
    /** Runs one command array (without the player id) and returns its result object. */
    public synchronized JsonObject execute(List<String> cmd) {
        settle();
        String c0 = arg(cmd, 0), c1 = arg(cmd, 1), c2 = arg(cmd, 2);
        JsonObject r = new JsonObject();
        switch (c0 == null ? "" : c0) {
            case "status" -> { return status(c1, c2 == null ? 1 : (int) parse(c2, 1), tags(cmd)); }
            case "pause" -> pause(c1);
            case "play" -> { power = true; setMode("play"); }
            case "stop" -> setMode("stop");
            case "power" -> {
                if ("?".equals(c1)) r.addProperty("_power", power ? 1 : 0); else power(c1);
            }
            case "time" -> {
                if (c1 == null || c1.equals("?")) r.addProperty("_time", round(base)); else seek(c1);
            }
            case "mixer" -> {
                if ("volume".equals(c1)) {
                    if (c2 == null || c2.equals("?")) r.addProperty("_volume", reportedVolume());
                    else setVolume(c2);
                } else if ("muting".equals(c1)) {
                    if ("?".equals(c2)) r.addProperty("_muting", muted ? 1 : 0);
                    else muted = c2 == null ? !muted : c2.equals("1");
                }
            }
            case "playlist" -> {
                if ("index".equals(c1)) {
                    if (c2 == null || c2.equals("?")) r.addProperty("_index", index); else playIndex(c2);
                } else if ("shuffle".equals(c1)) {
                    if ("?".equals(c2)) r.addProperty("_shuffle", shuffle); else setShuffle(cycle(shuffle, c2));
                } else if ("repeat".equals(c1)) {
                    if ("?".equals(c2)) r.addProperty("_repeat", repeat); else repeat = cycle(repeat, c2);
                }
            }
            // Only the commands above are understood; a real server knows many more.
            default -> { }   // unknown command: empty result
        }
        return r;
    }

    /** `pause` toggles; `pause 1` pauses, `pause 0` plays. A powered-off player powers on and plays. */
    private void pause(String v) {
        if (!power) { power = true; setMode("play"); return; }
        if (v == null) setMode(mode.equals("play") ? "pause" : "play");
        else if (v.equals("1")) { if (mode.equals("play")) setMode("pause"); }
        else if (v.equals("0")) setMode("play");
    }

    /** `power` toggles, `power 0|1` sets. Powering off pauses playback. */
    private void power(String v) {
        power = v == null ? !power : v.equals("1");
        if (!power && mode.equals("play")) setMode("pause");
    }

    /** Absolute index, or relative with a leading + or -; wraps around; starts playing from 0 s. */
    private void playIndex(String v) {
        if (tracks.isEmpty()) return;
        int n = (int) parse(v, 0);
        int target = (v.startsWith("+") || v.startsWith("-")) ? index + n : n;
        index = Math.floorMod(target, tracks.size());
        base = 0;
        power = true;
        mode = "play";
    }

    /** Absolute seconds, or relative with a leading + or -; clamped to the track. */
    private void seek(String v) {
        if (tracks.isEmpty()) return;
        double s = parse(v, base);
        if (v.startsWith("+") || v.startsWith("-")) s += base;
        base = Math.max(0, Math.min(s, tracks.get(index).duration()));
    }

    /** Absolute 0-100, or relative with a leading + or -; changing the volume unmutes. */
    private void setVolume(String v) {
        int n = (int) Math.round(parse(v, volume));
        if (v.startsWith("+") || v.startsWith("-")) n += volume;
        volume = Math.max(0, Math.min(100, n));
        muted = false;
    }

    /** Shuffle 1 shuffles the tracks, 2 shuffles whole albums, 0 restores the loaded order. */
    private void setShuffle(int s) {
        if (s == shuffle) return;
        shuffle = s;
        Track current = tracks.isEmpty() ? null : tracks.get(index);
        List<Track> order = new ArrayList<>();
        if (s == 0 || current == null) {
            order.addAll(original);
        } else if (s == 1) {
            List<Track> rest = new ArrayList<>(original);
            rest.remove(current);
            Collections.shuffle(rest);
            order.add(current);                               // the playing track goes first
            order.addAll(rest);
        } else {
            Map<String, List<Track>> albums = new LinkedHashMap<>();
            for (Track t : original) albums.computeIfAbsent(t.album(), k -> new ArrayList<>()).add(t);
            List<String> names = new ArrayList<>(albums.keySet());
            names.remove(current.album());
            Collections.shuffle(names);
            names.add(0, current.album());                    // the playing album goes first
            for (String a : names) order.addAll(albums.get(a));
        }
        tracks = order;
        if (current != null) index = tracks.indexOf(current);
        touchPlaylist();
    }

    // ---- status ----
    private JsonObject status(String start, int count, String tags) {
        JsonObject r = new JsonObject();
        r.addProperty("player_name", name);
        r.addProperty("player_connected", connected ? 1 : 0);
        r.addProperty("player_ip", ip);
        r.addProperty("power", power ? 1 : 0);
        r.addProperty("canpoweroff", 1);
        r.addProperty("mode", mode);
        r.addProperty("time", round(base));
        r.addProperty("rate", mode.equals("play") ? 1 : 0);
        r.addProperty("can_seek", tracks.isEmpty() ? 0 : 1);
        if (!tracks.isEmpty()) r.addProperty("duration", tracks.get(index).duration());
        r.addProperty("mixer volume", reportedVolume());
        r.addProperty("playlist repeat", repeat);
        r.addProperty("playlist shuffle", shuffle);
        r.addProperty("playlist mode", "off");
        r.addProperty("playlist_timestamp", playlistTimestamp);
        r.addProperty("playlist_tracks", tracks.size());
        if (tracks.isEmpty()) return r;
        r.addProperty("playlist_cur_index", index);
        int from = start == null || start.equals("-") ? index : (int) parse(start, index);
        JsonArray loop = new JsonArray();
        for (int i = Math.max(0, from); i < tracks.size() && i < from + count; i++) {
            loop.add(trackJson(tracks.get(i), i, tags));
        }
        r.add("playlist_loop", loop);
        return r;
    }

    /** One playlist_loop entry; the tag letters ask for the optional fields. */
    private static JsonObject trackJson(Track t, int i, String tags) {
        JsonObject o = new JsonObject();
        o.addProperty("playlist index", i);
        o.addProperty("id", t.id());
        o.addProperty("title", t.title());
        for (char c : tags.toCharArray()) {
            switch (c) {
                case 'a' -> o.addProperty("artist", t.artist());
                case 'l' -> o.addProperty("album", t.album());
                case 'j' -> o.addProperty("coverart", t.coverid() == null ? "0" : "1");
                case 'c' -> { if (t.coverid() != null) o.addProperty("coverid", t.coverid()); }
                case 'C' -> o.addProperty("compilation", "0");
                case 'u' -> o.addProperty("url", t.url());
                case 't' -> o.addProperty("tracknum", String.valueOf(t.tracknum()));
                case 'y' -> o.addProperty("year", String.valueOf(t.year()));
                case 'd' -> o.addProperty("duration", t.duration());
                default -> { }  // N (remote_title), K (artwork_url), L: local tracks have none
            }
        }
        return o;
    }

    // ---- helpers ----
    private static String arg(List<String> cmd, int i) { return i < cmd.size() ? cmd.get(i) : null; }

    private static String tags(List<String> cmd) {
        for (String s : cmd) if (s != null && s.startsWith("tags:")) return s.substring(5).replace(",", "");
        return "";
    }

    private static double parse(String v, double fallback) {
        try { return Double.parseDouble(v); } catch (RuntimeException e) { return fallback; }
    }

    /** Without a value the setting cycles 0, 1, 2; with one it is set (kept within 0-2). */
    private static int cycle(int current, String v) {
        return v == null ? (current + 1) % 3 : Math.max(0, Math.min(2, (int) parse(v, current)));
    }

    private static double round(double s) { return Math.round(s * 1000) / 1000.0; }
}
