import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless as the phone does, then steps its canvas frame by
 * frame as GameCanvas.run does, and presses its keys.
 */
public class Phone {
    Main main;
    GameCanvas canvas;

    static Phone start(boolean takeOver) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        Phone phone = new Phone();
        for (int i = 0; i < 100 && phone.canvas == null; i++) {
            Thread.sleep(50);
            phone.main = (Main) MIDletBridge.getCurrentMIDlet();
            if (phone.main != null && Display.getDisplay(phone.main).getCurrent() instanceof GameCanvas)
                phone.canvas = (GameCanvas) Display.getDisplay(phone.main).getCurrent();
        }
        if (takeOver) {
            phone.canvas.running = false;
            Field thread = Main.class.getDeclaredField("gameThread");
            thread.setAccessible(true);
            ((Thread) thread.get(phone.main)).join(2000);
        }
        return phone;
    }
}
