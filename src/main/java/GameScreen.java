/*
 * Runs the whole game on one full-screen canvas: a background loop in run ticks about every 40 ms
 * (at least 100 ms during a race), takes the key bits that keyPressed has collected, and advances
 * a screen state machine held in state and subState, while paint draws whatever the current state
 * needs. Handlers never switch screens directly; they write nextState and nextSubState, and the
 * end of each tick commits them, after a five-tick fade whenever the screen changes. The race
 * simulates five lanes in fixed point (128 units per pixel), records the player's tap rate per
 * step so a later run can replay it as a ghost, and ranks the finishers. Progress, the best run
 * and the sound setting persist in one RecordStore record, and music is one MIDI Player at a time.
 * The game thread and the UI callbacks share all fields without locking, so every flag written by
 * one is read by the other on its next pass.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The run method is the game loop; paint, keyPressed, showNotify and hideNotify arrive on the UI
 * thread and talk to it only through the plain fields below.
 */
class GameScreen extends FullCanvas
  implements Runnable {

/**
 * Loaded last in loadImages from /dh2.png and drawn as the second page of the help screen (state
 * 15).
 */
Image    logo;

  /**
   * Page of the help screen, kept between 0 and 1 by the left and right handlers in state 15.
   */
  int          subIndex = 0;

 /**
  * Only one player exists at a time: playMusic stops and closes the previous one before creating
  * the next, while stopMusic releases it only when the game is exiting.
  */
 public Player musicPlayer;
 
  /**
   * Screen commands with priorities 1 and 2.
   */
  public Command[] commands = new Command[]{
    new Command("暂停", Command.SCREEN, 1), 
    new Command("继续", Command.SCREEN, 1), 
    new Command("退出", Command.SCREEN, 2)
  };
  /**
   * Holds 167 slots filled by loadImages; the glyph font starts at index 12, so any text drawn
   * with drawTextAligned needs this array loaded first.
   */
  Image[]      sprites;
  /**
   * Three loading-animation frames loaded in the constructor; the loading bar cycles them by
   * loadProgress % 3, and the array entries are nulled once loading ends.
   */
  Image[]      gresImages;
  /**
   * Four title-screen frames, drawn two at a time and swapped every two ticks.
   */
  Image[]      animFrames;
  /**
   * Eight runner portraits loaded from /d176.png to /d183.png, so carIconIds values (taken from
   * carIconIdsBig, 176 to 183) become indices by subtracting 176.
   */
  Image[]      carImages;
  /**
   * Cursor drawn beside the selected row of the options screen.
   */
  Image        arrowImage;
  /**
   * Used as the index into speedScale, so once requestGc sets it to 1 the race reads
   * speedScale[1]; every entry there is 0x100, so speed is the same either way.
   */
  byte         gcRequested;
  /**
   * Chosen once in the constructor by chooseFont, and set on every frame by beginMenuFrame.
   */
  Font         font, smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * One pixel more than the font height; spacing for the rows of plain strings in states -1 and
   * 10.
   */
  int          lineHeight;
  /**
   * Ends the run loop when set, and makes repaintSafe do nothing.
   */
  boolean      finished = false,
               firstRun = false;
  /**
   * Percent shown by the loading bar; setProgress only repaints when it changes.
   */
  short        loadProgress = 0,
               cursor = 0;
  /**
   * Shared by two menus: 0 to 3 on the title screen and 0 to 1 on the options screen, so entering
   * one from the other keeps the old value until a key wraps it.
   */
  int          menuIndex;
  /**
   * Help-screen scroll position, moved in steps of 5 and clamped to -70..70.
   */
  int          scrollOffset = 0;
  /**
   * Seeded with the current time, so rival car choice and AI pacing differ between sessions.
   */
  Random       random = new Random(System.currentTimeMillis());
  /**
   * Bits are OR-ed in by keyPressed at any time; each tick copies keyState into a local and clears
   * it, so a press is seen by exactly one tick.
   */
  int          keyState,
               lastKeyState;
  /**
   * Raised by the soft-key handler and cleared in the finally block of every tick, so a handler
   * sees it for one tick only; confirmFlag picks the confirming path where both exist.
   */
  boolean      actionFired = false,
               confirmFlag = false;
  /**
   * First byte is the soft-key action code that handleSoftKey switches on; the second byte is
   * stored alongside it by setSoftKeyAction.
   */
  byte[]       softKeyAction = new byte[]{0,0};
  /**
   * Number of tap-key presses since the last race tick; the race turns it into tapRate and resets
   * it every tick.
   */
  byte         pressCount;
  /**
   * Left and right soft-key flags, set just before handleSoftKey and cleared at the end of each
   * tick and each paint.
   */
  boolean      softKeyPressed = false,
               softKeyReleased = false;
  /**
   * The loop repaints the pause menu and waits until repaintRequested is set, so while paused is
   * true no game logic runs.
   */
  boolean      repaintRequested,
               paused = false;
  /**
   * Advances once per tick; its low bits drive blinking text and the title animation.
   */
  int          frameCounter = 0;
  /**
   * Changed only in the finally block of run, after any fade, so paint always sees a committed
   * pair.
   */
  int          state, subState;
  int          mode;
  int          menuChoice;
  /**
   * Requested next screen; each handler starts from the current pair and overwrites what it wants
   * to change.
   */
  int          nextState, nextSubState;
  /**
   * General per-screen timer; in the race it runs from -60 through the countdown to 0, then
   * becomes the step index into trackData (0 to 499, each step 0.1 s of race time).
   */
  int          stepCounter;
  /**
   * bonusFlag marks a qualifying run against timeLimits, started from the title menu and cleared
   * once it is passed.
   */
  boolean      bonusFlag,
               extraFlag;
  /**
   * Above 0 it counts the fade-out down to the moment the new state takes effect; at 0 or below it
   * counts down to -6 for the fade-in, and paint draws bars while its magnitude is under 5.
   */
  int          transitionCounter=-6;
  /**
   * Podium place of the last championship race (0, 1 or 2), or -1 when the player missed the
   * podium or false-started twice.
   */
  byte         podiumPlace = -1;
  /**
   * Camera position in pixels, derived from the player's position each race step and clamped to
   * the track length.
   */
  int          scrollX;
  /**
   * Saved as byte 524 of the record; playMusic prepares tracks either way but starts them only
   * when this is true.
   */
  boolean      soundOn    = true;
  boolean      unusedFlag     = false;
  boolean      helpShown      = false;
  String[]     midiFiles      = new String[]{"0.mid","1.mid","d4.mid","d6.mid","d13.mid","d15.mid"};
  /**
   * Set by every playMusic call, even when playback is then skipped; resumeMusic checks it.
   */
  int          musicTrack     = -1;
  boolean      musicEnabled   = true;
  boolean      needRestart    = false;
  boolean      stateChanged   = false;
  boolean      flagAc         = false;
  /**
   * Text for the error screen in state -1, split at newline characters when drawn.
   */
  String       messageText;
  /**
   * Filled during the first frames of state -3.
   */
  String[]     menuLabels        = new String[10];
  /**
   * Key code whose press was counted as a tap; until it is released no other tap key counts, so
   * holding keys down gives no speed.
   */
  int          pressedKey      = 0;
  /**
   * Time of the previous tick; the difference gives the elapsed milliseconds that normalise the
   * tap rate.
   */
  Date         lastFrameTime   = new Date();
   /**
    * Indexed by raw key code 0 to 63, with entries 48 to 57 at the MIDP numeric key codes;
    * keyPressed keeps only the bits in 0x1F8000, and bit 0x1000000 marks a tap key. For code 49
    * the entry 16809986 is 0x1008002, which adds 0x8000 to keyState and counts one tap.
    */
   final int[]  keyMasks        = { 0, 262144, 65536, 0, 0, 131072, 524288, 0, 1048576, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
       0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16812032, 0, 0, 0, 0, 0, 0, 16811008, 0, 0, 0, 0, 0, 33587201, 16809986,
       33849348, 16809992, 16875536, 34635808, 16941120, 16810112, 34111744, 16810496, 0, 0, 0, 0, 0, 0 };
   /**
    * Two glyph sets indexed by character code minus 32 (printable range 33 to 95); a value v draws
    * sprites[12 + v], and -1 means no glyph, so that character is skipped without advancing. For
    * row 0, 'A' (65) gives index 33, value 97, sprite 109.
    */
   final short[][] glyphMap = new short[][]{
       { -1, 134, -1, 153, 154, -1, -1, -1, -1, -1, -1, -1, -1, -1, 133, 136, 123, 124, 125, 126, 127,
        128, 129, 130, 131, 132, 135, -1, -1, -1, -1, -1, -1, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107,
        108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, -1, -1, -1, 137, -1 },
       { -1, 149, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 148, 136, 138, 139, 140, 141, 142, 143, 144, 145,
        146, 147, 150, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 152, -1 } };
   /**
    * Distances from the screen centre of the horizontal lines drawn by drawStripes, each line
    * mirrored above and below.
    */
   final byte[] lineOffsets = new byte[]{ 114, 106, 98, 92, 88, 84, 80, 78, 76, 74 };

  boolean[]    flags = new boolean[]{
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    true,
    true,
    true,
    true
    };
  /**
   * When set, the mode menu skips its second entry, the status screen hides the points still
   * needed, and the podium screen leads back to state 3.
   */
  boolean         bonusStage = false,
                  flagAf = false;
  /**
   * Passed to labelFor for the text of the state 10 message screen.
   */
  int             scoreCounter = 0;
  /**
   * Epoch milliseconds stored little-endian in record bytes 0 to 7; -1 until loadSave reads a
   * record.
   */
  long            saveTime       = -1;
  /**
   * Best finish time in hundredths of a second from the replayable modes, stored in bytes 8 to 11;
   * zero or below means no best yet.
   */
  int             bestTime       = -1;
  /**
   * Championship level; it indexes carCounts, timeLimits, levelThresholds, the aiTable row and the
   * level sprite 136 + level, and rises only in state 9.
   */
  short           level          = 0;
  /**
   * First, second and third place counts, then bonus points earned by racing a car below the
   * level; computeScore weights them.
   */
  short[]         stats          = new short[]{ 0, 0, 0, 0 };
  /**
   * Car type that set bestTime; the ghost lane uses it to draw the recorded run.
   */
  byte            bestCar       = -1;
  /**
   * Row 0 records the current run's tap rate per step and row 1 holds the saved best run that lane
   * 0 replays; -1 marks a step never recorded, and both rows are 500 steps long to match the step
   * cap.
   */
  byte[][]        trackData      = new byte[2][500];
  /**
   * Car type picked on the selection grid, 0 to 7.
   */
  byte            selectedCar;
   /**
    * Per lane, a row of carTypes or null; a null lane is skipped by the simulation.
    */
   short[][]      carStats = new short[5][];  
   /**
    * Lane positions in 1/128 pixel; cars start at or behind 0 and the finish line is 384000, which
    * is 3000 pixels.
    */
   int[]          positions = new int[5];
   /**
    * Added to the lane position every race step; the same units as positions.
    */
   int[]          velocities = new int[5];
   /**
    * Animation counter per lane while running; after the race negative values select the end pose,
    * -1 winner, -2 loser, -3 placed.
    */
   int[]          animCounters = new int[5];
   /**
    * Finish time in hundredths of a second, -1 while still running.
    */
   int[]          finishTimes = new int[5];
   int[]          carIconIds = new int[5];
   /**
    * Sprite index of the small icon shown for each lane on the results list.
    */
   short[]        resultIcons = new short[5];
   /**
    * Gates drawing of the ghost lane together with carStats[0] being set.
    */
   boolean        firstFrame = true;
   /**
    * Lanes 1 to 4 in finishing order; the player is appended last if unfinished when the race
    * ends.
    */
   byte[]         rankOrder = new byte[4];
   /**
    * Lanes in rankOrder so far.
    */
   byte           finishedCount;
   /**
    * Counts false starts in one race; a second one disqualifies the player.
    */
   byte           falseStarts;
   boolean        newBest;
  final short[]   emptyShortsA = new short[]{};
  /**
   * Base sprite indices for the crouch and first two strides; drawCar adds the car's body variant
   * to each.
   */
  final short[]   startFrames = new short[]{ 7, 11, 15, 19 };
  /**
   * Six-frame running cycle, chosen by animCounters modulo 6.
   */
  final short[]   runFrames = new short[]{ 23, 27, 31, 35, 39, 43 };

  final short[]   emptyShortsB = new short[]{};
   /**
    * Walk-in frames; index 5 is the standing frame.
    */
   final short[]  walkInFrames = new short[]{ 47, 50, 53, 47, 50, 53 };
   /**
    * Walk-back frames after the finish, cycled by the negative animCounters value.
    */
   final short[]  walkBackFrames = new short[]{ 56, 59, 62, 56, 59, 62 };
   /**
    * End poses: row 0 winner, row 1 loser, row 2 placed, each with two frames toggled every 4
    * ticks.
    */
   final short[][] poseFrames = new short[][]{ { 65, 68 }, { 71, 74 }, { 77, 77 } };
   /**
    * Hurdle x positions in pixels, 260 apart; collision windows use trackX minus 200 (player) or
    * minus 160 and 175 (rivals), scaled to fixed point by << 7.
    */
   final short[]  trackX = new short[]{ 385, 645, 905, 1165, 1425, 1685, 1945, 2205, 2465, 2725 };
   /**
    * Four source rectangles (x, y, width, height) inside a jump sheet, one per jump frame 0 to 3.
    */
   int[]          cutRects = new int[]{ 0, 0, 56, 75, 55, 0, 69, 75, 129, 0, 53, 75, 184, 0, 40, 75 };
   /**
    * Jump sheets indexed by the body variant carStats[lane][0], loaded from /205.png to /207.png.
    */
   Image[]        jumpSheets = new Image[3];
   /**
    * Index 0 is a standing hurdle and index 1 a knocked one, used only for the player's lane.
    */
   Image[]        hurdleImages   = new Image[2];

/**
 * Pause-menu row: 0 continues, 1 returns to the title; keyPressed moves it and the run loop wraps
 * -1 to 1 and 2 to 0.
 */
byte menuSel=0;

  /**
   * Player hurdle state: jumping starts the four-frame jump drawing, cleanClear marks a clean
   * clear (+30 speed per step) and hurdleTouched a touched hurdle (-30); paint clears all three when
   * the jump ends.
   */
  boolean   jumping = false;
  boolean   cleanClear = false;
  boolean   hurdleTouched = false;
  /**
   * Hurdles the player has knocked, drawn with the knocked image; cleared at each race start.
   */
  boolean[] hitFlags = new boolean[10];
  /**
   * Rival jump states and frame counters; paint sets them from the hurdle windows and advances the
   * frames.
   */
  boolean   car1Jumping = false;
  boolean   car2Jumping = false;
  boolean   car4Jumping = false;
  short     car1JumpFrame = 0;
  short     car2JumpFrame = 0;
  short     playerJumpFrame = 0;
  short     car4JumpFrame = 0;
  /**
   * Tutorial prompts, shown in groups by the race paint: 0 to 2 with 11, 3 to 6, 7 and 8, then 9
   * to 11.
   */
  String[]  tutorialLines = new String[]{ "\u73b0\u5728\u6307\u5bfc\u60a8", "\u719f\u6089110\u7c73\u680f", "\u7684\u57fa\u672c\u64cd\u4f5c",
    "\u770b\u5230\u201c\u8dd1\u201d\u540e", "\u5feb\u901f\u4ea4\u66ff", "\u63091\u548c3\u952e\u5feb\u8dd1",
    "\u8bf7\u6309\u952e", "\u63092\u952e\u8de8\u680f", "\u8bf7\u6309\u952e", "\u91cd\u590d\u6b64\u64cd\u4f5c",
    "\u76f4\u5230\u7ec8\u70b9", "\u63095\u7ee7\u7eed\u6e38\u620f" };
  /**
   * True when GameMIDlet.saveData[1] is 0; it arms the tutorial stages and stops hideNotify from
   * pausing the race.
   */
  boolean   tutorialOn = false;
  /**
   * Set while a tutorial prompt waits for input; soft keys are ignored and rival jump frames
   * freeze until it clears.
   */
  boolean   blocked = false;
  /**
   * Tutorial stages, armed together on the selection screen and each cleared once the player
   * responds at its point of the race.
   */
  boolean   tutorialStage1 = false;
  boolean   tutorialStage2 = false;
  boolean   tutorialStage3 = false;
  boolean   tutorialStage4 = false;
  boolean   tutorialStage5 = false;

   /**
    * Background tiles as {sprite index, x in pixels}; the x of the last tile plus its sprite width
    * is the far edge the camera may reach.
    */
   final short[][] trackSegments = new short[][]{
    { 4, 0 },
    { 5, 180},
    { 5, 300},
    { 5, 420},
    { 5, 540},
    { 5, 660},
    { 5, 780},
    { 5, 900},
    { 5, 1020},
    { 5, 1140},
    { 5, 1260},
    { 5, 1380},
    { 5, 1500},
    { 5, 1620},
    { 5, 1740},
    { 5, 1860},
    { 5, 1980},
    { 5, 2100},
    { 5, 2220},
    { 5, 2340},
    { 5, 2460},
    { 5, 2580},
    { 5, 2700},
    { 5, 2820},
    { 5, 2940},
    { 6, 3060} };
    
/**
 * Per car type, the sprite of the small icon used on the selection grid and results list.
 */
final short[]   carIconIdsSmall = new short[]{ 82, 89, 88, 87, 86, 85, 84, 83, 91 };
/**
 * Per car type, the large preview sprite shown on the selection screen.
 */
final int[]     sideIconIds     = new int[]{ 118, 103, 102, 101, 100, 99, 98, 97 };
/**
 * Per car type, the runner portrait id; subtracting 176 indexes carImages.
 */
final int[]     carIconIdsBig   = new int[]{ 176, 183, 182, 181, 180, 179, 178, 177 };

  /**
   * Place labels drawn with the glyph font; index 4 marks a lane without a finish time.
   */
  final String[]      labels = new String[]{ "1", "2", "3", "4", "RETIRE" };
  // per lane: x offset, y, finish x offset, start delay
  short[][]  carOffsets = new short[][]{ { -20, 48, -20, 3 }, { -32, 2, -20, 2 }, { -26, 24, 20, 0 }, { -20, 48, -20, 3 }, { -14, 74, 8, 1 } };
  /**
   * Unlocked car types per level, always level + 1, bounding the selection grid.
   */
  final byte[]    carCounts = new byte[]{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
   /**
    * Per car type: body variant (sprite offset and jump sheet), acceleration factor, drag per
    * step, speed below which the car may accelerate, and base speed given at the start.
    */
   final short[][]  carTypes = new short[][]{
    { 0, 162, 1, 5000, 1500, 0 },
    { 2, 182, 15, 5000, 1375, 3 },
    { 1, 202, 30, 5000, 1350, 1 },
    { 2, 222, 45, 5000, 1330, 5 },
    { 2, 242, 60, 5000, 1310, 5 },
    { 1, 261, 75, 5000, 1300, 1 },
    { 1, 281, 90, 5000, 1290, 4 },
    { 2, 300, 105, 5000, 1280, 2 },
    { 3, 360, 150, 5000, 1200, 6 } };

  /**
   * Fixed-point multipliers where 0x100 is 1.0; the race formulas multiply by it and shift right
   * by 8 or more.
   */
  final short[] speedScale = new short[]{ 0x100, 0x100, 0x100 };

  /**
   * Per AI row, thresholds on a roll of 0 to 99: columns 0 and 1 when a rival is near or ahead of
   * the player, columns 2 and 3 when it is 15 to 60 pixels behind; below the first threshold it
   * takes full acceleration, below the second half. Row 9 serves every mode except the
   * championship.
   */
  final short[][] aiTable = new short[][]{
    { 0, 30, 5, 70 },
    { 0, 35, 8, 71 },
    { 1, 40, 10, 73 },
    { 2, 45, 12, 75 },
    { 3, 50, 14, 77 },
    { 4, 57, 16, 79 },
    { 5, 65, 17, 70 },
    { 7, 72, 18, 80 },
    { 10, 80, 19, 80 },
    { 10, 50, 10, 80 } };
  /**
   * Qualifying time per level in hundredths of a second, so 1750 is 17.50 s; also the limit that
   * decides the result music.
   */
  final short[]   timeLimits = new short[]{ 1750, 1650, 1550, 1500, 1450, 1400, 1350, 1325, 1300 };
  /**
   * Points for first, second and third place, used by computeScore and the podium screen.
   */
  final byte[]    weights = new byte[]{ 3, 2, 1 };
  /**
   * Score needed to leave each level; the last entry is the largest short so that row is never
   * reached through points.
   */
  final short[]   levelThresholds = new short[]{ 6, 13, 21, 30, 40, 51, 63, 76, 90, 32767 };
  int tickCount=0;
   /**
    * Makes the next paint draw the full screen; paint clears it at the start of every frame.
    */
   boolean redraw    = false;
  public String[] helpTexts = new String[]{ "\u64cd\u4f5c\u8bf4\u660e", "\u4ea4\u66ff\u63091\u548c3\u952e\u5feb\u8dd1",
    "\u5ba2\u670d\u7535\u8bdd:", "010-55550100", "\u5ba2\u670dEmail:", "support@mail.example" };
   /**
    * Set by requestExit; the loop then stops and stopMusic also closes the player.
    */
   boolean exiting   = false;

  /**
   * Draws only the width by height region of the image that starts at (srcX, srcY), placing it at
   * (x, y): the clip limits output to the target box and the image is shifted so the source corner
   * lands on it. The clip is then reset to the 240 by 240 area around the centred origin.
   */
  void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
    graphics.setClip(x, y, width, height);
    graphics.drawImage(image, x - srcX, y - srcY, 20);
    graphics.setClip(-120, -120, 240, 240);
  }

  public void onReset() {
  }

  public void onPause() {
  }

  public void onStateReset() {
  }

  /**
   * Clearing the sign bit keeps the result in 0..bound-1; bound must be positive. With bound 3 a
   * raw value of -7 becomes 2147483641 % 3 = 1.
   */
  int randomInt(int bound) {
    return (random.nextInt() & 0x7fffffff) % bound;
  }

  /**
   * Integer square root by Newton's method, returning 0 for inputs up to 1. The doubling and
   * halving loop picks a power of two near the root as the first guess; for 100 it stops at 16,
   * then the steps give 11, 10, 10, and 10 is returned. The shift binds after the addition, so
   * each step is (value / low + low) / 2.
   */
  int isqrt(int value) {
    int low = 1;
    int high = value;

    if (value <= 1) {
      return 0;
    }

    while (low < high) {
      low <<= 1;
      high >>= 1;
    }

    int last;

    do {
      last = low;
      low = value / low + low >> 1;
    } while (low < last);

    return last;
  }

  /**
   * Tries the small, medium and large system fonts in that order and keeps the first at least 24
   * pixels tall; if none is, the large font is used anyway.
   */
  Font chooseFont() {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    if (font.getHeight() < 24) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    if (font.getHeight() < 24) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }
    return font;
  }

  /**
   * Stores the pair as bytes, so values outside -128..127 wrap; handleSoftKey reads the first
   * value as its action code.
   */
  void setSoftKeyAction(int action, int option) {
    softKeyAction[0] = (byte)action;
    softKeyAction[1] = (byte)option;
  }

  /**
   * Writes the remembered pair back through setSoftKeyAction unchanged.
   */
  void applySoftKeyAction() {
    setSoftKeyAction(softKeyAction[0], softKeyAction[1]);
  }

  /**
   * Besides collecting garbage, switches the race speed scale to speedScale[1].
   */
  void requestGc() {
    System.gc();
    gcRequested = 1;
  }

  /**
   * Ignored while paused, so the paused loop keeps waiting for the soft-key handler to resume it.
   */
  void markRedraw() {
    if (!paused) {
      repaintRequested = true;
    }
  }

  /**
   * Only the key that was counted as a tap frees the tap slot; releasing any other key has no
   * effect.
   */
  public void keyReleased(int keyCode) {
    if (keyCode == pressedKey) {
      pressedKey = 0;
    }
  }

  /**
   * Collects input for the game loop without acting on it, except the soft keys, which are handled
   * at once. Game actions add masked table bits, a numeric key adds its own entry's bits, and a
   * tap key also bumps pressCount when no other tap key is held.
   */
  public void keyPressed(int keyCode) {
    
    // In the paused race the direction keys move the pause selection, which the run loop wraps; on
    // any other screen the selection is reset so the next pause starts on the first row.
    if((state==6)&&(paused)){
        switch (getGameAction(keyCode)) {
          case UP:menuSel--;break;
          case DOWN:menuSel++;break;
        }
    }else{
        menuSel=0;
    }
    // Game actions map to the table entries 1, 2, 5, 6 and 8, masked the same way as raw codes, so
    // a direction works whether it comes from a game action or its numeric key.
    switch (getGameAction(keyCode)) {
    case UP:
        keyState |= keyMasks[1] & 0x1F8000; break;
    case LEFT:
        keyState |= keyMasks[2] & 0x1F8000; break;
    case RIGHT:
        keyState |= keyMasks[5] & 0x1F8000; break;
    case DOWN:
        keyState |= keyMasks[6] & 0x1F8000; break;
    case FIRE:
        keyState |= keyMasks[8] & 0x1F8000; break;
    }

    // -6 and -7 are the soft key codes on this platform; each sets one flag and clears the other
    // before the shared handler reads them.
    if (keyCode == -6) {
      softKeyReleased = false;
      softKeyPressed = true;
      handleSoftKey(softKeyAction[0], softKeyAction[1]);
    } else if (keyCode == -7) {
      softKeyPressed = false;
      softKeyReleased = true;
      handleSoftKey(softKeyAction[0], softKeyAction[1]);
    } else if (keyCode >= 0 && keyCode < keyMasks.length) {
      keyState |= keyMasks[keyCode] & 0x1F8000;
      // Only one tap key counts at a time: alternating keys 1 and 3 counts each press only if the
      // previous key was released first.
      if ((keyMasks[keyCode] & 0x1000000) != 0 && pressedKey == 0) {
        ++pressCount;
        pressedKey = keyCode;
      }
    }
  }

  /**
   * Acts on the action code saved by setSoftKeyAction: 1 jumps straight to the title, 2 and 3 fire a
   * one-tick action with confirmFlag set for 3, 5 re-applies the soft-key action, and 6 toggles the race
   * pause menu. Nothing happens while a tutorial prompt is blocking.
   */
  public void handleSoftKey(byte action, byte option) {
    if ((softKeyPressed) && (!blocked)) {
      switch (action) {
      case 1:
        // Sets state and subState directly instead of through nextState, so the five-tick fade is
        // skipped, and restarts the 100 ms timer.
        paused = false;
        state = 1;
        subState = 0;
        actionFired = true;
        paused = false;
        cancelTimer();
        restartTimer();
        repaintRequested = true;
        redraw = true;
        onMusicChange(this.soundOn);
        break;
      case 2:
      case 3: 
        actionFired = true;
        confirmFlag = action == 3;
        break;
      case 5:
        applySoftKeyAction();
        break;
      case 6:
        // Paused with a choice made: row 0 unpauses and sets the soft-key action back to (6, 0), row 1
        // returns to the title the same way as action 1.
        if (paused){
            if(menuSel==0){
                paused = !paused;
                setSoftKeyAction(6, 0);
                if (this.soundOn){
                    try {
                        stopMusic();
                    } catch (Exception ignored) {
                    }
                }
            }else if(menuSel==1){
                paused = false;
                state = 1;
                subState = 0;
                actionFired = true;
                paused = false;
                cancelTimer();
                restartTimer();
                repaintRequested = true;
                redraw = true;
                onMusicChange(this.soundOn);
            }
        }else{
          // Not yet paused: setting the soft-key action to (6, 1) leaves the action code at 6, so the next
          // left soft key reaches the paused branch above.
          paused = !paused;
          setSoftKeyAction(6, 1);
          redraw = true;
          onMusicChange(this.soundOn);
          if (this.soundOn) {
            try {
              resumeMusic();
            } catch (Exception ignored) {
            }
          }
        }
        
        // Wakes the run loop, which waits for this flag while paused.
        repaintRequested = true;
        applySoftKeyAction();
        break;
      }
    } else if ((softKeyReleased) && (!blocked)) {
      // The right soft key always unpauses, whatever the soft-key action holds.
      paused = false;
      setSoftKeyAction(6, 0);
      if (this.soundOn){
        try {
            stopMusic();
        } catch (Exception ignored) {
        }
      }

      repaintRequested = true;
      applySoftKeyAction();
    }
  }

  /**
   * Yielding after the request gives the UI thread a chance to paint before the game thread
   * continues; failures are swallowed so a paint problem cannot stop the loop.
   */
  void repaintSafe() {
    if (!finished) {
      try {
        repaint();
        Thread.yield();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Bit 0x40000 steps the index down and 0x80000 steps it up, wrapping within 0..count-1; with
   * count of 3, index 0 stepped down becomes 2. Other bits leave it unchanged.
   */
  int wrapIndex(int flags,int index,  int count, int step) {
    if ((flags & 0x40000) != 0) {
      if (--index < 0) {
        index = count - 1;
      }
    } else if ((flags & 0x80000) != 0) {
      if (++index >= count) {
        index = 0;
      }
    }
    return index;
  }

  /**
   * Called from the game thread during the long load in state -3, so the loading bar redraws as
   * each image arrives.
   */
  void setProgress(int percent) {
    if (loadProgress != percent) {
      loadProgress = (short)percent;
      repaintSafe();
    }
  }

  /**
   * Puts the origin at the screen centre raised by 18 pixels and opens a 240 by 280 clip from
   * (-120, -120); returning false lets paint always continue.
   */
  boolean beginMenuFrame(Graphics graphics) {
    graphics.setFont(font);
    graphics.translate(getWidth() / 2 - graphics.getTranslateX(), getHeight() / 2 - graphics.getTranslateY() - 18);
    graphics.setClip(-120, -120, 240, 280);
    return false;
  }


  void paintOverlay(Graphics graphics) {
  }

  /**
   * Clears the whole screen from the top-left corner, then leaves the origin at the exact screen
   * centre with a 240 by 240 clip, so later drawing uses centred coordinates without the 18-pixel
   * lift of beginMenuFrame.
   */
  void fillBackground(Graphics graphics, int r, int g, int b) {
    graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
    graphics.setClip(0, 0, getWidth(), getHeight());
    graphics.setColor(r, g, b);
    graphics.fillRect(0, 0, getWidth(), getHeight());

    graphics.translate(getWidth() / 2 - graphics.getTranslateX(), getHeight() / 2 - graphics.getTranslateY());
    graphics.setClip(-120, -120, 240, 240);
  }


  /**
   * Draws with glyph set 0.
   */
  void drawText(Graphics graphics,String text,  int x, int y, int anchor) {
    drawTextAligned(graphics, text, x, y, anchor, 0);
  }

  /**
   * Width in pixels of a string in the glyph font: 3 for a space, the sprite width for a known
   * glyph, and nothing for anything else.
   */
  int measureText(String text, int glyphSet) {
    int width = 0;

    for (int i = 0; i < text.length(); i++) {
      int glyph = text.charAt(i) - 32;
      if (glyph == 0) {
        width += 3;
      } else if (glyph > 0 && glyph < 64 && glyphMap[glyphSet][glyph] >= 0) {
        width += sprites[12 + glyphMap[glyphSet][glyph]].getWidth();
      }
    }

    return width;
  }

  /**
   * Text in the sprite font, where anchor bits follow Graphics: 1 centres and 8 right-aligns using
   * the measured width, 32 lifts by a full 16-pixel line and 2 by half. Anchor 10 draws
   * right-aligned and vertically centred; anchor 6 (2 and LEFT) only lifts by 8.
   */
  void drawTextAligned(Graphics graphics, String text, int x, int y, int anchor, int glyphSet) {
    if ((anchor & 9) != 0) {
      int width = measureText(text, glyphSet);
      if ((anchor & 1) != 0) {
        x -= width >> 1;
      } else {
        x -= width;
      }
    }

    if ((anchor & 32) != 0) {
      y -= 16;
    } else if ((anchor & 2) != 0) {
      y -= 8;
    }

    int startX = x;
    int startY = y;

    for (int i = 0; i < text.length(); i++) {
      int glyph = text.charAt(i) - 32;
      // Spaces advance by 4 while drawing, one more than measureText counts for them.
      if (glyph == 0) {
        x += 4;
      } else if (glyph > 0 && glyph < 64 && glyphMap[glyphSet][glyph] >= 0) {
        graphics.drawImage(sprites[12 + glyphMap[glyphSet][glyph]], x, y, 20);
        x += sprites[12 + glyphMap[glyphSet][glyph]].getWidth();
      }
    }

    // Passes the drawn text box, from its start corner to its end plus 16 pixels of height, to the
    // onTextDrawn hook.
    onTextDrawn(startX, startY, x, y + 16, 2);
  }

  /**
   * Appends the number to ten zeros and cuts so exactly width characters remain: padNumber(7, 2)
   * builds "00000000007" and takes from index 9, giving "07". A longer number keeps only its last
   * width digits, so 123 with width 2 gives "23".
   */
  String padNumber(int value, int width) {
    return ("0000000000" + value).substring(10 - width + Integer.toString(value).length());
  }

  /**
   * Black background with ten lines above and ten below the centre, brightest nearest the edges:
   * the colour falls 25 per line from 225 to 0, in red, green or blue chosen by channel.
   */
  void drawStripes(Graphics graphics, int channel) {
    fillBackground(graphics, 0, 0, 0);
    for (int i = 0; i < lineOffsets.length; i++) {
      if (channel == 0) {
        graphics.setColor(225 - i * 25, 0, 0);
      } else if (channel == 1) {
        graphics.setColor(0, 225 - i * 25, 0);
      } else {
        graphics.setColor(0, 0, 225 - i * 25);
      }

      graphics.drawLine(-120, lineOffsets[i], 120, lineOffsets[i]);
      graphics.drawLine(-120, -lineOffsets[i], 120, -lineOffsets[i]);
    }
  }

  /**
   * Every menu screen uses the red stripe pattern.
   */
  void drawBackdrop(Graphics graphics) {
    drawStripes(graphics, 0);
  }
    
void drawControls(boolean enabled){
    }
void drawFrameOverlay(Graphics graphics) {
}

void onTextDrawn(int left, int top, int right, int bottom, int kind) {
}

void onFrameEnd() {
}

  /**
   * Loads all game images while moving the loading bar from 30 to 99 percent (i = 0 gives 30, i =
   * 166 gives 99). A single catch wraps the whole sequence, so a missing resource silently leaves
   * that image and every later one null. It always returns false.
   */
  boolean loadImages(boolean forceLoad) {
    boolean flag = false;
    int i = 0;

    System.gc();
    try {
      System.gc();
      sprites = new Image[167];
      for (i = 0; i < sprites.length; i++) {
        // Slots 135 to 164 come from /131.png to /160.png, the listed slots are left null, and all
        // others come from /d<i>.png.
        if ((i >= 135)&&(i <= 164))
          sprites[i] = Image.createImage("/" + (i-4) + ".png");
        else if(i == 10 || i == 14 || i == 18 || i == 22 || i == 26 || i == 30 || i == 34 || i == 38 || i == 42 || i == 46 || i == 80 || i == 81 || i == 91)
        ;
        else 
          sprites[i] = Image.createImage("/d" + i + ".png");
        
        System.gc();
        setProgress(30 + 70*i/sprites.length);
      }
      System.gc();
      arrowImage = Image.createImage("/d171.png");
      animFrames = new Image[4];
      for (i = 0; i < 4; i++) {
        // Title frames come from /d172.png to /d175.png.
        animFrames[i] = Image.createImage("/d" + (i+172) + ".png");
      }
      
      System.gc();
      carImages = new Image[8];
      for (i = 0; i < 8; i++) {
	        carImages[i] = Image.createImage("/d" + (i+176) + ".png");
      }

	  System.gc();
      logo = Image.createImage("/dh2.png");
    } catch (Exception ignored) {
    }
    System.gc();
    return flag;
  }

  /**
   * Replaces any current player with one for the given track, prepared to the PREFETCHED state so
   * it can start at once, and starts it only when sound is on. Track 0 loads /0.mid, track 2
   * reuses /1.mid, and any other n loads /d<n>.mid, so 12 loads /d12.mid. Errors are printed and
   * leave no player.
   */
  void playMusic(int trackIdx, boolean loopPlayback) {

    this.musicTrack = trackIdx;

    // During the false-start replay the signal track is not restarted; the track number is still
    // recorded above.
    if (state == 6 && subState == 99 && trackIdx == 13) {
      return;
    }
    try {

      if (this.musicPlayer != null) {
        this.musicPlayer.stop();
        this.musicPlayer.close();
        this.musicPlayer = null;
      }

      // A loop count of -1 repeats the track until it is stopped, as MMAPI defines it.
      int loopCount = loopPlayback ? -1 : 1;

      InputStream mid;
        
      if(trackIdx == 0) {
          mid = getClass().getResourceAsStream("/" + trackIdx + ".mid");
      }
      else if (trackIdx == 2)
      {
          mid = getClass().getResourceAsStream("/1.mid");
      }
      else {
          mid = getClass().getResourceAsStream("/d" + trackIdx + ".mid");
      }

        this.musicPlayer = Manager.createPlayer(mid, "audio/midi");
        mid = null;

        this.musicPlayer.realize();
        this.musicPlayer.prefetch();

        this.musicPlayer.setLoopCount(loopCount);

        if (this.soundOn)
        {
          this.musicPlayer.start();
        }

    } catch (Exception ex) {
        ex.printStackTrace();
    }
  }

  /**
   * Stopping returns the player to PREFETCHED so resumeMusic can restart it; the player is only
   * closed and dropped when exiting.
   */
  void stopMusic() {
    try {
      if (this.musicPlayer != null) {
        this.musicPlayer.stop();
    }
    } catch (Exception ignored) {
    }
    try {
      if (exiting) {
        if (this.musicPlayer != null) {
          this.musicPlayer.close();
          this.musicPlayer = null;
        }
        System.gc();
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * In the race only track 14 during the running phase may resume; on other screens a stopped but
   * prefetched player is started again from where it stopped.
   */
  public void resumeMusic(){
    if (state == 6 && musicTrack != 14) {
      return;
    }
    if(state == 6 && subState != 2) {
      return;
    }

      if (this.musicPlayer != null && this.musicPlayer.getState() == Player.PREFETCHED) {
        try {
          this.musicPlayer.start();
        } catch (Exception ignored) {
        }
      }

    }

  void onMusicChange(boolean soundOn) {
    
  }

  String labelFor(int value) {
    return null;
  }

  /**
   * Frees the images held by the object in GameMIDlet.canvas and then that reference itself,
   * collecting garbage between steps, before this screen loads its own images. It starts in state
   * -3, notes whether a saved record exists, marks both recordings empty and loads the loading-bar
   * frames, jump sheets and hurdle images.
   */
  public GameScreen() {

    GameMIDlet.canvas.bufferImage = null;
    System.gc();
    for (int i = 0; i < GameMIDlet.canvas.titleImages.length; i++) {
      GameMIDlet.canvas.titleImages[i] = null;
    }
    System.gc();
    for (int i = 0; i < GameMIDlet.canvas.logoImages.length; i++) {
      GameMIDlet.canvas.logoImages[i] = null;
    }
    GameMIDlet.canvas.cmccImage = null;
    GameMIDlet.canvas.sinaImage = null;
    System.gc();
    GameMIDlet.canvas = null;
    System.gc();
    state = -3;
    subState = 0;
    font = chooseFont();
    lineHeight = font.getHeight() + 1;

      try {
        // Opening with create set makes the store if it is missing, so on the very first launch it
        // has zero records and firstRun becomes true.
        RecordStore recStore = RecordStore.openRecordStore("UserData", true);
        if (recStore.getNumRecords() <= 0) {
          firstRun = true;
        }
        recStore.closeRecordStore();
      } catch (RecordStoreException ignored) {
      }
    

    // A -1 at step 0 means no recorded run; the ghost lane only gets a car when trackData[1][0] is
    // 0 or more.
    trackData[0][0] = -1;
    trackData[1][0] = -1;

	  try {	
	      gresImages = new Image[3];
	      for (int i = 0; i < 3; i++) {
	        gresImages[i] = Image.createImage("/gres" + i + ".png");
	      }
	      // Jump sheets come from /205.png to /207.png and hurdle images from /199.png and
	      // /200.png.
	      for (int i = 0; i < 3; i++) {
            String resourceName = String.valueOf(i + 205);
            jumpSheets[i] = Image.createImage("/" + resourceName + ".png");
        }

        for (int i = 0; i < 2; i++) {
            String resourceName = String.valueOf(i + 199);
            hurdleImages[i] = Image.createImage("/" + resourceName + ".png");
        }
	  } catch (Exception ignored) {
	  }
}

  /**
   * Marks every step of both the current and the best recording as unrecorded.
   */
  void clearTrackData(){
    for(int i=0;i<500;i++){
      trackData[0][i] = trackData[1][i] = -1;
    }
  }
  
  /**
   * Reads record 1 into the fields and returns the milliseconds since the stored save time. With
   * no record saveTime stays -1, so the result is the current time plus one, far past any age
   * limit, which forces a new save. The record must be at least 525 bytes long; a store error
   * returns 0.
   */
  long loadSave() {
    try {
      RecordStore recStore = RecordStore.openRecordStore("UserData", true);
      if (recStore.getNumRecords() > 0) {
        byte[] saveData = recStore.getRecord(1);
        // Eight bytes little-endian, each masked to its own byte so sign extension of the byte
        // values cannot leak into higher bits.
        saveTime 
        = (saveData[0]&0xFFl)+((long)saveData[1]<<8&0xFF00l)+((long)saveData[2]<<16&0xFF0000l)+((long)saveData[3]<<24&0xFF000000l)
        +((long)saveData[4]<<32&0xFF00000000l)+((long)saveData[5]<<40&0xFF0000000000l)+((long)saveData[6]<<48&0xFF000000000000l)+((long)saveData[7]<<56&0xFF00000000000000l);
        // Four bytes little-endian; the top byte carries the sign, so a stored -1 reads back as
        // -1.
        bestTime = (saveData[8]&0xFF)+(saveData[9]<<8&0xFF00)+(saveData[10]<<16&0xFF0000)+(saveData[11]<<24&0xFF000000);
        // Two bytes read unsigned and then cast to short.
        level = (short)((saveData[12]&0xFF)+(saveData[13]<<8&0xFF00));
        stats[0] = (short)((saveData[14]&0xFF)+(saveData[15]<<8&0xFF00));
        stats[1] = (short)((saveData[16]&0xFF)+(saveData[17]<<8&0xFF00));
        stats[2] = (short)((saveData[18]&0xFF)+(saveData[19]<<8&0xFF00));
        stats[3] = (short)((saveData[20]&0xFF)+(saveData[21]<<8&0xFF00));
        // Kept as a signed byte so -1 (no car) survives the round trip.
        bestCar = saveData[22];
        for(int i=0;i<500;i++)
          trackData[1][i] = saveData[23+i];

      	soundOn = saveData[524]==1;
      }
      recStore.closeRecordStore();
      return new Date().getTime()-saveTime;
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
    System.gc();
    return 0;
  }

  /**
   * Rewrites record 1, creating a zeroed 527-byte record first if the store is empty; saveTime is
   * always written, the rest only when full is set. A partial save of a new record therefore
   * leaves the other fields zero.
   */
  void saveData(boolean full){
    try {
      RecordStore recStore = RecordStore.openRecordStore("UserData", true);
      byte[] saveData;
      if (recStore.getNumRecords() > 0) {
          saveData = recStore.getRecord(1);
      }else{
          saveData = new byte[525+2];
          recStore.addRecord(saveData,0,525+2);
      }
      saveData[0] = (byte)(saveTime>>>0&0xFF);
      saveData[1] = (byte)(saveTime>>>8&0xFF);
      saveData[2] = (byte)(saveTime>>>16&0xFF);
      saveData[3] = (byte)(saveTime>>>24&0xFF);
      saveData[4] = (byte)(saveTime>>>32&0xFF);
      saveData[5] = (byte)(saveTime>>>40&0xFF);
      saveData[6] = (byte)(saveTime>>>48&0xFF);
      saveData[7] = (byte)(saveTime>>>56&0xFF);
      if(full){
        saveData[8] = (byte)(bestTime>>>0&0xFF);
        saveData[9] = (byte)(bestTime>>>8&0xFF);
        saveData[10] = (byte)(bestTime>>>16&0xFF);
        saveData[11] = (byte)(bestTime>>>24&0xFF);
        saveData[12] = (byte)(level>>>0&0xFF);
        saveData[13] = (byte)(level>>>8&0xFF);
        // Magnitudes are saved, so the stats read back as values 0 to 65535 cast to short.
        saveData[14] = (byte)(Math.abs(stats[0])>>>0&0xFF);
        saveData[15] = (byte)(Math.abs(stats[0])>>>8&0xFF);
        saveData[16] = (byte)(Math.abs(stats[1])>>>0&0xFF);
        saveData[17] = (byte)(Math.abs(stats[1])>>>8&0xFF);
        saveData[18] = (byte)(Math.abs(stats[2])>>>0&0xFF);
        saveData[19] = (byte)(Math.abs(stats[2])>>>8&0xFF);
        saveData[20] = (byte)(Math.abs(stats[3])>>>0&0xFF);
        saveData[21] = (byte)(Math.abs(stats[3])>>>8&0xFF);
        saveData[22] = bestCar;
        for(int i=0;i<500;i++)
          saveData[23+i] = trackData[1][i];
    	if(soundOn)
    	  saveData[524] = 1;
    	else
    	  saveData[524] = 0;
      }
      recStore.setRecord(1, saveData, 0, 525+2);
        recStore.closeRecordStore();
      } catch (RecordStoreException ignored) {
      }
  }
  /**
   * Three points per win, two per second, one per third, plus the bonus points in stats[3]: stats
   * {2, 1, 0, 4} give 6 + 2 + 0 + 4 = 12.
   */
  int computeScore(){return Math.abs(stats[0])*weights[0]+Math.abs(stats[1])*weights[1]+Math.abs(stats[2])*weights[2]+Math.abs(stats[3]);}
  /**
   * Points still needed on the current level; at level 1 with a score of 12 the threshold 13
   * leaves 1, and 0 or less means the level can be left.
   */
  int remainingBudget(){return levelThresholds[level]-computeScore();}

  /**
   * The game loop: each pass sleeps, waits while paused, restarts the timer, runs the handler for
   * the current state unless a fade is pending, then repaints and commits any state change. When
   * the loop ends it stops music, drops the sprites and asks GameMIDlet to reset its canvas.
   */
  public void run() {
    int fadePending = 0;
    this.keyState = 0;
    this.lastKeyState = 0;
    try {
      while (!finished) {
        this.tickCount++;
        // requestExit only sets the flag; the loop notices it here at the start of the next pass.
        if(exiting){
            break;
        }
        if (!paused){
          repaintRequested = true;
        }
        try{Thread.sleep(40L);}catch(Exception ignored){}
        if (state >= 0) {
        }
        // While paused this spins repainting the pause menu until a soft key sets
        // repaintRequested; when not paused the flag was set just above, so the loop runs once and
        // exits.
        do {
          if (paused) {
            menuSel=menuSel<0?1:menuSel;
            menuSel%=2;
            repaint();
            serviceRepaints();
          }
        } while (!repaintRequested);
          // Each tick cancels the pending timer task and schedules a new one 100 ms later.
          restartTimer();
          Date currentTime = new Date();
          // Real milliseconds since the previous tick, normally at least 100 in the race because
          // of the extra sleep there.
          int elapsed = (int)(currentTime.getTime() - lastFrameTime.getTime());
          lastFrameTime = currentTime;
          repaintRequested = false;
          extraFlag = false;
          frameCounter++;
          try {
            // The local copy hides the field; clearing the field now means presses arriving during
            // this tick are kept for the next one.
            int keyState = this.keyState;
            this.keyState = 0;
            stateChanged = false;

            // fadePending is 1 while a fade is pending, so no handler runs and no input is consumed until
            // the new state is committed.
            if (fadePending == 0) {
            nextState = state;
            nextSubState = subState;
            switch (state) {
            case -3:
              // Waits 15 ticks (about 0.6 s) on the white screen, then does the whole load in this
              // thread, switching state directly to -2 so the loading bar shows.
              if (frameCounter >= 15) {
                try {
                  requestGc();
                  onMusicChange(true);
                  setSoftKeyAction(0,0);
                  state = -2;
                  redraw = true;
                  repaintSafe();
                  scoreCounter = 0;
                  
                  setProgress(0);
                  // rewrite the save when it is new or its stored time is more than 30 days old
                  if (firstRun || loadSave() > 2592000000L) {
                    // A first run clears both recordings and writes a full record; an old save
                    // only has its time refreshed by a partial write.
                    if(firstRun){
                      clearTrackData();
                    }
                    saveTime = new Date().getTime();
                    saveData(firstRun);
                  }

                  setProgress(10);
				  if(loadImages(firstRun)){
                  }

                  setProgress(100);
                  // The title screen follows through the normal fade, because nextState differs
                  // from state.
                  nextState = 1;
                  for(int i=0;i<3;i++)
                    gresImages[i] = null;
                  System.gc();
                }
                catch (Exception exception2) {
                  exception2.printStackTrace();
                  state = -1;
                  nextState = -1;
                  messageText = exception2.toString();
                  subState = 0;
                  setSoftKeyAction(1, 0);
                }
              }

              break;
            case -1:
              if((subState==0)){
                redraw = true;
                nextSubState=1;
              }
            break;
            // The title screen: its first tick starts the looping title music, then the direction
            // bits move menuIndex through 0..3 and confirm starts the chosen entry.
            case 1:
              if (subState == 0) {

                setSoftKeyAction(0, 0);

                for(int i=0;i<3;i++){
                    if(gresImages[i]!=null)
                        gresImages[i] = null;
                }

                System.gc();
                onStateReset();

                playMusic(0,true);

                nextSubState = 1;
              }
              if ((keyState & 0x20040) != 0) {
                // The post-increment tests the old value, so from 3 the index becomes 4 and is
                // reset to 0, while from 2 it simply becomes 3.
                if (menuIndex++ >= 3)
                	menuIndex = 0;
              }
              if ((keyState & 0x10010) != 0) {
                if (--menuIndex < 0)
                	menuIndex = 3;
              }
              if ((keyState & 0x100020) != 0) {
                  // Entry 0 starts the championship at the status screen in qualifying mode, 1
                  // opens options, 2 the help pages, and 3 ends the loop through requestExit.
                  switch (menuIndex) {
                  case 0:
                  	nextState = 3;
                    nextSubState = 0;	
                    mode = -2;
                    bonusFlag = true;
                    mode = 0;
                    nextState = 3;
                    nextSubState = 0;
                    break;
                  
                case 1:
                    nextState = 14;
                    break;
                    
                case 2:
                    nextState = 15;
                    subIndex = 0;
                    break;
                        
                  case 3:
                    requestExit();
                    break;
                  
                  }
              }

              break;
            // Mode menu: the first tick preselects an entry from mode and starts the title music,
            // then confirm starts the chosen mode and any other key bits move the selection.
            case 2:
              switch (subState) {
              case 0:
                redraw = true;
                setSoftKeyAction(0, 0);
                onStateReset();
                
                playMusic(0,true);

                switch (mode) {
                case -1:
                  if (bonusStage)
                    menuChoice = 2;
                  else
                    menuChoice = 1;
                  break;
                case 0:
                  menuChoice = 0;
                  break;
                case 1:
                  menuChoice = 1;
                  break;
                default:
                  menuChoice = 0;
                }
                nextSubState = 1;
                break;
              case 1:
                if ((keyState & 0x100000) != 0) {
                  int entry = menuChoice;
                  // With bonusStage set the second entry is skipped, so menu positions 1 and 2 map
                  // to choices 2 and 3.
                  if (bonusStage && menuChoice>=1) {entry++;}
                  switch (entry) {
                  case 0:
                    bonusFlag = true;
                    mode = 0;
                    nextState = 3;
                    nextSubState = 0;
                    break;
                  case 1:
                    bonusFlag = false;
                    mode = -1;
                    nextState = 12;
                    nextSubState = 0;
                    break;
                  case 2:
                    mode = 13;
                    nextState = 13;
                    nextSubState = 0;
                    break;
                  case 3:
                    mode = -1;
                    nextState = 12;
                    nextSubState = 0;
                    break;
                  }
                  break;
                }
                if(keyState!=0){
                	// Three entries in both cases; only the up and down step bits change the
                	// choice, as wrapIndex shows.
                	menuChoice = wrapIndex(keyState, menuChoice, 3, 10);
                	redraw = true;
                }
                break;
              }
              break;
            // Championship status screen: confirm goes to car selection and a soft-key action back
            // to the mode menu.
            case 3:
              if (subState <= 0) {
                setSoftKeyAction(0, 0);
                onStateReset();
                
                redraw = true;
                nextSubState = 1;
                stepCounter = 30;
              }
              if ((keyState & 0x100000) != 0) {
                nextState = 4;
                nextSubState = 0;
              }
              if (actionFired) {
                nextState = 2;
                nextSubState = 0;
              }
              break;
            case 4:
              // The tutorial flags are recomputed every tick on this screen, so whatever
              // GameMIDlet.saveData[1] holds when the player confirms decides whether the race
              // stops for prompts.
              if(GameMIDlet.saveData[1]==0){
                  tutorialOn=true;
              }else{
                  tutorialOn=false;
              }
              if(tutorialOn){
                  tutorialStage1 = tutorialStage3 = tutorialStage4 = tutorialStage5 = true;
              }else{
                  blocked=tutorialStage1 = tutorialStage3 = tutorialStage4 = tutorialStage5 = false;
              }
              if (subState == 0) {
                setSoftKeyAction(0, 0);
                onStateReset();
                
                redraw = true;
                selectedCar = (byte)(0);
                nextSubState = 1;
              }
              // The grid is two rows of four: left and right step by one, up and down by four, and
              // all moves stay below carCounts[level]. At level 2 (three cars) moving down from 1
              // gives 5, which is then pulled back to 2.
              if((keyState&0x10000)!=0){
                if((selectedCar-1)>=0){
                  selectedCar--;
                  redraw = true;
                }
              }else if((keyState&0x20000)!=0){
                if((selectedCar+1)<carCounts[level]){
                  // Only car types 0 to 7 can be picked here, even when carCounts allows more.
                  if((selectedCar+1)<8)
                    selectedCar++;
                  redraw = true;
                }
              }
              if((keyState&0x40000)!=0){
                selectedCar-=4;
                if(selectedCar<0){
                  selectedCar=0;
                }
                redraw = true;
              }else if((keyState&0x80000)!=0){
                if((selectedCar+4)<8){
                  selectedCar+=4;
                }
                if(carCounts[level]<=selectedCar){
                  selectedCar = (byte)(carCounts[level]-1);
                }
                redraw = true;
              }
              if ((keyState & 0x100000) != 0) {
                nextState = 5;
                nextSubState = 0;
              }
              if (actionFired) {
                if (mode == 0) {
                  nextState = 3;
                } else
                  nextState = 3;
                nextSubState = 0;
              }
              break;
            // Pre-race screen: music is stopped on every tick, and confirm starts the race with
            // the false-start count reset.
            case 5:
                stopMusic();
                if (subState == 0) {
                  if (mode != 0) {
                    setSoftKeyAction(0, 0);
                    onStateReset();
                  } else {
                    setSoftKeyAction(0, 0);
                    onStateReset();
                  }
                  redraw = true;
                  nextSubState = 1;
                  stepCounter = 30;
                }
                stepCounter--;
                if ((keyState & 0x100000) != 0) {
                  nextState = 6;
                  nextSubState = 0;
                  falseStarts = 0;
                }
                break;
            case 6: {
                // mark the first hurdle the player has just cleared
                for (int i = 0; i < 10; i++) {
                  // Player position plus its lane offset, in fixed point; for hurdle 0 the window
                  // is (385 - 200) << 7 = 23680 plus 7000 to 10500, so 30680 to 34180. At most one
                  // hurdle is marked per tick and none while a jump is already showing.
                  int playerX = positions[3] + (carOffsets[3][0] << 7);
                  if (playerX > (trackX[i] - 200 << 7) + 7000 && playerX <= (trackX[i] - 200 << 7) + 10500
                      && !hitFlags[i] && !cleanClear && !jumping) {
                    jumping = true;
                    hurdleTouched = true;
                    hitFlags[i] = true;
                    break;
                  }
                }

                // The extra sleep makes each race tick at least 100 ms.
                try{Thread.sleep(60L);}catch(Exception ignored){}
                int keepCars = 0;
		        // Taps scaled to a rate where one tap per 100 ms gives 50: 1 tap over 100 ms is
		        // sqrt(2500) = 50, 2 taps sqrt(5000) = 70, none gives 0. The counter is reset here
		        // every tick, whether or not the rate is used.
		        int tapRate = isqrt(pressCount * 50 * 50 * 100 / elapsed);
		        pressCount = 0;
                switch (subState) {
                // After a false start, -1 falls through to the full reset with keepCars set, so
                // the same cars line up again.
                case -1:
                    keepCars = 1;
                case 0: {
                    car1Jumping = false;
                    car2Jumping = false;
                    jumping = false;
                    car4Jumping = false;
                    hurdleTouched = false;
                    cleanClear = false;
                    for (int i = 0; i < 10; i++) {
                    	hitFlags[i] = false;
                    }
                    
                    // Action code 6 makes the left soft key open the pause menu during the race.
                    setSoftKeyAction(6, 0);
                    onReset();
                    redraw = true;
                    nextSubState = 1;
                    // Countdown from -60: rivals walk in before -50, the ready music plays at -50,
                    // taps from -30 count as false starts, and the race starts at 0.
                    stepCounter = -60;
                    scrollX = 0;
                    finishedCount = 0;
                    for (int i = 0; i < 500; i++) {
                      trackData[0][i] = -1;
                     }
                    // Counts car types already used; the player's type is marked first so no rival
                    // repeats it or another rival.
                    byte[] carUsed = new byte[9];
                    carUsed[selectedCar] = 1;
                    for(int i=0;i<5;i++){
                      if(i != 0){
                        // The shift binds after the addition, so a rival starts at (-50 + start
                        // delay) * 256: lane 2 at -12800 and lane 1 at -12288. It then walks
                        // forward at 512 to 1023 per tick until it reaches 0.
                        positions[i] = -50 + carOffsets[i][3] << 8;
                        velocities[i] = 512+randomInt(512);
                        animCounters[i] = 0;
                        finishTimes[i] = -1;
                      }else{
                        positions[i] = 0;
                        velocities[i] = 0;
                        animCounters[i] = 0;
                        finishTimes[i] = -1;
                      }
                      if(keepCars==0){
                        int m = -1;
                        // Lane 3 takes the chosen car, lane 0 takes the best run's car only
                        // outside the championship and only when a recording exists, and lanes 1,
                        // 2 and 4 draw distinct random types from the first min(8, level + 4). At
                        // level 0 that is types 0 to 3, and with the player's type 0 taken the
                        // three rivals get exactly 1, 2 and 3.
                        if(i==3){
                          m = selectedCar;
                        }else if(i==0){
                          if(mode!=0&&trackData[1][0]>=0)
                          m = bestCar;
                        }else{
                          int pool = Math.min(8, level+4);
                          do{
                            m = randomInt(pool);
                          }while(carUsed[m]>=1);
                          carUsed[m]++;
                        }
                        if (m >= 0) {
                          carStats[i] = carTypes[m];
                          carIconIds[i] = carIconIdsBig[m];
                          if(m != 8)resultIcons[i] = carIconIdsSmall[m];
                        }else{
                          // A lane without a car is skipped by the race update and, for lane 0, by
                          // the drawing.
                          carStats[i] = null;
                          resultIcons[i] = -1;
                        }
                      }
                    }
                    break;
                }
                case 1:
                    redraw = true;
                    // While the first tutorial stage is armed and the player is in this range, the
                    // countdown waits for a key matching these masks; the key clears the stage and
                    // the blocking.
                    if ((positions[3] > -8500 && positions[3] < -6000) && tutorialStage1) {
                         tutorialStage2 = true;
                         blocked = true;
                         if ((keyState & 0x1008002) == 0 && (keyState & 0x1008008) == 0) {
                             break;
                         }
                         tutorialStage1 = false;
                         tutorialStage2 = false;
                         blocked = false;
                         break;
                     }
                    // Before -50 rivals walk in; while any is still short of 0 the counter is put
                    // back to -60 (then -59 after the increment below), so the countdown only
                    // starts once all have arrived.
                    if (stepCounter < -50) {
                        int moving = 0;
                        for (int car = 1; car < 5; car++) {
                            if (velocities[car] > 0) {
                                animCounters[car]++;
                                positions[car] += velocities[car];
                                if (positions[car] > 0) {
                                    positions[car] = 0;
                                    velocities[car] = 0;
                                    animCounters[car] = 0;
                                }
                                else {
                                    moving = 1;
                                }
                            }
                        }
                        if (moving != 0) {
                            stepCounter = -60;
                        }
                    }
                    else if (stepCounter == -50) playMusic(12, false);
                    // At 0 the race begins; setting -1 lets the increment below make the first
                    // recorded step 0.
                    if (stepCounter >= 0) {
                        stepCounter = -1;
                        nextSubState = 2;
                        playMusic(13, false);
                        try{Thread.sleep(100L);}catch(Exception ignored){}
                    }
                    else if (stepCounter >= -30 && tapRate > 0) {
                        // tapping before the start signal is a false start
                        playMusic(13, false);
                        try {Thread.sleep(100L);
                        } catch (Exception ignored) {
                        }
                        // The replay in subState 99 runs the player forward alone, counting this
                        // false start.
                        nextSubState = 99;
                        falseStarts++;
                        stepCounter = 0;
                    }
                    stepCounter++;
                    break;
                // One race step: tutorial checks, recording the tap rate, jump handling, then
                // speed and position for every lane, finish detection and ranking, and finally the
                // camera.
                case 2: {
                    redraw = true;
                    int allFinished = 1;
                    byte newlyFinished = 0;
                    int playerPos = positions[3];
                    // On the first step the third tutorial stage holds the race until a tap key is
                    // pressed.
                    if(stepCounter==1&& tutorialStage3) {
                        blocked = true;
                        if ((keyState & 0x1008002) == 0 && (keyState & 0x1008008) == 0) {
                            break;
                        }
                        tutorialStage3 = false;
                        blocked = false;
                        break;
                    }
                    // Around the first hurdle the fourth tutorial stage holds the race until a
                    // jump key clears it.
                    if(positions[3]>29500&&positions[3]<33000){
                        if(((keyState&0x80100)!=0)||((keyState&0x100020)!=0)||((keyState&0x40004)!=0)){
                        tutorialStage4=false;blocked=false;}
                        if(tutorialStage4){blocked=true;break;}
                    }
                    if(positions[3]>45000&&positions[3]<50000&&tutorialStage5){
                        blocked=true;
                        if(((keyState&0x80100)==0)&&((keyState&0x100020)==0)&&((keyState&0x40004)==0)){
                            break;
                        }
                        tutorialStage5=false;blocked=false;
                        break;
                    }
               // The recording is a byte per step, so rates above 127 are stored as 127: a rate of
               // 70 is kept and 200 becomes 127.
               if(tapRate<128)trackData[0][stepCounter]=(byte)(tapRate);
               else trackData[0][stepCounter]=127;

                    // The championship uses the AI row of its level; every other mode uses the
                    // last row.
                    short runLevel = (mode==0)?level:(short)9;
                    
                    // A jump counts only once the player is past the start line; for each hurdle
                    // in turn it either matches or costs 20 speed. A match within -2000..8000 of
                    // the hurdle base at speed 1800 or more starts the jump, as a clean clear from
                    // 0 to 7000 and as a knocked hurdle elsewhere in the window. A jump far from
                    // every hurdle costs 10 times 20 = 200.
                    if(((keyState&0x80100)!=0)||((keyState&0x100020)!=0)||((keyState&0x40004)!=0)){
                        int temp = positions[3] + (carOffsets[3][0] << 7);
                        if (positions[3] > 0) {
                            for(int i=0;i<10;i++){
                                if(temp >= (trackX[i]-200 << 7) - 2000 && temp <= (trackX[i]-200 << 7) + 8000 && velocities[3] >= 1800){
                                    jumping = true;
                                    if(temp >= (trackX[i]-200 << 7) && temp <= (trackX[i]-200 << 7) + 7000){
                                        cleanClear = true;
                                        break;
                                    }
                                    hurdleTouched = true;
                                    hitFlags[i] = true;
                                    break;
                                }
                                jumping = true;
                                velocities[3] -= 20;
                            }
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                    if (carStats[i] != null) {
                        // A lane at or behind the start line gets its base speed when it starts:
                        // the player and the ghost when their recording for this step is positive,
                        // a rival by chance (two in three once the player has left, one in eight
                        // otherwise).
                        if (positions[i] <= 0) {
                            if (i == 3) {
                                // After 30 steps at the line the player is started at rate 50
                                // anyway.
                                if (stepCounter > 30) {
                                    trackData[0][stepCounter]=(byte)(50);
                                }

                                if (trackData[0][stepCounter] > 0)
                                {
                                    velocities[3] = carStats[3][4];
                                    if (trackData[0][stepCounter] > 50) {
                                        // Taps above 50 add to the base speed: car type 0 (base
                                        // 1500, factor 162) at rate 70 gets 162 * 20 * 256 / 50 >>
                                        // 8 = 64, starting at 1564.
                                        velocities[3] += carStats[3][1] * (trackData[0][stepCounter]-50) * speedScale[gcRequested] / 50 >> 8;
                                    }
                                }
                            }
                            else if (i == 0) {
                                if (trackData[1][stepCounter] > 0)
                                {
                                    velocities[0] = carStats[0][4];
                                    if (trackData[1][stepCounter] > 50) {
                                        velocities[0] += carStats[0][1] * (trackData[1][stepCounter]-50) * speedScale[gcRequested] / 50 >> 8;
                                    }
                                }
                            }
                            else if (playerPos > 0 && randomInt(3) > 0 || randomInt(8) == 0) {
                                velocities[i] = carStats[i][4];
                            }
                        }
                        else if (finishTimes[i] < 0) {
                                if(velocities[i]>1000){
                                    velocities[i] -= (velocities[i]-1000)*(velocities[i]-1000)>>16;
                                }
                                velocities[i] -= carStats[i][2];

                                // Acceleration is possible only below the car's speed limit; the
                                // player and ghost use their recorded rate for this step and the
                                // last one, and rivals choose by their gap to the player.
                                if ( velocities[i] < carStats[i][3]) {
                                    byte accel, prev=0;
                                    if(i==3){
                                        accel = trackData[0][stepCounter];
                                        if(stepCounter > 0)prev = trackData[0][stepCounter-1];
                                    }else if(i==0){
                                        accel = trackData[1][stepCounter];
                                        if(stepCounter > 0)prev = trackData[1][stepCounter-1];
                                    }else if(positions[i]<playerPos-7680){
                                        accel = 100;
                                    }else if(positions[i]<playerPos-1920){
                                        int roll = randomInt(100);
                                        if (roll < aiTable[runLevel][2]) {
                                            accel = 100;
                                        }else if(roll<aiTable[runLevel][3]){
                                            accel = 50;
                                        }else{
                                            accel = 0;
                                            prev = 50;
                                        }
                                    }else if(mode==1&&positions[i]>playerPos+7680){
                                        accel = 0;
                                        prev = 0;
                                    }else{
                                        int roll = randomInt(100);
                                        if (roll < aiTable[runLevel][0]) {
                                            accel = 100;
                                        }else if(roll<aiTable[runLevel][1]){
                                            accel = 50;
                                        }else{
                                            accel = 0;
                                            prev = 50;
                                        }
                                    }
                                if (accel > 0) {
                                    // Full boost is about factor * accel / 90: type 0 at accel 100
                                    // gains 162 * 100 * 256 / 90 >> 8 = 180. The fallback below
                                    // uses the previous rate with one more shift, so at 50 it
                                    // gains 45.
                                    int k = carStats[i][1] * accel * speedScale[gcRequested] / 90 >> 8;
                                    velocities[i] += k;
                                    if(hurdleTouched && i == 3)velocities[i] -= 30;
                                    if(cleanClear && i == 3)velocities[i] += 30;
                                } else if (prev > 0) {
                                    int k = carStats[i][1] * prev * speedScale[gcRequested] / 90 >> 9;
                                    velocities[i] += k;
                                    if(hurdleTouched && i == 3)velocities[i] -= 30;
                                    if(cleanClear && i == 3)velocities[i] += 30;
                                }
                                }

                            // A running, unfinished car never drops below 900 per step.
                            velocities[i]=Math.max(900,velocities[i]);
                        }
                        // Every lane with a car moves each step, including waiting ones at speed 0
                        // and those already past the line.
                        positions[i] += velocities[i];

                        // Fast runners advance their animation every step and slower ones every
                        // second step.
                        if (velocities[i] > 1300||
                        (velocities[i] > 0 && (stepCounter & 1) == 1))
                        ++animCounters[i];

                        // Lanes 1 to 4 finish at 384000; the time is the step times ten plus the
                        // fraction of the last step before the line. At step 150, position 385000
                        // and speed 2000: 1500 + 10 - 1000 * 10 / 2000 = 1505, shown as 15.05. The
                        // ghost lane never finishes or ranks.
                        if (i > 0 && finishTimes[i] < 0 && positions[i] > 384000) {
                        	finishTimes[i] = stepCounter*10+(10-(positions[i]-384000)*10/velocities[i]);

                                if (finishedCount == 0) {
                                  stopMusic();
                                  playMusic(15, false);
                                }
                                rankOrder[finishedCount] = (byte)i;
                                finishedCount++;
                                newlyFinished++;
                        }

                        if (i > 0 && finishTimes[i] < 0)allFinished = 0;
                    }
                    }

                    // order cars that crossed the line in the same step by finish time
                    if (newlyFinished >= 2) {
                    // Only the block added in this step is sorted, so earlier places stay fixed.
                    for (int first = finishedCount-newlyFinished; first < finishedCount - 1; first++)
                        for (int second = first + 1; second < finishedCount; second++)
                        if (finishTimes[rankOrder[first]] > finishTimes[rankOrder[second]]) {
                            byte swap = rankOrder[first];
                            rankOrder[first] = rankOrder[second];
                            rankOrder[second] = swap;
                        }
                    }


                    // The camera is the player's pixel x plus its lane offset, kept between 0 and
                    // the far edge of the last tile minus the 240-pixel view.
                    scrollX = (positions[3] >> 7) + carOffsets[3][0];
                    scrollX = Math.max(0,
                    Math.min(trackSegments[trackSegments.length-1][1] + sprites[trackSegments[trackSegments.length-1][0]].getWidth()-240,
                    scrollX));
                    // The race ends when lanes 1 to 4 have all finished or at step 499, the end of
                    // the recording arrays.
                    if (allFinished == 0 && stepCounter < 499) {
                    stepCounter++;
                    }else{
                    if (finishTimes[3] < 0)
                    {
                        rankOrder[finishedCount] = 3;
                        finishedCount++;
                    }
                    nextSubState = 3;
                    stepCounter = 0;
                    }
                    redraw = true;
                    break;
                }
                // Post-race sequence by step: 0 to 9 the runners carry on, at 10 rivals are moved
                // past the end of the track, 11 to 39 they walk back, at 40 each lane gets its end
                // pose, and at 80 the results screen follows. An unfinished player skips straight
                // to 40.
                case 3:
                    if(stepCounter<10){
                        if (finishTimes[3] < 0)
                          stepCounter = 39;
                        else
                        {
                            for (int i = 0; i < 5; i++) {
                                positions[i] += velocities[i];
                                animCounters[i]++;
                            }
                        }
                    }else if(stepCounter == 10){
                        if(finishTimes[3] >= 0){
                            animCounters[0] = -1;
                            for(int i=1;i<5;i++){
                                // The whole sum is shifted, placing each rival its finish offset
                                // beyond the last tile and the first walk-back frame, in fixed
                                // point.
                                positions[i] = carOffsets[i][2]+trackSegments[trackSegments.length-1][1] + sprites[trackSegments[trackSegments.length-1][0]].getWidth() + sprites[walkBackFrames[0]].getWidth()<<7;
                                animCounters[i] = -1;
                            }
                        }
                    }else if(stepCounter < 40){
                        for(int i=1;i<5;i++){
                            // Each rival walks back 8 pixels per step until 40 minus its start
                            // delay, so lanes stop at different places.
                            if(stepCounter<40-carOffsets[i][3]){
                            positions[i] -= 1024;
                            animCounters[i]--;
                            }
                        }
                    }
                      else if(stepCounter==40){
                          // In qualifying only times within the limit count: the leader within it
                          // wins and the rest within it are placed, anyone over it loses.
                          // Otherwise first wins, fourth loses and the middle places are placed;
                          // unfinished runners always lose.
                          for(int i=0;i<4;i++){
                          if(finishTimes[rankOrder[i]] < 0){
                            animCounters[rankOrder[i]] = -2;
                          }else{
                            if(mode==0&&bonusFlag){
                              if(finishTimes[rankOrder[i]] <= timeLimits[level]){
                                if(i==0)animCounters[rankOrder[i]] = -1;
                                else animCounters[rankOrder[i]] = -3;
                              }else{
                                animCounters[rankOrder[i]] = -2;
                              }
                            }else{
                              if(i==0)animCounters[rankOrder[i]] = -1;
                              else if(i==3)animCounters[rankOrder[i]] = -2;
                              else animCounters[rankOrder[i]] = -3;
                            }
                          }
                          }
                      }else if(stepCounter >= 80){
                        setSoftKeyAction(0, 0);
                        onStateReset();

                        nextState = 7;
                        nextSubState = 0;
                      }
                    redraw = true;
                    stepCounter++;
                    break;
                // False-start replay: the player runs at base speed for 20 steps, then a second
                // false start ends the race with no podium and a zero time, while a first one
                // restarts the countdown with the same cars.
                case 99:
                velocities[3] = carStats[3][4];
                positions[3] += velocities[3];
                if (velocities[3] > 1000 ||
                (velocities[3] > 0 && (stepCounter & 1) == 1))
                ++animCounters[3];
                    redraw = true;
                    if(stepCounter==10){playMusic(13, false); }
                    if(++stepCounter>20){
                        if(falseStarts>=2){
                        nextSubState = 3;
                        podiumPlace=-1;
                        setSoftKeyAction(0, 0);
                        onStateReset();
                        
                        nextState = 8;
                        finishTimes[3] = 0;
                        }else{
                          nextSubState = -1;
                        }
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            // Results list: the first tick picks the result music, then confirm goes on. A passed
            // qualifying run leads to the real race, a failed one to the title, a championship
            // race to scoring and the podium screen, and any other mode to the best-time check and
            // record screen.
            case 7:
                if(subState==0){
                    GameMIDlet.setSaveFlag(1);
                    setSoftKeyAction(0, 0);
                    onStateReset();
                    redraw = true;
                    if(bonusFlag){
                        if(finishTimes[3] > 0 && finishTimes[3] <= timeLimits[level])
                            playMusic(2, false);
                        else
                            playMusic(4, false);
                    }else if(finishTimes[3] > 0 && finishTimes[3] <= timeLimits[level])
                        playMusic(2, false);
                    else
                        playMusic(4, false);
                    nextSubState = 1;
                    stepCounter = -1;
                }
                stepCounter++;
                if ((keyState & 0x100000) != 0) {
                    if(mode == 0){
                        if(bonusFlag){
                            if(finishTimes[3] >= 0 && finishTimes[3] <= timeLimits[level]){
                                nextState = 5;
                                nextSubState = 0;
                                bonusFlag = false;
                                break;
                            }
                            nextState = 1;
                            nextSubState = 0;
                            break;
                        }
                        nextSubState = 3;
                        podiumPlace = -1;
                        // a podium place scores and is saved
                        for(int place=0;place<3;place++){
                            if(rankOrder[place] == 3){
                                podiumPlace = (byte)place;
                                stats[place]++;
                                // Racing a car below the level earns the difference as bonus
                                // points: level 4 with car 1 adds 3.
                                if(level > selectedCar)
                                    stats[3] += level - selectedCar;
                                saveData(true);
                                // The podium screen receives the place 0 to 2 as its subState, or
                                // 3 when the player missed the podium.
                                nextSubState = place;
                                break;
                            }
                        }
                        nextState = 8;
                        break;
                    }
                    // A time of 0 from a disqualification never counts; a new best also copies
                    // this run's recording so the ghost can replay it.
                    if(finishTimes[3] > 0 && (bestTime <= 0 || finishTimes[3] < bestTime)){
                        bestTime = finishTimes[3];
                        bestCar = selectedCar;
                        for(int i=0;i<500;i++)
                            trackData[1][i] = trackData[0][i];
                        saveData(true);
                        newBest = true;
                    }else{
                        newBest = false;
                    }
                    nextSubState = 0;
                    nextState = 10;
                    saveData(true);
                }
                break;
            case 8:
                // Values below 4 mean the screen was just entered; adding 4 makes the setup run
                // once and picks the music by whether there is a podium place.
                if(subState<4){
                    setSoftKeyAction(0, 0);
                    stepCounter = -1;
                    nextSubState+=4;
                    if(podiumPlace < 0)
                        playMusic(4, false);
                    else
                        playMusic(2, false);
                }
                stepCounter++;
                if ((keyState & 0x100000) != 0) {
                    if (bonusStage)
                        nextState = 3;
                    else if(level >= 8 || remainingBudget() > 0){
                        nextState = 1;
                    }else{
                        nextState = 9;
                    }
                    nextSubState = 0;
                }
                break;
            case 9:
                // Raises the level and saves at once, on the first tick only.
                if(subState==0){
                    level++;
                    saveData(true);
                    setSoftKeyAction(0, 0);
                    redraw = true;
                    stepCounter = -1;
                    nextSubState = 1;
                    playMusic(6, false);
                }
                stepCounter++;
                if ((keyState & 0x100000) != 0) {
                    nextState = 1;
                    nextSubState = 0;
                }
                break;
            // Record screen: the first tick resets the choice, then left or right toggles between
            // YES and NO. YES moves on through subStates 2 and 3 to 4 and NO returns to the status
            // screen.
            case 10:
                switch(subState){
                case 0:
                    setSoftKeyAction(0, 0);
                    redraw = true;
                    nextSubState = 1;
                    menuChoice = 0;
                    break;
                case 1:
                    if((keyState&0x30000)!=0)menuChoice = (byte)(menuChoice==0?1:0);
                    redraw = true;
                    if ((keyState & 0x100000) != 0) {
                        if (menuChoice == 0)
                        nextSubState = 2;
                        else{
                        nextState = 3;
                        nextSubState = 0;
                        }
                    }
                    break;
                case 2:
                    setSoftKeyAction(0, 0);
                    nextSubState = 3;
                    redraw = true;
                    break;
                case 3:
                    stepCounter = 0;
                    nextSubState = 4;
                    redraw = true;
                    break;
                case 4:
                    redraw = true;
                    // Leaves after 31 ticks or on confirm, whichever comes first.
                    if(stepCounter++ > 30 || (keyState & 0x100000) != 0){
                        nextState = 3;
                        nextSubState = 0;
                    }
                    break;
                case 99:
                    // A soft action without confirmFlag, or the confirm key, reopens the YES and
                    // NO choice with NO selected; a confirming soft action goes to subState 2.
                    if(actionFired&&!confirmFlag||(keyState&0x100000)!=0){
                        nextSubState = 1;
                        menuChoice = 1;
                        redraw = true;
                        setSoftKeyAction(0, 0);
                    }
                    if(actionFired&&confirmFlag){
                        nextSubState = 2;
                        setSoftKeyAction(0, 0);
                    }
                    break;
                }
                break;
            // Information screen shown before a non-championship run; confirm or a soft action
            // leads to the status screen.
            case 12:
                if(subState==0){
                    redraw = true;
                    setSoftKeyAction(0, 0);
                    nextSubState = 1;
                    break;
                }
                if(actionFired||(keyState & 0x100000) != 0){
                    nextState = 3;
                    nextSubState = 0;
                }
                break;
            // Information screen with the soft-key action (2, 4), so the left soft key fires a one-tick
            // action that returns to the mode menu.
            case 13:
                if(subState==0){
                    redraw = true;
                    setSoftKeyAction(2, 4);
                    nextSubState = 1;
                    break;
                }
                if(actionFired||(keyState & 0x100000) != 0){
                    nextState = 2;
                    nextSubState = 0;
                }
                break;
            // Options: up and down wrap menuIndex between 0 and 1, entry 0 toggles sound and
            // restarts or stops the title music, and entry 1 goes back to the title and saves the
            // setting.
            case 14:
                    if ((keyState & 0x40004) != 0) {
                        menuIndex--;
                        if (menuIndex < 0)
                            menuIndex = 1;
                    }
                    if ((keyState & 0x80100) != 0) {
                        menuIndex++;
                        if (menuIndex > 1)
                            menuIndex = 0;
                    }
                    if ((keyState & 0x100020) != 0) {
                        switch (menuIndex) {
                        case 0:
	                        this.soundOn = !this.soundOn;
	                        if (!this.soundOn)
	                        {
	                            stopMusic();
	                        } else
	                        {
                                playMusic(0, true);
	                        }
                        break;
                        case 1:
                        mode = 0;
                        nextState = 1;
                        System.gc();
                        nextSubState = 0;
                        // The sound setting reaches the record only through a full save such as
                        // this one.
                        saveData(true);
                        break;
                    	}
                        
                    }
                    break;
                    // Help pages: up and down scroll by 5 within -70..70, left and right switch
                    // between the two pages, and confirm returns to the title with the scroll
                    // reset.
                    case 15:
                    
                    final int maxScrollUp = -70;
                    final int maxScrollDown = 70;

                    if ((keyState & 0x40004) != 0) {
                        int nextOffset = scrollOffset + 5;
                        if (nextOffset > maxScrollDown) {
                            nextOffset = maxScrollDown;
                        }
                        scrollOffset = nextOffset;
                    }

                    if ((keyState & 0x80100) != 0) {
                        int nextOffset = scrollOffset - 5;
                        if (nextOffset < maxScrollUp) {
                            nextOffset = maxScrollUp;
                        }
                        scrollOffset = nextOffset;
                    }

                    if ((keyState & 0x100020) != 0) {
                        mode = 0;
                        nextState = 1;
                        nextSubState = 0;
                        scrollOffset = 0;
                    }
                    if ((keyState & 0x20040) != 0) { 
                        subIndex++;
                        if(subIndex > 1)subIndex=1;
                        repaint();
                    }
                    if ((keyState & 0x10010) != 0) { 
                        subIndex--;
                        if(subIndex < 0)subIndex=0;
                        repaint();	
                    }
                    break;
            default:
                break;
            }
            }

          } catch (Exception e) {
          }

          finally {
            // Runs even when a handler throws, so a soft-key action lasts one tick and the screen
            // repaints every tick.
            actionFired = false;
            repaintSafe();
            try {
              // screen changes wait out a short fade before taking effect
              if (transitionCounter > 0) {
                // A change requested at tick A sets the counter to 5; the next ticks count 4, 3,
                // 2, 1 with handlers skipped, and the tick that reaches 0 commits the new state,
                // five ticks after the request.
                if (--transitionCounter <= 0) {
                  fadePending = 0;
                  state = nextState;
                  subState = nextSubState;
                } else {
                  fadePending = 1;
                }
              } else if (state != nextState) {
                transitionCounter = 5;
                fadePending = 1;
              } else {
                // After a change the counter keeps falling to -6, where it stops, giving the
                // fade-in bars in paint.
                if (transitionCounter >= -5)
                  --transitionCounter;
                state = nextState;
                subState = nextSubState;
                fadePending = 0;
              }
              if((this.frameCounter&15)==0){
              }
            } catch (Exception ignored) {
            }
          }
      
      // Soft-key flags last only until the end of the tick in which they were set.
      softKeyReleased = false;
      softKeyPressed = false;
    }
    

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    stopMusic();
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = null;
    }
    System.gc();
    try{
        GameMIDlet.instance.resetCanvas();
    }catch(Exception e){}
  }

  /**
   * Sprite index is the base frame plus the body variant; body 3 instead uses fixed sprites for
   * frames 47 and up, 80 below 56 and 81 from there. Anchor 33 places the image's bottom centre at
   * (x, y).
   */
  void drawCar(Graphics graphics, short[] sprite, short index, int x, int y) {
      if(sprite[0] < 3 || index < 47){
        int resourceIndex = index + sprite[0]; 
        graphics.drawImage(sprites[resourceIndex], x, y, 33);
     }else if(index < 56)
      graphics.drawImage(sprites[80], x, y, 33);
    else 
      graphics.drawImage(sprites[81], x, y, 33);
  }
  /**
   * The ghost lane 0 draws the frames of its own car's body variant, which loadImages fills.
   */
  void drawCarIcon(Graphics graphics, short index, int x, int y) {
    graphics.drawImage(sprites[index + carStats[0][0]], x, y, 33);
  }

  /**
   * Hundredths become seconds and hundredths with two digits each: 1505 gives "15.05". padNumber
   * keeps only the last two digits of the seconds, so 12345 shows as "23.45".
   */
  String formatTime(int i) {
    return padNumber(i / 100, 2) + "." + padNumber(i % 100, 2);
  }

  /**
   * Draws the current state from the centred origin that beginMenuFrame sets. The finally block
   * then adds the fade bars and, while paused, the pause menu on top of whatever the state drew.
   */
  public void paint(Graphics graphics) { 
    try {
      if (beginMenuFrame(graphics)) {
        return;
      }
      // i is 1 when a redraw was requested or a fade is still running; the states that test it
      // draw nothing on other frames.
      int i = !redraw && transitionCounter < -5 ? 0 : 1;
        
      redraw = false;

      if (needRestart) {
      }

      switch (state) {

    	case -3:
            if(frameCounter < 5){
               System.gc(); 
               menuLabels[0] = "";
               menuLabels[1] = "暂停";
               menuLabels[2] = "";
               menuLabels[3] = "";
               menuLabels[4] = "";
               menuLabels[5] = "";
               menuLabels[6] = "";
               menuLabels[7] = "";
               menuLabels[8] = "返回";
               menuLabels[9] = "退出";
            }
            fillBackground(graphics, 255, 255, 255);
            break;

        // The bar is 150 pixels wide at 1.5 pixels per percent, so 100 fills it, and the animation
        // frame slides from x -75 to 75 with the progress.
        case -2:
            fillBackground(graphics,0,0,0);
            graphics.setColor(255,255,255);
            graphics.setColor(100,100,100);
            graphics.fillRect(-75,75,150,1);
            graphics.setColor(255,255,255);
            graphics.fillRect(-75,75,loadProgress*2*3/4,1);
            if(gresImages[loadProgress%3]!=null)graphics.drawImage(gresImages[loadProgress%3],(-50+loadProgress)*2*3/4,72,33);
            drawControls(false);
            break;

      case -1:
    	  if (i != 0) {
            fillBackground(graphics, 0, 0, 0);
            graphics.setColor(255, 0, 0);
            graphics.drawString("\ufffdG\ufffd\ufffd\ufffd[", 0, -lineHeight * 3, 3);
            int j = 0;
            int k = 0;
            int n;
            String[] str = new String[5];
            // Each pass copies the text up to the next newline and moves k past it; the rest after
            // the last newline is added below.
            for (n = 0; n < 8 &&
                 (j = messageText.indexOf('\n', k)) >= 0; str[n++] = messageText.substring(k, j), k = j + 1)
              ;
            if (n < 8)
              str[n++] = messageText.substring(k);
            graphics.setColor(255, 255, 0);
            for (k = 0; k < n; k++)
              graphics.drawString(str[k], 0, lineHeight * (k - 1), 3);
            drawControls(false);
          }
    	  break;
    
        case 1:
                fillBackground(graphics, 0, 0, 0);
                graphics.drawImage(sprites[1], 0, 0, 3);
                graphics.drawImage(sprites[0], 0, -50, 33);
                // Bit 1 of the tick counter swaps the two pairs of title frames every two ticks.
                if((frameCounter&2)==0){
            	graphics.drawImage(animFrames[0], -60/2, 78, 17);
            	graphics.drawImage(animFrames[1], 60/2, 78, 17);
                }else{
            	graphics.drawImage(animFrames[2], -60/2, 78, 17);
            	graphics.drawImage(animFrames[3], 60/2, 78, 17);
                }
                switch(menuIndex){
                    case 0:
                        // The highlighted menu art is sprites 121 to 124, one full image per
                        // selected entry.
                        graphics.drawImage(sprites[121], 0, 74, 17);
                    break;
                    case 1:
                        graphics.drawImage(sprites[122], 0, 74, 17);
                    break;
                    case 2:
                    graphics.drawImage(sprites[123], 0, 74, 17);
                    break;
                    case 3:
                        graphics.drawImage(sprites[124], 0, 74, 17);
                    break;
                }


              drawControls(false);
            break;          
            
    // Status screen: level number, podium counts in three columns, the total score and, below
    // level 8 outside the bonus stage, the points still needed.
    case 3:
	        if(i != 0)
	        {
	            drawBackdrop(graphics);
                graphics.drawImage(sprites[114], -17, -88, 3);
	            drawTextAligned(graphics, String.valueOf(level+1), 35, -88, 6, 1);
	            graphics.drawImage(sprites[92], -48, 0, 33);
	            graphics.drawImage(sprites[93], 0, 0, 33);
	            graphics.drawImage(sprites[94], 48, 0, 33);
	            drawTextAligned(graphics, String.valueOf(stats[0]), -48, 8, 17, 1);
	            drawTextAligned(graphics, String.valueOf(stats[1]), 0, 8, 17, 1);
	            drawTextAligned(graphics, String.valueOf(stats[2]), 48, 8, 17, 1);
	            drawTextAligned(graphics, String.valueOf(computeScore()), -6, 64, 10, 1);
	            graphics.drawImage(sprites[115], 3, 64, 6);
	        if(level<8&&!bonusStage){
	            drawTextAligned(graphics, String.valueOf(remainingBudget()), -60, 88, 3, 1);
	            graphics.drawImage(sprites[104], 12, 88, 3);
	        }
	            drawControls(false);
	        }
        	break;
        case 4:
	    	if(i != 0)
	    	{
	        	drawBackdrop(graphics);
	            graphics.drawImage(sprites[111], 0, -88, 3);
	            // From level 7 the preview is drawn lower, at y 80 instead of 40.
	            if(level >= 7){
		        	graphics.drawImage(sprites[sideIconIds[selectedCar]], 0, 80, 3);
                    if(selectedCar == 8)
                    	graphics.setColor(255,0,0);
                    else
                    	graphics.setColor(0,0,0);
	            }
	            else
	            {
		        	graphics.drawImage(sprites[sideIconIds[selectedCar]], 0, 40, 3);
	            }
                for(int slot = 0; slot < 8; slot++){
                    // Four columns 48 pixels apart from x -72 and two rows 36 apart from y -32:
                    // slot 5 sits at (-24, 4). Unlocked slots get a box 4 pixels wider than the
                    // icon on each side, orange when selected.
                    int x = -72 + slot % 4 * 48;
                    int y = -32 + slot / 4 * 36;
                    if(selectedCar == slot)graphics.setColor(255,132,0);
                    else graphics.setColor(0,0,0);
                    if(slot < carCounts[level]){
                        graphics.fillRect((x - sprites[carIconIdsSmall[slot]].getWidth()/2) - 4, (y - sprites[carIconIdsSmall[slot]].getHeight()/2) - 4, sprites[carIconIdsSmall[slot]].getWidth() + 8, sprites[carIconIdsSmall[slot]].getHeight() + 8);
                        graphics.drawImage(sprites[carIconIdsSmall[slot]], x, y, 3);
                    }else{
                        graphics.drawImage(sprites[90], x, y, 3);
                    }
                }
                drawControls(false);
            }
            break;
        case 5:
            if(i != 0)
            {
                fillBackground(graphics,0,0,0);
                graphics.drawImage(sprites[1], 0, 0, 3);
                
                // In the championship, qualifying shows the level title with its time limit and
                // the real race shows a different title for the level.
                if(mode == 0)
                {
                    if(bonusFlag) {
                        graphics.drawImage(sprites[110], 0, -76, 3);
                        graphics.drawImage(sprites[136+level], 0, -76, 3);
                        graphics.drawImage(sprites[112], 0, 72, 3);
                        drawText(graphics, formatTime(timeLimits[level]) , -9, 96, 3);
                        graphics.drawImage(sprites[129], 30, 96, 3);
                    }
                    else {
                        graphics.drawImage(sprites[113], 0, -76, 3);
                        graphics.drawImage(sprites[136+level], 0, -76, 3);
                    }
                }
                else
                {
                    if(bestTime<0) {
                    }
                }
                drawControls(false);
            }
            break;
        
        case 6: {
            // Moves the origin to the screen's top-left corner for the top row and progress bar,
            // whose coordinates are absolute.
            graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
            graphics.setClip(0, 0, getWidth(), getHeight()+40);

            // Lanes 1 to 4 as {pixel x, lane}; the exchange sort moves each lower value to the
            // end, leaving the leader at index 0.
            int[][] byPosition = new int[][]{{positions[1] + (carOffsets[1][0] << 7) >> 7, 1}, {positions[2] + (carOffsets[2][0] << 7) >> 7, 2},
                {positions[3] + (carOffsets[3][0] << 7) >> 7, 3}, {positions[4] + (carOffsets[4][0] << 7) >> 7, 4}};
            int[] swapRow = new int[2];
            for (int t = 3; t > 0; t--) {
              for (int u = t - 1; u >= 0; u--) {
                if (byPosition[t][0] > byPosition[u][0]) {
                  swapRow = byPosition[t];
                  byPosition[t] = byPosition[u];
                  byPosition[u] = swapRow;
                }
              }
            }
            // Same sort by finish time, so index 3 holds the smallest time and the drawing below
            // starts from it.
            int[][] byFinish = new int[][]{{finishTimes[1], 1}, {finishTimes[2], 2}, {finishTimes[3], 3}, {finishTimes[4], 4}};
            for (int t = 3; t > 0; t--) {
              for (int u = t - 1; u >= 0; u--) {
                if (byFinish[t][0] > byFinish[u][0]) {
                  swapRow = byFinish[t];
                  byFinish[t] = byFinish[u];
                  byFinish[u] = swapRow;
                }
              }
            }
            // The top row shows lanes in fixed order before the start line, in race order up to
            // pixel 2994, and by finish time once the player has one.
            int k = positions[3] + (carOffsets[3][0] << 7) >> 7;
            if(k < 0){
              graphics.drawImage(carImages[carIconIds[1]-176], 34, 13, 3);
              graphics.drawImage(carImages[carIconIds[2]-176], 90, 13, 3);
              graphics.drawImage(carImages[carIconIds[3]-176], 146, 13, 3);
              graphics.drawImage(carImages[carIconIds[4]-176], 202, 13, 3);
            }else if(k <= 2994){
              graphics.drawImage(carImages[carIconIds[byPosition[0][1]]-176], 34, 13, 3);
              graphics.drawImage(carImages[carIconIds[byPosition[1][1]]-176], 90, 13, 3);
              graphics.drawImage(carImages[carIconIds[byPosition[2][1]]-176], 146, 13, 3);
              graphics.drawImage(carImages[carIconIds[byPosition[3][1]]-176], 202, 13, 3);
            }else if(finishTimes[3]!= -1){
              graphics.drawImage(carImages[carIconIds[byFinish[3][1]]-176], 34, 13, 3);
              graphics.drawImage(carImages[carIconIds[byFinish[2][1]]-176], 90, 13, 3);
              graphics.drawImage(carImages[carIconIds[byFinish[1][1]]-176], 146, 13, 3);
              graphics.drawImage(carImages[carIconIds[byFinish[0][1]]-176], 202, 13, 3);
            }
            
            // progress bar along the bottom of the screen
            int progress = (k + 20) * 215 / 2993;
            progress = progress < 0 ? 0 : progress;
            progress = progress > 215 ? 215 : progress;
            int barY = 270;
            graphics.setColor(16777215);
            graphics.fillRect(10, barY, 219, 10);
            graphics.setColor(0);
            graphics.fillRect(12, barY + 2, 215, 6);
            graphics.setColor(16711680);
            graphics.fillRect(12, barY + 2, progress, 6);
            
            // Back to the centred origin, 11 pixels higher than the menu screens.
            graphics.translate(getWidth() / 2 - graphics.getTranslateX(), getHeight() / 2 - graphics.getTranslateY() - 11);
            graphics.setClip(-120, -120, 240, 240);
            
            if(i != 0)
            {
                Thread.yield();
                for(int seg=0;seg<trackSegments.length;seg++){
                    // Only tiles overlapping the 240-pixel view from scrollX are drawn, each
                    // shifted by scrollX and the 120-pixel half width.
                    if(trackSegments[seg][1] + sprites[trackSegments[seg][0]].getWidth() - scrollX >= 0 && trackSegments[seg][1] - scrollX < 240)
                    graphics.drawImage(sprites[trackSegments[seg][0]],trackSegments[seg][1] - scrollX - 120, -120,
                    20);
                }
                Thread.yield();
                graphics.setColor(0,0,0);
                graphics.fillRect(-120, 90, 240, 30);
                graphics.drawImage(sprites[96], -112, 96, 20);
                if(velocities[3] > 0 && stepCounter >= 0){
                    // The speed bar is clipped to a width proportional to the player's speed, full
                    // at 5000, the speed limit of every car type.
                    graphics.setClip(-112, -120, velocities[3] * sprites[95].getWidth() / 5000, 240);
                graphics.drawImage(sprites[95], -112, 96, 20);
                graphics.setClip(-120, -120, 240, 240);
                }
                
                Thread.yield();
                int shownTime;
                // The clock shows the finish time when there is one, the elapsed steps at 0.1 s
                // each during the race, and zero during the false-start replay; negatives from the
                // countdown are clamped to 0.
                if(finishTimes[3]>0){
                    shownTime = finishTimes[3];
                }else if(subState==3){
                    shownTime = 50000;
                }else if(subState > 90){
                  shownTime = 0;
                }else{
                    shownTime = stepCounter*10;
                }
                
                drawTextAligned(graphics, formatTime(Math.max(0, shownTime)), 28, 104, 6, 1);
                graphics.drawImage(sprites[129], 84, 104, 6);
                
                Thread.yield();

                // During the walk-in the roster of lanes 1 to 4 is shown at the right, with an
                // orange box behind the player.
                if(stepCounter<-30)
                for(int lane=1;lane<5;lane++){
                    if(lane==3){
                        graphics.setColor(255,132,0);
                        graphics.fillRect(86, carOffsets[lane][1]-12+1, 29, 19);
                    }
                    graphics.drawImage(carImages[carIconIds[lane]-176], 100, carOffsets[lane][1]-2, 3);
                }
                
                if(subState >= 2)
                for(int place=0;place<finishedCount;place++){
                    int label = 4;
                    // Finishers are labelled by place; a lane ranked without a positive time gets
                    // the retire label.
                    if(finishTimes[rankOrder[place]] > 0)label = place;
                    drawText(graphics, labels[label], 116, carOffsets[rankOrder[place]][1]-2, 10);
                }
                
                Thread.yield();
                drawControls(false);
                Thread.yield();

                // draw order: lanes 1, 2, the recorded ghost, then 3 and 4
                for(int slot=0;slot<5;slot++){
                    int car;
                    if(slot < 2) car = slot + 1;
                    else if(slot == 2) car = 0;
                    else car = slot;
                    // The ghost is drawn only when it has a car; the other lanes always draw.
                    if(car != 0 || firstFrame && carStats[0] != null){
                        // Screen x is the lane offset plus the pixel position minus the camera.
                        int x = carOffsets[car][0] + (positions[car] >> 7) - scrollX;
                        short y = carOffsets[car][1];
                        if(animCounters[car] < 0){
                            if(car != 0){
                                short frame;
                                // Up to step 40 the walk-back frame cycles with the step count,
                                // half as fast for odd lanes, and a lane that has stopped holds
                                // the last frame. From 41 the end pose row is chosen by the
                                // negative code, toggling every 4 steps.
                                if(stepCounter <= 40){
                                    if(stepCounter <= 40 - carOffsets[car][3])
                                        frame = walkBackFrames[-animCounters[car] / (car % 2 + 1) % walkBackFrames.length];
                                    else
                                        frame = walkBackFrames[walkBackFrames.length - 1];
                                }else{
                                    frame = poseFrames[-animCounters[car] - 1][stepCounter >> 2 & 1];
                                }
                                drawCar(graphics, carStats[car], frame, x, y);
                            }
                        }else if(positions[car] <= 0){
                            // At the start line the lane walks in, then crouches 5 pixels lower
                            // from step -50 plus its delay, then holds the set pose from -30 plus
                            // its delay; all thresholds are shifted by the lane's start delay so
                            // lanes settle one after another.
                            if(stepCounter < -50 + carOffsets[car][3]){
                                if(car != 0){
                                    short frame;
                                    if(velocities[car] == 0)
                                        frame = walkInFrames[5];
                                    else
                                        frame = walkInFrames[animCounters[car] / (1 + car % 2) % walkInFrames.length];
                                    drawCar(graphics, carStats[car], frame, x, y);
                                }
                            }else if(stepCounter < -30 + carOffsets[car][3]){
                                if(car != 0)
                                    drawCar(graphics, carStats[car], startFrames[0], x, y + 5);
                            }else if(car == 0){
                                if(nextSubState != 3)
                                    drawCarIcon(graphics, startFrames[1], x, y + 5);
                            }else{
                                drawCar(graphics, carStats[car], startFrames[1], x, y + 5);
                            }
                        }else if(animCounters[car] < startFrames.length - 2){
                            if(car == 0){
                                if(nextSubState != 3)
                                    drawCarIcon(graphics, startFrames[animCounters[car] + 2], x, y);
                            }else{
                                drawCar(graphics, carStats[car], startFrames[animCounters[car] + 2], x, y);
                            }
                        }else{
                            int frameIdx = animCounters[car] % runFrames.length;
                            if(car == 0){
                                if(nextSubState != 3)
                                    drawCarIcon(graphics, runFrames[frameIdx], x, y);
                            }else{
                                // Hurdles are drawn in each running lane before its runner, so the
                                // runner overlaps them; knocked ones in the player's lane use the
                                // second image, 33 pixels further right.
                                for(int hurdle=0;hurdle<10;hurdle++){
                                    if(car == 3){
                                        if(hitFlags[hurdle])
                                            graphics.drawImage(hurdleImages[1], carOffsets[3][0] + trackX[hurdle] - scrollX - 120 + 33, y + 6, 33);
                                        else
                                            graphics.drawImage(hurdleImages[0], carOffsets[car][0] + trackX[hurdle] - scrollX - 120, y + 6, 33);
                                    }else{
                                        graphics.drawImage(hurdleImages[0], carOffsets[car][0] + trackX[hurdle] - scrollX - 120, y + 6, 33);
                                    }
                                }
                                if(car == 3){
                                    if(jumping){
                                        try{
                                            short body = carStats[car][0];
                                            // The jump frame's rectangle from the body's sheet is
                                            // drawn centred on x with its top 7 pixels plus the
                                            // sheet height above y; after the fourth frame the
                                            // hurdle flags are cleared.
                                            drawImageRegion(graphics, jumpSheets[body], x - (cutRects[playerJumpFrame * 4 + 2] >> 1),
                                                y - 7 - jumpSheets[body].getHeight(), cutRects[playerJumpFrame * 4],
                                                cutRects[playerJumpFrame * 4 + 1], cutRects[playerJumpFrame * 4 + 2],
                                                cutRects[playerJumpFrame * 4 + 3]);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        playerJumpFrame++;
                                        if(playerJumpFrame > 3){
                                            jumping = false;
                                            cleanClear = false;
                                            hurdleTouched = false;
                                            playerJumpFrame = 0;
                                        }
                                    }else{
                                        drawCar(graphics, carStats[car], runFrames[frameIdx], x, y);
                                    }
                                }else if(car == 1){
                                    int carX = positions[car] + (carOffsets[car][0] << 7);
                                    for(int hurdle=0;hurdle<10;hurdle++){
                                        if(hurdle <= 2){
                                            // Rivals jump within 1800 units either side of (trackX
                                            // - 160) << 7 for the first three hurdles and (trackX
                                            // - 175) << 7 after; for hurdle 0 that is 27000 to
                                            // 30600.
                                            if(carX >= (trackX[hurdle] - 160 << 7) - 1800 && carX <= (trackX[hurdle] - 160 << 7) + 1800){
                                                car1Jumping = true;
                                                break;
                                            }
                                        }else if(carX >= (trackX[hurdle] - 175 << 7) - 1800 && carX <= (trackX[hurdle] - 175 << 7) + 1800){
                                            car1Jumping = true;
                                            break;
                                        }
                                    }
                                    if(car1Jumping){
                                        try{
                                            short body = carStats[car][0];
                                            drawImageRegion(graphics, jumpSheets[body], x - (cutRects[car1JumpFrame * 4 + 2] >> 1),
                                                y - 7 - jumpSheets[body].getHeight(), cutRects[car1JumpFrame * 4],
                                                cutRects[car1JumpFrame * 4 + 1], cutRects[car1JumpFrame * 4 + 2],
                                                cutRects[car1JumpFrame * 4 + 3]);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        // Jump frames stop advancing while a tutorial prompt
                                        // blocks, so a rival stays frozen mid-jump.
                                        if(!blocked)
                                            car1JumpFrame++;
                                        if(car1JumpFrame > 3){
                                            car1JumpFrame = 0;
                                            car1Jumping = false;
                                        }
                                    }else{
                                        drawCar(graphics, carStats[car], runFrames[frameIdx], x, y);
                                    }
                                }else if(car == 2){
                                    int carX = positions[car] + (carOffsets[car][0] << 7);
                                    for(int hurdle=0;hurdle<10;hurdle++){
                                        if(hurdle <= 2){
                                            if(carX >= (trackX[hurdle] - 160 << 7) - 1800 && carX <= (trackX[hurdle] - 160 << 7) + 1800){
                                                car2Jumping = true;
                                                break;
                                            }
                                        }else if(carX >= (trackX[hurdle] - 175 << 7) - 1800 && carX <= (trackX[hurdle] - 175 << 7) + 1800){
                                            car2Jumping = true;
                                            break;
                                        }
                                    }
                                    if(car2Jumping){
                                        try{
                                            short body = carStats[car][0];
                                            drawImageRegion(graphics, jumpSheets[body], x - (cutRects[car2JumpFrame * 4 + 2] >> 1),
                                                y - 7 - jumpSheets[body].getHeight(), cutRects[car2JumpFrame * 4],
                                                cutRects[car2JumpFrame * 4 + 1], cutRects[car2JumpFrame * 4 + 2],
                                                cutRects[car2JumpFrame * 4 + 3]);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        if(!blocked)
                                            car2JumpFrame++;
                                        if(car2JumpFrame > 3){
                                            car2JumpFrame = 0;
                                            car2Jumping = false;
                                        }
                                    }else{
                                        drawCar(graphics, carStats[car], runFrames[frameIdx], x, y);
                                    }
                                }else if(car == 4){
                                    int carX = positions[4] + (carOffsets[4][0] << 7);
                                    for(int hurdle=0;hurdle<10;hurdle++){
                                        if(hurdle <= 2){
                                            if(carX >= (trackX[hurdle] - 160 << 7) - 1800 && carX <= (trackX[hurdle] - 160 << 7) + 1800){
                                                car4Jumping = true;
                                                break;
                                            }
                                        }else if(carX >= (trackX[hurdle] - 175 << 7) - 1800 && carX <= (trackX[hurdle] - 175 << 7) + 1800){
                                            car4Jumping = true;
                                            break;
                                        }
                                    }
                                    if(car4Jumping){
                                        try{
                                            short body = carStats[car][0];
                                            drawImageRegion(graphics, jumpSheets[body], x - (cutRects[car4JumpFrame * 4 + 2] >> 1),
                                                y - 7 - jumpSheets[body].getHeight(), cutRects[car4JumpFrame * 4],
                                                cutRects[car4JumpFrame * 4 + 1], cutRects[car4JumpFrame * 4 + 2],
                                                cutRects[car4JumpFrame * 4 + 3]);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        if(!blocked)
                                            car4JumpFrame++;
                                        if(car4JumpFrame > 3){
                                            car4JumpFrame = 0;
                                            car4Jumping = false;
                                        }
                                    }else{
                                        drawCar(graphics, carStats[4], runFrames[frameIdx], x, y);
                                    }
                                }else{
                                    drawCar(graphics, carStats[car], runFrames[frameIdx], x, y);
                                }
                            }
                        }
                    }
                    Thread.yield();
                }

                // Countdown overlays by step: -50 to -31, -30 to -1, then 0 to 10 after the start;
                // the false-start replay shows its own overlay.
                if(nextSubState<3&&stepCounter<=10){
                    if(stepCounter>=0){
                        drawFrameOverlay(graphics);
                        graphics.drawImage(sprites[130], 0, 0, 3);
                        drawControls(true);
                    }
                    else if(stepCounter>=-30){
                        drawFrameOverlay(graphics);
                        graphics.drawImage(sprites[134], 0, 0, 3);
                        drawControls(true);
                    }
                    else if(stepCounter>=-50){
                        drawFrameOverlay(graphics);
                        graphics.drawImage(sprites[120], 0, 0, 3);
                        drawControls(true);
                    }
                }else if(nextSubState==99){
                    drawFrameOverlay(graphics);
                    graphics.drawImage(sprites[133], 0, 0, 3);
                    drawControls(true);
                }
                
                Thread.yield();
                // The taller clip lets the menu label below the 240-pixel area show.
                graphics.setClip(-120, -120, 240, 280);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                GameMIDlet.drawOutlinedLeft(graphics, "菜单", 
                    -97, 141, 0xFFFFFF, 33023);

                // The prompts mirror the tutorial checks in the run loop, appearing while each
                // stage is holding the race.
                if(tutorialStage2&&subState != 99){
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[0], 
                        0 + 5, 0 - 75, 0xFFFFFF, 0);
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[1], 
                        0 + 5, 0 - 45, 0xFFFFFF, 0);
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[2], 
                        0 + 5, 0 - 15, 0xFFFFFF, 0);
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[11], 
                        0 + 5, 0 + 15, 0xFFFFFF, 0);
                }if(stepCounter==1&&tutorialStage3  && nextSubState != 99){
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[3], 
                        0 + 5, 0 - 75, 0xFFFFFF, 0);
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[4], 
                        0 + 5, 0 - 45, 0xFFFFFF, 0);
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[5], 
                        0 + 5, 0 - 15, 0xFFFFFF, 0);
                        GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[6], 
                        0 + 5, 0 + 15, 0xFFFFFF, 0);
                }if((positions[3]>29500&&positions[3]<33000) && tutorialStage4&& subState != 99){
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[7], 
                        0 + 5, 0 - 75, 0xFFFFFF, 0);
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[8], 
                        0 + 5, 0 - 45, 0xFFFFFF, 0);
                }if((positions[3]>45000&&positions[3]<50000) && tutorialStage5){
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[9], 
                        0 + 5, 0 - 75, 0xFFFFFF, 0);
                    GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[10], 
                        0 + 5, 0 - 45, 0xFFFFFF, 0);
                        GameMIDlet.drawOutlinedLeft(graphics, tutorialLines[11], 
                        0 + 5, 0 - 15, 0xFFFFFF, 0);
                }
            }
            break;
        }
        case 7:
            drawBackdrop(graphics);
            graphics.drawImage(sprites[116], 0, -88, 3);
          for(int place=0;place<4;place++){
              // Rows slide in from the right at 12 pixels per tick, each 40 pixels behind the
              // last, and stop at 0: place 1 is at 160 on tick 10 and settles on tick 24. Rows are
              // 32 pixels apart from y -32.
              int x = Math.max(0, 240 - stepCounter * 12 + place * 40);
              int y = 16 * (place * 2 - 2);
              String placeText = String.valueOf(place+1);
              String timeText;
                if(finishTimes[rankOrder[place]] > 0){
                    timeText = formatTime(finishTimes[rankOrder[place]]);
                }else{
                    // A row without a finish time shows the place and portrait id instead of a
                    // time.
                    placeText = "" + (place+1) + "  " + carIconIds[rankOrder[place]];
                    timeText = "";
                }
                if(rankOrder[place]==3){
                    graphics.setColor(255, 132, 0);
                    graphics.fillRect(x - 110, y - 16, 220, 32);
                }
              
                drawText(graphics, placeText, x - 98, y, 6);
                graphics.drawImage(sprites[resultIcons[rankOrder[place]]], x - 84, y, 6);
                drawTextAligned(graphics, timeText, x + 6, y, 6, 1);
                graphics.drawImage(sprites[129], x + 98, y, 10);
            }
            drawControls(false);
        break;
        case 8:
            drawBackdrop(graphics);
            if(podiumPlace >= 0){
                int indexes[] = new int[]{92,93,94};
              graphics.drawImage(sprites[105], 0, -92, 3);
              graphics.drawImage(sprites[indexes[podiumPlace]], 0, -64, 3);
              graphics.drawImage(sprites[116], 0, 46, 17);
              drawTextAligned(graphics, formatTime(finishTimes[3]), 12, 72, 24, 1);
              graphics.drawImage(sprites[129], 14, 70, 20);
	              if(podiumPlace >= 0){
	                  // The points shown match what the results handler added: the place weight
	                  // plus the bonus for racing below the level.
	                  int points = weights[podiumPlace] + Math.max(0, level - selectedCar);
	                 drawTextAligned(graphics, String.valueOf(points), 4, 105, 10, 1);
	                  graphics.drawImage(sprites[106], -36, 102, 3);
	                  graphics.drawImage(sprites[115], 24, 102, 3);
	              }
                  drawControls(false);
              drawCar(graphics, carStats[3], poseFrames[0][(stepCounter&8)!=0?0:1], 0, 40);
              break;
            }
            // Without a podium place the screen shows the other message and the losing pose.
            graphics.drawImage(sprites[107], 0, -90, 3);
            graphics.drawImage(sprites[108], 0, 46, 3);
            drawControls(false);
            drawCar(graphics, carStats[3], poseFrames[1][(stepCounter&8)!=0?0:1], 0, 16);
        break;
        case 9:
            drawBackdrop(graphics);
            graphics.drawImage(sprites[109], 29, -64, 10);
            // The level number switches glyph set every 8 ticks, making it flash.
            drawTextAligned(graphics, String.valueOf(level+1), 31, -64, 6, (stepCounter&8)!=0?0:1);
            graphics.drawImage(sprites[92], -48, 72, 33);
            graphics.drawImage(sprites[93], 0, 72, 33);
            graphics.drawImage(sprites[94], 48, 72, 33);
            // The column of the place just earned is drawn in glyph set 1 to highlight it.
            drawTextAligned(graphics, String.valueOf(stats[0]), -48, 80, 17, podiumPlace == 0?1:0);
            drawTextAligned(graphics, String.valueOf(stats[1]), 0, 80, 17, podiumPlace == 1?1:0);
            drawTextAligned(graphics, String.valueOf(stats[2]), 48, 80, 17, podiumPlace == 2?1:0);
            drawTextAligned(graphics, String.valueOf(computeScore()), -16, 112, 10, 1);
            graphics.drawImage(sprites[115], -14, 112, 6);
            drawControls(false);
            drawCar(graphics, carStats[3], poseFrames[0][(stepCounter&8)!=0?0:1], 0, 32);
        break;
        case 10:
        // Drawn only while no change is pending, so the screen does not redraw under the fade to
        // the next state.
        if (i != 0 && nextState == state) {
          drawBackdrop(graphics);
          switch(nextSubState){
          case 1:
            drawText(graphics, "RECORD", 0, -88, 3);
            drawTextAligned(graphics, formatTime(finishTimes[3]), 8, -48, 10, 1);
            drawText(graphics, "SEC", 10, -48, 6);
            if(newBest&&(frameCounter&8)!=0)drawText(graphics, "NEW RECORD!", 0, -24, 3);
            graphics.setColor(255,255,255);
            graphics.drawString("\ufffdL\ufffd^\ufffd\ufffd\ufffdT\ufffd[\ufffdo\ufffd\ufffd", 0, 64 - lineHeight * 2, 3);
            graphics.drawString("\ufffdo\ufffd^\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdH", 0, 64 - lineHeight, 3);
            graphics.setColor(255, 0, 0);
            // The red box sits under YES (x -64) for choice 0 and under NO (x 0) for choice 1.
            graphics.fillRect((menuChoice - 1) * 32 * 2, 64, 64, 16);
            drawText(graphics, "YES", -32, 64, 17);
            drawText(graphics, "NO", 32, 64, 17);
            break;
          case 3:
            if(gresImages[loadProgress%3]!=null)graphics.drawImage(gresImages[loadProgress%3], 0, 0, 33);
            drawText(graphics, "UPLOADING...", 0, 16, 3);
          break;
          case 4:
            if((stepCounter & 4)==0)drawText(graphics, "COMPLETE!", 0, 0, 3);
          break;
          case 99: {
            graphics.setColor(255, 0, 0);
            graphics.drawString("\ufffdG\ufffd\ufffd\ufffd[", 0, -lineHeight*3, 3);
            String text = labelFor(scoreCounter);
            String[] str = new String[5];
            int j = 0;
            int k = 0;
            int n;
            for (n = 0; n < 8 &&
                 (j = text.indexOf('\n', k)) >= 0; str[n++] = text.substring(k, j), k = j + 1)
              ;
            if (n < 8)
              str[n++] = text.substring(k);
            graphics.setColor(255, 255, 0);
            for(k=0;k<n;k++)
            graphics.drawString(str[k], 0, lineHeight*(k-1), 3);
            break;
          }
          }
          drawControls(false);
        }
      break;
        case 14:
            drawBackdrop(graphics);
            graphics.drawImage(sprites[122], 0, -88, 3);

            graphics.drawImage(sprites[125], -60, -30, 3);

            graphics.drawImage(sprites[128], -60, 40, 3);

            if (soundOn)
                graphics.drawImage(sprites[126], 46, -30, 3);
            else
                graphics.drawImage(sprites[127], 46, -30, 3);

            switch (menuIndex)
            {
                case 0:
                    // The arrow marks the sound row or the back row.
                    graphics.drawImage(arrowImage, -96, -28, 3);

                    break;
                case 1:
                    graphics.drawImage(arrowImage, -96, 40+2, 3);

            	    break;
            }
            break;
        case 15:
            drawBackdrop(graphics);

            graphics.setColor(0);
            graphics.fillRect(-120, -120, 240, 240);
            // Page 0 shows one help image and page 1 the logo, both over a black fill.
            if(subIndex == 0)
            	graphics.drawImage(sprites[3], 0, 10, 3);
            else {
                graphics.drawImage(logo, 0, 24, 3);
            }

            break;
      default:
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        // fade bars during screen transitions
        if (Math.abs(transitionCounter) < 5) {
          graphics.setColor(0, 0, 0);
          // The screen is covered by 12 bars of 20 pixels: during the fade-out they grow from 4
          // pixels at 4 to 16 at 1, and at 0 the screen is black. During the fade-in each bar
          // shrinks from the top, 16 high at -1 down to 4 at -4.
          if (transitionCounter > 0) {
            for (int row = 0; row < 12; row++) {
              graphics.fillRect(-120, -120 + row * 20, 240, 20 - transitionCounter * 4);
            }
          } else {
            for (int row = 0; row < 12; row++) {
              graphics.fillRect(-120, -120 + row * 20 - transitionCounter * 4, 240, 20 + transitionCounter * 4);
            }
          }
        }
        // While paused every frame stops the music, clears blocking, blacks out the screen and
        // draws the two-row menu with the selected row highlighted. The soft-key action (6, 1) keeps the
        // left soft key on the pause menu's choice branch.
        if (paused) {
          blocked = false;
          stopMusic();
          fillBackground(graphics, 0, 0, 0);
          drawFrameOverlay(graphics);
          try {
            setSoftKeyAction(6, 1);
            redraw = true;
          } catch (Exception ignored) {
          }
          graphics.setColor(0, 0, 0);
          graphics.fillRect(-30, -12, 60, 24);
          Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
          graphics.setFont(menuFont);
          graphics.setColor(15461355);
          if (menuSel == 0) {
            graphics.fillRect(-41, -14, 82, menuFont.getHeight() + 3);
          } else {
            graphics.fillRect(-41, 10, 82, menuFont.getHeight() + 3);
          }
          graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          GameMIDlet.drawOutlinedLeft(graphics, "\u7ee7\u7eed\u6e38\u620f", 0, -12, 16777215, 33023);
          GameMIDlet.drawOutlinedLeft(graphics, "\u8fd4\u56de\u4e3b\u83dc\u5355", 0, 12, 16777215, 33023);
          graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          GameMIDlet.drawOutlinedLeft(graphics, "\u786e\u5b9a", -76, 90, 16777215, 33023);
          GameMIDlet.drawOutlinedLeft(graphics, "\u8fd4\u56de", 65, 90, 16777215, 33023);
          drawControls(true);
        }
        softKeyReleased = false;
        softKeyPressed = false;
        try {
          redraw = true;
        } catch (Exception ignored) {
        }
        onFrameEnd();
      } catch (Exception ignored) {
      }
    }
    
    paintOverlay(graphics);
  }

/**
 * On becoming visible again the next paint is a full redraw, the race soft-key action is re-applied for
 * states 6 and up, and menu screens restart the title music.
 */
public void showNotify() {
	this.redraw = true;
	if (state >= 6) {
		this.applySoftKeyAction();
	}

	try {
		this.needRestart = false;
	} catch (Exception e) {
	}

	if (state == 1 || state == 3 || state == 4 || state == 14 || state == 15) {
		playMusic(0, true);
	}
	this.repaint();
}

/**
 * Leaving the screen mid-race stops the music and, unless the tutorial is armed, pauses the game
 * so the loop holds until the player resumes.
 */
public void hideNotify() {
	if (exiting) {
		return;
	}
	if (state == 6) {
        if (soundOn) {
            stopMusic();
        }
		if(!tutorialOn){
			this.paused = true;
			stopMusic();
			onPause();
		}
	}
}

  /**
   * The loop notices the flag at its next pass; stopMusic then also closes the player.
   */
  public void requestExit(){
    try{
    exiting = true;
  }catch(Exception ignored){}
  }
    
    void cancelTimer(){
      try{GameMIDlet.hurdlesTimer.cancel();}catch(Exception ignored){}
    }
    /**
     * A cancelled java.util.Timer cannot schedule again, nor can a TimerTask be reused, so each
     * call builds a fresh Timer and a fresh MenuTask for GameMIDlet.hurdlesScreen and schedules it
     * 100 ms ahead.
     */
    void restartTimer(){
      try{GameMIDlet.hurdlesTimer.cancel();}catch(IllegalStateException ignored){}
      GameMIDlet.hurdlesTask = new MenuTask(GameMIDlet.hurdlesScreen);
      GameMIDlet.hurdlesTimer = new Timer();
      GameMIDlet.hurdlesTimer.schedule(GameMIDlet.hurdlesTask, 100L);
    }

}
