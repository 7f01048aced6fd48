package unnamed;

public class PageLoader extends BaseScreen {
    public BaseScreen fromPage;
    public BaseScreen toPage;
    public BaseScreen nextPage;
    private int imagesToLoad;
    private int transitionFrames;
    private int totalCount;
    private int scanIndex;
    private int frameIndex;
    public int requiredCount;
    public static long[] prevLoadedBits;
    public static long[] loadedBits;
    public static long[] loadBits;
    public static long[] releaseBits;
    private static int[] defaultImageIds;
    private int[] requiredIds;
    private int tipId;
    private TextLayout textLayout;
    private int waitTicks;
    private int idleTicks;
    static long[] spareBitsA;
    static long[] spareBitsB;

    public PageLoader(DeviceScreen screen) {
        this.device = screen;
        this.imageLoader = this.device.imageLoader;
        this.textLayout = new TextLayout();
    }

    /**
     * The order matters here. The loaded set is snapshot and cleared, the target's ids are marked,
     * and then the differences give what to load and what to release. Releasing happens before
     * loading begins.
     */
    public boolean switchPage(BaseScreen from, BaseScreen to, boolean withTransition) {
        if (to == null) {
            DeviceScreen.logMessage("page is null ");
            return false;
        } else {
            this.enter();
            this.fromPage = from;
            this.toPage = to;
            DeviceScreen.clearKeys();
            DeviceScreen.clearCache();
            SoundPlayer.stopCurrent();
            if (to == this.device.gameScene) {
            }

            if (from == this.device.gameScene) {
                if (from != to) {
                    this.device.sceneManager.exitState();
                }

                this.device.gameScene.unload();
                SceneManager.resetScene();
            }

            this.device.sceneManager.exitState();
            SceneManager.resetScene();
            this.nextPage = null;
            resetBits();
            this.collectImages(to);
            // imagesToLoad counts the images newly needed. Together with the transition frames it
            // drives the progress bar and the stage boundaries in updateLoad.
            this.imagesToLoad = this.countToLoad();
            if (withTransition) {
                this.transitionFrames = this.device.sceneManager.countActiveBits();
            } else {
                this.transitionFrames = 0;
            }

            this.totalCount = this.imagesToLoad + this.transitionFrames;
            this.releaseUnused();
            // When there is nothing to load or animate, the target page is entered straight away
            // and the loader screen is never shown.
            if (this.totalCount <= 0) {
                this.activatePage();
            } else {
                this.device.activeScreen = this;
                // Picks a random tip string for the loading screen and wraps it 15 pixels in from
                // each side.
                this.tipId = DeviceScreen.randomInt(95, 117);
                this.textLayout.wrap(this.device.getText(this.tipId), DeviceScreen.font, this.screenWidth - 30);
                layoutGrid();
            }

            if (this.fromPage == this.device.introScreen) {
                this.fromPage = null;
                this.device.introScreen = null;
            }

            this.device.gameScene.release();
            DeviceScreen.clearKeys();
            DeviceScreen.pause(200);
            return true;
        }
    }

    public void activatePage() {
        if (this.toPage != null) {
            BaseScreen.graphics = this.graphics;
            this.toPage.enter();
            this.device.activeScreen = this.toPage;
        }

    }

    public void enter() {
        this.waitTicks = 0;
        this.idleTicks = 0;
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
        this.drawProgress();
    }

    public void onTick() {
        this.updateLoad();
    }

    public int[] getRequiredIds() {
        return this.requiredIds;
    }

    // Runs the transition frames first, then loads one image per frame.
    private void updateLoad() {
        // frameIndex moves by one each tick. Ticks 0 to transitionFrames-1 run the transition: the
        // target is set on its second frame, or on the first when there is only one, and it
        // finishes on the last frame. The next imagesToLoad ticks each load one image.
        if (this.frameIndex < this.transitionFrames) {
            this.device.sceneManager.loadNextImage();
            int firstFrame = this.transitionFrames < 2 ? 0 : 1;
            if (this.frameIndex == firstFrame) {
                try {
                    this.device.sceneManager.applyAnimationMask(SceneManager.getCurrentState());
                } catch (Exception e) {
                }
            }

            if (this.frameIndex == this.transitionFrames - 1) {
                this.device.sceneManager.reloadCurrentState();
            }
        } else if (this.frameIndex < this.totalCount) {
            // Skips forward to the next image marked for loading. It stops at the last index so
            // scanIndex never passes count-1 inside the loop.
            for(; !this.needsLoad(this.scanIndex) && this.scanIndex < this.imageLoader.count() - 1; ++this.scanIndex) {
            }

            if (this.scanIndex < this.imageLoader.count() && this.needsLoad(this.scanIndex)) {
                this.imageLoader.loadAt(this.scanIndex);
                DeviceScreen.logMessage("create: " + this.imageLoader.names[this.scanIndex] + ".png");
                ++this.scanIndex;
            }
        } else if (this.idleTicks > 12) {
            this.activatePage();
        }

        ++this.frameIndex;
    }

