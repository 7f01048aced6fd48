/*
 * Keeps a fixed pool of 25 sprite slots in step with the object records of a scene blob, and loads
 * the packed binary resources that scenes, maps, images, modules and animations come from.
 * initSprites fills the pool and runs loadAll, which reads the image table, modules, animation
 * offsets and per-state data. enterState turns a state index into create and release image
 * bitmasks, frees images that are no longer wanted and empties the pool; loadNextImage then loads
 * the wanted images one at a time, and loadMap and loadScene read that state's map and object
 * records. activateScene moves queued spawns and visible records into free slots and runs every
 * live sprite, and render paints the live sprites sorted by groundY.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneManager {
    DeviceScreen engine;

    /**
     * Indexed by album number 0..26, and null while an album is not loaded.
     */
    public static Animation[] animations = null;

    /**
     * Filled lazily by loadImage; each index matches an entry of imageInfo.
     */
    public Image[] images = null;

    /**
     * Slot 0 holds the hero Fighter and slots 1..24 hold plain Units; only the first activeCount
     * entries are live.
     */
    public static Unit[] sprites = null;

    /**
     * For each scene record, the sprite slot it occupies, or -1 while the record is not active.
     */
    public static byte[] slotMap = null;
    public static byte activeCount = 0;

    /**
     * Laid out as a 2-byte record count, then for each record a 2-byte size and that many bytes.
     * sceneOffsets[i] points at record i's size field, so every record position below is counted
     * from there.
     */
    public static byte[] sceneData = null;
    public static int[] sceneOffsets = null;
    public static int sceneObjectCount;

    /**
     * Position of each album's data, counted from where openResource leaves the stream, already
     * past that album's 4-byte size prefix.
     */
    public static int[] animOffsets = null;

    public static String[] labels = null;

    public static Fighter hero;

    /**
     * Each module keeps entryLen*4 values, and each value is an int from the file cut down to a
     * byte.
     */
    public static byte[][] modules;
    byte[][] imageData;

    /**
     * The high byte is an image directory number; the low byte is an imageData index plus one, and
     * 0 there means the image has no separate data.
     */
    short[] imageInfo;

    /**
     * One image bitmask per state; bit n asks for images[n].
     */
    static long[][] stateMasks;
    static long[] unlockMask;

    static long[][] animStateMasks;
    static long[] currentAnimMask;

    /**
     * Two shorts per state: the map.bin entry to open, and a value passed on to tileMap.load.
     */
    static short[] mapParams;
    /**
     * One type byte per state, read through getStateType and the predicates near the end.
     */
    static byte[] stateTypes;

    public static short[][] triggers;

    ImageLoader imageLoader;

    Unit playerSprite;

    /**
     * Ten rows of kind, variant, x, y, facing flag and owner.
     */
    static short[][] pendingSpawns = new short[10][6];
    /**
     * Extra room added on the left and right of a record's bounds by the visibility tests; the top
     * and bottom get none.
     */
    public static int spawnMargin = 100;

    /**
     * Scratch values used by isObjectVisible; scratchY first holds the record's flag byte and then
     * the wrapped view Y.
     */
    static int recordOffset;
    static int scratchY;
    static int wrappedViewX;

    static int boundLeft;
    static int boundRight;
    static int boundBottom;
    static int boundTop;

    byte[] zeroBytes = {0, 0, 0, 0};

    /**
     * Slot indices in paint order, rebuilt by sortDrawOrder on every render.
     */
    static int[] drawOrder = new int[25];
    int sortIdxA = 0;
    int sortIdxB = 0;
    int sortKeyA;
    int sortKeyB;
    int swapTemp;

    /**
     * End-offset table of the resource opened last. getEntryLength reads it, so only one resource
     * can be open at a time, and the table must be read before closeResource drops it.
     */
    private static byte[] resourceBuffer;
    private static int resourceSize = 0;

    /**
     * Next image index for loadNextImage; it stays -1 until a state mask is applied or clearMasks
     * runs.
     */
    static int imageCursor = -1;
    private static int currentState = -1;
    /**
     * Four 64-bit words cover 256 image indices. createMask holds bits found in curMask but not
     * prevMask, and releaseMask holds bits found in prevMask but not curMask.
     */
    private static long[] curMask = new long[4];
    private static long[] prevMask = new long[4];
    private static long[] createMask = new long[4];
    private static long[] releaseMask = new long[4];

    public static int activeBitCount;
    public static int frameLimit = 6;

    public SceneManager(DeviceScreen engine) {
        this.engine = engine;
        imageLoader = engine.imageLoader;
    }

    /**
     * loadScene calls this before activating record 0, so the hero record goes into the persistent
     * Fighter.
     */
    public void restoreHero() {
        sprites[0] = playerSprite;
    }

    /**
     * Must run before any scene work: it builds all 25 pooled units, puts the Fighter in slot 0,
     * then loads every resource table.
     */
    public void initSprites() {
        sprites = new Unit[25];

        playerSprite = new Fighter(this);
        hero = (Fighter) playerSprite;
        sprites[0] = playerSprite;

        for (int i = 1; i < 25; ++i) {
            sprites[i] = new Unit(this);
        }

        loadAll();
    }

    /**
     * The order matters: loadAnimationOffsets creates the animations array that later animation
     * calls index. An exception is printed and the loads after it are skipped.
     */
    public void loadAll() {
        try {
            loadImageTable();
            loadModules();
            loadAnimationOffsets();
            loadStateData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * After the packed header, img.bin holds an image count, one info short per image, then a data
     * count and a size-prefixed blob for each data entry.
     */
    public void loadImageTable() throws IOException {
        InputStream stream = openResource("/img.bin", 0);
        getEntryLength(0);

        int imgCount = DeviceScreen.readShort(stream);
        imageInfo = new short[imgCount];
        images = new Image[imgCount];

        for (int i = 0; i < imgCount; ++i) {
            imageInfo[i] = (short) DeviceScreen.readShort(stream);
        }

        int dataCount = DeviceScreen.readShort(stream);
        imageData = new byte[dataCount][];

        for (int i = 0; i < dataCount; ++i) {
            int dataSize = DeviceScreen.readShort(stream);
            imageData[i] = new byte[dataSize];
            DeviceScreen.readFully(stream, imageData[i], 0, dataSize);
        }
        closeResource(stream);
    }

    public void activateScene() {
        // Queued spawns take slots before any scene record does, so they still get a place when
        // visible records would fill the pool.
        flushPendingSpawns();

        for (int i = 0; i < sceneObjectCount; ++i) {
            if (slotMap[i] == -1 && isObjectVisible(i)) {
                activateObject(i);
            }
        }

        updateSprites();
        engine.tileMap.update(true);
    }

    public void handleSpecialSprite() {
        for (int i = 0; i < activeCount; i++) {
            Unit sprite = sprites[i];
            // The first live sprite of kind 21 whose first data byte is 3 starts cutscene 1 as its
            // actor; any later match is ignored.
            if (sprite.kind == 21 && sprite.readData(0, 1) == 3) {
                Fighter.startCutscene(1);
                Fighter.setCutsceneActor(sprite);
                break;
            }
        }
    }

    public void updateSprites() {
        // The loop runs backwards because deactivateSprite moves the last live sprite into the
        // freed slot. That sprite came from a higher index and has already run; a forward loop
        // would skip it. Sprites created during the pass are appended past i and wait for the next
        // pass.
        for (int i = activeCount - 1; i >= 0; i--) {
            sprites[i].thinkAndMove();
        }
    }

    public static Unit activateObject(int index) {
        // Returns null when the index is out of range or all 25 slots are taken, and returns the
        // sprite already in use when the record is active.
        if (index < 0 || index >= sceneObjectCount) {
            return null;
        }

        if (slotMap[index] == -1) {
            if (activeCount >= 25) {
                return null;
            }

            // Sets bit 0x10 in the record's flag byte at +4; isObjectVisible reports false for any
            // record without it.
            sceneData[sceneOffsets[index] + 4] |= 0x10;

            Unit sprite = sprites[activeCount];
            sprite.slot = activeCount;
            sprite.recordIndex = index;
            // The sprite takes the next free slot, reads its state from the record, and slotMap
            // links the record to that slot.
            sprite.readState(sceneData, sceneOffsets[index]);
            slotMap[index] = activeCount;
            activeCount++;

            return sprite;
        }

        return sprites[slotMap[index]];
    }

    public static Unit createSprite(int kind, int variant, int x, int y, boolean facingLeft, int owner) {
        if (activeCount >= 25) {
            return null;
        }

        Unit sprite = sprites[activeCount];
        sprite.slot = activeCount;
        // 9999 marks a sprite with no scene record; it is never entered in slotMap and never saved
        // back.
        sprite.recordIndex = 9999;
        sprite.spawn(kind, variant, x, y, facingLeft, owner);
        activeCount++;

        return sprite;
    }

    public Unit createTemporarySprite(int kind, int variant, int x, int y, boolean facingLeft) {
        // The Fighter is built outside the pool and never counted in activeCount, so updateSprites
        // and render do not reach it.
        Fighter fighter = new Fighter(this);
        fighter.recordIndex = 9999;
        fighter.spawn(kind, variant, x, y, facingLeft, -1);
        fighter.setAttackStyle(0);
        return fighter;
    }

    public static void queueSpawn(int variant, int x, int y, boolean facingLeft, int owner) {
        // Queued spawns always use kind 18.
        addPendingSpawn(18, variant, x, y, facingLeft, owner);
    }

    static void clearPendingSpawns() {
        for (int i = 0; i < 10; i++) {
            // Marks all ten rows free.
            pendingSpawns[i][0] = -1;
        }
    }

    /**
     * Column 0 holds the kind, and -1 marks a free row. With all 10 rows busy, the spawn is
     * dropped without notice.
     */
    public static void addPendingSpawn(int kind, int variant, int x, int y, boolean facingLeft, int owner) {
        for (int i = 0; i < 10; i++) {
            if (pendingSpawns[i][0] == -1) {
                pendingSpawns[i][0] = (short) kind;
                pendingSpawns[i][1] = (short) variant;
                pendingSpawns[i][2] = (short) x;
                pendingSpawns[i][3] = (short) y;
                pendingSpawns[i][4] = (short) (facingLeft ? 1 : 0);
                pendingSpawns[i][5] = (short) owner;
                break;
            }
        }
    }

    public static void flushPendingSpawns() {
        for (int i = 0; i < 10; i++) {
            // A row is cleared even when createSprite returns null because the pool is full, so
            // that spawn is lost.
            if (pendingSpawns[i][0] >= 0) {
                createSprite(pendingSpawns[i][0], pendingSpawns[i][1], pendingSpawns[i][2], pendingSpawns[i][3],
                        pendingSpawns[i][4] != 0, pendingSpawns[i][5]);
                pendingSpawns[i][0] = -1;
            }
        }
    }

    /**
     * Only slots above 0 are compacted, so the hero in slot 0 is never moved or reset here.
     * Sprites with recordIndex 9999 have no scene record, so they are not saved back.
     */
    public static void deactivateSprite(Unit sprite) {
        int objIdx = sprite.recordIndex;
        // The hero in slot 0 is never saved back here, even when it has a record.
        if (sprite.slot != 0 && objIdx != 9999) {
            sprite.save(sceneData, sceneOffsets[objIdx]);
            slotMap[objIdx] = -1;
        }

        // Slot 0 and negative slots stop here without a reset, so the hero keeps its state.
        if (sprite.slot <= 0) {
            return;
        }

        activeCount--;

        // Move the last active sprite into the freed slot
        if (sprite.slot != 0 && sprite.slot != activeCount) {
            short slot = sprite.slot;
            sprites[slot] = sprites[activeCount];
            sprites[slot].slot = slot;
            sprites[activeCount] = sprite;

            if (sprites[slot].recordIndex != 9999) {
                slotMap[sprites[slot].recordIndex] = (byte) slot;
            }
        }

        // The removed sprite is now outside the live range and is cleared for later reuse.
        sprite.reset();
    }

    public static void releaseAllSprites() {
        // All 25 units are reset, the hero included; slotMap is left alone, and resetScene clears
        // it.
        for (int i = 0; i < 25; i++) {
            sprites[i].reset();
        }
        activeCount = 0;
    }

    public static boolean isObjectVisible(int index) {
        // Sprites made by createSprite count as always visible.
        if (index == 9999) {
            return true;
        }

        recordOffset = sceneOffsets[index];
        scratchY = sceneData[recordOffset + 4];

        // Bit 0x10 is needed before anything else is tested, and bit 8 then makes the record
        // visible wherever the view is.
        if ((scratchY & 0x10) == 0) {
            return false;
        }

        if ((scratchY & 8) != 0) {
            return true;
        }

        // With no camera target the view is not trusted, so only records with bit 8 set become
        // visible.
        if (TileMap.target == null) {
            return false;
        }

        // Bounds are signed shorts at +10 (left), +12 (top), +14 (right) and +16 (bottom), and the
        // margin widens only left and right.
        boundLeft = DeviceScreen.readSignedShort(sceneData, recordOffset + 10) - spawnMargin;
        boundTop = DeviceScreen.readSignedShort(sceneData, recordOffset + 12);

        // Positive view coordinates wrap by the map size. For example, a map 1000 pixels wide and
        // viewX 2300 give 300, while negative values are used as they are.
        scratchY = (TileMap.viewY > 0) ? (TileMap.viewY % TileMap.getMapPixelHeight()) : TileMap.viewY;
        wrappedViewX = (TileMap.viewX > 0) ? (TileMap.viewX % TileMap.getMapPixelWidth()) : TileMap.viewX;

        // The view and the box overlap only when the view's right and bottom edges reach the box's
        // left and top, and its left and top edges do not pass the box's right and bottom.
        if (wrappedViewX + TileMap.viewWidth < boundLeft || scratchY + TileMap.viewHeight < boundTop) {
            return false;
        }

        boundRight = DeviceScreen.readSignedShort(sceneData, recordOffset + 14) + spawnMargin;
        boundBottom = DeviceScreen.readSignedShort(sceneData, recordOffset + 16);

        if (wrappedViewX <= boundRight && scratchY <= boundBottom) {
            return true;
        }

        return false;
    }

    /**
     * Same overlap test as isObjectVisible, but on raw view coordinates with no wrapping.
     */
    public static boolean isInBounds(int left, int top, int right, int bottom) {
        if (TileMap.viewX + TileMap.viewWidth < left - spawnMargin || TileMap.viewY + TileMap.viewHeight < top) {
            return false;
        }

        if(TileMap.viewX > right + spawnMargin || TileMap.viewY > bottom){
            return false;
        }

        return true;
    }

    private void sortDrawOrder() {
        // The order starts as slot order; activeCount passes of neighbour swaps then move smaller
        // groundY values earlier, so sprites with larger groundY paint later and on top. Ties keep
        // slot order, since swaps need the later entry to have both the smaller key and the higher
        // slot index.
        for (int i = 0; i < activeCount; i++) {
            drawOrder[i] = i;
        }

        int end = activeCount - 1;

        for (int i = 0; i < activeCount; i++) {
            for (int j = end; j > 0; j--) {
                sortIdxA = drawOrder[j];
                sortIdxB = drawOrder[j - 1];
                sortKeyA = sprites[sortIdxA].groundY;
                sortKeyB = sprites[sortIdxB].groundY;

                if (sortKeyA < sortKeyB && sortIdxA > sortIdxB) {
                    swapDrawOrder(j, j - 1);
                }
            }
        }
    }

    private void swapDrawOrder(int j, int i) {
        swapTemp = drawOrder[j];
        drawOrder[j] = drawOrder[i];
        drawOrder[i] = swapTemp;
    }

    public void render(Graphics graphics) {
        // In non-default states, the shadows are drawn first so the sprites cover them.
        if (!isDefaultState()) {
            renderShadows(graphics);
        }

        sortDrawOrder();

        // While the stage is open and paused, the overlay is drawn first and only units passing
        // isAlwaysRendered are painted over it.
        if (GameScene.isStageOpen() && GameScene.isPaused()) {
            engine.gameScene.drawOverlay();
            renderActive(graphics);
        } else {
            for (int i = 0; i < activeCount; i++) {
                sprites[drawOrder[i]].paint(graphics, TileMap.viewX, TileMap.viewY);
            }
        }
    }

    private void renderActive(Graphics graphics) {
        for (int i = 0; i < activeCount; i++) {
            if (isAlwaysRendered(sprites[drawOrder[i]])) {
                sprites[drawOrder[i]].paint(graphics, TileMap.viewX, TileMap.viewY);
            }
        }
    }

    private boolean isAlwaysRendered(Unit spr) {
        // Units that are not mobile, and any unit of kind 18, are still painted while paused.
        return spr.isNotMobile() || spr.kind == 18;
    }

    private void renderShadows(Graphics graphics) {
        // Shadows go in slot order, not draw order, at the sprite's x and groundY relative to the
        // view.
        for (int i = 0; i < activeCount; i++) {
            if (sprites[i].hasShadow()) {
                final int screenX = sprites[i].x - TileMap.getViewX();
                final int screenY = sprites[i].groundY - TileMap.getViewY();

                imageLoader.drawIcon(sprites[i].shadowIcon, screenX, screenY, 3, graphics);
            }
        }
    }

    // Opens a packed resource: a count, a table of 4-byte end offsets, then the entries
    private static InputStream openResource(String path, int index) throws IOException {
        // Layout: a short entry count, then count 4-byte end offsets, then the entries. An index
        // of -1 picks the last entry, and entry n starts where entry n-1 ends. For example, ends
        // of 100 and 250 with index 1 skip 100 bytes past the table.
        InputStream stream = path.getClass().getResourceAsStream(path);

        resourceSize = DeviceScreen.readShort(stream);
        resourceBuffer = new byte[resourceSize * 4];

        DeviceScreen.readFully(stream, resourceBuffer, 0, resourceSize * 4);

        int start = 0;

        if (index == -1) {
            index = resourceSize - 1;
        }

        if (index > 0) {
            start = DeviceScreen.readInt(resourceBuffer, (index - 1) * 4);
        }

        stream.skip(start);

        return stream;
    }

    /**
     * With the ends 100 and 250, entry 1 is 250 - 100 = 150 bytes long; entry 0 starts at 0.
     */
    private static int getEntryLength(int index) {
        int start = 0;
        if (index > 0) {
            start = DeviceScreen.readInt(resourceBuffer, (index - 1) * 4);
        }
        int end = DeviceScreen.readInt(resourceBuffer, index * 4);
        return end - start;
    }

    private void closeResource(InputStream stream) throws IOException {
        stream.close();
        resourceBuffer = null;
    }

    /**
     * After the counts, each state holds its image mask words, its animation mask words, two map
     * shorts, a type byte, a trigger count and that many trigger shorts. loadStateMask and
     * loadNextImage work on 4 words, that is 256 image bits, so imageMaskWords must stay within 4.
     */
    public void loadStateData() throws IOException {
        InputStream stream = openResource("/addi.bin", 0);

        int stateCount = DeviceScreen.readInt(stream);
        // The state count is kept as a byte in GameScene.levelCount.
        GameScene.levelCount = (byte) stateCount;

        int imageMaskWords = DeviceScreen.readInt(stream);
        int animMaskWords = DeviceScreen.readInt(stream);

        stateMasks = new long[stateCount][imageMaskWords];
        mapParams = new short[stateCount << 1];
        stateTypes = new byte[stateCount];
        animStateMasks = new long[stateCount][animMaskWords];
        currentAnimMask = new long[animMaskWords];
        triggers = new short[stateCount][];

        for (int i = 0; i < stateCount; i++) {
            for (int j = 0; j < imageMaskWords; j++) {
                stateMasks[i][j] = DeviceScreen.readLong(stream);
            }
            for (int j = 0; j < animMaskWords; j++) {
                animStateMasks[i][j] = DeviceScreen.readLong(stream);
            }
            for (int j = 0; j < 2; j++) {
                mapParams[i * 2 + j] = (short) DeviceScreen.readShort(stream);
            }

            stateTypes[i] = (byte) DeviceScreen.readByte(stream);

            int triggerCount = DeviceScreen.readInt(stream);
            triggers[i] = new short[triggerCount];

            for (int j = 0; j < triggerCount; j++) {
                triggers[i][j] = (short) DeviceScreen.readShort(stream);
            }
        }

        // unlockMask is made only on the first load and is kept across later loads;
        // releaseAllImages zeroes it.
        if (unlockMask == null) {
            unlockMask = new long[imageMaskWords];
            for (int i = 0; i < imageMaskWords; i++) {
                unlockMask[i] = 0L;
            }
        }

        closeResource(stream);
    }

    public void loadMap(int stateIndex) throws IOException {
        // The state's first map short picks the map.bin entry, and the second goes to
        // tileMap.load.
        short mapId = mapParams[stateIndex * 2];

        InputStream stream = openResource("/map.bin", mapId);
        getEntryLength(mapId);
        engine.tileMap.load(stream, mapParams[stateIndex * 2 + 1]);

        closeResource(stream);
    }

    public void loadScene(int index) throws IOException {
        // While GameScene is frozen, nothing is read and the blob already in sceneData is parsed
        // again.
        if (!GameScene.frozen) {
            InputStream stream = openResource("/scn.bin", index);
            sceneData = new byte[getEntryLength(index)];

            DeviceScreen.readFully(stream, sceneData, 0, sceneData.length);
            closeResource(stream);
        }

        int offset = 0;
        sceneObjectCount = DeviceScreen.readShort(sceneData, 0);

        sceneOffsets = new int[sceneObjectCount];
        slotMap = new byte[sceneObjectCount];

        // Every record starts inactive.
        for (int i = 0; i < sceneObjectCount; i++) {
            slotMap[i] = -1;
        }

        offset += 2;

        // Example: a count of 2 with record sizes 6 and 10 gives offsets 2 and 10 (2 + 2 + 6), and
        // the blob ends at 22.
        for (int i = 0; i < sceneObjectCount; i++) {
            sceneOffsets[i] = offset;
            int size = DeviceScreen.readShort(sceneData, offset);
            offset += 2;
            offset += size;
        }

        // In the default state the hero comes from the spawn record; in any other state record 0
        // is activated into slot 0 and becomes the hero and camera target.
        if (isDefaultState()) {
            placeHeroAtSpawn();
        } else {
            restoreHero();

            hero = (Fighter) activateObject(0);
            engine.tileMap.setTarget(hero, false);
        }
    }

    public void placeHeroAtSpawn() {
        int index = 0;

        // The spawn is the first record whose byte at +2, the first byte after its size, equals
        // 15; if there is none, record 0 is used.
        for (int i = 0; i < sceneObjectCount; i++) {
            boolean isHero = readSceneValue(i, 2, 1) == 15;

            if (isHero) {
                index = i;
                break;
            }
        }

        Unit sprite = activateObject(index);
        // The camera focus comes from the activated sprite's first two data bytes.
        GameScene.setFocus(sprite.readData(0, 1), sprite.readData(1, 1));
        engine.tileMap.setTarget(sprite, false);
    }

    public int loadImage(int index) {
        if (images[index] != null) {
            return index;
        }

        // Example: info 0x0503 gives directory 5 and data index 2, so the image is built from path
        // "/i5" with imageData[2]. A low byte of 0 gives index -1, and the image is built from the
        // path alone.
        int dirId = imageInfo[index] >> 8 & 255;
        int dataIndex = (imageInfo[index] & 255) - 1;

        String path = "/i" + dirId;

        if (dataIndex < 0) {
            images[index] = ImageLoader.createImage(path);
        } else {
            images[index] = ImageLoader.createImage(path, imageData[dataIndex]);
        }

        return index;
    }

    public Image getImage(int index) {
        if (images[index] == null) {
            loadImage(index);
        }
        return images[index];
    }

    public static void setMaskBit(long[] bitmap, int bit) {
        // Example: bit 70 sets word 1, bit 6.
        bitmap[bit / 64] |= 1L << bit % 64;
    }

    public void markEffectAnimation(long[] bitmap) {
        setMaskBit(bitmap, 18);
    }

    public void markShotAnimation(long[] bitmap) {
        setMaskBit(bitmap, 24);
    }

    /**
     * A state index of -1 or less uses a fresh 3-word mask. Otherwise the extra bits are ORed into
     * the stored per-state mask itself, so they stay set for later calls.
     */
    public void applyAnimationMask(int stateIndex) throws IOException {
        long[] mask;

        if (stateIndex >= 0) {
            mask = animStateMasks[stateIndex];
        } else {
            mask = new long[3];
        }

        if (hasActiveState()) {
            markEffectAnimation(mask);
            markShotAnimation(mask);
        }

        if (isDefaultState()) {
            setMaskBit(mask, 0);
        }

        InputStream stream = openResource("/anim.bin", 0);
        getEntryLength(0);

        // Unload animations no longer in the mask, load newly required ones
        for (int i = 0; i < 27; i++) {
            int word = i / 64;
            long diff = currentAnimMask[word] ^ mask[word];

            long cutFlags = diff & currentAnimMask[word];
            long newFlags = diff & mask[word];

            int size = DeviceScreen.readInt(stream);

            if ((cutFlags & 1L << i) != 0L) {
                stream.skip(size);
                unloadAnimation(i);
                DeviceScreen.logMessage("删除animtation: " + i);
            } else if ((newFlags & 1L << i) != 0L) {
                // An album that is already loaded is not read, so its bytes are skipped here.
                if (!loadAnimation(stream, i)) {
                    stream.skip(size);
                }
                DeviceScreen.logMessage("创建animtation: " + i);
            } else {
                stream.skip(size);
            }

        }

        // Only currentAnimMask.length words are copied, so the new mask becomes the record of what
        // is loaded.
        System.arraycopy(mask, 0, currentAnimMask, 0, currentAnimMask.length);

        closeResource(stream);
        System.gc();
    }

    public void loadModules() throws IOException {
        InputStream stream = openResource("/mod.bin", 0);
        getEntryLength(0);

        int moduleCount = DeviceScreen.readShort(stream);
        modules = new byte[moduleCount][];

        for (int i = 0; i < moduleCount; i++) {
            int entryLen = DeviceScreen.readShort(stream);
            // Each module stores entryLen groups of four values, and each value takes a full
            // 4-byte int in the file.
            modules[i] = new byte[entryLen * 4];

            for (int j = 0; j < entryLen * 4; j++) {
                modules[i][j] = (byte) DeviceScreen.readInt(stream);
            }
        }

        closeResource(stream);
    }

    private void loadAnimationOffsets() throws IOException {
        animations = new Animation[27];
        animOffsets = new int[27];

        InputStream stream = openResource("/anim.bin", 0);
        getEntryLength(0);

        // Offsets skip each album's size prefix. With sizes 10 and 20 the first offsets are 4, 18
        // (4 + 10 + 4) and 42.
        int offset = 4;

        for (int i = 0; i < 27; i++) {
            animOffsets[i] = offset;

            int size = DeviceScreen.readInt(stream);

            offset += size + 4;

            stream.skip(size);
        }

        closeResource(stream);
    }

    private boolean loadAnimation(InputStream stream, int albumIndex) {
        // Returns false without reading the stream when the album is already loaded, so the caller
        // must skip its bytes.
        if (animations[albumIndex] != null) {
            return false;
        } else {
            animations[albumIndex] = new Animation(this);
            animations[albumIndex].load(stream);
            return true;
        }
    }

    public void unloadAnimation(int albumIndex) {
        if (animations[albumIndex] == null) {
            return;
        }

        animations[albumIndex].release();
        animations[albumIndex] = null;
    }

    public Animation getAnimation(int albumIndex) {
        // An album that is missing is loaded alone by jumping to its offset. Errors are ignored,
        // so the result can still be null.
        if (animations[albumIndex] == null) {
            try {
                InputStream stream = openResource("/anim.bin", 0);
                getEntryLength(0);
                stream.skip(animOffsets[albumIndex]);
                loadAnimation(stream, albumIndex);
                closeResource(stream);
            } catch (Exception ignored) {
            }
        }

        return animations[albumIndex];
    }

    public int getImageWidth(int index) {
        // An image that is not loaded reports width 1 and is not loaded by this call.
        if (images[index] == null) {
            return 1;
        }

        return images[index].getWidth();
    }

    public void releaseImage(int index) {
        // Indexes past the table are ignored; the image is dropped by clearing its reference.
        if (index >= images.length) {
            return;
        }

        if (images[index] != null) {
            images[index] = null;
        }

        DeviceScreen.logMessage("scene releaseImage:" + index);
    }

    public void releaseAllImages() {
        int imageCount = images.length;

        for (int i = 0; i < imageCount; i++) {
            releaseImage(i);
        }

        if (unlockMask != null) {
            for (int i = 0; i < unlockMask.length; i++) {
                unlockMask[i] = 0L;
            }
        }
    }

    public static void saveCurrentMask() {
        System.arraycopy(curMask, 0, prevMask, 0, 4);
    }

    public static void loadStateMask(int stateIndex) {
        // The new state's image bits go into curMask and the old ones into prevMask. Example: prev
        // 0110 and cur 0011 give release 0100 and create 0001. Without stateMasks, only
        // currentState and the fixed bits below change.
        currentState = stateIndex;

        if (stateMasks != null) {
            saveCurrentMask();

            int maskLen = stateMasks[stateIndex].length;

            for (int i = 0; i < maskLen; i++) {
                curMask[i] = stateMasks[stateIndex][i];


                long diff = prevMask[i] ^ curMask[i];

                releaseMask[i] = diff & prevMask[i];
                createMask[i] = diff & curMask[i];
            }

            imageCursor = 0;
        }

        // These fixed images are added to createMask for each state type, so loadNextImage visits
        // them even when they were already wanted.
        if (isDefaultState()) {
            SceneManager.setMaskBit(SceneManager.createMask, 4);
            SceneManager.setMaskBit(SceneManager.createMask, 7);
            SceneManager.setMaskBit(SceneManager.createMask, 8);
            SceneManager.setMaskBit(SceneManager.createMask, 9);
            SceneManager.setMaskBit(SceneManager.createMask, 10);
            SceneManager.setMaskBit(SceneManager.createMask, 11);
            SceneManager.setMaskBit(SceneManager.createMask, 31);
            SceneManager.setMaskBit(SceneManager.createMask, 6);
            SceneManager.setMaskBit(SceneManager.createMask, 52);
        } else {
            SceneManager.setMaskBit(SceneManager.createMask, 32);
            SceneManager.setMaskBit(SceneManager.createMask, 39);
            SceneManager.setMaskBit(SceneManager.createMask, 43);
        }
    }

    public static void clearMasks() {
        // createMask and releaseMask are left as they are.
        for (int i = 0; i < 4; i++) {
            curMask[i] = 0L;
            prevMask[i] = 0L;
        }
        imageCursor = 0;
    }

    public void enterState(int stateIndex) {
        // Images are freed before the scene is reset, and the wanted images are loaded later
        // through loadNextImage.
        clearPendingSpawns();
        loadStateMask(stateIndex);
        releaseUnneeded();
        resetScene();
    }

    public void exitState() {
        resetScene();
        releaseAllImages();
        clearMasks();
    }

    public static int getCurrentState() {
        return currentState;
    }

    /**
     * Loads at most one image per call, so loading can be spread over frames. The cursor stops at
     * 256, which is 4 mask words of 64 bits, and the caller tracks progress by imageCursor.
     */
    public void loadNextImage() {
        // At index 256 the bit test logs an out-of-range word and returns false before the bound
        // ends the loop.
        while (!isCreateBitSet(imageCursor) && imageCursor < 256) {
            imageCursor++;
        }

        if (imageCursor >= 256) {
            return;
        }

        // Images that are already loaded are passed over, and the cursor still advances.
        if (images[imageCursor] == null) {
            loadImage(imageCursor);
            imageCursor++;
        } else {
            imageCursor++;
        }
    }

    public void reloadCurrentState() {
        try {
            loadMap(currentState);
            loadScene(currentState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 until a state mask has been applied, since imageCursor starts at -1.
     */
    public int countActiveBits() {
        if (imageCursor < 0) {
            return 0;
        }

        int count = 0;

        // Counts every create bit across the four words, including images that are already loaded.
        for (int i = 0; i < 4; i++) {
            count += ScreenDraw.bitCount(createMask[i]);
        }

        activeBitCount = count;

        return activeBitCount;
    }

    public void releaseUnneeded() {
        if (images == null) {
            return;
        }

        int length = images.length;

        for (int i = 0; i < length; i++) {
            // releaseMask has four words, so images.length must stay within 256 for this
            // bounds-free bit test.
            if (isReleaseBitSet(i)) {
                releaseImage(i);
            }
        }
    }

    private static boolean isCreateBitSet(int index) {
        int word = index / 64;
        int bit = index % 64;
        // Indexes outside the four words log a message and count as not wanted.
        if (word < 0 || word >= createMask.length) {
            DeviceScreen.logMessage(
                    "isNeedCreate() index:  " + word);
            return false;
        } else {
            return (createMask[word] & 1L << bit) != 0L;
        }
    }

    private static boolean isReleaseBitSet(int index) {
        int word = index / 64;
        int bit = index % 64;
        return (releaseMask[word] & 1L << bit) != 0L;
    }

    public static void resetScene() {
        // The blob is dropped, every record slot is cleared and all 25 units are reset.
        sceneData = null;

        if (slotMap != null) {
            for (int i = 0; i < slotMap.length; i++) {
                slotMap[i] = -1;
            }
        }

        releaseAllSprites();
        activeCount = 0;
    }

    public static boolean isDefaultState() {
        return getStateType() == 0;
    }

    public static int getStateType() {
        // Returns -1 before state data is loaded or a state is chosen, so none of the type
        // predicates below match then.
        if (stateTypes == null || currentState < 0) {
            return -1;
        } else {
            return stateTypes[currentState];
        }
    }

    /**
     * Both stubs always return false, so hasActiveState is simply the opposite of isDefaultState.
     */
    public static boolean isLocked() {
        return false;
    }

    public static boolean isFrozen() {
        return false;
    }

    public static boolean isEditorState() {
        return getStateType() == 3;
    }

    public static boolean isTransientState() {
        return getStateType() == 1 || getStateType() == 4;
    }

    public static boolean hasActiveState() {
        return !isDefaultState() && !isLocked() && !isFrozen();
    }

    public static boolean isSpecialState() {
        // These checks compare raw state indices: 15 to 20, 28 and 29.
        return (currentState >= 15 && currentState <= 20) || currentState == 28 || currentState == 29;
    }

    public static int readSceneValue(int index, int pos, int size) {
        // pos counts from the record's size field. Size 1 returns a signed byte, sizes 2 and 4 are
        // read through DeviceScreen, and any other size returns 0.
        int offset = sceneOffsets[index] + pos;

        switch (size) {
            case 1: {
                return sceneData[offset];
            }
            case 2: {
                return DeviceScreen.readShort(sceneData, offset);
            }
            case 4: {
                return DeviceScreen.readInt(sceneData, offset);
            }
        }

        return 0;
    }
}
