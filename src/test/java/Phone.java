import static org.junit.Assert.*;

import java.util.function.IntSupplier;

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

	/** An event menu of four entries: left from the first wraps to the last, right comes back. */
	static void cycleMenu(IntSupplier index) throws Exception {
		assertEquals(0, index.getAsInt());
		press(LEFT);
		assertEquals(3, index.getAsInt());
		press(RIGHT, RIGHT);
		assertEquals(1, index.getAsInt());
		press(LEFT);
		assertEquals(0, index.getAsInt());
	}

	/**
	 * Help of two pages: right turns to the second and stays there, left back to the first. Swimming's
	 * help paint clears the keys too, so a press landing between a frame and its paint may be lost:
	 * each turn gets three presses at most.
	 */
	static void turnHelpPages(IntSupplier page) throws Exception {
		assertEquals(0, page.getAsInt());
		for (int tries = 0; tries < 3 && page.getAsInt() != 1; tries++) {
			press(RIGHT);
		}
		press(RIGHT);
		assertEquals(1, page.getAsInt());
		for (int tries = 0; tries < 3 && page.getAsInt() != 0; tries++) {
			press(LEFT);
		}
		assertEquals(0, page.getAsInt());
	}

	/**
	 * In play: left soft pauses and the clock stands, left soft again goes on; the host's pause
	 * stops it too and right soft goes on; then the pause menu's second item leaves for the menu.
	 */
	static void pauseAndGoOn(Check paused, IntSupplier clock) throws Exception {
		press(SOFT_LEFT);
		assertTrue(paused.holds());
		assertStands(clock);
		press(SOFT_LEFT);
		assertFalse(paused.holds());
		GameMIDlet.instance.pauseApp();
		assertTrue("the host's pause stops play", paused.holds());
		assertStands(clock);
		goOn(paused);
		press(SOFT_LEFT, DOWN, SOFT_LEFT);
	}

	/**
	 * Right soft goes on after the host's pause. Swimming's paused paint clears the flag its soft
	 * keys set, so a press landing just before that paint is lost: three presses at most.
	 */
	static void goOn(Check paused) throws Exception {
		for (int tries = 0; tries < 3 && paused.holds(); tries++) {
			press(SOFT_RIGHT);
		}
		assertFalse(paused.holds());
	}

	/** The frame in progress may still count once; after it the clock stands. */
	static void assertStands(IntSupplier clock) throws Exception {
		Thread.sleep(300);
		int now = clock.getAsInt();
		Thread.sleep(500);
		assertEquals(now, clock.getAsInt());
	}

	/** Exit (the event menu's last entry) back to the title, which lets the event go, then in again. */
	static void exitAndReopen(int entry, Check released) throws Exception {
		press(LEFT, FIRE);
		waitFor(() -> screen() instanceof MainCanvas && GameMIDlet.canvas.state == 1, 20000);
		assertTrue(released.holds());
		openEntry(entry);
	}
}
