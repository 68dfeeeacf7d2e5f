/*
 * Tests that start the game under JUnit and steer it through the Game helper. Each test wipes or
 * reuses the saved state, starts the game, waits with until, and picks menu rows with choose. It
 * then reads named fields of game classes to check the language choice, the sound answer, the
 * main-menu node, the save store and demo mode. The single game field is shared by each test and
 * the @After method, so a test that fails midway still has its instance stopped.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Start-up, language choice, title/sound question, splash, main menu, save across a restart, demo mode. */
public class StartupTest {
    private Game game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Index of the menu node now shown, read from the object game.menu() returns. The tests expect
     * 0 for the language menu, 1 for the sound question and 2 for the main menu.
     */
    private int node() throws Exception {
        return game.getInt(game.menu(), "currentNode");
    }

    @Test
    public void firstRunOffersTheLanguageMenu() throws Exception {
        Game.wipe();
        game = Game.start();
        game.until(1, 400);
        assertEquals(0, node());
        assertEquals(-1, game.getInt("GameScreens", "languageIndex"));
    }

    @Test
    public void choosingALanguageLoadsThatSlotsFile() throws Exception {
        Game.wipe();
        game = Game.start();
        game.until(1, 400);
        game.choose(2);
        assertEquals(2, game.getInt("GameScreens", "languageIndex"));
        assertEquals(1, node());
        char[][] texts = (char[][]) game.get("GameCanvas", "texts");
        // buildUrl for slot 2 without its flag must give "/it". The first line of that resource,
        // decoded as ISO-8859-1, must equal texts[0], which ties the chosen slot to the file that
        // was loaded.
        String path = (String) game.call("Creature", "buildUrl", 2, false);
        assertEquals("/it", path);
        try (InputStream in = getClass().getResourceAsStream(path)) {
            String first = new String(in.readAllBytes(), "ISO-8859-1").split("\n")[0];
            assertArrayEquals(first.toCharArray(), texts[0]);
        }
    }

    @Test
    public void soundQuestionAnsweredYesGoesThroughSplashToMainMenu() throws Exception {
        game = Game.toMainMenu(0, true);
        assertTrue((Boolean) game.get("Creature", "soundOn"));
        assertEquals(2, node());
    }

    @Test
    public void soundQuestionAnsweredNoAndTheChoicesSurviveARestart() throws Exception {
        game = Game.toMainMenu(3, false);
        assertFalse((Boolean) game.get("Creature", "soundOn"));
        game.stop();
        game = Game.start();
        game.until(1, 400);
        assertEquals(3, game.getInt("GameScreens", "languageIndex"));
        assertEquals("the language menu is skipped", 1, node());
        // The previous run answered no to sound, so the cursor is expected on row 1 rather than
        // row 0.
        assertEquals("the cursor starts on the saved answer", 1, game.getInt(game.menu(), "cursor"));
        // a save store left without its record, as by a first save that failed: defaults, saved at once
        game.stop();
        // Recreating the store leaves it present but with zero records.
        RecordStore.deleteRecordStore("PF_STATUS");
        RecordStore.openRecordStore("PF_STATUS", true).closeRecordStore();
        game = Game.start();
        game.until(1, 400);
        assertEquals(0, node());
        // With no record to read, the saved records must equal rankRewards, and the one record
        // counted below shows they were written at start-up.
        assertArrayEquals((int[]) game.get("GameScreens", "rankRewards"), (int[]) game.get("GameCanvas", "records"));
        RecordStore store = RecordStore.openRecordStore("PF_STATUS", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void lockedMainMenuItemRefusesSelect() throws Exception {
        game = Game.toMainMenu(0, false);
        // rows: exhibition, campaign, tutorial, challenge (locked until difficulty 1)
        int mode = game.getInt("GameCanvas", "gameMode");
        // Row 3 is the challenge item, still locked at this point, so the node and gameMode must
        // not change.
        game.choose(3);
        assertEquals(2, node());
        assertEquals(4, game.screen());
        assertEquals(mode, game.getInt("GameCanvas", "gameMode"));
    }

    @Test
    public void demoModeLocksTheCampaignAndOffersThreeOpponents() throws Exception {
        game = Game.toMainMenu(0, false, "UNITYDEMOMODE: Y");
        assertTrue((Boolean) game.get("GameCanvas", "demoMode"));
        short[] items = (short[]) game.get(game.menu(), "itemInfo");
        // Item 9's fourth value, at index 9*4+3 = 39, is read as the lock flag for the campaign.
        assertEquals("campaign item locked", 1, items[9 * 4 + 3]);
        game.choose(1);
        assertEquals(2, node());
        // Three opponents on offer appear as highestLevel 3.
        assertEquals(3, game.getInt("GameScreens", "highestLevel"));
    }
}
