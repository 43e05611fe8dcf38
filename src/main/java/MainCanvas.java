/*
 * Full-screen startup canvas that runs three splash screens and then a four-item game menu on its
 * own thread, drawing each frame into a 240x240 off-screen image that paint centres on the
 * display. Key events set bits in keyState on the event thread; the loop thread reads them through
 * consumeKey, and these three methods are synchronized on the canvas. The state byte steps from -2
 * to -1 to 0 to 1 as each splash ends. When the menu stores a choice in selectedOption, the loop
 * stops and dispatchScreen opens that game; the exit key destroys the MIDlet instead.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Target milliseconds per frame, about 24 frames per second.
	 */
	int frameDelay = 41;
	/**
	 * Frames counted in the last window longer than one second; only run writes it.
	 */
	long fps;
	int screenWidth;
	int screenHeight;
	/**
	 * Margins that centre the 240x240 buffer; a 320-pixel-wide screen gives (320 - 240) / 2 = 40,
	 * and screens 240 or smaller keep 0.
	 */
	int offsetX;
	int offsetY;
	boolean running = true;
	Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	int titleHeight = menuFont.getHeight();
	int titleWidth = Font.getDefaultFont().stringWidth("日");
	Image bufferImage = Image.createImage(240, 240);
	Graphics bufferGraphics = bufferImage.getGraphics();
	Image[] titleImages = new Image[11];
	/**
	 * -2 and -1 are the two image splashes, 0 the logo animation and 1 the menu; resetCanvas
	 * starts at 1.
	 */
	byte state = -2;
	Image sinaImage;
	Image cmccImage;
	Image[] logoImages = new Image[4];
	Image crImage;
	int menuIndex = 0;
	short frameCounter = 0;
	/**
	 * Stays -1 until a menu item is chosen; run stops looping at any value of 0 or more.
	 */
	int selectedOption = -1;
	boolean exitRequested = false;
	/**
	 * One bit per key: 1 to 2048 for digits 0 to 9, pound and star, 4096 to 65536 for UP, LEFT,
	 * RIGHT, DOWN and FIRE, and 0x20000 and 0x40000 for key codes -6 and -7.
	 */
	int keyState;
	int lastKeyState;

	// Draws the (srcX, srcY) part of the image into a w x h clip at (x, y).
	void drawClipped(Image image, int x, int y, int srcX, int srcY, int w,
			int h) {
		// The clip limits the drawing to w x h, and the image is shifted so its pixel (srcX, srcY)
		// lands on (x, y).
		bufferGraphics.setClip(x, y, w, h);
		bufferGraphics.drawImage(image, x - srcX, y - srcY,
				Graphics.TOP | Graphics.LEFT);
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public synchronized void keyPressed(int keyCode) {
		// Codes -6 and -7 are checked before digits and game actions; a code matching none of them
		// leaves keyState unchanged.
		if (keyCode == -6) {
			keyState |= 0x20000;
		} else if (keyCode == -7) {
			keyState |= 0x40000;
		} else {
			switch (keyCode) {
			case Canvas.KEY_NUM0:
				keyState |= 1;
				break;
			case Canvas.KEY_NUM1:
				keyState |= 2;
				break;
			case Canvas.KEY_NUM2:
				keyState |= 4;
				break;
			case Canvas.KEY_NUM3:
				keyState |= 8;
				break;
			case Canvas.KEY_NUM4:
				keyState |= 16;
				break;
			case Canvas.KEY_NUM5:
				keyState |= 32;
				break;
			case Canvas.KEY_NUM6:
				keyState |= 64;
				break;
			case Canvas.KEY_NUM7:
				keyState |= 128;
				break;
			case Canvas.KEY_NUM8:
				keyState |= 256;
				break;
			case Canvas.KEY_NUM9:
				keyState |= 512;
				break;
			case Canvas.KEY_POUND:
				keyState |= 1024;
				break;
			case Canvas.KEY_STAR:
				keyState |= 2048;
				break;
			default:
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					keyState |= 4096;
					break;
				case Canvas.LEFT:
					keyState |= 8192;
					break;
				case Canvas.RIGHT:
					keyState |= 16384;
					break;
				case Canvas.DOWN:
					keyState |= 32768;
					break;
				case Canvas.FIRE:
					keyState |= 65536;
					break;
				}
				break;
			}
		}
	}

	public synchronized void keyReleased(int keyCode) {
		// Clears the same bit keyPressed set, so keyState holds only keys still down.
		if (keyCode == -6) {
			keyState &= ~0x20000;
		} else if (keyCode == -7) {
			keyState &= ~0x40000;
		} else {
			switch (keyCode) {
			case Canvas.KEY_NUM0:
				keyState &= ~1;
				break;
			case Canvas.KEY_NUM1:
				keyState &= ~2;
				break;
			case Canvas.KEY_NUM2:
				keyState &= ~4;
				break;
			case Canvas.KEY_NUM3:
				keyState &= ~8;
				break;
			case Canvas.KEY_NUM4:
				keyState &= ~0x10;
				break;
			case Canvas.KEY_NUM5:
				keyState &= ~0x20;
				break;
			case Canvas.KEY_NUM6:
				keyState &= ~0x40;
				break;
			case Canvas.KEY_NUM7:
				keyState &= ~0x80;
				break;
			case Canvas.KEY_NUM8:
				keyState &= ~0x100;
				break;
			case Canvas.KEY_NUM9:
				keyState &= ~0x200;
				break;
			case Canvas.KEY_POUND:
				keyState &= ~0x400;
				break;
			case Canvas.KEY_STAR:
				keyState &= ~0x800;
				break;
			default:
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					keyState &= ~0x1000;
					break;
				case Canvas.LEFT:
					keyState &= ~0x2000;
					break;
				case Canvas.RIGHT:
					keyState &= ~0x4000;
					break;
				case Canvas.DOWN:
					keyState &= ~0x8000;
					break;
				case Canvas.FIRE:
					keyState &= ~0x10000;
					break;
				}
				break;
			}
		}
	}

	// Returns true once for a pressed key in the mask and clears its bits.
	public synchronized boolean consumeKey(int flag) {
		// All bits of the mask are cleared, so holding a key reports it only once until it is
		// pressed again.
		if (lastKeyState != keyState && (keyState & flag) != 0) {
			keyState &= (~flag);
			return true;
		}
		return false;
	}

	/**
	 * Called once per loop by run before repaint; it draws the current state into the buffer and
	 * moves to the next state when its time is up.
	 */
	void updateFrame() {
		switch (state) {
		case -2:
			bufferGraphics.setClip(0, 0, 240, 320);
			bufferGraphics.setColor(16777215);
			bufferGraphics.fillRect(0, 0, 240, 320);
			frameCounter++;
			// Subtraction binds tighter than the shift, so an image 100 wide lands at (240 - 100)
			// >> 1 = 70.
			bufferGraphics.drawImage(cmccImage,
					240 - cmccImage.getWidth() >> 1, 240
							- cmccImage.getHeight() >> 1, Graphics.TOP
							| Graphics.LEFT);
			// After 51 frames of 41 ms, about 2.1 seconds, the image is dropped and memory
			// collected before the next splash.
			if (frameCounter > 50) {
				cmccImage = null;
				System.gc();
				state = -1;
				frameCounter = 0;
			}
			break;
		case -1:
			bufferGraphics.setClip(0, 0, 240, 320);
			bufferGraphics.setColor(16777215);
			bufferGraphics.fillRect(0, 0, 240, 320);
			frameCounter++;
			bufferGraphics.drawImage(sinaImage,
					240 - sinaImage.getWidth() >> 1, 240
							- sinaImage.getHeight() >> 1, Graphics.TOP
							| Graphics.LEFT);
			if (frameCounter > 50) {
				sinaImage = null;
				System.gc();
				state = 0;
				frameCounter = 0;
			}
			break;
		case 0:
			bufferGraphics.setClip(0, 0, 240, 320);
			bufferGraphics.setColor(16777215);
			bufferGraphics.fillRect(0, 0, 240, 320);
			try {
				// Integer division steps the logo: frames 0 to 2 show image 0, 3 to 5 image 1, 6
				// to 8 image 2, and 9 on image 3.
				if (frameCounter <= 9) {
					bufferGraphics.drawImage(
							logoImages[frameCounter / 3],
							240 - logoImages[frameCounter / 3].getWidth() >> 1,
							240 - logoImages[frameCounter / 3].getHeight() >> 1,
							Graphics.TOP | Graphics.LEFT);
				} else {
					bufferGraphics.drawImage(logoImages[3],
							240 - logoImages[3].getWidth() >> 1, 240
									- logoImages[3].getHeight() >> 1,
							Graphics.TOP | Graphics.LEFT);
				}
				frameCounter++;
			} catch (Exception ex) {
			}
			// keyState is cleared so keys pressed during the splashes do not act on the menu.
			if (frameCounter > 50) {
				state = 1;
				keyState = 0;
			}
			break;
		case 1:
			bufferGraphics.setFont(menuFont);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 240, 240);
			bufferGraphics.setColor(65280);
			bufferGraphics.setColor(16777215);
			bufferGraphics.drawString("开始", 0, 208, Graphics.TOP
					| Graphics.LEFT);
			bufferGraphics.drawString("退出",
					240 - menuFont.stringWidth("退出"), 208, Graphics.TOP
							| Graphics.LEFT);

			int y = (240 - titleHeight * 4) / 2 - (titleHeight >> 1);
			int options = 3;
			// Wraps the index within 0 to 3: moving left from 0 gives 3, and moving right from 3
			// gives 0.
			if (menuIndex > options) {
				menuIndex = 0;
			}
			if (menuIndex < 0) {
				menuIndex = options;
			}
			// With menuIndex 2, idx1 is 7 and idx2 is 3, so title images 5 to 8 and 1 to 4 pair
			// with the four items.
			int idx1 = 5 + menuIndex;
			int idx2 = 1 + menuIndex;

			bufferGraphics.drawImage(titleImages[0],
					240 - titleImages[0].getWidth() >> 1, 13, Graphics.TOP
							| Graphics.LEFT);
			bufferGraphics.drawImage(titleImages[idx1],
					240 - titleImages[idx1].getWidth() >> 1, 63, Graphics.TOP
							| Graphics.LEFT);
			bufferGraphics.drawImage(titleImages[idx2],
					240 - titleImages[idx2].getWidth() >> 1, 90, Graphics.TOP
							| Graphics.LEFT);
			// Image 9 is drawn at the same y as the item image, on top of it.
			bufferGraphics.drawImage(titleImages[9],
					240 - titleImages[9].getWidth() >> 1, 90, Graphics.TOP
							| Graphics.LEFT);

			frameCounter++;
			// The two hint images show for 10 frames and hide for 10, a blink of about 0.8
			// seconds.
			if (frameCounter / 10 % 2 == 0) {
				drawClipped(titleImages[10], 196, 133, 0, 0, 26, 24);
				// Draws the 53x24 part of image 10 that starts at x 27 into the box at (16, 133).
				drawClipped(titleImages[10], 16, 133, 27, 0, 53, 24);
			}
			bufferGraphics.drawImage(crImage,
					240 - crImage.getWidth() >> 1, 90
							+ titleImages[idx2].getHeight() + 5, Graphics.TOP
							| Graphics.LEFT);

			// left/4 and right/6 move, fire/5 or left soft key selects, right soft key exits
			if (consumeKey(8208)) {
				// The mask 8208 is 8192 (LEFT) plus 16 (NUM4); 16448 is 16384 (RIGHT) plus 64
				// (NUM6), and 65568 is 65536 (FIRE) plus 32 (NUM5).
				menuIndex--;
			} else if (consumeKey(16448)) {
				menuIndex++;
			} else if (consumeKey(65568) || consumeKey(131072)) {
				// menuIndex has already been wrapped into 0 to 3, so every choice sets
				// selectedOption.
				if (menuIndex == 0) {
					selectedOption = 0;
				} else if (menuIndex == 1) {
					selectedOption = 1;
				} else if (menuIndex == 2) {
					selectedOption = 2;
				} else if (menuIndex == 3) {
					selectedOption = 3;
				}
			} else if (consumeKey(262144)) {
				exitRequested = true;
			}
			break;
		}
	}

	void startSwimming() {
		// An existing swimming view is reused; the PlayTask runs once, 100 ms after scheduling,
		// and the view's own thread is started even if the display or timer setup threw.
		if (GameMIDlet.swimmingScreen == null) {
			GameMIDlet.swimmingScreen = new GameView();
		}
		try {
			Display.getDisplay(GameMIDlet.instance).setCurrent(
					GameMIDlet.swimmingScreen);
			GameMIDlet.swimmingTask = new PlayTask(GameMIDlet.swimmingScreen);
			GameMIDlet.swimmingTimer = new java.util.Timer();
			GameMIDlet.swimmingTimer.schedule(GameMIDlet.swimmingTask, 100L);
		} catch (Exception ex) {
		}
		new Thread(GameMIDlet.swimmingScreen).start();
	}

	public void startLongJump() {
		if (GameMIDlet.longJumpScreen == null) {
			GameMIDlet.longJumpScreen = new RaceCanvas();
		}
		try {
			Display.getDisplay(GameMIDlet.instance).setCurrent(
					GameMIDlet.longJumpScreen);
			GameMIDlet.longJumpTask = new LoadingTask(GameMIDlet.longJumpScreen);
			GameMIDlet.longJumpTimer = new java.util.Timer();
			GameMIDlet.longJumpTimer.schedule(GameMIDlet.longJumpTask, 100L);
		} catch (Exception ex) {
		}
		new Thread(GameMIDlet.longJumpScreen).start();
	}

	public void startWorldScreen() {
		// Builds and initialises the world screen only once, and sets no display, timer or thread
		// here.
		if (GameMIDlet.worldScreen == null) {
			GameMIDlet.worldScreen = new WorldCanvas(GameMIDlet.display);
			GameMIDlet.worldScreen.init();
		}
	}

	public void startHurdles() {
		if (GameMIDlet.hurdlesScreen == null) {
			GameMIDlet.hurdlesScreen = new GameScreen();
		}
		try {
			Display.getDisplay(GameMIDlet.instance).setCurrent(
					GameMIDlet.hurdlesScreen);
			GameMIDlet.hurdlesTask = new MenuTask(GameMIDlet.hurdlesScreen);
			GameMIDlet.hurdlesTimer = new java.util.Timer();
			GameMIDlet.hurdlesTimer.schedule(GameMIDlet.hurdlesTask, 100L);
		} catch (Exception ex) {
		}
		new Thread(GameMIDlet.hurdlesScreen).start();
	}

	public void dispatchScreen() {
		// Runs on the menu loop thread after the loop ends; selectedOption holds one value, so one
		// game starts.
		if (selectedOption == 0) {
			startSwimming();
		}
		if (selectedOption == 1) {
			startHurdles();
		}
		if (selectedOption == 2) {
			startLongJump();
		}
		if (selectedOption == 3) {
			startWorldScreen();
		}
	}

	public MainCanvas() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		int i = 0;

		try {
			// The catch sits outside the loops, so after a failed load every later image stays
			// null.
			for (i = 0; i < 11; i++) {
				titleImages[i] = Image.createImage("/tit" + i + ".png");
			}
			cmccImage = Image.createImage("/cmcc.png");
			sinaImage = Image.createImage("/sina.png");
			for (i = 0; i < 4; i++) {
				logoImages[i] = Image.createImage("/logo" + i + ".png");
			}
			crImage = Image.createImage("/cr.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (screenWidth > 240) {
			offsetX = (screenWidth - 240) / 2;
		}
		if (screenHeight > 240) {
			offsetY = (screenHeight - 240) / 2;
		}
	}

	public void paint(Graphics g) {
		// During the splashes the display is cleared to white so the area around the buffer
		// matches; in the menu the four margins are painted black.
		if (state == -2 || state == -1 || state == 0) {
			g.setColor(16777215);
			g.fillRect(0, 0, 240, 320);
		}
		g.drawImage(bufferImage, offsetX, offsetY, Graphics.TOP
				| Graphics.LEFT);
		if (state != -2 && state != -1 && state != 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, offsetY);
			g.fillRect(0, 0, offsetX, screenHeight);
			g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
			g.fillRect(0, screenHeight - offsetY, screenWidth,
					offsetY);
		}
	}

	public void run() {
		int frames = 0;
		long lastCheck = System.currentTimeMillis();
		while (!exitRequested) {
			long startTime = System.currentTimeMillis();
			updateFrame();
			repaint();
			serviceRepaints();
			// The frame that closes a window longer than one second is not counted in the new
			// total.
			if (System.currentTimeMillis() - lastCheck > 1000L) {
				fps = frames;
				frames = 0;
				lastCheck = System.currentTimeMillis();
			} else {
				frames++;
			}
			try {
				long elapsed = System.currentTimeMillis() - startTime;
				// A frame that took 15 ms sleeps 26 ms more; a frame over 41 ms goes on without
				// sleeping.
				if (elapsed <= frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				}
			} catch (Exception ex) {
			}
			if (selectedOption >= 0) {
				break;
			}
		}
		// Exit is checked before the choice, so the exit key closes the MIDlet through destroyApp
		// and notifyDestroyed.
		if (exitRequested) {
			GameMIDlet.instance.destroyApp(false);
			GameMIDlet.instance.notifyDestroyed();
		} else {
			dispatchScreen();
		}
	}
}
