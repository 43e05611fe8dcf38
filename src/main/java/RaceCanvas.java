/*
 * Runs a long-jump game on a full-screen canvas: run() shows the splash, reads the save, loads the
 * images, then loops once per frame through a state machine keyed by fState and fSubState. Key
 * callbacks OR bits into buttonsPressed, count taps, time the jump key and handle the soft keys;
 * each frame the loop takes and clears those bits, advances the current screen and asks paint to
 * draw it. A screen change chosen by an update is staged in fNextState and applied after a
 * five-frame fade, during which updates are skipped. Each jump logs a per-frame tap rate and
 * take-off angle into history; the best record attempt is saved to the record store L_UserData and
 * replayed as a ghost racer. The constructor reads GameMIDlet.canvas, so that object must exist
 * first, and lazyLoad must fill imgRes before any screen past loading is painted.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run() holds the whole startup and frame loop and returns only once exit() has been requested;
 * playerUpdate is the PlayerListener callback every MIDI player here is registered with, and it
 * ignores all events.
 */
class RaceCanvas extends FullCanvas implements Runnable, PlayerListener {
    /**
     * Index into difficultyScale; initDisplay sets it to 1 before any jump is simulated.
     */
    byte difficulty;
    /**
     * Set by keyPressed for the soft key codes -6 and -7, then cleared at the end of every frame
     * and every paint.
     */
    boolean leftSoftPressed = false;
    boolean rightSoftPressed = false;
    Font font;
    int lineHeight;
    /**
     * Set by the constructor when L_UserData holds no record; run then wipes history and writes a
     * full first record.
     */
    boolean firstLaunch = false;//不存在记录信息
    /**
     * Loading percentage 0..100; the loading screen fills loadProgress*2 of a 200-pixel bar and
     * picks loadingRes[loadProgress % 3] as the runner frame.
     */
    short loadProgress = 0;//进度条
    short counter = 0;
    /**
     * Seeded from the clock, so the opponents drawn in state 5 differ between launches.
     */
    Random random = new Random(System.currentTimeMillis());
    /**
     * Key bits gathered since the last frame, filtered by 0x1f8000 in keyPressed; the game loop
     * copies it into keys and zeroes it once per frame, so a press shorter than a frame is still
     * seen exactly once.
     */
    int buttonsPressed;
    int keyState;
    boolean softKeyPressed = false;
    boolean softKeyConfirm = false;
    byte[] keyHistory = {0, 0};
    /**
     * Raw tap counter: keyPressed adds 2 per fresh press of a tap key, and the jump update turns
     * it into tapRate and resets it every frame.
     */
    byte tapCount;
    /**
     * Times the jump key went down and came up; the hold length becomes the take-off angle. Both
     * are cleared on every run-up frame outside the take-off window, so an early press is thrown
     * away.
     */
    Date jumpPressed;
    Date jumpReleased;
    /**
     * Gate for the next frame: the loop yields until it is true; it is set by the loop itself when
     * not paused and by handleSoftKeys when resuming or leaving the pause.
     */
    boolean frameReady;
    boolean paused = false;
    /**
     * Frame counter; the main menu swaps its arrow images on bit 1 of it.
     */
    int fCount = 0;
    /**
     * Current screen id; both paint and the update switch branch on it. -1 shows errorText, 0 is
     * loading, 7 is the jump itself.
     */
    int fState;
    /**
     * Step within the current screen; most screens use 0 for one-time setup and then move to 1.
     */
    int fSubState;
    /**
     * 0 for the qualifying-then-final series, negative for the other entries of the state-2 menu;
     * any non-zero value makes state 8 treat the series as a record attempt and lets state 7 load
     * the ghost.
     */
    int gameMode;
    /**
     * Cursor for the three-entry menu in state 2 and the two-entry choice in state 12.
     */
    int menuCursor;
    /**
     * Screen and step chosen by the current frame's update; the loop's finally block copies them
     * into fState and fSubState, at once or after the fade.
     */
    int fNextState;
    int fNextSubState;
    /**
     * Per-screen frame counter; screens set it to -1 or 30 on entry and count from there, and
     * during a jump it is the slot index into the 300-entry history rows.
     */
    int fStateCount;
    /**
     * True while the player must reach thresholds[level][0] to enter the final; false during the
     * final, which awards medals.
     */
    boolean qualifying;
    /**
     * Fade counter: a positive value counts down the five frames before a screen switch, then it
     * keeps falling from 0 to -6 as a fade-in; paint draws fade bars while its magnitude is under
     * 5. Starting at -6 means the first screen has no fade.
     */
    int fTransitionTime = -6;
    /**
     * Medal won in the last final: 0 for the gold threshold, 1 silver, 2 bronze, -1 for none. It
     * indexes medals, medalPoints and the ranking rows.
     */
    byte fAwardMedal = -1;
    Image[] imgRes;
    Image[] loadingRes;
    /**
     * 0 resumes, 1 returns to the main menu. keyPressed moves it without bounds; the loop folds it
     * back into 0..1 while paused.
     */
    byte pauseItem = 0;//暂停菜单项目位置
    int iPos = 0;
    int iColor = 0;
    int screenW = 176;
    int screenH = 176;
    int menuChoice = 0;
    int optionChoice = 0;
    int menuScroll = 0;
    Image titleImage;
    int helpPage = 0;
    Image[] imgMenu;
    Image[] Menupic;
    /**
     * Id of the last MIDI resource requested through midiForPlay, recorded even while muted so
     * selectedSound can restart it.
     */
    public int soundId = -1;
    public int KeyFlag = 0;
    public int soundState = 0;
    int scrollX;
    /**
     * While 0, run only repaints and paint shows the logo splash; drawSplash sets it to 1 after
     * its last frame, which releases run. Starting at 1, run skips the splash wait.
     */
    int startUpdate = 1;
    /**
     * Four logo frames, loaded on first use by drawLogo and dropped again by drawSplash.
     */
    Image[] logoImages = new Image[4];
    int fLogoFrame = 0;
    int fadeStep = 0;
    String msg = "a";
    boolean debugMode = false;
    String lastError = "no error";
    /**
     * Sound preference; the pause and hide handlers mute through selectedSound(false) and then set
     * it back to true so the preference survives the mute.
     */
    boolean soundOn = true;
    /**
     * Closed and cleared in the exit teardown of run.
     */
    Player[] players;
    Player midiPlayer;
    boolean inputFlag = false;
    boolean lastInputFlag = false;
    String errorText;
    /**
     * Soft key labels; drawSoftKeys compares them with == against the same literals, so only
     * labels passed as those literals are drawn.
     */
    String sftKey_Text_Left = " ";
    String sftKey_Text_Right = " ";
    /**
     * Key code of the tap key being held; while it is non-zero further tap presses are not
     * counted, and keyReleased clears it when that key, or the digit an arrow maps to, goes up.
     */
    int fLastKeyPress = 0;
    /**
     * Time of the previous frame; the difference gives frameLength, which scales the tap rate to
     * the real frame time.
     */
    Date lastFrameTime = new Date();
    // Button bits for each key code / game action.
    final int[] keyMasks = {0, 262144, 65536, 0, 0, 131072, 524288, 0, 1048576, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16812032, 0, 0, 0, 0, 0, 0, 16811008, 0, 0, 0, 0, 0, 32769,
            16809986, 33849348, 16809992, 98320, 1081376, 163904, 32896, 557312, 33280, 0, 0, 0, 0, 0, 0};
    // Image index of each character (code - 32) for the two bitmap fonts.
    final short[][] glyphMap = {{-1, 142, -1, 161, 162, -1, -1, -1, -1, -1, -1, -1, -1, -1, 141, 144, 131, 132, 133,
            134, 135, 136, 137, 138, 139, 140, 143, -1, -1, -1, -1, -1, -1, 105, 106, 107, 108, 109, 110, 111, 112, 113,
            114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, -1, -1, -1, 145, -1},
            {-1, 157, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 156, 144, 146, 147, 148, 149, 150, 151, 152, 153,
            154, 155, 158, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 160, -1}};
    /**
     * Distances from the centre at which drawRings draws its ten mirrored line pairs, spaced more
     * tightly toward the middle.
     */
    final byte[] ringOffsets = {114, 106, 98, 92, 88, 84, 80, 78, 76, 74};
    // sinTable[i] = 4096 * sin(i degrees), i = 0..90
    final int[] sinTable = {0, 71, 143, 214, 286, 357, 428, 499, 570, 641, 711, 782, 852, 921, 991, 1060, 1129, 1198,
            1266, 1334, 1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986, 2048, 2110, 2171, 2231, 2290, 2349,
            2408, 2465, 2522, 2578, 2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091, 3138, 3183, 3228, 3271,
            3314, 3355, 3396, 3435, 3474, 3511, 3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798, 3824, 3849, 3873,
            3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021, 4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095,
            4096};
    boolean[] extraLifeDelay = {false, false, false, false, false, false, false, false, false, false, false, false,
            true, true, true, true};
    boolean trialMode = false;
    boolean fJustDied = false;
    /**
     * Outcome of a save in state 12: zero leads to the confirmation step, any other value to
     * sub-state 99.
     */
    int saveResult = 0;
    /**
     * Clock time in milliseconds of the last save, -1 until a record is read or written; stored
     * little-endian in bytes 0..7 of the record.
     */
    long lastSaveTime = -1L;
    /**
     * Best distance in hundredths for record attempts, -1 when none; bytes 8..11 of the record.
     */
    int bestRecord = -1;
    /**
     * Current level 0..8, indexing thresholds, unlockedCharacters and levelCosts; state 10 only
     * promotes while it is below 8.
     */
    short level = 0;
    /**
     * Counts of gold, silver and bronze medals, plus bonus points in index 3; each is a two-byte
     * field of the record.
     */
    short[] medals = {0, 0, 0, 0};
    /**
     * Character of the saved best jump, used to rebuild the ghost racer; -1 until a best exists.
     */
    byte bestCharacter = -1;
    // Row 0: the saved best jump, rows 1..3: the current attempts.
    byte[][] history = new byte[4][300];
    /**
     * Attempt number within a series: -1 after state 5 and incremented on entering each jump, so
     * it is 0..2 while jumping; history row 1 + attempt holds that attempt's log.
     */
    byte attempt;
    /**
     * Index into characterStats and characterIcons; state 4 keeps it within the unlocked count and
     * never above 7.
     */
    byte selectedCharacter;
    /**
     * Stats row of each racer: [1] is the player, [0] the ghost, or null when no saved best is
     * replayed.
     */
    short[][] racers = new short[2][];
    /**
     * Horizontal position in 1/128 pixel units; >> 7 gives track pixels, so 118784 is pixel 928,
     * where the gauge and angle readout are drawn.
     */
    int[] posX = new int[2];
    /**
     * [0] is the player's position at take-off, [1] the landing position when past 128000; both -1
     * until set, and a landing mark is drawn only when [1] is positive.
     */
    int[] marks = new int[2];
    /**
     * Height in the same units, 0 on the ground and negative in the air; the flight ends on the
     * first frame it is back at 0 or more.
     */
    int[] posY = new int[2];
    /**
     * Motion phase per racer: 0 run-up, 1 jump key held, 2 airborne, 3 and above a post-landing
     * frame count that ends the attempt after 38.
     */
    byte[] phase = new byte[2];
    /**
     * Horizontal step per frame, in posX units.
     */
    int[] speed = new int[2];
    /**
     * Upward step per frame, reduced by the gravity stat on every flight frame.
     */
    int[] vSpeed = new int[2];
    /**
     * Run-up speed, frozen at take-off; the launch split and the speed meter read it.
     */
    int[] runSpeed = new int[2];
    /**
     * vSpeed at take-off; the ratio vSpeed * 10 / launchVSpeed picks the flight animation frame.
     */
    int[] launchVSpeed = new int[2];
    /**
     * Take-off angle in degrees: 20 when the jump starts, growing with hold time up to 70.
     */
    byte[] angle = new byte[2];
    /**
     * Index into the phase's frame table; during flight it is chosen from the vertical speed
     * rather than counted.
     */
    int[] animFrame = new int[2];
    /**
     * Distance per attempt in hundredths, [3] the best of the three; in game 0 draws the foul
     * image and -1 means no valid distance yet.
     */
    int[] results = new int[4];
    /**
     * Characters on the opponent and ranking screens; rows 0..2 are random picks made in state 5,
     * and state 9 shifts them to place the player.
     */
    short[] rankCharacters = new short[4];
    /**
     * Distances on the ranking screen: the three medal thresholds with the player's best inserted.
     */
    int[] rankScores = new int[4];
    /**
     * Screen shift of the player sprite: it slides toward -60 during the run-up and back up to at
     * most 2 in flight.
     */
    int cameraOffset = 0;
    boolean showGhost = true;
    boolean newRecord;
    final short[] noFrames = new short[0];
    final String[] attemptLabels = {"1", "2", "3"};
    /**
     * Frame tables hold imgRes indices; drawRacer adds the character's sprite offset,
     * drawRacerImage a fixed 3. jumpFrames is indexed by the flight animFrame.
     */
    final short[] jumpFrames = {9, 13, 17, 21, 25, 29, 33};
    /**
     * Run-up cycle, indexed by animFrame modulo its length.
     */
    final short[] runFrames = {37, 41, 45, 49, 53, 57};
    final short[] extraFrames = new short[0];
    /**
     * Walk-off frames after landing, advanced every two steps of the walk.
     */
    final short[] landFrames = {61, 64, 67, 61, 64, 67};
    /**
     * Two-frame poses: row 0 for a good result, row 1 for a valid but short qualifier, row 2
     * otherwise; the column alternates every two frames.
     */
    final short[][] poseFrames = {{70, 73}, {76, 79}, {82, 82}};
    /**
     * Tutorial hint lines; paint draws 0, 1, 2 and 9 for the start hint, 3 and 4 for the run-up
     * hint, 5 to 8 for the take-off hint.
     */
    String[] tutorialText = {"\u73b0\u5728\u6307\u5bfc\u60a8", "\u719f\u6089\u8df3\u8fdc\u7684",
            "\u57fa\u672c\u64cd\u4f5c", "\u4ea4\u66ff\u63091\u548c3\u952e", "\u52a9\u8dd1\u8bf7\u6309\u952e",
            "\u63092\u952e\u8d77\u8df3", "\u8fbe\u5230\u7406\u60f3\u89d2\u5ea6", "\u540e\u677e\u5f00\u6309\u952e",
            "\u8bf7\u6309\u952e", "\u63095\u7ee7\u7eed"};
    /**
     * tutorialMode follows GameMIDlet.saveData[2] == 0; tutorialPause freezes fStateCount while a
     * hint waits for input; Start, Run and Jump are armed steps cleared by the matching input.
     */
    boolean tutorialMode = false;
    boolean tutorialPause = false;
    boolean tutorialStart = false;
    boolean showStartHint = false;
    boolean tutorialRun = false;
    /**
     * Tap presses seen during the run-up hint; three release it.
     */
    byte tutorialTaps = 0;
    boolean tutorialJump = false;
    // {image index, x position} of the track scenery
    final short[][] scenery = {{4, 0}, {4, 128}, {4, 256}, {4, 384}, {4, 512}, {4, 640}, {4, 768}, {4, 896},
            {5, 1024}, {6, 1168}, {6, 1296}, {6, 1424}, {6, 1552}, {6, 1676}};
    /**
     * imgRes index of each character's icon.
     */
    final short[] characterIcons = {90, 91, 92, 93, 94, 95, 96, 97, 99};
    /**
     * One entry per characterStats row.
     */
    final String[] teamNames = {"\u4e2d\u56fd", "\u5df4\u54c8\u9a6c", "\u4e4c\u514b\u5170", "\u6c99\u7279",
            "\u52a0\u7eb3", "\u897f\u73ed\u7259", "\u7259\u4e70\u52a0", "\u7f8e\u56fd", "\u68a6\u4e4b\u961f"};
    /**
     * Number of selectable characters at each level, so level n unlocks n + 1; state 4 still
     * clamps the cursor at 7.
     */
    final byte[] unlockedCharacters = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * Columns read by the jump: [0] sprite offset (3 or more switches landing frames to image 85),
     * [1] tap push, [2] run-up drag, [3] speed under which taps push, [4] and [5] horizontal and
     * vertical launch factors, [6] gravity, [7] air drag, [8] flight bonus per logged tap rate.
     */
    final short[][] characterStats = {{0, 150, 9, 5000, 155, 50, 50, 0, 10, 0},
            {2, 155, 10, 5000, 155, 50, 50, 0, 9, 2}, {1, 160, 11, 5000, 155, 50, 50, 0, 8, 4},
            {2, 165, 12, 5000, 155, 50, 50, 0, 7, 5}, {2, 170, 13, 5000, 155, 50, 50, 0, 6, 3},
            {1, 175, 14, 5000, 155, 50, 50, 0, 5, 1}, {2, 180, 15, 5000, 155, 50, 50, 0, 4, 5},
            {1, 185, 16, 5000, 155, 50, 50, 0, 3, 1}, {3, 200, 24, 5000, 155, 50, 50, 0, 3, 6}};
    /**
     * Every entry is 256, so multiplying by it and later shifting right by 8 leaves the scaled
     * push about the same at any difficulty.
     */
    final short[] difficultyScale = {256, 256, 256};
    // Per level: qualifying distance, then bronze, silver and gold distances.
    final short[][] thresholds = {{580, 620, 670, 712}, {610, 656, 705, 743}, {640, 685, 740, 774},
            {670, 715, 765, 801}, {700, 742, 785, 825}, {730, 765, 808, 842}, {750, 780, 832, 867},
            {760, 798, 841, 878}, {800, 825, 865, 892}};
    /**
     * Points per gold, silver and bronze medal in medalScore.
     */
    final byte[] medalPoints = {3, 2, 1};
    /**
     * Score needed to leave each level, compared with medalScore; the last entry is the largest
     * short value.
     */
    final short[] levelCosts = {6, 13, 21, 30, 40, 51, 63, 76, 90, 32767};
    /**
     * Set by exit(); the loop checks it at the top of each frame, releases players and images and
     * returns.
     */
    boolean exitRequested = false;
    /**
     * Requests a full redraw on screens that only draw when something changed; paint clears it.
     */
    boolean needRepaint = false;
    public String infoTextTop = " ";
    public String infoTextBottom = " ";

