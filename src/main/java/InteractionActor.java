/*
 * Acts as a trigger zone tied to a target actor. update animates the renderer only while a target
 * is set. test checks whether the target's pixel position falls inside this actor's screen box. On
 * a hit with an actor of type id 0 while key 11 or 5 is held, it switches to menu 13, enables or
 * disables every menu item by the status of task 1, and selects entry 0 when the player is in mode
 * 1.
 */
import java.util.Hashtable;

public class InteractionActor extends Actor2 {

	static Hashtable interactTable;
	
	Actor2 target;
	
	private int[] hitBox = null;

    final void update() {
        if (target == null) {
            return;
        }

        renderer.update();
    }

    public final boolean test(Actor other) {
        if (target != null) {
            Actor2 current = target;
			// The screen box is fetched on the first test and cached, so later moves of this actor
			// do not change it.
			if(hitBox == null)
				hitBox = getScreenBounds();

            int tileX = GameUtil.toPixel(current.posX);
            int tileY = GameUtil.toPixel(current.posY);
            int tileX2 = GameUtil.toPixel(current.posX);
            int tileY2 = GameUtil.toPixel(current.posY);

            if (GameUtil.intersects(tileX, tileY, tileX2, tileY2, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
				switch(other.getTypeId()){
					case 0:
						if(!GameUtil.isKeyDown(11) && !GameUtil.isKeyDown(5)){
							break;
						}
						MenuScreen.switchMenu(13);
						if(TaskManager.hasBit16(TaskManager.getStatus(1))){
							for (int i = 0; i < GameFlow.menu.itemCount; ++i) {
								MenuScreen.setItemEnabled(i, true);
							}
						}else{
							for (int i = 0; i < GameFlow.menu.itemCount; ++i) {
								MenuScreen.setItemEnabled(i, false);
							}	
						}
						if(GameFlow.player.mode == 1){
							GameFlow.player.select(0);
						}
						return true;
					default:
						break;
				}
				return false;
			}
        }
        return false;
    }

	public final void unlink() {
		Actor.unregister(this);
		super.unlink();
	}
	
}
