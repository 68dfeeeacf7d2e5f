/*
 * Drives the real game through the Game helper, one match per test. Each test starts from a wiped
 * phone, walks the menus into a fight, then moves time forward with explicit ticks and checks the
 * canvas's and fighters' fields by reflection. Screen ids come from the canvas's screenId: 60 is
 * the fight, 7 the round end, 8 pause, 15 results, 16 retry, 18 an achievement notice, 9 the
 * opponent list, 11 the campaign hub and 4 the main menu. Fields are sometimes written directly
 * (health, energy, timer) to reach an outcome in a few ticks instead of playing it out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The single match (exhibition, fight, pause, results, retry) and the fight's rules. */
public class FightTest {
    private Game game;
    /**
     * Typed as Object because the fighter classes live in the emulator's MIDlet class loader; they
     * are read only after the fight screen has appeared.
     */
    private Object player, opponent;

    @After
    public void stop() throws Exception {
        // A test that fails before start() leaves game null; stopping the MIDlet otherwise lets
        // the next test's wipe and start begin from scratch.
        if (game != null) {
            game.stop();
        }
    }

    /** From a wiped phone to the main menu: first language, sound off. */
    private void start() throws Exception {
        game = Game.toMainMenu(0, false);
    }

    /** The selected opponent's profile, then the loading bar and "press a key", into the fight. */
    private void intoTheFight(int profile) throws Exception {
        // The profile screen id differs by mode (5 for Exhibition, 14 for Campaign); FIRE leads to
        // screen 110, whose FIRE starts the fight once loading ends.
        game.until(profile, 300);
        game.press(Game.FIRE);
        game.until(110, 300);
        game.press(Game.FIRE);
        game.until(60, 100);
        player = game.get(game.canvas, "playerSide");
        opponent = game.get(game.canvas, "opponentSide");
    }

    /** Main menu, Exhibition, the first opponent, into the fight. */
    private void exhibition() throws Exception {
        start();
        // The first choose opens Exhibition from the main menu, the second picks row 0 of the
        // opponent list.
        game.choose(0);
        game.choose(0);
        intoTheFight(5);
    }

    private int of(Object owner, String field) throws Exception {
        return game.getInt(owner, field);
    }

    private int node() throws Exception {
        return of(game.menu(), "currentNode");
    }

    /**
     * Unlike Game.press, this runs no tick, so the caller decides exactly when the game sees the
     * press and the release.
     */
    private void key(String method, int key) throws Exception {
        game.canvas.getClass().getMethod(method, int.class).invoke(game.canvas, key);
    }

    /** Presses the key when the player stands idle; returns the move group started (retried after a hit). */
    private int moveFor(int key) throws Exception {
        // actionState is read after one tick with the key still down; 0 means nothing started and
        // 18 or 19 mean the player was hit, so the press is retried. After 30 failed tries it
        // returns -1.
        for (int tries = 0; tries < 30; tries++) {
            waitIdle();
            key("keyPressed", key);
            game.tick(1);
            int move = of(player, "actionState");
            key("keyReleased", key);
            game.tick(1);
            if (move != 0 && move != 18 && move != 19) {
                return move;
            }
        }
        return -1;
    }

    private void waitIdle() throws Exception {
        // Gives up silently after 100 ticks, so callers may still act on a fighter that is not
        // idle.
        for (int i = 0; i < 100 && (of(player, "moveType") != 0 || !(Boolean) game.call(player, "canAct")); i++) {
            game.tick(1);
        }
    }

    /** Ticks spent dodging with '4' held for the given ticks (retried when a hit cuts it short). */
    private int dodgeTicks(int hold) throws Exception {
        // Each try counts ticks in move 14 over 20 ticks and releases '4' on tick index hold. If
        // moveType 18 or 19 appears, the try is repeated; after 10 hit tries the last count is
        // returned anyway.
        int ticks = 0;
        for (int tries = 0; tries < 10; tries++) {
            waitIdle();
            key("keyPressed", Game.LEFT);
            ticks = 0;
            boolean hit = false;
            for (int i = 0; i < 20; i++) {
                if (i == hold) {
                    key("keyReleased", Game.LEFT);
                }
                game.tick(1);
                ticks += of(player, "moveType") == 14 ? 1 : 0;
                hit |= of(player, "moveType") == 18 || of(player, "moveType") == 19;
            }
            if (!hit) {
                break;
            }
        }
        return ticks;
    }

