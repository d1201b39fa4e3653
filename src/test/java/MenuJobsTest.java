/*
 * Tests each menu job against the one running SniperMIDlet that Emu starts per JVM, pressing keys
 * on its canvas. Emu.show jumps to a menu state, and Emu.awaitMenu waits until the control loop
 * runs the canvas in the expected state. Results are read from private fields by reflection and
 * from the record store through readSetting. All tests share the MIDlet, its statics and its
 * record store. Each test therefore writes or deletes the records it relies on, and park leaves
 * the cheats off and the canvas on the help screen afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** One test per menu job, pressing keys on the canvas the running SniperMIDlet shows. */
public class MenuJobsTest {
    /**
     * Emu's codes are the keypad digit codes 2, 8, 4, 6 and 5.
     */
    private static final int UP = Emu.UP, DOWN = Emu.DOWN, LEFT = Emu.LEFT, RIGHT = Emu.RIGHT, FIRE = Emu.FIRE;

    @After
    public void park() {
        // The cheats are static flags, so one test's code pad would otherwise carry into the next.
        SniperMIDlet.cheatAmmo = SniperMIDlet.cheatGodMode = SniperMIDlet.cheatBulletX = false;
        Emu.show(SniperGameCanvas.STATE_HELP); // a screen without timers, so the idle demo stays off
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() {
        // Emu records the first state when it starts the MIDlet on an empty store, so this holds
        // whichever test ran first.
        assertEquals(SniperGameCanvas.STATE_LANGUAGE, Emu.firstState());
        Emu.show(SniperGameCanvas.STATE_LANGUAGE);
        // Down then up lands back on the first flag, English, index 0.
        Emu.key(DOWN);
        Emu.key(UP);
        Emu.key(FIRE); // English
        Emu.awaitMenu(SniperGameCanvas.STATE_SOUND_PROMPT);
        assertEquals("0", SniperMIDlet.readSetting(GameStage.LANG_KEY));
        assertEquals("Play", ResourceLoader.getLine(0));
        // BACK on the sound prompt declines sound.
        Emu.key(Emu.BACK); // no sound
        Emu.awaitMenu(SniperGameCanvas.STATE_SPLASH);
        assertFalse(Emu.midlet().soundManager.isEnabled());
        Emu.key(FIRE); // skips the intro screens
        SniperGameCanvas menu = Emu.awaitMenu(SniperGameCanvas.STATE_MAIN_MENU);
        assertEquals(6, ((Vector) Emu.field(menu, "menuItems")).size());
        // Sound goes back on so later tests start with it enabled.
        Emu.midlet().soundManager.enable();
    }

    @Test
    public void menuKeysMoveTheCursorAndEnterAndLeaveScreens() {
        SniperGameCanvas menu = Emu.show(SniperGameCanvas.STATE_MAIN_MENU);
        Emu.key(DOWN);
        Emu.key(DOWN);
        assertEquals(2, selected(menu));
        Emu.key(UP);
        Emu.key(UP);
        // LEFT moves up like UP: from 2 the cursor goes to 1, then 0, then wraps to the last of
        // the six items, 5.
        Emu.key(LEFT);
        assertEquals("up wraps to the last item", 5, selected(menu));
        Emu.key(DOWN);
        assertEquals("down wraps to the first item", 0, selected(menu));

        // Each pair is the number of DOWN presses from the top and the screen FIRE opens there.
        int[][] entries = {{0, SniperGameCanvas.STATE_PLAY_MENU}, {2, SniperGameCanvas.STATE_OPTIONS}, {3, SniperGameCanvas.STATE_EXTRAS}};
        for (int[] entry : entries) {
            Emu.show(SniperGameCanvas.STATE_MAIN_MENU);
            for (int i = 0; i < entry[0]; i++) {
                Emu.key(DOWN);
            }
            Emu.key(FIRE);
            Emu.awaitMenu(entry[1]);
            Emu.key(Emu.BACK);
            Emu.awaitMenu(SniperGameCanvas.STATE_MAIN_MENU);
        }
    }

    @Test
    public void storyStartsANewGameOrContinuesTheSavedOne() {
        // With no save, Story starts a new game at district 0 with 10 lives and score 0.
        SniperMIDlet.deleteRecord(GameStage.RECORD_PREFIX);
        Emu.show(SniperGameCanvas.STATE_PLAY_MENU);
        Emu.key(FIRE); // Story, nothing saved: a new game
        Emu.awaitMenu(SniperGameCanvas.STATE_BRIEFING);
        assertTrue(SniperMIDlet.storyMode);
        assertSaved(0, 10, 0);

        // A save in the world#lives#score format makes Story open the continue menu instead.
        SniperMIDlet.writeSetting(GameStage.RECORD_PREFIX, "2#7#1500");
        Emu.show(SniperGameCanvas.STATE_PLAY_MENU);
        Emu.key(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_CONTINUE_MENU);
        Emu.key(DOWN);
        Emu.key(FIRE); // New game, then yes
        Emu.awaitMenu(SniperGameCanvas.STATE_CONFIRM_NEW);
        Emu.key(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_BRIEFING);
        // The new game resets only the saved fields; the record stays, as the continue below
        // shows.
        assertSaved(0, 10, 0);

        Emu.show(SniperGameCanvas.STATE_PLAY_MENU);
        Emu.key(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_CONTINUE_MENU);
        Emu.key(FIRE); // Continue
        Emu.awaitMenu(SniperGameCanvas.STATE_BRIEFING);
        assertSaved(2, 7, 1500);
        // Skipping the briefing builds the game from the saved fields.
        Emu.key(Emu.SOFT_LEFT); // skips the briefing
        GameStage stage = Emu.awaitGame();
        assertEquals(2, Emu.field(stage, "worldIndex"));
        assertEquals(7, stage.getLives());
        assertEquals("the continued game keeps its saved score", 1500, stage.getScore());
    }

    @Test
    public void briefingTypesTheDistrictsLinesThenStartsItsGame() {
        SniperMIDlet.setSavedWorld(3);
        SniperGameCanvas briefing = Emu.show(SniperGameCanvas.STATE_BRIEFING);
        assertEquals(ResourceLoader.getLine(55), Emu.field(briefing, "stageMessage"));
        Emu.key(FIRE);
        assertEquals(ResourceLoader.getLine(56), Emu.field(briefing, "stageMessage"));
        // BACK advances a line just as FIRE does.
        Emu.key(Emu.BACK);
        assertEquals(ResourceLoader.getLine(57), Emu.field(briefing, "stageMessage"));
        Emu.key(FIRE); // after the last line
        assertEquals(3, Emu.field(Emu.awaitGame(), "worldIndex"));
    }

    @Test
    public void stageSelectStartsOnlyUnlockedDistricts() {
        // Two districts are open; savedWorld is set to 3 so that starting a district shows up as a
        // change.
        SniperMIDlet.writeSetting(GameStage.UNLOCK_KEY, "2");
        SniperMIDlet.setSavedWorld(3);
        Emu.show(SniperGameCanvas.STATE_PLAY_MENU);
        Emu.key(DOWN);
        Emu.key(FIRE);
        SniperGameCanvas select = Emu.awaitMenu(SniperGameCanvas.STATE_STAGE_SELECT);
        assertFalse(SniperMIDlet.storyMode);
        assertEquals("01\n" + ResourceLoader.getLine(81), Emu.field(select, "stageTextBody"));
        Emu.key(DOWN);
        Emu.key(DOWN);
        assertEquals("03\n" + ResourceLoader.getLine(82), Emu.field(select, "stageTextBody"));
        Emu.key(FIRE);
        assertEquals("a locked district: the map stays", 1, Emu.field(select, "messageMode"));
        // Waits past the locked message to prove the saved world did not change.
        sleep(1300);
        assertEquals("a locked district does not start", 3, SniperMIDlet.getSavedWorld());
        // Presses are sent only once the map is back in its state and loop, with messageMode off
        // 2.
        Emu.await("the district map", () -> Emu.canvas().getCurrentState() == SniperGameCanvas.STATE_STAGE_SELECT
            && Emu.running(Emu.canvas()) && (Integer) Emu.field(Emu.canvas(), "messageMode") != 2);
        while (selected(select) != 1) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE); // district 2, open
        Emu.awaitMenu(SniperGameCanvas.STATE_BRIEFING);
        assertEquals(1, SniperMIDlet.getSavedWorld());

        select = Emu.show(SniperGameCanvas.STATE_STAGE_SELECT);
        Emu.key(RIGHT);
        // From district 1, RIGHT moves to 02 just as DOWN would.
        assertEquals("right selects the next district", "02\n" + ResourceLoader.getLine(81), Emu.field(select, "stageTextBody"));
    }

