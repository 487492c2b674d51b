/*
 * Draws and drives an in-game menu panel, one of a sequence of panels such as the player status
 * page, skills, the pack grid, equipment, shops, tasks and crafting recipes. Panel and style rows
 * are loaded once into static tables, and showPanel installs a sequence of panel ids, opens one
 * and registers the view for input. openPanel builds the panel's id list, expands each id into a
 * 17-field row of itemGrid through loadItemData, and composes infoText. paint and paintOverlay
 * redraw from that state every frame, and test turns key presses into selection moves, menu
 * switches or a reopen of a neighbouring panel. The current panel id is panelSequence[panelIndex],
 * so nothing is valid until a sequence is set, and releaseImages clears it again.
 */
import java.util.Hashtable;

public class PanelView implements EventListener {
	/**
	 * Shop key for panels 5 and 6, where 0 yields no items, and task id for panel 10, where a
	 * negative value lists every accepted task instead.
	 */
	private int targetId = 0;
	private int panelIndex = 0;
	/**
	 * Row in the item list, or slot number in the pack grid, which ranges over 0 to packRows*6-1
	 * and may point past itemIds.
	 */
	private int selectedIndex = 0;
	/**
	 * Page of the pack grid holding selectedIndex; paint recomputes it and drawScrollbar uses it
	 * to place the thumb.
	 */
	private int pageRow = 0;
	/**
	 * Tab cursor of panel 3 outside pack mode, clamped to 0..3 by the up and down keys.
	 */
	private int slotTab;
	private boolean backPending;
	/**
	 * True while the pack grid takes the selection; resetSelection sets it and the back key on
	 * panel 3 clears it.
	 */
	private boolean gridActive;
	private int slotScroll;
	private int listOffset;
	private int scrollPos = 0;
	/**
	 * One 17-int row per itemIds entry, filled by loadItemData; ids of 0 or less get a row of -1
	 * so action -1 skips their icon.
	 */
	private int[][] itemGrid;
	private int[] currentItem;
	/**
	 * Status values copied from PlayerActor when the main panel opens, so the page shows a
	 * snapshot rather than live values.
	 */
	private int[] playerStats;
	private int[] itemIds;
	private Record clonedRecord;
	private int mainIconId = -1;
	private int subIconId = -1;
	private String infoText = "";
	private Renderer selectCursor;
	private Renderer titleBar;
	private Renderer prevArrow;
	private Renderer nextArrow;
	private Renderer selectionFrame;
	private SpriteBank panelLayer;
	/**
	 * Style row chosen by the panel's data; index 1 is the sprite bank, 2 the background frame, 5
	 * and 6 the title bar, 8 the number of visible list rows.
	 */
	private int[] style;
	private ScrollText nameText;
	private ScrollText infoScroll;
	/**
	 * Scrollbar geometry set by initScroll: thumb and track heights in pixels, pixels per step and
	 * the number of steps.
	 */
	private int thumbHeight = 0;
	private int trackHeight = 0;
	private int scrollStep = 0;
	private int scrollSteps = 0;
	
	public static final int SUB_STATUS_IDS[];
	public static final int SUB_SKILL_IDS[];
	public static final int SUB_ITEM_IDS[];
	public static final int SUB_TASK_IDS[];
	/**
	 * Panel ids the left and right keys step through; panelIndex indexes it and releaseImages sets
	 * it to null.
	 */
	private static int[] panelSequence;
	private static Hashtable panelTable;
	private static Hashtable styleTable;
	/**
	 * Rows in the pack; 3 until getPanelItems refreshes it from PlayerActor for panel id 3.
	 */
	private static int packRows;
	private static boolean compactLayout;
	
	static {
		int[] mainMenuArray = new int[1];
		mainMenuArray[0] = 5;
		// openPanel maps ids to positions that match these arrays, for example 11 to
		// SUB_ITEM_IDS.length - 1 = 4 and 13 to 1 in SUB_SKILL_IDS.
		SUB_STATUS_IDS = new int[] { 6 };
		SUB_SKILL_IDS = new int[] { 12, 13, 14 };
		SUB_ITEM_IDS = new int[] { 1, 2, 3, 4, 11 };
		SUB_TASK_IDS = new int[] { 10 };
		packRows = 3;
		compactLayout = false;
	}
	
	public static void setPanelSequence(int[] sequence) {
		panelSequence = sequence;
	}
	
	public final int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	/**
	 * Rebuilds the whole view for one panel id; test calls it again to switch panels, so each step
	 * here must tolerate renderers left from an earlier panel.
	 */
	public final void openPanel(int panelId) {
		// Converts the id to its position in its group, for example 3 to 2, 11 to 4, 14 to 2; ids
		// 7 to 9 and unknown ids keep the old panelIndex.
		switch (panelId) {
			case 1:
			case 2:
			case 3:
			case 4:
				this.panelIndex = panelId - 1;
				break;
			case 5:
				this.panelIndex = panelId - 5;
				break;
			case 6:
				this.panelIndex = panelId - 6;
				break;
			case 7:
			case 8:
			case 9:
			default:
				break;
			case 10:
				this.panelIndex = panelId - 10;
				break;
			case 11:
				this.panelIndex = SUB_ITEM_IDS.length - 1;
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				this.panelIndex = panelId - 12;
		}
		
		// A reopen always starts at the first row and first tab, whatever the caller set before.
		this.selectedIndex = 0;
		this.slotTab = 0;
		this.slotScroll = 0;
		this.listOffset = 0;
		int[] panelData = getPanelData(panelId);
		// panelData[1] is the style key, so panels sharing that value share layout and sprites.
		this.style = (int[]) styleTable.get(new Integer(panelData[1]));
		// Each renderer is built only while null, so later panels reuse the one made with the
		// first style; clearState resets the cursor, title bar and layer, but not the arrows or
		// selection frame.
		if (this.selectCursor == null) {
			this.selectCursor = new Renderer();
		}
		
		if (isBuyPanel() && this.titleBar == null) {
			this.titleBar = new Renderer();
			this.titleBar.setLayer(ResourceLoader.getSprite(this.style[5]));
			this.titleBar.setAction(this.style[6], -1);
			this.titleBar.setPosition('>', 162);
		}
		
		if (this.panelLayer == null) {
			this.panelLayer = ResourceLoader.getSprite(this.style[1]);
		}
		
		if (this.prevArrow == null) {
			this.prevArrow = new Renderer();
			this.prevArrow.setLayer(ResourceLoader.getSprite(this.style[1]));
			this.prevArrow.setAction(1);
		}
		
		if (this.nextArrow == null) {
			this.nextArrow = new Renderer();
			this.nextArrow.setLayer(ResourceLoader.getSprite(this.style[1]));
			this.nextArrow.setAction(2);
		}
		
		if (this.selectionFrame == null) {
			this.selectionFrame = new Renderer();
			this.selectionFrame.setLayer(ResourceLoader.getSprite(this.style[1]));
			this.selectionFrame.setAction(3);
		}
		
		// The main panel draws only player values and has no item list, so itemIds and itemGrid
		// stay as they were.
		if (this.isMainPanel()) {
			this.playerStats = new int[13];
			this.playerStats[0] = PlayerActor.maxHp;
			this.playerStats[1] = PlayerActor.maxMp;
			this.playerStats[2] = PlayerActor.hp;
			this.playerStats[3] = PlayerActor.mp;
			this.playerStats[4] = PlayerActor.level;
			this.playerStats[5] = PlayerActor.exp;
			this.playerStats[6] = PlayerActor.nextExp;
			this.playerStats[7] = PlayerActor.attack;
			this.playerStats[8] = PlayerActor.defense;
			this.playerStats[9] = PlayerActor.agility;
			this.playerStats[10] = PlayerActor.critical;
			this.playerStats[11] = PlayerActor.dodge;
			this.playerStats[12] = PlayerActor.luck;
			this.addSprite(ResourceLoader.getSprite(this.style[5]));
		} else {
			// The panel id itself selects the case in getPanelItems.
			int[] items = this.getPanelItems(this.getCurrentPanelId());
			this.itemIds = items;
			// With no items currentItem becomes null, which later makes paint skip the info text
			// and buildDescription leave infoText empty.
			if (!this.hasNoItems()) {
				this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
				this.buildItemGrid();
				this.initScroll();
			} else {
				this.currentItem = null;
			}
		}
		
		// Icon ids are not reset here, so ids 7 to 9 keep the previous panel's icons; -1 means
		// none is drawn.
		switch (panelId) {
			case 1:
				this.mainIconId = 32;
				this.subIconId = 43;
				break;
			case 2:
				this.mainIconId = 33;
				this.subIconId = 44;
				break;
			case 3:
				this.mainIconId = 39;
				this.subIconId = 45;
				break;
			case 4:
				this.mainIconId = 38;
				this.subIconId = 46;
				break;
			case 5:
			case 6:
				this.mainIconId = 41;
				break;
			case 7:
			case 8:
			case 9:
			default:
				break;
			case 10:
				this.mainIconId = 40;
				break;
			case 11:
				this.mainIconId = 40;
				this.subIconId = 47;
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				this.mainIconId = 42;
		}
		
		this.buildDescription();
		// The pack panel shows no text until grid navigation builds it for a chosen slot.
		if (this.isPackPanel()) {
			this.infoText = "";
		}
		
	}
	
