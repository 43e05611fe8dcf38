import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Title entry 2, long jump (RaceCanvas), played with keys on the live screen. Attempts are moved
 * on by setting the jumper's position and flight; the screen does the rest. The first round is the
 * tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LongJumpTest {
	static final int BOARD = 118784;

	static RaceCanvas screen() {
		return GameMIDlet.longJumpScreen;
	}

	@BeforeClass
	public static void open() throws Exception {
		Phone.start();
		Phone.openEntry(2);
		at(1);
	}

	/** Waits until the screen shows the state with its transition and first frame over. */
	static void at(int state) throws Exception {
		Phone.waitFor(() -> screen().fState == state && screen().fTransitionTime == -6
				&& (screen().fSubState != 0 || state >= 20), 20000);
	}

	/** Start in the event menu: level card, pick, round card, then the jumps. */
	static void startCareer() throws Exception {
		at(1);
		while (screen().menuChoice != 0) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		intoTheRound();
	}

	/** From the level card through the pick and the round card into the jumps. */
	static void intoTheRound() throws Exception {
		at(3);
		Phone.press(Phone.FIRE);
		at(4);
		Phone.press(Phone.FIRE);
		at(5);
		Phone.press(Phone.FIRE);
	}

	/**
	 * One attempt: a tap starts the run-up, the jumper is moved up to take off before the board (or
	 * past it for a negative cm), 2 is held and let go, and the flight is set to land cm beyond the
	 * board.
	 */
	static void jump(int cm) throws Exception {
		RaceCanvas s = screen();
		Phone.waitFor(() -> s.fState == 7 && s.fSubState == 1 && s.fStateCount > 0, 20000);
		s.fStateCount = 20;
		Phone.waitFor(() -> s.fStateCount > 20, 5000);
		Phone.press('1');
		Phone.waitFor(() -> s.fSubState == 2, 5000);
		int takeOff = cm < 0 ? BOARD + 1000 : BOARD - 5000;
		Phone.waitFor(() -> {
			if (s.posX[1] < takeOff) {
				s.posX[1] = takeOff;
			}
			return s.posX[1] >= takeOff;
		}, 5000);
		Phone.key("keyPressed", '2');
		Phone.waitFor(() -> s.phase[1] >= 1, 5000);
		Thread.sleep(300);
		Phone.key("keyReleased", '2');
		land(cm);
	}

	/**
	 * Sets the flight to come down cm beyond the board (a foul for a negative cm), then ends it. The
	 * last frame in the air carries the jumper a metre on, nearly all of it below the ground.
	 */
	static void land(int cm) throws Exception {
		RaceCanvas s = screen();
		int tries = s.attempt;
		Phone.waitFor(() -> {
			if (s.phase[1] == 2 && cm >= 0) {
				s.speed[1] = 3840;
				s.posX[1] = BOARD + cm * 3840 / 100;
				s.vSpeed[1] = -1000;
				s.posY[1] = -1;
			}
			return s.phase[1] >= 3;
		}, 10000);
		assertEquals(cm < 0 ? 0 : cm, s.results[tries]);
		s.phase[1] = 38;
		Phone.waitFor(() -> s.fState != 7 || s.attempt != tries, 10000);
	}

	/** From the level card into a round, then the pause menu's second item: the event menu. */
	static void backToTheMenu() throws Exception {
		intoTheRound();
		Phone.waitFor(() -> screen().fState == 7 && screen().fSubState == 1, 20000);
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.SOFT_LEFT);
		at(1);
	}

	/** The final after a passed qualifying round: round card, opponents, then the jumps. */
	static void startFinal() throws Exception {
		at(5);
		assertFalse(screen().qualifying);
		Phone.press(Phone.FIRE);
		at(6);
		Phone.press(Phone.FIRE);
	}

	/** The final's three attempts, then the ranking and the medal screen, which fire leaves. */
	static void medalRound(int... cm) throws Exception {
		startFinal();
		round(cm);
		Phone.press(Phone.FIRE);
		at(9);
		Phone.press(Phone.FIRE);
		at(10);
		Phone.press(Phone.FIRE);
	}

	static short[] savedMedals() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("L_UserData", false);
		byte[] record = rs.getRecord(1);
		rs.closeRecordStore();
		short[] saved = new short[5];
		for (int i = 0; i < 5; i++) {
			saved[i] = (short) ((record[12 + 2 * i] & 0xff) + (record[13 + 2 * i] << 8 & 0xff00));
		}
		return saved;
	}

	/** A round of three attempts; the summary shows the best. */
	static void round(int... cm) throws Exception {
		Phone.waitFor(() -> screen().fState == 7, 20000);
		for (int c : cm) {
			jump(c);
		}
		at(8);
	}

	@Test
	public void e1_loadingBarThenTheEventMenu() throws Exception {
		assertEquals(100, screen().loadProgress);
		Phone.cycleMenu(() -> screen().menuChoice);
	}

	@Test
	public void e2_optionsTurnSoundOffAndGoBack() throws Exception {
		at(1);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		at(20);
		assertTrue(screen().soundOn);
		assertEquals(0, screen().optionChoice);
		Phone.press(Phone.FIRE);
		assertFalse(screen().soundOn);
		Phone.press(Phone.FIRE);
		assertTrue(screen().soundOn);
		Phone.press(Phone.DOWN, Phone.FIRE);
		at(1);
		assertEquals(1, screen().menuChoice);
	}

	@Test
	public void e3_helpHasTwoPagesAndFireGoesBack() throws Exception {
		at(1);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		at(21);
		assertNotNull(screen().titleImage);
		Phone.turnHelpPages(() -> screen().helpPage);
		Phone.press(Phone.FIRE);
		at(1);
		assertNull(screen().titleImage);
	}

	/** The first round stops at each hint until its key; the summary sets flag 2. */
	@Test
	public void e4_firstRoundIsTheTutorialAndSetsItsFlag() throws Exception {
		startCareer();
		RaceCanvas s = screen();
		Phone.waitFor(() -> s.fState == 7 && s.showStartHint, 20000);
		Thread.sleep(300);
		assertEquals("the run-up waits for a key", 1, s.fSubState);
		Phone.press('1');
		Phone.waitFor(() -> !s.tutorialPause, 5000);
		Phone.press('3');
		Phone.waitFor(() -> s.tutorialPause && s.posX[1] == 1000, 5000);
		Phone.press('1', '3', '1');
		Phone.waitFor(() -> !s.tutorialPause, 5000);
		Phone.waitFor(() -> {
			if (!s.tutorialPause && s.posX[1] < 115500) {
				s.posX[1] = 115500;
			}
			return s.tutorialPause;
		}, 5000);
		Thread.sleep(300);
		assertEquals("the board waits for the jump key", 0, s.phase[1]);
		Phone.key("keyPressed", '2');
		Phone.waitFor(() -> s.phase[1] >= 1, 5000);
		Thread.sleep(300);
		Phone.key("keyReleased", '2');
		land(600);
		jump(590);
		jump(-1);
		at(8);
		assertEquals(1, GameMIDlet.saveData[2]);
		Phone.press(Phone.FIRE);
		medalRound(640, -1, -1);
		assertEquals(2, s.fAwardMedal);
		at(3);
		assertArrayEquals(new short[] { 0, 0, 0, 1, 0 }, savedMedals());
		backToTheMenu();
		assertFalse("no hints once the flag is set", s.tutorialMode);
	}

	/** A take-off past the board is a foul, the best of three counts, the medal by distance. */
	@Test
	public void e5_foulsBestOfThreeAndMedalsByDistance() throws Exception {
		startCareer();
		RaceCanvas s = screen();
		round(-1, 650, 600);
		assertEquals(0, s.results[0]);
		assertEquals(650, s.results[3]);
		Phone.press(Phone.FIRE);
		medalRound(720, -1, 700);
		assertEquals(720, s.results[3]);
		assertEquals(0, s.fAwardMedal);
		at(3);
		assertEquals(0, s.level);
		assertArrayEquals(new short[] { 0, 1, 0, 1, 0 }, savedMedals());
		backToTheMenu();
	}

	@Test
	public void e6_aQualifyingRoundShortOfTheMarkEndsTheCareer() throws Exception {
		startCareer();
		RaceCanvas s = screen();
		round(500, 570, -1);
		Phone.press(Phone.FIRE);
		at(3);
		assertTrue(s.qualifying);
		assertArrayEquals(new short[] { 1, 0, 1, 0 }, s.medals);
		backToTheMenu();
	}

	@Test
	public void e7_enoughPointsLevelUpAndAreSaved() throws Exception {
		startCareer();
		RaceCanvas s = screen();
		round(600, -1, -1);
		Phone.press(Phone.FIRE);
		medalRound(720, -1, -1);
		at(11);
		assertEquals(1, s.level);
		assertArrayEquals(new short[] { 1, 2, 0, 1, 0 }, savedMedals());
		Phone.press(Phone.FIRE);
		backToTheMenu();
	}

	@Test
	public void e8_pauseContinuesOrGoesBackToTheMenu() throws Exception {
		startCareer();
		RaceCanvas s = screen();
		Phone.waitFor(() -> s.fState == 7 && s.fSubState == 1, 20000);
		Phone.pauseAndGoOn(() -> s.paused, () -> s.fStateCount);
		at(1);
	}

	/**
	 * Exit brings the title back; the event opens again with the career read back, and the
	 * pick offers only what the new level unlocks.
	 */
	@Test
	public void e9_exitToTheTitleAndTheCareerIsReadBack() throws Exception {
		at(1);
		Phone.exitAndReopen(2, () -> GameMIDlet.longJumpScreen == null);
		at(1);
		assertEquals(1, screen().level);
		assertArrayEquals(new short[] { 2, 0, 1, 0 }, screen().medals);
		Phone.press(Phone.FIRE);
		at(3);
		Phone.press(Phone.FIRE);
		at(4);
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals("level 1 unlocks two entrants", 1, screen().selectedCharacter);
	}
}
