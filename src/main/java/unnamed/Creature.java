package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;

public final class Creature
{
  // Resolved image names
  public static final byte[] imageNames;

  // Frame sequences of the spark particles
  private static int[][] sparkFrames;

  // Sound / MIDI track
  private static Player music;
  private static Player tone;

  // Particle pool
  private static final int VFX_POOL_SIZE = 40;
  private static int[] effectX;
  private static int[] effectImage;
  private static int tick;
  private static int[] effectLife;
  private static int[] effectType;
  private static int[] effectVelY;
  private static int[] effectFrame;
  private static int[] effectAge;
  private static int[] effectDir;
  private static int[] effectVelX;
  private static int[] effectY;

  public static MIDlet midlet;
  public static long winStreakBit = 8192;
  public static String gameKey;
  public static Image[] images;
  public static long strikesBit = 8388608L;
  public static long survivalWinsBit = 16777216L;
  public static long timeStart;
  public static long timeElapsed;
  public static long timePaused;
  public static boolean soundOn;
  public static int firstDrawn;
  public static int musicState;
  public static int bonusOpponent = 2;
  public static int pushBalance;
  public static int currentTrack = -1;

  private short edgeCount;
  private short[] edgeList;
  public String[] labels;
  public short[] historyParam;
  public byte[][] offsetX;
  public short activeIndex;
  public Image image;
  public char[] code;
  public short[][] celTiles;
  public int[] rowWidths;
  public int revision;
  public boolean wrap;
  public Creature parent;
  public long[] rowData;
  public short[] nodeInfo;
  public short historyTop;
  public short[][] frames;
  public String[] texts;
  public int[] keys;
  public boolean attacking;
  public int countdown;
  public byte[][] offsetY;
  public byte[] durations;
  public short[] itemInfo;
  public boolean flagged;
  public int cursor;
  public byte[][] cellKinds;
  public byte[] flags;
  public int homeX;
  public int[] widthsArr;
  public int skinIndex;
  public int[] startIndex;
  public int[] pitches;
  public int speedCounter;
  public int posY;
  public int actionChance;
  public int bonusEnergy;
  public int holdTimer;
  public int shiftX;
  public int chainCount;
  public int hitStreak;
  public int velocity;
  public int impulse;
  public int facingSide;
  public int lastResult;
  public int spawnTimer;
  public int noteIndex;
  public int baseHeight;
  public int baseWidth;
  public int rowIndex;
  public int rowStart;
  public int knockState;
  public short[] historyCmd;
  public boolean waitCountdown;
  public int currentNode;
  public byte[] cellCounts;
  public boolean finished;
  public int nextState;
  public boolean isLeft;
  public int targetIndex;
  public int strength;
  public int attack;
  public int posX;
  public int moveType;
  public int[] pattern;
  public int animIndex;
  public int[] heightsArr;
  public int frameTimer;
  public int variant;
  public int[] lengths;
  public int health;
  public int energy;
  public int maxHealth;
  public int recoverAmount;
  public int scrollY;
  public int interval;
  public int bonusEnergyMax;
  public int energyTimer;
  public int kickDamage;
  public int roundLength;
  public int variance;
  public int waitTicks;
  public int actionState;
  public int comboScore;
  public int pushback;

  static {
    musicState = -1;
    gameKey = "";
    images = new Image[50];
    imageNames = loadImageNames();
    sparkFrames = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
    effectType = new int[VFX_POOL_SIZE];
    effectX = new int[VFX_POOL_SIZE];
    effectY = new int[VFX_POOL_SIZE];
    effectVelX = new int[VFX_POOL_SIZE];
    effectVelY = new int[VFX_POOL_SIZE];
    effectFrame = new int[VFX_POOL_SIZE];
    effectImage = new int[VFX_POOL_SIZE];
    effectLife = new int[VFX_POOL_SIZE];
    effectAge = new int[VFX_POOL_SIZE];
    effectDir = new int[VFX_POOL_SIZE];
  }

  private static byte[] loadImageNames() {
    final int length = "\u0032\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\012\u000b\u000c\015\u000e\u000f\u0010\u0011\u0012\u0013\u0014\u0015\u0016\u0017\u0018\u0019\u001a\u001b\u001c\u001d\u001e\u001f\u0020\u0021\042\u0023\u0024\u0025\u0026\u0027\u0028\u0029\u002a\u002b\u002c\u002d\u002e\u002f\u0030\u0031".charAt(0);
    int n = 1;
    final byte[] array = new byte[length];
    for (int i = 0; i < length; ++i, ++n) {
      int charAt = "\u0032\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\012\u000b\u000c\015\u000e\u000f\u0010\u0011\u0012\u0013\u0014\u0015\u0016\u0017\u0018\u0019\u001a\u001b\u001c\u001d\u001e\u001f\u0020\u0021\042\u0023\u0024\u0025\u0026\u0027\u0028\u0029\u002a\u002b\u002c\u002d\u002e\u002f\u0030\u0031".charAt(n);
      if (charAt > 127) {
        charAt = 127 - charAt;
      }
      array[i] = (byte)charAt;
    }
    return array;
  }

  public void applyImpulse(final int impulse) {
    this.impulse = impulse;
    this.velocity = this.impulse << 1;
    this.setMove(61);
  }

  public static void setup(final MIDlet midlet, final String key) {
    Creature.midlet = midlet;
    Creature.gameKey = key;
  }

