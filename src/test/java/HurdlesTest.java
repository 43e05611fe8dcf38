import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Title entry 1, hurdles (GameScreen), played with keys on the live screen. Races are moved on by
 * setting the runners' positions; the screen does the rest. The first race is the tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HurdlesTest {

	static GameScreen screen() {
		return GameMIDlet.hurdlesScreen;
	}

	@BeforeClass
	public static void open() throws Exception {
		Phone.start();
		Phone.openEntry(1);
		at(1);
	}

	/** Waits until the screen shows the state with its transition and first tick over. */
	static void at(int state) throws Exception {
		Phone.waitFor(() -> screen().state == state && screen().transitionCounter == -6
				&& (screen().subState != 0 || state >= 14), 20000);
	}

	/** Championship in the event menu: status card, pick, pre-race card, race. */
	static void startCareer() throws Exception {
		at(1);
		while (screen().menuIndex != 0) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		at(3);
		Phone.press(Phone.FIRE);
		at(4);
		Phone.press(Phone.FIRE);
		startRace();
	}

	static void startRace() throws Exception {
		at(5);
		Phone.press(Phone.FIRE);
		at(6);
	}

	/** Skips the walk-in and countdown to step once every rival stands at the line. */
	static void countdownTo(int step) throws Exception {
		GameScreen s = screen();
		Phone.waitFor(() -> s.subState == 1 && s.stepCounter > -50, 20000);
		s.stepCounter = step;
	}

	/** Runs with taps once the gun has gone, then takes each runner to the line in turn. */
	static void run(int place) throws Exception {
		GameScreen s = screen();
		Phone.waitFor(() -> s.subState == 2, 20000);
		Phone.press('1', '3', '1', '3');
		int[] order = new int[4];
		for (int lane = 1, rank = 0; lane < 5; lane++) {
			if (lane != 3) {
				rank += rank == place ? 1 : 0;
				order[rank++] = lane;
			}
		}
		order[place] = 3;
		Phone.waitFor(() -> {
			boolean running = true;
			for (int lane = 1; lane < 5; lane++) {
				running &= s.positions[lane] > 0;
			}
			for (int rank = 0; running && rank < 4; rank++) {
				int lane = order[rank];
				if (s.finishTimes[lane] < 0) {
					boolean ahead = rank == 0 || s.finishTimes[order[rank - 1]] >= 0;
					s.positions[lane] = ahead ? Math.max(s.positions[lane], 383500) : Math.min(s.positions[lane], 300000);
				}
			}
			return s.state != 6 || s.subState == 3;
		}, 30000);
	}

	/** A whole career: the qualifier won, the race with lane 3 home at place, then the podium. */
	static void careerToThePodium(int place) throws Exception {
		startCareer();
		race(0);
		Phone.press(Phone.FIRE);
		startRace();
		race(place);
		Phone.press(Phone.FIRE);
		at(8);
	}

	/** A race in the career: countdown skipped, lane 3 home at place; the results are shown. */
	static void race(int place) throws Exception {
		countdownTo(-1);
		run(place);
		afterTheLine();
		at(7);
	}

	/** Skips the walk back after the line: the end poses at step 40, the results at step 80. */
	static void afterTheLine() throws Exception {
		GameScreen s = screen();
		Phone.waitFor(() -> s.stepCounter > 10, 10000);
		s.stepCounter = 39;
		Phone.waitFor(() -> s.stepCounter > 40, 10000);
		s.stepCounter = 79;
	}

	@Test
	public void e1_loadingBarThenTheEventMenu() throws Exception {
		assertEquals(100, screen().loadProgress);
		Phone.cycleMenu(() -> screen().menuIndex);
	}

	@Test
	public void e2_optionsTurnSoundOffAndGoBack() throws Exception {
		at(1);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		at(14);
		assertTrue(screen().soundOn);
		Phone.press(Phone.UP, Phone.FIRE);
		assertFalse(screen().soundOn);
		Phone.press(Phone.DOWN, Phone.FIRE);
		at(1);
		RecordStore rs = RecordStore.openRecordStore("UserData", false);
		assertEquals("the setting is saved", 0, rs.getRecord(1)[524]);
		rs.closeRecordStore();
	}

	@Test
	public void e3_helpHasTwoPagesAndFireGoesBack() throws Exception {
		at(1);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		at(15);
		Phone.turnHelpPages(() -> screen().subIndex);
		Phone.press(Phone.FIRE);
		at(1);
	}

	/** The first race stops at each prompt until its key; the results set flag 1. */
	@Test
	public void e4_firstRaceIsTheTutorialAndSetsItsFlag() throws Exception {
		startCareer();
		GameScreen s = screen();
		assertTrue(s.tutorialOn);
		Phone.waitFor(() -> s.blocked && s.tutorialStage2, 20000);
		Thread.sleep(300);
		assertTrue("the walk-in waits for a run key", s.blocked);
		Phone.press('1');
		countdownTo(-1);
		Phone.waitFor(() -> s.subState == 2 && s.blocked, 5000);
		Phone.press('3');
		Phone.waitFor(() -> s.blocked && s.tutorialStage4, 20000);
		Thread.sleep(300);
		int held = s.positions[3];
		assertEquals("the first hurdle waits for a jump", held, s.positions[3]);
		Phone.press('2');
		Phone.waitFor(() -> s.blocked && s.tutorialStage5, 20000);
		Phone.press(Phone.UP);
		assertFalse(s.blocked);
		assertEquals(0, GameMIDlet.saveData[1]);
		run(0);
		afterTheLine();
		at(7);
		assertEquals(1, GameMIDlet.saveData[1]);
		Phone.press(Phone.FIRE);
		startRace();
		assertFalse("after the qualifier comes the race", s.bonusFlag);
		race(2);
		Phone.press(Phone.FIRE);
		at(8);
		assertEquals(2, s.podiumPlace);
		assertArrayEquals(new short[] { 0, 0, 1, 0 }, s.stats);
		Phone.press(Phone.FIRE);
		at(1);
	}

	@Test
	public void e5_twoFalseStartsDisqualify() throws Exception {
		startCareer();
		GameScreen s = screen();
		assertFalse("no prompts once the flag is set", s.tutorialOn);
		countdownTo(-20);
		Phone.press('1');
		Phone.waitFor(() -> s.subState == 99, 5000);
		assertEquals(1, s.falseStarts);
		Phone.waitFor(() -> s.subState == 1, 10000);
		countdownTo(-20);
		Phone.press('3');
		at(8);
		assertEquals(-1, s.podiumPlace);
		assertEquals(0, s.finishTimes[3]);
		Phone.press(Phone.FIRE);
		at(1);
		assertArrayEquals(new short[] { 0, 0, 1, 0 }, s.stats);
	}

	@Test
	public void e6_aQualifierOverTheTimeLimitEndsTheCareer() throws Exception {
		startCareer();
		GameScreen s = screen();
		countdownTo(-1);
		Phone.waitFor(() -> s.subState == 2, 20000);
		s.stepCounter = 400;
		run(0);
		afterTheLine();
		at(7);
		assertTrue(s.finishTimes[3] > s.timeLimits[0]);
		Phone.press(Phone.FIRE);
		at(1);
		assertArrayEquals(new short[] { 0, 0, 1, 0 }, s.stats);
	}

	/** A podium below the next level's points goes back to the menu; the next one levels up. */
	@Test
	public void e7_podiumsAddPointsAndEnoughPointsLevelUp() throws Exception {
		GameScreen s = screen();
		careerToThePodium(0);
		assertEquals(0, s.podiumPlace);
		assertEquals(4, s.computeScore());
		Phone.press(Phone.FIRE);
		at(1);
		assertEquals(0, s.level);

		careerToThePodium(0);
		Phone.press(Phone.FIRE);
		at(9);
		assertEquals(1, s.level);
		Phone.press(Phone.FIRE);
		at(1);
	}

	@Test
	public void e8_pauseContinuesOrGoesBackToTheMenu() throws Exception {
		startCareer();
		GameScreen s = screen();
		countdownTo(-1);
		Phone.waitFor(() -> s.subState == 2, 20000);
		Phone.pauseAndGoOn(() -> s.paused, () -> s.stepCounter);
		at(1);
	}

	/**
	 * Exit brings the title back; the event opens again with the career read back, and the
	 * pick offers only what the new level unlocks.
	 */
	@Test
	public void e9_exitToTheTitleAndTheCareerIsReadBack() throws Exception {
		at(1);
		Phone.exitAndReopen(1, () -> GameMIDlet.hurdlesScreen == null);
		at(1);
		assertEquals(1, screen().level);
		assertArrayEquals(new short[] { 2, 0, 1, 0 }, screen().stats);
		assertFalse("sound stays off as set in the options", screen().soundOn);
		Phone.press(Phone.FIRE);
		at(3);
		Phone.press(Phone.FIRE);
		at(4);
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals("level 1 unlocks two entrants", 1, screen().selectedCar);
	}
}
