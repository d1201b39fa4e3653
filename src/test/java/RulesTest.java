/*
 * JUnit checks of the game's rules: enemy hits per zone, taking and returning nodes in the ring,
 * record splitting, box overlap, accuracy grades and stored records, saved settings, camera zoom
 * and slide limits, animation frame timing, and the Cordic and square-root math. Several tests
 * share static state (the GameStage clock and the stored settings), so those tests set the clock
 * or write or delete the record they read before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

/** The rules the jobs rest on, one test per family of cases. */
public class RulesTest {

    /**
     * Each case expects consume to report true for every hit before the killing one, false at that
     * hit, and false again afterwards.
     */
    @Test
    public void ammoCounterKillsAfterTheHitsEachZoneOfEachEnemyTakes() {
        // {enemy type, zone, hits to kill}
        int[][] cases = {{50, 0, 1}, {50, 5, 1}, {51, 0, 1}, {51, 1, 1}, {51, 2, 2}, {51, 5, 2}, {52, 0, 1}, {52, 1, 2},
            {53, 1, 1}, {53, 3, 2}, {54, 0, 4}, {54, 5, 4}};
        for (int[] c : cases) {
            // A fresh counter per case keeps hits from one case out of the next.
            AmmoCounter counter = new AmmoCounter(0, c[0]);
            for (int hit = 1; hit < c[2]; hit++) {
                // For one-hit cases this loop runs zero times, so the first consume must already
                // return false.
                assertTrue(c[0] + " zone " + c[1] + " hit " + hit + " leaves it alive", counter.consume(c[1]));
            }
            assertFalse(c[0] + " zone " + c[1] + " falls at hit " + c[2], counter.consume(c[1]));
            assertFalse("and stays down", counter.consume(c[1]));
        }
        // Enemy 54 has zones 0 to 5 above, and zone 6 reports false on its first hit.
        assertFalse("no such zone", new AmmoCounter(0, 54).consume(6));
    }

    @Test
    public void nodeRingHandsOutEachNodeOnceAndTakesItBackAtItsEnd() {
        SceneActor a = new SceneActor(0);
        SceneActor b = new SceneActor(1);
        NodeRing ring = new NodeRing(new SceneActor[] {a, b});
        // The ring hands out nodes in array order and returns null once all are taken.
        assertSame(a, ring.takeHead());
        assertSame(b, ring.takeHead());
        assertNull(ring.takeHead());
        ring.append(a);
        // Appending a back removes it from the taken walk, leaving only b (id 1).
        assertEquals(Arrays.asList(1), taken(ring));
        assertSame(a, ring.takeHead());
        assertNull(ring.takeHead());
        // Once a is taken again, the walk from getFirstRemoved yields b first and reaches a
        // through getPrevious.
        assertEquals("GameStage updates, draws and retires the enemies it has taken by this walk", Arrays.asList(1, 0), taken(ring));
    }

    /** The ids of the taken nodes, walked from getFirstRemoved along getPrevious as GameStage walks its enemies. */
    private static List<Integer> taken(NodeRing ring) {
        List<Integer> ids = new ArrayList<Integer>();
        // The size cap ends the walk if the links form a cycle, so the assertion fails on the
        // longer list instead of hanging.
        for (SceneActor node = ring.getFirstRemoved(); node != null && ids.size() < 5; node = node.getPrevious()) {
            ids.add(node.getActorId());
        }
        return ids;
    }

    @Test
    public void tokenizerSplitsAtTheSeparatorKeepingEmptyFieldsButNoTrailingOne() {
        // Three fields separated by '#', in the same score-style form the save records use.
        Tokenizer record = new Tokenizer("2#7#1500", '#');
        assertEquals(3, record.countTokens());
        assertEquals("2", record.nextToken());
        assertEquals("7", record.nextToken());
        assertEquals("1500", record.nextToken());
        assertFalse(record.hasMoreTokens());
        // Asking past the last field throws NoSuchElementException.
        try {
            record.nextToken();
            fail("no fourth field");
        } catch (NoSuchElementException e) {
            // as java.util's enumerations end
        }
        // "a\n\nb\n" yields a, an empty field and b, so remaining is 3.
        Tokenizer lines = new Tokenizer("a\n\nb\n", '\n');
        assertEquals("an empty line keeps its place, the last newline adds none", 3, lines.remaining);
        lines.nextToken();
        assertEquals("", lines.nextToken());
        // An empty string has no tokens, and the one-argument constructor splits "two words" into
        // two.
        assertEquals(0, new Tokenizer("").countTokens());
        assertEquals(2, new Tokenizer("two words").countTokens());
    }

