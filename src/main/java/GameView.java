/*
 * Runs a swimming race game on a Nokia full-screen canvas. A background thread in run takes one
 * step of a state machine per timer tick, and paint draws whichever screen gameState selects. The
 * key handlers turn presses into keyFlags bits and pendingInput action bits, and time stroke
 * presses through pressStartTime and releaseTime. The race step turns those times into a per-step
 * stroke value recorded in trackValues. Five lanes move through dive, swim, turn, return and
 * finish phases: the player and an optional recorded ghost are driven by strokes, the others by
 * updateLane's catch-up logic. Progress, medals and the best run's strokes persist in one
 * record-store entry, and MIDI players supply music.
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

class GameView extends FullCanvas
  implements Runnable, PlayerListener
{
  /**
   * Receives the text of any exception caught in loadResources; the error screen draws
   * errorMessage, not this field.
   */
  String errorText = "A";
  /**
   * Tutorial captions drawn at the top of the race screen while GameMIDlet.firstRun is set. paint
   * picks entries 0–2, 3–5, 6–7, 8–10 or 11–14 for GameMIDlet.stage 1 to 5.
   */
  String[] hints = { "现在指导您熟", "悉游泳的操作", "按5键继续", "看到开始后", 
    "按确定键或", "5起跳", "入水后长按确", "定键或5潜泳", 
    "按住确定键或", "5使光标达到", "力量槽中心", "此时松开按键", 
    "可以达到最高", "速度重复此操", "作直至终点" };
  boolean altFlag = false;
  /**
   * Set by the constructor when the S_UserData store has no records; run then clears both tracks
   * and writes a full first record.
   */
  boolean firstLaunch = false;
  int[] frameTable = { 
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
    10, 14, 18, 22, 26, 30, 34, 38, 42, 46, 
    50, 54, 58, 62, 66, 70, 74, 77, 80, 83, 
    86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 
    96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 
    106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 
    116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 
    126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 
    136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 
    146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 
    156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 
    166, 167, 168, 169, 170, 171, 172, 173, 174, 175 };

  /**
   * Stores the message for the error screen and throws; run's loop catches AppException and moves
   * to state -1.
   */
  void fail(String message) throws AppException
  {
    errorMessage = message;
    throw new AppException();
  }

  /**
   * Walks up from the small to the large system font until one is at least 24 pixels tall; if none
   * is, the large font is returned anyway.
   */
  Font pickFont()
  {
    Font candidate = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    if (candidate.getHeight() < 24)
      candidate = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    if (candidate.getHeight() < 24)
      candidate = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    return candidate;
  }

  /**
   * Forces a full redraw, asks for a repaint, then puts the machine in state 0, the
   * loading-progress screen.
   */
  void reset()
  {
    needsRepaint = true;
    refresh();
    gameState = 0;
  }

  Image helpImage;
  int helpPage = 0;
  int menuFrame = 0;

  /**
   * Lets the run loop take its next step. While paused the request is dropped, so the loop keeps
   * spinning on the pause screen instead of advancing.
   */
  void requestRedraw()
  {
    if (!inPause)
      repaintRequested = true;
  }

  /**
   * Screen offsets added to menu and result image positions; nothing in this class assigns them a
   * value other than 0.
   */
  int offsetY = 0;

  int offsetX = 0;

  /**
   * Mirrors keyPressed: clears held-direction bits of keyFlags and, outside the main menu, records
   * when a mapped action key was let go, so the race step can work out how much of a step it was
   * still held.
   */
  public void keyReleased(int keyCode)
  {
    int action = getGameAction(keyCode);
    // Codes 50, 56 and 53 are the '2', '8' and '5' number keys; game actions 1, 6 and 8 are UP,
    // DOWN and FIRE. The masks -4097, -32769 and -65537 clear bits 0x1000, 0x8000 and 0x10000. The
    // fire bit is cleared only when the key is not a left or right code.
    if ((keyCode == 50) || (action == 1))
      keyFlags &= -4097;
    else if ((keyCode == 56) || (action == 6))
      keyFlags &= -32769;
    else if ((keyCode != 52) && (action != 2) && (keyCode != 54) && (action != 5) && ((keyCode == 53) || (action == 8)))
      keyFlags &= -65537;
    // releaseTime is set once per press: only if a press was timed, and only while no earlier
    // release is waiting for the race step to consume it.
    if (gameState != 1)
    {
      if (action == pressedAction)
        pressedAction = 0;
      // Bounds check on keyActionMasks, since getGameAction can return 0 or a value beyond the
      // table.
      if ((action >= 0) && (action < keyActionMasks.length) && (keyActionMasks[action] != 0))
      {
        if ((releaseTime == null) && (pressStartTime != null))
          releaseTime = new Date();
      }
    }
  }

  /**
   * Held-key bits read by the menu states: 0x1000 up, 0x2000 left, 0x4000 right, 0x8000 down,
   * 0x10000 fire. The menu states clear it after each step, so each press acts once.
   */
  int keyFlags;
  /**
   * Used only to center the second help page image.
   */
  int viewWidth = 240;

  int viewHeight = 240;

  /**
   * Runs on the UI thread and is synchronized with the block in run that takes pendingInput, so a
   * press cannot slip in between that block's read and its clear.
   */
  public synchronized void keyPressed(int keyCode)
  {
    // While the race is paused, UP and DOWN move the pause-menu cursor; run's loop wraps it into
    // 0..1, turning -1 into 1. In every other situation the cursor goes back to 0.
    if ((gameState == 6) && (inPause))
    {
      if (getGameAction(keyCode) == 1)
        menuCursor = ((byte)(menuCursor - 1));
      if (getGameAction(keyCode) == 6)
        menuCursor = ((byte)(menuCursor + 1));
    }
    else
    {
      menuCursor = 0;
    }
    // Tutorial progress: pressing '5' dismisses the caption of stages 1, 3, 4 and 5. Setting
    // GameMIDlet.score to 32 or 52 moves the tutorial step count past the 30 and 50 checks in the
    // race step, so the race resumes instead of stopping again at the same caption.
    if ((gameState == 6) && (GameMIDlet.firstRun))
    {
      if (GameMIDlet.stage == 1)
      {
        if (keyCode == 53)
          GameMIDlet.stage = 0;
      }
      else if ((GameMIDlet.stage == 3) || (GameMIDlet.stage == 4))
      {
        if (keyCode == 53)
        {
          if (GameMIDlet.stage == 3)
            GameMIDlet.score = 32;
          if (GameMIDlet.stage == 4)
            GameMIDlet.score = 52;
          GameMIDlet.stage = 0;
        }
      }
      else if ((GameMIDlet.stage == 5) && 
        (keyCode == 53))
      {
        // The last caption ends the tutorial for good and stores that through
        // GameMIDlet.setSaveFlag(0).
        GameMIDlet.stage = 0;
        GameMIDlet.firstRun = false;
        GameMIDlet.score = 0;
        GameMIDlet.setSaveFlag(0);
      }
    }
    // In the menu states (1, 100, 101) a press sets a keyFlags bit; only FIRE also goes through
    // the timed-action path.
    switch (gameState)
    {
    case 1:
    case 100:
    case 101:
      if ((keyCode == 50) || (getGameAction(keyCode) == 1))
        keyFlags |= 4096;
      else if ((keyCode == 56) || (getGameAction(keyCode) == 6))
        keyFlags |= 32768;
      else if ((keyCode == 52) || (getGameAction(keyCode) == 2))
        keyFlags |= 8192;
      else if ((keyCode == 54) || (getGameAction(keyCode) == 5))
        keyFlags |= 16384;
      else if ((keyCode == 53) || (getGameAction(keyCode) == 8))
      {
        keyFlags |= 65536;
        int action = getGameAction(keyCode);
        if ((action >= 0) && (action < keyActionMasks.length))
        {
          // Only mask bits 0x8000 to 0x100000 reach pendingInput; run reads 0x10000 as left,
          // 0x20000 right, 0x40000 up, 0x80000 down and 0x100000 fire.
          pendingInput |= keyActionMasks[action] & 0x1F8000;
          // The first mapped press starts the hold timer; further presses before its release leave
          // the start time unchanged.
          if ((keyActionMasks[action] != 0) && (pressStartTime == null))
            pressStartTime = new Date();
          // Entries carrying bit 0x1000000 also count one distinct action press, and no more until
          // that same action is released in keyReleased.
          if (((keyActionMasks[action] & 0x1000000) != 0) && (pressedAction == 0))
          {
            actionCount = ((byte)(actionCount + 1));
            pressedAction = action;
          }
        }
      }
      break;
    default:
      break;
    }
    // Every state except loading (15) and the three menu states shares the timed-action path
    // below; in the race the soft keys also drive the pause menu.
    if ((gameState != 15) && (gameState != 1) && (gameState != 100) && (gameState != 101))
    {
      if (gameState == 6)
      {
        // -6 is the left soft key in FullCanvas. It flips menuSelection[0] between 1 and 0, so the
        // first press pauses through onSoftKey item 1 and the next confirms the highlighted pause
        // item through item 0.
        if (keyCode == -6)
        {
          backRequested = false;
          menuActive = true;
          menuSelection[0] = ((menuSelection[0] + 1) % 2);
          onSoftKey(menuSelection[0], 1);
        }
        else if (keyCode == -7)
        {
          // -7, the right soft key, resumes the race through the backRequested branch of
          // onSoftKey.
          menuActive = false;
          backRequested = true;
          onSoftKey(menuSelection[0], 1);
        }
      }
      int action = getGameAction(keyCode);
      if ((action >= 0) && (action < keyActionMasks.length))
      {
        pendingInput |= keyActionMasks[action] & 0x1F8000;
        if ((keyActionMasks[action] != 0) && (pressStartTime == null))
          pressStartTime = new Date();
        if (((keyActionMasks[action] & 0x1000000) != 0) && (pressedAction == 0))
        {
          actionCount = ((byte)(actionCount + 1));
          pressedAction = action;
        }
      }
    }
  }

  /**
   * Acts on the soft-key intent that keyPressed left in menuActive or backRequested; item is the
   * toggled menuSelection[0].
   */
  public void onSoftKey(int item, int count)
  {
    if (menuActive)
    {
      switch (item)
      {
      // Item 0 confirms the pause menu: cursor 1 leaves the race for the menu through state 2,
      // cursor 0 resumes with a freshly armed step timer.
      case 0:
        if (menuCursor == 1)
        {
          inPause = false;
          onRoundEnd();
          gameState = 2;
          repaintRequested = true;
          needsRepaint = true;
          // Restores the sound setting in force before the pause muted the player.
          setSoundEnabled(soundOn);
          menuSelection[0] = 0;
          // Quitting during the tutorial puts it back at stage 1 with a zero step count, so it
          // plays again in the next race.
          if (GameMIDlet.firstRun)
          {
            GameMIDlet.stage = 1;
            GameMIDlet.score = 0;
            GameMIDlet.firstRun = true;
          }
        }
        else if (menuCursor == 0)
        {
          onStart();
          inPause = false;
          cancelTimer();
          scheduleTimer();
          repaintRequested = true;
          needsRepaint = true;
          setSoundEnabled(soundOn);
        }
        break;
      case 1:
        // Item 1 pauses, but not while a tutorial caption is showing (stage above 0). soundOn is
        // set back to true after muting so that resuming turns music on again.
        if (GameMIDlet.stage <= 0)
        {
          onStop();
          inPause = true;
          repaintRequested = true;
          if (soundOn)
          {
            setSoundEnabled(false);
            soundOn = true;
          }
        }
        break;
      default:
        break;
      }
    }
    else if (backRequested)
    {
      // The right soft key resumes exactly like the resume item and also resets the soft-key
      // toggle.
      onStart();
      inPause = false;
      cancelTimer();
      scheduleTimer();
      repaintRequested = true;
      needsRepaint = true;
      setSoundEnabled(soundOn);
      menuSelection[0] = 0;
    }
  }

  // Lanes 3 (player) and 0 (record ghost) follow the recorded strokes; the others are driven by the AI.
  void updateLane(int lane, int direction, int playerDistance, int playerSpeed, int difficulty)
  {
    // Player and ghost: laneScale is the power-gauge cursor in 1/1024 units. Zero or negative
    // means it is sliding back toward 0 at 160 per step; positive means a stroke is charging while
    // the key is held.
    if ((lane == 3) || (lane == 0))
    {
      // Drag is applied every step before any stroke adds speed.
      laneSpeed[lane] = clampSpeed(laneSpeed[lane], laneParams[lane]);
      // Stroke value for this step: positive is the part of the step the key was held (1–50),
      // negative marks a release, 0 means no key. Lane 3 reads the live recording, lane 0 the
      // saved best run.
      byte stroke = trackValues[(lane == 3 ? 0 : 1)][stepCounter];
      if (laneScale[lane] <= 0)
      {
        // Example: from -500 the cursor passes -340, -180 and -20, then stops at 0 on the fourth
        // step.
        laneScale[lane] = ((short)(laneScale[lane] + 160));
        if (laneScale[lane] > 0)
          laneScale[lane] = 0;
        // A new stroke may start only once the returning cursor is within params[10] scaled by
        // laneOffset; it then restarts on the positive side at the same distance, at least 1. For
        // entrant 0 at full scale the window is 200, so a cursor at -180 with the key held
        // restarts at 180.
        if ((Math.abs(laneScale[lane]) <= laneParams[lane][10] * laneOffset[lane] >> 10) && (stroke > 0))
        {
          laneScale[lane] = ((short)Math.max(-laneScale[lane], 1));
          laneSubState[lane] = 0;
        }
        else
        {
          // Resting at 0 slowly widens the gauge again, 4 per step up to 1024.
          if (laneScale[lane] == 0)
            laneOffset[lane] = ((short)Math.min(1024, laneOffset[lane] + 4));
          laneSubState[lane] = 1;
        }
      }
      else
      {
        if (stroke > 0)
        {
          // Holding for a whole step adds 50*80/50 = 80; the cursor tops out at 1024.
          laneScale[lane] = ((short)Math.min(1024, laneScale[lane] + stroke * 80 / 50));
        }
        else
        {
          // On release the rest of the step still moves the cursor, then the zone it stopped in
          // sets the boost params[5]*speedScale[zone]>>10. For entrant 0 (params[5] 1584) that is
          // 1584 in the inner band, then 1188, 792, or nothing outside all bands.
          laneScale[lane] = ((short)Math.min(1024, laneScale[lane] + -stroke * 80 / 50));
          int zone = classifyPosition(laneScale[lane], laneParams[lane], laneOffset[lane]);
          laneSpeed[lane] += laneParams[lane][5] * speedScale[zone] >> 10;
          // Negating the cursor starts its slide back, and each stroke narrows the gauge by 6 down
          // to 640, shrinking the bands paint draws.
          laneScale[lane] = ((short)-laneScale[lane]);
          laneOffset[lane] = ((short)Math.max(640, laneOffset[lane] - 6));
          if ((finishCount <= 0) && (zone > 0)) { }
        }
      }
      int phase;
      // phase compares the cursor with the gauge center to pick a pose:
      // laneScale*5120/params[6]/laneOffset. With center 720 at full scale, a cursor of 300 gives
      // 2 and 720 gives 5, which takes the default branch.
      switch (phase = laneScale[lane] * 1024 * 5 / laneParams[lane][6] / laneOffset[lane])
      {
      case -3:
      case -2:
        laneFrame[lane] = animFrames[direction][6];
        laneImage[lane] = 101;
        break;
      case -1:
      case 0:
        laneFrame[lane] = animFrames[direction][0];
        laneImage[lane] = 100;
        break;
      case 1:
        laneFrame[lane] = animFrames[direction][1];
        laneImage[lane] = 101;
        break;
      case 2:
        laneFrame[lane] = animFrames[direction][2];
        laneImage[lane] = 101;
        break;
      case 3:
        laneFrame[lane] = animFrames[direction][3];
        laneImage[lane] = 102;
        // Splash requests are made on even steps only, type 1 on the outbound leg and 3 on the
        // return.
        if ((stepCounter & 0x1) == 0)
          laneEffectType[lane] = ((byte)(1 + direction * 2));
        break;
      default:
        if (phase < 0)
        {
          laneFrame[lane] = animFrames[direction][5];
          laneImage[lane] = 102;
        }
        else
        {
          laneFrame[lane] = animFrames[direction][4];
          laneImage[lane] = 102;
          if ((stepCounter & 0x1) == 0)
            laneEffectType[lane] = ((byte)(1 + direction * 2));
        }
        break;
      }
    }
    else
    {
      // AI lanes: distance is how far the swimmer has come over the whole race, counting the
      // return leg from the far wall; 384000 is two lengths.
      int distance;
      if (direction != 0)
        distance = 384000 - lanePosition[lane];
      else
        distance = lanePosition[lane];
      short previousPhase = laneSubState[lane];
      // laneSubState is an animation clock in 1/16 frames here: speed/1200 per step, wrapping
      // after seven frames (112). At speed 8400 it gains 7 per step, a new frame about every 2.3
      // steps.
      laneSubState[lane] = ((short)(laneSubState[lane] + laneSpeed[lane] / 1200));
      laneSubState[lane] = ((short)(laneSubState[lane] % (animFrames[direction].length << 4)));
      laneFrame[lane] = animFrames[direction][(laneSubState[lane] >> 4)];
      switch (laneSubState[lane] >> 4)
      {
      case 1:
      case 2:
      case 6:
        laneImage[lane] = 101;
        break;
      case 3:
      case 4:
      case 5:
        laneImage[lane] = 101;
        break;
      default:
        laneImage[lane] = 100;
        break;
      }
      if (((stepCounter & 0x1) == 0) && ((laneSubState[lane] >> 4 == 3) || (laneSubState[lane] >> 4 == 4)))
        laneEffectType[lane] = ((byte)(1 + direction * 2));
      laneSpeed[lane] = clampSpeed(laneSpeed[lane], laneParams[lane]);
      // Speed changes only when the clock enters frame 0 or 3. More than 11520 units (90 pixels)
      // behind the player the AI gains double; more than 1920 behind it gains the full amount if
      // the player is faster or the leg's speedCurve roll succeeds, else half; up to 11520 ahead
      // it rolls speedCurve[difficulty][1]; further ahead it gains nothing. randomInt(256) <= v
      // succeeds with chance (v+1)/256, so 101/256 for 100.
      if ((laneSubState[lane] >> 4 != previousPhase >> 4) && ((laneSubState[lane] >> 4 == 0) || (laneSubState[lane] >> 4 == 3)))
      {
        if (distance < playerDistance - 1920)
        {
          if (distance < playerDistance - 11520)
            laneSpeed[lane] += laneParams[lane][5] * 2;
          else if ((playerSpeed > laneSpeed[lane]) || (randomInt(256) <= speedCurve[difficulty][(direction + 2)]))
            laneSpeed[lane] += laneParams[lane][5];
          else
            laneSpeed[lane] += laneParams[lane][5] / 2;
        }
        else if (distance <= playerDistance + 11520)
        {
          if (randomInt(256) <= speedCurve[difficulty][1])
            laneSpeed[lane] += laneParams[lane][5];
          else
            laneSpeed[lane] += laneParams[lane][5] / 2;
        }
      }
      // AI speeds are kept within 4800..16000, the same range the glide uses.
      laneSpeed[lane] = Math.min(16000, Math.max(4800, laneSpeed[lane]));
    }
  }

  /**
   * Reads the size table, builds ten MIDI players and loads sprites and UI images while moving
   * loadProgress from 10 toward 100. An exception stops loading, leaving later images null, and
   * only its text is kept in errorText; every path returns false.
   */
  boolean loadResources(boolean fresh)
  {
    InputStream stream = null;
    System.gc();
    try
    {
      // s_data.bin starts with 204 entries of 5 skipped bytes and a 3-byte big-endian size, stored
      // in GameMIDlet.imageSizes; the same stream, now past the table, is passed to
      // GameMIDlet.loadImage below.
      stream = getClass().getResourceAsStream("/s_data.bin");
      GameMIDlet.imageSizes = new int[204];
      for (int index = 0; index < GameMIDlet.imageSizes.length; index++)
      {
        stream.skip(5L);
        GameMIDlet.imageSizes[index] |= stream.read() << 16;
        GameMIDlet.imageSizes[index] |= stream.read() << 8;
        GameMIDlet.imageSizes[index] |= stream.read();
      }
      // Tracks 0 and 1 use unprefixed file names, the rest s_<n>.mid. playMusic builds its own
      // player per call, so these are closed only on exit.
      musicPlayers = new Player[10];
      for (int index = 0; index < 10; index++)
      {
        InputStream midiStream;
        if (index <= 1)
          midiStream = getClass().getResourceAsStream("/" + index + ".mid");
        else
          midiStream = getClass().getResourceAsStream("/s_" + index + ".mid");
        musicPlayers[index] = Manager.createPlayer(midiStream, "audio/midi");
        musicPlayers[index].addPlayerListener(this);
        midiStream = null;
        System.gc();
        // 10 + 10*index/10 is 10 + index, so the bar moves from 10 to 19.
        setProgress(10 + 10 * index / 10);
      }
      System.gc();
      sprites = new Image[204];
      for (int index = 0; index < 204; index++)
      {
        // Indexes 118–143 stay null and get no progress step; 144–173 come from separate PNG files
        // numbered 131–160; all the others come from the data stream.
        if ((index < 118) || (index > 143))
        {
          if ((index >= 144) && (index <= 173))
          {
            sprites[index] = Image.createImage("/" + (index - 13) + ".png");
          }
          else
          {
            sprites[index] = GameMIDlet.loadImage(stream, index);
            // These indexes are released as soon as they have been read.
            if ((index == 113) || (index == 13) || (index == 17) || (index == 21) || 
              (index == 25) || (index == 29) || (index == 33) || (index == 37) || 
              (index == 41) || (index == 45) || (index == 49) || (index == 53) || 
              (index == 57) || (index == 61) || (index == 65) || (index == 69) || 
              (index == 73))
            {
              sprites[index] = null;
              System.gc();
            }
          }
          // Progress runs from 30 up to 99 across the 204 slots.
          setProgress(30 + 70 * index / 204);
        }
      }
      // loadImage retries until each file loads, so a missing file stalls here instead of
      // throwing.
      for (int index = 0; index < 8; index++)
        this.menuImages[index] = loadImage("menu", index);
      for (int index = 0; index < 3; index++)
        this.pauseImages[index] = loadImage("pause", index);
      for (int index = 0; index < 25; index++)
        this.gameImages[index] = loadImage("game", index);
      for (int index = 0; index < 2; index++)
        this.arrowLeftImages[index] = loadImage("arrowleft", index);
      for (int index = 0; index < 2; index++)
        this.arrowRightImages[index] = loadImage("arrowright", index);
      this.arrowImage = loadImage("arrow", 0);
      System.gc();
    }
    catch (Exception ex)
    {
      errorText = ex.toString();
    }
    try
    {
      // The stream is closed even after a failure; if it was never opened the resulting exception
      // is caught and printed.
      stream.close();
      System.gc();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    System.gc();
    return false;
  }

  /**
   * Track last passed to playMusic, -1 after stopMusic; setSoundEnabled uses it to decide whether
   * to restart playback.
   */
  public int currentMusic = -1;

  /**
   * Replaces the current player with a new one for the track, closing the old one first. Track 8
   * is ignored and 100 plays 7.mid. loops goes to MMAPI setLoopCount, so -1 repeats forever. The
   * player is prepared even with sound off, so setSoundEnabled can start it later.
   */
  void playMusic(int track, int loops)
  {
    if (track == 8)
      return;
    currentMusic = track;
    try
    {
      if (currentPlayer != null)
      {
        currentPlayer.stop();
        currentPlayer.close();
        currentPlayer = null;
      }
      InputStream midiStream;
      if (track <= 1)
        midiStream = getClass().getResourceAsStream("/" + track + ".mid");
      else if (track == 100)
        midiStream = getClass().getResourceAsStream("/7.mid");
      else
        midiStream = getClass().getResourceAsStream("/s_" + track + ".mid");
      currentPlayer = Manager.createPlayer(midiStream, "audio/midi");
      currentPlayer.addPlayerListener(this);
      midiStream = null;
      currentPlayer.realize();
      currentPlayer.prefetch();
      currentPlayer.setLoopCount(loops);
      if (soundOn)
        currentPlayer.start();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void onTrackChanged(int track, int loops)
  {
  }

  /**
   * Stops without closing, so the same player can be restarted; only when exitFlag is set are all
   * players closed and dropped.
   */
  void stopMusic()
  {
    try
    {
      if (currentPlayer != null)
      {
        currentPlayer.stop();
        currentMusic = -1;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    if (exitFlag)
    {
      if (musicPlayers != null) {
        for (int i = 0; i < musicPlayers.length; i++) {
          if (musicPlayers[i] != null) {
            musicPlayers[i].close();
            musicPlayers[i] = null;
          }
        }
      }
      if (currentPlayer != null)
      {
        currentPlayer.close();
        currentPlayer = null;
      }
      System.gc();
    }
  }

  /**
   * Turning sound on restarts only tracks 0 and 8, from the beginning; one-shot jingles stay
   * silent. Callers that mute temporarily set soundOn back to true afterwards so the player's
   * choice survives.
   */
  void setSoundEnabled(boolean enabled)
  {
    soundOn = enabled;
    if (currentPlayer != null)
      try
      {
        if (!soundOn)
        {
          currentPlayer.stop();
        }
        else if ((currentMusic == 0) || (currentMusic == 8))
        {
          currentPlayer.setMediaTime(0L);
          currentPlayer.start();
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
  }

  /**
   * Quadratic drag: subtracts (speed-3200)^2/250000 without going below 4800. At 8200 it removes
   * 100, at 16000 it removes 655; even at 32000 the square still fits in an int.
   */
  int clampSpeed(int speed, short[] params)
  {
    return Math.max(4800, speed - (speed - 3200) * (speed - 3200) / 250000);
  }

  // 3 = inside the innermost band of the power gauge, 0 = outside all bands.
  int classifyPosition(int position, short[] params, int scale)
  {
    // params[6] is the gauge center and params[9], [8], [7] the inner, middle and outer band
    // widths, all scaled by scale/1024. For entrant 0 at full scale the bands are 640–800, 560–880
    // and 480–960, so 700 gives 3 and 500 gives 1.
    if ((position < (params[6] - params[9] / 2) * scale >> 10) || (position > (params[6] + params[9] / 2) * scale >> 10))
    {
      if ((position < (params[6] - params[8] / 2) * scale >> 10) || (position > (params[6] + params[8] / 2) * scale >> 10))
      {
        if ((position < (params[6] - params[7] / 2) * scale >> 10) || (position > (params[6] + params[7] / 2) * scale >> 10))
          return 0;
        return 1;
      }
      return 2;
    }
    return 3;
  }

  /**
   * Frees every image held by the previous canvas through GameMIDlet.canvas and drops that
   * reference before allocating anything, then starts in state 15. Loading itself happens in run.
   */
  public GameView()
  {
    GameMIDlet.canvas.bufferImage = null;
    System.gc();
    for (int i = 0; i < GameMIDlet.canvas.titleImages.length; i++)
      GameMIDlet.canvas.titleImages[i] = null;
    System.gc();
    for (int i = 0; i < GameMIDlet.canvas.logoImages.length; i++)
      GameMIDlet.canvas.logoImages[i] = null;
    GameMIDlet.canvas.crImage = null;
    GameMIDlet.canvas.sinaImage = null;
    GameMIDlet.canvas.cmccImage = null;
    System.gc();
    GameMIDlet.canvas = null;
    System.gc();
    gameState = 15;
    stateCounter = 0;
    font = pickFont();
    lineHeight = (font.getHeight() + 1);
    try
    {
      RecordStore store = RecordStore.openRecordStore("S_UserData", true);
      // An empty store means this is the first launch.
      if (store.getNumRecords() <= 0)
        firstLaunch = true;
      store.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {
    }
    // A negative first entry marks a track as empty; the race gives lane 0 a ghost only when
    // trackValues[1][0] is non-negative.
    trackValues[0][0] = -1;
    trackValues[1][0] = -1;
    try
    {
      // Three frames for the loading animation; a failure leaves the remaining slots null.
      resultImages = new Image[3];
      for (int i = 0; i < 3; i++)
        resultImages[i] = Image.createImage("/s_gres" + i + ".png");
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Marks every step of both the live and the saved track as empty.
   */
  void clearTrack()
    throws AppException
  {
    for (int i = 0; i < 1500; i++)
    {
      trackValues[0][i] = -1;
      trackValues[1][i] = -1;
    }
  }

  // Record layout: save timestamp, best time, level, scores, best lane, recorded strokes.
  long loadRecord()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("S_UserData", true);
      if (store.getNumRecords() > 0)
      {
        byte[] record = store.getRecord(1);
        // Little-endian layout: eight timestamp bytes, bestScore in 4 bytes, level and four scores
        // in 2 bytes each, the ghost's entrant at 22 and 300 ghost stroke bytes from 23. Each byte
        // is masked after shifting so sign extension of negative bytes cannot leak into higher
        // bits.
        recordTime = (record[0] & 0xFFL) + ((long)record[1] << 8 & 0xFF00L) + ((long)record[2] << 16 & 0xFF0000L)
          + ((long)record[3] << 24 & 0xFF000000L) + ((long)record[4] << 32 & 0xFF00000000L)
          + ((long)record[5] << 40 & 0xFF0000000000L) + ((long)record[6] << 48 & 0xFF000000000000L)
          + ((long)record[7] << 56 & 0xFF00000000000000L);
        bestScore = (record[8] & 0xFF) + (record[9] << 8 & 0xFF00) + (record[10] << 16 & 0xFF0000)
          + (record[11] << 24 & 0xFF000000);
        levelIndex = ((short)((record[12] & 0xFF) + (record[13] << 8 & 0xFF00)));
        scores[0] = ((short)((record[14] & 0xFF) + (record[15] << 8 & 0xFF00)));
        scores[1] = ((short)((record[16] & 0xFF) + (record[17] << 8 & 0xFF00)));
        scores[2] = ((short)((record[18] & 0xFF) + (record[19] << 8 & 0xFF00)));
        scores[3] = ((short)((record[20] & 0xFF) + (record[21] << 8 & 0xFF00)));
        bestEntrant = record[22];
        for (int i = 0; i < 300; i++)
          trackValues[1][i] = record[(23 + i)];
      }
      store.closeRecordStore();
      // Returns milliseconds since recordTime; with no record it stays at its initial -1, giving
      // an age far over 30 days.
      return new Date().getTime() - recordTime;
    }
    catch (RecordStoreException ex)
    {
      // A store error reports age 0, so run does not rewrite the record for age.
      return 0L;
    }
  }

  /**
   * Always writes the timestamp; full also writes progress, best time and the first 300 ghost
   * strokes. An existing record is read first, so the fields left alone when full is false keep
   * their stored values. A new store gets a 330-byte zero record.
   */
  void saveRecord(boolean full)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("S_UserData", true);
      byte[] record;
      if (store.getNumRecords() > 0)
      {
        record = store.getRecord(1);
      }
      else
      {
        record = new byte[330];
        store.addRecord(record, 0, 330);
      }
      record[0] = (byte)(recordTime >>> 0 & 0xFF);
      record[1] = (byte)(recordTime >>> 8 & 0xFF);
      record[2] = (byte)(recordTime >>> 16 & 0xFF);
      record[3] = (byte)(recordTime >>> 24 & 0xFF);
      record[4] = (byte)(recordTime >>> 32 & 0xFF);
      record[5] = (byte)(recordTime >>> 40 & 0xFF);
      record[6] = (byte)(recordTime >>> 48 & 0xFF);
      record[7] = (byte)(recordTime >>> 56 & 0xFF);
      if (full)
      {
        record[8] = ((byte)(bestScore >>> 0 & 0xFF));
        record[9] = ((byte)(bestScore >>> 8 & 0xFF));
        record[10] = ((byte)(bestScore >>> 16 & 0xFF));
        record[11] = ((byte)(bestScore >>> 24 & 0xFF));
        record[12] = ((byte)(levelIndex >>> 0 & 0xFF));
        record[13] = ((byte)(levelIndex >>> 8 & 0xFF));
        // Scores are written as magnitudes, matching the Math.abs in computeScore.
        record[14] = ((byte)(Math.abs(scores[0]) >>> 0 & 0xFF));
        record[15] = ((byte)(Math.abs(scores[0]) >>> 8 & 0xFF));
        record[16] = ((byte)(Math.abs(scores[1]) >>> 0 & 0xFF));
        record[17] = ((byte)(Math.abs(scores[1]) >>> 8 & 0xFF));
        record[18] = ((byte)(Math.abs(scores[2]) >>> 0 & 0xFF));
        record[19] = ((byte)(Math.abs(scores[2]) >>> 8 & 0xFF));
        record[20] = ((byte)(Math.abs(scores[3]) >>> 0 & 0xFF));
        record[21] = ((byte)(Math.abs(scores[3]) >>> 8 & 0xFF));
        record[22] = bestEntrant;
        for (int i = 0; i < 300; i++)
          record[(23 + i)] = trackValues[1][i];
      }
      store.setRecord(1, record, 0, 330);
      store.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {
    }
  }

  /**
   * Gold, silver and bronze counts weighted 3, 2 and 1 plus the bonus in scores[3]; two golds and
   * a bronze give 7.
   */
  int computeScore()
  {
    return Math.abs(scores[0]) * bonusPoints[0] + Math.abs(scores[1]) * bonusPoints[1] + Math.abs(scores[2]) * bonusPoints[2] + Math.abs(scores[3]);
  }

  /**
   * Points still needed to clear the current level: 6 at level 0, 21 at level 2; negative means
   * the target is passed.
   */
  int remainingBudget()
  {
    return costThresholds[levelIndex] - computeScore();
  }

  int pauseTicks = 0;

  /**
   * Loads everything, then loops forever: wait for a redraw request, arm the next timer tick, take
   * one state-machine step, then manage screen transitions. Ticks are scheduled 100 ms apart, and
   * race times count each step as 10 hundredths of a second.
   */
  public void run()
  {
    try
    {
      reset();
      setSoundEnabled(true);
      gameState = 0;
      needsRepaint = true;
      refresh();
      pauseTicks = 0;
      setProgress(0);
      // The timestamp is also refreshed once it is more than 30 days (2592000000 ms) old; only a
      // first launch writes the full record.
      if ((firstLaunch) || (loadRecord() > 2592000000L))
      {
        if (firstLaunch)
          clearTrack();
        recordTime = new Date().getTime();
        saveRecord(firstLaunch);
      }
      setProgress(10);
      loadResources(firstLaunch);
      setProgress(100);
      gameState = 1;
    }
    catch (Exception ex)
    {
      // A loading exception shows the error screen with its text.
      gameState = -1;
      stateCounter = 0;
      errorMessage = ex.toString();
    }
    stateCounter = 0;
    int transitioning = 0;
    pendingInput = 0;
    frameIndex = 0;
    while (true)
    {
      // Exit path: drop sprites and close every player, then hand control back through
      // GameMIDlet.instance.resetCanvas and end the thread.
      if (exitFlag)
      {
        stopMusic();
        setSoundEnabled(false);
        for (int i = 0; i < sprites.length; i++)
          if (sprites[i] != null)
            sprites[i] = null;
        try
        {
          if (musicPlayers != null) {
            for (int i = 0; i < musicPlayers.length; i++) {
              if (musicPlayers[i] != null) {
                musicPlayers[i].close();
                musicPlayers[i] = null;
              }
            }
          }
          System.gc();
          if (currentPlayer != null)
          {
            currentPlayer.close();
            currentPlayer = null;
          }
          System.gc();
        }
        catch (Exception ex)
        {
        }
        System.gc();
        GameMIDlet.instance.resetCanvas();
        return;
      }
      // Idles until requestRedraw sets repaintRequested. While paused it also keeps the pause
      // cursor within 0..1 and repaints.
      do
      {
        if (inPause)
        {
          if (menuCursor < 0)
            menuCursor = 1;
          menuCursor = ((byte)(menuCursor % 2));
          repaint();
        }
        Thread.yield();
        Thread.yield();
        Thread.yield();
        Thread.yield();
      }
      while (!repaintRequested);
      // The one-shot timer is re-armed before the step runs, so the step's own time falls inside
      // the next 100 ms wait.
      scheduleTimer();
      Date now = new Date();
      Date previousFrame = lastFrameTime;
      // frameMillis is the real length of the step just ended; the race uses it to turn press and
      // release times into fractions of a step.
      int frameMillis = (int)(now.getTime() - lastFrameTime.getTime());
      lastFrameTime = now;
      repaintRequested = false;
      frameDrawn = false;
      tickCount += 1;
      try
      {
        int input;
        // Takes and clears the input gathered since the last step, under the same lock keyPressed
        // holds.
        synchronized (this)
        {
          input = pendingInput;
          pendingInput = 0;
        }
        // During a screen transition the state machine is frozen, and nextState keeps the value
        // chosen when the transition began.
        if (transitioning == 0)
        {
          // Each state writes nextState and nextSubState, which the finally block applies; a
          // stateCounter of 0 marks the first step in a state.
          nextState = gameState;
          nextSubState = stateCounter;
          switch (gameState)
          {
          case -1:
            if (stateCounter == 0)
            {
              needsRepaint = true;
              nextSubState = 1;
            }
            break;
          case 1:
            helpPage = 0;
            if (stateCounter == 0)
            {
              playMusic(0, -1);
              onTrackChanged(0, 2);
              nextSubState = 1;
            }
            if (input == 10)
            {
              levelIndex = 0;
              scores[0] = (scores[1] = scores[2] = scores[3] = 0);
              saveRecord(true);
            }
            if (input == 80)
            {
              bestScore = -1;
              trackValues[1][0] = -1;
              bestEntrant = -1;
              saveRecord(true);
            }
            if (input != 0)
              inputSeen = true;
            // Left steps backward through the four items ((i+3)%4), right forward; FIRE opens the
            // level summary (3), options (100), help (101) or exits.
            if ((keyFlags & 0x2000) != 0)
            {
              menuIndex = ((menuIndex + 3) % 4);
            }
            else if ((keyFlags & 0x4000) != 0)
            {
              menuIndex = ((menuIndex + 1) % 4);
            }
            else if ((keyFlags & 0x10000) != 0)
            {
              switch (menuIndex)
              {
              case 0:
                nextState = 3;
                nextSubState = 0;
                break;
              case 1:
                nextState = 100;
                nextSubState = 0;
                break;
              case 2:
                nextState = 101;
                nextSubState = 0;
                menuFrame = 0;
                break;
              case 3:
                exitGame();
                break;
              default:
                break;
              }
              // Makes the next screen reload or restart its resources when it paints.
              reloadPending = true;
            }
            keyFlags = 0;
            break;
          case 2:
            // State 2 only routes back to the menu, restarting the menu music on its first step.
            nextState = 1;
            nextSubState = 0;
            switch (stateCounter)
            {
            case 0:
              playMusic(0, -1);
              onTrackChanged(0, 2);
              break;
            default:
              break;
            }
            break;
          case 3:
            if (stateCounter <= 0)
            {
              needsRepaint = true;
              nextSubState = 1;
              stepCounter = 30;
            }
            stepCounter -= 1;
            // Level summary: FIRE goes on to entrant selection.
            if ((input & 0x100000) != 0)
            {
              nextState = 4;
              nextSubState = 0;
            }
            if (backPressed)
            {
              nextState = 2;
              nextSubState = 0;
            }
            break;
          case 4:
            if (stateCounter == 0)
            {
              needsRepaint = true;
              selectedEntrant = 0;
              nextSubState = 1;
            }
            // Entrant selection on a 4-by-2 grid: left and right move by one, up and down by a row
            // of four, limited to laneCounts[levelIndex] entrants.
            if ((input & 0x10000) != 0)
            {
              if (selectedEntrant - 1 >= 0)
              {
                selectedEntrant = ((byte)(selectedEntrant - 1));
                needsRepaint = true;
              }
            }
            else if (((input & 0x20000) != 0) && 
              (selectedEntrant + 1 < laneCounts[levelIndex]))
            {
              selectedEntrant = ((byte)(selectedEntrant + 1));
              needsRepaint = true;
            }
            if ((input & 0x40000) != 0)
            {
              selectedEntrant = ((byte)(selectedEntrant - 4));
              if (selectedEntrant < 0)
                selectedEntrant = 0;
              needsRepaint = true;
            }
            else if ((input & 0x80000) != 0)
            {
              selectedEntrant = ((byte)(selectedEntrant + 4));
              if (laneCounts[levelIndex] <= selectedEntrant)
                selectedEntrant = ((byte)(laneCounts[levelIndex] - 1));
              needsRepaint = true;
            }
            if ((input & 0x100000) != 0)
            {
              nextState = 5;
              nextSubState = 0;
              stopMusic();
            }
            if (backPressed)
            {
              if (gameMode == 0)
                nextState = 3;
              else
                nextState = 2;
              nextSubState = 0;
            }
            if (selectedEntrant > 7)
              selectedEntrant = 7;
            break;
          case 5:
            // Pre-race screen: FIRE stops the music, clears falseStarts and enters the race.
            if (stateCounter == 0)
            {
              if (gameMode != 0) { }
              needsRepaint = true;
              nextSubState = 1;
              stepCounter = 30;
            }
            stepCounter -= 1;
            if ((input & 0x100000) != 0)
            {
              stopMusic();
              nextState = 6;
              nextSubState = 0;
              falseStarts = 0;
              reloadPending = true;
            }
            break;
          case 6:
          {
            // pressTicks and releaseTicks give, in 50ths of the last step, how long the key was
            // held in it and how long ago it was released; -1 means none. A 100 ms step with a
            // press 40 ms before its end gives 40*50/100 = 20; a press before the step began gives
            // 50.
            boolean keepEntrants = false;
            int pressTicks = -1;
            int releaseTicks = -1;
            if ((pressStartTime != null) && 
              (lastFrameTime.getTime() >= pressStartTime.getTime()))
            {
              if (previousFrame.getTime() < pressStartTime.getTime())
                pressTicks = (int)(lastFrameTime.getTime() - pressStartTime.getTime()) * 50 / frameMillis;
              else
                pressTicks = 50;
            }
            if ((releaseTime != null) && 
              (lastFrameTime.getTime() >= releaseTime.getTime()))
            {
              releaseTicks = (int)(lastFrameTime.getTime() - releaseTime.getTime()) * 50 / frameMillis;
              // A release is consumed once: both timestamps clear, so the next press starts a
              // fresh measurement.
              pressStartTime = null;
              releaseTime = null;
            }
            switch (stateCounter)
            {
            // -1 restarts after a false start with the same entrants; it falls through into the
            // full setup.
            case -1:
              keepEntrants = true;
            case 0:
            {
              // Set up a new race.
              needsRepaint = true;
              nextSubState = 1;
              // The countdown runs from -80; the start is at 0.
              stepCounter = -80;
              cameraX = 0;
              finishCount = 0;
              nextCheckpoint = -10;
              // Clears the live recording; the saved ghost track in row 1 is kept.
              for (int i = 0; i < 1500; i++)
                trackValues[0][i] = -1;
              // One flag per entrant (nine), with the player's pick marked first so AI lanes never
              // repeat it.
              byte[] taken = new byte[9];
              taken[selectedEntrant] = 1;
              for (int lane = 0; lane < 5; lane++)
              {
                lanePosition[lane] = 0;
                laneSpeed[lane] = 0;
                laneState[lane] = 0;
                laneSubState[lane] = 0;
                laneEffectType[lane] = -1;
                laneImage[lane] = -1;
                laneOffset[lane] = 1024;
                laneScale[lane] = 0;
                // 176 is past the last ghost frame paint will draw, so lane 0 stays hidden until
                // it dives.
                if (lane == 0)
                  laneFrame[lane] = 176;
                else
                  laneFrame[lane] = frameSequence[0];
                laneTime[lane] = -1;
                if (!keepEntrants)
                {
                  int entrant = -1;
                  if (lane == 3)
                  {
                    entrant = selectedEntrant;
                  }
                  else if (lane == 0)
                  {
                    // The ghost races only in a non-zero gameMode and only when a best run is
                    // stored.
                    if ((gameMode != 0) && (trackValues[1][0] >= 0))
                      entrant = bestEntrant;
                  }
                  else
                  {
                    // AI entrants come from the first levelIndex+4, at most 8. At level 0 the
                    // player can only pick entrant 0, so the three AI lanes take exactly entrants
                    // 1–3.
                    int pool = Math.min(8, levelIndex + 4);
                    do
                      entrant = randomInt(pool);
                    while (taken[entrant] >= 1);
                    taken[entrant]++;
                  }
                  if (entrant >= 0)
                  {
                    laneParams[lane] = laneConfigs[entrant];
                    laneCountry[lane] = countryCodes[entrant];
                    laneFlagIndex[lane] = laneIconIndex[entrant];
                  }
                  else
                  {
                    // A null laneParams makes the race loop skip the lane entirely.
                    laneParams[lane] = null;
                    laneCountry[lane] = null;
                    laneFlagIndex[lane] = -1;
                  }
                }
              }
              break;
            }
            case 1:
              needsRepaint = true;
              // From step -40 the AI swimmers step onto the blocks: the chance per step is 1 in
              // (-32 - step), so 1 in 8 at -40 and certain from -33 on.
              if (stepCounter > -40)
              {
                int chance = Math.max(1, -32 - stepCounter);
                for (int lane = 1; lane < 5; lane++)
                  if ((laneSubState[lane] == 0) && (randomInt(chance) == 0))
                  {
                    laneSubState[lane] = 1;
                    laneFrame[lane] = frameSequence[1];
                  }
              }
              if (stepCounter >= 0)
              {
                // Tutorial: at the start the race waits at stage 2 until a key is released, then
                // dives the player and continues into the normal start below.
                if (GameMIDlet.firstRun)
                {
                  GameMIDlet.stage = 2;
                  if (releaseTicks >= 0)
                  {
                    GameMIDlet.stage = 0;
                    stepCounter = -1;
                    nextSubState = 2;
                    playMusic(6, 1);
                    onTrackChanged(6, 1);
                    nextCheckpoint = (stepCounter + 4);
                    laneSpeed[3] = laneParams[3][2];
                    laneState[3] = ((byte)(laneState[3] + 1));
                    laneSubState[3] = 0;
                    laneFrame[3] = frameSequence[2];
                    laneImage[3] = 102;
                  }
                  if (GameMIDlet.stage == 2)
                    break;
                }
                // -1 so the increment at the end leaves the first race step at 0.
                stepCounter = -1;
                nextSubState = 2;
                playMusic(6, 1);
                onTrackChanged(6, 1);
                nextCheckpoint = (stepCounter + 4);
              }
              else if (stepCounter >= -20)
              {
                // A press during the final 20 steps before the start is a false start. It counts
                // toward falseStarts and plays out in sub-state 99.
                if ((!GameMIDlet.firstRun) && (pressTicks >= 0))
                {
                  playMusic(6, 1);
                  onTrackChanged(6, 1);
                  nextSubState = 99;
                  falseStarts = ((byte)(falseStarts + 1));
                  // 0 here and 1 after the increment below; the false-start replay then runs until
                  // the counter passes 20.
                  stepCounter = 0;
                  laneSpeed[3] = laneParams[3][2];
                  laneState[3] = 1;
                  laneSubState[3] = 0;
                  laneFrame[3] = frameSequence[2];
                  laneImage[3] = 102;
                }
              }
              else if ((GameMIDlet.firstRun) && (GameMIDlet.stage == 1))
              {
                // Tutorial stage 1 holds the countdown before step -20 until its caption is
                // dismissed.
                break;
              }
              stepCounter += 1;
              break;
            case 2:
            {
              // Tutorial: GameMIDlet.score counts race steps and freezes the race at 30, 50 and 70
              // by leaving the step early until keyPressed moves the count on.
              if (GameMIDlet.firstRun)
              {
                if (GameMIDlet.score == 30)
                {
                  GameMIDlet.stage = 3;
                  if (GameMIDlet.stage == 3)
                    break;
                }
                else if (GameMIDlet.score == 50)
                {
                  GameMIDlet.stage = 4;
                  if (GameMIDlet.stage == 4)
                    break;
                }
                else if (GameMIDlet.score == 70)
                {
                  GameMIDlet.stage = 5;
                  if (GameMIDlet.stage == 5)
                    break;
                }
                else
                {
                  GameMIDlet.score += 1;
                }
              }
              int allFinished = 1;
              byte finishedNow = 0;
              int playerDistance;
              // The player's distance over both lengths, handed to updateLane for the AI catch-up
              // rules.
              if (laneState[3] < 3)
                playerDistance = lanePosition[3];
              else
                playerDistance = 384000 - lanePosition[3];
              int playerSpeed = laneSpeed[3];
              if (nextCheckpoint == stepCounter) { }
              // Records this step's stroke: 0 for no key, the held part (at least 1) while
              // pressed, or a negative value on release. Held through the previous step
              // (pressTicks 50) and released 20/50 before this step's end, it stores -20.
              trackValues[0][stepCounter] = 0;
              if (releaseTicks >= 0)
                trackValues[0][stepCounter] = ((byte)Math.min(-1, -releaseTicks + (50 - pressTicks)));
              else if (pressTicks >= 0)
                trackValues[0][stepCounter] = ((byte)Math.max(1, pressTicks));
              // AI difficulty row: the level in gameMode 0, row 9 otherwise.
              short level = gameMode == 0 ? levelIndex : (short)9;
              for (int lane = 0; lane < 5; lane++)
              {
                if (laneParams[lane] != null)
                {
                  switch (laneState[lane])
                  {
                  case 0:
                    laneFrame[lane] = frameSequence[1];
                    if (lane == 3)
                    {
                      // After 30 steps on the block the player dives without input.
                      if (stepCounter > 30)
                        trackValues[0][stepCounter] = 1;
                      if (trackValues[0][stepCounter] != 0)
                      {
                        laneSpeed[3] = laneParams[3][2];
                        laneState[3] = ((byte)(laneState[3] + 1));
                        laneSubState[3] = 0;
                        laneFrame[lane] = frameSequence[2];
                        laneImage[lane] = 102;
                      }
                    }
                    else if (lane == 0)
                    {
                      if (trackValues[1][stepCounter] != 0)
                      {
                        laneSpeed[0] = laneParams[0][2];
                        laneState[0] = ((byte)(laneState[0] + 1));
                        laneSubState[0] = 0;
                        laneFrame[lane] = frameSequence[2];
                        laneImage[lane] = 102;
                      }
                    }
                    else if (((playerDistance > 0) && (randomInt(3) > 0)) || 
                      (randomInt(6) == 0))
                    {
                      laneSpeed[lane] = laneParams[lane][2];
                      laneState[lane] = ((byte)(laneState[lane] + 1));
                      laneSubState[lane] = 0;
                      laneFrame[lane] = frameSequence[2];
                      laneImage[lane] = 102;
                    }
                    break;
                  case 1:
                    // Dive and glide: laneSubState counts steps, and the post-increment means each
                    // case sees the value from before this step.
                    switch (laneSubState[lane]++)
                    {
                    case 0:
                      // Leaving the block moves the swimmer forward 2048 units, 16 pixels; the
                      // case falls through to set the frame.
                      lanePosition[lane] += 2048;
                    case 1:
                      laneFrame[lane] = frameSequence[3];
                      laneImage[lane] = 100;
                      break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                      laneFrame[lane] = frameSequence[4];
                      break;
                    case 6:
                      laneFrame[lane] = frameSequence[5];
                      laneEffectType[lane] = 0;
                      break;
                    case 7:
                      laneFrame[lane] = animFrames[0][0];
                      laneEffectType[lane] = 0;
                      break;
                    case 8:
                      if (nextCheckpoint < stepCounter + 6)
                        nextCheckpoint = (stepCounter + 8);
                      // Entry into the water halves the dive speed, 32000 to 16000. Player and
                      // ghost skip the glide if no key is held at this step.
                      laneSpeed[lane] = (laneSpeed[lane] * 128 / 256);
                      if (((lane == 3) && (trackValues[0][stepCounter] == 0)) || 
                        ((lane == 0) && (trackValues[1][stepCounter] == 0)))
                      {
                        laneState[lane] = 2;
                        laneSubState[lane] = 0;
                      }
                      break;
                    default:
                      // Glide: AI lanes glide until laneSubState passes params[4]; player and
                      // ghost glide while holding. Slowing to 4800 or letting go jumps to the last
                      // seven entries of laneAnimOffsets[1], which bring the swimmer up before
                      // state 2.
                      if (laneSubState[lane] < laneAnimOffsets[1].length - 6)
                      {
                        byte stroke;
                        if ((lane != 3) && (lane != 0))
                        {
                          if (laneSubState[lane] > laneParams[lane][4])
                            stroke = 0;
                          else
                            stroke = 1;
                        }
                        else
                          stroke = trackValues[(lane == 3 ? 0 : 1)][stepCounter];
                        if (stroke > 0)
                        {
                          if (laneSubState[lane] > laneParams[lane][4])
                            laneSpeed[lane] -= laneParams[lane][3];
                          laneSpeed[lane] = Math.min(16000, Math.max(4800, laneSpeed[lane]));
                          if (laneSpeed[lane] == 4800)
                            laneSubState[lane] = ((short)(laneAnimOffsets[1].length - 7));
                        }
                        else
                        {
                          laneSubState[lane] = ((short)(laneAnimOffsets[1].length - 7));
                        }
                      }
                      if (laneSubState[lane] >= laneAnimOffsets[1].length)
                      {
                        laneState[lane] = 2;
                        laneSubState[lane] = 0;
                      }
                      break;
                    }
                    // Positions are in 1/128 pixel and grow by speed>>4 per step, so 16000 moves
                    // 1000 units, just under 8 pixels.
                    lanePosition[lane] += (laneSpeed[lane] >> 4);
                    break;
                  case 2:
                    updateLane(lane, 0, playerDistance, playerSpeed, level);
                    lanePosition[lane] += (laneSpeed[lane] >> 4);
                    // 187904 is 1468 pixels; the swimmer snaps to the wall at 192000 (1500 pixels)
                    // for the turn.
                    if (lanePosition[lane] >= 187904)
                    {
                      laneState[lane] = ((byte)(laneState[lane] + 1));
                      laneSubState[lane] = 0;
                      lanePosition[lane] = 192000;
                      laneFrame[lane] = finishFrames[0];
                      laneImage[lane] = 100;
                      laneEffectType[lane] = -1;
                    }
                    break;
                  case 3:
                    // Turn: two steps per finishFrames entry, then push off back toward the start
                    // from 186880 less one step of travel.
                    if (++laneSubState[lane] >= finishFrames.length * 2)
                    {
                      laneState[lane] = ((byte)(laneState[lane] + 1));
                      laneSubState[lane] = 0;
                      laneFrame[lane] = animFrames[1][0];
                      laneImage[lane] = 102;
                      lanePosition[lane] = 186880;
                      lanePosition[lane] -= (laneSpeed[lane] >> 4);
                    }
                    else
                    {
                      // The player's and ghost's gauges reset during the turn.
                      if ((lane == 3) || (lane == 0))
                        laneScale[lane] = 0;
                      laneFrame[lane] = finishFrames[(laneSubState[lane] / 2)];
                      laneImage[lane] = 102;
                    }
                    break;
                  case 4:
                  {
                    updateLane(lane, 1, playerDistance, playerSpeed, level);
                    int before = lanePosition[lane];
                    lanePosition[lane] -= laneSpeed[lane] >> 4;
                    if ((lane == 3) && (before > 172800) && (lanePosition[3] <= 172800)) { }
                    // The finish is at 4096 units, 32 pixels from the start.
                    if (lanePosition[lane] <= 4096)
                    {
                      laneState[lane] = ((byte)(laneState[lane] + 1));
                      laneEffectType[lane] = -1;
                      if (lane != 0)
                      {
                        int overshoot = 4096 - lanePosition[lane];
                        // The finish time in hundredths takes off the part of the last step spent
                        // past the wall. At step 700 with speed>>4 = 500 and overshoot 250, it is
                        // 7000 + 10 - 5 = 7005.
                        laneTime[lane] = (stepCounter * 10 + (10 - overshoot * 10 / (laneSpeed[lane] >> 4)));
                        if (finishCount == 0)
                        {
                          stopMusic();
                          playMusic(9, 1);
                          onTrackChanged(9, 1);
                        }
                        lanePosition[lane] = 0;
                        finishOrder[finishCount] = (byte)lane;
                        finishCount = ((byte)(finishCount + 1));
                        finishedNow = (byte)(finishedNow + 1);
                        break;
                      }
                      // The ghost is not ranked; it is just hidden and parked at the start.
                      lanePosition[0] = 0;
                      laneFrame[0] = 176;
                      laneSubState[0] = 0;
                    }
                    break;
                  }
                  default:
                    break;
                  }
                  // allFinished stays 1 only when every ranked lane (1–4) has a time.
                  if ((lane > 0) && (laneTime[lane] < 0))
                    allFinished = 0;
                }
              }
              // Lanes arriving in the same step are re-sorted among themselves by their sub-step
              // times.
              if (finishedNow >= 2)
                for (int first = finishCount - finishedNow; first < finishCount - 1; first++)
                  for (int second = first + 1; second < finishCount; second++)
                    if (laneTime[finishOrder[first]] > laneTime[finishOrder[second]])
                    {
                      byte swap = finishOrder[first];
                      finishOrder[first] = finishOrder[second];
                      finishOrder[second] = swap;
                    }
              // Sets each finisher's pose (0 win, 1 lose, 2 otherwise) into laneSubState for
              // rowFrames and paint. With inputSeen the pose depends on the time limit; otherwise
              // first wins and fourth loses.
              for (int rank = 0; rank < finishCount; rank++)
              {
                byte lane = finishOrder[rank];
                if (inputSeen)
                {
                  if (laneTime[lane] > timeLimits[level])
                    laneSubState[lane] = 1;
                  else if (rank == 0)
                    laneSubState[lane] = 0;
                  else
                    laneSubState[lane] = 2;
                }
                else if (rank == 0)
                  laneSubState[lane] = 0;
                else if (rank == 3)
                  laneSubState[lane] = 1;
                else
                  laneSubState[lane] = 2;
                // The two frames of a pose alternate every four steps.
                laneFrame[lane] = rowFrames[laneSubState[lane]][(stepCounter >> 2 & 0x1)];
                laneImage[lane] = 103;
              }
              // The camera follows the player: at 1000 pixels cameraX is 1000 - 78 = 922, then
              // kept between 0 and the right edge of the last background strip minus the 240-pixel
              // view.
              cameraX = ((lanePosition[3] >> 7) + laneStartPos[3][0]);
              cameraX = Math.max(0, Math.min(trackSegments[(trackSegments.length - 1)][1] + sprites[trackSegments[(trackSegments.length - 1)][0]].getWidth() - 240, 
                cameraX));
              // The race ends when all ranked lanes have times or the 1500-entry recording is
              // full; a player without a time is ranked last.
              if ((allFinished == 0) && (stepCounter < 1499))
              {
                stepCounter += 1;
              }
              else
              {
                if (laneTime[3] < 0)
                {
                  finishOrder[finishCount] = 3;
                  finishCount = ((byte)(finishCount + 1));
                }
                nextSubState = 3;
                stepCounter = 0;
              }
              needsRepaint = true;
              break;
            }
            case 3:
              // Finish celebration for 30 steps, then the results list.
              for (int lane = 1; lane < 5; lane++)
              {
                laneFrame[lane] = rowFrames[laneSubState[lane]][(stepCounter >> 2 & 0x1)];
                laneImage[lane] = 103;
              }
              if (stepCounter >= 30)
              {
                nextState = 7;
                nextSubState = 0;
              }
              needsRepaint = true;
              stepCounter += 1;
              break;
            case 99:
              // False start: the player dives alone while the others wait.
              switch (laneState[3])
              {
              case 1:
                switch (laneSubState[3]++)
                {
                case 0:
                case 1:
                  laneFrame[3] = frameSequence[3];
                  laneImage[3] = 101;
                  break;
                case 2:
                case 3:
                case 4:
                case 5:
                  laneFrame[3] = frameSequence[4];
                  laneImage[3] = 100;
                  break;
                case 6:
                  laneFrame[3] = frameSequence[5];
                  laneEffectType[3] = 0;
                  break;
                case 7:
                  laneFrame[3] = animFrames[0][0];
                  laneEffectType[3] = 0;
                  break;
                case 8:
                  laneSpeed[3] = (laneSpeed[3] * 128 / 256);
                  laneState[3] = 2;
                  laneSubState[3] = 0;
                  break;
                default:
                  break;
                }
                lanePosition[3] += (laneSpeed[3] >> 4);
                break;
              case 2:
                laneSpeed[3] = clampSpeed(laneSpeed[3], laneParams[3]);
                laneFrame[3] = animFrames[0][0];
                lanePosition[3] += (laneSpeed[3] >> 4);
                break;
              default:
                break;
              }
              needsRepaint = true;
              if (stepCounter == 10)
              {
                playMusic(6, 1);
                onTrackChanged(6, 1);
              }
              // After 20 steps a second false start loses the race outright; a first one restarts
              // the countdown with the same field.
              if (++stepCounter > 20)
              {
                if (falseStarts >= 2)
                {
                  nextSubState = 3;
                  podiumPlace = -1;
                  onRoundEnd();
                  nextState = 8;
                  laneTime[3] = 0;
                }
                else
                {
                  nextSubState = -1;
                }
              }
              break;
            default:
              break;
            }
            break;
          }
          case 7:
            // Results list. Its first step picks the win or lose jingle: with inputSeen by beating
            // the time limit, otherwise by beating all three AI times.
            onRoundEnd();
            if (stateCounter == 0)
            {
              needsRepaint = true;
              if (inputSeen)
              {
                if ((laneTime[3] > 0) && (laneTime[3] <= timeLimits[levelIndex]))
                {
                  stopMusic();
                  playMusic(1, 1);
                  onTrackChanged(1, 1);
                }
                else
                {
                  stopMusic();
                  playMusic(2, 1);
                  onTrackChanged(2, 1);
                }
              }
              else if ((laneTime[3] < laneTime[1]) && (laneTime[3] < laneTime[2]) && (laneTime[3] < laneTime[4]))
              {
                stopMusic();
                playMusic(1, 1);
                onTrackChanged(1, 1);
              }
              else
              {
                stopMusic();
                playMusic(2, 1);
                onTrackChanged(2, 1);
              }
              nextSubState = 1;
              stepCounter = -1;
            }
            stepCounter += 1;
            if ((input & 0x100000) != 0)
            {
              // In gameMode 0 with inputSeen, a time within the limit leads straight to the next
              // pre-race screen and clears inputSeen; otherwise back to the menu.
              if (gameMode == 0)
              {
                if (inputSeen)
                {
                  if ((laneTime[3] >= 0) && (laneTime[3] <= timeLimits[levelIndex]))
                  {
                    nextState = 5;
                    nextSubState = 0;
                    inputSeen = false;
                    break;
                  }
                  nextState = 2;
                  nextSubState = 0;
                  break;
                }
                // Sub-state 3 is the loss screen unless the loop below finds a medal place.
                nextSubState = 3;
                podiumPlace = -1;
                // Only the first three places earn a medal. A player outside them sees the loss
                // screen with podiumPlace -1.
                for (int place = 0; place < 3; place++)
                  if (finishOrder[place] == 3)
                  {
                    podiumPlace = ((byte)place);
                    scores[place]++;
                    // Racing with an entrant below the level number adds the difference as bonus,
                    // so level 5 with entrant 2 adds 3.
                    if (levelIndex > selectedEntrant)
                      scores[3] += levelIndex - selectedEntrant;
                    nextSubState = place;
                    break;
                  }
                nextState = 8;
                break;
              }
              // Other modes compare with the personal best: a better positive time replaces it,
              // stores the entrant and copies the whole live recording over the ghost track before
              // saving.
              if ((laneTime[3] > 0) && ((bestScore <= 0) || (laneTime[3] < bestScore)))
              {
                bestScore = laneTime[3];
                bestEntrant = selectedEntrant;
                for (int i = 0; i < 1500; i++)
                  trackValues[1][i] = trackValues[0][i];
                saveRecord(true);
                recordImproved = true;
              }
              else
              {
                recordImproved = false;
              }
              nextState = 2;
              nextSubState = 0;
            }
            break;
          case 8:
            // Medal or loss screen. The first step adds 4 to the sub-state, turning 0–3 into 4–7,
            // so its jingle starts only once.
            if (stateCounter < 4)
            {
              stepCounter = -1;
              nextSubState += 4;
              if (podiumPlace < 0)
              {
                playMusic(2, 1);
                onTrackChanged(2, 1);
              }
              else
              {
                playMusic(1, 1);
                onTrackChanged(1, 1);
              }
            }
            stepCounter += 1;
            if ((input & 0x100000) != 0)
            {
              if (isFinished)
              {
                nextState = 2;
              }
              else if ((levelIndex < 8) && (remainingBudget() <= 0))
              {
                nextState = 9;
              }
              else
              {
                nextState = 2;
                saveRecord(true);
                onRoundEnd();
              }
              nextSubState = 0;
            }
            break;
          case 9:
            // Level up: increments and saves the level once, then waits for FIRE.
            if (stateCounter == 0)
            {
              levelIndex = ((short)(levelIndex + 1));
              saveRecord(true);
              needsRepaint = true;
              stepCounter = -1;
              nextSubState = 1;
              playMusic(3, 1);
              onTrackChanged(3, 1);
            }
            stepCounter += 1;
            if ((input & 0x100000) != 0)
            {
              nextState = 2;
              nextSubState = 0;
            }
            break;
          case 10:
          case 12:
            break;
          case 13:
            // State 13 shows once, then waits for FIRE or back before returning to the menu.
            if (stateCounter == 0)
            {
              needsRepaint = true;
              nextSubState += 1;
              break;
            }
            if ((!backPressed) && ((input & 0x100000) == 0))
              break;
            nextState = 2;
            nextSubState = 0;
            break;
          case 100:
            // Options: up and down both toggle between the two items; FIRE toggles sound or
            // returns to the menu.
            if ((keyFlags & 0x1000) != 0)
            {
              menuIndex = ((menuIndex + 1) % 2);
            }
            else if ((keyFlags & 0x8000) != 0)
            {
              menuIndex = ((menuIndex + 1) % 2);
            }
            else if ((keyFlags & 0x10000) != 0)
            {
              switch (menuIndex)
              {
              case 0:
                soundOn = (!soundOn);
                setSoundEnabled(soundOn);
                break;
              case 1:
                nextState = 1;
                nextSubState = 0;
                break;
              default:
                break;
              }
              reloadPending = true;
            }
            keyFlags = 0;
            break;
          case 101:
            // Help: two pages; FIRE returns and releases the page images so paint reloads them
            // next time.
            if ((keyFlags & 0x10000) != 0)
            {
              nextState = 1;
              nextSubState = 0;
              helpBackground = null;
              helpImage = null;
              System.gc();
              reloadPending = true;
            }
            else if ((keyFlags & 0x2000) != 0)
            {
              helpPage -= 1;
              if (helpPage < 0)
                helpPage = 0;
              repaint();
            }
            else if ((keyFlags & 0x4000) != 0)
            {
              helpPage += 1;
              if (helpPage > 1)
                helpPage = 1;
              repaint();
            }
            keyFlags = 0;
            break;
          default:
            // An unknown state raises an AppException, which the catch below turns into the error
            // screen.
            fail("\ufffdV\ufffdX\ufffde\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            break;
          }
        }
      }
      catch (AppException ex)
      {
        nextState = -1;
      }
      catch (Exception ex)
      {
      }
      finally
      {
        // The finally block runs even when a step failed, so input reset and transition handling
        // never stall.
        backPressed = false;
        refresh();
        try
        {
          // A state change first sets transitionCounter to 5 and freezes stepping; it drops by one
          // per step and the new state applies at 0, five steps later. Afterwards it keeps falling
          // to -6, and paint draws closing bars for 4..1 and opening bars for 0..-4.
          if (transitionCounter > 0)
          {
            transitioning = 1;
            transitionCounter -= 1;
            if (transitionCounter <= 0)
            {
              transitioning = 0;
              gameState = nextState;
              stateCounter = nextSubState;
            }
          }
          else if (gameState != nextState)
          {
            transitionCounter = 5;
            transitioning = 1;
          }
          else
          {
            if (transitionCounter >= -5)
              transitionCounter -= 1;
            gameState = nextState;
            stateCounter = nextSubState;
            transitioning = 0;
          }
          if ((tickCount & 0xF) == 0) { }
        }
        catch (Exception ex)
        {
        }
      }
      // Soft-key intents last for one step only.
      backRequested = false;
      menuActive = false;
    }
  }

  void refresh()
  {
    repaint();
    Thread.yield();
  }

  short loadProgress = 0;

  /**
   * Repaints only when the value actually changes.
   */
  void setProgress(int progress)
  {
    if (loadProgress != progress)
    {
      loadProgress = ((short)progress);
      refresh();
    }
  }

  short tickCounter = 0;

  Random random = new Random(System.currentTimeMillis());

  /**
   * Masks the sign bit so the result lies in 0..bound-1; bound must be positive.
   */
  int randomInt(int bound)
  {
    return (random.nextInt() & 0x7FFFFFFF) % bound;
  }

  /**
   * Action bits gathered by keyPressed since the last step, laid out as in keyActionMasks.
   */
  int pendingInput;
  boolean needsRepaint = false;
  int cameraX;
  int frameIndex;
  boolean backPressed = false;
  /**
   * -6 is the idle value: outside -5..5, so paint draws no bars and does not force a redraw.
   */
  int transitionCounter = -6;
  boolean menuActive = false;
  boolean backRequested = false;
  boolean hasSound = false;
  /**
   * Only index 0 is read: the left soft key's pause/confirm toggle.
   */
  int[] menuSelection = { 0, 0 };
  boolean soundOn = false;
  byte actionCount;
  /**
   * Stroke timing, set by the key handlers and consumed by the race step.
   */
  Date pressStartTime;
  Date releaseTime;
  /**
   * The player's pixel position at the previous race paint; its change tells paint which way the
   * player is moving.
   */
  int lastPosition = 0;
  byte menuCursor = 0;
  Font font;
  int lineHeight;
  boolean repaintRequested;
  boolean inPause = false;
  int tickCount = 0;
  /**
   * -1 error, 0 loading bar, 1 main menu, 2 back to menu, 3 level summary, 4 entrant choice, 5
   * pre-race, 6 race, 7 results, 8 medal or loss, 9 level up, 13 message, 15 initial, 100 options,
   * 101 help.
   */
  int gameState;
  /**
   * Sub-state within gameState, 0 on entry.
   */
  int stateCounter;
  int gameMode;
  int menuIndex;
  int nextState;
  int nextSubState;
  /**
   * Per-state step count; in the race it indexes trackValues and drives the clock.
   */
  int stepCounter;
  /**
   * Set in the main menu whenever a step sees action input; while set, the race, results and
   * pre-race screen judge the player against timeLimits.
   */
  boolean inputSeen;
  boolean frameDrawn;
  /**
   * Medal place 0–2 from the last race, -1 for none.
   */
  byte podiumPlace = -1;
  Image helpBackground;
  Image[] sprites;
  Image[] resultImages;
  Player[] musicPlayers;
  Player currentPlayer;
  /**
   * Set when the canvas is hidden mid-race; paint uses it to restore sound and stamp a key release
   * once the game is visible and unpaused.
   */
  boolean pendingResume = false;
  boolean startFlag = true;
  Image arrowImage;
  boolean holdFlag = false;
  String errorMessage;
  int pressedAction = 0;
  Date lastFrameTime = new Date();

  public void onStart()
  {
  }

  public void onStop()
  {
  }

  public void onRoundEnd()
  {
  }

  /**
   * Cancels the shared swimming timer; an IllegalStateException is ignored.
   */
  void cancelTimer()
  {
    try
    {
      GameMIDlet.swimmingTimer.cancel();
    }
    catch (IllegalStateException ex)
    {
    }
  }

  /**
   * A cancelled java.util.Timer cannot be scheduled again, so each tick gets a fresh Timer and
   * PlayTask that fires once after 100 ms.
   */
  void scheduleTimer()
  {
    try
    {
      GameMIDlet.swimmingTimer.cancel();
    }
    catch (IllegalStateException ex)
    {
    }
    GameMIDlet.swimmingTask = new PlayTask(GameMIDlet.swimmingScreen);
    GameMIDlet.swimmingTimer = new Timer();
    GameMIDlet.swimmingTimer.schedule(GameMIDlet.swimmingTask, 100L);
  }

  public void playerUpdate(Player player, String event, Object eventData)
  {
  }

  /**
   * Coming back into view forces a redraw and restarts menu music in the menu-like states.
   */
  public void showNotify()
  {
    needsRepaint = true;
    if ((gameState == 1) || (gameState == 3) || (gameState == 4) || (gameState == 100) || (gameState == 101)) {
      playMusic(0, -1);
    }
    repaint();
  }

  boolean exitFlag = false;

  /**
   * Only raises the flag; the run loop does the cleanup on its next pass.
   */
  public void exitGame()
  {
    try
    {
      exitFlag = true;
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Mutes while hidden but sets soundOn back to true so the setting survives. In the race, when no
   * tutorial caption is up, it also pauses.
   */
  public void hideNotify()
  {
    if (exitFlag)
      return;
    if (gameState == 6)
    {
      if (soundOn)
      {
        setSoundEnabled(false);
        soundOn = true;
      }
      if (GameMIDlet.stage <= 0)
      {
        inPause = true;
        onStop();
        pendingResume = true;
      }
    }
    else if (soundOn)
    {
      setSoundEnabled(false);
      soundOn = true;
    }
  }

  public void restoreClip(Graphics graphics)
  {
    // Sets the clip to its own current bounds.
    graphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
  }

  // Retries until the image loads.
  public Image loadImage(String name, int index)
  {
    while (true)
      try
      {
        // Files are named s_<name><index>.png, so ("menu", 3) loads s_menu3.png.
        String baseName = name + index;
        return Image.createImage("/s_" + baseName + ".png");
      }
      catch (Exception ex)
      {
      }
  }

  /**
   * Released by drawLoading after its second frame.
   */
  Image[] cachedImages = new Image[4];
  boolean reloadPending = false;

  public void drawFrame(Graphics graphics, int frame)
  {
  }

  /**
   * Calls drawFrame for frames 0 and 1 on the first two paints, then drops cachedImages on every
   * later paint.
   */
  public void drawLoading(Graphics graphics)
  {
    if (memoryCheckCount <= 1)
    {
      drawFrame(graphics, memoryCheckCount);
      memoryCheckCount += 1;
    }
    else
    {
      for (int i = 0; i < 4; i++)
        cachedImages[i] = null;
      System.gc();
    }
  }

  /**
   * UI image sets filled by loadResources: two frames for each arrow, 8 menu images, 3 pause
   * images and 25 of the 30 game slots.
   */
  Image[] arrowLeftImages = new Image[2];
  Image[] arrowRightImages = new Image[2];
  Image[] menuImages = new Image[8];
  Image[] pauseImages = new Image[3];
  Image[] gameImages = new Image[30];
  int memoryCheckCount;

  /**
   * Entrant sprites come in groups of four: frame plus params[0] picks the entrant's variant, and
   * negative frames select mirrored images 142 slots further on. Entrants with params[0] of 3 or
   * more use sprite 13 for frames 74 and up, the finish poses.
   */
  void drawLaneSprite(Graphics graphics, short[] params, short frame, int x, int y, int anchor)
  {
    if ((params[0] >= 3) && (Math.abs(frame) >= 74))
    {
      drawSprite(graphics, (short)10, x, y, anchor);
    }
    else
    {
      int index;
      if (frame >= 0)
      {
        index = frame + params[0];
        graphics.drawImage(sprites[index], x, y, anchor);
      }
      else
      {
        index = -frame + params[0];
        graphics.drawImage(sprites[(index + 142)], x, y, anchor);
      }
    }
  }

  /**
   * Width of text in bitmap glyphs: a space is 4 pixels, characters from '!' to '_' with a glyph
   * use their sprite width, anything else adds nothing.
   */
  int measureText(String text, int style)
  {
    int width = 0;
    for (int index = 0; index < text.length(); index++)
    {
      int glyph = text.charAt(index) - ' ';
      if (glyph == 0)
        width += 4;
      else if ((glyph > 0) && (glyph < 64) && (glyphIndex[style][glyph] >= 0))
        width += sprites[glyphIndex[style][glyph]].getWidth();
    }
    return width;
  }

  /**
   * Same layout as drawLaneSprite with a fixed offset of 3, so frame -34 draws sprite 34 + 145 =
   * 179.
   */
  void drawSprite(Graphics graphics, short frame, int x, int y, int anchor)
  {
    if (frame >= 0)
      graphics.drawImage(sprites[frame + 3], x, y, anchor);
    else
      graphics.drawImage(sprites[-frame + 3 + 142], x, y, anchor);
  }

  /**
   * Indexed by getGameAction: UP 0x40000, LEFT 0x10000, RIGHT 0x20000, DOWN 0x80000, FIRE
   * 0x100000; keyPressed keeps only the 0x1F8000 bits for pendingInput.
   */
  final int[] keyActionMasks = { 0, 262144, 65536, 0, 0, 131072, 524288, 0, 1048576, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 16812032, 0, 0, 0, 0, 
    0, 0, 16811008, 0, 0, 0, 0, 0, 33587201, 16809986, 
    33849348, 16809992, 16875536, 34635808, 16941120, 16810112, 34111744, 16810496, 0, 0, 
    0, 0, 0, 0 };
  /**
   * Two glyph styles indexed by character code minus 32, -1 meaning no glyph; style 1 covers
   * digits and a few punctuation marks only.
   */
  final short[][] glyphIndex = { { -1, 155, -1, 174, 175, -1, -1, -1, -1, -1, 
    -1, -1, -1, -1, 154, 157, 144, 145, 146, 147, 
    148, 149, 150, 151, 152, 153, 156, -1, -1, -1, 
    -1, -1, -1, 118, 119, 120, 121, 122, 123, 124, 
    125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 
    135, 136, 137, 138, 139, 140, 141, 142, 143, -1, 
    -1, -1, 158, -1 }, { -1, 170, -1, -1, -1, -1, -1, -1, -1, -1, 
    -1, -1, -1, -1, 169, 157, 159, 160, 161, 162, 
    163, 164, 165, 166, 167, 168, 171, -1, -1, -1, 
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
    -1, -1, 173, -1 } };

  // Anchor bits: 1 centers and 8 right-aligns horizontally; 0x20 and 2 shift the text up.
  void drawTextAligned(Graphics graphics, String text, int x, int y, int anchor, int style)
  {
    // Example: text 30 pixels wide with anchor 10 at x 112 starts at 82 and is drawn 8 pixels
    // higher.
    if ((anchor & 0x9) != 0)
    {
      int width = measureText(text, style);
      if ((anchor & 0x1) != 0)
        x -= (width >> 1);
      else
        x -= width;
    }
    if ((anchor & 0x20) != 0)
      y -= 16;
    else if ((anchor & 0x2) != 0)
      y -= 8;
    // Glyphs are drawn top-left (anchor 20) and advance by their width; characters without a glyph
    // are skipped without space.
    for (int index = 0; index < text.length(); index++)
    {
      int glyph = text.charAt(index) - ' ';
      if (glyph == 0)
      {
        x += 4;
      }
      else if ((glyph > 0) && (glyph < 64) && (glyphIndex[style][glyph] >= 0))
      {
        graphics.drawImage(sprites[glyphIndex[style][glyph]], x, y, 20);
        x += sprites[glyphIndex[style][glyph]].getWidth();
      }
    }
  }

  /**
   * RGB triples: 0 white, 1 red, 2 orange, 3 yellow for the gauge bands and zone marker, 4 the
   * stroke-start window, 5 and 6 the cursor, 7 the gauge background.
   */
  short[][] colors = { { 255, 255, 255 }, { 255, 0, 0 }, 
    { 255, 128, 0 }, { 255, 255, 0 }, { 163, 159, 201 }, { 0, 255, 255 }, 
    { 0, 0, 0 }, { 14, 0, 122 } };
  /**
   * Per-lane x,y of the pool start in screen-center coordinates; lane 0, the ghost, shares lane
   * 3's row.
   */
  short[][] laneStartPos = { { -78, 42 }, { -62, -8 }, { -70, 16 }, { -78, 42 }, { -86, 70 } };
  /**
   * Rope start points: indexes 0–2 are background ropes, and lane n draws its rope at index n+2.
   */
  short[][] ropePositions = { { -48, -58 }, { -52, -40 }, { -58, -20 }, { -64, 2 }, { -72, 26 }, { -80, 52 }, { -88, 80 } };
  /**
   * Vertical lift in pixels per sub-step, indexed by laneState: 0 on the block, 1 the dive arc, 5
   * after finishing; paint reads it only for those three states.
   */
  final int[][] laneAnimOffsets = { { 46, 36 }, { 36, 32, 30, 26, 22, 18, 12, 6, 0, -2, -4, -6, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -8, -6, -6, -4, -4, -2, -2 }, new int[0], new int[0], new int[0], { -36, -36, -36 } };

  // Time is in hundredths of a second.
  String formatTime(int time)
  {
    // minutes:seconds.hundredths, so 7500 becomes 1:15.00.
    return "" + (time / 6000) + ":" + formatDigits(time % 6000 / 100, 2) + "." + formatDigits(time % 100, 2);
  }

  String formatDigits(int value, int digits)
  {
    // Left-pads with zeros and keeps the last digits characters: 5 with 2 gives "05", 123 gives
    // "23".
    return ("0000000000" + value).substring(10 - digits + Integer.toString(value).length());
  }

  void drawText(Graphics graphics, String text, int x, int y, int anchor)
  {
    drawTextAligned(graphics, text, x, y, anchor, 0);
  }

  /**
   * Per-lane entrant row from laneConfigs, or null for an empty lane; the row is shared with
   * laneConfigs, not copied.
   */
  short[][] laneParams = new short[5][];

  final short[] emptyShorts = new short[0];

  /**
   * Per-lane position in 1/128 pixel along the current length.
   */
  int[] lanePosition = new int[5];

  /**
   * Per-lane speed; position moves by speed>>4 each step.
   */
  int[] laneSpeed = new int[5];

  /**
   * 0 on the block, 1 dive, 2 outbound, 3 turn, 4 return, 5 finished.
   */
  byte[] laneState = new byte[5];

  /**
   * Meaning depends on laneState: dive step, animation clock, charging flag for the gauge, or
   * final pose.
   */
  short[] laneSubState = new short[5];

  short[] laneFrame = new short[5];

  /**
   * Finish time in hundredths, -1 until finished.
   */
  int[] laneTime = new int[5];

  String[] laneCountry = new String[5];

  /**
   * Sprite index of each lane's entrant icon.
   */
  short[] laneFlagIndex = new short[5];

  /**
   * Gauge cursor for the player and ghost, -1024..1024.
   */
  short[] laneScale = new short[5];

  /**
   * Where the last stroke was released, shown as the gauge marker.
   */
  int markerPosition = 0;

  /**
   * Band of that release, choosing the marker colour.
   */
  int markerZone = 0;

  /**
   * Gauge scale in 1/1024: 1024 at the start, shrinking 6 per stroke to 640 and recovering 4 per
   * idle step.
   */
  short[] laneOffset = new short[5];

  /**
   * Up to four live splashes per lane, each {x, y, variant, age}.
   */
  short[][][] laneEffects = new short[5][4][];

  /**
   * One-shot effect request read by the next paint: -1 none, 0 surface splash, 1–4 spawn a splash
   * record.
   */
  byte[] laneEffectType = new byte[5];

  /**
   * Sprite drawn under the swimmer (100–103), -1 for none.
   */
  short[] laneImage = new short[5];

  boolean showAllLanes = true;

  /**
   * Lanes in finishing order; the player is appended last if the race ends without a time.
   */
  byte[] finishOrder = new byte[4];

  byte finishCount;

  /**
   * False starts in the current race; the second one loses it.
   */
  byte falseStarts;

  boolean recordImproved;

  int nextCheckpoint = 0;

  /**
   * Start-sequence frames; each is a base to which the entrant's sprite offset is added, hence the
   * steps of 4.
   */
  final short[] frameSequence = { 10, 14, 18, 22, 26, 30 };

  /**
   * Swimming cycle for the outbound (0) and mirrored return (1) directions.
   */
  final short[][] animFrames = { { 34, 38, 42, 46, 50, 54, 58 }, { -34, -38, -42, -46, -50, -54, -58 } };

  /**
   * Turn animation frames, each held for two steps.
   */
  final short[] finishFrames = { 62, 66, 70 };

  final short[] emptyFrames = new short[0];

  /**
   * Finish poses: 0 win (two frames), 1 lose, 2 neutral.
   */
  final short[][] rowFrames = { { 74, 77 }, { 80, 80 }, { 83, 83 } };

  /**
   * Effect frames: 0 finish splash, 1 surface splash, 3 and 4 the two splash variants; row 2's
   * length sets how long a splash lives.
   */
  final short[][] effectFrames = { { 86, 87 }, { 92, 93 }, { 98, 99 }, { 88, 89, 90, 91 }, { 94, 95, 96, 97 } };

  /**
   * Background strips as {sprite, x}: a start piece, nine repeats 150 pixels apart, and an end
   * piece at 1470.
   */
  final short[][] trackSegments = { { 4, 0 }, { 5, 120 }, { 5, 270 }, { 5, 420 }, { 5, 570 }, { 5, 720 }, { 5, 870 }, { 5, 1020 }, 
    { 5, 1170 }, { 5, 1320 }, { 6, 1470 } };

  /**
   * One icon per entrant, nine in all, indexed like laneConfigs.
   */
  final short[] laneIconIndex = { 110, 105, 106, 107, 108, 109, 111, 112, 113 };

  /**
   * Compared with == in paint, which works because lanes receive these same interned literals.
   */
  final String[] countryCodes = { "JPN", "HUN", "AUS", "RUS", "UKR", "FRA", "GBA", "USA", "..." };

  final String[] placeLabels = { "1", "2", "3", "4", "" };

  /**
   * Entrants unlocked per level: level n allows n+1.
   */
  final byte[] laneCounts = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 
    11, 12 };

  /**
   * Points for gold, silver and bronze.
   */
  final byte[] bonusPoints = { 3, 2, 1 };

  /**
   * One row per entrant: [0] sprite offset, [2] dive speed, [3] glide slowdown, [4] glide length,
   * [5] stroke gain, [6] gauge center, [7]–[9] band widths from outer to inner, [10] restart
   * window. Gains rise and bands narrow from entrant 1 to 8, with entrant 0 between 3 and 4.
   */
  final short[][] laneConfigs = { { 2, 2, 32000, 0, 16, 1584, 720, 480, 320, 160, 200 }, { 0, 0, 32000, 0, 13, 1440, 720, 600, 400, 200, 140 }, { 1, 1, 32000, 0, 14, 1488, 720, 560, 373, 186, 160 }, { 2, 4, 32000, 0, 15, 1536, 720, 520, 346, 173, 180 }, { 0, 3, 32000, 0, 17, 1632, 720, 440, 293, 146, 220 }, { 1, 5, 32000, 0, 18, 1680, 720, 410, 273, 136, 235 }, { 0, 2, 32000, 0, 19, 1728, 720, 380, 253, 126, 250 }, { 1, 1, 32000, 0, 20, 1776, 720, 350, 233, 116, 265 }, 
    { 3, 6, 32000, 0, 21, 1920, 720, 320, 213, 106, 280 } };

  /**
   * Stroke gain multiplier per zone in 1/1024.
   */
  final short[] speedScale = { 0, 512, 768, 1024 };

  /**
   * Per difficulty row, thresholds out of 256 for AI catch-up rolls: [1] near the player, [2] and
   * [3] when behind on the outbound and return legs.
   */
  final short[][] speedCurve = { { 0, 10, 100, 120 }, { 10, 20, 110, 130 }, { 20, 30, 120, 140 }, { 30, 40, 130, 150 }, { 40, 50, 140, 160 }, { 50, 60, 150, 170 }, { 60, 70, 160, 180 }, { 70, 80, 170, 200 }, 
    { 80, 90, 190, 220 }, { 50, 60, 150, 170 } };

  /**
   * Qualifying times in hundredths per level, from 75.00 s down to 63.00 s.
   */
  final short[] timeLimits = { 7500, 7300, 7100, 6900, 6700, 6600, 6500, 6400, 6300 };

  /**
   * Points needed to clear each level.
   */
  final short[] costThresholds = { 6, 13, 21, 30, 40, 51, 63, 76, 90, 
    32767 };

  boolean isFinished = false;

  public String titleText = " ";
  public String subtitleText = " ";
  public int selectedOption = -1;
  public int optionCount = 0;
  public String[] textLines = new String[30];

  /**
   * Draws the current state around a screen-centered origin set by setupCamera, then the
   * transition bars and pause menu, then the race overlays (tutorial captions and the placing HUD)
   * in screen coordinates. Exceptions in drawing are swallowed, so a missing image blanks part of
   * one frame.
   */
  public void paint(Graphics graphics)
  {
    try
    {
      try
      {
        if (setupCamera(graphics)) {
          return;
        }
        // Static screens redraw only when needsRepaint is set or a transition is under way.
        int redraw = (this.needsRepaint) || (this.transitionCounter >= -5) ? 1 : 0;
        this.needsRepaint = false;
        // After being hidden, screens outside states 6 to 11 restore sound on the next paint.
        if ((this.pendingResume) && ((this.gameState <= 5) || (this.gameState >= 12)))
          setSoundEnabled(this.soundOn);
        switch (this.gameState)
        {
        case -1:
          if (redraw != 0)
          {
            fillBackground(graphics, 0, 0, 0);
            graphics.setColor(255, 0, 0);
            graphics.drawString("\ufffdG\ufffd\ufffd\ufffd[", 0, -lineHeight * 3, 3);

            // Splits errorMessage at newline characters and draws the lines in yellow.
            String[] lines = new String[5];
            int start = 0;
            int count = 0;
            while (count < 8)
            {
              int newline = this.errorMessage.indexOf(10, start);
              if (newline < 0)
              {
                lines[(count++)] = this.errorMessage.substring(start);
                break;
              }
              lines[(count++)] = this.errorMessage.substring(start, newline);
              start = newline + 1;
            }
            graphics.setColor(255, 255, 0);
            for (int line = 0; line < count; line++) {
              graphics.drawString(lines[line], 0, lineHeight * (line - 1), 3);
            }
          }
          break;
        case 0:
          // Loading bar 200 pixels wide at 2 per percent, with the animation cycling through three
          // images as it moves.
          fillBackground(graphics, 0, 0, 0);

          graphics.setColor(255, 255, 255);

          graphics.setColor(100, 100, 100);
          graphics.fillRect(-100, 100, 200, 2);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(-100, 100, this.loadProgress * 2, 2);

          graphics.drawImage(this.resultImages[(this.loadProgress % 3)], (-50 + this.loadProgress) * 2, 96, 33);
          break;
        case 1:
          fillBackground(graphics, 0, 0, 0);

          graphics.drawImage(this.sprites[1], 0, 0, 3);
          graphics.drawImage(this.sprites[0], 0, -28, 33);
          if (this.isFinished) { }
          if (this.menuImages[this.menuIndex] != null)
            graphics.drawImage(this.menuImages[this.menuIndex], this.offsetX + 102 - 120, this.offsetY + 190 - 120, 20);
          // Arrow frames alternate every two ticks.
          if ((this.tickCount & 0x2) == 0)
          {
            if (this.arrowRightImages[0] != null)
              graphics.drawImage(this.arrowRightImages[0], this.offsetX + 88 - 120, this.offsetY + 195 - 120, 20);
            if (this.arrowLeftImages[0] != null)
              graphics.drawImage(this.arrowLeftImages[0], this.offsetX + 145 - 120, this.offsetY + 195 - 120, 20);
          }
          else
          {
            if (this.arrowRightImages[1] != null)
              graphics.drawImage(this.arrowRightImages[1], this.offsetX + 88 - 120, this.offsetY + 195 - 120, 20);
            if (this.arrowLeftImages[1] != null)
              graphics.drawImage(this.arrowLeftImages[1], this.offsetX + 145 - 120, this.offsetY + 195 - 120, 20);
          }
          break;
        case 3:
          if (redraw != 0)
          {
            drawRing(graphics, 2);
            graphics.drawImage(this.gameImages[0], -4, -88, 3);
            drawTextAligned(graphics, String.valueOf(this.levelIndex + 1), 48, -88, 6, 1);
            graphics.drawImage(this.sprites[115], -48, 0, 33);
            graphics.drawImage(this.sprites[116], 0, 0, 33);
            graphics.drawImage(this.sprites[117], 48, 0, 33);
            drawTextAligned(graphics, String.valueOf(this.scores[0]), -48, 8, 17, 1);
            drawTextAligned(graphics, String.valueOf(this.scores[1]), 0, 8, 17, 1);
            drawTextAligned(graphics, String.valueOf(this.scores[2]), 48, 8, 17, 1);
            // Total score, then the points still missing below level 8.
            drawTextAligned(graphics, String.valueOf(computeScore()), -16, 64, 10, 1);
            graphics.drawImage(this.gameImages[1], -10, 64, 6);
            if ((this.levelIndex < 8) && (!this.isFinished))
            {
              drawTextAligned(graphics, String.valueOf(remainingBudget()), -38, 93, 10, 1);
              graphics.drawImage(this.gameImages[7], -30, 85, 20);
            }
          }
          this.reloadPending = true;
          break;
        case 4:
          if (redraw != 0)
          {
            drawRing(graphics, 2);
            graphics.drawImage(this.gameImages[8], 0, -88, 3);

            if (this.levelIndex >= 7)
            {
              graphics.drawImage(this.gameImages[(14 + this.selectedEntrant)], 0, 80, 3);
              if (this.selectedEntrant == 8)
                graphics.setColor(255, 0, 0);
              else
                graphics.setColor(0, 0, 0);
            }
            else
            {
              graphics.drawImage(this.gameImages[(14 + this.selectedEntrant)], 0, 48, 3);
            }

            // Grid slot s sits at x -72 + 48*(s%4), y -32 + 36*(s/4). Unlocked entrants get a
            // frame, red when selected; locked slots show sprite 114.
            for (int slot = 0; slot < 8; slot++)
            {
              int x = -72 + slot % 4 * 48;
              int y = -32 + slot / 4 * 36;

              if (this.selectedEntrant == slot)
                graphics.setColor(255, 0, 0);
              else
                graphics.setColor(0, 0, 0);
              if (slot < this.laneCounts[this.levelIndex])
              {
                graphics.fillRect(x - 2 - this.sprites[this.laneIconIndex[slot]].getWidth() / 2, y - 2 - this.sprites[this.laneIconIndex[slot]].getHeight() / 2, this.sprites[this.laneIconIndex[slot]].getWidth() + 4, this.sprites[this.laneIconIndex[slot]].getHeight() + 4);
                graphics.drawImage(this.sprites[this.laneIconIndex[slot]], x, y, 3);
              }
              else
              {
                graphics.drawImage(this.sprites[114], x, y, 3);
              }
            }
          }
          break;
        case 5:
          if (redraw != 0)
          {
            fillBackground(graphics, 0, 0, 0);

            graphics.drawImage(this.sprites[1], 0, 0, 3);
            // gameMode 0 shows the level and, with inputSeen, its time limit; other modes show the
            // world and personal records.
            if (this.gameMode == 0)
            {
              if (this.inputSeen)
              {
                graphics.drawImage(this.gameImages[9], 0, -16, 3);
                drawText(graphics, String.valueOf(this.levelIndex + 1), -2, -15, 3);
                graphics.drawImage(this.gameImages[10], 0, 13, 3);
                drawText(graphics, formatTime(this.timeLimits[this.levelIndex]), 0, 40, 3);
              }
              else
              {
                graphics.drawImage(this.gameImages[24], 0, -16, 3);
                drawText(graphics, String.valueOf(this.levelIndex + 1), -2, -15, 3);
                graphics.drawImage(this.gameImages[10], 0, 13, 3);
              }
            }
            else if (this.bestScore < 0)
            {
              drawText(graphics, "WORLD RECORD", 0, -16, 3);
              // 5930 hundredths, shown as 0:59.30.
              drawText(graphics, formatTime(5930), 0, 8, 3);
            }
            else
            {
              drawText(graphics, "YOUR RECORD", 0, -40, 3);
              drawText(graphics, formatTime(this.bestScore), 0, -16, 3);
              drawText(graphics, "WORLD RECORD", 0, 16, 3);
              drawText(graphics, formatTime(5930), 0, 40, 3);
            }
          }
          break;
        case 6:
          if (this.reloadPending)
          {
            onStart();
            this.reloadPending = false;
          }
          // On return from hiding, a release is stamped at the current time so a key held when the
          // canvas was hidden does not stay held.
          if ((this.pendingResume) && (!this.inPause))
          {
            this.releaseTime = new Date();
            this.pendingResume = false;
          }
          if (redraw != 0)
          {
            Thread.yield();

            // Draws only the background strips overlapping the 240-pixel view.
            for (int i = 0; i < this.trackSegments.length; i++)
            {
              if (this.trackSegments[i][1] + this.sprites[this.trackSegments[i][0]].getWidth() - this.cameraX < 0)
                continue;
              if (this.trackSegments[i][1] - this.cameraX >= 240)
                continue;
              graphics.drawImage(this.sprites[this.trackSegments[i][0]], (this.trackSegments[i][1] - this.cameraX - 120), -120, 20);
            }

            Thread.yield();

            graphics.setColor(0, 0, 0);
            graphics.fillRect(-120, 90, 240, 30);

            Thread.yield();

            int time;
            // Clock: the player's finish time, 150000 (25:00.00) if the race ended without one, 0
            // during a false start, otherwise 10 hundredths per step.
            if (this.laneTime[3] > 0)
              time = this.laneTime[3];
            else if (this.stateCounter == 3)
              time = 150000;
            else if (this.stateCounter > 90)
              time = 0;
            else
              time = this.stepCounter * 10;
            drawTextAligned(graphics, formatTime(Math.max(0, time)), 112, 104, 10, 1);
            graphics.drawImage(this.sprites[104], -112, 92, 20);

            graphics.setColor(this.colors[7][0], this.colors[7][1], this.colors[7][2]);
            graphics.fillRect(-112, 100, 140, 6);
            // Band b spans center ± width/2, scaled by laneOffset/1024 and then by 140/1024 onto
            // the 140-pixel bar. For entrant 0 at full scale the inner band starts 87 pixels in
            // and is 21 wide.
            for (int band = 1; band <= 3; band++)
            {
              graphics.setColor(this.colors[band][0], this.colors[band][1], this.colors[band][2]);
              graphics.fillRect((-112 + ((this.laneParams[3][6] - this.laneParams[3][(6 + band)] / 2) * this.laneOffset[3] * 140 >> 20)), 100, (this.laneParams[3][(6 + band)] * this.laneOffset[3] * 140 >> 20), 6);
            }

            graphics.setColor(this.colors[4][0], this.colors[4][1], this.colors[4][2]);
            // Stroke-start window measured from the left edge, scaled the same way.
            graphics.fillRect(-112, 100, (this.laneParams[3][10] * this.laneOffset[3] * 140 >> 20), 6);

            graphics.setColor(this.colors[0][0], this.colors[0][1], this.colors[0][2]);
            graphics.drawRect(-113, 99, 141, 7);

            graphics.setColor(this.colors[5][0], this.colors[5][1], this.colors[5][2]);
            // Cursor: |laneScale| maps 0..1024 onto 0..140 pixels.
            graphics.fillRect((-112 + (Math.abs(this.laneScale[3]) * 140 >> 10)), 98, 1, 10);
            graphics.setColor(this.colors[6][0], this.colors[6][1], this.colors[6][2]);
            graphics.drawRect((-112 + (Math.abs(this.laneScale[3]) * 140 >> 10) - 1), 97, 2, 11);

            // The marker follows the cursor while a stroke charges (sub-state 0) and stays where
            // it was released, coloured by its zone; it resets on the block and at the turn.
            if (((this.laneState[3] == 2) || (this.laneState[3] == 4)) && (this.laneSubState[3] == 0))
            {
              this.markerPosition = Math.abs(this.laneScale[3]);
              this.markerZone = classifyPosition(Math.abs(this.laneScale[3]), this.laneParams[3], this.laneOffset[3]);
            }
            else if ((this.laneState[3] == 0) || (this.laneState[3] == 3))
            {
              this.markerPosition = 0;
              this.markerZone = 0;
            }
            graphics.setColor(this.colors[this.markerZone][0], this.colors[this.markerZone][1], this.colors[this.markerZone][2]);

            for (int row = 0; row <= 2; row++)
              graphics.drawLine((-112 - row + (Math.abs(this.markerPosition) * 140 >> 10)), (114 + row) - 6, (-112 + row + (Math.abs(this.markerPosition) * 140 >> 10)), (114 + row) - 6);

            // The clip keeps swimmers above the HUD strip.
            graphics.setClip(-120, -120, 240, 210);

            Thread.yield();
            Thread.yield();
            Thread.yield();

            // Background ropes: only their first and tenth tiles are drawn, when in view.
            for (int rope = 0; rope < 3; rope++)
            {
              if (this.sprites[7].getWidth() + this.ropePositions[rope][0] - this.cameraX >= -120)
                graphics.drawImage(this.sprites[7], this.ropePositions[rope][0] - this.cameraX, this.ropePositions[rope][1], 20);
              if (this.sprites[7].getWidth() * 9 + this.ropePositions[rope][0] - this.cameraX < 120)
                graphics.drawImage(this.sprites[7], this.sprites[7].getWidth() * 9 + this.ropePositions[rope][0] - this.cameraX, this.ropePositions[rope][1], 20);
            }

            // Drawing order is lanes 1, 2, 0, 3, 4, so the ghost sits beneath the lane 3 and 4
            // swimmers.
            for (int slot = 0; slot < 5; slot++)
            {
              int[] diveShift = { 24, 12, 14 };
              int lane;
              if (slot < 2)
                lane = slot + 1;
              else if (slot == 2)
                lane = 0;
              else
                lane = slot;

              if ((lane != 0) || ((this.showAllLanes) && (this.laneParams[0] != null)))
              {
                int x = this.laneStartPos[lane][0] + (this.lanePosition[lane] >> 7) - this.cameraX;
                int y = this.laneStartPos[lane][1];
                int anchor = 3;
                int shadowAnchor = 3;
                // Anchors: 3 centers, 10 right-aligns against the wall during the turn, 36
                // bottom-aligns after the finish.
                if (this.laneState[lane] == 3)
                {
                  anchor = 10;
                  shadowAnchor = 10;
                }
                else if (this.laneState[lane] == 5)
                {
                  anchor = 36;
                }
                // Image under the swimmer, shifted for the finish pose or the turn.
                if ((this.laneImage[lane] >= 0) && (lane != 0))
                {
                  int shift = 0;
                  if (this.laneState[lane] == 5)
                  {
                    shift = diveShift[this.laneSubState[lane]];
                  }
                  else if (this.laneState[lane] == 3)
                  {
                    switch (this.laneSubState[lane])
                    {
                    case 4:
                    case 5:
                      shift = -28;
                      break;
                    default:
                      shift = -8;
                      break;
                    }
                  }
                  graphics.drawImage(this.sprites[this.laneImage[lane]], (x + shift), (y + 32), shadowAnchor);
                }
                // Block, dive and finish states lift the sprite by laneAnimOffsets.
                if ((this.laneState[lane] == 0) || (this.laneState[lane] == 1) || (this.laneState[lane] == 5))
                  y -= this.laneAnimOffsets[this.laneState[lane]][this.laneSubState[lane]];
                if (lane == 0)
                {
                  if (this.laneFrame[lane] < 176)
                    drawSprite(graphics, this.laneFrame[lane], x, y, anchor);
                }
                else
                {
                  drawLaneSprite(graphics, this.laneParams[lane], this.laneFrame[lane], x, y, anchor);
                  if (this.laneState[lane] == 5)
                    graphics.drawImage(this.sprites[this.effectFrames[0][(this.stepCounter & 0x1)]], (x + diveShift[this.laneSubState[lane]]), (y - 4 + this.laneAnimOffsets[this.laneState[lane]][this.laneSubState[lane]]), 3);
                  // Effect requests become splash records in slot 3 here and are then cleared, so
                  // each request spawns one splash.
                  switch (this.laneEffectType[lane])
                  {
                  case 0:
                    graphics.drawImage(this.sprites[this.effectFrames[1][(this.stepCounter & 0x1)]], (x + 12), this.laneStartPos[lane][1], 10);
                    break;
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  {
                    short[] splash = new short[4];
                    splash[0] = (short)(this.laneStartPos[lane][0] + (this.lanePosition[lane] >> 7));
                    splash[1] = this.laneStartPos[lane][1];
                    // Variant 0 for types 1 and 2, 1 for types 3 and 4; types 2 and 4 also shift
                    // 28 pixels.
                    splash[2] = (short)(this.laneEffectType[lane] - 1 >> 1 & 0x1);
                    splash[3] = 0;
                    switch (this.laneEffectType[lane])
                    {
                    case 2:
                      splash[0] = (short)(splash[0] - 28);
                      break;
                    case 4:
                      splash[0] = (short)(splash[0] + 28);
                      break;
                    default:
                      break;
                    }
                    this.laneEffects[lane][3] = splash;
                    break;
                  }
                  default:
                    break;
                  }
                  this.laneEffectType[lane] = -1;
                  // Each splash shows effectFrames[3] or [4] at half its age and ages by one per
                  // paint.
                  for (int effect = 0; effect < 4; effect++)
                    if (this.laneEffects[lane][effect] != null)
                    {
                      if (this.laneEffects[lane][effect][2] == 0)
                        graphics.drawImage(this.sprites[this.effectFrames[3][(this.laneEffects[lane][effect][3] / 2)]], (this.laneEffects[lane][effect][0] - this.cameraX), this.laneEffects[lane][effect][1], 3);
                      else
                        graphics.drawImage(this.sprites[this.effectFrames[4][(this.laneEffects[lane][effect][3] / 2)]], (this.laneEffects[lane][effect][0] - this.cameraX), this.laneEffects[lane][effect][1], 3);
                      this.laneEffects[lane][effect][3]++;
                    }
                  // Compacts the slots: an empty or expired slot (age 4 or more) is overwritten by
                  // the slots above it and slot 3 cleared.
                  for (int effect = 2; effect >= 0; effect--)
                    if ((this.laneEffects[lane][effect] == null) || (this.laneEffects[lane][effect][3] >= this.effectFrames[2].length * 2))
                    {
                      for (int next = effect + 1; next < 4; next++)
                        this.laneEffects[lane][(next - 1)] = this.laneEffects[lane][next];
                      this.laneEffects[lane][3] = null;
                    }
                  if ((lane == 3) && (this.stateCounter < 99) && ((this.laneState[lane] == 2) || (this.laneState[lane] == 4)) && (this.laneSubState[lane] <= 0)) { }
                  // Lane rope of ten tiles, end tiles sprite 7 and middle tiles sprite 8, drawn
                  // only where they overlap the view.
                  for (int segment = 0; segment < 10; segment++)
                    if (((segment + 1) * this.sprites[7].getWidth() + this.ropePositions[(lane + 2)][0] - this.cameraX >= -120) && (segment * this.sprites[7].getWidth() + this.ropePositions[(lane + 2)][0] - this.cameraX < 120))
                    {
                      int tile = (segment != 0) && (segment != 9) ? 8 : 7;
                      graphics.drawImage(this.sprites[tile], segment * this.sprites[7].getWidth() + this.ropePositions[(lane + 2)][0] - this.cameraX, this.ropePositions[(lane + 2)][1], 20);
                    }
                }
              }
            }

            // Finish banner once the camera is past 1280.
            if (-this.cameraX < -1280)
              graphics.drawImage(this.sprites[9], 1400 - this.cameraX, 90, 36);
            // Countdown and start images, or the false-start image in sub-state 99.
            if ((this.nextSubState < 3) && (this.stepCounter <= 10))
            {
              if (this.stepCounter >= 0)
                graphics.drawImage(this.gameImages[12], 0, 0, 3);
              else if (this.stepCounter >= -20)
                graphics.drawImage(this.gameImages[11], 0, 0, 3);
              else if (this.stepCounter >= -40)
                graphics.drawImage(this.gameImages[11], 0, 0, 3);
            }
            else if (this.nextSubState == 99)
            {
              graphics.drawImage(this.gameImages[13], 0, 0, 3);
            }
            Thread.yield();
            // Place labels beside each finisher's row; lanes without a positive time get the empty
            // label.
            if (this.stateCounter >= 2)
              for (int rank = 0; rank < this.finishCount; rank++)
              {
                int label = rank;
                if (this.laneTime[this.finishOrder[rank]] <= 0)
                  label = 4;
                drawText(graphics, this.placeLabels[label], -116, (this.laneStartPos[this.finishOrder[rank]][1] - 2), 6);
              }
            Thread.yield();
          }
          // Before step -40: name plates with flags, the player's on a red background.
          if (this.stepCounter < -40)
          {
            for (int lane = 1; lane < 5; lane++)
            {
              if (lane == 3)
              {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(40, (this.laneStartPos[lane][1] - 12), 80, 22);
              }
              if (this.laneCountry[lane] == "JPN")
              {
                graphics.drawImage(this.gameImages[14], 80, (this.laneStartPos[lane][1] - 2) + 1, 3);
              }
              else if (this.laneCountry[lane] == "HUN")
              {
                graphics.drawImage(this.gameImages[15], 80, (this.laneStartPos[lane][1] - 2) + 1, 3);
              }
              else if (this.laneCountry[lane] == "AUS")
              {
                graphics.drawImage(this.gameImages[16], 80, (this.laneStartPos[lane][1] - 2), 3);
              }
              else if (this.laneCountry[lane] == "RUS")
              {
                graphics.drawImage(this.gameImages[17], 80, (this.laneStartPos[lane][1] - 2) + 1, 3);
              }
              else if (this.laneCountry[lane] == "UKR")
              {
                graphics.drawImage(this.gameImages[18], 80, (this.laneStartPos[lane][1] - 2) + 1, 3);
              }
              else if (this.laneCountry[lane] == "FRA")
              {
                graphics.drawImage(this.gameImages[19], 80, (this.laneStartPos[lane][1] - 2) + 1, 3);
              }
              else if (this.laneCountry[lane] == "GBA")
              {
                graphics.drawImage(this.gameImages[20], 80, (this.laneStartPos[lane][1] - 2) + 1, 3);
              }
              else if (this.laneCountry[lane] == "USA")
              {
                graphics.drawImage(this.gameImages[21], 80, (this.laneStartPos[lane][1] - 2) + 1, 3);
              }
              else if (this.laneCountry[lane] == "...")
              {
                graphics.drawImage(this.gameImages[22], 80, (this.laneStartPos[lane][1] - 2) + 1, 3);
              }
            }
          }
          break;
        case 7:
          drawRing(graphics, 2);
          graphics.drawImage(this.gameImages[2], 0, -88, 3);
          for (int rank = 0; rank < 4; rank++)
          {
            // Rows slide in from the right 40 pixels apart: at step 10 row 0 is 120 pixels out and
            // row 3 is 240; every row is in place by step 30.
            int slide = Math.max(0, 240 - this.stepCounter * 12 + rank * 40);
            String timeText;
            String retireText;
            if (this.laneTime[this.finishOrder[rank]] > 0)
            {
              timeText = formatTime(this.laneTime[this.finishOrder[rank]]);
              retireText = "";
            }
            else
            {
              timeText = "";
              retireText = "RETIRE";
            }
            // The player's row is highlighted in red.
            if (this.finishOrder[rank] == 3)
            {
              graphics.setColor(255, 0, 0);
              graphics.fillRect((slide - 110), (16 * (rank * 2 - 2) - 16), 220, 32);
            }
            drawText(graphics, String.valueOf(rank + 1), (slide - 98), 16 * (rank * 2 - 2), 6);

            if (this.laneCountry[this.finishOrder[rank]] == "JPN")
            {
              graphics.drawImage(this.gameImages[14], (slide - 40), -34 + rank * 32, 6);
            }
            else if (this.laneCountry[this.finishOrder[rank]] == "HUN")
            {
              graphics.drawImage(this.gameImages[15], (slide - 40), -34 + rank * 32, 6);
            }
            else if (this.laneCountry[this.finishOrder[rank]] == "AUS")
            {
              graphics.drawImage(this.gameImages[16], (slide - 46), -34 + rank * 32, 6);
            }
            else if (this.laneCountry[this.finishOrder[rank]] == "RUS")
            {
              graphics.drawImage(this.gameImages[17], (slide - 40), -34 + rank * 32, 6);
            }
            else if (this.laneCountry[this.finishOrder[rank]] == "UKR")
            {
              graphics.drawImage(this.gameImages[18], (slide - 40), -34 + rank * 32, 6);
            }
            else if (this.laneCountry[this.finishOrder[rank]] == "FRA")
            {
              graphics.drawImage(this.gameImages[19], (slide - 40), -34 + rank * 32, 6);
            }
            else if (this.laneCountry[this.finishOrder[rank]] == "GBA")
            {
              graphics.drawImage(this.gameImages[20], (slide - 40), -34 + rank * 32, 6);
            }
            else if (this.laneCountry[this.finishOrder[rank]] == "USA")
            {
              graphics.drawImage(this.gameImages[21], (slide - 40), -34 + rank * 32, 6);
            }
            else if (this.laneCountry[this.finishOrder[rank]] == "...")
            {
              graphics.drawImage(this.gameImages[22], (slide - 40), -34 + rank * 32, 6);
            }
            graphics.drawImage(this.sprites[this.laneFlagIndex[this.finishOrder[rank]]], (slide - 84), 16 * (rank * 2 - 2), 6);

            drawTextAligned(graphics, timeText, (slide + 108), 16 * (rank * 2 - 2), 10, 1);

            drawText(graphics, retireText, (slide + 98), 16 * (rank * 2 - 2), 10);
          }
          break;
        case 8:
          drawRing(graphics, 2);

          // With a medal: medal sprite, time and points earned (place points plus any entrant
          // bonus, matching what run added to scores). Without: the loss images.
          if (this.podiumPlace >= 0)
          {
            int[] medals = { 115, 116, 117 };
            if ((this.stepCounter > 10) && (this.stepCounter < 10 + "CONGRATULATIONS!".length()))
            {
              graphics.drawImage(this.gameImages[4], this.offsetX, this.offsetY - 99, 3);
            }
            else if (this.stepCounter > 10)
            {
              graphics.drawImage(this.gameImages[4], this.offsetX, this.offsetY - 99, 3);
            }
            graphics.drawImage(this.sprites[medals[this.podiumPlace]], 0, -64, 3);
            graphics.drawImage(this.gameImages[2], this.offsetX, this.offsetY + 48, 3);
            drawTextAligned(graphics, formatTime(this.laneTime[3]), 0, 72, 17, 1);

            if (this.podiumPlace >= 0)
            {
              int points = this.bonusPoints[this.podiumPlace] + Math.max(0, this.levelIndex - this.selectedEntrant);
              drawTextAligned(graphics, String.valueOf(points), 5, 104, 10, 1);

              graphics.drawImage(this.gameImages[5], this.offsetX - 11, this.offsetY + 104, 3);
            }
            drawLaneSprite(graphics, this.laneParams[3], this.rowFrames[0][((this.stepCounter & 0x8) != 0 ? 0 : 1)], -18, 40, 36);
            break;
          }
          graphics.drawImage(this.gameImages[6], this.offsetX, this.offsetY - 88, 3);
          graphics.drawImage(this.gameImages[3], this.offsetX, this.offsetY + 48, 3);
          drawLaneSprite(graphics, this.laneParams[3], this.rowFrames[1][((this.stepCounter & 0x8) != 0 ? 0 : 1)], -18, 16, 36);
          break;
        case 9:
          drawRing(graphics, 2);
          graphics.drawImage(this.gameImages[23], 26, -64, 10);
          drawTextAligned(graphics, String.valueOf(this.levelIndex + 1), 32, -64, 6, ((this.stepCounter & 0x8) != 0 ? 0 : 1));

          graphics.drawImage(this.sprites[115], -48, 72, 33);
          graphics.drawImage(this.sprites[116], 0, 72, 33);
          graphics.drawImage(this.sprites[117], 48, 72, 33);
          // The count for the medal just won is drawn in style 1.
          drawTextAligned(graphics, String.valueOf(this.scores[0]), -48, 80, 17, this.podiumPlace == 0 ? 1 : 0);
          drawTextAligned(graphics, String.valueOf(this.scores[1]), 0, 80, 17, this.podiumPlace == 1 ? 1 : 0);
          drawTextAligned(graphics, String.valueOf(this.scores[2]), 48, 80, 17, this.podiumPlace == 2 ? 1 : 0);
          drawTextAligned(graphics, String.valueOf(computeScore()), -16, 112, 10, 1);
          graphics.drawImage(this.gameImages[1], -14, 112, 6);

          drawLaneSprite(graphics, this.laneParams[3], this.rowFrames[0][((this.stepCounter & 0x8) != 0 ? 0 : 1)], -18, 32, 36);
          break;
        case 15:
          drawLoading(graphics);
          break;
        case 100:
          drawBackgroundRing(graphics);
          graphics.drawImage(this.menuImages[1], this.offsetX - 28, this.offsetY - 88, 20);
          graphics.drawImage(this.menuImages[4], this.offsetX - 76, this.offsetY - 30, 20);
          if (this.soundOn)
            graphics.drawImage(this.menuImages[5], this.offsetX + 42, this.offsetY - 30, 20);
          else
            graphics.drawImage(this.menuImages[6], this.offsetX + 42, this.offsetY - 30, 20);
          graphics.drawImage(this.menuImages[7], this.offsetX - 76, this.offsetY + 40, 20);
          // Arrow y is 2*(47 + 35i - 60): -26 for item 0 and 44 for item 1.
          graphics.drawImage(this.arrowImage, this.offsetX - 96, this.offsetY + (47 + this.menuIndex * 35 - 60) * 2, 20);
          break;
        case 101:
          // Page images load on the first paint after reloadPending; a load failure leaves that
          // page blank.
          if (this.reloadPending)
          {
            try
            {
              System.gc();
              if (this.helpBackground == null)
                this.helpBackground = Image.createImage("/s_h0.png");
              if (this.helpImage == null)
                this.helpImage = Image.createImage("/s_h2.png");
            }
            catch (Exception ex)
            {
            }
            this.reloadPending = false;
          }
          graphics.setColor(0, 0, 0);
          graphics.fillRect(-120, -120, 300, 300);

          if (this.helpPage == 0)
          {
            if (this.helpBackground != null)
              graphics.drawImage(this.helpBackground, this.offsetX - 120, this.offsetY - 120, 20);
          }
          else if (this.helpImage != null)
            graphics.drawImage(this.helpImage, (this.viewWidth - this.helpImage.getWidth()) / 2 - this.offsetX - 120, (this.viewHeight - this.helpImage.getHeight()) / 2 - this.offsetY - 120, 20);
          // paint also handles FIRE here, alongside run's help state.
          if ((this.keyFlags & 0x10000) != 0)
          {
            this.nextState = 1;
            this.nextSubState = 0;

            this.helpBackground = null;

            this.reloadPending = true;
          }
          this.keyFlags = 0;
          break;
        default:
          break;
        }
      }
      catch (Exception ex)
      {
      }
      finally
      {
        try
        {
          // Screen transition bars.
          if (Math.abs(this.transitionCounter) < 5)
          {
            // Closing bars grow from 4 pixels at counter 4 to 16 at 1; opening bars shrink from 20
            // at 0 to 4 at -4 while moving down.
            graphics.setClip(-120, -120, 256, 290);
            graphics.setColor(0, 0, 0);
            if (this.transitionCounter > 0)
            {
              for (int bar = -5; bar < 12; bar++)
                graphics.fillRect(-170, (-120 + bar * 20), 360, (20 - this.transitionCounter * 4));
            }
            else
            {
              for (int bar = -5; bar < 12; bar++)
                graphics.fillRect(-170, (-120 + bar * 20 - this.transitionCounter * 4), 360, (20 + this.transitionCounter * 4));
            }
          }
          // Pause screen: stops music on every paint, blanks the view and draws the two options
          // with the cursor highlight and the soft-key labels.
          if (this.inPause)
          {
            stopMusic();
            fillBackground(graphics, 0, 0, 0);
            Font pauseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(pauseFont);
            graphics.setColor(15461355);
            if (this.menuCursor == 0)
              graphics.fillRect(-41, -14, 82, pauseFont.getHeight() + 3);
            else
              graphics.fillRect(-41, 10, 82, pauseFont.getHeight() + 3);
            GameMIDlet.drawOutlinedLeft(graphics, "继续游戏", 0, -12, 16777215, 33023);
            GameMIDlet.drawOutlinedLeft(graphics, "返回主菜单", 0, 12, 16777215, 33023);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            GameMIDlet.drawOutlinedLeft(graphics, "确定", this.offsetX + 24 - 120, this.offsetY + 211 - 120, 16777215, 33023);
            GameMIDlet.drawOutlinedLeft(graphics, "返回", this.offsetX + 220 - 120, this.offsetY + 211 - 120, 16777215, 33023);
            restoreClip(graphics);
            repaint();
          }
          restoreClip(graphics);
          this.backRequested = false;
          this.menuActive = false;
        }
        catch (Exception ex)
        {
        }
      }

      if ((this.pendingResume) && (!this.inPause))
        this.pendingResume = false;

      // Soft-key label bar at the bottom of the race screen.
      if ((this.gameState == 6) && (!this.inPause))
      {
        graphics.translate(getWidth() / 2 - graphics.getTranslateX(), getHeight() / 2 - graphics.getTranslateY());
        graphics.setClip(-110, 0, 240, 320);

        graphics.setColor(0);
        graphics.fillRect(10, 216, 240, 24);

        Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(menuFont);
        GameMIDlet.drawOutlinedLeft(graphics, "菜单", this.offsetX + 24 - 120, this.offsetY + 254 - 120, 16777215, 33023);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    // Tutorial caption block in screen coordinates, centered by the width of its first line at y
    // 40.
    if ((this.gameState == 6) && (GameMIDlet.firstRun) && (!this.inPause))
    {
      int translateX = graphics.getTranslateX();
      int translateY = graphics.getTranslateY();
      graphics.translate(-translateX, -translateY);
      graphics.setClip(0, 0, 240, 320);
      int left = 0;
      int top = 0;
      Font hintFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      graphics.setFont(hintFont);
      switch (GameMIDlet.stage)
      {
      case 1:
        left = (240 - hintFont.stringWidth(this.hints[0])) / 2;
        top = 40;
        GameMIDlet.drawOutlinedLeft(graphics, this.hints[0], left, top, 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[1], left, top + hintFont.getHeight(), 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[2], left, top + hintFont.getHeight() * 2, 16777215, 0);

        break;
      case 2:
        left = (240 - hintFont.stringWidth(this.hints[3])) / 2;
        top = 40;
        GameMIDlet.drawOutlinedLeft(graphics, this.hints[3], left, top, 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[4], left, top + hintFont.getHeight(), 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[5], left, top + hintFont.getHeight() * 2, 16777215, 0);

        break;
      case 3:
        left = (240 - hintFont.stringWidth(this.hints[6])) / 2;
        top = 40;
        GameMIDlet.drawOutlinedLeft(graphics, this.hints[6], left, top, 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[7], left, top + hintFont.getHeight(), 16777215, 0);

        break;
      case 4:
        left = (240 - hintFont.stringWidth(this.hints[8])) / 2;
        top = 40;
        GameMIDlet.drawOutlinedLeft(graphics, this.hints[8], left, top, 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[9], left, top + hintFont.getHeight(), 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[10], left, top + hintFont.getHeight() * 2, 16777215, 0);

        break;
      case 5:
        left = (240 - hintFont.stringWidth(this.hints[11])) / 2;
        top = 40;
        GameMIDlet.drawOutlinedLeft(graphics, this.hints[11], left, top, 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[12], left, top + hintFont.getHeight(), 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[13], left, top + hintFont.getHeight() * 2, 16777215, 0);

        GameMIDlet.drawOutlinedLeft(graphics, this.hints[14], left, top + hintFont.getHeight() * 3, 16777215, 0);

        break;
      default:
        break;
      }

      graphics.translate(translateX, translateY);
      graphics.setClip(-120, -120, 240, 280);
    }

    // Race order icons and progress bar.
    if ((this.gameState == 6) && (!this.inPause))
    {
      // Switches to screen coordinates for the placing HUD.
      graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
      graphics.setClip(0, 0, getWidth(), getHeight() + 40);
      for (int i = 0; i < 5; i++) { }
      // Lanes 1–4 by position, largest first.
      int[][] byPosition = { { this.lanePosition[1] >> 7, 1 }, { this.lanePosition[2] >> 7, 2 }, { this.lanePosition[3] >> 7, 3 }, { this.lanePosition[4] >> 7, 4 } };

      for (int i = 3; i > 0; i--)
      {
        for (int j = i - 1; j >= 0; j--)
        {
          if (byPosition[i][0] <= byPosition[j][0])
            continue;
          int[] swap = byPosition[i];
          byPosition[i] = byPosition[j];
          byPosition[j] = swap;
        }
      }
      // The same lanes by finish time, largest first.
      int[][] byTime = { { this.laneTime[1], 1 }, { this.laneTime[2], 2 }, { this.laneTime[3], 3 }, { this.laneTime[4], 4 } };

      for (int i = 3; i > 0; i--)
      {
        for (int j = i - 1; j >= 0; j--)
        {
          if (byTime[i][0] <= byTime[j][0])
            continue;
          int[] swap = byTime[i];
          byTime[i] = byTime[j];
          byTime[j] = swap;
        }
      }
      graphics.drawImage(this.sprites[this.laneFlagIndex[1]], 30, 15, 6);
      graphics.drawImage(this.sprites[this.laneFlagIndex[2]], 86, 15, 6);

      graphics.drawImage(this.sprites[this.laneFlagIndex[3]], 142, 15, 6);

      graphics.drawImage(this.sprites[this.laneFlagIndex[4]], 198, 15, 6);

      // Flag row with the leader on the left: largest position first while the player moves out,
      // smallest while coming back, smallest time when the player is not moving.
      if (this.lanePosition[3] >> 7 > this.lastPosition)
      {
        graphics.drawImage(this.sprites[this.laneFlagIndex[byPosition[0][1]]], 30, 15, 6);
        graphics.drawImage(this.sprites[this.laneFlagIndex[byPosition[1][1]]], 86, 15, 6);

        graphics.drawImage(this.sprites[this.laneFlagIndex[byPosition[2][1]]], 142, 15, 6);

        graphics.drawImage(this.sprites[this.laneFlagIndex[byPosition[3][1]]], 198, 15, 6);
      }
      else if (this.lanePosition[3] >> 7 < this.lastPosition)
      {
        graphics.drawImage(this.sprites[this.laneFlagIndex[byPosition[3][1]]], 30, 15, 6);
        graphics.drawImage(this.sprites[this.laneFlagIndex[byPosition[2][1]]], 86, 15, 6);

        graphics.drawImage(this.sprites[this.laneFlagIndex[byPosition[1][1]]], 142, 15, 6);

        graphics.drawImage(this.sprites[this.laneFlagIndex[byPosition[0][1]]], 198, 15, 6);
      }
      else
      {
        graphics.drawImage(this.sprites[this.laneFlagIndex[byTime[3][1]]], 30, 15, 6);
        graphics.drawImage(this.sprites[this.laneFlagIndex[byTime[2][1]]], 86, 15, 6);

        graphics.drawImage(this.sprites[this.laneFlagIndex[byTime[1][1]]], 142, 15, 6);

        graphics.drawImage(this.sprites[this.laneFlagIndex[byTime[0][1]]], 198, 15, 6);
      }

      this.lastPosition = (this.lanePosition[3] >> 7);

      // Progress marker: 1500 pixels of pool map onto 211, clamped.
      int progress = this.lastPosition * 211 / 1500;
      if (progress < 0)
        progress = 0;
      if (progress > 211)
        progress = 211;
      int barTop = 275;
      graphics.setColor(16777215);

      graphics.fillRect(10, barTop, 219, 10);

      graphics.setColor(0);

      graphics.fillRect(12, barTop + 2, 215, 6);

      graphics.setColor(16711680);

      graphics.fillRect(12 + progress, barTop + 2, 4, 6);
      // Back to centered coordinates, 11 pixels higher.
      graphics.translate(getWidth() / 2 - graphics.getTranslateX(), getHeight() / 2 - graphics.getTranslateY() - 11);

      graphics.setClip(-120, -120, 240, 240);
    }
  }

  /**
   * The red-tinted variant of drawRing.
   */
  void drawBackgroundRing(Graphics graphics)
  {
    drawRing(graphics, 0);
  }

  /**
   * Clears the screen and draws ten horizontal line pairs mirrored about the center at ringRadii
   * distances, fading by 25 per line in red, green or blue for tint 0, 1 or other.
   */
  void drawRing(Graphics graphics, int tint)
  {
    fillBackground(graphics, 0, 0, 0);
    for (int i = 0; i < this.ringRadii.length; i++)
    {
      if (tint == 0)
        graphics.setColor(225 - i * 25, 0, 0);
      else if (tint == 1)
        graphics.setColor(0, 225 - i * 25, 0);
      else
        graphics.setColor(0, 0, 225 - i * 25);

      graphics.drawLine(-120, this.ringRadii[i], 120, this.ringRadii[i]);
      graphics.drawLine(-120, -this.ringRadii[i], 120, -this.ringRadii[i]);
    }
  }

  final byte[] ringRadii = { 114, 106, 98, 92, 88, 84, 80, 78, 76, 74 };

  /**
   * Origin to the screen center and a 240 by 280 clip around it; always returns false so paint
   * goes on.
   */
  boolean setupCamera(Graphics graphics)
  {
    graphics.setFont(this.font);
    graphics.translate(getWidth() / 2 - graphics.getTranslateX(), getHeight() / 2 - graphics.getTranslateY());
    graphics.setClip(-120, -120, 240, 280);
    return false;
  }

  /**
   * Fills the whole canvas, then restores the centered origin with a 240 by 240 clip that later
   * drawing relies on.
   */
  void fillBackground(Graphics graphics, int red, int green, int blue)
  {
    graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
    graphics.setClip(0, 0, getWidth(), getHeight());
    graphics.setColor(red, green, blue);

    graphics.fillRect(0, 0, getWidth(), getHeight());
    graphics.translate(getWidth() / 2 - graphics.getTranslateX(), getHeight() / 2 - graphics.getTranslateY());
    graphics.setClip(-120, -120, 240, 240);
  }

  boolean[] flags = { false, false, false, false, false, false, false, false, false, false, 
    false, false, true, true, true, true };
  boolean extraFlag = false;
  /**
   * When the save was last stamped, in milliseconds; -1 until loaded.
   */
  long recordTime = -1L;
  /**
   * Best time in hundredths, -1 for none.
   */
  int bestScore = -1;
  /**
   * Current level, 0 to 9; it indexes laneCounts, timeLimits and costThresholds.
   */
  short levelIndex = 0;
  short[] scores = { 0, 0, 0, 0 };

  byte bestEntrant = -1;
  /**
   * Row 0 records the live race's stroke per step; row 1 holds the best run that lane 0 replays.
   */
  byte[][] trackValues = new byte[2][1500];

  /**
   * The player's entrant, 0 to 7.
   */
  byte selectedEntrant;
}
