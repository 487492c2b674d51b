/*
 * Checks the parsing and bookkeeping the jobs rely on by calling the game's classes directly in
 * the test JVM, with no emulator. The pack, levels and tasks live in static fields, so newPlayer
 * frees ResourceLoader2's data and loads a small player and task text before the tests that need
 * it. taskConditionsAndRewards also resets the task tables itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

// The rules the jobs rest on, on the game's classes without the phone.
public class RulesTest {

	/**
	 * A new loader for each call, so the INI cases share no tables.
	 */
	private static ResourceLoader2 ini(String text) throws Exception {
		ResourceLoader2 loader = new ResourceLoader2();
		loader.load(new ByteArrayInputStream(text.getBytes("UTF-8")));
		return loader;
	}

	@Test
	public void iniSectionsKeysAndPadding() throws Exception {
		ResourceLoader2 loader = ini("7,1,2\r\n// a comment\n:MENU\n,2\n1,a,b,c\n:TEXT\n5,Hello, world\n");
		// A line before any section goes under the empty section name, and the first comma splits
		// key from value. CRLF endings and "//" lines don't reach values, a ",2" line gives an
		// empty key, and "Hello, world" keeps its comma.
		assertEquals("1,2", loader.getValue("", "7"));
		assertEquals("2", loader.getValue("MENU", ""));
		assertEquals("a,b,c", loader.getValue("MENU", "1"));
		assertEquals("Hello, world", loader.getValue("TEXT", "5"));
		// A missing section gives an empty table and a null value.
		assertEquals(0, loader.getTable("NOPE").size());
		assertNull(loader.getValue("NOPE", "1"));
		// parseInts pads with zeros up to the count ("3,-1" gives five ints) but returns every
		// value when there are more (three for a count of 2), skipping spaces.
		assertArrayEquals(new int[] { 3, -1, 0, 0, 0 }, ResourceLoader2.parseInts("3,-1", 0, ",", 5));
		assertArrayEquals(new int[] { 4, 5, 6 }, ResourceLoader2.parseInts("4, 5,6", 0, ",", 2));
		assertArrayEquals(new String[] { "b", "c" }, ResourceLoader2.split("a,b,c", 2, ","));
		assertEquals("1,2,3", ResourceLoader2.clean(" 1, 2,\t3 "));
	}

	private static void newPlayer() throws Exception {
		ResourceLoader2.freeAll();
		// A START line, a SLOT line, level rows 1 and 2, and two tasks, where the second waits on
		// the first.
		ResourceLoader2.getInstance().load(new ByteArrayInputStream((":PLAYER\nSTART,100,6,80,1\nSLOT,1\n"
				+ "1,50,10,5,2,3,5,5,5,60\n2,70,15,7,3,4,5,5,5,200\n"
				+ ":TASK\n1,0,0,1,0,0,-1,-1,0,0,-1,0,9,2,0,0,0,0,-1,9,4,3,6,12,-1,-1\n"
				+ "2,0,0,1,0,0,1,-1,0,0,-1,0,-1,0,0,0,0,0,-1,0,0,0,0,-1,-1,-1\n").getBytes("UTF-8")));
		PlayerActor.loadPlayer();
		PlayerActor.initPlayer();
		TaskManager.player = new PlayerActor();
	}

	@Test
	public void packStacksFillsAndLevels() throws Exception {
		newPlayer();
		// 98 and then 3 of item 5 count as 101. Four more ids fill the pack, so id 20 is refused
		// until removing 100 of item 5 makes room.
		assertTrue(PlayerActor.addItem(5, 98));
		assertTrue(PlayerActor.addItem(5, 3));
		assertEquals(101, PlayerActor.getItemCount(5));
		for (int id = 10; id < 14; id++) {
			assertTrue(PlayerActor.addItem(id, 1));
		}
		assertFalse(PlayerActor.addItem(20, 1));
		PlayerActor.removeItem(5, 100);
		assertEquals(1, PlayerActor.getItemCount(5));
		assertTrue(PlayerActor.addItem(20, 1));
		// The level 1 row ends in 60 and the level 2 row starts "2,70": 60 experience reaches
		// level 2 with hp 70 and levelExp 60.
		PlayerActor.addExperience(60);
		assertEquals(2, PlayerActor.level);
		assertEquals(70, PlayerActor.hp);
		assertEquals(60, PlayerActor.levelExp);
	}

	@Test
	public void taskConditionsAndRewards() throws Exception {
		newPlayer();
		TaskManager.loadTasks();
		TaskManager.resetTasks();
		TaskManager.player = new PlayerActor();
		// initialized is set by hand, and refreshSchedule recomputes the statuses after each
		// change; a value of 1 under key 25 keeps task 1 at 4, while 2 moves it to 8.
		TaskManager.initialized = true;
		TaskManager.refreshSchedule();
		assertEquals(32, TaskManager.getStatus(1));
		// the second task waits for the first
		assertEquals(2, TaskManager.getStatus(2));
		TaskManager.activateTask(1);
		assertEquals(4, TaskManager.getStatus(1));
		assertArrayEquals(new int[] { 1 }, PlayerActor.getAcceptedTaskIds());
		TaskManager.setTaskValue(1, 25, 1);
		TaskManager.refreshSchedule();
		assertEquals(4, TaskManager.getStatus(1));
		TaskManager.setTaskValue(1, 25, 2);
		TaskManager.refreshSchedule();
		assertEquals(8, TaskManager.getStatus(1));
		// Rewards arrive at once: three of item 4, a pack of 12, skill 12 in slot 1 and id 9
		// unlocked. Task 2 turns to 32 on the next refresh.
		TaskManager.finishTask(1);
		assertTrue(TaskManager.hasBit16(TaskManager.getStatus(1)));
		assertEquals(3, PlayerActor.getItemCount(4));
		assertEquals(12, PlayerActor.inventoryCount);
		assertEquals(12, PlayerActor.getSkillId(1));
		assertTrue(PlayerActor.isUnlocked(9));
		TaskManager.refreshSchedule();
		assertEquals(32, TaskManager.getStatus(2));
	}

	@Test
	public void anEventGoesToItsOwner() {
		final Actor[] got = new Actor[1];
		EventListener owner = event -> {
			got[0] = event;
			return true;
		};
		// The pool is set up before obtain, and MenuScreen.test must pass event 150 to the
		// listener given to obtain.
		Actor.initPool();
		Actor event = Actor.obtain(150, owner);
		assertTrue(new MenuScreen().test(event));
		assertSame(event, got[0]);
	}

	@Test
	public void spriteBoundsAtAnOffset() throws Exception {
		SpriteBank layer = new SpriteBank();
		layer.loadFromBytes(Files.readAllBytes(Paths.get(RulesTest.class.getResource("/s0.spr").toURI())), 0);
		int[] first = new int[4];
		// Four ints are written at the given offset. At offset 4 they match those at 0, the first
		// four stay zero, and the third and fourth are positive.
		layer.fillBounds(0, 0, 0, first, 0, true);
		int[] box = new int[8];
		layer.fillBounds(0, 0, 0, box, 4, true);
		assertArrayEquals(new int[] { 0, 0, 0, 0, first[0], first[1], first[2], first[3] }, box);
		assertTrue(first[2] > 0 && first[3] > 0);
	}

	@Test
	public void sequenceTracksKeepTheirCommandsLengths() throws Exception {
		// sequence 5 of three tracks: command 35 with three shorts, command 32 with one, and an
		// actor track naming script id 77, which no actor has
		ScriptPlayer.loadSequences(new byte[] { 1, 5, 0, 3,
				0, 0, 1, 0, 0, 0, 1, 35, 1, 0, 2, 0, 3, 0,
				0, 0, 1, 0, 0, 0, 1, 32, 4, 0,
				2, 0, 77, 0, 1, 0, 0, 0, 0 });
		Field lengths = ScriptPlayer.class.getDeclaredField("trackLengths");
		lengths.setAccessible(true);
		// Byte counts per track: 14, 10 and 9 bytes as listed. playSequence must still return
		// true, although no actor has script id 77.
		assertArrayEquals(new short[] { 14, 10, 9 }, (short[]) lengths.get(null));
		assertTrue(ScriptPlayer.playSequence(ScriptPlayer.findSequence(5)));
	}
}
