/*
 * Runs short-lived sprite effects and number displays configured by rows of the EFFECT table,
 * keyed by each row's first number. The create methods take an instance from a pool of twenty
 * (allocating when it is empty), load its row with initEffect, place it in fixed point and link it
 * into stage list 0. Each update decides from the row whether the effect has finished, by
 * animation end, lifetime, owner state or frame count, and recycle unlinks it and pushes it back.
 * render draws the sprite and, for number styles, one digit module per character.
 */
import java.util.Hashtable;

final class EffectActor extends Actor2 {
   /**
    * Free instances sit in slots 0 to poolSize - 1; the top one is handed out first.
    */
   private static EffectActor[] pool = new EffectActor[20];
   private static int poolSize = 0;
   private Actor2 target;
   private SpriteEntry owner;
   private int effectId;
   /**
    * Gives each initialised effect a distinct auxValue: 2000, 2001 and so on.
    */
   private static int nextEffectSerial = 0;
   /**
    * -1 means no number has been set.
    */
   private int value;
   private String text;
   public long startTime;
   public int frame;
   /**
    * Digit module bases per drawn frame for styles 2, 3 and 4; e.g. style 2 on its third frame
    * uses the set starting at module 30.
    */
   private int[] waveOffsets;
   private int[] bounceOffsets;
   private int[] stepOffsets;
   private int textWidth;
   private int textHeight;
   private static Hashtable effectTable;

   public EffectActor() {
      this.value = -1;
      this.text = null;
      this.frame = 0;
      this.waveOffsets = new int[]{0, 20, 30, 20, 0};
      this.bounceOffsets = new int[]{20, 40, 50, 40, 20};
      this.stepOffsets = new int[]{40, 30, 20};
      this.textWidth = 0;
      this.textHeight = 0;
   }

   public static void initPool() {
      for(int i = 0; i < pool.length; ++i) {
         pool[i] = new EffectActor();
      }

      poolSize = pool.length;
   }

   private static EffectActor acquire() {
      EffectActor effect;
      // Pops the top instance and clears its slot, so the pool never holds one that is in use.
      if (poolSize > 0) {
         effect = pool[poolSize - 1];
         pool[poolSize - 1] = null;
         --poolSize;
      } else {
         effect = new EffectActor();
      }

      effect.pooled = false;
      return effect;
   }

   public static Actor2 createEffect(int kind, int effectId, int[] position) {
      EffectActor effect = acquire();
      effect.initFromArray(TYPE_EFFECT, position);
      GameStage.linkObject(effect, 0);
      effect.initEffect(effectId);
      return effect;
   }

   public static Actor2 createTargetedEffect(int effectId, Actor2 anchor, int number) {
      EffectActor effect = acquire();
      // initEffect and setValue run before placement because the text size decides where the
      // number appears.
      effect.initEffect(effectId);
      effect.setValue(number);
      int width = effect.textWidth;
      int height = effect.textHeight;
      int spread = effect.attributes.values[7];
      int driftX = effect.attributes.values[8];
      int driftY = effect.attributes.values[9];
      int mode = effect.attributes.values[5];
      int anchorHeight = anchor.getBounds()[3];
      int anchorX = GameUtil.toPixel(anchor.posX);
      int anchorY = GameUtil.toPixel(anchor.posY);
      int x;
      int y;
      if (mode == 1) {
         // Style 1 centres the text above the anchor's box: e.g. text 30 by 12 over an anchor 24
         // high at pixel (100, 200) starts at (85, 164).
         x = -(width >> 1);
         y = -height;
         if (driftX > 0) {
            // e.g. driftX 20 gives randomInt(0, 20) - 10, an offset near zero that update then
            // shrinks.
            effect.offsetX = GameUtil.randomInt(0, driftX) - (driftX >> 1);
         }

         if (driftY > 0) {
            // Negative so the starting offset points upward, drawn from the driftY - 20 to driftY
            // range.
            effect.offsetY = -GameUtil.randomInt(driftY - 20, driftY);
         }

         x = anchorX + x;
         y = anchorY + (y - anchorHeight);
      } else {
         // Other styles scatter the text up to spread pixels sideways and between spread and
         // spread / 2 pixels above the anchor's top, less the text height.
         x = anchorX + GameUtil.randomInt(-spread, spread);
         y = anchorY + (GameUtil.randomInt(-spread, -(spread >> 1)) - anchorHeight - height);
      }

      effect.initFromArray(TYPE_EFFECT, new int[]{x << 8, y << 8, 2816});
      GameStage.linkObject(effect, 0);
      return effect;
   }

   public static Actor2 createAttachedEffect(int effectId, Actor2 anchor, SpriteEntry entry) {
      EffectActor effect = acquire();
      effect.initEffect(effectId);
      int[] position;
      (position = new int[3])[0] = GameUtil.toPixel(anchor.posX) << 8;
      position[1] = GameUtil.toPixel(anchor.posY) << 8;
      // Effect 11 sits at depth -256 and every other id at 2560.
      if (effectId == 11) {
         position[2] = -256;
      } else {
         position[2] = 2560;
      }

      effect.initFromArray(TYPE_EFFECT, position);
      // target and owner let update follow the anchor and end the effect when either goes away.
      effect.target = anchor;
      effect.owner = entry;
      GameStage.linkObject(effect, 0);
      return effect;
   }

