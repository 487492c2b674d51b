/*
 * Keeps the player's whole state in statics, so loadPlayer must read the PLAYER table before
 * initPlayer or restore can fill the stats from its level rows. Each frame, update moves an
 * instance from the held direction keys. test receives key events and the monsters' hit boxes:
 * fire either talks to a touching NPC or casts the first skill, and the four slot keys cast the
 * quick-slot skills once their cooldowns have passed. Items live as (id, count) pairs in pack and
 * storage, written mostly through put and take, and each change recounts the id categories. The
 * shop, sell, deposit and withdraw flags choose which array inventory points at for the panels.
 */
import java.util.Hashtable;
import java.util.Vector;

// The player: walks with the direction keys, fights with fire and the quick-slot skills, and holds
// the player's stats, pack, storage, equipment, skills, shop state, tasks and message lines.
final class PlayerActor extends Actor2 {
	/**
	 * Size of both item arrays in slots; each slot takes two ints, so each array holds 216 ints,
	 * and packSlots never grows past this.
	 */
	static final int PACK_SLOTS = 108;
	// text ids of the player's own message lines
	private static final int TEXT_LEVEL_UP = 900;
	private static final int TEXT_GOT = 901;
	private static final int TEXT_PACK_FULL = 902;
	private static final int TEXT_NO_MP = 903;
	private static final int TEXT_CRAFTED = 904;
	private static final int TEXT_CRAFT_FAILED = 905;
	private static final int TEXT_MISSING = 906;
	private static final int TEXT_TASK_DONE = 907;

	/**
	 * exp counts from the start of the game; levelExp is the threshold of the current level and
	 * nextExp that of the next, both taken from the level rows.
	 */
	static int hp, maxHp, mp, maxMp, level, exp, nextExp, levelExp;
	static int attack, defense, agility, critical, dodge, luck, money;
	/**
	 * Base attack and defense plus the bonuses of the first three equipment slots, rebuilt by
	 * refreshStats.
	 */
	static int playerAttack, playerDefense;
	static int direction = 8256;

	// the pack and the storage: (item id, count) pairs; inventory is the one the panels show
	private static int[] pack = new int[PACK_SLOTS << 1];
	private static int[] storage = new int[PACK_SLOTS << 1];
	/**
	 * Points at pack or storage; inventoryCount is the number of slots the panels may list from
	 * it.
	 */
	static int[] inventory = pack;
	static int inventoryCount;
	static int packSlots;
	static int packSizeCat1, packSizeCat100, packSizeCat200, packSizeCat300;

	// weapon, armor, accessory and a spare slot
	static int[] equipment = new int[4];
	private static int[] skills = new int[8];
	/**
	 * Skill ids of the quick slots, one per slot key; slotCastTimes has the same length and holds
	 * the game time of each slot's last successful cast.
	 */
	static int[] slotIds = new int[0];
	private static long[] slotCastTimes = new long[0];

	static int targetX, targetY;
	static boolean controllable = true;
	static boolean needsReload, freshStart, refreshPending, autoAttack;
	static int stateFlag;
	static String[] topMessages = new String[3];
	static String[] bottomMessages = new String[3];
	private static long[] topTimes = new long[3];
	private static long[] bottomTimes = new long[3];
	private static Vector acceptedTasks = new Vector();
	/**
	 * Bit v is set by setTaskVariable(v) and read back by isUnlocked.
	 */
	private static int unlocked;

	// the player's table: level rows "1".."n" (maxHp, maxMp, attack, defense, agility, critical,
	// dodge, luck, exp to reach the next level) and START (money, pack slots, speed, skill ids)
	private static int[][] levelTable;
	private static int[] startRow;
	private static int[] startSlots;

	Actor2 target;
	PanelView activePopup;
	int shopType = 5;
	boolean silent, suppressStatus, critReady;
	int mode;
	int keyState;
	int controlMode;
	private boolean countMode;
	// the panels reset these also when no stage holds a player
	private static boolean shopMode, sellMode, depositMode, withdrawMode;

	/**
	 * Registers the new player in the stage through linkObject and takes coords[0], coords[1] as
	 * the first target point.
	 */
	static Actor2 create(int type, int[] coords) {
		PlayerActor player = new PlayerActor();
		player.initFromArray(type, coords);
		GameStage.linkObject(player, 0);
		targetX = coords[0];
		targetY = coords[1];
		return player;
	}

