/*
 * Runs the game as a MIDlet: startApp builds the fonts, sound manager and menu canvas once, picks
 * the first menu screen from the stored language, and starts a thread on run. run alternates
 * between two branches. In the menu branch it shows the canvas and blocks in its loop. In the game
 * branch it builds a GameStage and HitTest behind a loading screen, waits for loadingFinished,
 * then plays. setMode and showMenu decide what the next pass of run does. Static helpers keep one
 * value per key in its own record store, track the saved story game and a pause clock, and place
 * M3G meshes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SniperMIDlet extends MIDlet implements Runnable {
    /**
     * run leaves its loop when mode equals this, then calls destroyApp and notifyDestroyed.
     */
    public static final short MODE_EXIT = -1;

    public static TextRenderer textRenderer;
    public static TextRenderer font;
    public static TextRenderer messageFont;

    //cheats from the codes screen
    public static boolean cheatAmmo;
    public static boolean cheatGodMode;
    public static boolean cheatBulletX;

    //story progress of the game to start
    public static boolean storyMode;
    public static boolean hasSavedGame;
    private static int savedWorld;
    private static int savedLives;
    private static int savedScore;

    /**
     * Index into ResourceLoader.LANGUAGE_FILES, set by setLanguage and read by applyLanguage.
     */
    private static int language;

    //game clock stands still while paused
    private static long pausedGameTime;
    private static long clockOffset;

    /**
     * Set by run before a game is built and cleared by loadingFinished; run polls it every 20 ms
     * before showing the game.
     */
    private static boolean loading;

    public SoundManager soundManager;

    private Display display;
    private SniperGameCanvas canvas;
    private Thread thread;
    private short mode;
    private short menuState;

    protected void startApp() {
        // startApp can be called again after a pause, so setup and the control thread are created
        // only once.
        if (thread == null) {
            display = Display.getDisplay(this);
            textRenderer = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff);
            font = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff);
            messageFont = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffcc00);
            soundManager = new SoundManager();
            canvas = new SniperGameCanvas(this);

            String lang = readSetting(GameStage.LANG_KEY);
            // readSetting gives "" when nothing is stored, which marks a first start: the language
            // screen comes before anything else.
            if (lang.equals("")) {
                menuState = SniperGameCanvas.STATE_LANGUAGE;
            } else {
                // applyLanguage stored the index as a decimal string.
                setLanguage(Integer.parseInt(lang));
                applyLanguage();
                menuState = SniperGameCanvas.STATE_SOUND_PROMPT;
            }
            mode = SniperGameCanvas.MODE_MENU;
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        soundManager.closeAll();
    }

    // control loop: runs the menus, or loads and runs a game, until the mode is exit
    public void run() {
        while (mode != MODE_EXIT) {
            if (mode == SniperGameCanvas.MODE_MENU) {
                // Music waits until language and sound have been asked for.
                if (menuState != SniperGameCanvas.STATE_LANGUAGE && menuState != SniperGameCanvas.STATE_SOUND_PROMPT) {
                    soundManager.playMusic();
                }
                canvas.setState(menuState);
                display.setCurrent(canvas);
                // Blocks until the canvas loop stops; the next pass then reads the mode and menu
                // state the screens set through setMode and showMenu.
                canvas.run();
            } else {
                soundManager.stopMusic();
                // The loading screen runs on its own thread with 10 steps while the stage and game
                // are built on this one.
                PowerBarScreen hud = new PowerBarScreen();
                hud.setStepCount(10);
                display.setCurrent(hud);
                loading = true;
                new Thread(hud).start();

                GameStage stage = new GameStage(this, hud, mode == SniperGameCanvas.MODE_DEMO);
                HitTest game = new HitTest(this, stage, hud);
                stage.setSceneListener(game);
                // Busy-waits in 20 ms sleeps until loadingFinished clears the flag.
                while (loading) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
                display.setCurrent(game);
                game.run();
                // Runs after game.run returns, before the loop picks the next mode.
                stage.clearResources();
            }
        }
        destroyApp(true);
        notifyDestroyed();
    }

    public final void setMode(short mode) {
        this.mode = mode;
    }

    /**
     * Only records the state; it takes effect when run next enters the menu branch.
     */
    public final void showMenu(short state) {
        menuState = state;
    }

    /**
     * A demo may start only while the menu canvas is the shown screen.
     */
    public final boolean canPlayDemo() {
        return canvas.isShown();
    }

    public static void loadingFinished() {
        loading = false;
    }

    //**********************RECORDS*******************************
    public static String readSetting(String key) {
        // Each key names its own record store holding the value in record 1; a missing store or
        // any other exception gives "".
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, false);
            return new String(store.getRecord(1));
        } catch (Exception e) {
            return "";
        } finally {
            closeStore(store);
        }
    }

    public static void writeSetting(String key, String value) {
        RecordStore store = null;
        try {
            // The store is created if missing. The first write adds the record and later writes
            // overwrite record 1. Any exception is dropped and the value is not stored.
            store = RecordStore.openRecordStore(key, true);
            byte[] data = value.getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    // closes a store opened by readSetting or writeSetting, also when reading or writing it failed
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void deleteRecord(String key) {
        try {
            // Removes the whole store for the key; an exception, such as the store not existing,
            // is ignored.
            RecordStore.deleteRecordStore(key);
        } catch (Exception e) {
        }
    }

    public static void setLanguage(int index) {
        language = index;
    }

    // loads the chosen language's texts and stores the choice
    public static void applyLanguage() {
        ResourceLoader.loadLines(ResourceLoader.RESOURCE_PREFIX + ResourceLoader.LANGUAGE_FILES[language]);
        // Each two-character sequence of backslash and N in the loaded text becomes a real line
        // break.
        for (int i = 0; i < ResourceLoader.lines.length; i++) {
            ResourceLoader.lines[i] = ResourceLoader.replaceAll(ResourceLoader.lines[i], "\\N", "\n");
        }
        // Stored so that the next start skips the language screen.
        writeSetting(GameStage.LANG_KEY, Integer.toString(language));
    }

    public static void saveVolume(int volume) {
        writeSetting(GameStage.VOLUME_KEY, Integer.toString(volume));
    }

    public static int getStoredVolume() {
        String volume = readSetting(GameStage.VOLUME_KEY);
        // 100 when no volume was stored.
        return volume.equals("") ? 100 : Integer.parseInt(volume);
    }

    // reads the saved story game: world#lives#score
    public static void loadGame() {
        String record = readSetting(GameStage.RECORD_PREFIX);
        // When no record exists, the saved fields keep their previous values.
        hasSavedGame = !record.equals("");
        if (hasSavedGame) {
            // A record such as "2#7#1500" gives world 2, 7 lives and score 1500.
            Tokenizer tokens = new Tokenizer(record, GameStage.FIELD_SEPARATOR);
            savedWorld = Integer.parseInt(tokens.nextToken());
            savedLives = Integer.parseInt(tokens.nextToken());
            savedScore = Integer.parseInt(tokens.nextToken());
        }
    }

    // stores how many districts the story has reached
    public static void saveProgress() {
        // Only raises the count. savedWorld is 0-based, so with world 1 saved and 1 unlocked, "2"
        // is written.
        if (savedWorld + 1 > getUnlockedStageCount()) {
            writeSetting(GameStage.UNLOCK_KEY, Integer.toString(savedWorld + 1));
        }
    }

    public static int getUnlockedStageCount() {
        String unlocked = readSetting(GameStage.UNLOCK_KEY);
        // With nothing stored, only the first district is open.
        return unlocked.equals("") ? 1 : Integer.parseInt(unlocked);
    }

    public static int getSavedWorld() {
        return savedWorld;
    }

    public static void setSavedWorld(int world) {
        savedWorld = world;
    }

    public static int getSavedLives() {
        return savedLives;
    }

    public static void setSavedLives(int lives) {
        savedLives = lives;
    }

    public static int getSavedScore() {
        return savedScore;
    }

    public static void setSavedScore(int score) {
        savedScore = score;
    }

    //**********************PAUSE CLOCK*******************************
    public static void pauseClock(long gameTime) {
        pausedGameTime = gameTime;
    }

    public static void resumeClock() {
        // Example: paused at game time 5000 and resumed at wall time 12000 gives offset 7000, so
        // wall time 12050 reads as 5050.
        clockOffset = System.currentTimeMillis() - pausedGameTime;
    }

    public static long getClockOffset() {
        return clockOffset;
    }

    //**********************M3G*******************************
    public static Mesh loadMesh(String path, int userId) {
        try {
            // Loader.load returns the root objects; each subtree is searched for userId, and the
            // first match that is a Mesh is returned; null if none matches or loading throws.
            Object3D[] objects = Loader.load(path);
            for (int i = 0; i < objects.length; i++) {
                Object3D found = objects[i].find(userId);
                if (found instanceof Mesh) {
                    return (Mesh) found;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void placeMesh(float x, float y, float z, float scale, float angleY, Node mesh) {
        mesh.setTranslation(x, y, z);
        mesh.setScale(scale, scale, scale);
        // Turns the node about the Y axis only, by angleY degrees; the scale is uniform.
        mesh.setOrientation(angleY, 0.0f, 1.0f, 0.0f);
    }

    public static void setNodeEnabled(boolean picking, boolean rendering, Node node) {
        node.setPickingEnable(picking);
        node.setRenderingEnable(rendering);
    }

    public static void collectGarbage() {
        // Only asks the VM to collect; it need not run at once.
        System.gc();
    }
}
