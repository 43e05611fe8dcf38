import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Title entry 0, swimming (GameView), played with keys on the live screen. Races are moved on by
 * setting the lanes' positions; the view does the rest. The first race is the first-time tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwimmingTest {

	static GameView view() {
		return GameMIDlet.swimmingScreen;
	}

	@BeforeClass
	public static void open() throws Exception {
		Phone.start();
		Phone.openEntry(0);
		at(1);
	}

	/** Waits until the view shows the state with its transition and first frame over. */
	static void at(int state) throws Exception {
		Phone.waitFor(() -> view().gameState == state && view().transitionCounter == -6
				&& (view().stateCounter != 0 || state >= 100), 20000);
	}

	/** Start in the event menu: card, pick, pre-race card, race. */
	static void startCareer() throws Exception {
		at(1);
		while (view().menuIndex != 0) {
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

	/** Skips the countdown to step, outside the false-start window unless step says so. */
	static void countdownTo(int step) throws Exception {
		GameView v = view();
		Phone.waitFor(() -> v.stateCounter == 1 && v.stepCounter > -80, 20000);
		v.stepCounter = step;
	}

	/** A whole career: the heat won, the final with lane 3 home at place, then the medal screen. */
	static void careerToTheMedal(int place) throws Exception {
		startCareer();
		race(0);
		Phone.press(Phone.FIRE);
		startRace();
		race(place);
		Phone.press(Phone.FIRE);
		at(8);
	}

	/** A race in the career: countdown skipped, a dive, then lane 3 home at place; results shown. */
	static void race(int place) throws Exception {
		countdownTo(-1);
		swim(place);
		at(7);
	}

	/**
	 * Dives at the signal, then takes every lane to the turn once all have dived, and holds each
	 * short of the wall until all four are on the way back.
	 */
	static void toTheHomeStraight(GameView v) throws Exception {
		Phone.waitFor(() -> v.stateCounter == 2, 20000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> {
			boolean dived = true, back = true;
			for (int lane = 1; lane < 5; lane++) {
				dived &= v.laneState[lane] >= 2;
				back &= v.laneState[lane] == 4;
			}
			for (int lane = 1; dived && lane < 5; lane++) {
				if (v.laneState[lane] == 2 && v.lanePosition[lane] < 188000) {
					v.lanePosition[lane] = 188000;
				} else if (v.laneState[lane] == 4) {
					v.lanePosition[lane] = Math.max(v.lanePosition[lane], 40000);
				}
			}
			return back;
		}, 30000);
	}

	/** From the dive, home in turn: lane 3 comes in at place, each lane only after the one before it. */
	static void swim(int place) throws Exception {
		GameView v = view();
		toTheHomeStraight(v);
		int[] order = new int[4];
		for (int lane = 1, rank = 0; lane < 5; lane++) {
			if (lane != 3) {
				rank += rank == place ? 1 : 0;
				order[rank++] = lane;
			}
		}
		order[place] = 3;
		Phone.waitFor(() -> {
			for (int rank = 0; rank < 4; rank++) {
				int lane = order[rank];
				if (v.laneState[lane] == 4) {
					boolean ahead = rank == 0 || v.laneTime[order[rank - 1]] >= 0;
					v.lanePosition[lane] = ahead ? Math.min(v.lanePosition[lane], 4200) : Math.max(v.lanePosition[lane], 40000);
				}
			}
			return v.gameState != 6 || v.stateCounter == 3;
		}, 30000);
		v.stepCounter = 29;
	}

	@Test
	public void e1_loadingBarThenTheEventMenu() throws Exception {
		assertEquals(100, view().loadProgress);
		Phone.cycleMenu(() -> view().menuIndex);
		// A jar's inflater may hand the pack out a few bytes a read; each image still comes whole.
		InputStream pack = new FilterInputStream(GameView.class.getResourceAsStream("/s_data.bin")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 16));
			}
		};
		pack.skip(204 * 8);
		for (int i = 0; i < 3; i++) {
			assertNotNull(GameMIDlet.loadImage(pack, i));
		}
	}

	@Test
	public void e2_optionsTurnSoundOffAndGoBack() throws Exception {
		at(1);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		at(100);
		assertTrue(view().soundOn);
		Phone.press(Phone.UP, Phone.FIRE);
		assertFalse(view().soundOn);
		Phone.press(Phone.FIRE);
		assertTrue(view().soundOn);
		Phone.press(Phone.DOWN, Phone.FIRE);
		at(1);
		assertEquals(1, view().menuIndex);
	}

	@Test
	public void e3_helpHasTwoPagesAndFireGoesBack() throws Exception {
		at(1);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		at(101);
		Phone.turnHelpPages(() -> view().helpPage);
		Phone.press(Phone.FIRE);
		at(1);
	}

	/** The first race stops on each hint until 5; the last one sets flag 0. */
	@Test
	public void e4_firstRaceIsTheTutorialAndSetsItsFlag() throws Exception {
		assertTrue(GameMIDlet.firstRun);
		startCareer();
		GameView v = view();
		assertTrue("the first race of a career is the heat", v.inputSeen);
		Phone.waitFor(() -> v.stateCounter == 1, 20000);
		Thread.sleep(500);
		assertEquals("the countdown waits for the first hint", -80, v.stepCounter);
		Phone.press('5');
		countdownTo(-1);
		Phone.waitFor(() -> GameMIDlet.stage == 2, 5000);
		Thread.sleep(500);
		assertEquals("the signal waits for the dive", 0, v.stepCounter);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> v.laneState[3] >= 1, 5000);
		for (int hint = 3; hint <= 5; hint++) {
			int h = hint;
			Phone.waitFor(() -> GameMIDlet.stage == h, 20000);
			Phone.press('5');
		}
		assertFalse(GameMIDlet.firstRun);
		assertEquals(1, GameMIDlet.saveData[0]);
		RecordStore rs = RecordStore.openRecordStore("firstGameData", false);
		assertEquals(1, rs.getRecord(1)[0]);
		rs.closeRecordStore();
		swim(0);
		at(7);
		Phone.press(Phone.FIRE);
		startRace();
		assertFalse("after the heat comes the final", v.inputSeen);
		race(2);
		Phone.press(Phone.FIRE);
		at(8);
		assertEquals(2, v.podiumPlace);
		assertArrayEquals(new short[] { 0, 0, 1, 0 }, v.scores);
		Phone.press(Phone.FIRE);
		at(1);
	}

	@Test
	public void e5_twoFalseStartsLoseTheRace() throws Exception {
		startCareer();
		GameView v = view();
		countdownTo(-10);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> v.stateCounter == 99, 5000);
		assertEquals(1, v.falseStarts);
		Phone.waitFor(() -> v.stateCounter == 1 && v.stepCounter < -70, 10000);
		assertEquals("the race restarts with the same field", 1, v.falseStarts);
		countdownTo(-10);
		Phone.press(Phone.FIRE);
		at(8);
		assertEquals(-1, v.podiumPlace);
		assertEquals(0, v.laneTime[3]);
		Phone.press(Phone.FIRE);
		at(1);
		assertArrayEquals(new short[] { 0, 0, 1, 0 }, v.scores);
	}

	/** Lanes home in one step are ranked by the part of the step left at the wall. */
	@Test
	public void e6_aHeatOverTheTimeLimitEndsTheCareer() throws Exception {
		startCareer();
		GameView v = view();
		countdownTo(-1);
		Phone.waitFor(() -> v.stateCounter == 2, 20000);
		v.stepCounter = 800;
		toTheHomeStraight(v);
		GameMIDlet.instance.pauseApp();
		Thread.sleep(300);
		v.lanePosition[3] = 4097;
		for (int lane : new int[] { 1, 2, 4 }) {
			v.lanePosition[lane] = 4096 + (v.laneSpeed[lane] >> 5);
		}
		Phone.goOn(() -> v.inPause);
		Phone.waitFor(() -> v.gameState != 6 || v.stateCounter == 3, 5000);
		v.stepCounter = 29;
		at(7);
		assertEquals("lane 3 was at the wall earliest in the step", 3, v.finishOrder[0]);
		assertTrue(v.laneTime[3] < v.laneTime[v.finishOrder[1]]);
		assertTrue(v.laneTime[3] > v.timeLimits[0]);
		Phone.press(Phone.FIRE);
		at(1);
		assertArrayEquals(new short[] { 0, 0, 1, 0 }, v.scores);
	}

	/** A gold below the next level's points goes back to the menu; the next one levels up. */
	@Test
	public void e7_medalsAddPointsAndEnoughPointsLevelUp() throws Exception {
		GameView v = view();
		careerToTheMedal(0);
		assertEquals(0, v.podiumPlace);
		assertEquals(4, v.computeScore());
		Phone.press(Phone.FIRE);
		at(1);
		assertEquals(0, v.levelIndex);

		careerToTheMedal(0);
		Phone.press(Phone.FIRE);
		at(9);
		assertEquals(1, v.levelIndex);
		Phone.press(Phone.FIRE);
		at(1);
	}

	@Test
	public void e8_pauseContinuesOrGoesBackToTheMenu() throws Exception {
		startCareer();
		GameView v = view();
		countdownTo(-1);
		Phone.waitFor(() -> v.stateCounter == 2, 20000);
		Phone.pauseAndGoOn(() -> v.inPause, () -> v.stepCounter);
		at(1);
	}

	/**
	 * Exit brings the title back; the event opens again with the career read back, and the
	 * pick offers only what the new level unlocks.
	 */
	@Test
	public void e9_exitToTheTitleAndTheCareerIsReadBack() throws Exception {
		at(1);
		// The career's saves leave the best-run bytes alone; a best run stored there is read back.
		RecordStore rs = RecordStore.openRecordStore("S_UserData", false);
		byte[] record = rs.getRecord(1);
		for (int i = 23; i < 323; i++) {
			assertEquals(-1, record[i]);
		}
		record[23] = 60;
		rs.setRecord(1, record, 0, record.length);
		rs.closeRecordStore();
		Phone.exitAndReopen(0, () -> GameMIDlet.swimmingScreen == null);
		at(1);
		assertEquals(60, view().trackValues[1][0]);
		assertEquals(1, view().levelIndex);
		assertArrayEquals(new short[] { 2, 0, 1, 0 }, view().scores);
		assertFalse(GameMIDlet.firstRun);
		Phone.press(Phone.FIRE);
		at(3);
		Phone.press(Phone.FIRE);
		at(4);
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals("level 1 unlocks two entrants", 1, view().selectedEntrant);
	}
}