	static void loadPlayer() {
		ResourceLoader2 loader = ResourceLoader2.getInstance();
		Hashtable table = loader.getTable("PLAYER");
		startRow = ResourceLoader2.parseInts(loader.getValue("PLAYER", "START"), 0, ",", 3);
		startSlots = ResourceLoader2.parseInts(loader.getValue("PLAYER", "SLOT"), 0, ",", 0);
		// table.size() counts every key, START and SLOT too, so the array is large enough; it is
		// trimmed below to the rows actually found.
		levelTable = new int[table.size()][];
		int levels = 0;
		// Reads rows "1", "2", ... until the first missing number, so a gap in the numbering ends
		// the level table there.
		while (table.get(String.valueOf(levels + 1)) != null) {
			levelTable[levels] = ResourceLoader2.parseInts((String) table.get(String.valueOf(levels + 1)), 0, ",", 9);
			levels++;
		}
		int[][] rows = new int[levels][];
		System.arraycopy(levelTable, 0, rows, 0, levels);
		levelTable = rows;
		loader.release("PLAYER");
	}

	// new-game values
	static void initPlayer() {
		level = 1;
		exp = 0;
		levelExp = 0;
		money = startRow[0];
		packSlots = startRow[1];
		clearPack(pack);
		clearPack(storage);
		inventory = pack;
		inventoryCount = packSlots;
		equipment = new int[4];
		skills = new int[8];
		// Skill ids start at START[3], and at most eight are taken. Example: START 500,12,3,4,7
		// gives money 500, 12 pack slots, speed 3 and skills 4 and 7.
		for (int i = 3; i < startRow.length && i - 3 < skills.length; i++) {
			skills[i - 3] = startRow[i];
		}
		// slotIds is the same array as startSlots, and every cast time starts at 0.
		slotIds = startSlots;
		slotCastTimes = new long[slotIds.length];
		acceptedTasks.removeAllElements();
		unlocked = 0;
		// applyLevel runs first so that maxHp and maxMp already hold the level-1 values copied
		// into hp and mp.
		applyLevel();
		hp = maxHp;
		mp = maxMp;
		countCategories();
	}

	private static void clearPack(int[] items) {
		for (int i = 0; i < items.length; i++) {
			items[i] = 0;
		}
	}

	private static void applyLevel() {
		// Levels past the last row use the last row; level must be at least 1, or the index is -1.
		int[] row = levelTable[Math.min(level, levelTable.length) - 1];
		maxHp = row[0];
		maxMp = row[1];
		attack = row[2];
		defense = row[3];
		agility = row[4];
		critical = row[5];
		dodge = row[6];
		luck = row[7];
		nextExp = row[8];
		refreshStats();
	}

	// totals with the equipment: an item's [5] adds attack, [6] defense
	private static void refreshStats() {
		playerAttack = attack;
		playerDefense = defense;
		// Only the first three equipment slots add to the totals; the spare slot adds nothing.
		for (int i = 0; i < 3; i++) {
			if (equipment[i] > 0) {
				playerAttack += ItemActor.getItemField(equipment[i], 5);
				playerDefense += ItemActor.getItemField(equipment[i], 6);
			}
		}
		refreshPending = false;
	}

	// the record ScriptPlayer.saveGame writes
	private static void restore(byte[] data) {
		ScriptPlayer.setScriptData(data, 5);
		level = ScriptPlayer.readByte() & 0xFF;
		exp = ScriptPlayer.readInt();
		money = ScriptPlayer.readInt();
		// a save from before the pack size was kept holds 0 there
		packSlots = Math.max(startRow[1], ScriptPlayer.readInt());
		inventoryCount = packSlots;
		int savedHp = ScriptPlayer.readShort();
		int savedMp = ScriptPlayer.readShort();
		ScriptPlayer.readInt();
		ScriptPlayer.readInt();
		for (int i = 0; i < 8; i++) {
			skills[i] = ScriptPlayer.readByte() & 0xFF;
		}
		for (int i = 0; i < 4; i++) {
			equipment[i] = ScriptPlayer.readByte() & 0xFF;
		}
		ScriptPlayer.readByte();
		// Each of the 108 pack slots is stored in the record as a u16 id and a u8 count.
		for (int i = 0; i < PACK_SLOTS; i++) {
			pack[i << 1] = ScriptPlayer.readShort();
			pack[(i << 1) + 1] = ScriptPlayer.readByte() & 0xFF;
		}
		ScriptPlayer.restoreScriptData();
		// the accepted tasks are the saved ones the player has taken
		acceptedTasks.removeAllElements();
		// getActiveTaskIds returns (task id, state) pairs; a task counts as accepted when its
		// state shares a bit with 28.
		int[] states = TaskManager.getActiveTaskIds();
		for (int i = 0; i < states.length; i += 2) {
			if ((states[i + 1] & 28) != 0) {
				acceptedTasks.addElement(new Integer(states[i]));
			}
		}
		// levelExp is the exp column of the previous row, which is the threshold just passed;
		// level 1 has none.
		levelExp = level > 1 ? levelTable[Math.min(level, levelTable.length) - 2][8] : 0;
		applyLevel();
		hp = savedHp;
		mp = savedMp;
		countCategories();
	}

