/*
 * Drives the headless game through each main-menu job and checks the outcome by reading game
 * fields through Game's reflection calls and by opening the phone's record stores directly. Each
 * test reaches the main menu from a wiped phone with start, and the @After method stops whatever
 * game is running. The helpers node, flag, text and line read the current menu node, an item's
 * lock flag, the text table and the wrapped text blocks. A static listener gathers emulator
 * messages for the whole class, and the catalog test counts them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The main-menu jobs: achievements, high scores, sound, delete data, help/about, more games, exit, debug keys. */
public class MenuJobsTest {
    // main-menu rows, offline full build without a catalog URL
    private static final int SCORES = 6, OPTIONS = 7, ACHIEVEMENTS = 8, HELP = 9, ABOUT = 10, EXIT = 11;
    /**
     * Shared by every test and written from the emulator's own thread, so it is a copy-on-write
     * list; entries from earlier tests stay in it, which is why a count must filter on something
     * unique to the test.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    static {
        // Registered once in a static block, so each message is added once no matter how many
        // tests run.
        Message.addListener((level, title, text, e) -> messages.add(text));
    }

    private Game game;

    @After
    public void stop() throws Exception {
        // game is still null when start threw before assigning it.
        if (game != null) {
            game.stop();
        }
    }

    /** From a wiped phone: language slot, then the sound question answered no. */
    private void start(int slot, String... properties) throws Exception {
        game = Game.toMainMenu(slot, false, properties);
    }

    /** Restarts the MIDlet on the same phone and answers the sound question with no. */
    private void restart() throws Exception {
        // The record stores survive stop, so the next start sees the same saved state; it then
        // waits up to 400 ticks for screen 1, takes row 1 and waits for screen 4, the main menu.
        game.stop();
        game = Game.start();
        game.until(1, 400);
        game.choose(1);
        game.until(4, 400);
    }

    private int node() throws Exception {
        // The id of the menu node that is open now, such as 19 for the achievements list as the
        // tests use it.
        return game.getInt(game.menu(), "currentNode");
    }

    private int flag(int item) throws Exception {
        // itemInfo holds four shorts per item and the fourth is the lock flag the tests check, 0
        // open and 1 locked; item 11 reads index 11 * 4 + 3 = 47.
        return ((short[]) game.get(game.menu(), "itemInfo"))[item * 4 + 3];
    }

    private String text(int id) throws Exception {
        return new String(((char[][]) game.get("GameCanvas", "texts"))[id]);
    }

    private String line(int slot, int line) throws Exception {
        // wrappedLines is indexed by text block, then by line, so line(1, 0) is the first line of
        // the second block.
        return new String(((char[][][]) game.get(game.canvas, "wrappedLines"))[slot][line]);
    }

    private static byte[] record(String store) throws Exception {
        // false means the store is not created, so a missing store throws instead of returning an
        // empty record; finally closes the store on both paths.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static int intAt(byte[] b, int pos) {
        // Big-endian int from four bytes, each masked with 255 to undo sign extension; the bytes
        // 00 01 4C 08 give 0x14C08 = 85000.
        return (b[pos] & 255) << 24 | (b[pos + 1] & 255) << 16 | (b[pos + 2] & 255) << 8 | b[pos + 3] & 255;
    }

    private void debug(int key) throws Exception {
        // The debug prefix '#', '2', '0', '0' followed by the command key.
        for (int k : new int[] {'#', '2', '0', '0', key}) {
            game.press(k);
        }
    }

    @Test
    public void achievementsListOpensOnlyEarnedOnesAndAtStartTheirUnlocksReturn() throws Exception {
        start(0);
        game.choose(ACHIEVEMENTS);
        assertEquals(19, node());
        game.choose(1);
        assertEquals("an unearned row refuses Select", 4, game.screen());
        assertEquals(19, node());
        // bits 0 (difficulty 1) and 14 (10 wins in a row), as a campaign awards them
        assertTrue((Boolean) game.call("GameScreens", "awardAchievement", 1L));
        assertTrue((Boolean) game.call("GameScreens", "awardAchievement", 1L << 14));
        assertFalse("a held non-repeatable bit is not awarded again", (Boolean) game.call("GameScreens", "awardAchievement", 1L));
        // The item locks are checked only after a restart, where they are rebuilt from the saved
        // achievement bits.
        restart();
        assertEquals("challenge item", 0, flag(11));
        assertEquals("outfit item", 0, flag(58));
        assertEquals("bonus item stays locked", 1, flag(12));
        game.choose(ACHIEVEMENTS);
        game.choose(14); // row 14 is bit 14: the list leaves out bit 13's item
        game.until(18, 2);
        // Three texts per achievement starting at 175, and the detail block shows the third, so
        // bit 14 gives 175 + 42 + 2 = 219.
        assertEquals(text(175 + 14 * 3 + 2), line(1, 0));
        game.press(Game.FIRE);
        game.until(4, 2);
        assertEquals(19, node());
        game.choose(1);
        assertEquals(18, game.screen());
        // Text 177 is achievement 0's third text, so row 1 of the list opens bit 0, the other bit
        // earned above.
        assertEquals(text(175 + 2), line(1, 0));
    }

