/*
 * Doors built from rows of the DOOR table: each door reads the row for its id and keeps the first
 * three numbers as a round and two alternative retry modes. On every update it tests whether the
 * player's pixel point lies in the door's cached screen box and, when allowed, openDoor writes
 * GameFlow fields and requests state 4. loadDoorTable must run before any door is loaded, since
 * doorTable is read without a null check.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class DoorActor extends Actor2 {
   private int state;
   private int altStateA;
   private int altStateB;
   private static Hashtable doorTable;
   private static int killCount;
   private Actor2 target;
   /**
    * Taken from getScreenBounds at the first overlap test and kept, so later sprite changes do not
    * move the trigger box.
    */
   private int[] cachedBounds;

   public DoorActor() {
      this.state = 0;
      this.altStateA = 0;
      this.altStateB = 0;
      this.cachedBounds = null;
   }

   public static Actor2 createDoor(int slot, int[] position, int doorId) {
      DoorActor door = new DoorActor();
      door.initFromArray(TYPE_DOOR, position);
      door.loadDoor(doorId);
      // Linking into list 0 is what gets the door updated.
      GameStage.linkObject(door, 0);
      return door;
   }

   public static Actor2 createDoorById(int doorId) {
      DoorActor door = new DoorActor();
      door.loadDoor(doorId);
      return door;
   }

   final void update() {
      if (this.canProceed()) {
         super.update();
      }

      if (this.target != null) {
         Actor2 actor = this.target;
         // The player counts as a single pixel, so left equals right and top equals bottom.
         int left = GameUtil.toPixel(actor.posX);
         int top = GameUtil.toPixel(actor.posY);
         int right = GameUtil.toPixel(actor.posX);
         int bottom = GameUtil.toPixel(actor.posY);

         if (this.cachedBounds == null) {
            this.cachedBounds = this.getScreenBounds();
         }

         if (GameUtil.intersects(left, top, right, bottom, this.cachedBounds[0], this.cachedBounds[1], this.cachedBounds[2], this.cachedBounds[3])) {
            if (this.canProceed()) {
               this.openDoor();
            }
         }
      }
   }

   public final void openDoor() {
      // e.g. a roll of 7 selects altStateA and a roll of 3 selects altStateB.
      int roll = GameUtil.randomInt(0, 10);
      GameFlow.retryMode = roll > 4 ? this.altStateA : this.altStateB;
      if (this.state >= 0) {
         // A non-negative state moves the current round into retryCount and makes this state the
         // next round; state 10 then resets the round to 0 below.
         GameFlow.retryCount = GameFlow.retryRound;
         GameFlow.retryRound = this.state;
         Hud.retryPending = false;
      }

      if (this.isOpen()) {
         GameFlow.retryRound = 0;
      }

      PlayerActor.controllable = false;
      TaskManager.stateLoaded = false;
      GameFlow.transitionMode = 3;
      GameFlow.transitionTarget = 5;
      GameFlow.setNextState(4);
      killCount = 0;
   }

   private void loadDoor(int doorId) {
      super.initAttributes();
      this.attributes = Record.obtain();
      // Without a row for this id, state and both alternatives stay 0.
      int[] values = (int[])doorTable.get(new Integer(doorId));
      if (values != null) {
         this.attributes.setValues(values);
         this.state = this.attributes.values[0];
         this.altStateA = this.attributes.values[1];
         this.altStateB = this.attributes.values[2];
      }

      // If no player exists yet, target stays null and update never triggers the door.
      if (GameFlow.player != null) {
         this.target = GameFlow.player;
      }

   }

   public static void incrementKillCount() {
      ++killCount;
      new StringBuffer().append("m_currentKillCount = ").append(killCount);
   }

   private boolean isOpen() {
      return this.state == 10;
   }

   /**
    * Only a door with state 10 can be held back: while input is locked it proceeds only when a
    * menu is open, after resetting the stage flags.
    */
   private boolean canProceed() {
      if (this.isOpen()) {
         if (GameStage.inputLocked) {
            if (GameStage.menuOpen) {
               GameStage.resetFlags();
               return true;
            } else {
               return false;
            }
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   public static void loadDoorTable() {
      if (doorTable == null) {
         doorTable = new Hashtable();
         ResourceLoader2 res;
         Hashtable table;
         // Row keys must be decimal text, as each is turned into an Integer with Integer.valueOf.
         Enumeration keys = (table = (res = ResourceLoader2.getInstance()).getTable("DOOR")).keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String entry = (String)table.get(key);
            entry = ResourceLoader2.clean(entry);
            doorTable.put(Integer.valueOf(key), ResourceLoader2.parseInts(entry, 0, ",", 5));
         }

         res.release("DOOR");
      }
   }
}