    private void drawProgress() {
        if (this.toPage == this.device.introScreen) {
            this.drawBackground(this.graphics, 16777215);
            this.idleTicks = 100;
        } else {
            if (this.totalCount <= 0) {
                this.drawBackground(this.graphics, 0);
                this.idleTicks = 100;
                return;
            }

            this.drawBackground(this.graphics, 0);
            this.textLayout.drawAllLines(this.graphics, centerX, 50, DeviceScreen.fontHeight + 2, 16777215, 17);
            // For example, a 240-pixel canvas gives a 180-pixel bar starting at x 30.
            int barWidth = this.screenWidth * 3 >> 2;
            int barX = this.screenWidth - barWidth >> 1;
            int barY = DeviceScreen.screenHeight - 10 - 5;
            drawBar(this.graphics, this.frameIndex, this.totalCount, barX, barY, barWidth, 5, true);
            this.idleTicks = 20;
        }

    }

    private int markDefaultImages() {
        int count = defaultImageIds.length;

        for(int i = 0; i < count; ++i) {
            markLoaded(defaultImageIds[i]);
        }

        return count;
    }

    // Compares the images the page needs with the ones held before to find what to load and what to free.
    private void collectImages(BaseScreen page) {
        // Default ids such as 16 are marked for every page, so they are never released between
        // page switches.
        this.markDefaultImages();
        int[] ids = page.getRequiredIds();
        if (ids == null) {
            this.requiredCount = 0;
        } else {
            this.requiredCount = ids.length;
        }

        if (this.requiredCount > 0) {
            for(int i = 0; i < this.requiredCount; ++i) {
                markLoaded(ids[i]);
            }
        }

        // For each word, diff holds the ids whose state changed. Changed ids that are now needed
        // go into loadBits (to load), and changed ids that were held before go into releaseBits (to
        // release). Ids needed by both pages appear in neither.
        for(int i = 0; i < 2; ++i) {
            long diff = loadedBits[i] ^ prevLoadedBits[i];
            loadBits[i] = diff & loadedBits[i];
            releaseBits[i] = diff & prevLoadedBits[i];
        }

    }

    private int countToLoad() {
        int total = 0;

        for(int i = 0; i < 2; ++i) {
            total += bitCount(loadBits[i]);
        }

        return total;
    }

    private void releaseUnused() {
        clearStatusTimer(0);
        int count = this.imageLoader.count();

        for(int i = 0; i < count; ++i) {
            if (this.needsRelease(i)) {
                this.imageLoader.images[i] = null;
                DeviceScreen.logMessage("release: " + this.imageLoader.names[i] + ".png");
            }
        }

        logStatus(0, "Page: " + this.fromPage);
    }

    private void resetBits() {
        snapshotLoaded();

        for(int i = 0; i < 2; ++i) {
            loadedBits[i] = 0L;
        }

        this.scanIndex = 0;
        this.frameIndex = 0;
    }

    private void snapshotLoaded() {
        // Must run before loadedBits is cleared, since collectImages compares the new set against
        // this copy.
        System.arraycopy(loadedBits, 0, prevLoadedBits, 0, 2);
    }

    private void markLoaded(int id) {
        // The state is two 64-bit words, so ids must be from 0 to 127; a higher id goes past the
        // end of the array.
        int word = id / 64;
        int bit = id % 64;
        loadedBits[word] |= 1L << bit;
    }

    private boolean needsLoad(int id) {
        int word = id / 64;
        int bit = id % 64;
        return (loadBits[word] & 1L << bit) != 0L;
    }

    private boolean needsRelease(int id) {
        int word = id / 64;
        int bit = id % 64;
        return (releaseBits[word] & 1L << bit) != 0L;
    }

    static void clearStatusTimer(int id) {
    }

    static void logStatus(int channel, String message) {
    }

    static {
        prevLoadedBits = new long[2];
        loadedBits = new long[2];
        loadBits = new long[2];
        releaseBits = new long[2];
        defaultImageIds = new int[]{16};
        spareBitsA = new long[4];
        spareBitsB = new long[4];
    }
}
