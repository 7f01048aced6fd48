/*
 * Implements the player-controlled fighter: it reads input, runs a per-state update keyed on
 * numeric action ids in state and nextState, and handles grabs, carried items, weapons, energy
 * skills, per-stage scoring and upgrade and style stats that outlive a stage. Each frame
 * updatePlayerControl calls readInput, which may call handleInput to pick new actions, then
 * updateHero for the current state's behaviour, then score easing, combo decay and stamina regain.
 * When an action ends, updateNextAction chooses the follow-up state, and onActionStart reacts when
 * a new state begins. The links to other units (held, captor, victim, carried item and so on) are
 * static, so every Fighter instance shares them; clearReferences drops any that point at a given
 * unit. saveStats and loadStats must keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A Unit with player behaviour; attackStyle indexes STYLE_LAYERS (0 to 5), and styles 4 and 5 are
 * thrown weapons with no level, counter or finisher.
 */
public class Fighter extends Unit
{

	/**
	 * Energy cap before upgrades; prepareForStage and updateMaxStats add energyBonus for upgrade
	 * slot 0.
	 */
	public static final int MAX_ENERGY = 100;

	// base max hp for each difficulty
	public static final short[] BASE_MAX_HP = new short[] {
		250, 200, 150
	};

	/**
	 * Per-stage counter, zeroed on a new stage; it is worth 50 each in getStageResult.
	 */
	public int kills;
	/**
	 * Current hit chain; updateCombo drops it to 0 when comboTimer runs out.
	 */
	public int combo;
	public int maxCombo;
	/**
	 * Incremented by recoverFromFall; each one costs 300 in getStageResult.
	 */
	public int deaths;
	/**
	 * Hit points actually lost, summed by adjustHp after clamping, so damage below 0 hp is not
	 * counted.
	 */
	public int damageTaken;
	public int bonus;
	public int points;
	/**
	 * Kept in 0..maxEnergy by addEnergy; skills compare it with SKILL_COSTS before spending.
	 */
	public int energy;
	public int maxEnergy;

	/**
	 * Base crit percent, restored to 15 by prepareForStage; getCritChance adds the upgrade bonus.
	 */
	public int critChance = 15;
	public int luckBase = 50;
	public int defenseBase = 0;
	/**
	 * Score value shown on screen; animateScore eases it toward score instead of jumping.
	 */
	public static int displayedScore;
	/**
	 * Static and saved by saveStats, so it carries across stages; addScore never lets it go below
	 * 0.
	 */
	public static int score;
	/**
	 * Kept in 0..80 by changeStamina and regainStamina and reset to 40; if a hit drops it to 0,
	 * attackUnit treats that hit as heavy.
	 */
	public int stamina;
	// 0 = hp/energy/luck, 1 = defense, 2 = critical, 3 = grab
	public static int[] upgradeLevels = new int[4];
	// level of each attack style
	public static int[] styleLevels = new int[4];
	// how often each attack style was used
	public static int[] styleUsage = new int[4];
	// energy cost of super, burst, counter and finisher
	public static final short[] SKILL_COSTS = new short[] {
		80, 40, 40, 50
	};
	/**
	 * Set to 60 by each combo hit and counted down by updateCombo.
	 */
	private int comboTimer;
	// sprite layer shown for each attack style, -1 for none
	public static final byte[] STYLE_LAYERS = new byte[] {
		-1, 3, 4, 5, 2, 7
	};
	/**
	 * Unit currently held in the hold and throw states; static like the links below, and cleared
	 * by prepareForStage, cancelActions and clearReferences.
	 */
	static Unit heldUnit;
	/**
	 * Unit that has caught this fighter (event 10); while it is set, attackUnit ignores hits from
	 * any other source.
	 */
	static Unit captor;
	/**
	 * First unit hit during a skill; states 54 and 56 steer toward it.
	 */
	static Unit chaseTarget;
	/**
	 * Unit targeted by the grab prompt and then by the grab start, stun and finish sequence in
	 * updateNextAction.
	 */
	static Unit victim;
	/**
	 * Item picked up in state 18 and let go in state 21; it follows the fighter while set.
	 */
	static Unit carriedItem;
	/**
	 * Item within reach, read by handleAttackKey and applyItem.
	 */
	static Unit nearbyItem;
	/**
	 * Dash target picked by findNearestTarget for the super and dash chain.
	 */
	static Unit hitTarget;
	static Unit lastHit;
	/**
	 * Set when a skill starts; the next entry into state 0 or 2 clears it and grants
	 * invulnerability.
	 */
	public boolean usingSkill;
	public boolean dashing;
	/**
	 * True from trySuper until updateSuperQte resolves the quick-time event.
	 */
	public boolean dashSkillActive;
	/**
	 * Hits a shield still blocks; tryBurst sets it to 3 and attackUnit spends one per block.
	 */
	public int shieldHits;
	/**
	 * Dashes left in a dash chain; -1, or any lower value, means no chain is running, since
	 * isSpecialCharge tests for more than -1.
	 */
	public int dashCount;
	/**
	 * Rounds for style 3; refillAmmo sets it to 10.
	 */
	public int ammo;
	public boolean reserved;
	/**
	 * Static countdown set to 40 by startInvulnerability and lowered by one in each updateHero
	 * pass.
	 */
	public static int invulnerableTicks;
	// animation ids used by each attack style
	public static final short[][] STYLE_ANIMS = new short[][] {		
			{ 38, 39, 40, 41, 42, 43, 46, 47, 48, 49, 50, 45, 53, 54,

			55, 56, 57
			}, { 58, 59, 60, 61, 62, 66, 67, 68, 69, 70, 71, 72, 77, 78,

			79, 80, 81
			}, { 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101,

			102, 105, 106
			}, { 112, 113, 114, 115, 116, 117, 118, 123, 124, 125, 126,

			127, 128, 129, 130, 131
			},

			{ 33, 34, 35
			}, { 132, 133
			}
	};
	/**
	 * Set only after loadStats has read every value without an exception.
	 */
	public static boolean statsLoaded;

	static int limitX = 1000;

	static int limitY = 1000;
	public static int stepSize = 20;
	/**
	 * Rolled in onActionStart for the actions in isSpecialAction and cleared at the start of every
	 * action; while set, getAttackDamage doubles.
	 */
	public boolean critical;
	/**
	 * Set when the fighter comes to rest in state 139 during a cutscene; updateQte then resolves
	 * the finisher quick-time event first.
	 */
	public boolean finishPending;
	// heal percentages of the healing items
	public static final byte[] HEAL_PERCENT = new byte[] {
		25, 25, 90
	};
	/**
	 * While true, readInput ignores keys and updateHero hands control to updateCutscene.
	 */
	public static boolean cutsceneActive;
	/**
	 * Selects the script in updateCutscene: 0 forces a run to the right, 1 pans the camera to
	 * cutsceneActor and back.
	 */
	public static int cutsceneType;
	public static int cutsceneTicks;
	/**
	 * Step of the type 1 camera pan, 0 to 3.
	 */
	public static int cutsceneStep;
	public static Unit cutsceneActor;
	/**
	 * Value of 0, 1 or 2 set through setActionState; while it is 1 the fighter is invulnerable and
	 * readInput clears keys every frame.
	 */
	public int actionState;
	/**
	 * Snapshot of the other unit's hp and x taken by captureStart.
	 */
	public int captureHp;
	public int captureHpStart;
	public int captureX;
	/**
	 * Number of times setActionState entered value 1 since attachTo reset it.
	 */
	public int captureCount;

	/**
	 * BaseScreen.difficulty indexes BASE_MAX_HP, so it must be 0 to 2; upgrade bonuses are only
	 * added later, by prepareForStage or updateMaxStats.
	 */
	public Fighter(SceneManager scene)
    {
		super(scene);
		maxHp = BASE_MAX_HP[BaseScreen.difficulty];
		hp = maxHp;
		maxEnergy = MAX_ENERGY;
	}

