/*
 * Runs the game's main loop and holds most of its shared state in public static fields used by
 * other classes. GameCore is a singleton Runnable: run shows a splash screen and a music prompt,
 * loads the data tables, then loops with frames of at least 80 ms each, choosing between scene
 * play and the title menu from a static state value. A scene change is requested through
 * setPendingScene, which stores a target scene and leader position; runScene applies them to a
 * newly built BattleScene. Images load through two Hashtable caches chosen by setImageCacheKind.
 * Saves go to the "Save34" record store, with record 1 holding game state and record 2 holding
 * extras; applyRules runs after loading.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCore
  implements Runnable
{
  /**
   * Main-loop mode: 0 runs the current scene and 1 runs the title menu. Any other value makes each
   * frame only wait out its time.
   */
  private static int state = 1;
  private static boolean running = true;
  /**
   * Counts loop passes since the last setState call, so per-state timing starts at zero after each
   * change.
   */
  private static int frameTick = 0;
  public static int reservedState = 0;
  /**
   * Time at which limitFrameRate last returned, used to measure how long the frame since then has
   * taken.
   */
  private static long lastFrameTime;
  public static int sceneId = 0;
  /** The loading screen's tip, an index into loadingTips. */
  public static int loadingTipIndex = 0;
  /**
   * The pending leader column, row and facing for the next runScene; -1 means the scene's own
   * value is kept. runScene resets each field to -1 once it has applied it.
   */
  private static int pendingX = -1;
  private static int pendingY = -1;
  private static int pendingFacing = -1;
  public static BattleScene scene;
  public static Screen display;
  public static Graphics graphics;
  /**
   * Points at imageCacheOne or imageCacheTwo after setImageCacheKind(1 or 2) has run. Until then
   * it is null, and the getCached helpers need it to be set.
   */
  public static Hashtable activeImageCache;
  public static Hashtable imageCacheOne = new Hashtable();
  public static Hashtable imageCacheTwo = new Hashtable();
  public static int currentCacheKind;
  public static int previousCacheKind;
  public static Character[] heroes;
  public static Inventory team;
  /**
   * Loaded from the "/e" resource. Its length fixes how many ints writeState writes and readState
   * reads.
   */
  public static int[] storyValues = null;
  public static int[] slotTableA = null;
  public static int[] slotTableB = null;
  public static int[] slotTableC = null;
  /**
   * Start offset of each entry in MonsterData.bin, read as unsigned shorts; loadMonsters uses the
   * gap between neighbouring offsets to skip entries it does not want.
   */
  public static int[] monsterOffsets = null;
  public static boolean needsRedraw = false;
  public static int savedGold = 0;
  public static int battleCount = 0;
  public static int escapeCount = 0;
  public static int retryCount = 0;
  public static int swordCount = 0;
  public static int ratingBattleThreshold = 280;
  public static int heroBattleThreshold = 210;
  public static boolean[] unlockFlags = new boolean[10];
  public static int difficulty = 0;
  public static final String[] favorNames = { "心若止水", "若即若离", "情窦初开", "如影随形", "情定三生" };
  /**
   * Parallel to favorNames; both arrays have five entries.
   */
  public static final int[] favorThresholds = { -14, -4, 14, 24, 99 };
  public static final String[] formationNames = { "龟速", "慢速", "匀速", "迅速", "神速" };
  /**
   * Parallel to formationNames; both arrays have five entries.
   */
  public static final int[] formationThresholds = { 70, 75, 83, 91, 200 };
  public static int playerLevel = 0;
  public static String playerName = "";
  public static boolean[] achievementFlags = new boolean[6];
  /**
   * Written and read one byte at a time in the save, so all 90 entries take part in the record
   * layout.
   */
  public static byte[] inventoryBytes = new byte[90];
  public static int stage = 1;
  public static int baseDamage = 7;
  public static int bonusPoints = 1;
  public static int rank = 1;
  public static int maxLevel = 10;
  public static int goldReward = 8800;
  public static boolean bonusC = false;
  public static boolean bonusB = false;
  public static boolean bonusA = false;
  public static boolean bonusD = false;
  /**
   * In ascending order. applyRules raises levelFloor to at least the first value, and reward 4
   * raises it to the last.
   */
  public static final short[] levelThresholds = { 60, 120, 121 };
  public static short levelFloor = levelThresholds[0];
  public static boolean hardMode = false;
  public static int eventStage = 0;
  public static int spawnCounter = 0;
  public static final short[][][] shopTable = { { { 1, -1, 0, -1, 0 }, { 7, 8, 9, 10, 11, 12 } }, { { 1, -1, 0, -1, 0 }, { 0, 2, 6, 14, 15, 16, 17, 23, 29, 35, 41, 47, 53, 59, 65 } }, { { 0, -1, 0, 1, 0 }, { 0, 6, 12 } }, { { 0, 67, 1, -1, 0 }, { 18, 19, 20, 21, 30, 31, 32, 36, 37, 38 } }, { { 1, 65, 8, -1, 0 }, { 19, 25, 31, 37, 43, 49, 55, 61, 67 } }, { { 1, 72, 6, -1, 0 }, { 18, 24, 30, 36, 42, 48, 54, 60, 66 } }, { { 1, -1, 0, -1, 0 }, { 0, 1, 2, 3, 4, 5, 6, 14, 15, 16, 35, 41, 47 } }, { { 1, 71, 5, -1, 0 }, { 0, 1, 2, 3, 4, 5, 6, 14, 15, 16, 53, 59, 65 } }, { { 0, 69, 3, -1, 0 }, { 23, 24, 25, 26, 27, 28, 29 } }, { { 0, 69, 3, -1, 0 }, { 21, 22, 23, 24, 25, 26, 27, 28, 29 } }, { { 0, 71, 5, -1, 0 }, { 30, 31, 32, 33, 34, 35 } }, { { 0, 68, 2, -1, 0 }, { 36, 37, 38, 39, 40, 41 } }, { { 1, 66, 9, -1, 0 }, { 20, 26, 32, 38, 44, 50, 56, 62, 68 } }, { { 0, 70, 4, -1, 0 }, { 5, 11, 17, 29, 35, 41 } }, { { 1, 69, 3, -1, 0 }, { 0, 1, 2, 3, 6, 14, 15, 16 } }, { { 1, 72, 6, -1, 0 }, { 0, 1, 2, 3, 6, 14, 15, 16 } }, { { 0, -1, 0, -1, 0 }, { 42 } }, { { 1, 65, 8, -1, 0 }, { 0, 1, 2, 3, 6, 14, 15, 16 } }, { { 1, 66, 9, -1, 0 }, { 18, 24, 30, 36, 42, 48, 54, 60, 66 } }, { { 1, 67, 1, -1, 0 }, { 0, 1, 2, 3, 6, 14, 15, 16 } }, { { 0, 71, 5, 1, 0 }, { 0, 6, 12, 21, 22, 32, 38 } } };
  public static final byte[][] artifactGroups = { new byte[0], { 67 }, { 68 }, { 69 }, { 70 }, { 71 }, { 72 }, { 54 }, { 65 }, { 66 }, { 55 }, { 43 }, { 44, 45, 46, 47, 48, 49, 50, 51, 52, 53 } };
  public static final short[][][] spriteData = { new short[0][], { { 3 }, { 15, 0, 42, 7 }, { 30, 1, 13, 1 }, { 5, 1, 22, 1 }, { 5, 1, 28, 1 }, { 5, 1, 34, 1 }, { 5, 1, 40, 1 }, { 5, 1, 46, 1 }, { 5, 1, 52, 1 }, { 5, 1, 58, 1 }, { 5, 1, 64, 1 }, { 5, 1, 70, 1 } } };
  public static final short[][] weaponTable = { { 30, 20, 42, 0, 6, 43 }, { 40, 30, 42, 6, 6, 54 }, { 30, 40, 42, 12, 6, 55 } };
  public static final short[] upgradeCosts = { 200, 200, 200, 200, 200, 200 };
  public static String[] upgradeMessages = { "当前装备不能升级|请检查手中武器|是否拥有追加标记", "金钱不足200两", "锻造成功！|请到背包中查看", "锻造失误不幸降级", "锻造失败武器破裂|获得：仙掌棒X1" };
  public static final String[] loadingTips = { "战斗商店出售特药", "特级药品不耗出手", "替身傀儡战斗逃脱", "普通药品消耗出手", "有害状态需即解除", "战斗中可购买药品", "关闭音乐提高效率", "建议关闭音乐游戏", "城市店铺购买装备", "护甲可以吸收伤害", "战斗队友可以更换", "内功秘籍加成显著", "9键御剑自由飞行" };
  /**
   * Holds 100 ascending values.
   */
  public static final int[] expTable = { 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 80, 85, 90, 95, 100, 105, 110, 115, 120, 125, 250, 275, 300, 325, 350, 400, 450, 500, 550, 600, 1200, 1400, 1600, 1800, 2000, 2200, 2400, 2600, 2800, 3000, 3300, 3600, 3900, 4200, 4500, 4800, 5100, 5400, 5700, 6000, 10000, 11000, 12000, 13000, 14000, 15000, 16000, 17000, 18000, 19000, 38000, 40000, 42000, 44000, 46000, 48000, 50000, 52000, 54000, 56000, 100000, 102000, 104000, 106000, 108000, 110000, 112000, 114000, 116000, 118000, 210000, 220000, 230000, 240000, 250000, 260000, 270000, 280000, 290000, 300000, 640000, 680000, 720000, 760000, 800000, 840000, 880000, 920000, 980000, 999999 };
  /**
   * Four rows; -1 marks a position with no entry.
   */
  public static final short[][] skillLookup = { { -1, -1, -1, -1, 6, -1, 12, 126, -1, -1, -1, -1, 1, -1, 127, -1, 7, -1, -1, -1, 13, -1, -1, -1, 2, -1, -1, 128, 8, -1, -1, -1, -1, 14, -1, 129, 3, -1, -1, -1, 9, -1, -1, -1, -1, -1, 15, -1, 4, -1, -1, -1, 10, -1, -1, -1, -1, -1, -1, 16, 5, -1, -1, -1, 11, -1, -1, -1, -1, -1, -1, -1, 17, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 130, 19, 25, -1, -1, 31, -1, -1, -1, -1, 20, -1, 26, -1, -1, 32, 131, -1, -1, 21, -1, -1, 27, -1, -1, 33, -1, -1, 22, -1, -1, -1, 28, -1, -1, 34, -1, 23, -1, -1, -1, -1, 29, -1, -1, 35, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 42, 132, 37, -1, 49, -1, -1, -1, -1, -1, 43, -1, 38, -1, 50, -1, 133, -1, -1, -1, 44, -1, 39, -1, 51, -1, -1, -1, -1, -1, 45, -1, 40, -1, 52, -1, -1, -1, -1, -1, 46, -1, 41, -1, 53, -1, -1, -1, -1, -1, 47, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 134, 61, 67, 55, -1, 62, -1, -1, 68, 56, -1, 135, -1, -1, -1, -1, 63, -1, -1, -1, 69, -1, 57, -1, -1, -1, -1, 64, -1, -1, -1, 70, -1, -1, -1, 58, -1, -1, 65, -1, -1, -1, 71, -1, -1, -1, -1, -1, 59, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
  public static final short[] emptyShortsA = new short[0];
  public static final short[] emptyShortsB = new short[0];
  public static final short[] singleZero = { 0 };
  public static final short[] singleTen = { 10 };
  public static final short[] monsterSpeeds = { 50, 80, 70, 60, 80, 80, 80, 90, 80, 80, 80, 60, 80, 95, 50, 80, 50, 80, 80, 80, 75, 75, 75, 75, 75, 80, 80, 60, 60, 60, 80, 80, 80, 60, 70, 80, 80, 80, 80, 80, 80, 80, 80, 80, 55, 55, 55, 55, 60, 60, 60, 60, 60, 60, 80, 80, 80, 80, 80, 80, 70, 70, 70, 70, 70, 80, 80, 80, 80, 80, 80, 80, 60, 60, 60, 60, 80, 80, 80, 80, 60, 60, 60, 60, 60, 60, 60, 60, 60, 80, 60, 50, 50, 65, 80, 80, 80, 80, 80, 80 };
  public static final String[] articleUrls = { "http://wap.portal.example/content.asp?StapleId=63&PageNo=1&ContentId=624&Intime=1239764612", "http://wap.portal.example/content.asp?StapleId=63&PageNo=1&CateId=0&ContentId=625&Intime=1239764651", "http://wap.portal.example/content.asp?StapleId=63&PageNo=1&CateId=0&ContentId=626&Intime=1239764665&PageId=1" };
  public static final short[] fieldIds = { 73, 75, 76 };
  /**
   * The array reference is final, but readExtras overwrites its elements in place.
   */
  public static final short[] wearableSlots = { 0, 0, 0 };
  private static GameCore instance;
  
  /**
   * Creates the instance lazily on the first call, which also runs the constructor's screen setup
   * and MathUtil.init; later calls return the same object.
   */
  public static GameCore getInstance()
  {
    if (instance == null)
    {
      instance = new GameCore();
      return instance;
    }
    return instance;
  }
  
  private GameCore()
  {
    display = new Screen();
    graphics = display.getGraphics();
    MathUtil.init();
    loadStoryValues();
  }
  
  /**
   * Reads a short count, then that many shorts, each sign-extended into an int. On an IOException
   * the array stays as allocated, possibly partly filled.
   */
  private static void loadStoryValues() {
    try {
      DataInputStream in = new DataInputStream(GameCore.class.getResourceAsStream("/e"));
      short len = in.readShort();
      storyValues = new int[len];
      for (int i = 0; i < len; i++) {
        storyValues[i] = in.readShort();
      }
      in.close();
      


      return; } catch (IOException e) { e.printStackTrace(); }
  }
  
  public static void setState(int t) {
    // Resets the frame counter before switching, so the new state sees frameTick counting from 0.
    frameTick = 0;
    state = t;
  }
  
  public void run() {
    // Startup order: splash, music choice, data tables, then layout. The data must be loaded
    // before any scene or menu runs.
    showSplash();
    askMusicSetting();
    setState(1);
    loadDataFiles();
    GameScreens.initLayout();
    while (running) {
      // Each frame gets a deadline 80 ms ahead. If the frame's work finishes early, the loop below
      // yields until the deadline; if the work overruns, no waiting is done.
      long target = System.currentTimeMillis() + 80L;
      switch (state) {
      case 0: 
        runScene();
        break;
      case 1: 
        GameScreens.runTitleMenu(graphics);
      }
      while (target > System.currentTimeMillis())
      {
        Thread.yield();
      }
      frameTick += 1;
    }
    
    // Reached only after stopGame clears running. The MIDlet is then destroyed and its static
    // reference cleared.
    GameMIDlet.instance.destroyApp(true);
    GameMIDlet.instance = null;
  }
  
  public static void stopGame()
  {
    // Flags the current scene to end so that its own loop can return before the main loop stops.
    if (scene != null) {
      scene.exitRequested = true;
      scene.active = false;
    }
    running = false;
  }
  
  public static void limitFrameRate() {
    try {
      // Sleep time is 60 ms minus the time since the last call. For example, 25 ms elapsed gives a
      // 35 ms sleep. The result is passed through MathUtil.clamp with bounds 0 and 80.
      int wait = (int)(60L - (System.currentTimeMillis() - lastFrameTime));
      Thread.sleep(MathUtil.clamp(wait, 0, 80));
      lastFrameTime = System.currentTimeMillis();
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static void waitMillis(long delay) {
    // A busy wait that yields the CPU on each check instead of sleeping.
    long endTime = delay + System.currentTimeMillis();
    while (endTime > System.currentTimeMillis()) {
      Thread.yield();
    }
  }
  
  public static void waitForInput() {
    // Stale key state is cleared first so that only a new press ends the wait. Inside the loop,
    // keys are cleared after each poll, so every check sees only presses made since the previous
    // one.
    Screen.clearKeys();
    Screen.pollKeys();
    while (!Screen.isInputPressed()) {
      Screen.pollKeys();
      Thread.yield();
      Screen.clearKeys();
      waitMillis(80L);
    }
  }
  
  public static void waitForInputTimeout(long timeout) {
    Screen.clearKeys();
    Screen.pollKeys();
    // Same polling as waitForInput, but the loop also ends once timeout milliseconds have passed,
    // whether or not a key was pressed.
    long endTime = timeout + System.currentTimeMillis();
    while ((!Screen.isInputPressed()) && (System.currentTimeMillis() < endTime)) {
      Screen.pollKeys();
      Thread.yield();
      Screen.clearKeys();
      waitMillis(80L);
    }
  }
  
  public static void waitForKeyCode(long timeout, int keyCode) {
    Screen.clearKeys();
    Screen.pollKeys();
    long endTime = timeout + System.currentTimeMillis();
    while (System.currentTimeMillis() < endTime) {
      Screen.pollKeys();
      // A keyCode of zero or less can never match, which turns this into a pure timed wait of the
      // full timeout.
      if ((keyCode > 0) && (Screen.isKeyPressed(keyCode))) {
        Screen.clearKeys();
        return;
      }
      Thread.yield();
      Screen.clearKeys();
      waitMillis(80L);
    }
  }
  
  public static void showSplash() {
    Image imgA = createImage("/u_x6.png");
    Image imgB = createImage("/u_x6_2009.png");
    graphics.setColor(0);
    // Clears the 240x320 screen. Anchor 3 centres the first image on the screen and the second
    // horizontally, one pixel above the bottom edge.
    graphics.fillRect(0, 0, 240, 320);
    graphics.drawImage(imgA, 120, 160, 3);
    graphics.drawImage(imgB, 120, 320 - imgB.getHeight() - 1, 3);
    display.flush();
    imgA = null;
    imgB = null;
    waitMillis(1500L);
  }
  
  public static void askMusicSetting() {
    boolean answered = false;
    // Redraws the prompt about every 60 ms until confirm or cancel is pressed, and stores the
    // answer in MathUtil.musicOn.
    while (!answered) {
      Screen.pollKeys();
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      MathUtil.drawTextShadow(graphics, "是否开启音乐？", 120, 160, 16711680, 16777215, 17);
      
      GameScreens.drawSoftKeys(graphics, 0, 0, 240, 320, 0, 1);
      if (Screen.confirmPressed()) {
        MathUtil.musicOn = true;
        answered = true;
      }
      else if (Screen.cancelPressed()) {
        MathUtil.musicOn = false;
        answered = true;
      }
      Screen.clearKeys();
      display.flush();
      waitMillis(60L);
    }
  }
  
  /**
   * Requires scene to be non-null. The current scene is told to stop, and the target is stored for
   * runScene.
   */
  public static void setPendingScene(int id, int x, int y, int facing) {
    scene.exitRequested = true;
    scene.active = false;
    sceneId = id;
    pendingX = x;
    pendingY = y;
    pendingFacing = facing;
    // The combination (0, -1, -1, -1) means a return to the title menu; any other target switches
    // to state 0, so the next loop pass runs runScene.
    if ((id == 0) && (x == -1) && (y == -1) && (facing == -1)) {
      setState(1);
    } else {
      setState(0);
    }
  }
  
  public static void retryPending() {
    // Re-enters with the stored target. After runScene has consumed the position, the fields are
    // -1, so the scene is rebuilt without a position override.
    setPendingScene(sceneId, pendingX, pendingY, pendingFacing);
  }
  
  public static void runScene() {
    // Builds a new 240x320 scene for sceneId each time; the previous scene object is replaced.
    scene = BattleScene.create(sceneId, 240, 320);
    if (scene.leader != null) {
      if (pendingX != -1) {
        scene.leader.column = pendingX;
        pendingX = -1;
      }
      if (pendingY != -1) {
        scene.leader.row = pendingY;
        pendingY = -1;
      }
      if (pendingFacing != -1) {
        scene.leader.setFacing(pendingFacing, true);
        pendingFacing = -1;
      }
      // In travel mode 2, the leader is put into mode 8 and phase 2 instead of having its stats
      // refreshed.
      if (AnimatedSprite.travelMode == 2) {
        scene.leader.mode = 8;
        scene.leader.phase = 2;
      } else {
        scene.leader.refreshStats();
      }
    }
    try {
      scene.update();
      // An exception from the scene is printed, and the game then blocks until a key is pressed,
      // after which control returns to the main loop.
      return; } catch (Exception e) { e.printStackTrace();
      waitForInput();
    }
  }
  
  public static void setImageCacheKind(int kind) {
    // previousCacheKind is updated even for kinds other than 1 or 2, which leave activeImageCache
    // unchanged.
    previousCacheKind = currentCacheKind;
    currentCacheKind = kind;
    switch (currentCacheKind) {
    case 1: 
      activeImageCache = imageCacheOne;
      break;
    case 2: 
      activeImageCache = imageCacheTwo;
    }
  }
  
  /**
   * Releases an image cache: 1 is imageCacheOne, 2 imageCacheTwo.
   */
  public static void releaseCache(int kind) {
    // Any other kind is ignored. Clearing does not change activeImageCache, which keeps pointing
    // at the same, now empty, table, so later loads fill it again.
    if (kind == 1) {
      imageCacheOne.clear();
    } else if (kind == 2) {
      imageCacheTwo.clear();
    }
  }
  
  public static Image loadImage(String path) {
    // The cache kind must be set before the lookup because the getCached helpers read
    // activeImageCache. Kind 1 images can be released separately from kind 2 images.
    setImageCacheKind(1);
    return getCachedImage(path);
  }
  
  public static Image loadImageIndexed(String path, int variant) {
    setImageCacheKind(1);
    return getCachedIndexedImage(path, variant);
  }
  
  public static Image loadImageWithBytes(String path, int channel, byte[] data) {
    setImageCacheKind(1);
    return getCachedBytesImage(path, channel, data);
  }
  
  public static Image loadImageSecondary(String path) {
    setImageCacheKind(2);
    return getCachedImage(path);
  }
  
  public static Image loadImageSecondaryIndexed(String path, int variant) {
    setImageCacheKind(2);
    return getCachedIndexedImage(path, variant);
  }
  
  public static Image createImage(String path) {
    Image img = null;
    try {
      // On failure the method returns null, and the finally block then shows a blocking error
      // screen naming the path. The finally block also runs if an exception other than IOException
      // is propagating.
      img = Image.createImage(path);
      return img; } catch (IOException e) { e.printStackTrace();
      return null;
    } finally {
      if (img == null) {
        logError("CreatImage error!|path = " + path);
      }
    }
  }
  
  public static void logError(String error) {
    // Blocks until the exit key is pressed, like showError.
    showError(error, null);
  }
  
  public static void showError(String error, Exception e) {
    String msg = error;
    if (e != null) {
      msg = msg + e.toString();
    }
    // The message is split at '|' and wrapped to 230 pixels. The exception text, if any, is
    // appended before wrapping.
    String[] lines = MathUtil.wrapText(msg, '|', 230);
    boolean exit = false;
    Graphics g = graphics;
    while (!exit) {
      Screen.pollKeys();
      // Only key code 4096 ends the screen, which is redrawn about every 60 ms until then.
      if (Screen.isKeyPressed(4096)) {
        exit = true;
      }
      drawLines(g, lines);
      Screen.clearKeys();
      display.flush();
      waitMillis(60L);
    }
  }
  
  private static void drawLines(Graphics g, String[] lines) {
    g.setColor(65535);
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 5, 10 + i * 20, 20);
    }
    g.drawString("返回", 5, 315, 36);
  }
  
  private static Image getCachedImage(String path) {
    if (activeImageCache.containsKey(path)) {
      return (Image)activeImageCache.get(path);
    }
    Image img = createImage(path);
    // Only successful loads are stored, so a failed path is tried again on the next request.
    if (img != null) {
      activeImageCache.put(path, img);
    }
    return img;
  }
  
  private static Image getCachedIndexedImage(String path, int variant) {
    // The key joins the path and variant as text; for example, "/a.png" with variant 3 becomes
    // "/a.png3".
    String key = path + variant;
    if (activeImageCache.containsKey(key)) {
      return (Image)activeImageCache.get(key);
    }
    Image img = null;
    try {
      img = MathUtil.createIndexedImage(variant, path);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (img != null) {
      activeImageCache.put(key, img);
    }
    return img;
  }
  
  private static Image getCachedBytesImage(String path, int channel, byte[] data) {
    int len = data.length;
    // The data must have at least four bytes. The key combines the path with a hash of the last
    // four bytes, so arrays that end in the same four bytes share one cache entry.
    String key = path + MathUtil.hashBytes(data[(len - 4)], data[(len - 3)], data[(len - 2)], data[(len - 1)]);
    if (activeImageCache.containsKey(key)) {
      return (Image)activeImageCache.get(key);
    }
    Image img = null;
    try {
      img = MathUtil.createImageFromBytes(path, channel, data);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (img != null) {
      activeImageCache.put(key, img);
    }
    return img;
  }
  
  /**
   * Has an empty body, so the helpers below only build their argument strings.
   */
  public static void trace(String msg) {}
  
  public static void traceWithIndex(String prefix, int idx)
  {
    trace(prefix + idx);
  }
  
  public static void traceWithBytes(String prefix, int channel, byte[] data) {
    int len = data.length;
    // Builds the same kind of key as getCachedBytesImage and likewise needs at least four bytes.
    trace(prefix + MathUtil.hashBytes(data[(len - 4)], data[(len - 3)], data[(len - 2)], data[(len - 1)]));
  }
  
  private void loadDataFiles() {
    ItemData.loadDataFile("/ArmData.bin", 0);
    ItemData.loadDataFile("/ItemData.bin", 1);
    ItemData.loadDataFile("/SkillData.bin", 2);
    // monsterOffsets must be loaded here before any call to loadMonsters, which indexes into it.
    monsterOffsets = loadIntTable("/MonsterData.png");
  }
  
  private static Character[] loadHeroes() {
    DataInputStream in = new DataInputStream(GameCore.class.getResourceAsStream("/MateData.bin"));
    try {
      short count = in.readShort();
      // The array is sized from the file only on the first call. Later calls refill the existing
      // Character objects in place, and the loop length follows the array, not the count just
      // read.
      if (heroes == null) {
        heroes = new Character[count];
      }
      for (int i = 0; i < heroes.length; i++) {
        if (heroes[i] == null) {
          heroes[i] = new Character();
        }
        heroes[i].readFrom(in);
        // A hero whose tier is 0 starts out locked.
        if (heroes[i].tier == 0) {
          heroes[i].locked = true;
        }
      }
      in.close();
    }
    catch (IOException ignored) {}
    
    in = null;
    return heroes;
  }
  
  public static int[] loadIntTable(String path) {
    int[] table = null;
    try {
      DataInputStream in = new DataInputStream(GameCore.class.getResourceAsStream(path));
      // The header is an int count, followed by that many unsigned shorts (0 to 65535). If reading
      // fails after allocation, the partly filled table is returned; if it fails earlier, null is
      // returned.
      int count = in.readInt();
      table = new int[count];
      for (int i = 0; i < table.length; i++) {
        table[i] = in.readUnsignedShort();
      }
      in.close();
      in = null;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(path);
    }
    return table;
  }
  
  private static Inventory loadTeam() {
    DataInputStream in = new DataInputStream(GameCore.class.getResourceAsStream("/OwnTeam.bin"));
    // Replaces team with a fresh Inventory each call.
    team = new Inventory();
    team.readFrom(in);
    try {
      in.close();
    }
    catch (Exception ignored) {}
    
    in = null;
    return team;
  }
  
  public static Monster[] loadMonsters(short[] codes) {
    Monster[] result = new Monster[0];
    try {
      DataInputStream in = new DataInputStream(GameCore.class.getResourceAsStream("/MonsterData.bin"));
      short total = in.readShort();
      // The array is sized from the file's total, and only the indices listed in codes are filled.
      // For example, with codes {2}, entries 0 and 1 are skipped by offset gaps and entry 2 is
      // read.
      result = new Monster[total];
      for (int i = 0; i < total; i++) {
        if (MathUtil.contains((short)i, codes)) {
          if (result[i] == null) {
            result[i] = new Monster();
            result[i].readFrom(in);
          }
        }
        else {
          result[i] = null;
          // Unwanted entries are skipped using the offset table, read whole since a skip may pass
          // fewer bytes than asked.
          if (i < monsterOffsets.length - 1) {
            in.readFully(new byte[monsterOffsets[(i + 1)] - monsterOffsets[i]]);
          }
        }
      }
      in.close();
      in = null;
    }
    catch (IOException ignored) {}
    
    return result;
  }
  
  public static void resetGame() {
    // Story values are reloaded from the resource, which replaces any values loaded from a save.
    loadStoryValues();
    AnimatedSprite.travelMode = 0;
    sceneId = 34;
    playerName = "";
    team = loadTeam();
    loadHeroes();
    // The party takes the first four heroes, so the hero file must contain at least four entries.
    team.party = new Character[4];
    for (int i = 0; i < team.party.length; i++) {
      team.party[i] = heroes[i];
    }
    for (int i = 0; i < inventoryBytes.length; i++) {
      inventoryBytes[i] = 0;
    }
    for (int i = 0; i < team.party.length; i++) {
      Character member = team.party[i];
      member.clearStatus();
      member.refreshStats();
      member.needsRefresh = true;
    }
    battleCount = 0;
    escapeCount = 0;
    retryCount = 0;
    swordCount = 0;
    difficulty = 0;
    // A new array discards all unlock flags while keeping the same length, which the save layout
    // depends on.
    unlockFlags = new boolean[unlockFlags.length];
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Save34", true);
      // Only the extras record is read, which may set savedGold; the player is then asked whether
      // to carry that gold into the new game.
      if (store.getNumRecords() > 1) {
        readRecord(2, store);
        if (savedGold > 0) {
          boolean inherit = GameScreens.showTextChoice(graphics, "是否继承上一次的金钱?", false);
          if (inherit) {
            team.gold = savedGold;
            GameScreens.showMessage(graphics, "成功继承金钱", -1, 0);
          }
        }
      }
      // Runs inside the try block, so it is skipped if opening or reading the store throws. Any
      // such exception is caught and discarded.
      applyRules();
    }
    catch (Exception ignored) {}
    finally {
      try {
        if (store != null) store.closeRecordStore();
      }
      catch (Exception ignored) {}
    }
  }
  
  public static void saveGame(int kind) {
    RecordStore store = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream out = null;
    try {
      store = RecordStore.openRecordStore("Save34", true);
      baos = new ByteArrayOutputStream();
      out = new DataOutputStream(baos);
      // Any kind other than 1 or 2 writes nothing, and neither branch below stores it.
      switch (kind) {
      case 1: 
        writeState(out);
        break;
      case 2: 
        writeExtras(out);
      }
      out.flush();
      byte[] data = baos.toByteArray();
      // Record 1 holds the game state, record 2 the extras; a one-byte placeholder fills record 1 if needed.
      if (kind == 1) {
        if (store.getNumRecords() < 1) {
          store.addRecord(data, 0, data.length);
        } else {
          store.setRecord(1, data, 0, data.length);
        }
      } else if (kind == 2) {
        // Record ids are assigned in order starting at 1, so the placeholder is added first to
        // make the extras land in id 2.
        if (store.getNumRecords() < 1) {
          store.addRecord(new byte[1], 0, 1);
          store.addRecord(data, 0, data.length);
        } else if (store.getNumRecords() < 2) {
          store.addRecord(data, 0, data.length);
        } else {
          store.setRecord(2, data, 0, data.length);
        }
      }
      out.close();
      baos.close();
      out = null;
      baos = null;
      data = null;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (store != null) store.closeRecordStore();
      } catch (Exception ignored) {}
    }
  }
  
  private static void writeState(DataOutputStream out) throws IOException {
    for (int i = 0; i < storyValues.length; i++) {
      out.writeInt(storyValues[i]);
    }
    // Without a leader, -1 is written three times; after loading, runScene treats -1 as no
    // position override.
    if (scene.leader != null) {
      out.writeShort(scene.leader.column);
      out.writeShort(scene.leader.row);
      out.writeShort(scene.leader.facing);
    } else {
      out.writeShort(-1);
      out.writeShort(-1);
      out.writeShort(-1);
    }
    // These three values are written as single bytes and read back with readByte, so only values
    // from -128 to 127 survive a save.
    out.writeByte(AnimatedSprite.travelMode);
    out.writeByte(sceneId);
    out.writeByte(playerLevel);
    out.writeUTF(playerName);
    for (int i = 0; i < achievementFlags.length; i++) {
      out.writeBoolean(achievementFlags[i]);
    }
    for (int i = 0; i < inventoryBytes.length; i++) {
      out.writeByte(inventoryBytes[i]);
    }
    out.writeInt(battleCount);
    out.writeInt(escapeCount);
    out.writeInt(retryCount);
    out.writeInt(swordCount);
    out.writeByte(difficulty);
    for (int i = 0; i < unlockFlags.length; i++) {
      out.writeBoolean(unlockFlags[i]);
    }
    team.writeTo(out);
  }
  
  private static void writeExtras(DataOutputStream out) throws IOException {
    // The field order here must match readExtras exactly.
    out.writeBoolean(bonusA);
    out.writeBoolean(bonusB);
    out.writeBoolean(bonusD);
    out.writeBoolean(hardMode);
    out.writeBoolean(bonusC);
    out.writeShort(levelFloor);
    out.writeByte(stage);
    out.writeByte(rank);
    out.writeByte(eventStage);
    out.writeByte(spawnCounter);
    out.writeInt(savedGold);
    for (int i = 0; i < wearableSlots.length; i++) {
      out.writeShort(wearableSlots[i]);
    }
  }
  
  public static boolean loadGame() {
    RecordStore store = null;
    boolean loaded = false;
    try {
      store = RecordStore.openRecordStore("Save34", true);
      // Returns true only when record 1 exists. applyRules still runs when there is no save, and
      // any exception returns false.
      if (store.getNumRecords() > 0) {
        readRecord(1, store);
        if (store.getNumRecords() > 1) {
          readRecord(2, store);
        }
        loaded = true;
      }
      applyRules();
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    finally {
      try {
        if (store != null) store.closeRecordStore();
      }
      catch (Exception ignored) {}
    }
    return loaded;
  }
  
  private static void readRecord(int id, RecordStore store) {
    ByteArrayInputStream bais = null;
    DataInputStream in = null;
    try {
      byte[] data = store.getRecord(id);
      if (data == null) return;
      // A one-byte record is the placeholder written by saveGame(2), so it starts a fresh game
      // instead of parsing the record.
      if (data.length == 1) {
        resetGame();
        return;
      }
      bais = new ByteArrayInputStream(data);
      in = new DataInputStream(bais);
      switch (id) {
      case 1: 
        readState(in);
        break;
      case 2: 
        readExtras(in);
      }
      in.close();
      bais.close();
    } catch (Throwable t) {
      // Rethrows unchanged, including checked IOExceptions, so failures reach the caller's catch
      // block, such as the one in loadGame.
      throw rethrow(t);
    }
  }
  
  private static void readState(DataInputStream in) throws IOException {
    // The team and heroes are reloaded from the resources first, and the saved values are then
    // laid over them.
    team = loadTeam();
    heroes = loadHeroes();
    // The number of ints read equals storyValues.length, which comes from "/e", not from the record.
    // The resource length must match the length used when the save was written.
    for (int i = 0; i < storyValues.length; i++) {
      storyValues[i] = in.readInt();
    }
    // These fields are consumed by the next runScene, which restores the leader's saved position.
    pendingX = in.readShort();
    pendingY = in.readShort();
    pendingFacing = in.readShort();
    AnimatedSprite.travelMode = in.readByte();
    sceneId = in.readByte();
    playerLevel = in.readByte();
    playerName = in.readUTF();
    for (int i = 0; i < achievementFlags.length; i++) {
      achievementFlags[i] = in.readBoolean();
    }
    for (int i = 0; i < inventoryBytes.length; i++) {
      inventoryBytes[i] = in.readByte();
    }
    battleCount = in.readInt();
    escapeCount = in.readInt();
    retryCount = in.readInt();
    swordCount = in.readInt();
    difficulty = in.readByte();
    for (int i = 0; i < unlockFlags.length; i++) {
      unlockFlags[i] = in.readBoolean();
    }
    team.readExtras(in);
  }
  
  private static void readExtras(DataInputStream in) {
    try {
      bonusA = in.readBoolean();
      bonusB = in.readBoolean();
      bonusD = in.readBoolean();
      hardMode = in.readBoolean();
      bonusC = in.readBoolean();
      levelFloor = in.readShort();
      stage = in.readByte();
      rank = in.readByte();
      eventStage = in.readByte();
      spawnCounter = in.readByte();
      savedGold = in.readInt();
      for (int i = 0; i < wearableSlots.length; i++) {
        wearableSlots[i] = in.readShort();
      }
    } catch (Exception e) {
      // Fields read before the failure keep their new values; only savedGold is reset to 0.
      savedGold = 0;
    }
  }
  
  private static void applyRules()
  {
    // In hard mode, every party member's durability is set to 300 after each load or reset.
    if (hardMode) {
      for (int i = 0; i < team.party.length; i++) {
        team.party[i].durability = 300;
      }
    }
    // Keeps levelFloor at least 60, whatever value the save held.
    if (levelFloor < levelThresholds[0]) {
      levelFloor = levelThresholds[0];
    }
  }
  
  public static void applyReward(int type) {
    switch (type) {
    case 10: 
      bonusC = true;
      saveGame(2);
      break;
    case 0: 
      stage = 2;
      saveGame(2);
      break;
    case 1: 
      // Adds gold without saving; unlike most other cases, this change persists only when the game
      // is next saved.
      team.gold += goldReward;
      break;
    case 2: 
      // Only the first partyCount members are refreshed, before 1000 gold is added.
      for (int i = 0; i < team.partyCount; i++) {
        Character member = team.party[i];
        member.needsRefresh = true;
        member.refreshStats();
      }
      team.gold += 1000;
      saveGame(2);
      break;
    case 3: 
      // Locks hero 3 and grants four equipment pieces, with a message shown for each one before
      // the save.
      heroes[3].locked = true;
      eventStage = 2;
      int[] pieces = { 1, 19, 30, 36 };
      for (int i = 0; i < pieces.length; i++) {
        Item item = ItemData.createItem(0, pieces[i]);
        team.addEquipment(pieces[i], 1);
        GameScreens.showMessage(graphics, "获得" + item.itemName, -1, 0);
      }
      GameScreens.showMessage(graphics, "请在装备界面为队友更换装备,并即时存档", -1, 0);
      saveGame(2);
      break;
    case 4: 
      // Raises levelFloor to the largest threshold it is below, so after this case it is at least
      // 121.
      for (int i = 0; i < levelThresholds.length; i++) {
        if (levelFloor < levelThresholds[i]) {
          levelFloor = levelThresholds[i];
        }
      }
      saveGame(2);
      break;
    case 7: 
      bonusA = true;
      saveGame(2);
      break;
    case 8: 
      bonusB = true;
      saveGame(2);
      break;
    case 9: 
      rank = 2;
      saveGame(2);
    // Case 9 falls through to here. Types 5 and 6, and any unknown type, change nothing.
    case 5: case 6: default: 
      break;
    }
  }
  
  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so any throwable, checked or not, is thrown as is. The
    // RuntimeException return type lets callers write "throw rethrow(t)", but no value is ever
    // returned.
    throw (T) thrown;
  }
}