    /** Ends the round with the fighter's health at 0; waits for the next round or the results. */
    private void knockOut(Object fighter) throws Exception {
        // Screen 7 must appear within 3 ticks. The loop waits up to 200 ticks for it to end; if
        // screen 6 follows, it waits for the next round's fight screen, otherwise the caller sees
        // the results or whatever came next.
        game.set(fighter, "health", 0);
        game.until(7, 3);
        for (int i = 0; i < 200 && game.screen() == 7; i++) {
            game.tick(1);
        }
        if (game.screen() == 6) {
            game.until(60, 100);
        }
    }

    @Test
    public void exhibitionIsBestOfThreeAndAWinLeadsBackToTheOpponentList() throws Exception {
        start();
        game.choose(0);
        assertEquals(9, game.screen());
        assertEquals("opponent list", 3, node());
        // Reads entry 17 * 4 + 3 = 71 of the menu's itemInfo and expects 1.
        assertEquals("only the first opponent is open", 1, ((short[]) game.get(game.menu(), "itemInfo"))[17 * 4 + 3]);
        game.choose(0);
        game.until(5, 300);
        game.press(Game.SOFT_RIGHT); // back from the profile to the list
        assertEquals(9, game.screen());
        game.choose(0);
        intoTheFight(5);
        // punch until the match is over
        for (int i = 0; i < 6000 && game.screen() != 15; i++) {
            if (game.screen() == 60 && i % 8 == 0) {
                game.press(Game.UP);
            } else {
                game.tick(1);
            }
        }
        assertEquals(15, game.screen());
        assertEquals("won", 0, game.getInt("GameCanvas", "actionResult"));
        // The low four bits hold the player's round wins; for 0x12 that is 0x12 & 15 = 2.
        assertEquals("two round wins", 2, game.getInt("GameCanvas", "roundWins") & 15);
        // FIRE is repeated because achievement notices may stand between the results and the
        // opponent list.
        for (int i = 0; i < 10 && game.screen() != 9; i++) {
            game.press(Game.FIRE);
        }
        assertEquals(9, game.screen());
        assertEquals(3, node());
    }

