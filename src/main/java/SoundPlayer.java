/*
 * Plays one sound at a time through a single Mobile Media API Player. loadSoundTable must run
 * first: it fills soundIds, which maps a sound index to a name id, and soundNames, which maps that
 * id to a resource file. playSound replaces the player when the index changes and stopSound closes
 * it. pauseSound and resumeSound stop the current sound and later restart it with the last loop
 * count, and currentSound and pausedSound use -1 for none.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static Player player;
    private static String[] soundNames;
    private static int currentSound;
    private static int currentLoops;
    private static int pausedSound;
    private static int[] soundIds;

    /**
     * Reads the SOUND table: ARRAY is a comma list of ids, NUM is the name count, and keys "0" to
     * NUM-1 hold the file names. The table is released afterwards.
     */
    public static void loadSoundTable() {
        ResourceLoader2 loader = ResourceLoader2.getInstance();
        final Hashtable table = loader.getTable("SOUND");
        soundIds = ResourceLoader2.parseInts((String) table.get("ARRAY"), 0, ",", 0);
        int count = loader.getInt("SOUND", "NUM");
        soundNames = new String[count];
        for (int i = 0; i < count; ++i) {
            soundNames[i] = (String) table.get(String.valueOf(i));
        }
        loader.release("SOUND");
    }

    /**
     * Opens /fileName from the jar as audio/x-wav when the name ends in .wav in any letter case,
     * otherwise as audio/midi, and prefetches it; any failure gives null.
     */
    private static Player createPlayer(String fileName) {
        String mediaType = "audio/midi";
        if (fileName.toLowerCase().endsWith(".wav"))
            mediaType = "audio/x-wav";
        try {
            InputStream is = "".getClass().getResourceAsStream("/" + fileName);
            Player player = Manager.createPlayer(is, mediaType);
            player.prefetch();
            return player;
        } catch (IOException e) {
            new StringBuffer().append("io\ufffd\ucce3\ufffd\ufffd").append(e.toString());
        } catch (MediaException me) {
            new StringBuffer().append("media\ufffd\ucce3\ufffd\ufffd").append(me.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The index goes through soundIds to a name id; for example, soundIds {3,0} makes index 0 play
     * soundNames[3]. Asking again for the current sound does nothing while it plays and restarts
     * the same player once it has stopped. currentSound is updated only after a successful start,
     * so a failed load leaves it at -1.
     */
    public static void playSound(int soundIndex, int loopCount) {
        if (soundIndex != currentSound) {
            int soundId = soundIds[soundIndex];
            String fileName = soundNames[soundId];
            stopSound();
            player = createPlayer(fileName);
        } else if (player.getState() == Player.STARTED) {
            return;
        }
        if (player != null) {
            try {
                player.setLoopCount(loopCount);
                player.realize();
                player.start();
                currentSound = soundIndex;
                currentLoops = loopCount;
            } catch (MediaException me) {
                new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3\ufffd\ufffd").append(me.toString());
            }
        }
    }

    /**
     * Stops and closes the player and marks no sound as current.
     */
    public static void stopSound() {
        if (player == null) return;
        try {
            player.stop();
            player.close();
            player = null;
        } catch (MediaException me) {
            new StringBuffer().append("\u0363\u05b9player\ufffd\ucce3\ufffd\ufffd").append(me.toString());
        }
        currentSound = -1;
    }

    /**
     * Remembers the playing sound for resumeSound; if nothing is playing, pausedSound is left
     * unchanged.
     */
    public static void pauseSound() {
        if (player != null && player.getState() == Player.STARTED) {
            pausedSound = currentSound;
            stopSound();
        }
        new StringBuffer().append("\ufffd\ufffd\ufffd\ufffdpause\ufffd\ufffd").append(pausedSound);
    }

    /**
     * Restarts the paused sound with the last loop count and clears the pause marker, so a second
     * call does nothing.
     */
    public static void resumeSound() {
        if (pausedSound >= 0) {
            new StringBuffer()
                    .append("\ufffd\u0436\u03fb\ufffd4\ufffd\ufffd\ufffd\u00b2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
                    .append(pausedSound);
            playSound(pausedSound, currentLoops);
            pausedSound = -1;
        }
    }

    static {
        // Start with no sound current or paused and a loop count of 1.
        currentSound = -1;
        currentLoops = 1;
        pausedSound = -1;
    }
}
