/*
 * Runs the menu side of the game on a full-screen canvas. setState resets input, loads the images
 * for the chosen screen and builds its menu list or texts. run then loops tick, repaint and a 30
 * ms sleep until running goes false, and finally releases its images and texts. Key presses reach
 * the handlers only while running and ready are both set. Handlers either change fields that the
 * next tick reads (selection, held directions, slide mode) or leave the screen through requestMode
 * and switchState, which hand a mode or state to the MIDlet and stop the loop.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu canvas of the Sniper MIDlet.
 * Draws the menus, briefing, results, credits and cutscene screens and
 * handles their key input; runs its own update and repaint loop.
 */
public class SniperGameCanvas extends Canvas implements Runnable {
  private static final long MENU_ANIM_TIME = 1000L;
  private static final long BLINK_TIME = 1000L;
  /**
   * These match the values messageMode takes on menu screens. 0 means the items are sliding in, 1
   * means they rest with the cursor shown, and 2 means they slide out after a selection before the
   * pending target is applied.
   */
  private static final int ANIM_IN = 0;
  private static final int ANIM_IDLE = 1;
  private static final int ANIM_OUT = 2;
  public static final int DEFAULT_INDEX = 0;

  private static final int CEMETERY_X = 0;

  private static final int GAME_OVER_TEXT = 29;
  private static final int TYPING_SPEED = 20;
  private static final int TEXT_MARGIN = 5;

  private static final int FLAG_X = 73;
  private static final int CENTER_X = 87;
  private static final short BAR_HEIGHT = 30;
  private static final short TOP_BAR_Y = 0;
  private static final short BOTTOM_BAR_Y = 175;
  public static final int textKeyBack = 48;
  public static final int textKeyHelp = 49;
  public static final int keyCodeBack = 68;
  public static final int keyCodeFire = 16;
  public static final int keyCodeHelp = 78;
  public static final int keyCodeSelect = 84;
  public static final int keyCodeUp = 36;
  public static final int keyCodeDown = 123;
  public static final int keyCodeLeft = 67;
  public static final int keyCodeRight = 26;
  private static final int AMMO_BAR_X = 90;
  private static final int AMMO_BAR_Y = 167;
  private static final int AMMO_BAR_SEGMENTS = 10;
  private static final int AMMO_BAR_SEGMENT_WIDTH = 4;
  private static final int AMMO_BAR_HEIGHT = 12;
  private static final int AMMO_BAR_GAP = 3;
  private static final int COLOR_GREEN = -16711936;
  private static final int COLOR_YELLOW = -256;
  private static final int COLOR_RED = -65536;
  private static final byte LETTER_COLUMNS = 8;
  private static final byte MAX_CODE_LENGTH = 10;
  private static final byte CURSOR_OFFSET = 10;
  private static final byte MENU_ITEM_INDENT = 5;
  private static final byte MENU_ITEM_SPACING = 10;
  /**
   * checkCheat compares the typed code against these entries by index: 0 sets the ammo flag, 1 god
   * mode, 2 the bullet flag and 3 all three. All four fit within the 10-letter cap of
   * applyCodeInput. At the end of the ending cutscene, the entry at selectedCode is shown on
   * screen.
   */
  private static final String[] CHEAT_CODES = { "AMMO", "GODMODE", "BULLETX",
      "GIVEMEALL" };
  private static final int COLOR_GREY = -8421505;
  private static final int MAP_REVEAL_TIME = 2000;
  private static final int FRAME_BLINK_TIME = 1000;
  private static final int SKIP_Y = 183;
  private static final int SKIP_X = 6;
  private static final int SKIP_RIGHT_X = 160;
  private static final byte BRIEFING_BLINK_FRAME = 0;
  private static final byte BRIEFING_OPEN_FRAME = 1;
  private static final byte BRIEFING_BLINK_MAP = 2;
  private static final byte BRIEFING_OPEN_MAP = 3;
  private static final byte BRIEFING_READY = 4;
  private static final int COP_X = 9;
  private static final int COP_Y = 8;
  /**
   * Each panel array is {x, y, width, height} for fillRect. Together the five rectangles form the
   * grey panel that the briefing, records and stage select screens draw at the top. The ending
   * cutscene draws the same rectangles 30 pixels lower.
   */
  public static final int[] PANEL_RECT = { 6, 5, 164, 64 };
  public static final int[] PANEL_LEFT = { 3, 2, 2, 69 };
  public static final int[] PANEL_TOP = { 5, 2, 166, 1 };
  public static final int[] PANEL_RIGHT = { 171, 2, 2, 69 };
  public static final int[] PANEL_BOTTOM = { 5, 70, 166, 1 };
  /**
   * This is {x, y, width, height} of the box that startMessage types briefing lines into. The
   * ending's first caption reuses the same box 30 pixels lower.
   */
  private static final int[] TEXT_AREA = { 62, 10, 103, 57 };
  /**
   * This is {x, y, width, height} for the panel's opening animation. updateBriefing moves the
   * frame corner from (3, 2) to (169, 71), and drawPanelRects clips to that corner plus 8, so the
   * panel grows from its top-left.
   */
  private static final int[] FRAME_AREA = { 3, 2, 166, 69 };
  private static final int MAP_X = 3;
  private static final int MAP_Y = 74;
  /**
   * This is {x, y, width, height} for the map reveal. In phase 3, updateBriefing moves the map
   * corner from (3, 74) towards (168, 268), and drawMapPanel clips the map image to that corner
   * plus 8.
   */
  private static final int[] MAP_AREA = { 3, 74, 165, 194 };
  /**
   * These are the screen ids that setState switches on. Handlers pass them to switchState as raw
   * numbers. For example, (short) 0 is STATE_MAIN_MENU, 21 STATE_EXTRAS, 16 STATE_PLAY_MENU, 13
   * STATE_CONTINUE_MENU, 12 STATE_SOUND_PROMPT, 9 STATE_CREDITS, 6 STATE_BRIEFING and -1
   * STATE_SPLASH.
   */
  public static final short STATE_NONE = -2;
  public static final short STATE_SPLASH = -1;
  public static final short STATE_MAIN_MENU = 0;
  public static final short STATE_OPTIONS = 1;
  public static final short STATE_RECORDS = 2;
  public static final short STATE_CODE_PAD = 3;
  public static final short STATE_HELP = 4;
  public static final short STATE_IDLE = 5;
  public static final short STATE_BRIEFING = 6;
  public static final short STATE_RESULTS = 7;
  public static final short STATE_RESERVED = 8;
  public static final short STATE_CREDITS = 9;
  public static final short STATE_SOUND = 10;
  public static final short STATE_LANGUAGE = 11;
  public static final short STATE_SOUND_PROMPT = 12;
  public static final short STATE_CONTINUE_MENU = 13;
  public static final short STATE_CONFIRM_NEW = 14;
  public static final short STATE_STAGE_SELECT = 15;
  public static final short STATE_PLAY_MENU = 16;
  public static final short STATE_GAME_OVER = 17;
  public static final short STATE_ENDING = 18;
  public static final short STATE_CHEATS = 19;
  public static final short STATE_LANGUAGE_OPTIONS = 20;
  public static final short STATE_EXTRAS = 21;
  /**
   * These are the modes handed to midlet.setMode through requestMode. onSelect can also store
   * SniperMIDlet.MODE_EXIT as the pending mode.
   */
  public static final byte MODE_FIRST = 0;
  public static final byte MODE_MENU = 0;
  public static final byte MODE_GAME = 1;
  public static final byte MODE_DEMO = 2;
  public static final byte MODE_LAST = 2;
  public static final short MAX_STAGE_INDEX = 9;
  public static final short STAGE_LIMIT = 9;
  public static final short MAX_VOLUME = 10;
  public static final short VOLUME_STEP = 1;
  /**
   * These are the values of cutsceneState. The ending runs -2 (fade in), -1 (flight), 0 (cop
   * caption), 1 (sniper caption), 2 (fade out) and 4 (code display), then the credits. Game over
   * runs -2, then 3 (cemetery scroll), then 2, then the main menu.
   */
  public static final byte CUTSCENE_FADE_IN = -2;
  public static final byte CUTSCENE_FLIGHT = -1;
  public static final byte CUTSCENE_COP = 0;
  public static final byte CUTSCENE_SNIPER = 1;
  public static final byte CUTSCENE_FADE_OUT = 2;
  public static final byte CUTSCENE_SCROLL = 3;
  public static final byte CUTSCENE_CODE = 4;
  public static final long CUTSCENE_STEP_TIME = 5000L;
  public static final int FRAME_DELAY = 30;
  public static final long SPLASH_TIME = 3000L;
  public static final long FADE_DELAY = 1500L;
  public static final long FADE_TIME = 5000L;
  public static final int MENU_X = 80;
  public static final int MENU_Y = 144;
  public static final int MENU_X_STEP = -5;
  public static final int MENU_Y_STEP = 10;
  public static final int MENU_ITEM_WIDTH = 75;
  public static final int CREDITS_HEIGHT = 500;
  public static final int ALPHABET_START = 65;
  public static final int CREDITS_START = 140;
  public static final int SCROLL_TIME = 6000;
  public static final int CEMETERY_START_Y = 30;
  public static final int CEMETERY_END_Y = -84;
  /**
   * These are three {x, y} waypoints for the helicopter's top-left corner. In cutscene state -1,
   * tick moves the helicopter from point 0 to 1 and then from 1 to 2, taking 5 seconds per leg.
   */
  public static final int[][] HELICOPTER_PATH = { new int[] { -67, 51 },
      new int[] { -9, 79 }, new int[] { 3, 135 } };
  public static final int BUILDINGS_X = 0;
  public static final int BUILDINGS_END_Y = 129;
  public static final int BUILDINGS_START_Y = 205;
  public static final int SUN_X = 65;
  public static final int SUN_Y = 115;
  public static final int SKY_COLOR = -3635934;
  public static final int CURSOR_MARGIN = 4;
  public static final int FLAG_COUNT = 5;
  public static final int DISTRICT_COUNT = 4;
  public static final int HELICOPTER_WIDTH = 132;
  public static final int HELICOPTER_HEIGHT = 108;
  public static final int CURSOR_SIZE = 8;
  public static final long IDLE_TIME = 5000L;
  /**
   * This is the owner that receives showMenu and setMode calls and provides soundManager.
   */
  private SniperMIDlet midlet;
  /**
   * run sets this to start the loop. requestMode, switchState and resetInput clear it. While it is
   * false, paint draws nothing and keyPressed ignores keys.
   */
  private boolean running;
  /**
   * This is false while setState rebuilds the screen and set at its end. paint and keyPressed skip
   * their work until then.
   */
  private boolean ready;
  /**
   * resetInput sets this on every state change. paint then blacks out the full screen once and
   * clears the flag.
   */
  private boolean clearScreenOnce;
  /**
   * A direction or select key sets this on the splash screen. tick then advances the intro without
   * waiting for the 3-second timeout.
   */
  private boolean skipRequested;
  /**
   * updateBlink uses these three fields to swing blinkCounter up from 0 to 10 and back.
   * drawMenuItems shifts the selected item right by that many pixels.
   */
  private boolean blinkOn = false;
  private boolean blinkDirection = true;
  private int blinkCounter = 0;
  /**
   * This is the volume bar level from 0 to 10. The sound manager receives this value times 10.
   */
  private int volumeLevel;
  /**
   * This is true on screens whose items slide in and out. setState then starts the slide-in, and
   * onSelect starts the slide-out before the target is applied.
   */
  private boolean timedState;
  private int messageMode;
  private long messageStart;
  /**
   * This is the elapsed fraction of the current one-second slide. tick computes it and
   * drawMenuItems feeds it to lerpInt.
   */
  private float messageProgress;
  /**
   * onSelect stores the target here on timed screens. tick applies it once the slide-out has run
   * for more than a second.
   */
  private short pendingMenuState;
  private short pendingMode;
  private String stageTextTop;
  private String stageTextBody;
  /**
   * This is the index into CHEAT_CODES that the last ending screen displays. tick picks it with
   * MathUtils.randomInt(0, 2).
   */
  private int selectedCode;
  /**
   * This selects the sub-screen of the splash sequence, from 0 to 2. updateIntro advances it, and
   * drawCurrentState and updateFadeOut both switch on it.
   */
  private byte introStep;
  private int blinkTick = 0;
  /**
   * Each district drawing call toggles this. The highlighted district is drawn only when it is 0,
   * so that district flashes at half the frame rate.
   */
  private int districtBlinkPhase = 0;
  private Vector menuItems;
  private Vector menuValues;
  private short currentState;
  /**
   * This is the number of selectable entries. On records, stage select and the language screens it
   * counts districts or flags, not menuItems entries, so those lists stay empty there.
   */
  private short menuCount;
  private short selectedIndex;
  /**
   * This is when the current splash sub-screen started. updateFadeOut and the 3-second advance are
   * measured from it.
   */
  private long introStart;
  /**
   * This is the time of the last key press or of entering the main menu. checkIdleTimeout compares
   * it against the 5-second demo timeout.
   */
  private long idleStart;
  private int logoX;
  private int logoY;
  private int backX;
  private int backY;
  private int acceptX;
  private int acceptY;
  private int titleX;
  private int titleY;
  private int titleW;
  private int titleH;
  private String stageMessage;
  /**
   * This is the briefing intro phase from 0 to 4. updateBriefing advances it on timers, and
   * drawBriefing adds one layer per phase.
   */
  private byte briefingPhase;
  /**
   * This flips every tick during phases 0 and 2. The blinking corner is drawn only on frames where
   * it is 0.
   */
  private int frameToggle;
  /**
   * This is the scanline parity that drawInterlaced uses. It flips on each call, so alternate
   * frames show alternate rows.
   */
  private int frameToggle2;
  private int frameCornerX;
  private int mapCornerX;
  private int frameCornerY;
  private int mapCornerY;
  /**
   * This is the start time of the current briefing phase. Each phase hand-over resets it.
   */
  private long animStart;
  private int messageIndex;
  /**
   * This is the briefing's world. It indexes ResourceLoader.BRIEFING_FIRST_LINE and
   * BRIEFING_LINE_COUNT, so it must lie within those arrays.
   */
  private int stageIndex;
  /**
   * This is the credits scroll position. scrollStep moves it down one per tick from 140 and holds
   * it at -360.
   */
  private int scrollOffset;
  /**
   * This is the frame of gradeSprite drawn on the results screen, where 0 is the best grade and 4
   * the lowest.
   */
  private int gradeIndex;
  private int clipboardX;
  private int clipboardY;
  private int clipboardWidth;
  private int clipboardHeight;
  private String resultsText;
  private String resultsStats;
  private String titleText;
  /**
   * This is the keypad layout in cells and pixels, set by buildCodeGrid. applyCodeInput's cell
   * numbering depends on the 8-by-4 shape.
   */
  private int letterCols;
  private int letterRows;
  private int letterWidth;
  private int letterHeight;
  private int codeLeft;
  private int codeTop;
  /**
   * This is the pixel position of the cursor's centre on the keypad. Dividing by the cell size
   * relative to codeLeft and codeTop gives the cell under it.
   */
  private int cursorX;
  private int cursorY;
  private int codeRight;
  private int codeBottom;
  /**
   * applyCodeInput sets this when a confirm cell is selected. onSelect clears it again after
   * running checkCheat.
   */
  private boolean codeTyped;
  private String codeEntered;
  /**
   * checkCheat starts the feedback message, and drawCodeEntry hides it once more than a second has
   * passed since codeFeedbackStart.
   */
  private long codeFeedbackStart;
  private boolean codeFeedbackShow;
  private String codeFeedbackText;
  /**
   * These hold the ending flight state. planeX and planeY are the helicopter's position, and skyY
   * is the buildings' y. skyFrom and skyTo are the indexes of the current path leg, and skyFromY
   * and skyToY are the buildings' start and end y for that leg.
   */
  private int planeX;
  private int planeY;
  private int skyY;
  private long skyStart;
  private int skyFrom;
  private int skyTo;
  private int skyFromY;
  private int skyToY;
  /**
   * These hold the cutscene state value, the start time of that state, and the cemetery's y on the
   * game over screen.
   */
  private byte cutsceneState;
  private long cutsceneStart;
  private int cutsceneY;
  private Image menuImage;
  private Image logoImage;
  private Image skipImage;
  private Image cursorImage;
  private Image mapImage;
  private Image copImage;
  private Image clipboardImage;
  private Image cemeteryImage;
  private Image creditsImage;
  private Image backgroundImage;
  /**
   * This is the black overlay whose alpha createFadeOverlay sets. Fades rebuild it every tick with
   * a new alpha.
   */
  private Image fadeOverlay;
  private Image imgCodeGrid;
  private Image backIcon;
  private Image acceptIcon;
  private Image[] flagImages;
  private Image titleImage;
  private Image windowCornerImage;
  private Image gradesImage;
  private Image messageFrameImage;
  private Image sniperFaceImage;
  private Image helicopterImage;
  private Image buildingsImage;
  private Image bladesImage;
  private Image sunImage;
  private Image zedLogoImage;
  private Image spareImage;
  private Image districtLockedImage;
  private Image districtUnlockedImage;
  private SpriteAnimation gradeSprite;
  private SpriteAnimation bladeSprite;
  private SpriteAnimation lockedDistricts;
  private SpriteAnimation unlockedDistricts;
  /**
   * The press handlers set these and keyReleased clears them. On the code pad, tick moves the
   * cursor 2 pixels per tick for each held flag, so holding a key glides the cursor.
   */
  private boolean upHeld;
  private boolean downHeld;
  private boolean leftHeld;
  private boolean rightHeld;