    @Test
    public void fightKeysStartTheirMovesAndTheSpecialNeedsFullPower() throws Exception {
        exhibition();
        assertEquals("punch", 1, moveFor(Game.UP));
        assertEquals("kick", 5, moveFor(Game.RIGHT));
        assertEquals("dodge", 14, moveFor(Game.LEFT));
        // A hold of 8 ticks must give more ticks in move 14 than a hold of 1.
        assertTrue("a held dodge lasts longer than a tap", dodgeTicks(8) > dodgeTicks(1));
        // block holds while the key is held, and ends on release
        key("keyPressed", Game.DOWN);
        // DOWN stays pressed; once move 15 starts, every one of the next 12 ticks must be 15, 16
        // or 17.
        for (int i = 0; i < 60 && of(player, "moveType") != 15; i++) {
            game.tick(1);
        }
        for (int i = 0; i < 12; i++) {
            game.tick(1);
            int move = of(player, "moveType");
            assertTrue("blocking: " + move, move == 15 || move == 16 || move == 17);
        }
        key("keyReleased", Game.DOWN);
        game.tick(8);
        assertNotEquals(15, of(player, "moveType"));
        // punches fill the power; until it is full the special key does nothing
        for (int i = 0; i < 60; i++) {
            waitIdle();
            if (of(player, "comboScore") >= 100) {
                break;
            }
            game.press(Game.FIRE);
            assertNotEquals("special without full power", 9, of(player, "actionState"));
            moveFor(Game.UP);
        }
        // a special that lands while the opponent is hurt knocks it down; the player dashes after it
        for (int i = 0; i < 400 && of(player, "moveType") != 9; i++) {
            int hurt = of(opponent, "moveType");
            if ((hurt == 56 || hurt == 57) && (Boolean) game.call(player, "canAct")) {
                game.press(Game.FIRE);
            } else if (of(player, "moveType") == 0) {
                game.press(Game.UP);
            } else {
                game.tick(1);
            }
        }
        assertEquals(9, of(player, "moveType"));
        // Power is spent when the special starts, before it lands.
        assertEquals("uses all power", 0, of(player, "comboScore"));
        int health = of(opponent, "health");
        int specials = of(game.canvas, "specialHits");
        for (int i = 0; i < 60 && of(player, "moveType") == 9; i++) {
            game.tick(1);
        }
        assertEquals("the special landed", specials + 1, of(game.canvas, "specialHits"));
        assertEquals("special damage", health - 12, of(opponent, "health"));
        assertTrue("knocked back", of(opponent, "pushback") > 0);
        assertEquals(0, of(opponent, "energy"));
        // Within 20 ticks of the special ending, the player must be in move 24.
        for (int i = 0; i < 20 && of(player, "moveType") != 24; i++) {
            game.tick(1);
        }
        assertEquals("dash", 24, of(player, "moveType"));
    }

    @Test
    public void pauseKeepsTheFightWhereItWasAndQuitGoesToTheMainMenu() throws Exception {
        exhibition();
        game.tick(5);
        // The timer is read after 5 fight ticks and compared again after pausing, 50 ticks on the
        // pause menu and resuming; only one tick of countdown may pass over the whole sequence.
        int timer = game.getInt("GameCanvas", "timer");
        game.press(Game.SOFT_RIGHT);
        assertEquals(8, game.screen());
        assertEquals("pause menu", 5, node());
        game.tick(50);
        game.press(Game.SOFT_RIGHT); // the right soft key on the pause menu resumes
        assertEquals(60, game.screen());
        assertEquals("the timer stood still", timer - 1, game.getInt("GameCanvas", "timer"));
        // an interruption pauses too; Resume is the first row
        game.canvas.getClass().getMethod("hideNotify").invoke(game.canvas);
        game.tick(1);
        assertEquals(8, game.screen());
        game.canvas.getClass().getMethod("showNotify").invoke(game.canvas);
        // showNotify can clear the MIDlet's paused flag, which would let its own loop thread tick
        // alongside the test again.
        game.set(game.midlet, "paused", Boolean.TRUE);
        game.choose(0);
        assertEquals(60, game.screen());
        // Quit, then the confirmation that opens on No
        game.press(Game.SOFT_RIGHT);
        // Row 2 of the pause menu is Quit. Its confirmation is node 7 with the cursor on row 1;
        // choose(0) reaches row 0 from there only by DOWN presses, so the cursor must wrap.
        game.choose(2);
        assertEquals(7, node());
        assertEquals(1, of(game.menu(), "cursor"));
        game.choose(0);
        game.tick(1);
        assertEquals(4, game.screen());
        assertEquals("main menu", 2, node());
    }

    @Test
    public void quittingACampaignFightCountsALoss() throws Exception {
        start();
        // The hub is screen 11; its row 0 leads to the campaign profile, screen 14.
        game.choose(1); // Campaign: none in progress, so a new one opens its hub
        assertEquals(11, game.screen());
        game.choose(0); // Fight
        intoTheFight(14);
        // Pause, Quit, then Yes on the confirmation ends the fight early.
        game.press(Game.SOFT_RIGHT);
        game.choose(2);
        game.choose(0);
        game.tick(1);
        assertEquals("campaign hub", 11, game.screen());
        assertEquals(9, node());
        assertEquals("losses", 1, of(game.canvas, "campaignLosses"));
    }

