package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroPage extends BaseScreen {
    private int[] imageIds;
    private long startTime;
    private int stage;
    int offsetY;
    String[] resourcePaths;
    Image[] images;
    public static int sequenceRow;
    public static int rowHold = 40;
    int[] columnX;
    int[] rowOffsets;
    int[] shiftOffsets;
    int[] laneOffsets;
    int baseY;
    int[][] sequence;
    private static final int[] stageDelays;
    private int tickCount;

    public IntroPage(DeviceScreen screen) {
        // Returned by getRequiredIds, so the page loader keeps these two image ids resident while
        // this page is shown.
        this.imageIds = new int[]{31, 32};
        this.offsetY = 90;
        this.resourcePaths = new String[]{"/logo0.png", "/logo1.png", "/logo2.png", "/logo3.png", "/logo4.png", "/logo5.png", "/bg.png", "/gameLogo.png", "/logo51.png", "/logo52.png", "/stat.png"};
        this.columnX = new int[]{35, 88, 140};
        this.rowOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        this.shiftOffsets = new int[]{16, 12, 2, -8, -12};
        this.laneOffsets = new int[]{18, 15, -2, 0};
        this.baseY = 72;
        // Each row is one frame of the closing animation: three pairs of (image index, y offset)
        // for the three columns, then a hold value. An image index of -1 leaves that column empty,
        // 5 picks a lane image chosen by its offset, and 3 or 4 draw at the first or last column.
        // The optional eighth entry is never read here.
        this.sequence = new int[][]{{2, this.rowOffsets[6], 0, this.rowOffsets[6], 1, this.rowOffsets[6], 500}, {2, this.rowOffsets[2], 0, this.rowOffsets[2], 1, this.rowOffsets[2], rowHold}, {2, this.rowOffsets[1], 0, this.rowOffsets[1], 1, this.rowOffsets[1], rowHold}, {2, this.rowOffsets[0], 0, this.rowOffsets[0], 1, this.rowOffsets[0], rowHold, 2}, {-1, this.laneOffsets[0], -1, this.laneOffsets[0], -1, this.laneOffsets[0], rowHold}, {-1, this.laneOffsets[0], 5, this.laneOffsets[0], -1, this.laneOffsets[0], rowHold}, {-1, this.laneOffsets[0], 5, this.laneOffsets[1], -1, this.laneOffsets[0], rowHold}, {-1, this.laneOffsets[0], 5, this.laneOffsets[2], -1, this.laneOffsets[0], rowHold}, {-1, this.laneOffsets[0], 5, this.laneOffsets[3], -1, this.laneOffsets[0], rowHold}, {-1, this.laneOffsets[0], 5, this.laneOffsets[0], -1, this.laneOffsets[0], rowHold}, {-1, this.laneOffsets[0], 5, this.laneOffsets[1], 5, this.laneOffsets[0], rowHold, 1}, {-1, this.laneOffsets[0], 5, this.laneOffsets[2], 5, this.laneOffsets[1], rowHold}, {5, this.laneOffsets[0], 5, this.laneOffsets[3], 5, this.laneOffsets[2], rowHold}, {5, this.laneOffsets[1], 5, this.laneOffsets[0], 5, this.laneOffsets[3], rowHold}, {5, this.laneOffsets[2], 5, this.laneOffsets[1], 5, this.laneOffsets[0], rowHold}, {5, this.laneOffsets[3], 5, this.laneOffsets[2], 5, this.laneOffsets[1], rowHold}, {5, this.laneOffsets[0], 5, this.laneOffsets[3], 5, this.laneOffsets[2], rowHold}, {5, this.laneOffsets[1], 5, this.laneOffsets[0], 5, this.laneOffsets[3], rowHold}, {5, this.laneOffsets[2], 2, this.rowOffsets[0], 5, this.laneOffsets[0], rowHold}, {5, this.laneOffsets[3], 2, this.rowOffsets[1], 5, this.laneOffsets[1], rowHold}, {5, this.laneOffsets[0], 2, this.rowOffsets[2], 5, this.laneOffsets[2], rowHold}, {5, this.laneOffsets[1], 2, this.rowOffsets[3], 5, this.laneOffsets[3], rowHold}, {5, this.laneOffsets[2], 2, this.rowOffsets[4], 5, this.laneOffsets[0], rowHold}, {5, this.laneOffsets[3], 2, this.rowOffsets[5], 5, this.laneOffsets[1], rowHold}, {3, this.rowOffsets[0], 2, this.rowOffsets[6], 5, this.laneOffsets[2], rowHold}, {3, this.rowOffsets[1], 2, this.rowOffsets[6], 5, this.laneOffsets[3], rowHold}, {3, this.rowOffsets[2], 2, this.rowOffsets[6], 5, this.laneOffsets[0], rowHold}, {3, this.rowOffsets[3], 2, this.rowOffsets[6], 5, this.laneOffsets[1], rowHold}, {3, this.rowOffsets[4], 2, this.rowOffsets[6], 5, this.laneOffsets[2], rowHold}, {3, this.rowOffsets[5], 2, this.rowOffsets[6], 5, this.laneOffsets[3], rowHold}, {4, this.rowOffsets[0], 2, this.rowOffsets[6], 3, this.rowOffsets[6], rowHold}, {4, this.rowOffsets[1], 2, this.rowOffsets[6], 3, this.rowOffsets[6], rowHold}, {4, this.rowOffsets[2], 2, this.rowOffsets[6], 3, this.rowOffsets[6], rowHold}, {4, this.rowOffsets[6], 2, this.rowOffsets[6], 3, this.rowOffsets[6], 1000}, {4, this.rowOffsets[6], 2, this.rowOffsets[6], 3, this.rowOffsets[6], 1000}, {4, this.rowOffsets[6], 2, this.rowOffsets[6], 3, this.rowOffsets[6], 1000}};
        this.device = screen;
        this.imageLoader = this.device.imageLoader;
    }

    private void step() {
        this.runStage();
    }

    /**
     * Loads every intro image before stage 0 starts, so runStage can index images without null
     * checks.
     */
    public void enter() {
        this.loadImages();
        this.stage = 0;
        this.startTime = System.currentTimeMillis();
    }

    public void begin() {
        layoutGrid();
        this.setBackground(16, this.imageLoader);
        this.device.gameScene.prepare();
        this.device.gameScene.start();
        this.device.sceneManager.playerSprite.reset();
        BaseScreen.activate(1);
        BaseScreen.activate(3);
        BaseScreen.activate(2);
        SoundPlayer.loadSounds();
        this.device.clearScreen();
        this.device.showFooter();
        this.device.switchScreen(this, this.device.menu, false);
    }

    public void pollInput() {
        this.checkSoundKeys();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onHide() {
    }

    /**
     * The first four frames only count up; the fourth starts the device's frame pacing, and
     * the stage machine runs only from the fifth frame on.
     */
    public void render() {
        if (this.tickCount < 4) {
            ++this.tickCount;
            if (this.tickCount == 4) {
                this.device.startPacing();
            }
        } else {
            this.step();
        }

    }

    public void onTick() {
    }

    public int[] getRequiredIds() {
        return this.imageIds;
    }

    private void loadImages() {
        this.images = new Image[this.resourcePaths.length];

        for(int i = 0; i < this.resourcePaths.length; ++i) {
            // Slot order must follow resourcePaths: runStage uses slots 2 and 7, drawFrame uses 6,
            // 8 and 9, and lane frames index directly by image number.
            this.images[i] = ImageLoader.createImage(this.resourcePaths[i]);
        }

    }

    // Stage 24 waits for the player to choose whether music is on.
    private void checkSoundKeys() {
        // Key 32 turns sound on and key 64 turns it off; both move to stage 25, which starts the
        // animation. Other keys leave the prompt up.
        if (this.stage == 24) {
            if (DeviceScreen.isKeyPressed(32)) {
                SoundPlayer.setSoundPending(true);
                SoundPlayer.setSoundOn(true);
                ++this.stage;
            } else if (DeviceScreen.isKeyPressed(64)) {
                SoundPlayer.setSoundPending(false);
                SoundPlayer.setSoundOn(false);
                ++this.stage;
            }
        }

    }

    /**
     * Stages 0 to 23 each last one frame and show the logo screen. Stage 24 waits on
     * checkSoundKeys. From 25 on, each frame draws one row of sequence and then moves sequenceRow
     * forward.
     */
    private void runStage() {
        if (this.stage < 25) {
            this.graphics.setClip(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
            // A shift right by one halves the gap, which centres the image horizontally; with the
            // anchor 20 (TOP|LEFT) the logo sits 10 pixels above mid-height.
            this.graphics.drawImage(this.images[7], DeviceScreen.screenWidth - this.images[7].getWidth() >> 1, DeviceScreen.screenHeight / 2 - this.images[7].getHeight() - 10, 20);
            this.graphics.drawImage(this.images[2], DeviceScreen.screenWidth - this.images[2].getWidth() >> 1, DeviceScreen.screenHeight / 2, 20);
            if (this.stage == 24) {
                this.graphics.setFont(DeviceScreen.font);
                this.graphics.setColor(16777215);
                // The prompt goes two font heights plus 15 pixels above the bottom, so it stays
                // clear of the button row drawn by drawButtons.
                int textY = this.screenHeight - 2 * DeviceScreen.fontHeight - 15;
                this.graphics.drawString("是否开启音乐", this.screenWidth - DeviceScreen.font.stringWidth("是否开启音乐") >> 1, textY, 20);
                textY += DeviceScreen.fontHeight + 5;
                // These four one-pixel lines, each a different colour, form a divider just under
                // the prompt text.
                this.graphics.setColor(12176845);
                this.graphics.drawLine(0, textY, this.screenWidth, textY);
                this.graphics.setColor(362688);
                this.graphics.drawLine(0, textY + 1, this.screenWidth, textY + 1);
                this.graphics.setColor(1130591);
                this.graphics.drawLine(0, textY + 2, this.screenWidth, textY + 2);
                this.graphics.setColor(729651);
                this.graphics.drawLine(0, textY + 3, this.screenWidth, textY + 3);
                this.drawButtons("是", "否");
            } else {
                ++this.stage;
            }
        } else {
            this.drawFrame(this.graphics);
            // sequenceRow is static, so it is not reset when this page is entered again; once it
            // reaches the end of sequence, begin() hands control to the game.
            ++sequenceRow;
            if (sequenceRow >= this.sequence.length) {
                this.begin();
                return;
            }
        }

    }

    /**
     * The background is centred, and every column position is relative to its top-left corner;
     * anchor 3 (HCENTER|VCENTER) centres each sprite on column x and y offset + 100.
     */
    public void drawFrame(Graphics g) {
        int left = DeviceScreen.screenWidth - this.images[6].getWidth() >> 1;
        int top = DeviceScreen.screenHeight - this.images[6].getHeight() >> 1;
        g.setClip(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, DeviceScreen.screenWidth, DeviceScreen.screenHeight);
        g.drawImage(this.images[6], left, top, 20);

        for(int col = 0; col < 3; ++col) {
            if (this.sequence[sequenceRow][col * 2] != -1) {
                int x = this.columnX[col];
                // Types 3 and 4 pin the sprite to the left or right column whatever column slot
                // the row gives it.
                if (this.sequence[sequenceRow][col * 2] == 3) {
                    x = this.columnX[0];
                } else if (this.sequence[sequenceRow][col * 2] == 4) {
                    x = this.columnX[2];
                }

                // For lane images the offset chooses what to draw instead of a y shift:
                // laneOffsets[0] and [2] draw fixed images 8 and 9, [1] draws image 5 at y 100,
                // and [3] draws nothing.
                if (this.sequence[sequenceRow][col * 2] == 5) {
                    // Columns 1 and 2 shift one pixel left for the top-anchored lane images only.
                    int[] xAdjust = new int[]{0, -1, -1};
                    if (this.sequence[sequenceRow][col * 2 + 1] == this.laneOffsets[0]) {
                        g.drawImage(this.images[8], left + x + xAdjust[col], top + 73, 1 | 16);
                    } else if (this.sequence[sequenceRow][col * 2 + 1] == this.laneOffsets[1]) {
                        g.drawImage(this.images[this.sequence[sequenceRow][col * 2]], left + x, top + 100, 3);
                    } else if (this.sequence[sequenceRow][col * 2 + 1] == this.laneOffsets[2]) {
                        g.drawImage(this.images[9], left + x + xAdjust[col], top + 72, 1 | 16);
                    }
                } else {
                    g.drawImage(this.images[this.sequence[sequenceRow][col * 2]], left + x, top + this.sequence[sequenceRow][col * 2 + 1] + 100, 3);
                }
            }
        }

    }

    /**
     * Each label gets a square button, fontHeight + 6 on a side, in a bottom corner; a null label
     * leaves its corner empty.
     */
    private void drawButtons(String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            this.graphics.setColor(12176844);
            this.graphics.fillRoundRect(0, this.screenHeight - DeviceScreen.fontHeight - 6, DeviceScreen.fontHeight + 6, DeviceScreen.fontHeight + 6, 2, 2);
            this.graphics.setColor(942992);
            this.graphics.fillRoundRect(1, this.screenHeight - DeviceScreen.fontHeight - 5, DeviceScreen.fontHeight + 4, DeviceScreen.fontHeight + 4, 1, 1);
            this.graphics.setColor(1192779);
            this.graphics.fillRect(2, this.screenHeight - DeviceScreen.fontHeight - 4, DeviceScreen.fontHeight + 2, DeviceScreen.fontHeight + 2);
            this.graphics.setColor(16777215);
            this.graphics.drawString(leftLabel, 3, this.screenHeight - DeviceScreen.fontHeight - 3, 20);
        }

        if (rightLabel != null) {
            this.graphics.setColor(12176844);
            this.graphics.fillRoundRect(this.screenWidth - DeviceScreen.fontHeight - 6, this.screenHeight - DeviceScreen.fontHeight - 6, DeviceScreen.fontHeight + 6, DeviceScreen.fontHeight + 6, 2, 2);
            this.graphics.setColor(942992);
            this.graphics.fillRoundRect(this.screenWidth - DeviceScreen.fontHeight - 5, this.screenHeight - DeviceScreen.fontHeight - 5, DeviceScreen.fontHeight + 4, DeviceScreen.fontHeight + 4, 1, 1);
            this.graphics.setColor(1192779);
            this.graphics.fillRect(this.screenWidth - DeviceScreen.fontHeight - 4, this.screenHeight - DeviceScreen.fontHeight - 4, DeviceScreen.fontHeight + 2, DeviceScreen.fontHeight + 2);
            this.graphics.setColor(16777215);
            this.graphics.drawString(rightLabel, this.screenWidth - DeviceScreen.fontHeight - 3, this.screenHeight - DeviceScreen.fontHeight - 3, 20);
        }

    }

    static {
        stageDelays = new int[]{2000, 2000, 1500, 1500};
    }
}
