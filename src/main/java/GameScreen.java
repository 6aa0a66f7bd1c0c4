import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Canvas that runs its own game loop on a separate thread (see startThread) and draws a
 * 180-pixel-wide play area into off-screen images before it reaches the screen.
 */
public class GameScreen extends GameCanvas implements Runnable {
    Image titleImage = null;
    Image gameImage=null;
    Image mapImage=null;
    Image flipImage=null;
    Image aboutImage=null;
    /**
     * Mutable images from createImage start filled with white. The 180x204 buffer matches the
     * viewHeight of 204 set in the constructor.
     */
    private Image bufferImage = Image.createImage(180,180);
    private Graphics bufferGraphics=bufferImage.getGraphics();
    private Image buffer = Image.createImage(180,204);
    private Graphics bufferGraphics2=buffer.getGraphics();

    byte[] settings={(byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)-1,(byte)1,(byte)1};
    short tileFlags[][];

    /**
     * The casts wrap, so 0x9c stores -100 and 0x9b stores -101.
     */
    public byte pendingState=(byte)0x9c;
    public byte resultCode=(byte)0x9b;
    public boolean mirrorX=false;
    public boolean mirrorY=false;
    byte savedSelection=0;
    public static String menuLabel="\u83dc\u5355";
    public static String selectLabel="\u9009\u62e9";
    public static String startLabel="\u5f00\u59cb";
    public static String backLabel="\u8fd4\u56de";
    public static String okLabel="\u786e\u5b9a";
    public static String emptyLabel="";

