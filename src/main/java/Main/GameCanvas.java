/*
 * Runs the whole game on one MIDP Canvas. The constructor starts a game-loop thread that executes
 * run(): every 80 ms it calls the update method chosen by state, then asks for a repaint. paint(),
 * keyPressed() and keyReleased() switch on the same state to draw the screen and route input. A
 * second thread runs LoadingTask, which frees and loads resources in numbered steps and raises
 * loadTarget; the loop eases loadProgress toward it before entering the menu or a level. During
 * play, updateGame moves the plane held in stage, the bosses and fixed pools of enemies, enemy
 * shots, player weapons and pick-up effects, and settles collisions between them.
 */
package Main;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.media.CollisionChecker;
import app.media.EqualizerView;
import app.media.MessagePanel;
import app.media.MusicPlayer;
import app.media.SaveData;

/**
 * Implements Runnable so this object can be the body of the game-loop thread that the constructor
 * places in loadThreads slot 0.
 */
public class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Owning MIDlet; the shown code uses it only to close the application or open the purchase page
   * from the exit, more-games and side-menu screens.
   */
  myMIDlet midlet;
  /**
   * Current screen. run() picks the update method by this value, paint() picks the drawing method,
   * and keyPressed/keyReleased pick the input handlers.
   */
  public int state;
  /**
   * First screen. It shows the prompt images, and its soft keys choose music on or off, start the
   * menu load and move to the splash.
   */
  public final int stateLogo = 0;
  /**
   * Drawn by drawSoundPrompt, but run() and keyPressed have no case for this value, so updates and
   * keys are ignored while it is set.
   */
  public final int dialogState = 5257;
  /**
   * Loading bar shown while LoadingTask runs in menuLoad mode; once loadProgress and loadTarget
   * reach 100 the game enters stateMenu.
   */
  public final int stateLoading = 1;
  public final int stateMenu = 2;
  /**
   * Loading bar shown while LoadingTask runs in stageLoad mode; at 100 it saves progress and
   * enters stateLevelIntro.
   */
  public final int stateStageLoading = 3;
  /**
   * A black cover shrinks to the screen centre, then the level number fades in through colorTable
   * before play starts.
   */
  public final int stateLevelIntro = 4;
  public final int statePlay = 5;
  public final int stateBlankA = 6;
  public final int stateBlankB = 7;
  /**
   * Reached when the last life is lost or after the plane has flown off the top following a boss
   * kill; resultKind selects the text and what follows.
   */
  public final int stateResult = 8;
  public final int stateSplash = 9;
  private int frameDelay = 20;
  private int speedLevel = 2;
  public int pageIndex;
  /**
   * Values of resultKind. Cleared goes on to the next level through startStage. Failed and victory
   * both return to the menu through stateLoading.
   */
  private final int resultCleared = 0;
  private final int resultFailed = 1;
  private final int resultVictory = 2;
  /**
   * SpriteData.screenBounds is read as {top, bottom, left, right}, inclusive. That is why width and
   * height add 1.
   */
  public static final int screenX = SpriteData.screenBounds[2];
  public static final int screenY = SpriteData.screenBounds[0];
  /**
   * Worked example: bounds {0, 319, 0, 239} give screenX 0, screenY 0, screenW 240 and screenH
   * 320.
   */
  public static final int screenW = SpriteData.screenBounds[3] - SpriteData.screenBounds[2] + 1;
  public static final int screenH = SpriteData.screenBounds[1] - SpriteData.screenBounds[0] + 1;
  static String[] copyrightLines = {
    "发行商：", "示例游戏数字", "娱乐有限公司", "客服电话:", 
    "000-00000000", "客服邮箱：", "service", "@mail.example", 
    "示例游戏", "为决战者的", "软件著作权人", "示例游戏", 
    "公司授权示例", "游戏公司", "在中国大陆", "从事本游戏的", 
    "商业运营", "示例游戏", "同时负责处理", "本游戏运营的", 
    "相关客户服务", "及技术支持" };
  
  /**
   * Holds one of two sets. First come the eleven prompt and splash images loaded in the
   * constructor, which clearLogo drops after the splash. Later a one-image array is loaded the
   * first time the exit, more-games or in-game exit screen is drawn.
   */
  private Image[] logoImages;
  /**
   * Receives the level and plane type each time a level starts; the continue option reads them
   * back.
   */
  SaveData saveData;
  public static int bossIndex;
  public static String[] rankNames = { "第一名：", "第二名：", "第三名：" };
  /**
   * Volume display shared by the menu music screen and the in-game volume mode; it is drawn with
   * soundPlayer.volume.
   */
  private EqualizerView equalizer;
  ResourceLoader imageLoader;
  /**
   * Index of the level in play, 0 to 3. A new game sets it to 0, continue sets it from the save
   * slot, and updateGame raises it by one when a level below maxLevel is cleared.
   */
  public int level = 0;
  /**
   * Stays -1 until the first result screen; afterwards it keeps the last outcome.
   */
  public int resultKind = -1;
  /**
   * Volume runs from 0 to 100 in steps of 20 in the handlers here. A volume of 0 goes with enabled
   * set to false in the menu music screen.
   */
  MusicPlayer soundPlayer;
  
  /**
   * Raw key codes compared with the argument of keyPressed and keyReleased. Handlers mostly pair
   * UP, DOWN, LEFT and RIGHT with KEY_NUM2, 8, 4 and 6, and FIRE with KEY_NUM5.
   */
  public static final int ACTION_UP = -1;
  public static final int ACTION_DOWN = -2;
  public static final int ACTION_LEFT = -3;
  public static final int ACTION_RIGHT = -4;
  public static final int ACTION_FIRE = -5;
  public static final int ACTION_SOFT_LEFT = -6;
  public static final int ACTION_SOFT_RIGHT = -7;
  
  /**
   * Rows of the help list on the menu; cursorIndex picks one, and handleMenuKey opens the story
   * page for row 0 and the controls page for row 1.
   */
  String[] menuItems = { "故事背景", "操作控制" };
  
  /**
   * Draws the multi-line result text. It is reset when a cleared or victory result starts and
   * again when stepCounter reaches 22, just before the text with the key prompt replaces the first
   * version.
   */
  private MessagePanel messagePanel = new MessagePanel();
  
  private boolean firstRun = true;
  /**
   * One image loaded in the constructor and drawn behind the first screen, clipped to its top 160
   * rows.
   */
  Image[] bgImages;
  /**
   * Percentage reached by the loading thread. LoadingTask writes the fixed steps 0, 3, 5, 15, 35,
   * 45, 55, 85, 99 and 100, and the game loop only reads it. 100 is written only after every step
   * is done and no side menu is open.
   */
  private int loadTarget;
  /**
   * Value shown by the loading bar. It is eased toward loadTarget, never exceeds 100, and is reset
   * to 0 by startLoad and startStage.
   */
  private int loadProgress;
  private int progressStep;
  /**
   * Index of the last level. Clearing a lower level advances to the next one; clearing this one
   * gives resultVictory.
   */
  private final int maxLevel = 3;
  private final int minLevel = 9;
  int cursorIndex;
  int copyrightPage = 1;
  /**
   * Page of helpLines shown on the controls screen: 1 for the first half, 2 for the second.
   */
  int textPage = 1;
  
  /**
   * Fifteen entries shown over two pages, 25 px apart. 15/2 is 7, so page 1 shows indexes 0 to 6
   * and page 2 shows 7 to 14.
   */
  String[] helpLines = {
    "1键必杀", "2键或上方向键", "向上移动", 
    "4键或左方向键", "向左移动", "5键或确定键", 
    "集气/释放", "6键或右方向键", "向右移动", 
    "8键或下方向键", "向下移动", "已通过的关卡", 
    "将自动保存", "游戏中左软键", "回系统菜单" };
  
  /**
   * Six text colours indexed by stepCounter/4, so steps 0 to 23 map to entries 0 to 5. For
   * example, step 13 uses entry 3.
   */
  int[] colorTable = { 16777160, 16777120, 16777080, 
    16777040, 16777000, 16776960 };
  
  /**
   * Highlighted row of the in-game side menu, 0 to 4. The value -1 means the volume control
   * replaces the list and left/right change the volume.
   */
  private int sideMenuIndex = 0;
  /**
   * handlePlayKey acts by row: 0 resumes play, 1 opens the controls page, 2 opens the volume
   * control, 3 asks to return to the menu and 4 asks to exit.
   */
  private String[] sideMenuItems = { "继续游戏", "游戏帮助", "音乐设置", 
    "返回主菜单", "退出游戏" };
  /**
   * While either flag is set, the overlay shows a confirmation. The right soft key carries it out
   * and the left soft key clears the flag.
   */
  boolean confirmBack;
  boolean confirmExit;
  
  // HUD energy gauge position, anchored to the right edge of the screen
  private int hudX = SpriteData.screenBounds[3] - 48;
  /**
   * hudRects offsets and the score and bomb icons are placed relative to these gauge coordinates.
   */
  private int hudY = screenY;
  /**
   * One row per energy gauge segment: {column of the segment strip to show, x offset, y offset}
   * inside the gauge. drawGame lights rows 0 to energy/20.
   */
  private int[][] hudRects = { { 4, 3, 9 }, { 3, 11, 12 }, { 3, 11, 6 }, { 2, 19, 15 }, 
    { 2, 19, 9 }, { 2, 19, 3 }, { 1, 27, 12 }, { 1, 27, 6 }, { 0, 35, 9 } };
  
  /**
   * Result texts without the key prompt. A cleared level uses index level-1, because level has
   * already been raised, and the final victory uses index 3. successTextsB holds the same texts
   * with the key prompt and is shown from step 23.
   */
  private String[] successTextsA = { "任务成功\n\n击沉了敌方的一艘母舰，更多的敌人聚集在人马星座，向人马星进发！\n\n", "任务成功\n\n人马星的敌人溃不成军，已向烈焰星逃窜，继续追击！\n\n", 
    "任务成功\n\n残余的敌军向猎户星集结，准备再发起最后的反击！前进吧勇士！\n\n", "任务成功\n\n胜利了！敌人全军覆灭，欢呼吧勇士！\n\n" };
  
  private String[] successTextsB = { "任务成功\n\n击沉了敌方的一艘母舰，更多的敌人聚集在人马星座，向人马星进发！\n请按5号键", "任务成功\n\n人马星的敌人溃不成军，已向烈焰星逃窜，继续追击！\n请按5号键", 
    "任务成功\n\n残余的敌军向猎户星集结，准备再发起最后的反击！前进吧勇士！\n请按5号键", "任务成功\n\n胜利了！敌人全军覆灭，欢呼吧勇士！\n请按5号键" };
  
  /**
   * Ticks spent on the splash. drawSplash picks images by it, and run() leaves the splash once it
   * passes 60.
   */
  int splashTick;
  /**
   * System face, plain style, small size (Font.SIZE_SMALL is 8). paint() sets it at the start of
   * every frame, before any state-specific font change.
   */
  Font font = Font.getFont(0, 0, 8);
  /**
   * In the level intro it counts from 20 down by 2 and is halved to index transitionRects. On the
   * result screen it counts from 0 up to 10 and indexes the table directly.
   */
  int transitionIndex = 20;
  /**
   * Rows are {x, y, width, height} of a black rectangle relative to the screen origin. It grows
   * from a point at (120, 160) by 24 by 32 per row to the full 240 by 320 at row 10. For example,
   * row 5 is 120 by 160 at (60, 80).
   */
  int[][] transitionRects = {
    { 120, 160, 0, 0 }, 
    { 108, 144, 24, 32 }, 
    { 96, 128, 48, 64 }, 
    { 84, 112, 72, 96 }, 
    { 72, 96, 96, 128 }, 
    { 60, 80, 120, 160 }, 
    { 48, 64, 144, 192 }, 
    { 36, 48, 168, 224 }, 
    { 24, 32, 192, 256 }, 
    { 12, 16, 216, 288 }, 
    { 0, 0, 240, 320 } };
  /**
   * Text fade step for the level intro and result screens. -1 means the intro text is not shown
   * yet; 0 to 23 index colorTable in fours.
   */
  private int stepCounter = -1;
  
  /**
   * clearing is set once the level's bosses are dead and the plane glides to the centre column.
   * outro follows, while the plane climbs off screen.
   */
  boolean clearing = false;
  boolean outro = false;
  
  /**
   * False while the result text shows; true while the black rectangle grows and the next screen is
   * chosen.
   */
  private boolean transitionDone;
  
  /**
   * run() updates only while this is true, and paint() sets it to true after drawing each frame.
   */
  boolean repaintAllowed = true;
  long lastTick;
  long frameStart;
  
  /**
   * Set when leaving the application or opening the purchase page; it stops updateMenu from
   * calling play("Open") again.
   */
  boolean exiting;
  
  /**
   * True means the next key press will be taken. A taken press clears it and records heldKey, and
   * only the release of that same key sets it back, so holding or pressing several keys gives one
   * action.
   */
  private boolean keyLatch = true;
  private int heldKey = -1;
  
  private boolean flagC;
  
  /**
   * Set by hideNotify. While it is set, run() skips updates, paint() shows only the resume prompt
   * and keyPressed accepts only key 5 or fire.
   */
  boolean paused;
  
  /**
   * Slot 0 runs this canvas's game loop and slot 1 the current LoadingTask; each load stores a new
   * task in slot 1.
   */
  Thread[] loadThreads;
  
  /**
   * startThread sets an entry to true; run() keeps looping only while entry 0 stays true.
   */
  boolean[] threadAlive;
  
  /**
   * Values of loadMode: menuLoad frees the game and loads menu images, stageLoad frees the menu
   * and loads a level.
   */
  private final int menuLoad = 0;
  private final int stageLoad = 1;
  
  /**
   * True only until the first menu load finishes. While it is true, that load also takes the two
   * title images, and the menu opens on the title phase instead of the main list.
   */
  private boolean showLogo = true;
  private int loadMode;
  /**
   * Static flag for the in-game side menu being open. It stops updates in the level intro, play
   * and result states, makes LoadingTask wait before its last step, and makes the controls page
   * draw over black with a return to play.
   */
  public static boolean inMenu = false;
  /**
   * Index 0 is the menu frame, 1 is the cursor sheet cut up by cellRects, and 2 and 3 are the
   * selected and unselected row plates. 14 and 15 are the title art and its blinking prompt, which
   * exist only when showLogo was set during the load.
   */
  private Image[] menuImages;
  /**
   * Two images per main menu row (k*2 when selected, k*2+1 otherwise), plus index 14 drawn at
   * rowY[7] above the rows.
   */
  private Image[] stringImages;
  /**
   * {x, y, width, height} of cursor frames inside menuImages[1]. Rows 0 to 6 serve the slide-in
   * and rows 7 to 14 the settled loop.
   */
  int[][] cellRects = { { 0, 1, 16, 15 }, { 16, 1, 15, 16 }, { 31, 2, 16, 15 }, { 49, 3, 17, 13 }, { 66, 0, 16, 15 }, 
    { 82, 0, 15, 16 }, { 97, 1, 16, 15 }, { 0, 18, 17, 13 }, { 17, 17, 16, 15 }, { 33, 17, 15, 16 }, { 48, 18, 16, 15 }, 
    { 64, 19, 17, 13 }, { 81, 18, 16, 15 }, { 97, 17, 15, 16 }, { 112, 17, 16, 15 } };
  /**
   * Centre y of the seven main menu rows in entries 0 to 6; entry 7 is the heading and entry 8 the
   * title prompt.
   */
  int[] rowY = { 97, 120, 143, 166, 189, 212, 235, 74, 266 };
  int menuSelection = 0;
  
  /**
   * Sub-screen within stateMenu. drawMenuScreen and handleMenuKey switch on it, while updateMenu
   * animates only the title and main phases.
   */
  private int menuPhase = 0;
  
  private final int phaseTitle = 0;
  
  /**
   * Blink counter for the title prompt, drawn only while it is below 5.
   */
  private int cursorPos;
  
  private final int phaseMain = 1;
  
  /**
   * True while the cursor slides in beside the selected row. resetIntro sets it again whenever the
   * selection moves or is chosen.
   */
  private boolean introActive = true;
  
  private final int phaseMoreGames = 2;
  private final int phaseMusic = 3;
  private final int phasePlaneSelect = 4;
  private final int phaseHelpList = 5;
  private final int phaseStory = 51;
  private final int phaseControls = 52;
  private final int phaseCopyright = 6;
  private final int phaseBriefingA = 7;
  private final int phaseBriefingB = 8;
  private final int phaseExit = 9;
  private final int phaseExitPurchase = 10;
  
  /**
   * Slide step 0 to 25. The cursor's x is 187 - 5*introTick, so it moves from 187 at step 0 to 62
   * at step 25.
   */
  private int introTick = 0;
  
  private final int introLength = 25;
  
  private final int cellBase = 14;
  
  private final int introTimerStart = 20;
  
  /**
   * Counts down from 20 and resets to 20 when it reaches 13, so it cycles 20 to 14. introTimer -
   * cellBase then picks cells 0 to 6.
   */
  private int introTimer = introTimerStart;
  
  private int stageCount = 0;
  
  private int cursorRow = 0;
  
  private final int settleFrameMin = 21;
  
  private final int settleFrameMax = 28;
  
  /**
   * Settled cursor frame, kept within 21 to 28. cellRects is read at introOffset - 14 (rows 7 to
   * 14) and introDelta at introOffset - 21 (rows 0 to 7).
   */
  private int introOffset = settleFrameMax;
  
  /**
   * Per-cell position offsets added during the slide-in; every row is zero, so the slide follows
   * the 5 px steps only.
   */
  private int[][] introShift = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
  
  /**
   * Position offsets for each settled cursor frame, added to x 50 and to the row's y - 8.
   */
  private int[][] introDelta = { { 0, 0 }, { 0, -1 }, { -1, 0 }, { -1, 2 }, { 0, 3 }, { 2, 1 }, { 3, 0 }, { 1, 0 } };
  
  private Image[] selImages;
  
  /**
   * Top-left of the plane selection panel; every part of it is drawn relative to this point.
   */
  private int planeX = 32;
  private int planeY = 56;
  /**
   * Highlighted plane, 0 or 1, toggled by up/down. LoadingTask passes it to loadStageData, which
   * hands it to stage.init.
   */
  private int planeIndex;
  private int planeTick;
  private int planeStep;
  /**
   * How far selImages[6] has slid in from the panel's right edge at x 176. The last entry, 71,
   * leaves it at panel x 105.
   */
  private int[] planeOffsets = { 0, 8, 17, 33, 54, 74, 74, 68, 68, 71, 71 };
  private int planeFrame;
  
  /**
   * Level map images from "/BossMap<level>.c": 8 for level 0 and 5 for the others. Entry 0 is also
   * handed to each boss when drawn.
   */
  private Image[] mapImages;
  
  private Image[] exploreImages;
  
  /**
   * From "/Base.c". Entries used here are 3 for effects, 4 for the gauge frame, 5 for the gauge
   * segment strip and 6 for the bomb icon; 0 to 2 go to the plane, enemies and bosses.
   */
  private Image[] baseImages;
  
  private Image[] bulletImages;
  
  private Image[] missionImages;
  
  private Image[] npcImages;
  
  /**
   * Indexed by stage.planeType for the plane; entries 2 and 3 are also passed to stage.draw.
   */
  private Image[] planeImages;
  
  private Image[] planeIconImages;
  
  /**
   * The player's plane and its state: position, energy, lives, bombs and weapon levels. The Stage
   * class also holds static score, frozen and start-mode values.
   */
  private Stage stage;
  
  /**
   * Pool of pick-up items dropped by destroyed enemies; active marks a slot in use and
   * collectItems applies them.
   */
  private Effect[] effects = { 
    new Effect(), new Effect(), new Effect(), new Effect(), new Effect(), new Effect() };
  
  /**
   * Pool of the plane's projectiles, including the charged kind 10 and the kinds 6 and 7 that
   * home.
   */
  private Weapon[] weapons = { 
    new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), 
    new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), 
    new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), 
    new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), 
    new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), 
    new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), 
    new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), new Weapon(), 
    new Weapon() };
  
  /**
   * Pool of enemy slots; visible marks a slot in use, and spawnEnemies fills the first free one.
   */
  private Enemy[] enemies = {
    new Enemy(), new Enemy(), new Enemy(), new Enemy(), new Enemy(), new Enemy(), new Enemy(), 
    new Enemy(), new Enemy(), new Enemy(), new Enemy(), 
    new Enemy(), new Enemy(), new Enemy(), new Enemy() };
  
  /**
   * Created on the first stage load and passed to every Enemy.init; it survives until a menu load
   * clears it.
   */
  private SpriteTables enemyTables;
  
  /**
   * Ticks since the level began scrolling; rows of gateNpcData whose first value equals it spawn.
   */
  private int spawnCount;
  
  /**
   * Next unread row of gateNpcData; rows before it have already been spawned or skipped.
   */
  private int spawnIndex;
  
  private int spawnTotal;
  
  /**
   * Pool of enemy and boss bullets; findFreeShot hands out the first inactive one.
   */
  private Shot[] shots = { 
    new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), 
    new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), 
    new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), new Shot(), 
    new Shot(), new Shot(), new Shot(), new Shot(), new Shot() };
  
  /**
   * Null until background.reachedBoss() first triggers spawnBosses; updateGame ends the level
   * based on their states.
   */
  private Actor[] bosses;
  
  private FrameData bossData;
  
  /**
   * Spawn rows for the current level, read from "/GateNpc<level>.c"; each row is passed whole to
   * Enemy.init.
   */
  private int[][] gateNpcData;
  
  private Background background;
  
  /**
   * Scratch slot filled by findFreeShot just before a shot is set up; -1 means no slot was free.
   */
  private int shotIndex;
  
  /**
   * Per-weapon scratch in updateWeapons: it stays true while the weapon has hit nothing this tick.
   */
  boolean noHit;
  
  /**
   * Loads only what the first screen needs; menu and game resources come later from LoadingTask.
   * If an image fails to load, its trace is printed and its slot stays null. The game-loop thread
   * is started last, so run() begins with every field assigned and state at stateLogo.
   */
  public GameCanvas(myMIDlet midlet)
  {
    setFullScreenMode(true);
    this.soundPlayer = new MusicPlayer();
    this.imageLoader = new ResourceLoader();
    this.saveData = new SaveData();
    this.equalizer = new EqualizerView();
    this.logoImages = new Image[11];
    this.bgImages = new Image[1];
    this.imageLoader.loadImages(this.bgImages, "/Menu.c", 14, 1);
    try
    {
      this.logoImages[0] = Image.createImage("/IMG_LoGo/000.png");
      this.logoImages[1] = Image.createImage("/IMG_LoGo/001.png");
      this.logoImages[2] = Image.createImage("/IMG_LoGo/002.png");
      this.logoImages[3] = Image.createImage("/IMG_LoGo/003.png");
      this.logoImages[4] = Image.createImage("/IMG_LoGo/004.png");
      this.logoImages[5] = Image.createImage("/IMG_LoGo/005.png");
      this.logoImages[6] = Image.createImage("/IMG_LoGo/006.png");
      this.logoImages[7] = Image.createImage("/IMG_LoGo/007.png");
      this.logoImages[8] = Image.createImage("/IMG_LoGo/008.png");
      this.logoImages[9] = Image.createImage("/IMG_LoGo/009.png");
      this.logoImages[10] = Image.createImage("/IMG_LoGo/soundAsk.png");
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
    this.state = stateLogo;
    this.midlet = midlet;
    this.loadThreads = new Thread[2];
    this.threadAlive = new boolean[2];
    // Slot 0 runs this canvas's run() method; slot 1 is left for LoadingTask.
    startThread(this.loadThreads, 0, this);
  }
  
  /**
   * Resets the clip to the screen before filling, so a narrower clip left by earlier drawing
   * cannot limit the fill. The colour and screen clip stay set for the caller.
   */
  public static void fillScreen(Graphics graphics, int color)
  {
    graphics.setColor(color);
    setClipToScreen(graphics);
    graphics.fillRect(screenX, screenY, screenW, screenH);
  }
  
  /**
   * Dropping the array lets the prompt and splash images be collected. The exit screens later see
   * null here and load their own image.
   */
  private void clearLogo()
  {
    this.logoImages = null;
  }
  
  private void drawLogoScreen(Graphics graphics)
  {
    fillScreen(graphics, 0);
    // Only the top 160 rows of the background image are shown; the clip is widened again before
    // the prompt images.
    graphics.setClip(0, 0, screenW, 160);
    graphics.drawImage(this.bgImages[0], 0, 0, 0);
    setClipToScreen(graphics);
    graphics.drawImage(this.logoImages[6], screenW / 2, screenH / 2, 17);
    // Anchor 17 is HCENTER|TOP, so placing the top at screenH minus the image height puts the
    // prompt flush with the bottom edge.
    graphics.drawImage(this.logoImages[10], screenW / 2, screenH - this.logoImages[10].getHeight(), 17);
  }
  
  private void drawLoadingScreen(Graphics graphics)
  {
    fillScreen(graphics, 0);
    setFontSize(graphics, 0);
    graphics.setColor(16777215);
    graphics.drawString("载入中", screenX + screenW / 2, screenY + screenH - 40, 17);
    graphics.setColor(9672088);
    graphics.drawLine(screenX, screenY + screenH - 17, screenX + screenW, screenY + screenH - 17);
    graphics.setColor(16773929);
    graphics.drawLine(screenX, screenY + screenH - 17, screenX + screenW * this.loadProgress / 100, screenY + screenH - 17);
  }
  
  /**
   * Draws the sub-screen chosen by menuPhase. Most phases start from the frame image; the
   * exit-style screens start from black.
   */
  private void drawMenuScreen(Graphics graphics)
  {
    switch (this.menuPhase)
    {
    case phaseTitle: 
      setClipToScreen(graphics);
      graphics.drawImage(this.menuImages[14], screenX + screenW / 2, screenY + screenH / 2, 3);
      // cursorPos is stepped every tick by updateMenu, so the prompt shows only while it is below
      // 5 and blinks.
      if (this.cursorPos < 5) {
        graphics.drawImage(this.menuImages[15], screenX + screenW / 2, this.rowY[8], 3);
      }
      break;
    case phaseMain: 
      drawMenuFrame(graphics);
      drawLevelSelect(graphics);
      if (this.introActive) {
        drawIntroCursor(graphics);
      } else {
        drawIntroCursorRight(graphics);
      }
      setClipToScreen(graphics);
      break;
    case phaseMoreGames: 
      fillScreen(graphics, 0);
      // The first frame with logoImages null only loads the image and leaves the screen black;
      // later frames draw it. logoImages is null here because clearLogo ran after the splash.
      if (this.logoImages != null)
      {
        graphics.drawImage(this.logoImages[0], screenW / 2, screenH / 2, 3);
        graphics.setColor(16777215);
        graphics.drawString("更多精彩游戏", screenW / 2, screenH / 2 - 20, 17);
        graphics.drawString("尽在游戏频道", screenW / 2, screenH / 2, 17);
        graphics.drawString("wap.games.example", screenW / 2, screenH / 2 + 20, 17);
        // Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) put the labels over the left and right
        // soft keys. The left key opens the purchase page and the right returns to the main list.
        graphics.drawString("是", 4, screenH - 4, 36);
        graphics.drawString("否", screenW - 4, screenH - 4, 40);
        break;
      }
      // the exit background is loaded lazily on the first frame
      try
      {
        this.logoImages = new Image[1];
        this.logoImages[0] = Image.createImage("/IMG_LoGo/last.png");
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
      break;
    case phaseMusic: 
      drawMenuFrame(graphics);
      this.equalizer.draw(graphics, this.soundPlayer.volume);
      graphics.drawImage(this.menuImages[9], 1, screenY + screenH - 1, 36);
      break;
    case phasePlaneSelect: 
      drawMenuFrame(graphics);
      drawPlaneSelect(graphics);
      break;
    case phaseHelpList: 
      drawMenuFrame(graphics);
      setFontSize(graphics, 16);
      // The two rows are centred as a block. With a font 20 px high, the first row's top is at
      // (screenH - 40)/2 and the second is 20 px lower.
      for (int k = 0; k < this.menuItems.length; k++)
      {
        if (k == this.cursorIndex) {
          graphics.setColor(255, 
            0, 0);
        } else {
          graphics.setColor(255, 
            255, 255);
        }
        graphics.drawString(this.menuItems[k], screenW / 2, 
          (screenH - graphics.getFont().getHeight() * this.menuItems.length) / 2 + 
          k * graphics.getFont().getHeight(), 17);
      }
      graphics.drawImage(this.menuImages[9], 1, screenY + screenH - 1, 36);
      graphics.drawImage(this.menuImages[10], screenX + screenW - 1, 
        screenY + screenH - 1, 40);
      break;
    case phaseCopyright: 
      drawMenuFrame(graphics);
      graphics.setColor(255, 
        255, 255);
      if (this.copyrightPage == 1) {
        for (int k = 0; k < copyrightLines.length / 3; k++) {
          graphics.drawString(copyrightLines[k], 
            screenW / 2, 10 + k * 30, 17);
        }
      }
      if (this.copyrightPage == 2) {
        for (int k = copyrightLines.length / 3; 
            k < copyrightLines.length * 2 / 3; k++) {
          graphics.drawString(copyrightLines[k], 
            screenW / 2, 10 + (k - copyrightLines.length / 3) * 30, 
            17);
        }
      }
      if (this.copyrightPage == 3) {
        for (int k = copyrightLines.length * 2 / 3; 
            k < copyrightLines.length; k++) {
          graphics.drawString(copyrightLines[k], 
            screenW / 2, 
            10 + (k - copyrightLines.length * 2 / 3) * 30, 17);
        }
      }
      graphics.drawImage(this.menuImages[10], screenX + screenW - 1, 
        screenY + screenH - 1, 40);
      break;
    case phaseBriefingA: 
      drawMenuFrame(graphics);
      graphics.drawImage(this.menuImages[7], screenX + screenW / 2, 
        screenY + screenH / 2, 3);
      graphics.drawImage(this.menuImages[11], screenX + screenW / 2, 
        screenY + screenH - 1, 33);
      graphics.drawImage(this.menuImages[10], screenX + screenW - 1, 
        screenY + screenH - 1, 40);
      break;
    case phaseBriefingB: 
      drawMenuFrame(graphics);
      graphics.drawImage(this.menuImages[8], screenX + screenW / 2, 
        screenY + screenH / 2, 3);
      // Briefing page B adds a bottom-left image, matching handleMenuKey, where the left soft key
      // and key 5 start the new game.
      graphics.drawImage(this.menuImages[13], 1, screenY + screenH - 1, 
        36);
      graphics.drawImage(this.menuImages[12], screenX + screenW / 2, 
        screenY + screenH - 1, 33);
      graphics.drawImage(this.menuImages[10], screenX + screenW - 1, 
        screenY + screenH - 1, 40);
      break;
    case phaseExit: 
      fillScreen(graphics, 0);
      // Same lazy image load as the more-games screen. Here the left soft key returns and the
      // right one exits, matching handleMenuKey's phaseExit case.
      if (this.logoImages != null)
      {
        graphics.drawImage(this.logoImages[0], screenW / 2, screenH / 2, 3);
        graphics.setColor(16777215);
        graphics.drawString("确认退出", screenW / 2, screenH / 2, 17);
        graphics.drawString("否", 0, screenH - 4, 36);
        graphics.drawString("是", screenW - 4, screenH - 4, 40);
        break;
      }
      try
      {
        this.logoImages = new Image[1];
        this.logoImages[0] = Image.createImage("/IMG_LoGo/last.png");
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
      break;
    case phaseStory: 
      drawMenuFrame(graphics);
      graphics.drawImage(this.menuImages[6], screenX + screenW / 2, 
        screenY + screenH / 2, 3);
      graphics.drawImage(this.menuImages[10], screenX + screenW - 1, 
        screenY + screenH - 1, 40);
      break;
    case phaseControls: 
      // When opened from the in-game side menu (inMenu true), the controls page is drawn over
      // black with its own return label, and soft right goes back to play.
      if (inMenu)
      {
        fillScreen(graphics, 0);
      }
      else
      {
        drawMenuFrame(graphics);
      }
      graphics.setColor(255, 255, 255);
      if (this.textPage == 1)
      {
        for (int k = 0; k < this.helpLines.length / 2; k++) {
          graphics.drawString(this.helpLines[k], 
            screenW / 2, 10 + k * 25, 17);
        }
      }
      else if (this.textPage == 2)
      {
        for (int k = this.helpLines.length / 2; 
            k < this.helpLines.length; k++) {
          graphics.drawString(this.helpLines[k], 
            screenW / 2, 10 + (k - this.helpLines.length / 2) * 25, 17);
        }
      }
      if (inMenu)
      {
        graphics.drawString("返回", screenW - 4, screenH - 4, 40);
        break;
      }
      graphics.drawImage(this.menuImages[10], screenX + screenW - 1, 
        screenY + screenH - 1, 40);
      break;
    default: 
      break;
    }
  }
  
  /**
   * MIDP size constants: 0 is medium, 8 is small and 16 is large; face and style stay system and
   * plain.
   */
  private void setFontSize(Graphics graphics, int size)
  {
    graphics.setFont(Font.getFont(0, 0, size));
  }
  
  private void drawLevelSelect(Graphics graphics)
  {
    setClipToScreen(graphics);
    graphics.drawImage(this.stringImages[14], screenX + screenW / 2, 
      this.rowY[7], 3);
    // The selected row uses frame 0 of both its plate and its label image; every other row uses
    // frame 1.
    for (int k = 0; k < 7; k++)
    {
      int frame = k == this.menuSelection ? 0 : 1;
      graphics.drawImage(this.menuImages[(2 + frame)], screenX + screenW / 2, 
        this.rowY[k], 3);
      graphics.drawImage(this.stringImages[(k * 2 + frame)], 
        screenX + screenW / 2, this.rowY[k], 3);
    }
  }
  
  private void drawMenuFrame(Graphics graphics)
  {
    setClipToScreen(graphics);
    graphics.drawImage(this.menuImages[0], screenX + screenW / 2, 
      screenY + screenH / 2, 3);
  }
  
  public static void setClipToScreen(Graphics graphics)
  {
    graphics.setClip(screenX, screenY, screenW, screenH);
  }
  
  private void drawLoadingBar(Graphics graphics)
  {
    drawLoadingScreen(graphics);
  }
  
  /**
   * The black rectangle is read from transitionRects[transitionIndex/2]. At transitionIndex 10,
   * row 5 covers the central 120 by 160 area, and at 0 the clip is empty, so the map shows
   * through.
   */
  private void drawLevelIntro(Graphics graphics)
  {
    this.background.draw(graphics, this.mapImages);
    graphics.setColor(0);
    graphics.setClip(screenX + 
      this.transitionRects[this.transitionIndex / 2][0], 
      screenY + this.transitionRects[(this.transitionIndex / 2)][1], 
      this.transitionRects[(this.transitionIndex / 2)][2], 
      this.transitionRects[(this.transitionIndex / 2)][3]);
    graphics.fillRect(screenX, screenY, screenW, screenH);
    // stepCounter only rises after transitionIndex reaches 0, so the level text appears once the
    // map is fully revealed.
    if (this.stepCounter >= 0)
    {
      setFontSize(graphics, 16);
      setClipToScreen(graphics);
      graphics.setColor(this.colorTable[(this.stepCounter / 4)]);
      // The shown number is level + 1, so level 0 reads as the first level.
      graphics.drawString("第 " + (this.level + 1) + " 关", screenX + screenW / 2, 
        screenY + screenH / 2, 33);
    }
  }
  
  /**
   * Every active effect is drawn from the same sheet, baseImages[3].
   */
  private void drawEffects(Graphics graphics)
  {
    for (int k = 0; k < this.effects.length; k++)
    {
      if (this.effects[k].active) {
        this.effects[k].draw(graphics, this.baseImages[3]);
      }
    }
  }
  
  /**
   * Draws back to front: map, layers under the plane, bosses, enemies, enemy shots, player
   * weapons, the plane, pick-ups, layers over the plane, then the HUD and the side-menu overlay.
   * An exception ends drawing for that frame without being reported.
   */
  private void drawGame(Graphics graphics)
  {
    try {
      fillScreen(graphics, 255);
      this.background.draw(graphics, this.mapImages);
      this.stage.drawUnder(graphics);
      drawBosses(graphics);
      drawEnemies(graphics);
      drawShots(graphics);
      drawWeapons(graphics);
      this.stage.draw(graphics, this.planeImages[this.stage.planeType], this.planeImages[3], 
        this.exploreImages[4], this.baseImages[0], this.planeImages[2]);
      drawEffects(graphics);
      this.stage.drawOver(graphics);
      setClipToScreen(graphics);
      graphics.drawImage(this.baseImages[4], this.hudX, this.hudY, 0);
      if (this.stage.energy >= 0)
      {
        // Segments 0 to energy/20 are lit. The cap of 179 lights all nine rows (179/20 = 8);
        // energy 45 lights rows 0 to 2; energy 0 to 19 still lights one row; negative energy
        // lights none.
        for (int k = 0; k <= this.stage.energy / 20; k++)
        {
          // A 10 by 5 clip around the segment, with the strip drawn shifted left by column*10,
          // shows only that column of the strip image.
          graphics.setClip(this.hudX + this.hudRects[k][1], 
            this.hudY + this.hudRects[k][2], 10, 5);
          
          graphics.drawImage(this.baseImages[5], 
            this.hudX + this.hudRects[k][1] - this.hudRects[k][0] * 10, 
            this.hudY + this.hudRects[k][2], 0);
        }
      }
      
      setClipToScreen(graphics);
      setFontSize(graphics, 16);
      graphics.setColor(15597358);
      graphics.drawString(String.valueOf(Stage.score), screenX + screenW / 2, 
        screenY + 2, 17);
      
      // One bomb icon per bomb held, 7 px apart from the top-left corner.
      for (int k = 0; k < this.stage.bombCount; k++) {
        graphics.drawImage(this.baseImages[6], 5 + 7 * k + screenX, 
          5 + screenY, 0);
      }
      
      // Draws lives - 1 icons, so spare lives only: with 3 lives, two icons sit along the bottom,
      // each its own width plus 2 px apart.
      for (int k = 0; k < this.stage.lives - 1; k++) {
        graphics.drawImage(this.planeIconImages[this.stage.planeType], 
          5 + (this.planeIconImages[this.stage.planeType].getWidth() + 2) * 
          k + screenX, SpriteData.screenBounds[1] - 1, 36);
      }
      drawPauseOverlay(graphics);
      setClipToScreen(graphics);
    } catch (Exception e1) {}
  }
  
  /**
   * Only when the side menu is open. A pending back confirmation comes first, then the exit
   * confirmation, then the row list, and with sideMenuIndex at -1 the volume display.
   */
  private void drawPauseOverlay(Graphics graphics)
  {
    if (inMenu)
    {
      setClipToScreen(graphics);
      if (this.confirmBack) {
        fillScreen(graphics, 0);
        graphics.setColor(255, 
          255, 255);
        graphics.drawString("确认返回主菜单？", screenW / 2, 
          screenH / 2, 17);
        graphics.drawString("否", 0, screenH, 36);
        graphics.drawString("是", screenW, screenH, 40);
      } else if (this.confirmExit) {
        fillScreen(graphics, 0);
        if (this.logoImages != null) {
          graphics.drawImage(this.logoImages[0], screenW / 2, 
            screenH / 2, 3);
          graphics.setColor(16777215);
          graphics.drawString("确认退出", screenW / 2, 
            screenH / 2, 17);
          graphics.drawString("否", 0, screenH - 4, 36);
          graphics.drawString("是", screenW - 4, screenH - 4, 40);
        } else {
          try {
            this.logoImages = new Image[1];
            this.logoImages[0] = Image.createImage("/IMG_LoGo/last.png");
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
        
      } else if (this.sideMenuIndex > -1)
      {
        setFontSize(graphics, 8);
        graphics.setColor(
          0);
        
        // The rounded box is as wide as the first entry plus 12 and as tall as 20 px per entry
        // plus 12, which is 112 px for five entries, centred on the screen.
        graphics.fillRoundRect(screenX + screenW / 2 - 
          (graphics.getFont().stringWidth(this.sideMenuItems[0]) + 
          12) / 2, 
          screenY + screenH / 2 - 
          (this.sideMenuItems.length * 20 + 12) / 2, 
          graphics.getFont().stringWidth(this.sideMenuItems[0]) + 
          12, this.sideMenuItems.length * 20 + 12, 10, 10);
        
        graphics.setColor(16777215);
        for (int i = 0; i < this.sideMenuItems.length; i++)
        {
          if (i == this.sideMenuIndex) {
            graphics.setColor(
              16711680);
          } else {
            graphics.setColor(16777215);
          }
          // Rows start 10 px per entry above the centre and step 20 px. With five entries, row 0
          // is 50 px above centre and row 4 is 30 px below.
          graphics.drawString(
            this.sideMenuItems[i], screenX + screenW / 2, 
            screenY + screenH / 2 - this.sideMenuItems.length * 
            10 + i * 20, 17);
        }
      }
      else
      {
        this.equalizer.draw(graphics, this.soundPlayer.volume);
      }
    }
  }
  
  private void drawBlankA(Graphics graphics) {}
  
  private void drawBlankB(Graphics graphics) {}
  
  /**
   * The frozen game frame is drawn first. After the text phase ends, a black rectangle grows over
   * it from the centre.
   */
  private void drawResult(Graphics graphics)
  {
    drawGame(graphics);
    if (this.transitionDone)
    {
      graphics.setColor(
        0);
      
      // Unlike the level intro, transitionIndex is used directly here, rising from 0 to 10 in
      // updateResult.
      graphics.setClip(
        screenX + this.transitionRects[this.transitionIndex][0], 
        screenY + this.transitionRects[this.transitionIndex][1], 
        this.transitionRects[this.transitionIndex][2], 
        this.transitionRects[this.transitionIndex][3]);
      
      graphics.fillRect(screenX, screenY, screenW, screenH);
    } else {
      setClipToScreen(graphics);
      switch (this.resultKind)
      {
      case resultCleared: 
        // Up to step 22 the text fades in without the key prompt. At 23 the version that asks for
        // key 5 is drawn, and handleResultKey waits for that key.
        if (this.stepCounter <= 22)
        {
          this.messagePanel.draw(
            graphics, this.successTextsA[(this.level - 1)], 
            screenX, screenY, screenW, screenH, 
            null, this.colorTable[(this.stepCounter / 4)]);
          break;
        }
        this.messagePanel.draw(
          graphics, this.successTextsB[(this.level - 1)], 
          screenX, screenY, screenW, screenH, 
          null, 
          this.colorTable[(this.stepCounter / 4)]);
        break;
      case resultFailed: 
        // The failure text fades through colorTable as stepCounter climbs to 23; updateResult then
        // starts the black rectangle without a key press.
        setFontSize(graphics, 16);
        graphics.setColor(this.colorTable[(this.stepCounter / 4)]);
        graphics.drawString("任 务 失 败", screenX + screenW / 2, 
          screenY + screenH / 2, 33);
        break;
      case resultVictory: 
        if (this.stepCounter <= 22)
        {
          this.messagePanel.draw(graphics, this.successTextsA[3], 
            screenX, screenY, screenW, screenH, null, 
            this.colorTable[(this.stepCounter / 4)]);
          break;
        }
        this.messagePanel.draw(graphics, this.successTextsB[3], 
          screenX, screenY, screenW, screenH, null, 
          this.colorTable[(this.stepCounter / 4)]);
        break;
      default: 
        break;
      }
    }
  }
  
  private void drawSoundPrompt(Graphics graphics)
  {
    fillScreen(graphics, 0);
    graphics.setColor(16777215);
    setFontSize(graphics, 16);
    graphics.drawString("是否开启音乐?", screenX + screenW / 2, 
      screenY + screenH / 2, 17);
    graphics.drawString("是", screenX + 1, screenY + screenH - 1, 36);
    // The left edge is placed at the screen width minus the string width minus 1, so with a
    // LEFT|BOTTOM anchor the label ends 1 px from the right edge.
    graphics.drawString("否", screenX + screenW - 
      graphics.getFont().stringWidth("否") - 1, 
      screenY + screenH - 1, 36);
  }
  
  /**
   * Three image slots centred 53 px left of centre, 1 px left of centre and 51 px right of centre.
   * Before tick 11 they show images 6, 1 and 2.
   */
  public void drawSplash(Graphics graphics)
  {
    fillScreen(graphics, 0);
    graphics.drawImage(this.logoImages[0], screenW >> 1, screenH >> 1, 3);
    
    int idxRight = 2;
    int idxMid = 1;
    int idxLeft = 6;
    int dyRight = 0;
    int dyMid = 0;
    int dyLeft = 0;
    // From tick 11 the left slot cycles through images 3, 4 and 5 by splashTick % 3. Tick 14 gives
    // 14 % 3 + 3 = 5.
    if (this.splashTick > 10) {
      idxLeft = this.splashTick % 3 + 3;
    }
    // From tick 14 the middle slot shows the next image in the same cycle, wrapping 5 to 3, so at
    // tick 14 it shows 3.
    if (this.splashTick > 13) {
      if (idxLeft == 5) {
        idxMid = 3;
      } else {
        idxMid = idxLeft + 1;
      }
    }
    // From tick 16 the right slot follows the middle one in the same way. At tick 20 the slots
    // show 5, 3 and 4.
    if (this.splashTick > 15) {
      if (idxMid == 5) {
        idxRight = 3;
      } else {
        idxRight = idxMid + 1;
      }
    }
    // Later thresholds fix the slots on their final images: middle 6 after tick 32, left 8 after
    // 40 and right 7 after 45. run() leaves the splash after tick 60.
    if (this.splashTick > 32) {
      idxMid = 6;
    }
    if (this.splashTick > 40) {
      idxLeft = 8;
    }
    if (this.splashTick > 45) {
      idxRight = 7;
    }
    
    graphics.drawImage(this.logoImages[idxLeft], (screenW >> 1) - 53, (screenH >> 1) + dyLeft, 3);
    graphics.drawImage(this.logoImages[idxMid], (screenW >> 1) - 1, (screenH >> 1) + dyMid, 3);
    graphics.drawImage(this.logoImages[idxRight], (screenW >> 1) + 51, (screenH >> 1) + dyRight, 3);
  }
  
  protected void paint(Graphics graphics)
  {
    graphics.setFont(this.font);
    // While paused, only the resume prompt is drawn and repaintAllowed is not touched.
    if (this.paused)
    {
      fillScreen(graphics, 0);
      graphics.setColor(255, 
        255, 255);
      graphics.drawString("按5键继续", screenW / 2, 
        screenH / 2, 17);
      return;
    }
    switch (this.state)
    {
    case stateLogo: 
      drawLogoScreen(graphics);
      break;
    case stateLoading: 
      drawLoadingScreen(graphics);
      break;
    case stateMenu: 
      drawMenuScreen(graphics);
      break;
    case stateStageLoading: 
      drawLoadingBar(graphics);
      break;
    case stateLevelIntro: 
      drawLevelIntro(graphics);
      break;
    case statePlay: 
      drawGame(graphics);
      break;
    case stateBlankA: 
      drawBlankA(graphics);
      break;
    case stateBlankB: 
      drawBlankB(graphics);
      break;
    case stateResult: 
      drawResult(graphics);
      break;
    case stateSplash: 
      drawSplash(graphics);
      break;
    case dialogState: 
      drawSoundPrompt(graphics);
      break;
    default: 
      break;
    }
    // Lets run() apply the next update once a frame has been drawn.
    this.repaintAllowed = true;
  }
  
  private void updateNone() {}
  
  /**
   * Both values restart at 0 before the new task starts, so updateLoadProgress does not see the
   * 100 left by the previous load.
   */
  private void startLoad()
  {
    this.loadProgress = 0;
    this.loadTarget = 0;
    this.loadMode = menuLoad;
    startThread(this.loadThreads, 1, new LoadingTask());
  }
  
  private void updateLoadProgress()
  {
    if (this.loadProgress < this.loadTarget)
    {
      // Each tick adds three times a ninth of the remaining gap, at least 3. From 0 toward 35 the
      // bar reads 9, 15, 21, 24, 27, 30, 33, 36. It can pass the target slightly, which pauses it
      // until loadTarget rises again.
      this.progressStep = Math.max(1, (this.loadTarget - this.loadProgress) / 9);
      this.loadProgress = Math.min(100, this.loadProgress + this.progressStep * 3);
    }
    else if (this.loadTarget == 100)
    {
      this.state = stateMenu;
      this.soundPlayer.enabled = true;
      // Only the first menu load opens on the title; later loads go straight to the main list.
      if (this.showLogo)
      {
        this.menuPhase = phaseTitle;
        this.showLogo = false;
      }
      else
      {
        this.menuPhase = phaseMain;
      }
      this.menuSelection = 0;
      // Restarts the cursor slide-in on the first main-list row.
      resetIntro();
    }
  }
  
  private void updateMenu()
  {
    // Asks for the menu track on every tick unless the game is paused or leaving.
    if ((!this.paused) && (!this.exiting))
    {
      this.soundPlayer.play("Open");
    }
    
    switch (this.menuPhase)
    {
    case phaseTitle: 
      // Steps the title blink counter that drawMenuScreen compares with 5.
      this.cursorPos = CollisionChecker.clampAdd(this.cursorPos, 1, 9, 
        0, true);
      break;
    case phaseMain: 
      if (this.introActive) {
        advanceIntro();
      } else {
        updateIntroCursor();
      }
      break;
    default: 
      break;
    }
  }
  
  private void startStage()
  {
    // transitionIndex is reset to 20 here so the level intro starts fully covered once loading
    // ends.
    this.transitionIndex = 20;
    this.state = stateStageLoading;
    this.loadProgress = 0;
    this.loadTarget = 0;
    this.loadMode = stageLoad;
    startThread(this.loadThreads, 1, new LoadingTask());
  }
  
  private void updateToStage()
  {
    if (this.loadProgress < this.loadTarget)
    {
      this.progressStep = Math.max(1, (this.loadTarget - this.loadProgress) / 9);
      this.loadProgress = Math.min(100, this.loadProgress + this.progressStep * 3);
    }
    else if (this.loadTarget == 100)
    {
      // stepCounter -1 keeps the intro text hidden until the cover is gone, and keyLatch true lets
      // the first press in play be taken.
      this.state = stateLevelIntro;
      this.stepCounter = -1;
      this.keyLatch = true;
      // Saved on every level start, so the continue option resumes at the last level entered with
      // the same plane type.
      this.saveData.saveProgress(this.level, this.stage.planeType);
    }
  }
  
  /**
   * Ten ticks of cover shrinking (20 down to 0 by 2), then 24 ticks raising stepCounter from -1 to
   * 23, then play starts. That is 35 ticks, about 2.8 s at 80 ms per tick.
   */
  private void updateLevelIntro()
  {
    if (this.transitionIndex > 0) {
      this.transitionIndex -= 2;
    } else if (this.stepCounter >= 23)
    {
      this.soundPlayer.enabled = true;
      this.state = statePlay;
      this.stepCounter = -1;
    }
    else {
      this.stepCounter += 1;
    }
  }
  
  private void updateEffects()
  {
    for (int k = 0; k < this.effects.length; k++) {
      if (this.effects[k].active) {
        // An update() result of 1 frees the effect's slot; any other value keeps it.
        switch (this.effects[k].update())
        {
        case 1: 
          this.effects[k].active = false;
          break;
        default: 
          break;
        }
      }
    }
  }
  
  private void updateGame()
  {
    try
    {
      this.stage.update(this.outro);
      // While Stage.frozen is set, the map does not scroll, spawnCount does not advance and no
      // boss can spawn. Collisions and the other updates below still run.
      if (!Stage.frozen) {
        if (this.background.reachedBoss()) {
          spawnBosses();
        }
        this.background.scroll();
        spawnEnemies();
      }
      // Collisions are settled before anything else moves this tick, using positions left by the
      // previous tick.
      shotsHitPlayer();
      enemiesHitPlayer();
      collectItems();
      updateShots();
      // During the slide to centre and the fly-off, bosses are frozen and the plane stops firing;
      // enemies, weapons and effects keep updating.
      if ((!this.clearing) && (!this.outro))
        updateBosses();
      fireBossWeapons();
      updateEnemies();
      updateEffects();
      updateWeapons();
      if ((!this.clearing) && (!this.outro))
        updatePlaneFire();
      stunEnemies();
      clearOnBomb();
      
      // State 3 is what the hit handlers set when energy drops below 0; the plane's animation must
      // finish before a life is taken.
      if ((this.stage.state == 3) && (this.stage.isAnimationDone()))
      {
        // Losing the last life goes to the failure result (resultFailed). Otherwise a life is
        // taken and the plane respawns.
        if (this.stage.lives == 1)
        {
          this.transitionIndex = 0;
          this.stepCounter = 0;
          this.state = stateResult;
          this.transitionDone = false;
          this.resultKind = resultFailed;
        }
        else
        {
          // Spare lives are lives - 1, matching the HUD icons, so reaching 1 means the next loss
          // ends the game.
          this.stage.lives -= 1;
          this.stage.respawn();
        }
      }
      else if (this.outro)
      {
        // the plane flies off the top of the screen before the result screen
        if (this.stage.y < screenY - this.stage.box[1])
        {
          this.outro = false;
          this.transitionIndex = 0;
          this.stepCounter = 0;
          this.state = stateResult;
          this.transitionDone = false;
          this.messagePanel.reset();
          
          // Levels 0..3 are played. Clearing levels 0..2 advances the level and sets startMode 2
          // for the next load. Clearing level 3 shows the final victory (resultVictory).
          if (this.level < maxLevel)
          {
            this.resultKind = resultCleared;
            this.level += 1;
            Stage.startMode = 2;
          }
          else
          {
            this.resultKind = resultVictory;
          }
        }
        else {
          this.stage.y -= 7;
        }
      }
      else if (this.clearing)
      {
        // Slides 4 px per tick and clamps at the centre. From x 100 with the centre at 120, it
        // reads 104, 108, 112, 116, 120, and the next tick starts the fly-off.
        if (this.stage.x < screenX + screenW / 2) {
          this.stage.x = Math.min(screenX + screenW / 2, this.stage.x + 4);
        } else if (this.stage.x > screenX + screenW / 2) {
          this.stage.x = Math.max(screenX + screenW / 2, this.stage.x - 4);
        } else {
          this.clearing = false;
          this.outro = true;
        }
      }
      else if (this.bosses != null)
      {
        switch (this.level)
        {
        case 0: 
          // Level 0 needs all three bosses in state 3 at once; the other levels also wait for
          // their single boss's animation to finish.
          if ((this.bosses[0].state == 3) && (this.bosses[1].state == 3) && (this.bosses[2].state == 3))
          {
            // Every pool is emptied so nothing can hit or be hit during the glide and fly-off.
            // keyLatch is reset so a key held now cannot block the next press.
            resetShots();
            resetEnemies();
            resetEffects();
            resetWeapons();
            this.stage.setVelocity(0, 0);
            this.stage.setState(0);
            this.keyLatch = true;
            this.clearing = true;
          }
          break;
        default: 
          if ((this.bosses[0].state == 3) && (this.bosses[0].isAnimationDone()))
          {
            resetShots();
            resetEnemies();
            resetEffects();
            resetWeapons();
            this.stage.setVelocity(0, 0);
            this.stage.setState(0);
            this.keyLatch = true;
            this.clearing = true;
          }
          break;
        }
      }
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }
  
  private void updateStubA() {}
  
  private void updateStubB() {}
  
  private void updateResult()
  {
    if (this.transitionDone)
    {
      // The black rectangle grows for ten ticks to the full screen before the next screen is
      // chosen.
      if (this.transitionIndex < this.transitionRects.length - 1)
      {
        this.transitionIndex += 1;
      } else {
        switch (this.resultKind)
        {
        case resultCleared: 
          // level was already raised in updateGame, so startStage loads the following level with
          // Stage.startMode 2.
          this.soundPlayer.stop();
          startStage();
          break;
        case resultFailed: 
        case resultVictory: 
          // Back to the menu. showLogo is false by now, so the load ends on the main list.
          this.soundPlayer.stop();
          startLoad();
          this.state = stateLoading;
          break;
        default: 
          break;
        }
      }
    } else {
      switch (this.resultKind)
      {
      case resultCleared: 
      case resultVictory: 
        switch (this.stepCounter)
        {
        // At step 22 the panel is reset and the text with the key prompt takes over. Step 23 then
        // holds until handleResultKey sets transitionDone.
        case 22: 
          this.messagePanel.reset();
          this.stepCounter += 1;
          break;
        case 23: 
          break;
        default: 
          this.stepCounter += 1;
          break;
        }
        break;
      case resultFailed: 
        // Without a key prompt, failure counts up to 23 and starts the black rectangle on the next
        // tick.
        if (this.stepCounter <= 22)
        {
          this.stepCounter += 1;
        }
        else
          this.transitionDone = true;
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * The loop runs while threadAlive[0] holds. It repaints every tick even when paused, so the
   * pause prompt stays on screen. With an 80 ms sleep, updates run about 12 times a second, and
   * update time adds to each tick.
   */
  public void run()
  {
    while (this.threadAlive[0])
    {
      if ((!this.paused) && (this.repaintAllowed))
      {
        switch (this.state)
        {
        case stateLogo: 
          updateNone();
          break;
        case stateLoading: 
          updateLoadProgress();
          break;
        case stateMenu: 
          updateMenu();
          break;
        case stateStageLoading: 
          updateToStage();
          break;
        case stateLevelIntro: 
          // While the side menu is open, the intro, play and result screens keep drawing but do
          // not advance.
          if (!inMenu)
            updateLevelIntro();
          break;
        case statePlay: 
          if (!this.paused) {
            // Even levels ask for track "0" and odd levels for track "1".
            this.soundPlayer.play(String.valueOf(this.level % 2));
          }
          if (!inMenu)
            updateGame();
          break;
        case stateBlankA: 
          updateStubA();
          break;
        case stateBlankB: 
          updateStubB();
          break;
        case stateResult: 
          if (!inMenu)
            updateResult();
          break;
        case stateSplash: 
          this.splashTick += 1;
          // The splash lasts 61 ticks, about 4.9 s. clearLogo then frees its images and the
          // loading bar takes over.
          if (this.splashTick > 60)
          {
            this.splashTick = 0;
            this.state = stateLoading;
            this.soundPlayer.stop();
            clearLogo();
          }
          break;
        default: 
          break;
        }
      }
      repaint();
      try
      {
        Thread.sleep(80L);
      }
      catch (InterruptedException e1)
      {
        e1.printStackTrace();
      }
    }
  }
  
  /**
   * The right soft key turns music off and the left one turns it on at full volume. Both start the
   * menu load at once, so it runs during the splash.
   */
  private void handleOptionKey(int key)
  {
    switch (key)
    {
    case ACTION_SOFT_RIGHT: 
      this.soundPlayer.volume = 0;
      this.soundPlayer.enabled = false;
      startLoad();
      this.state = stateSplash;
      break;
    case ACTION_SOFT_LEFT: 
      this.soundPlayer.volume = 100;
      this.soundPlayer.enabled = true;
      this.soundPlayer.play("sound1");
      startLoad();
      this.state = stateSplash;
      break;
    default: 
      break;
    }
  }
  
  private void handleNoneKey(int key) {}
  
  private void handleMenuKey(int key)
  {
    switch (this.menuPhase)
    {
    case phaseTitle: 
      // Key 5 or fire leaves the title for the main list; no other key acts on the title.
      if ((key == KEY_NUM5) || (key == ACTION_FIRE))
      {
        this.menuPhase = phaseMain;
      }
      break;
    case phaseMain: 
      switch (key)
      {
      case ACTION_SOFT_LEFT: 
      case ACTION_FIRE: 
      case KEY_NUM5: 
        // Choosing an item or moving the selection restarts the cursor slide-in.
        resetIntro();
        switch (this.menuSelection)
        {
        case 0: 
          this.menuPhase = phasePlaneSelect;
          resetPlaneAnim(true);
          break;
        case 1: 
          // Continue reads the saved level and plane type. Stage.startMode 1 goes with this path,
          // 0 with a new game and 2 with the next level.
          int[] slot = this.saveData.loadProgress();
          this.level = slot[0];
          Stage.savedPlaneType = slot[1];
          Stage.startMode = 1;
          this.soundPlayer.stop();
          startStage();
          break;
        case 2: 
          this.menuPhase = phaseMoreGames;
          break;
        case 3: 
          this.menuPhase = phaseMusic;
          this.equalizer.setPosition(screenX + screenW / 2, 
            screenY + screenH / 2);
          break;
        case 4: 
          this.menuPhase = phaseHelpList;
          this.cursorIndex = 0;
          break;
        case 5: 
          this.menuPhase = phaseCopyright;
          break;
        case 6: 
          this.menuPhase = phaseExit;
          break;
        default: 
          break;
        }
        break;
      case ACTION_DOWN: 
      case KEY_NUM8: 
        // Down and up move the selection within rows 0 to 6 and restart the cursor slide.
        this.menuSelection = CollisionChecker.clampAdd(this.menuSelection, 1, 6, 0, true);
        resetIntro();
        break;
      case ACTION_UP: 
      case KEY_NUM2: 
        this.menuSelection = CollisionChecker.clampSub(this.menuSelection, 1, 0, 6, true);
        resetIntro();
        break;
      default: 
        break;
      }
      break;
    case phaseMoreGames: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
        this.menuPhase = phaseMain;
        break;
      case ACTION_SOFT_LEFT: 
        this.exiting = true;
        this.soundPlayer.stop();
        this.midlet.openPurchasePage();
        break;
      default: 
        break;
      }
      break;
    case phaseMusic: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
      case ACTION_SOFT_LEFT: 
      case ACTION_FIRE: 
      case KEY_NUM5: 
        this.menuPhase = phaseMain;
        break;
      case ACTION_RIGHT: 
      case KEY_NUM6: 
        // From silence, one step right jumps to 20 and re-enables sound; above that,
        // increaseVolume takes over up to 100.
        if (this.soundPlayer.volume < 100)
          if (this.soundPlayer.volume == 0)
          {
            this.soundPlayer.volume = 20;
            this.soundPlayer.enabled = true;
          }
          else {
            this.soundPlayer.increaseVolume();
          }
        break;
      case ACTION_LEFT: 
      case KEY_NUM4: 
        // At 20, one step left goes to 0 and also stops and disables the player, so 0 means off.
        if (this.soundPlayer.volume > 0)
          if (this.soundPlayer.volume == 20)
          {
            this.soundPlayer.volume = 0;
            this.soundPlayer.stop();
            this.soundPlayer.enabled = false;
          }
          else {
            this.soundPlayer.decreaseVolume();
          }
        break;
      default: 
        break;
      }
      break;
    case phasePlaneSelect: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
        this.menuPhase = phaseMain;
        break;
      case ACTION_SOFT_LEFT: 
      case ACTION_FIRE: 
      case KEY_NUM5: 
        this.menuPhase = phaseBriefingA;
        break;
      case ACTION_DOWN: 
      case ACTION_UP: 
      case KEY_NUM2: 
      case KEY_NUM8: 
        // Any vertical key swaps between the two planes; resetPlaneAnim(false) restarts the panel
        // animation but keeps the new choice.
        this.planeIndex = (this.planeIndex == 0 ? 1 : 0);
        resetPlaneAnim(false);
        break;
      default: 
        break;
      }
      break;
    case phaseHelpList: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
        this.menuPhase = phaseMain;
        break;
      case ACTION_SOFT_LEFT: 
      case ACTION_FIRE: 
      case KEY_NUM5: 
        switch (this.cursorIndex)
        {
        case 0: 
          this.menuPhase = phaseStory;
          break;
        case 1: 
          this.menuPhase = phaseControls;
          break;
        default: 
          break;
        }
        break;
      case ACTION_DOWN: 
      case KEY_NUM8: 
        this.cursorIndex = CollisionChecker.clampAdd(this.cursorIndex, 1, this.menuItems.length - 1, 0, true);
        resetIntro();
        break;
      case ACTION_UP: 
      case KEY_NUM2: 
        this.cursorIndex = CollisionChecker.clampSub(this.cursorIndex, 1, 0, this.menuItems.length - 1, true);
        break;
      default: 
        break;
      }
      break;
    case phaseCopyright: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
        this.menuPhase = phaseMain;
        break;
      case ACTION_DOWN: 
      case KEY_NUM8: 
        // Paging is clamped at both ends instead of wrapping.
        this.copyrightPage += 1;
        if (this.copyrightPage > 3) {
          this.copyrightPage = 3;
        }
        break;
      case ACTION_UP: 
      case KEY_NUM2: 
        this.copyrightPage -= 1;
        if (this.copyrightPage < 1) {
          this.copyrightPage = 1;
        }
        break;
      default: 
        break;
      }
      break;
    case phaseBriefingA: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
        this.menuPhase = phasePlaneSelect;
        break;
      case ACTION_FIRE: 
      case KEY_NUM5: 
        this.menuPhase = phaseBriefingB;
        break;
      default: 
        break;
      }
      break;
    case phaseBriefingB: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
        this.menuPhase = phasePlaneSelect;
        break;
      case ACTION_SOFT_LEFT: 
      case KEY_NUM5: 
        // A new game always starts at level 0 with Stage.startMode 0; the plane comes from
        // planeIndex during the stage load.
        this.level = 0;
        Stage.startMode = 0;
        this.soundPlayer.stop();
        startStage();
        this.firstRun = false;
        break;
      case ACTION_FIRE: 
        // Fire here steps back to the first briefing page, while key 5 and the left soft key start
        // the game.
        this.menuPhase = phaseBriefingA;
        break;
      default: 
        break;
      }
      break;
    case phaseExit: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
        this.exiting = true;
        this.soundPlayer.stop();
        this.midlet.exit();
        break;
      case ACTION_SOFT_LEFT: 
        this.menuPhase = phaseMain;
        break;
      default: 
        break;
      }
      break;
    case phaseExitPurchase: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
        this.exiting = true;
        this.soundPlayer.stop();
        this.midlet.exit();
        break;
      case ACTION_SOFT_LEFT: 
        this.exiting = true;
        this.soundPlayer.stop();
        this.midlet.openPurchasePage();
        this.midlet.exit();
        break;
      default: 
        break;
      }
      break;
    case phaseStory: 
    case phaseControls: 
      switch (key)
      {
      case ACTION_SOFT_RIGHT: 
        // If the page was opened from the in-game side menu, soft right returns to play with the
        // side menu still open. Otherwise it goes back to the help list.
        if (inMenu) {
          this.state = statePlay;
        } else
          this.menuPhase = phaseHelpList;
        break;
      case ACTION_DOWN: 
      case KEY_NUM8: 
        this.textPage = 2;
        break;
      case ACTION_UP: 
      case KEY_NUM2: 
        this.textPage = 1;
        break;
      default: 
        break;
      }
      break;
    default: 
      break;
    }
  }
  
  private void resetIntro()
  {
    this.introActive = true;
    this.introTick = 0;
  }
  
  private void handleLevelKey(int key) {}
  
  private void handleLevelIntroKey(int key) {}
  
  /**
   * Each press is taken only while keyLatch is set, and the key is remembered so its release can
   * re-arm the latch. Outside the side menu, the left soft key opens it and every other key goes
   * to the plane.
   */
  private void handlePlayKey(int key)
  {
    if (this.keyLatch)
    {
      this.keyLatch = false;
      this.heldKey = key;
      if (inMenu)
      {
        switch (this.sideMenuIndex)
        {
        // Volume mode: fire, key 5 or the left soft key return to the list on row 2, and
        // left/right change volume by 20.
        case -1: 
          switch (key)
          {
          case ACTION_SOFT_LEFT: 
          case ACTION_FIRE: 
          case KEY_NUM5: 
            this.sideMenuIndex = 2;
            break;
          case ACTION_RIGHT: 
          case KEY_NUM6: 
            if (this.soundPlayer.volume < 100)
            {
              // Volume moves in steps of 20 between 0 and 100; for example, 60 becomes 80 on the
              // right key.
              this.soundPlayer.volume = CollisionChecker.clampAdd(this.soundPlayer.volume, 20, 100, 0, false);
            }
            break;
          case ACTION_LEFT: 
          case KEY_NUM4: 
            if (this.soundPlayer.volume > 0)
            {
              this.soundPlayer.volume = CollisionChecker.clampSub(this.soundPlayer.volume, 20, 0, 0, false);
            }
            break;
          default: 
            break;
          }
          break;
        default: 
          switch (key)
          {
          // The right soft key acts only while a confirmation is up. Returning to the menu starts
          // the menu load, then clears inMenu, which that load's last step waits for.
          case ACTION_SOFT_RIGHT: 
            if (this.confirmBack)
            {
              this.soundPlayer.stop();
              startLoad();
              this.state = stateLoading;
              inMenu = false;
            }
            if (this.confirmExit)
            {
              this.exiting = true;
              this.soundPlayer.stop();
              this.midlet.exit();
            }
            break;
          case ACTION_SOFT_LEFT: 
            if (this.confirmBack)
            {
              this.confirmBack = false;
            }
            if (this.confirmExit)
            {
              this.confirmExit = false;
            }
            break;
          case ACTION_FIRE: 
          case KEY_NUM5: 
            switch (this.sideMenuIndex) {
            case 0: 
              inMenu = false;
              this.soundPlayer.enabled = true;
              break;
            // The controls page switches state to stateMenu while inMenu stays true, so
            // drawMenuScreen uses its side-menu layout and soft right leads back to statePlay.
            case 1: 
              this.state = stateMenu;
              this.menuPhase = phaseControls;
              break;
            case 2: 
              this.sideMenuIndex = -1;
              this.equalizer.setPosition(screenX + screenW / 2, screenY + screenH / 2);
              break;
            case 3: 
              this.confirmBack = true;
              break;
            case 4: 
              this.confirmExit = true;
              break;
            default: 
              break;
            }
            break;
          case ACTION_DOWN: 
          case KEY_NUM8: 
            this.sideMenuIndex = CollisionChecker.clampAdd(this.sideMenuIndex, 1, 4, 0, true);
            break;
          case ACTION_UP: 
          case KEY_NUM2: 
            this.sideMenuIndex = CollisionChecker.clampSub(this.sideMenuIndex, 1, 0, 4, true);
            break;
          default: 
            break;
          }
          break;
        }
      }
      else if (key == ACTION_SOFT_LEFT)
      {
        // Opening the side menu stops the music, disables sound until row 0 resumes, and
        // highlights row 0.
        this.confirmBack = false;
        inMenu = true;
        this.soundPlayer.stop();
        this.soundPlayer.enabled = false;
        this.sideMenuIndex = 0;
      } else {
        this.stage.onKeyPressed(key);
      }
    }
  }
  
  private void handleBlankAKey(int key) {}
  
  private void handleBlankBKey(int key) {}
  
  private void handleResultKey(int key)
  {
    switch (this.resultKind)
    {
    case resultCleared: 
    case resultVictory: 
      // Only accepted once stepCounter has stopped at 23, when the text with the key prompt is up;
      // failure results need no key.
      if ((this.stepCounter == 23) && ((key == KEY_NUM5) || (key == ACTION_FIRE))) {
        this.transitionDone = true;
      }
      break;
    default: 
      break;
    }
  }
  
  protected void keyPressed(int key)
  {
    // While paused, only key 5 or fire is looked at; it resumes without passing the key on.
    if (this.paused)
    {
      if ((key == KEY_NUM5) || (key == ACTION_FIRE))
      {
        this.paused = false;
      }
      return;
    }
    
    switch (this.state)
    {
    case stateLogo: 
      handleOptionKey(key);
      break;
    case stateLoading: 
      handleNoneKey(key);
      break;
    case stateMenu: 
      handleMenuKey(key);
      break;
    case stateStageLoading: 
      handleLevelKey(key);
      break;
    case stateLevelIntro: 
      handleLevelIntroKey(key);
      break;
    case statePlay: 
      handlePlayKey(key);
      break;
    case stateBlankA: 
      handleBlankAKey(key);
      break;
    case stateBlankB: 
      handleBlankBKey(key);
      break;
    case stateResult: 
      handleResultKey(key);
      break;
    default: 
      break;
    }
  }
  
  private void releaseLogo(int key) {}
  
  private void releaseLoading(int key) {}
  
  /**
   * Re-arms keyLatch on the release of the key handlePlayKey recorded. If a stage exists and the
   * side menu is closed, the plane is told of the release. This covers presses that end while the
   * side menu's controls page runs in stateMenu.
   */
  private void releaseMenu(int key)
  {
    if ((!this.keyLatch) && 
      (key == this.heldKey))
    {
      this.keyLatch = true;
      if ((!inMenu) && (this.stage != null)) {
        this.stage.onKeyReleased(key);
      }
    }
  }
  
  private void releaseStageLoading(int key) {}
  
  private void releaseLevelIntro(int key)
  {
    if ((!this.keyLatch) && 
      (key == this.heldKey)) {
      this.keyLatch = true;
    }
  }
  
  /**
   * Re-arms the latch for the remembered key; the plane hears the release only when the side menu
   * is closed.
   */
  private void releasePlay(int key)
  {
    if ((!this.keyLatch) && 
      (key == this.heldKey))
    {
      this.keyLatch = true;
      if (!inMenu) {
        this.stage.onKeyReleased(key);
      }
    }
  }
  
  private void releaseBlankA(int key) {}
  
  private void releaseBlankB(int key) {}
  
  private void releaseResult(int key)
  {
    if ((!this.keyLatch) && 
      (key == this.heldKey)) {
      this.keyLatch = true;
    }
  }
  
  protected void keyReleased(int key)
  {
    switch (this.state)
    {
    case stateLogo: 
      releaseLogo(key);
      break;
    case stateLoading: 
      releaseLoading(key);
      break;
    case stateMenu: 
      releaseMenu(key);
      break;
    case stateStageLoading: 
      releaseStageLoading(key);
      break;
    case stateLevelIntro: 
      releaseLevelIntro(key);
      break;
    case statePlay: 
      releasePlay(key);
      break;
    case stateBlankA: 
      releaseBlankA(key);
      break;
    case stateBlankB: 
      releaseBlankB(key);
      break;
    case stateResult: 
      releaseResult(key);
      break;
    default: 
      break;
    }
  }
  
  protected void showNotify() {}
  
  /**
   * Losing the display pauses the game and stops the music. Clearing the latch and heldKey means a
   * key held at that moment cannot block input after the return.
   */
  protected void hideNotify()
  {
    super.hideNotify();
    this.paused = true;
    this.keyLatch = true;
    this.heldKey = -1;
    this.soundPlayer.stop();
  }
  
  /**
   * The alive flag is set before the thread starts, so run() finds its loop condition true on the
   * first check.
   */
  private void startThread(Thread[] threads, int index, Runnable task)
  {
    this.threadAlive[index] = true;
    threads[index] = new Thread(task);
    threads[index].start();
  }
  
  /**
   * Runs 25 slide steps. Meanwhile introTimer cycles 20 to 14 to pick the frame; after that the
   * cursor settles and its frame loop restarts at 28.
   */
  private void advanceIntro() {
    if (this.introTick < introLength)
    {
      this.introTick += 1;
      this.introTimer -= 1;
      if (this.introTimer == 13) {
        this.introTimer = introTimerStart;
      }
    }
    else {
      this.introActive = false;
      this.introOffset = settleFrameMax;
    }
  }
  
  /**
   * The clip is sized to one cell and the whole sheet is drawn shifted back by the cell's origin,
   * so only that cell appears. Its left edge is 187 - 5*introTick minus half the cell width.
   */
  private void drawIntroCursor(Graphics graphics)
  {
    graphics.setClip(187 - 5 * this.introTick - this.cellRects[(this.introTimer - cellBase)][2] / 2 + this.introShift[(this.introTimer - cellBase)][0], 
      this.rowY[this.menuSelection] - this.cellRects[(this.introTimer - cellBase)][3] / 2 + this.introShift[(this.introTimer - cellBase)][1], 
      this.cellRects[(this.introTimer - cellBase)][2], this.cellRects[(this.introTimer - cellBase)][3]);
    
    graphics.drawImage(this.menuImages[1], 187 - 5 * this.introTick - this.cellRects[(this.introTimer - cellBase)][2] / 2 + this.introShift[(this.introTimer - cellBase)][0] - this.cellRects[(this.introTimer - cellBase)][0], 
      this.rowY[this.menuSelection] - this.cellRects[(this.introTimer - cellBase)][3] / 2 + this.introShift[(this.introTimer - cellBase)][1] - this.cellRects[(this.introTimer - cellBase)][1], 0);
  }
  
  private void drawIntroCursorRight(Graphics graphics)
  {
    // Same cell-cutting as the slide-in, but at a fixed x of 50 plus the settled frame's offset
    // from introDelta.
    graphics.setClip(50 + this.introDelta[(this.introOffset - settleFrameMin)][0], this.rowY[this.menuSelection] - 8 + this.introDelta[(this.introOffset - settleFrameMin)][1], this.cellRects[(this.introOffset - cellBase)][2], this.cellRects[(this.introOffset - cellBase)][3]);
    
    graphics.drawImage(this.menuImages[1], 50 + this.introDelta[(this.introOffset - settleFrameMin)][0] - this.cellRects[(this.introOffset - cellBase)][0], this.rowY[this.menuSelection] - 8 + this.introDelta[(this.introOffset - settleFrameMin)][1] - this.cellRects[(this.introOffset - cellBase)][1], 0);
  }
  
  /**
   * introOffset steps within 21 to 28 only when cursorRow comes back to stageCount, so cursorRow
   * sets how many ticks each settled frame lasts.
   */
  private void updateIntroCursor()
  {
    this.cursorRow = CollisionChecker.clampAdd(this.cursorRow, 1, this.stageCount, 0, true);
    if (this.cursorRow == this.stageCount) {
      this.introOffset = CollisionChecker.clampSub(this.introOffset, 1, settleFrameMin, settleFrameMax, true);
    }
  }
  
  /**
   * Draws the selection panel and also advances its animation counters (planeFrame, planeTick,
   * planeStep), so the animation moves once per painted frame.
   */
  private void drawPlaneSelect(Graphics graphics)
  {
    graphics.setColor(22861);
    // A background grid of 16 horizontal and 18 vertical lines, 10 px apart.
    for (int i = 0; i < 16; i++) {
      graphics.drawLine(2 + this.planeX, 2 + i * 10 + this.planeY, 
        2 + this.planeX + 170, 2 + i * 10 + this.planeY);
    }
    for (int i = 0; i < 18; i++) {
      graphics.drawLine(2 + this.planeX + i * 10, 3 + this.planeY, 
        2 + this.planeX + i * 10, 152 + this.planeY);
    }
    
    switch (this.planeIndex)
    {
    case 0: 
      graphics.drawImage(this.selImages[0], 5 + this.planeX, 5 + this.planeY, 0);
      graphics.drawImage(this.selImages[3], 83 + this.planeX, 52 + this.planeY, 0);
      graphics.drawImage(this.selImages[9], 127 + this.planeX, 168 + this.planeY + 6, 0);
      graphics.drawImage(this.selImages[8], 127 + this.planeX, 183 + this.planeY + 6, 0);
      break;
    case 1: 
      graphics.drawImage(this.selImages[1], 5 + this.planeX, 5 + this.planeY, 0);
      graphics.drawImage(this.selImages[2], 83 + this.planeX, 52 + this.planeY, 0);
      graphics.drawImage(this.selImages[7], 127 + this.planeX, 168 + this.planeY + 6, 0);
      graphics.drawImage(this.selImages[10], 127 + this.planeX, 183 + this.planeY + 6, 0);
      break;
    default: 
      break;
    }
    
    graphics.drawImage(this.selImages[4], 2 + this.planeX, 90 + this.planeY, 0);
    graphics.drawImage(this.selImages[5], 0 + this.planeX, 157 + this.planeY, 0);
    
    // Clipped to the 176 by 208 panel so the sliding image stays hidden until it enters from the
    // right edge.
    graphics.setClip(this.planeX, this.planeY, 176, 208);
    graphics.drawImage(this.selImages[6], 
      176 - this.planeOffsets[this.planeFrame] + this.planeX, 
      22 + this.planeY, 0);
    setClipToScreen(graphics);
    
    // The slide takes one frame per planeOffsets entry; the plane's extra labels appear only after
    // the last one.
    if (this.planeFrame < this.planeOffsets.length - 1) {
      this.planeFrame += 1;
    } else {
      switch (this.planeIndex)
      {
      case 0: 
        graphics.drawImage(this.selImages[15], 112 + this.planeX, 24 + this.planeY, 0);
        graphics.drawImage(this.selImages[16], 132 + this.planeX, 24 + this.planeY, 0);
        break;
      case 1: 
        graphics.drawImage(this.selImages[17], 112 + this.planeX, 24 + this.planeY, 0);
        graphics.drawImage(this.selImages[18], 132 + this.planeX, 24 + this.planeY, 0);
        break;
      default: 
        break;
      }
    }
    
    // For the first 10 frames, even and odd ticks alternate two image pairs; after that each
    // plane's own loop runs.
    if (this.planeTick < 10) {
      switch (this.planeTick)
      {
      case 0: 
      case 2: 
      case 4: 
      case 6: 
      case 8: 
        graphics.drawImage(this.selImages[14], 19 + this.planeX, 95 + this.planeY, 0);
        graphics.drawImage(this.selImages[12], 43 + this.planeX, 97 + this.planeY, 0);
        break;
      case 1: 
      case 3: 
      case 5: 
      case 7: 
      case 9: 
        graphics.drawImage(this.selImages[13], 19 + this.planeX, 96 + this.planeY, 0);
        graphics.drawImage(this.selImages[11], 43 + this.planeX, 95 + this.planeY, 0);
        break;
      default: 
        break;
      }
      this.planeTick += 1;
    } else {
      switch (this.planeIndex)
      {
      case 0: 
        switch (this.planeStep)
        {
        case 0: 
        case 1: 
          graphics.drawImage(this.selImages[24], 32 + this.planeX, 97 + this.planeY, 0);
          graphics.drawImage(this.selImages[24], 32 + this.planeX, 112 + this.planeY, 0);
          break;
        case 2: 
        case 3: 
          graphics.drawImage(this.selImages[25], 32 + this.planeX, 97 + this.planeY, 0);
          graphics.drawImage(this.selImages[25], 32 + this.planeX, 112 + this.planeY, 0);
          break;
        case 4: 
        case 5: 
          graphics.drawImage(this.selImages[26], 32 + this.planeX, 97 + this.planeY, 0);
          graphics.drawImage(this.selImages[26], 32 + this.planeX, 112 + this.planeY, 0);
          break;
        default: 
          break;
        }
        // Plane 0 loops steps 0 to 5, changing image every two frames.
        this.planeStep = (this.planeStep == 5 ? 0 : this.planeStep + 1);
        graphics.drawImage(this.selImages[19], 25 + this.planeX, 127 + this.planeY, 0);
        graphics.drawImage(this.selImages[27], 8 + this.planeX, 168 + this.planeY + 6, 0);
        break;
      case 1: 
        switch (this.planeStep)
        {
        case 0: 
        case 1: 
          graphics.drawImage(this.selImages[21], 28 + this.planeX, 118 + this.planeY, 0);
          graphics.drawImage(this.selImages[22], 34 + this.planeX, 118 + this.planeY, 0);
          graphics.drawImage(this.selImages[23], 40 + this.planeX, 118 + this.planeY, 0);
          break;
        case 2: 
        case 3: 
          graphics.drawImage(this.selImages[21], 24 + this.planeX, 112 + this.planeY, 0);
          graphics.drawImage(this.selImages[22], 34 + this.planeX, 112 + this.planeY, 0);
          graphics.drawImage(this.selImages[23], 44 + this.planeX, 112 + this.planeY, 0);
          break;
        case 4: 
        case 5: 
          graphics.drawImage(this.selImages[21], 20 + this.planeX, 105 + this.planeY, 0);
          graphics.drawImage(this.selImages[22], 34 + this.planeX, 105 + this.planeY, 0);
          graphics.drawImage(this.selImages[23], 48 + this.planeX, 105 + this.planeY, 0);
          break;
        case 6: 
        case 7: 
          graphics.drawImage(this.selImages[21], 16 + this.planeX, 97 + this.planeY, 0);
          graphics.drawImage(this.selImages[22], 34 + this.planeX, 97 + this.planeY, 0);
          graphics.drawImage(this.selImages[23], 52 + this.planeX, 97 + this.planeY, 0);
          
          graphics.drawImage(this.selImages[21], 28 + this.planeX, 118 + this.planeY, 0);
          graphics.drawImage(this.selImages[22], 34 + this.planeX, 118 + this.planeY, 0);
          graphics.drawImage(this.selImages[23], 40 + this.planeX, 118 + this.planeY, 0);
          break;
        default: 
          break;
        }
        // Plane 1 loops back from step 7 to 2, so steps 0 and 1 play only once after each reset.
        this.planeStep = (this.planeStep == 7 ? 2 : this.planeStep + 1);
        graphics.drawImage(this.selImages[20], 25 + this.planeX, 123 + this.planeY, 0);
        graphics.drawImage(this.selImages[28], 8 + this.planeX, 168 + this.planeY + 6, 0);
        break;
      default: 
        break;
      }
    }
  }
  
  private void loadSelPlaneImages()
  {
    // The old array is released before the new one is filled, so its images can be collected
    // during the load.
    this.selImages = null;
    this.selImages = new Image[29];
    this.imageLoader.loadImages(this.selImages, "/SelPlane.c", 0, this.selImages.length);
  }
  
  /**
   * Passing true also selects plane 0; passing false keeps the current choice and only restarts
   * the animation.
   */
  private void resetPlaneAnim(boolean reset)
  {
    if (reset) {
      this.planeIndex = 0;
    }
    this.planeFrame = 0;
    this.planeStep = 0;
    this.planeTick = 0;
  }
  
  /**
   * Clears every slot whether or not it was active.
   */
  private void resetEffects()
  {
    for (int i = 0; i < this.effects.length; i++) {
      this.effects[i].active = false;
      this.effects[i].reset();
    }
  }
  
  private void resetWeapons()
  {
    for (int i = 0; i < this.weapons.length; i++) {
      this.weapons[i].active = false;
      this.weapons[i].reset();
    }
  }
  
  /**
   * The first call creates the Stage and loads its mission, plane and icon images; later calls
   * keep them and only clear the weapon and effect pools. Either way, stage.init receives the
   * plane id.
   */
  private void loadStageData(int stageId)
  {
    if (this.stage == null)
    {
      this.stage = new Stage();
      this.missionImages = new Image[5];
      this.imageLoader.loadImages(this.missionImages, "/Mission.c", 0, 5);
      this.planeImages = new Image[4];
      this.imageLoader.loadImages(this.planeImages, "/Plane.c", 0, 4);
      this.planeIconImages = new Image[3];
      this.imageLoader.loadImages(this.planeIconImages, "/PlaneIcon.c", 0, 3);
    } else {
      resetWeapons();
      resetEffects();
    }
    this.stage.init(stageId);
  }
  
  /**
   * Drops the stage and its images so the next stage load builds them again.
   */
  private void unloadStage()
  {
    this.stage = null;
    resetEffects();
    resetWeapons();
    this.missionImages = null;
    this.planeImages = null;
    this.planeIconImages = null;
  }
  
  private void resetEnemies()
  {
    for (int i = 0; i < this.enemies.length; i++) {
      this.enemies[i].visible = false;
      this.enemies[i].reset();
    }
  }
  
  /**
   * Loads the resources of the current level: spawn counters restart, enemy images, map images and
   * spawn rows are reloaded for the level, and a new Background is built. Bullet images and enemy
   * tables are loaded only when missing.
   */
  private void loadStageSprites()
  {
    this.spawnCount = 0;
    this.spawnIndex = 0;
    if (this.enemyTables == null)
    {
      this.enemyTables = new SpriteTables();
      this.bulletImages = new Image[1];
      this.imageLoader.loadImages(this.bulletImages, "/Bullet.c", 0, 1);
    }
    else {
      resetEnemies();
    }
    this.bosses = null;
    this.npcImages = null;
    this.npcImages = new Image[8];
    switch (this.level)
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
      this.imageLoader.loadImages(this.npcImages, "/Npc.c", 0, 8);
      break;
    default: 
      break;
    }
    
    this.mapImages = null;
    switch (this.level)
    {
    case 0: 
      this.mapImages = new Image[8];
      break;
    case 1: 
    case 2: 
    case 3: 
      // Levels 1 to 3 use five map images, while level 0 uses eight.
      this.mapImages = new Image[5];
      break;
    default: 
      break;
    }
    
    // For example, level 2 reads "/BossMap2.c" and "/GateNpc2.c".
    this.imageLoader.loadImages(this.mapImages, "/BossMap" + this.level + ".c", 0, 
      this.mapImages.length);
    this.gateNpcData = null;
    try
    {
      this.gateNpcData = this.imageLoader.getGrid("/GateNpc" + this.level + ".c", 1);
    }
    catch (Exception e1) {}
    // The spawn limit is the number of rows read for the level.
    this.spawnTotal = this.gateNpcData.length;
    this.background = null;
    this.background = new Background();
    this.background.init(this.level);
  }
  
  private void resetShots()
  {
    for (int i = 0; i < this.shots.length; i++) {
      this.shots[i].active = false;
      this.shots[i].reset();
    }
  }
  
  private void unloadAll()
  {
    resetEnemies();
    resetShots();
    this.bosses = null;
    this.enemyTables = null;
    this.bossData = null;
    this.gateNpcData = null;
    this.mapImages = null;
    this.bulletImages = null;
    this.npcImages = null;
  }
  
  private void drawBosses(Graphics graphics)
  {
    if (this.bosses != null) {
      for (int i = 0; i < this.bosses.length; i++) {
        // All bosses draw from the level's first map image plus shared explosion and base images.
        this.bosses[i].draw(graphics, this.mapImages[0], null, 
          this.exploreImages[3], this.baseImages[1], 
          this.baseImages[2]);
      }
    }
  }
  
  private void drawEnemies(Graphics graphics) {
    for (int i = 0; i < this.enemies.length; i++) {
      if (this.enemies[i].visible) {
        // The enemy's type picks its image from the level's NPC set.
        this.enemies[i].draw(graphics, this.npcImages[this.enemies[i].type], this.baseImages[1], this.exploreImages, this.baseImages[0]);
      }
    }
  }
  
  private void drawShots(Graphics graphics) {
    for (int i = 0; i < this.shots.length; i++) {
      if (this.shots[i].active) {
        this.shots[i].draw(graphics, this.bulletImages[0]);
      }
    }
  }
  
  void drawWeapons(Graphics graphics) {
    for (int i = 0; i < this.weapons.length; i++) {
      if (this.weapons[i].active) {
        this.weapons[i].draw(graphics, this.missionImages);
      }
    }
  }
  
  /**
   * The FrameData is needed only while the bosses initialise and is dropped afterwards. Level 0 has
   * three bosses using layouts 0..2, and levels 1..3 use one boss each with layouts 3..5.
   */
  private void spawnBosses()
  {
    this.bossData = null;
    this.bossData = new FrameData();
    this.bosses = null;
    switch (this.level)
    {
    case 0: 
      this.bosses = new Actor[] { new Actor(), new Actor(), new Actor() };
      this.bosses[0].load(this.bossData, 0);
      this.bosses[1].load(this.bossData, 1);
      this.bosses[2].load(this.bossData, 2);
      break;
    case 1: 
      this.bosses = new Actor[] { new Actor() };
      this.bosses[0].load(this.bossData, 3);
      break;
    case 2: 
      this.bosses = new Actor[] { new Actor() };
      this.bosses[0].load(this.bossData, 4);
      break;
    case 3: 
      this.bosses = new Actor[] { new Actor() };
      this.bosses[0].load(this.bossData, 5);
      break;
    default: 
      break;
    }
    
    this.bossData = null;
  }
  
  // each row of the gate data starts with the tick at which that enemy appears
  private void spawnEnemies()
  {
    this.spawnCount += 1;
    if (this.spawnIndex < this.spawnTotal) {
      // Rows must be sorted by tick. Every row whose tick equals the current count spawns on this
      // tick, but a row with an earlier tick holds up all rows after it. With rows at ticks 5, 5
      // and 9, two enemies appear on tick 5 and one on tick 9.
      for (int i = this.spawnIndex; (i < this.gateNpcData.length) && 
          (this.gateNpcData[i][0] == this.spawnCount); i++) {
        this.spawnIndex += 1;
        // The first free enemy slot takes the row. If every slot is in use, the row is still
        // counted as read and its enemy never appears.
        for (int j = 0; j < this.enemies.length; j++) {
          if (!this.enemies[j].visible) {
            this.enemies[j].visible = true;
            this.enemies[j].init(this.gateNpcData[i], this.enemyTables, i);
            break;
          }
        }
      }
    }
  }
  
  /**
   * Each enemy shot touching the plane costs its damage and is used up. The new energy sets the
   * plane's state: below 0 gives 3, below 90 gives 2, otherwise 1. For example, 95 minus 10 is 85,
   * which gives state 2.
   */
  private void shotsHitPlayer()
  {
    // No shot damage once energy is negative, or while the plane's state is 4.
    if ((this.stage.energy >= 0) && (this.stage.state != 4))
    {
      for (int i = 0; i < this.shots.length; i++)
      {
        if ((this.shots[i].active) && (CollisionChecker.overlapsRect(this.shots[i].x, this.shots[i].y, this.shots[i].box, this.stage.x, this.stage.y, this.stage.hitBox)))
        {
          this.stage.energy -= this.shots[i].damage;
          if (this.stage.energy < 0)
            this.stage.setState(3);
          else if (this.stage.energy < 90)
            this.stage.setState(2);
          else {
            this.stage.setState(1);
          }
          this.shots[i].active = false;
          this.shots[i].reset();
        }
      }
    }
  }
  
  /**
   * Each pick-up the plane touches is applied and freed. Kind 0 adds 10 energy up to 179, kinds 1
   * and 2 pick the sub-weapon, kind 3 adds a bomb, and kind 4 raises the weapon level up to 3 or
   * else adds 100 points.
   */
  private void collectItems()
  {
    for (int i = 0; i < this.effects.length; i++)
    {
      if ((this.effects[i].active) && (CollisionChecker.overlapsRect(this.effects[i].x, this.effects[i].y, this.effects[i].box, this.stage.x, this.stage.y, this.stage.hitBox)))
      {
        switch (this.effects[i].kind)
        {
        case 0: 
          this.stage.energy = Math.min(this.stage.energy + 10, 179);
          break;
        case 1: 
          this.stage.subWeapon = 0;
          break;
        case 2: 
          this.stage.subWeapon = 1;
          break;
        case 3: 
          this.stage.bombCount += 1;
          break;
        case 4: 
          if (this.stage.weaponLevel < 3) {
            this.stage.weaponLevel += 1;
          } else {
            Stage.score += 100;
          }
          break;
        default: 
          break;
        }
        this.effects[i].active = false;
        this.effects[i].reset();
      }
    }
  }
  
  /**
   * Touching a live enemy destroys it and costs the plane 10 energy, using the same energy
   * thresholds as shotsHitPlayer.
   */
  private void enemiesHitPlayer()
  {
    // Only enemies still alive count, so a dying enemy cannot hit twice. Collisions stop once
    // energy is 0 or less.
    if (this.stage.energy > 0) {
      for (int i = 0; i < this.enemies.length; i++)
      {
        if ((this.enemies[i].visible) && (this.enemies[i].health > 0) && (CollisionChecker.overlapsRect(this.enemies[i].x, this.enemies[i].y, this.enemies[i].box, this.stage.x, this.stage.y, this.stage.hitBox)))
        {
          this.enemies[i].setState(3);
          this.enemies[i].health = 0;
          this.stage.energy -= 10;
          if (this.stage.energy < 0) {
            this.stage.setState(3);
          } else if (this.stage.energy < 90) {
            this.stage.setState(2);
          } else
            this.stage.setState(1);
        }
      }
    }
  }
  
  private void updateShots()
  {
    // While frozen, enemy shots neither move nor expire.
    if (!Stage.frozen) {
      for (int i = 0; i < this.shots.length; i++) {
        if (this.shots[i].active) {
          // An update() result of 0 keeps the shot moving and 1 frees its slot.
          switch (this.shots[i].update())
          {
          case 0: 
            switch (this.shots[i].homingMode)
            {
            case 1: 
              // homing shots re-aim at the plane once after 15 ticks
              this.shots[i].homingTimer += 1;
              if (this.shots[i].homingTimer == 15)
              {
                // computeDirection leaves its result in the static stepX and stepY, which must be
                // read before the next call overwrites them.
                CollisionChecker.computeDirection(this.shots[i].x, this.shots[i].y, 
                  this.stage.x, this.stage.y, 3);
                this.shots[i].setVelocity(CollisionChecker.stepX, 
                  CollisionChecker.stepY);
                this.shots[i].homingMode = 0;
              }
              break;
            default: 
              break;
            }
            this.shots[i].move();
            break;
          case 1: 
            this.shots[i].active = false;
            this.shots[i].reset();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  private void updateBosses() {
    if (this.bosses != null) {
      for (int i = 0; i < this.bosses.length; i++)
        this.bosses[i].update();
    }
  }
  
  /**
   * Bosses fire on fixed ticks of their own timer, and only while their hits are above 0. Nothing
   * fires while the stage is frozen.
   */
  private void fireBossWeapons() {
    if ((this.bosses != null) && (!Stage.frozen)) {
      switch (this.level)
      {
      case 0: 
        // Level 0 boss 0 fires straight triples on six ticks below 40 and fans with horizontal
        // speeds -1, 0 and 1 on six later ticks. Boss 2 follows the same plan 10 ticks later.
        if (this.bosses[0].hits > 0)
          if (this.bosses[0].timer < 40) {
            switch (this.bosses[0].timer)
            {
            case 5: 
            case 7: 
            case 9: 
            case 25: 
            case 27: 
            case 29: 
              fireBossShot(this.bosses[0], 0, 0, 0, 3);
              fireBossShot(this.bosses[0], 1, 0, 0, 3);
              fireBossShot(this.bosses[0], 2, 0, 0, 3);
              break;
            default: 
              break;
            }
          } else {
            switch (this.bosses[0].timer)
            {
            case 65: 
            case 67: 
            case 69: 
            case 85: 
            case 87: 
            case 89: 
              fireBossShot(this.bosses[0], 0, 0, -1, 3);
              fireBossShot(this.bosses[0], 1, 0, 0, 3);
              fireBossShot(this.bosses[0], 2, 0, 1, 3);
              break;
            default: 
              break;
            }
          }
        // Level 0 boss 1 fires an aimed pair once before tick 40, using mode 2, and once after,
        // using mode 1.
        if (this.bosses[1].hits > 0)
          if (this.bosses[1].timer < 40) {
            switch (this.bosses[1].timer)
            {
            case 24: 
              fireBossShot(this.bosses[1], 0, 2, 3, 0);
              fireBossShot(this.bosses[1], 1, 2, 3, 0);
              break;
            default: 
              break;
            }
          } else {
            switch (this.bosses[1].timer)
            {
            case 70: 
              fireBossShot(this.bosses[1], 0, 1, 3, 0);
              fireBossShot(this.bosses[1], 1, 1, 3, 0);
              break;
            default: 
              break;
            }
          }
        if (this.bosses[2].hits > 0)
          if (this.bosses[2].timer < 40) {
            switch (this.bosses[2].timer)
            {
            case 15: 
            case 17: 
            case 19: 
            case 35: 
            case 37: 
            case 39: 
              fireBossShot(this.bosses[2], 0, 0, 0, 3);
              fireBossShot(this.bosses[2], 1, 0, 0, 3);
              fireBossShot(this.bosses[2], 2, 0, 0, 3);
              break;
            default: 
              break;
            }
          } else {
            switch (this.bosses[2].timer)
            {
            case 75: 
            case 77: 
            case 79: 
            case 95: 
            case 97: 
            case 99: 
              fireBossShot(this.bosses[2], 0, 0, -1, 3);
              fireBossShot(this.bosses[2], 1, 0, 0, 3);
              fireBossShot(this.bosses[2], 2, 0, 1, 3);
              break;
            default: 
              break;
            }
          }
        break;
      case 1: 
        // Level 1 changes plan once the boss's hits fall below 500. From then on it fires aimed
        // pairs every 8 ticks and an extra aimed shot on ticks 5, 30, 55 and 80.
        if (this.bosses[0].hits > 0) {
          if (this.bosses[0].hits < 500) {
            if (this.bosses[0].timer % 8 == 0) {
              fireBossShot(this.bosses[0], 0, 1, 3, 0);
              fireBossShot(this.bosses[0], 1, 1, 3, 0);
            }
            if (this.bosses[0].timer % 5 == 0) {
              switch (this.bosses[0].timer)
              {
              case 5: 
              case 30: 
              case 55: 
              case 80: 
                fireBossShot(this.bosses[0], 2, 2, 3, 0);
                break;
              default: 
                break;
              }
            }
          }
          else if (this.bosses[0].timer < 40) {
            // While hits are 500 or more, level 1 fires straight pairs from fire points 3 and 4
            // and aimed pairs every 8 ticks below 40, then a straight pair every 4 ticks from 40
            // to 100.
            switch (this.bosses[0].timer)
            {
            case 1: 
            case 5: 
            case 9: 
            case 31: 
            case 35: 
            case 39: 
              fireBossShot(this.bosses[0], 3, 0, 0, 3);
              fireBossShot(this.bosses[0], 4, 0, 0, 3);
              break;
            case 8: 
            case 16: 
            case 24: 
            case 32: 
              fireBossShot(this.bosses[0], 0, 1, 3, 0);
              fireBossShot(this.bosses[0], 1, 1, 3, 0);
              break;
            default: 
              break;
            }
          } else {
            switch (this.bosses[0].timer)
            {
            case 40: 
            case 44: 
            case 48: 
            case 52: 
            case 56: 
            case 60: 
            case 64: 
            case 68: 
            case 72: 
            case 76: 
            case 80: 
            case 84: 
            case 88: 
            case 92: 
            case 96: 
            case 100: 
              fireBossShot(this.bosses[0], 0, 0, 0, 3);
              fireBossShot(this.bosses[0], 1, 0, 0, 3);
              break;
            case 61: 
            case 65: 
            case 69: 
            case 91: 
            case 95: 
            case 99: 
              fireBossShot(this.bosses[0], 3, 0, 0, 3);
              fireBossShot(this.bosses[0], 4, 0, 0, 3);
              break;
            default: 
              break;
            }
          }
        }
        break;
      case 2: 
        // Level 2 uses one plan for the whole fight: six aimed shots, straight pairs, single aimed
        // shots and a nine-shot burst.
        if (this.bosses[0].hits > 0) {
          switch (this.bosses[0].timer)
          {
          case 1: 
          case 4: 
          case 7: 
          case 31: 
          case 34: 
          case 37: 
            fireBossShot(this.bosses[0], 0, 1, 3, 0);
            fireBossShot(this.bosses[0], 1, 1, 3, 0);
            fireBossShot(this.bosses[0], 2, 1, 3, 0);
            fireBossShot(this.bosses[0], 3, 1, 3, 0);
            fireBossShot(this.bosses[0], 4, 1, 3, 0);
            fireBossShot(this.bosses[0], 5, 1, 3, 0);
            break;
          case 16: 
          case 18: 
          case 20: 
            fireBossShot(this.bosses[0], 6, 0, 0, 4);
            fireBossShot(this.bosses[0], 7, 0, 0, 4);
            break;
          case 46: 
          case 48: 
          case 50: 
            fireBossShot(this.bosses[0], 8, 2, 4, 0);
            break;
          // The burst sends shots at speed 4 up-left, left, down-left, up-right, right,
          // down-right, and straight down from three fire points.
          case 81: 
          case 85: 
          case 89: 
          case 93: 
            fireBossShot(this.bosses[0], 0, 0, -4, -4);
            fireBossShot(this.bosses[0], 1, 0, -4, 0);
            fireBossShot(this.bosses[0], 2, 0, -4, 4);
            fireBossShot(this.bosses[0], 3, 0, 4, -4);
            fireBossShot(this.bosses[0], 4, 0, 4, 0);
            fireBossShot(this.bosses[0], 5, 0, 4, 4);
            fireBossShot(this.bosses[0], 6, 0, 0, 4);
            fireBossShot(this.bosses[0], 7, 0, 0, 4);
            fireBossShot(this.bosses[0], 8, 0, 0, 4);
            break;
          default: 
            break;
          }
        }
        break;
      case 3: 
        if (this.bosses[0].hits > 0)
          if (this.bosses[0].hits < 500) {
            switch (this.bosses[0].timer)
            {
            case 0: 
            case 10: 
            case 20: 
              fireBossShot(this.bosses[0], 1, 0, 0, 3);
              fireBossShot(this.bosses[0], 4, 0, 0, 3);
              break;
            case 40: 
            case 45: 
            case 50: 
              fireBossShot(this.bosses[0], 0, 1, 3, 0);
              fireBossShot(this.bosses[0], 5, 1, 3, 0);
              // these ticks also fire the pair of spread shots below
            case 80: 
            case 82: 
              fireBossShot(this.bosses[0], 2, 2, 3, 0);
              fireBossShot(this.bosses[0], 3, 2, 3, 0);
              break;
            default: 
              break;
            }
          }
          else if (this.bosses[0].timer < 40) {
            switch (this.bosses[0].timer)
            {
            case 4: 
            case 7: 
              fireBossShot(this.bosses[0], 0, 0, 0, 3);
              fireBossShot(this.bosses[0], 2, 0, 0, 3);
              fireBossShot(this.bosses[0], 3, 0, 0, 3);
              fireBossShot(this.bosses[0], 5, 0, 0, 3);
              break;
            case 20: 
              fireBossShot(this.bosses[0], 0, 1, 3, 0);
              break;
            case 25: 
              fireBossShot(this.bosses[0], 2, 1, 3, 0);
              break;
            case 30: 
              fireBossShot(this.bosses[0], 4, 1, 3, 0);
              break;
            case 35: 
              fireBossShot(this.bosses[0], 5, 1, 3, 0);
              break;
            default: 
              break;
            }
          } else {
            switch (this.bosses[0].timer)
            {
            case 56: 
            case 60: 
            case 84: 
            case 88: 
              fireBossShot(this.bosses[0], 0, 0, 0, 3);
              fireBossShot(this.bosses[0], 5, 0, 0, 3);
              fireBossShot(this.bosses[0], 2, 0, 0, 3);
              fireBossShot(this.bosses[0], 3, 0, 0, 3);
              break;
            default: 
              break;
            }
          }
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Returns the first inactive shot or -1 when all are in use; every caller skips firing on -1.
   */
  private int findFreeShot()
  {
    for (int i = 0; i < this.shots.length; i++) {
      if (!this.shots[i].active)
        return i;
    }
    return -1;
  }
  
  // mode 0 fires straight with (dx, dy); modes 1 and 2 aim at the plane with speed dx
  private void fireBossShot(Actor boss, int partIndex, int mode, int dx, int dy) {
    // Shots start at the boss position plus the chosen fire point. Mode 0 uses (dx, dy) as its
    // velocity, and the aimed modes pass different settings to init.
    this.shotIndex = findFreeShot();
    if (this.shotIndex > -1)
      switch (mode) {
      case 0: 
        this.shots[this.shotIndex].active = true;
        this.shots[this.shotIndex].init(
          boss.x + boss.firePoints[partIndex][0], 
          boss.y + boss.firePoints[partIndex][1], 0, 0, 0);
        
        this.shots[this.shotIndex].setVelocity(dx, dy);
        break;
      case 1: 
        this.shots[this.shotIndex].active = true;
        this.shots[this.shotIndex].init(
          boss.x + boss.firePoints[partIndex][0], 
          boss.y + boss.firePoints[partIndex][1], 0, 1, 0);
        
        CollisionChecker.computeDirection(
          this.shots[this.shotIndex].x, 
          this.shots[this.shotIndex].y, 
          this.stage.x, 
          this.stage.y, dx);
        this.shots[this.shotIndex].setVelocity(
          CollisionChecker.stepX, 
          CollisionChecker.stepY);
        break;
      case 2: 
        this.shots[this.shotIndex].active = true;
        this.shots[this.shotIndex].init(
          boss.x + boss.firePoints[partIndex][0], 
          boss.y + boss.firePoints[partIndex][1], 0, 2, 1);
        
        CollisionChecker.computeDirection(
          this.shots[this.shotIndex].x, 
          this.shots[this.shotIndex].y, 
          this.stage.x, 
          this.stage.y, dx);
        this.shots[this.shotIndex].setVelocity(
          CollisionChecker.stepX, 
          CollisionChecker.stepY);
        break;
      default: 
        break;
      }
  }
  
  /**
   * The first free slot takes the item; with every slot in use, the drop is lost.
   */
  private void spawnEffect(int x, int y, int kind) {
    for (int i = 0; i < this.effects.length; i++) {
      if (!this.effects[i].active) {
        this.effects[i].active = true;
        this.effects[i].spawn(x, y, kind);
        break;
      }
    }
  }
  
  private void updateEnemies()
  {
    for (int i = 0; i < this.enemies.length; i++)
    {
      if (this.enemies[i].visible)
      {
        // An update() result of 1 removes the enemy and 3 makes it fire; other results do nothing
        // here.
        switch (this.enemies[i].update())
        {
        case 1: 
          // Only enemies with no health left drop items, not those removed for other reasons.
          if (this.enemies[i].health <= 0) {
            switch (this.enemies[i].type)
            {
            case 0: 
            case 4: 
            case 6: 
              // destroyed carriers always leave an upgrade and a random item
              spawnEffect(this.enemies[i].x, this.enemies[i].y, 4);
              // Besides the kind 4 item there is one random drop. For rolls of 0 to 99, under 50
              // gives kind 0, 50 to 69 kind 1, 70 to 89 kind 2 and 90 to 99 kind 3.
              int roll = CollisionChecker.nextRandom(100);
              if (roll < 50) {
                spawnEffect(this.enemies[i].x, this.enemies[i].y, 0);
              }
              else if (roll < 70) {
                spawnEffect(this.enemies[i].x, this.enemies[i].y, 1);
              } else if (roll < 90) {
                spawnEffect(this.enemies[i].x, this.enemies[i].y, 2);
              }
              else {
                spawnEffect(this.enemies[i].x, this.enemies[i].y, 3);
              }
              break;
            default: 
              break;
            }
          }
          this.enemies[i].visible = false;
          this.enemies[i].reset();
          break;
        case 3: 
          switch (this.enemies[i].firePattern)
          {
          case 0: 
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(this.enemies[i].x, this.enemies[i].y, 0, 0, 0);
              // Enemy shot speed is 2 + level/2: 2 on levels 0 and 1, and 3 on levels 2 and 3.
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            break;
          case 1: 
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              // Pattern 1 fires a pair, one shot width left and right of the enemy, from its lower
              // edge.
              this.shots[this.shotIndex].x = (this.enemies[i].x - (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]));
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = (this.enemies[i].x + (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]));
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            break;
          case 2: 
            // Pattern 2 fires three shots: centre, and two shot widths to each side.
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = this.enemies[i].x;
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = (this.enemies[i].x - (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]) * 2);
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = (this.enemies[i].x + (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]) * 2);
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            break;
          case 3: 
            // Pattern 3 fires four shots, one and three shot widths to each side.
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = (this.enemies[i].x - (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]));
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = (this.enemies[i].x + (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]));
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = (this.enemies[i].x - (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]) * 3);
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = (this.enemies[i].x + (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]) * 3);
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            break;
          case 4: 
            // Pattern 4 fires a fan: centre straight down, with the outer shots drifting 1 px
            // sideways per tick.
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = this.enemies[i].x;
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(0, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = (this.enemies[i].x - (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]) * 2);
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(-1, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(0, 0, 0, 0, 0);
              this.shots[this.shotIndex].x = (this.enemies[i].x + (this.shots[this.shotIndex].box[3] - this.shots[this.shotIndex].box[2]) * 2);
              this.shots[this.shotIndex].y = (this.enemies[i].y + this.enemies[i].box[1]);
              this.shots[this.shotIndex].setVelocity(1, 2 + this.level / 2);
              this.shots[this.shotIndex].active = true;
            }
            break;
          case 5: 
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              // Patterns 5 and 6 each fire one shot aimed at the plane at the level's shot speed,
              // with different init settings.
              this.shots[this.shotIndex].init(this.enemies[i].x, this.enemies[i].y, 0, 1, 0);
              CollisionChecker.computeDirection(this.enemies[i].x, 
                this.enemies[i].y, 
                this.stage.x, 
                this.stage.y, 
                2 + this.level / 2);
              this.shots[this.shotIndex].setVelocity(CollisionChecker.stepX, 
                CollisionChecker.stepY);
              this.shots[this.shotIndex].active = true;
            }
            break;
          case 6: 
            this.shotIndex = findFreeShot();
            if (this.shotIndex > -1)
            {
              this.shots[this.shotIndex].init(this.enemies[i].x, this.enemies[i].y, 0, 2, 1);
              CollisionChecker.computeDirection(this.enemies[i].x, 
                this.enemies[i].y, 
                this.stage.x, 
                this.stage.y, 
                2 + this.level / 2);
              this.shots[this.shotIndex].setVelocity(CollisionChecker.stepX, 
                CollisionChecker.stepY);
              this.shots[this.shotIndex].active = true;
            }
            break;
          default: 
            break;
          }
          break;
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * The first free weapon slot takes the shot; if every slot is in use, the shot is lost.
   */
  private void spawnWeapon(int x, int y, int sheet, int kind, int mode) {
    for (int j = 0; j < this.weapons.length; j++) {
      if (!this.weapons[j].active) {
        this.weapons[j].spawn(x, y, sheet, kind, mode);
        break;
      }
    }
  }
  
  void updateWeapons()
  {
    for (int i = 0; i < this.weapons.length; i++) {
      if (this.weapons[i].active)
      {
        // A tick() result of 0 means the weapon is still flying and 1 frees its slot.
        switch (this.weapons[i].tick())
        {
        case 0: 
          this.noHit = true;
          // Enemies are checked first, and only the first one hit counts. Each hit scores 10
          // points.
          for (int j = 0; j < this.enemies.length; j++)
          {
            if ((this.enemies[j].visible) && 
              (this.enemies[j].tryHit(this.weapons[i].x, this.weapons[i].y, 
              this.weapons[i].box, this.weapons[i].speed, 
              this.weapons[i].kind == 10) == 1))
            {
              Stage.score += 10;
              switch (this.weapons[i].kind)
              {
              case 10: 
                // A charged shot (kind 10) that hits gives the plane 10 energy, up to 179.
                this.weapons[i].setState(1);
                this.stage.energy = Math.min(179, this.stage.energy + 10);
                break;
              case 11: 
              // Kinds 11 to 13 are re-spawned in the same slot as kind 10, 15 px lower, and then
              // switched to state 1.
              case 12: 
              case 13: 
                this.weapons[i].spawn(this.weapons[i].x, 
                  this.weapons[i].y + 15, 3, 10, 0);
                this.weapons[i].setState(1);
                break;
              default: 
                this.weapons[i].active = false;
                this.weapons[i].reset();
                break;
              }
              this.noHit = false;
              break;
            }
          }
          // Bosses are checked only when no enemy was hit this tick, with the same score and kind
          // handling.
          if ((this.noHit) && (this.bosses != null)) {
            for (int j = 0; j < this.bosses.length; j++) {
              if (this.bosses[j].takeHit(this.weapons[i].x, this.weapons[i].y, 
                this.weapons[i].box, this.weapons[i].speed) == 1) {
                Stage.score += 10;
                switch (this.weapons[i].kind)
                {
                case 10: 
                  this.weapons[i].setState(1);
                  this.stage.energy = Math.min(179, this.stage.energy + 10);
                  break;
                case 11: 
                case 12: 
                case 13: 
                  this.weapons[i].spawn(this.weapons[i].x, 
                    this.weapons[i].y + 15, 3, 10, 0);
                  this.weapons[i].setState(1);
                  break;
                default: 
                  this.weapons[i].active = false;
                  this.weapons[i].reset();
                  break;
                }
                this.noHit = false;
                break;
              }
            }
          }
          // Only weapons that hit nothing move this tick; kinds 6 and 7 first steer toward a
          // target.
          if (this.noHit) {
            switch (this.weapons[i].kind)
            {
            case 6: 
            case 7: 
              // missiles lock onto the nearest enemy, or onto a boss when no enemy is left
              boolean enemyLeft = false;
              for (int k = 0; k < this.enemies.length; k++) {
                if (this.enemies[k].visible) {
                  enemyLeft = true;
                  break;
                }
              }
              // targetIndex -1 means no target yet, -2 means the target was lost and the missile
              // flies on, and any other value is a locked enemy slot.
              if (enemyLeft)
              {
                switch (this.weapons[i].targetIndex)
                {
                case -2: 
                  break;
                case -1: 
                  // 100000 serves as the starting distance, so a target more than about 316 px
                  // away (the square root of 100000) is never chosen and the scan repeats next
                  // tick.
                  SpriteData.nearestDistance = 100000L;
                  for (int k = 0; k < this.enemies.length; k++)
                  {
                    if ((this.enemies[k].visible) && 
                      (this.enemies[k].health > 0))
                    {
                      SpriteData.computeDistanceSquared(this.enemies[k].x, this.enemies[k].y, 
                        this.weapons[i].x, 
                        this.weapons[i].y);
                      if (SpriteData.distanceSquared < SpriteData.nearestDistance)
                      {
                        SpriteData.nearestDistance = SpriteData.distanceSquared;
                        this.weapons[i].targetIndex = k;
                      }
                    }
                  }
                  if (SpriteData.nearestDistance != 100000L)
                    this.weapons[i].steerTo(this.enemies[this.weapons[i].targetIndex].x, 
                      this.enemies[this.weapons[i].targetIndex].y, 6);
                  break;
                default: 
                  // A locked target is followed while its slot stays visible. Once it goes, the
                  // missile stops steering.
                  if (this.enemies[this.weapons[i].targetIndex].visible) {
                    this.weapons[i].steerTo(this.enemies[this.weapons[i].targetIndex].x, 
                      this.enemies[this.weapons[i].targetIndex].y, 6);
                    break;
                  }
                  this.weapons[i].targetIndex = -2;
                  break;
                }
                break;
              }
              // With no enemies left, bosses are scanned every tick because targetIndex stays -1.
              // A missile that had locked an enemy is switched to -2 and flies straight.
              if (this.bosses != null) {
                switch (this.weapons[i].targetIndex)
                {
                case -2: 
                  break;
                case -1: 
                  SpriteData.nearestDistance = 100000L;
                  // Scanning runs from the last boss down, and the comparison is strict, so on
                  // equal distances the highest index wins.
                  for (int k = this.bosses.length - 1; k > -1; k--)
                  {
                    if (this.bosses[k].hits > 0)
                    {
                      SpriteData.computeDistanceSquared(this.bosses[k].x, this.bosses[k].y, 
                        this.weapons[i].x, 
                        this.weapons[i].y);
                      if (SpriteData.distanceSquared < SpriteData.nearestDistance) {
                        SpriteData.nearestDistance = SpriteData.distanceSquared;
                        SpriteData.nearestIndex = k;
                      }
                    }
                  }
                  if (SpriteData.nearestDistance != 100000L)
                    this.weapons[i].steerTo(
                      this.bosses[SpriteData.nearestIndex].x, 
                      this.bosses[SpriteData.nearestIndex].y, 
                      6);
                  break;
                default: 
                  this.weapons[i].targetIndex = -2;
                  break;
                }
              }
              break;
            default: 
              break;
            }
            this.weapons[i].move();
          }
          break;
        case 1: 
          this.weapons[i].active = false;
          this.weapons[i].reset();
          break;
        default: 
          break;
        }
      }
    }
  }
  
  private void updatePlaneFire()
  {
    // The plane fires only in states 0 to 2, never while destroyed.
    switch (this.stage.state)
    {
    case 0: 
    case 1: 
    case 2: 
      if (this.stage.releasing) {
        // The charge release fires a kind 10 shot every fourth tick: the timer counts 0, 1, 2, 3,
        // and the tick after it reaches 3 fires.
        if (this.stage.releaseTimer >= 3)
        {
          this.stage.releaseTimer = 0;
          spawnWeapon(this.stage.x, this.stage.y, 3, 10, 0);
        }
        else {
          this.stage.releaseTimer += 1;
        }
      } else {
        switch (this.stage.planeType)
        {
        case 0: 
          // The main gun fires once fireTimer has reached the interval for the plane and weapon
          // level, so it fires every interval + 1 ticks. An interval of 5 fires every 6 ticks.
          if (this.stage.fireTimer >= this.stage.fireIntervals[0][this.stage.weaponLevel])
          {
            this.stage.fireTimer = 0;
            
            switch (this.stage.weaponLevel)
            {
            case 0: 
              spawnWeapon(this.stage.x, this.stage.y, 4, 11, 0);
              // Plane 0 fires three parallel shots, offset up and down by hitOffsets[k][1] -
              // hitOffsets[k][0]. Weapon level 3 fires a single kind 13 shot.
              spawnWeapon(this.stage.x, 
                this.stage.y - Weapon.hitOffsets[11][1] + Weapon.hitOffsets[11][0], 4, 
                11, 0);
              spawnWeapon(this.stage.x, 
                this.stage.y + Weapon.hitOffsets[11][1] - Weapon.hitOffsets[11][0], 4, 
                11, 0);
              break;
            case 1: 
              spawnWeapon(this.stage.x, this.stage.y, 4, 12, 0);
              spawnWeapon(this.stage.x, 
                this.stage.y - Weapon.hitOffsets[12][1] + Weapon.hitOffsets[12][0], 4, 
                12, 0);
              spawnWeapon(this.stage.x, 
                this.stage.y + Weapon.hitOffsets[12][1] - Weapon.hitOffsets[12][0], 4, 
                12, 0);
              break;
            case 2: 
              spawnWeapon(this.stage.x, this.stage.y, 4, 13, 0);
              spawnWeapon(this.stage.x, 
                this.stage.y - Weapon.hitOffsets[13][1] + Weapon.hitOffsets[13][0], 4, 
                13, 0);
              spawnWeapon(this.stage.x, 
                this.stage.y + Weapon.hitOffsets[13][1] - Weapon.hitOffsets[13][0], 4, 
                13, 0);
              break;
            case 3: 
              spawnWeapon(this.stage.x, this.stage.y, 4, 13, 0);
              break;
            default: 
              break;
            }
          } else {
            this.stage.fireTimer += 1;
          }
          break;
        case 1: 
          if (this.stage.fireTimer >= this.stage.fireIntervals[1][this.stage.weaponLevel])
          {
            this.stage.fireTimer = 0;
            
            switch (this.stage.weaponLevel)
            {
            case 0: 
              spawnWeapon(this.stage.x, this.stage.y, 0, 0, 0);
              break;
            case 1: 
              spawnWeapon(this.stage.x, this.stage.y, 0, 1, 0);
              spawnWeapon(this.stage.x, this.stage.y, 0, 2, 0);
              break;
            case 2: 
            // Weapon levels 2 and 3 give plane 1 the same three shots.
            case 3: 
              spawnWeapon(this.stage.x, this.stage.y, 0, 3, 0);
              spawnWeapon(this.stage.x, this.stage.y, 0, 4, 0);
              spawnWeapon(this.stage.x, this.stage.y, 0, 5, 0);
              break;
            default: 
              break;
            }
          }
          else {
            this.stage.fireTimer += 1;
          }
          break;
        default: 
          break;
        }
        // The sub-weapon fires a pair every 31 ticks. Sub-weapon 0 fires the homing kinds 6 and 7,
        // and sub-weapon 1 fires kinds 8 and 9 with mode 1.
        switch (this.stage.subWeapon)
        {
        case 0: 
          if (this.stage.missileTimer >= 30)
          {
            this.stage.missileTimer = 0;
            spawnWeapon(this.stage.x, this.stage.y, 1, 6, 0);
            spawnWeapon(this.stage.x, this.stage.y, 1, 7, 0);
          } else {
            this.stage.missileTimer += 1;
          }
          break;
        case 1: 
          if (this.stage.missileTimer >= 30) {
            this.stage.missileTimer = 0;
            spawnWeapon(this.stage.x, this.stage.y, 2, 8, 1);
            spawnWeapon(this.stage.x, this.stage.y, 2, 9, 1);
          } else {
            this.stage.missileTimer += 1;
          }
          break;
        default: 
          break;
        }
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * While a bomb is active, each tick kills every living enemy and clears all enemy shots.
   */
  void clearOnBomb()
  {
    if (this.stage.bombActive)
    {
      for (int i = 0; i < this.enemies.length; i++) {
        if ((this.enemies[i].visible) && (this.enemies[i].health > 0))
        {
          this.enemies[i].health = 0;
          this.enemies[i].setState(3);
        }
      }
      resetShots();
      // During bomb phase 1, each boss loses 100 hits per tick. From 250 hits a boss drops to 150,
      // then 50, then -50, which puts it in state 3. A boss still in state 0 is moved to state 1.
      if ((this.bosses != null) && (this.stage.bombPhase == 1)) {
        for (int i = 0; i < this.bosses.length; i++) {
          if (this.bosses[i].hits > 0)
          {
            this.bosses[i].hits -= 100;
            if (this.bosses[i].hits <= 0) {
              this.bosses[i].setState(3);
            } else if (this.bosses[i].state == 0) {
              this.bosses[i].setState(1);
            }
          }
        }
      }
    }
  }
  
  void stunEnemies()
  {
    // While stun is active, living enemies are held in state 2 and living bosses in state 4.
    if (this.stage.stunActive)
    {
      for (int i = 0; i < this.enemies.length; i++) {
        if ((this.enemies[i].visible) && (this.enemies[i].health > 0) && (this.enemies[i].state != 2))
        {
          this.enemies[i].setState(2);
        }
      }
      if (this.bosses != null) {
        for (int i = 0; i < this.bosses.length; i++) {
          if ((this.bosses[i].hits > 0) && (this.bosses[i].state != 4)) {
            this.bosses[i].setState(4);
          }
        }
      }
    }
  }
  
  private void clearGameImages()
  {
    this.exploreImages = null;
    this.baseImages = null;
  }
  
  /**
   * Loaded only when missing, so these images stay across levels until a menu load clears them.
   */
  private void loadGameImages()
  {
    if (this.exploreImages == null)
    {
      this.exploreImages = new Image[5];
      this.imageLoader.loadImages(this.exploreImages, "/Explore.c", 0, 5);
      this.baseImages = new Image[7];
      this.imageLoader.loadImages(this.baseImages, "/Base.c", 0, 7);
    }
  }
  
  // loads resources in steps; loadTarget is the percentage the progress bar moves towards
  class LoadingTask
    implements Runnable
  {
    /**
     * Cleared after the last step, which ends this task's loop and its thread.
     */
    boolean running = true;
    
    public LoadingTask() {}
    
    /**
     * Each pass runs the steps whose guard matches loadTarget, in order. Each step sets the next
     * guard value, so one pass can run many steps. The task keeps polling at 99 until the side
     * menu is closed.
     */
    public void run()
    {
      while (this.running) {
        switch (GameCanvas.this.loadMode)
        {
        case menuLoad: 
          // Frees every game resource and runs the collector before the menu images load.
          if (GameCanvas.this.loadTarget == 0) {
            GameCanvas.this.background = null;
            GameCanvas.this.unloadAll();
            GameCanvas.this.unloadStage();
            GameCanvas.this.clearGameImages();
            System.gc();
            GameCanvas.this.loadTarget = 3;
          }
          if (GameCanvas.this.loadTarget == 3)
          {
            // The two title images are loaded only with the first menu.
            if (GameCanvas.this.showLogo)
            {
              GameCanvas.this.menuImages = new Image[16];
              GameCanvas.this.imageLoader.loadImages(GameCanvas.this.menuImages, "/Menu.c", 0, 16);
            }
            else
            {
              GameCanvas.this.menuImages = new Image[14];
              GameCanvas.this.imageLoader.loadImages(GameCanvas.this.menuImages, "/Menu.c", 0, 14);
            }
            GameCanvas.this.stringImages = new Image[16];
            GameCanvas.this.imageLoader.loadImages(GameCanvas.this.stringImages, "/String.c", 0, 
              GameCanvas.this.stringImages.length);
            GameCanvas.this.loadTarget = 5;
          }
          if (GameCanvas.this.loadTarget == 5) {
            int k = 0;
            // The counting loops between steps only take time; they change no state.
            for (k = 0; k < 1000000; k++) {}
            GameCanvas.this.loadTarget = 15;
          }
          if (GameCanvas.this.loadTarget == 15) {
            GameCanvas.this.loadSelPlaneImages();GameCanvas.this.loadTarget = 35;
          }
          if (GameCanvas.this.loadTarget == 35) {
            int k = 0;
            for (k = 0; k < 200000; k++) {}
            GameCanvas.this.loadTarget = 45;
          }
          if (GameCanvas.this.loadTarget == 45) {
            int k = 0;
            for (k = 0; k < 400000; k++) {}
            GameCanvas.this.loadTarget = 55;
          }
          if (GameCanvas.this.loadTarget == 55) {
            GameCanvas.this.loadTarget = 85;
          }
          if (GameCanvas.this.loadTarget == 85) {
            int k = 0;
            for (k = 0; k < 100000; k++) {}
            GameCanvas.this.loadTarget = 99;
          }
          // Backing out of play from the side menu clears inMenu just after this task starts, so
          // this step waits for that.
          if ((GameCanvas.this.loadTarget == 99) && (!GameCanvas.inMenu))
          {
            GameCanvas.this.loadTarget = 100;
            this.running = false;
          }
          break;
        case stageLoad: 
          // Frees the pools, the menu images and the old level's data before the new level loads.
          if (GameCanvas.this.loadTarget == 0) {
            GameCanvas.this.resetShots();
            GameCanvas.this.resetEffects();
            GameCanvas.this.resetWeapons();
            GameCanvas.this.resetEnemies();
            GameCanvas.this.menuImages = null;
            GameCanvas.this.stringImages = null;
            GameCanvas.this.bosses = null;
            GameCanvas.this.npcImages = null;
            GameCanvas.this.mapImages = null;
            GameCanvas.this.gateNpcData = null;
            GameCanvas.this.background = null;
            System.gc();
            GameCanvas.this.loadTarget = 3;
          }
          if (GameCanvas.this.loadTarget == 3)
          {
            // loadStageSprites reads level, which the caller sets before startStage.
            GameCanvas.this.loadStageSprites();GameCanvas.this.loadTarget = 5;
          }
          if (GameCanvas.this.loadTarget == 5) {
            int k = 0;
            for (k = 0; k < 1000000; k++) {}
            GameCanvas.this.loadTarget = 15;
          }
          if (GameCanvas.this.loadTarget == 15)
            GameCanvas.this.loadTarget = 35;
          if (GameCanvas.this.loadTarget == 35) {
            // The highlighted plane from the selection screen becomes the stage id passed to
            // stage.init.
            GameCanvas.this.loadStageData(GameCanvas.this.planeIndex);GameCanvas.this.loadTarget = 45;
          }
          if (GameCanvas.this.loadTarget == 45) {
            int k = 0;
            for (k = 0; k < 200000; k++) {}
            GameCanvas.this.loadTarget = 55;
          }
          if (GameCanvas.this.loadTarget == 55) {
            // Explosion and base images load only the first time; later levels reuse them.
            GameCanvas.this.loadGameImages();GameCanvas.this.loadTarget = 85;
          }
          if (GameCanvas.this.loadTarget == 85) {
            int k = 0;
            for (k = 0; k < 100000; k++) {}
            GameCanvas.this.loadTarget = 99;
          }
          if ((GameCanvas.this.loadTarget == 99) && (!GameCanvas.inMenu))
          {
            GameCanvas.this.loadTarget = 100;
            this.running = false;
          }
          break;
        default: 
          break;
        }
      }
    }
  }
}
