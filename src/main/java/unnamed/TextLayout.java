package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {
    private short[] lineStarts = new short[256];
    private short[] lineEnds = new short[256];
    private String text;
    private int lineCount;

    public int getLineCount() {
        return this.lineCount;
    }

    // Splits the text at '|' and wherever a line grows wider than maxWidth.
    public boolean wrap(String text, Font font, int maxWidth) {
        if (text == null) {
            return false;
        } else {
            this.text = text;
            int length = text.length();
            int width = 0;
            this.lineCount = 0;
            this.lineStarts[0] = 0;

            // The start and end tables hold 256 entries each, so the text must split into 256
            // lines or fewer. Indices are stored as short, which limits the text to 32767
            // characters.
            for(int i = 0; i < length; ++i) {
                char ch = text.charAt(i);
                if (ch == '|') {
                    this.lineEnds[this.lineCount++] = (short)i;
                    this.lineStarts[this.lineCount] = (short)(i + 1);
                    width = 0;
                } else {
                    width += font.charWidth(ch);
                    if (width > maxWidth) {
                        this.lineEnds[this.lineCount++] = (short)i;
                        this.lineStarts[this.lineCount] = (short)i;
                        width = font.charWidth(ch);
                    }
                }
            }

            // The last line always closes at the end of the text, so an empty string still yields
            // one empty line.
            this.lineEnds[this.lineCount] = (short)length;
            ++this.lineCount;
            return true;
        }
    }

    public int getLineStart(int line) {
        return line >= 0 && line < this.lineCount ? this.lineStarts[line] : -1;
    }

    public int getLineEnd(int line) {
        return line >= 0 && line < this.lineCount ? this.lineEnds[line] : -1;
    }

    public String getLine(int line) {
        int start = this.getLineStart(line);
        int end = this.getLineEnd(line);

        // An out-of-range line gives -1 for both start and end, and substring then throws; the
        // catch turns that into null.
        try {
            return this.text.substring(start, end);
        } catch (Exception e) {
            return null;
        }
    }

    public void drawLine(int line, Graphics g, int x, int y, int color, int anchor) {
        this.drawLineWithShadow(line, g, x, y, color, color, anchor);
    }

    public void drawLineWithShadow(int line, Graphics g, int x, int y, int color, int shadowColor, int anchor) {
        if (line >= 0 && line < this.lineCount) {
            int start = this.getLineStart(line);
            int end = this.getLineEnd(line);
            g.setFont(DeviceScreen.font);
            // The shadow is drawn only when its colour differs from the main colour, at one pixel
            // up-left and one pixel down-right, before the main text is drawn over it.
            if (shadowColor != color) {
                g.setColor(shadowColor);
                g.drawSubstring(this.text, start, end - start, x - 1, y - 1, anchor);
                g.drawSubstring(this.text, start, end - start, x + 1, y + 1, anchor);
            }

            g.setColor(color);
            g.drawSubstring(this.text, start, end - start, x, y, anchor);
        }
    }

    public void drawAllLines(Graphics g, int x, int y, int lineHeight, int color, int anchor) {
        for(int i = 0; i < this.lineCount; ++i) {
            this.drawLine(i, g, x, y, color, anchor);
            y += lineHeight;
        }

    }
}
