import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

//游戏画面
public class GameScreen extends GameCanvas implements Runnable{	    
	Image mapImage;    
	private Image buffer = Image.createImage(180, 180);
	private Graphics bufferGfx = buffer.getGraphics();
	private Graphics bufferHudGfx = hudImage.getGraphics();
	boolean dirtyMap = false;
	
	
	byte stageState = -4;
	
	short[] playerPos = new short[2];
	boolean facing = false;
	byte[] indexTable = {0, 1, 11, 23};
	byte health = 12;
	byte maxHealth = 1;
	byte curStage = 0;
	
	byte[] playerLastPos = new byte[4];
	byte attackParam = 0;
	
	
	boolean[] isKeyStateHold = new boolean[2];
	
	
	byte[] waveAnimParams = new byte[5*4];
	
	byte activeEnemies = 0;
	short[][] enemyPos = new short[30][2];
	byte[][] enemyParams = new byte[30][4];
	byte[] enemyPaths = new byte[30];
	
	boolean[] enemyArrived = new boolean[30];
	boolean[] enemyWaveAttack = new boolean[30];
	
		
	
    short[] scoreValues = new short[]{999, 300, 400, 100, 200, 300, 400, 500};
    byte[][] scoreString = new byte[4][2];
    
	byte bTest = 0;
	byte curStagePattern = 0x2;
	int fade = 0x37;
	boolean stateFlag = false;
	
	short xOffs = 0;
	short yOffs = 0;
	
	short camX = 0;
	short camY = 0;
	short camXLast = 0;
	short camYLast = 0;
	
	byte waveFrame = 0;
	byte waveFrameCt = 0;
	
	
	
	int time = 0;
	int rpt = 0;
	int ptr=0;
	byte tRef=0;
	byte[] vals = new byte[3];
	
	short[][] map;
	
	// strip buffers used to shift the map buffer by whole tile rows / columns
	private static Image barImage = Image.createImage(180, 12);
	private static Graphics horizSeamGraphics = barImage.getGraphics();
	private static Image sBarImage = Image.createImage(12, 180);
	private static Graphics vertSeamGraphics = sBarImage.getGraphics();
	
	/**
	 * Every state change clears stateFlag; the state is truncated to a byte.
	 */
	public void setState(int state) {
		stateFlag = false;
		stageState = (byte) state;
	}

	public void drawSky(Graphics g) {
		short a = 0;
		int r = 0;
		int r2 = 0;
		int w = 0;
		short g1 = 93;
		// The sky spans 93 px above the waterline, shifted by yOffs; red and green rise by
		// curStagePattern per line, so with pattern 2 they reach 184 on the last sky line.
		for (int y = a - yOffs; y < g1 - yOffs; y++) {
			g.setColor(r, r2, 255);
			g.drawLine(0, y, 180, y);
			r += curStagePattern;
			r2 += curStagePattern;
		}
		for (int y = g1 - yOffs; y < 168; y++) {
			g.setColor(0, 0, 255 - (w >> 8));
			g.drawLine(0, y, 180, y);
			w += fade;
		}
	}
	
	public void drawOverlay(Graphics g){
		g.drawImage(mapImage, 90, 90, Graphics.VCENTER | Graphics.HCENTER);
	}