    @Test
    public void overlapCountsTouchingEdgesAndNothingApart() {
        assertTrue(GameStage.overlaps(0, 0, 10, 10, 2, 2, 3, 3)); // inside
        assertTrue(GameStage.overlaps(2, 2, 3, 3, 0, 0, 10, 10)); // around
        // The first box spans 0 to 10 and the second starts at 10, so shared edges count as
        // overlap.
        assertTrue(GameStage.overlaps(0, 0, 10, 10, 10, 10, 5, 5)); // corners touch
        assertTrue(GameStage.overlaps(10, 0, 5, 5, 0, 0, 10, 10));
        // A box starting at 11 lies one unit past the first box's right edge at 10.
        assertFalse(GameStage.overlaps(0, 0, 10, 10, 11, 0, 5, 5)); // right of it
        // This box runs from y -6 to -1 and ends before the first box starts at 0.
        assertFalse(GameStage.overlaps(0, 0, 10, 10, 0, -6, 5, 5)); // above it
        assertFalse(GameStage.overlaps(17, 9, 1, 1, 10, 10, 5, 5)); // a shot point beside a zone
    }

    @Test
    public void accuracyGivesTheResultsAndRecordsGradesAndDecidesWhichRecordStays() {
        // The stage holds the hit and miss counters that computeAccuracyPercent and the results
        // screen read.
        GameStage stage = new GameStage(Emu.midlet(), new PowerBarScreen(), false);
        SniperGameCanvas screen = new SniperGameCanvas(Emu.midlet());
        // {hits, misses, grade index: A B C D F}
        int[][] results = {{5, 0, 0}, {99, 1, 1}, {3, 1, 2}, {3, 2, 2}, {1, 1, 3}, {1, 2, 4}, {0, 1, 4}};
        for (int[] r : results) {
            shots(stage, r[0], r[1]);
            screen.setState(SniperGameCanvas.STATE_RESULTS);
            // Entering STATE_RESULTS sets gradeIndex from the current accuracy.
            assertEquals(r[0] + " of " + (r[0] + r[1]), r[2], Emu.field(screen, "gradeIndex"));
        }
        shots(stage, 1, 2);
        // 1 hit in 3 shots gives 33.333 percent.
        assertEquals(33.333f, GameStage.computeAccuracyPercent(), 0.001f);

        String[][] records = {{"100.0", "A"}, {"80.0", "B"}, {"79.9", "C"}, {"60.0", "C"}, {"50.0", "D"}, {"49.9", "F"},
            {"0.0", ResourceLoader.getLine(83)}};
        for (String[] r : records) {
            // A stage record is stored as "score#accuracy" under RECORD_STAGE_KEY plus the stage
            // index.
            SniperMIDlet.writeSetting(GameStage.RECORD_STAGE_KEY + 0, "700#" + r[0]);
            screen.setState(SniperGameCanvas.STATE_RECORDS);
            // The body shows stage 0 as "01", then the score, then the accuracy truncated to an
            // int (79.9 becomes 79), then the grade.
            assertEquals("01\n700\n" + (int) Float.parseFloat(r[0]) + "\n" + r[1], Emu.field(screen, "stageTextBody"));
        }

        // Without an earlier record, the first checkRecord has nothing to compare against.
        SniperMIDlet.deleteRecord(GameStage.RECORD_STAGE_KEY + 1);
        shots(stage, 3, 1);
        stage.checkRecord(1);
        // The score is 0 because only hits and misses were counted, and 3 of 4 gives 75.0.
        assertEquals("the first record is kept", "0#75.0", SniperMIDlet.readSetting(GameStage.RECORD_STAGE_KEY + 1));
        shots(stage, 1, 1);
        stage.checkRecord(1);
        assertEquals("a lower accuracy leaves it", "0#75.0", SniperMIDlet.readSetting(GameStage.RECORD_STAGE_KEY + 1));
        shots(stage, 4, 1);
        stage.checkRecord(1);
        // 4 of 5 is 80.0, which beats the stored 75.0.
        assertEquals("a higher one replaces it", "0#80.0", SniperMIDlet.readSetting(GameStage.RECORD_STAGE_KEY + 1));
    }

