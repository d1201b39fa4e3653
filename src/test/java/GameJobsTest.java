import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * The game jobs: GameStage and HitTest built and joined as SniperMIDlet.run joins them, HitTest in its play
 * state (as its run loop leaves it after the fade-in), keys through HitTest and frames on a virtual clock.
 */
public class GameJobsTest {
    /**
     * RELOAD is the 9 key.
     */
    private static final int FIRE = Emu.FIRE, BACK = Emu.BACK, RELOAD = Canvas.KEY_NUM9;

    private GameStage stage;
    private HitTest game;
    private long time;

    /**
     * Resets the ammo cheat so the next test's shot counts are real. Parks on the help screen,
     * which leaves any game and keeps the idle demo from starting.
     */
    @After
    public void park() {
        SniperMIDlet.cheatAmmo = false;
        Emu.show(SniperGameCanvas.STATE_HELP);
    }

    @Test
    public void districtPlayAimsZoomsShootsReloadsScoresAndPauses() {
        // The test drives stage.update itself on a virtual clock of 50 ms per frame. HitTest's own
        // run loop is not running.
        play(0, 10, true);
        frame(); // the first enemies come in
        CameraController player = stage.getPlayer();
        int x = player.getCurrentSlideX();
        int right = game.getKeyCode(Canvas.RIGHT);
        game.keyPressed(right);
        frames(500);
        game.keyReleased(right);
        frames(3000);
        assertTrue("the crosshair follows the keys", player.getCurrentSlideX() > x);
        key(FIRE);
        assertEquals(CameraController.MODE_ZOOM_IN, player.getMode());
        frames(1000);
        assertEquals(CameraController.MODE_ORBIT, player.getMode());

        // Grid point (16, 10) of a 32x64 gunman is its head, worth 500.
        SniperScene target = place(1, 1, 52, 16, 10); // a terrorist's head in the sight
        key(FIRE);
        assertEquals(500, stage.getScore());
        assertEquals(0, stage.getLastHitIndex());
        assertEquals(ResourceLoader.getLine(27), stage.getMessage());
        assertEquals(5, stage.getTurns());
        assertEquals("shot dead", 2, target.getFallState());
        // 500 + 100 = 600. A leg shot does not down the gunman.
        SniperScene gunman = place(0, 1, 51, 16, 40); // a leg: 100 points, the gunman lives on
        key(FIRE);
        assertEquals(600, stage.getScore());
        assertEquals(0, gunman.getFallState());
        gunman.prepareAim(); // the aim is a still frame, held while its billboard plays on
        gunman.getController().setPlaying(true);
        frame();
        assertEquals(5, gunman.getController().getFrame());

        // Reloading keeps the player busy for under 3 s of virtual time.
        key(RELOAD);
        assertEquals(6, stage.getTurns());
        assertTrue(stage.isPlayerBusy());
        frames(3000);
        assertFalse(stage.isPlayerBusy());
        key(FIRE);
        frames(1000);
        place(1, 1, 50, 16, 32); // a civilian
        key(FIRE);
        // The civilian penalty takes 600 down to 100.
        assertEquals(100, stage.getScore());
        assertEquals(ResourceLoader.getLine(72), stage.getMessage());
        SniperScene powerUp = place(1, 2, 60, 16, 32); // extra life
        key(FIRE);
        assertEquals(11, stage.getLives());
        assertEquals(ResourceLoader.getLine(62), stage.getMessage());
        assertFalse(powerUp.getActive());

        // The loop is capped at 60 s of virtual time, so a gunman that never fires fails the
        // assertion rather than looping forever.
        while (stage.getLives() == 11 && time < 60000) {
            frame(); // until the gunman fires
        }
        assertEquals(10, stage.getLives());
        assertTrue(stage.isPlayerHit());

        key(BACK);
        // State 0 is the pause menu, and 3 is play again once Continue is chosen.
        assertEquals(0, game.getState());
        long paused = GameStage.getTime();
        pauseKey(Emu.DOWN);
        assertEquals(GameStage.MENU_QUIT, stage.getMenuSelection());
        pauseKey(Emu.UP);
        pauseKey(FIRE); // continue
        assertEquals(3, game.getState());
        assertTrue(Emu.running(game));
        // Game time after resuming is compared with the time at pausing, allowing 1 s of
        // wall-clock drift.
        assertEquals("the clock went on from the pause", paused, System.currentTimeMillis() - SniperMIDlet.getClockOffset(), 1000);
    }

