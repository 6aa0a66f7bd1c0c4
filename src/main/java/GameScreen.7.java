import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    Image mapImage = null;

    short[] playerPos2 = new short[2];
    boolean facingLeft = false;
    byte[] otherBox = {0, 1, 11, 23};

    byte[] actionSeq = new byte[30];

    byte health = 12;
    byte deathCode = -3;
    boolean[] keyHeld = new boolean[2];

    byte drawState = 0;
    short[] playerPos = new short[2];
    byte[] animState = new byte[20];
    /**
     * Number of cells checked and drawn for each cellGroup value.
     */
    byte[] cellLimits = {5, 9, 10, 13, 15, 16, 17, 18, 19, 20};
    byte cellGroup = 0;
    byte[] enemyFrame = new byte[20];
    byte[] enemyFrameTimer = new byte[20];
    short[][] enemyPos = new short[30][2];
    byte[][] enemyData = new byte[30][5];
    byte[] entityType = new byte[30];
    boolean[] entityAlive = new boolean[30];
    byte enemyCount = 0;
    byte[] entityTimer = new byte[30];
    /**
     * Starting hp per entity type, indexed by entityType.
     */
    byte[] baseHp = {5, 1, 1, 1, 1, 1, 1, 1, 0, 100, 1, 100, 100, 10};
    byte[] enemyHp = new byte[30];
    boolean[] enemyFrozen = new boolean[30];
    byte[] dyingTimer = new byte[30];
    boolean[] enemyDying = new boolean[30];
    byte[][] entityAnim = new byte[30][4];
    /**
     * Indexed by entity type. [0] is the kill count: negative means not recorded, and it is capped
     * at 99. [1] is the score, capped at 99999.
     */
    int[][] stageRecords = new int[14][2];
    byte[] flagState = new byte[3];
    byte randomTarget = 0;
    boolean bossActive = false;
    short[] effectPos = new short[2];
    byte[] moveOffsets = new byte[4];
    boolean ducking = false;
    boolean movingRight = false;
    byte climbTimer = 0;
    short[] cameraPos = new short[2];
    boolean aimed = false;
    byte eventTimer = 0;
    /**
     * Offsets added to cameraPos: [0] and [2] go to x, [1] and [3] go to y.
     */
    byte[] heroBounds = {-9, -9, 19, 19};
    byte eventStage = 0;
    byte eventFrameTimer = 0;
    byte activeItemCount = 0;
    short[][] actorPos = new short[30][2];
    byte[][] actorData = new byte[30][4];
    boolean[] actorAlive = new boolean[30];
    byte[] hitBoxA = {7, 0, 19, 12};
    byte[] hitBoxB = {0, 0, 10, 12};
    byte actionIndex = 0;
    byte exitIndex = -1;
    /**
     * Used as tile-index scratch: [0] and [2] hold columns, [1] and [3] hold rows.
     */
    byte[] digitBuffer = new byte[8];
    boolean bossSpawned = false;

    byte currentStage = 0;

    short offsetX = 0;
    short offsetY = 0;
    short levelWidth = 0;
    short cameraX = 0;
    short cameraY2 = 0;

    short[][] tileMap;
    /**
     * 0xFFFFFF, RGB white.
     */
    public static final int WHITE = 16777215;

    /**
     * Moves the shot at effectPos while ducking is set. Tiles are checked first, then enemies, and
     * ducking is cleared on any stop.
     */
    public void updatePlayer() {
        if (this.climbTimer > 0) {
            // This counts down every call, even when no shot is active.
            this.climbTimer--;
        }
        int i;
        if (this.ducking) {
            // tile rows covered by the moving box
            this.digitBuffer[1] = (byte) ((this.effectPos[1] + this.moveOffsets[1]) / 12);
            this.digitBuffer[3] = (byte) ((this.effectPos[1] + this.moveOffsets[3]) / 12);

            // Top row is clamped to 0; only when it is not negative is the bottom row clamped to
            // the last map row.
            if (this.digitBuffer[1] < 0) {
                this.digitBuffer[1] = 0;
            } else if (this.digitBuffer[3] >= this.tileMap.length) {
                this.digitBuffer[3] = (byte) (this.tileMap.length - 1);
            }
            // The shot moves 10 px per tick. It stops once it leaves the 180 px wide view that
            // starts at cameraX.
            if (!this.movingRight) {
                if (this.effectPos[0] + 12 > this.cameraX) {
                    short[] pos = this.effectPos;
                    pos[0] = (short) (pos[0] - 10);

                    if (this.effectPos[0] + 12 <= this.cameraX) {
                        this.ducking = false;
                        return;
                    }
                    this.digitBuffer[0] = (byte) ((this.effectPos[0] + this.moveOffsets[0]) / 12);

                    if (this.digitBuffer[0] < 0) {
                        this.digitBuffer[0] = 0;
                    }
                    // Tile codes below 182 block the shot. Of those, only 165 and 173 break: the
                    // top row is tried first, then the bottom row. Any other blocking code just
                    // stops the shot.
                    if ((this.tileMap[this.digitBuffer[1]][this.digitBuffer[0]] < 182) || (this.tileMap[this.digitBuffer[3]][this.digitBuffer[0]] < 182)) {
                        this.ducking = false;
                        if ((this.tileMap[this.digitBuffer[1]][this.digitBuffer[0]] != 165) && (this.tileMap[this.digitBuffer[1]][this.digitBuffer[0]] != 173)) {

                            if ((this.tileMap[this.digitBuffer[3]][this.digitBuffer[0]] == 165) || (this.tileMap[this.digitBuffer[3]][this.digitBuffer[0]] == 173)) {

                                spawnExplosion(this.digitBuffer[0], this.digitBuffer[3]);

                                // After a tile breaks, the exit actor is released once the tile at
                                // its position and the one 12 px to its right are both 182 or
                                // above. For example, an actor at (30, 50) checks tileMap[4][2]
                                // and tileMap[4][3].
                                if ((this.exitIndex >= 0) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][this.actorPos[this.exitIndex][0] / 12] >= 182) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][(this.actorPos[this.exitIndex][0] + 12) / 12] >= 182)) {

                                    this.exitIndex = -1;

                                }
                                startEffect();
                            }
                            return;
                        }
                        spawnExplosion(this.digitBuffer[0], this.digitBuffer[1]);
                        if ((this.exitIndex >= 0) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][this.actorPos[this.exitIndex][0] / 12] >= 182) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][(this.actorPos[this.exitIndex][0] + 12) / 12] >= 182)) {

                            this.exitIndex = -1;
                        }
                        startEffect();
                        return;
                    }
                }
            } else if (this.effectPos[0] < this.cameraX + 180) {
                short[] pos = this.effectPos;
                pos[0] = (short) (pos[0] + 10);

                if (this.effectPos[0] >= this.cameraX + 180) {
                    this.ducking = false;
                    return;
                }
                this.digitBuffer[2] = (byte) ((this.effectPos[0] + this.moveOffsets[2]) / 12);

                if (this.digitBuffer[2] >= this.tileMap[this.digitBuffer[1]].length) {
                    this.digitBuffer[2] = (byte) (this.tileMap[this.digitBuffer[1]].length - 1);
                }
                if ((this.tileMap[this.digitBuffer[1]][this.digitBuffer[2]] < 182) || (this.tileMap[this.digitBuffer[3]][this.digitBuffer[2]] < 182)) {
                    this.ducking = false;
                    if ((this.tileMap[this.digitBuffer[1]][this.digitBuffer[2]] != 165) && (this.tileMap[this.digitBuffer[1]][this.digitBuffer[2]] != 173)) {

                        if ((this.tileMap[this.digitBuffer[3]][this.digitBuffer[2]] == 165) || (this.tileMap[this.digitBuffer[3]][this.digitBuffer[2]] == 173)) {

                            spawnExplosion(this.digitBuffer[2], this.digitBuffer[3]);

                            if ((this.exitIndex >= 0) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][this.actorPos[this.exitIndex][0] / 12] >= 182) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][(this.actorPos[this.exitIndex][0] + 12) / 12] >= 182)) {

                                this.exitIndex = -1;
                            }
                            startEffect();
                        }
                        return;
                    }
                    spawnExplosion(this.digitBuffer[2], this.digitBuffer[1]);

                    if ((this.exitIndex >= 0) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][this.actorPos[this.exitIndex][0] / 12] >= 182) && (this.tileMap[this.actorPos[this.exitIndex][1] / 12][(this.actorPos[this.exitIndex][0] + 12) / 12] >= 182)) {

                        this.exitIndex = -1;
                    }
                    startEffect();
                    return;
                }
            }
            // This loop is reached after a move that hit no tile, and also when the shot is
            // already outside the view and did not move.
            for (int i1 = 0; i1 < this.enemyCount; i1++) {
                if ((this.entityAlive[i1]) && (boxesOverlap(this.effectPos, this.moveOffsets, this.enemyPos[i1], this.enemyData[i1]))) {
                    switch (this.entityType[i1]) {
                        case 0:
                            // Type 0 reacts by direction. When movingRight differs from
                            // enemyDying, it gets animation 2 and a 10-tick timer; otherwise it
                            // gets animation 3. Both cases then lose health.
                            if (this.movingRight != this.enemyDying[i1]) {
                                resetAnim(3, this.entityAnim[i1], 2);
                                this.entityTimer[i1] = 10;
                            } else if (this.movingRight == this.enemyDying[i1]) {
                                resetAnim(3, this.entityAnim[i1], 3);
                            }
                            break;
                        case 13:
                            // Type 13 has a cooldown. While its timer is above zero, the shot
                            // neither damages nor stops, because continue resumes the enemy loop
                            // rather than the switch. A hit starts a 20-tick wait.
                            if (this.entityTimer[i1] > 0) {
                                continue;
                            }
                            this.entityTimer[i1] = 20;
                            break;

                        // Type 10 is never damaged by this shot and never stops it; continue moves
                        // on to the next enemy.
                        case 10:
                            continue;
                    }
                    byte[] hp = this.enemyHp;
                    hp[i1] = (byte) (hp[i1] - 1);

                    // Type 3 loses health here but never starts dying, even at zero or below.
                    if ((this.enemyHp[i1] <= 0) && (this.entityType[i1] != 3)) {
                        this.enemyFrozen[i1] = true;
                        this.dyingTimer[i1] = 16;
                        // A negative kill count marks a type whose kills are not recorded. Such an
                        // enemy still starts dying but adds no score.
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
                                    spawnBullet(this.enemyPos[i1][0], this.enemyPos[i1][1], (byte) 10);
                                    break;
                                case 6:
                                    this.stageRecords[6][1] += 50;
                                    if (this.activeItemCount < this.actorAlive.length - 1) {
                                        this.activeItemCount = (byte) (this.activeItemCount + 1);
                                    }
                                    spawnBullet(this.enemyPos[i1][0], this.enemyPos[i1][1], (byte) 11);
                                    break;
                                case 7:
                                    this.stageRecords[7][1] += 60;
                                    break;
                                case 13:
                                    // Type 13 is left unfrozen with a dying timer of 2 instead of
                                    // 16.
                                    this.enemyFrozen[i1] = false;
                                    this.dyingTimer[i1] = 2;
                                    this.bossActive = true;
                                    this.bossSpawned = true;
                                    byte[] flags = this.flagState;
                                    flags[0] = 1;

                                    // Killing type 13 turns off every other enemy and keeps only
                                    // slot 0 alive. The follow-up is then scheduled through
                                    // eventTimer and randomTarget.
                                    for (i = 0; i < this.enemyCount; i++) {
                                        this.entityAlive[i] = false;

                                    }

                                    this.entityAlive[0] = true;
                                    this.eventTimer = 70;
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

                    // A shot stops at the first enemy it damages and returns, so one shot damages
                    // at most one enemy.
                    this.ducking = false;

                    startEffect();

                    return;
                }
            }
        }
    }

    public void paintHero(Graphics graphics) {
        if (this.ducking) {
            // World to screen: subtract the camera and add the offset. The sprite is mirrored when
            // moving right.
            drawTileInView(graphics, setFlipFlags(0, true, 0, false, this.movingRight, 8), (short) (this.effectPos[0] - this.cameraX + this.offsetX), (short) (this.effectPos[1] - this.cameraY2 + this.offsetY));
        }
    }

    /**
     * Runs one tick of the staged event at cameraPos while aimed is set.
     */
    public void updateEvent() {
        if (this.aimed) {
            this.eventFrameTimer -= 1;
            if (this.eventFrameTimer <= 0) {
                this.eventStage += 1;

                // The flag clears once the stage passes 5. This call still runs with stage 6 and
                // leaves through the default case.
                if (this.eventStage > 5) {
                    this.aimed = false;
                }
                // Stages 1 to 4 last one tick each and stage 5 lasts six. Stage 0's duration is
                // set outside this method.
                switch (this.eventStage) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        this.eventFrameTimer = 1;
                        break;
                    case 5:
                        this.eventFrameTimer = 6;
                        break;
                    default:
                        break;
                }
            }

            // Only stage 2 leaves this switch and reaches the blast code below. Stage 1 falls into
            // the return of case 0, and stages 3, 4 and anything past 5 return through default.
            // Stage 2 lasts one tick, so tiles, actors and enemies are hit exactly once per event.
            switch (this.eventStage) {
                // There is no break here. After the music starts, control falls into case 0 and
                // returns, so stage 1 does no damage.
                case 1:
                    playMusic(8);
                    onIdle(2);

                case 0:
                default:
                    return;

                case 2:
                    // The player's box is tested on the same tick as the tiles and enemies, so a
                    // blast that catches the player sets the death state alongside the damage.
                    if (boxesOverlap(this.cameraPos, this.heroBounds, this.playerPos2, this.otherBox)) {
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
            this.digitBuffer[0] = (byte) ((this.cameraPos[0] + this.heroBounds[0]) / 12);
            this.digitBuffer[2] = (byte) ((this.cameraPos[0] + this.heroBounds[2]) / 12);
            this.digitBuffer[1] = (byte) ((this.cameraPos[1] + this.heroBounds[1]) / 12);
            this.digitBuffer[3] = (byte) ((this.cameraPos[1] + this.heroBounds[3]) / 12);
            // Only the low ends are clamped here. The high ends are limited by the loop bounds
            // against the map size.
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

                    // The blast breaks tiles 161 to 173, a wider range than the shot, which breaks
                    // only 165 and 173.
                    if ((this.tileMap[i][j] > 160) && (this.tileMap[i][j] <= 173)) {

                        spawnExplosion((byte) j, (byte) i);
                        tileHit = true;

                    }
                }

            }
            for (i = 0; i < this.activeItemCount; i++) {
                if (this.actorAlive[i]) {

                    if (this.exitIndex != i) {

                        // Actors in state 4 are tested with hitBoxA, and those below 4 with
                        // hitBoxB. The exit actor is skipped here and only checked for release.
                        if (this.actorData[i][3] == 4) {
                            if (boxesOverlap(this.cameraPos, this.heroBounds, this.actorPos[i], this.hitBoxA)) {
                                resetAnim(2, this.actorData[i], 1);
                            }

                        } else if ((this.actorData[i][3] < 4) && (boxesOverlap(this.cameraPos, this.heroBounds, this.actorPos[i], this.hitBoxB))) {
                            resetAnim(2, this.actorData[i], 5);

                        }

                    } else if ((this.tileMap[(this.actorPos[i][1] / 12)][(this.actorPos[i][0] / 12)] >= 182) && (this.tileMap[(this.actorPos[i][1] / 12)][((this.actorPos[i][0] + 12) / 12)] >= 182)) {

                        this.exitIndex = -1;

                    }

                }
            }

            for (i = 0; i < this.enemyCount; i++) {
                if ((this.entityAlive[i]) && (boxesOverlap(this.cameraPos, this.heroBounds, this.enemyPos[i], this.enemyData[i]))) {

                    // Every overlapping live enemy starts dying, whatever its hp or type. The
                    // shot, by contrast, only subtracts 1.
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

                                spawnBullet(this.enemyPos[i][0], this.enemyPos[i][1], (byte) 10);

                                break;
                            case 6:
                                this.stageRecords[6][1] += 50;

                                if (this.activeItemCount < this.actorAlive.length - 1) {

                                    this.activeItemCount = (byte) (this.activeItemCount + 1);

                                }

                                spawnBullet(this.enemyPos[i][0], this.enemyPos[i][1], (byte) 11);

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

                // The drop needs a randomInt(0, 3) result of 0 and a free slot below
                // entityAlive.length - 1. The new enemy appears at the blast centre.
                this.entityAlive[(this.enemyCount++)] = true;

                this.enemyPos[(this.enemyCount - 1)][0] = this.cameraPos[0];
                this.enemyPos[(this.enemyCount - 1)][1] = this.cameraPos[1];

                this.entityType[(this.enemyCount - 1)] = 2;

                // Starting hp comes from baseHp by type, so this enemy starts with baseHp[2] = 1.
                this.enemyHp[(this.enemyCount - 1)] = this.baseHp[this.entityType[(this.enemyCount - 1)]];

                this.entityTimer[(this.enemyCount - 1)] = 20;

                configureEnemy(this.enemyCount - 1, randomInt(1, 2) == 1);

                this.enemyFrozen[(this.enemyCount - 1)] = false;

                this.dyingTimer[(this.enemyCount - 1)] = 2;

                // A negative kill count is raised to 0 so that kills of the dropped enemy are
                // recorded.
                if (this.stageRecords[this.entityType[(this.enemyCount - 1)]][0] < 0) {

                    this.stageRecords[this.entityType[(this.enemyCount - 1)]][0] = 0;

                }

                // This is set before resetAnim, which receives the same array.
                this.entityAnim[(this.enemyCount - 1)][0] = -1;

                resetAnim(3, this.entityAnim[(this.enemyCount - 1)], 0);

            }

        }

    }

    public void paintEvent(Graphics graphics) {
        if (this.aimed) {
            switch (this.eventStage) {
                case 0:
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 12), (short) (this.cameraPos[0] - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - this.cameraY2 + this.offsetY));

                    // Stage 0 shows tile 119 + timer/10, rising as timer%10 falls. At timer 25
                    // this is tile 121, drawn 11 px above cameraPos.
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 119 + this.eventFrameTimer / 10), (short) (this.cameraPos[0] - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 6 - (10 - this.eventFrameTimer % 10) - this.cameraY2 + this.offsetY));

                    break;
                case 1:
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 80), (short) (this.cameraPos[0] - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - this.cameraY2 + this.offsetY));

                    break;
                case 2:
                    // Stage 2 draws a 3x3 grid of 12 px tiles around cameraPos. Tile 81 is
                    // mirrored for the corners, 82 for left and right, 83 for top and bottom, and
                    // 84 sits in the centre.
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 81), (short) (this.cameraPos[0] - 12 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 12 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, true, 81), (short) (this.cameraPos[0] + 12 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 12 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, true, false, 81), (short) (this.cameraPos[0] - 12 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] + 12 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, true, true, 81), (short) (this.cameraPos[0] + 12 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] + 12 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 82), (short) (this.cameraPos[0] - 12 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, true, 82), (short) (this.cameraPos[0] + 12 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 83), (short) (this.cameraPos[0] - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 12 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, true, false, 83), (short) (this.cameraPos[0] - this.cameraX + this.offsetX), (short) (this.cameraPos[1] + 12 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 84), (short) (this.cameraPos[0] - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - this.cameraY2 + this.offsetY));

                    break;
                case 3:
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 81), (short) (this.cameraPos[0] - 5 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 18 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, true, 81), (short) (this.cameraPos[0] + 5 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 18 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 86), (short) (this.cameraPos[0] - 5 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 6 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, true, 86), (short) (this.cameraPos[0] + 5 - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 6 - this.cameraY2 + this.offsetY));

                    break;
                case 4:
                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 85), (short) (this.cameraPos[0] - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 18 - this.cameraY2 + this.offsetY));

                    drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 86), (short) (this.cameraPos[0] - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 6 - this.cameraY2 + this.offsetY));

                    break;
                case 5:
                    // Stage 5 is drawn only on even timer values, so it flickers.
                    if ((this.eventFrameTimer & 0x1) == 0) {
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 87), (short) (this.cameraPos[0] - this.cameraX + this.offsetX), (short) (this.cameraPos[1] - 18 - this.cameraY2 + this.offsetY));
                    }
                    break;
            }

        }
    }

    public void checkEnemyHit() {
        // The bound comes from cellLimits, whose largest entry, 20, matches the size of animState.
        for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
            // Only states 2 and 3 trigger. The player box spans 0 to 11 on both axes, against a
            // cell box of x 1 to 9 and y 6 to 9. The loop does not stop early, so the highest
            // matching index ends up in currentStage.
            if ((this.animState[i] > 1)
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

    public void paintEnemies(Graphics graphics) {
        for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
            if (this.animState[i] > 0) {
                // Frame timing advances inside the paint call, so the frame alternates between 0
                // and 1 every three paints.
                this.enemyFrameTimer[i] -= 1;

                if (this.enemyFrameTimer[i] <= 0) {
                    this.enemyFrame[i] = ((byte) (this.enemyFrame[i] + 1));

                    if (this.enemyFrame[i] > 1) {
                        this.enemyFrame[i] = 0;
                    }
                    this.enemyFrameTimer[i] = 3;
                }

                switch (this.animState[i]) {
                    case 1:
                        // Cell positions are drawn without subtracting the camera.
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 158), (short) (this.cellPositions[i][0] + this.offsetX), (short) (this.cellPositions[i][1] + this.offsetY));

                        break;
                    case 2:
                    case 3:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 230 + this.enemyFrame[i]), (short) (this.cellPositions[i][0] + this.offsetX), (short) (this.cellPositions[i][1] + this.offsetY));

                }

            }

        }

    }

    public void paintPlayerEffects(Graphics graphics) {
        // Tile 15 sits 12 px right and 12 px up. Tiles 16, 17 and 18 form a row at 0, 12 and 24
        // px.
        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 15), (short) (this.playerPos[0] + 12 + this.offsetX), (short) (this.playerPos[1] - 12 + this.offsetY));

        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 16), (short) (this.playerPos[0] + this.offsetX), (short) (this.playerPos[1] + this.offsetY));

        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 17), (short) (this.playerPos[0] + 12 + this.offsetX), (short) (this.playerPos[1] + this.offsetY));

        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 18), (short) (this.playerPos[0] + 24 + this.offsetX), (short) (this.playerPos[1] + this.offsetY));

    }

    public void paintCharacter(Graphics graphics) {
        switch (this.drawState) {
            case 1:
                // The sprite is shifted 6 px right when facingLeft, and 6 px left otherwise.
                drawTileInView(graphics, setFlipFlags(0, true, 0, false, this.facingLeft, 7), (short) (this.playerPos2[0] + (this.facingLeft ? 6 : -6) - this.cameraX + this.offsetX), (short) (this.playerPos2[1] + 6 - this.cameraY2 + this.offsetY));

                break;
            case 2:
                drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 12), (short) (this.playerPos2[0] + (this.facingLeft ? 6 : -6) - this.cameraX + this.offsetX), (short) (this.playerPos2[1] + 6 - this.cameraY2 + this.offsetY));

                break;
            case 3:
                // This reads the previous entry, so actionIndex must be at least 1 in state 3.
                // Codes 3 to 7 share tile 104; any other code draws nothing.
                switch (this.actionSeq[(this.actionIndex - 1)]) {
                    case 0:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 100), (short) (this.playerPos2[0] + (this.facingLeft ? 6 : -6) - this.cameraX + this.offsetX), (short) (this.playerPos2[1] + 6 - this.cameraY2 + this.offsetY));
                        break;
                    case 1:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 96), (short) (this.playerPos2[0] + (this.facingLeft ? 6 : -6) - this.cameraX + this.offsetX), (short) (this.playerPos2[1] + 6 - this.cameraY2 + this.offsetY));
                        break;
                    case 2:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 108), (short) (this.playerPos2[0] + (this.facingLeft ? 6 : -6) - this.cameraX + this.offsetX), (short) (this.playerPos2[1] + 6 - this.cameraY2 + this.offsetY));
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        drawTileInView(graphics, setFlipFlags(0, true, 0, false, false, 104), (short) (this.playerPos2[0] + (this.facingLeft ? 6 : -6) - this.cameraX + this.offsetX), (short) (this.playerPos2[1] + 6 - this.cameraY2 + this.offsetY));
                }

        }

    }

}
