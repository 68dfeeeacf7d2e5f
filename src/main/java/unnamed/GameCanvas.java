/*
 * Drives the game from one Canvas. keyPressed and keyReleased only record the latest raw key and
 * whether it is still held. updateLogic reads that each call, turns it into a key code with a
 * repeat count, runs the case for screenId and leaves fields that paint later draws. A screen
 * change made through setScreenState lands in pendingScreen and takes effect when the next
 * updateLogic copies it into screenId. Text goes through one bitmap font chosen by setFont, drawn
 * directly or after wrapTextLines splits it into the wrappedLines buffers. Saved progress is one
 * record-store record; saveState writes it and loading screen 20 reads it back in the same byte
 * order.
 */
package unnamed;

import com.iplay.pillowfight.Pillowfight;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen canvas that runs the game as a screen state machine. updateLogic advances one tick
 * and paint draws one frame, both switching on screenId. Ids without a case here go to
 * GameScreens.handleScreenInput and GameScreens.paintScreen. Most state is static and the
 * constructor stores itself in instance. That means one canvas at a time, and static helpers
 * such as drawTextLine need it built first.
 */
public final class GameCanvas extends Canvas {
    // key sequence entered after '#' to enable the debug keys
    public static final int[] keyCodes;
    /**
     * Glyph widths for every font, indexed by font, then character range, then offset within the
     * range. setFont copies the current font's slice into glyphWidths, so the drawing code never
     * indexes by font itself.
     */
    public static byte[][][] allGlyphWidths;
    /**
     * Horizontal position of each glyph inside its font strip image, indexed like allGlyphWidths.
     * setFont copies the current font's slice into glyphOffsets.
     */
    public static short[][][] allGlyphOffsets;
    /**
     * Pixel width of each glyph of the current font, indexed [range][offset]. Text advances by
     * this width plus a 1 px gap, both in drawText and in measureWidth.
     */
    public static byte[][] glyphWidths;
    /**
     * Strip image of the current font. Each character range occupies one row of glyphHeight
     * pixels, which is why drawing subtracts range * glyphHeight from the source y.
     */
    public static Image fontImage;
    /**
     * Rows of four shorts giving x, y, width and height of a region inside a sprite sheet,
     * consumed by drawImageClipped. Loaded during screen 20 before any screen draws soft keys.
     */
    public static short[][] frameTable;
    /**
     * One formatting byte per menuItems line, built by setTitleMenu. Bit 1 selects font 0, bit 2
     * font 1, bit 4 colour 8, bit 8 colour 2, and bits 16, 32 and 64 select left, right and centre
     * alignment.
     */
    public static byte[] menuFlags;
    /**
     * Earned achievements as a 64-bit set. hasAchievements tests it, and the save record stores it
     * as eight bytes with the low byte first.
     */
    public static long achievementBits;
    /**
     * Raw key code that raises the back flag in updateLogic. Despite the name, that flag confirms
     * screens 5, 15, 18 and 122.
     */
    public static int keyBack;
    public static boolean loaded = false;
    public static boolean chainedSubmit;
    /**
     * Last canvas constructed. Static helpers such as drawTextLine, opponentIndex and drawMenuList
     * reach the instance fields through it, so it must be set before any of them runs.
     */
    public static GameCanvas instance;
    /**
     * Localized strings indexed by text id. loadPalettes fills it from a URL built from
     * GameScreens.languageIndex, so it stays unloaded until a language is known.
     */
    public static char[][] texts;
    public static short[][] glyphOffsets;
    /**
     * Heading drawn at the top of the scrolling text screen 23 by drawMenuList.
     */
    public static char[] titleText;
    /**
     * Set when the demo-mode app property equals "Y". It then opens levels up to 3 in
     * resetSaveState, skips updateLevelMenu at start-up and routes the results confirm to
     * onHideNotify.
     */
    public static boolean demoMode;
    public static int keyRight;
    /**
     * Pending unlock notices, one bit each. The lowest set bit is shown first through texts[175 +
     * index * 3 + 1] and [+ 2], and screen 18 clears that bit on each confirm.
     */
    public static long unlockBits;
    /**
     * Extra text pages for the help screens. The right key on screen 23 drops them and calls
     * collectGarbage.
     */
    public static char[][] titleTextPages;
    /**
     * Start character of each range of the current font. charToIndex picks the last start not
     * above a character, and charIndex subtracts that start to get the glyph offset.
     */
    public static char[] fontCharset;
    public static char[][] menuItems;
    public static int[] damageFactors;
    public static char[][] fontCharsets;
    public static int[] levelCosts;
    public static int frameCounter;
    public static int[] powerFactors;
    /**
     * High-score table as five pairs: records[slot * 2] is an offset added to text id 367 for the
     * entry's label, and records[slot * 2 + 1] is the score. Scores are kept in descending order
     * by insertHighScore.
     */
    public static int[] records;
    /**
     * Toggled by the debug key 42. While true, paint writes a label in the system font over every
     * frame.
     */
    public static boolean showDeleteRms;
    /**
     * Zero until paint case 0 reads the canvas size. Screen 0 in updateLogic waits for both
     * dimensions to be non-zero before starting to load.
     */
    public static int screenWidth;
    /**
     * While false, updateLogic maps the codes -1..-5 onto number keys and treats key 53 as back as
     * well.
     */
    public static boolean softKeysMapped;
    public static int centerX;
    /**
     * Set by hideNotify and read once by the next updateLogic as backPressed, which then clears
     * it. showNotify also clears it, so it only fires when a tick runs between hide and show.
     */
    public static boolean wasHidden;
    /**
     * Four fifths of the screen width. It serves as the wrap width for several texts and as the
     * width of the loading bars.
     */
    public static int rightX;
    public static int rightEdge;
    /**
     * One sixteenth of the screen width, used as a side margin for wrapped unlock texts and the
     * right-hand menu column.
     */
    public static int margin;
    public static int screenHeight;
    public static int centerY;
    public static boolean languageSet;
    /**
     * Round countdown in ticks. startRound sets 1080, or 540 in mode 6. Screen 60 counts it down
     * only outside hit pauses, and screen 7 delays its animations by 6 ticks when it ran out.
     */
    public static int timer;
    /**
     * Zero for the first round of a match. startRound sends that round through intro screen 110
     * and later rounds straight to screen 6.
     */
    public static int roundNumber;
    /**
     * Opponent chosen from the menu. It indexes opponentLetters, the stat texts from 67 +
     * selectedIndex * 5, and the mode 5 damage doubling in computeDamage.
     */
    public static int selectedIndex;
    /**
     * Colour and font in effect while drawMenuList walks the lines. Both persist from one line to
     * the next until a line's flags change them.
     */
    public static int menuColor;
    public static int menuFont;
    /**
     * Vertical step between text lines. setFont sets it to 11 for each of the three fonts.
     */
    public static int lineHeight;
    public static int lineHeightAlt;
    /**
     * Height of one glyph row in the font strip, taken from GameScreens.fontHeights by setFont.
     */
    public static int glyphHeight;
    /**
     * Current font, 0..2. setFont with font -1 keeps it.
     */
    public static int fontIndex;
    /**
     * When not -1, startLevelPlay uses it once as the arena choice instead of
     * GameScreens.pickArena, then resets it.
     */
    public static int presetChoice;
    /**
     * Arena choice for the current match. Screen 21 uses it to pick the order in which images 12
     * and 43 are reloaded.
     */
    public static int choiceResult;
    /**
     * Round wins packed per side. The low nibble is the player's and the high nibble the
     * opponent's. A nibble reaching 2 sets bit 0x02 or 0x20, which screen 7 takes as the end of
     * the match.
     */
    public static int roundWins;
    /**
     * Outcome of the last match: -1 while it runs, 0 when the player won, 1 when the player lost.
     * It picks the results title and the route finishResults takes.
     */
    public static int actionResult;
    public static int roundLoser;
    public static int scrollOffset;
    /**
     * Current music track.
     */
    public static int musicTrack;
    /**
     * Slot of the score just placed by insertHighScore, or -1. Screen 107 highlights that slot and
     * dims the others.
     */
    public static int insertIndex;
    /**
     * Loading-bar state. loadingBase steps are drawn filled from the start, and loadingSteps
     * divides the inner bar width into steps.
     */
    public static int loadingBase;
    public static int loadingSteps;
    /**
     * Number of lines in menuItems, at most 120.
     */
    public static int menuCount;
    /**
     * Index of the first visible line on screen 23.
     */
    public static int menuCursor;
    /**
     * Number of lines that fit between the menu top and the bottom margin, computed by
     * setTitleMenu.
     */
    public static int visibleCount;
    /**
     * Text of the frame-rate display. Screen 20 writes its six-character label, and paint writes
     * four digits from index 5.
     */
    private char[] keyBuffer;
    /**
     * True from keyPressed until keyReleased. While false, updateLogic sees no key (-1000), so a
     * held key repeats every tick while a released one stops at once.
     */
    private boolean keyPressedFlag;
    private int pressedKey;
    /**
     * Raw code of the last pressed key, or -1000 for none.
     */
    private int lastAction;
    public int bonusPoints;
    /**
     * Curtain parameter for paintCurtain. Screen 6 counts it down to 0, screen 7 counts it up to
     * 5, and startRound sets it to 5.
     */
    public int shakeTimer;
    /**
     * Effect handle spawned while the opponent plays move 61, or -1.
     */
    public int pendingEffect;
    public int checkpointScore;
    public int totalScore;
    public int tutorialStep;
    public int lossCount;
    public int cumulativeScore;
    public int matchScore;
    public int matchWins;
    public int sessionLosses;
    public int tutorialCounter;
    public int campaignStreak;
    public int otherModesStreak;
    public int tutorialDelay;
    public int checkpointDifficulty;
    public int comboCount;
    public int bestCombo;
    public int campaignStrikes;
    public int totalPunchAttempts;
    public int totalPunchHits;
    public int totalKickAttempts;
    public int totalKickHits;
    public int totalSpecialAttempts;
    public int totalSpecialHits;
    public int survivalScore;
    public byte campaignWins;
    /**
     * File letter of each opponent, indexed by selectedIndex, used to load the opponent sprite in
     * screen 21.
     */
    public char[] opponentLetters;
    /**
     * Three wrap buffers of up to 32 lines. wrapTextLines stores a freshly sized array per line,
     * so the 30-char inner arrays allocated here only serve until they are replaced.
     */
    public char[][][] wrappedLines;
    /**
     * Catalog URL read from an app property on start-up. It is left null on platforms whose name
     * starts with one excluded prefix.
     */
    public String serverUrl;
    /**
     * Fighter pair, with the player at index 0 and the opponent at index 1. paintGame draws them
     * starting from Creature.firstDrawn.
     */
    public Creature[] fighters;
    public Pillowfight midlet;
    /**
     * Creature object used as the menu tree. moveCursor turns keys into action ids, and enqueue,
     * popHistory and setState move between nodes.
     */
    public Creature menuTree;
    public byte campaignLosses;
    /**
     * Number of lines currently held in each wrappedLines buffer.
     */
    public int[] lineCounts;
    /**
     * Holds the full-screen image of screen 3 and loads level data for both fighters in screen 21.
     */
    public Creature screenSprites;
    /**
     * Staging buffer for the save record, written by saveState and filled by getRecord on load.
     */
    public byte[] saveBuffer;
    public byte lossesInRow;
    public int[] lineWidths;
    public boolean resumeCampaign;
    /**
     * Screen whose case runs this tick. updateLogic copies it from pendingScreen at the start of
     * each tick, and paint reads it.
     */
    public int screenId;
    public Creature playerSide;
    public char[] nameBuffer;
    public byte lossesSinceCheckpoint;
    public boolean helpVisible;
    /**
     * Screen requested by the last setScreenState call. It takes effect at the start of the next
     * tick.
     */
    public int pendingScreen;
    public Creature opponentSide;
    public byte checkpointWins;
    /**
     * Toggled by debug key 55. While on, computeDamage returns 0 and keys 7 and 9 end a fighter's
     * health in keyPressed.
     */
    public boolean cheatsOn;
    /**
     * Per-screen step counter. Its meaning depends on the screen: title countdown on screen 1,
     * splash index on screen 3, fight phase on screens 6 and 7, and bar progress on the loading
     * screens.
     */
    public int subState;
    public byte checkpointLosses;
    /**
     * Toggled by debug key 57. While on, key 1 fills the player's comboScore to 100 and key 3
     * empties it.
     */
    public boolean infiniteAmmo;
    /**
     * Toggled by debug key 48. While true, screen 60 stops counting the round timer down.
     */
    public boolean muted;
    public int powerRate;
    /**
     * Match mode number. The code branches on modes 0, 1, 2, 3, 5, 6, 7 and 8.
     */
    public int gameMode;
    public boolean fullHealthWin;
    /**
     * Screen and frameTicks saved by pauseGame. Action 4 restores them when the pause menu
     * resumes.
     */
    public int lastScreenId;
    public boolean roundMarked;
    public int lastSubState;
    /**
     * Ticks since the current screen was entered. setScreen zeroes it, and the end of updateLogic
     * adds one, so slide-in animations and thresholds count from screen entry.
     */
    public int frameTicks;
    public boolean roundChecked;
    /**
     * Slow-motion factor handed to the fighters as speedCounter. updateCounters lowers it back
     * toward 1 after loopDelay runs out.
     */
    public int slowFactor;
    public boolean visibleFlag;
    public int loopDelay;
    /**
     * Visibility bookkeeping. hideNotify acts only while visibleFlag is true and sets hidden, and
     * showNotify acts only while hidden is true, so each reacts once per transition.
     */
    public boolean hidden;
    /**
     * Consecutive ticks the current key has been held: 0 with no key, 1 on the first tick of a
     * press. Most actions require 1 so a held key does not repeat them.
     */
    public int commandRepeat;
    /**
     * On the title screen, makes the first key press only dismiss the intro text. showNotify sets
     * it on screen 20, or on screen 1 at node 1.
     */
    public boolean introPending;
    /**
     * In screen 60, marks that playerAction must be applied to playerSide at the end of the tick.
     */
    public boolean roundEnded;
    public boolean powerReady;
    public boolean playerWasHit;
    /**
     * Set when the record store reports it is full. saveState then stops writing, and start-up
     * shows text 387 on screen 122.
     */
    public boolean saveFailed;
    /**
     * Progress through the debug sequence: 0 idle, 1..3 matching keyCodes, 4 waiting for a debug
     * key.
     */
    public int menuStep;
    /**
     * Hit-pause ticks. While positive, the round timer and fightTicks do not count, and paintGame
     * draws the transition instead of the background.
     */
    public int pauseTimer;
    public int nameBufferLength;
    public int pendingChoice;
    public int returnScreen;
    public int knockoutStreak;
    public int exhibitionKnockouts;
    public int fullHealthRounds;
    public int unsentScore;
    public int unsentReward;
    public int unsentSurvivalScore;
    /**
     * Per-match attempt and hit counters. commitRoundStats adds them to lifetime totals in mode 2
     * and zeroes them.
     */
    public int punchAttempts;
    public int punchHits;
    public int kickAttempts;
    public int kickHits;
    public int specialAttempts;
    public int specialHits;
    /**
     * Match totals for the results screen. Health and time are summed per round, and roundTotal
     * divides health into a per-round percentage.
     */
    public int healthTotal;
    public int timeTotal;
    public int roundTotal;
    public int progressFirst;
    public int progressSecond;
    public int progressThird;
    public int progressFourth;
    public int progressFifth;
    public int bestStreak;
    public int survivalPoints;
    public int survivalWins;
    /**
     * Mode 3 fight length in ticks, counted by screen 60 outside hit pauses. bestFightTicks -1
     * means no best yet.
     */
    public int fightTicks;
    public int fightTicksTotal;
    public int bestFightTicks;
    /**
     * Move id for playerSide chosen during a screen 60 tick and applied when roundEnded is set.
     */
    public int playerAction;

    static {
        // The right soft key raises rightKeyPressed on its first tick only, while keyBack raises
        // back on every tick it is held.
        keyBack = -6;
        keyRight = -7;
        // As MIDP key codes these are number keys 2, 0 and 0, matched one per step while menuStep
        // is 1..3.
        keyCodes = new int[]{50, 48, 48};
        showDeleteRms = false;
        softKeysMapped = false;
        wasHidden = false;
        // setFont resets these to the same values for each of the three fonts.
        lineHeight = 11;
        lineHeightAlt = 12;
        fontImage = null;
        glyphOffsets = null;
        glyphWidths = null;
        fontCharset = null;
        glyphHeight = 0;
        fontIndex = 0;
        // Range start characters per font: fonts 0 and 1 have four ranges, font 2 has one. Example
        // in font 0: 'a' (97) is at least 'F' (70) but below 'l' (108), so it is range 1 with
        // glyph offset 97 - 70 = 27.
        fontCharsets = new char[][]{{'!', 'F', 'l', '\u00cd'}, {'!', 'F', 'l', '\u00cd'}, {'!'}};
        // A value of -1 in presetChoice, choiceResult, actionResult and roundLoser means nothing
        // chosen or decided yet.
        presetChoice = -1;
        choiceResult = -1;
        roundWins = 0;
        actionResult = -1;
        roundLoser = -1;
        // These three tables are indexed by skinIndex, so ids must stay in 0..4. levelCosts adds
        // (5 - cost) * 2 to the damage and stamina the player loses, so id 3 with cost 1 loses 8
        // extra. powerFactors adds (factor - 2) * 5 to special damage and power gained, so id 2
        // gets +15 and id 3 gets -5.
        damageFactors = new int[]{2, 3, 1, 5, 4};
        levelCosts = new int[]{5, 2, 2, 1, 3};
        powerFactors = new int[]{2, 4, 5, 1, 4};
        // Current music track. startLevelPlay advances it with Creature.cycleIndex before each
        // match.
        musicTrack = 2;
        languageSet = false;
        insertIndex = -1;
    }

    /**
     * Switches screen on the next tick and restarts frameTicks at 0. The rest of the current tick
     * keeps running the old case.
     */
    public final void setScreen(int screen) {
        setScreenState(screen, true, false);
    }

    /**
     * With reset false, frameTicks keeps counting across the change, as startRound does when going
     * to screen 6.
     */
    public final void setScreenWithReset(int screen, boolean reset) {
        setScreenState(screen, reset, false);
    }

