import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Issue 4: story mode. One MIDlet; the tests run in name order and carry on one story.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    static final int RIGHT = -4, OK = -5, PUNCH = 53;
    static final StringBuffer trace = new StringBuffer(" ");

    // Records every screen change (the game loop runs about every 80 ms).
    static void startTrace() {
        Thread t = new Thread() {
            public void run() {
                int last = -1;
                while (true) {
                    int s = GameCanvas.currentScene;
                    if (s != last) {
                        trace.append(s).append(' ');
                        last = s;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    static void waitFor(int scene, long ms) throws Exception {
        assertTrue("scene " + scene + ", went" + trace, Emu.waitForScene(scene, ms));
    }

    static void pressUntil(int key, int scene) throws Exception {
        assertTrue("scene " + scene + ", went" + trace, Emu.pressUntil(key, scene));
    }

    // Ends the round on time at the start of the fight (the fighters are still apart).
    static void timeUp(int hpA, int hpB) throws Exception {
        waitFor(10, 30000);
        Sprite.stats[0] = (short) hpA;
        Sprite.stats[1] = (short) hpB;
        GameCanvas.attackCooldown = 1;
        waitFor(65, 5000);
    }

    // After 65: 66 closes the curtain and the next round opens on 61.
    static void nextRound(int rounds) throws Exception {
        waitFor(66, 10000);
        waitFor(61, 5000);
        assertEquals("entrance", Sprite.ENTRANCE, Sprite.playerA.action);
        assertEquals(Sprite.ENTRANCE, Sprite.playerB.action);
        assertEquals("rounds played", rounds, Sprite.stats[10]);
        assertEquals(Sprite.maxHp, Sprite.stats[0]);
        assertEquals(Sprite.maxHp, Sprite.stats[1]);
    }

    @Test
    public void a_storyRoundPlayedWithKeys() throws Exception {
        Emu.start();
        startTrace();
        Emu.toMainMenu();
        pressUntil(OK, 67); // the first entry: game type
        for (int i = 0; i < 20 && GameCanvas.resetFlag != 1; i++) {
            Emu.press(RIGHT); // option 1, story
        }
        pressUntil(OK, 70);
        Emu.frames(10);
        Emu.press(OK); // hero 0, then the opponent roll
        waitFor(9, 15000);
        assertEquals(GameCanvas.levelScores[0], GameCanvas.rightHero);
        waitFor(10, 30000);
        Emu.frames(1);
        assertTrue(trace.toString(), trace.toString().indexOf(" 70 71 9 61 62 63 64 10 ") >= 0);
        assertEquals(2, Sprite.mode);
        // a.bin's masks are 0: the skill sheet of a hero who is not fighting stays unloaded.
        int other = GameCanvas.rightHero == 1 ? 2 : 1;
        assertNull("hero " + other + "'s skills", GameCanvas.images[6 + other]);
        Sprite.stats[1] = 20; // a few hits knock the CPU out
        // walk to the CPU, then punch until the round is over
        Emu.key(true, RIGHT);
        for (int i = 0; i < 60 && Sprite.playerB.posX - Sprite.playerA.posX > 40 << 8; i++) {
            Emu.frames(1);
        }
        Emu.key(false, RIGHT);
        for (int i = 0; i < 60 && GameCanvas.currentScene == 10; i++) {
            Emu.press(PUNCH);
        }
        waitFor(65, 5000);
        assertEquals("player won", 0, GameCanvas.roundResult);
        assertEquals(0, Sprite.stats[1]);
        assertEquals(1, Sprite.stats[15]);
        assertEquals(0, Sprite.stats[16]);
        nextRound(1);
        waitFor(10, 30000);
        Emu.frames(1);
        assertTrue(trace.toString(), trace.toString().endsWith(" 65 66 61 62 64 10 "));
        assertEquals(Sprite.maxTime, GameCanvas.attackCooldown, 30);
    }

    @Test
    public void b_timeUpByHpAndDraw() throws Exception {
        timeUp(100, 300); // the CPU has more HP
        assertEquals(1, GameCanvas.roundResult);
        assertEquals(1, Sprite.stats[15]);
        assertEquals(1, Sprite.stats[16]);
        nextRound(2);
        timeUp(250, 250);
        assertEquals("draw", 2, GameCanvas.roundResult);
        assertTrue(GameCanvas.hasPendingSound);
        assertEquals(1, Sprite.stats[15]);
        assertEquals(1, Sprite.stats[16]);
        nextRound(2); // a draw is not counted as a round played
        waitFor(64, 10000);
        assertTrue("round word after a draw: 2 * 2 + 1", Sprite.typeSlots[13] >= 0);
        assertEquals(5, GameCanvas.actors[Sprite.typeSlots[13]].action);
    }

    @Test
    public void c_twoWinsEndTheStage() throws Exception {
        timeUp(300, 100);
        assertEquals(2, Sprite.stats[15]);
        waitFor(76, 10000);
        Emu.frames(5);
        Emu.press(OK);
        waitFor(9, 5000);
        assertEquals(1, GameCanvas.stageScreen);
        assertEquals(GameCanvas.levelScores[1], GameCanvas.rightHero);
        waitFor(63, 30000); // stage banner: first round of the stage
        assertEquals(0, Sprite.stats[15]);
        assertEquals(0, Sprite.stats[10]);
    }

    @Test
    public void d_lostMatchAsksToContinue() throws Exception {
        timeUp(100, 300);
        nextRound(1);
        timeUp(100, 300);
        assertEquals(2, Sprite.stats[16]);
        waitFor(66, 10000);
        Emu.frames(20);
        assertEquals("dialog waits", 66, GameCanvas.currentScene);
        assertTrue(GameCanvas.showingPurchase);
        Emu.press(OK);
        waitFor(61, 5000);
        assertEquals(0, Sprite.stats[15]);
        assertEquals(0, Sprite.stats[16]);
        assertEquals(0, Sprite.stats[10]);
        assertEquals(1, GameCanvas.stageScreen);
        waitFor(63, 10000); // round 1 again
    }

    @Test
    public void e_lastStageLeadsToTheEnding() throws Exception {
        waitFor(10, 30000);
        GameCanvas.stageScreen = 5;
        timeUp(300, 100);
        nextRound(1);
        timeUp(300, 100);
        waitFor(76, 10000);
        Emu.frames(5);
        Emu.press(OK);
        waitFor(91, 10000);
        Emu.frames(1);
        assertTrue(trace.toString(), trace.toString().endsWith(" 76 101 91 "));
        Emu.frames(5);
        Emu.press(OK);
        waitFor(7, 30000);
        assertTrue(trace.toString(), trace.toString().endsWith(" 91 81 7 "));
    }
}
