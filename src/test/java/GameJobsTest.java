import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Each job of the game, played with the phone's keys on the real MIDlet, in the order a new
// player meets them: one game runs through the whole class.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
	}

	private static int menu() throws Exception {
		return Game.getInt("GameFlow.worldView.menuId");
	}

	private static void waitForMenu(final int id) throws Exception {
		Game.waitFor("menu " + id, () -> menu() == id);
	}

	private static int selected() throws Exception {
		return Game.getInt("GameFlow.worldView.selectedIndex");
	}

	// moves the main menu's selection to an entry, then chooses it
	private static void choose(int index) throws Exception {
		while (selected() != index) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	private static Object player() throws Exception {
		return Game.get("GameFlow.messageBox");
	}

	private static int px(String actor) throws Exception {
		return Game.getInt(actor + ".posX") >> 8;
	}

	private static int py(String actor) throws Exception {
		return Game.getInt(actor + ".posY") >> 8;
	}

	private static void putPlayer(int x, int y) throws Exception {
		Game.call(player(), "setPosition", x << 8, y << 8);
		Game.frames(2);
	}

	private static int taskStatus(int id) throws Exception {
		return (Integer) Game.call("TaskManager", "getStatus", id);
	}

	private static int items(int id) throws Exception {
		return (Integer) Game.call("Player2", "getItemCount", id);
	}

	private static String hint() throws Exception {
		Object spare = Game.get("DialogScreen.spareScreen");
		return spare == null || (Boolean) Game.call(spare, "hasFlag", 4) ? null : (String) Game.call(Game.get("DialogScreen.spareScreen.textPanel"), "getText");
	}

	private static String text(int id) throws Exception {
		return (String) Game.call("ResourceLoader", "getText", id);
	}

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

	@Test
	public void job02TitleOpensTheMainMenu() throws Exception {
		assertNotNull(Game.call("ResourceLoader", "getSprite", 1));
		Game.frames(3);
		Game.press(Game.FIRE);
		Game.waitForState(3);
		waitForMenu(0);
	}

	@Test
	public void job03MainMenuMovesAndContinueIsOffBeforeASave() throws Exception {
		assertFalse((Boolean) Game.get("GameFlow.worldView.items[1].numericLabel"));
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
		choose(2);
		Game.waitFor("the sound page", () -> (Boolean) Game.get("GameFlow.worldView.helpMode"));
		Game.press(Game.FIRE);
		assertFalse((Boolean) Game.get("GameFlow.syncPending"));
		Game.press(Game.FIRE);
		assertTrue((Boolean) Game.get("GameFlow.syncPending"));
		Game.press(Game.RIGHT_SOFT);
		assertFalse((Boolean) Game.get("GameFlow.worldView.helpMode"));
	}

	@Test
	public void job05HelpPagesAndAbout() throws Exception {
		choose(3);
		Game.waitFor("the help pages", () -> (Boolean) Game.get("GameFlow.worldView.paging"));
		Game.press(Game.RIGHT);
		assertEquals(1, Game.getInt("GameFlow.worldView.pageIndex"));
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		assertEquals(3, Game.getInt("GameFlow.worldView.pageIndex"));
		Game.press(Game.RIGHT_SOFT);
		assertFalse((Boolean) Game.get("GameFlow.worldView.paging"));
		choose(4);
		Game.waitFor("the about page", () -> (Boolean) Game.get("GameFlow.worldView.textMode"));
		Game.frames(2);
		assertEquals(text(90), Game.call(Game.get("GameFlow.worldView.bodyText"), "getText"));
		Game.press(Game.RIGHT_SOFT);
	}

	@Test
	public void job06ExitAsksFirstAndNoReturns() throws Exception {
		choose(6);
		waitForMenu(40);
		assertEquals(1, selected());
		Game.press(Game.FIRE);
		waitForMenu(0);
		assertEquals(0, Game.getInt("GameUtil.runState"));
	}

	@Test
	public void job08NewGameEntersTheTown() throws Exception {
		Game.waitFor("the sprites are loaded", () -> !(Boolean) Game.get("GameFlow.loadRequested"));
		choose(0);
		Game.waitForState(5);
		Game.waitFor("the player", () -> Game.get("GameFlow.messageBox.renderer") != null);
		Game.frames(3);
		assertEquals(0, Game.getInt("GameFlow.retryRound"));
		assertEquals(1, Game.getInt("GameFlow.retryMode"));
		assertEquals(2, Game.getInt("GameStage.hotCount"));
		assertTrue(Game.getInt("GameStage.lateCount") >= 5);
		assertEquals(Game.getInt("Player2.maxHp"), Game.getInt("Player2.hp"));
		assertEquals(200, Game.getInt("Player2.money"));
		assertEquals(text(890), Game.get("Config.month_buf").toString());
		// the camera keeps the player in view and stops at the map's edges
		assertEquals(0, Game.getInt("ScriptPlayer.cameraX"));
		putPlayer(440, 600);
		Game.frames(30);
		assertEquals((480 - 240) << 8, Game.getInt("ScriptPlayer.cameraX"));
		assertEquals((640 - 320) << 8, Game.getInt("ScriptPlayer.cameraY"));
		putPlayer(120, 200);
	}

	@Test
	public void job09WallsStopThePlayer() throws Exception {
		Game.hold(Game.RIGHT, 500);
		assertTrue(px("GameFlow.messageBox") > 140);
		Game.hold(Game.DOWN, 2500);
		// the wall of the collision layer starts at y 240
		assertTrue(py("GameFlow.messageBox") < 240);
		assertTrue(py("GameFlow.messageBox") > 220);
	}

	@Test
	public void job10FightGivesExperienceAndADrop() throws Exception {
		String slime = "GameStage.hotList[1]";
		putPlayer(px(slime) + 16, py(slime));
		Game.press(Game.LEFT);
		int hp = Game.getInt("Player2.hp");
		Game.waitFor("the slime hits back", () -> Game.getInt("Player2.hp") < hp);
		int exp = Game.getInt("Player2.exp");
		while (Game.getInt(slime + ".hp") > 0) {
			putPlayer(px(slime) + 16, py(slime));
			int before = Game.getInt(slime + ".hp");
			Game.press(Game.FIRE);
			Game.frames(4);
			assertTrue(Game.getInt(slime + ".hp") < before || Game.getInt(slime + ".hp") == before);
		}
		Game.waitFor("the experience", () -> Game.getInt("Player2.exp") > exp);
		Game.waitFor("a drop", () -> Game.get("ItemActor.activeHead[0]") != null);
		Game.waitFor("the slime comes back", () -> Game.getInt(slime + ".hp") > 0);
	}
}
