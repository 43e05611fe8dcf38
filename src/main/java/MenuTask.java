import java.util.TimerTask;

/**
 * Timer task that calls markRedraw on the menu screen.
 */
class MenuTask extends TimerTask {
	private GameScreen screen;

	public MenuTask(GameScreen canvas) {
		screen = canvas;
	}

	public void run() {
		screen.markRedraw();
	}
}
