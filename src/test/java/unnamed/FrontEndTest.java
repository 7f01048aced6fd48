package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * The jobs of the front end, each from the game's start: intro, menus, pages and interruption.
 */
public class FrontEndTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (this.phone != null) {
            this.phone.stop();
        }
    }

    private int state() throws Exception {
        return this.phone.state();
    }

    private Object menu() throws Exception {
        return this.phone.menu();
    }

    private int cursor() throws Exception {
        return this.phone.cursor();
    }

    private boolean musicPlaying() throws Exception {
        // Channel 0 may hold no player yet, which counts as silent.
        Player player = ((Player[]) this.phone.stat("SoundPlayer", "players"))[0];
        return player != null && player.getState() == Player.STARTED;
    }

    private void toMainMenu(int softKey) throws Exception {
        // LEFT_SOFT at the music prompt turns sound on, RIGHT_SOFT leaves it off.
        this.phone = Phone.start(false).toMainMenu(softKey);
    }

    private void waitForPage(int page) throws Exception {
        this.phone.waitForPage(page);
    }

    private void choose(int item) throws Exception {
        this.phone.choose(item);
    }

    @Test
    public void launchWithMusicOnShowsTheLoaderThenTheMainMenu() throws Exception {
        this.toMainMenu(Phone.LEFT_SOFT);
        Object loader = this.phone.get(this.phone.screen, "pageLoader");
        int tip = (Integer) this.phone.get(loader, "tipId");
        // The loader's tip is drawn from ids 95 to 117.
        assertTrue(tip >= 95 && tip <= 117);
        assertEquals(0, state());
        assertEquals(0, this.phone.stat("BaseScreen", "leftSoftKey"));
        assertEquals(-1, this.phone.stat("BaseScreen", "rightSoftKey"));
        assertTrue((Boolean) this.phone.callStatic("SoundPlayer", "isSoundOn"));
        this.phone.until(this::musicPlaying);
    }

    @Test
    public void launchWithMusicOffStaysSilent() throws Exception {
        this.toMainMenu(Phone.RIGHT_SOFT);
        assertFalse((Boolean) this.phone.callStatic("SoundPlayer", "isSoundOn"));
        assertFalse(this.musicPlaying());
    }

    @Test
    public void mainMenuCursorScrollsAndTapsSelect() throws Exception {
        this.toMainMenu(Phone.RIGHT_SOFT);
        this.phone.press('8');
        assertEquals(1, this.cursor());
        // UP from the first item wraps to the last, 7, and scrolls the list.
        this.phone.press('2');
        this.phone.press(Phone.UP);
        assertEquals(7, this.cursor());
        assertTrue((Integer) this.phone.get(this.menu(), "scrollOffset") > 0);
        // DOWN from the last wraps to 0 and resets the scroll.
        this.phone.press(Phone.DOWN);
        assertEquals(0, this.cursor());
        assertEquals(0, this.phone.get(this.menu(), "scrollOffset"));
        int[] rows = (int[]) this.phone.get(this.menu(), "itemY");
        int fontHeight = (Integer) this.phone.stat("DeviceScreen", "fontHeight");
        // Half the font height below the row's top hits the middle of the row; the first tap moves
        // the cursor, the second selects.
        this.phone.tap(120, rows[2] + fontHeight / 2);
        assertEquals(2, this.cursor());
        this.phone.tap(120, rows[2] + fontHeight / 2);
        this.phone.until(() -> state() == 5);
    }

    @Test
    public void greyedItemsCannotBeChosen() throws Exception {
        this.toMainMenu(Phone.RIGHT_SOFT);
        this.choose(29);
        this.waitForPage(4);
        assertTrue((Boolean) this.phone.call(this.menu(), "isDisabled", 1));
        // Pressing '5' with the greyed item 1 in reach must leave page 4 and state 0 unchanged.
        this.phone.press('8');
        this.phone.press('5');
        this.phone.frames(10);
        assertEquals(4, this.phone.get(this.menu(), "page"));
        assertEquals(0, state());
    }

    @Test
    public void soundSettingTurnsMusicOnAndBack() throws Exception {
        this.toMainMenu(Phone.RIGHT_SOFT);
        this.choose(4);
        this.waitForPage(2);
        // With sound off the cursor starts on 1; after turning it on it starts on 0.
        assertEquals(1, this.cursor());
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        this.phone.until(() -> state() == 0);
        this.phone.until(this::musicPlaying);
        this.waitForPage(0);
        this.choose(4);
        this.waitForPage(2);
        assertEquals(0, this.cursor());
    }

    @Test
    public void helpTopicsOpenScrollingTextsAndBackGoesUpOneLevel() throws Exception {
        this.toMainMenu(Phone.RIGHT_SOFT);
        this.choose(6);
        this.waitForPage(3);
        // items is one longer than the three topics.
        assertEquals(3, ((short[]) this.phone.get(this.menu(), "items")).length - 1);
        this.phone.press('8');
        this.phone.press('5');
        this.phone.until(() -> state() == 4);
        Object screen = this.phone.get(this.phone.screen, "menu");
        this.phone.until(() -> (Integer) this.phone.get(screen, "itemCount") > (Integer) this.phone.get(screen, "pageSize"));
        // Holding '8' without release keeps scrolling past the first step.
        this.phone.call(this.phone.screen, "keyPressed", (int) '8');
        this.phone.until(() -> (Integer) this.phone.get(screen, "scrollOffset") > 1);
        this.phone.call(this.phone.screen, "keyReleased", (int) '8');
        this.phone.press('2');
        // RIGHT_SOFT goes back one level: from the text to page 3, then to the title.
        this.phone.press(Phone.RIGHT_SOFT);
        this.waitForPage(3);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.until(() -> state() == 0);
    }

    @Test
    public void aboutScrollsAndBackReturnsToTheTitle() throws Exception {
        this.toMainMenu(Phone.RIGHT_SOFT);
        this.choose(7);
        this.phone.until(() -> state() == 2);
        int first = (Integer) this.phone.stat("GameScreen", "scrollPos");
        this.phone.until(() -> (Integer) this.phone.stat("GameScreen", "scrollPos") > first);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.until(() -> state() == 0);
    }

    @Test
    public void recordsSwitchDifficultyAndPage() throws Exception {
        this.toMainMenu(Phone.RIGHT_SOFT);
        this.choose(26);
        this.phone.until(() -> state() == 5);
        Object screen = this.phone.get(this.phone.screen, "menu");
        // Keys are pressed only once the slide settles, so each acts on a still view.
        this.phone.until(() -> this.phone.get(screen, "slideX").equals(this.phone.get(screen, "slideTarget")));
        this.phone.press(Phone.RIGHT);
        assertEquals(1, this.phone.get(screen, "selected"));
        this.phone.until(() -> this.phone.get(screen, "slideX").equals(this.phone.get(screen, "slideTarget")));
        this.phone.press(Phone.DOWN);
        assertEquals(1, this.phone.get(screen, "pageStart"));
        this.phone.press('4');
        assertEquals(0, this.phone.get(screen, "selected"));
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.until(() -> state() == 0);
    }

    @Test
    public void moreGamesRequestsTheLinkAndQuitsWhenThePhoneMust() throws Exception {
        this.toMainMenu(Phone.RIGHT_SOFT);
        // With exitOnRequest the phone must quit after the link request, as some phones do.
        this.phone.exitOnRequest = true;
        this.choose(220);
        this.phone.until(() -> this.phone.requests.size() == 1);
        assertEquals("http://wap.games.example/?from=game", this.phone.requests.get(0));
        this.phone.until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void exitAsksThenShowsTheExitScreenAndQuits() throws Exception {
        this.toMainMenu(Phone.RIGHT_SOFT);
        this.choose(8);
        this.waitForPage(8);
        assertEquals(18, this.phone.call(this.menu(), "itemAt", 0));
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        this.phone.until(() -> state() == 13 && this.phone.stat("BaseScreen", "rightSoftKey").equals(2));
        assertNotNull(this.phone.get(this.phone.get(this.phone.screen, "menu"), "exitImage"));
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        // Exiting sends exactly one request.
        assertEquals(1, this.phone.requests.size());
    }

    @Test
    public void interruptionShowsThePauseScreenAndAnyKeyRestores() throws Exception {
        this.toMainMenu(Phone.LEFT_SOFT);
        this.phone.until(this::musicPlaying);
        this.phone.pause();
        this.phone.until(() -> state() == 12);
        assertFalse(this.musicPlaying());
        // The pause screen clears the left soft key.
        assertEquals(-1, this.phone.stat("BaseScreen", "leftSoftKey"));
        this.phone.resume();
        // Resuming alone keeps the pause screen; only a key restores the menu and its music.
        this.phone.frames(5);
        assertEquals(12, state());
        this.phone.press('7');
        this.phone.until(() -> state() == 0 && this.phone.stat("BaseScreen", "leftSoftKey").equals(0));
        this.phone.until(this::musicPlaying);
        this.waitForPage(0);
    }
}