    private static void shots(GameStage stage, int hits, int misses) {
        // Resetting first makes the counts exactly the given hits and misses.
        stage.resetScores();
        for (int i = 0; i < hits; i++) {
            stage.incrementHits();
        }
        for (int i = 0; i < misses; i++) {
            stage.incrementMisses();
        }
    }

    @Test
    public void savedGameUnlockedDistrictsAndVolumeReadBackOrFallBackToDefaults() {
        Emu.midlet();
        SniperMIDlet.deleteRecord(GameStage.RECORD_PREFIX);
        SniperMIDlet.loadGame();
        assertFalse(SniperMIDlet.hasSavedGame);
        // The saved game is stored as "world#lives#score".
        SniperMIDlet.writeSetting(GameStage.RECORD_PREFIX, "3#4#2500");
        SniperMIDlet.loadGame();
        assertTrue(SniperMIDlet.hasSavedGame);
        assertEquals(3, SniperMIDlet.getSavedWorld());
        assertEquals(4, SniperMIDlet.getSavedLives());
        assertEquals(2500, SniperMIDlet.getSavedScore());

        SniperMIDlet.deleteRecord(GameStage.UNLOCK_KEY);
        // With no unlock record, one district counts as open.
        assertEquals(1, SniperMIDlet.getUnlockedStageCount());
        SniperMIDlet.setSavedWorld(2);
        SniperMIDlet.saveProgress();
        // Saving at world 2 opens three districts.
        assertEquals(3, SniperMIDlet.getUnlockedStageCount());
        SniperMIDlet.setSavedWorld(0); // the story went round
        SniperMIDlet.saveProgress();
        // A lower saved world never lowers the unlocked count.
        assertEquals("districts stay open", 3, SniperMIDlet.getUnlockedStageCount());

        SniperMIDlet.deleteRecord(GameStage.VOLUME_KEY);
        // Volume falls back to 100 when no record exists.
        assertEquals(100, SniperMIDlet.getStoredVolume());
        SniperMIDlet.saveVolume(30);
        assertEquals(30, SniperMIDlet.getStoredVolume());
        // A missing record reads as an empty string rather than null.
        assertEquals("", SniperMIDlet.readSetting("noSuchRecord"));
    }

    @Test
    public void zoomCyclesInOrbitAndOut() {
        GameStage.setTime(0);
        CameraController camera = new CameraController(176, 149, 0, 0, false);
        // The camera slides right for 800 ms, then runs on for 3000 ms after release.
        slide(camera, 5, 800, 3000); // to the right
        int x = camera.getCurrentSlideX();
        int y = camera.getCurrentSlideY();
        assertTrue(x > 100);

        long start = GameStage.getTime();
        camera.toggleZoom();
        assertEquals(CameraController.MODE_ZOOM_IN, camera.getMode());
        at(camera, start + 500);
        // Toggling during the zoom-in has no effect.
        camera.toggleZoom(); // ignored while zooming
        assertEquals(CameraController.MODE_ZOOM_IN, camera.getMode());
        assertTrue(camera.getFov() < 60 && camera.getFov() > 3);
        // One second after the toggle, the zoom-in has finished at fov 3 and the camera orbits.
        at(camera, start + 1000);
        assertEquals(CameraController.MODE_ORBIT, camera.getMode());
        assertEquals(3f, camera.getFov(), 0f);
        assertTrue(camera.isZooming());
        // Toggling from orbit starts the zoom out, and isZooming turns false from then on.
        camera.toggleZoom();
        assertEquals(CameraController.MODE_ZOOM_OUT, camera.getMode());
        assertFalse(camera.isZooming());
        at(camera, start + 2000);
        // By two seconds the camera is idle again at fov 60, and the vertical slide is unchanged.
        assertEquals(CameraController.MODE_IDLE, camera.getMode());
        assertEquals(60f, camera.getFov(), 0f);
        assertEquals(y, camera.getCurrentSlideY());

        camera.toggleZoom();
        at(camera, start + 3000);
        assertEquals(3f, camera.getFov(), 0f);
        // resetCamera drops straight back to idle at fov 60 without any zoom-out time.
        camera.resetCamera(); // a new level while zoomed in
        assertEquals(CameraController.MODE_IDLE, camera.getMode());
        assertEquals(60f, camera.getFov(), 0f);
    }

