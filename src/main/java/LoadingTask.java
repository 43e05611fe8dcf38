import java.util.TimerTask;

/**
 * Timer task that calls requestFrame on the long jump screen (RaceCanvas) each time it runs.
 */
class LoadingTask extends TimerTask {
	private RaceCanvas screen;

	public LoadingTask(RaceCanvas canvas) {
		screen = canvas;
	}

	public void run() {
		screen.requestFrame();
	}
}
