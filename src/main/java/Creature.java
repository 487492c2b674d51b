/*
 * Creature objects are short-lived skill effects and projectiles, spawned from rows of the SKILL
 * table that loadSkills reads into a static map and that getSkillData and getSkillValue read
 * through a one-entry cache. create takes an instance from a fixed pool of 20, or makes a new one
 * when the pool is empty, places it with computeScreenPos, copies the skill row into a Record,
 * attaches a sprite, and sets its per-tick step with updateMovement. counterB is a three-state
 * machine: 2 after create, 0 once flushPending has run, and 1 when update finds the end condition.
 * While active, update schedules a hit-box Actor from buildStateData every tick; in state 1 it
 * unlinks the object and returns it to the pool. The pool, the skill cache, facingFlags and
 * idleCounter are static and shared by all instances.
 */
import java.util.Hashtable;

// Skill effect and projectile object, pooled and driven by skill table data
class Creature extends Actor2 {
   /**
    * Stack of free instances, with poolCount as its top; a slot is set to null when create takes
    * its instance.
    */
   private static Creature[] pool = new Creature[20];
   /**
    * create pops from index poolCount - 1, and update pushes a finished instance back only while
    * this is below 20, so any extra instances are simply dropped.
    */
   private static int poolCount = 20;
   /**
    * Maps the Integer skill id (column 0 of a row) to that row's full int array; it stays null
    * until loadSkills runs.
    */
   static Hashtable skills;
   /**
    * One-entry lookup cache; cachedSkillId of -1 marks it as empty, so the next lookup goes to the
    * map.
    */
   private static int[] cachedSkillData = null;
   private static int cachedSkillId = -1;
   /**
    * Scratch value that computeScreenPos overwrites on every call, so it only holds the facing of
    * the most recent spawn.
    */
   private static int facingFlags;
   /**
    * Copied from skill column 25 in create.
    */
   int speedValue;
   /**
    * Caster; create copies its modeFlags, its type sets stateData[0] and its priority scales
    * getPriority, so it must be set before buildStateData runs.
    */
   private Actor2 owner;
   Actor2 target;
   /**
    * Destination in pixels; updateMovement sets it only for targeted or kind 3/4 moves, and update
    * clamps the steps so they land on it.
    */
   private int targetX;
   private int targetY;
   long timer;
   /**
    * Six ints handed to the scheduled Actor: [0] is 1 for an owner of type 0, [1..4] are the hit
    * box x, y, width and height in screen pixels, and [5] is the priority, where -1 means skip.
    */
   private int[] stateData;
   /**
    * Shared by every creature; it throttles boxes whose skill column 16 is negative.
    */
   private static int idleCounter = 0;
   /**
    * Counts update calls since create; buildStateData uses it to emit boxes only on every type-th
    * tick.
    */
   private int tickCount = 0;

   // Initializes pool of reusable Creature instances
   public static void initPool() {
      for(int i = 0; i < pool.length; ++i) {
         pool[i] = new Creature();
      }

      // Resetting the count marks all 20 fresh slots as free, so any instances pooled earlier are
      // discarded.
      poolCount = 20;
   }

   // Loads skill definitions from SKILL group
   static void loadSkills() {
      // Loads only once; later calls keep the existing map.
      if(skills == null) {
         skills = new Hashtable();
         ResourceLoader2 loader;
         Hashtable table;
         // The entry under the empty key gives the number of rows, and the rows themselves are
         // keyed "1" to "count".
         int count = Integer.parseInt((String)(table = (loader = ResourceLoader2.getInstance()).getTable("SKILL")).get(""));

         for(int i = 0; i < count; ++i) {
            int[] vals = ResourceLoader2.parseInts((String)table.get("" + (i + 1)), 0, ",", 0);
            // A later row with the same id replaces the earlier one.
            skills.put(new Integer(vals[0]), vals);
         }

         // The raw table is released after parsing, because only the int arrays are kept.
         loader.release("SKILL");
      }
   }

   // Caches and returns skill attribute array by ID
   static int[] getSkillData(int skillId) {
      // A hit needs a matching, non-negative id, so a negative id always goes to the map.
      if(cachedSkillId == skillId && cachedSkillId >= 0) {
         return cachedSkillData;
      } else {
         // On a miss the cache holds null and its id goes back to -1, so an unknown id is looked
         // up again on every call.
         if((cachedSkillData = (int[])skills.get(new Integer(skillId))) != null) {
            cachedSkillId = skillId;
         } else {
            cachedSkillId = -1;
         }

         return cachedSkillData;
      }
   }