	/**
	 * Writes 4 upgrade levels, 4 style levels, 4 usage counts and then the score, 13 ints in all;
	 * an exception is printed and swallowed, so the stream may hold only part of the record.
	 */
	public static void saveStats(DataOutputStream out)
    {
		try
        {
			int count = upgradeLevels.length;

			for (int i = 0; i < count; i++)
            {
				out.writeInt(upgradeLevels[i]);
			}

			count = styleLevels.length;

			for (int i = 0; i < count; i++)
            {
				out.writeInt(styleLevels[i]);
			}

			count = styleUsage.length;

			for (int i = 0; i < count; i++)
            {
				out.writeInt(styleUsage[i]);
			}

			out.writeInt(score);
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the fields in the same order saveStats writes them; on an exception, values read so
	 * far stay replaced, the rest keep their old values, and statsLoaded stays false.
	 */
	public static void loadStats(DataInputStream in)
    {
		try
        {
			int count = upgradeLevels.length;

			for (int i = 0; i < count; i++)
            {
				upgradeLevels[i] = in.readInt();
			}

			count = styleLevels.length;

			for (int i = 0; i < count; i++)
            {
				styleLevels[i] = in.readInt();
			}

			count = styleUsage.length;

			for (int i = 0; i < count; i++)
            {
				styleUsage[i] = in.readInt();
			}

			score = in.readInt();
			statsLoaded = true;
		}
        catch (Exception e)
        {
			e.printStackTrace();
		}
	}

	/**
	 * Zeroes the persistent upgrade, style and usage stats and the score; statsLoaded is left as
	 * it is.
	 */
	public static void resetStats()
	{
		int count = upgradeLevels.length;

		for (int i = 0; i < count; i++)
        {
			upgradeLevels[i] = 0;
		}

		count = styleLevels.length;

		for (int i = 0; i < count; i++)
        {
			styleLevels[i] = 0;
		}

		count = styleUsage.length;

		for (int i = 0; i < count; i++)
        {
			styleUsage[i] = 0;
		}

		score = 0;
	}

	/**
	 * Runs at the start of each stage attempt; the crit, luck and defense bases are always
	 * restored, but hp, energy and the stage counters reset only when GameScene.isNewStage()
	 * reports a fresh stage, so a continued stage keeps them.
	 */
	public void prepareForStage()
    {
		critChance = 15;
		luckBase = 50;
		defenseBase = 0;
		if (GameScene.isNewStage())
        {
			GameScene.resetStage();
			// For example, at difficulty 1 with an hpBonus of 30, maxHp becomes 200 + 30 = 230,
			// and hp starts full.
			maxHp = BASE_MAX_HP[BaseScreen.difficulty]
					+ world.engine.gameScene.hpBonus(upgradeLevels[0]);
			hp = maxHp;
			maxEnergy = MAX_ENERGY + world.engine.gameScene.energyBonus(upgradeLevels[0]);
			energy = 0;
			GameScene.stageScore = 0;
			GameScene.stageTicks = 0;
			displayedScore = score;
			comboTimer = 0;
			kills = 0;
			combo = 0;
			maxCombo = 0;
			deaths = 0;
			damageTaken = 0;
			bonus = 0;
			points = 0;
			shieldHits = 0;
			ammo = 0;
			// A fresh stage always starts bare-handed; the later setAttackStyle call then
			// reapplies style 0's layers.
			setAttackStyle(0);
		}

		// Only a shield kept from a continued stage can show here, because a fresh stage has just
		// zeroed shieldHits.
		if (hasShield())
        {
			world.engine.gameScene.showAura(1, x, y, false);
		}

		// Reapplies the sprite layers for the current style, since layerFrames may not match it
		// after the reset.
		setAttackStyle(attackStyle);
		resetStamina();
		heldUnit = null;
		captor = null;
		attacker = null;
		chaseTarget = null;
		victim = null;
		carriedItem = null;
		nearbyItem = null;
		hitTarget = null;
		lastHit = null;

		usingSkill = false;
		dashing = false;
		dashSkillActive = false;
		// -1 marks that no dash chain is running.
		dashCount = -1;
		deactivate(false);
	}

	
	/**
	 * Recomputes both caps from the current vitality level; the current hp and energy are left as
	 * they are.
	 */
	public void updateMaxStats() {
		maxHp = BASE_MAX_HP[BaseScreen.difficulty] + world.engine.gameScene.hpBonus(upgradeLevels[0]);
		maxEnergy = MAX_ENERGY + world.engine.gameScene.energyBonus(upgradeLevels[0]);
	}
	
	/**
	 * Decrements first, then reports true when that shot took ammo to 0 or below, for example from
	 * 1 to 0; callers then switch to reload state 143, and the help prompt is shown.
	 */
	public boolean spendAmmo() {
		ammo--;
		if (ammo <= 0) {
			GameScene.showHelp();
			return true;
		}
		return false;
	}
	
	public void refillAmmo() {
		ammo = 10;
	}
	
	/**
	 * Stores the style, then walks STYLE_LAYERS: every other style's layer is hidden with -1, and
	 * the chosen style's layer is restored from the sprite data's default frame. For example,
	 * style 2 shows layer 4 and hides layers 3, 5, 2 and 7; style 0 has no layer, so all are
	 * hidden.
	 */
	public void setAttackStyle(int style)
    {
		attackStyle = (byte) style;

		int count = STYLE_LAYERS.length;

		for (int i = 0; i < count; i++)
        {
			if (i != style)
            {
				byte layer = STYLE_LAYERS[i];

				if (layer >= 0)
                {
					layerFrames[layer] = -1;
				}
            }
            else if (STYLE_LAYERS[i] != -1)
            {
				layerFrames[STYLE_LAYERS[i]] = getSpriteData().layerFrames[STYLE_LAYERS[i]];
			}
		}

		// Only the hero refreshes the affordable-skill display and hides the help prompt; the
		// prompt stays for style 3, where spendAmmo shows it when ammo runs out.
		if (this == SceneManager.hero)
        {
			world.engine.gameScene.updateAffordableSkills();
			if (attackStyle != 3)
            {
				GameScene.hideHelp();
			}
		}
        else
        {
			// Fighters other than the hero always have layer 9 hidden.
			layerFrames[9] = -1;
		}
	}

	public int getUsageCount(int style)
    {
		return styleUsage[style];
	}

	public int getDefense()
    {
		int armor = world.engine.gameScene.defenseBonus(upgradeLevels[1]);
		return defenseBase + armor;
	}

	 public int getVitalityLevel() {
			return upgradeLevels[0];
	 }
	 
	 public int getDefenseLevel() {
			return upgradeLevels[1];
		}
	 public int getGrabLevel() {
			return upgradeLevels[3];
		}
	/**
	 * The thrown-weapon styles 4 and 5 have no level entry, so they count as level 0.
	 */
	public int getStyleLevel()
    {
		if (attackStyle >= 0 && attackStyle < 4)
        {
			return styleLevels[attackStyle];
		}
        else
        {
			return 0;
		}
	}

	public int getRank(int style)
    {
		if (style >= 0 && style < 4) {
			return styleLevels[style];
		}
        else
        {
			return 0;
		}
	}

	/**
	 * True while a skill, a shot, a critical action or super armor is active.
	 */
	public boolean updateRetreat()
    {
		return isUsingSkill() || isShooting() || critical || superArmor;
	}

	/**
	 * Reacts to event codes sent by other units. Event 0 means this fighter now holds other: that
	 * unit's stats 3 and 4 become the tick counts at which the hold loop in updateHero sends it
	 * actions 5 and 6. Events 1 to 4 release the hold in different ways, and events 10 and 15 set
	 * or clear the captor.
	 */
	public void handleEvent(int event, Unit other)
    {
		switch (event)
        {
		case 0:
			heldUnit = other;
			holdTicks = 0;
			struggleTicks = other.getStat(3);
			breakFreeTicks = other.getStat(4);
			setAction(24, true);
			break;

		case 1:
		case 2:
			heldUnit = null;
			break;

		case 3:
			heldUnit = null;
			setAction(0, true);
			break;

		case 4:
			heldUnit = null;
			nextState = 25;
			break;

		case 10:
			captor = other;
			break;

		case 12:
			setAction(12, true);
			break;

		case 15:
			captor = null;
			setAction(11, true);
			break;

		}
	}

	/**
	 * Grabbing only starts on the floor (y equal to baseY) with no victim yet, while moving,
	 * outside a skill and without a thrown weapon. The chance is the target's stat 5 plus the grab
	 * upgrade bonus; for example 20 + 10 succeeds 30 times in 100. On success the target gets
	 * action 6 and the prompt appears 40 pixels above its floor.
	 */
	public void tryGrab(Unit target)
    {
		if (y != baseY || victim != null)
        {
            return;
        }

		if (!isUsingSkill() && (vx != 0 || vy != 0) && !hasThrowingWeapon())
        {
			int bonusChance = world.engine.gameScene.grabBonus(getGrabLevel());

			if (DeviceScreen.chance(target.getStat(5) + bonusChance, 100))
            {
				target.doAction(6);
				victim = target;
				GameScene.showGrabPrompt(target.x, target.baseY - 40);
			}
		}
        else
        {
            return;
        }
	}

	/**
	 * Gives 40 ticks of invulnerability, counted down in updateHero.
	 */
	public void startInvulnerability()
    {
		invulnerableTicks = 40;
		world.engine.gameScene.showAura(1, x, y, true);
	}

	/**
	 * Invulnerable while actionState is 1, during a skill, off the ground (height not 0), during
	 * the invulnerability countdown, in the block states 36 and 37, while grabbing, or in state
	 * 16.
	 */
	public boolean isInvulnerable()
    {
		if (actionState == 1)
        {
			return true;
		}

		if (isUsingSkill() || height != 0 || invulnerableTicks > 0)
        {
			return true;
		}

		if (state != 36 && state != 37)
        {
			if (grabbing)
            {
				return true;
			}

			if (state == 16)
            {
				return true;
			}

			return false;
		}

		return true;
	}

	public boolean isUsingSkill()
    {
		return usingSkill;
	}

	public boolean pickNextState()
    {
		return true;
	}

	/**
	 * Held flags also count a press made this frame. In a cutscene or while input is locked, the
	 * flags are not reassigned and keep their last values.
	 */
	public void readInput()
    {
		if (actionState == 1)
        {
			// actionState 1 turns a run (state 2) back to idle and discards this frame's keys.
			if (state == 2)
            {
				setAction(0, true);
			}

			DeviceScreen.clearKeys();
		}

		if (cutsceneActive || GameScene.inputLocked)
        {
			return;
		}

		upPressed = DeviceScreen.isKeyPressed(516);
		downPressed = DeviceScreen.isKeyPressed(32776);
		leftPressed = DeviceScreen.isKeyPressed(2049);
		rightPressed = DeviceScreen.isKeyPressed(8194);
		upHeld = DeviceScreen.isKeyDown(516) || upPressed;
		downHeld = DeviceScreen.isKeyDown(32776) || downPressed;
		leftHeld = DeviceScreen.isKeyDown(2049) || leftPressed;
		rightHeld = DeviceScreen.isKeyDown(8194) || rightPressed;

		// Choosing actions from the keys is skipped while the scene manager is in its default
		// state.
		if (!SceneManager.isDefaultState())
        {
			handleInput();
		}
	}

	/**
	 * Input is read first so that updateHero already sees the actions it chose this frame; score,
	 * combo and stamina are updated after.
	 */
	public void updatePlayerControl()
    {
		readInput();
		updateHero();
		animateScore();
		updateCombo();
		regainStamina();
	}

	public boolean hasFreeHands()
    {
		return heldUnit == null && carriedItem == null && !grabbing && !isUsingSkill();
	}

	/**
	 * Styles 4 and 5 are the thrown weapons.
	 */
	public boolean hasThrowingWeapon()
    {
		return attackStyle > 3;
	}

	/**
	 * Runs every updateHero while a victim is set, and only in mode 0. When the quick-time event
	 * succeeds with free hands and the contact boxes overlap, a melee fighter turns opposite the
	 * victim's facing, moves to the victim plus or minus 1 pixel, starts the style's grab action
	 * and counts a kill. A true result makes updateHero skip the rest of the frame. A failed event
	 * sends the victim action 7 and lets it go.
	 */
	public boolean resolveGrabPrompt()
    {
		if (mode == 0) {
			if (GameScene.grabQteSuccess())
            {
				if (hasFreeHands() && overlapsBox(contactBox, victim.x, victim.y, victim.contactBox, 0))
                 {
					if (!hasThrowingWeapon())
                    {
						setFacingLeft(!victim.isFacingLeft());
						setAction(getGrabStartAction(), true);
						int facing = victim.isFacingLeft() ? -1 : 1;
						x = victim.x + facing;
						y = victim.y + 1;
						grabbing = true;
						addKill();
						GameScene.hideGrabPrompt();
					}
					return true;
				}
			}
            else if (GameScene.grabQteFailed())
            {
				victim.doAction(7);
				victim = null;
			}
		}
		return false;
	}

	/**
	 * Style 0 to 3 throw actions; -1 for the thrown-weapon styles.
	 */
	public int getThrowAction()
    {
		int action = -1;

		switch (attackStyle)
        {
		case 0:
			action = 28;
			break;

		case 1:
			action = 82;
			break;

		case 2:
			action = 107;
			break;

		case 3:
			action = 111;
			break;

		}

		return action;
	}

	/**
	 * Style 0 to 3 grab finish actions; updateNextAction ends the grab when this one completes.
	 */
	public int getGrabFinishAction()
    {
		int action = -1;

		switch (attackStyle)
        {
		case 0:
			action = 32;
			break;

		case 1:
			action = 76;
			break;

		case 2:
			action = 95;
			break;

		case 3:
			action = 122;
			break;

		}

		return action;
	}

	public boolean isGrabFinishing()
    {
		return state == getGrabFinishAction();
	}

	/**
	 * Style 0 to 3 grab start actions; resolveGrabPrompt enters it, and updateNextAction then
	 * rolls for the stun.
	 */
	public int getGrabStartAction()
    {
		int action = -1;

		switch (attackStyle)
        {
		case 0:
			action = 30;
			break;

		case 1:
			action = 74;
			break;

		case 2:
			action = 92;
			break;

		case 3:
			action = 120;
			break;

		}

		return action;
	}

	/**
	 * Style 0 to 3 actions for the stunned-victim phase; the stun quick-time event is resolved in
	 * updateNextAction.
	 */
	public int getGrabStunAction()
    {
		int action = -1;

		switch (attackStyle)
        {
		case 0:
			action = 31;
			break;

		case 1:
			action = 75;
			break;

		case 2:
			action = 93;
			break;

		case 3:
			action = 121;
			break;

		}

		return action;
	}

	/**
	 * Sums the unit's base damage, the style's damage at its level, and a bonus looked up from the
	 * hero's upgrade slot 1 through getDefenseLevel; a critical doubles it with a shift. For
	 * example 12 + 5 + 3 = 20, or 40 on a crit.
	 */
	public int getAttackDamage()
    {
		int styleBonus = world.engine.gameScene.styleDamage(attackStyle, getStyleLevel());
		int upgradeBonus = world.engine.gameScene.damageBonus(SceneManager.hero.getDefenseLevel());
		int total = damage + styleBonus + upgradeBonus;
		if (critical)
			total <<= 1;
		return total;
}

	/**
	 * Same bonuses on a fixed base of 10, with no critical doubling.
	 */
	public int getGrabFinishDamage()
    {
		int styleBonus = world.engine.gameScene.styleDamage(attackStyle, getStyleLevel());
		int upgradeBonus = world.engine.gameScene.damageBonus(SceneManager.hero.getDefenseLevel());
		return 10 + styleBonus

		+ upgradeBonus;
	}
	
	public int getCritChance()
    {
		return world.engine.gameScene.critBonus(upgradeLevels[2]) + critChance;
	}

	/**
	 * One action from each melee style's animation list; onActionStart rolls for a critical when
	 * one of these starts.
	 */
	public boolean isSpecialAction(int action)
    {
		switch (action)
        {
		case 43:
		case 62:
		case 85:
		case 117:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Free only in mode 0, outside the pit-fall state 140, and with nothing held or carried.
	 */
	public boolean isFreeToMove()
    {
		return mode == 0 && state != 140 && heldUnit == null && carriedItem == null;
	}

	/**
	 * Starts the pit fall: it drops any hold, forces vx to plus or minus 1 (0 becomes -1), and
	 * moves the floor 500 pixels down so the fighter keeps falling; recoverFromFall puts baseY
	 * back.
	 */
	public void fallIntoPit()
    {
		setAction(140, true);
		cancelActions();
		vx = vx > 0 ? 1 : -1;
		baseY += 500;
	}

	/**
	 * If the fighter is still above the view bottom and off pit tiles, it simply gets up with
	 * action 11. Otherwise it is placed three cells above the map bottom and moved left two cells
	 * at a time until it is off pit tiles. Either way it is healed to full through the clamp in
	 * adjustHp, loses penalty points, counts a death, and any captor is sent action 4 and dropped.
	 */
	public void recoverFromFall(int penalty)
    {
		int attr = TileMap.getTileAttr(x, y);
		int bottom = TileMap.getViewBottom();
		if (y < bottom && !isPitTile(attr))
        {
			setAction(11, true);
		}
        else
        {
			y = TileMap.mapPixelHeight - TileMap.cellHeight
					* 3;

			while (isPitTile(TileMap.getTileAttr(
					x, y)))
            {
				x -= TileMap.cellWidth * 2;
			}

			setAction(0, true);
		}

		// The fall into a pit lowered baseY; the floor is where the fighter now stands.
		baseY = y;
		startInvulnerability();
		adjustHp(maxHp);
		addScore(-penalty);
		deaths++;

		if (captor != null)
        {
			captor.doAction(4);
			captor = null;
		}
	}

	/**
	 * Per-frame behaviour for the current state. The checks before the switch (stage exit, pit and
	 * slope tiles, falling out of view, cutscene hand-off, grab prompt) can return early and skip
	 * the state logic.
	 */
	private void updateHero() {
		int attr = TileMap.getTileAttr(x, y);

		// Walking onto an exit tile ends the stage with result 1, but only when no mobile units
		// remain or a cutscene is running.
		if (isExitTile(attr)
				&& (vx != 0 || vy != 0)) {

			if (cutsceneActive || countEnemies(false) == 0) {

				GameScene.endStage(1);

				return;

			}

		}

		if (SceneManager.isSpecialState()) {

			if (hasLanded()
					&& isPitTile(attr)) {

				fallIntoPit();

				return;

			}

			// On the floor, the two special tile kinds start action 138 with a forced facing
			// (right for one, left for the other, and the left one not in scene state 28), and pit
			// tiles start the fall unless it has already started.
			if (y == baseY && height == 0) {

				if (isStateFour(attr)) {

					if ((vx > 0 || vy > 0) && isFreeToMove()) {

						setFacingLeft(false);
						setAction(138, true);

					}

				} else if (isStateFive(attr)) {

					if (SceneManager.getCurrentState() != 28
							&& (vx < 0 || vy < 0) && isFreeToMove()) {

						setFacingLeft(true);
						setAction(138, true);

					}

				} else if (isPitTile(attr)
						&& state != 140) {

					fallIntoPit();

				}

			} else if (isFalling()
					&& y > TileMap
							.getViewBottom() + 300) {

				GameScene.endStage(2);

			}

			if (cutsceneActive
					&& state == 139
					&& vy == 0) {

				finishPending = true;

				world.engine.gameScene.showFinisherText();

			}

		}

		if (cutsceneActive) {

			updateCutscene();

			return;

		}

		// The countdown only runs outside cutscenes, because the cutscene branch returns above.
		if (invulnerableTicks > 0) invulnerableTicks--;

		if (victim != null
				&& resolveGrabPrompt()) {

			return;

		}

		switch (state) {

		case 0:

			// Idle with a shield up and an enemy behind in mode 0 turns to the special attack 134
			// on its own; after 320 idle ticks an idle hint shows and the tick count restarts.
			if (hasShield() && shouldSpecial(false)) {

				setAction(134, false);

			}

			if (ticks > 320) {

				GameScene.showIdleHint();
				ticks = 0;

			}

			break;

		case 7:
		case 48:
		case 68:
		case 71:
		case 128:

			// Airborne states wait for landing and then move to their queued nextState.
			if (hasLanded()) {

				setAction(nextState, true);

			}

			if (state == 7) {

				engageNearby();
				
			}

			break;

		case 12:

			// Struggle quick-time event while caught. Success breaks free half the time (state 16,
			// captor sent 4 and dropped); otherwise it is state 13 and captor action 3, and the
			// captor is only cleared when state 13 ends. Failure means state 9 and captor action
			// 5.
			if (GameScene.qteSuccess()) {

				if (DeviceScreen.chance(
						50, 100)) {

					setAction(16, true);

					if (captor != null) {

						captor.doAction(4);
						captor = null;

					}

				} else {

					setAction(13, true);

					if (captor != null) {

						captor.doAction(3);

					}

				}

			} else if (GameScene.qteFailed()) {

				setAction(9, true);

				if (captor != null) {

					captor.doAction(5);

				}

			}

			break;

		case 18:

			// The first frame with a nonzero action point is the moment the item is taken, unless
			// the item is stunned or something is already carried.
			if (nearbyItem != null
					&& (actionPoint[0] != 0 || actionPoint[1] != 0)
					&& !nearbyItem.stunned
					&& carriedItem == null) {

				nearbyItem.setPhase(0);

				carriedItem = nearbyItem;
				nearbyItem = null;

			}

			if (carriedItem != null) {

				carriedItem.followLeader(false);

			}

			break;

		case 19:
		case 20:

			if (carriedItem != null) {

				carriedItem.followLeader(false);

			}

			break;

		case 21:

			// The first frame whose action point is zero lets the carried item go with phase 1.
			if (actionPoint[0] == 0
					&& actionPoint[1] == 0
					&& carriedItem != null) {

				carriedItem.setPhase(1);
				carriedItem = null;

			}

			if (carriedItem != null) {

				carriedItem.followLeader(false);
				
			}

			break;

		case 24:
		case 26:
		case 27:

			// holdTicks counts frames held; the equality tests send action 5 exactly at
			// struggleTicks and action 6 exactly at breakFreeTicks. For example, with 30 and 90
			// the held unit struggles at tick 30 and breaks free at tick 90.
			if (heldUnit != null) {

				heldUnit.followLeader(true);

				holdTicks++;

				if (holdTicks == struggleTicks) {
					
					heldUnit.setNextAction(5);
					
				} else if (holdTicks == breakFreeTicks) {
					
					heldUnit.setNextAction(6);
					
				}

			}

			break;

		case 28:

			if (heldUnit != null) {

				// Throw: the held unit follows until the last frame and is then sent action 2.
				if (isLastFrame()) {

					heldUnit.setNextAction(2);
					
				} else {
					
					heldUnit.followLeader(false);
					
				}

			}

			break;

		case 47:
		case 67:

			// These states hand over to nextState as soon as downward motion begins.
			if (isFalling()) {

				setAction(nextState, true);

			}

			break;

		case 54:
		case 56:

			if (chaseTarget != null) {

				// The fighter's y moves 2 pixels per tick toward the chased unit's floor until it
				// is within 2 pixels of it.
				if (y > chaseTarget.baseY + 2) {

					y -= 2;

				} else if (y < chaseTarget.baseY - 2) {

					y += 2;

				}

				// Chasing ends once the fighter passes the chased unit by 18 pixels or reaches the edge
				// of the view in its direction of travel.
				if ((vx > 0 && (x > chaseTarget.x + 18	|| getRightX() >= TileMap.getViewRight()))
						|| (vx < 0 && (x < chaseTarget.x - 18 || getLeftX() <= 0))) {

					setAction(nextState, true);

				} else if (!isMoveAllowed()) {

					setAction(0, true);

				}

			}

			break;

		case 82:
		case 107:
		case 111:

			if (state == 111) {

				updateAiming();

			}

			// The held unit stays attached while the frame has a horizontal action point; the
			// first frame where it is 0 releases it with action 3.
			if (actionPoint[0] != 0) {

				if (heldUnit != null) {

					heldUnit.followLeader(true);

				}

			} else {

				if (heldUnit != null) {

					heldUnit.setNextAction(3);
					heldUnit = null;

				}

			}

			break;

		case 98:

			// In state 98 the fighter turns around and moves on as soon as a unit is found behind
			// it; if movement is blocked first, it goes idle.
			Unit behind = findUnitBehind();
			 
			if (behind != null) {

				flip(false);
				setAction(nextState, true);

			} else if (!isMoveAllowed()) {

				setAction(0, true);

			}

			break;

		case 100:

			// Casts effect 9 once per frame step, when the action point is set and timer is 0.
			if (actionPoint[0] != 0 && timer == 0) {

				castAt(9);

			}

			break;

		case 101:

			// On landing all motion stops and a quick-time event starts.
			if (hasLanded()) {

				vx = 0;
				vy = 0;
				height = 0;

				GameScene.startQte();

			}

			break;

		case 115:

			// Looks for a grabbable unit every frame until one is found, which is sent action 8
			// and then follows; updateNextAction moves on to 116 if something was grabbed.
			if (heldUnit == null) {

				heldUnit = findGrabbable();

				if (heldUnit != null) {

					heldUnit.setNextAction(8);

				}

			}

			if (heldUnit != null) {

				heldUnit.followLeader(true);
				
			}

			break;

		case 116:

			updateAiming();

			if (heldUnit != null) {

				heldUnit.followLeader(true);
				
			}

			break;

		case 129:

			// When nothing was grabbed by the action-point frame, the dash chain goes on: with
			// dashes left the fighter dashes (137) at the nearest target, or ends the chain if
			// none is found; with no dashes left it goes idle. A held unit is let go with action 9
			// once the vertical action point reaches 0.
			if (heldUnit == null) {

				heldUnit = findGrabbable();

				if (heldUnit != null) {
					
					heldUnit.setNextAction(8);
					
				} else if (actionPoint[0] != 0) {

					if (dashCount > 0) {

						findNearestTarget();

						if (hitTarget != null) {

							turnToward(hitTarget, true);
							setAction(137, true);
							dashCount--;

						} else {

							endDashSkill();

						}

					} else {

						setAction(0, true);

					}
					
				}
				
			} else if (heldUnit != null) {

				heldUnit.followLeader(true);

				if (actionPoint[1] == 0) {

					heldUnit.setNextAction(9);
					heldUnit = null;

				}
				
			}

			break;

		case 137:

			// Dash: vy is 8 toward the target's floor and snaps to it within 6 pixels; the fighter
			// keeps steering while 50 or more pixels away and movement is allowed. Once both
			// speeds are 0 it is placed 28 pixels to the side it faces from, for example target x
			// 300 facing left gives x 328, and a free finisher fires.
			if (hitTarget != null) {

				int targetY = hitTarget.baseY;
				int padding = 6;
				
				if (y < targetY - padding) {
					
					vy = 8;
					
				} else if (y > targetY + padding) {

					vy = -8;
					
				}

				if (distanceY(hitTarget) < padding) {
					
					vy = 0;
					y = targetY;
					
				}

				if (distanceX(hitTarget) >= 50 && isMoveAllowed()) {
					
					turnToward(hitTarget, true);
					
				} else {
					
					vx = 0;
					
				}

				if (vx == 0 && vy == 0) {

					turnToward(hitTarget, true);
					
					int facingStep = 28;
					x = hitTarget.x + (isFacingLeft() ? facingStep : -facingStep);
					
					tryFinisher(true);
					
				}

			} else {

				// The target vanished, so the chain ends and the fighter goes idle.
				endDashSkill();
				setAction(0, true);
				
			}

			break;

		case 140:

			if (hasLanded()) {

				setAction(nextState, true);
				
			}

			break;
			

		case 142:

			// Launches the thrown weapon as effect attackStyle + 1 (style 4 gives 5, style 5 gives
			// 6) and returns to bare hands.
			if (actionPoint[0] != 0 && hasWeapon()) {
				
				castAt(attackStyle - 4 + 5);
				setAttackStyle(0);

			}

			break;

		}

	}

	/**
	 * Shared by states 111 and 116; steps 1 and 3 pass the test, so at most two rounds are spent
	 * per pass through the animation.
	 */
	public void updateAiming() {

		// Only on odd steps below 4, once per step at timer 0. If spendAmmo finds ammo gone, it
		// switches to the reload action.
		if (step < 4 
				&& step % 2 == 1 
				&& timer == 0 
				&& spendAmmo()) {
			
			setAction(143, true);
			
			cancelActions();
		}

	}

	/**
	 * Ends the dash chain; usingSkill stays set until the next idle or run start.
	 */
	public void endDashSkill()
	{
		dashSkillActive = false;
		hitTarget = null;
		dashCount = -1;
	}
	
	/**
	 * A pending finisher quick-time event is resolved before the super one.
	 */
	public void updateQte() {
		
		if (finishPending) {

			updateFinisherQte();
			
		} else if (dashSkillActive) {

			updateSuperQte();
			
		}
		
	}
	
	/**
	 * Failing the finisher event sends the fighter into the pit-fall action 140 with no horizontal
	 * speed.
	 */
	public void updateFinisherQte()
	{
		if (GameScene.qteSuccess()) {
			
			finishPending = false;
			
			GameScene.hideQte();
			
		} else if (GameScene.qteFailed()) {
			
			finishPending = false;
			setAction(140, true);
			
			vx = 0;
			
			GameScene.hideQte();
			
		}
	}

	/**
	 * Success spends the first of the three dashes from trySuper on the nearest target, or goes
	 * idle if none is found; either outcome hides the event and ends dashSkillActive.
	 */
	public void updateSuperQte() {

		if (GameScene.qteSuccess()) {

			findNearestTarget();

			if (hitTarget == null) {

				setAction(0, true);

			} else {

				turnToward(hitTarget, true);
				setAction(137, true);
				dashCount--;

			}

			dashSkillActive = false;

			GameScene.hideQte();

		} else if (GameScene.qteFailed()) {

			setAction(0, true);

			dashSkillActive = false;

			GameScene.hideQte();

		}

	}

	/**
	 * Picks the live, standing, mobile unit with the smallest horizontal plus vertical distance,
	 * among those less than a screen width away horizontally. The scan starts at a random slot and
	 * wraps, so it covers every slot, including slot 0, once; among equal distances the first one
	 * reached wins, so ties fall randomly. When the camera is locked, units beyond the locked
	 * screen's right edge are skipped.
	 */
	public void findNearestTarget()
	{
		hitTarget = null;

		// start at a random unit and check every active unit once
		int index = DeviceScreen.randomInt(0, SceneManager.activeCount - 1);

		int checked = 0;

		int best = 99999;

		while (checked < SceneManager.activeCount)
        {
			Unit unit = SceneManager.sprites[index];

			if (unit.isMobile())
            {
				if (TileMap.locked

						&& (unit.x > TileMap.lockedX

						+ DeviceScreen.screenWidth

						|| unit.x > TileMap.mapPixelWidth))
                {
					// Units past the locked screen edge are skipped; the index wraps as below.
					index = (index + 1) % SceneManager.activeCount;
					checked++;
					continue;
				}

				if (unit.mode != 1
						&& unit.state != unit.getLyingAction() && unit.isAlive()
						&& distanceX(unit)

						< DeviceScreen.screenWidth)
                {
					int distance = distanceX(unit)

					+ distanceY(unit);

					if (distance < best)
                    {
						hitTarget = unit;
						best = distance;
					}
				}
			}

			index++;

			if (index >= SceneManager.activeCount)
            {
				index = 0;
			}

			checked++;

			// Extra guard so the scan ends once every slot has been checked.
			if (checked > SceneManager.activeCount)
            {
				break;
			}
        }
	}

	/**
	 * Returns the first mobile unit, scanning from slot 1, that is within 6 pixels vertically, not
	 * faced, and more than 10 but at most its body width plus 10 pixels away horizontally; a
	 * 30-pixel body gives a reach of 40.
	 */
	public Unit findUnitBehind()
    {
		

			for (int i = 1; i < SceneManager.activeCount; i++)
            {
				Unit unit = SceneManager.sprites[i];

				if (unit.isMobile())
                {
					int reach = unit.bodyBox[2]
							- unit.bodyBox[0] + 10;

					int distance = distanceX(unit);
					if (distanceY(unit) <= 6 && !isFacingUnit(unit)

							&& distance <= reach

							&& distance > 10)
                    {
						return unit;
					}
				}
			}
            
			return null;
		}

	/**
	 * First pass: a unit whose body box contains the frame's action point. Second pass: a faced
	 * unit whose body overlaps this one. Both passes also need a vertical distance of at most 6.
	 */
	public Unit findGrabbable()
    {

		// A zero action point means the current frame has no grab point.
		if (actionPoint[0] == 0)
        {
			return null;
		}

		for (int i = 1; i < SceneManager.activeCount; i++)
        {
			Unit unit = SceneManager.sprites[i];

			if (unit.isMobile())
            {
				int pointX = x + actionPoint[0];
				int pointY = y + actionPoint[1];
				if (distanceY(unit) <= 6 && unit.containsPoint(pointX, pointY,

				unit.bodyBox, 0))
                {
					return unit;
				}
			}
		}

		for (int i = 1; i < SceneManager.activeCount; i++)
        {
			Unit unit = SceneManager.sprites[i];

			if (unit.isMobile())
            {
				if (distanceY(unit) <= 6 && unit.overlapsBody(this)

				&& isFacingUnit(unit))
                {
					return unit;
				}
			}
		}

		return null;
	}

	/**
	 * Chooses the hit effect id. The grab finish uses the small roll for style 1 and fixed 12 for
	 * style 3, and 1 otherwise; state 13 uses the base roll and shots the medium roll. Otherwise
	 * it goes by style: for style 3 the base roll covers 112 to 114, 117, 118, 123 to 125 and 128,
	 * and every other state rolls medium.
	 */
	public int getHitEffect()
    {
		int effect = 1;
		if (state == getGrabFinishAction())
        {
			switch (attackStyle)
            {
			case 1:
				return rollSmall();

			case 3:
				effect = 12;
			}
		}
        else if (state == 13)
        {
			effect = rollBase();
		}
        else if (isShooting())
        {
			effect = rollMedium();
		}
        else
        {
			switch (attackStyle)
            {
			case 1:
				if (state != 61 && state != 70 && state != 134)

				{
					effect = rollSmall();
				}
				else
				{
					effect = rollBase();
				}
				break;

			case 3:
				if (state < 112 || state >= 115
						&& state != 117 && state != 118 && state < 123
						|| state > 125 && state != 128)
                {
					effect = rollMedium();
				}
				else
				{
					effect = rollBase();
				}
				break;

			case 5:
				effect = rollSmall();
				break;

			default:
				effect = rollBase();
			}
		}

		return effect;
	}

	/**
	 * True only when facing right, not invulnerable, and not in mode 2.
	 */
	public boolean getSpeedFrame()
    {
		if (isRightFacing() && !isInvulnerable())
        {
			if (mode == 2)
            {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Can take hold of a faced unit only with free hands while walking (1) or running (2).
	 */
	public boolean canTakeHoldOf(Unit other)
    {
		return hasFreeHands() && isFacingUnit(other)

		&& (state == 1 || state == 2);
	}

	/**
	 * Looks for an enemy behind (not faced, within 36 pixels horizontally and 6 vertically) that
	 * is in mode 0; with random set, a 20 percent roll must also pass, and it is rolled even when
	 * there is no enemy.
	 */
	public boolean shouldSpecial(boolean random)
    {
		Unit enemy = findEnemy(false, false);

		boolean allowed = true;

		if (random)
        {
			allowed = DeviceScreen.chance(20, 100);
		}

		if (enemy != null && enemy.mode == 0 && allowed)
        {
			return true;
		}

		return false;
	}

	/**
	 * Items take priority over attacks. A kind 19 weapon item maps its state to a style (state 5
	 * gives style 1) and is picked up with action 22 unless that style is already held; hidden
	 * items fall through to the attack. Kind 20 or 25 items are picked up with action 18 when
	 * faced or when their x lies strictly inside the contact box's span.
	 */
	public void handleAttackKey()
    {
		

		int itemStyle;

		if (nearbyItem != null)
        {
			switch (nearbyItem.kind) {
			case 19:
				itemStyle = nearbyItem.state - 5 + 1;

				if (!hasWeapon() || itemStyle != attackStyle) {

					if (nearbyItem.hidden) {
						break;
					}

					setAction(22, true);

					return;

				}
				break;

			case 25:
			case 20:
				int left, right, itemX;

				left = x + contactBox[0];
				right = x + contactBox[2];
				itemX = nearbyItem.x;

				if (isFacingUnit(nearbyItem)

						|| itemX > left && itemX < right)
                {
					setAction(18, true);
					return;
				}
				break;

			}
		}

		// A -1 action, possible for style 3 when shooting is blocked, does nothing; otherwise
		// dashing is set so that handleInput can cancel into a backstep.
		int action = getAttackAction();

		if (shouldSpecial(true))
        {
			action = 134;
		}

		if (action >= 0)
        {
			ready = false;
			dashing = true;
			setAction(action, true);
		}
	}

	/**
	 * Styles 1 to 3 throw the held unit with their own throw action and flag it to be thrown on
	 * release; style 0 and the thrown-weapon styles use action 28 and send the held unit action 1.
	 */
	public void attackHeldUnit()
    {
		if (heldUnit != null)
        {
			if (attackStyle != 0 && !hasThrowingWeapon())
            {
				heldUnit.throwOnRelease = true;
				setAction(getThrowAction(), true);
			}
            else
            {
				setAction(28, true);
				heldUnit.setNextAction(1);
			}
		}
	}

	public void throwCarriedItem()
    {
		if (carriedItem != null)
        {
			setAction(21, true);
		}
	}

	public void startRunAttack()
    {
		int action = getRunAttackAction();

		if (action > 0)
        {
			setAction(action, true);
			if (!hasThrowingWeapon())
            {
				onLand();
			}
		}

	}

	/**
	 * Styles 4 and 5 both map to 142, the weapon throw handled in updateHero.
	 */
	public int getRunAttackAction()
    {
		int action = -1;

		switch (attackStyle) {

		case 0:
			action = 46;
			break;

		case 1:
			action = 66;
			break;

		case 2:
			action = 86;
			break;

		case 3:
			action = 118;
			break;

		case 4:
		case 5:
			action = 142;
		}

		return action;

	}

	/**
	 * Style 3 picks in order: reload (143) with no ammo; a back shot (110) 10 percent of the time
	 * when a unit stands behind in view; then, unless shooting is blocked, a shot (109) when
	 * nothing is faced up close, or melee 112 when something is. A blocked shot leaves -1.
	 */
	public int getAttackAction() {

		int action = -1;

		switch (attackStyle) {

		case 0:

			action = 38;
			break;

		case 1:

			action = 58;
			break;

		case 2:

			action = 83;
			break;

		case 3:

			if (ammo <= 0) {

				action = 143;

			} else if (findWeakEnemy() != null
					&& DeviceScreen.chance(
							10, 100)) {

				action = 110;

			} else if (!GameScene.isShootBlocked()) {

				if (findEnemy(true, true) == null) {

					action = 109;

				} else {

					action = 112;

				}

			}

			break;

		case 4:

			action = 33;
			break;

		case 5:

			action = 132;

		}

		return action;
	}

	public boolean getAimFrame() {

		switch (state) {

		case 45:
		case 109:
		case 110:

			return true;

		}

		return false;
	}

	/**
	 * Scans from slot 1 for a unit within 6 pixels vertically and 36 horizontally, in front when
	 * facing is true and behind when it is false; includeHero also admits hero units that are not
	 * mobile.
	 */
	public Unit findEnemy(boolean facing, boolean includeHero) {

		int i;

		for (i = 1; i < SceneManager.activeCount; i++) {

			Unit unit = SceneManager.sprites[i];

			int distance, range;

			if (!unit.isMobile() && (!includeHero || !unit.isHero())
					|| distanceY(unit)

					>

					6) {

				continue;

			}

			distance = distanceX(unit);

			range = 36;

			if (distance > range) {

				continue;

			}

			if (isFacingUnit(unit) && facing
					|| !isFacingUnit(unit) && !facing) {

				return unit;

			}

		}

		return null;

	}

	/**
	 * First mobile unit in mode 0, within 6 pixels vertically, inside the view with a 30-pixel
	 * margin, and behind the fighter.
	 */
	public Unit findWeakEnemy() {

		int i;

		for (i = 1; i < SceneManager.activeCount; i++) {

			Unit unit = SceneManager.sprites[i];

			if (unit.isMobile()
					&& unit.mode == 0
					&& distanceY(unit) < 6
					&& unit.isInView(30, 30)
					&& !isFacingUnit(unit)) {

				return unit;

			}

		}

		return null;

	}

	/**
	 * Counts mobile units from slot 1, or every slot from 1 when all is true.
	 */
	public int countEnemies(boolean all) {

		int count = 0;

		for (int i = 1; i < SceneManager.activeCount; i++) {

			if (SceneManager.sprites[i]
					.isMobile()

					|| all) {

				count++;

			}

		}

		return count;

	}

	/**
	 * Style 0 to 3 counter actions; -1 otherwise, which tryCounter never reaches because it
	 * returns early for thrown weapons.
	 */
	public int getCounterAction() {

		int action = -1;

		switch (attackStyle) {

		case 0:

			action = 45;
			break;

		case 1:

			action = 77;
			break;

		case 2:

			action = 97;
			break;

		case 3:

			action = 123;

		}

		return action;
	}

	public int getFinisherAction() {

		int action = -1;

		switch (attackStyle) {

		case 0:

			action = 53;
			break;

		case 1:

			action = 79;
			break;

		case 2:

			action = 105;
			break;

		case 3:

			action = 129;

		}

		return action;
	}

	/**
	 * The super key is checked on its own, so it can fire in the same frame as one of burst,
	 * counter or finisher, which are tried in that order with only the first pressed one used.
	 */
	public void tryActionByInput() {

		if (DeviceScreen.isKeyPressed(256)) {

			trySuper();

		}

		if (DeviceScreen.isKeyPressed(1024)) {

			tryBurst();

		} else if (DeviceScreen.isKeyPressed(16384)) {

			tryCounter();

		} else if (DeviceScreen.isKeyPressed(65536)) {

			tryFinisher(false);

		}

	}

	/**
	 * Queues effect kind 14 at the fighter's x, 10 pixels below the top of its body box.
	 */
	public void emitEffect() {

		SceneManager.queueSpawn(14,
				x,
				y + bodyBox[1] + 10, isFacingLeft(),
				recordIndex);

	}

	/**
	 * Costs 80 energy and arms a chain of three dashes; the first dash only starts when
	 * updateSuperQte sees the quick-time event succeed.
	 */
	public void trySuper() {

		if (hasThrowingWeapon()) {

			return;

		}

		short cost = SKILL_COSTS[0];

		if (energy < cost) {

			return;

		}

		addEnergy(-cost);

		usingSkill = true;
		dashSkillActive = true;
		dashCount = 3;
		hitTarget = null;

		emitEffect();
		setAction(136, true);

		world.engine.gameScene.showSuperText();

	}

	public boolean hasShield() {

		return shieldHits > 0;

	}

	/**
	 * Unlike the other skills, burst also works with a thrown weapon and changes no action; it
	 * costs 40 and gives three shield hits, and usingSkill keeps the fighter invulnerable until
	 * the next idle or run start.
	 */
	public void tryBurst() {

		short cost = SKILL_COSTS[1];

		if (energy < cost) {

			return;

		}

		addEnergy(-cost);

		usingSkill = true;
		shieldHits = 3;

		emitEffect();

		world.engine.gameScene.showAura(1, x, y, false);
		world.engine.gameScene.showBurstText();
		world.engine.gameScene.showPopup(0, x, y - 20);

	}

	/**
	 * Costs 40; energy is taken before the counter action is looked up.
	 */
	public void tryCounter() {

		if (hasThrowingWeapon()) {

			return;

		}

		short cost = SKILL_COSTS[2];

		if (energy < cost) {

			return;

		}

		addEnergy(-cost);

		int action = getCounterAction();

		if (action >= 0) {

			usingSkill = true;

			setAction(action, true);

			emitEffect();

			world.engine.gameScene.showBurstText();

		}

	}

	/**
	 * A free finisher, fired at the end of a dash, skips the 50-energy cost.
	 */
	public void tryFinisher(boolean free) {

		if (hasThrowingWeapon()) {

			return;

		}

		if (!free) {

			short cost = SKILL_COSTS[3];

			if (energy < cost) {

				return;

			}

			addEnergy(-cost);

		}

		int action = getFinisherAction();

		if (action >= 0) {

			usingSkill = true;
			setAction(action, true);
			
			emitEffect();
			
			world.engine.gameScene.showBurstText();
			
		}

	}

	/**
	 * Also makes the fighter ready for the next combo input on every hit.
	 */
	public void markChaseTarget(Unit other) {

		ready = true;

		// Only the first unit hit during a skill becomes the chase target, and it is marked so it is
		// not chased twice.
		if (isUsingSkill() && chaseTarget == null) {

			chaseTarget = other;

			other.chased = true;

		}

	}

	public void clearChaseTarget() {

		if (chaseTarget != null) {

			chaseTarget.chased = false;
			chaseTarget = null;
			
		}

	}

	/**
	 * While dashing with free hands, pressing backward cancels into a backstep (36). Otherwise
	 * input is handled by state: idle, walk, run, carry, hold, and the combo attack states.
	 */
	public void handleInput() {

		if (dashing && hasFreeHands() && wantsBackward()) {

			setAction(36, true);
			
			dashing = false;

		} else {

			switch (state) {

			case 0:
				// A horizontal double tap runs in the tapped direction; a vertical double tap runs
				// with vy of plus or minus 4.
				if (DeviceScreen.isDoubleTap(10243)) {
					
					setFacingLeft(DeviceScreen.doubleTapLeft());
					setAction(2, true);
					
				} else if (DeviceScreen.isDoubleTap(33292)) {
					
					setAction(2, true);
					
					vy = upHeld ? -4 : 4;
					
				} else if (leftHeld || rightHeld) {
					
					setFacingLeft(leftHeld);
					setAction(1, true);
				} else if (upHeld || downHeld) {
					
					setAction(1, true);
					
					vy = upHeld ? -3 : 3;
					vx = 0;
					
				} else if (DeviceScreen.isKeyPressed(4112)) {
					
					handleAttackKey();
					
				} else {
					
					tryActionByInput();
					
				}

				break;

			case 1:
				// Walking ends once key code 43535 is no longer down; turning around happens only
				// when backward is held without forward.
				if (!DeviceScreen.isKeyDown(43535)) {
					
					setAction(0, true);
					
				} else {
					
					if (upHeld || downHeld) {
						
						vy = upHeld ? -3 : 3;
						
						
					} else {
						
						vy = 0;
						
					}

					if (leftHeld || rightHeld) {			

						if (vx == 0) {
							
							applyAnim();
							
						}

						if (wantsBackward() 
								&& !wantsForward()) {
							
							flip(true);
							
						}

					} else {
						
						vx = 0;
						
					}

					if (DeviceScreen.isKeyPressed(4112)) {
						
						handleAttackKey();
						
					} else {
						
						tryActionByInput();
						
					}
					
				}

				break;

			case 2:
				// Running: backward stops the run with action 3, and attack starts the style's run
				// attack.
				if (wantsBackward()) {
					
					setAction(3, true);
					
				} else {
					
					if (wantsForward() && vx == 0) {
						
						applyAnim();
						
					}

					if (upHeld || downHeld) {
						
						vy = upHeld ? -4 : 4;
						
						
					} else {
						
						vy = 0;
						
					}

					if (DeviceScreen.isKeyPressed(4112)) {
						
						startRunAttack();
						
					}
					
				}

				break;

			case 4:
			case 25:
			case 36:
			case 37:
				tryActionByInput();

				
				break;

			case 19:
				if (leftHeld || rightHeld) {
					
					setFacingLeft(leftHeld);
					setAction(20, true);
					
				} else if (upHeld || downHeld) {
					
					setAction(20, true);
					vy = upHeld ? -3 : 3;
					vx = 0;
					
				}

				if (DeviceScreen.isKeyPressed(4112)) {

					throwCarriedItem();

				}

				break;

			case 20:
				if (!DeviceScreen.isKeyDown(43535)) {

					setAction(19, true);

				} else {

					if (upHeld || downHeld) {

						vy = upHeld ? -2 : 2;

					} else {

						vy = 0;

					}

					if (leftHeld || rightHeld) {

						if (vx == 0) {

							applyAnim();

						}

						if (wantsBackward()) {

							flip(true);

						}

					} else {

						vx = 0;

					}

					if (DeviceScreen.isKeyPressed(4112)) {

						throwCarriedItem();

					}

				}

				break;

			// Holding a unit: directions walk with it (27), and holding the attack key attacks or
			// throws it.
			case 26:
				if (leftHeld || rightHeld) {
					setFacingLeft(leftHeld);
					setAction(27, true);
				} else if (upHeld || downHeld) {
					setAction(27, true);
					vy = upHeld ? -3 : 3;
					
					vx = 0;
					
				} else if (DeviceScreen.isKeyDown(4112)) {
					
					attackHeldUnit();
					
				}

				break;

			case 27:
				if (!DeviceScreen.isKeyDown(43535)) {
	
					setAction(26, true);
					
					
				} else {

					if (upHeld || downHeld) {

						vy = upHeld ? -2 : 2;
						
					} else {
						
						vy = 0;
						
					}

					if (leftHeld || rightHeld) {
						
						if (vx == 0) {
							
							applyAnim();
							
						}

						if (wantsBackward()) {
							
							flip(true);
							
						}
						
					} else {
						
						vx = 0;
						
					}

					if (DeviceScreen.isKeyPressed(4112)) {
						
						attackHeldUnit();
						
					}
				}
				
				break;
				
			case 33:
			case 34:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 58:
			case 59:
			case 60:
			case 61:
			case 83:
			case 84:
			case 112:
			case 113:
			case 114:
			case 132:

				// In a combo state, pressing attack while ready queues the next combo step (state
				// + 1), or 134 when shouldSpecial passes; clearing ready allows only one queue per
				// hit window.
				if (DeviceScreen.isKeyPressed(4112)) {

					if (ready) {

						ready = false;

						if (shouldSpecial(true)) {

							nextState = 134;

						} else {

							nextState = state + 1;

						}

					}

				}

				break;

			}

		}

	}

	public boolean isDashAnim() {

		switch (state) {

		case 38:
		case 39:
		case 41:

			return true;

		}

		return false;
	}

	public boolean isRunAnim() {

		switch (state) {

		case 40:
		case 42:
		case 61:

			return true;

		}

		return false;
	}

	public boolean isGroundAnim() {

		switch (state) {

		case 33:
		case 38:
		case 58:
		case 83:
		case 112:
		case 132:

			return true;

		}

		return false;
	}

	

	/**
	 * States 109 (forward shot) and 110 (back shot).
	 */
	public boolean isShooting() {

		switch (state) {

		case 109:
		case 110:

			return true;

		}

		return false;
	}

	/**
	 * A shot hits when the middle of the attack box, for example y + (-40 + -20) / 2 = y - 30,
	 * lies strictly between the target's body top and bottom, the box has width, the target is
	 * within 6 pixels vertically and in view; the forward shot also needs the target in front.
	 */
	public boolean canHitTarget(Unit target) {

		if (isShooting()) {

			int midY = y
					+ (attackBox[1] + attackBox[3]

					>> 1);

			boolean inside = midY

			< target.bottomEdge(target.bodyBox) &&

			midY > target.topEdge(target.bodyBox);

			if (inside

			&& attackBox[2] > attackBox[0]

			&& distanceY(target) <= 6

			&& target

					.isInView(30, 30)) {

				switch (state) {

				case 109:

					if (isFacingUnit(target)) {
						
						return true;
						
					}

					break;

				case 110:

					return true;

				}

			}

		}

		return false;
	}

	/**
	 * Knockdown for: the grab finish of styles 1 to 3 on its last frames; state 53 on its last
	 * frames with a dash target; the always-knockdown list; the other listed states on their last
	 * frames; the special 134 hitting from behind; and any killing blow outside a skill on a
	 * target without super armor.
	 */
	public boolean isKnockdownHit(Unit target) {

		if (state == getGrabFinishAction()

				&& attackStyle != 0

				&& (isLastFrame() || isNearLastFrame())) {

			return true;

		}

		switch (state) {

		case 53:

			if (hitTarget != null && (isLastFrame() || isNearLastFrame())) {
				
				return true;
				
			}

			break;

		case 13:
		case 35:
		case 43:
		case 45:
		case 50:
		case 62:
		case 70:
		case 71:
		case 72:
		case 78:
		case 85:
		case 89:
		case 99:
		case 101:
		case 117:
		case 118:
		case 125:
		case 128:
		case 133:

			return true;

		case 57:
		case 79:
		case 82:
		case 105:
		case 107:
		case 111:
		case 129:

			if (isLastFrame() || isNearLastFrame()) {
				
				return true;
				
			}

		}

		if (state == 134 
				&& !isFacingUnit(target)) {
			
			return true;
			
		}

		if (!target.isAlive()
				&& !isUsingSkill()
				&& !target.hasSuperArmor()) {
			
			return true;
			
		}

		return false;
	}

	public static boolean isKnockdownAnim(int action) {

		switch (action) {

		case 28:
		case 35:
		case 45:
		case 50:
		case 68:
		case 85:
		case 89:
		case 101:
		case 105:
		case 125:

			return true;

		}

		return false;
	}

	public boolean isJumpAnim()
    {
		switch (state) {

		case 48:
		case 50:
		case 68:
		case 70:
		case 89:
		case 118:
			return true;
		}

		return false;
	}

	/**
	 * Weapon items (states 5 to 9) switch to style state - 4, for example 7 gives 3, after
	 * dropping the current weapon at the item's spot, and style 3 also reloads; a hidden weapon
	 * item is left alone. Any other item is used up for 100 points: 0 adds 60000 to a running time
	 * limit, 1 restores half of max energy, and 2 to 4 heal by HEAL_PERCENT, for example 90
	 * percent of 200 is 180 hp.
	 */
	public void applyItem()
    {

		if (nearbyItem == null)
        {
			return;
		}

		int itemState = nearbyItem.state;

		if (itemState >= 5 && itemState <= 9)
        {

			if (!nearbyItem.hidden)
            {
				dropWeapon(nearbyItem.x,

				nearbyItem.y);
				setAttackStyle(itemState - 4);

				if (attackStyle == 3)
                {
					refillAmmo();
				}
				nearbyItem.dead = true;
				nearbyItem = null;
			}
		}
        else
        {

			switch (itemState)
            {
			case 0:
				if (GameScene.timeLimit > 0)
                {
					GameScene.timeLimit += 60000;
				}
				break;

			case 1:
				addEnergy(50 * maxEnergy / 100);
				break;

			case 2:
			case 3:
			case 4:
				adjustHp(HEAL_PERCENT[itemState - 2] * maxHp / 100);
				break;

			}

			addPoints(100);

			nearbyItem.dead = true;
			nearbyItem = null;
		}
	}

	/**
	 * Spawns the held weapon as a kind 19 item; the fighter goes back to style 0 only if
	 * getDropVariant gives a frame of 0 or more.
	 */
	public void dropWeapon(int spawnX, int spawnY)
    {

		if (hasWeapon())
        {
			int frame = getDropVariant();

			if (frame >= 0)
            {
				SceneManager.addPendingSpawn(19,

				frame, spawnX, spawnY,

				false, recordIndex);
				setAttackStyle(0);
			}
		}
	}

	/**
	 * Ignored while a cutscene is running, so the first type stays until endCutscene.
	 */
	public static void startCutscene(int type)
    {
		if (cutsceneActive)
        {
			return;
		}
		
		
		cutsceneActive = true;
		cutsceneType = type;
		cutsceneTicks = 0;
		cutsceneStep = 0;
		DeviceScreen.clearKeys();
		DeviceScreen.clearPointer();
	}

	public static void setCutsceneActor(Unit actor)
    {
		cutsceneActor = actor;
	}

	public static void endCutscene()
    {
		cutsceneActive = false;
	}

	/**
	 * Type 0, once on the floor, faces right and forces a run (state 2), after which only up and
	 * down input steers it. Type 1 advances its tick counter a second time per update unless slow
	 * mode is on: step 0 pans to the actor at tick 20, step 1 waits more than 10 ticks for the pan
	 * to stop, step 2 pans back after more than 20, and step 3 removes the actor once the view
	 * settles.
	 */
	public void updateCutscene()
    {
		cutsceneTicks++;
		switch (cutsceneType) {

		case 0:

			if (y == baseY && height == 0 || hasLanded()) {

				setFacingLeft(false);

				if (state == 2 || state == 144 || !isAlive()) {

					upHeld = DeviceScreen

							.isKeyDown(516);

					downHeld = DeviceScreen

							.isKeyDown(32776);

					if (upHeld || downHeld) {

						vy = upHeld ? -3
								: 3;

					} else {

						vy = 0;

					}

				} else {

					setAction(2, true);

					cancelActions();

				}

			}

			break;

		case 1:

			if (!GameScene.slowMode)

			{
				cutsceneTicks++;
			}

			switch (cutsceneStep) {

			case 0:

				if (cutsceneTicks == 20) {

					world.engine.tileMap
							.setTarget(cutsceneActor,

							true);

					cutsceneStep++;
					cutsceneTicks = 0;
				}

				break;

			case 1:

				if (cutsceneTicks > 10 &&

				!world.engine.tileMap.isViewMoved()) {

					cutsceneStep++;
					cutsceneTicks = 0;
				}

				break;

			case 2:

				if (cutsceneTicks > 20) {

					world.engine.tileMap
							.setTarget(this,

							true);

					cutsceneStep++;
					cutsceneTicks = 0;
				}

				break;

			case 3:

				if (!world.engine.tileMap.isViewMoved()) {

					cutsceneActor.deactivate(true);
					cutsceneActor.dead = true;
					cutsceneActor = null;
					endCutscene();
				}

			}
		}

	}

	
	/**
	 * Blocked hits: invulnerable states, the shield (action 37, or 36 against a kind 24 source in
	 * state 0, each costing one shield hit), and anyone but the captor while caught. A repeat hit
	 * from the same attacker lands only when its timer is 0. Damage costs twice as much stamina,
	 * for example 15 damage takes stamina from 40 to 10. The reaction is 4, 7 for heavy or fatal
	 * hits outside mode 2, and 14 when already down (state 9) or in mode 2.
	 */
	public void attackUnit(Unit source, boolean heavy)
    {
		if (isInvulnerable())
        {
			return;
		}

		if (hasShield())
        {

			if (state != 37) {
				int blockAction = 37;
				if (source.kind == 24
						&& source.state == 0) {
					blockAction = 36;
				}
				setAction(blockAction, true);
				cancelActions();

				shieldHits--;

				if (shieldHits <= 0) {

					GameScene.clearShield();

				}

			}

			return;
		}

		if (captor != null && source != captor)
        {
			return;
		}

		int sourceState = source.state;

		if (attacker != source || source.timer == 0)
        {

			int damageAmount = source.getDamageAmount();

			int staminaLoss = damageAmount * 2;

			adjustHp(-damageAmount);
			changeStamina(-staminaLoss);

			if (stamina == 0)
            {
				heavy = true;
			}

			int reaction = 4;

			if (heavy && mode != 2 || !isAlive())
            {
				reaction = 7;
			}

			if (!isFacingUnit(source))
            {
				turnToward(source,

				true);
			}

			if (state == 9 || mode == 2)
            {
				reaction = 14;
			}

			if (source.isMobile() || source.kind == 24)
            {
                aimAt(source);
			}

			setAction(reaction, true);

			GameScene.resetShake();

			cancelActions();

			attacker = source;

			source.ready = true;
			dashing = false;
			lastHitState = sourceState;
		}
	}

	/**
	 * Drops everything: a held unit gets action 4, a carried item phase 2, and the item, chase and
	 * dash links and the dash chain are cleared.
	 */
	private void cancelActions()
    {
		if (heldUnit != null)
        {
			heldUnit.setNextAction(4);
			heldUnit = null;
		}

		if (carriedItem != null)
        {
			carriedItem.setPhase(2);
			carriedItem = null;
		}

		nearbyItem = null;

		chaseTarget = null;
		hitTarget = null;

		dashSkillActive = false;
		dashCount = -1;
	}

	/**
	 * True in these states only while a dash chain is running.
	 */
	public boolean isSpecialCharge()
    {
		return dashCount > -1

				&& (state == 53 ||

				state == 80 ||

				state == 106 ||

				state == 129);
	}

	/**
	 * Chooses nextState as an action ends. During a dash chain each call uses one dash: after
	 * trySuper (3) and the quick-time dash (2), two more chained dashes bring it to 0, and the
	 * next call goes idle; endDashSkill then sets -1 and the decrement leaves -2, which still
	 * counts as no chain.
	 */
	public void updateNextAction() {

		if (isSpecialCharge()) {

			findNearestTarget();

			if (hitTarget == null
					|| dashCount <= 0) {

				nextState = 0;

				endDashSkill();

			} else {

				nextState = 137;

			}

			dashCount--;

			ready = false;

			return;
			
		}

		switch (state) {

		// Down state: death ends the stage with result 2; free, the fighter gets up with 11; while
		// caught it stays down.
		case 9:

			if (!isAlive()) {

				nextState = state;

				GameScene.endStage(2);

				return;

			} else if (captor == null) {

				nextState = 11;

			} else {

				nextState = state;

			}

			break;

		case 13:

			captor = null;
			break;

		case 10:
		case 15:
		case 17:

			resetStamina();
			break;

		case 22:

			applyItem();
			break;

		case 24:

			if (!paused && heldUnit != null) {

				heldUnit.setNextAction(7);

			}

			break;

		case 49:
		case 53:
		case 55:
		case 69:

			if (ready) {

				ready = false;
				nextState = state + 1;

			}

			break;

		case 99:

			if (ready) {

				nextState = state + 1;

			}

			break;

		case 109:
		case 110:

			if (spendAmmo()) {

				nextState = 143;

			}

			break;

		case 115:

			if (heldUnit != null) {

				nextState = 116;

			}

			break;

		case 116:

			if (heldUnit != null) {

				heldUnit.setNextAction(9);
				heldUnit = null;

			}

			break;

		case 125:

			if (ready) {

				nextState = 126;

			}

			break;

		case 143:

			refillAmmo();

			break;

		}

		ready = false;

		// Grab sequence: at the end of the start action the stun chance is the victim's stat 6
		// minus the grab penalty, for example 40 - 10 = 30 percent, and a success stuns the victim
		// (9) with a screen shake; otherwise the finish plays directly. The stun quick-time event
		// leads to the finish or, on failure, lets the victim go (11). The finish itself releases
		// the victim with action 12.
		if (grabbing) {

			if (state == getGrabStartAction()) {

				int throwChance = victim

						.getStat(6)
						- world.engine.gameScene.grabPenalty(getGrabLevel());

				if (DeviceScreen.chance(
						throwChance, 100)) {

					victim.doAction(9);
					nextState = getGrabStunAction();

					GameScene.shake(3, 65);

				} else {

					nextState = getGrabFinishAction();

				}

			} else if (state == getGrabStunAction()) {

				if (GameScene.qteSuccess()) {

					nextState = getGrabFinishAction();

				} else if (GameScene.qteFailed()) {

					nextState = 0;

					victim.doAction(11);
					victim = null;
					grabbing = false;

				}

			} else if (state == getGrabFinishAction()) {

				setAction(0, true);
				grabbing = false;

				victim.doAction(12);
				victim = null;

			}

		}

		// A fallback to idle with the ammo-based style at zero ammo is redirected to state 143,
		// which reloads through refillAmmo.
		switch (nextState) {

		// Going idle with style 3 and no ammo turns into the reload action instead.
		case 0:

			ready = false;

			if (attackStyle == 3
					&& ammo <= 0) {
				
				nextState = 143;
				
			}

			break;

		}

	}

	/**
	 * Runs as a new state begins; critical is cleared first so that only the special actions below
	 * can set it again.
	 */
	public void onActionStart()
    {
		critical = false;

		switch (state) {

		// Entering idle or run ends any skill, grants 40 invulnerable ticks if one was in use, and
		// clears the chase target.
		case 0:
		case 2:

			setMode((byte) 0);
			clearChaseTarget();

			if (usingSkill)

			{
				startInvulnerability();
			}
			usingSkill = false;
			dashing = false;
			break;

		case 7:

			setMode((byte) 1);
			break;

		case 8:

			setMode((byte) 2);

			break;

		case 9:

			// When knocked down by a live mobile attacker while not caught, the attacker staggers,
			// and any weapon is dropped 1 pixel above the fighter.
			if (attacker != null && attacker.isMobile() && captor == null && attacker.isAlive())

			{
				attacker.stagger();
			}
			dropWeapon(x, y - 1);
			break;

		case 14:

			GameScene.startQte();
			GameScene.startBlink();
			break;

		case 37:

			usingSkill = true;
			break;

			case 138:
				showShadow();
				break;
				
			case 140:
				hideShadow();
				break;
			
		}

		if (isSpecialAction(

		state))
        {
			onLand();

			// For example, a base of 15 plus a bonus of 5 gives a critical 20 times in 100, with
			// vibration and on-screen text.
			int critRoll = getCritChance();

			if (DeviceScreen.chance(critRoll, 100))
            {
				critical = true;
				DeviceScreen.vibrate(160,

				false, true);
				world.engine.gameScene.showCritText();
			}
		}

	}

	public void onLand()
    {
	}

	/**
	 * The luck bonus is looked up from upgrade slot 0, the same slot as hp and energy.
	 */
	public int getDropChance()
    {
		int luck = world.engine.gameScene.luckBonus(getVitalityLevel());
		return luckBase + luck;
	}

	/**
	 * For example, 500 + bonus 0 + 10 kills (500) + max combo 8 (240) - 1 death (300) - 40 damage
	 * (200) - 90000 ms (90 seconds, 180) + 200 points gives 760; seconds are truncated, and the
	 * result can be negative.
	 */
	public int getStageResult() {

		int base = 500;

		int result = base + bonus
				+ kills * 50
				+ maxCombo * 30
				- deaths * 300
				- damageTaken * 5
				- GameScene.elapsedTime
						/ 1000 * 2
				+ points;

		return result;

	}

	public void addKill()
    {
		kills++;
	}

	/**
	 * Every hit after the first in a chain gives 2 energy; returns the new chain length.
	 */
	public int addComboHit()
    {
		combo++;
		if (maxCombo < combo)
        {
			maxCombo = combo;
		}
		comboTimer = 60;
		GameScene.comboDisplayTicks = 0;

		if (combo > 1)
        {
			addEnergy(2);
		}
		return combo;
	}

	/**
	 * The timer is frozen while the game is paused.
	 */
	public void updateCombo()
    {
		if (comboTimer > 0 && !GameScene.isPaused())
        {
			comboTimer--;
			if (comboTimer == 0)
            {
				combo = 0;
			}
		}
	}

	/**
	 * Clamps hp to 0..maxHp; any real loss, however small, is added to damageTaken and gives a
	 * flat 10 energy, while healing touches neither.
	 */
	public void adjustHp(int delta)
    {
		int newHp = ScreenDraw.clamp(hp + delta, 0, maxHp);

		int lost = hp - newHp;

		if (lost > 0)
        {
			damageTaken += lost;
			addEnergy(10);
		}
		hp = newHp;
	}

	public void addEnergy(int delta)
    {
		energy = ScreenDraw.clamp(energy + delta, 0, maxEnergy);
		world.engine.gameScene.updateAffordableSkills();
	}

	/**
	 * The upper clamp bound is the new value itself, so only the lower bound of 0 applies; a zero
	 * change returns at once.
	 */
	public void addScore(int delta)
    {
		if (delta == 0)
        {
			return;
		}
		int newScore = score + delta;
		score = ScreenDraw.clamp(newScore, 0, newScore);
	}

	public void animateScore()
    {
		if (displayedScore != score)
        {
			displayedScore = ScreenDraw.approach(displayedScore, score, 2,

			4, 16);
		}
	}

	/**
	 * Stamina grows by 1 per tick in mode 0, up to 80.
	 */
	public void regainStamina()
    {
		if (mode == 0 && stamina < 80)
        {
			stamina++;
		}
	}

	/**
	 * Changes are ignored outside mode 0.
	 */
	public void changeStamina(int delta)
    {
		if (mode == 0)
        {
			stamina += delta;
			stamina = ScreenDraw.clamp(stamina, 0, 80);
		}
	}

	public void resetStamina()
    {
		stamina = 40;
	}

	/**
	 * Only the melee styles 0 to 3 are counted.
	 */
	public void countStyleUse()
    {
		if (!hasThrowingWeapon())
        {
			styleUsage[attackStyle]++;
		}
	}

	public void addPoints(int amount)
    {
		points += amount;
		world.engine.gameScene.showPopup(2, x,

		y - 40);
	}

	public void addBonus(int amount)
    {
		bonus += amount;
	}

	/**
	 * Nulls each static link that points at unit; lastHit is not among them.
	 */
	public static void clearReferences(Unit unit)
	{
		if (heldUnit == unit)
        {
			heldUnit = null;
		}

		if (captor == unit)
        {
			captor = null;
		}

		if (chaseTarget == unit)
        {
			chaseTarget = null;
		}

		if (victim == unit)
        {
			victim = null;
		}

		if (carriedItem == unit)
        {
			carriedItem = null;
		}

		if (nearbyItem == unit)
        {
			nearbyItem = null;
		}

		if (hitTarget == unit)
        {
			hitTarget = null;
		}
	}

	/**
	 * True when the held horizontal key points where the fighter faces; wantsBackward is the
	 * mirror case.
	 */
	public boolean wantsForward()
    {
		return DeviceScreen.isKeyDown(2049) && isFacingLeft()
				|| DeviceScreen.isKeyDown(8194) && !isFacingLeft();
	}

	public boolean wantsBackward()
    {
		return DeviceScreen.isKeyDown(2049) && !isFacingLeft()
				|| DeviceScreen.isKeyDown(8194) && isFacingLeft();
	}

	/**
	 * Starts a capture sequence at actionState 0 with a zero count, then snapshots other.
	 */
	public void attachTo(Unit other)
    {
		actionState = 0;
		captureCount = 0;

		captureStart(other);
		setLastHit(other);
	}

	public void setLastHit(Unit other)
    {
		lastHit = other;
	}

	public void onTouch(Unit other)
    {
	}

	public void onRelease(Unit other)
    {
	}

	public void captureStart(Unit other)
    {
		captureHp = other.hp;
		captureHpStart = other.hp;
		captureX = other.x;
	}

	/**
	 * The snapshot is refreshed even when the state does not change. Value 1 counts an entry and
	 * lets the camera follow other unlocked; 0 and 2 hand the camera back through resetMotion.
	 */
	public void setActionState(int newState,

	Unit other)
    {
		captureStart(other);

		if (newState == actionState)
        {
			return;
		}
		actionState = newState;

		switch (newState)
        {
		case 0:

			resetMotion();
			break;

		case 1:

			++captureCount;

			followCamera(other);
			break;

		case 2:

			resetMotion();
			break;

		}
	}

	public int getActionState() {

		return actionState;
	}

	public void followCamera(Unit target)
    {
		TileMap camera = world.engine.tileMap;

		TileMap.setLocked(false);

		camera.setTarget(target, true);
	}

	/**
	 * The camera is locked while mobile units remain and unlocked when none do, then recentred on
	 * the fighter.
	 */
	public void resetMotion()
    {
		int allies = countEnemies(false);

		TileMap camera = world.engine.tileMap;

		if (allies == 0)
        {

			TileMap.setLocked(false);

		}
        else
        {

			TileMap.setLocked(true);

		}

		camera.setTarget(this, true);
	}
}