    @Test
    public void resultsThenOneNoticePerNewAchievementThenTheList() throws Exception {
        exhibition();
        knockOut(opponent);
        knockOut(opponent);
        assertEquals(15, game.screen());
        game.tick(30); // all result rows shown
        // full-health round, flawless match and quick KO, shown lowest first
        assertEquals(512 | 1024 | 2048, (long) (Long) game.get("GameCanvas", "unlockBits"));
        char[][] texts = (char[][]) game.get("GameCanvas", "texts");
        for (int bit = 9; bit <= 11; bit++) {
            game.press(Game.FIRE);
            assertEquals(18, game.screen());
            // The first wrapped line of the notice's second text block is compared with texts
            // entry 175 + bit * 3 + 2, giving 204, 207 and 210 for bits 9 to 11.
            char[] line = ((char[][][]) game.get(game.canvas, "wrappedLines"))[1][0];
            assertEquals(new String(texts[175 + bit * 3 + 2]), new String(line));
        }
        game.press(Game.FIRE);
        assertEquals(9, game.screen());
        // 3584 is 512 + 1024 + 2048, so only the three new bits are checked in the stored
        // achievements.
        assertEquals(512 | 1024 | 2048, (Long) game.get("GameCanvas", "achievementBits") & 3584);
    }

    @Test
    public void retryAfterALossRestartsTheSameMatchAndNoGoesBack() throws Exception {
        exhibition();
        // The opponent index is kept so that the retry can be shown to reuse it.
        int level = game.getInt("GameCanvas", "selectedIndex");
        knockOut(player);
        knockOut(player);
        assertEquals(15, game.screen());
        assertEquals("lost", 1, game.getInt("GameCanvas", "actionResult"));
        game.press(Game.FIRE);
        assertEquals(16, game.screen());
        assertEquals("retry menu", 12, node());
        game.choose(0); // Yes
        // Yes goes straight to screen 110 within 5 ticks, with round wins, round number and both
        // healths reset.
        game.until(110, 5);
        assertEquals(0, game.getInt("GameCanvas", "roundWins"));
        assertEquals(0, game.getInt("GameCanvas", "roundNumber"));
        assertEquals(level, game.getInt("GameCanvas", "selectedIndex"));
        assertEquals(100, of(player, "health"));
        assertEquals(of(opponent, "maxHealth"), of(opponent, "health"));
        game.press(Game.FIRE);
        game.until(60, 100);
        knockOut(player);
        knockOut(player);
        game.press(Game.FIRE);
        // No leaves the match for the main menu, node 2.
        game.choose(1); // No
        game.tick(1);
        assertEquals(4, game.screen());
        assertEquals(2, node());
    }

    @Test
    public void characterSetsDamageStaminaCostAndPowerGain() throws Exception {
        exhibition();
        // character 3: damage factor 5, stamina rating 1, power factor 1
        game.set(player, "skinIndex", 3);
        boolean clean = false;
        // A punch counts as clean only when the opponent loses health and the player does not, so
        // a traded hit does not skew the figures; each punch gets up to 8 ticks to land.
        for (int i = 0; i < 30 && !clean; i++) {
            int health = of(opponent, "health"), own = of(player, "health"), power = of(player, "comboScore");
            moveFor(Game.UP);
            for (int t = 0; t < 8 && of(opponent, "health") == health; t++) {
                game.tick(1);
            }
            clean = of(opponent, "health") != health && of(player, "health") == own;
            if (clean) {
                // With damage factor 5 the punch takes 4 + 3 * 2 = 10; power factor 1 gives 10 - 5
                // = 5.
                assertEquals("punch 4 + (5 - 2) * 2", health - 10, of(opponent, "health"));
                assertEquals("power 10 + (1 - 2) * 5", power + 5, of(player, "comboScore"));
            }
        }
        assertTrue("no clean punch", clean);
        // a blocked hit: half of the opponent's damage + (5 - 1) * 2, and 5 + (5 - 1) * 2 stamina
        key("keyPressed", Game.DOWN);
        boolean blocked = false;
        for (int i = 0; i < 600 && !blocked; i++) {
            int health = of(player, "health"), energy = of(player, "energy");
            game.tick(1);
            int move = of(player, "moveType");
            if (of(player, "health") != health && (move == 16 || move == 17)) {
                int group = of(opponent, "actionState");
                // The opponent's group picks its damage field: strength for group 4, kickDamage
                // for group 19, attack otherwise, plus 8; for an attack of 10 that is 18, and a
                // block halves it to 9.
                int damage = of(opponent, group == 4 ? "strength" : group == 19 ? "kickDamage" : "attack") + 8;
                assertEquals(health - (damage >> 1), of(player, "health"));
                // 13 is 5 + (5 - 1) * 2.
                assertEquals(energy - 13, of(player, "energy"));
                blocked = true;
            }
        }
        assertTrue("no blocked hit", blocked);
    }