  /**
   * Creates the canvas for the given MIDlet and switches to full-screen mode.
   *
   * @param midlet the parent context
   */
  public SniperGameCanvas(SniperMIDlet midlet) {
    this.midlet = midlet;
    // Enable full-screen mode if supported
    setFullScreenMode(true);
    // run sets this flag, so paint and key input stay inactive until the loop starts.
    running = false;
  }

  /**
   * Moves the cursor on the virtual alphabet keypad towards the right.
   */
  private final void moveCursorRight() {
    // The cursor moves 2 pixels per tick. The clamp keeps its centre 4 pixels inside the grid's
    // right edge, matching the 8-pixel cursor image drawn at cursorX - 4. With codeRight at 152,
    // the cursor stops at 148.
    cursorX += 2;
    if (cursorX + 4 >= codeRight) {
      cursorX = codeRight - 4;
    }
  }

  /**
   * Moves the cursor on the virtual alphabet keypad towards the left.
   */
  private final void moveCursorLeft() {
    // The clamp keeps the centre at least 4 pixels right of codeLeft. With codeLeft at 24, the
    // cursor stops at 28, which is still inside column 0.
    cursorX -= 2;
    if (cursorX - 4 <= codeLeft)
      cursorX = codeLeft + 4;
  }

  /**
   * Moves the cursor on the virtual alphabet keypad upwards.
   */
  private final void moveCursorUp() {
    // The cursor stops at codeTop + 4, which is 74 for a grid top of 70, so the cell row never
    // drops below 0.
    cursorY -= 2;
    if (cursorY - 4 <= codeTop)
      cursorY = codeTop + 4;
  }

  /**
   * Moves the cursor on the virtual alphabet keypad downwards.
   */
  private final void moveCursorDown() {
    // The cursor stops at codeBottom - 4, which is 130 for a grid bottom of 134, so the cell row
    // never exceeds 3.
    cursorY += 2;
    if (cursorY + 4 >= codeBottom)
      cursorY = codeBottom - 4;
  }

  /**
   * Updates the stage text for the selected stage on the records and stage
   * select screens.
   */
  private final void refreshStageText() {
    // Only the records and stage select screens keep per-stage text. Any other state leaves
    // stageTextBody untouched.
    switch (currentState) {
      case STATE_RECORDS:
        // A record is stored per stage index as "score#percent". An empty setting counts as no
        // record and is shown as score 0, 0 percent. The displayed stage number is selectedIndex +
        // 1.
        String record = SniperMIDlet.readSetting("sniperOpsRecordStage" + selectedIndex);
        if (record.equals("")) {
          buildResultText(selectedIndex + 1, 0, 0.0F);
        } else {
          // The string is split on '#'. The first token is parsed as an int and the second as a
          // float. A record that does not parse this way makes parseInt or parseFloat throw
          // NumberFormatException.
          Tokenizer tokens = new Tokenizer(record, '#');
          int score = Integer.parseInt(tokens.nextToken());
          float percent = Float.parseFloat(tokens.nextToken());
          buildResultText(selectedIndex + 1, score, percent);
        }
        break;
      case STATE_STAGE_SELECT:
        String status;
        if (selectedIndex < SniperMIDlet.getUnlockedStageCount())
          status = ResourceLoader.getLine(81);
        else
          status = ResourceLoader.getLine(82);
        // The leading "0" turns stage 3 into "03". With selectedIndex limited to 0 to 3, the
        // number stays a single digit.
        stageTextBody = "0" + (selectedIndex + 1) + "\n" + status;
        break;
      default:
        break;
    }
  }

  /**
   * Builds text showing a stage's recorded result and grade.
   * 
   * @param stageNum the stage number.
   * @param score the stage's recorded score.
   * @param percentage completion percentage.
   */
  private final void buildResultText(int stageNum, int score, float percentage) {
    String grade;
    if (percentage == 100.0F)
      grade = "A";
    else if (percentage < 100.0F && percentage >= 80.0F)
      grade = "B";
    else if (percentage < 80.0F && percentage >= 60.0F)
      grade = "C";
    else if (percentage < 60.0F && percentage >= 50.0F)
      grade = "D";
    else if (percentage < 50.0F && percentage > 0.0F)
      grade = "F";
    else
      grade = ResourceLoader.getLine(83);
    // The int cast truncates the shown percentage, so 79.9 prints as 79 while still grading C.
    stageTextBody = "0" + stageNum + "\n" + score + "\n" + (int) percentage + "\n" + grade;
  }

  /**
   * Renders the virtual letter keypad into an image and lays it out centered.
   */
  private final void buildCodeGrid() {
    // The keypad is 8 columns by 4 rows of 16-by-16 cells, which makes the image 128 by 64 pixels.
    letterCols = 8;
    letterRows = 4;
    letterWidth = 16;
    letterHeight = 16;
    int gridHeight = letterHeight * letterRows;
    int gridWidth = letterWidth * letterCols;
    imgCodeGrid = Image.createImage(gridWidth, gridHeight);
    imgCodeGrid.getGraphics().setColor(-16777216);
    imgCodeGrid.getGraphics().fillRect(0, 0, gridWidth, gridHeight);
    // Rows 0 to 2 hold A to X in reading order, with the character code row*8 + col + 65. For
    // example, row 1, column 2 gives 75, which is 'K'.
    for (int pad = 0; pad < letterRows; pad++)
      for (int pad2 = 0; pad2 < letterCols; pad2++) {
        char item = (char) (pad * letterCols + pad2 + 65);
        switch (pad) {
          case 3:
            // the last row only holds the letters Y and Z in its middle
            if (pad2 == 3 || pad2 == 4) {
              // Columns 3 and 4 of row 3 map to offsets 24 and 25, giving 'Y' and 'Z'. Other cells
              // of that row get no letter.
              item = (char) (pad * letterCols + (pad2 - 3) + 65);
              SniperMIDlet.textRenderer.drawTextBox(imgCodeGrid.getGraphics(), String.valueOf(item), pad2
                      * letterWidth, pad * letterHeight, letterWidth,
                  letterHeight, 3);
            }
            break;
          case 0:
          case 1:
          case 2:
            SniperMIDlet.textRenderer.drawTextBox(imgCodeGrid.getGraphics(), String.valueOf(item), pad2
                    * letterWidth, pad * letterHeight, letterWidth,
                letterHeight, 3);
            break;
        }
      }

    SniperMIDlet.textRenderer.drawTextBox(imgCodeGrid.getGraphics(), ResourceLoader.getLine(65), 0, 3 * letterHeight,
        letterWidth * 3, letterHeight, 3);
    SniperMIDlet.textRenderer
        .drawTextBox(imgCodeGrid.getGraphics(), ResourceLoader.getLine(38), 5 * letterWidth, 3 * letterHeight,
            letterWidth * 3, letterHeight, 3);
    // This centres the grid on the 176-by-205 screen, giving codeLeft 24, codeTop 70, codeRight
    // 152 and codeBottom 134. The cursor starts at (88, 102), which is column 4, row 2.
    codeLeft = (176 - gridWidth) / 2;
    codeTop = (205 - gridHeight) / 2;
    cursorX = codeLeft + gridWidth / 2;
    cursorY = codeTop + gridHeight / 2;
    codeRight = codeLeft + gridWidth;
    codeBottom = codeTop + gridHeight;
  }

  /**
   * Builds a black overlay image with a uniform alpha value.
   * 
   * @param paramInt1 width of image.
   * @param paramInt2 height of image.
   * @param paramInt3 alpha value (0-255).
   */
  private final void createFadeOverlay(int paramInt1, int paramInt2,
      int paramInt3) {
    // Every pixel gets the same ARGB value, with the alpha in the top byte and all colour bits
    // zero. The image is therefore black at the given opacity: 0 leaves the scene fully visible
    // and 255 covers it.
    int[] arrayOfInt = new int[paramInt1 * paramInt2];
    int i2 = paramInt3 << 24 | 0x0;
    for (int i3 = 0; i3 < paramInt2; i3++)
      for (int i4 = 0; i4 < paramInt1; i4++)
        arrayOfInt[i3 * paramInt1 + i4] = i2;
    fadeOverlay = Image.createRGBImage(arrayOfInt, paramInt1, paramInt2, true);
  }

