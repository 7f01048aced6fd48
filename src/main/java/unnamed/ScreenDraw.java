/*
 * Static drawing and number helpers for a MIDP canvas: solid fills, a two-colour progress bar,
 * numbers drawn as glyphs cut from a digit strip image, and plain, shadowed or two-band text.
 * Integer helpers cover easing, clamping, list scrolling and index wrapping. Most drawing methods
 * first reset the clip to screenW by screenH, which updateScreenSize copies from DeviceScreen, so
 * it must run before them or the clip is empty. layoutGrid and drawFadeTiles form a screen
 * transition: layoutGrid sizes an 18-pixel grid once and sets animating, then each drawFadeTiles
 * call paints one black frame and advances animStep until the effect ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenDraw {

    /**
     * Cached screen size and its halves; zero until updateScreenSize runs, and the clips below are
     * built from screenW and screenH.
     */
    private static int screenW, screenH, halfW, halfH;
    static String digitText = "0";
    static final byte[] triangleTable = {0,1,2,3,4,3,2,1};
    public static final short[] sineTable = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282,
        299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527,
        543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737,
        749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896,
        904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994,
        998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
    };
    static int hintCounter = 0;
    static int[][] cellBuffer = new int[80][3];
    /**
     * Set by layoutGrid and cleared by drawFadeTiles after its last frame; drawFadeTiles draws
     * nothing while it is false.
     */
    public static boolean animating;
    private static boolean firstLayout = true;
    /**
     * Transition frame counter, 0 to 28; each step moves tile origins in by one pixel and shrinks
     * their side by two.
     */
    private static int animStep = 0;
    /**
     * Pixel offset that centres the grid on screen; negative when the grid of whole cells is
     * larger than the screen.
     */
    static int boardOffsetX;
    static int boardOffsetY;
    /**
     * Grid size in 18-pixel cells, kept even so the grid splits into four equal quadrants of
     * halfCols by halfRows.
     */
    public static int cellCols;
    public static int cellRows;
    public static int halfCols;
    public static int halfRows;

  public static void updateScreenSize() {
    screenW = DeviceScreen.screenWidth;
    screenH = DeviceScreen.screenHeight;
    halfW = screenW >> 1;
    halfH = screenH >> 1;
  }

  public static void fillScreen(Graphics g, int color) {
    g.setClip(0, 0, screenW, screenH);
    g.setColor(color);
    g.fillRect(0, 0, screenW, screenH);
  }

  public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
    g.setClip(0, 0, screenW, screenH);
    g.setColor(color);
    g.fillRect(x, y, width, height);
  }

  public static void resetClip(Graphics g) {
    g.setClip(0, 0, screenW, screenH);
  }

  /**
   * Draws an outlined bar, then fills the value/max share of its inside: left to right when
   * horizontal, bottom to top otherwise. Nothing at all is drawn when max is 0 or less, and a
   * negative value leaves the inside empty.
   */
  public static final void drawBar(Graphics g, int value, int max, int x, int y, int w, int h, boolean horizontal) {
    g.setClip(0, 0, screenW, screenH);
    if(max > 0) {
        g.setColor(0);
        g.drawRect(x, y, w, h);
        int innerX = x+1;
        int innerY = y+1;
        w--;
        h--;
        int innerW = w;
        int innerH = h;
        if(horizontal) {
            w--;
            // A horizontal bar fills left to right; value is scaled to the inner
            // width and clamped to 0..w. With value 50, max 100 and w 41, w becomes 39 and fill is
            // 19.
            int fill = value * w / max;
            if(fill > w) fill = w;
            int len = fill < 0 ? 0 : fill;
            // Green rises with the filled share: a full bar gives 200, an empty bar gives 0. A w
            // of 2 leaves w at 0 here, and then len is 0 too.
            g.setColor(127, 200 * len / Math.max(w, 1), 0);
            g.fillRect(innerX, innerY, len, innerH);
        } else {
            // The vertical fill is anchored at the bottom. With h 20, h is 18 after this line;
            // value 50 of max 100 gives len 9, drawn from innerY+10 down to the last inner row.
            h--;
            int fill = value * h / max;
            if(fill > h) fill = h;
            int len = fill < 0 ? 0 : fill;
            g.setColor(127, 200 * len / Math.max(h, 1), 0);
            g.fillRect(innerX, innerY + h - len + 1, innerW, len);
        }
    }
  }

  /**
   * Draws value as glyphs from a strip image in which glyph n starts at n * digitWidth, and
   * returns the x just past the last glyph. A symbol of 10 or 11 is drawn before the digits, 12 or
   * more after them, and smaller values draw none. align 24 (Graphics RIGHT | TOP) makes x the
   * right edge and 17 (HCENTER | TOP) the centre; the shift counts only the digits, not the
   * symbol.
   */
  public static int drawNumber(int value, int x, int y, int digitWidth, int digitGap, int symbol, Image image, Graphics g, int align) {
    digitText = String.valueOf(value);
    int len = digitText.length();
    // Example: 305 with digitWidth 8 and gap 1 is 27 pixels wide, so x 100 becomes 73 when
    // right-aligned and 87 when centred, since 27 >> 1 is 13.
    if(align == 24)
        x -= len * (digitWidth + digitGap);
    else if(align == 17)
        x -= len * (digitWidth + digitGap) >> 1;
    int i = 0;
    int imgH = image.getHeight();
    int curX = x;
    if(symbol > 9 && symbol < 12) {
        ImageLoader.drawRegion(curX, y, digitWidth, imgH, digitWidth * symbol, 0, image, g);
        curX += digitWidth + digitGap;
    }
    for(i = 0; i < len; i++) {
        // Each character minus '0' (48) selects its glyph, so '7' is read from the strip at 7 *
        // digitWidth.
        ImageLoader.drawRegion(curX, y, digitWidth, imgH, digitWidth * (digitText.charAt(i) - 48), 0, image, g);
        curX += digitWidth + digitGap;
    }
    if(symbol >= 12) {
        ImageLoader.drawRegion(curX, y, digitWidth, imgH, digitWidth * symbol, 0, image, g);
        curX += digitWidth + digitGap;
    }
    return curX;
  }

  public static void drawText(String text, Graphics g, int x, int y, int color, int style) {
    g.setClip(0, 0, screenW, screenH);
    g.setColor(color);
    g.setFont(DeviceScreen.font);
    g.drawString(text, x, y, style);
  }

  /**
   * Draws the shadow colour one pixel down-right and one up-left, then the main colour on top; a
   * negative shadow skips both shadow passes.
   */
  public static void drawShadowText(String text, Graphics g, int x, int y, int color, int shadow, int style) {
    g.setClip(0, 0, screenW, screenH);
    g.setFont(DeviceScreen.font);
    if(shadow >= 0) {
        g.setColor(shadow);
        g.drawString(text, x+1, y+1, style);
        g.drawString(text, x-1, y-1, style);
    }
    g.setColor(color);
    g.drawString(text, x, y, style);
  }

  // draws the upper half of the text in one color and the lower half in another
  public static void drawSplitText(String text, Graphics g, int x, int y, int topColor, int bottomColor, int style) {
    // topY is the top of the text line: the anchor y moves up a full font height for BOTTOM (32)
    // or half a height for VCENTER (2). Each pass is clipped to a band halfH rows tall, so with an
    // odd font height the bottom row lies outside both bands.
    int halfH = DeviceScreen.fontHeight >> 1;
    int topY = y;
    if((style & 32) != 0)
        topY -= DeviceScreen.fontHeight;
    if((style & 2) != 0)
        topY -= halfH;
    g.setFont(DeviceScreen.font);
    g.setColor(topColor);
    g.setClip(0, topY, screenW, halfH);
    g.drawString(text, x, y, style);
    g.setColor(bottomColor);
    g.setClip(0, topY + halfH, screenW, halfH);
    g.drawString(text, x, y, style);
    resetClip(g);
  }

  /**
   * Moves current toward target by diff/divisor, with the step magnitude held between
   * minStep and maxStep and never past target. Example: 0 toward 100, divisor 4, limits 6
   * and 32 gives 25; 0 toward 10 gives 2, raised to 6. When divisor is below 2, current is
   * returned unchanged.
   */
  public static int approach(int current, int target, int divisor, int minStep, int maxStep) {
    if(current != target && divisor >= 2) {
        int diff = target - current;
        int step = diff / divisor;
        if(Math.abs(step) < minStep) {
            if(step > 0)
                step = minStep;
            else
                step = -minStep;
        } else if(Math.abs(step) > maxStep) {
            if(step > 0)
                step = maxStep;
            else
                step = -maxStep;
        }
        int next = current + step;
        if(step > 0 && next > target)
            next = target;
        else if(step < 0 && next < target)
            next = target;
        return next;
    }
    return current;
  }

  /**
   * Returns value unchanged when the range is empty (min greater than max), rather than picking a
   * bound.
   */
  public static int clamp(int value, int min, int max) {
    if(min > max)
        return value;
    if(value < min)
        return min;
    if(value > max)
        return max;
    return value;
  }

  /**
   * Draws a filled triangle six rows tall with a one-pixel tip at (x, y). Row r spans x - r to x +
   * r, so the base at y + 5 is eleven pixels wide.
   */
  public static void drawWedgeUp(Graphics g, int color, int x, int y) {
    resetClip(g);
    g.setColor(color);
    for(int row = 0; row < 6; row++) {
        int lineStart = x - row;
        g.drawLine(lineStart, y + row, lineStart + (row << 1), y + row);
    }
  }

  public static void drawWedgeDown(Graphics g, int color, int x, int y) {
    resetClip(g);
    g.setColor(color);
    for(int row = 0; row < 6; row++) {
        // Mirror of drawWedgeUp: eleven pixels at y, narrowing to one at y+5, centred on x.
        int lineStart = x - 5 + row;
        int width = 11 - (row << 1);
        g.drawLine(lineStart, y + row, lineStart + width - 1, y + row);
    }
  }

  /**
   * Returns the first visible index of a list of totalSize items shown viewSize at a time, keeping
   * position centred until an end is reached. With viewSize 5 and totalSize 20, half is 2:
   * position 1 gives 0, 10 gives 8, and 19 gives 15, the last full page.
   */
  public static int scrollOffset(int position, int viewSize, int totalSize) {
    if(viewSize >= totalSize)
        return 0;
    int half = viewSize >> 1;
    if(position <= half)
        return 0;
    if(position >= totalSize - half)
        return totalSize - viewSize;
    return position - half;
  }

  /**
   * Steps forward through 0..count-1, wrapping from the last index to 0; prevIndex wraps the other
   * way, from 0 to count-1.
   */
  public static int nextIndex(int index, int count) {
    return index == count - 1 ? 0 : index + 1;
  }

  public static int prevIndex(int index, int count) {
    return index == 0 ? count - 1 : index - 1;
  }

  /**
   * Tests each of the 64 bit positions in turn, so the sign bit is counted too.
   */
  public static int bitCount(long value) {
    int count = 0;
    long bit = 1L;
    for(int i = 0; i < 64; i++) {
        if((value & bit << i) != 0L)
            count++;
    }
    return count;
  }

  /**
   * Sets animating on every call but sizes the grid only on the first. Columns and rows are the
   * screen size divided by 18, rounded up and then raised to an even number. A 176 by 208 screen
   * gives 10 by 12 cells, halves 5 and 6, and offsets (176 - 180) >> 1 = -2 and (208 - 216) >> 1 =
   * -4.
   */
  public static void layoutGrid() {
    animating = true;
    if(firstLayout) {
        firstLayout = false;
        cellCols = DeviceScreen.screenWidth / 18;
        cellRows = DeviceScreen.screenHeight / 18;
        cellCols += DeviceScreen.screenWidth % 18 == 0 ? 0 : 1;
        cellRows += DeviceScreen.screenHeight % 18 == 0 ? 0 : 1;
        if(cellCols % 2 != 0)
            cellCols++;
        if(cellRows % 2 != 0)
            cellRows++;
        halfCols = cellCols >> 1;
        halfRows = cellRows >> 1;
        boardOffsetX = DeviceScreen.screenWidth - cellCols * 18 >> 1;
        boardOffsetY = DeviceScreen.screenHeight - cellRows * 18 >> 1;
    }
  }

  // draws one frame of the transition: each quadrant's cells grow with their distance from the center
  public static void drawFadeTiles(Graphics g) {
    // Paints each quadrant as black squares, each placed at its cell plus animStep with side 18 -
    // 2 * animStep + grow; the long width and height expressions reduce to that. grow is the
    // product of the cell's row and column distance from the centre, counted from 1. In the left
    // and top quadrants the square also moves left or up by grow, so it extends away from the
    // centre.
    if(animating) {
        g.setColor(0);
        g.setClip(0, 0, screenW, screenH);
        int vStep = 0;
        int hStep = 0;
        for(int row = halfRows - 1; row > -1; row--) {
            vStep++;
            hStep = 0;
            for(int col = halfCols - 1; col > -1; col--) {
                hStep++;
                // Inner cells vanish first. With grow 1 the side is 1 at animStep 9 and negative
                // from 10 on, where fillRect draws nothing; a cell with grow 25 still has side 15
                // at animStep 14.
                int grow = vStep * hStep;
                g.fillRect(
                    boardOffsetX + (col * 18 + animStep) - (grow),
                    boardOffsetY + (row * 18 + animStep) - (grow),
                    cellCols * 18 - (cellCols * 18 - 18 + (animStep << 1)) + (grow),
                    cellRows * 18 - (cellRows * 18 - 18 + (animStep << 1)) + (grow)
                );
            }
        }
        vStep = 0;
        for(int row = halfRows - 1; row > -1; row--) {
            vStep++;
            hStep = 0;
            for(int col = halfCols; col < cellCols; col++) {
                hStep++;
                int grow = vStep * hStep;
                g.fillRect(
                    boardOffsetX + (col * 18 + animStep),
                    boardOffsetY + (row * 18 + animStep) - (grow),
                    cellCols * 18 - (cellCols * 18 - 18 + (animStep << 1)) + (grow),
                    cellRows * 18 - (cellRows * 18 - 18 + (animStep << 1)) + (grow)
                );
            }
        }
        vStep = 0;
        for(int row = halfRows; row < cellRows; row++) {
            vStep++;
            hStep = 0;
            for(int col = halfCols - 1; col > -1; col--) {
                hStep++;
                int grow = vStep * hStep;
                g.fillRect(
                    boardOffsetX + (col * 18 + animStep) - (grow),
                    boardOffsetY + row * 18 + animStep,
                    cellCols * 18 - (cellCols * 18 - 18 + (animStep << 1)) + (grow),
                    cellRows * 18 - (cellRows * 18 - 18 + (animStep << 1)) + (grow)
                );
            }
        }
        vStep = 0;
        for(int row = halfRows; row < cellRows; row++) {
            vStep++;
            hStep = 0;
            for(int col = halfCols; col < cellCols; col++) {
                hStep++;
                int grow = vStep * hStep;
                g.fillRect(
                    boardOffsetX + (col * 18 + animStep),
                    boardOffsetY + row * 18 + animStep,
                    cellCols * 18 - (cellCols * 18 - 18 + (animStep << 1)) + (grow),
                    cellRows * 18 - (cellRows * 18 - 18 + (animStep << 1)) + (grow)
                );
            }
        }
        // The call that draws step 28 ends the transition and rewinds the counter, so layoutGrid
        // must be called again to replay it.
        if(animStep < 28)
            animStep++;
        else {
            animating = false;
            animStep = 0;
        }
    }
  }
}
