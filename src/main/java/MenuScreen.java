/*
 * Runs a data-driven menu overlay: loadMenuTable reads integer rows into a static table keyed by
 * menu id, and showMenu turns one row into MenuItem entries, a background sprite and frame
 * geometry. While the menu is visible, updateTick wraps each key press in a type-0 Actor event,
 * and test then moves the selection, opens one of three full-screen pages, or schedules the
 * selected entry's minValue as a new event whose type the same switch handles. paint draws either
 * the entry list with its frame and highlight panels or whichever page flag is set. menuId and
 * prevMenuId form a one-step history that refreshMenu uses to return to the menu open before, and
 * loadMenuTable must run before any menu is shown.
 */
import java.util.Hashtable;

public class MenuScreen implements EventListener {
	private int titleId;
	private SpriteBank layer;
	private int layerSlot = 1;
	int itemCount;
	private int layoutMode = 1;
	private int extraCount;
	private int extraIndex;
	boolean ready;
	boolean visible;
	/**
	 * Rebuilt on every showMenu with exactly itemCount entries; an entry's numericLabel works as
	 * its enabled flag, minValue is the event type it schedules, and maxValue is a per-entry
	 * argument such as a quantity or door id.
	 */
	private MenuItem[] items;
	private DoorActor activeScreen;
	private Record menuData;
	private Renderer leftPanel;
	private Renderer rightPanel;
	/**
	 * Shared by all instances and filled once; each value is the parsed row whose [0] is the id,
	 * [1] the title text id, [2] the background sprite slot (negative for none), [3] the frame
	 * drawn from it, [4] the entry count, [5] onward the entry ids, and [12] the layout mode.
	 */
	private static Hashtable menuTable;

	/**
	 * -1 means no menu is open; hasMenu, paint and updateTick all test for it.
	 */
	int menuId = -1;
	int selectedIndex;
	private int prevMenuId = -1;
	private int pendingMsg;
	private int subCount = 1;
	private int subIndex;
	private int pageCount = 4;
	private int pageIndex;
	/**
	 * Quantity handed from one step to the next; cases 34, 35 and 54 of event 306 read it once and
	 * set it back to zero.
	 */
	private int savedValue;
	private int panelY;
	private int panelX;
	private int panelW;
	private int panelH;
	boolean paging;
	private boolean textMode;
	private boolean helpMode;
	private ScrollText pageText;
	private String pageTitle = "";
	private ScrollText bodyText;
	private String bodyString = "";

	/**
	 * Keeps one level of history: calling it twice with different ids discards the older previous
	 * id.
	 */
	private void setMenuId(int id) {
		this.prevMenuId = this.menuId;
		this.menuId = id;
	}

	/**
	 * Clearing both ids first makes refreshMenu take its closing branch instead of going back; the
	 * background layer is dropped too, so the next paint shows no backdrop until showMenu sets
	 * one.
	 */
	private void resetMenu() {
		this.menuId = -1;
		this.prevMenuId = -1;
		this.layer = null;
		this.refreshMenu();
	}

	// Hides the menu and returns to the previous one, if any
	private void refreshMenu() {
		Actor.unregister(this);
		this.visible = this.ready = false;
		// A previous id of 55 is treated like none, so a closed confirm menu is never reopened by
		// going back.
		if (this.prevMenuId != -1 && this.prevMenuId != 55) {
			// The id is copied first because switchMenu reaches setMenuId, which overwrites
			// prevMenuId with the current menu; if switchMenu declines, the menu simply stays
			// hidden with its ids unchanged.
			int id = this.prevMenuId;
			switchMenu(this.prevMenuId);
			// Returning to menu 0 or 8 re-enables entry 1 unless this is the first run.
			if (id == 0 || id == 8) {
				MenuScreen.setItemEnabled(1, !GameFlow.firstRun);
			}
		} else {
			// setMenuId(-1) moves the current id into prevMenuId, so the history is cleared in a
			// second step.
			this.setMenuId(-1);
			this.prevMenuId = -1;
		}
	}

	/**
	 * Runs only once. The "MENU" resource holds the row count under the empty key and the rows
	 * under "1" to "count"; a later row with the same first value replaces an earlier one, and a
	 * missing count makes Integer.parseInt throw NumberFormatException.
	 */
	public static void loadMenuTable() {
		if (menuTable == null) {
			menuTable = new Hashtable();
			ResourceLoader2 ld = ResourceLoader2.getInstance();
			Hashtable v = ld.getTable("MENU");
			int count = Integer.parseInt((String) v.get(""));
			for (int i = 0; i < count; i++) {
				int[] data = ResourceLoader2.parseInts(
						(String) v.get(new StringBuffer().append("").append(i + 1).toString()), 0, ",", 0);
				menuTable.put(new Integer(data[0]), data);
			}
			ld.release("MENU");
		}
	}

	/**
	 * An id with no row passes null into showMenu.
	 */
	private void showMenuById(int id) {
		this.showMenu(id, (int[]) menuTable.get(new Integer(id)));
	}