    @Test
    public void qualifyingScoreAtCampaignEndIsSavedAndShownHighlighted() throws Exception {
        start(0);
        game.choose(1);
        game.until(11, 10);
        game.set(game.canvas, "totalScore", 70000); // what the campaign's matches earned
        game.choose(3); // Quit ends the campaign
        game.until(107, 2);
        // insertIndex 1 is the pair that holds the new score and is highlighted on the table.
        assertEquals(1, game.getInt("GameCanvas", "insertIndex"));
        byte[] saved = record("PF_STATUS");
        int[] table = new int[10];
        for (int i = 0; i < 10; i++) {
            // The table starts at byte 35 of the first record as five (id, score) pairs of ints;
            // 70000 arrives with id 0 as the second pair, between 85000 and 60000.
            table[i] = intAt(saved, 35 + i * 4);
        }
        assertArrayEquals(new int[] {1, 85000, 0, 70000, 2, 60000, 3, 50000, 4, 25000}, table);
        game.press(Game.SOFT_RIGHT);
        game.until(4, 2);
        assertEquals(2, node());
        game.choose(SCORES);
        game.until(107, 2);
        assertEquals("no highlight from the menu", -1, game.getInt("GameCanvas", "insertIndex"));
        // records keeps the same interleaved layout, so index 3 is the score of pair 1.
        assertEquals(70000, ((int[]) game.get("GameCanvas", "records"))[3]);
    }

    @Test
    public void soundOptionIsSavedAtOnceAndStartsOrClosesTheMusicPlayer() throws Exception {
        start(0);
        game.choose(OPTIONS);
        game.choose(0);
        assertEquals(6, node());
        // The sound menu opens with its cursor on the current setting, and start answered no, so
        // it rests on row 1.
        assertEquals("cursor on the current setting", 1, game.getInt(game.menu(), "cursor"));
        game.choose(0);
        assertEquals(13, node());
        // Byte 1 of the status record holds the sound setting and is written at once, before the
        // menu closes.
        assertEquals(1, record("PF_STATUS")[1]);
        // The old player is kept so its state can still be checked after the game drops the field.
        Player music = (Player) game.get("Creature", "music");
        assertEquals(Player.STARTED, music.getState());
        game.choose(0);
        game.choose(1);
        assertEquals(0, record("PF_STATUS")[1]);
        assertNull(game.get("Creature", "music"));
        assertEquals(Player.CLOSED, music.getState());
    }

    @Test
    public void deleteDataAsksThenResetsProgressButKeepsLanguageAndAccount() throws Exception {
        // Language slot 2 makes byte 0 distinguishable from a reset to 0.
        start(2);
        RecordStore account = RecordStore.openRecordStore("UNITY", true);
        // A record in the separate account store, which deleting data has to leave alone.
        account.addRecord(new byte[] {0, 'A'}, 0, 2);
        account.closeRecordStore();
        game.choose(1); // a new campaign, in progress at level 0
        game.until(11, 10);
        game.press(Game.SOFT_RIGHT);
        game.until(4, 2);
        game.call("GameScreens", "awardAchievement", 1L);
        debug('6'); // every achievement-driven item open
        assertEquals(0, flag(87));
        game.choose(OPTIONS);
        // Options row 2 is delete data, which opens the confirmation node 21 with the cursor on
        // No.
        game.choose(2);
        assertEquals(21, node());
        assertEquals("opens on No", 1, game.getInt(game.menu(), "cursor"));
        assertEquals(text(365), line(0, 0));
        game.choose(0);
        assertEquals(2, node());
        byte[] saved = record("PF_STATUS");
        // Status layout as checked here: byte 0 language, byte 1 sound, bytes 2 to 9 achievement
        // bits, byte 33 the campaign level with -1 for none, and the score table from byte 35.
        assertEquals("language kept", 2, saved[0]);
        assertEquals("sound off", 0, saved[1]);
        for (int i = 2; i < 10; i++) {
            assertEquals("achievement bits", 0, saved[i]);
        }
        assertEquals("no campaign", -1, saved[33]);
        // 85000 back as the first pair's score shows the default table was restored.
        assertEquals(85000, intAt(saved, 35 + 4));
        for (int item : new int[] {87, 110, 124, 10, 11, 12, 53, 58}) {
            assertEquals("item " + item + " locked", 1, flag(item));
        }
        assertArrayEquals("account kept", new byte[] {0, 'A'}, record("UNITY"));
    }

