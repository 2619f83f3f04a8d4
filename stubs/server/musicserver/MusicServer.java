// Stand-in for the networked music server (for tests and the start); not the real server.
// HTTP JSON-RPC (POST /jsonrpc.js), cover images and downloads under /music/, and UDP discovery,
// all on 127.0.0.1, answering from the state of the players in Player.java.
package musicserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MusicServer {
    public static final String VERSION = "8.0.0";
    public static final Path DEFAULT_TRACKS = Path.of("stubs/server/musicserver/tracks.tsv");

    private final String name;
    private final String expectedAuth;             // null: no login needed
    private final Map<String, Player> players = new LinkedHashMap<>();
    private volatile LongSupplier clock = System::currentTimeMillis;
    private HttpServer http;
    private ExecutorService pool;
    private DatagramSocket udp;

    private MusicServer(String name, String user, String password) {
        this.name = name;
        this.expectedAuth = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts with the players of tracks.tsv; port 0 picks a free port; user null: no login. */
    public static MusicServer start(int httpPort, int udpPort, String user, String password) throws IOException {
        return start(httpPort, udpPort, user, password, null, "Stand-in Music Server");
    }

    public static MusicServer start(int httpPort, int udpPort, String user, String password,
                                    Path tracksFile, String name) throws IOException {
        MusicServer s = new MusicServer(name, user, password);
        s.load(tracksFile);
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.start();
        s.udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        Thread t = new Thread(s::discoveryLoop, "discovery");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int port() { return httpPort(); }
    public int udpPort() { return udp.getLocalPort(); }
    public String name() { return name; }
    public String baseUrl() { return "http://127.0.0.1:" + httpPort(); }
    public List<Player> players() { return new ArrayList<>(players.values()); }
    public Player player(String id) { return players.get(id); }
    /** Replaces the millisecond clock that elapsed time is computed from (for tests). */
    public void setClock(LongSupplier c) { clock = c; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        udp.close();
    }

    // ---- state from the data file ----
    private void load(Path file) throws IOException {
        List<String> lines;
        InputStream in = file == null ? MusicServer.class.getResourceAsStream("tracks.tsv") : null;
        if (in != null) {
            try (in) { lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList(); }
        } else {
            lines = Files.readAllLines(file == null ? DEFAULT_TRACKS : file, StandardCharsets.UTF_8);
        }
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            if (f[0].equals("player")) {
                players.put(f[1], new Player(f[1], f[2], f[3], f[4], f[5], f[6].equals("1"),
                        () -> clock.getAsLong()));
            } else if (f[0].equals("track")) {
                players.get(f[1]).addTrack(new Player.Track(f[2], f[3], f[4], f[5], Integer.parseInt(f[6]),
                        Integer.parseInt(f[7]), Double.parseDouble(f[8]), f[9], f[10]));
            }
        }
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (expectedAuth != null && !expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + name + "\"");
                send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/jsonrpc.js")) {
                if (!ex.getRequestMethod().equals("POST")) {
                    send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject answer;
                try {
                    answer = jsonRpc(JsonParser.parseString(body).getAsJsonObject());
                } catch (RuntimeException e) {
                    send(ex, 400, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/music/")) {
                music(ex, path);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** {"id":..,"method":"slim.request","params":[PLAYER_ID,[COMMAND...]]} -> same plus "result". */
    JsonObject jsonRpc(JsonObject req) {
        JsonArray params = req.getAsJsonArray("params");
        String playerId = params.get(0).getAsString();
        List<String> cmd = new ArrayList<>();
        for (JsonElement e : params.get(1).getAsJsonArray()) cmd.add(e.isJsonNull() ? null : e.getAsString());
        JsonObject result;
        if (!cmd.isEmpty() && "serverstatus".equals(cmd.get(0))) {
            result = serverStatus(cmd);
        } else {
            Player p = players.get(playerId);
            result = p == null ? new JsonObject() : p.execute(cmd);
        }
        JsonObject answer = new JsonObject();
        answer.add("id", req.get("id"));
        answer.addProperty("method", req.has("method") ? req.get("method").getAsString() : "slim.request");
        answer.add("params", params);
        answer.add("result", result);
        return answer;
    }

    private JsonObject serverStatus(List<String> cmd) {
        JsonObject r = new JsonObject();
        r.addProperty("ip", "127.0.0.1");
        r.addProperty("httpport", String.valueOf(httpPort()));
        r.addProperty("version", VERSION);
        // Asked prefs come as "prefs:a,b,c"; the only one the stand-in knows is the library name.
        for (String c : cmd) {
            if (c == null || !c.startsWith("prefs:")) continue;
            for (String pref : c.substring(6).split(",")) {
                if (pref.equals("libraryname")) r.addProperty("libraryname", name);
            }
        }
        r.addProperty("player count", players.size());
        JsonArray loop = new JsonArray();
        int i = 0;
        for (Player p : players.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("playerindex", i++);
            o.addProperty("playerid", p.id());
            o.addProperty("name", p.name());
            o.addProperty("ip", p.ip());
            o.addProperty("model", p.model());
            o.addProperty("modelname", p.modelName());
            o.addProperty("displaytype", "none");
            o.addProperty("isplayer", 1);
            o.addProperty("canpoweroff", 1);
            o.addProperty("connected", p.connected() ? 1 : 0);
            o.addProperty("power", p.power() ? 1 : 0);
            o.addProperty("isplaying", p.isPlaying() ? 1 : 0);
            loop.add(o);
        }
        r.add("players_loop", loop);
        return r;
    }

    // ---- /music/<id>/cover... and /music/<id>/download ----
    private static final Pattern MUSIC = Pattern.compile("^/music/([^/]+)/(cover.*|download)$");
    private static final Pattern SIZE = Pattern.compile("_(\\d{1,4})x(\\d{1,4})");

    private void music(HttpExchange ex, String path) throws IOException {
        Matcher m = MUSIC.matcher(path);
        Player.Track track = m.matches() ? findTrack(m.group(1)) : null;
        if (track == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (m.group(2).equals("download")) {
            String file = URLDecoder.decode(track.url().substring(track.url().lastIndexOf('/') + 1), StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file + "\"");
            // The body is generated by trackBytes from the id and duration, unlike the real
            // server, which sends the track's stored file.
            send(ex, 200, "audio/mpeg", trackBytes(track));
        } else {
            Matcher s = SIZE.matcher(m.group(2));                 // e.g. cover_50x50_o
            int w = 100, h = 100;
            if (s.find()) {
                w = Math.max(1, Math.min(1000, Integer.parseInt(s.group(1))));
                h = Math.max(1, Math.min(1000, Integer.parseInt(s.group(2))));
            }
            // A flat square in coverColor of the id, sized from a _WxH suffix clamped to 1 to 1000
            // (default 100 by 100), unlike the real server, which returns the stored artwork.
            send(ex, 200, "image/png", coverPng(m.group(1), w, h));
        }
    }

    /** A track by its id or its coverid, on any player. */
    private Player.Track findTrack(String id) {
        for (Player p : players.values()) {
            for (Player.Track t : p.tracks()) if (t.id().equals(id) || id.equals(t.coverid())) return t;
        }
        return null;
    }

    /** The colour of the generated cover for an id. */
    public static Color coverColor(String id) { return new Color(id.hashCode() & 0xFFFFFF); }

    public static byte[] coverPng(String id, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = coverColor(id).getRGB();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The generated "audio" of a track: "ID3" then bytes seeded by the id; 100 bytes per second. */
    public static byte[] trackBytes(Player.Track t) {
        byte[] b = new byte[(int) Math.round(t.duration() * 100)];
        new Random(t.id().hashCode()).nextBytes(b);
        System.arraycopy("ID3".getBytes(StandardCharsets.US_ASCII), 0, b, 0, Math.min(3, b.length));
        return b;
    }

    // ---- UDP discovery ----
    private void discoveryLoop() {
        byte[] buf = new byte[1500];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                byte[] answer = discoveryAnswer(in.getData(), in.getLength());
                if (answer != null) udp.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
            } catch (IOException e) {
                // socket closed by stop(), or a bad datagram: go on / leave the loop
            }
        }
    }

    /** 'e' + (TAG, len, value)* -> 'E' + (TAG, len, value)* for each asked tag that is known. */
    byte[] discoveryAnswer(byte[] data, int length) {
        if (length < 1 || data[0] != 'e') return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('E');
        int i = 1;
        while (i + 5 <= length) {
            String tag = new String(data, i, 4, StandardCharsets.US_ASCII);
            i += 5 + (data[i + 4] & 0xff);
            String value = switch (tag) {
                case "NAME" -> name;
                case "JSON" -> String.valueOf(httpPort());
                case "VERS" -> VERSION;
                case "IPAD" -> "127.0.0.1";
                default -> null;
            };
            if (value == null) continue;
            byte[] v = value.getBytes(StandardCharsets.UTF_8);
            int n = Math.min(255, v.length);
            out.write(tag.getBytes(StandardCharsets.US_ASCII), 0, 4);
            out.write(n);
            out.write(v, 0, n);
        }
        return out.toByteArray();
    }

    // ---- standalone ----
    public static void main(String[] args) throws Exception {
        int port = 9000, udpPort = 3483;
        String user = null, password = null, name = "Stand-in Music Server";
        Path tracks = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--udp" -> udpPort = Integer.parseInt(args[i + 1]);
                case "--user" -> user = args[i + 1];
                case "--password" -> password = args[i + 1];
                case "--name" -> name = args[i + 1];
                case "--tracks" -> tracks = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        MusicServer s = start(port, udpPort, user, password, tracks, name);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Music server stand-in on http://127.0.0.1:" + s.httpPort() + " (udp " + s.udpPort() + ")");
        Thread.currentThread().join();
    }
}
