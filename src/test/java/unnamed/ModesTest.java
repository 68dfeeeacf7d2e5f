/*
 * Plays each game mode from the main menu by feeding keys and ticks to the headless game and
 * reading its state through Game's reflection calls. start seeds the game's Random with 7, so
 * opponents behave the same on every run. fight ticks through one match's loading and fight
 * screens, with key keeping at most one key held and smartKey choosing that key from both
 * fighters' state; selectUntil then presses Select until the wanted screen is pending. The tests
 * then check levels, scores, achievement bits and item locks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Campaign, character and outfit, challenge, survival, bonus fights and tutorial, from the main menu. */
public class ModesTest {
    // main-menu rows, and campaign hub rows
    private static final int CAMPAIGN = 1, TUTORIAL = 2, CHALLENGE = 3, SURVIVAL = 4, BONUS = 5, CHARACTER = 1, OUTFIT = 2;
    private Game game;
    /**
     * The key currently held down, or NONE; key compares against it so that it only sends changes.
     */
    private int held = Game.NONE;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /** From a wiped phone to the main menu (language 0, no sound), with the game's randomness seeded. */
    private void start() throws Exception {
        // Random comes from GameScreens and is reseeded after reaching the menu, so every fight
        // that follows draws the same numbers.
        game = Game.toMainMenu(0, false);
        ((Random) game.get("GameScreens", "random")).setSeed(7);
    }

    /** The game's debug sequence '#', '2', '0', '0' and a command key. */
    private void debug(int key) throws Exception {
        for (int k : new int[] {'#', '2', '0', '0', key}) {
            game.press(k);
        }
    }

    private void key(int k) throws Exception {
        // Only a change sends events: the old key is released before the new one is pressed, so at
        // most one key is down, and returning the same key on consecutive ticks holds it rather
        // than pressing it again.
        if (k != held) {
            if (held != Game.NONE) {
                game.call(game.canvas, "keyReleased", held);
            }
            if (k != Game.NONE) {
                game.call(game.canvas, "keyPressed", k);
            }
            held = k;
        }
    }

    /** Plays a match (smart, or standing still) from its loading screens to the next screen; returns the ticks of play. */
    private int fight(boolean smart) throws Exception {
        int play = 0;
        // Screen 24 comes between survival opponents; up to ten ticks move on from it before the
        // match loop starts.
        for (int n = 0; n < 10 && game.screen() == 24; n++) {
            game.tick(1); // survival's next opponent
        }
        for (int n = 0; n < 20000; n++) {
            int s = game.screen();
            // Screens 21, 105, 110, 6, 60 and 7 belong to a match; any other screen ends it, and
            // the held key is released so the next screen starts clean.
            if (s != 21 && s != 105 && s != 110 && s != 6 && s != 60 && s != 7) {
                key(Game.NONE);
                return play;
            }
            // Only ticks on screen 60 count as play, which assertSurvivalResults compares with the
            // game's fight time.
            play += s == 60 ? 1 : 0;
            // On 110 FIRE alternates with NONE so each even tick is a fresh press; on 60 a smart
            // player uses smartKey and a passive one holds nothing, which loses.
            key(s == 110 && n % 2 == 0 ? Game.FIRE : s == 60 && smart ? smartKey(n) : Game.NONE);
            game.tick(1);
        }
        // 20000 ticks without leaving the match screens fails the test rather than looping
        // forever.
        throw new AssertionError("match not over");
    }

    /** Dodges an attack as it winds up, uses the special at full power, otherwise punches and kicks. */
    private int smartKey(int n) throws Exception {
        Object p = game.get(game.canvas, "playerSide"), o = game.get(game.canvas, "opponentSide");
        int move = game.getInt(o, "moveType");
        boolean busy = (Boolean) game.call("Creature", "isBusy", o);
        // Stepping back (LEFT) while the player's own moveType is 14, or when the opponent is busy
        // with a move below 39 whose frameTimer is at most 1 and whose animIndex equals historyCmd
        // for that move, the moment the javadoc calls winding up.
        if (game.getInt(p, "moveType") == 14 || busy && move < 39 && game.getInt(o, "frameTimer") <= 1
                && game.getInt(o, "animIndex") == ((short[]) game.get(o, "historyCmd"))[move]) {
            return Game.LEFT;
        }
        // Odd ticks and an opponent busy with anything but move 70 release the key, so each even
        // tick presses again.
        if (n % 2 != 0 || busy && move != 70) {
            return Game.NONE;
        }
        // comboScore at 100 or more fires the special; otherwise ticks where n % 4 == 0 press UP
        // and the other even ticks press RIGHT.
        return game.getInt(p, "comboScore") >= 100 ? Game.FIRE : n % 4 == 0 ? Game.UP : Game.RIGHT;
    }