    /**
     * Wraps into buffer 0 and returns the line count.
     */
    public final int wrapText(char[] text, int maxWidth) {
        return wrapTextLines(text, maxWidth, 0);
    }

    /**
     * Draws the first length chars with the current font and returns the width measureWidth gives,
     * which includes a 1 px gap after every glyph. Anchor bits follow Graphics: 1 centres and 8
     * right-aligns horizontally, and 2 centres and 32 bottom-aligns vertically. length is capped
     * at text.length.
     */
    public final int drawText(Graphics g, char[] text, int length, int x, int y, int anchor) {
        if (length >= text.length) {
            length = text.length;
        }

        // The returned width counts a trailing gap, so right-aligned text ends one pixel before x.
        int visualWidth = measureWidth(text, length);
        int xStart = alignHorizontal(x, visualWidth, anchor);
        int drawY = alignVertical(y, anchor);

        for (int i = 0; i < length; i++) {
            char c = text[i];
            // the character's range inside the current font
            int rangeIndex = charToIndex(c);
            // Any negative index other than -256 takes the 5 px branch below. That includes a
            // character under the font's first range start, because charToIndex then falls back to
            // range 0.
            int charIdx = charIndex(c, rangeIndex);

            if (charIdx != -256) {
                if (charIdx >= 0) {
                    // Each glyph is drawn by clipping to its cell and drawing the whole strip
                    // shifted so the wanted glyph lands in that cell. The strip moves left by the
                    // glyph's offset and up by its range row.
                    int srcX = xStart - glyphOffsets[rangeIndex][charIdx];
                    byte charWidth = glyphWidths[rangeIndex][charIdx];
                    int srcY = drawY - 1 - rangeIndex * glyphHeight;

                    // The clip starts one pixel above drawY, matching the row shift applied to
                    // srcY.
                    g.setClip(xStart, drawY - 1, charWidth, glyphHeight);
                    g.drawImage(fontImage, srcX, srcY, 0);

                    // This advance matches the width measureWidth counts per glyph, so the total
                    // equals visualWidth.
                    xStart += charWidth + 1;
                } else {
                    // non-breaking space
                    xStart += 5;
                }
            } else {
                // invisible break character
                xStart += 0;
            }
        }
        return visualWidth;
    }

    /**
     * Word-wraps text into wrappedLines[lineIndex] and stores the count in lineCounts[lineIndex].
     * Widths are measured with the font set by the last setFont. lineIndex must be 0..2, and at
     * most 32 lines fit. lineWidth holds the finished words on the current line, and
     * wordPixelWidth holds the word being read, including its trailing break char. Empty text
     * gives 0 lines. Example with 3 px glyphs (4 with the gap), maxWidth 14 and "ab cd": "ab "
     * reaches 13, then "c" makes 4 + 13 > 14. So "ab " becomes line 0, and the last character
     * flushes "cd" as line 1.
     */
    public final int wrapTextLines(char[] text, int maxWidth, int lineIndex) {
        int lineWidth = 0;
        int segmentStart = 0;
        int nextLineIndex = 0;
        int wordStart = 0;
        // Stores the width limit used for this buffer.
        lineWidths[lineIndex] = maxWidth;
        int len = text.length;
        int wordPixelWidth = 0;

        for (int i = 0; i < len; i++) {
            char c = text[i];
            int fontIdx = charToIndex(c);
            int tableIdx = charIndex(c, fontIdx);
            int charWidth;

            if (tableIdx != -256) {
                if (tableIdx < 0) {
                    // A no-break space counts 5 px here, as in drawText and measureWidth.
                    charWidth = 5;
                } else {
                    try {
                        // An index beyond the width table counts as zero width instead of stopping
                        // the wrap.
                        charWidth = 1 + glyphWidths[fontIdx][tableIdx];
                    } catch (Exception e) {
                        charWidth = 0;
                    }
                }
            } else {
                charWidth = 0;
            }

            // Break characters, where a finished word may end and the next may start a new line.
            boolean isSpace = c == ' ' || c == '\u0082' || c == '\u200b';

            wordPixelWidth += charWidth;

            // A no-break space never ends a word or forces a break, so its width stays part of the
            // current word.
            if (c != '\u00a0') {
                if (wordPixelWidth > maxWidth) {
                    // word alone is wider than a line
                    if (segmentStart != wordStart) {
                        // The finished words go out first. The minus one drops the break character
                        // that ended them.
                        int size = wordStart - segmentStart - 1;
                        char[] segment = new char[size];
                        System.arraycopy(text, segmentStart, segment, 0, size);
                        wrappedLines[lineIndex][nextLineIndex] = segment;
                        nextLineIndex++;
                    }
                    // The overlong word is cut before character i. That character starts both a
                    // new word and a new segment, and wordPixelWidth restarts with its width.
                    int size = i - wordStart;
                    char[] segment = new char[size];
                    System.arraycopy(text, wordStart, segment, 0, size);
                    wordStart = i;
                    wrappedLines[lineIndex][nextLineIndex] = segment;
                    wordPixelWidth = charWidth;
                    segmentStart = i;
                    nextLineIndex++;
                } else if (wordPixelWidth + lineWidth > maxWidth) {
                    // next word does not fit on this line
                    int size = wordStart - segmentStart;
                    char[] segment = new char[size];
                    System.arraycopy(text, segmentStart, segment, 0, size);
                    wrappedLines[lineIndex][nextLineIndex] = segment;
                    nextLineIndex++;
                    lineWidth = 0;
                    segmentStart = wordStart;
                } else if (isSpace) {
                    // The word plus its break character fits, so it joins the line and the next
                    // word starts after the break.
                    lineWidth += wordPixelWidth;
                    wordPixelWidth = 0;
                    wordStart = i + 1;
                }
            }

            // This runs even when the final character just forced a break, so the tail from
            // segmentStart is always emitted.
            if (i == len - 1) {
                int size = i - segmentStart + 1;
                char[] buffer = new char[size];
                System.arraycopy(text, segmentStart, buffer, 0, size);
                wrappedLines[lineIndex][nextLineIndex] = buffer;
                nextLineIndex++;
            }
        }

        lineCounts[lineIndex] = nextLineIndex;
        return nextLineIndex;
    }

