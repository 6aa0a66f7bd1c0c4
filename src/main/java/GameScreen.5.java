import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Draws small enemies and the pick-up effect, applies item effects and sets up elite enemies. A
 * screen position is the world position minus the camera origin plus offsetX/offsetY.
 */
public class GameScreen extends GameCanvas implements Runnable {
	short barWidth = 0;
	byte animFrames[] = { 0, 1, 11, 23 };
	byte energy2 = 0;
	// types of the picked-up items, in pick-up order
	byte actionSeq[] = new byte[30];
	byte health = 12;
	byte level = 1;
	byte drainRate = 0;

	boolean keyHeld[] = new boolean[2];
	short[][] eliteEnemyPos = new short[30][2];
	byte[][] enemyData = new byte[30][5];
	// type of each enemy
	byte[] eliteEnemyType = new byte[30];
	boolean[] enemyDyingAnim = new boolean[30];
	// number of entries used in actionSeq[]
	byte lengthSeq = 0;
	short[][] effectPosition = new short[11][2];

	byte[] hostFormerState = new byte[3];
	boolean[] isLasering = new boolean[3];
	short cameraX2 = 0;
	byte energy = 0;
	byte eventTimer = 0;

	short[][] smallEnemyPos = new short[30][2];
	byte[][] smallEnemyData = new byte[30][4];
	byte[] smallEnemyType = new byte[30];
	boolean[] smallEnemyAlive = new boolean[30];
	byte idx = 0, curExplosiveIdx = -1;
	/**
	 * Indexed by item type 0..7: the cost is added to energy2, and the matching scoreTable entry
	 * goes into stats.
	 */
	byte costTable[] = { 10, 1, 1, 1, 2, 3, 4, 5 };
	short scoreTable[] = { 999, 300, 400, 100, 200, 300, 400, 500 };
	/** (count, total score) per item kind; the last row collects all kinds above 2 */
	short stats[][] = new short[4][2];
	boolean spawnPowerUp = false;
	short nextX = 0, nextY = 0;
	byte spawnType = 0;
	byte effectTimer = 0;
	byte animFrame2 = 0;
	byte frameDelay = 0;
	boolean bossSpawned = false;
	boolean pickupInProgress = false;
	short offsetX = 0, offsetY = 0;
	/** current camera view origin */
	short cameraX = 0, cameraY = 0;

	public static final int WHITE = 0xffffff;
	int barStep = 0;
	int bonusScore = 0;
	boolean bonusModeOn = false;

