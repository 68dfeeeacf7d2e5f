package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    static {
        Message.addListener((level, title, text, e) -> messages.add(text));
    }

    private Game game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Starts the MIDlet and keeps its own loop paused: the canvas' first showNotify, which comes
     * during the driver's wait, sets paused back to false.
     */
    private void launch(String... properties) throws Exception {
        game = Game.start(properties);
        for (int i = 0; i < 40 && (Boolean) game.get(game.canvas, "hidden"); i++) {
            Thread.sleep(50);
        }
        game.set(game.midlet, "paused", Boolean.TRUE);
        Thread.sleep(200);
    }

    /** From a wiped phone: language slot, then the sound question answered no. */
    private void start(int slot, String... properties) throws Exception {
        Game.wipe();
        launch(properties);
        game.until(1, 400);
        game.choose(slot);
        game.choose(1);
        game.until(4, 400);
    }

    /** Restarts the MIDlet on the same phone and answers the sound question with no. */
    private void restart() throws Exception {
        game.stop();
        launch();
        game.until(1, 400);
        game.choose(1);
        game.until(4, 400);
    }

    private int node() throws Exception {
        return game.getInt(game.menu(), "currentNode");
    }

    private int flag(int item) throws Exception {
        return ((short[]) game.get(game.menu(), "itemInfo"))[item * 4 + 3];
    }

    private String text(int id) throws Exception {
        return new String(((char[][]) game.get("GameCanvas", "texts"))[id]);
    }

    private String line(int slot, int line) throws Exception {
        return new String(((char[][][]) game.get(game.canvas, "wrappedLines"))[slot][line]);
    }

    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static int intAt(byte[] b, int pos) {
        return (b[pos] & 255) << 24 | (b[pos + 1] & 255) << 16 | (b[pos + 2] & 255) << 8 | b[pos + 3] & 255;
    }

    private void debug(int key) throws Exception {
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
        // bit 0 (difficulty 1 reached) and bit 14 (10 wins in a row), as a campaign would award them
        assertTrue((Boolean) game.call("GameScreens", "awardAchievement", 1L));
        assertTrue((Boolean) game.call("GameScreens", "awardAchievement", 1L << 14));
        assertFalse("a held non-repeatable bit is not awarded again", (Boolean) game.call("GameScreens", "awardAchievement", 1L));
        restart();
        assertEquals("challenge item", 0, flag(11));
        assertEquals("outfit item", 0, flag(58));
        assertEquals("bonus item stays locked", 1, flag(12));
        game.choose(ACHIEVEMENTS);
        game.choose(14);
        game.until(18, 2);
        assertEquals(text(175 + 14 * 3 + 2), line(1, 0));
        game.press(Game.FIRE);
        game.until(4, 2);
        assertEquals(19, node());
        game.choose(1);
        assertEquals(18, game.screen());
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
        assertEquals(1, game.getInt("GameCanvas", "insertIndex"));
        byte[] saved = record("PF_STATUS");
        int[] table = new int[10];
        for (int i = 0; i < 10; i++) {
            table[i] = intAt(saved, 35 + i * 4);
        }
        assertArrayEquals(new int[] {1, 85000, 0, 70000, 2, 60000, 3, 50000, 4, 25000}, table);
        game.press(Game.SOFT_RIGHT);
        game.until(4, 2);
        assertEquals(2, node());
        game.choose(SCORES);
        game.until(107, 2);
        assertEquals("no highlight from the menu", -1, game.getInt("GameCanvas", "insertIndex"));
        assertEquals(70000, ((int[]) game.get("GameCanvas", "records"))[3]);
    }

    @Test
    public void soundOptionIsSavedAtOnceAndStartsOrClosesTheMusicPlayer() throws Exception {
        start(0);
        game.choose(OPTIONS);
        game.choose(0);
        assertEquals(6, node());
        assertEquals("cursor on the current setting", 1, game.getInt(game.menu(), "cursor"));
        game.choose(0);
        assertEquals(13, node());
        assertEquals(1, record("PF_STATUS")[1]);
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
        start(2);
        RecordStore account = RecordStore.openRecordStore("UNITY", true);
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
        game.choose(2);
        assertEquals(21, node());
        assertEquals("opens on No", 1, game.getInt(game.menu(), "cursor"));
        assertEquals(text(365), line(0, 0));
        game.choose(0);
        assertEquals(2, node());
        byte[] saved = record("PF_STATUS");
        assertEquals("language kept", 2, saved[0]);
        assertEquals("sound off", 0, saved[1]);
        for (int i = 2; i < 10; i++) {
            assertEquals("achievement bits", 0, saved[i]);
        }
        assertEquals("no campaign", -1, saved[33]);
        assertEquals(85000, intAt(saved, 35 + 4));
        for (int item : new int[] {87, 110, 124, 10, 11, 12, 53, 58}) {
            assertEquals("item " + item + " locked", 1, flag(item));
        }
        assertArrayEquals("account kept", new byte[] {0, 'A'}, record("UNITY"));
    }
}
