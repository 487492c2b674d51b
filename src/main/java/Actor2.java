/**
 * Base stage object holding a fixed-point position and depth, a bit set of flags, links in a
 * doubly linked list whose heads GameStage keeps, and an optional Renderer for its sprite. Each
 * position or depth setter raises flag 1 when the value really changes. update runs the sprite
 * timing step once per updateStarted cycle. render converts the world position to screen
 * coordinates relative to the ScriptPlayer camera and then draws. Subclasses override update,
 * render and the hooks that here return false, 0 or null.
 */
public class Actor2 implements EventListener {
   static final int TYPE_DOOR = 5;
   static final int TYPE_PLAYER = 100;
   static final int TYPE_EFFECT = 101;
   /**
    * Neighbours in the stage list; a null next marks the head, which unlink hands back to
    * GameStage.
    */
   Actor2 prev;
   Actor2 next;
   /**
    * -1 means the actor is in no list, and unlink restores it.
    */
   int listIndex = -1;
   int type;
   int auxValue;
   int posX;
   int posY;
   int depth;
   int offsetX;
   int offsetY;
   int screenX;
   int screenY;
   /**
    * Bit 1 marks a changed position, bit 4 hides the actor and skips its sprite step, and bit 64
    * only stops drawing.
    */
   int flags;
   Record attributes;
   int counterD;
   int frame;
   int modeFlags;
   Renderer renderer;
   protected boolean updateStarted;
   long sortKey;

   /**
    * Returns {left, top, right, bottom} in pixels for the current action and frame at the actor's
    * pixel position, or null when there is no sprite bank or no action (action below 0).
    */
   public final int[] getScreenBounds() {
      if (this.renderer != null && this.renderer.layer != null && this.renderer.getAction() >= 0) {
         int[] box = new int[4];
         this.renderer.layer.getFrameBounds(box, this.renderer.getAction(), this.renderer.getFrame(), GameUtil.toPixel(this.posX), GameUtil.toPixel(this.posY), 0);
         return box;
      } else {
         return null;
      }
   }

   public final boolean isOnScreen() {
      // Types 200, TYPE_EFFECT and 0 count as visible without any test.
      if (this.type != 200 && this.type != TYPE_EFFECT && this.type != 0) {
         int[] box = this.getScreenBounds();
         if (box == null) {
            // positions are 8.8 fixed point; the view is 240x320 pixels
            return this.posX >= ScriptPlayer.cameraX && this.posY >= ScriptPlayer.cameraY && this.posX <= ScriptPlayer.cameraX + 61440 && this.posY <= ScriptPlayer.cameraY + 81920;
         } else {
            // The box must overlap the 240 by 320 pixel view; e.g. with the camera at pixel (100,
            // 0), a box spanning x 90..110 passes because 110 >= 100 and 90 <= 340.
            return box[2] >= GameUtil.toPixel(ScriptPlayer.cameraX) && box[3] >= GameUtil.toPixel(ScriptPlayer.cameraY) && box[0] <= GameUtil.toPixel(ScriptPlayer.cameraX) + 240 && box[1] <= GameUtil.toPixel(ScriptPlayer.cameraY) + 320;
         }
      } else {
         return true;
      }
   }

   public boolean test(Actor actor) {
      return false;
   }

   /**
    * position holds x, y and depth in fixed point; every flag is cleared first, so only flag 1 is
    * set afterwards.
    */
   public final void initFromArray(int actorType, int[] position) {
      this.flags = 0;
      this.type = actorType;
      this.setPosX(position[0]);
      this.setPosY(position[1]);
      this.setDepth(position[2]);
      this.setFlag(1, true);
   }

   final void setFlag(int mask, boolean enabled) {
      if (enabled) {
         this.flags |= mask;
      } else {
         this.flags &= ~mask;
      }
   }

   final boolean hasFlag(int mask) {
      return (this.flags & mask) != 0;
   }

   void update() {
      // Repeat calls do nothing while updateStarted stays true; a hidden actor (flag 4) uses up
      // the step without advancing its sprite.
      if (!this.updateStarted) {
         this.updateStarted = true;
         if (!this.hasFlag(4)) {
            this.scaleGraphic();
         }
      }
   }

   void scaleGraphic() {
      if (this.renderer != null) {
         // While a script plays, the sprite advances by ten sixteenths of the normal delay, e.g.
         // 80 becomes 50.
         int delay = !ScriptPlayer.isPlaying() ? GameUtil.frameDelay : GameUtil.frameDelay * 10 / 16;
         this.renderer.update(delay);
      }
   }

   final void setTileX(int x) {
      this.setPosX(x << 8);
   }

   final void setTileY(int y) {
      this.setPosY(y << 8);
   }

   final void setTileZ(int z) {
      this.setDepth(z << 8);
   }

   public final void setPosition(int x, int y) {
      this.setPosX(x);
      this.setPosY(y);
   }

