import javax.microedition.lcdui.Display;

// Runs the MIDlet in this JVM the way org.microemu.app.Headless does, and presses keys on its canvas.
final class Emu {

    static final long FRAME = 80; // run() repaints about every 80 ms
    static GameCanvas canvas;

    // Starts the MIDlet once per JVM (Headless.main returns once startApp has run) and waits for the canvas.
    static GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
            for (int i = 0; i < 100 && canvas == null; i++) {
                if (Main.m_midlet != null && Display.getDisplay(Main.m_midlet).getCurrent() instanceof GameCanvas) {
                    canvas = (GameCanvas) Display.getDisplay(Main.m_midlet).getCurrent();
                } else {
                    Thread.sleep(100);
                }
            }
        }
        return canvas;
    }

    // Presses and releases a key on the event thread, as the phone would, with a few frames after each.
    static void press(int keyCode) throws InterruptedException {
        key(true, keyCode);
        frames(3);
        key(false, keyCode);
        frames(3);
    }

    static void key(final boolean down, final int keyCode) {
        Display.getDisplay(Main.m_midlet).callSerially(new Runnable() {
            public void run() {
                if (down) {
                    canvas.keyPressed(keyCode);
                } else {
                    canvas.keyReleased(keyCode);
                }
            }
        });
    }

    // Polls GameCanvas.currentScene every frame until it equals scene; false after timeoutMs.
    static boolean waitForScene(int scene, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameCanvas.currentScene != scene) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            frames(1);
        }
        return true;
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * FRAME);
    }
}