	/**
	 * Does nothing while a valid panel is showing, so a second call cannot replace an open panel.
	 */
	public static void showPanel(int[] sequence, int panelId, int target) {
		PanelView view = GameFlow.stage.currentPanel();
		if (!view.isValidPanel()) {
			// Sequence and target must be set before openPanel, which reads both through
			// getCurrentPanelId and getPanelItems.
			panelSequence = sequence;
			view.targetId = target;
			view.openPanel(panelId);
			Actor.register(view);
		}
	}
	
	/**
	 * null and an empty array count the same, which guards every index into itemIds.
	 */
	private boolean hasNoItems() {
		if (this.itemIds == null) {
			return true;
		} else {
			return this.itemIds.length == 0 ? true : false;
		}
	}
	
	/**
	 * Replaces the ids only; buildItemGrid must run afterwards or itemGrid keeps the old rows.
	 */
	public final void setItems(int[] record) {
		this.itemIds = record;
	}
	
	/**
	 * Fills itemGrid from itemIds, then points the cursor at sprite bank 5 and reloads the
	 * selected row.
	 */
	public final void buildItemGrid() {
		if (!this.hasNoItems()) {
			int len = this.itemIds.length;
			this.itemGrid = new int[len][17];
			
			int i;
			int j;
			for (i = 0; i < len; ++i) {
				for (j = 0; j < 17; ++j) {
					if (this.itemIds[i] > 0) {
						this.itemGrid[i][j] = this.loadItemData(this.itemIds[i])[j];
					} else {
						this.itemGrid[i][j] = -1;
					}
				}
			}
			
			this.addSprite(ResourceLoader.getSprite(5));
			// The list may have shrunk below the old selection, so currentItem becomes null rather
			// than indexing past the end.
			if (this.selectedIndex < this.itemIds.length) {
				this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
			} else {
				this.currentItem = null;
			}
		}
	}
	
	private static int getPanelCount() {
		return panelSequence == null ? 0 : panelSequence.length;
	}
	
	/**
	 * A negative id yields -1 without a table lookup, so isPackPanel and isBuyPanel are false when
	 * no panel is open.
	 */
	private static int getPanelKind(int panelId) {
		return panelId < 0 ? -1 : getPanelData(panelId)[1];
	}
	
	/**
	 * Advances renderer animations by the frame time, and runs the player's popup overlay on top,
	 * only while a panel is open.
	 */
	public final void paintOverlay() {
		if (this.isValidPanel()) {
			if (this.titleBar != null) {
				this.titleBar.update(GameUtil.frameTime);
			}
			
			if (this.selectionFrame != null) {
				this.selectionFrame.update(GameUtil.frameTime);
			}
			
			if (this.prevArrow != null) {
				this.prevArrow.update(GameUtil.frameTime);
			}
			
			if (this.nextArrow != null) {
				this.nextArrow.update(GameUtil.frameTime);
			}
			
			if (GameFlow.player.activePopup != null) {
				GameFlow.player.activePopup.paintOverlay();
			}
			
		}
	}
	
