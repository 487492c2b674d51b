/*
 * Task markers placed on the stage. A static table maps task ids to an entry holding a label id,
 * reward type, reward count and linked task ids. create copies the linked ids into the actor's
 * attributes, so loadTasks must run before create. Each frame, update animates the renderer and
 * badge, and for type 7 it starts the task or its cinematic when the player's bounds touch the
 * marker. render draws the hint icon, graphic, label and badge, and updateAllBadges chooses the
 * badge action from the statuses of the linked tasks.
 */
import java.util.Enumeration;
import java.util.Hashtable;

class TaskActor extends Actor2 {

	/**
	 * Height of the current action's first frame, measured on the first render and cached. A value
	 * of 0 means it is not yet measured.
	 */
	private int progressOffset = 0;
	
	Renderer badge;
	
	private SpriteBank hintIcon;
	
	private static Hashtable taskTable;
	
	private int labelId;

	
	int taskId;
	
	int rewardCount;
	
	int rewardType;
	
	
	public static Actor2 create(int kind, int[] data, int id) {
		TaskActor task;
        (task = new TaskActor()).initFromArray(kind, data);
        GameStage.linkObject(task, 0);
        
		// Entry layout is [0] label id, [1] reward type, [2] reward count, then linked task ids.
		// For example, {5, 1, 2, 30, 31} links tasks 30 and 31.
		int[] entry = (int[]) taskTable.get(new Integer(id));
		task.taskId = id;
		// An unknown id leaves the rewards at zero and the attributes null, so getRequiredItems
		// returns null and findActiveTask returns -1.
		if (entry != null) {
			task.rewardCount = entry[2];
			task.labelId = entry[0];
			task.rewardType = entry[1];
			int taskCount = entry.length - 3;
			new StringBuffer().append("~~~~~~~~~~~~~~~~~~~~~~ type:").append(id).append(" task:").append(taskCount);
			// entries after the first three are the ids of the linked tasks
			if (taskCount > 0) {
				task.attributes = Record.obtain();
				int[] tasks = new int[taskCount];
				System.arraycopy(entry, 3, tasks, 0, taskCount);
				task.attributes.setValues(tasks);
			}
		}
        return task;
    }
	
	static void loadTasks() {
		if (TaskActor.taskTable == null) {
			TaskActor.taskTable = new Hashtable();
			final ResourceLoader2 store;
			final Hashtable section;
			final Enumeration keys = (section = (store = ResourceLoader2.getInstance()).getTable("")).keys();
			
			while (keys.hasMoreElements()) {
				final Object key = keys.nextElement();
				final int id = Integer.parseInt((String)key);
				final int[] values = ResourceLoader2.parseInts((String)section.get(key), 0, ",", 0);
				TaskActor.taskTable.put(new Integer(id), values);
			}
			store.release("");
		}
	}
		
	private int[] getTaskArray(){
		if(attributes == null){
			return null;
		}
		return attributes.values;
	}
	
	/**
	 * Works in two passes. The first counts linked tasks whose status has bit 4, 8 or 32, and the
	 * second copies them in order. For example, tasks {30, 31, 32} where only 31 and 32 match give
	 * {31, 32}.
	 */
	public final int[] getRequiredItems(){
		final int[] tasks;
        if ((tasks = getTaskArray()) == null) {
            return null;
        }
        int count = 0;

        int i;

		for (i = 0; i < tasks.length; ++i) {
            final int status;
            if ((TaskManager.hasBit4(status = TaskManager.getStatus(tasks[i]))) || (TaskManager.hasBit8(status)) || (TaskManager.hasBit32(status))) {
                ++count;
            }
        }
        final int[] result = new int[count];
        int source = 0;
        i = 0;

		for (; i < result.length; ++i) {
            while (source < tasks.length) {
                final int status;
                if ((TaskManager.hasBit4(status = TaskManager.getStatus(tasks[source]))) || (TaskManager.hasBit8(status)) || (TaskManager.hasBit32(status))) {
                    result[i] = tasks[source];
                    ++source;
                    break;
                }
                ++source;
            }
        }
		return result;
    }
	
	/**
	 * Returns the first linked task whose value 2 is 2 or 3 and whose status has bit 4 or 8 set
	 * (mask 0xc), or -1 if there is none.
	 */
	public final int findActiveTask() {
        final int[] tasks;
        if ((tasks = getTaskArray()) == null) {
            return -1;
        }
        for (int i = 0; i < tasks.length; ++i) {
            final int status = TaskManager.getStatus(tasks[i]);
            final int value;
            if (((value = TaskManager.getTaskValue(tasks[i], 2)) == 0x2 || value == 0x3) && (status & 0xc) != 0x0) {
                return tasks[i];
            }
        }
        return -1;
    }
	
	final boolean isHidden() {
		return true;
	}
	
	final void initBounds(){
		// Bounds reach tileSize + 10 on every side of the position. With tileSize 16 they are
		// {-26, -26, 52, 52}.
		final int size = MapLoader.tileSize + 10;
        bounds = new int[]{-size, -size, size << 1, size << 1};
	}
	