    public boolean visible=true;
    public boolean needsRepaint=false;
    public boolean hasSavedGame=false;
    byte menuSelection=0;
    InputStream dataStream=null;
    /**
     * Static, so all GameScreen instances share one Player.
     */
    private static Player musicPlayer=null;
    /**
     * Both track fields start at -1, which is below any valid array index.
     */
    public int musicTrack=(byte)-1;
    public int lastMusicTrack=(byte)-1;
    public boolean inMenu=true;
    public boolean confirmPressed=false;
    public boolean actionPressed=false;
    public boolean aboutRequested=false;
    public void start() {
        startThread();
    }
    protected void startThread() {
        // Only the first call creates a thread. Later calls do nothing while gameThread is set.
        if(this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }
    // Maps soft keys, game actions and number keys to the game's key codes.
    private int mapKeyCode(int keyCode) {
        // Soft keys are returned before the negative-code branch, so -21 and -22 never reach
        // getGameAction, which throws IllegalArgumentException for codes it does not recognise.
        if (keyCode==-21)
        {
            return -21;
        }else if (keyCode==-22)
        {
                return -22;
        }else if (keyCode < 0) {
                return this.getGameAction(keyCode);
            } else if(keyCode == 53 || keyCode == 8) {
                return 8;
            } else if(keyCode == 50 || keyCode == 1) {
                return 1;
            } else if(keyCode == 56 || keyCode == 6) {
                return 6;
            } else if(keyCode == 52 || keyCode == 2) {
                return 2;
            } else if(keyCode == 54 || keyCode == 5) {
                return 5;
            } else {
                // '*' (42) comes back as itself, the same result as the final return.
                if(keyCode == 42) {

                    return 42;
                }
                return keyCode;
            }
    }

    /**
     * By size, font is the small system font and smallFont is the medium one.
     */
    protected final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected final Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    boolean idle=true;
    boolean needsRedraw=false;
    boolean pendingRedraw=false;
    Command command;
    int menuIndex=0;
    int tickCount=0;
    /**
     * The casts store -4 here and -3 in deathCode.
     */
    byte menuState=(byte)0xfc;
    short[] playerPos2={0,0};
    short playerPush=0;
    short playerVelY=0;
    short barWidth=0;
    boolean facingLeft=false;
    byte[] animFrames={(byte)0,(byte)1,(byte)11,(byte)23};
    byte energy2=0;
    byte[] actionSeq=new byte[30];
    byte health=(byte)12;
    byte level=(byte)1;
    short bonusTimer=(byte)0;
    byte drainRate=(byte)0;
    byte stage=(byte)0;
    byte[] scratch = new byte[4];
    byte attackOffset=(byte)0;
    byte flag=(byte)0;
    byte bombs=(byte)3;
    byte deathCode=(byte)0xfd;
    boolean[] keyHeld = new boolean[2];
    byte[] stateCounters = new byte[2];
    byte drawState=(byte)0;
    boolean[] soundOn = {true,true,true};
    short[] playerPos = new short[2];
    /**
     * Twenty coordinate pairs, all multiples of 12 and at most 156, so they fall inside the
     * 180-pixel area. animState, enemyFrame and enemyFrameTimer have one slot per entry.
     */
    short[][] spawnTable={{(short)12,(short)48},{(short)48,(short)48},{(short)24,(short)84},{(short)72,(short)24},{(short)48,(short)84},{(short)48,(short)120},{(short)72,(short)48},{(short)120,(short)36},{(short)108,(short)72},{(short)144,(short)12},{(short)72,(short)72},{(short)48,(short)144},{(short)84,(short)144},{(short)120,(short)120},{(short)144,(short)48},{(short)96,(short)48},{(short)96,(short)96},{(short)156,(short)96},{(short)144,(short)144},{(short)72,(short)96}};
    byte[] animState = new byte[20];
    /**
     * Ascending bounds that end at 20, the length of spawnTable.
     */
    byte[] cellLimits={(byte)5,(byte)9,(byte)10,(byte)13,(byte)15,(byte)16,(byte)17,(byte)18,(byte)19,(byte)20};
    byte cellGroup=(byte)0;
    byte[] enemyFrame = new byte[20];
    byte[] enemyFrameTimer = new byte[20];
    short[][] bulletPos = new short[8][2];
    byte[] bulletBox = {(byte)1,(byte)1,(byte)10,(byte)10};
    byte[][] bulletData = new byte[8][4];
    boolean[] bulletActive = new boolean[8];
    /**
     * The enemy and entity arrays from here on are parallel and indexed by the same slot, 0 to 29.
     * Their sizes must stay equal.
     */
    short[][] enemyPos = new short[30][2];
    byte[][] enemyData = new byte[30][5];
    byte[] entityType = new byte[30];
    boolean[] entityAlive = new boolean[30];
    byte enemyCount=(byte)0;
    byte[] entityTimer = new byte[30];
    /**
     * Fourteen entries, the same count as the rows of stageRecords.
     */
    byte[] baseHp={(byte)5,(byte)1,(byte)1,(byte)1,(byte)1,(byte)1,(byte)1,(byte)1,(byte)0,(byte)100,(byte)1,(byte)100,(byte)100,(byte)10};
    byte[] enemyHp = new byte[30];
    boolean[] enemyFrozen = new boolean[30];
    byte[] dyingTimer = new byte[30];
    boolean[] enemyDying = new boolean[30];
    byte[][] entityAnim = new byte[30][4];
    int[][] stageRecords = new int[14][2];
    short[][] effects = new short[11][2];
    boolean[] stageDone = new boolean[3];
    byte[] stageBonus = new byte[3];
    boolean[] stageFlag = new boolean[3];
    short cameraX2=(byte)0;
    short cameraY=(byte)0;
    byte scrollStep=(byte)0;
    byte phase=(byte)0;
    boolean introMode=false;
    boolean reverseAim=false;
    byte randomTarget=(byte)0;
    boolean bossActive=false;
    boolean active=false;
    short[] effectPos = new short[2];
    byte[] moveOffsets = new byte[4];
    byte energy=(byte)0;
    boolean ducking=false;
    boolean movingRight=false;
    byte climbTimer=(byte)0;
    boolean effectActive=false;
    byte actorTimer=(byte)0;
    byte effectFrame=(byte)0;
    short[] cameraPos = new short[2];
    boolean aimed=false;
    byte eventTimer=(byte)0;
    byte[] heroBounds={(byte)-9,(byte)-9,(byte)19,(byte)19};
    byte eventStage=(byte)0;
    byte eventFrameTimer=(byte)0;
    byte activeItemCount=(byte)0;
    short[][] actorPos = new short[30][2];
    byte[][] actorData = new byte[30][4];
    byte[] actorKind = new byte[30];
    boolean[] actorAlive = new boolean[30];
    boolean[] actorPending = new boolean[30];
    boolean[] actorHit = new boolean[30];
    byte[] hitBoxA={(byte)7,(byte)0,(byte)19,(byte)12};
    byte[] hitBoxB={(byte)0,(byte)0,(byte)10,(byte)12};
    byte bossStep=(byte)0;
    byte exitIndex=(byte)-1;
    /**
     * costTable and scoreTable are parallel, with 8 entries each.
     */
    byte[] costTable={(byte)10,(byte)1,(byte)1,(byte)1,(byte)2,(byte)3,(byte)4,(byte)5};
    short[] scoreTable={(short)999,(short)300,(short)400,(short)100,(short)200,(short)300,(short)400,(short)500};
    short[][] stats=new short[4][2];
    byte[][] valueDigits1=new byte[4][2];
    byte[][] valueDigits2=new byte[4][5];
    byte[][] digitCache=new byte[4][2];
    boolean effectActive2=false;
    short nextX=(byte)0;
    short nextY=(byte)0;
    byte spawnType=(byte)0;
    byte shotCount=(byte)0;
    byte animFrame2=(byte)0;
    byte frameDelay=(byte)0;
    short[][] explosionPos=new short[10][2];
    byte[] enemyKills=new byte[10];
    short[] explosionX=new short[10];
    byte[] explosionFrame=new byte[10];
    short[] columnX={(short)24,(short)36,(short)156,(short)60,(short)144};
    short[] rowY={(short)60,(short)84,(short)108,(short)132,(short)156};
    byte[] digitBuffer=new byte[8];
    byte cursor=(byte)0;
    byte currentLevel=(byte)2;
    int fogSlope=55;
    boolean bossSpawned=false;
    byte currentStage=(byte)0;
    boolean dirty=false;
    short offsetX=(byte)0;
    short offsetY=(byte)0;
    short viewWidth=(byte)0;
    short viewHeight=(byte)0;
    short levelWidth=(byte)0;
    short floorY=(byte)0;
    short cameraX=(byte)0;
    short cameraY2=(byte)0;
    short lastCamX=(byte)0;
    short lastCamY=(byte)0;
    int timerTicks=0;
    byte animFrame=(byte)0;
    byte animTimer=(byte)0;
    int progress=0;
    int lastProgress=0;
    int loadCount=0;
    byte blinkCounter=(byte)0;
    byte[] digits=new byte[3];
    int bestScoreStart=0;
    int score=0;
    int[][] hudValues=new int[3][16];
    byte[][] itemSlots=new byte[8][3];
    int[] highScores=new int[8];
    boolean hasBonus=false;
    int lastKeyCode=-1;
    int keyCounter=0;
    int[] flashColors={0xff0000,0x00ff00,0x0000ff,0xffff00,0xff8000,0xff00ff,0x80ff00};
    int bonusCount=0;
    boolean loaded=false;
	boolean paused=false;
	short[][] tileMap;
	short[][] tileIds;
    /**
     * Nineteen labels with four non-numeric entries mixed in, so the array index does not match
     * the printed number. For example, index 10 holds "10".
     */
    String[] stageNames={"1","2","3","4","5","6","7","8","9","\u79d8\u57df\u4e00","10","11","12","13","14","15","\u79d8\u57df\u4e8c","\u79d8\u57df\u4e09",
            "\u79d8\u57df\u56db"};
    /**
     * Six pages of five lines each.
     */
    String[][] helpText={
            {"\u672c\u6e38\u620f-\u63a2\u5b9d\u5947\u5175","\u4e3a\u4e00\u6b3e\u5173\u5361\u5236\u52a8\u4f5c",
                    "\u7c7b\u6e38\u620f\uff0c\u5728\u6e38\u620f\u4e2d",
                    "\u73a9\u5bb6\u5c06\u8981\u626e\u6f14\u4e00\u540d",
                    "\u8d22\u5b9d\u730e\u4eba\u5728\u4e16\u754c\u5404"},
            {"\u4e2a\u6df1\u6d77\u533a\u57df\u8fdb\u884c\u63a2",
                    "\u9669\u5e76\u5c06\u4f20\u8bf4\u4e2d\u6df1\u7720",
                    "\u4e8e\u90a3\u4e9b\u6d77\u5e95\u7684\u5b9d\u85cf",
                    "\u6316\u6398\u51fa\u6765\u3002\u5f53\u7136\u6df1",
                    "\u6d77\u5e76\u4e0d\u6b22\u8fce\u4f60\u8fd9\u4e2a"},
            {"\u4e0d\u901f\u4e4b\u5ba2\uff0c\u6e38\u620f\u4e2d",
                    "\u4e0d\u4ec5\u4f1a\u6709\u5404\u79cd\u5371\u9669",
                    "\u7684\u6df1\u6d77\u9c7c\u7c7b\u5bf9\u4f60\u8fdb",
                    "\u884c\u653b\u51fb\uff0c\u4f60\u8fd8\u8981\u9762",
                    "\u4e34\u7740\u6c27\u6c14\u7684\u4e25\u91cd\u7f3a"},
            {"\u4e4f\u3002\u8fd9\u4e9b\u60c5\u51b5\u90fd\u53ef",
                    "\u80fd\u4f1a\u5bfc\u81f4\u4f60\u7684\u6e38\u620f",
                    "\u5931\u8d25\u3002\u5728\u6df1\u6d77\u63a2\u9669",
                    "\u4e2d\u4f60\u4e5f\u4f1a\u88c5\u5907\u6709\u6c34",
                    "\u67aa\uff0c\u70b8\u836f\u7b49\u6b66\u5668\u4ee5"},
            {
                    "\u53ca\u5176\u5b83\u4e00\u4e9b\u53ef\u4ee5\u5e2e",
                    "\u52a9\u4f60\u7684\u7269\u54c1\uff0c\u597d\u597d",
                    "\u5229\u7528\u8fd9\u4e9b\u90fd\u53ef\u4ee5\u52a9",
                    "\u4f60\u65e9\u65e5\u6210\u4e3a\u4e16\u754c\u7b2c",
                    "\u4e00\u7684\u8d22\u5b9d\u730e\u4eba\uff01"
            },
            {"\u79fb\u52a8:\u65b9\u5411\u952e\u6216\u6570\u5b57", "\u952e 2, 4, 6, 8 ","\u5207\u6362\u9053\u5177:\u6570\u5b57\u952e1","\u4f7f\u7528\u9053\u5177:\u6570\u5b57\u952e3","\u5de6\u8f6f\u952e\u547c\u51fa\u83dc\u5355"}
    };
    /**
     * Every sequence ends with a pair whose first byte is 0 or -1. Every other pair starts at 1 or
     * more.
     */
    byte [][][][] levelScripts={
            {
                    {{5,0},{5,1},{0,0}},
                    {{3,2},{3,0},{3,2},{3,1},{0,0}}
            },
            {
                    {{2,0},{2,1},{2,0},{2,1},{2,5},{2,0},{2,5},{2,1},{-1,0}},
                    {{2,2},{2,3},{2,2},{2,3},{-1,0}},
                    {{20,4},{2,5},{2,4},{2,5},{2,4},{-1,0}}
            },
            {
                    {{1,4},{2,5},{-1,0}},
                    {{2,6},{2,7},{2,6},{2,7},{2,6},{2,7},{-1,0}},
                    {{50,0},{2,1},{2,2},{2,3},{0,0}},
                    {{2,3},{0,0}},
                    {{2,0},{2,1},{2,2},{2,3},{0,0}},
                    {{2,0},{2,7},{2,0},{2,7},{2,0},{2,7},{-1,0}}
            },
            {
                    {{3,0},{3,1},{3,2},{3,1},{0,0}},
                    {{2,0},{2,1},{2,2},{2,1},{0,0}},
                    {{3,3},{3,4},{3,3},{-1,0}},
                    {{3,3},{3,4},{-1,0}},
                    {{3,4},{3,3},{-1,0}}
            }
    };
    private Midlet midlet = null;
    protected Thread gameThread;

    /**
     * These equal the literals -21 and -22 tested in mapKeyCode.
     */
    protected static final int SOFT_KEY_LEFT = -21;
    protected static final int SOFT_KEY_RIGHT = -22;

    public int screenState;

    private Image sloganImage = null;
    private Image successImage = null;
    private Image boxImage = null;
    private Image loaderImage = null;
    private Image copyrightImage = null;
    private Image logoImage = null;

    private int loadTick = 0;

    public static int flashPhase;

    /**
     * Colours are 0x00RRGGBB, the form Graphics.setColor(int) takes.
     */
    public static final int GRAY = 0x00C0C0C0;
    public static final int BLUE = 0x000000ff;
    public static final int RED = 0x00ff0000;
    public static final int WHITE = 0x00ffffff;

    public int frameCounter = 0;

    public boolean running = true;

    /**
     * Static, so the class creates these strips once and every instance shares them. They measure
     * 180x12 and 12x180, one tile-row thick along each edge of the 180-pixel area.
     */
    private static Image barImage = Image.createImage(180, 12);
    private static Graphics horizSeamGraphics = barImage.getGraphics();

    private static Image sideBarImage = Image.createImage(12, 180);
    private static Graphics sideBarGraphics = sideBarImage.getGraphics();

    protected long lastFrameTime = 0;

    public GameScreen(Midlet midlet) {
        // Passing false keeps key events flowing to the canvas key callbacks instead of
        // suppressing them.
        super(false);
        ((Canvas) this).setFullScreenMode(true);
        this.midlet = midlet;
        // Read after setFullScreenMode so the width includes the full screen.
        this.viewWidth=(short)this.getWidth();
        this.viewHeight=204;
        // Centres the 180-pixel area horizontally. For example, a 240-pixel screen gives
        // (240-180)/2 = 30. A screen narrower than 180 gives a negative offset.
        this.offsetX=(short)((this.viewWidth-180)/2);
        this.offsetY=4;


    }
}