   public final int getDelay() {
      return this.attributes.values[2];
   }

   /**
    * Column 1 picks the sprite bank, column 2 the action (below 0 means none), and column 3 equal
    * to 1 mirrors it with direction -1.
    */
   private void initEffect(int id) {
      this.effectId = id;
      this.attributes = Record.obtain();
      this.attributes.setValues((int[])effectTable.get(new Integer(id)));
      this.resetTimer();
      this.addGraphic(ResourceLoader.getSprite(this.attributes.values[1]));
      int action;
      if ((action = this.attributes.values[2]) >= 0) {
         int direction = 1;
         if (this.attributes.values[3] == 1) {
            direction = -1;
         }

         this.updateGraphic(action, direction);
      }

      this.auxValue = 2000 + nextEffectSerial++;
   }

   // measures the number text; every digit is taken to be as large as the first digit module
   public final void setValue(int number) {
      // Only number styles (column 5 non-zero) keep a value; with -1 the size stays 0 by 0.
      if (this.attributes != null) {
         if (this.attributes.values[5] != 0) {
            this.value = number;
            this.text = String.valueOf(this.value);
            this.textWidth = 0;
            this.textHeight = 0;
            if (this.value != -1) {
               int length = this.text.length();
               int digitBase = 0;
               if (this.attributes.values[5] == 4) {
                  digitBase = this.stepOffsets[this.stepOffsets.length - 1];
               }

               int[] box = null;

               // e.g. "123" with a digit module 10 wide gives textWidth 30 and textHeight equal to
               // that module's height.
               for(int i = 0; i < length; ++i) {
                  if (box == null) {
                     box = new int[4];
                     this.renderer.layer.getModuleBounds(box, digitBase + 8, 0, 0, 0);
                  }

                  this.textWidth += box[2] - box[0];
                  int height;
                  if ((height = box[3] - box[1]) > this.textHeight) {
                     this.textHeight = height;
                  }
               }

            }
         }
      }
   }

   /**
    * Restarts lifetime and frame count and clears flag 4 so the effect updates and draws again.
    */
   public final void resetTimer() {
      this.startTime = GameUtil.gameTime;
      this.setFlag(4, false);
      this.frame = 0;
   }

   /**
    * True once strictly more than column 4's time units have passed since resetTimer.
    */
   public final boolean isExpired() {
      return GameUtil.gameTime - this.startTime > (long)this.attributes.values[4];
   }

   public final void update() {
      if (!this.pooled) {
         if (!this.hasFlag(4)) {
            if (!super.updateStarted) {
               super.updateStarted = true;
               this.scaleGraphic();
               int mode;
               if ((mode = this.attributes.values[5]) != 0) {
                  switch(mode) {
                  case 1:
                     // Integer division shrinks the drift toward zero, e.g. 10, 3, 1, 0; the
                     // effect is recycled once both offsets are zero.
                     this.offsetY /= 3;
                     this.offsetX /= 3;
                     if (this.offsetX == 0 && this.offsetY == 0) {
                        this.recycle();
                     }

                     this.setTilePosition(GameUtil.toPixel(this.posX) + this.offsetX, GameUtil.toPixel(this.posY) + this.offsetY);
                     return;
                  case 2:
                     // Ends after the five wave frames; render advances frame, not update.
                     if (this.frame >= this.waveOffsets.length) {
                        this.recycle();
                        return;
                     }
                     break;
                  case 3:
                     if (this.frame >= this.bounceOffsets.length) {
                        this.recycle();
                     }
                     break;
                  case 4:
                     // Style 4 is not ended here.
                     return;
                  }

                  return;
               } else {
                  // Non-number effects keep their pixel position plus offset, or take the target's
                  // pixel position when attached.
                  int x = GameUtil.toPixel(this.posX) + this.offsetX;
                  int y = GameUtil.toPixel(this.posY) + this.offsetY;
                  if (this.target != null) {
                     x = GameUtil.toPixel(this.target.posX);
                     y = GameUtil.toPixel(this.target.posY);
                     // An attached effect ends when its owner entry has state 0 or its target
                     // reports dead.
                     if (this.owner.state == 0 || this.target.isDead()) {
                        this.recycle();
                        return;
                     }
                  }

                  int playMode = this.attributes.values[3];
                  if (this.attributes.values[2] >= 0) {
                     // Play mode 0 ends when the animation finishes, and effect 16 also calls
                     // GameFlow.clearFade; other modes end after a positive lifetime.
                     if (playMode == 0) {
                        if (this.renderer == null) {
                           this.unlink();
                        } else if (this.renderer.isFinished()) {
                           if (this.effectId == 16) {
                              GameFlow.clearFade();
                           }

                           this.recycle();
                           return;
                        }
                     } else if (this.attributes.values[4] > 0 && this.isExpired()) {
                        this.recycle();
                        return;
                     }
                  } else if (this.attributes.values[4] > 0 && this.isExpired()) {
                     new StringBuffer().append("m_effectID = ").append(this.effectId);
                     this.recycle();
                     return;
                  }

                  this.setTilePosition(x, y);
               }
            }
         }
      }
   }