    @Test
    public void crosshairStopsAtTheEdgesOfTheView() {
        GameStage.setTime(0);
        CameraController camera = new CameraController(176, 149, 0, 0, false);
        // {direction, slide x or y it stops at}
        int[][] edges = {{1, 28}, {6, 177}, {5, 176}, {2, 0}};
        for (int[] edge : edges) {
            // Holding for 3000 ms is long enough to reach the edge from wherever the previous case
            // stopped.
            slide(camera, edge[0], 3000, 0);
            int at = edge[0] == 1 || edge[0] == 6 ? camera.getCurrentSlideY() : camera.getCurrentSlideX();
            assertEquals("direction " + edge[0], edge[1], at);
        }
    }

    /** Holds a direction on the camera for the given time, releases it and lets it run on. */
    private static void slide(CameraController camera, int direction, int held, int after) {
        long start = GameStage.getTime();
        camera.onKeyDown(direction);
        at(camera, start + held);
        camera.onKeyUp(direction);
        // After the release, time advances in 50 ms steps; with after set to 0 there is a single
        // update at release time.
        for (long t = start + held; t <= start + held + after; t += 50) {
            at(camera, t);
        }
    }

    private static void at(CameraController camera, long time) {
        // update reads the time from this shared GameStage clock.
        GameStage.setTime(time);
        camera.update();
    }

    @Test
    public void spriteAnimationPicksFramesByTimeFromItsStartAndEndsOrLoops() {
        SpriteAnimation shot = new SpriteAnimation(null);
        shot.useShotFrames(); // 6 frames of 50 ms, played once
        shot.startTime = 1000;
        // A time exactly on a 50 ms boundary keeps the earlier frame (1050 gives 0, 1051 gives 1),
        // and past 1300 the animation reports -1. Asking 1100 afterwards still gives frame 1.
        long[][] once = {{900, 0}, {1000, 0}, {1050, 0}, {1051, 1}, {1170, 3}, {1300, 5}, {1301, -1}, {1100, 1}};
        for (long[] f : once) {
            assertEquals("at " + f[0], f[1], shot.frameAt(f[0]));
        }
        SpriteAnimation blades = new SpriteAnimation(null);
        blades.useBladeFrames(); // 3 frames of 50 ms, looping
        // The loop repeats every 150 ms: 260 is 110 ms into the second cycle (frame 2), while 300
        // and 451 fall at the start of a cycle (frame 0).
        long[][] loop = {{140, 2}, {160, 0}, {260, 2}, {300, 0}, {451, 0}};
        for (long[] f : loop) {
            assertEquals("at " + f[0], f[1], blades.frameAt(f[0]));
        }
        shot.frameAt(1300); // its last frame
        // Switching frame sets restarts the animation from the new set's first frame.
        shot.useBladeFrames(); // 3 frames: the new set starts from its first
        assertEquals(0, shot.frameAt(1000));
    }

    @Test
    public void cordicAnglesQuotientsAndRootsHoldOverTheirWholeRange() {
        // The sines stay clear of ±1, and results are compared in degrees to within 0.01.
        double[] sines = {-0.95, -0.5, 0.5, 0.95};
        for (double s : sines) {
            assertEquals("asin " + s, Math.toDegrees(Math.asin(s)), Cordic.asinCordic(s), 0.01);
            assertEquals("acos " + s, Math.toDegrees(Math.acos(s)), Cordic.acosCordic(s), 0.01);
        }
        double[] angles = {-80, -70, 30, 70, 80};
        for (double a : angles) {
            assertEquals("tan " + a, Math.tan(Math.toRadians(a)), Cordic.tanCordic(a), 0.01);
        }
        assertEquals(0.5, Cordic.linearQuotient(0.5), 0.0001);
        // Zero must give exactly zero, with no tolerance.
        assertEquals(0.0, MathUtils.squareRoot(0), 0.0);
        assertEquals(1.4142, MathUtils.squareRoot(2), 0.0001);
    }
}
