/*
 * Loads the logo PNG into the owner canvas and repaints it; if the resource can't be read, a
 * message is logged and no repaint happens.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class LogoLoader implements Runnable {

    private final GameCanvas owner;
    
    LogoLoader(final GameCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            owner.setLogoImage(Image.createImage("/img/logo.png"));
            owner.repaint();
        } catch (IOException e) {
            GameCanvas.logMessage("Не удалось загрузить логотип");
        }
    }
}