   private void recycle() {
      // Unlinks first so the stage keeps no recycled instance; the record goes back to Record.
      this.unlink();
      if (this != null) {
         Record.recycle(this.attributes);
         this.attributes = null;
         this.renderer = null;
         // With a full pool the instance is not kept.
         if (poolSize < pool.length) {
            this.owner = null;
            this.target = null;
            this.next = null;
            this.prev = null;
            this.pooled = true;
            pool[poolSize] = this;
            ++poolSize;
         }
      }

   }

   public final void render() {
      if (!this.hasFlag(4)) {
         if (!this.hasFlag(64)) {
            this.updateScreenPosition();
            if (this.renderer != null) {
               this.renderer.layer.setPalette(this.layer);
               this.renderer.setPosition(this.screenX, this.screenY);
               int action = this.attributes.values[2];
               if (this.attributes.values[5] != 0) {
                  int baseX = this.screenX;
                  int baseY = this.screenY;
                  // Only positive numbers draw digits; 0 and -1 show the sprite alone.
                  if (this.value != 0 && this.value > 0) {
                     int length = this.text.length();
                     // first module index of the digit set used for this frame
                     int digitBase = 0;
                     int gap;
                     switch(this.attributes.values[5]) {
                     case 2:
                        if (this.frame < this.waveOffsets.length) {
                           digitBase = this.waveOffsets[this.frame];
                        }
                        break;
                     case 3:
                        if (this.frame < this.bounceOffsets.length) {
                           digitBase = this.bounceOffsets[this.frame];
                        }
                        break;
                     case 4:
                        if (this.frame < this.stepOffsets.length) {
                           digitBase = this.stepOffsets[this.frame];
                        } else {
                           digitBase = this.stepOffsets[this.stepOffsets.length - 1];
                        }

                        switch(this.frame) {
                        case 0:
                        case 1:
                           // A marker module sits right of the text and moves in as frame grows:
                           // gap is 3 at frame 0, 2 at frame 1, and 0 from frame 3; frames 0 and 1
                           // use module 60, later ones 61.
                           if ((gap = this.stepOffsets.length - this.frame) < 0) {
                              gap = 0;
                           }

                           this.renderer.layer.drawModule(GameUtil.graphics, 60, baseX + this.textWidth + gap - 8, baseY - 7, 0, 0, 0);
                           break;
                        default:
                           if ((gap = this.stepOffsets.length - this.frame) < 0) {
                              gap = 0;
                           }

                           this.renderer.layer.drawModule(GameUtil.graphics, 61, baseX + this.textWidth + gap - 8, baseY - 7, 0, 0, 0);
                        }
                     }

                     int digitWidth = 0;

                     for(int i = length - 1; i >= 0; --i) {
                        // Subtracting 48, the code of '0', turns a digit character into 0 to 9;
                        // e.g. '7' with base 20 draws module 27.
                        int module = digitBase + (this.text.charAt(i) - 48);
                        if (digitWidth == 0) {
                           digitWidth = this.renderer.layer.getModuleWidth(digitBase + 8);
                        }

                        // Digits sit 15 pixels apart, shifted left by one digit width; e.g. digit
                        // 2 with width 10 lands at baseX + 20.
                        int digitX = baseX + i * 15 - digitWidth;
                        int digitY = baseY - 3;
                        this.renderer.layer.drawModule(GameUtil.graphics, module, digitX, digitY, 0, 0, 0);
                     }

                     // frame advances only while digits are drawn, and update's style 2 and 3
                     // checks count these frames.
                     ++this.frame;
                  }
               }

               this.renderer.setPosition(this.screenX, this.screenY);
               if (action >= 0) {
                  this.renderer.draw();
               }
            }

         }
      }
   }

   static void loadEffectTable() {
      // Rows are read by the keys "0" to size - 1, but each is stored under its own first number,
      // so row order does not set the effect id.
      if (effectTable == null) {
         effectTable = new Hashtable();
         ResourceLoader2 res = ResourceLoader2.getInstance();
         Hashtable table = res.getTable("EFFECT");
         int size = table.size();
         for(int i = 0; i < size; ++i) {
            new Integer(i);
            String entry = (String)table.get(String.valueOf(i));
            entry = ResourceLoader2.clean(entry);
            int[] values = ResourceLoader2.parseInts(entry, 0, ",", 0);
            effectTable.put(new Integer(values[0]), values);
         }

         res.release("EFFECT");
      }

   }

}
