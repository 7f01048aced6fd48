package unnamed;

import java.io.InputStream;

/**
 * One album of /anim.bin: the frames of a kind of unit and its actions. Layout, big-endian:
 * u8 L, L x s8 default frame per layer (-1 hidden); u16 F, F frames of 14 s16 (body, contact and
 * attack boxes as left, top, right, bottom from the feet facing right, then the action point,
 * 0,0 for none) and u8 P, P parts of u8 layer, u8 image, u8 module, s16 dx, s16 dy, u8 transform;
 * u16 A, A actions of s16 next (-1 repeat, -2 remove the unit), s8 vx, vy, vz, u8 damage, u8 flags
 * (1 super armour) and u8 S, S steps of u16 frame, u8 ticks.
 */
public class Animation {
    SceneManager world;
    public byte[] layerFrames;
    short[][] frames;
    byte[][] partLayers;
    byte[][] partImages;
    byte[][] partModules;
    short[][] partX;
    short[][] partY;
    byte[][] partTransforms;
    short[] next;
    byte[] speedX;
    byte[] speedY;
    byte[] speedZ;
    byte[] damage;
    byte[] flags;
    short[][] stepFrames;
    byte[][] stepTicks;

    public Animation(SceneManager world) {
        this.world = world;
    }

    /**
     * Reads one album in the order the class comment gives. A stream that ends early throws a
     * RuntimeException from DeviceScreen.readByte, leaving the fields read so far in place.
     */
    public void load(InputStream is) {
        int count = DeviceScreen.readByte(is);
        this.layerFrames = new byte[count];
        for (int i = 0; i < count; ++i) {
            // The byte cast turns an unsigned 255 into -1, the hidden marker.
            this.layerFrames[i] = (byte) DeviceScreen.readByte(is);
        }

        // Counts are unsigned, so F and A can go up to 65535 and never come out negative.
        count = DeviceScreen.readShort(is);
        this.frames = new short[count][14];
        this.partLayers = new byte[count][];
        this.partImages = new byte[count][];
        this.partModules = new byte[count][];
        this.partX = new short[count][];
        this.partY = new short[count][];
        this.partTransforms = new byte[count][];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < 14; ++j) {
                // readShort returns 0..65535, and the short cast makes it signed again: 0xFFFE
                // becomes -2.
                this.frames[i][j] = (short) DeviceScreen.readShort(is);
            }
            int parts = DeviceScreen.readByte(is);
            this.partLayers[i] = new byte[parts];
            this.partImages[i] = new byte[parts];
            this.partModules[i] = new byte[parts];
            this.partX[i] = new short[parts];
            this.partY[i] = new short[parts];
            this.partTransforms[i] = new byte[parts];
            for (int j = 0; j < parts; ++j) {
                this.partLayers[i][j] = (byte) DeviceScreen.readByte(is);
                this.partImages[i][j] = (byte) DeviceScreen.readByte(is);
                this.partModules[i][j] = (byte) DeviceScreen.readByte(is);
                this.partX[i][j] = (short) DeviceScreen.readShort(is);
                this.partY[i][j] = (short) DeviceScreen.readShort(is);
                this.partTransforms[i][j] = (byte) DeviceScreen.readByte(is);
            }
        }

        count = DeviceScreen.readShort(is);
        this.next = new short[count];
        this.speedX = new byte[count];
        this.speedY = new byte[count];
        this.speedZ = new byte[count];
        this.damage = new byte[count];
        this.flags = new byte[count];
        this.stepFrames = new short[count][];
        this.stepTicks = new byte[count][];
        for (int i = 0; i < count; ++i) {
            // Read as signed so the -1 (repeat) and -2 (remove) markers survive.
            this.next[i] = (short) DeviceScreen.readShort(is);
            this.speedX[i] = (byte) DeviceScreen.readByte(is);
            this.speedY[i] = (byte) DeviceScreen.readByte(is);
            this.speedZ[i] = (byte) DeviceScreen.readByte(is);
            this.damage[i] = (byte) DeviceScreen.readByte(is);
            this.flags[i] = (byte) DeviceScreen.readByte(is);
            // A u8 count allows 0 to 255 steps, so an action can have no steps.
            int steps = DeviceScreen.readByte(is);
            this.stepFrames[i] = new short[steps];
            this.stepTicks[i] = new byte[steps];
            for (int j = 0; j < steps; ++j) {
                this.stepFrames[i][j] = (short) DeviceScreen.readShort(is);
                this.stepTicks[i][j] = (byte) DeviceScreen.readByte(is);
            }
        }
    }

    /**
     * Nulls the tables so they can be collected. load must run again before the album is used.
     */
    public void release() {
        this.layerFrames = null;
        this.frames = null;
        this.partLayers = null;
        this.partImages = null;
        this.partModules = null;
        this.partX = null;
        this.partY = null;
        this.partTransforms = null;
        this.next = null;
        this.stepFrames = null;
        this.stepTicks = null;
    }
}
