/*
 * Boots with the cheat and sound lines in the JAD, opens the level chooser from the main menu with
 * the hash key, and starts a chosen level at a checkpoint. It then hides and shows the canvas to
 * check what the game does when the host takes the screen away, first in play and then in a menu.
 * The second test runs in the level the first one started, so name order matters.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

// The level chooser of turnonthecheats, and an interruption (the host hides the MIDlet and shows it again).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChooserAndInterruptionTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start("turnonthecheats: on\nsound: on\n");
    }

    static void interrupt() throws Exception {
        Display display = Display.getDisplay(Hulk.midlet);
        // Showing another displayable hides the canvas. The waits and pauses give the game's hide
        // and show handling time to run before the checks.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the MIDlet to be hidden", () -> !Hulk.canvas.isShown(), 5000);
        Thread.sleep(300);
        display.setCurrent(Hulk.canvas);
        Phone.waitFor("the MIDlet to be shown", () -> Hulk.canvas.isShown(), 5000);
        Thread.sleep(300);
    }

    @Test
    public void a_hashOpensTheLevelChooserAndStartsAtTheCheckpoint() throws Exception {
        Phone.press(Phone.HASH);
        Phone.screen(14);
        assertArrayEquals(new String[] {"L1", "L2-1", "L2-2", "L2-3", "L2-4", "L3", "L4"}, Phone.menu());
        // Two UPs wrap from the top entry past L4 to L3, the level numbered 2 below. The RIGHT
        // presses change the checkpoint, not the entry.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.checkpoint);
        Phone.press(Phone.FIRE);
        Phone.level();
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(1, GameCanvas.checkpoint);
        // Positions carry 12 fraction bits, so shifting right by 12 gives the checkpoint's tile.
        assertEquals(30, Phone.game("playerX") >> 12);
        assertEquals(22, Phone.game("playerY") >> 12);
    }

    @Test
    public void b_inPlayTheInterruptionPausesAndInMenusTheResumeMenuRestartsTheMusic() throws Exception {
        interrupt();
        assertEquals(2, GameCanvas.gameState);
        assertEquals(0, HulkGame.menuType);
        // The quit item is three steps down from the top of the pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.confirmQuit();
        assertNotNull(Phone.get(HulkGame.class, "musicPlayer"));
        interrupt();
        // In a menu, the hide drops the music player and shows menu type 6. FIRE on it brings back
        // the main menu and the music.
        assertNull(Phone.get(HulkGame.class, "musicPlayer"));
        assertEquals(2, GameCanvas.gameState);
        assertEquals(6, HulkGame.menuType);
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        assertNotNull(Phone.get(HulkGame.class, "musicPlayer"));
    }
}
