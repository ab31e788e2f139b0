import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;
import org.junit.Test;

// Issue 2's job: logo, sound question, logo animation, loader, title, then any key opens the main menu (7).
public class StartTest {

    @Test
    public void startReachesMainMenu() throws Exception {
        // the left soft key answers the sound question with music on; the menu track then plays
        Emu.toMainMenu();
        assertEquals(7, GameCanvas.currentScene);
        assertEquals(Player.STARTED, GameCanvas.player.getState());
        assertNotNull("menu sprite", Sprite.typeSlots[19] >= 0 ? GameCanvas.actors[Sprite.typeSlots[19]] : null);
    }
}
