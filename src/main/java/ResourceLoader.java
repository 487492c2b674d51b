/*
 * Loads sprite banks and texts from application resources. loadSpriteTable builds sprTable from
 * the "SPR" table, mapping each Integer id to its comma fields (field 0 the file name, field 1 a
 * compact flag), and sizes the sprites array; it must run before preloadSprite, which reads
 * sprites.length. preloadSprite and loadSprite read a sprite file through readBinary, build a
 * SpriteBank and store it in an empty slot that getSprite and unloadSprite later read or clear.
 * Texts come from /text.ini, either into a Hashtable through ResourceLoader2 or into a String
 * array, and useTextTable selects which path both loadTexts and getText use.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// Resource loader (sprites + text).
final class ResourceLoader {
    public static SpriteBank[] sprites;
    public static Hashtable sprTable;
    private static String[] texts;
    private static Hashtable textTable;
    private static boolean useTextTable = true;  // use the hashtable text path
    private static boolean loaded = false;

    public static void preloadSprite(int spriteId) {
        if (spriteId < 0 || spriteId >= sprites.length) return;
        // An already loaded slot is left alone, so calling this again is cheap.
        if (sprites[spriteId] != null) return;
        boolean shouldCompact = false;
        String[] desc = null;
        desc = (String[]) sprTable.get(new Integer(spriteId));
        if (desc != null) {
            String compact = desc[1];
            // A compact field of "0" turns on both flipping and compacting for the plain load.
            shouldCompact = Integer.parseInt(compact) == 0;
        }
        // Sprites used by the current monster types also load their action frames
        for (int spawn = 0; spawn < ScriptPlayer.characterTypes.length; spawn++) {
            int type = ScriptPlayer.characterTypes[spawn];
            if (type == -1) {
                break;
            }
            int[] stats = Monster.getMonsterStats(type);
            if (stats == null) continue;
            int sprite0 = stats[3];
            if (sprite0 == spriteId) {
                stats = Monster.getMonsterStats(ScriptPlayer.characterTypes[spawn]);
                if (stats != null && stats[3] == spriteId) {
                    // Stats column 34 sets the mask 1 << actionCount, e.g. a count of 3 gives mask
                    // 8, so loadSprite flips only action 3.
                    int actionCount = stats[34];
                    if (actionCount > 0) {
                        loadSprite(spriteId, 1 << actionCount, true, false);
                    } else {
                        loadSprite(spriteId, 1 << actionCount, shouldCompact, shouldCompact);
                    }
                } else if (ScriptPlayer.characterTypes[spawn] == -1) {
                    break;
                }
            }
        }
        // Final load with mask 1, which covers action 0; since loadSprite only fills an empty
        // slot, the first successful load above is the one kept.
        loadSprite(spriteId, 1, shouldCompact, shouldCompact);
    }

    // Loads a sprite by id, retrying up to twice after a GC when loading fails
    public static void loadSprite(int spriteId, int actionMask, boolean flipWhole, boolean applyCompact) {
        Exception err = null;
        int tries = 0;
        do {
            try {
                // On a retry, run a GC and pause briefly before trying again.
                if (err != null) {
                    System.gc();
                    Thread.sleep(10);
                    err = null;
                }
                StringBuffer path = new StringBuffer();
                String spriteName;
                if (sprTable != null) {
                    String[] entry = (String[]) sprTable.get(new Integer(spriteId));
                    spriteName = entry != null ? entry[0] : null;
                } else {
                    spriteName = null;
                }
                path.append("/").append(spriteName);
                // Sprites whose path contains "dummy" are skipped without loading.
                if (path.toString().indexOf("dummy") >= 0) return;
                byte[] data;
                // A missing resource returns at once with no retry.
                if ((data = readBinary(path.toString())) == null) {
                    new StringBuffer().append("the sprite:").append(path.toString()).append(" id:").append(spriteId).append(" is miss!!");
                    return;
                }
                // Files shorter than 26 bytes are ignored without error.
                if (data.length < 26) return;
                SpriteBank layer = new SpriteBank();
                layer.loadFromBytes(data, 0);
                // Walks the mask's bits up to its highest set bit or the bank's action count,
                // whichever ends first.
                for (int actionIndex = 0; actionMask >> actionIndex != 0 && actionIndex < layer.count; ++actionIndex) {
                    if (((actionMask >> actionIndex) & 1) != 0 && flipWhole) {
                        layer.applyFrame(actionIndex, 0, -1, -1);
                    }
                }
                if (flipWhole && applyCompact) {
                    layer.compact();
                }
                SpriteBank loaded = layer;
                // Never replaces a loaded bank; a later load of the same id is discarded.
                if (sprites != null && sprites[spriteId] == null) {
                    sprites[spriteId] = loaded;
                }
            } catch (Exception e) {
                e.printStackTrace();
                err = e;
            }
        } while (err != null && ++tries < 3);
    }

    public static void loadSpriteTable() {
        if (sprTable == null) {
            sprTable = new Hashtable();
            ResourceLoader2 loader = ResourceLoader2.getInstance();
            Hashtable allData = loader.getTable("SPR");
            // The array has one slot per entry and ids index it directly, so sprite ids must stay
            // below the entry count.
            sprites = new SpriteBank[allData.size()];
            Enumeration eKeys = allData.keys();
            while (eKeys.hasMoreElements()) {
                String key = (String) eKeys.nextElement();
                String strData = (String) allData.get(key);
                String[] parts = ResourceLoader2.split(strData, 0, ",");
                // Keys are stored as Integer to match the lookups in preloadSprite and loadSprite.
                sprTable.put(Integer.valueOf(key), parts);
            }
            loader.release("SPR");
        }
    }

    public static byte[] readBinary(String name) {
        byte[] data = null;
        try {
            // Publishes the resource name as GameFlow.loadStatus and yields briefly before
            // reading.
            GameFlow.loadStatus = name;
            GameFlow.sleep(1);
            InputStream is = "".getClass().getResourceAsStream(name);
            if (is != null) {
                // The buffer size comes from available() and is filled by a single read; any error
                // leaves null as the result.
                data = new byte[is.available()];
                is.read(data);
                is.close();
            }
        } catch (IOException e) {
            new StringBuffer().append("Error: GetBin Error ").append(name);
        } catch (Exception exception) {
            // ignored
        }
        return data;
    }

    public static void unloadSprite(int paramIndex) {
        if (paramIndex < 0 || paramIndex >= sprites.length) return;
        if (sprites != null) {
            // Clearing the slot lets a later preloadSprite load the sprite again.
            sprites[paramIndex] = null;
        }
    }

    public static SpriteBank getSprite(int paramIndex) {
        if (paramIndex < 0) return null;
        if (sprites != null) {
            // Null when the sprite is not loaded.
            return sprites[paramIndex];
        }
        return null;
    }

    public static String getText(int textId) {
        if (useTextTable) {
            // HashTable lookup (Integer key first, then String fallback with cache)
            String result = "";
            // Without a loaded table every id gives the empty string.
            if (textTable != null) {
                Integer intKey = new Integer(textId);
                result = (String) textTable.get(intKey);
                // The first lookup of an id falls back to its String key and moves the value, or
                // "" when absent, under the Integer key, e.g. "7" becomes 7, so later lookups hit
                // directly.
                if (result == null) {
                    // String key fallback (from text.ini parsing)
                    String strKey = String.valueOf(textId);
                    result = (String) textTable.get(strKey);
                    if (result == null) {
                        result = "";
                    }
                    // Cache the Integer key for future lookups
                    textTable.remove(strKey);
                    textTable.put(intKey, result);
                }
            }
            return result;
        } else {
            // String[] path
            if (texts == null) return "";
            if (textId < 0 || textId >= texts.length) return "";
            if (texts[textId] == null) return "";
            return texts[textId];
        }
    }

    public static void loadTexts() {
        if (useTextTable) {
            // HashTable path: parse /text.ini via ResourceLoader2
            if (textTable == null) {
                textTable = new Hashtable();
            }
            ResourceLoader2 loader = new ResourceLoader2();
            try {
                InputStream is = loader.getClass().getResourceAsStream("/text.ini");
                loader.load(is);
                is.close();
            } catch (Exception e) {
            }
            // Replaces the table created above with the loader's "TEXT" table.
            textTable = loader.getTable("TEXT");
        } else {
            // String[] path
            parseTextIni();
        }
    }

    private static void parseTextIni() {
        if (texts == null) {
            // Fixed at 1000 slots, so text ids must lie from 0 to 999.
            texts = new String[1000];
        }

        InputStream is = "".getClass().getResourceAsStream("/text.ini");
        String content = null;
        try {
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            content = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int count = 0;
        int len = content.length();
        // Running i up to len includes a final line without a trailing newline, which ends at len.
        for (int i = 0; i <= len; ) {
            int next = content.indexOf('\n', i);
            if (next < 0) {
                if (i > len) break;
                next = len;
            }
            String line = content.substring(i, next);

            // Lines starting with ":" or "//" are skipped as comments.
            if (line.startsWith(":") || line.startsWith("//")) {
                i = next + 1;
                continue;
            }

            // Lines are id,text
            int commaIdx = line.indexOf(",");
            // The id must be non-empty; everything after the first comma is kept, e.g. "12,Hello,
            // world" stores "Hello, world" at 12.
            if (commaIdx > 0) {
                String idStr = line.substring(0, commaIdx);
                String txtStr = line.substring(commaIdx + 1);
                int id = Integer.parseInt(idStr.trim());

                texts[id] = txtStr;
            }

            i = next + 1;
        }
    }
}