  /**
   * Advances the briefing intro: blinking frame corner, opening panel,
   * blinking map corner, opening map, then starts the briefing text.
   */
  private final void updateBriefing() {
    // Each phase measures time since animStart and resets animStart when it hands over, so the
    // next phase's timer starts from zero.
    long l1 = System.currentTimeMillis();
    long l2 = l1 - animStart;
    switch (briefingPhase) {
      // For 1 second, the corner blinks at the panel's top-left because frameToggle flips every
      // tick.
      case 0:
        if (l2 > 1000L) {
          animStart = l1;
          briefingPhase = 1;
          break;
        }
        frameToggle = (frameToggle + 1) % 2;
        frameCornerX = FRAME_AREA[0];
        frameCornerY = FRAME_AREA[1];
        break;
      case 1:
        // At hand-over, the frame corner is pinned to the final corner so the whole panel stays
        // uncovered. The map corner is placed at the map's top-left for the next blink.
        if (l2 > 2000L) {
          animStart = l1;
          briefingPhase = 2;
          mapCornerX = MAP_AREA[0];
          mapCornerY = MAP_AREA[1];
          frameCornerX = FRAME_AREA[0] + FRAME_AREA[2];
          frameCornerY = FRAME_AREA[1] + FRAME_AREA[3];
          break;
        }
        // This is the fraction of the 2-second opening. At 1 second it is 0.5, so x is lerpInt(3,
        // 169, 0.5), which is 86.
        float f1 = l2 * 1.0F / 2000.0F;
        frameCornerX = MathUtils.lerpInt(FRAME_AREA[0], FRAME_AREA[0] + FRAME_AREA[2], f1);
        frameCornerY = MathUtils.lerpInt(FRAME_AREA[1], FRAME_AREA[1] + FRAME_AREA[3], f1);
        break;
      case 2:
        if (l2 > 1000L) {
          animStart = l1;
          briefingPhase = 3;
          mapCornerX = MAP_AREA[0];
          mapCornerY = MAP_AREA[1];
          break;
        }
        frameToggle = (frameToggle + 1) % 2;
        break;
      case 3:
        // Once the map is fully open, the first briefing line is typed again from the start, so
        // its typing time counts from this moment. Phase 4 has no case below, so the intro stops
        // advancing there.
        if (l2 > 2000L) {
          messageIndex = 0;
          stageMessage = ResourceLoader.getLine(ResourceLoader.BRIEFING_FIRST_LINE[stageIndex] + messageIndex);
          SniperMIDlet.textRenderer.setTypingSpeed(20);
          startMessage();
          briefingPhase = 4;
          mapCornerX = MAP_AREA[0] + MAP_AREA[2];
          mapCornerY = MAP_AREA[1] + MAP_AREA[3];
          break;
        }
        // For example, at 1.5 seconds the map corner x is 3 + 165 * 0.75, about 126.
        float f2 = l2 * 1.0F / 2000.0F;
        mapCornerX = MathUtils.lerpInt(MAP_AREA[0], MAP_AREA[0] + MAP_AREA[2], f2);
        mapCornerY = MathUtils.lerpInt(MAP_AREA[1], MAP_AREA[1] + MAP_AREA[3], f2);
        break;
    }
  }

  /**
   * Releases images, sprites, texts and menu lists.
   */
  public final void releaseResources() {
    // run calls this after its loop ends. setState and loadStateImages must run again before the
    // next paint, because the draw paths read these images.
    menuImage = null;
    logoImage = null;
    cursorImage = null;
    copImage = null;
    fadeOverlay = null;
    cemeteryImage = null;
    clipboardImage = null;
    mapImage = null;
    backgroundImage = null;
    creditsImage = null;
    backIcon = null;
    acceptIcon = null;
    titleImage = null;
    windowCornerImage = null;
    skipImage = null;
    gradesImage = null;
    gradeSprite = null;
    sunImage = null;
    helicopterImage = null;
    sniperFaceImage = null;
    buildingsImage = null;
    bladesImage = null;
    bladeSprite = null;
    titleText = null;
    resultsText = null;
    resultsStats = null;
    stageMessage = null;
    districtLockedImage = null;
    districtUnlockedImage = null;
    codeEntered = null;
    codeFeedbackText = null;
    lockedDistricts = null;
    unlockedDistricts = null;
    zedLogoImage = null;
    stageTextTop = null;
    stageTextBody = null;
    menuItems = null;
    menuValues = null;
    SniperMIDlet.collectGarbage();
  }

  /**
   * Builds the texts and grade for the results screen.
   */
  private final void buildResults() {
    // Accuracy is truncated to an int before grading. The bands follow buildResultText's, except
    // that everything under 50, including 0, gets frame 4.
    int i2 = (int) GameStage.computeAccuracyPercent();
    titleText = ResourceLoader.getLine(17);
    // There are five labels separated by blank lines. resultsStats uses the same "\n\n" spacing,
    // so each value lines up with its label in the neighbouring column of drawResultsPanel.
    resultsText = ResourceLoader.getLine(19) + "\n\n" + ResourceLoader.getLine(20) + "\n\n" + ResourceLoader.getLine(21) + "\n\n"
        + ResourceLoader.getLine(18) + "\n\n" + ResourceLoader.getLine(22);
    if (i2 == 100.0F)
      gradeIndex = 0;
    else if (i2 < 100.0F && i2 >= 80.0F)
      gradeIndex = 1;
    else if (i2 < 80.0F && i2 >= 60.0F)
      gradeIndex = 2;
    else if (i2 < 60.0F && i2 >= 50.0F)
      gradeIndex = 3;
    else
      gradeIndex = 4;
    // The leading "" makes the values concatenate as text, while the parenthesised sum is added as
    // ints first. For example, 8 hits and 2 misses show 10 shots. The fifth value is a blank
    // space.
    resultsStats = "" + GameStage.getHeadshots() + "\n\n" + (GameStage.getShotsHit() + GameStage.getShotsMissed()) + "\n\n" + GameStage.getShotsHit() + "\n\n"
        + i2 + "\n\n" + " ";
  }

  /**
   * Shows the next briefing message, or starts the game after the last one.
   */
  public final void advanceMessage() {
    // Select and right call this on the briefing. Once the index reaches the stage's line count,
    // the game mode is requested instead of another line. For example, with 3 lines, indexes 0, 1
    // and 2 are shown and the third advance starts the game.
    messageIndex++;
    if (messageIndex >= ResourceLoader.BRIEFING_LINE_COUNT[stageIndex]) {
      requestMode(MODE_GAME);
    } else {
      stageMessage = ResourceLoader.getLine(ResourceLoader.BRIEFING_FIRST_LINE[stageIndex] + messageIndex);
      startMessage();
    }
  }

  /**
   * Resets selection, flags, held keys and the menu lists.
   */
  private final void resetInput() {
    // setState calls this first. Clearing running keeps paint and key input off until run sets it
    // again.
    selectedIndex = 0;
    ready = false;
    timedState = false;
    skipRequested = false;
    running = false;
    clearScreenOnce = true;
    codeTyped = false;
    upHeld = false;
    downHeld = false;
    leftHeld = false;
    rightHeld = false;
    // Fresh vectors are created each time, so items never carry over from the previous screen.
    // addMenuItem needs them to be non-null.
    menuItems = new Vector();
    menuValues = new Vector();
  }

  /**
   * Sets the screen state, loads its images and prepares its menu and texts.
   * 
   * @param state the target application state.
   */
  public final void setState(short state) {
    // The order matters. resetInput clears the lists before addMenuItem fills them, and
    // loadStateImages runs before the switch because the credits case draws logoImage at the logoX
    // and logoY that it sets.
    resetInput();
    currentState = state;
    loadButtons();
    loadStateImages();
    switch (currentState) {
      case STATE_SPLASH:
        menuCount = 0;
        introStart = System.currentTimeMillis();
        break;

      case STATE_MAIN_MENU:
        // The idle timer starts here. tick switches to the demo after 5 seconds without keys, and
        // every key press restarts the timer.
        resetIdleTimer();
        // The item order decides onSelect's mapping: 0 play menu, 1 help, 2 options, 3 extras, 4
        // credits and 5 exit.
        addMenuItem(ResourceLoader.getLine(0));
        addMenuItem(ResourceLoader.getLine(2));
        addMenuItem(ResourceLoader.getLine(1));
        addMenuItem(ResourceLoader.getLine(86));
        addMenuItem(ResourceLoader.getLine(7));
        addMenuItem(ResourceLoader.getLine(3));
        menuCount = 6;
        timedState = true;
        break;

      case STATE_OPTIONS:
        addMenuItem(ResourceLoader.getLine(6));
        addMenuItem(ResourceLoader.getLine(68));
        menuCount = 2;
        timedState = true;
        break;

      case STATE_RECORDS:
        stageTextTop = ResourceLoader.getLine(16) + "\n" + ResourceLoader.getLine(85) + "\n" + ResourceLoader.getLine(18) + "\n"
            + ResourceLoader.getLine(22);
        refreshStageText();
        // There are four entries, one per district. The texts come from refreshStageText, not from
        // menuItems.
        menuCount = 4;
        break;

      case STATE_HELP:
        menuCount = 0;
        break;

      case STATE_IDLE:
        menuCount = 0;
        break;

      case STATE_BRIEFING:
        briefingPhase = 0;
        frameToggle = 0;
        frameToggle2 = 0;
        animStart = System.currentTimeMillis();
        frameCornerX = FRAME_AREA[0];
        frameCornerY = FRAME_AREA[1];
        menuCount = 0;
        // The world comes from the saved world. The continue menu, the new-game confirm and stage
        // select set it before reaching this state.
        stageIndex = SniperMIDlet.getSavedWorld();
        messageIndex = 0;
        stageMessage = ResourceLoader.getLine(ResourceLoader.BRIEFING_FIRST_LINE[stageIndex] + messageIndex);
        SniperMIDlet.textRenderer.setTypingSpeed(20);
        startMessage();
        break;

      case STATE_RESULTS:
        buildResults();
        break;

      case STATE_CREDITS:
        // The credits text and logo are pre-rendered into a 500-pixel-tall image. The scroll
        // counter starts at 140.
        scrollOffset = 140;
        creditsImage = Image.createImage(176, 500);
        creditsImage.getGraphics().setColor(-16777216);
        creditsImage.getGraphics().fillRect(0, 0, 176, 500);
        SniperMIDlet.textRenderer.drawTextBox(creditsImage.getGraphics(), ResourceLoader.getLine(48), 0, 0, 176, 500, 3);
        creditsImage.getGraphics().drawImage(logoImage, logoX, logoY, 20);
        break;

      case STATE_SOUND:
        // The bar level is the volume divided by 10 with truncation, so 75 gives 7 segments.
        // Saving multiplies back by 10, so 75 would be stored as 70.
        volumeLevel = midlet.soundManager.getVolume() / 10;
        // Item 0's label shows the current on or off state. onSelect later swaps the label in
        // place.
        if (midlet.soundManager.isEnabled())
          addMenuItem(ResourceLoader.getLine(10));
        else
          addMenuItem(ResourceLoader.getLine(11));
        addMenuItem(ResourceLoader.getLine(66));
        menuCount = 2;
        timedState = true;
        break;

      case STATE_LANGUAGE:
      case STATE_LANGUAGE_OPTIONS:
        // There are five entries, one per flag, indexed the same way as flagImages and
        // ResourceLoader.LANGUAGE_FILES.
        menuCount = 5;
        break;

      case STATE_SOUND_PROMPT:
        menuCount = 0;
        break;

      case STATE_CONTINUE_MENU:
        addMenuItem(ResourceLoader.getLine(4));
        addMenuItem(ResourceLoader.getLine(5));
        timedState = true;
        menuCount = 2;
        break;

      case STATE_CONFIRM_NEW:
        menuCount = 0;
        break;

      case STATE_STAGE_SELECT:
        stageTextTop = ResourceLoader.getLine(16) + "\n" + ResourceLoader.getLine(84);
        refreshStageText();
        menuCount = 4;
        timedState = true;
        break;

      case STATE_PLAY_MENU:
        addMenuItem(ResourceLoader.getLine(14));
        addMenuItem(ResourceLoader.getLine(15));
        menuCount = 2;
        timedState = true;
        break;

      case STATE_GAME_OVER:
        // The screen starts fully black (alpha 255) over the 145-pixel band between the bars at y
        // 30 and 175, with the cemetery at y 30.
        cutsceneState = -2;
        cutsceneStart = System.currentTimeMillis();
        menuCount = 0;
        cutsceneY = 30;
        createFadeOverlay(176, 145, 255);
        break;

      case STATE_ENDING:
        cutsceneState = -2;
        cutsceneStart = System.currentTimeMillis();
        menuCount = 0;
        createFadeOverlay(176, 145, 255);
        break;

      case STATE_CHEATS:
        menuCount = 0;
        codeEntered = "";
        break;

      case STATE_EXTRAS:
        addMenuItem(ResourceLoader.getLine(8));
        addMenuItem(ResourceLoader.getLine(9));
        addMenuItem(ResourceLoader.getLine(67));
        menuCount = 3;
        timedState = true;
        break;
    }

    // Start the menu slide-in animation
    if (timedState) {
      // The slide-in is timed from entry to the screen. tick moves messageMode to 1 after a
      // second.
      messageStart = System.currentTimeMillis();
      messageMode = 0;
    }
    ready = true;
  }

  /**
   * Starts typing the current briefing message into the text area.
   */
  private final void startMessage() {
    // The text box is TEXT_AREA. Typing is timed from the current time, and drawOverlay passes the
    // time again on every frame.
    SniperMIDlet.textRenderer.setText(stageMessage, TEXT_AREA[0], TEXT_AREA[1], TEXT_AREA[2], TEXT_AREA[3], 20);
    SniperMIDlet.textRenderer.startTyping(System.currentTimeMillis());
  }

  /**
   * Retrieves current application session state.
   */
  public final short getCurrentState() {
    return currentState;
  }

