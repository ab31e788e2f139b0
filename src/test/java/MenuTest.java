import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Issue 3's jobs: the main menu (7) and the screens it opens, driven by the canvas' keys.
// The tests share one MIDlet and run in name order; quitting ends it, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static final int UP = -1, DOWN = -2, RIGHT = -4, OK = -5, BACK = -7;
    static final int[] ENTRIES = {67, 97, 18, 22, 6, 800}; // Tools.menuTargets
    static int entry; // the entry the menu shows

    // Reaches the main menu once (music on, as StartTest does), then selects entry i with Right.
    static void select(int i) throws Exception {
        if (Emu.canvas == null) {
            Emu.toMainMenu();
        }
        assertTrue("main menu", Emu.waitForScene(7, 5000));
        Emu.frames(15);
        for (; entry != i; entry = (entry + 1) % ENTRIES.length) {
            Emu.press(RIGHT);
        }
    }

    // Presses key, then waits for scene and for its slide-in to end.
    static void go(int key, int scene) throws Exception {
        assertTrue("scene " + scene, Emu.pressUntil(key, scene));
        Emu.frames(15);
    }

    // MicroEmulator's MIDI VolumeControl drops the level (getLevel is always 0), so the step
    // setVolume passes on as level step * 14 is read from keyPhase; the track must be playing.
    static void assertStep(int step) {
        assertEquals(step, GameCanvas.keyPhase);
        assertEquals(Player.STARTED, GameCanvas.player.getState());
    }

    @Test
    public void a_eachEntryOpensAndBackReturns() throws Exception {
        for (int i = 0; i < 5; i++) {
            select(i);
            go(OK, ENTRIES[i]);
            go(BACK, 7);
        }
    }

    @Test
    public void b_gameTypeLeadsToTutorialAndStoryPicks() throws Exception {
        select(0);
        go(OK, 67);
        go(OK, 80);
        go(BACK, 67);
        Emu.press(RIGHT); // option 1
        go(OK, 70);
        go(BACK, 67);
        go(BACK, 7);
    }

    @Test
    public void c_volumeFollowsAndZeroStopsTrack() throws Exception {
        select(2);
        go(OK, 18);
        assertStep(5); // music on at the start
        Emu.press(UP);
        assertStep(6);
        for (int i = 0; i < 6; i++) {
            Emu.press(DOWN);
        }
        assertNull("step 0 stops the track", GameCanvas.player);
        Emu.press(UP);
        assertStep(1);
        go(BACK, 7);
    }

    @Test
    public void d_quitDialogThenRightSoftKeyDestroysMidlet() throws Exception {
        select(0);
        Emu.press(BACK); // the quit dialog (text 2055)
        Emu.press(BACK); // closes it
        assertEquals(7, GameCanvas.currentScene);
        select(5);
        Emu.press(OK); // the 800 entry opens the dialog too
        go(OK, 113);
        Emu.key(true, BACK); // no release: the MIDlet is gone by then
        Emu.frames(5);
        assertNull("MIDlet destroyed", org.microemu.MIDletBridge.getMIDletContext(Main.m_midlet));
    }
}
