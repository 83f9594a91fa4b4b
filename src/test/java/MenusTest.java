/*
 * Walks one MIDlet session through its menus in name order, each test starting where the last one
 * left off. It covers the intro, title and splash screens with their images, the language menu,
 * the main menu in French, the sound toggle and its saved byte, the high-score tables, the info
 * and about texts, and the confirmed exit through the outro. It boots without choosing a language,
 * unlike start, so the first test can watch the start-up screens.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// One session of the MIDlet: start, language, main menu, options, high scores, info and about, exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot("");
    }

    @Test
    public void a_startShowsIntroTitleSplashThenLanguages() throws Exception {
        // Each wait also requires the images that screen draws, so it passes only once they are
        // loaded.
        Phone.waitFor("the intro", () -> HulkGame.screenId == 51 && HulkGame.images[1] != null && HulkGame.images[2] != null, 10000);
        Phone.waitFor("the title", () -> HulkGame.screenId == 52 && HulkGame.images[3] != null, 10000);
        Phone.waitFor("the splash", () -> HulkGame.screenId == 53 && HulkGame.images[0] != null, 15000);
        Phone.screen(25);
        assertArrayEquals(HulkGame.languageNames, Phone.menu());
    }

    @Test
    public void b_choosingFrenchShowsTheMainMenuInFrench() throws Exception {
        Phone.screen(25);
        // One DOWN from the first language picks the second entry of languageNames, which gives
        // the French labels below.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        assertArrayEquals(new String[] {"JOUER", "OPTIONS", "RECORDS", "AIDE", "À PROPOS", "QUITTER"}, Phone.menu());
    }

    @Test
    public void c_mainMenuEntriesOpenTheirScreens() throws Exception {
        // FIRE on JOUER opens screen 1, whose first entry is HISTOIRE, and the right soft key goes
        // back.
        Phone.press(Phone.FIRE);
        Phone.screen(1);
        assertEquals("HISTOIRE", Phone.menu()[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
        // UP from JOUER wraps to QUITTER, the last of six entries, which opens screen 8. Backing
        // out leaves the selection on index 5.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.screen(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
        assertEquals(5, Phone.get(HulkGame.class, "selectedIndex"));
    }

    @Test
    public void d_soundToggleIsSavedAndStopsTheMusic() throws Exception {
        // Four UPs from index 5 reach index 1, OPTIONS.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        boolean before = HulkGame.soundOn;
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        assertEquals(!before, HulkGame.soundOn);
        // Byte 1 of the save record holds the sound flag as 1 or 0.
        assertEquals(HulkGame.soundOn ? 1 : 0, Phone.saved()[1]);
        // The first option's label is string 30 while sound is on and string 31 while it is off.
        assertEquals(HulkGame.getString(HulkGame.soundOn ? 30 : 31), Phone.menu()[0]);
        if (!HulkGame.soundOn) {
            assertEquals(null, Phone.get(HulkGame.class, "musicPlayer"));
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
    }

    @Test
    public void e_highScoresSwitchTablesAndGoBack() throws Exception {
        // DOWN from OPTIONS lands on RECORDS, index 2, which is where the selection must be after
        // backing out.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.show(4);
        int[][] scores = (int[][]) Phone.get(HulkGame.class, "scores");
        assertEquals(5, scores.length);
        // There are five tables, one per challenge index: LEFT from index 0 wraps to 4, and two
        // RIGHTs go 4, 0, 1.
        assertEquals(3000, scores[0][0]);
        Phone.press(Phone.LEFT);
        assertEquals(4, GameCanvas.challengeIndex);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.challengeIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
        assertEquals(2, Phone.get(HulkGame.class, "selectedIndex"));
    }

    @Test
    public void f_infoScrollsAndAboutShowsTheVersionAndScrollsByItself() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.show(6);
        assertTrue(HulkGame.textLines.size() > 3);
        // The info text starts at scroll offset 28, and holding DOWN for 600 ms must lower the
        // offset.
        assertEquals(28, Phone.get(HulkGame.class, "scrollY"));
        Phone.hold(Phone.DOWN, 600);
        assertTrue((Integer) Phone.get(HulkGame.class, "scrollY") < 28);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.show(7);
        assertTrue(HulkGame.textLines.contains("VERSION 1.0.0"));
        // The about text scrolls by itself: with no key held, the offset must drop below its first
        // reading within six seconds.
        int top = (Integer) Phone.get(HulkGame.class, "scrollY");
        Phone.waitFor("the credits to scroll", () -> (Integer) Phone.get(HulkGame.class, "scrollY") < top, 6000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(2);
    }

    @Test
    public void g_exitConfirmedPlaysTheOutroAndEndsTheMidlet() throws Exception {
        // DOWN from the about entry reaches QUITTER. In the exit prompt, UP then FIRE answers yes,
        // as confirmQuit does for the quit prompt.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(8);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the outro", () -> HulkGame.screenId == 51 && HulkGame.images[1] != null, 5000);
        assertNotNull(HulkGame.images[1]);
        // Hulk.running turns false once the MIDlet has ended after the outro.
        Phone.waitFor("the end", () -> !Hulk.running, 10000);
        assertFalse(Hulk.running);
    }
}
