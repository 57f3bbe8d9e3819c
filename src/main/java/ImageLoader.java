/*
 * Loads an icon strip and its name list for a Menu, then sets the menu's cell image from that
 * strip. The PNG becomes the menu image, and each trimmed line of the matching text file is mapped
 * to its line index, as a String, in a fresh index map. setupMenu and loadCells run only after
 * that map is filled. A failed read logs a message and skips the repaint.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class ImageLoader implements Runnable {
    private final Menu menu;
    private final String imageName;

    ImageLoader(final Menu menu, final String imageName) {
        this.menu = menu;
        this.imageName = imageName;
    }
    
    public final void run() {
        try {
            menu.setImage(
                Image.createImage(
                    "/img/" + imageName + ".png"));
            menu.setImageHeight(menu.getImage().getHeight());
            String data = menu.readText(
                "/img/" + imageName + ".txt").trim();
			final Vector parsedData = GameCanvas.split(data, "\n");
			menu.setIndexMap(new Hashtable());
            final int size = parsedData.size() - 1;
			// Duplicate names keep the later line's index.
			for (int i = 0; i <= size; i++) {
                data = (String) parsedData.elementAt(i);
                data = data.trim();
                menu.getIndexMap().put(data, Integer.toString(i));
            }
            menu.setupMenu();
            menu.loadCells();
            if (menu.getIndexMap().get("item") != null) {
				// Cells are square and laid side by side from x 0, so index "3" with cell size 16
				// cuts the square at x 48.
				final int startX = Integer.parseInt(
                    (String) menu.getIndexMap().get("item"))
                    * menu.getCellSize();
                menu.setCellImage(Image.createImage(
                        menu.getImage(),
                        startX,
                        0,
                        menu.getCellSize(),
                        menu.getCellSize(), Sprite.TRANS_NONE));
            }
			// This check runs after the "item" one, so when both names exist the "loading" cell
			// replaces the item cell.
			if (menu.getIndexMap().get("loading") != null) {
				final int startX = Integer.parseInt(
                    (String) menu.getIndexMap().get("loading"))
                    * menu.getCellSize();
                menu.setCellImage(Image.createImage(
                        menu.getImage(),
                        startX,
                        0,
                        menu.getCellSize(),
                        menu.getCellSize(), Sprite.TRANS_NONE));
            }
            menu.getCanvas().repaint();
        } catch (IOException e) {
            GameCanvas.logMessage("Не удалось загрузить иконки");
        }
    }
}
