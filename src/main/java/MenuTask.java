import java.util.TimerTask;

/**
 * Timer task that calls tick on the menu screen.
 */
class MenuTask extends TimerTask {
	private MenuCanvas screen;

	public MenuTask(MenuCanvas canvas) {
		screen = canvas;
	}

	public void run() {
		screen.tick();
	}
}