   public final void setTilePosition(int x, int y) {
      this.setTileX(x);
      this.setTileY(y);
   }

   private void setPosX(int x) {
      // Raising flag 1 only on a real change keeps actors that did not move from being marked.
      if (this.posX != x) {
         this.setFlag(1, true);
      }

      this.posX = x;
   }

   private void setPosY(int y) {
      if (this.posY != y) {
         this.setFlag(1, true);
      }

      this.posY = y;
   }

   private void setDepth(int z) {
      if (this.depth != z) {
         this.setFlag(1, true);
      }

      this.depth = z;
   }

   public void render() {
      if (!this.hasFlag(4)) {
         if (!this.hasFlag(64)) {
            this.updateScreenPosition();
            if (this.renderer != null) {
               // The int field layer picks the palette on the sprite bank before each draw.
               this.renderer.layer.setPalette(this.layer);
               this.renderer.setPosition(this.screenX, this.screenY);
               this.renderer.draw();
            }
         }
      }
   }

   final void updateScreenPosition() {
      // An actor at the camera's own position draws at screen (0, 0).
      this.screenX = GameUtil.toPixel(this.posX - ScriptPlayer.cameraX);
      this.screenY = GameUtil.toPixel(this.posY - ScriptPlayer.cameraY);
   }

   public int getPriority() {
      return 0;
   }

   public int getExtent() {
      return 0;
   }

   // square box of the default size centred on the actor
   void initBounds() {
      int size = MapLoader.tileSize;
      // e.g. a tile size of 16 gives {-8, -8, 16, 16}, offsets then width and height; getBounds
      // returns null until this runs.
      this.bounds = new int[]{-(size >> 1), -(size >> 1), size, size};
   }

   public int[] getBounds() {
      return this.bounds;
   }

   // adds the facing index (0..3) derived from the attack flags; type 0 also updates the player's direction
   public final int getAnimCode(int base) {
      int offset = 0;
      if (this.type == TYPE_PLAYER) {
         // The player's facing comes from PlayerActor.direction alone; the mask groups below are
         // tried in order and the first match wins.
         offset = PlayerActor.direction == 4112 ? 3 : 1;
      } else if ((this.modeFlags & 1028) != 0) {
         // e.g. frame 6 gives (6 - 1) % 4 = 1, so the result is base + 1.
         offset = (this.frame - 1) % 4;
         if (this.type == 0) {
            PlayerActor.direction = offset == 3 ? 4112 : 8256;
         }
      } else if ((this.modeFlags & 2304) != 0) {
         offset = (this.frame - 1) % 4;
         if (this.type == 0) {
            PlayerActor.direction = offset == 3 ? 4112 : 8256;
         }
      } else if ((this.modeFlags & 4112) != 0) {
         offset = 3;
         if (this.type == 0) {
            PlayerActor.direction = 4112;
         }
      } else if ((this.modeFlags & 8256) != 0) {
         offset = 1;
         if (this.type == 0) {
            PlayerActor.direction = 8256;
         }
      }

      return offset + base;
   }

   boolean isDead() {
      return false;
   }

   boolean isHidden() {
      return false;
   }

   boolean isSolid() {
      return false;
   }

   public final int compareBySortKey(Actor2 other) {
      long ownKey = this.sortKey;
      return ownKey > other.sortKey ? -1 : 1;
   }

   public void initAttributes() {
      this.attributes = Record.obtain();
   }

   void onEvent(int eventId) {
   }

   public final void addGraphic(SpriteBank layer) {
      // A null bank leaves any existing renderer unchanged; otherwise one renderer is created on
      // first use and reused.
      if (layer != null) {
         if (this.renderer == null) {
            this.renderer = new Renderer();
         }

         this.renderer.setLayer(layer);
      }
   }

   public final void updateGraphic(int action, int direction) {
      if (this.renderer != null) {
         this.renderer.setAction(action, direction, true);
      }
   }

   public final void setAnchor(int x, int y) {
      this.anchorX = x;
      this.anchorY = y;
   }

   /**
    * -1 marks an anchor that was never set.
    */
   int anchorX = -1;
   int anchorY = -1;
   /**
    * True while an EffectActor waits in the effect pool; its update then does nothing.
    */
   public boolean pooled = false;

   // removes this actor from its list; when it was the head, the list head moves to prev
   void unlink() {
      if (this.next != null) {
         // When a node follows, its back link is made to skip this actor.
         this.next.prev = this.prev;
      } else if (this.listIndex != -1 || this.prev != null) {
         GameStage.setHeadObject(this.listIndex, this.prev);
      }

      if (this.prev != null) {
         this.prev.next = this.next;
      }

      // Clearing the index and both links makes a second unlink do nothing.
      this.listIndex = -1;
      this.prev = this.next = null;
   }

   int counterA = 0;
   int[] bounds = null;
   int layer = 0;
   int counterB = 0;
   int counterC = 0;

   final void setFacing(int direction) {
      modeFlags = direction;
   }
}
