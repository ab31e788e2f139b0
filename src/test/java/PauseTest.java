import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Issue 6's jobs: the pause menu (11) in a story fight, and an interruption by the phone (hideNotify).
public class PauseTest {

    // Starts the game once and walks 7 -> 67 (story) -> 70 -> 71 -> 9 -> 61 ... -> 10 unless a fight runs.
    private static GameCanvas fight() throws Exception {
        if (Emu.canvas == null) {
            Emu.toMainMenu();
        }
        if (GameCanvas.currentScene == 11) {
            Emu.frames(15);
            Emu.press(-7); // back to the paused fight
        }
        if (GameCanvas.currentScene == 7 || GameCanvas.currentScene > 66) { // menu, title or loader 81
            assertTrue("main menu (7)", Emu.waitForScene(7, 20000));
            Emu.frames(15);
            assertTrue("game type (67)", Emu.pressUntil(-5, 67)); // first entry
            Emu.frames(25); // the panel slides in before keys count
            Emu.press(-4); // option 1, story
            Emu.frames(10);
            assertTrue("hero pick (70)", Emu.pressUntil(-5, 70));
            Emu.frames(15);
            Emu.press(-5);
        }
        assertTrue("fight (10)", Emu.waitForScene(10, 60000));
        Emu.frames(10);
        return Emu.canvas;
    }

    // Right soft key in the fight: music stops, 11 opens (88 and 89 return to it); Back, then "continue",
    // return to 10 with the fight track.
    @Test
    public void pauseAndResume() throws Exception {
        fight();
        int kept = GameCanvas.currentScene; // 10, or 65 if the round just ended
        Emu.press(-7);
        assertTrue("pause menu (11)", Emu.waitForScene(11, 2000));
        assertNull("music stopped", GameCanvas.player);
        Emu.frames(15);
        Emu.press(-2);
        Emu.press(-5); // volume
        assertTrue("volume (88)", Emu.waitForScene(88, 3000));
        Emu.frames(15);
        Emu.press(-7);
        assertTrue("back to 11", Emu.waitForScene(11, 3000));
        Emu.frames(15);
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-5); // help (the menu reopens on row 0)
        assertTrue("help (89)", Emu.waitForScene(89, 3000));
        Emu.frames(15);
        Emu.press(-7);
        assertTrue("back to 11", Emu.waitForScene(11, 3000));
        Emu.frames(15);
        Emu.press(-7); // Back
        assertTrue("fight again", Emu.waitForScene(kept, 2000));
        assertNotNull("fight track restarted", GameCanvas.player);
        Emu.press(-7);
        assertTrue("pause menu (11)", Emu.waitForScene(11, 2000));
        Emu.frames(15);
        assertNull("music stopped", GameCanvas.player);
        Emu.press(-5); // OK on "continue"
        assertTrue("continue returns to the fight", Emu.waitForScene(kept, 2000));
        assertNotNull("fight track restarted", GameCanvas.player);
    }

    // Quit: Up wraps to the last row, OK opens dialog 2056; Back closes it, OK again and OK goes 81 -> 7.
    @Test
    public void quitToMainMenu() throws Exception {
        fight();
        Emu.press(-7);
        assertTrue("pause menu (11)", Emu.waitForScene(11, 2000));
        Emu.frames(15);
        Emu.press(-1);
        Emu.press(-5);
        Emu.press(-7); // closes the dialog only
        Emu.frames(5);
        assertEquals("still paused", 11, GameCanvas.currentScene);
        Emu.press(-5);
        Emu.press(-5);
        assertTrue("loader (81)", Emu.waitForScene(81, 5000));
        assertTrue("main menu (7)", Emu.waitForScene(7, 20000));
    }

    // hideNotify in a fight: music stops, 11 with 按#键返回 (showNotify keeps 11 silent); other keys are
    // dropped; '#' clears it.
    @Test
    public void interruptionShowsPauseMenu() throws Exception {
        final GameCanvas c = fight();
        final int kept = GameCanvas.currentScene;
        assertTrue("MIDlet running", Main.running);
        javax.microedition.lcdui.Display.getDisplay(Main.m_midlet).callSerially(new Runnable() {
            public void run() {
                c.hideNotify();
                c.showNotify();
            }
        });
        Emu.frames(3);
        assertEquals("pause menu (11)", 11, GameCanvas.currentScene);
        assertTrue("message shown", c.debugLog);
        assertNull("music stopped", GameCanvas.player);
        Emu.frames(15);
        Emu.press(-7);
        assertTrue("keys dropped", c.debugLog && GameCanvas.currentScene == 11);
        Emu.press(35);
        assertFalse("'#' clears the message", c.debugLog);
        Emu.frames(10);
        Emu.press(-7);
        assertTrue("fight resumes", Emu.waitForScene(kept, 2000));
    }
}