  /**
   * Loads the back and accept icons and positions them in the bottom corners.
   */
  public final void loadButtons() {
    backIcon = ResourceLoader.loadImage("/r/iconBack.png");
    // The back icon sits 2 pixels in from the bottom-right corner. The accept icon sits at x 2 on
    // the same row, so both share backY.
    backX = 176 - backIcon.getWidth() - 2;
    backY = 205 - backIcon.getHeight() - 2;
    acceptIcon = ResourceLoader.loadImage("/r/iconAccept.png");
    acceptX = 2;
    acceptY = backY;
  }

  /**
   * Loads the images needed by the current state.
   */
  public final void loadStateImages() {
    switch (currentState) {
      case STATE_SPLASH:
        logoImage = ResourceLoader.loadImage("/r/logo.png");
        createFadeOverlay(176, 205, 0);
        // Images are centred on the 176-by-205 screen as (176 - w) / 2 and (205 - h) / 2. The
        // splash starts with a fully transparent full-screen overlay.
        logoX = (176 - logoImage.getWidth()) / 2;
        logoY = (205 - logoImage.getHeight()) / 2;
        titleImage = ResourceLoader.loadImage("/r/title.png");
        zedLogoImage = ResourceLoader.loadImage("/r/logoZed.png");
        titleW = titleImage.getWidth();
        titleH = titleImage.getHeight();
        titleX = (176 - titleW) / 2;
        titleY = (205 - titleH) / 2;
        break;
      case STATE_MAIN_MENU:
      case STATE_OPTIONS:
      case STATE_SOUND:
      case STATE_CONTINUE_MENU:
      case STATE_CONFIRM_NEW:
      case STATE_PLAY_MENU:
      case STATE_EXTRAS:
        menuImage = ResourceLoader.loadImage("/r/menuImage.png");
        cursorImage = ResourceLoader.loadImage("/r/menuCursor.png");
        if (menuImage == null) {
        }
        if (currentState == STATE_CONFIRM_NEW)
          messageFrameImage = ResourceLoader.loadImage("/r/messageFrame.png");
        break;
      case STATE_RECORDS:
      case STATE_BRIEFING:
      case STATE_STAGE_SELECT:
        windowCornerImage = ResourceLoader.loadImage("/r/windowcorner.png");
        copImage = ResourceLoader.loadImage("/r/cop.png");
        mapImage = ResourceLoader.loadImage("/r/map.png");
        skipImage = ResourceLoader.loadImage("/r/skip.png");
        districtLockedImage = ResourceLoader.loadImage("/r/districtLocked.png");
        districtUnlockedImage = ResourceLoader.loadImage("/r/districtUnlocked.png");
        // Two sprite sets are built from the locked and unlocked images, each with district
        // frames. drawTimelineFrame(i) later draws district i.
        lockedDistricts = new SpriteAnimation(districtLockedImage);
        lockedDistricts.useDistrictFrames();
        unlockedDistricts = new SpriteAnimation(districtUnlockedImage);
        unlockedDistricts.useDistrictFrames();
        break;
      case STATE_CODE_PAD:
      case STATE_CHEATS:
        cursorImage = ResourceLoader.loadImage("/r/menuCursor.png");
        buildCodeGrid();
        break;
      case STATE_RESULTS:
        clipboardImage = ResourceLoader.loadImage("/r/clipboard.png");
        clipboardWidth = clipboardImage.getWidth();
        clipboardHeight = clipboardImage.getHeight();
        // This centres the clipboard. drawResultsPanel places all results text at offsets from
        // clipboardX and clipboardY.
        clipboardX = (176 - clipboardWidth) / 2;
        clipboardY = (205 - clipboardHeight) / 2;
        gradesImage = ResourceLoader.loadImage("/r/grades.png");
        skipImage = ResourceLoader.loadImage("/r/skip.png");
        gradeSprite = new SpriteAnimation(gradesImage);
        gradeSprite.useGradeFrames();
        break;
      case STATE_CREDITS:
        logoImage = ResourceLoader.loadImage("/r/logo.png");
        logoX = (176 - logoImage.getWidth()) / 2;
        // This centres the logo in the lower half, at (102 - h) / 2 + 102. For example, a
        // 40-pixel-tall logo lands at y 133.
        logoY = (102 - logoImage.getHeight()) / 2 + 102;
        break;
      case STATE_LANGUAGE:
      case STATE_LANGUAGE_OPTIONS:
        flagImages = new Image[5];
        for (int i1 = 0; i1 < 5; i1++) {
          // The files are flag0.png to flag4.png. Their index matches LANGUAGE_FILES and
          // LANGUAGE_PROMPTS, so selectedIndex addresses all three.
          flagImages[i1] = ResourceLoader.loadImage("/r/flag" + i1 + ".png");
        }
        break;
      case STATE_GAME_OVER:
        cemeteryImage = ResourceLoader.loadImage("/r/cementery.png");
        break;
      case STATE_ENDING:
        sunImage = ResourceLoader.loadImage("/r/sun.png");
        helicopterImage = ResourceLoader.loadImage("/r/helicopter.png");
        sniperFaceImage = ResourceLoader.loadImage("/r/sniperFace.png");
        buildingsImage = ResourceLoader.loadImage("/r/buildings.png");
        bladesImage = ResourceLoader.loadImage("/r/blades.png");
        copImage = ResourceLoader.loadImage("/r/cop.png");
        bladeSprite = new SpriteAnimation(bladesImage);
        bladeSprite.useBladeFrames();
        break;
    }
  }

  /**
   * Registers item to current options list.
   * 
   * @param paramString item display, also used as its value.
   */
  public final int addMenuItem(String paramString) {
    return addMenuItem(paramString, paramString);
  }

  /**
   * Registers item to current options list.
   * 
   * @param itemLabel  item display.
   * @param itemValue associated value.
   * @return index of the new item.
   */
  public int addMenuItem(String itemLabel, String itemValue) {
    // Labels and values are appended together, so one index addresses both. The returned index is
    // the new item's position.
    menuItems.addElement(itemLabel);
    menuValues.addElement(itemValue);
    return menuItems.size() - 1;
  }

  /**
   * Handles a key press while the canvas is running and ready.
   */
  protected final void keyPressed(int paramInt) {
    // Presses arriving before run starts, or while setState is rebuilding, are dropped.
    if ((running) && (ready))
      handleKey(paramInt);
  }

  /**
   * Clears the held flag of a released direction key.
   */
  protected void keyReleased(int keyCode) {
    // Each direction is cleared by its digit key (codes 50, 56, 52 and 54 for 2, 8, 4 and 6) or by
    // its game action (1 UP, 6 DOWN, 2 LEFT, 5 RIGHT). Only the first matching branch runs.
    int i = getGameAction(keyCode);
    if ((keyCode == 50) || (i == 1))
      upHeld = false;
    else if ((keyCode == 56) || (i == 6))
      downHeld = false;
    else if ((keyCode == 52) || (i == 2))
      leftHeld = false;
    else if ((keyCode == 54) || (i == 5))
      rightHeld = false;
  }

  /**
   * Dispatches a pressed key to its handler.
   */
  private final void handleKey(int paramInt) {
    int gameAction = getGameAction(paramInt);
    // Any key press, even an unmapped one, restarts the idle timer.
    resetIdleTimer();
    // The digit keys 2, 8, 4, 6 and 5 (codes 50, 56, 52, 54 and 53) work alongside the game
    // actions. The codes -6 and -7 go to the soft key handlers.
    if (paramInt == 50 || gameAction == Canvas.UP) {
      moveSelectionUp();
    } else if (paramInt == 56 || gameAction == Canvas.DOWN) {
      moveSelectionDown();
    } else if (paramInt == 52 || gameAction == Canvas.LEFT) {
      onLeftKey();
    } else if (paramInt == 54 || gameAction == Canvas.RIGHT) {
      onRightKey();
    } else if (paramInt == 53 || gameAction == Canvas.FIRE) {
      onSelect();
    } else if (paramInt == -6) {
      onLeftSoftKey();
    } else if (paramInt == -7) {
      onSoftRight();
    }
  }

  /**
   * Handles the left soft key.
   */
  private final void onLeftSoftKey() {
    // On the menu screens and both cutscenes, the left soft key acts as select. On the briefing it
    // acts as left, which starts the game.
    switch (currentState) {
      case STATE_MAIN_MENU:
      case STATE_OPTIONS:
      case STATE_SOUND:
      case STATE_LANGUAGE:
      case STATE_CONTINUE_MENU:
      case STATE_CONFIRM_NEW:
      case STATE_STAGE_SELECT:
      case STATE_PLAY_MENU:
      case STATE_GAME_OVER:
      case STATE_ENDING:
        onSelect();
        break;
      case STATE_HELP:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_BRIEFING:
        onLeftKey();
        break;
      // The left soft key answers the sound prompt by enabling sound, then returns to the splash
      // screen (-1).
      case STATE_SOUND_PROMPT:
        midlet.soundManager.enable();
        requestMode(MODE_MENU);
        switchState((short) -1);
        break;
    }
  }

  /**
   * Handles the right soft key.
   */
  private final void onSoftRight() {
    // The right soft key is the back action: each screen returns to its parent. Records and cheats
    // go to extras (21), stage select goes to the play menu (16), and the new-game confirm goes to
    // the continue menu (13).
    switch (currentState) {
      case STATE_OPTIONS:
      case STATE_CODE_PAD:
      case STATE_HELP:
      case STATE_PLAY_MENU:
      case STATE_EXTRAS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_RECORDS:
        requestMode(MODE_MENU);
        switchState((short) 21);
        break;
      case STATE_BRIEFING:
        onRightKey();
        break;
      case STATE_RESULTS:
        onSelect();
        break;
      case STATE_CREDITS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_SOUND:
        // The volume is saved only when leaving the sound screen by this key. volumeLevel * 10
        // converts the 0-to-10 bar back to the scale that setState divided down.
        SniperMIDlet.saveVolume(volumeLevel * 10);
        requestMode(MODE_MENU);
        switchState((short) 1);
        break;
      case STATE_SOUND_PROMPT:
        // The right soft key answers the sound prompt by disabling sound before returning to the
        // splash screen.
        midlet.soundManager.disable();
        requestMode(MODE_MENU);
        switchState((short) -1);
        break;
      case STATE_CONTINUE_MENU:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_CONFIRM_NEW:
        requestMode(MODE_MENU);
        switchState((short) 13);
        break;
      case STATE_STAGE_SELECT:
        requestMode(MODE_MENU);
        switchState((short) 16);
        break;
      case STATE_CHEATS:
        requestMode(MODE_MENU);
        switchState((short) 21);
        break;
      case STATE_LANGUAGE_OPTIONS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
    }
  }

  /**
   * Handles the up key.
   */
  private final void moveSelectionUp() {
    // upHeld is set in every state. The cheats screen has no case below, so there the held flag
    // that tick reads is the only effect.
    upHeld = true;
    switch (currentState) {
      case STATE_SPLASH:
        skipRequested = true;
        break;
      case STATE_MAIN_MENU:
      case STATE_OPTIONS:
      case STATE_RECORDS:
      case STATE_HELP:
      case STATE_IDLE:
      case STATE_SOUND:
      case STATE_LANGUAGE:
      case STATE_CONTINUE_MENU:
      case STATE_STAGE_SELECT:
      case STATE_PLAY_MENU:
      case STATE_LANGUAGE_OPTIONS:
      case STATE_EXTRAS:
        // The selection wraps: from 0 it goes to menuCount - 1, which is 5 on the main menu.
        selectedIndex = (short) (selectedIndex - 1);
        if (selectedIndex < 0) {
          selectedIndex = (short) (menuCount - 1);
        }
        // On these two screens the index names a district, so its text is rebuilt right away.
        if (currentState == STATE_RECORDS || currentState == STATE_STAGE_SELECT) {
          refreshStageText();
        }
        break;
      case STATE_CREDITS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
    }
  }

  /**
   * Lowers the level shown by the bar by one step and applies it to the
   * sound player.
   */
  private final void decreaseVolume() {
    // The level clamps at 0 and the change reaches the player at once. For example, level 3
    // becomes 2 and the player gets setVolume(20).
    if (volumeLevel <= 0) {
      volumeLevel = 0;
    } else {
      volumeLevel = volumeLevel - 1;
    }
    midlet.soundManager.setVolume(volumeLevel * 10);
  }

  /**
   * Raises the level shown by the bar by one step and applies it to the
   * sound player.
   */
  private final void increaseVolume() {
    // The level clamps at 10. For example, level 9 becomes 10 and the player gets setVolume(100).
    if (volumeLevel >= 10) {
      volumeLevel = 10;
    } else {
      volumeLevel = volumeLevel + 1;
    }
    midlet.soundManager.setVolume(volumeLevel * 10);
  }

  /**
   * Handles the down key.
   */
  private final void moveSelectionDown() {
    downHeld = true;
    switch (currentState) {
      case STATE_SPLASH:
        skipRequested = true;
        break;
      case STATE_MAIN_MENU:
      case STATE_OPTIONS:
      case STATE_RECORDS:
      case STATE_HELP:
      case STATE_IDLE:
      case STATE_SOUND:
      case STATE_LANGUAGE:
      case STATE_CONTINUE_MENU:
      case STATE_STAGE_SELECT:
      case STATE_PLAY_MENU:
      case STATE_LANGUAGE_OPTIONS:
      case STATE_EXTRAS:
        // The selection wraps forward: on the six-item main menu, index 5 becomes 0.
        selectedIndex = (short) (selectedIndex + 1);
        if (selectedIndex >= menuCount) {
          selectedIndex = 0;
        }
        if (currentState == STATE_RECORDS || currentState == STATE_STAGE_SELECT) {
          refreshStageText();
        }
        break;
      case STATE_CREDITS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
    }
  }

