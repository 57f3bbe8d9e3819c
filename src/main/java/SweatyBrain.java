/*
 * MIDlet entry point: the constructor stores the Display statically and builds the GameCanvas,
 * startApp initialises and shows it, and pause and destroy both call refreshMenu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

public class SweatyBrain extends MIDlet {

    public static Display display;
    private static GameCanvas canvas;

    public SweatyBrain() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    public void startApp() {
        try {
            // Init failures are only printed, and the canvas is shown either way.
            canvas.init();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        display.setCurrent(canvas);
    }

    public void pauseApp() {
        try {
            canvas.refreshMenu();
        } catch (IllegalStateException e) {}
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            canvas.refreshMenu();
        } catch (IllegalStateException e) {
			// A conditional destroy is refused when refreshMenu fails, so AppDestroyer's request
			// leaves the app running; an unconditional one still proceeds.
			if (!unconditional) {
				throw new MIDletStateChangeException(e.getMessage());
			}
        }
		notifyDestroyed();
    }    
}
