/*
 * Runs the game's front end on one full-screen 320×240 canvas. run() drives a frame loop that
 * repaints. Each paint call, unless the pause prompt is up, works through five steps in order: it
 * handles the key stored by keyPressed, releases the resources of the screen being left, prepares
 * the screen being entered, advances the current screen and draws it. Screens are integers in the
 * static currentState/nextState pair, and handlers change screen only by writing nextState, which
 * takes effect later in that same paint. Hero progress, gold and upgrades live in static arrays
 * that are saved as a fixed byte layout in a record store. During play, a GameSession runs the
 * action, updateStory steps a numbered tutorial script, and applyChoice receives the result of
 * purchases started through the scoreboard.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas class - handles the main game loop, menus, and UI rendering
 */
public final class GameCanvas extends Canvas implements Runnable
{
  // Core game state - these track where we are in the game flow
  public static int nextState;                      // State we want to transition to
  public static int currentState;                   // Current game state
  public static int splashTimer;                    // Countdown for splash screens
  /**
   * Set by onPauseGame. While it is 1, paint draws only the prompt screen and returns, and
   * keyPressed does nothing until a key translates to 10.
   */
  private static byte pauseOverlay;                 // 1 = waiting for a key after the app was hidden
  private static int fontHeight;                    // Height of a text line
  /**
   * Set to 0, 1, 2, 4 or 5 just before scoreboard.showPricePoint, read back in applyChoice, then
   * reset there to -1.
   */
  private static int pendingAction;                 // Purchase being confirmed
  public static Font font;                          // Main font for text
  /**
   * The constructor, enterHub and the title menu set it to 2 after a successful loadTrack.
   * setMusicState starts playback only when it is not already 1.
   */
  public static byte musicState;                    // 0=off, 1=playing, 2=stopped
  /**
   * Incremented once per painted frame and reset to 0 after reaching 252000. Blinking effects read
   * it modulo 6, 8, 10 or 12.
   */
  public static int frameCounter;                   // Used for animation timing
  public static int textPage;                       // Page shown in the text scroller
  /**
   * Vertical step between stacked messages in drawMessages, at least 20 pixels.
   */
  private static byte lineHeight;                   // Spacing of the message lines
  public static Random random;
  public static ImageBank imageLoader;              // Loads images
  private static GameSession gameSession;           // Handles gameplay logic
  public static TextLayout textScroller;           // Scrolling text display
  public static MidiPlayer soundPlayer;             // Music player
  public static RecordStoreAccess recordStore;      // Save data manager
  public static Font canvasFont;
  /**
   * Changed in steps of 2 on the volume screen and clamped to 0..10. It is shown there as volume ×
   * 10.
   */
  private static byte volume;                       // Sound volume (0-10)
  private static byte musicTrack;                   // Current music track number
  private static long frameStartTime;
  private static long currentTime;
  /**
   * Set to currentTime in onResumeGame while in a game. onPauseGame adds currentTime minus this
   * value to playTime.
   */
  private static long resumeTime;
  private static long playTime;
  /**
   * Record 1 of the store, three bytes: [0] volume, [1] written as 1, [2] bit mask of unlocked
   * hero slots (bit 0 for slot 0, bit 1 for slot 1, bit 2 for slot 2).
   */
  private static byte[] settingsData;               // Loaded settings array
  public static boolean inGame;                     // Are we in a game session?
  private static boolean soundEnabled;              // Is sound on?
  /**
   * Codes of the entries shown on the current menu, rebuilt each time state -6 is entered. Only
   * the first menuOptionCount entries are valid.
   */
  private static byte[] menuOptions;                // Available menu options
  private static byte menuOptionCount;              // How many menu options
  public static ScoreboardScreen scoreboard;
  public static int gold = 0;                       // Current gold amount
  /**
   * Copied from currentSlot by enterStage, so it records which hero entered the stage being
   * played.
   */
  public static byte enteredSlot = 0;
  public static short energy = 0;
  public static short maxEnergy = 100;
  public static byte pendingFlag = 0;

  // Progress for each of the three heroes
  public static int[] money = new int[3];
  /**
   * Each hero starts at level 1. The revive purchase adds 3 and caps the result at
   * GameSession.maxLevel.
   */
  public static byte[] level = {1, 1, 1};
  /**
   * Built from settingsData[2] by loadSettings and set for the current slot on every save. A
   * locked slot starts the tutorial instead of opening the hub.
   */
  private static boolean[] slotUnlocked = new boolean[3];

  // Image IDs - indices of loaded images
  private static int titleBgId = -1;
  /**
   * Loaded with the other shared images in state -4 and released when state -5 is left. Every
   * image id in this group is -1 while its image is not loaded.
   */
  private static int titleBg2Id = -1;
  private static int jlImageId = -1;
  private static int buttonImageId = -1;
  private static int rowBgImageId = -1;
  private static int listBgImageId = -1;
  private static int msgBoxBgId = -1;
  private static int rowCursorId = -1;
  private static int arrowImageId = -1;
  private static int upgradeBgId = -1;
  public static int uiBackgroundId = -1;
  public static int uiFrameId = -1;
  private static int numberImageId = -1;
  private static int menuBgId = -1;

  /**
   * Stored as four bytes each at offsets 0-3 and 4-7 of the save record.
   */
  public static int saveValue1;
  public static int saveValue2;
  public static byte saveFlag;
  /**
   * When true, run() skips its 52 ms busy wait and keeps only the 10 ms sleep.
   */
  static boolean unlimitedFps;                      // FPS cap disabled?
  public static byte currentSlot;                   // Which hero is selected
  public static boolean pendingStoryIntro;          // Show intro after the tutorial
  /**
   * Walks from 0 to 28 under updateStory. Negative means no tutorial is running. enterStage sets 0
   * only when it is given an explicit stage index.
   */
  public static byte storyStep;                     // Step of the tutorial, -1 when off
  /**
   * Actor indexes returned by gameSession.spawn. Tutorial steps poll these actors to see when the
   * spawned enemies are gone.
   */
  private static byte[] tutorialEnemies;            // Enemies spawned by the tutorial

  /**
   * Last translated key pressed since the previous frame, or -1. Only one key press is handled per
   * frame, and a later press overwrites an earlier unhandled one.
   */
  private int pendingKey;
  /**
   * Read position into keyQueue while state -7 replays key releases. It is reset at the start of
   * every paint.
   */
  private int keyQueueIndex;
  /**
   * Denominator of the loading bar: ImageBank.resourceCount plus the 13 images requested when
   * state -4 is entered.
   */
  private int loadBarMax;
  private int loadIndex;
  /**
   * Set to 5 whenever the title menu cursor is moved left or right, then counted down to 0 by
   * updateTimers while not in a game.
   */
  private byte[] menuCooldown = {-1, -1};
  private byte aboutState = 0;
  /**
   * Selects the confirmation text and its outcome in state -8: 0 starts a new game over an
   * existing save, 1 exits the application, 2 and 4 save and leave the game for the title menu or
   * the hub.
   */
  private byte confirmAction = 0;
  /**
   * 0 while browsing heroes. 1 and 2 mark the highlighted row of the popup; row 2 exists only when
   * the slot is unlocked.
   */
  private byte confirmState = 0;
  private int avatarImageId = -1;
  private int avatarFrameId = -1;
  /**
   * Values 0-2 are the selected hub entry. 4 slides the entries in, 5 slides them out, 6 and 8
   * grow the text panel, and 7 and 9 page through briefing or story text.
   */
  private byte slideMenuIndex = 0;
  /**
   * X position of the hub entries, animated by 16 pixels per frame between minus the entry image
   * width and 16.
   */
  private short slideX = 0;
  /**
   * Size of the hub text panel in sixths, from 0 (hidden) to 6 (full size).
   */
  private byte slideReveal = 0;
  /**
   * Hub entry to restore once the slide-in animation reaches x = 16.
   */
  public byte backSlot = 0;
  private int hubBgId = -1;
  private int hubItemId = -1;
  private int hubCursorId = -1;
  private int shopImageId = -1;
  private byte selectedStage = 0;
  /**
   * Highlighted row of the difficulty popup on the stage map, or -1 while the popup is closed.
   */
  private byte popupSelection = -1;
  /**
   * Saved at offsets 8, 29 and 35. The map shows stages 0 up to this value, but never beyond stage
   * 6.
   */
  byte[] stageProgress = new byte[3];               // How far each hero has progressed
  /**
   * Per hero and stage, the number of the three star cells drawn lit. Saved from offset 41, seven
   * bytes per hero.
   */
  byte[][] stageStars = {new byte[7], new byte[7], new byte[7]};
  private int mapBgId = -1;
  private int stageMarkId = -1;
  private int stageIconId = -1;
  private int starImageId = -1;
  private byte upgradeRow = 0;
  /**
   * 0 chooses a skill row, 1-3 is the action list, 4 is the cost confirmation, 5-8 are one-line
   * result notices.
   */
  private byte upgradeMode = 0;
  /**
   * Entry 0 is always on. refreshStats turns entry 1 on above upgrade level 2 and entry 2 on above
   * level 5.
   */
  private boolean[] upgradeEnabled;
  /**
   * Set after a paid upgrade. enterHub saves and clears it, and the other save paths clear it too.
   */
  boolean saveDirty;
  private byte shopSelection;
  /**
   * Index into Strings.shopMessages shown in place of the shop list, or -1 when no notice is
   * shown.
   */
  private byte shopNotice;
  private byte reviveSelection;
  private Main mainApp;
  /**
   * Five message rows. A row is free when its timer is 0; drawMessages nulls the text when the
   * timer runs out.
   */
  private String[] messageText;
  private byte[] messageTimers;
  /**
   * The state active before the last switch. The shop's back key returns to it.
   */
  private int previousState;
  /**
   * Number of key releases recorded since the last paint. keyReleased drops any beyond eight.
   */
  private int keyQueueSize;
  private int[] keyQueue;
  /**
   * Index into menuOptions. The in-game menu starts at 0 each time it is entered.
   */
  public byte menuCursor;
  /**
   * run() loops while this is true. Exiting from state -8, or the end of the state -9 countdown,
   * sets it false.
   */
  private boolean running;
  /**
   * While true, run() keeps looping and sleeping but skips repainting.
   */
  private boolean paused;

  static {
    // Static defaults: storyStep -1 means no tutorial, and tutorialEnemies holds no actor yet.
    saveValue1 = 0;
    saveValue2 = 0;
    saveFlag = 0;
    unlimitedFps = false;
    currentSlot = 0;
    pendingStoryIntro = false;
    storyStep = -1;
    tutorialEnemies = new byte[]{-1, -1, -1};
  }

  /**
   * Constructor - initializes the game
   */
  public GameCanvas(Main mainApp, Display display) throws IOException {
    // Only the first upgrade action is enabled until refreshStats decides from the current skill
    // level.
    upgradeEnabled = new boolean[]{true, false, false};
    saveDirty = false;
    shopSelection = 0;
    shopNotice = -1;
    reviveSelection = 0;
    this.mainApp = mainApp;
    messageText = new String[5];
    messageTimers = new byte[5];
    // Starting from -1 with -2 requested makes the first paint perform a state switch into the
    // logo sequence.
    currentState = -1;
    nextState = -2;
    previousState = currentState;
    keyQueueSize = 0;
    keyQueue = new int[8];
    // MIDP constants: face 64 is proportional, style 0 is plain, size 8 is large.
    font = canvasFont = Font.getFont(64, 0, 8);
    fontHeight = canvasFont.getHeight();
    // Example: a 16-pixel font gives max(20, 18) = 20. A 22-pixel font gives 24.
    lineHeight = (byte)Math.max(20, fontHeight + 2);
    imageLoader = new ImageBank();
    inGame = false;
    (textScroller = new TextLayout()).setColorTable(new int[]{0, 16711680});
    textScroller.setFont(canvasFont);
    ResourceCache.reset();
    SlotData.reset();
    new StartupTasks();
    musicState = 0;
    musicTrack = 1;
    // Track 1 is loaded but not started; musicState 2 lets the next setMusicState(1) start it.
    if ((soundPlayer = new MidiPlayer()).loadTrack(musicTrack, 0)) {
      musicState = 2;
    }
    menuCursor = 0;
    setFullScreenMode(true);
    // Loaded now, before the loading screen, because drawSideDecor already draws this image on the
    // sound prompt in state -3.
    menuBgId = ImageBank.load("caidan_2");
    imageLoader.loadRequested();
    random = new Random();
    // The canvas starts running and unpaused; run() begins repainting as soon as it is started.
    running = true;
    paused = false;
  }

  /**
   * Returns the first digit of value that is not above max, or -1.
   */
  private static int firstDigitAtMost(int value, int max) {
    // Scans the decimal digits of value from the left. Example: value 352 with max 2 skips 3 and 5
    // and returns 2; with max 1 it returns -1.
    String text = String.valueOf(value);
    // A negative value would start with '-', which parseInt cannot read as a digit, so negative
    // values return -1 here.
    if (Integer.parseInt(text) >= 0) {
      while (text.length() > 0) {
        int digit = Integer.parseInt(text.substring(0, 1));
        if (digit <= max) {
          return digit;
        }
        text = text.substring(1);
      }
      return -1;
    }
    return -1;
  }