  /**
   * Handles the left key.
   */
  private final void onLeftKey() {
    // On list screens, left behaves like up. The sound screen handles left only for its volume
    // item, and the language options screen has no case here.
    leftHeld = true;
    switch (currentState) {
      case STATE_SPLASH:
        skipRequested = true;
        break;
      case STATE_MAIN_MENU:
      case STATE_OPTIONS:
      case STATE_RECORDS:
      case STATE_HELP:
      case STATE_IDLE:
      case STATE_LANGUAGE:
      case STATE_CONTINUE_MENU:
      case STATE_STAGE_SELECT:
      case STATE_PLAY_MENU:
      case STATE_EXTRAS:
        selectedIndex = (short) (selectedIndex - 1);
        if (selectedIndex < 0) {
          selectedIndex = (short) (menuCount - 1);
        }
        if (currentState == STATE_RECORDS || currentState == STATE_STAGE_SELECT) {
          refreshStageText();
        }
        break;
      case STATE_BRIEFING:
        // On the briefing, left goes straight to the game regardless of which line is showing.
        requestMode(MODE_GAME);
        break;
      case STATE_RESULTS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_CREDITS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_SOUND:
        // Left changes the level only while the volume item (index 1) is selected.
        if (selectedIndex == 1) {
          decreaseVolume();
        }
        break;
    }
  }

  /**
   * Applies the keypad cell at the given position to the code string.
   * 
   * @param paramInt1 alphabet pad column.
   * @param paramInt2 alphabet pad row.
   * @param paramString current code.
   * @return updated code.
   */
  private final String applyCodeInput(int paramInt1, int paramInt2,
      String paramString) {
    // Rows 0 to 2 append the letter row*8 + col counted from 'A'. In row 3, columns 3 and 4 append
    // 'Y' and 'Z', columns 0 to 2 delete, and columns 5 to 7 set codeTyped. Appends stop at 10
    // letters. Deleting from an empty code changes nothing. For example, column 1, row 1 appends
    // 65 + 9, which is 'J'.
    int row, col;
    switch (paramInt2) {
      case 3:
        switch (paramInt1) {
          case 3:
            // Here col holds the letter offset, not a column: 3*8 + 0 is 24, giving 'Y'. Case 4
            // gives 25, which is 'Z'.
            col = paramInt2 * 8 + 0;
            if (paramString.length() < 10)
              paramString = paramString + String.valueOf((char) (65 + col));
            break;
          case 4:
            col = paramInt2 * 8 + 1;
            if (paramString.length() < 10)
              paramString = paramString + String.valueOf((char) (65 + col));
            break;
          case 1:
          case 0:
          case 2:
            // delete the last letter
            row = paramString.length();
            if (row > 0) {
              row--;
              paramString = paramString.substring(0, row);
            }
            break;
          case 5:
          case 6:
          case 7:
            // confirm the code
            codeTyped = true;
            break;
        }
        break;
      case 2:
      case 1:
      case 0:
        // Here row holds the letter offset. For example, row 2, column 7 gives 23, which is 'X',
        // the last letter of the first three rows.
        row = paramInt2 * 8 + paramInt1;
        if (paramString.length() < 10)
          paramString = paramString + String.valueOf((char) (65 + row));
        break;
    }
    return paramString;
  }

  /**
   * Handles the right key.
   */
  private final void onRightKey() {
    rightHeld = true;
    switch (currentState) {
      case STATE_SPLASH:
        skipRequested = true;
        break;
      case STATE_MAIN_MENU:
      case STATE_OPTIONS:
      case STATE_RECORDS:
      case STATE_HELP:
      case STATE_IDLE:
      case STATE_LANGUAGE:
      case STATE_CONTINUE_MENU:
      case STATE_STAGE_SELECT:
      case STATE_PLAY_MENU:
      case STATE_EXTRAS:
        selectedIndex = (short) (selectedIndex + 1);
        if (selectedIndex >= menuCount) {
          selectedIndex = 0;
        }
        if (currentState == STATE_RECORDS || currentState == STATE_STAGE_SELECT) {
          refreshStageText();
        }
        break;
      case STATE_BRIEFING:
        // On the briefing, right shows the next line, the same as select.
        advanceMessage();
        break;
      case STATE_RESULTS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_CREDITS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_SOUND:
        // Right raises the level only while the volume item is selected.
        if (selectedIndex == 1) {
          increaseVolume();
        }
        break;
    }
  }

  /**
   * Checks the entered code against the cheat codes and enables the
   * matching cheats.
   */
  private final void checkCheat() {
    String str1 = codeEntered;
    String str2 = CHEAT_CODES[0];
    if (str1.equals(str2)) {
      SniperMIDlet.cheatAmmo = true;
      codeFeedbackStart = System.currentTimeMillis();
      codeFeedbackShow = true;
      codeFeedbackText = ResourceLoader.getLine(24);
    } else if (str1.equals(CHEAT_CODES[1])) {
      SniperMIDlet.cheatGodMode = true;
      codeFeedbackStart = System.currentTimeMillis();
      codeFeedbackText = ResourceLoader.getLine(24);
      codeFeedbackShow = true;
    } else if (str1.equals(CHEAT_CODES[2])) {
      SniperMIDlet.cheatBulletX = true;
      codeFeedbackStart = System.currentTimeMillis();
      codeFeedbackText = ResourceLoader.getLine(24);
      codeFeedbackShow = true;
    } else if (str1.equals(CHEAT_CODES[3])) {
      // The fourth code sets all three cheat flags at once.
      SniperMIDlet.cheatBulletX = true;
      SniperMIDlet.cheatGodMode = true;
      SniperMIDlet.cheatAmmo = true;
      codeFeedbackStart = System.currentTimeMillis();
      codeFeedbackText = ResourceLoader.getLine(24);
      codeFeedbackShow = true;
    } else {
      codeFeedbackStart = System.currentTimeMillis();
      codeFeedbackShow = true;
      codeFeedbackText = ResourceLoader.getLine(25);
      codeEntered = "";
    }
  }

  /**
   * Handles the select key.
   */
  private final void onSelect() {
    // On timed screens, every select starts the slide-out. Branches that only store pendingMode
    // and pendingMenuState rely on tick to apply them a second later. Branches that set
    // messageMode back to 1 cancel the slide-out and keep the screen.
    if (timedState) {
      messageStart = System.currentTimeMillis();
      messageMode = 2;
    }
    switch (currentState) {
      case STATE_SPLASH:
        skipRequested = true;
        break;
      case STATE_MAIN_MENU:
        switch (selectedIndex) {
          case 0:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_PLAY_MENU;
            break;
          case 1:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_HELP;
            break;
          case 2:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_OPTIONS;
            break;
          case 3:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_EXTRAS;
            break;
          case 4:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_CREDITS;
            break;
          case 5:
            // Exit uses the same slide-out. tick then passes MODE_EXIT to requestMode and
            // STATE_NONE to switchState.
            pendingMode = SniperMIDlet.MODE_EXIT;
            pendingMenuState = STATE_NONE;
            break;
        }
        break;
      case STATE_OPTIONS:
        switch (selectedIndex) {
          case 0:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_SOUND;
            break;
          case 1:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_LANGUAGE_OPTIONS;
            break;
        }
        break;
      case STATE_BRIEFING:
        advanceMessage();
        break;
      case STATE_RESULTS:
        // In story mode, results go to the ending (18) when the saved world reads 0 and to the
        // briefing (6) otherwise. Outside story mode they return to the main menu.
        if (SniperMIDlet.storyMode) {
          if (SniperMIDlet.getSavedWorld() == 0) {
            requestMode(MODE_MENU);
            switchState((short) 18);
          } else {
            requestMode(MODE_MENU);
            switchState((short) 6);
          }
        } else {
          requestMode(MODE_MENU);
          switchState((short) 0);
        }
        break;
      case STATE_CREDITS:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_SOUND:
        switch (selectedIndex) {
          case 0:
            // This toggles sound and relabels item 0 in place rather than rebuilding the list, so
            // selectedIndex is kept. Setting messageMode to 1 cancels the slide-out that started
            // above.
            if (midlet.soundManager.isEnabled()) {
              midlet.soundManager.stopMusic();
              midlet.soundManager.disable();
              menuItems.setElementAt(ResourceLoader.getLine(11), 0);
            } else {
              menuItems.setElementAt(ResourceLoader.getLine(10), 0);
              midlet.soundManager.enable();
            }
            messageMode = 1;
            break;
          case 1:
            // Selecting the volume item only cancels the slide-out. Left and right change the
            // level.
            messageMode = 1;
            break;
        }
        break;
      case STATE_LANGUAGE:
        // This loads the chosen language file and turns each literal backslash-N pair into a
        // newline. It then stores and applies the language before moving on to the sound prompt
        // (12).
        String fStr = "/r/" + ResourceLoader.LANGUAGE_FILES[selectedIndex];
        ResourceLoader.loadLines(fStr);
        for (int i = 0; i < ResourceLoader.lines.length; i++) {
          ResourceLoader.lines[i] = ResourceLoader.replaceAll(ResourceLoader.lines[i], "\\N", "\n");
        }
        SniperMIDlet.setLanguage(selectedIndex);
        SniperMIDlet.applyLanguage();
        requestMode(MODE_MENU);
        switchState((short) 12);
        break;
      case STATE_SOUND_PROMPT:
        midlet.soundManager.enable();
        requestMode(MODE_MENU);
        switchState((short) -1);
        break;
      case STATE_CONTINUE_MENU:
        switch (selectedIndex) {
          case 0:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_BRIEFING;
            break;
          case 1:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_CONFIRM_NEW;
            break;
        }
        break;
      case STATE_CONFIRM_NEW:
        // This starts a fresh story at world 0 with 10 lives and score 0, then opens the briefing
        // (6).
        SniperMIDlet.setSavedWorld(0);
        SniperMIDlet.setSavedLives(10);
        SniperMIDlet.setSavedScore(0);
        requestMode(MODE_MENU);
        switchState((short) 6);
        break;
      case STATE_STAGE_SELECT:
        // Only unlocked districts can be picked. The chosen index becomes the saved world that the
        // briefing reads.
        if (selectedIndex < SniperMIDlet.getUnlockedStageCount()) {
          SniperMIDlet.setSavedWorld(selectedIndex);
          pendingMode = MODE_MENU;
          pendingMenuState = STATE_BRIEFING;
        } else {
          messageMode = 1; // a locked district: the map stays
        }
        break;
      case STATE_PLAY_MENU:
        switch (selectedIndex) {
          case 0:
            // loadGame fills hasSavedGame. With a saved game, the next screen is the continue
            // menu. Otherwise world, lives and score are reset and the briefing follows. Story
            // mode is set in both cases.
            SniperMIDlet.loadGame();
            if (SniperMIDlet.hasSavedGame) {
              pendingMode = MODE_MENU;
              pendingMenuState = STATE_CONTINUE_MENU;
            } else {
              SniperMIDlet.setSavedWorld(0);
              SniperMIDlet.setSavedLives(10);
              SniperMIDlet.setSavedScore(0);
              pendingMode = MODE_MENU;
              pendingMenuState = STATE_BRIEFING;
            }
            SniperMIDlet.storyMode = true;
            break;
          case 1:
            SniperMIDlet.storyMode = false;
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_STAGE_SELECT;
            break;
        }
        break;
      case STATE_GAME_OVER:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_ENDING:
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_CHEATS:
        // The cursor centre is clamped 4 pixels inside the grid, so these divisions give column 0
        // to 7 and row 0 to 3. For example, (88, 102) gives column 4, row 2.
        codeEntered = applyCodeInput((cursorX - codeLeft) / letterWidth,
            (cursorY - codeTop) / letterHeight, codeEntered);
        // Only the confirm cells set codeTyped. Clearing it after the check lets the next select
        // edit the code again.
        if (codeTyped) {
          checkCheat();
          codeTyped = false;
        }
        break;
      case STATE_LANGUAGE_OPTIONS:
        // This matches the first-time language screen, but afterwards it returns to the main menu
        // instead of the sound prompt.
        String fStr2 = "/r/" + ResourceLoader.LANGUAGE_FILES[selectedIndex];
        ResourceLoader.loadLines(fStr2);
        for (int i = 0; i < ResourceLoader.lines.length; i++) {
          ResourceLoader.lines[i] = ResourceLoader.replaceAll(ResourceLoader.lines[i], "\\N", "\n");
        }
        SniperMIDlet.setLanguage(selectedIndex);
        SniperMIDlet.applyLanguage();
        requestMode(MODE_MENU);
        switchState((short) 0);
        break;
      case STATE_EXTRAS:
        switch (selectedIndex) {
          case 0:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_RECORDS;
            break;
          case 1:
            pendingMode = MODE_MENU;
            pendingMenuState = STATE_CHEATS;
            break;
          case 2:
            pendingMode = MODE_DEMO;
            pendingMenuState = STATE_NONE;
            break;
        }
        break;
    }
  }

  /**
   * Asks the MIDlet to show the given menu state and stops this loop.
   * 
   * @param state the state to show.
   */
  private final void switchState(short state) {
    // running is cleared after showMenu, so run's loop exits at its next check and the forced
    // repaint here finds paint inactive.
    midlet.showMenu(state);
    running = false;
    repaint();
    serviceRepaints();
  }

