/*
 * Builds timed entries from integer rows loaded once from the BUFF table into a static cache keyed
 * by each row's first value. create fills the cache on first use and copies a row into a pooled
 * Record. update clears a nonzero state once interval has passed since lastTime.
 */
import java.util.Hashtable;

public final class SpriteEntry {
 int typeId;
 long interval;
 long lastTime;
 int frameA;
 int frameB;
 int frameC;
 int frameD;
 Actor2 frameSet;
 private Record data;
 int state;
 private static Hashtable cache;

 public static void loadBuffers() {
   if (cache == null) {
     cache = new Hashtable();
     ResourceLoader2 loader = ResourceLoader2.getInstance();
     Hashtable buffSection = loader.getTable("BUFF");
     // BFC gives the row count; rows are named BF1 to BF count.
     int count = Integer.parseInt((String) buffSection.get("BFC"));
     for (int i = 0; i < count; i++) {
       int[] data = ResourceLoader2.parseInts((String) buffSection.get(new StringBuffer().append("BF").append(i + 1).toString()), 0, ",", 0);
       cache.put(new Integer(data[0]), data);
     }
     loader.release("BUFF");
   }
 }

 public static SpriteEntry create(int id) {
   if (cache == null) {
     loadBuffers();
   }
   SpriteEntry instance = new SpriteEntry();
   instance.data = Record.obtain();
   int[] data = (int[]) cache.get(new Integer(id));
   instance.data.setValues(data);
   instance.typeId = id;
   instance.frameA = instance.data.values[2];
   instance.frameB = instance.data.values[4];
   // Row position 1 is compared with elapsed time in update.
   instance.interval = instance.data.values[1];
   instance.frameC = instance.data.values[6];
   instance.frameD = instance.data.values[7];
   instance.state = 0;
   return instance;
 }

 public final void update(long currentTime) {
   if (this.state == 0) {
     return;
   }
   // an interval of -1 never expires
   if (this.interval != -1L && currentTime - this.lastTime >= this.interval) {
     // Interval 500 and lastTime 1000 expire at currentTime 1500.
     this.state = 0;
   }
 }
}
