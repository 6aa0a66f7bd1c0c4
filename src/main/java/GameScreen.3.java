import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	Image titleImage = null;

	public void renderScreen(Graphics graphics) {
		switch (menuState) {
		case 1:
			// Setup runs only while dirty is false, and it sets dirty. It therefore runs once
			// until dirty is cleared again.
			if (!dirty) {
				// References are dropped and collected before the title images are loaded. The old
				// and new images then do not have to fit in the heap together.
				sloganImage = null;
				logoImage = null;
				boxImage = null;
				loaderImage = null;
				tileMap = null;
				System.gc();

				loadTitleImages();
				loadTileData();
				prepareTitle();

				drawState = 0;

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
				loadOverlayPlaceholder();
				loadMapImage();

				drawState = 0;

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

					// With viewHeight 180 and offsetY 0 the rows land at (90 - 18) * 2 / 3 = 48
					// and (90 + 18) * 2 / 3 = 72.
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
				drawState = 0;

				needsRedraw = true;
				dirty = true;
			}

			drawOverlay(graphics);

			graphics.setFont(font);

			drawOutlinedText(graphics, "选项", viewWidth >> 1, 18,
					Graphics.HCENTER | Graphics.TOP, 0xff8000, 0);

			drawOutlinedText(graphics, "声音", 10, 43, Graphics.TOP | Graphics.LEFT,
					drawState == 0 ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "开", 70, 43, Graphics.TOP | Graphics.LEFT,
					soundOn[0] ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "关", 90, 43, Graphics.TOP | Graphics.LEFT,
					!soundOn[0] ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "高分榜", 10, 65, Graphics.TOP | Graphics.LEFT,
					drawState == 1 ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "查看", 30, 80, Graphics.TOP | Graphics.LEFT,
					soundOn[1] ? 0xffffff : 0x000000, 0);
			drawOutlinedText(graphics, "初始化", 70, 80, Graphics.TOP | Graphics.LEFT,
					!soundOn[1] ? 0xffffff : 0x000000, 0);

			drawOutlinedText(graphics, "左右键更改选项", viewWidth >> 1, 95,
					Graphics.HCENTER | Graphics.TOP, 0xff8000, 0);
			if (drawState == 1) {
				drawBottomBar(graphics, backLabel, selectLabel);
			} else {
				drawBottomBar(graphics, backLabel, emptyLabel);
			}
			break;
		case 4:
			if (!dirty) {
				drawState = 0;

				needsRedraw = true;
				dirty = true;
			}

			if (needsRedraw) {
				needsRedraw = false;

				drawOverlay(graphics);
				graphics.setFont(font);

				if (drawState != 5) {
					drawOutlinedText(graphics, "游戏规则", 80, 9,
							Graphics.HCENTER | Graphics.TOP, 0xff8000, 0);
				} else {
					drawOutlinedText(graphics, "基本操作", (80), 9,
							Graphics.HCENTER | Graphics.TOP, 0xff8000, 0);
				}

				switch (drawState) {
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
					if (drawState == 5) {
						// Page 5 is left-aligned and the others are centred. Its five lines are 18
						// px apart from y 27.
						drawOutlinedText(graphics, helpPages[drawState][i], 20, 36
								+ (i) * 18 - 9, Graphics.TOP | Graphics.LEFT,
								0xffffff, 0);
					} else {
						drawOutlinedText(graphics, helpPages[drawState][i],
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
				loadOverlayPlaceholder();
				loadTileMap();
				loadMapImage();

				timerTicks = 30;

				playerPos[0] = 24;
				playerPos[1] = 18;
				stateCounters[1] = 3;

				stateCounters[0] = 0;
				keyHeld[0] = false;
				// The returned count marks unused leading slots. The loops draw length minus that
				// count digits, with index 0 rightmost and each step 12 px left.
				digitCache[0][0] = fillDigits(bombs, valueDigits1[0]);
				cursor = fillDigits(score, digitBuffer);
				needsRedraw = true;
				dirty = true;
			}
			drawBottomBar(graphics, menuLabel, emptyLabel);

			if (needsRedraw) {
				needsRedraw = false;

				drawOverlay(graphics);
				if (timerTicks > 0) {
					// With viewHeight 180 this row is at (90 - 24) * 2 / 3 - 6 = 38.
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

				// Tiles from 118 upward are indexed by digit value.
				for (int i = 0; i < valueDigits1[0].length - digitCache[0][0]; i++) {
					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 118 + valueDigits1[0][i]), (short) (108 - i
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
				// keyHeld[0] is set once a stage is chosen. Until then arrows move the cursor 3 px
				// per step inside 0..168. Both start values are multiples of 3, so the cursor
				// lands exactly on the edges.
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

					checkEnemyHit();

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

					nextX = 0;
					playerPush = 84;
					playerPos2[0] = 84;
					playerPos2[1] = 78;
					playerVelY = 0;
					sinkSpeed = 0;
					energy2 = 0;
					// Health and breath scale with level. At level 1 health is 12 and barStep is
					// 255 / 12 = 21.
					health = (byte) (level * 12);
					drainRate = level;
					idleDrain = 1;
					facingLeft = false;
					attackOffset = 0;
					invulnTimer = 0;
					barStep = (255 / (level * 12));

					keyHeld[0] = false;
					stateCounters[0] = 40;

					levelRaised = false;
					bonusRaised = false;
					resetAnim(0, animCounters, 0);

					for (int i = 0; i < actionSeq.length; i++) {
						actionSeq[i] = -1;
					}
					for (int i = 0; i < bulletActive.length; i++) {
						bulletActive[i] = false;
					}
					actionIndex = 0;

					for (int i = 0; i < stats.length; i++) {
						stats[i][0] = 0;
						stats[i][1] = 0;
					}
					for (int i = 0; i < enemyKills.length; i++) {
						enemyKills[i] = 0;
					}

					shotActive = false;
					energy = 5;
					climbTimer = 0;
					effectActive = false;
					boxActive = false;
					eventTimer = 5;
					cameraX = 0;
					cameraY2 = 0;

					progress = 0;
					lastProgress = 1;
					deathCode = -3;
					drawState = 0;
					cursor = -1;

					bossSpawned = true;

					setState(9);

					System.gc();

				}

				drawStageSelect(graphics);

				// The cursor shows 2 frames of every 4 while the counter runs. With the counter at
				// 0 it is always shown.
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

				// Stage 19 skips the banner, so play is released at once.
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

				// The boat moves in 3 px per frame until its x drops below 78.
				if (playerPos[0] < 78) {
					setState(10);
				} else {
					playerPos[0] -= 3;
				}

				paintPlayerEffects(graphics);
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

			// The descent moves 3 px per frame down to 168 - offsetY. It then enters the dive, or
			// state 14 for stage 19.
			if (playerPos2[1] < 168 - offsetY) {
				playerPos2[1] += 3;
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

			advanceAnim(0, animCounters);

			paintPlayerEffects(graphics);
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
				nextX = cameraX;
				// playerPush keeps the dive x across the surfacing. State 13 restores it from
				// there.
				playerPush = playerPos2[0];
				playerPos2[0] = 84;
				// The diver restarts one screen (180 px) lower and rises 3 px per frame until it
				// reaches y 78.
				playerPos2[1] += 180;
				cameraX = 0;
				cameraY2 = 0;

				effectActive = false;
				shotActive = false;

				if (energy < 5) {
					energy = 5;
				}
				climbTimer = 0;
				boxActive = false;

				if (eventTimer < 5) {
					eventTimer = 5;
				}
				playerVelY = 0;
				attackOffset = 0;
				invulnTimer = 0;

				keyHeld[0] = false;
				stateCounters[0] = 40;
				drawState = 0;
				timerTicks = 10;
				dropX = 96;
				// Actors of kind above 9 are discarded. The rest that were alive become pending
				// and hidden. State 10 shows them again on the next descent.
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

				// Dropped items are laid out from x 96, 12 px further left per item. Example: 3
				// items start at 60, so they end at 60, 84 and 108. More than 7 items start at x
				// 12, 60 px above the boat line.
				if (actionIndex <= 7) {
					for (int i = 0; i < actionIndex; i++) {
						dropX -= 12;
					}
					dropY = (short) (playerPos[1] - 36);
				} else {
					dropX = 12;
					dropY = (short) (playerPos[1] - 60);
				}

				resetAnim(0, animCounters, 0);

				System.gc();

				needsRedraw = true;
				dirty = true;

			}

			if (needsRedraw) {
				needsRedraw = false;
				drawSky(bufferGraphics);
				playMusic(4);
			}

			if (playerPos2[1] > 78) {
				playerPos2[1] -= 3;
				progress -= 3;
				if (progress < 0) {
					progress = 0;
				}
			} else {
				playerPos2[1] = 78;
				progress = 0;
				if (--timerTicks <= 0) {
					// One item is popped from actionSeq every 10 ticks, last in first out. It goes
					// into the first free slot that is neither alive nor pending.
					if (actionIndex > 0) {
						for (int i = 0; i < activeItemCount; i++) {
							if (!actorAlive[i] && !actorPending[i]) {

								actorAlive[i] = true;
								actorPos[i][0] = dropX;
								actorPos[i][1] = dropY;

								// Items are placed 24 px apart. When the next one would pass x 168
								// it wraps to x 12, 16 px lower.
								dropX += 24;
								if ((dropX + 12) > 180) {
									dropX = 12;
									dropY += 16;
								}
								actorKind[i] = actionSeq[--actionIndex];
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

						// Ordinary stages count as cleared when no pending actor other than kind 9
						// is left. Stage 19 instead needs bossActive.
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

							// cellLimits holds cumulative ends, so group g covers stages
							// cellLimits[g-1] up to cellLimits[g] - 1. j is the position inside
							// the group. Example: group 1 is stages 5..8, so stage 7 gives j 2 and
							// marks settings[3].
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
							// Not cleared: health refills by one per frame while timerTicks stays
							// at or below zero. When it is full, the sink and load are cleared and
							// the diver goes back down.
							if (++health >= (level * 12)) {
								health = (byte) (level * 12);
								energy2 = 0;
								sinkSpeed = 0;

								setState(10);
							}
						}
					}
				}
			}

			graphics.drawImage(bufferImage, 0, offsetY, Graphics.TOP
					| Graphics.LEFT);

			advanceAnim(0, animCounters);
			for (int i = 0; i < activeItemCount; i++) {
				if (actorAlive[i]) {
					advanceAnim(2, actorData[i]);
				}
			}

			paintPlayerEffects(graphics);
			drawPlayer(graphics);
			drawEnemies(graphics);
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

			paintPlayerEffects(graphics);
			drawWaves(graphics);

			drawHud();

			drawBottomBar(graphics, menuLabel, emptyLabel);
			break;
		case 13:
		{
			boolean tooHeavy = false;
			if (!dirty) {
				stopMusic();

				// Entry restores the scroll saved on surfacing. playerPush carries the saved x
				// only until it is copied back. It is then zeroed, because from here on it is the
				// horizontal velocity.
				cameraX = nextX;

				playerPos2[0] = playerPush;
				playerPos2[1] = 0;
				playerPush = 0;

				nextX = 240;

				needsRedraw = true;
				dirty = true;
			}

			if (needsRepaint) {
				needsRedraw = true;
				drawMap(graphics);
				needsRepaint = false;
			}

			// bossSpawned holds back the whole play update while it is set. It is cleared when the
			// stage banner below counts out.
			if (!bossSpawned) {
				// nextX is reused here as a breath countdown. It loses idleDrain every frame, plus
				// drainRate while keyHeld[1] is set. Each time it reaches 0, one point of health
				// goes, a bubble spawns, and it restarts at 240. At level 1 (both drains 1) that
				// is 240 frames per point when idle, or 120 when moving.
				if (nextX <= 0) {
					if (--health <= 0) {
						setState(15);
					}
					spawnBubble(playerPos2[0], playerPos2[1], 0);
					nextX = 240;
				}
				else {
					nextX -= idleDrain;
				}

				// While invulnTimer is positive the keys do not steer. Each direction key press
				// takes one extra tick off the timer. attackOffset flips sign every frame to shake
				// the sprite, and it is zeroed when the timer runs out.
				if (invulnTimer <= 0) {
					if (keyAction == UP) {
						playerVelY -= 176;
						if (playerVelY < -404) {
							playerVelY = -404;
						}
						keyHeld[1] = true;
						if (energy2 >= 20) {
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
						facingLeft = false;
						keyHeld[1] = true;
						playerPush -= 176;
						if (playerPush < -404) {
							playerPush = -404;
						}
					} else if (keyAction == RIGHT) {
						facingLeft = true;
						keyHeld[1] = true;
						playerPush += 176;
						if (playerPush > 564) {
							playerPush = 564;
						}
					}


					if (keyHeld[1]) {
						nextX -= drainRate;
					}

				} else {
					if (keyAction == UP || keyAction == DOWN
							|| keyAction == LEFT
							|| keyAction == RIGHT) {
						--invulnTimer;
					}

					attackOffset = (byte) (-attackOffset);
					++animCounters[2];

					if (--invulnTimer <= 0) {
						attackOffset = 0;
					}
				}

				if (sinkSpeed > 0) {
					playerVelY += sinkSpeed;

					if (playerVelY > 564) {
						playerVelY = 564;
					}
				}

				// playerVelY and playerPush are fixed point with 8 fraction bits. A key press adds
				// or subtracts 176, the speed is clamped to -404..564, and it decays by 16 per
				// frame toward zero. The pixel step is the value shifted right by 8, so 564 moves
				// 2 px and -404 moves -2 px, because the arithmetic shift rounds toward negative
				// infinity.
				if (playerVelY < 0) {
					playerVelY += 16;
					if (playerVelY > 0) {
						playerVelY = 0;
					} else {
						playerPos2[1] += (playerVelY >> 8);
						progress += (playerVelY >> 8);

						// The negative-row clamp is needed because the diver can rise above row 0
						// before leaving the stage. Without it the row index would be -1.
						digitBuffer[1] = (byte) ((playerPos2[1] + animFrames[1]) / 12);

						if (digitBuffer[1] < 0) {
							digitBuffer[1] = 0;
						}

						// Tile values below 182 block movement. On hitting one going up, the diver
						// is snapped below that row. Example: y 22 puts the top (y + 1) at 23,
						// which is row 1; (22 + 12) / 12 * 12 - 1 gives 23, so the top sits at 24,
						// the first pixel of row 2.
						if (tileMap[digitBuffer[1]][(playerPos2[0] + animFrames[0]) / 12] < 182
								|| tileMap[digitBuffer[1]][(playerPos2[0]
										+ animFrames[2] - 1) / 12] < 182) {
							playerPos2[1] = (short) ((playerPos2[1] + 12) / 12 * 12 - animFrames[1]);
							playerVelY = 0;
						}

						// Vertical scroll follows an upward move only while the diver is high
						// enough in the level and the camera is not at the top. cameraY2 never
						// goes below 0.
						if (playerPos2[1] < floorY - 96
								&& cameraY2 > 0) {
							cameraY2 += (playerVelY >> 8);

							if (cameraY2 < 0) {
								cameraY2 = 0;
							}
						}

						// Rising 12 px above the top of the map ends the dive.
						if (playerPos2[1] + 12 < 0) {
							setState(11);
						}
					}

				} else if (playerVelY > 0) {
					playerVelY -= 16;
					if (playerVelY < 0) {
						playerVelY = 0;
					} else if (playerPos2[1] + animFrames[3] < floorY - 1) {
						playerPos2[1] += (playerVelY >> 8);
						progress += (playerVelY >> 8);

						if (playerPos2[1] + animFrames[3] >= floorY) {
							playerPos2[1] = (short) (floorY - 1 - animFrames[3]);
						} else if (tileMap[(playerPos2[1] + animFrames[3]) / 12][(playerPos2[0] + animFrames[0]) / 12] < 182
								|| tileMap[(playerPos2[1] + animFrames[3]) / 12][(playerPos2[0]
										+ animFrames[2] - 1) / 12] < 182) {
							playerPos2[1] = (short) ((playerPos2[1] + 24) / 12 * 12 - animFrames[3]);
							playerVelY = 0;
						}

						// Downward scroll starts once the diver is past y 72. It is clamped one
						// pixel short of floorY - 168, so the view never shows past the floor.
						if (playerPos2[1] > 72
								&& cameraY2 < floorY - 180 + 12 - 1) {
							cameraY2 += (playerVelY >> 8);

							if (cameraY2 >= floorY - 180 + 12) {
								cameraY2 = (short) (floorY - 180 + 12 - 1);
							}
						}
					}
				}

				if (playerPush < 0) {
					playerPush += 16;
					if (playerPush > 0) {
						playerPush = 0;
					} else if (playerPos2[0] + animFrames[0] > 0) {
						playerPos2[0] += (playerPush >> 8);
						if (playerPos2[0] + animFrames[0] < 0) {
							playerPos2[0] = (short) -animFrames[0];
						} else {
							digitBuffer[1] = (byte) ((playerPos2[1] + animFrames[1]) / 12);
							digitBuffer[4] = (byte) ((playerPos2[1] + (animFrames[1] + animFrames[3] >> 1)) / 12);

							if (digitBuffer[1] < 0) {
								digitBuffer[1] = 0;
							}
							if (digitBuffer[4] < 0) {
								digitBuffer[4] = 0;
							}

							// Three points on the left edge are tested: top, middle and bottom. A
							// thin tile can then stop the diver even when it touches only part of
							// its height.
							if (tileMap[digitBuffer[1]][(playerPos2[0] + animFrames[0]) / 12] < 182
									|| tileMap[digitBuffer[4]][(playerPos2[0] + animFrames[0]) / 12] < 182
									|| tileMap[(playerPos2[1] + animFrames[3] - 1) / 12][(playerPos2[0] + animFrames[0]) / 12] < 182) {
								// With animFrames[0] at 0 this aligns x to the next column.
								// Example: x 23 hits column 1, and (23 + 12) / 12 * 12 gives 24,
								// the start of column 2.
								playerPos2[0] = (short) ((playerPos2[0] + 12) / 12 * 12 - animFrames[0]);
								playerPush = 0;
							}

						}

						if (playerPos2[0] < levelWidth - 96
								&& cameraX > 0) {
							cameraX += (playerPush >> 8);

							if (cameraX < 0) {
								cameraX = 0;
							}
						}
					}
				} else if (playerPush > 0) {
					playerPush -= 16;
					if (playerPush < 0) {
						playerPush = 0;
					} else if (playerPos2[0] + animFrames[2] < levelWidth - 1) {
						playerPos2[0] += (playerPush >> 8);

						if (playerPos2[0] + animFrames[2] >= levelWidth) {
							playerPos2[0] = (short) (levelWidth - 1 - animFrames[2]);
						} else {
							digitBuffer[1] = (byte) ((playerPos2[1] + animFrames[1]) / 12);
							digitBuffer[4] = (byte) ((playerPos2[1] + (animFrames[1] + animFrames[3] >> 1)) / 12);

							if (digitBuffer[1] < 0) {
								digitBuffer[1] = 0;
							}
							if (digitBuffer[4] < 0) {
								digitBuffer[4] = 0;
							}

							if (tileMap[digitBuffer[1]][(playerPos2[0] + animFrames[2]) / 12] < 182
									|| tileMap[digitBuffer[4]][(playerPos2[0] + animFrames[2]) / 12] < 182
									|| tileMap[(playerPos2[1] + animFrames[3] - 1) / 12][(playerPos2[0] + animFrames[2]) / 12] < 182) {
								playerPos2[0] = (short) ((playerPos2[0] + 18) / 12 * 12 - animFrames[2]);
								playerPush = 0;
							}

						}

						// Horizontal scroll follows a rightward move only after x 84. It is capped
						// at levelWidth - 181.
						if (playerPos2[0] > 84
								&& cameraX < levelWidth - 180 - 1) {
							cameraX += (playerPush >> 8);

							if (cameraX >= levelWidth - 180) {
								cameraX = (short) (levelWidth - 180 - 1);
							}
						}

					}
				}

				if (keyHeld[0]) {
					if (--stateCounters[0] < 0) {
						keyHeld[0] = false;
						stateCounters[0] = 40;
						resetAnim(0, animCounters, 0);
					}
				}
				else {
					// A press advances drawState through the actions 1..3 and skips any that
					// cannot be used. Action 1 needs energy, action 2 needs eventTimer, and action
					// 3 needs energy2 of at least 20. Falling through every check, or reaching 4,
					// returns to 0.
					if (actionPressed) {
						++drawState;
						switch (drawState) {
						case 1:

							if (energy <= 0) {
								drawState = 2;

								if (eventTimer <= 0) {
									drawState = 3;
									if (energy2 < 20) {
										drawState = 0;
									}
								}
							}
							break;

						case 2:
							if (eventTimer <= 0) {
								drawState = 3;
								if (energy2 < 20) {
									drawState = 0;
								}
							}
							break;
						case 3:
							if (energy2 < 20) {
								drawState = 0;
							}
							break;

						case 4:
							drawState = 0;
							break;

						default:
							break;
						}
						actionPressed = false;
					}

					if (aboutRequested) {
						switch (drawState) {

						case 1:
							fireShot();

							break;

						case 2:
							// The hook needs an anchor. The six cells tested are the top and
							// bottom rows at both sides of the diver, and the middle row at the
							// columns just outside it.
							if (!boxActive) {
								digitBuffer[0] = (byte) ((playerPos2[0]
										+ animFrames[0] - 1) / 12);
								digitBuffer[2] = (byte) ((playerPos2[0] + animFrames[2]) / 12);

								digitBuffer[1] = (byte) ((playerPos2[1]
										+ animFrames[1] - 1) / 12);
								digitBuffer[3] = (byte) ((playerPos2[1] + animFrames[3]) / 12);
								digitBuffer[4] = (byte) ((playerPos2[1] + (animFrames[1] + animFrames[3] >> 1)) / 12);

								// Rows and columns are clamped into tileMap so that a diver at the
								// map edge cannot index outside it.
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

								// nothing solid around the diver: nothing to hook onto
								if (tileMap[digitBuffer[1]][(playerPos2[0] + 1) / 12] >= 182
										&& tileMap[digitBuffer[1]][(playerPos2[0] + 11) / 12] >= 182
										&& tileMap[digitBuffer[3]][(playerPos2[0] + 1) / 12] >= 182
										&& tileMap[digitBuffer[3]][(playerPos2[0] + 11) / 12] >= 182
										&& tileMap[digitBuffer[4]][digitBuffer[0]] >= 182
										&& tileMap[digitBuffer[4]][digitBuffer[2]] >= 182) {
									break;
								}

								// If the top is open but the bottom is solid, the anchor goes one
								// row above the solid cell. Otherwise it goes one row below the
								// top row. When only one side is solid, x moves to the open
								// column.
								if (tileMap[digitBuffer[1]][(playerPos2[0] + 1) / 12] >= 182
										&& tileMap[digitBuffer[1]][(playerPos2[0] + 11) / 12] >= 182) {
									if (tileMap[digitBuffer[3]][(playerPos2[0] + 1) / 12] < 182
											|| tileMap[digitBuffer[3]][(playerPos2[0] + 11) / 12] < 182) {
										cameraPos[1] = (short) ((digitBuffer[3] - 1) * 12);
										cameraPos[0] = (short) ((playerPos2[0] + 6) / 12 * 12);

										if (tileMap[digitBuffer[3]][(playerPos2[0] + 1) / 12] >= 182) {
											cameraPos[0] = (short) (digitBuffer[2] * 12);
										} else if (tileMap[digitBuffer[3]][(playerPos2[0] + 11) / 12] >= 182) {
											cameraPos[0] = (short) (digitBuffer[0] * 12);
										}
									}
								} else {
									cameraPos[1] = (short) ((digitBuffer[1] + 1) * 12);
									cameraPos[0] = (short) ((playerPos2[0] + 6) / 12 * 12);

									if (tileMap[digitBuffer[1]][(playerPos2[0] + 1) / 12] >= 182) {
										cameraPos[0] = (short) (digitBuffer[2] * 12);
									} else if (tileMap[digitBuffer[1]][(playerPos2[0] + 11) / 12] >= 182) {
										cameraPos[0] = (short) (digitBuffer[0] * 12);
									}
								}

								// A solid cell beside the diver at mid-height overrides the anchor
								// with the middle row.
								if (tileMap[digitBuffer[4]][digitBuffer[0]] < 182
										|| tileMap[digitBuffer[4]][digitBuffer[2]] < 182) {
									cameraPos[1] = (short) (digitBuffer[4] * 12);
									cameraPos[0] = (short) ((playerPos2[0] + 6) / 12 * 12);
								}


								// Each use spends one eventTimer charge. At 0 the action drops
								// back to none, and the cycling above will skip it.
								if (--eventTimer <= 0) {
									drawState = 0;
								}

								boxActive = true;
								hookFrame = 0;
								eventFrameTimer = 30;
							}

							break;

						// Action 3 pops the last entry of actionSeq. Its cost and score are taken
						// back from the running totals. Kinds 0..2 have their own stats row, and
						// every higher kind is counted in stats[3].
						case 3:
							spawnBullet((short) (playerPos2[0] / 12 * 12),
									(short) (playerPos2[1] + 6),
									actionSeq[--actionIndex]);
							energy2 -= costTable[actionSeq[actionIndex]];

							if (actionSeq[actionIndex] <= 2) {
								stats[actionSeq[actionIndex]][0]--;
								stats[actionSeq[actionIndex]][1] -= scoreTable[actionSeq[actionIndex]];
							} else if (actionSeq[actionIndex] > 2) {
								stats[3][0]--;
								stats[3][1] -= scoreTable[actionSeq[actionIndex]];
							}

							// The slot is set to -1 so it reads as empty, as at stage start.
							actionSeq[actionIndex] = -1;

							// What is still carried becomes a constant sink. With energy2 at 25,
							// 200 is added to playerVelY every frame, against 16 of decay, up to
							// 564.
							sinkSpeed = (short) (8 * energy2);
							drawState = 0;
							break;

						default:
							break;
						}

						aboutRequested = false;
					}

				}

				advanceAnim(0, animCounters);
				updateEvent();
				updateBullets();
				updateEntities();

				updatePlayer();
				updateEffect();


				// Released actors not in data state 1 or 5 fall 3 px per frame. They stop on
				// another actor, on floorY, or on a solid tile. Kind 4 uses the wider hitBoxA for
				// its tile test.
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

							// Only actors with a lower index than j are tested, because the loop
							// condition stops at k == j. The falling actor is set to rest on top
							// of the one it overlaps.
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


						// A kind 4 actor gives its item on every frame the diver overlaps it. Any
						// other actor is dropped once its animation reports it has ended.
						if (actorData[j][3] == 4) {
							if (boxesOverlap(actorPos[j], hitBoxA,
									playerPos2, animFrames)) {
								advanceAnim(2, actorData[j]);
								spawnItem((short) (actorPos[j][0] + 6),
										actorPos[j][1], actorKind[j]);

							}

						} else if (actorData[j][3] != 4
								&& !advanceAnim(2, actorData[j])) {
							actorAlive[j] = false;
						}

						// actorHit becomes true only after the diver's box has stopped overlapping
						// once. An actor that appears on top of the diver is therefore not
						// collected the same frame.
						if (actorData[j][0] >= 2) {
							if (actorHit[j]) {
								if (boxesOverlap(actorPos[j],
										hitBoxB, playerPos2,
										animFrames)) {
									actorAlive[j] = false;
									spawnItem(actorPos[j][0],
											actorPos[j][1],
											actorKind[j]);
								}
							} else if (!actorHit[j]
									&& !boxesOverlap(
											actorPos[j],
											hitBoxB,
											playerPos2,
											animFrames)) {
								actorHit[j] = true;
							}
						}
					}
				}

				updateExplosions();
			}

			drawMap(graphics);

			// tooHeavy is set only when UP is pressed with energy2 of at least 20. It shows tile
			// 159 above the diver for that frame.
			if (tooHeavy) {
				drawTileInView(graphics, setFlipFlags(0, true, 0, false,
						false, 159), (short) (playerPos2[0] - cameraX
						+ offsetX), (short) (playerPos2[1] - 12
						- cameraY2 + offsetY));
			}

			// The banner shows "stage N start" while timerTicks counts down. On reaching 0 it
			// releases play by clearing bossSpawned.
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
				drawEnemies(graphics);

				drawPlayer(graphics);

				paintCharacter(graphics);

				drawBullets(graphics);

				drawMonsters(graphics);
				drawExplosions(graphics);

				paintHero(graphics);
				drawEffect(graphics);

				paintEvent(graphics);

				drawEffects(graphics);

				drawHud();

			}

			drawBottomBar(graphics, menuLabel, emptyLabel);
			break;
		}
		case 14:
			stageStatus[19] = 1;

			// With hasBonus false and bonusCount above 4, neither branch is taken and the state is
			// kept.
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

				spawnBubble(playerPos2[0], playerPos2[1], 0);
				animCounters[0] = -1;
				resetAnim(0, animCounters, 1);

				for (int i = 0; i < enemyCount; i++) {
					entityAlive[i] = false;
				}

				// A non-negative deathCode is the index of the entity that caught the diver, and
				// only that one stays visible. Negative codes pick the message below.
				if (deathCode >= 0) {
					entityAlive[deathCode] = true;
				}

				// Raises of level or bonusCount made during the failed dive are undone.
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

				// timerTicks keeps falling below 0 after the message appears. The screen moves on
				// by itself 100 frames later, or earlier on a key.
				if (timerTicks < -100 || keyAction == -22
						|| keyAction == FIRE) {

					// Losing with no bombs left goes to high-score entry (17) when the score
					// reaches the lowest table entry, and to state 19 otherwise.
					if (--bombs < 0) {
						if (score < highScores[highScores.length - 1]) {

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

			++animCounters[2];
			drawPlayer(graphics);
			drawMonsters(graphics);
			updateBullets();
			drawBullets(graphics);

			drawBottomBar(graphics, menuLabel, okLabel);
			needsRedraw = true;
			break;
		case 16:
			if (!dirty) {
				cameraX = 0;
				cameraY2 = 0;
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

					digitCache[i][0] = fillDigits(stats[i][0], valueDigits1[i]);
					digitCache[i][1] = fillDigits(stats[i][1], valueDigits2[i]);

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

			// Results stage 0 lists the collected items. Stage 1 pages through the stage records
			// four at a time. Stage 2 counts up the final score.
			switch (stateCounters[0]) {

			case 0:
				// Confirm skips the count-up. lastProgress is set to progress - 1, so the next
				// frame snaps to the total and starts the 20-frame hold.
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
					// The total climbs 10 per frame with sound 10, then snaps to the exact value
					// with sound 9. Example: progress 57 shows 0, 10, …, 50, then 57.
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

							// At most four records are shown per page. Finding a fifth sets
							// keyHeld[0], which tells stage 1 to fetch another page.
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

									digitCache[activeItemCount][0] = fillDigits(
											stageRecords[i][0],
											valueDigits1[activeItemCount]);
									digitCache[activeItemCount][1] = fillDigits(
											stageRecords[i][1],
											valueDigits2[activeItemCount]);
									progress += stageRecords[i][1];
									// The total is capped at 99999999, eight digits, which is the
									// length of digitBuffer.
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
							// The counter starts at -1 when the total is 0, so the snap branch
							// still runs once to render the 0.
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

					for (int j = 0; j < (2 - digitCache[i][0]); j++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + valueDigits1[i][j]),
								(short) (columnX[3] - j * 12 + offsetX),
								(short) (rowY[i] + offsetY));
					}

					for (int j = 0; j < (5 - digitCache[i][1]); j++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + valueDigits2[i][j]),
								(short) (columnX[4] - j * 12 + offsetX),
								(short) (rowY[i] + offsetY));
					}

					drawTileInView(graphics, setFlipFlags(0, true, 0, false,
							false, 229), (short) (columnX[2] + offsetX),
							(short) (rowY[i] + offsetY));
				}

				drawEnemies(graphics);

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
							// When the score did not change, bestScoreStart is lowered by one. The
							// final count-up then still runs its render step once.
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
							// The next page resumes after the type of the last record shown.
							// enemyCount is reset to 0, so the rows reveal again one at a time.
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

									digitCache[activeItemCount][0] = fillDigits(
											stageRecords[i][0],
											valueDigits1[activeItemCount]);
									digitCache[activeItemCount][1] = fillDigits(
											stageRecords[i][1],
											valueDigits2[activeItemCount]);
									progress += stageRecords[i][1];
									if (progress > 99999999) {
										progress = 99999999;
									}

									++activeItemCount;
								}
							}

							enemyCount = 0;
							score += progress;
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

					for (int j = 0; j < (2 - digitCache[i][0]); j++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + valueDigits1[i][j]),
								(short) (columnX[3] - j * 12 + offsetX),
								(short) (rowY[i] + offsetY));
					}

					for (int j = 0; j < (5 - digitCache[i][1]); j++) {
						drawTileInView(graphics, setFlipFlags(0, true, 0, false,
								false, 118 + valueDigits2[i][j]),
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

							// bombs works as lives. Arriving here with it below 0 gives a fresh 3.
							if (bombs < 0) {
								bombs = 3;
							}
							if (currentStage != 19) {
								byte count = 0;

								// This counts stages from 0 up to the group limit, stopping at the
								// first one still marked 2. Equality means the whole range has
								// left status 2.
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
									// Groups 5..7 open the next group only when hasBonus is false
									// and bonusCount is at least 4. Otherwise play jumps to group
									// 9, with stage 19 marked 3. Group 1 skips group 2 when
									// hasBonus is set or bonusCount is 0.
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

										// Example: from group 1 without the skip, start is 9 and
										// only stage 9 opens. With the skip, stages 10..12 open.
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
				drawState = 0;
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

			// flashColors has 7 entries, hence mod 7. The copy offset by 1 px in the flash colour
			// is drawn first, so the white text sits on top of it.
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

				drawState = 0;
				// The last stage is left out of the count. The ranks are 0..5, 6..15, 16..17 and
				// 18..19 cleared stages.
				for (int i = 0; i < stageStatus.length - 1; i++) {
					if (stageStatus[i] == 1) {
						++drawState;
					}
				}

				needsRedraw = true;
				dirty = true;
			}

			if (!keyHeld[0]) {
				if (facingLeft) {
					if (playerPos2[0] > enemyPos[0][0] + 36) {
						enemyPos[0][0] += 3;
					} else {
						keyHeld[0] = true;
						needsRedraw = true;
					}
				} else if (playerPos2[0] + 12 < enemyPos[0][0]) {
					enemyPos[0][0] -= 3;
				} else {
					keyHeld[0] = true;
					needsRedraw = true;
				}
			} else if (timerTicks > 0) {
				if (--timerTicks <= 10) {
					needsRedraw = true;
				}
			} else if (keyAction == -22 || keyAction == FIRE) {

				// A new game resets lives, level, score and group, reopens group 0, and writes the
				// defaults back into settings.
				bombs = 3;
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
							if (drawState <= 5) {
								drawOutlinedText(graphics, "差", (120),
										(70),
										Graphics.HCENTER
												| Graphics.TOP,
										0xffffff, 0);
							} else if (drawState <= 15) {
								drawOutlinedText(graphics, "中", (120),
										(70),
										Graphics.HCENTER
												| Graphics.TOP,
										0xffffff, 0);
							} else if (drawState <= 17) {
								drawOutlinedText(graphics, "良", (120),
										(70),
										Graphics.HCENTER
												| Graphics.TOP,
										0xffffff, 0);
							} else if (drawState <= (19)) {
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
				if (!advanceAnim(0, animCounters)) {
					animCounters[0] = -1;

					resetAnim(0, animCounters, 1);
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

				cameraX = 0;
				cameraY2 = 0;

				playerPos2[0] = -18;
				playerPos2[1] = 30;
				facingLeft = true;

				animCounters[0] = -1;
				resetAnim(0, animCounters, 1);
				enemyCount = 1;
				entityAlive[0] = true;
				enemyPos[0][0] = -75;
				enemyPos[0][1] = 36;
				enemyDying[0] = true;
				enemyData[0][0] = 0;
				enemyData[0][2] = 48;
				entityType[0] = 0;

				entityAnim[0][0] = -1;
				resetAnim(3, entityAnim[0], 2);
			}

			// The chase loops. Once the shark passes x 186, both swim back lower down. Once it is
			// 48 px off the left edge, the first pass restarts.
			if (facingLeft) {
				playerPos2[0] += 3;
				enemyPos[0][0] += 3;

				if (enemyPos[0][0] > 186) {
					facingLeft = false;
					playerPos2[0] = 195;
					playerPos2[1] = 120;
					enemyPos[0][0] = 225;
					enemyPos[0][1] = 126;
					enemyDying[0] = false;
				}
			} else {
				playerPos2[0] -= 3;
				enemyPos[0][0] -= 3;

				if (enemyPos[0][0] + 48 < 0) {
					playerPos2[0] = -18;
					playerPos2[1] = 30;
					facingLeft = true;
					entityAlive[0] = true;
					enemyPos[0][0] = -75;
					enemyPos[0][1] = 36;
					enemyDying[0] = true;
				}
			}

			if (!advanceAnim(0, animCounters)) {
				animCounters[0] = -1;

				resetAnim(0, animCounters, 1);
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

				playerPos2[0] = 84;
				playerPos2[1] = 87;
				animCounters[3] = 1;
				animCounters[2] = 3;
				stateCounters[0] = 2;
				effectPos[1] = 108;

				activeItemCount = 0;
				// This builds 5 rows of 2, 3, 4, 5 and 6 items, 20 in all. Each row starts 6 px
				// further left and 9 px lower. Kinds cycle 0..3 by slot.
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

			if (keyAction == -22 || keyAction == FIRE) {
				setState(21);
			}

			if (needsRedraw) {
				needsRedraw = false;
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 180, viewHeight);
				playMusic(3);
			}

			// stateCounters[0] leaves setup at 7, so it is wrapped into the 7 flash colours.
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

			if (--animCounters[2] <= 0) {
				if (++animCounters[3] > 2) {
					animCounters[3] = 1;
				}

				animCounters[2] = 3;
			}

			for (int i = 0; i < actorAlive.length; i++) {
				advanceAnim(2, actorData[i]);
			}

			drawEnemies(graphics);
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
				playerPos2[0] = 180;
				playerPos2[1] = 45;
				effectPos[0] = 255;
				effectPos[1] = playerPos2[1];
				facingLeft = false;

				animCounters[0] = -1;
				resetAnim(0, animCounters, 0);
				enemyCount = 2;
				for (int i = 0; i < 2; i++) {
					entityAlive[i] = true;
					enemyFrozen[i] = false;
					dyingTimer[i] = 2;
					enemyData[i][2] = 48;
					enemyPos[i][0] = (short) (180 + i * 24);
					enemyPos[i][1] = (short) (effectPos[1] + 6 + i * 30);
					entityType[i] = 0;
					enemyDying[i] = false;
					entityAnim[i][3] = 4;

					entityAnim[i][2] = 2;
				}

				stateCounters[0] = 0;

			}
			if (keyAction == -22 || keyAction == FIRE) {
				if (score > highScores[highScores.length - 1]) {
					setState(17);
				} else {
					setState(18);
				}
			}

			// bossSpawned is set at the start of the frame and cleared by anything still moving.
			// It therefore means that everything has arrived.
			if (!bossSpawned) {
				bossSpawned = true;

				if (stateCounters[0] < 5) {
					if (playerPos2[0] + 18 > 0) {
						playerPos2[0] -= 3;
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
				// After 60 frames the sharks swim off to x -48, then the next credit page is set
				// up.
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
						playerPos2[0] = 204;
						playerPos2[1] = 45;
						effectPos[0] = 279;
						effectPos[1] = playerPos2[1];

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
				// enemyPos[5 + i] holds the mask's left edge, clamped to 1..179. The mask is 30 px
				// high and reaches the right side.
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

			if (!advanceAnim(0, animCounters)) {
				resetAnim(0, animCounters, 1);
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

		// The band above the playfield is cleared last, over anything drawn into it.
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 180, offsetY);
	}

	/**
	 * This is the off-screen frame for the dive states. It is copied to the screen at offsetY.
	 */
	private Image bufferImage = Image.createImage(180, 180);
	private Graphics bufferGraphics = bufferImage.getGraphics();
	/**
	 * Slots 0..7 are stored through writeHiScoreFlag by index. Slot 0 is the unlocked group, 1..5
	 * are stage marks, and 7 is the level.
	 */
	byte[] settings = { (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,
			(byte) -1, (byte) 1, (byte) 1 };
	public static String menuLabel = "菜单";
	public static String selectLabel = "选择";
	public static String startLabel = "开始";
	public static String backLabel = "返回";
	public static String okLabel = "确定";
	public static String emptyLabel = "";
	public boolean needsRepaint = false;
	public boolean hasSavedGame = false;
	byte menuSelection = 0;
	public boolean confirmPressed = false;
	public boolean actionPressed = false;
	public boolean aboutRequested = false;

	protected final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	boolean needsRedraw = false;
	byte menuState = -4;
	short[] playerPos2 = new short[2];
	short playerPush = 0;
	short playerVelY = 0;
	short sinkSpeed = 0;
	boolean facingLeft = false;
	/**
	 * animFrames is the diver's box as left, top, right and bottom offsets.
	 */
	byte[] animFrames = { 0, 1, 11, 23 };
	byte energy2 = 0;
	byte[] actionSeq = new byte[30];
	byte health = 12;
	byte level = 1;
	short nextX = 0;
	byte drainRate = 0;
	byte idleDrain = 0;
	byte[] animCounters = new byte[4];
	byte attackOffset = 0;
	byte invulnTimer = 0;
	byte bombs = 3;
	byte deathCode = -3;
	boolean[] keyHeld = new boolean[2];
	byte[] stateCounters = new byte[2];
	byte drawState = 0;
	boolean[] soundOn = { true, true, true };
	short[] playerPos = new short[2];
	byte[] stageStatus = new byte[20];
	/**
	 * These are cumulative stage ends per group. Group g covers stages from the previous value up
	 * to this value minus one.
	 */
	byte[] cellLimits = { 5, 9, 10, 13, 15, 16, 17, 18, 19, 20 };
	byte cellGroup = 0;
	boolean[] bulletActive = new boolean[8];
	short[][] enemyPos = new short[30][2];
	byte[][] enemyData = new byte[30][5];
	byte[] entityType = new byte[30];
	boolean[] entityAlive = new boolean[30];
	byte enemyCount = 0;
	/**
	 * baseHp is indexed by entityType. It restores an enemy's hp when the stage resumes.
	 */
	byte[] baseHp = { 5, 1, 1, 1, 1, 1, 1, 1, 0, 100, 1, 100, 100, 10 };
	byte[] enemyHp = new byte[30];
	boolean[] enemyFrozen = new boolean[30];
	byte[] dyingTimer = new byte[30];
	boolean[] enemyDying = new boolean[30];
	byte[][] entityAnim = new byte[30][4];
	int[][] stageRecords = new int[14][2];
	short[][] effects = new short[11][2];
	short cameraX2 = 0;
	short cameraY = 0;
	boolean bossActive = false;
	short[] effectPos = new short[2];
	byte energy = 0;
	boolean shotActive = false;
	byte climbTimer = 0;
	boolean effectActive = false;
	short[] cameraPos = new short[2];
	boolean boxActive = false;
	byte eventTimer = 0;
	byte hookFrame = 0;
	byte eventFrameTimer = 0;
	byte activeItemCount = 0;
	short[][] actorPos = new short[30][2];
	byte[][] actorData = new byte[30][4];
	byte[] actorKind = new byte[30];
	boolean[] actorAlive = new boolean[30];
	boolean[] actorPending = new boolean[30];
	boolean[] actorHit = new boolean[30];
	byte[] hitBoxA = { 7, 0, 19, 12 };
	byte[] hitBoxB = { 0, 0, 10, 12 };
	byte actionIndex = 0;
	byte exitIndex = -1;
	byte[] costTable = { 10, 1, 1, 1, 2, 3, 4, 5 };
	/**
	 * scoreTable and costTable are indexed by item kind 0..7.
	 */
	short[] scoreTable = { 999, 300, 400, 100, 200, 300, 400, 500 };
	short[][] stats = new short[4][2];
	byte[][] valueDigits1 = new byte[4][2];
	byte[][] valueDigits2 = new byte[4][5];
	byte[][] digitCache = new byte[4][2];
	short dropX = 0;
	short dropY = 0;
	byte subState = 0;
	byte[] enemyKills = new byte[10];
	short[] columnX = { 24, 36, 156, 60, 144 };
	short[] rowY = { 60, 84, 108, 132, 156 };
	byte[] digitBuffer = new byte[8];
	byte cursor = 0;
	boolean bossSpawned = false;
	byte currentStage = 0;
	boolean dirty = false;
	short offsetX = 0;
	short offsetY = 0;
	short viewWidth = 0;
	short viewHeight = 0;
	short levelWidth = 0;
	short floorY = 0;
	short cameraX = 0;
	short cameraY2 = 0;
	int timerTicks = 0;
	int progress = 0;
	int lastProgress = 0;
	int barStep = 0;
	byte[] digits = new byte[3];
	int bestScoreStart = 0;
	int score = 0;
	int[] highScores = new int[8];
	boolean hasBonus = false;
	int[] flashColors = { 16711680, 65280, 255, 16776960, 16744448, 16711935, 8453888 };
	int bonusCount = 0;
	boolean levelRaised = false;
	boolean bonusRaised = false;
	short[][] tileMap;
	/**
	 * stageNames is indexed by currentStage. Index 9 and the last three entries are named stages
	 * rather than numbers.
	 */
	String[] stageNames = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "秘域一", "10", "11", "12", "13", "14",
			"15", "秘域二", "秘域三", "秘域四" };
	public int keyAction;
	private Image sloganImage = null;
	private Image logoImage = null;
	private Image boxImage = null;
	private Image loaderImage = null;
	private Image copyrightImage = null;
	public static final int WHITE = 0xffffff;
	private static Image horizontalStrip = Image.createImage(180, 12);
	private static Image verticalStrip = Image.createImage(12, 180);
}
