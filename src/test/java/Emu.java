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

    // Starts the game, answers the sound question with the left soft key (music on, keyPhase 5) once
    // the logo is over, waits for the title (98) and opens the main menu (7) with key 5.
    static void toMainMenu() throws InterruptedException {
        start();
        for (int i = 0; i < 40 && GameCanvas.keyPhase != 5; i++) {
            frames(5);
            press(-6);
        }
        org.junit.Assert.assertTrue("title (98)", waitForScene(98, 30000));
        org.junit.Assert.assertTrue("main menu (7)", pressUntil(53, 7));
    }

    // Presses key until the screen is scene: a screen that is still sliding in takes no keys yet.
    static boolean pressUntil(int key, int scene) throws InterruptedException {
        for (int i = 0; i < 20 && GameCanvas.currentScene != scene; i++) {
            press(key);
            waitForScene(scene, 1500);
        }
        return GameCanvas.currentScene == scene;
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
