package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class DeviceScreen extends GameCanvas implements Runnable {
    public static Font font;
    public static int fontHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static GameMIDlet midlet;
    private static Random random = new Random();
    private static boolean exited;

    // One bit per key: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft key, 64 right soft
    // key, and 128 << n for the digit key n. Every mask the screens test ORs a direction or fire
    // with its digit key, so either one works.
    private static int keysDown;
    private static int keysHit;
    private static int commands;
    private static boolean anyKeyHit;
    private static int pressed;
    private static int held;
    private static boolean anyKey;
    private static int tapKeys;
    private static long tapTime;
    private static int doubleTaps;
    private static int lastDoubleTap;
    private static boolean pointerHit;
    private static boolean pointerDown;
    private static int tapX;
    private static int tapY;

    public ImageLoader imageLoader;
    public TileMap tileMap;
    public SceneManager sceneManager;
    public PageMenu pageMenu;
    public GameScene gameScene;
    public GameScreen menu;
    public PageLoader pageLoader;
    public BaseScreen activeScreen;
    public BaseScreen introScreen;
    private String[] texts;
    private boolean footerShown;
    private int frameTime;
    private Thread thread;

    public DeviceScreen(GameMIDlet midlet) {
        // false keeps key events going to keyPressed and keyReleased.
        super(false);
        DeviceScreen.midlet = midlet;
        // Full screen is set before the size is read, so the size covers the whole display.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        centerX = screenWidth >> 1;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        BaseScreen.graphics = this.getGraphics();
        BaseScreen.screenWidth = screenWidth;
        BaseScreen.screenHeight = screenHeight;
        BaseScreen.centerX = centerX;
        BaseScreen.centerY = screenHeight >> 1;
        BaseScreen.footerHeight = fontHeight + 6;
        ScreenDraw.updateScreenSize();
        this.loadTexts();
        this.imageLoader = new ImageLoader();
        this.tileMap = new TileMap(this);
        this.sceneManager = new SceneManager(this);
        this.sceneManager.initSprites();
        this.pageMenu = new PageMenu(this);
        this.pageMenu.updateMetrics();
        this.gameScene = new GameScene(this);
        this.menu = new GameScreen(this);
        this.pageLoader = new PageLoader(this);
        this.introScreen = new IntroPage(this);
        this.pageLoader.switchPage(null, this.introScreen, false);
    }

    public void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * run checks this field each frame, so nulling it ends the loop after the current frame.
     */
    public void stop() {
        this.thread = null;
    }

    /**
     * One frame: latch the keys, let the screen and then an open menu read them, advance, draw,
     * show the frame and start any queued tune.
     */
    public void run() {
        Graphics g = BaseScreen.graphics;
        while (this.thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            latchInput();
            BaseScreen screen = this.activeScreen;
            screen.pollInput();
            if (this.pageMenu.isActive()) {
                this.pageMenu.handleKey();
            }
            screen.onTick();
            screen.render();
            ScreenDraw.drawFadeTiles(g);
            // The loading page gets no footer.
            if (this.footerShown && this.activeScreen != this.pageLoader) {
                this.drawFooter(g);
            }
            this.flushGraphics();
            SoundPlayer.flushQueue();
            long spent = System.currentTimeMillis() - start;
            // frameTime stays 0 until startPacing, so early frames never sleep. A frame that runs
            // over its time is not made up.
            if (spent < this.frameTime) {
                pause(this.frameTime - spent);
            }
        }
    }

    private void drawFooter(Graphics g) {
        int y = screenHeight - 2;
        if (BaseScreen.leftSoftKey >= 0) {
            // Anchor 36 is BOTTOM | LEFT; 40 is BOTTOM | RIGHT.
            ScreenDraw.drawShadowText(this.getText(BaseScreen.leftSoftKey), g, 2, y, 0xffffff, 0, 36);
        }
        if (BaseScreen.rightSoftKey >= 0) {
            ScreenDraw.drawShadowText(this.getText(BaseScreen.rightSoftKey), g, screenWidth - 2, y, 0xffffff, 0, 40);
        }
    }

    private void loadTexts() {
        // Text id n is line n, counting from 0. "a\nb\n" gives three entries, "a", "b" and "", so
        // a trailing newline adds an empty last id.
        InputStream is = "/text.txt".getClass().getResourceAsStream("/text.txt");
        String all;
        try {
            all = new String(readAll(is), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        int count = 1;
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
            ++count;
        }
        this.texts = new String[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            this.texts[i] = all.substring(start, end);
            start = end + 1;
        }
    }

    public String getText(int id) {
        return this.texts[id];
    }

    public void switchScreen(BaseScreen from, BaseScreen to, boolean withTransition) {
        this.pageLoader.switchPage(from, to, withTransition);
    }

    public void clearScreen() {
        Graphics g = BaseScreen.graphics;
        ScreenDraw.fillScreen(g, 0);
        this.flushGraphics();
    }

    /**
     * Boot frames run unpaced so the intro loads at once; from the intro's fourth frame on, a
     * frame takes 70 ms, the pace the intro and the game are timed in.
     */
    public void startPacing() {
        this.frameTime = GameScene.FRAME_MS;
    }

    public void showFooter() {
        this.footerShown = true;
    }

    private static int keyBit(int keyCode, int action) {
        // Digits are tested before game actions, so a digit that maps to a direction sets only its
        // digit bit. For example KEY_NUM5 gives 128 << 5 = 4096.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 128 << keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            // Each group holds the different codes handsets send for the same soft key.
            case -6:
            case -21:
            case 21:
                return 32;
            case -7:
            case -22:
            case 22:
                return 64;
        }
        switch (action) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    private int actionOf(int keyCode) {
        // getGameAction throws on a code with no action. Such a key then gives 0 unless it is a
        // soft key.
        try {
            return this.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode, this.actionOf(keyCode));
        // Key events come on the UI thread while run reads on its own. Both lock the class, as
        // latchInput does.
        synchronized (DeviceScreen.class) {
            keysDown |= bit;
            keysHit |= bit;
            anyKeyHit = true;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode, this.actionOf(keyCode));
        synchronized (DeviceScreen.class) {
            // Only the held bit is cleared. keysHit stays set, so a tap shorter than a frame is
            // still seen.
            keysDown &= ~bit;
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (DeviceScreen.class) {
            tapX = x;
            tapY = y;
            pointerHit = true;
        }
    }

    /**
     * Takes what arrived since the last frame: a key that went down and up between two frames
     * still counts as pressed and held for one frame, and so does a fireCommand.
     */
    static synchronized void latchInput() {
        pressed = keysHit | commands;
        held = keysDown | pressed;
        anyKey = anyKeyHit;
        pointerDown = pointerHit;
        keysHit = 0;
        commands = 0;
        anyKeyHit = false;
        pointerHit = false;
        // doubleTaps lasts a single frame. lastDoubleTap keeps the latest non-zero set until the
        // next double tap.
        doubleTaps = 0;
        if (pressed != 0) {
            long now = System.currentTimeMillis();
            // The same key pressed in two frames less than 300 ms apart is a double tap: right at
            // 0 ms and again at 250 ms sets bit 2.
            if (now - tapTime < 300) {
                doubleTaps = pressed & tapKeys;
                if (doubleTaps != 0) {
                    lastDoubleTap = doubleTaps;
                }
            }
            tapKeys = pressed;
            tapTime = now;
        }
    }

    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isKeyDown(int mask) {
        return (held & mask) != 0;
    }

    public static boolean isDoubleTap(int mask) {
        return (doubleTaps & mask) != 0;
    }

    public static boolean doubleTapLeft() {
        // 2049 is left (1) or digit 4 (128 << 4 = 2048). It tests the latest double tap, not just
        // this frame's.
        return (lastDoubleTap & 2049) != 0;
    }

    public static boolean anyKeyPressed() {
        return anyKey;
    }

    public static synchronized void fireCommand(int mask) {
        commands |= mask;
    }

    /**
     * Clears only this frame's latched state. Keys still down return at the next latch.
     */
    public static void clearKeys() {
        pressed = 0;
        held = 0;
        anyKey = false;
    }

    public static synchronized void clearPointer() {
        pointerDown = false;
        pointerHit = false;
    }

    public static boolean inputReleased() {
        return !pointerDown && !pointerHit;
    }

    public static boolean isPointerIn(int x, int y, int w, int h) {
        // The rectangle is half-open: x + w and y + h lie outside.
        return pointerDown && tapX >= x && tapX < x + w && tapY >= y && tapY < y + h;
    }

    public static boolean chance(int percent, int range) {
        // True with odds percent in range; chance(30, 100) is true about 30 times in 100.
        return rnd(range) < percent;
    }

    private static int rnd(int n) {
        // >>> 1 makes the value non-negative, so the result is 0..n-1. n must be above 0.
        return (random.nextInt() >>> 1) % n;
    }

    public static int randomInt(int min, int max) {
        // Both ends are included: randomInt(2, 4) gives 2, 3 or 4. max must not be below min.
        return min + rnd(max - min + 1);
    }

    public static void vibrate(int ms, boolean strong, boolean always) {
        Display.getDisplay(midlet).vibrate(ms);
    }

    /**
     * Returns the MIDP transform for a tile's flips: 2 mirrors, 1 flips upside down, 3 does both.
     */
    public static int computeFlip(boolean mirror, boolean flip, boolean rotate) {
        // The rotate bit alone gives TRANS_MIRROR_ROT270 (4). With the others it gives 5
        // (TRANS_ROT90), 6 (TRANS_ROT270) or 7 (TRANS_MIRROR_ROT90).
        return (rotate ? 4 : 0) | (mirror ? 2 : 0) | (flip ? 1 : 0);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void clearCache() {
        System.gc();
    }

    public static void exit() {
        // The flag makes a second call do nothing, so destroyApp and notifyDestroyed run once.
        if (!exited) {
            exited = true;
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    public static void logMessage(String message) {
        System.out.println(message);
    }

    // Readers: every multi-byte value is big-endian.

    public static int readByte(InputStream is) {
        try {
            int b = is.read();
            if (b < 0) {
                throw new RuntimeException("end of data");
            }
            return b;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static int readShort(InputStream is) {
        // Java evaluates the left read first, so the high byte comes first. The result is
        // unsigned.
        return readByte(is) << 8 | readByte(is);
    }

    public static int readInt(InputStream is) {
        // The high half shifted by 16 fills the sign bit, so the result is a signed int.
        return readShort(is) << 16 | readShort(is);
    }

    public static long readLong(InputStream is) {
        // The mask stops a negative low half from sign-extending over the high 32 bits.
        return (long) readInt(is) << 32 | readInt(is) & 0xffffffffL;
    }

    public static void readFully(InputStream is, byte[] buffer, int offset, int length) {
        try {
            // read may return fewer bytes than asked, so the loop keeps reading until length is 0.
            while (length > 0) {
                int n = is.read(buffer, offset, length);
                if (n < 0) {
                    throw new RuntimeException("end of data");
                }
                offset += n;
                length -= n;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream is) {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
                data.write(buffer, 0, n);
            }
            is.close();
            return data.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void skipBytes(InputStream is, int count) {
        // Reads byte by byte, so a stream that ends early throws rather than skipping short.
        while (count-- > 0) {
            readByte(is);
        }
    }

    public static int readByteAt(byte[] data, int offset) {
        // The mask turns a signed byte into 0..255.
        return data[offset] & 0xff;
    }

    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    public static int readSignedShort(byte[] data, int offset) {
        return (short) readShort(data, offset);
    }

    public static int readInt(byte[] data, int offset) {
        return readShort(data, offset) << 16 | readShort(data, offset + 2);
    }
}