   // Retrieves a specific attribute value from a skill's data array
   static int getSkillValue(int skillId, int index) {
      if(cachedSkillId == skillId && cachedSkillId >= 0) {
         return cachedSkillData[index];
      } else {
         // Returns -1 for an unknown skill, so a real -1 in the row looks the same as a missing
         // skill.
         return (cachedSkillData = getSkillData(skillId)) != null?cachedSkillData[index]:-1;
      }
   }

   // Creates and spawns a new skill effect creature
   public static Creature create(Actor2 source, Actor2 targetActor, int skillId, int unused) {
      int[] vals = computeScreenPos(source, skillId);
      // Skill column 7 equal to 1 spawns the effect on the target rather than on the caster, but
      // only when a target is given.
      if(getSkillValue(skillId, 7) == 1 && targetActor != null) {
         vals = computeScreenPos(targetActor, skillId);
      }
      Actor2 targetRef = targetActor;
      Actor2 sourceRef = source;
      int[] valsRef = vals;
      int one = 1;
      int skillRef = skillId;
      int hundred = 100;
      Creature created;
      // Reuses the top pooled instance; when the pool is empty, a new instance is allocated.
      if(poolCount > 0) {
         created = pool[poolCount - 1];
         pool[poolCount - 1] = null;
         --poolCount;
      } else {
         created = new Creature();
      }
      // Clearing pooled is what lets update and the recycle path act on this instance again.
      created.pooled = false;
      Creature createdRef = created;
      created.initFromArray(hundred, valsRef);
      // Links the object into the stage list; the unlink in update's finishing branch reverses
      // this.
      GameStage.linkObject(createdRef, 0);
      Actor2 targetRef2 = targetRef;
      Actor2 sourceRef2 = sourceRef;
      int oneRef = one;
      int skillRef2 = skillRef;
      Creature createdRef2 = createdRef;
      createdRef.owner = sourceRef2;
      createdRef2.target = targetRef2;
      // Straight-line movement and hit-box orientation follow the caster's facing at the moment of
      // the cast.
      createdRef2.modeFlags = createdRef2.owner.modeFlags;
      createdRef2.attributes = Record.obtain();
      int[] skillVals;
      if((skillVals = getSkillData(skillRef2)) == null) {
         String.valueOf(skillRef2);
      }

      // Skill columns become attribute values, so values[n] below reads column n of the row.
      createdRef2.attributes.setValues(skillVals);
      // State 2 means the creature is not moved or drawn until flushPending has sent its first hit
      // box.
      createdRef2.counterB = 2;
      createdRef2.tickCount = 0;
      createdRef2.speedValue = skillVals[25];
      createdRef2.anchorX = skillVals[1];
      createdRef2.anchorY = skillVals[2];
      createdRef2.timer = skillVals[28];
      int kind = skillVals[13];
      // Column 1 is a sprite id, and a negative value means the effect has no graphic.
      if(createdRef2.anchorX >= 0) {
         createdRef2.addGraphic(ResourceLoader.getSprite(createdRef2.anchorX));
         // Column 13 equal to 2 ends the effect when its animation finishes, and only that case
         // passes 1 rather than -1.
         if(kind == 2) {
            createdRef2.updateGraphic(createdRef2.getAnimCode(createdRef2.anchorY), 1);
         } else {
            createdRef2.updateGraphic(createdRef2.getAnimCode(createdRef2.anchorY), -1);
         }
      } else if(createdRef2.renderer != null) {
         createdRef2.renderer = null;
      }

      if(kind == 4) {
         createdRef2.updateGraphic(createdRef2.getAnimCode(createdRef2.anchorY), -1);
      }

      createdRef2.updateMovement();
      // Column 14 is the starting lifetime, which update and onEvent count down.
      createdRef2.counterA = skillVals[14];
      Creature result = (Creature)created;
      return result;
   }

