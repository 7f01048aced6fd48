package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The stage screen: runs the scene each frame, draws the HUD and the timed prompts, opens the
 * pause menu, and ends stages. It also keeps the progress and the upgrade tables.
 */
public class GameScene extends BaseScreen {
    public static int levelCount;
    /**
     * Index 0 is the text colour, 1 the shadow.
     */
    public static int[] textColors = {0xffffff, 0x43262e};
    public static int[] lineColors = {0x151515, 0xe0b040};
    public static boolean frozen;
    public static boolean inputLocked;
    public static boolean slowMode;
    public static int timeLimit;
    public static int elapsedTime;
    public static int stageScore;
    public static int stageTicks;
    public static int comboDisplayTicks;
    // The last stage cleared, -1 for none.
    public static int level = -1;
    public static boolean hardUnlocked;
    // First stage of each chapter that stage select offers, in its item order.
    public static int[] zoneStarts = {0, 6, 9, 12, 15, 18, 24, 27};
    // Bytes of the progress entry before the hero's stats.
    public static final int PROGRESS_SIZE = 183;
    static final int FRAME_MS = 70;
    static int blinkTicks;
    private static int runMode;
    private static boolean newStage;
    private static boolean stageOpen;
    private static boolean paused;
    // 1 cleared, 2 the hero fell or died; handled on the next tick.
    private static int stageEnd;
    private static int qteTicks;
    private static int qtePresses;
    private static int qteResult;
    private static int grabTicks;
    private static int grabResult;
    private static int grabX;
    private static int grabY;
    private static int shakeTicks;
    private static int shakeAmount;
    private static int hintTicks;
    private static boolean helpShown;
    /**
     * Indexed by style 0..5. styleDamage(2, 3) = 6 + 2 * 3 = 12.
     */
    private static final int[] STYLE_DAMAGE = {0, 4, 6, 2, 8, 10};

    public int arrowW;
    public int arrowH;
    public boolean resumePending;
    private int resultTicks;
    private boolean gameOver;
    private int affordable;
    private int effectText = -1;
    private int effectTicks;
    private int[] popupX = new int[4];
    private int[] popupY = new int[4];
    private int[] popupText = new int[4];
    private int[] popupTicks = new int[4];
    private int auraX;
    private int auraY;
    private int auraTicks;
    private int[] requiredIds = {1, 73, 0};

    public GameScene(DeviceScreen device) {
        this.device = device;
        this.imageLoader = device.imageLoader;
    }

    // Upgrade tables; l is the level of the upgrade the hero's code passes.

    public int hpBonus(int l) {
        // Linear tables; hpBonus(4) = 100.
        return 25 * l;
    }

    public int energyBonus(int l) {
        return 10 * l;
    }

    public int luckBonus(int l) {
        return 5 * l;
    }

    public int defenseBonus(int l) {
        return 2 * l;
    }

    public int damageBonus(int l) {
        return 2 * l;
    }

    public int critBonus(int l) {
        return 5 * l;
    }

    public int grabBonus(int l) {
        return 10 * l;
    }

    public int grabPenalty(int l) {
        return 10 * l;
    }

    public int styleDamage(int style, int l) {
        return STYLE_DAMAGE[style] + 2 * l;
    }

    // Progress.

    public static void newGame() {
        level = -1;
        Fighter.resetStats();
        newStage = true;
        // With level at -1, entry 0 saves max(-1, -1) = -1, meaning nothing cleared.
        write(getLevelEntry(0));
    }

    public static void setState(int mode) {
        runMode = mode;
    }

    public static void vibrateOnSelect() {
        DeviceScreen.vibrate(20, false, false);
    }

    public static int zoneOf(int stage) {
        // zoneStarts must stay ascending. Stage 10 gives zone 2 (start 9), and a negative stage
        // gives -1.
        int zone = -1;
        for (int i = 0; i < zoneStarts.length; ++i) {
            if (zoneStarts[i] <= stage) {
                zone = i;
            }
        }
        return zone;
    }

