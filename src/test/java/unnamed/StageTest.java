package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The stage jobs in stage 0, from a new game: the map and the view, the hero's moves and
 * skills, enemies, grabbing and items.
 */
public class StageTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        this.phone = Phone.start(false).toMainMenu(Phone.RIGHT_SOFT).newGame(0);
    }

    @After
    public void tearDown() throws Exception {
        this.phone.stop();
    }

    private Object[] units() throws Exception {
        int count = ((Number) this.phone.stat("SceneManager", "activeCount")).intValue();
        Object[] all = (Object[]) this.phone.stat("SceneManager", "sprites");
        Object[] active = new Object[count];
        System.arraycopy(all, 0, active, 0, count);
        return active;
    }

    private Object unitOfKind(int kind) throws Exception {
        return this.unitOfKind(kind, false);
    }

    private Object unitOfKind(int kind, boolean spawned) throws Exception {
        for (Object unit : this.units()) {
            if ((Integer) this.phone.get(unit, "kind") == kind && !(Boolean) this.phone.get(unit, "dead")
                    && (!spawned || (Integer) this.phone.get(unit, "recordIndex") == 9999)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Ends the enemies in view, so what a test does next is not interrupted.
     */
    private void clearEnemies() throws Exception {
        for (Object unit : this.units()) {
            if ((Boolean) this.phone.call(unit, "isMobile")) {
                unit.getClass().getField("dead").set(unit, true);
            }
        }
        this.phone.frames(2);
    }

    private int num(Object unit, String field) throws Exception {
        return ((Number) this.phone.get(unit, field)).intValue();
    }

    /**
     * Puts a unit of kind with action variant next to the hero through the scene's own spawn
     * queue.
     */
    private Object spawnAtHero(int kind, int variant, int dx) throws Exception {
        Object hero = this.phone.hero();
        this.phone.callStatic("SceneManager", "addPendingSpawn", kind, variant, this.num(hero, "x") + dx, this.num(hero, "y"), false, 9999);
        return this.phone.until(() -> this.unitOfKind(kind, true));
    }

    private void waitIdle() throws Exception {
        this.phone.until(() -> this.phone.heroInt("state") == 0);
    }

    @Test
    public void stageShowsTheMapAndTheViewFollowsTheHero() throws Exception {
        Object hero = this.phone.hero();
        assertTrue(this.phone.stat("TileMap", "target") == hero);
        assertEquals(60, this.phone.stat("TileMap", "mapCols"));
        assertEquals(40, this.phone.heroInt("x"));
        this.phone.hold('6');
        this.phone.until(() -> (Integer) this.phone.stat("TileMap", "viewX") > 60);
        this.phone.release('6');
        assertTrue(this.phone.heroInt("x") > 150);
    }

    @Test
    public void heroWalksRunsAttacksAndUsesSkillsWithEnergy() throws Exception {
        this.clearEnemies();
        int y = this.phone.heroInt("y");
        this.phone.hold('2');
        this.phone.until(() -> this.phone.heroInt("y") < y - 10);
        this.phone.release('2');
        this.waitIdle();
        this.phone.press('4');
        this.phone.press('4');
        this.phone.until(() -> this.phone.heroInt("state") == 2);
        this.phone.press('6');
        this.waitIdle();
        this.phone.press('5');
        this.phone.until(() -> this.phone.heroInt("state") == 38);
        this.waitIdle();

        Object hero = this.phone.hero();
        this.phone.call(hero, "addEnergy", 100);
        this.phone.press('3');
        assertEquals(3, this.num(hero, "shieldHits"));
        assertEquals(60, this.num(hero, "energy"));
        assertNotNull(this.phone.until(() -> this.unitOfKind(18)));
        this.phone.press('7');
        this.phone.until(() -> this.phone.heroInt("state") == 45);
        this.waitIdle();
        this.phone.call(hero, "addEnergy", 100);
        this.phone.press('9');
        this.phone.until(() -> this.phone.heroInt("state") == 53);
        this.waitIdle();
        this.phone.call(hero, "addEnergy", 100);
        this.phone.press('1');
        this.phone.until(() -> this.phone.heroInt("state") == 136);
        assertEquals(20, this.num(hero, "energy"));
        assertTrue((Integer) this.phone.stat("GameScene", "qteTicks") > 0);
    }

    @Test
    public void enemiesComeAttackAreHitAndStayDead() throws Exception {
        this.phone.hold('6');
        Object enemy = this.phone.until(() -> this.unitOfKind(1));
        this.phone.release('6');
        int full = this.phone.heroInt("maxHp");
        this.phone.until(() -> this.phone.heroInt("hp") < full);
        int recordIndex = this.num(enemy, "recordIndex");
        this.phone.until(() -> {
            this.phone.press('5');
            return !(Boolean) this.phone.call(enemy, "isAlive") || this.num(enemy, "recordIndex") != recordIndex;
        });
        this.phone.until(() -> (Byte) ((byte[]) this.phone.stat("SceneManager", "slotMap"))[recordIndex] == -1);
        byte[] scene = (byte[]) this.phone.stat("SceneManager", "sceneData");
        int offset = ((int[]) this.phone.stat("SceneManager", "sceneOffsets"))[recordIndex];
        assertEquals(0, scene[offset + 4] & 0x10);
        this.phone.frames(10);
        assertEquals(-1, ((byte[]) this.phone.stat("SceneManager", "slotMap"))[recordIndex]);
    }

    @Test
    public void aDazedEnemyIsHeldCarriedAndThrown() throws Exception {
        this.clearEnemies();
        Object enemy = this.spawnAtHero(1, 10, 50);
        this.phone.hold('6');
        this.phone.until(() -> this.phone.heroInt("state") == 26 || this.phone.heroInt("state") == 24);
        this.phone.release('6');
        this.phone.until(() -> this.phone.heroInt("state") == 26);
        assertEquals(8, this.num(enemy, "state"));
        this.phone.hold('6');
        this.phone.until(() -> this.phone.heroInt("state") == 27);
        this.phone.release('6');
        this.phone.frames(2);
        enemy.getClass().getField("hp").setInt(enemy, 20);
        this.phone.press('5');
        this.phone.until(() -> this.num(enemy, "state") == 9);
        this.phone.until(() -> this.num(enemy, "state") == 5);
        assertNull(this.phone.stat("Fighter", "heldUnit"));
        assertEquals(0, this.num(enemy, "hp"));
        assertEquals(1, this.phone.heroInt("kills"));
    }

    @Test
    public void aHitFreesTheEnemyTheHeroIsSeizing() throws Exception {
        this.clearEnemies();
        Object enemy = this.spawnAtHero(1, 10, 50);
        this.phone.hold('6');
        this.phone.until(() -> this.phone.heroInt("state") == 24);
        this.phone.call(enemy, "attackUnit", this.phone.hero(), false);
        this.phone.release('6');
        assertNull(this.phone.stat("Fighter", "heldUnit"));
        this.phone.until(() -> this.phone.heroInt("state") == 26);
    }

    @Test
    public void theShieldBlocksThreeHitsAndThenWearsOff() throws Exception {
        this.clearEnemies();
        Object hero = this.phone.hero();
        this.phone.call(hero, "addEnergy", 100);
        this.phone.press('3');
        this.phone.until(() -> !(Boolean) this.phone.get(hero, "usingSkill"));
        this.spawnAtHero(1, 0, 30);
        this.phone.until(() -> this.num(hero, "shieldHits") == 0);
        int full = this.phone.heroInt("maxHp");
        this.phone.until(() -> this.phone.heroInt("hp") < full);
    }

    @Test
    public void anEnemyInPlayStaysWhenTheViewLeavesItsPlace() throws Exception {
        this.phone.hold('6');
        this.phone.until(() -> ((byte[]) this.phone.stat("SceneManager", "slotMap"))[2] != -1);
        this.phone.release('6');
        Object enemy = this.units()[((byte[]) this.phone.stat("SceneManager", "slotMap"))[2]];
        Object hero = this.phone.hero();
        hero.getClass().getField("x").setInt(hero, 40);
        this.phone.until(() -> (Integer) this.phone.stat("TileMap", "viewX") == 0);
        this.phone.frames(5);
        assertEquals(this.num(enemy, "slot"), ((byte[]) this.phone.stat("SceneManager", "slotMap"))[2]);
        assertEquals(2, this.num(enemy, "recordIndex"));
    }

    @Test
    public void itemsHealAndWeaponsChangeTheStyle() throws Exception {
        this.clearEnemies();
        Object hero = this.phone.hero();
        this.phone.call(hero, "adjustHp", -100);
        this.spawnAtHero(19, 4, 0);
        this.phone.until(() -> this.phone.stat("Fighter", "nearbyItem") != null);
        this.phone.press('5');
        this.phone.until(() -> this.num(hero, "points") == 100);
        assertEquals(this.num(hero, "maxHp"), this.num(hero, "hp"));
        this.waitIdle();

        this.spawnAtHero(19, 7, 0);
        this.phone.until(() -> this.phone.stat("Fighter", "nearbyItem") != null);
        this.phone.press('5');
        this.phone.until(() -> this.num(hero, "attackStyle") == 3);
        assertEquals(10, this.num(hero, "ammo"));
        this.waitIdle();
        for (int shot = 0; shot < 9; ++shot) {
            this.phone.press('5');
            this.phone.until(() -> this.phone.heroInt("state") == 109);
            this.waitIdle();
        }
        assertEquals(1, this.num(hero, "ammo"));
        this.phone.press('5');
        this.phone.until(() -> this.phone.heroInt("state") == 143);
        assertTrue((Boolean) this.phone.stat("GameScene", "helpShown"));
        this.phone.until(() -> this.num(hero, "ammo") == 10);

        this.phone.call(hero, "setAction", 9, true);
        this.phone.until(() -> this.num(hero, "attackStyle") == 0);
        assertNotNull(this.phone.until(() -> this.unitOfKind(19, true)));
    }

    @Test
    public void cratesAreLiftedCarriedAndThrown() throws Exception {
        this.clearEnemies();
        Object crate = this.spawnAtHero(20, 0, 10);
        this.phone.until(() -> this.phone.stat("Fighter", "nearbyItem") == crate);
        this.phone.press('5');
        this.phone.until(() -> this.phone.heroInt("state") == 19);
        assertEquals(1, this.num(crate, "state"));
        this.phone.until(() -> this.num(crate, "height") > 40);
        this.phone.press('5');
        this.phone.until(() -> this.num(crate, "state") == 2);
        this.phone.until(() -> (Boolean) this.phone.get(crate, "dead") || this.num(crate, "kind") != 20);
    }

    @Test
    public void thrownWeaponsFlyAndHurtEnemies() throws Exception {
        this.clearEnemies();
        Object enemy = this.spawnAtHero(1, 0, 150);
        Object hero = this.phone.hero();
        this.spawnAtHero(19, 8, 0);
        this.phone.until(() -> this.phone.stat("Fighter", "nearbyItem") != null);
        this.phone.press('5');
        this.phone.until(() -> this.num(hero, "attackStyle") == 4);
        this.waitIdle();
        this.phone.press('6');
        this.phone.press('6');
        this.phone.until(() -> this.phone.heroInt("state") == 2);
        this.phone.press('5');
        Object shot = this.phone.until(() -> this.unitOfKind(24, true));
        assertEquals(0, this.num(hero, "attackStyle"));
        assertTrue(this.num(shot, "vx") > 0);
        this.phone.until(() -> this.num(enemy, "hp") < 60);
    }
}
