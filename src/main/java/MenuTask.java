import java.util.TimerTask;

/**
 * Timer task that calls markRedraw on the hurdles screen (GameScreen).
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