	/**
	 * Draws in order background, icons, page arrows, the panel body, scrollbar, money and the
	 * price line; later layers overlap earlier ones.
	 */
	public final void paint() {
		if (this.isValidPanel()) {
			int spriteId = this.style[1];
			SpriteBank background = ResourceLoader.getSprite(spriteId);
			background.drawFrame(GameUtil.graphics, this.style[2], 32, 42, 0, 0, 0);
			if (this.mainIconId >= 0) {
				this.panelLayer.drawFrame(GameUtil.graphics, this.mainIconId, 104, 57, 0, 0, 0);
			}
			
			if (this.subIconId >= 0 && this.isItemPanel()) {
				// Sub icons 43 to 47 sit 17 pixels apart, for example 45 gives x = 80 + 2 * 17 =
				// 114.
				int tabOffset = this.subIconId - 43;
				this.panelLayer.drawFrame(GameUtil.graphics, this.subIconId, 80 + tabOffset * 17, 81, 0, 0, 0);
			}
			
			int kind = getPanelKind(this.getCurrentPanelId());
			// Arrows are hidden for panel kind 1 and in sell mode; the previous arrow needs
			// panelIndex > 0, the next one a later entry in the sequence.
			if (kind != 1 && !GameFlow.player.isSellMode()) {
				if (this.panelIndex > 0 && this.prevArrow != null) {
					this.prevArrow.setAction(1);
					// The char literal is used as an int, so x is 47; likewise '>' in openPanel
					// gives 62.
					this.prevArrow.setPosition('/', 80);
					this.prevArrow.draw();
				}
				
				if (this.panelIndex < getPanelCount() - 1 && this.nextArrow != null) {
					this.nextArrow.setPosition(182, 80);
					this.nextArrow.draw();
				}
			}
			
			int x;
			int y;
			if (this.isMainPanel()) {
				x = 86;
				y = 148;
				this.drawNumber(x, y, this.playerStats[4], 0, true);
				x = 196;
				y = 107;
				int value = this.playerStats[2];
				int max = this.playerStats[0];
				// drawPriceLabel draws value/max right-aligned to x 196, so this shows hp over max
				// hp.
				this.drawPriceLabel(x, y, value, max, 1);
				x = 132;
				y = 113;
				value = this.playerStats[2];
				max = this.playerStats[0];
				int gauge = 89;
				this.drawGauge(x, y, value, max, gauge);
				x = 196;
				y = 124;
				value = this.playerStats[3];
				max = this.playerStats[1];
				this.drawPriceLabel(x, y, value, max, 2);
				x = 132;
				y = 130;
				value = this.playerStats[3];
				max = this.playerStats[1];
				gauge = 90;
				this.drawGauge(x, y, value, max, gauge);
				x = 196;
				y = 141;
				value = this.playerStats[5];
				max = this.playerStats[6];
				this.drawPriceLabel(x, y, value, max, 0);
				x = 132;
				y = 147;
				// The experience gauge measures progress inside the current level: with levelExp
				// 100, exp 150 and nextExp 300 it fills 50/200, a quarter.
				value = this.playerStats[5] - PlayerActor.levelExp;
				max = this.playerStats[6] - PlayerActor.levelExp;
				gauge = 91;
				this.drawGauge(x, y, value, max, gauge);
				x = 117;
				y = 171;
				value = this.playerStats[7];
				this.drawNumber(x, y, value, 0, true);
				x = 117;
				y = 194;
				value = this.playerStats[8];
				this.drawNumber(x, y, value, 0, true);
				x = 117;
				y = 217;
				value = this.playerStats[9];
				this.drawNumber(x, y, value, 0, true);
				x = 197;
				y = 171;
				value = this.playerStats[10];
				this.drawNumber(x, y, value, 0, true);
				x = 197;
				y = 194;
				value = this.playerStats[11];
				this.drawNumber(x, y, value, 0, true);
				x = 197;
				y = 217;
				value = this.playerStats[12];
				this.drawNumber(x, y, value, 0, true);
			} else {
				if (this.isSlotPanel()) {
					if (this.isPackPanel()) {
						// the pack grid shows 3 rows of 6 slots per page
						this.pageRow = this.selectedIndex / 18;
						// For selectedIndex 25 the page is 1 and its first slot 18; with packRows
						// 5 that page shows 5 - 3 = 2 rows, and a count of 0 or less draws none.
						int firstSlot = this.pageRow * 18;
						int rows = packRows - this.pageRow * 3;
						if (rows > 3) {
							rows = 3;
						}
						
						for (int row = 0; row < rows; ++row) {
							for (int col = 0; col < 6; ++col) {
								int slotY = 106 + row * 25;
								int slotX = 42 + col * 25;
								this.panelLayer.drawFrame(GameUtil.graphics, 18, slotX, slotY, 0, 0, 0);
								// Slots past itemGrid still draw an empty frame, but no icon or
								// count.
								if (!this.hasNoItems() && firstSlot + col + row * 6 < this.itemGrid.length) {
									int action = this.itemGrid[firstSlot + col + row * 6][2];
									if (action != -1) {
										this.setCursorAction(action, -1);
										this.selectCursor.setPosition(45 + col * 25, 109 + row * 25);
										this.selectCursor.draw();
									}
									
									this.drawNumber(63 + col * 25, 108 + row * 25, GameFlow.player.getPackCount(firstSlot + col + row * 6), 3, true);
								}
							}
						}
						
						if (this.gridActive && this.selectionFrame != null) {
							// The frame is placed within the page: slot 25 gives column 1 and row
							// 4 % 3 = 1.
							this.selectionFrame.setPosition(42 + this.selectedIndex % 6 * 25, 106 + this.selectedIndex / 6 % 3 * 25);
							this.selectionFrame.draw();
						}
					} else {
						// Only three tabs fit, so from slotTab 2 on the frames shift: slotTab 3
						// shows frames 35 to 37 with the highlight on the bottom row at y 151.
						if (this.slotTab > 2) {
							this.panelLayer.drawFrame(GameUtil.graphics, 22, 38, 151, 0, 0, 0);
						} else {
							this.panelLayer.drawFrame(GameUtil.graphics, 22, 38, 101 + 25 * this.slotTab, 0, 0, 0);
						}
						
						for (int tab = 0; tab < 3; ++tab) {
							int tabFrame = tab;
							if (this.slotTab >= 2) {
								tabFrame = this.slotTab - 2 + tab;
							}
							
							this.panelLayer.drawFrame(GameUtil.graphics, 34 + tabFrame, 42, 109 + tab * 25, 0, 0, 0);
						}
						
						this.drawItemList(74, 107);
					}
				} else if (this.isCraftPanel()) {
					this.drawItemList(44, 107);
				} else if (!this.isDetailPanel()) {
					x = 44;
					if (this.getCurrentPanelId() != 2 && !this.isSummaryPanel()) {
						y = 85;
					} else {
						y = 107;
					}
					
					this.drawItemList(x, y);
				} else if (this.isBuyPanel()) {
					this.drawItemList(102, 107);
				} else {
					this.drawItemList(74, 107);
				}
				
				if (this.getCurrentPanelId() != 1 && this.currentItem != null) {
					// The scroller is built once; its text is set again only when infoText has
					// changed.
					if (this.infoScroll == null) {
						this.infoScroll = ScrollText.create(this.infoText, 41, 185, 162, 50, 1, 1, 20);
						ScrollText.setColorIndex(15);
					} else if (!this.infoScroll.getText().equals(this.infoText)) {
						this.infoScroll.setText(this.infoText);
					}
					
					this.infoScroll.update();
					ScrollText.setColorIndex(15);
					this.infoScroll.paint();
				}
			}
			
			if (this.isSpecialPanel()) {
				this.drawScrollbar(192, 97);
			} else {
				this.drawScrollbar(192, 107);
			}
			
			x = 196;
			y = 244;
			this.drawNumber(x, y, PlayerActor.money, 0, true);
			// The price line is shown only for shop, craft and panel 3 views, and stops early when
			// the selection is past the grid or the item is already bought, where a fixed label
			// replaces the price.
			if (this.isSpecialPanel() || this.isCraftPanel() || this.isSlotPanel()) {
				int index = this.selectedIndex;
				int priceY = 246;
				if (this.itemGrid != null) {
					if (index >= this.itemGrid.length) {
						return;
					}
					
					if (GameFlow.player.isPurchased(this.getItemValue(index, 0))) {
						ScrollText.drawTextWithFont(GameUtil.graphics, "\u5df2\u8d2d\u4e70", 8, 52, 241, 20);
						return;
					}
					
					if (this.isSlotPanel()) {
						if (PlayerActor.inventory[0] > 0) {
							int price = this.getItemValue(index, 5);
							if (price > 0) {
								ScrollText.drawTextWithFont(GameUtil.graphics, "\u4ef7\u683c\uff1a", 0, 42, 240, 20);
								GameUtil.graphics.getFont().stringWidth("\u4ef7\u683c\uff1a");
								this.drawNumber(77, priceY, price, 0, false);
							}
						}
					} else {
						int price = this.getItemValue(index, 5);
						if (price > 0) {
							ScrollText.drawTextWithFont(GameUtil.graphics, "\u4ef7\u683c\uff1a", 0, 42, 240, 20);
							GameUtil.graphics.getFont().stringWidth("\u4ef7\u683c\uff1a");
							this.drawNumber(77, priceY, price, 0, false);
						}
					}
					
				}
			}
		}
	}
	