    /** Presses Select until the given screen shows. */
    private void selectUntil(int screen) throws Exception {
        // pendingScreen rather than screen, because a press only queues the next screen and it
        // shows after a tick; twelve presses is the limit before the assertion fails.
        for (int i = 0; i < 12 && figure("pendingScreen") != screen; i++) {
            game.press(Game.FIRE);
        }
        game.tick(1);
        assertEquals(screen, game.screen());
    }

    /** From the loading screens to the fight screen. */
    private void toFight() throws Exception {
        game.until(110, 200);
        game.press(Game.FIRE);
        game.until(60, 100);
    }

    /** From the campaign hub: Fight, then Select on the opponent's profile. */
    private void hubFight(int level) throws Exception {
        // Setting currentLevel jumps the campaign to any level without playing the ones before it.
        game.set("GameScreens", "currentLevel", level);
        game.choose(0);
        game.until(14, 20);
        game.press(Game.FIRE);
    }

    /** A figure of the game: currentLevel from GameScreens, the others from GameCanvas. */
    private int figure(String field) throws Exception {
        // currentLevel is the only figure read from GameScreens.
        return game.getInt(field.equals("currentLevel") ? "GameScreens" : "GameCanvas", field);
    }

    /** The first line of the wrapped text. */
    private String line() throws Exception {
        // Trimmed because wrapped lines may carry padding, which would break equality with a text.
        return new String(((char[][][]) game.get(game.canvas, "wrappedLines"))[0][0]).trim();
    }

    private String text(int id) throws Exception {
        return new String(((char[][]) game.get("GameCanvas", "texts"))[id]);
    }

    @Test
    public void campaignStartsWinsContinuesAndStartsAnew() throws Exception {
        start();
        // Screen 11 is the campaign hub.
        game.choose(CAMPAIGN); // no campaign yet: a new one opens the hub at level 0
        assertEquals(11, game.screen());
        hubFight(0);
        fight(true);
        selectUntil(11);
        assertEquals(1, figure("currentLevel"));
        assertEquals("wins", 1, figure("campaignWins"));
        // Stopping saves the campaign; the restart below answers the language and sound menus
        // again before the main menu.
        game.stop(); // the campaign is saved
        game = Game.start();
        game.until(1, 400);
        game.choose(1);
        game.until(4, 400);
        game.choose(CAMPAIGN);
        // With a saved campaign the campaign row opens node 8, the Continue or New question.
        assertEquals(8, game.getInt(game.menu(), "currentNode"));
        game.choose(0); // Continue
        assertEquals(11, game.screen());
        assertEquals(1, figure("currentLevel"));
        game.press(Game.SOFT_RIGHT);
        game.choose(CAMPAIGN);
        game.choose(1); // New, then confirm
        // New asks on screen 104, and FIRE there resets the level and the win count to 0.
        assertEquals(104, game.screen());
        game.press(Game.FIRE);
        assertEquals(11, game.screen());
        assertEquals(0, figure("currentLevel"));
        assertEquals(0, figure("campaignWins"));
    }

    @Test
    public void campaignSkipsTheChallengeRetriesAndRewindsToTheCheckpoint() throws Exception {
        start();
        game.choose(CAMPAIGN);
        hubFight(2); // the last level of difficulty 0
        fight(true);
        // Winning level 2 leads to screen 101, the offer of the challenge.
        selectUntil(101);
        game.press(Game.SOFT_RIGHT); // skip: asked twice
        assertEquals(text(274), line());
        game.press(Game.FIRE);
        assertEquals(text(361), line());
        game.press(Game.FIRE);
        assertEquals(11, game.screen());
        // Skipping moves on to level 3, and the score there becomes the checkpoint that the rewind
        // restores.
        assertEquals(3, figure("currentLevel"));
        int checkpoint = figure("totalScore");
        hubFight(3);
        fight(true);
        selectUntil(11);
        assertTrue(figure("totalScore") > checkpoint);
        hubFight(4);
        fight(false);
        // A lost match shows screen 16, where row 0 retries at once and row 1 returns to the hub.
        selectUntil(16);
        game.choose(0); // retry
        fight(false);
        selectUntil(16);
        game.choose(1); // back to the hub
        assertEquals(11, game.screen());
        hubFight(4);
        fight(false);
        // The third loss in a row goes to screen 27 with text 297 and not to the retry menu.
        selectUntil(27); // third loss in a row
        assertEquals(text(297), line());
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals(11, game.screen());
        // After two presses the campaign is back at level 3 with the checkpoint's score, not at
        // the lost level 4.
        assertEquals("first level of difficulty 1", 3, figure("currentLevel"));
        assertEquals(checkpoint, figure("totalScore"));
    }

