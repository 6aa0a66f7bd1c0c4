import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    private static final int PLAYER_HEIGHT = 24;
    private static final int TILE_SIZE = 12;
    private static final int MAX_VEL_X = 96;
    short[] playerPos2 = new short[2];
    short playerPush = 0;
    /**
     * Player box offsets from playerPos2: left, top, right, bottom.
     */
    byte[] boxOffsets = new byte[]{0, 1, 11, 23};
    byte health = 12;
    byte level = 1;
    short bonusTimer = 0;
    byte[] animCounters = new byte[4];
    byte attackOffset = 0;
    byte invulnTimer = (byte)0;
    byte lives = (byte)3;
    byte deathCode = (byte)(-3);
    boolean[] keys = new boolean[2];
    short[][] enemyPos = new short[30][2];
    /**
     * Box offsets from enemyPos: [0] left, [1] top, [2] right, [3] bottom; [4] is an extra probe
     * height used by type 0.
     */
    byte[][] enemyData = new byte[30][5];
    byte[] entityType = new byte[30];
    boolean[] entityAlive = new boolean[30];
    byte enemyCount = 0;
    byte[] entityTimer = new byte[30];
    /**
     * Indexed by entity type, e.g. baseHp[11] is 100.
     */
    byte[] baseHp = new byte[]{5, 1, 1, 1, 1, 1, 1, 1, 0, 100, 1, 100, 100, 10};
    byte[] enemyHp = new byte[30];
    boolean[] enemyFrozen = new boolean[30];
    byte[] dyingTimer = new byte[30];
    boolean[] enemyDying = new boolean[30];
    byte[][] entityAnim = new byte[30][4];
    private static final int EFFECT_LIMIT = 11;
    /**
     * Velocity per tick for types 11 and 12 in 1/96 pixel units; only slots below EFFECT_LIMIT
     * have an entry.
     */
    short[][] effects = new short[EFFECT_LIMIT][2];
    boolean[] launchActive = new boolean[3];
    byte[] flagState = new byte[3];
    boolean[] aimFlip = new boolean[3];
    short cameraX2 = 0;
    short cameraY = (short)0;
    boolean reverseAim = false;
    boolean bossActive = false;
    short levelWidth = 0;
    byte blinkCounter = (byte)0;
    short[][] tileMap;
    private static Image barImage = Image.createImage(180, 12);

    
    
    public void updateEntities() {
        // Only slots below enemyCount are stepped, so launched children in slots 3..10 move only
        // when enemyCount covers them.
        for (int i = this.enemyCount - 1; i >= 0; i--) {
            if(!entityAlive[i]) continue;
            if(!enemyFrozen[i]) {
                switch(entityType[i]) {
                    case 0:
                        
                        // Type 0 waits out entityTimer before moving. enemyDying false walks left,
                        // true walks right.
                        if(entityTimer[i]>0){entityTimer[i]--;}
                        else{
                            if(!enemyDying[i]){
                                // During scan (3) and run (4) it stands still.
                                if(entityAnim[i][0]==3 || entityAnim[i][0]==4){
                                    
                                }else if(!(playerPos2[1]<enemyPos[i][1]+12 && playerPos2[1]+PLAYER_HEIGHT > enemyPos[i][1]) || keys[0] || enemyPos[i][0] <= playerPos2[0]+boxOffsets[2]){
                                    // Speed rises to 4 only when the player's 24-pixel height
                                    // overlaps the enemy's top 12 pixels, no hit is pending and
                                    // the player is ahead.
                                    this.enemyPos[i][0]-=3;
                                }else{
                                    enemyPos[i][0]-=4;
                                    // The attack starts when the gap from enemy x+24 to player
                                    // x+12 is under 45, e.g. enemy 100, player 70 gives 42. It
                                    // also widens the box to the attack reach.
                                    if(enemyPos[i][0]+2*TILE_SIZE-(playerPos2[0]+12)<45 && entityAnim[i][0]!=2){
                                        resetAnim(3,entityAnim[i],2);
                                        enemyData[i][0] = 3; enemyData[i][1] = 0; enemyData[i][2] = 29; enemyData[i][3] = 9;enemyData[i][4] = 4;   
                                    }//switch to attack mode and its bounding box
                                                     
                                }
                                // A left edge past the map or a tile below 182 at any of three
                                // probe heights turns the enemy to scan. The <0 test must stay
                                // first, because integer division maps x of -11..-1 to column 0.
                                if(enemyPos[i][0]+enemyData[i][0]<0 || tileMap[(enemyPos[i][1]+enemyData[i][1])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][0]) / TILE_SIZE)]<182 || tileMap[(enemyPos[i][1]+enemyData[i][4])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][0]) / TILE_SIZE)]<182 || tileMap[(enemyPos[i][1]+enemyData[i][3])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][0]) / TILE_SIZE)]<182){resetAnim(3, this.entityAnim[i], 3);} //if enemy reaches the end of the tilemap or a blocking tile
                            }else{
                                //move to right
                                if(entityAnim[i][0]==3 || entityAnim[i][0]==4){
                                    
                                }else if( (!(playerPos2[1]<enemyPos[i][1]+12 && playerPos2[1]+PLAYER_HEIGHT>enemyPos[i][1]) || keys[0] || enemyPos[i][0]+enemyData[i][2]>=playerPos2[0])){
                                    enemyPos[i][0]+=3;
                                }else{
                                    enemyPos[i][0]+=4;
                                    if(playerPos2[0]+12-(enemyPos[i][0]+2*TILE_SIZE)<45 && entityAnim[i][0]!=2){
                                        resetAnim(3,entityAnim[i],2);
                                        enemyData[i][0] = 6; enemyData[i][1] = 0; enemyData[i][2] = 32; enemyData[i][3] = 9;enemyData[i][4] = 4; 
                                    }
                                                  
                                }
                                // Same probe on the right edge; the levelWidth test runs before
                                // the tile lookups.
                                if(enemyPos[i][0]+enemyData[i][2]>=this.levelWidth || tileMap[(enemyPos[i][1]+enemyData[i][1])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][2]) / TILE_SIZE)]<182 || tileMap[(enemyPos[i][1]+enemyData[i][4])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][2]) / TILE_SIZE)]<182 || tileMap[(enemyPos[i][1]+enemyData[i][3])/TILE_SIZE][((enemyPos[i][0]+enemyData[i][2]) / TILE_SIZE)]<182){resetAnim(3, this.entityAnim[i], 3);} //if enemy reaches the end of the tilemap or a blocking tile
                                
                            }                            
             
                        }                                     
                                
                        // keys[0] is the shared already-hit flag. Every check that tests it does
                        // nothing while it is set, and the first enemy that lands a hit sets it.
                        if(!this.keys[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)){
                            this.keys[0] = true;
                            resetAnim(0, animCounters, 1);
                            fireBullet(playerPos2[0], playerPos2[1], (byte)0);
                            playMusic(7);onIdle(5);
                            if(entityAnim[i][0]==2){
                                   // A hit during the attack animation kills outright and records
                                   // this slot in deathCode; otherwise it costs 2 health.
                                   if(entityTimer[i]<=0){deathCode = (byte)i;setState(15);}
                                   else{health-=2; if(health<=0){setState(15);}}                  
                            }else{
                                this.health -= 2;if(this.health<=0) setState(15);
                                
                            }                          
                         
                        }
                                        
                        // When an animation ends, attack returns to walking with configureEnemy(i,
                        // enemyDying[i]). Scan calls it with the flag flipped and then runs (4).
                        // Run returns to walking.
                        if(!advanceAnim(3, this.entityAnim[i])){
                            switch(entityAnim[i][0]){
                                case 2://attack done, turn to move
                                resetAnim(3, this.entityAnim[i], 0);
                                configureEnemy(i, this.enemyDying[i]);
                                break;
                                case 3:
                                    //scanning done, turn to attack or run
                                    configureEnemy(i, !this.enemyDying[i]);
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
                        if(!this.enemyDying[i]){
                                // Type 1 uses a taller band: player top above enemy top+18 and
                                // player bottom below enemy top-6.
                                if(!(playerPos2[1]<enemyPos[i][1]+18 && playerPos2[1]+PLAYER_HEIGHT > enemyPos[i][1]-TILE_SIZE/2) || keys[0] || enemyPos[i][0] <= playerPos2[0]+boxOffsets[2]){
                                    this.enemyPos[i][0] -= 3;
                                }else{
                                    this.enemyPos[i][0] -= 4;
                                }
                                // It wraps: 24 pixels past the left edge it reappears at
                                // levelWidth, and past levelWidth it restarts at -24.
                                if(enemyPos[i][0]+2*TILE_SIZE<0){
                                    this.enemyPos[i][0] = this.levelWidth;
                                }
                                
                            }else{
                                if(!( playerPos2[1]<enemyPos[i][1]+18 && playerPos2[1]+PLAYER_HEIGHT > enemyPos[i][1]-TILE_SIZE/2) ||  keys[0] || enemyPos[i][0]+enemyData[i][2]>=playerPos2[0]){
                                    this.enemyPos[i][0] += 3;
                                }else{
                                    this.enemyPos[i][0] += 4;
                                }
                                if(enemyPos[i][0]>this.levelWidth){
                                    this.enemyPos[i][0] = -2*TILE_SIZE;
                                }
                            }      
                            if(!this.keys[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                                this.keys[0] = true;this.health -= 2;
                                if(this.health<=0) setState(15);
                                // Unlike type 0, a hit here also starts a 20-tick invulnTimer with
                                // attackOffset 1.
                                invulnTimer = 20;attackOffset = 1;
                                resetAnim(0, animCounters, 1);
                                fireBullet(playerPos2[0], playerPos2[1], (byte)0);
                                playMusic(7);onIdle(5);
                            }              
                            advanceAnim(3, this.entityAnim[i]);
                        continue;
                        // Type 2 acts only once entityTimer is negative, so even a start of 0
                        // waits one tick.
                        case 2: if(entityTimer[i]<0){
                                if(!enemyDying[i]){
                                    if(!(playerPos2[1]<enemyPos[i][1]+12 && playerPos2[1]+PLAYER_HEIGHT > enemyPos[i][1]) || keys[0] || enemyPos[i][0] <= playerPos2[0]+boxOffsets[2]){
                                        this.enemyPos[i][0] -= 3;
                                    }else{
                                        this.enemyPos[i][0] -= 4;
                                        // The attack starts under 30 pixels, measured from x+12.
                                        if(enemyPos[i][0]+TILE_SIZE-(playerPos2[0]+12) < 30 && entityAnim[i][0]!=2){
                                            resetAnim(3, this.entityAnim[i], 2);
                                            enemyData[i][0] = 6; enemyData[i][1] = 3; enemyData[i][2] = 19; enemyData[i][3] = 9;                                       
                                        }
                                        
                                    }
                                    if(enemyPos[i][0]+2*TILE_SIZE<0){
                                        this.enemyPos[i][0] = this.levelWidth;
                                    }
                                }else{
                                    if(!(playerPos2[1]<enemyPos[i][1]+12 && playerPos2[1]+PLAYER_HEIGHT > enemyPos[i][1]) || keys[0] || enemyPos[i][0]+enemyData[i][2]>=playerPos2[0]){
                                        this.enemyPos[i][0] += 3;
                                    }else{
                                        this.enemyPos[i][0] += 4; 
                                        if(playerPos2[0]+12-(enemyPos[i][0]+TILE_SIZE)<30 && entityAnim[i][0]!=2){
                                            resetAnim(3,this.entityAnim[i], 2);
                                            enemyData[i][0] = 4; enemyData[i][1] = 3; enemyData[i][2] = 17; enemyData[i][3] = 9;                                    
                                        }                   
                                    }
                                    if(this.enemyPos[i][0] > this.levelWidth) {
                                        this.enemyPos[i][0] = (byte)(-2*TILE_SIZE);
                                    }
                                    
                                }
                                if(!this.keys[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                                    this.keys[0] = true;
                                    resetAnim(0, animCounters, 1);
                                    fireBullet(playerPos2[0], playerPos2[1], (byte)0);
                                    playMusic(7);onIdle(5);
                                    // A hit costs 2 during the attack animation and 1 otherwise.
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
                        
                         case 3: if(!enemyDying[i]){
                                    // With hp left, type 3 drifts at 3 and wraps. At 0 hp it shows
                                    // animation 1, moves at 6 and is removed where it would have
                                    // wrapped.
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
                                    // Contact heals 4 and sets bonusTimer 240, with no keys[0]
                                    // test. A 40-tick cooldown blocks the next heal.
                                    if(boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                                        entityTimer[i] = 40;
                                        this.health += 4;
                                        // The cap is 12 per level, e.g. 24 on level 2; it fits a
                                        // byte only up to level 10.
                                        if(this.health>12*this.level){this.health=(byte)(12*this.level);}
                                        this.bonusTimer = 240;
                                        playMusic(6);
                                    }
                                }else{entityTimer[i]--;}
                            }
                            advanceAnim(3, this.entityAnim[i]);
                            continue;
                            
                        // Type 4 cycles through phase 0 (down 2 per tick), 1 (still) and 2 (up 6
                        // per tick). A 5-tick phase 0 sinks 10 and a 2-tick phase 2 rises 12, and
                        // every third phase 0 lasts 14 ticks.
                        case 4: switch(this.entityAnim[i][3]) {
                            case 0: this.enemyPos[i][1] += 2;
                                break;
                            case 2: this.enemyPos[i][1] -= 6;
                                break;
                        } 
                        if(boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                            // Freezing it for 16 ticks also keeps it from being collected twice.
                            // The life gained is capped at 9.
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
                    // Types 5 and 6 leave the switch by break so they reach the shared contact
                    // check below; every other type continues past it.
                    case 5: this.entityAnim[i][2] = (byte)(this.entityAnim[i][2] - 1);
                        // With delay 3 and a <0 test, each of its two frames lasts 4 ticks.
                        if(this.entityAnim[i][2]<0) {
                            this.entityAnim[i][3] = (byte)(this.entityAnim[i][3] + 1);
                            if(this.entityAnim[i][3]>=2){entityAnim[i][3]=(byte)0;}
                            this.entityAnim[i][2] = (byte)(3);
                        }
                        break;
                    case 6: 
                        break;
                    case 7:
                    // Type 7 advances its animation only while the player overlaps it.
                    if(boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                        if(!keys[0]) {
                            keys[0] = true;
                            invulnTimer = 20;attackOffset = 1;
                            this.health -= 1;
                            if(this.health<=0) setState(15);
                            resetAnim(0, animCounters, 1);
                            fireBullet(playerPos2[0], playerPos2[1], (byte)0);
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
                        // Type 9 walks 2 per tick, with enemyDying choosing the direction.
                        this.enemyPos[i][0] = (short)(this.enemyPos[i][0] + ((this.enemyDying[i] ? (byte)2 : (byte)(-2))));
                        if(boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                        if(!keys[0]) {
                            keys[0] = true;
                            invulnTimer = 20;attackOffset = 0;
                            this.health -= 1;if(this.health<=0) setState(15);//die
                            resetAnim(0, animCounters, 1);
                            fireBullet(playerPos2[0], playerPos2[1], (byte)0);
                        }
                        // Each overlapping tick pushes the player 80 away from the enemy centre;
                        // equal centres push nothing.
                        if(playerPos2[0]+TILE_SIZE/2 < this.enemyPos[i][0] + TILE_SIZE/2) {
                            playerPush += 80;
                        } else if(playerPos2[0]+TILE_SIZE/2 > this.enemyPos[i][0] + TILE_SIZE/2) {
                            playerPush -= 80;
                        }
                        // On contact, a timer of 0 arms 20, and each later overlapping tick counts
                        // down. At 0 the entity is removed, so 21 overlapping ticks in all.
                        if(entityTimer[i]>0){
                            entityTimer[i]--;
                            if(entityTimer[i]<=0){this.entityAlive[i]=false;}
                            }else if(entityTimer[i]==0){entityTimer[i]=20;}
                        }
                        // Each frame lasts 2 ticks and a cycle has 3 frames. Direction flips after
                        // 3 cycles: 18 ticks, or 36 pixels per leg.
                        this.entityAnim[i][2] = (byte)(this.entityAnim[i][2] - 1);
                        if(this.entityAnim[i][2]<0) {
                            this.entityAnim[i][3] = (byte)(this.entityAnim[i][3] + 1);
                            if(this.entityAnim[i][3]>=3){
                                this.entityAnim[i][3]=(byte)0;
                                this.entityAnim[i][1]=(byte)(this.entityAnim[i][1] + 1);
                                if(this.entityAnim[i][1]>=3) {
                                    this.enemyDying[i] = !this.enemyDying[i];
                                    this.entityAnim[i][1] = (byte)0;
                                }
                            }
                            this.entityAnim[i][2] = (byte)(1);
                        }
                        continue;
                    // It fires every 101 ticks, which keeps the byte timer under 127.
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
                        
                        if(launchActive[i]){
                            this.enemyPos[EFFECT_LIMIT+i][0] += this.effects[i][0];
                            this.enemyPos[EFFECT_LIMIT+i][1] += this.effects[i][1];
                            // Types 11 and 12 keep their true position at enemyPos[EFFECT_LIMIT+i]
                            // in 1/96 pixel units (TILE_SIZE<<3 is 96). The screen position is
                            // rebuilt from it each tick, e.g. 9600 with cameraX2 40 gives 60.
                            this.enemyPos[i][0] = (short)(this.enemyPos[EFFECT_LIMIT+i][0] / (TILE_SIZE<<3) - this.cameraX2);
                            this.enemyPos[i][1] = (short)(this.enemyPos[EFFECT_LIMIT+i][1] / (TILE_SIZE<<3) - this.cameraY);
                            entityTimer[i]++;
                            // Velocity reverses after 10 moves, so after 20 moves the flight is
                            // back at its start. There the launch ends and the timer stays at 20.
                            if(entityTimer[i] == 10){//change flying direction
                                this.effects[i][0] = (short)(-this.effects[i][0]);
                                this.effects[i][1] = (short)(-this.effects[i][1]);
                            }else if(entityTimer[i] == 20){
                                this.launchActive[i] = false;
                                entityTimer[i] = 20;
                            }
                            
                            // While launched, contact does no damage. It sets the hit flag and
                            // snaps the player to the box centre less 4 and 8, so the player rides
                            // along.
                            if(boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                                this.keys[0] = true;
                                resetAnim(0, animCounters, 1);
                                invulnTimer = 20;attackOffset = 0;
                                playerPos2[0] = (short)(this.enemyPos[i][0] + ((this.enemyData[i][0] + this.enemyData[i][2]) >> 1) - 4);
                                playerPos2[1] = (short)(this.enemyPos[i][1] + ((this.enemyData[i][1] + this.enemyData[i][3]) >> 1) - 8);
                            }
                            continue;
                        }else{
                            int xs = 0;
                            this.aimFlip[i] = false;
                            if(i ==1){
                                xs = this.enemyDying[i]?1:33;
                            }else if(i==2){
                                xs = this.enemyDying[i]?33:1;
                            }
                            // This is the player centre minus the launcher origin. + binds tighter
                            // than >>, so with the current boxOffsets the centre offsets are
                            // (0+11)>>1 = 5 and (1+23)>>1 = 12. xs shifts the origin by side for
                            // slots 1 and 2 only.
                            int _x = this.playerPos2[0] + (this.boxOffsets[0] + this.boxOffsets[2] >> 1) - (9 * 8 - this.cameraX2 + xs);
                            int _y = this.playerPos2[1] + (this.boxOffsets[1] + this.boxOffsets[3] >> 1) - (5 * 12 - this.cameraY + 59);
                            // aim direction from the scaled slope toward the player
                            int tag = 0;
                            int k1;
                            // k1 is the slope toward the player scaled by 96 and negated because
                            // screen y grows downward. An _x of 0 avoids the division and counts
                            // as steep (110 or -110). Example: _x 50, _y -50 gives 96, which is
                            // tag 1.
                            if(_x!=0){k1 = - _y * (MAX_VEL_X) / _x;}
                            else{if(_y<0){k1=110;}else{k1=-110;}}
        
                            // The bands are: |k1| under 36 (slope under 0.375) gives tag 0, 36 to
                            // 99 gives tag 1, and 100 or more gives tag 2.
                            if(k1 > -36 && k1 < 36) {tag = 0;} //0 direction
                            else if(k1 >=36 && k1 < 100) {tag = 1;//1 direction
                            
                               if(_x>=0){this.aimFlip[i]=false;}else{this.aimFlip[i]=true;}
    
                            } else if(k1 <= -36 && k1 > -100) {tag = 1;
                                if(_x>=0){this.aimFlip[i]=true;}else{this.aimFlip[i]=false;}
                            } else if(k1 >= 100) {
                                tag = 2;
                                if(!this.reverseAim) {
                                    if(_x>=0){this.aimFlip[i]=false;this.enemyDying[i]=false;}else{this.aimFlip[i]=true;this.enemyDying[i]=true;}
                                } else {
                                    if(_x<0){this.aimFlip[i]=true;this.enemyDying[i]=false;}else{this.aimFlip[i]=false;this.enemyDying[i]=true;}
                                }
                            } else if(k1 <= -100) {
                                tag = 2;
                                if(!this.reverseAim) {
                                    if(_x>=0){this.aimFlip[i]=true;this.enemyDying[i]=true;}else{this.aimFlip[i]=false;this.enemyDying[i]=false;}
                                } else {
                                    if(_x<0){this.aimFlip[i]=false;this.enemyDying[i]=true;}else{this.aimFlip[i]=true;this.enemyDying[i]=false;}
                                }
                            }       
                            // A new direction reconfigures the box and restarts a 30-tick delay.
                            // The launch fires only if the same direction holds until the timer
                            // drops below 0.
                            if(this.flagState[i] != tag) {
                                this.flagState[i] = (byte)tag;
                                configureEnemy(i, this.reverseAim);
                                entityTimer[i] = 30;
                            } else {
                                // While the aim stays steady, the box is 3..9 on both axes during
                                // the countdown.
                                this.enemyData[i][0] = 3; 
                                this.enemyData[i][2] = 9; 
                                this.enemyData[i][1] = 3; 
                                this.enemyData[i][3] = 9; 
                                entityTimer[i]--;
                                
                                if(entityTimer[i]<0){
                                    launchActive[i]=true;
                                    entityTimer[i]=0;
                                    // Launch velocity is the offset times 9.6, e.g. _x 40 gives
                                    // 384. Each axis is then clamped to a random limit p from
                                    // randomInt(192, 480).
                                    effects[i][0]=(short)(_x * (MAX_VEL_X) / 10);
                                    effects[i][1]=(short)(_y * (MAX_VEL_X) / 10);
                                    int  p =randomInt(96*2,96*5);
                                    if(effects[i][0]>=p){effects[i][0]=(short)p;}
                                    else if(effects[i][0]<=-p){effects[i][0]=(short)-p;}
                                    if(effects[i][1]>=p){effects[i][1]=(short)p;}   
                                    else if(effects[i][1]<=-p){effects[i][1]=(short)-p;}
                                    for(int j=0;j<4;j++){
                                        // Launcher i puts its four children in slots 3+(i-1)*4+j,
                                        // so i=1 fills 3..6 and i=2 fills 7..10, with world
                                        // positions EFFECT_LIMIT higher (14..17, 18..21). Only i
                                        // of 1 or 2 gives valid slots, since i=0 would give slot
                                        // -1.
                                        entityAlive[3+(i-1<<2)+j] = true;
                                        enemyPos[14+(i-1<<2)+j][0] = enemyPos[EFFECT_LIMIT+i][0];
                                        enemyPos[14+(i-1<<2)+j][1] = enemyPos[EFFECT_LIMIT+i][1];
                                        enemyPos[3+(i-1<<2)+j][0] = (short)(enemyPos[14+(i-1<<2)+j][0] / (TILE_SIZE<<3) - cameraX2);
                                        enemyPos[3+(i-1<<2)+j][1] = (short)(enemyPos[14+(i-1<<2)+j][1] / (TILE_SIZE<<3) - cameraY);
                                        entityType[3+(i-1<<2)+j] = 12;
                                        entityTimer[3+(i-1<<2)+j] = 0;    
                                        // Each child gets a share of the launch velocity, j=0
                                        // three quarters and j=3 none. The division comes first,
                                        // so 400 becomes 300, 200, 100, 0, and 402 gives the same.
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
                            // Outside a launch, contact is fatal at once: health 0 and deathCode
                            // -1.
                            if(!this.keys[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                                this.health = 0;deathCode = -1;
                                playMusic(7);setState(15);onIdle(5);//die
                            }
                    }
                    continue;
                    case 12:
                        // Type 12 children fly like a launch and are removed at tick 20, back at
                        // their start.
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
                         
                         // Contact costs 2 health.
                         if(!this.keys[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                                this.keys[0] = true;
                                this.health -= 2;
                                if(this.health<=0) setState(15);//die
                                resetAnim(0, animCounters, 1);
                                fireBullet(playerPos2[0], playerPos2[1], (byte)0);
                                playMusic(7);onIdle(5);                   
                            }
                    continue;
                    case 13: 
                            // Type 13 stays pinned to map point x 72 plus 1 or 23 and y 102, shown
                            // relative to the camera. Its timer counts down to 0 without a boss
                            // and cycles 0, 1, 2 while bossActive.
                            this.enemyPos[i][0] =  (short)(TILE_SIZE * 6 + (this.enemyDying[i] ? (byte)23 : (byte)1) - this.cameraX2);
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
                if(!this.keys[0] && boxesOverlap(this.enemyPos[i], this.enemyData[i], playerPos2, boxOffsets)) {
                    this.keys[0] = true;
                    invulnTimer = 20;attackOffset = 1;
                    this.health -= 1;
                    if(this.health<=0) setState(15);
                    resetAnim(0, animCounters, 1);
                    fireBullet(playerPos2[0], playerPos2[1], (byte)0);
                    playMusic(7);onIdle(5);
                }
            }else{
                // A frozen entity stops acting and is removed once dyingTimer drops below 0, e.g.
                // 16 gives 17 more ticks.
                this.dyingTimer[i]--;
                if(this.dyingTimer[i]<0) this.entityAlive[i] = false;
            }
            
            
            
        }
    }
    
    
    
                   
    
}