  public static void drawBackground(Graphics graphics) {
    // Fills the full screen with the shared UI background panel, then restores the clip that
    // drawPanel may have narrowed.
    Draw.drawPanel(graphics, uiBackgroundId, 0, 0, 320, 240, -1);
    graphics.setClip(0, 0, 320, 240);
  }

  /**
   * Tiles the arrow image across a strip clipped to the given width and the image's height. Tiles
   * start 5 pixels left of x and repeat every 56 pixels; for x = 5 and width 310 they land at 0,
   * 56, 112 and so on up to 280.
   */
  private static void drawRepeatedBar(Graphics graphics, int x, int y, int width) {
    graphics.setClip(x, y, width, ImageBank.images[arrowImageId].getHeight());
    for (int px = x; px < x + width; px += 56) {
      graphics.drawImage(ImageBank.images[arrowImageId], px - 5, y, 0);
    }
  }

  /**
   * Each side of the decor image shows half its width. A clip on the left half with anchor 36
   * (bottom-left) draws its left half in the bottom-left corner, and a clip on the right half with
   * anchor 40 (bottom-right) draws its right half in the bottom-right corner. Any side value other
   * than 1 or 2 only resets the clip. The x, width and height arguments are not read.
   */
  public static void drawSideDecor(Graphics graphics, int x, int width, int height, byte side) {
    int decorWidth = ImageBank.images[menuBgId].getWidth() / 2;
    int decorSize = ImageBank.images[menuBgId].getHeight();
    graphics.setClip(0, 0, 320, 240);
    if (side == 1) {
      graphics.setClip(0, 240 - decorSize, decorWidth, decorSize);
      graphics.drawImage(ImageBank.images[menuBgId], 0, 240, 36);
    } else if (side == 2) {
      graphics.setClip(320 - decorWidth, 240 - decorSize, decorWidth, decorSize);
      graphics.drawImage(ImageBank.images[menuBgId], 320, 240, 40);
    }
  }

  /**
   * Centres the title in a 27-pixel band at the top. With the button, it also draws the gold
   * amount using the number strip, whose glyph width is the strip width divided by 12.
   */
  public static void drawTitle(Graphics graphics, String text, boolean showButton) {
    Draw.drawOutlined(graphics, text, 160, (27 - fontHeight) / 2, 17, 2873494, 2128488);
    if (showButton) {
      graphics.drawImage(ImageBank.images[buttonImageId], 143, 242, 40);
      Draw.drawNumber(graphics, numberImageId, gold, 168, 229, ImageBank.images[numberImageId].getWidth() / 12, 0, 0, 17);
    }
  }

  /**
   * stripeColors holds (color, height) pairs, drawn as filled bands stacked downward from y.
   * Example: {0x000000, 4, 0xFFFFFF, 2} gives a 4-pixel black band then a 2-pixel white band. An
   * odd-length array would read past its end.
   */
  public static void drawStripes(Graphics graphics, int[] stripeColors, int x, int y, int width, boolean interleaved) {
    int offset = 0;
    for (int colorLoop = 0; colorLoop < stripeColors.length; colorLoop += 2) {
      graphics.setColor(stripeColors[colorLoop]);
      graphics.fillRect(x, y + offset, width, stripeColors[colorLoop + 1]);
      offset += stripeColors[colorLoop + 1];
    }
  }

  /**
   * Clears progress, level, money, stars and the three skill upgrades of currentSlot only. A full
   * reset also zeroes the shared gold and sets gameMode to -1, the fixed-stage mode that
   * enterStage expects for the tutorial.
   */
  private void resetSlot(boolean fullReset) {
    GameSession.startOffset = -30;
    stageProgress[currentSlot] = 0;
    level[currentSlot] = 1;
    money[currentSlot] = 0;
    for (int stageIndex = 0; stageIndex < stageStars[currentSlot].length; ++stageIndex) {
      stageStars[currentSlot][stageIndex] = 0;
    }
    for (int upgradeIndex = 0; upgradeIndex < 3; ++upgradeIndex) {
      SlotData.upgrades[currentSlot][upgradeIndex] = 0;
    }
    if (fullReset) {
      GameSession.gameMode = -1;
      gold = 0;
    }
  }

  /**
   * Load settings from RecordStore
   */
  private static void loadSettings() {
    // Runs once, when the sound prompt (state -3) is left. It depends on soundEnabled already
    // being set by that prompt, and it creates recordStore, which every later save uses.
    settingsData = (recordStore = new RecordStoreAccess("GameName05")).load(1);
    if (settingsData == null) {
      settingsData = new byte[3];
      // With no stored settings, a fresh three-byte record is written: volume 6 if sound was
      // chosen, else 0, and no unlocked slots.
      if (soundEnabled) {
        volume = 6;
      } else {
        volume = (byte)0;
      }
      settingsData[0] = volume;
      settingsData[1] = 1;
      settingsData[2] = 0;
      recordStore.save(1, settingsData);
    } else {
      // A stored volume of 0 is raised to 6 when the player asked for sound. Refusing sound forces
      // 0 and writes that back to the store.
      if (soundEnabled) {
        if ((volume = settingsData[0]) == 0) {
          volume = 6;
        }
      } else {
        volume = 0;
        settingsData[0] = volume;
        recordStore.save(1, settingsData);
      }
      // Decodes the slot mask from settingsData[2]. Example: a stored 5 (binary 101) unlocks slots
      // 0 and 2.
      int slotMask = 1;
      for (int slotLoop = 0; slotLoop < slotUnlocked.length; ++slotLoop, slotMask <<= 1) {
        slotUnlocked[slotLoop] = (settingsData[2] & slotMask) != 0;
      }
    }
    soundPlayer.setVolume(volume);
    // Raises the level cap to 99 whenever settings are loaded.
    GameSession.maxLevel = 99;
  }

  /**
   * Called every frame of the main menu. It keeps the music playing and, on the title menu, counts
   * the two cooldowns down to 0.
   */
  private void updateTimers() {
    setMusicState((byte)1);
    if (!inGame) {
      for (int timerLoop = 0; timerLoop < menuCooldown.length; ++timerLoop) {
        if (menuCooldown[timerLoop] > 0) {
          --menuCooldown[timerLoop];
        }
      }
    }
  }

  /**
   * In a game, it lists every menu entry 30 pixels apart from y = 40 and puts the highlight bar
   * behind the cursor row. On the title screen, it shows only the entry under the cursor, centred
   * at y 177 over the title art.
   */
  private void drawMainMenu(Graphics graphics) {
    if (inGame) {
      drawBackground(graphics);
      drawTitle(graphics, Strings.screenTitles[0], true);
      for (int menuLoop = 0; menuLoop < menuOptionCount; ++menuLoop) {
        if (menuLoop == menuCursor) {
          drawRepeatedBar(graphics, 5, menuLoop * 30 + 40, 310);
        }
        graphics.setClip(0, 0, 320, 240);
        Draw.drawOutlined(graphics, Strings.gameMenuItems[menuOptions[menuLoop]], 160, (20 - fontHeight) / 2 + (menuLoop * 30 + 40), 17, 2873494, 2128488);
      }
      drawSideDecor(graphics, 0, 320, 240, (byte)1);
      drawSideDecor(graphics, 0, 320, 240, (byte)2);
    } else {
      graphics.setClip(0, 0, 320, 240);
      graphics.drawImage(ImageBank.images[titleBgId], 0, 0, 20);
      graphics.drawImage(ImageBank.images[jlImageId], 160, 166, 17);
      graphics.setClip(0, 0, 320, 240);
      Draw.drawOutlined(graphics, Strings.titleMenuItems[menuOptions[menuCursor]], 160, (25 - fontHeight) / 2 + 177, 17, 2873494, 2128488);
      drawSideDecor(graphics, 0, 320, 240, (byte)1);
    }
  }

  /**
   * Builds a stats hint for the given skill row from the row's labels and the values from
   * CombatCalc.computeStats, shown for 90 ticks. It then enables the second and third upgrade
   * actions from the current hero's level in that row.
   */
  private void refreshStats(int slot) {
    int[] stats = CombatCalc.computeStats(slot, null);
    String statText = "";
    for (int statLoop = 0; statLoop < Strings.statLabels[slot].length; ++statLoop) {
      statText += Strings.statLabels[slot][statLoop] + stats[statLoop];
    }
    GameSession.setHint(statText, 90);
    if (SlotData.upgrades[currentSlot][slot] > 2) {
      upgradeEnabled[1] = true;
    } else {
      upgradeEnabled[1] = false;
    }
    if (SlotData.upgrades[currentSlot][slot] > 5) {
      upgradeEnabled[2] = true;
    } else {
      upgradeEnabled[2] = false;
    }
  }

  /**
   * 0 = stop and rewind, 1 = play, 2 = stop
   */
  public static void setMusicState(byte musicCommand) {
    // Does nothing when sound is off. Stop commands act only while playing, and play only when not
    // already playing, so calling this every frame with 1 does not restart the track.
    if (soundEnabled) {
      if (musicCommand == 0) {
        if (musicState == 1) {
          musicState = 2;
          soundPlayer.stopPlaying();
          soundPlayer.rewind(0L);
        }
      } else if (musicCommand == 2) {
        if (musicState == 1) {
          musicState = 2;
          soundPlayer.stopPlaying();
        }
      } else if (musicCommand == 1 && musicState != 1) {
        soundPlayer.setVolume(volume);
        // Tracks numbered up to 5 are started with -1 and later tracks with 1.
        if (soundPlayer.currentTrack <= 5) {
          soundPlayer.play(-1);
        } else {
          soundPlayer.play(1);
        }
        musicState = 1;
      }
    }
  }

  /**
   * Draws three 42×44 portraits from one avatar sheet. Then it draws the hero hint and, when
   * confirmState is non-zero, a one- or two-row popup whose row count depends on whether the slot
   * is unlocked.
   */
  private void drawCharacterSelect(Graphics graphics) {
    drawBackground(graphics);
    drawTitle(graphics, Strings.screenTitles[6], false);
    drawStripes(graphics, Tables.panelStripes, 4, 84, 312, true);
    for (int portraitIndex = 0; portraitIndex < 3; ++portraitIndex) {
      graphics.setClip(91 + portraitIndex * 48, 34, 42, 44);
      // The sheet is shifted left by i×42 so portrait i shows in its 48-pixel-spaced slot.
      // Unselected heroes are shifted up 44 pixels to show the sheet's second row.
      graphics.drawImage(ImageBank.images[avatarImageId], 91 + portraitIndex * 48 - portraitIndex * 42, 34 - (currentSlot == portraitIndex ? 0 : 44), 20);
      if (currentSlot == portraitIndex) {
        graphics.drawImage(ImageBank.images[avatarFrameId], 91 + portraitIndex * 48, 34, 20);
      }
    }
    GameSession.drawHint(graphics, 10, 92, 260, 128);
    if (confirmState > 0) {
      // Centres the popup vertically. Example with fontHeight 16 and the slot unlocked: (240 −
      // 19×2 − 20) / 2 = 91.
      int dialogY = (240 - (fontHeight + 3) * (slotUnlocked[currentSlot] ? 2 : 1) - 20) / 2;
      Draw.drawPanel(graphics, msgBoxBgId, 75, dialogY, 170, (fontHeight + 3) * (slotUnlocked[currentSlot] ? 2 : 1) + 20, -1);
      // The bar sits on the first row for confirmState 1, and one line lower for state 2 on an
      // unlocked slot.
      drawRepeatedBar(graphics, 79, dialogY + 10 + (confirmState != 1 && slotUnlocked[currentSlot] ? fontHeight + 3 : 0), 162);
      graphics.setClip(0, 0, 320, 240);
      if (slotUnlocked[currentSlot]) {
        Draw.drawOutlined(graphics, Strings.slotChoices[0], 160, dialogY + 12 + (20 - fontHeight) / 2, 17, 2873494, 2128488);
      }
      Draw.drawOutlined(graphics, Strings.slotChoices[1], 160, dialogY + 12 + (slotUnlocked[currentSlot] ? fontHeight + 3 : 0) + (20 - fontHeight) / 2, 17, 2873494, 2128488);
    }
    drawSideDecor(graphics, 0, 320, 240, (byte)1);
    drawSideDecor(graphics, 0, 320, 240, (byte)2);
  }

