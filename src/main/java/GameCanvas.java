/*
 * Runs a full-screen number-pairing game on a MIDP canvas, together with its splash, main menu,
 * about, "obnovlenie", message and error screens, picked by the string in screen. paint draws
 * whichever screen is current, and keyPressed and keyRepeated change state and then call repaint.
 * The board is a Vector of number strings in row-major order with 9 columns, where "-1" marks an
 * emptied cell; cursor, selected and topRow are indexes into that layout. A game is saved as one
 * comma-joined record in the record store "mydata" and read back with split. init must run before
 * the first paint, because it sets the sizes and builds the board.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class GameCanvas extends Canvas {

    /**
     * Current screen key, tested by paint and both key handlers; the values handled here are
     * "paint_logo", "main_menu", "about", "game", "obnovlenie", "message" and "error".
     */
    public String screen;
    /**
     * One-shot screen switch: when it is not empty, paint copies it into screen, draws that screen
     * and empties it again; that path draws only "about", "main_menu" and "game".
     */
    private String nextScreen;
    public String serverUrl;
    private Image logoImage;
    private String version;
    /**
     * Shown on the "obnovlenie" screen and compared with version to choose the status line.
     */
    private String latestVersion;
    /**
     * Passed to platformRequest when the right-hand key is pressed on the "obnovlenie" screen.
     */
    private String downloadUrl;
    /**
     * Body text of the error screen, set through setInfoText.
     */
    private String infoText;
    private TextLayout textBox;
    /**
     * Vertical shift of the about, message and error screens; it stays zero or negative and moves
     * in steps of 15 pixels.
     */
    private int scrollOffset;
    private Menu menu;
    /**
     * Number of records found when the store was last opened; a value above zero adds the load
     * item to the menu.
     */
    private int recordCount;
    private RecordStore store;
    /**
     * Screen that the back keys open from the message and error screens.
     */
    private String returnScreen;
    /**
     * Reduced in init by gridRemainder, so that it equals the exact width of the 9 grid columns.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Chosen while the splash screen is painted; drawAbout and drawSoftKey reuse it.
     */
    private Font font;
    private SweatyBrain midlet;
    /**
     * Board cells as strings in row-major order; "-1" marks a cell cleared by a match.
     */
    private Vector cells;
    private int columns;
    private int cellSize;
    private int gridRemainder;
    private int cursor;
    /**
     * Index of the first cell picked for a pair, or -1 when nothing is picked.
     */
    private int selected;
    private int visibleRows;
    /**
     * Board row shown at the top of the screen; the move methods adjust it so the cursor stays in
     * view.
     */
    private int topRow;
    /**
     * Width of the scrollbar strip, equal to the pixels that are left over after the 9 columns.
     */
    private int scrollbarWidth;
    private String message;
    /**
     * Comma-joined board text; an empty string makes loadCells fall back to the starting layout.
     */
    private String savedData;

    /**
     * Sets only the default values; the board, the sizes and the menu are built later by init.
     */
    GameCanvas(SweatyBrain midlet) {
        nextScreen = "";
        serverUrl = "http://gameportal.example/sweatybrain_server/";
        version = "1.1";
        message = "";
        savedData = "";
        screen = "paint_logo";
        textBox = new TextLayout();
        columns = 0;
        gridRemainder = 0;
        cursor = 0;
        selected = -1;
        returnScreen = "paint_logo";
        store = null;
        this.midlet = midlet;
    }

    /**
     * Prepares the canvas for play: it starts the logo loader, builds the menu and store handle,
     * builds the board if none exists, and then derives the grid geometry.
     */
    final void init() throws RecordStoreException, IOException {
        // Full-screen mode is switched on before getWidth and getHeight are read, so the sizes
        // below describe the full display.
        setFullScreenMode(true);
        (new Thread(new LogoLoader(this))).start();

        canvasWidth = getWidth();
        canvasHeight = getHeight();

        // Must run before the game can save or load, because it opens the record store handle used
        // by those paths.
        setupMenu();
        //при возобновлении поле игры сохраняется
        if (cells == null) loadCells();

        // Example: a 240x320 canvas gives cellSize 26 and remainder 6, so the scrollbar is 6
        // pixels wide, canvasWidth becomes 234 and visibleRows is 320/26 = 12.
        columns = 9;
        cellSize = canvasWidth / columns;
        gridRemainder = canvasWidth % columns;
        scrollbarWidth = gridRemainder;
        canvasWidth -= gridRemainder;
        visibleRows = canvasHeight / cellSize;
        topRow = 0;
    }

    /**
     * Rebuilds the menu from scratch and reopens the record store, so that the load item reflects
     * whether a saved record exists.
     */
    private void setupMenu() {
        /**
         * * Меню программы *
         */
        menu = new Menu();
        menu.setCanvas(this);
        (new Thread(new ImageLoader(menu, "main_menu"))).start();
        menu.visibleItems = 4;

        //загрузка сохраненных записей
        try {
            // Closes any handle still open before reopening it; failures here are ignored.
            if (store != null) store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        // Stays null if the open call below fails, and recordCount then falls to 0.
        store = null;
        try {
            // Passing true creates the store when it is absent, so a first run gets an empty store
            // rather than an exception.
            store = RecordStore.openRecordStore("mydata", true);

            //логика если хранилище уже есть
            recordCount = store.getNumRecords();
        } catch (RecordStoreNotFoundException e) {
            recordCount = 0;
        } catch (RecordStoreException e) {
            recordCount = 0;
        }

        // Items are added in display order, so load comes first whenever a saved game exists.
        if (recordCount > 0) {
            //Доступно меню Загрузить
            menu.addItem("load", "Загрузить", "load");
        }

        // These three items are added every time, after the optional load item.
        menu.addItem("new_game", "Новая игра", "new");
        menu.addItem("about", "О игре", "about");
        menu.addItem("exit", "Выход", "exit");
    }

    /**
     * Drops the splash image and asks the menu to reload; any failure is rethrown as
     * IllegalStateException carrying only the original message.
     */
    final void refreshMenu() {
        try {
            logoImage = null;
            menu.refresh();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * * Отрисовка *
     */
    protected final void paint(Graphics graphics) {

        // One-shot path: the pending screen becomes current and is drawn, and the method returns
        // before the regular dispatch below.
        if (nextScreen.length() > 0) {
            screen = nextScreen;
            if (screen.equals("about")) {
                drawAbout(graphics);
            } else if (screen.equals("main_menu")) {
                drawMenu(graphics);
            } else if (screen.equals("game")) {
                drawGame(graphics);
            }
            nextScreen = "";
            return;
        }

        // Error screen: red heading, back label at the left, then infoText wrapped inside a
        // 20-pixel margin.
        if (screen.equals("error")) {
            clearScreen(graphics);

            graphics.setColor(200, 0, 0);
            graphics.drawString("Ошибка!\n", getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);

            graphics.setColor(0, 0, 0);
            drawSoftKey(graphics, "Назад", 0);

            textBox.layout(20, 40, canvasWidth - 40, 50, Font.SIZE_MEDIUM, Font.STYLE_PLAIN, Font.FACE_SYSTEM, graphics, infoText);
            // The height set by layout is replaced so the text box can use almost the whole screen
            // height.
            textBox.height = canvasHeight - 40;
            textBox.draw();

        } else if (screen.equals("paint_logo")) {
            //прорисовка заставки

            graphics.setColor(255, 255, 255);
            // Fills only the clip area, so a partial repaint clears just the region that is being
            // redrawn.
            graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());

            String s = "Нажмите любую клавишу";
            // Uses the large font unless the prompt plus 20 pixels of margin is wider than the
            // grid width; in that case it drops to the small font.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            int textWidth = font.stringWidth(s);
            if (textWidth + 20 > canvasWidth) {
                //если надпись не влазит по ширине в экран
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }

            graphics.setFont(font);
            graphics.setColor(13, 36, 201);
            // Until setLogoImage supplies an image, a loading line is drawn in the middle and the
            // prompt is drawn 20 pixels below the centre.
            if (logoImage == null) {
                graphics.setColor(0, 0, 0);
                graphics.drawString("Загрузка..",
                        canvasWidth / 2,
                        (canvasHeight - font.getHeight()) / 2,
                        Graphics.TOP | Graphics.HCENTER);

                graphics.drawString(s,
                        canvasWidth / 2,
                        canvasHeight / 2 + 20,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                // The logo is centred 20 pixels above the middle, and the prompt starts logo
                // height minus 10 pixels below the middle.
                graphics.drawImage(logoImage,
                        canvasWidth / 2,
                        canvasHeight / 2 - 20,
                        Graphics.VCENTER | Graphics.HCENTER);

                graphics.drawString(s,
                        canvasWidth / 2,
                        canvasHeight / 2 + logoImage.getHeight() - 10,
                        Graphics.TOP | Graphics.HCENTER);
            }

        } else if (screen.equals("about")) {
            drawAbout(graphics);
        } else if (screen.equals("main_menu")) {
            drawMenu(graphics);
        } else if (screen.equals("game")) {
            drawGame(graphics);
        } else if (screen.equals("obnovlenie")) {
            clearScreen(graphics);

            drawTitle(graphics, "Обновление");

            graphics.setColor(0, 0, 0);
            graphics.drawString("Ваша версия: " + version, 10, 30, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Последняя версия: " + latestVersion, 10, 50, Graphics.TOP | Graphics.LEFT);

            drawSoftKey(graphics, "Назад", 0);

            // The update key label is drawn in both cases; only the status text depends on whether
            // the versions match.
            if (version.equals(latestVersion)) {
                graphics.drawString("Обновление не требуется.", 10, 70, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("Но вы всё равно можете скачать его.", 10, 85, Graphics.TOP | Graphics.LEFT);

                drawSoftKey(graphics, "Обновить", 1);
            } else {
                graphics.drawString("Требуется обновление!", 10, 70, Graphics.TOP | Graphics.LEFT);

                drawSoftKey(graphics, "Обновить", 1);
            }
        } else if (screen.equals("message")) {
            clearScreen(graphics);

            // A blue backdrop with a white panel inset by 10 pixels makes a framed dialog.
            graphics.setColor(176, 197, 227);
            graphics.fillRect(0, 0, getWidth(), getHeight());

            graphics.setColor(255, 255, 255);
            graphics.fillRect(10, 10, getWidth() - 20, getHeight() - 20);
            graphics.setColor(82, 116, 170);

            String text = this.message;
            // The text top moves with scrollOffset, while the height below grows by the same
            // amount, so top plus height stays at getHeight() - 20.
            textBox.layout(20, 40 + scrollOffset, getWidth() - 40, 50, Font.SIZE_MEDIUM, Font.STYLE_PLAIN, Font.FACE_SYSTEM, graphics, text);
            textBox.height = getHeight() - 60 - scrollOffset;
            textBox.draw();

            drawSoftKey(graphics, "Назад", 0);
        }
    }

    /**
     * Загрузка ячеек
     */
    private void loadCells() {
        // Builds the board from savedData and resets the cursor, the selection and the scroll
        // position.
        cells = new Vector();
        //Начальное поле по умолчанию
        String defaultCells = "1,2,3,4,5,6,7,8,9," + 
                "1,1,1,2,1,3,1,4,1,5,1,6,1,7,1,8,1,9";
        // With no saved data, the starting layout is used: 27 numbers, which make 3 full rows of
        // 9.
        if (savedData.equals("")) {
            savedData = defaultCells;
        }
        cells = split(savedData, ",");
        cursor = 0;
        selected = -1;
        topRow = 0;
    }

    /**
     * Walks up the cursor's column, starting from the cell directly above, and returns the first
     * non-empty index; it returns -1 if the cursor is in the top row or every cell above is empty.
     * Example with 9 columns: cursor 20 checks 11, then 2.
     */
    private int findUpCell() {
        int n = cursor - columns;
        if (n < 0) {
            return -1;
        }
        int u = -1;
        int row = n / columns;
        for(int i=row; i>=0; i--) {
            // Skips indexes beyond the end of the board.
            if (n > cells.size()-1) continue;
            if (!cells.elementAt(n).equals("-1")) {
                return n;
            }
            // Moves one row up in the same column.
            n -= columns;
        }
        return u;
    }

    /**
     * Walks down the cursor's column and returns the first non-empty index below it, or -1.
     * Example with 27 cells: cursor 5 checks 14, then 23, while cursor 20 gives row 3 > allRow 2
     * and returns -1 at once.
     */
    private int findDownCell() {
        int n = cursor + columns;
        int u = -1;
        int row = n / columns; //ячейка снизу в какой строке находится
        int allRow = (cells.size()-1) / columns; //всего строк
        if (row > allRow) {
            //строки вниз нет
            return u;
        }
        for(int i=row; i<=allRow; i++) {
            // In a short last row the candidate can pass the end; n then stops advancing, so every
            // remaining pass is skipped and the result stays -1.
            if (n > cells.size()-1) continue;
            if (!cells.elementAt(n).equals("-1")) {
                u = n;
                break;
            }
            n += columns;
        }
        return u;
    }
    
    /**
     * Scans forward in reading order, so the search wraps onto the next rows, and returns the
     * first non-empty index after the cursor, or -1.
     */
    private int findRightCell() {
        int n = cursor + 1;
        int u = -1;
        int c = cells.size()-1;
        for(int i=n; i<=c; i++) {
            if (i > cells.size()-1) continue;
            if (!cells.elementAt(i).equals("-1")) {
                u = i;
                break;
            }
        }
        return u;
    }
    
    /**
     * Scans backward in reading order from the cell before the cursor and returns the first
     * non-empty index, or -1.
     */
    private int findLeftCell() {
        int n = cursor - 1;
        int u = -1;
        for(int i=n; i>=0; i--) {
            if (i > cells.size()-1) continue;
            if (!cells.elementAt(i).equals("-1")) {
                u = i;
                break;
            }
        }
        return u;
    }

    /**
     * Moves the cursor to the nearest non-empty cell above it, if one exists, and scrolls up when
     * the new row lies above topRow.
     */
    private void moveUp() {
        int n = cursor - columns;
        if (n>=0) {
            int u = findUpCell();
            if (u > -1) {
                cursor = u;
                if (cursor/columns < topRow) topRow = cursor/columns;
            }
        }
    }

    /**
     * Moves down only when a cell exists a full row below; it then scrolls so that the cursor row
     * becomes the last visible one. Example: visibleRows 12, topRow 0, cursor row 12 gives 12 >
     * 11, so topRow becomes 1.
     */
    private void moveDown() {
        if (cursor+columns <= cells.size()-1) {
            int d = findDownCell();
            if (d > -1) {
                cursor = d;
                if (cursor/columns - topRow > visibleRows - 1) {
                    topRow = cursor/columns - visibleRows + 1;
                }
            }
        }
    }

    /**
     * Moves left in reading order, so from the first column the cursor can land on the previous
     * row, and scrolls up if needed.
     */
    private void moveLeft() {
        int n = cursor - 1;
        if (n>=0) {
        n = findLeftCell();
            if (n > -1) {
                cursor = n;
                if (cursor/columns < topRow) topRow = cursor/columns;
            }
        }
    }

    /**
     * Moves right in reading order across row ends and scrolls down when the cursor leaves the
     * bottom of the view.
     */
    private void moveRight() {
        if (cursor+1 <= cells.size()-1) {
            int d = findRightCell();
            if (d > -1) {
                cursor = d;
                if (cursor/columns - topRow > visibleRows - 1) {
                    topRow = cursor/columns - visibleRows + 1;
                }
            }
        }
    }

    /**
     * Отрисовка игры 
     */
    private void drawGame(Graphics g) {
        // Draws the grid lines, then the visible numbers, then the scrollbar, then the cursor and
        // selection highlights; each later layer paints over the earlier ones.
        g.setColor(255, 255, 255); //фон белый
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0, 0, 0);

        // Горизонтальные линии
        int gridWidth = columns * cellSize;
        // Lines are drawn for the visible rows only, visibleRows + 1 horizontals in all, whatever
        // the number of cells.
        for (int i = 0; i <= visibleRows; i++) {
            g.drawLine(0, i * cellSize, gridWidth, i * cellSize);
        }
 
        // Вертикальные линии
        int gridHeight = visibleRows * cellSize;
        for (int i = 0; i <= columns; i++) {
            g.drawLine(i * cellSize, 0, i * cellSize, gridHeight);
        }

        // The last index to draw is the smaller of the board's last index and endRow*columns,
        // which is the first cell of the row below the view.
        int endIndex = cells.size()-1;
        int endRow = topRow + visibleRows;
        int endVisibleIndex = endRow*columns;
        if (endVisibleIndex < endIndex) endIndex = endVisibleIndex;
        int row = 0;
        int column = 0;
        String str = null;
        int startVisibleIndex = topRow*columns;

        for(int i=startVisibleIndex; i<=endIndex; i++) {
            str = (String) cells.elementAt(i);
            row = (i-startVisibleIndex) / columns;
            // Stops at that first hidden row, so the index capped above is never drawn.
            if (row > visibleRows-1) break;
            column = (i-startVisibleIndex) % columns;
            // очищаем ячейку
            g.setColor(255, 255, 255);
            // Clears the cell inside its border, keeping the 1-pixel grid lines.
            g.fillRect(column*cellSize+1, row*cellSize+1, cellSize-2, cellSize-2);
            //Выводим текст
            if (str.equals("-1")) continue;
            int textX = column * cellSize + cellSize/2 - g.getFont().stringWidth(str)/2;
            int textY = row * cellSize + cellSize/2 - g.getFont().getHeight()/2;
            g.setColor(0, 0, 0);
            g.drawString(str, textX, textY, Graphics.TOP | Graphics.HCENTER);
        }

        //ползунок прокрутки
        if (cells.size()/columns > visibleRows-1) {
            g.setColor(155, 203, 250);
            g.fillRect(getWidth() - scrollbarWidth, 0, scrollbarWidth, getHeight());
            
            g.setColor(0, 85, 229);
            // The thumb is sized and placed in proportion to the full board height. Example: 40
            // rows of 26 pixels give 1040; on a 320-pixel screen with topRow 10 the thumb starts
            // at 260*320/1040 = 80 and is 320*320/1040 = 98 pixels tall.
            int scrollY = (topRow*cellSize)*getHeight()/((cells.size()/columns*cellSize));
            int scrollHeight = (getHeight()*getHeight())/((cells.size()/columns*cellSize));
            g.fillRect(getWidth() - scrollbarWidth + 2, scrollY, scrollbarWidth-4, scrollHeight);
        }

        // Рисуем курсор
        int cursorRow = (cursor - topRow*columns)/columns;
        int cursorColumn = (cursor - topRow*columns) % columns;
        int x = cursorColumn * cellSize + 1;
        int y = cursorRow * cellSize + 1;
        g.setColor(216, 227, 255);
        g.fillRect(x, y, cellSize - 1, cellSize - 1);
        //Если курсор на ячейке с числом
        if (cursor < cells.size()) {
            str = (String) cells.elementAt(cursor);
            if (!str.equals("-1")) {
                int textX = x + cellSize/2 - g.getFont().stringWidth(str)/2 - 1;
                int textY = y + cellSize/2 - g.getFont().getHeight()/2 - 1;
                g.setColor(0, 0, 0);
                g.drawString(str, textX, textY, Graphics.TOP | Graphics.HCENTER);
            }
        }

        //Выбранный курсор
        if (selected > -1) {
            int selectRow = (selected - topRow*columns)/columns;
            int selectColumn = (selected - topRow*columns) % columns;
            str = (String) cells.elementAt(selected);
            int x1 = selectColumn * cellSize + 1;
            int y1 = selectRow * cellSize + 1;
            if (selected==cursor) {
                g.setColor(188, 188, 245);
            } else {
                g.setColor(234, 203, 255);
            }
            g.fillRect(x1, y1, cellSize - 1, cellSize - 1);
            if (!str.equals("-1")) {
                int textX = x1 + cellSize/2 - g.getFont().stringWidth(str)/2 - 1;
                int textY = y1 + cellSize/2 - g.getFont().getHeight()/2 - 1;
                g.setColor(0, 0, 0);
                g.drawString(str, textX, textY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Clears the matched pair and then compacts the board. Callers must have set selected to a
     * cell different from the cursor. When the board empties, cursor ends at -1 and callers check
     * isEmpty.
     */
    private void removeSelected() {
        cells.setElementAt("-1", cursor);
        cells.setElementAt("-1", selected);
        selected = -1;
        int n = cells.size()-1;
        // Trims empty cells from the end, so that a partial last row never ends in blanks.
        for(int i=n; i>=0; i--) {
            if (cells.elementAt(i).equals("-1")) {
                cells.removeElementAt(i);
            } else {
                break;
            }
        }
        //удаляем строки кроме последней которые не надо удалять
        int endRow = cells.size()/columns;
        for(int i=endRow-1; i>=0; i--) {
            //обходим столбцы
            int startRow = i*columns;
            int endColumn = startRow+(columns-1);
            boolean empty = true;
            int countRemoveColumn=0;
            // countRemoveColumn counts positions beyond the end; it shortens the removal loop so
            // that it never removes more cells than the row holds.
            for (int j=startRow; j<=endColumn; j++) {
                if (j>cells.size()-1) {
                    countRemoveColumn++;
                    continue;
                }
                if(!cells.elementAt(j).equals("-1")) {
                    empty = false;
                }
            }
            //Если строка очистилась - удаляем
            if (empty) {
                for (int j=startRow; j<=endColumn-countRemoveColumn; j++) {
                    if (startRow > cells.size()-1) continue;
                    // Removing at the same index repeatedly deletes the row, because each removal
                    // pulls the next cell into startRow.
                    cells.removeElementAt(startRow);
                }
            }
        }
        // Pulls the cursor back onto the board after cells were removed, then scrolls up if its
        // row is now above the view.
        if (cursor > cells.size()-1) cursor = cells.size()-1;
        if (cursor/columns < topRow) topRow = cursor/columns;

    }

    private void drawMenu(Graphics graphics) {
        clearScreen(graphics);
        menu.paint(graphics);
    }

    /**
     * Draws the label and value lines, then the rules text; everything is shifted by scrollOffset
     * so the up and down keys scroll the whole page.
     */
    private void drawAbout(Graphics graphics) {
        clearScreen(graphics);
        graphics.setFont(font);

        drawTitle(graphics, "О игре");

        // Line spacing is the font height plus 5 pixels, and each value starts just after its
        // label's measured width.
        int lineHeight = graphics.getFont().getHeight() + 5;
        int startingX = 5;
        int startingY = 35 + scrollOffset;

        graphics.setColor(85, 125, 162);
        String label1 = "Автор: ";
        graphics.drawString(label1, startingX, startingY, Graphics.TOP | Graphics.LEFT);
        int pos = startingX + graphics.getFont().stringWidth(label1);
        graphics.setColor(0, 19, 140);
        graphics.drawString("Иван Петров", pos, startingY, Graphics.TOP | Graphics.LEFT);
        startingY += lineHeight;

        graphics.setColor(85, 125, 162);
        String label2 = "Связь: ";
        graphics.drawString(label2, startingX, startingY, Graphics.TOP | Graphics.LEFT);
        pos = startingX + graphics.getFont().stringWidth(label2);
        graphics.setColor(0, 19, 140);
        graphics.drawString("admin@gameportal.example", pos, startingY, Graphics.TOP | Graphics.LEFT);

        startingY += lineHeight;

        graphics.setColor(85, 125, 162);
        String label3 = "Версия: ";
        graphics.drawString(label3, startingX, startingY, Graphics.TOP | Graphics.LEFT);
        pos = startingX + graphics.getFont().stringWidth(label3);
        graphics.setColor(0, 19, 140);
        graphics.drawString(version, pos, startingY, Graphics.TOP | Graphics.LEFT);

        startingY += lineHeight;
        String text =
                " Игра Sweety Brain, создана по мотивам одноименной игры, для PC \n Java " +
                "версия игры, специально для сайта Gameportal.example" +
                "\n Правила игры просты:\n Нужно полностью очистить поле от чисел. Для уничтожения чисел, " +
                "нужно выделить два рядом стоящих числа. Чтобы выделенный числа исчезли, необходимо, чтобы" +
                " они были одинаковыми, либо давали в сумме 10. При нажатии клавиши *, всё поле удваивается." +
                " Т.е. все элементы поля копируются и добавляются внизу.";
        textBox.layout(startingX,
                startingY, 
                canvasWidth - startingX - 10, 
                0,
                Font.SIZE_SMALL,
                Font.STYLE_PLAIN,
                Font.FACE_MONOSPACE,
                graphics,
                text);
        // A fixed height of 600 pixels lets the rules text run past the screen; scrolling then
        // exposes the rest.
        textBox.height = 600;
        textBox.draw();

        drawSoftKey(graphics, "Назад", 0);
        drawSoftKey(graphics, "Обновить", 1);
    }

    /**
     * Whitens only the current clip area.
     */
    private static void clearScreen(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * align 0 draws at the bottom-left, 1 at the bottom-right and 2 at the bottom-centre, 3 pixels
     * in from the clip edges; any other value draws nothing.
     */
    private void drawSoftKey(Graphics g, String label, int align) {
        g.setColor(41, 3, 80);
        g.setFont(font);

        if (align == 0) {
            g.drawString(label, 3, g.getClipHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (align == 1) {
            g.drawString(label, g.getClipWidth() - 3, g.getClipHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (align == 2) {
            g.drawString(label, g.getClipWidth() / 2, g.getClipHeight() - 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void drawTitle(Graphics graphics, String title) {
        graphics.setColor(0, 0, 0);
        // The title moves with scrollOffset, so it scrolls together with the page below it.
        graphics.drawString(title, 10, 3 + scrollOffset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies every non-empty value, in order, onto the end of the board. n is fixed before the
     * loop, so newly added cells are not copied again. Example: [1,-1,3] becomes [1,-1,3,1,3].
     */
    private void appendCells() {
        int n = cells.size()-1;
        String s = null;
        for(int i=0; i<=n; i++) {
            s = (String)cells.elementAt(i);
            if (s.equals("-1")) continue;
            cells.addElement(s);
        }
    }

    /**
     * * Пользовательский ввод *
     */
    protected final void keyPressed(int keyCode) {
        // On the splash screen, any key opens the main menu.
        if (screen.equals("paint_logo")) {
            screen = "main_menu";
            repaint();
            return;
        }

        if (screen.equals("main_menu")) {
            // Key groups are joined with the non-short-circuit |; since every operand is a plain
            // comparison, the result matches ||.
            if (keyCode == Canvas.DOWN |
                keyCode == Canvas.RIGHT |
                keyCode == Canvas.KEY_NUM8 |
                keyCode == Canvas.KEY_NUM6 |
                keyCode == -60 |
                keyCode == -62 |
                keyCode == -2 |
                keyCode == -4) {
                menu.selectNext();
                repaint();
                return;
            }
            if (keyCode == Canvas.UP |
                keyCode == Canvas.LEFT |
                keyCode == Canvas.KEY_NUM2 |
                keyCode == Canvas.KEY_NUM4 |
                keyCode == -59 |
                keyCode == -61 |
                keyCode == -1 |
                keyCode == -3) {
                menu.selectPrevious();
                repaint();
                return;
            }
            if (keyCode == Canvas.FIRE |
                keyCode == Canvas.KEY_NUM5 |
                keyCode == -5 |
                keyCode == -26 |
                keyCode == -20) {
                String selectedItem = menu.getSelected();
                returnScreen = "main_menu";
                if (selectedItem.equals("exit")) {
                    try {
                        // The store is closed before the exit thread starts; close failures are
                        // ignored.
                        store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e) {
                    } catch (RecordStoreException e) {
                    }

                    (new Thread(new AppDestroyer(this))).start();
                    return;
                }
                if (selectedItem.equals("about")) {
                    screen = "about";
                    // Resets scrolling so the about page opens at its top.
                    scrollOffset = 0;
                    repaint();
                    return;
                }
                if (selectedItem.equals("new_game")) {
                    // Empties savedData so that loadCells builds the starting layout.
                    savedData = "";
                    loadCells();
                    screen = "game";
                    try {
                        // The store is closed before it is deleted, because RMS refuses to delete
                        // a store that this suite still has open.
                        store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e) {
                    } catch (RecordStoreException e) {
                    }
                    try {
                        RecordStore.deleteRecordStore("mydata");
                    } catch (RecordStoreException e) {
                    }
                    recordCount = 0;
                    // Recreates an empty store and rebuilds the menu without the load item.
                    setupMenu();
                    repaint();
                    return;
                }
                if (selectedItem.equals("load")) {
                    screen = "game";
                    //Загружаем сохраненную игру
                    try {
                        // The save path always writes into a freshly recreated store, so the saved
                        // board is its first record and has ID 1.
                        byte b[] = store.getRecord(1);
                        savedData = new String(b);
                        loadCells();
                    } catch (RecordStoreNotOpenException e) {
                        logMessage("RecordStoreNotOpenException");
                    } catch (InvalidRecordIDException e) {
                        logMessage("InvalidRecordIDException");
                    } catch (RecordStoreException e) {
                        logMessage("RecordStoreException");
                    }
                    // If reading fails, the screen is still switched to the game and whatever
                    // board was already in cells stays in place.
                    repaint();
                    return;
                }
            }
            repaint();
            return;
        }

        if (screen.equals("error") | screen.equals("message")) {
            if (keyCode == -6 |
                keyCode == -21 |
                keyCode == Canvas.KEY_NUM1 |
                keyCode == 105 |
                keyCode == 21 |
                keyCode == -202) {
                // Goes back through the one-shot path to the screen recorded in returnScreen.
                nextScreen = returnScreen;
                repaint();
                return;
            }
            if (keyCode == Canvas.DOWN |
                keyCode == Canvas.RIGHT |
                keyCode == Canvas.KEY_NUM8 |
                keyCode == Canvas.KEY_NUM6 |
                keyCode == -60 |
                keyCode == -62 |
                keyCode == -2 |
                keyCode == -4) {
                // Scrolls down only while the bottom of the text (40 + offset + text height) lies
                // below canvasHeight - 15. Example: height 320, text 400, offset 0 gives 440 >
                // 305, so offset becomes -15.
                int messageHeight = 40 + scrollOffset + textBox.getTotalHeight();
                if (messageHeight > canvasHeight - 15) {
                    scrollOffset -= 15;
                }
                repaint();
                return;
            }
            if (keyCode == Canvas.UP |
                    keyCode == Canvas.LEFT |
                    keyCode == Canvas.KEY_NUM2 |
                    keyCode == Canvas.KEY_NUM4 |
                    keyCode == -59 |
                    keyCode == -61 |
                    keyCode == -1 |
                    keyCode == -3) {
                // Scrolls up by 15 pixels but never past the top, since the offset is clamped at
                // 0.
                scrollOffset += 15;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                repaint();
                return;
            }
        }

        if (screen.equals("about")) {
            if (keyCode == Canvas.DOWN |
                keyCode == Canvas.RIGHT |
                keyCode == Canvas.KEY_NUM8 |
                keyCode == Canvas.KEY_NUM6 |
                keyCode == -60 |
                keyCode == -62 |
                keyCode == -2 |
                keyCode == -4) {
                // Scrolling continues while 200 + offset + text height exceeds canvasHeight.
                int messageHeight = 200 + scrollOffset + textBox.getTotalHeight();
                if (messageHeight > canvasHeight) {
                    scrollOffset -= 15;
                }
                repaint();
                return;
            }
            if (keyCode == Canvas.UP |
                    keyCode == Canvas.LEFT |
                    keyCode == Canvas.KEY_NUM2 |
                    keyCode == Canvas.KEY_NUM4 |
                    keyCode == -59 |
                    keyCode == -61 |
                    keyCode == -1 |
                    keyCode == -3) {
                scrollOffset += 15;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                repaint();
                return;
            }
            if (keyCode == -6 |
                keyCode == -21 |
                keyCode == Canvas.KEY_NUM1 |
                keyCode == 105 |
                keyCode == 21 |
                keyCode == -202) {
                nextScreen = "main_menu";
                repaint();
                return;
            }
            if (keyCode == -7 |
                keyCode == 106 |
                keyCode == Canvas.KEY_NUM3 |
                keyCode == 22 |
                keyCode == -22) {
                // Starts a version check on its own thread; this handler does not change the
                // screen.
                new VersionChecker(this).start();
            }
        }

        if (screen.equals("obnovlenie")) {
            if (keyCode == -6 |
                keyCode == -21 |
                keyCode == Canvas.KEY_NUM1 |
                keyCode == 105 |
                keyCode == 21 |
                keyCode == -202) {
                // Back from the update screen returns to the about page.
                nextScreen = "about";
                repaint();
                return;
            }
            if (keyCode == -7 |
                keyCode == 106 |
                keyCode == Canvas.KEY_NUM3 |
                keyCode == 22 |
                keyCode == -22) {
                try {
                    // Hands downloadUrl to the platform; a failure is only printed.
                    midlet.platformRequest(downloadUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        if (screen.equals("game")) {
            if (keyCode == Canvas.DOWN |
                keyCode == Canvas.KEY_NUM8 |
                keyCode == -60 |
                keyCode == -2) {
                moveDown();
                repaint();
                return;
            }
            if (keyCode == Canvas.RIGHT |
                keyCode == Canvas.KEY_NUM6 |
                keyCode == -62 |
                keyCode == -4) {
                moveRight();
                repaint();
                return;
            }
            if (keyCode == Canvas.UP |
                keyCode == Canvas.KEY_NUM2 |
                keyCode == -59 |
                keyCode == -1) {
                moveUp();
                repaint();
                return;
            }
            if (keyCode == Canvas.LEFT |
                keyCode == Canvas.KEY_NUM4 |
                keyCode == -61 |
                keyCode == -3) {
                moveLeft();
                repaint();
                return;
            }
            if (keyCode == Canvas.KEY_STAR) {
                // Doubles the remaining numbers onto the end; once the board exceeds 1000 full
                // rows, the game ends with the loss message and then returns to the menu.
                appendCells();
                if ((cells.size()/columns) > 1000) {
                    screen = "message";
                    returnScreen = "main_menu";
                    message = "Вы проиграли!";
                    repaint();
                    return;
                }
                repaint();
                return;
            }
            if (keyCode == Canvas.FIRE |
                keyCode == Canvas.KEY_NUM5 |
                keyCode == -5 |
                keyCode == -26 |
                keyCode == -20) {
                // With nothing picked, the first press selects the cursor cell, but only if it
                // holds a number.
                if (selected == -1) {
                    String s = (String)cells.elementAt(cursor);
                    if (s.equals("-1")) {
                        repaint();
                        return;
                    }
                    selected = cursor;
                    repaint();
                    return;
                }
                // Pressing on the selected cell again cancels the selection.
                if (selected == cursor) {
                    selected = -1;
                    repaint();
                    return;
                }
                // Empty cells parse to -1, so the check below rejects a pair that involves an
                // emptied cursor cell.
                int selectedNumber = Integer.parseInt((String)cells.elementAt(selected));
                int cursorNumber = Integer.parseInt((String)cells.elementAt(cursor));
                if (selectedNumber>-1 & cursorNumber>-1) {
                    // The selected cell must be the nearest number in one of the four directions
                    // from the cursor, with emptied cells skipped; it does not have to be
                    // physically adjacent.
                    if (selected==findLeftCell() | selected==findRightCell() |
                        selected==findUpCell() | selected==findDownCell()
                        ) {
                        // A pair matches when the two numbers are equal or add up to 10, for
                        // example 3 and 7. A failed match keeps the selection in place.
                        if (selectedNumber==cursorNumber | (selectedNumber+cursorNumber)==10) {
                            removeSelected();
                            // Clearing the last numbers shows the win message, and back then
                            // returns to the menu.
                            if (cells.isEmpty()) {
                                screen = "message";
                                returnScreen = "main_menu";
                                message =
                                        "Поздравляем, игра пройдена!\n Можете взять печеньюшку с полки :-)";
                                repaint();
                                return;
                            }
                        }
                    }
                }
                repaint();
                return;
            }
            if (keyCode == -6 |
                keyCode == -21 |
                keyCode == Canvas.KEY_NUM1 |
                keyCode == 105 |
                keyCode == 21 |
                keyCode == -202) {
                // Joins the board into "a,b,c" form with no trailing comma, the format that split
                // reads back.
                String strCells = "";
                int n = cells.size()-1;
                String s = "";
                for(int i=0; i<=n; i++) {
                    s = (String)cells.elementAt(i);
                    strCells = strCells + s;
                    if (i<n)
                        strCells = strCells + ",";
                }
                try {
                    // Closing, deleting and reopening the store leaves exactly one record, the
                    // current board.
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("mydata");
                    
                    store = RecordStore.openRecordStore("mydata", true);
                    //логика если хранилище уже есть
                    recordCount = store.getNumRecords();
                } catch (RecordStoreNotFoundException e) {
                    recordCount = 0;
                } catch (RecordStoreException e) {
                    recordCount = 0;
                }
                try {
                    byte b[] = strCells.getBytes();
                    int recordId = store.addRecord(b, 0, b.length);
                    b = store.getRecord(recordId);
                } catch (RecordStoreFullException e) {
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                }
                // Reopens the store and rebuilds the menu, which now contains the load item; the
                // move to the menu happens on the next paint.
                setupMenu();
                returnScreen = "game";
                nextScreen = "main_menu";
                repaint();
            }
        }
    }

    /**
     * Repeats movement while a key is held: menu selection, board movement and text scrolling,
     * with the same limits as keyPressed.
     */
    protected final void keyRepeated(int keyCode) {
        if (screen.equals("main_menu")) {
            if (keyCode == Canvas.DOWN |
                keyCode == Canvas.RIGHT |
                keyCode == Canvas.KEY_NUM8 |
                keyCode == Canvas.KEY_NUM6 |
                keyCode == -60 |
                keyCode == -62 |
                keyCode == -2 |
                keyCode == -4) {
                menu.selectNext();
                repaint();
                return;
            }
            if (keyCode == Canvas.UP |
                keyCode == Canvas.LEFT |
                keyCode == Canvas.KEY_NUM2 |
                keyCode == Canvas.KEY_NUM4 |
                keyCode == -59 |
                keyCode == -61 |
                keyCode == -1 |
                keyCode == -3) {
                menu.selectPrevious();
                repaint();
                return;
            }
        }

        if (screen.equals("game")) {
            if (keyCode == Canvas.DOWN |
                keyCode == Canvas.KEY_NUM8 |
                keyCode == -60 |
                keyCode == -2) {
                moveDown();
                repaint();
                return;
            }
            if (keyCode == Canvas.RIGHT |
                keyCode == Canvas.KEY_NUM6 |
                keyCode == -62 |
                keyCode == -4) {
                moveRight();
                repaint();
                return;
            }
            if (keyCode == Canvas.UP |
                keyCode == Canvas.KEY_NUM2 |
                keyCode == -59 |
                keyCode == -1) {
                moveUp();
                repaint();
                return;
            }
            if (keyCode == Canvas.LEFT |
                keyCode == Canvas.KEY_NUM4 |
                keyCode == -61 |
                keyCode == -3) {
                moveLeft();
                repaint();
                return;
            }
        }

        if (screen.equals("error") | screen.equals("message")) {
            if (keyCode == Canvas.DOWN |
                keyCode == Canvas.RIGHT |
                keyCode == Canvas.KEY_NUM8 |
                keyCode == Canvas.KEY_NUM6 |
                keyCode == -60 |
                keyCode == -62 |
                keyCode == -2 |
                keyCode == -4) {
                int messageHeight = 40 + scrollOffset + textBox.getTotalHeight();
                if (messageHeight > canvasHeight - 15) {
                    scrollOffset -= 15;
                }
                repaint();
                return;
            }
            if (keyCode == Canvas.UP |
                    keyCode == Canvas.LEFT |
                    keyCode == Canvas.KEY_NUM2 |
                    keyCode == Canvas.KEY_NUM4 |
                    keyCode == -59 |
                    keyCode == -61 |
                    keyCode == -1 |
                    keyCode == -3) {
                scrollOffset += 15;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                repaint();
                return;
            }
        }

        // For the message screen, the block above has already returned on these keys, so in
        // practice this block acts only on the about page.
        if (screen.equals("about") | screen.equals("message")) {
            if (keyCode == Canvas.DOWN |
                keyCode == Canvas.RIGHT |
                keyCode == Canvas.KEY_NUM8 |
                keyCode == Canvas.KEY_NUM6 |
                keyCode == -60 |
                keyCode == -62 |
                keyCode == -2 |
                keyCode == -4) {
                int messageHeight = 200 + scrollOffset + textBox.getTotalHeight();
                if (messageHeight > canvasHeight) {
                    scrollOffset -= 15;
                }
                repaint();
                return;
            }
            if (keyCode == Canvas.UP |
                    keyCode == Canvas.LEFT |
                    keyCode == Canvas.KEY_NUM2 |
                    keyCode == Canvas.KEY_NUM4 |
                    keyCode == -59 |
                    keyCode == -61 |
                    keyCode == -1 |
                    keyCode == -3) {
                scrollOffset += 15;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                repaint();
                return;
            }
        }
    }

    /**
     * Prints the value with a "Msg: " prefix to standard output.
     */
    static void logMessage(Object obj) {
        System.out.println("Msg: " + obj);
    }

    /**
     * Splits original at each separator and keeps empty pieces between separators. Example:
     * "1,2,3" gives "1" (offset 0), then "2" and "3", where offset 1 skips the one-character
     * separator. Empty input returns an empty Vector.
     */
    static Vector split(String original, String separator) {
        Vector nodes = new Vector();
        int index = 0;
        int previousIndex = 0;
        if (original.equals("")) {
            return nodes;
        }
        String str = null;
        int offset = 0;
        while (previousIndex != -1) {
            if (previousIndex!=-1) {
                // Searches from previousIndex + 1, so the separator that ended the previous piece
                // is not found again.
                index = original.indexOf(separator, previousIndex+1);
                if (index != -1) {
                    if (previousIndex > 0) {
                        offset = 1;
                    }
                    str = original.substring(previousIndex+offset, index);
                    previousIndex = index;
                } else {
                    if (previousIndex > 0) {
                        offset = 1;
                    }
                    str = original.substring(previousIndex+offset);
                    previousIndex = -1;
                }
                nodes.addElement(str);
            }
        }
        return nodes;
    }

    /**
     * Stores the splash image; the logo replaces the loading text on the next repaint.
     */
    void setLogoImage(Image image) {
        logoImage = image;
    }

    SweatyBrain getMidlet() {
        return midlet;
    }

    /**
     * Sets the text that the error screen shows.
     */
    void setInfoText(String text) {
        infoText = text;
    }

    /**
     * Разбор ответа вида key=value|key=value
     */
    Hashtable parseSettings(String response) {
        // Scans pairs separated by '|' in the same way as split, then cuts each pair at its first
        // '='. Pairs without '=' or with an empty key are dropped, and a later duplicate key
        // overwrites an earlier one. Example: "a=1|b=2" gives a→1 and b→2.
        Hashtable params = new Hashtable();
        int index = 0;
        if (!response.equals("")) {
            while (index != -1) {
                if (index != -1) {
                    int next;
                    String pair;
                    if ((next = response.indexOf('|', index + 1)) != -1) {
                        if (index > 0) {
                            index++;
                        }
                        pair = response.substring(index, next);
                        index = next;
                    } else {
                        // Last pair: skips the preceding '|' unless the whole response is a single
                        // pair.
                        pair = response.substring(index > 0 ? index + 1 : 0);
                        index = -1;
                    }
                    String[] keyValue = {"", ""};
                    int separatorIndex;
                    if (!pair.equals("") && (separatorIndex = pair.indexOf("=")) != -1) {
                        keyValue[0] = pair.substring(0, separatorIndex);
                        // The value is everything after the first '=', so it may itself contain
                        // '='.
                        keyValue[1] = pair.substring(separatorIndex + 1);
                    }
                    if (!keyValue[0].equals("")) {
                        params.put(keyValue[0], keyValue[1]);
                    }
                }
            }
        }
        return params;
    }

    /**
     * Sets the address that the update screen hands to the platform.
     */
    void setDownloadUrl(String url) {
        downloadUrl = url;
    }

    /**
     * Sets the version that the update screen compares with version.
     */
    void setLatestVersion(String latest) {
        latestVersion = latest;
    }

}
