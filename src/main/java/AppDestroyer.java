/*
 * Asks the owner canvas's MIDlet to destroy itself conditionally. A refusal thrown as
 * MIDletStateChangeException is swallowed, so the app keeps running.
 */
import javax.microedition.midlet.MIDletStateChangeException;

final class AppDestroyer implements Runnable {
    
    private final GameCanvas owner;

    AppDestroyer(final GameCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            owner.getMidlet().destroyApp(false);
        } catch (MIDletStateChangeException e) {
        }
    }
}
