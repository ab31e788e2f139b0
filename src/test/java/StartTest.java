import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Issue 2's job: logo, sound question, logo animation, loader, title, then any key opens the main menu (7).
public class StartTest {

    @Test
    public void startReachesMainMenu() throws Exception {
        assertNotNull("canvas shown", Emu.start());
        // the logo shows 2 s, then the sound question waits for a soft key: left (-6) = music on
        Emu.frames(40);
        Emu.press(-6);
        // 34-frame logo animation (about 2.8 s), then the startup loader (96, about 9 s), then the title (98)
        assertTrue("title screen (98)", Emu.waitForScene(98, 30000));
        Emu.frames(10);
        Emu.press(53); // key 5
        assertTrue("main menu (7)", Emu.waitForScene(7, 5000));
    }
}
