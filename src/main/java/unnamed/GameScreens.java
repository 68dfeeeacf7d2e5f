/*
 * Holds the game's screen logic as static state and helpers. handleMenuAction and
 * handleScreenInput turn menu picks and key presses into screen changes, and paintScreen with the
 * paint* helpers draws those screens and the fight HUD. The match callbacks (onRoundWon,
 * onRoundLost, tallyMatchScore, finishMatch, advanceAfterMatch) score and route the campaign,
 * survival and bonus modes. Nearly every method reads or writes the static canvas field, so it
 * must be set before any of them run. Online boards go through menuDialog, which reports back to
 * the dialogListener instance; submitScore, confirmSubmit and onScoreSubmitted chain pending scores
 * using submitStage and requestType, and name entry keeps a multi-tap editor in nameInput.
 */
package unnamed;

import com.iplay.pillowfight.Pillowfight;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Mostly used through its static members. The one instance, dialogListener, is created by
 * openCommunity only to receive the online dialog's callbacks (onSubmitted, onScoresLoaded,
 * onLoggedIn and the rest), and each of those forwards to a static handler.
 */
public final class GameScreens {
    /**
     * Shared generator behind randomInt. Survival opponent picks, background tile choice and the
     * coin flips for extra hit effects all draw from it.
     */
    public static final Random random = new Random();
    public static final int[] shadowColors = {5584211, 5584211, 2232865, 0};
    public static final int[] insets = {4, 4};
    /**
     * The six-entry palettes mirror around index 3: entries 4 and 5 repeat entries 2 and 1.
     * Cycling an index modulo 6, as paintPowerBar and paintStripes do, therefore ramps the color
     * one way and back again without a jump.
     */
    public static final int[] warmColors = {16762854, 16747945, 16732282, 16721758, 16732282, 16747945};
    public static final int[] coolColors = {14216447, 8438015, 821247, 224982, 821247, 8438015};
    public static final int[] creamColors = {16775320, 16770360, 16297275, 15631909, 16297275, 16770360};
    public static final int[] greenColors = {1440686, 513168, 306042};
    /**
     * Indexed by the palette arguments of paintFrame and paintStripes: 0 warm, 1 cool, 2 cream, 3
     * green. paintFrame reads entries 0 and 3, so it only fits the six-entry palettes 0 to 2,
     * while paintStripes takes each palette's own length.
     */
    public static final int[][] colorPalettes = {warmColors, coolColors, creamColors, greenColors};
    public static final int[] sparkleOffsets = {50, 20, 80, 32, 90, 44, 128, 63};
    /**
     * Row positions of the results screen, as percentages of screen height. paintScores scales
     * each one by screenHeight / 100, so on a 208-pixel screen the value 27 gives row y 56.
     */
    public static final int[] barPositions = {17, 27, 35, 43, 51, 61, 69, 79};
    // one half in 8.8 fixed point
    public static final int fixedHalf = fixedDiv(256, 512);

    /**
     * Offset in pixels, from 0 to 3, of the bouncing arrows in paintAnimatedBorder. bobUp gives
     * the direction, and it flips when the offset reaches either end.
     */
    private static int bobStep;
    /**
     * Index into coolColors for paintPowerBar. It is reset to 2 while the bar is short and keeps
     * advancing per row and per frame once the bar is full, so only the full bar's colors scroll.
     */
    private static int waveIndex;
    /**
     * Rotation in degrees of the paintProgress marker, stepped by 3 and kept below 360. spinTimer
     * counts calls down to the next step and reloads from spinPeriod.
     */
    private static int spinAngle;
    private static int spinTimer = 8;
    /**
     * Extra radius, from 0 to 3, added to the paintProgress marker. pulseRising and pulseDelay make
     * it grow and shrink by one pixel every pulsePeriod + 1 calls.
     */
    private static int pulseSize;
    private static int pulsePeriod = 8;
    /**
     * Survival tier from 0 to 3. Tier t picks opponents starting at levelStarts[t]: 3 opponents in
     * tier 0 and 5 in each of the others.
     */
    private static int survivalTier = 0;
    /**
     * Countdown characters drawn by paintLabel, indexed by GameCanvas.roundNumber.
     */
    private static char[] countdownDigits = {'1', '2', '3'};
    private static boolean bobUp = true;
    private static boolean pulseRising = true;
    /**
     * Beaten flags for the current survival tier, indexed by opponent number minus the tier's
     * first opponent: -1 means not yet beaten and 1 means beaten. All five slots go back to -1
     * when the tier is cleared.
     */
    private static int[] survivalSlots = {-1, -1, -1, -1, -1};