	public void drawMap(Graphics g) {		
		// Map drawing is clipped to the top 168 px so it cannot spill into the 12-px HUD strip;
		// the full clip is restored at the end.
		bufferGfx.setClip(0, 0, 180, 168);
		
		// Tiles are 12 px square and the view holds 15 columns by 14 rows (180 x 168 px), so xt3
		// and yt3 are the first column and row past the view. camX % 12 and camY % 12 give the
		// sub-tile offset.
		int xt = camX / 12;
		int yt = camY / 12;
		int xt2 = xt;
		int yt2 = yt;
		int xt3 = xt + 15;
		int yt3 = yt + 14;

		
		
		if (camXLast != camX | camYLast != camY) {
			int dx = camX - camXLast;
			int dy = camY - camYLast;
			
			// vertical scroll: shift the buffer row by row, then repaint the uncovered row
			if (dy != 0 && dx == 0) {
				int ty2 = 0;
				// Water colour is 255 - (w >> 8), where w starts at fade * (screen y + 90 + camY)
				// and grows by fade per scanline, tying the gradient to world height. With fade 55
				// and camY 0, row 0 gives w 4950 and blue 236, and row 167 gives blue 200.
				int w = fade * (168 - dy + 90 + camY);
				
				
				if (dy > 0) {
					ty2 = yt3;
				
					// Scrolling down moves rows up, so rows go top to bottom; each row is copied
					// before the row above it can overwrite any of it.
					for(int i=0;i<14;i++) {
						// MIDP refuses to draw an image onto its own Graphics, so each 12-px row
						// is copied into barImage first and then drawn back shifted by dy.
						horizSeamGraphics.drawImage(buffer, 0, -i*12, Graphics.LEFT|Graphics.TOP);
						bufferGfx.drawImage(barImage, 0, i*12-dy, Graphics.LEFT|Graphics.TOP);
					}
					
					
					// Only the dy scanlines uncovered at the bottom are refilled; the rest came
					// from the shift.
					int x4 = 168 - dy;
					
					for (int y = x4; y < 168; y++) {
						bufferGfx.setColor(0, 0, 255 - (w >> 8));
						bufferGfx.drawLine(0, y, 180, y);
						w += fade;
					}
				} else {
					ty2 = yt2;
					w = fade * (90 + camY);
					int x4 = 0-dy;
					// Scrolling up moves rows down, so the order is reversed for the same reason.
					for(int i=13;i>=0;i--) {
						horizSeamGraphics.drawImage(buffer, 0, -i*12, Graphics.LEFT|Graphics.TOP);
						bufferGfx.drawImage(barImage, 0, i*12-dy, Graphics.LEFT|Graphics.TOP);
					}
					
					
					for (int y = 0; y < x4; y++) {
						bufferGfx.setColor(0, 0, 255 - (w >> 8));
						bufferGfx.drawLine(0, y, 180, y);
						w += fade;
					}
				}
				// The new edge row and its neighbour are both repainted, because with a sub-tile
				// offset the uncovered strip spans parts of two tile rows. A tile value of 255
				// draws nothing and leaves the gradient showing.
				for (int xa = xt2; xa <= xt2+15 && xa < map[ty2].length && ty2 < map.length; xa++) {
					if (dy > 0) {
						if (map[ty2 - 1][xa] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ty2 - 1][xa]), (short)(xa
									- xt), (short)(ty2 - 1 - yt),
									(short) -(camX % 12), (short) -(camY % 12));
						}
					} else {
						
						if (map[ty2 + 1][xa] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ty2 + 1][xa]), (short)(xa
									- xt), (short)(ty2 + 1 - yt),
									(short) -(camX % 12), (short) -(camY % 12));
						}
					}
					
					if (map[ty2][xa] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ty2][xa]), (short)(xa
								- xt), (short)(ty2 - yt),
								(short) -(camX % 12), (short) -(camY % 12));
					}
				}
				
			}
			
			// horizontal scroll: shift the buffer column by column, then repaint the uncovered column
			if (dx != 0 && dy == 0) {
				int w = fade * (90 + camY);
				
				int tx2 = 0;
				if (dx > 0) {
					tx2 = xt3;
					for(int i=0;i<15;i++) {
						vertSeamGraphics.drawImage(buffer, -i*12, 0, Graphics.LEFT|Graphics.TOP);
						bufferGfx.drawImage(sBarImage, i*12-dx, 0, Graphics.LEFT|Graphics.TOP);
					}
					
					
					int x = 180 - dx;
					for (int y = 0; y < 168; y++) {
						bufferGfx.setColor(0, 0, 255 - (w >> 8));
						bufferGfx.drawLine(x, y, 180, y);
						w += fade;
					}
				} else {
					tx2 = xt2;
					
					for(int i=14;i>=0;i--) {
						vertSeamGraphics.drawImage(buffer, -i*12, 0, Graphics.LEFT|Graphics.TOP);
						bufferGfx.drawImage(sBarImage, i*12-dx, 0, Graphics.LEFT|Graphics.TOP);
					}
					
					int x = 0;
					for (int y = 0; y < 168; y++) {
						bufferGfx.setColor(0, 0, 255 - (w >> 8));
						bufferGfx.drawLine(x, y, -dx, y);
						w += fade;
					}
				}
				for (int ya = yt2; ya <= yt2+14 && ya < map.length; ya++) {
					if (dx > 0) {
						
						if (map[ya][tx2 - 1] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ya][tx2 - 1]), (short)(tx2
									- 1 - xt), (short)(ya - yt),
									(short) -(camX % 12), (short) -(camY % 12));
						}
					} else {
						
						if (map[ya][tx2 + 1] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ya][tx2 + 1]), (short)(tx2
									+ 1 - xt), (short)(ya - yt),
									(short) -(camX % 12), (short) -(camY % 12));
						}
					}
					
					if (map[ya][tx2] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ya][tx2]), (short)(tx2 - xt),
								(short)(ya - yt), (short) -(camX % 12), (short) -(camY % 12));
					}
				}
			}

			// diagonal scroll: shift by rows, then repaint both the uncovered row and column
			if (dx != 0 && dy != 0) {
				int w = fade * (90 + camY);
				int ty2 = 0;
				
				
				int tx2 = 0;
				if (dy > 0) {
					ty2 = yt3;
					
					for(int i=0;i<14;i++) {
						horizSeamGraphics.drawImage(buffer, 0, -i*12, Graphics.LEFT|Graphics.TOP);
						// In a diagonal move the row copy is also offset by -dx, so one pass
						// shifts the buffer both ways; the uncovered column is refilled and
						// repainted afterwards.
						bufferGfx.drawImage(barImage, -dx, i*12-dy, Graphics.LEFT|Graphics.TOP);
					}
					
					
					int t3 = 168 - dy;
					w = fade * (t3 + 90 + camY);
					for (int y = t3; y < 168; y++) {
						bufferGfx.setColor(0, 0, 255 - (w >> 8));
						bufferGfx.drawLine(0, y, 180, y);
						w += fade;
					}
				} else {
					ty2 = yt2;
					w = fade * (90 + camY);
					int x4 = 0-dy;
					
					for(int i=13;i>=0;i--) {
						horizSeamGraphics.drawImage(buffer, 0, -i*12, Graphics.LEFT|Graphics.TOP);
						bufferGfx.drawImage(barImage, -dx, i*12-dy, Graphics.LEFT|Graphics.TOP);
					}
					
					
					for (int y = 0; y < x4; y++) {
						bufferGfx.setColor(0, 0, 255 - (w >> 8));
						bufferGfx.drawLine(0, y, 180, y);
						w += fade;
					}
				}
				w = fade * (90 + camY);
				if (dx > 0) {
					tx2 = xt3;
					int x = 180 - dx;
					for (int y = 0; y < 168; y++) {
						bufferGfx.setColor(0, 0, 255 - (w >> 8));
						bufferGfx.drawLine(x, y, 180, y);
						w += fade;
					}
				} else {
					tx2 = xt2;
					int x = 0;
					for (int y = 0; y < 168; y++) {
						bufferGfx.setColor(0, 0, 255 - (w >> 8));
						bufferGfx.drawLine(x, y, -dx, y);
						w += fade;
					}
				}
				for (int xa = xt2; xa <= xt2+15 && xa < map[ty2].length && ty2 < map.length; xa++) {
					if (dy > 0) {
						if (map[ty2 - 1][xa] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ty2 - 1][xa]), (short)(xa
									- xt), (short)(ty2 - 1 - yt),
									(short) -(camX % 12), (short) -(camY % 12));
						}
					} else {
						
						if (map[ty2 + 1][xa] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ty2 + 1][xa]), (short)(xa
									- xt), (short)(ty2 + 1 - yt),
									(short) -(camX % 12), (short) -(camY % 12));
						}
					}
					
					if (map[ty2][xa] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ty2][xa]), (short)(xa - xt),
								(short)(ty2 - yt), (short) -(camX % 12), (short) -(camY % 12));
					}
				}
				for (int ya = yt2; ya <= yt2+14 && ya < map.length; ya++) {
					if (dx > 0) {
						
						if (map[ya][tx2 - 1] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ya][tx2 - 1]), (short)(tx2
									- 1 - xt), (short)(ya - yt),
									(short) -(camX % 12), (short) -(camY % 12));
						}
					} else {
						
						if (map[ya][tx2 + 1] != 255) {
							drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ya][tx2 + 1]), (short)(tx2
									+ 1 - xt), (short)(ya - yt),
									(short) -(camX % 12), (short) -(camY % 12));
						}
					}
					
					if (map[ya][tx2] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ya][tx2]), (short)(tx2 - xt),
								(short)(ya - yt), (short) -(camX % 12), (short) -(camY % 12));
					}
				}
			}
		}
		
		// full repaint of the visible map area
		if (dirtyMap) {
			// Cleared before repainting, so one request gives one full redraw.
			dirtyMap = false;
			int w = fade * (90 + camY);
			for (int y = 0; y < 168; y++) {
				bufferGfx.setColor(0, 0, 255 - (w >> 8));
				bufferGfx.drawLine(0, y, 180, y);
				w += fade;
			}
			for (int ya = yt2; ya <= yt2+14 && ya < map.length; ya++) {
				for (int xa = xt2; xa <= xt2+15 && xa < map[ya].length; xa++) {
					if (map[ya][xa] != 255) {
						drawTileOffset(setFlipFlags(0, true, 0, false, false, map[ya][xa]), (short)(xa - xt),
								(short)(ya - yt), (short) -(camX % 12), (short) -(camY % 12));
					}
				}
			}
		}
		
		// The last camera position is stored only after drawing, so the next call's dx and dy
		// measure what the buffer already shows.
		camXLast = camX;
		camYLast = camY;

		bufferGfx.setClip(0, 0, 180, 180);
		
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
	
	
	public void drawHud() {
		bufferHudGfx.setColor(0,0,0);
		bufferHudGfx.fillRect(0, 168, 180,12);
		
		byte p = 0;
		for (int i = 0x89; i <= 0x8b; i++) {
			drawTile(bufferHudGfx, setFlipFlags(0, true, 0, false, false, i), (short)p, (short)14);
			p++;
		}
		drawTile(bufferHudGfx, setFlipFlags(0, true, 0, false, false, 0x8c), (short)6, (short)14);
		
		
		
		// rpt holds the last shown time / 12. curStage rises when a rising count reaches a
		// multiple of 30 and falls when a falling count reaches remainder 29, e.g. 59 to 60 raises
		// it and 60 to 59 lowers it.
		if((time/12)!=rpt){
			if((time/12)>rpt){
				if(((time/12)%30)==0){
					curStage++;
				}
			}
			else if((time/12)<rpt){
				if(((time/12)%30)==29){
					curStage--;
				}
			}
			rpt=(time/12);
			scoreString[0][0] = fillDigits(rpt,vals);
		}
		// Digits are drawn right to left from column 5; vals.length minus the value fillDigits
		// returned sets how many are shown.
		for(int ptr=0;ptr<vals.length-scoreString[0][0];ptr++)
			drawTile(bufferHudGfx, setFlipFlags(0, true, 0, false, false, 0x76+vals[ptr]), (short)(5-ptr), (short)14);
			
		
		// The threshold is a third of maxHealth * 12: with maxHealth 1, health must exceed 4 to
		// avoid the blinking label.
		if (health > ((maxHealth * 12) / 3)) {
			p = 0;
			for (int i = 0x80; i <= 0x82; i++) {
				drawTile(bufferHudGfx, setFlipFlags(0, true, 0, false, false, i), (short)(7 + p),
						(short)14);
				p++;
			}
		} else {
			// low health: blink the label
			tRef++;
			if (tRef >= 8) {
				p = 0;
				for (int i = 0x8d; i <= 0x8f; i++) {
					drawTile(bufferHudGfx, setFlipFlags(0, true, 0, false, false, i),
							(short)(7 + p), (short)14);
					p++;
				}
				tRef &= 0xf;
			} else {
				p = 0;
				for (int i = 0x80; i <= 0x82; i++) {
					drawTile(bufferHudGfx, setFlipFlags(0, true, 0, false, false, i),
							(short)(7 + p), (short)14);
					p++;
				}
			}
		}
		for (p = 0; p < maxHealth; p++) {
			drawTile(bufferHudGfx, setFlipFlags(0, true, 0, false, false, 0x84), (short)(11 + p),
					(short)14);
		}
		drawTile(bufferHudGfx, setFlipFlags(0, true, 0, false, false, 0x83), (short)10, (short)14);
		drawTile(bufferHudGfx, setFlipFlags(0, true, 0, false, false, 0x85), (short)(11 + maxHealth),
				(short)14);
		int r2 = 255;
		int g = 0;
		// One 1-px line per health point, starting at x 132, rows 173 to 175.
		for (p = 0; p < health; p++) {
			bufferHudGfx.setColor(r2, 0, g);
			bufferHudGfx.drawLine(p + 0x84, 173, p + 0x84, 175);
			// This is the field ptr, not the digit loop's local of the same name, which is out of
			// scope here.
			r2 -= ptr;
			g += ptr;
		}
	}

	public void drawPlayer(Graphics g) {
		// playerLastPos[3] picks the pose; any other value draws nothing.
		switch (playerLastPos[3]) {
		case 0:	
			drawTileInView(g,setFlipFlags(0,true,0,false,facing, 0),(short)(playerPos[0]-camX + xOffs),(short)(playerPos[1]-camY + yOffs));
			// The lower tiles sit 6 px either side of centre and swap sides with facing, so a
			// mirrored sprite keeps its halves in place.
			drawTileInView(g,setFlipFlags(0,true,0,false,facing, 1),(short)(playerPos[0]+(facing?6:-6)-camX + xOffs),(short)(playerPos[1]+12-camY + yOffs));
			drawTileInView(g,setFlipFlags(0,true,0,false,facing, 2),(short)(playerPos[0]+(facing?-6:6)-camX + xOffs),(short)(playerPos[1]+12-camY + yOffs));
			break;
		case 1:	
			drawTileInView(g,setFlipFlags(0,true,0,false,facing, 0),(short)(playerPos[0]-camX + xOffs),(short)(playerPos[1]-camY + yOffs));
			drawTileInView(g,setFlipFlags(0,true,0,false,facing, 3),(short)(playerPos[0]+(facing?6:-6)-camX + xOffs),(short)(playerPos[1]+12-camY + yOffs));
			drawTileInView(g,setFlipFlags(0,true,0,false,facing, 4),(short)(playerPos[0]+(facing?-6:6)-camX + xOffs),(short)(playerPos[1]+12-camY + yOffs));
			break;
		case 2:	
			drawTileInView(g,setFlipFlags(0,true,0,false,facing, 5),(short)(playerPos[0]+attackParam-camX + xOffs),(short)(playerPos[1]-camY + yOffs));
			drawTileInView(g,setFlipFlags(0,true,0,false,facing, 6),(short)(playerPos[0]+attackParam-camX + xOffs),(short)(playerPos[1]+12-camY + yOffs));
			break;
		}
	}
	
	public void drawWaves(Graphics g) {
		
		// waveFrameCt runs 2, 1, 0 and wraps at -1, so the three-frame animation advances once
		// every three calls.
		waveFrameCt--;
		if (waveFrameCt < 0) {
			waveFrame++;
			if (waveFrame > 2) {
				waveFrame = 0;
			}
			waveFrameCt = 2;
		}
		// Each frame uses two consecutive tiles; seven pairs cover x 0 to 167 and the extra tile
		// fills the last 12 px.
		for (byte a = 0; a < 7; a++) {
			drawTileInView(g,setFlipFlags(0,true,0,false,false, 0x58+(waveFrame<<1)),(short)(a * 24 + xOffs),(short)(84 + yOffs));
			drawTileInView(g,setFlipFlags(0,true,0,false,false, 0x58+(waveFrame<<1)+1),(short)(a * 24 + 12 + xOffs),(short)(84 + yOffs));
		}
		drawTileInView(g,setFlipFlags(0,true,0,false,false, 0x58+(waveFrame<<1)),(short)(168 + xOffs),(short)(84 + yOffs));
	}

	
	// boxes are given as {x1, y1, x2, y2} relative to each position
	public boolean boxesOverlap(short[] pos, byte[] xywha, short[] pos2,
			byte[] xywh2) {
		// Comparisons are strict, so boxes that only touch at an edge do not overlap.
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
		
	
	public void spawnBullet(short x, short y, byte dir) {
		// Only the first activeEnemies slots are searched; the first free one is reused, and if
		// none is free the call does nothing.
		for (int i = 0; i < activeEnemies; i++) {
			if (enemyArrived[i] == false) {
				enemyArrived[i] = true;
				enemyPos[i][0] = x;
				enemyPos[i][1] = y;
				enemyPaths[i] = dir;
				enemyWaveAttack[i] = false;
				enemyParams[i][0] = -1;
				resetAnim(2,enemyParams[i],4);
				break;
			}
		}
	}
		
	}
