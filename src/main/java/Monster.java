/*
 * Runs one enemy actor. spawnEnemy builds it from a row of the enemy stats table, update runs a
 * per-frame state machine kept in counterB, render draws it with its name and a health bar, and
 * test resolves incoming attack hits. loadMonsterTable must run before any spawn, because
 * getMonsterStats reads the shared table directly. State changes go through setState, which picks
 * a walk goal, pays out experience and drops on death, and refreshes the animation. Eight skill
 * slots are refreshed every 100 ms; while active they block attacks and override the walk
 * animation.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy actor whose state code lives in the inherited counterB: 0 idle, 2 walking, 3 attacking, 4
 * just hit, 5 dashing, 6 dead and 7 dying, as update's switch handles them.
 */
class Monster extends Actor2 {
	
	private int monsterId = 0;
	
	private int iconId = 0;
	
	/**
	 * Milliseconds from death to respawn, set from stats column 6 times 1000.
	 */
	private int respawnDelay = 0;
	
	/**
	 * Skill used by attacks; it starts at column 7 and each attack re-rolls it among columns 7, 9
	 * and 11.
	 */
	private int skillId = 0;
	
	/**
	 * Returned by getPriority.
	 */
	private int level = 0;
	
	/**
	 * Weighed against the player's attack in the hit chance computed in test.
	 */
	private int defense = 0;
	
	private int maxMp = 0;
	
	/**
	 * Paid to the player by setState when the monster enters the dead state.
	 */
	private int expReward = 0;

	// Drop chances in percent for the four drop items
	private int dropChance1 = 0;
	private int dropChance2 = 0;
	private int dropChance3 = 0;
	private int dropChance4 = 0;
	
	/**
	 * Task id looked up once the death animation ends; if that task exists, its data[17] names a
	 * script sequence to play.
	 */
	private int lootItemId = 0;
	
	// Enemy stats keyed by enemy id, loaded once from the ENEMY table
	private static Hashtable monsterTable;
	private int hp = 0;

	private int mp = 0;

	private Actor2 target;

	boolean isBoss; // True for enemy ids from 100 to 498
	private boolean bossDeathFxPending = false; // True when the boss death effect should be spawned
	private boolean hitFxPending = false; // True when the dash effect should be spawned this frame

	/**
	 * Slot whose animation setMoveAction last put on screen.
	 */
	private int activeSlot = 0;

	private long deathTime; // Time the monster died
	private long currentTime; // Game time cached at the start of update()
	private long lastAttackTime; // Time of the last attack, for the cooldown
	private int idleTicks; // Incremented while idle, used for periodic wandering
	private boolean targetOutOfRange; // True while the attack is still on cooldown
	private long stateStartTime; // Time the attack state started
	private boolean skillUsed; // True once the skill has been cast in the current attack
	private SpriteBank sprite;

	//  Movement state fields
	private int[] moveTarget; // {targetX, targetY, stepX, stepY}

	private int dashDistance = 15; // Dash step distance

	/**
	 * With the defaults 15 and 3, a dash moves 15, then 5, then 1 pixel; at 0 it ends and resets
	 * to 15, so the divisor must exceed 1 for a dash to end.
	 */
	private static int dashDivisor = 3; // dashDistance is divided by this after each dash step
	private int skillChance = 0; // Chance in percent to dash when hit
	private int dashOffset = 0; // Random lateral offset of the dash

	private int attackDirection = 0; // Dash direction
	/**
	 * Counts summon effects spawned by update.
	 */
	private int hitCount = 0;
	/**
	 * Set when the monster respawns.
	 */
	private boolean rebornPending = false;
	
	// Skill slots of this monster
	private SpriteEntry[] skillSlots = new SpriteEntry[8];
	
	private boolean summonPending = false; // True when the slot 6 effect should be spawned
	private boolean slotWasActive = false; // Whether slot 6 was active at the last check
	private long slotChangeTime = 0; // Time slot 6 became inactive
	private long lastUpdateTime; // Time of the last skill slot update (throttled to 100 ms)


	public static Actor2 spawnEnemy(int index, int[] spawnData, int enemyId) {
		Monster monster = new Monster();
		monster.initFromArray(1, spawnData);
		GameStage.linkObject(monster, 0);
		int f1 = enemyId;
		Monster o1 = monster;
		monster.setState(0);
		o1.attributes = Record.obtain();
		o1.monsterId = f1;
		// Enemy ids 100 to 498 are bosses, which open the menu and play a camera effect when they
		// die.
		if (f1 >= 100 && f1 < 499) {
			o1.isBoss = true;
		}
		int[] stats;
		if ((stats = getMonsterStats(f1)) == null) {
			String s1 = "";
			StringBuffer sb = new StringBuffer();
			sb.append(s1).append(f1);
		}
		// getMonsterStats returns null for an id with no table row.
		o1.attributes.setValues(stats);
		Record attr = o1.attributes;
		// Columns 1 and 2 are overwritten with the spawn point in pixels; the respawn branch of
		// update reads them back to put the monster there again.
		int tileX = GameUtil.toPixel(o1.posX);
		attr.values[1] = tileX;
		Record attr1 = o1.attributes;
		int tileY = GameUtil.toPixel(o1.posY);
		attr1.values[2] = tileY;
		int i3;
		int i4;
		Record attr2;
		i3 = (attr2 = o1.attributes).values[3];
		Record attr3;
		i4 = (attr3 = o1.attributes).values[4];
		Record attr4;
		// For example, a column 6 of 5 gives a 5000 ms respawn delay.
		o1.respawnDelay = (attr4 = o1.attributes).values[6] * 1000;
		Record attr5;
		o1.skillId = (attr5 = o1.attributes).values[7];
		Record attr6;
		o1.iconId = (attr6 = o1.attributes).values[0];
		Record attr7;
		o1.level = (attr7 = o1.attributes).values[13];
		Record attr8;
		o1.defense = (attr8 = o1.attributes).values[15];
		Record attr9;
		// counterA keeps column 18 as maximum hp; hp is refilled from it on spawn and on respawn,
		// and render divides by column 18 for the health bar.
		o1.counterA = (attr9 = o1.attributes).values[18];
		Record attr10;
		o1.maxMp = (attr10 = o1.attributes).values[19];
		Record attr11;
		o1.expReward = (attr11 = o1.attributes).values[20];
		Record attr12;
		o1.dropChance1 = (attr12 = o1.attributes).values[23];
		Record attr13;
		o1.dropChance2 = (attr13 = o1.attributes).values[25];
		Record attr14;
		o1.dropChance3 = (attr14 = o1.attributes).values[27];
		Record attr15;
		o1.dropChance4 = (attr15 = o1.attributes).values[29];
		Record attr16;
		o1.layer = (attr16 = o1.attributes).values[34];
		Record attr17;
		o1.lootItemId = (attr17 = o1.attributes).values[35];
		Record attr18;
		o1.skillChance = (attr18 = o1.attributes).values[33];
		o1.hp = o1.counterA;
		o1.mp = o1.maxMp;
		o1.setAnchor(i3, i4);
		o1.counterC = 0;
		o1.frame = 0;
		o1.counterD = 0;
		// A random start offsets the 32-tick wander timer, so monsters spawned together do not
		// wander in step.
		o1.idleTicks = GameUtil.randomInt(0, 32);
		o1.initSkills();
		return monster;
	}