    /**
     * Board names indexed by pendingBoard: 0 is the main board and 1 the survival board.
     */
    public static String[] boardNames = {new String("GLOBAL"), new String("Survival")};
    /**
     * Furthest campaign level reached. updateLevelMenu unlocks the level entries below it.
     */
    public static int highestLevel;
    /**
     * Board name that confirmSubmit uses when pendingReward is nonzero.
     */
    public static String rewardsBoard = "Rewards";
    /**
     * True while a mode's intro was opened from the menu rather than from the campaign. Screen 102
     * clears it when the match starts; when it is false there, the match is marked to resume the
     * campaign afterwards.
     */
    public static boolean startedFromMenu;
    /**
     * The game canvas that all static methods act on. It must be assigned before any of them run.
     */
    public static GameCanvas canvas;
    /**
     * Entry picked in the first menu (action 0), later passed to Creature.getLabel whenever
     * menuDialog is built or reconfigured. It is -1 until something is chosen.
     */
    public static byte languageIndex = -1;
    /**
     * Set by GameCanvas during loading when the application fixes the language; languageIndex is
     * then forced to 0.
     */
    public static boolean languageForced;
    public static char[] savedName = new char[1];
    /**
     * Multi-tap letters for the keys '2' to '9', indexed by key code minus 50. The last entry of
     * each row is the key's own digit, reached after cycling past its letters.
     */
    public static char[][] keypadLetters = {{'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}};
    /**
     * Last board result from onScoresLoaded. paintScreen draws up to five of its rows on screen 79
     * when requestType is 2, and shortens long names in it in place.
     */
    public static Creature scoreTable;
    /**
     * First campaign level of each difficulty, matching the bounds in levelToDifficulty.
     * retryLevel rewinds currentLevel to levelStarts[currentDifficulty].
     */
    public static byte[] levelStarts = {0, 3, 8, 13, 18};
    /**
     * The instance handed to menuDialog as the callback target for logins, registrations,
     * submissions and board fetches.
     */
    public static GameScreens dialogListener;
    /**
     * Online dialog object. openCommunity creates it, and backing out of screen 71 replaces it
     * with a fresh one.
     */
    public static TextMenu menuDialog;
    /**
     * Font heights per font set. selectFontSet1 copies entry 1 into GameCanvas.glyphHeight.
     */
    public static int[] fontHeights = {11, 11, 11};
    /**
     * Set by paintTransition. paintStatsPanel draws its command bar only while this is true.
     */
    public static boolean needsRedraw = true;
    /**
     * Bit set of levels whose special move was used in mode 5. onSpecialMove awards its
     * achievement once all 18 low bits are set, which is 262143 = 2^18 − 1.
     */
    public static int visitedLevels;
    /**
     * Fallback names returned by getText for negative ids while GameCanvas.texts is still null. Id
     * -1 gives index 0, id -2 gives index 1, and so on.
     */
    public static char[][] languageNames = {"Language".toCharArray(), "English".toCharArray(),
            "Fran\u00e7ais".toCharArray(), "Italiano".toCharArray(), "Deutsch".toCharArray(),
            "Espa\u00f1ol".toCharArray()};
    /**
     * Effects manager created by createEffects. advanceEffects, paintEffects, clearEffects,
     * spawnEffect and attachEffect all dereference it, so createEffects has to run first.
     */
    public static Creature effects;
    /**
     * Title drawn at the top of screens 79, 104, 106 and 108.
     */
    public static char[] screenTitle;
    /**
     * Account name that is shown and submitted online. It is loaded from and saved to the record
     * store, and it is edited in field 0 of the name entry screen.
     */
    public static String playerName = "";
    /**
     * True when communityType is nonzero. While it is set, the local high-score entry is skipped
     * in favour of online submission.
     */
    public static boolean communityEnabled;
    /**
     * Fixed 15-character edit buffer padded with spaces. It holds whichever field is being edited,
     * and measureLength treats its first space as the end of the text.
     */
    public static char[] nameInput;
    /**
     * Second account field, edited as field 1 with at most 10 characters. It is sent as the
     * password argument of register when communityType is 2.
     */
    public static String playerPassword = "";
    /**
     * Cached player label for getText(-99), built on the first request.
     */
    public static char[] playerLabel = null;
    /**
     * Reload value for spinTimer: the paintProgress marker turns 3 degrees every spinPeriod + 1
     * calls.
     */
    public static int spinPeriod = 8;
    public static String ellipsis = "...";
    /**
     * Set together with communityType 2. buildMainMenu then leaves item 125 out of menu 13.
     */
    public static boolean cngCommunity;
    /**
     * Countdown for the marker pulse in paintProgress, reloaded from pulsePeriod.
     */
    public static int pulseDelay = 8;
    /**
     * Gates automatic online score submission: finishCampaign and advanceAfterMatch submit only
     * while it is false. Action 23 and onRegistered clear it; login, connection errors and dialog
     * results set it again.
     */
    public static boolean autoSubmitBlocked = true;
    /**
     * Current x of the paintProgress marker. It moves one pixel per call toward its target instead
     * of jumping there.
     */
    public static int barPosition;
    /**
     * Whether the last user submission returned a non-empty message. A reward submission with no
     * message goes straight on to submit the pending score.
     */
    public static boolean messageShown;
    /**
     * Total pixel width of one run of background tiles, used by paintBackground to wrap the
     * scroll.
     */
    public static int backgroundWidth = 0;
    /**
     * Letter case for multi-tap input. clearNameInput starts it as true, and the '*' key toggles
     * it.
     */
    public static boolean upperCase;
    public static int backgroundCount = 0;
    /**
     * Which intro screens 101 and 102 show. Values 1, 2 and 3 select different texts and modes; it
     * is also copied from currentDifficulty, and it is -1 until set.
     */
    public static int introType = -1;
    /**
     * Tile indices, from 0 to 5, of the background strip. backgroundCount of the ten slots are in
     * use.
     */
    public static int[] backgroundTiles = new int[10];
    /**
     * Campaign level index, or -1 when no campaign is in progress. When it is set, action 7 offers
     * to continue instead of starting afresh.
     */
    public static int currentLevel = -1;
    /**
     * Animation frame per background tile, 0 or 1. A tile on frame 0 is drawn two pixels lower.
     */
    public static int[] backgroundFrames = new int[10];
    /**
     * Difficulty that levelToDifficulty derives from currentLevel: 0 to 3, or 99 once every level
     * is done.
     */
    public static int currentDifficulty = 0;
    /**
     * Number of board entries in the rank-reward lists: 10 for community type 2, 5 for type 1, and
     * -1 until buildOptionsMenu runs.
     */
    public static int boardEntryCount = -1;
    public static int[] rankRewards = {1, 85000, 2, 60000, 3, 50000, 4, 25000, 5, 10000};
    /**
     * First text id of the board entry names. showRank reads texts[boardTextBase + rank - 1].
     */
    public static int boardTextBase = -1;
    /**
     * Kind of online request in progress, which decides where back leads on screens 71 and 79: 1
     * rank reward, 2 score list, 3 rank, 4 rewards, 5 reward submission, 6 score submission, 7
     * after registration, 8 login or register.
     */
    public static int requestType = -1;
    /**
     * Board, score and reward of the submission awaiting confirmation. If it fails or is
     * cancelled, restorePendingScores copies them back into the canvas's pending fields.
     */
    public static int pendingBoard = -1;
    public static int pendingScore;
    public static int pendingReward;
    /**
     * Where a submission came from. Stage 0 is a user submission whose result is shown on screen
     * 79. Stages 1, 2 and 3 come from action 23 for the main, survival and reward scores; for
     * those, onScoreSubmitted clears the matching pending score and moves on without showing
     * anything.
     */
    public static int submitStage = 0;
    /**
     * 0 while the name field is in nameInput and 1 while the second field is. advanceCursor caps
     * the two fields at 15 and 10 characters.
     */
    public static int editField = 0;
    /**
     * Online mode: 0 offline, 1 or 2 for the two recognized operator community values in the
     * application properties. Type 2 adds the second account field and the ten-entry board.
     */
    public static int communityType;
    /**
     * Index in nameInput where the next character goes, kept inside the field's length by
     * advanceCursor.
     */
    public static int cursorPos;
    /**
     * Ticks since the last key press in name entry. Once it passes 20, a pending multi-tap letter
     * is committed.
     */
    public static int keyIdleTicks;
    /**
     * Position within the current key's row of keypadLetters.
     */
    public static int letterCycle;
    /**
     * Code of the key whose letter is still pending, or -1000 when no letter is pending.
     */
    public static int lastKeyCode = 0;
    /**
     * Survival opponent index into canvas.opponentLetters, spanning 0 to 17 across the four tiers.
     */
    public static int survivalOpponent;

    public static int pickArena() {
        return 1;
    }

    /**
     * Runs the effect of a selected menu action id and returns true. It returns false for ids it
     * does not handle, so the caller can deal with them.
     */
    public static boolean handleMenuAction(int action) {
        switch (action) {
            case 0: {
                // Case 0 stores the chosen entry and saves before the texts are reloaded, so the
                // choice survives a restart.
                languageIndex = (byte) canvas.menuTree.cursor;
                canvas.saveState();
                // On screen 1 this goes on to the title screen, or to a storage-full notice on
                // screen 122 if saving failed. Elsewhere it only closes the menu and applies the
                // new texts.
                if (canvas.screenId == 1) {
                    canvas.menuTree.enqueue(1, 0, true);
                    GameCanvas.loadPalettes();
                    // menuDialog may not exist yet on first start, so the label is only pushed to
                    // it when it does.
                    if (menuDialog != null) {
                        TextMenu.setLanguage(canvas.midlet, Creature.getLabel(languageIndex));
                    }
                    if (canvas.saveFailed) {
                        canvas.setScreen(122);
                        GameCanvas.setFont(0, 2);
                        GameCanvas.setTitleMenu(GameCanvas.texts[387], GameCanvas.rightX);
                        return true;
                    }
                    canvas.loadSettingsRow();
                    return true;
                }
                canvas.menuTree.popHistory();
                GameCanvas.loadPalettes();
                TextMenu.setLanguage(canvas.midlet, Creature.getLabel(languageIndex));
                return true;
            }
            case 7: {
                // Action 7 goes to screen 4 when a campaign level is in progress. Otherwise it
                // clears the checkpoint figures and starts a new campaign from level 0.
                GameCanvas.instance.gameMode = 2;
                boolean hasProgress = currentLevel != -1;
                if (hasProgress) {
                    canvas.setScreen(4);
                    return true;
                }
                canvas.checkpointWins = 0;
                canvas.checkpointLosses = 0;
                canvas.checkpointScore = 0;
                GameCanvas.softKeysMapped = false;
                startNewCampaign();
                return true;
            }
            // Action 8 returns to the level-select flow for the current level without resetting
            // anything.
            case 8:
                startLevel(false);
                return true;
            // Action 9 shows the new-campaign confirmation on screen 104, where select calls
            // startNewCampaign.
            case 9:
                GameCanvas.setFont(0, 2);
                canvas.wrapText(GameCanvas.texts[299], GameCanvas.screenWidth - 8);
                canvas.setScreen(104);
                screenTitle = GameCanvas.texts[362];
                return true;
            // Action 10 plays the current campaign level in mode 2.
            case 10:
                GameCanvas.selectedIndex = currentLevel;
                canvas.startLevelPlay(2);
                return true;
            // Actions 11 and 12 open the character picker (screen 12) and the outfit picker
            // (screen 13) with subState reset to 0.
            case 11:
                canvas.setScreenWithReset(12, false);
                canvas.subState = 0;
                return true;
            case 12:
                canvas.setScreenWithReset(13, false);
                canvas.subState = 0;
                return true;
            // Action 13 ends the campaign through the local high-score path or the online
            // submission path.
            case 13:
                finishCampaign();
                return true;
            // Action 16 starts the tutorial match (instance gameMode 1) at level 0, with the
            // power-ready hint not yet shown.
            case 16:
                GameCanvas.instance.gameMode = 1;
                GameCanvas.instance.powerReady = false;
                GameCanvas.selectedIndex = 0;
                GameCanvas.instance.startLevelPlay(0);
                return true;
            // Action 18 sets up survival (gameMode 3) from tier 0 and opponent 0, stops the music
            // and shows its intro on screen 102 with introType 3.
            case 18:
                canvas.gameMode = 3;
                canvas.resumeCampaign = false;
                canvas.subState = 0;
                survivalOpponent = 0;
                survivalTier = 0;
                Creature.stopSound();
                startedFromMenu = true;
                introType = 3;
                canvas.wrapText(GameCanvas.texts[277], GameCanvas.screenWidth - 8);
                canvas.setScreen(102);
                return true;
            // Actions 19 and 33 store the picked character or outfit and return to the level
            // screen without reopening menu 9.
            case 19:
                canvas.playerSide.skinIndex = canvas.menuTree.cursor;
                canvas.menuTree.popHistory();
                startLevel(true);
                return true;
            // Action 20 sets up mode 5 and shows its intro text (introType 1) on screen 9.
            case 20:
                canvas.subState = 0;
                canvas.resumeCampaign = false;
                canvas.gameMode = 5;
                GameCanvas.setFont(0, 8);
                canvas.wrapText(GameCanvas.texts[270], GameCanvas.screenWidth - 8);
                startedFromMenu = true;
                introType = 1;
                canvas.setScreen(9);
                return true;
            case 21:
                showNameEntry(true);
                return true;
            // Action 22 rebuilds the options menu as offline (community 0) and returns to it.
            case 22:
                canvas.subState = 0;
                buildOptionsMenu(canvas.menuTree, 0);
                canvas.drawBackPrompt();
                return true;
            // Action 23 opens the online options and first flushes any scores left pending by
            // earlier failed or cancelled submissions. They go one at a time in the order reward,
            // main, survival, and each path records returnScreen so the flow can come back here.
            case 23:
                autoSubmitBlocked = false;
                canvas.subState = 0;
                buildOptionsMenu(canvas.menuTree, communityType);
                if (canvas.unsentReward == 0) {
                    if (canvas.unsentScore == 0) {
                        if (canvas.unsentSurvivalScore != 0) {
                            canvas.returnScreen = canvas.screenId;
                            submitStage = 2;
                            submitScore(1, canvas.unsentSurvivalScore, 0);
                            return true;
                        }
                        canvas.drawBackPrompt();
                        return true;
                    }
                    canvas.returnScreen = canvas.screenId;
                    submitStage = 1;
                    submitScore(0, canvas.unsentScore, 0);
                    return true;
                }
                canvas.returnScreen = canvas.screenId;
                submitStage = 3;
                submitScore(0, 0, canvas.unsentReward);
                return true;
            // Actions 26 to 29 start a board fetch. The result arrives through the dialogListener
            // callbacks while screen 71 shows the wait animation; it is set first, so that a quick
            // reply is not covered by it.
            case 26:
            case 27:
            case 28:
            case 29:
                canvas.lastScreenId = canvas.screenId;
                canvas.setScreen(71);
                switch (action) {
                    case 26:
                        requestType = 2;
                        menuDialog.fetchScores("GLOBAL", 0, dialogListener);
                        break;
                    case 27:
                        requestType = 2;
                        menuDialog.fetchScores("Survival", 0, dialogListener);
                        break;
                    case 28:
                        requestType = 3;
                        menuDialog.fetchRank("GLOBAL", dialogListener);
                        break;
                    case 29:
                        requestType = 4;
                        menuDialog.fetchRewards(dialogListener);
                        break;
                    default:
                        break;
                }
                return true;
            // Action 30 maps the selected row to a rank. Board entries are listed in reverse, so
            // the rank is boardEntryCount minus the row: with 5 entries, the top row 0 asks for
            // rank 5.
            case 30: {
                int selected = canvas.menuTree.cursor;
                requestType = 1;
                int rankIndex = boardEntryCount - selected;
                canvas.setScreen(71);
                menuDialog.fetchRankReward(rankIndex, null, dialogListener);
                return true;
            }
            case 31:
                canvas.setScreen(26);
                return true;
            // Action 32 shows text 384 on screen 106, where select opens canvas.serverUrl if it
            // is set.
            case 32:
                GameCanvas.setFont(0, 2);
                canvas.wrapText(GameCanvas.texts[384], GameCanvas.rightX);
                canvas.setScreen(106);
                screenTitle = GameCanvas.texts[9];
                return true;
            case 33:
                canvas.playerSide.variance = canvas.menuTree.cursor;
                canvas.menuTree.popHistory();
                startLevel(true);
                return true;
            // Action 34 starts the bonus sequence. gameMode 8 makes screen 102 pick mode 6 as the
            // first step of the 6, 7, 8 cycle.
            case 34:
                canvas.resumeCampaign = false;
                canvas.gameMode = 8;
                introType = 2;
                canvas.wrapText(GameCanvas.texts[281], GameCanvas.screenWidth - 8);
                startedFromMenu = true;
                Creature.stopSound();
                canvas.setScreen(102);
                return true;
            // Action 38 only moves the menu focus to item 5.
            case 38:
                canvas.menuTree.setCursor(5);
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles one input tick for the given screen id. select and back are the soft-key flags, key
     * is the raw key code, and playClick asks for the click effect. Most branches act only when
     * canvas.commandRepeat is 1, so holding a key down does not repeat the action every tick.
     */
    public static void handleScreenInput(int screen, boolean select, boolean back, int key, boolean playClick) {
        switch (screen) {
            // Screen 11, the level list. Back ends the campaign, and a picked item goes to
            // handleAction.
            case 11: {
                if (playClick) {
                    Creature.playSfx(0);
                }
                int keyState = canvas.commandRepeat;
                int item = GameCanvas.instance.menuTree.moveCursor(key, keyState);
                if (back) {
                    finishCampaign();
                }
                if (item != -1) {
                    GameCanvas.instance.handleAction(item);
                    return;
                }
                break;
            }
            case 12:
            case 13: {
                if (playClick) {
                    Creature.playSfx(0);
                }
                int keyState = canvas.commandRepeat;
                int item = GameCanvas.instance.menuTree.moveCursor(key, keyState);
                if (back) {
                    GameCanvas.instance.menuTree.popHistory();
                    startLevel(true);
                }
                // Word 3 of the selected item's four-word record in itemInfo. A value of 1 marks
                // an entry select may not pick, which is also why paintScreen hides the left
                // command for it.
                short itemFlag = canvas.menuTree.itemInfo[canvas.menuTree.getEdge(canvas.menuTree.currentNode,
                        canvas.menuTree.cursor) * 4 + 3];
                // A fresh select on a pickable entry becomes action 19 or 33, so the choice is
                // stored as the character or the outfit.
                if (select && keyState == 1 && itemFlag != 1) {
                    if (canvas.screenId == 12) {
                        item = 19;
                    } else {
                        item = 33;
                    }
                }
                if (item != -1) {
                    GameCanvas.instance.handleAction(item);
                    return;
                }
                break;
            }
            // Screen 14. Back returns to the level list, freeing image 46 and reloading image 12
            // if it is missing. Select clears the menu text, stops the music and starts transition
            // screen 105 over ticks 0 to 12.
            case 14:
                if (back) {
                    GameCanvas.instance.setScreen(11);
                    Creature.images[46] = null;
                    System.gc();
                    if (Creature.images[12] == null) {
                        Creature.reloadImage(12);
                        return;
                    }
                    break;
                }
                if (select) {
                    GameCanvas.setTitleMenu(null, 0);
                    System.gc();
                    Creature.stopSound();
                    canvas.setScreen(105);
                    GameCanvas.loadingBase = 0;
                    GameCanvas.loadingSteps = 12;
                    return;
                }
                break;
            // Screen 17 shows a tutorial hint. Select resumes play on screen 60, ends the tutorial
            // after step 4, or at step -1 shows the first real hint with text 257.
            case 17:
                if (select && canvas.commandRepeat == 1) {
                    if (canvas.tutorialStep != -1) {
                        if (canvas.tutorialStep == 4) {
                            canvas.commitRoundStats();
                            canvas.leaveToMenuDefault();
                            return;
                        }
                        canvas.setScreen(60);
                        return;
                    }
                    showTutorialHint(0, GameCanvas.texts[257], canvas.tutorialCounter);
                    return;
                }
                break;
            // Screen 22 is the campaign end. Select clears the campaign and checkpoint, keeping
            // the final score just long enough to offer a local high-score entry.
            case 22:
                if (select && canvas.commandRepeat == 1) {
                    currentLevel = -1;
                    canvas.checkpointWins = 0;
                    canvas.checkpointLosses = 0;
                    canvas.checkpointScore = 0;
                    // Read before resetCampaign, because resetCampaign sets canvas.totalScore to 0.
                    int finalScore = canvas.totalScore;
                    resetCampaign();
                    if (!communityEnabled && finalScore != 0 && GameCanvas.insertHighScore(finalScore)) {
                        canvas.saveState();
                        canvas.setMenuMode(false);
                        return;
                    }
                    canvas.leaveToMenuDefault();
                    return;
                }
                break;
            // Screen 24 runs between survival fights. subState counts up each tick; at 3 the win
            // is recorded, the beaten opponent is marked and the next opponent is loaded.
            case 24:
                if (canvas.subState >= 3) {
                    Creature.clearUpperImages();
                    // A negative bestFightTicks means no round time has been recorded yet.
                    if (canvas.bestFightTicks < 0 || canvas.bestFightTicks > canvas.fightTicks) {
                        canvas.bestFightTicks = canvas.fightTicks;
                    }
                    canvas.fightTicks = 0;
                    int points = 0;
                    canvas.survivalWins++;
                    // slot becomes the opponent's index within its tier. Tier 1 covers opponents 3
                    // to 7, so opponent 5 lands in slot 2.
                    int slot = survivalOpponent;
                    switch (survivalTier) {
                        case 0:
                            points = 250;
                            slot += 0;
                            break;
                        case 1:
                            points = 500;
                            slot -= 3;
                            break;
                        case 2:
                            slot -= 8;
                            points = 750;
                            break;
                        case 3:
                            points = 1000;
                            slot -= 13;
                            break;
                        default:
                            break;
                    }
                    // The beaten opponent is marked before the scan below, so the last win of a
                    // tier can complete it.
                    survivalSlots[slot] = 1;
                    int tierSize;
                    if (survivalTier != 0) {
                        tierSize = 5;
                    } else {
                        tierSize = 3;
                    }
                    // all opponents of the tier beaten: move up and clear the slots
                    for (int i = 0; i < tierSize && survivalSlots[i] >= 0; i++) {
                        // The scan stops at the first unbeaten slot, so reaching i == tierSize - 1
                        // means every slot was set. At tier 3 the tier stays 3 and the slots are
                        // simply cleared, so the last tier repeats.
                        if (i == tierSize - 1) {
                            if (survivalTier < 3) {
                                survivalTier++;
                            }
                            for (int j = 0; j < survivalSlots.length; j++) {
                                survivalSlots[j] = -1;
                            }
                        }
                    }
                    // pick a random opponent of the tier that has not been beaten yet
                    switch (survivalTier) {
                        case 0:
                            // Starts from a random opponent of the tier and probes upward with
                            // wraparound to the first unbeaten one. A full tier was cleared above,
                            // so at least one slot holds -1 and the loop ends. Example: slots 1,
                            // 1, -1 and a start of 0 give opponent 2.
                            survivalOpponent = randomInt(3);
                            while (survivalSlots[survivalOpponent - 0] >= 0) {
                                survivalOpponent++;
                                if (survivalOpponent >= 3) {
                                    survivalOpponent = 0;
                                }
                            }
                            break;
                        case 1:
                            // Tiers 1 to 3 pick the same way over five opponents starting at 3, 8
                            // and 13.
                            survivalOpponent = 3 + randomInt(5);
                            while (survivalSlots[survivalOpponent - 3] >= 0) {
                                survivalOpponent++;
                                if (survivalOpponent >= 8) {
                                    survivalOpponent = 3;
                                }
                            }
                            break;
                        case 2:
                            survivalOpponent = 8 + randomInt(5);
                            while (survivalSlots[survivalOpponent - 8] >= 0) {
                                survivalOpponent++;
                                if (survivalOpponent >= 13) {
                                    survivalOpponent = 8;
                                }
                            }
                            break;
                        case 3:
                            survivalOpponent = 13 + randomInt(5);
                            while (survivalSlots[survivalOpponent - 13] >= 0) {
                                survivalOpponent++;
                                if (survivalOpponent >= 18) {
                                    survivalOpponent = 13;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    canvas.survivalPoints += points;
                    // Keeps the index inside opponentLetters when there are fewer codes than the
                    // tier range assumes.
                    if (survivalOpponent >= canvas.opponentLetters.length) {
                        survivalOpponent--;
                    }
                    Creature.clearUpperImages();
                    // Loads the new opponent's sprites from "/" plus its code, then its frame set
                    // from "/o" plus its first sprite prefix, and prepares both frame sets before
                    // the round is reset.
                    canvas.opponentSide.loadSprite(new StringBuffer().append("/")
                            .append(canvas.opponentLetters[survivalOpponent]).toString());
                    canvas.screenSprites.loadLevel(new StringBuffer().append("/o").append(canvas.opponentSide.code[0])
                            .toString(), canvas.opponentSide);
                    canvas.opponentSide.loadSkinImages(true);
                    canvas.opponentSide.loadSkinImages(false);
                    // Round wins are cleared so the next fight starts at 0 to 0, and survival
                    // points were already added above.
                    GameCanvas.roundWins = 0;
                    canvas.resetPlayers();
                    GameCanvas.setFont(0, 8);
                    canvas.wrapText(GameCanvas.texts[383], GameCanvas.rightX);
                    canvas.setScreen(110);
                    canvas.subState = -1;
                    return;
                }
                // Until subState reaches 3, a tick only counts up, which gives a short pause
                // before the next fight loads.
                canvas.subState++;
                return;
            // Screen 27 appears after too many losses. The first select shows text 302 and moves
            // to subState 1; after that, select retries from the checkpoint and back retries but
            // returns to the main menu.
            case 27:
                if (select && canvas.commandRepeat == 1 && canvas.subState == 0) {
                    canvas.wrapText(GameCanvas.texts[302], GameCanvas.rightX);
                    canvas.subState = 1;
                    return;
                }
                if (select && canvas.commandRepeat == 1 && canvas.subState == 1) {
                    retryLevel(false);
                    return;
                }
                if (back && canvas.subState == 1) {
                    retryLevel(true);
                    return;
                }
                break;
            // Screen 28 confirms quitting: select exits the application and back returns to screen
            // 72.
            case 28:
                if (select && canvas.commandRepeat == 1) {
                    canvas.midlet.quit();
                    return;
                }
                if (back) {
                    canvas.setScreen(72);
                    return;
                }
                break;
            // Screen 71 waits for an online request. Back abandons it by closing menuDialog and
            // making a new one, then leaves by requestType: submissions go to the mode intro if
            // they came from a difficulty change (returnScreen 109) or otherwise to the main menu,
            // login and registration show the connection error, and fetches return to screen 4.
            case 71:
                if (back) {
                    menuDialog.close();
                    menuDialog = new TextMenu(canvas.midlet, Creature.getLabel(languageIndex));
                    if (requestType != 5 && requestType != 6) {
                        if (requestType != 7 && requestType != 8) {
                            canvas.setScreen(4);
                            return;
                        }
                        showConnectionError();
                        return;
                    }
                    if (canvas.returnScreen != 109) {
                        canvas.leaveToMenuDefault();
                        return;
                    }
                    showModeIntro();
                    return;
                }
                break;
            // Screen 72 is the connection error. Select returns to the options menu rebuilt as
            // offline; back asks to quit on screen 28, which returns here.
            case 72:
                if (select && canvas.commandRepeat == 1) {
                    canvas.subState = 0;
                    buildOptionsMenu(canvas.menuTree, 0);
                    canvas.drawBackPrompt();
                    return;
                }
                if (back) {
                    GameCanvas.setFont(0, 8);
                    canvas.wrapTextLines(GameCanvas.texts[11], GameCanvas.rightX, 1);
                    canvas.returnScreen = 72;
                    canvas.setScreen(28);
                    return;
                }
                break;
            // Screens 73 and 74 are plain menu screens showing menus 14 and 15.
            case 73: {
                int item = canvas.menuTree.moveCursor(key, canvas.commandRepeat);
                if (item != -1) {
                    canvas.handleAction(item);
                    return;
                }
                break;
            }
            case 74: {
                int item = canvas.menuTree.moveCursor(key, canvas.commandRepeat);
                if (item != -1) {
                    canvas.handleAction(item);
                    return;
                }
                break;
            }
            // Screen 76 shows a dialog result. Select goes back to name entry with the typed text
            // kept, or to options menu 2 rebuilt with communityType 0 when returnScreen is 3, or
            // otherwise to returnScreen.
            case 76:
                if (select && canvas.commandRepeat == 1) {
                    canvas.subState = 0;
                    if (canvas.returnScreen == 77) {
                        showNameEntry(false);
                        return;
                    }
                    if (canvas.returnScreen == 3) {
                        communityType = 0;
                        buildOptionsMenu(canvas.menuTree, communityType);
                        canvas.menuTree.enqueue(2, 0, true);
                        canvas.drawBackPrompt();
                        return;
                    }
                    canvas.setScreen(canvas.returnScreen);
                    return;
                }
                break;
            // Screen 77 is the multi-tap name editor. Key -3 deletes, back leaves for menu 14, and
            // select or key -5 registers. Keys -2 and -1 switch between the two fields, '#' types
            // an underscore, '*' toggles case, '0' and '1' type themselves, and '2' to '9' cycle
            // letters.
            case 77: {
                boolean confirmed = select && canvas.commandRepeat == 1;
                // A key only counts on the first tick of a press. From here on, -1000 stands for
                // no key.
                if (canvas.commandRepeat != 1) {
                    key = -1000;
                }
                if (key != -3) {
                    if (!back) {
                        if (!confirmed && key != -5) {
                            boolean onName = editField == 0;
                            // Moving to the second field saves the name from the buffer, then
                            // loads the second field into the same buffer with the cursor after
                            // its text. A full 10-character field puts the cursor on its last
                            // character instead of past it.
                            if (key == -2 && onName && communityType == 2) {
                                editField = 1;
                                int length = measureLength(nameInput);
                                playerName = new String(nameInput, 0, length);
                                clearNameInput();
                                System.arraycopy(playerPassword.toCharArray(), 0, nameInput, 0,
                                        playerPassword.length());
                                cursorPos = playerPassword.length();
                                if (cursorPos == 10) {
                                    cursorPos = 9;
                                }
                            }
                            // Moving back to the name saves the second field and reloads the name
                            // the same way, capping the cursor at index 14 for a full 15-character
                            // name.
                            if (key == -1 && !onName) {
                                editField = 0;
                                int length = measureLength(nameInput);
                                playerPassword = new String(nameInput, 0, length);
                                clearNameInput();
                                System.arraycopy(playerName.toCharArray(), 0, nameInput, 0, playerName.length());
                                cursorPos = playerName.length();
                                if (cursorPos == 15) {
                                    cursorPos = 14;
                                }
                            }
                            // a pending multi-tap letter is committed after a pause
                            if (++keyIdleTicks > 20 && lastKeyCode != -1000) {
                                advanceCursor();
                                lastKeyCode = -1000;
                                keyIdleTicks = 0;
                            }
                            if (key != -1000) {
                                // Field 1 takes only digits: keys '2' to '9' type their own digit,
                                // and '#' does nothing there.
                                boolean digitsOnly = editField == 1;
                                switch (key) {
                                    case 35:
                                        if (!digitsOnly) {
                                            typeCharacter('_', digitsOnly);
                                            return;
                                        }
                                        break;
                                    case 42:
                                        upperCase = !upperCase;
                                        return;
                                    case 48:
                                    case 49:
                                        // key - 48 + 48 is just key, so '0' or '1' is typed as
                                        // itself.
                                        typeCharacter((char) (key - 48 + 48), digitsOnly);
                                        return;
                                    case 50:
                                    case 51:
                                    case 52:
                                    case 53:
                                    case 54:
                                    case 55:
                                    case 56:
                                    case 57: {
                                        // Pressing the same key again steps through its row;
                                        // pressing a different key first commits the pending
                                        // letter by moving the cursor on. Example: '2', '2' shows
                                        // 'B' (or 'b'), and a following '3' moves on and shows
                                        // 'D'.
                                        int letterKey = key - 50;
                                        if (!digitsOnly) {
                                            if (key == lastKeyCode) {
                                                if (++letterCycle >= keypadLetters[letterKey].length) {
                                                    letterCycle = 0;
                                                }
                                            } else {
                                                if (lastKeyCode != -1000) {
                                                    advanceCursor();
                                                }
                                                letterCycle = 0;
                                            }
                                            char letter = keypadLetters[letterKey][letterCycle];
                                            // Moves 'A' to 'Z' down to lower case by adding 32.
                                            // The digits at the row ends are left alone.
                                            if (letter >= 'A' && letter <= 'Z' && !upperCase) {
                                                letter = (char) (letter - 65 + 97);
                                            }
                                            // The letter is written without moving the cursor, so
                                            // the next press of the same key overwrites it.
                                            nameInput[cursorPos] = letter;
                                            lastKeyCode = key;
                                            keyIdleTicks = 0;
                                            return;
                                        }
                                        typeCharacter((char) (50 + letterKey), digitsOnly);
                                        return;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // Confirming first saves the field that is currently in the buffer,
                        // because the other field's string is already up to date.
                        if (editField != 1) {
                            if (editField == 0) {
                                int length = measureLength(nameInput);
                                playerName = new String(nameInput, 0, length);
                            }
                        } else {
                            int length = measureLength(nameInput);
                            playerPassword = new String(nameInput, 0, length);
                        }
                        // An empty second field is replaced by "1" before sending.
                        if (playerPassword.length() < 1) {
                            playerPassword = "1";
                        }
                        // Shows the wait screen with requestType 8 and calls register. The reply
                        // comes back through one of the dialogListener callbacks.
                        canvas.lastScreenId = canvas.screenId;
                        GameCanvas.softKeysMapped = false;
                        requestType = 8;
                        canvas.setScreen(71);
                        TextMenu dialog = menuDialog;
                        String name = playerName;
                        String password;
                        if (communityType != 2) {
                            password = null;
                        } else {
                            password = playerPassword;
                        }
                        dialog.register(name, password, dialogListener);
                        return;
                    }
                    // Back leaves the editor for menu 14 on screen 73 and turns text input off.
                    canvas.menuTree.enqueue(14, 0, true);
                    canvas.setScreen(73);
                    GameCanvas.softKeysMapped = false;
                    return;
                }
                // Delete key -3 drops any pending letter and blanks the last character: the cell
                // under the cursor, or the one before it when the cursor is past the text.
                if (nameInput[cursorPos] == ' ' && cursorPos > 0) {
                    cursorPos--;
                }
                nameInput[cursorPos] = ' ';
                lastKeyCode = -1000;
                break;
            }
            // Screen 79 shows an online result and lets it scroll. Back leaves according to
            // requestType, and a fresh select after a rank-reward lookup (requestType 1) also
            // returns to screen 4.
            case 79: {
                boolean confirmed = select && canvas.commandRepeat == 1;
                GameCanvas.moveSelection(key);
                if (back) {
                    switch (requestType) {
                        case 1:
                        case 3:
                        case 4:
                            canvas.setScreen(4);
                            break;
                        case 2:
                            canvas.menuTree.popHistory();
                            canvas.setScreen(4);
                            break;
                        // Back after a reward submission goes on to submit the pending score. If
                        // GameCanvas.chainedSubmit is still set from the reward, submitScore sends
                        // it without asking for confirmation again.
                        case 5:
                            submitStage = 0;
                            submitScore(pendingBoard, pendingScore, 0);
                            break;
                        case 6:
                            if (canvas.returnScreen == 109) {
                                showModeIntro();
                                break;
                            }
                            canvas.leaveToMenuDefault();
                            break;
                        case 7:
                            buildOptionsMenu(canvas.menuTree, communityType);
                            canvas.menuTree.enqueue(2, 0, true);
                            canvas.drawBackPrompt();
                            break;
                        default:
                            break;
                    }
                }
                if (confirmed && requestType == 1) {
                    canvas.menuTree.popHistory();
                    canvas.setScreen(4);
                    return;
                }
                break;
            }
            // Screen 101 follows a difficulty change. Select at subState 0 goes to the mode intro
            // on screen 102; back at 0 shows text 274 as subState 1. At subState 1, select shows
            // text 361 as subState 2 and back goes to the mode intro. Select at 2 saves a
            // checkpoint and starts the next level.
            case 101:
                if (select && canvas.commandRepeat == 1) {
                    if (canvas.subState == 2) {
                        saveCheckpoint(false);
                        return;
                    }
                    if (canvas.subState == 1) {
                        canvas.wrapText(GameCanvas.texts[361], GameCanvas.screenWidth - 8);
                        canvas.subState = 2;
                        return;
                    }
                    // introType takes the new difficulty. Text 273 is set first and then replaced
                    // by the mode's own text for introType 1 to 3, so difficulty 0 keeps text 273.
                    introType = currentDifficulty;
                    GameCanvas.setFont(0, 2);
                    canvas.wrapText(GameCanvas.texts[273], GameCanvas.screenWidth - 8);
                    canvas.subState = 0;
                    canvas.resumeCampaign = true;
                    canvas.setScreen(102);
                    if (introType == 1) {
                        canvas.wrapText(GameCanvas.texts[270], GameCanvas.screenWidth - 8);
                    } else if (introType == 2) {
                        canvas.wrapText(GameCanvas.texts[281], GameCanvas.screenWidth - 8);
                    } else if (introType == 3) {
                        canvas.wrapText(GameCanvas.texts[277], GameCanvas.screenWidth - 8);
                    }
                    return;
                }
                if (back) {
                    GameCanvas.setFont(0, 2);
                    if (canvas.subState == 0) {
                        canvas.wrapText(GameCanvas.texts[274], GameCanvas.screenWidth - 8);
                        canvas.subState = 1;
                        return;
                    }
                    if (canvas.subState == 1) {
                        introType = currentDifficulty;
                        GameCanvas.setFont(0, 2);
                        canvas.wrapText(GameCanvas.texts[273], GameCanvas.screenWidth - 8);
                        canvas.subState = 0;
                        canvas.resumeCampaign = true;
                        canvas.setScreen(102);
                        if (introType == 1) {
                            canvas.wrapText(GameCanvas.texts[270], GameCanvas.screenWidth - 8);
                        } else if (introType == 2) {
                            canvas.wrapText(GameCanvas.texts[281], GameCanvas.screenWidth - 8);
                        } else if (introType == 3) {
                            canvas.wrapText(GameCanvas.texts[277], GameCanvas.screenWidth - 8);
                        }
                        return;
                    }
                }
                break;
            // Screen 102 is a mode intro. Back works only for the bonus sequence started from the
            // menu. Select first shows a second page (text 271 or 278), except for introType 2,
            // and then saves a checkpoint and starts the match.
            case 102:
                if (back && canvas.commandRepeat == 1) {
                    if (startedFromMenu && canvas.gameMode == 8) {
                        canvas.gameMode = 0;
                        canvas.leaveToMenu(false);
                        return;
                    }
                    break;
                }
                if (select && canvas.commandRepeat == 1) {
                    if (canvas.subState == 0 && introType != 2) {
                        if (introType == 1) {
                            canvas.wrapText(GameCanvas.texts[271], GameCanvas.screenWidth - 8);
                        } else if (introType == 3) {
                            canvas.wrapText(GameCanvas.texts[278], GameCanvas.screenWidth - 8);
                        }
                        canvas.subState = 1;
                        return;
                    }
                    saveCheckpoint(true);
                    if (introType == 1) {
                        // Coming from the campaign, the match is marked to resume the campaign
                        // afterwards and plays Creature.bonusOpponent in mode 5. Coming from the
                        // menu, the flag is simply cleared.
                        if (!startedFromMenu) {
                            canvas.resumeCampaign = true;
                            GameCanvas.selectedIndex = Creature.bonusOpponent;
                            canvas.gameMode = 5;
                        } else {
                            startedFromMenu = false;
                        }
                        Creature.stopSound();
                        canvas.startLevelPlay(1);
                        return;
                    }
                    if (introType == 3) {
                        if (!startedFromMenu) {
                            canvas.gameMode = 3;
                            canvas.resumeCampaign = true;
                            survivalOpponent = 0;
                            survivalTier = 0;
                        } else {
                            startedFromMenu = false;
                        }
                        canvas.survivalScore = 0;
                        for (int j = 0; j < survivalSlots.length; j++) {
                            survivalSlots[j] = -1;
                        }
                        Creature.stopSound();
                        canvas.startLevelPlay(3);
                        return;
                    }
                    // The bonus sequence steps through modes 6, 7 and 8, and any other mode starts
                    // it at 6.
                    if (introType == 2) {
                        int nextMode;
                        if (canvas.gameMode == 6) {
                            nextMode = 7;
                        } else if (canvas.gameMode == 7) {
                            nextMode = 8;
                        } else {
                            nextMode = 6;
                        }
                        canvas.gameMode = nextMode;
                        Creature.stopSound();
                        canvas.startLevelPlay(4);
                        return;
                    }
                }
                break;
            // Screen 103 follows a bonus fight. A won fight in mode 6 or 7 shows the next intro; a
            // loss there, or any end of mode 8, finishes the sequence.
            case 103:
                if (select && canvas.commandRepeat == 1) {
                    boolean finished = false;
                    if (canvas.gameMode != 6 && canvas.gameMode != 7) {
                        if (canvas.gameMode == 8) {
                            finished = true;
                        }
                    } else if (GameCanvas.actionResult == 0) {
                        int textId;
                        if (canvas.gameMode != 6) {
                            textId = 283;
                        } else {
                            textId = 282;
                        }
                        GameCanvas.setFont(0, 2);
                        canvas.wrapText(GameCanvas.texts[textId], GameCanvas.screenWidth - 8);
                        canvas.subState = 0;
                        canvas.setScreenState(102, true, true);
                    } else {
                        finished = true;
                    }
                    // If the sequence came from the campaign, a roundLoser of 0 earns
                    // achievement bit 26 and 5000 points on screen 18. Otherwise play returns to
                    // the campaign at the current level in mode 2.
                    if (finished) {
                        if (canvas.resumeCampaign) {
                            if (GameCanvas.roundLoser == 0) {
                                awardAchievement(67108864L);
                                canvas.menuTree.setNodeFlag(124, 0);
                                GameCanvas.setFont(1, 2);
                                canvas.wrapText(GameCanvas.texts[254], GameCanvas.screenWidth - GameCanvas.margin);
                                canvas.wrapTextLines(GameCanvas.texts[255],
                                        GameCanvas.screenWidth - GameCanvas.margin, 1);
                                canvas.totalScore += 5000;
                                canvas.setScreen(18);
                                return;
                            }
                            canvas.gameMode = 2;
                            startLevel(false);
                            return;
                        }
                        canvas.leaveToMenuDefault();
                        return;
                    }
                }
                break;
            // Screen 104 confirms a new campaign; back returns to screen 4.
            case 104:
                if (select && canvas.commandRepeat == 1) {
                    GameCanvas.softKeysMapped = false;
                    startNewCampaign();
                    return;
                }
                if (back) {
                    canvas.setScreen(4);
                    return;
                }
                break;
            // Screen 106. Select asks the platform to open canvas.serverUrl once, ignoring any
            // failure, then clears it, so a rebuilt options menu leaves item 86 out.
            case 106:
                if (select && canvas.commandRepeat == 1) {
                    if (canvas.serverUrl != null) {
                        try {
                            canvas.midlet.platformRequest(canvas.serverUrl);
                        } catch (Exception e) {}
                        canvas.serverUrl = null;
                    }
                    canvas.setScreen(4);
                    return;
                }
                if (back) {
                    canvas.setScreen(4);
                    return;
                }
                break;
            // Screen 108 is the submission confirmation, passed on to confirmSubmit.
            case 108:
                confirmSubmit(select && canvas.commandRepeat == 1, back);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the screen with the given id. Cases that end with break set leftKey and rightKey for
     * the shared command bar drawn at the end; the others draw their own bar, or none, and return.
     * Anchors 17, 20 and 24 are the MIDP Graphics flags TOP|HCENTER, TOP|LEFT and TOP|RIGHT.
     */
    public static void paintScreen(Graphics g, int screen) {
        int leftKey;
        int rightKey;
        switch (screen) {
            case 11: {
                paintPicker(g, 0);
                int left;
                // The left command is shown only when the selected entry is not flagged 1 in
                // itemInfo, matching the select rule in handleScreenInput.
                if (canvas.menuTree.itemInfo[canvas.menuTree.getEdge(canvas.menuTree.currentNode, canvas.menuTree.cursor) * 4
                        + 3] != 1) {
                    left = 1;
                } else {
                    left = -1;
                }
                GameCanvas.drawSoftKeys(g, left, 2);
                return;
            }
            case 12:
                paintPicker(g, 1);
                if (canvas.menuTree.itemInfo[canvas.menuTree.getEdge(canvas.menuTree.currentNode, canvas.menuTree.cursor) * 4
                        + 3] == 1) {
                    leftKey = -1;
                } else {
                    leftKey = 1;
                }
                rightKey = 2;
                break;
            case 13:
                paintPicker(g, 2);
                if (canvas.menuTree.itemInfo[canvas.menuTree.getEdge(canvas.menuTree.currentNode, canvas.menuTree.cursor) * 4
                        + 3] == 1) {
                    leftKey = -1;
                } else {
                    leftKey = 1;
                }
                rightKey = 2;
                break;
            case 14:
                leftKey = 1;
                canvas.drawStatsPanel(g);
                rightKey = 2;
                break;
            // Screen 17 draws the tutorial hint over the running game, in a striped box sized to
            // the hint's widest line and line count and centered on the screen.
            case 17: {
                canvas.paintGame(g);
                GameCanvas.setFont(1, 2);
                int boxWidth = GameCanvas.instance.lineWidths[0];
                int boxHeight = GameCanvas.instance.lineCounts[0] * GameCanvas.lineHeight;
                int middle = GameCanvas.screenWidth / 2;
                int top = (GameCanvas.screenHeight - boxHeight) / 2;
                // Two extra pixels of width leave room for the frame. Example: a 100-pixel line on
                // a 176-wide screen gives left = 88 − 51 = 37.
                int left = middle - (boxWidth + 2) / 2;
                paintFrame(g, left, top, boxWidth + 2, boxHeight, 0);
                paintGaugeStripes(g, left, top, boxWidth + 2, boxHeight, boxWidth >> 1,
                        GameCanvas.instance.frameTicks);
                for (int line = 0; line < GameCanvas.instance.lineCounts[0]; line++) {
                    GameCanvas.drawTextLine(g, GameCanvas.instance.wrappedLines[0][line], middle, top, 17);
                    top += GameCanvas.lineHeight;
                }
                GameCanvas.drawSoftKeys(g, 1, -1);
                return;
            }
            // Screen 22. The header slides in from y −30 at 8 pixels a frame and comes to rest at
            // 5 from frame 5. Message lines then appear one every two frames, starting at frame
            // 17.
            case 22: {
                GameCanvas.clearScreen(g, 10539263);
                g.setColor(14216447);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
                int headerY = -30 + canvas.frameTicks * 8;
                if (headerY > 5) {
                    headerY = 5;
                }
                GameCanvas.setFullClip(g);
                canvas.drawScoreboard(g, headerY, 11);
                GameCanvas.drawTextLine(g, GameCanvas.texts[170], GameCanvas.centerX, headerY + 1, 17);
                GameCanvas.setFont(0, 2);
                if (canvas.frameTicks > 14) {
                    // Text starts at 7/16 of the screen height: half the height minus a sixteenth.
                    int y = (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 4);
                    for (int line = 0; line < canvas.lineCounts[0]; line++) {
                        if (canvas.frameTicks > 16 + line * 2) {
                            GameCanvas.drawTextLine(g, canvas.wrappedLines[0][line], GameCanvas.centerX, y, 17);
                        }
                        y += 11;
                    }
                }
                GameCanvas.drawSoftKeys(g, 1, -1);
                return;
            }
            // On screen 27, the right command appears only once the retry prompt (subState 1) is
            // shown, because back does something only then.
            case 27: {
                GameCanvas.clearScreen(g, 10539263);
                g.setColor(14216447);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
                canvas.drawScoreboard(g, 5, 11);
                GameCanvas.drawTextLine(g, GameCanvas.texts[296], GameCanvas.centerX, 5, 17);
                canvas.drawLines(g, 22, 0, 17);
                int right;
                if (canvas.subState == 1) {
                    right = 2;
                } else {
                    right = -1;
                }
                GameCanvas.drawSoftKeys(g, 1, right);
                return;
            }
            case 28:
                GameCanvas.clearScreen(g, 10539263);
                GameCanvas.setFont(0, 8);
                canvas.drawLines(g, GameCanvas.centerY, 1, 17);
                leftKey = 1;
                GameCanvas.setFullClip(g);
                rightKey = 2;
                break;
            // Screen 71 draws four nested spinners at 60, 45, 30 and 15 percent of centerY.
            // Neighbouring spinners turn in opposite directions at two degrees per frame.
            case 71:
                GameCanvas.clearScreen(g, 10539263);
                canvas.drawScoreboard(g, 5, 11);
                GameCanvas.setFont(0, 2);
                GameCanvas.drawTextLine(g, GameCanvas.texts[325], GameCanvas.centerX, 5, 17);
                g.setColor(220080);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerY * 60 / 100,
                        canvas.frameTicks << 1);
                g.setColor(17799);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerY * 45 / 100,
                        -canvas.frameTicks << 1);
                g.setColor(220080);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerY * 30 / 100,
                        canvas.frameTicks << 1);
                g.setColor(17799);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerY * 15 / 100,
                        -canvas.frameTicks << 1);
                canvas.drawSoftKeyTexts(g, -1, 389);
                return;
            case 72:
                paintConnectionMessage(g, 2);
                return;
            case 73:
            case 74:
                rightKey = -1;
                leftKey = 1;
                canvas.menuTree.drawActors(g, 35, GameCanvas.rightEdge);
                break;
            case 76:
                paintConnectionMessage(g, -1);
                return;
            // Screen 77 draws the name field (15 characters in 120 pixels) and, for community type
            // 2, the second field (10 characters in 80 pixels). The field being edited shows
            // nameInput with the cursor; the other shows its saved string.
            case 77: {
                GameCanvas.clearScreen(g, 10539263);
                canvas.drawScoreboard(g, 5, 11);
                GameCanvas.setFont(0, 8);
                GameCanvas.drawTextLine(g, GameCanvas.texts[317], GameCanvas.centerX, 5, 17);
                boolean onName = editField == 0;
                GameCanvas.setFont(1, 2);
                GameCanvas.drawTextLine(g, GameCanvas.texts[318], GameCanvas.centerX, 20, 17);
                char[] nameChars;
                if (!onName) {
                    nameChars = playerName.toCharArray();
                } else {
                    nameChars = nameInput;
                }
                paintTextField(g, onName, 15, nameChars, (GameCanvas.screenWidth - 120) / 2, 35, 120,
                        GameCanvas.lineHeight);
                // While the name field is being edited, the first three letters are drawn at the
                // bottom left in the current case; caseOffset 32 turns 'A' into 'a'.
                if (onName) {
                    int y = GameCanvas.screenHeight - 30;
                    int caseOffset;
                    if (!upperCase) {
                        caseOffset = 32;
                    } else {
                        caseOffset = 0;
                    }
                    int x = 2;
                    for (int i = 0; i < 3; i++) {
                        x += GameCanvas.drawChar(g, (char) (65 + i + caseOffset), x, y, 0) + 2;
                    }
                }
                if (communityType == 2) {
                    GameCanvas.setFont(1, 2);
                    GameCanvas.drawTextLine(g, GameCanvas.texts[319], GameCanvas.centerX, 50, 17);
                    char[] passwordChars;
                    if (onName) {
                        passwordChars = playerPassword.toCharArray();
                    } else {
                        passwordChars = nameInput;
                    }
                    int x = (GameCanvas.screenWidth - 80) / 2;
                    boolean editingPassword = !onName;
                    paintTextField(g, editingPassword, 10, passwordChars, x, 65, 80, GameCanvas.lineHeight);
                }
                GameCanvas.setFont(1, 2);
                int y = GameCanvas.screenHeight * 5 / 7;
                if (communityType == 2) {
                    int hintY = y - canvas.lineCounts[0] * GameCanvas.lineHeight;
                    canvas.drawLines(g, hintY, 1, 17);
                } else {
                    y = 35 + GameCanvas.lineHeight * 2;
                }
                canvas.drawLines(g, y, 0, 17);
                int lowerY = y + canvas.lineCounts[0] * GameCanvas.lineHeight;
                canvas.drawLines(g, lowerY, 2, 17);
                canvas.drawSoftKeyTexts(g, 390, 389);
                return;
            }
            // Any exception while drawing screen 79 is caught, and the frame simply ends.
            case 79:
                try {
                    GameCanvas.clearScreen(g, 10539263);
                    canvas.drawScoreboard(g, 5, 11);
                    GameCanvas.setFont(0, 8);
                    GameCanvas.drawTextLine(g, screenTitle, GameCanvas.centerX, 5, 17);
                    int y = 5 + GameCanvas.lineHeight * 3;
                    GameCanvas.setFont(1, 2);
                    // Board rows show the rank at the left, the name centered and the score at the
                    // right, for at most five rows. Names over 11 characters become their first 8
                    // plus "...", written back into scoreTable so the cut happens only once.
                    if (requestType == 2 && scoreTable != null) {
                        int right = GameCanvas.screenWidth - 5;
                        int middle = GameCanvas.centerX;
                        for (int row = 0; row < scoreTable.countdown && row < 5; row++) {
                            GameCanvas.drawTextLine(g, new StringBuffer().append("").append(scoreTable.keys[row])
                                    .toString().toCharArray(), 5, y, 20);
                            if (scoreTable.labels[row].length() > 11) {
                                scoreTable.labels[row] = new StringBuffer().append(scoreTable.labels[row].substring(0, 8))
                                        .append(ellipsis).toString();
                            }
                            GameCanvas.drawTextLine(g, scoreTable.labels[row].toCharArray(), middle, y, 17);
                            GameCanvas.drawTextLine(g, new StringBuffer().append("").append(scoreTable.rowWidths[row])
                                    .toString().toCharArray(), right, y, 24);
                            y += GameCanvas.lineHeight;
                        }
                        canvas.drawLines(g, y, 1, 17);
                    } else {
                        canvas.drawMenuList(g);
                    }
                    int leftLabel;
                    // Only a rank-reward lookup (requestType 1) gets a left command, matching its
                    // select handling.
                    if (requestType == 1) {
                        leftLabel = 391;
                    } else {
                        leftLabel = -1;
                    }
                    canvas.drawSoftKeyTexts(g, leftLabel, 389);
                    return;
                } catch (Exception e) {
                    return;
                }
            // On screen 101 the right command is hidden at subState 2, where only select
            // continues.
            case 101: {
                GameCanvas.clearScreen(g, 10539263);
                g.setColor(14216447);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
                int headerY = -30 + canvas.frameTicks * 8;
                if (headerY > 5) {
                    headerY = 5;
                }
                GameCanvas.setFullClip(g);
                canvas.drawScoreboard(g, headerY, 11);
                GameCanvas.setFont(0, 8);
                GameCanvas.drawTextLine(g, GameCanvas.texts[170], GameCanvas.centerX, headerY + 1, 17);
                canvas.drawLines(g, 22, 0, 17);
                int right;
                if (canvas.subState != 2) {
                    right = 2;
                } else {
                    right = -1;
                }
                GameCanvas.drawSoftKeys(g, 1, right);
                return;
            }
            // Back is offered only for the bonus sequence started from the menu, as the screen 102
            // handler requires.
            case 102:
                GameCanvas.clearScreen(g, 10539263);
                g.setColor(14216447);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
                canvas.drawScoreboard(g, 5, 11);
                GameCanvas.setFont(0, 8);
                GameCanvas.drawTextLine(g, GameCanvas.texts[358], GameCanvas.centerX, 5, 17);
                canvas.drawLines(g, 22, 0, 17);
                if (startedFromMenu && canvas.gameMode == 8) {
                    GameCanvas.drawSoftKeys(g, 1, 2);
                    return;
                }
                GameCanvas.drawSoftKeys(g, 1, -1);
                return;
            case 103:
                GameCanvas.clearScreen(g, 10539263);
                g.setColor(14216447);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
                canvas.drawScoreboard(g, 5, 11);
                GameCanvas.setFont(0, 8);
                GameCanvas.drawTextLine(g, GameCanvas.texts[279], GameCanvas.screenWidth >> 1, 5, 17);
                canvas.drawLines(g, 22, 0, 17);
                GameCanvas.drawSoftKeys(g, 1, -1);
                return;
            // Screens 104, 106 and 108 share one layout, with screenTitle at the top.
            case 104:
            case 106:
            case 108:
                GameCanvas.clearScreen(g, 10539263);
                g.setColor(14216447);
                paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
                canvas.drawScoreboard(g, 5, 11);
                GameCanvas.drawTextLine(g, screenTitle, GameCanvas.centerX, 5, 17);
                canvas.drawLines(g, 22, 0, 17);
                GameCanvas.drawSoftKeys(g, 1, 2);
                return;
            default:
                return;
        }
        GameCanvas.drawSoftKeys(g, leftKey, rightKey);
    }

    public static void paintLevelIntro(Graphics g) {
        GameCanvas.clearScreen(g, 10539263);
        g.setColor(14216447);
        paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
        int headerY = -30 + canvas.frameTicks * 8;
        if (headerY > 5) {
            headerY = 5;
        }
        int subtitleY = headerY + 11 + 5;
        GameCanvas.setFullClip(g);
        canvas.drawScoreboard(g, headerY, 11);
        GameCanvas.setFont(0, 8);
        GameCanvas.drawTextLine(g, GameCanvas.texts[170], GameCanvas.centerX, headerY + 1, 17);
        if (canvas.frameTicks > 12) {
            GameCanvas.drawTextLine(g, GameCanvas.texts[171], GameCanvas.centerX, headerY + 11 + 5, 17);
        }
        int achievementY = subtitleY + GameCanvas.lineHeightAlt;
        if (canvas.frameTicks > 14) {
            // Achievement texts come in threes from id 175. The first of each three is the name,
            // which is also what buildAchievementsMenu lists.
            int textId = 175 + GameCanvas.firstUnlockIndex() * 3;
            GameCanvas.drawTextLine(g, GameCanvas.texts[textId], GameCanvas.centerX, achievementY, 17);
        }
        int y = achievementY + GameCanvas.lineHeightAlt;
        if (canvas.frameTicks > 16) {
            for (int line = 0; line < canvas.lineCounts[0]; line++) {
                if (canvas.frameTicks > 16 + line * 2) {
                    GameCanvas.drawTextLine(g, canvas.wrappedLines[0][line], GameCanvas.centerX, y, 17);
                }
                y += 11;
            }
        }
        if (canvas.frameTicks > 16 + canvas.lineCounts[0] * 2) {
            GameCanvas.drawTextLine(g, GameCanvas.texts[174], GameCanvas.centerX, y, 17);
        }
        GameCanvas.setFont(1, 2);
        int lowerY = y + GameCanvas.lineHeightAlt;
        // Example: with two lines in message 0, text 174 appears at frame 21 and the lines of
        // message 1 at frames 23, 25 and so on.
        if (canvas.frameTicks > 18 + canvas.lineCounts[0] * 2) {
            int line = 0;
            while (line < canvas.lineCounts[1]) {
                if (canvas.frameTicks > 18 + canvas.lineCounts[0] * 2 + (line << 1)) {
                    GameCanvas.drawTextLine(g, canvas.wrappedLines[1][line], GameCanvas.centerX, lowerY, 17);
                }
                line++;
                lowerY += 11;
            }
        }
    }

    /**
     * Draws the match results. Eight bars slide in from the left, and the stat rows appear one by
     * one as frameTicks grows. Each row shows a label, a count and the points it is worth,
     * computed here from the canvas counters with the same weights tallyMatchScore uses.
     */
    public static void paintScores(Graphics g) {
        GameCanvas.clearScreen(g, 10539263);
        g.setColor(14216447);
        paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
        int headerY = -30 + canvas.frameTicks * 8;
        if (headerY > 5) {
            headerY = 5;
        }
        GameCanvas.setFullClip(g);
        canvas.drawScoreboard(g, headerY, 11);
        GameCanvas.setFont(0, 8);
        char[][] texts = GameCanvas.texts;
        int titleId;
        if (GameCanvas.actionResult == 0) {
            titleId = 289;
        } else {
            titleId = 288;
        }
        GameCanvas.drawTextLine(g, texts[titleId], GameCanvas.centerX, headerY + 1, 17);
        GameCanvas.setFont(0, 2);
        int rows = barPositions.length;
        for (int row = 0; row < rows; row++) {
            // Row r starts (r + 2) × 64 pixels off screen and moves 32 pixels a frame, stopping at
            // 81 percent of the width. On a 176-wide screen, row 0 reaches its stop at 142 on
            // frame 9.
            int x = -((row + 2) * 64) + canvas.frameTicks * 32;
            if (x > GameCanvas.screenWidth * 81 / 100) {
                x = GameCanvas.screenWidth * 81 / 100;
            }
            paintBars(g, x, barPositions[row] * GameCanvas.screenHeight / 100, 0, true);
        }
        int accuracy = 0;
        int attempts = canvas.punchAttempts + canvas.kickAttempts + canvas.specialAttempts;
        // Accuracy is successes over attempts in percent, or 0 when nothing was tried. Example: 6
        // of 8 gives 75 and shows 750 points.
        if (attempts > 0) {
            accuracy = (canvas.punchHits + canvas.kickHits + canvas.specialHits) * 100 / attempts;
        }
        if (canvas.frameTicks > 18) {
            canvas.drawRow(g, barPositions[1] * GameCanvas.screenHeight / 100, GameCanvas.texts[160],
                    new StringBuffer().append("").append(accuracy).append("%").toString().toCharArray(),
                    new StringBuffer().append("").append(accuracy * 10).toString().toCharArray());
        }
        if (canvas.frameTicks > 20) {
            canvas.drawRow(g, barPositions[2] * GameCanvas.screenHeight / 100, GameCanvas.texts[161],
                    new StringBuffer().append("").append(canvas.punchHits).toString().toCharArray(),
                    new StringBuffer().append("").append(canvas.punchHits * 5).toString().toCharArray());
        }
        if (canvas.frameTicks > 22) {
            canvas.drawRow(g, barPositions[3] * GameCanvas.screenHeight / 100, GameCanvas.texts[162],
                    new StringBuffer().append("").append(canvas.kickHits).toString().toCharArray(),
                    new StringBuffer().append("").append(canvas.kickHits * 5).toString().toCharArray());
        }
        if (canvas.frameTicks > 24) {
            canvas.drawRow(g, barPositions[4] * GameCanvas.screenHeight / 100, GameCanvas.texts[163],
                    new StringBuffer().append("").append(canvas.specialHits).toString().toCharArray(),
                    new StringBuffer().append("").append(canvas.specialHits * 100).toString().toCharArray());
        }
        if (canvas.frameTicks > 16) {
            canvas.drawRow(g, barPositions[0] * GameCanvas.screenHeight / 100, GameCanvas.texts[159],
                    new StringBuffer().append("").append(canvas.survivalWins).toString().toCharArray(),
                    new StringBuffer().append("").append(canvas.survivalPoints).toString().toCharArray());
        }
        // The two time rows are left out in mode 5.
        if (canvas.frameTicks > 24 && canvas.gameMode != 5) {
            int averageTime = 0;
            // Average time divides fightTicksTotal by 12 per counted fight, the same 12 that
            // paintTimer uses to turn timer into seconds. Example: 2 wins and 720 units
            // give 720 / 36 = 20.
            if (canvas.survivalWins > 0) {
                averageTime = canvas.fightTicksTotal / (12 * (canvas.survivalWins + 1));
            }
            canvas.drawRow(g, barPositions[5] * GameCanvas.screenHeight / 100, GameCanvas.texts[307], null,
                    new StringBuffer().append("").append(averageTime).toString().toCharArray());
        }
        if (canvas.frameTicks > 26 && canvas.gameMode != 5) {
            int bestTime = canvas.bestFightTicks / 12;
            canvas.drawRow(g, barPositions[6] * GameCanvas.screenHeight / 100, GameCanvas.texts[306], null,
                    new StringBuffer().append("").append(bestTime).toString().toCharArray());
        }
        if (canvas.frameTicks > 28) {
            canvas.drawRow(g, barPositions[7] * GameCanvas.screenHeight / 100, GameCanvas.texts[168], null,
                    new StringBuffer().append(" ").append(canvas.survivalScore).toString().toCharArray());
        }
    }

    /**
     * Draws only the background and the sliding header of the results screen, and leaves the small
     * font selected for whatever the caller draws next.
     */
    public static void paintResultHeader(Graphics g) {
        GameCanvas.clearScreen(g, 10539263);
        g.setColor(14216447);
        paintSpinner(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
        int headerY = -30 + canvas.frameTicks * 8;
        if (headerY > 5) {
            headerY = 5;
        }
        GameCanvas.setFullClip(g);
        canvas.drawScoreboard(g, headerY, 11);
        GameCanvas.setFont(0, 8);
        char[][] texts = GameCanvas.texts;
        int titleId;
        if (GameCanvas.actionResult != 0) {
            titleId = 288;
        } else {
            titleId = 289;
        }
        GameCanvas.drawTextLine(g, texts[titleId], GameCanvas.centerX, headerY + 1, 17);
        GameCanvas.setFont(0, 2);
    }

    /**
     * Draws the picker screens. Mode 0 is the level list with the difficulty, the win-loss record
     * and a score gauge; mode 1 is the character list with three stat bars; mode 2 is the outfit
     * list. Any other mode passes otherMode to paintRows and moves the list up to y 25.
     */
    private static void paintPicker(Graphics g, int mode) {
        GameCanvas.clearScreen(g, 10539263);
        int headerY = -30 + canvas.frameTicks * 8;
        if (headerY > 5) {
            headerY = 5;
        }
        int titleY = headerY + 1;
        canvas.drawScoreboard(g, headerY, 11);
        boolean otherMode = mode != 0 && mode != 1 && mode != 2;
        boolean characterMode = mode == 1;
        int titleId;
        if (mode != 1) {
            titleId = 37;
        } else {
            titleId = 39;
        }
        if (mode == 2) {
            titleId = 40;
        }
        int infoY = titleY + 16;
        GameCanvas.setFont(0, 8);
        canvas.drawTextId(g, titleId, GameCanvas.centerX, titleY, 17);
        GameCanvas.setFont(0, 2);
        if (!otherMode && !characterMode && mode != 2) {
            GameCanvas.drawTextLine(g, GameCanvas.texts[46 + currentDifficulty], 5, infoY, 20);
            int winDigits = GameCanvas.digitCount(GameCanvas.instance.campaignWins);
            // Builds "wins-losses" in nameBuffer: the wins, then '-', then the losses. Example:
            // 12 and 3 give "12-3", length 4, drawn right-aligned 5 pixels from the edge.
            GameCanvas.formatNumber(GameCanvas.instance.nameBuffer, 0, GameCanvas.instance.campaignWins, winDigits,
                    true);
            GameCanvas.instance.nameBuffer[winDigits] = '-';
            int lossDigits = GameCanvas.digitCount(GameCanvas.instance.campaignLosses);
            char[] buffer = GameCanvas.instance.nameBuffer;
            int lossStart = winDigits + 1;
            GameCanvas.formatNumber(buffer, lossStart, GameCanvas.instance.campaignLosses, lossDigits, false);
            GameCanvas.instance.drawText(g, GameCanvas.instance.nameBuffer, lossStart + lossDigits,
                    GameCanvas.screenWidth - 5, infoY, 24);
        }
        int menuY;
        if (!otherMode && !characterMode) {
            menuY = GameCanvas.centerY - 25;
        } else {
            menuY = 25;
        }
        // The level list is placed 25 pixels above the middle; the character and outfit lists
        // start at y 25.
        canvas.menuTree.drawSpriteStrip(g, GameCanvas.centerX, menuY, 70, otherMode);
        if (mode != 1) {
            if (mode == 0) {
                GameCanvas.setFont(1, 2);
                int barHeight = GameCanvas.lineHeightAlt;
                // The score gauge spans 10/11 of the width at a fixed y of 100.
                int barWidth = GameCanvas.screenWidth * 10 / 11;
                int barX = (GameCanvas.screenWidth - barWidth) / 2;
                paintFrame(g, barX, 100, barWidth, barHeight, 0);
                paintGaugeStripes(g, barX, 100, barWidth, barHeight, barWidth >> 1, GameCanvas.instance.frameTicks);
                GameCanvas.setFont(0, 2);
                GameCanvas.drawTextLine(g, GameCanvas.texts[169], barX + 1, 100, 20);
                int scoreDigits = GameCanvas.digitCount(GameCanvas.instance.totalScore);
                GameCanvas.formatNumber(GameCanvas.instance.nameBuffer, 0, GameCanvas.instance.totalScore, scoreDigits,
                        true);
                GameCanvas.instance.drawText(g, GameCanvas.instance.nameBuffer, scoreDigits,
                        GameCanvas.screenWidth - (barX + 1), 100, 24);
            }
            return;
        }
        int character = canvas.menuTree.cursor;
        // The stat bars sit five and a half rows below the list: power at the left, stamina lower
        // in the middle, speed at the right.
        int statY = menuY + GameCanvas.lineHeightAlt * 5 + GameCanvas.lineHeightAlt / 2;
        paintStatBar(g, 50, GameCanvas.damageFactors[character], 14, statY);
        paintStatBar(g, 51, GameCanvas.levelCosts[character], (GameCanvas.screenWidth >> 1) - 12,
                statY + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 1));
        paintStatBar(g, 52, GameCanvas.powerFactors[character], GameCanvas.screenWidth - 14 - 25 - 1, statY);
    }

    /**
     * Draws the scrolling tile strip along the bottom of the screen and a ground line five pixels
     * above the bottom.
     */
    public static void paintBackground(Graphics g) {
        GameCanvas.setFullClip(g);
        Image tiles = Creature.getImage(48);
        int x;
        // Reduces the scroll to a start at or left of x 0. Example: width 300 and scroll 350 give
        // 50 and then −250, so the first tile begins off screen and the row has no gap.
        for (x = (GameCanvas.scrollOffset + canvas.playerSide.shiftX) % backgroundWidth; x > 0;
                x -= backgroundWidth) {}
        int tile = 0;
        short width;
        for (; x < GameCanvas.screenWidth; x += width) {
            // Tiles repeat in their built order. Frame data comes from frameTable starting at
            // 43, with entry 2 as the width and entry 3 as the height.
            int frame = backgroundTiles[tile];
            short height = GameCanvas.frameTable[frame + 43][3];
            width = GameCanvas.frameTable[frame + 43][2];
            int y = GameCanvas.screenHeight - height - 0;
            int bob;
            if (backgroundFrames[tile] != 0) {
                bob = 0;
            } else {
                bob = 2;
            }
            GameCanvas.drawImageClipped(g, tiles, x, y + bob - 5, GameCanvas.frameTable[frame + 43], 0);
            tile++;
            if (tile >= backgroundCount) {
                tile = 0;
            }
        }
        GameCanvas.setFullClip(g);
        g.setColor(3152401);
        g.fillRect(0, GameCanvas.screenHeight - 5, GameCanvas.screenWidth, 2);
    }

    /**
     * Draws one 11-pixel band, filled from the left edge up to 11 pixels before x and closed by a
     * triangle that ends at x. twoTone fills the rest of the row in a second color after a 2-pixel
     * gap, with its own triangle edge. style 0 slants the edge one way and any other value the
     * other way.
     */
    public static void paintBars(Graphics g, int x, int y, int style, boolean twoTone) {
        g.setColor(16747945);
        g.setClip(0, y, GameCanvas.screenWidth, 11);
        int edge = x - 11;
        g.fillRect(0, y, edge, 11);
        int bottomY;
        int tipY;
        if (style != 0) {
            bottomY = y + 11;
            tipY = y;
        } else {
            tipY = y + 11;
            bottomY = y + 11;
        }
        drawTriangleSet(g, edge, y, edge, bottomY, x, tipY);
        if (twoTone) {
            g.setColor(750036);
            g.fillRect(x + 2, y, GameCanvas.screenWidth - x + 2, 11);
            int secondX;
            int secondY;
            int thirdY;
            if (style != 0) {
                secondX = edge;
                secondY = y + 11;
                thirdY = y + 11;
            } else {
                secondX = x + 2;
                x += 2;
                thirdY = y;
                secondY = y + 11;
                edge += 2;
            }
            drawTriangleSet(g, edge, y, secondX, secondY, x, thirdY);
        }
    }

    /**
     * Draws bobbing scroll arrows above y and below y + height, centered on x. The bob advances
     * only on even frame values, so with a frame counter that ticks by one it moves every other
     * frame. A 5-wide outer triangle is drawn first and a 3-wide one on top in a cool color.
     */
    public static void paintAnimatedBorder(Graphics g, int x, int y, int height, int frame, boolean up,
            boolean down) {
        if (frame % 2 == 0) {
            if (bobUp) {
                bobStep++;
                if (bobStep >= 3) {
                    bobUp = !bobUp;
                }
            } else {
                bobStep--;
                if (bobStep <= 0) {
                    bobUp = !bobUp;
                }
            }
        }
        g.setColor(13179463);
        if (up) {
            int tipY = y - 3 - 3 - bobStep - 1;
            int baseY = y - 3 - bobStep + 1;
            drawTriangleSet(g, x, tipY, x - 3 - 2, baseY, x + 3 + 2, baseY);
        }
        if (down) {
            int base = y + height + 3;
            int tipY = base + 3 + bobStep + 1;
            int baseY = base + bobStep - 1;
            drawTriangleSet(g, x, tipY, x - 3 - 2, baseY, x + 3 + 2, baseY);
        }
        // bobStep stays between 0 and 3, so 3 − bobStep indexes only the first four cool colors.
        g.setColor(coolColors[3 - bobStep]);
        if (up) {
            drawTriangleSet(g, x, y - 3 - 3 - bobStep, x - 3, y - 3 - bobStep, x + 3, y - 3 - bobStep);
        }
        if (down) {
            int base = y + height + 3;
            drawTriangleSet(g, x, base + 3 + bobStep, x - 3, base + bobStep, x + 3, base + bobStep);
        }
    }

    /**
     * Draws a white boxed field with its characters at 7 pixels each. While editing it draws
     * length characters plus the cursor; otherwise it draws the whole array. Callers pass
     * nameInput, which is 15 long, or a string's characters.
     */
    private static void paintTextField(Graphics g, boolean editing, int length, char[] text, int x, int y, int width,
            int height) {
        g.setClip(x, y, width, height);
        g.setColor(colorPalettes[0][3]);
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        paintFrame(g, x, y, width, height, 0);
        GameCanvas.setFont(1, 2);
        int textY = y + 2;
        x++;
        if (!editing) {
            length = text.length;
        }
        int i = 0;
        while (i < length) {
            char ch = text[i];
            // blinking cursor
            if (editing && i == cursorPos && GameCanvas.instance.frameTicks / 2 % 2 == 0) {
                ch = '|';
            }
            GameCanvas.drawChar(g, ch, x, textY, 0);
            i++;
            x += 7;
        }
    }

    /**
     * Draws a two-rectangle outline around the area, extending 2 pixels left and 4 up, plus light
     * and dark lines just inside its top and bottom taken from the chosen palette. Only entries 0
     * and 3 are read, so palettes 0 to 2 fit.
     */
    private static void paintFrame(Graphics g, int x, int y, int width, int height, int palette) {
        GameCanvas.setFullClip(g);
        g.setColor(16777215);
        g.drawRect(x - 2, y - 4, width + 3, height + 7);
        g.setColor(0, 37, 73);
        g.drawRect(x - 1, y - 3, width + 1, height + 5);
        g.setColor(colorPalettes[palette][3]);
        int bottomY = y + height + 1;
        int right = x + width - 1;
        g.drawLine(x, y - 2, x + width - 2, y - 2);
        g.drawLine(x, bottomY, right, bottomY);
        g.setColor(colorPalettes[palette][0]);
        g.drawLine(x, y - 1, right, y - 1);
        int innerBottomY = y + height + 0;
        g.drawLine(x, innerBottomY, right, innerBottomY);
    }

    /**
     * Draws the HUD for paintProgress modes: energy bars, the round timer, the power bar and a
     * five-tick scale with a spinning marker. It also advances the marker's position, spin and
     * pulse on every call, so it must run once per frame for the animation to keep its pace.
     * bonusEnergyMax must be above 0 for the percent division.
     */
    public static final void paintProgress(Graphics g, Creature[] fighters) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int playerEnergy = fighters[0].bonusEnergy * 100 / fighters[0].bonusEnergyMax;
        int opponentEnergy = fighters[1].bonusEnergy * 100 / fighters[1].bonusEnergyMax;
        paintEnergyBar(g, true, playerEnergy);
        paintEnergyBar(g, false, opponentEnergy);
        if (GameCanvas.instance.gameMode != 1) {
            paintTimer(g);
        }
        paintPowerBar(g, GameCanvas.instance.playerSide.comboScore * 100 / 100);
        int middle = GameCanvas.centerX;
        // Two passes draw tick marks at ±60 and then ±30 from the middle, using cream entries 2
        // and then 1, joined by a line; the white center tick follows.
        int offset = 90;
        int i = 0;
        int shade = 2;
        while (i < 2) {
            i++;
            offset -= 30;
            g.setColor(colorPalettes[2][shade]);
            g.drawLine(middle + offset, 28, middle + offset, 32);
            g.drawLine(middle - offset, 28, middle - offset, 32);
            g.drawLine(middle - offset, 30, middle + offset, 30);
            shade--;
        }
        g.setColor(16777215);
        g.drawLine(middle, 28, middle, 32);
        // The target is 30 pixels per step of Creature.pushBalance. The marker closes in one pixel
        // per call, so a change from −1 to 1 takes 60 calls.
        int target = middle + 30 * Creature.pushBalance;
        if (barPosition >= target) {
            if (barPosition > target) {
                barPosition = barPosition - 1;
            }
        } else {
            barPosition = barPosition + 1;
        }
        g.setColor(16747945);
        paintSpinner(g, barPosition, 30, 5 + pulseSize, spinAngle);
        // With spinPeriod 8, the marker turns 3 degrees every 9 calls.
        spinTimer--;
        if (spinTimer < 0) {
            spinTimer = spinPeriod;
            spinAngle = (spinAngle + 3) % 360;
        }
        // Every pulsePeriod + 1 calls the pulse grows or shrinks by a pixel, bouncing between 0
        // and 3.
        pulseDelay--;
        if (pulseDelay < 0) {
            pulseDelay = pulsePeriod;
            if (!pulseRising) {
                pulseSize--;
                if (pulseSize == 0) {
                    pulseRising = true;
                }
            } else {
                pulseSize++;
                if (pulseSize == 3) {
                    pulseRising = false;
                }
            }
        }
        if (canvas.screenId != 7) {
            GameCanvas.drawSoftKeys(g, -1, 0);
        }
    }

    /**
     * Draws the fight HUD: health bars, stamina strips, the power bar, round pips unpacked from
     * roundWins, and the timer. Stamina and power are used directly as percent values. The command
     * bar is drawn only after a transition has set needsRedraw, and never over screens 17 and 7.
     */
    public static final void paintStatsPanel(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int playerHealth = GameCanvas.instance.playerSide.health * 100
                / GameCanvas.instance.playerSide.maxHealth;
        int opponentHealth = GameCanvas.instance.opponentSide.health * 100 / GameCanvas.instance.opponentSide.maxHealth;
        paintHealthBar(g, true, playerHealth);
        paintHealthBar(g, false, opponentHealth);
        int playerStamina = GameCanvas.instance.playerSide.energy * 100 / 100;
        int opponentStamina = GameCanvas.instance.opponentSide.energy * 100 / 100;
        paintStaminaBar(g, true, playerStamina);
        paintStaminaBar(g, false, opponentStamina);
        paintPowerBar(g, GameCanvas.instance.playerSide.comboScore * 100 / 100);
        // roundWins packs the player's wins in the low four bits and the opponent's in the next
        // four. Example: 0x21 means the player has 1 and the opponent 2.
        paintRoundPips(g, true, GameCanvas.roundWins & 0xf);
        paintRoundPips(g, false, (GameCanvas.roundWins & 0xf0) >> 4);
        paintTimer(g);
        if (needsRedraw && canvas.screenId != 17 && canvas.screenId != 7) {
            GameCanvas.drawSoftKeys(g, -1, 0);
        }
    }

    /**
     * Chooses the screen after a match ends. A campaign win that crosses into a new difficulty
     * first pays that tier's achievements and bonuses. Bonus modes then go to screen 103, survival
     * wins to screen 24 for the next fight, and everything else to screen 15.
     */
    public static void finishMatch() {
        if (canvas.gameMode == 2 && GameCanvas.actionResult == 0) {
            // Looks one level ahead of the level just won. Example: winning level 2 gives level 3,
            // difficulty 1, which differs from difficulty 0 and triggers the tier 1 awards.
            int nextDifficulty = levelToDifficulty(currentLevel + 1);
            if (nextDifficulty != currentDifficulty) {
                switch (nextDifficulty) {
                    case 1:
                        // The unlock runs only the first time, because awardAchievement returns
                        // false for a non-repeatable bit already held. The no-retry award is
                        // repeatable and pays 5000 every time.
                        if (awardAchievement(1L)) {
                            unlockFirstReward();
                            canvas.menuTree.setNodeFlag(87, 0);
                        }
                        if (canvas.sessionLosses == 0) {
                            awardAchievement(16L);
                            canvas.menuTree.setNodeFlag(91, 0);
                            canvas.totalScore += 5000;
                        }
                        break;
                    case 2:
                        if (awardAchievement(2L)) {
                            unlockSecondReward();
                            canvas.menuTree.setNodeFlag(88, 0);
                        }
                        if (canvas.sessionLosses == 0) {
                            awardAchievement(32L);
                            canvas.menuTree.setNodeFlag(92, 0);
                            canvas.totalScore += 10000;
                        }
                        break;
                    case 3:
                        if (awardAchievement(4L)) {
                            unlockThirdReward();
                            canvas.menuTree.setNodeFlag(89, 0);
                        }
                        if (canvas.sessionLosses == 0) {
                            awardAchievement(64L);
                            canvas.menuTree.setNodeFlag(93, 0);
                            canvas.totalScore += 20000;
                        }
                        break;
                    case 4:
                    // 99 is what levelToDifficulty returns after level 17, so clearing the last
                    // level pays the final tier. Bits 8, 128 and 256 are all repeatable.
                    case 99:
                        if (awardAchievement(8L)) {
                            canvas.menuTree.setNodeFlag(90, 0);
                            canvas.totalScore += 30000;
                        }
                        if (canvas.sessionLosses == 0) {
                            awardAchievement(128L);
                            canvas.menuTree.setNodeFlag(94, 0);
                            canvas.totalScore += 50000;
                        }
                        if (canvas.campaignLosses == 0) {
                            awardAchievement(256L);
                            canvas.menuTree.setNodeFlag(95, 0);
                            canvas.totalScore += 100000;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Bit 15 is not repeatable, so this fires only once.
            if (canvas.totalScore > 50000 && awardAchievement(32768L)) {
                canvas.menuTree.setNodeFlag(55, 0);
                canvas.menuTree.setNodeFlag(103, 0);
            }
        }
        int nextScreen;
        if (canvas.gameMode != 3) {
            if (canvas.gameMode == 6 || canvas.gameMode == 7) {
                GameCanvas.setFont(0, 8);
                int textId;
                if (GameCanvas.actionResult == 0) {
                    textId = 284;
                } else {
                    textId = 285;
                }
                canvas.wrapText(GameCanvas.texts[textId], GameCanvas.screenWidth - 8);
                canvas.subState = 0;
                nextScreen = 103;
            } else if (canvas.gameMode == 8) {
                GameCanvas.setFont(0, 8);
                nextScreen = 103;
                canvas.wrapText(GameCanvas.texts[286], GameCanvas.rightX);
                canvas.subState = 0;
            } else {
                // Mode 5 played from the campaign pays bit 25 and 2000 points when roundLoser
                // is 0.
                if (canvas.gameMode == 5) {
                    if (canvas.resumeCampaign && GameCanvas.roundLoser == 0) {
                        awardAchievement(33554432L);
                        canvas.menuTree.setNodeFlag(113, 0);
                        canvas.totalScore += 2000;
                    }
                }
                nextScreen = 15;
            }
        } else if (GameCanvas.actionResult == 0) {
            nextScreen = 24;
        } else {
            // A lost survival run with 10 or more wins awards Creature.survivalWinsBit.
            if (canvas.survivalWins >= 10) {
                awardAchievement(Creature.survivalWinsBit);
                canvas.menuTree.setNodeFlag(112, 0);
            }
            nextScreen = 15;
        }
        canvas.setScreen(nextScreen);
    }

    /**
     * Moves play on after the result screens. In the campaign, a loss retries the same level until
     * three losses in a row or five since the checkpoint, and then screen 27 offers a checkpoint
     * retry. A win advances the level, extends the unlocked list, and then either continues or, on
     * a difficulty change, submits the score or shows the next mode intro. Modes 3 and 6 to 8 go
     * back to the campaign when they were started from it.
     */
    public static void advanceAfterMatch() {
        if (canvas.gameMode == 2) {
            if (GameCanvas.actionResult != 0) {
                canvas.campaignLosses++;
                canvas.lossesInRow++;
                canvas.lossesSinceCheckpoint++;
                // Example: two losses in a row with four since the checkpoint still retry. A fifth
                // checkpoint loss shows text 298 instead of 297.
                if (canvas.lossesInRow < 3 && canvas.lossesSinceCheckpoint < 5) {
                    GameCanvas.instance.saveState();
                    GameCanvas.instance.showRetryMenu();
                    return;
                }
                canvas.campaignStreak = 0;
                int textId = 297;
                if (canvas.lossesSinceCheckpoint >= 5) {
                    textId = 298;
                }
                canvas.wrapText(GameCanvas.texts[textId], GameCanvas.screenWidth - 8);
                canvas.subState = 0;
                canvas.setScreen(27);
                return;
            }
            canvas.lossesInRow = 0;
            currentLevel++;
            GameCanvas.instance.campaignWins++;
            if (currentLevel > highestLevel) {
                highestLevel = currentLevel;
                updateLevelMenu(canvas.menuTree);
            }
            int difficulty = levelToDifficulty(currentLevel);
            if (difficulty != currentDifficulty) {
                currentDifficulty = difficulty;
                introType = currentDifficulty;
                canvas.checkpointDifficulty = currentDifficulty;
                // Crossing into a new difficulty submits the score first when submission is
                // allowed. returnScreen 109 makes the submission screens come back through
                // showModeIntro.
                if (!autoSubmitBlocked && canvas.totalScore != 0) {
                    canvas.returnScreen = 109;
                    submitStage = 0;
                    submitScore(0, canvas.totalScore, canvas.checkpointDifficulty);
                    return;
                }
                showModeIntro();
                return;
            }
            GameCanvas.instance.saveState();
            startLevel(false);
        } else if (canvas.gameMode == 3 || canvas.gameMode == 6 || canvas.gameMode == 7 || canvas.gameMode == 8) {
            if (canvas.resumeCampaign) {
                canvas.gameMode = 2;
                startLevel(false);
                return;
            }
            if (canvas.gameMode == 3) {
                // The survival score is zeroed once handed to submitScore, which keeps its own
                // copy in pendingScore.
                if (!autoSubmitBlocked && canvas.survivalScore != 0) {
                    submitStage = 0;
                    submitScore(1, canvas.survivalScore, 0);
                    canvas.survivalScore = 0;
                    return;
                }
                canvas.leaveToMenuDefault();
                return;
            }
        }
    }

    /**
     * Counts a campaign loss, saves, and returns true once the retry limit is reached and screen
     * 27 has been shown. In other modes it only saves and checks the existing counters.
     */
    public static boolean registerLoss() {
        if (canvas.gameMode == 2) {
            canvas.campaignLosses++;
            canvas.lossesInRow++;
            canvas.lossesSinceCheckpoint++;
        }
        canvas.saveState();
        if (canvas.lossesInRow < 3 && canvas.lossesSinceCheckpoint < 5) {
            return false;
        }
        int textId = 297;
        canvas.campaignStreak = 0;
        if (canvas.lossesSinceCheckpoint >= 5) {
            textId = 298;
        }
        canvas.wrapText(GameCanvas.texts[textId], GameCanvas.screenWidth - 8);
        canvas.subState = 0;
        canvas.setScreen(27);
        return true;
    }

    /**
     * Handles the end of a submission. For a stage 0 submission it shows the outcome: success
     * clears the board's pending score and appends the rank to the message, and failure restores
     * the pending values for a later retry. Chained stages from action 23 continue without showing
     * anything: reward success goes on to the main score, and main or survival success just clears
     * its pending value.
     */
    private static void onScoreSubmitted(int rank, String message, boolean success) {
        if (submitStage == 0) {
            GameCanvas.setFont(1, 2);
            if (success) {
                if (pendingBoard == 0) {
                    canvas.unsentScore = 0;
                    canvas.unsentReward = 0;
                } else {
                    canvas.unsentSurvivalScore = 0;
                }
                canvas.saveState();
                // The rank is appended as text 354, a no-break space and the number. Reward
                // submissions (requestType 5) and rank 0 get no rank.
                if (requestType != 5 && rank != 0) {
                    message = new StringBuffer().append(message).append(new String(GameCanvas.texts[354]))
                            .append('\u00a0').append(rank).toString();
                }
                GameCanvas.setTitleMenu(message.toCharArray(), GameCanvas.screenWidth - 18);
                messageShown = message.length() > 0;
            } else {
                restorePendingScores();
                messageShown = false;
                GameCanvas.setTitleMenu(GameCanvas.texts[335], GameCanvas.screenWidth - 8);
            }
            // A reward submission with no message to show goes straight on to the pending score.
            // submitScore skips confirmation for it if chainedSubmit is still set.
            if (!messageShown && requestType == 5) {
                submitStage = 0;
                submitScore(pendingBoard, pendingScore, 0);
                return;
            }
            setStatusText(GameCanvas.texts[336]);
            canvas.setScreen(79);
            return;
        }
        if (success) {
            if (submitStage == 3) {
                canvas.unsentReward = 0;
                submitStage = 1;
                submitScore(0, canvas.unsentScore, 0);
            } else if (submitStage == 1) {
                GameCanvas.chainedSubmit = false;
                submitStage = 0;
                canvas.unsentScore = 0;
            } else if (submitStage == 2) {
                submitStage = 0;
                canvas.unsentSurvivalScore = 0;
            }
            canvas.saveState();
        }
    }

    private static void showScoreTable(Creature table, boolean success) {
        scoreTable = null;
        GameCanvas.setFont(1, 2);
        if (success) {
            if (table.countdown != 0) {
                scoreTable = table;
                if (table.revision != 0) {
                    String line = new StringBuffer().append(new String(GameCanvas.texts[385])).append(" ")
                            .append(table.revision).toString();
                    canvas.wrapTextLines(line.toCharArray(), GameCanvas.screenWidth - 8, 1);
                } else {
                    canvas.wrapTextLines(GameCanvas.texts[386], GameCanvas.screenWidth - 8, 1);
                }
            } else {
                GameCanvas.setTitleMenu(GameCanvas.texts[338], GameCanvas.screenWidth - 8);
            }
        } else {
            GameCanvas.setTitleMenu(GameCanvas.texts[337], GameCanvas.screenWidth - 8);
        }
        setStatusText(GameCanvas.texts[339]);
        canvas.setScreen(79);
    }

    /**
     * Shows the rewards list as text 341 followed by the entries, separated by commas. The list
     * ends with the two-character backslash-n sequence that showScoreDetails also puts between its
     * lines; a failure shows text 340.
     */
    private static void showRewardsList(Vector vector, boolean success) {
        GameCanvas.setFont(1, 2);
        char[] text;
        if (success) {
            String s = new String(GameCanvas.texts[341]);
            if (vector != null) {
                int size = vector.size();
                for (int i = 0; i < size; i++) {
                    s = new StringBuffer().append(s).append((String) vector.elementAt(i)).toString();
                    if (i != size - 1) {
                        s = new StringBuffer().append(s).append(",").toString();
                    }
                }
                s = new StringBuffer().append(s).append("\\n").toString();
            }
            text = s.toCharArray();
        } else {
            text = GameCanvas.texts[340];
        }
        GameCanvas.setTitleMenu(text, GameCanvas.screenWidth - 8);
        setStatusText(GameCanvas.texts[342]);
        canvas.setScreen(79);
    }

    /**
     * Builds a detail text from the optional keys bestRank, highScore, avgScore, lowScore and
     * lastPlay, each with its label text, skipping any that are missing, and shows it on screen
     * 79.
     */
    public final void showScoreDetails(Hashtable hashtable, boolean success) {
        GameCanvas.setFont(1, 2);
        String s = null;
        GameCanvas.setFont(1, 2);
        Object bestRank = hashtable.get("bestRank");
        Object highScore = hashtable.get("highScore");
        Object lowScore = hashtable.get("lowScore");
        Object avgScore = hashtable.get("avgScore");
        Object lastPlay = hashtable.get("lastPlay");
        // The text starts with the two-character mark backslash-c. The high score follows it
        // directly, and each later entry is put after backslash-n.
        s = "\\c";
        if (highScore != null) {
            s = new StringBuffer().append("\\c").append(new String(GameCanvas.texts[344])).append(" ").append(highScore)
                    .toString();
        }
        if (bestRank != null) {
            s = new StringBuffer().append(s).append("\\n ").append(new String(GameCanvas.texts[343])).append(" ")
                    .append(bestRank).toString();
        }
        if (avgScore != null) {
            s = new StringBuffer().append(s).append("\\n").append(new String(GameCanvas.texts[346])).append(" ")
                    .append(avgScore).toString();
        }
        if (lowScore != null) {
            s = new StringBuffer().append(s).append("\\n").append(new String(GameCanvas.texts[345])).append(" ")
                    .append(lowScore).toString();
        }
        if (lastPlay != null) {
            s = new StringBuffer().append(s).append("\\n").append(new String(GameCanvas.texts[347])).append(" ")
                    .append(lastPlay).toString();
        }
        GameCanvas.setTitleMenu(s.toCharArray(), GameCanvas.screenWidth - 8);
        setStatusText(GameCanvas.texts[348]);
        canvas.setScreen(79);
    }

    /**
     * Shows the player's rank as prefix text 350, the board entry name for that rank and suffix
     * text 351. Example: with boardTextBase 320, rank 1 uses text 320. Rank −1 reports failure
     * with text 349.
     */
    private static void showRank(int rank) {
        GameCanvas.setFont(1, 2);
        char[] text;
        if (rank != -1) {
            char[] prefix = GameCanvas.texts[350];
            char[] suffix = GameCanvas.texts[351];
            text = new StringBuffer().append(new String(prefix))
                    .append(new String(GameCanvas.texts[boardTextBase + rank - 1])).append(new String(suffix))
                    .toString().toCharArray();
        } else {
            text = GameCanvas.texts[349];
        }
        GameCanvas.setTitleMenu(text, GameCanvas.screenWidth - 8 - 10);
        setStatusText(GameCanvas.texts[352]);
        canvas.setScreen(79);
    }

    /**
     * Resolves a menu text id. −99 is the player label, other negative ids are language names
     * counted from −1, and ids from 0 up index GameCanvas.texts.
     */
    public static char[] getText(int id) {
        if (id == -99) {
            if (playerLabel == null) {
                int ellipsisWidth = GameCanvas.textWidth(ellipsis.toCharArray());
                String label = new StringBuffer().append(new String(GameCanvas.texts[310])).append(" ")
                        .append(playerName).toString();
                int length = label.length();
                // A label that is too wide is cut one character at a time until it fits
                // rightX minus the ellipsis width, and then the ellipsis is appended.
                if (GameCanvas.measureWidth(label.toCharArray(), length) > GameCanvas.rightEdge) {
                    int limit = GameCanvas.rightX - ellipsisWidth;
                    do {
                        length--;
                    } while (GameCanvas.measureWidth(label.toCharArray(), length) > limit);
                    label = new StringBuffer().append(label.substring(0, length)).append(ellipsis).toString();
                }
                playerLabel = label.toCharArray();
            }
            return playerLabel;
        }
        // −1 maps to index 0 and −6 to index 5. Before the texts are loaded, the built-in
        // languageNames supply these entries.
        if (id < 0) {
            if (GameCanvas.texts == null) {
                return languageNames[-1 - id];
            }
            return GameCanvas.texts[-1 - id];
        }
        return GameCanvas.texts[id];
    }

    /**
     * Adds the end-of-match score parts to matchScore, or to survivalScore in mode 3, and applies
     * performance bonuses and streaks. It relies on the round totals kept by onRoundWon and
     * onRoundLost, so it must run after the last round has been counted.
     */
    public static void tallyMatchScore() {
        if (canvas.gameMode != 3) {
            // Average remaining health in percent, times 10. Example: 150 health over 2 rounds
            // with a maximum of 100 gives 75 and 750 points. roundTotal must be above 0 here.
            canvas.matchScore += canvas.healthTotal * 100 / (canvas.playerSide.maxHealth * canvas.roundTotal) * 10;
        }
        int accuracy = 0;
        int attempts = canvas.punchAttempts + canvas.kickAttempts + canvas.specialAttempts;
        if (attempts > 0) {
            if (canvas.gameMode == 3) {
                canvas.survivalScore += (canvas.punchHits + canvas.kickHits) * 5;
                canvas.survivalScore += canvas.specialHits * 100;
            } else {
                canvas.matchScore += (canvas.punchHits + canvas.kickHits) * 5;
                canvas.matchScore += canvas.specialHits * 100;
            }
            accuracy = (canvas.punchHits + canvas.kickHits + canvas.specialHits) * 100 / attempts;
        }
        if (canvas.gameMode != 2 && canvas.gameMode != 0) {
            if (canvas.gameMode == 3) {
                canvas.survivalScore += accuracy * 10;
                canvas.survivalScore += canvas.survivalPoints;
            }
        } else {
            canvas.matchScore += accuracy * 10;
            // timeTotal / 12 * 10 pays 10 points per 12 timer units left; the integer division
            // drops partial units before multiplying.
            canvas.matchScore += canvas.timeTotal / 12 * 10;
        }
        // Perfect accuracy pays 2000 bonus every time, because bit 12 is repeatable. Only campaign
        // play adds bonuses to the running score.
        if (accuracy >= 100 && (canvas.gameMode == 2 || canvas.gameMode == 0)) {
            awardAchievement(4096L);
            canvas.bonusPoints += 2000;
            if (canvas.gameMode == 2) {
                canvas.totalScore += 2000;
            }
            canvas.menuTree.setNodeFlag(99, 0);
        }
        if (canvas.roundMarked) {
            if (awardAchievement(512L)) {
                canvas.menuTree.setNodeFlag(96, 0);
            }
            canvas.bonusPoints += 500;
            if (canvas.gameMode == 2) {
                canvas.totalScore += 500;
            }
        }
        if (canvas.roundChecked) {
            awardAchievement(2048L);
            canvas.bonusPoints += 1000;
            if (canvas.gameMode == 2) {
                canvas.totalScore += 1000;
            }
            canvas.menuTree.setNodeFlag(98, 0);
        }
        // A flawless win needs full health now, a full-health first won round (fullHealthWin) and
        // two round wins.
        if (canvas.playerSide.health >= canvas.playerSide.maxHealth && canvas.fullHealthWin
                && GameCanvas.roundWins == 2 && (canvas.gameMode == 2 || canvas.gameMode == 0)) {
            awardAchievement(1024L);
            canvas.bonusPoints += 2000;
            if (canvas.gameMode == 2) {
                canvas.totalScore += 2000;
            }
            canvas.menuTree.setNodeFlag(97, 0);
        }
        // Campaign streak: 5 or more wins award Creature.winStreakBit, and 10 or more award
        // bit 14 and unlock items 58 and 101.
        if (canvas.gameMode == 2) {
            if (canvas.campaignStreak < 0) {
                canvas.campaignStreak = 0;
            }
            canvas.campaignStreak++;
            if (canvas.campaignStreak < 10) {
                if (canvas.campaignStreak >= 5 && awardAchievement(Creature.winStreakBit)) {
                    canvas.menuTree.setNodeFlag(100, 0);
                }
            } else if (awardAchievement(16384L)) {
                canvas.menuTree.setNodeFlag(58, 0);
                canvas.menuTree.setNodeFlag(101, 0);
            }
        } else if (canvas.gameMode == 0) {
            if (canvas.otherModesStreak < 0) {
                canvas.otherModesStreak = 0;
            }
            canvas.otherModesStreak++;
        }
        // bestStreak tracks only the campaign streak in campaignStreak.
        if (canvas.campaignStreak > canvas.bestStreak) {
            canvas.bestStreak = canvas.campaignStreak;
        }
    }

    /**
     * Records a won round. It adds the remaining health and time to the match totals and tracks
     * full-health rounds and knockouts for achievements. A win without a knockout breaks both
     * knockout streaks.
     */
    public static void onRoundWon() {
        canvas.healthTotal += canvas.playerSide.health;
        canvas.roundTotal++;
        canvas.timeTotal += GameCanvas.timer;
        if (canvas.playerSide.health >= canvas.playerSide.maxHealth) {
            if (canvas.gameMode == 2 || canvas.gameMode == 0) {
                canvas.fullHealthRounds++;
                canvas.roundMarked = true;
                // fullHealthWin reflects the round counted while GameCanvas.roundWins is 1: it is
                // set or cleared only then.
                if (GameCanvas.roundWins == 1) {
                    canvas.fullHealthWin = true;
                }
            }
        } else if (GameCanvas.roundWins == 1) {
            canvas.fullHealthWin = false;
        }
        if (canvas.opponentSide.health <= 0) {
            if (canvas.gameMode != 2) {
                if (canvas.gameMode == 0) {
                    canvas.exhibitionKnockouts++;
                }
            } else {
                canvas.knockoutStreak++;
            }
            // A knockout with timer still at 720 or more counts as quick.
            if (GameCanvas.timer >= 720 && (canvas.gameMode == 2 || canvas.gameMode == 0)) {
                canvas.roundChecked = true;
            }
            return;
        }
        canvas.knockoutStreak = 0;
        canvas.exhibitionKnockouts = 0;
    }

    /**
     * Records a lost round. It breaks the knockout streaks, still counts the health and the round,
     * and subtracts the remaining time from timeTotal, which is floored at 0.
     */
    public static void onRoundLost() {
        canvas.knockoutStreak = 0;
        canvas.exhibitionKnockouts = 0;
        canvas.healthTotal += canvas.playerSide.health;
        canvas.roundTotal++;
        canvas.timeTotal -= GameCanvas.timer;
        if (canvas.timeTotal < 0) {
            canvas.timeTotal = 0;
        }
    }

    /**
     * Counts a landed strike for combos and for the rally achievement (more than 200 campaign
     * hits). In the tutorial it drives steps 0 and 1: the first counted strike shows the next
     * hint, and the third moves on to the next step.
     */
    public static void onPlayerStrike() {
        canvas.comboCount++;
        if (canvas.gameMode == 2) {
            canvas.campaignStrikes++;
            if (canvas.campaignStrikes > 200 && awardAchievement(Creature.strikesBit)) {
                canvas.menuTree.setNodeFlag(111, 0);
            }
        }
        if (canvas.bestCombo < canvas.comboCount) {
            canvas.bestCombo = canvas.comboCount;
        }
        if (canvas.gameMode == 1) {
            int step;
            char[] hint;
            int counter;
            if (GameCanvas.instance.tutorialStep != 0) {
                if (GameCanvas.instance.tutorialStep != 1) {
                    return;
                }
                // In step 1, a strike only counts while the opponent is attacking and the player
                // has not been hit.
                boolean attacking = GameCanvas.instance.opponentSide.isPatternDone();
                if (GameCanvas.instance.playerWasHit || !attacking) {
                    return;
                }
                if (++GameCanvas.instance.tutorialCounter == 1) {
                    hint = GameCanvas.texts[260];
                    step = 1;
                    counter = GameCanvas.instance.tutorialCounter;
                } else {
                    if (GameCanvas.instance.tutorialCounter != 3) {
                        return;
                    }
                    step = 2;
                    counter = 0;
                    hint = GameCanvas.texts[261];
                }
            } else if (++GameCanvas.instance.tutorialCounter == 1) {
                step = 0;
                hint = GameCanvas.texts[258];
                counter = GameCanvas.instance.tutorialCounter;
            } else {
                if (GameCanvas.instance.tutorialCounter != 3) {
                    return;
                }
                step = 1;
                counter = 0;
                hint = GameCanvas.texts[259];
            }
            showTutorialHint(step, hint, counter);
        }
    }

    /**
     * Applies a 10-point hit to the opponent and advances tutorial step 2. The first counted hit
     * shows hint 262; the third moves to step 3 and turns power gain on with powerRate 1. Reaching
     * the combo target shows the final hint as step 4.
     */
    public static void onOpponentStruck() {
        GameCanvas.instance.opponentSide.applyImpulse(10);
        if (GameCanvas.instance.tutorialStep == 2) {
            if (++GameCanvas.instance.tutorialCounter != 1) {
                if (GameCanvas.instance.tutorialCounter == 3) {
                    showTutorialHint(3, GameCanvas.texts[263], 0);
                    GameCanvas.instance.powerRate = 1;
                }
            } else {
                showTutorialHint(2, GameCanvas.texts[262], GameCanvas.instance.tutorialCounter);
            }
        }
        if (Creature.isSpecial(GameCanvas.instance.playerSide.actionState)) {
            showTutorialHint(4, GameCanvas.texts[265], 0);
        }
    }

    /**
     * Counts special moves. In the campaign, each of the five moves unlocks its achievement after
     * 2, 3, 3, 2 and 4 uses and enables its two menu items. In mode 5 it sets the level's bit in
     * visitedLevels.
     */
    public static void onSpecialMove(int level) {
        if (canvas.gameMode == 2) {
            int itemId;
            switch (GameCanvas.opponentIndex()) {
                case 0:
                    canvas.progressFirst++;
                    if (canvas.progressFirst >= 2 && awardAchievement(65536L)) {
                        itemId = 104;
                        canvas.menuTree.setNodeFlag(53, 0);
                        break;
                    }
                    return;
                case 1:
                    canvas.progressSecond++;
                    if (canvas.progressSecond >= 3 && awardAchievement(131072L)) {
                        canvas.menuTree.setNodeFlag(54, 0);
                        itemId = 105;
                        break;
                    }
                    return;
                case 2:
                    canvas.progressThird++;
                    if (canvas.progressThird >= 3 && awardAchievement(262144L)) {
                        canvas.menuTree.setNodeFlag(59, 0);
                        itemId = 106;
                        break;
                    }
                    return;
                case 3:
                    canvas.progressFourth++;
                    if (canvas.progressFourth >= 2 && awardAchievement(524288L)) {
                        canvas.menuTree.setNodeFlag(60, 0);
                        itemId = 107;
                        break;
                    }
                    return;
                case 4:
                    canvas.progressFifth++;
                    if (canvas.progressFifth >= 4 && awardAchievement(1048576L)) {
                        itemId = 108;
                        canvas.menuTree.setNodeFlag(61, 0);
                        break;
                    }
                    return;
                default:
                    return;
            }
            // Reached only through a case's break after a new award; every other path has already
            // returned.
            canvas.menuTree.setNodeFlag(itemId, 0);
            return;
        }
        if (canvas.gameMode == 5) {
            int bit = 1 << level;
            if ((bit & visitedLevels) == 0) {
                // Adding the bit is the same as setting it, because it was just checked to be
                // clear.
                visitedLevels += bit;
                if (visitedLevels == 262143 && awardAchievement(2097152L)) {
                    canvas.menuTree.setNodeFlag(109, 0);
                }
            }
        }
    }

    /**
     * Defines the options menu (id 2) and, for community types 1 and 2, the online submenus and
     * the board entry lists. The lite build forces community 0. Items are defined with the add
     * calls and then placed, in order, into the menu opened by the most recent beginMenu call.
     */
    public static final void buildOptionsMenu(Creature menu, int community) {
        int liteState;
        if (!GameCanvas.demoMode) {
            liteState = 0;
        } else {
            liteState = 1;
        }
        if (GameCanvas.demoMode) {
            community = 0;
        }
        menu.setNodeBox(8, 18, 3, 2);
        menu.setNodeInfo(11, 23, 3, 20, 1);
        menu.setNodeInfo(9, 19, 8, 7, liteState);
        menu.setNodeInfo(10, 21, -1, 18, 1);
        menu.setNodeInfo(12, 22, -1, 34, 1);
        menu.setNodeBox(62, 20, -1, 16);
        menu.setNodeBox(13, 25, 13, -1);
        menu.setNodeSprite(14, 32, 19);
        menu.setNodeBox(65, 29, -1, 24);
        menu.setNodeBox(66, 28, -1, 25);
        menu.setNodeSprite(15, 30, 4);
        menu.setNodeBox(86, 31, -1, 32);
        // Item 131 is offered only while offline and in the full build.
        if (!communityEnabled && !GameCanvas.demoMode) {
            menu.setNodeBox(131, 24, -1, 37);
        }
        int communityItem = -1;
        if (community == 2) {
            boardEntryCount = 10;
            boardTextBase = 373;
            menu.setNodeSprite(71, 333, 17);
            menu.setNodeSprite(72, 327, 20);
            menu.setNodeBox(73, 329, -1, 28);
            menu.setNodeBox(74, 331, 18, 38);
            menu.setNodeBox(75, 330, -1, 29);
            communityItem = 71;
            menu.setNodeBox(126, 21, -1, 27);
            menu.setNodeBox(127, 19, -1, 26);
        } else if (community == 1) {
            boardEntryCount = 5;
            boardTextBase = 320;
            menu.setNodeSprite(70, 332, 16);
            menu.setNodeSprite(72, 327, 20);
            menu.setNodeBox(74, 331, 18, -1);
            menu.setNodeBox(126, 21, -1, 27);
            communityItem = 70;
            menu.setNodeBox(127, 19, -1, 26);
        }
        menu.linkNode(2, 9, 6);
        menu.addEdge(8);
        menu.addEdge(9);
        menu.addEdge(62);
        menu.addEdge(11);
        menu.addEdge(10);
        menu.addEdge(12);
        // Item 86 (action 32) is listed only while serverUrl is set.
        if (canvas.serverUrl != null) {
            menu.addEdge(86);
        }
        if (!communityEnabled && !GameCanvas.demoMode) {
            menu.addEdge(131);
        }
        if (communityItem != -1) {
            menu.addEdge(communityItem);
        }
        menu.addEdge(13);
        menu.addEdge(14);
        menu.addEdge(65);
        menu.addEdge(66);
        menu.addEdge(15);
        if (communityItem != -1) {
            // Board entries 76 onward take consecutive texts from boardTextBase and are listed in
            // reverse in menu 18, so its first row is the last entry. Action 30 relies on this
            // order.
            for (int i = 0; i < boardEntryCount; i++) {
                menu.setNodeBox(76 + i, boardTextBase + i, -1, 30);
            }
            menu.setNodeKind(18, 331);
            for (int i = 0; i < boardEntryCount; i++) {
                menu.addEdge(76 + (boardEntryCount - i) - 1);
            }
            menu.setNodeKind(20, 327);
            menu.addEdge(127);
            menu.addEdge(126);
        }
        if (community == 2) {
            menu.setNodeKind(17, 333);
            menu.addEdge(72);
            menu.addEdge(73);
            menu.addEdge(74);
            menu.addEdge(75);
            return;
        }
        if (community == 1) {
            menu.setNodeKind(16, 332);
            menu.addEdge(72);
            menu.addEdge(74);
        }
    }

    /**
     * Defines the main menus: the language list (menu 0), the level list (menu 3) with 18 locked
     * entries in the full build or 3 in the lite one, and the picker and confirmation menus. The
     * full build also gets menus 10 and 11 listing items 52 to 56 and 57 to 61, where only the
     * first item of each starts unlocked, plus account menus 14 and 15.
     */
    public static final void buildMainMenu(Creature menu) {
        int liteState;
        if (!GameCanvas.demoMode) {
            liteState = 0;
        } else {
            liteState = 1;
        }
        menu.setNodeInfo(128, 364, 21, 36, liteState);
        menu.setNodeBox(129, 42, -1, 35);
        menu.setNodeSprite(130, 43, -2);
        menu.setNodeBox(125, 27, 0, -1);
        menu.setNodeSprite(0, 0, -2);
        // The language entries use text ids −2 to −6, which getText resolves to languageNames
        // before the texts are loaded.
        menu.setNodeBox(1, -2, -1, 0);
        menu.setNodeBox(2, -3, -1, 0);
        menu.setNodeBox(3, -4, -1, 0);
        menu.setNodeBox(4, -5, -1, 0);
        menu.setNodeBox(5, -6, -1, 0);
        menu.setNodeBox(6, 16, -1, 1);
        menu.setNodeBox(7, 17, -1, 1);
        menu.setNodeBox(48, 42, -1, 14);
        menu.setNodeSprite(49, 43, -2);
        if (!GameCanvas.demoMode) {
            for (int i = 0; i < 18; i++) {
                menu.setNodeInfo(16 + i, 363, -1, 3, 1);
            }
        } else {
            menu.setNodeBox(16, 67, -1, 3);
            menu.setNodeBox(17, 72, -1, 3);
            menu.setNodeBox(18, 77, -1, 3);
        }
        menu.setNodeBox(36, 14, -1, 4);
        menu.setNodeBox(37, 26, 6, 15);
        menu.setNodeBox(38, 33, 7, -1);
        menu.setNodeBox(39, 16, -1, 5);
        menu.setNodeBox(40, 17, -1, 5);
        menu.setNodeBox(50, 44, -1, 6);
        menu.setNodeBox(51, 45, -2, -1);
        menu.setNodeBox(63, 44, -1, 17);
        menu.setNodeBox(64, 45, -1, 17);
        if (!GameCanvas.demoMode) {
            menu.setNodeBox(41, 35, -1, 8);
            menu.setNodeBox(42, 36, -1, 9);
            menu.setNodeBox(43, 38, -1, 10);
            menu.setNodeBox(44, 39, 10, 11);
            menu.setNodeBox(45, 40, 11, 12);
            menu.setNodeBox(47, 33, -1, 13);
            for (int i = 0; i < 5; i++) {
                int textId = 53 + i;
                int itemId = 52 + i;
                int state;
                if (i == 0) {
                    state = 0;
                } else {
                    state = 1;
                }
                menu.setNodeInfo(itemId, textId, -1, 19, state);
            }
            int i = 0;
            while (i < 5) {
                int textId = 58 + i;
                int itemId = 57 + i;
                int state;
                if (i != 0) {
                    state = 1;
                } else {
                    state = 0;
                }
                i++;
                menu.setNodeInfo(itemId, textId, -1, -1, state);
            }
            if (communityType == 2) {
                menu.setNodeBox(67, 309, -1, 21);
            } else {
                menu.setNodeBox(67, 308, -1, 21);
            }
            // Item 69 uses text id −99, the player label built by getText.
            menu.setNodeBox(69, -99, -1, 23);
            menu.setNodeBox(68, 314, -1, 22);
            menu.setNodeKind(14, 315);
            menu.addEdge(67);
            menu.addEdge(68);
            menu.setNodeKind(15, 316);
            menu.addEdge(69);
            menu.addEdge(68);
        }
        menu.setNodeKind(0, -1);
        menu.addEdge(1);
        menu.addEdge(2);
        menu.addEdge(3);
        menu.addEdge(4);
        menu.addEdge(5);
        menu.setNodeKind(1, 8);
        menu.addEdge(6);
        menu.addEdge(7);
        menu.setNodeKind(4, 11);
        menu.addEdge(48);
        menu.addEdge(49);
        menu.setNodeKind(21, 364);
        menu.addEdge(129);
        menu.addEdge(130);
        menu.linkNode(3, 10, 6);
        if (!GameCanvas.demoMode) {
            for (int i = 0; i < 18; i++) {
                menu.addEdge(16 + i);
            }
        } else {
            menu.addEdge(16);
            menu.addEdge(17);
            menu.addEdge(18);
        }
        menu.setNodeKind(5, 12);
        menu.addEdge(36);
        menu.addEdge(37);
        menu.addEdge(38);
        menu.setNodeKind(6, 8);
        menu.addEdge(39);
        menu.addEdge(40);
        menu.setNodeKind(12, 13);
        menu.addEdge(63);
        menu.addEdge(64);
        if (!GameCanvas.demoMode) {
            menu.setNodeKind(8, 34);
            menu.addEdge(41);
            menu.addEdge(42);
            menu.setNodeKind(9, 37);
            menu.addEdge(43);
            menu.addEdge(44);
            menu.addEdge(45);
            menu.addEdge(47);
            menu.setNodeKind(10, 39);
            for (int i = 0; i < 5; i++) {
                menu.addEdge(52 + i);
            }
            menu.setNodeKind(11, 40);
            for (int i = 0; i < 5; i++) {
                menu.addEdge(57 + i);
            }
        }
        menu.setNodeKind(7, 300);
        menu.addEdge(50);
        menu.addEdge(51);
        menu.setNodeKind(13, 25);
        menu.addEdge(37);
        // Item 125 is left out when community type 2 is active.
        if (!cngCommunity) {
            menu.addEdge(125);
        }
        menu.addEdge(128);
    }

    /**
     * Locks the three reward items (10 to 12) and all but the first entry of each five-item list.
     * unlockFirstReward and the other unlock methods reopen them.
     */
    public static void lockMenuItems(Creature menu) {
        menu.setNodeFlag(12, 1);
        menu.setNodeFlag(10, 1);
        menu.setNodeFlag(11, 1);
        for (int i = 1; i < 5; i++) {
            menu.setNodeFlag(52 + i, 1);
        }
        for (int i = 1; i < 5; i++) {
            menu.setNodeFlag(57 + i, 1);
        }
    }

    /**
     * Relabels the 18 level entries from highestLevel. Level 0 and the levels below highestLevel
     * are unlocked and named by text 67 + 5 × level; the rest are locked with text 363. Once
     * highestLevel equals the last opponent index, everything opens. Example: highestLevel 4
     * unlocks levels 0 to 3.
     */
    public static void updateLevelMenu(Creature menu) {
        int level = 0;
        while (level < 18) {
            int textId;
            int itemId;
            if (level >= highestLevel && level != 0 && canvas.opponentLetters.length - 1 != highestLevel) {
                textId = 363;
                menu.setNodeFlag(16 + level, 1);
                itemId = 16 + level;
            } else {
                menu.setNodeFlag(16 + level, 0);
                itemId = 16 + level;
                textId = 67 + level * 5;
            }
            level++;
            menu.setNodeSpriteId(itemId, textId);
        }
    }

    /**
     * Reads the operator community setting from the application properties and, when it is active,
     * restores the account from records 1 and 2 of the record store. The community stays 0 unless
     * the deployed property is present and not "0", the build is not lite, and the community value
     * is one of the two recognized ones.
     */
    public static void loadCommunitySettings(Pillowfight pillowfight) {
        boolean deployed = false;
        String community = ((MIDlet) pillowfight).getAppProperty("OPERATORCOMMUNITY");
        ((MIDlet) pillowfight).getAppProperty("UNITYLANGUAGE");
        String deployedFlag = ((MIDlet) pillowfight).getAppProperty("UNITYDEPLOYED");
        if (deployedFlag != null && deployedFlag.compareTo("0") != 0) {
            deployed = true;
        }
        communityType = 0;
        if (community != null && !GameCanvas.demoMode && deployed) {
            if (!community.equals("IPC")) {
                if (community.equals("CNG")) {
                    communityType = 2;
                    cngCommunity = true;
                }
            } else {
                communityType = 1;
            }
        }
        communityEnabled = communityType != 0;
        if (communityType != 0) {
            // Both fields are cleared first, so a missing or unreadable store leaves empty
            // strings.
            RecordStore store = null;
            playerName = "";
            playerPassword = "";
            try {
                store = RecordStore.openRecordStore("UNITY", false);
                if (store != null) {
                    // strings are stored as little-endian 16-bit chars
                    byte[] nameRecord = store.getRecord(1);
                    if (nameRecord != null) {
                        // Each character takes two bytes, low byte first; the length / 2 ignores
                        // an odd trailing byte.
                        int length = nameRecord.length / 2;
                        char[] chars = new char[length];
                        for (int i = 0; i < length; i++) {
                            chars[i] = (char) ((nameRecord[i * 2 + 0] & 0xff) + (nameRecord[i * 2 + 1] << 8));
                        }
                        playerName = new String(chars);
                    }
                    byte[] passwordRecord = store.getRecord(2);
                    if (passwordRecord != null) {
                        int length = passwordRecord.length / 2;
                        char[] chars = new char[length];
                        for (int i = 0; i < length; i++) {
                            chars[i] = (char) ((passwordRecord[i * 2 + 0] & 0xff) + (passwordRecord[i * 2 + 1] << 8));
                        }
                        playerPassword = new String(chars);
                    }
                }
            } catch (RecordStoreException e) {
            } finally {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Writes playerName and playerPassword to records 1 and 2 in the two-byte format that
     * loadCommunitySettings reads. A new store gets both records added in that order, so they
     * receive ids 1 and 2. A full store sets canvas.saveFailed, and after that this method does
     * nothing.
     */
    private static void saveCommunityAccount() {
        if (!canvas.saveFailed) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("UNITY", true);
                char[] nameChars = playerName.toCharArray();
                char[] passwordChars = playerPassword.toCharArray();
                byte[] nameBytes = new byte[nameChars.length * 2];
                byte[] passwordBytes = new byte[passwordChars.length * 2];
                for (int i = 0; i < nameChars.length; i++) {
                    nameBytes[i * 2 + 0] = (byte) (nameChars[i] & 0xff);
                    nameBytes[i * 2 + 1] = (byte) (nameChars[i] >> 8 & 0xff);
                }
                for (int i = 0; i < passwordChars.length; i++) {
                    passwordBytes[i * 2 + 0] = (byte) (passwordChars[i] & 0xff);
                    passwordBytes[i * 2 + 1] = (byte) (passwordChars[i] >> 8 & 0xff);
                }
                if (store.getNumRecords() < 1) {
                    store.addRecord(nameBytes, 0, nameBytes.length);
                    store.addRecord(passwordBytes, 0, passwordBytes.length);
                } else {
                    store.setRecord(1, nameBytes, 0, nameBytes.length);
                    store.setRecord(2, passwordBytes, 0, passwordBytes.length);
                }
            } catch (RecordStoreFullException e) {
                canvas.saveFailed = true;
            } catch (RecordStoreException e) {
            } finally {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    // scanline fill of a triangle in 8.8 fixed point
    private static void drawTriangleSet(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Fills a triangle by sorting its vertices by y into top, middle and bottom, then drawing
        // one horizontal line per row from the top y up to, but not including, the bottom y. One
        // edge runs from top to bottom the whole way; the other follows top to middle and then
        // middle to bottom.
        int[][] points = new int[3][];
        points[0] = new int[]{x1, y1};
        points[1] = new int[]{x2, y2};
        points[2] = new int[]{x3, y3};
        int top = -1;
        int middle = -1;
        int bottom = -1;
        // Ties go to the first vertex tested: of two equal lowest y values, the first becomes top
        // and the second middle.
        for (int i = 0; i < 3; i++) {
            int next = (i + 1) % 3;
            int after = (i + 2) % 3;
            if (points[i][1] <= points[next][1] && points[i][1] <= points[after][1] && top == -1) {
                top = i;
            } else if (points[i][1] >= points[next][1] && points[i][1] >= points[after][1] && bottom == -1) {
                bottom = i;
            } else {
                middle = i;
            }
        }
        GameCanvas.setFullClip(g);
        int topMiddleHeight = points[top][1] - points[middle][1];
        int topMiddleStep;
        if (topMiddleHeight != 0) {
            // Shifting both parts by 8 and dividing in fixedDiv gives the x step per row in 8.8.
            // Example: dx 4 over dy 8 gives (4 << 16) / 2048 = 128, half a pixel per row. Both
            // differences are taken as top minus other, so their signs cancel.
            topMiddleStep = fixedDiv((points[top][0] - points[middle][0]) << 8, topMiddleHeight << 8);
        } else {
            topMiddleStep = 0;
        }
        int topBottomHeight = points[top][1] - points[bottom][1];
        int topBottomStep;
        if (topBottomHeight != 0) {
            topBottomStep = fixedDiv((points[top][0] - points[bottom][0]) << 8, topBottomHeight << 8);
        } else {
            topBottomStep = 0;
        }
        int middleBottomHeight = points[middle][1] - points[bottom][1];
        int middleBottomStep;
        if (middleBottomHeight != 0) {
            middleBottomStep = fixedDiv((points[middle][0] - points[bottom][0]) << 8, middleBottomHeight << 8);
        } else {
            middleBottomStep = 0;
        }
        // fixedHalf is (256 << 8) / 512 = 128, half a pixel in 8.8, so the >> 8 below rounds to
        // the nearest pixel instead of truncating.
        int left = (points[top][0] << 8) + fixedHalf;
        int right;
        // A zero top-middle step means a flat top or a vertical edge; in that case the second edge
        // starts at the middle vertex's x.
        if (topMiddleStep == 0) {
            right = (points[middle][0] << 8) + fixedHalf;
        } else {
            right = left;
        }
        for (int y = points[top][1]; y < points[bottom][1]; y++) {
            g.drawLine(left >> 8, y, right >> 8, y);
            left += topBottomStep;
            int step;
            // From the middle row on, the second edge switches to the middle-to-bottom slope.
            if (y >= points[middle][1]) {
                step = middleBottomStep;
            } else {
                step = topMiddleStep;
            }
            right += step;
        }
    }

    /**
     * Fills the clipped rectangle with quarter-circle sectors of radius twice the width, repeated
     * every spacing pixels and colored in turn from the palette. direction 0 stacks them upward, 1
     * to the right, 2 downward and 3 to the left. offsetX and offsetY slide the pattern, and the
     * scroll along the stacking direction also shifts the starting color, so the colors move with
     * the stripes.
     */
    public static void paintStripes(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY,
            int spacing, int palette, int direction) {
        int radius = width * 2;
        int scroll;
        if (direction != 0 && direction != 2) {
            scroll = offsetX;
        } else {
            scroll = offsetY;
        }
        // Example: spacing 30 and scroll 95 shift the colors by 95 / 30 % 6 = 3.
        int colorShift = scroll / spacing % warmColors.length;
        int stripe = 0;
        g.setClip(x, y, width, height);
        switch (direction) {
            case 0: {
                int arcX = x - radius + offsetX;
                // offsetY % spacing keeps the first sector within one spacing of the edge, so a
                // growing offset keeps scrolling the stripes without running out.
                int arcY = y + height + offsetY % spacing;
                while (arcY + radius > y) {
                    g.setColor(colorPalettes[palette][(stripe + colorShift) % colorPalettes[palette].length]);
                    g.fillArc(arcX, arcY, radius << 1, radius << 1, 45, 90);
                    arcY -= spacing;
                    stripe++;
                }
                return;
            }
            case 1: {
                int arcY = y - radius + offsetY;
                int arcX = x - radius - radius - offsetX % spacing;
                while (arcX + radius < x + width) {
                    g.setColor(colorPalettes[palette][(stripe + colorShift) % colorPalettes[palette].length]);
                    g.fillArc(arcX, arcY, radius << 1, radius << 1, -45, 90);
                    stripe++;
                    arcX += spacing;
                }
                return;
            }
            case 2: {
                int arcX = x - radius + offsetX;
                int arcY = y - radius - radius - offsetY % spacing;
                while (arcY + radius < y + height) {
                    g.setColor(colorPalettes[palette][(stripe + colorShift) % colorPalettes[palette].length]);
                    g.fillArc(arcX, arcY, radius << 1, radius << 1, -45, -90);
                    arcY += spacing;
                    stripe++;
                }
                return;
            }
            case 3: {
                int arcX = x + width + offsetX % spacing;
                int arcY = y - radius + offsetY;
                while (arcX + radius > x) {
                    g.setColor(colorPalettes[palette][(stripe + colorShift) % colorPalettes[palette].length]);
                    g.fillArc(arcX, arcY, radius << 1, radius << 1, 135, 90);
                    arcX -= spacing;
                    stripe++;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the power gauge around y 120 at the screen center. Below 100 percent it is a 31-wide
     * bar filled percent × 30 / 100 pixels, so 50 gives 15. At 100 it becomes a 51-wide bar filled
     * 50 pixels, whose row colors step through coolColors every frame.
     */
    private static void paintPowerBar(Graphics g, int percent) {
        int middle = GameCanvas.screenWidth >> 1;
        int height;
        int fill;
        int width;
        int y;
        int x;
        if (percent < 100) {
            height = 3;
            fill = percent * 30 / 100;
            width = 31;
            y = 120 - 1;
            x = middle - 15;
            waveIndex = 2;
        } else {
            x = middle - 25;
            width = 51;
            y = 120 - 2;
            waveIndex++;
            height = 5;
            fill = 50;
        }
        int rows = height - 1;
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(16777215);
        g.drawRect(x, y, width, height);
        int fillX = x + 1;
        while (rows > 0) {
            // Each row takes the next palette color. The short bar restarts from index 2 every
            // frame, so its colors stay fixed.
            waveIndex = (waveIndex + 1) % coolColors.length;
            y++;
            g.setColor(coolColors[waveIndex]);
            rows--;
            g.fillRect(fillX, y, fill, 1);
        }
    }

    /**
     * Draws a 55-pixel health bar at y 10: the player's at the left edge and the opponent's just
     * right of center. The fill is percent × 54 / 100 pixels, so 50 percent fills 27. The player's
     * fill is right-aligned, so both bars drain away from the middle.
     */
    private static void paintHealthBar(Graphics g, boolean left, int percent) {
        int x = 1;
        if (!left) {
            x = 1 + (GameCanvas.centerX + 6);
        }
        g.setColor(0);
        g.fillRect(x, 10, 55, 5);
        g.setColor(16777215);
        int fillX = x + 1;
        g.drawRect(x, 10, 55, 5);
        int fill = percent * 54 / 100;
        if (left) {
            fillX += 54 - fill;
        }
        g.setColor(16721758);
        g.fillRect(fillX, 11, fill, 2);
        g.setColor(16732282);
        g.fillRect(fillX, 13, fill, 2);
    }

    /**
     * Draws a 40-wide stamina strip under a health bar, filled percent × 39 / 100 pixels; the
     * player's fill is right-aligned toward the center.
     */
    private static void paintStaminaBar(Graphics g, boolean left, int percent) {
        int x = GameCanvas.centerX;
        if (!left) {
            x += 7;
        } else {
            x -= 48;
        }
        g.setColor(0);
        g.fillRect(x, 15, 40, 3);
        g.setColor(16777215);
        int fillX = x + 1;
        g.drawRect(x, 15, 40, 3);
        int fill = percent * 39 / 100;
        if (left) {
            fillX += 39 - fill;
        }
        g.setColor(16770360);
        g.fillRect(fillX, 16, fill, 1);
        g.setColor(16775320);
        g.fillRect(fillX, 17, fill, 1);
    }

    /**
     * Same layout as paintHealthBar, with one color pair from 66 percent up and another below
     * that.
     */
    private static void paintEnergyBar(Graphics g, boolean left, int percent) {
        int x = 1;
        if (!left) {
            x = 1 + (GameCanvas.centerX + 6);
        }
        int fillX = x + 1;
        g.setColor(0);
        g.fillRect(x, 10, 55, 5);
        g.setColor(16777215);
        g.drawRect(x, 10, 55, 5);
        int fill = percent * 54 / 100;
        if (left) {
            fillX += 54 - fill;
        }
        int upperColor;
        if (percent < 66) {
            upperColor = 1440686;
        } else {
            upperColor = 13179463;
        }
        g.setColor(upperColor);
        g.fillRect(fillX, 11, fill, 2);
        int lowerColor;
        if (percent >= 66) {
            lowerColor = 16732282;
        } else {
            lowerColor = 306042;
        }
        g.setColor(lowerColor);
        g.fillRect(fillX, 13, fill, 2);
    }

    /**
     * Draws the transition as a band of stripes across a black screen, centered 10 pixels below
     * the middle. The band height is 0 at ticks 0 and 25. It rises by 20 a tick to 80 over ticks 0
     * to 4, stays at 80, and falls by 20 a tick over ticks 21 to 25.
     */
    public static void paintTransition(Graphics g) {
        GameCanvas screen = GameCanvas.instance;
        int remaining = 25 - screen.pauseTimer;
        int centerLine = GameCanvas.centerY + 10;
        int height;
        if (remaining * 20 <= 80) {
            height = remaining * 20;
        } else {
            height = 80;
        }
        if (screen.pauseTimer < 4) {
            height -= (4 - screen.pauseTimer) * 20;
        }
        if (height < 0) {
            height = 0;
        }
        GameCanvas.clearScreen(g, 0);
        // The stripe offset moves 32 pixels per tick. needsRedraw is set so the next
        // paintStatsPanel draws its command bar.
        paintStripes(g, 0, centerLine - height / 2, GameCanvas.screenWidth, height, remaining << 5, height / 2, 30, 1,
                3);
        needsRedraw = true;
    }

    /**
     * Draws the round timer box at the top center as two digits of timer / 12, clamped at 0.
     * Example: timer 300 gives 25.
     */
    private static void paintTimer(Graphics g) {
        if (GameCanvas.instance.gameMode != 1) {
            int x = GameCanvas.centerX - 6 - 2;
            g.setColor(16747945);
            g.fillRect(x, 8, 15, 13);
            g.setColor(16777215);
            g.drawRect(x, 8, 15, 13);
            int seconds = GameCanvas.timer / 12;
            if (seconds < 0) {
                seconds = 0;
            }
            long tens = 0L;
            if (seconds > 9) {
                tens = seconds / 10;
            }
            int ones = seconds % 10;
            paintDigit(g, (int) tens, (GameCanvas.screenWidth >> 1) - 6, 10);
            paintDigit(g, ones, GameCanvas.screenWidth >> 1, 10);
        }
    }

    /**
     * Draws the round-start label a quarter of the way down the screen: at subState 1 text 294
     * with the countdown digit below it, and above 1 text 293 or 292. It first switches the global
     * font to set 1 through selectFontSet1.
     */
    public static void paintLabel(Graphics g) {
        int y = GameCanvas.screenHeight / 4 + 5;
        int x = GameCanvas.centerX;
        selectFontSet1();
        if (GameCanvas.instance.subState != 1) {
            if (GameCanvas.instance.subState > 1) {
                int textId;
                if (GameCanvas.instance.subState == 2) {
                    textId = 293;
                } else {
                    textId = 292;
                }
                GameCanvas.instance.drawTextId(g, textId, x, y, 17);
                return;
            }
        } else {
            GameCanvas.instance.drawTextId(g, 294, x, y, 17);
            int digitY = y + GameCanvas.lineHeight;
            GameCanvas.drawChar(g, countdownDigits[GameCanvas.roundNumber], x, digitY, 17);
        }
    }

    /**
     * Draws the round-end label. Once subState is nonzero it shows the result text chosen by
     * roundLoser; before that, text 290 when the timer has run out and 291 otherwise.
     */
    public static void paintRoundLabel(Graphics g) {
        selectFontSet1();
        int y = GameCanvas.screenHeight / 4 + 5;
        if (GameCanvas.instance.subState != 0) {
            int textId;
            if (GameCanvas.roundLoser == 0) {
                textId = 289;
            } else {
                textId = 288;
            }
            GameCanvas.instance.drawTextId(g, textId, GameCanvas.centerX, y, 17);
            return;
        }
        int textId;
        if (GameCanvas.timer <= 0) {
            textId = 290;
        } else {
            textId = 291;
        }
        GameCanvas.instance.drawTextId(g, textId, GameCanvas.centerX, y, 17);
    }

    /**
     * Acts on the confirmation screen. Submit sends the reward to the rewards board when one is
     * pending, setting chainedSubmit so the score can follow without asking again, or otherwise
     * sends the score to its board. User submissions wait on screen 71, while chained ones return
     * to the options; the screen is set before the request, so that a quick reply is not covered
     * by it. Cancel puts the values back as pending and leaves.
     */
    private static void confirmSubmit(boolean submit, boolean cancel) {
        if (submit) {
            String board = boardNames[pendingBoard];
            if (submitStage == 0) {
                canvas.setScreen(71);
            } else {
                canvas.drawBackPrompt();
            }
            if (pendingReward != 0) {
                GameCanvas.chainedSubmit = true;
                requestType = 5;
                menuDialog.submitScore(pendingReward, rewardsBoard, null, dialogListener);
            } else {
                requestType = 6;
                menuDialog.submitScore(pendingScore, board, null, dialogListener);
            }
        }
        if (cancel) {
            restorePendingScores();
            if (canvas.returnScreen == 109) {
                showModeIntro();
                return;
            }
            canvas.leaveToMenuDefault();
        }
    }

    /**
     * Returns to the level-select screen for currentLevel. It stops and frees the sounds, and it
     * opens menu 9 and restarts the menu music only when not coming back from the character or
     * outfit picker. It also clears resumeCampaign and refreshes currentDifficulty from the level.
     */
    public static void startLevel(boolean fromCharacterMenu) {
        Creature.clearUpperImages();
        Creature.clearLowerImages();
        if (!fromCharacterMenu) {
            canvas.menuTree.enqueue(9, 0, true);
        }
        canvas.setScreenWithReset(11, !fromCharacterMenu);
        canvas.resumeCampaign = false;
        GameCanvas.selectedIndex = currentLevel;
        currentDifficulty = levelToDifficulty(currentLevel);
        if (Creature.images[12] == null) {
            Creature.reloadImage(12);
        }
        if (!fromCharacterMenu) {
            Creature.startSound(0);
            Creature.playMusic(0);
        }
        Creature.playMusic(18);
    }

    /**
     * Chooses the tutorial opponent's action each tick. tutorialDelay counts down between
     * decisions, and a stunned opponent waits. At a decision point, steps 0 to 3 trigger a
     * scripted move, while other steps or canMove false return 0. In every other case, including
     * between decisions, the opponent's own nextAction is returned.
     */
    public static int tutorialOpponentMove(boolean canMove, boolean slow) {
        int action;
        if (--GameCanvas.instance.tutorialDelay <= 0 && GameCanvas.instance.opponentSide.cursor <= 0) {
            if (GameCanvas.instance.tutorialStep == 0 && canMove) {
                GameCanvas.instance.tutorialDelay = 1;
                action = -1;
                GameCanvas.instance.opponentSide.setPresetPattern(0);
            } else if (GameCanvas.instance.tutorialStep == 1 && canMove) {
                GameCanvas.instance.tutorialDelay = 3;
                GameCanvas.instance.playerWasHit = false;
                action = -1;
                GameCanvas.instance.opponentSide.setPresetPattern(1);
            } else if (GameCanvas.instance.tutorialStep != 2 && GameCanvas.instance.tutorialStep != 3
                    || !canMove) {
                action = 0;
                GameCanvas.instance.tutorialDelay = 1;
            } else {
                GameCanvas.instance.tutorialDelay = 2;
                GameCanvas.instance.opponentSide.setPresetPattern(0);
                action = -1;
            }
        } else {
            action = -1;
        }
        if (action == -1) {
            if (slow) {
                GameCanvas.instance.opponentSide.countdown = 10;
            }
            return GameCanvas.instance.opponentSide.nextMove();
        }
        return action;
    }

    /**
     * Starts the online section with a new dialog and a new callback instance. With no stored name
     * it logs in first on the wait screen; otherwise it opens menu 15 on screen 74. It always
     * returns true.
     */
    public static boolean openCommunity() {
        menuDialog = new TextMenu(canvas.midlet, Creature.getLabel(languageIndex));
        dialogListener = new GameScreens();
        if (playerName.length() == 0) {
            canvas.lastScreenId = canvas.screenId;
            canvas.subState = 1;
            requestType = 8;
            canvas.setScreenState(71, true, true);
            menuDialog.login(dialogListener);
            return true;
        }
        autoSubmitBlocked = true;
        canvas.menuTree.enqueue(15, 0, true);
        canvas.setScreenState(74, true, true);
        return true;
    }

    /**
     * Code −40 sends the player to account menu 14 to register; any other code shows the
     * connection error.
     */
    public final void onConnectionResult(int code) {
        if (code == -40) {
            canvas.menuTree.enqueue(14, 0, true);
            canvas.setScreen(73);
            autoSubmitBlocked = true;
            return;
        }
        showConnectionError();
    }

    /**
     * Steps 0, 3 and 4 go to transition screen 105 over ticks 10 to 22. Steps 2, 3 and 4 first
     * load sound bank 1 and start its sounds, and step 2 goes to screen 14 instead.
     */
    public static void onTutorialStep(int step) {
        switch (step) {
            case 0:
                canvas.setScreen(105);
                canvas.subState = 0;
                GameCanvas.loadingBase = 10;
                GameCanvas.loadingSteps = 22;
                return;
            case 2:
                Creature.startSound(1);
                Creature.playMusic(1);
                Creature.playMusic(21);
                canvas.setScreen(14);
                canvas.subState = 0;
                return;
            case 3:
            case 4:
                Creature.startSound(1);
                Creature.playMusic(1);
                Creature.playMusic(21);
                canvas.setScreen(105);
                canvas.subState = 0;
                GameCanvas.loadingBase = 10;
                GameCanvas.loadingSteps = 22;
                break;
            default:
                break;
        }
    }

    /**
     * Spawns the hit effect for an opponent action. Actions 56 and 57 also attach a second effect
     * half the time.
     */
    public static void onOpponentEffect(int action) {
        switch (action) {
            case 54:
            case 55:
                spawnEffect(GameCanvas.instance.opponentSide, 17, 9);
                return;
            case 56:
                spawnEffect(GameCanvas.instance.opponentSide, 13, 4);
                if (randomInt(2) == 0) {
                    attachEffect(GameCanvas.instance.opponentSide, 13, 2);
                }
                break;
            case 57:
                spawnEffect(GameCanvas.instance.opponentSide, 14, 4);
                if (randomInt(2) == 0) {
                    attachEffect(GameCanvas.instance.opponentSide, 14, 2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spawns the hit effect for a player action. Actions 18 and 19 also attach a second effect
     * half the time.
     */
    public static void onPlayerEffect(int action) {
        switch (action) {
            case 9:
            case 10:
                spawnEffect(GameCanvas.instance.playerSide, 11, 6);
                break;
            case 16:
            case 17:
                spawnEffect(GameCanvas.instance.playerSide, 11, 10);
                return;
            case 18:
                spawnEffect(GameCanvas.instance.playerSide, 7, 5);
                if (randomInt(2) == 0) {
                    attachEffect(GameCanvas.instance.playerSide, 7, 2);
                    return;
                }
                break;
            case 19:
                spawnEffect(GameCanvas.instance.playerSide, 8, 5);
                if (randomInt(2) == 0) {
                    attachEffect(GameCanvas.instance.playerSide, 8, 2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds power scaled by powerRate, so the tutorial's powerRate of 0 blocks any gain until step
     * 3. The first time power reaches 100, the ready hint is shown once; powerReady stays set
     * until action 16 clears it.
     */
    public static void addPower(int amount) {
        GameCanvas.instance.playerSide.comboScore += GameCanvas.instance.powerRate * amount;
        if (GameCanvas.instance.playerSide.comboScore >= 100 && !GameCanvas.instance.powerReady) {
            GameCanvas.instance.wrapText(GameCanvas.texts[264], GameCanvas.screenWidth - 8);
            showHint();
            GameCanvas.instance.powerReady = true;
        }
    }

    /**
     * Opens name entry with its three hint lines. reset wipes the buffer; false keeps what was
     * typed, as when returning from a dialog result.
     */
    private static void showNameEntry(boolean reset) {
        if (reset) {
            clearNameInput();
        }
        canvas.wrapTextLines(GameCanvas.texts[312], GameCanvas.screenWidth - 8, 0);
        canvas.wrapTextLines(GameCanvas.texts[311], GameCanvas.screenWidth - 8, 1);
        canvas.wrapTextLines(GameCanvas.texts[313], GameCanvas.screenWidth - 8, 2);
        GameCanvas.instance.setScreen(77);
        GameCanvas.softKeysMapped = true;
    }

    /**
     * Records the score, board and reward to send and shows the confirmation on screen 108. If
     * chainedSubmit is set, it confirms at once instead and clears the flag.
     */
    private static void submitScore(int board, int score, int reward) {
        pendingScore = score;
        pendingBoard = board;
        pendingReward = reward;
        GameCanvas.setFont(0, 8);
        canvas.wrapText(GameCanvas.texts[328], GameCanvas.rightX);
        screenTitle = GameCanvas.texts[336];
        if (GameCanvas.chainedSubmit) {
            confirmSubmit(true, false);
            GameCanvas.chainedSubmit = false;
            return;
        }
        canvas.setScreen(108);
    }

    /**
     * Status 0 means failure and shows the connection error. Otherwise a null message shows text
     * 360 and leads back to the options, and a server message leads back to name entry with the
     * typed text kept.
     */
    public final void setDialogResult(String message, int status) {
        GameCanvas.setFont(0, 2);
        if (status == 0) {
            showConnectionError();
            autoSubmitBlocked = true;
            return;
        }
        if (message == null) {
            canvas.wrapText(GameCanvas.texts[360], GameCanvas.rightX);
            canvas.returnScreen = 3;
            autoSubmitBlocked = true;
        } else {
            canvas.wrapText(message.toCharArray(), GameCanvas.rightX);
            canvas.returnScreen = 77;
        }
        canvas.setScreen(76);
    }

    /**
     * After a difficulty change, shows the intro for introType on screen 101, or starts the next
     * level directly when introType has no intro. At difficulty 99 it shows the campaign end on
     * screen 22 instead.
     */
    private static void showModeIntro() {
        int nextScreen;
        if (currentDifficulty != 99) {
            canvas.subState = 0;
            GameCanvas.setFont(0, 2);
            if (introType == 1) {
                canvas.wrapText(GameCanvas.texts[268], GameCanvas.screenWidth - 2);
            } else if (introType == 3) {
                canvas.wrapText(GameCanvas.texts[275], GameCanvas.screenWidth - 2);
            } else if (introType == 2) {
                canvas.wrapText(GameCanvas.texts[280], GameCanvas.screenWidth - 2);
            } else {
                startLevel(false);
                return;
            }
            nextScreen = 101;
        } else {
            nextScreen = 22;
            canvas.subState = 0;
            GameCanvas.setFont(0, 2);
            canvas.wrapText(GameCanvas.texts[173], GameCanvas.screenWidth - 8);
        }
        canvas.setScreen(nextScreen);
    }

    /**
     * Shows text 353 on screen 72 and sets autoSubmitBlocked, which holds back automatic score
     * submission.
     */
    private static void showConnectionError() {
        GameCanvas.setFont(0, 8);
        canvas.wrapText(GameCanvas.texts[353], GameCanvas.screenWidth - 8);
        canvas.setScreen(72);
        autoSubmitBlocked = true;
    }

    /**
     * Marks achievement id as seen, with id 1 as bit 0. It then shows the two description texts of
     * GameCanvas.firstUnlockIndex() (the second and third of its three texts) on screen 18.
     */
    public static void unlockAchievement(int id) {
        GameCanvas.unlockBits |= 1L << (id - 1);
        GameCanvas.setFont(1, 2);
        canvas.wrapText(GameCanvas.texts[175 + GameCanvas.firstUnlockIndex() * 3 + 1],
                GameCanvas.screenWidth - GameCanvas.margin);
        canvas.wrapTextLines(GameCanvas.texts[175 + GameCanvas.firstUnlockIndex() * 3 + 2],
                GameCanvas.screenWidth - GameCanvas.margin, 1);
        canvas.setScreen(18);
    }

    private static void paintConnectionMessage(Graphics g, int rightKey) {
        GameCanvas.clearScreen(g, 10539263);
        canvas.drawScoreboard(g, 5, 11);
        GameCanvas.setFont(0, 8);
        GameCanvas.drawTextLine(g, GameCanvas.texts[334], GameCanvas.centerX, 5, 17);
        canvas.drawLines(g, GameCanvas.centerY, 0, 17);
        GameCanvas.setFullClip(g);
        GameCanvas.drawSoftKeys(g, 1, rightKey);
    }

    /**
     * Resets the editor: cursor at 0, no pending letter, upper case, and the 15-character buffer,
     * created on first use, filled with spaces.
     */
    private static void clearNameInput() {
        lastKeyCode = -1000;
        letterCycle = 0;
        cursorPos = 0;
        upperCase = true;
        keyIdleTicks = 0;
        if (nameInput == null) {
            nameInput = new char[15];
        }
        for (int i = 0; i < 15; i++) {
            nameInput[i] = ' ';
        }
    }

    /**
     * Types a character directly. In the name field, an occupied cell under the cursor, such as a
     * pending multi-tap letter, is committed first by moving on. The cursor then moves past the
     * new character, and no letter stays pending.
     */
    private static void typeCharacter(char ch, boolean digitsOnly) {
        if (nameInput[cursorPos] != ' ' && !digitsOnly) {
            advanceCursor();
        }
        nameInput[cursorPos] = ch;
        advanceCursor();
        keyIdleTicks = 0;
        lastKeyCode = -1000;
    }

    // parabolic sine approximation, result scaled by 100
    public static final int sine(int degrees) {
        // Wraps degrees into −180 to 179 for inputs from −180 up, then multiplies by 447 in 8.8.
        // Trace for 90: 23040 × 447 >> 8 = 40230; the next line gives 402; and (51230 − 25666) >>
        // 8 = 99.
        int angle = fixedMul(((degrees + 180) % 360 - 180) << 8, 447);
        // Dividing by 25600, which is 100 in 8.8, gives |angle| / 100. The second term therefore
        // grows with the square of the angle and keeps the angle's sign on both sides of zero.
        int absAngle = fixedDiv(angle, 25600);
        if (absAngle < 0) {
            absAngle = -absAngle;
        }
        return (fixedMul(326, angle) + fixedMul(fixedMul(-104, angle), absAngle)) >> 8;
    }

    /**
     * Maps a level to its difficulty: 0–2 give 0, 3–7 give 1, 8–12 give 2, 13–17 give 3, and 18 or
     * more give 99. These bounds match levelStarts.
     */
    private static int levelToDifficulty(int level) {
        if (level >= 3) {
            if (level >= 8) {
                if (level >= 13) {
                    if (level < 18) {
                        return 3;
                    }
                    return 99;
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Sets an achievement bit and returns whether it counts as earned now. A new bit always
     * counts; a bit already held counts only for the repeatable awards. Either way a counted award
     * saves the game and marks the bit as seen. The lite build always returns false.
     */
    public static boolean awardAchievement(long flag) {
        if (!GameCanvas.demoMode) {
            long previous = GameCanvas.achievementBits;
            GameCanvas.achievementBits |= flag;
            if (previous == GameCanvas.achievementBits) {
                // these awards are shown again each time they are earned
                boolean repeatable = flag == 16 || flag == 32 || flag == 64 || flag == 128 || flag == 256
                        || flag == 8 || flag == 512 || flag == 1024 || flag == 2048 || flag == 33554432L
                        || flag == 67108864L || flag == 4096;
                if (!repeatable) {
                    return false;
                }
            }
            canvas.saveState();
            GameCanvas.unlockBits |= flag;
            return true;
        }
        return false;
    }

    /**
     * Restores the checkpoint counters and rewinds currentLevel to the first level of its
     * difficulty, so difficulty 2 goes back to level 8. It saves after the screen change, so the
     * rewound state is stored.
     */
    private static void retryLevel(boolean toMenu) {
        GameCanvas.instance.lossesInRow = 0;
        GameCanvas.instance.lossesSinceCheckpoint = 0;
        canvas.campaignWins = canvas.checkpointWins;
        canvas.campaignLosses = canvas.checkpointLosses;
        canvas.totalScore = canvas.checkpointScore;
        currentLevel = levelStarts[currentDifficulty];
        if (!toMenu) {
            startLevel(false);
        } else {
            canvas.leaveToMenuDefault();
        }
        GameCanvas.instance.saveState();
    }

    /**
     * Takes a checkpoint: copies wins, losses and score into the saved fields, resets the
     * checkpoint loss count and saves. With stay false it also starts the next level.
     */
    private static void saveCheckpoint(boolean stay) {
        canvas.checkpointDifficulty = currentDifficulty;
        canvas.lossesSinceCheckpoint = 0;
        canvas.checkpointWins = canvas.campaignWins;
        canvas.checkpointLosses = canvas.campaignLosses;
        canvas.checkpointScore = canvas.totalScore;
        GameCanvas.instance.saveState();
        if (!stay) {
            startLevel(false);
        }
    }

    /**
     * Ends the campaign. When offline with a qualifying score it opens the local high-score entry;
     * otherwise it submits the score online when allowed, with returnScreen 4; otherwise it
     * returns to the main menu.
     */
    private static void finishCampaign() {
        if (!communityEnabled && canvas.totalScore != 0 && GameCanvas.insertHighScore(canvas.totalScore)) {
            canvas.saveState();
            canvas.setMenuMode(false);
            return;
        }
        if (!autoSubmitBlocked && canvas.totalScore != 0) {
            canvas.returnScreen = 4;
            submitStage = 0;
            submitScore(0, canvas.totalScore, canvas.checkpointDifficulty);
            return;
        }
        canvas.leaveToMenuDefault();
    }

    /**
     * Puts the in-flight submission back into the canvas's pending fields and saves, so action 23
     * can send it later. Board 0 restores both the main score and the reward.
     */
    private static void restorePendingScores() {
        if (pendingBoard == 0) {
            canvas.unsentScore = pendingScore;
            canvas.unsentReward = pendingReward;
        } else {
            canvas.unsentSurvivalScore = pendingScore;
        }
        canvas.saveState();
    }

    /**
     * Drains one energy unit per 13 recovering ticks from each fighter. The timer counts down only
     * while the fighter is recovering and reloads to 12 once it passes 0; energy does not go below
     * 0.
     */
    public static void updateEnergy() {
        if (Creature.isIdle(canvas.playerSide)) {
            canvas.playerSide.energyTimer--;
        }
        if (canvas.playerSide.energyTimer < 0) {
            canvas.playerSide.energyTimer = 12;
            if (canvas.playerSide.bonusEnergy > 0) {
                canvas.playerSide.bonusEnergy--;
                if (canvas.playerSide.bonusEnergy < 0) {
                    canvas.playerSide.bonusEnergy = 0;
                }
            }
        }
        if (Creature.isIdle(canvas.opponentSide)) {
            canvas.opponentSide.energyTimer--;
        }
        if (canvas.opponentSide.energyTimer < 0) {
            canvas.opponentSide.energyTimer = 12;
            if (canvas.opponentSide.bonusEnergy > 0) {
                canvas.opponentSide.bonusEnergy--;
                if (canvas.opponentSide.bonusEnergy < 0) {
                    canvas.opponentSide.bonusEnergy = 0;
                }
            }
        }
    }

    /**
     * Reacts to the player being hit. In the tutorial it costs stamina and, after more than two
     * hits from an attacking opponent while the player is still alive, sets player action 4. In
     * mode 5 it heals instead, and reaching full energy caps it and sets action 4. Other modes do
     * nothing.
     */
    public static void onPlayerHit() {
        if (canvas.gameMode == 1) {
            canvas.playerWasHit = true;
            // A tutorial hit costs 10 plus 5 minus the character's stamina rating, so rating 3
            // costs 12.
            canvas.playerSide.energy -= 10 + (5 - GameCanvas.levelCosts[canvas.playerSide.skinIndex]);
            canvas.opponentSide.hitStreak++;
            if (!canvas.opponentSide.isPatternDone() || canvas.opponentSide.hitStreak <= 2 || canvas.playerSide.health <= 0) {
                return;
            }
        } else {
            if (canvas.gameMode != 5) {
                return;
            }
            canvas.playerSide.bonusEnergy += canvas.computeDamage();
            Creature.playMusic(25);
            if (canvas.playerSide.bonusEnergy < canvas.playerSide.bonusEnergyMax) {
                return;
            }
            canvas.playerSide.bonusEnergy = canvas.playerSide.bonusEnergyMax;
        }
        canvas.playerSide.onHit(4);
    }

    /**
     * Replays the menu unlocks for each held achievement bit from 0 to 26, or for all of them when
     * all is true. Each bit enables its list item, and some also enable a reward or move item.
     * Item 102 is skipped between bits 14 and 15, as in buildAchievementsMenu.
     */
    public static void restoreAchievements(boolean all) {
        for (int bit = 0; bit < 27; bit++) {
            if (GameCanvas.hasAchievements(1L << bit) || all) {
                int itemId;
                switch (bit) {
                    case 0:
                        unlockFirstReward();
                        itemId = 87;
                        break;
                    case 1:
                        itemId = 88;
                        unlockSecondReward();
                        break;
                    case 2:
                        itemId = 89;
                        unlockThirdReward();
                        break;
                    case 3:
                        itemId = 90;
                        break;
                    case 4:
                        itemId = 91;
                        break;
                    case 5:
                        itemId = 92;
                        break;
                    case 6:
                        itemId = 93;
                        break;
                    case 7:
                        itemId = 94;
                        break;
                    case 8:
                        itemId = 95;
                        break;
                    case 9:
                        itemId = 96;
                        break;
                    case 10:
                        itemId = 97;
                        break;
                    case 11:
                        itemId = 98;
                        break;
                    case 12:
                        itemId = 99;
                        break;
                    case 13:
                        itemId = 100;
                        break;
                    case 14:
                        itemId = 101;
                        canvas.menuTree.setNodeFlag(58, 0);
                        break;
                    case 15:
                        itemId = 103;
                        canvas.menuTree.setNodeFlag(55, 0);
                        break;
                    case 16:
                        itemId = 104;
                        canvas.menuTree.setNodeFlag(53, 0);
                        break;
                    case 17:
                        itemId = 105;
                        canvas.menuTree.setNodeFlag(54, 0);
                        break;
                    case 18:
                        canvas.menuTree.setNodeFlag(59, 0);
                        itemId = 106;
                        break;
                    case 19:
                        itemId = 107;
                        canvas.menuTree.setNodeFlag(60, 0);
                        break;
                    case 20:
                        itemId = 108;
                        canvas.menuTree.setNodeFlag(61, 0);
                        break;
                    case 21:
                        itemId = 109;
                        break;
                    case 22:
                        canvas.menuTree.setNodeFlag(56, 0);
                        itemId = 110;
                        break;
                    case 23:
                        itemId = 111;
                        break;
                    case 24:
                        itemId = 112;
                        break;
                    case 25:
                        itemId = 113;
                        break;
                    case 26:
                        itemId = 124;
                        break;
                    default:
                        continue;
                }
                canvas.menuTree.setNodeFlag(itemId, 0);
            }
        }
    }

    /**
     * Loads the opponent sprites for a mode: modes 6, 7 and 8 use fixed codes, survival uses
     * survivalOpponent, and every other mode uses the selected level.
     */
    public static void loadOpponent(int mode) {
        char code;
        if (mode != 3) {
            if (mode == 6) {
                code = 'x';
            } else if (mode == 7) {
                code = 'y';
            } else if (mode == 8) {
                code = 'z';
            } else {
                code = canvas.opponentLetters[GameCanvas.selectedIndex];
            }
        } else {
            code = canvas.opponentLetters[survivalOpponent];
        }
        canvas.opponentSide.loadSprite(new StringBuffer().append("/").append(code).toString());
    }

    /**
     * Every tenth frame all tiles flip their frame together; their random starting frames keep
     * neighbouring tiles out of step.
     */
    public static void animateBackground() {
        for (int i = 0; i < backgroundCount; i++) {
            if (canvas.frameTicks % 10 == 0) {
                backgroundFrames[i] = 1 - backgroundFrames[i];
            }
        }
    }

    /**
     * Moves the cursor on by one, but never past the last cell of the field, so typing on a full
     * field overwrites its last character. Example: at 14 in the name field it stays at 14.
     */
    private static void advanceCursor() {
        int maxLength;
        if (editField != 0) {
            maxLength = 10;
        } else {
            maxLength = 15;
        }
        if (++cursorPos >= maxLength) {
            cursorPos = maxLength - 1;
        }
    }

    /**
     * Picks random tiles until the strip is wider than the screen or all ten slots are used.
     * backgroundWidth holds the strip's width for wrapping.
     */
    public static void buildBackground() {
        int i = 0;
        backgroundWidth = 0;
        backgroundCount = 0;
        int previous = -1;
        int tile = -1;
        for (; i < backgroundTiles.length && backgroundWidth <= GameCanvas.screenWidth; i++) {
            // never place the same tile twice in a row
            while (tile == previous) {
                tile = randomInt(6);
            }
            backgroundTiles[i] = tile;
            backgroundFrames[i] = randomInt(2);
            backgroundCount++;
            backgroundWidth += GameCanvas.frameTable[tile + 43][2];
            previous = tile;
        }
    }

    /**
     * Covers the screen with black columns every 10 pixels, each width × 2 wide, so a width of 5
     * or more closes the screen fully. Negative widths count as 0.
     */
    public static void paintCurtain(Graphics g, int width) {
        if (width < 0) {
            width = 0;
        }
        int x = 0;
        g.setColor(0);
        GameCanvas.setFullClip(g);
        for (; x < GameCanvas.screenWidth; x += 10) {
            g.fillRect(x, 0, width * 2, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws a labeled rating bar at 5 pixels per point, so value 3 is 15 pixels long. Ratings of 1
     * or less and of 5 or more get their own colors.
     */
    private static void paintStatBar(Graphics g, int textId, int value, int x, int y) {
        int color = 15631909;
        GameCanvas.drawTextLine(g, GameCanvas.texts[textId], x + 12, y, 17);
        paintFrame(g, x, y + GameCanvas.lineHeight + 4, 25, -2, 1);
        if (value > 1) {
            if (value >= 5) {
                color = 1440686;
            }
        } else {
            color = 13179463;
        }
        g.setColor(color);
        g.fillRect(x, y + GameCanvas.lineHeight + 2, value * 5, 2);
    }

    /**
     * Draws five filled 60-degree sectors 72 degrees apart, each centered on a point at radius
     * along its angle, clipped to the square around x, y. angle is normalized to 0–359 first, so
     * −10 becomes 350.
     */
    public static void paintSpinner(Graphics g, int x, int y, int radius, int angle) {
        int petal = radius + (radius >> 4);
        int petalAngle = (angle % 360 + 360) % 360;
        g.setClip(x - radius, y - radius, radius * 2, radius * 2);
        for (int i = 0; i < 5; i++) {
            g.fillArc(x + radius * cosine(petalAngle) / 100 - petal, y + radius * sine(petalAngle) / 100 - petal,
                    petal * 2, petal * 2, petalAngle - 30, 60);
            petalAngle += 72;
        }
    }

    /**
     * Draws two round pips per side, starting next to the center and moving outward: the first
     * wins are drawn as filled boxes and the rest as a single line.
     */
    private static void paintRoundPips(Graphics g, boolean left, int wins) {
        int i = 0;
        int x = GameCanvas.centerX;
        if (!left) {
            x += 11;
        } else {
            x -= 12;
        }
        for (; i < wins; i++) {
            g.setColor(16775320);
            g.drawRect(x - 1, 22, 2, 2);
            g.setColor(16747945);
            g.drawLine(x - 1, 23, x - 1 + 2, 23);
            if (left) {
                x -= 5;
            } else {
                x += 5;
            }
        }
        for (; i < 2; i++) {
            g.setColor(16775320);
            g.drawLine(x - 1, 23, x - 1 + 2, 23);
            if (!left) {
                x += 5;
            } else {
                x -= 5;
            }
        }
    }

    /**
     * Draws one digit from a strip image of 6-pixel cells by clipping one cell and shifting the
     * image left by 6 × digit. Nothing is drawn while image 44 is not loaded.
     */
    private static void paintDigit(Graphics g, int digit, int x, int y) {
        Image digits = Creature.images[44];
        if (digits != null) {
            g.setClip(x, y, 6, 10);
            g.drawImage(digits, x - 6 * digit, y, 20);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws soft-key labels for the account and board menus and returns true; for any other menu
     * it returns false, leaving the default labels to the caller.
     */
    public static boolean paintMenuSoftKeys(Graphics g) {
        switch (canvas.menuTree.currentNode) {
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
                canvas.drawSoftKeyTexts(g, 390, 389);
                return true;
            case 15:
                canvas.drawSoftKeyTexts(g, 390, -1);
                return true;
            default:
                return false;
        }
    }

    /**
     * Unlocks keys as the tutorial advances. 52 works from step 0, 50, 53 and 54 from step 2, and
     * 56 from step 3. Every other key, and every key before its step, returns −1000, which means
     * ignored.
     */
    public static int filterTutorialKey(int key) {
        switch (key) {
            case 50:
            case 54:
                if (GameCanvas.instance.tutorialStep < 2) {
                    return -1000;
                }
                return key;
            case 52:
                if (GameCanvas.instance.tutorialStep < 0) {
                    return -1000;
                }
                return key;
            case 53:
                if (GameCanvas.instance.tutorialStep >= 2) {
                    return key;
                }
                break;
            case 56:
                if (GameCanvas.instance.tutorialStep < 3) {
                    break;
                }
                return key;
            default:
                break;
        }
        return -1000;
    }

    public static final int abs(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    /**
     * Length of the text up to its first space, or the full array length when there is no space.
     * Names therefore cannot contain spaces, which is why '#' types '_' instead.
     */
    private static int measureLength(char[] text) {
        for (int i = 0; i < text.length; i++) {
            if (text[i] == ' ') {
                return i;
            }
        }
        return text.length;
    }

    public static final int cosine(int degrees) {
        return sine(degrees - 90);
    }

    public static final void advanceEffects(int divisor) {
        effects.updateEffects(divisor);
    }

    public static final void paintEffects(Graphics g) {
        effects.renderEffects(g);
    }

    public final void onRewardsFailed() {
        showRewardsList(null, false);
    }

    public final void onScoresFailed() {
        showScoreTable(null, false);
    }

    public final void onScoresLoaded(Creature table, String board, int count) {
        showScoreTable(table, true);
    }

    public final void onRewardsLoaded(Vector vector) {
        showRewardsList(vector, true);
    }

    public final void onLoggedIn(String name) {
        playerName = name;
        saveCommunityAccount();
        autoSubmitBlocked = true;
        GameCanvas.instance.menuTree.enqueue(15, 0, true);
        GameCanvas.instance.setScreen(74);
    }

    public final void onRegistered(String name, String message) {
        playerName = name;
        saveCommunityAccount();
        autoSubmitBlocked = false;
        GameCanvas.setTitleMenu(new StringBuffer().append("\\s").append(message).toString().toCharArray(),
                GameCanvas.screenWidth - 12 - 12);
        setStatusText(GameCanvas.texts[359]);
        canvas.setScreen(79);
        requestType = 7;
    }

    private static void showTutorialHint(int step, char[] hint, int counter) {
        int width = GameCanvas.screenWidth - 8;
        canvas.tutorialStep = step;
        canvas.tutorialCounter = counter;
        canvas.wrapText(hint, width);
        showHint();
    }

    private static void unlockSecondReward() {
        canvas.menuTree.setNodeFlag(12, 0);
    }

    public static void unlockFirstReward() {
        canvas.menuTree.setNodeFlag(11, 0);
    }

    public static void unlockThirdReward() {
        canvas.menuTree.setNodeFlag(10, 0);
    }

    public static void createEffects() {
        effects = new Creature(false, false);
    }

    public static void returnToMainMenu() {
        canvas.leaveToMenuDefault();
    }

    public static void onPause() {
        canvas.finishResults();
    }

    public static void onHideNotify() {
        canvas.finishResults();
    }

    public static final void clearEffects() {
        effects.resetAllEffects();
    }

    public final void onSubmitFailed() {
        onScoreSubmitted(0, null, false);
    }

    public final void onSubmitted(int rank, String message) {
        onScoreSubmitted(rank, message, true);
    }

    // 8.8 fixed point multiply
    private static int fixedMul(int a, int b) {
        // Example: 384 × 512 >> 8 = 768, which is 1.5 × 2 = 3 in 8.8. The product has to fit in an
        // int.
        return a * b >> 8;
    }

    // 8.8 fixed point divide
    private static int fixedDiv(int a, int b) {
        // Example: (768 << 8) / 512 = 384, which is 3 / 2 = 1.5 in 8.8. b must be nonzero.
        return (a << 8) / b;
    }

    /**
     * Returns a value from 0 to bound − 1; bound must be positive.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    public final void onRankFailed() {
        showRank(-1);
    }

    public static final void endEffect(int effect) {
        Creature.resetEffect(effect);
    }

    public final void onRankLoaded(int rank) {
        showRank(rank);
    }

    public static void paintScrollingBackground(Graphics g) {
        GameCanvas.setFullClip(g);
        GameCanvas.drawScrollingBackground(g);
    }

    /**
     * Sets the title both in GameCanvas and in screenTitle, which screen 79 draws.
     */
    private static void setStatusText(char[] title) {
        GameCanvas.setTitleText(title);
        screenTitle = title;
    }

    private static void attachEffect(Creature fighter, int effect, int count) {
        effects.drawBurst(fighter, effect, count);
    }

    public static final int spawnEffect(Creature fighter, int effect, int count) {
        return effects.placeEffect(fighter, effect, count);
    }

    public static void paintGauge(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY) {
        paintGaugeStripes(g, x, y, width, height, offsetX, offsetY);
        paintFrame(g, x, y, width, height, 0);
    }

    private static void paintGaugeStripes(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY) {
        paintStripes(g, x, y, width, height, offsetX, offsetY, 30, 0, 0);
    }

    /**
     * Starts a campaign from level 0 with cleared counters and checkpoint.
     */
    private static void startNewCampaign() {
        resetCampaign();
        canvas.checkpointWins = 0;
        canvas.checkpointLosses = 0;
        canvas.checkpointScore = 0;
        currentLevel = 0;
        startLevel(false);
    }

    /**
     * Clears all campaign counters and per-move use counts, marks no level in progress, and saves.
     */
    private static void resetCampaign() {
        canvas.campaignWins = 0;
        canvas.campaignLosses = 0;
        canvas.lossesInRow = 0;
        canvas.lossesSinceCheckpoint = 0;
        canvas.totalScore = 0;
        canvas.progressFirst = 0;
        canvas.progressSecond = 0;
        canvas.progressThird = 0;
        canvas.progressFourth = 0;
        canvas.progressFifth = 0;
        canvas.lossCount = 0;
        canvas.totalSpecialHits = 0;
        canvas.campaignStreak = 0;
        currentLevel = -1;
        canvas.saveState();
    }

    /**
     * Defines the achievement list (menu 19): item 0 as its header and one locked item per
     * achievement. Their text ids step by 3 from 175, matching the three texts per achievement.
     */
    public static void buildAchievementsMenu(Creature menu) {
        menu.setNodeBox(0, 15, -2, -1);
        menu.setNodeInfo(87, 175, -1, 31, 1);
        menu.setNodeInfo(88, 178, -1, 31, 1);
        menu.setNodeInfo(89, 181, -1, 31, 1);
        menu.setNodeInfo(90, 184, -1, 31, 1);
        menu.setNodeInfo(91, 187, -1, 31, 1);
        menu.setNodeInfo(92, 190, -1, 31, 1);
        menu.setNodeInfo(93, 193, -1, 31, 1);
        menu.setNodeInfo(94, 196, -1, 31, 1);
        menu.setNodeInfo(95, 199, -1, 31, 1);
        menu.setNodeInfo(96, 202, -1, 31, 1);
        menu.setNodeInfo(97, 205, -1, 31, 1);
        menu.setNodeInfo(98, 208, -1, 31, 1);
        menu.setNodeInfo(99, 211, -1, 31, 1);
        menu.setNodeInfo(100, 214, -1, 31, 1);
        menu.setNodeInfo(101, 217, -1, 31, 1);
        menu.setNodeInfo(103, 220, -1, 31, 1);
        menu.setNodeInfo(104, 223, -1, 31, 1);
        menu.setNodeInfo(105, 226, -1, 31, 1);
        menu.setNodeInfo(106, 229, -1, 31, 1);
        menu.setNodeInfo(107, 232, -1, 31, 1);
        menu.setNodeInfo(108, 235, -1, 31, 1);
        menu.setNodeInfo(109, 238, -1, 31, 1);
        menu.setNodeInfo(110, 241, -1, 31, 1);
        menu.setNodeInfo(111, 244, -1, 31, 1);
        menu.setNodeInfo(112, 247, -1, 31, 1);
        menu.setNodeInfo(113, 250, -1, 31, 1);
        menu.setNodeInfo(124, 253, -1, 31, 1);
        menu.linkNode(19, 388, 6);
        menu.addEdge(0);
        menu.addEdge(87);
        menu.addEdge(88);
        menu.addEdge(89);
        menu.addEdge(90);
        menu.addEdge(91);
        menu.addEdge(92);
        menu.addEdge(93);
        menu.addEdge(94);
        menu.addEdge(95);
        menu.addEdge(96);
        menu.addEdge(97);
        menu.addEdge(98);
        menu.addEdge(99);
        menu.addEdge(100);
        menu.addEdge(101);
        menu.addEdge(103);
        menu.addEdge(104);
        menu.addEdge(105);
        menu.addEdge(106);
        menu.addEdge(107);
        menu.addEdge(108);
        menu.addEdge(109);
        menu.addEdge(110);
        menu.addEdge(111);
        menu.addEdge(112);
        menu.addEdge(113);
        menu.addEdge(124);
    }

    /**
     * Starts the tutorial at step −1 with hint 256, power gain off, and the opponent set to amount
     * 10 and accuracy 100.
     */
    public static void startTutorial() {
        GameCanvas.setFont(1, 2);
        showTutorialHint(-1, GameCanvas.texts[256], 0);
        GameCanvas.instance.powerRate = 0;
        GameCanvas.instance.opponentSide.countdown = 10;
        GameCanvas.instance.opponentSide.nextState = 100;
    }

    /**
     * Remembers the current screen in lastScreenId and switches to hint screen 17.
     */
    private static void showHint() {
        GameCanvas.instance.lastScreenId = GameCanvas.instance.screenId;
        GameCanvas.instance.setScreen(17);
    }

    public static void loadTutorialImages() {
        Creature.reloadImage(0);
        Creature.loadImageSheet(45, "fg");
        Creature.loadImageSheet(49, "fy");
    }

    public static void loadVictoryImage() {
        Creature.reloadImage(46);
    }

    /**
     * Switches the global font to set 1, with image 49 as its glyphs. Callers that draw other text
     * afterward need their own setFont.
     */
    private static void selectFontSet1() {
        GameCanvas.fontImage = Creature.getImage(49);
        GameCanvas.glyphWidths = GameCanvas.allGlyphWidths[1];
        GameCanvas.fontCharset = GameCanvas.fontCharsets[1];
        GameCanvas.glyphOffsets = GameCanvas.allGlyphOffsets[1];
        GameCanvas.glyphHeight = fontHeights[1];
    }

    public static void collectGarbage() {
        System.gc();
    }
}