   // Determines initial spawn position (fixed point) based on source actor and skill parameters
   private static int[] computeScreenPos(Actor2 actor, int skillId) {
      // Returns {x, y, height}, each shifted left by 8, from the actor's pixel position plus skill
      // offsets.
      int[] vals = new int[3];
      facingFlags = actor.modeFlags;
      int facing;
      // The renderer action overrides the owner's flags: (action - 1) % 4 equal to 1 forces +x
      // facing (8256), and equal to 3 forces -x facing (4112); action 0 gives -1 in Java, so the
      // owner's flags stay.
      if((facing = (actor.renderer.getAction() - 1) % 4) == 1) {
         facingFlags = 8256;
      } else if(facing == 3) {
         facingFlags = 4112;
      }

      // With horizontal facing, column 8 is a forward x offset mirrored by direction and column 9
      // a y offset; for example, pixel x 100, column 8 = 12 and -x facing give (100 - 12) << 8 =
      // 22528.
      if((facingFlags & 1028) == 0 && (facingFlags & 2304) == 0) {
         if((facingFlags & 4112) != 0) {
            vals[0] = (GameUtil.toPixel(actor.posX) - getSkillValue(skillId, 8)) << 8;
         } else {
            vals[0] = (GameUtil.toPixel(actor.posX) + getSkillValue(skillId, 8)) << 8;
         }

         vals[1] = (GameUtil.toPixel(actor.posY) + getSkillValue(skillId, 9)) << 8;
      } else {
         vals[0] = (GameUtil.toPixel(actor.posX) + getSkillValue(skillId, 10)) << 8;
         if((facingFlags & 1028) != 0) {
            vals[1] = (GameUtil.toPixel(actor.posY) - getSkillValue(skillId, 11)) << 8;
         } else {
            vals[1] = (GameUtil.toPixel(actor.posY) + getSkillValue(skillId, 11)) << 8;
         }
      }

      // Column 20 becomes the third value, a height scaled in the same way.
      vals[2] = getSkillValue(skillId, 20) << 8;
      return vals;
   }

   public final Actor2 getOwner() {
      return this.owner;
   }

   private void updateMovement() {
      Record attrs;
      // Attribute 12 is the per-tick speed in pixels, and 0 leaves both offsets at 0 so the effect
      // stays where it is.
      int speed = (attrs = this.attributes).values[12];
      Record attrs2;
      int kind = (attrs2 = this.attributes).values[6];
      this.offsetX = 0;
      this.offsetY = 0;
      if(speed != 0) {
         if(this.target == null) {
            // Kinds 3 and 4 with no target take the current pixel position as the destination,
            // move by columns 8 and 11 through setTileX/setTileY, and then aim back at that point.
            if(kind == 3 || kind == 4) {
               this.targetX = GameUtil.toPixel(this.posX);
               this.targetY = GameUtil.toPixel(this.posY);
               Record attrs3;
               this.setTileX(this.targetX - (attrs3 = this.attributes).values[8]);
               Record attrs4;
               this.setTileY(this.targetY - (attrs4 = this.attributes).values[11]);
               int dx = this.targetX - GameUtil.toPixel(this.posX);
               int dy = this.targetY - GameUtil.toPixel(this.posY);
               int dist = GameUtil.toPixel(GameUtil.sqrt((dx * dx + dy * dy) << 8));
               // Splits speed along the direction; for example, dx 30, dy 40 and a dist of 50 give
               // offsets speed*30/50 and speed*40/50; a dist of 0 avoids dividing by zero.
               this.offsetX = dist == 0?0:speed * dx / dist;
               this.offsetY = dist == 0?0:speed * dy / dist;
            } else {
               // With no target and another kind, the effect flies straight along the facing
               // flags, and both axes can be set for a diagonal.
               if((this.modeFlags & 4112) != 0) {
                  this.offsetX = -speed;
               } else if((this.modeFlags & 8256) != 0) {
                  this.offsetX = speed;
               }

               if((this.modeFlags & 1028) != 0) {
                  this.offsetY = -speed;
               } else if((this.modeFlags & 2304) != 0) {
                  this.offsetY = speed;
               }
            }
         } else {
            // Aims at the target's position at this moment; the aim is renewed only when
            // updateMovement runs again.
            this.targetX = GameUtil.toPixel(this.target.posX);
            this.targetY = GameUtil.toPixel(this.target.posY);
            int dx = this.targetX - GameUtil.toPixel(this.posX);
            int dy = this.targetY - GameUtil.toPixel(this.posY);
            int dist = GameUtil.toPixel(GameUtil.sqrt((dx * dx + dy * dy) << 8));
            this.offsetX = dist == 0?0:speed * dx / dist;
            this.offsetY = dist == 0?0:speed * dy / dist;
         }
      }
   }

   // Schedules a state update and leaves the initial state
   public final void flushPending() {
      // Acts only in the initial state: it sends the first hit box and moves to state 0 so update
      // starts moving the creature.
      if(this.counterB == 2) {
         Actor state = this.buildStateData();
         Actor.schedule(state);
         this.counterB = 0;
      }

   }