    @Test
    public void campaignPlaysTheChallengeAtDifficultyOne() throws Exception {
        start();
        game.choose(CAMPAIGN);
        hubFight(2);
        fight(true);
        selectUntil(101);
        // Text 268 opens the challenge offer; Select walks its pages on to the opponent profile,
        // screen 5.
        assertEquals(text(268), line());
        int score = figure("totalScore");
        selectUntil(5); // intro pages 270 and 271, then the opponent's profile
        // gameMode 5 is the challenge and 2 the campaign, so the second check shows the campaign
        // resumed.
        assertEquals(5, figure("gameMode"));
        game.press(Game.FIRE);
        fight(true);
        assertEquals(0, figure("actionResult"));
        selectUntil(11);
        assertEquals(2, figure("gameMode"));
        assertEquals(3, figure("currentLevel"));
        // Bit 25 comes from winning the challenge, which also opens item 11 and adds at least 2000
        // points.
        assertEquals(1L << 25, (Long) game.get("GameCanvas", "achievementBits") & 1L << 25);
        assertTrue(figure("totalScore") >= score + 2000);
        assertEquals("challenge item open", 0, ((short[]) game.get(game.menu(), "itemInfo"))[11 * 4 + 3]);
    }

    @Test
    public void campaignEndsAfterLevelSeventeenWithAHighScore() throws Exception {
        start();
        game.choose(CAMPAIGN);
        hubFight(17);
        fight(true);
        selectUntil(22);
        // Winning level 17 shows text 173 on screen 22, then the high-score table, with
        // currentLevel -1 for no campaign.
        assertEquals(text(173), line());
        game.press(Game.FIRE);
        assertEquals(107, game.screen());
        assertEquals(-1, figure("currentLevel"));
        // insertIndex 0: the fresh score tops the table.
        assertEquals(0, figure("insertIndex"));
    }

    @Test
    public void characterAndOutfitRefuseLockedEntries() throws Exception {
        start();
        game.choose(CAMPAIGN);
        game.choose(CHARACTER);
        game.choose(2);
        // Character row 2 is locked without the unlocks and opens screen 12 instead of returning
        // to the hub.
        assertEquals("locked", 12, game.screen());
        game.press(Game.SOFT_RIGHT);
        assertEquals(11, game.screen());
        debug('6'); // all unlocks
        game.choose(CHARACTER);
        game.choose(2);
        assertEquals(11, game.screen());
        game.choose(OUTFIT);
        game.choose(3);
        assertEquals(11, game.screen());
        Object player = game.get(game.canvas, "playerSide");
        // skinIndex and variance hold the rows picked for character and outfit.
        assertEquals(2, game.getInt(player, "skinIndex"));
        assertEquals(3, game.getInt(player, "variance"));
        hubFight(0);
        toFight();
        // each palette's one (transparent) colour: /pp2 for the character, /pa3 for the outfit
        assertEquals(0x000200, rgb(11));
        assertEquals(0x030000, rgb(7));
    }