	public void drawEnemies(Graphics g) {
		// Only the first idx slots are in use. Dead slots and the one at curExplosiveIdx are
		// skipped; -1 skips none.
		for (int i = 0; i < idx; i++) {
			if (smallEnemyAlive[i] == false) {
				continue;
			}
			// draw only enemies inside the visible area
			if (curExplosiveIdx != i
					&& smallEnemyPos[i][0] + 24 >= cameraX
							&& smallEnemyPos[i][0] <= cameraX + 180
							&& smallEnemyPos[i][1] + 12 >= cameraY
							&& smallEnemyPos[i][1] <= cameraY + 180
									- 12) {
				// The form in smallEnemyData[i][3] decides the drawing. Forms 0..3 draw one tile
				// whose frame is the type's base tile plus this value. Forms 4 and 6 draw two
				// tiles side by side, and form 5 adds a tile 12 px above the left one. Other
				// values draw nothing.
				switch (smallEnemyData[i][3]) {
				case 0:
				case 1:
				case 2:
				case 3:
					switch (smallEnemyType[i]) {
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
												+ smallEnemyData[i][3]),
								(short) (smallEnemyPos[i][0] - cameraX + offsetX),
								(short) (smallEnemyPos[i][1] - cameraY + offsetY));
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
												+ smallEnemyData[i][3]),
								(short) (smallEnemyPos[i][0] - cameraX + offsetX),
								(short) (smallEnemyPos[i][1] - cameraY + offsetY));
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
												+ smallEnemyData[i][3]),
								(short) (smallEnemyPos[i][0] - cameraX + offsetX),
								(short) (smallEnemyPos[i][1] - cameraY + offsetY));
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
										104 + smallEnemyData[i][3]),
								(short) (smallEnemyPos[i][0] - cameraX + offsetX),
								(short) (smallEnemyPos[i][1] - cameraY + offsetY));
						break;
					case 8:
						drawTileInView(
								g,
								setFlipFlags(0, true, 0,
										false, false, 44),
								(short) (smallEnemyPos[i][0] - cameraX + offsetX),
								(short) (smallEnemyPos[i][1] - cameraY + offsetY));
						break;
					case 9:
						drawTileInView(
								g,
								setFlipFlags(0, true, 0,
										false, false, 232),
								(short) (smallEnemyPos[i][0] - cameraX + offsetX),
								(short) (smallEnemyPos[i][1] - cameraY + offsetY));
						break;
					case 10:
						drawTileInView(
								g,
								setFlipFlags(0, true, 0,
										false, false, 11),
								(short) (smallEnemyPos[i][0] - cameraX + offsetX),
								(short) (smallEnemyPos[i][1] - cameraY + offsetY));
						break;
					case 11:
						drawTileInView(
								g,
								setFlipFlags(0, true, 0,
										false, false, 12),
								(short) (smallEnemyPos[i][0] - cameraX + offsetX),
								(short) (smallEnemyPos[i][1] - cameraY + offsetY));
					}
					break;
				case 4:
				case 6:
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 177),
							(short) (smallEnemyPos[i][0] - cameraX + offsetX),
							(short) (smallEnemyPos[i][1] - cameraY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 178),
							(short) (smallEnemyPos[i][0] + 12 - cameraX + offsetX),
							(short) (smallEnemyPos[i][1] - cameraY + offsetY));
					break;
				case 5:
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 181),
							(short) (smallEnemyPos[i][0] - cameraX + offsetX),
							(short) (smallEnemyPos[i][1] - 12 - cameraY + offsetY));
					drawTileInView(g,
							setFlipFlags(0, true, 0, false,
									false, 179),
							(short) (smallEnemyPos[i][0] - cameraX + offsetX),
							(short) (smallEnemyPos[i][1] - cameraY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 180),
							(short) (smallEnemyPos[i][0] + 12 - cameraX + offsetX),
							(short) (smallEnemyPos[i][1] - cameraY + offsetY));
				}
			}
		}
	}

	/** records an item picked up at (curX, curY) and starts its score effect */
	public void spawnItem(short curX, short curY, byte typeIt) {
		// bossSpawned and pickupInProgress stay true until drawEffects runs the timer below zero.
		// A new pickup before then restarts the effect with the new item and position.
		bossSpawned = true;
		nextX = curX;
		nextY = curY;
		spawnType = typeIt;
		effectTimer = 20;
		pickupInProgress = true;
		playMusic(9);
		// Types 0..7 are scored items and types 8..11 apply their effects directly. Any other type
		// only starts the effect timer, and drawEffects draws no sprite for it.
		if (spawnType < 8) {
			animFrame2 = 0;
			frameDelay = 2;
			actionSeq[lengthSeq++] = spawnType;
			energy2 += costTable[spawnType];
			// Each pickup adds its cost to energy2, and the bar is 8 px per point. A type 0 pickup
			// adds 10, widening the bar by 80 px.
			barWidth = (short) (8 * energy2);
			// Only type 0 costs 10. Its label is five tiles wide and starts 24 px left of the
			// item; the others use four tiles starting 12 px left. If the origin falls before the
			// view's left edge it is pulled to that edge. It is pulled back to cameraX + 132 (or +
			// 144) only when it starts at or past the right edge.
			if (costTable[spawnType] >= 10) {
				cameraX2 = (short) (nextX - 24);
				if (cameraX2 < cameraX) {
					// maintain on left
					cameraX2 = cameraX;
				} else if (cameraX2 >= cameraX + 180) {
					// maintain on right
					cameraX2 = (short) (cameraX + 180 - 24 * 2);
				}
			} else {
				cameraX2 = (short) (nextX - 12);
				if (cameraX2 < cameraX) {
					// maintain on left
					cameraX2 = cameraX;
				} else if (cameraX2 >= cameraX + 180) {
					// maintain on right
					cameraX2 = (short) (cameraX + 180 - 12 * 3);
				}
			}
			// Types 0..2 keep their own stats row, while types 3..7 share row 3 and sum their
			// different scores. For example, one type 3 and one type 7 give count 2 and total 100
			// + 500 = 600.
			if (spawnType <= 2) {
				stats[spawnType][0]++;
				stats[spawnType][1] += scoreTable[spawnType];
			} else if (spawnType > 2) {
				stats[3][0]++;
				stats[3][1] += scoreTable[spawnType];
			}
		} else {
			if (spawnType == 8) {
				spawnPowerUp = true;
				level += 1;
				// This is integer division: at level 2 the step is 255 / 24 = 10, and at level 3
				// it is 255 / 36 = 7.
				barStep = 255 / (level * 12);
				drainRate = level;
				health += 12;
			} else if (spawnType == 9) {
				bonusModeOn = true;
				bonusScore++;
			} else if (spawnType == 10) {
				energy += 5;
				// energy never exceeds 30 between calls, so the sum is at most 35 and the byte
				// cannot wrap. The same holds for eventTimer below.
				if (energy > 30) {
					energy = 30;
				}
			} else if (spawnType == 11) {
				eventTimer += 3;
				if (eventTimer > 30) {
					eventTimer = 30;
				}
			}
		}
	}

	public void drawEffects(Graphics g) {
		if (bossSpawned == true) {
			// The effect runs 21 calls from effectTimer 20. While the pre-decremented timer is
			// 19..10 the item rises one pixel per call, 10 px in all. From 9 to 0 it holds still.
			// At -1 the flags clear, and that last frame is still drawn.
			if (--effectTimer < 10) {
				if (effectTimer < 0) {
					bossSpawned = false;
					pickupInProgress = false;
				}
			} else {
				nextY--;
			}
			if (spawnType < 8) {
				if (costTable[spawnType] >= 10) {
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 119),
							(short) (cameraX2 - cameraX + offsetX),
							(short) (nextY - 12 - cameraY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 118),
							(short) (cameraX2 + 12 - cameraX + offsetX),
							(short) (nextY - 12 - cameraY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 226),
							(short) (cameraX2 + 24 - cameraX + offsetX),
							(short) (nextY - 12 - cameraY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 227),
							(short) (cameraX2 + 36 - cameraX + offsetX),
							(short) (nextY - 12 - cameraY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 228),
							(short) (cameraX2 + 36 - cameraX + offsetX + 12),
							(short) (nextY - 12 - cameraY + offsetY));
				} else {
					// Costs 1..5 select tiles 119..123 for the first label tile.
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 118 + costTable[spawnType]),
							(short) (cameraX2 - cameraX + offsetX),
							(short) (nextY - 12 - cameraY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 226),
							(short) (cameraX2 + 12 - cameraX + offsetX),
							(short) (nextY - 12 - cameraY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 227),
							(short) (cameraX2 + 24 - cameraX + offsetX),
							(short) (nextY - 12 - cameraY + offsetY));
					drawTileInView(
							g,
							setFlipFlags(0, true, 0, false,
									false, 228),
							(short) (cameraX2 + 24 - cameraX + offsetX + 12),
							(short) (nextY - 12 - cameraY + offsetY));
				}
				// The sprite frame advances every second call and reaches 3 after six calls. It
				// then stays at 3 while frameDelay keeps counting down.
				if (--frameDelay > 0)
					;
				else if (animFrame2 < 3) {
					animFrame2++;
					frameDelay = 2;
				}
			}
			// The base tiles match those drawEnemies uses per smallEnemyType, with animFrame2 in
			// place of the form value. Types 8..11 are single static tiles.
			switch (spawnType) {
			case 0:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 100 + animFrame2),
						(short) (nextX - cameraX + offsetX),
						(short) (nextY - cameraY + offsetY));
				break;
			case 1:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 96 + animFrame2),
						(short) (nextX - cameraX + offsetX),
						(short) (nextY - cameraY + offsetY));
				break;
			case 2:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 108 + animFrame2),
						(short) (nextX - cameraX + offsetX),
						(short) (nextY - cameraY + offsetY));
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 104 + animFrame2),
						(short) (nextX - cameraX + offsetX),
						(short) (nextY - cameraY + offsetY));
				break;
			case 8:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 44),
						(short) (nextX - cameraX + offsetX),
						(short) (nextY - cameraY + offsetY));
				break;
			case 9:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 232),
						(short) (nextX - cameraX + offsetX),
						(short) (nextY - cameraY + offsetY));
				break;
			case 10:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 11),
						(short) (nextX - cameraX + offsetX),
						(short) (nextY - cameraY + offsetY));
				break;
			case 11:
				drawTileInView(g,
						setFlipFlags(0, true, 0, false,
								false, 12),
						(short) (nextX - cameraX + offsetX),
						(short) (nextY - cameraY + offsetY));
			}
		}
	}

	/**
	 * The dying flag is stored before the switch because the type 0..3 and 11 branches read it
	 * back. Types 8 and above 13 leave enemyData as it was. For type 11, idx indexes the
	 * three-entry hostFormerState and isLasering and writes eliteEnemyPos row 11 + idx, so idx
	 * must be 0..2 there.
	 */
	public void configureEnemy(int idx, boolean dying) {
		enemyDyingAnim[idx] = dying;
		switch (eliteEnemyType[idx]) {
		case 0:
			enemyData[idx][1] = 3;
			enemyData[idx][3] = 9;
			// The shift binds after the addition, so this is (3 + 9) >> 1 = 6. Only type 0 sets
			// this fifth entry.
			enemyData[idx][4] = (byte) (enemyData[idx][1] + enemyData[idx][3] >> 1);
			if (!enemyDyingAnim[idx]) {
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
			if (!enemyDyingAnim[idx]) {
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
			if (!enemyDyingAnim[idx]) {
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
			if (!enemyDyingAnim[idx]) {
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
			if (enemyDyingAnim[idx]) {
				// hostFormerState values outside 0..2 leave position and data unchanged. For
				// states 0 and 1, the branch below swaps the x positions of slot 1 and the other
				// slots compared with this one.
				switch (hostFormerState[idx]) {
				case 0:
					eliteEnemyPos[11
					              + idx][0] = (idx == 1) ? (short) 6432
							: (short) 9696;
					eliteEnemyPos[11 + idx][1] = 10848;
					enemyData[idx][0] = -7;
					enemyData[idx][2] = 8;
					enemyData[idx][1] = 1;
					enemyData[idx][3] = 7;
					break;
				case 1:
					eliteEnemyPos[11
					              + idx][0] = (idx == 1) ? (short) 6432
							: (short) 9696;
					eliteEnemyPos[11 + idx][1] = 10944;
					if (!isLasering[idx]) {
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
					if (!isLasering[idx]) {
						eliteEnemyPos[11
						              + idx][0] = (idx == 1) ? (short) 6912
								: (short) 9888;
						eliteEnemyPos[11 + idx][1] = 10848;
						enemyData[idx][1] = -7;
						enemyData[idx][3] = 7;
					} else {
						eliteEnemyPos[11
						              + idx][0] = (idx == 1) ? (short) 6432
								: (short) 9504;
						eliteEnemyPos[11 + idx][1] = 11040;
						enemyData[idx][1] = 4;
						enemyData[idx][3] = 18;
					}
					enemyData[idx][0] = 2;
					enemyData[idx][2] = 8;
					break;
				default:
				}
			} else {
				switch (hostFormerState[idx]) {
				case 0:
					eliteEnemyPos[11
					              + idx][0] = (idx == 1) ? (short) 9696
							: (short) 6432;
					eliteEnemyPos[11 + idx][1] = 10848;
					enemyData[idx][0] = 3;
					enemyData[idx][2] = 18;
					enemyData[idx][1] = 1;
					enemyData[idx][3] = 7;
					break;
				case 1:
					eliteEnemyPos[11
					              + idx][0] = (idx == 1) ? (short) 9696
							: (short) 6432;
					eliteEnemyPos[11 + idx][1] = 10944;
					if (!isLasering[idx]) {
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
					if (!isLasering[idx]) {
						eliteEnemyPos[11
						              + idx][0] = (idx == 1) ? (short) 9216
								: (short) 6240;
						eliteEnemyPos[11 + idx][1] = 10848;
						enemyData[idx][1] = -7;
						enemyData[idx][3] = 7;
					} else {
						eliteEnemyPos[11
						              + idx][0] = (idx == 1) ? (short) 9696
								: (short) 6624;
						eliteEnemyPos[11 + idx][1] = 10848;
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
}
