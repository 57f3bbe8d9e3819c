/*
 * Drives the MIDlet through MicroEmulator with no window, starting it afresh before every test and
 * waiting until its GameCanvas is the current display. Keys reach the canvas's keyPressed and
 * keyRepeated through ui(), which runs them on the emulator's serial event thread and rethrows any
 * failure. State is read and written through private GameCanvas fields by reflection (get, set,
 * setField), and paint() renders into an off-screen image so that pixels can be counted. Tests
 * that need HTTP start a local server and point the JVM's HTTP proxy properties at it; @After
 * stops the server and clears those properties. Many tests rely on the menu order new_game, about,
 * exit, with load placed first and selected after a save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the MIDlet in MicroEmulator with no window (record store in memory) and plays it through
 * the canvas's key handlers, as the emulator delivers keys.
 */
public class SweatyBrainTest {

    /**
     * Codes passed straight to keyPressed for navigation, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
        RIGHT_SOFT = -7;
    /**
     * The cells of a fresh game in the comma form that field() returns; rows are nine cells wide.
     */
    static final String DEFAULT_FIELD = "1,2,3,4,5,6,7,8,9,1,1,1,2,1,3,1,4,1,5,1,6,1,7,1,8,1,9";
    /**
     * RGB value that artPixels counts in a painted frame, with alpha masked off.
     */
    static final int BLANK_ART = 0xd0d8e8;