  /**
   * Passes the given mode to the MIDlet and stops this loop.
   * 
   * @param mode the mode to set.
   */
  private final void requestMode(short mode) {
    // Most handlers pair this with switchState. Used alone, as for starting the game or the demo,
    // it only hands over the mode and stops the loop.
    midlet.setMode(mode);
    running = false;
  }

  /**
   * Draws the current state, clearing the screen on the first frame.
   * 
   * @param paramGraphics graphics output handler.
   */
  protected final void paint(Graphics paramGraphics) {
    // Nothing is drawn until run sets running and setState sets ready. The first frame after a
    // state change blacks out the full 176-by-205 screen.
    if (running && ready) {
      if (clearScreenOnce) {
        paramGraphics.setColor(-16777216);
        paramGraphics.fillRect(0, 0, 176, 205);
        clearScreenOnce = false;
      }
      drawCurrentState(paramGraphics);
    }
  }

  /**
   * Draws the back icon, or its text label on the confirm screen.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  public final void drawBackButton(Graphics paramGraphics) {
    // On the new-game confirm screen, text labels replace the icons. The back label is drawn 3
    // pixels left of the icon position.
    if (currentState == STATE_CONFIRM_NEW) {
      SniperMIDlet.textRenderer.drawString(paramGraphics, ResourceLoader.getLine(37), backX - 3, backY, 20);
    } else {
      paramGraphics.drawImage(backIcon, backX, backY, 20);
    }
  }

  /**
   * Draws the accept icon, or its text label on the confirm screen.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  public final void drawAcceptButton(Graphics paramGraphics) {
    if (currentState == STATE_CONFIRM_NEW) {
      SniperMIDlet.textRenderer.drawString(paramGraphics, ResourceLoader.getLine(36), acceptX, acceptY, 20);
    } else {
      paramGraphics.drawImage(acceptIcon, acceptX, acceptY, 20);
    }
  }

  /**
   * Draws the window corner image.
   * 
   * @param paramGraphics screen draw graphics handler.
   * @param paramInt1 x position.
   * @param paramInt2 y position.
   */
  private final void drawFrameCorner(Graphics paramGraphics, int paramInt1,
      int paramInt2) {
    // The clip is reset to the full screen first, so a corner drawn from inside drawMapPanel is
    // not cut by the map's clip.
    paramGraphics.setClip(0, 0, 176, 205);
    paramGraphics.drawImage(windowCornerImage, paramInt1, paramInt2, 20);
  }

  /**
   * Draws the grey briefing panel clipped to the opening frame.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawPanelRects(Graphics paramGraphics) {
    // The clip runs from the origin to the moving corner plus 8, so the panel appears to grow from
    // the top-left as frameCornerX and frameCornerY advance. The last call restores the
    // full-screen clip for later draws.
    paramGraphics.setClip(0, 0, frameCornerX + 8, frameCornerY + 8);
    paramGraphics.setColor(-8421505);
    paramGraphics.fillRect(PANEL_RECT[0], PANEL_RECT[1], PANEL_RECT[2], PANEL_RECT[3]);
    paramGraphics.fillRect(PANEL_LEFT[0], PANEL_LEFT[1], PANEL_LEFT[2], PANEL_LEFT[3]);
    paramGraphics.fillRect(PANEL_TOP[0], PANEL_TOP[1], PANEL_TOP[2], PANEL_TOP[3]);
    paramGraphics.fillRect(PANEL_RIGHT[0], PANEL_RIGHT[1], PANEL_RIGHT[2], PANEL_RIGHT[3]);
    paramGraphics.fillRect(PANEL_BOTTOM[0], PANEL_BOTTOM[1], PANEL_BOTTOM[2], PANEL_BOTTOM[3]);
    paramGraphics.setClip(0, 0, 176, 205);
  }

  /**
   * Draws the ten-segment level bar, green, yellow or red by level.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawVolumeBar(Graphics paramGraphics) {
    // Lit segments are coloured by the overall level, not by their position. Levels 1 to 4 use the
    // COLOR_GREEN value, 5 to 7 COLOR_YELLOW and 8 to 10 COLOR_RED. At level 6, six segments are
    // yellow and four are unlit. Segments sit 7 pixels apart from x 90, each 4 wide and 12 tall at
    // y 167.
    paramGraphics.setColor(-16777216);
    for (int i = 0; i < 10; i++) {
      if (i < volumeLevel) {
        if (volumeLevel <= 4) {
          paramGraphics.setColor(-16711936);
        } else if ((volumeLevel > 4) && (volumeLevel <= 7)) {
          paramGraphics.setColor(-256);
        } else {
          paramGraphics.setColor(-65536);
        }
      } else
        paramGraphics.setColor(-16777216);
      paramGraphics.fillRect(90 + i * 7, 167, 4, 12);
    }
  }

  /**
   * Draws the map clipped to the opening map frame.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawMapPanel(Graphics paramGraphics) {
    // The map is clipped between the origin and the opening corner plus 8. In phase 4,
    // updateBriefing has pinned the corner at the map's far corner.
    paramGraphics.setClip(0, 0, mapCornerX + 8, mapCornerY + 8);
    paramGraphics.drawImage(mapImage, 3, 74, 20);
    drawFrameCorner(paramGraphics, mapCornerX, mapCornerY);
    paramGraphics.setClip(0, 0, 176, 205);
  }

  /**
   * Draws the districts on the map; the current one blinks.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawDistricts(Graphics paramGraphics) {
    // The offsets place the sprites at the map's origin (3, 74). Districts below the saved world
    // are drawn unlocked, the saved one blinks, and later ones are drawn locked.
    unlockedDistricts.offsetX = 3;
    unlockedDistricts.offsetY = 74;
    lockedDistricts.offsetX = 3;
    lockedDistricts.offsetY = 74;
    for (int i = 0; i < 4; i++) {
      paramGraphics.setClip(0, 0, 176, 205);
      if (i <= SniperMIDlet.getSavedWorld()) {
        if (i == SniperMIDlet.getSavedWorld()) {
          if (districtBlinkPhase == 0) {
            unlockedDistricts.drawTimelineFrame(paramGraphics, i);
          }
        } else {
          unlockedDistricts.drawTimelineFrame(paramGraphics, i);
        }
      } else {
        lockedDistricts.drawTimelineFrame(paramGraphics, i);
      }
    }
    // This toggles once per call, so the current district shows on every other frame.
    districtBlinkPhase = (districtBlinkPhase + 1) % 2;
    paramGraphics.setClip(0, 0, 176, 205);
  }

  /**
   * Draws an image with interlaced scanlines that alternate each frame.
   * 
   * @param paramGraphics screen draw graphics handler.
   * @param paramInt1 x position.
   * @param paramInt2 y position.
   * @param paramImage the image to draw.
   */
  private final void drawInterlaced(Graphics paramGraphics, int paramInt1,
      int paramInt2, Image paramImage) {
    // The whole image is drawn once per image row, each time clipped to one line at y + 2i +
    // parity. Only every other image row therefore appears, and the set swaps each call. For
    // example, a 10-row image with parity 0 shows rows 0, 2, 4, 6 and 8. The clips for i of 5 and
    // up fall below the image and draw nothing. The clip is left on the last line, so callers
    // reset it afterwards.
    for (int i = 0; i < paramImage.getHeight(); i++) {
      paramGraphics.setClip(paramInt1, paramInt2 + i * 2 + frameToggle2,
          paramImage.getWidth(), 1);
      paramGraphics.drawImage(paramImage, paramInt1, paramInt2, 20);
    }
    frameToggle2 = (frameToggle2 + 1) % 2;
  }

  /**
   * Draws two skip arrows at the bottom left.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawSkipButtons(Graphics paramGraphics) {
    for (int i = 0; i < 2; i++) {
      // This draws two arrows at x 6 and x 16 on the y 183 row, matching the left soft key and the
      // left key, which start the game.
      paramGraphics.drawImage(skipImage, i * 10 + 6, 183, 20);
    }
  }

  /**
   * Draws the skip arrow at the bottom right.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawSkip(Graphics paramGraphics) {
    paramGraphics.drawImage(skipImage, 160, 183, 20);
  }

  /**
   * Draws the briefing screen for the current intro phase.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawBriefing(Graphics paramGraphics) {
    // Each phase adds one layer. Phase 0 is the blinking frame corner, 1 the growing panel, 2 the
    // panel plus a blinking map corner, and 3 the panel plus the growing map. Phase 4 draws
    // everything, with the cop portrait, districts, skip arrows and the typed text.
    paramGraphics.setColor(-16777216);
    paramGraphics.fillRect(0, 0, 176, 205);
    switch (briefingPhase) {
      case 0:
        // The corner is drawn only when frameToggle is 0. updateBriefing flips it every tick,
        // which gives the blink.
        switch (frameToggle) {
          case 0:
            drawFrameCorner(paramGraphics, frameCornerX, frameCornerY);
            break;
        }
        break;
      case 1:
        drawPanelRects(paramGraphics);
        break;
      case 2:
        drawPanelRects(paramGraphics);
        switch (frameToggle) {
          case 0:
            drawFrameCorner(paramGraphics, mapCornerX, mapCornerY);
            break;
        }
        break;
      case 3:
        drawPanelRects(paramGraphics);
        drawMapPanel(paramGraphics);
        break;
      case 4:
        drawPanelRects(paramGraphics);
        drawInterlaced(paramGraphics, 9, 8, copImage);
        drawMapPanel(paramGraphics);
        drawDistricts(paramGraphics);
        drawSkipButtons(paramGraphics);
        drawSkip(paramGraphics);
        drawOverlay(paramGraphics);
    }
  }

  /**
   * Draws the language flags with the selected one highlighted and named.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawFlagList(Graphics paramGraphics) {
    // Flags are stacked from y 45 in 25-pixel steps (45, 70, 95, 120 and 145). The selected flag
    // gets a filled 33-by-24 box starting 2 pixels above and left of it, and its prompt is drawn
    // in the top 45 pixels.
    int i = 45;
    paramGraphics.setColor(-16777216);
    paramGraphics.fillRect(0, 0, 176, 205);
    for (int j = 0; j < 5; j++) {
      if (j == selectedIndex) {
        paramGraphics.setColor(-16711936);
        SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.LANGUAGE_PROMPTS[j], 0, 0, 176, 45, 3);
        paramGraphics.fillRect(71, i - 2, 33, 24);
      }
      paramGraphics.drawImage(flagImages[j], 73, i, 20);
      i += 25;
    }
  }

  /**
   * Moves the selected menu item's offset back and forth between 0 and 10.
   */
  private final void updateBlink() {
    // blinkTick % 1 is 0 for every value, so the counter moves on every call: up from 0 to 10,
    // then down to 0, and round again. drawMenuItems calls this once per frame for the selected
    // item, so a full swing takes 20 frames.
    blinkTick += 1;
    if (blinkTick % 1 == 0)
      if (blinkDirection) {
        blinkCounter += 1;
        if (blinkCounter >= 10) {
          blinkOn = true;
          blinkDirection = false;
        }
      } else if (blinkOn) {
        blinkCounter -= 1;
        if (blinkCounter == 0) {
          blinkDirection = true;
          blinkOn = false;
        }
      }
  }

