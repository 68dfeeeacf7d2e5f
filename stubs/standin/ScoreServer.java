/*
 * A stand-in for the game's online score server, which can't be had. It is not part of the game:
 * it exists so the online dialog (unnamed.TextMenu, through Creature's HTTP helpers) can be run
 * and tested against something that speaks the same bytes.
 *
 * Run standalone:  java stubs/standin/ScoreServer.java [port]   (default 8080, 0 = any free port)
 * and point the JAD property UNITYENTRYPOINT at http://127.0.0.1:<port>/ .
 * From tests:      ScoreServer s = new ScoreServer(); s.start(0); ... s.getPort(); ... s.stop();
 *
 * It listens on 127.0.0.1 only and keeps everything in memory. Protocol (all numbers big-endian,
 * UTF = DataOutputStream.writeUTF):
 *   request body : int 90001, UTF user id, int device id, int game id, UTF game key, int 0,
 *                  int request type, UTF command, then the command's arguments.
 *   response body: long time, int 0, UTF command, int 0, then the command's answer (HTTP 200).
 *   A body that doesn't parse gets HTTP 400; a method other than POST gets 405.
 * The caller is identified by the user id of the request.
 *
 * Commands:
 *   REGISTERUSER   UTF name [, UTF password]  -> int result, UTF message
 *                  1 = registered (a user may rename itself), -1 = empty name,
 *                  -41 = name taken by another user.
 *   addHighScore   int score, UTF display, UTF board  -> int result, UTF message ("")
 *                  result = the new entry's position on the board (1 = best), -40 = caller not
 *                  registered. Each submission is kept as its own entry.
 *   getHighScore   int start, int amount, UTF board  -> int status (0, or -1 for a negative
 *                  start/amount, then nothing follows), then the table: UTF board, int start,
 *                  int caller's position (0 = none), int total entries, int count, and count rows
 *                  of int position, UTF name, int score, UTF display.
 *   SetUserProp    UTF key, UTF value  -> int 1 (the value is kept for the caller)
 *   RATEGAME       int rating [, UTF comment]  -> int 1
 *   LookupUserProp UTF key  -> int result, UTF value. Keys:
 *     UserName                the caller's registered name; -40 when not registered.
 *     Rank/<board>/<tiers>    the caller's tier on the board, 1 (best) to tiers, from the
 *                             position of its best entry: tier = 1 + (position-1)*tiers/total.
 *                             -1 when the caller has no entry there.
 *     Rewards                 the distinct values the caller submitted to board "Rewards",
 *                             ascending, comma-separated ("" when none).
 *     TierInfo/<tiers>/<tier>[/<board>]  statistics of the entries in that tier of the board
 *                             (default GLOBAL): bestRank, highScore, avgScore, lowScore, lastPlay
 *                             as key=value pairs, comma-separated ("" for an empty tier);
 *                             -1 for a tier outside 1..tiers.
 *     any other key           a value stored by SetUserProp, else -1 and "".
 *   Rankings sort by score, highest first; equal scores keep the order they came in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ScoreServer implements HttpHandler {
    public static final String REWARDS_BOARD = "Rewards";
    public static final String DEFAULT_BOARD = "GLOBAL";

    static class User {
        String name;
        String password;
        Map<String, String> props = new HashMap<String, String>();
        List<Integer> ratings = new ArrayList<Integer>();
    }

    static class Entry {
        String userId;
        String name;
        int score;
        String display;
        long time;
    }

    private final Map<String, User> users = new HashMap<String, User>();
    // board name -> entries, kept sorted: score descending, then arrival order
    private final Map<String, List<Entry>> boards = new HashMap<String, List<Entry>>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        ScoreServer s = new ScoreServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("score stand-in listening on http://127.0.0.1:" + s.getPort() + "/");
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                answer = answer(readAll(exchange.getRequestBody()));
                if (answer == null) {
                    status = 400;
                }
            }
        } catch (RuntimeException e) {
            status = 500;
        }
        if (answer == null) {
            answer = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** The response body for a request body, or null if the request does not parse. */
    synchronized byte[] answer(byte[] body) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            if (in.readInt() != 90001) {
                return null;
            }
            String userId = in.readUTF();
            in.readInt(); // device id
            in.readInt(); // game id
            in.readUTF(); // game key (language label)
            in.readInt(); // 0
            in.readInt(); // request type
            String command = in.readUTF();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeUTF(command);
            out.writeInt(0);
            if ("REGISTERUSER".equals(command)) {
                String name = in.readUTF();
                String password = in.available() > 0 ? in.readUTF() : null;
                register(userId, name, password, out);
            } else if ("addHighScore".equals(command)) {
                int score = in.readInt();
                String display = in.readUTF();
                String board = in.readUTF();
                addScore(userId, score, display, board, out);
            } else if ("getHighScore".equals(command)) {
                int start = in.readInt();
                int amount = in.readInt();
                String board = in.readUTF();
                writeTable(userId, start, amount, board, out);
            } else if ("LookupUserProp".equals(command)) {
                lookup(userId, in.readUTF(), out);
            } else if ("SetUserProp".equals(command)) {
                String key = in.readUTF();
                user(userId).props.put(key, in.readUTF());
                out.writeInt(1);
            } else if ("RATEGAME".equals(command)) {
                user(userId).ratings.add(Integer.valueOf(in.readInt()));
                if (in.available() > 0) {
                    in.readUTF();
                }
                out.writeInt(1);
            } else {
                return null;
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private User user(String userId) {
        User u = users.get(userId);
        if (u == null) {
            u = new User();
            users.put(userId, u);
        }
        return u;
    }

    private List<Entry> board(String name) {
        List<Entry> b = boards.get(name);
        if (b == null) {
            b = new ArrayList<Entry>();
            boards.put(name, b);
        }
        return b;
    }

    /** 1-based position of the user's best entry on the board, 0 if it has none. */
    private static int positionOf(String userId, List<Entry> board) {
        for (int i = 0; i < board.size(); i++) {
            if (board.get(i).userId.equals(userId)) {
                return i + 1;
            }
        }
        return 0;
    }

    private void register(String userId, String name, String password, DataOutputStream out)
            throws IOException {
        if (name.trim().length() == 0) {
            out.writeInt(-1);
            out.writeUTF("Name missing");
            return;
        }
        for (Map.Entry<String, User> e : users.entrySet()) {
            if (name.equals(e.getValue().name) && !e.getKey().equals(userId)) {
                out.writeInt(-41);
                out.writeUTF("Name already taken");
                return;
            }
        }
        User u = user(userId);
        u.name = name;
        u.password = password;
        out.writeInt(1);
        out.writeUTF("Welcome " + name);
    }

    private void addScore(String userId, int score, String display, String boardName, DataOutputStream out)
            throws IOException {
        User u = users.get(userId);
        if (u == null || u.name == null) {
            out.writeInt(-40);
            out.writeUTF("");
            return;
        }
        Entry e = new Entry();
        e.userId = userId;
        e.name = u.name;
        e.score = score;
        e.display = display;
        e.time = System.currentTimeMillis();
        List<Entry> board = board(boardName);
        int i = 0;
        while (i < board.size() && board.get(i).score >= score) {
            i++;
        }
        board.add(i, e);
        out.writeInt(i + 1);
        out.writeUTF("");
    }

    private void writeTable(String userId, int start, int amount, String boardName, DataOutputStream out)
            throws IOException {
        if (start < 0 || amount < 0) {
            out.writeInt(-1);
            return;
        }
        List<Entry> board = board(boardName);
        int end = Math.min(board.size(), start + amount);
        int count = Math.max(0, end - start);
        out.writeInt(0);
        out.writeUTF(boardName);
        out.writeInt(start);
        out.writeInt(positionOf(userId, board));
        out.writeInt(board.size());
        out.writeInt(count);
        for (int i = start; i < end; i++) {
            Entry e = board.get(i);
            out.writeInt(i + 1);
            out.writeUTF(e.name);
            out.writeInt(e.score);
            out.writeUTF(e.display);
        }
    }

    private void lookup(String userId, String key, DataOutputStream out) throws IOException {
        String[] parts = key.split("/", -1);
        String value = null;
        int result = -1;
        try {
            if (key.equals("UserName")) {
                User u = users.get(userId);
                if (u != null && u.name != null) {
                    result = 1;
                    value = u.name;
                } else {
                    result = -40;
                }
            } else if (parts[0].equals("Rank") && parts.length == 3) {
                List<Entry> board = board(parts[1]);
                int tiers = Integer.parseInt(parts[2]);
                int position = positionOf(userId, board);
                if (position > 0 && tiers > 0) {
                    result = 1;
                    value = String.valueOf(1 + (position - 1) * tiers / board.size());
                }
            } else if (key.equals("Rewards")) {
                TreeSet<Integer> rewards = new TreeSet<Integer>();
                for (Entry e : board(REWARDS_BOARD)) {
                    if (e.userId.equals(userId)) {
                        rewards.add(Integer.valueOf(e.score));
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (Integer r : rewards) {
                    sb.append(sb.length() > 0 ? "," : "").append(r);
                }
                result = 1;
                value = sb.toString();
            } else if (parts[0].equals("TierInfo") && (parts.length == 3 || parts.length == 4)) {
                int tiers = Integer.parseInt(parts[1]);
                int tier = Integer.parseInt(parts[2]);
                if (tier >= 1 && tier <= tiers) {
                    result = 1;
                    value = tierInfo(board(parts.length == 4 ? parts[3] : DEFAULT_BOARD), tiers, tier);
                }
            } else {
                User u = users.get(userId);
                if (u != null && u.props.containsKey(key)) {
                    result = 1;
                    value = u.props.get(key);
                }
            }
        } catch (NumberFormatException e) {
            result = -1;
        }
        out.writeInt(result);
        out.writeUTF(value == null ? "" : value);
    }

    private static String tierInfo(List<Entry> board, int tiers, int tier) {
        int best = 0;
        int count = 0;
        long sum = 0;
        int high = 0;
        int low = 0;
        long last = 0;
        for (int i = 0; i < board.size(); i++) {
            if (1 + i * tiers / board.size() != tier) {
                continue;
            }
            Entry e = board.get(i);
            if (count == 0) {
                best = i + 1;
                high = e.score;
            }
            low = e.score;
            sum += e.score;
            last = Math.max(last, e.time);
            count++;
        }
        if (count == 0) {
            return "";
        }
        return "bestRank=" + best + ",highScore=" + high + ",avgScore=" + (sum / count) + ",lowScore=" + low
                + ",lastPlay=" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last));
    }
}
