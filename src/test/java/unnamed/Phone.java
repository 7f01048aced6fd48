package unnamed;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game running in MicroEmulator with no window, as a phone runs it: the MIDlet's classes
 * come through the emulator's class loader, so the test reaches them by name. Keys are pressed on
 * the game's canvas; links the game requests are recorded, and the phone answers that the game
 * must quit for them when exitOnRequest is set.
 */
class Phone implements EmulatorContext {
    /**
     * Negative codes are soft keys, arrows and fire. Digit keys are passed as characters such as
     * '6', whose codes equal Canvas.KEY_NUM0 to KEY_NUM9.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    /**
     * URLs of every platformRequest, in call order.
     */
    final List<String> requests = new ArrayList<String>();
    boolean exitOnRequest;
    MIDlet midlet;
    Object screen;

    public DisplayComponent getDisplayComponent() {
        return this.displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return this.inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return this.deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return this.fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Resources come from the running MIDlet's class, so they are found through the emulator's
        // class loader.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        this.requests.add(url);
        // In MIDP a true answer means the MIDlet must exit before the request is served.
        return this.exitOnRequest;
    }

    /**
     * One temporary home per JVM. user.home must point there before the emulator first starts,
     * since its store lives under it.
     */
    private static File home;

    /**
     * Starts the game. The record store lives under one folder for the whole test run; unless
     * keepStore is set it starts empty, as on a new phone. Extra arguments go to the emulator.
     */
    static Phone start(boolean keepStore, String... extra) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getAbsolutePath());
        }
        if (!keepStore) {
            // Deleting this folder empties every record store.
            delete(new File(home, ".microemulator"));
        }
        Phone phone = new Phone();
        Common common = new Common(phone);
        // "--rms file" keeps record stores on disk, so a later start with keepStore finds them.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(extra));
        args.add("unnamed.GameMIDlet");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Right after the start the current MIDlet can still be the emulator's own launcher.
        phone.midlet = (MIDlet) phone.until(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.GameMIDlet")
                ? MIDletBridge.getCurrentMIDlet() : null);
        // The game's screen field is set some time after startup.
        phone.screen = phone.until(() -> phone.get(phone.midlet, "screen"));
        return phone;
    }

    /**
     * Answers the music prompt with softKey and waits for the main menu.
     */
    Phone toMainMenu(int softKey) throws Exception {
        Object intro = this.until(() -> this.get(this.screen, "introScreen"));
        // The prompt is answered only once the intro reaches stage 24.
        this.until(() -> (Integer) this.get(intro, "stage") == 24);
        this.press(softKey);
        this.until(() -> this.get(this.screen, "activeScreen") == this.get(this.screen, "pageLoader"));
        this.waitForPage(0);
        return this;
    }

    /**
     * New game from the main menu at difficulty 0, 1 or 2, up to the running stage 0.
     */
    Phone newGame(int difficulty) throws Exception {
        this.choose(29);
        this.waitForPage(4);
        this.choose(27);
        this.waitForPage(7);
        // Difficulty texts are consecutive: 0 gives 35, 2 gives 37.
        this.choose(35 + difficulty);
        this.waitForStage();
        return this;
    }

    /**
     * Waits for the loading screen and then for the stage it loads.
     */
    void waitForLoad() throws Exception {
        // Waiting for the loader first keeps waitForStage from matching the stage that was open
        // before loading.
        this.until(() -> this.get(this.screen, "activeScreen") == this.get(this.screen, "pageLoader"));
        this.waitForStage();
    }

    void waitForStage() throws Exception {
        Object scene = this.get(this.screen, "gameScene");
        this.until(() -> this.get(this.screen, "activeScreen") == scene && (Boolean) this.stat("GameScene", "stageOpen"));
    }

    /**
     * Runs the hero to the exit at the right end of the stage; the enemies that come into view
     * are ended on the way, since the exit opens only once they are gone.
     */
    void clearStage() throws Exception {
        Object scene = this.get(this.screen, "gameScene");
        this.press('6');
        this.press('6');
        this.until(() -> {
            int count = ((Number) this.stat("SceneManager", "activeCount")).intValue();
            Object[] units = (Object[]) this.stat("SceneManager", "sprites");
            // Slot 0, the hero, is skipped. Every mobile unit is marked dead on each poll,
            // including units that come into view later.
            for (int i = 1; i < count; ++i) {
                if ((Boolean) this.call(units[i], "isMobile")) {
                    units[i].getClass().getField("dead").set(units[i], true);
                }
            }
            // An idle hero is sent on again with the same double press.
            if (this.heroInt("state") == 0) {
                this.press('6');
                this.press('6');
            }
            return (Integer) this.get(scene, "resultTicks") > 0;
        });
    }

    Object hero() throws Exception {
        return this.stat("SceneManager", "hero");
    }

    int heroInt(String field) throws Exception {
        return ((Number) this.get(this.hero(), field)).intValue();
    }

    void hold(int keyCode) throws Exception {
        // Without settle, the key stays down over the following frames until release.
        this.call(this.screen, "keyPressed", keyCode);
    }

    void release(int keyCode) throws Exception {
        this.call(this.screen, "keyReleased", keyCode);
    }

    Object menu() throws Exception {
        return this.get(this.screen, "pageMenu");
    }

    int state() throws Exception {
        return (Integer) this.stat("GameScreen", "state");
    }

    int cursor() throws Exception {
        return (Integer) this.call(this.menu(), "getCursor");
    }

    void waitForPage(int page) throws Exception {
        this.until(() -> (Integer) this.get(this.menu(), "page") == page
                && (Boolean) this.call(this.menu(), "acceptsInput"));
    }

    /**
     * Moves the open menu's cursor to the item with text id item and chooses it.
     */
    void choose(int item) throws Exception {
        short[] items = (short[]) this.get(this.menu(), "items");
        int index = 0;
        // An absent item runs off the array and throws ArrayIndexOutOfBoundsException.
        while (items[index] != item) {
            ++index;
        }
        // The cursor can rest on disabled items, so this reaches them too.
        while (this.cursor() != index) {
            this.press(DOWN);
        }
        this.press(FIRE);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A failed delete is ignored.
        file.delete();
    }

    void stop() throws Exception {
        // Only a MIDlet that still has a context is destroyed, so stopping twice does nothing
        // more.
        if (MIDletBridge.getMIDletContext(this.midlet) != null) {
            MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
        }
    }

    void pause() {
        MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
    }

    void resume() throws Exception {
        MIDletBridge.getMIDletAccess(this.midlet).startApp();
    }

    /**
     * A key goes down and up within one frame, as a quick press does.
     */
    void press(int keyCode) throws Exception {
        this.call(this.screen, "keyPressed", keyCode);
        this.call(this.screen, "keyReleased", keyCode);
        this.settle();
    }

    void tap(int x, int y) throws Exception {
        this.call(this.screen, "pointerPressed", x, y);
        this.settle();
    }

    /**
     * Waits until the loop has latched the input and finished the frame that used it, or stopped.
     */
    private void settle() throws Exception {
        // A null thread means the game loop has stopped. Otherwise the loop must have cleared all
        // four input flags.
        this.until(() -> this.get(this.screen, "thread") == null
                || !(Boolean) this.stat("DeviceScreen", "anyKeyHit") && !(Boolean) this.stat("DeviceScreen", "pointerHit")
                && (Integer) this.stat("DeviceScreen", "pressed") == 0 && !(Boolean) this.stat("DeviceScreen", "pointerDown"));
    }

    void frames(int count) throws InterruptedException {
        // Counted as 80 ms per frame: 5 frames sleep 400 ms.
        Thread.sleep(80L * count);
    }

    interface Probe {
        Object get() throws Exception;
    }

    /**
     * Waits up to 40 seconds for probe to give something other than null or false.
     */
    Object until(Probe probe) throws Exception {
        // Polls every 20 ms; an exception from the probe ends the wait at once.
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            Object value = probe.get();
            // Any other value ends the wait, including 0.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    Class<?> type(String name) throws Exception {
        // Loading through the MIDlet's class loader gives the classes the game runs with, so
        // statics read here are the live ones.
        return this.midlet.getClass().getClassLoader().loadClass("unnamed." + name);
    }

    Object device() throws Exception {
        return this.screen;
    }

    Object get(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        return field.get(target);
    }

    Object stat(String type, String name) throws Exception {
        return findField(this.type(type), name).get(null);
    }

    void setStat(String type, String name, Object value) throws Exception {
        findField(this.type(type), name).set(null, value);
    }

    Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // The first method with this name and argument count wins, searched in the class
                // before its superclasses. invoke unboxes boxed arguments.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object callStatic(String type, String name, Object... args) throws Exception {
        // Unlike call, only methods declared by the type itself are searched.
        for (Method method : this.type(type).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // A field in a subclass hides one of the same name further up.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
