import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host inside the test JVM, the way the phone starts
 * it, and presses keys on the canvas it shows. Waits count the game loop's own frames.
 */
final class Phone {

    final MIDlet midlet;
    final TorpedoCanvas canvas;

    private Phone(MIDlet midlet, TorpedoCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the game with its record store in memory. */
    static Phone start() throws Exception {
        return start("memory");
    }

    static Phone start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Object current = null;
        for (int i = 0; i < 500 && !(current instanceof TorpedoCanvas); i++) {
            Thread.sleep(10);
            current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        return new Phone(midlet, (TorpedoCanvas) current);
    }

    /** Starts the game and waits for the main menu behind the splash screens. */
    static Phone atMenu() throws Exception {
        Phone phone = start();
        phone.waitFor(() -> phone.state() == 0, 1000);
        return phone;
    }

    /** Starts a game from the main menu. */
    static Phone playing() throws Exception {
        Phone phone = atMenu();
        phone.press(-5);
        phone.waitFor(() -> phone.state() == 20, 10);
        phone.frames(1);
        return phone;
    }

    /** Ends the game loop, so that the next test's game runs alone. */
    void stop() throws Exception {
        set("running", false);
        Thread thread = get("thread");
        thread.join(10000);
    }

    int state() {
        return this.<Integer>get("state");
    }

    /** Presses and releases a key, waiting for the game loop to take the press. */
    void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        waitFor(() -> !this.<Boolean>get("keyPending"), 50);
        canvas.keyReleased(keyCode);
    }

    /** Taps the screen, waiting for the game loop to take what the tap pressed. */
    void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        waitFor(() -> !this.<Boolean>get("keyPending"), 50);
    }

    /**
     * Waits until the game loop has run this many more frames and sleeps before the next one, so
     * that what a test reads or arranges then is not half-way through a frame. A loop that never
     * gets to sleep is let go after 50 more frames; one that starts no frame for 10 s has stopped.
     */
    void frames(int count) throws Exception {
        Thread loop = get("thread");
        long last = this.<Long>get("lastFrameTime");
        long deadline = System.currentTimeMillis() + 10000;
        for (int seen = 0; seen < count || (loop.getState() != Thread.State.TIMED_WAITING
                && seen < count + 50);) {
            long frame = this.<Long>get("lastFrameTime");
            if (frame != last) {
                last = frame;
                seen++;
                deadline = System.currentTimeMillis() + 10000;
            } else if (System.currentTimeMillis() > deadline || !loop.isAlive()) {
                throw new AssertionError("the game loop stopped, " + loop.getState());
            } else {
                Thread.sleep(1);
            }
        }
    }

    /** Waits, frame by frame, until the condition holds; fails after maxFrames frames. */
    void waitFor(Callable<Boolean> condition, int maxFrames) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == maxFrames) {
                throw new AssertionError("not reached in " + maxFrames + " frames");
            }
            frames(1);
        }
    }

    <T> T get(String name) {
        return get(canvas, name);
    }

    void set(String name, Object value) {
        set(canvas, name, value);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method method : TorpedoCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
