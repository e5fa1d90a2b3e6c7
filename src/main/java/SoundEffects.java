/*
 * Loads twelve bundled sound resources into prefetched players and plays them one at a time.
 * loadAll must run before play. play stops the sound recorded in currentIndex and then starts the
 * requested one, so a new effect cuts off the previous one; stopAll halts and rewinds every
 * player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundEffects {
    public String[] soundPaths = {
        "/title.wav", // 0
        "/flop.wav", // 1
        "/turn.wav", // 2
        "/river.wav", // 3

        "/popup.mid", // 4
        "/call.mid", // 5
        "/bet.mid", // 6
        "/raise.mid", // 7
        "/allin.mid", // 8
        "/fold.mid", // 9

        "/chat.mid", // 10
        "/select.mid" // 11
    };

    /**
     * Slot i holds the player for soundPaths[i], and stays null if loading it failed.
     */
    public Player[] players = new Player[12];
    /**
     * A value of -1 means nothing has played yet.
     */
    public int currentIndex = -1;

    public SoundEffects() {
    }

    public final void loadAll() {
        for (int i = 0; i < 12; i++) {
            loadSound(i);
        }
    }

    private void loadSound(int index) {
        System.out.println("Gamesound Mid2wav code 1");
        try {
            InputStream stream = getClass().getResourceAsStream(soundPaths[index]);
            // The MIME type follows the extension: "/flop.wav" gets audio/x-wav, and "/bet.mid"
            // gets audio/midi.
            if (soundPaths[index].endsWith(".mid")) {
                players[index] = Manager.createPlayer(stream, "audio/midi");
            } else {
                players[index] = Manager.createPlayer(stream, "audio/x-wav");
            }
            // Realizing and prefetching at load time shortens the delay before start().
            players[index].realize();
            players[index].prefetch();
        } catch (Exception e) {
            System.out.println("Failed to load SFX " + soundPaths[index]);
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    public final void play(int index) {
        if (GameSettings.getInstance().soundOn) {
            try {
                // Replaying the same index stops and rewinds it first, so it restarts from the
                // beginning.
                if (currentIndex != -1) {
                    stopSound(currentIndex);
                }
                players[index].start();
            } catch (Exception ex) {
            }

            // This is set even when start() threw, so the next play still stops this slot.
            currentIndex = index;
        }
    }

    private void stopSound(int index) {
        try {
            players[index].stop();
            // stop() only pauses: rewinding makes the next start() play the sound from its beginning.
            players[index].setMediaTime(0);
        } catch (Exception ex) {

        }
    }

    public final void stopAll() {
        // Each slot's exception is swallowed by stopSound, so null slots are passed over.
        for (int i = 0; i < 12; i++) {
            stopSound(i);
        }
    }
}
