import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Shared test setup: one SniperMIDlet started in MicroEmulator's headless device, a wait, a field reader. */
final class Emu {
    /**
     * The digit keys are MIDP's KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and KEY_NUM5 codes.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, BACK = -7;

    private static SniperMIDlet midlet;
    private static int firstState;

    private Emu() {
    }

    /** The running MIDlet, started once per JVM as Headless starts it (memory RMS, system class loader). */
    static synchronized SniperMIDlet midlet() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "SniperMIDlet"});
            midlet = (SniperMIDlet) MIDletBridge.getCurrentMIDlet();
            // Waits for the canvas loop before reading the state, since before then the first
            // setState may not have run.
            await("the first menu", () -> running(canvas()));
            firstState = canvas().getCurrentState();
            if (ResourceLoader.lines == null) {
                ResourceLoader.loadLines("/r/english.txt"); // texts for screens shown before a language is chosen
            }
        }
        return midlet;
    }

    /** The menu state the MIDlet showed first, on an empty record store. */
    static int firstState() {
        midlet();
        return firstState;
    }

    static SniperGameCanvas canvas() {
        return (SniperGameCanvas) field(midlet(), "canvas");
    }

    static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    static boolean running(Object loop) {
        return loop != null && (Boolean) field(loop, "running");
    }

    /** Waits until the MIDlet's control loop runs the canvas in the given state. */
    static SniperGameCanvas awaitMenu(final int state) {
        // All three conditions are needed, because the state can already be set while the control
        // loop is still between screens.
        await("menu state " + state, () -> current() == canvas() && canvas().getCurrentState() == state && running(canvas()));
        return canvas();
    }

    /** Jumps the MIDlet to a menu state the way the game's screens do: set the mode and menu, stop the running loop. */
    static SniperGameCanvas show(final int state) {
        // The stop is repeated on every poll until the state shows. A stop that lands while the
        // control loop is between screens has no loop to end.
        await("menu state " + state, () -> {
            SniperMIDlet m = midlet();
            if (current() == canvas() && canvas().getCurrentState() == state && running(canvas())) {
                return true;
            }
            m.setMode(SniperGameCanvas.MODE_MENU);
            m.showMenu((short) state);
            Displayable d = current();
            if (d instanceof HitTest) {
                ((HitTest) d).setRunning(false);
            } else if (d == canvas()) {
                setField(canvas(), "running", Boolean.FALSE);
            }
            return false;
        });
        return canvas();
    }

    /** Waits until the MIDlet's control loop runs a game and returns its GameStage. */
    static GameStage awaitGame() {
        await("a game", () -> current() instanceof HitTest && running(current()));
        // HitTest keeps its GameStage in the field "world".
        return (GameStage) field(current(), "world");
    }

    /** Presses and releases a key on the canvas the MIDlet shows. */
    static void key(int code) {
        canvas().keyPressed(code);
        canvas().keyReleased(code);
    }

    static void await(String what, BooleanSupplier condition) {
        // fail throws, so a condition that never holds ends the test after 15 s instead of
        // hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Object field(Object o, String name) {
        try {
            return find(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object o, String name, Object value) {
        try {
            find(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(Object o, String name) {
        // getDeclaredField sees only one class, so fields such as "running" that are declared in a
        // superclass are found by walking up the hierarchy.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
