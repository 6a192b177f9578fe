/*
 * STAND-IN for the game's web server, which is a host that is not rebuilt here. A plain server for
 * this machine, JDK only, doing what the two programs ask of it:
 *   POST cgi-bin/gamesend.pl    stores a new game under a new 4-digit ID, answers the ID
 *   GET  gamedata/<file>        serves a stored game (<ID>data.txt) or log (<ID>data.new.txt)
 *   POST php-bin/gamelog.php    appends a log line to <ID>data.new.txt
 *   POST php-bin/talk.php       the two-player relay that Connect talks to
 * Run: java stubs/GameServer.java <port> <data folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    static final Charset LATIN = StandardCharsets.ISO_8859_1;
    static final Charset UTF8 = StandardCharsets.UTF_8;

    final File dir;
    final Random random = new Random();
    // relay: players by row, and the one waiting for a partner in each game
    final Map<String, Player> players = new HashMap<>();
    final Map<String, Player> waiting = new HashMap<>();
    int pairs = 0;

    static class Player {
        String game;
        Player partner;
        String pair;
        String order;
        final List<String> parts = new ArrayList<>();
        long seen = System.currentTimeMillis();
    }

    GameServer(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in game server on http://localhost:" + args[0] + "/");
    }

    static HttpServer start(int port, File dir) throws IOException {
        GameServer game = new GameServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", game::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange ex) throws IOException {
        // the whole URI: Main sends "//cgi-bin/…", which a URI reads as a host
        String path = ex.getRequestURI().toString().replaceAll("^/+|\\?.*", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        String reply;
        try {
            if (path.equals("cgi-bin/gamesend.pl"))
                reply = newGame(new String(body, LATIN));
            else if (path.equals("php-bin/gamelog.php"))
                reply = log(form(body));
            else if (path.equals("php-bin/talk.php"))
                reply = talk(form(body));
            else {
                File f = new File(dir, path.replaceFirst("^gamedata/", ""));
                if (path.startsWith("gamedata/") && f.isFile())
                    send(ex, 200, Files.readAllBytes(f.toPath()));
                else
                    send(ex, 404, "not found\n".getBytes(UTF8));
                return;
            }
        } catch (RuntimeException e) {
            send(ex, 400, (e + "\n").getBytes(UTF8));
            return;
        }
        send(ex, 200, reply.getBytes(UTF8));
    }

    void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** A URL-encoded UTF-8 form. */
    static Map<String, String> form(byte[] body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, UTF8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), UTF8), URLDecoder.decode(pair.substring(eq + 1), UTF8));
        }
        return map;
    }

    /**
     * The body "type=T&1=a&2=b&...&" is URL-encoded ISO-8859-1. The game file holds T, then the
     * numbered values in order, one a line.
     */
    synchronized String newGame(String body) throws IOException {
        Map<Integer, String> values = new HashMap<>();
        String type = "";
        for (String item : body.split("&")) {
            int eq = item.indexOf('=');
            if (eq < 0)
                continue;
            String key = item.substring(0, eq);
            if (key.equals("type"))
                type = item.substring(eq + 1);
            else
                values.put(Integer.parseInt(key), URLDecoder.decode(item.substring(eq + 1), LATIN));
        }
        StringBuilder text = new StringBuilder(type + "\n");
        for (int i = 1; values.containsKey(i); i++)
            text.append(values.get(i)).append("\n");
        String id;
        do
            id = "" + (1000 + random.nextInt(9000));
        while (new File(dir, id + "data.txt").exists());
        Files.write(new File(dir, id + "data.txt").toPath(), text.toString().getBytes(LATIN));
        return id + "\n";
    }

    synchronized String log(Map<String, String> form) throws IOException {
        File f = new File(dir, form.get("file") + "data.new.txt");
        Files.write(f.toPath(), (form.get("data") + "\n").getBytes(UTF8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "OK\n";
    }

    /**
     * join: a new row, paired with the one waiting in that game, if any. pair: empty until
     * paired, then the pair's ID and 1 for the first player or 2. put: the parts of a message,
     * stored at the index its first line gives. read: the partner's parts from pos on.
     */
    synchronized String talk(Map<String, String> form) {
        String cmd = form.get("cmd");
        if (cmd.equals("join")) {
            Player p = new Player();
            p.game = form.get("game");
            String row = "" + (players.size() + 1);
            players.put(row, p);
            Player w = waiting.remove(p.game);
            // one that stopped asking whether it is paired has gone
            if (w == null || System.currentTimeMillis() - w.seen > 5000) {
                waiting.put(p.game, p);
            } else {
                w.partner = p;
                p.partner = w;
                w.pair = p.pair = p.game + "-" + (++pairs);
                w.order = "1";
                p.order = "2";
            }
            return row + "\n";
        }
        Player p = players.get(form.get("row"));
        p.seen = System.currentTimeMillis();
        if (cmd.equals("pair"))
            return p.partner == null ? "" : p.pair + "\n" + p.order + "\n";
        if (cmd.equals("put")) {
            String[] lines = form.get("data").split("\n", -1);
            int at = Integer.parseInt(lines[0]);
            for (int i = 1; i < lines.length; i++) {
                while (p.parts.size() <= at)
                    p.parts.add(null);
                p.parts.set(at++, lines[i]);
            }
            return "OK\n";
        }
        // read: up to the first part still missing
        StringBuilder out = new StringBuilder();
        List<String> parts = p.partner.parts;
        for (int i = Integer.parseInt(form.get("pos")); i < parts.size() && parts.get(i) != null; i++)
            out.append(parts.get(i)).append("\n");
        return out.toString();
    }
}