	/**
	 * Rebuilds infoText from currentItem; every navigation that changes currentItem must call it,
	 * or the text shows the previous entry.
	 */
	public final void buildDescription() {
		this.infoText = "";
		if (this.currentItem != null) {
			// The pack prefixes the item name and a separator to the description.
			if (this.isPackPanel()) {
				this.infoText = ResourceLoader.getText(this.currentItem[3]);
				this.infoText += "\uff1a";
			}
			
			this.infoText += ResourceLoader.getText(this.currentItem[4]);
			if (this.isCraftPanel()) {
				int resultId = this.currentItem[0];
				int material1 = this.currentItem[8];
				int amount1 = this.currentItem[9];
				int material2 = this.currentItem[10];
				int amount2 = this.currentItem[11];
				int material3 = this.currentItem[12];
				int amount3 = this.currentItem[13];
				int material4 = this.currentItem[14];
				int amount4 = this.currentItem[15];
				int successRate = this.currentItem[16];
				String name1 = null;
				String name2 = null;
				String name3 = null;
				String name4 = null;
				StringBuffer buffer;
				(buffer = new StringBuffer()).append("\u9700\u8981\uff1a");
				// Each material with an id and amount above 0 is listed with the held count and
				// the needed amount; the backslash-digit markers are embedded in the string for
				// the text renderer.
				if (material1 > 0 && amount1 > 0) {
					name1 = ResourceLoader.getText(ItemActor.getItemField(material1, 19));
					buffer.append(name1);
					buffer.append("\uff1a\\6" + PlayerActor.getItemCount(material1) + "\\0/\\1" + amount1);
				}
				
				if (material2 > 0 && amount2 > 0) {
					buffer.append("\\0+");
					name2 = ResourceLoader.getText(ItemActor.getItemField(material2, 19));
					buffer.append(name2);
					buffer.append("\uff1a\\6" + PlayerActor.getItemCount(material2) + "\\0/\\1" + amount2);
				}
				
				if (material3 > 0 && amount3 > 0) {
					buffer.append("\\0+");
					name3 = ResourceLoader.getText(ItemActor.getItemField(material3, 19));
					buffer.append(name3);
					buffer.append("\uff1a\\6" + PlayerActor.getItemCount(material3) + "\\0/\\1" + amount3);
				}
				
				if (material4 > 0 && amount4 > 0) {
					buffer.append("\\0+");
					name4 = ResourceLoader.getText(ItemActor.getItemField(material4, 19));
					buffer.append(name4);
					buffer.append("\uff1a\\6" + PlayerActor.getItemCount(material4) + "\\0/\\1" + amount4);
				}
				
				// After the materials come the success rate, a new line, the result name and the
				// plain description.
				buffer.append("\\0,\u6210\u529f\u51e0\u7387\uff1a\\1" + successRate + "%");
				String resultName = ResourceLoader.getText(ItemActor.getItemField(resultId, 19));
				buffer.append("\n");
				buffer.append(resultName + "\uff1a" + "\\2");
				buffer.append(this.infoText);
				this.infoText = buffer.toString();
			}
			
			if (this.isSummaryPanel()) {
				int taskId = this.currentItem[0];
				int[] taskData = TaskManager.getTaskData(taskId);
				int itemId = taskData[9];
				int itemNeeded = taskData[10];
				int enemyId = taskData[11];
				int killsNeeded = taskData[12];
				int levelTarget = taskData[15];
				int levelNeeded = taskData[16];
				StringBuffer buffer = new StringBuffer();
				int progress;
				// Each requirement adds a progress pair: item count, kills from taskData[25], and
				// fight count for levelTarget unless it is 99.
				if (itemId >= 0 && itemNeeded > 0) {
					progress = PlayerActor.getItemCount(itemId);
					buffer.append("\u7269\u54c1\uff1a" + progress + "/" + itemNeeded);
				}
				
				if (enemyId >= 0 && killsNeeded > 0) {
					progress = taskData[25];
					buffer.append("\u6740\u654c\uff1a" + progress + "/" + killsNeeded);
				}
				
				if (levelTarget > 0 && levelNeeded > 0 && levelTarget != 99) {
					progress = PlayerActor.getFightCount(levelTarget);
					buffer.append("\u7b49\u7ea7\uff1a" + progress + "/" + levelNeeded);
				}
				
				// The line break is added only when at least one progress pair was written, so a
				// plain task shows just its description.
				if (itemId >= 0 && itemNeeded > 0 || enemyId >= 0 && killsNeeded > 0 || levelTarget > 0 && levelNeeded > 0 && levelTarget != 99) {
					buffer.append("\n");
				}
				
				buffer.append(this.infoText);
				this.infoText = buffer.toString();
			}
			
		}
	}
	
	/**
	 * Draws up to style[8] rows of names, icons and highlights; drawCursor uses the same window
	 * rule so the highlight stays on the selected row.
	 */
	private void drawItemList(int x, int y) {
		if (!this.hasNoItems()) {
			int count = this.itemIds.length;
			int visible = count;
			int overflow = count - this.style[8];
			if (overflow > 0) {
				visible = this.style[8];
			}
			
			for (int row = 0; row < visible; ++row) {
				int index = row;
				// When the selection passes the last visible row the window slides so it stays at
				// the bottom: with style[8] 4 and selectedIndex 6, rows show entries 3 to 6.
				if (this.selectedIndex > visible - 1) {
					index = this.selectedIndex - (visible - 1) + row;
				}
				
				this.panelLayer.drawFrame(GameUtil.graphics, 18, x - 3, y - 3 + row * 25, 0, 0, 0);
				byte barWidth = 125;
				if (this.isSlotPanel() || this.isDetailPanel()) {
					barWidth = 80;
				}
				
				GameUtil.graphics.setColor(7368816);
				GameUtil.graphics.fillRect(x - 3 + 22, y - 3 + row * 25, barWidth, 22);
				// An icon action of -1 means no cursor sprite; the buy panel then draws frame
				// index + 98 instead.
				int action = this.itemGrid[index][2];
				if (action != -1) {
					this.setCursorAction(action, -1);
					this.selectCursor.setPosition(x - 1, y + row * 25 - 1);
					this.selectCursor.draw();
				} else if (this.isBuyPanel()) {
					this.panelLayer.drawFrame(GameUtil.graphics, index + 98, x, y + row * 25, 0, 0, 0);
				}
				
				// The selected row is highlighted at fixed anchors by panel type; panel 3 gets no
				// highlight here.
				if (this.selectedIndex == index) {
					if (!this.isSlotPanel() && !this.isDetailPanel()) {
						if (!this.isSpecialPanel() && this.getCurrentPanelId() != 10) {
							this.drawCursor(63, 104);
						} else {
							this.drawCursor(63, 82);
						}
					} else if (!this.isSlotPanel()) {
						if (this.isBuyPanel()) {
							this.drawCursor(121, 104);
						} else {
							this.drawCursor(93, 104);
						}
					}
				}
				
				int textY = y - 3 + row * 25;
				int textX = x + 20;
				String name = ResourceLoader.getText(this.itemGrid[index][3]);
				if (name == null) {
					name = " ";
				}
				
				int textWidth = 120;
				
				byte color = 0;
				// Tasks with bit 4 on panel 10 get colour 14; the labelled break skips the bit 8
				// check, which gives colour 2.
				colorPicked: {
					if (this.isTaskPanel()) {
						textWidth = 125;
						int status = TaskManager.getStatus(this.itemGrid[index][0]);
						if (TaskManager.hasBit4(status) && this.getCurrentPanelId() == 10) {
							color = 14;
							break colorPicked;
						}
						
						if (TaskManager.hasBit8(status)) {
							color = 2;
						}
					}
				}
				
				// The selected name uses a reused scroller so long names can scroll; the others
				// are clipped to the column and the full screen clip is restored after each.
				if (this.currentItem != null) {
					if (index == this.selectedIndex) {
						if (this.nameText == null) {
							this.nameText = ScrollText.create(name, textX, textY, textWidth, 15, 3, 1, 20);
						} else if (!this.nameText.getText().equals(name)) {
							this.nameText.setText(name);
							this.nameText.configure(textX, textY, textWidth, 15, 3, 1, 20);
						}
						
						this.nameText.setPosition(textX, textY + 4);
						this.nameText.update();
						ScrollText.setColorIndex(color);
						this.nameText.paint();
					} else {
						ScrollText.setColorIndex(color);
						GameUtil.graphics.setClip(textX, textY, textWidth, 17);
						ScrollText.drawTextCentered(GameUtil.graphics, name, textX, textY + 4, 20);
						GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
					}
				} else {
					GameUtil.graphics.setClip(textX, textY, textWidth, 15);
					ScrollText.setColorIndex(color);
					ScrollText.drawTextCentered(GameUtil.graphics, name, textX, textY, 20);
					GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				}
				
				if (this.isSlotPanel()) {
					textY = y + row * 25 + 2;
					textX = x + 20 + 65;
					ScrollText.setColorIndex(15);
					ScrollText.drawTextCentered(GameUtil.graphics, "x" + PlayerActor.getItemCount(this.itemGrid[index][0]), textX, textY, 20);
				}
				
				// These frames are drawn on every row pass of the loop, at fixed positions.
				if (this.isDetailPanel()) {
					if (this.isBuyPanel()) {
						if (this.titleBar != null) {
							this.titleBar.draw();
						}
					} else {
						this.panelLayer.drawFrame(GameUtil.graphics, 34, 42, 109, 0, 0, 0);
						this.panelLayer.drawFrame(GameUtil.graphics, 35, 42, 134, 0, 0, 0);
						this.panelLayer.drawFrame(GameUtil.graphics, 36, 42, 159, 0, 0, 0);
					}
				}
			}
			
			return;
		}
	}
	
