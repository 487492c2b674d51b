/*
 * Loads a level from a Hashtable into static map state that drawing and movement code share.
 * loadLevel either uses one background image (scrolling mode) or loads tile layers through
 * Renderer. In the tiled case it turns the last layer into the byte grid tiles, hides that layer
 * and ORs bit 4 into cells under type 3 or 4 objects. isBlocked tests positions against that grid,
 * and draw paints the background or map plus the first sprite. setMapNames must run before
 * loadLevel.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MapLoader {
    private static Renderer[] sprites = null;
    static int tileSize;
    static int layerCount;
    static int viewWidth;
    static int viewHeight;
    static int mapWidth;
    static int mapHeight;
    static byte[][] tiles;
    static SpriteBank[] entities;
    private static int[] spriteIds;
    private static int[] spriteOrigin;
    private static int spriteCount;
    private static int[] viewport;
    static int offsetX;
    static int offsetY;
    static int topMargin = 0;
    private static boolean scrolling = false;
    private static String[] mapNames;
    static Image backImage;
    static String imageName;

    // Translates the raw tile codes of a layer into collision flags.
    private static void remapTiles(int index) {
        for (int y = 0; y < tiles.length; y++) {
            for (int x = 0; x < tiles[y].length; x++) {
                // Masking with 0xFF makes a byte of -1 read as 255, so it matches that case.
                int val = Renderer.getTile(index, y, x) & 0xFF;
                switch (val) {
                    case 1:
                        val = 0;
                        break;
                    case 2:
                        val = 8;
                        break;
                    case 3:
                        val = 2;
                        break;
                    case 255:
                        val = 1;
                        break;
                    default:
                        val = 0;
                        break;
                }
                tiles[y][x] = (byte) val;
            }
        }
    }

    /**
     * Walks GameStage's list from the head through prev links and marks the cells under each type
     * 3 or type 4 object.
     */
    private static void markMovingActors() {
        Actor2 curr = GameStage.getHeadObject(0);
        Actor2 next = null;
        while (curr != null) {
            next = curr.prev;
            if (curr.type == 3) {
                markRegion(curr, 0, 4, false);
            }
            if (curr.type == 4) {
                markRegion(curr, 0, 4, false);
            }
            curr = next;
        }
    }

    static boolean isInside(int x, int y) {
        // Bounds are strict, so 0 and mapWidth themselves count as outside; the upper y limit is
        // shifted by offsetY.
        return (x > 0 && y > 0 && x < mapWidth && y < mapHeight + offsetY);
    }

    static boolean isBlocked(int x, int y, int flag) {
        // Probes the centre and four corners of a tileSize square, converted to map pixels by
        // adding offsetX and subtracting offsetY. With tileSize 16, offsetX 0, offsetY 20, x 40
        // and y 50, the centre is cell (2,1), both corner columns are 2 and the rows are 22/16=1
        // and 37/16=2. Division truncates toward zero, so pixel -1 still maps to index 0.
        boolean bl = isTileFlagged((x + offsetX) / tileSize, (y - offsetY) / tileSize, flag);
        return bl ||
                isTileFlagged((x - tileSize / 2 + offsetX) / tileSize, (y + (tileSize / 2 - 1) - offsetY) / tileSize,
                        flag) ||
                isTileFlagged((x + (tileSize / 2 - 1) + offsetX) / tileSize, (y + (tileSize / 2 - 1) - offsetY) / tileSize,
                        flag) ||
                isTileFlagged((x - tileSize / 2 + offsetX) / tileSize, (y - tileSize / 2 - offsetY) / tileSize, flag) ||
                isTileFlagged((x + (tileSize / 2 - 1) + offsetX) / tileSize, (y - tileSize / 2 - offsetY) / tileSize, flag);
    }

    private static boolean isTileFlagged(int i, int j, int flag) {
        if (tiles != null && i < tiles.length && i >= 0 && j < tiles[i].length && j >= 0) {
            if ((tiles[i][j] & flag) != 0) {
                return true;
            }
            return false;
        } else if (viewport != null) {
            int x0 = i * tileSize;
            int y0 = j * tileSize;
            if (x0 < viewport[0] || y0 < viewport[1] || x0 >= viewport[0] + viewport[2] ||
                    y0 >= viewport[1] + viewport[3]) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    private static void markRegion(Actor2 o, int flag, int mask, boolean invert) {
        if (o == null || o.bounds == null || tiles == null) {
            return;
        }
        if (o.bounds[2] == 0 || o.bounds[3] == 0) {
            return;
        }
        // bounds holds x, y, width and height in pixels, relative to the object's position. With
        // tileSize 16, position (20,5) and bounds {0,0,30,10}: tileX 1, tileY 0, tileW
        // 50/16-1+1=3, tileH 1, so columns 1 to 3 of row 0 are marked.
        int tileX = (o.bounds[0] + GameUtil.toPixel(o.posX)) / tileSize;
        int tileY = (o.bounds[1] + GameUtil.toPixel(o.posY)) / tileSize;
        int tileW = (o.bounds[0] + GameUtil.toPixel(o.posX) + o.bounds[2]) / tileSize - tileX + 1;
        int tileH = (o.bounds[1] + GameUtil.toPixel(o.posY) + o.bounds[3]) / tileSize - tileY + 1;
        if (tileW <= 0) {
            tileW = 1;
        }
        if (tileH <= 0) {
            tileH = 1;
        }
        int Y = 0;
        while (Y < tileW) {
            for (int y = 0; y < tileH; y++) {
                // Cells outside the grid are skipped. Bits are only ORed in and never cleared, so
                // marks last until the grid is rebuilt.
                if (tileX + Y >= 0 && tileY + y >= 0 && tileX + Y < tiles.length && tileY + y < tiles[tileX + Y].length) {
                    tiles[tileX + Y][tileY + y] = (byte) (tiles[tileX + Y][tileY + y] | mask);
                }
            }
            Y += 1;
        }
    }

    public static void draw() {
        if (scrolling) {
            // Java's % keeps the sign of a negative camera position, so such a shift is clamped to
            // 0.
            int shift = GameUtil.toPixel(ScriptPlayer.cameraX) % backImage.getWidth();
            if (shift < 0) {
                shift = 0;
            }
            // Draws the image from shift onward at the left edge and its first shift columns after
            // it, so the background wraps horizontally; anchor 20 is TOP|LEFT.
            GameUtil.graphics.drawRegion(backImage, shift, 0, backImage.getWidth() - shift,
                    backImage.getHeight(), 0, 0, MapLoader.offsetY, 20);
            GameUtil.graphics.drawRegion(backImage, 0, 0, shift, backImage.getHeight(), 0, backImage.getWidth() - shift,
                    MapLoader.offsetY, 20);
        } else {
            Renderer.paintMap(GameUtil.graphics, MapLoader.offsetX, MapLoader.offsetY, 0);
        }
        if (sprites != null && sprites.length > 0 && sprites[0] != null) {
            Graphics g = GameUtil.graphics;
            int sh = offsetY;
            // Only the first sprite is drawn, clipped to the 240-pixel-wide strip above offsetY;
            // the clip is then reset to 240 by 320.
            g.setClip(0, 0, 240, sh);
            sprites[0].update();
            sprites[0].draw();
            g = GameUtil.graphics;
            sh = 320;
            g.setClip(0, 0, 240, sh);
        }
    }

    public static void loadSprites(Hashtable table) {
        // The empty key holds the sprite count and the origin x and y, with y moved down by
        // Hud.bw. Key i gives the sprite index in field 0 and the stored id in field 2.
        String[] fragments = ResourceLoader2.split((String) table.get(""), 0, ",");
        if (fragments != null) {
            spriteCount = Integer.parseInt(fragments[0]);
            spriteIds = new int[spriteCount];
            sprites = new Renderer[spriteCount];
            spriteOrigin = new int[2];
            spriteOrigin[0] = Integer.parseInt(fragments[1]);
            spriteOrigin[1] = Integer.parseInt(fragments[2]) + Hud.bw;
            entities = new SpriteBank[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                String spriteInfo = (String) table.get(String.valueOf(i));
                fragments = ResourceLoader2.split(spriteInfo, 0, ",");
                int idx = Integer.parseInt(fragments[0]);
                ResourceLoader.preloadSprite(idx);
                entities[i] = ResourceLoader.getSprite(idx);
                ScriptPlayer.markCharacterUsed(idx);
                spriteIds[i] = Integer.valueOf(fragments[2]).intValue();
                sprites[i] = new Renderer(entities[i], spriteOrigin[0], spriteOrigin[1]);
                sprites[i].setAction(0, -1);
            }
        }
    }

    public static void setMapNames(String[] ar) {
        mapNames = ar;
    }

    public static void loadLevel(Hashtable table) {
        SpriteBank l = null;
        String mapCfg = (String) table.get("CFG");
        if (mapCfg != null) {
            String[] frags = ResourceLoader2.split(mapCfg, 0, ",");
            // CFG fields: 0 scrolling flag, 1 image name, 2 top margin, 3 and 4 map size, 5 to 8
            // viewport x, y, width and height. The image is reloaded only when its name changes.
            scrolling = Integer.parseInt(frags[0]) != 0;
            topMargin = Integer.parseInt(frags[2]);
            if (!frags[1].equals(imageName)) {
                Exception error = null;
                backImage = null;
                imageName = frags[1];
                // Retry until the background image could be loaded, freeing memory between attempts.
                do {
                    try {
                        if (error != null) {
                            System.gc();
                            Thread.sleep(100L);
                        }
                        backImage = Image.createImage("/" + imageName + ".png");
                        error = null;
                    } catch (Exception ex) {
                        error = ex;
                        ex.printStackTrace();
                    }
                } while (error != null);
            }
            mapWidth = Integer.parseInt(frags[3]);
            mapHeight = Integer.parseInt(frags[4]);
            viewport = new int[4];
            viewport[0] = Integer.parseInt(frags[5]);
            viewport[1] = Integer.parseInt(frags[6]);
            viewport[2] = Integer.parseInt(frags[7]);
            viewport[3] = Integer.parseInt(frags[8]);
            // The grid is rebuilt below only when not scrolling, so scrolling levels rely on the
            // viewport alone.
            tiles = null;
        } else {
            int tmp;
            topMargin = tmp = 0;
            scrolling = tmp != 0;
            viewport = null;
        }
        String spr = (String) table.get("");
        // The six ints are layer count, tile size, offset x, offset y (raised by topMargin), view
        // width and view height.
        int[] conf = ResourceLoader2.parseInts(spr, 0, ",", 6);
        tileSize = conf[1];
        layerCount = conf[0];
        viewWidth = conf[4];
        viewHeight = conf[5];
        offsetX = conf[2];
        offsetY = conf[3] + topMargin;
        if (scrolling) {
            return;
        }
        Renderer.initView(viewWidth, viewHeight, tileSize, tileSize);
        // The last layer serves as the grid source: it gets no sprite bank, is remapped into tiles
        // and is then hidden.
        int j = layerCount - 1;
        int clrMid = 0;
        while (clrMid < layerCount) {
            String layerCfg = (String) table.get("LL" + clrMid);
            String[] cfg = ResourceLoader2.split(layerCfg, 0, ",");
            l = null;
            if (!scrolling && j != clrMid) {
                int n = Integer.parseInt(cfg[0]);
                ResourceLoader.preloadSprite(n);
                l = ResourceLoader.getSprite(n);
                ScriptPlayer.markCharacterUsed(n);
            }
            new StringBuffer().append("ll[LL_MAP_NAME]:").append(cfg[2]);
            // Each layer's files share the prefix in field 2. mapNames needs at least three
            // suffixes: index 0 for bgData, 1 for mapData and 2 for colData.
            String bgPath = cfg[2] + mapNames[0];
            byte[] bgData = ResourceLoader.readBinary(bgPath);
            GameFlow.sleep(1);
            String colPath = cfg[2] + mapNames[2];
            byte[] colData = ResourceLoader.readBinary(colPath);
            GameFlow.sleep(1);
            String mapPath = cfg[2] + mapNames[1];
            byte[] mapData = ResourceLoader.readBinary(mapPath);
            Renderer.loadLayer(clrMid, mapData, bgData, colData, l, 0, 16, 0, 0);
            clrMid += 1;
        }
        mapWidth = Renderer.getLayerWidth(0);
        mapHeight = Renderer.getLayerHeight(0);
        int c = 0;
        int h = Renderer.getColumns(0);
        int w = Renderer.getRows(0);
        tiles = null;
        // Remapping must come before markMovingActors, because remapTiles overwrites every cell.
        tiles = new byte[h][w];
        remapTiles(j);
        Renderer.setLayerVisible(j, false);
        markMovingActors();
    }

    public static void releaseSprites() {
        if (sprites != null) {
            int len = sprites.length;
            for (int i = 0; i < len; i++) {
                if (sprites[i] != null) {
                    sprites[i] = null;
                }
            }
            sprites = null;
        }
        for (int i = 0; i < layerCount; i++) {
            Renderer.unloadLayer(i);
        }
    }
}
