import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Title entry 3. Its event's own play is not part of this code: the screen holds the state that
 * GameMIDlet.pauseApp reads and writes, and its right soft key goes back to the title menu.
 */
class WorldCanvas extends FullCanvas {
	Display display;
	int gameState;
	int subState;
	boolean paused;
	int keyState;
	int lastKeyState;

	public WorldCanvas(Display display) {
		this.display = display;
	}

	// Nothing else makes this screen current, so init does.
	public void init() {
		display.setCurrent(this);
	}

	// No play runs on this screen, so there is nothing to stop.
	public void pauseGame() {
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(16777215);
		g.drawString("返回", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void keyPressed(int keyCode) {
		if (keyCode == -7) {
			GameMIDlet.instance.resetCanvas();
		}
	}
}
