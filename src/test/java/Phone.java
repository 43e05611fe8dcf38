import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts the MIDlet in this JVM in MicroEmulator's Headless phone (240x320, record
 * stores in memory) and presses keys on the live screen. Surefire gives each test class a JVM of
 * its own, so every class starts from a first launch.
 */
class Phone {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** The title states seen from launch to the menu, and record 1 of firstGameData at launch. */
	static StringBuilder startStates = new StringBuilder();
	static byte[] launchFlags;

	static synchronized void start() throws Exception {
		if (launchFlags != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Thread phone = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory",
				"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" }));
		phone.setDaemon(true);
		phone.start();
		waitFor(() -> screen() instanceof MainCanvas, 20000);
		RecordStore rs = RecordStore.openRecordStore("firstGameData", false);
		launchFlags = rs.getRecord(1);
		rs.closeRecordStore();
		int last = 99;
		long end = System.currentTimeMillis() + 20000;
		while (last != 1 && System.currentTimeMillis() < end) {
			int state = GameMIDlet.canvas.state;
			if (state != last) {
				startStates.append(state).append(' ');
				last = state;
			}
			Thread.sleep(10);
		}
	}

	static Displayable screen() {
		return GameMIDlet.display == null ? null : GameMIDlet.display.getCurrent();
	}

	/** Holds the key for 150 ms, longer than one frame of any screen, as a thumb would. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			key("keyPressed", key);
			Thread.sleep(150);
			key("keyReleased", key);
			Thread.sleep(100);
		}
	}

	/** Sends keyPressed or keyReleased to the live screen, as the phone's key thread does. */
	static void key(String event, int key) throws Exception {
		Displayable live = screen();
		java.lang.reflect.Method method = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(event, int.class);
		method.setAccessible(true);
		method.invoke(live, key);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting on " + screen());
			}
			Thread.sleep(20);
		}
	}

	/** Opens title entry n from the title menu: right key n times from entry 0, then fire. */
	static void openEntry(int n) throws Exception {
		waitFor(() -> screen() instanceof MainCanvas && GameMIDlet.canvas.state == 1, 20000);
		while (GameMIDlet.canvas.menuIndex != n) {
			press(RIGHT);
		}
		press(FIRE);
	}
}