    public static int firstLevelOf(int zone) {
        return zoneStarts[zone];
    }

    /**
     * The progress as it stands once stage is reached: the last stage cleared, difficulty, the
     * hard unlock, the records, then the hero's stats.
     */
    public static byte[] getLevelEntry(int stage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Reaching stage means stage - 1 is cleared. max keeps a farther save: level 5 with
            // stage 3 writes 5.
            out.writeInt(Math.max(level, stage - 1));
            out.writeInt(difficulty);
            out.writeBoolean(hardUnlocked);
            // The fields up to here take 4 + 4 + 1 + 120 + 30 + 24 = 183 bytes, which must equal
            // PROGRESS_SIZE and match readProgress field for field.
            for (int i = 0; i < 30; ++i) {
                out.writeInt(bestScores[i]);
            }
            for (int i = 0; i < 30; ++i) {
                out.writeByte(bestStages[i]);
            }
            for (int i = 0; i < 6; ++i) {
                out.writeInt(bestComboAndScore[i]);
            }
        } catch (IOException e) {
        }
        // The stats follow the 183 progress bytes, and activate(3) skips to them.
        Fighter.saveStats(out);
        return bytes.toByteArray();
    }

    public static void readProgress(DataInputStream in) throws IOException {
        level = in.readInt();
        difficulty = in.readInt();
        hardUnlocked = in.readBoolean();
        for (int i = 0; i < 30; ++i) {
            bestScores[i] = in.readInt();
        }
        for (int i = 0; i < 30; ++i) {
            // readByte is signed, so only values 0..127 survive the round trip.
            bestStages[i] = in.readByte();
        }
        for (int i = 0; i < 6; ++i) {
            bestComboAndScore[i] = in.readInt();
        }
    }

    // Stage flow.

    public static boolean isNewStage() {
        return newStage;
    }

    public static void resetStage() {
        newStage = false;
        elapsedTime = 0;
    }

    public static void endStage(int how) {
        stageEnd = how;
    }

    public static boolean isStageOpen() {
        return stageOpen;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setFocus(int col, int row) {
        TileMap.viewX = col * TileMap.tileWidth;
        TileMap.viewY = row * TileMap.tileHeight;
    }

    /**
     * Loads stage n through the loading screen. Without activation only stage 0 is open: a later
     * one leads to the activation screen, which loads the stage once activation succeeds.
     */
    public void startLevel(int n) {
        newStage = true;
        this.device.sceneManager.enterState(n);
        // enterState runs first, so the stage is already chosen when activation ends.
        if (n > 0 && GameScreen.firstRun) {
            this.device.menu.setState((byte) 14);
            this.device.switchScreen(this.device.activeScreen, this.device.menu, false);
        } else {
            this.device.switchScreen(this.device.activeScreen, this, true);
        }
    }

    public void restart() {
        this.startLevel(SceneManager.getCurrentState());
    }

    public void stop() {
        paused = false;
        setSoftKeys(-1, 3);
        SoundPlayer.resumeInterrupted();
    }

    private void openPause() {
        paused = true;
        this.device.pageMenu.open(1, centerY, 4, true, true);
    }

    /**
     * The stage fields are static and outlive a stage, so each one is reset on entry.
     */
    public void enter() {
        stageOpen = true;
        stageEnd = 0;
        paused = false;
        inputLocked = false;
        helpShown = false;
        hintTicks = 0;
        this.hideQte();
        this.hideGrabPrompt();
        this.resumePending = false;
        this.gameOver = false;
        this.resultTicks = 0;
        this.effectTicks = 0;
        this.auraTicks = 0;
        this.device.tileMap.listener = this;
        // The actors the view starts on come into play first, so an event actor among them can
        // start its cutscene.
        this.device.sceneManager.activateScene();
        this.device.sceneManager.handleSpecialSprite();
        this.updateAffordableSkills();
        setSoftKeys(-1, 3);
        SoundPlayer.queue(0, -1);
    }

    public void unload() {
        stageOpen = false;
        paused = false;
        this.device.tileMap.listener = null;
        hideQte();
    }

    public void onPause() {
        // Coming back from a pause during play shows the pause menu. An ended stage is left alone.
        if (stageOpen && !paused && stageEnd == 0 && !this.gameOver) {
            this.openPause();
        }
    }

    public void pollInput() {
        if (this.resumePending) {
            // Help opened from the pause menu runs the menu screen; its way back to the title
            // returns here instead.
            this.device.menu.pollInput();
            if (GameScreen.state == 0) {
                this.resumePending = false;
                this.openPause();
            }
        } else if (this.gameOver) {
            // Matches finishStage, which labels the soft keys at tick 21. Presses before that are
            // ignored.
            if (this.resultTicks > 20) {
                // 32 is the left soft key, 64 the right one.
                if (DeviceScreen.isKeyPressed(32)) {
                    this.restart();
                } else if (DeviceScreen.isKeyPressed(64)) {
                    this.device.switchScreen(this, this.device.menu, false);
                }
            }
        } else if (!paused && stageEnd == 0 && DeviceScreen.isKeyPressed(64)) {
            this.openPause();
        }
    }

    public void onTick() {
        // These counters run before the pause check, so effects fade even under the pause menu.
        if (blinkTicks > 0) {
            --blinkTicks;
        }
        if (hintTicks > 0) {
            --hintTicks;
        }
        if (this.effectTicks > 0) {
            --this.effectTicks;
        }
        if (this.auraTicks > 0) {
            --this.auraTicks;
        }
        for (int i = 0; i < 4; ++i) {
            if (this.popupTicks[i] > 0) {
                --this.popupTicks[i];
                --this.popupY[i];
            }
        }
        if (shakeTicks > 0) {
            --shakeTicks;
        }
        // The scene holds still while paused, while help is open, and after unload.
        if (paused || this.resumePending || !stageOpen) {
            return;
        }
        // Once a result is showing, the scene stops advancing.
        if (this.gameOver || this.resultTicks > 0) {
            this.finishStage();
            return;
        }
        this.device.sceneManager.activateScene();
        this.updatePrompts();
        ++comboDisplayTicks;
        // Milliseconds, at 70 per frame.
        elapsedTime += FRAME_MS;
        // A fall that leaves the hero alive costs 300 and play goes on.
        if (stageEnd == 2) {
            stageEnd = 0;
            Fighter hero = SceneManager.hero;
            if (hero.isAlive()) {
                hero.recoverFromFall(300);
            } else {
                this.gameOver = true;
                inputLocked = true;
                setSoftKeys(-1, -1);
            }
        } else if (stageEnd == 1) {
            this.clearStage();
        }
    }

    /**
     * Adds the stage result to the score, keeps the records and the progress, and shows the
     * result before the next stage.
     */
    private void clearStage() {
        Fighter hero = SceneManager.hero;
        int stage = SceneManager.getCurrentState();
        inputLocked = true;
        setSoftKeys(-1, -1);
        stageScore = hero.getStageResult();
        hero.addScore(stageScore);
        // Three stages share a row: difficulty 1, stage 7 gives row 12. Ten rows per difficulty
        // cover stages 0..29.
        int row = difficulty * 10 + stage / 3;
        if (stageScore > bestScores[row]) {
            bestScores[row] = stageScore;
        }
        bestStages[row] = (byte) Math.max(bestStages[row], stage + 1);
        // Even slots hold the best combo, odd slots the best total score, one pair per difficulty.
        bestComboAndScore[difficulty * 2] = Math.max(bestComboAndScore[difficulty * 2], hero.maxCombo);
        bestComboAndScore[difficulty * 2 + 1] = Math.max(bestComboAndScore[difficulty * 2 + 1], Fighter.score);
        level = Math.max(level, stage);
        if (stage == levelCount - 1) {
            hardUnlocked = true;
        }
        // Saved before the result shows, so the level field becomes max(level, stage) even if the
        // player quits now.
        write(getLevelEntry(stage + 1));
        // A non-zero resultTicks sends onTick to finishStage from the next frame.
        this.resultTicks = 1;
    }

    private void finishStage() {
        ++this.resultTicks;
        if (this.gameOver && this.resultTicks == 21) {
            // From here on the soft keys restart the stage or leave it.
            setSoftKeys(10, 11);
        }
        // 40 frames of about 70 ms show the result for about 2.8 s.
        if (!this.gameOver && this.resultTicks > 40) {
            int stage = SceneManager.getCurrentState();
            this.resultTicks = 0;
            stageEnd = 0;
            // After the last stage the game goes back to the menu.
            if (stage + 1 < levelCount) {
                this.startLevel(stage + 1);
            } else {
                this.device.switchScreen(this, this.device.menu, false);
            }
        }
    }

    // Timed prompts: press 5 or fire enough times before the bar runs out.

    public static void startQte() {
        // 45 frames, about 3.15 s at 70 ms a frame.
        qteTicks = 45;
        qtePresses = 0;
        qteResult = 0;
    }

    public static boolean qteSuccess() {
        // Each result is reported once: reading it clears it.
        if (qteResult == 1) {
            qteResult = 0;
            return true;
        }
        return false;
    }

    public static boolean qteFailed() {
        if (qteResult == 2) {
            qteResult = 0;
            return true;
        }
        return false;
    }

    public static void hideQte() {
        qteTicks = 0;
        qteResult = 0;
    }

    public static void showGrabPrompt(int x, int y) {
        grabX = x;
        grabY = y;
        grabTicks = 30;
        grabResult = 0;
    }

    public static boolean grabQteSuccess() {
        return grabResult == 1;
    }

    public static boolean grabQteFailed() {
        if (grabResult == 2) {
            grabResult = 0;
            return true;
        }
        return false;
    }

    public static void hideGrabPrompt() {
        grabTicks = 0;
        grabResult = 0;
    }

    private void updatePrompts() {
        // 4112 is digit 5 (4096) or fire (16).
        boolean press = DeviceScreen.isKeyPressed(4112);
        if (qteTicks > 0) {
            // A press that is not the fourth skips the countdown for that frame. Only frames
            // without a press run the bar down.
            if (press && ++qtePresses >= 4) {
                qteTicks = 0;
                qteResult = 1;
            } else if (--qteTicks == 0) {
                qteResult = 2;
            }
        }
        if (grabTicks > 0) {
            // A press in time grabs once the hero touches the victim; the window closes as a
            // failure either way.
            if (press && grabResult == 0) {
                grabResult = 1;
                grabTicks = 30;
            } else if (--grabTicks == 0) {
                grabResult = 2;
            }
        }
    }

    // Effects the hero's code asks for.

    public static void startBlink() {
        blinkTicks = 20;
    }

    public static void showHelp() {
        helpShown = true;
    }

    public static void hideHelp() {
        helpShown = false;
    }

    public static void showIdleHint() {
        hintTicks = 60;
    }

    public static boolean isShootBlocked() {
        return inputLocked;
    }

    public static void clearShield() {
        SceneManager.hero.shieldHits = 0;
    }

    public static void resetShake() {
        shakeTicks = 0;
    }

    public static void shake(int amount, int ticks) {
        shakeAmount = amount;
        shakeTicks = ticks;
    }

    public void showAura(int type, int x, int y, boolean blink) {
        this.auraX = x - TileMap.viewX;
        this.auraY = y - TileMap.viewY;
        this.auraTicks = 10;
        if (blink) {
            // The blink lasts as long as the hero stays invulnerable.
            blinkTicks = Fighter.invulnerableTicks;
        }
    }

    public void showPopup(int type, int x, int y) {
        // Takes the slot with the fewest ticks left. A free slot has 0, and ties go to the lowest
        // index.
        int slot = 0;
        for (int i = 1; i < 4; ++i) {
            if (this.popupTicks[i] < this.popupTicks[slot]) {
                slot = i;
            }
        }
        this.popupX[slot] = x - TileMap.viewX;
        this.popupY[slot] = y - TileMap.viewY;
        this.popupText[slot] = type == 2 ? 34 : 44;
        this.popupTicks[slot] = 20;
    }

    /**
     * Keeps the effects held in screen coordinates on their spot in the world as the view
     * scrolls by dx.
     */
    public void onScroll(int dx) {
        for (int i = 0; i < 4; ++i) {
            this.popupX[i] -= dx;
        }
        this.auraX -= dx;
    }

    public void updateAffordableSkills() {
        Fighter hero = SceneManager.hero;
        this.affordable = 0;
        for (int i = 0; i < 4; ++i) {
            if (hero.energy >= Fighter.SKILL_COSTS[i]) {
                // Bit i marks skill i as affordable. drawHud shows it on keys 1, 3, 7 and 9.
                this.affordable |= 1 << i;
            }
        }
    }

    private void showEffect(int text) {
        this.effectText = text;
        this.effectTicks = 15;
    }

    public void showBurstText() {
        this.showEffect(47);
    }

    public void showSuperText() {
        this.showEffect(48);
        startQte();
    }

    public void showCritText() {
        this.showEffect(49);
    }

    public void showFinisherText() {
        this.showEffect(50);
        startQte();
    }

    // Drawing.

    public void resetView() {
        TileMap.setViewSize(screenWidth, screenHeight);
        shakeTicks = 0;
        this.arrowW = this.imageLoader.getImageWidth(73);
        this.arrowH = this.imageLoader.getImageHeight(73);
    }

    public void render() {
        if (this.resumePending) {
            this.device.menu.render();
            return;
        }
        Graphics g = graphics;
        // The shake flips direction every frame. The translate is undone before the HUD, so only
        // the world shakes.
        int dx = shakeTicks > 0 ? (shakeTicks % 2 == 0 ? shakeAmount : -shakeAmount) : 0;
        g.translate(dx, 0);
        this.device.tileMap.draw(g);
        this.device.sceneManager.render(g);
        g.translate(-dx, 0);
        if (this.auraTicks > 0) {
            resetClip(g);
            g.setColor(0x80e0ff);
            // The ring grows as auraTicks runs down: radius 10 at 10 ticks, 28 at 1. It is centred
            // 30 px above the point.
            int r = 30 - this.auraTicks * 2;
            g.drawArc(this.auraX - r, this.auraY - 30 - r, r << 1, r << 1, 0, 360);
        }
        this.drawHud(g);
        this.device.pageMenu.paint(g);
    }

    private void drawHud(Graphics g) {
        Fighter hero = SceneManager.hero;
        int white = textColors[0];
        int shadow = textColors[1];
        drawBar(g, hero.hp, hero.maxHp, 4, 4, 90, 7, true);
        drawBar(g, hero.energy, hero.maxEnergy, 4, 13, 90, 5, true);
        String[] keys = {"1", "3", "7", "9"};
        for (int i = 0; i < 4; ++i) {
            // Anchor 20 is TOP | LEFT, 24 TOP | RIGHT, 33 BOTTOM | HCENTER and 17 TOP | HCENTER.
            drawShadowText(keys[i], g, 100 + i * 12, 2, (this.affordable & 1 << i) != 0 ? 0xffff00 : 0x606060, shadow, 20);
        }
        drawShadowText(String.valueOf(Fighter.displayedScore), g, screenWidth - 4, 2, white, shadow, 24);
        if (hero.combo > 1 && comboDisplayTicks < 60) {
            drawShadowText(hero.combo + this.device.getText(31), g, screenWidth - 4, 4 + DeviceScreen.fontHeight, 0xffcc00, shadow, 24);
        }
        int bottom = screenHeight - footerHeight - 4;
        if (hintTicks > 0) {
            drawShadowText(this.device.getText(25), g, centerX, bottom, white, shadow, 33);
        } else if (helpShown) {
            drawShadowText(this.device.getText(24), g, centerX, bottom, 0xff8080, shadow, 33);
        }
        if (grabTicks > 0) {
            int x = grabX - TileMap.viewX;
            int y = grabY - TileMap.viewY;
            drawShadowText(this.device.getText(19), g, x, y, 0xffff00, shadow, 33);
            drawBar(g, grabTicks, 30, x - 20, y, 40, 4, true);
        }
        if (qteTicks > 0) {
            drawShadowText(this.device.getText(23), g, centerX, centerY - 20, 0xffff00, shadow, 33);
            drawBar(g, qteTicks, 45, centerX - 40, centerY - 16, 80, 5, true);
        }
        for (int i = 0; i < 4; ++i) {
            if (this.popupTicks[i] > 0) {
                drawShadowText(this.device.getText(this.popupText[i]), g, this.popupX[i], this.popupY[i], 0xffff80, shadow, 33);
            }
        }
        if (this.effectTicks > 0) {
            // The crit text slides in from the right: 120 px at 15 ticks, down to 8 px at the last
            // one.
            int x = centerX + (this.effectText == 49 ? this.effectTicks * 8 : 0);
            drawShadowText(this.device.getText(this.effectText), g, x, centerY - 50, 0xff6020, 0xffffff, 17);
        }
        if (this.gameOver) {
            drawShadowText(this.device.getText(9), g, centerX, centerY, 0xff4040, shadow, 17);
        } else if (this.resultTicks > 0) {
            drawShadowText(this.device.getText(14), g, centerX, centerY - 20, 0xffff00, shadow, 17);
            drawShadowText(this.device.getText(15) + stageScore, g, centerX, centerY + 4, white, shadow, 17);
        }
    }

    /**
     * Dims the stage under the pause menu with every other line in black.
     */
    public void drawOverlay() {
        Graphics g = graphics;
        resetClip(g);
        g.setColor(0);
        for (int y = 0; y < screenHeight; y += 2) {
            g.drawLine(0, y, screenWidth, y);
        }
    }

    public void drawFrame(Graphics g, int x, int y, int w, int h, boolean filled) {
        resetClip(g);
        if (filled) {
            g.setColor(lineColors[0]);
            g.fillRect(x, y, w, h);
        }
        g.setColor(lineColors[1]);
        g.drawRect(x, y, w, h);
        // The inner border sits 2 px inside the outer one.
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        this.imageLoader.drawIcon(0, x, y, 20, g);
    }

    private void drawArrow(Graphics g, int x, int y, int transform) {
        // Image 73 is transformed by the MIDP value given: 2 mirrors it, 6 is TRANS_ROT270 and 5
        // is TRANS_ROT90.
        this.imageLoader.drawRegionFlags(x, y, this.arrowW, this.arrowH, 0, 0, 73, g, transform);
    }

    public void drawLeftArrow(Graphics g, int x, int y) {
        this.drawArrow(g, x, y, 2);
    }

    public void drawRightArrow(Graphics g, int x, int y) {
        this.drawArrow(g, x, y, 0);
    }

    public void drawUpArrow(Graphics g, int x, int y) {
        // The up and down arrows are centred on x. The up arrow ends at y; the down arrow starts
        // at y.
        this.drawArrow(g, x - (this.arrowW >> 1), y - this.arrowH, 6);
    }

    public void drawDownArrow(Graphics g, int x, int y) {
        this.drawArrow(g, x - (this.arrowW >> 1), y, 5);
    }

    public int[] getRequiredIds() {
        return this.requiredIds;
    }
}