    GameCanvas canvas;
    HttpServer server;

    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "SweatyBrain"});
        // No previous canvas exists yet, so any GameCanvas counts.
        canvas = started(null);
    }

    /** The canvas of the MIDlet that the emulator has just started. */
    static GameCanvas started(final Object previous) throws Exception {
        // After a restart the old canvas would pass the first check, so this also waits for a
        // different instance.
        waitFor(() -> SweatyBrain.display.getCurrent() instanceof GameCanvas
            && SweatyBrain.display.getCurrent() != previous);
        return (GameCanvas) SweatyBrain.display.getCurrent();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // Without this, a later test's HTTP would still go to a stopped proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // 1. Start and splash
    @Test
    public void splashShowsLogoAndAnyKeyOpensMenu() throws Exception {
        // The logo loads asynchronously, so the test waits before checking the splash screen.
        waitFor(() -> get("logoImage") != null);
        assertEquals("paint_logo", canvas.screen);
        // More than 100 * 50 = 5000 counted pixels must show.
        assertTrue(artPixels() > 100 * 50);
        press(Canvas.KEY_NUM0);
        assertEquals("main_menu", canvas.screen);
    }

    // 2. Main menu
    @Test
    public void menuShowsIconsMovesSelectionAndOpensItem() throws Exception {
        press(DOWN);
        // Menu icons load after the menu appears; the test waits for at least four 20 by 20 cells'
        // worth of counted pixels.
        waitFor(() -> artPixels() >= 4 * 20 * 20);
        Menu menu = (Menu) get("menu");
        assertEquals("new_game", menu.getSelected());
        press(DOWN);
        assertEquals("about", menu.getSelected());
        // Since UP from exit gives about, exit follows about directly, and the second repeat shows
        // the selection stopping on the last item.
        hold(DOWN);
        hold(DOWN);
        assertEquals("exit", menu.getSelected());
        hold(UP);
        assertEquals("about", menu.getSelected());
        press(FIRE);
        assertEquals("about", canvas.screen);
    }

    // 3. New game
    @Test
    public void newGameDeletesSaveAndOpensDefaultField() throws Exception {
        newGame();
        // Removes a pair, saves with LEFT_SOFT, then paints the menu, which now starts at load.
        press(FIRE, DOWN, FIRE, LEFT_SOFT);
        paint();
        // DOWN moves from load to new_game, and FIRE starts a game that clears the save.
        press(DOWN, FIRE);
        assertEquals(DEFAULT_FIELD, field());
        assertEquals(0, get("cursor"));
        assertEquals(0, ((RecordStore) get("store")).getNumRecords());
        assertEquals("new_game", ((Menu) get("menu")).getSelected());
    }

    // 4. Play
    @Test
    public void fireSelectsUnselectsAndRemovesEqualNeighbours() throws Exception {
        newGame();
        // Pressing FIRE twice on cell 0 selects it, then unselects it.
        press(FIRE, FIRE);
        assertEquals(-1, get("selected"));
        // Cell 0 and cell 9 both hold 1 and are column neighbours, so both become -1.
        press(FIRE, DOWN, FIRE);
        assertEquals("-1,2,3,4,5,6,7,8,9,-1,1,1,2,1,3,1,4,1,5,1,6,1,7,1,8,1,9", field());
        paint();
    }

    // 5. Double the field, and the loss past 1000 rows
    @Test
    public void starDoublesFieldAndLosesPastThousandRows() throws Exception {
        newGame();
        press(FIRE, DOWN, FIRE);
        String left = field();
        press(Canvas.KEY_STAR);
        // The star appends the remaining cells, meaning the field with its -1 entries dropped,
        // after the current field.
        assertEquals(left + "," + left.replace("-1,", ""), field());
        // 4500 cells are 500 rows of nine. The first star doubles them to 1000 rows and play goes
        // on; the second would pass 1000 rows, so the game is lost.
        setField(repeat("5", 4500));
        press(Canvas.KEY_STAR);
        assertEquals("game", canvas.screen);
        press(Canvas.KEY_STAR);
        assertEquals("message", canvas.screen);
        assertEquals("Вы проиграли!", get("message"));
    }

    // 6. Save
    @Test
    public void leftSoftKeySavesFieldAndMenuOffersLoad() throws Exception {
        newGame();
        press(FIRE, DOWN, FIRE, LEFT_SOFT);
        paint();
        assertEquals("main_menu", canvas.screen);
        assertEquals("load", ((Menu) get("menu")).getSelected());
        RecordStore store = (RecordStore) get("store");
        // The save is record 1, in the same comma form that field() produces.
        assertEquals(field(), new String(store.getRecord(1)));
    }

    // 7. Load, after the MIDlet restarts
    @Test
    public void loadRestoresSavedFieldAfterRestart() throws Exception {
        newGame();
        // RIGHT moves the cursor before saving, so the later check shows that loading resets it to
        // 0.
        press(FIRE, DOWN, FIRE, RIGHT, LEFT_SOFT);
        String saved = field();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        canvas = started(canvas);
        // FIRE leaves the splash, and the second FIRE opens load, the first item.
        press(FIRE, FIRE);
        assertEquals("game", canvas.screen);
        assertEquals(saved, field());
        assertEquals(0, get("cursor"));
    }

    // 8. About
    @Test
    public void aboutWrapsScrollsAndReturnsToMenu() throws Exception {
        openAbout();
        TextLayout text = (TextLayout) get("textBox");
        assertTrue(text.getTotalHeight() > 10 * 10);
        press(DOWN);
        // Each scroll step is 15 px, and UP stops at 0: two UPs from -15 give 0, not +15.
        assertEquals(-15, get("scrollOffset"));
        press(UP, UP);
        assertEquals(0, get("scrollOffset"));
        press(LEFT_SOFT);
        paint();
        assertEquals("main_menu", canvas.screen);
    }

    // 9. Update check
    @Test
    public void updateCheckShowsLatestVersionOrAccessError() throws Exception {
        serve("version=1.2|link=http://gameportal.example/sb.jar".getBytes("ISO-8859-1"));
        openAbout();
        press(RIGHT_SOFT);
        // The update check finishes off the event thread, so the test polls for the screen.
        waitFor(() -> "obnovlenie".equals(canvas.screen));
        assertEquals("1.2", get("latestVersion"));
        paint();
        press(LEFT_SOFT);
        paint();
        assertEquals("about", canvas.screen);
        // With no server behind the proxy, the next check ends on the error screen.
        server.stop(0);
        server = null;
        press(RIGHT_SOFT);
        waitFor(() -> "error".equals(canvas.screen));
        assertEquals("Ошибка доступа к серверу.", get("infoText"));
        paint();
    }

    // 10. Download the update
    @Test
    public void updateHandsLinkToHost() throws Exception {
        final Vector messages = new Vector();
        // Collects the text of every message the emulator shows.
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        serve("version=1.1|link=http://gameportal.example/sb.jar".getBytes("ISO-8859-1"));
        openAbout();
        press(RIGHT_SOFT);
        waitFor(() -> "obnovlenie".equals(canvas.screen));
        // A second RIGHT_SOFT on the update screen passes the link to the host, which surfaces as
        // a message containing it.
        press(RIGHT_SOFT);
        waitFor(() -> messages.toString().contains("http://gameportal.example/sb.jar"));
        press(LEFT_SOFT);
        paint();
        assertEquals("about", canvas.screen);
    }

    // 11. Message screens; the win message once the field is empty
    @Test
    public void winMessageScrollsAndReturnsToMenu() throws Exception {
        newGame();
        // 4 and 6 sum to ten, so removing them empties the field and gives the win message.
        setField("4,6");
        press(FIRE, RIGHT, FIRE);
        assertEquals("message", canvas.screen);
        assertTrue(((String) get("message")).startsWith("Поздравляем"));
        set("message", repeat("Длинное сообщение", 40));
        paint();
        press(DOWN, DOWN);
        assertEquals(-30, get("scrollOffset"));
        press(UP);
        assertEquals(-15, get("scrollOffset"));
        press(LEFT_SOFT);
        paint();
        assertEquals("main_menu", canvas.screen);
    }

    // 12. Pause and resume
    @Test
    public void pauseDropsImagesAndResumeLoadsThem() throws Exception {
        Callable<Boolean> loaded = () -> get("logoImage") != null
            && ((Menu) get("menu")).getImage() != null;
        newGame();
        press(FIRE, DOWN, FIRE);
        String field = field();
        waitFor(loaded);
        Menu menu = (Menu) get("menu");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Pausing nulls both the logo and the menu strip; resuming loads them again without
        // touching the field.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertNull(get("logoImage"));
        assertNull(menu.getImage());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(loaded);
        // the game in progress is kept
        assertEquals(field, field());
    }

    // 13. Exit
    @Test
    public void exitClosesStoreAndEndsMidlet() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // FIRE opens the menu, two DOWNs reach exit, and FIRE ends the MIDlet.
        press(FIRE, DOWN, DOWN, FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        try {
            ((RecordStore) get("store")).getNumRecords();
            fail("the record store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }

    @Test
    public void pairsAreRemovedOnlyWhenEqualOrSummingToTenNeighbours() throws Exception {
        newGame();
        // The cases in order: an equal pair, a pair summing to ten, a pair that is neither, a pair
        // with a live cell between, and a pair with only a removed cell between.
        assertEquals("-1,-1,4", pair("3,3,4", 0, 1));
        assertEquals("-1,-1,4", pair("3,7,4", 0, 1));
        assertEquals("3,4,4", pair("3,4,4", 0, 1));
        assertEquals("3,4,3", pair("3,4,3", 0, 2));
        assertEquals("-1,-1,-1,4", pair("3,-1,3,4", 0, 2));
        // the last of a row and the first of the next are neighbours too
        assertEquals("1,2,3,4,5,6,7,8,-1,-1,5", pair("1,2,3,4,5,6,7,8,9,1,5", 8, 9));
        // in a column, over a removed cell
        String column = "2,0,0,0,0,0,0,0,0,-1,0,0,0,0,0,0,0,0,8,1";
        // Selects cell 18 (8) first, then cell 0 (2): they sum to ten across removed cell 9, so
        // cell 0 and the 8 become -1.
        assertEquals(column.replaceFirst("2", "-1").replace("8,1", "-1,1"), pair(column, 18, 0));
    }

    @Test
    public void emptyRowsAndTrailingCellsAreRemoved() throws Exception {
        newGame();
        // Removing cells 9 and 10 leaves the second row all removed, so the row is dropped and the
        // field shrinks to 9 cells.
        assertEquals("1,2,3,4,5,6,7,8,9", pair("1,2,3,4,5,6,7,8,9,4,6", 9, 10));
        // the cursor stays on the field, so fire selects its last cell
        press(FIRE);
        assertEquals(8, get("selected"));
        // The twenty cells form rows [-1 x8, 4], [6, -1 x8] and [1, 2]. Removing 4 and 6 (cells 8
        // and 9) empties the first two rows.
        String twoRows = repeat("-1", 8) + ",4,6," + repeat("-1", 8) + ",1,2";
        assertEquals("1,2", pair(twoRows, 8, 9));
    }

    @Test
    public void cursorSkipsRemovedCellsAndFieldScrolls() throws Exception {
        newGame();
        // Cells 1 and 2 are removed, so RIGHT from 0 lands on 3. Cell 9 below is removed, so DOWN
        // skips to 18.
        setField("1,-1,-1,2,5,5,5,5,5,-1,5,5,5,5,5,5,5,5,3," + repeat("5", 300));
        press(RIGHT);
        assertEquals(3, get("cursor"));
        press(LEFT);
        assertEquals(0, get("cursor"));
        press(DOWN);
        assertEquals(18, get("cursor"));
        press(UP);
        assertEquals(0, get("cursor"));
        int visibleRows = (Integer) get("visibleRows");
        // The first DOWN jumps two rows over removed cell 9, so visibleRows - 1 repeats reach row
        // visibleRows, one past the window, and scroll topRow to 1.
        for (int i = 1; i < visibleRows; i++) {
            hold(DOWN);
        }
        assertEquals(1, get("topRow"));
        paint();
        // One UP stays inside the window. The visibleRows UPs that follow reach row 0, skipping
        // row 1, and scroll back.
        press(UP);
        assertEquals(1, get("topRow"));
        for (int i = 0; i < visibleRows; i++) {
            press(UP);
        }
        assertEquals(0, get("topRow"));
    }

    @Test
    public void parseSettingsAndSplitOnEdgeInput() {
        // The pair "c=d" survives inside the link, so only the first '=' splits. The piece "x" has
        // no '=' and is dropped, which leaves 2 entries.
        Hashtable settings = canvas.parseSettings("version=1.2|link=http://a/b?c=d|x");
        assertEquals("1.2", settings.get("version"));
        assertEquals("http://a/b?c=d", settings.get("link"));
        assertEquals(2, settings.size());
        assertEquals("1.2", canvas.parseSettings("version=1.2").get("version"));
        assertTrue(canvas.parseSettings("").isEmpty());
        // Empty pieces between separators are kept, but an empty input gives no pieces at all.
        assertEquals("[1, , 2]", GameCanvas.split("1,,2", ",").toString());
        assertEquals("[7]", GameCanvas.split("7", ",").toString());
        assertTrue(GameCanvas.split("", ",").isEmpty());
    }

    @Test
    public void textLayoutForcesNewlinesAndBreaksWideWords() throws Exception {
        Graphics g = Image.createImage(200, 200).getGraphics();
        TextLayout layout = new TextLayout();
        layout.layout(0, 0, 190, 200, 8, 0, 32, g, "aa bb\ncc dd");
        // The newline forces a break, and each stored line begins with a space.
        assertEquals("[ aa bb, cc dd]", lines(layout).toString());
        // Thirty w's, which is wider than the layout width of eight w's plus 2 px, so the word
        // must be split across lines.
        String word = repeat("w", 30).replace(",", "");
        int width = g.getFont().stringWidth("wwwwwwww") + 2;
        layout.layout(0, 0, width, 200, 8, 0, 32, g, "x " + word + " y");
        Vector lines = lines(layout);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(lines.toString(), g.getFont().stringWidth(line) <= width);
            joined.append(line).append('|');
        }
        assertTrue(joined.toString(), lines.size() > 3);
        // The breaks drop the space between x and the long word but keep every character of it.
        assertEquals(" x" + word + " y", joined.toString().replace("|", ""));
    }

    @Test
    public void httpPosterDecodesCp1251AndGivesNullWhenUnreachable() throws Exception {
        // post decodes the body as cp1251; the expected string is that decoding.
        serve(new byte[] {(byte) 0xC0, (byte) 0xFF, (byte) 0xA8, (byte) 0xB8, '1'});
        HttpPoster poster = new HttpPoster();
        assertEquals("АяЁё1", poster.post("http://gameportal.example/server.php", "act=version"));
        server.stop(0);
        server = null;
        // An unreachable host yields null rather than an exception.
        assertNull(poster.post("http://gameportal.example/server.php", "act=version"));
    }

    // --- helpers

    /** Answers every request with the body; the game's HTTP goes to it as its proxy. */
    void serve(final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200 and the same body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Game URLs go through this proxy, so their hosts need not resolve.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    void newGame() throws Exception {
        press(FIRE, FIRE);
        assertEquals("game", canvas.screen);
    }

    void openAbout() throws Exception {
        press(FIRE, DOWN, FIRE);
        assertEquals("about", canvas.screen);
        paint();
    }

    /** Runs on the emulator's event thread, where its key events and paints run, and waits. */
    static void ui(final Runnable action) throws Exception {
        // The one-slot array carries a throwable from the event thread back here. An action that
        // doesn't finish within 5 s fails the assertTrue.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        SweatyBrain.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    void press(final int... keys) throws Exception {
        ui(() -> {
            // All keys run in one serial call, so no other event or paint runs between them.
            for (int key : keys) {
                canvas.keyPressed(key);
            }
        });
    }

    void hold(final int key) throws Exception {
        ui(() -> canvas.keyRepeated(key));
    }

    Image paint() throws Exception {
        // The frame is drawn into a fresh image of the canvas size instead of the screen.
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ui(() -> canvas.paint(image.getGraphics()));
        return image;
    }

    int artPixels() throws Exception {
        Image image = paint();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            count += (rgb[i] & 0xffffff) == BLANK_ART ? 1 : 0;
        }
        return count;
    }

    String pair(String cells, int first, int second) throws Exception {
        // Selects cell first, then cell second, by placing the cursor and pressing FIRE each time.
        setField(cells);
        set("cursor", first);
        press(FIRE);
        set("cursor", second);
        press(FIRE);
        return field();
    }

    void setField(String cells) throws Exception {
        set("cells", GameCanvas.split(cells, ","));
        set("cursor", 0);
        set("selected", -1);
        set("topRow", 0);
    }

    String field() throws Exception {
        // Turns Vector.toString's "[a, b]" into "a,b".
        return get("cells").toString().replace(" ", "").replace("[", "").replace("]", "");
    }

    /**
     * Joins times copies with commas; times of 1 or less gives the item once.
     */
    static String repeat(String item, int times) {
        StringBuffer items = new StringBuffer(item);
        for (int i = 1; i < times; i++) {
            items.append(',').append(item);
        }
        return items.toString();
    }

    static Vector lines(TextLayout layout) throws Exception {
        Field lines = TextLayout.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return (Vector) lines.get(layout);
    }

    Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 times, 50 ms apart (about 5 s), then asserts the condition one last
        // time.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }
}
