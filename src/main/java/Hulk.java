/*
 * MIDlet entry point: on the first startApp it builds and shows a full-screen canvas, reads sound,
 * cheat and version settings from application properties, and starts a thread that calls the
 * canvas's run repeatedly until destroyApp clears running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Hulk extends MIDlet implements Runnable {

    public static boolean running = false;
    public static GameCanvas canvas;
    public static String version;
    private Thread thread;
    static MIDlet midlet;
    static boolean cheatsEnabled;

    protected void startApp() {
        // startApp can be called again after a pause, and this guard keeps it from building a
        // second canvas and thread.
        if (!running) {
            HulkGame.soundOn = getAppProperty("sound") != null;

            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);

            midlet = this;

            Display.getDisplay(this).setCurrent(canvas);

            thread = new Thread(this);
            // Set before start so the loop sees true and does not exit at once.
            running = true;
            thread.start();

            cheatsEnabled = getAppProperty("turnonthecheats") != null;

            version = getAppProperty("MIDlet-Version");
        }

    }

    public void pauseApp() {
    }

    public void run() {
        while (running) {
            canvas.run();
        }
        // Reached once destroyApp clears running.
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        running = false;
    }
}