    @Test
    public void aTargetOverTheCiviliansShareGoesBackWithItsWaypoint() {
        play(0, 10, false);
        frame();
        Emu.setField(stage, "firstFrame", false);
        boolean[] taken = (boolean[]) Emu.field(stage, "usedFlags");
        for (int wave = 0; wave < 20; wave++) {
            for (int i = 0; i < 2; i++) {
                if (enemy(i).getActive()) {
                    enemy(i).retireAll();
                }
            }
            stage.updateEnemies(); // all back (a walk ends where it puts one back), every waypoint free
            stage.updateEnemies();
            // the civilians' share is used up: a civilian or sniper picked now is not sent in
            Emu.setField(stage, "penaltyCount", (Integer) Emu.field(stage, "maxWaves") - (Integer) Emu.field(stage, "waveCount"));
            stage.spawnWave();
            int active = 0, used = 0;
            for (int i = 0; i < 2; i++) {
                active += enemy(i).getActive() ? 1 : 0;
            }
            for (boolean t : taken) {
                used += t ? 1 : 0;
            }
            // Every waypoint marked as used belongs to an enemy that was sent in. A target held
            // back must free the waypoint it picked.
            assertEquals("a waypoint for each enemy sent in", active, used);
        }
    }

    @Test
    public void hitZonesScoreByBodyPartAndTheHostageCostsAPenalty() {
        play(0, 10, false);
        frame();
        key(FIRE);
        frames(1000);
        SniperMIDlet.cheatAmmo = true;
        // The score never goes below 0, so a penalty at 0 adds nothing.
        shoot(50, 16, 32, 0); // a civilian while the score is 0: it stays 0
        // {x, y, points} on a gunman: head, torso, the two arms, the two legs, above the head
        int[][] shots = {{16, 10, 500}, {16, 20, 250}, {22, 20, 100}, {7, 16, 100}, {16, 40, 100}, {8, 45, 100}, {16, 2, 0}};
        for (int[] shot : shots) {
            shoot(51, shot[0], shot[1], shot[2]);
        }
        // These six are the shots that scored on the gunman.
        assertEquals(6, GameStage.getShotsHit());
        assertEquals(2, GameStage.getShotsMissed());
        SniperScene sniper = shoot(53, 14, 16, GameStage.PENALTY); // the hostage it holds
        assertEquals(ResourceLoader.getLine(72), stage.getMessage());
        assertFalse(sniper.isHoldingHostage());
    }

    @Test
    public void bossFallsAfterEveryWeakPointIsShotAndTheDistrictIsCleared() {
        // Clears this district's record and the unlock count so the writes below are checked from
        // scratch.
        SniperMIDlet.deleteRecord(GameStage.RECORD_STAGE_KEY + 0);
        SniperMIDlet.deleteRecord(GameStage.UNLOCK_KEY);
        SniperScene boss = bossInSight(0);
        float y = boss.position.getY();
        frame();
        assertEquals("the district 1 boss does not hover", y, boss.position.getY(), 0f);

        SniperMIDlet.cheatAmmo = true;
        // The boss takes 8 hits. After 7 it must still be active.
        for (int shot = 1; shot < 8; shot++) {
            key(FIRE);
            assertTrue(boss.getActive());
        }
        key(FIRE); // weak points: 2 + 2 + 4 hits
        assertFalse(boss.getActive());
        assertEquals(400, stage.getScore());
        while (!stage.isEnded() && time < 80000) {
            frame(); // the explosion
        }
        assertTrue(stage.isEnded());
        // The stage record is score#accuracy: 400 points, and 100.0 because every shot hit.
        assertEquals("400#100.0", SniperMIDlet.readSetting(GameStage.RECORD_STAGE_KEY + 0));
        // The story save moves on to world 1, keeping 10 lives and 400 points.
        assertEquals("1#10#400", SniperMIDlet.readSetting(GameStage.RECORD_PREFIX));
        assertEquals(2, SniperMIDlet.getUnlockedStageCount());
        game.finishGame();
        assertEquals((short) SniperGameCanvas.STATE_RESULTS, Emu.field(Emu.midlet(), "menuState"));
    }