    /** The colour of an image's pixel, from its palette: a 1x1 fallback would be mutable. */
    private int rgb(int image) throws Exception {
        Image img = ((Image[]) game.get("Creature", "images"))[image];
        // An immutable image shows the palette was decoded.
        assertTrue("decoded", !img.isMutable());
        int[] pixel = new int[1];
        // Reads the top-left pixel and masks off alpha.
        img.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void challengeModeIsOneRoundWonByPushingOut() throws Exception {
        start();
        debug('6');
        game.choose(CHALLENGE);
        // Challenge with the unlocks opens screen 9, the opponent list, which it returns to after
        // the match.
        assertEquals(9, game.screen());
        game.choose(0);
        selectUntil(5);
        game.press(Game.FIRE);
        fight(true);
        assertEquals(0, figure("actionResult"));
        assertEquals(0, figure("roundNumber"));
        // pushBalance 3 is the value left when the opponent is pushed off the scale.
        assertEquals("pushed off the scale", 3, game.getInt("Creature", "pushBalance"));
        selectUntil(9); // the opponent list again
        assertEquals(5, figure("gameMode"));
    }

    /** The survival figures on the results screen, as tallyMatchScore and screen 24 leave them. */
    private void assertSurvivalResults(int wins, int points, int play) throws Exception {
        // Screen 15 holds the survival results.
        assertEquals(15, game.screen());
        assertEquals(wins, figure("survivalWins"));
        assertEquals(points, figure("survivalPoints"));
        // Expects at least one attempt, since the accuracy part divides by attempts.
        int hits = figure("punchHits") + figure("kickHits"), attempts = figure("punchAttempts") + figure("kickAttempts") + figure("specialAttempts");
        // Total = hits * 5 + specialHits * 100 + accuracy percent * 10 + points; with 20 hits, 2
        // specials and 44 attempts that is 100 + 200 + 50 * 10 + points.
        assertEquals("total", hits * 5 + figure("specialHits") * 100 + (hits + figure("specialHits")) * 100 / attempts * 10 + points,
                figure("survivalScore"));
        // The game's fight time must be more than half the play ticks counted by fight, and the
        // best fight above zero.
        assertTrue("fight time", figure("fightTicksTotal") > play / 2 && figure("bestFightTicks") > 0);
    }

    @Test
    public void survivalRunsUntilTheFirstLossThenShowsItsResults() throws Exception {
        start();
        debug('6');
        game.choose(SURVIVAL);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        fight(true);
        fight(true);
        fight(false); // a first run lost in the middle of tier 0 counts for nothing in the next
        selectUntil(4);
        game.choose(SURVIVAL);
        game.press(Game.FIRE);
        // The second run opens on text 278 after one press.
        assertEquals("second intro page", text(278), line());
        game.press(Game.FIRE);
        int play = 0;
        for (int won = 0; won < 10; won++) { // tiers of 3, 5 and 5 opponents
            play += fight(true);
            // Each win leads to 24, the wait before the next opponent, never to results.
            assertEquals(24, game.screen());
        }
        play += fight(false);
        // Tiers pay 250, 500 and 750 a win: 3 * 250 + 5 * 500 + 2 * 750 = 4750 points for ten
        // wins.
        assertSurvivalResults(10, 3 * 250 + 5 * 500 + 2 * 750, play);
        // Bit 24 marks ten survival wins.
        assertEquals("10 wins", 1L << 24, (Long) game.get("GameCanvas", "achievementBits") & 1L << 24);
        selectUntil(4); // through the notice
    }

    @Test
    public void survivalFromTheCampaignAfterAMenuRunCountsOnlyItsOwnRun() throws Exception {
        start();
        debug('6');
        game.choose(SURVIVAL);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        for (int won = 0; won < 3; won++) { // tier 1 reached
            fight(true);
        }
        fight(false);
        selectUntil(4);
        game.choose(CAMPAIGN);
        hubFight(12);
        fight(true);
        // Winning campaign level 12 offers survival on screen 102.
        selectUntil(102);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        int play = fight(true);
        assertEquals(24, game.screen());
        play += fight(false);
        // One win is worth tier 0's 250, so the three wins of the menu run add nothing to this
        // one.
        assertSurvivalResults(1, 250, play);
        selectUntil(11);
        // Scans seeds from 0 upward for the first whose first nextInt, made positive and taken mod
        // 3240, is 0; loadRandomRound then gets that roll and must return without throwing.
        long seed = 0; // the survival opponent's random plan: a roll of 0 must still pick a row
        while (Math.abs(new Random(seed).nextInt()) % 3240 != 0) {
            seed++;
        }
        ((Random) game.get("GameScreens", "random")).setSeed(seed);
        game.call(game.get(game.canvas, "opponentSide"), "loadRandomRound");
    }

    @Test
    public void bonusFightsRunThreeOneRoundMatches() throws Exception {
        start();
        debug('6');
        game.choose(BONUS);
        for (int mode = 6; mode <= 8; mode++) {
            // Each bonus match starts from screen 102 and ends on 103; modes 6, 7 and 8 follow in
            // order.
            assertEquals(102, game.screen());
            game.press(Game.FIRE);
            assertEquals(mode, figure("gameMode"));
            if (mode == 8) { // only specials hurt
                toFight();
                Object o = game.get(game.canvas, "opponentSide");
                // 300 ticks pressing UP on even ticks land punches, yet the opponent's health must
                // stay at its maximum.
                for (int n = 0; n < 300; n++) {
                    key(n % 2 == 0 ? Game.UP : Game.NONE);
                    game.tick(1);
                }
                assertTrue(figure("punchHits") > 0);
                assertEquals(game.getInt(o, "maxHealth"), game.getInt(o, "health"));
            }
            fight(true);
            assertEquals(103, game.screen());
            assertEquals(0, figure("actionResult"));
            assertEquals(0, figure("roundNumber"));
            game.press(Game.FIRE);
        }
        // After the third bonus match FIRE returns to the main menu.
        assertEquals(4, game.screen());
    }

    @Test
    public void bonusTimeOutInTheFirstFightIsALossThatEndsTheSequence() throws Exception {
        start();
        debug('6');
        game.choose(BONUS);
        game.press(Game.FIRE);
        toFight();
        Object p = game.get(game.canvas, "playerSide"), o = game.get(game.canvas, "opponentSide");
        // Fights smartly until the player's health percentage is strictly above the opponent's;
        // integer percentages, so 50 of 100 and 40 of 80 both give 50 and the loop goes on.
        for (int n = 0; game.getInt(p, "health") * 100 / game.getInt(p, "maxHealth") <= game.getInt(o, "health") * 100
                / game.getInt(o, "maxHealth"); n++) {
            key(smartKey(n));
            game.tick(1);
        }
        key(Game.NONE);
        // Debug key 1 sets the timer to 0, so the match ends on time.
        debug('1'); // time out now
        fight(false);
        assertEquals(103, game.screen());
        // Despite the health lead, the time out counts as a loss, actionResult 1, and FIRE ends at
        // the main menu without modes 7 and 8.
        assertEquals(1, figure("actionResult"));
        game.press(Game.FIRE);
        assertEquals(4, game.screen());
    }

    @Test
    public void bonusFightsFromTheCampaignPayTheirReward() throws Exception {
        start();
        game.choose(CAMPAIGN);
        hubFight(7);
        fight(true);
        selectUntil(101);
        // FIRE on the offer after level 7 accepts the bonus fights.
        game.press(Game.FIRE);
        int score = figure("totalScore");
        for (int mode = 6; mode <= 8; mode++) {
            game.press(Game.FIRE);
            fight(true);
            game.press(Game.FIRE);
        }
        assertEquals(18, game.screen());
        // The three wins pay 5000 together and award bit 26; the campaign then resumes at level 8
        // in mode 2.
        assertEquals(score + 5000, figure("totalScore"));
        assertEquals(1L << 26, (Long) game.get("GameCanvas", "achievementBits") & 1L << 26);
        selectUntil(11);
        assertEquals(2, figure("gameMode"));
        assertEquals(8, figure("currentLevel"));
    }

    @Test
    public void tutorialUnlocksKeysStepByStepToItsEnd() throws Exception {
        start();
        game.choose(TUTORIAL);
        List<String> hints = new ArrayList<>();
        for (int n = 0; n < 20000 && game.screen() != 4; n++) {
            int s = game.screen(), step = figure("tutorialStep");
            // A hint is recorded each time screen 17 shows a first line different from the last
            // one recorded.
            if (s == 17 && (hints.isEmpty() || !hints.get(hints.size() - 1).equals(line()))) {
                hints.add(line());
            }
            int move = game.getInt(game.get(game.canvas, "playerSide"), "moveType");
            // moveTypes 1 to 13 must not occur while tutorialStep is below 2.
            assertTrue("no attack before step 2", step >= 2 || move < 1 || move > 13);
            // FIRE on every even tick dismisses hint pages; fight screens use smartKey.
            key(s == 17 ? n % 2 == 0 ? Game.FIRE : Game.NONE : s == 60 ? smartKey(n) : Game.NONE);
            game.tick(1);
        }
        assertEquals(10, hints.size());
        for (int k = 0; k < 10; k++) {
            // Each hint is only the first wrapped line, so it must be a prefix of texts 256 to 265
            // in order.
            assertTrue(hints.get(k), text(256 + k).startsWith(hints.get(k)));
        }
        assertEquals(4, game.screen());
    }

    @Test
    public void campaignLossesRetryUntilThreeInARowOrFiveSinceTheCheckpoint() throws Exception {
        start();
        game.choose(CAMPAIGN);
        // actionResult 1 makes advanceAfterMatch handle a loss.
        game.set("GameCanvas", "actionResult", 1);
        // losses in a row, losses since the checkpoint, before this one; screen; text
        for (int[] k : new int[][] {{1, 3, 16, 0}, {2, 0, 27, 297}, {0, 4, 27, 298}}) {
            game.set(game.canvas, "lossesInRow", (byte) k[0]);
            game.set(game.canvas, "lossesSinceCheckpoint", (byte) k[1]);
            game.call("GameScreens", "advanceAfterMatch");
            game.tick(1);
            assertEquals(k[2], game.screen());
            if (k[3] != 0) {
                assertTrue(text(k[3]).startsWith(line()));
            }
        }
        game.set(game.canvas, "lossesInRow", (byte) 2); // quitting from the pause menu counts as a loss too
        // With two losses in a row already, registerLoss reports the third as true.
        assertEquals(true, game.call("GameScreens", "registerLoss"));
    }
}
