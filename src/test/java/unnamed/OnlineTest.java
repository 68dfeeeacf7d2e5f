/*
 * Exercises the game's online features against a ScoreServer running in the test over HTTP. post
 * speaks the server's binary protocol directly to set up accounts and scores, and lookup reads a
 * user property back to check what the game sent. The game itself is started with properties that
 * point its entry point at the same port. Replies reach the game on other threads, so await ticks
 * in real time rather than counting ticks. After each test the game stops first and then the
 * server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import standin.ScoreServer;

/** Online community against the stand-in server: login, register, submit, boards, rank, rewards, errors. */
public class OnlineTest {
    /**
     * Key codes used on the name editor and message screens: delete a character, move between
     * fields and confirm.
     */
    private static final int DELETE = -3, FIELD_DOWN = -2, FIELD_UP = -1, OK = -5;
    /**
     * JUnit makes a fresh instance per test, so each test gets its own server.
     */
    private final ScoreServer server = new ScoreServer();
    /**
     * serve passes the previous port, 0 before the first call, and reads back the bound one; a
     * later serve reuses it, so the URL given to the game stays valid across a server restart.
     */
    private int port;
    private Game game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
        server.stop();
    }

    /** Starts the game on a wiped phone with the community on, through the language and sound menus. */
    private void start(String community) throws Exception {
        Game.wipe();
        restart(community);
        game.until(1, 400);
        // Language row 0, then sound row 1.
        game.choose(0);
        game.choose(1);
    }

    private void restart(String community) throws Exception {
        // The entry point URL is built from port, so serve must run before the game starts.
        game = Game.start("OPERATORCOMMUNITY: " + community, "UNITYDEPLOYED: 1",
                "UNITYENTRYPOINT: http://127.0.0.1:" + port + "/");
    }

    private void serve() throws Exception {
        server.start(port);
        port = server.getPort();
    }

    /** Ticks in real time until the screen shows up: replies arrive on the dialog's own threads. */
    private void await(int screen) throws Exception {
        // At most 2000 rounds of one tick and 5 ms, about ten seconds, before the assertion fails.
        for (int i = 0; i < 2000 && game.screen() != screen; i++) {
            game.tick(1);
            Thread.sleep(5);
        }
        assertEquals(screen, game.screen());
    }

    private int node() throws Exception {
        return game.getInt(game.menu(), "currentNode");
    }

    /** Menu item on a row of the current menu. */
    private int item(int row) throws Exception {
        // getEdge maps the open node and a row to the item id shown on that row.
        return (Integer) game.call(game.menu(), "getEdge", node(), row);
    }

    /** The lines of the message shown on screens 76 and 79, joined by '/'. */
    private String shown() throws Exception {
        char[][] lines = (char[][]) game.get("GameCanvas", "menuItems");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < game.getInt("GameCanvas", "menuCount"); i++) {
            sb.append(lines[i]).append('/');
        }
        return sb.toString();
    }

    /** The first wrapped text block (screens 72 and 76), lines joined by '/'. */
    private String wrapped() throws Exception {
        char[][] lines = ((char[][][]) game.get(game.canvas, "wrappedLines"))[0];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((int[]) game.get(game.canvas, "lineCounts"))[0]; i++) {
            sb.append(lines[i]).append('/');
        }
        return sb.toString();
    }

    private String text(int id) throws Exception {
        return new String(((char[][]) game.get("GameCanvas", "texts"))[id]);
    }

    /** Sends a command to the server as the given user; returns the answer after its prefix. */
    private DataInputStream post(String user, String command, Object... args) throws Exception {
        // Each call opens its own POST connection; the body is written and closed before the reply
        // is read.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            // Request header as written here: ints and UTF strings, then the command name and its
            // arguments.
            out.writeInt(90001);
            out.writeUTF(user);
            out.writeInt(1);
            out.writeInt(1);
            out.writeUTF("");
            out.writeInt(0);
            out.writeInt(1);
            out.writeUTF(command);
            for (Object a : args) {
                // Integer arguments are written as ints; any other argument is cast to String, so
                // only those two types may be passed.
                if (a instanceof Integer) {
                    out.writeInt((Integer) a);
                } else {
                    out.writeUTF((String) a);
                }
            }
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
        // The reply header (a long, an int, a string and an int) is read and dropped, leaving the
        // stream on the command's own answer.
        in.readLong();
        in.readInt();
        in.readUTF();
        in.readInt();
        return in;
    }

    private String lookup(String key) throws Exception {
        DataInputStream in = post("player1", "LookupUserProp", key);
        // The answer is an int followed by the property's value.
        in.readInt();
        return in.readUTF();
    }

    /** Logs in as the registered player1 and goes online, to the main menu. */
    private void online(String community) throws Exception {
        // The account exists before start, so the game finds it and offers the online choice on
        // screen 74.
        post("player1", "REGISTERUSER", "Ann", "1");
        start(community);
        await(74);
        game.choose(0);
        game.until(4, 400);
    }

    @Test
    public void loginKeepsTheAccountAndOffersOnlineOrOffline() throws Exception {
        serve();
        post("player1", "REGISTERUSER", "Ann");
        start("IPC");
        await(74);
        // A known account shows node 15, with the player's name already fetched.
        assertEquals(15, node());
        assertEquals("Ann", game.get("GameScreens", "playerName"));
        game.choose(0);
        game.until(4, 400);
        assertEquals(false, game.get("GameScreens", "autoSubmitBlocked"));
        // Row 6 holds item 70 when online and 13 when offline.
        assertEquals("online item", 70, item(6));
        game.stop();
        // With the server down, the restart skips the language menu, and the stored name brings up
        // screen 74 without asking the server.
        server.stop();
        restart("IPC");
        game.until(1, 400);
        game.choose(1);
        assertEquals("the stored name needs no login", 74, game.screen());
        game.choose(1);
        game.until(4, 400);
        // Offline play blocks the automatic score submission.
        assertEquals(true, game.get("GameScreens", "autoSubmitBlocked"));
        assertEquals("no online item offline", 13, item(6));
    }

    @Test
    public void registerWithNameEntryRefusesATakenName() throws Exception {
        serve();
        post("other", "REGISTERUSER", "BOB", "1");
        start("CNG");
        await(73);
        game.choose(0);
        assertEquals(77, game.screen());
        // Multi-tap on the keypad spells BOB, the name another user already took.
        for (int key : new int[] {'2', '2', '6', '6', '6', '2', '2'}) {
            game.press(key);
        }
        game.press(Game.SOFT_LEFT);
        await(76);
        // The refusal arrives as a wrapped message containing "taken", and the left soft key goes
        // back to the editor keeping the name.
        assertTrue(wrapped(), wrapped().contains("taken"));
        game.press(Game.SOFT_LEFT);
        assertEquals("back to the editor", 77, game.screen());
        // BOB, delete the B, then K on the '5' key; password field: digits, a delete
        for (int key : new int[] {DELETE, '5', '5', FIELD_DOWN, '5', '3', DELETE, FIELD_UP}) {
            game.press(key);
        }
        game.press(OK);
        await(79);
        assertEquals("BOK", game.get("GameScreens", "playerName"));
        assertEquals("the empty password became 1", "15", game.get("GameScreens", "playerPassword"));
        // The server holds the new name, so registering went through.
        assertEquals("BOK", lookup("UserName"));
        game.press(Game.SOFT_RIGHT);
        game.until(4, 400);
        // A newly registered player gets item 71 on row 6, not the 70 of a known login.
        assertEquals("online item", 71, item(6));
    }

    @Test
    public void scoreIsSentAfterConfirmationWithItsReward() throws Exception {
        serve();
        post("u2", "REGISTERUSER", "Bob");
        // Bob's 5000 ranks above the game's 1234, so the game's score is second.
        post("u2", "addHighScore", 5000, "", "GLOBAL");
        online("IPC");
        game.choose(1);
        assertEquals("campaign hub", 11, game.screen());
        game.set(game.canvas, "totalScore", 1234);
        game.set(game.canvas, "checkpointDifficulty", 1);
        game.choose(3);
        // Quitting the campaign with a score asks on screen 108 before sending.
        assertEquals("confirm first", 108, game.screen());
        game.press(Game.SOFT_LEFT);
        await(79);
        // A no-break space separates text 354 from the rank.
        assertEquals(text(354) + "\u00a02/", shown());
        assertEquals(0, game.getInt(game.canvas, "unsentScore"));
        // The server records one reward, and the rank on board GLOBAL/2 is 2.
        assertEquals("1", lookup("Rewards"));
        assertEquals("2", lookup("Rank/GLOBAL/2"));
    }

    @Test
    public void cancelledOrFailedScoreIsKeptAndSentWhenGoingOnline() throws Exception {
        serve();
        online("IPC");
        game.choose(1);
        game.set(game.canvas, "totalScore", 1234);
        game.choose(3);
        game.press(Game.SOFT_RIGHT);
        // Cancelling keeps the score in unsentScore.
        assertEquals("cancelled", 1234, game.getInt(game.canvas, "unsentScore"));
        game.tick(2);
        game.choose(1);
        game.press(Game.FIRE); // continue the campaign
        game.set(game.canvas, "totalScore", 999);
        game.choose(3);
        server.stop();
        game.press(Game.SOFT_LEFT);
        await(79);
        // With the server stopped sending fails with text 335, and 999 replaces the earlier 1234.
        assertEquals(text(335) + "/", shown());
        assertEquals("failed", 999, game.getInt(game.canvas, "unsentScore"));
        game.stop();
        serve();
        restart("IPC");
        game.until(1, 400);
        game.choose(1);
        game.choose(0);
        // Going online with a kept score asks on 108 before anything else.
        assertEquals("the kept score asks first", 108, game.screen());
        game.press(Game.SOFT_LEFT);
        game.until(4, 400);
        // The send runs on another thread, so this waits up to 400 * 5 ms for unsentScore to
        // clear.
        for (int i = 0; i < 400 && game.getInt(game.canvas, "unsentScore") != 0; i++) {
            Thread.sleep(5);
        }
        assertEquals(0, game.getInt(game.canvas, "unsentScore"));
        assertTrue(lookup("TierInfo/1/1").contains("highScore=999,"));
    }

    @Test
    public void boardsAndOwnRank() throws Exception {
        serve();
        post("player1", "REGISTERUSER", "Ann", "1");
        post("u2", "REGISTERUSER", "Bob");
        post("u2", "addHighScore", 5000, "", "GLOBAL");
        post("player1", "addHighScore", 1234, "", "GLOBAL");
        online("CNG");
        game.choose(6);
        game.choose(0);
        // Online row 6 opens node 20; row 0 there is the global board.
        assertEquals(20, node());
        game.choose(0);
        await(79);
        Object table = game.get("GameScreens", "scoreTable");
        // countdown holds the row count, labels the names, rowWidths the scores and revision the
        // player's own rank, as this test reads them.
        assertEquals(2, game.getInt(table, "countdown"));
        assertEquals("Bob", ((String[]) game.get(table, "labels"))[0]);
        assertEquals(1234, ((int[]) game.get(table, "rowWidths"))[1]);
        assertEquals("own rank", 2, game.getInt(table, "revision"));
        game.press(Game.SOFT_RIGHT);
        assertEquals(17, node());
        game.choose(1);
        await(79);
        // The rank screen joins text 350, the tier text 373 + 5 and text 351.
        assertEquals("second of two is tier 6 of 10", text(350) + text(373 + 5) + text(351) + "/", shown());
    }

    @Test
    public void emptyBoardAndUnrankedPlayerShowTheirNotices() throws Exception {
        serve();
        online("CNG");
        game.choose(6);
        game.choose(0);
        game.choose(1);
        await(79);
        // With no survival scores the table is never built and text 338 is shown instead.
        assertEquals("survival board empty", text(338) + "/", shown());
        assertEquals(null, game.get("GameScreens", "scoreTable"));
        game.press(Game.SOFT_RIGHT);
        game.choose(1);
        await(79);
        // A player with no entry gets text 349 rather than a rank.
        assertEquals("no entry, no rank", text(349) + "/", shown());
    }

    @Test
    public void rewardsAndRankRewards() throws Exception {
        serve();
        post("player1", "REGISTERUSER", "Ann", "1");
        post("player1", "addHighScore", 2, "", "Rewards");
        post("player1", "addHighScore", 1, "", "Rewards");
        post("u2", "REGISTERUSER", "Bob");
        post("u2", "addHighScore", 5000, "", "GLOBAL");
        online("CNG");
        game.choose(6);
        game.choose(3);
        await(79);
        // The two reward entries show as 1,2 after text 341, though they were posted as 2 then 1.
        assertEquals(text(341) + "1,2/", shown());
        game.press(Game.SOFT_RIGHT);
        game.choose(2);
        assertEquals(18, node());
        // The rank rewards node 18 opens with its cursor on row 5.
        assertEquals("cursor put on row 5", 5, game.getInt(game.menu(), "cursor"));
        game.choose(9);
        await(79);
        // Row 9 lists tier 1 as holding 5000, followed by the reward line.
        assertTrue("tier 1 holds the 5000", shown().startsWith(text(344) + " 5000/ " + text(343) + " 1/"));
        game.press(Game.SOFT_LEFT);
        assertEquals(17, node());
    }

    @Test
    public void connectionErrorFallsBackOfflineOrAsksToQuit() throws Exception {
        serve();
        // Stopped at once, leaving a port with nothing listening, so the connection fails.
        server.stop();
        start("IPC");
        await(72);
        game.press(Game.SOFT_RIGHT);
        // Screen 72 shows the error; the right soft key asks whether to quit on 28, and the right
        // soft key there goes back.
        assertEquals("quit?", 28, game.screen());
        game.press(Game.SOFT_RIGHT);
        assertEquals(72, game.screen());
        game.press(Game.SOFT_LEFT);
        game.until(4, 400);
        assertEquals(2, node());
        // The left soft key on the error continues offline to the main menu, where row 6 holds the
        // offline item 13.
        assertEquals("offline", 13, item(6));
    }
}