	/**
	 * Builds the menu without registering it or checking the dialog state; switchMenu adds those,
	 * while the menus 11 to 16 branch of test calls showMenuById directly.
	 */
	private void showMenu(int id, int[] data) {
		this.setMenuId(id);
		this.menuData = Record.obtain();
		if (data == null) {
			new StringBuffer().append("").append(this.menuId);
		}
		this.menuData.setValues(data);
		int slot1 = this.menuData.values[2];
		this.layerSlot = this.menuData.values[3];
		this.itemCount = this.menuData.values[4];
		this.titleId = this.menuData.values[1];
		this.layoutMode = this.menuData.values[12];
		// Menu 54 is a quantity picker whose length comes from the current panel rather than from
		// the row.
		if (this.menuId == 54) {
			PanelView p = GameFlow.stage.currentPanel();
			if (p.isGridPanelType() && (GameFlow.player.isDepositMode() || GameFlow.player.isWithdrawMode())) {
				this.itemCount = GameFlow.player.getMaxCount(p.getSelectedIndex());
			}
			if (p.isSpecialPanel()) {
				int dataId = p.getCurrentItem()[0];
				if (ItemActor.isTypeThree(dataId)) {
					this.itemCount = 1;
				}
			}
		}
		this.items = new MenuItem[this.itemCount];
		SpriteBank panelLayer = ResourceLoader.getSprite(4);
		// The two highlight panels are created once and reused by every later menu, both animating
		// actions 1 and 2 of sprite 4.
		if (this.leftPanel == null) {
			this.leftPanel = new Renderer();
			if (panelLayer != null) {
				this.leftPanel.setLayer(panelLayer);
				this.leftPanel.setAction(1);
			}
		}
		if (this.rightPanel == null) {
			this.rightPanel = new Renderer();
			if (panelLayer != null) {
				this.rightPanel.setLayer(panelLayer);
				this.rightPanel.setAction(2);
			}
		}
		// For menu 54 every entry comes from item 500 with maxValue i+1, so entry i stands for
		// quantity i+1; a maximum of 3 gives entries worth 1, 2 and 3.
		for (int i = 0; i < this.itemCount; i++) {
			if (this.menuId == 54) {
				this.items[i] = MenuItem.fromId(500);
				if (this.items[i] != null) {
					this.items[i].maxValue = i + 1;
				}
			} else {
				this.items[i] = MenuItem.fromId(this.menuData.values[i + 5]);
			}
		}
		if (slot1 >= 0) {
			this.layer = ResourceLoader.getSprite(slot1);
		} else {
			this.layer = null;
		}
		this.selectedIndex = 0;
		// List menus get no right soft key (-1), matching the back key being ignored on them in
		// test.
		if (!this.isListMenu()) {
			GameFlow.setSoftKeys(0, 1, true);
		} else {
			GameFlow.setSoftKeys(0, -1, true);
		}
		this.ready = true;
		this.visible = true;
		int panelW = 140;
		int itemH = 18;
		int titleOffset = this.titleId == -1 ? 0 : 1;
		// Width per entry is 18 plus one slot for a title; with a 240-wide screen, a title and 3
		// entries this gives (240 - 72) / 2 - 20 = 64, and panelH becomes 18 * 3 + 60 = 114.
		int panelX = (GameUtil.screenWidth - itemH * (this.items.length + titleOffset)) / 2 - 20;
		int panelY = 50;
		int panelH = itemH * this.items.length + 60;
		if (this.layoutMode == 2) {
			panelH = 78;
			// The shift binds looser than the subtraction, so this is (screenWidth - 78) >> 1,
			// which is 81 on a 240-wide screen.
			panelX = GameUtil.screenWidth - 78 >> 1;
		}
		if (this.menuId == 13) {
			panelW += 20;
			panelY -= 10;
		}
		// These four fields are passed to ScriptPlayer.drawFrame in this order on every paint, so
		// they change only when a menu is shown.
		this.panelY = panelY;
		this.panelX = panelX;
		this.panelW = panelW;
		this.panelH = panelH;
	}