    @Test
    public void districtThreeHovercraftBobsUpAndDownAsItFollowsItsKeyframes() {
        SniperScene boss = bossInSight(2);
        float spot = boss.keyframes[0].getY();
        float low = spot, high = spot;
        // 70 frames of 50 ms is 3.5 s. The bob swings 0.02 above and below the keyframe height.
        for (int i = 0; i < 70; i++) { // a turn of its bob
            frame();
            low = Math.min(low, boss.position.getY());
            high = Math.max(high, boss.position.getY());
        }
        assertEquals(spot - 0.02f, low, 0.001f);
        assertEquals(spot + 0.02f, high, 0.001f);
    }

    /** Plays the given district into its boss level and stops the boss, once in, in the zoomed sight. */
    private SniperScene bossInSight(int world) {
        play(world, 10, true);
        Emu.setField(stage, "levelIndex", 2); // the third wave is over:
        Emu.setField(stage, "timeoutFlag", true); // the next frame starts the boss level
        SniperScene boss = enemy(0);
        while (!boss.getActive() && time < 60000) {
            frame(); // the intro, the camera's way, the boss coming in
        }
        assertEquals(3, boss.getBehaviorType());
        key(FIRE);
        frames(1000);
        CameraController player = stage.getPlayer();
        float[] eye = player.getSyncedPosition();
        float[] sight = player.getViewDirection();
        // A point one unit along the view from the eye. Using two identical keyframes holds the
        // boss there.
        Keyframe spot = new Keyframe(eye[0] + sight[0], eye[1] + sight[1], eye[2] + sight[2], 0, 0, 1000);
        boss.setKeyframes(new Keyframe[] {spot, spot}, 0); // the boss stops in the sight
        frame();
        return boss;
    }

    @Test
    public void resultsGradeTheAccuracyAndLeadToTheMenuOrTheNextBriefing() {
        play(2, 10, false);
        for (int i = 0; i < 4; i++) {
            stage.incrementHits();
        }
        stage.incrementMisses();
        stage.incrementHeadshots();
        stage.incrementHeadshots();
        SniperGameCanvas results = Emu.show(SniperGameCanvas.STATE_RESULTS);
        // 4 hits out of 5 shots is 80 %, which is grade index 1.
        assertEquals("80 %: B", 1, Emu.field(results, "gradeIndex"));
        // The lines are headshots 2, shots 5, hits 4 and accuracy 80.
        assertEquals("2\n\n5\n\n4\n\n80\n\n ", Emu.field(results, "resultsStats"));
        Emu.key(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_MAIN_MENU);

        SniperMIDlet.storyMode = true;
        // In story mode, leaving the results screen opens the briefing of the saved world, here 3.
        SniperMIDlet.setSavedWorld(3);
        Emu.show(SniperGameCanvas.STATE_RESULTS);
        Emu.key(BACK);
        assertEquals(3, Emu.field(Emu.awaitMenu(SniperGameCanvas.STATE_BRIEFING), "stageIndex"));
    }

    @Test
    public void lastLifeLostShowsGameOverAndTheLastDistrictShowsTheEnding() {
        // With a single life, one hit from the gunman loses the game.
        play(1, 1, true);
        frame();
        place(0, 1, 51, 16, 32); // a gunman
        while (!stage.isLost() && time < 60000) {
            frame();
        }
        assertTrue(stage.isLost());
        game.finishGame();
        assertEquals((short) SniperGameCanvas.STATE_GAME_OVER, Emu.field(Emu.midlet(), "menuState"));
        Emu.show(SniperGameCanvas.STATE_GAME_OVER);
        Emu.key(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_MAIN_MENU);

        SniperMIDlet.storyMode = true;
        SniperMIDlet.setSavedWorld(0); // the fourth district cleared: the story went round
        Emu.show(SniperGameCanvas.STATE_RESULTS);
        Emu.key(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_ENDING);
        Emu.key(FIRE);
        Emu.awaitMenu(SniperGameCanvas.STATE_MAIN_MENU);
    }

