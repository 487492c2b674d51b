/*
 * Manages dropped items. A pool of 24 reusable actors feeds a doubly linked list of active items
 * headed at activeHead[0]. Static tables of item, transmute and box data are loaded from resource
 * sections. obtain takes an actor from the pool, or allocates one, fills it from the item table
 * and pushes it on the list head. checkPickups updates each item every frame and offers
 * overlapping ones to the player, and drawAll sorts the on-screen items and renders them. Items
 * leave the list by pickup, expiry or clearAll, and they return to the pool only while it has
 * room.
 */
import java.util.Hashtable;

class ItemActor extends Actor2 implements EventListener {

	/**
	 * Only indices below poolCount hold free actors, and obtain takes from the top.
	 */
	private static ItemActor[] pool = new ItemActor[24];
	private static int poolCount = 0;
	
	/**
	 * A one-element array so unlink can index the head by listIndex, which obtain always sets to
	 * 0.
	 */
	private static ItemActor[] activeHead = new ItemActor[1];
	
	/**
	 * Scratch array filled by drawAll. It holds 50 items, so further on-screen items are skipped
	 * that frame.
	 */
	private static ItemActor[] visibleBuffer = new ItemActor[50];
	
	//link pointers
	private ItemActor nextItem;		//next in linked list
	
	private ItemActor prevItem;		
	
	private boolean initialized = false;
	private boolean drawable = false;
	
	private SpriteBank icon;
	
	static Hashtable itemTable;
	
	static int[] itemIds;
	
	static Hashtable transmuteTable;

	private static Hashtable boxTable;
	
	static int tier2Count = 0;
	
	static int tier1Count = 0;
	
	static int tier3Count = 0;
	
	static int tier0Count = 0;
	
	private long spawnTime;			//time when the item was obtained
	
	private long currentTime;
	
	/**
	 * Set after a successful pickup. checkPickups then skips every overlapping item until
	 * resetPickupLock clears it.
	 */
	private static boolean pickupBlocked = false;
	
	private boolean touched = false;	//set while overlapping the player after a refused pickup
	
	public int itemType = 0;
	
	private static int visibleCount = 0;
	
	private Renderer overlay;
	
	private int iconOffsetX = 5;
	private int iconOffsetY = 1;

	/**
	 * Fills every slot, so the first 24 calls to obtain allocate nothing.
	 */
	public static void initPool(){
		for(int i = 0; i < pool.length; i++){
			pool[i] = new ItemActor();
		}
		poolCount = pool.length;
	}
	
	/**
	 * Attributes always go back to Record, but when the pool already holds 24 actors the actor
	 * itself is dropped rather than pooled.
	 */
	private static void recycle(ItemActor item){
		if(item == null){
			return;
		}
		
		Record.recycle(item.attributes);
		item.attributes = null;
		
		item.renderer = null;
		
		if(poolCount < pool.length){
			item.overlay = null;
			item.icon = null;
			item.prevItem = null;
			item.nextItem = null;
			item.pooled = true;
			pool[poolCount] = item;
			poolCount++;
		}
	}
	
	/**
	 * Only data and type are used here. Values 1 and 2 of the item entry give the sprite id and
	 * the action passed to updateGraphic.
	 */
	public static Actor2 obtain(int field, int[] data, int type, boolean var) {
		ItemActor item;
		if(poolCount > 0){
			item = pool[poolCount - 1];
			
			pool[poolCount - 1] = null;
			poolCount--;
		}else{
			item = new ItemActor();
		}
		
		item.pooled = false;
		
		item.initFromArray(102, data);
		item.itemType = type;
		
		// The item table is loaded lazily because getItemData reads it directly.
		if (ItemActor.itemTable == null) {
            ItemActor.loadItems();
        }
		
		item.attributes = Record.obtain();
        int[] itemData = getItemData(item.itemType);
        item.attributes.setValues(itemData);
		item.anchorX = item.attributes.values[1];
        item.anchorY = item.attributes.values[2];
        item.addGraphic(ResourceLoader.getSprite(item.anchorX));
        item.updateGraphic(item.anchorY, -1);
		// Pushes the item onto the head. With head A, the new item B gets next A, A's prev becomes
		// B, and the head becomes B.
		item.listIndex = 0;
		item.prevItem = null;
        item.nextItem = activeHead[0];
		
		if(item.nextItem != null){
			item.nextItem.prevItem = item;
		}
		
		activeHead[0] = item;
		
		item.initBounds();
		item.drawable = true;
		item.initialized = true;
		item.spawnTime = GameUtil.gameTime;
		
		return item;
	}
	
