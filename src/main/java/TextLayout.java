/*
 * Word-wraps a string into lines that fit a pixel width and draws them inside a clipped box.
 * layout measures words with the chosen font face and size, then stores the lines, the line height
 * and the caller's clip. draw depends on that state, so it must follow layout and use the same
 * Graphics.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

    private int x;
    private int y;
    private int width;
    /**
     * Set by the caller; draw clips to it and stops once the lines pass it.
     */
    public int height;

    private int fontSize;
    private int fontStyle;
    private int fontFace;

    private int lineHeight;
    private int cursor;

    private int totalHeight;
    private Vector lines;

    private Graphics graphics;
    /**
     * These hold the clip in force when layout ran, and draw restores it after drawing.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;

    public final int getTotalHeight() {
        return this.totalHeight;
    }

    public final void layout(final int x, final int y, final int width,
            final int height, final int size, final int style, final int face,
            final Graphics graphics, final String text) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.fontSize = size;
        // The style argument is ignored; text is always laid out and drawn in the plain style.
        this.fontStyle = Font.STYLE_PLAIN;
        this.fontFace = face;
        this.graphics = graphics;
        this.savedClipX = this.graphics.getClipX();
        this.savedClipY = this.graphics.getClipY();
        this.savedClipWidth = this.graphics.getClipWidth();
        this.savedClipHeight = this.graphics.getClipHeight();
        this.graphics.setFont(Font.getFont(this.fontFace, this.fontStyle,
                this.fontSize));
        this.lines = new Vector(1);
		String paddedText = "";
        int currentSpacePosition = 0;
        int previousSpacePosition = 0;
        int currentTextWidth = 0;
        int stringSliceWidth = 0;
        int textLength = text.length();
        textLength++;
        this.lineHeight = this.graphics.getFont().getHeight();
        boolean haveMoreText = true;
        this.cursor = 0;
        // The leading space makes index 0 a separator, so the first word is measured like the
        // rest; textLength equals paddedText's length.
        paddedText = " " + text;
        int j = 0;
        int lineStart = 0;
        while (haveMoreText) {
            currentSpacePosition = paddedText.indexOf(" ",
                    previousSpacePosition + 1);
            // A newline that comes before the next space ends the current word instead.
            if ((j = paddedText.indexOf("\n", previousSpacePosition + 1)) != -1
                    & (j < currentSpacePosition | currentSpacePosition == -1)) {
                currentSpacePosition = j;
            }
            // No separator remains because indexOf gave -1, so the last word runs to the end of
            // the text and the loop ends after this pass.
            if (currentSpacePosition <= previousSpacePosition) {
                currentSpacePosition = textLength;
                haveMoreText = false;
            }
            stringSliceWidth = this.graphics.getFont().stringWidth(
                paddedText.substring(previousSpacePosition,
                currentSpacePosition));
            // A word joins the line while the total width stays strictly below the limit and the
            // word doesn't start at a newline. Example with width 50, where " ab" and " cd" are
            // each 30 px wide: " ab" gives 30, then 60 fails, so " ab" is emitted, lineStart moves
            // to the c, and the last line becomes "cd".
            if (((currentTextWidth + stringSliceWidth) < this.width)
                    & (!paddedText.substring(previousSpacePosition,
                    previousSpacePosition + 1).equals("\n"))) {
                currentTextWidth += stringSliceWidth;
                previousSpacePosition = currentSpacePosition;
                continue;
            }
            this.lines.addElement(paddedText.substring(lineStart,
                    previousSpacePosition));
            // Skips the separator so later lines don't start with it; only the first line keeps
            // the leading space.
            lineStart = previousSpacePosition + 1;
            currentTextWidth = stringSliceWidth;
            if (stringSliceWidth > this.width) {
                // word wider than the line: break it by characters
                j = previousSpacePosition;
                // Each pass advances j until the slice from lineStart reaches the width, steps
                // back one character and emits that slice. It repeats while the leftover width
                // still exceeds the line.
                while (currentTextWidth > this.width) {
                    for (int i = 0; i < this.width;
                            i = this.graphics.getFont().stringWidth(
                            paddedText.substring(lineStart, j))) {
                        j++;
                    }
                    j--;
                    stringSliceWidth = this.graphics.getFont().stringWidth(
                        paddedText.substring(lineStart, j));
                    this.lines.addElement(paddedText.substring(lineStart, j));
                    currentTextWidth -= stringSliceWidth;
                    previousSpacePosition = j;
                    lineStart = j;
                }
                currentTextWidth = 0;
            } else {
                previousSpacePosition = currentSpacePosition;
            }
        }
        this.lines.addElement(paddedText.substring(lineStart, textLength));
        // Each line counts the font's full height, so three lines in a 14 px font give 42.
        this.totalHeight = this.lines.size() * this.lineHeight;
	}
    
    public final void draw() {
        this.graphics.setClip(this.x, this.y, this.width, this.height);
        int currentLine = 0;
        this.graphics.setFont(
            Font.getFont(this.fontFace, this.fontStyle, this.fontSize));
        for (int i = 0; i < this.lines.size(); i++) {
			if ((currentLine + this.lineHeight) > 0) {
                this.graphics.drawString(this.lines.elementAt(i).toString(),
                  this.x + 1, this.y + currentLine, Graphics.LEFT
                  | Graphics.TOP);
            }
            currentLine += this.lineHeight;
            // Lines are drawn until the offset passes height, and the clip hides any part that
            // overflows.
            if (currentLine > this.height) {
                break;
            }
        }
        this.graphics.setClip(this.savedClipX, savedClipY, this.savedClipWidth,
            this.savedClipHeight);
    }
}
