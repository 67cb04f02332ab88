import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	private Display display = Display.getDisplay(this);
	private GameCanvas gameCanvas = new GameCanvas(this, display);
	private Thread gameThread = new Thread(gameCanvas);

	protected void startApp() {
		// The canvas's run loop gets its own thread, which starts only after the canvas is made
		// current. A resume after pauseApp finds both in place.
		if (!gameThread.isAlive()) {
			display.setCurrent(gameCanvas);
			gameThread.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
