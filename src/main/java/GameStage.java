/*
 * Runs one game scene: a single linked actor list that is updated each frame and depth-sorted and
 * drawn each paint, plus a queue of dialog requests shown one at a time on three reusable dialog
 * screens and a separate hint screen. updateFrame advances actors only while no panel or dialog is
 * up, then turns the pressed key into a scheduled event. test receives events and routes them to
 * the script player, an owner, the item panel, the menu or the player. loadChapter reads a chapter
 * ini file and feeds its map, script, sprite and sequence files to the loaders. Most state is
 * static and is shared with the classes that read these lists and flags.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameStage implements EventListener {
	
	private Renderer hud;	//画面左上角的装饰动画

	/**
	 * Heads of the actor lists, of which only index 0 is used. The head is the most recently
	 * linked actor, and each actor's prev points to the one linked before it, so walking prev
	 * visits actors from newest to oldest.
	 */
	private static Actor2[] activeHeads;
	/**
	 * Scratch array that paint fills with on-screen actors to be sorted and drawn; it holds at
	 * most 200 entries.
	 */
	private static Actor2[] sortBuffer;
	private static int sortCount;

	/**
	 * Solid actors gathered by updateAll, with capacity 20; hotCount is set back to zero only by
	 * clearObjects.
	 */
	static Actor2[] hotList;
	static int hotCount;

	/**
	 * Hidden actors gathered by updateAll, with capacity 30; lateCount restarts at zero on each
	 * updateAll pass.
	 */
	static Actor2[] lateList;
	static int lateCount;

	/**
	 * Actors of type 5 or 6 gathered by updateAll, with capacity 3; deferredCount is reset only in
	 * clearObjects.
	 */
	static Actor2[] deferredList;
	private static int deferredCount;

	/**
	 * Pending dialog requests, each an int[4] of layer, text id, func and isFrame as 1 or 0,
	 * consumed from the front by showNextDialog.
	 */
	private static Vector dialogQueue;
	/**
	 * blinkPhase bounces between 0 and 20, blinkDown gives its direction, and blinkTick counts
	 * paints so that the phase moves on every second paint.
	 */
	private static int blinkPhase;
	private static boolean blinkDown;
	private static int blinkTick;

	public static boolean inputLocked;

	public static boolean menuOpen;

	public static int savedStage;
	public static int tempCounter;
	
	private PanelView menuUi = new PanelView();

	static {
		activeHeads = new Actor2[1];
		sortBuffer = new Actor2[200];
		sortCount = 0;
		hotList = new Actor2[20];
		hotCount = 0;
		lateList = new Actor2[30];
		lateCount = 0;
		deferredList = new Actor2[3];
		deferredCount = 0;
		dialogQueue = new Vector();
		blinkPhase = 0;
		blinkDown = false;
		blinkTick = 0;
	}

	/**
	 * Returns the first actor, newest first, whose auxValue equals id; an id of zero or below
	 * never matches and gives null.
	 */
	public static Actor2 findById(int id) {
		if (id <= 0) return null;
		
		Actor2 obj = activeHeads[0];
		while (obj != null) {
			Actor2 next = obj.prev;
			if (obj.auxValue == id) return obj;
			obj = next;
		}
		return null;
	}

	/**
	 * Walks list 0. Each actor whose sprite bank (looked up by anchorX) is loaded gets that bank
	 * attached and its graphic set from anchorY, and is then sorted: type 0 runs its player
	 * update, hidden actors go to lateList, and types 5 and 6 go to deferredList. Every such actor
	 * is registered with the script player. Solid actors are added to hotList whether or not their
	 * bank is loaded.
	 */
	static void updateAll() {
		for (int li = 0; li <= 0; ++li) {
			Actor2 obj = activeHeads[li];
			lateCount = 0;
			while (obj != null) {
				// next is captured first so the walk can continue even if processing obj unlinks
				// it.
				Actor2 next = obj.prev;
				if (obj.isSolid()) {
					hotList[hotCount] = obj;
					++hotCount;
				}
				SpriteBank gfx = ResourceLoader.getSprite(obj.anchorX);
				if (gfx != null) {
					obj.addGraphic(gfx);
					obj.updateGraphic(obj.anchorY, -1);
					if (obj.type == 0)
						((PlayerActor) obj).updatePlayer();
					else if (obj.isHidden()) {
						lateList[lateCount] = obj;
						++lateCount;
					} else if (obj.type == 5 || obj.type == 6) {
						deferredList[deferredCount] = obj;
						++deferredCount;
					}
					ScriptPlayer.registerActor(obj);
				}
				obj = next;
			}
		}
	}

	/**
	 * Sorts arr[lo..hi] in place: entries whose compareBySortKey against the pivot returns 1 end
	 * up before it, and those returning -1 end up after it. The left part is sorted by recursion
	 * and the right part by looping, so only the left side adds stack depth. When hi is below lo,
	 * as for an empty buffer, the pivot is written back to arr[lo] and the loop exits at once.
	 */
	public static void quickSort(Actor2[] arr, int lo, int hi) {
		while (true) {
			Actor2 pivot = arr[lo];
			int i = lo, j = hi;
			while (i < j) {
				while (arr[j].compareBySortKey(pivot) == -1 && i < j)
					--j;
				arr[i] = arr[j];
				while (arr[i].compareBySortKey(pivot) == 1 && i < j)
					++i;
				arr[j] = arr[i];
			}
			arr[i] = pivot;
			if (i - 1 > lo)
				quickSort(arr, lo, i - 1);
			if (hi <= i + 1)
				break;
			lo = i + 1;
		}
	}

	/**
	 * Unlinks every actor from list 0, clearing its renderer first, then replaces all four work
	 * arrays with fresh empty ones. The while loop ends only once unlink has advanced
	 * activeHeads[0] to null.
	 */
	static void clearObjects() {
		int li = 0;
		for (li = 0; li <= 0; ++li) {
			while (activeHeads[li] != null) {
				activeHeads[li].renderer = null;
				activeHeads[li].unlink();
			}
		}
		sortCount = 0;
		sortBuffer = new Actor2[200];
		hotCount = 0;
		hotList = new Actor2[20];
		lateCount = 0;
		lateList = new Actor2[30];
		deferredCount = 0;
		deferredList = new Actor2[3];
	}

	/**
	 * Pushes obj onto the front of list li: obj.prev becomes the old head, the old head's next
	 * points back to obj, and obj becomes the head. Example: linking A and then B gives head B,
	 * with B.prev A and A.next B.
	 */
	static void linkObject(Actor2 obj, int li) {
		obj.listIndex = li;
		obj.next = null;
		obj.prev = activeHeads[li];
		if (obj.prev != null) {
			obj.prev.next = obj;
		}
		activeHeads[li] = obj;
	}

	static Actor2 getHeadObject(int li) {
		return activeHeads[0];
	}

	static void setHeadObject(int li, Actor2 obj) {
		activeHeads[li] = obj;
	}

	/**
	 * Appends a request to the end of the queue. While the script player is fast-forwarding, every
	 * dialog screen and the whole queue, this request included, are cleared at once.
	 */
	public static void queueDialog(int layer, int textId, int func, boolean isFrame) {
		new StringBuffer().append("dialog_start!!!!!!!!! popID:").append(layer).append(" textID:").append(textId)
				.append(" talkID:").append(func);
		dialogQueue.addElement(new int[] { layer, textId, func, isFrame ? 1 : 0 });
		if (ScriptPlayer.fastForward)
			GameStage.clearDialogs();
	}

	/**
	 * Shows at most one queued dialog per call, and only when no dialog screen is active. Layer 0
	 * reuses primaryScreen, layer 1 secondaryScreen, and layers 2 and 4 overlayScreen, each
	 * created and stored if absent; any other layer gets a new screen that is not stored. The
	 * shown screen is registered and its request is removed from the queue.
	 */
	public static void showNextDialog() {
		if (DialogScreen.hasActiveScreen()) return;
		
		if (dialogQueue.size() > 0) {
			int[] entry = (int[]) dialogQueue.firstElement();
			int layer = entry[0];
			int textId = entry[1];
			int func = entry[2];
			boolean isFrame = entry[3] == 1;
			DialogScreen dialog = new DialogScreen();
			boolean reused = false;
			if (layer == 0) {
				if (DialogScreen.primaryScreen != null) {
					DialogScreen.primaryScreen.open(layer, textId, func, isFrame);
					dialog = DialogScreen.primaryScreen;
					reused = true;
				} else {
					DialogScreen.primaryScreen = dialog;
				}
			} else if (layer == 1) {
				if (DialogScreen.secondaryScreen != null) {
					// Only the secondary screen has its renderer dropped before it is reopened;
					// the other layers keep theirs.
					DialogScreen.secondaryScreen.renderer = null;
					DialogScreen.secondaryScreen.open(layer, textId, func, isFrame);
					dialog = DialogScreen.secondaryScreen;
					reused = true;
				} else {
					DialogScreen.secondaryScreen = dialog;
				}
			} else if (layer == 2 || layer == 4) {
				if (DialogScreen.overlayScreen != null) {
					DialogScreen.overlayScreen.open(layer, textId, func, isFrame);
					dialog = DialogScreen.overlayScreen;
					reused = true;
				} else {
					DialogScreen.overlayScreen = dialog;
				}
			}
			// only a newly created screen needs its position and setup
			if (!reused) {
				// The start position comes from columns 9 and 10 of the layer's popTable row,
				// shifted left by 8 into the same scaled form as the third value 2560; for
				// example, a column value of 120 becomes 30720.
				dialog.initFromArray(200, new int[] { DialogScreen.popTable[layer][9] << 8, DialogScreen.popTable[layer][10] << 8, 2560 });
				dialog.open(layer, textId, func, isFrame);
				dialog.auxValue = 100000;
			}
			Actor.register(dialog);
			dialogQueue.removeElementAt(0);
			System.gc();
		}
	}

	/**
	 * Unregisters each existing dialog screen and sets its flag 4, then empties the queue. The
	 * screen objects stay in their static fields for reuse.
	 */
	public static void clearDialogs() {
		if (DialogScreen.primaryScreen != null) {
			Actor.unregister(DialogScreen.primaryScreen);
			DialogScreen.primaryScreen.setFlag(4, true);
		}
		if (DialogScreen.secondaryScreen != null) {
			Actor.unregister(DialogScreen.secondaryScreen);
			DialogScreen.secondaryScreen.setFlag(4, true);
		}
		if (DialogScreen.overlayScreen != null) {
			Actor.unregister(DialogScreen.overlayScreen);
			DialogScreen.overlayScreen.setFlag(4, true);
		}
		dialogQueue.removeAllElements();
	}

	/**
	 * Shows hint text on layer 3 of the separate spareScreen, which bypasses the queue and is
	 * updated and drawn by updateFrame and paint. The screen is built once, lazily, at 30720 and
	 * 40960, which in the same shifted-by-8 form as popTable positions are 120 and 160.
	 */
	public static void showHint(int id, int textId, int func) {
		new StringBuffer().append("hint!!!!!!!!! popID:").append(3).append(" textID:").append(textId);
		int layer = 3;
		if (DialogScreen.spareScreen != null) {
			DialogScreen.spareScreen.openSimple(layer, textId, func);
		} else {
			DialogScreen.spareScreen = new DialogScreen();
			DialogScreen.spareScreen.initFromArray(200, new int[] { 30720, 40960, 2560 });
			DialogScreen.spareScreen.openSimple(layer, textId, func);
		}
	}

	/**
	 * Per-frame logic, skipped entirely while the game menu is visible. Actors update only when no
	 * panel is open and no dialog screen is active; while a panel is open, its overlay is painted
	 * instead.
	 */
	public final void updateFrame() {

		if (GameFlow.menu.visible) return;
		
		final GameStage this_ = GameStage.this;
		int keys = GameUtil.pressedKeys;
		if (this_.hud != null) this_.hud.update(keys);
		
		if (menuUi.isValidPanel()) {
			menuUi.paintOverlay();
		} else if (!DialogScreen.hasActiveScreen()) {
			for (int li = 0; li <= 0; ++li) {
				Actor2 obj = activeHeads[li];
				while (obj != null) {
					// next is saved before update in case the update unlinks obj.
					Actor2 next = obj.prev;
					obj.updateStarted = false;
					obj.update();
					obj = next;
				}
			}
			ItemActor.checkPickups();
		}
		// Any pressed key becomes an event actor that carries the key code as its only value and
		// is handed to Actor.schedule.
		if (GameUtil.getKeyPressed() != -1) {
			Actor act = Actor.obtain(0, null);
			act.applyData(new int[] { GameUtil.getKeyPressed() }, null);
			Actor.schedule(act);
		}
		// The hint screen and timed tasks advance every frame, even while a panel or dialog blocks
		// actor updates.
		if (DialogScreen.spareScreen != null) DialogScreen.spareScreen.update();
		TaskManager.updateTasks();
	}

	/**
	 * Draws one frame in layers, each covering the ones before it: status bar and items, then
	 * on-screen actors in sort-key order, the bottom strip, the blinking hud, the panel, the fade
	 * and the dialog screens.
	 */
	public final void paint() {
		GameFlow.refreshBar();
		ItemActor.drawAll();
		for (int li = 0; li <= 0; ++li) {
			Actor2 obj = activeHeads[li];
			sortCount = 0;
			while (obj != null) {
				if (obj.isOnScreen() && sortCount < 200) {
					// While a fade is active, actors of types 3, 5 and 6 are left out of the draw.
					if (!GameFlow.isFadeActive() || (obj.type != 3 && obj.type != 5 && obj.type != 6)) {
						// The sort key puts packed depth in the top bits, packed posY below it and
						// packed posX lowest, so depth decides first, then Y, then X.
						obj.sortKey = ((long) GameUtil.pack(obj.depth) << 40) + ((long) GameUtil.pack(obj.posY) << 20)
								+ GameUtil.pack(obj.posX);
						sortBuffer[sortCount] = obj;
						if (sortCount < 198)
							++sortCount;
					}
				}
				obj = obj.prev;
			}
			// This is called with sortCount - 1, which is -1 when nothing is visible; quickSort
			// then returns without touching any actor.
			quickSort(sortBuffer, 0, sortCount - 1);
			for (int sb = 0; sb < sortCount; ++sb)
				sortBuffer[sb].render();
		}

		// Hud.status_redraw is set only on the change from shown to hidden, so the bar is redrawn
		// once when a panel or menu opens.
		if (menuUi.isValidPanel() || GameFlow.menu.hasMenu()) {
			if (!Hud.flagBarHide) Hud.status_redraw = true;
			Hud.flagBarHide = true;
		} else {
			Hud.flagBarHide = false;
		}
		
		GameUtil.graphics.setColor(0);
		// Clears a black strip 240 wide and 20 high at y 300, before the hud and panel are drawn
		// over it.
		GameUtil.graphics.fillRect(0, 300, 240, 20);
		if (!ScriptPlayer.isPlaying() && !menuUi.isValidPanel()) {
			if (GameFlow.retryRound != 4) {
				// Phase trace: the phase moves one step every second paint, so it climbs from 0 to
				// 20 in 40 paints and falls back in another 40, an 80-paint cycle. The hud frame's
				// offset argument, blinkPhase - 20, therefore runs from -20 to 0.
				++blinkTick;
				if (blinkTick % 2 == 0) {
					if (blinkDown) {
						--blinkPhase;
					} else {
						++blinkPhase;
					}
				}
				if (blinkPhase == 20) {
					blinkDown = true;
				}
				if (blinkPhase == 0) {
					blinkDown = false;
				}
				if (hud != null) {
					hud.layer.setPalette(0);
					Graphics g = GameUtil.graphics;
					hud.layer.drawFrame(g, 0, 60, -20 + blinkPhase, 0, 0, 0);
				}
			}
			
			Hud.update();
			
		}
		menuUi.paint();
		if (GameFlow.fadeReverse)
			GameFlow.drawFade();
		DialogScreen.releaseAll();
		if (DialogScreen.spareScreen != null)
			DialogScreen.spareScreen.render();
	}

	/**
	 * Loads sprite bank 73 into the hud renderer, creating the renderer on the first success; if
	 * the bank is not available, the hud stays as it was.
	 */
	public final void loadOverlay() {
		final SpriteBank gfx = ResourceLoader.getSprite(73);
		if (gfx != null) {
			if (hud == null) hud = new Renderer();
			hud.setLayer(gfx);
		}
	}

	public static void resetFlags() {
		inputLocked = false;
		menuOpen = false;
	}

	/**
	 * Drops the hud, so updateFrame and paint skip it until loadOverlay runs again, and frees the
	 * panel images.
	 */
	public final void reset() {
		hud = null;
		menuUi.releaseImages();
	}

	/**
	 * Reads /chapter<chapter>.ini and loads one stage from it. The CHAPTER table gives the map
	 * name list in SUFFIX; chapter 0 also runs the first script named in OPTION and may swap the
	 * stage for a saved one. The STAGE<stage> table then drives, in order, level loading, the
	 * first LA file as a script, sprite loading, the second LA file as sequences and the optional
	 * LBBP value; task scheduling and badges are refreshed last. Example: chapter 2, stage 3 reads
	 * /chapter2.ini and its STAGE3 table.
	 */
	public static void loadChapter(int chapter, int stage) {
		new StringBuffer().append("\ufffd\ufffd\ufffd\ub8fa").append(chapter).append(" chapter,").append(stage).append(" stage!");
		String iniPath = "/chapter" + chapter + ".ini";
		ResourceLoader2 loader = new ResourceLoader2();
		Hashtable chapterTable = null;
		try {
			InputStream is = "".getClass().getResourceAsStream(iniPath);
			loader.load(is);
			// An IOException is only printed; loading goes on with whatever tables the loader then
			// holds.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		chapterTable = loader.getTable("CHAPTER");
		String[] mapList = ResourceLoader2.split((String) chapterTable.get("SUFFIX"), 0, ",");
		MapLoader.setMapNames(mapList);
		if (chapter == 0) {
			String[] laFiles = ResourceLoader2.split((String) chapterTable.get("OPTION"), 0, ",");
			byte[] scriptData = ResourceLoader.readBinary(laFiles[0]);
			ScriptPlayer.runScript(scriptData);
			// savedStage replaces stage only once: it is zeroed and refreshStatusBar is cleared,
			// so later loads use the requested stage.
			if (GameFlow.refreshStatusBar && GameStage.savedStage > 0) {
				stage = GameStage.savedStage;
				GameStage.savedStage = 0;
				GameFlow.refreshStatusBar = false;
			}
		}
		Hashtable stageTable = loader.getTable("STAGE" + stage);
		MapLoader.loadLevel(stageTable);
		String[] laData = ResourceLoader2.split((String) stageTable.get("LA"), 0, ",");
		byte[] scriptData = ResourceLoader.readBinary(laData[0]);
		ScriptPlayer.runScript(scriptData);
		MapLoader.loadSprites(stageTable);
		byte[] objData = ResourceLoader.readBinary(laData[1]);
		ScriptPlayer.loadSequences(objData);
		String lbbp = (String) stageTable.get("LBBP");
		if (lbbp != null) {
			// Only the first integer of LBBP is used, as the monster dash divisor.
			int[] values = ResourceLoader2.parseInts(lbbp, 0, ",", 1);
			Monster.setDashDivisor(values[0]);
			if (GameFlow.player != null)
				PlayerActor.refreshPending = false;
			Hud.refreshRetryText();
		}
		TaskManager.initialized = true;
		TaskManager.refreshSchedule();
		TaskActor.updateAllBadges();
	}

	public final PanelView currentPanel() {
		return menuUi;
	}

	/**
	 * Returns the menu to switch to: -1 while retryRound is negative, otherwise 2 when
	 * PaymentForm.isPurchased(3) holds and 51 when it does not.
	 */
	private static int getMenuState() {
		int result = -1;
		if (GameFlow.retryRound >= 0) {
			if (PaymentForm.isPurchased(3)) {
				result = 2;
			} else {
				result = 51;
			}
		}
		return result;
	}

	/**
	 * Event handler that returns true when the event is consumed. While a script plays, every
	 * event is consumed: key 19 skips the sequence and clears dialogs if the skip happened, and
	 * key 18 with an accepted prompt clears dialogs and fade and starts loading with 0, 1.
	 * Otherwise an owner handles the event if one is set; if not, the event is handled by its type
	 * id.
	 */
	public final boolean test(Actor act) {
		if (ScriptPlayer.isPlaying()) {
			if (GameUtil.isKeyDown(19)) {
				if (ScriptPlayer.skipSequence())
					GameStage.clearDialogs();
			} else if (GameUtil.isKeyDown(18) && ScriptPlayer.dismissPrompt()) {
				GameStage.clearDialogs();
				GameFlow.clearFade();
				GameFlow.startLoadGame(0, 1);
			}
			return true;
		}
		EventListener owner = act.getOwner();
		if (owner != null) return owner.test(act);
		switch (act.getTypeId()) {
		case 0: {
			Record obj = act.getState();
			int li = obj.values[0];
			// Key 18 opens item panel 1 with the sub-item sequence and shows the soft keys, but
			// only when no panel is up and the player is not open; a player in mode 1 is reset to
			// selection 0.
			if (GameUtil.isKeyDown(18)) {
				new StringBuffer().append("press menu ok!!!!  ").append(li);
				if (!menuUi.isValidPanel() && !GameFlow.player.isOpen()) {
					PanelView.setPanelSequence(PanelView.SUB_ITEM_IDS);
					
					menuUi.openPanel(1);
					Actor.register(menuUi);
					
					GameFlow.setSoftKeys(0, 1, true);
					GameFlow.softKeysVisible = true;
					GameFlow.barDirty = true;
					if (GameFlow.player.mode == 1)
						GameFlow.player.select(0);
				}
			} else if (GameUtil.isKeyDown(19)) {
				new StringBuffer().append("press menu back!!!!   ").append(li);
				if (!menuUi.isValidPanel()) {
					// With a menu already set, break leaves the switch and test returns false, so
					// the event stays unhandled here.
					if (GameFlow.menu.menuId != -1)
						break;
					int menuId = getMenuState();
					MenuScreen.switchMenu(menuId);
					if (GameFlow.player.mode == 1)
						GameFlow.player.select(0);
				}
			} else {
				GameFlow.player.test(act);
			}
			return true;
		}
		case 100: {
			// Offers the event to the player (type 0) and to living type 1 actors, newest first,
			// stopping at the first one that accepts it.
			Actor2 ao = activeHeads[0];
			Actor2 aot;
			while (ao != null) {
				aot = ao.prev;
				if (ao.type == 0 || (ao.type == 1 && !ao.isDead())) {
					if (ao.test(act)) break;
				}
				ao = aot;
			}
			return true;
		}
		case 150: {
			MenuScreen.switchMenu(getMenuState());
			return true;
		}
		default:
			break;
		}
		return false;
	}
}
