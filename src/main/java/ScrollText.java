/*
 * Holds one text box that can reveal its string a character at a time and scroll it up, down, left
 * or right inside a clipped rectangle. create must configure the geometry and mode before setText,
 * because setText reads scrollMode and width to decide whether to wrap. Each frame, update
 * advances either the reveal or the scroll offsets, and paint clips to the box, applies the
 * alignment bits and draws through the shared static BitmapFont. The static helpers use that same
 * renderer, so the color index and palette they set are seen by every instance.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollText {
 private String text;
 private int textLength;
 private int x;
 private int y;
 private int scrollSpeed;
 private int scrollMode;
 private int width;
 private int height;
 private int alignment;
 private int textExtent;
 private int textWidth;
 private short[] glyphs;
 private int scrollX = 0;
 private int scrollY = 0;
 private long lastScrollTime;
 private int visibleCount = 0;
 private boolean forceScroll = false;
 private int scrollAnchor;
 /**
  * Installed as the renderer's palette by showMessage.
  */
 private static int[] colorPalette = {16777215, 0, 16711680, 0, 65280, 0, 65535, 0, 16776960, 0, 15728782, 16777215, 15885601, 0, 16777215, -1, 16711680, -1, 65280, -1, 255, -1, 16776960, -1, 8388736, -1, 15885601, -1, 8355711, 0, 0, 16777215, 15466636, 16777215, 16225308, 0, 16225308, -1};
 public static BitmapFont renderer = new BitmapFont();

 public static ScrollText create(String text, int x, int y, int width, int height, int scrollMode, int scrollSpeed, int alignment) {
   ScrollText scrollText = new ScrollText();
   scrollText.configure(x, y, width, height, scrollMode, scrollSpeed, alignment);
   scrollText.setText(text);
   return scrollText;
 }

 public final boolean isTextFinished() {
   // showAllText sets visibleCount equal to textLength, and update increments it only while this
   // is false, so it never overshoots.
   if (this.visibleCount >= this.textLength) {
     return true;
   }
   return false;
 }

 public final void showAllText() {
   this.visibleCount = this.textLength;
 }

 public final void resetText() {
   // Clearing scrollAnchor makes the next paint recompute the centering offset.
   this.visibleCount = 0;
   this.scrollAnchor = 0;
 }

 public final void setPosition(int x, int y) {
   this.x = x;
   this.y = y;
 }

 public final void configure(int x, int y, int width, int height, int scrollMode, int scrollSpeed, int alignment) {
   this.x = x;
   this.y = y;
   this.width = width;
   this.height = height;
   this.scrollMode = scrollMode;
   this.scrollSpeed = scrollSpeed;
   this.alignment = alignment;
 }

 public final void setText(String text) {
   this.text = text;
   this.textLength = this.text.length();
   this.scrollX = 0;
   this.scrollY = 0;
   // horizontal modes draw a single line, so no wrapping is needed
   if (this.scrollMode != 3 && this.scrollMode != 4) {
     // textWidth comes from the first entry of the wrapped data and is compared with height in
     // update.
     short[] glyphData = renderer.wrapText(this.text, this.width);
     this.glyphs = new short[glyphData.length];
     System.arraycopy(glyphData, 0, this.glyphs, 0, glyphData.length);
     this.textWidth = renderer.getLinesHeight(this.glyphs[0]);
   }
   renderer.measureText(this.text, null);
   this.textExtent = BitmapFont.measuredWidth;
   // update waits more than 1000 ms after this timestamp before scrolling. Only setText records
   // it, so setTextKeepScroll keeps the current offsets and delay.
   this.lastScrollTime = GameUtil.gameTime;
   // New text appears in full at once; a character-by-character reveal only follows resetText.
   showAllText();
 }

 public final void setTextKeepScroll(String text) {
   this.text = text;
   this.textLength = this.text.length();
   if (this.scrollMode != 3 && this.scrollMode != 4) {
     short[] glyphData = renderer.wrapText(this.text, this.width);
     this.glyphs = new short[glyphData.length];
     System.arraycopy(glyphData, 0, this.glyphs, 0, glyphData.length);
     this.textWidth = renderer.getLinesHeight(this.glyphs[0]);
   }
   renderer.measureText(this.text, null);
   this.textExtent = BitmapFont.measuredWidth;
   showAllText();
 }

 public final String getText() {
   return this.text;
 }

 public final void setForceScroll(boolean forceScroll) {
   this.forceScroll = forceScroll;
 }

 public final void update() {
   // Each call reveals one more character and skips scrolling, so scrolling starts only after the
   // whole text is shown.
   if (!isTextFinished()) {
     this.visibleCount++;
     return;
   }
   switch (this.scrollMode) {
     case 0:
       return;
     case 1:
       // Mode 1 moves up: scrollY drops by scrollSpeed per call and, once below -textWidth, jumps
       // to height. With textWidth 40 and height 30, scrollY -41 resets to 30.
       if (this.textWidth > this.height || this.forceScroll) {
         // wrap around once the text has scrolled out of view
         if (this.scrollY + this.textWidth < 0) {
           this.scrollY = this.height;
         }
         if (GameUtil.gameTime - this.lastScrollTime > 1000L) {
           this.scrollY -= this.scrollSpeed;
         }
       }
       break;
     case 2:
       // Mode 2 mirrors mode 1, moving down and restarting at -textWidth once scrollY exceeds
       // textWidth.
       if (this.textWidth > this.height || this.forceScroll) {
         if (this.scrollY - this.textWidth > 0) {
           this.scrollY = -this.textWidth;
         }
         if (GameUtil.gameTime - this.lastScrollTime > 1000L) {
           this.scrollY += this.scrollSpeed;
           return;
         }
       }
       break;
     case 3:
       // Modes 3 and 4 scroll the single line left or right, comparing the measured textExtent
       // with width.
       if (this.textExtent > this.width || this.forceScroll) {
         if (this.scrollX + this.textExtent < 0) {
           this.scrollX = this.width;
         }
         if (GameUtil.gameTime - this.lastScrollTime > 1000L) {
           this.scrollX -= this.scrollSpeed;
           return;
         }
       }
       break;
     case 4:
       if (this.textExtent > this.width || this.forceScroll) {
         if (this.scrollX - this.textExtent > 0) {
           this.scrollX = -this.textExtent;
         }
         if (GameUtil.gameTime - this.lastScrollTime > 1000L) {
           this.scrollX += this.scrollSpeed;
           return;
         }
       }
       break;
     default:
       break;
   }
 }

 public final int getScrollX() {
   return this.scrollX;
 }

 public final int getWidth() {
   return this.width;
 }

 public final void setScrollX(int scrollX) {
   this.scrollX = scrollX;
 }

 public final void paint() {
   // Mode 1 insets the box by 2 pixels at top and bottom, shrinking both the clip and the text
   // origin.
   int i = 0;
   switch (this.scrollMode) {
     case 1:
       i = 2;
       break;
     default:
       break;
   }
   int px = this.x;
   int py = this.y + i;
   int width = this.width;
   int height = this.height - (i << 1);
   GameUtil.graphics.setClip(px, py, width, height);
   int textX = this.x + this.scrollX;
   int textY = this.y + this.scrollY + i;
   // The bits match the Graphics anchors: RIGHT (8) or HCENTER (1) move the origin to the right
   // edge or middle, BOTTOM (32) or VCENTER (2) to the bottom or middle.
   if ((this.alignment & 8) != 0) {
     textX += this.width;
   } else if ((this.alignment & 1) != 0) {
     textX += this.width >> 1;
   }
   if ((this.alignment & 32) != 0) {
     textY += this.height;
   } else if ((this.alignment & 2) != 0) {
     // The vertical middle ignores the mode 1 inset.
     textY = this.y + this.scrollY + (this.height >> 1);
   }
   if (this.scrollMode == 3 || this.scrollMode == 4) {
     renderer.drawString(GameUtil.graphics, getVisibleText(), textX, textY, this.alignment, true);
   } else {
     // The 2 pixel gap is undone by resetLineGap so other users of the shared renderer are
     // unaffected.
     renderer.lineGap = 2;
     if ((this.alignment & 2) != 0 && (this.alignment & 1) != 0) {
       // For text centred both ways the anchor is its top, computed on the first paint after
       // resetText. If that top lies above y, the text moves down by the overflow less 4 pixels: y
       // 100 and anchor 90 add 6.
       if (this.scrollAnchor == 0) {
         this.scrollAnchor = textY - (this.textWidth >> 1);
       }
       if (this.y > this.scrollAnchor) {
         textY += this.y - this.scrollAnchor - 4;
       }
     }
     renderer.drawWrapped(GameUtil.graphics, getVisibleText(), this.glyphs, textX, textY, 0, -1, this.alignment, -1);
     renderer.resetLineGap();
   }
   // Resets the clip to a fixed rectangle from the origin so later drawing is not confined to this
   // box.
   GameUtil.graphics.setClip(0, 0, 240, 320);
 }

 private String getVisibleText() {
   if (isTextFinished()) {
     return this.text;
   }
   StringBuffer stringBuffer = new StringBuffer();
   // The prefix is padded back to textLength with null characters, keeping the length of the text
   // that glyphs was wrapped from. "Hello" with visibleCount 2 gives "He" plus three null
   // characters.
   stringBuffer.append(this.text.substring(0, this.visibleCount));
   stringBuffer.setLength(this.textLength);
   return stringBuffer.toString();
 }

 public final int getTextExtent() {
   return this.textExtent;
 }

 public static void setColorIndex(int i) {
   renderer.setColorIndex(i);
 }

 public static void showMessage(String text) {
   // Loads the font from the given string, then sets the palette and a 250 duration on the shared
   // renderer.
   renderer.loadFont(text);
   renderer.setPalette(colorPalette);
   renderer.setDuration(250);
 }

 public static void drawTextWithFont(Graphics graphics, String text, int fontOffset, int x, int y, int anchor) {
   renderer.setColorIndex(fontOffset);
   renderer.drawString(graphics, text, x, y, anchor, true);
 }

 public static void drawTextCentered(Graphics graphics, String text, int y, int width, int height) {
   renderer.drawString(graphics, text, y, width, height, true);
 }

 public static void drawGlyphs(Graphics graphics, String text, int fontIndex, int x, int y, int width, int height, int color, int anchor) {
   short[] glyphData = renderer.wrapText(text, width);
   renderer.setColorIndex(fontIndex);
   renderer.drawWrapped(graphics, text, glyphData, x, y, 0, -1, anchor, -1);
 }
}
