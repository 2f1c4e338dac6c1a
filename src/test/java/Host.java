/*
 * Runs MicroEmulator's headless entry point on its own thread with in-memory record stores, and
 * polls Traffic's private currentDisplayable until the main menu list appears. menu resets the
 * shared state between tests: records, screen, seed and sound log. Screens are driven by calling
 * commandAction directly; settle then waits on the display's serial queue. Once loading has
 * stopped the frame thread, tick calls updateGame on the test thread. Records are four
 * little-endian bytes in stores named ByteStorage followed by a number.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Traffic in MicroEmulator's headless host with in-memory record stores, as the phone
 * does, and plays it through its own calls. The game canvas's frame thread is stopped once, so
 * that a test calls updateGame itself, one tick at a time.
 */
class Host {
    static Traffic traffic;
    /** The displayables shown while the MIDlet started, in order. */
    static Vector started = new Vector();
    static Sounds sounds = new Sounds();

    /** Records the sounds Traffic asks for: "+n" play, "-n" stop. */
    static class Sounds extends SoundPlayer {
        StringBuffer log = new StringBuffer();

        public void play(int sound) {
            log.append("+" + sound);
        }

        public void stop(int sound) {
            log.append("-" + sound);
        }
    }

    /** Starts the MIDlet when it is not running and comes back to the main menu, sound on. */
    static Traffic menu() throws Exception {
        // A test that exits leaves another MIDlet, or none, as current, so the next test starts a
        // new one.
        if (traffic == null || MIDletBridge.getCurrentMIDlet() != traffic) {
            start();
        }
        Traffic.soundPlayer = sounds;
        Traffic.optionFlags[0] = true;
        // Deleting every store means each test starts with no records on file.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        traffic.setScreen(4);
        traffic.pendingDigit = 0;
        traffic.random = new Random(1);
        sounds.log.setLength(0);
        // played is reset here, so the 50000-tick limit applies to each test separately.
        played = 0;
        settle();
        return traffic;
    }

