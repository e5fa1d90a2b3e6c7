import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet inside MicroEmulator in this JVM. Its classes come from MicroEmulator's MIDlet
 * class loader (the only one that finds the game's resources), so the tests reach them by
 * reflection, with paths like "GameCanvas.current.profile.coins" (class, then fields; a number
 * indexes an array).
 */
final class Game {

    static final String GAME = "GameCanvas.current.game.", HAND = GAME + "handState.";
    static ClassLoader loader;
    // Everything written to System.err: MicroEmulator prints there the stack of what a paint
    // (the game loop) throws. Sounds fail to load without an audio device and print there too.
    static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private static Thread ui;

    interface Job {
        Object run() throws Exception;
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    // Boots Headless with the shipped JAD plus the given "Key: value" lines, then waits for WPT2.
    static void start(String... jadLines) throws Exception {
        final PrintStream out = System.err;
        // Writes every byte to the real stderr as well as to err, so output stays visible while it
        // is captured.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                err.write(b);
            }
        }, true));
        // Relative path: the tests must run from the project root.
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(Paths.get("src/main/resources/WPT2.jad")), "UTF-8"));
        for (String line : jadLines) {
            jad.append(line).append('\n');
        }
        // Extra lines go after the shipped JAD, in a temporary file removed when the JVM exits.
        File file = File.createTempFile("WPT2", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
        org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "WPT2", "--propertiesjad", file.getPath() });
        waitFor("WPT2 started", () -> running(), 20000);
        // Taken once WPT2 runs; owner() resolves every path through it, so no path works before
        // start.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    // Start-up to the front end as a player goes: English, sound off. Frames come every 10 ms
    // instead of 66: play takes the same frames, only sooner.
    static void boot() throws Exception {
        start();
        set("GameCanvas.frameDelay", 10);
        reach(1);
        // SELECT takes English, then '#' declines sound.
        key(-5);
        key(35);
        reach(6);
    }

    // Waits for the human's turn. Results on the way (the last hand's, or those of a hand all fold
    // to the human's big blind) are cut short with SELECT.
    static void turn() throws Exception {
        waitFor("human's turn", () -> {
            long phase = num(GAME + "gamePhase");
            if (phase == 5) {
                // SELECT skips the results; this poll still fails, and the next one sees the new
                // phase.
                key(-5);
            }
            return phase == 2;
        }, 60000);
    }

    // Waits for the hand's results (phase 5), however the hand ended.
    static void results() throws Exception {
        waitFor("results", () -> num(GAME + "gamePhase") == 5, 60000);
    }

    // True while WPT2 is the MIDlet MicroEmulator runs (it starts its launcher when WPT2 ends).
    static boolean running() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("WPT2");
    }

    static void waitFor(String what, Cond cond, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.ok()) {
            // Checked only after a failed poll, so a condition that turns true at the deadline
            // still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // Waits for GameCanvas state st. The timed screens (title 0, splash 2, loading 4, about 9)
    // wait only on stateStartTime: backdating it cuts them short on the program's own path.
    static void reach(int st) throws Exception {
        waitFor("state " + st, () -> {
            long s = num("GameCanvas.state");
            // Backdated on every poll, since each timed screen sets stateStartTime again when it
            // begins.
            if (s == 0 || s == 2 || s == 4 || s == 9) {
                set("GameCanvas.current.stateStartTime", 0L);
            }
            return s == st;
        }, 20000);
    }

    // Runs job on MicroEmulator's event thread, between two frames, as keys and paints run there.
    static Object onUi(Job job) throws Exception {
        // On the event thread, callSerially would queue behind the waiting job itself and never
        // run.
        if (!running() || Thread.currentThread() == ui) {
            return job.run();
        }
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            // Recorded so that call() inside a job, as BrokeTest does, runs directly instead of
            // deadlocking.
            ui = Thread.currentThread();
            try {
                result[0] = job.run();
            } catch (Throwable e) {
                result[1] = e;
            }
            done.countDown();
        });
        assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        if (result[1] != null) {
            // The job's exception resurfaces on the test thread as the cause of a failure.
            throw new AssertionError(result[1]);
        }
        return result[0];
    }

    // A key press as the device queues it; returns once the game has handled it.
    static void key(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // This empty job queues behind the key event, so its return means the key was handled.
        onUi(() -> null);
    }

    // {owner object (null for statics), its class, last name}
    private static Object[] owner(String path) throws Exception {
        String[] p = path.split("\\.");
        Object o = null;
        Class<?> c = Class.forName(p[0], true, loader);
        for (int i = 1; i < p.length - 1; i++) {
            // A digit segment indexes the array from the previous step. The class then becomes the
            // value's runtime class, so subclass fields are found.
            o = Character.isDigit(p[i].charAt(0)) ? Array.get(o, Integer.parseInt(p[i])) : field(c, p[i]).get(o);
            c = o.getClass();
        }
        return new Object[] { o, c, p[p.length - 1] };
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Searches the subclass first, so a field there shadows a superclass field of the same
        // name.
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(String path) throws Exception {
        Object[] w = owner(path);
        return field((Class<?>) w[1], (String) w[2]).get(w[0]);
    }

    static long num(String path) throws Exception {
        return ((Number) get(path)).longValue();
    }

    static boolean is(String path) throws Exception {
        return (Boolean) get(path);
    }

    static void set(String path, Object v) throws Exception {
        Object[] w = owner(path);
        Field f = field((Class<?>) w[1], (String) w[2]);
        if (v instanceof Number) {
            Number n = (Number) v;
            Class<?> t = f.getType();
            // Field.set only widens, so a Long into an int field, or an Integer into a byte, is
            // narrowed here first. Example: readSetting's Integer into soundMode.
            v = t == byte.class ? (Object) n.byteValue() : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
        }
        f.set(w[0], v);
    }

    // Calls the method of that name and argument count, on the event thread.
    static Object call(String path, Object... args) throws Exception {
        Object[] w = owner(path);
        for (Class<?> c = (Class<?>) w[1]; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Overloads are told apart only by argument count; the first declared match is the
                // one called.
                if (m.getName().equals(w[2]) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // A method handle, as Method.invoke soon generates accessor classes that the
                    // MIDlet class loader cannot load.
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return onUi(() -> {
                        try {
                            return w[0] == null ? h.invokeWithArguments(args) : h.bindTo(w[0]).invokeWithArguments(args);
                        } catch (Throwable e) {
                            // Exceptions pass unchanged; Errors and other throwables are wrapped.
                            throw e instanceof Exception ? (Exception) e : new Exception(e);
                        }
                    });
                }
            }
        }
        throw new NoSuchMethodException(path);
    }

    // Fails with the stack of the first exception that escaped the game loop (paint) so far.
    static void assertNoPaintError() {
        String s = err.toString();
        // err is never cleared, so after one paint error every later check fails too.
        int at = s.indexOf("at GameCanvas.paint(");
        assertTrue(s.substring(Math.max(0, at - 800), Math.max(0, at)), at < 0);
    }

    // Word id of src/main/lang/<code>.txt as the game shows it ("" when the file has none)
    static String text(String code, int id) throws Exception {
        for (String line : Files.readAllLines(Paths.get("src/main/lang/" + code + ".txt"))) {
            // The space after the id keeps id 5 from matching a line for 52. Escaped "\n" becomes
            // a real line break.
            if (line.startsWith(id + " ")) {
                return line.substring(line.indexOf(' ') + 1).replace("\\n", "\n");
            }
        }
        return "";
    }

    // Leaves the table through the in-game menu: '#', UP to the last line, SELECT, YES, SELECT.
    static void leave() throws Exception {
        // MicroEmulator codes: # -7 becomes 35, UP -1, SELECT -5, LEFT -3 (YES), * 42.
        key(35);
        key(-1);
        key(-5);
        key(-3);
        key(-5);
        reach(6);
        assertEquals(call("GameCanvas.getWord", 46), get("Table.message"));
        // '*' dismisses the message that leaving showed.
        key(42);
        assertNull(get("Table.message"));
    }
}
