/*
 * Passes paint, key and hide events straight to Traffic, and run drives a fixed-rate loop when
 * init starts the thread. Each pass calls updateGame, then repaint and serviceRepaints, so a tick
 * is painted before the next tick starts. busy is raised only while paint is inside Traffic, so
 * other threads can wait for a paint to finish.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas of the splash, title, loading and game screens. Traffic paints it and
 * takes its keys. A delay hands the code to Traffic once, after that many ms; with no delay the
 * thread runs the game, one updateGame and repaint a frame, until visible is false.
 */
public class GameCanvas extends Canvas implements Runnable {
    public boolean running;
    public boolean visible;
    public boolean busy;
    private Traffic traffic;
    private int delay;
    private int code;
    private Thread thread;

    public GameCanvas(Traffic traffic, int delay, int code) {
        this.traffic = traffic;
        this.delay = delay;
        this.code = code;
        setFullScreenMode(true);
    }

    public void init(boolean run, boolean show) {
        running = run;
        visible = show;
        if (run) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            }
            catch (InterruptedException exception) {
            }
            traffic.handleCommand(code, false);
            return;
        }
        // visible is read on each pass, so setting it false from another thread ends the loop
        // after the frame under way.
        while (visible) {
            long start = System.currentTimeMillis();
            if (running) {
                traffic.updateGame();
                repaint();
                serviceRepaints();
            }
            // This sleeps for what is left of a 60 ms frame: a 45 ms frame waits 15 ms, and a 70
            // ms frame still waits 1 ms.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException exception) {
            }
        }
    }

    protected void paint(Graphics g) {
        busy = true;
        traffic.paintScreen(g);
        busy = false;
    }

    protected void keyPressed(int keyCode) {
        traffic.handleKey(keyCode);
    }

    // Only the game canvas runs a thread with no delay; hiding it tells Traffic play stopped.
    protected void hideNotify() {
        if (thread != null && delay == 0) {
            traffic.canvasHidden = true;
        }
    }
}
