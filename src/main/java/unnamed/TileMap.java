/*
 * Scrolls a tile map behind a camera that follows a target Unit. load reads the tile words, and
 * ensureBuffers builds a ring-buffer image two tiles larger than the view on each axis, where map
 * tile (c, r) sits at slot (c mod bufferCols, r mod bufferRows). update eases viewX and viewY
 * toward the target through ScreenDraw.approach. draw repaints only tiles that entered the view
 * since the cached range, then copies the buffer to the screen in one to four pieces. The buffer
 * is sized from the view only once, and draw shows nothing until setTarget supplies a target.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

  public static int tileWidth = 16;
  public static int tileHeight = 16;
  public static int cellWidth = 16;
  public static int cellHeight = 16;
  public static int tilesetId = -1;
  public static int tilesPerRow;
  public static int mapCols;
  public static int mapRows;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  /**
   * Row-major tile words, one per cell: bits 0-8 hold the tile index, 9-13 the attribute, 14 and
   * 15 the flip flags.
   */
  public static short[] tileData;
  public static int dataCols;
  public static int dataRows;
  static int dataSize;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static int screenOffsetX;
  public static int screenOffsetY;
  static int firstCol;
  static int firstRow;
  static int lastCol;
  static int lastRow;
  int bufferOffsetX;
  int bufferEndX;
  int bufferOffsetY;
  int bufferEndY;
  static boolean fitsX;
  static boolean fitsY;
  private static Graphics screenGraphics = null;
  int pixelX;
  public static boolean dirty;
  static int tileValue;
  static int drawX;
  static int drawY;
  static int tileNum;
  static int flipFlags;
  static int srcTileX;
  static int srcTileY;
  static int tileCol;
  static int tileRow;
  /**
   * Scroll bounds for viewX and viewY, set by recalcBounds; maxX and maxY are negative when the
   * map is smaller than the view.
   */
  static int maxX;
  static int minX;
  static int maxY;
  static int minY;
  static int horizonY;
  static int targetX;
  static int targetY;
  static int smoothX;
  static int smoothY;
  static int lastHint = 0;
  static int prevX;
  static int prevY;
  public static int offsetX = 0;
  public static int offsetY = 0;
  public static int scrollLimitX;
  public static int scrollLimitY;
  static boolean useFixedOffset = false;
  /**
   * While locked, the camera may not move right of lockedX, the viewX saved by lockCamera.
   */
  public static boolean locked;
  public static int lockedX;
  static Unit target;
  public static byte emptyTile = 32;
  public static byte emptyValue = 32;
  /**
   * Target positions within the view: [0] at 40% of the width when not facing left, [1] at 60%
   * when facing left, [2] centred when the fixed offset is in use.
   */
  static int[] viewOffsets = new int[3];
  /**
   * Ring buffer size in tiles, and the inclusive tile range cacheCol0..cacheCol1 by
   * cacheRow0..cacheRow1 that it currently holds.
   */
  private static int bufferCols;
  private static int bufferRows;
  private static int cacheCol0;
  private static int cacheRow0;
  private static int cacheCol1;
  private static int cacheRow1;
  DeviceScreen game;
  GameScene listener;
  public static Image mapBuffer;
  public static Image tileBuffer;
  public static Graphics mapBufferGraphics;
  public static Graphics tileGraphics;

  public TileMap(DeviceScreen game) {
    this.game = game;
  }
  
  /**
   * Centres a w by h view on the screen and derives the follow offsets; a view 240 wide gives 96,
   * 144 and 120. It ends in recalcBounds, which resets the camera and drops the target.
   */
  public static void setViewSize(int w, int h) {
    TileMap.viewWidth = w;
    TileMap.viewHeight = h;
    TileMap.screenOffsetX = DeviceScreen.screenWidth - TileMap.viewWidth >> 1;
    TileMap.screenOffsetY = DeviceScreen.screenHeight - h >> 1;
    TileMap.viewOffsets[0] = 40 * TileMap.viewWidth / 100;
    TileMap.viewOffsets[1] = TileMap.viewWidth - TileMap.viewOffsets[0];
    TileMap.viewOffsets[2] = TileMap.viewWidth >> 1;
    TileMap.horizonY = (TileMap.viewHeight >> 1) + 30;
    TileMap.recalcBounds();
  }

  /**
   * scrollLimitY is the goal for how far below the view top the target sits: 3/5 of the screen
   * height when low, otherwise seven eighths. A 320-pixel screen gives 192 or 280.
   */
  public static void resetOffsets(boolean low) {
    TileMap.useFixedOffset = false;
    TileMap.viewOffsets[2] = TileMap.viewWidth >> 1;
    TileMap.scrollLimitY = low ? DeviceScreen.screenHeight * 3 / 5 : DeviceScreen.screenHeight - (DeviceScreen.screenHeight >> 3);
  }

  /**
   * Builds the buffers only on the first call, so later view or tile size changes keep the old
   * size. A 240 by 320 view of 16-pixel tiles gives 17 by 22 slots, a 272 by 352 image.
   */
  private static void ensureBuffers() {
    if(mapBuffer != null) {
        return;
    }
    bufferCols = TileMap.viewWidth / TileMap.tileWidth + 2;
    bufferRows = TileMap.viewHeight / TileMap.tileHeight + 2;
    mapBuffer = Image.createImage(bufferCols * TileMap.tileWidth, bufferRows * TileMap.tileHeight);
    mapBufferGraphics = mapBuffer.getGraphics();
    tileBuffer = Image.createImage(TileMap.tileWidth, TileMap.tileHeight);
    tileGraphics = tileBuffer.getGraphics();
  }

  /**
   * Reads one skipped byte, then shorts for columns, rows, tile width and tile height, then
   * columns times rows tile words, row by row. tilesPerRow comes from the tileset image width, so
   * that image must already be loaded.
   */
  public void load(InputStream is, int imgId) {
    DeviceScreen.skipBytes(is, 1);
    TileMap.tilesetId = imgId;
    System.out.println("tilesetId:" + TileMap.tilesetId);
    TileMap.mapCols = DeviceScreen.readShort(is);
    TileMap.mapRows = DeviceScreen.readShort(is);
    TileMap.tileWidth = DeviceScreen.readShort(is);
    TileMap.tileHeight = DeviceScreen.readShort(is);
    TileMap.tilesPerRow = game.sceneManager.getImage(TileMap.tilesetId).getWidth() / TileMap.tileWidth;
    int count = TileMap.mapCols * TileMap.mapRows;
    TileMap.mapPixelWidth = TileMap.mapCols * TileMap.tileWidth;
    TileMap.mapPixelHeight = TileMap.mapRows * TileMap.tileHeight;
    TileMap.tileData = new short[count];
    for(int i = 0; i < count; i++)
        TileMap.tileData[i] = (short)DeviceScreen.readShort(is);
    TileMap.dataCols = TileMap.mapCols;
    TileMap.dataRows = TileMap.mapRows;
    TileMap.cellWidth = TileMap.tileWidth;
    TileMap.cellHeight = TileMap.tileHeight;
    TileMap.dataSize = TileMap.dataCols * TileMap.dataRows;
    TileMap.dirty = false;
    TileMap.recalcBounds();
    ensureBuffers();
  }

  public static int getMapPixelWidth() {
    return TileMap.mapPixelWidth;
  }

  public static int getMapPixelHeight() {
    return TileMap.mapPixelHeight;
  }

  /**
   * maxX and maxY let the view's far edge reach the map's far edge. The view starts at the left,
   * with its bottom at the map bottom measured by the screen height, and the target and lock are
   * cleared, so draw stays idle until setTarget.
   */
  public static void recalcBounds() {
    TileMap.maxX = TileMap.mapCols * TileMap.tileWidth - TileMap.viewWidth;
    TileMap.minX = 0;
    TileMap.maxY = TileMap.mapRows * TileMap.tileHeight - TileMap.viewHeight;
    TileMap.resetOffsets(false);
    TileMap.offsetX = TileMap.scrollLimitX;
    TileMap.offsetY = TileMap.scrollLimitY;
    TileMap.minY = 0;
    TileMap.viewX = 0;
    TileMap.viewY = TileMap.mapPixelHeight - DeviceScreen.screenHeight;
    TileMap.target = null;
    TileMap.locked = false;
  }

  /**
   * Stores g for drawTileImage and returns before any clearing when there is no target. The tile
   * range is inclusive, so a view ending on a tile boundary takes one extra column and row.
   */
  public void draw(Graphics g) {
    screenGraphics = g;
    if(TileMap.target == null)
        return;
    pixelX = TileMap.viewX;
    TileMap.firstCol = pixelX / TileMap.tileWidth;
    TileMap.firstRow = TileMap.viewY / TileMap.tileHeight;
    TileMap.lastCol = (pixelX + TileMap.viewWidth) / TileMap.tileWidth;
    TileMap.lastRow = (TileMap.viewY + TileMap.viewHeight) / TileMap.tileHeight;
    // redraw only the newly exposed columns and rows into the ring buffer
    if(TileMap.firstCol != TileMap.cacheCol0 || TileMap.lastCol != TileMap.cacheCol1) {
        // Only one side is repainted per axis: scrolling right paints columns past cacheCol1,
        // scrolling left those before cacheCol0. New columns are painted over the current rows
        // first, and the row check then paints new rows across the updated columns.
        if(TileMap.lastCol > TileMap.cacheCol1) {
            drawTiles(TileMap.cacheCol1 + 1, TileMap.firstRow, TileMap.lastCol, TileMap.lastRow);
        } else if(TileMap.firstCol < TileMap.cacheCol0) {
            drawTiles(TileMap.firstCol, TileMap.firstRow, TileMap.cacheCol0 - 1, TileMap.lastRow);
        }
        TileMap.cacheCol0 = TileMap.firstCol;
        TileMap.cacheCol1 = TileMap.lastCol;
    }
    if(TileMap.firstRow != TileMap.cacheRow0 || TileMap.lastRow != TileMap.cacheRow1) {
        if(TileMap.lastRow > TileMap.cacheRow1) {
            drawTiles(TileMap.firstCol, TileMap.cacheRow1 + 1, TileMap.lastCol, TileMap.lastRow);
        } else if(TileMap.firstRow < TileMap.cacheRow0) {
            drawTiles(TileMap.firstCol, TileMap.firstRow, TileMap.lastCol, TileMap.cacheRow0 - 1);
        }
        TileMap.cacheRow0 = TileMap.firstRow;
        TileMap.cacheRow1 = TileMap.lastRow;
    }
    // Positions of the view's edges in the ring buffer. With bufferCols 17 and 16-pixel tiles the
    // ring is 272 wide; viewX 200 and width 240 give 200 and 168, so fitsX is false and the split
    // falls at 72. Buffer x 200-272 goes to screen 0-72, and buffer x 0-168 goes to screen 72-240.
    bufferOffsetX = pixelX % (bufferCols * TileMap.tileWidth);
    bufferOffsetY = TileMap.viewY % (bufferRows * TileMap.tileHeight);
    bufferEndX = (pixelX + TileMap.viewWidth) % (bufferCols * TileMap.tileWidth);
    bufferEndY = (TileMap.viewY + TileMap.viewHeight) % (bufferRows * TileMap.tileHeight);
    // A "fits" flag is true when the view does not cross the buffer edge on that axis, so one blit
    // is enough; otherwise the view is split into two or four pieces.
    TileMap.fitsX = bufferOffsetX < bufferEndX;
    TileMap.fitsY = bufferOffsetY < bufferEndY;
    int splitX;
    int splitY;
    // The view area is cleared to black first, so anything the blits leave uncovered shows black.
    screenGraphics.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, TileMap.viewWidth, TileMap.viewHeight);
    if(TileMap.fitsX && TileMap.fitsY) {
        drawTileImage(bufferOffsetX, bufferOffsetY, TileMap.viewWidth, TileMap.viewHeight, 0, 0);
    } else if(TileMap.fitsY) {
        splitX = bufferCols * TileMap.tileWidth - bufferOffsetX;
        drawTileImage(bufferOffsetX, bufferOffsetY, splitX, TileMap.viewHeight, 0, 0);
        drawTileImage(0, bufferOffsetY, bufferEndX, TileMap.viewHeight, splitX, 0);
    } else if(TileMap.fitsX) {
        splitY = bufferRows * TileMap.tileHeight - bufferOffsetY;
        drawTileImage(bufferOffsetX, bufferOffsetY, TileMap.viewWidth, splitY, 0, 0);
        drawTileImage(bufferOffsetX, 0, TileMap.viewWidth, bufferEndY, 0, splitY);
    } else {
        splitX = bufferCols * TileMap.tileWidth - bufferOffsetX;
        splitY = bufferRows * TileMap.tileHeight - bufferOffsetY;
        drawTileImage(bufferOffsetX, bufferOffsetY, splitX, splitY, 0, 0);
        drawTileImage(0, bufferOffsetY, bufferEndX, splitY, splitX, 0);
        drawTileImage(bufferOffsetX, 0, splitX, bufferEndY, 0, splitY);
        drawTileImage(0, 0, bufferEndX, bufferEndY, splitX, splitY);
    }
    return;
  }

  /**
   * Returns -1 outside the map; in drawTiles, -1 masks to tile 511 and is painted as an empty
   * black cell.
   */
  static int tileAt(int col, int row) {
    if(row < 0 || row >= TileMap.mapRows || col < 0 || col >= TileMap.mapCols)
        return -1;
    return TileMap.tileData[row * TileMap.mapCols + col % TileMap.mapCols];
  }

  /**
   * Paints the inclusive range into the ring buffer, each tile at its wrapped slot, using the
   * shared static tile fields as loop scratch.
   */
  protected void drawTiles(int startCol, int startRow, int endCol, int endRow) {
    TileMap.tileRow = startRow;
    do {
        if(TileMap.tileRow > endRow)
            break;
        TileMap.tileCol = startCol;
        do {
            if(TileMap.tileCol > endCol)
                break;
            TileMap.tileValue = tileAt(TileMap.tileCol, TileMap.tileRow);
            TileMap.drawX = (TileMap.tileCol % bufferCols) * TileMap.tileWidth;
            TileMap.drawY = (TileMap.tileRow % bufferRows) * TileMap.tileHeight;
            // low 9 bits: tile index (511 = empty); bits 14 and 15: flip flags
            TileMap.tileNum = TileMap.tileValue & 0x1ff;
            if(TileMap.tileNum != 511) {
                TileMap.flipFlags = 0;
                // tileData is short, so a word with bit 15 set is negative, but after sign
                // extension the masks still test the same bits.
                TileMap.flipFlags = DeviceScreen.computeFlip((TileMap.tileValue & 0x4000) != 0, (TileMap.tileValue & 0x8000) != 0, false);
                // Source position in the tileset: with 10 tiles per row and 16-pixel tiles, tile
                // 37 is read from (112, 48).
                TileMap.srcTileX = TileMap.tileNum % TileMap.tilesPerRow * TileMap.tileWidth;
                TileMap.srcTileY = (TileMap.tileNum / TileMap.tilesPerRow) * TileMap.tileHeight;
                if(TileMap.flipFlags == 0)
                    ImageLoader.drawRegion(TileMap.drawX, TileMap.drawY, TileMap.tileWidth, TileMap.tileHeight, TileMap.srcTileX, TileMap.srcTileY, game.sceneManager.images[TileMap.tilesetId], mapBufferGraphics);
                else
                    ImageLoader.drawRegion(TileMap.drawX, TileMap.drawY, TileMap.tileWidth, TileMap.tileHeight, TileMap.srcTileX, TileMap.srcTileY, game.sceneManager.images[TileMap.tilesetId], mapBufferGraphics, TileMap.flipFlags);
            } else {
                // The clip is limited to this cell, and the cell is filled black because the slot
                // may still hold an old tile.
                mapBufferGraphics.setClip(TileMap.drawX, TileMap.drawY, TileMap.tileWidth, TileMap.tileHeight);
                mapBufferGraphics.setColor(0);
                mapBufferGraphics.fillRect(TileMap.drawX, TileMap.drawY, TileMap.tileWidth, TileMap.tileHeight);
            }
            TileMap.tileCol++;
        } while(true);
        TileMap.tileRow++;
    } while(true);
  }

  /**
   * Copies the w by h buffer region at (srcX, srcY) to (dstX, dstY) by clipping the screen to the
   * destination and drawing the whole buffer shifted; anchor 20 is TOP | LEFT.
   */
  protected void drawTileImage(int srcX, int srcY, int w, int h, int dstX, int dstY) {
    if(screenGraphics != null) {
        screenGraphics.setClip(dstX, dstY, w, h);
        screenGraphics.drawImage(mapBuffer, dstX - srcX, dstY - srcY, 20);
    }
  }

  /**
   * Without a target, only targetX and targetY are reset to the bounds minimum and the view does
   * not move. Vertical follow is skipped in transient and editor scene states.
   */
  public void update(boolean smooth) {
    if(TileMap.target == null) {
        TileMap.targetX = TileMap.minX;
        TileMap.targetY = TileMap.minY;
    } else {
        updateHorizontal(smooth);
        if(!SceneManager.isTransientState() && !SceneManager.isEditorState())
            updateVertical(smooth);
    }
  }

  /**
   * Saves the current viewX as a right-hand limit for updateHorizontal; the camera can still move
   * left.
   */
  public static void lockCamera() {
    TileMap.locked = true;
    TileMap.lockedX = TileMap.viewX;
  }

  public static void unlockCamera() {
    TileMap.locked = false;
  }

  public static void setLocked(boolean v) {
    TileMap.locked = v;
  }

  public static boolean isLocked() {
    return TileMap.locked;
  }

  public static int getViewX() {
    return TileMap.viewX;
  }

  public static int getViewRight() {
    return TileMap.viewX + TileMap.viewWidth;
  }

  public static int getViewY() {
    return TileMap.viewY;
  }

  public static int getViewBottom() {
    return TileMap.viewY + TileMap.viewHeight;
  }

  /**
   * A map no wider than the view is centred with a viewX of half the difference, 0 or negative.
   * Otherwise the target is placed at the offset for its facing and capped at lockedX when locked.
   * The view eases by 6 to 32 pixels per call, is clamped to minX..maxX unless the scene is
   * frozen, and the change in viewX goes to the listener if one is set.
   */
  public void updateHorizontal(boolean smooth) {
    if(TileMap.mapPixelWidth <= TileMap.viewWidth) {
        TileMap.viewX = (TileMap.mapPixelWidth - TileMap.viewWidth) >> 1;
        return;
    }
    if(TileMap.useFixedOffset) {
        TileMap.offsetX = TileMap.viewOffsets[2];
    } else {
        // Facing left uses the 60% offset, leaving more room ahead on the left; otherwise the 40%
        // offset leaves the room on the right.
        int direction = target.isFacingLeft() ? 1 : 0;
        TileMap.offsetX = TileMap.viewOffsets[direction];
    }
    TileMap.targetX = TileMap.target.x - TileMap.offsetX;
    if(TileMap.locked && TileMap.targetX > TileMap.lockedX)
        TileMap.targetX = TileMap.lockedX;
    if(smooth)
        TileMap.smoothX = ScreenDraw.approach(TileMap.viewX, TileMap.targetX, 4, 6, 32);
    else
        TileMap.smoothX = TileMap.targetX;
    if(!SceneManager.isFrozen() && TileMap.smoothX < TileMap.minX) {
        TileMap.smoothX = TileMap.minX;
    } else if(!SceneManager.isFrozen() && TileMap.smoothX > TileMap.maxX) {
        TileMap.smoothX = TileMap.maxX;
    }
    TileMap.prevX = TileMap.viewX;
    TileMap.viewX = TileMap.smoothX;
    if(listener != null) {
        listener.onScroll(TileMap.viewX - TileMap.prevX);
    }
  }

  public boolean isViewMoved() {
    return TileMap.viewX != TileMap.prevX;
  }

  public void updateVertical(boolean smooth) {
    // When the map is no taller than the view the result is negative or 0, which centres the map.
    if(TileMap.mapPixelHeight <= TileMap.viewHeight) {
        TileMap.viewY = (TileMap.mapPixelHeight - TileMap.viewHeight) >> 1;
        return;
    }
    // targetY uses the offset from the previous call, and only then does offsetY step toward
    // scrollLimitY by 1 to 6 pixels, so a new scroll limit is reached gradually. The view eases by
    // 4 to 32 pixels and is clamped unless SceneManager reports a lock.
    TileMap.targetY = TileMap.target.y - TileMap.offsetY;
    TileMap.offsetY = ScreenDraw.approach(TileMap.offsetY, TileMap.scrollLimitY, 4, 1, 6);
    if(smooth)
        TileMap.smoothY = ScreenDraw.approach(TileMap.viewY, TileMap.targetY, 4, 4, 32);
    else
        TileMap.smoothY = TileMap.targetY;
    if(!SceneManager.isLocked() && TileMap.smoothY < TileMap.minY) {
        TileMap.smoothY = TileMap.minY;
    } else if(!SceneManager.isLocked() && TileMap.smoothY > TileMap.maxY) {
        TileMap.smoothY = TileMap.maxY;
    }
    TileMap.prevY = TileMap.viewY;
    TileMap.viewY = TileMap.smoothY;
  }

  /**
   * Does nothing if u is already the target. Otherwise it runs update with immediate as its smooth
   * flag, records the visible tile range as the cached range and paints all of it, so draw starts
   * from a full buffer.
   */
  public void setTarget(Unit u, boolean immediate) {
    if(TileMap.target == u)
        return;
    TileMap.target = u;
    update(immediate);
    if(u != null)
        TileMap.cacheCol0 = TileMap.viewX / TileMap.tileWidth;
    TileMap.cacheRow0 = TileMap.viewY / TileMap.tileHeight;
    TileMap.cacheCol1 = (TileMap.viewX + TileMap.viewWidth) / TileMap.tileWidth;
    TileMap.cacheRow1 = (TileMap.viewY + TileMap.viewHeight) / TileMap.tileHeight;
    drawTiles(TileMap.cacheCol0, TileMap.cacheRow0, TileMap.cacheCol1, TileMap.cacheRow1);
  }

  /**
   * Resets the cached range to the tiles now in view and repaints them all, for use after viewX or
   * viewY jumps, since draw only paints tiles beyond the cached range.
   */
  public void snapToView() {
    TileMap.cacheCol0 = TileMap.viewX / TileMap.tileWidth;
    TileMap.cacheRow0 = TileMap.viewY / TileMap.tileHeight;
    TileMap.cacheCol1 = (TileMap.viewX + TileMap.viewWidth) / TileMap.tileWidth;
    TileMap.cacheRow1 = (TileMap.viewY + TileMap.viewHeight) / TileMap.tileHeight;
    drawTiles(TileMap.cacheCol0, TileMap.cacheRow0, TileMap.cacheCol1, TileMap.cacheRow1);
  }

  // returns the attribute stored in bits 9-13 of the cell at the given pixel position
  public static int getTileAttr(int x, int y) {
    // Uses cellWidth and dataCols and overwrites the shared firstCol, firstRow and tileValue
    // fields. A column past the map width wraps through the modulo into the same row, and an index
    // outside tileData gives -1. Example: (40, 20) with 16-pixel cells and 50 columns reads index
    // 1 * 50 + 2 = 52.
    TileMap.firstCol = x / TileMap.cellWidth;
    TileMap.firstRow = y / TileMap.cellHeight;
    TileMap.tileValue = TileMap.firstRow * TileMap.dataCols + TileMap.firstCol % TileMap.dataCols;
    if(TileMap.tileValue < 0 || TileMap.tileValue >= TileMap.dataSize)
        return -1;
    // The mask 0x3e00 keeps bits 9-13, shifted down to 0..31.
    return (TileMap.tileData[TileMap.tileValue] & 0x3e00) >> 9;
  }
}