    /**
     * Clearing the sign bit keeps the remainder in 0..bound-1; bound must be positive or this
     * throws.
     */
    int randomInt(int bound)
    {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * Integer square root by Newton's method, rounded down; 0 and 1 both give 0. For n = 100 the
     * doubling loop stops at x = 16, the iterates then run 11, 10, 10, and 10 is returned.
     */
    int integerSqrt(int n)
    {
        int x = 1, x1 = n;
        // Tested after the setup, so negative input also returns 0.
        if(n <= 1) return 0;

        // Doubling x while halving x1 brings them together near the root, giving a start above it
        // so the Newton steps fall monotonically.
        while(x < x1) { x <<= 1; x1 >>= 1; }
        do
        {
            x1 = x;
            x = n / x;
            x += x1;
            x >>= 1;
        } while(x < x1);
        return x1;
    }

    /**
     * Picks the smallest system font at least 24 pixels tall, falling back to the large size even
     * if that is shorter; the constructor derives lineHeight from it.
     */
    Font loadFont()
    {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if(f.getHeight() < 24) f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        if(f.getHeight() < 24) f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        return f;
    }

    /**
     * Labels are drawn only on the jump screen; handleSoftKeys treats a null label as a disabled
     * key.
     */
    public void setSoftKeyText(String left, String right)
    {
        sftKey_Text_Left = left;
        sftKey_Text_Right = right;
    }

    void showMessage(int type, int value) {}

    /**
     * Forces at least one repaint, repeating while KeyFlag is -1, then selects difficultyScale[1].
     */
    void initDisplay() {
        do {
            needRepaint = true;
            refresh();
        } while (KeyFlag == -1);
        difficulty = 1;
    }

    /**
     * Same gate the loop uses: ignored while paused.
     */
    void requestFrame() {
        if (!paused) {
            frameReady = true;
        }
    }

    void onTick() {}

    /**
     * Maps the navigation codes -1..-5 to the keypad digits so a released arrow key finds the same
     * keyMasks entry as its digit.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -5:
                keyCode = KEY_NUM5;
                break;
            case -4:
                keyCode = KEY_NUM6;
                break;
            case -3:
                keyCode = KEY_NUM4;
                break;
            case -2:
                keyCode = KEY_NUM8;
                break;
            case -1:
                keyCode = KEY_NUM2;
                break;
            default:
                break;
        }
        // Releasing the held tap key allows the next tap press to count.
        if (keyCode == fLastKeyPress) {
            fLastKeyPress = 0;
        }
        // A release is stamped only for a jump key, only once, and only after a press was timed,
        // so the hold time always has both ends.
        if (keyCode >= 0 && keyCode < keyMasks.length && (keyMasks[keyCode] & 0x2000000) != 0
                && jumpReleased == null && jumpPressed != null) {
            jumpReleased = new Date();
        }
    }

    public void keyPressed(int key)
    {
        // While paused the arrows only move the pause cursor; any key outside the pause resets it
        // to row 0.
        if (paused) { //处于暂停状态？
            if (getGameAction(key) == UP) {
                pauseItem--;
            }
            if (getGameAction(key) == DOWN) {
                pauseItem++;
            }
        } else {
            pauseItem = 0;
        }

        // -6 and -7 are the left and right soft keys; each press marks one side and acts at once.
        if (key == -6)
        {
            rightSoftPressed = false;
            leftSoftPressed = true;
            handleSoftKeys(leftSoftPressed, rightSoftPressed);
        }
        else if(key == -7)
        {
            leftSoftPressed = false;
            rightSoftPressed = true;
            handleSoftKeys(leftSoftPressed, rightSoftPressed);
        }

        // The game action is mapped by its own constant as an index into keyMasks, so
        // arrows and fire set the same bits whatever key code the device sends.
        switch( getGameAction(key) )
        {
            case UP:
                buttonsPressed |= keyMasks[UP] & 0x1f8000; break;
            case LEFT:
                buttonsPressed |= keyMasks[LEFT] & 0x1f8000; break;
            case RIGHT:
                buttonsPressed |= keyMasks[RIGHT] & 0x1f8000; break;
            case DOWN:
                buttonsPressed |= keyMasks[DOWN] & 0x1f8000; break;
            case FIRE:
                buttonsPressed |= keyMasks[FIRE] & 0x1f8000; break;
            default:
                break;
        }

        // Codes 0..63 index keyMasks directly: 35, 42 and 48..57 are the pound, star and digit key
        // codes, while arrow codes arrive negative and act only through the game-action switch
        // above.
        if( key >= 0 && key < keyMasks.length )
        {
            buttonsPressed |= keyMasks[key] & 0x1f8000;
            // Only the first press of a jump is timed; pressing again keeps the original time
            // until the run-up clears it.
            if( (keyMasks[key] & 0x2000000)!=0 && jumpPressed == null ) {
                jumpPressed = new Date();
            }
            // A tap counts only when no tap key is held, so each press after a release counts
            // once; the double increment makes one press worth 2 in the tap-rate formula.
            if( ( keyMasks[key] & 0x1000000)!=0 && fLastKeyPress == 0 ) {
                tapCount++;
                tapCount++;
                fLastKeyPress = key;
            }
        }
    }

    /**
     * Outside the jump screen only a left press matters, recorded in softKeyPressed for the loop;
     * on the jump screen the left key pauses, applies the chosen pause row while paused, and the
     * right key resumes. Both keys are ignored while a tutorial hint holds the game.
     */
    public void handleSoftKeys(boolean left, boolean right)
    {
        try {
            if (fState != 7) {
                if (left && sftKey_Text_Left != null && !tutorialPause) {
                    softKeyPressed = true;
                }
                return;
            }
            if (left && sftKey_Text_Left != null && !tutorialPause) {
                if (!paused) {
                    // Pausing mutes through selectedSound(false), which also sets soundOn false,
                    // so soundOn is restored straight after to remember that sound should return.
                    paused = !paused;
                    if (soundOn) {
                        selectedSound(false);
                        soundOn = true;
                    }
                    setSoftKeyText("\u786e\u5b9a", "\u8fd4\u56de");
                    refresh();
                    return;
                }
                // Row 0 resumes: music restarts only when sound was on, and frameReady releases
                // the loop's wait.
                if (pauseItem == 0) {
                    paused = !paused;
                    if (soundOn) {
                        selectedSound(true);
                    }
                    frameReady = true;
                    setSoftKeyText("\u83dc\u5355", " ");
                    return;
                }
                // Row 1 leaves for the main menu by setting fState directly, bypassing the fade,
                // and restarts the menu music.
                if (pauseItem == 1) {
                    fState = 1;
                    setSoftKeyText(" ", " ");
                    midiForPlay(0, -1);
                    paused = false;
                    softKeyPressed = true;
                    frameReady = true;
                    return;
                }
            }
            // The right key acts only while paused, as a second way to resume.
            if (!paused || !right || sftKey_Text_Right == null || tutorialPause) {
                return;
            }
            paused = !paused;
            if (soundOn) {
                selectedSound(true);
            }
            frameReady = true;
            setSoftKeyText("\u83dc\u5355", " ");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Yielding gives the paint thread a chance to run before the caller continues.
     */
    void refresh() {
        repaint();
        Thread.yield();
    }

    // Moves a selection left or right, wrapping around within count entries.
    int cycleSelection(int keys, int current, int count, int step) {
        // Up (0x40000) steps back and down (0x80000) forward, each wrapping: with count 3, back
        // from 0 gives 2 and forward from 2 gives 0. When both are set, back wins.
        if ((keys & 0x40000) != 0) {
            if (--current < 0) {
                current = count - 1;
            }
        } else if ((keys & 0x80000) != 0 && ++current >= count) {
            current = 0;
        }
        return current;
    }

    /**
     * Repaints only on a change, so repeated calls with the same percentage cost nothing.
     */
    void setProgress( int percent ) {
        if( loadProgress != percent ) {
            loadProgress = (short)percent;
            refresh();
        }
    }

    /**
     * Moves the origin to the screen centre, 18 pixels up, and clips to a 240 by 240 square around
     * it, so screen code draws in -120..120 coordinates; it always returns false, so paint never
     * stops here.
     */
    boolean setupAntialias( Graphics g )
    {
        int offsetY = -18;
        g.setFont(font);
        g.translate( getWidth()/2 - g.getTranslateX(), getHeight()/2 - g.getTranslateY() + offsetY);
        g.setClip( -120, -120, 240, 240 );
        return false;
    }

    void drawOverlay( Graphics g )
    {
    }

    /**
     * Fills the whole canvas, plus 120 rows below, in the given colour, then recentres the origin
     * without the 18-pixel lift of setupAntialias.
     */
    void clearScreen( Graphics g, int r, int gr, int b )
    {
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
        g.setClip(0,0,getWidth(),getHeight()+120);
        g.setColor( r, gr, b );
        g.fillRect(0, 0, getWidth(), getHeight()+120);
        g.translate( getWidth()/2 - g.getTranslateX(), getHeight()/2 - g.getTranslateY());
        g.setClip(-120,-120,240,240);
    }

    /**
     * Draws with bitmap font 0.
     */
    void drawText( Graphics g, String text, int x, int y, int anchor)
    {
        drawBitmapText( g, text, x, y, anchor, 0);
    }

    /**
     * Width in pixels under bitmap font fontIndex: a space adds 4, a character from 33 to 95 that
     * has a glyph adds its image width, anything else adds nothing. It matches the advance of
     * drawBitmapText, so aligned text lines up.
     */
    int textWidth(String text, int fontIndex) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - 32;
            if (glyph == 0) {
                width += 4;
            } else if (glyph > 0 && glyph < 64 && glyphMap[fontIndex][glyph] >= 0) {
                width += imgRes[glyphMap[fontIndex][glyph]].getWidth();
            }
        }
        return width;
    }

    /**
     * Anchor bits follow Graphics: HCENTER (1) moves left by half the width, RIGHT (8) by the full
     * width, BOTTOM (32) up 16 and VCENTER (2) up 8, so glyphs are laid out as 16 pixels high.
     * Each glyph is drawn top-left and the pen advances by its width.
     */
    void drawBitmapText(Graphics g, String text, int x, int y, int anchor, int fontIndex) {
        if ((anchor & 9) != 0) {
            int width = textWidth(text, fontIndex);
            if ((anchor & 1) != 0) {
                x -= width >> 1;
            } else {
                x -= width;
            }
        }
        if ((anchor & 0x20) != 0) {
            y -= 16;
        } else if ((anchor & 2) != 0) {
            y -= 8;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - 32;
            if (glyph == 0) {
                x += 4;
            } else if (glyph > 0 && glyph < 64 && glyphMap[fontIndex][glyph] >= 0) {
                g.drawImage(imgRes[glyphMap[fontIndex][glyph]], x, y, 20);
                x += imgRes[glyphMap[fontIndex][glyph]].getWidth();
            }
        }
    }

    /**
     * Right-aligns value in a field of width characters padded with spaces, keeping only the last
     * width characters, so a wider number loses leading digits. For 5 and width 2 the padded
     * string is 11 long and the substring starts at 9, giving " 5".
     */
    String strPadLeadingMinus(int value, int width) {
        return ("          " + value).substring(10 - width + Integer.toString(value).length());
    }

    /**
     * Same as strPadLeadingMinus but padded with zeros: 7 with width 2 gives "07".
     */
    String strPadLeadingZero(int value, int width) {
        return ("0000000000" + value).substring(10 - width + Integer.toString(value).length());
    }

    /**
     * Clears to black and draws ten pairs of full-width lines mirrored about the centre, fading
     * from 225 to 0 in steps of 25 in the red, green or blue channel chosen by lv; any lv above 1
     * is blue.
     */
    void drawRings( Graphics g, int lv )
    {
        clearScreen( g, 0, 0, 0 );
        for (int i = 0; i < ringOffsets.length; i++) {
            if (lv == 0) {
                g.setColor(225 - i * 25, 0x00, 0x00);
            }
            else if (lv == 1) {
                g.setColor(0x00, 225 - i * 25, 0x00);//第二个环
            }
            else {
                g.setColor(0x00, 0x00, 225 - i * 25);//第三个环
            }
            g.drawLine( -120, ringOffsets[i]*1/1, 120, ringOffsets[i]*1/1 );
            g.drawLine( -120, -ringOffsets[i]*1/1, 120, -ringOffsets[i]*1/1 );
        }
    }

    void drawBackground( Graphics g )
    {
        drawRings( g, 0 );
    }

    // Quarter circle with a red needle at the given angle in degrees.
    void drawGauge(Graphics g, int x, int y, int value)
    {
        g.setColor( 0xff, 0xff, 0xff );
        g.drawArc(x-54, y-54, 108, 108, 0, 90);
        g.drawRect(x,y-1,54,1);
        g.drawRect(x-1,y-54,1,54);
        g.setColor( 0xff, 0x00, 0x00 );
        g.drawLine(x,y,x+54*sinTable[90-value]/4096,y-54*sinTable[value]/4096);
    }

    /**
     * Replaces the current MIDI player with one for /<id>.mid, looping times times (-1 forever).
     * The id is recorded even when sound is off; the player is prefetched but started only if
     * soundOn, and a failure is printed with midiPlayer left null.
     */
    private void midiForPlay(int midiresID, int times) {

        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                System.gc();
                midiPlayer = null;
            }

            soundId = midiresID;
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + midiresID + ".mid"), "audio/midi");
            midiPlayer.addPlayerListener(this);
            midiPlayer.prefetch();
            midiPlayer.setLoopCount(times);
            if (soundOn) {
                midiPlayer.start();
            }
        }
        catch (Exception ex) {
            System.out.println("Error in playing " + midiresID + ".mid");
            ex.printStackTrace();
        }
    }

    /**
     * Stops and releases the MIDI player; a second call finds null and does nothing.
     */
    private void stopMidiPlayer() {
        try {
              if (midiPlayer != null) {
                  midiPlayer.stop();
                  midiPlayer.close();
                  midiPlayer = null;
                  System.gc();
              }
        }
        catch (Exception ex) {
            System.out.println("Error in stop midi" + midiPlayer);
            ex.printStackTrace();
        }

    }

    /**
     * Turning sound off releases the player. Turning it on restarts only ids 0 and 8, looping
     * forever.
     */
    private void selectedSound(boolean on)
    {
        soundOn = on;
        System.out.println("curSound:" + soundId);
        try
        {
            if (!soundOn)//关闭音乐
            {
                if (midiPlayer != null)
                {
                    midiPlayer.stop();
                    midiPlayer.close();
                    midiPlayer = null;
                    System.gc();
                }
                return;
            }
            // Any other id stays silent after unmuting.
            if (soundId != 0 && soundId != 8)
            {
                return;
            }
            if (midiPlayer != null)
            {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
                System.gc();
            }
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + soundId + ".mid"), "audio/midi");
            if (midiPlayer == null)
            {
                return;
            }

            midiPlayer.addPlayerListener(this);
            if (midiPlayer != null) {
                midiPlayer.prefetch();
                midiPlayer.setLoopCount( -1);
                midiPlayer.start();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * Reads the size table from l_data.bin, then fills imgRes 0..162: 105..130 stay null, 131..160
     * come from separate PNG files, and the rest go through GameMIDlet.loadImage with the same
     * stream in ascending order. Menu and caption images follow. Exceptions are printed, not
     * thrown, so a failure leaves later entries null, and the result is always false.
     */
    boolean lazyLoad(boolean everything)
      throws AppException
    {
        InputStream ss = null;
        System.gc();

        try
        {
            ss = getClass().getResourceAsStream("/l_data.bin");
            // A fresh array starts at zero, so OR-ing the three bytes in builds each value.
            GameMIDlet.imageSizes = new int[163];

            // Each of the 163 entries in l_data.bin is 8 bytes: 5 are skipped and 3 form a
            // big-endian 24-bit value stored in GameMIDlet.imageSizes.
            for (int i = 0; i < GameMIDlet.imageSizes.length; i++) {
                ss.skip(5L);
                // Bytes 0x01, 0x02, 0x03 give 0x010203.
                GameMIDlet.imageSizes[i] |= (ss.read() << 16);
                GameMIDlet.imageSizes[i] |= (ss.read() << 8);
                GameMIDlet.imageSizes[i] |= (ss.read());
            }

            System.gc();
            imgRes = new Image[163];
            for (int i = 0; i < 163; i++)
            {
                if (i < 105 || i > 130) {
                    if (i >= 131 && i <= 160) {
                        imgRes[i] = Image.createImage("/" + i + ".png");
                    }
                    else {
                        imgRes[i] = GameMIDlet.loadImage(ss, i);
                    }
                }
                // At i = 162 this is 30 + 69 = 99; run sets 100 afterwards.
                setProgress(30 + 70 * i / 163);
            }
            //菜单资源与文字资源的分别处理
            imgMenu = new Image[16];
            // imgMenu[0] is skipped here and loaded only when help opens; 1..5 come from the title
            // files and 6..15 are the captions the main menu picks with menuChoice + 6.
            for (int i = 0; i < 6; i++) {
                if (i != 0) {
                    imgMenu[i] = Image.createImage("/title0" + i + ".png");
                }
            }
            for (int i = 0; i < 10; i++) {
                imgMenu[6 + i] = Image.createImage("/menu" + i + ".png");
            }
            Menupic = new Image[32];
            // Thirty-one of the 32 slots are filled; Menupic[4 + character] is the per-character
            // image drawn beside each icon.
            for (int i = 0; i < 31; i++) {
                Menupic[i] = Image.createImage("/name" + i + ".png");
            }
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
        // Closed only after the table and all stream-read images; if opening failed, the null
        // close is caught here.
        try {
            ss.close();
            ss = null;
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Frees the images of the object held in GameMIDlet.canvas and drops that reference, so it
     * must be non-null when this runs. It then picks the font, checks whether a save exists, marks
     * the history rows empty and loads the three loading-bar frames.
     */
    public RaceCanvas()
    {
        GameMIDlet.canvas.bufferImage = null;
        System.gc();

        for (int i = 0; i < GameMIDlet.canvas.titleImages.length; i++) {
            GameMIDlet.canvas.titleImages[i] = null;
        }
        System.gc();

        for (int i = 0; i < GameMIDlet.canvas.logoImages.length; i++) {
            GameMIDlet.canvas.logoImages[i] = null;
        }

        GameMIDlet.canvas.sinaImage = null;
        GameMIDlet.canvas.cmccImage = null;
        System.gc();

        GameMIDlet.canvas = null;
        System.gc();

        fState = 0;
        fSubState = 0;
        font = loadFont();
        lineHeight = font.getHeight() + 1;

        //得到记录信息是否存在
        try {
            // Opening with create set makes an empty store on first launch, which its zero record
            // count then reveals.
            RecordStore recordStore = RecordStore.openRecordStore("L_UserData", true);
            if (recordStore.getNumRecords() <= 0) {
                firstLaunch = true;
            }
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            msg = ex.toString();
        }

        // Only the first slot of each row is marked; clearHistory fills the whole rows when no
        // save exists.
        for (int z = 0; z < 4; z++)
            history[z][0] = -1;

        loadingRes = new Image[3];
        try {
            for (int i = 0; i < 3; i++)
                loadingRes[i] = Image.createImage("/gres" + i + ".png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A row whose first slot is negative is never used as a ghost, since state 7 checks
     * history[0][0] >= 0.
     */
    void clearHistory() throws AppException {
        for (int i = 0; i < 4; i++) {
            for (int ii = 0; ii < 300; ii++) {
                history[i][ii] = -1;
            }
        }
    }

    // Reads the saved record; returns the time since it was last saved.
    long loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("L_UserData", true);
            // Without a record lastSaveTime stays -1, so the returned age is the current clock
            // plus 1, far over the 30-day limit in run.
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                // Bytes 0..7 are the little-endian save time; each byte is masked after shifting
                // so the sign of a negative byte does not spill into higher bits.
                lastSaveTime = (record[0] & 0xffL) + ((long) record[1] << 8 & 0xff00L)
                        + ((long) record[2] << 16 & 0xff0000L) + ((long) record[3] << 24 & 0xff000000L)
                        + ((long) record[4] << 32 & 0xff00000000L) + ((long) record[5] << 40 & 0xff0000000000L)
                        + ((long) record[6] << 48 & 0xff000000000000L) + ((long) record[7] << 56 & ~0xffffffffffffffL);
                // Bytes 8..11 hold the best distance, 12..13 the level, 14..21 the four medal
                // counts as 16-bit values, 22 the best character and 23..322 the saved jump log.
                bestRecord = (record[8] & 0xff) + (record[9] << 8 & 0xff00) + (record[10] << 16 & 0xff0000)
                        + (record[11] << 24 & ~0xffffff);
                level = (short) ((record[12] & 0xff) + (record[13] << 8 & 0xff00));
                medals[0] = (short) ((record[14] & 0xff) + (record[15] << 8 & 0xff00));
                medals[1] = (short) ((record[16] & 0xff) + (record[17] << 8 & 0xff00));
                medals[2] = (short) ((record[18] & 0xff) + (record[19] << 8 & 0xff00));
                medals[3] = (short) ((record[20] & 0xff) + (record[21] << 8 & 0xff00));
                bestCharacter = record[22];
                for (int i = 0; i < 300; i++) {
                    history[0][i] = record[23 + i];
                }
            }
            store.closeRecordStore();
            return new Date().getTime() - lastSaveTime;
        } catch (RecordStoreException ex) {
            // A store error reports age 0, which never triggers the reset.
            return 0L;
        }
    }

    /**
     * Writes the 330-byte record 1, adding a zero-filled one when the store is empty. With full
     * false only the save time changes and the other fields keep their stored bytes; full true
     * also stores best, level, medals, best character and history row 0. Store errors end up in
     * msg.
     */
    void saveRecord(boolean full) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("L_UserData", true);
            byte[] record;
            if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
            } else {
                record = new byte[330];
                store.addRecord(record, 0, 330);
            }
            record[0] = (byte) (lastSaveTime >>> 0 & 0xffL);
            record[1] = (byte) (lastSaveTime >>> 8 & 0xffL);
            record[2] = (byte) (lastSaveTime >>> 16 & 0xffL);
            record[3] = (byte) (lastSaveTime >>> 24 & 0xffL);
            record[4] = (byte) (lastSaveTime >>> 32 & 0xffL);
            record[5] = (byte) (lastSaveTime >>> 40 & 0xffL);
            record[6] = (byte) (lastSaveTime >>> 48 & 0xffL);
            record[7] = (byte) (lastSaveTime >>> 56 & 0xffL);
            if (full) {
                record[8] = (byte) (bestRecord >>> 0 & 0xff);
                record[9] = (byte) (bestRecord >>> 8 & 0xff);
                record[10] = (byte) (bestRecord >>> 16 & 0xff);
                record[11] = (byte) (bestRecord >>> 24 & 0xff);
                record[12] = (byte) (level >>> 0 & 0xff);
                record[13] = (byte) (level >>> 8 & 0xff);
                // Medal counts are stored as absolute values in two bytes each.
                record[14] = (byte) (Math.abs(medals[0]) >>> 0 & 0xff);
                record[15] = (byte) (Math.abs(medals[0]) >>> 8 & 0xff);
                record[16] = (byte) (Math.abs(medals[1]) >>> 0 & 0xff);
                record[17] = (byte) (Math.abs(medals[1]) >>> 8 & 0xff);
                record[18] = (byte) (Math.abs(medals[2]) >>> 0 & 0xff);
                record[19] = (byte) (Math.abs(medals[2]) >>> 8 & 0xff);
                record[20] = (byte) (Math.abs(medals[3]) >>> 0 & 0xff);
                record[21] = (byte) (Math.abs(medals[3]) >>> 8 & 0xff);
                record[22] = bestCharacter;
                for (int i = 0; i < 300; i++) {
                    record[23 + i] = history[0][i];
                }
            }
            store.setRecord(1, record, 0, 330);
        } catch (RecordStoreException ex) {
            msg = ex.toString();
        } finally {
            try {
                // If opening failed store is null and this close throws, which the empty catch
                // absorbs.
                store.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    /**
     * 3 per gold, 2 per silver, 1 per bronze, plus the bonus points. With medals {1, 2, 0, 4} it
     * is 3 + 4 + 0 + 4 = 11.
     */
    int medalScore() {
        return Math.abs(medals[0]) * medalPoints[0] + Math.abs(medals[1]) * medalPoints[1]
                + Math.abs(medals[2]) * medalPoints[2] + Math.abs(medals[3]);
    }

    /**
     * Zero or below allows promotion. At level 0 with score 11 it is 6 - 11 = -5.
     */
    int pointsToNextLevel() {
        return levelCosts[level] - medalScore();
    }

    /**
     * Startup, then the frame loop. Each pass sleeps 60 ms, waits for frameReady, takes the
     * gathered keys, runs one update of the current screen unless a fade is running, repaints and
     * finally applies any staged screen change.
     */
    public void run() {
        // Busy-repaints while the splash runs; drawSplash ends it by setting startUpdate.
        while (startUpdate == 0) {
            repaint();
        }
        try {
            initDisplay();
            fState = 0;
            needRepaint = true;
            refresh();
            saveResult = 0;
            setProgress(0);
            // Reset the save when none exists or it is older than 30 days.
            if (firstLaunch || loadRecord() > 2592000000L) {
                // Only a first launch wipes history and writes a full record; an expired save just
                // gets a new time stamp with full false.
                if (firstLaunch) {
                    clearHistory();
                }
                lastSaveTime = new Date().getTime();
                saveRecord(firstLaunch);
            }
            setProgress(10);
            lazyLoad(firstLaunch);
            setProgress(100);
            fState = 1;
        } catch (Exception ex) {
            // Any exception during startup sends the loop to the error screen with its text.
            ex.printStackTrace();
            fState = -1;
            fSubState = 0;
            errorText = ex.toString();
            showMessage(1, 0);
        }
        // Non-zero while a fade counts down; updates are skipped then.
        int transitioning = 0;
        fSubState = 0;
        buttonsPressed = 0;
        keyState = 0;
        while (true) {
            // Teardown runs here, between frames on this thread, rather than inside exit().
            if (exitRequested) {
                try {
                    stopMidiPlayer();
                    if (players != null) {
                        for (int i = 0; i < players.length; i++) {
                            if (players[i] != null) {
                                players[i].close();
                                players[i] = null;
                            }
                        }
                    }
                    if (midiPlayer != null) {
                        midiPlayer.close();
                        midiPlayer = null;
                    }
                    System.gc();
                    for (int i = 0; i < imgRes.length; i++) {
                        if (imgRes[i] != null) {
                            imgRes[i] = null;
                        }
                    }
                    if (players != null) {
                        for (int i = 0; i < players.length; i++) {
                            if (players[i] != null) {
                                players[i].close();
                                players[i] = null;
                            }
                        }
                    }
                    System.gc();
                    if (midiPlayer != null) {
                        midiPlayer.close();
                        midiPlayer = null;
                    }
                    System.gc();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                System.gc();
                GameMIDlet.instance.resetCanvas();
                return;
            }
            if (!paused) {
                frameReady = true;
            }
            try {
                Thread.sleep(60L);
            } catch (Exception ex) {}
            // While paused this spins, repainting the pause overlay, until a soft key resumes and
            // sets frameReady.
            do {
                if (paused) {
                    // Folds the pause cursor back into 0..1: -1 becomes 1, 2 becomes 0.
                    pauseItem = pauseItem < 0 ? (byte) 1 : pauseItem;
                    pauseItem %= 2;
                    repaint();
                    serviceRepaints();
                }
                Thread.yield();
            } while (!frameReady);
            // Re-armed each frame, so the timer task runs only when frames stop arriving within
            // 100 ms.
            restartLoadingTimer();
            Date now = new Date();
            // Measured frame time, at least the 60 ms sleep plus the wait, used to scale the tap
            // rate.
            int frameLength = (int) (now.getTime() - lastFrameTime.getTime());
            lastFrameTime = now;
            frameReady = false;
            fCount++;
            try {
                // Snapshot and clear, so keys pressed during the update are kept for the next
                // frame.
                int keys = buttonsPressed;
                buttonsPressed = 0;
                lastInputFlag = inputFlag;
                inputFlag = false;
                // No update runs during the five fade-out frames; keys pressed then are dropped.
                if (transitioning == 0) {
                    // Default to staying on the same screen and step; each case overrides these to
                    // move on.
                    fNextState = fState;
                    fNextSubState = fSubState;
                    switch (fState) {
                        case -1:
                            if (fSubState == 0) {
                                needRepaint = true;
                                fNextSubState = 1;
                            }
                            break;
                        case 1: // main menu
                            setSoftKeyText(" ", " ");
                            if (fSubState == 0) {
                                midiForPlay(0, -1);
                                fNextSubState = 1;
                            }
                            // 0x10 or left (0x10000) moves up and 0x40 or right (0x20000) moves
                            // down through four entries, wrapping.
                            if ((keys & 0x10) != 0 || (keys & 0x10000) != 0) {
                                menuChoice--;
                                if (menuChoice < 0) {
                                    menuChoice = 3;
                                }
                            }
                            if ((keys & 0x40) != 0 || (keys & 0x20000) != 0) {
                                menuChoice++;
                                if (menuChoice > 3) {
                                    menuChoice = 0;
                                }
                            }
                            // Nothing more happens unless a select bit, 0x20 or fire (0x100000),
                            // is present.
                            if ((keys & 0x20) == 0 && (keys & 0x100000) == 0) {
                                break;
                            }
                            switch (menuChoice) {
                                // Entry 0 starts a series at the level screen in qualifying mode.
                                case 0:
                                    qualifying = true;
                                    fNextState = 3;
                                    fNextSubState = 0;
                                    gameMode = 0;
                                    break;
                                case 1:
                                    fNextState = 20;
                                    fNextSubState = 0;
                                    gameMode = 0;
                                    break;
                                // Entry 2 opens help and loads its two images, which state 21
                                // drops again on leaving.
                                case 2:
                                    fNextState = 21;
                                    fNextSubState = 0;
                                    gameMode = 0;
                                    helpPage = 0;
                                    try {
                                        System.gc();
                                        imgMenu[0] = Image.createImage("/title00.png");
                                        titleImage = Image.createImage("/lh2.png");
                                        System.gc();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                // Entry 3 stops the music and flags exit; the next loop pass tears
                                // down.
                                case 3:
                                    stopMidiPlayer();
                                    exit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Sub-state 0 restores the cursor from gameMode, sub-state 1 moves and
                        // selects among three entries.
                        case 2:
                            switch (fSubState) {
                                case 0:
                                    needRepaint = true;
                                    midiForPlay(0, -1);
                                    switch (gameMode) {
                                        case -2:
                                            menuCursor = 2;
                                            break;
                                        case -1:
                                            if (trialMode) {
                                                menuCursor = 2;
                                                break;
                                            }
                                            menuCursor = 1;
                                            break;
                                        case 0:
                                            menuCursor = 0;
                                            break;
                                        case 1:
                                            menuCursor = 1;
                                            break;
                                        default:
                                            menuCursor = 0;
                                            break;
                                    }
                                    fNextSubState = 1;
                                    break;
                                case 1:
                                    // Fire selects; any other key goes to cycleSelection, which
                                    // moves only on up or down.
                                    if ((keys & 0x100000) != 0) {
                                        int choice = menuCursor;
                                        // In trial mode entry 1 is hidden, so cursor 1 selects
                                        // choice 2.
                                        if (trialMode && menuCursor >= 1) {
                                            choice++;
                                        }
                                        switch (choice) {
                                            case 0:
                                                qualifying = true;
                                                gameMode = 0;
                                                fNextState = 3;
                                                fNextSubState = 0;
                                                break;
                                            case 1:
                                                gameMode = -1;
                                                fNextState = 13;
                                                fNextSubState = 0;
                                                break;
                                            case 2:
                                                gameMode = -2;
                                                fNextState = 14;
                                                fNextSubState = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (keys != 0) {
                                        menuCursor = cycleSelection(keys, menuCursor, 3, 10);
                                        needRepaint = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3: // level info
                            if (fSubState <= 0) {
                                needRepaint = true;
                                fNextSubState = 1;
                                fStateCount = 30;
                            }
                            fStateCount--;
                            if ((keys & 0x100000) != 0) {
                                fNextState = 4;
                                fNextSubState = 0;
                            }
                            break;
                        case 4: // character selection
                            // The tutorial runs while GameMIDlet.saveData[2] is 0. Every tutorial
                            // step starts armed and is cleared by the player's first matching
                            // input.
                            if (GameMIDlet.saveData[2] == 0) {
                                tutorialMode = true;
                            } else {
                                tutorialMode = false;
                            }
                            if (tutorialMode) {
                                tutorialStart = true;
                                tutorialRun = true;
                                tutorialJump = true;
                            } else {
                                tutorialPause = false;
                                tutorialStart = false;
                                tutorialRun = false;
                                tutorialJump = false;
                            }
                            if (fSubState == 0) {
                                setSoftKeyText(" ", " ");
                                needRepaint = true;
                                selectedCharacter = 0;
                                fNextSubState = 1;
                            }
                            // Left and right move by one within the unlocked count; up and down
                            // move by a row of four, clamped to the first and last unlocked
                            // character.
                            if ((keys & 0x10000) != 0) {
                                if (selectedCharacter - 1 >= 0) {
                                    selectedCharacter--;
                                    needRepaint = true;
                                }
                            } else if ((keys & 0x20000) != 0 && selectedCharacter + 1 < unlockedCharacters[level]) {
                                selectedCharacter++;
                                needRepaint = true;
                            }
                            if ((keys & 0x40000) != 0) {
                                selectedCharacter -= 4;
                                if (selectedCharacter < 0) {
                                    selectedCharacter = 0;
                                }
                                needRepaint = true;
                            } else if ((keys & 0x80000) != 0) {
                                selectedCharacter += 4;
                                if (unlockedCharacters[level] <= selectedCharacter) {
                                    selectedCharacter = (byte) (unlockedCharacters[level] - 1);
                                }
                                needRepaint = true;
                            }
                            if ((keys & 0x100000) != 0) {
                                fNextState = 5;
                                fNextSubState = 0;
                            }
                            // The icon grid has eight cells, so the cursor never passes 7 even
                            // where more are unlocked.
                            if (selectedCharacter > 7) {
                                selectedCharacter = 7;
                            }
                            break;
                        case 5: // round intro
                            if (GameMIDlet.saveData[2] == 0) {
                                tutorialMode = true;
                            } else {
                                tutorialMode = false;
                            }
                            if (tutorialMode) {
                                tutorialStart = true;
                                tutorialRun = true;
                                tutorialJump = true;
                            } else {
                                tutorialStart = false;
                                tutorialRun = false;
                                tutorialJump = false;
                            }
                            msg = "a";
                            stopMidiPlayer();
                            if (fSubState == 0) {
                                if (gameMode != 0) {
                                    setSoftKeyText(" ", " ");
                                } else {
                                    setSoftKeyText(" ", " ");
                                }
                                // attempt starts at -1 because entering the jump screen increments
                                // it before the first jump.
                                attempt = -1;
                                for (int i = 0; i < 4; i++) {
                                    results[i] = -1;
                                }
                                needRepaint = true;
                                fNextSubState = 1;
                                fStateCount = 30;
                            }
                            fStateCount--;
                            // In the final three opponents are drawn from characters 0..7 and
                            // shown first; qualifying and record runs go straight to the jump.
                            if ((keys & 0x100000) != 0) {
                                if (gameMode == 0 && !qualifying) {
                                    fNextState = 6;
                                    for (int i = 0; i < 3; i++) {
                                        rankCharacters[i] = (short) randomInt(8);
                                    }
                                } else {
                                    fNextState = 7;
                                }
                                fNextSubState = 0;
                            }
                            break;
                        case 6: // opponents
                            if (fSubState == 0) {
                                needRepaint = true;
                                fStateCount = 30;
                                fNextSubState = 1;
                            }
                            fStateCount--;
                            if ((keys & 0x100000) != 0) {
                                fNextState = 7;
                                fNextSubState = 0;
                            }
                            break;
                        case 7: // in game
                            {
                                needRepaint = true;
                                // The frame counter stops while a tutorial hint holds the game,
                                // which freezes the run, since the log and timeouts are indexed by
                                // it.
                                if (!tutorialPause) {
                                    fStateCount++;
                                }
                                // Taps per frame become a rate: sqrt(tapCount * 250000 /
                                // frameLength). One press (tapCount 2) in a 60 ms frame gives
                                // sqrt(8333) = 91; two presses give 129, which the log caps at
                                // 127.
                                int tapRate = integerSqrt(tapCount * 50 * 50 * 100 / frameLength);
                                tapCount = 0;
                                switch (fSubState) {
                                    // Entry to a jump: increments attempt and resets both racers.
                                    // The ghost uses the saved best character only outside the
                                    // qualifying series and only when a saved log exists.
                                    case 0:
                                        setSoftKeyText("\u83dc\u5355", " ");
                                        needRepaint = true;
                                        fNextSubState = 1;
                                        fStateCount = -1;
                                        scrollX = 0;
                                        fNextSubState = 1;
                                        attempt++;
                                        cameraOffset = 0;
                                        racers[1] = characterStats[selectedCharacter];
                                        if (gameMode != 0 && history[0][0] >= 0) {
                                            racers[0] = characterStats[bestCharacter];
                                        } else {
                                            racers[0] = null;
                                        }
                                        posX[0] = posX[1] = 0;
                                        posY[0] = posY[1] = 0;
                                        phase[0] = phase[1] = 0;
                                        runSpeed[0] = runSpeed[1] = 0;
                                        speed[0] = speed[1] = 0;
                                        launchVSpeed[0] = launchVSpeed[1] = 0;
                                        vSpeed[0] = vSpeed[1] = 0;
                                        angle[0] = angle[1] = 0;
                                        marks[0] = marks[1] = -1;
                                        break;
                                    case 1: // waiting for the run-up
                                        // Frame 15 of the wait plays jingle 7 once.
                                        if (fStateCount == 15) {
                                            midiForPlay(7, 1);
                                        }
                                        // With the tutorial armed, from frame 21 the game holds
                                        // until one of the listed key bits arrives.
                                        if (fStateCount > 20 && tutorialStart) {
                                            showStartHint = true;
                                            tutorialPause = true;
                                            if ((keys & 0x1008002) == 0 && (keys & 0x1008008) == 0
                                                    && (keys & 0x108020) == 0) {
                                                break;
                                            }
                                            tutorialStart = false;
                                            showStartHint = false;
                                            tutorialPause = false;
                                            break;
                                        }
                                        // From frame 20 the first tapping starts the run-up at
                                        // speed 500 for both racers.
                                        if (fStateCount >= 20 && tapRate > 0) {
                                            fNextSubState = 2;
                                            fStateCount = -1;
                                            runSpeed[1] = runSpeed[0] = speed[1] = speed[0] = 500;
                                            posX[1] += speed[1];
                                            posX[0] += speed[0];
                                        }
                                        // Waiting 400 frames without starting ends the attempt as
                                        // a foul (sub-state 98).
                                        if (fStateCount >= 400) {
                                            fNextSubState = 98;
                                            fStateCount = -1;
                                        }
                                        break;
                                    case 2: // running and jumping
                                        // More than 350 frames of run-up and flight ends the
                                        // attempt as sub-state 99.
                                        if (fStateCount > 350) {
                                            fNextSubState = 99;
                                            fStateCount = -1;
                                            break;
                                        }
                                        // The run-up hint shows when the player is at exactly 1000
                                        // and needs three tap presses to clear.
                                        if (posX[1] == 1000 && tutorialRun) {
                                            tutorialPause = true;
                                            if ((keys & 0x1008002) == 0 && (keys & 0x1008008) == 0) {
                                                break;
                                            }
                                            tutorialTaps++;
                                            if (tutorialTaps >= 3) {
                                                tutorialRun = false;
                                                tutorialPause = false;
                                                tutorialTaps = 0;
                                            }
                                            break;
                                        }
                                        // Between 115200 and 118580, just before the 118784 line,
                                        // the jump hint holds the game until a jump key bit
                                        // arrives.
                                        if (posX[1] <= 118580 && posX[1] >= 115200) {
                                            if ((keys & 0x80100) != 0 || (keys & 0x100020) != 0
                                                    || (keys & 0x40004) != 0) {
                                                tutorialJump = false;
                                                tutorialPause = false;
                                            }
                                            if (tutorialJump) {
                                                tutorialPause = true;
                                                break;
                                            }
                                        }
                                        // Before landing each frame logs the player's tap rate,
                                        // capped to fit a byte; the take-off frames overwrite it
                                        // below with -1 or the angle.
                                        if (phase[1] < 3) {
                                            if (tapRate < 128) {
                                                history[1 + attempt][fStateCount] = (byte) tapRate;
                                            } else {
                                                history[1 + attempt][fStateCount] = 127;
                                            }
                                        }
                                        // Racer 0 replays the saved best jump, racer 1 is the player.
                                        for (int p = 0; p < 2; p++) {
                                            if (racers[p] != null) {
                                                switch (phase[p]) {
                                                    case 0: // run-up
                                                        // The player takes off when past 103424 with the
                                                        // jump key pressed and not yet released; the ghost
                                                        // takes off where its log holds a negative entry.
                                                        if (p == 1 && posX[1] > 103424 && speed[1] > 0
                                                                && jumpPressed != null && jumpReleased == null
                                                                || p == 0 && history[0][fStateCount] < 0) {
                                                            angle[p] = 20;
                                                            if (p == 1) {
                                                                history[1 + attempt][fStateCount] = -1;
                                                                marks[0] = posX[1];
                                                            }
                                                            phase[p] = 1;
                                                            animFrame[p] = 0;
                                                            break;
                                                        }
                                                        // A press or release outside the take-off window is
                                                        // discarded each frame.
                                                        if (p == 1) {
                                                            jumpPressed = null;
                                                            jumpReleased = null;
                                                        }
                                                        // Drag is racers[p][2] per frame plus (speed -
                                                        // 500)^2 >> 16 above 500. At speed 1500 that is 15 +
                                                        // 9 = 24 for character 0.
                                                        speed[p] -= (speed[p] > 500
                                                                ? (speed[p] - 500) * (speed[p] - 500) >> 16 : 0)
                                                                + racers[p][2];
                                                        // Taps push only below racers[p][3]; a frame without
                                                        // a tap still gets half the push of the previous
                                                        // frame's rate.
                                                        if (speed[p] < racers[p][3]) {
                                                            byte tap = 0;
                                                            byte lastTap = 0;
                                                            if (p == 1) {
                                                                tap = history[1 + attempt][fStateCount];
                                                                if (fStateCount > 0) {
                                                                    lastTap = history[1 + attempt][fStateCount - 1];
                                                                }
                                                            } else if (p == 0 && racers[0] != null
                                                                    && history[0][fStateCount] >= 0) {
                                                                tap = history[0][fStateCount];
                                                                if (fStateCount > 0) {
                                                                    lastTap = history[0][fStateCount - 1];
                                                                }
                                                            }
                                                            if (tap > 0) {
                                                                // For character 0 and tap rate 91: 150 * 91 * 256 /
                                                                // 50 >> 8 = 273 added.
                                                                speed[p] += racers[p][1] * tap
                                                                        * difficultyScale[difficulty] / 50 >> 8;
                                                            } else if (lastTap > 0) {
                                                                speed[p] += racers[p][1] * lastTap
                                                                        * difficultyScale[difficulty] / 50 >> 9;
                                                            }
                                                        }
                                                        // Speed never drops below 500 during the run-up.
                                                        runSpeed[p] = speed[p] = Math.max(500, speed[p]);
                                                        // Running past 134144 without jumping ends the
                                                        // attempt as sub-state 99.
                                                        if (p == 1 && posX[1] > 134144) {
                                                            fNextSubState = 99;
                                                            fStateCount = -1;
                                                        }
                                                        posX[p] += speed[p];
                                                        if (p == 1) {
                                                            // The camera slides left linearly with distance,
                                                            // reaching its -60 limit at posX 59392 (track pixel
                                                            // 464).
                                                            cameraOffset = Math.max(-60,
                                                                    0 + -60 * (posX[p] * 2 >> 8) / 464);
                                                        }
                                                        // Above 800 the run cycle advances every frame; at
                                                        // 800 or less only on odd frames.
                                                        if (speed[p] <= 800 && (speed[p] <= 0 || (fStateCount & 1) != 1)) {
                                                            break;
                                                        }
                                                        animFrame[p]++;
                                                        break;
                                                    case 1: // holding the jump key, angle grows
                                                        animFrame[p] = 0;
                                                        if (p == 1) {
                                                            if (jumpReleased != null) {
                                                                phase[1] = 2;
                                                                // On release the angle is hold time / 20 ms + 20 and
                                                                // is logged for replay: a 400 ms hold gives 40
                                                                // degrees.
                                                                history[1 + attempt][fStateCount] = angle[1] = (byte) ((jumpReleased
                                                                        .getTime() - jumpPressed.getTime()) / 20L + 20L);
                                                            } else {
                                                                angle[p] = (byte) ((new Date().getTime()
                                                                        - jumpPressed.getTime()) / 20L + 20L);
                                                                // Holding 1000 ms or more reaches 70 and launches on
                                                                // its own.
                                                                if (angle[p] >= 70) {
                                                                    angle[p] = 70;
                                                                    phase[p] = 2;
                                                                }
                                                                if (p == 1) {
                                                                    if (phase[1] == 2) {
                                                                        history[1 + attempt][fStateCount] = angle[1];
                                                                    } else {
                                                                        history[1 + attempt][fStateCount] = -1;
                                                                    }
                                                                }
                                                            }
                                                        } else if (p == 0 && history[0][fStateCount] >= 0) {
                                                            phase[0] = 2;
                                                            angle[0] = history[0][fStateCount];
                                                        }
                                                        // Launch splits runSpeed by the angle: horizontal =
                                                        // runSpeed * cos * racers[4] / 2^20, vertical =
                                                        // runSpeed * sin * racers[5] / 2^20, where 2^20 =
                                                        // 4096 * 256. For runSpeed 3000 at 30 degrees with
                                                        // 155 and 50 that gives 1572 across and 292 up.
                                                        if (phase[p] == 2) {
                                                            speed[p] = runSpeed[p] * sinTable[90 - angle[p]]
                                                                    * racers[p][4] / 1048576;
                                                            launchVSpeed[p] = vSpeed[p] = runSpeed[p]
                                                                    * sinTable[angle[p]] * racers[p][5] / 1048576;
                                                        }
                                                        break;
                                                    // Each flight frame applies air drag, adds a bonus
                                                    // from the tap rate logged for this frame, moves,
                                                    // then applies gravity.
                                                    case 2: // in the air
                                                        {
                                                            int prevY = posY[p];
                                                            int prevX = posX[p];
                                                            speed[p] -= racers[p][7];
                                                            speed[p] = Math.abs(speed[p]);
                                                            // The ghost reads row 0 of history and the player
                                                            // row 1 + attempt.
                                                            int step = speed[p] + (racers[p][8]
                                                                    * history[p + (p == 1 ? attempt : 0)][fStateCount]
                                                                    * difficultyScale[difficulty] / 50 >> 8);
                                                            posX[p] += step;
                                                            if (p == 1) {
                                                                // In flight the camera drifts right again, capped at
                                                                // 2.
                                                                cameraOffset += step * 2 >> 8;
                                                                cameraOffset = Math.min(2, cameraOffset);
                                                            }
                                                            posY[p] -= vSpeed[p];
                                                            vSpeed[p] -= racers[p][6];
                                                            // The ratio falls from 10 at launch through 0 at the
                                                            // apex to negative on the way down, choosing frames
                                                            // 0..4; a vertical speed at 65% of launch gives 6
                                                            // and frame 1.
                                                            switch (vSpeed[p] * 10 / launchVSpeed[p]) {
                                                                case -4:
                                                                case -3:
                                                                    animFrame[p] = 3;
                                                                    break;
                                                                case -2:
                                                                case -1:
                                                                    animFrame[p] = 4;
                                                                    break;
                                                                case 0:
                                                                case 1:
                                                                case 2:
                                                                    animFrame[p] = 3;
                                                                    break;
                                                                case 3:
                                                                case 4:
                                                                case 5:
                                                                    animFrame[p] = 2;
                                                                    break;
                                                                case 6:
                                                                case 7:
                                                                    animFrame[p] = 1;
                                                                    break;
                                                                case 8:
                                                                case 9:
                                                                    animFrame[p] = 0;
                                                                    break;
                                                                default:
                                                                    animFrame[p] = 4;
                                                                    break;
                                                            }
                                                            if (posY[p] >= 0) {
                                                                // landed: step back to the ground crossing
                                                                posX[p] -= (posX[p] - prevX) * posY[p] / (posY[p] - prevY);
                                                                phase[p] = 3;
                                                                animFrame[p] = 5;
                                                                // Only a landing past 128000 leaves a visible mark.
                                                                if (p == 1 && posX[1] > 128000) {
                                                                    marks[1] = posX[1];
                                                                }
                                                            }
                                                            // Recomputed every flight frame, so the last value
                                                            // is the landing one. A take-off at or before 118784
                                                            // scores (landing - 118784) * 100 / 3840 hundredths:
                                                            // landing at 147584 gives 750, shown as 7.50. A
                                                            // later take-off scores 0, and a non-positive
                                                            // distance becomes -1.
                                                            if (marks[0] <= 118784) {
                                                                results[attempt] = (posX[1] - 118784) * 100 / 3840;
                                                                if (results[attempt] <= 0) {
                                                                    results[attempt] = -1;
                                                                }
                                                            } else {
                                                                results[attempt] = 0;
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        // After landing the phase counts frames: at 10 the
                                                        // music stops and jingle 9 plays for a result above
                                                        // the qualifying or bronze threshold; after 38 the
                                                        // next attempt starts, or the summary after the
                                                        // third.
                                                        phase[p]++;
                                                        if (p == 1) {
                                                            if (phase[p] != 8 && phase[p] == 10) {
                                                                stopMidiPlayer();
                                                                if (results[attempt] > thresholds[level][0] && qualifying) {
                                                                    midiForPlay(9, 1);
                                                                }
                                                                if (results[attempt] > thresholds[level][1] && !qualifying) {
                                                                    midiForPlay(9, 1);
                                                                }
                                                            }
                                                            if (phase[p] > 38) {
                                                                if (attempt >= 2) {
                                                                    fNextState = 8;
                                                                }
                                                                fNextSubState = 0;
                                                            }
                                                        }
                                                        break;
                                                }
                                            }
                                        }
                                        // The view follows the player until landing, clamped so
                                        // the right end of the last scenery piece never comes
                                        // inside the 240-pixel view.
                                        if (phase[1] < 3) {
                                            scrollX = posX[1] >> 7;
                                            scrollX = Math.max(0,
                                                    Math.min(scenery[scenery.length - 1][1]
                                                    + imgRes[scenery[scenery.length - 1][0]].getWidth() - 240,
                                                    scrollX));
                                        }
                                        break;
                                    case 98:
                                    case 99:
                                        // Foul or overrun: the attempt scores 0 on its first
                                        // counted frame, then after 30 frames moves on to the next
                                        // attempt or the summary.
                                        if (fStateCount == 0) {
                                            results[attempt] = 0;
                                            break;
                                        }
                                        if (fStateCount > 30) {
                                            if (attempt >= 2) {
                                                fNextState = 8;
                                            }
                                            stopMidiPlayer();
                                            fNextSubState = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 8: // round summary
                            setSoftKeyText(" ", " ");
                            if (fSubState == 0) {
                                needRepaint = true;
                                // results[3] starts at 0, so with every attempt failed the best is
                                // 0.
                                results[3] = 0;
                                for (int i = 0; i < 3; i++) {
                                    results[3] = Math.max(results[3], results[i]);
                                }
                                // Only qualifying plays a pass or fail jingle here.
                                if (qualifying) {
                                    if (thresholds[level][0] <= results[3]) {
                                        midiForPlay(1, 1);
                                    } else {
                                        midiForPlay(2, 1);
                                    }
                                }
                                fNextSubState = 1;
                                fStateCount = -1;
                            }
                            fStateCount++;
                            // Fire resolves the series.
                            if ((keys & 0x100000) != 0) {
                                fNextSubState = 0;
                                if (gameMode == 0) {
                                    if (!qualifying) {
                                        fAwardMedal = -1;
                                        // Tests the gold, silver and bronze thresholds from the
                                        // top and takes the first met. With level 0 thresholds
                                        // {580, 620, 670, 712}, 680 fails 712, meets 670 and gives
                                        // fAwardMedal 1.
                                        for (int rank = 3; rank > 0; rank--) {
                                            if (results[3] >= thresholds[level][rank]) {
                                                fAwardMedal = (byte) (3 - rank);
                                                medals[3 - rank]++;
                                                // Jumping with a character below the level index
                                                // adds level - selectedCharacter bonus points.
                                                if (level > selectedCharacter) {
                                                    medals[3] += level - selectedCharacter;
                                                }
                                                break;
                                            }
                                        }
                                        fNextSubState = 0;
                                        fNextState = 9;
                                    } else if (results[3] >= thresholds[level][0]) {
                                        qualifying = false;
                                        fNextState = 5;
                                    } else {
                                        qualifying = true;
                                        gameMode = 0;
                                        fNextState = 3;
                                        fNextSubState = 0;
                                    }
                                } else {
                                    // Record runs: a first or better result becomes the new best,
                                    // and the attempt with that distance has its log copied to row
                                    // 0 for the ghost; on a tie the later attempt's log wins.
                                    if (bestRecord > 0 && results[3] <= bestRecord) {
                                        newRecord = false;
                                    } else {
                                        bestRecord = results[3];
                                        bestCharacter = selectedCharacter;
                                        for (int i = 0; i < 3; i++) {
                                            if (results[3] == results[i]) {
                                                for (int j = 0; j < 300; j++) {
                                                    history[0][j] = history[1 + i][j];
                                                }
                                            }
                                        }
                                        saveRecord(true);
                                        newRecord = true;
                                    }
                                    fNextSubState = 0;
                                    qualifying = true;
                                    gameMode = 0;
                                    fNextState = 3;
                                    fNextSubState = 0;
                                }
                            }
                            // Called on every frame of the summary.
                            GameMIDlet.setSaveFlag(2);
                            break;
                        case 9: // ranking
                            if (fSubState == 0) {
                                fNextSubState = 1;
                                fStateCount = -1;
                                for (int i = 0; i < 3; i++) {
                                    // Rows 0..2 start as the gold, silver and bronze thresholds.
                                    rankScores[i] = thresholds[level][3 - i];
                                }
                                // The player is inserted at the medal rank, pushing lower rows
                                // down one; with fAwardMedal 1, rows 1 and 2 move to 2 and 3 and
                                // the player takes row 1. Without a medal the player is row 3.
                                if (fAwardMedal >= 0) {
                                    for (int i = 3; i > fAwardMedal; i--) {
                                        rankCharacters[i] = rankCharacters[i - 1];
                                        rankScores[i] = rankScores[i - 1];
                                    }
                                    rankCharacters[fAwardMedal] = (short) selectedCharacter;
                                    rankScores[fAwardMedal] = results[3];
                                } else {
                                    rankCharacters[3] = (short) selectedCharacter;
                                    rankScores[3] = results[3];
                                }
                            }
                            needRepaint = true;
                            fStateCount++;
                            if ((keys & 0x100000) != 0) {
                                fNextState = 10;
                                fNextSubState = 0;
                            }
                            break;
                        case 10: // medal result
                            // Sub-states 0..3 run this once: adding 4 moves past it, and the win
                            // or loss jingle plays.
                            if (fSubState < 4) {
                                fStateCount = -1;
                                fNextSubState += 4;
                                if (fAwardMedal < 0) {
                                    midiForPlay(2, 1);
                                } else {
                                    midiForPlay(1, 1);
                                }
                            }
                            fStateCount++;
                            if ((keys & 0x100000) != 0) {
                                // Promotes when below the last level and the medal score covers
                                // levelCosts[level]; otherwise saves and starts a new series.
                                if (level < 8 && pointsToNextLevel() <= 0) {
                                    fNextState = 11;
                                } else {
                                    saveRecord(true);
                                    qualifying = true;
                                    gameMode = 0;
                                    fNextState = 3;
                                }
                                fNextSubState = 0;
                            }
                            break;
                        case 11: // level up
                            if (fSubState == 0) {
                                // The level rises and is saved on entry, so unlockedCharacters and
                                // thresholds change at once.
                                level++;
                                saveRecord(true);
                                needRepaint = true;
                                fStateCount = -1;
                                fNextSubState = 1;
                                midiForPlay(3, 1);
                            }
                            fStateCount++;
                            if ((keys & 0x100000) != 0) {
                                qualifying = true;
                                gameMode = 0;
                                fNextState = 3;
                                fNextSubState = 0;
                            }
                            break;
                        case 12:
                            // Two-choice confirmation then a save handshake: sub-states 2 and 3
                            // take one frame each before saveResult is checked, 4 shows the
                            // outcome for about 30 frames or until fire, and 99 waits on the soft
                            // keys after a failure.
                            switch (fSubState) {
                                case 0:
                                    needRepaint = true;
                                    fNextSubState = 1;
                                    menuCursor = 0;
                                    break;
                                case 1:
                                    if ((keys & 0x30000) != 0) {
                                        menuCursor = menuCursor == 0 ? 1 : 0;
                                    }
                                    needRepaint = true;
                                    if ((keys & 0x100000) != 0) {
                                        if (menuCursor == 0) {
                                            fNextSubState = 2;
                                        } else {
                                            qualifying = true;
                                            gameMode = 0;
                                            fNextState = 3;
                                            fNextSubState = 0;
                                        }
                                    }
                                    break;
                                case 2:
                                    fNextSubState = 3;
                                    needRepaint = true;
                                    break;
                                case 3:
                                    if (saveResult != 0) {
                                        fNextSubState = 99;
                                    } else {
                                        fStateCount = 0;
                                        fNextSubState = 4;
                                    }
                                    needRepaint = true;
                                    break;
                                case 4:
                                    needRepaint = true;
                                    if (fStateCount++ <= 30 && (keys & 0x100000) == 0) {
                                        break;
                                    }
                                    qualifying = true;
                                    gameMode = 0;
                                    fNextState = 3;
                                    fNextSubState = 0;
                                    break;
                                case 99:
                                    if (softKeyPressed && !softKeyConfirm || (keys & 0x100000) != 0) {
                                        fNextSubState = 1;
                                        menuCursor = 1;
                                        needRepaint = true;
                                    }
                                    if (softKeyPressed && softKeyConfirm) {
                                        fNextSubState = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 13:
                            // Message screens reached from the state-2 menu; fire or the left soft
                            // key returns to the level screen.
                            if (fSubState == 0) {
                                needRepaint = true;
                                fNextSubState = 1;
                                break;
                            }
                            if (!softKeyPressed && (keys & 0x100000) == 0) {
                                break;
                            }
                            qualifying = true;
                            gameMode = 0;
                            fNextState = 3;
                            fNextSubState = 0;
                            break;
                        case 14:
                            if (fSubState == 0) {
                                needRepaint = true;
                                showMessage(2, 4);
                                fNextSubState++;
                                break;
                            }
                            if (!softKeyPressed && (keys & 0x100000) == 0) {
                                break;
                            }
                            qualifying = true;
                            gameMode = 0;
                            fNextState = 3;
                            fNextSubState = 0;
                            break;
                        case 20: // options
                            setSoftKeyText(" ", " ");
                            // Up or down flips between the two rows; select on row 0 toggles
                            // sound, on row 1 returns to the main menu at sub-state 1, so the menu
                            // music is not restarted.
                            if ((keys & 4) != 0 || (keys & 0x40000) != 0) {
                                optionChoice = 1 - optionChoice;
                            }
                            if ((keys & 0x100) != 0 || (keys & 0x80000) != 0) {
                                optionChoice = 1 - optionChoice;
                            }
                            if ((keys & 0x20) == 0 && (keys & 0x100000) == 0) {
                                break;
                            }
                            if (optionChoice == 0) {
                                soundOn = !soundOn;
                                selectedSound(soundOn);
                                break;
                            }
                            fNextState = 1;
                            fNextSubState = 1;
                            gameMode = 0;
                            break;
                        case 21: // help
                            // Two help pages; leaving frees the help images loaded by the main
                            // menu.
                            if ((keys & 0x20) != 0 || (keys & 0x100000) != 0) {
                                fNextState = 1;
                                fNextSubState = 1;
                                gameMode = 0;
                                imgMenu[0] = null;
                                titleImage = null;
                                System.gc();
                            } else if ((keys & 0x10) != 0 || (keys & 0x10000) != 0) {
                                helpPage--;
                                if (helpPage < 0) {
                                    helpPage = 0;
                                }
                                repaint();
                            } else if ((keys & 0x40) != 0 || (keys & 0x20000) != 0) {
                                helpPage++;
                                if (helpPage > 1) {
                                    helpPage = 1;
                                }
                                repaint();
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                // Any exception in an update sends the next screen to the error page with its
                // text.
                fNextState = -1;
                errorText = ex.toString();
            } finally {
                // The soft key flag lasts for one frame only.
                softKeyPressed = false;
                refresh();
                try {
                    // Screen transitions take five frames.
                    if (fTransitionTime > 0) {
                        transitioning = 1;
                        if (--fTransitionTime <= 0) {
                            transitioning = 0;
                            fState = fNextState;
                            fSubState = fNextSubState;
                        }
                    } else if (fState != fNextState) {
                        // A change of screen starts the fade but is not applied yet; fNextState
                        // stays staged while transitioning skips updates.
                        fTransitionTime = 5;
                        transitioning = 1;
                        if (fState == 7 && fNextState == 8) {
                            setSoftKeyText(" ", " ");
                        }
                    } else {
                        // After a switch the counter keeps falling from 0 to -6, which drives the
                        // fade-in bars and the refreshAll redraws.
                        if (fTransitionTime >= -5) {
                            fTransitionTime--;
                        }
                        fState = fNextState;
                        fSubState = fNextSubState;
                        transitioning = 0;
                    }
                } catch (Exception ex) {}
            }
            rightSoftPressed = false;
            leftSoftPressed = false;
        }
    }

    /**
     * Draws a character frame bottom-centred (anchor 33) at x, y, adding racer[0] to the frame
     * index; characters with an offset of 3 or more use the single image 85 for every frame from
     * 61 on, so row 8 of characterStats shows image 85 for its landing and poses.
     */
    void drawRacer(Graphics g, short[] racer, short frameIndex, int x, int y)
    {
        if (racer[0] >= 3 && frameIndex >= 61)
        {
            g.drawImage(imgRes[85], x, y, 33);
        }
        else
        {
            int image = frameIndex + racer[0];
            g.drawImage(imgRes[image], x, y, 33);
        }
    }

    /**
     * Ghost frames use a fixed offset of 3 whatever the character.
     */
    void drawRacerImage(Graphics g, short frameIndex, int x, int y) {
        g.drawImage(imgRes[frameIndex + 3], x, y, 33);
    }

    /**
     * Formats hundredths with two decimals: 712 gives " 7.12", 50 gives " 0.50", and negatives
     * read " 0.00".
     */
    String strTime(int time) {
        if (time < 0) {
            return " 0.00";
        }
        return strPadLeadingMinus(time / 100, 2) + "." + strPadLeadingZero(time % 100, 2);
    }

    /**
     * Draws the screen chosen by fState in centred coordinates, then overlays the fade bars, the
     * pause menu and the soft key strip. Static screens redraw only when refreshAll is set, the
     * others on every call. Exceptions in the screen code are swallowed so the overlays still
     * draw.
     */
    public void paint(Graphics g) {
        try {
            // During the splash the logo draws first, and the screen switch below still runs.
            if (startUpdate == 0)
                drawSplash(g);

            try
            {
                if (setupAntialias( g )) return;
                // Static screens also redraw throughout a fade and its fade-in, since
                // fTransitionTime stays at -5 or above until six frames after a switch.
                boolean refreshAll = needRepaint || fTransitionTime >= -5;
                needRepaint = false;
                switch (fState) {
                    // Splits errorText at newline characters and prints the lines in yellow,
                    // starting one line above centre.
                    case -1: // error screen
                        if (refreshAll) {
                            clearScreen( g, 0, 0, 0 );
                            g.setColor( 0xff, 0x00, 0x00 );
                            g.drawString("\ufffdG\ufffd\ufffd\ufffd[", 0, -lineHeight * 3, 3);
                            String[] lines = new String[5];
                            int start = 0;
                            int count = 0;
                            while (count < 8) {
                                int end = errorText.indexOf(10, start);
                                if (end < 0) {
                                    lines[count++] = errorText.substring(start);
                                    break;
                                }
                                lines[count++] = errorText.substring(start, end);
                                start = end + 1;
                            }
                            g.setColor( 0xff, 0xff, 0x00 );
                            for (int line = 0; line < count; line++)
                                g.drawString(lines[line], 0, lineHeight * (line - 1), 3);
                        }
                        break;

                    case 0: //加载游戏，显示进度条
                        // A 200-pixel bar at y 100; the runner image moves 2 pixels per percent
                        // from x -100 to 100.
                        clearScreen( g, 0, 0, 0 );
                        g.setColor( 0xff, 0xff, 0xff );

                        g.setColor( 100, 100, 100 );
                        g.fillRect( -100, 100, 200, 2 );

                        g.setColor( 0xff, 0xff, 0xff );
                        g.fillRect( -100, 100, loadProgress * 2, 2 );
                        g.drawImage( loadingRes[loadProgress % 3], ( -50 + loadProgress ) * 2, 96, 33);
                        break;

                    // The caption for menuChoice comes from imgMenu[6..9], with arrows that swap
                    // between two image pairs every two frames.
                    case 1: // main menu
                        clearScreen( g, 0, 0, 0 );
                        g.drawImage(imgRes[1], 0, 0, 3);
                        g.drawImage(imgRes[0], 0, -50, 33);
                        g.drawImage(imgMenu[menuChoice + 6], iPos + 87 - 88, 80, 3);
                        if ((fCount & 2) == 0) {
                            g.drawImage(imgMenu[1], iPos + 58 - 88, 80, 3);
                            g.drawImage(imgMenu[2], iPos + 116 - 88, 80, 3);
                            break;
                        }
                        g.drawImage(imgMenu[3], iPos + 58 - 88, 80, 3);
                        g.drawImage(imgMenu[4], iPos + 116 - 88, 80, 3);
                        break;

                    // Shows the level, the three medal counts, the score and, below the last level
                    // outside trial mode, the points still needed.
                    case 3: // level info
                        if (refreshAll) {
                            drawBackground( g );
                            g.drawImage(Menupic[0], -13, -90, 3);
                            drawBitmapText(g, "" + (level + 1), 43, -88, 6, 1);
                            g.drawImage(imgRes[100], -48, 0, 33);
                            g.drawImage(imgRes[101], 0, 0, 33);
                            g.drawImage(imgRes[102], 48, 0, 33);
                            drawBitmapText(g, "" + medals[0], -48, 8, 17, 1);
                            drawBitmapText(g, "" + medals[1], 0, 8, 17, 1);
                            drawBitmapText(g, "" + medals[2], 48, 8, 17, 1);
                            drawBitmapText(g, "" + medalScore(), -6, 59, 10, 1);
                            g.drawImage(Menupic[1], 2, 57, 6);
                            if (level < 8 && !trialMode) {
                                drawBitmapText(g, "" + pointsToNextLevel(), -60, 83, 10, 1);
                                g.drawImage(Menupic[2], 12, 81, 3);
                            }
                        }
                        break;

                    case 4: // character selection
                        if (refreshAll) {
                            drawBackground( g );
                            g.drawImage(Menupic[3], 0, -88, 3);
                            // From level 7 the selected character's image moves lower.
                            if (level >= 7) {
                                g.drawImage(Menupic[4 + selectedCharacter], 0, 80, 3);
                                if (selectedCharacter == 8) {
                                    g.setColor(255, 0, 0);
                                } else {
                                    g.setColor(0, 0, 0);
                                }
                            } else {
                                g.drawImage(Menupic[4 + selectedCharacter], 0, 48, 3);
                            }
                            // Eight icons in a 4 by 2 grid, 48 by 36 pixels apart; unlocked ones
                            // get a frame, red at the cursor, locked ones show image 98.
                            for (int c = 0; c < 8; c++) {
                                int x = -72 + c % 4 * 48;
                                int y = -32 + c / 4 * 36;
                                if (selectedCharacter == c) {
                                    g.setColor(255, 0, 0);
                                } else {
                                    g.setColor(0, 0, 0);
                                }
                                if (c < unlockedCharacters[level]) {
                                    g.fillRect(x - 2 - imgRes[characterIcons[c]].getWidth() / 2,
                                            y - 2 - imgRes[characterIcons[c]].getHeight() / 2,
                                            imgRes[characterIcons[c]].getWidth() + 4,
                                            imgRes[characterIcons[c]].getHeight() + 4);
                                    g.drawImage(imgRes[characterIcons[c]], x, y, 3);
                                } else {
                                    g.drawImage(imgRes[98], x, y, 3);
                                }
                            }
                        }
                        break;

                    // Qualifying shows the level and the distance to reach; the final shows only
                    // the level; record runs show the best, if any, and a fixed 8.95.
                    case 5: // round intro
                        if (refreshAll) {
                            clearScreen( g, 0, 0, 0 );
                            g.drawImage(imgRes[1], 0, 0, 3);
                            if (gameMode == 0) {
                                if (qualifying) {
                                    g.drawImage(Menupic[13], 0, -20, 3);
                                    drawText(g, "" + (level + 1), 0, -18, 3);
                                    g.drawImage(Menupic[14], 0, 16, 3);
                                    drawText(g, strTime(thresholds[level][0]) + "   ", 0, 40, 3);
                                    g.drawImage(Menupic[15], 40, 37, 3);
                                    break;
                                }
                                g.drawImage(Menupic[16], 0, -20, 3);
                                drawText(g, "" + (level + 1), 0, -18, 3);
                                break;
                            }
                            if (bestRecord < 0) {
                                drawText(g, "WORLD RECORD", 0, -16, 3);
                                drawText(g, strTime(895) + " M", 0, 8, 3);
                                break;
                            }
                            drawText(g, "YOUR RECORD", 0, -40, 3);
                            drawText(g, strTime(bestRecord) + " M", 0, -16, 3);
                            drawText(g, "WORLD RECORD", 0, 16, 3);
                            drawText(g, strTime(895) + " M", 0, 40, 3);
                        }
                        break;

                    // Lists the three drawn opponents with the gold, silver and bronze distances.
                    case 6: // opponents
                        if (refreshAll) {
                            drawBackground( g );
                            g.drawImage( Menupic[24], 0, -88, 3);
                            for (int r = 0; r < 3; r++)
                            {
                                String a = "" + (r + 1) + "           ";
                                String b = strTime(thresholds[level][3 - r]);
                                drawText(g, a, -108, 16 * (r * 2 - 2), 6);
                                g.drawImage(Menupic[4 + rankCharacters[r]], -50, 16 * (r * 2 - 2), 6);//名字
                                g.drawImage(imgRes[characterIcons[rankCharacters[r]]], -94, 16 * (r * 2 - 2), 6);
                                drawBitmapText(g, b, 86, 16 * (r * 2 - 2), 10, 1);
                                g.drawImage(Menupic[23], 88, 16 * (r * 2 - 2), 6);
                            }
                        }
                        break;

                    // Two parallax layers scroll at 16/128 and 48/128 of the track scroll, each
                    // tiled from a wrapped start; scenery pieces move at full scroll and are drawn
                    // only when they overlap the 240-pixel view.
                    case 7: // in game
                        {
                            int skyLayer = 0;
                            // The negated offset taken modulo the image width keeps the first tile
                            // starting within one width left of the view's edge at -120.
                            int nStartDrawCityPic = -((scrollX - cameraOffset) * 16 / 128) % (imgRes[8].getWidth()) - 120;
                            int nDrawCityPic2 = nStartDrawCityPic + imgRes[8].getWidth();
                            int nDrawCityPic3 = nDrawCityPic2 + imgRes[8].getWidth();
                            if (skyLayer == 0) {
                                // The far layer is first drawn in absolute screen coordinates,
                                // then the origin is recentred.
                                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                                g.setClip(0, 0, getWidth(), getHeight());
                                g.drawImage( imgRes[8], nStartDrawCityPic, 6, 20);
                                if (nDrawCityPic2 < 120) {
                                    g.drawImage( imgRes[8], nDrawCityPic2, 6, 20);
                                }
                                if (nDrawCityPic3 < 120) {
                                    g.drawImage( imgRes[8], nDrawCityPic3, 6, 20);
                                }
                                if (nDrawCityPic3 < 120) {
                                    g.drawImage( imgRes[8], nDrawCityPic3, 6, 20);
                                }
                                g.drawImage( imgRes[8], nDrawCityPic3, 6, 20);
                                g.translate( getWidth() / 2 - g.getTranslateX(), getHeight() / 2 - g.getTranslateY());
                                g.setClip(-120, -120, 240, 240);
                            }
                            g.drawImage( imgRes[8], nStartDrawCityPic, -120, 20);
                            if (nDrawCityPic2 < 120) {
                                g.drawImage( imgRes[8], nDrawCityPic2, -120, 20);
                            }
                            if (nDrawCityPic3 < 120) {
                                g.drawImage( imgRes[8], nDrawCityPic3, -120, 20);
                            }

                            int nTreeStart = -((scrollX - cameraOffset) * 48 / 128) % (imgRes[7].getWidth()) - 120;
                            int nTreeSecond = nTreeStart + imgRes[7].getWidth();
                            int nTreeLast = nTreeSecond + imgRes[7].getWidth();
                            g.drawImage( imgRes[7], nTreeStart, -86, 20);
                            if (nTreeSecond < 120) {
                                g.drawImage( imgRes[7], nTreeSecond, -86, 20);
                            }
                            if (nTreeLast < 120) {
                                g.drawImage( imgRes[7], nTreeLast, -86, 20);
                            }

                            for (int c = 0; c < scenery.length; c++) {
                                // A piece is drawn while its right edge is at or right of the
                                // view's left edge and its left edge is left of 240.
                                if (scenery[c][1] + imgRes[scenery[c][0]].getWidth() - scrollX + cameraOffset >= 0
                                        && scenery[c][1] - scrollX + cameraOffset < 240) {
                                    g.drawImage(imgRes[scenery[c][0]], (scenery[c][1] - scrollX + cameraOffset - 120),
                                            -4, 20);
                                }
                            }

                            // Image 86 is fixed at track pixel 1200 and drawn once it is within
                            // 360 pixels.
                            if (1200 - scrollX + cameraOffset < 360)
                                g.drawImage(imgRes[86], (1200 - scrollX + cameraOffset - 120), 4, 36);

                            g.setColor(0x00, 0x00, 0x00);
                            g.fillRect(-120, 90, 240, 30);
                            g.drawImage(imgRes[104], -112, 96, 20);
                            if (runSpeed[1] > 0)
                            {
                                // The speed meter clips image 103 to runSpeed / 5000 of its width,
                                // so 5000, the tap cap, fills it.
                                g.setClip(-112, -120, runSpeed[1] * (imgRes[103].getWidth()) / 5000, 240);
                                g.drawImage(imgRes[103], -112, 96, 20);
                                g.setClip(-120, -120, 240, 240);
                            }

                            // A zero result shows the foul image; otherwise the current distance.
                            if (results[attempt] == 0) g.drawImage(Menupic[29], 60, 104, 3);
                            else {
                                drawBitmapText(g, strTime(results[attempt]), 80, 104, 10, 1);
                                g.drawImage( Menupic[23], 84, 104, 6);//分
                            }

                            switch (fSubState)
                            {
                                case 0:
                                case 1:
                                    drawRacer( g, racers[1], (short) 67, cameraOffset, 50 );
                                    // The attempt banner shows for the first 20 frames of the
                                    // wait, while no step change is pending.
                                    if (fStateCount < 20 && fNextSubState == fSubState) {
                                        drawText(g, attemptLabels[attempt] + "          ", 0, -60, 3);
                                        g.drawImage( Menupic[17], 0, -62, 3);
                                        g.drawImage( Menupic[18], 0, -40, 17);
                                        break;
                                    }
                                    // From frame 311 a countdown of 40 - frames / 10 shows 9 down
                                    // to 1 before the foul at 400.
                                    if (fStateCount > 310)
                                        drawBitmapText(g, "" + (40 - fStateCount / 10), 0, -38, 17, 1);//倒计时
                                    break;

                                case 2:
                                    {
                                        short[] racerFrames = new short[2];
                                        int[] racerX = new int[2];
                                        int[] racerY = new int[2];
                                        for (int racer = 0; racer < 2; racer++)
                                        {
                                            // The player is always placed; the ghost only when it
                                            // exists and showGhost is on.
                                            if (racer == 1 || racers[racer] != null && showGhost)
                                            {
                                                // Track to screen: posX >> 7 minus scrollX plus the
                                                // camera shift; heights count up from the ground at
                                                // y 50.
                                                int x = cameraOffset + (posX[racer] >> 7) - scrollX;
                                                int y = 50 + (posY[racer] >> 7);
                                                short frame = -1;

                                                switch (phase[racer])
                                                {
                                                    case 0://按下前的奔跑动画
                                                        frame = runFrames[animFrame[racer] % runFrames.length];
                                                        break;
                                                    case 1:
                                                        if (racer == 1)
                                                            drawGauge(g, (928 - scrollX + cameraOffset), 50, angle[1]);
                                                        frame = runFrames[2];
                                                        break;
                                                    case 2:
                                                        if (racer == 1) {
                                                            drawGauge(g, (928 - scrollX + cameraOffset), 50, angle[1]);
                                                            g.drawImage(imgRes[89], x, 50, 33);
                                                        }
                                                        frame = jumpFrames[animFrame[racer]];
                                                        break;
                                                    default:
                                                        // Phases 3 and 4 keep the flight frame, 5..7 hold
                                                        // the last jump frame.
                                                        if (phase[racer] < 5) {
                                                            frame = jumpFrames[animFrame[racer]];
                                                            break;
                                                        }
                                                        if (phase[racer] < 8)
                                                        {
                                                            frame = jumpFrames[6];
                                                            break;
                                                        }
                                                        // From phase 8 the player walks off 8 pixels per
                                                        // step for 10 steps, then poses by result: row 0 for
                                                        // a pass or a final at bronze distance, row 1 for a
                                                        // valid but short qualifier, row 2 otherwise.
                                                        if (racer == 1)
                                                        {
                                                            int step = phase[racer] - 8;
                                                            if (step < 10)
                                                            {
                                                                x += step * 8;
                                                                frame = landFrames[(step >> 1) % landFrames.length];
                                                                break;
                                                            }
                                                            x += 80;
                                                            if (qualifying) {
                                                                if (results[attempt] >= thresholds[level][0]) {
                                                                    frame = poseFrames[0][fStateCount >> 1 & 1];
                                                                    break;
                                                                }
                                                                if (results[attempt] > 0) {
                                                                    frame = poseFrames[1][fStateCount >> 1 & 1];
                                                                    break;
                                                                }
                                                                frame = poseFrames[2][fStateCount >> 1 & 1];
                                                                break;
                                                            }
                                                            if (results[attempt] >= thresholds[level][1]) {
                                                                frame = poseFrames[0][fStateCount >> 1 & 1];
                                                                break;
                                                            }
                                                            frame = poseFrames[2][fStateCount >> 1 & 1];
                                                        }
                                                        break;
                                                }

                                                if (racer == 1) {
                                                    if (marks[1] > 0)
                                                        g.drawImage( imgRes[87], ((marks[1] >> 7) + cameraOffset - scrollX), 50, 6);
                                                    // The angle readout follows the gauge while the key
                                                    // is held and in flight.
                                                    if (phase[1] == 1 || phase[1] == 2)
                                                        drawText(g, "" + angle[1] + "^", (928 + cameraOffset - scrollX), 74, 17);
                                                }

                                                racerFrames[racer] = frame;
                                                racerX[racer] = x;
                                                racerY[racer] = y;
                                            }
                                        }
                                        // The ghost is drawn first so the player sprite ends up on
                                        // top.
                                        if (racers[0] != null && showGhost && racerFrames[0] >= 0)
                                            drawRacerImage( g, racerFrames[0], racerX[0], racerY[0]);
                                        if (racerFrames[1] >= 0) {
                                            // Racers with single-image landing frames are drawn at
                                            // the camera offset instead of their track position.
                                            if (racers[1][0] >= 3 && racerFrames[1] >= 61) {
                                                drawRacer( g, racers[1], racerFrames[1], cameraOffset, racerY[1] );
                                                break;
                                            }
                                            drawRacer( g, racers[1], racerFrames[1], racerX[1], racerY[1] );
                                        }
                                        break;
                                    }

                                case 98:
                                case 99:
                                    {
                                        int x = cameraOffset + (posX[1] >> 7) - scrollX;
                                        int y = 50;

                                        // Sub-state 98 shows the last landing frame with the foul
                                        // banner; 99 walks the runner 8 pixels per frame for 7
                                        // frames, then holds a row-2 pose.
                                        if (fSubState == 98) {
                                            short frame = landFrames[landFrames.length - 1];
                                            drawRacer(g, racers[1], frame, x, y);
                                            g.drawImage(Menupic[19], 0, -40, 3);
                                            break;
                                        }
                                        int count = fStateCount;
                                        short frame;
                                        if (count < 7)
                                        {
                                            x += count * 8;
                                            int step = Math.abs(count);
                                            frame = landFrames[step % landFrames.length];
                                        } else {
                                            x += 56;
                                            frame = poseFrames[2][(fStateCount >> 1 & 1) == 0 ? 0 : 1];
                                        }
                                        drawRacer(g, racers[1], frame, x, y);
                                        break;
                                    }
                                default:
                                    break;
                            }

                            // distance bar at the bottom of the screen
                            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                            g.setClip(0, 0, getWidth(), getHeight());
                            g.setColor(0);
                            g.fillRect(0, 278, 240, 8);
                            g.setColor(0xaa, 0xaa, 0xaa);
                            g.drawRect(8, 278, 220, 8);
                            g.setColor(0xff0000);
                            // The red fill grows with scrollX: at 450 it is 219 * 50 / 100 = 109
                            // pixels, and it is full from 900.
                            int barWidth = 219 * (scrollX * 100 / 900) / 100;
                            if (barWidth > 219)
                                barWidth = 219;
                            g.fillRect(9, 279, barWidth, 7);

                            g.translate( getWidth() / 2 - g.getTranslateX(), getHeight() / 2 - g.getTranslateY());
                            g.setClip(-120, -120, 240, 240);
                            g.setColor(0xff0000);
                            // Hints appear only while their tutorial step is armed and, for the
                            // run-up and take-off ones, at the same positions where the update
                            // holds the game.
                            if (showStartHint)
                            {
                                g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[0], 4, -55, 0xffffff, 0);
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[1], 4, -35, 0xffffff, 0);
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[2], 4, -15, 0xffffff, 0);
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[9], 4, 5, 0xffffff, 0);
                            }

                            if (posX[1] == 1000 && tutorialRun) {
                                g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[3], 4, -55, 0xffffff, 0);
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[4], 4, -35, 0xffffff, 0);
                            }
                            if (posX[1] <= 118580 && posX[1] >= 115200 && tutorialJump) {
                                g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[5], 4, -55, 0xffffff, 0);
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[6], 4, -35, 0xffffff, 0);
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[7], 4, -15, 0xffffff, 0);
                                GameMIDlet.drawOutlinedLeft(g, tutorialText[8], 4, 5, 0xffffff, 0);
                            }
                            break;
                        }

                    case 8: // round summary
                        drawBackground( g );
                        g.drawImage( Menupic[21], 0, -88, 3);
                        for (int row = 0; row < 3; row++) {
                            // Rows slide in from the right: the offset falls 12 pixels per frame
                            // and each row starts 40 further out, so row 0 settles at frame 20 and
                            // row 2 at frame 27.
                            int slide = Math.max(0, 240 - fStateCount * 12 + row * 40);
                            String label = attemptLabels[row] + "               ";
                            String distance;
                            if (results[row] > 0)
                            {
                                distance = strTime(results[row]);
                            }
                            else
                            {
                                distance = "";
                            }
                            // The best attempt is highlighted in red, only when it is a valid
                            // distance.
                            if (results[row] == results[3] && results[row] > 0)
                            {
                                g.setColor( 0xff, 0, 0);
                                g.fillRect( (slide - 80 - 30), (16 * (row * 2 - 2) - 10) - 1, 240, 23);
                            }
                            drawText( g, label, (slide - 110) + 25, 16 * (row * 2 - 2) - 6, 20);
                            g.drawImage( Menupic[22], (slide - 110), 16 * (row * 2 - 2), 6);//第
                            if (results[row] > 0)
                            {
                                drawBitmapText(g, distance, (slide + 60), 16 * (row * 2 - 2) + 1, 10, 1);
                                g.drawImage( Menupic[23], (slide + 62), 16 * (row * 2 - 2) - 2, 6);//分
                            }
                            else
                                g.drawImage( Menupic[29], (slide + 74) + 8, 16 * (row * 2 - 2) - 2, 10);    //犯规Fail
                        }
                        break;

                    case 9: // ranking
                        if (refreshAll) {
                            drawBackground( g );
                            g.drawImage( Menupic[24], 0, -88, 3);
                            for (int r = 0; r < 4; r++)
                            {
                                int slide = Math.max(0, 240 - fStateCount * 12 + r * 40);
                                String label = "" + (r + 1) + "           ";
                                String distance;
                                if (rankScores[r] <= 0)
                                {
                                    distance = "";
                                }
                                else
                                {
                                    distance = strTime(rankScores[r]);
                                }
                                // Highlights the player's row: the medal rank, or the fourth row
                                // without label medal.
                                if (fAwardMedal == r || fAwardMedal < 0 && r == 3)
                                {
                                    g.setColor(0xff, 0, 0);
                                    g.fillRect( (slide - 110), (16 * (r * 2 - 2) - 16), 220, 32);
                                }
                                drawText(g, label, (slide - 98) - 10, 16 * (r * 2 - 2), 6);
                                g.drawImage(imgRes[characterIcons[rankCharacters[r]]], (slide - 84) - 10,
                                        16 * (r * 2 - 2), 6);
                                g.drawImage(Menupic[4 + rankCharacters[r]], (slide - 40) - 10,
                                        16 * (r * 2 - 2) - 2, 6);
                                if (rankScores[r] <= 0)
                                    g.drawImage( Menupic[29], (slide + 86), 16 * (r * 2 - 2) - 2, 10);
                                else
                                {
                                    drawBitmapText(g, distance, (slide + 86), 16 * (r * 2 - 2), 10, 1);
                                    g.drawImage(Menupic[23], (slide + 88), 16 * (r * 2 - 2) - 2, 6);
                                }
                            }
                        }
                        break;

                    case 10: // medal result
                        drawBackground( g );
                        if (fAwardMedal >= 0)
                        {
                            int[] medalSprites = { 100, 101, 102 };
                            g.drawImage( Menupic[27], 0, -88, 3);
                            g.drawImage( imgRes[medalSprites[fAwardMedal]], 0, -59, 3);
                            g.drawImage( Menupic[21], 0, 48, 17);//得分:
                            drawBitmapText(g, strTime(results[3]), 14, 72, 24, 1);
                            g.drawImage( Menupic[23], 16, 72, 20);//分
                            if (fAwardMedal >= 0)
                            {
                                // Matches the points state 8 added: the medal's points plus the
                                // level-over-character bonus.
                                int gained = medalPoints[fAwardMedal] + Math.max(0, level - selectedCharacter);
                                drawBitmapText(g, "" + gained, 5, 101, 3, 1);//增加的熟练度
                                g.drawImage( Menupic[28], 0, 101, 3);
                            }
                            drawRacer( g, racers[1], poseFrames[0][(fStateCount & 8) != 0 ? 0 : 1], 0, 40);
                            break;
                        }
                        // Without a medal a fixed pair of images and the row-1 pose are shown.
                        g.drawImage( Menupic[26], 0, -88, 3);//犯规
                        g.drawImage( Menupic[25], 0, 48, 3);//没在前三名
                        drawRacer( g, racers[1], poseFrames[1][(fStateCount & 8) != 0 ? 0 : 1], 0, 16);
                        break;

                    case 11: // level up
                        drawBackground( g );
                        g.drawImage( Menupic[30], 30, -76, 10);
                        // The level number switches between the two bitmap fonts every 8 frames.
                        drawBitmapText(g, "" + (level + 1), 32, -74, 6, (fStateCount & 8) != 0 ? 0 : 1);
                        g.drawImage( imgRes[100], -48, 62, 33);
                        g.drawImage( imgRes[101], 0, 62, 33);
                        g.drawImage( imgRes[102], 48, 62, 33);
                        drawBitmapText(g, "" + medals[0], -48, 70, 17, fAwardMedal == 0 ? 1 : 0);
                        drawBitmapText(g, "" + medals[1], 0, 70, 17, fAwardMedal == 1 ? 1 : 0);
                        drawBitmapText(g, "" + medals[2], 48, 70, 17, fAwardMedal == 2 ? 1 : 0);
                        drawBitmapText(g, "" + medalScore(), -16, 102, 10, 1);
                        g.drawImage( Menupic[1], -14, 100, 6);
                        drawRacer( g, racers[1], poseFrames[0][(fStateCount & 8) != 0 ? 0 : 1], 0, 22);
                        break;

                    case 20: //设置菜单页面
                        drawBackground( g );
                        g.drawImage(imgMenu[7], iPos, -70, 3);
                        g.drawImage(imgMenu[10], iPos - 40, -20, 3); //声音
                        g.drawImage(imgMenu[13], iPos - 40, 40, 3); //返回
                        // The selector marks the sound row or the return row.
                        if (optionChoice == 0)
                            g.drawImage(imgMenu[5], iPos - 80 - 5, -23, 3);
                        else
                            g.drawImage(imgMenu[5], iPos - 80 - 5, 37, 3);

                        if (soundOn) {
                            g.drawImage(imgMenu[11], iPos + 40, -20, 3); //声音开
                            break;
                        }
                        g.drawImage(imgMenu[12], iPos + 40, -20, 3); //声音关
                        break;

                    case 21: //帮助画面
                        clearScreen( g, 0, 0, 0 );
                        // Page 0 is the help image loaded with the menu entry, page 1 the second
                        // one.
                        if (helpPage == 0) {
                            g.drawImage(imgMenu[0], 0, 0, 3);
                            break;
                        }
                        g.drawImage(titleImage, 0, 20, 3);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
            } finally {
                try
                {
                    // Twelve bands of 20 pixels: before a switch, at t = 4 down to 1, the black
                    // bars grow from 4 to 16 pixels; at t = 0 the screen is fully covered, and t =
                    // -1 to -4 uncover it 4 pixels per frame while sliding down.
                    if (Math.abs(fTransitionTime) < 5) {
                        g.setColor(0, 0, 0);
                        if (fTransitionTime > 0)
                            for (int ii = 0; ii < 12; ii++)
                                g.fillRect(-120, (-120 + ii * 20), 240, (20 - fTransitionTime * 4));
                        else
                            for (int ii = 0; ii < 12; ii++)
                                g.fillRect(-120, (-120 + ii * 20 - fTransitionTime * 4), 240,
                                        (20 + fTransitionTime * 4));
                    }
                    // The pause overlay replaces the screen on each paint, keeps the music
                    // stopped, highlights the cursor row and requests another repaint; drawing it
                    // also clears tutorialPause.
                    if (paused) {
                        tutorialPause = false;
                        stopMidiPlayer();
                        clearScreen(g, 0, 0, 0);
                        Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        g.setFont(f);
                        g.setColor(0xebebeb);
                        if (pauseItem == 0)
                            g.fillRect(-41, -14, 82, f.getHeight() + 3);
                        else
                            g.fillRect(-41, 10, 82, f.getHeight() + 3);
                        GameMIDlet.drawOutlinedLeft(g, "\u7ee7\u7eed\u6e38\u620f", 0, -12, 0xffffff, 0x80ff);
                        GameMIDlet.drawOutlinedLeft(g, "\u8fd4\u56de\u4e3b\u83dc\u5355", 0, 12, 0xffffff, 0x80ff);
                        drawSoftKeys(g);
                        repaint();
                    }
                    // The soft key strip is called on every screen past the main menu, though only
                    // the jump screen gives it content.
                    if (fState > 1) {
                        drawSoftKeys(g);
                    }
                    rightSoftPressed = false;
                    leftSoftPressed = false;
                } catch (Exception e) {}
            }
            drawOverlay( g );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * On return to the foreground the menu-side screens restart the looping menu music; a paused
     * jump stays paused until resumed.
     */
    public void showNotify() {
        needRepaint = true;
        if (fState == 1 || fState == 3 || fState == 4 || fState == 20 || fState == 21)
            midiForPlay(0, -1);
        repaint();
    }

    public void hideNotify() {
        // Going to the background mutes but keeps soundOn true; during a jump outside the tutorial
        // it also pauses with the pause labels.
        if (exitRequested) return;

        if (fState == 7) {
            if (soundOn) {
                selectedSound(false);
                soundOn = true;
            }
            if (!tutorialMode) {
                paused = true;
                setSoftKeyText("\u786e\u5b9a", "\u8fd4\u56de");
                refresh();
            }
        }
        else if (soundOn) {
            selectedSound(false);
            soundOn = true;
        }
    }

    /**
     * Draws the soft key strip only on the jump screen: an 18-pixel band at the bottom with an
     * image or outlined label for each recognised label. The clip is restored and the origin
     * recentred afterwards.
     */
    public void drawSoftKeys(Graphics g) {
        g.translate(getWidth() / 2 - g.getTranslateX() + 2, getHeight() / 2 - g.getTranslateY() + 20);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (fState == 7) {
            lineHeight = 18;
            g.setClip(-120, 120 - lineHeight + 14, 240, lineHeight);
            g.setColor(0, 0, 0);
            g.fillRect(-120, 120 - lineHeight + 14, 240, lineHeight);
            g.setColor(255, 255, 255);
            // Labels are compared by reference, which matches because identical string literals
            // are shared.
            if (sftKey_Text_Left == "\u8fd4\u56de" && sftKey_Text_Left != null) {
                g.drawImage(imgMenu[13], -118, 116, 20);
            }
            if (sftKey_Text_Left == "\u83dc\u5355" && sftKey_Text_Left != null) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                GameMIDlet.drawOutlinedLeft(g, "\u83dc\u5355", -118, 116, 0xffffff, 0x80ff);
            }
            if (sftKey_Text_Left == "\u786e\u5b9a" && sftKey_Text_Left != null) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                GameMIDlet.drawOutlinedLeft(g, "\u786e\u5b9a", -118, 116, 0xffffff, 0x80ff);
            }
            if (sftKey_Text_Right == "\u8fd4\u56de" && sftKey_Text_Right != null) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                GameMIDlet.drawOutlinedLeft(g, "\u8fd4\u56de", 82, 116, 0xffffff, 0x80ff);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.translate(getWidth() / 2 - g.getTranslateX(), getHeight() / 2 - g.getTranslateY());
    }

    /**
     * Loads the four logo images on the first call; which 0 is a blank white screen, 1..3 show
     * logos 0..2 and anything higher logo 3, all at 36, 103.
     */
    public void drawLogo( int which, Graphics g )
    {
        try
        {
            for (int idx = 0; idx < 4; idx++)
                if (logoImages[idx] == null)
                    logoImages[idx] = Image.createImage( "/logo" + idx + ".png" );
        }
        catch( Exception e ) {  }

        switch( which )
        {
            case 0:
                g.setColor( 0xff, 0xff, 0xff );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                break;
            case 1:
                g.setColor( 0xff, 0xff, 0xff );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                g.drawImage( logoImages[0], 36, 103, 20 );
                break;
            case 2:
                g.setColor( 0xff, 0xff, 0xff );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                g.drawImage( logoImages[1], 36, 103, 20 );
                break;
            case 3:
                g.setColor( 0xff, 0xff, 0xff );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                g.drawImage( logoImages[2], 36, 103, 20 );
                break;
            default:
                g.setColor( 0xff, 0xff, 0xff );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                g.drawImage( logoImages[3], 36, 103, 20 );
                break;
        }
    }

    /**
     * Advances one frame per paint: fLogoFrame / 12 holds each image for 12 frames, and frames
     * 48..50 show the last logo; on frame 51 the logos are dropped and run is released.
     */
    public void drawSplash( Graphics g )
    {
        if (fLogoFrame <= 50)
        {
            drawLogo( fLogoFrame / 12, g );
            fLogoFrame++;
        }
        else
        {
            for (int idx = 0; idx < 4; idx++)
                logoImages[idx] = null;
            System.gc();
            startUpdate = 1;
        }
    }

    /**
     * Only flags the request; the game loop releases players and images and then calls
     * GameMIDlet.instance.resetCanvas.
     */
    public void exit() {
        try {
            exitRequested = true;
        } catch (Exception e) {}
    }

    /**
     * Replaces GameMIDlet's timer with a fresh one that runs a LoadingTask after 100 ms,
     * cancelling the previous timer and its pending task first.
     */
    void restartLoadingTimer()
    {
        try {
            GameMIDlet.longJumpTimer.cancel();
        } catch (IllegalStateException ex) {
        }
        GameMIDlet.longJumpTask = new LoadingTask(GameMIDlet.longJumpScreen);
        GameMIDlet.longJumpTimer = new Timer();
        GameMIDlet.longJumpTimer.schedule(GameMIDlet.longJumpTask, 100L);
    }
}
