package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The gameplay controller's jobs from the game's start: new game, the popup, continue and stage
 * select, the HUD and prompts, pause, stage clear, death, what a restart keeps, and the trial.
 */
public class GameplayTest {
    /**
     * Each test gets its own instance, so restarted starts false and the first start in every test
     * wipes the record store.
     */
    private Phone phone;
    private boolean restarted;

    @After
    public void tearDown() throws Exception {
        this.phone.stop();
    }

    /**
     * Starts the game; a second start in the same test keeps what the first one saved.
     */
    private Phone start() throws Exception {
        // The right soft key answers the music prompt; the tune test answers with the left one
        // instead.
        this.phone = Phone.start(this.restarted).toMainMenu(Phone.RIGHT_SOFT);
        // Any later start in this test keeps the store the first one left.
        this.restarted = true;
        return this.phone;
    }

    private Object scene() throws Exception {
        return this.phone.get(this.phone.screen, "gameScene");
    }

    private int level() throws Exception {
        return (Integer) this.phone.stat("GameScene", "level");
    }

    /**
     * Clears stage 0 of a new game; without activation the next stage leads to the activation
     * screen.
     */
    private void clearTrialStage() throws Exception {
        this.start().newGame(1);
        this.phone.clearStage();
        // The test expects the trial to stop at game state 14 with the menu screen on top.
        this.phone.until(() -> this.phone.state() == 14 && this.phone.get(this.phone.screen, "activeScreen") == this.phone.get(this.phone.screen, "menu"));
    }

    @Test
    public void newGameListsDifficultiesAndStartsStageZero() throws Exception {
        this.start();
        this.phone.choose(29);
        this.phone.waitForPage(4);
        this.phone.choose(27);
        this.phone.waitForPage(7);
        // On an empty store the third difficulty entry is disabled.
        assertTrue((Boolean) this.phone.call(this.phone.menu(), "isDisabled", 2));
        // Text id 36 is difficulty 1, since newGame picks 35 + difficulty. Difficulty 1 gives 200
        // HP; difficulty 0 gives 250.
        this.phone.choose(36);
        this.phone.waitForStage();
        assertEquals(0, this.phone.callStatic("SceneManager", "getCurrentState"));
        assertEquals(200, this.phone.heroInt("maxHp"));
        assertEquals(200, this.phone.heroInt("hp"));
        assertEquals(0, this.phone.heroInt("energy"));
    }

    @Test
    public void stageClearAddsTheResultKeepsRecordsAndMeetsTheTrialGate() throws Exception {
        this.clearTrialStage();
        // Clearing stage 0 leaves level at 0; a wiped game reads -1.
        assertEquals(0, this.level());
        int[] values = (int[]) this.phone.stat("BaseScreen", "bestScores");
        // Entry 10 of bestScores must match the run's score, here and after the restart.
        assertTrue(values[10] > 0);
        assertEquals(values[10], this.phone.stat("Fighter", "score"));
        assertEquals(-1, this.phone.stat("BaseScreen", "leftSoftKey"));

        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.until(() -> this.phone.state() == 0);
        this.phone.waitForPage(0);
        this.phone.choose(29);
        this.phone.waitForPage(4);
        // With stage 0 cleared, entry 1 of page 4 (text id 28) is enabled. It still leads to state
        // 14, like the stage select below.
        assertFalse((Boolean) this.phone.call(this.phone.menu(), "isDisabled", 1));
        this.phone.choose(28);
        this.phone.until(() -> this.phone.state() == 14);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitForPage(0);
        this.phone.choose(30);
        this.phone.waitForPage(6);
        assertFalse((Boolean) this.phone.call(this.phone.menu(), "isDisabled", 1));
        // Stage select now offers entry 1 but not entry 2.
        assertTrue((Boolean) this.phone.call(this.phone.menu(), "isDisabled", 2));
        this.phone.choose(53);
        this.phone.until(() -> this.phone.state() == 14);

        // Stopping and starting again with the kept store must bring back the level, difficulty,
        // best score and score.
        this.phone.stop();
        this.start();
        assertEquals(0, this.level());
        assertEquals(1, this.phone.stat("BaseScreen", "difficulty"));
        assertEquals(values[10], ((int[]) this.phone.stat("BaseScreen", "bestScores"))[10]);
        assertEquals(values[10], this.phone.stat("Fighter", "score"));
        assertTrue((Boolean) this.phone.stat("GameScreen", "firstRun"));
    }

    @Test
    public void newGameOverProgressAsksAndYesWipesIt() throws Exception {
        this.clearTrialStage();
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitForPage(0);
        this.phone.choose(29);
        this.phone.waitForPage(4);
        this.phone.choose(27);
        // The confirmation popup belongs to the menu object, so its flag is read there.
        Object screen = this.phone.get(this.phone.screen, "menu");
        this.phone.until(() -> this.phone.get(screen, "popupOpen"));
        // The right soft key declines, and the cursor still moves afterwards.
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.until(() -> !(Boolean) this.phone.get(screen, "popupOpen"));
        this.phone.press(Phone.DOWN);
        assertEquals(1, this.phone.cursor());
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        this.phone.until(() -> this.phone.get(screen, "popupOpen"));
        // The left soft key confirms, which wipes progress and opens the difficulty list.
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitForPage(7);
        assertEquals(-1, this.level());
        assertEquals(0, this.phone.stat("Fighter", "score"));
    }