    @Test
    public void recordsShowEachDistrictsBestScoreAccuracyAndGrade() {
        SniperMIDlet.writeSetting(GameStage.RECORD_STAGE_KEY + 0, "1500#80.0");
        SniperMIDlet.deleteRecord(GameStage.RECORD_STAGE_KEY + 1);
        Emu.show(SniperGameCanvas.STATE_EXTRAS);
        Emu.key(FIRE);
        SniperGameCanvas records = Emu.awaitMenu(SniperGameCanvas.STATE_RECORDS);
        assertEquals("01\n1500\n80\nB", Emu.field(records, "stageTextBody"));
        Emu.key(DOWN);
        assertEquals("02\n0\n0\n" + ResourceLoader.getLine(83), Emu.field(records, "stageTextBody"));
        Emu.key(Emu.BACK);
        Emu.awaitMenu(SniperGameCanvas.STATE_EXTRAS);
    }

    @Test
    public void codePadRejectsAWrongCodeAndTurnsOnTheCheatOfARightOne() {
        Emu.show(SniperGameCanvas.STATE_EXTRAS);
        Emu.key(DOWN);
        Emu.key(FIRE);
        SniperGameCanvas pad = Emu.awaitMenu(SniperGameCanvas.STATE_CHEATS);
        type(pad, 4, 2); // U
        type(pad, 6, 3); // done
        assertEquals(ResourceLoader.getLine(25), Emu.field(pad, "codeFeedbackText"));
        assertEquals("", Emu.field(pad, "codeEntered"));
        assertFalse(SniperMIDlet.cheatAmmo);

        type(pad, 0, 0); // A
        type(pad, 4, 1); // M
        type(pad, 4, 1);
        type(pad, 6, 1); // O
        assertEquals("AMMO", Emu.field(pad, "codeEntered"));
        type(pad, 5, 3);
        assertEquals(ResourceLoader.getLine(24), Emu.field(pad, "codeFeedbackText"));
        assertTrue(SniperMIDlet.cheatAmmo);
        assertFalse(SniperMIDlet.cheatGodMode || SniperMIDlet.cheatBulletX);
        Emu.key(Emu.BACK);
        Emu.awaitMenu(SniperGameCanvas.STATE_EXTRAS);
    }