    private List<String> shownText() throws Exception {
        // The lines of screen 23, the scrolling text screen shared by help and about.
        char[][] items = (char[][]) game.get("GameCanvas", "menuItems");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < game.getInt("GameCanvas", "menuCount"); i++) {
            lines.add(new String(items[i]));
        }
        return lines;
    }

    @Test
    public void helpScrollsAndAboutShowsTheMidletsNameVendorAndVersion() throws Exception {
        start(0);
        game.choose(ABOUT);
        game.until(23, 2);
        assertEquals(text(28), new String((char[]) game.get("GameCanvas", "titleText")));
        assertTrue(shownText().containsAll(List.of("Brawler", "Unnamed", "1.0.0")));
        game.press(Game.SOFT_RIGHT);
        assertEquals(4, game.screen());
        game.choose(HELP);
        game.until(23, 2);
        assertEquals(text(29), new String((char[]) game.get("GameCanvas", "titleText")));
        // The largest cursor value is the line count minus the lines that fit; holding DOWN five
        // steps past it shows the cursor is clamped.
        int last = game.getInt("GameCanvas", "menuCount") - game.getInt("GameCanvas", "visibleCount");
        assertTrue("help is longer than one screen", last > 0);
        game.hold(Game.DOWN, last + 5);
        assertEquals(last, game.getInt("GameCanvas", "menuCursor"));
        game.press(Game.UP);
        assertEquals(last - 1, game.getInt("GameCanvas", "menuCursor"));
        game.press(Game.SOFT_RIGHT);
        assertEquals(4, game.screen());
        assertEquals(2, node());
    }

    @Test
    public void moreGamesRequestsTheCatalogOnce() throws Exception {
        String url = "http://127.0.0.1:9/more-games";
        // With a catalog URL the main menu gains a row at 6, which is why this test uses the
        // literal 6 rather than the constants above.
        start(0, "UNITYGAMECATALOGURL: " + url);
        // Two rounds: the second selection must show the same notice without sending another
        // request.
        for (int round = 0; round < 2; round++) {
            game.choose(6);
            game.until(106, 2);
            assertEquals(text(384), line(0, 0));
            game.press(Game.FIRE);
            assertEquals(4, game.screen());
        }
        assertNull(game.get(game.canvas, "serverUrl"));
        Thread.sleep(300); // the headless emulator reports the request from its own thread
        // Exactly one message ends with the URL, so only the first visit requested the catalog.
        assertEquals(1, messages.stream().filter(m -> m.endsWith(url)).count());
    }

    @Test
    public void exitAsksFirstThenDestroysTheMidlet() throws Exception {
        start(0);
        // Right soft key on the main menu opens the exit question, node 4, with the cursor on No.
        game.press(Game.SOFT_RIGHT);
        assertEquals(4, node());
        assertEquals("opens on No", 1, game.getInt(game.menu(), "cursor"));
        game.press(Game.FIRE);
        assertEquals(2, node());
        game.choose(EXIT);
        assertEquals(4, node());
        // Before the Yes the MIDlet is still registered with the emulator; confirming destroys it
        // and removes its context.
        assertNotNull(MIDletBridge.getMIDletContext(game.midlet));
        game.choose(0);
        assertTrue((Boolean) game.get(game.midlet, "destroyed"));
        assertFalse((Boolean) game.get(game.midlet, "running"));
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }

    @Test
    public void debugKeySequenceRunsEachCommand() throws Exception {
        start(0);
        game.choose(SCORES); // a screen where the sequence keys do nothing else
        game.until(107, 2);
        // Command keys: 0 toggles mute, 1 zeroes the timer, 2 opens the challenge, 4 survival, 5
        // help, 6 achievement items, 7 cheats, 8 the last opponent, 9 infinite ammo.
        debug('0');
        assertTrue((Boolean) game.get(game.canvas, "muted"));
        game.set("GameCanvas", "timer", 500);
        debug('1');
        assertEquals(0, game.getInt("GameCanvas", "timer"));
        debug('2');
        assertEquals("challenge", 0, flag(11));
        // Key 2 opens item 11 alone, so item 10 stays locked.
        assertEquals(1, flag(10));
        debug('4');
        assertEquals("survival", 0, flag(10));
        assertEquals(1, flag(12));
        debug('5');
        assertTrue((Boolean) game.get(game.canvas, "helpVisible"));
        debug('6');
        for (int item : new int[] {12, 87, 124, 53, 58}) {
            assertEquals("item " + item, 0, flag(item));
        }
        debug('7');
        assertTrue((Boolean) game.get(game.canvas, "cheatsOn"));
        debug('8');
        assertEquals("last opponent open", 0, flag(33));
        debug('9');
        assertTrue((Boolean) game.get(game.canvas, "infiniteAmmo"));
        // The stray '1' after '#', '2' leaves the step where it is, so the next '0', '0' finish
        // the prefix and the last '0' toggles mute back off.
        for (int k : new int[] {'#', '2', '1', '0', '0', '0'}) {
            game.press(k); // a wrong digit keeps the step
        }
        assertFalse((Boolean) game.get(game.canvas, "muted"));
        assertEquals(107, game.screen());
    }
}