	public final boolean isSpecialPanel() {
		return this.getCurrentPanelId() != 5 && this.getCurrentPanelId() != 6 ? false : true;
	}
	
	public final boolean isItemPanel() {
		if (this.getCurrentPanelId() > 0 && this.getCurrentPanelId() <= 4) {
			return true;
		} else {
			return this.getCurrentPanelId() == 11;
		}
	}
	
	public final boolean isGridPanelType() {
		return this.getCurrentPanelId() != 3 ? false : true;
	}
	
	public final boolean isRecipePanel() {
		return this.getCurrentPanelId() >= 12 && this.getCurrentPanelId() <= 15;
	}
	
	private boolean isTaskPanel() {
		return this.getCurrentPanelId() != 11 && this.getCurrentPanelId() != 10 ? false : true;
	}
	
	public final boolean isPackPanel() {
		return getPanelKind(this.getCurrentPanelId()) != 6 ? false : true;
	}
	
	/**
	 * Enters grid mode at slot 0 when items exist; test calls it on the first confirm of panel 3.
	 */
	public final void resetSelection() {
		this.selectedIndex = 0;
		if (!this.hasNoItems()) {
			this.gridActive = true;
		}
		
		if (!this.hasNoItems()) {
			this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
			this.initScroll();
			this.buildDescription();
		}
	}
	
	private boolean isBuyPanel() {
		return getPanelKind(this.getCurrentPanelId()) != 7 ? false : true;
	}
	
	private int getItemValue(int index, int field) {
		return this.itemGrid[index][field];
	}
	
	/**
	 * Needs panelLayer and, outside the pack, a non-null itemIds, which openPanel provides before
	 * calling it.
	 */
	public final void initScroll() {
		this.scrollPos = 0;
		this.thumbHeight = this.panelLayer.getFrameHeight(23);
		if (this.isPackPanel()) {
			// Steps equal pages minus one: packRows 5 gives 1, 6 gives 6/3 - 1 = 1, 7 gives 2.
			if (packRows > packRows / 3 * 3) {
				this.scrollSteps = packRows / 3;
			} else {
				this.scrollSteps = packRows / 3 - 1;
			}
			
		} else {
			this.scrollSteps = this.itemIds.length - 1;
		}
		
		this.trackHeight = this.panelLayer.getFrameHeight(24);
		// One item or one page leaves 0 steps, and scrollStep stays 0 to avoid dividing by zero.
		if (this.scrollSteps > 0) {
			this.scrollStep = this.trackHeight / this.scrollSteps;
		} else {
			this.scrollStep = 0;
		}
	}
	
	/**
	 * Panels 1 and 4 have no scrollbar.
	 */
	private void drawScrollbar(int x, int y) {
		if (this.getCurrentPanelId() != 1 && this.getCurrentPanelId() != 4) {
			if (this.isPackPanel()) {
				this.scrollPos = this.pageRow * this.scrollStep;
			} else {
				this.scrollPos = this.selectedIndex * this.scrollStep;
			}
			
			// The thumb is clamped to the track: track 100, thumb 20 and three items give step 50,
			// so index 2 asks for 100 and gets 80.
			if (this.scrollPos > this.trackHeight - this.thumbHeight) {
				this.scrollPos = this.trackHeight - this.thumbHeight;
			}
			
			this.panelLayer.drawFrame(GameUtil.graphics, 24, x, y, 0, 0, 0);
			this.panelLayer.drawFrame(GameUtil.graphics, 23, x - 1, y + this.scrollPos, 0, 0, 0);
			return;
		} else {
			return;
		}
	}
	
	private void drawCursor(int x, int y) {
		if (this.getCurrentPanelId() != 1 && !this.hasNoItems()) {
			byte width = 125;
			if (this.getCurrentPanelId() == 3 || this.getCurrentPanelId() == 4) {
				width = 80;
			}
			
			GameUtil.graphics.setColor(0);
			int offset;
			// The row offset is clamped to the last visible row, matching the sliding window in
			// drawItemList.
			if (this.selectedIndex > this.style[8] - 1) {
				offset = (this.style[8] - 1) * 25;
			} else {
				offset = this.selectedIndex * 25;
			}
			
			GameUtil.graphics.fillRect(x + 1, y + offset, width, 22);
			if (this.selectionFrame != null) {
				this.selectionFrame.setPosition(x - 21, y + 1 + offset);
				this.selectionFrame.draw();
			}
			
		} else {
			return;
		}
	}
	
	/**
	 * Draws num with one sprite frame per digit, baseIndex plus the digit, and a 1-pixel gap; mode
	 * picks one of four 10-frame digit sets. Returns the drawn width.
	 */
	private int drawNumber(int x, int y, int num, int mode, boolean flag) {
		String s = String.valueOf(num);
		int count = s.length();
		int sum = 0;
		int total = 0;
		int baseIndex = 0;
		switch (mode) {
			case 0:
				baseIndex = 48;
				break;
			case 1:
				baseIndex = 58;
				break;
			case 2:
				baseIndex = 68;
				break;
			case 3:
				baseIndex = 78;
				break;
		}
		
		if (count == 0) {
			return 0;
		} else {
			int i;
			// Right alignment measures the total first so the last digit ends at x: digits 9 and
			// 11 pixels wide give 22, so drawing starts at x - 22.
			if (flag) {
				// right-aligned: measure the whole number first
				for (i = 0; i < count; ++i) {
					int digitIndex = baseIndex + s.charAt(i) - '0';
					total += this.panelLayer.getFrameWidth(digitIndex) + 1;
				}
				
				for (i = 0; i < count; ++i) {
					int digitIndex = baseIndex + s.charAt(i) - '0';
					int digitX = x + sum - total;
					int digitY = y;
					this.panelLayer.drawFrame(GameUtil.graphics, digitIndex, digitX, digitY, 0, 0, 0);
					sum += this.panelLayer.getFrameWidth(digitIndex) + 1;
				}
			} else {
				for (i = 0; i < count; ++i) {
					int digitIndex = baseIndex + s.charAt(i) - '0';
					this.panelLayer.drawFrame(GameUtil.graphics, digitIndex, x + sum, y, 0, 0, 0);
					sum += this.panelLayer.getFrameWidth(digitIndex) + 1;
				}
			}
			
			return sum;
		}
	}
	
	/**
	 * Draws "value/limit" ending at x 196: the limit first, the slash frame 7 pixels left of it,
	 * then value ending left of the slash.
	 */
	private void drawPriceLabel(int xOffset, int y, int value, int itemType, int col) {
		int num = this.drawNumber(196, y, itemType, col, true);
		byte slashFrame = 88;
		int slashX = 196 - num - 7;
		this.panelLayer.drawFrame(GameUtil.graphics, slashFrame, slashX, y, 0, 0, 0);
		num += 7;
		this.drawNumber(196 - num, y, value, col, true);
	}
	
	private void drawGauge(int x, int y, int value, int max, int frame) {
		int drawY = y;
		int current = value;
		int limit = max;
		int width = this.panelLayer.getFrameWidth(frame);
		int height = this.panelLayer.getFrameHeight(frame);
		// A max of 0 or less is replaced by value, and if both are 0 or less the bar is drawn full
		// as 1/1, which avoids dividing by zero.
		if (max <= 0) {
			limit = value;
		}
		
		if (value == limit && value <= 0) {
			current = 1;
			limit = 1;
		}
		
		// The bar is revealed by clipping its width: value 30 of 120 on a 60-pixel frame shows 15
		// pixels.
		GameUtil.graphics.setClip(132, y, width * current / limit, height);
		this.panelLayer.drawFrame(GameUtil.graphics, frame, 132, drawY, 0, 0, 0);
		GameUtil.graphics.setClip(0, 0, 240, 320);
	}
	