  /**
   * Draws the three hub entries at slideX, 58 pixels apart, with the selected one in highlight
   * colours and the cursor image. Over them it draws the text panel when slideReveal is above 0.
   */
  private void drawSlideMenu(Graphics graphics) {
    graphics.drawImage(ImageBank.images[hubBgId], 0, 0, 20);
    for (int menuItem = 0; menuItem < 3; ++menuItem) {
      graphics.drawImage(ImageBank.images[hubItemId], slideX, menuItem * 58 + 14, 20);
      if (menuItem == slideMenuIndex) {
        graphics.drawImage(ImageBank.images[hubCursorId], slideX + 4, menuItem * 58 + 28, 20);
      }
      Draw.drawOutlined(graphics, Strings.hubItems[menuItem], slideX + 56, menuItem * 58 + ((26 - fontHeight) / 2 + 28), 17, menuItem == slideMenuIndex ? 16764193 : 1551599, menuItem == slideMenuIndex ? 15037472 : 684217);
    }
    if (slideReveal > 0) {
      // The panel and its text clip grow linearly with slideReveal. Example: at 3 of 6 the panel
      // is 113×70 and the text clip 108×63.
      Draw.drawPanel(graphics, msgBoxBgId, 11, 18, slideReveal * 227 / 6, slideReveal * 140 / 6, -1);
      graphics.setClip(16, 25, slideReveal * 217 / 6, slideReveal * 126 / 6);
      textScroller.draw(graphics, 16, 25, 20, textPage, true);
    }
    drawSideDecor(graphics, 0, 320, 240, (byte)1);
    drawSideDecor(graphics, 0, 320, 240, (byte)2);
  }

  /**
   * Draws the map with every reached stage, capped at stage 6. Each stage gets an icon at its
   * table position, with the selected one flashing, and three star cells beneath. The difficulty
   * popup is drawn on top while popupSelection is 0 or more.
   */
  private void drawStageSelect(Graphics graphics) {
    graphics.drawImage(ImageBank.images[mapBgId], 0, 0, 20);
    Draw.drawOutlined(graphics, Strings.stageNames[selectedStage], 160, (28 - fontHeight) / 2 + 212, 17, 1629861, 553835);
    for (int stageIndex = 0; stageIndex <= (stageProgress[currentSlot] > 6 ? 6 : stageProgress[currentSlot]); ++stageIndex) {
      if (selectedStage == stageIndex) {
        // The fill behind the selected marker alternates colour on even and odd frames to make it
        // blink.
        graphics.setColor(frameCounter % 2 == 0 ? 16201745 : 16777215);
        graphics.fillRect(Tables.stages[stageIndex][4] + 2, Tables.stages[stageIndex][5] + 4, 15, 14);
        graphics.drawImage(ImageBank.images[stageMarkId], Tables.stages[stageIndex][4], Tables.stages[stageIndex][5], 20);
      } else {
        graphics.drawImage(ImageBank.images[stageIconId], Tables.stages[stageIndex][4], Tables.stages[stageIndex][5], 20);
      }
      // The three 13-pixel star cells start 9 pixels left of the stage's x, so they sit roughly
      // centred under the icon.
      int dotX = Tables.stages[stageIndex][4] + 10 - 19;
      for (int dotIndex = 0; dotIndex < 3; ++dotIndex) {
        graphics.setClip(dotX, Tables.stages[stageIndex][5] + 26, 13, 13);
        // The star image holds a lit cell above an unlit one. Cells below the earned count are
        // drawn unshifted, and the rest are shifted up 13 pixels to show the lower cell.
        graphics.drawImage(ImageBank.images[starImageId], dotX, Tables.stages[stageIndex][5] + 26 - (dotIndex < stageStars[currentSlot][stageIndex] ? 0 : 13), 20);
        dotX += 13;
        graphics.setClip(0, 0, 320, 240);
      }
    }
    if (popupSelection > -1) {
      // Same centring as the hero popup, with one row per difficulty name.
      int popY = (240 - (fontHeight + 3) * Strings.difficultyNames.length - 20) / 2;
      Draw.drawPanel(graphics, msgBoxBgId, 75, popY, 170, (fontHeight + 3) * Strings.difficultyNames.length + 22, -1);
      drawRepeatedBar(graphics, 79, popY + 10 + (fontHeight + 3) * popupSelection, 162);
      graphics.setClip(0, 0, 320, 240);
      for (int popupLoop = 0; popupLoop < Strings.difficultyNames.length; ++popupLoop) {
        Draw.drawOutlined(graphics, Strings.difficultyNames[popupLoop], 160, popY + 12 + (fontHeight + 3) * popupLoop + (20 - fontHeight) / 2, 17, 2873494, 2128488);
      }
    }
    drawSideDecor(graphics, 0, 320, 240, (byte)1);
    drawSideDecor(graphics, 0, 320, 240, (byte)2);
  }

