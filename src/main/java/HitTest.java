/*
 * Runs one play session of the game on a GameCanvas: run() loops on its own thread, drives a byte
 * state machine (fade-in, bars sliding in, playing, pause menu, bars sliding out, fade-out), feeds
 * time to GameStage and then repaints synchronously every 20 ms. paint renders the M3G world into
 * an offscreen image the size of the play area, blits it below a 28-pixel top bar, and layers the
 * 2D HUD, scope, bullets, messages, menu and intro panels on top. Key events are translated into
 * GameStage key codes. The loop, paint and key handlers share state, offsetY, fadeStart, the fade
 * overlay and the shot-animation flags. The constructor must finish loading assets before run
 * starts, and when the loop ends releaseAssets drops every reference, so an instance serves a
 * single session.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public class HitTest extends GameCanvas implements Runnable {
    private static final int ROW_BASE = 14;
    private static final int FIRST_ROW = 0;
    public static final int ZERO_INDEX = 0;
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final int BUTTON_COUNT = 3;
    /**
     * Sleep after each loop iteration, so a frame takes at least 20 ms plus update and paint time,
     * which caps the loop near 50 frames per second.
     */
    public static final long FRAME_DELAY_MS = 20L;
    public static final int SCREEN_WIDTH = 176;
    /**
     * Screen layout used throughout: the top bar covers rows 0 to 27, the play area is PLAY_HEIGHT
     * 149 rows from 28 to 176, and the footer starts at FOOTER_TOP 177 and is 28 rows high, ending
     * at 177 + 28 = 205.
     */
    public static final int SCREEN_HEIGHT = 205;
    public static final int TOP_BAR_HEIGHT = 28;
    public static final int BAR_OFFSET = 28;
    public static final int PANEL_TOP = 88;
    public static final int PANEL_HALF = 76;
    // mark0 positions on each level's blueprint
    private static final int[][][] BLUEPRINT_HOLES = new int[][][] {
                new int[][] {
                        new int[] { 46, 44 },
                        new int[] { 110, 29 },
                        new int[] { 46, 78 },
                        new int[] { 110, 79 }
                },
                new int[][] {
                        new int[] { 65, 38 },
                        new int[] { 44, 27 },
                        new int[] { 44, 50 },
                        new int[] { 121, 31 },
                        new int[] { 109, 27 },
                        new int[] { 133, 27 },
                        new int[] { 43, 79 },
                        new int[] { 65, 84 },
                        new int[] { 108, 79 },
                        new int[] { 132, 80 }
                },
                new int[][] {
                        new int[] { 48, 35 },
                        new int[] { 48, 54 },
                        new int[] { 105, 89 },
                        new int[] { 123, 89 }
                },
                new int[][] {
                        new int[] { 34, 21 },
                        new int[] { 33, 57 },
                        new int[] { 88, 30 },
                        new int[] { 122, 30 },
                        new int[] { 34, 82 },
                        new int[] { 88, 82 },
                        new int[] { 122, 82 }
                }
        };
    // mark1 positions on each level's blueprint
    private static final int[][][] BLUEPRINT_MARKS = new int[][][] {
                new int[][] {
                        new int[] { 64, 38 },
                        new int[] { 64, 51 },
                        new int[] { 103, 30 },
                        new int[] { 118, 30 },
                        new int[] { 64, 79 },
                        new int[] { 103, 79 },
                        new int[] { 118, 79 }
                },
                new int[][] {
                        new int[] { 39, 39 },
                        new int[] { 120, 22 },
                        new int[] { 38, 75 },
                        new int[] { 119, 75 }
                },
                new int[][] {
                        new int[] { 28, 29 },
                        new int[] { 28, 60 },
                        new int[] { 28, 83 },
                        new int[] { 100, 83 },
                        new int[] { 127, 83 }
                },
                new int[][] {
                        new int[] { 37, 28 },
                        new int[] { 37, 49 },
                        new int[] { 96, 17 },
                        new int[] { 115, 17 },
                        new int[] { 37, 69 },
                        new int[] { 96, 68 },
                        new int[] { 116, 68 }
                }
        };
    /**
     * The arrays above hold four levels each and drawIntro indexes them with
     * SniperMIDlet.getSavedWorld(), so the saved world must be 0 to 3 or drawing the blueprint
     * marks throws ArrayIndexOutOfBoundsException.
     */
    public static final int MAX_FRAME_MS = 1000;
    public static final int LAST_TICK = 985;
    public static final int TICK_MS = 1000;
    public static final int ORIGIN = 0;
    public static final int HEADER_HEIGHT = 28;
    public static final int CANVAS_WIDTH = 176;
    public static final int PLAY_HEIGHT = 149;
    public static final int MID_X = 88;
    public static final int MID_Y = 74;
    public static final int LABEL_OFFSET = 27;
    public static final int TITLE_Y = 41;
    public static final int BODY_X = 5;
    public static final int BODY_Y = 159;
    public static final int MENU_WIDTH = 108;
    public static final int MENU_TOP = 39;
    public static final int MENU_X = 34;
    public static final int MENU_Y = 83;
    private static final int CURSOR_X = 46;
    private static final int CURSOR_Y_FIRST = 95;
    private static final int CURSOR_HALF_Y = 62;
    private static final int PANEL_Y = 95;
    private static final int ROW_HEIGHT = 10;
    public static final int AMMO_X = 144;
    public static final int AMMO_Y = 138;
    public static final short NO_SHIFT = 0;
    public static final int DEFAULT_OFFSET = 0;
    public static final int BAR_TOP = 28;
    public static final int WIDTH_FULL = 176;
    public static final int FOOTER_TOP = 177;
    public static final int CENTER_Y = 88;
    public static final int TEXT_Y = 102;
    public static final short ICON_W = 14;
    public static final short STEP_ONE = 1;
    public static final short SIDE_INSET = 22;
    public static final short ICON_STEP = 16;
    public static final short NO_OFFSET = 0;
    public static final short NO_OFFSET_Y = 0;
    public static final short STRIP_WIDTH = 68;
    public static final short ICON_PAD = 16;
    public static final short RIGHT_EDGE = 146;
    public static final short STEP_TWO = 1;
    public static final short SIDE_INSET_ALT = 22;
    public static final short ICON_PAD_ALT = 16;
    public static final int ROW_COUNT = 10;
    private static final int MAGAZINE_X = 139;
    private static final int MAGAZINE_Y = 163;
    private static final int BULLET_X = 141;
    private static final int BULLET_Y = 164;
    /**
     * State codes held in the state field. run moves through 1, 2, 3, 4, 5 and then calls
     * finishGame; the code here never assigns 0 itself, so the pause menu is entered only through
     * setState. Keys are forwarded only in states 3 and 0.
     */
    public static final byte STATE_PAUSE_MENU = 0;
    public static final byte STATE_FADE_IN = 1;
    public static final byte STATE_BARS_IN = 2;
    public static final byte STATE_PLAYING = 3;
    public static final byte STATE_BARS_OUT = 4;
    public static final byte STATE_FADE_OUT = 5;
    /**
     * Each fade lasts 6 s and each bar slide 2 s; run compares these against the time since
     * fadeStart.
     */
    private static final int FADE_MS = 6000;
    private static final int BAR_SLIDE_MS = 2000;
    public static final int COUNT_TEN = 10;
    public static final int FIELD_52 = 52;
    public static final int DEFAULT_COUNT = 3;
    public static final int MAX_SLOTS = 14;
    public static final int START_INDEX = 0;
    public static final int RESET_VALUE = 0;
    public static final int TEN_ALT = 10;
    public static final int ZERO_SLOT = 0;
    public static final int ZERO_X = 0;
    public static final int HALF_HEIGHT = 149;
    public static final int ROW_LIMIT = 168;
    public static final int SPEED_THREE = 3;
    public static final int SEVEN = 7;
    public static final short SHORT_FOUR = 4;
    public static final short SHORT_169 = 169;
    public static final int ICONS_X = 142;
    public static final int TWO = 2;
    public static final short FRAME_36 = 36;
    public static final short FRAME_33 = 33;
    /**
     * ARGB colours: BLACK is 0xFF000000 (opaque black) and RED is 0xFFFF0000.
     */
    public static final int BLACK = -16777216;
    public static final int NONE = -1;
    public static final int RED = -65536;
    private boolean running;
    private boolean firstFrame;
    private Graphics3D graphics3D;
    /**
     * Timestamp, on run's elapsedTime scale, at which the current timed phase began; the fade and
     * bar-slide states share it and each state change resets it.
     */
    private long fadeStart;
    /**
     * Vertical position of the top banner, score, lives and icons: -28 keeps them hidden above the
     * screen, 0 shows them fully; run interpolates it while the bars slide.
     */
    private int offsetY;
    /**
     * Grows by 15 on every frame in which the player is hit and feeds Math.sin to make a
     * horizontal shake; nothing in this class resets it.
     */
    private int shakeTimer;
    private SniperMIDlet midlet;
    private GameStage world;
    private Graphics offscreenGraphics;
    private byte state;
    private int cursorHalfW;
    private int cursorHalfH;
    private int blueprintW;
    private int blueprintH;
    private int blueprintX;
    private int blueprintY;
    /**
     * Chamber-animation progress: drawChamberStep raises bulletShiftY from 0 to 3 and then
     * bulletShiftX from 0 to 3, one step per frame.
     */
    private int bulletShiftY;
    private int bulletShiftX;
    private Image scopeImage;
    private Image offscreenImage;
    private Image backgroundImage;
    private Image upBannerImage;
    private Image bulletsImage;
    private Image cursorImage;
    private Image impactZonesImage;
    private Image bulletHoleImage;
    private Image iconBulletsImage;
    private Image iconVestImage;
    private Image magazineImage;
    private Image specialBulletHeadImage;
    private Image humanBodyImage;
    private Image fadeOverlayImage;
    private Image messageFrameImage;
    private Image blueprintImage;
    private Image hitMarkImage;
    private Image missMarkImage;
    private Image menuCursorImage;
    private SpriteAnimation impactZoneSprite;
    private SpriteAnimation bulletsSprite;
    /**
     * Current time relative to SniperMIDlet.getClockOffset(), computed once at the top of each
     * loop pass so every state in that pass sees the same value.
     */
    private long elapsedTime;
    /**
     * When true, paint clears the whole screen and redraws every bar; paint resets it to false, so
     * later frames redraw only dirty regions.
     */
    private boolean fullRepaint;
    /**
     * shotAnimating is true from startShotAnimation until drawChamberStep completes;
     * chamberingRound marks the second half, when the stack slides back into place.
     */
    private boolean shotAnimating;
    private boolean chamberingRound;

    /**
     * paint draws only a black screen until the constructor has loaded everything and set this.
     */
    private boolean assetsLoaded = false;
    /**
     * Toggled between 0 and 1 by drawIntro; intro messages and blueprint marks are drawn only when
     * it is 0, so they blink at half the frame rate.
     */
    private int blinkState = 0;
    private PowerBarScreen loader;

    public HitTest(
            SniperMIDlet _midlet,
            GameStage _world,
            PowerBarScreen _loader) {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of having
        // GameCanvas suppress them.
        super(false);
        this.setFullScreenMode(true);
        midlet = _midlet;
        loader = _loader;
        world = _world;
        this.fullRepaint = true;
        // The offscreen target must exist before paint can bind Graphics3D to it.
        createOffscreen();
        this.graphics3D = Graphics3D.getInstance();
        buildBackground();
        // Reports progress to the loader once after the background and once after the remaining
        // assets.
        loader.advance();
        loadAssets();
        loader.advance();
        assetsLoaded = true;
        // Starts the top bar fully hidden so the STATE_BARS_IN slide can bring it down to 0.
        this.offsetY = -TOP_BAR_HEIGHT;

        // A fully opaque black overlay, so the play area stays black until run starts the fade-in.
        this.createFadeOverlay(176, 149, 0xff);
        // Tells run to take the fade-in start time from its first loop pass rather than from
        // construction, so loading time does not eat into the fade.
        this.firstFrame = true;
    }

    private void loadAssets() {
        scopeImage = ResourceLoader.loadImage("/r/scope.png");
        bulletHoleImage = ResourceLoader.loadImage("/r/bullethole.png");
        bulletsImage = ResourceLoader.loadImage("/r/bullets.png");

        bulletsSprite = new SpriteAnimation(bulletsImage);
        bulletsSprite.useShotFrames();

        magazineImage = ResourceLoader.loadImage("/r/magazine.png");
        cursorImage = ResourceLoader.loadImage("/r/cursor.png");
        impactZonesImage = ResourceLoader.loadImage("/r/impactZones.png");
        upBannerImage = ResourceLoader.loadImage("/r/upBanner.png");
        specialBulletHeadImage = ResourceLoader.loadImage("/r/specialBulletHead.png");
        humanBodyImage = ResourceLoader.loadImage("/r/humanBody.png");

        // The blueprint file is picked by the saved world index, for example world 2 loads
        // /r/blueprint2.png.
        blueprintImage = ResourceLoader.loadImage("/r/blueprint"
        		+SniperMIDlet.getSavedWorld()
		+ ".png"
        );
        this.blueprintW = blueprintImage.getWidth();
        this.blueprintH = blueprintImage.getHeight();
        // Centres the blueprint in the play area: a 120 x 90 image gives x = (176 - 120) / 2 = 28
        // and y = (149 - 90) / 2 + 28 = 57, the +28 skipping the top bar.
        this.blueprintX = (176 - blueprintW) / 2;
        this.blueprintY = (149 - blueprintH) / 2
                + BAR_OFFSET;
        hitMarkImage = ResourceLoader.loadImage("/r/mark0.png");
        missMarkImage = ResourceLoader.loadImage("/r/mark1.png");
        iconVestImage = ResourceLoader.loadImage("/r/iconBulletProofVest.png");
        iconBulletsImage = ResourceLoader.loadImage("/r/iconBullets.png");
        menuCursorImage = ResourceLoader.loadImage("/r/menuCursor.png");
        messageFrameImage = ResourceLoader.loadImage("/r/messageFrame.png");

        impactZoneSprite = new SpriteAnimation(impactZonesImage);
        // Gives the impact-zone sprite BODY_X and BODY_Y, the same coordinates drawHumanBody uses,
        // so the zone frames line up with the body image.
        impactZoneSprite.useImpactZoneFrames((short) BODY_X,
                (short) BODY_Y);
        // Half sizes let drawCursor centre the cursor image on the player's slide point.
        cursorHalfW = cursorImage.getWidth() / 2;
        cursorHalfH = cursorImage.getHeight() / 2;

        System.gc();
    }

    public final void hideNotify() {
    }

    /**
     * Stores the state without checking it; values outside the six STATE_ codes match no case in
     * run, so the loop would only keep repainting.
     */
    public final void setState(
            byte _state) {
        state = _state;
    }

    public final byte getState() {
        return state;
    }

    public final void showNotify() {
    }

    /**
     * Called as run finishes, when running is already false; paint and both key handlers test
     * running first, so they do not touch the references nulled here.
     */
    private void releaseAssets() {
        scopeImage = null;
        offscreenImage = null;
        backgroundImage = null;
        specialBulletHeadImage = null;

        upBannerImage = null;
        bulletsImage = null;
        cursorImage = null;
        impactZonesImage = null;
        bulletHoleImage = null;
        iconBulletsImage = null;
        iconVestImage = null;
        magazineImage = null;
        menuCursorImage = null;
        humanBodyImage = null;
        fadeOverlayImage = null;
        messageFrameImage = null;
        hitMarkImage = null;
        missMarkImage = null;
        blueprintImage = null;
        bulletsSprite = null;
        impactZoneSprite = null;
        midlet = null;
        world = null;
        offscreenGraphics = null;
        loader = null;
        graphics3D = null;
        SniperMIDlet.collectGarbage();
    }

    public final boolean getFullRepaint() {
        return (this.fullRepaint);
    }

    public final void setFullRepaint(
            boolean _fullRepaint) {
        this.fullRepaint = _fullRepaint;
    }

    /**
     * Tests against the play area size (176 x 149), not the full screen: (175, 148) is inside, (0,
     * 149) and (-1, 0) are outside.
     */
    public static final boolean isInsideScreen(
            int x,
            int y) {
        if (x >= 0 && x < SCREEN_WIDTH && y >= 0 && y < PLAY_HEIGHT)
            return true;
        else
            return false;
    }

    /**
     * Restarts the shot animation with the stack unshifted and hands the start time to
     * bulletsSprite, which drawShotAnimation later draws with drawAtTime; paint uses the animation
     * only while the player is zooming.
     */
    public final void startShotAnimation(
            long currentTimeMillis) {
        shotAnimating = true;
        chamberingRound = false;
        bulletShiftY = 0;
        bulletShiftX = 0;
        bulletsSprite.startTime = currentTimeMillis;
    }

    // Tiles a sill row on top and wall tiles below into the background image
    private void buildBackground() {
        // The background is 176 x 100: a row of sill tiles across the top and wall tiles filling
        // everything below the sill.
        int canvasW = SCREEN_WIDTH;

        int shirtH = 100;

        Image sillImage = ResourceLoader.loadImage("/r/sill.png");
        Image wallImage = ResourceLoader.loadImage("/r/wall.png");

        int sillWidth = sillImage.getWidth();

        int sillHeight = sillImage.getHeight();

        int wallWidth = wallImage.getWidth();

        int wallHeight = wallImage.getHeight();

        backgroundImage = Image.createImage(canvasW, shirtH);

        // One tile more than fits, so the last tile covers the right edge: a 32-pixel sill gives
        // 176 / 32 + 1 = 6 tiles spanning 192 pixels.
        int sillCount = 176 / sillWidth + 1;

        for (int sillIndex = 0; sillIndex < sillCount; sillIndex++)
            backgroundImage.getGraphics().drawImage(sillImage, sillIndex * sillWidth, 0, Graphics.TOP | Graphics.LEFT);

        int wallCountX = canvasW / wallWidth + 1;

        // Rows needed below the sill, plus one for the remainder: a 20-pixel sill and 16-pixel
        // wall give (100 - 20) / 16 + 1 = 6 rows, reaching y = 116, beyond the image bottom.
        int wallRows = (shirtH - sillHeight) / wallHeight + 1;

        for (int row = 0; row < wallRows; row++)
            for (int col = 0; col < wallCountX; col++)
                backgroundImage
                        .getGraphics()
                        .drawImage(
                                wallImage,
                                col * wallWidth,
                                sillHeight + row * wallHeight,
                                Graphics.TOP | Graphics.LEFT);

        // Drops the tile images once copied so the garbage collection below can reclaim them.
        sillImage = null;
        wallImage = null;
        SniperMIDlet.collectGarbage();
    }

    private final void createOffscreen() {
        // The offscreen image covers only the play area; paint blits it at y = 28, below the top
        // bar.
        offscreenImage = Image.createImage(SCREEN_WIDTH, PLAY_HEIGHT);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    protected void keyPressed(
            final int keyCode) {
        // Presses are ignored unless the loop is running, the state is playing or pause menu, and
        // no intro is showing.
        if (running && (state == STATE_PLAYING || state == STATE_PAUSE_MENU) && !world.isIntroActive()) {
            final int gameAction = getGameAction(keyCode);
            // Each action accepts a number key or the matching game action; directions are sent as
            // codes 0 to 3 (up, down, left, right), and key code -7 maps to pause.
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
                world.pressKey(GameStage.KEY_FIRE);
            else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
                world.pressKey(0);
            else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
                world.pressKey(1);
            else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
                world.pressKey(2);
            else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)
                world.pressKey(3);
            else
                if (keyCode == Canvas.KEY_NUM9)
                    world.pressKey(GameStage.KEY_RELOAD);
                else
                    if (keyCode == Canvas.KEY_NUM7)
                        world.pressKey(GameStage.KEY_ZOOM);
                    else
                        if (keyCode == -7)
                            world.pressKey(
                                    GameStage.KEY_PAUSE
                                    );
        }
    }

    protected void keyReleased(
            final int keyCode) {
        // Unlike keyPressed, releases are forwarded even while an intro is active, so a key held
        // when the intro begins is still released.
        if (running && (state == STATE_PLAYING || state == STATE_PAUSE_MENU)) {
            final int gameAction = getGameAction(keyCode);
            // The player is told about every release as a game action, before the specific
            // GameStage key release below.
            world.getPlayer().onKeyUp(gameAction);
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                world.releaseKey(GameStage.KEY_FIRE);
            } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                world.releaseKey (0);
            } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                world.releaseKey (1);
            } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                world.releaseKey (2);
            } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                world.releaseKey (3);
            } else if (keyCode == Canvas.KEY_NUM9) {
                world.releaseKey (GameStage.KEY_RELOAD);
            } else if (keyCode == Canvas.KEY_NUM7) {
                world.releaseKey (GameStage.KEY_ZOOM);
            } else if (keyCode == -7) {
                world.releaseKey (
                        GameStage.KEY_PAUSE
                        );
            }
        }
    }

    public final void paint(
            Graphics g) {
        if (running && assetsLoaded) {
            try {
                // The offscreen target is bound for the 3D render and released in finally, because
                // Graphics3D refuses a new bindTarget while one target is still bound, which would
                // break every later frame after a single render error.
                this.graphics3D.bindTarget(offscreenGraphics, true, 0);
                this.graphics3D.render(world.getWorld());
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                this.graphics3D.releaseTarget();
            }
            // The shake applies only outside demo mode and only while the player is hit and no
            // intro runs.
            int shakeOffset = 0;
            if (!world.isDemo()) {
                world.paint(offscreenGraphics);
                if (world.isPlayerHit() && !world.isIntroActive()) {
                    drawBulletHole(offscreenGraphics);

                    shakeTimer += 3 * 5 * 1;

                    // The int cast truncates toward zero, so the offset is almost always -1, 0 or
                    // 1: shakeTimer 15 gives sin 0.650 x 2 = 1.30, so 1; shakeTimer 30 gives
                    // -0.988 x 2 = -1.98, so -1.
                    shakeOffset = (int) (Math.sin(shakeTimer) * 2.0D);
                }
            }

            // The 3D frame with the world's own 2D overlay goes below the top bar, moved sideways
            // by the shake offset.
            g.drawImage(
                    offscreenImage,
                    shakeOffset,
                    BAR_OFFSET,
                    Graphics.TOP | Graphics.LEFT
                    );

            if (fullRepaint) {
                drawClipped(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, null);
                if (!world.isDemo()) {
                    drawUpBanner(g);
                    drawBottomBar(g);
                    drawCounters(g);
                    drawIcons(g);
                    drawCursor(g);
                } else {
                    SniperMIDlet.font
                            .drawTextBox(
                                    g,
                                    ResourceLoader.getLine(33),
                                    0, 0,
                                    SCREEN_WIDTH,
                                    TOP_BAR_HEIGHT,
                                    3
                                    );
                    SniperMIDlet.font
                            .drawTextBox(
                                    g,
                                    ResourceLoader.getLine(34),
                                    0, FOOTER_TOP,
                                    SCREEN_WIDTH,
                                    TOP_BAR_HEIGHT,
                                    3
                                    );
                }
                fullRepaint = false;
            } else
                if (!world.isDemo()) {
                    // The top bar is redrawn only when GameStage or the bar slide marks it dirty,
                    // clearing it to black first so the old banner position does not linger.
                    if (world.isTopBarDirty()) {
                        drawClipped(g, 0, 0, SCREEN_WIDTH, TOP_BAR_HEIGHT, null);
                        drawUpBanner(g);
                        drawCounters(g);
                        drawIcons(g);
                        world.setTopBarDirty(false);
                    }
                    drawSight (g);
                    if (world.isBottomBarDirty()) {
                        drawBottomBar(g);
                        world.setBottomBarDirty(false);
                    }
                    // The static bottom bar, body and bullet stack are drawn unless a shot
                    // animation runs while zoomed, in which case drawShotAnimation takes over the
                    // footer.
                    if (!shotAnimating
                            || !world.getPlayer().isZooming()) {
                        drawBottomBar(g);
                        drawHumanBody(g);
                        drawBullets(g, 0, 0);
                    } else
                        drawShotAnimation(g);
                    if (world.isPlayerBusy())
                        drawBackground(g);
                    drawImpactZones(g);
                    // During an intro the message blinks with blinkState; otherwise it is drawn
                    // every frame.
                    if (world.isIntroActive()) {
                        if (blinkState == 0)
                            drawMessage(g);
                    } else
                        drawMessage(g);
                    if (state == STATE_PAUSE_MENU)
                        drawMenu(g);
                    if (world.isIntroActive())
                        drawIntro(g);
                }
            // In both fade states the overlay covers the play area only, so the bars stay visible;
            // run rebuilds its alpha each frame.
            switch (state) {
            case STATE_FADE_IN:
            case STATE_FADE_OUT:
                g.drawImage(fadeOverlayImage, 0, BAR_OFFSET, Graphics.TOP | Graphics.LEFT);
                break;
            }
        } else {
            // Until the loop runs and assets are loaded, the whole screen is painted black.
            drawClipped(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, null);
        }
    }

    private final void drawBulletHole(
            Graphics g) {
        g.drawImage(bulletHoleImage, world.getAimX(), world.getAimY(), Graphics.TOP | Graphics.LEFT);
    }

    private final void drawUpBanner(
            Graphics g) {
        g.drawImage(upBannerImage, 0, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawBottomBar(
            Graphics g) {
        // The clip is widened first because other draw methods leave it set to the play area.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(BLACK);
        // Fills the footer from row 177 to 204, then draws a small triangle in the bottom-right
        // corner.
        g.fillRect(0, FOOTER_TOP, WIDTH_FULL, TOP_BAR_HEIGHT);
        g.setColor(-921904);
        g.fillTriangle(169, 198, 175, 198, 172, 204);
    }

    private final void drawCursor(
            Graphics g) {
        final int cursorX = world.getPlayer().getCurrentSlideX();
        final int cursorY = world.getPlayer().getCurrentSlideY();
        // Clipping to the play area keeps the cursor from spilling over the bars; a 20 x 20 cursor
        // at slide point (88, 100) is drawn from (78, 90).
        g.setClip(0, BAR_OFFSET, SCREEN_WIDTH, PLAY_HEIGHT);
        g.drawImage(
                cursorImage,
                cursorX - cursorHalfW,
                cursorY - cursorHalfH,
                Graphics.TOP | Graphics.LEFT
                );
    }

    private final void drawSight(
            final Graphics g) {
        // When zoomed the scope image replaces the cursor, placed at the play area's top-left
        // corner.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (world.getPlayer().isZooming()) {
            g.drawImage(scopeImage, 0, BAR_OFFSET, Graphics.TOP | Graphics.LEFT);
        } else {
            drawCursor(g);
        }
    }

    private final void drawHumanBody(
            Graphics g) {
        // The body appears only when zoomed and not on a boss level; drawImpactZones repeats the
        // same test before its own drawing.
        if (!world.isBossLevel() && world.getPlayer().isZooming()) {
            g.drawImage(humanBodyImage, BODY_X, BODY_Y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void drawImpactZones(
            Graphics g) {
        if (world.getPlayer().isZooming() && !world.isBossLevel()) {
            drawHumanBody(g);
            if (world.isHitZoneShown()) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Hit indices are paired with swapped sprite frames, 0 and 1, 2 and 3, 4 and 5
                // trading places; any other index only redraws the plain body.
                switch (world.getLastHitIndex()) {
                case 0:
                    impactZoneSprite.drawTimelineFrame(g, 1);
                    break;
                case 1:
                    impactZoneSprite.drawTimelineFrame(g, 0);
                    break;
                case 2:
                    impactZoneSprite.drawTimelineFrame(g, 3);
                    break;
                case 3:
                    impactZoneSprite.drawTimelineFrame(g, 2);
                    break;
                case 4:
                    impactZoneSprite.drawTimelineFrame(g, 5);
                    break;
                case 5:
                    impactZoneSprite.drawTimelineFrame(g, 4);
                    break;
                default:
                    drawHumanBody(g);
                }
            }
        }
    }

    private final void drawBackground(
            final Graphics g) {
        g.setClip(0, BAR_OFFSET, SCREEN_WIDTH, PLAY_HEIGHT);
        // The background's x comes from getZero and its y from getZoomLevel; the clip keeps it
        // inside the play area.
        g.drawImage(backgroundImage, world.getZero(), world.getZoomLevel(), Graphics.TOP | Graphics.LEFT);
    }

    private final void drawMessage(
            Graphics g) {
        final String message = world.getMessage();
        // A null message draws nothing; otherwise it is placed in a box covering the play area.
        if (message != null) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            SniperMIDlet.messageFont
                    .drawTextBox(g, message, 0, BAR_OFFSET, SCREEN_WIDTH, PLAY_HEIGHT, 3);
        }
    }

    private final void drawIcons(
            Graphics g) {
        // Counts icons already drawn so each next icon moves 16 pixels right: with both, bullets
        // sit at x 142 and the vest at 158; the vest alone sits at 142.
        int stageIcon = 0;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (world.hasSpecialBullets()) {
            // y is 2 + offsetY so the icons slide with the banner.
            g.drawImage(iconBulletsImage, ICONS_X, 2 + offsetY, Graphics.TOP | Graphics.LEFT);
            stageIcon++;
        }
        if (world.hasVest()) {
            g.drawImage(iconVestImage, ICONS_X + stageIcon * ICON_STEP, 2 + offsetY, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    private final void drawCounters(
            Graphics g) {
        drawScore(g);
        drawLives(g);
    }

    private final void drawMenu(
            final Graphics g) {
        g.drawImage(
                messageFrameImage,
                MENU_X,
                MENU_Y,
                Graphics.TOP | Graphics.LEFT
                );
        for (int index = 0; index < 2; index++) {
            if (index == world.getMenuSelection())
                g.drawImage(
                        menuCursorImage,
                        CURSOR_X,
                        CURSOR_Y_FIRST + index * ROW_HEIGHT - 2,
                        Graphics.TOP | Graphics.LEFT
                        );
            switch (index) {
            case 0:
                SniperMIDlet.font
                        .drawTextBox(
                                g,
                                ResourceLoader.getLine(12),
                                MENU_X,
                                PANEL_Y,
                                MENU_WIDTH,
                                ROW_HEIGHT,
                                Graphics.HCENTER
                                );
                break;
            case 1:
                SniperMIDlet.font
                        .drawTextBox(
                                g,
                                ResourceLoader.getLine(13),
                                MENU_X,
                                PANEL_Y + ROW_HEIGHT,
                                MENU_WIDTH,
                                ROW_HEIGHT,
                                Graphics.HCENTER
                                );
                break;
            }
        }
    }

    private final void drawIntro(
            Graphics g) {
        // Phases 1 and 2 draw a grey box with a black inner box inset 3 pixels; phases 0, 3 and 4
        // toggle blinkState, which also drives the blinking message in paint.
        switch (world.getIntroPhase()) {
        default:
            break;
        case 0:
            blinkState = (blinkState + 1) % 2;
            break;

        case 1:
            g.setColor(-8421505);
            g.fillRoundRect(blueprintX, blueprintY, blueprintW, blueprintH, 3, 3);
            g.setColor(BLACK);
            g.fillRoundRect(blueprintX + 3, blueprintY + 3, blueprintW - 6, blueprintH - 6, 3, 3);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            SniperMIDlet.font
                    .drawTextBox(
                            g,
                            world.getIntroText(),
                            blueprintX + 3,
                            blueprintY + 3,
                            blueprintW - 6,
                            blueprintH - 6,
                            3
                            );

            break;

        case 2:
            g.setColor(-8421505);
            g.fillRoundRect(blueprintX, blueprintY, blueprintW, blueprintH, 3, 3);
            g.setColor(BLACK);
            g.fillRoundRect(blueprintX + 3, blueprintY + 3, blueprintW - 6, blueprintH - 6, 3, 3);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            SniperMIDlet.font
                    .drawTextBox(
                            g,
                            ResourceLoader.getLine(73),
                            blueprintX + 8,
                            blueprintY + 16,
                            blueprintW / 2 - 16,
                            blueprintH - 32,
                            Graphics.TOP | Graphics.LEFT
                            );

            SniperMIDlet.font
                    .drawTextBox(
                            g,
                            world.getIntroText(),
                            blueprintX + 8 + blueprintW / 2 - 10,
                            blueprintY + 16,
                            blueprintW / 2 - 16 + 10,
                            blueprintH - 32,
                            Graphics.TOP | Graphics.LEFT
                            );

            break;

        case 3:
            // The black fill under the blueprint clears earlier panel drawing.
            g.setColor(BLACK);
            g.fillRect(blueprintX, blueprintY, blueprintW, blueprintH);
            g.drawImage(blueprintImage, blueprintX, blueprintY, Graphics.TOP | Graphics.LEFT);
            // marks are drawn on every other frame so they blink
            if (blinkState == 0) {
                // Each hole mark is drawn with its top-left corner 8 pixels left of and 7 pixels
                // above the listed point, and each miss mark 4 pixels left and 4 above.
                for (int index = 0; index < BLUEPRINT_HOLES[SniperMIDlet.getSavedWorld()].length; index++)
                    g.drawImage(
                            hitMarkImage,
                            blueprintX + BLUEPRINT_HOLES[SniperMIDlet.getSavedWorld()][index][0] - 8,
                            blueprintY + BLUEPRINT_HOLES[SniperMIDlet.getSavedWorld()][index][1] - 7,
                            Graphics.TOP | Graphics.LEFT
                            );
                for (int index = 0; index < BLUEPRINT_MARKS[SniperMIDlet.getSavedWorld()].length; index++)
                    g.drawImage(
                            missMarkImage,
                            blueprintX + BLUEPRINT_MARKS[SniperMIDlet.getSavedWorld()][index][0] - 4,
                            blueprintY + BLUEPRINT_MARKS[SniperMIDlet.getSavedWorld()][index][1] - 4,
                            Graphics.TOP | Graphics.LEFT
                            );
            }
            blinkState = (blinkState + 1) % 2;
            break;
        case 4:
            blinkState = (blinkState + 1) % 2;
            break;
        }
    }

    private final void drawScore(
            Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The score is centred across the full width of the top bar, sliding with offsetY.
        SniperMIDlet.font
                .drawTextBox(
                        g,
                        Integer.toString(world.getScore()),
                        0,
                        0 + offsetY,
                        SCREEN_WIDTH,
                        TOP_BAR_HEIGHT,
                        3
                        );
    }

    private final void drawLives(
            Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Lives go in a 22-pixel-wide box starting at x 14 on the same bar.
        SniperMIDlet.font
                .drawTextBox(
                        g,
                        Integer.toString(world.getLives()),
                        14,
                        0 + offsetY,
                        22,
                        TOP_BAR_HEIGHT,
                        3
                        );
    }

    private final void drawBullets(
            final Graphics g,
            final int shiftX,
            final int shiftY) {
        // The stack is drawn only while zoomed, one bullet per remaining turn from
        // world.getTurns(), 5 pixels apart from y 164, then the magazine image on top.
        if (world.getPlayer().isZooming()) {
            for (int bulletIndex = 0; bulletIndex < world.getTurns(); bulletIndex++) {
                // Every bullet sits at x 141 except the first, which rests at 144 or, while
                // chambering, at 141 + shiftX.
                switch (bulletIndex) {
                default:
                    bulletsSprite.offsetX = (short) BULLET_X;
                    break;
                case 0:
                    if (!chamberingRound)
                        bulletsSprite.offsetX = (short) AMMO_X;
                    else
                        bulletsSprite.offsetX = (short) (BULLET_X + shiftX);
                }
                if (!shotAnimating) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // At rest with three turns the bullets land at y 164, 169 and 174; shiftY
                    // raises the whole stack during chambering.
                    bulletsSprite.offsetY = (short) (BULLET_Y + bulletIndex * 5 - shiftY);
                    bulletsSprite.drawFrame(g, 0);
                    if (world.hasSpecialBullets()) {
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g
                                .drawImage(
                                        specialBulletHeadImage,
                                        bulletsSprite.offsetX + 19,
                                        bulletsSprite.offsetY + 1,
                                        Graphics.TOP | Graphics.LEFT
                                        );
                    }

                } else
                    if (chamberingRound) {
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        // During a shot the stack is drawn one slot, 5 pixels, lower than at rest.
                        bulletsSprite.offsetY = (short) (BULLET_Y + bulletIndex * 5 - shiftY + 5);
                        bulletsSprite.drawFrame(g, 0);
                    } else {
                        // In the first half of the animation the top bullet also moves to x 141,
                        // in line with the others.
                        if (bulletIndex == 0)
                            bulletsSprite.offsetX = (short) BULLET_X;
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        bulletsSprite.offsetY = (short) (BULLET_Y + bulletIndex * 5 - shiftY + 5);
                        bulletsSprite.drawFrame(g, 0);
                    }
                // The special-bullet head is drawn 19 pixels right and 1 below each bullet's
                // sprite position; at rest the block above already drew it.
                if (shotAnimating && world.hasSpecialBullets()) {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g
                            .drawImage(
                                    specialBulletHeadImage,
                                    bulletsSprite.offsetX + 19,
                                    bulletsSprite.offsetY + 1,
                                    Graphics.TOP | Graphics.LEFT
                                    );
                }
            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(magazineImage, MAGAZINE_X, MAGAZINE_Y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void drawShotAnimation(
            final Graphics g) {
        // Offsets are zeroed so the timed sprite draws from the origin; drawBullets sets them
        // again before drawing the stack.
        bulletsSprite.offsetX = 0;
        bulletsSprite.offsetY = 0;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawBottomBar(g);
        g.drawImage(magazineImage, MAGAZINE_X, MAGAZINE_Y, Graphics.TOP | Graphics.LEFT);
        // While drawAtTime returns true the stack is drawn as is; once it returns false the
        // chambering phase starts and advances one step per frame.
        if (!bulletsSprite.drawAtTime(g, GameStage.getTime())) {
            if (!chamberingRound)
                chamberingRound = true;
            if (!world.isBossLevel())
                drawHumanBody(g);
            if (chamberingRound)
                drawChamberStep(g);
        } else
            drawBullets(g, 0, 0);
    }

    private final void drawChamberStep(
            final Graphics g) {
        // Seven calls finish the animation: calls 1 to 3 raise shiftY to 3, calls 4 to 6 move
        // shiftX to 3, putting the top bullet at 141 + 3 = 144, its resting x, and call 7 clears
        // both flags and draws at rest.
        if (bulletShiftY < 3) {
            bulletShiftY++;
            drawBullets(g, bulletShiftX, bulletShiftY);
        } else
            if (bulletShiftX < 3) {
                bulletShiftX++;
                drawBullets(g, bulletShiftX, bulletShiftY);
            } else {
                shotAnimating = false;
                chamberingRound = false;
                drawBullets(g, 0, 0);
            }

    }

    public final void setRunning(
            final boolean _running) {
        // Setting false ends the loop after its current pass, after which run releases all assets.
        running = _running;
    }

    /**
     * running is cleared first so the loop exits after this pass; the menu is chosen in order
     * demo, lost, ended, and if none holds only the mode changes.
     */
    public final void finishGame() {
        running = false;
        midlet.setMode(
                SniperGameCanvas.MODE_MENU
                );
        if (world.isDemo())
            midlet.showMenu(SniperGameCanvas.STATE_EXTRAS);
        else
            if (world.isLost())
                midlet
                        .showMenu(
                                SniperGameCanvas.STATE_GAME_OVER
                                );
            else
                if (world.isEnded())
                    midlet
                            .showMenu(
                                    SniperGameCanvas.STATE_RESULTS
                                    );
    }

    // Builds a black overlay image of the given size with the given alpha
    private final void createFadeOverlay(
            int w,
            int h,
            int alpha) {
        int[] pixels;
        pixels = new int[w * h];
        // Colour bits stay 0, so the overlay is black with the given alpha in the top byte: alpha
        // 0x80 gives 0x80000000.
        int rgb = alpha << 24 | 0;
        for (int y = 0; y < h;y++) {
        	for (int x = 0; x < w;x++) {
        		pixels[y*w+x] = rgb;
        	}
        }
        // The true flag keeps the per-pixel alpha; a new 176 x 149 array of 26,224 ints and a new
        // image are built on each call.
        fadeOverlayImage = Image.createRGBImage(pixels, w, h, true);
    }

    @Override
    public void run() {
        this.running = true;
        // Every session starts with the fade-in.
        this.state = STATE_FADE_IN;
        try {
                while (this.running) {

                    elapsedTime = System.currentTimeMillis () - SniperMIDlet.getClockOffset();

                        switch (this.state) {
                            case STATE_PAUSE_MENU:
                                this.world.updateMenu();
                                break;
                            case STATE_FADE_IN: {
                                final long now = elapsedTime;

                                // The first pass fixes the fade start so elapsed begins at 0.
                                if (firstFrame) {
                                    fadeStart = elapsedTime;
                                    firstFrame = false;
                                }

                                final long elapsed = now - fadeStart;
                                // Past 6000 ms the fade-in ends and the timer restarts for the bar
                                // slide; before that the overlay alpha runs from 0xff toward 0 by
                                // the fraction elapsed / 6000, for example 1500 ms gives 0.25.
                                if (elapsed > FADE_MS) {
                                    this.state = STATE_BARS_IN;
                                    fadeStart = now;
                                } else {
                                    this.createFadeOverlay(
                                    		176,
                                    		149,
                                    		MathUtils.lerpInt(0xff, 0, (1f * elapsed) / FADE_MS)
                                    		);
                                }
                            }
                                break;
                            case STATE_BARS_IN: {

                                final long now = elapsedTime;
                                final long elapsed = now - fadeStart;

                                if (elapsed > BAR_SLIDE_MS) {

                                    this.state = STATE_PLAYING;
                                    fadeStart = now;

                                } else {
                                    // Slides the top bar from -28 toward 0 by the fraction elapsed
                                    // / 2000, for example 1000 ms gives 0.5; marking the bar dirty
                                    // makes paint redraw it at the new offset.
                                    this.offsetY = MathUtils.lerpInt(-TOP_BAR_HEIGHT, 0, (1f * elapsed) / BAR_SLIDE_MS);
                                    this.world.setTopBarDirty(true);
                                }
                            }
                                break;
                            case STATE_PLAYING:
                                // Play stops once the stage is ended or lost, starting the
                                // bars-out slide from this moment; otherwise the stage advances to
                                // the current time.
                                if (this.world.isEnded() || this.world.isLost()) {
                                    this.state = STATE_BARS_OUT;
                                    this.fadeStart = this.elapsedTime;
                                } else {
                                    this.world.update(this.elapsedTime);
                                }
                                break;
                            case STATE_BARS_OUT: {
                                final long now = this.elapsedTime;
                                final long elapsed = now - this.fadeStart;
                                if (elapsed > BAR_SLIDE_MS) {
                                    this.state = STATE_FADE_OUT;
                                    this.fadeStart = now;
                                    // The fade-out starts from a fully transparent overlay and
                                    // darkens to opaque over 6000 ms.
                                    this.createFadeOverlay(
                                    		176,
                                    		149,
                                    		0
                                    		);
                                } else {
                                    this.offsetY = MathUtils.lerpInt(0, -TOP_BAR_HEIGHT, (1f * elapsed) / BAR_SLIDE_MS);
                                    this.world.setTopBarDirty(true);
                                }
                            }
                                break;
                            case STATE_FADE_OUT: {
                                final long now = this.elapsedTime;
                                final long elapsed = now - this.fadeStart;
                                if (elapsed > FADE_MS) {
                                    // Once the fade-out completes, finishGame clears running, so
                                    // this is the last pass of the loop.
                                    this.finishGame();
                                } else {
                                    this.createFadeOverlay(
                                    		176,
                                    		149,
                                    		MathUtils.lerpInt(0x00, 0xff, (1f * elapsed) / FADE_MS));
                                }
                            }
                                break;
                            }

                            // serviceRepaints blocks until paint has run, so each update is drawn
                            // before the sleep.
                            this.repaint();
                            this.serviceRepaints();

                            try {
                                Thread.sleep(FRAME_DELAY_MS);
                            } catch (final InterruptedException e) {
                            }

                }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        this.releaseAssets();
    }

    public static final void drawClipped(
            final Graphics g,
            final int x,
            final int y,
            final int width,
            final int height,
            final Image img) {
        // The image, when given, is drawn at the origin rather than at x, y, so only its part
        // inside the rectangle shows; with no image the rectangle is filled black, as paint does
        // with (0, 0, 176, 28) for the top bar.
        g.setClip(x, y, width, height);
        if (img != null)
            g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        else {
            g.setColor(BLACK);
            g.fillRect(x, y, width, height);
        }
        g.setClip(0, 0, width, height);
    }

    public static final void drawTitleScreen(
            Graphics g,
            Image img) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (img == null) {
            g.setColor(BLACK);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else
            g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);

        final int textWidth =
                SniperMIDlet.font.charsWidth(ResourceLoader.getLine(31).toCharArray());
        SniperMIDlet.font.drawString(
                g,
                ResourceLoader.getLine(31),
                (176 - textWidth)
                        / 2,
                TEXT_Y,
                Graphics.TOP | Graphics.LEFT
                );
    }
}