    @Test
    public void aMatchEndsOnTheSecondRoundWin() throws Exception {
        exhibition();
        knockOut(opponent);
        assertEquals(60, game.screen());
        knockOut(player);
        // One round each forces a third; roundNumber counts from 0, so the third round is 2.
        assertEquals("one round each, so a third", 60, game.screen());
        assertEquals(2, game.getInt("GameCanvas", "roundNumber"));
        knockOut(opponent);
        assertEquals(15, game.screen());
        assertEquals(0, game.getInt("GameCanvas", "actionResult"));
        // 0x12 holds 2 player wins in the low four bits and 1 opponent win in the next four.
        assertEquals(0x12, game.getInt("GameCanvas", "roundWins"));
    }

    @Test
    public void roundTimerTimesOutToTheHigherHealthShare() throws Exception {
        exhibition();
        // 1080 ticks is 90 seconds at 12 ticks a second.
        assertEquals("a round lasts 1080 ticks, and one has run", 1079, game.getInt("GameCanvas", "timer"));
        game.tick(10);
        assertEquals(1069, game.getInt("GameCanvas", "timer"));
        // more health points but a smaller share: 50 of 100 against 40 of 60
        game.set("GameCanvas", "timer", 2);
        game.set(player, "health", 50);
        game.set(opponent, "health", 40);
        game.until(7, 4);
        assertEquals("the opponent takes the round", 1, of(game.canvas, "roundLoser"));
        game.until(60, 300);
        game.set("GameCanvas", "timer", 2);
        // 90 of 100 (0.9) beats 40 of 60 (about 0.67).
        game.set(player, "health", 90);
        game.set(opponent, "health", 40);
        game.until(7, 4);
        assertEquals("the player takes the round", 0, of(game.canvas, "roundLoser"));
        // late in a fight the opponent's plan stands on its last row, and a new plan keeps it there
        int last = ((int[]) game.get(opponent, "rowWidths")).length - 1;
        // rowStart is set to -1 before setRoundNodes runs, and rowIndex must stay on the last row
        // afterwards.
        game.set(opponent, "rowIndex", last);
        game.set(opponent, "rowStart", -1);
        game.call(opponent, "setRoundNodes");
        assertEquals(last, of(opponent, "rowIndex"));
    }

    @Test
    public void atZeroStaminaThePlayerIsStunnedAndCannotAttackUntilItRecovers() throws Exception {
        exhibition();
        waitIdle();
        game.set(player, "energy", 0);
        int ticks = 0;
        // The loop always runs once, then presses UP (two ticks) until the player is back in move
        // 0, checking each time that no punch starts.
        for (; ticks < 200 && (ticks == 0 || of(player, "moveType") != 0); ticks += 2) {
            game.press(Game.UP);
            assertNotEquals("a punch while stunned", 1, of(player, "actionState"));
        }
        assertTrue("stunned for 36 ticks, then up to 20 stamina: " + ticks, ticks > 36 && ticks < 90);
        assertTrue(of(player, "energy") >= 20);
    }
}
