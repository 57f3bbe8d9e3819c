import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads an icon strip and its name list into the menu, then repaints; meant to run off the UI
 * thread.
 */
final class ImageLoader implements Runnable {
    private final Menu canvas;
    private final String imageName;

    ImageLoader(final Menu canvas, final String imageName) {
        this.canvas = canvas;
        this.imageName = imageName;
    }
    
    public final void run() {
        try {
            canvas.setImage(
                Image.createImage(
                    "/img/" + imageName + ".png"));
            canvas.setImageHeight(canvas.getImage().getHeight());
            String data = canvas.readText(
                "/img/" + imageName + ".txt").trim();
			// Each line of the .txt names one cell of the strip, so the line index becomes the
			// cell's column.
			final Vector parsedData = canvas.split(data, "\n");
			canvas.setIndexMap(new Hashtable());
            final int size = parsedData.size() - 1;
			for (int i = 0; i <= size; i++) {
                data = (String) parsedData.elementAt(i);
                data = data.trim();
                // Values are stored as strings, so lookups below parse them back with
                // Integer.parseInt.
                canvas.getIndexMap().put(data, Integer.toString(i));
            }
            canvas.setupMenu();
            canvas.loadCells();
            if (canvas.getIndexMap().get("item") != null) {
				// Cell n starts at x = n * cellSize, e.g. index 3 with 16-pixel cells starts at x
				// = 48.
				final int startX = Integer.parseInt(
                    (String) canvas.getIndexMap().get("item"))
                    * canvas.getCellSize();
                canvas.setCellImage(Image.createImage(
                        canvas.getImage(),
                        startX,
                        0,
                        canvas.getCellSize(),
                        canvas.getCellSize(), 0));
            }
			// When both "item" and "loading" exist, the "loading" cell is set last and replaces
			// the "item" one.
			if (canvas.getIndexMap().get("loading") != null) {
				final int startX = Integer.parseInt(
                    (String) canvas.getIndexMap().get("loading"))
                    * canvas.getCellSize();
                canvas.setCellImage(Image.createImage(
                        canvas.getImage(),
                        startX,
                        0,
                        canvas.getCellSize(),
                        canvas.getCellSize(), 0));
            }
            canvas.getCanvas().repaint();
        } catch (IOException e) {
            // On a failed read the menu keeps whatever was set before the failure, and no repaint
            // happens.
            canvas.logMessage("Не удалось загрузить иконки");
        }
    }
}
