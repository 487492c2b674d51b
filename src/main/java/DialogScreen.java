/*
 * Shows a dialog panel with scrolling text, an optional talker sprite and a continue icon, with
 * each panel's layout taken from a row of the POP table and each talker from the TALKER table,
 * both of which must be loaded before any open call. open or openSimple fills attributes from a
 * POP row, sets up the ScrollText panel, clears the flags and sets 0x02 (text showing). render
 * then draws the frame, sprite, text and icon. test reacts to confirm keys by first revealing all
 * text and then hiding or killing the dialog (flag 0x04). update kills a dialog once its delay
 * runs out. Four static slots hold shared screens that hasActiveScreen and releaseAll inspect.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

final class DialogScreen extends Actor2 {
    /**
     * One int row per POP entry, indexed by position; column 0 is the pop type checked in render
     * and test, columns 1 to 4 are the frame's x, y, width and height, and columns 5 to 8 feed
     * ScrollText.
     */
    static int[][] popTable;
    private static int[][] talkerTable; // [0]=sprite id, [1]=anchorY
    public static DialogScreen primaryScreen;
    public static DialogScreen secondaryScreen;
    public static DialogScreen overlayScreen;
    public static DialogScreen spareScreen;

    /**
     * Compared against GameUtil.gameTime minus lastTick in update; stays 500 unless openSimple
     * sets another delay.
     */
    private long frameDelay = 500;
    private long lastTick = 0;
    /**
     * Passed as the last argument to ScriptPlayer.drawFrame; only releaseAll sets it, and nothing
     * shown here clears it.
     */
    private boolean closing = false;
    private ScrollText textPanel;
    private boolean repeatOnEnd;     // if true, the dialog is closed once its text is confirmed
    /**
     * Continue-icon renderer, created lazily on the first render pass and kept across later opens.
     */
    private Renderer menuPanel;

    // -------------------- LOAD POP TABLE --------------------
    static void loadPopTable() {
        // Loads only once; later calls return at once, even after the ResourceLoader2 table is
        // released.
        if (popTable != null) return;
        ResourceLoader2 rl = ResourceLoader2.getInstance();
        Hashtable allData = rl.getTable("POP");
        popTable = new int[allData.size()][];
        for (int i = 0; i < popTable.length; i++) {
            // Rows are fetched by keys "0" to size-1, so the POP table needs consecutive numeric
            // keys.
            String strData = (String) allData.get(String.valueOf(i));
            int[] intData = ResourceLoader2.parseInts(strData, 0, ",", 0);
            popTable[i] = new int[intData.length];
            System.arraycopy(intData, 0, popTable[i], 0, intData.length);
        }
        // Only popTable is kept, so the raw table can be released after copying.
        rl.release("POP");
    }

    // -------------------- LOAD TALKER TABLE --------------------
    static void loadTalkerTable() {
        if (talkerTable != null) return;
        ResourceLoader2 rl = ResourceLoader2.getInstance();
        Hashtable allData = rl.getTable("TALKER");
        talkerTable = new int[allData.size()][];
        for (int i = 0; i < talkerTable.length; i++) {
            talkerTable[i] = new int[2];
            String strData = (String) allData.get(String.valueOf(i));
            // Only the first two comma fields are used; a row with fewer fields throws.
            String[] parts = ResourceLoader2.split(strData, 0, ",");
            talkerTable[i][0] = Integer.parseInt(parts[0]);
            talkerTable[i][1] = Integer.parseInt(parts[1]);
        }
        rl.release("TALKER");
    }

    // -------------------- STATUS --------------------
    public static boolean hasActiveScreen() {
        // Primary and secondary screens count only while alive (0x04 clear) and still showing text
        // (0x02 set); the overlay counts whenever it is alive, even after its text is confirmed.
        if (DialogScreen.primaryScreen != null && !DialogScreen.primaryScreen.hasFlag(0x04) && DialogScreen.primaryScreen.hasFlag(0x02)) return true;
        if (secondaryScreen != null && !secondaryScreen.hasFlag(0x04) && secondaryScreen.hasFlag(0x02)) return true;
        if (overlayScreen != null && !overlayScreen.hasFlag(0x04)) return true;
        return false;
    }

    // -------------------- RELEASE ALL --------------------
    // Draws all dialog screens; the overlay is marked as closing
    public static void releaseAll() {
        if (DialogScreen.primaryScreen != null) {
            DialogScreen.primaryScreen.render();
        }
        if (DialogScreen.secondaryScreen != null) {
            DialogScreen.secondaryScreen.render();
        }
        if (DialogScreen.overlayScreen != null) {
            DialogScreen.overlayScreen.render();
            // Set after the render call, so the closing look only reaches the overlay's frame on
            // its next render.
            DialogScreen.overlayScreen.closing = true;
        }
    }

    // -------------------- SCROLL TEXT DISPLAY --------------------
    // Update text (changes the text without reinitializing)
    public final void showText(String text, int flag) {
        new StringBuffer().append(equals(DialogScreen.primaryScreen) ? " mc:" : " other:").append(text);
        // The first call builds the panel from the POP row's own width and mode 3; later calls
        // keep the panel's current layout and only swap the text, so attributes must already be
        // set by an open.
        if (textPanel == null) {
            textPanel = ScrollText.create(text, attributes.values[5], attributes.values[6], attributes.values[7], attributes.values[4], 1, attributes.values[8], 3);
        } else {
            textPanel.setText(text);
        }
    }

    // -------------------- OPEN - begin a dialog --------------------
    // Parameters: popType (POP table index), textId, talkerIndex (out of range = no character), repeatFlag (close when confirmed)
    public final void open(int popType, int textId, int talkerIndex, boolean repeatFlag) {
        // A fresh Record per open; popType must be a valid POP row index.
        attributes = Record.obtain();
        attributes.setValues(popTable[popType]);
        // Mode 20 is the default and pop type 2 uses 3; the mode is the last ScrollText argument.
        int textMode = 20;
        if (popType == 2) {
            textMode = 3;
        }
        int sprType;
        // An out-of-range talker index or an unloaded talker sprite both mean no portrait:
        // renderer is cleared so render skips the sprite.
        if ((talkerIndex < 0) || (talkerIndex >= talkerTable.length)) {
            sprType = 0;
            if (renderer != null) {
                renderer = null;
            }
        } else {
            SpriteBank sprLayer = ResourceLoader.getSprite(talkerTable[talkerIndex][0]);
            if (sprLayer == null) {
                sprType = 0;
                if (renderer != null) {
                    renderer = null;
                }
            } else {
                addGraphic(sprLayer);
                // TALKER column 1 is kept in anchorY, which render passes as the second argument
                // of the sprite's drawFrame.
                anchorY = talkerTable[talkerIndex][1];
                sprType = 1;
            }
        }
        // Width adjustment if no sprite and type 0 or 1
        int popW = attributes.values[7];  // attr[7] = popWidth
        // Without a portrait, pop types 0 and 1 stretch the text to the screen's right edge: with
        // screenWidth 240 and text x 10, the width becomes 230.
        if ((sprType == 0) && (popType == 0 || popType == 1)) {
            popW = GameUtil.screenWidth - attributes.values[5];
        }
        // Show text
        new StringBuffer().append(equals(DialogScreen.primaryScreen) ? " mc:" : " other:").append(ResourceLoader.getText(textId));
        if (textPanel == null) {
            textPanel = ScrollText.create(ResourceLoader.getText(textId), attributes.values[5], attributes.values[6], popW, attributes.values[4], 1, attributes.values[8], textMode);
        } else {
            textPanel.configure(attributes.values[5], attributes.values[6], popW, attributes.values[4], 1, attributes.values[8], textMode);
            textPanel.setText(ResourceLoader.getText(textId));
        }
        // Reset after setting the text so a reused panel restarts its scroll from the beginning.
        textPanel.resetText();
        repeatOnEnd = repeatFlag;
        // Init dialog object - clear and enable
        flags = 0;
        setFlag(0x02, true);
        setFlag(0x04, false);
    }

    // Simplified open for objects - show text and close automatically
    // delay: how long after opening the dialog closes
    public final void openSimple(int popType, int textId, int delay) {
        frameDelay = delay;
        // Starts the auto-close countdown: opened at gameTime 1000 with delay 500, update kills
        // the dialog on the first call at gameTime 1500 or later.
        lastTick = GameUtil.gameTime;

        attributes = Record.obtain();
        attributes.setValues(popTable[popType]);

        // No sprite, text only
        new StringBuffer().append(equals(DialogScreen.primaryScreen) ? " mc:" : " other:").append(ResourceLoader.getText(textId));
        if (textPanel == null) {
            textPanel = ScrollText.create(ResourceLoader.getText(textId), attributes.values[5], attributes.values[6],
                  attributes.values[7], attributes.values[4], 1, attributes.values[8], 3);
        } else {
            textPanel.configure(attributes.values[5], attributes.values[6], attributes.values[7], attributes.values[4], 1, attributes.values[8], 3);
            textPanel.resetText();
            textPanel.setText(ResourceLoader.getText(textId));
        }
        // Simple dialogs never show a portrait.
        renderer = null;

        flags = 0;
        setFlag(0x02, true);
    }

    // -------------------- UPDATE --------------------
    // Closes the dialog once frameDelay has passed since it was opened
    public final void update() {
        if (hasFlag(0x04)) return;  // dead

        // If wait complete, close
        if (GameUtil.gameTime - lastTick >= frameDelay) {
            setFlag(0x04, true);
        }
    }

    // -------------------- RENDER --------------------
    // Draws the panel, the talker sprite, the text and the continue icon
    public final void render() {
        // Dead dialogs draw nothing, not even the frame.
        if (hasFlag(0x04)) return;

        // When text is no longer showing (confirmed but not dead), it is still updated and painted
        // here; together with the check below, the text is painted exactly once per render
        // whichever way 0x02 stands.
        if (!hasFlag(0x02)) {
            finishFrame();
        }
        // Draw panel
        ScriptPlayer.drawFrame(attributes.values[1], attributes.values[2], attributes.values[3], attributes.values[4], 0, closing);

        // Sprite talker
        if (renderer != null) {
            hasFlag(0x02);
            renderer.layer.setPalette(0);
            int anchor = anchorY;
            // posX and posY are converted by GameUtil.toPixel before drawing.
            int screenX = GameUtil.toPixel(posX);
            int screenY = GameUtil.toPixel(posY);
            // A failing sprite draw is printed and swallowed so the text and icon still draw.
            try {
                if (renderer.layer != null) {
                    SpriteBank layer = renderer.layer;
                    Graphics graphics = GameUtil.graphics;
                    layer.drawFrame(graphics, anchor, screenX, screenY, 0, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Text and continue icon
        if (hasFlag(0x02)) {
            finishFrame();
            int fx = attributes.values[1];
            int fy = attributes.values[2];
            int fw = attributes.values[3];
            int fh = attributes.values[4];
            int popType = attributes.values[0];
            // Only pop types 0, 1, 2 and 4 get a continue icon.
            if ((popType == 2) || (popType == 4) || (popType == 0) || (popType == 1)) {
                // The first pass only builds and places the icon; drawing starts on the next
                // render.
                if (menuPanel == null) {
                    menuPanel = new Renderer();
                    SpriteBank iconLayer = ResourceLoader.getSprite(41);
                    if (iconLayer != null) {
                        menuPanel.setLayer(iconLayer);
                        menuPanel.setAction(14);
                        if (popType == 0) {
                            // The icon sits at the frame's bottom-right corner, except pop type 1,
                            // which uses the fixed x 240.
                            menuPanel.setPosition(fx + fw, fy + fh);
                        } else if (popType == 1) {
                            menuPanel.setPosition(240, fy + fh);
                        } else {
                            menuPanel.setPosition(fx + fw, fy + fh);
                        }
                    }
                } else {
                    // Advances the icon animation by GameUtil.frameDelay before drawing it.
                    menuPanel.update(GameUtil.frameDelay);
                    menuPanel.draw();
                }
            }
        }
    }

    // -------------------- FINISHFRAME --------------------
    // Updates and paints the text panel
    private void finishFrame() {
        // Needs textPanel, so a show or open call must come first; the color index is reset to 0
        // before each paint.
        textPanel.update();
        ScrollText.setColorIndex(0);
        textPanel.paint();
    }

    // -------------------- TEST - actions on keypress --------------------
    // Confirm keys finish the text or close the dialog
    public final boolean test(Actor callerActor) {
        // Keys 11 and 5 confirm: while text is still scrolling, a press reveals it all; once
        // finished, the next press unregisters the dialog and clears 0x02.
        if (GameUtil.isKeyDown(11)
              || GameUtil.isKeyDown(5)) {
            if (attributes.values[0] == 0) {
                if (textPanel.isTextFinished()) {
                    Actor.unregister(this);
                    setFlag(0x02, false);
                    // Pop types 0 and 1 die only when repeatOnEnd is set; otherwise they stay
                    // alive and render keeps drawing the frame and text.
                    if (repeatOnEnd) setFlag(0x04, true);
                } else {
                    textPanel.showAllText();
                }
            } else if (attributes.values[0] == 1) {
                if (textPanel.isTextFinished()) {
                    Actor.unregister(this);
                    setFlag(0x02, false);
                    if (repeatOnEnd) setFlag(0x04, true);
                } else {
                    textPanel.showAllText();
                }
            } else if (attributes.values[0] == 2) {
                // Other pop types than 0, 1, 2 and 4 ignore confirm keys.
                if (textPanel.isTextFinished()) {
                    setFlag(0x02, false);
                    Actor.unregister(this);
                    // Always closes (repeatOnEnd ignored)
                    setFlag(0x04, true);
                } else {
                    textPanel.showAllText();
                }
            } else if (attributes.values[0] == 4) {
                if (textPanel.isTextFinished()) {
                    setFlag(0x02, false);
                    Actor.unregister(this);
                    setFlag(0x04, true);
                } else {
                    textPanel.showAllText();
                }
            }
        }
        // Returns false while key 18 or 19 is down
        if (GameUtil.isKeyDown(18) ||
              GameUtil.isKeyDown(19)) {
            return false;
        }
        return true;
    }
}
