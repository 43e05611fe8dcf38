/*
 * Application entry point holding static state shared by every screen: the display, the menu
 * canvas, saved progress values and the screen, timer and task for each of four games. The
 * constructor loads the saved record and starts the menu canvas on its own thread. MainCanvas
 * later fills the game fields, and resetCanvas releases them and brings back a fresh menu.
 * pauseApp and destroyApp pass lifecycle events to whichever game screens exist.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet {

	public static GameMIDlet instance;
	public static Display display;
	public static MainCanvas canvas;
	/**
	 * Four-byte copy of record 1 of the "firstGameData" store; setSaveFlag writes 1 into one byte
	 * and saves the whole array back.
	 */
	static byte[] saveData;
	public static int stage = 0;
	public static int score = 0;
	public static boolean firstRun = false;
	public static boolean tutorialShown = false;
	public static int pendingKey = -1;
	public static int coins = 0;
	public static boolean soundOn = true;
	public static boolean vibrateOn = true;
	/**
	 * Byte length of each image for loadImage; it must be filled before loadImage is called with
	 * that index.
	 */
	public static int[] imageSizes = null;
	public static RaceCanvas longJumpScreen;
	public static java.util.Timer longJumpTimer;
	public static LoadingTask longJumpTask;
	public static GameView swimmingScreen;
	public static java.util.Timer swimmingTimer;
	public static PlayTask swimmingTask;
	public static WorldCanvas worldScreen;
	public static GameScreen hurdlesScreen;
	public static java.util.Timer hurdlesTimer;
	public static MenuTask hurdlesTask;

	/**
	 * The saved data is read before the menu canvas exists, and a canvas is only built when the
	 * static field is still empty.
	 */
	public GameMIDlet() {
		loadSaveData();
		instance = this;
		display = Display.getDisplay(this);
		if (canvas == null) {
			canvas = new MainCanvas();
			new Thread(canvas).start();
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	/**
	 * Nothing is done here because the constructor already shows the menu canvas.
	 */
	public void startApp() {
	}

	public void pauseApp() {
		if (swimmingScreen != null) {
			swimmingScreen.hideNotify();
		}
		if (longJumpScreen != null) {
			longJumpScreen.hideNotify();
		}
		if (worldScreen != null) {
			worldScreen.repaint();
			// The world game is flagged paused only in gameState 6 outside sub-states 50, 51 and
			// 52.
			if (worldScreen.gameState == 6 && worldScreen.subState != 50
					&& worldScreen.subState != 51 && worldScreen.subState != 52) {
				worldScreen.paused = true;
			}
			worldScreen.pauseGame();
			// Clearing both key masks keeps a key held at the moment of pausing from acting as
			// still pressed on resume.
			worldScreen.keyState = 0;
			worldScreen.lastKeyState = 0;
		}
		if (hurdlesScreen != null) {
			hurdlesScreen.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (swimmingScreen != null) {
			try {
				// Any exception from stopping the player is ignored so shutdown goes on.
				swimmingScreen.currentPlayer.stop();
			} catch (Exception e) {
			}
		}
	}

	static void loadSaveData() {
		try {
			// A new store gets one record of four zero bytes, so byte 0 and byte 3 both read as
			// zero on the next start.
			RecordStore rs = RecordStore.openRecordStore("firstGameData", true);
			if (rs.getNumRecords() > 0) {
				saveData = rs.getRecord(1);
				// A zero in byte 0 restores the stage, score and first-run defaults, and a zero in
				// byte 3 restores the tutorial, key, coin, sound and vibration defaults.
				if (saveData[0] == 0) {
					stage = 1;
					score = 0;
					firstRun = true;
				}
				if (saveData[3] == 0) {
					tutorialShown = true;
					pendingKey = -1;
					coins = 0;
					soundOn = true;
					vibrateOn = true;
				}
			} else {
				saveData = new byte[4];
				rs.addRecord(saveData, 0, saveData.length);
				stage = 1;
				score = 0;
				firstRun = true;
				tutorialShown = true;
				pendingKey = -1;
				coins = 0;
				soundOn = true;
				vibrateOn = true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void setSaveFlag(int index) {
		try {
			RecordStore rs = RecordStore.openRecordStore("firstGameData", true);
			// Sets the flag in memory first, then overwrites record 1 with the whole array.
			saveData[index] = 1;
			rs.setRecord(1, saveData, 0, saveData.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void drawOutlinedCentered(Graphics g, String text, int x, int y,
			int color, int outlineColor) {
		// The outline is the text drawn four times, one pixel left, right, up and down, with the
		// real colour drawn last on top.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public void resetCanvas() {
		System.gc();
		try {
			if (swimmingScreen != null) {
				// Both the timer and its task are cancelled before the references are dropped, so
				// no scheduled run touches a released screen.
				swimmingTimer.cancel();
				swimmingTask.cancel();
				swimmingTimer = null;
				swimmingTask = null;
				swimmingScreen = null;
			}
			// Only one of the world, long jump and hurdles screens is released on each call, and the
			// world screen is checked first.
			if (worldScreen != null) {
				worldScreen = null;
			} else if (longJumpScreen != null) {
				longJumpTimer.cancel();
				longJumpTask.cancel();
				longJumpTimer = null;
				longJumpTask = null;
				longJumpScreen = null;
			} else if (hurdlesScreen != null) {
				hurdlesTimer.cancel();
				hurdlesTask.cancel();
				hurdlesTimer = null;
				hurdlesTask = null;
				hurdlesScreen = null;
			}
			System.gc();
			canvas = new MainCanvas();
			// State 1 is the menu, so the new canvas skips the three splash screens.
			canvas.state = 1;
			new Thread(canvas).start();
			Display.getDisplay(instance).setCurrent(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void drawOutlinedLeft(Graphics g, String text, int x, int y,
			int color, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static Image loadImage(InputStream input, int index) {
		try {
			// readFully blocks until exactly imageSizes[index] bytes are read; a short stream
			// throws, and the method then returns null.
			byte[] data = new byte[imageSizes[index]];
			new java.io.DataInputStream(input).readFully(data);
			Image img = Image.createImage(data, 0, data.length);
			data = null;
			System.gc();
			return img;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
