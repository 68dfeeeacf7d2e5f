/*
 * Shared engine for a fighting game on the mobile-Java platform, used in two ways: each instance
 * is either a fighter (player or opponent, each holding the other in opponent) or a menu model,
 * and static state holds an image cache, one MIDI player and a 40-slot particle pool. Fighters are
 * driven per frame: setAction picks an animation chain, tickMovement advances it and returns a
 * round status, and nextEvent with setupWave or setupTurn feed the opponent's move queue in
 * timers. Menus keep nested lists in tileFlags, cellState and itemList, with a small stack for
 * going back; applyInput moves the cursor and drawBar paints it. Network helpers share one request
 * shape: openConnection, openRequest writes a fixed header, the caller writes a command,
 * readResponse skips the reply header, closeAll releases everything. Effects are spawned with
 * spawnEffect, moved by updateEffects and painted by drawEffects, which also advances the shared
 * frame counter.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {
	/**
	 * Image file codes read in the static block; imagePath turns code n into the resource name "/"
	 * + n + "p.png".
	 */
	public static final byte[] imageCodes;
	/**
	 * Rows are indexed by a kind-0 particle's size and columns by its age mod 8, giving an offset
	 * added to 49 to choose a sprite rectangle.
	 */
	private static int[][] shapeTable;
	private static Player soundPlayer;
	/**
	 * The effect arrays form 40 parallel slots; a slot is live while effectAge < effectMax and
	 * free otherwise, so an all-zero slot counts as free.
	 */
	private static int[] effectKinds;
	private static int[] effectFrame;
	private static int[] effectMax;
	private static int[] effectDx;
	private static int[] effectDy;
	private static int[] effectY;
	private static int[] effectX;
	private static int[] effectRand;
	private static int[] effectSize;
	private static int[] effectAge;
	/**
	 * Counted up once per drawEffects call; updateEffects uses it to advance ages only on every
	 * divisor-th frame.
	 */
	private static int frameCounter;
	public static long winStreakBit;
	public static String appTag;
	public static MIDlet midlet;
	/**
	 * Cache of 74 decoded images indexed by slot; fighters use 8 to 57 by variant, effects use
	 * slot 7.
	 */
	public static Image[] images;
	public static long flagBit2;
	public static long flagBit3;
	public static boolean soundOn;
	public static int soundState;
	/**
	 * Id of the MIDI track currently started, or -1; startSound skips work when asked for this
	 * same id.
	 */
	public static int currentTrack;
	/**
	 * Push counter for game mode 5: onHit moves it by one per hit, and tickMovement ends the round
	 * once it passes 2 in either direction.
	 */
	public static int levelDirection;
	/**
	 * Last sound id requested, kept even while muted so setSoundEnabled can resume it.
	 */
	public static int currentSound = -1;
	public static int blockSize;
	/**
	 * Next free position in itemList; items of a newly started menu are appended from here.
	 */
	private short cursorIndex;
	/**
	 * With stackValue, a stack of up to 8 saved (menu, row) pairs used for going back through
	 * menus.
	 */
	private short[] stackKind;
	/**
	 * Item ids of all menus packed end to end; each menu record in tileFlags gives its start and
	 * count here.
	 */
	private short[] itemList;
	public short[] stackValue;
	public short selectedIndex;
	public byte[][] tileOffsetX;
	public Image background;
	public char[] glyphChars;
	public short[][] frameTiles;
	public int[] waveCounts;
	public int levelNumber;
	public boolean reversed;
	public GameEngine opponent;
	public long[] scoreTable;
	public String[] labels;
	/**
	 * In menu mode, 4 shorts per menu: label, start in itemList, item count, visible rows. In
	 * fighter mode, loadSprites fills it as the map from action code to first animation cell.
	 */
	public short[] tileFlags;
	public short stackSize;
	public short[][] frameRects;
	/**
	 * Opponent move queue; an entry encodes direction*100 + move with the direction stored plus
	 * one, and -1 marks an empty slot.
	 */
	public int[] timers;
	public boolean pendingJump;
	public int roundLength;
	public byte[][] tileOffsetY;
	public String[] textLabels;
	public byte[] stepTable;
	/**
	 * In menu mode, 4 shorts per item: label, target menu (-1 none, -2 back), value, state (0
	 * normal, 1 not selectable, 2 hidden). In fighter mode it holds each animation cell's
	 * successor cell.
	 */
	public short[] cellState;
	public boolean isPlayer;
	public byte[][] frameKinds;
	public byte[] frameCounts;
	public int currentState;
	public int bonusLevel;
	public int[] timeTable;
	public int homeX;
	public int[] waveStart;
	public int action;
	public int[] waveLength;
	public int cell;
	public int maxHp;
	public int timeUnit;
	public int lives;
	public int bonusTimer;
	public int combo;
	public int offsetX;
	public int kickCount;
	public int fallCount;
	public int stepsLeft;
	public int stepCounter;
	public int facing;
	public int moveDir;
	public int queueIndex;
	public int queuePos;
	public int waveDuration;
	public int waveStep;
	public int maxWave;
	public int waveProgress;
	public int hitState;
	public byte[] cellKinds;
	public boolean turnDone;
	public int currentCell;
	public boolean loaded;
	public int scrollOffset;
	public boolean forcedNext;
	public int scrollTop;
	public int frameVariant;
	public int[] spriteSizes;
	public int cursorRow;
	public int hpBonus;
	public int[] waveCountTable;
	public int[] waveSteps;
	public int laneCount;
	public int moveCounter;
	public int spacing;
	public int energy;
	public int morale;
	public int fatigue;
	public int recoverRate;
	public int baseY;
	public int drain;
	public int actionCode;
	public int frameRate;
	public int knockback;
	public int cursorTarget;
	public int maxScroll;
	public int suffixNumber;
	public int jumpCount;
	public int posX;
	public int pp;

	static {
		currentTrack = -1;
		appTag = "";
		images = new Image[74];
		// the first char holds the count, the following chars the codes
		char length = "".charAt(0);
		byte[] codes = new byte[length];
		for (int i = 0; i < length; i++) {
			int ch = "".charAt(i + 1);
			// Codes above 127 are folded into the negative byte range, e.g. 200 becomes 127 - 200
			// = -73.
			if (ch > 127)
				ch = 127 - ch;
			codes[i] = (byte) ch;
		}
		imageCodes = codes;
		winStreakBit = 8192L;
		flagBit2 = 8388608L;
		flagBit3 = 16777216L;
		blockSize = 2;
		shapeTable = new int[][] {};
		// All slots start with age 0 and max 0, so every one is free for spawnEffect.
		effectKinds = new int[40];
		effectX = new int[40];
		effectY = new int[40];
		effectDx = new int[40];
		effectDy = new int[40];
		effectSize = new int[40];
		effectFrame = new int[40];
		effectMax = new int[40];
		effectAge = new int[40];
		effectRand = new int[40];
	}

	public static int getVersion() {
		return 2;
	}

	/**
	 * Must run before any network call, since openConnection and openRequest read application
	 * properties through midlet.
	 */
	public static void init(MIDlet midletVal, String appTagVal) {
		midlet = midletVal;
		appTag = appTagVal;
	}

	public static HttpConnection openConnection() throws IOException {
		// The entry-point application property is trimmed of surrounding spaces and opened as an
		// HTTP connection.
		return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
	}

	/**
	 * Only reads the cache; it never loads, so a slot not yet filled gives null.
	 */
	public static Image getImage(int index) {
		if (images[index] != null)
			return images[index];
		return null;
	}

	/**
	 * Keys 1 to 4 choose a suffix; any other key keeps the empty default.
	 */
	public static String getSuffix(int key) {
		String suffix = "";
		switch (key) {
		case 1:
			suffix = "";
			break;
		case 2:
			suffix = "";
			break;
		case 3:
			suffix = "";
			break;
		case 4:
			suffix = "";
			break;
		}
		return suffix;
	}

	public boolean setRect(int cellIdx, int label, int target, int value, int state) {
		// Each item takes 4 consecutive shorts, e.g. item 3 writes indices 12 to 15; all values
		// are narrowed to short.
		int i = cellIdx * 4;
		cellState[i + 0] = (short) label;
		cellState[i + 1] = (short) target;
		cellState[i + 2] = (short) value;
		cellState[i + 3] = (short) state;
		return true;
	}

	public static void resetEffect(int index) {
		// Setting age equal to max marks the slot free for reuse without clearing its other data.
		effectAge[index] = effectMax[index];
	}

	public void setStep(int stepCount) {
		stepCounter = stepCount;
		// stepsLeft starts at twice the given count, e.g. 5 gives 10, before the move action 61 is
		// applied.
		stepsLeft = stepCounter << 1;
		setAction(61);
	}

	public void setPhase(int val) {
		// Setting both to the same row means the next applyInput sees no cursor motion and starts
		// no scroll.
		cursorRow = val;
		cursorTarget = val;
	}

	public boolean setRectNoFlag(int cellIdx, int label, int target, int value) {
		return setRect(cellIdx, label, target, value, 0);
	}

	public boolean setRectDefault(int cellIdx, int label, int target) {
		// Value -1 and state 0 give a normal selectable item that returns -1 when activated.
		return setRectNoFlag(cellIdx, label, target, -1);
	}

	public void draw(Graphics g, int x, int y) {
		// Width -1 selects drawBar's default of 140 pixels, with the menu's header row drawn.
		drawBar(g, x, y, -1, true);
	}

	private void drawHeader(Graphics g, int x, int y) {
		// The label comes from slot 0 of the current menu's record; anchor 17 is top plus
		// horizontal center.
		short label = tileFlags[currentCell * 4 + 0];
		GameCanvas.setFont(0, 8);
		GameCanvas.drawString(g, Util.getText(label), x, y + 0, 17);
	}

	public void setLeft(int index, int label) {
		cellState[index * 4 + 0] = (short) label;
	}

	public void setState(int index, int state) {
		cellState[index * 4 + 3] = (short) state;
	}

	private int getState(int menu, int row) {
		// State is slot 3 of the item record reached through the menu's item list.
		return cellState[(getItem(menu, row)) * 4 + 3];
	}

	public int getItem(int menu, int row) {
		// Slot 1 of the menu record is its start in itemList, e.g. a menu starting at 10 maps row
		// 3 to itemList[13].
		return itemList[tileFlags[menu * 4 + 1] + row];
	}

	public boolean setItem(int index, int label) {
		// Starts an empty menu whose items begin at the current end of itemList, with 12 visible
		// rows; it also becomes the target of insertItem, so items are added by calling insertItem
		// after this.
		tileFlags[index * 4 + 0] = (short) label;
		tileFlags[index * 4 + 1] = cursorIndex;
		tileFlags[index * 4 + 2] = 0;
		tileFlags[index * 4 + 3] = 12;
		selectedIndex = (short) index;
		return true;
	}

	/**
	 * Builds a menu model: 164 menu records and 164 item records of 4 shorts each, 328 item slots,
	 * and the 8-deep back stack; reversed true makes cursor movement wrap around.
	 */
	public GameEngine(boolean forMenu, boolean optional, boolean extended) {
		reversed = true;
		stackKind = new short[8];
		stackValue = new short[8];
		tileFlags = new short[656];
		cellState = new short[656];
		itemList = new short[328];
	}

	public GameEngine(boolean first, boolean second) {
	}

	public GameEngine() {
	}

	private void resetCursor() {
		// Clears scroll and both cursor rows so a newly entered menu starts at its top.
		scrollTop = 0;
		cursorTarget = 0;
		cursorRow = 0;
	}

	private static void refresh() {
		// Advances the loading progress counter and repaints, so the screen updates between slow
		// image loads.
		GameCanvas.instance.loadStep++;
		GameCanvas.instance.refreshScreen();
	}

	public static void reloadImage(int index) {
		// The old image is dropped and garbage collected before decoding, so the old and new image
		// are never both held.
		images[index] = null;
		Util.collectGarbage();
		images[index] = loadImage(index);
	}

	private static String imagePath(int index) {
		// The byte code is appended as a signed decimal number.
		return (new StringBuffer()).append("/").append(imageCodes[index]).append("p.png").toString();
	}

	public static String getPath(int key, boolean withSuffix) {
		String path = (new StringBuffer()).append("/").append(getSuffix(key)).append("").toString();
		if (GameCanvas.plainPaths)
			path = "";
		if (withSuffix)
			return (new StringBuffer()).append(path).append("").toString();
		return path;
	}

	public void exitMenu(int state, int value, boolean overwrite) {
		// With overwrite, the stack is popped until empty, so the new state becomes the only
		// entry.
		if (overwrite)
			while (popState() > 0)
				;
		pushState(state, value);
		// pushState cleared the cursor, so current state and row are read back from the entry just
		// pushed.
		int top = stackSize - 1;
		if (top >= 0) {
			currentState = stackKind[top];
			cursorTarget = stackValue[top];
		}
		// A non-pressed key becomes -1000, which only commits currentState and cursorTarget into
		// currentCell and cursorRow.
		applyInput(-1000, 0);
	}

	private int pushState(int state, int value) {
		stackKind[stackSize] = (short) state;
		stackValue[stackSize] = (short) value;
		// The stack saturates: once 8 entries are used, further pushes keep overwriting slot 7.
		if (++stackSize >= 8)
			stackSize = 7;
		resetCursor();
		return stackSize;
	}

	public int popState() {
		// Popping an empty stack clamps to 0 and restores slot 0 again.
		if (--stackSize < 0)
			stackSize = 0;
		currentState = stackKind[stackSize];
		cursorTarget = stackValue[stackSize];
		if (currentState == 2)
			startSound(18);
		resetCursor();
		return stackSize;
	}

	public static boolean isIdle(GameEngine e) {
		// The player is judged by its raw action code, the opponent by the collapsed code that
		// setAction stores in action.
		if (e.isPlayer ? e.actionCode == 0 : e.action == 0)
			return true;
		return false;

	}

	public static boolean isBusy(GameEngine e) {
		// The player is busy during collapsed moves 5, 1, 9 and 10; the opponent during 19, 4 and
		// 34.
		if (e.isPlayer ? isSpecialC(e.action) || isSpecialD(e.action) || isSpecialG(e.action) : isSpecialB(e.action) || isSpecialE(e.action)
				|| isSpecialA(e.action))
			return true;
		return false;
	}

	public boolean canMove() {
		// Only the player can move, and only while the opponent is not in code 65, not being
		// knocked back, and this fighter's countdown has run out; moves 1 and 5 also need the cell
		// two steps along the chain to link to itself, i.e. the animation is about to settle.
		if (isPlayer && opponent.actionCode != 65 && !opponent.reversed && currentCell <= 0
				&& (actionCode == 0 || actionCode == 22 || actionCode == 23 || actionCode == 15 || (isSpecialD(action) || isSpecialC(action))
						&& cellState[cellState[cellState[cell]]] == cellState[cellState[cell]]))
			return true;
		return false;
	}

	public boolean isAlive() {
		// Action code 65 is the only code treated as not alive.
		if (actionCode != 65)
			return true;
		return false;
	}

	public static boolean isSpecialA(int action) {
		// These predicates test the collapsed codes that setAction produces, e.g. 19 stands for
		// the whole range 19 to 33.
		if (action == 34)
			return true;
		return false;
	}

	public static boolean isSpecialB(int action) {
		if (action == 19)
			return true;
		return false;
	}

	public static boolean isSpecialC(int action) {
		if (action == 5)
			return true;
		return false;
	}

	public static boolean isSpecialD(int action) {
		if (action == 1)
			return true;
		return false;
	}

	public static boolean isSpecialE(int action) {
		if (action == 4)
			return true;
		return false;
	}

	public static boolean isRangeF(int action) {
		if (action >= 44 && action <= 48)
			return true;
		return false;
	}

	public static boolean isSpecialG(int action) {
		if (action == 9 || action == 10)
			return true;
		return false;
	}

	public boolean isQueueEmpty() {
		// The queue ends at the array's end or at the first -1 entry.
		if (queuePos == timers.length || timers[queuePos] == -1)
			return true;
		return false;
	}

	public void resetAllEffects() {
		for (int i = 0; i < effectKinds.length; i++)
			resetEffect(i);

	}

	public GameEngine(boolean clearImages) {
		// Clears the shared static cache, so creating this object affects every instance.
		for (int i = 0; i < images.length; i++)
			images[i] = null;

	}

	public static void clearCacheHigh() {
		// Frees the slots filled by the opponent branch of drawLabels: 28 to 32 shifted by 6 per
		// variant, plus 9.
		for (int i = 28; i <= 57; i++)
			images[i] = null;

		images[9] = null;
		Util.collectGarbage();
	}

	public static void clearCacheLow() {
		// Frees the slots filled by the player branch of drawLabels: 10 to 14 shifted by 6 per
		// variant, plus 8.
		for (int i = 10; i <= 27; i++)
			images[i] = null;

		images[8] = null;
		Util.collectGarbage();
	}

	public static void playSound(int id) {
		// Ids outside 0 to 7 are ignored; a player already in state 400 (started) is left playing.
		if (id < 0 || id > 7)
			return;
		if (soundPlayer != null) {
			if (soundPlayer.getState() == 400)
				return;
		} else
			loadSound(id);
		startSound(id);
	}

	public static Image loadImage(int id) {
		imagePath(id);
		// Collecting before and after the decode keeps peak memory low; any decode failure gives
		// null, so callers must handle a missing image.
		Util.collectGarbage();
		Image image;
		try {
			image = Image.createImage(imagePath(id));
		} catch (Exception e) {
			image = null;
		}
		Util.collectGarbage();
		return image;
	}

	public static DataInputStream readResponse(HttpConnection conn) throws IOException {
		int iResponseCode = 0;

		try {
			// A failure to read the status is treated as status 0, which takes the same null path
			// as any non-200 reply.
			iResponseCode = conn.getResponseCode();
		} catch (IOException e) {
			iResponseCode = 0;
		}
		if (iResponseCode == 200) {
			DataInputStream is = ((InputConnection) conn).openDataInputStream();
			// skip the response header
			is.readLong();
			// The caller then starts reading at the command's own result fields; a null return
			// makes callers' first read fail inside their try and return their failure value.
			is.readInt();
			is.readUTF();
			is.readInt();
			return is;
		}

		return null;
	}

	public static void stopSound() {
		// currentTrack is cleared first so the next startSound reloads; stop and close errors are
		// swallowed and the player is always dropped.
		currentTrack = -1;
		if (soundPlayer != null)
			try {
				soundPlayer.stop();
			} catch (Exception e) {
			}
		try {
			if (soundPlayer != null)
				soundPlayer.close();
		} catch (Exception e) {
		}
		soundPlayer = null;
	}

	public static void setSoundEnabled(boolean sound, boolean keepSetting, boolean playJingle) {
		// With keepSetting true, playback changes but the stored soundOn choice stays as it was.
		if (!keepSetting)
			soundOn = sound;
		if (sound) {
			if (!playJingle)
				startSound(currentSound);
			else
				try {
					// Instead of resuming the track, two short tones play at full volume: 95 ms
					// then 150 ms.
					Manager.playTone(60, 95, 100);
					Manager.playTone(64, 150, 100);
				} catch (Exception e) {
				}
		} else {
			stopSound();
		}
		// The sound menu is refreshed whether sound was turned on or off.
		GameCanvas.instance.updateSoundMenu();
	}

	public void drawHud(Graphics g, int x, int y) {
		GameCanvas config = GameCanvas.instance;
		GameCanvas.fillScreen(g, 10539263);
		// The title slides down with the panel animation frame and stops at 16, e.g. frame 3 gives
		// -6 and frame 6 gives 18, capped to 16.
		int titleY = (-30) + config.panelFrame * 8;
		if (titleY > 16)
			titleY = 16;
		g.setColor((188), (213), (255));
		Util.drawShape(g, GameCanvas.centerX, GameCanvas.groundY, GameCanvas.centerX, config.panelFrame * 4);
		config.drawTitle(g, titleY, (15));
		drawHeader(g, GameCanvas.centerX, titleY);
		// The list is centered on the screen; the caller's x becomes its top and y its width, and
		// no header row is added.
		drawBar(g, GameCanvas.centerX, x, y, false);
	}

	public void setAction(int val) {
		int baseAction = val;
		// The opponent collapses ranges of raw codes to one representative: 4 to 18 to 4, 19 to 33
		// to 19, 34 to 43 to 34, 61 to 64 to 61, 56 to 57 to 56 and 44 to 48 to 44.
		if (!isPlayer) {
			if (baseAction >= 4 && baseAction <= 18)
				baseAction = 4;
			else if (baseAction >= 19 && baseAction <= 33)
				baseAction = 19;
			else if (baseAction >= 34 && baseAction <= 43)
				baseAction = 34;
			else if (baseAction >= 61 && baseAction <= 64)
				baseAction = 61;
			else if (baseAction >= 56 && baseAction <= 57) {
				// actionCode still holds the previous action here; unless it was 70 or steps
				// remain, both counters are cleared.
				if (actionCode != 70 && stepCounter <= 0) {
					stepCounter = stepsLeft = 0;
				} else if (stepsLeft > scrollTop * 75 / (100)) {
					stepCounter += scrollTop * 75 / (100);
					stepsLeft = stepsLeft - scrollTop * 75 / (100);
				} else {
					stepCounter = stepCounter + stepsLeft;
					stepsLeft = 0;
				}
				baseAction = 56;
			} else if (baseAction >= 44 && baseAction <= 48)
				baseAction = 44;
		} else if (baseAction >= 1 && baseAction <= 4) {
			baseAction = 1;
			GameCanvas.instance.highMoveCount++;
		} else if (baseAction >= 5 && baseAction <= 8) {
			baseAction = 5;
			GameCanvas.instance.midMoveCount++;
		} else if (baseAction >= 9 && baseAction <= 13) {
			baseAction = 9;
			GameCanvas.instance.lowMoveCount++;
		}
		action = baseAction;
		// action keeps the collapsed code for the predicates, actionCode the raw one.
		actionCode = val;
		int counter;
		// An opponent in code 70 keeps its current cell and counts scrollTop ticks; otherwise the
		// action's first cell is looked up and its duration loaded.
		if (!isPlayer && actionCode == 70)
			counter = scrollTop;
		else {
			cell = tileFlags[val];
			counter = stepTable[cell];
		}
		moveCounter = counter;
	}

	public void setFacing(int value) {
		int direction;
		// Only 0 stays 0; any other value, including negatives, becomes 1.
		if (value == 0)
			direction = 0;
		else
			direction = 1;
		facing = direction;
	}

	public void changeState(int state) {
		// Saves the current menu and row so going back returns there.
		pushState(currentCell, cursorRow);
		currentState = state;
		int row = 0;
		cursorTarget = row;
		currentCell = currentState;
		if (currentCell == 4)
			row = 1;
		// Both rows are set directly, so no scroll animation starts; menu 4 opens on row 1, all
		// others on row 0.
		cursorRow = cursorTarget = row;
	}

	public void resetTurn() {
		turnDone = false;
		queuePos = 0;
		fallCount = 0;
		// The round lasts waveDuration plus Util.random(range), where a range below 1 is replaced
		// by 2; e.g. duration 12 and step 24 give Util.random(12) added to 12.
		int range = waveStep - waveDuration;
		if (range < 1)
			range = 2;
		roundLength = waveDuration + Util.random(range);
		// Morale restored per idle tick in tickMovement, e.g. a round of 12 gives 100 / 12 = 8.
		drain = 100 / roundLength;
		for (int i = 0; i < timers.length; i++)
			timers[i] = -1;

	}

	public void setupTurn(int variation) {
		for (int i = 0; i < timers.length; i++)
			timers[i] = -1;

		queuePos = 0;
		forcedNext = false;
		morale = 100;
		Util.newWave = true;
		// Fixed scripted queues: variation 1 queues moves 52, 4 and 20, variation 0 queues move
		// 19, all with direction 0; other values leave the queue empty.
		switch (variation) {
		case 1:
			timers[0] = 152;
			timers[1] = 104;
			timers[2] = 120;
			break;

		case 0:
			timers[0] = 119;
			break;
		}
		stepsLeft = 5;
		facing = -1;
	}

	public static void loadSound(int id) {
		System.out.println((new StringBuffer()).append("load sound-").append(id).toString());
		// Any existing player is stopped and closed first, so only one player is held at a time.
		if (soundPlayer != null)
			stopSound();
		if (id < 0 || id > 7)
			return;
		// Tracks are read as the resource "/<id>.mid".
		String path = (new StringBuffer()).append("/").append(id).append(".mid").toString();
		InputStream is = path.getClass().getResourceAsStream(path);
		if (is != null)
			try {
				soundPlayer = Manager.createPlayer(is, "audio/midi");
				if (soundPlayer != null) {
					// Prefetching acquires resources up front so start() begins with less delay;
					// currentSound changes only when loading succeeds.
					soundPlayer.prefetch();
					currentSound = id;
				}
			} catch (Exception e) {
				System.out.println((new StringBuffer()).append("could not load sound-").append(id).toString());
				currentTrack = -1;
				// On failure the stream is closed here; on success it stays with the player.
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
	}

	public static void startSound(int id) {
		System.out.println((new StringBuffer()).append("play sound-").append(id).toString());
		if (id < 0 || id > 7)
			return;
		// The request is recorded before the mute checks so a later setSoundEnabled can resume it.
		currentSound = id;
		if (!GameCanvas.instance.soundAvailable || !soundOn || currentSound == currentTrack || currentSound == -1)
			return;
		// The guard above returned when id equals currentTrack, so this always stops and reloads.
		if (id != currentTrack) {
			stopSound();
			loadSound(id);
		}
		if (soundPlayer == null)
			return;
		try {
			currentTrack = id;
			// Ids 1, 6 and 7 play once; every other id loops without end (-1).
			int loopCount = id != 7 && id != 6 && id != 1 ? -1 : 1;
			soundPlayer.setLoopCount(loopCount);
			soundPlayer.start();
		} catch (MediaException e) {
			return;
		}
	}

	public static void closeAll(DataInputStream is, DataOutputStream os, HttpConnection conn) {
		// Output, then input, then the connection are closed; null arguments are skipped and
		// errors ignored.
		if (os != null)
			try {
				os.close();
			} catch (IOException e) {
			}
		if (is != null)
			try {
				is.close();
			} catch (IOException e) {
			}
		if (conn != null)
			try {
				conn.close();
			} catch (IOException e) {
			}
	}

	public static int rateGame(int rating, String comment) {
		HttpConnection conn = null;
		DataInputStream input = null;
		DataOutputStream output = null;
		int iAppResult = 0;

		try {
			// Request body after the header: the command name, the rating and, when comment is not
			// null, the comment; any failure returns 0.
			conn = openConnection();
			output = openRequest(conn, 1);
			output.writeUTF("RATEGAME");
			output.writeInt(rating);
			if (comment != null)
				output.writeUTF(comment);
			input = readResponse(conn);
			iAppResult = input.readInt();
		} catch (Exception ex) {
			return 0;
		} finally {
			closeAll(input, output, conn);
		}
		return iAppResult;
	}

	public static int setUserProp(String sUserPropId, String sUserPropValue) {
		HttpConnection conn = null;
		DataInputStream input = null;
		DataOutputStream output = null;
		int iAppResult = 0;

		try {
			conn = openConnection();
			output = openRequest(conn, 1);
			output.writeUTF("SetUserProp");
			output.writeUTF(sUserPropId);
			output.writeUTF(sUserPropValue);
			input = GameEngine.readResponse(conn);
			iAppResult = input.readInt();
		} catch (Exception ex) {
			return 0;
		} finally {
			closeAll(input, output, conn);
		}
		return iAppResult;
	}

	public static int lookupUserProp(String sUserPropId, StringBuffer returnData) {
		HttpConnection conn = null;
		DataInputStream input = null;
		DataOutputStream output = null;
		int iAppResult = 0;

		try {
			conn = openConnection();
			output = openRequest(conn, 1);
			output.writeUTF("LookupUserProp");
			output.writeUTF(sUserPropId);
			input = GameEngine.readResponse(conn);
			// The reply is a result code then a text value appended to returnData; on failure the
			// method returns whatever code was read before it, or 0.
			iAppResult = input.readInt();
			returnData.append(input.readUTF());
		} catch (Exception ex) {
			return iAppResult;
		} finally {
			closeAll(input, output, conn);
		}
		return iAppResult;
	}

	public static int registerUser(String sUserData, String sValidationMethod, StringBuffer returnData) {
		HttpConnection conn = null;
		DataInputStream input = null;
		DataOutputStream output = null;
		int iAppResult = 0;

		try {
			conn = openConnection();
			output = openRequest(conn, 1);
			output.writeUTF("REGISTERUSER");
			output.writeUTF(sUserData);
			// A null validation method is simply not written.
			if (sValidationMethod != null)
				output.writeUTF(sValidationMethod);
			input = GameEngine.readResponse(conn);
			iAppResult = input.readInt();
			returnData.append(input.readUTF());
		} catch (Exception ex) {
			return iAppResult;
		} finally {
			closeAll(input, output, conn);
		}
		return iAppResult;
	}

	public static int addHighScore(int score, String hldisplay, String thisextra, StringBuffer returnData) {
		HttpConnection conn = null;
		DataInputStream input = null;
		DataOutputStream output = null;
		// Starts at -1 so a failure before the reply is read returns -1.
		int iAppResult = -1;

		try {
			conn = openConnection();
			output = openRequest(conn, 1);
			output.writeUTF("addHighScore");
			output.writeInt(score);
			// Null display and extra strings are sent as empty strings so the body always has both
			// fields.
			if (hldisplay == null)
				hldisplay = "";
			output.writeUTF(hldisplay);
			if (thisextra == null)
				thisextra = "";
			output.writeUTF(thisextra);
			input = GameEngine.readResponse(conn);
			iAppResult = input.readInt();
			returnData.append(input.readUTF());
		} catch (Exception ex) {
			return iAppResult;
		} finally {
			closeAll(input, output, conn);
		}
		return iAppResult;
	}

	public static DataInputStream getHighScore(int start, int amount, String extra) {
		HttpConnection conn = null;
		DataInputStream input = null;
		DataOutputStream output = null;

		try {
			conn = openConnection();
			output = openRequest(conn, 1);
			output.writeUTF("getHighScore");
			output.writeInt(start);
			output.writeInt(amount);
			if (extra == null)
				extra = "";
			output.writeUTF(extra);
			input = readResponse(conn);
			// A negative result code means no scores; the stream is closed and null is returned.
			if (input.readInt() < 0) {
				input.close();
				input = null;
			}
		} catch (Exception ex) {
			closeAll(input, output, conn);
			closeAll(null, null, null);
			return null;
		}
		// the response stream stays open for the caller
		closeAll(null, output, conn);
		return input;
	}

	public static DataOutputStream openRequest(HttpConnection conn, int messCode) throws IOException {
		int gameId;

		conn.setRequestMethod("POST");
		// A missing content-type property defaults to any type; the value "NONE" suppresses the
		// header.
		String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
		if (contentType != null) {
			contentType = contentType.trim();
			if ("NONE".equals(contentType)) {
				contentType = null;
			}
		}
		else {
			contentType = "*/*";
		}
		if (contentType != null) {
			conn.setRequestProperty("content-type", contentType);
		}
		conn.setRequestProperty("accept", "*/*");
		DataOutputStream output = new DataOutputStream(((OutputConnection) conn).openOutputStream());
		String userIdTag;
		// The user id is read from the property named by the user-tag property, or from a default
		// key when that is missing.
		userIdTag = midlet.getAppProperty("UNITYUSERTAG") != null ? midlet.getAppProperty("UNITYUSERTAG").trim() : "UNITYUSERID";
		// Fixed header: a constant marker, user id, device id, game id, appTag, a zero, then the
		// message code; the command body follows.
		output.writeInt(90001);
		output.writeUTF(midlet.getAppProperty(userIdTag).trim());
		// The device id must parse as an integer; a failure throws out to the caller, whose catch
		// treats the request as failed.
		output.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
		try {
			String unityGameId = midlet.getAppProperty("UNITYGAMEID");
			// A missing or unparsable game id is sent as -1.
			gameId = unityGameId != null ? Integer.parseInt(unityGameId.trim()) : -1;
		}
		catch (Exception e) {
			gameId = -1;
		}
		output.writeInt(gameId);
		output.writeUTF(appTag);
		output.writeInt(0);
		output.writeInt(messCode);
		return output;
	}

	public final int readLevelData(DataInputStream s) {
		int iAppResult;
		try {
			// Reply layout: a string, an int, the level number, an int, then the entry count used
			// as the return value.
			s.readUTF();
			s.readInt();
			levelNumber = s.readInt();
			s.readInt();
			iAppResult = s.readInt();

			// Arrays are reallocated only when the count exceeds their current length, otherwise
			// reused with old entries past the count left in place.
			if (labels == null || iAppResult > labels.length) {
				timers = new int[iAppResult];
				labels = new String[iAppResult];
				waveCounts = new int[iAppResult];
				textLabels = new String[iAppResult];
			}
			// Each entry is a timer int, a label, a count and a text string.
			roundLength = iAppResult;
			int i = 0;
			while (i < roundLength) {
				timers[i] = s.readInt();
				labels[i] = s.readUTF();
				waveCounts[i] = s.readInt();
				textLabels[i] = null;
				textLabels[i] = s.readUTF();
				i++;
			}
		}
		catch (IOException e) {
			// Any read error returns -1; the stream is closed in every case.
			iAppResult = -1;
		}
		finally {
			try {
				s.close();
			}
			catch (IOException e) {
			}
		}
		return iAppResult;
	}

	public int spawnEffectAt(GameEngine fighter, int position, int effectKind) {
		int index = 0;
		int boneIndex = 0;

		// Looks for the first part of the fighter's current animation cell whose kind equals
		// position; if none matches, part 0 is used.
		for (index = 0; index < fighter.frameCounts[fighter.cell]; index++)
			if (fighter.frameKinds[fighter.cell][index] == position) {
				boneIndex = index;
				break;
			}

		// The anchor is the part's center: position plus part offset plus half the tile width,
		// e.g. posX 100, offset 10 and width 20 give 120.
		int x = fighter.posX + fighter.tileOffsetX[fighter.cell][boneIndex] + (fighter.frameRects[fighter.frameTiles[fighter.cell][boneIndex]][2] >> 1);
		int y = fighter.baseY + fighter.tileOffsetY[fighter.cell][boneIndex] + (fighter.frameRects[fighter.frameTiles[fighter.cell][boneIndex]][3] >> 1);
		// Kinds 13 to 16 add fixed offsets so their sprites sit beside the anchor.
		switch (effectKind) {
		case 13:
			x += 34;
			y += 36;
			break;

		case 14:
			x = x + (-18);
			y += 39;
			break;

		case 15:
			x = x + (-25);
			y += 40;
			break;

		case 16:
			x += 19;
			y += 41;
			break;
		}
		return spawnEffect(x, y, 0, 0, effectKind);
	}

	public void spawnBurst(GameEngine fighter, int position, int amount) {
		int index = 0;
		int boneIndex = 0;

		for (index = 0; index < fighter.frameCounts[fighter.cell]; index++)
			if (fighter.frameKinds[fighter.cell][index] == position) {
				boneIndex = index;
				break;
			}

		int x = fighter.posX + fighter.tileOffsetX[fighter.cell][boneIndex] + (fighter.frameRects[fighter.frameTiles[fighter.cell][boneIndex]][2] >> 1);
		int y = fighter.baseY + fighter.tileOffsetY[fighter.cell][boneIndex] + (fighter.frameRects[fighter.frameTiles[fighter.cell][boneIndex]][3] >> 1);
		index = 0;
		// Each particle is jittered by Util.random(10) - 5 in position and Util.random(16) - 8 in
		// velocity around the anchor.
		while (index < amount) {
			index++;
			spawnEffect(x + Util.random(10) - 5, y + Util.random(10) - 5, Util.random(16) - 8, Util.random(16) - 8, 0);
		}
	}

	public void drawTiles(Graphics g) {
		GameEngine owner = null;
		// The horizontal shake always comes from the player's offsetX, so an opponent shakes with
		// the player's kick.
		if (!isPlayer)
			owner = opponent;
		else
			owner = this;
		int left = owner.offsetX + posX;
		int top = baseY;
		// Parts are drawn from the last to the first, so part 0 ends up on top.
		int index = frameCounts[cell] - 1;

		while (index >= 0) {
			int tile = frameTiles[cell][index];
			short[] bounds = frameRects[tile];
			int x = left + tileOffsetX[cell][index];
			int y = top + tileOffsetY[cell][index];
			byte image = frameKinds[cell][index];
			int variation = 0;
			// Kinds 10, 13 and 28 to 32 add 6 slots per variant to reach the recolored copy, e.g.
			// kind 10 in variant 2 uses slot 22; other kinds use the base slot.
			switch (image) {
			case 14:
				variation = 0;
				break;

			case 33:
				variation = 6 * 0;
				break;

			case 11:
			case 12:
				variation = 6 * 0;
				break;

			case 10:
			case 13:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				variation = 6 * frameVariant;
				break;
			}
			index--;
			GameCanvas.drawSprite(g, getImage(variation + image), x, y, bounds, 0);
		}
	}

	public void drawLabels(boolean full) {
		boolean isLeftBar = false;
		// The opponent branch fills slots 28 to 32 plus 6 per variant and slot 9; the player
		// branch fills 10 to 14 and slot 8.
		if (!isPlayer) {
			String textParamLeft = "";
			String textParamRight = "";
			String titleParam = "";
			// Palette names depend on frameVariant only when suffixNumber is nonzero; with no
			// palette name the plain image is reloaded instead.
			if (suffixNumber != 0)
				switch (frameVariant) {
				case 0:
					textParamRight = "";
					textParamLeft = "";
					titleParam = "";
					break;

				case 1:
					titleParam = "";
					textParamLeft = "";
					textParamRight = "";
					break;

				case 2:
					textParamRight = "";
					textParamLeft = "";
					break;
				}
			if (!textParamLeft.equals(""))
				if (full) {
					// Recolored images use a palette resource whose name ends in suffixNumber.
					String key = (new StringBuffer()).append(textParamLeft).append("").append(suffixNumber).toString();
					loadImageFromResource(28 + 6 * frameVariant, key);
				} else if ((textParamLeft.equals("") || textParamLeft.equals(""))
						&& suffixNumber == 1)
					loadImageFromResource(31 + 6 * frameVariant, (new StringBuffer()).append(
							textParamLeft).append("").toString());
				else
					reloadImage(31 + 6 * frameVariant);
			else if (full)
				reloadImage(28 + 6 * frameVariant);
			else
				reloadImage(31 + 6 * frameVariant);
			// refresh runs between loads so the loading screen advances during the long rebuild.
			refresh();
			if (full) {
				if (!textParamRight.equals("")) {
					String key = (new StringBuffer()).append(textParamRight).append("").append(suffixNumber).toString();
					loadImageFromResource(29 + 6 * frameVariant, key);
					refresh();
					if (!textParamRight.equals(""))
						loadImageFromResource(30 + 6 * frameVariant, (new StringBuffer()).append(
								textParamRight).append("").append(suffixNumber).toString());
					else
						reloadImage(30 + 6 * frameVariant);
				} else {
					reloadImage(29 + 6 * frameVariant);
					refresh();
					reloadImage(30 + 6 * frameVariant);
				}
				refresh();
				if (!titleParam.equals("")) {
					String key = (new StringBuffer()).append(titleParam).append("").toString();
					loadImageFromResource(32 + 6 * frameVariant, key);
				} else
					reloadImage(32 + 6 * frameVariant);
				refresh();
			}
			// Only the partial load (full false) also reloads slot 9.
			if (!full)
				isLeftBar = true;
			if (!isLeftBar)
				return;
			reloadImage(9);
			refresh();
		} else {
			String variantParam = "";
			String bonusParam = "";
			if (suffixNumber != 0)
				switch (frameVariant) {
				case 0:
					variantParam = "";
					break;

				case 1:
					variantParam = "";
					break;

				case 2:
					variantParam = "";
					break;
				}
			if (bonusLevel != 0)
				switch (0) {
				case 0:
					bonusParam = "";
					break;

				case 1:
					bonusParam = "";
					break;

				case 2:
					bonusParam = "";
					break;
				}
			if (full) {
				if (!bonusParam.equals("")) {
					loadImageFromResource(11 + 6 * 0, (new StringBuffer()).append(bonusParam).append("")
							.append(bonusLevel).toString());
					if (!bonusParam.equals(""))
						loadImageFromResource(12 + 6 * 0, (new StringBuffer()).append(bonusParam).append("")
								.append(bonusLevel).toString());
					else
						reloadImage(12 + 6 * 0);
				} else {
					reloadImage(11 + 6 * 0);
					refresh();
					reloadImage(12 + 6 * 0);
				}
				refresh();
				// Slot 14 takes a palette named from pp when pp is nonzero, else the plain image.
				if (pp != 0)
					loadImageFromResource(14, (new StringBuffer()).append("pp").append(pp).toString());
				else
					reloadImage(14);
				refresh();
			}
			if (!variantParam.equals(""))
				if (full)
					loadImageFromResource(10 + 6 * frameVariant, (new StringBuffer()).append(variantParam).append("")
							.append(suffixNumber).toString());
				else if (!variantParam.equals(""))
					loadImageFromResource(13 + 6 * frameVariant, (new StringBuffer()).append(variantParam).append("")
							.append(suffixNumber).toString());
				else
					reloadImage(13 + 6 * frameVariant);
			else if (full)
				reloadImage(10 + 6 * frameVariant);
			else
				reloadImage(13 + 6 * frameVariant);
			refresh();
			// The partial player load also reloads slot 8.
			if (!full)
				reloadImage(8);
		}
	}

	// builds an image from the base PNG with its PLTE chunk overwritten by the given palette resource
	public static void loadImageFromResource(int id, String suffix) {
		// Sizes are found by reading each resource once to its end; buffers are then allocated and
		// both resources read again.
		Util.collectGarbage();
		DataInputStream str = null;
		DataInputStream paletteStr = null;
		int baseLength = 0;
		int paletteLength = 0;
		String img = imagePath(id);
		try {
			str = new DataInputStream(img.getClass().getResourceAsStream(img));
			while (str.read() != -1)
				baseLength++;
			str.close();
			str = null;
			paletteStr = new DataInputStream(img.getClass().getResourceAsStream((new StringBuffer()).append("/").append(suffix)
					.toString()));
			while (paletteStr.read() != -1)
				paletteLength++;
			paletteStr.close();
			paletteStr = null;
			Util.collectGarbage();
			byte imageData[] = new byte[baseLength];
			byte paletteData[] = new byte[paletteLength];
			str = new DataInputStream(img.getClass().getResourceAsStream(img));
			str.readFully(imageData);
			str.close();
			str = null;
			paletteStr = new DataInputStream(img.getClass().getResourceAsStream((new StringBuffer()).append("/").append(suffix)
					.toString()));
			paletteStr.readFully(paletteData);
			paletteStr.close();
			paletteStr = null;

			// Finds the first occurrence of the four-byte chunk tag; if none is found, chunk stays
			// 0 and the palette is written over the file start.
			int chunk = 0;
			for (int i = 0; i < baseLength; i++)
				if (imageData[i] == 80 && imageData[i + 1] == 76 && imageData[i + 2] == 84 && imageData[i + 3] == 69) {
					chunk = i;
					break;
				}
			// The whole palette resource overwrites the image bytes from the tag on, so it must
			// match the length of what it replaces.
			System.arraycopy(paletteData, 0, imageData, chunk, paletteLength);
			// The image is decoded from the patched bytes and stored directly in the cache slot.
			images[id] = Image.createImage(imageData, 0, baseLength);
		} catch (Exception e) {
			// Any failure leaves a 1x1 blank image, so the slot is never null after this call.
			images[id] = Image.createImage(1, 1);
			try {
				str.close();
			} catch (Exception e2) {
			}
			try {
				paletteStr.close();
			} catch (Exception e2) {
			}
		}
		System.gc();
	}

	public static void loadCollisionData() {
		InputStream input = null;
		DataInputStream dataInput = null;

		// Loads glyph widths and offsets for 3 fonts from the resources "/0", "/1" and "/2"; each
		// font's charRanges entry lists range start characters, and one array is built per range.
		GameCanvas.glyphOffsets = new short[3][][];
		GameCanvas.glyphWidths = new byte[3][][];

		try {
			for (int k = 0; k < 3; k++) {
				int i = GameCanvas.charRanges[k].length;
				GameCanvas.glyphOffsets[k] = new short[i][];
				GameCanvas.glyphWidths[k] = new byte[i][];
				// activeRanges is switched to this font's range table before its glyphs are read.
				GameCanvas.activeRanges = GameCanvas.charRanges[k];
				input = GameCanvas.instance.getClass().getResourceAsStream("/" + k);
				if (input != null) {
					dataInput = new DataInputStream(input);
					// Header: two unsigned shorts that are skipped, then the number of glyphs.
					dataInput.readUnsignedShort();
					dataInput.readUnsignedShort();
					int max = dataInput.readUnsignedShort();
					char ch = GameCanvas.charRanges[k][0];
					int index = 0;
					for (int s = 1; s < i; s++) {
						ch = GameCanvas.charRanges[k][s];
						// Each range gets one slot per character up to the next range start, plus
						// one.
						int span = ch - GameCanvas.charRanges[k][s - 1];
						GameCanvas.glyphWidths[k][index] = new byte[span + 1];
						GameCanvas.glyphOffsets[k][index] = new short[span + 1];
						index++;
					}
					int len = max - ch + 1;
					GameCanvas.glyphWidths[k][index] = new byte[len + GameCanvas.charRanges[k][0]];
					GameCanvas.glyphOffsets[k][index] = new short[len + GameCanvas.charRanges[k][0]];
					for (int j = 0; j < i; j++) {
						GameCanvas.glyphOffsets[k][j][0] = 0;
						GameCanvas.glyphWidths[k][j][0] = 0;
					}
					int parent = -1;
					short offset = 0;
					// One byte is skipped before the width table; reads through input and
					// dataInput share one position because DataInputStream does not buffer.
					input.read();
					byte width = 0;
					for (int l = 0; l < max; l++) {
						// Glyph l stands for character l + 33, placed at its offset within its
						// range.
						int num = GameCanvas.rangeIndex((char) (l + 33));
						int pos = l - (GameCanvas.charRanges[k][num] - GameCanvas.charRanges[k][0]);
						if (num != parent) {
							parent = num;
							width = 0;
							offset = 0;
						}
						GameCanvas.glyphWidths[k][num][pos] = (byte) input.read();
						if (GameCanvas.glyphWidths[k][num][pos] != 0) {
							// Offsets are cumulative within a range: each is the previous offset
							// plus the previous width, e.g. widths 5 and 6 give offsets 0 and 5;
							// zero-width glyphs get offset 0 and do not advance.
							GameCanvas.glyphOffsets[k][num][pos] = (short) (offset + width);
							offset = GameCanvas.glyphOffsets[k][num][pos];
							width = GameCanvas.glyphWidths[k][num][pos];
						} else {
							GameCanvas.glyphOffsets[k][num][pos] = 0;
							GameCanvas.glyphWidths[k][num][pos] = 0;
						}
					}
					dataInput.close();
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
			try {
				dataInput.close();
			} catch (Exception e) {
			}
		}
		Util.collectGarbage();
	}

	public static char[][] loadTextLines(String name) {
		// At most 395 lines are kept; unused entries stay null, and a missing resource returns
		// null.
		char lines[][] = new char[395][];
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			is = name.getClass().getResourceAsStream(name);
			if (is == null) {
				return null;
			}
			int li = 0;
			reader = new InputStreamReader(is);
			StringBuffer line = new StringBuffer();
			while (true) {
				int ch = reader.read();
				if (ch == -1) {
					break;
				} else if (ch == 13) {
					continue;
				} else if (ch == 10) {
					lines[li] = new char[line.length()];
					line.getChars(0, line.length(), lines[li], 0);
					li++;
					line.delete(0, line.length());
					if (li >= 395) {
						break;
					}
				} else {
					// 255 escapes a special character given by the next code
					if (ch == 255) {
						// Codes 1 to 3 become characters outside the single-byte range; any other
						// code after the escape is kept as read.
						ch = reader.read();
						switch (ch) {
						case 1:
							ch = 8220;
							break;
						case 2:
							ch = 8222;
							break;
						case 3:
							ch = 8364;
							break;
						}
					}
					line.append((char) ch);
				}
			}
			reader.close();
		} catch (Exception e) {
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		Util.collectGarbage();
		return lines;
	}

	public static short[][] loadShortTable(String filename, int width) {
		short items[][] = null;
		InputStream is = null;
		try {
			is = filename.getClass().getResourceAsStream(filename);
			if (is != null) {
				// Format: a 2-byte big-endian row count, a signed bias byte, then width values per
				// row.
				int n = (is.read() << 8) + is.read();
				byte minVal = (byte) is.read();
				items = new short[n][width];
				for (int i = 0; i < n; i++) {
					for (int j = 0; j < width; j++) {
						int t = is.read();
						// A clear top bit means a one-byte value 0 to 127; a set top bit starts a
						// 15-bit value, e.g. bytes 0x81 0x02 give (1 << 8) + 2 = 258, and the bias
						// is then added.
						t = ((t & 128) == 128) ? (((t - 128) << 8) + is.read()) : t;
						items[i][j] = (short) (t + minVal);
					}
				}
			}
		} catch (Exception e) {
			// Any read error gives null; the stream is closed in every case.
			items = null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return items;
	}

	/**
	 * Fills the tables of b, not of this; arrays are reused when already large enough.
	 */
	public void loadSprites(String filename, GameEngine b) {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
		try {
			int[] steps = b.waveSteps;
			int items = dis.readByte();
			if (b.tileFlags == null || b.tileFlags.length < items) {
				b.tileFlags = new short[items];
			}
			for (int i = 0; i < items; i++) {
				// First block: a byte count, then one unsigned byte per action code giving its
				// first animation cell.
				b.tileFlags[i] = (short) (dis.readByte() & 255);
			}
			items = dis.readShort();
			// When the cell count grows, the old tables are released and collected before the
			// larger ones are allocated.
			if (b.cellState == null || b.cellState.length < items) {
				b.cellState = null;
				b.stepTable = null;
				b.cellKinds = null;
				b.frameCounts = null;
				b.frameTiles = null;
				b.tileOffsetX = null;
				b.tileOffsetY = null;
				b.frameKinds = null;
				Util.collectGarbage();
				b.cellState = new short[items];
				b.stepTable = new byte[items];
				b.cellKinds = new byte[items];
				b.frameCounts = new byte[items];
				b.frameTiles = new short[items][];
				b.tileOffsetX = new byte[items][];
				b.tileOffsetY = new byte[items][];
				b.frameKinds = new byte[items][];
			}
			for (int i = 0; i < items; i++) {
				// Per cell: successor cell, duration in ticks, cell kind, part count, then for
				// each part a tile index, x and y offsets and a part kind.
				b.cellState[i] = (short) (dis.readByte() & 255);
				b.stepTable[i] = dis.readByte();
				b.cellKinds[i] = dis.readByte();
				b.frameCounts[i] = dis.readByte();
				if (b.frameTiles[i] == null || b.frameTiles[i].length < b.frameCounts[i]) {
					b.frameTiles[i] = new short[b.frameCounts[i]];
				}
				if (b.tileOffsetX[i] == null || b.tileOffsetX[i].length < b.frameCounts[i]) {
					b.tileOffsetX[i] = new byte[b.frameCounts[i]];
				}
				if (b.tileOffsetY[i] == null || b.tileOffsetY[i].length < b.frameCounts[i]) {
					b.tileOffsetY[i] = new byte[b.frameCounts[i]];
				}
				if (b.frameKinds[i] == null || b.frameKinds[i].length < b.frameCounts[i]) {
					b.frameKinds[i] = new byte[b.frameCounts[i]];
				}
				for (int k = 0; k < b.frameCounts[i]; k++) {
					b.frameTiles[i][k] = dis.readShort();
					b.tileOffsetX[i][k] = dis.readByte();
					b.tileOffsetY[i][k] = dis.readByte();
					b.frameKinds[i][k] = dis.readByte();
				}
			}
			items = dis.readShort();
			if (b.frameRects == null || b.frameRects.length < items) {
				b.frameRects = new short[items][4];
			}
			for (int i = 0; i < items; i++) {
				// Per tile: source x and y as shorts, width and height as signed bytes.
				b.frameRects[i][0] = dis.readShort();
				b.frameRects[i][1] = dis.readShort();
				b.frameRects[i][2] = (short) dis.readByte();
				b.frameRects[i][3] = (short) dis.readByte();
			}
		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
		Util.collectGarbage();
	}

	public void loadCharData(String charName) {
		int count = 0;
		int i = 0;
		int offset = 0;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(""));
			// The second character of charName picks the entry, counted from 'a', e.g. "xc" gives
			// 2.
			int v = charName.charAt(1) - 97;
			count = dis.readUnsignedByte();

			// the index lists each character with the length of its block
			for (i = count - 1; i >= 0; i--) {
				int id = dis.readUnsignedByte();
				// offset sums the block lengths read so far, including the matching entry, and
				// that many bytes are skipped from just after the entry.
				offset += dis.readShort();
				if (v == id) {
					dis.skip(offset);
					break;
				}
			}

			glyphChars = new char[1];
			glyphChars[0] = (char) dis.readByte();
			// Starting energy and maximum energy are both set from the same value.
			maxHp = energy = dis.readShort();
			frameVariant = dis.readByte();
			suffixNumber = dis.readByte();
			spacing = dis.readByte();
			laneCount = dis.readByte() & 0xFF;
			hpBonus = dis.readByte();
			cursorTarget = dis.readByte();
			scrollOffset = dis.readByte();
			scrollTop = dis.readByte();
			cursorRow = dis.readByte();
			currentState = dis.readByte();
			// Wave records of 6 bytes follow: length in 12-tick units, energy threshold, duration,
			// step range, first pattern index and pattern count.
			count = dis.readByte();
			waveSteps = new int[count];
			spriteSizes = new int[count];
			waveLength = new int[count];
			waveCounts = new int[count];
			waveCountTable = new int[count];
			waveStart = new int[count];
			for (i = 0; i < count; i++) {
				waveSteps[i] = dis.readByte();
				spriteSizes[i] = dis.readByte();
				waveLength[i] = dis.readByte();
				waveCounts[i] = dis.readByte();
				waveCountTable[i] = dis.readByte();
				waveStart[i] = dis.readByte();
			}
			count = dis.readByte();
			scoreTable = new long[count];
			timeTable = new int[count];
			for (i = 0; i < count; i++) {
				scoreTable[i] = dis.readLong();
				long l = scoreTable[i];
				// A pattern's leading digits hold its settings; dividing by 1000 until at most
				// 10000 leaves them, e.g. 5320152104 reduces to 5320, whose tens digit gives
				// weight 2.
				while (l > 10000) {
					l /= 1000;
				}
				timeTable[i] = (byte) (int) ((l / 10) % 10);
				// A zero weight digit counts as 10, i.e. a 100 percent share when setupWave
				// multiplies by 10.
				if (timeTable[i] == 0) {
					timeTable[i] = 10;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	private int spawnEffect(int x, int y, int velX, int velY, int effectKind) {
		int leastUpdated = 0;
		int firstValidIndex = -1;
		// Takes the first free slot; while scanning, it tracks the slot with the highest age among
		// those passed.
		for (int i = 0; i < effectKinds.length; i++) {
			if (effectAge[i] >= effectMax[i]) {
				firstValidIndex = i;
				break;
			}
			if (effectAge[i] > effectAge[leastUpdated]) {
				leastUpdated = i;
			}
		}
		// With no free slot, the oldest slot is recycled.
		if (firstValidIndex == -1) {
			firstValidIndex = leastUpdated;
			resetEffect(leastUpdated);
		}
		effectX[firstValidIndex] = x;
		effectY[firstValidIndex] = y;
		effectDx[firstValidIndex] = velX;
		effectDy[firstValidIndex] = velY;
		effectKinds[firstValidIndex] = effectKind;
		effectAge[firstValidIndex] = 0;
		// Some kinds override the given velocity with fixed values, and most set their own
		// lifetime in ticks.
		switch (effectKind) {
		case 15:
		case 16:
			effectMax[firstValidIndex] = 4;
			effectSize[firstValidIndex] = 0;
			effectDx[firstValidIndex] = -3;
			effectDy[firstValidIndex] = -3;
			break;
		case 13:
		case 14:
			effectMax[firstValidIndex] = 4;
			effectSize[firstValidIndex] = 0;
			effectDx[firstValidIndex] = 6;
			effectDy[firstValidIndex] = -3;
			break;
		case 38:
			effectMax[firstValidIndex] = 4;
			break;

		case 31:
			effectMax[firstValidIndex] = 4;
			break;

		case 30:
			effectMax[firstValidIndex] = 4;
			break;

		case 32:
			effectMax[firstValidIndex] = 8;
			break;

		case 34:
			effectMax[firstValidIndex] = 100;
			effectSize[firstValidIndex] = 0;
			break;

		// For kind 35, velX is used as an angle in degrees, velY as a radius and size as the arc
		// sweep, here 10 to 24 degrees.
		case 35:
			effectSize[firstValidIndex] = Util.random(15) + 10;
			effectMax[firstValidIndex] = 3;
			break;

		case 36:
			effectSize[firstValidIndex] = Util.random(8) + 2;
			effectMax[firstValidIndex] = 6;
			break;

		// Kind 33 picks a random debris color and starting rotation.
		case 33:
			effectFrame[firstValidIndex] = Util.random(Util.sparkColors.length);
			effectSize[firstValidIndex] = Util.random(90);
			effectMax[firstValidIndex] = 16;
			break;

		// Kind 0 is a falling particle drawn from image slot 7, with a random size row of 0 or 1.
		case 0:
			effectFrame[firstValidIndex] = 7;
			effectSize[firstValidIndex] = Util.random(2);
			effectMax[firstValidIndex] = 24;
			break;
		}
		// Composite kinds below spawn children through recursive calls, each taking or recycling
		// another slot, so one call can use many of the 40 slots.
		if (effectKind == 4 || effectKind == 5) {
			effectMax[firstValidIndex] = 3;
			for (int i = 0; i < 5; i++) {
				int sign = 1;
				int w = Util.random(8) + 4;
				int h = Util.random(16) - 8;
				if (effectKind == 5) {
					sign = -1;
				}
				spawnEffect(x + sign * w * 2, y + h * 2, w * sign, h, 32);
				// Spreads 5 arcs 72 degrees apart, each jittered by up to 20 degrees.
				spawnEffect(x, y, (360 / 5) * i + Util.random(40) - 20, Util.random(40) + 10, 35);
			}
		} else {
			if (effectKind == 7) {
				effectMax[firstValidIndex] = 3;
				for (int i = 0; i < 6; i++) {
					int w = (Util.random(8)) + 4;
					int h = Util.random(16) - 8;
					int p = Util.random(16) - 8;
					int e = Util.random(16) - 8;
					spawnEffect(x + w * 2, y + h * 2, w, h, 32);
					spawnEffect(x + p, y + e, p, e, (33));
					if (i < 6) {
						spawnEffect(x, y, (360 / 6) * i + Util.random(40) - 20, Util.random(30) + 10, 35);
					}
				}
			} else {
				if (effectKind == 6) {
					effectMax[firstValidIndex] = 20;
					for (int i = 0; i < 12; i++) {
						int dist = Util.random(40) - 20;
						int dx = Util.random(20) - 10;
						int dy = Util.random(30) - 15;
						int dz = Util.random(20) - 10;
						spawnEffect(x - 5 * dist, y - 5 * dx, dist, dx, (30));
						spawnEffect(x, y, Util.random(360), Util.random(50) - 60, (37));
						if (i % 2 == 0) {
							spawnEffect(x - 6 * dy, y - 6 * dz, dy, dz, (36));
						}
					}
				} else {
					if (effectKind == 8) {
						effectMax[firstValidIndex] = 6;
						for (int i = 0; i < 5; i++) {
							spawnEffect(x, y, Util.random(16) + 8, Util.random(16) - 8, (36));
						}
					} else {
						if (effectKind == 9 || effectKind == 10) {
							effectMax[firstValidIndex] = 4;
							// Kinds 9 and 10 drift 2 pixels per tick right or left and throw
							// sparks on opposite sides, with 180 degrees added for kind 10.
							effectDx[firstValidIndex] = effectKind == 9 ? 2 : -2;
							effectDy[firstValidIndex] = 0;
							for (int i = 0; i < 4; i++) {
								int deg = 100 + (360 / 8) * i + Util.random(10);
								if (effectKind == 10) {
									deg += 180;
								}
								// Util.cos and Util.sin return values scaled by 100, so the
								// product is divided by 100 to get pixels.
								int dx = ((Util.random(4) + 4) * Util.cos(deg)) / 100;
								int dy = ((Util.random(4) + 4) * Util.sin(deg)) / 100;
								spawnEffect(x + dx, y + dy, dx, dy, 38);
								spawnEffect(x + dx * 2, y + dy * 2, dx, dy, 32);
							}
						} else {
							if (effectKind == 12) {
								int i = 0;
								while (i < 20) {
									i++;
									spawnEffect(x + Util.random(10) - 5, y - Util.random(30), Util.random(6) - 3, 2, 0);
								}
							}
						}
					}
				}
			}
		}
		return firstValidIndex;
	}

	public void updateEffects(int divisor) {
		// Motion is spread across divisor frames: velocities are divided by it and ages advance
		// only when frameCounter is a multiple of it, e.g. divisor 2 moves dx 6 by 3 per call.
		if (divisor <= 0) {
			divisor = 1;
		}
		for (int i = 0; i < effectKinds.length; i++) {
			if (effectAge[i] < effectMax[i]) {
				if (frameCounter % divisor == 0) {
					effectAge[i]++;
				}
				effectX[i] += effectDx[i] / divisor;
				effectY[i] += effectDy[i] / divisor;
				switch (effectKinds[i]) {
				case 35:
					// Kind 35 does not move; its radius shrinks by a quarter per tick at divisor
					// 1, or by 1 when the quarter rounds to 0.
					effectX[i] -= effectDx[i] / divisor;
					effectY[i] -= effectDy[i] / divisor;
					int quarter = divisor >= 4 ? divisor / 4 : divisor;
					effectDy[i] -= effectDy[i] / (4 * quarter) != 0 ? effectDy[i] / (4 * quarter) : 1;
					break;

				case 37:
					// Kind 37 stays in place and changes size and angle while its length is over
					// 4; once it drops to 4 or less the slot is freed.
					if (effectDy[i] > 4 || effectDy[i] < -4) {
						effectX[i] -= effectDx[i] / divisor;
						effectY[i] -= effectDy[i] / divisor;
						if (effectAge[i] >= 0) {
							if (effectDy[i] <= 0) {
								effectSize[i] = (360 - -effectDy[i]) >> 3;
								effectDy[i] -= (effectDy[i] >> 2) / divisor;
							} else {
								effectSize[i] = (360 - effectDy[i]) >> 3;
								effectDy[i] += (effectDy[i] >> 2) / divisor;
							}
							effectDx[i] += effectSize[i] / divisor;
						}
					} else
						resetEffect(i);
					break;

				case 30:
					if (effectAge[i] < 0) {
						effectX[i] -= effectDx[i] / divisor;
						effectY[i] -= effectDy[i] / divisor;
					}
					break;

				case 31:
					effectX[i] -= effectDx[i] / divisor;
					effectY[i] -= effectDy[i] / divisor;
					if (effectAge[i] >= 0) {
						// Kind 31 stays in place and its ellipse grows by a quarter of its size
						// each call at divisor 1.
						effectDx[i] += effectDx[i] > 0 ? (effectDx[i] / (4 * divisor)) : (-effectDx[i] / (4 * divisor));
						effectDy[i] += effectDy[i] > 0 ? (effectDy[i] / (4 * divisor)) : (-effectDy[i] / (4 * divisor));
					}
					break;

				case 32:
					// Kind 32 gains one pixel per tick of downward speed, i.e. gravity.
					if (frameCounter % divisor == 0) {
						effectDy[i]++;
					}
					break;

				case 33:
					int half = divisor >= 2 ? divisor / 2 : divisor;
					if (frameCounter % half == 0) {
						effectDy[i]++;
					}
					// Kind 33 turns by its horizontal speed times 10 per call.
					effectSize[i] += effectDx[i] * 10 / half;
					break;

				case 36:
					if (effectAge[i] < 0) {
						effectX[i] -= effectDx[i] / divisor;
						effectY[i] -= effectDy[i] / divisor;
					}
					break;

				case 38:
					if (effectAge[i] < 0) {
						effectX[i] -= effectDx[i] / divisor;
						effectY[i] -= effectDy[i] / divisor;
					}
					break;

				case 0:
					if (effectDy[i] / divisor == 0)
						effectY[i] += 1;
					// During its first 4 ages a kind-0 particle slows toward rest; once stopped it
					// starts falling at 2 and picks a random side.
					if (effectAge[i] < 4) {
						if (effectDx[i] > 0) {
							if (frameCounter % divisor == 0)
								effectDx[i]--;
						} else if (effectDx[i] < 0 && frameCounter % divisor == 0)
							effectDx[i]++;
						if (effectDy[i] > 0) {
							if (frameCounter % divisor == 0)
								effectDy[i]--;
						} else if (effectDy[i] < 0 && frameCounter % divisor == 0)
							effectDy[i]++;
						if (effectDx[i] == 0 && effectDy[i] == 0) {
							effectDy[i] = 2;
							effectRand[i] = Util.random(2);
							effectDx[i] = effectRand[i] == 1 ? 1 : -1;
						}
						break;
					}
					if (effectDy[i] < 2)
						effectDy[i] += 1;
					// Afterwards it sways: dx grows toward its side until its size reaches 4 plus
					// a random 0 to 9, then reverses at a quarter of its size and switches side.
					if (Util.abs(effectDx[i]) < 4 + Util.random(10)) {
						if (effectRand[i] == 1)
							effectDx[i] = effectDx[i] + 1;
						else
							effectDx[i] = effectDx[i] - 1;
					} else {
						effectDx[i] = (-1) * (effectDx[i] / 4);
						effectRand[i] = (effectRand[i] + 1) % 2;
					}
					break;

				case 34:
					effectX[i] -= effectDx[i] / divisor;
					effectY[i] -= effectDy[i] / divisor;
					// Kind 34 stays in place and its size counter drives the rotation of its three
					// puffs.
					effectSize[i]++;
					break;
				}
			}
		}
	}

	public void drawEffects(Graphics g) {
		GameCanvas.resetClip(g);
		int frame = 0;

		for (int i = 0; i < effectKinds.length; i++) {
			if (effectAge[i] < effectMax[i]) {
				switch (effectKinds[i]) {
				case 0: {
					// The rectangle is 49 plus an offset from shapeTable for the particle's size
					// and age mod 8; the image slot comes from effectFrame.
					int rect = 49 + shapeTable[effectSize[i]][effectAge[i] % 8];
					GameCanvas.drawSprite(g, images[effectFrame[i]], effectX[i], effectY[i], GameCanvas.spriteRects[rect], 0);
					GameCanvas.resetClip(g);
					continue;
				}

				case 9:
				case 10: {
					int t = effectAge[i];
					// Age is clamped into the color table's range before use.
					if (t >= Util.sparkColors.length) {
						t = Util.sparkColors.length - 1;
					}
					if (t < 0) {
						t = 0;
					}
					g.setColor((Util.sparkColors[t]));
					// Two 80-degree arcs opposite each other turn by 30 degrees per age step.
					g.drawArc(effectX[i] - 5, effectY[i] - 15, 10, (30), effectAge[i] * 30, (80));
					g.drawArc(effectX[i] - 5, effectY[i] - 15, 10, (30), 180 + effectAge[i] * 30, 80);
					continue;
				}

				case 13:
				case 14:
					// Kinds 13 and 14 use sprite rectangles 5 plus age, with the last age showing
					// max - 2 again.
					frame = 5 + (effectAge[i] != effectMax[i] - 1 ? effectAge[i] : effectMax[i] - 2);
					break;

				case 15:
				case 16:
					frame = 0;
					break;

				case 30:
					if (effectY[i] < 50 || effectY[i] > 0 - 20)
						Util.effectsDrawn = true;
					if (effectAge[i] >= 0) {
						// Color shifts from orange toward white with age, e.g. age 2 gives green
						// 245 and blue 156, each capped at 255.
						int bright = 0xe5 + effectAge[i] * 10;
						int darkness = 0x38 + effectAge[i] * 50;
						if (bright > 255) {
							bright = 255;
						}
						if (darkness > 255) {
							darkness = 255;
						}
						g.setColor((255), (bright), (darkness));
						g.drawLine(effectX[i], effectY[i], effectX[i] + effectDx[i], effectY[i] + effectDy[i]);
					}
					continue;

				case 31:
					if (effectAge[i] >= 0) {
						int bright = 0xe5 + effectAge[i] * 10;
						int darkness = 0x38 + effectAge[i] * 50;
						if (bright > 255) {
							bright = 255;
						}
						if (darkness > 255) {
							darkness = 255;
						}
						g.setColor((255), (bright), (darkness));
						int w = Util.abs(effectDx[i]);
						int h = Util.abs(effectDy[i]);
						g.drawArc(effectX[i] - w / 2, effectY[i] - h / 2, w, h, 0, 360);
					}
					continue;

				case 32:
					if (effectY[i] >= 50 && effectY[i] <= 0 - 20) {
						g.setColor((Util.sparkColors[Util.random(Util.sparkColors.length)]));
						g.fillRect(effectX[i], effectY[i], (1), 1);
					}
					continue;

				case 33:
					if (effectY[i] < 50 || effectY[i] > 0 - 20)
						Util.effectsDrawn = true;
					g.setColor((Util.debrisColors[effectFrame[i]]));
					Util.drawShape(g, effectX[i], effectY[i], 8, effectSize[i] % 360);
					GameCanvas.resetClip(g);
					continue;

				case 34:
					for (int r = 0; r < 3; r++) {
						// Three puffs 120 degrees apart turn 24 degrees per size step on a 16 by 8
						// ellipse; the cosine of each angle picks one of the smoke shades.
						int rot = r * 120 + effectSize[i] * 24;
						int x = effectX[i] + ((16 * Util.cos(rot)) / 100);
						int y = effectY[i] - 20 + ((8 * Util.sin(rot)) / 100);
						rot = 3 - ((3 * Util.cos(rot + 90)) / 100) - 2;
						rot = rot < 0 ? 0 : rot;
						g.setColor((Util.smokeColors[rot]));
						Util.drawShape(g, x, y, 6, -20);
					}
					GameCanvas.resetClip(g);
					continue;

				case 35: {
					int sweep = effectSize[i];
					int radius = effectDy[i];
					// The arc's center is pulled back along the angle by the radius, and a white
					// arc 2 pixels smaller is drawn over it, leaving a thin colored edge.
					int x = effectX[i] - radius * Util.cos(effectDx[i] + 180) / 100 - radius;
					int y = effectY[i] - radius * Util.sin(effectDx[i] + 180) / 100 - radius;
					g.setColor(Util.smokeColors[1]);
					int size = (radius + 1) * 2;
					g.fillArc(x, y, size, size, effectDx[i] - sweep / 2, sweep);
					radius -= 2;
					x = effectX[i] - radius * Util.cos(effectDx[i] + 180) / 100 - radius;
					y = effectY[i] - radius * Util.sin(effectDx[i] + 180) / 100 - radius;
					g.setColor(16777215);
					size = (radius + 1) * 2;
					g.fillArc(x, y, size, size, effectDx[i] - sweep / 2, sweep);
					continue;
				}

				case 36:
					if (effectY[i] < 50 || effectY[i] > 0 - 20)
						Util.effectsDrawn = true;
					if (effectAge[i] >= 0) {
						// A filled smoke-colored circle is covered by a white one 2 pixels
						// smaller, leaving a ring.
						int size = effectSize[i];
						g.setColor((Util.smokeColors[1]));
						g.fillArc(effectX[i] - size / 2, effectY[i] - size / 2, size, size, 0, 360);
						size -= 2;
						g.setColor((255), (255), (255));
						g.fillArc(effectX[i] - size / 2, effectY[i] - size / 2, size, size, 0, 360);
					}
					continue;

				case 37:
					if (effectAge[i] >= 0) {
						int length = Util.abs(effectDy[i]);
						int angle = effectDx[i];
						int spread = effectSize[i];
						// Draws one line segment at distance length from the center, between the
						// base angle and the angle plus half of the spread.
						int x1 = effectX[i] + length * Util.cos(angle) / 100;
						int y1 = effectY[i] + length * Util.sin(angle) / 100;
						int x2 = effectX[i] + length * Util.cos(angle + spread / 2) / 100;
						int y2 = effectY[i] + length * Util.sin(angle + spread / 2) / 100;
						if (y1 < 50 || y1 > 0 - 20)
							Util.effectsDrawn = true;
						g.setColor(Util.sparkColors[0]);
						g.drawLine(x1, y1, x2, y2);
					}
					continue;

				case 38:
					if (effectY[i] < 50 || effectY[i] > 0 - 20)
						Util.effectsDrawn = true;
					if (effectAge[i] >= 0) {
						int rotD = effectDy[i];
						int rotE = -effectDx[i];
						int colorIndex = effectAge[i] >= Util.sparkColors.length ? Util.sparkColors.length - 1 : effectAge[i];

						colorIndex = colorIndex < 0 ? 0 : colorIndex;
						g.setColor(Util.sparkColors[colorIndex]);
						// Three parallel strokes along the velocity, the side ones shifted by half
						// the perpendicular vector.
						g.drawLine(effectX[i] + effectDx[i] / 1, effectY[i] + effectDy[i] / 1, effectX[i] + effectDx[i] * 2 + effectDx[i]
								/ 1, effectY[i] + effectDy[i] * 2 + effectDy[i] / 1);
						g.drawLine(effectX[i] + rotD / 2, effectY[i] + rotE / 2, effectX[i] + rotD / 2 + effectDx[i] * 2, effectY[i] + rotE
								/ 2 + effectDy[i] * 2);
						g.drawLine(effectX[i] - rotD / 2, effectY[i] - rotE / 2, effectX[i] - rotD / 2 + effectDx[i] * 2, effectY[i] - rotE
								/ 2 + effectDy[i] * 2);
					}
					continue;

				default:
					continue;
				}
				// Sprite kinds that left frame at 0 use rectangle 8 plus age, e.g. kind 15 at age
				// 2 uses rectangle 10.
				if (frame == 0)
					frame = 8 + (effectAge[i] != effectMax[i] - 1 ? effectAge[i] : effectMax[i] - 1);
				short x1 = GameCanvas.spriteRects[frame][0];
				short y1 = GameCanvas.spriteRects[frame][1];
				short w = GameCanvas.spriteRects[frame][2];
				short h = GameCanvas.spriteRects[frame][3];
				// Each rectangle's y entry is the bottom edge, so the top is y minus height;
				// anchor 20 is top left.
				GameCanvas.drawRegion(g, images[7], effectX[i], effectY[i], x1, y1 - h, w, h, 20);
			}
		}

		// Runs once per draw, so updateEffects advances ages at the right pace only when this is
		// called every frame.
		frameCounter++;
	}

	public void drawBar(Graphics g, int x, int y, int width, boolean withHeader) {
		GameCanvas config = GameCanvas.instance;
		int font = config.panelFrame;
		// Width -1 means the default of 140; rows are 15 pixels high.
		width = width != -1 ? width : 140;
		int base = currentCell * 4;
		int maxCount = tileFlags[base + 2];
		int visibleCount = tileFlags[base + 3];
		int px = x - (width >> 1);
		if (maxCount < visibleCount)
			visibleCount = maxCount;
		// Height covers the visible rows plus one header row, e.g. 20 items with 12 visible and a
		// header give 13 * 15 = 195.
		int visibleHeight = visibleCount <= maxCount ? visibleCount : maxCount;
		visibleHeight += !withHeader ? 0 : 1;
		visibleHeight *= 15;
		Util.drawPanel(g, (px), (y), (width), (visibleHeight), (width) >> 1, font);
		// The scroll arrow shows only when the list is longer than the window and moving down
		// would change the row.
		if (maxCount > visibleCount && findNextCell(currentCell, cursorRow) != cursorRow) {
			Util.drawScrollArrow(g, px + (width >> 1), (y), (visibleHeight), (font), true, true);
		}
		int rowY, lastFont = -1;
		if (withHeader) {
			drawHeader(g, x, y);
			y += 15;
		}
		GameCanvas.setFont(0, 2);
		GameCanvas.resetClip(g);
		rowY = y;
		// The highlight follows the cursor's row in the window, is clamped to the top, and is
		// raised 1 pixel; its colors depend on whether the selected item has state 1.
		rowY += 15 * (cursorRow - scrollTop);
		rowY = rowY < y ? y : rowY;
		int rowState = cellState[(getItem(currentCell, cursorRow)) * 4 + 3];
		rowY += -1;

		g.setColor((rowState == 1 ? (3827430) : (16777215)));
		g.fillRect(px, rowY, (width), 15);
		g.setColor((rowState == 1 ? (2665457) : (2723831)));
		g.drawLine(px, rowY, (px + width), rowY);
		g.setColor((rowState == 1 ? 2665457 : 9545));
		g.drawLine(px, rowY + 15, (px + width), rowY + 15);

		g.setColor((Util.sparkColors[3]));
		// Hidden items (state 2) are skipped without advancing y; state 1 items use font 4 and
		// others font 2, and the font is changed only when it differs from the last one set.
		for (int i = scrollTop; i < scrollTop + visibleCount; i++) {
			if ((getState(currentCell, i) != 2)) {
				rowState = getState(currentCell, i) == 1 ? 4 : 2;
				if (rowState != lastFont) {
					lastFont = rowState;
					GameCanvas.setFont(0, lastFont);
				}
				rowState = (getItem(currentCell, i)) * 4 + 0;
				GameCanvas.drawString(g, Util.getText(cellState[rowState]), x, y, 17);
				y += 15;
			}
		}
	}

	public int applyInput(int key, int pressed) {
		// A key counts only when pressed is 1; any other call becomes -1000, which only commits
		// the pending menu and row.
		key = pressed == 1 ? key : -1000;
		short visibleIndex = -1;
		int total = tileFlags[this.currentCell * 4 + 2];
		int visible = tileFlags[this.currentCell * 4 + 3];
		boolean scrolls = total > visible ? true : false;

		switch (key) {
		// Key code 50 is the keypad 2: the cursor moves up to the nearest row with state 0 or 1,
		// trying at most count rows.
		case 50: {
			int menu = this.currentCell;
			int row = this.cursorRow;
			boolean wrap = this.reversed;
			int count = tileFlags[menu * 4 + 2];
			int target = row;

			for (int i = 0; i < count; ++i) {
				target = row - (i + 1);
				// With wrap, moving up from row 0 continues at the last row; without it the cursor
				// stays put.
				if (wrap && target < 0) {
					target += count;
				}
				if (!wrap && target < 0) {
					target = row;
					break;
				}

				int state = cellState[getItem(menu, target) * 4 + 3];
				if (state != 2 && (state == 0 || state == 1)) {
					break;
				}
			}

			this.cursorTarget = target;
			if (scrolls) {
				// The target is kept at least one row below the top, and wrapping to the bottom
				// scrolls so the target is the last visible row.
				if (this.cursorTarget - this.scrollTop < 1) {
					this.scrollTop = this.cursorTarget - 1;
				}
				if (this.cursorTarget > this.cursorRow) {
					this.scrollTop = this.cursorTarget - (visible - 1);
				}
				if (this.scrollTop < 0) {
					this.scrollTop = 0;
				}
			}
			break;
		}
		// Key code 56 is the keypad 8: the same search runs downward through findNextCell.
		case 56:
			this.cursorTarget = findNextCell(this.currentCell, this.cursorRow);
			if (scrolls) {
				// The window keeps one row below the target when possible, jumps back to the
				// target when it wrapped to the top, and never scrolls past total - visible, e.g.
				// 20 items with 12 visible stop at 8.
				int maxTop = total - visible;
				if (this.scrollTop + (visible - 1) - this.cursorTarget < 1) {
					this.scrollTop = this.cursorTarget - (visible - 1) + 1;
				}
				if (this.cursorTarget < this.cursorRow) {
					this.scrollTop = this.cursorTarget;
				}
				if (this.scrollTop > maxTop) {
					this.scrollTop = maxTop;
				}
			}
			break;
		default: {
			int state = cellState[getItem(this.currentCell, this.cursorRow) * 4 + 3];
			// Keypad 5 or fire activates the row unless its state is 1; the item's value is
			// returned, or -1 when nothing was activated.
			if ((key == 53 || key == GameCanvas.fireKey) && state != 1) {
				int next = cellState[getItem(this.currentCell, this.cursorRow) * 4 + 1];
				visibleIndex = cellState[getItem(this.currentCell, this.cursorRow) * 4 + 2];
				if (next != -1) {
					// Target -2 goes back, -1 does nothing, and any other target pushes the
					// current menu and opens the target, starting on row 1 for menus 4, 7 and 21.
					if (next == -2) {
						this.popState();
					} else {
						this.pushState(this.currentCell, this.cursorRow);
						this.currentState = next;
						this.cursorTarget = this.currentState == 4 || this.currentState == 7 || this.currentState == 21 ? 1 : 0;
					}
				}
			}
		}
		}

		if (this.currentState == this.currentCell) {
			if (this.cursorTarget != this.cursorRow) {
				// A move within the same menu starts a scroll animation of a quarter of the rows
				// passed times 15 pixels, e.g. 2 visible rows give 30 >> 1 = 15, halved to 7.
				boolean down = this.cursorTarget > this.cursorRow;
				int from = down ? this.cursorRow : this.cursorTarget;
				int to = down ? this.cursorTarget : this.cursorRow;
				int rows = 0;

				for (int i = from; i < to; ++i) {
					if (this.getState(this.currentCell, i) != 2) {
						++rows;
					}
				}

				this.scrollOffset = rows * 15 >> 1;
			}
		} else {
			this.scrollOffset = 0;
		}

		if (this.scrollOffset != 0) {
			this.scrollOffset >>= 1;
		}

		// Commits the pending menu and row, so the next call measures movement from here.
		this.currentCell = this.currentState;
		this.cursorRow = this.cursorTarget;
		return visibleIndex;
	}

	private int findNextCell(int menu, int row) {
		boolean wrap = this.reversed;
		int count = tileFlags[menu * 4 + 2];
		int target = row;

		// Searches forward for the next row with state 0 or 1; with wrap a full cycle ends back on
		// row, and without wrap the end of the list returns row unchanged.
		for (int i = 0; i < count; ++i) {
			target = row + i + 1;
			if (wrap && target > count - 1) {
				target -= count;
			}
			if (!wrap && target > count - 1) {
				return row;
			}

			int state = cellState[getItem(menu, target) * 4 + 3];
			if (state != 2 && (state == 0 || state == 1)) {
				break;
			}
		}

		return target;
	}

	public boolean insertItem(int item) {
		short menu = this.selectedIndex;
		// Items 111, 100 and 112 are refused and nothing changes.
		if (item == 111 || item == 100 || item == 112) {
			return false;
		}

		int base = menu * 4;
		// New items go right after the selected menu's last item; when that menu is the newest
		// one, this equals cursorIndex and nothing needs to move.
		int insertAt = tileFlags[base + 1] + tileFlags[base + 2];

		for (int i = this.cursorIndex - 1; i >= insertAt; --i) {
			this.itemList[i + 1] = this.itemList[i];
		}

		this.itemList[insertAt] = (short) item;
		this.tileFlags[base + 2] = (short) (tileFlags[base + 2] + 1);
		this.cursorIndex = (short) (this.cursorIndex + 1);
		// The item count is capped at the 328 slots, so later inserts keep overwriting the last
		// one.
		if (this.cursorIndex >= 328) {
			this.cursorIndex = 327;
		}

		// Only menus whose start lies strictly after the insert point are moved up by one.
		for (int i = 0; i < 164; ++i) {
			int offset = i * 4;
			if (tileFlags[offset + 1] > insertAt) {
				tileFlags[offset + 1] = (short) (tileFlags[offset + 1] + 1);
			}
		}

		return true;
	}

	public boolean canAct(int move) {
		// Moves 9 and 10 are allowed only in codes 70, 61, 63, 56 or 57, in the 44 to 48 range, or
		// when cursorRow is 0.
		if (!isSpecialG(move)) {
			if (!isIdle(this)) {
				if (this.actionCode == 70) {
					return true;
				}
				if (!isSpecialD(move)) {
					if (isSpecialC(move)) {
						// For move 5 outside codes 61, 62, 56 and 57, moveDir must be 1 or -1;
						// inside them, facing must be 1 or -1.
						if (this.actionCode != 61 && this.actionCode != 62 && this.actionCode != 56 && this.actionCode != 57) {
							return this.moveDir == 1 || this.moveDir == -1;
						}
						return this.facing == 1 || this.facing == -1;
					}
				} else if (this.actionCode != 61 && this.actionCode != 63 && this.actionCode != 56 && this.actionCode != 57
						? this.moveDir == 0 || this.moveDir == -1
						: this.facing == 0 || this.facing == -1) {
					return true;
				}
			} else if (Util.random(100) > this.cursorRow) {
				return true;
			}
			return false;
		}
		return this.actionCode == 70 || this.actionCode == 61 || this.actionCode == 63 || this.actionCode == 56
				|| this.actionCode == 57 || isRangeF(this.action) || this.cursorRow == 0;
	}

	// returns the next queued move of the turn, or a follow-up action once the queue is done
	public int nextEvent() {
		int frameTick = 0;

		if (this.queuePos < this.timers.length && this.timers[this.queuePos] != -1) {
			// The last two digits give the move and the hundreds digit minus 1 the direction, e.g.
			// 152 gives move 52 with moveDir 0; an entry with move 0 returns 0 but still uses its
			// slot.
			int move = this.timers[this.queuePos] % 100;
			if (move > 0) {
				this.moveDir = this.timers[this.queuePos] / 100 - 1;
				frameTick = move;
			}

			++this.queuePos;
			if (this.queuePos > this.timers.length) {
				this.resetTurn();
				return frameTick;
			}
		} else {
			if (!this.forcedNext) {
				// Once the queue is done, the first call returns action 70 only when the
				// opponent's cursorTarget is not positive, the turn is done and the action is not
				// 18; otherwise pending steps are dropped.
				if (this.opponent.cursorTarget > 0 || !this.turnDone || this.actionCode == 18) {
					this.stepsLeft = this.stepCounter = 0;
				} else {
					frameTick = 70;
					this.forcedNext = true;
				}
			} else if (this.actionCode != 70 && this.stepCounter > 0) {
				// After action 70 has been forced, remaining steps trigger a move picked by
				// facing: -1 to 61, 0 to 63, 1 to 62.
				switch (this.facing) {
				case -1:
					frameTick = 61;
					break;
				case 0:
					frameTick = 63;
					break;
				case 1:
					frameTick = 62;
				}
			}
			// The queue is cleared once it runs out, so the next turn needs a new setup.
			this.resetTurn();
		}
		return frameTick;
	}

	// advances the fighter by one frame and returns a status code for the round
	public int tickMovement() {
		int clockDivisor = GameCanvas.instance.speedDivisor;
		// With speed divisor D above 1, counters tick once per D + 1 calls, e.g. D = 2 ticks every
		// third call; currentCell counts down as a timer while reversed.
		if (clockDivisor != 1) {
			--this.jumpCount;
			if (this.jumpCount < 0) {
				--this.moveCounter;
				if (this.reversed) {
					--this.currentCell;
				}
				this.jumpCount = clockDivisor;
			}
		} else {
			--this.moveCounter;
			if (this.reversed) {
				--this.currentCell;
			}
		}

		if (this.isPlayer && this.actionCode == 14) {
			int factor = 1;
			switch (this.kickCount) {
			case 1:
			case 2:
				factor = 2;
				break;
			}
			// During the player's action 14 the sprite shifts 6 pixels on kick counts 1 and 2,
			// otherwise 3.
			this.offsetX = factor * 3;
		} else {
			this.kickCount = 0;
			this.offsetX = 0;
		}

		if (this.knockback > 0) {
			if (!this.isPlayer) {
				// Knockback pushes the fighter itself once the push counter is past 2 toward it;
				// otherwise it moves the other fighter and the camera the opposite way.
				if (levelDirection > 2) {
					this.posX += this.knockback / clockDivisor;
				} else {
					this.opponent.posX -= this.knockback / clockDivisor;
					GameCanvas.cameraOffset -= this.knockback / clockDivisor;
				}
			} else if (levelDirection < -2) {
				this.posX -= this.knockback / clockDivisor;
			} else {
				this.opponent.posX += this.knockback / clockDivisor;
				GameCanvas.cameraOffset += this.knockback / clockDivisor;
			}

			// Knockback decays by 8 / (2D), e.g. 24 falls by 4 per call at D = 1 and ends after 6
			// calls, clearing hitState.
			this.knockback -= 8 / (clockDivisor << 1);
			if (this.knockback <= 0) {
				this.hitState = 0;
			}
		} else if (this.pendingJump && (this.isPlayer && this.actionCode == 24 || !this.isPlayer && this.actionCode == 65)) {
			// The player slides 16 pixels per call toward homeX, stepping its animation while on
			// screen; once past homeX it snaps back and returns 1.
			if (this.isPlayer) {
				this.posX += 16;
				if (this.posX <= this.homeX) {
					if (this.posX >= 0) {
						this.cell = cellState[this.cell];
						this.moveCounter = this.stepTable[this.cell];
					}

					if (this.posX - 16 >= 0) {
						if (this.cell != cellState[this.cell]) {
							// The effect kind shows whether the animation chain has ended: 13
							// while frames remain, 14 once the cell links to itself.
							Util.spawnHitEffect(this, 11, 13);
							return 0;
						}
						Util.spawnHitEffect(this, 11, 14);
					}
					return 0;
				}
				this.pendingJump = false;
				this.reversed = false;
				this.posX = this.homeX;
				return 1;
			}
			// The opponent slides left by 16 in the same way, stepping while within the screen
			// width and using effects 15 and 16.
			this.posX -= 16;
			if (this.posX >= this.homeX) {
				if (this.posX <= GameCanvas.screenWidth) {
					this.cell = cellState[this.cell];
					this.moveCounter = this.stepTable[this.cell];
				}

				if (this.posX + 16 <= GameCanvas.screenWidth) {
					if (this.cell == cellState[this.cell]) {
						Util.spawnHitEffect(this, 29, 15);
						return 0;
					}
					Util.spawnHitEffect(this, 29, 16);
					return 0;
				}
				return 0;
			}
			this.pendingJump = false;
			this.reversed = false;
			this.posX = this.homeX;
			return 1;
		}

		// Status 2: a cell of kind 1 has just finished exactly on a tick boundary.
		if (this.cellKinds[this.cell] == 1 && this.moveCounter == 0 && this.jumpCount == 0) {
			return 2;
		}
		// Status 5: energy is out (not checked in game mode 5) or the push counter is past 2
		// against this fighter, unless it is already in its defeat code 21 or 60.
		if ((this.energy <= 0 && this.isPlayer && this.actionCode != 21 || this.energy <= 0 && !this.isPlayer
				&& this.actionCode != 60) && GameCanvas.instance.gameMode != 5
				|| this.isPlayer && levelDirection < -2 && this.actionCode != 21
				|| !this.isPlayer && levelDirection > 2 && this.actionCode != 60) {
			return 5;
		}
		// Status 3: player morale is out outside codes 22, 14, 15, 18 and 19; morale is clamped to
		// 0.
		if (this.isPlayer && this.morale <= 0 && this.actionCode != 22 && this.actionCode != 14 && this.actionCode != 15
				&& this.actionCode != 18 && this.actionCode != 19) {
			if (this.morale < 0) {
				this.morale = 0;
			}
			return 3;
		}
		// Status 4: the player in code 22 has regained at least 20 morale.
		if (this.isPlayer && this.morale >= 20 && this.actionCode == 22) {
			return 4;
		}

		// In game state 60, a moving opponent counts down its steps and returns 1 when they run
		// out; an idle one refills morale by drain per call and returns 6 when roundLength runs
		// out.
		if (!this.isPlayer && GameCanvas.instance.gameState == 60) {
			if (!isIdle(this)) {
				boolean isMoving = !this.isPlayer && this.action == 61;
				if (isMoving) {
					--this.stepCounter;
					if (this.stepCounter < 0) {
						this.forcedNext = false;
						return 1;
					}
				}
			} else {
				--this.roundLength;
				this.morale += this.drain;
				if (this.morale > 100) {
					this.morale = 100;
				}

				if (this.roundLength < 0) {
					this.roundLength = -1;
					return 6;
				}
			}
		}

		// Status 0 while the current frame is still running.
		if (this.moveCounter >= 0) {
			return 0;
		}
		// Advances to the successor cell when there is one, or always for the player in action 15;
		// returning 1 means the animation settled on a cell that links to itself.
		if (this.cell != cellState[this.cell] || (!this.isPlayer || this.actionCode == 15) && this.isPlayer) {
			// A player kick with a combo pending holds on any cell other than the kick's first
			// cell.
			if (this.isPlayer && this.actionCode == 14 && this.combo > 0 && this.cell != this.tileFlags[14]) {
				return 0;
			}
			this.cell = cellState[this.cell];
			this.moveCounter = this.stepTable[this.cell];
			if (this.actionCode == 14) {
				++this.kickCount;
				return 0;
			}
			return 0;
		}
		return 1;
	}

	public void onHit(int damage) {
		// Positive damage is reported to the canvas and takes one tick off the other fighter's
		// current frame.
		if (damage > 0) {
			GameCanvas.instance.addDamage(damage, 1);
			this.opponent.moveCounter--;
		}

		this.forcedNext = false;
		// Starts a 24-pixel knockback and puts the other fighter into its reversed state, with
		// currentCell as a 6-tick countdown.
		this.knockback = 24;
		this.opponent.reversed = true;

		if (!this.isPlayer) {
			this.opponent.levelNumber = 0;
			this.opponent.fallCount = 0;
		}

		this.opponent.currentCell = 6;
		if (GameCanvas.instance.gameMode == 5) {
			// In mode 5 each hit moves the push counter one step toward the fighter that was hit;
			// shake is 8 within 1 of center, 4 at 2, and 0 beyond.
			levelDirection = !this.isPlayer ? levelDirection + 1 : levelDirection - 1;
			if (Util.abs(levelDirection) <= 2) {
				if (Util.abs(levelDirection) > 1) {
					Util.shakeY = 4;
					Util.shakeX = 4;
				} else {
					Util.shakeY = 8;
					Util.shakeX = 8;
				}
			} else {
				Util.shakeX = 0;
				Util.shakeY = 0;
			}
		}
	}

	public GameEngine(int side) {
		// Builds a fighter; side 0 is the player, any other value the opponent, placed 45 pixels
		// left or right of center.
		this.laneCount = 7;
		this.spacing = 4;
		this.hpBonus = 12;
		this.isPlayer = true;
		this.actionCode = -1;
		this.action = -1;
		this.cell = -1;
		this.moveCounter = -1;
		this.maxHp = 100;
		this.energy = 100;
		this.morale = 100;
		this.levelNumber = -1;
		this.roundLength = -1;
		this.cursorTarget = -1;
		this.scrollOffset = -1;
		this.scrollTop = -1;
		this.cursorRow = -1;
		this.currentState = -1;
		this.stepsLeft = -1;
		this.stepCounter = -1;
		this.facing = -2;
		this.moveDir = -2;
		this.timers = new int[] { -1, -1, -1, -1, -1 };
		this.queueIndex = -1;
		this.queuePos = -1;
		this.waveDuration = -1;
		this.waveStep = -1;
		this.maxWave = -1;
		this.maxScroll = 25;
		this.frameRate = 12;
		this.cell = 0;
		this.baseY = GameCanvas.groundY;
		this.actionCode = 0;
		this.action = 0;
		this.isPlayer = side == 0 ? true : false;
		this.posX = this.isPlayer ? GameCanvas.centerX - 45 : GameCanvas.centerX + 45;
		this.homeX = this.posX;
	}

	public void resetLevel() {
		// Resets a fighter for a new round; the animation is reset to the first cell of action 0.
		this.baseY = 207;
		this.posX = this.isPlayer ? GameCanvas.centerX - 45 : GameCanvas.centerX + 45;
		this.actionCode = 0;
		this.action = 0;
		this.cell = this.tileFlags[this.actionCode];
		this.moveCounter = this.stepTable[this.cell];

		// In game mode 3 a retry keeps the player's energy and adds a recovery that starts at 15
		// and drops by 1 each retry, e.g. +15, then +14, capped at maxHp.
		if (this.isPlayer && GameCanvas.instance.gameMode == 3) {
			if (Util.retryCount == 0) {
				this.energy = this.maxHp;
				this.recoverRate = 15;
			} else {
				this.energy += this.recoverRate;
				if (this.recoverRate > 0) {
					this.recoverRate--;
				}
				if (this.energy > this.maxHp) {
					this.energy = this.maxHp;
				}
			}
		} else {
			this.energy = this.maxHp;
		}

		this.hitState = 0;
		this.maxScroll = this.maxHp >> 2;
		levelDirection = 0;
		this.frameRate = 12;
		Util.cameraX = GameCanvas.centerX;
		// Mode 1 uses a round length of 1 plus Util.random(89) in resetTurn; other modes use 12
		// plus Util.random(12).
		this.waveStep = GameCanvas.instance.gameMode == 1 ? 90 : 24;
		this.waveDuration = GameCanvas.instance.gameMode == 1 ? 1 : 12;
		this.morale = 100;
		this.maxWave = 0;
		this.turnDone = false;
		this.forcedNext = false;
		this.queuePos = 0;
		this.fallCount = 0;
		this.stepCounter = 0;
		this.stepsLeft = 0;
		this.knockback = 0;
		this.currentCell = 0;
		this.loaded = false;
		this.bonusTimer = 0;
		// Fatigue carries over only for the player on retries in mode 3.
		if (!this.isPlayer || GameCanvas.instance.gameMode != 3 || Util.retryCount == 0)
			this.fatigue = 0;
		this.levelNumber = 0;
		this.reversed = false;
		this.pendingJump = false;
		this.drain = 0;
		for (int i = 0; i < this.timers.length; i++)
			this.timers[i] = -1;
	}

	// picks the move sequence for the current stage position
	public void setupWave() {
		for (int i = 0; i < this.timers.length; i++) {
			this.timers[i] = -1;
		}
		this.queuePos = 0;
		this.forcedNext = false;
		this.morale = 100;
		Util.newWave = true;
		// Positions are measured in ticks, 1080 per stage; target is the current point within the
		// stage.
		int target = 1080 * GameCanvas.stage + GameCanvas.stageTime;
		int remaining = 1080 * (GameCanvas.stage + 1);
		int wave = 0;
		int elapsed = 0;
		// wave ends at the first wave starting at or after the stage start, each wave lasting
		// waveSteps * 12 ticks.
		while (elapsed < 1080 * GameCanvas.stage) {
			elapsed += this.waveSteps[wave] * 12;
			++wave;
		}
		// remaining starts at the stage end and drops by successive wave lengths until it reaches
		// target; wave stops at the wave whose length crossed it.
		while (remaining > target) {
			remaining -= this.waveSteps[wave] * 12;
			if (remaining > target) {
				++wave;
			}
		}
		// Waves whose energy threshold in spriteSizes is above the current energy are skipped.
		while (this.energy < this.spriteSizes[wave]) {
			remaining -= this.waveSteps[wave] * 12;
			++wave;
		}
		// maxWave never decreases: a wave at or below it may instead advance maxWave by one if the
		// remaining time fits the next wave.
		if (wave <= this.maxWave && this.waveProgress < 0) {
			this.waveProgress = -1;
			for (int i = 0; i < this.maxWave - wave; ++i) {
				remaining -= this.waveSteps[wave + i] * 12;
			}
			if (this.maxWave + 1 < this.waveSteps.length && remaining - this.waveSteps[this.maxWave + 1] * 12 >= 0) {
				++this.maxWave;
				this.waveProgress = this.waveSteps[this.maxWave] * 12;
			}
		} else if (wave > this.maxWave) {
			this.maxWave = wave;
			this.waveProgress = this.waveSteps[wave] * 12;
		}
		this.waveStep = this.waveCounts[this.maxWave];
		this.waveDuration = this.waveLength[this.maxWave];
		int first = this.waveCountTable[this.maxWave];
		int count = this.waveStart[this.maxWave];
		// Picks a pattern by weighted roll: weights 5, 3 and 2 give thresholds 50, 80 and 100, so
		// a roll of 65 picks the second.
		int pick = Util.random(100);
		int sum = 0;
		int index = first;
		while (index < first + count) {
			sum += this.timeTable[index] * 10;
			if (pick < sum) {
				pick = index;
				break;
			}
			++index;
		}
		long pattern = this.scoreTable[pick];
		int slot = 0;
		while (slot < this.timers.length) {
			// Three-digit move codes are taken from the low end until at most 10000 is left, e.g.
			// 5320152104 queues 104 then 152 and leaves 5320.
			short move = (short) (pattern % 1000L);
			if (pattern <= 10000L) break;
			pattern /= 1000L;
			this.timers[slot] = move;
			++slot;
		}
		// The remaining value sets steps from its thousands digit and facing from its hundreds
		// digit, e.g. 5320 gives (5 - 1) * 12 = 48 steps and facing 2.
		this.stepsLeft = (int) ((pattern / 1000L - 1L) * 12L);
		this.facing = (byte) (pattern / 100L % 10L - 1L);
		// The time unit splits morale over the steps, e.g. 48 steps use divisor 3 for 33 and 12
		// steps use 12 / 7 = 1 for 100.
		int divisor = this.stepsLeft <= 24 ? this.stepsLeft / 7 : 3;
		if (divisor < 1) {
			divisor = 1;
		}
		this.timeUnit = this.morale / divisor;
	}

	// picks a random move sequence
	public void setupWaveRandom() {
		for (int i = 0; i < this.timers.length; i++) {
			this.timers[i] = -1;
		}
		this.queuePos = 0;
		this.forcedNext = false;
		this.morale = 100;
		Util.newWave = true;
		int wave = this.waveSteps.length;
		// Rolls a point in 3240 ticks (three stages) and walks waves back from the last, stopping
		// at the wave whose length takes the roll below zero.
		for (int roll = Util.random(3240); roll >= 0; roll -= this.waveSteps[wave] * 12) {
			--wave;
		}
		this.waveStep = this.waveCounts[wave];
		this.waveDuration = this.waveLength[wave];
		int first = this.waveCountTable[wave];
		int sum = 0;
		int count = this.waveStart[wave];
		int pick = Util.random(100);
		int index = first;
		while (index < first + count) {
			sum += this.timeTable[index] * 10;
			if (pick < sum) {
				pick = index;
				break;
			}
			++index;
		}
		int slot = 0;
		long pattern = this.scoreTable[pick];
		while (slot < this.timers.length) {
			short move = (short) (pattern % 1000L);
			// The settings digits are read only if the leftover is reached within the five slots;
			// otherwise stepsLeft and facing keep their old values.
			if (pattern <= 10000L) {
				this.stepsLeft = (int) ((pattern / 1000L - 1L) * 12L);
				this.facing = (byte) (pattern / 100L % 10L - 1L);
				break;
			}
			this.timers[slot] = move;
			++slot;
			pattern /= 1000L;
		}
		int divisor = this.stepsLeft <= 24 ? this.stepsLeft / 7 : 3;
		if (divisor < 1) {
			divisor = 1;
		}
		this.timeUnit = this.morale / divisor;
	}

}