  public static HttpConnection openConnection() {
    try {
      return (HttpConnection)Connector.open(Creature.midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private void resetCursor() {
    this.scrollY = 0;
    this.targetIndex = 0;
    this.cursor = 0;
  }

  private static void advanceLoadProgress() {
    ++GameCanvas.instance.subState;
    GameCanvas.instance.refreshCanvas();
  }

  public static void reloadImage(final int index) {
    Creature.images[index] = null;
    GameScreens.collectGarbage();
    Creature.images[index] = loadImage(index);
  }

  public static void resetEffect(final int index) {
    Creature.effectAge[index] = Creature.effectLife[index];
  }

  public void setCursor(final int cursor) {
    this.cursor = cursor;
    this.targetIndex = cursor;
  }

  public boolean setNodeBox(final int index, final int textId, final int target, final int result) {
    return this.setNodeInfo(index, textId, target, result, 0);
  }

  public boolean setNodeSprite(final int index, final int textId, final int target) {
    return this.setNodeBox(index, textId, target, -1);
  }

  public boolean setNodeKind(final int node, final int titleId) {
    return this.linkNode(node, titleId, 6);
  }

  public boolean setNodeInfo(final int index, final int textId, final int target, final int result, final int kind) {
    final int base = index * 4;
    this.itemInfo[base + 0] = (short)textId;
    this.itemInfo[base + 1] = (short)target;
    this.itemInfo[base + 2] = (short)result;
    this.itemInfo[base + 3] = (short)kind;
    return true;
  }

  public boolean linkNode(final int node, final int titleId, final int visibleRows) {
    final int base = node * 4;
    this.nodeInfo[base] = (short)titleId;
    this.nodeInfo[base + 1] = this.edgeCount;
    this.nodeInfo[base + 2] = 0;
    this.nodeInfo[base + 3] = (short)visibleRows;
    this.activeIndex = (short)node;
    return true;
  }

  public int getEdge(final int node, final int index) {
    return this.edgeList[this.nodeInfo[node * 4 + 1] + index];
  }

  private int getNodeKind(final int node, final int index) {
    return this.itemInfo[this.getEdge(node, index) * 4 + 3];
  }

  public void setNodeFlag(final int index, final int kind) {
    this.itemInfo[index * 4 + 3] = (short)kind;
  }

  public void setNodeSpriteId(final int index, final int textId) {
    this.itemInfo[index * 4 + 0] = (short)textId;
  }

  private void drawHeader(final Graphics graphics, final int x, final int y) {
    final short titleId = this.nodeInfo[this.currentNode * 4 + 0];
    GameCanvas.setFont(0, 8);
    GameCanvas.drawTextLine(graphics, GameScreens.getText(titleId), x, y + 1, 17);
  }

  public void drawList(final Graphics graphics, final int x, final int y) {
    this.drawSpriteStrip(graphics, x, y, -1, true);
  }

  public Creature(final boolean forMenu, final boolean optional, final boolean extended) {
    this.wrap = true;
    this.historyCmd = new short[8];
    this.historyParam = new short[8];
    this.nodeInfo = new short[656];
    this.itemInfo = new short[656];
    this.edgeList = new short[328];
  }

  public Creature(final boolean first, final boolean second) {}

  public Creature() {}

  public static String getLabel(final int server) {
    switch (server) {
      case 1:
        return "fr";
      case 2:
        return "it";
      case 3:
        return "de";
      case 4:
        return "es";
      default:
        return "en";
    }
  }

  public static DataInputStream readResponse(final HttpConnection httpConnection) {
    try {
      int responseCode;
      try {
        responseCode = httpConnection.getResponseCode();
      }
      catch (IOException ex) {
        responseCode = 0;
      }
      if (responseCode == 200) {
        final DataInputStream input = httpConnection.openDataInputStream();
        input.readLong();
        input.readInt();
        input.readUTF();
        input.readInt();
        return input;
      }
      return null;
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static Image loadImage(final int index) {
    imagePath(index);
    GameScreens.collectGarbage();
    Image image;
    try {
      image = Image.createImage(imagePath(index));
    }
    catch (Exception ex) {
      image = null;
    }
    GameScreens.collectGarbage();
    return image;
  }

  public static void setSound(final boolean sound, final boolean keepSetting, final boolean playJingle) {
    if (!keepSetting) {
      Creature.soundOn = sound;
    }
    if (sound) {
      if (!playJingle) {
        applySound(Creature.currentTrack);
      } else {
        playMusic(8);
      }
    } else {
      stopSound();
    }
    GameCanvas.instance.saveState();
  }

  public static void playMusic(final int track) {
    if (track >= 0 && track <= 8) {
      Creature.currentTrack = track;
      if ((Creature.soundOn && Creature.currentTrack != Creature.musicState && Creature.currentTrack != -1) || Creature.currentTrack == 8) {
        applySound(track);
      }
    }
  }

  public static void playSfx(final int track) {
    if (track >= 0 && track <= 8) {
      if (Creature.music != null) {
        if (Creature.music.getState() == 400) {
          return;
        }
      } else {
        startSound(track);
      }
      playMusic(track);
    }
  }

  public boolean isPatternDone() {
    return this.noteIndex == this.pattern.length || this.pattern[this.noteIndex] == -1;
  }

  public boolean isAlive() {
    return this.moveType != 65;
  }

  public static boolean isOpponentSpecial(final int n) {
    switch (n) {
      case 34:
        return true;
      default:
        return false;
    }
  }

  public static boolean isOpponentKick(final int n) {
    switch (n) {
      case 19:
        return true;
      default:
        return false;
    }
  }

  public static boolean isKick(final int n) {
    switch (n) {
      case 5:
        return true;
      default:
        return false;
    }
  }

  public static boolean isPunch(final int n) {
    switch (n) {
      case 1:
        return true;
      default:
        return false;
    }
  }

  public static boolean isOpponentPunch(final int n) {
    switch (n) {
      case 4:
        return true;
      default:
        return false;
    }
  }

  public static boolean isSpecial(final int n) {
    switch (n) {
      case 10:
      case 9:
        return true;
      default:
        return false;
    }
  }

  public static boolean isSpecialKey(final int n) {
    return n >= 44 && n <= 48;
  }

  public static boolean isIdle(final Creature creature) {
    return creature.isLeft ? (creature.moveType == 0) : (creature.actionState == 0);
  }

  public static boolean isBusy(final Creature creature) {
    return creature.isLeft ? (isKick(creature.actionState) || isPunch(creature.actionState) || isSpecial(creature.actionState)) : (isOpponentKick(creature.actionState) || isOpponentPunch(creature.actionState) || isOpponentSpecial(creature.actionState));
  }

  public boolean canAct() {
    return this.isLeft && this.parent.moveType != 65 && !this.parent.wrap && this.cursor <= 0
        && (this.moveType == 0 || this.moveType == 22 || this.moveType == 23 || this.moveType == 15
            || (isPunch(this.actionState) || isKick(this.actionState))
                && this.historyParam[this.historyParam[this.historyParam[this.animIndex]]] == this.historyParam[this.historyParam[this.animIndex]]);
  }

  private int pushHistory(final int node, final int selected) {
    this.historyCmd[this.historyTop] = (short)node;
    this.historyParam[this.historyTop] = (short)selected;
    if (++this.historyTop >= 8) {
      this.historyTop = 7;
    }
    this.resetCursor();
    return this.historyTop;
  }

  public int popHistory() {
    if (--this.historyTop < 0) {
      this.historyTop = 0;
    }
    this.nextState = this.historyCmd[this.historyTop];
    this.targetIndex = this.historyParam[this.historyTop];
    if (this.nextState == 2) {
      playMusic(18);
    }
    this.resetCursor();
    return this.historyTop;
  }

  public void enqueue(final int node, final int selected, final boolean clear) {
    if (clear) {
      while (this.popHistory() > 0) {}
    }
    this.pushHistory(node, selected);
    final int top = this.historyTop - 1;
    if (top >= 0) {
      this.nextState = this.historyCmd[top];
      this.targetIndex = this.historyParam[top];
    }
    this.moveCursor(-1000, 0);
  }

  public void setState(final int node) {
    this.pushHistory(this.currentNode, this.cursor);
    this.nextState = node;
    this.targetIndex = 0;
    this.currentNode = this.nextState;
    if (this.currentNode == 4) {
      this.targetIndex = 1;
    }
    this.cursor = this.targetIndex;
  }

  public void setFacingSide(final int n) {
    int facingSide;
    if (n != 0) {
      facingSide = 1;
    } else {
      facingSide = 0;
    }
    this.facingSide = facingSide;
  }

  public void setMove(final int move) {
    int state;
    if (!this.isLeft) {
      if (move >= 4 && move <= 18) {
        state = 4;
      } else if (move >= 19 && move <= 33) {
        state = 19;
      } else if (move >= 34 && move <= 43) {
        state = 34;
      } else if (move >= 61 && move <= 64) {
        state = 61;
      } else if (move >= 56 && move <= 57) {
        int newVelocity;
        if (this.moveType != 70 && this.impulse <= 0) {
          newVelocity = 0;
          this.impulse = 0;
        } else if (this.velocity > this.currentNode * 75 / 100) {
          this.impulse += this.currentNode * 75 / 100;
          newVelocity = this.velocity - this.currentNode * 75 / 100;
        } else {
          this.impulse = this.impulse + this.velocity;
          newVelocity = 0;
        }
        state = 56;
        this.velocity = newVelocity;
      } else if (move >= 44 && move <= 48) {
        state = 44;
      } else {
        state = move;
      }
      this.actionState = state;
    } else if (move >= 1 && move <= 4) {
      this.actionState = 1;
      ++GameCanvas.instance.punchAttempts;
    } else if (move >= 5 && move <= 8) {
      this.actionState = 5;
      ++GameCanvas.instance.kickAttempts;
    } else if (move >= 9 && move <= 13) {
      this.actionState = 9;
      ++GameCanvas.instance.specialAttempts;
    } else {
      this.actionState = move;
    }
    this.moveType = move;
    int duration;
    if (!this.isLeft && this.moveType == 70) {
      duration = this.currentNode;
    } else {
      this.animIndex = this.historyCmd[move];
      duration = this.durations[this.animIndex];
    }
    this.frameTimer = duration;
  }

  public void setPresetPattern(final int preset) {
    for (int i = 0; i < this.pattern.length; ++i) {
      this.pattern[i] = -1;
    }
    this.noteIndex = 0;
    this.finished = false;
    this.energy = 100;
    if (preset == 0) {
      this.pattern[0] = 119;
    } else if (preset == 1) {
      this.pattern[0] = 152;
      this.pattern[1] = 104;
      this.pattern[2] = 120;
    }
    this.velocity = 5;
    this.facingSide = -1;
  }

  public void resetPattern() {
    this.waitCountdown = false;
    this.noteIndex = 0;
    this.hitStreak = 0;
    int range = this.baseWidth - this.baseHeight;
    if (range < 1) {
      range = 2;
    }
    this.countdown = this.baseHeight + GameScreens.randomInt(range);
    this.roundLength = 100 / this.countdown;
    for (int i = 0; i < this.pattern.length; ++i) {
      this.pattern[i] = -1;
    }
  }

  public void resetAllEffects() {
    for (int i = 0; i < VFX_POOL_SIZE; ++i) {
      resetEffect(i);
    }
  }

  public Creature(final boolean clearImages) {
    for (int i = 0; i < 50; ++i) {
      Creature.images[i] = null;
    }
  }

  public static void clearUpperImages() {
    for (int i = 13; i <= 42; ++i) {
      Creature.images[i] = null;
    }
    Creature.images[6] = null;
    GameScreens.collectGarbage();
  }

  public static void clearLowerImages() {
    for (int i = 7; i <= 12; ++i) {
      Creature.images[i] = null;
    }
    Creature.images[5] = null;
    GameScreens.collectGarbage();
  }

  public static Image getImage(final int index) {
    if (Creature.images[index] != null) {
      return Creature.images[index];
    }
    Creature.images[index] = loadImage(index);
    if (Creature.images[index] != null) {
      return Creature.images[index];
    }
    return null;
  }

  public static int cycleIndex(final int n) {
    return 2 + (n + 1 - 2) % 4;
  }

  private static String imagePath(final int index) {
    return new StringBuffer().append("/").append(Creature.imageNames[index]).append("p.png").toString();
  }

  public static String buildUrl(final int server, final boolean withSuffix) {
    String url = "/" + getLabel(server) + "";
    if (GameCanvas.loaded) {
      url = "";
    }
    if (withSuffix) {
      return url + "";
    }
    return url;
  }

  public static void startSound(final int track) {
    if (Creature.music != null || Creature.tone != null) {
      stopSound();
    }
    if (track >= 0 && track <= 8) {
      final String path = "/" + track + ".mid";
      final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
      if (resourceAsStream == null) {
        return;
      }
      try {
        Creature.music = Manager.createPlayer(resourceAsStream, "audio/midi");
        if (Creature.music != null) {
          Creature.music.prefetch();
          Creature.currentTrack = track;
        }
      }
      catch (Exception ex) {
        Creature.musicState = -1;
        try {
          resourceAsStream.close();
        }
        catch (Exception ex2) {}
      }
    }
  }

  public static void stopSound() {
    Creature.musicState = -1;
    if (Creature.music != null) {
      try {
        Creature.music.stop();
      }
      catch (Exception ex) {}
    }
    if (Creature.tone != null) {
      try {
        Creature.tone.stop();
      }
      catch (Exception e) {}
    }
    try {
      if (Creature.music != null) {
        Creature.music.close();
      }
    }
    catch (Exception e) {}
    try {
      if (Creature.tone != null) {
        Creature.tone.close();
      }
    }
    catch (Exception e) {}
    Creature.tone = null;
    Creature.music = null;
  }

  private static void applySound(final int track) {
    if (track != Creature.musicState || track == 8) {
      stopSound();
      if (track == 8) {
        // Tone sequence played on the tone device
        final byte[] array = { -2, 1, -3, 30, -5, 0, 64, 8, -1, 8, -1, 8, -1, 8, -6, 0, -7, 0 };
        try {
          Creature.tone = Manager.createPlayer("device://tone");
          Creature.tone.realize();
          ((ToneControl)Creature.tone.getControl("ToneControl")).setSequence(array);
          Creature.tone.start();
        }
        catch (IOException ex) {}
        catch (Exception e) {}
      } else {
        startSound(track);
      }
    }
    if (Creature.music != null) {
      try {
        Creature.musicState = track;
        if (track == 7 || track == 6 || track == 1 || track == 8) {
          Creature.music.setLoopCount(1);
        } else {
          Creature.music.setLoopCount(-1);
        }
        Creature.music.start();
      }
      catch (Exception e) {}
    }
  }

  public static void closeAll(final DataInputStream dataInputStream, final DataOutputStream dataOutputStream, final HttpConnection connection) {
    if (dataOutputStream != null) {
      try {
        dataOutputStream.close();
      }
      catch (IOException ex) {}
    }
    if (dataInputStream != null) {
      try {
        dataInputStream.close();
      }
      catch (IOException e) {}
    }
    if (connection != null) {
      try {
        connection.close();
      }
      catch (IOException e) {}
    }
  }

  public final int readTable(final DataInputStream dataInputStream) {
    try {
      dataInputStream.readUTF();
      dataInputStream.readInt();
      this.revision = dataInputStream.readInt();
      dataInputStream.readInt();
      final int count = dataInputStream.readInt();
      if (this.labels == null || count > this.labels.length) {
        this.keys = new int[count];
        this.labels = new String[count];
        this.rowWidths = new int[count];
        this.texts = new String[count];
      }
      this.countdown = count;
      for (int i = 0; i < this.countdown; ++i) {
        this.keys[i] = dataInputStream.readInt();
        this.labels[i] = dataInputStream.readUTF();
        this.rowWidths[i] = dataInputStream.readInt();
        this.texts[i] = null;
        this.texts[i] = dataInputStream.readUTF();
      }
      return count;
    }
    catch (IOException ex) {
      return -1;
    }
    finally {
      try {
        dataInputStream.close();
      }
      catch (IOException e) {}
    }
  }

  public void drawActors(final Graphics graphics, final int y, final int width) {
    final GameCanvas instance = GameCanvas.instance;
    GameCanvas.clearScreen(graphics, 10539263);
    int top = -30 + instance.frameTicks * 8;
    if (top > 5) {
      top = 5;
    }
    graphics.setColor(188, 213, 255);
    GameScreens.paintSpinner(graphics, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerX, instance.frameTicks * 4);
    instance.drawScoreboard(graphics, top, 11);
    this.drawHeader(graphics, GameCanvas.centerX, top);
    this.drawSpriteStrip(graphics, GameCanvas.centerX, y, width, false);
  }

  public void drawMap(final Graphics graphics) {
    final Creature owner = !this.isLeft ? this.parent : this;
    final int baseX = owner.shiftX + this.posX;
    final int baseY = this.posY;
    int i = this.cellCounts[this.animIndex] - 1;
    while (i >= 0) {
      final short tile = this.celTiles[this.animIndex][i];
      final short[] array = this.frames[tile];
      final int x = baseX + this.offsetX[this.animIndex][i];
      final int y = baseY + this.offsetY[this.animIndex][i];
      final byte kind = this.cellKinds[this.animIndex][i];
      int offset;
      switch (kind) {
        case 7:
        case 10:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
          offset = 6 * this.variant;
          break;
        case 8:
        case 9:
          offset = 6 * 0;
          break;
        case 11:
          offset = 0;
          break;
        case 18:
          offset = 6 * 0;
          break;
        default:
          offset = 0;
          break;
      }
      --i;
      GameCanvas.drawImageClipped(graphics, getImage(offset + kind), x, y, array, 0);
    }
  }

  public void drawBurst(final Creature creature, final int kind, final int count) {
    int cell = 0;
    while (true) {
      if (cell >= creature.cellCounts[creature.animIndex]) {
        cell = 0;
        break;
      }
      if (creature.cellKinds[creature.animIndex][cell] == kind) {
        break;
      }
      ++cell;
    }
    final int centerX = creature.posX + creature.offsetX[creature.animIndex][cell] + (creature.frames[creature.celTiles[creature.animIndex][cell]][2] >> 1);
    final int centerY = creature.posY + creature.offsetY[creature.animIndex][cell] + (creature.frames[creature.celTiles[creature.animIndex][cell]][3] >> 1);
    int spawned = 0;
    while (spawned < count) {
      ++spawned;
      this.spawnEffect(centerX + GameScreens.randomInt(10) - 5, centerY + GameScreens.randomInt(10) - 5, GameScreens.randomInt(16) - 8, GameScreens.randomInt(16) - 8, 0);
    }
  }

  public int placeEffect(final Creature creature, final int kind, final int type) {
    int cell = 0;
    int found;
    while (true) {
      if (cell >= creature.cellCounts[creature.animIndex]) {
        found = 0;
        break;
      }
      if (creature.cellKinds[creature.animIndex][cell] == kind) {
        found = cell;
        break;
      }
      ++cell;
    }
    int x = creature.posX + creature.offsetX[creature.animIndex][found] + (creature.frames[creature.celTiles[creature.animIndex][found]][2] >> 1);
    int y = creature.posY + creature.offsetY[creature.animIndex][found] + (creature.frames[creature.celTiles[creature.animIndex][found]][3] >> 1);
    switch (type) {
      case 14: {
        y += 39;
        x -= 18;
        break;
      }
      case 13: {
        x += 34;
        y += 36;
        break;
      }
      case 15: {
        x -= 25;
        y += 40;
        break;
      }
      case 16: {
        y += 41;
        x += 19;
        break;
      }
    }
    return this.spawnEffect(x, y, 0, 0, type);
  }

  public boolean addEdge(final int target) {
    final short node = this.activeIndex;
    if (target != 111 && target != 100 && target != 112) {
      final int base = node * 4;
      final int insertAt = this.nodeInfo[base + 1] + this.nodeInfo[base + 2];
      for (int i = this.edgeCount - 1; i >= insertAt; --i) {
        this.edgeList[i + 1] = this.edgeList[i];
      }
      this.edgeList[insertAt] = (short)target;
      ++this.nodeInfo[base + 2];
      if (++this.edgeCount >= 328) {
        this.edgeCount = 327;
      }
      // Shift the edge start of every node that follows the insertion point
      for (int i = 0; i < 164; ++i) {
        final int other = i * 4;
        if (this.nodeInfo[other + 1] > insertAt) {
          ++this.nodeInfo[other + 1];
        }
      }
      return true;
    }
    return false;
  }

  private int findNextCell(final int node, final int start) {
    int index = start;
    final boolean wrap = this.wrap;
    final short count = this.nodeInfo[node * 4 + 2];
    for (int i = 0; i < count; ++i) {
      index = start + i + 1;
      if (wrap && index > count - 1) {
        index -= count;
      }
      if (!wrap && index > count - 1) {
        return start;
      }
      final short kind = this.itemInfo[this.getEdge(node, index) * 4 + 3];
      if (kind != 2 && (kind == 0 || kind == 1)) {
        break;
      }
    }
    return index;
  }

  public int moveCursor(int key, final int pressed) {
    short result = -1;
    if (pressed != 1) {
      key = -1000;
    }
    final short count = this.nodeInfo[this.currentNode * 4 + 2];
    final short visible = this.nodeInfo[this.currentNode * 4 + 3];
    final boolean scrolls = count > visible;
    switch (key) {
      case 50: {
        final int node = this.currentNode;
        final int cursor = this.cursor;
        final boolean wrap = this.wrap;
        final short total = this.nodeInfo[node * 4 + 2];
        int index = cursor;
        for (int i = 0; i < total; ++i) {
          index = cursor - (i + 1);
          if (wrap && index < 0) {
            index += total;
          }
          if (!wrap && index < 0) {
            index = cursor;
            break;
          }
          final short kind = this.itemInfo[this.getEdge(node, index) * 4 + 3];
          if (kind != 2 && (kind == 0 || kind == 1)) {
            break;
          }
        }
        this.targetIndex = index;
        if (scrolls) {
          if (this.targetIndex - this.scrollY < 1) {
            this.scrollY = this.targetIndex - 1;
          }
          if (this.targetIndex > this.cursor) {
            this.scrollY = this.targetIndex - (visible - 1);
          }
          if (this.scrollY < 0) {
            this.scrollY = 0;
          }
        }
        break;
      }
      case 56: {
        this.targetIndex = this.findNextCell(this.currentNode, this.cursor);
        if (scrolls) {
          final int maxScroll = count - visible;
          if (this.scrollY + (visible - 1) - this.targetIndex < 1) {
            this.scrollY = this.targetIndex - (visible - 1) + 1;
          }
          if (this.targetIndex < this.cursor) {
            this.scrollY = this.targetIndex;
          }
          if (this.scrollY > maxScroll) {
            this.scrollY = maxScroll;
          }
        }
        break;
      }
      default: {
        final short kind = this.itemInfo[this.getEdge(this.currentNode, this.cursor) * 4 + 3];
        if ((key != 53 && key != GameCanvas.keyBack) || kind == 1) {
          break;
        }
        final short target = this.itemInfo[this.getEdge(this.currentNode, this.cursor) * 4 + 1];
        result = this.itemInfo[this.getEdge(this.currentNode, this.cursor) * 4 + 2];
        if (target != -1) {
          if (target != -2) {
            this.pushHistory(this.currentNode, this.cursor);
            this.nextState = target;
            this.targetIndex = (this.nextState == 4 || this.nextState == 7 || this.nextState == 21) ? 1 : 0;
            break;
          }
          this.popHistory();
        }
        break;
      }
    }
    if (this.nextState == this.currentNode) {
      if (this.targetIndex != this.cursor) {
        final boolean down = this.targetIndex > this.cursor;
        int from = !down ? this.targetIndex : this.cursor;
        final int to = !down ? this.cursor : this.targetIndex;
        int steps = 0;
        for (; from < to; ++from) {
          if (this.getNodeKind(this.currentNode, from) != 2) {
            ++steps;
          }
        }
        this.waitTicks = steps * 15 >> 1;
      }
    } else {
      this.waitTicks = 0;
    }
    if (this.waitTicks != 0) {
      this.waitTicks >>= 1;
    }
    this.currentNode = this.nextState;
    this.cursor = this.targetIndex;
    return result;
  }

  public void drawSpriteStrip(final Graphics graphics, final int x, int y, int width, final boolean withHeader) {
    final int scroll = GameCanvas.instance.frameTicks;
    if (width == -1) {
      width = 96;
    }
    final int left = x - (width >> 1);
    final int base = this.currentNode * 4;
    final short count = this.nodeInfo[base + 2];
    final short visible = this.nodeInfo[base + 3];
    final short rows = (count < visible) ? count : visible;
    final short shown = (count >= rows) ? rows : count;
    final int height = (shown + (withHeader ? 1 : 0)) * 12;
    GameScreens.paintGauge(graphics, left, y, width, height, width >> 1, scroll);
    if (count > rows && this.findNextCell(this.currentNode, this.cursor) != this.cursor) {
      GameScreens.paintAnimatedBorder(graphics, left + (width >> 1), y, height, scroll, true, true);
    }
    if (withHeader) {
      this.drawHeader(graphics, x, y);
      y += 12;
    }
    GameCanvas.setFont(0, 2);
    GameCanvas.setFullClip(graphics);
    final int cursorY = y + 12 * (this.cursor - this.scrollY);
    final int barY = ((cursorY < y) ? y : cursorY) - 2;
    final short kind = this.itemInfo[this.getEdge(this.currentNode, this.cursor) * 4 + 3];
    graphics.setColor((kind != 1) ? 16777215 : 3827430);
    graphics.fillRect(left, barY, width, 12);
    graphics.setColor((kind == 1) ? 2665457 : 2723831);
    graphics.drawLine(left, barY, left + width, barY);
    graphics.setColor((kind != 1) ? 9545 : 2665457);
    graphics.drawLine(left, barY + 12, left + width, barY + 12);
    graphics.setColor(GameScreens.shadowColors[3]);
    int lastFont = -1;
    for (int row = this.scrollY; row < this.scrollY + rows; ++row) {
      if (this.getNodeKind(this.currentNode, row) != 2) {
        final int font = (this.getNodeKind(this.currentNode, row) != 1) ? 2 : 4;
        if (font != lastFont) {
          GameCanvas.setFont(0, font);
          lastFont = font;
        }
        final int item = this.getEdge(this.currentNode, row) * 4 + 0;
        GameCanvas.drawTextLine(graphics, GameScreens.getText(this.itemInfo[item]), x, y, 17);
        y += 12;
      }
    }
  }

  private int spawnEffect(final int x, final int y, final int velX, final int velY, final int type) {
    int oldest = 0;
    int slot;
    int i = 0;
    while (true) {
      if (i >= VFX_POOL_SIZE) {
        slot = -1;
        break;
      }
      if (Creature.effectAge[i] >= Creature.effectLife[i]) {
        slot = i;
        break;
      }
      if (Creature.effectAge[i] > Creature.effectAge[oldest]) {
        oldest = i;
      }
      ++i;
    }
    // Pool full: recycle the oldest particle
    if (slot == -1) {
      resetEffect(oldest);
      slot = oldest;
    }
    Creature.effectX[slot] = x;
    Creature.effectY[slot] = y;
    Creature.effectVelX[slot] = velX;
    Creature.effectVelY[slot] = velY;
    Creature.effectType[slot] = type;
    Creature.effectAge[slot] = 0;
    switch (type) {
      case 0: {
        Creature.effectImage[slot] = 4;
        Creature.effectFrame[slot] = GameScreens.randomInt(2);
        Creature.effectLife[slot] = 24;
        break;
      }
      case 13:
      case 14: {
        Creature.effectLife[slot] = 4;
        Creature.effectFrame[slot] = 0;
        Creature.effectVelX[slot] = 6;
        Creature.effectVelY[slot] = -3;
        break;
      }
      case 15:
      case 16: {
        Creature.effectLife[slot] = 4;
        Creature.effectFrame[slot] = 0;
        Creature.effectVelX[slot] = -3;
        Creature.effectVelY[slot] = -3;
        break;
      }
      case 30: {
        Creature.effectLife[slot] = 4;
        break;
      }
      case 31: {
        Creature.effectLife[slot] = 4;
        break;
      }
      case 32: {
        Creature.effectLife[slot] = 8;
        break;
      }
      case 33: {
        Creature.effectImage[slot] = GameScreens.randomInt(GameScreens.shadowColors.length);
        Creature.effectFrame[slot] = GameScreens.randomInt(90);
        Creature.effectLife[slot] = 16;
        break;
      }
      case 34: {
        Creature.effectLife[slot] = 100;
        Creature.effectFrame[slot] = 0;
        break;
      }
      case 35: {
        Creature.effectFrame[slot] = GameScreens.randomInt(15);
        Creature.effectLife[slot] = 3;
        break;
      }
      case 36: {
        Creature.effectFrame[slot] = GameScreens.randomInt(8) + 2;
        Creature.effectLife[slot] = 6;
        break;
      }
      case 38: {
        Creature.effectVelX[slot] /= 2;
        Creature.effectLife[slot] = 4;
        break;
      }
      default:
        break;
    }
    if (type == 4 || type == 5) {
      Creature.effectLife[slot] = 3;
      for (int j = 0; j < 5; ++j) {
        int dx = GameScreens.randomInt(8) + 4;
        final int dy = GameScreens.randomInt(16) - 8;
        if (type == 5) {
          dx *= -1;
        }
        this.spawnEffect(x + dx * 2, y + dy * 2, dx, dy, 32);
        this.spawnEffect(x, y, j * 360 / 5 + GameScreens.randomInt(40) - 20, GameScreens.randomInt(40) + 10, 35);
      }
    } else if (type == 7) {
      Creature.effectLife[slot] = 3;
      for (int j = 0; j < 6; ++j) {
        final int dx = GameScreens.randomInt(8) + 4;
        final int dy = GameScreens.randomInt(16) - 8;
        final int sx = GameScreens.randomInt(16) - 8;
        final int sy = GameScreens.randomInt(16) - 8;
        this.spawnEffect(x + dx * 2, y + dy * 2, dx, dy, 32);
        this.spawnEffect(x + sx, y + sy, sx, sy, 33);
        if (j < 6) {
          this.spawnEffect(x, y, j * 360 / 6 + GameScreens.randomInt(40) - 20, GameScreens.randomInt(30) + 10, 35);
        }
      }
    } else if (type == 6) {
      Creature.effectLife[slot] = 20;
      for (int j = 0; j < 12; ++j) {
        final int lineX = GameScreens.randomInt(40) - 20;
        final int lineY = GameScreens.randomInt(20) - 10;
        final int dropX = GameScreens.randomInt(30) - 15;
        final int dropY = GameScreens.randomInt(20) - 10;
        this.spawnEffect(x - lineX * 5, y - lineY * 5, lineX, lineY, 30);
        this.spawnEffect(x, y, GameScreens.randomInt(360), GameScreens.randomInt(50) - 60, 37);
        if (j % 2 == 0) {
          this.spawnEffect(x - dropX * 6, y - dropY * 6, dropX, dropY, 36);
        }
      }
    } else if (type == 8) {
      Creature.effectLife[slot] = 6;
      for (int j = 0; j < 5; ++j) {
        this.spawnEffect(x, y, GameScreens.randomInt(16) + 8, GameScreens.randomInt(16) - 8, 36);
      }
    } else if (type == 9 || type == 10) {
      Creature.effectLife[slot] = 4;
      Creature.effectVelX[slot] = (type != 9) ? -2 : 2;
      Creature.effectVelY[slot] = 0;
      int j = 0;
      while (j < 4) {
        int angle = 100 + j * 360 / 8 + GameScreens.randomInt(10);
        if (type == 10) {
          angle += 180;
        }
        ++j;
        final int dx = (GameScreens.randomInt(4) + 4) * GameScreens.cosine(angle) / 100;
        final int dy = (GameScreens.randomInt(4) + 4) * GameScreens.sine(angle) / 100;
        this.spawnEffect(x + dx, y + dy, dx, dy, 38);
        this.spawnEffect(x + dx * 2, y + dy * 2, dx, dy, 32);
      }
    } else if (type == 12) {
      for (int j = 0; j < 20; ++j) {
        this.spawnEffect(x + GameScreens.randomInt(10) - 5, y - GameScreens.randomInt(30), GameScreens.randomInt(6) - 3, 2, 0);
      }
    }
    return slot;
  }

  public void updateEffects(int divisor) {
    if (divisor <= 0) {
      divisor = 1;
    }
    for (int i = 0; i < VFX_POOL_SIZE; ++i) {
      if (Creature.effectAge[i] < Creature.effectLife[i]) {
        if (Creature.tick % divisor == 0) {
          ++Creature.effectAge[i];
        }
        Creature.effectX[i] += Creature.effectVelX[i] / divisor;
        Creature.effectY[i] += Creature.effectVelY[i] / divisor;
        switch (Creature.effectType[i]) {
          case 0: {
            if (Creature.effectVelY[i] / divisor == 0) {
              ++Creature.effectY[i];
            }
            if (Creature.effectAge[i] < 4) {
              // Slow down, then start falling to a random side
              if (Creature.effectVelX[i] <= 0) {
                if (Creature.effectVelX[i] < 0 && Creature.tick % divisor == 0) {
                  ++Creature.effectVelX[i];
                }
              } else if (Creature.tick % divisor == 0) {
                --Creature.effectVelX[i];
              }
              if (Creature.effectVelY[i] <= 0) {
                if (Creature.effectVelY[i] < 0 && Creature.tick % divisor == 0) {
                  ++Creature.effectVelY[i];
                }
              } else if (Creature.tick % divisor == 0) {
                --Creature.effectVelY[i];
              }
              if (Creature.effectVelX[i] == 0 && Creature.effectVelY[i] == 0) {
                Creature.effectVelY[i] = 2;
                Creature.effectDir[i] = GameScreens.randomInt(2);
                Creature.effectVelX[i] = (Creature.effectDir[i] == 1) ? 1 : -1;
              }
              break;
            }
            if (Creature.effectVelY[i] < 2) {
              ++Creature.effectVelY[i];
            }
            if (GameScreens.abs(Creature.effectVelX[i]) < 4 + GameScreens.randomInt(10)) {
              if (Creature.effectDir[i] != 1) {
                Creature.effectVelX[i] = Creature.effectVelX[i] - 1;
              } else {
                Creature.effectVelX[i] = Creature.effectVelX[i] + 1;
              }
            } else {
              Creature.effectVelX[i] = -1 * (Creature.effectVelX[i] / 4);
              Creature.effectDir[i] = (Creature.effectDir[i] + 1) % 2;
            }
            break;
          }
          case 30:
          case 36:
          case 38: {
            if (Creature.effectAge[i] < 0) {
              Creature.effectX[i] -= Creature.effectVelX[i] / divisor;
              Creature.effectY[i] -= Creature.effectVelY[i] / divisor;
            }
            break;
          }
          case 31: {
            Creature.effectX[i] -= Creature.effectVelX[i] / divisor;
            Creature.effectY[i] -= Creature.effectVelY[i] / divisor;
            if (Creature.effectAge[i] >= 0) {
              final int growX = (Creature.effectVelX[i] <= 0) ? -Creature.effectVelX[i] : Creature.effectVelX[i];
              Creature.effectVelX[i] = Creature.effectVelX[i] + growX / (4 * divisor);
              final int growY = (Creature.effectVelY[i] > 0) ? Creature.effectVelY[i] : -Creature.effectVelY[i];
              Creature.effectVelY[i] = Creature.effectVelY[i] + growY / (4 * divisor);
            }
            break;
          }
          case 32: {
            if (Creature.tick % divisor == 0) {
              Creature.effectVelY[i] = Creature.effectVelY[i] + 1;
            }
            break;
          }
          case 33: {
            final int half = (divisor >= 2) ? divisor / 2 : divisor;
            if (Creature.tick % half == 0) {
              ++Creature.effectVelY[i];
            }
            Creature.effectFrame[i] = Creature.effectFrame[i] + Creature.effectVelX[i] * 10 / half;
            break;
          }
          case 34: {
            Creature.effectX[i] -= Creature.effectVelX[i] / divisor;
            Creature.effectY[i] -= Creature.effectVelY[i] / divisor;
            Creature.effectFrame[i] = Creature.effectFrame[i] + 1;
            break;
          }
          case 35: {
            Creature.effectX[i] -= Creature.effectVelX[i] / divisor;
            Creature.effectY[i] -= Creature.effectVelY[i] / divisor;
            final int quarter = (divisor >= 4) ? divisor / 4 : divisor;
            final int shrink = (Creature.effectVelY[i] / (4 * quarter) != 0) ? Creature.effectVelY[i] / (4 * quarter) : 1;
            Creature.effectVelY[i] = Creature.effectVelY[i] - shrink;
            break;
          }
          case 37: {
            if (Creature.effectVelY[i] <= 4 && Creature.effectVelY[i] >= -4) {
              resetEffect(i);
              break;
            }
            Creature.effectX[i] -= Creature.effectVelX[i] / divisor;
            Creature.effectY[i] -= Creature.effectVelY[i] / divisor;
            if (Creature.effectAge[i] >= 0) {
              if (Creature.effectVelY[i] > 0) {
                Creature.effectFrame[i] = (360 - Creature.effectVelY[i]) >> 3;
                Creature.effectVelY[i] = Creature.effectVelY[i] + (Creature.effectVelY[i] >> 2) / divisor;
              } else {
                Creature.effectFrame[i] = (360 - -Creature.effectVelY[i]) >> 3;
                Creature.effectVelY[i] = Creature.effectVelY[i] - (Creature.effectVelY[i] >> 2) / divisor;
              }
              Creature.effectVelX[i] = Creature.effectVelX[i] + Creature.effectFrame[i] / divisor;
            }
            break;
          }
          default:
            break;
        }
      }
    }
  }

  public void renderEffects(final Graphics graphics) {
    int frame = 0;
    GameCanvas.setFullClip(graphics);
    for (int i = 0; i < VFX_POOL_SIZE; ++i) {
      if (Creature.effectAge[i] < Creature.effectLife[i]) {
        switch (Creature.effectType[i]) {
          case 0: {
            final int index = 49 + Creature.sparkFrames[Creature.effectFrame[i]][Creature.effectAge[i] % 8];
            GameCanvas.drawImageClipped(graphics, Creature.images[Creature.effectImage[i]], Creature.effectX[i], Creature.effectY[i], GameCanvas.frameTable[index], 0);
            GameCanvas.setFullClip(graphics);
            continue;
          }
          case 9:
          case 10: {
            int shade = Creature.effectAge[i];
            if (shade >= GameScreens.shadowColors.length) {
              shade = GameScreens.shadowColors.length - 1;
            }
            if (shade < 0) {
              shade = 0;
            }
            graphics.setColor(GameScreens.shadowColors[shade]);
            graphics.drawArc(Creature.effectX[i] - 2, Creature.effectY[i] - 7, 5, 15, Creature.effectAge[i] * 30, 80);
            graphics.drawArc(Creature.effectX[i] - 2, Creature.effectY[i] - 7, 5, 15, 180 + Creature.effectAge[i] * 30, 80);
            continue;
          }
          case 13:
          case 14: {
            int step;
            if (Creature.effectAge[i] != Creature.effectLife[i] - 1) {
              step = Creature.effectAge[i];
            } else {
              step = Creature.effectLife[i] - 2;
            }
            frame = 5 + step;
            break;
          }
          case 15:
          case 16:
            frame = 0;
            break;
          case 30: {
            if (Creature.effectY[i] < 50 || Creature.effectY[i] > 0 - 20) {
              GameScreens.needsRedraw = true;
            }
            if (Creature.effectAge[i] >= 0) {
              int green = 229 + Creature.effectAge[i] * 10;
              int blue = 56 + Creature.effectAge[i] * 50;
              if (green > 255) {
                green = 255;
              }
              if (blue > 255) {
                blue = 255;
              }
              graphics.setColor(255, green, blue);
              graphics.drawLine(Creature.effectX[i], Creature.effectY[i], Creature.effectX[i] + Creature.effectVelX[i], Creature.effectY[i] + Creature.effectVelY[i]);
            }
            continue;
          }
          case 31: {
            if (Creature.effectAge[i] >= 0) {
              int green = 229 + Creature.effectAge[i] * 10;
              int blue = 56 + Creature.effectAge[i] * 50;
              if (green > 255) {
                green = 255;
              }
              if (blue > 255) {
                blue = 255;
              }
              graphics.setColor(255, green, blue);
              final int width = GameScreens.abs(Creature.effectVelX[i]);
              final int height = GameScreens.abs(Creature.effectVelY[i]);
              graphics.drawArc(Creature.effectX[i] - width / 2, Creature.effectY[i] - height / 2, width, height, 0, 360);
            }
            continue;
          }
          case 32: {
            if (Creature.effectY[i] >= 50 && Creature.effectY[i] <= GameCanvas.screenHeight - 20) {
              graphics.setColor(GameScreens.shadowColors[GameScreens.randomInt(GameScreens.shadowColors.length)]);
              graphics.fillRect(Creature.effectX[i], Creature.effectY[i], 1, 1);
            }
            continue;
          }
          case 33: {
            if (Creature.effectY[i] < 50 || Creature.effectY[i] > 0 - 20) {
              GameScreens.needsRedraw = true;
            }
            graphics.setColor(GameScreens.warmColors[Creature.effectImage[i]]);
            GameScreens.paintSpinner(graphics, Creature.effectX[i], Creature.effectY[i], 8, Creature.effectFrame[i] % 360);
            GameCanvas.setFullClip(graphics);
            continue;
          }
          case 34: {
            for (int j = 0; j < 3; ++j) {
              final int angle = 120 * j + Creature.effectFrame[i] * 24;
              final int px = Creature.effectX[i] + 16 * GameScreens.cosine(angle) / 100;
              final int py = Creature.effectY[i] - 12 + 8 * GameScreens.sine(angle) / 100;
              int shade = 3 - 3 * GameScreens.cosine(angle + 90) / 100 - 2;
              if (shade < 0) {
                shade = 0;
              }
              graphics.setColor(GameScreens.creamColors[shade]);
              GameScreens.paintSpinner(graphics, px, py, 3, -20);
            }
            GameCanvas.setFullClip(graphics);
            continue;
          }
          case 35: {
            final int sweep = Creature.effectFrame[i];
            final int outer = Creature.effectVelY[i] / 2;
            final int outerX = Creature.effectX[i] - outer * GameScreens.cosine(Creature.effectVelX[i] + 180) / 100 - outer;
            final int inner = outer - 2;
            final int outerY = Creature.effectY[i] - outer * GameScreens.sine(Creature.effectVelX[i] + 180) / 100 - outer;
            graphics.setColor(GameScreens.creamColors[1]);
            final int outerSize = (outer + 1) * 2;
            graphics.fillArc(outerX, outerY, outerSize, outerSize, Creature.effectVelX[i] - sweep / 2, sweep);
            final int innerX = Creature.effectX[i] - inner * GameScreens.cosine(Creature.effectVelX[i] + 180) / 100 - inner;
            final int innerY = Creature.effectY[i] - inner * GameScreens.sine(Creature.effectVelX[i] + 180) / 100 - inner;
            graphics.setColor(16777215);
            final int innerSize = (inner + 1) * 2;
            graphics.fillArc(innerX, innerY, innerSize, innerSize, Creature.effectVelX[i] - sweep / 2, sweep);
            continue;
          }
          case 36: {
            if (Creature.effectY[i] < 50 || Creature.effectY[i] > 0 - 20) {
              GameScreens.needsRedraw = true;
            }
            if (Creature.effectAge[i] >= 0) {
              int size = Creature.effectFrame[i];
              graphics.setColor(GameScreens.creamColors[1]);
              graphics.fillArc(Creature.effectX[i] - size / 2, Creature.effectY[i] - size / 2, size, size, 0, 360);
              size -= 2;
              graphics.setColor(16777215);
              graphics.fillArc(Creature.effectX[i] - size / 2, Creature.effectY[i] - size / 2, size, size, 0, 360);
            }
            continue;
          }
          case 37: {
            if (Creature.effectAge[i] >= 0) {
              final int radius = GameScreens.abs(Creature.effectVelY[i]);
              final int angle = Creature.effectVelX[i];
              final int spread = Creature.effectFrame[i];
              final int startX = Creature.effectX[i] + radius * GameScreens.cosine(angle) / 100;
              final int startY = Creature.effectY[i] + radius * GameScreens.sine(angle) / 100;
              final int endX = Creature.effectX[i] + radius * GameScreens.cosine(angle + spread / 2) / 100;
              final int endY = Creature.effectY[i] + radius * GameScreens.sine(angle + spread / 2) / 100;
              if (startY < 50 || startY > 0 - 20) {
                GameScreens.needsRedraw = true;
              }
              graphics.setColor(GameScreens.shadowColors[0]);
              graphics.drawLine(startX, startY, endX, endY);
            }
            continue;
          }
          case 38: {
            if (Creature.effectY[i] < 50 || Creature.effectY[i] > 0 - 20) {
              GameScreens.needsRedraw = true;
            }
            if (Creature.effectAge[i] >= 0) {
              final int normalX = Creature.effectVelY[i];
              final int normalY = -Creature.effectVelX[i];
              int shade = Creature.effectAge[i];
              if (shade >= GameScreens.shadowColors.length) {
                shade = GameScreens.shadowColors.length - 1;
              }
              if (shade < 0) {
                shade = 0;
              }
              graphics.setColor(GameScreens.shadowColors[shade]);
              graphics.drawLine(Creature.effectX[i] + Creature.effectVelX[i] / 1, Creature.effectY[i] + Creature.effectVelY[i] / 1, Creature.effectX[i] + Creature.effectVelX[i] * 2 + Creature.effectVelX[i] / 1, Creature.effectY[i] + Creature.effectVelY[i] * 2 + Creature.effectVelY[i] / 1);
              graphics.drawLine(Creature.effectX[i] + normalX / 2, Creature.effectY[i] + normalY / 2, Creature.effectX[i] + normalX / 2 + Creature.effectVelX[i] * 2, Creature.effectY[i] + normalY / 2 + Creature.effectVelY[i] * 2);
              graphics.drawLine(Creature.effectX[i] - normalX / 2, Creature.effectY[i] - normalY / 2, Creature.effectX[i] - normalX / 2 + Creature.effectVelX[i] * 2, Creature.effectY[i] - normalY / 2 + Creature.effectVelY[i] * 2);
            }
            continue;
          }
          default:
            continue;
        }
        if (frame == 0) {
          int step;
          if (Creature.effectAge[i] != Creature.effectLife[i] - 1) {
            step = Creature.effectAge[i];
          } else {
            step = Creature.effectLife[i] - 1;
          }
          frame = 8 + step;
        }
        final short sx = GameCanvas.frameTable[frame][0];
        final short sy = GameCanvas.frameTable[frame][1];
        final short sw = GameCanvas.frameTable[frame][2];
        final short sh = GameCanvas.frameTable[frame][3];
        GameCanvas.drawRegion(graphics, Creature.images[4], Creature.effectX[i], Creature.effectY[i], sx, sy - sh, sw, sh, 20);
      }
    }
    ++Creature.tick;
  }

  public void loadSkinImages(final boolean full) {
    if (!this.isLeft) {
      String firstSheet = "";
      String thirdSheet = "";
      String secondSheet = "";
      if (this.variance != 0) {
        switch (this.variant) {
          case 0:
            secondSheet = "";
            firstSheet = "";
            thirdSheet = "";
            break;
          case 1:
            firstSheet = "";
            secondSheet = "";
            thirdSheet = "";
            break;
          case 2:
            firstSheet = "";
            secondSheet = "";
            break;
          default:
            break;
        }
      }
      int base;
      if (!firstSheet.equals("")) {
        if (full) {
          loadImageSheet(13 + 6 * this.variant, firstSheet + "" + this.variance);
        } else if ((firstSheet.equals("") || firstSheet.equals("")) && this.variance == 1) {
          loadImageSheet(16 + 6 * this.variant, firstSheet + "");
        } else {
          base = 16;
          reloadImage(base + 6 * this.variant);
        }
      } else {
        if (!full) {
          base = 16;
        } else {
          base = 13;
        }
        reloadImage(base + 6 * this.variant);
      }
      advanceLoadProgress();
      if (full) {
        if (!secondSheet.equals("")) {
          loadImageSheet(14 + 6 * this.variant, secondSheet + "" + this.variance);
          advanceLoadProgress();
          if (!secondSheet.equals("")) {
            loadImageSheet(15 + 6 * this.variant, secondSheet + "" + this.variance);
          } else {
            reloadImage(15 + 6 * this.variant);
          }
        } else {
          reloadImage(14 + 6 * this.variant);
          advanceLoadProgress();
          reloadImage(15 + 6 * this.variant);
        }
        advanceLoadProgress();
        if (!thirdSheet.equals("")) {
          loadImageSheet(17 + 6 * this.variant, thirdSheet + "");
        } else {
          reloadImage(17 + 6 * this.variant);
        }
        advanceLoadProgress();
      }
      if (!full) {
        reloadImage(6);
        advanceLoadProgress();
        return;
      }
    } else {
      String secondSheet = "";
      String firstSheet = "";
      if (this.variance != 0) {
        switch (this.variant) {
          case 0:
            firstSheet = "pa";
            break;
          case 1:
            firstSheet = "pb";
            break;
          case 2:
            firstSheet = "pc";
            break;
          default:
            break;
        }
      }
      if (0 != 0) {
        switch (0) {
          case 0:
            secondSheet = "";
            break;
          case 1:
            secondSheet = "";
            break;
          case 2:
            secondSheet = "";
            break;
          default:
            break;
        }
      }
      if (full) {
        if (!secondSheet.equals("")) {
          loadImageSheet(8 + 6 * 0, secondSheet + "" + 0);
          if (!secondSheet.equals("")) {
            loadImageSheet(9 + 6 * 0, secondSheet + "" + 0);
          } else {
            reloadImage(9 + 6 * 0);
          }
        } else {
          reloadImage(8 + 6 * 0);
          advanceLoadProgress();
          reloadImage(9 + 6 * 0);
        }
        advanceLoadProgress();
        if (this.skinIndex != 0) {
          loadImageSheet(11, "pp" + this.skinIndex);
        } else {
          reloadImage(11);
        }
        advanceLoadProgress();
      }
      int base;
      if (!firstSheet.equals("")) {
        if (full) {
          loadImageSheet(7 + 6 * this.variant, firstSheet + "" + this.variance);
        } else if (!firstSheet.equals("")) {
          loadImageSheet(10 + 6 * this.variant, firstSheet + "" + this.variance);
        } else {
          base = 10;
          reloadImage(base + 6 * this.variant);
        }
      } else {
        if (!full) {
          base = 10;
        } else {
          base = 7;
        }
        reloadImage(base + 6 * this.variant);
      }
      advanceLoadProgress();
      if (!full) {
        reloadImage(5);
      }
    }
  }

  public static DataOutputStream openPost(final HttpConnection connection, final int requestType) {
    try {
      connection.setRequestMethod("POST");
      String contentType = Creature.midlet.getAppProperty("UNITYCONTENTTYPE");
      if (contentType != null) {
        contentType = contentType.trim();
        if ("NONE".equals(contentType)) {
          contentType = null;
        }
      } else {
        contentType = "*/*";
      }
      if (contentType != null) {
        connection.setRequestProperty("content-type", contentType);
      }
      connection.setRequestProperty("accept", "*/*");
      final DataOutputStream dataOutputStream = new DataOutputStream(connection.openOutputStream());
      String userIdKey;
      if (Creature.midlet.getAppProperty("UNITYUSERTAG") != null) {
        userIdKey = Creature.midlet.getAppProperty("UNITYUSERTAG").trim();
      } else {
        userIdKey = "UNITYUSERID";
      }
      dataOutputStream.writeInt(90001);
      dataOutputStream.writeUTF(Creature.midlet.getAppProperty(userIdKey).trim());
      dataOutputStream.writeInt(Integer.parseInt(Creature.midlet.getAppProperty("UNITYDEVICEID").trim()));
      int gameId = -1;
      try {
        final String gameIdProperty = Creature.midlet.getAppProperty("UNITYGAMEID");
        if (gameIdProperty != null) {
          gameId = Integer.parseInt(gameIdProperty.trim());
        }
      }
      catch (Exception ex) {
        gameId = -1;
      }
      dataOutputStream.writeInt(gameId);
      dataOutputStream.writeUTF(Creature.gameKey);
      dataOutputStream.writeInt(0);
      dataOutputStream.writeInt(requestType);
      return dataOutputStream;
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static int rateGame(final int rating, final String comment) {
    HttpConnection connection = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    try {
      connection = openConnection();
      output = openPost(connection, 1);
      output.writeUTF("RATEGAME");
      output.writeInt(rating);
      if (comment != null) {
        output.writeUTF(comment);
      }
      input = readResponse(connection);
      return input.readInt();
    }
    catch (Exception ex) {
      return 0;
    }
    finally {
      closeAll(input, output, connection);
    }
  }

  public static int setUserProp(final String key, final String value) {
    DataInputStream input = null;
    HttpConnection connection = null;
    DataOutputStream output = null;
    try {
      connection = openConnection();
      output = openPost(connection, 1);
      output.writeUTF("SetUserProp");
      output.writeUTF(key);
      output.writeUTF(value);
      input = readResponse(connection);
      return input.readInt();
    }
    catch (Exception ex) {
      return 0;
    }
    finally {
      closeAll(input, output, connection);
    }
  }

  public static int lookupUserProp(final String key, final StringBuffer buffer) {
    DataOutputStream output = null;
    DataInputStream input = null;
    int result = 0;
    HttpConnection connection = null;
    try {
      connection = openConnection();
      output = openPost(connection, 1);
      output.writeUTF("LookupUserProp");
      output.writeUTF(key);
      input = readResponse(connection);
      result = input.readInt();
      buffer.append(input.readUTF());
      return result;
    }
    catch (Exception ex) {
      return result;
    }
    finally {
      closeAll(input, output, connection);
    }
  }

  public static int registerUser(final String name, final String password, final StringBuffer buffer) {
    DataInputStream input = null;
    HttpConnection connection = null;
    int result = 0;
    DataOutputStream output = null;
    try {
      connection = openConnection();
      output = openPost(connection, 1);
      output.writeUTF("REGISTERUSER");
      output.writeUTF(name);
      if (password != null) {
        output.writeUTF(password);
      }
      input = readResponse(connection);
      result = input.readInt();
      buffer.append(input.readUTF());
      return result;
    }
    catch (Exception ex) {
      return result;
    }
    finally {
      closeAll(input, output, connection);
    }
  }

  public static int addHighScore(final int score, String name, String extra, final StringBuffer buffer) {
    int result = -1;
    HttpConnection connection = null;
    DataOutputStream output = null;
    DataInputStream input = null;
    try {
      connection = openConnection();
      output = openPost(connection, 1);
      output.writeUTF("addHighScore");
      output.writeInt(score);
      if (name == null) {
        name = "";
      }
      output.writeUTF(name);
      if (extra == null) {
        extra = "";
      }
      output.writeUTF(extra);
      input = readResponse(connection);
      result = input.readInt();
      buffer.append(input.readUTF());
      return result;
    }
    catch (Exception ex) {
      return result;
    }
    finally {
      closeAll(input, output, connection);
    }
  }

  public static DataInputStream getHighScore(final int table, final int start, String name) {
    DataOutputStream output = null;
    DataInputStream input = null;
    HttpConnection connection = null;
    try {
      connection = openConnection();
      output = openPost(connection, 1);
      output.writeUTF("getHighScore");
      output.writeInt(table);
      output.writeInt(start);
      if (name == null) {
        name = "";
      }
      output.writeUTF(name);
      input = readResponse(connection);
      if (input.readInt() < 0) {
        input.close();
        input = null;
      }
    }
    catch (Exception ex) {
      closeAll(input, output, connection);
      closeAll(null, null, null);
      return null;
    }
    catch (Error err) {
      closeAll(null, output, connection);
      throw err;
    }
    // The response stream and its connection stay open for the caller (closing the connection
    // cuts the stream on the emulator); the caller closes the stream
    closeAll(null, output, null);
    return input;
  }

  public static void loadImageSheet(final int index, final String palette) {
    DataInputStream paletteStream = null;
    DataInputStream imageStream = null;
    GameScreens.collectGarbage();
    final String path = imagePath(index);
    try {
      int imageSize = 0;
      int paletteSize = 0;
      imageStream = new DataInputStream(path.getClass().getResourceAsStream(path));
      while (imageStream.read() != -1) {
        ++imageSize;
      }
      imageStream.close();
      imageStream = null;
      paletteStream = new DataInputStream(path.getClass().getResourceAsStream("/" + palette));
      while (paletteStream.read() != -1) {
        ++paletteSize;
      }
      paletteStream.close();
      paletteStream = null;
      GameScreens.collectGarbage();
      final byte[] imageData = new byte[imageSize];
      final byte[] paletteData = new byte[paletteSize];
      imageStream = new DataInputStream(path.getClass().getResourceAsStream(path));
      imageStream.readFully(imageData);
      imageStream.close();
      imageStream = null;
      paletteStream = new DataInputStream(path.getClass().getResourceAsStream("/" + palette));
      paletteStream.readFully(paletteData);
      paletteStream.close();
      paletteStream = null;
      // Overwrite the PNG palette chunk with the replacement palette
      int offset = 0;
      while (offset < imageSize && (imageData[offset] != 80 || imageData[offset + 1] != 76 || imageData[offset + 2] != 84 || imageData[offset + 3] != 69)) {
        ++offset;
      }
      if (offset >= imageSize) {
        offset = 0;
      }
      System.arraycopy(paletteData, 0, imageData, offset, paletteSize);
      imageData[offset] = imageData[offset];
      Creature.images[index] = Image.createImage(imageData, 0, imageSize);
    }
    catch (Exception ex) {
      Creature.images[index] = Image.createImage(1, 1);
      try {
        imageStream.close();
      }
      catch (Exception ex2) {}
      try {
        paletteStream.close();
      }
      catch (Exception ex3) {}
    }
    System.gc();
  }

  public static void loadTiles() {
    GameCanvas.allGlyphOffsets = new short[3][][];
    InputStream stream = null;
    DataInputStream dataStream = null;
    GameCanvas.allGlyphWidths = new byte[3][][];
    try {
      int font = 0;
      while (font < 3) {
        final int rangeCount = GameCanvas.fontCharsets[font].length;
        GameCanvas.allGlyphOffsets[font] = new short[rangeCount][];
        GameCanvas.allGlyphWidths[font] = new byte[rangeCount][];
        GameCanvas.fontCharset = GameCanvas.fontCharsets[font];
        final InputStream resourceAsStream = GameCanvas.instance.getClass().getResourceAsStream("/" + font);
        if (resourceAsStream != null) {
          int range = 1;
          stream = resourceAsStream;
          final DataInputStream input = new DataInputStream(resourceAsStream);
          dataStream = input;
          input.readUnsignedShort();
          input.readUnsignedShort();
          final int glyphCount = input.readUnsignedShort();
          char rangeStart = GameCanvas.fontCharsets[font][0];
          int slot = 0;
          while (range < rangeCount) {
            rangeStart = GameCanvas.fontCharsets[font][range];
            final int size = rangeStart - GameCanvas.fontCharsets[font][range - 1];
            ++range;
            GameCanvas.allGlyphWidths[font][slot] = new byte[size + 1];
            GameCanvas.allGlyphOffsets[font][slot] = new short[size + 1];
            ++slot;
          }
          final int lastSize = glyphCount - rangeStart + 1;
          GameCanvas.allGlyphWidths[font][slot] = new byte[lastSize + GameCanvas.fontCharsets[font][0]];
          GameCanvas.allGlyphOffsets[font][slot] = new short[lastSize + GameCanvas.fontCharsets[font][0]];
          for (int i = 0; i < rangeCount; ++i) {
            GameCanvas.allGlyphOffsets[font][i][0] = 0;
            GameCanvas.allGlyphWidths[font][i][0] = 0;
          }
          short offset = 0;
          resourceAsStream.read();
          byte width = 0;
          int lastRange = -1;
          for (int glyph = 0; glyph < glyphCount; ++glyph) {
            final int rangeIndex = GameCanvas.charToIndex((char)(glyph + 33));
            final int position = glyph - (GameCanvas.fontCharsets[font][rangeIndex] - GameCanvas.fontCharsets[font][0]);
            if (rangeIndex != lastRange) {
              lastRange = rangeIndex;
              width = 0;
              offset = 0;
            }
            GameCanvas.allGlyphWidths[font][rangeIndex][position] = (byte)resourceAsStream.read();
            if (GameCanvas.allGlyphWidths[font][rangeIndex][position] != 0) {
              GameCanvas.allGlyphOffsets[font][rangeIndex][position] = (short)(offset + width);
              offset = GameCanvas.allGlyphOffsets[font][rangeIndex][position];
              width = GameCanvas.allGlyphWidths[font][rangeIndex][position];
            } else {
              GameCanvas.allGlyphOffsets[font][rangeIndex][position] = 0;
              GameCanvas.allGlyphWidths[font][rangeIndex][position] = 0;
            }
          }
          input.close();
        }
        ++font;
        stream = resourceAsStream;
      }
    }
    catch (Exception ex) {}
    finally {
      try {
        stream.close();
      }
      catch (Exception e) {}
      try {
        dataStream.close();
      }
      catch (Exception e) {}
    }
    GameScreens.collectGarbage();
  }

  public static char[][] loadText(final String path) {
    InputStream resourceAsStream = null;
    final char[][] array = new char[394][];
    InputStreamReader inputStreamReader = null;
    try {
      resourceAsStream = path.getClass().getResourceAsStream(path);
      if (resourceAsStream == null) {
        return null;
      }
      inputStreamReader = new InputStreamReader(resourceAsStream);
      int line = 0;
      final StringBuffer sb = new StringBuffer();
      while (true) {
        int read = inputStreamReader.read();
        if (read == -1) {
          break;
        }
        if (read == 13) {
          continue;
        }
        if (read == 10) {
          array[line] = new char[sb.length()];
          sb.getChars(0, sb.length(), array[line], 0);
          ++line;
          sb.delete(0, sb.length());
          if (line >= 394) {
            break;
          }
        } else {
          // 255 escapes a typographic character
          if (read == 255) {
            read = inputStreamReader.read();
            switch (read) {
              case 1:
                read = 8220;
                break;
              case 2:
                read = 8222;
                break;
              case 3:
                read = 8364;
                break;
              default:
                break;
            }
          }
          sb.append((char)read);
        }
      }
    }
    catch (Exception ex) {}
    finally {
      if (inputStreamReader != null) {
        try {
          inputStreamReader.close();
        }
        catch (Exception e) {}
      }
      if (resourceAsStream != null) {
        try {
          resourceAsStream.close();
        }
        catch (Exception e) {}
      }
    }
    GameScreens.collectGarbage();
    return array;
  }

  public static short[][] loadTable(final String path, final int columns) {
    short[][] array = null;
    InputStream resourceAsStream = null;
    try {
      resourceAsStream = path.getClass().getResourceAsStream(path);
      if (resourceAsStream != null) {
        final int rows = (resourceAsStream.read() << 8) + resourceAsStream.read();
        final byte bias = (byte)resourceAsStream.read();
        final short[][] data = new short[rows][columns];
        for (int i = 0; i < rows; ++i) {
          for (int j = 0; j < columns; ++j) {
            int read = resourceAsStream.read();
            // High bit set: two-byte value
            if ((read & 0x80) == 0x80) {
              read = (read - 128 << 8) + resourceAsStream.read();
            }
            data[i][j] = (short)(read + bias);
          }
        }
        array = data;
      }
    }
    catch (Exception ex) {}
    finally {
      try {
        resourceAsStream.close();
      }
      catch (Exception e) {}
    }
    GameScreens.collectGarbage();
    return array;
  }

  public void loadLevel(final String path, final Creature creature) {
    final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
    try {
      final byte moveCount = dataInputStream.readByte();
      if (creature.historyCmd == null || creature.historyCmd.length < moveCount) {
        creature.historyCmd = new short[moveCount];
      }
      for (int i = 0; i < moveCount; ++i) {
        creature.historyCmd[i] = (short)(dataInputStream.readByte() & 0xFF);
      }
      final short animCount = dataInputStream.readShort();
      if (creature.historyParam == null || creature.historyParam.length < animCount) {
        creature.historyParam = null;
        creature.durations = null;
        creature.flags = null;
        creature.cellCounts = null;
        creature.celTiles = null;
        creature.offsetX = null;
        creature.offsetY = null;
        creature.cellKinds = null;
        GameScreens.collectGarbage();
        creature.historyParam = new short[animCount];
        creature.durations = new byte[animCount];
        creature.flags = new byte[animCount];
        creature.cellCounts = new byte[animCount];
        creature.celTiles = new short[animCount][];
        creature.offsetX = new byte[animCount][];
        creature.offsetY = new byte[animCount][];
        creature.cellKinds = new byte[animCount][];
      }
      for (int j = 0; j < animCount; ++j) {
        creature.historyParam[j] = (short)(dataInputStream.readByte() & 0xFF);
        creature.durations[j] = dataInputStream.readByte();
        creature.flags[j] = dataInputStream.readByte();
        final byte cellCount = dataInputStream.readByte();
        creature.cellCounts[j] = cellCount;
        if (creature.celTiles[j] == null || creature.celTiles[j].length < cellCount) {
          creature.celTiles[j] = new short[cellCount];
        }
        if (creature.offsetX[j] == null || creature.offsetX[j].length < cellCount) {
          creature.offsetX[j] = new byte[cellCount];
        }
        if (creature.offsetY[j] == null || creature.offsetY[j].length < cellCount) {
          creature.offsetY[j] = new byte[cellCount];
        }
        if (creature.cellKinds[j] == null || creature.cellKinds[j].length < cellCount) {
          creature.cellKinds[j] = new byte[cellCount];
        }
        for (int k = 0; k < creature.cellCounts[j]; ++k) {
          creature.celTiles[j][k] = dataInputStream.readShort();
          creature.offsetX[j][k] = dataInputStream.readByte();
          creature.offsetY[j][k] = dataInputStream.readByte();
          creature.cellKinds[j][k] = dataInputStream.readByte();
        }
      }
      final short frameCount = dataInputStream.readShort();
      if (creature.frames == null || creature.frames.length < frameCount) {
        creature.frames = new short[frameCount][4];
      }
      for (int l = 0; l < frameCount; ++l) {
        creature.frames[l][0] = dataInputStream.readShort();
        creature.frames[l][1] = dataInputStream.readShort();
        creature.frames[l][2] = dataInputStream.readByte();
        creature.frames[l][3] = dataInputStream.readByte();
      }
    }
    catch (Exception ex) {}
    finally {
      try {
        dataInputStream.close();
      }
      catch (Exception e) {}
    }
    GameScreens.collectGarbage();
  }

  public void loadSprite(final String name) {
    DataInputStream dataInputStream = null;
    try {
      int offset = 0;
      dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/op"));
      final int wanted = name.charAt(1) - 97;
      // Directory of entries: id and length; skip to the wanted entry
      for (int i = dataInputStream.readUnsignedByte() - 1; i >= 0; --i) {
        final int entryId = dataInputStream.readUnsignedByte();
        offset += dataInputStream.readShort();
        if (wanted != entryId) {
          continue;
        }
        dataInputStream.skip(offset);
        break;
      }
      this.code = new char[1];
      this.code[0] = (char)dataInputStream.readByte();
      this.health = dataInputStream.readShort();
      this.maxHealth = this.health;
      this.variant = dataInputStream.readByte();
      this.variance = dataInputStream.readByte();
      this.strength = dataInputStream.readByte();
      this.kickDamage = dataInputStream.readByte() & 0xFF;
      this.attack = dataInputStream.readByte();
      this.waitTicks = dataInputStream.readByte();
      this.scrollY = dataInputStream.readByte();
      this.currentNode = dataInputStream.readByte();
      this.nextState = dataInputStream.readByte();
      this.targetIndex = dataInputStream.readByte();
      final byte rowCount = dataInputStream.readByte();
      this.rowWidths = new int[rowCount];
      this.keys = new int[rowCount];
      this.heightsArr = new int[rowCount];
      this.widthsArr = new int[rowCount];
      this.startIndex = new int[rowCount];
      this.lengths = new int[rowCount];
      for (int j = 0; j < rowCount; ++j) {
        this.rowWidths[j] = dataInputStream.readByte();
        this.keys[j] = dataInputStream.readByte();
        this.heightsArr[j] = dataInputStream.readByte();
        this.widthsArr[j] = dataInputStream.readByte();
        this.startIndex[j] = dataInputStream.readByte();
        this.lengths[j] = dataInputStream.readByte();
      }
      final byte patternCount = dataInputStream.readByte();
      this.rowData = new long[patternCount];
      this.pitches = new int[patternCount];
      for (int k = 0; k < patternCount; ++k) {
        this.rowData[k] = dataInputStream.readLong();
        long value;
        for (value = this.rowData[k]; value > 10000; value /= 1000) {}
        this.pitches[k] = (byte)(int)(value / 10 % 10);
        if (this.pitches[k] == 0) {
          this.pitches[k] = 10;
        }
      }
    }
    catch (Exception ex) {}
    finally {
      try {
        dataInputStream.close();
      }
      catch (Exception e) {}
    }
  }

  public boolean wantsAction(final int key) {
    if (!isSpecial(key)) {
      if (!isIdle(this)) {
        if (this.moveType == 70) {
          return true;
        }
        if (!isPunch(key)) {
          if (isKick(key)) {
            if (this.moveType != 61 && this.moveType != 62 && this.moveType != 56 && this.moveType != 57) {
              if (this.lastResult == 1) {
                return true;
              }
              if (this.lastResult == -1) {
                return true;
              }
            } else if (this.facingSide == 1 || this.facingSide == -1) {
              return true;
            }
          }
        } else if (this.moveType != 61 && this.moveType != 63 && this.moveType != 56 && this.moveType != 57) {
          if (this.lastResult == 0) {
            return true;
          }
          if (this.lastResult == -1) {
            return true;
          }
        } else if (this.facingSide == 0 || this.facingSide == -1) {
          return true;
        }
      } else if (GameScreens.randomInt(100) > this.nextState) {
        return true;
      }
    } else {
      if (this.moveType == 70 || this.moveType == 61 || this.moveType == 63 || this.moveType == 56 || this.moveType == 57 || isSpecialKey(this.actionState)) {
        return true;
      }
      if (this.nextState == 0) {
        return true;
      }
    }
    return false;
  }

  public int nextMove() {
    int move = 0;
    if (this.noteIndex < this.pattern.length && this.pattern[this.noteIndex] != -1) {
      final int value = this.pattern[this.noteIndex] % 100;
      if (value > 0) {
        move = value;
        this.lastResult = this.pattern[this.noteIndex] / 100 - 1;
      }
      ++this.noteIndex;
      if (this.noteIndex > this.pattern.length) {
        this.resetPattern();
        return move;
      }
    } else {
      if (!this.finished) {
        if (this.parent.waitTicks <= 0 && this.waitCountdown && this.moveType != 18) {
          move = 70;
          this.finished = true;
        } else {
          this.velocity = 0;
          this.impulse = 0;
        }
      } else if (this.moveType != 70 && this.impulse > 0) {
        switch (this.facingSide) {
          case -1:
            move = 61;
            break;
          case 0:
            move = 63;
            break;
          case 1:
            move = 62;
            break;
          default:
            break;
        }
      }
      this.resetPattern();
    }
    return move;
  }

  public int advanceFrame() {
    final int divisor = GameCanvas.instance.slowFactor;
    if (divisor != 1) {
      --this.speedCounter;
      if (this.speedCounter < 0) {
        --this.frameTimer;
        if (this.wrap) {
          --this.cursor;
        }
        this.speedCounter = divisor;
      }
    } else {
      --this.frameTimer;
      if (this.wrap) {
        --this.cursor;
      }
    }
    int offset;
    if (this.isLeft && this.moveType == 14) {
      int factor = 1;
      switch (this.chainCount) {
        case 1:
        case 2:
          factor = 2;
          break;
        default:
          break;
      }
      offset = factor * 3;
    } else {
      offset = 0;
      this.chainCount = 0;
    }
    this.shiftX = offset;
    if (this.pushback > 0) {
      if (this.isLeft) {
        if (Creature.pushBalance < -2) {
          this.posX -= this.pushback / divisor;
        } else {
          this.parent.posX += this.pushback / divisor;
          GameCanvas.scrollOffset = GameCanvas.scrollOffset + this.pushback / divisor;
        }
      } else if (Creature.pushBalance > 2) {
        this.posX += this.pushback / divisor;
      } else {
        this.parent.posX -= this.pushback / divisor;
        GameCanvas.scrollOffset = GameCanvas.scrollOffset - this.pushback / divisor;
      }
      this.pushback -= 5 / (divisor << 1);
      if (this.pushback <= 0) {
        this.knockState = 0;
      }
    } else if (this.attacking && (this.isLeft && this.moveType == 24 || !this.isLeft && this.moveType == 65)) {
      // Dash towards the opponent until the home position is reached
      if (this.isLeft) {
        this.posX += 16;
        if (this.posX <= this.homeX) {
          if (this.posX >= 0) {
            this.animIndex = this.historyParam[this.animIndex];
            this.frameTimer = this.durations[this.animIndex];
          }
          if (this.posX - 16 >= 0) {
            if (this.animIndex == this.historyParam[this.animIndex]) {
              GameScreens.spawnEffect(this, 8, 14);
              return 0;
            }
            GameScreens.spawnEffect(this, 8, 13);
            return 0;
          }
          return 0;
        }
        this.attacking = false;
        this.wrap = false;
        this.posX = this.homeX;
        return 1;
      }
      this.posX -= 16;
      if (this.posX >= this.homeX) {
        if (this.posX <= GameCanvas.screenWidth) {
          this.animIndex = this.historyParam[this.animIndex];
          this.frameTimer = this.durations[this.animIndex];
        }
        if (this.posX + 16 <= GameCanvas.screenWidth) {
          if (this.animIndex == this.historyParam[this.animIndex]) {
            GameScreens.spawnEffect(this, 14, 15);
            return 0;
          }
          GameScreens.spawnEffect(this, 14, 16);
          return 0;
        }
        return 0;
      }
      this.attacking = false;
      this.wrap = false;
      this.posX = this.homeX;
      return 1;
    }
    if (this.flags[this.animIndex] == 1 && this.frameTimer == 0 && this.speedCounter == 0) {
      return 2;
    }
    if ((this.health <= 0 && this.isLeft && this.moveType != 21 || this.health <= 0 && !this.isLeft && this.moveType != 60) && GameCanvas.instance.gameMode != 5
        || this.isLeft && Creature.pushBalance < -2 && this.moveType != 21
        || !this.isLeft && Creature.pushBalance > 2 && this.moveType != 60) {
      return 5;
    }
    if (this.isLeft && this.energy <= 0 && this.moveType != 22 && this.moveType != 14 && this.moveType != 15 && this.moveType != 18 && this.moveType != 19) {
      if (this.energy < 0) {
        this.energy = 0;
      }
      return 3;
    }
    if (this.isLeft && this.energy >= 20 && this.moveType == 22) {
      return 4;
    }
    if (!this.isLeft && GameCanvas.instance.screenId == 60) {
      if (!isIdle(this)) {
        final boolean guarding = !this.isLeft && this.actionState == 61;
        if (guarding) {
          --this.impulse;
          if (this.impulse < 0) {
            this.finished = false;
            return 1;
          }
        }
      } else {
        --this.countdown;
        this.energy += this.roundLength;
        if (this.energy > 100) {
          this.energy = 100;
        }
        if (this.countdown < 0) {
          this.countdown = -1;
          return 6;
        }
      }
    }
    if (this.frameTimer >= 0) {
      return 0;
    }
    if (this.animIndex != this.historyParam[this.animIndex] || (!this.isLeft || this.moveType == 15) && this.isLeft) {
      if (this.isLeft && this.moveType == 14 && this.holdTimer > 0 && this.animIndex != this.historyCmd[14]) {
        return 0;
      }
      this.animIndex = this.historyParam[this.animIndex];
      this.frameTimer = this.durations[this.animIndex];
      if (this.moveType == 14) {
        ++this.chainCount;
      }
      return 0;
    }
    return 1;
  }

  public void onHit(final int damage) {
    if (damage > 0) {
      GameCanvas.instance.setSlowMotion(damage, 1);
      --this.parent.frameTimer;
    }
    this.finished = false;
    this.pushback = 15;
    this.parent.wrap = true;
    if (!this.isLeft) {
      this.parent.revision = 0;
      this.parent.hitStreak = 0;
    }
    this.parent.cursor = 6;
    if (GameCanvas.instance.gameMode == 5) {
      if (this.isLeft) {
        Creature.pushBalance = Creature.pushBalance - 1;
      } else {
        Creature.pushBalance = Creature.pushBalance + 1;
      }
      int shake;
      if (GameScreens.abs(Creature.pushBalance) <= 2) {
        if (GameScreens.abs(Creature.pushBalance) <= 1) {
          shake = 8;
          GameScreens.spinPeriod = 8;
        } else {
          shake = 4;
          GameScreens.spinPeriod = 4;
        }
      } else {
        GameScreens.spinPeriod = 0;
        shake = 0;
      }
      GameScreens.pulseDelay = shake;
    }
  }

  public Creature(final int side) {
    this.kickDamage = 7;
    this.strength = 4;
    this.attack = 12;
    this.isLeft = true;
    this.moveType = -1;
    this.actionState = -1;
    this.animIndex = -1;
    this.frameTimer = -1;
    this.maxHealth = 100;
    this.health = 100;
    this.energy = 100;
    this.revision = -1;
    this.countdown = -1;
    this.waitTicks = -1;
    this.scrollY = -1;
    this.currentNode = -1;
    this.nextState = -1;
    this.targetIndex = -1;
    this.velocity = -1;
    this.impulse = -1;
    this.facingSide = -2;
    this.lastResult = -2;
    this.pattern = new int[]{-1, -1, -1, -1, -1};
    this.spawnTimer = -1;
    this.noteIndex = -1;
    this.baseHeight = -1;
    this.baseWidth = -1;
    this.rowIndex = -1;
    this.bonusEnergyMax = 25;
    this.energyTimer = 12;
    this.animIndex = 0;
    this.posY = GameCanvas.centerY;
    this.moveType = 0;
    this.actionState = 0;
    boolean left;
    if (side != 0) {
      left = false;
      this.posX = GameCanvas.centerX + 23;
    } else {
      left = true;
      this.posX = GameCanvas.centerX - 23;
    }
    this.isLeft = left;
    this.homeX = this.posX;
  }

  public void reset() {
    this.posY = 100;
    this.posX = (!this.isLeft) ? (GameCanvas.centerX + 23) : (GameCanvas.centerX - 23);
    this.moveType = 0;
    this.actionState = 0;
    this.animIndex = this.historyCmd[this.moveType];
    this.frameTimer = this.durations[this.animIndex];
    if (this.isLeft && GameCanvas.instance.gameMode == 3) {
      if (GameScreens.survivalOpponent == 0) {
        this.health = this.maxHealth;
        this.recoverAmount = 15;
      } else {
        this.health += this.recoverAmount;
        if (this.recoverAmount > 0) {
          --this.recoverAmount;
        }
        if (this.health > this.maxHealth) {
          this.health = this.maxHealth;
        }
      }
    } else {
      this.health = this.maxHealth;
    }
    this.knockState = 0;
    this.bonusEnergyMax = this.maxHealth >> 2;
    Creature.pushBalance = 0;
    this.energyTimer = 12;
    GameScreens.barPosition = GameCanvas.centerX;
    int height;
    if (GameCanvas.instance.gameMode != 1) {
      height = 12;
      this.baseWidth = 24;
    } else {
      height = 1;
      this.baseWidth = 90;
    }
    this.baseHeight = height;
    this.energy = 100;
    this.rowIndex = 0;
    this.waitCountdown = false;
    this.finished = false;
    this.noteIndex = 0;
    this.hitStreak = 0;
    this.impulse = 0;
    this.velocity = 0;
    this.pushback = 0;
    this.cursor = 0;
    this.flagged = false;
    this.bonusEnergy = 0;
    if (!this.isLeft || GameCanvas.instance.gameMode != 3 || GameScreens.survivalOpponent == 0) {
      this.comboScore = 0;
    }
    if (!this.isLeft) {}
    this.revision = 0;
    this.wrap = false;
    this.attacking = false;
    this.roundLength = 0;
    for (int i = 0; i < this.pattern.length; ++i) {
      this.pattern[i] = -1;
    }
  }

  public void setRoundNodes() {
    for (int i = 0; i < this.pattern.length; ++i) {
      this.pattern[i] = -1;
    }
    this.noteIndex = 0;
    this.finished = false;
    this.energy = 100;
    final int position = 1080 * GameCanvas.roundNumber + GameCanvas.timer;
    int end = 1080 * (GameCanvas.roundNumber + 1);
    int start = 0;
    int row = 0;
    while (start < 1080 * GameCanvas.roundNumber) {
      start += this.rowWidths[row] * 12;
      ++row;
    }
    while (end > position) {
      end -= this.rowWidths[row] * 12;
      if (end > position) {
        ++row;
      }
    }
    for (; this.health < this.keys[row]; ++row) {
      end -= this.rowWidths[row] * 12;
    }
    if (row <= this.rowIndex && this.rowStart < 0) {
      this.rowStart = -1;
      for (int k = 0; k < this.rowIndex - row; ++k) {
        end -= this.rowWidths[row + k] * 12;
      }
      if (this.rowIndex + 1 < this.rowWidths.length && end - this.rowWidths[this.rowIndex + 1] * 12 >= 0) {
        ++this.rowIndex;
        this.rowStart = this.rowWidths[this.rowIndex] * 12;
      }
    } else if (row > this.rowIndex) {
      this.rowIndex = row;
      this.rowStart = this.rowWidths[row] * 12;
    }
    this.baseWidth = this.widthsArr[this.rowIndex];
    this.baseHeight = this.heightsArr[this.rowIndex];
    final int first = this.startIndex[this.rowIndex];
    final int span = this.lengths[this.rowIndex];
    final int roll = GameScreens.randomInt(100);
    int choice = first;
    int total = 0;
    // Weighted pick of a pattern within the row
    while (true) {
      if (choice >= first + span) {
        choice = roll;
        break;
      }
      total += this.pitches[choice] * 10;
      if (roll < total) {
        break;
      }
      ++choice;
    }
    long data = this.rowData[choice];
    for (int l = 0; l < this.pattern.length; ++l) {
      final long value = data % 1000;
      if (data <= 10000) {
        break;
      }
      this.pattern[l] = (short)(int)value;
      data /= 1000;
    }
    this.velocity = (int)((data / 1000 - 1L) * 12);
    this.facingSide = (byte)(int)(data / 100 % 10 - 1L);
    int divisor;
    if (this.velocity <= 24) {
      divisor = this.velocity / 7;
    } else {
      divisor = 3;
    }
    if (divisor < 1) {
      divisor = 1;
    }
    this.interval = this.energy / divisor;
  }

  public void loadRandomRound() {
    for (int i = 0; i < this.pattern.length; ++i) {
      this.pattern[i] = -1;
    }
    this.noteIndex = 0;
    this.finished = false;
    this.energy = 100;
    int row = this.rowWidths.length;
    for (int remaining = GameScreens.randomInt(3240); remaining >= 0; remaining -= this.rowWidths[row] * 12) {
      --row;
    }
    this.baseWidth = this.widthsArr[row];
    this.baseHeight = this.heightsArr[row];
    final int first = this.startIndex[row];
    int choice = first;
    final int span = this.lengths[row];
    final int roll = GameScreens.randomInt(100);
    int total = 0;
    int chosen;
    // Weighted pick of a pattern within the row
    while (true) {
      if (choice >= first + span) {
        chosen = roll;
        break;
      }
      total += this.pitches[choice] * 10;
      if (roll < total) {
        chosen = choice;
        break;
      }
      ++choice;
    }
    long data = this.rowData[chosen];
    for (int l = 0; l < this.pattern.length; ++l) {
      final long value = data % 1000;
      if (data <= 10000) {
        this.velocity = (int)((data / 1000 - 1L) * 12);
        this.facingSide = (byte)(int)(data / 100 % 10 - 1L);
        break;
      }
      this.pattern[l] = (short)(int)value;
      data /= 1000;
    }
    int divisor;
    if (this.velocity <= 24) {
      divisor = this.velocity / 7;
    } else {
      divisor = 3;
    }
    if (divisor < 1) {
      divisor = 1;
    }
    this.interval = this.energy / divisor;
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
    throw (T)t;
  }
}