    private static void start() throws Exception {
        started.removeAllElements();
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "Traffic"});
            }
        };
        host.start();
        traffic = null;
        Displayable shown = null;
        long end = System.currentTimeMillis() + 20000;
        // Traffic's own current screen: the display switches later, in its event thread, and a
        // slow start may show the splash for no time at all.
        while (!(shown instanceof List)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no menu");
            }
            Thread.sleep(5);
            try {
                traffic = (Traffic) MIDletBridge.getCurrentMIDlet();
                shown = (Displayable) field(traffic, "currentDisplayable");
                // Only changes are recorded, so a screen seen on many polls appears once.
                if (shown != null && (started.isEmpty() || started.lastElement() != shown)) {
                    started.addElement(shown);
                }
            }
            catch (RuntimeException starting) {
            }
        }
        // A first game makes the game canvas; its frame thread stops here, and later games reuse it.
        traffic.handleCommand(50, false);
        loading();
    }

    static Displayable current() {
        // This is null until start has found the MIDlet.
        return traffic == null ? null : Display.getDisplay(traffic).getCurrent();
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        // Private fields such as currentDisplayable, gameCanvas, thread and backBuffer are opened
        // by reflection.
        field.setAccessible(true);
        return field.get(owner);
    }

    static GameCanvas canvas() throws Exception {
        return (GameCanvas) field(traffic, "gameCanvas");
    }

    /** Chooses the item of the current list with that label. */
    static void select(String label) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                // The item is selected first and then SELECT_COMMAND is sent, as the list would
                // send it.
                traffic.commandAction(List.SELECT_COMMAND, list);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Presses the command of the current screen with that label. */
    static void press(String label) throws Exception {
        Displayable shown = current();
        // getCommands is not public, so it is reached by reflection on Displayable itself.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        Vector commands = (Vector) method.invoke(shown);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                traffic.commandAction(command, shown);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /**
     * Lets the display switch and then notify the screen it hides: each queues its work in the
     * display's event thread, so this waits for two rounds of that queue.
     */
    static void settle() throws Exception {
        // Waiting stops once another MIDlet is current, as after Exit.
        for (int round = 0; round < 2 && MIDletBridge.getCurrentMIDlet() == traffic; round++) {
            final Object done = new Object();
            synchronized (done) {
                Display.getDisplay(traffic).callSerially(new Runnable() {
                    public void run() {
                        synchronized (done) {
                            done.notify();
                        }
                    }
                });
                // done is locked before callSerially, so the notify cannot come before wait. Each
                // round is capped at 5 s, so a stalled queue slows a test instead of hanging it.
                done.wait(5000);
            }
        }
    }

    /** All the text of the current form. */
    static String text() {
        Form form = (Form) current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // Every item is taken to be a StringItem, and the texts are joined with no separator.
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /**
     * Waits for IntroThread to enter state 17 and the display to show its screen. A new game
     * canvas's frame thread is stopped, and the level it may have begun is loaded again from the
     * start of state 17.
     */
    static void loading() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The state is polled every millisecond for up to 5 s; on timeout, the code goes on
        // without an error.
        while (traffic.gameState != 17 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        settle();
        game = canvas();
        Thread frames = (Thread) field(game, "thread");
        if (frames.isAlive()) {
            // Clearing visible ends GameCanvas.run after its current frame, and join waits for
            // that, so updateGame never runs on two threads at once.
            game.visible = false;
            frames.join();
            // The level is played through to 26 once, then 17 is set again, so every caller leaves
            // loading in state 17, as with a reused canvas.
            traffic.setGameState(17);
            tickTo(26, 3);
            traffic.setGameState(17);
        }
    }

    /** Ticks a test has played; a rule that never ends fails it instead of hanging. */
    static int played;
    /** The canvas of the game being played. */
    static GameCanvas game;

    /**
     * Plays ticks as the frame thread does, after the frame being painted: the display's event
     * thread still paints the game canvas when it is shown, and the game waits while it is busy.
     */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (++played > 50000) {
                throw new AssertionError("still playing");
            }
            long end = System.currentTimeMillis() + 5000;
            // This waits up to 5 s for the event thread's paint to end, so updateGame does not
            // change the game mid-paint; after that it goes on anyway.
            while (game.busy && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            traffic.updateGame();
        }
    }

    /** Ticks until the game is in that state; fails after the given number of ticks. */
    static void tickTo(int state, int most) {
        // most counts ticks: tickTo(26, 3) allows up to three ticks, and a state already reached
        // takes none.
        for (int i = 0; traffic.gameState != state; i++) {
            if (i == most) {
                throw new AssertionError("state " + traffic.gameState + ", not " + state);
            }
            tick(1);
        }
    }

    /** Plays a level from its load to state 18. */
    static void countdown() {
        tickTo(26, 3);
        tickTo(18, 60);
    }

    /**
     * For the fork levels 1-11: turns junction 8 (kind 2, bottom entry) for the vehicle in the
     * spawner cell, right (state 2) for blue and yellow, left (3) for red, once it is free.
     */
    static void route() {
        for (int i = 0; i < 20; i++) {
            if (traffic.moverActive[0][i] && traffic.movers[i][0] == 4 && traffic.movers[i][1] == 6
                    && !traffic.signalFlags[0][7]) {
                int state = traffic.movers[i][9] == 0 ? 3 : 2;
                // '8' cycles the junction, so it is pressed only while the state differs, at most
                // once for each call.
                if (traffic.signalData[2][7] != state) {
                    traffic.handleKey('8');
                }
            }
        }
    }

    /** Routes every vehicle in a fork level until it is cleared. */
    static void clear(int most) {
        for (int i = 0; traffic.gameState == 18; i++) {
            if (i == most) {
                throw new AssertionError("not cleared, " + traffic.progress + " of "
                        + traffic.progressTarget);
            }
            route();
            tick(1);
        }
    }

    static int read(int name) {
        byte[] record = Traffic.readStorage(traffic, name);
        // Each byte is masked with 0xff and placed low byte first; a missing or short record reads
        // as 0.
        return record.length < 4 ? 0 : (record[3] & 0xff) << 24 | (record[2] & 0xff) << 16
                | (record[1] & 0xff) << 8 | (record[0] & 0xff);
    }

    static void write(int name, int value) throws Exception {
        // Bytes go lowest first, to match read: 300 is stored as 44, 1, 0, 0.
        byte[] data = {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        RecordStore store = RecordStore.openRecordStore("ByteStorage" + name, true);
        // Each write adds a record; tests write a store only once after menu has deleted it.
        store.addRecord(data, 0, 4);
        store.closeRecordStore();
    }
}
