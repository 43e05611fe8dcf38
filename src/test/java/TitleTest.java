/*
 * Drives the game's title menu through simulated key presses on one emulated phone, checking
 * start-up states, menu wrap-around, the save-flag record store, each entry's round trip and host
 * pause. The phone starts once for the whole class, so each test inherits the screen the previous
 * one left. Name order fixes the sequence: t9 quits the MIDlet, so it has to run last.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu and its entries, played on the live screens; the quit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	@BeforeClass
	public static void launch() throws Exception {
		Phone.start();
	}

	static MainCanvas title() throws Exception {
		// Waits up to 20000 ms for the main canvas to be current in state 1, the state the
		// start-up record ends on.
		Phone.waitFor(() -> Phone.screen() instanceof MainCanvas && GameMIDlet.canvas.state == 1, 20000);
		return GameMIDlet.canvas;
	}

	@Test
	public void t1_startUpShowsThreeSplashesThenTheMenu() throws Exception {
		// The start-up states must run -2, -1, 0 and then 1.
		assertEquals("-2 -1 0 1 ", Phone.startStates.toString());
		assertNull("the splash images are released", title().cmccImage);
	}

	@Test
	public void t2_menuWrapsBothWays() throws Exception {
		MainCanvas title = title();
		assertEquals(0, title.menuIndex);
		Phone.press(Phone.LEFT);
		// LEFT from index 0 wraps to 3, so the menu holds four entries.
		assertEquals(3, title.menuIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(0, title.menuIndex);
		// '6' steps forward and '4' back: 0→1→2→3, then back to 2.
		Phone.press('6', '6', '6', '4');
		assertEquals(2, title.menuIndex);
		// From 2, two RIGHT presses pass 3 and wrap to 0.
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(0, title.menuIndex);
	}

	@Test
	public void t3_firstLaunchWritesZeroFlagsAndASetFlagIsReadBack() throws Exception {
		assertArrayEquals(new byte[4], Phone.launchFlags);
		GameMIDlet.setSaveFlag(3);
		// With saveData cleared, the expected bytes can only come from loadSaveData.
		GameMIDlet.saveData = null;
		GameMIDlet.loadSaveData();
		assertArrayEquals(new byte[] { 0, 0, 0, 1 }, GameMIDlet.saveData);
		// Passing false opens only an existing store, and exactly one record must remain.
		RecordStore rs = RecordStore.openRecordStore("firstGameData", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
	}

	/** Each entry opens its screen and its way out brings the title menu back, again and again. */
	@Test
	public void t4_eachEntryOpensAndComesBackToTheTitle() throws Exception {
		Phone.openEntry(0);
		Phone.waitFor(() -> Phone.screen() instanceof GameView && GameMIDlet.swimmingScreen.gameState == 1, 20000);
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertEquals(0, title().menuIndex);
		assertNull(GameMIDlet.swimmingScreen);

		Phone.openEntry(1);
		Phone.waitFor(() -> Phone.screen() instanceof GameScreen && GameMIDlet.hurdlesScreen.state == 1, 20000);
		Phone.press(Phone.LEFT, Phone.FIRE);
		title();
		assertNull(GameMIDlet.hurdlesScreen);

		Phone.openEntry(2);
		Phone.waitFor(() -> Phone.screen() instanceof RaceCanvas && GameMIDlet.longJumpScreen.fState == 1, 20000);
		Phone.press(Phone.LEFT, Phone.FIRE);
		title();
		assertNull(GameMIDlet.longJumpScreen);

		Phone.openEntry(3);
		Phone.waitFor(() -> Phone.screen() instanceof WorldCanvas, 5000);
		// Neither '5' nor the left soft key may leave the world screen.
		Phone.press('5', Phone.SOFT_LEFT);
		assertTrue("only the right soft key leaves", Phone.screen() instanceof WorldCanvas);
		Phone.press(Phone.SOFT_RIGHT);
		title();
		assertNull(GameMIDlet.worldScreen);

		// Leaves entry 0 open, which is why t5 starts with resetCanvas.
		Phone.openEntry(0);
		Phone.waitFor(() -> Phone.screen() instanceof GameView, 5000);
	}

	@Test
	public void t5_hostPauseReachesTheLiveScreen() throws Exception {
		GameMIDlet.instance.resetCanvas();
		Phone.openEntry(3);
		Phone.waitFor(() -> Phone.screen() instanceof WorldCanvas, 5000);
		WorldCanvas world = GameMIDlet.worldScreen;
		// Nonzero key states make the zero checks after pauseApp meaningful.
		world.keyState = 5;
		world.lastKeyState = 5;
		GameMIDlet.instance.pauseApp();
		assertEquals(0, world.keyState);
		assertEquals(0, world.lastKeyState);
		Phone.press(Phone.SOFT_RIGHT);
		title();
	}

	@Test
	public void t9_rightSoftQuits() throws Exception {
		MainCanvas title = title();
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(title.exitRequested);
		// Quitting succeeds once the emulator's current MIDlet is no longer this instance.
		Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance, 5000);
	}
}
