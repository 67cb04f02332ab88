import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless as the phone does, then steps its canvas frame by
 * frame as GameCanvas.run does, presses its keys and reads what it paints.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    Main main;
    GameCanvas canvas;

    /** Starts the MIDlet; rms is "memory", or "file" for a record store that outlives a restart. */
    static Phone start(String rms) throws Exception {
        Phone phone = launch(rms);
        // the test takes the frames over from the canvas's own thread
        phone.canvas.running = false;
        ((Thread) get(phone.main, "gameThread")).join(2000);
        return phone;
    }

    /** Starts the MIDlet and leaves its canvas to its own thread. */
    static Phone launch(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Main"});
        Phone phone = new Phone();
        for (int i = 0; i < 200 && phone.canvas == null; i++) {
            Thread.sleep(25);
            phone.main = (Main) MIDletBridge.getCurrentMIDlet();
            if (phone.main != null && Display.getDisplay(phone.main).getCurrent() instanceof GameCanvas)
                phone.canvas = (GameCanvas) Display.getDisplay(phone.main).getCurrent();
        }
        return phone;
    }

    /** Starts and steps on to the title screen. */
    static Phone title() throws Exception {
        return title("memory");
    }

    static Phone title(String rms) throws Exception {
        Phone phone = start(rms);
        phone.until(2, 40);
        return phone;
    }

    /** Starts, and from the title opens the game menu and starts a game on forest1. */
    static Phone play() throws Exception {
        Phone phone = title();
        phone.choose(FIRE);
        phone.press(FIRE);
        phone.step(2);
        return phone;
    }

    GameScreen game() {
        return canvas.gameScreen;
    }

    Sprite player() {
        return game().currentLevel.sprites[game().currentLevel.playerIndex];
    }

    /** The first sprite of the level, or of its spawned slots, with this kind; null when none. */
    Sprite sprite(int kind) {
        for (int i = 0; i < game().currentLevel.objectCount + 20; i++)
            if (game().currentLevel.sprites[i].typeId == kind) return game().currentLevel.sprites[i];
        return null;
    }

    /** Puts the player at x on the floor, facing right, and steps a frame so the camera follows. */
    void moveTo(int x) {
        player().offsetX = x;
        player().offsetY = 192;
        player().facing = 1;
        step(1);
    }

    void step(int frames) {
        for (int i = 0; i < frames; i++) {
            canvas.updateState();
            canvas.tick();
            // the phone paints before the next frame starts, while the MIDlet is alive
            if (MIDletBridge.getCurrentMIDlet() == main) canvas.serviceRepaints();
            canvas.runState();
        }
    }

    /** Steps until the canvas runs state s, at most max frames; returns the frames taken. */
    int until(int s, int max) {
        int frames = 0;
        while (canvas.prevState != s) {
            if (++frames > max) throw new AssertionError("state " + s + " not reached, still " + canvas.prevState);
            step(1);
        }
        return frames;
    }

    void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Presses a key and steps the frame that acts on it. */
    void choose(int key) {
        press(key);
        step(1);
    }

    /** Holds a key down for the given frames. */
    void hold(int key, int frames) {
        canvas.keyPressed(key);
        step(frames);
        canvas.keyReleased(key);
    }

    /** Paints the canvas as the phone would and returns the colour at x, y. */
    int pixel(int x, int y) {
        Image screen = Image.createImage(176, 208);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Loads a class of the game anew, with resource streams that hand out at most 5 bytes a read. */
    static Class<?> piecewise(String name) throws Exception {
        final ClassLoader parent = Phone.class.getClassLoader();
        return new ClassLoader(parent) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (n.indexOf('.') >= 0 || findLoadedClass(n) != null) return super.loadClass(n, resolve);
                try {
                    byte[] b = parent.getResourceAsStream(n + ".class").readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }

            public InputStream getResourceAsStream(String n) {
                InputStream in = parent.getResourceAsStream(n);
                return in == null ? null : new FilterInputStream(in) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 5));
                    }
                };
            }
        }.loadClass(name);
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