	/**
	 * Each unlink moves activeHead[0] to the next item, so the while loop ends once the list is
	 * empty.
	 */
	static void clearAll() {
        for (int i = 0; i <= 0; i++) {
            while (activeHead[0] != null) {
                ItemActor item = activeHead[0];
                item.unlink();
                recycle(item);
            }
        }
        visibleCount = 0;
        // A fresh buffer drops references to actors that were just recycled.
        visibleBuffer = new ItemActor[50];
    }
	
	/**
	 * With no predecessor the item is the head, so activeHead is moved to its successor. An item
	 * already unlinked has listIndex -1 and no links, and it changes nothing here.
	 */
	final void unlink() {
	if (prevItem != null) {
		prevItem.nextItem = this.nextItem;
	} else if (this.listIndex != -1 || this.nextItem != null) {
		activeHead[this.listIndex] = this.nextItem;
	}
	if (this.nextItem != null) {
		this.nextItem.prevItem = this.prevItem;
	}
	this.listIndex = -1;
	this.prevItem = this.nextItem = null;
	}

     public static int[] getItemData(int itemId) {
		return (int[])itemTable.get(new Integer(itemId));
	 }
	 
	/**
	 * Returns -1 for an unknown id, so the checks below all answer false for missing items.
	 */
	public static int getItemField(int itemId, int field) {
        final int[] values;
        if ((values = getItemData(itemId)) == null) {
            new StringBuffer().append("").append(itemId);
            return -1;
        }
        return values[field];
    }

    /**
     * Field 21 is compared against 1 here and against 3 and 4 in the next two methods.
     */
    public static boolean isSingleUse(int itemId) {
        if (getItemField(itemId, 21) == 1) {
            return true;
        }
        return false;
    }
	
	public static boolean isEquipable(int itemId) {
		if (getItemField(itemId, 21) != 3 && getItemField(itemId, 21) != 4) {
			return false;
		}

		return true;
	}
	
	public static boolean isTypeThree(int itemId) {
		if (getItemField(itemId, 21) == 3) {
			return true;
		}
		return false;
	}
    
	public static int[] getTransmuteData(int itemId) {
		return (int[])transmuteTable.get(new Integer(itemId));
	}
	
	public static boolean isQuestItem(int itemId) {
		if (getItemField(itemId,23) == 1) {
			return true;
		}

		return false;
	}
	
	public static int getTransmuteField(int itemId, int field) {
		final int[] values;
        if ((values = (int[])getTransmuteData(itemId)) == null) {
            new StringBuffer().append("").append(itemId);
            return -1;
        }
        return values[field];
	}
	
	public static int getBoxField(int boxId, int field) {
		int[] values;
		if ((values = (int[])boxTable.get(new Integer(boxId))) == null) {
			new StringBuffer().append("").append(boxId);
			return -1;
		}else {
			return values[field];
		}
	}
	
	
	public static void loadItems() {
		if (itemTable == null) {
			itemTable = new Hashtable();
			final ResourceLoader2 store;
			final Hashtable section;
			// The count key says how many entries ITEM1 to ITEMn follow. An entry that fails to
			// parse leaves its itemIds slot at 0 and adds no table entry.
			final int count = Integer.parseInt((String)(section = (store = ResourceLoader2.getInstance()).getTable("ITEM")).get("ITEMC"));
			if (itemIds == null) {
				itemIds = new int[count];
			}
			for (int i = 0; i < count; ++i) {
				final int[] values;
				
				if ((values = ResourceLoader2.parseInts((String)section.get("ITEM" + (i + 1)), 0, ",", 0)) != null) {
					itemIds[i] = values[0];
					itemTable.put(new Integer(values[0]), values);
				}
			}
			store.release("ITEM");
		}
	}
	
	public static void loadTransmutes() {
		if (transmuteTable == null) {
			transmuteTable = new Hashtable();
			final ResourceLoader2 store;
			final Hashtable section;
			final int count = Integer.parseInt((String)(section = (store = ResourceLoader2.getInstance()).getTable("TRANSMUTE")).get("TITEMC"));
			for (int i = 0; i < count; ++i) {
				final int[] values;
				if ((values = ResourceLoader2.parseInts((String)section.get("TITEM" + (i + 1)), 0, ",", 0)) != null) {
					// Counts entries into bands by field 1: 1 to 99, 100 to 199, 200 to 299, and
					// 300 and up. For example, 150 adds to tier1Count, while 0 or a negative value
					// counts in no band.
					if (values[1] > 0 && values[1] < 100) {
						tier0Count ++;
					}else if(values[1] >= 100 && values[1] < 200) {
						tier1Count ++;
					}else if(values[1] >= 200 && values[1] < 300) {
						tier2Count ++;
					}else if(values[1] >= 300){
						tier3Count ++;
					}
					
					transmuteTable.put(new Integer(values[0]), values);

				}
			}
			store.release("TRANSMUTE");
		}
	}

