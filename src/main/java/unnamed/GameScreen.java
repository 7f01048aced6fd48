/*
 * Runs the game's front-end screens: the intro animation and main menu, a sound prompt, the about
 * scroller, help pages, a records viewer, a pause overlay, an exit page and a network activation
 * flow. The static field state selects the screen. setState enters a state by resetting the frame
 * counter, opening the matching page menu and setting soft keys; pollInput and render then
 * dispatch on the same value every cycle. render draws the state first, then the shared page menu,
 * then any popup on top. enter must run computeLayout before setState, because the menu placements
 * read the frame geometry. Static flags link the activation task to the connecting and result
 * screens, and a one-record store holds whether this is the first run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends BaseScreen {
    TextLayout textLayout;
    ActivationTask connectionTask;
    /**
     * Current screen state, shared by every instance; handleStartKey, drawConnectingScreen and
     * drawResultScreen assign it directly, which skips the frame reset, prevState update and
     * soft-key changes that setState performs.
     */
    public static int state;
    /**
     * State that was active before the last setState call; the pause resume in pollInput returns
     * to it.
     */
    public static int prevState;
    public static int savedLeftSoftKey;
    public static int savedRightSoftKey;
    public int itemCount;
    public int pageSize;
    public int scrollOffset;
    /**
     * Per-state frame counter, reset to 0 by setState and advanced by the title, pause and
     * connecting draws to pace their animations.
     */
    private int frame;
    /**
     * Pixels the about text has risen from the bottom edge; openAbout resets it to 0.
     */
    public static int scrollPos;

    // About text, one line per '|'-separated part
    private static String infoText = "版本号:|V1.0.0|版权所属:|示例数码|娱乐工作室|客服电话:|000-55501234|客服邮箱:|support@studio.example";
    /**
     * Counts frames after the logo reveal completes; only its first 11 values change shakeOffset.
     */
    public int animTick;
    public int shakeOffset;
    /**
     * Top of the logo image, written by drawTitleScreen and read by openMainMenu to place the menu
     * below it.
     */
    public int logoY;
    /**
     * Left inset of record rows; together with marginRight it puts the value column at slideX +
     * panelW - 60.
     */
    public int marginX = 20;
    public int marginRight = 40;
    /**
     * Current and final x of the records text block; resetSlide moves slideX off screen and
     * drawRecords eases it back toward slideTarget.
     */
    public int slideX;
    public int slideTarget;
    /**
     * First record row shown; handleSlideInput keeps it between 0 and rowCount - visibleRows.
     */
    public int pageStart;
    public int panelX;
    public int panelY;
    public int panelW;
    public int panelH;
    public int titleY;
    public int visibleRows;
    public int rowCount;
    /**
     * Header height; computeLayout sets it to image 28's height plus 10, and drawHeaderBar
     * overwrites it with the drawn image height plus 8 while state 5 or 11 is shown.
     */
    int headerH;
    int frameY;
    int frameH;
    int frameW;
    int frameX;
    /**
     * Records page being shown, cycled through 0, 1 and 2; it picks title text 35 + selected and
     * that page's block of scores.
     */
    private int selected;
    /**
     * While true, pollInput routes all input to the popup and render draws the popup over
     * everything else.
     */
    private boolean popupOpen;
    private int popupW;
    private int popupH;
    private Image exitImage;

    /**
     * Shared with the activation task: drawConnectingScreen waits for loaded to become true, and
     * hasSavedGame decides the outcome in drawResultScreen.
     */
    static boolean loaded = false;
    static boolean hasSavedGame = false;
    static boolean inLoading = false;
    static String messageText;
    /**
     * Reset from the record store by loadFirstRun; it stays true when no record can be read.
     */
    public static boolean firstRun = true;

    /**
     * The image ids this screen reports through getRequiredIds.
     */
    private int[] imageIds = {12, 26, 71, 72, 4, 18, 28, 52, 73, 0};

    public GameScreen(DeviceScreen device) {
        this.device = device;
        this.imageLoader = this.device.imageLoader;
        this.textLayout = new TextLayout();
        this.loadFirstRun();
    }

    /**
     * Enters a state: frame restarts at 0 and prevState records the old state before the switch
     * sets up menus and soft keys. Values with no case, such as 8 to 10, change only these fields.
     */
    public void setState(byte newState) {
        this.frame = 0;
        prevState = state;
        state = newState;
        switch(newState) {
            case -1:
                setSoftKeys(0, 2);
                break;
            case 0:
                this.animTick = 0;
                this.shakeOffset = 0;
                SoundPlayer.queue(0, -1);
                layoutGrid();
                break;
            case 1:
                this.openSoundMenu();
                break;
            case 2:
                this.openAbout();
                break;
            case 3:
                this.openHelpMenu();
                break;
            case 4:
                // The help page shown is chosen by the help menu's cursor, which openTextPage maps
                // to a text id.
                this.openTextPage(this.device.pageMenu.getCursor());
                break;
            case 5:
                this.layoutPanel();
                break;
            case 6:
                this.openStageSelect();
                break;
            case 7:
                // Menu 5 is centered in the area below the header: with headerH 40 and
                // screenHeight 320 its middle is 40 + 140 = 180.
                this.device.pageMenu.open(5, this.headerH + (screenHeight - this.headerH >> 1), 5, true, true);
                break;
            case 11:
                this.openDifficultyMenu();
                break;
            case 12:
                // Entering pause saves the soft keys so the resume in pollInput can restore them.
                savedLeftSoftKey = BaseScreen.leftSoftKey;
                savedRightSoftKey = BaseScreen.rightSoftKey;
                BaseScreen.setSoftKeys(-1, -1);
                break;
            case 13:
                this.loadExitImage();
                break;
            case 14:
            case 15:
            case 16:
                BaseScreen.setSoftKeys(-1, -1);
        }

    }

    /**
     * Centers menu 2 on the frame computed by computeLayout, so that layout has to exist before
     * state 1 is entered.
     */
    private void openSoundMenu() {
        int middle = this.frameY + (this.frameH >> 1);
        this.device.pageMenu.open(2, middle, 2, true, true);
    }

    /**
     * Places the main menu under the logo and fits as many rows as the remaining space holds; for
     * example, screenHeight 320, logoY 100 and logo height 60 give top 170, middle (170 + 320) / 2
     * = 245, and with lineHeight 20 the rows are (150 - 12) / 20 = 6.
     */
    public void openMainMenu() {
        int extraGap = screenHeight >= 320 ? 10 : 0;
        int top = this.logoY + this.imageLoader.getImageHeight(71) + extraGap;
        int space = screenHeight - top;
        int middle = top + screenHeight >> 1;
        int rows = (space - 12) / this.device.pageMenu.lineHeight;
        this.device.pageMenu.open(0, middle, rows, true, true);
    }

    public void openHelpMenu() {
        int middle = this.frameY + (this.frameH >> 1);
        this.device.pageMenu.open(3, middle, 10, true, true);
    }

    /**
     * Restarts the scroller from the bottom edge; the rows are wrapped to the full screen width.
     */
    public void openAbout() {
        this.textLayout.wrap(infoText, DeviceScreen.font, screenWidth);
        this.scrollOffset = 0;
        scrollPos = 0;
        BaseScreen.setSoftKeys(-1, 1);
    }

    /**
     * Text ids start at 41, so help slot 2 shows text 43. pageSize is the number of rows of
     * fontHeight + 2 that fit between the top margin of 20 and the footer; screenHeight 320,
     * footerHeight 30 and fontHeight 14 give 270 / 16 = 16 rows.
     */
    public void openTextPage(int slot) {
        String text = this.device.getText(41 + slot);
        this.textLayout.wrap(text, DeviceScreen.font, screenWidth - 30);
        this.scrollOffset = 0;
        this.itemCount = this.textLayout.getLineCount();
        this.pageSize = (screenHeight - 20 - footerHeight) / (DeviceScreen.fontHeight + 2);
        BaseScreen.setSoftKeys(-1, 1);
    }

    /**
     * Lays out the records panel at 90 percent of the width, centered; screenWidth 240 gives
     * panelW 216 and panelX 12. The height leaves room for two rows of text under the panel, where
     * drawRecords puts the combo and score lines.
     */
    public void layoutPanel() {
        this.titleY = this.headerH + 8;
        this.panelW = 90 * screenWidth / 100;
        this.panelX = screenWidth - this.panelW >> 1;
        this.panelY = this.titleY + DeviceScreen.fontHeight + 8;
        this.panelH = screenHeight - footerHeight - 8 - this.panelY - 2 * (DeviceScreen.fontHeight + 2);
        this.resetSlide(false);
        BaseScreen.setSoftKeys(-1, 1);
    }

    // Intro animation: the side images slide in, the screen flashes, then the logo is revealed
    private void drawTitleScreen() {
        fillScreen(this.graphics, 0);
        int width;
        int height;
        // During frames 0 to 7 the two side images slide in from opposite edges; at frame 7 image
        // 12 reaches screenWidth minus its width and image 4 reaches x 0, the positions drawn
        // statically from frame 8 on.
        if (this.frame < 8) {
            this.imageLoader.drawIcon(12, (screenWidth - this.imageLoader.getImageWidth(12)) * (this.frame + 1) / 8, 20, 20, this.graphics);
            this.imageLoader.drawIcon(4, screenWidth * (8 - this.frame - 1) / 8, 20, 20, this.graphics);
        } else {
            // From frame 8 image 26 is drawn twice across and twice down, filling a second column
            // only when one copy is narrower than the screen.
            width = this.imageLoader.getImageWidth(26);
            height = this.imageLoader.getImageHeight(26);
            this.imageLoader.drawIcon(26, 0, 20, 20, this.graphics);
            this.imageLoader.drawRegionFlags(0, 20 + height, width, height, 0, 0, 26, this.graphics, 2);
            if (width < screenWidth) {
                this.imageLoader.drawIcon(26, width, 20, 20, this.graphics);
                this.imageLoader.drawRegionFlags(width, 20 + height, width, height, 0, 0, 26, this.graphics, 2);
            }

            this.imageLoader.drawIcon(12, screenWidth - this.imageLoader.getImageWidth(12), 20, 20, this.graphics);
            this.imageLoader.drawIcon(4, 0, 20, 20, this.graphics);
        }

        if (this.frame >= 16) {
            // The logo is revealed left to right from frame 16: revealW is width * (frame - 16) /
            // 27, so it is full at frame 43.
            int logoX = screenWidth - this.imageLoader.getImageWidth(71) - 20 >> 1;
            this.logoY = centerY - (this.imageLoader.getImageHeight(71) >> 1) + this.shakeOffset;
            int revealW = this.imageLoader.getImageWidth(71) * (this.frame - 16) / 27;
            this.imageLoader.drawRegion(logoX, this.logoY, revealW, this.imageLoader.getImageHeight(71), 0, 0, 71, this.graphics);
            if (this.frame >= 44) {
                ++this.animTick;
                if (this.animTick < 12) {
                    // shakeOffset alternates 0 and 2 while animTick is below 12; tick 11 leaves it
                    // at 2, where it stays.
                    this.shakeOffset = this.animTick % 2 << 1;
                }

                // From frame 44 the mark beside the logo steps through the four equal cells of
                // image 72, cell index frame - 44, held at cell 3 from frame 47.
                int step = this.frame - 16 - 28;
                if (step > 3) {
                    step = 3;
                }

                int markY = this.logoY + (this.imageLoader.getImageHeight(71) - this.imageLoader.getImageHeight(72) >> 1);
                this.imageLoader.drawRegion(logoX + this.imageLoader.getImageWidth(71), markY, this.imageLoader.getImageWidth(72) / 4, this.imageLoader.getImageHeight(72), step * this.imageLoader.getImageWidth(72) / 4, 0, 72, this.graphics);
            }
        }

        if (this.frame <= 16) {
            // The screen is filled with 16777215 on frames 10, 12, 14 and 16, over the images
            // drawn earlier in the same frame.
            if (this.frame > 8 && this.frame % 2 == 0) {
                fillScreen(this.graphics, 16777215);
            }

            // openMainMenu reads logoY, which is first set just above once frame reaches 16. The
            // call must come after that assignment in the same frame.
            if (this.frame == 16) {
                this.openMainMenu();
            }
        }

        // Incremented after drawing, so pollInput's frame <= 16 check keeps input blocked until
        // the main menu has been opened.
        ++this.frame;
    }

    // Scrolls the text upward and starts over once the last line has left the top
    private void drawAboutText() {
        this.clearScreen();
        int lineCount = this.textLayout.getLineCount();
        int top = 20;
        int bottom = screenHeight - 40;
        int lineStep = DeviceScreen.fontHeight + 2;
        this.graphics.setClip(0, top, screenWidth, bottom - top);
        // Lines start at bottom - scrollPos, each lineStep lower, and only those overlapping the
        // clip band are drawn; after the loop y is just below the last line, so when y < top the
        // whole text has left the band.
        int y = bottom - scrollPos;

        for(int line = 0; line < lineCount; ++line) {
            if (y + DeviceScreen.fontHeight > top && y < bottom) {
                this.textLayout.drawLine(line, this.graphics, centerX, y, 16777215, 17);
            }

            y += lineStep;
        }

        // Example: screenHeight 320 gives bottom 280; with 9 lines of step 14 the last line clears
        // top 20 once 280 - scrollPos + 126 < 20, that is at scrollPos 388, about 194 frames.
        scrollPos += 2;
        if (y < top) {
            scrollPos = 0;
        }

    }

    public void drawHelpText() {
        this.clearScreen();
        int y = 20;

        int arrowY;
        int line;
        // Draws pageSize rows starting at scrollOffset, skipping indexes past itemCount, so a
        // short last page leaves blank rows.
        for(int row = 0; row < this.pageSize; ++row) {
            line = this.scrollOffset + row;
            if (line < this.itemCount) {
                this.textLayout.drawLine(line, this.graphics, centerX, y, 16777215, 17);
            }

            y += DeviceScreen.fontHeight + 2;
        }

        // Arrows appear only when more text exists in that direction; touching an arrow's 11 by 6
        // area fires command 4 or 8, the bits also contained in the 516 and 32776 masks that
        // scrollHelpText polls.
        if (this.scrollOffset > 0) {
            arrowY = 10;
            drawWedgeUp(this.graphics, 16777215, centerX, arrowY);
            if (DeviceScreen.isPointerIn(DeviceScreen.centerX - 5, arrowY, 11, 6)) {
                DeviceScreen.fireCommand(4);
            }
        }

        if (this.scrollOffset + this.pageSize < this.itemCount) {
            arrowY = 20 + (this.pageSize + 1) * (DeviceScreen.fontHeight + 1);
            drawWedgeDown(this.graphics, 16777215, centerX, arrowY);
            if (DeviceScreen.isPointerIn(DeviceScreen.centerX - 5, arrowY, 11, 6)) {
                DeviceScreen.fireCommand(8);
            }
        }

    }

    private void drawRecords() {
        this.clearScreen();
        // The title is text 35 + selected and the row labels are texts 51 to 60.
        int titleId = this.selected + 35;
        byte firstRowText = 51;
        drawShadowText(this.device.getText(titleId), this.graphics, centerX, this.titleY, 16777215, 13612772, 17);
        int arrowW = this.device.gameScene.arrowW;
        int arrowH = this.device.gameScene.arrowH;
        int halfTitle = DeviceScreen.font.stringWidth(this.device.getText(titleId)) >> 1;
        int leftX = centerX - halfTitle - arrowW - 4;
        int rightX = centerX + halfTitle + 4;
        int arrowY = this.titleY + (DeviceScreen.fontHeight - arrowH >> 1);
        this.device.gameScene.drawLeftArrow(this.graphics, leftX, arrowY);
        this.device.gameScene.drawRightArrow(this.graphics, rightX, arrowY);
        byte pad = 4;
        // Touching either title arrow, with a 4 pixel margin, fires exactly 2049 or 8194, the
        // codes handleSlideInput checks to switch pages.
        if (DeviceScreen.isPointerIn(leftX - pad, arrowY - pad, arrowW + (pad << 1), arrowH + (pad << 1))) {
            DeviceScreen.fireCommand(2049);
        } else if (DeviceScreen.isPointerIn(rightX - pad, arrowY - pad, arrowW + (pad << 1), arrowH + (pad << 1))) {
            DeviceScreen.fireCommand(8194);
        }

        this.device.gameScene.drawFrame(this.graphics, this.panelX, this.panelY, this.panelW, this.panelH, true);
        int padding = 20;
        int rowStep = DeviceScreen.fontHeight + 2;
        // visibleRows is how many rows fit in the panel after 20 pixels of padding top and bottom;
        // panelH 200 with rowStep 16 gives 160 / 16 = 10, so all 10 rows fit and no scroll arrows
        // appear.
        this.visibleRows = (this.panelH - (padding << 1)) / rowStep;
        this.rowCount = 10;
        int valueOffset = this.panelW - this.marginX - this.marginRight;
        int textColor = GameScene.textColors[0];
        int shadowColor = GameScene.textColors[1];
        // listTop centers the visible rows vertically in the panel.
        int listTop = this.panelY + (this.panelH >> 1) - (this.visibleRows * rowStep >> 1);
        int rowY = listTop;

        for(int row = this.pageStart; row < this.pageStart + this.visibleRows; ++row) {
            if (row < this.rowCount) {
                // Each of the 3 selectable entries owns 10 consecutive slots in bestScores and
                // bestStages, so rowCount is 10 and rows at or past it are skipped.
                int value = bestScores[this.selected * this.rowCount + row];
                int icon = bestStages[this.selected * this.rowCount + row];
                int valueX = this.slideX + valueOffset;
                drawShadowText(this.device.getText(firstRowText + row), this.graphics, this.slideX, rowY, textColor, shadowColor, 20);
                drawShadowText(value + "", this.graphics, valueX, rowY, textColor, shadowColor, 24);
                int iconY = rowY - (this.imageLoader.getImageHeight(52) - DeviceScreen.fontHeight >> 1);
                this.drawPreview(this.graphics, icon, valueX + 5, iconY);
                rowY += rowStep;
            }
        }

        // Scroll arrows, their touch zones and the best combo and score lines appear only once the slide-in
        // has finished.
        if (this.slideX == this.slideTarget) {
            int markerY;
            if (this.pageStart > 0) {
                markerY = listTop - 4;
                this.device.gameScene.drawUpArrow(this.graphics, centerX, markerY);
                if (DeviceScreen.isPointerIn(centerX - 10, markerY - 20, 20, 20)) {
                    DeviceScreen.fireCommand(4);
                }
            }

            if (this.pageStart + this.visibleRows < this.rowCount) {
                markerY = rowY + 2;
                this.device.gameScene.drawDownArrow(this.graphics, centerX, markerY);
                if (DeviceScreen.isPointerIn(centerX - 10, markerY, 20, 20)) {
                    DeviceScreen.fireCommand(8);
                }
            }

            int comboY = rowY + (rowStep + 10);
            // On screens narrower than 240 the two labels start 20 pixels further left.
            int labelShift = screenWidth < 240 ? 20 : 0;
            drawShadowText(this.device.getText(173), this.graphics, this.slideX - labelShift, comboY, textColor, shadowColor, 20);
            // bestComboAndScore holds two values per entry, at selected * 2 and selected * 2 + 1.
            drawShadowText(bestComboAndScore[this.selected * 2] + "", this.graphics, this.slideX + valueOffset, comboY, textColor, shadowColor, 24);
            int scoreY = comboY + rowStep;
            drawShadowText(this.device.getText(172), this.graphics, this.slideX - labelShift, scoreY, textColor, shadowColor, 20);
            drawShadowText(bestComboAndScore[this.selected * 2 + 1] + "", this.graphics, this.slideX + valueOffset, scoreY, textColor, shadowColor, 24);
        }

        // The text block moves toward slideTarget each frame, and the arrows and the lines above wait
        // until it arrives.
        this.slideX = approach(this.slideX, this.slideTarget, 2, 16, 48);
    }

    /**
     * Draws one cell of image 52, which is split into GameScene.levelCount equal columns; icon n
     * selects column n - 1, and icon 0 or below draws nothing. Example: width 200 and levelCount
     * 10 give 20-pixel cells, so icon 3 copies from x 40.
     */
    public void drawPreview(Graphics g, int icon, int x, int y) {
        int index = icon - 1;
        if (index < 0) {
            return;
        } else {
            int cellW = this.imageLoader.getImageWidth(52) / GameScene.levelCount;
            int cellH = this.imageLoader.getImageHeight(52);
            this.imageLoader.drawRegion(x, y, cellW, cellH, index * cellW, 0, 52, g);
        }
    }

    /**
     * Places the text block off screen by the full width plus half the panel inset, to the left
     * when fromLeft is true and to the right otherwise, and returns to the first row.
     */
    private void resetSlide(boolean fromLeft) {
        int offset = this.panelX >> 1;
        this.slideX = fromLeft ? -screenWidth - offset : screenWidth + offset;
        this.slideTarget = this.panelX + this.marginX;
        this.pageStart = 0;
    }

    private void handleSlideInput() {
        // Previous page slides in from the right and next page from the left; key 64 leaves for
        // state 0.
        if (DeviceScreen.isKeyPressed(2049)) {
            this.selected = prevIndex(this.selected, 3);
            this.resetSlide(false);
        } else if (DeviceScreen.isKeyPressed(8194)) {
            this.selected = nextIndex(this.selected, 3);
            this.resetSlide(true);
        } else if (DeviceScreen.isKeyPressed(64)) {
            this.setState((byte)0);
        }

        // Paging is ignored while the block is still sliding. pageStart stays within 0 and
        // rowCount - visibleRows.
        if (this.slideX == this.slideTarget) {
            // Paging uses isKeyDown while page switching uses isKeyPressed, so a held key scrolls
            // one row per poll.
            if (DeviceScreen.isKeyDown(516)) {
                if (this.pageStart > 0) {
                    --this.pageStart;
                }
            } else if (DeviceScreen.isKeyDown(32776) && this.pageStart + this.visibleRows < this.rowCount) {
                ++this.pageStart;
            }
        }

    }

    private void drawMenuFrame() {
        this.clearScreen();
        this.device.gameScene.drawFrame(this.graphics, this.frameX, this.frameY, this.frameW, this.frameH, true);
    }

    private void drawHeaderBar() {
        int imageId = -1;
        // Only states 5 and 11 have a header image; in the other states nothing is drawn and
        // headerH keeps its value.
        switch(state) {
        case 5:
            imageId = 28;
            break;
        case 11:
            imageId = 18;
        }

        if (imageId >= 0) {
            int width = this.imageLoader.getImageWidth(imageId);
            int height = this.imageLoader.getImageHeight(imageId);
            byte gap = 4;
            this.imageLoader.drawRegion(centerX - (width >> 1), gap, width, height, 0, 0, imageId, this.graphics);
            // The separator line sits gap pixels below the image, and that y becomes headerH for
            // later layout.
            int lineY = gap + height + gap;
            this.headerH = lineY;
            int lineColor = GameScene.lineColors[1];
            this.graphics.setColor(lineColor);
            resetClip(this.graphics);
            this.graphics.drawLine(0, lineY, screenWidth, lineY);
        }

    }

    /**
     * Every menu background starts here, so the header bar is drawn in each state that clears the
     * screen.
     */
    private void clearScreen() {
        fillScreen(this.graphics, 4802632);
        this.drawHeaderBar();
    }

    private void computeLayout() {
        // headerH is derived here from image 28 plus 10 pixels. frameW is a fixed 147, and frameX
        // centers a 147-wide frame horizontally.
        this.headerH = this.imageLoader.getImageHeight(28) + 10;
        this.frameW = 147;
        // Example: screenHeight 320, screenWidth 240 and image 28 height 30 give headerH 40,
        // frameH 320 - 80 - 20 = 200, frameX (240 - 147) / 2 = 46 and frameY 40 + 40 = 80.
        this.frameH = screenHeight - (this.headerH << 1) - 20;
        this.frameX = screenWidth - this.frameW >> 1;
        // frameY centers the frame vertically in the space below the header.
        this.frameY = this.headerH + (screenHeight - this.headerH - this.frameH >> 1);
    }

    private void openStageSelect() {
        // Rows are what fits in the frame less 30 pixels, capped at 11; frameH 200 with lineHeight
        // 15 gives 170 / 15 = 11.
        int maxRows = 11;
        int space = this.frameH - 30;
        int rows = space / this.device.pageMenu.lineHeight;
        if (rows > maxRows) {
            rows = maxRows;
        }

        int middle = this.headerH + (screenHeight - this.headerH >> 1);
        this.device.pageMenu.open(6, middle, rows, true, true);
    }

    private void openDifficultyMenu() {
        int middle = this.headerH + (screenHeight - this.headerH >> 1);
        this.device.pageMenu.open(7, middle, 5, true, true);
    }

    private void drawBackdrop() {
        this.clearScreen();
        this.device.gameScene.drawFrame(this.graphics, this.frameX, this.frameY, this.frameW, this.frameH, true);
    }

    private void drawDialogFrame() {
        this.clearScreen();
        this.device.gameScene.drawFrame(this.graphics, this.frameX, this.frameY, this.frameW, this.frameH, true);
        drawShadowText(this.device.getText(22), this.graphics, centerX, 20, 16777215, 13612772, 17);
    }

    /**
     * Wraps text 45 to half the screen width inside a frame 40 pixels wider than that, and blocks
     * the page menu's input until closePopup re-enables it.
     */
    public void openPopup() {
        this.popupOpen = true;
        this.popupW = centerX + 40;
        this.textLayout.wrap(this.device.getText(45), DeviceScreen.font, centerX);
        this.popupH = this.textLayout.getLineCount() * (DeviceScreen.fontHeight + 1) + 20;
        this.device.pageMenu.disableInput();
    }

    public void closePopup() {
        this.popupOpen = false;
        this.device.pageMenu.enableInput();
    }

    private void drawPopup() {
        // Centers the popup; lines start 10 pixels inside the frame.
        int x = screenWidth - this.popupW >> 1;
        int y = screenHeight - this.popupH >> 1;
        this.device.gameScene.drawFrame(this.graphics, x, y, this.popupW, this.popupH, true);
        int lineCount = this.textLayout.getLineCount();
        int lineY = y + 10;

        for(int line = 0; line < lineCount; ++line) {
            drawShadowText(this.textLayout.getLine(line), this.graphics, centerX, lineY, GameScene.textColors[0], GameScene.textColors[1], 17);
            lineY += DeviceScreen.fontHeight + 2;
        }

    }

    /**
     * Key 32 starts a new game and goes to state 11; closePopup runs after setState so the
     * difficulty menu is already open when its input comes back. Key 64 only closes the popup.
     */
    private void handlePopupInput() {
        if (DeviceScreen.isKeyPressed(32)) {
            GameScene.newGame();
            this.device.pageMenu.reset();
            this.setState((byte)11);
            this.closePopup();
        } else if (DeviceScreen.isKeyPressed(64)) {
            this.closePopup();
        }

    }

    /**
     * Resets the scene view and recomputes layout before any state is entered. State 14 is kept so
     * the activation screen is not replaced by the title.
     */
    public void enter() {
        this.device.gameScene.resetView();
        this.computeLayout();
        if (state != 14) {
            this.setState((byte)0);
        }

    }

    /**
     * Both answers store the sound setting, go to state 0 and then call enterState(1), differing
     * only in the sound flag.
     */
    private void handleSoundPromptKeys() {
        if (DeviceScreen.isKeyPressed(32)) {
            this.setState((byte)0);
            SoundPlayer.setSoundOn(true);
            this.enterState(1);
        } else if (DeviceScreen.isKeyPressed(64)) {
            this.setState((byte)0);
            SoundPlayer.setSoundOn(false);
            this.enterState(1);
        }

    }

    public void pollInput() {
        if (this.popupOpen) {
            this.handlePopupInput();
            // Keys and pointer are cleared after the popup handles them, so the state underneath
            // sees no input this cycle.
            DeviceScreen.clearKeys();
            DeviceScreen.clearPointer();
            return;
        }

        switch(state) {
        case -1:
            this.handleSoundPromptKeys();
            break;
        case 0:
            // The title accepts no input until frame 17, after openMainMenu has run.
            if (this.frame <= 16) {
                return;
            }
            break;
        case 2:
            this.handleAboutInput();
            break;
        case 4:
            this.handleHelpTextInput();
            break;
        case 5:
            this.handleSlideInput();
            break;
        case 12:
            if (DeviceScreen.anyKeyPressed()) {
                // Resuming restores the state and the soft keys that were saved on entering state 12.
                this.setState((byte)prevState);
                BaseScreen.setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
                SoundPlayer.resumeInterrupted();
            }
            break;
        case 13:
            this.handleExitPageInput();
            break;
        case 14:
            this.handleStartKey();
            break;
        // Key handling for state 16 lives in drawResultScreen, even though render draws the screen
        // through drawExitHint.
        case 16:
            this.drawResultScreen();
            break;
        default:
            break;
        }

    }

    private void handleAboutInput() {
        if (DeviceScreen.isKeyPressed(64)) {
            this.setState((byte)0);
        }

    }

    /**
     * Key 64 returns to the help menu in state 3; otherwise the held up or down keys scroll the
     * text.
     */
    private void handleHelpTextInput() {
        if (DeviceScreen.isKeyPressed(64)) {
            this.setState((byte)3);
        } else {
            this.scrollHelpText();
        }

    }

    /**
     * Scrolls one row per poll, keeping scrollOffset between 0 and itemCount - pageSize.
     */
    private void scrollHelpText() {
        if (DeviceScreen.isKeyDown(516)) {
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
            }
        } else if (DeviceScreen.isKeyDown(32776) && this.scrollOffset + this.pageSize < this.itemCount) {
            ++this.scrollOffset;
        }

    }

    public void drawSoundPrompt() {
        this.clearScreen();
        drawShadowText(this.device.getText(46), this.graphics, centerX, centerY, GameScene.textColors[0], GameScene.textColors[1], 17);
    }

    /**
     * The guard stops a second pause from recording 12 as prevState, which would make the resume
     * in pollInput return to the pause screen.
     */
    public void onPause() {
        // The menu of the screen underneath opens again when its state is restored.
        if (state != 12) {
            this.device.pageMenu.active = false;
            this.setState((byte)12);
        }
    }

    public void onResume() {
    }

    public void onHide() {
    }

    /**
     * Each state draws its own screen; afterwards the page menu and then an open popup are drawn
     * over it.
     */
    public void render() {
        switch(state) {
        case -1:
            this.drawSoundPrompt();
            break;
        case 0:
            this.drawTitleScreen();
            break;
        case 1:
            this.drawDialogFrame();
            break;
        case 2:
            this.drawAboutText();
            break;
        case 3:
            this.drawMenuFrame();
            break;
        case 4:
            this.drawHelpText();
            break;
        case 5:
            this.drawRecords();
            break;
        case 11:
            this.drawBackdrop();
            break;
        case 12:
            // Paused: blinking "press any key" prompt
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
            this.graphics.setColor(16777215);
            this.graphics.setFont(DeviceScreen.font);
            ++this.frame;
            // The prompt shows on four of every five frames, for frame % 5 from 0 to 3.
            if (this.frame % 5 <= 3) {
                this.graphics.drawString("按任意键继续", DeviceScreen.screenWidth - DeviceScreen.font.stringWidth("按任意键继续") >> 1, DeviceScreen.screenHeight / 2, 20);
            }

            // Returning here keeps the page menu and popup from being drawn over the pause screen.
            return;
        case 13:
            this.drawExitPage();
            break;
        case 14:
            this.drawWelcomeScreen();
            break;
        case 15:
            this.drawConnectingScreen();
            break;
        case 16:
            this.drawExitHint();
            break;
        default:
            break;
        }

        this.device.pageMenu.paint(this.graphics);
        if (this.popupOpen) {
            this.drawPopup();
        }

    }

    public void onTick() {
    }

    public int[] getRequiredIds() {
        return this.imageIds;
    }

    /**
     * Loads the image once and reuses it on later entries; a failed load is ignored and exitImage
     * stays null.
     */
    public void loadExitImage() {
        try {
            if (this.exitImage == null) {
                this.exitImage = Image.createImage("/exit.png");
            }
        } catch (Exception e) {
        }

        BaseScreen.setSoftKeys(0, 2);
    }

    /**
     * Key 32 opens the more-games page and then exits; key 64 exits directly.
     */
    private void handleExitPageInput() {
        if (DeviceScreen.isKeyPressed(32)) {
            this.device.pageMenu.openMoreGames();
            DeviceScreen.exit();
        } else if (DeviceScreen.isKeyPressed(64)) {
            DeviceScreen.exit();
        }

    }

    private void drawExitPage() {
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        this.graphics.setFont(DeviceScreen.font);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 3 is HCENTER | VCENTER, so the image is centered on the screen.
        this.graphics.drawImage(this.exitImage, centerX, centerY, 3);
        this.graphics.setColor(16777215);
        this.graphics.drawString("更多精彩游戏", screenWidth - DeviceScreen.font.stringWidth("更多精彩游戏") >> 1, 30, 20);
        this.graphics.drawString("尽在游戏频道", screenWidth - DeviceScreen.font.stringWidth("尽在游戏频道") >> 1, 50, 20);
        this.graphics.drawString("wap.games.example", screenWidth - DeviceScreen.font.stringWidth("wap.games.example") >> 1, 70, 20);
    }

    /**
     * Key 4144 starts activation: the shared flags are cleared so the connecting screen waits for
     * a new result, and state 15 is set directly. Key 64 goes back to the title.
     */
    private void handleStartKey() {
        if (DeviceScreen.isKeyPressed(4144)) {
            state = 15;
            loaded = false;
            hasSavedGame = false;
            inLoading = true;
            this.connectionTask = new ActivationTask(this);
        } else if (DeviceScreen.isKeyPressed(64)) {
            this.setState((byte)0);
        }

    }

    /**
     * Each line is centered by drawing at (screenWidth - textWidth) / 2 with anchor 20, TOP |
     * LEFT; the two labels sit in the bottom corners.
     */
    private void drawWelcomeScreen() {
        this.graphics.setClip(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
        this.graphics.setFont(DeviceScreen.font);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
        this.graphics.setColor(16777215);
        this.graphics.drawString("欢迎使用精武风云", DeviceScreen.screenWidth - DeviceScreen.font.stringWidth("欢迎使用精武风云") >> 1, 30, 20);
        this.graphics.drawString("请连接网络激活游戏!", DeviceScreen.screenWidth - DeviceScreen.font.stringWidth("请连接网络激活游戏!") >> 1, 50, 20);
        this.graphics.drawString("本业务10元。", DeviceScreen.screenWidth - DeviceScreen.font.stringWidth("本业务10元。") >> 1, 70, 20);
        this.graphics.drawString("一次激活终身使用!", DeviceScreen.screenWidth - DeviceScreen.font.stringWidth("一次激活终身使用!") >> 1, 90, 20);
        this.graphics.drawString("确定", 0, DeviceScreen.screenHeight - DeviceScreen.fontHeight, 20);
        this.graphics.drawString("退出", DeviceScreen.screenWidth - DeviceScreen.font.stringWidth("退出"), DeviceScreen.screenHeight - DeviceScreen.fontHeight, 20);
    }

    private void drawConnectingScreen() {
        this.graphics.setClip(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
        this.graphics.setFont(DeviceScreen.font);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
        this.graphics.setColor(16777215);
        this.graphics.drawString("通讯进行中,", DeviceScreen.screenWidth - DeviceScreen.font.stringWidth("通讯进行中,") >> 1, DeviceScreen.screenHeight >> 1, 20);
        String waitText = "请等待";

        // Appends frame % 6 dots, so the wait text cycles from 0 to 5 dots.
        for(int dot = 0; dot < this.frame % 6; ++dot) {
            waitText = waitText + ".";
        }

        ++this.frame;
        this.graphics.drawString(waitText, DeviceScreen.screenWidth - DeviceScreen.font.stringWidth(waitText) >> 1, (DeviceScreen.screenHeight >> 1) + 22, 20);
        // Once loaded is true the loading flag is cleared and the state moves to 16 directly,
        // keeping the frame counter.
        if (loaded) {
            inLoading = false;
            state = 16;
        }

    }

    /**
     * Runs as state 16's input handler: on key 4144 a saved game writes level entry 1 and switches
     * to the game scene, otherwise the flow returns to the activation screen in state 14.
     */
    private void drawResultScreen() {
        if (DeviceScreen.isKeyPressed(4144)) {
            if (hasSavedGame) {
                write(GameScene.getLevelEntry(1));
                this.device.switchScreen(this.device.activeScreen, this.device.gameScene, true);
            } else {
                state = 14;
            }
        }

    }

    private void drawExitHint() {
        this.graphics.setClip(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
        this.graphics.setFont(DeviceScreen.font);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
        this.graphics.setColor(16777215);
        // Splits messageText into equal character counts, one chunk per screen width of text plus
        // one; for example, 30 characters 500 pixels wide on a 240-pixel screen give 3 lines of 10
        // characters, and the last line takes any remainder.
        int lineCount = this.graphics.getFont().stringWidth(messageText) / DeviceScreen.screenWidth + 1;

        for(int line = 0; line < lineCount; ++line) {
            int end = line == lineCount - 1 ? messageText.length() : (line + 1) * (messageText.length() / lineCount);
            String part = messageText.substring(line * (messageText.length() / lineCount), end);
            // The y offset ((lineCount >> 1) - lineCount + line) puts 3 lines at -2, -1 and 0 font
            // heights from the screen middle.
            this.graphics.drawString(part, DeviceScreen.screenWidth - DeviceScreen.font.stringWidth(part) >> 1, (DeviceScreen.screenHeight >> 1) + ((lineCount >> 1) - lineCount + line) * DeviceScreen.fontHeight, 20);
        }

        this.graphics.drawString("继续", 0, DeviceScreen.screenHeight - DeviceScreen.fontHeight, 20);
    }

    /**
     * Returns the text after start up to end, or to the end of text when end is not found, and an
     * empty string when start is missing. The search for end begins one character past the value,
     * so "a=5;b" with "a=" and ";" yields "5".
     */
    private static String extractBetween(String text, String start, String end) {
        int index = text.indexOf(start);
        if (index == -1) {
            return "";
        } else {
            index += start.length();
            int endIndex = text.indexOf(end, index + 1);
            if (endIndex == -1) {
                endIndex = text.length();
            }

            return text.substring(index, endIndex);
        }
    }

    /**
     * Opens the store without creating it, so a missing store raises RecordStoreException and
     * leaves firstRun true; otherwise the first boolean of record 1 is read.
     */
    public static void loadFirstRun() {
        RecordStore store = null;

        byte[] record;
        try {
            store = RecordStore.openRecordStore("ChenZhen", false);
            record = store.getRecord(1);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            firstRun = true;
            return;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream dataStream = new DataInputStream(byteStream);

        try {
            boolean value = dataStream.readBoolean();
            firstRun = value;
            dataStream.close();
            byteStream.close();
        } catch (IOException e) {
        }

    }

    /**
     * Always stores false, marking that the first run has happened; errors at each step are
     * ignored.
     */
    public static void saveFirstRun() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            dataStream.writeBoolean(false);
            dataStream.close();
            byteStream.close();
        } catch (IOException e) {
        }

        byte[] data = byteStream.toByteArray();

        try {
            // Deleting the store first makes the new record the only one in a fresh store, where
            // RMS numbers it 1, the id loadFirstRun reads.
            RecordStore.deleteRecordStore("ChenZhen");
        } catch (RecordStoreException e) {
        }

        try {
            RecordStore store = RecordStore.openRecordStore("ChenZhen", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }

    }

    /**
     * Delegates to extractBetween, giving other classes access to the private helper.
     */
    static String extractValue(String text, String start, String end) {
        return extractBetween(text, start, end);
    }

}