  /**
   * Lays out the save record: ints as four bytes from Draw.toBytes at 0 (saveValue1), 4
   * (saveValue2), 10, 31 and 37 (money of heroes 0-2) and 15 (gold). Single bytes hold progress
   * and level at 8/9, 29/30 and 35/36, and the flag at 14. Upgrades start at 20 with three per
   * hero, and stars start at 41 with seven per hero. applySaveData reads the same offsets, so both
   * methods must change together.
   */
  private byte[] buildSaveData() {
    byte[] saveBytes = new byte[1300];
    byte[] saveValue1Bytes = Draw.toBytes(saveValue1);
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      saveBytes[dataLoop] = saveValue1Bytes[dataLoop];
    }
    byte[] saveValue2Bytes = Draw.toBytes(saveValue2);
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      saveBytes[dataLoop + 4] = saveValue2Bytes[dataLoop];
    }
    saveBytes[8] = stageProgress[0];
    saveBytes[9] = level[0];
    byte[] moneyBytes = Draw.toBytes(money[0]);
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      saveBytes[dataLoop + 10] = moneyBytes[dataLoop];
    }
    saveBytes[14] = saveFlag;
    byte[] goldBytes = Draw.toBytes(gold);
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      saveBytes[dataLoop + 15] = goldBytes[dataLoop];
    }
    // With three heroes of three upgrades each, this fills bytes 20-28, right up to hero 1's
    // progress at 29.
    for (int playerIndex = 0; playerIndex < SlotData.upgrades.length; ++playerIndex) {
      for (int valueIndex = 0; valueIndex < SlotData.upgrades[playerIndex].length; ++valueIndex) {
        saveBytes[20 + playerIndex * 3 + valueIndex] = SlotData.upgrades[playerIndex][valueIndex];
      }
    }
    saveBytes[29] = stageProgress[1];
    saveBytes[30] = level[1];
    byte[] slot2MoneyBytes = Draw.toBytes(money[1]);
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      saveBytes[dataLoop + 31] = slot2MoneyBytes[dataLoop];
    }
    saveBytes[35] = stageProgress[2];
    saveBytes[36] = level[2];
    byte[] slot3MoneyBytes = Draw.toBytes(money[2]);
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      saveBytes[dataLoop + 37] = slot3MoneyBytes[dataLoop];
    }
    // Seven star bytes per hero: hero 0 at 41-47, hero 1 at 48-54, hero 2 at 55-61. The rest of
    // the 1300 bytes stays zero.
    for (int playerIndex = 0; playerIndex < 3; ++playerIndex) {
      for (int valueIndex = 0; valueIndex < stageStars[playerIndex].length; ++valueIndex) {
        saveBytes[41 + playerIndex * 7 + valueIndex] = stageStars[playerIndex][valueIndex];
      }
    }
    return saveBytes;
  }

  /**
   * Draws the three skill rows of the current hero with their upgrade level and the highlighted
   * row, then the stats hint. On top it draws the layer chosen by upgradeMode: the cost dialog
   * (4), a one-line notice (5-8) or the action list (1-3).
   */
  private void drawUpgradeDetail(Graphics graphics) {
    drawBackground(graphics);
    drawTitle(graphics, Strings.screenTitles[2], true);
    graphics.setClip(0, 0, 320, 240);
    drawStripes(graphics, Tables.panelStripes, 4, 124, 312, true);
    for (int upgradeIndex = 0; upgradeIndex < 3; ++upgradeIndex) {
      if (SlotData.upgrades[currentSlot][upgradeIndex] > 2) {
        // Skill levels 3-5 use colour 0, 6-8 colour 1 and 9 colour 2 behind the icon.
        graphics.setColor(Tables.upgradeColors[(SlotData.upgrades[currentSlot][upgradeIndex] - 3) / 3]);
        graphics.fillRect(35, upgradeIndex * 30 + 36, 22, 22);
      }
      graphics.setClip(36, upgradeIndex * 30 + 36, 20, 19);
      // The upgrade sheet holds one 20-pixel icon per row side by side; shifting it by row × 20
      // inside the clip selects the row's icon.
      graphics.drawImage(ImageBank.images[upgradeBgId], 36 - upgradeIndex * 20, upgradeIndex * 30 + 36, 20);
      graphics.setClip(0, 0, 320, 240);
      graphics.drawImage(ImageBank.images[rowBgImageId], 0, upgradeIndex * 30 + 14, 20);
      if (upgradeIndex == upgradeRow) {
        drawRepeatedBar(graphics, 61, upgradeIndex * 30 + 37, 254);
        graphics.setClip(0, 0, 320, 240);
        graphics.drawImage(ImageBank.images[rowCursorId], 32, upgradeIndex * 30 + 32, 20);
      }
      Draw.drawOutlined(graphics, Strings.skillNames[currentSlot][upgradeIndex] + (SlotData.upgrades[currentSlot][upgradeIndex] > 0 ? " +" + SlotData.upgrades[currentSlot][upgradeIndex] : ""), 64, (20 - fontHeight) / 2 + (upgradeIndex * 30 + 14 + 23), 20, upgradeIndex == upgradeRow ? 16777110 : 2677654, upgradeIndex == upgradeRow ? 16750952 : 2128488);
    }
    GameSession.drawHint(graphics, 30, 130, 260, 90);
    graphics.setClip(0, 0, 320, 240);
    // The middle line of the cost dialog appends the price for the next level, from
    // CombatCalc.upgradeCost of the current level.
    if (upgradeMode == 4) {
      Draw.drawPanel(graphics, msgBoxBgId, 75, 60, 170, (fontHeight + 3) * 3 + 20, -1);
      for (int lineIndex = 0; lineIndex < 3; ++lineIndex) {
        Draw.drawOutlined(graphics, Strings.upgradeTexts[lineIndex] + (lineIndex == 1 ? String.valueOf(CombatCalc.upgradeCost(SlotData.upgrades[currentSlot][upgradeRow])) : ""), 160, (fontHeight + 3) * lineIndex + 70, 17, 2873494, 2128488);
      }
    } else if (upgradeMode == 5 || upgradeMode == 6 || upgradeMode == 7 || upgradeMode == 8) {
      // Modes 5-8 map to upgradeTexts 3-6. Mode 7 uses a shop message while no tutorial runs, and
      // mode 8 uses upgradeTexts 9.
      String upgradeText = Strings.upgradeTexts[upgradeMode - 2];
      if (upgradeMode == 7 && storyStep <= -1) {
        upgradeText = Strings.shopMessages[4];
      } else if (upgradeMode == 8) {
        upgradeText = Strings.upgradeTexts[9];
      }
      // The notice box is sized to the text plus 10 pixels on each side and centred horizontally.
      int dialogX = (320 - font.stringWidth(upgradeText) - 20) / 2;
      Draw.drawPanel(graphics, msgBoxBgId, dialogX, 80, font.stringWidth(upgradeText) + 20, fontHeight + 20, -1);
      Draw.drawOutlined(graphics, upgradeText, 160, 90, 17, 2873494, 2128488);
    } else if (upgradeMode > 0) {
      // Action i is drawn 34 pixels below action i−1 and highlighted when upgradeMode is i+1. The
      // second action's label comes from upgradeLabels[2].
      for (int actionIndex = 0; actionIndex < Strings.upgradeActions.length; ++actionIndex) {
        graphics.drawImage(ImageBank.images[listBgImageId], 200, actionIndex * 34 + 30, 20);
        if (upgradeMode == actionIndex + 1) {
          graphics.drawImage(ImageBank.images[arrowImageId], 204, actionIndex * 34 + 52, 20);
        }
        if (actionIndex == 1) {
          Draw.drawOutlined(graphics, Strings.upgradeLabels[2], ImageBank.images[arrowImageId].getWidth() / 2 + 204, (ImageBank.images[arrowImageId].getHeight() - fontHeight) / 2 + (actionIndex * 34 + 52), 17, upgradeMode == actionIndex + 1 ? 16777110 : 2677654, upgradeMode == actionIndex + 1 ? 16750952 : 2128488);
        } else {
          Draw.drawOutlined(graphics, Strings.upgradeActions[actionIndex], ImageBank.images[arrowImageId].getWidth() / 2 + 204, (ImageBank.images[arrowImageId].getHeight() - fontHeight) / 2 + (actionIndex * 34 + 52), 17, upgradeMode == actionIndex + 1 ? 16777110 : 2677654, upgradeMode == actionIndex + 1 ? 16750952 : 2128488);
        }
      }
    }
    drawSideDecor(graphics, 0, 320, 240, (byte)1);
    drawSideDecor(graphics, 0, 320, 240, (byte)2);
  }

  /**
   * Enter stage - Called when selecting a stage or continuing a game
   * @param stageIndex  Stage to enter (-1 = the selected stage)
   */
  private void enterStage(int stageIndex) {
    // Set story step based on entrance
    storyStep = (byte)(stageIndex > -1 ? 0 : -1);
    // Clears the hero reference and every per-stage counter, then requests state -7. The actual
    // switch, and the creation of a GameSession when none is running, happen later in paint.
    SlotData.hero = null;
    GameSession.cleared = false;
    GameSession.failed = false;
    nextState = -7;
    GameSession.pendingScene = -2;
    GameSession.stageScore = 0;
    GameSession.comboCount = 0;
    GameSession.waveIndex = 0;
    GameSession.bossState = 0;
    GameSession.stageTimer = 0;
    GameSession.hitCount = 0;
    energy = 0;
    enteredSlot = currentSlot;
    GameSession.timeScale = 1;
    GameSession.stageStep = 0;
    // Any mode other than -1 picks the map from column 6 of a random row among the seven stage
    // rows, and allocates randomStageCount slots for random stages.
    if (GameSession.gameMode != -1) {
      GameSession.mapId = Tables.stages[Draw.randomInt(7)][6];
      GameSession.startOffset = -30;
      GameSession.randomStages = new byte[GameSession.randomStageCount];
      GameSession.stageIndex = 1;
    } else {
      // In fixed-stage mode an explicit index wins over the map selection. Example: enterStage(7)
      // from a new game uses row 7; enterStage(-1) uses selectedStage.
      GameSession.mapId = Tables.stages[stageIndex > -1 ? stageIndex : selectedStage][0];
      GameSession.stageIndex = (byte)(stageIndex <= -1 ? selectedStage : stageIndex);
    }
  }

  /**
   * Walks the five rows from the top row (4) down, lowering each timer once per frame and drawing
   * rows in their slide-in, hold or slide-out phase. Row i is drawn at y = 196 − (i + 1) ×
   * lineHeight.
   */
  private void drawMessages(Graphics frame) {
    frame.setClip(0, 0, 320, 240);
    frame.setFont(canvasFont);
    for (int msgIndex = 4; msgIndex >= 0; --msgIndex) {
      if (messageTimers[msgIndex] > 0) {
        --messageTimers[msgIndex];
        // Between timer values 7 and 73, the save-confirmation literal loses two extra ticks per
        // frame, so it stays on screen for a shorter time than other messages.
        if (messageTimers[msgIndex] > 6 && messageTimers[msgIndex] < 74 && messageText[msgIndex].equals("\u4fdd\u5b58\u6210\u529f")) {
          messageTimers[msgIndex] -= 2;
        }
        if (messageTimers[msgIndex] == 0) {
          messageText[msgIndex] = null;
          continue;
        }
        // Timers of 80 and up hold a queued row hidden. Counting down, values 79, 78 and 77 shift
        // the text left by 3/4, 1/2 and 1/4 of its width so it slides in. It rests at x = 2 from
        // 76 to 4, then 3, 2 and 1 slide it back out before it clears at 0.
        if (messageTimers[msgIndex] < 80) {
          // Messages slide in and out over the first and last frames
          if (messageTimers[msgIndex] >= 4 && messageTimers[msgIndex] <= 76) {
            Draw.drawOutlined(frame, messageText[msgIndex], 2, 196 - (msgIndex + 1) * lineHeight, 20, 16776960, 0);
            continue;
          }
          if (messageTimers[msgIndex] != 3 && messageTimers[msgIndex] != 77) {
            if (messageTimers[msgIndex] != 2 && messageTimers[msgIndex] != 78) {
              if (messageTimers[msgIndex] != 1 && messageTimers[msgIndex] != 79) continue;
              Draw.drawOutlined(frame, messageText[msgIndex], 2 - (canvasFont.stringWidth(messageText[msgIndex]) * 3 >> 2), 196 - (msgIndex + 1) * lineHeight, 20, 16776960, 0);
              continue;
            }
            Draw.drawOutlined(frame, messageText[msgIndex], 2 - (canvasFont.stringWidth(messageText[msgIndex]) >> 1), 196 - (msgIndex + 1) * lineHeight, 20, 16776960, 0);
            continue;
          }
          Draw.drawOutlined(frame, messageText[msgIndex], 2 - (canvasFont.stringWidth(messageText[msgIndex]) >> 2), 196 - (msgIndex + 1) * lineHeight, 20, 16776960, 0);
        }
      }
    }
  }

  /**
   * While a notice is pending, it draws only the notice over a black band and the side decor.
   * Otherwise it draws the full shop list with the bar on the selected item.
   */
  private void drawShop(Graphics graphics) {
    if (shopNotice > -1) {
      graphics.setColor(0);
      graphics.fillRect(0, 105, 320, 30);
      graphics.setColor(16777215);
      graphics.drawString(Strings.shopMessages[shopNotice], 160, 120 - font.getHeight() / 2, 17);
    } else {
      drawBackground(graphics);
      drawTitle(graphics, Strings.gameMenuItems[1], true);
      for (int menuLoop = 0; menuLoop < Strings.shopItems.length; ++menuLoop) {
        if (menuLoop == shopSelection) {
          drawRepeatedBar(graphics, 5, menuLoop * 30 + 60, 310);
        }
        graphics.setClip(0, 0, 320, 240);
        Draw.drawOutlined(graphics, Strings.shopItems[menuLoop], 160, (20 - fontHeight) / 2 + (menuLoop * 30 + 60), 17, 2873494, 2128488);
      }
    }
    drawSideDecor(graphics, 0, 320, 240, (byte)1);
    drawSideDecor(graphics, 0, 320, 240, (byte)2);
  }

  /**
   * Entered every time the hub (state -14) is switched to. It reloads music track 1, writes the
   * save record and settings first if an upgrade left saveDirty set, loads the hub images, and
   * starts the entries sliding in.
   */
  private void enterHub() {
    if (soundPlayer.loadTrack(1, 0)) {
      musicState = 2;
    }
    // Writes record 2, marks the slot unlocked and rebuilds the slot mask into settingsData[2]
    // before writing record 1. applyChoice and the state -8 save repeat the same sequence.
    if (saveDirty) {
      recordStore.save(2, buildSaveData());
      slotUnlocked[currentSlot] = true;
      settingsData[2] = 0;
      int flagMask = 1;
      for (int slotLoop = 0; slotLoop < slotUnlocked.length; ++slotLoop, flagMask <<= 1) {
        if (slotUnlocked[slotLoop]) {
          settingsData[2] += flagMask;
        }
      }
      recordStore.save(1, settingsData);
      showMessage("\u4fdd\u5b58\u6210\u529f");
      saveDirty = false;
    }
    hubBgId = ImageBank.load("cheng1");
    hubItemId = ImageBank.load("cheng2");
    hubCursorId = ImageBank.load("cheng3");
    shopImageId = ImageBank.load("shangdian");
    imageLoader.loadRequested();
    // Mode 4 with x at minus the entry width makes the update step slide the entries in, 16 pixels
    // per frame.
    slideMenuIndex = 4;
    slideX = (short)-ImageBank.images[hubItemId].getWidth();
    slideReveal = 0;
    // After the tutorial, the hub first opens the story text for the hero's current progress (mode
    // 8) instead of the menu.
    if (pendingStoryIntro) {
      pendingStoryIntro = false;
      slideMenuIndex = 8;
      textScroller.setSize(217, 126);
      textScroller.setFont(font);
      textScroller.setText(Strings.storyTexts[stageProgress[currentSlot]]);
      textScroller.setDefaultColor(2677654);
      textPage = 0;
    }
  }

  /**
   * Lists the revive options 30 pixels apart from y = 80 with the bar behind the selected one.
   */
  private void drawReviveMenu(Graphics graphics) {
    drawBackground(graphics);
    for (int optionLoop = 0; optionLoop < Strings.reviveItems.length; ++optionLoop) {
      if (optionLoop == reviveSelection) {
        drawRepeatedBar(graphics, 5, optionLoop * 30 + 80, 310);
      }
      graphics.setClip(0, 0, 320, 240);
      Draw.drawOutlined(graphics, Strings.reviveItems[optionLoop], 160, (20 - fontHeight) / 2 + (optionLoop * 30 + 80), 17, 2873494, 2128488);
    }
    drawSideDecor(graphics, 0, 320, 240, (byte)1);
  }

  /**
   * Restores every field that buildSaveData writes, from the same byte offsets. The array must be
   * at least 62 bytes long.
   */
  private void applySaveData(byte[] saveData) {
    byte[] readBytes = new byte[4];
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      readBytes[dataLoop] = saveData[dataLoop];
    }
    saveValue1 = Draw.toInt(readBytes);
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      readBytes[dataLoop] = saveData[dataLoop + 4];
    }
    saveValue2 = Draw.toInt(readBytes);
    stageProgress[0] = saveData[8];
    level[0] = saveData[9];
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      readBytes[dataLoop] = saveData[dataLoop + 10];
    }
    money[0] = Draw.toInt(readBytes);
    saveFlag = saveData[14];
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      readBytes[dataLoop] = saveData[dataLoop + 15];
    }
    gold = Draw.toInt(readBytes);
    for (int playerIndex = 0; playerIndex < SlotData.upgrades.length; ++playerIndex) {
      for (int valueIndex = 0; valueIndex < SlotData.upgrades[playerIndex].length; ++valueIndex) {
        SlotData.upgrades[playerIndex][valueIndex] = saveData[20 + playerIndex * 3 + valueIndex];
      }
    }
    stageProgress[1] = saveData[29];
    level[1] = saveData[30];
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      readBytes[dataLoop] = saveData[dataLoop + 31];
    }
    money[1] = Draw.toInt(readBytes);
    stageProgress[2] = saveData[35];
    level[2] = saveData[36];
    for (int dataLoop = 0; dataLoop < 4; ++dataLoop) {
      readBytes[dataLoop] = saveData[dataLoop + 37];
    }
    money[2] = Draw.toInt(readBytes);
    for (int playerIndex = 0; playerIndex < 3; ++playerIndex) {
      for (int valueIndex = 0; valueIndex < stageStars[playerIndex].length; ++valueIndex) {
        stageStars[playerIndex][valueIndex] = saveData[41 + playerIndex * 7 + valueIndex];
      }
    }
  }

  /**
   * Blocks key 5 during tutorial step 8.
   */
  public static int mapKey(int keyCode) {
    // Turns key 5 into -1 while the tutorial is at step 8; every other key and step passes through
    // unchanged.
    switch (keyCode) {
      case 5:
        switch (storyStep) {
          case 8: {
            keyCode = -1;
          }
          default: {
            break;
          }
        }
        break;
      default: {
        break;
      }
    }
    return keyCode;
  }

  /**
   * Advances the tutorial sequence
   */
  public final void updateStory() {
    // Called repeatedly while storyStep is 0 or more. Each step either does its work and advances
    // at once, or polls a condition and advances only when it holds, so the script moves on as the
    // player plays.
    if (storyStep >= 0) {
      switch (storyStep) {
        case 0: {
          gameSession.storyIndex = 0;
          gameSession.storyLine = -1;
          gameSession.scene = GameSession.DIALOG;
          ++storyStep;
          energy = 0;
          GameSession.timeScale = -10;
          break;
        }
        case 1: {
          gameSession.tipIndex = 0;
          gameSession.scene = GameSession.TIP;
          gameSession.tipLine = 0;
          ++storyStep;
          break;
        }
        case 2: {
          ++storyStep;
          break;
        }
        // Waits until the hero has been alive for more than 140 frames.
        case 3: {
          if (SlotData.hero.frameCount > 140) {
            ++storyStep;
          }
          break;
        }
        case 4: {
          gameSession.tipIndex = 1;
          gameSession.scene = GameSession.TIP;
          gameSession.tipLine = 0;
          ++storyStep;
          break;
        }
        case 5: {
          ++storyStep;
          // Spawns one kind-6 enemy 320 pixels ahead of the player; step 6 waits for it to be
          // gone.
          tutorialEnemies[0] = (byte)gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320, 210, 1, 1);
          break;
        }
        case 6: {
          // Moves on once the spawned actor's state is GONE, and shows the third tip.
          if (gameSession.world.actors[tutorialEnemies[0]].state == GameSession.GONE) {
            ++storyStep;
            gameSession.tipIndex = 2;
            gameSession.scene = GameSession.TIP;
            gameSession.tipLine = 0;
          }
          break;
        }
        case 7: {
          tutorialEnemies[0] = (byte)gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320, 180, 5, 1);
          tutorialEnemies[1] = (byte)gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320, 210, 5, 1);
          tutorialEnemies[2] = (byte)gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320, 240, 5, 1);
          ++storyStep;
          break;
        }
        case 8: {
          // While the three enemies live, energy grows by 12 per call, capped at maxEnergy.
          // Example with 100: 0, 12, … 96, then 100.
          if ((energy += 12) > maxEnergy) {
            energy = maxEnergy;
          }
          // Waits until none of the three slots still holds a living kind-6 actor. The kind check
          // also counts a slot as cleared once its index holds a different actor.
          if (gameSession.world.actors[tutorialEnemies[0]].state != GameSession.GONE && gameSession.world.actors[tutorialEnemies[0]].kind == 6 || gameSession.world.actors[tutorialEnemies[1]].state != GameSession.GONE && gameSession.world.actors[tutorialEnemies[1]].kind == 6 || gameSession.world.actors[tutorialEnemies[2]].state != GameSession.GONE && gameSession.world.actors[tutorialEnemies[2]].kind == 6) break;
          ++storyStep;
          gameSession.tipIndex = 3;
          gameSession.scene = GameSession.TIP;
          gameSession.tipLine = 0;
          // After the group is cleared, the energy is set back to 30 and the hero's hp to 100.
          energy = 30;
          SlotData.hero.hp = 100;
          GameSession.timeScale = 1;
          break;
        }
        case 9: {
          ++storyStep;
          break;
        }
        case 10: {
          if (GameSession.stageStep > 1) {
            gameSession.tipIndex = 4;
            gameSession.scene = GameSession.TIP;
            gameSession.tipLine = 0;
            ++storyStep;
          }
          break;
        }
        case 11: {
          tutorialEnemies[0] = (byte)gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320, 180, 15, 1);
          ++storyStep;
          break;
        }
        case 12: {
          if ((energy += 12) > maxEnergy) {
            energy = maxEnergy;
          }
          if (gameSession.world.actors[tutorialEnemies[0]].state != GameSession.GONE && gameSession.world.actors[tutorialEnemies[0]].kind == 6) break;
          ++storyStep;
          gameSession.storyIndex = 1;
          gameSession.storyLine = -1;
          gameSession.scene = GameSession.DIALOG;
          break;
        }
        case 13: {
          ++storyStep;
          break;
        }
        case 14: {
          gameSession.tipIndex = 5;
          gameSession.scene = GameSession.TIP;
          gameSession.tipLine = 0;
          // Grants 10000 gold for the shopping part of the script; step 28 later discards it by
          // reloading or resetting the slot.
          gold = 10000;
          ++storyStep;
          break;
        }
        case 15: {
          // Skips steps 16-18 and jumps straight to 19.
          storyStep = 19;
          break;
        }
        case 16:
        case 17:
        case 18: {
          ++storyStep;
          break;
        }
        case 19: {
          // Waits until the player has spent more than 3000 of the granted gold, then spawns a
          // kind-19 enemy with a companion entity, surrounded by six kind-6 enemies.
          if (gold < 7000) {
            ++storyStep;
            tutorialEnemies[0] = (byte)gameSession.spawn(-1, (short)19, gameSession.world.player.x + 320 - 60, 180, 25, 1);
            // The companion entity is given fixed offsets and layer 2 relative to its owner.
            if (!gameSession.world.actors[tutorialEnemies[0]].hasCompanion) {
              gameSession.world.actors[tutorialEnemies[0]].hasCompanion = true;
            }
            gameSession.world.actors[tutorialEnemies[0]].companion = new Entity();
            gameSession.world.actors[tutorialEnemies[0]].companion.offsetX = -26;
            gameSession.world.actors[tutorialEnemies[0]].companion.offsetY = 21;
            gameSession.world.actors[tutorialEnemies[0]].companion.layer = 2;
            gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320 - 50, 170, 20, 1);
            gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320 - 40, 190, 20, 1);
            gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320 - 40, 200, 20, 1);
            gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320 - 45, 210, 20, 1);
            gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320 - 55, 220, 20, 1);
            gameSession.spawn(-1, (short)6, gameSession.world.player.x + 320 - 60, 230, 20, 1);
          }
          break;
        }
        case 20: {
          ++storyStep;
          gameSession.storyIndex = 2;
          gameSession.storyLine = -1;
          gameSession.scene = GameSession.DIALOG;
          break;
        }
        case 21: {
          if (gameSession.world.actors[tutorialEnemies[0]].state != GameSession.GONE && gameSession.world.actors[tutorialEnemies[0]].kind == 19) break;
          ++storyStep;
          break;
        }
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27: {
          ++storyStep;
          break;
        }
        case 28: {
          storyStep = -1;
          pendingStoryIntro = true;
          // Ends the tutorial. Progress made during it is thrown away: a stored save is reloaded
          // and the current slot alone is reset with gold kept, or with no save the slot and gold
          // are cleared.
          byte[] record2 = recordStore.load(2);
          if (record2 != null) {
            applySaveData(record2);
            resetSlot(false);
          } else {
            resetSlot(true);
          }
          gameSession.sceneStep = 0;
          gameSession.scene = GameSession.TUTORIAL_END;
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  /**
   * Queues msg in the first free of the five rows. Its timer starts 4 above the longest timer
   * still running, but at least 80, so stacked messages slide in one after another. Example: one
   * row at 79 gives a new row 83. When all five rows are busy, the message is dropped.
   */
  public final void showMessage(String msg) {
    int displayTime = 76;
    for (int timerLoop = 4; timerLoop >= 0; --timerLoop) {
      if (messageTimers[timerLoop] > 0) {
        displayTime = Math.max(displayTime, messageTimers[timerLoop]);
      }
    }
    for (int messageLoop = 0; messageLoop < 5; ++messageLoop) {
      if (messageTimers[messageLoop] != 0) continue;
      messageText[messageLoop] = msg;
      System.out.println("\ufffd\ufffd\u02be\ufffd\ufffd" + msg);
      messageTimers[messageLoop] = (byte)(displayTime += 4);
      return;
    }
  }

  /**
   * Draws the tutorial highlights for the current step: blinking rectangles around screen areas
   * and a blinking tip line at y 60. Steps without a case draw nothing.
   */
  public final void drawStoryHint(Graphics frame) {
    frame.setClip(0, 0, 320, 240);
    switch (storyStep) {
      case 3: {
        frame.setColor(frameCounter % 8 / 4 == 0 ? 16711680 : 16777215);
        // Step 3 outlines a fixed area relative to the player's position, drawn twice one pixel
        // apart to get a 2-pixel frame.
        frame.drawRect(130 - gameSession.world.player.x, 160 - gameSession.world.player.y, 20, 116);
        frame.drawRect(130 - gameSession.world.player.x - 1, 160 - gameSession.world.player.y - 1, 22, 118);
        if (frameCounter % 12 / 6 == 0) {
          frame.drawImage(ImageBank.images[GameSession.hintImageId], 310, 50, 24);
        }
        if (frameCounter % 10 / 5 == 0) {
          Draw.drawOutlined(frame, Strings.tutorialTips[0], 160, 60, 17, 16777215, 16711680);
        }
        return;
      }
      case 6: {
        if (frameCounter % 10 / 5 == 0) {
          Draw.drawOutlined(frame, Strings.tutorialTips[1], 160, 60, 17, 16777215, 16711680);
        }
        return;
      }
      case 8: {
        if (frameCounter % 10 / 5 == 0) {
          Draw.drawOutlined(frame, Strings.tutorialTips[2], 160, 60, 17, 16777215, 16711680);
        }
        frame.setColor(frameCounter % 8 / 4 == 0 ? 16711680 : 16777215);
        frame.drawRect(46, 225, 141, 15);
        frame.drawRect(45, 224, 143, 17);
        frame.drawRect(191, 205, 21, 33);
        frame.drawRect(190, 204, 23, 35);
        return;
      }
      case 10: {
        if (frameCounter % 10 / 5 == 0 && SlotData.hero.state != GameSession.ARMOURED) {
          Draw.drawOutlined(frame, Strings.tutorialTips[3], 160, 60, 17, 16777215, 16711680);
        }
        frame.setColor(frameCounter % 8 / 4 == 0 ? 16711680 : 16777215);
        frame.drawRect(46, 211, 142, 29);
        frame.drawRect(45, 210, 144, 31);
        frame.drawRect(209, 205, 56, 33);
        frame.drawRect(208, 204, 58, 35);
        frame.drawRect(220, 228, 18, 12);
        return;
      }
      case 12: {
        if (frameCounter % 10 / 5 == 0) {
          Draw.drawOutlined(frame, Strings.tutorialTips[4], 160, 60, 17, 16777215, 16711680);
        }
        frame.setColor(frameCounter % 8 / 4 == 0 ? 16711680 : 16777215);
        frame.drawRect(46, 211, 142, 29);
        frame.drawRect(45, 210, 144, 31);
        return;
      }
      case 19: {
        // During play, step 19 shows a tip. On the upgrade screen (nextState -12) it instead
        // outlines the area to press next: one spot while gold is still 7000 or more, another
        // while the row list or cost dialog is open, and the action list while modes 1-3 are open.
        if (nextState == -7) {
          if (frameCounter % 10 / 5 != 0) break;
          Draw.drawOutlined(frame, Strings.tutorialTips[5], 160, 60, 17, 16777215, 16711680);
          break;
        }
        if (nextState != -12) break;
        frame.setColor(frameCounter % 8 / 4 == 0 ? 16711680 : 16777215);
        if (gold < 7000) {
          frame.drawRect(268, 222, 51, 16);
          frame.drawRect(267, 221, 53, 18);
          break;
        }
        if (upgradeMode == 0 || upgradeMode == 4) {
          frame.drawRect(1, 222, 51, 16);
          frame.drawRect(0, 221, 53, 18);
          break;
        }
        if (upgradeMode < 1 || upgradeMode > 3) break;
        frame.drawRect(202, 49, 82, 29);
        frame.drawRect(201, 48, 84, 31);
      }
    }
  }

  /**
   * Called back with the result of a purchase
   */
  public final void applyChoice(boolean confirm) {
    // On confirmation it grants the purchase for pendingAction and then always saves both records,
    // including for actions 0 and 5, which grant nothing here. A refusal only clears
    // pendingAction.
    if (confirm) {
      switch (pendingAction) {
        case 1: {
          gold += 50000;
          break;
        }
        case 2: {
          nextState = -7;
          gameSession.setActorState(gameSession.world.playerIndex, GameSession.APPEARING);
          energy = maxEnergy;
          gameSession.world.actors[gameSession.world.playerIndex].shieldTimer = 50;
          GameSession.timeScale = 1;
          // Revive raises the level by 3, capped at maxLevel. Example: level 97 becomes 100, then
          // the cap of 99 applies. The actor's stats are recomputed and its hp refilled.
          level[currentSlot] += 3;
          if (level[currentSlot] > GameSession.maxLevel) {
            level[currentSlot] = GameSession.maxLevel;
          }
          gameSession.world.actors[gameSession.world.playerIndex].level = level[currentSlot];
          CombatCalc.applyStats(gameSession.world.actors[gameSession.world.playerIndex]);
          gameSession.world.actors[gameSession.world.playerIndex].hp = gameSession.world.actors[gameSession.world.playerIndex].maxHp;
          break;
        }
        case 4: {
          GameSession.maxLevel = 99;
          break;
        }
        case 6: {
          SlotData.upgrades[currentSlot][upgradeRow] = 9;
          upgradeMode = 0;
        }
      }
      recordStore.save(2, buildSaveData());
      slotUnlocked[currentSlot] = true;
      settingsData[2] = 0;
      int flagMask = 1;
      for (int slotLoop = 0; slotLoop < slotUnlocked.length; ++slotLoop, flagMask <<= 1) {
        if (slotUnlocked[slotLoop]) {
          settingsData[2] += flagMask;
        }
      }
      recordStore.save(1, settingsData);
      saveDirty = false;
      if (gameSession.scene == GameSession.PLAY) {
        showMessage("\u4fdd\u5b58\u6210\u529f");
      }
    }
    pendingAction = -1;
  }

  /**
   * onPause event
   */
  protected final void onPauseGame() {
    // Stops the music, shows the pause prompt and banks the in-game time played. If a play scene
    // was running, all held keys are cleared and the game is sent to the in-game menu.
    paused = true;
    pauseOverlay = 1;
    if (soundEnabled) {
      setMusicState((byte)2);
    }
    if (inGame) {
      GameSession.inputEnabled = false;
      // Adds the time since the last resume to playTime; currentTime is the start time of the
      // latest frame.
      playTime += currentTime - resumeTime;
      // While playing after a PLAY scene, held keys are cleared and the game drops to the menu, so no
      // key stays held across the pause.
      if (nextState == -7 && gameSession.lastScene == GameSession.PLAY) {
        for (int itemIndex = 0; itemIndex < GameSession.keyStates.length; ++itemIndex) {
          GameSession.keyStates[itemIndex] = -1;
        }
        nextState = -6;
        return;
      }
    }
  }

  /**
   * onResume event
   */
  protected final void onResumeGame() {
    // The prompt stays up after resume until key 10 is pressed; only the resume time is recorded
    // here.
    paused = false;
    if (inGame) {
      resumeTime = currentTime;
    }
  }

  /**
   * Handles input, updates the state and paints the screen.
   */
  @Override
  protected final void paint(Graphics graphics) {
    // While the pause prompt is up, no input, update or state switch happens; the frame shows only
    // the prompt.
    if (pauseOverlay == 1) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      graphics.setColor(16777215);
      graphics.drawString("\u8bf7\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", 160, 110, 17);
      return;
    }
    // The release queue is replayed from the start each frame; only state -7 reads it.
    keyQueueIndex = 0;
    switch (currentState) {
      case -32: {
        // Revive menu: 2 and 8 move the selection with wrap-around; 10 either starts the revive
        // purchase or gives up the stage.
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 2: {
            --reviveSelection;
            if (reviveSelection >= 0) break;
            reviveSelection = (byte)(Strings.reviveItems.length - 1);
            break;
          }
          case 8: {
            ++reviveSelection;
            if (reviveSelection <= Strings.reviveItems.length - 1) break;
            reviveSelection = 0;
            break;
          }
          case 10: {
            // Option 0 passes the current level and the level cap to the scoreboard before asking
            // for the revive price. The answer arrives in applyChoice as action 2.
            switch (reviveSelection) {
              case 0: {
                pendingAction = 2;
                scoreboard.setTextParam(0, String.valueOf(level[currentSlot]));
                scoreboard.setTextParam(1, String.valueOf(GameSession.maxLevel));
                scoreboard.showPricePoint(pendingAction, this);
                break;
              }
              case 1: {
                nextState = -7;
                gameSession.scene = GameSession.GIVE_UP;
              }
            }
          }
        }
        break;
      }
      case -31: {
        if (pendingKey <= -1) break;
        // While a notice is shown, only keys 5, 10 or 11 are handled, and each of them just
        // dismisses it.
        if (shopNotice > -1) {
          switch (pendingKey) {
            case 5:
            case 10:
            case 11: {
              shopNotice = -1;
            }
          }
          break;
        }
        switch (pendingKey) {
          case 2: {
            --shopSelection;
            if (shopSelection >= 0) break;
            shopSelection = (byte)(Strings.shopItems.length - 1);
            break;
          }
          case 8: {
            ++shopSelection;
            if (shopSelection <= Strings.shopItems.length - 1) break;
            shopSelection = 0;
            break;
          }
          case 10: {
            switch (shopSelection) {
              // Item 0 is offered only while scoreboard.isSuccess(0) is false. Items 1-3 need it
              // to be true; otherwise notice 4 is shown. Items 2 and 3 also show notices 2 or 3
              // when their own isSuccess check (4 or 5) is already true.
              case 0: {
                if (scoreboard.isSuccess(0)) {
                  shopNotice = 0;
                  break;
                }
                pendingAction = 0;
                scoreboard.showPricePoint(pendingAction, this);
                break;
              }
              case 1: {
                if (scoreboard.isSuccess(0)) {
                  pendingAction = 1;
                  scoreboard.showPricePoint(pendingAction, this);
                  break;
                }
                shopNotice = 4;
                break;
              }
              case 2: {
                if (scoreboard.isSuccess(0)) {
                  if (scoreboard.isSuccess(4)) {
                    shopNotice = 2;
                    break;
                  }
                  pendingAction = 4;
                  scoreboard.showPricePoint(pendingAction, this);
                  break;
                }
                shopNotice = 4;
                break;
              }
              case 3: {
                if (scoreboard.isSuccess(0)) {
                  if (scoreboard.isSuccess(5)) {
                    shopNotice = 3;
                    break;
                  }
                  pendingAction = 5;
                  scoreboard.showPricePoint(pendingAction, this);
                  break;
                }
                shopNotice = 4;
              }
            }
            break;
          }
          case 11: {
            nextState = previousState;
          }
        }
        break;
      }
      case -15: {
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 2: {
            if (popupSelection < 0) {
              // Map moves follow Tables.stageLinks: key 2 reads column 0, 6 column 1, 8 column 2
              // and 4 column 3. The first digit of the link that does not exceed the hero's
              // progress becomes the new stage, so unreached stages cannot be selected. With the
              // popup open, 2 and 8 move its row instead.
              int newStage = firstDigitAtMost(Tables.stageLinks[selectedStage][0], stageProgress[currentSlot]);
              if (newStage > -1) {
                selectedStage = (byte)newStage;
              }
              break;
            }
            if (popupSelection > 0) {
              --popupSelection;
            }
            break;
          }
          case 4: {
            if (popupSelection < 0) {
              int newStage = firstDigitAtMost(Tables.stageLinks[selectedStage][3], stageProgress[currentSlot]);
              if (newStage > -1) {
                selectedStage = (byte)newStage;
              }
            }
            break;
          }
          case 5:
          case 10: {
            if (popupSelection < 0) {
              popupSelection = 0;
              break;
            }
            // Confirming a popup row fixes the difficulty, switches to fixed-stage mode and enters
            // the selected stage.
            GameSession.difficulty = popupSelection;
            GameSession.pendingScene = -2;
            GameSession.gameMode = -1;
            enterStage(-1);
            break;
          }
          case 6: {
            if (popupSelection < 0) {
              int newStage = firstDigitAtMost(Tables.stageLinks[selectedStage][1], stageProgress[currentSlot]);
              if (newStage > -1) {
                selectedStage = (byte)newStage;
              }
            }
            break;
          }
          case 8: {
            if (popupSelection < 0) {
              int newStage = firstDigitAtMost(Tables.stageLinks[selectedStage][2], stageProgress[currentSlot]);
              if (newStage > -1) {
                selectedStage = (byte)newStage;
              }
              break;
            }
            if (popupSelection < Strings.difficultyNames.length - 1) {
              ++popupSelection;
            }
            break;
          }
          case 11: {
            if (popupSelection < 0) {
              nextState = -14;
              break;
            }
            popupSelection = -1;
          }
        }
        break;
      }
      case -14: {
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 2: {
            // Keys 2 and 8 move between hub entries 0-2 only, and remember the new entry for the
            // next slide-in.
            switch (slideMenuIndex) {
              case 1:
              case 2: {
                --slideMenuIndex;
                backSlot = slideMenuIndex;
              }
            }
            break;
          }
          case 5:
          case 10: {
            switch (slideMenuIndex) {
              case 0: {
                slideMenuIndex = 5;
                textScroller.setSize(217, 126);
                textScroller.setFont(font);
                textScroller.setText(Strings.briefingTexts[stageProgress[currentSlot]]);
                textScroller.setDefaultColor(2677654);
                textPage = 0;
                break;
              }
              case 1: {
                nextState = -12;
                break;
              }
              case 2: {
                GameSession.gameMode = 0;
                GameSession.difficulty = 2;
                enterStage(-1);
                break;
              }
              case 7: {
                // Briefing text (mode 7) pages forward and, after its last page, opens the stage
                // map. Story text (mode 9) pages forward, then closes the panel and slides the
                // menu back in.
                if (textScroller.pageCount() - 1 > textPage) {
                  ++textPage;
                  break;
                }
                nextState = -15;
                break;
              }
              case 9: {
                if (textScroller.pageCount() - 1 > textPage) {
                  ++textPage;
                  break;
                }
                slideReveal = 0;
                slideMenuIndex = 4;
              }
            }
            break;
          }
          case 8: {
            switch (slideMenuIndex) {
              case 0:
              case 1: {
                ++slideMenuIndex;
                backSlot = slideMenuIndex;
              }
            }
            break;
          }
          case 11: {
            switch (slideMenuIndex) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 9: {
                nextState = -13;
                break;
              }
              case 7: {
                slideMenuIndex = 4;
                slideX = (short)-ImageBank.images[hubItemId].getWidth();
                slideReveal = 0;
              }
            }
          }
        }
        break;
      }
      case -13: {
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 2:
          case 8: {
            // In the popup, 2 and 8 toggle between rows 1 and 2, but only when the slot is
            // unlocked and so has two rows. Keys 4 and 6 change heroes only while no popup is
            // open.
            if (slotUnlocked[currentSlot]) {
              if (confirmState == 1) {
                confirmState = 2;
                break;
              }
              if (confirmState == 2) {
                confirmState = 1;
              }
            }
            break;
          }
          case 4: {
            if (confirmState == 0 && currentSlot > 0) {
              --currentSlot;
              GameSession.setHint(Strings.heroIntro[currentSlot][0] + level[currentSlot] + Strings.heroIntro[currentSlot][1], 128);
            }
            break;
          }
          case 5:
          case 10: {
            switch (confirmState) {
              case 0: {
                confirmState = 1;
                break;
              }
              case 1: {
                // Row 1 goes to the hub for an unlocked slot. A locked slot resets its data and
                // starts the tutorial on stage 7, and the reset must come first because it sets
                // the fixed-stage mode enterStage relies on.
                if (slotUnlocked[currentSlot]) {
                  nextState = -14;
                  backSlot = 0;
                  break;
                }
                resetSlot(true);
                enterStage(7);
                break;
              }
              case 2: {
                confirmAction = 0;
                nextState = -8;
              }
            }
            break;
          }
          case 6: {
            if (confirmState == 0 && currentSlot < 2) {
              ++currentSlot;
              GameSession.setHint(Strings.heroIntro[currentSlot][0] + level[currentSlot] + Strings.heroIntro[currentSlot][1], 128);
            }
            break;
          }
          case 11: {
            switch (confirmState) {
              case 0: {
                nextState = -6;
                break;
              }
              case 1:
              case 2: {
                confirmState = 0;
              }
            }
          }
        }
        break;
      }
      case -12: {
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 2: {
            if (upgradeMode == 0) {
              if (upgradeRow > 0) {
                --upgradeRow;
                refreshStats(upgradeRow);
              }
              break;
            }
            if (upgradeMode > 1 && upgradeMode <= 3) {
              --upgradeMode;
            }
            break;
          }
          case 5:
          case 10: {
            switch (upgradeMode) {
              case 0: {
                upgradeMode = 1;
                break;
              }
              case 1: {
                // Action 1 opens the cost dialog unless the skill is already at level 9, in which
                // case it shows notice mode 5.
                upgradeMode = (byte)(SlotData.upgrades[currentSlot][upgradeRow] < 9 ? 4 : 5);
                break;
              }
              case 2: {
                upgradeMode = 0;
                break;
              }
              case 4: {
                // Pays upgradeCost for the current level, raises the skill by one and marks the
                // save dirty. Without enough gold it shows notice mode 8.
                if (CombatCalc.upgradeCost(SlotData.upgrades[currentSlot][upgradeRow]) <= gold) {
                  gold -= CombatCalc.upgradeCost(SlotData.upgrades[currentSlot][upgradeRow]);
                  SlotData.upgrades[currentSlot][upgradeRow]++;
                  refreshStats(upgradeRow);
                  upgradeMode = 6;
                  saveDirty = true;
                  break;
                }
                upgradeMode = 8;
                break;
              }
              case 5:
              case 6:
              case 7: {
                upgradeMode = 1;
                break;
              }
              case 8: {
                upgradeMode = 1;
              }
            }
            break;
          }
          case 8: {
            if (upgradeMode == 0) {
              if (upgradeRow < 2) {
                ++upgradeRow;
                refreshStats(upgradeRow);
              }
              break;
            }
            if (upgradeMode < 2) {
              ++upgradeMode;
            }
            break;
          }
          case 11: {
            if (upgradeMode == 0) {
              // Leaving the row list returns to play (reapplying the hero's stats to the actor) or
              // to the hub, and frees the hero's upgrade image.
              nextState = inGame ? -7 : -14;
              if (inGame) {
                CombatCalc.applyStats(gameSession.world.actors[gameSession.world.playerIndex]);
              }
              ImageBank.release(upgradeBgId);
              upgradeBgId = -1;
              ImageBank.flush();
              break;
            }
            // Back from modes 4-7 returns to the action list; from any other mode it returns to
            // the row list.
            if (upgradeMode != 4 && upgradeMode != 5 && upgradeMode != 6 && upgradeMode != 7) {
              upgradeMode = 0;
              break;
            }
            upgradeMode = 1;
          }
        }
        break;
      }
      case -8: {
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 5:
          case 10: {
            switch (confirmAction) {
              case 0: {
                resetSlot(true);
                enterStage(7);
                break;
              }
              case 1: {
                running = false;
                mainApp.destroyApp(true);
                break;
              }
              case 2:
              case 4: {
                // During the tutorial, leaving the game skips saving and always goes to the title
                // menu.
                if (storyStep > -1) {
                  gameSession.dispose();
                  menuCursor = 0;
                  inGame = false;
                  nextState = -6;
                  break;
                }
                recordStore.save(2, buildSaveData());
                slotUnlocked[currentSlot] = true;
                settingsData[2] = 0;
                int flagMask = 1;
                for (int slotLoop = 0; slotLoop < slotUnlocked.length; ++slotLoop, flagMask <<= 1) {
                  if (slotUnlocked[slotLoop]) {
                    settingsData[2] += flagMask;
                  }
                }
                recordStore.save(1, settingsData);
                saveDirty = false;
                showMessage("\u4fdd\u5b58\u6210\u529f");
                gameSession.dispose();
                menuCursor = 0;
                inGame = false;
                // Action 2 goes to the title menu and action 4 to the hub, after the same save
                // sequence as enterHub.
                nextState = confirmAction == 2 ? -6 : -14;
              }
            }
            break;
          }
          case 11: {
            switch (confirmAction) {
              case 0: {
                nextState = -13;
                break;
              }
              case 1:
              case 2:
              case 4: {
                nextState = -6;
              }
            }
          }
        }
        break;
      }
      case -7: {
        // Gameplay receives at most one press and all queued releases per frame, presses first.
        if (pendingKey > -1) {
          gameSession.keyPressed(pendingKey);
        }
        while (keyQueueIndex < keyQueueSize) {
          gameSession.keyReleased(keyQueue[keyQueueIndex++]);
        }
        break;
      }
      case -6: {
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 2: {
            if (inGame) {
              --menuCursor;
              if (menuCursor < 0) {
                menuCursor = (byte)(menuOptionCount - 1);
              }
            }
            break;
          }
          case 4: {
            if (!inGame) {
              --menuCursor;
              if (menuCursor < 0) {
                menuCursor = (byte)(menuOptionCount - 1);
              }
              menuCooldown[0] = 5;
            }
            break;
          }
          case 5:
          case 10: {
            // In a game, the option code under the cursor decides the target. Codes 2 and 3 open
            // the volume and text screens, and 4 and 5 open the confirm screen with actions 2 and
            // 4.
            if (inGame) {
              switch (menuOptions[menuCursor]) {
                case 0: {
                  nextState = -7;
                  break;
                }
                case 1: {
                  nextState = -31;
                  break;
                }
                case 2: {
                  nextState = 2;
                  break;
                }
                case 3: {
                  nextState = 1;
                  break;
                }
                case 4: {
                  confirmAction = 2;
                  nextState = -8;
                  break;
                }
                case 5: {
                  confirmAction = 4;
                  nextState = -8;
                }
              }
              break;
            }
            switch (menuOptions[menuCursor]) {
              case 0: {
                nextState = -13;
                break;
              }
              case 2: {
                scoreboard.showRankPage();
                nextState = -6;
                break;
              }
              case 3: {
                nextState = 2;
                break;
              }
              case 4: {
                nextState = 1;
                break;
              }
              case 5: {
                nextState = 4;
                break;
              }
              case 6: {
                confirmAction = 1;
                nextState = -8;
                break;
              }
              case 7: {
                scoreboard.showDescription();
                nextState = -6;
                break;
              }
              case 8: {
                nextState = -6;
                break;
              }
              case 9: {
                nextState = -6;
              }
            }
            break;
          }
          case 6: {
            if (!inGame) {
              ++menuCursor;
              if (menuCursor > menuOptionCount - 1) {
                menuCursor = 0;
              }
              menuCooldown[1] = 5;
            }
            break;
          }
          case 8: {
            if (inGame) {
              ++menuCursor;
              if (menuCursor > menuOptionCount - 1) {
                menuCursor = 0;
              }
            }
            break;
          }
          case 11: {
            if (inGame) {
              nextState = -7;
            }
          }
        }
        break;
      }
      case -5: {
        if (pendingKey > -1) {
          nextState = -6;
        }
        break;
      }
      case -3: {
        if (pendingKey <= -1) break;
        // The sound question ignores keys while splashTimer is non-zero. Confirm keys choose sound
        // on, and key 11 chooses sound off.
        if (splashTimer != 0) break;
        switch (pendingKey) {
          case 5:
          case 10: {
            soundEnabled = true;
            nextState = -4;
            break;
          }
          case 11: {
            soundEnabled = false;
            nextState = -4;
          }
        }
        break;
      }
      case -2: {
        // Only accepts a key when splashTimer is 0, which lets a press skip straight to the sound
        // question.
        if (pendingKey > -1 && splashTimer == 0) {
          nextState = -3;
        }
        break;
      }
      case 1: {
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 4: {
            if (textScroller.pageCount() > 1 && --textPage < 0) {
              textPage = textScroller.pageCount() - 1;
            }
            break;
          }
          case 6: {
            if (textScroller.pageCount() > 1 && ++textPage > textScroller.pageCount() - 1) {
              textPage = 0;
            }
            break;
          }
          case 11: {
            nextState = -6;
          }
        }
        break;
      }
      case 2: {
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 4: {
            // Volume moves in steps of 2 and is clamped to 0..10, applied to the player at once so
            // it can be heard.
            if ((volume -= 2) <= 0) {
              volume = 0;
            }
            soundPlayer.setVolume(volume);
            break;
          }
          case 6: {
            if ((volume += 2) >= 10) {
              volume = 10;
            }
            soundPlayer.setVolume(volume);
            break;
          }
          case 10: {
            // Confirming with volume 0 also turns sound off and stops any playing track, then
            // stores the volume in settings byte 0.
            if (volume > 0) {
              soundEnabled = true;
            } else {
              soundEnabled = false;
              if (musicState == 1) {
                musicState = 2;
                soundPlayer.stopPlaying();
              }
            }
            settingsData[0] = volume;
            recordStore.save(1, settingsData);
            nextState = -6;
          }
        }
        break;
      }
      case 4: {
        if (pendingKey <= -1) break;
        switch (pendingKey) {
          case 4: {
            if (textScroller.pageCount() > 1 && --textPage < 0) {
              textPage = textScroller.pageCount() - 1;
            }
            break;
          }
          case 6: {
            if (textScroller.pageCount() > 1 && ++textPage > textScroller.pageCount() - 1) {
              textPage = 0;
            }
            break;
          }
          case 11: {
            nextState = -6;
          }
        }
        break;
      }
    }
    // Keys not consumed by the current state are discarded, so input never carries over into the
    // next frame or state.
    keyQueueSize = 0;
    pendingKey = -1;
    // Release the resources of the state being left
    if (nextState != currentState) {
      switch (currentState) {
        case -15: {
          ImageBank.release(mapBgId);
          mapBgId = -1;
          ImageBank.release(stageMarkId);
          stageMarkId = -1;
          ImageBank.release(stageIconId);
          stageIconId = -1;
          ImageBank.release(starImageId);
          starImageId = -1;
          ImageBank.flush();
          break;
        }
        case -14: {
          ImageBank.release(hubBgId);
          hubBgId = -1;
          ImageBank.release(hubItemId);
          hubItemId = -1;
          ImageBank.release(hubCursorId);
          hubCursorId = -1;
          ImageBank.release(shopImageId);
          shopImageId = -1;
          ImageBank.flush();
          break;
        }
        case -13: {
          ImageBank.release(avatarImageId);
          avatarImageId = -1;
          ImageBank.release(avatarFrameId);
          avatarFrameId = -1;
          ImageBank.flush();
          break;
        }
        case -5: {
          ImageBank.release(titleBg2Id);
          titleBg2Id = -1;
          ImageBank.flush();
          break;
        }
        // Leaving the sound prompt is when settings are loaded, so the player's answer already
        // sits in soundEnabled.
        case -3: {
          loadSettings();
          break;
        }
        case -2: {
          ImageBank.release(titleBgId);
          titleBgId = -1;
          ImageBank.flush();
          break;
        }
      }
    }
    // Runs every frame in which the game is requested and already running, including the frame it
    // resumes from a menu.
    if (nextState == -7 && inGame) {
      gameSession.resume();
    }
    // Prepare the state being entered
    if (nextState != currentState) {
      // Leaving gameplay turns off GameSession input.
      if (currentState == -7) {
        GameSession.inputEnabled = false;
      }
      switch (nextState) {
        case -32: {
          reviveSelection = 0;
          break;
        }
        case -31: {
          shopNotice = -1;
          break;
        }
        case -15: {
          popupSelection = -1;
          // The map opens on the furthest reached stage, at most 6, with the popup closed.
          selectedStage = stageProgress[currentSlot];
          if (selectedStage > 6) {
            selectedStage = 6;
          }
          mapBgId = ImageBank.load("xuanguan1");
          stageMarkId = ImageBank.load("xuanguan2");
          stageIconId = ImageBank.load("xuanguan3");
          starImageId = ImageBank.load("xunlian5");
          imageLoader.loadRequested();
          break;
        }
        case -14: {
          enterHub();
          break;
        }
        case -13: {
          // Entering hero selection reloads the saved record, if one exists, so edits made without
          // saving are replaced by stored progress.
          byte[] buffer2 = recordStore.load(2);
          if (buffer2 != null) {
            ResourceCache.reset();
            applySaveData(buffer2);
          }
          confirmState = 0;
          avatarImageId = ImageBank.load("xuanren1");
          avatarFrameId = ImageBank.load("xuanren2");
          imageLoader.loadRequested();
          GameSession.setHint(Strings.heroIntro[currentSlot][0] + level[currentSlot] + Strings.heroIntro[currentSlot][1], 128);
          break;
        }
        case -12: {
          upgradeRow = 0;
          upgradeBgId = ImageBank.load("IU28_" + currentSlot);
          imageLoader.loadRequested();
          refreshStats(upgradeRow);
          break;
        }
        case -9: {
          splashTimer = 20;
          break;
        }
        case -8: {
          textScroller.setSize(270, 140);
          textScroller.setText(Strings.confirmTexts[confirmAction]);
          textScroller.setDefaultColor(2677654);
          break;
        }
        case -7: {
          if (!inGame) {
            Tables.transitionTime = 60;
            ImageBank.release(titleBgId);
            titleBgId = -1;
            ImageBank.release(jlImageId);
            jlImageId = -1;
            ImageBank.flush();
            // A fresh GameSession replaces any previous one only when play starts from outside a
            // game; in-game menus keep the session and only resume it.
            if (gameSession != null) {
              gameSession.dispose();
              gameSession = null;
            }
            (gameSession = new GameSession(this)).init();
            gameSession.resume();
            inGame = true;
          }
          break;
        }
        case -6: {
          if (inGame) {
            menuCursor = 0;
            menuOptions = new byte[Strings.gameMenuItems.length];
            menuOptionCount = 0;
            menuOptions[menuOptionCount++] = 0;
            menuOptions[menuOptionCount++] = 1;
            menuOptions[menuOptionCount++] = 2;
            menuOptions[menuOptionCount++] = 3;
            // In-game menu codes are 0, 1, 2, 3, then 5 unless mapId is 7, then 4. Example: on map
            // 7 the list is 0, 1, 2, 3, 4.
            if (GameSession.mapId != 7) {
              menuOptions[menuOptionCount++] = 5;
            }
            menuOptions[menuOptionCount++] = 4;
            break;
          }
          if (soundPlayer.loadTrack(1, 0)) {
            musicState = 2;
          }
          if (titleBgId == -1) {
            titleBgId = ImageBank.load("title_bg");
          }
          jlImageId = ImageBank.load("jl_kjcd");
          imageLoader.loadRequested();
          menuOptions = new byte[Strings.titleMenuItems.length];
          menuOptionCount = 0;
          menuOptions[menuOptionCount++] = 0;
          menuOptions[menuOptionCount++] = 2;
          menuOptions[menuOptionCount++] = 3;
          menuOptions[menuOptionCount++] = 4;
          menuOptions[menuOptionCount++] = 5;
          // Title menu codes are 0, 2, 3, 4, 5, then 7 when the scoreboard is configured, then 6
          // last.
          if (scoreboard.isConfigured()) {
            menuOptions[menuOptionCount++] = 7;
          }
          menuOptions[menuOptionCount++] = 6;
          break;
        }
        case -5: {
          splashTimer = 0;
          break;
        }
        case -4: {
          // Requests the shared UI images. The update step of state -4 then preloads one resource
          // per frame, and each frame advances the bar.
          loadBarMax = ImageBank.resourceCount + 13;
          loadIndex = 0;
          uiBackgroundId = ImageBank.load("ui99");
          uiFrameId = ImageBank.load("UI102");
          titleBgId = ImageBank.load("title_bg");
          titleBg2Id = ImageBank.load("title_bg2");
          msgBoxBgId = ImageBank.load("IU22");
          arrowImageId = ImageBank.load("IU25");
          buttonImageId = ImageBank.load("IU17");
          rowBgImageId = ImageBank.load("IU18");
          listBgImageId = ImageBank.load("IU20");
          rowCursorId = ImageBank.load("IU23");
          ImageBank.load("IU24");
          numberImageId = ImageBank.load("Number07");
          break;
        }
        case -3: {
          splashTimer = 0;
          // Sound defaults to on until the player answers the prompt.
          soundEnabled = true;
          break;
        }
        case -2: {
          splashTimer = 0;
          titleBgId = -1;
          break;
        }
        case 1: {
          textScroller.setSize(270, 140);
          textScroller.setText("\u539f\u672c\u4e2a\u6027\u622a\u7136\u4e0d\u540c\u7684\u4e09\u4f4d\u9752\u5e74\u6210\u4e3a\u4e86\u65b0\u4e00\u4ee3\u7684\u94e0\u7532\u52c7\u58eb\uff0c\u6700\u7ec8\u5211\u5929\u5c0f\u961f\u80fd\u5426\u5c06\u8def\u6cd5\u4e0e\u4ed6\u7684\u5e7d\u51a5\u90e8\u961f\u51fb\u9000\uff0c\u5730\u7403\u7684\u5b58\u4ea1\u4fbf\u6258\u4ed8\u4e8e\u8fd9\u4e09\u4f4d\u70ed\u8840\u9752\u5e74\u8eab\u4e0a\uff01\u3002%n%%n%\u53f3\u8f6f\u952e\u8fdb\u5165\u4e3b\u83dc\u5355%n%\u5de6\u8f6f\u952e\u8fdb\u5165\u4eba\u7269\u72b6\u6001%n%2,4,6,8\u952e\u63a7\u5236\u89d2\u8272\u79fb\u52a8\u65b9\u5411%n%1\u952e\uff1a\u666e\u901a\u6280\u80fd%n%7\u952e\uff1a\u53ec\u5524\u7ec8\u6781\u94e0\u7532");
          textScroller.setDefaultColor(16777215);
          textPage = 0;
          break;
        }
        case 2: {
          aboutState = 0;
          break;
        }
        case 4: {
          textScroller.setSize(270, 140);
          textScroller.setText("\u94e0\u7532\u52c7\u58eb2\u5211\u5929%n%\u7248\u672c\u53f7 1.0 %n%\u5185\u5bb9\u63d0\u4f9b:%n%\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4%n%www.studio.example %n%\u5ba2\u670d\u90ae\u7bb1\uff1a%n%service@studio.example%n%\u5ba2\u670d\u7535\u8bdd\uff1a%n%000-00000000%n%");
          textScroller.setDefaultColor(16777215);
          textPage = 0;
          break;
        }
      }
      previousState = currentState;
      currentState = nextState;
    }
    // Keeps the frame counter bounded. 252000 is a multiple of 6, 8, 10 and 12, the periods the
    // blinking effects use.
    if (frameCounter < 252000) {
      ++frameCounter;
    } else {
      frameCounter = 0;
    }
    switch (currentState) {
      case -32: {
        setMusicState((byte)1);
        break;
      }
      case -31: {
        setMusicState((byte)1);
        break;
      }
      case -15: {
        setMusicState((byte)1);
        break;
      }
      case -14: {
        setMusicState((byte)1);
        switch (slideMenuIndex) {
          case 4: {
            // Slide the menu in
            if (slideX < 16) {
              // Slides in 16 pixels per frame. On reaching x = 16 it selects backSlot, which ends
              // the animation.
              slideX += 16;
              if (slideX >= 16) {
                slideX = 16;
                slideMenuIndex = backSlot;
              }
            }
            break;
          }
          case 5: {
            // Slide the menu out
            if (slideX > -ImageBank.images[hubItemId].getWidth()) {
              slideX -= 16;
              if (slideX <= -ImageBank.images[hubItemId].getWidth()) {
                slideX = (short)-ImageBank.images[hubItemId].getWidth();
                slideMenuIndex = 6;
              }
            }
            break;
          }
          case 6:
          case 8: {
            // Open the text panel
            if (slideReveal < 6) {
              ++slideReveal;
              if (slideReveal == 6) {
                if (slideMenuIndex == 6) {
                  slideMenuIndex = 7;
                } else {
                  slideMenuIndex = 9;
                }
              }
            }
            break;
          }
        }
        break;
      }
      case -13: {
        setMusicState((byte)1);
        break;
      }
      case -12: {
        setMusicState((byte)1);
        break;
      }
      case -9: {
        // Counts down from the 20 set on entry. At 0 it disposes the session, frees all images and
        // stops the loop, which makes run() destroy the application.
        if (splashTimer > 0 && --splashTimer == 0) {
          if (gameSession != null) {
            gameSession.dispose();
          }
          gameSession = null;
          ImageBank.releaseAll();
          running = false;
        }
        break;
      }
      case -8: {
        setMusicState((byte)1);
        break;
      }
      case -7: {
        gameSession.update();
        break;
      }
      case -6: {
        updateTimers();
        break;
      }
      case -5: {
        setMusicState((byte)1);
        break;
      }
      case -4: {
        // Preloads resources 0 through resourceCount, one per frame, then creates the GameSession
        // and moves to the title screen.
        if (loadIndex <= ImageBank.resourceCount) {
          imageLoader.preload(loadIndex);
          ++loadIndex;
          break;
        }
        gameSession = new GameSession(this);
        nextState = -5;
        break;
      }
      case -3: {
        if (splashTimer > 0) {
          --splashTimer;
        }
        break;
      }
      case -2: {
        // Show the next logo every 30 frames
        if (splashTimer % 30 == 0) {
          if (titleBgId > -1) {
            ImageBank.release(titleBgId);
            titleBgId = -1;
            ImageBank.flush();
          }
          // Every 30 frames it frees the previous logo and loads "logo1", "logo2" and so on at
          // once. The first name that loads no image ends the sequence and moves to the sound
          // question.
          titleBgId = ImageBank.load("logo" + (splashTimer / 30 + 1));
          imageLoader.loadNow(titleBgId);
          if (ImageBank.images[titleBgId] == null) {
            nextState = -3;
          }
        }
        ++splashTimer;
        break;
      }
      case 1: {
        setMusicState((byte)1);
        break;
      }
      case 2: {
        setMusicState((byte)1);
        break;
      }
      case 4: {
        setMusicState((byte)1);
        break;
      }
    }
    graphics.setClip(0, 0, 320, 240);
    graphics.setFont(canvasFont);
    switch (currentState) {
      case -32: {
        drawReviveMenu(graphics);
        break;
      }
      case -31: {
        drawShop(graphics);
        break;
      }
      case -15: {
        drawStageSelect(graphics);
        break;
      }
      case -14: {
        drawSlideMenu(graphics);
        break;
      }
      case -13: {
        drawCharacterSelect(graphics);
        break;
      }
      case -12: {
        drawUpgradeDetail(graphics);
        break;
      }
      case -8: {
        drawBackground(graphics);
        textScroller.draw(graphics, 25, 57, 17, 0, true);
        drawSideDecor(graphics, 0, 320, 240, (byte)1);
        drawSideDecor(graphics, 0, 320, 240, (byte)2);
        break;
      }
      case -7: {
        gameSession.draw(graphics);
        break;
      }
      case -6: {
        drawMainMenu(graphics);
        break;
      }
      case -5: {
        graphics.drawImage(ImageBank.images[titleBgId], 0, 0, 20);
        graphics.drawImage(ImageBank.images[titleBg2Id], 160, 236, 33);
        // The press-key prompt blinks, drawn during four of every eight frames.
        if (splashTimer == 0 && frameCounter % 8 / 4 == 0) {
          Draw.drawOutlined(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 232, 33, 16711680, 16777215);
        }
        break;
      }
      case -4: {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setFont(canvasFont);
        // Progress is loadIndex out of loadBarMax, drawn as a 252×5 bar.
        Draw.drawProgressBar(graphics, 34, 113, 252, 5, 0, 16777215, 16777215, loadIndex, loadBarMax);
        break;
      }
      case -3: {
        graphics.setFont(canvasFont);
        if (splashTimer > 0) {
          // A non-zero splashTimer shows a fade instead of the question.
          Draw.drawFade(graphics, 0, 0, 320, 240, 0, splashTimer);
          break;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.drawString("\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f", 160, 112, 33);
        drawSideDecor(graphics, 0, 320, 240, (byte)1);
        drawSideDecor(graphics, 0, 320, 240, (byte)2);
        break;
      }
      case -2: {
        if (ImageBank.images[titleBgId] != null) {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, 320, 240);
          // Centres the logo on a white screen; the subtraction binds before >> 1. Example: a
          // 200-pixel-wide logo is drawn at x = 60.
          graphics.drawImage(ImageBank.images[titleBgId], 320 - ImageBank.images[titleBgId].getWidth() >> 1, 240 - ImageBank.images[titleBgId].getHeight() >> 1, 20);
        }
        break;
      }
      case 1: {
        drawBackground(graphics);
        drawTitle(graphics, Strings.titleMenuItems[4], false);
        graphics.setClip(0, 0, 320, 240);
        textScroller.draw(graphics, 25, 56, 17, textPage, true);
        if (textScroller.pageCount() > 1) {
          // Shows the current page and page count with the number strip. Between them the clip
          // exposes a 7-pixel slice starting 77 pixels into the strip, and the two arrows pulse by
          // up to 2 pixels over a six-frame cycle.
          Draw.drawNumber(graphics, numberImageId, textPage + 1, 150, 229, ImageBank.images[numberImageId].getWidth() / 12, 0, 0, 20);
          // The strip is drawn at x 79, so the clip at x 156 shows the strip's columns 77-83.
          graphics.setClip(156, 229, 7, 10);
          graphics.drawImage(ImageBank.images[numberImageId], 79, 229, 20);
          Draw.drawNumber(graphics, numberImageId, textScroller.pageCount(), 164, 229, ImageBank.images[numberImageId].getWidth() / 12, 0, 0, 20);
          graphics.setClip(0, 0, 320, 240);
          Draw.drawArrow(graphics, frameCounter % 6 / 2 + 190, 233, frameCounter % 6 / 2 + 183, 229, 8, 2873494, 2128488);
          Draw.drawArrow(graphics, 130 - frameCounter % 6 / 2, 233, 137 - frameCounter % 6 / 2, 229, 8, 2873494, 2128488);
        }
        drawSideDecor(graphics, 0, 320, 240, (byte)2);
        break;
      }
      case 2: {
        drawBackground(graphics);
        drawTitle(graphics, Strings.titleMenuItems[3], false);
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.drawString("\u97f3\u91cf", 85, 110 - font.getHeight() / 2, 17);
        // Volume is stored as 0-10 and shown multiplied by 10.
        graphics.drawString(String.valueOf(volume * 10), 220, 110 - font.getHeight() / 2, 17);
        Draw.drawArrow(graphics, 187 - frameCounter % 6 / 2, 110, 195 - frameCounter % 6 / 2, 103, 14, 5645056, 16777215);
        Draw.drawArrow(graphics, frameCounter % 6 / 2 + 253, 110, frameCounter % 6 / 2 + 245, 103, 14, 5645056, 16777215);
        graphics.drawRoundRect(40, 110 - font.getHeight() / 2 - 5, 240, font.getHeight() + 10, 20, 20);
        drawSideDecor(graphics, 0, 320, 240, (byte)1);
        break;
      }
      case 4: {
        drawBackground(graphics);
        drawTitle(graphics, Strings.titleMenuItems[5], false);
        graphics.setClip(0, 0, 320, 240);
        textScroller.draw(graphics, 25, 56, 17, textPage, true);
        if (textScroller.pageCount() > 1) {
          Draw.drawNumber(graphics, numberImageId, textPage + 1, 150, 229, ImageBank.images[numberImageId].getWidth() / 12, 0, 0, 20);
          graphics.setClip(156, 229, 7, 10);
          graphics.drawImage(ImageBank.images[numberImageId], 79, 229, 20);
          Draw.drawNumber(graphics, numberImageId, textScroller.pageCount(), 164, 229, ImageBank.images[numberImageId].getWidth() / 12, 0, 0, 20);
          graphics.setClip(0, 0, 320, 240);
          Draw.drawArrow(graphics, frameCounter % 6 / 2 + 190, 233, frameCounter % 6 / 2 + 183, 229, 8, 2873494, 2128488);
          Draw.drawArrow(graphics, 130 - frameCounter % 6 / 2, 233, 137 - frameCounter % 6 / 2, 229, 8, 2873494, 2128488);
        }
        drawSideDecor(graphics, 0, 320, 240, (byte)2);
        break;
      }
    }
    drawMessages(graphics);
    // Drawn last so the tutorial hints sit above the screen content and messages.
    if (storyStep == 16 || storyStep == 19) {
      drawStoryHint(graphics);
    }
  }

  @Override
  public final void keyPressed(int gameAction) {
    // While the pause prompt is up, only key 10 is acted on: it clears the prompt and is not
    // passed on as a press.
    if (pauseOverlay == 1) {
      if (KeyMapper.translate(gameAction) == 10) {
        pauseOverlay = 0;
      }
      return;
    }
    pendingKey = KeyMapper.translate(gameAction);
  }

  @Override
  public final void keyReleased(int gameAction) {
    // Records at most eight releases per frame; later ones are dropped until paint empties the
    // queue.
    if (keyQueueSize < 8) {
      keyQueue[keyQueueSize++] = KeyMapper.translate(gameAction);
    }
  }

  /**
   * Main loop: repaints about every 52 ms until the game stops.
   */
  @Override
  public final void run() {
    while (running) {
      // currentTime doubles as the frame start used by the pause and resume timing.
      currentTime = frameStartTime = System.currentTimeMillis();
      if (!paused) {
        repaint();
        serviceRepaints();
      }
      if (!unlimitedFps) {
        // Busy-waits with yields until 52 ms have passed since the frame began, and then sleeps
        // another 10 ms, so a capped frame takes at least about 62 ms.
        while (System.currentTimeMillis() - frameStartTime < 52L) {
          Thread.yield();
        }
      }
      try {
        // The fixed sleep also runs while paused, so the loop keeps cycling without repainting.
        Thread.sleep(10L);
      }
      catch (Exception ex) {
      }
    }
    // Reached once running turns false, either from the exit countdown or from the exit
    // confirmation, which has already called destroyApp.
    mainApp.destroyApp(true);
  }
}