    @Test
    public void pauseMenuQuitSavesTheStoryGame() {
        play(1, 6, true);
        frame();
        key(BACK);
        pauseKey(Emu.DOWN);
        pauseKey(FIRE); // quit
        assertFalse(Emu.running(game));
        assertEquals((short) SniperGameCanvas.STATE_MAIN_MENU, Emu.field(Emu.midlet(), "menuState"));
        // Quitting from the pause menu saves world#lives#score with the lives and score the game
        // had at that moment.
        assertEquals("1#6#0", SniperMIDlet.readSetting(GameStage.RECORD_PREFIX));
    }

    /** Builds the game as SniperMIDlet.run does for a game of the given district, lives and mode. */
    private void play(int world, int lives, boolean story) {
        SniperMIDlet midlet = Emu.midlet();
        SniperMIDlet.storyMode = story;
        SniperMIDlet.setSavedWorld(world);
        SniperMIDlet.setSavedLives(lives);
        SniperMIDlet.setSavedScore(0);
        PowerBarScreen hud = new PowerBarScreen();
        hud.setStepCount(10);
        stage = new GameStage(midlet, hud, false);
        game = new HitTest(midlet, stage, hud);
        stage.setSceneListener(game);
        // Marks the game as running and puts it straight in play, skipping the fade-in that
        // HitTest's run loop would play.
        game.setRunning(true);
        game.setState((byte) 3);
        time = 1000;
    }

    private void frame() {
        time += 50;
        stage.update(time);
    }

    private void frames(int ms) {
        // Steps in whole 50 ms frames until time reaches the end, so ms is rounded up to a
        // multiple of 50.
        for (long end = time + ms; time < end;) {
            frame();
        }
    }

    private void key(int code) {
        game.keyPressed(code);
        // One frame between press and release lets the stage see the key held during one update.
        frame();
        game.keyReleased(code);
    }

    /** A key in the pause menu, which HitTest's run loop serves with updateMenu. */
    private void pauseKey(int code) {
        game.keyPressed(code);
        stage.updateMenu();
        game.keyReleased(code);
    }

    private SniperScene shoot(int variant, int x, int y, int points) {
        SniperScene enemy = place(1, 1, variant, x, y);
        int score = stage.getScore();
        key(FIRE);
        assertEquals("shot at " + x + "," + y, points, stage.getScore() - score);
        return enemy;
    }

    private SniperScene enemy(int index) {
        return ((SniperScene[]) Emu.field(stage, "enemies"))[index];
    }

    /**
     * Brings enemy {@code index} in again as spawnWave does, as the given kind, standing half a unit down the line
     * of sight so that the sight falls on the point (x, y) of its 32x64 hit-zone grid.
     */
    private SniperScene place(int index, int kind, int variant, int x, int y) {
        SniperScene enemy = enemy(index);
        CameraController player = stage.getPlayer();
        float[] eye = player.getSyncedPosition();
        float[] sight = player.getViewDirection();
        float half = kind == 1 ? 0.05f : 0.025f; // the billboard's half height; its width is 0.05
        // The grid's x of 0..32 spans the billboard's width of 0.05. For example, x = 16 gives 0.
        float dx = (x / 32f - 0.5f) * 0.05f;
        // y runs from 0 at the top of the billboard to 64 at its foot. For example, head y = 10 on
        // a gunman gives (0.5 - 0.15625) * 0.1 = 0.034375.
        float dy = (0.5f - y / 64f) * 2 * half;
        float hx = eye[0] + sight[0] * 0.5f;
        float hy = eye[1] + sight[1] * 0.5f;
        float hz = eye[2] + sight[2] * 0.5f;
        enemy.deactivate();
        // The foot lies half a height below the grid's centre. The z term keeps the offset at
        // right angles to the sight, so sight[2] must not be 0.
        enemy.enterLevel(kind, variant, hx - dx, hy - dy - half, hz + (dx * sight[0] + dy * sight[1]) / sight[2], 1f, 0f,
            player.getRoot(), stage.getWorld());
        enemy.scheduleFire(GameStage.getTime());
        // The hit test only holds once the billboard faces the camera.
        frame(); // the billboard turns to the camera
        return enemy;
    }
}
