/*
 * Checks start-up on the emulated 240x320 screen: declining the sound prompt disables sound and
 * moves to screen 1. Screen 2 follows after updates, key 53 opens the main menu, and -7 there
 * stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startsOnTheSoundPromptAndLeadsToTheMainMenuAndExit() throws Exception {
        PipeGame game = Phone.game;
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        assertEquals(0, game.getScreenIndex());
        Phone.press(-7);
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(1, game.getScreenIndex());
        // Screen 1 lasts exactly 20 updates; the 21st moves on.
        Phone.update(20);
        assertEquals(1, game.getScreenIndex());
        Phone.update(1);
        assertEquals(2, game.getScreenIndex());
        Phone.press(53);
        assertEquals(3, game.getScreenIndex());
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-1);
        // Two presses of -2 then one of -1 leave the selection at 1.
        assertEquals(1, Phone.get(Phone.screen(), "selectedIndex"));
        Phone.press(-7);
        assertTrue(game.stopped);
    }
}
