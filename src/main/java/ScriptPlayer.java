/*
 * Runs the game camera, screen shake, save records and level spawning, and plays cutscene
 * sequences built from timed tracks. Every binary read and write goes through one shared cursor
 * (buffer and position) that keeps one saved level, so each setScriptData must be matched by a
 * restoreScriptData before the caller's own reads continue. updateCamera runs once a frame: it
 * follows cameraTarget with an eased lead offset, clamps the view to the map, adds shake and
 * scrolls the layers. loadSequences indexes the track bytes, startSequence binds each track to an
 * actor, and updateSequence then calls updateTrack every frame to run key commands and interpolate
 * motion between keys.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class ScriptPlayer {

	// 0 while panning to a new target, 1 while following it
	private static int cameraMode = 0;
	/**
	 * Camera top-left in fixed point with 8 fractional bits; setCameraPosition shifts pixel values
	 * left by 8 to store them.
	 */
	static int cameraX = 0;
	static int cameraY = 0;
	/**
	 * Lead offset subtracted from the target-based position; updateCamera eases it toward a wanted
	 * lead that depends on the held keys.
	 */
	private static int leadX = 0;
	private static int leadY = 0;
	/**
	 * When null, updateCamera skips following, but shake and layer scrolling still run.
	 */
	private static Actor2 cameraTarget = null;
	/**
	 * resetTargetOffset sets the vertical part to 10240, which is 40 pixels in fixed point; it is
	 * subtracted from the final camera Y.
	 */
	private static int targetOffsetX = 0;
	private static int targetOffsetY = 0;
	/**
	 * Pan progress in frame-time units; panToTarget sets the duration to 500, and mode 0 spreads
	 * the camera's catch-up over that span.
	 */
	private static int panTime = 0;
	private static int panDuration = 0;
	/**
	 * Camera position when the current pan began, used to scale the per-frame step.
	 */
	private static int panStartX;
	private static int panStartY;

	// offset x/y, speed x/y, amplitude x/y, remaining time
	private static int[] shake = new int [7];
	public static int status = 0;

	/**
	 * Last main record read by loadGameRecords; null when no record exists or after deleteRecords.
	 */
	private static byte[] saveData = null;
	private static byte[] taskData = null;

	/**
	 * Sprite table keys whose third column parses to 3 or to 1, filled by loadActorLists.
	 */
	private static Vector typeThreeIds;
	private static Vector typeOneIds;

	/**
	 * Ids passed to markCharacterUsed, with no negatives and no duplicates.
	 */
	static Vector usedCharacterIds;
	/**
	 * Filled by runScript: 3 for the player record and NPC kinds for NPC records; -1 marks an
	 * unused slot, and only ten slots exist.
	 */
	static int[] characterTypes = {
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	/**
	 * Shared cursor for every read and write helper; it advances by the size of each value.
	 */
	private static byte[] buffer = null;
	private static int position = 0;
	/**
	 * One level of cursor state saved by setScriptData; a second nested call overwrites it.
	 */
	private static byte[] savedBuffer = null;
	private static int savedPosition = 0;

	/**
	 * Sequence bytes kept after loading so tracks can be re-read from their offsets while playing.
	 */
	private static byte[] scriptData;
	private static int sequenceCount = 0;
	/**
	 * Per-sequence id and track count; the tracks of sequence s follow those of every earlier
	 * sequence in the track arrays.
	 */
	private static short[] sequenceIds;
	private static byte[] sequenceTrackCounts;

	private static int spriteDataCount = 0;
	/**
	 * Sprite banks that type-3 tracks pick by index; loadSequences fills the single slot.
	 */
	private static SpriteBank[] spriteData = new SpriteBank[1];
	private static int actorCount = 0;
	/**
	 * Actors that tracks can drive; registerActor drops anything past 600 entries.
	 */
	private static Actor2[] actors = new Actor2[600];
	private static int trackCount = 0;

	/**
	 * Parallel per-track arrays indexed by global track number: byte offset and length in
	 * scriptData, and runtime state.
	 */
	private static short[] trackStarts;
	private static boolean[] trackActive;
	private static short[] trackLengths;
	private static int[] trackTimes;
	private static byte[] trackTypes;
	private static int[] trackFlags;
	/**
	 * Index into actors for the track's subject, or -1 when no actor was found.
	 */
	private static int[] trackActors;
	/**
	 * Offset of the track's next key in scriptData, or -1 once the track has run out of keys.
	 */
	private static int[] trackPositions;
	/**
	 * Motion per frame-time unit in fixed point, computed by updateTrack from the next move
	 * command.
	 */
	private static int[] trackVelocityX;
	private static int[] trackVelocityY;

	/**
	 * -1 when no sequence is playing; isPlaying tests exactly this.
	 */
	private static int currentSequence = -1;

	/**
	 * Passed back into startSequence when a looping sequence restarts.
	 */
	private static boolean restartFlag = false;
	private static boolean loopSequence = false;
	private static boolean skippable = false;
	static boolean fastForward = false;
	private static boolean promptShown = false;
	/**
	 * -1 for no wait; while it is 0, updateSequence only counts waitTime down and then sets it to
	 * 1.
	 */
	private static int waitState = -1;
	private static int waitTime = 0;

	/**
	 * Clears all pan and lead state, places the camera from the player's position when a player
	 * exists, and then follows the player in mode 1, or clears the target when there is no player.
	 */
	static void resetCamera() {
		cameraMode = 0;
		leadX = 0;
		leadY = 0;
		cameraTarget = null;
		targetOffsetX = 0;
		targetOffsetY = 0;
		panTime = 0;
		panDuration = 0;
		panStartX = 0;
		panStartY = 0;
		if (GameFlow.player != null) {
			cameraX = GameUtil.toPixel(GameFlow.player.posX);
			cameraY = GameUtil.toPixel(GameFlow.player.posY);
		} else {
			cameraX = 0;
			cameraY = 0;
		}
		followTarget(GameFlow.player);
	}

	static void clearCameraTarget() {
		cameraTarget = null;
	}

	/**
	 * Takes pixel coordinates and stores them in the camera's fixed-point form.
	 */
	private static void setCameraPosition(int x, int y) {
		cameraX = x << 8;
		cameraY = y << 8;
	}

	/**
	 * Switches straight to follow mode with no pan; a null target clears the target but leaves
	 * cameraMode as it was.
	 */
	private static void followTarget(Actor2 target) {
		if (target != null) {
			cameraTarget = target;
			resetTargetOffset();
			cameraMode = 1;
		} else {
			cameraTarget = null;
		}
	}

	/**
	 * Records the start position so mode 0 of updateCamera can spread the move over panDuration; a
	 * null target leaves the camera unchanged.
	 */
	private static void panToTarget(Actor2 target, int duration) {
		if (target != null) {
			cameraTarget = target;
			panDuration = 500;
			panTime = 0;
			panStartX = cameraX;
			panStartY = cameraY;
			resetTargetOffset();
			cameraMode = 0;
		}
	}

	private static void resetTargetOffset() {
		if (cameraTarget != null) {
			targetOffsetX = 0;
			targetOffsetY = 10240;
		}
	}

	/**
	 * Starts from the target position minus a half-view offset, adjusts the lead by mode, eases
	 * the lead toward a key-driven goal, subtracts lead and vertical offset, clamps to the map,
	 * then adds shake and scrolls the layers.
	 */
	static void updateCamera() {
		if (cameraTarget != null) {
			int stepX = 0;
			int stepY = 0;
			// The last base position before the lead and vertical offset were subtracted, so mode
			// 0 can measure how far the target moved.
			int lastX = cameraX + leadX;
			int lastY = cameraY + (leadY + targetOffsetY);
			// 30720 and 40960 are 120 and 160 pixels in fixed point, the same half-view offsets
			// that command 12 subtracts for a centred camera.
			cameraX = cameraTarget.posX - 30720;
			cameraY = cameraTarget.posY - 40960;
			int delta = GameUtil.frameTime;
			switch (cameraMode) {
			case 0: // '\0'
				cameraX = cameraX;
				cameraY -= targetOffsetY;
				cameraX = cameraX;
				cameraY += targetOffsetY;
				// The target's movement is added to the lead, so the camera holds still this frame
				// and then closes the gap only by the step below. Because final = base - lead,
				// this cancels the jump exactly.
				leadX += cameraX - lastX;
				leadY += cameraY - lastY;
				// Once the pan time is used up, the step is the whole lead, so the camera snaps to
				// the target this frame.
				if (panTime < 0 || panTime >= panDuration) {
					stepX = Math.abs(leadX);
					stepY = Math.abs(leadY);
				} else {
					// Never below 1, so the divisions below cannot divide by zero.
					int remaining = panDuration - panTime <= 0 ? 1 : panDuration - panTime;
					int distance;
					// large distances are divided before shifting to avoid overflow
					if ((distance = GameUtil.toPixel(Math.abs(panStartX - cameraX)) * delta) > 0x7fffff)
						stepX = (distance / remaining) << 8;
					else
						stepX = (distance << 8) / remaining;
					if ((distance = GameUtil.toPixel(Math.abs(panStartY - cameraY + targetOffsetY)) * delta) > 0x7fffff)
						stepY = (distance / remaining) << 8;
					else
						stepY = (distance << 8) / remaining;
				}
				panTime += delta;
				// The pan ends when the lead has closed or the duration has passed; following then
				// continues in mode 1.
				if ((leadX == 0 && leadY == 0) || panTime >= panDuration)
					cameraMode = 1;
				break;

			case 1: // '\001'
				// In follow mode a player in control mode 1 pushes the lead with the held key
				// masks. An axis with a held key gets no step, so the lead grows until it is
				// clamped instead of relaxing. Other control modes relax both axes.
				if (cameraTarget == GameFlow.player)
					switch (GameFlow.player.controlMode) {
					default:
						// With delta 70 the steps are 204 and 153 fixed-point units, just under 1
						// pixel per axis.
						stepY = (delta * 204) / 70;
						stepX = (delta * 153) / 70;
						break;

					case 1: // '\001'
						if ((GameFlow.player.keyState & 0x404) != 0) {
							leadY += (delta * 204) / 70;
							// The clamp is 24 pixels vertically (6144) and 18 pixels horizontally
							// (4608), with the sign forced to the direction being pushed.
							if (Math.abs(leadY) > 6144)
								leadY = 6144;
						} else if ((GameFlow.player.keyState & 0x900) != 0) {
							leadY -= (delta * 204) / 70;
							if (Math.abs(leadY) > 6144)
								leadY = -6144;
						} else {
							stepY = (delta * 204) / 70;
						}
						if ((GameFlow.player.keyState & 0x2040) != 0) {
							leadX -= (delta * 153) / 70;
							if (Math.abs(leadX) > 4608)
								leadX = -4608;
						} else if ((GameFlow.player.keyState & 0x1010) != 0) {
							leadX += (delta * 153) / 70;
							if (Math.abs(leadX) > 4608)
								leadX = 4608;
						} else {
							stepX = (delta * 153) / 70;
						}
						break;
					}
				else {
					// A non-player target has no lead, so the camera sits exactly on its base
					// position.
					leadX = 0;
					leadY = 0;
				}
				break;
			}
			// The wanted lead is 8 pixels vertically (2048) or 6 pixels horizontally (1536) toward
			// the held direction, otherwise 0. The four checks below move the lead toward it by
			// the step without overshooting.
			int wantedLeadY = 0;
			if (cameraTarget == GameFlow.player)
				if ((GameFlow.player.keyState & 0x900) != 0)
					wantedLeadY = -2048;
				else if ((GameFlow.player.keyState & 0x404) != 0)
					wantedLeadY = 2048;
			int wantedLeadX = 0;
			if (cameraTarget == GameFlow.player)
				if ((GameFlow.player.keyState & 0x2040) != 0)
					wantedLeadX = -1536;
				else if ((GameFlow.player.keyState & 0x1010) != 0)
					wantedLeadX = 1536;
			if (leadY > wantedLeadY)
				leadY = leadY - stepY <= wantedLeadY ? wantedLeadY : leadY - stepY;
			if (leadY < wantedLeadY)
				leadY = leadY + stepY >= wantedLeadY ? wantedLeadY : leadY + stepY;
			if (leadX > wantedLeadX)
				leadX = leadX - stepX <= wantedLeadX ? wantedLeadX : leadX - stepX;
			if (leadX < wantedLeadX)
				leadX = leadX + stepX >= wantedLeadX ? wantedLeadX : leadX + stepX;
			// The clamps keep the view inside the map width and height, all in fixed point.
			cameraX -= leadX;
			cameraY -= leadY + targetOffsetY;
			if (cameraX < 0)
				cameraX = 0;
			if (cameraX + (MapLoader.viewWidth << 8) > MapLoader.mapWidth << 8)
				cameraX = MapLoader.mapWidth - MapLoader.viewWidth << 8;
			if (cameraY < 0)
				cameraY = 0;
			if (cameraY + (MapLoader.viewHeight << 8) > MapLoader.mapHeight << 8)
				cameraY = MapLoader.mapHeight - MapLoader.viewHeight << 8;
		}
		// The shake is a triangle wave: each offset moves at its speed, and when it passes its
		// amplitude it is pinned to the bound and its speed reverses. Shake stops once the
		// remaining time reaches 0.
		if (shake[6] > 0) {
			int frameTime = GameUtil.frameTime;
			shake[6] -= frameTime;
			if (shake[6] <= 0)
				shake[6] = 0;
			shake[0] += shake[2] * frameTime;
			if (Math.abs(shake[0]) > Math.abs(shake[4])) {
				if (shake[2] > 0)
					shake[0] = shake[4];
				else
					shake[0] = -shake[4];
				shake[2] = -shake[2];
			}
			shake[1] += shake[3] * frameTime;
			if (Math.abs(shake[1]) > Math.abs(shake[5])) {
				if (shake[3] > 0)
					shake[1] = shake[5];
				else
					shake[1] = -shake[5];
				shake[3] = -shake[3];
			}
			cameraX += shake[0];
			cameraY += shake[1];
		}
		// Every layer except the last is scrolled to the pixel camera position.
		for (int layer = 0; layer < MapLoader.layerCount - 1; layer++)
			Renderer.scrollLayer(layer + 0, GameUtil.toPixel(cameraX), GameUtil.toPixel(cameraY));

	}

	/**
	 * Each offset starts at a random point within half its range in pixels. The speed is twice the
	 * amplitude over period, so one sweep from -amplitude to +amplitude takes period time units.
	 * For example, range 8 and period 100 give amplitude 2048 and speed 40. A period of 0 throws
	 * ArithmeticException.
	 */
	static void startShake(int duration, int rangeX, int rangeY, int period) {
		shake[6] = duration;
		if (rangeX != 0)
			shake[0] = (GameUtil.randomInt(0, rangeX) - (rangeX >> 1)) << 8;
		if (rangeY != 0)
			shake[1] = (GameUtil.randomInt(0, rangeY) - (rangeY >> 1)) << 8;
		shake[4] = rangeX << 8;
		shake[5] = rangeY << 8;
		shake[2] = (shake[4] << 1) / period;
		shake[3] = (shake[5] << 1) / period;
	}

	public static void drawFrame(int x, int y, int width, int height, int style, boolean highlighted) {
		// Alpha 0xAF gives a translucent black fill under the frame.
		GameUtil.setAlphaColor(0xAF000000);
		GameUtil.fillAlphaRect(GameUtil.graphics, x, y, width, height);
		// style 1 only draws the translucent background
		if (style == 1)
			return;
		// The outer outline is yellow when highlighted, otherwise white. A grey inner outline
		// follows, and both cut the corners with 4-pixel diagonals.
		if (highlighted)
			GameUtil.graphics.setColor(0xffff00);
		else
			GameUtil.graphics.setColor(0xffffff);
		GameUtil.graphics.drawLine(x + 1, y, x + width, y);
		GameUtil.graphics.drawLine(x + 1, y + height + 1, x + width, y + height + 1);
		GameUtil.graphics.drawLine(x, y + 1, x, y + height);
		GameUtil.graphics.drawLine(x, y + 4 + 1, x + 4, y);
		GameUtil.graphics.drawLine(x, y + height - 4, x + 4, y + height);
		GameUtil.graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + height);
		GameUtil.graphics.setColor(0x58595a);
		GameUtil.graphics.drawLine(x + 1, y + 1, x + width, y + 1);
		GameUtil.graphics.drawLine(x + 1, y + height, x + width, y + height);
		GameUtil.graphics.drawLine(x + 1, y + 1, x + 1, y + height);
		GameUtil.graphics.drawLine(x + 1, y + 4, x + 4, y + 1);
		GameUtil.graphics.drawLine(x + 1, y + height - 4, x + 4, y + height);
		GameUtil.graphics.drawLine(x + width, y + 1, x + width, y + height);
		GameUtil.graphics.drawLine((x + width) - 4, y + 1, x + width, y + 4);
		GameUtil.graphics.drawLine((x + width) - 4, y + height, x + width, y + height - 4);
	}

	public static byte[] getSaveData() {
		return saveData;
	}

	public static byte[] getTaskData() {
		return taskData;
	}

	/**
	 * Writes a fixed 400-byte little-endian layout through the shared cursor, then a separate task
	 * record; loadGameRecords reads back only the first five bytes. Counting the fields: 3 flags,
	 * 3 bytes, 3 ints, 2 shorts, 4 stats, one int, 8 skills, 4 equipment slots, 1 weapon, 108
	 * three-byte items, 3 bytes, 3 shorts and 6 ints give exactly 400 bytes, so adding a field
	 * overruns the array.
	 */
	public static boolean saveGame() {
		try {
			byte[] data = new byte [400];
			setScriptData(data, 0);
			// firstRun is cleared in memory, and the first byte written is false, so a later load
			// also reads firstRun as false.
			GameFlow.firstRun = false;
			writeBoolean(false);
			writeBoolean(GameFlow.syncPending);
			writeBoolean(false);
			writeByte(GameFlow.retryRound);
			writeByte(GameFlow.retryMode);
			writeByte(PlayerActor.level);
			writeInt(PlayerActor.exp);
			writeInt(PlayerActor.money);
			writeInt(PlayerActor.packSlots);
			writeShort(PlayerActor.hp);
			writeShort(PlayerActor.mp);
			writeByte(PlayerActor.attack);
			writeByte(PlayerActor.defense);
			writeByte(PlayerActor.agility);
			writeByte(PlayerActor.luck);
			writeInt(0);
			for (int skill = 0; skill < 8; skill++)
				writeByte(PlayerActor.getSkillId(skill));

			for (int slot = 0; slot < 4; slot++)
				writeByte(PlayerActor.equipment[slot]);

			writeByte(PlayerActor.getWeaponId(0));
			for (int item = 0; item < 108; item++) {
				// Item ids are read from the even slots of inventory, paired with the pack count
				// for that item.
				writeShort(PlayerActor.inventory[item << 1]);
				writeByte(GameFlow.player.getPackCount(item));
			}

			writeByte(PlayerActor.critical);
			writeByte(PlayerActor.dodge);
			writeByte(0);
			writeShort(PlayerActor.maxHp);
			writeShort(PlayerActor.maxMp);
			writeShort(0);
			// questStates is null, so all six state ints are written as zeros.
			int[] questStates = null;
			int[] states = new int [6];
			if (questStates != null)
				System.arraycopy(questStates, 0, states, 0, questStates.length);
			for (int index = 0; index < states.length; index++)
				writeInt(states[index + 0]);

			// The cursor is restored before the store write so the main record is complete and the
			// caller's cursor is back in place.
			restoreScriptData();
			writeRecord("", data);
			for (int index = 0; index < data.length; index++)
				new StringBuffer().append("data[").append(index).append("]=").append(data[index]);

			// The task record holds 2 bytes per active task id, written little-endian to its own
			// store.
			int[] tasks = TaskManager.getActiveTaskIds();
			byte[] taskBytes = new byte [tasks.length << 1];
			setScriptData(taskBytes, 0);
			for (int index = 0; index < tasks.length; index++)
				writeShort(tasks[index]);

			restoreScriptData();
			writeRecord("ZG_TASK", taskBytes);
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	// one record per store: the save is written over record 1
	private static void writeRecord(String name, byte[] data) throws RecordStoreException {
		// openRecordStore with true creates the store when missing, and in a new MIDP store the
		// first added record gets id 1, which later saves overwrite. The finally block closes the
		// store even when a write fails.
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * A missing store raises RecordStoreException and yields null; an empty store also yields
	 * null.
	 */
	private static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (RecordStoreException exception) {
			return null;
		}
	}

	/**
	 * Only the header flags and retry values are decoded here; the rest stays in saveData for
	 * getSaveData. It returns true even when the task record is absent, in which case taskData is
	 * null.
	 */
	public static boolean loadGameRecords() {
		saveData = readRecord("");
		if (saveData == null)
			return false;
		setScriptData(saveData, 0);
		GameFlow.firstRun = readBoolean();
		GameFlow.syncPending = readBoolean();
		readBoolean();
		GameFlow.retryRound = readByte();
		GameFlow.retryMode = readByte();
		restoreScriptData();
		taskData = readRecord("ZG_TASK");
		return true;
	}

	/**
	 * Deletion errors, such as a store that does not exist, are ignored. The flags are then reset
	 * to their fresh-start values.
	 */
	public static void deleteRecords() {
		try {
			RecordStore.deleteRecordStore("");
		} catch (RecordStoreException exception) { }
		try {
			RecordStore.deleteRecordStore("ZG_TASK");
		} catch (RecordStoreException exception) { }
		saveData = null;
		taskData = null;
		GameFlow.firstRun = true;
		GameFlow.syncPending = true;
	}

	/**
	 * Rebuilds both type lists and the used-character list from scratch, so earlier contents are
	 * dropped. With no sprite table, all three lists are left empty. A third column that is not a
	 * number throws NumberFormatException.
	 */
	public static void loadActorLists() {
		typeThreeIds = new Vector();
		typeOneIds = new Vector();
		usedCharacterIds = new Vector();
		Hashtable hashtable;
		if ((hashtable = ResourceLoader.sprTable) == null)
			return;
		Enumeration enumeration = hashtable.keys();
		while (enumeration.hasMoreElements()) {
			int id;
			Integer key = (Integer) enumeration.nextElement();
			String[] entry = (String[]) hashtable.get(key);
			int type;
			if ((type = Integer.parseInt(entry[2].trim())) == 3) {
				id = key.intValue();
				if (typeThreeIds == null)
					typeThreeIds = new Vector();
				if (!typeThreeIds.contains(new Integer(id)))
					typeThreeIds.addElement(new Integer(id));
			} else if (type == 1) {
				id = key.intValue();
				// Negative keys are kept for type 3 but skipped for type 1.
				if (id >= 0) {
					if (typeOneIds == null)
						typeOneIds = new Vector();
					if (!typeOneIds.contains(new Integer(id)))
						typeOneIds.addElement(new Integer(id));
				}
			}
		}
	}

	public static Vector getTypeThreeIds() {
		return typeThreeIds;
	}

	public static Vector getTypeOneIds() {
		return typeOneIds;
	}

	public static boolean isTypeOne(int id) {
		if (typeOneIds == null)
			return false;
		// The Integer wrapper compares by value, so any boxed copy of the id matches.
		return typeOneIds.contains(new Integer(id));
	}

	public static void markCharacterUsed(int id) {
		if (id < 0)
			return;
		if (usedCharacterIds == null)
			usedCharacterIds = new Vector();
		if (!usedCharacterIds.contains(new Integer(id)))
			usedCharacterIds.addElement(new Integer(id));
	}

	/**
	 * Reads records until the end of the data: each starts with a type byte followed by fixed
	 * little-endian fields. Coordinates become fixed point, with MapLoader.offsetY added to y
	 * first. An unknown type consumes only its type byte, so the next byte is read as a type.
	 */
	public static void runScript(byte[] data) {
		setScriptData(data, 0);
		int[] coords = new int [3];
		int typeCount = 0;
		while (position < buffer.length) {
			int type = readUnsignedByte();
			switch (type) {
			case 1: // '\001'
				GameStage.savedStage = readUnsignedByte();
				break;

			case 2: // '\002'
				GameStage.tempCounter = readShort();
				break;

			case 3: { // '\003'
				int id = readUnsignedShort();
				coords[0] = readShort() << 8;
				coords[1] = (readShort() + MapLoader.offsetY) << 8;
				coords[2] = 0;
				byte character = readByte();
				readByte();
				// The fields are always consumed to keep the cursor aligned, but a player is
				// created only when none exists yet.
				if (GameFlow.player == null) {
					PlayerActor player = (PlayerActor) PlayerActor.create(0, coords);
					player.addGraphic(ResourceLoader.getSprite(character));
					player.setFacing(8256);
					player.frame = player.getAnimCode(1);
					player.updateGraphic(player.frame, -1);
					player.setAnchor(character, player.frame);
					markCharacterUsed(character);
					// More than ten characterTypes entries throw ArrayIndexOutOfBoundsException.
					characterTypes[typeCount++] = 3;
					player.auxValue = id;
					player.initBounds();
					GameFlow.player = player;
					TaskManager.player = player;
				}
				break;
			}

			case 4: { // '\004'
				int id = readUnsignedShort();
				coords[0] = readShort() << 8;
				coords[1] = (readShort() + MapLoader.offsetY) << 8;
				coords[2] = 0;
				short npcKind = readShort();
				// A kind is recorded only when it differs from the previous entry; kinds 5, 5, 7,
				// 5 store 5, 7, 5.
				if (typeCount == 0) {
					characterTypes[typeCount] = npcKind;
					typeCount++;
				} else if (characterTypes[typeCount - 1] != npcKind) {
					characterTypes[typeCount] = npcKind;
					typeCount++;
				}
				// The spawned type is offset by retryMode, and types 100 through 498 lock input.
				int npcType = npcKind + GameFlow.retryMode;
				Monster npc = (Monster) Monster.spawnEnemy(1, coords, npcType);
				npc.auxValue = id;
				npc.initBounds();
				if (npcType >= 100 && npcType < 499)
					GameStage.inputLocked = true;
				if (npc != null) {
					int characterId = npc.anchorX;
					npc.setFacing(4112);
					npc.frame = npc.getAnimCode(1);
					npc.updateGraphic(npc.frame, -1);
					npc.setAnchor(characterId, npc.frame);
					markCharacterUsed(characterId);
				}
				break;
			}

			case 5: { // '\005'
				int id = readUnsignedShort();
				coords[0] = readShort() << 8;
				coords[1] = (readShort() + MapLoader.offsetY) << 8;
				coords[2] = 0;
				byte character = readByte();
				byte variant = readByte();
				byte propType = readByte();
				TaskActor prop;
				// Prop type 99 creates kind 99; every other prop type creates kind 2 with the prop
				// type as its argument.
				if (propType == 99)
					prop = (TaskActor) TaskActor.create(99, coords, propType);
				else
					prop = (TaskActor) TaskActor.create(2, coords, propType);
				if (prop != null) {
					prop.setAnchor(character, variant);
					markCharacterUsed(character);
					prop.auxValue = id;
					prop.initBounds();
				}
				break;
			}

			case 6: { // '\006'
				int id = readUnsignedShort();
				coords[0] = readShort() << 8;
				coords[1] = (readShort() + MapLoader.offsetY) << 8;
				coords[2] = 0;
				byte character = readByte();
				short variant = readShort();
				readByte();
				BackdropActor decoration = (BackdropActor) BackdropActor.createBackdrop(3, 0, coords);
				decoration.setAnchor(character, variant);
				markCharacterUsed(character);
				decoration.auxValue = id;
				decoration.initBounds();
				break;
			}

			case 7: // '\007'
				// The eight bytes of this record are read and have no other effect.
				readUnsignedShort();
				coords[0] = readShort() << 8;
				coords[1] = (readShort() + MapLoader.offsetY) << 8;
				coords[2] = 0;
				readShort();
				break;

			case 8: { // '\b'
				int id = readUnsignedShort();
				coords[0] = readShort() << 8;
				coords[1] = (readShort() + MapLoader.offsetY) << 8;
				coords[2] = 0;
				byte character = readByte();
				byte variant = readByte();
				Actor2 pickup = DoorActor.createDoor(5, coords, readByte());
				pickup.setAnchor(character, variant);
				markCharacterUsed(character);
				pickup.auxValue = id;
				break;
			}

			case 9: { // '\t'
				int id = readUnsignedShort();
				coords[0] = readShort() << 8;
				coords[1] = (readShort() + MapLoader.offsetY) << 8;
				coords[2] = 0;
				byte character = readByte();
				byte variant = readByte();
				short left = readShort();
				short top = readShort();
				short right = readShort();
				short bottom = readShort();
				TaskActor prop = (TaskActor) TaskActor.create(7, coords, readShort());
				prop.setAnchor(character, variant);
				markCharacterUsed(character);
				prop.auxValue = id;
				// Bounds come straight from the record instead of from initBounds.
				prop.bounds = new int[] {
						left, top, right, bottom
				};
				break;
			}

			case 11: { // '\013'
				int id = readUnsignedShort();
				coords[0] = readShort() << 8;
				coords[1] = (readShort() + MapLoader.offsetY) << 8;
				coords[2] = 0;
				byte character = readByte();
				byte variant = readByte();
				byte preset = readByte();
				InteractionActor follower = new InteractionActor();
				follower.initFromArray(6, coords);
				follower.attributes = Record.obtain();
				int[] points;
				// The attribute preset is looked up by the record's preset plus retryRound.
				if ((points = (int[]) InteractionActor.interactTable.get(new Integer(preset + GameFlow.retryRound))) == null)
					new StringBuffer().append("").append(preset);
				follower.attributes.setValues(points);
				// The follower targets the player only when a player already exists.
				if (GameFlow.player != null)
					follower.target = GameFlow.player;
				Actor.register(follower);
				GameStage.linkObject(follower, 0);
				follower.setAnchor(character, variant);
				markCharacterUsed(character);
				follower.auxValue = id;
				break;
			}

			default:
				new StringBuffer().append("invalid type: ").append(type).append("!");
				break;
			}
		}
		restoreScriptData();
	}

	// the previous buffer is kept so one nested read can be undone with restoreScriptData
	public static void setScriptData(byte[] data, int offset) {
		// The previous buffer is saved only when one is set. A negative offset is clamped to 0.
		if (buffer != null) {
			savedBuffer = buffer;
			savedPosition = position;
		}
		buffer = data;
		if (offset < 0)
			offset = 0;
		position = offset;
	}

	/**
	 * Restoring twice gives the same state, because the saved pair is not cleared.
	 */
	public static void restoreScriptData() {
		buffer = savedBuffer;
		position = savedPosition;
	}

	private static boolean readBoolean() {
		if (readUnsignedByte() == 1)
			return true;
		else
			return false;
	}

	private static int readUnsignedByte() {
		return buffer[position++] & 0xff;
	}

	private static int readUnsignedShort() {
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		return readUnsignedByte() + (readUnsignedByte() << 8);
	}

	public static byte readByte() {
		return buffer[position++];
	}

	public static short readShort() {
		// The cast restores the sign, so bytes 0xFF, 0xFF give -1.
		return (short) (readUnsignedByte() + (readUnsignedByte() << 8));
	}

	/**
	 * Reads four bytes, least significant first, matching writeInt.
	 */
	public static int readInt() {
		byte[] data = buffer;
		int index = position++;
		int value = data[index] & 0xff;
		data = buffer;
		index = position++;
		index = (data[index] & 0xff) << 8;
		data = buffer;
		value |= index;
		index = position++;
		index = (data[index] & 0xff) << 16;
		data = buffer;
		value |= index;
		index = position++;
		index = (data[index] & 0xff) << 24;
		data = buffer;
		value |= index;
		return value;
	}

	/**
	 * Fills the first count slots starting at index 0.
	 */
	public static void readIntArray(int[] values, int offset, int count) {
		int index = 0;
		for (index = 0; index < count; index++)
			values[index + 0] = readInt();

	}

	/**
	 * No bounds check is made; the next read throws if the cursor has passed the end.
	 */
	private static void skipBytes(int count) {
		position += count;
	}

	private static void writeBoolean(boolean flag) {
		buffer[position++] = (byte) (flag ? 1 : 0);
	}

	private static void writeByte(int value) {
		buffer[position++] = (byte) value;
	}

	/**
	 * Low byte first, so readShort and readUnsignedShort read the value back.
	 */
	private static void writeShort(int value) {
		buffer[position++] = (byte) value;
		value >>= 8;
		buffer[position++] = (byte) value;
	}

	private static void writeInt(int value) {
		buffer[position++] = (byte) value;
		value >>= 8;
		buffer[position++] = (byte) value;
		value >>= 8;
		buffer[position++] = (byte) value;
		value >>>= 8;
		buffer[position++] = (byte) value;
	}

	/**
	 * Null actors, and actors past the array's capacity, are silently ignored.
	 */
	static void registerActor(Actor2 actor) {
		if (actor != null && actorCount < actors.length)
			actors[actorCount++] = actor;
	}

	public static final boolean isPlaying() {
		if (currentSequence >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Drops all actor and sprite references and track tables, and marks that no sequence is
	 * playing; loadSequences must run before playing again.
	 */
	static void clearSequences() {
		for (int index = 0; index < actorCount; index++)
			actors[index] = null;

		actorCount = 0;
		for (int index = 0; index < spriteDataCount; index++)
			spriteData[index] = null;

		spriteDataCount = 0;
		scriptData = null;
		trackStarts = null;
		trackActive = null;
		trackLengths = null;
		trackTimes = null;
		trackTypes = null;
		trackFlags = null;
		trackActors = null;
		trackPositions = null;
		trackVelocityX = null;
		trackVelocityY = null;
		sequenceIds = null;
		sequenceTrackCounts = null;
		currentSequence = -1;
		waitTime = 0;
		waitState = -1;
		fastForward = false;
	}

	// each track holds its type, flags, an optional actor id and keys of (time, commands)
	static void loadSequences(byte[] data) {
		// Layout: a sequence count byte, then an id short and a track count byte for each
		// sequence, then all tracks in that order. Track lengths are found by walking the keys
		// with skipCommand, so its byte sizes must match what updateTrack reads.
		if (data != null) {
			scriptData = data;
			setScriptData(data, 0);
			sequenceIds = new short[sequenceCount = readUnsignedByte()];
			sequenceTrackCounts = new byte[sequenceCount];
			trackCount = 0;
			for (int sequence = 0; sequence < sequenceCount; sequence++) {
				sequenceIds[sequence] = readShort();
				sequenceTrackCounts[sequence] = readByte();
				trackCount += sequenceTrackCounts[sequence];
			}
			trackStarts = new short[trackCount];
			trackActive = new boolean[trackCount];
			trackLengths = new short[trackCount];
			trackTimes = new int[trackCount];
			trackTypes = new byte[trackCount];
			trackFlags = new int[trackCount];
			trackActors = new int[trackCount];
			trackPositions = new int[trackCount];
			trackVelocityX = new int[trackCount];
			trackVelocityY = new int[trackCount];
			for (int track = 0; track < trackCount; track++) {
				// Stored as short, so track offsets above 32767 wrap negative.
				trackStarts[track] = (short) position;
				trackTypes[track] = readByte();
				trackFlags[track] = readByte();
				// Actor-bound tracks (type 2) and spawned-backdrop tracks (type 3) carry an extra
				// 2-byte field after type and flags.
				if (trackTypes[track] == 2 || trackTypes[track] == 3)
					skipBytes(2);
				short keyCount = readShort();
				for (int key = 0; key < keyCount; key++) {
					skipBytes(2);
					byte commandCount = readByte();
					for (int command = 0; command < commandCount; command++)
						skipCommand(readUnsignedByte());

				}

				trackLengths[track] = (short) (position - trackStarts[track]);
			}

			restoreScriptData();
		}
		// Sprite bank 0 is loaded into the single slot even when data is null.
		for (int index = 0; index <= 0; index++) {
			SpriteBank sprite = ResourceLoader.getSprite(0);
			if (spriteDataCount < spriteData.length)
				spriteData[spriteDataCount++] = sprite;
		}

		currentSequence = -1;
		waitState = -1;
		waitTime = 0;
		skippable = false;
		fastForward = false;
	}

	/**
	 * Advances past a command's operands without running it; commands not listed have no operands.
	 * Command 13 takes 5 bytes: a track byte and two shorts.
	 */
	private static void skipCommand(int command) {
		switch (command) {
		default:
			break;

		case 21: // '\025'
		case 23: // '\027'
		case 24: // '\030'
		case 41: // ')'
		case 43: // '+'
		case 44: // ','
			skipBytes(4);
			break;

		case 11: // '\013'
		case 12: // '\f'
		case 34: // '\"'
		case 31: // '\037'
			skipBytes(4);
			break;

		case 13: // '\r'
			skipBytes(5);
			break;

		case 45: // '-'
		case 46: // '.'
		case 50: // '2'
		case 51: // '3'
		case 25: // '\031'
		case 26: // '\032'
		case 47: // '/'
		case 32: // ' '
			skipBytes(2);
			break;

		case 38: // '&'
		case 52: // '4'
			skipBytes(4);
			break;

		case 37: // '%'
			readShort();
			break;

		case 53: // '5'
		case 39: // '\''
		case 35: // '#'
			skipBytes(6);
			break;

		case 42: // '*'
			skipBytes(1);
			break;

		case 27: // '\033'
			skipBytes(2);
			break;

		case 22: // '\026'
			skipBytes(2);
			break;

		case 54: // '6'
			skipBytes(1);
			break;

		case 36: // '$'
			skipBytes(8);
			break;

		case 55: // '7'
		case 56: // '8'
		case 60: // '<'
			skipBytes(2);
			break;

		case 57: // '9'
		case 58: // ':'
		case 63: // '?'
		case 64: // '@'
		case 72: // 'H'
			break;

		case 65: // 'A'
			skipBytes(2);
			break;

		case 66: // 'B'
			skipBytes(1);
			break;

		case 69: // 'E'
			skipBytes(7);
			break;

		case 59: // ';'
		case 67: // 'C'
		case 68: // 'D'
			skipBytes(2);
			break;

		case 61: // '='
		case 62: // '>'
			skipBytes(3);
			break;

		case 70: // 'F'
		case 71: // 'G'
		case 73: // 'I'
			skipBytes(1);
			break;
		}
	}

	/**
	 * Indexes outside the track range are ignored. A position of -1 marks the track as finished.
	 * The bound actor loses flag 256.
	 */
	private static void resetTrack(int track) {
		if (track >= trackCount || track < 0) {
			return;
		} else {
			trackActive[track] = false;
			trackVelocityX[track] = 0;
			trackVelocityY[track] = 0;
			trackPositions[track] = -1;
			trackTimes[track] = 0;
			if (trackActors[track] >= 0 && actors[trackActors[track]] != null) {
				actors[trackActors[track]].setFlag(256, false);
				// actors created by the sequence itself are removed with it
				if (actors[trackActors[track]].hasFlag(512)) {
					actors[trackActors[track]].unlink();
					actors[trackActors[track]] = null;
				}
			}
			return;
		}
	}

	static int findSequence(int id) {
		for (int sequence = 0; sequence < sequenceCount; sequence++)
			if (sequenceIds[sequence] == id)
				return sequence;

		return -1;
	}

	/**
	 * Sums the track counts of earlier sequences; counts 2, 3, 1 put sequence 2's first track at
	 * 5.
	 */
	private static int getFirstTrack(int sequence) {
		if (sequence >= sequenceCount || sequence < 0) {
			return -1;
		} else {
			int first = 0;
			for (int index = 0; index < sequence; index++)
				first += sequenceTrackCounts[index];

			return first;
		}
	}

	static boolean playSequence(int sequence) {
		return startSequence(sequence, 0, false, false);
	}

	/**
	 * Refused for a negative index or while fast-forwarding. The current sequence is stopped
	 * first, which also pans the camera back to the player.
	 */
	private static boolean startSequence(int sequence, int startTime, boolean restart, boolean loop) {
		int delay = 0;
		if (sequence < 0 || fastForward)
			return false;
		if (delay < 0)
			delay = 0;
		stopSequence(currentSequence);
		currentSequence = sequence;
		restartFlag = restart;
		loopSequence = loop;
		int first = getFirstTrack(currentSequence);
		if (first < 0)
			return false;
		waitState = -1;
		for (int offset = 0; offset < sequenceTrackCounts[currentSequence]; offset++) {
			int track = first + offset;
			if (track >= trackCount || track < 0)
				continue;
			resetTrack(track);
			trackActive[track] = true;
			// The +2 skips the type and flags bytes, landing on the extra field of type 2 and 3
			// tracks.
			setScriptData(scriptData, trackStarts[track] + 2);
			switch (trackTypes[track]) {
			case 2: { // '\002'
				short scriptId = readShort();
				int found = -1;
				for (int index = 0; index < actorCount; index++) {
					// Binds to the first registered actor whose auxValue equals the script id;
					// with no match the track stays -1, and updateTrack does nothing for it.
					if (actors[index] != null && actors[index].auxValue == scriptId) {
						found = index;
						break;
					}
				}
				trackActors[track] = found;
				if (found >= 0)
					actors[trackActors[track]].setFlag(256, true);
				break;
			}

			case 3: { // '\003'
				short spriteIndex = readShort();
				// The new actor takes the next free slot. Flag 512 makes resetTrack unlink it when
				// the sequence ends.
				trackActors[track] = actorCount;
				Actor2 actor = BackdropActor.createBackdrop(3, 0, new int[] {
						0, 0, 0
				});
				actor.addGraphic(spriteData[spriteIndex]);
				actor.setFlag(512, true);
				actor.setFlag(256, true);
				actor.setFlag(8, true);
				registerActor(actor);
				break;
			}
			}
			// Skips the key-count short, so the position points at the first key.
			skipBytes(2);
			trackPositions[track] = position;
			// Flag bit 2 records whether the track loops.
			if (loop)
				trackFlags[track] |= 2;
			else
				trackFlags[track] &= ~2;
			restoreScriptData();
		}

		fastForward = delay > 0;
		// With delay 0, the do-while calls updateTrack once per track, applying any keys at time
		// zero before the first frame.
		for (int offset = 0; offset < sequenceTrackCounts[currentSequence]; offset++) {
			int remaining = delay * 100;
			do
				updateTrack(first + offset, currentSequence);
			while ((remaining -= GameUtil.frameTime) > GameUtil.frameTime);
		}

		fastForward = false;
		return true;
	}

	/**
	 * currentSequence becomes -1 even for an invalid index. The camera pans back to the player and
	 * the HUD is marked for redraw.
	 */
	private static void stopSequence(int sequence) {
		int first;
		if (sequence >= 0 && (first = getFirstTrack(sequence)) != -1) {
			for (int offset = 0; offset < sequenceTrackCounts[sequence]; offset++)
				resetTrack(first + offset);

		}
		currentSequence = -1;
		panToTarget(GameFlow.player, 500);
		restartFlag = true;
		loopSequence = false;
		skippable = false;
		waitState = -1;
		waitTime = 0;
		GameFlow.barDirty = true;
		Hud.status_redraw = true;
	}

	// tracks with flag 4 do not keep the sequence running
	private static boolean isSequenceFinished(int sequence) {
		int first;
		if (sequence == -1)
			return true;
		// A sequence is done when none of its active tracks without flag 4 still has keys left.
		if ((first = getFirstTrack(sequence)) == -1)
			return true;
		for (int offset = 0; offset < sequenceTrackCounts[sequence]; offset++)
			if (trackActive[first + offset] && trackPositions[first + offset] != -1 && (trackFlags[first + offset] & 4) == 0)
				return false;

		return true;
	}

	/**
	 * While waiting, only the countdown runs. Otherwise each active track is advanced when it
	 * lacks flag 4 or has flag 8. When the sequence finishes, it restarts if looping or stops
	 * otherwise, and the player is put back in state 0.
	 */
	static void updateSequence() {
		if (!isPlaying())
			return;
		if (waitState == 0) {
			if (waitState == 0 && (waitTime -= GameUtil.frameTime) <= 0)
				waitState = 1;
			return;
		}
		int sequence = currentSequence;
		if (sequenceTrackCounts.length > 0) {
			int first = getFirstTrack(sequence);
			int end = sequenceTrackCounts[sequence] + first;
			for (int track = first; track < end; track++)
				if (trackActive[track] && ((trackFlags[track] & 4) == 0 || (trackFlags[track] & 8) != 0))
					updateTrack(track, sequence);

		}
		if (isSequenceFinished(currentSequence)) {
			if (loopSequence)
				startSequence(currentSequence, 0, restartFlag, loopSequence);
			else
				stopSequence(currentSequence);
			GameFlow.player.setState(0);
		}
	}

	/**
	 * Only works when the script marked the sequence skippable. Each updateSequence call advances
	 * tracks by one frame time, so the loop runs the rest of the sequence without drawing.
	 * fastForward makes startSequence refuse, so a looping sequence cannot restart during the
	 * skip. The shake is then stopped and the camera snapped to the player.
	 */
	static boolean skipSequence() {
		if (skippable) {
			if (isPlaying()) {
				fastForward = true;
				while (!isSequenceFinished(currentSequence))
					updateSequence();
				fastForward = false;
				shake[6] = 0;
				followTarget(GameFlow.player);
				leadX = 0;
				leadY = 0;
				updateCamera();
			}
			skippable = false;
			GameUtil.resetKeys();
			return true;
		} else {
			return false;
		}
	}

	static boolean dismissPrompt() {
		if (promptShown) {
			promptShown = false;
			GameUtil.resetKeys();
			return true;
		} else {
			return false;
		}
	}

	private static void moveActor(Actor2 actor, int x, int y) {
		if (actor != null)
			actor.setPosition(x, y);
	}

	private static void setActorAnimation(Actor2 actor, int animation) {
		if (actor != null)
			actor.updateGraphic(animation, -1);
	}

	/**
	 * Draws 50-pixel black bars at the top and bottom, with text 969 when skippable and text 970
	 * while the prompt is shown.
	 */
	static void drawSequenceOverlay() {
		if (!isPlaying())
			return;
		GameUtil.graphics.setColor(0);
		GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, 50);
		GameUtil.graphics.fillRect(0, GameUtil.screenHeight - 50, GameUtil.screenWidth, 50);
		if (skippable)
			ScrollText.drawTextWithFont(GameUtil.graphics, ResourceLoader.getText(969), 15, 205, 301, 20);
		if (promptShown)
			ScrollText.drawTextWithFont(GameUtil.graphics, ResourceLoader.getText(970), 15, 8, 301, 20);
	}

	/**
	 * Adds one frame time to the track clock. Each key whose time (short times 100) has been
	 * reached runs its commands, and the loop repeats, so several keys passed in one frame all
	 * run. When the next key is still ahead, flag bit 1 interpolates motion toward it.
	 */
	private static boolean updateTrack(int track, int sequence) {
		int frameTime = GameUtil.frameTime;
		if (track >= trackCount || track < 0)
			return false;
		if (trackPositions[track] < 0 || trackActors[track] < 0)
			return false;
		int time = trackTimes[track] + frameTime;
		do {
			setScriptData(scriptData, trackPositions[track]);
			int keyTime = readShort() * 100;
			if (time >= keyTime) {
				trackTimes[track] = keyTime;
				int commandCount = readUnsignedByte();
				for (int index = 0; index < commandCount; index++) {
					switch (readUnsignedByte()) {
					default:
						break;

					case 11: { // '\013' camera position, a negative value keeps the current one
						short x = readShort();
						short y = readShort();
						setCameraPosition(x < 0 ? GameUtil.toPixel(cameraX) : (int) x, y < 0 ? GameUtil.toPixel(cameraY) : (int) y);
						followTarget((Actor2) null);
						break;
					}

					case 12: { // '\f' camera centre
						short x = readShort();
						short y = readShort();
						setCameraPosition((x < 0 ? GameUtil.toPixel(cameraX) + 120 : (int) x) - 120, (y < 0 ? GameUtil.toPixel(cameraY) + 160 : (int) y) - 160);
						followTarget((Actor2) null);
						break;
					}

					// Pans to the actor of another track in the same sequence, with the byte as a
					// track index relative to the sequence's first track; the two shorts are read
					// and have no other effect.
					case 13: { // '\r'
						int trackIndex = readUnsignedByte();
						readShort();
						readShort();
						int first = getFirstTrack(sequence);
						panToTarget(trackActors[first + trackIndex] < 0 ? null : actors[trackActors[first + trackIndex]], 500);
						break;
					}

					case 21: { // '\025'
						int x = readShort() << 8;
						int y = readShort() << 8;
						moveActor(actors[trackActors[track]], x, y);
						break;
					}

					case 22: { // '\026'
						short animation = readShort();
						setActorAnimation(actors[trackActors[track]], animation);
						break;
					}

					case 23: // '\027'
						// Bit 0x800000 of the int decides whether flag 64 is set; command 24
						// clears the flag the same way.
						if ((readInt() & 0x800000) != 0)
							actors[trackActors[track]].setFlag(64, true);
						break;

					case 24: // '\030'
						if ((readInt() & 0x800000) != 0)
							actors[trackActors[track]].setFlag(64, false);
						break;

					case 26: { // '\032'
						short direction = readShort();
						actors[trackActors[track]].setFacing(direction);
						break;
					}

					case 27: { // '\033'
						short facing = readShort();
						actors[trackActors[track]].setFacing(facing);
						break;
					}

					case 31: // '\037'
						readShort();
						readShort();
						break;

					case 32: // ' '
						readShort();
						break;

					case 34: // '"'
						readShort();
						readShort();
						break;

					case 35: // '#'
						readShort();
						readShort();
						readShort();
						break;

					case 36: // '$'
						readShort();
						readShort();
						readShort();
						readShort();
						break;

					case 37: // '%'
						readShort();
						break;

					case 38: // '&'
						readShort();
						readShort();
						break;

					case 39: // '\''
						readShort();
						readShort();
						readShort();
						break;

					case 41: { // ')'
						short x = readShort();
						short y = readShort();
						moveActor(actors[trackActors[track]], x << 8, y << 8);
						break;
					}

					case 42: { // '*'
						int animation = readUnsignedByte();
						setActorAnimation(actors[trackActors[track]], animation);
						break;
					}

					case 43: // '+'
						if ((readInt() & 0x800000) != 0)
							actors[trackActors[track]].setFlag(64, true);
						break;

					case 44: // ','
						if ((readInt() & 0x800000) != 0)
							actors[trackActors[track]].setFlag(64, false);
						break;

					case 45: { // '-'
						short palette = readShort();
						actors[trackActors[track]].layer = palette;
						break;
					}

					case 46: // '.'
						readShort();
						break;

					case 47: { // '/'
						short direction = readShort();
						actors[trackActors[track]].setFacing(direction);
						break;
					}

					case 50: { // '2'
						Actor2 actor;
						if ((actor = GameStage.findById(readShort())) != null)
							actor.setFlag(8, true);
						break;
					}

					case 51: { // '3'
						short scriptId = readShort();
						Actor2 actor = GameStage.findById(scriptId);
						if (actor != null) {
							actor.setFlag(4, true);
						} else {
							new StringBuffer().append("try to destroy a null actor:").append(scriptId);
						}
						break;
					}

					case 53: { // '5'
						short bubble = readShort();
						// Arguments are evaluated left to right, so the second and third shorts of
						// the command become the first and third arguments.
						GameStage.queueDialog(readShort(), bubble, readShort(), true);
						if (bubble == 830 || bubble == 818)
							GameFlow.player.setState(0);
						break;
					}

					case 57: // '9'
						GameUtil.runState = -1;
						break;

					case 58: // ':'
						GameStage.clearObjects();
						break;

					case 59: // ';'
						TaskManager.activateTask(readShort());
						break;

					case 60: // '<'
						TaskManager.finishTask(readShort());
						break;

					case 61: { // '='
						short item = readShort();
						byte count = readByte();
						PlayerActor.addItem(item, count);
						break;
					}

					case 62: { // '>'
						short item = readShort();
						byte count = readByte();
						PlayerActor.removeItem(item, count);
						break;
					}

					// Resets retry state and requests state 4 with transition mode 2 toward target
					// 3.
					case 63: // '?'
						GameFlow.resetRetry();
						GameFlow.transitionMode = 2;
						GameFlow.transitionTarget = 3;
						GameFlow.setNextState(4);
						break;

					case 64: // '@'
						loadGameRecords();
						break;

					case 65: // 'A'
						GameFlow.startLoadGame(readByte(), readByte());
						break;

					case 66: // 'B'
						GameFlow.retryRound = readByte();
						break;

					case 67: // 'C'
						TaskManager.cancelTask(readShort());
						break;

					case 68: // 'D'
						TaskManager.suspendTask(readShort());
						break;

					case 69: { // 'E'
						int alpha = readUnsignedByte();
						int red = readUnsignedByte();
						int green = readUnsignedByte();
						int blue = readUnsignedByte();
						// The bytes pack into one ARGB value; 255, 0, 0, 0 gives 0xFF000000.
						GameFlow.startFade(readShort(), alpha << 24 | red << 16 | green << 8 | blue, readBoolean());
						break;
					}

					case 70: // 'F'
						byte music = readByte();
						// Music starts only while syncPending is set.
						if (GameFlow.syncPending)
							SoundPlayer.playSound(music, -1);
						break;

					case 71: // 'G'
						skippable = readBoolean();
						break;

					case 72: // 'H'
						GameStage.queueDialog(2, 90, -1, true);
						break;

					case 73: // 'I'
						promptShown = readBoolean();
						break;
					}
				}

				// Reaching the end of the track's bytes marks it finished, which also ends the
				// outer loop.
				if (position >= trackStarts[track] + trackLengths[track]) {
					time = 0;
					trackPositions[track] = -1;
				} else {
					trackPositions[track] = position;
					int startTime = trackTimes[track];
					int endTime = readShort() * 100;
					int nextCount = readUnsignedByte();
					switch (trackTypes[track]) {
					case 1: // '\001'
					case 2: // '\002'
					case 3: { // '\003'
						// look ahead for the next move so the motion can be interpolated
						int moveCommand;
						if (3 == trackTypes[track])
							moveCommand = 41;
						else if (2 == trackTypes[track])
							moveCommand = 21;
						else
							moveCommand = 11;
						int command = readUnsignedByte();
						for (int index = 1; index < nextCount && command != moveCommand; index++) {
							skipCommand(command);
							command = readUnsignedByte();
						}

						trackVelocityX[track] = 0;
						trackVelocityY[track] = 0;
						if (command == moveCommand) {
							int fromX;
							int fromY;
							if (1 == trackTypes[track]) {
								fromX = cameraX;
								fromY = cameraY;
							} else {
								fromX = actors[trackActors[track]].posX;
								fromY = actors[trackActors[track]].posY;
							}
							int toX = readShort() << 8;
							int toY = readShort() << 8;
							// Gaps of 100 or less, and negative target coordinates, leave the
							// velocity at 0, so the move simply happens when that key runs.
							if (endTime - startTime > 100) {
								if (toX >= 0)
									trackVelocityX[track] = (toX - fromX) / (endTime - startTime);
								if (toY >= 0)
									trackVelocityY[track] = (toY - fromY) / (endTime - startTime);
							}
						}
						break;
					}
					}
				}
			} else if ((trackFlags[track] & 1) != 0) {
				switch (trackTypes[track]) {
				case 0: // '\0'
					trackTimes[track] = time;
					break;

				case 1: { // '\001'
					int elapsed = time - trackTimes[track];
					int x = cameraX + trackVelocityX[track] * elapsed;
					int y = cameraY + trackVelocityY[track] * elapsed;
					cameraX = x;
					cameraY = y;
					trackTimes[track] = time;
					break;
				}

				case 2: // '\002'
				case 3: { // '\003'
					Actor2 actor = actors[trackActors[track]];
					int elapsed = time - trackTimes[track];
					int x = actor.posX + trackVelocityX[track] * elapsed;
					int y = actor.posY + trackVelocityY[track] * elapsed;
					moveActor(actors[trackActors[track]], x, y);
					trackTimes[track] = time;
					break;
				}
				}
			} else {
				// Setting the track time to the current time ends the loop until the next frame.
				trackTimes[track] = time;
			}
			restoreScriptData();
		} while (trackPositions[track] >= 0 && time > trackTimes[track]);
		return false;
	}
}