	public final void update() {
		
		// Lets update run at most once until the flag is cleared elsewhere. The flag is set before
		// any early return, so a hidden actor also counts as updated.
		if(updateStarted){
			return;
		}
		
		updateStarted = true;
		
		if(hasFlag(4)){
			return;
		}
		scaleGraphic();
		
		// While a script sequence plays, the graphics still animate but no trigger is checked.
		if(ScriptPlayer.isPlaying()){
			return;
		}
		
		switch (type) {
			
			case 2:
				return;
				
			case 7:
				// trigger the task when the player's bounds touch this actor's bounds
				Actor2 player = GameFlow.player;
				// Both rectangles are pixel position plus the bounds offset, so both actors need
				// bounds set.
				int playerX = GameUtil.toPixel(player.posX) + player.bounds[0];
				int playerY = GameUtil.toPixel(player.posY) + player.bounds[1];
				int playerW = player.bounds[2];
				int playerH = player.bounds[3];
				int ownX = GameUtil.toPixel(posX) + bounds[0];
				int ownY = GameUtil.toPixel(posY) + bounds[1];
				int ownW = bounds[2];
				int ownH = bounds[3];
				final int id = taskId;

				// Fires only when the task status has bit 32. A positive value 8 plays that
				// cinematic instead of activating the task directly. Setting flag 4 afterwards
				// makes update return early, so the trigger fires once.
				if(GameUtil.rectsOverlap(playerX, playerY, playerW, playerH, ownX, ownY, ownW, ownH) && TaskManager.hasBit32(TaskManager.getStatus(id))){
					int cinematic = TaskManager.getTaskValue(id, 8);
					
					new StringBuffer().append("").append(id).append(" cinematics:").append(cinematic);
					if(cinematic > 0){
						ScriptPlayer.playSequence(ScriptPlayer.findSequence(cinematic));
					}else{
						TaskManager.activateTask(id);
					}
					setFlag(4, true);
					GameUtil.resetKeys();
				}
				break;
				
			case 99:
				return;
				
			default:
				break;
		}
		
	}
	
	public final void render(){
		// Type 7 markers are triggers only and never draw.
		if(type == 7){
			return;
		}
		
		if (hasFlag(4)) {
            return;
        }
		
		if (hasFlag(64)) {
            return;
        }
		
		updateScreenPosition();
		
		if (renderer != null) {
			int region = renderer.getAction();
			// For action 0 or below nothing is drawn, including the label and badge.
			if (region > 0) {
				if (hintIcon == null) {
					hintIcon = ResourceLoader.getSprite(74);
				}
				if (hintIcon != null) {
					hintIcon.drawFrame(GameUtil.graphics, 1, screenX -1, screenY - 2, 0, 0, 0);
				}

				renderer.layer.setPalette(layer);
				renderer.setPosition(screenX, screenY);
				renderer.draw();
				  
				if(progressOffset == 0){
					progressOffset = renderer.layer.getFrameHeight(renderer.layer.getFrameIndex(region, 0));
				}
                  
				int x = screenX;
				int y = screenY;
				
				y -= progressOffset;
				
				// The label sits progressOffset above the position, then 25 px higher for type 99
				// or 7 px lower otherwise. The badge goes 15 px above the label.
				if(labelId > 0){
					if(type == 99){
						y -= 25;
					}else{
						y += 7;
					}
					String text = ResourceLoader.getText(labelId);
					if(text != null){
						ScrollText.setColorIndex(15);
						try{
							ScrollText.drawTextCentered(GameUtil.graphics, text, x, y, 33);
						} catch(Exception e){
							e.printStackTrace();
						}
						
					}
				}
				if(badge != null){
					badge.setPosition(x, y - 15);
					badge.draw();
				}
			}
		}
	}

	final void scaleGraphic() {
      final int scale = GameUtil.frameDelay;


      if (renderer != null) {
          renderer.update(scale);
      }
      if (badge != null) {
          badge.update(scale);
      }
  }

	/**
	 * Each entry in lateList below lateCount is cast to TaskActor.
	 */
	public static void updateAllBadges() {
		
		for(int i = 0; i < GameStage.lateCount; i++){
			final TaskActor task = (TaskActor)GameStage.lateList[i];
			
			if(task.type == 7){
				continue;
			}

			final int[] required;

			if ((required = task.getRequiredItems()) != null && required.length > 0) {
				if (task.badge == null) {
					task.badge = new Renderer();
					final SpriteBank sprite;
					if ((sprite = ResourceLoader.getSprite(41)) != null) {
						task.badge.setLayer(sprite);
					}
				}
				boolean active = false;
				boolean complete = false;
				boolean delivered = false;
				// Each linked task sets one flag, testing bit 32, then 8, then 4. Complete selects
				// action 10, then delivered selects 9, then active selects 11. With no flag set,
				// the badge keeps its previous action.
				for (int j = 0; j < required.length; ++j) {
					final int status;
					if (TaskManager.hasBit32((status = TaskManager.getStatus(required[j])))) {
						delivered = true;
					}
					else if (TaskManager.hasBit8(status)) {
						complete = true;
					}
					else if (TaskManager.hasBit4(status)) {
						active = true;
					}
				}

				int x = task.screenX;
				int y = task.screenY;

				// Placed one current-frame height above the marker here, though render later moves
				// the badge 15 px above the label.
				y -= task.renderer.layer.getFrameHeight(task.renderer.getFrame());

				task.badge.setPosition(x, y);
				if (complete) {
					task.badge.setAction(10, -1);
				} else if (delivered) {
					task.badge.setAction(9, -1);
				} else if (active){
					task.badge.setAction(11, -1);
				}
	
			}else{
				// With no matching linked task the badge is dropped, so render draws none.
				task.badge = null;
			}
		}
		
	}

	
}
