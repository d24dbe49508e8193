/*
 * Plays game audio one track at a time: callers fill the static request fields through
 * queueEffect, which starts a new thread on the single instance, and run() takes the request,
 * stops and releases whatever was tracked, lazily loads the player from "/<id>.mid" or
 * "/<id>.wav", then starts it. lastEffect and lastStream record the current MIDI or WAV player so
 * stopEffect can stop only what is playing. The constructor must run before any other call, since
 * it sets the player arrays and the instance. The sound and music switches persist as records 1
 * and 2 of the "GameEffect" store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager implements Runnable {

    private static Player[] sound;

    private static boolean loop;
    /**
     * Per id, the kind of player: 0 for MIDI, 1 for WAV.
     */
    private static byte[] type;
    /**
     * Set while a queued request has not yet been copied by run().
     */
    private static boolean requestPending;
    private static SoundManager instance;
    private static Display gameDisplay;
    // index of the playing WAV player (type 1), -1 if none
    private static int lastStream = -1;
    // index of the playing MIDI player (type 0), -1 if none
    private static int lastEffect = -1;
    // index requested by the last queueEffect call, played by run()
    private static int pendingIndex;

    /**
     * The arrays are assigned before loadSettings, since disabling sound there calls stopAll,
     * which walks sound; the static switches already hold true from their initializers.
     */
    protected SoundManager(short size, Display display) {
        sound = new Player[size];
        gameDisplay = display;
        type = new byte[size];
        loadSettings();
        instance = this;
    }

    /**
     * On failure the slot keeps its previous value, and run() starts only a non-null player.
     */
    public static void loadPlayer(int id, byte typ) {
        try {
            switch (typ) {
                case 0:
                sound[id] = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
                break;
                case 1:
				sound[id] = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
                break;
            }
        } catch (Exception e) {
        }
    }

    private static void stopPlayer(Player player) throws Exception {
        if (player == null) {
            return;
        }
        if (player.getState() != Player.CLOSED) {
            player.stop();
        }
    }

    private static void releasePlayer(Player player) throws Exception {
        if (player == null) {
            return;
        }
        if (player.getState() != Player.CLOSED) {
            player.deallocate();
        }
    }

    /**
     * Always queues a MIDI (type 0) request.
     */
    public synchronized static void playEffect(int id, boolean loop) {
        if (soundEnabled) {
            queueEffect(id, loop, (byte) 0);
        }
    }

    /**
     * Polls every 100 ms until run() has copied the previous request, then stores this one and
     * starts a new thread to play it.
     */
    public synchronized static void queueEffect(int id, boolean loop, byte effectType) {
        if (soundEnabled) {
            try {
                // wait until the previous request has been picked up by run()
                while (requestPending) {
                    Thread.sleep(100);
                }
                requestPending = true;
                SoundManager.loop = loop;
                pendingIndex = id;
                type[id] = effectType;
                new Thread(instance).start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the player only when this id is the one currently tracked for its type.
     */
    public synchronized static void stopEffect(int id) {
        try {
            switch (type[id]) {
                case 0:
                if (lastEffect == id) {
                    stopPlayer(sound[lastEffect]);
                }
                break;
                case 1:
                if (lastStream == id) {
                    stopPlayer(sound[lastStream]);
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops every loaded player without releasing it.
     */
    public static void stopAll() {
        for (int x = 0; x < sound.length; x++) {
            if (sound[x] != null) {
                stopEffect(x);
            }
        }
    }

    public static void vibrate() {
        try {
            // Vibrates for 500 ms; failures are ignored.
            gameDisplay.vibrate(500);
        } catch (Exception e) {
        }
    }

    private static boolean soundEnabled = true;
    private static boolean musicEnabled = true;
    private static boolean initialized = true;

    private static void loadSettings() {
        // Record 1 holds the sound switch and record 2 the music switch, with nonzero meaning on;
        // a missing store gets two new records set to 1, and the fields keep their default true.
        if (SaveStore.exists("GameEffect")) {
            byte[] data = SaveStore.readRecord("GameEffect", 1);
            byte[] data2 = SaveStore.readRecord("GameEffect", 2);
            setSoundEnabled(data[0] != 0);
            setMusicEnabled(data2[0] != 0);
        } else {
            SaveStore.deleteRecord("GameEffect");
            SaveStore.addRecord("GameEffect", new byte[]{0x01});
            SaveStore.addRecord("GameEffect", new byte[]{0x01});
        }
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * The setting is saved before being applied; turning sound off also stops every player.
     */
    public static void setSoundEnabled(boolean b) {
        SaveStore.writeRecord("GameEffect", 1, new byte[]{(byte) (b ? 1 : 0)});
        soundEnabled = b;
        if (!b) {
            stopAll();
        }
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static void setMusicEnabled(boolean b) {
        SaveStore.writeRecord("GameEffect", 2, new byte[]{(byte) (b ? 1 : 0)});
        musicEnabled = b;
    }

    /**
     * The id of the last request, which may not have started playing yet.
     */
    public static int getLastIndex() {
        return pendingIndex;
    }

    public synchronized void run() {
        try {
            // This request's index and loop flag, read before the next request is let in.
            int pendingIndex = SoundManager.pendingIndex;
            boolean loop = SoundManager.loop;
            // Clearing the flag after copying lets the next queueEffect proceed without
            // overwriting this request.
            requestPending = false;
            stopAll();
            switch (type[pendingIndex]) {
                case 0:
                    // Whichever type starts, both tracked players are stopped and deallocated, and
                    // the other type's tracker is set to -1, so only one player is active at a
                    // time.
                    if (lastStream != -1) {
                        stopPlayer(sound[lastStream]);
                        releasePlayer(sound[lastStream]);
                        lastStream = -1;
                    }
                    if (lastEffect != -1) {
                        stopPlayer(sound[lastEffect]);
                        releasePlayer(sound[lastEffect]);
                    }
                    lastEffect = pendingIndex;
                    break;
                case 1:
                    if (lastStream != -1) {
                        stopPlayer(sound[lastStream]);
                        releasePlayer(sound[lastStream]);
                    }
                    if (lastEffect != -1) {
                        stopPlayer(sound[lastEffect]);
                        releasePlayer(sound[lastEffect]);
                        lastEffect = -1;
                    }
                    lastStream = pendingIndex;
                    break;
            }
            // Players are created on first use, and again if a previous one was closed.
            if (sound[pendingIndex] == null || sound[pendingIndex].getState() == Player.CLOSED) {
                loadPlayer(pendingIndex, type[pendingIndex]);
            }
            if (sound[pendingIndex] != null) {
                if (sound[pendingIndex].getState() != Player.PREFETCHED) {
                    sound[pendingIndex].prefetch();
                }
                if (loop) {
                    // A loop count of -1 repeats indefinitely; 1 plays once.
                    sound[pendingIndex].setLoopCount(-1);
                } else {
                    sound[pendingIndex].setLoopCount(1);
                }
                sound[pendingIndex].start();
            }
        } catch (Exception e) {
        }
    }
}
