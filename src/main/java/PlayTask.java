import java.util.TimerTask;

/**
 * Timer task that calls requestRedraw on the swimming view (GameView).
 */
class PlayTask extends TimerTask {
	GameView screen;

	public PlayTask(GameView canvas) {
		screen = canvas;
	}

	public void run() {
		screen.requestRedraw();
	}
}