    /**
     * Draws the frame for screenId from state that updateLogic prepared. Cases -28 and 26 draw
     * nothing of their own. After any screen, the frame rate is drawn when helpVisible is set and
     * the delete label when showDeleteRms is set.
     */
    public final void paint(Graphics g) {
        switch (screenId) {
            case -28:
            case 26:
                break;
            case 0:
                // The line lies outside the 1x1 clip, so nothing shows. The useful work is reading
                // the canvas size, which screen 0 in updateLogic waits for.
                g.setClip(0, 0, 1, 1);
                g.drawLine(2, 2, 2, 3);
                screenWidth = getWidth();
                screenHeight = getHeight();
                // Layout values derived once. Example with a 176 px wide screen: centerX 88,
                // rightX 176 * 4 / 5 = 140, rightEdge 167 and margin 11.
                centerX = screenWidth >> 1;
                centerY = screenHeight >> 1;
                rightX = screenWidth * 4 / 5;
                rightEdge = screenWidth * 19 / 20;
                margin = screenWidth >> 4;
                break;
            case 1: {
                int menuHeight;
                if (menuTree.currentNode != 1) {
                    // Node 1 places its menu lower than the other nodes.
                    menuHeight = 30;
                } else {
                    menuHeight = 40;
                }
                menuTree.drawActors(g, menuHeight, -1);
                drawSoftKeys(g, 1, -1);
                if (menuTree.currentNode == 1) {
                    drawSoftKeys(g, -1, 2);
                    setFont(0, 8);
                    // Leaves room for four text lines above the bottom edge, 44 px at lineHeight
                    // 11.
                    int textY = screenHeight - ((lineHeight << 2) + 0 * lineHeight);
                    if (!introPending) {
                        drawLines(g, textY, 0, 17);
                        int timerDisplayY = textY + lineCounts[0] * lineHeight;
                        // subState counts up to 120 on screen 1. Example: subState 12 gives 1 +
                        // 108 / 12 = 10, and subState 119 gives 1. Any result outside 1..10 is
                        // shown as 1.
                        int timeLeft = 1 + (120 - subState) / 12;
                        if (timeLeft > 10 || timeLeft < 1) {
                            timeLeft = 1;
                        }
                        drawTextLine(g, ("" + timeLeft).toCharArray(), centerX, timerDisplayY, 17);
                        drawLines(g, timerDisplayY + lineHeight, 1, 17);
                        break;
                    }
                    // During the intro, buffer 2 is drawn instead, holding texts[383] as wrapped
                    // by loadSettingsRow.
                    drawLines(g, textY, 2, 17);
                    break;
                }
                if (menuTree.currentNode == 4) {
                    drawSoftKeys(g, -1, 2);
                }
                break;
            }
            case 3: {
                // 16777215 is 0xFFFFFF, so the splash screens start from white.
                clearScreen(g, 16777215);
                int anchor;
                Image img;
                int imgX;
                int imgY;
                // The third splash is anchored top-centre (17) over stripes, and the first two are
                // centred on the screen (3).
                if (subState == 2) {
                    anchor = 17;
                    GameScreens.paintStripes(g, 0, 0, screenWidth, screenHeight, centerX, 0, 35, 1, 0);
                    img = screenSprites.image;
                    imgX = centerX;
                    imgY = 0;
                } else {
                    anchor = 3;
                    img = screenSprites.image;
                    imgX = centerX;
                    imgY = centerY;
                }
                setFullClip(g);
                // With no image loaded yet, only a 1 px dot is drawn at the anchor point.
                if (img == null) {
                    g.fillRect(imgX, imgY, 1, 1);
                } else {
                    g.drawImage(img, imgX, imgY, anchor);
                }
                setFont(0, 8);
                g.setColor(16777215);
                // A white band sits behind the wrapped lines, starting one lineHeight above where
                // the lines would end at the bottom.
                g.fillRect(0, screenHeight - (lineCounts[0] + 1) * lineHeight, screenWidth, lineCounts[0] * lineHeight);
                drawLines(g, screenHeight - (lineCounts[0] + 1) * lineHeight, 0, 17);
                break;
            }
            case 4:
            case 9: {
                int rightX;
                // Nodes 19, 17 and 16 pass a right column position, and the other nodes pass -1.
                if (menuTree.currentNode != 19 && menuTree.currentNode != 17 && menuTree.currentNode != 16) {
                    rightX = -1;
                } else {
                    rightX = screenWidth - margin + 0;
                }
                menuTree.drawActors(g, 35, rightX);
                if (menuTree.currentNode == 21) {
                    setFont(1, 2);
                    // Lifts the text block above the bottom by its own height plus the height
                    // stored in frameTable[1][2].
                    drawLines(g, screenHeight - (lineHeight * lineCounts[0] + frameTable[1][2]), 0, 17);
                }
                // A true return means GameScreens has drawn the soft keys for this node.
                if (!GameScreens.paintMenuSoftKeys(g)) {
                    int leftKey;
                    // itemInfo holds four values per menu item. When the fourth value of the
                    // selected item is 1, the left soft key is hidden.
                    if (menuTree.itemInfo[menuTree.getEdge(menuTree.currentNode, menuTree.cursor) * 4 + 3] == 1) {
                        leftKey = -1;
                    } else {
                        leftKey = 1;
                    }
                    drawSoftKeys(g, leftKey, 2);
                }
                break;
            }
            case 5: {
                drawStatsPanel(g);
                int rightKey;
                if (!resumeCampaign) {
                    rightKey = 2;
                } else {
                    rightKey = -1;
                }
                drawSoftKeys(g, 1, rightKey);
                break;
            }
            case 6:
                paintGame(g);
                GameScreens.paintLabel(g);
                GameScreens.paintCurtain(g, shakeTimer);
                break;
            case 7:
                paintGame(g);
                GameScreens.paintRoundLabel(g);
                GameScreens.paintCurtain(g, shakeTimer);
                break;
            case 8:
                paintGame(g);
                menuTree.drawList(g, centerX, 25);
                drawSoftKeys(g, 1, 2);
                if (pendingScreen == 60) {
                    setFont(1, 2);
                }
                break;
            case 15:
                // Modes 0 and 2 use the full results table below. Mode 3 shows scores, mode 5 a
                // result header, and other modes only the soft key.
                if (gameMode != 0 && gameMode != 2) {
                    if (gameMode != 3) {
                        if (gameMode == 5) {
                            GameScreens.paintResultHeader(g);
                        }
                    } else {
                        GameScreens.paintScores(g);
                    }
                } else {
                    clearScreen(g, 10539263);
                    g.setColor(14216447);
                    GameScreens.paintSpinner(g, centerX, centerY, 60, frameTicks);
                    // The header slides down 8 px per tick from -30 and stops at 5, reached on the
                    // fifth tick.
                    int y = -30 + frameTicks * 8;
                    if (y > 5) {
                        y = 5;
                    }
                    setFullClip(g);
                    drawScoreboard(g, y, 11);
                    setFont(0, 8);
                    int titleId;
                    if (actionResult != 0) {
                        // Text 288 heads a lost match and 289 a won one.
                        titleId = 288;
                    } else {
                        titleId = 289;
                    }
                    drawTextLine(g, texts[titleId], centerX, y + 1, 17);
                    setFont(0, 2);

                    // panels slide in from the left one after another
                    int rowCount = GameScreens.barPositions.length;
                    for (int i = 0; i < rowCount; i++) {
                        // Row i starts (i + 2) * 64 px left of the screen and moves right 32 px
                        // per tick, stopping at 81% of the width. Example: row 0 reaches x 0 at
                        // tick 4.
                        int xOffset = -(i + 2 << 6) + (frameTicks << 5);
                        if (xOffset > screenWidth * 81 / 100) {
                            xOffset = screenWidth * 81 / 100;
                        }
                        GameScreens.paintBars(g, xOffset, GameScreens.barPositions[i] * screenHeight / 100, 0, true);
                    }

                    // Each row appears once frameTicks passes its own threshold, two ticks after
                    // the previous row.
                    if (frameTicks > 16 && gameMode != 5) {
                        int val = 0;
                        char valC = ' ';
                        // Mode 2 shows campaignStreak and modes 0 and 3 show otherModesStreak, both
                        // of which go negative after losses. The magnitude is drawn with the first
                        // char of texts[356] when positive or texts[357] when negative. Zero gets a
                        // blank.
                        if (gameMode != 2) {
                            if (gameMode == 0 || gameMode == 3) {
                                val = otherModesStreak;
                            }
                        } else {
                            val = campaignStreak;
                        }
                        if (val > 0) {
                            valC = texts[356][0];
                        } else if (val < 0) {
                            val *= -1;
                            valC = texts[357][0];
                        }
                        drawRow(g, GameScreens.barPositions[0] * screenHeight / 100, texts[305], null,
                                (" " + val + "" + valC).toCharArray());
                    }

                    int hitPercent = 0;
                    int total = punchAttempts + kickAttempts + specialAttempts;
                    // Without attempts, the percentage stays 0, which also avoids dividing by
                    // zero. Example: 6 hits in 8 attempts give 75%, shown as 750 points.
                    if (total > 0) {
                        hitPercent = (punchHits + kickHits + specialHits) * 100 / total;
                    }

                    // Points per row: hit percentage x10, punch hits x5, kick hits x5, special
                    // hits x100, health percentage x10, seconds x10. Every row scores 0 while
                    // matchScore is 0.
                    if (frameTicks > 18) {
                        drawRow(g, GameScreens.barPositions[1] * screenHeight / 100,
                                texts[160],
                                ("" + hitPercent + "%").toCharArray(),
                                ("" + hitPercent * (matchScore != 0 ? 10 : 0)).toCharArray());
                    }
                    if (frameTicks > 20) {
                        drawRow(g, GameScreens.barPositions[2] * screenHeight / 100,
                                texts[161],
                                ("" + punchHits).toCharArray(),
                                ("" + punchHits * (matchScore == 0 ? 0 : 5)).toCharArray());
                    }
                    if (frameTicks > 22) {
                        drawRow(g, GameScreens.barPositions[3] * screenHeight / 100,
                                texts[162],
                                ("" + kickHits).toCharArray(),
                                ("" + kickHits * (matchScore == 0 ? 0 : 5)).toCharArray());
                    }
                    if (frameTicks > 24) {
                        drawRow(g, GameScreens.barPositions[4] * screenHeight / 100,
                                texts[163],
                                ("" + specialHits).toCharArray(),
                                ("" + specialHits * (matchScore == 0 ? 0 : 100)).toCharArray());
                    }
                    if (frameTicks > 24 && gameMode != 5) {
                        // Average health left per round. roundTotal must be non-zero here.
                        // Example: two rounds with maxHealth 100 and healthTotal 150 give 75.
                        int healthPercent = healthTotal * 100 / (playerSide.maxHealth * roundTotal);
                        drawRow(g, GameScreens.barPositions[5] * screenHeight / 100,
                                texts[164],
                                ("" + healthPercent).toCharArray(),
                                ("" + healthPercent * (matchScore == 0 ? 0 : 10)).toCharArray());
                    }
                    if (frameTicks > 26 && gameMode != 5) {
                        // timeTotal is summed in ticks, and dividing by 12 gives the number shown.
                        int seconds = timeTotal / 12;
                        drawRow(g, GameScreens.barPositions[6] * screenHeight / 100,
                                texts[166],
                                ("" + seconds).toCharArray(),
                                ("" + seconds * (matchScore == 0 ? 0 : 10)).toCharArray());
                    }
                    if (frameTicks > 28) {
                        drawRow(g, GameScreens.barPositions[7] * screenHeight / 100,
                                texts[168],
                                null,
                                (" " + matchScore).toCharArray());
                    }
                }
                drawSoftKeys(g, 1, -1);
                break;
            case 16:
                clearScreen(g, 0);
                menuTree.drawActors(g, 35, -1);
                drawSoftKeys(g, 1, -1);
                break;
            case 18:
                GameScreens.paintLevelIntro(g);
                drawSoftKeys(g, 1, -1);
                break;
            case 20: {
                clearScreen(g, 10539263);
                // The bar sits at 95% of the screen height.
                int barY = screenHeight * 19 / 20;
                // Loading bar of screen 20. step is fillWidth / loadingSteps, so loadingSteps must
                // be non-zero. frameCounter -1 means loading is done, and the bar is drawn full.
                // Example with rightX 140: fill 136 and range 22 give 6 px per step.
                int barWidth = rightX;
                int fillWidth = barWidth - 2 - 2;
                int barHeight = screenHeight * 1 / 25;
                // Centres the bar: the subtraction runs before the shift.
                int barX = screenWidth - barWidth >> 1;
                g.setColor(15631909);
                g.fillRect(barX, barY, barWidth, barHeight);
                int step = fillWidth / loadingSteps;
                // The fill is inset by one pixel on the top and left and is two pixels shorter.
                // fillWidth is already 4 px narrower than the frame.
                barHeight -= 2;
                int baseWidth = loadingBase * step;
                barY++;
                barX++;
                if (frameCounter != -1) {
                    fillWidth = baseWidth + frameCounter * step;
                }
                g.setColor(16770360);
                g.fillRect(barX, barY, fillWidth, barHeight);
                break;
            }
            case 21:
            case 24:
            case 105:
            case 110: {
                clearScreen(g, 10539263);
                // Centres a 22 px band vertically, which the gauge and the title share.
                int textY = screenHeight - 22 >> 1;
                drawScoreboard(g, textY, 22);
                setFont(0, 2);
                int textWidth = drawTextLine(g, texts[355], centerX, textY, 17);
                Image image = Creature.images[47];
                if (image != null) {
                    // The right-anchored image (24) is placed at the text's left end and the
                    // left-anchored one (20) at its right end, so both sit just outside the text.
                    int leftX = centerX - (textWidth >> 1);
                    int rightX = centerX + (textWidth >> 1);
                    drawImageClipped(g, image, leftX, textY, frameTable[37], 24);
                    drawImageClipped(g, image, rightX, textY, frameTable[38], 20);
                }
                setFullClip(g);
                // The local rightX declared above shadows the field, so the class name is needed
                // here.
                int barWidth = GameCanvas.rightX;
                int barHeight = screenHeight * 1 / 25;
                int loadBarX = screenWidth - barWidth >> 1;
                int progressBarX = loadBarX + 1;
                // Same orange frame and yellow fill as screen 20, given here as RGB components.
                g.setColor(238, 134, 37);
                int barY = textY + 16;
                int progressBarY = barY + 1;
                g.fillRect(loadBarX, barY, barWidth, barHeight);
                int fillWidth = barWidth - 2 - 2;
                int step = fillWidth / loadingSteps;
                // The bar advances (loadingBase + subState) steps. subState -1, screen 110, and
                // progress past the inner width all draw it full.
                int progress = loadingBase * step + subState * step;
                barHeight -= 2;
                if (progress <= fillWidth && subState != -1 && screenId != 110) {
                    fillWidth = progress;
                }
                g.setColor(255, 229, 56);
                g.fillRect(progressBarX, progressBarY, fillWidth, barHeight);
                if (screenId == 110) {
                    setFont(0, 8);
                    drawLines(g, screenHeight - (lineCounts[0] + 1) * lineHeight, 0, 17);
                }
                break;
            }
            case 23:
                drawMenuList(g);
                drawSoftKeys(g, -1, 2);
                break;
            case 60:
                paintGame(g);
                drawSoftKeys(g, -1, 0);
                break;
            case 107: {
                clearScreen(g, 10539263);
                drawScoreboard(g, 5, 11);
                boolean highlighted = false;
                int yPos = 22;
                setFont(0, 2);
                drawTextLine(g, texts[24], centerX, 5, 17);
                int normalColor;
                // With a fresh entry present, the other rows use colour 8 and only the inserted
                // slot uses 2.
                if (insertIndex != -1) {
                    normalColor = 8;
                } else {
                    normalColor = 2;
                }
                setFont(1, normalColor);
                int slot = 0;
                // Five slots, each one lineHeight below the last, starting at y 22.
                while (slot < 5) {
                    // the newly inserted entry is highlighted
                    if (slot != insertIndex) {
                        if (highlighted) {
                            setFont(1, normalColor);
                            highlighted = false;
                        }
                    } else {
                        highlighted = true;
                        setFont(1, 2);
                    }
                    // 49 + slot is the character '1'..'5', drawn left-aligned as the rank.
                    drawChar(g, (char) (49 + slot), 5, yPos, 20);
                    drawTextLine(g, texts[367 + records[slot * 2 + 0]], centerX + 0, yPos, 17);
                    int charScore = records[slot * 2 + 1];
                    slot++;
                    // formatNumber writes the digits into positions 0..len-1 of nameBuffer, and
                    // only those digits are drawn, right-aligned 5 px from the edge. Example: 1250
                    // fills positions 0..3.
                    int charScoreLen = digitCount(charScore);
                    formatNumber(nameBuffer, 0, charScore, charScoreLen, true);
                    drawText(g, nameBuffer, charScoreLen, screenWidth - 5, yPos, 24);
                    yPos += lineHeight;
                }
                drawSoftKeys(g, -1, 2);
                break;
            }
            case 122:
                clearScreen(g, 10539263);
                setFont(0, 2);
                drawLines(g, centerY, 0, 17);
                drawSoftKeys(g, 1, -1);
                break;
            default:
                GameScreens.paintScreen(g, screenId);
                break;
        }

        // frame rate display
        if (helpVisible) {
            // Four digits go into keyBuffer from index 5, after the label screen 20 wrote, and
            // anchor 40 places them bottom-right.
            formatNumber(keyBuffer, 5, Pillowfight.fps, 4, false);
            setFont(1, 2);
            drawTextLine(g, keyBuffer, screenWidth, screenHeight, 40);
        }

        if (showDeleteRms) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            // Uses the system font, anchored top-left at 5, 5.
            g.drawString("deleteRMS", 5, 5, 20);
        }
    }

    /**
     * Draws screen 5: a sliding portrait, the gauge with the opponent's name, panels that slide
     * in, stat labels from the opponent's block of texts, and the description wrapped into buffer
     * 0 by screen 21.
     */
    public final void drawStatsPanel(Graphics g) {
        clearScreen(g, 10539263);

        int xPos = screenWidth;
        // Starts 60 px past the right edge and moves left 8 px per tick. Once it would pass the
        // edge, panelX stays at screenWidth, so the portrait, anchored bottom-right there, ends
        // flush with the edge.
        int slideX = xPos + 60 - frameTicks * 8;
        if (slideX >= xPos) {
            xPos = slideX;
        }
        int panelX = xPos + 0;
        int panelY = screenHeight;

        g.setColor(14216447);
        GameScreens.paintSpinner(g, panelX - 30, centerY, 60, frameTicks);

        int y = -30 + frameTicks * 8;
        if (y > 5) {
            y = 5;
        }
        drawScoreboard(g, y, 11);

        setFont(0, 2);
        // Centres the name in the 11 px gauge. The addition runs before the shift, giving (12 -
        // glyphHeight) / 2.
        drawTextLine(g, texts[67 + selectedIndex * 5], centerX - 0, y + (11 - glyphHeight + 1 >> 1), 17);

        // sparkleOffsets holds pairs of final x and y. Panels slide in like the result rows; the
        // first four use frame 0 and the rest frame 2.
        int pairsCount = GameScreens.sparkleOffsets.length >> 1;
        int i = 0;
        while (i < pairsCount) {
            int offset = -(i + 2 << 6) + (frameTicks << 5);
            int pairIndex = i << 1;
            if (offset > GameScreens.sparkleOffsets[pairIndex]) {
                offset = GameScreens.sparkleOffsets[pairIndex];
            }
            int offsetY = GameScreens.sparkleOffsets[pairIndex + 1];
            int drawFrameIdx;
            if (i < 4) {
                drawFrameIdx = 0;
            } else {
                drawFrameIdx = 2;
            }
            i++;
            GameScreens.paintBars(g, offset, offsetY, drawFrameIdx, false);
        }

        // Stat lines appear two ticks apart from tick 16. Each pairs a label from texts 63..66
        // with a value from the opponent's block of five texts.
        if (frameTicks > 16) {
            drawLabelLine(g, GameScreens.sparkleOffsets[1] + 1, texts[63], texts[68 + selectedIndex * 5]);
        }
        if (frameTicks > 18) {
            drawLabelLine(g, GameScreens.sparkleOffsets[3] + 1, texts[64], texts[69 + selectedIndex * 5]);
        }
        if (frameTicks > 20) {
            drawLabelLine(g, GameScreens.sparkleOffsets[5] + 1, texts[65], null);
        }
        if (frameTicks > 22) {
            // This value line sits 10 px under the third label.
            drawLabelLine(g, GameScreens.sparkleOffsets[5] + 11, null, texts[70 + selectedIndex * 5]);
        }
        if (frameTicks > 24) {
            drawLabelLine(g, GameScreens.sparkleOffsets[7] + 1, texts[66], null);
        }

        int opponent = opponentIndex();
        // opponentIndex gives 0..4, so the portrait frames are rows 56..60 of frameTable.
        if (56 + opponent <= frameTable.length) {
            drawImageClipped(g, Creature.images[46], panelX, panelY, frameTable[56 + opponent], 40);
        }
        setFont(1, 2);

        int textY = GameScreens.sparkleOffsets[7] + 11 + 1;
        for (int line = 0; line < lineCounts[0]; line++) {
            if (frameTicks > 26 + (line << 1)) {
                drawTextLine(g, wrappedLines[0][line], 2, textY, 0);
            }
            textY += 10;
        }
    }

    /**
     * Draws screen 23: the heading, then menu lines from menuCursor down to the bottom margin,
     * applying each line's flags, then a border whose arrows show whether scrolling is possible.
     */
    public final void drawMenuList(Graphics g) {
        clearScreen(g, 10539263);
        drawScoreboard(g, 5, 11);
        setFont(0, 2);
        drawTextLine(g, titleText, centerX, 5, 17);

        int i = menuCursor;
        menuColor = 2;
        menuFont = 1;
        setFont(1, 8);

        int y = 36;
        int textX = 9;
        int align = 4;

        // apply the formatting of the lines scrolled past
        for (int j = 0; j < menuCursor; j++) {
            // Formatting carries from line to line, so the state at menuCursor is rebuilt by
            // replaying the flags of every line above it. Without this, a scrolled list would draw
            // in the wrong font, colour or alignment.
            byte menuCode = menuFlags[j];
            int newAlign = alignFromFlags(menuCode);
            if (newAlign != -1) {
                align = newAlign;
                textX = anchorX(newAlign);
            }
            int newFont = fontFromFlags(menuCode);
            if (newFont != -1) {
                menuFont = newFont;
            }
            int newColor = colorFromFlags(menuCode);
            if (newColor != -1) {
                menuColor = newColor;
            }
        }

        setFont(menuFont, menuColor);
        // Stops at the same bottom bound that setTitleMenu uses for visibleCount, or at the last
        // line.
        for (; y < screenHeight - (10 + lineHeight) && i < menuCount; y += lineHeight, i++) {
            if (menuFlags[i] != 0) {
                int newColor = colorFromFlags(menuFlags[i]);
                int newFont = fontFromFlags(menuFlags[i]);
                if (newFont != -1 || newColor != -1) {
                    // setFont keeps the current font for -1, and only variant 4 changes the image,
                    // so a -1 colour is harmless.
                    setFont(newFont, newColor);
                }
                int newAlign = alignFromFlags(menuFlags[i]);
                if (newAlign != -1) {
                    textX = anchorX(newAlign);
                    align = newAlign;
                }
            }
            // 0x10 is the top anchor bit, combined with the line's horizontal alignment.
            drawTextLine(g, menuItems[i], textX, y, 0x10 | align);
        }

        boolean canScrollUp = menuCursor > 0;
        // Scrolling down stays possible until the last line is on screen.
        boolean canScrollDown = menuCursor < menuCount - visibleCount;
        GameScreens.paintAnimatedBorder(g, screenWidth - 3 - 3, 36, screenHeight * 8 / 10 - 36 - 0, instance.frameTicks, canScrollUp, canScrollDown);
    }

    /**
     * Parses backslash markup into menuItems lines and menuFlags, wrapping each line to maxWidth.
     * Escapes n end a line, b and s pick the font, y and u the colour, l, r and c the alignment,
     * and t, v and e insert the app's name, version and vendor properties as lines of their own.
     */
    public static void setTitleMenu(char[] str, int maxWidth) {
        setFont(1, 2);
        menuCursor = 0;
        // The old lines are dropped before parsing, so a null str only clears the list.
        if (menuItems != null) {
            menuItems = null;
            menuFlags = null;
            GameScreens.collectGarbage();
        }

        if (str != null) {
            int len = str.length;
            // Fixed room for 120 lines. Wrapped pieces count toward that limit.
            menuItems = new char[120][];
            menuFlags = new byte[120];
            menuCount = 0;
            int i = 0;
            StringBuffer lineBuffer = new StringBuffer();
            while (i < len) {
                char cur = str[i];
                int next = i + 1;
                // The last character ends a line, so text without a trailing escape n still yields
                // its final line.
                boolean eol = next == len;

                // backslash escapes set the formatting of the current line
                if (cur == '\\') {
                    i = next + 1;
                    switch (str[next]) {
                        case 'b':
                            // setFont here makes the later wrap measure the line in the font it
                            // will be drawn in.
                            setFont(0, -1);
                            menuFlags[menuCount]++;
                            break;
                        case 'c':
                            // Flags go to the line currently being collected, at index menuCount.
                            menuFlags[menuCount] += 64;
                            break;
                        case 'e': {
                            // The property becomes a line of its own at menuCount and takes any
                            // flags already set there. Text collected so far stays in lineBuffer
                            // and joins the next line.
                            char[] property = instance.midlet.getAppProperty("MIDlet-Vendor").toCharArray();
                            menuItems[menuCount] = new char[property.length];
                            System.arraycopy(property, 0, menuItems[menuCount], 0, property.length);
                            menuCount++;
                            break;
                        }
                        case 'l':
                            menuFlags[menuCount] += 16;
                            break;
                        case 'n':
                            eol = true;
                            break;
                        case 'r':
                            menuFlags[menuCount] += 32;
                            break;
                        case 's':
                            setFont(1, -1);
                            menuFlags[menuCount] += 2;
                            break;
                        case 't': {
                            char[] property = instance.midlet.getAppProperty("MIDlet-Name").toCharArray();
                            menuItems[menuCount] = new char[property.length];
                            System.arraycopy(property, 0, menuItems[menuCount], 0, property.length);
                            menuCount++;
                            break;
                        }
                        case 'u':
                            menuFlags[menuCount] += 8;
                            break;
                        case 'v': {
                            char[] property = instance.midlet.getAppProperty("MIDlet-Version").toCharArray();
                            menuItems[menuCount] = new char[property.length];
                            System.arraycopy(property, 0, menuItems[menuCount], 0, property.length);
                            menuCount++;
                            break;
                        }
                        case 'y':
                            menuFlags[menuCount] += 4;
                            break;
                        default:
                            break;
                    }
                } else {
                    i = next;
                    lineBuffer.append(cur);
                }
                if (eol) {
                    menuItems[menuCount] = new char[lineBuffer.length()];
                    lineBuffer.getChars(0, lineBuffer.length(), menuItems[menuCount], 0);
                    lineBuffer.delete(0, lineBuffer.length());
                    // Wraps with buffer 0 of wrappedLines, so any text held there is overwritten.
                    int lines = instance.wrapTextLines(menuItems[menuCount], maxWidth, 0);
                    if (lines > 1) {
                        menuItems[menuCount] = null;
                        // Only the first piece carries the line's flags, but drawMenuList keeps
                        // formatting until a line changes it, so the later pieces draw the same
                        // way.
                        for (int j = 0; j < lines; j++) {
                            menuItems[menuCount] = new char[instance.wrappedLines[0][j].length];
                            System.arraycopy(instance.wrappedLines[0][j], 0, menuItems[menuCount], 0, instance.wrappedLines[0][j].length);
                            menuCount++;
                        }
                    } else {
                        menuCount++;
                    }
                }
            }
            // Example with height 208 and lineHeight 11: (208 - 21 - 36) / 11 = 13 lines.
            visibleCount = (screenHeight - (10 + lineHeight) - 36) / lineHeight;
        }
    }

    /**
     * Runs one tick. It reads the held key, tracks the debug sequence and repeat count, derives
     * the input flags, runs the current screen's case, then increments frameTicks. The two pause
     * paths return early and skip that increment.
     */
    public final void updateLogic() {
        // The screen chosen during the last tick takes effect here, so this tick's case and the
        // following paint agree.
        screenId = pendingScreen;
        // With no key held, the tick sees -1000. While a key is held, its code stays and
        // commandRepeat grows each tick.
        if (!keyPressedFlag) {
            lastAction = -1000;
        }

        int key = lastAction;
        // Maps codes -1..-5 onto 50, 56, 52, 54 and 53, the MIDP codes of number keys 2, 8, 4, 6
        // and 5, so every screen only checks number keys.
        if (!softKeysMapped) {
            switch (key) {
                case -5:
                    key = 53;
                    break;
                case -4:
                    key = 54;
                    break;
                case -3:
                    key = 52;
                    break;
                case -2:
                    key = 56;
                    break;
                case -1:
                    key = 50;
                    break;
                default:
                    break;
            }
        }

        // debug key sequence: '#', then keyCodes, then one debug key
        if (key != -1000 && commandRepeat == 0) {
            if (key != 35) {
                if (menuStep >= 1 && menuStep < 4) {
                    if (key == keyCodes[menuStep - 1]) {
                        menuStep = menuStep + 1;
                    }
                } else if (menuStep == 4) {
                    switch (key) {
                        case 48:
                            muted = !muted;
                            menuStep = 0;
                            break;
                        case 49:
                            timer = 0;
                            menuStep = 0;
                            break;
                        case 50:
                            GameScreens.unlockFirstReward();
                            menuStep = 0;
                            break;
                        case 52:
                            GameScreens.unlockThirdReward();
                            menuStep = 0;
                            break;
                        case 53:
                            helpVisible = !helpVisible;
                            menuStep = 0;
                            break;
                        case 54:
                            GameScreens.restoreAchievements(true);
                            menuStep = 0;
                            break;
                        case 55:
                            cheatsOn = !cheatsOn;
                            menuStep = 0;
                            break;
                        case 56:
                            // Resets the nodes 16..33 to sprite ids 67, 72 and on in steps of 5,
                            // and clears their flags.
                            for (int i = 0; i < 18; i++) {
                                menuTree.setNodeSpriteId(16 + i, 67 + i * 5);
                                menuTree.setNodeFlag(16 + i, 0);
                            }
                            menuStep = 0;
                            break;
                        case 57:
                            infiniteAmmo = !infiniteAmmo;
                            menuStep = 0;
                            break;
                        case 42:
                            showDeleteRms = !showDeleteRms;
                            menuStep = 0;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                menuStep = 1;
            }
        }

        if (key != -1000) {
            // commandRepeat becomes 1 on the first tick of a press. keyReleased also zeroes it.
            commandRepeat = commandRepeat + 1;
        } else {
            commandRepeat = 0;
        }

        boolean backPressed = wasHidden;
        wasHidden = false;
        // Only the first tick of the right key counts, while back stays true on every tick the key
        // is held, which is why several screens also check commandRepeat == 1.
        boolean rightKeyPressed = key == keyRight && commandRepeat == 1;
        boolean back = key == keyBack || (key == 53 && !softKeysMapped);
        boolean firstPress = commandRepeat == 1 && key != -1000;

        switch (screenId) {
            case 0:
                // Waits until paint case 0 has measured the canvas, then starts loading with 22
                // bar steps.
                if (screenHeight != 0 && screenWidth != 0) {
                    setScreen(20);
                    frameCounter = 0;
                    loadingSteps = 22;
                }
                break;
            case 1: {
                if (menuTree.currentNode == 1) {
                    // While the intro is up, the first press only clears introPending. Otherwise
                    // subState counts toward the automatic confirm at 120.
                    if (introPending) {
                        if (firstPress) {
                            introPending = false;
                            break;
                        }
                    } else {
                        subState++;
                    }
                }

                // the title menu confirms itself after a while
                if (menuTree.currentNode == 1 && subState >= 120) {
                    // Fakes a first press of key 53, so moveCursor selects the current item as if
                    // the player had confirmed it.
                    commandRepeat = 1;
                    key = 53;
                }

                // moveCursor returns an action id for handleAction, or -1 when the key only moved
                // the cursor.
                int action = menuTree.moveCursor(key, commandRepeat);
                if (rightKeyPressed && menuTree.currentNode == 1) {
                    menuTree.setState(4);
                    break;
                }
                if (rightKeyPressed && menuTree.currentNode == 4) {
                    menuTree.popHistory();
                }
                if (action != -1) {
                    handleAction(action);
                }
                break;
            }
            case 3: {
                boolean pressedNow = commandRepeat == 1 && key != -1000;
                // Splash steps advance when frameTicks reaches 20, 40 or 160, or on a first key
                // press while subState is 0, 1 or 2. Jumping frameTicks forward keeps the later
                // thresholds valid: skipping the first splash at tick 5 sets 20, so the second
                // lasts until 40.
                if (frameTicks != 20 && (subState != 0 || !pressedNow)) {
                    if (frameTicks != 40 && (subState != 1 || !pressedNow)) {
                        if (frameTicks != 160 && (subState != 2 || !pressedNow)) {
                            break;
                        }
                        // The last splash frees its image, restores achievements and opens the
                        // main menu.
                        screenSprites.image = null;
                        GameScreens.collectGarbage();
                        GameScreens.restoreAchievements(false);
                        leaveToMenu(true);
                        break;
                    }
                    frameTicks = 40;
                    screenSprites.image = null;
                    GameScreens.collectGarbage();
                    screenSprites.image = Creature.loadImage(3);
                    subState = 2;
                    break;
                }
                frameTicks = 20;
                subState = 1;
                screenSprites.image = null;
                GameScreens.collectGarbage();
                screenSprites.image = Creature.loadImage(2);
                break;
            }
            case 4: {
                if (backPressed) {
                    // backPressed is true only on the tick after the canvas was hidden, and it
                    // replays sound 0.
                    Creature.playSfx(0);
                }

                int action = menuTree.moveCursor(key, commandRepeat);
                if (action != -1) {
                    handleAction(action);
                }

                // The right key opens state 4 from node 2 and otherwise steps back through the
                // menu history.
                if (rightKeyPressed) {
                    if (menuTree.currentNode != 2) {
                        if (menuTree.currentNode == 4) {
                            if (menuTree.currentNode == 4) {
                                menuTree.popHistory();
                            }
                            break;
                        }
                        menuTree.popHistory();
                        break;
                    }
                    menuTree.setState(4);
                }
                break;
            }
            case 5:
                // Leaving the stats panel queues menu 3 on screen 9, the same route finishResults
                // takes after a win.
                if (rightKeyPressed && !resumeCampaign) {
                    leaveToMenu(true);
                    menuTree.enqueue(3, 0, false);
                    setScreen(9);
                    if (gameMode == 5) {
                        GameScreens.handleMenuAction(20);
                    }
                }
                if (back) {
                    // Confirming loads the fight on screen 105 with 12 bar steps.
                    setScreen(105);
                    loadingBase = 0;
                    loadingSteps = 12;
                }
                break;
            case 6:
                if (backPressed) {
                    Creature.playSfx(musicTrack);
                }
                if (shakeTimer > 0) {
                    shakeTimer--;
                }
                if (rightKeyPressed) {
                    pauseGame();
                    return;
                }

                // The first tick only restarts frameTicks, so the intro phases below count from
                // zero.
                if (subState == 0) {
                    subState = 1;
                    frameTicks = 0;
                    break;
                }

                if (frameTicks <= 1) {
                    playerSide.setMove(0);
                    opponentSide.setMove(0);
                }
                playerSide.advanceFrame();
                opponentSide.advanceFrame();
                GameScreens.advanceEffects(slowFactor);
                updateCounters();
                // Phases for the round label: subState 1 before tick 24, 2 before 42, 3 before 54,
                // then the fight starts on screen 60. Mode 1 starts it at once.
                if (gameMode != 1) {
                    if (frameTicks >= 24) {
                        if (frameTicks >= 42) {
                            if (frameTicks >= 54) {
                                setScreen(60);
                            } else {
                                subState = 3;
                            }
                        } else {
                            subState = 2;
                        }
                    } else {
                        subState = 1;
                    }
                } else {
                    setScreen(60);
                }
                break;
            case 7: {
                int tick = frameTicks;
                if (timer <= 0) {
                    // After a time-out, each animation below starts 6 ticks later. Example: tick 1
                    // is then reached at frameTicks 7.
                    tick -= 6;
                }

                if (tick == 1) {
                    // roundLoser 0 means the player took the round, 1 the opponent.
                    if (roundLoser == 0) {
                        playerSide.setMove(0);
                        if (timer > 0) {
                            // Before time ran out, the round loser plays a reaction: move 60 for
                            // the opponent, or 21 for the player below.
                            opponentSide.setMove(60);
                        } else {
                            opponentSide.setMove(0);
                        }
                    } else {
                        opponentSide.setMove(0);
                        if (timer > 0) {
                            playerSide.setMove(21);
                        } else {
                            playerSide.setMove(0);
                        }
                    }
                }

                if (tick >= 36) {
                    if (roundLoser != 0) {
                        // The winner's pose starts once, since the moveType check stops it
                        // restarting every tick.
                        if (opponentSide.moveType != 59) {
                            if (timer <= 0) {
                                playerSide.setMove(22);
                            }
                            opponentSide.setMove(59);
                        }
                    } else if (playerSide.moveType != 20) {
                        playerSide.setMove(20);
                        if (timer <= 0) {
                            opponentSide.setMove(61);
                        }
                    }
                }

                playerSide.advanceFrame();
                opponentSide.advanceFrame();
                GameScreens.advanceEffects(slowFactor);
                updateCounters();
                // Phases for paintRoundLabel. Between ticks 46 and 50, shakeTimer climbs back to
                // 5, and from tick 51 the round is resolved.
                if (frameTicks < 12) {
                    subState = 0;
                } else if (frameTicks < 30) {
                    subState = 1;
                } else if (frameTicks < 46) {
                    subState = 2;
                } else if (frameTicks < 51) {
                    if (shakeTimer < 5) {
                        shakeTimer++;
                    }
                } else {
                    pauseTimer = 0;
                    if (gameMode != 3) {
                        Creature.stopSound();
                    }

                    subState = 0;
                    if (roundLoser == 0) {
                        GameScreens.onRoundWon();
                    } else if (roundLoser == 1) {
                        GameScreens.onRoundLost();
                    }

                    // one side has won the match
                    if ((roundWins & 0x22) != 0) {
                        // Bit 0x20 comes from the opponent's nibble, so the player lost the match.
                        if ((roundWins & 0x20) != 0) {
                            actionResult = 1;
                            if (gameMode != 3) {
                                if (gameMode != 2) {
                                    if (gameMode == 0) {
                                        matchScore = 0;
                                        // Losses are kept as a negative run: otherModesStreak 3
                                        // becomes -1, and otherModesStreak -1 becomes -2.
                                        // campaignStreak in mode 2 works the same way.
                                        if (otherModesStreak > 0) {
                                            otherModesStreak = 0;
                                        }
                                        otherModesStreak--;
                                    }
                                } else {
                                    sessionLosses++;
                                    lossCount++;
                                    matchScore = 0;
                                    if (campaignStreak > 0) {
                                        campaignStreak = 0;
                                    }
                                    campaignStreak--;
                                }
                            } else {
                                GameScreens.tallyMatchScore();
                            }
                        } else {
                            actionResult = 0;
                            // The player won the match. matchWins counts that, and the level
                            // advances except in mode 3.
                            matchWins++;
                            if (gameMode != 3) {
                                GameScreens.tallyMatchScore();
                            }
                            GameScreens.onSpecialMove(selectedIndex);
                        }

                        // A loss plays track 6 and a win track 7, except a win in mode 3. The
                        // state is saved before the results screen is set up.
                        int musicIndex = (actionResult == 1) ? 6 : 7;
                        if (musicIndex == 6 || gameMode != 3) {
                            Creature.startSound(musicIndex);
                            Creature.playMusic(musicIndex);
                        }
                        saveState();

                        musicIndex = (actionResult != 1) ? 19 : 20;
                        Creature.playMusic(musicIndex);
                        GameScreens.finishMatch();
                        break;
                    }
                    // Nobody has two wins yet, so the next round starts on a rebuilt background.
                    GameScreens.buildBackground();
                    resetPlayers();
                    roundNumber++;
                    startRound();
                }
                break;
            }
            case 8: {
                int action = menuTree.moveCursor(key, commandRepeat);
                // On node 5, the right key resumes through action 4. Elsewhere it steps back one
                // menu level and repaints at once.
                if (rightKeyPressed) {
                    if (menuTree.currentNode != 5) {
                        menuTree.popHistory();
                    } else {
                        action = 4;
                    }
                    repaint();
                    serviceRepaints();
                }
                if (action != -1) {
                    handleAction(action);
                }
                break;
            }
            case 9: {
                if (backPressed) {
                    Creature.playSfx(0);
                }
                if (rightKeyPressed) {
                    setScreenAndClear(true, false);
                }
                int action = menuTree.moveCursor(key, commandRepeat);
                if (action != -1) {
                    handleAction(action);
                }
                break;
            }
            case 15:
                // Confirming the results commits the stats. Pending unlock notices come first on
                // screen 18. After that, modes 0 and 5 go through onPause and the other modes
                // advance. Demo mode goes to onHideNotify instead.
                if (back && commandRepeat == 1) {
                    commitRoundStats();
                    if (!demoMode) {
                        if (unlockBits != 0L) {
                            setFont(1, 2);
                            // firstUnlockIndex picks the lowest pending bit, and each notice has
                            // three texts from 175: the second is wrapped into buffer 0 and the
                            // third into buffer 1.
                            wrapText(texts[175 + firstUnlockIndex() * 3 + 1], screenWidth - margin);
                            wrapTextLines(texts[175 + firstUnlockIndex() * 3 + 2], screenWidth - margin, 1);
                            setScreen(18);
                            break;
                        }
                        if (gameMode != 0 && gameMode != 5) {
                            GameScreens.advanceAfterMatch();
                            break;
                        }
                        GameScreens.onPause();
                        break;
                    }
                    GameScreens.onHideNotify();
                }
                break;
            case 16: {
                int action = menuTree.moveCursor(key, commandRepeat);
                if (action != -1) {
                    handleAction(action);
                }
                break;
            }
            case 18:
                if (backPressed) {
                    Creature.playSfx(0);
                }
                if (back && commandRepeat == 1) {
                    // remove the unlock that was just shown
                    int bit = 0;
                    long mask = 1L;
                    while (bit < 27) {
                        if ((unlockBits & mask) == mask) {
                            unlockBits -= mask;
                            break;
                        }
                        bit++;
                        mask <<= 1;
                    }
                    if (unlockBits != 0L) {
                        setFont(1, 2);
                        wrapText(texts[175 + firstUnlockIndex() * 3 + 1], screenWidth - margin);
                        wrapTextLines(texts[175 + firstUnlockIndex() * 3 + 2], screenWidth - margin, 1);
                        setScreen(18);
                    } else {
                        // After the last notice, node 19 returns to screen 4, and otherwise the
                        // flow continues as on screen 15.
                        if (menuTree.currentNode != 19) {
                            if (gameMode != 0 && gameMode != 5) {
                                GameScreens.advanceAfterMatch();
                                break;
                            }
                            GameScreens.onPause();
                            break;
                        }
                        setScreen(4);
                    }
                }
                break;
            case 20: {
                // Only the six characters of the label are copied, and paint fills the digits from
                // index 5.
                System.arraycopy("fps :     ".toCharArray(), 0, keyBuffer, 0, 6);
                // Each stage adds one bar step and repaints synchronously. The 22 steps set on
                // screen 0 cover the 21 increments of this case, and frameCounter -1 at the end
                // draws the bar full.
                frameCounter++;
                refreshCanvas();
                String language = midlet.getAppProperty("language");
                // A two-letter language property sets languageForced, which later fixes
                // languageIndex to 0.
                if (language != null && language.length() == 2) {
                    languageSet = true;
                }
                if (languageSet) {
                    GameScreens.languageForced = true;
                }
                GameScreens.loadCommunitySettings(midlet);
                frameCounter++;
                refreshCanvas();
                String demoProperty = midlet.getAppProperty("UNITYDEMOMODE");
                if (demoProperty != null && demoProperty.equals("Y")) {
                    demoMode = true;
                }
                frameCounter++;
                boolean catalogAllowed = true;
                refreshCanvas();
                String platform = System.getProperty("microedition.platform");
                // Platforms whose name starts with this prefix never read the catalog URL.
                if (platform != null && platform.startsWith("Nokia6600/3")) {
                    catalogAllowed = false;
                }
                if (catalogAllowed) {
                    serverUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
                }
                frameCounter++;
                refreshCanvas();
                screenSprites = new Creature(false);
                frameCounter++;
                refreshCanvas();
                menuTree = new Creature(false, false, false);
                frameCounter++;
                refreshCanvas();
                GameScreens.buildMainMenu(menuTree);
                frameCounter++;
                refreshCanvas();
                GameScreens.buildAchievementsMenu(menuTree);
                frameCounter++;
                refreshCanvas();
                // The frame table must exist before any screen draws soft keys.
                frameTable = Creature.loadTable("/co", 4);
                frameCounter++;
                refreshCanvas();
                GameScreens.loadTutorialImages();
                frameCounter++;
                refreshCanvas();
                Creature.loadTiles();
                frameCounter++;
                refreshCanvas();
                Creature.reloadImage(47);
                frameCounter++;
                refreshCanvas();
                Creature.reloadImage(4);
                frameCounter++;
                refreshCanvas();

                boolean saveLoaded;
                try {
                    // openRecordStore with false throws RecordStoreNotFoundException when no save
                    // exists; that path, like a record 1 that can't be read, ends in
                    // resetSaveState. saveState writes the same layout for record 1. Byte 0 is the
                    // language and byte 1 is sound. Bytes 2..9 hold achievementBits, low byte
                    // first. Bytes 10..13 are four state bytes. Bytes 14..29 hold checkpointScore,
                    // unsentScore, unsentReward and unsentSurvivalScore, high byte first. Byte 30
                    // is campaignStreak, 31..32 are two more state bytes, 33 is the current level
                    // and 34 the highest level. Bytes 35..74 hold ten record ints. Bytes 75..78 are
                    // totalScore and 79..82 achievementMask. Bytes 83..86 hold campaignStrikes and
                    // totalSpecialHits as 16 bits each. Byte 87 is checkpointDifficulty, 88
                    // lossCount and 89..93 the five progress values. Byte 94 is the name length,
                    // followed by the name bytes.
                    RecordStore store = RecordStore.openRecordStore("PF_STATUS", false);
                    try {
                        // getRecord copies record 1 into saveBuffer. A record larger than the
                        // 500-byte buffer throws, which also ends in resetSaveState.
                        store.getRecord(1, saveBuffer, 0);
                        GameScreens.languageIndex = saveBuffer[0];
                        Creature.soundOn = saveBuffer[1] != 0;
                        int pos = 2;
                        long flags = 0L;
                        for (int i = 0; i < 8; i++) {
                            // Reassembles the 64-bit value with the low byte first, matching
                            // saveState.
                            flags += (long) (saveBuffer[pos++] & 0xff) << i * 8;
                        }
                        achievementBits = flags;
                        campaignWins = saveBuffer[pos++];
                        campaignLosses = saveBuffer[pos++];
                        lossesInRow = saveBuffer[pos++];
                        lossesSinceCheckpoint = saveBuffer[pos++];
                        // Masking each byte with 0xff stops sign extension, so bytes of 128 and
                        // above rebuild the int correctly.
                        checkpointScore = (saveBuffer[pos++] & 0xff) << 24;
                        checkpointScore += (saveBuffer[pos++] & 0xff) << 16;
                        checkpointScore += (saveBuffer[pos++] & 0xff) << 8;
                        checkpointScore += (saveBuffer[pos++] & 0xff) << 0;
                        unsentScore = (saveBuffer[pos++] & 0xff) << 24;
                        unsentScore += (saveBuffer[pos++] & 0xff) << 16;
                        unsentScore += (saveBuffer[pos++] & 0xff) << 8;
                        unsentScore += (saveBuffer[pos++] & 0xff) << 0;
                        unsentReward = (saveBuffer[pos++] & 0xff) << 24;
                        unsentReward += (saveBuffer[pos++] & 0xff) << 16;
                        unsentReward += (saveBuffer[pos++] & 0xff) << 8;
                        unsentReward += (saveBuffer[pos++] & 0xff) << 0;
                        unsentSurvivalScore = (saveBuffer[pos++] & 0xff) << 24;
                        unsentSurvivalScore += (saveBuffer[pos++] & 0xff) << 16;
                        unsentSurvivalScore += (saveBuffer[pos++] & 0xff) << 8;
                        unsentSurvivalScore += (saveBuffer[pos++] & 0xff) << 0;
                        // Single-byte fields come back sign-extended, so campaignStreak keeps its
                        // negative loss run.
                        campaignStreak = saveBuffer[pos++];
                        checkpointWins = saveBuffer[pos++];
                        checkpointLosses = saveBuffer[pos++];
                        GameScreens.currentLevel = saveBuffer[pos++];
                        GameScreens.highestLevel = saveBuffer[pos++];
                        // The table is allocated on the first load. Later loads reuse it.
                        if (records == null) {
                            records = new int[10];
                        }
                        for (int i = 0; i < 10; i++) {
                            records[i] = (saveBuffer[pos++] & 0xff) << 24;
                            records[i] += (saveBuffer[pos++] & 0xff) << 16;
                            records[i] += (saveBuffer[pos++] & 0xff) << 8;
                            records[i] += (saveBuffer[pos++] & 0xff) << 0;
                        }
                        totalScore = (saveBuffer[pos++] & 0xff) << 24;
                        totalScore += (saveBuffer[pos++] & 0xff) << 16;
                        totalScore += (saveBuffer[pos++] & 0xff) << 8;
                        totalScore += (saveBuffer[pos++] & 0xff) << 0;
                        GameScreens.visitedLevels = (saveBuffer[pos++] & 0xff) << 24;
                        GameScreens.visitedLevels += (saveBuffer[pos++] & 0xff) << 16;
                        GameScreens.visitedLevels += (saveBuffer[pos++] & 0xff) << 8;
                        GameScreens.visitedLevels += (saveBuffer[pos++] & 0xff) << 0;
                        // 16-bit fields come back unsigned, so a totalSpecialHits of 70000 would
                        // read back as 4464.
                        campaignStrikes = (saveBuffer[pos++] & 0xff) << 8;
                        campaignStrikes += saveBuffer[pos++] & 0xff;
                        totalSpecialHits = (saveBuffer[pos++] & 0xff) << 8;
                        totalSpecialHits += saveBuffer[pos++] & 0xff;
                        checkpointDifficulty = saveBuffer[pos++];
                        // comboCount is not part of the record and always restarts at 0.
                        comboCount = 0;
                        lossCount = saveBuffer[pos++];
                        progressFirst = saveBuffer[pos++];
                        progressSecond = saveBuffer[pos++];
                        progressThird = saveBuffer[pos++];
                        progressFourth = saveBuffer[pos++];
                        progressFifth = saveBuffer[pos++];
                        byte nameLength = saveBuffer[pos++];
                        // A stored length of 0 still yields a one-character name.
                        if (nameLength == 0) {
                            nameLength = 1;
                        }
                        GameScreens.savedName = new char[nameLength];
                        for (int i = 0; i < nameLength; i++) {
                            GameScreens.savedName[i] = (char) saveBuffer[pos++];
                        }
                        store.closeRecordStore();
                    } catch (Exception e) {
                        // The store is closed on the failure path too before the exception reaches
                        // the outer handlers.
                        store.closeRecordStore();
                        throw e;
                    }
                    saveLoaded = true;
                } catch (RecordStoreNotFoundException e) {
                    saveLoaded = false;
                } catch (Exception e) {
                    saveLoaded = false;
                }

                // Every failure falls back to defaults, and resetSaveState writes them out at
                // once.
                if (!saveLoaded) {
                    resetSaveState();
                }

                frameCounter++;
                refreshCanvas();
                if (!demoMode) {
                    GameScreens.updateLevelMenu(menuTree);
                }
                frameCounter++;
                refreshCanvas();
                GameScreens.createEffects();
                frameCounter++;
                refreshCanvas();
                playerSide = new Creature(0);
                frameCounter++;
                refreshCanvas();
                opponentSide = new Creature(1);
                frameCounter++;
                refreshCanvas();
                fighters[0] = playerSide;
                fighters[1] = opponentSide;
                // Each fighter's parent is the other fighter.
                playerSide.parent = opponentSide;
                opponentSide.parent = playerSide;
                setFont(0, 4);
                setScreen(1);
                if (GameScreens.languageForced) {
                    GameScreens.languageIndex = 0;
                }
                // Only with a language known are the texts loaded and the title menu queued.
                // Otherwise screen 1 opens with texts not yet loaded.
                if (GameScreens.languageIndex != -1) {
                    menuTree.enqueue(1, 0, true);
                    frameCounter++;
                    refreshCanvas();
                    loadPalettes();
                    frameCounter++;
                    refreshCanvas();
                    if (!saveFailed) {
                        // loadSettingsRow wraps three texts, so it needs the texts just loaded by
                        // loadPalettes.
                        loadSettingsRow();
                    }
                    frameCounter++;
                    refreshCanvas();
                }
                frameCounter = -1;
                refreshCanvas();
                // A full store is reported only once texts exist to show text 387.
                if (saveFailed && GameScreens.languageIndex != -1) {
                    setScreen(122);
                    setFont(0, 2);
                    wrapText(texts[387], rightX);
                }
                break;
            }
            case 21: {
                // Match loading counts 10 bar steps when choiceResult is 0..2. This matches the
                // loadingSteps of 10 that startLevelPlay sets for choices 1 and 2.
                resetRoundState();
                subState++;
                refreshCanvas();
                subState++;
                refreshCanvas();
                Creature.images[43] = null;
                Creature.images[12] = null;
                Creature.images[44] = null;
                Creature.images[48] = null;
                Creature.images[12] = null;
                GameScreens.collectGarbage();

                // Choices 0 and 2 reload image 12 before 43 with a bar step between, and choice 1
                // reloads them together. Any other value skips both here, though 12 is reloaded
                // just below in every case.
                switch (choiceResult) {
                    case 0:
                    case 2:
                        Creature.reloadImage(12);
                        subState++;
                        refreshCanvas();
                        Creature.reloadImage(43);
                        subState++;
                        refreshCanvas();
                        break;
                    case 1:
                        subState++;
                        refreshCanvas();
                        Creature.reloadImage(43);
                        Creature.reloadImage(12);
                        subState++;
                        refreshCanvas();
                        break;
                    default:
                        break;
                }

                Creature.reloadImage(44);
                subState++;
                refreshCanvas();
                Creature.reloadImage(48);
                subState++;
                refreshCanvas();
                Creature.reloadImage(12);
                subState++;
                refreshCanvas();
                GameScreens.buildBackground();
                subState++;
                refreshCanvas();
                // Splash and menu images are freed before the level data loads.
                screenSprites.image = null;
                Creature.images[2] = null;
                Creature.images[3] = null;
                Creature.images[1] = null;
                Creature.images[12] = null;
                GameScreens.collectGarbage();
                screenSprites.loadLevel("/pl", playerSide);
                if (gameMode != 0 && gameMode != 5) {
                    GameScreens.loadOpponent(gameMode);
                } else {
                    // Modes 0 and 5 load the chosen opponent's sprite by its letter, and other
                    // modes let GameScreens pick the opponent.
                    opponentSide.loadSprite("/" + opponentLetters[selectedIndex]);
                }
                screenSprites.loadLevel("/o" + opponentSide.code[0], opponentSide);
                GameScreens.loadVictoryImage();
                GameScreens.clearEffects();
                setFont(1, 2);
                int textWidth = screenWidth * 95 / 100;
                // The opponent description is wrapped into buffer 0 for the stats panel of screen
                // 5.
                wrapText(texts[71 + selectedIndex * 5], textWidth);
                subState++;
                refreshCanvas();
                resetPlayers();
                subState++;
                refreshCanvas();
                subState = 0;
                // Choice 1 plays the intro music and opens the stats panel. Clearing the key stops
                // the press that started loading from acting on screen 5.
                if (pendingChoice == 1) {
                    Creature.startSound(1);
                    Creature.playMusic(1);
                    Creature.playMusic(21);
                    pressedKey = -1000;
                    lastAction = pressedKey;
                    keyPressedFlag = false;
                    setScreen(5);
                } else {
                    GameScreens.onTutorialStep(pendingChoice);
                }
                break;
            }
            case 23:
                if (backPressed) {
                    Creature.playSfx(0);
                }
                if (rightKeyPressed) {
                    // The help pages are dropped before leaving.
                    if (titleTextPages != null) {
                        titleTextPages = null;
                        GameScreens.collectGarbage();
                    }
                    setScreenAndClear(true, false);
                    // Setting screenId at once makes this tick's paint draw the new screen instead
                    // of screen 23.
                    screenId = pendingScreen;
                    break;
                }
                // Keys 2 and 8 scroll the text one line.
                moveSelection(key);
                break;
            case 60: {
                if (backPressed) {
                    Creature.playSfx(musicTrack);
                }
                if (rightKeyPressed) {
                    pauseGame();
                    return;
                }
                if (gameMode == 3 && pauseTimer <= 0) {
                    // Mode 3 has no round timer; it counts the fight's ticks outside hit pauses.
                    fightTicks++;
                    fightTicksTotal++;
                }

                // time out: the side with less health loses the round
                if (gameMode != 1 && gameMode != 3 && !muted && pauseTimer <= 0 && --timer < 0) {
                    int loser;
                    if (playerSide.health * 100 / playerSide.maxHealth > opponentSide.health * 100 / opponentSide.maxHealth && gameMode != 6) {
                        loser = 0;
                    } else {
                        loser = 1;
                    }
                    endRound(loser);
                }

                GameScreens.advanceEffects(slowFactor);
                GameScreens.animateBackground();
                if (playerSide.moveType == 14) {
                    // While blocking, holdTimer drops each tick, and letting go of key 4 (52)
                    // zeroes it first.
                    if (key != 52) {
                        playerSide.holdTimer = 0;
                    }
                    playerSide.holdTimer--;
                }

                int playerResult = playerSide.advanceFrame();
                roundEnded = false;
                playerAction = 0;
                int opponentResult = 0;
                // The opponent does not advance while the player's special plays.
                if (!Creature.isSpecial(playerSide.actionState)) {
                    opponentResult = opponentSide.advanceFrame();
                }

                int reaction = 0;
                boolean opponentReacts = false;
                // A result of 5 from either side ends the round. When it comes from the player,
                // its health drops to 0 and it loses.
                if (gameMode != 1 && (playerResult == 5 || opponentResult == 5)) {
                    int loser;
                    if (playerResult == 5) {
                        playerSide.health = 0;
                        loser = 1;
                    } else {
                        loser = 0;
                    }
                    endRound(loser);
                }

                if (playerResult == 1) {
                    roundEnded = true;
                    // A special that was waiting for its countdown counts as one special hit.
                    if (playerSide.moveType == 10 && playerSide.waitCountdown) {
                        specialHits++;
                        playerSide.waitCountdown = false;
                    }

                    if (Creature.isSpecial(playerSide.moveType) && opponentSide.moveType != 54 && opponentSide.moveType != 55 && gameMode != 5 && opponentSide.health > 0) {
                        opponentSide.energy = 0;
                        opponentSide.onHit(4);
                    } else if (Creature.isSpecial(playerSide.moveType) && opponentSide.moveType != 54 && opponentSide.moveType != 55 && gameMode == 5
                            && opponentSide.bonusEnergy >= opponentSide.bonusEnergyMax) {
                        opponentSide.bonusEnergy = opponentSide.bonusEnergyMax;
                        opponentSide.onHit(4);
                        addPoints(5);
                    }

                    // A queued revision is played next. Otherwise moves 16 and 17 lead into 15,
                    // and an exhausted player with energy below 20 into 22; anything else returns
                    // to move 0.
                    if (playerSide.revision != 0 && playerSide.revision > 0) {
                        playerAction = playerSide.revision;
                        playerSide.revision = 0;
                    } else if (playerSide.moveType != 17 && playerSide.moveType != 16) {
                        if (!playerSide.flagged && playerSide.knockState <= 0 || playerSide.energy >= 20) {
                            playerAction = 0;
                        } else {
                            playerAction = 22;
                        }
                    } else {
                        playerAction = 15;
                    }
                } else if (playerResult == 3) {
                    // The player goes down for 36 ticks of knockState, during which it regains
                    // stamina.
                    playerSide.revision = 0;
                    roundEnded = true;
                    playerAction = 22;
                    playerSide.knockState = 36;
                } else if (playerResult == 4) {
                    roundEnded = true;
                    playerAction = 0;
                } else if (playerResult == 0) {
                    if (gameMode != 5) {
                        // stamina regeneration
                        if (Creature.isIdle(playerSide) || playerSide.moveType == 22 || playerSide.moveType == 14 || playerSide.knockState > 0
                                || playerSide.flagged) {
                            playerSide.energyTimer--;
                            if (playerSide.knockState > 0) {
                                playerSide.knockState--;
                                if (playerSide.knockState == 0) {
                                    playerSide.flagged = true;
                                }
                            }
                            if (playerSide.energyTimer <= 0) {
                                playerSide.energy++;
                                playerSide.energyTimer = 6;
                                if (playerSide.energy > 100) {
                                    playerSide.energy = 100;
                                }
                            }
                            if (playerSide.flagged) {
                                playerSide.energy += 2;
                                if (playerSide.energy > 100) {
                                    playerSide.energy = 100;
                                    playerSide.flagged = false;
                                }
                            }
                        }
                    } else {
                        GameScreens.updateEnergy();
                    }

                    if (gameMode == 1) {
                        // The tutorial filters which keys the player may use.
                        key = GameScreens.filterTutorialKey(key);
                    }

                    if (playerSide.canAct()) {
                        switch (key) {
                            case 50:
                                // Key 2 (50) attacks with a random choice between moves 1 and 3.
                                // While the player is busy, it instead queues revision 2 or 4 for
                                // when the move ends.
                                if (commandRepeat == 1 && playerSide.energy > 0 && playerSide.moveType != 22) {
                                    if (Creature.isBusy(playerSide)) {
                                        if (GameScreens.randomInt(100) >= 50) {
                                            playerSide.revision = 4;
                                            break;
                                        }
                                        playerSide.revision = 2;
                                        break;
                                    }
                                    roundEnded = true;
                                    if (GameScreens.randomInt(100) >= 50) {
                                        playerAction = 3;
                                    } else {
                                        playerAction = 1;
                                    }
                                }
                                break;
                            case 52:
                                // Key 4 (52) starts the block with a hold of 4 ticks.
                                if (commandRepeat == 1) {
                                    roundEnded = true;
                                    playerAction = 14;
                                    playerSide.holdTimer = 4;
                                    playerSide.finished = true;
                                }
                                break;
                            case 53:
                                // Key 5 (53) fires the special once comboScore reaches 100 and
                                // spends it all.
                                if (commandRepeat == 1 && playerSide.comboScore >= 100 && playerSide.moveType != 22
                                        && playerSide.moveType != 24 && playerSide.moveType != 25 && !playerSide.wrap) {
                                    roundEnded = true;
                                    playerAction = 9;
                                    playerSide.comboScore = 0;
                                }
                                break;
                            case 54:
                                // Key 6 (54) mirrors key 2 with moves 5 and 7, or revisions 6 and
                                // 8 while busy.
                                if (commandRepeat == 1 && playerSide.energy > 0 && playerSide.moveType != 22) {
                                    if (Creature.isBusy(playerSide)) {
                                        if (GameScreens.randomInt(100) < 50) {
                                            playerSide.revision = 6;
                                            break;
                                        }
                                        playerSide.revision = 8;
                                        break;
                                    }
                                    roundEnded = true;
                                    if (GameScreens.randomInt(100) >= 50) {
                                        playerAction = 7;
                                    } else {
                                        playerAction = 5;
                                    }
                                }
                                break;
                            case 56:
                                roundEnded = true;
                                playerAction = 15;
                                break;
                            default:
                                // The || binds looser than &&, so a fresh player, move 22 or
                                // energy of at least 20 only drops a non-idle, non-busy move back
                                // to 0. An exhausted player falls into move 22.
                                if (!playerSide.flagged && playerSide.knockState <= 0 || playerSide.moveType == 22
                                        || playerSide.energy >= 20) {
                                    if (!Creature.isIdle(playerSide) && playerSide.moveType != 22 && !Creature.isBusy(playerSide)) {
                                        roundEnded = true;
                                        playerAction = 0;
                                    }
                                    break;
                                }
                                roundEnded = true;
                                playerAction = 22;
                                break;
                        }
                    } else if (opponentSide.moveType == 65) {
                        playerSide.revision = 0;
                    }
                }

                if (opponentResult == 1) {
                    // The opponent's move ended, so its next move comes from its pattern, or in
                    // mode 1 from the tutorial.
                    opponentReacts = true;
                    if (gameMode != 1) {
                        reaction = opponentSide.nextMove();
                    } else {
                        reaction = GameScreens.tutorialOpponentMove(false, true);
                    }
                } else if (opponentResult == 6 && playerSide.moveType != 24) {
                    // A new pattern round resets the player's hit streak, and mode 3 draws a
                    // random round instead of the fixed nodes.
                    playerSide.hitStreak = 0;
                    if (gameMode != 1) {
                        if (gameMode == 3) {
                            opponentSide.loadRandomRound();
                        } else {
                            opponentSide.setRoundNodes();
                        }
                        opponentReacts = true;
                        reaction = opponentSide.nextMove();
                        // The player's attack power is scaled by the opponent's scrollY,
                        // with a minimum of 1. Example: 7 at 50% gives 3.
                        playerSide.waitTicks = opponentSide.scrollY * opponentSide.waitTicks / 100;
                        if (playerSide.waitTicks < 1) {
                            playerSide.waitTicks = 1;
                        }
                    } else {
                        opponentReacts = true;
                        reaction = GameScreens.tutorialOpponentMove(true, true);
                    }
                }

                if (playerResult == 2 || opponentResult == 2) {
                    if (playerResult == 2 && opponentResult == 2) {
                        // both hit at the same time
                        opponentReacts = true;
                        roundEnded = true;
                        if (!Creature.isPunch(playerSide.actionState)) {
                            if (Creature.isKick(playerSide.actionState)) {
                                kickHits++;
                                reaction = 57;
                            } else {
                                specialHits++;
                                reaction = 56;
                            }
                        } else {
                            punchHits++;
                            reaction = 56;
                        }
                        if (!Creature.isOpponentPunch(opponentSide.actionState)) {
                            playerAction = 19;
                        } else {
                            playerAction = 18;
                        }
                        opponentSide.waitCountdown = false;
                        opponentSide.resetPattern();
                        Creature.playMusic(25);
                        if (gameMode != 1) {
                            if (gameMode == 5) {
                                playerSide.bonusEnergy += computeDamage();
                            } else {
                                playerSide.health -= computeDamage();
                                playerSide.energy -= 10;
                            }
                        } else {
                            playerWasHit = true;
                            playerSide.energy -= 10;
                        }
                        int damage = computeScore();
                        addPoints(5);
                        if (gameMode != 1) {
                            if (gameMode == 5) {
                                opponentSide.bonusEnergy += damage;
                            } else {
                                opponentSide.health -= damage;
                            }
                            Creature.playMusic(24);
                        } else if (damage != 0) {
                            GameScreens.onOpponentStruck();
                            Creature.playMusic(24);
                        }
                        bonusPoints = 0;
                    } else if (playerResult == 2) {
                        // A hit the opponent accepts lands. Otherwise a living opponent blocks it
                        // with move 54 or 55.
                        if (opponentSide.wantsAction(playerSide.actionState)) {
                            opponentSide.resetPattern();
                            playerSide.hitStreak++;
                            opponentReacts = true;
                            if (!Creature.isPunch(playerSide.actionState)) {
                                if (Creature.isKick(playerSide.actionState)) {
                                    reaction = 57;
                                    // Every targetIndex-th hit in a row triggers the opponent's
                                    // chain reaction. Example: targetIndex 3 fires on hits 3, 6
                                    // and 9.
                                    if (playerSide.hitStreak > 0 && opponentSide.targetIndex > 0 && playerSide.hitStreak % opponentSide.targetIndex == 0) {
                                        opponentSide.setPresetPattern(0);
                                    }
                                    kickHits++;
                                } else {
                                    specialHits++;
                                    reaction = 56;
                                }
                            } else {
                                reaction = 56;
                                if (playerSide.hitStreak > 0 && opponentSide.targetIndex > 0 && playerSide.hitStreak % opponentSide.targetIndex == 0) {
                                    opponentSide.setPresetPattern(1);
                                }
                                punchHits++;
                            }
                            // Applied by mode: mode 5 adds to bonusEnergy, mode 1 only reports a
                            // struck opponent, and other modes take health.
                            int damage = computeScore();
                            if (gameMode != 5) {
                                if (gameMode == 1) {
                                    if (damage != 0) {
                                        Creature.playMusic(24);
                                        GameScreens.onOpponentStruck();
                                    }
                                } else {
                                    opponentSide.health -= damage;
                                    Creature.playMusic(24);
                                }
                            } else {
                                opponentSide.bonusEnergy += damage;
                                Creature.playMusic(24);
                            }
                            addPoints(10);
                            if (gameMode != 5) {
                                if (!Creature.isSpecialKey(opponentSide.actionState) && !Creature.isIdle(opponentSide)) {
                                    // Attacks break the opponent's stamina by its interval. At 0,
                                    // with no impulse left, the opponent is stunned through
                                    // onHit(4) and the player gains 5 points.
                                    opponentSide.energy -= opponentSide.interval;
                                }
                                if (opponentSide.energy <= 0 && opponentSide.impulse <= 0 && !Creature.isSpecial(playerSide.actionState) && opponentSide.health > 0) {
                                    opponentSide.energy = 0;
                                    opponentSide.onHit(4);
                                    addPoints(5);
                                }
                            } else if (opponentSide.bonusEnergy >= opponentSide.bonusEnergyMax && !Creature.isSpecial(playerSide.moveType)) {
                                opponentSide.bonusEnergy = opponentSide.bonusEnergyMax;
                                opponentSide.onHit(4);
                                addPoints(5);
                            }
                        } else if (opponentSide.isAlive()) {
                            opponentReacts = true;
                            Creature.playMusic(26);
                            if (!Creature.isKick(playerSide.actionState)) {
                                reaction = 54;
                            } else {
                                reaction = 55;
                            }
                            playerSide.hitStreak = 0;
                            if (gameMode != 5) {
                                // A blocked hit costs the player energy. Example: skinIndex 3
                                // (cost 1) loses 10 + 8 = 18.
                                playerSide.energy -= 10 + (5 - levelCosts[playerSide.skinIndex]) * 2;
                                if (Creature.isSpecial(playerSide.moveType) && gameMode != 1) {
                                    // A blocked special still deals a quarter of its damage
                                    // outside mode 1.
                                    opponentSide.health -= computeScore() / 4;
                                }
                            }
                            if (GameScreens.randomInt(100) <= opponentSide.actionChance && opponentSide.spawnTimer <= 0) {
                                // A counter puts action 18 into the last queued opponent slot, or
                                // slot 0 when the queue is empty, and switches lastResult to 2.
                                if (opponentSide.noteIndex > 0) {
                                    opponentSide.noteIndex--;
                                }
                                opponentSide.pattern[opponentSide.noteIndex] = 18;
                                opponentSide.lastResult = 2;
                            }
                        }
                    } else if (playerSide.moveType != 14 && playerSide.moveType != 15 || playerSide.moveType == 14 && opponentSide.moveType >= 39) {
                        // the opponent hits the player
                        roundEnded = true;
                        // The player takes computeDamage and loses 10 + (5 - cost) * 2 energy.
                        // After the opponent's pattern finishes with more than two hits in a row,
                        // the player is also knocked through onHit(4).
                        if (Creature.isOpponentKick(opponentSide.actionState)) {
                            playerAction = 19;
                        } else {
                            playerAction = 18;
                        }
                        opponentSide.waitCountdown = false;
                        Creature.playMusic(25);
                        if (gameMode != 1 && gameMode != 5) {
                            playerSide.health -= computeDamage();
                            playerSide.energy -= 10 + (5 - levelCosts[playerSide.skinIndex]) * 2;
                            opponentSide.hitStreak++;
                            if (opponentSide.isPatternDone() && opponentSide.hitStreak > 2 && playerSide.health > 0) {
                                playerSide.revision = 0;
                                playerSide.onHit(4);
                            }
                        } else {
                            GameScreens.onPlayerHit();
                        }
                    } else if (playerSide.moveType != 14) {
                        // the player blocks the hit
                        Creature.playMusic(26);
                        // A block halves the damage and costs 5 + (5 - cost) * 2 energy. Example:
                        // skinIndex 0 (cost 5) loses 5 energy.
                        roundEnded = true;
                        if (Creature.isOpponentKick(opponentSide.actionState)) {
                            playerAction = 16;
                        } else {
                            playerAction = 17;
                        }
                        opponentSide.waitCountdown = false;
                        opponentSide.hitStreak++;
                        if (gameMode != 1) {
                            playerSide.health -= computeDamage() >> 1;
                        } else {
                            playerWasHit = true;
                        }
                        if (gameMode != 5) {
                            playerSide.energy -= 5 + (5 - levelCosts[playerSide.skinIndex]) * 2;
                        }
                    } else {
                        // A block held against an attack that neither lands nor is countered
                        // lowers the player's waitTicks, starts the opponent's countdown and
                        // scores 5.
                        playerSide.waitTicks--;
                        opponentSide.waitCountdown = true;
                        addPoints(5);
                        GameScreens.onPlayerStrike();
                    }
                }

                // Armour breaks once, when its cursor reaches 0. attacking stops it from
                // triggering again.
                if (playerSide.wrap && !playerSide.attacking && playerSide.cursor <= 0) {
                    playerSide.cursor = 0;
                    playerSide.attacking = true;
                    roundEnded = true;
                    playerAction = 24;
                } else if (opponentSide.wrap && !opponentSide.attacking && opponentSide.cursor <= 0) {
                    reaction = 65;
                    opponentSide.cursor = 0;
                    opponentSide.attacking = true;
                    opponentReacts = true;
                }

                if (roundEnded) {
                    // Both moves are applied only after every rule above, so a later rule's choice
                    // overrides an earlier one within the same tick.
                    playerSide.setMove(playerAction);
                    GameScreens.onPlayerEffect(playerAction);
                }

                if (opponentReacts) {
                    opponentSide.setMove(reaction);
                    GameScreens.onOpponentEffect(reaction);
                }

                // pendingEffect holds the effect handle while the opponent is in animation 61. -1
                // means no effect.
                if (opponentSide.moveType == 61 && pendingEffect == -1) {
                    pendingEffect = GameScreens.spawnEffect(opponentSide, 13, 34);
                }

                if (opponentSide.moveType != 61 && pendingEffect != -1) {
                    GameScreens.endEffect(pendingEffect);
                    pendingEffect = -1;
                }

                // A special move starts a 25-tick hit pause and slow motion at factor 4 for 16
                // ticks.
                if (roundEnded && Creature.isSpecial(playerAction)) {
                    Creature.playMusic(23);
                    pauseTimer = 25;
                    setSlowMotion(4, 16);
                }

                if (pauseTimer > 0) {
                    pauseTimer--;
                }
                updateCounters();

                // decides which fighter is drawn first
                int opponentAnimation = opponentSide.moveType;
                // paintGame draws fighters[firstDrawn] first, so 0 puts the opponent on top while
                // it attacks.
                Creature.firstDrawn = 1;
                if (Creature.isOpponentPunch(opponentAnimation) || Creature.isOpponentKick(opponentAnimation) || Creature.isOpponentSpecial(opponentAnimation)) {
                    Creature.firstDrawn = 0;
                }
                break;
            }
            case 105:
                // Frees images 12 and 46, reloads both fighters' skins in two passes, then starts
                // the first round.
                opponentSide.noteIndex = 0;
                Creature.images[12] = null;
                Creature.images[46] = null;
                GameScreens.collectGarbage();
                subState++;
                refreshCanvas();
                playerSide.loadSkinImages(true);
                opponentSide.loadSkinImages(true);
                playerSide.loadSkinImages(false);
                opponentSide.loadSkinImages(false);
                startRound();
                subState++;
                refreshCanvas();
                break;
            case 107:
                if (backPressed) {
                    Creature.playSfx(0);
                }
                if (rightKeyPressed) {
                    // The right key on the score table returns to the main menu.
                    GameScreens.returnToMainMenu();
                }
                break;
            case 110:
                if (backPressed) {
                    Creature.playSfx(musicTrack);
                }
                // Any first press leaves the intro and starts the round label on screen 6.
                if (firstPress) {
                    setScreen(6);
                }
                break;
            case 122:
                if (back && commandRepeat == 1) {
                    // Rebuilds the title texts skipped when the save failed, then opens the title
                    // screen.
                    loadSettingsRow();
                    setScreen(1);
                }
                break;
            default:
                // Screens without a case here get the same flags this method derived.
                GameScreens.handleScreenInput(screenId, back, rightKeyPressed, key, backPressed);
                break;
        }

        // Every tick that reaches the end adds one, so setScreen's reset to 0 makes frameTicks
        // count from screen entry.
        frameTicks++;
    }

    /**
     * Returns true when the action is handled here. Otherwise GameScreens.handleMenuAction decides.
     */
    public final boolean handleAction(int action) {
        switch (action) {
            case 1:
                frameTicks = 0;
                // Cursor 0 turns sound on, and splash 1 starts screen 3 unless a community screen
                // opens first.
                Creature.setSound(menuTree.cursor == 0, false, false);
                subState = 0;
                screenSprites.image = Creature.loadImage(1);
                if (GameScreens.communityType != 0 && !demoMode) {
                    if (!GameScreens.openCommunity()) {
                        GameScreens.buildOptionsMenu(menuTree, 0);
                        drawBackPrompt();
                        return true;
                    }
                    break;
                }
                GameScreens.buildOptionsMenu(menuTree, 0);
                drawBackPrompt();
                return true;
            case 2:
                gameMode = 0;
                setScreen(9);
                return true;
            case 3:
                // The menu cursor is the opponent. Modes 5 and 3 go to screen 102 first, and the
                // others start loading at once.
                selectedIndex = menuTree.cursor;
                Creature.stopSound();
                if (gameMode != 5 && instance.gameMode != 3) {
                    startLevelPlay(1);
                    return true;
                }
                setScreen(102);
                return true;
            case 4:
                // Resumes the screen and frameTicks that pauseGame stored, then restarts the
                // music.
                pendingScreen = lastScreenId;
                frameTicks = lastSubState;
                setFont(1, 2);
                Creature.playSfx(musicTrack);
                return true;
            case 5: {
                // Screen 8 is the pause menu, so the sound change there is made from the paused
                // state.
                boolean fromPause = screenId == 8;
                boolean firstItem = menuTree.cursor == 0;
                Creature.setSound(firstItem, false, fromPause);
                menuTree.popHistory();
                return true;
            }
            case 6:
                commitRoundStats();
                // Outside mode 2 and without a resumed campaign, retrying just leaves to the menu.
                // Otherwise, unless registerLoss returns true, the level restarts in mode 2.
                if (gameMode != 2 && !resumeCampaign) {
                    leaveToMenu(true);
                    return true;
                }
                if (!GameScreens.registerLoss()) {
                    if (resumeCampaign) {
                        gameMode = 2;
                    }
                    resumeCampaign = false;
                    GameScreens.startLevel(false);
                    return true;
                }
                break;
            case 14:
                midlet.quit();
                return true;
            case 15: {
                Creature menu = menuTree;
                int cursor;
                // Puts the cursor on the entry matching the current sound setting.
                if (Creature.soundOn) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }
                menu.setCursor(cursor);
                return true;
            }
            case 17:
                // Cursor 0 replays the match in place without reloading images. Other entries
                // restart the level in mode 2, or leave to the menu in other modes.
                if (menuTree.cursor == 0) {
                    resetRoundState();
                    GameScreens.buildBackground();
                    resetPlayers();
                    startRound();
                    break;
                }
                if (gameMode == 2) {
                    GameScreens.startLevel(false);
                    return true;
                }
                leaveToMenu(true);
                return true;
            case 24:
            case 25: {
                boolean isHelp = action == 24;
                // Help uses text 267 with title 29, and the other screen text 266 with title 28.
                setFont(1, 8);
                int textId;
                if (isHelp) {
                    textId = 267;
                } else {
                    textId = 266;
                }
                char[][] source;
                if (textId == -1) {
                    if (titleTextPages != null) {
                        titleTextPages = null;
                        GameScreens.collectGarbage();
                    }
                    titleTextPages = Creature.loadText(Creature.buildUrl(GameScreens.languageIndex, true));
                    source = titleTextPages;
                    if (isHelp) {
                        textId = 1;
                    } else {
                        textId = 0;
                    }
                } else {
                    source = texts;
                }
                // The wrap width leaves 12 px on each side.
                setTitleMenu(source[textId], screenWidth - 12 - 12 - 0);
                titleText = texts[isHelp ? 29 : 28];
                setScreen(23);
                subState = isHelp ? 1 : 0;
                menuCursor = 0;
                return true;
            }
            case 31: {
                // Skips achievement ids 14, 24 and 25. Example: cursor 13 maps to 13, cursor 14 to
                // 15, cursor 22 to 23 and cursor 23 to 26.
                int item = menuTree.cursor;
                if (item > 13) {
                    item++;
                }
                if (item > 23) {
                    item++;
                }
                if (item > 24) {
                    item++;
                }
                GameScreens.unlockAchievement(item);
                return true;
            }
            case 35:
                // Wipes the save, locks menu items, turns sound off and reopens menu 2 on screen
                // 4.
                resetSaveState();
                GameScreens.lockMenuItems(menuTree);
                Creature.setSound(false, false, false);
                setScreen(4);
                menuTree.enqueue(2, 0, true);
                return true;
            case 36:
                setFont(1, 8);
                // Wraps text 365 into buffer 0, 12 px narrower than the screen.
                wrapText(texts[365], screenWidth - 6 - 3 - 3 - 0 - 0);
                return true;
            case 37:
                // Shows the score table on screen 107 without a highlighted entry.
                insertIndex = -1;
                setMenuMode(false);
                return true;
            default:
                return GameScreens.handleMenuAction(action);
        }
        return true;
    }

    /**
     * Starts a round: music, full timer, curtain at 5 and normal speed. The first round of a match
     * shows intro screen 110 with its bar full (subState -1). Later rounds go to screen 6 with
     * frameTicks still running.
     */
    private void startRound() {
        Creature.playMusic(22);
        Creature.stopSound();
        Creature.playMusic(musicTrack);
        int roundLength;
        if (gameMode == 6) {
            roundLength = 540;
        } else {
            roundLength = 1080;
        }
        timer = roundLength;
        subState = 0;
        shakeTimer = 5;
        setSlowMotion(1, 1);
        if (roundNumber == 0) {
            setFont(0, 8);
            wrapText(texts[383], rightX);
            setScreen(110);
            subState = -1;
        } else {
            setScreenWithReset(6, false);
        }
        if (gameMode == 1) {
            GameScreens.startTutorial();
        }
    }

    /**
     * Restores default progress and writes it at once. Demo mode opens levels up to 3. Node flags
     * 87..124 are set to 1 before the level menu is rebuilt, and the score table starts as a copy
     * of GameScreens.rankRewards.
     */
    private void resetSaveState() {
        Creature.soundOn = false;
        achievementBits = 0L;
        campaignWins = 0;
        campaignLosses = 0;
        lossesInRow = 0;
        lossesSinceCheckpoint = 0;
        checkpointScore = 0;
        unsentScore = 0;
        unsentReward = 0;
        unsentSurvivalScore = 0;
        campaignStreak = 0;
        otherModesStreak = 0;
        checkpointWins = 0;
        checkpointLosses = 0;
        GameScreens.currentLevel = -1;
        GameScreens.highestLevel = 0;
        if (demoMode) {
            GameScreens.highestLevel = 3;
        }
        totalScore = 0;
        campaignStrikes = 0;
        survivalScore = 0;
        totalSpecialHits = 0;
        checkpointDifficulty = 0;
        comboCount = 0;
        lossCount = 0;
        progressFirst = 0;
        progressSecond = 0;
        progressThird = 0;
        progressFourth = 0;
        progressFifth = 0;
        GameScreens.savedName = new char[1];
        GameScreens.savedName[0] = '\0';
        GameScreens.visitedLevels = 0;
        for (int i = 87; i <= 124; i++) {
            menuTree.setNodeFlag(i, 1);
        }
        GameScreens.updateLevelMenu(menuTree);
        if (records != null) {
            records = null;
        }
        records = new int[10];
        System.arraycopy(GameScreens.rankRewards, 0, records, 0, 10);
        saveState();
    }

    public final void commitRoundStats() {
        // Mode 2 adds the match counters into lifetime totals, including specialHits into
        // totalSpecialHits. Every mode then clears the per-match counters. Over 50 with the unlock
        // bit set clears the flags of items 56 and 110.
        if (gameMode == 2) {
            totalPunchAttempts += punchAttempts;
            totalKickAttempts += kickAttempts;
            totalSpecialAttempts += specialAttempts;
            totalPunchHits += punchHits;
            totalKickHits += kickHits;
            totalSpecialHits += specialHits;
            if (totalSpecialHits > 50 && GameScreens.awardAchievement(4194304L)) {
                menuTree.setNodeFlag(56, 0);
                menuTree.setNodeFlag(110, 0);
            }
            totalScore += matchScore;
        }
        // cumulativeScore grows in every mode, while totalScore, which is saved, grows only in
        // mode 2.
        cumulativeScore += matchScore;
        punchAttempts = 0;
        kickAttempts = 0;
        specialAttempts = 0;
        punchHits = 0;
        kickHits = 0;
        specialHits = 0;
        timeTotal = 0;
        roundTotal = 0;
        healthTotal = 0;
        bonusPoints = 0;
        matchScore = 0;
        roundMarked = false;
        roundChecked = false;
        fightTicks = 0;
        survivalWins = 0;
        survivalPoints = 0;
        bestFightTicks = -1;
        fightTicksTotal = 0;
    }

    /**
     * Acts only after hideNotify. It drops any key held while hidden, makes the title wait for a
     * key before counting, and restarts music on screens 110 and 105.
     */
    public final void showNotify() {
        if (hidden) {
            hidden = false;
            visibleFlag = true;
            wasHidden = false;
            midlet.paused = false;
            pressedKey = -1000;
            lastAction = pressedKey;
            keyPressedFlag = false;
            if (screenId == 20 || screenId == 1 && menuTree.currentNode == 1) {
                introPending = true;
            }
            if (screenId == 110 || screenId == 105) {
                Creature.playMusic(musicTrack);
            }
        }
    }

    /**
     * Records the key for the next tick. With infiniteAmmo, keys 1 and 3 set comboScore to 100 or
     * 0. With cheatsOn, key 7 ends the opponent and key 9 the player; in mode 5 these fill
     * bonusEnergy and play a move instead.
     */
    public final void keyPressed(int keyCode) {
        this.pressedKey = keyCode;
        lastAction = this.pressedKey;
        keyPressedFlag = true;
        if (keyCode == 49 && infiniteAmmo) {
            playerSide.comboScore = 100;
            return;
        }
        if (keyCode != 51 || !infiniteAmmo) {
            Creature target;
            if (keyCode == 55 && cheatsOn) {
                if (gameMode == 5) {
                    opponentSide.bonusEnergy = opponentSide.bonusEnergyMax;
                    opponentSide.setMove(67);
                    opponentSide.onHit(4);
                    return;
                }
                target = opponentSide;
            } else {
                if (keyCode != 57 || !cheatsOn) {
                    return;
                }
                if (gameMode == 5) {
                    playerSide.bonusEnergy = playerSide.bonusEnergyMax;
                    playerSide.setMove(25);
                    playerSide.onHit(4);
                    return;
                }
                target = playerSide;
            }
            target.health = 0;
            return;
        }
        playerSide.comboScore = 0;
    }

    /**
     * A loser of 0 means the player takes the round. A player win adds 1 to the low nibble of
     * roundWins and an opponent win adds 16 to the high nibble. Each win is counted twice in
     * modes 3, 5, 6, 7 and 8.
     */
    private void endRound(int loser) {
        roundLoser = loser;
        if (roundLoser != 0) {
            if (roundLoser == 1) {
                roundWins += 16;
                if (instance.gameMode == 5 || instance.gameMode == 3 || instance.gameMode == 6 || instance.gameMode == 7 || instance.gameMode == 8) {
                    roundWins += 16;
                }
            }
        } else {
            roundWins++;
            if (instance.gameMode == 5 || instance.gameMode == 3 || instance.gameMode == 6 || instance.gameMode == 7 || instance.gameMode == 8) {
                roundWins += 1;
            }
        }
        // subState 0 restarts the round-end phases, and slow motion runs at factor 6 for 18 ticks.
        instance.subState = 0;
        setSlowMotion(6, 18);
        setScreen(7);
    }

    /**
     * Tiled background. Each row int packs six 30 px tile indices, 4 bits each, lowest first. Rows
     * start at y -5 and are 30 px apart. The pattern repeats every 180 px and scrolls by
     * scrollOffset plus the player's shiftX.
     */
    public static void drawScrollingBackground(Graphics g) {
        Image image = Creature.getImage(43);
        int y = -5;
        int row = 0;
        while (true) {
            int x = 0;
            if (row >= GameScreens.insets[1]) {
                return;
            }
            // The offset stays within -179..179. A negative one starts x at 180, so the columns
            // still sit at their place in the 180 px cycle.
            int offset = (scrollOffset + instance.playerSide.shiftX) % 180;
            boolean wrapped = false;
            if (0 + offset < 0) {
                x = 0 + 180;
            }
            int tiles = GameScreens.shadowColors[row];
            for (int col = 0; col < 6; col++) {
                drawRegion(g, image, x + offset, y, ((tiles >> (col << 2) & 0xf) - 0) * 30, 0, 30, 30, 0);
                x += 30;
                // continue with the first tiles once past the right edge
                if (x + offset > screenWidth && !wrapped) {
                    wrapped = true;
                    col--;
                    x -= 210;
                }
            }
            row++;
            y += 30;
        }
    }

    /**
     * Draws the width x height piece of image whose top-left in the image is srcX, srcY, placed by
     * the Graphics anchor bits (8 right, 1 centre, 32 bottom, 2 vertical centre). The clip is left
     * set to the piece, so callers call setFullClip before drawing anything wider. A null image
     * only sets the clip.
     */
    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        if ((anchor & 8) != 8) {
            if ((anchor & 1) == 1) {
                x -= width >> 1;
            }
        } else {
            x -= width;
        }
        if ((anchor & 0x20) != 32) {
            if ((anchor & 2) == 2) {
                y -= height >> 1;
            }
        } else {
            y -= height;
        }
        g.setClip(x, y, width, height);
        if (image != null) {
            g.drawImage(image, x - srcX, y - srcY, 0);
        }
    }

    /**
     * Draws one glyph and returns its width without the 1 px gap. A no-break space or a break
     * character draws nothing and returns 0.
     */
    public static int drawChar(Graphics g, char c, int x, int y, int anchor) {
        int font = charToIndex(c);
        int index = charIndex(c, font);
        if (index != -1 && index != -256) {
            byte width = glyphWidths[font][index];
            int drawY = alignVertical(y, anchor);
            int drawX = alignHorizontal(x, width, anchor);
            int srcY = drawY - 1 - font * glyphHeight;
            int srcX = drawX - glyphOffsets[font][index];
            g.setClip(drawX, drawY - 1, glyphWidths[font][index], glyphHeight);
            g.drawImage(fontImage, srcX, srcY, 0);
            return width;
        }
        return 0;
    }

    /**
     * Sums the same per-glyph advances that drawText uses. A character whose lookup throws adds
     * nothing. Example: "ab" with 3 px glyphs is 8 px.
     */
    public static int measureWidth(char[] text, int length) {
        int width = 0;
        for (int i = length - 1; i >= 0; i--) {
            char c = text[i];
            try {
                int font = charToIndex(c);
                int index = charIndex(c, font);
                if (index != -256) {
                    if (index >= 0) {
                        width += 1 + glyphWidths[font][index];
                    } else {
                        width += 5;
                    }
                } else {
                    width += 0;
                }
            } catch (Exception e) {
            }
        }
        return width;
    }

    public final void saveState() {
        // Once the store has reported full, no further writes are attempted.
        if (!saveFailed) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("PF_STATUS", true);
                // An empty store gets a new record, which becomes record 1, and a name length of
                // 0. Otherwise record 1 is overwritten.
                boolean isNew = store.getNumRecords() == 0;
                saveBuffer[0] = GameScreens.languageIndex;
                saveBuffer[1] = (byte) (Creature.soundOn ? 1 : 0);
                int pos = 2;
                for (int i = 0; i < 8; i++) {
                    // achievementBits goes low byte first, while the ints below go high byte first.
                    saveBuffer[pos++] = (byte) (int) (achievementBits >> i * 8 & 255);
                }
                saveBuffer[pos++] = campaignWins;
                saveBuffer[pos++] = campaignLosses;
                saveBuffer[pos++] = lossesInRow;
                saveBuffer[pos++] = lossesSinceCheckpoint;
                saveBuffer[pos++] = (byte) (checkpointScore >> 24 & 0xff);
                saveBuffer[pos++] = (byte) (checkpointScore >> 16 & 0xff);
                saveBuffer[pos++] = (byte) (checkpointScore >> 8 & 0xff);
                saveBuffer[pos++] = (byte) (checkpointScore >> 0 & 0xff);
                saveBuffer[pos++] = (byte) (unsentScore >> 24 & 0xff);
                saveBuffer[pos++] = (byte) (unsentScore >> 16 & 0xff);
                saveBuffer[pos++] = (byte) (unsentScore >> 8 & 0xff);
                saveBuffer[pos++] = (byte) (unsentScore >> 0 & 0xff);
                saveBuffer[pos++] = (byte) (unsentReward >> 24 & 0xff);
                saveBuffer[pos++] = (byte) (unsentReward >> 16 & 0xff);
                saveBuffer[pos++] = (byte) (unsentReward >> 8 & 0xff);
                saveBuffer[pos++] = (byte) (unsentReward >> 0 & 0xff);
                saveBuffer[pos++] = (byte) (unsentSurvivalScore >> 24 & 0xff);
                saveBuffer[pos++] = (byte) (unsentSurvivalScore >> 16 & 0xff);
                saveBuffer[pos++] = (byte) (unsentSurvivalScore >> 8 & 0xff);
                saveBuffer[pos++] = (byte) (unsentSurvivalScore >> 0 & 0xff);
                // The cast keeps -128..127, and the load sign-extends it back, so a negative run
                // survives.
                saveBuffer[pos++] = (byte) campaignStreak;
                saveBuffer[pos++] = checkpointWins;
                saveBuffer[pos++] = checkpointLosses;
                saveBuffer[pos++] = (byte) GameScreens.currentLevel;
                saveBuffer[pos++] = (byte) GameScreens.highestLevel;
                for (int i = 0; i < 10; i++) {
                    saveBuffer[pos++] = (byte) (records[i] >> 24 & 0xff);
                    saveBuffer[pos++] = (byte) (records[i] >> 16 & 0xff);
                    saveBuffer[pos++] = (byte) (records[i] >> 8 & 0xff);
                    saveBuffer[pos++] = (byte) (records[i] >> 0 & 0xff);
                }
                saveBuffer[pos++] = (byte) (totalScore >> 24 & 0xff);
                saveBuffer[pos++] = (byte) (totalScore >> 16 & 0xff);
                saveBuffer[pos++] = (byte) (totalScore >> 8 & 0xff);
                saveBuffer[pos++] = (byte) (totalScore >> 0 & 0xff);
                saveBuffer[pos++] = (byte) (GameScreens.visitedLevels >> 24 & 0xff);
                saveBuffer[pos++] = (byte) (GameScreens.visitedLevels >> 16 & 0xff);
                saveBuffer[pos++] = (byte) (GameScreens.visitedLevels >> 8 & 0xff);
                saveBuffer[pos++] = (byte) (GameScreens.visitedLevels >> 0 & 0xff);
                saveBuffer[pos++] = (byte) (campaignStrikes >> 8 & 0xff);
                saveBuffer[pos++] = (byte) (campaignStrikes >> 0 & 0xff);
                saveBuffer[pos++] = (byte) (totalSpecialHits >> 8 & 0xff);
                saveBuffer[pos++] = (byte) (totalSpecialHits >> 0 & 0xff);
                saveBuffer[pos++] = (byte) checkpointDifficulty;
                saveBuffer[pos++] = (byte) lossCount;
                saveBuffer[pos++] = (byte) progressFirst;
                saveBuffer[pos++] = (byte) progressSecond;
                saveBuffer[pos++] = (byte) progressThird;
                saveBuffer[pos++] = (byte) progressFourth;
                saveBuffer[pos++] = (byte) progressFifth;
                if (!isNew) {
                    saveBuffer[pos++] = (byte) GameScreens.savedName.length;
                    for (int i = 0; i < GameScreens.savedName.length; i++) {
                        saveBuffer[pos++] = (byte) GameScreens.savedName[i];
                    }
                } else {
                    saveBuffer[pos++] = 0;
                }
                if (!isNew) {
                    store.setRecord(1, saveBuffer, 0, pos);
                } else {
                    store.addRecord(saveBuffer, 0, pos);
                }
            } catch (RecordStoreFullException e) {
                // A full store sets saveFailed. Other failures are dropped, and the save is
                // attempted again next time.
                saveFailed = true;
            } catch (Exception e) {
            } finally {
                try {
                    // store is null when opening failed, and the resulting exception is dropped
                    // here.
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Puts the cursor on the sound entry and wraps the title texts: texts 6 and 7 above and below
     * the countdown, and 383 for the intro.
     */
    public final void loadSettingsRow() {
        Creature menu = menuTree;
        int cursor;
        if (!Creature.soundOn) {
            cursor = 1;
        } else {
            cursor = 0;
        }
        menu.setCursor(cursor);
        frameTicks = 0;
        setFont(0, 2);
        wrapTextLines(texts[6], rightX, 0);
        wrapTextLines(texts[7], rightX, 1);
        wrapTextLines(texts[383], rightX, 2);
    }

    /**
     * After the results, a resumed campaign in mode 5 goes back to mode 2. A win queues menu 3 on
     * screen 9, and a loss opens the retry menu.
     */
    public final void finishResults() {
        if (resumeCampaign && gameMode == 5) {
            gameMode = 2;
            GameScreens.startLevel(false);
            return;
        }
        if (actionResult == 0) {
            leaveToMenu(true);
            menuTree.enqueue(3, 0, false);
            setScreen(9);
            if (gameMode == 5) {
                GameScreens.handleMenuAction(20);
            }
            return;
        }
        showRetryMenu();
    }

    private void pauseGame() {
        // Only fight screens save their state for resuming, but sound stops on every call.
        if (screenId == 6 || screenId == 60 || screenId == 17) {
            lastScreenId = screenId;
            lastSubState = frameTicks;
            menuTree.enqueue(5, 0, true);
            setScreen(8);
        }
        Creature.stopSound();
    }

    private void updateCounters() {
        // Slow-down: while loopDelay runs nothing changes. After that, outside screen 7 it ends at
        // once, and on screen 7 slowFactor drops by one per tick. Falling below 1 resets it to 1
        // and clears speedCounter.
        if (loopDelay <= 0) {
            // Example after endRound: factor 6 holds for 18 ticks, then drops by one per tick on
            // screen 7 and is back at 1 five ticks later.
            if (screenId != 7) {
                slowFactor = 1;
                playerSide.speedCounter = 0;
                opponentSide.speedCounter = 0;
            } else {
                slowFactor--;
            }
        } else {
            loopDelay--;
        }
        if (slowFactor < 1) {
            slowFactor = 1;
            playerSide.speedCounter = 0;
            opponentSide.speedCounter = 0;
        }
    }

    /**
     * Selects a font, or keeps it with -1, and loads its tables, height and strip image. Only
     * variant 4 changes the image, adding 45: 45 for fonts 0 and 1, 57 for font 2. Other variants
     * all use the same image.
     */
    public static void setFont(int font, int variant) {
        if (font != -1) {
            fontIndex = font;
        }
        glyphOffsets = allGlyphOffsets[fontIndex];
        glyphWidths = allGlyphWidths[fontIndex];
        fontCharset = fontCharsets[fontIndex];
        glyphHeight = GameScreens.fontHeights[fontIndex];
        int imageIndex = 0;
        if (fontIndex != 1) {
            if (fontIndex != 0) {
                if (fontIndex == 2) {
                    lineHeight = 11;
                    lineHeightAlt = 12;
                    imageIndex = 12;
                }
            } else {
                imageIndex = 0;
                lineHeight = 11;
                lineHeightAlt = 12;
            }
        } else {
            imageIndex = 0;
            lineHeight = 11;
            lineHeightAlt = 12;
        }
        if (variant != 4) {
            if (variant == 8) {
                imageIndex += 0;
            }
        } else {
            imageIndex += 45;
        }
        fontImage = Creature.getImage(imageIndex);
    }

    // maps a character to its glyph position in the font; -1 is a space, -256 is invisible
    private static int charIndex(char c, int font) {
        // The two quote marks and the euro sign become U+00FD..U+00FF before the range start is
        // subtracted. charToIndex has already placed them in the last range because they lie above
        // every start.
        if (c != '\u201c') {
            if (c != '\u201e') {
                if (c != '\u20ac') {
                    if (c == '\u00a0') {
                        return -1;
                    }
                    if (c == '\u0082' || c == '\u200b') {
                        return -256;
                    }
                } else {
                    c = '\u00ff';
                }
            } else {
                c = '\u00fe';
            }
        } else {
            c = '\u00fd';
        }
        return c - fontCharset[font];
    }

    /**
     * Picks the arena, frees images, advances the music track, sets the bar steps and starts
     * loading on screen 21 from subState 0.
     */
    public final void startLevelPlay(int choice) {
        if (presetChoice == -1) {
            choiceResult = GameScreens.pickArena();
        } else {
            choiceResult = presetChoice;
            presetChoice = -1;
        }
        this.pendingChoice = choice;
        Creature.clearLowerImages();
        Creature.clearUpperImages();
        Creature.images[44] = null;
        Creature.images[43] = null;
        GameScreens.collectGarbage();
        musicTrack = Creature.cycleIndex(musicTrack);
        if (pendingChoice != 2 && pendingChoice != 1) {
            loadingBase = 0;
            loadingSteps = 22;
        } else {
            loadingBase = 0;
            loadingSteps = 10;
        }
        setScreen(21);
        subState = 0;
    }

    /**
     * Frees level images and menu text, optionally starts the theme, and opens screen 4, queueing
     * menu 2 when openMenu is set.
     */
    private void setScreenAndClear(boolean openMenu, boolean playTheme) {
        Creature.clearLowerImages();
        Creature.clearUpperImages();
        Creature.images[43] = null;
        Creature.images[12] = null;
        Creature.images[44] = null;
        Creature.images[48] = null;
        Creature.images[12] = null;
        menuItems = null;
        menuFlags = null;
        GameScreens.collectGarbage();
        if (playTheme) {
            Creature.startSound(0);
            Creature.playMusic(0);
            Creature.playMusic(18);
        }
        setScreen(4);
        if (openMenu) {
            menuTree.enqueue(2, 0, true);
        }
    }

    public final void setSlowMotion(int slowFactor, int loopDelay) {
        // A slowFactor below 1 is stored as 1. Both fighters get it as speedCounter.
        if (slowFactor <= 0) {
            slowFactor = 1;
        }
        this.slowFactor = slowFactor;
        this.loopDelay = loopDelay;
        if (0 == 0) {
            playerSide.speedCounter = this.slowFactor;
            opponentSide.speedCounter = this.slowFactor;
        }
    }

    /**
     * left and right are frameTable rows drawn from images[4] at the bottom corners, and -1 hides
     * a key.
     */
    public static void drawSoftKeys(Graphics g, int left, int right) {
        if (left != -1) {
            drawImageClipped(g, Creature.images[4], 0, screenHeight - 0, frameTable[left], 36);
        }
        if (right != -1) {
            drawImageClipped(g, Creature.images[4], screenWidth, screenHeight - 0, frameTable[right], 40);
        }
    }

    /**
     * The same placement as drawSoftKeys, with text ids instead of images.
     */
    public final void drawSoftKeyTexts(Graphics g, int left, int right) {
        if (left != -1 || right != -1) {
            setFont(0, 2);
        }
        if (left != -1) {
            drawTextId(g, left, 0, screenHeight, 36);
        }
        if (right != -1) {
            drawTextId(g, right, screenWidth, screenHeight, 40);
        }
    }

    public final void paintGame(Graphics g) {
        // Draws the background, or the transition during a hit pause, then both fighters, effects
        // and the overlay. Mode 5 shows progress bars instead of the stats panel.
        clearScreen(g, 0);
        if (pauseTimer <= 0) {
            GameScreens.paintScrollingBackground(g);
        } else {
            GameScreens.paintTransition(g);
        }
        int index = Creature.firstDrawn;
        for (int i = 0; i < 2; i++) {
            fighters[index].drawMap(g);
            index = 1 - index;
        }
        GameScreens.paintEffects(g);
        GameScreens.paintBackground(g);
        if (gameMode == 5) {
            GameScreens.paintProgress(g, fighters);
            return;
        }
        GameScreens.paintStatsPanel(g);
    }

    /**
     * Finds the smallest slot whose score is below the new score; equal scores are not displaced.
     * Scanning from 4 down to 0 keeps that slot. Example with 900, 700, 500, 300, 100 and score
     * 600: slot 2. The old entries of slots 2 and 3 move down, the old last entry drops off, and
     * the new entry gets text offset 0.
     */
    public static boolean insertHighScore(int score) {
        int position = -1;
        for (int i = 4; i >= 0; i--) {
            int candidate;
            if (score <= records[i * 2 + 1]) {
                candidate = position;
            } else {
                candidate = i;
            }
            position = candidate;
        }
        if (position != -1) {
            insertIndex = position;
            for (int i = 3; i >= position; i--) {
                int from = i * 2;
                int to = (i + 1) * 2;
                records[to + 0] = records[from + 0];
                records[to + 1] = records[from + 1];
            }
            records[position * 2 + 0] = 0;
            records[position * 2 + 1] = score;
            return true;
        }
        return false;
    }

    /**
     * Writes value right to left into digits chars ending at offset + digits - 1. Once the value
     * is used up, the rest become spaces, so 0 still writes "0". Example: 42 with four digits at
     * offset 5 gives "  42" in positions 5..8. digits is cut to fit the buffer.
     */
    public static final void formatNumber(char[] buffer, int offset, int value, int digits, boolean clear) {
        int length = buffer.length;
        if (length != 0) {
            if (clear) {
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = ' ';
                }
            }
            if (offset + digits > length) {
                digits = length - offset;
            }
            boolean done = false;
            int pos = offset + digits - 1;
            for (int i = 0; i < digits; i++) {
                if (!done) {
                    buffer[pos] = (char) (value % 10 + 48);
                    value /= 10;
                } else {
                    buffer[pos] = ' ';
                }
                pos--;
                if (value == 0) {
                    done = true;
                }
            }
        }
    }

    /**
     * Draws a wrap buffer line by line at centerX and returns the y below the last line. Anchor
     * bit 2 first lifts the block by half its height.
     */
    public final int drawLines(Graphics g, int y, int lineIndex, int anchor) {
        if ((anchor & 2) == 2) {
            y -= lineCounts[lineIndex] * lineHeight / 2;
        }
        for (int i = 0; i < lineCounts[lineIndex]; i++) {
            drawTextLine(g, wrappedLines[lineIndex][i], centerX, y, anchor);
            y += lineHeight;
        }
        return y;
    }

    /**
     * Draws the label in variant 8 at x 2, then the value in variant 2 right after it.
     */
    private void drawLabelLine(Graphics g, int y, char[] label, char[] value) {
        int labelWidth = 0;
        if (label != null) {
            setFont(0, 8);
            labelWidth = drawTextLine(g, label, 2, y, 20);
        }
        if (value != null) {
            setFont(0, 2);
            drawTextLine(g, value, 2 + labelWidth, y, 20);
        }
    }

    /**
     * Three columns: the label at x 2, the value right-aligned at 81% of the width minus 11, and
     * the points right-aligned at the screen edge.
     */
    public final void drawRow(Graphics g, int y, char[] label, char[] value, char[] points) {
        if (label != null) {
            setFont(0, 8);
            drawTextLine(g, label, 2, y, 20);
        }
        if (value != null) {
            setFont(0, 2);
            drawTextLine(g, value, screenWidth * 81 / 100 - 11, y, 24);
        }
        if (points != null) {
            setFont(0, 8);
            drawTextLine(g, points, screenWidth, y, 24);
        }
    }

    public GameCanvas(Pillowfight midlet) {
        // hidden starts true, so the first showNotify clears the input state. keyBuffer holds "fps
        // : " plus four digits. opponentLetters gives the 18 opponent file letters.
        this();
        slowFactor = 1;
        menuStep = 0;
        keyBuffer = new char[9];
        fighters = new Creature[2];
        opponentLetters = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r'};
        pendingEffect = -1;
        bestFightTicks = -1;
        visibleFlag = true;
        hidden = true;
        introPending = false;
        wrappedLines = new char[3][32][30];
        lineCounts = new int[3];
        lineWidths = new int[3];
        nameBufferLength = 10;
        nameBuffer = new char[nameBufferLength];
        playerWasHit = false;
        saveBuffer = new byte[500];
        unsentScore = 0;
        unsentReward = 0;
        unsentSurvivalScore = 0;
        this.midlet = midlet;
        // Static helpers and GameScreens reach this canvas only through these two references.
        instance = this;
        GameScreens.canvas = this;
        selectedIndex = -1;
        pressedKey = -1000;
        lastAction = -1000;
        Creature.timeStart = 0L;
        Creature.timeElapsed = 0L;
        Creature.timePaused = 0L;
    }

    /**
     * Turns menu flags into Graphics anchor bits: 16 gives left (4), 32 right (8), 64 centre (1).
     * Left wins when several are set, and -1 means no change.
     */
    private static int alignFromFlags(int flags) {
        if ((flags & 0x10) != 16) {
            if ((flags & 0x20) != 32) {
                if ((flags & 0x40) != 64) {
                    return -1;
                }
                return 1;
            }
            return 8;
        }
        return 4;
    }

    /**
     * Flag 4 gives variant 8 and flag 8 gives variant 2, with 4 taking precedence. -1 means no
     * change.
     */
    private static int colorFromFlags(int flags) {
        if ((flags & 4) != 4) {
            if ((flags & 8) == 8) {
                return 2;
            }
            return -1;
        }
        return 8;
    }

    /**
     * Flag 1 gives font 0 and flag 2 gives font 1, with 1 taking precedence. -1 means no change.
     */
    private static int fontFromFlags(int flags) {
        if ((flags & 1) != 1) {
            if ((flags & 2) == 2) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    /**
     * x where a line with this alignment is anchored: the right edge, the centre, or 0 for left.
     */
    private static int anchorX(int align) {
        if (align != 8) {
            if (align != 1) {
                return 0;
            }
            return centerX;
        }
        return screenWidth;
    }

    /**
     * Counts decimal digits of the magnitude, at least 1 and at most 10. Example: 1250 gives 4,
     * and 0 gives 1.
     */
    public static final int digitCount(int value) {
        if (value < 0) {
            value = -value;
        }
        int digits = 0;
        for (; ++digits < 10 && value >= 10; value /= 10) {
        }
        return digits;
    }

    /**
     * Scans the range starts from the last one down. A character below every start falls back to
     * range 0.
     */
    public static int charToIndex(char c) {
        int i;
        for (i = fontCharset.length - 1; i >= 0 && c < fontCharset[i]; i--) {
        }
        if (i >= 0) {
            return i;
        }
        return 0;
    }

    /**
     * Vertical centring (2) takes precedence over bottom (32).
     */
    private static int alignVertical(int y, int anchor) {
        if ((anchor & 2) != 2) {
            if ((anchor & 0x20) == 32) {
                return y - lineHeight;
            }
            return y;
        }
        return y - lineHeight / 2;
    }

    /**
     * Horizontal centring (1) takes precedence over right (8).
     */
    private static int alignHorizontal(int x, int width, int anchor) {
        if ((anchor & 1) == 1) {
            return x - width / 2;
        }
        if ((anchor & 8) != 8) {
            return x;
        }
        return x - width;
    }

    /**
     * With immediate, screenId changes now instead of at the next tick.
     */
    public final void setScreenState(int screen, boolean resetTicks, boolean immediate) {
        this.pendingScreen = screen;
        if (immediate) {
            screenId = screen;
        }
        if (resetTicks) {
            frameTicks = 0;
        }
    }

    /**
     * Opens the score table on screen 107, with subState 1 or 0 from the flag.
     */
    public final void setMenuMode(boolean flag) {
        int mode;
        if (!flag) {
            mode = 0;
        } else {
            mode = 1;
        }
        subState = mode;
        setScreen(107);
    }

    /**
     * Resets both fighters and clears the player's hit streak before a round.
     */
    public final void resetPlayers() {
        for (int i = 0; i < 2; i++) {
            fighters[i].reset();
        }
        playerSide.hitStreak = 0;
    }

    // damage dealt to the player by the opponent's current move
    public final int computeDamage() {
        // With cheatsOn the player takes no damage. Mode 5 doubles damage for selectedIndex 0..2.
        // Example: strength 6 against skinIndex 3 (cost 1) gives 6 + 8 = 14. A move that is
        // no attack deals 0.
        if (!cheatsOn) {
            int multiplier;
            // The multiplier applies to the whole sum. Example in mode 5 with strength 6 against
            // cost 5: 2 * 6 = 12.
            if (gameMode == 5 && selectedIndex < 3) {
                multiplier = 2;
            } else {
                multiplier = 1;
            }
            if (Creature.isOpponentPunch(opponentSide.actionState)) {
                return multiplier * (opponentSide.strength + (5 - levelCosts[playerSide.skinIndex]) * 2);
            }
            if (Creature.isOpponentKick(opponentSide.actionState)) {
                return multiplier * (opponentSide.kickDamage + (5 - levelCosts[playerSide.skinIndex]) * 2);
            }
            if (Creature.isOpponentSpecial(opponentSide.actionState)) {
                return multiplier * (opponentSide.attack + (5 - levelCosts[playerSide.skinIndex]) * 2);
            }
        }
        return 0;
    }

    // damage dealt to the opponent by the player's current move
    private int computeScore() {
        // Specials add (powerFactors - 2) * 5, punches and kicks add (damageFactors - 2) * 2. In
        // mode 8 only specials deal damage. Example for skinIndex 3: +6 on punches, -5 on
        // specials.
        if (!Creature.isSpecial(playerSide.actionState)) {
            if (gameMode != 8) {
                if (Creature.isPunch(playerSide.actionState)) {
                    return playerSide.strength + (damageFactors[playerSide.skinIndex] - 2) * 2;
                }
                if (Creature.isKick(playerSide.actionState)) {
                    return playerSide.kickDamage + (damageFactors[playerSide.skinIndex] - 2) * 2;
                }
            }
            return 0;
        }
        return playerSide.attack + (powerFactors[playerSide.skinIndex] - 2) * 5;
    }

    private void addPoints(int points) {
        // No power is gained while the player's special plays, and mode 1 reports the points
        // instead. Example: addPoints(10) for skinIndex 2 adds 25. Power is not capped here.
        if (!Creature.isSpecial(playerSide.moveType)) {
            if (gameMode == 1) {
                GameScreens.addPower(points);
                return;
            }
            playerSide.comboScore += points + (powerFactors[playerSide.skinIndex] - 2) * 5;
        }
    }

    /**
     * Runs once per visible period. It marks the hide for showNotify and the next tick, then
     * pauses the game.
     */
    public final void hideNotify() {
        if (visibleFlag) {
            wasHidden = true;
            hidden = true;
            visibleFlag = false;
            pauseGame();
        }
    }

    /**
     * Draws the gauge band at y with the given height, one pixel wider than the screen on each
     * side.
     */
    public final void drawScoreboard(Graphics g, int y, int height) {
        setFullClip(g);
        GameScreens.paintGauge(g, -1, y, screenWidth + 3, height, centerX, frameTicks);
        Creature.getImage(47);
        if (35 > frameTable.length) {
            return;
        }
    }

    public static boolean hasAchievements(long mask) {
        // True when every bit of mask is set in achievementBits, so mask 0 is always true.
        if ((achievementBits & mask) != mask) {
            return false;
        }
        return true;
    }

    /**
     * Maps opponent code letters 'a'..'e' to 0..4. Any other letter gives 0.
     */
    public static int opponentIndex() {
        if (instance.opponentSide.code[0] != 'a') {
            if (instance.opponentSide.code[0] == 'b') {
                return 1;
            }
            if (instance.opponentSide.code[0] == 'c') {
                return 2;
            }
            if (instance.opponentSide.code[0] == 'd') {
                return 3;
            }
            if (instance.opponentSide.code[0] == 'e') {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Index of the lowest set bit among bits 0..26, or 27 when none of them is set.
     */
    public static int firstUnlockIndex() {
        long mask = 1L;
        int bit = 0;
        int index = 0;
        while (bit < 27 && (unlockBits & mask) != mask) {
            mask <<= 1;
            bit++;
            index++;
        }
        return index;
    }

    /**
     * Key 2 (50) scrolls up and key 8 (56) down, kept within 0..menuCount - visibleCount. The
     * cursor stays at 0 when every line fits. Example: 20 lines with 13 visible stop at 7.
     */
    public static void moveSelection(int key) {
        if (key != 50) {
            if (key != 56 || ++menuCursor <= menuCount - visibleCount) {
                return;
            }
            menuCursor = menuCount - visibleCount;
            if (menuCursor >= 0) {
                return;
            }
        } else if (--menuCursor >= 0) {
            return;
        }
        menuCursor = 0;
    }

    /**
     * Wraps texts[383] into buffer 0 for the bottom band of splash screen 3, then shows that
     * screen.
     */
    public final void drawBackPrompt() {
        setFont(0, 8);
        wrapText(texts[383], rightX);
        setScreen(3);
    }

    /**
     * Queues menu node 12 and opens screen 16, where the retry menu is handled.
     */
    public final void showRetryMenu() {
        menuTree.enqueue(12, 0, true);
        setScreen(16);
    }

    public final void leaveToMenuDefault() {
        leaveToMenu(true);
    }

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Clears per-match round state before a match loads or replays.
     */
    private void resetRoundState() {
        roundNumber = 0;
        subState = 0;
        scrollOffset = 0;
        roundWins = 0;
        actionResult = -1;
        roundLoser = 0;
        pauseTimer = 0;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so loading screens show each step
     * while the tick is still working.
     */
    public final void refreshCanvas() {
        repaint();
        serviceRepaints();
    }

    public static void setTitleText(char[] text) {
        titleText = text;
    }

    public static int textWidth(char[] text) {
        return measureWidth(text, text.length);
    }

    public final void leaveToMenu(boolean openMenu) {
        setScreenAndClear(openMenu, true);
    }

    public static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void setFullClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final int drawTextId(Graphics g, int textId, int x, int y, int anchor) {
        return drawTextLine(g, texts[textId], x, y, anchor);
    }

    /**
     * Needs instance set by the constructor, and draws the whole array.
     */
    public static int drawTextLine(Graphics g, char[] text, int x, int y, int anchor) {
        return instance.drawText(g, text, text.length, x, y, anchor);
    }

    /**
     * frame holds x, y, width and height of the region, as in frameTable rows.
     */
    public static void drawImageClipped(Graphics g, Image image, int x, int y, short[] frame, int anchor) {
        drawRegion(g, image, x, y, frame[0], frame[1], frame[2], frame[3], anchor);
    }

    /**
     * Releasing any key ends the hold, so the next tick sees no key and the next press starts
     * again at commandRepeat 1.
     */
    public final void keyReleased(int keyCode) {
        keyPressedFlag = false;
        commandRepeat = 0;
    }

    /**
     * Replaces texts with the set for the current languageIndex.
     */
    public static void loadPalettes() {
        texts = Creature.loadText(Creature.buildUrl(GameScreens.languageIndex, false));
    }
}
