package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules under the stage jobs, in stage 0 of a new game: palette swaps,
 * hits and contact, removing a unit from its slot, the dash's target scan, the hero's hook order
 * and the stage result.
 * The tests that change the scene run with the game paused, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneRulesTest {
    /**
     * One game serves all tests, so each test starts from the state the previous one left.
     */
    private static Phone phone;

    @BeforeClass
    public static void startStage() throws Exception {
        phone = Phone.start(false).toMainMenu(Phone.RIGHT_SOFT).newGame(0);
    }

    @AfterClass
    public static void stopGame() throws Exception {
        phone.stop();
    }

    private Object world() throws Exception {
        return phone.get(phone.hero(), "world");
    }

    private Object[] units() throws Exception {
        return (Object[]) phone.stat("SceneManager", "sprites");
    }

    private int count() throws Exception {
        return ((Number) phone.stat("SceneManager", "activeCount")).intValue();
    }

    @Test
    public void a_swappedPalettesGiveOneFileTwoColours() throws Exception {
        Object world = this.world();
        // Images 2 and 3 have the same width but differ in the top-left pixel.
        Image plain = (Image) phone.call(world, "getImage", 2);
        Image swapped = (Image) phone.call(world, "getImage", 3);
        int[] a = new int[1];
        int[] b = new int[1];
        plain.getRGB(a, 0, 1, 0, 0, 1, 1);
        swapped.getRGB(b, 0, 1, 0, 0, 1, 1);
        assertEquals(plain.getWidth(), swapped.getWidth());
        assertNotEquals(a[0], b[0]);
    }

    @Test
    public void b_theHeroEndsAnActionBeforeTheNextOneStarts() throws Exception {
        Object hero = phone.hero();
        phone.until(() -> phone.heroInt("state") == 0);
        phone.press('5');
        // Key 5 starts state 38. With ready set, a second press chains into 39 and clears ready.
        phone.until(() -> phone.heroInt("state") == 38);
        hero.getClass().getField("ready").set(hero, true);
        phone.press('5');
        phone.until(() -> phone.heroInt("state") == 39);
        assertFalse((Boolean) phone.get(hero, "ready"));
        phone.until(() -> phone.heroInt("state") == 0);
        assertEquals(0, ((Number) phone.get(hero, "mode")).intValue());
    }

    @Test
    public void c_theStageResultCountsTheTimeTaken() throws Exception {
        Object hero = phone.hero();
        int result = (Integer) phone.call(hero, "getStageResult");
        // elapsedTime stays 10000 higher for the later tests.
        phone.setStat("GameScene", "elapsedTime", (Integer) phone.stat("GameScene", "elapsedTime") + 10000);
        assertTrue((Integer) phone.call(hero, "getStageResult") < result);
    }

    @Test
    public void d_hitsNeedTheAttackBoxOnTheBodyInTheSameLane() throws Exception {
        // From here on the game stays paused, so frames do not undo the scene changes below.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForPage(1);
        Object hero = phone.hero();
        // This unit stays outside the sprite list; only meetHero brings it against the hero.
        Object enemy = phone.type("Unit").getConstructors()[0].newInstance(this.world());
        int x = phone.heroInt("x");
        int y = phone.heroInt("y");
        phone.call(enemy, "spawn", 1, 2, x + 20, y, true, 9999);
        phone.call(enemy, "setAction", 2, true);
        enemy.getClass().getField("step").setInt(enemy, 1);
        // Facing right, then left, lays the attack box out for facing left. Entries 0 and 2 are
        // then both negative, to the left of the unit.
        phone.call(enemy, "setFacingLeft", false);
        phone.call(enemy, "setFacingLeft", true);
        int[] box = (int[]) phone.get(enemy, "attackBox");
        assertTrue(box[0] < 0 && box[2] < 0);
        phone.call(enemy, "meetHero", hero);
        int hp = phone.heroInt("hp");
        // At difficulty 0 the hero starts at 250 HP.
        assertTrue(hp < 250);

        // 20 px off in y is another lane, so no damage is done.
        enemy.getClass().getField("y").setInt(enemy, y + 20);
        // attacker is cleared before each further meetHero, so only box and lane decide.
        hero.getClass().getField("attacker").set(hero, null);
        phone.call(enemy, "meetHero", hero);
        assertEquals(hp, phone.heroInt("hp"));

        enemy.getClass().getField("y").setInt(enemy, y);
        // Facing right puts the box on the side away from the hero, who stands 20 px to the left.
        phone.call(enemy, "setFacingLeft", false);
        hero.getClass().getField("attacker").set(hero, null);
        phone.call(enemy, "meetHero", hero);
        assertEquals(hp, phone.heroInt("hp"));
    }

    @Test
    public void e_actorsNearerTheBottomAreDrawnLater() throws Exception {
        Object[] units = this.units();
        // Set 30 px above the hero's ground line, the enemy must come before the hero in
        // drawOrder, which holds slot numbers.
        units[1].getClass().getField("groundY").setInt(units[1], phone.heroInt("groundY") - 30);
        phone.call(this.world(), "sortDrawOrder");
        int[] order = (int[]) phone.stat("SceneManager", "drawOrder");
        int heroAt = -1;
        int enemyAt = -1;
        for (int i = 0; i < this.count(); ++i) {
            heroAt = order[i] == 0 ? i : heroAt;
            enemyAt = order[i] == 1 ? i : enemyAt;
        }
        assertTrue(enemyAt < heroAt);
    }

    @Test
    public void f_removingAUnitMovesTheLastIntoItsSlot() throws Exception {
        // Slots 0 to 2 hold the hero, an enemy and an item.
        assertEquals(3, this.count());
        Object[] units = this.units();
        Object enemy = units[1];
        Object item = units[2];
        int enemyTeam = (Integer) phone.get(enemy, "recordIndex");
        int itemTeam = (Integer) phone.get(item, "recordIndex");
        // Removing slot 1 moves the last unit into it and leaves the removed one just past
        // activeCount.
        phone.callStatic("SceneManager", "deactivateSprite", enemy);
        assertEquals(2, this.count());
        assertTrue(this.units()[1] == item);
        assertEquals(1, ((Number) phone.get(item, "slot")).intValue());
        // slotMap is indexed by recordIndex and gives the slot, or -1 once removed.
        byte[] slots = (byte[]) phone.stat("SceneManager", "slotMap");
        assertEquals(1, slots[itemTeam]);
        assertEquals(-1, slots[enemyTeam]);
        assertTrue(this.units()[2] == enemy);
    }

    @Test
    public void g_theTargetScanPassesAUnitBeyondTheLockedEdgeAndStaysAmongTheActive() throws Exception {
        int x = phone.heroInt("x");
        int y = phone.heroInt("y");
        Object far = phone.callStatic("SceneManager", "createSprite", 1, 2, x, y, true, 9999);
        // gone is removed again at once and sits beyond activeCount. far is put 400 px right of
        // the view before the camera locks.
        Object gone = phone.callStatic("SceneManager", "createSprite", 1, 2, x + 30, y, true, 9999);
        phone.call(gone, "setAction", 2, true);
        phone.callStatic("SceneManager", "deactivateSprite", gone);
        far.getClass().getField("x").setInt(far, (Integer) phone.stat("TileMap", "viewX") + 400);
        phone.callStatic("TileMap", "lockCamera");
        int last = this.count() - 1;
        Object random = phone.stat("DeviceScreen", "random");
        phone.setStat("DeviceScreen", "random", new Random() {
            @Override
            public int nextInt() {
                // Twice the last active index: with three active units, last is 2 and nextInt()
                // gives 4.
                return last << 1;
            }
        });
        try {
            phone.call(phone.hero(), "findNearestTarget");
        } finally {
            phone.setStat("DeviceScreen", "random", random);
        }
        // The scan must pick neither the unit beyond the locked edge nor the removed one.
        assertNull(phone.stat("Fighter", "hitTarget"));
    }
}
