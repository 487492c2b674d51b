/*
 * Drives one emulated MIDlet through Game's reflection helpers, so each job starts on whatever
 * screen, map, pack and save the job before it left; because the jobs run in name order, renaming
 * or reordering one breaks those after it. Menus are identified by GameFlow.menu.menuId and panels
 * by the stage's menuUi id. Most steps press a key and then poll with Game.waitFor, which fails
 * after 20 seconds. Positions and camera values carry 8 fraction bits, and px, py and putPlayer
 * convert them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Each job of the game, played with the phone's keys on the real MIDlet, in the order a new
// player meets them: one game runs through the whole class.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

	/**
	 * Game.start launches the emulator only while its canvas is unset, so the game is started once
	 * for the whole class; job23 ends the MIDlet and nothing starts it again.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
	}

	/**
	 * Ids seen in the jobs: 55 sound prompt, 0 main menu, 40 exit prompt, 51 pause menu, 54 amount
	 * entry; -1 is awaited once the pause or purchase menu has closed.
	 */
	private static int menu() throws Exception {
		return Game.getInt("GameFlow.menu.menuId");
	}

	/**
	 * Polls every 20 ms; on timeout Game.waitFor throws an AssertionError naming the id.
	 */
	private static void waitForMenu(final int id) throws Exception {
		Game.waitFor("menu " + id, () -> menu() == id);
	}

	private static int selected() throws Exception {
		return Game.getInt("GameFlow.menu.selectedIndex");
	}

	// moves the main menu's selection to an entry, then chooses it
	private static void choose(int index) throws Exception {
		// pause() also uses this on the pause menu. The selection wraps (job03: UP from 0 lands on
		// 6), so DOWN alone reaches any selectable index; the index must exist, because nothing
		// else ends the loop.
		while (selected() != index) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	/**
	 * The live player object, used as the target of instance calls such as setPosition and
	 * isSellMode; its static fields are read through PlayerActor.
	 */
	private static Object player() throws Exception {
		return Game.get("GameFlow.player");
	}

	/**
	 * posX has 8 fraction bits, so the shift gives whole pixels: 30720 >> 8 = 120; the arithmetic
	 * shift rounds negative values down.
	 */
	private static int px(String actor) throws Exception {
		return Game.getInt(actor + ".posX") >> 8;
	}

	private static int py(String actor) throws Exception {
		return Game.getInt(actor + ".posY") >> 8;
	}

	/**
	 * The inverse of px and py: 120 << 8 = 30720. The two frames let the game loop run with the
	 * new position before the caller reads state or presses a key.
	 */
	private static void putPlayer(int x, int y) throws Exception {
		Game.call(player(), "setPosition", x << 8, y << 8);
		Game.frames(2);
	}

	/**
	 * Bit flags that RulesTest traces: 32 while the task is untaken, 4 once it is activated, 8
	 * once setTaskValue meets its condition, 16 after finishTask, and 2 for a task still waiting
	 * on another.
	 */
	private static int taskStatus(int id) throws Exception {
		return (Integer) Game.call("TaskManager", "getStatus", id);
	}

	/**
	 * Static lookup by item id, so no player object is needed and the lookup keeps working across
	 * map changes.
	 */
	private static int items(int id) throws Exception {
		return (Integer) Game.call("PlayerActor", "getItemCount", id);
	}

	/**
	 * Null when there is no spare screen or it has flag 4 set, otherwise its panel text; talkTo
	 * and pause wait for null before pressing keys, and job18 and job22 wait for a particular
	 * text.
	 */
	private static String hint() throws Exception {
		Object spare = Game.get("DialogScreen.spareScreen");
		return spare == null || (Boolean) Game.call(spare, "hasFlag", 4) ? null : (String) Game.call(Game.get("DialogScreen.spareScreen.textPanel"), "getText");
	}

	/**
	 * Assertions compare against the game's own text table by id, not literal words; job01's check
	 * of id 416 is the one exception.
	 */
	private static String text(int id) throws Exception {
		return (String) Game.call("ResourceLoader", "getText", id);
	}

	/**
	 * Menu 55 is up while state is 1; LEFT puts the selection on 0 and FIRE takes it, moving to
	 * state 2. job04 toggles syncPending on the sound page, and job21 needs it set.
	 */
	@Test
	public void job01StartAsksForMusicThenShowsTheTitle() throws Exception {
		waitForMenu(55);
		assertEquals(1, Game.getInt("GameFlow.state"));
		assertEquals("Turn the music on?", text(416));
		Game.press(Game.LEFT);
		assertEquals(0, selected());
		Game.press(Game.FIRE);
		Game.waitForState(2);
		assertTrue((Boolean) Game.get("GameFlow.syncPending"));
	}

	@Test(timeout = 30000)
	public void job02TitleOpensTheMainMenu() throws Exception {
		assertNotNull(Game.call("ResourceLoader", "getSprite", 1));
		// a sprite that can't be kept, its id past the bank's end, is given up after the retries
		@SuppressWarnings("unchecked")
		Hashtable<Object, Object> table = (Hashtable<Object, Object>) Game.get("ResourceLoader.sprTable");
		// The bank's length is the first id with no sprite. A copy of entry 0 goes into sprTable
		// under that id so loadSprite finds a table entry, and it is removed right after so no
		// later load sees it.
		int id = ((Object[]) Game.get("ResourceLoader.sprites")).length;
		table.put(id, table.get(0));
		Game.call("ResourceLoader", "loadSprite", id, 1, true, true);
		table.remove(id);
		// After three frames, FIRE on the title must lead to state 3 with menu 0.
		Game.frames(3);
		Game.press(Game.FIRE);
		Game.waitForState(3);
		waitForMenu(0);
	}

	/**
	 * Entry 1, Continue, lacks numericLabel until a save exists; job19 sees it set. The presses
	 * show that the entries 0 to 6 wrap both ways.
	 */
	@Test
	public void job03MainMenuMovesAndContinueIsOffBeforeASave() throws Exception {
		assertFalse((Boolean) Game.get("GameFlow.menu.items[1].numericLabel"));
		Game.press(Game.DOWN);
		assertEquals(1, selected());
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(6, selected());
		Game.press(Game.DOWN);
		assertEquals(0, selected());
	}

	@Test
	public void job04SoundPageTogglesTheMusic() throws Exception {
		// Entry 2 sets helpMode. Each FIRE flips syncPending, off and then back on, so the setting
		// ends as job01 left it.
		choose(2);
		Game.waitFor("the sound page", () -> (Boolean) Game.get("GameFlow.menu.helpMode"));
		Game.press(Game.FIRE);
		assertFalse((Boolean) Game.get("GameFlow.syncPending"));
		Game.press(Game.FIRE);
		assertTrue((Boolean) Game.get("GameFlow.syncPending"));
		Game.press(Game.RIGHT_SOFT);
		assertFalse((Boolean) Game.get("GameFlow.menu.helpMode"));
	}

	@Test
	public void job05HelpPagesAndAbout() throws Exception {
		// Pages go from 0 to 3 and LEFT from 0 wraps to 3. Entry 4 sets textMode, and two frames
		// pass before bodyText is compared with text 90.
		choose(3);
		Game.waitFor("the help pages", () -> (Boolean) Game.get("GameFlow.menu.paging"));
		Game.press(Game.RIGHT);
		assertEquals(1, Game.getInt("GameFlow.menu.pageIndex"));
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		assertEquals(3, Game.getInt("GameFlow.menu.pageIndex"));
		Game.press(Game.RIGHT_SOFT);
		assertFalse((Boolean) Game.get("GameFlow.menu.paging"));
		choose(4);
		Game.waitFor("the about page", () -> (Boolean) Game.get("GameFlow.menu.textMode"));
		Game.frames(2);
		assertEquals(text(90), Game.call(Game.get("GameFlow.menu.bodyText"), "getText"));
		Game.press(Game.RIGHT_SOFT);
	}

	@Test
	public void job06ExitAsksFirstAndNoReturns() throws Exception {
		// Prompt 40 opens with index 1 selected; FIRE there returns to menu 0 with runState still
		// 0, while job23 takes index 0 and gets -1.
		choose(6);
		waitForMenu(40);
		assertEquals(1, selected());
		Game.press(Game.FIRE);
		waitForMenu(0);
		assertEquals(0, Game.getInt("GameUtil.runState"));
	}

	@Test
	public void job07MoreGamesHandsTheLinkOn() throws Exception {
		// Frames pass and loadRequested must clear before choosing, as in job08, job19 and job21.
		// Entry 5 fills JYWrapper.config while the main menu stays up.
		Game.frames(3);
		Game.waitFor("the sprites are loaded", () -> !(Boolean) Game.get("GameFlow.loadRequested"));
		choose(5);
		Game.waitFor("the link's settings", () -> Game.get("JYWrapper.config") != null);
		assertEquals(0, menu());
	}

	@Test
	public void job08NewGameEntersTheTown() throws Exception {
		Game.frames(3);
		Game.waitFor("the sprites are loaded", () -> !(Boolean) Game.get("GameFlow.loadRequested"));
		// State 5 plus a player renderer mark the stage as ready. retryMode is 1 here and job18
		// sees 7 on the old road. The two hotList entries are the slimes of job10 and job14, and
		// lateList holds the badge job14 looks for.
		choose(0);
		Game.waitForState(5);
		Game.waitFor("the player", () -> Game.get("GameFlow.player.renderer") != null);
		Game.frames(3);
		assertEquals(0, Game.getInt("GameFlow.retryRound"));
		assertEquals(1, Game.getInt("GameFlow.retryMode"));
		assertEquals(2, Game.getInt("GameStage.hotCount"));
		assertTrue(Game.getInt("GameStage.lateCount") >= 5);
		// A fresh start has full hp, 200 money and the HUD text equal to text 890, which job18
		// checks again on its return to town.
		assertEquals(Game.getInt("PlayerActor.maxHp"), Game.getInt("PlayerActor.hp"));
		assertEquals(200, Game.getInt("PlayerActor.money"));
		assertEquals(text(890), Game.get("Hud.month_buf").toString());
		// the camera keeps the player in view and stops at the map's edges
		assertEquals(0, Game.getInt("ScriptPlayer.cameraX"));
		putPlayer(440, 600);
		Game.frames(30);
		// With the player near the far corner, the camera clamps to map size minus screen size,
		// 480 − 240 and 640 − 320 pixels, kept in fixed point; thirty frames give it time to
		// settle.
		assertEquals((480 - 240) << 8, Game.getInt("ScriptPlayer.cameraX"));
		assertEquals((640 - 320) << 8, Game.getInt("ScriptPlayer.cameraY"));
		// job09 walks from here.
		putPlayer(120, 200);
	}

	@Test
	public void job09WallsStopThePlayer() throws Exception {
		// Walking right must pass x 140. The walk down must stop between 220 and 240: the upper
		// bound shows the wall held, the lower one that the player moved.
		Game.hold(Game.RIGHT, 500);
		assertTrue(px("GameFlow.player") > 140);
		Game.hold(Game.DOWN, 2500);
		// the wall of the collision layer starts at y 240
		assertTrue(py("GameFlow.player") < 240);
		assertTrue(py("GameFlow.player") > 220);
	}

	@Test
	public void job10FightGivesExperienceAndADrop() throws Exception {
		// The player stands 16 px right of the slime and presses LEFT toward it; hp is read only
		// after that press, so the wait catches a hit that comes later.
		String slime = "GameStage.hotList[1]";
		putPlayer(px(slime) + 16, py(slime));
		Game.press(Game.LEFT);
		int hp = Game.getInt("PlayerActor.hp");
		Game.waitFor("the slime hits back", () -> Game.getInt("PlayerActor.hp") < hp);
		int exp = Game.getInt("PlayerActor.exp");
		// the quick slot on key 1 casts the fireball for its MP
		int mp = Game.getInt("PlayerActor.mp");
		// Key code '1' (49) is the quick slot, and 5 MP must be gone by the time press returns.
		Game.press('1');
		assertEquals(mp - 5, Game.getInt("PlayerActor.mp"));
		// The slime can move, so the player is placed beside it again before each swing, with four
		// frames between swings, until its hp is 0 or below.
		while (Game.getInt(slime + ".hp") > 0) {
			putPlayer(px(slime) + 16, py(slime));
			Game.press(Game.FIRE);
			Game.frames(4);
		}
		// The kill gives experience and a drop at ItemActor.activeHead[0], and later the slime
		// returns with hp above 0, which job14 relies on.
		Game.waitFor("the experience", () -> Game.getInt("PlayerActor.exp") > exp);
		Game.waitFor("a drop", () -> Game.get("ItemActor.activeHead[0]") != null);
		Game.waitFor("the slime comes back", () -> Game.getInt(slime + ".hp") > 0);
	}

	@Test
	public void job11PickUpPutsTheDropInThePack() throws Exception {
		String drop = "ItemActor.activeHead[0]";
		// The drop's itemType is read before the pick-up; standing 10 px below it and pressing
		// FIRE must raise that item's count by one.
		int id = Game.getInt(drop + ".itemType");
		int before = items(id);
		putPlayer(px(drop), py(drop) + 10);
		Game.press(Game.FIRE);
		Game.waitFor("the pick-up", () -> items(id) == before + 1);
	}

	/**
	 * Both read the stage's menuUi; ids met here: 1 status, 3 pack, 4, 11 task summary, 10 task
	 * log, 6 shop lists, 12 recipes.
	 */
	private static boolean panelOpen() throws Exception {
		return (Boolean) Game.call(Game.get("GameFlow.stage.menuUi"), "isValidPanel");
	}

	private static int panelId() throws Exception {
		return (Integer) Game.call(Game.get("GameFlow.stage.menuUi"), "getCurrentPanelId");
	}

	@Test
	public void job12PanelsPageAndUseAnItem() throws Exception {
		// hp goes to 10 so the potion (item 1) has a visible effect, ending at 40. RIGHT steps the
		// panels 1, 2, 3, then later 4 and 11.
		putPlayer(120, 200);
		Game.set("PlayerActor", "hp", 10);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the status panel", () -> panelOpen() && panelId() == 1);
		Game.press(Game.RIGHT);
		assertEquals(2, panelId());
		Game.press(Game.RIGHT);
		assertEquals(3, panelId());
		int potions = items(1);
		// On panel 3, two FIREs open item menu 30 and a third uses the potion.
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		waitForMenu(30);
		Game.press(Game.FIRE);
		assertEquals(potions - 1, items(1));
		assertEquals(40, Game.getInt("PlayerActor.hp"));
		// fire on an empty slot does nothing
		while (Game.get("GameFlow.stage.menuUi.currentItem") != null) {
			Game.press(Game.RIGHT);
		}
		// The loop above stops at the first slot with a null currentItem, which assumes the pack
		// has an empty slot.
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT);
		assertEquals(4, panelId());
		Game.press(Game.RIGHT);
		assertEquals(11, panelId());
		// fire in the task summary before a task is taken does nothing
		((Object[]) Game.get("PlayerActor.bottomMessages"))[2] = null;
		// With bottomMessages[2] cleared first, any line that FIRE wrote there would show up as
		// non-null.
		Game.press(Game.FIRE);
		assertNull(Game.get("PlayerActor.bottomMessages[2]"));
		Game.press(Game.RIGHT_SOFT);
		assertFalse(panelOpen());
		// fire in the task log before a task is taken does nothing
		pause(0);
		// Pause entry 0 leads to panel 10, the same task log job14 reaches.
		Game.waitFor("the task log", () -> panelOpen() && panelId() == 10);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		assertFalse(panelOpen());
	}

	@Test
	public void job13CutSceneShowsADialogAndSkips() throws Exception {
		// Task 1 is still untaken. Walking right from (60, 300) for 700 ms reaches the spot that
		// starts a cut-scene with a dialog.
		assertEquals(32, taskStatus(1));
		putPlayer(60, 300);
		Game.hold(Game.RIGHT, 700);
		Game.waitFor("the cut-scene", () -> (Boolean) Game.call("ScriptPlayer", "isPlaying"));
		Game.waitFor("the dialog", () -> Game.get("DialogScreen.primaryScreen") != null
				&& (Boolean) Game.call("DialogScreen", "hasActiveScreen"));
		assertNotNull(Game.get("DialogScreen.primaryScreen.renderer"));
		// During the scene the camera sits more than one pixel (256) away from where centring on
		// the player would put it, posX − 120 pixels, so it isn't following the player.
		assertTrue(Math.abs(Game.getInt("ScriptPlayer.cameraX") - (Game.getInt("GameFlow.player.posX") - (120 << 8))) > 256);
		// RIGHT_SOFT skips the rest, and bit 4 afterwards shows the scene took task 1.
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("the end of the cut-scene", () -> !(Boolean) Game.call("ScriptPlayer", "isPlaying"));
		assertTrue((taskStatus(1) & 4) != 0);
	}

	@Test
	public void job14TaskFinishesWithItsRewards() throws Exception {
		// The badge belongs to the lateList entry with taskId 1 and type 2, and if several match
		// the last one wins. Its action is 11 while the task runs and 10 once bit 8 is set.
		String elderBadge = null;
		for (int i = 0; i < Game.getInt("GameStage.lateCount"); i++) {
			if (Game.getInt("GameStage.lateList[" + i + "].taskId") == 1 && Game.getInt("GameStage.lateList[" + i + "].type") == 2) {
				elderBadge = "GameStage.lateList[" + i + "].badge";
			}
		}
		final String badge = elderBadge;
		Game.waitFor("the active badge", () -> (Integer) Game.call(Game.get(badge), "getAction") == 11);
		// Each slime is awaited alive and without flag 4, then fought until its hp is gone; hp is
		// reset to 100 after every swing.
		for (int k = 0; k < 2; k++) {
			final String slime = "GameStage.hotList[" + k + "]";
			Game.waitFor("the slime is back", () -> Game.getInt(slime + ".hp") > 0 && !(Boolean) Game.call(Game.get(slime), "hasFlag", 4));
			while (Game.getInt(slime + ".hp") > 0) {
				putPlayer(px(slime) + 16, py(slime));
				Game.press(Game.LEFT);
				Game.press(Game.FIRE);
				Game.set("PlayerActor", "hp", 100);
			}
		}
		Game.waitFor("the task is ready", () -> (taskStatus(1) & 8) != 0);
		Game.waitFor("the ready badge", () -> (Integer) Game.call(Game.get(badge), "getAction") == 10);
		int rewards = items(2);
		// RIGHT_SOFT opens pause menu 51, FIRE takes its selected entry into the task log, and
		// FIRE there hands the task in: one more item 2 and an inventoryCount of 24.
		Game.press(Game.RIGHT_SOFT);
		waitForMenu(51);
		Game.press(Game.FIRE);
		Game.waitFor("the task log", () -> panelOpen() && panelId() == 10);
		Game.press(Game.FIRE);
		Game.waitFor("the task is done", () -> (taskStatus(1) & 16) != 0);
		assertEquals(rewards + 1, items(2));
		assertEquals(24, Game.getInt("PlayerActor.inventoryCount"));
		Game.frames(3);
	}

	/**
	 * Stands 20 px below (x, y) once no notice is up, then presses FIRE.
	 */
	private static void talkTo(int x, int y) throws Exception {
		Game.waitFor("no notice", () -> hint() == null);
		putPlayer(x, y + 20);
		Game.press(Game.FIRE);
	}

	@Test
	public void job15ShopBuysAndSells() throws Exception {
		// At (60, 120), menu 42 leads to shop list 6. FIRE on the first row opens amount entry 54,
		// where one RIGHT raises the amount from 1 to 2.
		Game.set("PlayerActor", "money", 500);
		talkTo(60, 120);
		waitForMenu(42);
		Game.press(Game.FIRE);
		Game.waitFor("the shop list", () -> panelOpen() && panelId() == 6);
		Game.press(Game.FIRE);
		waitForMenu(54);
		Game.press(Game.RIGHT);
		int potions = items(1);
		Game.press(Game.FIRE);
		assertEquals(potions + 2, items(1));
		assertTrue(Game.getInt("PlayerActor.money") < 500);
		Game.press(Game.RIGHT_SOFT);
		assertFalse(panelOpen());
		int money = Game.getInt("PlayerActor.money");
		// The buyer at (60, 170) opens list 6 directly; amount entry 54 sells one potion, and
		// closing the panel must clear sell mode.
		talkTo(60, 170);
		Game.waitFor("the buyer's list", () -> panelOpen() && panelId() == 6);
		Game.press(Game.FIRE);
		waitForMenu(54);
		Game.press(Game.FIRE);
		assertEquals(potions + 1, items(1));
		assertTrue(Game.getInt("PlayerActor.money") > money);
		Game.press(Game.RIGHT_SOFT);
		assertFalse((Boolean) Game.call(player(), "isSellMode"));
	}

	// one of the first slot's items through the item menu's amount entry, then the panel closes
	private static void moveOne(int id) throws Exception {
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		// Item ids under 100 get item menu 30 and the rest 31. DOWN picks that menu's second entry
		// before amount entry 54 moves one, and the two RIGHT_SOFTs close everything, as job16
		// checks.
		waitForMenu(id < 100 ? 30 : 31);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		waitForMenu(54);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);
	}

	@Test
	public void job16StorageKeepsAndGivesBack() throws Exception {
		// inventory[0] is the first slot's item id and inventory[1] its count, the same reading
		// job19 uses. The deposit at (300, 100) takes one; the storage at (360, 100) must list the
		// same id first and give it back.
		int id = Game.getInt("PlayerActor.inventory[0]");
		// a stack larger than the amount menu's five rows
		Game.call("PlayerActor", "addItem", id, 6);
		int count = items(id);
		talkTo(300, 100);
		Game.waitFor("the pack to deposit from", () -> panelOpen() && panelId() == 3);
		moveOne(id);
		assertEquals(count - 1, items(id));
		assertFalse(panelOpen());
		talkTo(360, 100);
		Game.waitFor("the storage", () -> panelOpen() && panelId() == 3);
		assertEquals(id, Game.getInt("PlayerActor.inventory[0]"));
		moveOne(id);
		assertEquals(count, items(id));
	}

	/**
	 * Waits out notices, then opens pause menu 51. Entries used: 0 task log, 1 recipes, 2 travel,
	 * 4 sound, 5 purchases, 6 title.
	 */
	private static void pause(int entry) throws Exception {
		Game.waitFor("no notice", () -> hint() == null);
		Game.press(Game.RIGHT_SOFT);
		waitForMenu(51);
		choose(entry);
	}

	// the pause menu's title entry, confirmed
	private static void toTitle() throws Exception {
		pause(6);
		waitForMenu(45);
		Game.press(Game.FIRE);
		// By the time state 3 is reached a save exists: job19 finds Continue enabled and its
		// values restored.
		Game.waitForState(3);
	}

	private static void buy(int index, int count) throws Exception {
		talkTo(60, 120);
		waitForMenu(42);
		Game.press(Game.FIRE);
		Game.waitFor("the shop list", () -> panelOpen() && panelId() == 6);
		// index DOWN presses move from the top row. The amount starts at 1, so count − 1 RIGHT
		// presses give count.
		for (int i = 0; i < index; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		waitForMenu(54);
		for (int i = 1; i < count; i++) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
	}

	@Test
	public void job17CraftingTakesMaterialsAndMoney() throws Exception {
		// 500 money covers two of item 3, bought from the third row. Crafting must use both, cost
		// currentItem[5], and write text 904 if ring 200 was gained or 905 if not, so either
		// outcome passes.
		Game.set("PlayerActor", "money", 500);
		buy(2, 2);
		assertEquals(2, items(3));
		int money = Game.getInt("PlayerActor.money");
		int rings = items(200);
		pause(1);
		Game.waitFor("the recipes", () -> panelOpen() && panelId() == 12);
		int price = ((int[]) Game.get("GameFlow.stage.menuUi.currentItem"))[5];
		assertTrue(price > 0);
		Game.press(Game.FIRE);
		waitForMenu(37);
		// In menu 37, UP then FIRE does the craft.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(0, items(3));
		assertEquals(money - price, Game.getInt("PlayerActor.money"));
		String line = (String) Game.get("PlayerActor.bottomMessages[2]");
		assertTrue(items(200) == rings + 1 ? line.equals(text(904)) : line.equals(text(905)));
		Game.press(Game.RIGHT_SOFT);
	}

	@Test
	public void job18TravelTeleporterAndDoors() throws Exception {
		// Travel with nothing to use shows notice 889. After buy(3, 1) the same entry opens menu
		// 43, and confirming it leaves no item 69 and moves the player to (120, 200).
		Game.waitFor("no notice", () -> hint() == null);
		pause(2);
		Game.waitFor("why not", () -> text(889).equals(hint()));
		buy(3, 1);
		putPlayer(300, 500);
		pause(2);
		waitForMenu(43);
		Game.press(Game.FIRE);
		assertEquals(0, items(69));
		assertEquals(120, px("GameFlow.player"));
		assertEquals(200, py("GameFlow.player"));
		// the teleporter's gates open once the first task is done
		Game.waitFor("no notice", () -> hint() == null);
		// At (420, 170), menus 13, 20 and 48 lead to the old road: retryMode 7, HUD text 17. The
		// door at (440, 225) returns to town.
		putPlayer(420, 170);
		Game.press(Game.FIRE);
		waitForMenu(13);
		assertTrue((Boolean) Game.get("GameFlow.menu.items[0].numericLabel"));
		Game.press(Game.FIRE);
		waitForMenu(20);
		Game.press(Game.FIRE);
		waitForMenu(48);
		Game.press(Game.FIRE);
		Game.waitFor("the old road", () -> Game.state() == 5 && Game.getInt("GameFlow.retryMode") == 7 && Game.get("GameFlow.player.renderer") != null);
		Game.frames(3);
		assertEquals(text(17), Game.get("Hud.month_buf").toString());
		putPlayer(440, 225);
		Game.waitFor("the town", () -> Game.state() == 5 && Game.getInt("GameFlow.retryMode") == 1 && Game.get("GameFlow.player.renderer") != null);
		Game.frames(3);
		assertEquals(text(890), Game.get("Hud.month_buf").toString());
	}

	@Test
	public void job19SaveAndContinue() throws Exception {
		// These values are read before the save.
		Game.frames(5);
		int level = Game.getInt("PlayerActor.level");
		int exp = Game.getInt("PlayerActor.exp");
		int money = Game.getInt("PlayerActor.money");
		int id = Game.getInt("PlayerActor.inventory[0]");
		int count = Game.getInt("PlayerActor.inventory[1]");
		toTitle();
		waitForMenu(0);
		assertTrue((Boolean) Game.get("GameFlow.menu.items[1].numericLabel"));
		assertEquals(1, selected());
		// Overwriting money, exp, the slot's count, a task value and packSlots in memory means
		// only loading the save can restore them when FIRE continues. The emulator runs with an
		// in-memory record store, so the save lasts only for this run.
		Game.set("PlayerActor", "money", 1);
		Game.set("PlayerActor", "exp", 0);
		((int[]) Game.get("PlayerActor.inventory"))[1] = 0;
		Game.call("TaskManager", "setTaskValue", 1, 26, 2);
		// the pack as a new start of the phone has it, before the task's extra slots
		Game.set("PlayerActor", "packSlots", 18);
		Game.frames(3);
		Game.waitFor("the sprites are loaded", () -> !(Boolean) Game.get("GameFlow.loadRequested"));
		Game.press(Game.FIRE);
		Game.waitForState(5);
		Game.waitFor("the player", () -> Game.get("GameFlow.player.renderer") != null);
		Game.frames(3);
		assertEquals(0, Game.getInt("GameFlow.retryRound"));
		assertEquals(1, Game.getInt("GameFlow.retryMode"));
		assertEquals(level, Game.getInt("PlayerActor.level"));
		assertEquals(exp, Game.getInt("PlayerActor.exp"));
		assertEquals(money, Game.getInt("PlayerActor.money"));
		assertEquals(id, Game.getInt("PlayerActor.inventory[0]"));
		assertEquals(count, Game.getInt("PlayerActor.inventory[1]"));
		assertEquals(24, Game.getInt("PlayerActor.inventoryCount"));
		assertTrue((taskStatus(1) & 16) != 0);
		assertEquals(1, ((int[]) Game.call("PlayerActor", "getAcceptedTaskIds"))[0]);
	}

	@Test
	public void job20PauseWhenHiddenAndBackToTitle() throws Exception {
		// hideNotify then showNotify on the canvas must bring up pause menu 51, which RIGHT_SOFT
		// closes before toTitle.
		Object canvas = Game.get("JMIDlet.instance.game");
		Game.call(canvas, "hideNotify");
		Game.call(canvas, "showNotify");
		waitForMenu(51);
		Game.press(Game.RIGHT_SOFT);
		waitForMenu(-1);
		toTitle();
		waitForMenu(0);
	}

	@Test
	public void job21MusicFollowsTheSoundSetting() throws Exception {
		// syncPending is still set from job04; the menus play sound 0 and Continue's stage plays
		// sound 1.
		assertTrue((Boolean) Game.get("GameFlow.syncPending"));
		Game.waitFor("the menus' music", () -> Game.getInt("SoundPlayer.currentSound") == 0);
		Game.frames(3);
		Game.waitFor("the sprites are loaded", () -> !(Boolean) Game.get("GameFlow.loadRequested"));
		choose(1);
		Game.waitForState(5);
		Game.waitFor("the stage's music", () -> Game.getInt("SoundPlayer.currentSound") == 1);
		// another music closes the one before it
		Object stageMusic = Game.get("SoundPlayer.player");
		// The stage's Player is kept before switching, so its state can be checked afterward;
		// sound 1 is then restarted for the sound page.
		Game.call("SoundPlayer", "playSound", 0, -1);
		assertEquals(javax.microedition.media.Player.CLOSED, Game.call(stageMusic, "getState"));
		Game.call("SoundPlayer", "playSound", 1, -1);
		// Turning the music off sets currentSound to -1 and turning it back on restores 1; the two
		// RIGHT_SOFTs leave the page and the pause menu.
		pause(4);
		Game.waitFor("the sound page", () -> (Boolean) Game.get("GameFlow.menu.helpMode"));
		Game.press(Game.FIRE);
		assertEquals(-1, Game.getInt("SoundPlayer.currentSound"));
		Game.press(Game.FIRE);
		Game.waitFor("the stage's music again", () -> Game.getInt("SoundPlayer.currentSound") == 1);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		waitForMenu(-1);
	}

	@Test
	public void job22PurchasesStayLockedAndComeBackUnpaid() throws Exception {
		// No purchase may be recorded. Menu 33 closes with no error pending, and openBrowser(2)
		// must end in notice 807 with money unchanged.
		for (int id = 1; id <= 3; id++) {
			assertFalse((Boolean) Game.call("PaymentForm", "isPurchased", id));
		}
		pause(5);
		waitForMenu(33);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		waitForMenu(-1);
		assertFalse((Boolean) Game.get("GameFlow.errorPending"));
		Game.waitFor("no notice", () -> hint() == null);
		int money = Game.getInt("PlayerActor.money");
		Game.call("GameFlow", "openBrowser", 2);
		Game.waitFor("the failed notice", () -> text(807).equals(hint()));
		assertEquals(money, Game.getInt("PlayerActor.money"));
		Game.waitFor("no notice", () -> hint() == null);
		Game.press(Game.RIGHT_SOFT);
		waitForMenu(51);
		Game.press(Game.RIGHT_SOFT);
	}

	@Test
	public void job23ExitEndsTheMidlet() throws Exception {
		// This job comes last because the MIDlet ends. Prompt 40 with UP selects index 0; runState
		// becomes -1 and the emulator's current MIDlet stops being JMIDlet.
		toTitle();
		choose(6);
		waitForMenu(40);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor("the end of the loop", () -> Game.getInt("GameUtil.runState") == -1);
		Game.waitFor("the MIDlet has ended", () -> !"JMIDlet".equals(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName()));
	}
}