	public final boolean isValidPanel() {
		return this.getCurrentPanelId() >= 0;
	}
	
	/**
	 * Drops per-panel data and the sequence, which makes isValidPanel false so showPanel can open
	 * a panel again; renderers are kept.
	 */
	public final void releaseImages() {
		this.panelIndex = 0;
		if (this.itemIds != null) {
			this.itemIds = null;
		}
		
		if (this.playerStats != null) {
			this.playerStats = null;
		}
		
		if (this.itemGrid != null) {
			this.itemGrid = null;
		}
		
		if (this.currentItem != null) {
			this.currentItem = null;
		}
		
		GameFlow.player.setShopMode(false);
		GameFlow.player.setSellMode(false);
		if (panelSequence != null) {
			panelSequence = null;
		}
		
	}
	
	/**
	 * Drops lazily built objects so the next openPanel rebuilds them with its own style.
	 */
	public final void clearState() {
		this.selectCursor = null;
		this.titleBar = null;
		this.panelLayer = null;
	}
	
	private boolean isMainPanel() {
		return this.getCurrentPanelId() == 1;
	}
	
	private boolean isSlotPanel() {
		return this.getCurrentPanelId() == 3;
	}
	
	private boolean isSummaryPanel() {
		return this.getCurrentPanelId() == 11;
	}
	
	private boolean isDetailPanel() {
		return this.getCurrentPanelId() == 4;
	}
	
	private boolean isCraftPanel() {
		return this.getCurrentPanelId() >= 12 && this.getCurrentPanelId() <= 15;
	}
	
	/**
	 * Handles input only for actors of type 0 and always returns true.
	 */
	public final boolean test(Actor actor) {
		switch (actor.getTypeId()) {
			case 0:
				// Key 19 is back: on panel 3 in grid mode it leaves the grid only, otherwise it
				// closes the view.
				if (GameUtil.isKeyPressed(19)) {
					if (this.isSlotPanel() && this.gridActive) {
						this.backPending = false;
						this.gridActive = false;
						this.infoText = "";
					} else {
						this.releaseImages();
						Actor.unregister(this);
						GameFlow.setSoftKeys(25, 24, true);
					}
				} else {
					int value;
					if (!GameUtil.isKeyPressed(3) && !GameUtil.isKeyPressed(10)) {
						if (!GameUtil.isKeyPressed(4) && !GameUtil.isKeyPressed(12)) {
							if (!GameUtil.isKeyPressed(1) && !GameUtil.isKeyPressed(8)) {
								if (!GameUtil.isKeyPressed(2) && !GameUtil.isKeyPressed(14)) {
									int taskValue;
									// Confirm acts by panel id: panel 3 enters the grid and then
									// opens a menu, shops open menu 54, tasks finish, start or
									// play a script, recipes open menu 37.
									if (GameUtil.isKeyPressed(5) || GameUtil.isKeyPressed(11) || GameUtil.isKeyPressed(18)) {
										value = this.getCurrentPanelId();
										switch (value) {
											case 3:
												StringBuffer indexLog;
												(indexLog = new StringBuffer()).append("m_itemIndex = ");
												indexLog.append(this.selectedIndex);
												if (!this.gridActive) {
													this.resetSelection();
												} else {
													if (this.selectedIndex < this.itemIds.length && this.currentItem != null) {
														if (GameFlow.player.isSellMode()) {
															MenuScreen.switchMenu(54);
														} else if (this.currentItem[0] > 0 && this.currentItem[0] < 100) {
															MenuScreen.switchMenu(30);
														} else {
															MenuScreen.switchMenu(31);
														}
														
														if (!this.hasNoItems()) {
															this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
														}
													}
													
												}
												break;
											case 5:
											case 6:
												MenuScreen.switchMenu(54);
												break;
											case 10:
												if (this.currentItem == null) {
													break;
												}
												int taskId = this.getItemValue(this.selectedIndex, 0);
												int status = TaskManager.getStatus(taskId);
												// A bit 8 task with no script in field 6 is finished
												// and the panel reopened; otherwise the script
												// plays. The view closes afterwards either way.
												if (TaskManager.hasBit8(status)) {
													if ((value = this.getItemValue(this.selectedIndex, 6)) <= 0) {
														TaskManager.finishTask(taskId);
														this.selectedIndex = this.selectedIndex - 1 < 0 ? 0 : this.selectedIndex - 1;
														this.openPanel(this.getCurrentPanelId());
													} else {
														this.releaseImages();
														GameFlow.setSoftKeys(25, 24, true);
														ScriptPlayer.playSequence(ScriptPlayer.findSequence(value));
													}
													
													this.releaseImages();
													Actor.unregister(this);
												} else {
													if (TaskManager.hasBit32(status)) {
														// A bit 32 task with a script in field 5 plays it
														// and closes; without one, task value 1 activates it
														// and closes, while other values open menu 56.
														if ((value = this.getItemValue(this.selectedIndex, 5)) <= 0) {
															if ((taskValue = TaskManager.getTaskValue(taskId, 2)) != 1) {
																if (!this.hasNoItems()) {
																	MenuScreen.switchMenu(56);
																	GameFlow.menu.applyValueToItems(306, taskId);
																}
															} else {
																TaskManager.activateTask(taskId);
																this.releaseImages();
																Actor.unregister(this);
															}
														} else {
															this.releaseImages();
															GameFlow.setSoftKeys(25, 24, true);
															ScriptPlayer.playSequence(ScriptPlayer.findSequence(value));
															this.releaseImages();
															Actor.unregister(this);
														}
													} else if (TaskManager.hasBit4(status)) {
														StringBuffer taskLog;
														(taskLog = new StringBuffer()).append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u047e\ufffd\ufffd\ufffd\ufffd\u0723\ufffd");
														taskLog.append(taskId);
													}
												}
												break;
											case 11:
												if (this.currentItem == null) {
													break;
												}
												int summaryTaskId;
												if (!TaskManager.hasBit16(TaskManager.getStatus(summaryTaskId = this.getItemValue(this.selectedIndex, 0)))) {
													GameFlow.player.showMessage("\u5f53\u524d\u4efb\u52a1\u6ca1\u6709\u5b8c\u6210", 0);
												}
												break;
											case 12:
											case 13:
											case 14:
											case 15:
												MenuScreen.switchMenu(37);
												int index = 1;
												GameFlow.menu.selectedIndex = index;
										}
									}
								} else if (!this.isMainPanel()) {

									if (this.isPackPanel()) {
										if (this.gridActive) {
											// Down moves one row and wraps to the same column of
											// the top row: with packRows 3, slot 13 becomes 13 -
											// 12 = 1.
											if (this.selectedIndex < 6 * (packRows - 1)) {
												this.selectedIndex += 6;
											} else {
												this.selectedIndex -= 6 * (packRows - 1);
											}
											
											if (!this.hasNoItems() && this.selectedIndex < this.itemIds.length) {
												this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
												this.buildDescription();
											} else {
												this.infoText = "";
											}
										}
									} else {
										if (this.isSlotPanel()) {
											// On panel 3 outside pack mode up and down move the
											// tab, clamped to 0..3, and leave selectedIndex alone.
											this.slotTab = this.slotTab + 1 > 3 ? 3 : this.slotTab + 1;
										} else if (!this.hasNoItems()) {
											this.selectedIndex = this.selectedIndex + 1 > this.itemIds.length - 1 ? this.itemIds.length - 1 : this.selectedIndex + 1;
											this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
										}
										
										this.buildDescription();
									}
								}
							} else if (!this.isMainPanel()) {
								if (this.isPackPanel()) {
									if (this.gridActive) {
										// Up wraps from the top row to the bottom row: slot 2
										// becomes 2 + 12 = 14 with packRows 3.
										if (this.selectedIndex - 6 < 0) {
											this.selectedIndex += 6 * (packRows - 1);
										} else {
											this.selectedIndex -= 6;
										}
										
										if (!this.hasNoItems() && this.selectedIndex < this.itemIds.length) {
											this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
											this.buildDescription();
										} else {
											this.infoText = "";
										}
									}
								} else {
									if (this.isSlotPanel()) {
										this.slotTab = this.slotTab - 1 < 0 ? 0 : this.slotTab - 1;
									} else {
										this.selectedIndex = this.selectedIndex - 1 < 0 ? 0 : this.selectedIndex - 1;
										if (!this.hasNoItems()) {
											this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
										}
									}
									
									this.buildDescription();
								}
							}
						} else if (this.isPackPanel()) {
							if (this.gridActive) {
								// Right steps one slot and wraps from the last slot, packRows*6-1,
								// back to 0.
								if (this.selectedIndex < packRows * 6 - 1) {
									++this.selectedIndex;
								} else {
									this.selectedIndex = 0;
								}
								
								if (!this.hasNoItems() && this.selectedIndex < this.itemIds.length) {
									this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
									this.buildDescription();
								} else {
									this.infoText = "";
								}
							} else if (!GameFlow.player.isSellMode()) {
								this.panelIndex = this.panelIndex + 1 > getPanelCount() - 1 ? getPanelCount() - 1 : this.panelIndex + 1;
								this.openPanel(this.getCurrentPanelId());
							}
						} else if (!GameFlow.player.isSellMode() && !this.isSpecialPanel()) {
							this.panelIndex = this.panelIndex + 1 > getPanelCount() - 1 ? getPanelCount() - 1 : this.panelIndex + 1;
							this.openPanel(this.getCurrentPanelId());
							StringBuffer panelLog;
							(panelLog = new StringBuffer()).append("cur index:");
							panelLog.append(this.panelIndex);
							panelLog.append(" panel id:");
							panelLog.append(this.getCurrentPanelId());
						}
					} else if (this.isPackPanel()) {
						if (this.gridActive) {
							if (this.selectedIndex != 0) {
								--this.selectedIndex;
							} else {
								// Left wraps from slot 0 to the last slot.
								this.selectedIndex = packRows * 6 - 1;
							}
							
							if (!this.hasNoItems() && this.selectedIndex < this.itemIds.length) {
								this.currentItem = this.loadItemData(this.itemIds[this.selectedIndex]);
								this.buildDescription();
							} else {
								this.infoText = "";
							}
						} else if (!GameFlow.player.isSellMode()) {
							this.panelIndex = this.panelIndex - 1 < 0 ? 0 : this.panelIndex - 1;
							this.openPanel(this.getCurrentPanelId());
						}
					} else if (!GameFlow.player.isSellMode() && !this.isSpecialPanel()) {
						this.panelIndex = this.panelIndex - 1 < 0 ? 0 : this.panelIndex - 1;
						this.openPanel(this.getCurrentPanelId());
						StringBuffer panelLog;
						(panelLog = new StringBuffer()).append("cur index:");
						panelLog.append(this.panelIndex);
						panelLog.append(" panel id:");
						panelLog.append(this.getCurrentPanelId());
					}
				}
				break;
			default:
				break;
		}
		
		return true;
	}
	