	public static void loadBoxes() {
		if (boxTable == null) {
			boxTable = new Hashtable();
			final ResourceLoader2 store;
			final Hashtable section;
			final int count = Integer.parseInt((String)(section = (store = ResourceLoader2.getInstance()).getTable("BOX")).get(""));
			for (int i = 0; i < count; ++i) {
				int[] values = ResourceLoader2.parseInts((String)section.get("" + (i + 1)), 0, ",", 0);
				boxTable.put(new Integer(values[0]), values);
			}
			store.release("BOX");
		}
	}
	
	final void update() {
		// A recycled item is marked pooled and does nothing here.
		if(pooled){
			return;
		}
		super.update();
		currentTime = GameUtil.gameTime;
		// expires 60 seconds after it was obtained
		if(currentTime - spawnTime > 60*1000){
			unlink();
			// Unlinking must come first, because recycle clears next and prev without fixing the
			// neighbours.
			recycle(this);
		}
	}

	public final void render(){
		if (hasFlag(4)) {
            return;
        }
		
		if (hasFlag(64)) {
            return;
        }
		
		updateScreenPosition();
		
		if(drawable){
			// Sprite 74, frame 4, is drawn at offset (8, 10), and an animated overlay from sprite
			// 75 is drawn at (5, 1). Both are created on first use and kept until recycle clears
			// them.
			if(icon == null){
				icon = ResourceLoader.getSprite(74);
			}
			
			if(icon != null){
				icon.drawFrame(GameUtil.graphics, 4, screenX + 8, screenY + 10, 0,0,0);
			}
			
			if (overlay == null) {
                overlay = new Renderer();
                overlay.setLayer(ResourceLoader.getSprite(75));
                overlay.setAction(0, -1, true);
            }
			if (overlay != null) {
                overlay.update(GameUtil.frameDelay);
                // The overlay and the main renderer both take this actor's palette from layer.
                overlay.layer.setPalette(layer);
                overlay.setPosition(screenX + iconOffsetX, screenY + iconOffsetY);
                overlay.draw();
			}
		}
      	if (renderer != null){
          renderer.layer.setPalette(layer);
          renderer.setPosition(screenX, screenY);
          renderer.draw();
      	}
		
	}
	
	/**
	 * Makes a single pass over the list. next is read before update because update may unlink and
	 * recycle the item, which clears its nextItem.
	 */
	public static void checkPickups() {
		for (int pass = 0; pass <= 0; ++pass) {
			ItemActor item = activeHead[0];
			
			while (item != null) {
				item.updateStarted = false;
				ItemActor next = item.nextItem;
				item.update();
				
				int[] hitBounds = PlayerActor.getHitBounds();
				// The item is tested as a zero-size point 2 pixels in from its screen position
				// against the player's hit bounds.
				if (!item.pooled && GameUtil.rectsOverlap(hitBounds[0], hitBounds[1], hitBounds[2], hitBounds[3], item.screenX + 2, item.screenY + 2, 0, 0)) {
					// touched marks an item the player refused. It is skipped until the player
					// stops overlapping it, which resets the flag.
					if (pickupBlocked || item.touched) {
						item = next;
						continue;
					}
					// Pickup happens on key 5 or 11, or with no key while stateFlag is 1. The
					// player state is reset first only when the flag is 0.
					if (GameUtil.isKeyDown(5) || GameUtil.isKeyDown(11) || PlayerActor.stateFlag == 1) {
						if (PlayerActor.stateFlag == 0) {
							PlayerActor.resetState();
						}
						if (GameFlow.player.test(item)) {
							item.initialized = false;
							item.unlink();
							recycle(item);
							pickupBlocked = true;
						} else {
							item.touched = true;
						}
					}
				} else {
					item.touched = false;
				}
				
				item = next;
			}
		}
	}


	public static void drawAll() {
			for (int pass = 0; pass <= 0; ++pass) {
				ItemActor item = activeHead[0];
				visibleCount = 0;
				
				// Collection stops at 50 items. With nothing visible, quickSort gets the range 0
				// to -1.
				while (item != null && visibleCount < 50) {
					if (item.isOnScreen()) {
						visibleBuffer[visibleCount++] = item;
					}
					item = item.nextItem;
				}
				GameStage.quickSort(visibleBuffer, 0, visibleCount - 1);
				for (int i = 0; i < visibleCount; ++i) {
					ItemActor visible;
					if ((visible = visibleBuffer[i]).initialized) {
						visibleBuffer[i].render();
					}
				}
			}
			
		}
	
	public static void resetPickupLock() {
      pickupBlocked = false;
  }
	
}