	// the stage has loaded the player's graphic
	final void updatePlayer() {
		if (needsReload) {
			initPlayer();
			needsReload = false;
		} else if (freshStart && ScriptPlayer.getSaveData() != null) {
			restore(ScriptPlayer.getSaveData());
		}
		freshStart = false;
		controllable = true;
		setState(0);
		initBounds();
	}

	void initBounds() {
		// The hit box comes from the first frame of the current action, as x, y, w, h relative to
		// the origin. Without a graphic, a 16 by 16 box is used whose origin sits at its bottom
		// middle.
		if (renderer != null && renderer.layer != null && renderer.getAction() >= 0) {
			bounds = new int[4];
			renderer.layer.fillBounds(renderer.getAction(), 0, 0, bounds, 0, true);
		} else {
			bounds = new int[] { -8, -16, 16, 16 };
		}
	}

	static void resetState() {
		stateFlag = 0;
		autoAttack = false;
		controllable = true;
	}

	final void setState(int state) {
		stateFlag = state;
		// State 0 brings back the same animation code that update uses when no key is held.
		if (state == 0) {
			controllable = true;
			frame = getAnimCode(1);
			updateGraphic(frame, -1);
		}
	}

	final void select(int newMode) {
		mode = newMode;
	}

	final boolean isOpen() {
		return mode == 1;
	}

	final boolean isDead() {
		return hp <= 0;
	}

	public final int getPriority() {
		return playerAttack;
	}

	final void update() {
		// updateStarted makes any later call return at once while it stays set.
		if (updateStarted) {
			return;
		}
		updateStarted = true;
		scaleGraphic();
		if (refreshPending) {
			refreshStats();
		}
		keyState = 0;
		if (isDead()) {
			// A dead player waits for the current animation to end, then gets full hp and mp back,
			// and the retry round is loaded.
			if (renderer == null || renderer.isFinished()) {
				hp = maxHp;
				mp = maxMp;
				GameFlow.startLoadGame(GameFlow.retryRound, GameFlow.retryMode);
			}
			return;
		}
		if (ScriptPlayer.isPlaying() || !controllable) {
			return;
		}
		// cast sets state 1; movement stays locked until the cast animation ends.
		if (stateFlag == 1) {
			if (renderer == null || renderer.isFinished()) {
				setState(0);
			}
			return;
		}
		int dx = 0;
		int dy = 0;
		// Up wins over down, and left over right, when both are held; each direction has two key
		// codes.
		if (GameUtil.isKeyDown(1) || GameUtil.isKeyDown(8)) {
			keyState |= 1028;
			dy = -1;
		} else if (GameUtil.isKeyDown(2) || GameUtil.isKeyDown(14)) {
			keyState |= 2304;
			dy = 1;
		}
		if (GameUtil.isKeyDown(3) || GameUtil.isKeyDown(10)) {
			keyState |= 4112;
			dx = -1;
		} else if (GameUtil.isKeyDown(4) || GameUtil.isKeyDown(12)) {
			keyState |= 8256;
			dx = 1;
		}
		int animation;
		if (keyState != 0) {
			// When moving sideways, keyState & 12368 keeps only the left and right bits (4112 |
			// 8256), so a diagonal faces left or right.
			setFacing(dx != 0 ? keyState & 12368 : keyState);
			// The distance for this frame comes from the START speed as (speed << 8) * frameTime
			// >> 10. Example: speed 3 and frameTime 40 give 768 * 40 >> 10 = 30 units of posX.
			int step = (startRow[2] << 8) * GameUtil.frameTime >> 10;
			int x = GameUtil.toPixel(posX + dx * step);
			int y = GameUtil.toPixel(posY + dy * step);
			// Each axis is tested on its own, so a wall that blocks x still lets the player slide
			// along y.
			if (dx != 0 && !MapLoader.isBlocked(x, GameUtil.toPixel(posY), 5)) {
				setPosition(posX + dx * step, posY);
			}
			if (dy != 0 && !MapLoader.isBlocked(GameUtil.toPixel(posX), y, 5)) {
				setPosition(posX, posY + dy * step);
			}
			animation = getAnimCode(5);
		} else {
			animation = getAnimCode(1);
		}
		// The graphic is set again only when the animation changes, so a held key does not restart
		// the walk cycle.
		if (animation != frame) {
			frame = animation;
			updateGraphic(frame, -1);
		}
	}