    @Test
    public void stageSelectOffersTheChaptersReached() throws Exception {
        this.start();
        this.phone.choose(30);
        this.phone.waitForPage(6);
        assertFalse((Boolean) this.phone.call(this.phone.menu(), "isDisabled", 0));
        assertTrue((Boolean) this.phone.call(this.phone.menu(), "isDisabled", 1));
        // Entry 1 is disabled on a new store, so choosing it leaves page 6 open five frames later.
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        this.phone.frames(5);
        assertEquals(6, this.phone.get(this.phone.menu(), "page"));
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        this.phone.waitForStage();
        assertEquals(0, this.phone.callStatic("SceneManager", "getCurrentState"));
    }

    @Test
    public void hudRollsTheScoreAndShowsHintsAndTheComboCount() throws Exception {
        this.start().newGame(0);
        Object hero = this.phone.hero();
        this.phone.call(hero, "addScore", 500);
        this.phone.until(() -> (Integer) this.phone.stat("Fighter", "displayedScore") > 0);
        // The HUD counts up towards the score over several frames rather than jumping to it.
        assertTrue((Integer) this.phone.stat("Fighter", "displayedScore") < 500);
        this.phone.until(() -> (Integer) this.phone.stat("Fighter", "displayedScore") == 500);
        // A tick count of 315 is enough for a hint to show.
        hero.getClass().getField("ticks").set(hero, 315);
        this.phone.until(() -> (Integer) this.phone.stat("GameScene", "hintTicks") > 0);
        this.phone.call(hero, "addComboHit");
        this.phone.call(hero, "addComboHit");
        assertEquals(2, this.phone.get(hero, "combo"));
        // The combo count falls back to 0 on its own once the hits stop.
        this.phone.until(() -> (Integer) this.phone.get(hero, "combo") == 0);
    }

    @Test
    public void pauseMenuResumesRestartsHelpsAndQuits() throws Exception {
        this.start().newGame(0);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitForPage(1);
        assertTrue((Boolean) this.phone.stat("GameScene", "paused"));
        int ticks = this.phone.heroInt("ticks");
        // While paused, the hero's ticks must not move.
        this.phone.frames(5);
        assertEquals(ticks, this.phone.heroInt("ticks"));
        this.phone.choose(5);
        this.phone.until(() -> !(Boolean) this.phone.stat("GameScene", "paused"));
        this.phone.until(() -> this.phone.heroInt("ticks") > ticks);

        this.phone.hold('6');
        this.phone.until(() -> this.phone.heroInt("x") > 80);
        this.phone.release('6');
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitForPage(1);
        // Text id 10 restarts the stage, which puts the hero back at x 40.
        this.phone.choose(10);
        this.phone.waitForLoad();
        this.phone.until(() -> this.phone.heroInt("x") == 40);

        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitForPage(1);
        this.phone.choose(6);
        this.phone.waitForPage(3);
        // Opening page 3 from the pause menu marks a resume as pending; backing out to page 1
        // clears it.
        assertTrue((Boolean) this.phone.get(this.scene(), "resumePending"));
        this.phone.press(Phone.FIRE);
        this.phone.until(() -> this.phone.state() == 4);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitForPage(3);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitForPage(1);
        assertFalse((Boolean) this.phone.get(this.scene(), "resumePending"));

        this.phone.choose(11);
        this.phone.waitForPage(9);
        // Text id 20 on page 9 goes back to the pause menu. Text id 21 quits to the main menu and
        // closes the stage.
        this.phone.choose(20);
        this.phone.waitForPage(1);
        this.phone.choose(11);
        this.phone.waitForPage(9);
        this.phone.choose(21);
        this.phone.until(() -> this.phone.get(this.phone.screen, "activeScreen") == this.phone.get(this.phone.screen, "menu"));
        this.phone.waitForPage(0);
        assertFalse((Boolean) this.phone.stat("GameScene", "stageOpen"));
    }

    @Test
    public void theTuneComesBackWhenTheGameGoesOnAfterAnInterruption() throws Exception {
        // This bypasses start() so the music prompt is answered with the left soft key. Assigning
        // phone still lets tearDown stop it.
        this.phone = Phone.start(false).toMainMenu(Phone.LEFT_SOFT).newGame(0);
        Player[] players = (Player[]) this.phone.stat("SoundPlayer", "players");
        this.phone.until(() -> players[0] != null && players[0].getState() == Player.STARTED);
        assertTrue((Boolean) this.phone.callStatic("SoundPlayer", "isPlaying", 0));
        // Pausing the MIDlet stops the tune and opens the pause menu. The tune returns only once
        // the game is resumed from that menu.
        this.phone.pause();
        this.phone.waitForPage(1);
        assertFalse(players[0] != null && players[0].getState() == Player.STARTED);
        this.phone.resume();
        this.phone.choose(5);
        this.phone.until(() -> players[0] != null && players[0].getState() == Player.STARTED);
    }