  /**
   * Draws the black bars at the top and bottom of the screen.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawFooterBars(Graphics paramGraphics) {
    // The bars cover y 0 to 29 and 175 to 204, framing the 145-pixel band where the cutscenes and
    // their fades are drawn.
    paramGraphics.setClip(0, 0, 176, 205);
    paramGraphics.setColor(-16777216);
    paramGraphics.fillRect(0, 0, 176, 30);
    paramGraphics.fillRect(0, 175, 176, 30);
  }

  /**
   * Draws the stage records screen.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawRecords(Graphics paramGraphics) {
    // This uses the briefing's layout drawn in one pass: panel, interlaced cop portrait, map, two
    // text columns and districts. Here the selected district blinks whether it is locked or
    // unlocked.
    paramGraphics.setColor(-16777216);
    paramGraphics.fillRect(0, 0, 176, 205);
    paramGraphics.setColor(-8421505);
    paramGraphics.fillRect(PANEL_RECT[0], PANEL_RECT[1], PANEL_RECT[2], PANEL_RECT[3]);
    paramGraphics.fillRect(PANEL_LEFT[0], PANEL_LEFT[1], PANEL_LEFT[2], PANEL_LEFT[3]);
    paramGraphics.fillRect(PANEL_TOP[0], PANEL_TOP[1], PANEL_TOP[2], PANEL_TOP[3]);
    paramGraphics.fillRect(PANEL_RIGHT[0], PANEL_RIGHT[1], PANEL_RIGHT[2], PANEL_RIGHT[3]);
    paramGraphics.fillRect(PANEL_BOTTOM[0], PANEL_BOTTOM[1], PANEL_BOTTOM[2], PANEL_BOTTOM[3]);
    drawInterlaced(paramGraphics, 9, 8, copImage);
    paramGraphics.setClip(0, 0, 176, 205);
    paramGraphics.drawImage(mapImage, 3, 74, 20);
    // The stageTextTop labels go in the left column and the stageTextBody values in the right,
    // line for line.
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, stageTextTop, 61, 12, 54, 56, 20);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, stageTextBody, 115, 12, 34, 56, 24);
    unlockedDistricts.offsetX = 3;
    unlockedDistricts.offsetY = 74;
    lockedDistricts.offsetX = 3;
    lockedDistricts.offsetY = 74;
    for (int i = 0; i < 4; i++) {
      paramGraphics.setClip(0, 0, 176, 205);
      if (i < SniperMIDlet.getUnlockedStageCount()) {
        if (i == selectedIndex) {
          if (districtBlinkPhase == 0) {
            unlockedDistricts.drawTimelineFrame(paramGraphics, i);
          }
        } else {
          unlockedDistricts.drawTimelineFrame(paramGraphics, i);
        }
      } else if (i == selectedIndex) {
        if (districtBlinkPhase == 0) {
          lockedDistricts.drawTimelineFrame(paramGraphics, i);
        }
      } else {
        lockedDistricts.drawTimelineFrame(paramGraphics, i);
      }
    }
    paramGraphics.setClip(0, 0, 176, 205);
    drawBackButton(paramGraphics);
    districtBlinkPhase = (districtBlinkPhase + 1) % 2;
  }

  /**
   * Draws the stage select screen.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawStageSelect(Graphics paramGraphics) {
    // This matches drawRecords, except that the value column is 54 wide with the same alignment
    // value as the labels, and both the accept and back buttons are drawn.
    paramGraphics.setColor(-16777216);
    paramGraphics.fillRect(0, 0, 176, 205);
    paramGraphics.setColor(-8421505);
    paramGraphics.fillRect(PANEL_RECT[0], PANEL_RECT[1], PANEL_RECT[2], PANEL_RECT[3]);
    paramGraphics.fillRect(PANEL_LEFT[0], PANEL_LEFT[1], PANEL_LEFT[2], PANEL_LEFT[3]);
    paramGraphics.fillRect(PANEL_TOP[0], PANEL_TOP[1], PANEL_TOP[2], PANEL_TOP[3]);
    paramGraphics.fillRect(PANEL_RIGHT[0], PANEL_RIGHT[1], PANEL_RIGHT[2], PANEL_RIGHT[3]);
    paramGraphics.fillRect(PANEL_BOTTOM[0], PANEL_BOTTOM[1], PANEL_BOTTOM[2], PANEL_BOTTOM[3]);
    drawInterlaced(paramGraphics, 9, 8, copImage);
    paramGraphics.setClip(0, 0, 176, 205);
    paramGraphics.drawImage(mapImage, 3, 74, 20);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, stageTextTop, 61, 12, 54, 56, 20);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, stageTextBody, 115, 12, 54, 56, 20);
    unlockedDistricts.offsetX = 3;
    unlockedDistricts.offsetY = 74;
    lockedDistricts.offsetX = 3;
    lockedDistricts.offsetY = 74;
    for (int i = 0; i < 4; i++) {
      paramGraphics.setClip(0, 0, 176, 205);
      if (i < SniperMIDlet.getUnlockedStageCount()) {
        if (i == selectedIndex) {
          if (districtBlinkPhase == 0) {
            unlockedDistricts.drawTimelineFrame(paramGraphics, i);
          }
        } else {
          unlockedDistricts.drawTimelineFrame(paramGraphics, i);
        }
      } else if (i == selectedIndex) {
        if (districtBlinkPhase == 0) {
          lockedDistricts.drawTimelineFrame(paramGraphics, i);
        }
      } else {
        lockedDistricts.drawTimelineFrame(paramGraphics, i);
      }
    }
    paramGraphics.setClip(0, 0, 176, 205);
    drawAcceptButton(paramGraphics);
    drawBackButton(paramGraphics);
    districtBlinkPhase = (districtBlinkPhase + 1) % 2;
  }

  /**
   * Draws the sound prompt with its two soft key labels.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawSoundPrompt(Graphics paramGraphics) {
    paramGraphics.setColor(-16777216);
    paramGraphics.fillRect(0, 0, 176, 205);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(39), 0, 0, 176, 205, 3);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(36), acceptX, acceptY, 176, 205, 20);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(37), 0, acceptY, 174, 205, 24);
  }

  /**
   * Draws the help text.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawQuestionScreen(Graphics paramGraphics) {
    paramGraphics.setColor(-16777216);
    paramGraphics.fillRect(0, 0, 176, 205);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(59), 0, 0, 176, 205, 3);
  }

  /**
   * Draws the menu items, sliding in or out, with the cursor on the selected
   * one.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawMenuItems(Graphics paramGraphics) {
    // Items start at (80, 144), and each following item is 5 pixels left and 10 pixels lower. The
    // slide-in lerps x from 220, off the 176-wide screen, to 80, and the slide-out lerps from 80
    // back to 220. The cursor and blink offset appear only at rest (messageMode 1).
    int i = 80;
    int j = 144;
    switch (messageMode) {
      case 0:
        i = MathUtils.lerpInt(220, 80, messageProgress);
        j = 144;
        break;
      case 1:
        i = 80;
        j = 144;
        break;
      case 2:
        i = MathUtils.lerpInt(80, 220, messageProgress);
        j = 144;
    }
    for (int k = 0; k < menuCount; k++) {
      int m = 0;
      if ((k == selectedIndex) && (messageMode == 1)) {
        // The cursor sits 19 pixels left of the item start and 2 pixels above it. For example,
        // main menu item 2 starts at (70, 164), so the cursor is at (51, 162).
        paramGraphics.drawImage(cursorImage, i - 9 - 10, j - 2, 20);
        updateBlink();
        m = blinkCounter;
      }
      SniperMIDlet.textRenderer.drawString(paramGraphics, (String) menuItems.elementAt(k), i + m, j, 20);
      i += -5;
      j += 10;
    }
  }

  /**
   * Draws the text currently being typed.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  public final void drawOverlay(Graphics paramGraphics) {
    // textRenderer draws as much of the typed text as the current time allows since startTyping.
    SniperMIDlet.textRenderer.drawTyping(paramGraphics, System.currentTimeMillis());
  }

  /**
   * Draws the game over screen.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawGameOver(Graphics paramGraphics) {
    paramGraphics.drawImage(cemeteryImage, 0, cutsceneY, 20);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(29), 0, 0, 176, 205, 3);
    drawFooterBars(paramGraphics);
    switch (cutsceneState) {
      case -2:
      case 2:
        paramGraphics.drawImage(fadeOverlay, 0, 30, 20);
    }
    drawAcceptButton(paramGraphics);
  }

  /**
   * Draws one frame of the ending cutscene.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawCutsceneFrame(Graphics paramGraphics) {
    // The sky fill and sun come first. From state -1 on, the blades, helicopter and buildings are
    // layered over them. In state -2 only the sky and sun sit under the fade.
    paramGraphics.setColor(-3635934);
    paramGraphics.fillRect(0, 30, 176, 145);
    paramGraphics.drawImage(sunImage, 65, 115, 20);
    if (cutsceneState != -2) {
      // The blade sprite shares the helicopter's position and animates by wall-clock time,
      // independent of the tick rate.
      bladeSprite.offsetX = (short) planeX;
      bladeSprite.offsetY = (short) planeY;
      paramGraphics.setClip(0, 0, 176, 205);
      bladeSprite.drawAtTime(paramGraphics, System.currentTimeMillis());
      paramGraphics.setClip(0, 0, 176, 205);
      paramGraphics.drawImage(helicopterImage, planeX, planeY, 20);
      paramGraphics.drawImage(buildingsImage, 0, skyY, 20);
    }
    switch (cutsceneState) {
      // States 0 and 1 add the grey panel 30 pixels down. State 0 adds the cop portrait at (9, 38)
      // and state 1 the sniper face at (112, 38).
      case 0:
        paramGraphics.setColor(-8421505);
        paramGraphics.fillRect(PANEL_RECT[0], PANEL_RECT[1] + 30, PANEL_RECT[2], PANEL_RECT[3]);
        paramGraphics.fillRect(PANEL_LEFT[0], PANEL_LEFT[1] + 30, PANEL_LEFT[2], PANEL_LEFT[3]);
        paramGraphics.fillRect(PANEL_TOP[0], PANEL_TOP[1] + 30, PANEL_TOP[2], PANEL_TOP[3]);
        paramGraphics.fillRect(PANEL_RIGHT[0], PANEL_RIGHT[1] + 30, PANEL_RIGHT[2], PANEL_RIGHT[3]);
        paramGraphics.fillRect(PANEL_BOTTOM[0], PANEL_BOTTOM[1] + 30, PANEL_BOTTOM[2], PANEL_BOTTOM[3]);
        drawInterlaced(paramGraphics, 9, 38, copImage);
        break;
      case 1:
        paramGraphics.setColor(-8421505);
        paramGraphics.fillRect(PANEL_RECT[0], PANEL_RECT[1] + 30, PANEL_RECT[2], PANEL_RECT[3]);
        paramGraphics.fillRect(PANEL_LEFT[0], PANEL_LEFT[1] + 30, PANEL_LEFT[2], PANEL_LEFT[3]);
        paramGraphics.fillRect(PANEL_TOP[0], PANEL_TOP[1] + 30, PANEL_TOP[2], PANEL_TOP[3]);
        paramGraphics.fillRect(PANEL_RIGHT[0], PANEL_RIGHT[1] + 30, PANEL_RIGHT[2], PANEL_RIGHT[3]);
        paramGraphics.fillRect(PANEL_BOTTOM[0], PANEL_BOTTOM[1] + 30, PANEL_BOTTOM[2], PANEL_BOTTOM[3]);
        drawInterlaced(paramGraphics, 112, 38, sniperFaceImage);
    }
    paramGraphics.setClip(0, 0, 176, 205);
    drawFooterBars(paramGraphics);
  }

  /**
   * Draws the screen of the current state.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawCurrentState(Graphics paramGraphics) {
    switch (currentState) {
      case STATE_SPLASH:
        paramGraphics.setColor(-16777216);
        paramGraphics.fillRect(0, 0, 176, 205);
        // Step 0 draws the first logo screen under the full-screen overlay. Steps 1 and 2 place
        // overlays sized to the logo or title at those images' positions, so the sizes used in
        // updateIntro and updateFadeOut must match these.
        switch (introStep) {
          case 0:
            paramGraphics.setColor(-6697984);
            paramGraphics.fillRect(0, 0, 176, 205);
            paramGraphics.drawImage(zedLogoImage, 17, 0, 20);
            paramGraphics.setColor(-16777216);
            paramGraphics.fillRoundRect(-19, 48, 181, 129, 19, 19);
            paramGraphics.drawImage(logoImage, logoX, logoY, 20);
            paramGraphics.drawImage(fadeOverlay, 0, 0, 20);
            break;
          case 1:
            SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(40), 0, 0, 176, 205, 3);
            paramGraphics.drawImage(fadeOverlay, logoX, logoY, 20);
            break;
          case 2:
            paramGraphics.drawImage(titleImage, titleX, titleY, 20);
            paramGraphics.drawImage(fadeOverlay, titleX, titleY, 20);
        }
        break;
      case STATE_MAIN_MENU:
      case STATE_OPTIONS:
      case STATE_SOUND:
      case STATE_CONTINUE_MENU:
      case STATE_PLAY_MENU:
      case STATE_EXTRAS:
        paramGraphics.drawImage(menuImage, 0, 0, 20);
        drawMenuItems(paramGraphics);
        // The main menu has no parent screen, so it shows no back icon.
        if (currentState != STATE_MAIN_MENU) {
          drawBackButton(paramGraphics);
        }
        // The volume bar appears only while the volume item is selected.
        if ((currentState == STATE_SOUND) && (selectedIndex == 1)) {
          drawVolumeBar(paramGraphics);
        }
        drawAcceptButton(paramGraphics);
        break;
      case STATE_RECORDS:
        drawRecords(paramGraphics);
        break;
      case STATE_HELP:
        drawQuestionScreen(paramGraphics);
        drawBackButton(paramGraphics);
        break;
      case STATE_BRIEFING:
        drawBriefing(paramGraphics);
        break;
      case STATE_RESULTS:
        drawResultsPanel(paramGraphics);
        paramGraphics.setClip(0, 0, 176, 205);
        drawSkip(paramGraphics);
        break;
      case STATE_CREDITS:
        drawLogoLower(paramGraphics);
        paramGraphics.setClip(0, 0, 176, 205);
        drawBackButton(paramGraphics);
        break;
      case STATE_LANGUAGE:
      case STATE_LANGUAGE_OPTIONS:
        drawFlagList(paramGraphics);
        drawAcceptButton(paramGraphics);
        if (currentState == STATE_LANGUAGE_OPTIONS)
          drawBackButton(paramGraphics);
        break;
      case STATE_SOUND_PROMPT:
        drawSoundPrompt(paramGraphics);
        break;
      case STATE_CONFIRM_NEW:
        drawMessageFrame(paramGraphics);
        drawBackButton(paramGraphics);
        drawAcceptButton(paramGraphics);
        break;
      case STATE_STAGE_SELECT:
        drawStageSelect(paramGraphics);
        break;
      case STATE_GAME_OVER:
        drawGameOver(paramGraphics);
        break;
      case STATE_ENDING:
        switch (cutsceneState) {
          case -2:
          case 2:
            drawCutsceneFrame(paramGraphics);
            paramGraphics.drawImage(fadeOverlay, 0, 30, 20);
            break;
          case -1:
            drawCutsceneFrame(paramGraphics);
            break;
          case 0:
            drawCutsceneFrame(paramGraphics);
            SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(42), TEXT_AREA[0], TEXT_AREA[1] + 30, TEXT_AREA[2],
                TEXT_AREA[3], 20);
            break;
          case 1:
            drawCutsceneFrame(paramGraphics);
            SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(58), 9, 38, TEXT_AREA[2], TEXT_AREA[3], 20);
            break;
          case 4:
            paramGraphics.setColor(-16777216);
            paramGraphics.fillRect(0, 0, 176, 205);
            SniperMIDlet.textRenderer.drawTextBox(paramGraphics,
                ResourceLoader.getLine(9) + " : " + CHEAT_CODES[selectedCode], 0, 0, 176, 205, 3);
            break;
        }
        drawAcceptButton(paramGraphics);
        break;
      case STATE_CHEATS:
        drawCodeEntry(paramGraphics);
        drawBackButton(paramGraphics);
        break;
    }
  }

  /**
   * Draws the virtual alphabet keypad, the entered code and its feedback.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawCodeEntry(Graphics paramGraphics) {
    // The cursor image is drawn at the centre minus 4. The typed code appears 5 pixels under the
    // grid and the feedback 20 pixels under it. The feedback hides itself, during drawing, once
    // more than a second has passed since checkCheat.
    paramGraphics.setColor(-16777216);
    paramGraphics.fillRect(0, 0, 176, 205);
    paramGraphics.drawImage(imgCodeGrid, codeLeft, codeTop, 20);
    paramGraphics.drawImage(cursorImage, cursorX - 4, cursorY - 4, 20);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(23) + codeEntered, 0, codeTop +
            imgCodeGrid.getHeight() + 5, 176, 20, 3);
    if (codeFeedbackShow) {
      SniperMIDlet.textRenderer.drawTextBox(paramGraphics, codeFeedbackText, 0, codeTop +
              imgCodeGrid.getHeight() + 20, 176, 20, 3);
      if (System.currentTimeMillis() - codeFeedbackStart > 1000L)
        codeFeedbackShow = false;
    }
  }

  /**
   * Draws the credits text in the upper half and the logo below it.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawLogoLower(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 205);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(48), 0, 0, 176, 102, 3);
    paramGraphics.drawImage(logoImage, logoX, 102, 20);
  }

  /**
   * Draws the message frame with its text.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawMessageFrame(Graphics paramGraphics) {
    paramGraphics.drawImage(messageFrameImage, 34, 83, 20);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, ResourceLoader.getLine(41), 34, 83, 108, 39, 3);
  }

  /**
   * Draws the results clipboard with labels, values and the grade.
   * 
   * @param paramGraphics screen draw graphics handler.
   */
  private final void drawResultsPanel(Graphics paramGraphics) {
    // All positions are offsets from the clipboard. The title is 53 pixels down across the full
    // width. The labels start at x + 27 and the values at x + 96, both from y + 77 and 78 pixels
    // tall. Grade frame gradeIndex is drawn at (x + 106, y + 155).
    paramGraphics.setColor(-16777216);
    paramGraphics.fillRect(0, 0, 176, 205);
    paramGraphics.drawImage(clipboardImage, clipboardX, clipboardY, 20);
    paramGraphics.setClip(0, 0, 176, 205);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, titleText, clipboardX, clipboardY + 53,
        clipboardWidth, 16, 3);
    paramGraphics.setClip(0, 0, 176, 205);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, resultsText, clipboardX + 27, clipboardY + 77,
        67, 78, 20);
    paramGraphics.setClip(0, 0, 176, 205);
    SniperMIDlet.textRenderer.drawTextBox(paramGraphics, resultsStats, clipboardX + 96, clipboardY + 77,
        26, 78, 1);
    paramGraphics.setClip(0, 0, 176, 205);
    gradeSprite.offsetX = ((short) (clipboardX + 106));
    gradeSprite.offsetY = ((short) (clipboardY + 155));
    gradeSprite.drawTimelineFrame(paramGraphics, gradeIndex);
  }

  /**
   * Restarts the main menu idle timer.
   */
  private void resetIdleTimer() {
    idleStart = System.currentTimeMillis();
  }

  /**
   * Switches to demo mode after five idle seconds, if the MIDlet allows it.
   * 
   * @param paramLong current time in milliseconds.
   */
  private void checkIdleTimeout(long paramLong) {
    // The timeout is 5000 ms since the last key or since entering the main menu. If canPlayDemo
    // refuses, the check repeats every tick without restarting the timer.
    if (paramLong - idleStart >= 5000L)
      if (midlet.canPlayDemo()) {
        requestMode(MODE_DEMO);
      }
  }

  /**
   * Scrolls the credits up by one pixel, down to -360.
   */
  private final void scrollStep() {
    // The credits move one pixel per tick. Going from 140 to -360 takes 500 ticks, each at least
    // 30 ms long.
    scrollOffset -= 1;
    if (scrollOffset <= -360) {
      scrollOffset = -360;
    }
  }

  /**
   * Moves to the next intro screen, or to the main menu after the last one.
   * 
   * @param paramLong current time in milliseconds.
   */
  private final void updateIntro(long paramLong) {
    // introStep goes 0, 1, 2. Each step restarts introStart and swaps in a transparent overlay
    // sized for the next screen. After step 2, the main menu follows.
    if (introStep < 2) {
      introStep = ((byte) (introStep + 1));
      introStart = paramLong;
      switch (introStep) {
        case 0:
        case 1:
          createFadeOverlay(logoImage.getWidth(), logoImage.getHeight(), 0);
          break;
        case 2:
          createFadeOverlay(titleW, titleH, 0);
      }
    } else {
      switchState((short) 0);
    }
  }

  /**
   * Fades the current intro screen out after 1.5 seconds.
   * 
   * @param paramLong time elapsed on the current intro screen.
   */
  private final void updateFadeOut(long paramLong) {
    // Each intro screen starts fading 1.5 seconds in. Alpha rises from 0 to 255 over the next 1.5
    // seconds and reaches full black at 3 seconds, when tick advances. For example, at 2250 ms the
    // fraction is 0.5, giving roughly half opacity.
    if (paramLong >= 1500L) {
      int i = MathUtils.lerpInt(0, 255, (paramLong - 1500L)
          * 1.0F / 1500.0F);
      switch (introStep) {
        case 0:
          createFadeOverlay(176, 205, i);
          break;
        case 1:
          createFadeOverlay(logoImage.getWidth(), logoImage.getHeight(), i);
          break;
        case 2:
          createFadeOverlay(titleW, titleH, i);
      }
    }
  }

  /**
   * Updates the animations and timers of the current state.
   */
  private final void tick() {
    // One timestamp serves the whole tick, so every timer in a state compares against the same
    // time.
    long now = System.currentTimeMillis();
    switch (currentState) {
      case STATE_SPLASH:
        long l2 = now - introStart;
        updateFadeOut(l2);
        // The intro advances after 3 seconds or as soon as a key has asked to skip.
        if ((l2 >= 3000L) || (skipRequested)) {
          updateIntro(now);
        }
        break;
      case STATE_MAIN_MENU:
      case STATE_OPTIONS:
      case STATE_SOUND:
      case STATE_CONTINUE_MENU:
      case STATE_STAGE_SELECT:
      case STATE_PLAY_MENU:
      case STATE_EXTRAS:
        switch (messageMode) {
          case 0:
            // This is the slide-in progress. At 500 ms the fraction is 0.5, and drawMenuItems
            // places the first item halfway from 220 to 80, at x 150.
            l2 = now - messageStart;
            messageProgress = (l2 * 1.0F / 1000.0F);
            if (l2 > 1000L) {
              messageMode = 1;
            }
            break;
          case 2:
            l2 = now - messageStart;
            messageProgress = (l2 * 1.0F / 1000.0F);
            if (l2 > 1000L) {
              // The mode is handed over first, then the state.
              requestMode(pendingMode);
              switchState(pendingMenuState);
            }
            break;
        }
        // Only the main menu can drop into the demo after idling.
        if (currentState == STATE_MAIN_MENU) {
          checkIdleTimeout(now);
        }
        break;
      case STATE_CODE_PAD:
      case STATE_CHEATS:
        // Each held direction moves the cursor 2 pixels per tick, so two held keys move it
        // diagonally.
        if (leftHeld) {
          moveCursorLeft();
        }
        if (rightHeld) {
          moveCursorRight();
        }
        if (downHeld) {
          moveCursorDown();
        }
        if (upHeld) {
          moveCursorUp();
        }
        break;
      case STATE_BRIEFING:
        updateBriefing();
        break;
      case STATE_CREDITS:
        scrollStep();
        break;
      case STATE_GAME_OVER:
        switch (cutsceneState) {
          // The game over sequence fades in over 5 seconds from alpha 255 to 0. State 3 then
          // scrolls the cemetery from y 30 to -84 over 5 seconds, and state 2 fades back to black
          // over 5 seconds and returns to the main menu, 15 seconds in all unless a key leaves
          // early.
          case -2:
            l2 = now - cutsceneStart;
            if (l2 > 5000L) {
              cutsceneStart = now;
              cutsceneState = 3;
            } else {
              createFadeOverlay(176, 145, MathUtils.lerpInt(255, 0, l2 * 1.0F / 5000.0F));
            }
            break;
          case 2:
            l2 = now - cutsceneStart;
            if (l2 > 5000L) {
              switchState((short) 0);
            } else {
              createFadeOverlay(176, 145, MathUtils.lerpInt(0, 255,
                  l2 * 1.0F / 5000.0F));
            }
            break;
          case 3:
            l2 = now - cutsceneStart;
            if (l2 > 5000L) {
              cutsceneState = 2;
              cutsceneStart = now;
            } else {
              cutsceneY = MathUtils.lerpInt(30, -84, l2
                  * 1.0F / 5000.0F);
            }
        }
        break;
      case STATE_ENDING:
        switch (cutsceneState) {
          case -2:
            l2 = now - cutsceneStart;
            if (l2 > 5000L) {
              cutsceneStart = now;
              skyStart = now;
              // This sets up the flight: leg 0 to 1, with the buildings rising from y 205 to 129
              // during that first leg.
              skyFrom = 0;
              skyTo = 1;
              skyY = 205;
              skyFromY = 205;
              skyToY = 129;
              cutsceneState = -1;
            } else {
              createFadeOverlay(176, 145, MathUtils.lerpInt(255, 0, l2 * 1.0F / 5000.0F));
            }
            break;
          case -1:
            // fly the helicopter along its path while the buildings rise
            float f5 = (now - skyStart) * 1.0F / 5000.0F;
            // When a leg ends, the next leg starts at fraction 0 with the buildings held at 129.
            // After the leg from 1 to 2, the cutscene moves on to the cop caption.
            if (f5 > 1.0F) {
              if (skyTo < 2) {
                skyToY = 129;
                skyFromY = 129;
                skyFrom = skyTo;
                skyTo += 1;
                skyStart = now;
                f5 = 0.0F;
              } else {
                cutsceneStart = now;
                cutsceneState = 0;
              }
            }
            skyY = MathUtils.lerpInt(skyFromY, skyToY, f5);
            // For example, halfway through leg 0, planeX is lerpInt(-67, -9, 0.5), which is -38,
            // and planeY is lerpInt(51, 79, 0.5), which is 65.
            planeX = MathUtils.lerpInt(HELICOPTER_PATH[skyFrom][0], HELICOPTER_PATH[skyTo][0], f5);
            planeY = MathUtils.lerpInt(HELICOPTER_PATH[skyFrom][1], HELICOPTER_PATH[skyTo][1], f5);
            break;
          case 0:
            // The cop caption shows for 5 seconds, then the sniper caption for 5 seconds. The
            // fade-out starts from a transparent overlay.
            if (now - cutsceneStart > 5000L) {
              cutsceneState = 1;
              cutsceneStart = now;
            }
            break;
          case 1:
            if (now - cutsceneStart > 5000L) {
              cutsceneState = 2;
              cutsceneStart = now;
              createFadeOverlay(176, 145, 0);
            }
            break;
          case 2:
            l2 = now - cutsceneStart;
            if (l2 > 5000L) {
              cutsceneState = 4;
              cutsceneStart = now;
              // This picks which cheat code the final screen shows.
              selectedCode = MathUtils.randomInt(0, 2);
            } else {
              createFadeOverlay(176, 145, MathUtils.lerpInt(0, 255, l2 * 1.0F / 5000.0F));
            }
            break;
          case 4:
            l2 = now - cutsceneStart;
            // After 5 seconds of the code screen, the credits (9) follow.
            if (l2 > 5000L)
              switchState((short) 9);
            else {
              MathUtils.lerpInt(0, 255,
                  l2 * 1.0F / 5000.0F);
            }
        }
        break;
    }
  }

  /**
   * Update and repaint loop; releases resources when stopped.
   */
  public final void run() {
    // running is set here, so paint and keys work only while this loop is active. Each pass
    // updates, paints synchronously through serviceRepaints, then sleeps 30 ms. An interrupt only
    // cuts that sleep short.
    running = true;
    while (running) {
      tick();
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(30L);
      } catch (InterruptedException e1) {
      }
    }
    // This runs once requestMode, switchState or resetInput has cleared running, and drops the
    // screen's images and texts.
    releaseResources();
  }
}