	// key events from the stage, and the hit boxes of the monsters' skills
	public final boolean test(Actor actor) {
		// Type 100 is the hit of a monster's skill; type 0 carries a key in values[0]; any other
		// type is ignored.
		if (actor.getTypeId() == 100) {
			return onHit(actor);
		}
		if (actor.getTypeId() != 0 || isDead() || !controllable || stateFlag == 1) {
			return false;
		}
		int key = actor.getState().values[0];
		if (key == 5 || key == 11) {
			// In mode 1 the fire key skips talking and casts. In any other mode, a touching NPC
			// takes the key and no skill is cast.
			if (mode != 1 && !talk()) {
				cast(skills[0]);
			}
		} else {
			int[] slotKeys = { 7, 9, 13, 15 };
			// Keys 7, 9, 13 and 15 are slots 0 to 3. A slot fires only once its skill's cooldown
			// (value 3) has passed, and the time is stored only when the cast succeeds, so a cast
			// refused for lack of mp costs no cooldown.
			for (int k = 0; k < slotIds.length && k < slotKeys.length; k++) {
				if (key == slotKeys[k] && GameUtil.gameTime - slotCastTimes[k] >= Creature.getSkillValue(slotIds[k], 3)) {
					if (cast(slotIds[k])) {
						slotCastTimes[k] = GameUtil.gameTime;
					}
				}
			}
		}
		return false;
	}

	private boolean onHit(Actor actor) {
		int[] hit = actor.getState().values;
		// The hit array holds [0] a kind that must be 0, [1..4] the hit rectangle and [5] the
		// damage; a negative damage is ignored.
		if (hit == null || hit[0] != 0 || hit[5] < 0 || isDead() || bounds == null) {
			return false;
		}
		updateScreenPosition();
		Creature creature = (Creature) actor.getTarget();
		// The hit rectangle is in screen coordinates, so the player's bounds are first moved by
		// screenX and screenY.
		if (creature == null || !GameUtil.rectsOverlap(hit[1], hit[2], hit[3], hit[4], screenX + bounds[0], screenY + bounds[1], bounds[2], bounds[3])) {
			return false;
		}
		// The attacking creature is told of the contact before the dodge roll, so it learns of a
		// dodged hit too.
		creature.onEvent(0);
		// dodge is a percent chance, and effect 51 shows the dodge.
		if (GameUtil.randomInt(0, 100) < dodge) {
			EffectActor.createTargetedEffect(51, this, 0);
			return false;
		}
		// Defense is halved before it is taken off, and every hit that lands costs at least 1.
		// Example: damage 20 against defense 15 does 20 - 7 = 13; against defense 50 it does 1.
		int damage = hit[5] - playerDefense / 2;
		if (damage <= 0) {
			damage = 1;
		}
		hp -= damage;
		EffectActor.createTargetedEffect(50, this, damage);
		// hp is clamped to 0 and the death animation plays once; update then waits for it to end.
		if (hp <= 0) {
			hp = 0;
			frame = getAnimCode(17);
			updateGraphic(frame, 1);
		}
		return false;
	}

