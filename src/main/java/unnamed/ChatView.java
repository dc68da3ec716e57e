/*
 * Lays out chat text and images as rows for a ListScreen and paints them. addText, addImage and
 * newLine fill a shared open row, wrapping words at the width from getWrapWidth. layout uses the
 * same wrapping to measure a text, and getItemHeight and paintItem read the stored parts when the
 * list draws a row. drawText is a separate static helper that wraps and draws text straight onto a
 * Graphics.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A view of text lines and images. Text is wrapped at word boundaries to the screen width; each
 * row holds its parts, each part a text run or an image with its colour, style and line id.
 */
public final class ChatView extends ListScreen {
    private Vector rows = new Vector();
    /**
     * The row that new parts join; null means the next part starts a new row.
     */
    private Vector openRow;
    /**
     * Pixels already used by the parts of openRow, counted against the wrap width.
     */
    private int openWidth;
    private int textColor;
    /**
     * -1 wraps at the screen width less 10; layout sets another width only while it runs.
     */
    private int wrapWidth = -1;

    public ChatView(String label) {
        super(label);
    }

    protected int getItemCount() {
        return rows.size();
    }

    protected void fillItem(int index, CellData data) {
    }

    public void setColors(int textColor, int headerColor1, int backColor, int headerColor2, int borderColor) {
        this.textColor = textColor;
        super.setColors(textColor, headerColor1, backColor, headerColor2, borderColor);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setCaption(String caption) {
        setLabel(caption);
    }

    private int getWrapWidth() {
        return wrapWidth == -1 ? getWidth() - 10 : wrapWidth;
    }

    /**
     * Each part is stored as { content, colour, style, lineId }, so paintItem and getItemHeight
     * read index 0 for the content and index 2 for the style.
     */
    private void addPart(Object content, int width, int color, int style, int lineId) {
        if (openRow == null) {
            openRow = new Vector();
            openWidth = 0;
            rows.addElement(openRow);
        }
        openRow.addElement(new Object[] { content, new Integer(color), new Integer(style), new Integer(lineId) });
        openWidth += width;
    }

    /**
     * A '\n' in the text ends the row; a word that does not fit in what is left of the row starts
     * the next one.
     */
    public ChatView addText(String text, int color, int style, int lineId) {
        Font font = getFontOfStyle(style);
        int max = getWrapWidth();
        StringBuffer run = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                if (run.length() > 0) {
                    addPart(run.toString(), font.stringWidth(run.toString()), color, style, lineId);
                    run.setLength(0);
                }
                newLine(lineId);
                i++;
                continue;
            }
            // A word runs up to the next space or '\n', so every word after the first carries its
            // leading space: "ab cd" gives "ab", then " cd".
            int end = i + 1;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(i, end);
            // The check measures the open row plus the pending run plus the word, for example 50 +
            // width("hello world") 70 > 100. The second condition lets a word too wide for an
            // empty row stay whole on that row, so it never produces an endless run of empty rows.
            if (openWidth + font.stringWidth(run.toString() + word) > max && (run.length() > 0 || openWidth > 0)) {
                if (run.length() > 0) {
                    addPart(run.toString(), font.stringWidth(run.toString()), color, style, lineId);
                    run.setLength(0);
                }
                newLine(lineId);
                // Drops the leading space so the new row starts with the word itself.
                word = word.trim();
            }
            run.append(word);
            i = end;
        }
        // The last run stays in the open row, so the next addText or addImage continues on the
        // same row until newLine is called.
        if (run.length() > 0) {
            addPart(run.toString(), font.stringWidth(run.toString()), color, style, lineId);
        }
        requestRepaint();
        return this;
    }

    public ChatView addImage(Image image, Image second, int width, int lineId) {
        addPart(image, width, 0, 0, lineId);
        if (second != null) {
            addPart(second, second.getWidth(), 0, 0, lineId);
        }
        requestRepaint();
        return this;
    }

    /**
     * Ends the row; with no row open it adds an empty one.
     */
    public ChatView newLine(int lineId) {
        // With no open row, for example after "\n\n" or two newLine calls in a row, an empty row
        // is added so the blank line is kept.
        if (openRow == null) {
            rows.addElement(new Vector());
        }
        openRow = null;
        openWidth = 0;
        return this;
    }

    public void addTextLine(String text, int color, int style, int lineId, boolean bold, char mark) {
        // A mark other than '\0' is put before the text, and bold takes the place of the given
        // style.
        addText(mark == '\0' ? text : mark + text, color, bold ? Font.STYLE_BOLD : style, lineId).newLine(lineId);
    }

    public void clear() {
        rows.removeAllElements();
        openRow = null;
        setFocusIndex(0);
        requestRepaint();
    }

    /**
     * Lays the text out alone, wrapped to width, so that getLineCount tells how many rows it takes.
     */
    public void layout(String text, int color, int style, int lineId, int width) {
        // Clearing first means getLineCount counts only this text.
        clear();
        wrapWidth = width;
        addText(text, color, style, lineId);
        wrapWidth = -1;
    }

    public int getLineCount() {
        return rows.size();
    }

    /**
     * The text of the rows from first on, a row a line; unless all, only the focused row.
     */
    public String getText(int first, boolean all) {
        StringBuffer buffer = new StringBuffer();
        // When all is false, the loop runs only for the focused row and ignores first. Images are
        // left out and only the text parts are joined.
        for (int i = all ? first : focusIndex; i < rows.size() && (all || i == focusIndex); i++) {
            Vector row = (Vector) rows.elementAt(i);
            for (int j = 0; j < row.size(); j++) {
                Object content = ((Object[]) row.elementAt(j))[0];
                if (content instanceof String) {
                    buffer.append((String) content);
                }
            }
            // Rows are joined with '\n', with none after the last row.
            if (all && i < rows.size() - 1) {
                buffer.append('\n');
            }
        }
        return buffer.toString();
    }

    public int getItemHeight(int index) {
        // The row is as tall as its tallest image or font, and never shorter than the default item
        // height.
        int height = getDefaultItemHeight();
        Vector row = (Vector) rows.elementAt(index);
        for (int j = 0; j < row.size(); j++) {
            Object[] part = (Object[]) row.elementAt(j);
            int h = part[0] instanceof Image ? ((Image) part[0]).getHeight() : getFontOfStyle(((Integer) part[2]).intValue()).getHeight();
            if (h > height) {
                height = h;
            }
        }
        return height;
    }

    protected void paintItem(Graphics g, int index, int x, int y1, int x2, int y2, int fontHeight) {
        Vector row = (Vector) rows.elementAt(index);
        // Parts are drawn left to right from a 2-pixel margin, each centred vertically between y1
        // and y2.
        int left = x + 2;
        for (int j = 0; j < row.size(); j++) {
            Object[] part = (Object[]) row.elementAt(j);
            if (part[0] instanceof Image) {
                Image image = (Image) part[0];
                g.drawImage(image, left, (y1 + y2 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                left += image.getWidth();
            } else {
                Font font = getFontOfStyle(((Integer) part[2]).intValue());
                g.setFont(font);
                g.setColor(((Integer) part[1]).intValue());
                g.drawString((String) part[0], left, (y1 + y2 - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                left += font.stringWidth((String) part[0]);
            }
        }
    }

    /**
     * Draws the text wrapped to w, in the font of the given style and size, as far as h goes.
     */
    public static void drawText(Graphics g, String text, int x, int y, int w, int h, int color, int style, int size) {
        Font font = Font.getFont(Font.FACE_SYSTEM, style, size);
        g.setFont(font);
        g.setColor(color);
        int start = 0;
        // Drawing stops when the height left is less than one line of the font.
        while (start < text.length() && font.getHeight() <= h) {
            int end = start;
            int fit = start;
            // This scans to the next '\n'. fit keeps the end of the last word whose text from
            // start still fits in w. For example, "aa bb" with only "aa" fitting gives fit 2.
            while (end < text.length() && text.charAt(end) != '\n') {
                end++;
                if ((end == text.length() || text.charAt(end) == ' ' || text.charAt(end) == '\n')
                        && font.stringWidth(text.substring(start, end)) <= w) {
                    fit = end;
                }
            }
            // When not even the first word fits, the whole segment up to '\n' is drawn on one
            // line.
            if (fit == start) {
                fit = end;
            }
            g.drawString(text.substring(start, fit).trim(), x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
            h -= font.getHeight();
            // Skips one space or '\n' after the break, so the next line starts at the following
            // word.
            start = fit < text.length() && (text.charAt(fit) == ' ' || text.charAt(fit) == '\n') ? fit + 1 : fit;
        }
    }
}