    @Test
    public void deathEndsTheGameWithRetryOrQuit() throws Exception {
        this.start().newGame(0);
        Object hero = this.phone.hero();
        // At difficulty 0 the hero has 250 HP, so this leaves 1.
        this.phone.call(hero, "adjustHp", -249);
        this.phone.hold('6');
        this.phone.frames(10);
        this.phone.release('6');
        this.phone.until(() -> this.phone.get(this.scene(), "gameOver"));
        // Soft keys are pressed only after more than 20 result ticks.
        this.phone.until(() -> (Integer) this.phone.get(this.scene(), "resultTicks") > 20);
        // The left soft key retries: the stage reloads with full HP and no game over.
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitForLoad();
        this.phone.until(() -> this.phone.heroInt("hp") == 250);
        assertFalse((Boolean) this.phone.get(this.scene(), "gameOver"));
        this.phone.call(this.phone.hero(), "adjustHp", -250);
        this.phone.call(this.phone.hero(), "setAction", 9, true);
        this.phone.until(() -> (Integer) this.phone.get(this.scene(), "resultTicks") > 20);
        // After the second death, the right soft key quits to the main menu.
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitForPage(0);
    }

    @Test
    public void timedPromptsLeadWhereTheHeroCodeSendsThem() throws Exception {
        this.start().newGame(0);
        Object hero = this.phone.hero();
        this.phone.call(hero, "addEnergy", 100);
        this.phone.press('1');
        // With full energy, key 1 starts a timed prompt. Left unanswered, it ends with the hero
        // idle and the dash skill off.
        this.phone.until(() -> (Integer) this.phone.stat("GameScene", "qteTicks") > 0);
        this.phone.until(() -> this.phone.heroInt("state") == 0);
        assertFalse((Boolean) this.phone.get(hero, "dashSkillActive"));

        // A unit 60 px ahead of the hero is placed before the prompt. Mashing 5 then ends in hero
        // state 137 with the prompt closed.
        this.phone.callStatic("SceneManager", "addPendingSpawn", 1, 0, this.phone.heroInt("x") + 60, this.phone.heroInt("y"), false, 9999);
        this.phone.call(hero, "addEnergy", 100);
        this.phone.press('1');
        this.phone.until(() -> (Integer) this.phone.stat("GameScene", "qteTicks") > 0);
        this.mash();
        this.phone.until(() -> this.phone.heroInt("state") == 137);
        assertEquals(0, this.phone.stat("GameScene", "qteTicks"));
    }

    private void mash() throws Exception {
        // Four full presses, each settled before the next, so each one counts as its own press.
        for (int i = 0; i < 4; ++i) {
            this.phone.press('5');
        }
    }

    @Test
    public void grabAndEscapePromptsAnswerTimelyPresses() throws Exception {
        this.start().newGame(0);
        this.phone.hold('6');
        // Walking into the enemy starts a grab.
        this.phone.until(() -> (Integer) this.phone.stat("GameScene", "grabTicks") > 0);
        this.phone.release('6');
        Object victim = this.phone.stat("Fighter", "victim");
        int hp = (Integer) this.phone.get(victim, "hp");
        this.phone.press('5');
        this.phone.until(() -> this.phone.heroInt("state") == 30);
        this.phone.until(() -> this.phone.heroInt("state") == 31 || this.phone.heroInt("state") == 32);
        // Only state 31 asks for mashing before state 32.
        if (this.phone.heroInt("state") == 31) {
            this.mash();
            this.phone.until(() -> this.phone.heroInt("state") == 32);
        }
        this.phone.until(() -> this.phone.heroInt("state") == 0);
        assertFalse((Boolean) this.phone.get(this.phone.hero(), "grabbing"));
        assertTrue((Integer) this.phone.get(victim, "hp") < hp);
        this.phone.until(() -> ((Number) this.phone.get(victim, "state")).intValue() == 5);

        Object random = this.phone.stat("DeviceScreen", "random");
        // Only nextInt() is fixed; Random's other methods draw from next(int) and stay random.
        // Zero here is what leads to hero state 12.
        this.phone.setStat("DeviceScreen", "random", new Random() {
            @Override
            public int nextInt() {
                return 0;
            }
        });
        this.phone.until(() -> this.phone.heroInt("state") == 12);
        // Restored at once so later rolls are not all zero.
        this.phone.setStat("DeviceScreen", "random", random);
        this.mash();
        this.phone.until(() -> this.phone.heroInt("state") == 16 || this.phone.heroInt("state") == 13);
        this.phone.until(() -> this.phone.stat("Fighter", "captor") == null);
    }
}