	// fire next to a task NPC talks to it: its task, or its shop (1), its buying (2) or its storage (3)
	private boolean talk() {
		// NPCs of type 7 and those without a hit box are skipped. The first touching NPC is
		// handled and ends the search; if it has neither a task nor a known reward type, the
		// method returns false so that fire casts instead.
		for (int i = 0; i < GameStage.lateCount; i++) {
			TaskActor npc = (TaskActor) GameStage.lateList[i];
			if (npc.type == 7 || npc.bounds == null || !touches(npc)) {
				continue;
			}
			int task = npc.findActiveTask();
			if (task >= 0) {
				PanelView.showPanel(PanelView.SUB_TASK_IDS, 10, task);
				GameFlow.setSoftKeys(0, 1, true);
			} else if (npc.rewardType == 1) {
				// For these NPCs, rewardCount holds the shop type.
				shopType = npc.rewardCount;
				setShopMode(true);
				MenuScreen.switchMenu(42);
			} else if (npc.rewardType == 2) {
				shopType = npc.rewardCount;
				setShopMode(true);
				setSellMode(true);
				PanelView.showPanel(PanelView.SUB_STATUS_IDS, 6, shopType);
				GameFlow.setSoftKeys(0, 1, true);
			} else if (npc.rewardType == 3) {
				shopType = npc.rewardCount;
				// setShopOpen reads shopType, which was set just above.
				setShopOpen(true);
				PanelView.showPanel(PanelView.SUB_ITEM_IDS, 3, 0);
				GameFlow.setSoftKeys(0, 1, true);
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean touches(Actor2 other) {
		// Both boxes are in pixels: each position goes through toPixel, then the bounds offsets
		// are added.
		return GameUtil.rectsOverlap(GameUtil.toPixel(posX) + bounds[0], GameUtil.toPixel(posY) + bounds[1], bounds[2], bounds[3],
				GameUtil.toPixel(other.posX) + other.bounds[0], GameUtil.toPixel(other.posY) + other.bounds[1], other.bounds[2], other.bounds[3]);
	}

	// casts a skill at the nearest living monster, as monsters do at the player
	private boolean cast(int skillId) {
		// The skill fields used here are [4], the mp cost, and [6], where 3 or more aims the skill
		// at the nearest monster.
		int[] skill = Creature.getSkillData(skillId);
		if (skill == null) {
			return false;
		}
		if (mp < skill[4]) {
			showMessage(ResourceLoader.getText(TEXT_NO_MP), 0);
			return false;
		}
		// mp is paid before the target search, so a cast with no monster left still costs mp.
		mp -= skill[4];
		target = null;
		int best = Integer.MAX_VALUE;
		// The nearest target is found by x plus y distance, skipping dead monsters and those with
		// flag 4; target stays null when none is left.
		for (int i = 0; i < GameStage.hotCount; i++) {
			Actor2 monster = GameStage.hotList[i];
			int distance = Math.abs(monster.posX - posX) + Math.abs(monster.posY - posY);
			if (!monster.isDead() && !monster.hasFlag(4) && distance < best) {
				best = distance;
				target = monster;
			}
		}
		stateFlag = 1;
		autoAttack = true;
		// The critical roll is made once per cast and kept in critReady until finishAttack;
		// meanwhile getDamage returns critical as the percent bonus.
		critReady = GameUtil.randomInt(0, 100) < critical;
		frame = getAnimCode(9);
		updateGraphic(frame, 1);
		Creature.create(this, skill[6] >= 3 ? target : null, skillId, 1).flushPending();
		return true;
	}

	// the bonus in percent of the player's hits
	final int getDamage() {
		return critReady ? critical : 0;
	}

	final void finishAttack() {
		autoAttack = false;
		critReady = false;
	}

	/**
	 * Gives the screen-space x, y, w, h of the player's box; GameFlow.player and its bounds must
	 * already be set.
	 */
	static int[] getHitBounds() {
		PlayerActor player = GameFlow.player;
		player.updateScreenPosition();
		return new int[] { player.screenX + player.bounds[0], player.screenY + player.bounds[1], player.bounds[2], player.bounds[3] };
	}

	static void addExperience(int amount) {
		exp += amount;
		// One call can give several levels; each level passes nextExp to levelExp and refills hp
		// and mp. Example: exp 90 of 100 plus 130 reaches level 2 with levelExp 100, then loops
		// again if 220 reaches level 2's nextExp. The last row is the cap, and exp keeps growing
		// past it.
		while (exp >= nextExp && level < levelTable.length) {
			level++;
			levelExp = nextExp;
			applyLevel();
			hp = maxHp;
			mp = maxMp;
			if (GameFlow.player != null) {
				GameFlow.player.showMessage(ResourceLoader.getText(TEXT_LEVEL_UP) + level, 1);
			}
		}
	}

	final void addMoney(int amount) {
		money += amount;
	}

	// ---- the pack
	final int getPackCount(int slot) {
		return inventory[(slot << 1) + 1];
	}

	static int getPackRowCount() {
		// Six slots per row, rounded up: 20 slots give (20 + 5) / 6 = 4 rows.
		return (inventoryCount + 5) / 6;
	}

	static int getItemCount(int id) {
		int count = 0;
		// Sums the counts over every stack of the id, in the pack only and never in the storage.
		for (int i = 0; i < packSlots; i++) {
			if (pack[i << 1] == id) {
				count += pack[(i << 1) + 1];
			}
		}
		return count;
	}

	static boolean hasItem(int id) {
		return getItemCount(id) > 0;
	}

	// a stack of the item with room for count more, else an empty slot
	private static int findSlot(int[] items, int slots, int id, int count) {
		for (int i = 0; i < slots; i++) {
			// A stack is reused only when the whole count fits within 99; otherwise the first
			// empty slot is used. Example: 50 added to a stack of 60 goes to a new slot, so one id
			// can have several stacks.
			if (items[i << 1] == id && items[(i << 1) + 1] + count <= 99) {
				return i;
			}
		}
		for (int i = 0; i < slots; i++) {
			if (items[(i << 1) + 1] == 0) {
				return i;
			}
		}
		return -1;
	}

	private static boolean put(int[] items, int slots, int id, int count) {
		int slot = findSlot(items, slots, id, count);
		// An id of 0 or less is refused even when a slot was found.
		if (slot < 0 || id <= 0) {
			return false;
		}
		items[slot << 1] = id;
		items[(slot << 1) + 1] += count;
		countCategories();
		return true;
	}

	private static void take(int[] items, int slot, int count) {
		items[(slot << 1) + 1] -= count;
		// A count that drops to 0 or below empties the slot and clears its id.
		if (items[(slot << 1) + 1] <= 0) {
			items[slot << 1] = 0;
			items[(slot << 1) + 1] = 0;
		}
		countCategories();
	}

	static boolean addItem(int id, int count) {
		return put(pack, packSlots, id, count);
	}

	static void removeItem(int id, int count) {
		// Takes from the earliest stacks first; asking for more than is held empties every stack
		// of the id and stops.
		for (int i = 0; i < packSlots && count > 0; i++) {
			if (pack[i << 1] == id) {
				int n = Math.min(count, pack[(i << 1) + 1]);
				take(pack, i, n);
				count -= n;
			}
		}
	}

	// how many pack slots hold items of each id range
	private static void countCategories() {
		// Counts slots, not items, by id range: 1-99, 100-199, 200-299 and 300 up; an empty slot
		// counts in none.
		packSizeCat1 = packSizeCat100 = packSizeCat200 = packSizeCat300 = 0;
		for (int i = 0; i < packSlots; i++) {
			int id = pack[i << 1];
			if (id >= 300) {
				packSizeCat300++;
			} else if (id >= 200) {
				packSizeCat200++;
			} else if (id >= 100) {
				packSizeCat100++;
			} else if (id >= 1) {
				packSizeCat1++;
			}
		}
	}

	static void addCapacity(int slots) {
		// Capped at PACK_SLOTS; inventoryCount follows only while the pack is the one shown.
		packSlots = Math.min(PACK_SLOTS, packSlots + slots);
		if (inventory == pack) {
			inventoryCount = packSlots;
		}
	}

	final void dropItem(int id) {
		// Drops the whole first stack of the id; any other stacks stay.
		for (int i = 0; i < packSlots; i++) {
			if (pack[i << 1] == id) {
				take(pack, i, pack[(i << 1) + 1]);
				return;
			}
		}
	}

	// a quest item can't be used
	static boolean isMarked(int slot) {
		return ItemActor.isQuestItem(inventory[slot << 1]);
	}

	// single-use items restore [3] hp and [4] mp; equipment goes to the slot in [7]
	final void useItem(int slot) {
		// slot is read from pack while isMarked reads inventory, so both must be the same array
		// when this runs.
		int id = pack[slot << 1];
		if (id <= 0 || isMarked(slot)) {
			return;
		}
		if (ItemActor.isSingleUse(id)) {
			hp = Math.min(maxHp, hp + ItemActor.getItemField(id, 3));
			mp = Math.min(maxMp, mp + ItemActor.getItemField(id, 4));
			take(pack, slot, 1);
		} else if (ItemActor.isEquipable(id)) {
			// The new item leaves the pack before the old one goes back, so even a full pack has
			// room for the swap. If the old item still cannot be placed, the new one is put back
			// and nothing changes.
			int part = ItemActor.getItemField(id, 7);
			int old = equipment[part];
			take(pack, slot, 1);
			if (old > 0 && !addItem(old, 1)) {
				addItem(id, 1);
				showMessage(ResourceLoader.getText(TEXT_PACK_FULL), 0);
				return;
			}
			equipment[part] = id;
			refreshStats();
		}
	}

	static int getWeaponId(int who) {
		return equipment[0];
	}

	static int getArmorId(int who) {
		return equipment[1];
	}

	static int getAccessoryId(int who) {
		return equipment[2];
	}

	// ---- skills
	final int getSkillCount() {
		int count = 0;
		// Skills fill the array from index 0, so the first 0 ends the count.
		while (count < skills.length && skills[count] > 0) {
			count++;
		}
		return count;
	}

	static int getSkillId(int i) {
		return skills[i];
	}

	final int getSlotCount() {
		return slotIds.length;
	}

	// how long ago the slot's skill was cast, up to its cooldown
	final int getSlotCooldown(int k) {
		// The value rises from 0 after a cast up to the cooldown, where the slot is ready again.
		// Example: a cooldown of 3000 and a cast 1200 ago give 1200.
		return (int) Math.min(GameUtil.gameTime - slotCastTimes[k], Creature.getSkillValue(slotIds[k], 3));
	}

	// ---- shop, storage, crafting and travel
	static void setShopMode(boolean open) {
		shopMode = open;
		// Closing also leaves deposit and withdraw mode and shows the pack again.
		if (!open) {
			depositMode = withdrawMode = false;
			inventory = pack;
			inventoryCount = packSlots;
		}
	}

	static void setSellMode(boolean on) {
		sellMode = on;
	}

	final void setCountMode(boolean on) {
		countMode = on;
	}

	// the pack opens for the keeper met: shop 6 takes deposits, shop 7 shows the storage
	final void setShopOpen(boolean open) {
		shopMode = open;
		// Any other shop type opens in sell mode. While the storage is shown, all 108 of its slots
		// are listed.
		if (shopType == 6) {
			depositMode = open;
		} else if (shopType == 7) {
			withdrawMode = open;
			inventory = open ? storage : pack;
			inventoryCount = open ? PACK_SLOTS : packSlots;
		} else {
			sellMode = open;
		}
	}

	final void closeShop() {
		setShopMode(false);
		sellMode = false;
		countMode = false;
		shopType = 5;
	}

	final boolean isSellMode() {
		return sellMode;
	}

	final boolean isDepositMode() {
		return depositMode;
	}

	final boolean isWithdrawMode() {
		return withdrawMode;
	}

	final int getPriceRate() {
		// Luck moves prices by one percent per 5 points: luck 25 gives 105 when selling and 95
		// when buying.
		return sellMode ? 100 + luck / 5 : 100 - luck / 5;
	}

	// equipment the player owns already
	final boolean isPurchased(int id) {
		return ItemActor.isEquipable(id) && (hasItem(id) || equipment[0] == id || equipment[1] == id || equipment[2] == id);
	}

	// buys in a shop, sells in sell mode
	final boolean sellItem(int id, int count, int unitPrice) {
		if (sellMode) {
			// Selling checks the count across all stacks, then pays count * unitPrice.
			if (getItemCount(id) < count) {
				return false;
			}
			removeItem(id, count);
			money += count * unitPrice;
			return true;
		}
		if (money < count * unitPrice) {
			return false;
		}
		// Money is taken only after the items fit in the pack; silent is set when the pack is
		// full.
		if (!addItem(id, count)) {
			showMessage(ResourceLoader.getText(TEXT_PACK_FULL), 0);
			silent = true;
			return false;
		}
		money -= count * unitPrice;
		return true;
	}

	// choosing an amount offers the whole stack, else one
	final int getMaxCount(int slot) {
		return countMode ? inventory[(slot << 1) + 1] : 1;
	}

	final void deposit(int slot2, int count) {
		// slot2 is the array index of the slot's id (slot * 2), and count is cut to what the stack
		// holds. The pack changes only if the storage accepted the items.
		int id = pack[slot2];
		count = Math.min(count, pack[slot2 + 1]);
		if (count > 0 && put(storage, PACK_SLOTS, id, count)) {
			take(pack, slot2 >> 1, count);
		}
	}

	final boolean canWithdraw(int id) {
		// Checks for room for one item of the id.
		return findSlot(pack, packSlots, id, 1) >= 0;
	}

	final void withdraw(int slot2, int count) {
		// The same rules as deposit, in the other direction: from the storage into the first
		// packSlots slots of the pack.
		int id = storage[slot2];
		count = Math.min(count, storage[slot2 + 1]);
		if (count > 0 && put(pack, packSlots, id, count)) {
			take(storage, slot2 >> 1, count);
		}
	}

	final void craft(int result, int m1, int a1, int m2, int a2, int m3, int a3, int m4, int a4, int price, int rate) {
		// Materials come as (id, amount) pairs; an id of 0 or less stands for no material.
		int[] needs = { m1, a1, m2, a2, m3, a3, m4, a4 };
		for (int i = 0; i < needs.length; i += 2) {
			if (needs[i] > 0 && getItemCount(needs[i]) < needs[i + 1]) {
				showMessage(ResourceLoader.getText(TEXT_MISSING), 0);
				return;
			}
		}
		if (money < price) {
			showMessage(ResourceLoader.getText(TEXT_MISSING), 0);
			return;
		}
		// Everything is checked before anything is taken. From here on, the price and the
		// materials are spent whether or not the roll succeeds.
		money -= price;
		for (int i = 0; i < needs.length; i += 2) {
			if (needs[i] > 0) {
				removeItem(needs[i], needs[i + 1]);
			}
		}
		// rate is a percent chance; a success with a full pack also counts as a failure, and the
		// result is lost.
		if (GameUtil.randomInt(0, 100) < rate && addItem(result, 1)) {
			showMessage(ResourceLoader.getText(TEXT_CRAFTED), 0);
		} else {
			showMessage(ResourceLoader.getText(TEXT_CRAFT_FAILED), 0);
		}
	}

	// travel takes the return stone (item 69) back to where the player entered the stage
	final boolean canTravel() {
		return hasItem(69) && !isDead();
	}

	final void travel(int x, int y) {
		// removeItem does nothing when no stone is held.
		removeItem(69, 1);
		setPosition(x, y);
		ScriptPlayer.resetCamera();
	}

	// back to the title: the shop closes and the player's state resets
	final void begin() {
		closeShop();
		resetState();
	}

	static boolean isUnlocked(int variable) {
		// variable must be 0 to 31 to have its own bit in the int.
		return (unlocked & (1 << variable)) != 0;
	}

	// ---- tasks
	final void setTaskFlag(int taskId, boolean accepted) {
		Integer id = new Integer(taskId);
		// Adds the id once; a repeated id is ignored.
		if (accepted && !acceptedTasks.contains(id)) {
			acceptedTasks.addElement(id);
		}
	}

	final void onTaskFinished(int taskId) {
		// The message is the done text followed by the task's name text, taken from value 0 of the
		// task.
		showMessage(ResourceLoader.getText(TEXT_TASK_DONE) + ResourceLoader.getText(TaskManager.getTaskValue(taskId, 0)), 1);
	}

	final void setTaskVariable(int variable) {
		unlocked |= 1 << variable;
	}

	// a task's member reward teaches the player that skill
	final void addMember(int skillId, int count) {
		int n = getSkillCount();
		// A known skill is not added twice, and when all eight places are full the new skill is
		// dropped.
		for (int i = 0; i < n; i++) {
			if (skills[i] == skillId) {
				return;
			}
		}
		if (n < skills.length) {
			skills[n] = skillId;
		}
	}

	static int[] getAcceptedTaskIds() {
		// Returns a new array, separate from acceptedTasks.
		int[] ids = new int[acceptedTasks.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Integer) acceptedTasks.elementAt(i)).intValue();
		}
		return ids;
	}

	// the level a task asks of the player
	static int getFightCount(int id) {
		return level;
	}

	// ---- message lines: 0 at the bottom, 1 at the top, each shown for two seconds
	final void showMessage(String text, int where) {
		// Lines shift toward index 0 and the newest text goes last, so the oldest of the three
		// falls off.
		String[] lines = where == 0 ? bottomMessages : topMessages;
		long[] times = where == 0 ? bottomTimes : topTimes;
		System.arraycopy(lines, 1, lines, 0, lines.length - 1);
		System.arraycopy(times, 1, times, 0, times.length - 1);
		lines[lines.length - 1] = text;
		times[times.length - 1] = GameUtil.gameTime;
	}

	final void drawOverlay() {
		for (int i = 0; i < topMessages.length; i++) {
			if (topMessages[i] != null && GameUtil.gameTime - topTimes[i] > 2000) {
				topMessages[i] = null;
			}
			if (bottomMessages[i] != null && GameUtil.gameTime - bottomTimes[i] > 2000) {
				bottomMessages[i] = null;
			}
		}
	}

	static void clearCache() {
		for (int i = 0; i < topMessages.length; i++) {
			topMessages[i] = null;
			bottomMessages[i] = null;
		}
	}

	final void dispose() {
		unlink();
		renderer = null;
		target = null;
	}

	// picks an item up into the pack
	final boolean test(ItemActor item) {
		// Field 19 of the item is the text id of its name.
		if (!addItem(item.itemType, 1)) {
			showMessage(ResourceLoader.getText(TEXT_PACK_FULL), 0);
			return false;
		}
		showMessage(ResourceLoader.getText(TEXT_GOT) + ResourceLoader.getText(ItemActor.getItemField(item.itemType, 19)), 0);
		return true;
	}
}
