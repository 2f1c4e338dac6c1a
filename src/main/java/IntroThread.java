/**
 * Started by Traffic once the loading screen shows: loads the stored high score, then shows
 * the screen that was asked for and, when a level is starting, loads it (state 17).
 */
public class IntroThread extends Thread {
    private Traffic traffic;

    public IntroThread(Traffic traffic) {
        this.traffic = traffic;
    }

    public void run() {
        byte[] record = Traffic.readStorage(traffic, 1);
        // A record shorter than four bytes leaves highScore at its current value.
        if (record.length >= 4) {
            // This rebuilds a little-endian int, low byte first; (b + 256) % 256 turns a signed
            // byte such as -1 into 255 before the shift.
            traffic.highScore = (record[3] + 256) % 256 << 24
                    | (record[2] + 256) % 256 << 16
                    | (record[1] + 256) % 256 << 8
                    | (record[0] + 256) % 256;
        }
        Traffic.setShowThread(traffic, false);
        traffic.setScreen(Traffic.getNextScreen(traffic));
        // levelStarting is cleared before state 17 is set, so a request loads one level once.
        if (traffic.levelStarting) {
            traffic.levelStarting = false;
            traffic.setGameState(17);
        }
    }
}