    @Test
    public void soundScreenTogglesSoundAndStoresTheVolume() {
        Emu.show(SniperGameCanvas.STATE_OPTIONS);
        Emu.key(FIRE);
        SniperGameCanvas sound = Emu.awaitMenu(SniperGameCanvas.STATE_SOUND);
        SoundManager manager = Emu.midlet().soundManager;
        Emu.key(DOWN);
        // Eleven steps right stop at 100; then three left and one right give 80, so each step is
        // 10.
        for (int i = 0; i < 11; i++) {
            Emu.key(RIGHT);
        }
        assertEquals("the volume stops at 100", 100, manager.getVolume());
        Emu.key(LEFT);
        Emu.key(LEFT);
        Emu.key(LEFT);
        Emu.key(RIGHT);
        assertEquals(80, manager.getVolume());

        Emu.key(UP);
        boolean on = manager.isEnabled();
        Emu.key(FIRE);
        assertEquals(!on, manager.isEnabled());
        assertEquals(ResourceLoader.getLine(on ? 11 : 10), ((Vector) Emu.field(sound, "menuItems")).elementAt(0));
        Emu.key(FIRE);
        assertEquals(on, manager.isEnabled());

        Emu.key(Emu.BACK);
        Emu.awaitMenu(SniperGameCanvas.STATE_OPTIONS);
        // Leaving the screen leaves 80 in the store.
        assertEquals(80, SniperMIDlet.getStoredVolume());
    }

