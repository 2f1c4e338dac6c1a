/*
 * Keeps one MMAPI player for each sound number from 0 to 7. play closes any earlier player for
 * that number and builds a new one from the wav resource, so a repeated sound restarts instead of
 * overlapping.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sounds/N.wav from the jar through MMAPI, each from its start in a new player; sound 7,
 * the music of play, loops until stopped. Where the device has no sound, the failure is dropped.
 */
public class SoundPlayer {
    private Player[] players = new Player[8];

    public void play(int sound) {
        // Closing first leaves at most one live player per number; the catch in stop covers an
        // empty slot for a sound that was never played.
        stop(sound);
        try {
            InputStream inputstream = getClass().getResourceAsStream("/sounds/" + sound + ".wav");
            players[sound] = Manager.createPlayer(inputstream, "audio/x-wav");
            players[sound].realize();
            if (sound == 7) {
                players[sound].setLoopCount(-1);
            }
            players[sound].start();
        }
        catch (Exception exception) {
        }
    }

    public void stop(int sound) {
        try {
            players[sound].close();
        }
        catch (Exception exception) {
        }
    }
}
