import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

// Issue 5's job: the tutorial (7 -> 67 -> 80 -> 9 -> 10, flag 1) and its hint steps.
public class TutorialTest {

    static final int OK = -5, KEY5 = 53, KEY6 = 54;

    // The yellow hint text of the current step (hudStrings[hintIndex] = s.bin 2062 + step).
    static String hint() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("hudStrings");
        f.setAccessible(true);
        return ((String[]) f.get(null))[GameCanvas.hintIndex];
    }

    @Test
    public void firstStepAdvancesOnlyOnItsMove() throws Exception {
        Emu.toMainMenu();
        assertTrue(Emu.pressUntil(OK, 67)); // first entry: game type
        assertTrue(Emu.pressUntil(OK, 80)); // option 0: tutorial
        Emu.frames(15);
        Emu.press(OK); // the hero in the first slot
        assertTrue("fight (10)", Emu.waitForScene(10, 30000));
        assertTrue("tutorial flag", GameCanvas.hasFlag(1));
        assertTrue("the curtain is open", GameCanvas.curtainHeight <= 0);
        assertEquals("mirror match", GameCanvas.leftHero, GameCanvas.rightHero);
        // wait for the entrances to end
        for (int i = 0; i < 100 && (Sprite.playerA == null || Sprite.playerA.action != Sprite.IDLE); i++) {
            Emu.frames(1);
        }
        Emu.frames(10);
        assertEquals(0, GameCanvas.hintIndex);
        String first = hint();

        // Step 0 asks to walk toward the opponent; a punch (key 5) is not it.
        Emu.press(KEY5);
        Emu.frames(10);
        assertEquals("a key the step does not ask for", 0, GameCanvas.hintIndex);

        // The player starts on the left, so holding 6 walks forward.
        assertTrue(Sprite.playerA.posX < Sprite.playerB.posX);
        Emu.key(true, KEY6);
        Emu.frames(4);
        Emu.key(false, KEY6);
        Emu.frames(3);
        assertEquals("walking forward passes step 0", 1, GameCanvas.hintIndex);
        assertNotEquals("the hint text changes", first, hint());
    }
}
