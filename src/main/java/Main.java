import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it shows the game canvas and runs its loop.
public class Main extends MIDlet {

    static Main m_midlet;
    // true while the app is started and in the foreground
    static boolean running;
    private GameCanvas canvas;

    public Main() {
        m_midlet = this;
    }

    protected void startApp() {
        running = true;
        // the canvas and its loop thread are made once; a resume only shows it again
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startLoop();
        }
    }

    protected void pauseApp() {
        running = false;
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