	/**
	 * Sets the new maximum on every entry whose minValue is 306, the type scheduled by entries
	 * that lead to the confirm handler.
	 */
	public final void applyValueToItems(int matchMin, int newMax) {
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i].minValue == 306) {
				this.items[i].maxValue = newMax;
			}
		}
	}

	/**
	 * Acts on the shared GameFlow.menu, not on a given instance; it does nothing if that menu is
	 * already current or a spare dialog exists without flag 4.
	 */
	public static void switchMenu(int id) {
		MenuScreen menu;
		if ((menu = GameFlow.menu).menuId == id) {
			return;
		}
		DialogScreen dlg;
		if (DialogScreen.spareScreen != null && !(dlg = DialogScreen.spareScreen).hasFlag(4)) {
			return;
		}
		GameFlow.menu.showMenuById(id);
		// Registration is skipped when the menu is already the last owner, so repeated switches do
		// not add it again.
		if (Actor.lastOwner() != GameFlow.menu) {
			Actor.register(GameFlow.menu);
		}
	}

	/**
	 * Out-of-range indexes and a menu that was never built are ignored without error.
	 */
	public static void setItemEnabled(int index, boolean enabled) {
		if (GameFlow.menu.items == null) {
			return;
		}
		if (index < 0 || index > GameFlow.menu.items.length - 1) {
			return;
		}
		GameFlow.menu.items[index].numericLabel = enabled;
	}

	public final void updateTick() {
		if (!this.visible) {
			return;
		}
		// The event carries the key code as data, but test reads keys again through
		// GameUtil.isKeyPressed.
		if (GameUtil.getKeyPressed() != -1) {
			Actor event = Actor.obtain(0, null);
			event.applyData(new int[] { GameUtil.getKeyPressed() }, null);
			Actor.schedule(event);
		}
		if (this.leftPanel != null) {
			this.leftPanel.update(GameUtil.frameTime);
		}
		if (this.rightPanel != null) {
			this.rightPanel.update(GameUtil.frameTime);
		}
		// A menu closed elsewhere by setting the id to -1 is detached here on the next visible
		// tick.
		switch (this.menuId) {
		case -1:
			Actor.unregister(this);
			this.ready = false;
			this.visible = false;
		}
	}

	/**
	 * In modes 0 and 2 the arguments are ignored and both panels go to fixed spots; otherwise only
	 * the right panel is drawn, with the first argument used as x and the second as y, each nudged
	 * by -10 and -3.
	 */
	private void layoutPanels(int panelY, int menuY) {
		if (this.layoutMode == 0) {
			if (this.leftPanel != null) {
				this.leftPanel.setPosition(75, 292);
				this.leftPanel.draw();
			}
			if (this.rightPanel != null) {
				this.rightPanel.setPosition(150, 292);
				this.rightPanel.draw();
			}
		} else if (this.layoutMode == 2) {
			if (this.leftPanel != null) {
				this.leftPanel.setPosition(95, 172);
				this.leftPanel.draw();
			}
			if (this.rightPanel != null) {
				this.rightPanel.setPosition(130, 172);
				this.rightPanel.draw();
			}
		} else {
			if (this.menuId == 44) {
				// Example: paint passes 75 for menu 44, so the right panel lands at x = 75 - 20 -
				// 10 = 45.
				panelY -= 20;
			}
			if (this.rightPanel != null) {
				this.rightPanel.setPosition(panelY - 10, menuY - 3);
				this.rightPanel.draw();
			}
		}
	}

	public final void paint() {
		if (!this.ready || !this.visible || !this.hasMenu()) {
			return;
		}
		// The list view and the three pages are exclusive; the frame and entries are drawn only
		// while no page flag is set.
		if (!this.paging && !this.textMode && !this.helpMode) {
			if (this.layer != null) {
				GameUtil.graphics.setColor(0);
				GameUtil.graphics.fillRect(0, 0, 240, 320);
				this.layer.setPalette(0);
				this.layer.drawFrame(GameUtil.graphics, this.layerSlot, 0, 0, 0, 0, 0);
			}
			ScriptPlayer.drawFrame(this.panelY, this.panelX, this.panelW, this.panelH, 0, false);
			if (GameFlow.loadRequested) {
				ScrollText.drawTextCentered(GameUtil.graphics, ResourceLoader.getText(626), 120, 20, 17);
			}
		}
		if (!this.paging && !this.textMode && !this.helpMode) {
			int itemH = 18;
			// Unlike showMenu this always counts one title slot, and menuY, used as the vertical
			// start, is derived from the screen width: 3 entries on a 240-wide screen give
			// menuLeft = 89 and menuY = 119.
			int menuLeft = (GameUtil.screenWidth - itemH * (this.items.length + 1)) / 2 + 5;
			int menuY = menuLeft + 30;
			if (this.layoutMode == 2) {
				menuLeft = (GameUtil.screenWidth - itemH >> 1) + 5;
			}
			int menuCentre = 120;
			if (this.layoutMode != 0) {
				int titleY = (GameUtil.screenHeight >> 1) + 20;
				if (this.titleId != -1) {
					ScrollText.drawGlyphs(GameUtil.graphics, ResourceLoader.getText(this.titleId), 4, menuCentre,
							menuLeft, titleY, 30, 0, 3);
				}
			}
			MenuItem[] items = this.items;
			int menuY2 = menuY;
			int menuCentre2 = 120;
			// Modes 0 and 2 show only the selected entry in a fixed spot, while the default mode
			// lists every entry bottom-up with the selected one drawn in mode 2.
			if (this.layoutMode == 0) {
				items[this.selectedIndex].draw(2, 120, 300);
			} else if (this.layoutMode == 2) {
				items[this.selectedIndex].draw(1, 120, 180);
			} else {
				for (int i = items.length - 1; i >= 0; i--) {
					int mode = 0;
					if (this.selectedIndex == i) {
						mode = 2;
					}
					items[i].draw(mode, 120, menuY2 + itemH * i);
				}
			}
			if (this.menuId == 13) {
				// The highlight follows the selection by 18 pixels per entry; with menuY 119 and
				// entry 1 selected it is placed at y = 119 - 5 + 18 = 132.
				this.layoutPanels(50, menuY - 5 + this.selectedIndex * itemH);
			} else if (this.menuId == 44) {
				this.layoutPanels(75, menuY - 5 + this.selectedIndex * itemH);
			} else {
				this.layoutPanels(70, menuY - 5 + this.selectedIndex * itemH);
			}
		}
		int panelY = 10;
		int panelCentre = 120;
		if (this.paging) {
			GameUtil.setAlphaColor(-1358954496);
			GameUtil.fillAlphaRect(GameUtil.graphics, 0, 0, 240, 320);
			GameFlow.setSoftKeys(-1, 1, true);
			ScrollText.drawTextWithFont(GameUtil.graphics, ResourceLoader.getText(6), 4, 120, 10, 3);
			ScrollText.drawTextWithFont(GameUtil.graphics, "<", 0, 98, 310, 3);
			ScrollText.drawTextWithFont(GameUtil.graphics, String.valueOf(this.pageIndex + 1), 8, 105, 310, 3);
			ScrollText.drawTextWithFont(GameUtil.graphics,
					new StringBuffer().append("/").append(this.pageCount).append(">").toString(), 0, 120, 310, 3);
			// Page texts are consecutive ids starting at 779, so with pageCount 4 the pages use
			// 779 to 782.
			this.pageTitle = ResourceLoader.getText(779 + this.pageIndex);
			// The ScrollText is kept between frames and only gets new text when the page changes,
			// so its scroll position survives repaints; back in test sets it to null so it
			// restarts.
			if (this.pageText == null) {
				this.pageText = ScrollText.create(this.pageTitle, 19, 30, 202, 270, 1, 1, 20);
			} else if (!this.pageText.getText().equals(this.pageTitle)) {
				this.pageText.setText(this.pageTitle);
			}
			this.pageText.update();
			ScrollText.setColorIndex(15);
			this.pageText.paint();
		}
		int panelY_2 = 10;
		int panelCentre2 = 120;
		if (this.textMode) {
			GameUtil.setAlphaColor(-1358954496);
			GameUtil.fillAlphaRect(GameUtil.graphics, 0, 0, 240, 320);
			GameFlow.setSoftKeys(-1, 1, true);
			ScrollText.drawTextWithFont(GameUtil.graphics, ResourceLoader.getText(7), 4, 120, 10, 3);
			// Text 90 is reloaded on every frame, but the ScrollText is rebuilt only once, the
			// same way as the page text.
			this.bodyString = ResourceLoader.getText(90);
			if (this.bodyText == null) {
				this.bodyText = ScrollText.create(this.bodyString, 30, 80, 180, 208, 1, 1, 3);
			} else if (!this.bodyText.getText().equals(this.bodyString)) {
				this.bodyText.setText(this.bodyString);
			}
			this.bodyText.update();
			ScrollText.setColorIndex(15);
			this.bodyText.paint();
		}
		int panelY_3 = 10;
		int panelCentre3 = 120;
		if (this.helpMode) {
			GameUtil.setAlphaColor(-1358954496);
			GameUtil.fillAlphaRect(GameUtil.graphics, 0, 0, 240, 320);
			GameFlow.setSoftKeys(0, 1, true);
			ScrollText.drawTextWithFont(GameUtil.graphics, ResourceLoader.getText(5), 4, 120, 10, 3);
			int mode = 0;
			// Text 95 is shown while syncPending is set and text 96 when it is clear, mirroring
			// the toggle done on activation in help mode.
			if (!GameFlow.syncPending) {
				mode = 1;
			}
			String line = new StringBuffer().append(ResourceLoader.getText(94)).append("")
					.append(ResourceLoader.getText(95 + mode)).toString();
			ScrollText.drawTextCentered(GameUtil.graphics, ResourceLoader.getText(811), 120, 100, 3);
			ScrollText.drawTextCentered(GameUtil.graphics, ResourceLoader.getText(812), 120, 120, 3);
			// The panels here follow the current menu's layoutMode, so their position changes with
			// the menu behind the help page.
			this.layoutPanels(80, 155);
			ScrollText.drawTextWithFont(GameUtil.graphics, line, 0, 120, 160, 3);
		}
	}

	/**
	 * These menus keep the right soft key cleared and ignore the back key.
	 */
	private boolean isListMenu() {
		return this.menuId == 0 || this.menuId == 8 || this.menuId == 7 || this.menuId == 40;
	}

	private boolean isConfirmMenu() {
		return this.menuId == 55;
	}

	public final boolean hasMenu() {
		return this.menuId != -1;
	}

	/**
	 * Events with an owner go to that owner; every other event is consumed, since each path here
	 * returns true.
	 */
	public final boolean test(Actor event) {
		EventListener owner = event.getOwner();
		if (owner != null) {
			return owner.test(event);
		}
		int type = event.getTypeId();
		PanelView p = null;
		if (GameFlow.stage != null) {
			p = GameFlow.stage.currentPanel();
		}
		Object info = null;
		int target = 0;
		switch (type) {
		case 0:
			// Key groups are checked in a fixed order: activate, back, then two groups that step
			// forward or back and also cycle the help option, then two that step the entry or page
			// only.
			if (!GameUtil.isKeyPressed(18) && !GameUtil.isKeyPressed(11) && !GameUtil.isKeyPressed(5)) {
				if (GameUtil.isKeyPressed(19)) {
					// back: leave an open page first, otherwise close the menu
					if (this.paging || this.textMode || this.helpMode) {
						this.paging = false;
						this.textMode = false;
						this.helpMode = false;
						this.pageText = null;
						this.bodyText = null;
						this.pageIndex = 0;
						if (!this.isListMenu()) {
							GameFlow.setSoftKeys(0, 1, true);
							return true;
						}
						GameFlow.setSoftKeys(0, -1, true);
						return true;
					}
					// List, confirm and menu 42 ignore back, so they can only be left through an
					// entry.
					if (this.isListMenu() || this.isConfirmMenu()) {
						return true;
					}
					if (this.menuId == 42) {
						return true;
					}
					if (GameFlow.player != null) {
						GameFlow.player.setCountMode(false);
					}
					// These menus are reset first so that the refreshMenu below closes them
					// outright instead of returning to the menu before them.
					if (this.menuId == 13 || this.menuId == 1 || this.menuId == 2 || this.menuId == 53
							|| this.menuId == 52 || this.menuId == 51 || this.menuId == 50 || this.menuId == 10
							|| this.menuId == 9 || this.menuId == 3 || this.menuId == 44) {
						this.resetMenu();
					}
					this.refreshMenu();
					if (GameFlow.stage.currentPanel().isValidPanel()) {
						GameFlow.setSoftKeys(0, 1, true);
					} else if (this.menuId == -1) {
						GameFlow.setSoftKeys(25, 24, true);
					} else {
						GameFlow.setSoftKeys(0, 1, true);
					}
				} else if (!GameUtil.isKeyPressed(14) && !GameUtil.isKeyPressed(2)) {
					if (!GameUtil.isKeyPressed(8) && !GameUtil.isKeyPressed(1)) {
						if (!GameUtil.isKeyPressed(10) && !GameUtil.isKeyPressed(3)) {
							if (GameUtil.isKeyPressed(12) || GameUtil.isKeyPressed(4)) {
								// next entry / next page
								if (!this.paging && !this.textMode && !this.helpMode) {
									this.selectedIndex++;
									// Selection wraps; with 3 entries index 2 steps to 3 % 3 = 0.
									// itemCount must be non-zero here because integer % by zero
									// throws ArithmeticException.
									this.selectedIndex %= this.itemCount;
								}
								if (this.paging) {
									this.pageIndex++;
									if (this.pageIndex > this.pageCount - 1) {
										this.pageIndex = 0;
									}
								}
							}
						} else {
							// previous entry / previous page
							if (!this.paging && !this.textMode && !this.helpMode) {
								this.selectedIndex--;
								if (this.selectedIndex < 0) {
									this.selectedIndex = this.itemCount - 1;
								}
								this.selectedIndex %= this.itemCount;
							}
							if (this.paging) {
								this.pageIndex--;
								if (this.pageIndex < 0) {
									this.pageIndex = this.pageCount - 1;
								}
							}
						}
					} else {
						// previous entry / option / page
						if (!this.paging && !this.textMode && !this.helpMode) {
							this.selectedIndex--;
							if (this.selectedIndex < 0) {
								this.selectedIndex = this.itemCount - 1;
							}
							this.selectedIndex %= this.itemCount;
						}
						if (this.helpMode) {
							this.subIndex--;
							if (this.subIndex < 0) {
								this.subIndex = this.subCount - 1;
							}
							this.subIndex %= this.subCount;
						}
						if (this.paging) {
							this.pageIndex--;
							if (this.pageIndex < 0) {
								this.pageIndex = this.pageCount - 1;
							}
						}
					}
				} else {
					// next entry / option / page
					if (!this.paging && !this.textMode && !this.helpMode) {
						this.selectedIndex++;
						this.selectedIndex %= this.itemCount;
					}
					if (this.helpMode) {
						this.subIndex++;
						this.subIndex %= this.subCount;
					}
					if (this.paging) {
						this.pageIndex++;
						if (this.pageIndex > this.pageCount - 1) {
							this.pageIndex = 0;
						}
					}
				}
			} else {
				// activate the selected entry
				if (this.paging || this.textMode || this.helpMode) {
					// On a page, activation does something only in help mode: it flips
					// syncPending, stops sound when it becomes clear, and otherwise plays track 0
					// for list menus or 1 + retryRound elsewhere.
					if (this.helpMode) {
						GameFlow.syncPending = !GameFlow.syncPending;
						if (!GameFlow.syncPending) {
							SoundPlayer.stopSound();
							return true;
						}
						if (this.isListMenu()) {
							SoundPlayer.playSound(0, -1);
							return true;
						}
						SoundPlayer.playSound(1 + GameFlow.retryRound, -1);
					}
					return true;
				}
				// A disabled entry on menu 13 closes the menu and shows hint 630; on other menus a
				// disabled entry just swallows the key.
				if (this.menuId == 13 && !this.items[this.selectedIndex].numericLabel) {
					this.resetMenu();
					this.refreshMenu();
					GameStage.showHint(3, 630, 1000);
					return true;
				}
				if (!this.items[this.selectedIndex].numericLabel) {
					return true;
				}
				switch (this.menuId) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 48:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
					// The entry's minValue becomes the type of a new scheduled event, handled
					// later by the cases below, for example 306 or 307.
					this.pendingMsg = this.items[this.selectedIndex].minValue;
					new StringBuffer().append("putmsg: ").append(this.pendingMsg);
					Actor.schedule(Actor.obtain(this.pendingMsg, null));
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					// When these purchase and unlock checks pass, the debug flag is toggled and
					// the menu closed; otherwise the selected entry opens submenu 20 +
					// selectedIndex.
					if (PaymentForm.isPurchased(1) && !Options.isSet(1)
							&& (PlayerActor.isUnlocked(8) || PlayerActor.isUnlocked(9))) {
						GameFlow.debugEnabled = !GameFlow.debugEnabled;
						if (GameFlow.debugEnabled) {
							GameFlow.openBrowser(1);
						}
						GameFlow.openBrowser(1);
						this.resetMenu();
						return true;
					}
					this.showMenuById(20 + this.selectedIndex);
					break;
				case 20:
				case 21:
				case 22:
				case 23:
					// The door is stored until menu 48 is confirmed (event 306, menu 48), which
					// opens it and clears the field.
					this.activeScreen = (DoorActor) DoorActor.createDoorById(this.items[this.selectedIndex].maxValue);
					this.refreshMenu();
					MenuScreen.switchMenu(48);
					break;
				}
			}
			return true;
		case 200:
			if (GameFlow.loadRequested) {
				return true;
			}
			// On the first run saved records and tasks are wiped and control falls out of the
			// switch into the new-game block; otherwise the player is sent to menu 7 instead.
			if (GameFlow.firstRun) {
				ScriptPlayer.deleteRecords();
				PlayerActor.needsReload = true;
				GameFlow.refreshStatusBar = true;
				TaskManager.resetTasks();
			} else {
				PlayerActor.freshStart = true;
				PlayerActor.needsReload = true;
				Actor.unregister(this);
				switchMenu(7);
				// Must follow switchMenu, because showMenu resets the selection to 0.
				this.selectedIndex = 1;
				return true;
			}
			break;
		case 202:
			this.helpMode = true;
			return true;
		case 203:
			this.paging = true;
			return true;
		case 204:
			this.textMode = true;
			return true;
		case 205:
			Actor.unregister(this);
			MenuScreen.switchMenu(40);
			// Preselects entry 1 of menu 40, after switchMenu has set it to 0.
			this.selectedIndex = 1;
			return true;
		case 206:
			MenuScreen.switchMenu(45);
			return true;
		case 207:
			// Leaving from menu 42 closes the shop before door 15 opens and the menu is closed
			// with no history.
			if (this.menuId == 42) {
				GameFlow.player.closeShop();
			}
			DoorActor door = (DoorActor) DoorActor.createDoorById(15);
			door.openDoor();
			this.resetMenu();
			this.refreshMenu();
			GameFlow.resetRetry();
			return true;
		case 208:
			break;
		case 209:
			this.refreshMenu();
			// Menu 43 opens only when the player holds item 69; otherwise hint 889 is shown.
			if (PlayerActor.hasItem(69)) {
				switchMenu(43);
			} else {
				GameStage.showHint(3, 889, 1000);
			}
			return true;
		case 210:
			this.refreshMenu();
			switchMenu(44);
			return true;
		case 211:
			if (PaymentForm.isPurchased(3)) {
				GameFlow.openBrowser(3);
			}
			this.refreshMenu();
			GameFlow.setSoftKeys(25, 24, true);
			return true;
		case 212:
			if (!GameFlow.loadRequested) {
				Browser.open(null, null, 1, JYWrapper.instance.getValue("", "URL"));
			}
			return true;
		case 300:
			int msgBoxTargetId = p.getSelectedIndex();
			// The mark is read before useItem so the panel is rebuilt from list 3 only when the
			// item was unmarked beforehand.
			boolean state = PlayerActor.isMarked(msgBoxTargetId);
			GameFlow.player.useItem(msgBoxTargetId);
			if (!state) {
				GameFlow.stage.currentPanel().setItems(GameFlow.stage.currentPanel().getPanelItems(3));
				GameFlow.stage.currentPanel().buildItemGrid();
				GameFlow.stage.currentPanel().buildDescription();
				GameFlow.stage.currentPanel().initScroll();
			}
			this.refreshMenu();
			return true;
		case 301:
			this.refreshMenu();
			// Count mode is switched on before menu 54 is built, since showMenu reads deposit and
			// withdraw mode to size the quantity list.
			GameFlow.player.setCountMode(true);
			MenuScreen.switchMenu(54);
			return true;
		case 302:
			int[] item = p.getCurrentItem();
			if (!p.isPackPanel()) {
				switch (p.getDefaultIndex()) {
				case 0:
					GameFlow.player.dropItem(item[0]);
					break;
				case 1:
					GameFlow.player.dropItem(item[0]);
					break;
				case 2:
					GameFlow.player.dropItem(item[0]);
					break;
				}
			} else {
				GameFlow.player.dropItem(item[0]);
			}
			// After a drop the panel is refilled from list 3 and its grid and description rebuilt
			// so the view matches the player's items.
			GameFlow.stage.currentPanel().setItems(GameFlow.stage.currentPanel().getPanelItems(3));
			GameFlow.stage.currentPanel().buildItemGrid();
			GameFlow.stage.currentPanel().buildDescription();
			this.refreshMenu();
			return true;
		case 304:
			// The selected entry is read after the reset, which clears the ids and layer but
			// leaves the items array in place.
			this.refreshMenu();
			this.resetMenu();
			int msgBoxType = GameFlow.player.shopType;
			MenuItem mi = this.items[this.selectedIndex];
			// An entry with a maxValue other than -1 opens the panel as type 5 in compact layout,
			// which is switched off again right after.
			if (mi.maxValue != -1) {
				msgBoxType = 5;
				PanelView.setCompactLayout(true);
			}
			PanelView.showPanel(PanelView.SUB_STATUS_IDS, 6, msgBoxType);
			PanelView.setCompactLayout(false);
			return true;
		case 305:
			this.refreshMenu();
			GameFlow.player.setShopOpen(true);
			PanelView.showPanel(PanelView.SUB_ITEM_IDS, 3, 0);
			GameFlow.stage.currentPanel().resetSelection();
			return true;
		case 306:
			// Cleared only by case 54, which already calls refreshMenu at its start, so the
			// closing refresh below is not repeated.
			boolean needRefresh = true;
			switch (this.menuId) {
			case 4:
				try {
					GameFlow.exitGame();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.refreshMenu();
				break;
			case 7:
				ScriptPlayer.deleteRecords();
				PlayerActor.needsReload = true;
				GameFlow.setAutoSave(true);
				PlayerActor.freshStart = true;
				TaskManager.stateLoaded = true;
				GameFlow.resetRetry();
				this.resetMenu();
				// Starts a new game like the block at the end of test, but also deletes records,
				// resets player state and drops HUD messages.
				GameFlow.transitionMode = 3;
				GameFlow.transitionTarget = 5;
				GameFlow.setNextState(4);
				GameFlow.refreshStatusBar = true;
				PlayerActor.resetState();
				Hud.messages = null;
				break;
			case 34:
				int[] item1 = GameFlow.stage.currentPanel().getCurrentItem();
				int qty = this.savedValue;
				this.savedValue = 0;
				int msgId;
				// Sells savedValue units; success gives hint 797 and failure 798, and a set silent
				// flag suppresses that hint once before being cleared.
				if (GameFlow.player.sellItem(item1[0], qty, item1[5])) {
					msgId = 797;
					// For shop type 6 the game is saved, the texts are shown in the spare dialog,
					// and the case ends early; the shared refreshMenu after the switch still runs.
					if (GameFlow.player.shopType == 6) {
						String combined = new StringBuffer().append(ResourceLoader.getText(797)).append("\n\\6")
								.append(ResourceLoader.getText(808)).toString();
						ScriptPlayer.saveGame();
						GameStage.showHint(3, 797, 1000);
						DialogScreen.spareScreen.showText(combined, 3);
						GameFlow.stage.currentPanel().buildItemGrid();
						GameFlow.stage.currentPanel().buildDescription();
						break;
					}
				} else {
					msgId = 798;
				}
				if (!GameFlow.player.silent) {
					GameStage.showHint(3, msgId, 1000);
				}
				GameFlow.player.silent = false;
				this.refreshMenu();
				ScriptPlayer.saveGame();
				GameStage.showHint(3, 808, 1000);
				break;
			case 35:
				int value = this.savedValue;
				this.savedValue = 0;
				if (GameFlow.stage.currentPanel().isItemPanel()) {
					GameFlow.player.deposit(p.getSelectedIndex(), value);
					GameFlow.stage.currentPanel().setItems(GameFlow.stage.currentPanel().getPanelItems(3));
					GameFlow.stage.currentPanel().buildItemGrid();
					GameFlow.stage.currentPanel().buildDescription();
					ScriptPlayer.saveGame();
					GameStage.showHint(3, 808, 1000);
				}
				break;
			case 37:
				int[] recipe = GameFlow.stage.currentPanel().getCurrentItem();
				if (GameFlow.stage.currentPanel().isRecipePanel()) {
					// Fields 0, 5 and 8 to 16 of the current panel row are passed straight through
					// as the craft arguments.
					GameFlow.player.craft(recipe[0], recipe[8], recipe[9], recipe[10], recipe[11], recipe[12],
							recipe[13], recipe[14], recipe[15], recipe[5], recipe[16]);
					GameFlow.stage.currentPanel().buildItemGrid();
					GameFlow.stage.currentPanel().buildDescription();
					this.refreshMenu();
				}
				break;
			case 40:
				GameUtil.runState = -1;
				break;
			case 41:
				// The selected index is doubled before the call, so index 3 withdraws from slot 6,
				// always one unit.
				GameFlow.player.withdraw(p.getSelectedIndex() << 1, 1);
				GameFlow.stage.currentPanel().setItems(GameFlow.stage.currentPanel().getPanelItems(3));
				GameFlow.stage.currentPanel().buildItemGrid();
				GameFlow.stage.currentPanel().buildDescription();
				this.refreshMenu();
				ScriptPlayer.saveGame();
				GameStage.showHint(3, 808, 1000);
				break;
			case 43:
				if (GameFlow.player.canTravel()) {
					this.refreshMenu();
					GameFlow.player.travel(PlayerActor.targetX, PlayerActor.targetY);
				} else {
					GameStage.showHint(3, 801, 1000);
					this.refreshMenu();
					GameFlow.player.closeShop();
					DoorActor door2 = (DoorActor) DoorActor.createDoorById(15);
					door2.openDoor();
					this.setMenuId(-1);
					GameFlow.resetRetry();
				}
				break;
			case 45:
				GameFlow.resetRetry();
				this.resetMenu();
				GameFlow.transitionMode = 2;
				GameFlow.transitionTarget = 3;
				GameFlow.setNextState(4);
				GameFlow.player.begin();
				break;
			case 48:
				this.activeScreen.openDoor();
				this.activeScreen = null;
				this.setMenuId(-1);
				this.refreshMenu();
				break;
			case 54:
				this.refreshMenu();
				needRefresh = false;
				// The quantity is the chosen entry's maxValue, that is selectedIndex + 1; picking
				// the third entry sells, deposits or withdraws 3 units.
				int selection = this.items[this.selectedIndex].maxValue;
				this.savedValue = selection;
				int[] item2 = GameFlow.stage.currentPanel().getCurrentItem();
				int qty1 = this.savedValue;
				this.savedValue = 0;
				if (GameFlow.stage.currentPanel().isSpecialPanel()) {
					if (GameFlow.player.sellItem(item2[0], qty1, item2[5])) {
						if (GameFlow.player.shopType == 6) {
							String msg = new StringBuffer().append(ResourceLoader.getText(772)).append("\n\\6")
									.append(ResourceLoader.getText(808)).toString();
							ScriptPlayer.saveGame();
							GameStage.showHint(3, 772, 1000);
							DialogScreen.spareScreen.showText(msg, 3);
							GameFlow.stage.currentPanel().buildItemGrid();
							GameFlow.stage.currentPanel().buildDescription();
							break;
						}
						if (!GameFlow.player.silent) {
							GameStage.showHint(3, 772, 1000);
						}
						GameFlow.player.silent = false;
					}
				} else if (GameFlow.stage.currentPanel().isItemPanel()) {
					if (GameFlow.player.isDepositMode()) {
						GameFlow.player.deposit(p.getSelectedIndex() << 1, qty1);
						GameFlow.stage.currentPanel().setItems(GameFlow.stage.currentPanel().getPanelItems(3));
						GameFlow.stage.currentPanel().buildItemGrid();
						GameFlow.stage.currentPanel().buildDescription();
					} else if (GameFlow.player.isWithdrawMode()) {
						GameFlow.player.setCountMode(false);
						int equipId = p.getCurrentItem()[0];
						// Count mode is switched off before the check, and the withdrawal happens
						// only if canWithdraw accepts the item id.
						if (GameFlow.player.canWithdraw(equipId)) {
							GameFlow.player.withdraw(p.getSelectedIndex() << 1, qty1);
							GameFlow.stage.currentPanel().setItems(GameFlow.stage.currentPanel().getPanelItems(3));
							GameFlow.stage.currentPanel().buildItemGrid();
							GameFlow.stage.currentPanel().buildDescription();
						}
					}
				}
				break;
			case 55:
				GameFlow.syncPending = true;
				this.refreshMenu();
				GameFlow.transitionMode = 1;
				GameFlow.transitionTarget = 2;
				GameFlow.setNextState(4);
				break;
			case 56:
				MenuItem actionItem = this.items[this.selectedIndex];
				TaskManager.activateTask(actionItem.maxValue);
				GameFlow.stage.currentPanel().releaseImages();
				Actor.unregister(GameFlow.stage.currentPanel());
				break;
			}
			// Soft keys are set before the final refreshMenu, so they reflect menuId as each case
			// above left it.
			if (!this.isListMenu() && !this.isConfirmMenu()) {
				if (GameFlow.stage != null) {
					if (GameFlow.stage.currentPanel().isValidPanel()) {
						GameFlow.setSoftKeys(0, 1, true);
					} else {
						GameFlow.setSoftKeys(25, 24, true);
					}
				}
			} else {
				GameFlow.setSoftKeys(0, -1, true);
			}
			if (needRefresh) {
				this.refreshMenu();
			}
			return true;
		case 307:
			// Each menu gets its own exit: menu 40 changes game state, 37, 45, 48 and 4 close with
			// no history, 43 closes the shop and opens door 15, 55 clears syncPending and changes
			// state, and 7 returns to menu 0 with entry 1 selected.
			if (this.menuId == 40) {
				GameFlow.setNextState(3);
			} else if (this.menuId == 37) {
				this.resetMenu();
			} else {
				if (this.menuId == 43) {
					GameFlow.player.closeShop();
					this.refreshMenu();
					((DoorActor) DoorActor.createDoorById(15)).openDoor();
					this.setMenuId(-1);
					GameFlow.resetRetry();
					return true;
				}
				if (this.menuId == 55) {
					GameFlow.syncPending = false;
					GameFlow.transitionMode = 1;
					GameFlow.transitionTarget = 2;
					GameFlow.setNextState(4);
				} else if (this.menuId == 45 || this.menuId == 48 || this.menuId == 4) {
					GameFlow.resetRetry();
					this.resetMenu();
				} else if (this.menuId == 7) {
					Actor.unregister(this);
					MenuScreen.switchMenu(0);
					this.selectedIndex = 1;
				}
			}
			if (!this.isListMenu() && !this.isConfirmMenu()) {
				// Unlike event 306, an open menu also keeps soft keys 0 and 1.
				if (GameFlow.stage.currentPanel().isValidPanel() || this.menuId != -1) {
					GameFlow.setSoftKeys(0, 1, true);
				} else {
					GameFlow.setSoftKeys(25, 24, true);
				}
			} else {
				GameFlow.setSoftKeys(0, -1, true);
			}
			return true;
		case 310:
			this.refreshMenu();
			PanelView.setPanelSequence(PanelView.SUB_SKILL_IDS);
			// The skill panel sequence is set before the panel opens, and the panel is then
			// registered to receive events itself.
			p.openPanel(12);
			Actor.register(p);
			return true;
		case 401:
			this.refreshMenu();
			MenuScreen.switchMenu(33);
			return true;
		case 402:
			this.refreshMenu();
			PanelView.showPanel(PanelView.SUB_TASK_IDS, 10, -1);
			GameFlow.setSoftKeys(0, 1, true);
			return true;
		case 403:
			this.refreshMenu();
			PanelView.showPanel(PanelView.SUB_SKILL_IDS, 12, 0);
			GameFlow.setSoftKeys(0, 1, true);
			return true;
		default:
			return true;
		}
		// start a new game (events 200 and 208)
		if (!GameFlow.loadRequested) {
			// Skipped while a load is requested; it sets the same transition mode 3 and target 5
			// as confirming menu 7.
			GameFlow.setAutoSave(true);
			PlayerActor.freshStart = true;
			TaskManager.stateLoaded = true;
			GameFlow.resetRetry();
			this.resetMenu();
			GameFlow.transitionMode = 3;
			GameFlow.transitionTarget = 5;
			GameFlow.setNextState(4);
			Hud.reset();
		}
		return true;
	}
}