   // Returns true once the creature has left its initial state
   public final boolean isIdle() {
      return this.counterB != 2;
   }

   // Main update: moves toward target, counts down lifetime, recycles when finished
   final void update() {
      // Pooled instances are skipped, and updateStarted stops a second run once it has been set.
      if(!this.pooled) {
         if(!this.updateStarted) {
            this.updateStarted = true;
            if(!this.hasFlag(4)) {
               if(this.counterB != 2) {
                  this.scaleGraphic();
                  switch(this.counterB) {
                  case 0:
                     Creature self = this;
                     Record attrs;
                     int kind = (attrs = this.attributes).values[6];
                     Record attrs2;
                     int kind2 = (attrs2 = self.attributes).values[7];
                     int nx;
                     int m;
                     // Kinds other than 3 and 4 just add the step, with no destination.
                     if(kind != 4 && kind != 3) {
                        nx = GameUtil.toPixel(self.posX) + self.offsetX;
                        m = GameUtil.toPixel(self.posY) + self.offsetY;
                     } else if(kind2 == 1 && self.target != null) {
                        nx = GameUtil.toPixel(self.target.posX);
                        m = GameUtil.toPixel(self.target.posY);
                     } else {
                        int tx = self.targetX - GameUtil.toPixel(self.posX);
                        int ty = self.targetY - GameUtil.toPixel(self.posY);
                        // Clamps each axis so it does not overshoot; for example, targetX 105, x
                        // 100 and offsetX 8 give |5| <= 8, so nx becomes 105.
                        if(Math.abs(tx) > Math.abs(self.offsetX)) {
                           nx = GameUtil.toPixel(self.posX) + self.offsetX;
                        } else {
                           nx = self.targetX;
                        }

                        if(Math.abs(ty) > Math.abs(self.offsetY)) {
                           m = GameUtil.toPixel(self.posY) + self.offsetY;
                        } else {
                           m = self.targetY;
                        }
                     }

                     self.setPosition(nx, m);
                     int arrived = 0;
                     if(GameUtil.toPixel(self.posX) == self.targetX && GameUtil.toPixel(self.posY) == self.targetY) {
                        arrived = 1;
                     }

                     // Kind 4 re-aims when it reaches the old destination and the target has moved
                     // since.
                     if(arrived != 0 && kind == 4 && self.target != null && (GameUtil.toPixel(self.target.posX) != self.targetX || GameUtil.toPixel(self.target.posY) != self.targetY)) {
                        self.updateMovement();
                     }

                     Creature current = this;
                     Record attrs3;
                     int kind3 = (attrs3 = this.attributes).values[13];
                     Record attrs5;
                     int dur = (attrs5 = current.attributes).values[15];
                     Record attrs4;
                     int kind4 = (attrs4 = current.attributes).values[6];
                     // Column 13 is the end rule: 1 counts down by column 15 each tick, and kind 4
                     // ends at once on a dead target; 3 counts down only while resting at the
                     // destination; 0 ends once the position leaves a window around the camera.
                     if(kind3 == 1) {
                        current.counterA -= dur;
                        if(kind4 == 4 && current.target != null && current.target.isDead()) {
                           current.counterA = 0;
                        }
                     } else if(kind3 == 3 && GameUtil.toPixel(current.posX) == current.targetX && GameUtil.toPixel(current.posY) == current.targetY) {
                        current.counterA -= dur;
                     } else if(kind3 == 0 && (current.posX < ScriptPlayer.cameraX - 30720 || current.posY < ScriptPlayer.cameraY - 40960 || current.posX > ScriptPlayer.cameraX + 61440 + 30720 || current.posY > ScriptPlayer.cameraY + 81920 + 40960)) {
                        current.counterA = 0;
                     }

                     int endKind = kind3;
                     Actor2 actor = current;
                     int finished;
                     // End rule 2 ignores counterA and finishes when the renderer reports its
                     // animation done.
                     if(endKind == 2) {
                        if(actor.renderer.isFinished()) {
                           finished = 1;
                        } else {
                           finished = 0;
                        }
                     } else if(actor.counterA <= 0) {
                        finished = 1;
                     } else {
                        finished = 0;
                     }

                     if(finished != 0) {
                        current.counterB = 1;
                     }

                     // Sent every active tick, including the one on which the state has just
                     // become 1.
                     Actor state = this.buildStateData();
                     Actor.schedule(state);
                     break;
                  case 1:
                     Record dropAttrs;
                     int dropValue;
                     // Column 19 greater than 0 spawns effect 101 at the final position before
                     // removal.
                     if((dropValue = (dropAttrs = this.attributes).values[19]) > 0) {
                        int[] data = new int[]{this.posX, this.posY, 2560};
                        EffectActor.createEffect(101, dropValue, data);
                     }

                     this.unlink();
                     Creature self1 = this;
                     if(this != null) {
                        Record recycled;
                        // The Record goes back to its own pool, so getHealth returns 0 from now
                        // on.
                        Record.recycle((recycled = self1.attributes));
                        self1.attributes = null;
                        self1.renderer = null;
                        // A full pool leaves the instance unlinked and unreferenced here.
                        if(poolCount < 20) {
                           self1.pooled = true;
                           self1.renderer = null;
                           self1.prev = null;
                           self1.next = null;
                           self1.owner = null;
                           self1.target = null;
                           pool[poolCount++] = self1;
                        }
                     }
                  }

                  // Counted for states 0 and 1, but never while waiting in state 2.
                  ++this.tickCount;
               }
            }
         }
      }
   }