    @Test
    public void languageScreenLoadsAndStoresTheChosenLanguage() {
        Emu.show(SniperGameCanvas.STATE_OPTIONS);
        Emu.key(DOWN);
        Emu.key(FIRE);
        SniperGameCanvas flags = Emu.awaitMenu(SniperGameCanvas.STATE_LANGUAGE_OPTIONS);
        // The second flag is French; the canvas is painted into a 176x208 image and the pixel at
        // (71, 80) beside that flag is read.
        Emu.key(DOWN);
        Image screen = Image.createImage(176, 208);
        flags.paint(screen.getGraphics());
        int[] box = new int[1];
        screen.getRGB(box, 0, 1, 71, 80, 1, 1); // beside the second flag
        assertEquals("the chosen flag's box is green", 0x00ff00, box[0] & 0xffffff);
        Emu.key(FIRE); // French
        Emu.awaitMenu(SniperGameCanvas.STATE_MAIN_MENU);
        assertEquals("Jouer", ResourceLoader.getLine(0));
        assertEquals("1", SniperMIDlet.readSetting(GameStage.LANG_KEY));
        // Switches back to English so later tests see English lines.
        SniperMIDlet.setLanguage(0);
        SniperMIDlet.applyLanguage();
    }

    @Test
    public void helpOpensFromTheMainMenuAndGoesBack() {
        Emu.show(SniperGameCanvas.STATE_MAIN_MENU);
        Emu.key(DOWN);
        Emu.key(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_HELP);
        Emu.key(Emu.BACK);
        Emu.awaitMenu(SniperGameCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void creditsScrollUntilAKeyGoesBack() {
        final SniperGameCanvas menu = Emu.show(SniperGameCanvas.STATE_MAIN_MENU);
        for (int i = 0; i < 4; i++) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_CREDITS);
        // A falling scrollOffset shows the credits scroll; any key, UP here, goes back.
        Emu.await("the credits to scroll", () -> (Integer) Emu.field(menu, "scrollOffset") < 130);
        Emu.key(UP);
        Emu.awaitMenu(SniperGameCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void demoPlaysFromExtrasAndFromTheIdleMainMenuUntilAKey() {
        Emu.show(SniperGameCanvas.STATE_EXTRAS);
        // The third Extras item starts a demo.
        Emu.key(DOWN);
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.awaitGame().isDemo());
        leaveDemo();

        Emu.show(SniperGameCanvas.STATE_MAIN_MENU);
        long idle = System.currentTimeMillis();
        assertTrue(Emu.awaitGame().isDemo());
        // The idle main menu starts the demo after about 5 seconds; 4900 leaves slack for timing.
        assertTrue(System.currentTimeMillis() - idle >= 4900);
        leaveDemo();
    }

    /**
     * Both demos, whether started from Extras or from the idle main menu, end on the Extras
     * screen.
     */
    private static void leaveDemo() {
        final HitTest demo = (HitTest) Emu.current();
        Emu.await("the demo past its fade-in", () -> {
            // The run loop may still be fading in and reset the state, so state 3, the play state,
            // is set again until it holds; only then does FIRE end the demo.
            demo.setState((byte) 3);
            return demo.getState() == 3;
        });
        demo.keyPressed(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_EXTRAS);
    }

    private static void assertSaved(int world, int lives, int score) {
        assertEquals(world, SniperMIDlet.getSavedWorld());
        assertEquals(lives, SniperMIDlet.getSavedLives());
        assertEquals(score, SniperMIDlet.getSavedScore());
    }

    private static int selected(SniperGameCanvas canvas) {
        // selectedIndex is a short, so it is unboxed as Short.
        return (Short) Emu.field(canvas, "selectedIndex");
    }

    /** Holds the direction keys until the code pad's cursor is on the cell, then selects it. */
    private static void type(SniperGameCanvas pad, int column, int row) {
        move(pad, column, "cursorX", "codeLeft", LEFT, RIGHT);
        move(pad, row, "cursorY", "codeTop", UP, DOWN);
        Emu.key(FIRE);
    }

    private static void move(final SniperGameCanvas pad, final int cell, final String at, final String from, int less, int more) {
        // The cursor's cell is its offset from the pad origin over 16, so cursorX at codeLeft + 64
        // is column 4.
        int now = ((Integer) Emu.field(pad, at) - (Integer) Emu.field(pad, from)) / 16;
        if (now != cell) {
            int key = cell < now ? less : more;
            // The canvas loop moves the cursor while the key is held, so the key stays down until
            // the cursor reaches the target cell.
            pad.keyPressed(key);
            Emu.await("the cursor", () -> ((Integer) Emu.field(pad, at) - (Integer) Emu.field(pad, from)) / 16 == cell);
            pad.keyReleased(key);
        }
    }

    /**
     * Turns an interrupt into an unchecked exception so callers need no catch.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
