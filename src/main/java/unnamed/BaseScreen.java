package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class BaseScreen extends ScreenDraw {
    public DeviceScreen device;
    public static Graphics graphics;
    public ImageLoader imageLoader;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int footerHeight;
    // Text ids of the left and right soft-key labels; -1 shows none.
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    public static int difficulty;
    // Records, ten rows per difficulty: the value, and a 1-based cell of image 52 (0 for none).
    public static int[] bestScores = new int[30];
    public static int[] bestStages = new int[30];
    // The best combo and the best score per difficulty.
    public static int[] bestComboAndScore = new int[6];
    private static int backgroundId = -1;
    public int phase;

    public static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Loads a save record: 1 the activation flag, 2 the progress, 3 the hero's stats. A record
     * that is missing leaves the defaults.
     */
    public static void activate(int record) {
        // Record 1 is handled by GameScreen and never opens the store here.
        if (record == 1) {
            GameScreen.loadFirstRun();
            return;
        }
        try {
            // With false, a missing store throws, and the catch leaves the defaults in place.
            RecordStore store = RecordStore.openRecordStore("ChenZhen", false);
            // The progress and the hero's stats share store record 2, so both 2 and 3 read it.
            byte[] data = store.getRecord(2);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A record that is too short throws part way through, and the fields read before that
            // keep their new values.
            if (record == 2) {
                GameScene.readProgress(in);
            } else {
                // The stats follow the PROGRESS_SIZE progress bytes in the same record.
                in.skipBytes(GameScene.PROGRESS_SIZE);
                Fighter.loadStats(in);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a progress entry as record 2, after the activation flag in record 1.
     */
    public static void write(byte[] entry) {
        try {
            RecordStore store = RecordStore.openRecordStore("ChenZhen", true);
            // A new store numbers its records from 1, so the flag must go in first for the entry
            // to become record 2.
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream flag = new ByteArrayOutputStream();
                new DataOutputStream(flag).writeBoolean(GameScreen.firstRun);
                // writeBoolean writes exactly one byte.
                store.addRecord(flag.toByteArray(), 0, 1);
            }
            if (store.getNumRecords() < 2) {
                store.addRecord(entry, 0, entry.length);
            } else {
                store.setRecord(2, entry, 0, entry.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            DeviceScreen.logMessage("save failed: " + e);
        }
    }

    public void enterState(int phase) {
        this.phase = phase;
    }

    public void setBackground(int id, ImageLoader loader) {
        backgroundId = id;
    }

    public void drawBackground(Graphics g, int color) {
        fillScreen(g, color);
        if (backgroundId >= 0) {
            // Anchor 3 is HCENTER | VCENTER, so the background is centred on the screen.
            this.device.imageLoader.drawIcon(backgroundId, centerX, centerY, 3, g);
        }
    }

    public void enter() {
    }

    public void pollInput() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onHide() {
    }

    public void render() {
    }

    public void onTick() {
    }

    public int[] getRequiredIds() {
        return null;
    }

    public void prepare() {
    }

    public void start() {
    }

    public void unload() {
    }

    public void release() {
    }
}
