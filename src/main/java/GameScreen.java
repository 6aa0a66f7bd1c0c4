/*
 * Runs the whole game on one full-screen canvas. The thread in run plays the splash steps and then
 * asks for a repaint every second 40 ms pass. Each paint calls renderScreen, which both advances
 * and draws the state held in gameState, so game speed follows the paint rate. A state's one-time
 * setup runs while dirty is false, and only setState clears dirty, so assigning gameState directly
 * resumes a state without rerunning its setup. keyPressed handles menu keys itself and leaves
 * keyAction and one-shot flags for the play states to read. Scores and progress flags persist in
 * the HiScore record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import java.util.Random;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {
    /**
     * Image sheets load on demand. Each loader creates an image only while its field is null, so
     * entering a state again does not reload it, and the release methods set fields back to null
     * before calling System.gc().
     */
    Image titleImage = null;
    Image gameImage=null;
    Image mapImage=null;
    Image flipImage=null;
    Image aboutImage=null;
    /**
     * Off-screen world layer, 180 x 180. drawSky paints the surface scene into it, and drawMap
     * keeps the scrolling tile view in its top 168 rows. renderScreen copies it into screenImage
     * each frame.
     */
    private Image bufferImage = Image.createImage(180,180);
    private Graphics bufferGraphics=bufferImage.getGraphics();
    /**
     * The whole virtual screen: 168 rows of play area, the 12-row HUD strip at y 168 that drawHud
     * fills, and the soft-key bar at y 180 to 200. paint copies it to the device at offsetX,
     * offsetY.
     */
    private Image screenImage = Image.createImage(180,204);
    private Graphics screenGraphics=screenImage.getGraphics();

    /**
     * Cached copies of the eight flag records, store records 9 to 16. [0] is the unlocked
     * cellGroup, [1] to [5] the statuses of that group's stages in order, [6] the sound switch as
     * 1 or 0, and [7] the level. loadScores overwrites the -1 placeholders, and the defaults it
     * seeds are 0, 2, 2, 2, 2, 2, 1, 1.
     */
    byte[] settings={-1,-1,-1,-1,-1,-1,1,1};
    short tileFlags[][];

    /**
     * State to return to when the pause menu (state 2) resumes. It is written when the left soft
     * key or a hide event leaves a running state. (byte)0x9c is -100, which matches no state.
     */
    public byte pendingState=(byte)0x9c;
    /**
     * Set to 3 when the options screen opens the score table, so that leaving state 5 returns to
     * options instead of the menu. State 5 then stores -4. (byte)0x9b is -101.
     */
    public byte resultCode=(byte)0x9b;
    /**
     * Mirror flags for the next tile draw. setFlipFlags writes them and drawSprite reads them: it
     * takes the pre-flipped flipImage only when mirrorY is set and mirrorX is clear. drawTile,
     * drawTileBuffer and drawTileOffset clear them afterwards. drawTileInView leaves them set, but
     * every caller goes through setFlipFlags first.
     */
    public boolean mirrorX=false;
    public boolean mirrorY=false;
    /**
     * Tool choice (selection) saved when play in state 13 is paused, because the menu reuses
     * selection for its rows. Resuming copies it back.
     */
    byte savedSelection=0;
    /**
     * Soft-key captions for drawBottomBar. emptyLabel is the literal "", and Java interns string
     * literals, so drawBottomBar's reference test against "" recognises it and leaves that side
     * blank.
     */
    public static String menuLabel="\u83dc\u5355";
    public static String selectLabel="\u9009\u62e9";
    public static String startLabel="\u5f00\u59cb";
    public static String backLabel="\u8fd4\u56de";
    public static String okLabel="\u786e\u5b9a";
    public static String emptyLabel="";

    /**
     * True while the canvas is shown. pauseGame clears it and showNotify sets it again, so each
     * hide and show pair stops and restarts the music only once.
     */
    public boolean visible=true;
    /**
     * Has two uses. In the menu it is true when a saved game exists but the continue-or-new prompt
     * is not showing, and keyPressed swaps it with hasSavedGame to open and close that prompt. In
     * state 13 it asks for a full map repaint after a resume. loadScores sets it when the store
     * already held all 16 records.
     */
    public boolean needsRepaint=false;
    /**
     * When true, state 2 draws the two-row continue/new-game prompt instead of the six-row menu,
     * and up, down and confirm act on menuSelection.
     */
    public boolean hasSavedGame=false;
    /**
     * Row of that prompt: 0 continues with the loaded progress, and 1 resets progress and starts
     * over.
     */
    byte menuSelection=0;
    InputStream dataStream=null;
    /**
     * One shared player for music and sound effects. Switching to a different track closes the old
     * player first.
     */
    private static Player musicPlayer=null;
    /**
     * Track loaded in musicPlayer, or -1 for none. playMusic reuses the player when it is asked
     * for the same track.
     */
    public int musicTrack=-1;
    /**
     * Track to resume. stopMusic copies musicTrack here before closing the player, and the pause
     * menu and showNotify replay it.
     */
    public int lastMusicTrack=-1;
    /**
     * True while no game is running behind the menu. The left soft key in a play state clears it.
     * That turns menu row 0 into resume and makes the exit row return to the start menu instead of
     * quitting.
     */
    public boolean inMenu=true;
    /**
     * One-shot flags that keyPressed sets and renderScreen clears once it acts on them.
     * confirmPressed skips the count-up in state 16. switchToolPressed and useToolPressed cycle
     * and use the tool in state 13.
     */
    public boolean confirmPressed=false;
    public boolean switchToolPressed=false;
    public boolean useToolPressed=false;
    /**
     * Entry point for the owner. It starts the game thread through startThread.
     */
    public void start() {
        startThread();
    }
    protected void startThread() {
        // Only one game thread is made. Later calls do nothing while gameThread is set.
        if(this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }
    // Maps soft keys, game actions and number keys to the game's key codes.
    private int mapKeyCode(int keyCode) {
        // The two soft keys are tested first so they keep their raw negative codes. Other negative
        // codes go to getGameAction.
        if (keyCode==SOFT_KEY_LEFT)
        {
            return SOFT_KEY_LEFT;
        }else if (keyCode==SOFT_KEY_RIGHT)
        {
                return SOFT_KEY_RIGHT;
        }else if (keyCode < 0) {
                // getGameAction maps a handset's cursor and select keys to the GameCanvas actions.
                // It gives 0 for a code without an action, and no state reacts to 0.
                return this.getGameAction(keyCode);
            } else if(keyCode == KEY_NUM5 || keyCode == FIRE) {
                // The results mix raw number-key codes (state 13 still tests KEY_NUM1 and
                // KEY_NUM3) with action constants. In MIDP the number keys are 48 to 57 and the
                // actions 1 to 12, so the two ranges cannot clash, and neither reaches 100, the
                // no-key value.
                return FIRE;
            } else if(keyCode == KEY_NUM2 || keyCode == UP) {
                return UP;
            } else if(keyCode == KEY_NUM8 || keyCode == DOWN) {
                return DOWN;
            } else if(keyCode == KEY_NUM4 || keyCode == LEFT) {
                return LEFT;
            } else if(keyCode == KEY_NUM6 || keyCode == RIGHT) {
                return RIGHT;
            } else {
                // '*' comes back as itself, the same result as the final return.
                if(keyCode == KEY_STAR) {

                    return KEY_STAR;
                }
                return keyCode;
            }
    }

    /**
     * The small system font. drawOutlinedText, drawBottomBar and most screens use this one;
     * smallFont is the medium size.
     */
    protected final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected final Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Cleared while paint runs. The game thread asks for a repaint only while it is true.
     */
    boolean idle=true;
    boolean needsRedraw=false;
    /**
     * Copied into needsRedraw by the game thread just before it asks for the next repaint.
     */
    boolean pendingRedraw=false;
    Command command;
    int menuIndex=0;
    int tickCount=0;
    /**
     * Screen state read by paint and renderScreen: -3 slogan, -2 logo pause, -1 loading, 1 title,
     * 2 menu, 3 options, 4 help pages, 5 score table, 6 about, 8 stage map, 9 boat arriving, 10
     * diver descending, 11 diver surfacing and unloading, 12 boat leaving, 13 play, 14 after the
     * last stage, 15 death, 16 results, 17 high-score entry, 18 rating, 19 continue prompt, 20
     * ending scene, 21 credits. (byte)0xfc is -4, which draws nothing until run sets -3.
     */
    byte gameState=(byte)0xfc;
    /**
     * Diver position in level pixels, the top-left of the 12 x 24 figure. scrollX and scrollY are
     * subtracted when he is drawn.
     */
    short[] diverPos={0,0};
    /**
     * Horizontal speed of the diver in 1/256 pixel per frame. A press adds or subtracts 176, the
     * value is clamped to -404..564, 16 is taken off toward zero each frame, and x moves by
     * playerPush >> 8. Between the surface states and state 13 it holds the diver's x instead.
     */
    short playerPush=0;
    /**
     * Vertical speed in the same 1/256 units, with the same limits. Negative is up.
     */
    short playerVelY=0;
    /**
     * Extra downward speed, added each frame while it is positive. Pickups and drops set it to 8
     * times carriedWeight.
     */
    short sinkSpeed=0;
    boolean facingRight=false;
    /**
     * Diver hit box {x1, y1, x2, y2}, relative to diverPos. The tile probes in state 13 use the
     * same numbers.
     */
    byte[] diverBox={0,1,11,23};
    /**
     * Sum of costTable over carriedItems. At 20 or more, the up key also shows tile 159 above the
     * diver, and the drop tool can be chosen.
     */
    byte carriedWeight=0;
    /**
     * Stack of carried item kinds, with the top at carriedCount - 1. Unused slots hold -1.
     */
    byte[] carriedItems=new byte[30];
    /**
     * Health points, at most level * 12. Reaching 0 or less sends play to state 15.
     */
    byte health=12;
    /**
     * Health multiplier and drain. Health is capped at level * 12, drainRate equals level, and the
     * HUD draws one tile per level. It is persisted as settings[7].
     */
    byte level=1;
    /**
     * In state 13 this is the breath countdown from 240. Between states 8 or 11 and state 13 it
     * instead carries scrollX across the surface scene.
     */
    short breathTimer=0;
    /**
     * Breath spent per frame of steering, equal to level.
     */
    byte drainRate=0;
    /**
     * Breath spent every frame in state 13. drawHud raises it by one for every 30 tiles of depth
     * reached and lowers it again on the way up.
     */
    byte idleDrain=0;
    /**
     * Animation state for animTables table 0. Every animated object uses this layout: [0]
     * sequence, [1] step, [2] frames left in the step, [3] cell frame to draw. resetAnim and
     * advanceAnim maintain it.
     */
    byte[] diverAnim = new byte[4];
    /**
     * Horizontal shake added to the diver's x in pose 2.
     */
    byte attackOffset=0;
    /**
     * Frames after a hit during which the keys do not steer.
     */
    byte hitTimer=0;
    byte lives=3;
    /**
     * Cause of the last death. 0 or more is the index of the enemy that bit, and -1 to -4 pick
     * fixed messages in state 15. Each stage start sets -3.
     */
    byte deathCode=(byte)0xfd;
    /**
     * Two state flags. keyHeld[0] changes meaning by state: in play it marks the diver as just
     * hit, with no further hits until stateCounters[0] runs out; on the map, that a stage was
     * picked; in results, that more kill rows wait; in state 18, that the rating is showing; in
     * state 19, the yes answer. keyHeld[1] records a steering press in the current play frame.
     */
    boolean[] keyHeld = new boolean[2];
    /**
     * [0] is a per-state counter: hit immunity in play, the pick delay on the map, the page in
     * state 16, the colour index in state 20, the page in state 21. [1] is the cursor's facing on
     * the map: 0 left, 1 right, 2 up, 3 down.
     */
    byte[] stateCounters = new byte[2];
    /**
     * Highlighted row on the menu screens. In play it is the tool (0 none, 1 gun, 2 bomb, 3 drop
     * item), and in state 18 the number of cleared stages.
     */
    byte selection=0;
    /**
     * [0] is the sound switch. [1] is the options choice for the score row, true to view and false
     * to reset.
     */
    boolean[] soundOn = {true,true,true};
    /**
     * Map cursor position in state 8, and the boat's position in states 9 to 12, in screenImage
     * pixels.
     */
    short[] playerPos = new short[2];
    /**
     * Twenty coordinate pairs, all multiples of 12 and at most 156, so they fall inside the
     * 180-pixel area. stageStatus, cellFrame and cellFrameTimer have one slot per entry.
     */
    short[][] cellPositions={{12,48},{48,48},{24,84},{72,24},{48,84},{48,120},{72,48},{120,36},{108,72},{144,12},{72,72},{48,144},{84,144},{120,120},{144,48},{96,48},{96,96},{156,96},{144,144},{72,96}};
    /**
     * Per-stage status: 0 hidden, 1 cleared (drawn as tile 158), 2 open, 3 open and marked; 2 and
     * 3 draw as the blinking cells 230 and 231. A stage can be entered only with status above 1.
     * Index 19 set to 1 marks the last stage as done.
     */
    byte[] stageStatus = new byte[20];
    /**
     * Ascending bounds that end at 20, the length of cellPositions.
     */
    byte[] cellLimits={5,9,10,13,15,16,17,18,19,20};
    /**
     * Highest unlocked group. Stages 0 to cellLimits[cellGroup] - 1 are on the map, and the
     * group's own stages start at cellLimits[cellGroup - 1], or at 0 for group 0. Group 1, for
     * example, covers stages 5 to 8, whose statuses are settings[1] to settings[4].
     */
    byte cellGroup=0;
    /**
     * Blink frame (0 or 1) of each stage cell, switched every 3 map frames by cellFrameTimer.
     */
    byte[] cellFrame = new byte[20];
    byte[] cellFrameTimer = new byte[20];
    /**
     * Eight bullet slots, each with a position, a table-1 animation state and an active flag.
     * bulletBox is their shared hit box.
     */
    short[][] bulletPos = new short[8][2];
    byte[] bulletBox = {1,1,10,10};
    byte[][] bulletData = new byte[8][4];
    boolean[] bulletActive = new boolean[8];
    /**
     * Enemy positions. Rows 0 to enemyCount - 1 are the live enemies, in level pixels. In the last
     * stage, rows 12 to 21 hold launcher and fragment positions in 1/96 pixel, and the credits use
     * rows 5 and 6 for band edges.
     */
    short[][] enemyPos = new short[30][2];
    /**
     * Hit box of each enemy {x1, y1, x2, y2}, relative to its position and set by configureEnemy.
     * [4] is the middle probe height that type 0 uses.
     */
    byte[][] enemyData = new byte[30][5];
    /**
     * Behaviour type, 0 to 13, branched on in updateEntities. It also indexes baseHp and
     * stageRecords and picks the sprite cells in drawMonsters.
     */
    byte[] entityType = new byte[30];
    boolean[] entityAlive = new boolean[30];
    byte enemyCount=0;
    /**
     * Per-enemy timer whose meaning depends on the type: a wait before moving, a heal cooldown, a
     * fire interval, a touch lifetime or a launch countdown.
     */
    byte[] entityTimer = new byte[30];
    /**
     * Starting hit points by type. A shot takes one per hit.
     */
    byte[] baseHp={5,1,1,1,1,1,1,1,0,100,1,100,100,10};
    byte[] enemyHp = new byte[30];
    /**
     * True while an enemy is dying. It no longer moves or hurts, it blinks, and it is removed when
     * dyingTimer drops below 0.
     */
    boolean[] enemyFrozen = new boolean[30];
    /**
     * Countdown of a dying enemy: 16 after a kill, so it blinks for 17 frames, and 2 otherwise.
     */
    byte[] dyingTimer = new byte[30];
    boolean[] enemyFacingRight = new boolean[30];
    byte[][] entityAnim = new byte[30][4];
    /**
     * Per enemy type: [0] kills this stage, or -1 when the type is not counted, and [1] the points
     * earned. The caps of 99 and 99999 fit the two- and five-digit columns of the results screen.
     */
    int[][] stageRecords = new int[14][2];
    /**
     * Velocity in 1/96 pixel for the last stage's launchers (slots 1 and 2) and their fragments
     * (slots 3 to 10).
     */
    short[][] effects = new short[11][2];
    /**
     * True while launcher 1 or 2 is in flight.
     */
    boolean[] stageDone = new boolean[3];
    /**
     * Aim class of each launcher: 0 level, 1 diagonal, 2 vertical. Slot 0 is set to 1 when the
     * core dies.
     */
    byte[] stageBonus = new byte[3];
    /**
     * Selects which of the two mirror forms an aim class uses.
     */
    boolean[] stageFlag = new boolean[3];
    /**
     * Camera origin of the last stage, used to turn its 1/96-pixel positions into level pixels.
     * cameraX2 also serves as the left edge of the pickup label.
     */
    short cameraX2=0;
    short cameraY=0;
    byte scrollStep=0;
    byte phase=0;
    boolean introMode=false;
    /**
     * Chooses the launchers' facing in configureEnemy and in the vertical aim cases.
     */
    boolean reverseAim=false;
    byte randomTarget=0;
    /**
     * Set when the core (type 13) is destroyed. State 11 counts the last stage as won only with it
     * set, and the core's timer then cycles.
     */
    boolean bossActive=false;
    boolean active=false;
    /**
     * Position of the gun shot and its impact. The closing scenes reuse it for text positions.
     */
    short[] effectPos = new short[2];
    /**
     * Shot hit box. All four values are zero, so the shot is tested as the single point at
     * effectPos.
     */
    byte[] shotBox = new byte[4];
    /**
     * Gun ammunition: 5 at each stage start and topped up to 5 on surfacing. A kind 10 pickup adds
     * 5, up to 30.
     */
    byte shots=0;
    boolean shotActive=false;
    boolean movingRight=false;
    byte shotCooldown=0;
    boolean impactActive=false;
    byte impactTimer=0;
    byte impactFrame=0;
    /**
     * Bomb position in level pixels, aligned to a tile when the bomb is placed.
     */
    short[] cameraPos = new short[2];
    boolean bombActive=false;
    /**
     * Bomb count: 5 at start and topped up to 5 on surfacing. A kind 11 pickup adds 3, up to 30.
     */
    byte bombs=0;
    /**
     * Blast box around the bomb's tile. It reaches 9 px beyond the tile's left and top edges and 7
     * px past its right and bottom (the tile is 12 wide), 28 px square in all.
     */
    byte[] bombBox={-9,-9,19,19};
    /**
     * Bomb phase: 0 is a fuse of 30 frames, 1 to 4 last one frame each, and 5 is smoke for 6
     * frames.
     */
    byte bombStage=0;
    byte bombTimer=0;
    /**
     * Number of item slots in use, a prefix of the 30-slot item arrays.
     */
    byte activeItemCount=0;
    /**
     * Seabed items: position in level pixels, table-2 animation state (actorData), content kind
     * and alive flag.
     */
    short[][] actorPos = new short[30][2];
    /**
     * Beyond the animation, actorData[i][0] (the sequence) decides behaviour. 0 is a two-tile item
     * that hands over its kind when touched, 1 and 5 play once and do not fall, and 2 to 4 are
     * loose items.
     */
    byte[][] actorData = new byte[30][4];
    byte[] actorKind = new byte[30];
    boolean[] actorAlive = new boolean[30];
    /**
     * Marks items that were still in the stage when the diver surfaced, so state 10 can bring them
     * back.
     */
    boolean[] actorPending = new boolean[30];
    /**
     * Set once the diver has stopped touching a loose item. Only then can it be picked up, so an
     * item just dropped is not grabbed again at once.
     */
    boolean[] actorHit = new boolean[30];
    /**
     * Item hit boxes: hitBoxA for the two-tile form (frame 4), hitBoxB for single tiles.
     */
    byte[] hitBoxA={7,0,19,12};
    byte[] hitBoxB={0,0,10,12};
    byte carriedCount=0;
    /**
     * Index of the item that stays hidden and fixed until the tiles at its row, in columns x / 12
     * and (x + 12) / 12, are both empty. -1 when there is none.
     */
    byte exitIndex=-1;
    /**
     * Weight of each item kind 0 to 7, added to carriedWeight.
     */
    byte[] costTable={10,1,1,1,2,3,4,5};
    /**
     * Points for each item kind 0 to 7.
     */
    short[] scoreTable={999,300,400,100,200,300,400,500};
    /**
     * Results totals: [k][0] is the count and [k][1] the points. Rows 0 to 2 hold kinds 0 to 2,
     * and row 3 holds kinds 3 to 7.
     */
    short[][] stats=new short[4][2];
    /**
     * Digit buffers for the four results rows. blankDigits keeps the leading-zero counts that
     * fillDigits returns.
     */
    byte[][] countDigits=new byte[4][2];
    byte[][] sumDigits=new byte[4][5];
    byte[][] blankDigits=new byte[4][2];
    boolean labelActive=false;
    short nextX=0;
    short nextY=0;
    byte pickupType=0;
    byte labelTimer=0;
    byte labelFrame=0;
    byte labelFrameDelay=0;
    /**
     * Pool of ten tile-break effects. A slot is free when its explosionTimer is 0.
     */
    short[][] explosionPos=new short[10][2];
    byte[] explosionTimer=new byte[10];
    short[] explosionTile=new short[10];
    byte[] explosionFrame=new byte[10];
    /**
     * Column x positions and row y positions of the results screen.
     */
    short[] columnX={24,36,156,60,144};
    short[] rowY={60,84,108,132,156};
    /**
     * Eight decimal digits of a number, lowest first, drawn together with cursor. The collision
     * code also uses slots 0 to 4 as scratch tile indices: left column, top row, right column,
     * bottom row, middle row.
     */
    byte[] digitBuffer=new byte[8];
    /**
     * Leading zeros of digitBuffer, from fillDigits. The draw loops show digitBuffer.length -
     * cursor digits.
     */
    byte cursor=0;
    /**
     * Step by which red and green grow per sky line in drawSky.
     */
    byte currentLevel=2;
    /**
     * Darkening of the water per scanline, in 1/256 of a blue level.
     */
    int fogSlope=55;
    /**
     * Busy flag with several uses. In play, true freezes the simulation (the stage banner, the
     * pickup label). In results, it means a count-up is running. In the credits, it means all
     * movement has finished this frame.
     */
    boolean bossSpawned=false;
    byte currentStage=0;
    /**
     * False on entry to a state; set once its one-time setup has run.
     */
    boolean dirty=false;
    /**
     * Position of screenImage on the device, centring its 180-pixel width. A 176-pixel screen
     * gives offsetX -2. Tile callers add it, and drawTileInView subtracts it again.
     */
    short offsetX=0;
    short offsetY=0;
    short viewWidth=0;
    short viewHeight=0;
    /**
     * Level size in pixels, 12 per tile.
     */
    short levelWidth=0;
    short floorY=0;
    /**
     * Camera position in level pixels. The play area shows 180 x 168 pixels from here.
     */
    short scrollX=0;
    short scrollY=0;
    /**
     * Camera position that drawMap last rendered, so the next call shifts only by the difference.
     */
    short lastCamX=0;
    short lastCamY=0;
    /**
     * General frame countdown, used differently by each state.
     */
    int timerTicks=0;
    byte animFrame=0;
    byte animTimer=0;
    /**
     * Depth travelled in pixels while diving. On the results screen it holds a running total.
     */
    int progress=0;
    int lastProgress=0;
    /**
     * Colour change per health line: 255 / (level * 12).
     */
    int healthColorStep=0;
    byte blinkCounter=0;
    /**
     * Depth in tiles, as three digits for the HUD.
     */
    byte[] digits=new byte[3];
    /**
     * Score shown on the total page of the results, counting up to score.
     */
    int bestScoreStart=0;
    int score=0;
    int[][] hudValues=new int[3][16];
    byte[][] itemSlots=new byte[8][3];
    /**
     * Eight best scores, highest first, mirrored in store records 1 to 8.
     */
    int[] highScores=new int[8];
    boolean hasBonus=false;
    int lastKeyCode=-1;
    int keyCounter=0;
    int[] flashColors={0xff0000,0x00ff00,0x0000ff,0xffff00,0xff8000,0xff00ff,0x80ff00};
    int bonusCount=0;
    boolean levelRaised=false;
	boolean bonusRaised=false;
	short[][] tileMap;
	short[][] tileIds;
    String[] stageNames={"1","2","3","4","5","6","7","8","9","\u79d8\u57df\u4e00","10","11","12","13","14","15","\u79d8\u57df\u4e8c","\u79d8\u57df\u4e09",
            "\u79d8\u57df\u56db"};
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
    byte [][][][] animTables={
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
     * The handset's soft key codes, left and right.
     */
    protected static final int SOFT_KEY_LEFT = -21;
    protected static final int SOFT_KEY_RIGHT = -22;

    public int keyAction;

    private Image sloganImage = null;
    private Image successImage = null;
    private Image boxImage = null;
    private Image loaderImage = null;
    private Image copyrightImage = null;
    private Image logoImage = null;

    private int loadTick = 0;

    private Random random = new Random();

    public static int flashPhase;

    public static final int GRAY = 0x00C0C0C0;
    public static final int BLUE = 0x000000ff;
    public static final int RED = 0x00ff0000;
    public static final int WHITE = 0x00ffffff;

    public int frameCounter = 0;

    public boolean showLoadBar = true;

    private static Image barImage = Image.createImage(180, 12);
    private static Graphics horizSeamGraphics = barImage.getGraphics();

    private static Image sideBarImage = Image.createImage(12, 180);
    private static Graphics sideBarGraphics = sideBarImage.getGraphics();

    protected long lastFrameTime = 0;

    public GameScreen(Midlet midlet) {
        super(false);
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.viewWidth=(short)this.getWidth();
        this.viewHeight=204;
        this.offsetX=(short)((this.viewWidth-180)/2);
        this.offsetY=4;


    }


	protected void keyPressed(int keyCode) {
		this.keyAction = mapKeyCode(keyCode);
		if ((this.gameState > 7) && (this.keyAction == SOFT_KEY_LEFT)) {
			stopMusic();
			this.inMenu = false;
			this.pendingState = this.gameState;
			if (this.pendingState == 13) {
				this.savedSelection = this.selection;
			}
			this.keyAction = 100;
			setState(2);
		}
		switch (this.gameState) {
		case -3:
			markStartTime();
			this.gameState = -2;
			return;
		case -2:
			this.gameState = -1;
			return;
		case 13:
			if (this.keyAction == KEY_NUM1) {
				this.switchToolPressed = true;
				return;
			}
			if (this.keyAction == KEY_NUM3) {
				this.useToolPressed = true;
				return;
			}
			break;
		case 16:
			if ((this.keyAction == SOFT_KEY_RIGHT) || (this.keyAction == FIRE)) {
				this.confirmPressed = true;
				return;
			}
			break;
		case 17:
			if ((this.keyAction != SOFT_KEY_RIGHT) && (this.keyAction != FIRE))
				break;
			for (int i = 0; i < this.highScores.length; i++) {
				if (this.score > this.highScores[i]) {
					for (int k = this.highScores.length - 2; k >= i; k--) {
						writeHiScore(this.highScores[k], k + 1);
						this.highScores[(k + 1)] = this.highScores[k];
					}
					this.highScores[i] = this.score;
					writeHiScore(this.highScores[i], i);
					if (this.stageStatus[19] == 1) {
						setState(18);
						// This break leaves only the search loop, so music 9 still plays.
						break;
					}

					setState(19);

					break;
				}
			}

			playMusic(9);
			break;
		case 19:
			if ((this.keyAction == LEFT) || (this.keyAction == RIGHT)) {
				this.keyHeld[0] = !this.keyHeld[0];
				playMusic(1);
				this.needsRedraw = true;
			}
			if ((this.keyAction == SOFT_KEY_RIGHT) || (this.keyAction == FIRE)) {
				if (this.keyHeld[0]) {
					this.lives = 3;
					this.score = 0;
					setState(8);
					this.hasBonus = true;
				} else {
					setState(18);
				}
				playMusic(9);
				return;
			}
			break;
		case 3:
			if (this.keyAction == UP) {
				playMusic(5);
				this.needsRedraw = true;
				// Option 3 has only two rows, so selection wraps within 0..1.
				if (--this.selection < 0) {
					this.selection = 1;
					return;
				}
				break;
			}
			if (this.keyAction == DOWN) {
				playMusic(5);
				this.needsRedraw = true;
				if (++this.selection > 1) {
					this.selection = 0;
					return;
				}
				break;
			}
			if ((this.keyAction != LEFT) && (this.keyAction != RIGHT)) {
				if ((this.keyAction != SOFT_KEY_RIGHT) && (this.keyAction != FIRE)) {
					if ((this.keyAction != SOFT_KEY_LEFT) && (this.keyAction != FIRE))
						break;
					setState(2);
					playMusic(9);
					return;
				}
				this.needsRedraw = true;
				if (this.selection == 1) {
					if (!this.soundOn[1]) {
						// reset the high score table and the saved progress
						for (int i = 0; i < 8; i++) {
							this.highScores[i] = 10000 - 1000 * i;
							writeHiScore(this.highScores[i], i);
						}
						this.lives = 3;
						this.score = 0;
						this.cellGroup = 0;
						this.level = 1;
						this.settings[7] = this.level;
						writeHiScoreFlag(this.settings[7], 7);
						for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
							this.stageStatus[i] = 2;
						}
						writeHiScoreFlag((byte) 0, 0);
						for (int i = 1; i < 6; i++) {
							writeHiScoreFlag((byte) 2, i);
						}
						this.soundOn[this.selection] = !this.soundOn[this.selection];
					} else {
						this.resultCode = 3;
						setState(5);
					}
					playMusic(9);
					return;
				}
				break;
			}
			playMusic(5);
			this.needsRedraw = true;
			if ((this.inMenu) || (this.selection != 1)) {
				this.soundOn[this.selection] = !this.soundOn[this.selection];
			}
			switch (this.selection) {
			case 0:
				if (this.soundOn[0]) {
					playMusic(5);
					return;
				}

				if (!this.soundOn[0])
					stopMusic();
				break;
			}
			return;
		case 4:
			if (this.keyAction == LEFT) {
				playMusic(5);
				this.needsRedraw = true;
				if (--this.selection < 0)
					this.selection = 5;
			} else if (this.keyAction == RIGHT) {
				playMusic(5);
				this.needsRedraw = true;
				if (++this.selection > 5) {
					this.selection = 0;
				}
			}
			if ((this.keyAction != SOFT_KEY_LEFT) && (this.keyAction != FIRE))
				break;
			setState(2);
			playMusic(9);
			return;
		case 1:
			if (this.keyAction == SOFT_KEY_LEFT) {
				this.pendingState = 1;
				setState(2);
				return;
			}
			if ((this.keyAction != SOFT_KEY_RIGHT) && (this.keyAction != FIRE))
				break;
			if (this.cellGroup > 0) {
				for (int i = 0; i < this.cellLimits[(this.cellGroup - 1)]; i++) {
					this.stageStatus[i] = 1;
				}
			}
			for (int i = this.cellLimits[this.cellGroup]; i < this.stageStatus.length; i++)
				this.stageStatus[i] = 0;
			setState(8);
			return;
		case 5:
			if ((this.keyAction == SOFT_KEY_LEFT) || (this.keyAction == FIRE)) {
				if (this.resultCode == 3) {
					this.gameState = 3;
					this.resultCode = -4;
				} else {
					setState(2);
				}
				playMusic(9);
				return;
			}
			break;
		case 6:
			if ((this.keyAction == SOFT_KEY_LEFT) || (this.keyAction == FIRE)) {
				setState(2);
				playMusic(9);
				return;
			}
			break;
		case 2:
			if (this.keyAction == SOFT_KEY_LEFT) {
				if ((!this.needsRepaint) && (this.hasSavedGame)) {
					this.needsRepaint = true;
					this.hasSavedGame = false;
					repaint();
					return;
				}
				if (this.inMenu) {
					setState(1);
					return;
				}
				if (this.pendingState == 13) {
					this.needsRepaint = true;
					this.selection = this.savedSelection;
					this.gameState = this.pendingState;
				} else if ((9 <= this.pendingState) && (this.pendingState <= 12)) {
					this.needsRedraw = true;
					this.gameState = this.pendingState;
				} else {
					this.gameState = this.pendingState;
				}
				switch (this.gameState) {
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					this.lastMusicTrack = 4;
					break;
				case 18:
					this.lastMusicTrack = 2;
					break;
				case 20:
					this.lastMusicTrack = 3;
					break;
				default:
					this.lastMusicTrack = 5;
				}

				playMusic(this.lastMusicTrack);
				return;
			}
			if (this.keyAction == UP) {
				// With a saved game the choice is between two rows (continue or new game).
				// Otherwise selection cycles through the six menu rows 0..5.
				if (this.hasSavedGame) {
					if (--this.menuSelection < 0) {
						this.menuSelection = 1;
					}
				} else if (--this.selection < 0)
					this.selection = 5;
			} else if (this.keyAction == DOWN) {
				if (this.hasSavedGame) {
					if (++this.menuSelection > 1)
						this.menuSelection = 0;
				} else if (++this.selection > 5) {
					this.selection = 0;
				}
			}
			if ((this.keyAction != SOFT_KEY_RIGHT) && (this.keyAction != FIRE))
				break;
			playMusic(9);
			if (this.hasSavedGame) {
				switch (this.menuSelection) {
				case 1:
					// start a new game instead of continuing the saved one
					this.lives = 3;
					this.score = 0;
					this.level = 1;
					this.settings[7] = this.level;
					writeHiScoreFlag(this.settings[7], 7);
					this.cellGroup = 0;
					for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
						this.stageStatus[i] = 2;
					}
					writeHiScoreFlag((byte) 0, 0);
					for (int i = 1; i < 6; i++) {
						writeHiScoreFlag((byte) 2, i);
					}
					for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
						this.stageStatus[i] = 2;
					}
					break;
				}
				if (this.cellGroup > 0) {
					for (int i = 0; i < this.cellLimits[(this.cellGroup - 1)]; i++) {
						this.stageStatus[i] = 1;
					}
				}

				for (int i = this.cellLimits[this.cellGroup]; i < this.stageStatus.length; i++) {
					this.stageStatus[i] = 0;
				}

				this.hasSavedGame = false;
				setState(8);

				return;
			}

			switch (this.selection) {
			case 0:
				if (this.inMenu) {
					if (this.needsRepaint) {
						this.needsRepaint = false;
						this.hasSavedGame = true;
						repaint();
						return;
					}

					if (this.cellGroup > 0) {
						for (int i = 0; i < this.cellLimits[(this.cellGroup - 1)]; i++) {
							this.stageStatus[i] = 1;
						}
					}

					for (int i = this.cellLimits[this.cellGroup]; i < this.stageStatus.length; i++) {
						this.stageStatus[i] = 0;
					}

					setState(8);
					return;
				}

				this.inMenu = true;
				this.gameState = this.pendingState;
				if (this.gameState == 13) {
					this.needsRepaint = true;
					this.selection = this.savedSelection;
				} else if ((9 <= this.gameState) && (this.gameState <= 12)) {
					this.needsRedraw = true;
				}
				playMusic(this.lastMusicTrack);
				return;
			case 1:
				setState(4);
				return;
			case 2:
				setState(3);
				return;
			case 3:
				setState(5);
				return;
			case 4:
				try {
					if (this.aboutImage == null)
						this.aboutImage = Image
								.createImage("/about_176_208_B.png");
				} catch (Exception e) {
				}
				setState(6);
				return;
			case 5:
				if (this.inMenu) {
					this.settings[6] = (this.soundOn[0] ? (byte) 1 : (byte) 0);
					writeHiScoreFlag(this.settings[6], 6);
					quit();
					return;
				}
				this.needsRedraw = true;
				this.inMenu = true;
				this.needsRepaint = true;
				this.menuSelection = 0;
				this.gameState = 2;
				this.selection = 0;
				break;
			}
			return;
		}
	}

	protected void keyRepeated(int keyCode) {
		this.keyAction = mapKeyCode(keyCode);
	}

	protected void keyReleased(int keyCode) {
		this.keyAction = 100;
	}

	protected void hideNotify() {
		pauseGame();
	}

	public void pauseGame() {
		if ((this.visible) && (this.gameState >= 1)) {
			stopMusic();
			if (this.gameState == 13) {
				this.savedSelection = this.selection;
				this.inMenu = false;
				this.pendingState = this.gameState;
				setState(2);
			}
			this.visible = false;
		}
	}

	protected void showNotify() {
		if ((!this.visible) && (this.gameState >= 1)) {
			playMusic(this.lastMusicTrack);
			this.visible = true;
		}
	}

	public void quit() {
		this.midlet.destroyApp(false);
		this.midlet.notifyDestroyed();
	}

	public void loadScores() {
		this.frameCounter = 60;
		repaint();
		try {
			RecordStore dat;
			int recordSize;
			// A store with fewer than 16 records is not fully seeded yet: the missing records get
			// their defaults. Records 1..8 hold scores as decimal text, and records 9..16 hold
			// one-byte flags.
			if ((recordSize = (dat = RecordStore.openRecordStore("HiScore", true)).getNumRecords()) < 16) {
				// first run: seed the default high scores and settings flags
				byte[][] defaultFlags = { { 0 }, { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 1 }, { 1 } };
				int[] defaultScores = { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000 };

				for (int i = recordSize; i < 8; ++i) {
					byte[] bytes = Integer.toString(defaultScores[i]).getBytes();
					dat.addRecord(bytes, 0, bytes.length);
					dat.getNumRecords();
				}

				for (int i = (recordSize > 8) ? recordSize : 8; i < 16; ++i) {
					dat.addRecord(defaultFlags[i - 8], 0, defaultFlags[i - 8].length);
					dat.getNumRecords();
				}
			} else {
				this.needsRepaint = true;
			}

			dat.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		this.frameCounter = 74;
		repaint();

		int i;
		for (i = 0; i < 8; ++i) {
			this.highScores[i] = readHiScore(i);
		}

		for (i = 0; i < 8; ++i) {
			this.settings[i] = readHiScoreFlag(i);
		}

		this.cellGroup = this.settings[0];

		for (i = 0; i
				+ (this.cellGroup == 0 ? 0 : this.cellLimits[(this.cellGroup - 1)]) < this.cellLimits[this.cellGroup]; ++i) {
			this.stageStatus[i
					+ (this.cellGroup == 0 ? 0 : this.cellLimits[(this.cellGroup - 1)])] = this.settings[(i + 1)];
		}

		this.level = this.settings[7];
		this.soundOn[0] = (this.settings[6] == 1);
		this.frameCounter = 88;
		repaint();
	}

	public void run() {
		int i = 0;
		try {
			this.sloganImage = Image.createImage("/slogan.png");
			this.logoImage = Image.createImage("/monternet.png");

			this.boxImage = Image.createImage("/bbox50.png");
			this.loaderImage = Image.createImage("/com2usload.png");
		} catch (Exception e) {
		}
		this.gameState = -3;
		for (;;) {
			if (this.gameState == -3)
				if (this.loadTick <= 298) {
					this.loadTick += 18;
					repaint();
					delay(10);
				} else {
					markStartTime();
					this.gameState = -2;
				}
			if (this.gameState == -2) {
				repaint();
				if (getElapsedTime() >= 1500L) {
					if (this.successImage != null) {
						this.successImage = null;
					}
					System.gc();
					this.gameState = -1;
				}
			}
			if (this.gameState == -1) {
				repaint();
				onReset();
				loadScores();
				delay(100);
				setState(1);
			}
			i++;
			if ((this.idle) && (i >= 2)) {
				i = 0;
				if (this.pendingRedraw) {
					this.pendingRedraw = false;
					this.needsRedraw = true;
				}
				repaint();
			}
			try {
				Thread.sleep(40L);
			} catch (Exception e) {
			}
		}
	}

	private void drawIntro(Graphics graphics) {
		graphics.setColor(WHITE);
		graphics.fillRect(0, 0, 176, 208);
		if ((this.loadTick >= 110) && (this.loadTick <= 298)) {
			if (this.loadTick == 298) {
				this.loadTick += 2;
				return;
			}

			graphics.translate(0, 0);
			graphics.setClip(0, 0, 176, 208);
			graphics.drawImage(this.logoImage,
					(getWidth() - 116) / 2,
					(getHeight() - 20 - 60) / 2, 20);
		}

		graphics.translate(
				(getWidth() - this.sloganImage.getWidth()) / 2,
				(getHeight() - this.sloganImage.getHeight() - this.logoImage.getHeight()) / 2
						+ this.logoImage.getHeight() + 4);
		// Clipping to loadTick is what makes the slogan appear left to right.
		graphics.setClip(0, 0, this.loadTick, this.sloganImage.getHeight());
		graphics.drawImage(this.sloganImage, 0, 0, 20);
	}

	private void drawLoading(Graphics graphics) {
		graphics.setColor(WHITE);
		graphics.fillRect(0, 0, 176, 208);
		if (this.boxImage != null) {
			graphics.drawImage(this.boxImage, 0, 0, 20);
		}
		if (this.loaderImage != null) {
			graphics.drawImage(this.loaderImage, 88, 88 + 16, 17);
		}
		if (this.showLoadBar) {
			graphics.setColor(0);
			graphics.drawRect(44, 183, 89, 8);
			graphics.setColor(RED);
			graphics.fillRect(45, 184, this.frameCounter, 7);
		}
	}

	public void delay(int ms) {
		try {
			Thread.sleep(ms);
			return;
		} catch (InterruptedException e) {
		}
	}

	public void paint(Graphics graphics) {
		this.idle = false;

		switch (this.gameState) {
		case -1:
			drawLoading(graphics);
			break;
		case -2:
			graphics.setColor(WHITE);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			if (this.successImage == null) {
				try {
					this.successImage = Image
							.createImage("/success_logo.png");
				} catch (Exception e) {
				}
			}

			graphics.drawImage(this.successImage, this.viewWidth / 2, this.viewHeight / 2
					- this.successImage.getHeight() / 2, 17);
			break;
		case -3:
			drawIntro(graphics);
			break;
		}

		if (this.gameState > 0) {
			renderScreen(this.screenGraphics);
			graphics.drawImage(this.screenImage, this.offsetX,
					this.offsetY, 4 | 16);
		}

		this.idle = true;
	}


	public void renderScreen(Graphics graphics) {
		switch (gameState) {
		case 1:
			if (!dirty) {
				sloganImage = null;
				logoImage = null;
				boxImage = null;
				loaderImage = null;
				tileMap = null;
				System.gc();

				loadTitleImages();
				loadTileData();
				prepareTitle();

				selection = 0;

				needsRedraw = true;
				dirty = true;

				playMusic(0);
			}

			needsRedraw = false;
			{
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 180, 180);

				graphics.drawImage(titleImage, 90, 0, Graphics.HCENTER
						| Graphics.TOP);

				graphics.drawImage(copyrightImage, 90, (viewHeight >> 1) + 36,
						Graphics.HCENTER | Graphics.TOP);

				drawBottomBar(graphics, menuLabel, startLabel);
			}
			break;
		case 2:
			if (!dirty) {
				stopMusic();
				releaseTitleImages();
				loadGameImages();
				loadMapImage();

				selection = 0;

				needsRedraw = true;
				dirty = true;
			}
			if (needsRedraw) {
				needsRedraw = false;
			}

			drawOverlay(graphics);

			{
				drawBottomBar(graphics, backLabel, selectLabel);

				if (hasSavedGame) {

					drawOutlinedText(
							graphics,
							"继  续",
							(viewWidth >> 1) - offsetX,
							((viewHeight / 2 - 18 - offsetY) << 1) / 3,
							Graphics.HCENTER | Graphics.TOP,
							menuSelection == 0 ? WHITE : 0xff8000, 0);

					drawOutlinedText(
							graphics,
							"新游戏",
							(viewWidth >> 1) - offsetX,
							((viewHeight / 2 + 18 - offsetY) << 1) / 3,
							Graphics.HCENTER | Graphics.TOP,
							menuSelection == 1 ? WHITE : 0xff8000, 0);
				} else {
					drawMenu(graphics);
				}
			}
			break;
		case 3:
			if (!dirty) {
				selection = 0;

				needsRedraw = true;
				dirty = true;
			}

			drawOverlay(graphics);

			graphics.setFont(font);

			drawOutlinedText(graphics, "选项", viewWidth >> 1, 18,
					Graphics.HCENTER | Graphics.TOP, 0xff8000, 0);

			drawOutlinedText(graphics, "声音", 10, 43, Graphics.TOP | Graphics.LEFT,
					selection == 0 ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "开", 70, 43, Graphics.TOP | Graphics.LEFT,
					soundOn[0] ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "关", 90, 43, Graphics.TOP | Graphics.LEFT,
					!soundOn[0] ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "高分榜", 10, 65, Graphics.TOP | Graphics.LEFT,
					selection == 1 ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "查看", 30, 80, Graphics.TOP | Graphics.LEFT,
					soundOn[1] ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "初始化", 70, 80, Graphics.TOP | Graphics.LEFT,
					!soundOn[1] ? 0xffffff : 0x000000, 0);

			drawOutlinedText(graphics, "左右键更改选项", viewWidth >> 1, 95,
					Graphics.HCENTER | Graphics.TOP, 0xff8000, 0);
			if (selection == 1) {
				drawBottomBar(graphics, backLabel, selectLabel);
			} else {
				drawBottomBar(graphics, backLabel, emptyLabel);
			}
			break;
		case 4:
			if (!dirty) {
				selection = 0;

				needsRedraw = true;
				dirty = true;
			}

			if (needsRedraw) {
				needsRedraw = false;

				drawOverlay(graphics);
				graphics.setFont(font);

				if (selection != 5) {
					drawOutlinedText(graphics, "游戏规则", 80, 9,
							Graphics.HCENTER | Graphics.TOP, 0xff8000, 0);
				} else {
					drawOutlinedText(graphics, "基本操作", (80), 9,
							Graphics.HCENTER | Graphics.TOP, 0xff8000, 0);
				}

				switch (selection) {
				case 0:
					drawOutlinedText(graphics, "(1/6)", 130, 9,
							Graphics.HCENTER | Graphics.TOP, WHITE, 0);
					break;
				case 1:
					drawOutlinedText(graphics, "(2/6)", 130, 9,
							Graphics.HCENTER | Graphics.TOP, WHITE, 0);
					break;
				case 2:
					drawOutlinedText(graphics, "(3/6)", 130, 9,
							Graphics.HCENTER | Graphics.TOP, WHITE, 0);
					break;
				case 3:
					drawOutlinedText(graphics, "(4/6)", 130, 9,
							Graphics.HCENTER | Graphics.TOP, WHITE, 0);
					break;
				case 4:
					drawOutlinedText(graphics, "(5/6)", 130, 9,
							Graphics.HCENTER | Graphics.TOP, WHITE, 0);
					break;
				case 5:
					drawOutlinedText(graphics, "(6/6)", 130, 9,
							Graphics.HCENTER | Graphics.TOP, WHITE, 0);
					break;
				default:
					break;
				}

				for (int i = 0; i < 5; i++) {
					if (selection == 5) {
						drawOutlinedText(graphics, helpText[selection][i], 20, 36
								+ (i) * 18 - 9, Graphics.TOP | Graphics.LEFT,
								0xffffff, 0);
					} else {
						drawOutlinedText(graphics, helpText[selection][i],
								viewWidth >> 1, 36 + (i) * 18 - 9,
								Graphics.HCENTER | Graphics.TOP,
								0xffffff, 0);
					}

				}

			}

			drawBottomBar(graphics, backLabel, emptyLabel);

			break;
		case 5:
			if (!dirty) {
				needsRedraw = true;
				dirty = true;
			}

			if (needsRedraw) {
				needsRedraw = false;

				drawOverlay(graphics);

				graphics.setColor(255, 255, 255);
				graphics.setFont(font);
				graphics.drawString("探宝奇兵之王", (90), 7, Graphics.TOP
						| Graphics.HCENTER);

				for (int i = 0; i < 8; i++) {
					graphics.drawString("" + (i + 1), (15), 30 + (i) * 18,
							Graphics.TOP | Graphics.RIGHT);
					graphics.drawString(".", (19), 30 + (i) * 18,
							Graphics.TOP | Graphics.LEFT);
					graphics.drawString("" + highScores[i], (27),
							30 + (i) * 18, Graphics.TOP | Graphics.LEFT);
				}

				for (int i = 0; i < 8; i++) {
					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 229),
							(short) (102), (short) (30 + (i) * 18 + offsetY + 2));
				}
			}

			drawBottomBar(graphics, backLabel, emptyLabel);
			break;
		case 6:
			drawOverlay(graphics);

			drawAboutScreen(graphics);

			drawBottomBar(graphics, backLabel, emptyLabel);
			break;
		case 8:
			if (!dirty) {
				releaseTitleImages();
				loadGameImages();
				loadTileMap();
				loadMapImage();

				timerTicks = 30;

				playerPos[0] = 24;
				playerPos[1] = 18;
				stateCounters[1] = 3;

				stateCounters[0] = 0;
				keyHeld[0] = false;
				blankDigits[0][0] = fillDigits(lives, countDigits[0]);
				cursor = fillDigits(score, digitBuffer);
				needsRedraw = true;
				dirty = true;
			}
			drawBottomBar(graphics, menuLabel, emptyLabel);

			if (needsRedraw) {
				needsRedraw = false;

				drawOverlay(graphics);
				if (timerTicks > 0) {
					drawOutlinedText(
							graphics,
							"关卡",
							(90),
							((((viewHeight >> 1) - 24) << 1) / 3) - 6,
							Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
					drawOutlinedText(
							graphics,
							"选择",
							(90),
							((((viewHeight >> 1) - 8) << 1) / 3) - 6,
							Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
				}
				playMusic(4);
			}
			if (timerTicks > 0) {
				drawTileInView(graphics, setFlipFlags(0, true, 0, false, false,
						0), (short) (72 + offsetX), (short) (102 + offsetY));
				drawTileInView(graphics, setFlipFlags(0, true, 0, false, false,
						226), (short) (85 + offsetX + 4), (short) (105
						+ offsetY));

				for (int i = 0; i < countDigits[0].length - blankDigits[0][0]; i++) {
					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 118 + countDigits[0][i]), (short) (108 - i
							* 12 + offsetX), (short) (105 + offsetY));
				}

				for (int i = 0, j = 134; j <= 136; j++, i += 12) {
					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, j), (short) (24 + i + offsetX),
							(short) (120 + offsetY));
				}

				for (int i = 0; i < digitBuffer.length - cursor; i++) {
					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 118 + digitBuffer[i]), (short) (144 - i * 12
							+ offsetX - 1), (short) (120 + offsetY));
				}

				drawTileInView(graphics, setFlipFlags(0, true, 0, false, false,
						229), (short) (156 + offsetX), (short) (120 + offsetY));


				if (--timerTicks == 0) {
					needsRedraw = true;
				}
			} else {
				if (!keyHeld[0]) {
					if (keyAction == LEFT) {
						stateCounters[1] = 0;
						if (playerPos[0] > 0) {
							playerPos[0] -= 3;
						}
					} else if (keyAction == RIGHT) {
						stateCounters[1] = 1;
						if ((playerPos[0] + 12) < 180) {
							playerPos[0] += 3;
						}
					}
					if (keyAction == UP) {
						stateCounters[1] = 2;
						if (playerPos[1] > 0) {
							playerPos[1] -= 3;
						}
					} else if (keyAction == DOWN) {
						stateCounters[1] = 3;
						if ((playerPos[1] + 12) < 180) {
							playerPos[1] += 3;
						}
					}
					drawOverlay(graphics);

					pickStage();

				} else if (++stateCounters[0] > 12) {

					for (int i = 0; i < actorAlive.length; i++) {
						actorAlive[i] = false;
						actorPending[i] = false;
					}
					for (int i = 0; i < stageRecords.length; i++) {
						stageRecords[i][0] = -1;
						stageRecords[i][1] = 0;
					}
					for (int i = 0; i < entityAlive.length; i++) {
						entityAlive[i] = false;
					}

					cameraX2 = 0;
					cameraY = 84;

					loadLevel(currentStage);

					breathTimer = 0;
					playerPush = 84;
					diverPos[0] = 84;
					diverPos[1] = 78;
					playerVelY = 0;
					sinkSpeed = 0;
					carriedWeight = 0;
					// Health and breath scale with level. At level 1 health is 12 and healthColorStep is
					// 255 / 12 = 21.
					health = (byte) (level * 12);
					drainRate = level;
					idleDrain = 1;
					facingRight = false;
					attackOffset = 0;
					hitTimer = 0;
					healthColorStep = (255 / (level * 12));

					keyHeld[0] = false;
					stateCounters[0] = 40;

					levelRaised = false;
					bonusRaised = false;
					resetAnim(0, diverAnim, 0);

					for (int i = 0; i < carriedItems.length; i++) {
						carriedItems[i] = -1;
					}
					for (int i = 0; i < bulletActive.length; i++) {
						bulletActive[i] = false;
					}
					carriedCount = 0;

					for (int i = 0; i < stats.length; i++) {
						stats[i][0] = 0;
						stats[i][1] = 0;
					}
					for (int i = 0; i < explosionTimer.length; i++) {
						explosionTimer[i] = 0;
					}

					shotActive = false;
					shots = 5;
					shotCooldown = 0;
					impactActive = false;
					bombActive = false;
					bombs = 5;
					scrollX = 0;
					scrollY = 0;

					progress = 0;
					lastProgress = 1;
					deathCode = -3;
					selection = 0;
					cursor = -1;

					bossSpawned = true;

					setState(9);

					System.gc();

				}

				drawStageCells(graphics);

				if ((stateCounters[0] & 2) == 0)

				{
					switch (stateCounters[1]) {
					case 0:
						drawTileInView(graphics, setFlipFlags(0, true, 0,
								false, false, 112),
								(short) (playerPos[0] - 6 + offsetX),
								(short) (playerPos[1] + offsetY));
						drawTileInView(graphics, setFlipFlags(0, true, 0,
								false, false, 113),
								(short) (playerPos[0] + 6 + offsetX),
								(short) (playerPos[1] + offsetY));
						break;
					case 1:
						drawTileInView(graphics, setFlipFlags(0, true, 0,
								false, true, 113),
								(short) (playerPos[0] - 6 + offsetX),
								(short) (playerPos[1] + offsetY));
						drawTileInView(graphics, setFlipFlags(0, true, 0,
								false, true, 112),
								(short) (playerPos[0] + 6 + offsetX),
								(short) (playerPos[1] + offsetY));
						break;
					case 2:
						drawTileInView(graphics, setFlipFlags(0, true, 0,
								false, false, 116),
								(short) (playerPos[0] + offsetX),
								(short) (playerPos[1] - 6 + offsetY));
						drawTileInView(graphics, setFlipFlags(0, true, 0,
								false, false, 117),
								(short) (playerPos[0] + offsetX),
								(short) (playerPos[1] + 6 + offsetY));
						break;
					case 3:
						drawTileInView(graphics, setFlipFlags(0, true, 0,
								false, false, 114),
								(short) (playerPos[0] + offsetX),
								(short) (playerPos[1] - 6 + offsetY));
						drawTileInView(graphics, setFlipFlags(0, true, 0,
								false, false, 115),
								(short) (playerPos[0] + offsetX),
								(short) (playerPos[1] + 6 + offsetY));
						break;
					default:
						break;
					}
				}

			}
			drawBottomBar(graphics, menuLabel, emptyLabel);
			break;
		case 9:
			if (!dirty) {
				playerPos[0] = (short) (180 - offsetX);
				playerPos[1] = 81;

				timerTicks = (currentStage != 19) ? 10 : 0;
				if (currentStage == 19) {
					bossSpawned = false;
				}
				shotActive = false;

				needsRedraw = true;
				dirty = true;
			}

			{
				if (needsRedraw) {
					needsRedraw = false;

					drawSky(bufferGraphics);
					drawHud();
					playMusic(4);
				}

				graphics.drawImage(bufferImage, 0, offsetY, Graphics.TOP
						| Graphics.LEFT);

				if (playerPos[0] < 78) {
					setState(10);
				} else {
					playerPos[0] -= 3;
				}

				drawBoat(graphics);
				drawWaves(graphics);
				drawHud();


				drawBottomBar(graphics, menuLabel, emptyLabel);
			}
			break;
		case 10:
			if (!dirty) {
				for (int i = 0; i < activeItemCount; i++) {
					if (actorPending[i]) {
						actorAlive[i] = true;
					}
				}

				dirty = true;
			}

			if (diverPos[1] < 168 - offsetY) {
				diverPos[1] += 3;
				progress += 3;
			} else {
				if (currentStage != 19) {
					setState(13);
				} else {
					setState(14);
				}
			}

			if (needsRedraw) {
				needsRedraw = false;

				drawSky(bufferGraphics);
				playMusic(4);
			}

			graphics.drawImage(bufferImage, 0, offsetY, Graphics.TOP
					| Graphics.LEFT);

			advanceAnim(0, diverAnim);

			drawBoat(graphics);
			drawPlayer(graphics);
			drawWaves(graphics);


			drawHud();
			drawHud();

			drawBottomBar(graphics, menuLabel, emptyLabel);
			break;

		case 11:
			if (!dirty) {
				if (currentStage != 19) {
					for (int i = 0; i < enemyCount; i++) {
						if (entityType[i] == 2) {
							entityAlive[i] = false;
							enemyCount--;
						} else if (entityType[i] != 4) {
							entityAlive[i] = true;
							enemyFrozen[i] = false;
							dyingTimer[i] = 2;
							enemyHp[i] = baseHp[entityType[i]];
							if (entityType[i] == 0) {
								resetAnim(3, entityAnim[i], 0);
							}
						}
					}
				} else {
					enemyHp[1] = baseHp[entityType[1]];
					enemyHp[2] = baseHp[entityType[2]];
				}

				// keep the scroll and position so the stage can resume where it was left
				breathTimer = scrollX;
				playerPush = diverPos[0];
				diverPos[0] = 84;
				diverPos[1] += 180;
				scrollX = 0;
				scrollY = 0;

				impactActive = false;
				shotActive = false;

				if (shots < 5) {
					shots = 5;
				}
				shotCooldown = 0;
				bombActive = false;

				if (bombs < 5) {
					bombs = 5;
				}
				playerVelY = 0;
				attackOffset = 0;
				hitTimer = 0;

				keyHeld[0] = false;
				stateCounters[0] = 40;
				selection = 0;
				timerTicks = 10;
				nextX = 96;
				for (int i = 0; i < activeItemCount; i++) {
					if (actorKind[i] > 9) {
						actorAlive[i] = false;
					}
					actorPending[i] = false;
					if (actorAlive[i]) {
						actorPending[i] = true;
						actorAlive[i] = false;
					}
				}
				for (int i = 0; i < bulletActive.length; i++) {
					bulletActive[i] = false;
				}

				if (carriedCount <= 7) {
					for (int i = 0; i < carriedCount; i++) {
						nextX -= 12;
					}
					nextY = (short) (playerPos[1] - 36);
				} else {
					nextX = 12;
					nextY = (short) (playerPos[1] - 60);
				}

				resetAnim(0, diverAnim, 0);

				System.gc();

				needsRedraw = true;
				dirty = true;

			}

			if (needsRedraw) {
				needsRedraw = false;
				drawSky(bufferGraphics);
				playMusic(4);
			}

			if (diverPos[1] > 78) {
				diverPos[1] -= 3;
				progress -= 3;
				if (progress < 0) {
					progress = 0;
				}
			} else {
				diverPos[1] = 78;
				progress = 0;
				if (--timerTicks <= 0) {
					// One item is popped from carriedItems every 10 ticks, last in first out. It goes
					// into the first free slot that is neither alive nor pending.
					if (carriedCount > 0) {
						for (int i = 0; i < activeItemCount; i++) {
							if (!actorAlive[i] && !actorPending[i]) {

								actorAlive[i] = true;
								actorPos[i][0] = nextX;
								actorPos[i][1] = nextY;

								nextX += 24;
								if ((nextX + 12) > 180) {
									nextX = 12;
									nextY += 16;
								}
								actorKind[i] = carriedItems[--carriedCount];
								actorData[i][0] = -1;
								resetAnim(2, actorData[i], 4);

								playMusic(9);
								timerTicks = 10;
								break;
							}
						}
					} else {
						for (int i = 0; i < activeItemCount; i++) {
							actorAlive[i] = false;
						}

						boolean goalFulfilled = true;

						if (currentStage != 19) {
							for (int i = 0; i < activeItemCount; i++) {
								if (actorPending[i] && actorKind[i] != 9) {
									goalFulfilled = false;
									break;
								}
							}
						} else if (!bossActive) {
							goalFulfilled = false;
						}

						if (goalFulfilled) {
							stageStatus[currentStage] = 1;

							writeHiScoreFlag(cellGroup, 0);

							settings[7] = level;
							writeHiScoreFlag(settings[7], 7);

							for (int j = 0; j
									+ ((cellGroup == 0) ? (byte) 0
											: cellLimits[cellGroup - 1]) < cellLimits[cellGroup]; j++) {
								if (j
										+ ((cellGroup == 0) ? (byte) 0
												: cellLimits[cellGroup - 1]) == currentStage) {
									settings[j + 1] = 1;

									writeHiScoreFlag(settings[j + 1], j + 1);
								}
							}
							setState(12);
						} else {
							if (++health >= (level * 12)) {
								health = (byte) (level * 12);
								carriedWeight = 0;
								sinkSpeed = 0;

								setState(10);
							}
						}
					}
				}
			}

			graphics.drawImage(bufferImage, 0, offsetY, Graphics.TOP
					| Graphics.LEFT);

			advanceAnim(0, diverAnim);
			for (int i = 0; i < activeItemCount; i++) {
				if (actorAlive[i]) {
					advanceAnim(2, actorData[i]);
				}
			}

			drawBoat(graphics);
			drawPlayer(graphics);
			drawItems(graphics);
			drawWaves(graphics);


			drawHud();

			drawBottomBar(graphics, menuLabel, emptyLabel);

			break;

		case 12:

			if (playerPos[0] + 36 - offsetX < 0) {
				setState(16);
			} else {
				playerPos[0] -= 3;
			}

			if (needsRedraw) {
				needsRedraw = false;

				drawSky(bufferGraphics);
				drawHud();
				playMusic(4);
			}

			graphics.drawImage(bufferImage, 0, offsetY, Graphics.TOP
					| Graphics.LEFT);

			drawBoat(graphics);
			drawWaves(graphics);

			drawHud();

			drawBottomBar(graphics, menuLabel, emptyLabel);
			break;
		case 13:
		{
			boolean tooHeavy = false;
			if (!dirty) {
				stopMusic();

				scrollX = breathTimer;

				diverPos[0] = playerPush;
				diverPos[1] = 0;
				playerPush = 0;

				breathTimer = 240;

				needsRedraw = true;
				dirty = true;
			}

			if (needsRepaint) {
				needsRedraw = true;
				drawMap(graphics);
				needsRepaint = false;
			}

			if (!bossSpawned) {
				// breathTimer is the breath countdown. It loses idleDrain every frame, plus
				// drainRate while keyHeld[1] is set. Each time it reaches 0, one point of health
				// goes, a bubble spawns, and it restarts at 240. At level 1 (both drains 1) that
				// is 240 frames per point when idle, or 120 when moving.
				if (breathTimer <= 0) {
					if (--health <= 0) {
						setState(15);
					}
					fireBullet(diverPos[0], diverPos[1], (byte) 0);
					breathTimer = 240;
				}
				else {
					breathTimer -= idleDrain;
				}

				// While hitTimer is positive the keys do not steer. Each direction key press
				// takes one extra tick off the timer. attackOffset flips sign every frame to shake
				// the sprite, and it is zeroed when the timer runs out.
				if (hitTimer <= 0) {
					if (keyAction == UP) {
						playerVelY -= 176;
						if (playerVelY < -404) {
							playerVelY = -404;
						}
						keyHeld[1] = true;
						if (carriedWeight >= 20) {
							tooHeavy = true;
						}
					} else if (keyAction == DOWN) {
						playerVelY += 176;
						if (playerVelY > 564) {
							playerVelY = 564;
						}
						keyHeld[1] = true;
					}

					if (keyAction == LEFT) {
						facingRight = false;
						keyHeld[1] = true;
						playerPush -= 176;
						if (playerPush < -404) {
							playerPush = -404;
						}
					} else if (keyAction == RIGHT) {
						facingRight = true;
						keyHeld[1] = true;
						playerPush += 176;
						if (playerPush > 564) {
							playerPush = 564;
						}
					}


					if (keyHeld[1]) {
						breathTimer -= drainRate;
						keyHeld[1] = false;
					}

				} else {
					if (keyAction == UP || keyAction == DOWN
							|| keyAction == LEFT
							|| keyAction == RIGHT) {
						--hitTimer;
					}

					attackOffset = (byte) (-attackOffset);
					++diverAnim[2];

					if (--hitTimer <= 0) {
						attackOffset = 0;
					}
				}

				if (sinkSpeed > 0) {
					playerVelY += sinkSpeed;

					if (playerVelY > 564) {
						playerVelY = 564;
					}
				}

				if (playerVelY < 0) {
					playerVelY += 16;
					if (playerVelY > 0) {
						playerVelY = 0;
					} else {
						diverPos[1] += (playerVelY >> 8);
						progress += (playerVelY >> 8);

						digitBuffer[1] = (byte) ((diverPos[1] + diverBox[1]) / 12);

						if (digitBuffer[1] < 0) {
							digitBuffer[1] = 0;
						}

						if (tileMap[digitBuffer[1]][(diverPos[0] + diverBox[0]) / 12] < 182
								|| tileMap[digitBuffer[1]][(diverPos[0]
										+ diverBox[2] - 1) / 12] < 182) {
							diverPos[1] = (short) ((diverPos[1] + 12) / 12 * 12 - diverBox[1]);
							playerVelY = 0;
						}

						// Vertical scroll follows an upward move only while the diver is high
						// enough in the level and the camera is not at the top. scrollY never
						// goes below 0.
						if (diverPos[1] < floorY - 96
								&& scrollY > 0) {
							scrollY += (playerVelY >> 8);

							if (scrollY < 0) {
								scrollY = 0;
							}
						}

						if (diverPos[1] + 12 < 0) {
							setState(11);
						}
					}

				} else if (playerVelY > 0) {
					playerVelY -= 16;
					if (playerVelY < 0) {
						playerVelY = 0;
					} else if (diverPos[1] + diverBox[3] < floorY - 1) {
						diverPos[1] += (playerVelY >> 8);
						progress += (playerVelY >> 8);

						if (diverPos[1] + diverBox[3] >= floorY) {
							diverPos[1] = (short) (floorY - 1 - diverBox[3]);
						} else if (tileMap[(diverPos[1] + diverBox[3]) / 12][(diverPos[0] + diverBox[0]) / 12] < 182
								|| tileMap[(diverPos[1] + diverBox[3]) / 12][(diverPos[0]
										+ diverBox[2] - 1) / 12] < 182) {
							diverPos[1] = (short) ((diverPos[1] + 24) / 12 * 12 - diverBox[3]);
							playerVelY = 0;
						}

						if (diverPos[1] > 72
								&& scrollY < floorY - 180 + 12 - 1) {
							scrollY += (playerVelY >> 8);

							if (scrollY >= floorY - 180 + 12) {
								scrollY = (short) (floorY - 180 + 12 - 1);
							}
						}
					}
				}

				if (playerPush < 0) {
					playerPush += 16;
					if (playerPush > 0) {
						playerPush = 0;
					} else if (diverPos[0] + diverBox[0] > 0) {
						diverPos[0] += (playerPush >> 8);
						if (diverPos[0] + diverBox[0] < 0) {
							diverPos[0] = (short) -diverBox[0];
						} else {
							digitBuffer[1] = (byte) ((diverPos[1] + diverBox[1]) / 12);
							digitBuffer[4] = (byte) ((diverPos[1] + (diverBox[1] + diverBox[3] >> 1)) / 12);

							if (digitBuffer[1] < 0) {
								digitBuffer[1] = 0;
							}
							if (digitBuffer[4] < 0) {
								digitBuffer[4] = 0;
							}

							if (tileMap[digitBuffer[1]][(diverPos[0] + diverBox[0]) / 12] < 182
									|| tileMap[digitBuffer[4]][(diverPos[0] + diverBox[0]) / 12] < 182
									|| tileMap[(diverPos[1] + diverBox[3] - 1) / 12][(diverPos[0] + diverBox[0]) / 12] < 182) {
								// With diverBox[0] at 0 this aligns x to the next column.
								// Example: x 23 hits column 1, and (23 + 12) / 12 * 12 gives 24,
								// the start of column 2.
								diverPos[0] = (short) ((diverPos[0] + 12) / 12 * 12 - diverBox[0]);
								playerPush = 0;
							}

						}

						if (diverPos[0] < levelWidth - 96
								&& scrollX > 0) {
							scrollX += (playerPush >> 8);

							if (scrollX < 0) {
								scrollX = 0;
							}
						}
					}
				} else if (playerPush > 0) {
					playerPush -= 16;
					if (playerPush < 0) {
						playerPush = 0;
					} else if (diverPos[0] + diverBox[2] < levelWidth - 1) {
						diverPos[0] += (playerPush >> 8);

						if (diverPos[0] + diverBox[2] >= levelWidth) {
							diverPos[0] = (short) (levelWidth - 1 - diverBox[2]);
						} else {
							digitBuffer[1] = (byte) ((diverPos[1] + diverBox[1]) / 12);
							digitBuffer[4] = (byte) ((diverPos[1] + (diverBox[1] + diverBox[3] >> 1)) / 12);

							if (digitBuffer[1] < 0) {
								digitBuffer[1] = 0;
							}
							if (digitBuffer[4] < 0) {
								digitBuffer[4] = 0;
							}

							if (tileMap[digitBuffer[1]][(diverPos[0] + diverBox[2]) / 12] < 182
									|| tileMap[digitBuffer[4]][(diverPos[0] + diverBox[2]) / 12] < 182
									|| tileMap[(diverPos[1] + diverBox[3] - 1) / 12][(diverPos[0] + diverBox[2]) / 12] < 182) {
								diverPos[0] = (short) ((diverPos[0] + 18) / 12 * 12 - diverBox[2]);
								playerPush = 0;
							}

						}

						if (diverPos[0] > 84
								&& scrollX < levelWidth - 180 - 1) {
							scrollX += (playerPush >> 8);

							if (scrollX >= levelWidth - 180) {
								scrollX = (short) (levelWidth - 180 - 1);
							}
						}

					}
				}

				if (keyHeld[0]) {
					if (--stateCounters[0] < 0) {
						keyHeld[0] = false;
						stateCounters[0] = 40;
						resetAnim(0, diverAnim, 0);
					}
				}
				else {
					// A press advances selection through the actions 1..3 and skips any that
					// cannot be used. Action 1 needs shots, action 2 needs bombs, and action
					// 3 needs carriedWeight of at least 20. Falling through every check, or reaching 4,
					// returns to 0.
					if (switchToolPressed) {
						++selection;
						switch (selection) {
						case 1:

							if (shots <= 0) {
								selection = 2;

								if (bombs <= 0) {
									selection = 3;
									if (carriedWeight < 20) {
										selection = 0;
									}
								}
							}
							break;

						case 2:
							if (bombs <= 0) {
								selection = 3;
								if (carriedWeight < 20) {
									selection = 0;
								}
							}
							break;
						case 3:
							if (carriedWeight < 20) {
								selection = 0;
							}
							break;

						case 4:
							selection = 0;
							break;

						default:
							break;
						}
						switchToolPressed = false;
					}

					if (useToolPressed) {
						switch (selection) {

						case 1:
							fireShot();

							break;

						case 2:
							// The bomb needs an anchor. The six cells tested are the top and
							// bottom rows at both sides of the diver, and the middle row at the
							// columns just outside it.
							if (!bombActive) {
								digitBuffer[0] = (byte) ((diverPos[0]
										+ diverBox[0] - 1) / 12);
								digitBuffer[2] = (byte) ((diverPos[0] + diverBox[2]) / 12);

								digitBuffer[1] = (byte) ((diverPos[1]
										+ diverBox[1] - 1) / 12);
								digitBuffer[3] = (byte) ((diverPos[1] + diverBox[3]) / 12);
								digitBuffer[4] = (byte) ((diverPos[1] + (diverBox[1] + diverBox[3] >> 1)) / 12);

								if (digitBuffer[1] < 0) {
									digitBuffer[1] = 0;
								} else if (digitBuffer[3] >= tileMap.length) {
									digitBuffer[3] = (byte) (tileMap.length - 1);
								}

								if (digitBuffer[0] < 0) {
									digitBuffer[0] = 0;
								} else if (digitBuffer[2] >= tileMap[0].length) {
									digitBuffer[2] = (byte) (tileMap[0].length - 1);
								}

								if (digitBuffer[4] < 0) {
									digitBuffer[4] = 0;
								}

								// nothing solid around the diver: nothing to set the bomb on
								if (tileMap[digitBuffer[1]][(diverPos[0] + 1) / 12] >= 182
										&& tileMap[digitBuffer[1]][(diverPos[0] + 11) / 12] >= 182
										&& tileMap[digitBuffer[3]][(diverPos[0] + 1) / 12] >= 182
										&& tileMap[digitBuffer[3]][(diverPos[0] + 11) / 12] >= 182
										&& tileMap[digitBuffer[4]][digitBuffer[0]] >= 182
										&& tileMap[digitBuffer[4]][digitBuffer[2]] >= 182) {
									break;
								}

								if (tileMap[digitBuffer[1]][(diverPos[0] + 1) / 12] >= 182
										&& tileMap[digitBuffer[1]][(diverPos[0] + 11) / 12] >= 182) {
									if (tileMap[digitBuffer[3]][(diverPos[0] + 1) / 12] < 182
											|| tileMap[digitBuffer[3]][(diverPos[0] + 11) / 12] < 182) {
										cameraPos[1] = (short) ((digitBuffer[3] - 1) * 12);
										cameraPos[0] = (short) ((diverPos[0] + 6) / 12 * 12);

										if (tileMap[digitBuffer[3]][(diverPos[0] + 1) / 12] >= 182) {
											cameraPos[0] = (short) (digitBuffer[2] * 12);
										} else if (tileMap[digitBuffer[3]][(diverPos[0] + 11) / 12] >= 182) {
											cameraPos[0] = (short) (digitBuffer[0] * 12);
										}
									}
								} else {
									cameraPos[1] = (short) ((digitBuffer[1] + 1) * 12);
									cameraPos[0] = (short) ((diverPos[0] + 6) / 12 * 12);

									if (tileMap[digitBuffer[1]][(diverPos[0] + 1) / 12] >= 182) {
										cameraPos[0] = (short) (digitBuffer[2] * 12);
									} else if (tileMap[digitBuffer[1]][(diverPos[0] + 11) / 12] >= 182) {
										cameraPos[0] = (short) (digitBuffer[0] * 12);
									}
								}

								if (tileMap[digitBuffer[4]][digitBuffer[0]] < 182
										|| tileMap[digitBuffer[4]][digitBuffer[2]] < 182) {
									cameraPos[1] = (short) (digitBuffer[4] * 12);
									cameraPos[0] = (short) ((diverPos[0] + 6) / 12 * 12);
								}


								// Each use spends one bomb. At 0 the action drops
								// back to none, and the cycling above will skip it.
								if (--bombs <= 0) {
									selection = 0;
								}

								bombActive = true;
								bombStage = 0;
								bombTimer = 30;
							}

							break;

						// Action 3 pops the last entry of carriedItems. Its cost and score are taken
						// back from the running totals. Kinds 0..2 have their own stats row, and
						// every higher kind is counted in stats[3].
						case 3:
							dropItem((short) (diverPos[0] / 12 * 12),
									(short) (diverPos[1] + 6),
									carriedItems[--carriedCount]);
							carriedWeight -= costTable[carriedItems[carriedCount]];

							if (carriedItems[carriedCount] <= 2) {
								stats[carriedItems[carriedCount]][0]--;
								stats[carriedItems[carriedCount]][1] -= scoreTable[carriedItems[carriedCount]];
							} else if (carriedItems[carriedCount] > 2) {
								stats[3][0]--;
								stats[3][1] -= scoreTable[carriedItems[carriedCount]];
							}

							carriedItems[carriedCount] = -1;

							// What is still carried becomes a constant sink. With carriedWeight at 25,
							// 200 is added to playerVelY every frame, against 16 of decay, up to
							// 564.
							sinkSpeed = (short) (8 * carriedWeight);
							selection = 0;
							break;

						default:
							break;
						}

						useToolPressed = false;
					}

				}

				advanceAnim(0, diverAnim);
				updateBomb();
				updateBullets();
				updateEntities();

				updateShot();
				updateImpact();


				for (int j = 0; j < activeItemCount; j++) {
					if (actorAlive[j] && exitIndex != j) {

						if (actorData[j][0] != 1 && actorData[j][0] != 5
								&& actorPos[j][1] + hitBoxB[3] < floorY - 1) {

							actorPos[j][1] += 3;

							if (actorData[j][3] == 4) {
								digitBuffer[3] = (byte) ((actorPos[j][1] + hitBoxA[3]) / 12);
								digitBuffer[0] = (byte) ((actorPos[j][0] + hitBoxA[0]) / 12);
								digitBuffer[2] = (byte) ((actorPos[j][0] + hitBoxA[2]) / 12);

							} else {
								digitBuffer[3] = (byte) ((actorPos[j][1] + hitBoxB[3]) / 12);
								digitBuffer[0] = (byte) ((actorPos[j][0] + hitBoxB[0]) / 12);
								digitBuffer[2] = (byte) ((actorPos[j][0] + hitBoxB[2]) / 12);
							}

							if (digitBuffer[0] < 0) {
								digitBuffer[0] = 0;
							} else if (digitBuffer[2] >= tileMap[0].length) {
								digitBuffer[2] = (byte) (tileMap[0].length - 1);
							}

							for (int k = 0; k < activeItemCount && j != k; k++) {
								if (actorAlive[k]) {
									if (actorData[j][0] == 0) {
										if (boxesOverlap(
												actorPos[j],
												hitBoxB,
												actorPos[k],
												hitBoxA)) {
											actorPos[j][1] = (short) (actorPos[k][1] - hitBoxB[3]);
										}
									} else if (actorData[j][0] >= 2
											&& boxesOverlap(
													actorPos[j],
													hitBoxB,
													actorPos[k],
													hitBoxB)) {
										actorPos[j][1] = (short) (actorPos[k][1] - hitBoxB[3]);
									}
								}
							}

							if (actorPos[j][1] + hitBoxB[3] >= floorY) {
								actorPos[j][1] = (short) (floorY - 1 - hitBoxB[3]);
							} else if (tileMap[digitBuffer[3]][digitBuffer[0]] < 182
									|| tileMap[digitBuffer[3]][digitBuffer[2]] < 182) {
								actorPos[j][1] = (short) ((actorPos[j][1] + 12) / 12 * 12 - hitBoxB[3]);
							}

						}


						if (actorData[j][3] == 4) {
							if (boxesOverlap(actorPos[j], hitBoxA,
									diverPos, diverBox)) {
								advanceAnim(2, actorData[j]);
								pickUpItem((short) (actorPos[j][0] + 6),
										actorPos[j][1], actorKind[j]);

							}

						} else if (actorData[j][3] != 4
								&& !advanceAnim(2, actorData[j])) {
							actorAlive[j] = false;
						}

						if (actorData[j][0] >= 2) {
							if (actorHit[j]) {
								if (boxesOverlap(actorPos[j],
										hitBoxB, diverPos,
										diverBox)) {
									actorAlive[j] = false;
									pickUpItem(actorPos[j][0],
											actorPos[j][1],
											actorKind[j]);
								}
							} else if (!actorHit[j]
									&& !boxesOverlap(
											actorPos[j],
											hitBoxB,
											diverPos,
											diverBox)) {
								actorHit[j] = true;
							}
						}
					}
				}

				updateExplosions();
			}

			drawMap(graphics);

			// tooHeavy is set only when UP is pressed with carriedWeight of at least 20. It shows tile
			// 159 above the diver for that frame.
			if (tooHeavy) {
				drawTileInView(graphics, setFlipFlags(0, true, 0, false,
						false, 159), (short) (diverPos[0] - scrollX
						+ offsetX), (short) (diverPos[1] - 12
						- scrollY + offsetY));
			}

			if (timerTicks > 0 && --timerTicks >= 0) {
				graphics.setFont(font);
				drawOutlinedText(graphics, "关卡 " + stageNames[currentStage],
						(90),
						(50),
						Graphics.HCENTER | Graphics.TOP,
						WHITE, 0);
				drawOutlinedText(graphics, "开始",
						(90),
						(70),
						Graphics.HCENTER | Graphics.TOP,
						WHITE, 0);
				if (timerTicks == 0) {
					bossSpawned = false;
					needsRedraw = true;
				}
			}

			{
				drawItems(graphics);

				drawPlayer(graphics);

				drawTool(graphics);

				drawBullets(graphics);

				drawMonsters(graphics);
				drawExplosions(graphics);

				drawShot(graphics);
				drawImpact(graphics);

				drawBomb(graphics);

				drawPickupLabel(graphics);

				drawHud();

			}

			drawBottomBar(graphics, menuLabel, emptyLabel);
			break;
		}
		case 14:
			stageStatus[19] = 1;

			if (!hasBonus && bonusCount == 4) {
				setState(20);
				break;
			}
			if (!hasBonus && bonusCount >= 4) {
				break;
			}
			setState(21);
			break;
		case 15:
			if (!dirty) {
				timerTicks = 30;

				fireBullet(diverPos[0], diverPos[1], (byte) 0);
				diverAnim[0] = -1;
				resetAnim(0, diverAnim, 1);

				for (int i = 0; i < enemyCount; i++) {
					entityAlive[i] = false;
				}

				if (deathCode >= 0) {
					entityAlive[deathCode] = true;
				}

				if (levelRaised) {
					level--;
				}
				if (bonusRaised) {
					bonusCount--;
				}

				dirty = true;
				needsRedraw = true;
			}

			if (--timerTicks <= 0) {
				if (timerTicks == 0) {
					needsRedraw = true;
				}

				if (timerTicks < -100 || keyAction == SOFT_KEY_RIGHT
						|| keyAction == FIRE) {

					// Losing with no lives left goes to high-score entry (17) when the score
					// beats the lowest table entry, and to state 19 otherwise.
					if (--lives < 0) {
						if (score <= highScores[highScores.length - 1]) {

							setState(19);
						} else {

							setState(17);
						}
					} else {

						setState(8);
					}
				}

				if (deathCode >= 0 && !advanceAnim(3, entityAnim[deathCode])) {
					entityAnim[deathCode][0] = -1;
					resetAnim(3, entityAnim[deathCode], 3);
				}
			}

			if (needsRedraw) {
				needsRedraw = false;

				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 180, viewHeight);

				if (timerTicks <= 0) {
					switch (deathCode) {
					case -4:
						drawOutlinedText(graphics, "被寒冰冻死", (90),
								(30),
								Graphics.HCENTER | Graphics.TOP,
								0xffffff, 0xff8000);
						break;
					case -3:
						drawOutlinedText(graphics, "缺氧憋死", (90),
								(30),
								Graphics.HCENTER | Graphics.TOP,
								0xffffff, 0xff8000);
						break;
					case -2:
						drawOutlinedText(graphics, "炸弹炸死", (90),
								(30),
								Graphics.HCENTER | Graphics.TOP,
								0xffffff, 0xff8000);
						break;
					case -1:
						drawOutlinedText(graphics, "被章鱼吃掉", (90),
								(30),
								Graphics.HCENTER | Graphics.TOP,
								0xffffff, 0xff8000);
						break;
					default:
						drawOutlinedText(graphics, "被鲨鱼吃掉", (90),
								(30),
								Graphics.HCENTER | Graphics.TOP,
								0xffffff, 0xff8000);
						break;
					}
				}
			}

			++diverAnim[2];
			drawPlayer(graphics);
			drawMonsters(graphics);
			updateBullets();
			drawBullets(graphics);

			drawBottomBar(graphics, menuLabel, okLabel);
			needsRedraw = true;
			break;
		case 16:
			if (!dirty) {
				scrollX = 0;
				scrollY = 0;
				stateCounters[0] = 0;

				bestScoreStart = score;
				progress = 0;
				lastProgress = -1;

				dirty = true;
				needsRedraw = true;

				timerTicks = 8;
				bossSpawned = false;

				activeItemCount = 4;
				for (int i = 0; i < activeItemCount; i++) {
					actorAlive[i] = true;
					actorPos[i][0] = columnX[0];
					actorPos[i][1] = rowY[i];
					actorKind[i] = (byte) i;

					blankDigits[i][0] = fillDigits(stats[i][0], countDigits[i]);
					blankDigits[i][1] = fillDigits(stats[i][1], sumDigits[i]);

					progress += stats[i][1];
				}

				score += progress;
				resetAnim(2, actorData[0], 4);
				resetAnim(2, actorData[1], 2);
				resetAnim(2, actorData[2], 2);
				resetAnim(2, actorData[3], 3);


				activeItemCount = 0;
			}

			if (needsRedraw) {
				needsRedraw = false;

				drawOverlay(graphics);
				drawOutlinedText(graphics, "结果", viewWidth >> 1, 8,
						Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);

				switch (stateCounters[0]) {
				case 0:
					drawOutlinedText(graphics, "获取宝物", viewWidth >> 1, 20,
							Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
					if (bossSpawned) {
						graphics.drawLine(15, 150, 173, 150);

						drawOutlinedText(graphics, "总分", 14, 104,
								Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
					}
					break;
				case 1:

					drawOutlinedText(graphics, "奖励", viewWidth >> 1, 20,
							Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
					if (bossSpawned) {
						graphics.drawLine(15, 150, 173, 150);

						drawOutlinedText(graphics, "总分", 14, 104,
								Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
					}
					break;
				case 2:

					if (bossSpawned) {
						drawOutlinedText(graphics, "总分", 20, 54, Graphics.TOP
								| Graphics.LEFT, 0xffffff, 0);
					}
					break;

				default:
					break;
				}
			}

			switch (stateCounters[0]) {

			case 0:
				if (confirmPressed) {
					if (lastProgress != progress) {
						drawOutlinedText(graphics, "获取宝物",
								viewWidth >> 1, 20, Graphics.HCENTER
										| Graphics.TOP, 0xffffff, 0);
						drawOutlinedText(graphics, "总分", 14, 104, Graphics.TOP | Graphics.LEFT,
								0xffffff, 0);
						graphics.drawLine(15, 150, 173, 150);

						timerTicks = 20;
						lastProgress = progress - 1;
						activeItemCount = 4;
						bossSpawned = true;

					} else {
						timerTicks = 0;
					}

					confirmPressed = false;
				}

				if (bossSpawned) {
					if (progress <= (lastProgress + 10)) {
						if (progress > lastProgress) {
							lastProgress = progress;
							cursor = fillDigits(lastProgress, digitBuffer);

							playMusic(9);
						}

						if (--timerTicks < 0) {
							drawOverlay(graphics);
							drawOutlinedText(graphics, "结果", viewWidth >> 1, 8,
									Graphics.HCENTER | Graphics.TOP,
									0xffffff, 0);

							for (int i = 0; i < entityAlive.length; i++) {
								entityAlive[i] = false;
							}

							stateCounters[0] = 1;
							timerTicks = 8;
							progress = 0;
							lastProgress = -1;

							activeItemCount = 0;

							enemyCount = 0;
							bossSpawned = false;
							keyHeld[0] = false;

							for (int i = 0; i < 14; i++) {
								if (stageRecords[i][0] >= 0) {
									if (activeItemCount == 4) {
										keyHeld[0] = true;
										break;
									}

									entityAlive[activeItemCount] = true;
									entityType[activeItemCount] = (byte) i;
									configureEnemy(activeItemCount, false);
									if (entityType[activeItemCount] == 0) {
										enemyData[activeItemCount][2] = 29;
									}
									enemyPos[activeItemCount][0] = (short) (36
											- enemyData[activeItemCount][2] - 4);
									enemyPos[activeItemCount][1] = rowY[activeItemCount];
									enemyFrozen[activeItemCount] = false;
									dyingTimer[activeItemCount] = 2;
									entityAnim[activeItemCount][0] = -1;
									entityAnim[activeItemCount][1] = 0;
									entityAnim[activeItemCount][2] = 0;
									if (entityType[activeItemCount] == 0) {
										entityAnim[activeItemCount][3] = 4;
									} else {
										entityAnim[activeItemCount][3] = 0;
									}

									blankDigits[activeItemCount][0] = fillDigits(
											stageRecords[i][0],
											countDigits[activeItemCount]);
									blankDigits[activeItemCount][1] = fillDigits(
											stageRecords[i][1],
											sumDigits[activeItemCount]);
									progress += stageRecords[i][1];
									if (progress > 99999999) {
										progress = 99999999;
									}

									++activeItemCount;
								}
							}
							score += progress;

							return;
						}
					} else {
						lastProgress += 10;
						cursor = fillDigits(lastProgress, digitBuffer);

						playMusic(10);
					}

					for (int i = 0; i < digitBuffer.length - cursor; i++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + digitBuffer[i]), (short) (144 - i
								* 12 + offsetX - 30),
								(short) (rowY[4] + offsetY));
					}

					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 229), (short) (columnX[2] + offsetX),
							(short) (rowY[4] + offsetY));
				} else {

					if (timerTicks == 8) {
						drawOutlinedText(graphics, "获取宝物", viewWidth >> 1, 20,
								Graphics.HCENTER | Graphics.TOP, 0xffffff,
								0);
					}

					if (--timerTicks < 0) {
						timerTicks = 8;

						if (activeItemCount < 4) {
							++activeItemCount;
							playMusic(5);
						} else {
							bossSpawned = true;
							timerTicks = 20;
							lastProgress = (progress == 0) ? -1 : 0;

							drawOutlinedText(graphics, "总分", 14, 104,
									Graphics.TOP | Graphics.LEFT, 0xffffff, 0);

							graphics.drawLine(15, 150, 173, 150);
							cursor = fillDigits(lastProgress, digitBuffer);

						}
					}
				}
				for (int i = 0; i < activeItemCount; i++) {
					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
									false, 226), (short) (columnX[1] + 1 + offsetX),
							(short) (rowY[i] + offsetY));
					advanceAnim(2, actorData[i]);

					for (int j = 0; j < (2 - blankDigits[i][0]); j++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + countDigits[i][j]),
								(short) (columnX[3] - j * 12 + offsetX),
								(short) (rowY[i] + offsetY));
					}

					for (int j = 0; j < (5 - blankDigits[i][1]); j++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + sumDigits[i][j]),
								(short) (columnX[4] - j * 12 + offsetX),
								(short) (rowY[i] + offsetY));
					}

					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 229), (short) (columnX[2] + offsetX),
							(short) (rowY[i] + offsetY));
				}

				drawItems(graphics);

				break;
			case 1:
				if (confirmPressed) {
					if (lastProgress != progress) {
						drawOutlinedText(graphics, "奖励", viewWidth >> 1, 20,
								Graphics.HCENTER | Graphics.TOP, 0xffffff,
								0);

						if (!keyHeld[0]) {
							drawOutlinedText(graphics, "总分", 14, 104,
									Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
							graphics.drawLine(15, 150, 173, 150);

							timerTicks = 20;
							lastProgress = progress - 1;
							enemyCount = activeItemCount;
							bossSpawned = true;
						} else if (enemyCount != activeItemCount) {
							timerTicks = 8;
							enemyCount = activeItemCount;
						}
					} else {
						timerTicks = 0;
					}

					confirmPressed = false;
				}

				if (bossSpawned) {
					if (progress <= (lastProgress + 10)) {
						if (progress > lastProgress) {
							lastProgress = progress;
							cursor = fillDigits(lastProgress, digitBuffer);

							playMusic(9);
						}

						if (--timerTicks < 0) {
							for (int i = 0; i < enemyCount; i++) {
								entityAlive[i] = false;
							}

							stateCounters[0] = 2;
							drawOverlay(graphics);
							drawOutlinedText(graphics, "结果", viewWidth >> 1, 8,
									Graphics.HCENTER | Graphics.TOP,
									0xffffff, 0);

							timerTicks = 20;
							if (score > 99999999) {
								score = 99999999;
							}
							if (bestScoreStart == score) {
								bestScoreStart--;
							}

							return;
						}
					} else {
						lastProgress += 10;
						cursor = fillDigits(lastProgress, digitBuffer);

						playMusic(10);
					}

					for (int i = 0; i < digitBuffer.length - cursor; i++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + digitBuffer[i]),
								(short) (144 - i * 12 + offsetX),
								(short) (rowY[4] + offsetY));
					}

					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 229), (short) (columnX[2] + offsetX),
							(short) (rowY[4] + offsetY));
				} else {
					if (timerTicks == 8) {
						drawOutlinedText(graphics, "奖励", viewWidth >> 1, 20,
								Graphics.HCENTER | Graphics.TOP, 0xffffff,
								0);
					}

					if (--timerTicks < 0) {
						timerTicks = 8;

						if (enemyCount < activeItemCount) {
							++enemyCount;
							playMusic(5);
						} else if (keyHeld[0]) {
							activeItemCount = 0;

							keyHeld[0] = false;
							int pageStart = progress;
							for (int i = entityType[enemyCount - 1] + 1; i < 14; i++) {
								if (stageRecords[i][0] >= 0) {
									if (activeItemCount == 4) {
										keyHeld[0] = true;
										break;
									}

									entityAlive[activeItemCount] = true;
									entityType[activeItemCount] = (byte) i;
									configureEnemy(activeItemCount, false);
									if (entityType[activeItemCount] == 0) {
										enemyData[activeItemCount][2] = 29;
									}
									enemyPos[activeItemCount][0] = (short) (36
											- enemyData[activeItemCount][2] - 4);
									enemyPos[activeItemCount][1] = rowY[activeItemCount];
									enemyFrozen[activeItemCount] = false;
									dyingTimer[activeItemCount] = 2;
									entityAnim[activeItemCount][0] = -1;
									entityAnim[activeItemCount][1] = 0;
									entityAnim[activeItemCount][2] = 0;
									if (entityType[activeItemCount] == 0) {
										entityAnim[activeItemCount][3] = 4;
									} else {
										entityAnim[activeItemCount][3] = 0;
									}

									blankDigits[activeItemCount][0] = fillDigits(
											stageRecords[i][0],
											countDigits[activeItemCount]);
									blankDigits[activeItemCount][1] = fillDigits(
											stageRecords[i][1],
											sumDigits[activeItemCount]);
									progress += stageRecords[i][1];
									if (progress > 99999999) {
										progress = 99999999;
									}

									++activeItemCount;
								}
							}

							enemyCount = 0;
							score += progress - pageStart;
						} else {
							bossSpawned = true;
							timerTicks = 20;
							lastProgress = (progress == 0) ? -1 : 0;

							drawOutlinedText(graphics, "总分", 14, 104,
									Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
							graphics.drawLine(15, 150, 173, 150);
							cursor = fillDigits(lastProgress, digitBuffer);
						}
					}
				}

				for (int i = 0; i < enemyCount; i++) {
					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
									false, 226), (short) (columnX[1] + 1 + offsetX),
							(short) (rowY[i] + offsetY));

					for (int j = 0; j < (2 - blankDigits[i][0]); j++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + countDigits[i][j]),
								(short) (columnX[3] - j * 12 + offsetX),
								(short) (rowY[i] + offsetY));
					}

					for (int j = 0; j < (5 - blankDigits[i][1]); j++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + sumDigits[i][j]),
								(short) (columnX[4] - j * 12 + offsetX),
								(short) (rowY[i] + offsetY));
					}

					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 229), (short) (columnX[2] + offsetX),
							(short) (rowY[i] + offsetY));
				}

				drawMonsters(graphics);
				break;

			case 2:

				if (timerTicks == 20) {
					drawOutlinedText(graphics, "总分", 20, 54, Graphics.TOP
							| Graphics.LEFT, 0xffffff, 0);
					bossSpawned = true;
					timerTicks--;
				}

				if (confirmPressed) {
					if (bestScoreStart != score) {
						timerTicks = 20;
						bestScoreStart = score - 1;
						bossSpawned = true;
					} else {
						timerTicks = 0;
					}

					confirmPressed = false;
				}

				if (bossSpawned) {
					if (score <= (bestScoreStart + 10)) {
						if (score > bestScoreStart) {
							bestScoreStart = score;

							cursor = fillDigits(bestScoreStart, digitBuffer);

							playMusic(9);
						}

						if (--timerTicks < 0) {

							// Arriving here with lives below 0 gives a fresh 3.
							if (lives < 0) {
								lives = 3;
							}
							if (currentStage != 19) {
								byte count = 0;

								for (int i = 0; i < cellLimits[cellGroup] && stageStatus[i] != 2; i++) {
									++count;
								}

								// every stage of the group is cleared: unlock the next group
								if (cellLimits[cellGroup] == count) {

									settings[0] = (byte) (cellGroup + 1);

									for (int i = 1; i < 6; i++) {
										settings[i] = 2;
									}
									for (int i = 0; i < 6; i++) {
										writeHiScoreFlag(settings[i], i);
									}
									switch (cellGroup) {
									case 5:
									case 6:
									case 7:
										if (!hasBonus && bonusCount >= 4) {
											byte start = cellLimits[cellGroup];
											cellGroup++;
											for (int i = start; i < cellLimits[cellGroup]; i++) {
												stageStatus[i] = 2;
											}
											break;
										}
										cellGroup = 9;
										stageStatus[19] = 3;
										break;
									case 1: {
										if (hasBonus || bonusCount == 0) {
											cellGroup++;
										}

										byte start = cellLimits[cellGroup];

										cellGroup++;
										for (int i = start; i < cellLimits[cellGroup]; i++) {
											stageStatus[i] = 2;
										}
										break;
									}

									case 8:
										cellGroup++;
										stageStatus[cellLimits[cellGroup] - 1] = 3;
										break;

									default:
										byte defaultStart = cellLimits[cellGroup];
										cellGroup++;

										for (int i = defaultStart; i < cellLimits[cellGroup]; i++) {
											stageStatus[i] = 2;
										}
										break;
									}
									// The stored group is the one the switch chose.
									settings[0] = cellGroup;
									writeHiScoreFlag(settings[0], 0);

								}
								setState(8);
							} else if (!hasBonus && bonusCount == 4) {
								setState(20);
							} else if (hasBonus || bonusCount < 4) {
								setState(21);
							}
						}
					} else {
						bestScoreStart += 10;
						cursor = fillDigits(bestScoreStart, digitBuffer);

						playMusic(10);
					}

					for (int i = 0; i < digitBuffer.length - cursor; i++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + digitBuffer[i]),
								(short) (166 - i * 12 + offsetX - 20),
								(short) (84 + offsetY));
					}

					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 229), (short) (columnX[2] + offsetX),
							(short) (84 + offsetY));
				}

				break;
			default:
				break;
			}

			drawBottomBar(graphics, menuLabel, okLabel);
			needsRedraw = true;
			break;
		case 17:

			if (!dirty) {
				selection = 0;
				timerTicks = 0;

				cursor = fillDigits(score, digitBuffer);

				for (int i = 0; i < 3; i++) {
					digits[i] = 0;
				}

				dirty = true;
				needsRedraw = true;
			}

			if (needsRedraw) {
				needsRedraw = false;

				drawOverlay(graphics);
				drawOutlinedText(graphics, "总分", (10), (88),
						Graphics.TOP | Graphics.LEFT, WHITE, 0);
				drawOutlinedText(graphics, "您已进入高分榜!!", (64), (50),
						Graphics.HCENTER | Graphics.TOP, WHITE, 0);
			}

			timerTicks++;
			timerTicks %= 7;

			graphics.setColor(flashColors[timerTicks]);
			graphics.drawString("恭喜!!", (90 + 1),
					(31), Graphics.TOP | Graphics.HCENTER);

			graphics.setColor(0xffffff);
			graphics.drawString("恭喜!!", (90),
					(30), Graphics.TOP | Graphics.HCENTER);

			for (int i = 0; i < (digitBuffer.length) - cursor; i++) {
				drawTileInView(graphics, setFlipFlags(0, true, 0, false, false,
						0x76 + digitBuffer[i]), (short) (144 - i * 12 + offsetX),
						(short) (135 + offsetY));
			}

			drawBottomBar(graphics, menuLabel, okLabel);
			break;
		case 18:

			if (!dirty) {
				timerTicks = 30;
				keyHeld[0] = (stageStatus[19] == 1);

				selection = 0;
				for (int i = 0; i < stageStatus.length - 1; i++) {
					if (stageStatus[i] == 1) {
						++selection;
					}
				}

				needsRedraw = true;
				dirty = true;
			}

			if (!keyHeld[0]) {
				if (facingRight) {
					if (diverPos[0] > enemyPos[0][0] + 36) {
						enemyPos[0][0] += 3;
					} else {
						keyHeld[0] = true;
						needsRedraw = true;
					}
				} else if (diverPos[0] + 12 < enemyPos[0][0]) {
					enemyPos[0][0] -= 3;
				} else {
					keyHeld[0] = true;
					needsRedraw = true;
				}
			} else if (timerTicks > 0) {
				if (--timerTicks <= 10) {
					needsRedraw = true;
				}
			} else if (keyAction == SOFT_KEY_RIGHT || keyAction == FIRE) {

				lives = 3;
				level = 1;
				score = 0;
				cellGroup = 0;

				for (int i = 0; i < cellLimits[cellGroup]; i++) {
					stageStatus[i] = 2;
				}

				settings[7] = level;
				writeHiScoreFlag(settings[7], 7);

				writeHiScoreFlag((byte) 0, 0);
				for (int i = 1; i < 6; i++) {
					writeHiScoreFlag((byte) 2, i);
				}

				bonusCount = 0;
				setState(1);

				return;
			}

			if (needsRedraw) {
				needsRedraw = false;

				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 180, viewHeight);

				if (keyHeld[0]) {
					drawOutlinedText(graphics, "游戏结束", (90),
							(40),
							Graphics.HCENTER | Graphics.TOP,
							0xffffff, 0);

					if (timerTicks <= 10) {
						drawOutlinedText(graphics, "等级", (70),
								(70),
								Graphics.HCENTER | Graphics.TOP,
								0xffffff, 0);

						if (timerTicks <= 0) {
							if (selection <= 5) {
								drawOutlinedText(graphics, "差", (120),
										(70),
										Graphics.HCENTER
												| Graphics.TOP,
										0xffffff, 0);
							} else if (selection <= 15) {
								drawOutlinedText(graphics, "中", (120),
										(70),
										Graphics.HCENTER
												| Graphics.TOP,
										0xffffff, 0);
							} else if (selection <= 17) {
								drawOutlinedText(graphics, "良", (120),
										(70),
										Graphics.HCENTER
												| Graphics.TOP,
										0xffffff, 0);
							} else if (selection <= (19)) {
								if (!hasBonus && stageStatus[19] == 1) {
									drawOutlinedText(graphics, "超棒", (120),
											(70),
											Graphics.HCENTER
													| Graphics.TOP,
											0xffffff, 0);
								} else {

									drawOutlinedText(graphics, "优", (120),
											(70),
											Graphics.HCENTER
													| Graphics.TOP,
											0xffffff, 0);
								}
							}
						}
					}
				}

				playMusic(2);
			}

			if (stageStatus[19] != 1) {
				if (!advanceAnim(0, diverAnim)) {
					diverAnim[0] = -1;

					resetAnim(0, diverAnim, 1);
				}

				if (!advanceAnim(3, entityAnim[0])) {
					entityAnim[0][0] = -1;

					resetAnim(3, entityAnim[0], 2);
				}
				drawPlayer(graphics);
				drawMonsters(graphics);
				needsRedraw = true;
			}

			drawBottomBar(graphics, menuLabel, okLabel);
			break;

		case 19:
			if (!dirty) {
				needsRedraw = true;
				dirty = true;

				keyHeld[0] = true;

				scrollX = 0;
				scrollY = 0;

				diverPos[0] = -18;
				diverPos[1] = 30;
				facingRight = true;

				diverAnim[0] = -1;
				resetAnim(0, diverAnim, 1);
				enemyCount = 1;
				entityAlive[0] = true;
				enemyPos[0][0] = -75;
				enemyPos[0][1] = 36;
				enemyFacingRight[0] = true;
				enemyData[0][0] = 0;
				enemyData[0][2] = 48;
				entityType[0] = 0;

				entityAnim[0][0] = -1;
				resetAnim(3, entityAnim[0], 2);
			}

			if (facingRight) {
				diverPos[0] += 3;
				enemyPos[0][0] += 3;

				if (enemyPos[0][0] > 186) {
					facingRight = false;
					diverPos[0] = 195;
					diverPos[1] = 120;
					enemyPos[0][0] = 225;
					enemyPos[0][1] = 126;
					enemyFacingRight[0] = false;
				}
			} else {
				diverPos[0] -= 3;
				enemyPos[0][0] -= 3;

				if (enemyPos[0][0] + 48 < 0) {
					diverPos[0] = -18;
					diverPos[1] = 30;
					facingRight = true;
					entityAlive[0] = true;
					enemyPos[0][0] = -75;
					enemyPos[0][1] = 36;
					enemyFacingRight[0] = true;
				}
			}

			if (!advanceAnim(0, diverAnim)) {
				diverAnim[0] = -1;

				resetAnim(0, diverAnim, 1);
			}

			if (!advanceAnim(3, entityAnim[0])) {
				entityAnim[0][0] = -1;
				resetAnim(3, entityAnim[0], 2);
			}

			if (needsRedraw) {
				needsRedraw = false;

				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 180, viewHeight);

				drawOutlinedText(graphics, "继续?", (90),
						(40), Graphics.HCENTER | Graphics.TOP,
						0xffffff, 0);

				drawOutlinedText(
						graphics,
						"是",
						(60),
						(60),
						Graphics.HCENTER | Graphics.TOP,
						keyHeld[0] ? (0xffffff) : (0x808080), 0);
				drawOutlinedText(
						graphics,
						"否",
						(100),
						(60),
						Graphics.HCENTER | Graphics.TOP,
						keyHeld[0] ? (0x808080) : (0xffffff), 0);
			}

			drawPlayer(graphics);
			drawMonsters(graphics);

			drawBottomBar(graphics, menuLabel, okLabel);
			needsRedraw = true;
			break;

		case 20:
			if (!dirty) {
				keyHeld[0] = false;
				needsRedraw = true;
				dirty = true;

				diverPos[0] = 84;
				diverPos[1] = 87;
				diverAnim[3] = 1;
				diverAnim[2] = 3;
				stateCounters[0] = 2;
				effectPos[1] = 108;

				activeItemCount = 0;
				for (int i = 0; i < 5; i++) {
					effectPos[0] = (short) (-12 - 6 * i);

					for (int j = 0; j < stateCounters[0]; j++) {
						actorAlive[activeItemCount] = true;
						actorPos[activeItemCount][0] = (short) (90 + effectPos[0]);
						actorPos[activeItemCount][1] = effectPos[1];
						actorKind[activeItemCount] = (byte) (activeItemCount & 3);
						actorData[activeItemCount][0] = -1;

						switch (actorKind[activeItemCount]) {
						case 0:
							resetAnim(2, actorData[activeItemCount],
									4);
							break;
						case 1:
						case 2:
							resetAnim(2, actorData[activeItemCount],
									2);
							break;
						case 3:
							resetAnim(2, actorData[activeItemCount],
									3);
							break;
						default:
							break;
						}
						effectPos[0] += 12;

						++activeItemCount;
					}

					effectPos[1] += 9;
					++stateCounters[0];
				}
			}

			if (keyAction == SOFT_KEY_RIGHT || keyAction == FIRE) {
				setState(21);
			}

			if (needsRedraw) {
				needsRedraw = false;
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 180, viewHeight);
				playMusic(3);
			}

			stateCounters[0]++;
			stateCounters[0] %= 7;

			graphics.setColor(flashColors[stateCounters[0]]);
			graphics.setFont(font);
			graphics.drawString("恭喜通关!!", (viewWidth >> 1) + 1,
					(46),
					Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0xffffff);
			graphics.drawString("恭喜通关!!", (viewWidth >> 1),
					(45),
					Graphics.TOP | Graphics.HCENTER);

			if (--diverAnim[2] <= 0) {
				if (++diverAnim[3] > 2) {
					diverAnim[3] = 1;
				}

				diverAnim[2] = 3;
			}

			for (int i = 0; i < actorAlive.length; i++) {
				advanceAnim(2, actorData[i]);
			}

			drawItems(graphics);
			drawPlayer(graphics);

			drawBottomBar(graphics, menuLabel, okLabel);
			break;
		case 21:
			if (!dirty) {
				needsRedraw = true;
				dirty = true;

				bossSpawned = false;
				timerTicks = 60;

				activeItemCount = 0;
				diverPos[0] = 180;
				diverPos[1] = 45;
				effectPos[0] = 255;
				effectPos[1] = diverPos[1];
				facingRight = false;

				diverAnim[0] = -1;
				resetAnim(0, diverAnim, 0);
				enemyCount = 2;
				for (int i = 0; i < 2; i++) {
					entityAlive[i] = true;
					enemyFrozen[i] = false;
					dyingTimer[i] = 2;
					enemyData[i][2] = 48;
					enemyPos[i][0] = (short) (180 + i * 24);
					enemyPos[i][1] = (short) (effectPos[1] + 6 + i * 30);
					entityType[i] = 0;
					enemyFacingRight[i] = false;
					entityAnim[i][3] = 4;

					entityAnim[i][2] = 2;
				}

				stateCounters[0] = 0;

			}
			if (keyAction == SOFT_KEY_RIGHT || keyAction == FIRE) {
				if (score > highScores[highScores.length - 1]) {
					setState(17);
				} else {
					setState(18);
				}
			}

			if (!bossSpawned) {
				bossSpawned = true;

				if (stateCounters[0] < 5) {
					if (diverPos[0] + 18 > 0) {
						diverPos[0] -= 3;
						bossSpawned = false;
					}

					if (effectPos[0] > 90) {
						effectPos[0] -= 3;
						bossSpawned = false;
					}

					for (int i = 0; i < activeItemCount; i++) {
						if (actorPos[i][0] > 90) {
							actorPos[i][0] -= 3;
							bossSpawned = false;
						}
					}
				} else if (effectPos[0] + 48 > 90) {
					effectPos[0] -= 3;
					bossSpawned = false;
				}
			} else if (stateCounters[0] < 5) {
				if (timerTicks <= 0) {
					boolean goalFulfilled = true;

					for (int j = 0; j < enemyCount; j++) {
						if (enemyPos[j][0] + 48 > 0) {
							enemyPos[j][0] -= 3;
							goalFulfilled = false;
						}
					}

					if (goalFulfilled) {
						++stateCounters[0];
						diverPos[0] = 204;
						diverPos[1] = 45;
						effectPos[0] = 279;
						effectPos[1] = diverPos[1];

						switch (stateCounters[0]) {
						case 1:
							activeItemCount = 2;
							break;
						case 2:
						case 3:
						case 4:
							activeItemCount = 1;
							break;
						case 5:
							activeItemCount = 0;
							break;
						default:
							break;
						}

						for (int j = 0; j < activeItemCount; j++) {
							actorPos[j][0] = 300;
							actorPos[j][1] = (short) (effectPos[1] + 45 + j * 30);

							enemyPos[j][0] = (short) (180 + j * 24);
							enemyPos[j][1] = (short) (actorPos[j][1] + 6);
						}

						enemyCount = activeItemCount;
						timerTicks = 60;
						bossSpawned = false;
					}
				} else {
					timerTicks--;
				}
			}

			// the black box after each shark uncovers the credits as it swims past
			for (int i = 0; i < enemyCount; i++) {
				if (enemyPos[i][0] > 0) {
					enemyPos[5 + i][0] = (short) (enemyPos[i][0] + 12);

					if (enemyPos[5 + i][0] <= 0) {
						enemyPos[5 + i][0] = 1;
					} else if (enemyPos[5 + i][0] + 12 >= 180) {
						enemyPos[5 + i][0] = 179;
					}
				}
			}

			if (needsRedraw) {
				needsRedraw = false;
				playMusic(3);
			}

			graphics.setColor(0, 0, 0);
			graphics.setFont(font);
			graphics.fillRect(0, 0, 180, viewHeight);

			drawBottomBar(graphics, menuLabel, okLabel);

			switch (stateCounters[0]) {

			case 0:
				graphics.setColor(0x808080);
				graphics.drawString("探宝奇兵", (effectPos[0] + 1),
						(effectPos[1] + 1), Graphics.TOP
								| Graphics.HCENTER);
				graphics.drawString("制作组", (effectPos[0] + 1),
						(effectPos[1] + 31), Graphics.TOP
								| Graphics.HCENTER);

				graphics.setColor(0xffffff);
				graphics.drawString("探宝奇兵", (effectPos[0]),
						(effectPos[1]), Graphics.TOP
								| Graphics.HCENTER);
				graphics.drawString("制作组", (effectPos[0]),
						(effectPos[1] + 30), Graphics.TOP
								| Graphics.HCENTER);
				break;

			case 1:
				graphics.setColor(0x808080);
				graphics.drawString("设计", (effectPos[0] + 1),
						(effectPos[1] + 1), Graphics.TOP
								| Graphics.HCENTER);

				graphics.drawString("王明", (actorPos[0][0] + 1),
						(actorPos[0][1] + 1), Graphics.TOP
								| Graphics.HCENTER);
				graphics.drawString("李华", (actorPos[1][0] + 1),
						(actorPos[1][1] + 1), Graphics.TOP
								| Graphics.HCENTER);
				graphics.setColor(0xffffff);
				graphics.drawString("设计", (effectPos[0]),
						(effectPos[1]), Graphics.TOP
								| Graphics.HCENTER);

				graphics.drawString("王明", (actorPos[0][0]),
						(actorPos[0][1]), Graphics.TOP
								| Graphics.HCENTER);
				graphics.drawString("李华", (actorPos[1][0]),
						(actorPos[1][1]), Graphics.TOP
								| Graphics.HCENTER);
				break;

			case 2:
				graphics.setColor(0x808080);
				graphics.drawString("音效", (effectPos[0] + 1),
						(effectPos[1] + 1), Graphics.TOP
								| Graphics.HCENTER);

				graphics.drawString("赵强", (actorPos[0][0] + 1),
						(actorPos[0][1] + 1), Graphics.TOP
								| Graphics.HCENTER);
				graphics.setColor(0xffffff);
				graphics.drawString("音效", (effectPos[0]),
						(effectPos[1]), Graphics.TOP
								| Graphics.HCENTER);

				graphics.drawString("赵强", (actorPos[0][0]),
						(actorPos[0][1]), Graphics.TOP
								| Graphics.HCENTER);
				break;

			case 3:
				graphics.setColor(0x808080);
				graphics.drawString("程序", (effectPos[0] + 1),
						(effectPos[1] + 1), Graphics.TOP
								| Graphics.HCENTER);

				graphics.drawString("陈刚", (actorPos[0][0] + 1),
						(actorPos[0][1] + 1), Graphics.TOP
								| Graphics.HCENTER);
				graphics.setColor(0xffffff);
				graphics.drawString("程序", (effectPos[0]),
						(effectPos[1]), Graphics.TOP
								| Graphics.HCENTER);

				graphics.drawString("陈刚", (actorPos[0][0]),
						(actorPos[0][1]), Graphics.TOP
								| Graphics.HCENTER);
				break;

			case 4:
				graphics.setColor(0x808080);
				graphics.drawString("图象", (effectPos[0] + 1),
						(effectPos[1] + 1), Graphics.TOP
								| Graphics.HCENTER);

				graphics.drawString("周平", (actorPos[0][0] + 1),
						(actorPos[0][1] + 1), Graphics.TOP
								| Graphics.HCENTER);
				graphics.setColor(0xffffff);
				graphics.drawString("图象", (effectPos[0]),
						(effectPos[1]), Graphics.TOP
								| Graphics.HCENTER);

				graphics.drawString("周平", (actorPos[0][0]),
						(actorPos[0][1]), Graphics.TOP
								| Graphics.HCENTER);
				break;

			default:
				break;
			}

			graphics.setColor(0x000000);
			for (int i = 0; i < enemyCount; i++) {
				graphics.fillRect(enemyPos[5 + i][0],
						enemyPos[i][1] - 12, 180
								- enemyPos[5 + i][0], 30);
			}

			if (stateCounters[0] == 5) {
				for (int i = 0; i < 8; i++) {
					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 0x76 + i), (short) (effectPos[0] + i * 12
							+ offsetX), (short) (84 + offsetY));
				}
			}

			if (!advanceAnim(0, diverAnim)) {
				resetAnim(0, diverAnim, 1);
			}

			for (int i = 0; i < enemyCount; i++) {
				if (--entityAnim[i][2] <= 0) {
					if (++entityAnim[i][3] > 4) {
						entityAnim[i][3] = 3;
					}

					entityAnim[i][2] = 2;
				}
			}

			drawPlayer(graphics);
			drawMonsters(graphics);
			break;
		default:
			break;
		}

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 180, offsetY);
	}

	
	/**
	 * Every state change clears dirty; the state is truncated to a byte.
	 */
	public void setState(int state) {
		dirty = false;
		gameState = (byte) state;
	}

	public void drawSky(Graphics g) {
		short a = 0;
		int r = 0;
		int r2 = 0;
		int w = 0;
		short g1 = 93;
		// The sky spans 93 px above the waterline, shifted by offsetY; red and green rise by
		// currentLevel per line, so with pattern 2 they reach 184 on the last sky line.
		for (int y = a - offsetY; y < g1 - offsetY; y++) {
			g.setColor(r, r2, 255);
			g.drawLine(0, y, 180, y);
			r += currentLevel;
			r2 += currentLevel;
		}
		for (int y = g1 - offsetY; y < 168; y++) {
			g.setColor(0, 0, 255 - (w >> 8));
			g.drawLine(0, y, 180, y);
			w += fogSlope;
		}
	}
	
	public void drawOverlay(Graphics g){
		g.drawImage(mapImage, 90, 90, Graphics.VCENTER | Graphics.HCENTER);
	}

	public void drawMap(Graphics g) {		
		bufferGraphics.setClip(0, 0, 180, 168);
		
		// Tiles are 12 px square and the view holds 15 columns by 14 rows (180 x 168 px), so xt3
		// and yt3 are the first column and row past the view. scrollX % 12 and scrollY % 12 give the
		// sub-tile offset.
		int xt = scrollX / 12;
		int yt = scrollY / 12;
		int xt2 = xt;
		int yt2 = yt;
		int xt3 = xt + 15;
		int yt3 = yt + 14;

		
		
		if (lastCamX != scrollX | lastCamY != scrollY) {
			int dx = scrollX - lastCamX;
			int dy = scrollY - lastCamY;
			
			// vertical scroll: shift the buffer row by row, then repaint the uncovered row
			if (dy != 0 && dx == 0) {
				int ty2 = 0;
				// Water colour is 255 - (w >> 8), where w starts at fogSlope * (screen y + 90 + scrollY)
				// and grows by fogSlope per scanline, tying the gradient to world height. With fogSlope 55
				// and scrollY 0, row 0 gives w 4950 and blue 236, and row 167 gives blue 200.
				int w = fogSlope * (168 - dy + 90 + scrollY);
				
				
				if (dy > 0) {
					ty2 = yt3;
				
					for(int i=0;i<14;i++) {
						horizSeamGraphics.drawImage(bufferImage, 0, -i*12, Graphics.LEFT|Graphics.TOP);
						bufferGraphics.drawImage(barImage, 0, i*12-dy, Graphics.LEFT|Graphics.TOP);
					}
					
					
					int x4 = 168 - dy;
					
					for (int y = x4; y < 168; y++) {
						bufferGraphics.setColor(0, 0, 255 - (w >> 8));
						bufferGraphics.drawLine(0, y, 180, y);
						w += fogSlope;
					}
				} else {
					ty2 = yt2;
					w = fogSlope * (90 + scrollY);
					int x4 = 0-dy;
					for(int i=13;i>=0;i--) {
						horizSeamGraphics.drawImage(bufferImage, 0, -i*12, Graphics.LEFT|Graphics.TOP);
						bufferGraphics.drawImage(barImage, 0, i*12-dy, Graphics.LEFT|Graphics.TOP);
					}
					
					
					for (int y = 0; y < x4; y++) {
						bufferGraphics.setColor(0, 0, 255 - (w >> 8));
						bufferGraphics.drawLine(0, y, 180, y);
						w += fogSlope;
					}
				}
				for (int xa = xt2; xa <= xt2+15 && xa < tileMap[ty2].length && ty2 < tileMap.length; xa++) {
					if (dy > 0) {
						if (tileMap[ty2 - 1][xa] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ty2 - 1][xa]), (short)(xa
									- xt), (short)(ty2 - 1 - yt),
									(short) -(scrollX % 12), (short) -(scrollY % 12));
						}
					} else {
						
						if (tileMap[ty2 + 1][xa] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ty2 + 1][xa]), (short)(xa
									- xt), (short)(ty2 + 1 - yt),
									(short) -(scrollX % 12), (short) -(scrollY % 12));
						}
					}
					
					if (tileMap[ty2][xa] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ty2][xa]), (short)(xa
								- xt), (short)(ty2 - yt),
								(short) -(scrollX % 12), (short) -(scrollY % 12));
					}
				}
				
			}
			
			// horizontal scroll: shift the buffer column by column, then repaint the uncovered column
			if (dx != 0 && dy == 0) {
				int w = fogSlope * (90 + scrollY);
				
				int tx2 = 0;
				if (dx > 0) {
					tx2 = xt3;
					for(int i=0;i<15;i++) {
						sideBarGraphics.drawImage(bufferImage, -i*12, 0, Graphics.LEFT|Graphics.TOP);
						bufferGraphics.drawImage(sideBarImage, i*12-dx, 0, Graphics.LEFT|Graphics.TOP);
					}
					
					
					int x = 180 - dx;
					for (int y = 0; y < 168; y++) {
						bufferGraphics.setColor(0, 0, 255 - (w >> 8));
						bufferGraphics.drawLine(x, y, 180, y);
						w += fogSlope;
					}
				} else {
					tx2 = xt2;
					
					for(int i=14;i>=0;i--) {
						sideBarGraphics.drawImage(bufferImage, -i*12, 0, Graphics.LEFT|Graphics.TOP);
						bufferGraphics.drawImage(sideBarImage, i*12-dx, 0, Graphics.LEFT|Graphics.TOP);
					}
					
					int x = 0;
					for (int y = 0; y < 168; y++) {
						bufferGraphics.setColor(0, 0, 255 - (w >> 8));
						bufferGraphics.drawLine(x, y, -dx, y);
						w += fogSlope;
					}
				}
				for (int ya = yt2; ya <= yt2+14 && ya < tileMap.length; ya++) {
					if (dx > 0) {
						
						if (tileMap[ya][tx2 - 1] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ya][tx2 - 1]), (short)(tx2
									- 1 - xt), (short)(ya - yt),
									(short) -(scrollX % 12), (short) -(scrollY % 12));
						}
					} else {
						
						if (tileMap[ya][tx2 + 1] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ya][tx2 + 1]), (short)(tx2
									+ 1 - xt), (short)(ya - yt),
									(short) -(scrollX % 12), (short) -(scrollY % 12));
						}
					}
					
					if (tileMap[ya][tx2] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ya][tx2]), (short)(tx2 - xt),
								(short)(ya - yt), (short) -(scrollX % 12), (short) -(scrollY % 12));
					}
				}
			}

			// diagonal scroll: shift by rows, then repaint both the uncovered row and column
			if (dx != 0 && dy != 0) {
				int w = fogSlope * (90 + scrollY);
				int ty2 = 0;
				
				
				int tx2 = 0;
				if (dy > 0) {
					ty2 = yt3;
					
					for(int i=0;i<14;i++) {
						horizSeamGraphics.drawImage(bufferImage, 0, -i*12, Graphics.LEFT|Graphics.TOP);
						bufferGraphics.drawImage(barImage, -dx, i*12-dy, Graphics.LEFT|Graphics.TOP);
					}
					
					
					int t3 = 168 - dy;
					w = fogSlope * (t3 + 90 + scrollY);
					for (int y = t3; y < 168; y++) {
						bufferGraphics.setColor(0, 0, 255 - (w >> 8));
						bufferGraphics.drawLine(0, y, 180, y);
						w += fogSlope;
					}
				} else {
					ty2 = yt2;
					w = fogSlope * (90 + scrollY);
					int x4 = 0-dy;
					
					for(int i=13;i>=0;i--) {
						horizSeamGraphics.drawImage(bufferImage, 0, -i*12, Graphics.LEFT|Graphics.TOP);
						bufferGraphics.drawImage(barImage, -dx, i*12-dy, Graphics.LEFT|Graphics.TOP);
					}
					
					
					for (int y = 0; y < x4; y++) {
						bufferGraphics.setColor(0, 0, 255 - (w >> 8));
						bufferGraphics.drawLine(0, y, 180, y);
						w += fogSlope;
					}
				}
				w = fogSlope * (90 + scrollY);
				if (dx > 0) {
					tx2 = xt3;
					int x = 180 - dx;
					for (int y = 0; y < 168; y++) {
						bufferGraphics.setColor(0, 0, 255 - (w >> 8));
						bufferGraphics.drawLine(x, y, 180, y);
						w += fogSlope;
					}
				} else {
					tx2 = xt2;
					int x = 0;
					for (int y = 0; y < 168; y++) {
						bufferGraphics.setColor(0, 0, 255 - (w >> 8));
						bufferGraphics.drawLine(x, y, -dx, y);
						w += fogSlope;
					}
				}
				for (int xa = xt2; xa <= xt2+15 && xa < tileMap[ty2].length && ty2 < tileMap.length; xa++) {
					if (dy > 0) {
						if (tileMap[ty2 - 1][xa] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ty2 - 1][xa]), (short)(xa
									- xt), (short)(ty2 - 1 - yt),
									(short) -(scrollX % 12), (short) -(scrollY % 12));
						}
					} else {
						
						if (tileMap[ty2 + 1][xa] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ty2 + 1][xa]), (short)(xa
									- xt), (short)(ty2 + 1 - yt),
									(short) -(scrollX % 12), (short) -(scrollY % 12));
						}
					}
					
					if (tileMap[ty2][xa] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ty2][xa]), (short)(xa - xt),
								(short)(ty2 - yt), (short) -(scrollX % 12), (short) -(scrollY % 12));
					}
				}
				for (int ya = yt2; ya <= yt2+14 && ya < tileMap.length; ya++) {
					if (dx > 0) {
						
						if (tileMap[ya][tx2 - 1] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ya][tx2 - 1]), (short)(tx2
									- 1 - xt), (short)(ya - yt),
									(short) -(scrollX % 12), (short) -(scrollY % 12));
						}
					} else {
						
						if (tileMap[ya][tx2 + 1] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ya][tx2 + 1]), (short)(tx2
									+ 1 - xt), (short)(ya - yt),
									(short) -(scrollX % 12), (short) -(scrollY % 12));
						}
					}
					
					if (tileMap[ya][tx2] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ya][tx2]), (short)(tx2 - xt),
								(short)(ya - yt), (short) -(scrollX % 12), (short) -(scrollY % 12));
					}
				}
			}
		}
		
		// full repaint of the visible map area
		if (needsRedraw) {
			needsRedraw = false;
			int w = fogSlope * (90 + scrollY);
			for (int y = 0; y < 168; y++) {
				bufferGraphics.setColor(0, 0, 255 - (w >> 8));
				bufferGraphics.drawLine(0, y, 180, y);
				w += fogSlope;
			}
			for (int ya = yt2; ya <= yt2+14 && ya < tileMap.length; ya++) {
				for (int xa = xt2; xa <= xt2+15 && xa < tileMap[ya].length; xa++) {
					if (tileMap[ya][xa] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, tileMap[ya][xa]), (short)(xa - xt),
								(short)(ya - yt), (short) -(scrollX % 12), (short) -(scrollY % 12));
					}
				}
			}
		}
		
		lastCamX = scrollX;
		lastCamY = scrollY;

		bufferGraphics.setClip(0, 0, 180, 180);
		
		g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
	
	
	public void drawHud() {
		screenGraphics.setColor(0,0,0);
		screenGraphics.fillRect(0, 168, 180,12);
		
		byte p = 0;
		for (int i = 0x89; i <= 0x8b; i++) {
			drawTileBuffer(screenGraphics, setFlipFlags(0, true, 0, false, false, i), (short)p, (short)14);
			p++;
		}
		drawTileBuffer(screenGraphics, setFlipFlags(0, true, 0, false, false, 0x8c), (short)6, (short)14);
		
		
		
		// lastProgress holds the last shown progress / 12. idleDrain rises when a rising count reaches a
		// multiple of 30 and falls when a falling count reaches remainder 29, e.g. 59 to 60 raises
		// it and 60 to 59 lowers it.
		if((progress/12)!=lastProgress){
			if((progress/12)>lastProgress){
				if(((progress/12)%30)==0){
					idleDrain++;
				}
			}
			else if((progress/12)<lastProgress){
				if(((progress/12)%30)==29){
					idleDrain--;
				}
			}
			lastProgress=(progress/12);
			blankDigits[0][0] = fillDigits(lastProgress,digits);
		}
		// Digits are drawn right to left from column 5; digits.length minus the value fillDigits
		// returned sets how many are shown.
		for(int ptr=0;ptr<digits.length-blankDigits[0][0];ptr++)
			drawTileBuffer(screenGraphics, setFlipFlags(0, true, 0, false, false, 0x76+digits[ptr]), (short)(5-ptr), (short)14);
			
		
		// The threshold is a third of level * 12: with level 1, health must exceed 4 to
		// avoid the blinking label.
		if (health > ((level * 12) / 3)) {
			p = 0;
			for (int i = 0x80; i <= 0x82; i++) {
				drawTileBuffer(screenGraphics, setFlipFlags(0, true, 0, false, false, i), (short)(7 + p),
						(short)14);
				p++;
			}
		} else {
			// low health: blink the label
			blinkCounter++;
			if (blinkCounter >= 8) {
				p = 0;
				for (int i = 0x8d; i <= 0x8f; i++) {
					drawTileBuffer(screenGraphics, setFlipFlags(0, true, 0, false, false, i),
							(short)(7 + p), (short)14);
					p++;
				}
				blinkCounter &= 0xf;
			} else {
				p = 0;
				for (int i = 0x80; i <= 0x82; i++) {
					drawTileBuffer(screenGraphics, setFlipFlags(0, true, 0, false, false, i),
							(short)(7 + p), (short)14);
					p++;
				}
			}
		}
		for (p = 0; p < level; p++) {
			drawTileBuffer(screenGraphics, setFlipFlags(0, true, 0, false, false, 0x84), (short)(11 + p),
					(short)14);
		}
		drawTileBuffer(screenGraphics, setFlipFlags(0, true, 0, false, false, 0x83), (short)10, (short)14);
		drawTileBuffer(screenGraphics, setFlipFlags(0, true, 0, false, false, 0x85), (short)(11 + level),
				(short)14);
		int r2 = 255;
		int g = 0;
		for (p = 0; p < health; p++) {
			screenGraphics.setColor(r2, 0, g);
			screenGraphics.drawLine(p + 0x84, 173, p + 0x84, 175);
			// This is the field healthColorStep, not the digit loop's local ptr, which is out of scope
			// here.
			r2 -= healthColorStep;
			g += healthColorStep;
		}
	}

	public void drawPlayer(Graphics g) {
		// diverAnim[3] picks the pose; any other value draws nothing.
		switch (diverAnim[3]) {
		case 0:	
			drawTileInView(g,setFlipFlags(0,true,0,false,facingRight, 0),(short)(diverPos[0]-scrollX + offsetX),(short)(diverPos[1]-scrollY + offsetY));
			drawTileInView(g,setFlipFlags(0,true,0,false,facingRight, 1),(short)(diverPos[0]+(facingRight?6:-6)-scrollX + offsetX),(short)(diverPos[1]+12-scrollY + offsetY));
			drawTileInView(g,setFlipFlags(0,true,0,false,facingRight, 2),(short)(diverPos[0]+(facingRight?-6:6)-scrollX + offsetX),(short)(diverPos[1]+12-scrollY + offsetY));
			break;
		case 1:	
			drawTileInView(g,setFlipFlags(0,true,0,false,facingRight, 0),(short)(diverPos[0]-scrollX + offsetX),(short)(diverPos[1]-scrollY + offsetY));
			drawTileInView(g,setFlipFlags(0,true,0,false,facingRight, 3),(short)(diverPos[0]+(facingRight?6:-6)-scrollX + offsetX),(short)(diverPos[1]+12-scrollY + offsetY));
			drawTileInView(g,setFlipFlags(0,true,0,false,facingRight, 4),(short)(diverPos[0]+(facingRight?-6:6)-scrollX + offsetX),(short)(diverPos[1]+12-scrollY + offsetY));
			break;
		case 2:	
			drawTileInView(g,setFlipFlags(0,true,0,false,facingRight, 5),(short)(diverPos[0]+attackOffset-scrollX + offsetX),(short)(diverPos[1]-scrollY + offsetY));
			drawTileInView(g,setFlipFlags(0,true,0,false,facingRight, 6),(short)(diverPos[0]+attackOffset-scrollX + offsetX),(short)(diverPos[1]+12-scrollY + offsetY));
			break;
		}
	}
	
	public void drawWaves(Graphics g) {
		
		// animTimer runs 2, 1, 0 and wraps at -1, so the three-frame animation advances once
		// every three calls.
		animTimer--;
		if (animTimer < 0) {
			animFrame++;
			if (animFrame > 2) {
				animFrame = 0;
			}
			animTimer = 2;
		}
		for (byte a = 0; a < 7; a++) {
			drawTileInView(g,setFlipFlags(0,true,0,false,false, 0x58+(animFrame<<1)),(short)(a * 24 + offsetX),(short)(84 + offsetY));
			drawTileInView(g,setFlipFlags(0,true,0,false,false, 0x58+(animFrame<<1)+1),(short)(a * 24 + 12 + offsetX),(short)(84 + offsetY));
		}
		drawTileInView(g,setFlipFlags(0,true,0,false,false, 0x58+(animFrame<<1)),(short)(168 + offsetX),(short)(84 + offsetY));
	}

	
	// boxes are given as {x1, y1, x2, y2} relative to each position
	public boolean boxesOverlap(short[] pos, byte[] xywha, short[] pos2,
			byte[] xywh2) {
		if ((pos[0] + xywha[0]) >= (pos2[0] + xywh2[2])) {
			return false;
		}
		if ((pos[0] + xywha[2]) <= (pos2[0] + xywh2[0])) {
			return false;
		}
		if ((pos[1] + xywha[1]) >= (pos2[1] + xywh2[3])) {
			return false;
		}
		if ((pos[1] + xywha[3]) <= (pos2[1] + xywh2[1])) {
			return false;
		}
		return true;
	}
		
	
	public void dropItem(short x, short y, byte dir) {
		// Only the first activeItemCount slots are searched; the first free one is reused, and if
		// none is free the call does nothing.
		for (int i = 0; i < activeItemCount; i++) {
			if (actorAlive[i] == false) {
				actorAlive[i] = true;
				actorPos[i][0] = x;
				actorPos[i][1] = y;
				actorKind[i] = dir;
				actorHit[i] = false;
				actorData[i][0] = -1;
				resetAnim(2,actorData[i],4);
				break;
			}
		}
	}


	public void drawItems(Graphics g) {
		// Only the first activeItemCount slots are in use. Dead slots and the one at exitIndex are
		// skipped; -1 skips none.
		for (int i = 0; i < activeItemCount; i++) {
			if (actorAlive[i] == false) {
				continue;
			}
			// draw only enemies inside the visible area
			if (exitIndex != i
					&& actorPos[i][0] + 24 >= scrollX
							&& actorPos[i][0] <= scrollX + 180
							&& actorPos[i][1] + 12 >= scrollY
							&& actorPos[i][1] <= scrollY + 180
									- 12) {
				// The form in actorData[i][3] decides the drawing. Forms 0..3 draw one tile
				// whose frame is the type's base tile plus this value. Forms 4 and 6 draw two
				// tiles side by side, and form 5 adds a tile 12 px above the left one. Other
				// values draw nothing.
				switch (actorData[i][3]) {
				case 0:
				case 1:
				case 2:
				case 3:
					switch (actorKind[i]) {
					case 0:
						drawTileInView(
								g,
								setFlipFlags(
										0,
										true,
										0,
										false,
										false,
										100
												+ actorData[i][3]),
								(short) (actorPos[i][0] - scrollX + offsetX),
								(short) (actorPos[i][1] - scrollY + offsetY));
						break;
					case 1:
						drawTileInView(
								g,
								setFlipFlags(
										0,
										true,
										0,
										false,
										false,
										96
												+ actorData[i][3]),
								(short) (actorPos[i][0] - scrollX + offsetX),
								(short) (actorPos[i][1] - scrollY + offsetY));
						break;
					case 2:
						drawTileInView(
								g,
								setFlipFlags(
										0,
										true,
										0,
										false,
										false,
										108
												+ actorData[i][3]),
								(short) (actorPos[i][0] - scrollX + offsetX),
								(short) (actorPos[i][1] - scrollY + offsetY));
						break;
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						drawTileInView(
								g,
								setFlipFlags(
										0,
										true,
										0,
										false,
										false,
										104 + actorData[i][3]),
								(short) (actorPos[i][0] - scrollX + offsetX),
								(short) (actorPos[i][1] - scrollY + offsetY));
						break;
					case 8:
						drawTileInView(
								g,
								setFlipFlags(0, true, 0,
										false, false, 44),
								(short) (actorPos[i][0] - scrollX + offsetX),
								(short) (actorPos[i][1] - scrollY + offsetY));
						break;
					case 9:
						drawTileInView(
								g,
								setFlipFlags(0, true, 0,
										false, false, 232),
								(short) (actorPos[i][0] - scrollX + offsetX),
								(short) (actorPos[i][1] - scrollY + offsetY));
						break;
					case 10:
						drawTileInView(
								g,
								setFlipFlags(0, true, 0,
										false, false, 11),
								(short) (actorPos[i][0] - scrollX + offsetX),
								(short) (actorPos[i][1] - scrollY + offsetY));
						break;
					case 11:
						drawTileInView(
								g,
								setFlipFlags(0, true, 0,
										false, false, 12),
								(short) (actorPos[i][0] - scrollX + offsetX),
								(short) (actorPos[i][1] - scrollY + offsetY));
					}
					break;
				case 4:
				case 6:
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 177),
							(short) (actorPos[i][0] - scrollX + offsetX),
							(short) (actorPos[i][1] - scrollY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 178),
							(short) (actorPos[i][0] + 12 - scrollX + offsetX),
							(short) (actorPos[i][1] - scrollY + offsetY));
					break;
				case 5:
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 181),
							(short) (actorPos[i][0] - scrollX + offsetX),
							(short) (actorPos[i][1] - 12 - scrollY + offsetY));
					drawTileInView(g,
							setFlipFlags(0, true, 0, false,
									false, 179),
							(short) (actorPos[i][0] - scrollX + offsetX),
							(short) (actorPos[i][1] - scrollY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 180),
							(short) (actorPos[i][0] + 12 - scrollX + offsetX),
							(short) (actorPos[i][1] - scrollY + offsetY));
				}
			}
		}
	}

	/** records an item picked up at (curX, curY) and starts its score label */
	public void pickUpItem(short curX, short curY, byte typeIt) {
		// labelActive and bossSpawned stay true until drawPickupLabel runs the timer below zero.
		// A new pickup before then restarts the label with the new item and position.
		labelActive = true;
		nextX = curX;
		nextY = curY;
		pickupType = typeIt;
		labelTimer = 20;
		bossSpawned = true;
		playMusic(9);
		// Types 0..7 are scored items and types 8..11 apply their effects directly. Any other type
		// only starts the label timer, and drawPickupLabel draws no sprite for it.
		if (pickupType < 8) {
			labelFrame = 0;
			labelFrameDelay = 2;
			carriedItems[carriedCount++] = pickupType;
			carriedWeight += costTable[pickupType];
			// Each pickup adds its cost to carriedWeight, and the sink is 8 per point. A type 0 pickup
			// adds 10, which adds 80 to the sink.
			sinkSpeed = (short) (8 * carriedWeight);
			// Only type 0 costs 10. Its label is five tiles wide and starts 24 px left of the
			// item; the others use four tiles starting 12 px left. If the origin falls before the
			// view's left edge it is pulled to that edge. It is pulled back to scrollX + 132 (or +
			// 144) only when it starts at or past the right edge.
			if (costTable[pickupType] >= 10) {
				cameraX2 = (short) (nextX - 24);
				if (cameraX2 < scrollX) {
					// maintain on left
					cameraX2 = scrollX;
				} else if (cameraX2 >= scrollX + 180) {
					// maintain on right
					cameraX2 = (short) (scrollX + 180 - 24 * 2);
				}
			} else {
				cameraX2 = (short) (nextX - 12);
				if (cameraX2 < scrollX) {
					// maintain on left
					cameraX2 = scrollX;
				} else if (cameraX2 >= scrollX + 180) {
					// maintain on right
					cameraX2 = (short) (scrollX + 180 - 12 * 3);
				}
			}
			if (pickupType <= 2) {
				stats[pickupType][0]++;
				stats[pickupType][1] += scoreTable[pickupType];
			} else if (pickupType > 2) {
				stats[3][0]++;
				stats[3][1] += scoreTable[pickupType];
			}
		} else {
			if (pickupType == 8) {
				levelRaised = true;
				level += 1;
				healthColorStep = 255 / (level * 12);
				drainRate = level;
				health += 12;
			} else if (pickupType == 9) {
				bonusRaised = true;
				bonusCount++;
			} else if (pickupType == 10) {
				shots += 5;
				// shots never exceeds 30 between calls, so the sum is at most 35 and the byte
				// cannot wrap. The same holds for bombs below.
				if (shots > 30) {
					shots = 30;
				}
			} else if (pickupType == 11) {
				bombs += 3;
				if (bombs > 30) {
					bombs = 30;
				}
			}
		}
	}

	public void drawPickupLabel(Graphics g) {
		if (labelActive == true) {
			// The label runs 21 calls from labelTimer 20. While the pre-decremented timer is
			// 19..10 the item rises one pixel per call, 10 px in all. From 9 to 0 it holds still.
			// At -1 the flags clear, and that last frame is still drawn.
			if (--labelTimer < 10) {
				if (labelTimer < 0) {
					labelActive = false;
					bossSpawned = false;
				}
			} else {
				nextY--;
			}
			if (pickupType < 8) {
				if (costTable[pickupType] >= 10) {
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 119),
							(short) (cameraX2 - scrollX + offsetX),
							(short) (nextY - 12 - scrollY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 118),
							(short) (cameraX2 + 12 - scrollX + offsetX),
							(short) (nextY - 12 - scrollY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 226),
							(short) (cameraX2 + 24 - scrollX + offsetX),
							(short) (nextY - 12 - scrollY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 227),
							(short) (cameraX2 + 36 - scrollX + offsetX),
							(short) (nextY - 12 - scrollY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 228),
							(short) (cameraX2 + 36 - scrollX + offsetX + 12),
							(short) (nextY - 12 - scrollY + offsetY));
				} else {
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 118 + costTable[pickupType]),
							(short) (cameraX2 - scrollX + offsetX),
							(short) (nextY - 12 - scrollY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 226),
							(short) (cameraX2 + 12 - scrollX + offsetX),
							(short) (nextY - 12 - scrollY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 227),
							(short) (cameraX2 + 24 - scrollX + offsetX),
							(short) (nextY - 12 - scrollY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 228),
							(short) (cameraX2 + 24 - scrollX + offsetX + 12),
							(short) (nextY - 12 - scrollY + offsetY));
				}
				// The sprite frame advances every second call and reaches 3 after six calls. It
				// then stays at 3 while labelFrameDelay keeps counting down.
				if (--labelFrameDelay > 0)
					;
				else if (labelFrame < 3) {
					labelFrame++;
					labelFrameDelay = 2;
				}
			}
			// The base tiles match those drawItems uses per actorKind, with labelFrame in
			// place of the form value. Types 8..11 are single static tiles.
			switch (pickupType) {
			case 0:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 100 + labelFrame),
						(short) (nextX - scrollX + offsetX),
						(short) (nextY - scrollY + offsetY));
				break;
			case 1:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 96 + labelFrame),
						(short) (nextX - scrollX + offsetX),
						(short) (nextY - scrollY + offsetY));
				break;
			case 2:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 108 + labelFrame),
						(short) (nextX - scrollX + offsetX),
						(short) (nextY - scrollY + offsetY));
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 104 + labelFrame),
						(short) (nextX - scrollX + offsetX),
						(short) (nextY - scrollY + offsetY));
				break;
			case 8:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 44),
						(short) (nextX - scrollX + offsetX),
						(short) (nextY - scrollY + offsetY));
				break;
			case 9:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 232),
						(short) (nextX - scrollX + offsetX),
						(short) (nextY - scrollY + offsetY));
				break;
			case 10:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 11),
						(short) (nextX - scrollX + offsetX),
						(short) (nextY - scrollY + offsetY));
				break;
			case 11:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 12),
						(short) (nextX - scrollX + offsetX),
						(short) (nextY - scrollY + offsetY));
			}
		}
	}

	/**
	 * The facing is stored before the switch because the type 0..3 and 11 branches read it
	 * back. Types 8 and above 13 leave enemyData as it was. For type 11, idx indexes the
	 * three-entry stageBonus and stageFlag and writes enemyPos row 11 + idx, so idx
	 * must be 0..2 there.
	 */
	public void configureEnemy(int idx, boolean faceRight) {
		enemyFacingRight[idx] = faceRight;
		switch (entityType[idx]) {
		case 0:
			enemyData[idx][1] = 3;
			enemyData[idx][3] = 9;
			enemyData[idx][4] = (byte) (enemyData[idx][1] + enemyData[idx][3] >> 1);
			if (!enemyFacingRight[idx]) {
				enemyData[idx][0] = 6;
				enemyData[idx][2] = 40;
			} else {
				enemyData[idx][0] = 7;
				enemyData[idx][2] = 41;
			}
			break;
		case 1:
			enemyData[idx][1] = -3;
			enemyData[idx][3] = 10;
			if (!enemyFacingRight[idx]) {
				enemyData[idx][0] = -3;
				enemyData[idx][2] = 12;
			} else {
				enemyData[idx][0] = -1;
				enemyData[idx][2] = 14;
			}
			break;
		case 2:
			enemyData[idx][1] = 3;
			enemyData[idx][3] = 9;
			if (!enemyFacingRight[idx]) {
				enemyData[idx][0] = 3;
				enemyData[idx][2] = 19;
			} else {
				enemyData[idx][0] = 4;
				enemyData[idx][2] = 20;
			}
			break;
		case 3:
			enemyData[idx][1] = 3;
			enemyData[idx][3] = 9;
			if (!enemyFacingRight[idx]) {
				enemyData[idx][0] = 4;
				enemyData[idx][2] = 28;
			} else {
				enemyData[idx][0] = 7;
				enemyData[idx][2] = 31;
			}
			break;
		case 4:
			enemyData[idx][0] = 4;
			enemyData[idx][2] = 9;
			enemyData[idx][1] = 3;
			enemyData[idx][3] = (18);
			break;
		case 5:
			enemyData[idx][0] = 1;
			enemyData[idx][2] = 9;
			enemyData[idx][1] = 1;
			enemyData[idx][3] = 9;
			break;
		case 6:
			enemyData[idx][0] = 1;
			enemyData[idx][2] = 9;
			enemyData[idx][1] = 1;
			enemyData[idx][3] = 9;
			break;
		case 7:
			enemyData[idx][0] = 1;
			enemyData[idx][2] = 9;
			enemyData[idx][1] = 1;
			enemyData[idx][3] = 10;
			break;
		case 9:
			enemyData[idx][0] = 1;
			enemyData[idx][2] = 9;
			enemyData[idx][1] = 1;
			enemyData[idx][3] = 34;
			break;
		case 10:
			enemyData[idx][0] = 4;
			enemyData[idx][2] = 6;
			enemyData[idx][1] = -10;
			enemyData[idx][3] = 10;
			break;
		case 11:
			if (enemyFacingRight[idx]) {
				// stageBonus values outside 0..2 leave position and data unchanged. For
				// states 0 and 1, the branch below swaps the x positions of slot 1 and the other
				// slots compared with this one.
				switch (stageBonus[idx]) {
				case 0:
					enemyPos[11
					              + idx][0] = (idx == 1) ? (short) 6432
							: (short) 9696;
					enemyPos[11 + idx][1] = 10848;
					enemyData[idx][0] = -7;
					enemyData[idx][2] = 8;
					enemyData[idx][1] = 1;
					enemyData[idx][3] = 7;
					break;
				case 1:
					enemyPos[11
					              + idx][0] = (idx == 1) ? (short) 6432
							: (short) 9696;
					enemyPos[11 + idx][1] = 10944;
					if (!stageFlag[idx]) {
						enemyData[idx][1] = -6;
						enemyData[idx][3] = 4;
					} else {
						enemyData[idx][1] = 7;
						enemyData[idx][3] = 17;
					}
					enemyData[idx][0] = 2;
					enemyData[idx][2] = 8;
					break;
				case 2:
					if (!stageFlag[idx]) {
						enemyPos[11
						              + idx][0] = (idx == 1) ? (short) 6912
								: (short) 9888;
						enemyPos[11 + idx][1] = 10848;
						enemyData[idx][1] = -7;
						enemyData[idx][3] = 7;
					} else {
						enemyPos[11
						              + idx][0] = (idx == 1) ? (short) 6432
								: (short) 9504;
						enemyPos[11 + idx][1] = 11040;
						enemyData[idx][1] = 4;
						enemyData[idx][3] = 18;
					}
					enemyData[idx][0] = 2;
					enemyData[idx][2] = 8;
					break;
				default:
				}
			} else {
				switch (stageBonus[idx]) {
				case 0:
					enemyPos[11
					              + idx][0] = (idx == 1) ? (short) 9696
							: (short) 6432;
					enemyPos[11 + idx][1] = 10848;
					enemyData[idx][0] = 3;
					enemyData[idx][2] = 18;
					enemyData[idx][1] = 1;
					enemyData[idx][3] = 7;
					break;
				case 1:
					enemyPos[11
					              + idx][0] = (idx == 1) ? (short) 9696
							: (short) 6432;
					enemyPos[11 + idx][1] = 10944;
					if (!stageFlag[idx]) {
						enemyData[idx][1] = -6;
						enemyData[idx][3] = 4;
					} else {
						enemyData[idx][1] = 7;
						enemyData[idx][3] = 17;
					}
					enemyData[idx][0] = 3;
					enemyData[idx][2] = 9;
					break;
				case 2:
					if (!stageFlag[idx]) {
						enemyPos[11
						              + idx][0] = (idx == 1) ? (short) 9216
								: (short) 6240;
						enemyPos[11 + idx][1] = 10848;
						enemyData[idx][1] = -7;
						enemyData[idx][3] = 7;
					} else {
						enemyPos[11
						              + idx][0] = (idx == 1) ? (short) 9696
								: (short) 6624;
						enemyPos[11 + idx][1] = 10848;
						enemyData[idx][1] = 4;
						enemyData[idx][3] = 18;
					}
					enemyData[idx][0] = 3;
					enemyData[idx][2] = 9;
					break;
				default:
				}
			}
			break;
		case 12:
			enemyData[idx][0] = 1;
			enemyData[idx][2] = 10;
			enemyData[idx][1] = 1;
			enemyData[idx][3] = 10;
			break;
		case 13:
			enemyData[idx][0] = 1;
			enemyData[idx][2] = 9;
			enemyData[idx][1] = 1;
			enemyData[idx][3] = 9;
		default:
		}
	}

    private static final int PLAYER_HEIGHT = 24;
    private static final int TILE_SIZE = 12;
    private static final int MAX_VEL_X = 96;
    private static final int EFFECT_LIMIT = 11;

    
    
    public void updateEntities() {
        for (int i = this.enemyCount - 1; i >= 0; i--) {
            if(!entityAlive[i]) continue;
            if(!enemyFrozen[i]) {
                switch(entityType[i]) {
                    case 0:
                        
                        // Type 0 waits out entityTimer before moving. enemyFacingRight false walks left,
                        // true walks right.
                        if(entityTimer[i]>0){entityTimer[i]--;}
                        else{
                            if(!enemyFacingRight[i]){
                                if(entityAnim[i][0]==3 || entityAnim[i][0]==4){
                                    
                                }else if(!(diverPos[1]<enemyPos[i][1]+12 && diverPos[1]+PLAYER_HEIGHT > enemyPos[i][1]) || keyHeld[0] || enemyPos[i][0] <= diverPos[0]+diverBox[2]){
                                    this.enemyPos[i][0]-=3;
                                }else{
                                    enemyPos[i][0]-=4;
                                    if(enemyPos[i][0]+2*TILE_SIZE-(diverPos[0]+12)<45 && entityAnim[i][0]!=2){
                                        resetAnim(3,entityAnim[i],2);
                                        enemyData[i][0] = 3; enemyData[i][1] = 0; enemyData[i][2] = 29; enemyData[i][3] = 9;enemyData[i][4] = 4;   
                                    }//switch to attack mode and its bounding box
                                                     
                                }
                                if(enemyPos[i][0]+enemyData[i][0]<0 || tileMap[(enemyPos[i][1]+enemyData[i][1])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][0]) / TILE_SIZE)]<182 || tileMap[(enemyPos[i][1]+enemyData[i][4])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][0]) / TILE_SIZE)]<182 || tileMap[(enemyPos[i][1]+enemyData[i][3])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][0]) / TILE_SIZE)]<182){resetAnim(3, this.entityAnim[i], 3);} //if enemy reaches the end of the tilemap or a blocking tile
                            }else{
                                //move to right
                                if(entityAnim[i][0]==3 || entityAnim[i][0]==4){
                                    
                                }else if( (!(diverPos[1]<enemyPos[i][1]+12 && diverPos[1]+PLAYER_HEIGHT>enemyPos[i][1]) || keyHeld[0] || enemyPos[i][0]+enemyData[i][2]>=diverPos[0])){
                                    enemyPos[i][0]+=3;
                                }else{
                                    enemyPos[i][0]+=4;
                                    if(diverPos[0]+12-(enemyPos[i][0]+2*TILE_SIZE)<45 && entityAnim[i][0]!=2){
                                        resetAnim(3,entityAnim[i],2);
                                        enemyData[i][0] = 6; enemyData[i][1] = 0; enemyData[i][2] = 32; enemyData[i][3] = 9;enemyData[i][4] = 4; 
                                    }
                                                  
                                }
                                if(enemyPos[i][0]+enemyData[i][2]>=this.levelWidth || tileMap[(enemyPos[i][1]+enemyData[i][1])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][2]) / TILE_SIZE)]<182 || tileMap[(enemyPos[i][1]+enemyData[i][4])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][2]) / TILE_SIZE)]<182 || tileMap[(enemyPos[i][1]+enemyData[i][3])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][2]) / TILE_SIZE)]<182){resetAnim(3, this.entityAnim[i], 3);} //if enemy reaches the end of the tilemap or a blocking tile
                                
                            }                            
             
                        }                                     
                                
                        // keyHeld[0] is the shared already-hit flag. Every check that tests it does
                        // nothing while it is set, and the first enemy that lands a hit sets it.
                        if(!this.keyHeld[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)){
                            this.keyHeld[0] = true;
                            resetAnim(0, diverAnim, 1);
                            fireBullet(diverPos[0], diverPos[1], (byte)0);
                            playMusic(7);onIdle(5);
                            if(entityAnim[i][0]==2){
                                   if(entityTimer[i]<=0){deathCode = (byte)i;setState(15);}
                                   else{health-=2; if(health<=0){setState(15);}}                  
                            }else{
                                this.health -= 2;if(this.health<=0) setState(15);
                                
                            }                          
                         
                        }
                                        
                        // When an animation ends, attack returns to walking with configureEnemy(i,
                        // enemyFacingRight[i]). Scan calls it with the flag flipped and then runs (4).
                        // Run returns to walking.
                        if(!advanceAnim(3, this.entityAnim[i])){
                            switch(entityAnim[i][0]){
                                case 2://attack done, turn to move
                                resetAnim(3, this.entityAnim[i], 0);
                                configureEnemy(i, this.enemyFacingRight[i]);
                                break;
                                case 3:
                                    //scanning done, turn to attack or run
                                    configureEnemy(i, !this.enemyFacingRight[i]);
                                    resetAnim(3, this.entityAnim[i], 4);                             
                                    break;
                                case 4:
                                    //run to attack done, turn to move
                                    resetAnim(3, this.entityAnim[i], 0);
                                    break;
                            }
                        }
                            
                        continue;
                        case 1:
                        if(!this.enemyFacingRight[i]){
                                if(!(diverPos[1]<enemyPos[i][1]+18 && diverPos[1]+PLAYER_HEIGHT > enemyPos[i][1]-TILE_SIZE/2) || keyHeld[0] || enemyPos[i][0] <= diverPos[0]+diverBox[2]){
                                    this.enemyPos[i][0] -= 3;
                                }else{
                                    this.enemyPos[i][0] -= 4;
                                }
                                if(enemyPos[i][0]+2*TILE_SIZE<0){
                                    this.enemyPos[i][0] = this.levelWidth;
                                }
                                
                            }else{
                                if(!( diverPos[1]<enemyPos[i][1]+18 && diverPos[1]+PLAYER_HEIGHT > enemyPos[i][1]-TILE_SIZE/2) ||  keyHeld[0] || enemyPos[i][0]+enemyData[i][2]>=diverPos[0]){
                                    this.enemyPos[i][0] += 3;
                                }else{
                                    this.enemyPos[i][0] += 4;
                                }
                                if(enemyPos[i][0]>this.levelWidth){
                                    this.enemyPos[i][0] = -2*TILE_SIZE;
                                }
                            }      
                            if(!this.keyHeld[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                                this.keyHeld[0] = true;this.health -= 2;
                                if(this.health<=0) setState(15);
                                // Unlike type 0, a hit here also starts a 20-tick hitTimer with
                                // attackOffset 1.
                                hitTimer = 20;attackOffset = 1;
                                resetAnim(0, diverAnim, 1);
                                fireBullet(diverPos[0], diverPos[1], (byte)0);
                                playMusic(7);onIdle(5);
                            }              
                            advanceAnim(3, this.entityAnim[i]);
                        continue;
                        case 2: if(entityTimer[i]<0){
                                if(!enemyFacingRight[i]){
                                    if(!(diverPos[1]<enemyPos[i][1]+12 && diverPos[1]+PLAYER_HEIGHT > enemyPos[i][1]) || keyHeld[0] || enemyPos[i][0] <= diverPos[0]+diverBox[2]){
                                        this.enemyPos[i][0] -= 3;
                                    }else{
                                        this.enemyPos[i][0] -= 4;
                                        if(enemyPos[i][0]+TILE_SIZE-(diverPos[0]+12) < 30 && entityAnim[i][0]!=2){
                                            resetAnim(3, this.entityAnim[i], 2);
                                            enemyData[i][0] = 6; enemyData[i][1] = 3; enemyData[i][2] = 19; enemyData[i][3] = 9;                                       
                                        }
                                        
                                    }
                                    if(enemyPos[i][0]+2*TILE_SIZE<0){
                                        this.enemyPos[i][0] = this.levelWidth;
                                    }
                                }else{
                                    if(!(diverPos[1]<enemyPos[i][1]+12 && diverPos[1]+PLAYER_HEIGHT > enemyPos[i][1]) || keyHeld[0] || enemyPos[i][0]+enemyData[i][2]>=diverPos[0]){
                                        this.enemyPos[i][0] += 3;
                                    }else{
                                        this.enemyPos[i][0] += 4; 
                                        if(diverPos[0]+12-(enemyPos[i][0]+TILE_SIZE)<30 && entityAnim[i][0]!=2){
                                            resetAnim(3,this.entityAnim[i], 2);
                                            enemyData[i][0] = 4; enemyData[i][1] = 3; enemyData[i][2] = 17; enemyData[i][3] = 9;                                    
                                        }                   
                                    }
                                    if(this.enemyPos[i][0] > this.levelWidth) {
                                        this.enemyPos[i][0] = (byte)(-2*TILE_SIZE);
                                    }
                                    
                                }
                                if(!this.keyHeld[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                                    this.keyHeld[0] = true;
                                    resetAnim(0, diverAnim, 1);
                                    fireBullet(diverPos[0], diverPos[1], (byte)0);
                                    playMusic(7);onIdle(5);
                                    if(entityAnim[i][0]==2){
                                        this.health -= 2;
                                    }else{health--;}
                                    if(this.health<=0) setState(15);//die   
                                }
                                    
                            }else {entityTimer[i]--;}
                            if(!advanceAnim(3, this.entityAnim[i])){
                                resetAnim(3, this.entityAnim[i], 0);
                            }                 
                            continue;
                        
                         case 3: if(!enemyFacingRight[i]){
                                    if(enemyHp[i]>0){
                                        this.enemyPos[i][0] -= 3;
                                        if(this.enemyPos[i][0]+TILE_SIZE*3 < 0) {
                                            this.enemyPos[i][0] = this.levelWidth;
                                        }
                                    }else{
                                        resetAnim(3, this.entityAnim[i], 1);
                                        this.enemyPos[i][0] -= 6;
                                        if(this.enemyPos[i][0]+TILE_SIZE*3<0) this.entityAlive[i] = false;
                                    }
                            }else{
                                if(enemyHp[i]>0){
                                    this.enemyPos[i][0] += 3;
                                    if(this.enemyPos[i][0] > this.levelWidth) {
                                        this.enemyPos[i][0] = (byte)(-3*TILE_SIZE);
                                    }
                                }else{
                                    resetAnim(3, this.entityAnim[i], 1);
                                    this.enemyPos[i][0] += 6;
                                    if(this.enemyPos[i][0] > this.levelWidth) this.entityAlive[i] = false;
                                }
                            }
                            if(enemyHp[i]>0){    
                                if(entityTimer[i]<=0){
                                    // Contact heals 4 and sets breathTimer 240, with no keyHeld[0]
                                    // test. A 40-tick cooldown blocks the next heal.
                                    if(boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                                        entityTimer[i] = 40;
                                        this.health += 4;
                                        if(this.health>12*this.level){this.health=(byte)(12*this.level);}
                                        this.breathTimer = 240;
                                        playMusic(6);
                                    }
                                }else{entityTimer[i]--;}
                            }
                            advanceAnim(3, this.entityAnim[i]);
                            continue;
                            
                        case 4: switch(this.entityAnim[i][3]) {
                            case 0: this.enemyPos[i][1] += 2;
                                break;
                            case 2: this.enemyPos[i][1] -= 6;
                                break;
                        } 
                        if(boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                            this.enemyFrozen[i] = true;
                            this.dyingTimer[i] = 16;
                            this.lives = (byte)(this.lives + 1);
                            if(this.lives>9){lives=9;}
                            
                            playMusic(9);
                        } 
                        this.entityAnim[i][2] = (byte)(this.entityAnim[i][2] - 1);
                            if(this.entityAnim[i][2]<=0) {                      
                                this.entityAnim[i][3] = (byte)(this.entityAnim[i][3] + 1);
                                if(this.entityAnim[i][3]>=3) {
                                    this.entityAnim[i][3] = (byte)0;
                                }
                                switch(this.entityAnim[i][3]) {
                                    case 0:
                                        entityTimer[i]--;
                                        if(entityTimer[i]<=0){this.entityAnim[i][2] = (byte)14;entityTimer[i]=3;}
                                        else{this.entityAnim[i][2] = (byte)5;}
                                        break;
                                    case 1: this.entityAnim[i][2] = (byte)1;
                                        // falls through: frame 1 ends with frame 2's delay
                                    case 2: this.entityAnim[i][2] = (byte)2;
                                        break;
                                }
                            }
                        continue;
                    case 5: this.entityAnim[i][2] = (byte)(this.entityAnim[i][2] - 1);
                        if(this.entityAnim[i][2]<0) {
                            this.entityAnim[i][3] = (byte)(this.entityAnim[i][3] + 1);
                            if(this.entityAnim[i][3]>=2){entityAnim[i][3]=(byte)0;}
                            this.entityAnim[i][2] = (byte)(3);
                        }
                        break;
                    case 6: 
                        break;
                    case 7:
                    if(boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                        if(!keyHeld[0]) {
                            keyHeld[0] = true;
                            hitTimer = 20;attackOffset = 1;
                            this.health -= 1;
                            if(this.health<=0) setState(15);
                            resetAnim(0, diverAnim, 1);
                            fireBullet(diverPos[0], diverPos[1], (byte)0);
                            playMusic(7);onIdle(5);
                        }
                        this.entityAnim[i][2] = (byte)(this.entityAnim[i][2] - 1);
                        if(this.entityAnim[i][2]<0) {
                            this.entityAnim[i][3] = (byte)(this.entityAnim[i][3] + 1);
                            if(this.entityAnim[i][3]>=3){entityAnim[i][3]=(byte)0;}
                            this.entityAnim[i][2] = (byte)(3);
                        }
                        }
                        continue;
                    case 9:
                        // Type 9 walks 2 per tick, with enemyFacingRight choosing the direction.
                        this.enemyPos[i][0] = (short)(this.enemyPos[i][0] + ((this.enemyFacingRight[i] ? (byte)2 : (byte)(-2))));
                        if(boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                        if(!keyHeld[0]) {
                            keyHeld[0] = true;
                            hitTimer = 20;attackOffset = 0;
                            this.health -= 1;if(this.health<=0) setState(15);//die
                            resetAnim(0, diverAnim, 1);
                            fireBullet(diverPos[0], diverPos[1], (byte)0);
                        }
                        if(diverPos[0]+TILE_SIZE/2 < this.enemyPos[i][0] + TILE_SIZE/2) {
                            playerPush += 80;
                        } else if(diverPos[0]+TILE_SIZE/2 > this.enemyPos[i][0] + TILE_SIZE/2) {
                            playerPush -= 80;
                        }
                        if(entityTimer[i]>0){
                            entityTimer[i]--;
                            if(entityTimer[i]<=0){this.entityAlive[i]=false;}
                            }else if(entityTimer[i]==0){entityTimer[i]=20;}
                        }
                        this.entityAnim[i][2] = (byte)(this.entityAnim[i][2] - 1);
                        if(this.entityAnim[i][2]<0) {
                            this.entityAnim[i][3] = (byte)(this.entityAnim[i][3] + 1);
                            if(this.entityAnim[i][3]>=3){
                                this.entityAnim[i][3]=(byte)0;
                                this.entityAnim[i][1]=(byte)(this.entityAnim[i][1] + 1);
                                if(this.entityAnim[i][1]>=3) {
                                    this.enemyFacingRight[i] = !this.enemyFacingRight[i];
                                    this.entityAnim[i][1] = (byte)0;
                                }
                            }
                            this.entityAnim[i][2] = (byte)(1);
                        }
                        continue;
                    case 10: entityTimer[i]++;
                        if(entityTimer[i]>100){
                           fireBullet(this.enemyPos[i][0], this.enemyPos[i][1], (byte)1);
                           entityTimer[i] = 0;
                        }
                        this.entityAnim[i][2] = (byte)(this.entityAnim[i][2] - 1);
                        if(this.entityAnim[i][2]<0) {
                            this.entityAnim[i][3] = (byte)(this.entityAnim[i][3] + 1);
                            if(this.entityAnim[i][3]>=4){this.entityAnim[i][3]=(byte)0;}
                            this.entityAnim[i][2] = (byte)(3);
                        }
                        continue;
                    case 11: 
                        
                        if(stageDone[i]){
                            this.enemyPos[EFFECT_LIMIT+i][0] += this.effects[i][0];
                            this.enemyPos[EFFECT_LIMIT+i][1] += this.effects[i][1];
                            this.enemyPos[i][0] = (short)(this.enemyPos[EFFECT_LIMIT+i][0] / (TILE_SIZE<<3) - this.cameraX2);
                            this.enemyPos[i][1] = (short)(this.enemyPos[EFFECT_LIMIT+i][1] / (TILE_SIZE<<3) - this.cameraY);
                            entityTimer[i]++;
                            if(entityTimer[i] == 10){//change flying direction
                                this.effects[i][0] = (short)(-this.effects[i][0]);
                                this.effects[i][1] = (short)(-this.effects[i][1]);
                            }else if(entityTimer[i] == 20){
                                this.stageDone[i] = false;
                                entityTimer[i] = 20;
                            }
                            
                            if(boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                                this.keyHeld[0] = true;
                                resetAnim(0, diverAnim, 1);
                                hitTimer = 20;attackOffset = 0;
                                diverPos[0] = (short)(this.enemyPos[i][0] + ((this.enemyData[i][0] + this.enemyData[i][2]) >> 1) - 4);
                                diverPos[1] = (short)(this.enemyPos[i][1] + ((this.enemyData[i][1] + this.enemyData[i][3]) >> 1) - 8);
                            }
                            continue;
                        }else{
                            int xs = 0;
                            this.stageFlag[i] = false;
                            if(i ==1){
                                xs = this.enemyFacingRight[i]?1:33;
                            }else if(i==2){
                                xs = this.enemyFacingRight[i]?33:1;
                            }
                            // This is the player centre minus the launcher origin. + binds tighter
                            // than >>, so with the current diverBox the centre offsets are
                            // (0+11)>>1 = 5 and (1+23)>>1 = 12. xs shifts the origin by side for
                            // slots 1 and 2 only.
                            int _x = this.diverPos[0] + (this.diverBox[0] + this.diverBox[2] >> 1) - (9 * 8 - this.cameraX2 + xs);
                            int _y = this.diverPos[1] + (this.diverBox[1] + this.diverBox[3] >> 1) - (5 * 12 - this.cameraY + 59);
                            // aim direction from the scaled slope toward the player
                            int tag = 0;
                            int k1;
                            if(_x!=0){k1 = - _y * (MAX_VEL_X) / _x;}
                            else{if(_y<0){k1=110;}else{k1=-110;}}
        
                            if(k1 > -36 && k1 < 36) {tag = 0;} //0 direction
                            else if(k1 >=36 && k1 < 100) {tag = 1;//1 direction
                            
                               if(_x>=0){this.stageFlag[i]=false;}else{this.stageFlag[i]=true;}
    
                            } else if(k1 <= -36 && k1 > -100) {tag = 1;
                                if(_x>=0){this.stageFlag[i]=true;}else{this.stageFlag[i]=false;}
                            } else if(k1 >= 100) {
                                tag = 2;
                                if(!this.reverseAim) {
                                    if(_x>=0){this.stageFlag[i]=false;this.enemyFacingRight[i]=false;}else{this.stageFlag[i]=true;this.enemyFacingRight[i]=true;}
                                } else {
                                    if(_x<0){this.stageFlag[i]=true;this.enemyFacingRight[i]=false;}else{this.stageFlag[i]=false;this.enemyFacingRight[i]=true;}
                                }
                            } else if(k1 <= -100) {
                                tag = 2;
                                if(!this.reverseAim) {
                                    if(_x>=0){this.stageFlag[i]=true;this.enemyFacingRight[i]=true;}else{this.stageFlag[i]=false;this.enemyFacingRight[i]=false;}
                                } else {
                                    if(_x<0){this.stageFlag[i]=false;this.enemyFacingRight[i]=true;}else{this.stageFlag[i]=true;this.enemyFacingRight[i]=false;}
                                }
                            }       
                            if(this.stageBonus[i] != tag) {
                                this.stageBonus[i] = (byte)tag;
                                configureEnemy(i, this.reverseAim);
                                entityTimer[i] = 30;
                            } else {
                                this.enemyData[i][0] = 3; 
                                this.enemyData[i][2] = 9; 
                                this.enemyData[i][1] = 3; 
                                this.enemyData[i][3] = 9; 
                                entityTimer[i]--;
                                
                                if(entityTimer[i]<0){
                                    stageDone[i]=true;
                                    entityTimer[i]=0;
                                    effects[i][0]=(short)(_x * (MAX_VEL_X) / 10);
                                    effects[i][1]=(short)(_y * (MAX_VEL_X) / 10);
                                    int  p =randomInt(96*2,96*5);
                                    if(effects[i][0]>=p){effects[i][0]=(short)p;}
                                    else if(effects[i][0]<=-p){effects[i][0]=(short)-p;}
                                    if(effects[i][1]>=p){effects[i][1]=(short)p;}   
                                    else if(effects[i][1]<=-p){effects[i][1]=(short)-p;}
                                    for(int j=0;j<4;j++){
                                        entityAlive[3+(i-1<<2)+j] = true;
                                        enemyPos[14+(i-1<<2)+j][0] = enemyPos[EFFECT_LIMIT+i][0];
                                        enemyPos[14+(i-1<<2)+j][1] = enemyPos[EFFECT_LIMIT+i][1];
                                        enemyPos[3+(i-1<<2)+j][0] = (short)(enemyPos[14+(i-1<<2)+j][0] / (TILE_SIZE<<3) - cameraX2);
                                        enemyPos[3+(i-1<<2)+j][1] = (short)(enemyPos[14+(i-1<<2)+j][1] / (TILE_SIZE<<3) - cameraY);
                                        entityType[3+(i-1<<2)+j] = 12;
                                        entityTimer[3+(i-1<<2)+j] = 0;    
                                        effects[3+(i-1<<2)+j][0]=(short)(effects[i][0]/4*(3-j));
                                        effects[3+(i-1<<2)+j][1]=(short)(effects[i][1]/4*(3-j));
                                        enemyHp[3+(i-1<<2)+j]=baseHp[entityType[i]];  
                                        enemyFrozen[3+(i-1<<2)+j]=false;
                                        dyingTimer[3+(i-1<<2)+j]=2;

                                    }        
                                }
                            }
                            this.enemyPos[i][0] = (short)(this.enemyPos[EFFECT_LIMIT+i][0] / (TILE_SIZE<<3) - this.cameraX2);
                            this.enemyPos[i][1] = (short)(this.enemyPos[EFFECT_LIMIT+i][1] / (TILE_SIZE<<3) - this.cameraY);
                            if(!this.keyHeld[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                                this.health = 0;deathCode = -1;
                                playMusic(7);setState(15);onIdle(5);//die
                            }
                    }
                    continue;
                    case 12:
                        this.enemyPos[EFFECT_LIMIT+i][0] += this.effects[i][0];
                        this.enemyPos[EFFECT_LIMIT+i][1] += this.effects[i][1];
                         entityTimer[i]++;
                            if(entityTimer[i] == 10){
                                this.effects[i][0] = (short)(-this.effects[i][0]);
                                this.effects[i][1] = (short)(-this.effects[i][1]);
                            }else if(entityTimer[i] == 20){
                                this.entityAlive[i] = false;
                            }
                            this.enemyPos[i][0] = (short)(this.enemyPos[EFFECT_LIMIT+i][0] / (TILE_SIZE<<3) - this.cameraX2);
                            this.enemyPos[i][1] = (short)(this.enemyPos[EFFECT_LIMIT+i][1] / (TILE_SIZE<<3) - this.cameraY);
                         
                         if(!this.keyHeld[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                                this.keyHeld[0] = true;
                                this.health -= 2;
                                if(this.health<=0) setState(15);//die
                                resetAnim(0, diverAnim, 1);
                                fireBullet(diverPos[0], diverPos[1], (byte)0);
                                playMusic(7);onIdle(5);                   
                            }
                    continue;
                    case 13: 
                            this.enemyPos[i][0] =  (short)(TILE_SIZE * 6 + (this.enemyFacingRight[i] ? (byte)23 : (byte)1) - this.cameraX2);
                            this.enemyPos[i][1] =  (short)(TILE_SIZE * 8 + 6 - this.cameraY);
                            if(!this.bossActive) {
                                if(entityTimer[i]>0) {entityTimer[i]--;}
                            }else{
                                entityTimer[i]++;
                                if(entityTimer[i]>2){entityTimer[i]=0;}
                            }  
                        continue;
                    default:
                        continue;
                    }
                // contact damage for types 5 and 6
                if(!this.keyHeld[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], diverPos, diverBox)) {
                    this.keyHeld[0] = true;
                    hitTimer = 20;attackOffset = 1;
                    this.health -= 1;
                    if(this.health<=0) setState(15);
                    resetAnim(0, diverAnim, 1);
                    fireBullet(diverPos[0], diverPos[1], (byte)0);
                    playMusic(7);onIdle(5);
                }
            }else{
                this.dyingTimer[i]--;
                if(this.dyingTimer[i]<0) this.entityAlive[i] = false;
            }
            
            
            
        }
    }


    /**
     * Moves the shot at effectPos while shotActive is set. Tiles are checked first, then enemies, and
     * shotActive is cleared on any stop.
     */
    public void updateShot() {
        if (this.shotCooldown > 0) {
            this.shotCooldown--;
        }
        int i;
        if (this.shotActive) {
            // tile rows covered by the moving box
            this.digitBuffer[1] = (byte) ((this.effectPos[1] + this.shotBox[1]) / 12);
            this.digitBuffer[3] = (byte) ((this.effectPos[1] + this.shotBox[3]) / 12);

            if (this.digitBuffer[1] < 0) {
                this.digitBuffer[1] = 0;
            } else if (this.digitBuffer[3] >= this.tileMap.length) {
                this.digitBuffer[3] = (byte) (this.tileMap.length - 1);
            }
            // The shot moves 10 px per tick. It stops once it leaves the 180 px wide view that
            // starts at scrollX.
            if (!this.movingRight) {
                if (this.effectPos[0] + 12 > this.scrollX) {
                    short[] pos = this.effectPos;
                    pos[0] = (short) (pos[0] - 10);

                    if (this.effectPos[0] + 12 <= this.scrollX) {
                        this.shotActive = false;
                        return;
                    }
                    this.digitBuffer[0] = (byte) ((this.effectPos[0] + this.shotBox[0]) / 12);

                    if (this.digitBuffer[0] < 0) {
                        this.digitBuffer[0] = 0;
                    }
                    if ((this.tileMap[this.digitBuffer[1]][this.digitBuffer[0]] < 182) || (this.tileMap[this.digitBuffer[3]][this.digitBuffer[0]] < 182)) {
                        this.shotActive = false;
                        if ((this.tileMap[this.digitBuffer[1]][this.digitBuffer[0]] != 165) && (this.tileMap[this.digitBuffer[1]][this.digitBuffer[0]] != 173)) {

                            if ((this.tileMap[this.digitBuffer[3]][this.digitBuffer[0]] == 165) || (this.tileMap[this.digitBuffer[3]][this.digitBuffer[0]] == 173)) {

                                spawnExplosion(this.digitBuffer[0], this.digitBuffer[3]);

                                if ((this.exitIndex >= 0) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][this.actorPos[this.exitIndex][0] / 12] >= 182) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][(this.actorPos[this.exitIndex][0] + 12) / 12] >= 182)) {

                                    this.exitIndex = -1;

                                }
                                startImpact();
                            }
                            return;
                        }
                        spawnExplosion(this.digitBuffer[0], this.digitBuffer[1]);
                        if ((this.exitIndex >= 0) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][this.actorPos[this.exitIndex][0] / 12] >= 182) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][(this.actorPos[this.exitIndex][0] + 12) / 12] >= 182)) {

                            this.exitIndex = -1;
                        }
                        startImpact();
                        return;
                    }
                }
            } else if (this.effectPos[0] < this.scrollX + 180) {
                short[] pos = this.effectPos;
                pos[0] = (short) (pos[0] + 10);

                if (this.effectPos[0] >= this.scrollX + 180) {
                    this.shotActive = false;
                    return;
                }
                this.digitBuffer[2] = (byte) ((this.effectPos[0] + this.shotBox[2]) / 12);

                if (this.digitBuffer[2] >= this.tileMap[this.digitBuffer[1]].length) {
                    this.digitBuffer[2] = (byte) (this.tileMap[this.digitBuffer[1]].length - 1);
                }
                if ((this.tileMap[this.digitBuffer[1]][this.digitBuffer[2]] < 182) || (this.tileMap[this.digitBuffer[3]][this.digitBuffer[2]] < 182)) {
                    this.shotActive = false;
                    if ((this.tileMap[this.digitBuffer[1]][this.digitBuffer[2]] != 165) && (this.tileMap[this.digitBuffer[1]][this.digitBuffer[2]] != 173)) {

                        if ((this.tileMap[this.digitBuffer[3]][this.digitBuffer[2]] == 165) || (this.tileMap[this.digitBuffer[3]][this.digitBuffer[2]] == 173)) {

                            spawnExplosion(this.digitBuffer[2], this.digitBuffer[3]);

                            if ((this.exitIndex >= 0) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][this.actorPos[this.exitIndex][0] / 12] >= 182) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][(this.actorPos[this.exitIndex][0] + 12) / 12] >= 182)) {

                                this.exitIndex = -1;
                            }
                            startImpact();
                        }
                        return;
                    }
                    spawnExplosion(this.digitBuffer[2], this.digitBuffer[1]);

                    if ((this.exitIndex >= 0) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][this.actorPos[this.exitIndex][0] / 12] >= 182) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][(this.actorPos[this.exitIndex][0] + 12) / 12] >= 182)) {

                        this.exitIndex = -1;
                    }
                    startImpact();
                    return;
                }
            }
            for (int i1 = 0; i1 < this.enemyCount; i1++) {
                if ((this.entityAlive[i1]) && (boxesOverlap(this.effectPos, this.shotBox, this.enemyPos[i1], this.enemyData[i1]))) {
                    switch (this.entityType[i1]) {
                        case 0:
                            // Type 0 reacts by direction. When movingRight differs from
                            // enemyFacingRight, it gets animation 2 and a 10-tick timer; otherwise it
                            // gets animation 3. Both cases then lose health.
                            if (this.movingRight != this.enemyFacingRight[i1]) {
                                resetAnim(3, this.entityAnim[i1], 2);
                                this.entityTimer[i1] = 10;
                            } else if (this.movingRight == this.enemyFacingRight[i1]) {
                                resetAnim(3, this.entityAnim[i1], 3);
                            }
                            break;
                        case 13:
                            if (this.entityTimer[i1] > 0) {
                                continue;
                            }
                            this.entityTimer[i1] = 20;
                            break;

                        case 10:
                            continue;
                    }
                    byte[] hp = this.enemyHp;
                    hp[i1] = (byte) (hp[i1] - 1);

                    if ((this.enemyHp[i1] <= 0) && (this.entityType[i1] != 3)) {
                        this.enemyFrozen[i1] = true;
                        this.dyingTimer[i1] = 16;
                        if (this.stageRecords[this.entityType[i1]][0] >= 0) {
                            switch (this.entityType[i1]) {
                                case 0:
                                    this.entityAnim[i1][3] = 4;
                                    this.stageRecords[0][1] += 300;
                                    break;
                                case 1:
                                    this.stageRecords[1][1] += 100;
                                    break;
                                case 2:
                                    this.stageRecords[2][1] += 150;
                                    break;

                                case 5:
                                    this.stageRecords[5][1] += 40;
                                    if (this.activeItemCount < this.actorAlive.length - 1) {
                                        this.activeItemCount = (byte) (this.activeItemCount + 1);
                                    }
                                    dropItem(this.enemyPos[i1][0], this.enemyPos[i1][1], (byte) 10);
                                    break;
                                case 6:
                                    this.stageRecords[6][1] += 50;
                                    if (this.activeItemCount < this.actorAlive.length - 1) {
                                        this.activeItemCount = (byte) (this.activeItemCount + 1);
                                    }
                                    dropItem(this.enemyPos[i1][0], this.enemyPos[i1][1], (byte) 11);
                                    break;
                                case 7:
                                    this.stageRecords[7][1] += 60;
                                    break;
                                case 13:
                                    this.enemyFrozen[i1] = false;
                                    this.dyingTimer[i1] = 2;
                                    this.bossActive = true;
                                    this.bossSpawned = true;
                                    byte[] flags = this.stageBonus;
                                    flags[0] = 1;

                                    // Killing type 13 turns off every other enemy and keeps only
                                    // slot 0 alive, and sets bombs and randomTarget.
                                    for (i = 0; i < this.enemyCount; i++) {
                                        this.entityAlive[i] = false;

                                    }

                                    this.entityAlive[0] = true;
                                    this.bombs = 70;
                                    this.randomTarget = (byte) randomInt(10, 30);
                                    this.stageRecords[13][1] += 2000;
                            }

                            if (this.stageRecords[this.entityType[i1]][0] < 99) {
                                int[] record = this.stageRecords[this.entityType[i1]];
                                record[0] += 1;
                            }

                            if (this.stageRecords[this.entityType[i1]][1] > 99999) {
                                this.stageRecords[this.entityType[i1]][1] = 99999;
                            }
                        }
                    }

                    this.shotActive = false;

                    startImpact();

                    return;
                }
            }
        }
    }

    public void drawShot(Graphics graphics) {
        if (this.shotActive) {
            drawTileInView(graphics, setFlipFlags(0, true, 0, false, this.movingRight, 8), (short) (this.effectPos[0] - this.scrollX + this.offsetX), (short) (this.effectPos[1] - this.scrollY + this.offsetY));
        }
    }

    /**
     * Runs one tick of the bomb at cameraPos while bombActive is set.
     */
    public void updateBomb() {
        if (this.bombActive) {
            this.bombTimer -= 1;
            if (this.bombTimer <= 0) {
                this.bombStage += 1;

                if (this.bombStage > 5) {
                    this.bombActive = false;
                }
                switch (this.bombStage) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        this.bombTimer = 1;
                        break;
                    case 5:
                        this.bombTimer = 6;
                        break;
                    default:
                        break;
                }
            }

            switch (this.bombStage) {
                case 1:
                    playMusic(8);
                    onIdle(2);

                case 0:
                default:
                    return;

                case 2:
                    if (boxesOverlap(this.cameraPos, this.bombBox, this.diverPos, this.diverBox)) {
                        this.keyHeld[0] = true;
                        this.health = 0;
                        this.deathCode = -2;
                        setState(15);
                    }

                    break;
                case 5:
                    short[] pos = this.cameraPos;
                    pos[1] = (short) (pos[1] - 3);
                    return;
            }
            // tiles covered by the blast box
            this.digitBuffer[0] = (byte) ((this.cameraPos[0] + this.bombBox[0]) / 12);
            this.digitBuffer[2] = (byte) ((this.cameraPos[0] + this.bombBox[2]) / 12);
            this.digitBuffer[1] = (byte) ((this.cameraPos[1] + this.bombBox[1]) / 12);
            this.digitBuffer[3] = (byte) ((this.cameraPos[1] + this.bombBox[3]) / 12);
            if (this.digitBuffer[1] < 0) {
                this.digitBuffer[1] = 0;
            }

            if (this.digitBuffer[0] < 0) {
                this.digitBuffer[0] = 0;
            }

            boolean tileHit = false;
            int i;
            int j;
            for (i = this.digitBuffer[1]; (i <= this.digitBuffer[3]) && (i < this.tileMap.length); i++) {

                for (j = this.digitBuffer[0]; (j <= this.digitBuffer[2]) && (j < this.tileMap[i].length); j++) {

                    if ((this.tileMap[i][j] > 160) && (this.tileMap[i][j] <= 173)) {

                        spawnExplosion((byte) j, (byte) i);
                        tileHit = true;

                    }
                }

            }
            for (i = 0; i < this.activeItemCount; i++) {
                if (this.actorAlive[i]) {

                    if (this.exitIndex != i) {

                        if (this.actorData[i][3] == 4) {
                            if (boxesOverlap(this.cameraPos, this.bombBox, this.actorPos[i], this.hitBoxA)) {
                                resetAnim(2, this.actorData[i], 1);
                            }

                        } else if ((this.actorData[i][3] < 4) && (boxesOverlap(this.cameraPos, this.bombBox, this.actorPos[i], this.hitBoxB))) {
                            resetAnim(2, this.actorData[i], 5);

                        }

                    } else if ((this.tileMap[(this.actorPos[i][1] / 12)][(this.actorPos[i][0] / 12)] >= 182) && (this.tileMap[(this.actorPos[i][1] / 12)][((this.actorPos[i][0] + 12) / 12)] >= 182)) {

                        this.exitIndex = -1;

                    }

                }
            }

            for (i = 0; i < this.enemyCount; i++) {
                if ((this.entityAlive[i]) && (boxesOverlap(this.cameraPos, this.bombBox, this.enemyPos[i], this.enemyData[i]))) {

                    this.enemyFrozen[i] = true;
                    this.dyingTimer[i] = 16;

                    if (this.stageRecords[this.entityType[i]][0] >= 0) {

                        switch (this.entityType[i]) {
                            case 0:
                                this.entityAnim[i][3] = 4;

                                this.stageRecords[0][1] += 300;

                                break;
                            case 1:
                                this.stageRecords[1][1] += 100;

                                break;
                            case 2:
                                this.stageRecords[2][1] += 150;

                                break;
                            case 5:
                                this.stageRecords[5][1] += 40;

                                if (this.activeItemCount < this.actorAlive.length - 1) {

                                    this.activeItemCount = (byte) (this.activeItemCount + 1);

                                }

                                dropItem(this.enemyPos[i][0], this.enemyPos[i][1], (byte) 10);

                                break;
                            case 6:
                                this.stageRecords[6][1] += 50;

                                if (this.activeItemCount < this.actorAlive.length - 1) {

                                    this.activeItemCount = (byte) (this.activeItemCount + 1);

                                }

                                dropItem(this.enemyPos[i][0], this.enemyPos[i][1], (byte) 11);

                                break;

                            case 7:
                                this.stageRecords[7][1] += 60;

                        }

                        if (this.stageRecords[this.entityType[i]][0] < 99) {
                            int[] record = this.stageRecords[this.entityType[i]];

                            record[0] += 1;
                        }

                        if (this.stageRecords[this.entityType[i]][1] > 99999) {
                            this.stageRecords[this.entityType[i]][1] = 99999;
                        }

                    }

                }
            }
            // a destroyed tile may drop a new enemy of type 2
            if ((tileHit) && (randomInt(0, 3) == 0) && (this.enemyCount < this.entityAlive.length - 1)) {

                this.entityAlive[(this.enemyCount++)] = true;

                this.enemyPos[(this.enemyCount - 1)][0] = this.cameraPos[0];
                this.enemyPos[(this.enemyCount - 1)][1] = this.cameraPos[1];

                this.entityType[(this.enemyCount - 1)] = 2;

                this.enemyHp[(this.enemyCount - 1)] = this.baseHp[this.entityType[(this.enemyCount - 1)]];

                this.entityTimer[(this.enemyCount - 1)] = 20;

                configureEnemy(this.enemyCount - 1, randomInt(1, 2) == 1);

                this.enemyFrozen[(this.enemyCount - 1)] = false;

                this.dyingTimer[(this.enemyCount - 1)] = 2;

                if (this.stageRecords[this.entityType[(this.enemyCount - 1)]][0] < 0) {

                    this.stageRecords[this.entityType[(this.enemyCount - 1)]][0] = 0;

                }

                this.entityAnim[(this.enemyCount - 1)][0] = -1;

                resetAnim(3, this.entityAnim[(this.enemyCount - 1)], 0);

            }

        }

    }

    public void drawBomb(Graphics graphics) {
        if (this.bombActive) {
            switch (this.bombStage) {
                case 0:
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 12), (short) (this.cameraPos[0] - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 119 + this.bombTimer / 10), (short) (this.cameraPos[0] - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 6 - (10 - this.bombTimer % 10) - this.scrollY + this.offsetY));

                    break;
                case 1:
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 80), (short) (this.cameraPos[0] - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - this.scrollY + this.offsetY));

                    break;
                case 2:
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 81), (short) (this.cameraPos[0] - 12 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 12 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, true, 81), (short) (this.cameraPos[0] + 12 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 12 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, true, false, 81), (short) (this.cameraPos[0] - 12 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] + 12 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, true, true, 81), (short) (this.cameraPos[0] + 12 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] + 12 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 82), (short) (this.cameraPos[0] - 12 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, true, 82), (short) (this.cameraPos[0] + 12 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 83), (short) (this.cameraPos[0] - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 12 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, true, false, 83), (short) (this.cameraPos[0] - this.scrollX + this.offsetX), (short) (this.cameraPos[1] + 12 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 84), (short) (this.cameraPos[0] - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - this.scrollY + this.offsetY));

                    break;
                case 3:
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 81), (short) (this.cameraPos[0] - 5 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 18 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, true, 81), (short) (this.cameraPos[0] + 5 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 18 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 86), (short) (this.cameraPos[0] - 5 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 6 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, true, 86), (short) (this.cameraPos[0] + 5 - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 6 - this.scrollY + this.offsetY));

                    break;
                case 4:
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 85), (short) (this.cameraPos[0] - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 18 - this.scrollY + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 86), (short) (this.cameraPos[0] - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 6 - this.scrollY + this.offsetY));

                    break;
                case 5:
                    if ((this.bombTimer & 0x1) == 0) {
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 87), (short) (this.cameraPos[0] - this.scrollX + this.offsetX), (short) (this.cameraPos[1] - 18 - this.scrollY + this.offsetY));
                    }
                    break;
            }

        }
    }

    public void pickStage() {
        // The bound comes from cellLimits, whose largest entry, 20, matches the size of stageStatus.
        for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
            if ((this.stageStatus[i] > 1)
                    && (this.playerPos[0] + 0 < this.cellPositions[i][0] + 9)
                    && (this.playerPos[0] + 11 > this.cellPositions[i][0] + 1)
                    && (this.playerPos[1] + 0 < this.cellPositions[i][1] + 9)
                    && (this.playerPos[1] + 11 > this.cellPositions[i][1] + 6)) {
                this.keyHeld[0] = true;

                this.currentStage = ((byte) i);

                playMusic(9);

            }

        }

    }

    public void drawStageCells(Graphics graphics) {
        for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
            if (this.stageStatus[i] > 0) {
                this.cellFrameTimer[i] -= 1;

                if (this.cellFrameTimer[i] <= 0) {
                    this.cellFrame[i] = ((byte) (this.cellFrame[i] + 1));

                    if (this.cellFrame[i] > 1) {
                        this.cellFrame[i] = 0;
                    }
                    this.cellFrameTimer[i] = 3;
                }

                switch (this.stageStatus[i]) {
                    case 1:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 158), (short) (this.cellPositions[i][0] + this.offsetX), (short) (this.cellPositions[i][1] + this.offsetY));

                        break;
                    case 2:
                    case 3:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 230 + this.cellFrame[i]), (short) (this.cellPositions[i][0] + this.offsetX), (short) (this.cellPositions[i][1] + this.offsetY));

                }

            }

        }

    }

    public void drawBoat(Graphics graphics) {
        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 15), (short) (this.playerPos[0] + 12 + this.offsetX), (short) (this.playerPos[1] - 12 + this.offsetY));

        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 16), (short) (this.playerPos[0] + this.offsetX), (short) (this.playerPos[1] + this.offsetY));

        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 17), (short) (this.playerPos[0] + 12 + this.offsetX), (short) (this.playerPos[1] + this.offsetY));

        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 18), (short) (this.playerPos[0] + 24 + this.offsetX), (short) (this.playerPos[1] + this.offsetY));

    }

    public void drawTool(Graphics graphics) {
        switch (this.selection) {
            case 1:
                // The sprite is shifted 6 px right when facingRight, and 6 px left otherwise.
                drawTileInView(graphics, setFlipFlags(0, true, 0, false, this.facingRight, 7), (short) (this.diverPos[0] + (this.facingRight ? 6 : -6) - this.scrollX + this.offsetX), (short) (this.diverPos[1] + 6 - this.scrollY + this.offsetY));

                break;
            case 2:
                drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 12), (short) (this.diverPos[0] + (this.facingRight ? 6 : -6) - this.scrollX + this.offsetX), (short) (this.diverPos[1] + 6 - this.scrollY + this.offsetY));

                break;
            case 3:
                // This reads the previous entry, so carriedCount must be at least 1 in state 3.
                // Codes 3 to 7 share tile 104; any other code draws nothing.
                switch (this.carriedItems[(this.carriedCount - 1)]) {
                    case 0:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 100), (short) (this.diverPos[0] + (this.facingRight ? 6 : -6) - this.scrollX + this.offsetX), (short) (this.diverPos[1] + 6 - this.scrollY + this.offsetY));
                        break;
                    case 1:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 96), (short) (this.diverPos[0] + (this.facingRight ? 6 : -6) - this.scrollX + this.offsetX), (short) (this.diverPos[1] + 6 - this.scrollY + this.offsetY));
                        break;
                    case 2:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 108), (short) (this.diverPos[0] + (this.facingRight ? 6 : -6) - this.scrollX + this.offsetX), (short) (this.diverPos[1] + 6 - this.scrollY + this.offsetY));
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 104), (short) (this.diverPos[0] + (this.facingRight ? 6 : -6) - this.scrollX + this.offsetX), (short) (this.diverPos[1] + 6 - this.scrollY + this.offsetY));
                }

        }

    }


	public void resetAnim(int table, byte[] anim, int animIndex)
	{
		if (anim[0]!=animIndex)
		{
			anim[0]=(byte)animIndex;
			anim[1]=0;
			anim[2]=animTables[table][anim[0]][anim[1]][0];
			anim[3]=animTables[table][anim[0]][anim[1]][1];
		}
	}

	public boolean advanceAnim(int table, byte[] anim)
	{
		boolean running=false;

		if (anim[2]>=0)
		{
			anim[2]--;

			if (anim[2]<=0)
			{
				anim[1]++;

				if (animTables[table][anim[0]][anim[1]][0]==0)
				{
					anim[1]=0;
				} else
					if (animTables[table][anim[0]][anim[1]][0]==-1)
					{
						anim[1]=-1;

						return running;
					}

				anim[2]=animTables[table][anim[0]][anim[1]][0];
				anim[3]=animTables[table][anim[0]][anim[1]][1];
			}

			running=true;
		}

		return running;
	}

	//装载游戏种的地图（m)
	public void loadTileMap()
	{
		try
		{
			InputStream is=this.getClass().getResourceAsStream("/m.m");

			int x=0;
			int y=0;

			tileIds=null;

			x=is.read();
			y=is.read();

			tileIds=new short[y][x];

			tileFlags=null;

			tileFlags=new short[y][x];

			for(int i=0; i<y; i++)
			{
				for(int j=0; j<x; j++)
				{
					int tile=is.read();
					tileIds[i][j]=(short)(144+(tile&0x0f));
					tileFlags[i][j]=(short)(tile>>4);
				}
			}

			is.close();
		}
		catch(Exception e)
		{
		}
	}

	//装载关卡
	public void loadLevel(int level)
	{
		try
		{
			InputStream is=this.getClass().getResourceAsStream("/s."+(level>>1));
			//level为奇数时跳过前面的数据

			if ((level&1)==1)
			{
			int y=is.read()&0xff;
			int x=is.read()&0xff;

				for (int i=0; i<x*y; i++) is.read();

				for (int i=0; i<2; i++)
				{
					int skips=is.read()&0xff;					
					for (int j=0; j<skips*3; j++) is.read();
				}
			}
			int x=is.read()&0xff;
			int y=is.read()&0xff;
			tileMap=new short[y][x];

			levelWidth=(short)(x*12);
			floorY=(short)(y*12);

			for (int i=0; i<y; i++)
			{
				for (int j=0; j<x; j++)
				{
					int t;

					if ((t=is.read()&0xff)==0)
					{
						tileMap[i][j]=0xff;
					} else
						{
							tileMap[i][j]=(short)t;
						}
				}
			}
			//本部分当level!=19装载关卡，否则设置boss参数初始值
			if (level!=19)
			{
				//地上的item
				activeItemCount =(byte)(is.read()&0xff);
				exitIndex=-1;

				for (int i=0; i<activeItemCount; i++)
				{
					actorAlive[i]=true;

					actorPos[i][0]=(short)((is.read()&0xff)*12);
					actorPos[i][1]=(short)((is.read()&0xff)*12);

					int t=is.read()&0xff;

					actorKind[i]=(byte)(t&0xf);

					// The item whose high nibble is set is the exit; exitIndex stays -1 without one.
					if ((t>>4)!=0) exitIndex=(byte)i;

					actorData[i][0]=-1;
					resetAnim(2,actorData[i],0);
				}
				
				//设置怪物
				enemyCount=(byte)(is.read()&0xff);

				for (int i=0; i<enemyCount; i++)
				{
					entityAlive[i]=true;
					enemyPos[i][0]=(short)((is.read()&0xff)*12);
					enemyPos[i][1]=(short)((is.read()&0xff)*12);

					int t=is.read()&0xff;

					entityType[i]=(byte)(t&0xf);
					configureEnemy(i,(t>>4)!=0);
					enemyHp[i]=baseHp[entityType[i]];
					entityTimer[i]=0;
					enemyFrozen[i]=false;
					dyingTimer[i]=2;

					entityAnim[i][0]=-1;
					entityAnim[i][1]=0;
					entityAnim[i][3]=0;

					stageRecords[entityType[i]][0]=0;

					switch(entityType[i])
					{
					case 3:
						stageRecords[entityType[i]][0]=-1;

					case 0:
					case 1:
						resetAnim(3, entityAnim[i], 0);

						break;
					case 2:
						entityAlive[i]=false;

						break;
					case 4:
						entityTimer[i]=3;
						entityAnim[i][2]=14;
					case 9:
					case 10:
						stageRecords[entityType[i]][0]=-1;

						break;
					case 5:
						entityAnim[i][2]=3;

						break;
					case 7:
						entityAnim[i][2]=3;

					default:
						break;
					}
				}
			}
			else
			{//level==19时设置boss
				activeItemCount=0;
				cameraPos[0] = 0;
				cameraPos[1] = -7680;
				cameraX2 = 0;
				cameraY = (short)(cameraPos[1] / 96);
				introMode = true;
				phase = 2;
				scrollStep = 0;
				reverseAim = true;
				bombs=0;
				randomTarget = 60;
				bossActive = false;
				active = !reverseAim;
				enemyCount = 11;
				entityAlive[0] = true;
				entityType[0] = 13;
				configureEnemy(0, !reverseAim);
				enemyPos[0][0] = (short)(72 + 1 + (enemyFacingRight[0] ? 14 : 0) - cameraX2);
				enemyPos[0][1] = (short)(88 - cameraY);
				enemyHp[0] = baseHp[entityType[0]];
				enemyFrozen[0] = false;
				dyingTimer[0] = 2;
				entityTimer[0] = 0;
				stageRecords[entityType[0]][0] = 0;
				for(int i=1; i<3; i++) {
					entityAlive[i] = true;
					enemyPos[11 + i][1] = 9216;
					enemyPos[i][1] = (short)(enemyPos[11 + i][1] / 96 - cameraY);
					entityType[i] = 11;
					configureEnemy(i, reverseAim);
					enemyHp[i] = baseHp[ entityType[i] ];
					enemyFrozen[i] = false;
					dyingTimer[i] = 2;
					stageRecords[ entityType[i] ][0] = -1;
					stageDone[i] = false;
					stageBonus[i] = 0;
				}
				enemyPos[12][0] = 6624;
				enemyPos[1][0] = (short)(enemyPos[12][0] / 96 - cameraX2);
				enemyPos[13][0] = 8736;
				enemyPos[2][0] = (short)(enemyPos[13][0] / 96 - cameraX2);
			}

			is.close();
		}
		catch(Exception e)
		{
		}
	}

	public void onIdle(int ms)
	{
	}

	public void onReset()
	{
	}

	//播放音乐
	public void playMusic(int track)
	{
		try
		{
			if (soundOn[0])
			{
				if (musicTrack!=track)
				{
					stopMusic();

					musicPlayer=Manager.createPlayer(this.getClass().getResourceAsStream("/"+track+".mid"),"audio/midi");

					musicTrack=track;
				}

				if (musicTrack<5)
				{
					musicPlayer.setLoopCount(255);
				} else
					{
						musicPlayer.setLoopCount(1);
					}

				musicPlayer.start();
			}
		}
		catch(Exception e)
		{
		}
	}

	public void stopMusic()
	{
		try
		{
			// The stopped track is kept in lastMusicTrack.
			if ((musicTrack>-1) && (musicPlayer!=null))
			{
				lastMusicTrack=musicTrack;
				musicTrack=-1;
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer=null;
			}
		}
		catch(Exception e)
		{
		}
	}
	
	//返回start到end之间（含两端）的随机数
	public int randomInt(int start, int end) 
	{
		return (random.nextInt()>>>1) % (end - start + 1) + start;
	}

	public byte fillDigits(int score, byte[] bcd)
	{
		int m=score;

		for(int i=0; i<bcd.length; i++)
		{
			bcd[i]=(byte)(m%10);
			m/=10;
		}

		byte z=0;

		for (int i=bcd.length-1; i>0; i--)
		{
			if (bcd[i]!=0) break;

			z++;
		}

		return z;
	}

	public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor)
	{
		if ((anchor&Graphics.HCENTER)==0) x=x*3/2;

		if ((anchor&Graphics.VCENTER)==0) y=y*3/2;

		g.setFont(this.font);
		g.setColor(outlineColor);
		g.drawString(text,x-1,y,anchor);
		g.drawString(text,x+1,y,anchor);
		g.drawString(text,x,y-1,anchor);
		g.drawString(text,x,y+1,anchor);

		g.setColor(color);
		g.drawString(text,x,y,anchor);
	}

	protected int readHiScore(int index)
	{
		int score=0;

		try
		{
			RecordStore store=RecordStore.openRecordStore("HiScore", false);

			try
			{
				byte[] rec=store.getRecord(index+1);

				score=Integer.parseInt(new String(rec));
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch(RecordStoreException e)
		{
		}

		return score;
	}

	protected byte readHiScoreFlag(int index)
	{
		byte flag=-1;

		try
		{
			RecordStore store=RecordStore.openRecordStore("HiScore", false);

			try
			{
				byte[] rec=store.getRecord(index+8+1);

				flag=rec[0];
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}

		return flag;
	}

	protected void writeHiScore(int score, int index)
	{
		try
		{
			RecordStore store;
			store = RecordStore.openRecordStore("HiScore", true);
	
			byte[] rec=Integer.toString(score).getBytes();
	
			store.setRecord(index+1,rec,0,rec.length);
	
			store.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
		}
	}

	protected void writeHiScoreFlag(byte flag, int index)
	{
		try
		{
			RecordStore store=RecordStore.openRecordStore("HiScore", true);

			byte[] rec={ flag };

			store.setRecord(index+1+8,rec,0,rec.length);

			store.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
		}
	}
	
	public short setFlipFlags(int b1, boolean up, int b2, boolean vertical, boolean flip, int p)
	{
		this.mirrorX=vertical;
		this.mirrorY=flip;
		
		return (short)p;
	}

	public void drawTileInView(Graphics g, short image, short x, short y)
	{
		g.setClip(0,offsetY,180,168);
		
		drawSprite(g, gameImage, (short)(x-offsetX), (short)(y-offsetY), (image%16)*12, (image/16)*12, mirrorX,mirrorY, 192,192);
	}

	public void drawTileBuffer(Graphics g, short image, short x, short y)
	{
		drawSprite(screenGraphics, gameImage, (short)(x*12), (short)(y*12), (image%16)*12, (image/16)*12, this.mirrorX,this.mirrorY, 192,192);
		
		mirrorX=false;
		mirrorY=false;
	}

	public void drawTile(short image, short x, short y)
	{
		if (gameState==1)
		{
			drawSprite(bufferGraphics, titleImage, (short)(x*12), (short)(y*12), (image%16)*12, (image/16)*12, mirrorX,mirrorY, 192,108);
		} else
			{
				drawSprite(bufferGraphics, gameImage, (short)(x*12), (short)(y*12), (image%16)*12, (image/16)*12, mirrorX,mirrorY, 192,192);
			}

		mirrorX=false;
		mirrorY=false;
	}

	public void drawTileOffset(short image, short x, short y, short ox, short oy)
	{
		drawSprite(bufferGraphics, gameImage, (short)((x*12)+ox), (short)((y*12)+oy), (image%16)*12, (image/16)*12, mirrorX,mirrorY, 192,192);
		mirrorX=false;
		mirrorY=false;
	}
	
	private void drawSprite(Graphics g, Image src, short x, short y, int srcx, int srcy, boolean top, boolean bottom, int srcw, int srch)
	{
		g.setClip(x,y,12,12);
		if (bottom && !top) 
			g.drawImage(flipImage, x-srcx,y-srcy, Graphics.LEFT|Graphics.TOP);
		else
			g.drawImage(src,x-srcx,y-srcy,Graphics.LEFT|Graphics.TOP);
		g.setClip(0,0,180,viewHeight);
	}

	private void loadTitleImages()
	{
		try
		{
			if (titleImage==null)
			{
				titleImage=Image.createImage("/title60.png");
			}

			if (copyrightImage==null)
			{
				copyrightImage=Image.createImage("/copyright.png");
			}
		}
		catch(Exception e)
		{
		}
	}

	private void releaseTitleImages()
	{
		if (titleImage!=null) titleImage=null;
		if (copyrightImage!=null) copyrightImage=null;
		System.gc();
	}
	
	private void loadMapImage()
	{
		try
		{
			if (mapImage==null) mapImage=Image.createImage("/bmap.png");
		}
		catch(Exception e)
		{
		}
	}
	
	private void releaseGameImages()
	{
		if (gameImage!=null) gameImage=null;
		if (flipImage!=null) flipImage=null;
		System.gc();
	}

	private void loadGameImages()
	{
		try
		{
			if (gameImage==null) gameImage=Image.createImage("/game.png");
			if (flipImage==null) flipImage=Image.createImage("/flip.png");
		}
		catch(Exception e)
		{
		}
	}

	private void loadTileData()
	{
		try
		{
			InputStream is;
			byte[] twoBytes;
			byte width;
			byte height;
			int x;
			int y;

			is=this.getClass().getResourceAsStream("/t.m");
			twoBytes=new byte[2];
			tileIds=null;

			is.read(twoBytes);

			width=twoBytes[0];

			is.read(twoBytes);

			height=twoBytes[0];

			tileIds=new short[height][width];
			tileFlags=new short[height][width];

			for (y=0; y<height; y++)
			{
				for (x=0; x<width; x++)
				{
					is.read(twoBytes);

					tileIds[y][x]=twoBytes[1];//图案编号
					tileFlags[y][x]=twoBytes[0];//砖块大类
				}
			}

			is.close();
		}
		catch(Exception e)
		{
		}
	}
	
	private void drawAboutScreen(Graphics g)
	{
		g.setFont(this.font);

		drawOutlinedText(g,"关于",(this.viewWidth>>1),8,Graphics.HCENTER|Graphics.TOP, 0xFF8000,0);

		g.drawImage(aboutImage,(this.viewWidth>>1),36,Graphics.HCENTER|Graphics.TOP);
	}

	private void drawMenu(Graphics g)
	{
		// selection 0 to 5 picks the item drawn in white, and the rest are orange. inMenu chooses
		// between start and continue.
		if (inMenu)
			drawOutlinedText(g,"开    始",(this.viewWidth>>1)-offsetX,9,Graphics.HCENTER|Graphics.TOP,(selection==0) ? 0xFFFFFF : 0xFF8000,0);
		else 
			drawOutlinedText(g,"继    续",(this.viewWidth>>1)-offsetX,9,Graphics.HCENTER|Graphics.TOP,(selection==0) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "说    明",(this.viewWidth>>1)-offsetX,27,Graphics.HCENTER|Graphics.TOP,(selection==1) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "设    定",(this.viewWidth>>1)-offsetX,45,Graphics.HCENTER|Graphics.TOP,(selection==2) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "纪    录",(this.viewWidth>>1)-offsetX,63,Graphics.HCENTER|Graphics.TOP,(selection==3) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "关    于",(this.viewWidth>>1)-offsetX,81,Graphics.HCENTER|Graphics.TOP,(selection==4) ? 0xFFFFFF : 0xFF8000,0);
		drawOutlinedText(g, "退    出",(this.viewWidth>>1)-offsetX,99,Graphics.HCENTER|Graphics.TOP,(selection==5) ? 0xFFFFFF : 0xFF8000,0);
	}
	
	protected void markStartTime()
	{
		lastFrameTime=System.currentTimeMillis();
	}

	protected long getElapsedTime()
	{
		long now=System.currentTimeMillis();

		return now-lastFrameTime;
	}

	private void drawBottomBar(Graphics g, String left, String right)
	{
		g.setFont(this.font);
		g.setColor(0xFF,0,0);
		g.fillRect(0,180,180,20);
		g.setColor(0xFF,0xFF,0xFF);

		if (left!="") g.drawString(left,8,this.viewHeight-4,Graphics.LEFT|Graphics.BOTTOM);
		if (right!="") g.drawString(right,168,this.viewHeight-4,Graphics.RIGHT|Graphics.BOTTOM);
	}

    // Lays the /t.m grid out in bufferImage, one cell of the title sheet per entry; drawTile
    // takes the title sheet while gameState is 1.
    private void prepareTitle() {
        for (short y = 0; y < tileIds.length; y++) {
            for (short x = 0; x < tileIds[y].length; x++) {
                drawTile(setFlipFlags(0, true, 0, false, false, tileIds[y][x]), x, y);
            }
        }
    }

    // Takes the first free of the 8 bullet slots: kind 0 is the diver's bubble and kind 1 an
    // enemy shot, each running its own table-1 animation. With every slot in use nothing happens.
    public void fireBullet(short x, short y, byte kind) {
        for (int i = 0; i < bulletActive.length; i++) {
            if (!bulletActive[i]) {
                bulletActive[i] = true;
                bulletPos[i][0] = x;
                bulletPos[i][1] = y;
                bulletData[i][0] = -1;
                resetAnim(1, bulletData[i], kind);
                return;
            }
        }
    }

    // A bubble rises 2 px a tick; an enemy shot closes in on the diver 4 px a tick on each axis
    // and hurts him on contact as a type-7 touch does. A slot is freed when its animation ends.
    public void updateBullets() {
        for (int i = 0; i < bulletActive.length; i++) {
            if (!bulletActive[i]) {
                continue;
            }
            if (bulletData[i][0] == 0) {
                bulletPos[i][1] -= 2;
            } else {
                bulletPos[i][0] += (bulletPos[i][0] < diverPos[0]) ? 4 : -4;
                bulletPos[i][1] += (bulletPos[i][1] < diverPos[1] + 6) ? 4 : -4;
                if (gameState == 13 && !keyHeld[0] && boxesOverlap(bulletPos[i], bulletBox, diverPos, diverBox)) {
                    keyHeld[0] = true;
                    hitTimer = 20;
                    attackOffset = 1;
                    health -= 1;
                    if (health <= 0) {
                        setState(15);
                    }
                    resetAnim(0, diverAnim, 1);
                    playMusic(7);
                    onIdle(5);
                    bulletActive[i] = false;
                    continue;
                }
            }
            if (!advanceAnim(1, bulletData[i])) {
                bulletActive[i] = false;
            }
        }
    }

    // Bullets use cells 19 to 24, one per animation frame.
    public void drawBullets(Graphics g) {
        for (int i = 0; i < bulletActive.length; i++) {
            if (bulletActive[i]) {
                drawTileInView(g, setFlipFlags(0, true, 0, false, false, 19 + bulletData[i][3]), (short) (bulletPos[i][0] - scrollX + offsetX), (short) (bulletPos[i][1] - scrollY + offsetY));
            }
        }
    }

    // Each live entity fills its box, at least one cell, with cell 25 + 5 * type + frame,
    // mirrored when enemyFacingRight sets its side. A dying one blinks.
    public void drawMonsters(Graphics g) {
        for (int i = 0; i < enemyCount; i++) {
            if (!entityAlive[i] || (enemyFrozen[i] && (dyingTimer[i] & 1) == 1)) {
                continue;
            }
            for (int y = 0; y == 0 || y < enemyData[i][3]; y += 12) {
                for (int x = 0; x == 0 || x < enemyData[i][2]; x += 12) {
                    drawTileInView(g, setFlipFlags(0, true, 0, false, enemyFacingRight[i], 25 + 5 * entityType[i] + entityAnim[i][3]), (short) (enemyPos[i][0] + x - scrollX + offsetX), (short) (enemyPos[i][1] + y - scrollY + offsetY));
                }
            }
        }
    }

    // Breaks the tile at (col, row) into empty water at once, has drawMap repaint the map image,
    // and starts the break in the first free slot of the explosion pool: explosionTimer counts down
    // each frame, explosionTile keeps the tile that broke.
    public void spawnExplosion(byte col, byte row) {
        for (int i = 0; i < explosionTimer.length; i++) {
            if (explosionTimer[i] == 0) {
                explosionTimer[i] = 3;
                explosionFrame[i] = 0;
                explosionTile[i] = tileMap[row][col];
                explosionPos[i][0] = (short) (col * 12);
                explosionPos[i][1] = (short) (row * 12);
                break;
            }
        }
        tileMap[row][col] = 255;
        needsRedraw = true;
    }

    // Four frames of 3 ticks; the slot is free again when explosionTimer is back at 0.
    public void updateExplosions() {
        for (int i = 0; i < explosionTimer.length; i++) {
            if (explosionTimer[i] > 0 && --explosionTimer[i] == 0 && ++explosionFrame[i] < 4) {
                explosionTimer[i] = 3;
            }
        }
    }

    // Frame 0 is the tile that broke, frames 1 to 3 the smoke cells 85 to 87 of the bomb.
    public void drawExplosions(Graphics g) {
        for (int i = 0; i < explosionTimer.length; i++) {
            if (explosionTimer[i] > 0) {
                drawTileInView(g, setFlipFlags(0, true, 0, false, false, explosionFrame[i] == 0 ? explosionTile[i] : 84 + explosionFrame[i]), (short) (explosionPos[i][0] - scrollX + offsetX), (short) (explosionPos[i][1] - scrollY + offsetY));
            }
        }
    }

    // The shot's impact at effectPos: two frames of impactTimer ticks each.
    public void startImpact() {
        impactActive = true;
        impactFrame = 0;
        impactTimer = 3;
    }

    public void updateImpact() {
        if (impactActive && --impactTimer <= 0) {
            impactTimer = 3;
            if (++impactFrame > 1) {
                impactActive = false;
            }
        }
    }

    // Cells 9 and 10, mirrored like the shot.
    public void drawImpact(Graphics g) {
        if (impactActive) {
            drawTileInView(g, setFlipFlags(0, true, 0, false, movingRight, 9 + impactFrame), (short) (effectPos[0] - scrollX + offsetX), (short) (effectPos[1] - scrollY + offsetY));
        }
    }

    // Starts the shot at the diver, flying to his facing side. The gun then cools down for 8
    // ticks, each shot spends one of shots, and the tool drops back to none when they run out.
    public void fireShot() {
        if (!shotActive && shotCooldown <= 0) {
            movingRight = facingRight;
            effectPos[0] = diverPos[0];
            effectPos[1] = (short) (diverPos[1] + 6);
            shotActive = true;
            shotCooldown = 8;
            if (--shots <= 0) {
                selection = 0;
            }
        }
    }
}