	private static int[] getPanelData(int panelId) {
		return (int[]) panelTable.get(new Integer(panelId));
	}
	
	public final int[] getCurrentItem() {
		return this.currentItem;
	}
	
	/**
	 * Requires panelIndex within panelSequence; openPanel and the clamped arrow keys keep it
	 * there.
	 */
	private int getCurrentPanelId() {
		return panelSequence == null ? -1 : panelSequence[this.panelIndex];
	}
	
	/**
	 * Reads PNLC as the row count, then rows PNL1 to PNLn of comma-separated ints keyed by their
	 * first value; it loads only once.
	 */
	static void loadPanels() {
		if (panelTable == null) {
			panelTable = new Hashtable();
			ResourceLoader2 loader = ResourceLoader2.getInstance();
			Hashtable table = loader.getTable("PANEL");
			int count = Integer.parseInt((String) table.get("PNLC"));
			
			for (int i = 0; i < count; ++i) {
				int[] values = ResourceLoader2.parseInts((String) table.get("PNL" + (i + 1)), 0, ",", 0);
				panelTable.put(new Integer(values[0]), values);
			}
			
			loader.release("PANEL");
		}
	}
	
	static void loadStyles() {
		if (styleTable == null) {
			styleTable = new Hashtable();
			ResourceLoader2 loader = ResourceLoader2.getInstance();
			Hashtable table = loader.getTable("STYLE");
			int count = Integer.parseInt((String) table.get("STLC"));
			
			for (int i = 0; i < count; ++i) {
				int[] values = ResourceLoader2.parseInts((String) table.get("STL" + (i + 1)), 0, ",", 0);
				styleTable.put(new Integer(values[0]), values);
			}
			
			loader.release("STYLE");
		}
	}
	
	/**
	 * Returns the ids to list for a panel id, or null for ids without a list.
	 */
	public final int[] getPanelItems(int panelKind) {
		int[] items = null;
		switch (panelKind) {
			case 1:
			case 7:
			case 8:
			case 9:
			default:
				break;
			case 2:
				int skillCount = GameFlow.player.getSkillCount();
				int[] skills = new int[skillCount];
				
				for (int i = 0; i < skillCount; ++i) {
					skills[i] = PlayerActor.getSkillId(i);
				}
				
				items = skills;
				break;
			case 3:
				// packRows is refreshed here, so pack navigation and initScroll use the current
				// pack size.
				packRows = PlayerActor.getPackRowCount();
				int[] packItems;
				// isPackPanel tests the open panel's kind, not the argument; inventory holds id
				// and count pairs, and ids missing from itemTable stay 0.
				if (this.isPackPanel()) {
					int slotCount = PlayerActor.inventoryCount;
					packItems = new int[slotCount];
					for (int i = 0; i < slotCount; ++i) {
						// inventory holds (id, count) pairs
						int slot = i << 1;
						if (ItemActor.itemTable.containsKey(new Integer(PlayerActor.inventory[slot]))) {
							packItems[i] = PlayerActor.inventory[slot];
						}
					}
				} else {
					packItems = collectMcItems(200);
				}
				items = packItems;
				break;
			case 4:
				int[] equipment;
				(equipment = new int[3])[0] = PlayerActor.getWeaponId(0);
				equipment[1] = PlayerActor.getArmorId(0);
				equipment[2] = PlayerActor.getAccessoryId(0);
				items = equipment;
				break;
			case 5:
			case 6:
				int[] shopItems;
				// targetId 0 means no shop, which leaves the list null.
				if (this.targetId == 0) {
					shopItems = null;
				} else {
					int shopId = this.targetId;
					shopItems = (int[]) ShopTable.shopTable.get(new Integer(shopId));
				}
				
				items = shopItems;
				break;
			case 10:
				if (this.targetId >= 0) {
					items = new int[] { this.targetId };
				} else {
					items = PlayerActor.getAcceptedTaskIds();
				}
				break;
			case 11:
				items = collectTaskItems();
				break;
			case 12:
				items = collectTransmuteItems(200);
				break;
			case 13:
				items = collectTransmuteItems(100);
				break;
			case 14:
				items = collectTransmuteItems(300);
				break;
			case 15:
				items = collectTransmuteItems(1);
		}
		
		return items;
	}
	