	// Loads the enemy stats from the ENEMY table into a Hashtable (lazy, once)
	public static void loadMonsterTable() {
		// Runs only once, because later calls see a non-null table. getMonsterStats and spawnEnemy
		// dereference the table, so it must be loaded before either is called.
		if (monsterTable == null) {
			monsterTable = new Hashtable();
			ResourceLoader2 loader;
			Hashtable table;
			Enumeration keys = (table = (loader = ResourceLoader2.getInstance()).getTable("ENEMY")).keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) table.get(key);
				String s1 = "key:";
				StringBuffer sb = new StringBuffer();
				sb.append(s1).append(key).append(" ").append(value);
				// Keys are enemy ids as decimal strings and values are comma-separated numbers,
				// stored as an Integer key mapped to an int array.
				monsterTable.put(Integer.valueOf(key),
						ResourceLoader2.parseInts(value, 0, ",", 35));
			}
			// The raw text table is released after parsing, leaving monsterTable as the only copy
			// of the data.
			loader.release("ENEMY");
		}
	}

	public static int[] getMonsterStats(int enemyId) {
		return (int[]) monsterTable.get(new Integer(enemyId));
	}

	/**
	 * Chooses the animation for state dir. Unless dir is 6 or 7, an active slot 5, 6 or 3, checked
	 * in that order, overrides it with the slot's frameC animation. That animation is reapplied
	 * only when the renderer's action leaves the range frameC to frameC+3, so a running skill
	 * animation is not restarted every frame.
	 */
	private void setMoveAction(int dir) {
		int animCode = 0;
		int flip = -1;
		if (dir != 7 && dir != 6) {
			SpriteEntry entry;
			if (skillSlots[5] != null && (entry = skillSlots[5]).state == 1) {
				SpriteEntry entry1;
				int f1 = (entry1 = skillSlots[5]).frameC;
				if (renderer.getAction() < f1 || renderer.getAction() > f1 + 3) {
					activeSlot = 5;
					int dc = getAnimCode(f1);
					frame = dc;
					counterD = -1;
					updateGraphic(dc, counterD);
				}
				return;
			}
			SpriteEntry entry1;
			if (skillSlots[6] != null && (entry1 = skillSlots[6]).state == 1) {
				SpriteEntry entry2;
				int f2 = (entry2 = skillSlots[6]).frameC;
				if (renderer.getAction() < f2 || renderer.getAction() > f2 + 3) {
					activeSlot = 6;
					int dc = getAnimCode(f2);
					frame = dc;
					counterD = -1;
					updateGraphic(dc, counterD);
				}
				return;
			}
			SpriteEntry entry2;
			if (skillSlots[3] != null && (entry2 = skillSlots[3]).state == 1) {
				SpriteEntry entry3;
				int f3 = (entry3 = skillSlots[3]).frameC;
				if (renderer.getAction() < f3 || renderer.getAction() > f3 + 3) {
					activeSlot = 3;
					int dc = getAnimCode(f3);
					frame = dc;
					counterD = 1;
					updateGraphic(dc, counterD);
				}
				return;
			}
		}
		// Base animation per state: 0 and 5 use 1, 2 uses 5, 3 uses 9, 4 uses 13, 7 uses 17 and 6
		// uses 21. States 3, 4, 6 and 7 use flip 1, and the rest keep -1.
		switch (dir) {
			case 0:
				animCode = getAnimCode(1);
				break;
			case 2:
				animCode = getAnimCode(5);
				break;
			case 3:
				animCode = getAnimCode(9);
				flip = 1;
				break;
			case 4:
				animCode = getAnimCode(13);
				flip = 1;
				break;
			case 5:
				animCode = getAnimCode(1);
				break;
			case 6:
				animCode = getAnimCode(21);
				flip = 1;
				break;
			case 7:
				animCode = getAnimCode(17);
				flip = 1;
				break;
		}
		// State 4 always restarts, so every hit replays its animation; other states refresh only
		// when the animation or flip changes.
		if (frame != animCode || counterD != flip || dir == 4) {
			updateGraphic(animCode, flip);
			frame = animCode;
			counterD = flip;
		}
	}

	/**
	 * Per-frame step, guarded by updateStarted so that it runs once until that flag is cleared
	 * again. A dead monster only waits out its respawn delay. A live one refreshes its skill
	 * slots, gains or keeps its target, advances the counterB state machine, and then spawns any
	 * effects that flags requested during the step.
	 */
	final void update() {
		if (updateStarted)
			return;
		updateStarted = true;
		int i1 = 0;
		currentTime = GameUtil.gameTime;
		Monster monster = this;
		// Flag 4 marks a monster that has finished dying; it stays out of play until respawnDelay
		// ms have passed since deathTime.
		if (monster.hasFlag(4)) {
			Monster o1 = this;
			if ((currentTime - o1.deathTime >= o1.respawnDelay ? 1
					: 0) != 0) {
				Monster o2 = this;
				String s1 = "enemy id:";
				StringBuffer sb = new StringBuffer();
				sb.append(s1).append(o2.auxValue).append(" reborn!!!");
				o2.setState(0);
				Record attr;
				o2.setTileX((attr = o2.attributes).values[1]);
				Record attr1;
				o2.setTileY((attr1 = o2.attributes).values[2]);
				// Clearing every flag removes flag 4, so the monster renders and runs its live
				// branch again.
				o2.flags = 0;
				o2.updateStarted = true;
				o2.hp = o2.counterA;
				o2.mp = o2.maxMp;
				o2.rebornPending = true;
				o2.idleTicks = GameUtil.randomInt(0, 32);
			}
		} else {
			scaleGraphic();
			// While a script sequence plays, the monster only rescales its graphic and does
			// nothing else.
			if (ScriptPlayer.isPlaying())
				return;
			updateSkillSlots(GameUtil.gameTime);
			Monster o2 = this;
			if (GameFlow.player == null) {
				o2.target = null;
			} else {
				// A dead player forces idle but the target is kept; canAttack rejects a dead
				// target.
				if (GameFlow.player.isDead())
					o2.setState(0);
				if (o2.target == null) {
					Actor2 player = GameFlow.player;
					Monster o3 = o2;
					boolean iswithinrange;
					if (player == null)
						iswithinrange = false;
					else {
						int x = GameUtil.toPixel(player.posX);
						Record attr;
						iswithinrange = o3.isWithinRange(x,
								GameUtil.toPixel(player.posY),
								(attr = o3.attributes).values[31]);
					}
					// Aggro uses the square range in column 31. A monster in state 4 takes the
					// player as its target even when out of range, so a hit from afar makes it
					// chase.
					if (iswithinrange || o2.counterB == 4)
						o2.target = GameFlow.player;
				}
				if (o2.target != null) {
					SpriteEntry entry;
					SpriteEntry entry1;
					SpriteEntry entry2;
					// Facing is re-aimed at the target only while slots 5, 6 and 3 are idle, since
					// those slots drive the animation.
					if ((entry = o2.skillSlots[5]).state != 1 &&
							(entry1 = o2.skillSlots[6]).state != 1 &&
							(entry2 = o2.skillSlots[3]).state != 1) {
						Actor2 tgt;
						Actor2 tgt1;
						int j = o2.getDirectionCode(
								GameUtil.toPixel((tgt = o2.target).posX),
								GameUtil.toPixel((tgt1 = o2.target).posY));
						o2.modeFlags = j;
					}
				} else if (o2.counterB == 2 && o2.moveTarget != null) {
					int j = o2.getDirectionCode(
							GameUtil.toPixel(o2.moveTarget[0]),
							GameUtil.toPixel(o2.moveTarget[1]));
					o2.modeFlags = j;
					o2.setMoveAction(2);
				}
			}
			switch (counterB) {
				// Idle: attack if possible; chase a target that is off cooldown; otherwise count
				// idle ticks.
				case 0:
					hitFxPending = false;
					if (canAttack(target))
						setState(3);
					else if (target != null && !targetOutOfRange)
						setState(2);
					else {
						idleTicks++;
						// With no target, it wanders whenever idleTicks reaches a multiple of 32;
						// setState(2) resets the count to 0.
						if (target == null && idleTicks % 32 == 0)
							setState(2);
						else
							setState(0);
					}
					break;
				case 2:
					Monster o3 = this;
					SpriteEntry entry3;
					SpriteEntry entry4;
					SpriteEntry entry5;
					SpriteEntry entry6;
					// Active slot 1, 3, 5 or 6 freezes movement; i1 set to 1 means the walk is
					// over this frame.
					if ((entry3 = o3.skillSlots[1]).state == 1 ||
							(entry4 = o3.skillSlots[3]).state == 1 ||
							(entry5 = o3.skillSlots[5]).state == 1 ||
							(entry6 = o3.skillSlots[6]).state == 1) {
						i1 = 1;
					} else if (o3.moveTarget == null)
						i1 = 1;
					else {
						// k and l are the remaining distances in fixed-point units, and i2 and j2
						// are this frame's step, the speed scaled by frame time over 1024. For
						// example, speed 512 over a frame time of 50 gives 512*50>>10 = 25 units.
						int k = o3.moveTarget[0] - o3.posX;
						int l = o3.moveTarget[1] - o3.posY;
						int i2 = o3.moveTarget[2] * GameFlow.lastFrameTime >> 10;
						int j2 = o3.moveTarget[3] * GameFlow.lastFrameTime >> 10;
						SpriteEntry entry7;
						// An active slot 0 scales the step by its frameB percent; 50 halves it.
						if ((entry7 = o3.skillSlots[0]).state == 1) {
							SpriteEntry entry8;
							int sf = (entry8 = o3.skillSlots[0]).frameB;
							i2 = i2 * sf / 100;
							j2 = j2 * sf / 100;
						}
						int k2 = o3.posX;
						int l2 = o3.posY;
						int i3 = 0;
						// Each axis moves separately and snaps to the goal once the remaining
						// distance fits in one step. A blocked step instead replaces the goal
						// through avoidBlockedTile.
						if (Math.abs(k) > Math.abs(i2)) {
							int tx = GameUtil.toPixel((k2) + i2);
							int ty = GameUtil.toPixel(l2);
							if (!MapLoader.isBlocked(tx, ty, 5))
								k2 += i2;
							else
								o3.avoidBlockedTile();
						} else
							k2 = o3.moveTarget[0];
						if (Math.abs(l) > Math.abs(j2)) {
							int tx = GameUtil.toPixel(k2);
							int ty = GameUtil.toPixel((l2) + j2);
							if (!MapLoader.isBlocked(tx, ty, 5))
								l2 += j2;
							else
								o3.avoidBlockedTile();
						} else
							l2 = o3.moveTarget[1];
						o3.setPosition(k2, l2);
						// Arrival is judged in whole pixels, so the fixed-point remainder does not
						// matter.
						if (GameUtil.toPixel(o3.moveTarget[0]) == GameUtil
								.toPixel(o3.posX) && GameUtil.toPixel(o3.moveTarget[1]) == GameUtil.toPixel(o3.posY))
							i3 = 1;
						if (i3 != 0)
							o3.moveTarget = null;
						i1 = i3;
					}
					// A walk turns into an attack only when the facing is 4112 or 8256, the codes
					// getDirectionCode gives for a mainly horizontal offset, and canAttack passes.
					// Otherwise the monster idles on arrival or keeps walking.
					if ((modeFlags != 4112 && modeFlags != 8256) || !canAttack(target)) {
						if (i1 != 0)
							setState(0);
						else
							setState(2);
					} else
						setState(3);
					break;
				// Attack: slot 5 or 6 being active cancels it to idle.
				case 3:
					SpriteEntry entry9;
					SpriteEntry entry10;
					if ((entry9 = skillSlots[5]).state == 1 ||
							(entry10 = skillSlots[6]).state == 1) {
						setState(0);
					} else {
						// The first frame only stamps stateStartTime; the skill fires once after
						// the delay in column 27 of the skill data has passed.
						if (stateStartTime == 0L)
							stateStartTime = GameUtil.gameTime;
						else if (!skillUsed
								&& (GameUtil.gameTime - stateStartTime) > Creature
								.getSkillData(skillId)[27]) {
							skillUsed = true;
							Monster o4 = this;
							int l3;
							Record attr;
							// The roll picks the skill. With column 8 at 50 and column 10 at 30, a
							// roll of 20 uses column 7, 60 uses column 9 and 85 uses column 11.
							if ((l3 = GameUtil
									.randomInt(0, 100)) < (attr = o4.attributes).values[8]) {
								Record attr1;
								o4.skillId = (attr1 = o4.attributes).values[7];
							} else {
								Record attr1;
								Record attr2;
								if (l3 < (attr1 = o4.attributes).values[8]
										+ (attr2 = o4.attributes).values[10]) {
									Record attr3;
									o4.skillId = (attr3 = o4.attributes).values[9];
								} else {
									Record attr3;
									o4.skillId = (attr3 = o4.attributes).values[11];
								}
							}
							int i4 = skillId;
							Monster o6 = this;
							// Starts the cooldown that canAttack checks against skill value 3.
							lastAttackTime = GameUtil.gameTime;
							Creature.create(o6, o6.target, i4, 1)
									.flushPending();
						}
						// When the attack animation ends, the per-attack fields reset so the next
						// attack can fire its skill again.
						if (renderer.isFinished()) {
							skillUsed = false;
							stateStartTime = 0L;
							counterB = 0;
							setState(0);
						}
					}
					break;
				// Just hit: with chance skillChance while PlayerActor.autoAttack is set, the
				// monster dashes; otherwise it idles once the animation ends and slot 3 is idle.
				case 4:
					SpriteEntry entry11;
					SpriteEntry entry12;
					if ((entry11 = skillSlots[5]).state == 1 ||
							(entry12 = skillSlots[6]).state == 1) {
						setState(0);
					} else {
						if (PlayerActor.autoAttack
								&& GameUtil.randomInt(0, 100) < skillChance) {
							dashOffset = GameUtil.randomInt(-10, 10);
							setState(5);
							Actor2 tgt2;
							Actor2 tgt3;
							attackDirection = getDirectionCode(
									GameUtil.toPixel((tgt2 = target).posX),
									GameUtil.toPixel((tgt3 = target).posY));
						} else {
							SpriteEntry entry13;
							if (renderer.isFinished()
									&& (entry13 = skillSlots[3]).state == 0)
								setState(0);
						}
					}
					break;
				// Dash: each frame moves dashDistance pixels away from the target along
				// attackDirection, plus the sideways dashOffset. A blocked move is skipped, but
				// the distance still shrinks. For example, code 8256, a target to the larger x,
				// moves toward smaller x.
				case 5:
					hitFxPending = true;
					int k1 = 1;
					int i3 = GameUtil.toPixel(posX);
					int j3 = GameUtil.toPixel(posY);
					if (dashDistance > 0) {
						switch (attackDirection) {
							case 1028:
								if (!MapLoader.isBlocked(i3 + dashOffset, j3 + dashDistance, 5)) {
									i3 += dashOffset;
									j3 += dashDistance;
								}
								break;
							case 2304:
								if (!MapLoader.isBlocked(i3 + dashOffset, j3 - dashDistance, 5)) {
									i3 += dashOffset;
									j3 -= dashDistance;
								}
								break;
							case 4112:
								if (!MapLoader.isBlocked(i3 + dashDistance, j3 + dashOffset, 5)) {
									i3 += dashDistance;
									j3 += dashOffset;
								}
								break;
							case 8256:
								if (!MapLoader.isBlocked(i3 - dashDistance, j3 + dashOffset, 5)) {
									i3 -= dashDistance;
									j3 += dashOffset;
								}
								break;
						}
						// The new position is given in pixels.
						setTilePosition(i3, j3);
						k1 = 0;
					} else {
						dashDistance = 15;
						dashOffset = 0;
						k1 = 1;
					}
					// Once the distance has reached zero, the dash ends, going back to chasing a
					// target that is off cooldown, or to idle.
					if (k1 != 0) {
						if (target != null && !targetOutOfRange)
							setState(2);
						else
							setState(0);
					} else {
						setState(5);
						dashDistance /= dashDivisor;
					}
					break;
				// Dead: runs once the death animation ends. It advances matching kill tasks, hides
				// the monster with flag 4, drops the target and starts the respawn clock; the next
				// update takes the respawn branch instead.
				case 6:
					if (renderer.isFinished()) {
						upgradeNearbyItem();
						setFlag(4, true);
						target = null;
						deathTime = GameUtil.gameTime;
						if (isBoss)
							GameStage.menuOpen = true;
						int dropAction[];
						// A loot task with data plays its script sequence; otherwise a boss queues
						// its death effect.
						if ((dropAction = TaskManager.getTaskData(lootItemId)) != null) {
							int i4 = dropAction[17];
							int j4 = ScriptPlayer.findSequence(i4);
							ScriptPlayer.playSequence(j4);
						} else if (isBoss)
							bossDeathFxPending = true;
					}
					break;
				case 7:
					if (renderer.isFinished())
						setState(6);
					break;
			}
			// Effects requested during the step spawn here, with pixel positions shifted left 8
			// bits: the hit effect on every dash frame, the summon effect once per request.
			if (hitFxPending) {
				int data[] = new int[3];
				Monster o10;
				int k3;
				data[0] = (k3 = GameUtil.toPixel((o10 = this).posX)) << 8;
				Monster o11;
				int i5;
				data[1] = (i5 = GameUtil.toPixel((o11 = this).posY)) << 8;
				data[2] = 0;
				EffectActor.createEffect(101, 13, data);
				hitFxPending = false;
			}
			if (summonPending) {
				int data[] = new int[3];
				Monster o12;
				int k4;
				data[0] = (k4 = GameUtil.toPixel((o12 = this).posX)) << 8;
				Monster o13;
				int l5;
				data[1] = (l5 = GameUtil.toPixel((o13 = this).posY) + 1) << 8;
				data[2] = 0;
				hitCount++;
				EffectActor lo;
				(lo = (EffectActor) EffectActor.createEffect(101, 6, data))
						.updateGraphic(lo.getDelay(), 1);
				summonPending = false;
			}
			// The boss death effect is placed at the camera position and followed by a fade.
			if (bossDeathFxPending) {
				int data[] = new int[3];
				data[0] = ScriptPlayer.cameraX;
				data[1] = ScriptPlayer.cameraY;
				data[2] = 2560;
				EffectActor.createEffect(101, 16, data);
				bossDeathFxPending = false;
				GameFlow.startFade(-1, 0, false);
			}
		}
	}

	/**
	 * Finds the first accepted task whose column 11 equals this monster's id, raises its progress
	 * in column 25 by one up to the cap in column 12, and refreshes the schedule. A task already
	 * at the cap is refreshed without change, and only that one task advances per kill.
	 */
	private void upgradeNearbyItem() {
		int itemIds[];
		if ((itemIds = PlayerActor.getAcceptedTaskIds()) == null) {
			return;
		}
		for (int i1 = 0; i1 < itemIds.length; i1++) {
			int i2;
			int data[];
			int j1;
			if ((j1 = (data = TaskManager.getTaskData(
					i2 = itemIds[i1]))[11]) >= 0
					&& j1 == monsterId) {
				int i3 = data[12];
				if ((j1 = data[25]) < i3) {
					TaskManager.setTaskValue(i2, 25, j1 + 1);
				}
				TaskManager.initialized = true;
				TaskManager.refreshSchedule();
				String s1 = "";
				StringBuffer sb = new StringBuffer();
				sb.append(s1).append(monsterId).append(" +1");
				return;
			}
		}
	}

	/**
	 * Draws nothing while flag 4 or flag 64 is set. Otherwise it draws sprite 74, loaded on first
	 * use and retried every frame until found, then the actor sprite with palette layer, the name
	 * text 15 pixels lower, and, while alive, a 24-pixel health bar.
	 */
	public final void render() {
		Monster monster = this;
		if (monster.hasFlag(4))
			return;
		if (monster.hasFlag(64))
			return;
		updateScreenPosition();
		if (sprite == null)
			sprite = ResourceLoader.getSprite(74);
		if (sprite != null) {
			Graphics g = GameUtil.graphics;
			sprite.drawFrame(g, 0, screenX, screenY, 0, 0, 0);
		}
		if (renderer != null) {
			renderer.layer.setPalette(layer);
			renderer.setPosition(screenX, screenY);
			renderer.draw();
		}
		int aN = screenX;
		int i = screenY + 15;
		if (ResourceLoader.getText(iconId) != null) {
			try {
				ScrollText.drawTextCentered(GameUtil.graphics,
						ResourceLoader.getText(iconId),
						(aN), (i), 3);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		if (!isDead()) {
			Monster o6 = this;
			if (!o6.hasFlag(4)) {
				// half the text height plus one
				int text_hg = (ScrollText.renderer.getGlyphHeight() >> 1) + 1;
				// The black outline is drawn first, then the red fill over it on the same row.
				GameUtil.graphics.setColor(0);
				int i1 = (screenX) - 12;
				int hp_y = i - text_hg;
				GameUtil.graphics.drawRect(
						i1, hp_y, 24, 1);
				int hp_w;
				// The bar width scales hp against the maximum in column 18: hp 30 of 60 fills 12
				// of the 24 pixels.
				hp_w = 24 * hp / (attributes).values[18];
				GameUtil.graphics.setColor(0xff0000);
				int i3 = (screenX) - 12;
				Graphics f1 = GameUtil.graphics;
				f1.fillRect(i3, hp_y, hp_w, 1);
			}
		}
	}

	/**
	 * Sets moveTarget from a goal given in pixels, stored shifted left 8 bits to match posX; -1 on
	 * an axis keeps the current coordinate.
	 */
	private void setMoveTarget(int targetX, int targetY, int currentX,
			int currentY) {
		int j = 0;
		moveTarget = new int[4];
		if (targetX == -1)
			moveTarget[0] = posX;
		else
			moveTarget[0] = targetX << 8;
		if (targetY == -1)
			moveTarget[1] = posY;
		else
			moveTarget[1] = targetY << 8;
		int i1 = moveTarget[0] - posX;
		int j1 = moveTarget[1] - posY;
		int k1 = Math.abs(j);
		int j2 = k1 << 8;
		if (j2 != 0) {
			moveTarget[2] = i1 <= 0 ? -j2 : j2;
			moveTarget[3] = i1 <= 0 ? -j2 : j2;
		} else {
			// Each axis step is the speed in column 5 shifted left 8 and signed toward the goal;
			// speed 2 toward a goal at a smaller x gives -512.
			Record attr;
			int k2 = (attr = attributes).values[5];
			int j3 = k2 << 8;
			moveTarget[2] = i1 <= 0 ? -j3 : j3;
			moveTarget[3] = j1 <= 0 ? -j3 : j3;
		}
	}

	/**
	 * Redirects a blocked walk. It takes the current tile and pulls it one tile inward if it lies
	 * on the map's border tiles. It then tries the tiles above, right, below and left, in that
	 * order, and walks to the corner of the first free one, or to the current tile's corner if all
	 * four are blocked. For example, with tileSize 16, pixel x 40 is tile 2, whose corner is at
	 * 32.
	 */
	private void avoidBlockedTile() {
		int k = GameUtil.toPixel(posY) / MapLoader.tileSize;
		int i1 = GameUtil.toPixel(posX) / MapLoader.tileSize;
		if (GameUtil.toPixel(posY) < MapLoader.tileSize) {
			k++;
		} else {
			if (GameUtil.toPixel(posY) > MapLoader.mapHeight
					- MapLoader.tileSize)
				k--;
		}
		if (GameUtil.toPixel(posX) < MapLoader.tileSize) {
			i1++;
		} else {
			if (GameUtil.toPixel(posX) > MapLoader.mapWidth
					- MapLoader.tileSize)
				i1--;
		}
		int j = MapLoader.tileSize;
		int k1 = i1 * MapLoader.tileSize;
		int i2 = k * MapLoader.tileSize;
		int j2 = i2 - j;
		if (!MapLoader.isBlocked(k1, j2, 5)) {
			i2 -= j;
		} else {
			int l2 = k1 + j;
			if (!MapLoader.isBlocked(l2, i2, 5)) {
				k1 += j;
			} else {
				int k3 = i2 + j;
				if (!MapLoader.isBlocked(k1, k3, 5)) {
					i2 += j;
				} else {
					int l3 = k1 - j;
					if (!MapLoader.isBlocked(l3, i2, 5))
						k1 -= j;
				}
			}
		}
		setMoveTarget(k1, i2, 0, 0);
	}

	/**
	 * Shared by every monster, this sets how fast all dashes decay.
	 */
	public static void setDashDivisor(int value) {
		Monster.dashDivisor = value;
	}

	/**
	 * Picks a direction code from the pixel offset to the target: 8256 for a dominant positive x,
	 * 4112 for negative x, 2304 for positive y and 1028 for negative y. On an exact diagonal the y
	 * sign decides, and a zero offset keeps modeFlags. For example, (5, -3) gives 8256 and (3, 3)
	 * gives 2304.
	 */
	private int getDirectionCode(int targetX, int targetY) {
		Monster monster = this;
		int i = targetX - GameUtil.toPixel((monster = this).posX);
		Monster monster1 = this;
		int j = targetY - GameUtil.toPixel((monster1 = this).posY);
		int i0 = j;
		if (i > Math.abs(j))
			return 8256;
		if (-i > Math.abs(i0))
			return 4112;
		int j0 = i;
		if (j > Math.abs(i))
			return 2304;
		if (-j > Math.abs(j0))
			return 1028;
		if (j > 0)
			return 2304;
		if (j < 0)
			return 1028;
		if (i > 0)
			return 8256;
		if (i < 0)
			return 4112;
		return modeFlags;
	}

	/**
	 * Checks, in order, that slots 1, 3, 5 and 6 are idle, the target is alive, a skill is set, mp
	 * covers skill value 4, the cooldown in skill value 3 has passed, and the target lies within
	 * the square range in column 32. Only the cooldown check sets targetOutOfRange, and it clears
	 * as soon as the cooldown has passed, even if the range check then fails.
	 */
	private boolean canAttack(Actor2 target) {
		SpriteEntry entry;
		SpriteEntry entry1;
		SpriteEntry entry2;
		SpriteEntry entry3;
		if ((entry = skillSlots[1]).state == 1
				|| (entry1 = skillSlots[3]).state == 1
				|| (entry2 = skillSlots[5]).state == 1
				|| (entry3 = skillSlots[6]).state == 1)
			return false;
		if (target == null)
			return false;
		if (target.isDead())
			return false;
		if (skillId <= 0)
			return false;
		int id;
		if (mp - Creature.getSkillValue(id = skillId, 4) < 0)
			return false;
		if (GameUtil.gameTime - lastAttackTime < Creature.getSkillValue(id,
				3)) {
			targetOutOfRange = true;
			return false;
		}
		targetOutOfRange = false;
		int tx;
		int ty;
		Record attr;
		if (!isWithinRange((tx = GameUtil.toPixel(target.posX)),
				(ty = GameUtil.toPixel(target.posY)),
				(attr = attributes).values[32]))
			return false;
		return true;
	}

	/**
	 * Square box test with inclusive edges: from pixel (100, 100) with range 20, (120, 80) passes
	 * and (121, 100) fails.
	 */
	private boolean isWithinRange(int x, int y, int range) {
		if (x < GameUtil.toPixel(posX) - range)
			return false;
		if (x > GameUtil.toPixel(posX) + range)
			return false;
		if (y < GameUtil.toPixel(posY) - range)
			return false;
		if (y > GameUtil.toPixel(posY) + range)
			return false;
		return true;
	}

	/**
	 * Runs the entry actions for a state, then sets the animation and stores the code in counterB.
	 * Any state other than 0 resets idleTicks.
	 */
	private void setState(int state) {
		if (state != 0)
			idleTicks = 0;
		switch (state) {
			case 2: // Walk toward the target or to a random spot
				if (target != null) {
					setMoveTarget(GameUtil.toPixel(target.posX),
							GameUtil.toPixel(target.posY), 0, 0);
				} else {
					// With no target, a random goal is picked one tile plus a random extra of up
					// to two tiles away on each axis, each with a random sign. A blocked goal, or
					// one within a tile of the map edge, falls back to idle.
					int j;
					int k;
					if ((j = GameUtil.randomInt(0, 2)) == 0)
						k = -1;
					else
						k = 1;
					int i1 = MapLoader.tileSize
							+ GameUtil.randomInt(1, MapLoader.tileSize << 1);
					int j1 = GameUtil.toPixel(posX)
							+ (k < 0 ? -i1 : i1);
					int i2;
					int j2;
					if ((i2 = GameUtil.randomInt(0, 2)) == 0)
						j2 = -1;
					else
						j2 = 1;
					int k2 = MapLoader.tileSize
							+ GameUtil.randomInt(1, MapLoader.tileSize << 1);
					int k1 = GameUtil.toPixel(posY)
							+ (j2 < 0 ? -k2 : k2);
					if (!MapLoader.isBlocked(j1, k1, 1)) {
						int l3 = MapLoader.mapWidth;
						int i4 = MapLoader.mapHeight;
						int j4 = MapLoader.tileSize;
						if (j1 >= j4 && j1 <= l3 - j4 && k1 >= j4
								&& k1 <= i4 - j4) {
							setMoveTarget(j1, k1, 0, 0);
							break;
						}
					}
					state = 0;
					// The nested call stores idle; state is also set to 0 so the shared tail below
					// repeats idle rather than storing 2.
					setState(0);
				}
				break;
			case 3:
			case 4:
			case 5:
			default:
				break;
			// Entered from dying when its animation ends: counts the kill, pays expReward and
			// rolls each of the four drops on its own.
			case 6:
				String s1 = "enemy id:";
				StringBuffer sb = new StringBuffer();
				sb.append(s1).append(auxValue).append(" dead!!");
				DoorActor.incrementKillCount();
				String exp = "Enemy exp : ";
				StringBuffer sb1 = new StringBuffer();
				sb1.append(exp).append(expReward);
				PlayerActor.addExperience(expReward);
				Monster monster = this;
				int action[] = new int[3];
				int j;
				// Drop 1 uses chance column 23 and item column 22 and lands 15 pixels to the
				// larger x, with random jitter. Drops 2 to 4 use columns 25 and 24, 27 and 26, and
				// 29 and 28, and land on the other side and on the two raised corners.
				if ((j = GameUtil.randomInt(0, 100))
						< monster.dropChance1) {
					int i1;
					action[0] = (i1 = GameUtil.toPixel(monster.posX)
							+ 15 + GameUtil
							.randomInt(-5, 5)) << 8;
					int j1;
					action[1] = (j1 = GameUtil.toPixel(monster.posY)) << 8;
					action[2] = 0;
					Record attr;
					ItemActor.obtain(102, action,
							(attr = monster.attributes).values[22],
							true);
				}
				int k;
				if ((k = GameUtil.randomInt(0, 100)) < monster.dropChance2) {
					int j2;
					action[0] = (j2 = GameUtil.toPixel(monster.posX)
							- 15 + GameUtil
							.randomInt(-5, 5)) << 8;
					int k2;
					action[1] = (k2 = GameUtil.toPixel(monster.posY)) << 8;
					action[2] = 0;
					Record attr;
					ItemActor.obtain(102, action,
							(attr = monster.attributes).values[24],
							true);
				}
				int l;
				if ((l = GameUtil.randomInt(0, 100)) < monster.dropChance3) {
					int k1;
					action[0] = (k1 = GameUtil.toPixel(monster.posX)
							+ 15 + GameUtil
							.randomInt(-5, 5)) << 8;
					int l1;
					action[1] = (l1 = GameUtil.toPixel(monster.posY)
							- 15 + GameUtil
							.randomInt(-5, 2)) << 8;
					action[2] = 0;
					Record attr;
					ItemActor.obtain(102, action,
							(attr = monster.attributes).values[26],
							true);
				}
				int i1;
				if ((i1 = GameUtil.randomInt(0, 100)) < monster.dropChance4) {
					int j1;
					action[0] = (j1 = GameUtil.toPixel(monster.posX)
							- 15 + GameUtil
							.randomInt(-5, 5)) << 8;
					int k1;
					action[1] = (k1 = GameUtil.toPixel(monster.posY)
							- 15 + GameUtil
							.randomInt(-5, 2)) << 8;
					action[2] = 0;
					Record attr;
					ItemActor.obtain(102, action,
							(attr = monster.attributes).values[28],
							true);
				}
				break;
		}
		setMoveAction(state);
		counterB = state;
	}

	/**
	 * Applies amount as damage; zero or negative amounts do nothing. Reaching 0 clamps hp and
	 * starts dying. Otherwise the monster enters the just-hit state and, unless slot 5 or 6 is
	 * active, may dash with chance skillChance; the dash consumes PlayerActor.autoAttack by
	 * clearing it.
	 */
	final void onEvent(int amount) {
		if (amount <= 0)
			return;
		hp -= amount;
		if (hp <= 0) {
			hp = 0;
			setState(7);
		} else {
			setState(4);
			SpriteEntry entry;
			SpriteEntry entry1;
			if ((entry = skillSlots[5]).state == 1
					|| (entry1 = skillSlots[6]).state == 1)
				return;
			if (PlayerActor.autoAttack && GameUtil.randomInt(0, 100) < skillChance) {
				setState(5);
				if (target != null) {
					Actor2 tgt4;
					Actor2 tgt5;
					attackDirection = getDirectionCode(
							GameUtil.toPixel((tgt4 = target).posX),
							GameUtil.toPixel((tgt5 = target).posY));
				}
				PlayerActor.autoAttack = false;
			}
		}
	}

	final boolean isDead() {
		if (hp <= 0 || counterB == 6)
			return true;
		else
			return false;
	}

	final boolean isSolid() {
		return true;
	}

	/**
	 * Resolves a hit from an actor of type 100 whose state record has values[0] of 1. The
	 * rectangle in values 1 to 4 must overlap this monster's bounds at its screen position, and
	 * values[5] is the damage base, with -1 meaning a hit that deals no damage. Always returns
	 * false.
	 */
	public final boolean test(Actor actor) {
		if (isDead())
			return false;
		int i;
		switch (i = actor.getTypeId()) {
			case 100:
				Record rec;
				if ((rec = actor.getState()).values[0] == 1) {
					Record rec1;
					int i1 = (rec1 = actor.getState()).values[1];
					Record rec2;
					int j1 = (rec2 = actor.getState()).values[2];
					Record rec3;
					int k1 = (rec3 = actor.getState()).values[3];
					Record rec4;
					int l1 = (rec4 = actor.getState()).values[4];
					Record rec5;
					int i2 = (rec5 = actor.getState()).values[5];
					int bounds[] = this.bounds;
					updateScreenPosition();
					Creature creature;
					if (GameUtil.rectsOverlap(i1, j1, k1, l1, screenX
							+ bounds[0], screenY + bounds[1], bounds[2],
							bounds[3])
							&& (creature = (Creature) actor.getTarget()) != null) {
						creature.onEvent(0);
						Record attr;
						int i3;
						// A creature whose column 6 is 4 hits only the monster it targets; any
						// other creature hits whatever it touches.
						if ((i3 = (attr = creature.attributes).values[6]) == 4) {
							i3 = 0;
							if (creature.target != null) {
								if (creature.target.equals(this))
									i3 = 1;
							}
						} else {
							i3 = 1;
						}
						SpriteEntry entry;
						// Hits are ignored while slot 6 is active or a summon effect is pending;
						// the flag set here keeps later hits out until update spawns that effect
						// and clears it.
						if (i3 != 0
								&& (entry = skillSlots[6]).state == 0
								&& !summonPending) {
							summonPending = true;
							PlayerActor player = (PlayerActor) creature
									.getOwner();
							int typeId = creature.speedValue;
							long t = creature.timer;
							SpriteEntry entry1;
							// The creature's speedValue names a slot type to switch on: every idle
							// slot of that type becomes active, takes the creature's timer as its
							// interval, and gets an attached effect when frameA is not -1. The
							// value also indexes the slots, so it must be -1 or 0 to 7.
							if (typeId != -1
									&& (entry1 = skillSlots[typeId]).state == 0) {
								long l = t;
								int i4 = typeId;
								Monster monster1 = this;
								int length = skillSlots.length;
								for (int j4 = 0; j4 < length; j4++) {
									SpriteEntry entry2;
									SpriteEntry entry3;
									if ((entry2 = monster1.skillSlots[j4]).typeId == i4
											&& (entry3 = monster1.skillSlots[j4]).state == 0) {
										SpriteEntry entry4 = monster1.skillSlots[j4];
										entry4.state = 1;
										SpriteEntry entry6;
										(entry6 = monster1.skillSlots[j4]).lastTime = GameUtil.gameTime;
										if (entry6.frameA != -1) {
											EffectActor.createAttachedEffect(entry6.frameA,
													entry6.frameSet, entry6);
										}
										SpriteEntry entry7 = monster1.skillSlots[j4];
										entry7.interval = l;
									}
								}
							}
							int i4 = i2;
							PlayerActor player1 = player;
							Monster monster1 = this;
							if (i4 == -1) {
								monster1.setState(4);
								break;
							}
							int i5 = 0;
							int attack = PlayerActor.playerAttack;
							int defense = PlayerActor.playerDefense;
							int monsterDefense = monster1.defense;
							boolean f1 = false;
							// For example, attack 30 against defense 10 gives a hit chance of 75,
							// and a roll above 75 misses and shows effect 51.
							int hitchance = attack * 100
									/ (attack + monsterDefense);
							int i6;
							if ((i6 = GameUtil.randomInt(0, 100)) > hitchance)
								f1 = true;
							if (f1) {
								EffectActor.createTargetedEffect(51, monster1, 0);
								break;
							}
							// The critical chance is half the player's defense value, so 40 gives
							// 20.
							int critchance = defense / 2;
							int i7 = GameUtil.randomInt(0, 100);
							// random variance of the attack value
							int varianceRoll = 0;
							if (i4 > 0) {
								// The variance is a percent of the base plus a small shift; with
								// base 40, a percent roll of 10 adds 4.
								varianceRoll = i4 * GameUtil.randomInt(-10, 11) / 100
										+ GameUtil.randomInt(-1, 2);
							}
							Record attr1;
							int weaponBonus = i4 + varianceRoll;
							// The damage base minus half of column 14, raised by the player's
							// damage percent and kept at least 1. For example, 40 minus 5 is 35,
							// and 20 percent makes it 42, or 84 on a critical.
							int dmg = weaponBonus
									- (attr1 = monster1.attributes).values[14] / 2;
							int dmg1;
							if ((dmg1 = dmg + (dmg * player1.getDamage()) / 100) <= 0)
								dmg1 = 1;
							if (i7 < critchance) {
								i5 = 1;
								dmg1 <<= 1;
							}
							// A critical shakes the screen, shows effect 52 and fades; a normal
							// hit shows effect 50.
							if (i5 != 0) {
								ScriptPlayer.startShake(200, 2, 2, 10);
								EffectActor.createTargetedEffect(52, monster1, dmg1);
								GameFlow.startFade(100, -1, false);
							} else {
								if (player1.critReady) {
									player1.critReady = false;
								}
								EffectActor.createTargetedEffect(50, monster1, dmg1);
							}
							// Damage goes through onEvent, which moves the monster to the just-hit
							// or dying state, before the player's attack is finished.
							monster1.onEvent(dmg1);
							player1.finishAttack();
						}
					}
				}
				break;
		}
		return false;
	}

	public final int getPriority() {
		return level;
	}

	public final int[] getBounds() {
		return bounds;
	}

	/**
	 * Fills all eight slots. Later code reads slots 0, 1, 3, 5 and 6 without null checks, so
	 * spawnEnemy calls this before the monster is used.
	 */
	private void initSkills() {
		int length = skillSlots.length;
		for (int i = 0; i < length; i++)
			skillSlots[i] = SpriteEntry.create(i);
	}

	/**
	 * Runs at most once per 100 ms of the given time, and skips when no slot exists or the monster
	 * is dead. It tracks slot 6: the check that finds it changed from active to idle sets
	 * summonPending and stamps slotChangeTime, and a pending summon older than slot 6's frameD ms
	 * is dropped. Each slot then updates with the given time.
	 */
	private void updateSkillSlots(long currentTime) {
		if (currentTime - lastUpdateTime < 100)
			return;
		lastUpdateTime = currentTime;
		Monster monster = this;
		int length = skillSlots.length;
		int i = 0;
		int j;
		// Scans for any non-null slot; j ends as 1 only when all eight are null.
		do {
			if (i >= length) {
				j = 1;
				break;
			}
			if (monster.skillSlots[i] != null) {
				j = 0;
				break;
			}
			i++;
		} while (true);
		if (j != 0 || isDead())
			return;
		SpriteEntry entry;
		if (summonPending && slotChangeTime != 0L
				&& (GameUtil.gameTime - slotChangeTime) >= (entry = skillSlots[6]).frameD) {
			summonPending = false;
		}
		SpriteEntry entry1;
		if (!slotWasActive && (entry1 = skillSlots[6]).state == 1) {
			slotWasActive = true;
		} else {
			SpriteEntry entry2;
			if (slotWasActive && (entry2 = skillSlots[6]).state == 0) {
				slotWasActive = false;
				summonPending = true;
				slotChangeTime = GameUtil.gameTime;
			}
		}
		for (int k = 0; k < 8; k++)
			if (skillSlots[k] != null)
				skillSlots[k].update(currentTime);

	}
}