   public final int getHealth() {
      // Attribute 0 is read as health, and an instance without attributes reports 0.
      return this.attributes == null?0:this.attributes.values[0];
   }

   // Builds Actor state data for the schedule system (hit box and priority)
   private Actor buildStateData() {
      int[] bounds;
      this.updateScreenPosition();
      Record attrs;
      int[] vals;
      // Column 16 selects when a hit box is emitted, and column 13 is the end rule.
      int type = (vals = (attrs = this.attributes).values)[16];
      int kind = vals[13];
      Actor stateActor = Actor.obtain(100, null);
      this.stateData = new int[6];
      if(this.owner.type == 0) {
         this.stateData[0] = 1;
      } else {
         this.stateData[0] = 0;
      }

      int w;
      // In the initial state, only type 2 fills a box; other types leave stateData as zeros.
      if(this.counterB == 2) {
         if(type == 2) {
            // Columns 17 and 18 are half-width and half-height around the screen position, so the
            // box is 2w by 2h.
            if(vals[17] > 0) {
               w = vals[17];
               int h = vals[18];
               // Facing flags in 3332 (vertical) turn the box; for example, 17 = 20 and 18 = 10
               // become w = 15 and h = 40 / 3 = 13, a 30x26 box.
               if((this.owner.modeFlags & 3332) != 0) {
                  w = vals[18] * 3 / 2;
                  h = (vals[17] << 1) / 3;
               }

               this.stateData[1] = this.screenX - w;
               this.stateData[2] = this.screenY - h;
               this.stateData[3] = w << 1;
               this.stateData[4] = h << 1;
            } else {
               // Without sizes, the sprite bounds are shifted into screen space by the camera
               // pixel offset.
               bounds = this.getScreenBounds();
               this.stateData[1] = bounds[0] - GameUtil.toPixel(ScriptPlayer.cameraX);
               this.stateData[2] = bounds[1] - GameUtil.toPixel(ScriptPlayer.cameraY);
               this.stateData[3] = bounds[2] - bounds[0];
               this.stateData[4] = bounds[3] - bounds[1];
            }

            vals = this.stateData;
            vals[5] = this.getPriority();
         }
      } else if(this.counterB == 0) {
         // In the active state, types 1 and below 0 use the last branch, while types 0, 2, 4 and 5
         // emit nothing.
         if(type != 1 && type >= 0) {
            // Type 3 sends a box at priority 0 while active, but only with end rule 0.
            if(type == 3) {
               if(kind == 0) {
                  bounds = this.getScreenBounds();
                  this.stateData[1] = bounds[0] - GameUtil.toPixel(ScriptPlayer.cameraX);
                  this.stateData[2] = bounds[1] - GameUtil.toPixel(ScriptPlayer.cameraY);
                  this.stateData[3] = bounds[2] - bounds[0];
                  this.stateData[4] = bounds[3] - bounds[1];
                  vals = this.stateData;
                  vals[5] = 0;
               }
            } else if(type >= 6 && this.tickCount % type == 0) {
               if(vals[17] != 0) {
                  w = vals[17];
                  int h = vals[18];
                  // Vertical facing scales w by 2/3 and h by 3/2 on the same axes, unlike the turn
                  // in the initial state.
                  if((this.owner.modeFlags & 3332) != 0) {
                     w = (w << 1) / 3;
                     h = h * 3 / 2;
                  }

                  this.stateData[1] = this.screenX - w;
                  this.stateData[2] = this.screenY - h;
                  this.stateData[3] = w << 1;
                  this.stateData[4] = h << 1;
               } else {
                  bounds = this.getScreenBounds();
                  this.stateData[1] = bounds[0] - GameUtil.toPixel(ScriptPlayer.cameraX);
                  this.stateData[2] = bounds[1] - GameUtil.toPixel(ScriptPlayer.cameraY);
                  this.stateData[3] = bounds[2] - bounds[0];
                  this.stateData[4] = bounds[3] - bounds[1];
                  vals = this.stateData;
                  vals[5] = 0;
               }

               vals = this.stateData;
               vals[5] = this.getPriority();
            }
         } else {
            if(vals[17] != 0) {
               w = vals[17];
               int h = vals[18];
               if((this.owner.modeFlags & 3332) != 0) {
                  w = (w << 1) / 3;
                  h = h * 3 / 2;
               }

               this.stateData[1] = this.screenX - w;
               this.stateData[2] = this.screenY - h;
               this.stateData[3] = w << 1;
               this.stateData[4] = h << 1;
            } else if((bounds = this.getScreenBounds()) != null) {
               this.stateData[1] = bounds[0] - GameUtil.toPixel(ScriptPlayer.cameraX);
               this.stateData[2] = bounds[1] - GameUtil.toPixel(ScriptPlayer.cameraY);
               this.stateData[3] = bounds[2] - bounds[0];
               this.stateData[4] = bounds[3] - bounds[1];
            }

            // Type 1 always sends its priority; a negative type sends it on every -type-th call of
            // the shared counter, so type -3 gives -1, -1, then the priority and a reset.
            if(type >= 0) {
               vals = this.stateData;
               vals[5] = this.getPriority();
            } else if(++idleCounter % -type != 0) {
               vals = this.stateData;
               vals[5] = -1;
            } else {
               idleCounter = 0;
               vals = this.stateData;
               vals[5] = this.getPriority();
            }
         }
      } else if(this.counterB == 1 && type == 3) {
         if(vals[17] != 0) {
            w = vals[17];
            int h = vals[18];
            if((this.owner.modeFlags & 3332) != 0) {
               w = (w << 1) / 3;
               h = h * 3 / 2;
            }

            this.stateData[1] = this.screenX - w;
            this.stateData[2] = this.screenY - h;
            this.stateData[3] = w << 1;
            this.stateData[4] = h << 1;
         } else {
            bounds = this.getScreenBounds();
            this.stateData[1] = bounds[0] - GameUtil.toPixel(ScriptPlayer.cameraX);
            this.stateData[2] = bounds[1] - GameUtil.toPixel(ScriptPlayer.cameraY);
            this.stateData[3] = bounds[2] - bounds[0];
            this.stateData[4] = bounds[3] - bounds[1];
         }

         vals = this.stateData;
         vals[5] = this.getPriority();
      }

      // The scheduled Actor gets a copy of the box data and a link back to this creature.
      stateActor.applyData(this.stateData, null);
      stateActor.setTarget(this);
      return stateActor;
   }

   final void onEvent(int event) {
      Record kindAttrs;
      int kind = (kindAttrs = this.attributes).values[13];
      Record durAttrs;
      int dur = (durAttrs = this.attributes).values[15];
      // End rule 0 also loses column 15 of its lifetime on each event, on top of the off-screen
      // check in update.
      if(kind == 0) {
         this.counterA -= dur;
      }

   }

   public final void render() {
      if(!this.hasFlag(4)) {
         if(!this.hasFlag(64)) {
            // Hidden until flushPending runs, and skipped when flag 4 or 64 is set.
            if(this.counterB != 2) {
               this.updateScreenPosition();
               if(this.renderer != null) {
                  this.renderer.layer.setPalette(this.layer);
                  this.renderer.setPosition(this.screenX, this.screenY);
                  this.renderer.draw();
               }

            }
         }
      }
   }

   // Returns collision priority scaled by owner's priority
   public final int getPriority() {
      int p;
      // Column 5 is a percentage of the owner's priority; for example, 50 * 80 / 100 = 40, and any
      // negative result is sent as -1.
      return (p = this.attributes.values[5] * this.owner.getPriority() / 100) < 0?-1:p;
   }
}
