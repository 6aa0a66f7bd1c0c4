import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {
	Image aboutImage = null;
	private Image buffer = Image.createImage(180, 204);
	private Graphics bufferGraphics2 = buffer.getGraphics();
	byte[] settings = { -1, -1, -1, -1, -1, -1, 1, 1 };
	public byte pendingState = -100;
	public byte resultCode = -101;
	byte savedSelection = 0;
	public boolean visible = true;
	public boolean needsRepaint = false;
	public boolean hasSavedGame = false;
	byte menuSelection = 0;
	public int lastMusicTrack = -1;
	public boolean inMenu = true;
	public boolean confirmPressed = false;
	public boolean actionPressed = false;
	public boolean aboutRequested = false;
	boolean idle = true;
	boolean needsRedraw = false;
	boolean pendingRedraw = false;
	byte menuState = -4;
	byte[] animFrames = { 0, 1, 11, 23 };
	byte level = 1;
	byte bombs = 3;
	boolean[] keyHeld = new boolean[2];
	byte drawState = 0;
	boolean[] soundOn = { true, true, true };
	byte[] animState = new byte[20];
	byte[] cellLimits = { 5, 9, 10, 13, 15, 16, 17, 18, 19, 20 };
	byte cellGroup = 0;
	byte enemyCount = 0;
	byte currentLevel = 2;
	short offsetX = 0;
	short offsetY = 0;
	short viewWidth = 0;
	short viewHeight = 0;
	short cameraY2 = 0;
	int score = 0;
	int[] highScores = new int[8];
	boolean hasBonus = false;
	private Midlet midlet = null;
	public int keyAction;
	private Image sloganImage = null;
	private Image logoImage = null;
	private Image successImage = null;
	private Image boxImage = null;
	private Image loaderImage = null;
	private int introX = 0;
	public int frameCounter = 0;
	public boolean showLoadBar = true;
	private static Image barImage = Image
			.createImage(180, 12);

	protected void keyPressed(int keyCode) {
		this.keyAction = mapKeyCode(keyCode);
		// During play (any state above 7) this key pauses into menu state 2. The current state is
		// kept in pendingState so the pause menu can return to it.
		if ((this.menuState > 7) && (this.keyAction == -21)) {
			stopMusic();
			this.inMenu = false;
			this.pendingState = this.menuState;
			if (this.pendingState == 13) {
				this.savedSelection = this.drawState;
			}
			// 100 is also the value keyReleased sets, so it counts as no key. Setting it here
			// keeps this press from also acting in state 2 below.
			this.keyAction = 100;
			setState(2);
		}
		switch (this.menuState) {
		case -3:
			markStartTime();
			this.menuState = -2;
			return;
		case -2:
			this.menuState = -1;
			return;
		case 13:
			if (this.keyAction == 49) {
				this.actionPressed = true;
				return;
			}
			if (this.keyAction == 51) {
				this.aboutRequested = true;
				return;
			}
			break;
		case 16:
			if ((this.keyAction == -22) || (this.keyAction == 8)) {
				this.confirmPressed = true;
				return;
			}
			break;
		case 17:
			if ((this.keyAction != -22) && (this.keyAction != 8))
				break;
			// Inserts the score at the first entry it beats. Entries from the second-to-last down
			// to that slot each move one place down, and the last entry is dropped. Each is
			// written to storage before the array changes. Example: 8500 into 10000, 9000, 8000, …
			// lands at index 2, and the old 3000 falls off.
			for (int i = 0; i < this.highScores.length; i++) {
				if (this.score > this.highScores[i]) {
					for (int k = this.highScores.length - 2; k >= i; k--) {
						writeHiScore(this.highScores[k], k + 1);
						this.highScores[(k + 1)] = this.highScores[k];
					}
					this.highScores[i] = this.score;
					writeHiScore(this.highScores[i], i);
					if (this.animState[19] == 1) {
						setState(18);
						// This break leaves only the search loop, so music 9 still plays. A score
						// that beats no entry changes no state.
						break;
					}

					setState(19);

					break;
				}
			}

			playMusic(9);
			break;
		case 19:
			if ((this.keyAction == 2) || (this.keyAction == 5)) {
				this.keyHeld[0] = !this.keyHeld[0];
				playMusic(1);
				this.needsRedraw = true;
			}
			if ((this.keyAction == -22) || (this.keyAction == 8)) {
				if (this.keyHeld[0]) {
					this.bombs = 3;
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
			if (this.keyAction == 1) {
				playMusic(5);
				this.needsRedraw = true;
				// Option 3 has only two rows, so drawState wraps within 0..1.
				if (--this.drawState < 0) {
					this.drawState = 1;
					return;
				}
				break;
			}
			if (this.keyAction == 6) {
				playMusic(5);
				this.needsRedraw = true;
				if (++this.drawState > 1) {
					this.drawState = 0;
					return;
				}
				break;
			}
			if ((this.keyAction != 2) && (this.keyAction != 5)) {
				if ((this.keyAction != -22) && (this.keyAction != 8)) {
					if ((this.keyAction != -21) && (this.keyAction != 8))
						break;
					setState(2);
					playMusic(9);
					return;
				}
				this.needsRedraw = true;
				if (this.drawState == 1) {
					// Row 1 resets only while soundOn[1] is false. Otherwise state 5 opens with
					// resultCode 3, and the confirm key there comes straight back to state 3.
					if (!this.soundOn[1]) {
						// reset the high score table and the saved progress
						for (int i = 0; i < 8; i++) {
							this.highScores[i] = 10000 - 1000 * i;
							writeHiScore(this.highScores[i], i);
						}
						this.bombs = 3;
						this.score = 0;
						this.cellGroup = 0;
						this.level = 1;
						this.settings[7] = this.level;
						for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
							this.animState[i] = 2;
						}
						writeHiScoreFlag((byte) 0, 0);
						for (int i = 1; i < 6; i++) {
							writeHiScoreFlag((byte) 2, i);
						}
						this.soundOn[this.drawState] = !this.soundOn[this.drawState];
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
			// In game, row 1 cannot be toggled.
			if ((this.inMenu) || (this.drawState != 1)) {
				this.soundOn[this.drawState] = !this.soundOn[this.drawState];
			}
			switch (this.drawState) {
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
			if (this.keyAction == 2) {
				playMusic(5);
				this.needsRedraw = true;
				if (--this.drawState < 0)
					this.drawState = 5;
			} else if (this.keyAction == 5) {
				playMusic(5);
				this.needsRedraw = true;
				if (++this.drawState > 5) {
					this.drawState = 0;
				}
			}
			if ((this.keyAction != -21) && (this.keyAction != 8))
				break;
			setState(2);
			playMusic(9);
			return;
		case 1:
			if (this.keyAction == -21) {
				this.pendingState = 1;
				setState(2);
				return;
			}
			if ((this.keyAction != -22) && (this.keyAction != 8))
				break;
			// Cells of earlier groups are marked 1, and cells past the current group's limit are
			// cleared to 0. Cells inside the current group keep their state. Example: with
			// cellGroup 2, cells 0..8 become 1, cell 9 is kept, and cells 10..19 become 0.
			if (this.cellGroup > 0) {
				for (int i = 0; i < this.cellLimits[(this.cellGroup - 1)]; i++) {
					this.animState[i] = 1;
				}
			}
			for (int i = this.cellLimits[this.cellGroup]; i < this.animState.length; i++)
				this.animState[i] = 0;
			setState(8);
			return;
		case 5:
			if ((this.keyAction == -21) || (this.keyAction == 8)) {
				if (this.resultCode == 3) {
					this.menuState = 3;
					this.resultCode = -4;
				} else {
					setState(2);
				}
				playMusic(9);
				return;
			}
			break;
		case 6:
			if ((this.keyAction == -21) || (this.keyAction == 8)) {
				setState(2);
				playMusic(9);
				return;
			}
			break;
		case 2:
			if (this.keyAction == -21) {
				// With a saved game shown, the first press of this key only switches to the plain
				// menu.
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
				// Resumes the paused state. State 13 gets back its menu row, and states 9..12 are
				// flagged for a full redraw.
				if (this.pendingState == 13) {
					this.needsRepaint = true;
					this.drawState = this.savedSelection;
					this.menuState = this.pendingState;
				} else if ((9 <= this.pendingState) && (this.pendingState <= 12)) {
					this.needsRedraw = true;
					this.menuState = this.pendingState;
				} else {
					this.menuState = this.pendingState;
				}
				switch (this.menuState) {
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
			if (this.keyAction == 1) {
				// With a saved game the choice is between two rows (continue or new game).
				// Otherwise drawState cycles through the six menu rows 0..5.
				if (this.hasSavedGame) {
					if (--this.menuSelection < 0) {
						this.menuSelection = 1;
					}
				} else if (--this.drawState < 0)
					this.drawState = 5;
			} else if (this.keyAction == 6) {
				if (this.hasSavedGame) {
					if (++this.menuSelection > 1)
						this.menuSelection = 0;
				} else if (++this.drawState > 5) {
					this.drawState = 0;
				}
			}
			if ((this.keyAction != -22) && (this.keyAction != 8))
				break;
			playMusic(9);
			if (this.hasSavedGame) {
				switch (this.menuSelection) {
				case 1:
					// start a new game instead of continuing the saved one
					this.bombs = 3;
					this.score = 0;
					this.level = 1;
					this.settings[7] = this.level;
					// Storage flags: 0 is the cell group, 1..5 are cell states, 6 is sound, 7 is
					// level. A new game writes group 0 and state 2 for cells 1..5.
					writeHiScoreFlag(this.settings[7], 7);
					this.cellGroup = 0;
					for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
						this.animState[i] = 2;
					}
					writeHiScoreFlag((byte) 0, 0);
					for (int i = 1; i < 6; i++) {
						writeHiScoreFlag((byte) 2, i);
					}
					for (int i = 0; i < this.cellLimits[this.cellGroup]; i++) {
						this.animState[i] = 2;
					}
					break;
				}
				if (this.cellGroup > 0) {
					for (int i = 0; i < this.cellLimits[(this.cellGroup - 1)]; i++) {
						this.animState[i] = 1;
					}
				}

				for (int i = this.cellLimits[this.cellGroup]; i < this.animState.length; i++) {
					this.animState[i] = 0;
				}

				this.hasSavedGame = false;
				setState(8);

				return;
			}

			switch (this.drawState) {
			case 0:
				if (this.inMenu) {
					// needsRepaint here means stored progress exists, so the first press asks
					// continue or new game instead of starting.
					if (this.needsRepaint) {
						this.needsRepaint = false;
						this.hasSavedGame = true;
						repaint();
						return;
					}

					if (this.cellGroup > 0) {
						for (int i = 0; i < this.cellLimits[(this.cellGroup - 1)]; i++) {
							this.animState[i] = 1;
						}
					}

					for (int i = this.cellLimits[this.cellGroup]; i < this.animState.length; i++) {
						this.animState[i] = 0;
					}

					setState(8);
					return;
				}

				this.inMenu = true;
				this.menuState = this.pendingState;
				if (this.menuState == 13) {
					this.needsRepaint = true;
					this.drawState = this.savedSelection;
				} else if ((9 <= this.menuState) && (this.menuState <= 12)) {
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
				// From the main menu this row saves the sound flag and exits. In game it returns
				// to the top of the main menu.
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
				this.menuState = 2;
				this.drawState = 0;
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
		// Only runs once loading is done (state 1 and above). A hidden game in state 13 is moved
		// to the pause menu so it does not keep running unseen.
		if ((this.visible) && (this.menuState >= 1)) {
			stopMusic();
			if (this.menuState == 13) {
				this.savedSelection = (byte) this.drawState;
				this.inMenu = false;
				this.pendingState = this.menuState;
				setState(2);
			}
			this.visible = false;
		}
	}

	protected void showNotify() {
		if ((!this.visible) && (this.menuState >= 1)) {
			playMusic(this.lastMusicTrack);
			this.visible = true;
		}
	}

	public void quit() {
		this.midlet.destroyApp(false);
		((MIDlet) this.midlet).notifyDestroyed();
	}

	public void loadScores() {
		// frameCounter is the width in pixels of the red loading bar. The bar's outline is 89
		// wide, so 88 fills it.
		this.frameCounter = 60;
		repaint();
		try {
			RecordStore dat;
			int recordSize;
			// A store with fewer than 16 records is treated as not yet seeded. Records 1..8 hold
			// scores as decimal text, and records 9..16 hold one-byte flags.
			if ((recordSize = (dat = RecordStore.openRecordStore("HiScore", true)).getNumRecords()) < 16) {
				// first run: seed the default high scores and settings flags
				byte[][] defaultFlags = { { 0 }, { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 1 }, { 1 } };
				int[] defaultScores = { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000 };

				for (int i = recordSize; i < 8; ++i) {
					byte[] bytes = Integer.toString(defaultScores[i]).getBytes();
					dat.addRecord(bytes, 0, bytes.length);
					dat.getNumRecords();
				}

				for (int i = 8; i < 16; ++i) {
					dat.addRecord(defaultFlags[i - 8], 0, defaultFlags[i - 8].length);
					dat.getNumRecords();
				}
			} else {
				// A store that is already full marks that saved progress exists.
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

		// Copies flags 1.. into the cells of the current group only. Those cells run from the
		// previous group's limit up to this group's limit. Example: group 0 fills cells 0..4 from
		// flags 1..5, and group 2 fills only cell 9 from flag 1. No group spans more than five
		// cells, so flags 6 and 7 are never read here.
		for (i = 0; i
				+ (this.cellGroup == 0 ? 0 : this.cellLimits[(this.cellGroup - 1)]) < this.cellLimits[this.cellGroup]; ++i) {
			this.animState[i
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
		this.menuState = -3;
		for (;;) {
			if (this.menuState == -3)
				if (this.introX <= 298) {
					this.introX += 18;
					repaint();
					delay(10);
				} else {
					markStartTime();
					this.menuState = -2;
				}
			if (this.menuState == -2) {
				repaint();
				if (getElapsedTime() >= 1500L) {
					if (this.successImage != null) {
						this.successImage = null;
					}
					// The splash image is dropped before loading so its memory can be reclaimed.
					System.gc();
					this.menuState = -1;
				}
			}
			if (this.menuState == -1) {
				repaint();
				onReset();
				loadScores();
				delay(100);
				setState(1);
			}
			i++;
			// A repaint is asked for every second 40 ms tick, and only when the last paint has
			// finished. This keeps repaints from piling up.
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
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 176, 208);
		if ((this.introX >= 110) && (this.introX <= 298)) {
			if (this.introX == 298) {
				this.introX += 2;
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
		// Clipping to introX is what makes the slogan appear left to right.
		graphics.setClip(0, 0, this.introX, this.sloganImage.getHeight());
		graphics.drawImage(this.sloganImage, 0, 0, 20);
	}

	private void drawLoading(Graphics graphics) {
		graphics.setColor(16777215);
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
			graphics.setColor(16711680);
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
		// Cleared while painting so the run loop does not queue another repaint.
		this.idle = false;

		switch (this.menuState) {
		case -1:
			drawLoading(graphics);
			break;
		case -2:
			graphics.setColor(16777215);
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

		// Game screens are drawn into the 180x204 buffer first and then copied to the screen at
		// the view offset.
		if (this.menuState > 0) {
			renderScreen(this.bufferGraphics2);
			graphics.drawImage(this.buffer, this.offsetX,
					this.offsetY, 4 | 16);
		}

		this.idle = true;
	}
}
