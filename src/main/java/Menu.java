/*
 * Keeps a list of menu items as {id, label, icon name} triples, tracks which one is selected and
 * which is the first visible, and paints the visible rows centred on the canvas. Icons come from a
 * single image strip supplied from outside: setImage and setImageHeight give the strip,
 * setIndexMap maps icon names to cell numbers, then setupMenu must run before loadCells cuts the
 * cells into the table that paint reads. refresh drops the images again, leaving cellSize and the
 * index map in place for the next load.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Main menu: a scrolling list of items, each drawn with its label and, once ImageLoader has loaded
 * the strip, with its icon cut from it.
 */
final class Menu {

    /**
     * Rows painted at once and the size of the scrolling window; set directly by the owner of the
     * menu.
     */
    int visibleItems;
    private GameCanvas canvas;
    // Each item is {id, label, icon name}.
    private final Vector items = new Vector();
    /**
     * Both are indexes into items, and the select methods keep topItem <= selected < topItem +
     * visibleItems.
     */
    private int selected;
    private int topItem;

    private Image image;
    private int imageHeight;
    private Hashtable indexMap;
    private int cellSize;
    private Hashtable icons = new Hashtable();
    private Image cellImage;

    void setCanvas(final GameCanvas canvas) {
        this.canvas = canvas;
    }

    GameCanvas getCanvas() {
        return canvas;
    }

    void addItem(final String id, final String label, final String icon) {
        items.addElement(new String[] {id, label, icon});
    }

    /**
     * On an empty list Vector.elementAt(0) throws ArrayIndexOutOfBoundsException.
     */
    String getSelected() {
        return ((String[]) items.elementAt(selected))[0];
    }

    /**
     * Stops on the last item. When the selection leaves the window, the window scrolls so that it
     * is the bottom row; with visibleItems 3 and topItem 0, moving from 2 to 3 sets topItem to 1.
     */
    void selectNext() {
        if (selected < items.size() - 1) {
            selected++;
        }
        if (selected >= topItem + visibleItems) {
            topItem = selected - visibleItems + 1;
        }
    }

    void selectPrevious() {
        if (selected > 0) {
            selected--;
        }
        // Scrolls so that the selection becomes the top row.
        if (selected < topItem) {
            topItem = selected;
        }
    }

    void paint(final Graphics g) {
        final int fontHeight = g.getFont().getHeight();
        // With cellSize 20 and a 16 px font, each row is 26 px; the 3 px above the icons comes
        // from the y + 3 below.
        final int itemHeight = Math.max(cellSize, fontHeight) + 6;
        final int last = Math.min(items.size(), topItem + visibleItems);
        // Centres only the painted rows; for example, 4 rows of 26 on a 320 px canvas start at y =
        // 108.
        int y = (canvas.getHeight() - (last - topItem) * itemHeight) / 2;
        for (int i = topItem; i < last; i++) {
            final String[] item = (String[]) items.elementAt(i);
            int x = 10;
            // Only the selected row gets the band and the cell image in the first column. Other
            // rows still step x past that column, so icons and labels line up.
            if (i == selected) {
                g.setColor(216, 227, 255);
                g.fillRect(0, y, canvas.getWidth(), itemHeight);
                if (cellImage != null) {
                    g.drawImage(cellImage, x, y + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
            x += cellSize + 4;
            // Until loadCells has run, the table is empty and the row shows only its label.
            final Image icon = (Image) icons.get(item[2]);
            if (icon != null) {
                g.drawImage(icon, x, y + 3, Graphics.TOP | Graphics.LEFT);
            }
            x += cellSize + 4;
            g.setColor(0, 0, 0);
            // Centres the label within the row height.
            g.drawString(item[1], x, y + (itemHeight - fontHeight) / 2,
                Graphics.TOP | Graphics.LEFT);
            y += itemHeight;
        }
    }

    /**
     * Drops the loaded images; the labels still paint without them.
     */
    void refresh() {
        // loadCells needs a new setImage before it can run again.
        image = null;
        cellImage = null;
        icons = new Hashtable();
    }

    void setImage(final Image image) {
        this.image = image;
    }

    Image getImage() {
        return image;
    }

    void setImageHeight(final int imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * Each byte becomes one char in the range 0 to 255, with no charset decoding. A missing
     * resource gives an IOException whose message is the name, and the finally block closes the
     * stream even if a read fails.
     */
    String readText(final String name) throws IOException {
        final InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        final StringBuffer text = new StringBuffer();
        try {
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
        } finally {
            in.close();
        }
        return text.toString();
    }

    void setIndexMap(final Hashtable indexMap) {
        this.indexMap = indexMap;
    }

    Hashtable getIndexMap() {
        return indexMap;
    }

    /**
     * The strip is one row of square cells, so its height is the cell size.
     */
    void setupMenu() {
        // Must run after setImageHeight. Otherwise cellSize stays 0 and loadCells asks createImage
        // for zero-sized regions.
        cellSize = imageHeight;
    }

    /**
     * Cuts every named cell, so items added while the strip loads find their icon too.
     */
    void loadCells() {
        // Fills a new table and swaps it in with one assignment, so paint reads either the old
        // table or the complete new one.
        final Hashtable loaded = new Hashtable();
        for (Enumeration names = indexMap.keys(); names.hasMoreElements();) {
            final String name = (String) names.nextElement();
            // Cell n is the square starting at x = n * cellSize on the top row; "3" with cellSize
            // 20 cuts x 60 to 79. A non-numeric index throws NumberFormatException.
            loaded.put(name, Image.createImage(image,
                Integer.parseInt((String) indexMap.get(name)) * cellSize, 0,
                cellSize, cellSize, Sprite.TRANS_NONE));
        }
        icons = loaded;
    }

    int getCellSize() {
        return cellSize;
    }

    void setCellImage(final Image cellImage) {
        this.cellImage = cellImage;
    }
}