	/**
	 * Collects inventory ids in [category, category + 100) that exist in itemTable, for example
	 * 200 to 299, into an array sized by the pack count; unused entries stay 0.
	 */
	private static int[] collectMcItems(int category) {
		int size = 0;
		switch ( category) {
			case 1:
				size =  PlayerActor.packSizeCat1;
				break;
			case 100:
				size =  PlayerActor.packSizeCat100;
				break;
			case 200:
				size = PlayerActor.packSizeCat200;
				break;
			case 300:
				size =  PlayerActor.packSizeCat300;
		}
		
		StringBuffer sizeLog;
		(sizeLog = new StringBuffer()).append("mc pack size ========== ");
		sizeLog.append(size);
		int[] items = new int[size];
		int slotCount = PlayerActor.inventoryCount;
		byte added = 0;
		
		for (int i = 0; i < slotCount; ++i) {
			int itemId;
			if ((itemId = PlayerActor.inventory[i << 1]) >= category && itemId < category + 100 && ItemActor.itemTable.containsKey(new Integer(itemId))) {
				for (int j = 0; j < size; ++j) {
					if (items[j] == 0) {
						items[j] = itemId;
						StringBuffer addLog;
						(addLog = new StringBuffer()).append("mc pack add : ");
						addLog.append(itemId);
						break;
					}
					
					// Once the last entry is filled, the next matching item returns the array at
					// once.
					if (items[size - 1] > 0) {
						return items;
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Lists recipe ids 1 to the table size whose result id in field 1 lies in [category, category
	 * + 100), for example 1 to 100 for category 1; unfilled entries stay 0.
	 */
	private static int[] collectTransmuteItems(int category) {
		int size = 0;
		switch ( category) {
			case 1:
				size =  ItemActor.tier0Count;
				break;
			case 100:
				size = ItemActor.tier1Count;
				break;
			case 200:
				size =  ItemActor.tier2Count;
				break;
			case 300:
				size = ItemActor.tier3Count;
		}
		
		StringBuffer sizeLog;
		(sizeLog = new StringBuffer()).append("transmute size = ");
		sizeLog.append(size);
		int[] items = new int[size];
		byte added = 0;
		int tableSize = ItemActor.transmuteTable.size();
		
		for (int id = 1; id <= tableSize; ++id) {
			if (ItemActor.transmuteTable.containsKey(new Integer(id))) {
				int resultType;
				if ((resultType = ItemActor.getTransmuteField(id, 1)) - category >= 0 && resultType - category < 100) {
					for (int j = 0; j < size; ++j) {
						if (items[j] == 0) {
							items[j] = id;
							break;
						}
						
						if (items[size - 1] > 0) {
							return items;
						}
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Counts accepted tasks with bit 4 or bit 8 first, then fills an exact-size array in the same
	 * order; returns null with no accepted list.
	 */
	private static int[] collectTaskItems() {
		int[] taskIds;
		if ((taskIds = PlayerActor.getAcceptedTaskIds()) == null) {
			return null;
		} else {
			int unused = 0;
			int count = 0;
			
			int i;
			int target;
			for (i = 0; i < taskIds.length; ++i) {
				StringBuffer taskLog;
				(taskLog = new StringBuffer()).append("task[i]L:");
				taskLog.append(taskIds[i]);
				target = TaskManager.getStatus(taskIds[i]);
				if (TaskManager.hasBit4(target) || TaskManager.hasBit8(target)) {
					++count;
				}
			}
			
			int[] result = new int[count];
			i = 0;
			
			collect:
			for (target = 0; target < count; ++target) {
				while (true) {
					if (i >= taskIds.length) {
						break collect;
					}
					
					int status = TaskManager.getStatus(taskIds[i]);
					if (TaskManager.hasBit4(status) || TaskManager.hasBit8(status)) {
						result[target] = taskIds[i];
						++i;
						break;
					}
					
					++i;
				}
			}
			
			return result;
		}
	}
	
	public final int getDefaultIndex() {
		return 0;
	}
	
	public static void setCompactLayout(boolean value) {
		compactLayout = value;
	}
	
	/**
	 * Builds the 17-field row for an id: 0 id, 1 type, 2 icon action, 3 name text, 4 description
	 * text, 5 price or script, 6 script, 8 to 15 material and amount pairs, 16 success rate.
	 * Returns null for ids of 0 or less or an empty list.
	 */
	private int[] loadItemData(int reqLv) {
		if (reqLv <= 0) {
			return null;
		} else if (this.hasNoItems()) {
			return null;
		} else {
			if (ItemActor.itemTable == null) {
				ItemActor.loadItems();
			}
			
			int[] data = new int[17];
			this.clonedRecord = Record.obtain();
			if (this.getCurrentPanelId() == 2) {
				// Skill rows take fields 1 to 4 from record values 21 to 24, and field 5 repeats
				// value 24.
				int[] skillData = Creature.getSkillData(reqLv);
				this.clonedRecord.setValues(skillData);
				data[0] = reqLv;
				data[1] = this.clonedRecord.values[21];
				data[2] = this.clonedRecord.values[22];
				data[3] = this.clonedRecord.values[23];
				data[4] = this.clonedRecord.values[24];
				data[5] = this.clonedRecord.values[24];
			} else {
				int value;
				int[] source;
				if (this.isCraftPanel()) {
					source = ItemActor.getTransmuteData(reqLv);
					this.clonedRecord.setValues(source);
					value = this.clonedRecord.values[1];
					int[] itemData = ItemActor.getItemData( value);
					data[0] = value;
					data[1] = itemData[1];
					data[2] = itemData[2];
					data[3] = itemData[19];
					data[4] = itemData[20];
					data[8] = this.clonedRecord.values[2];
					data[9] = this.clonedRecord.values[3];
					data[10] = this.clonedRecord.values[4];
					data[11] = this.clonedRecord.values[5];
					data[12] = this.clonedRecord.values[6];
					data[13] = this.clonedRecord.values[7];
					data[14] = this.clonedRecord.values[8];
					data[15] = this.clonedRecord.values[9];
					data[16] = this.clonedRecord.values[12];
					// Prices are scaled by the player's rate in percent: 200 at rate 80 gives 200
					// * 80 / 100 = 160.
					data[5] = this.clonedRecord.values[10] * GameFlow.player.getPriceRate() / 100;
				} else if (this.isTaskPanel()) {
					data[0] = reqLv;
					// Task rows keep a fixed type 5, and fields 5 and 6 hold the task's script
					// values that confirm on panel 10 plays.
					data[1] = 5;
					source = TaskManager.getTaskData(reqLv);
					data[3] = source[0];
					data[4] = source[1];
					data[5] = source[8];
					data[6] = source[17];
				} else {
					source = ItemActor.getItemData(reqLv);
					this.clonedRecord.setValues(source);
					data[0] = reqLv;
					data[1] = this.clonedRecord.values[1];
					data[2] = this.clonedRecord.values[2];
					data[3] = this.clonedRecord.values[19];
					data[4] = this.clonedRecord.values[20];
					value = this.clonedRecord.values[17];
					// Sell mode prices an item from record value 16 instead of 17.
					if (GameFlow.player.isSellMode()) {
						value = this.clonedRecord.values[16];
					}
					
					if (compactLayout) {
						data[5] = value * GameFlow.player.getPriceRate() / 100;
					} else {
						data[5] = value * GameFlow.player.getPriceRate() / 100;
					}
					
				}
			}
			
			return data;
		}
	}
	
	/**
	 * Gives selectCursor a new sprite bank, creating it if needed; a null bank leaves the cursor
	 * unchanged.
	 */
	private void addSprite(SpriteBank layer) {
		if (layer != null) {
			if (this.selectCursor == null) {
				this.selectCursor = new Renderer();
			}
			
			this.selectCursor.setLayer(layer);
		}
	}
	
	private void setCursorAction(int action, int mode) {
		if (this.selectCursor != null) {
			this.selectCursor.setAction(action, -1, true);
		}
		
	}
}
