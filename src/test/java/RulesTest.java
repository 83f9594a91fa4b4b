/*
 * Checks single rules of the game against a MIDlet booted to the language menu: menu wrap-around,
 * word wrapping, the save record round trip, the sine table, the energy cost of hits, and one
 * event script. Most tests set static fields or call game methods by reflection, so they change
 * game state without keys. The test named zz sorts last under name order because it ends the
 * MIDlet.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The rules the game rests on, checked in a running MIDlet that waits in the language menu; last,
// the language menu's right soft key ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot("");
        Phone.screen(25);
    }

    @Test
    public void menuSelectionWrapsAroundBothEnds() throws Exception {
        // The language menu has six entries, so UP from index 0 wraps to 5 and DOWN from 5 wraps
        // back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, Phone.get(HulkGame.class, "selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(HulkGame.class, "selectedIndex"));
    }

    @Test
    public void textWrapsAtWordsWithinTheWidthAndBreaksAtNewlines() {
        // A 60-unit width in the small font forces several breaks, and the newline must put end on
        // a line of its own.
        HulkGame.wrapText("one two three four five six seven\nend", 60, HulkGame.smallFont);
        StringBuffer joined = new StringBuffer();
        for (int line = 0; line < HulkGame.textLines.size(); line++) {
            String text = (String) HulkGame.textLines.elementAt(line);
            assertTrue(text, HulkGame.smallFont.stringWidth(text) <= 60);
            // Joining the lines with single spaces must give back the input with the newline as a
            // space, so wrapping neither drops nor splits a word.
            joined.append(line == 0 ? "" : " ").append(text);
        }
        assertTrue(HulkGame.textLines.size() > 2);
        assertEquals("end", HulkGame.textLines.lastElement());
        assertEquals("one two three four five six seven end", joined.toString());
    }

    @Test
    public void saveRoundTripsThroughTheRecordStore() throws Exception {
        HulkGame.savedLevel = 5;
        HulkGame.savedCheckpoint = 2;
        HulkGame.savedEnergy = 60;
        GameCanvas.savedAsHulk = true;
        HulkGame.saveGame();
        assertEquals(11, Phone.saved()[0]);
        // The fields are cleared before loading, so the checks show that loadSave read them back
        // from the record.
        HulkGame.savedLevel = 0;
        HulkGame.savedCheckpoint = 0;
        GameCanvas.savedAsHulk = false;
        Phone.call(HulkGame.class, "loadSave");
        assertEquals(5, HulkGame.savedLevel);
        assertEquals(2, HulkGame.savedCheckpoint);
        assertEquals(60, HulkGame.savedEnergy);
        assertTrue(GameCanvas.savedAsHulk);
        assertEquals(3, HulkGame.unlockedCount);
    }

    @Test
    public void sineTableFollowsTheCircle() {
        for (int angle = 0; angle < 512; angle += 16) {
            // The table splits a turn into 512 steps with amplitude 1023, so angle 128 is a
            // quarter turn (1023) and 384 is three quarters (-1023). Every 16th entry must lie
            // within 16 of the rounded true sine.
            int expected = (int) Math.round(1023 * Math.sin(2 * Math.PI * angle / 512));
            assertTrue(angle + ": " + GameCanvas.sine(angle), Math.abs(GameCanvas.sine(angle) - expected) <= 16);
        }
        assertEquals(1023, GameCanvas.sine(128));
        assertEquals(-1023, GameCanvas.sine(384));
    }

    @Test
    public void hitsTakeFourTimesTheEnergyFromBannerAndEmptyEnergyKillsHim() throws Exception {
        Phone.set("isHulk", true);
        GameCanvas.energy = 44032;
        // As Hulk, a cost of 256 takes 256: 44032 becomes 43776. As Banner the same cost takes
        // 1024, four times as much: 43776 becomes 42752. A cost of 20000 exceeds what is left, so
        // energy stops at 0 and state becomes 2.
        Phone.call(GameCanvas.class, "spendEnergy", 256);
        assertEquals(43776, GameCanvas.energy);
        Phone.set("isHulk", false);
        Phone.call(GameCanvas.class, "spendEnergy", 256);
        assertEquals(42752, GameCanvas.energy);
        Phone.call(GameCanvas.class, "spendEnergy", 20000);
        assertEquals(0, GameCanvas.energy);
        assertEquals(2, Phone.game("state"));
    }

    @Test
    public void anEventRunsItsScriptOnceAndOpensItsTextBox() throws Exception {
        Phone.call(HulkGame.class, "loadLanguage", 0);
        Phone.set("busy", 0);
        // The first call for event 1 returns false and opens a text box. The second call returns
        // true and leaves busy at 0, so the script runs once.
        assertEquals(false, Phone.call(GameCanvas.class, "startEvent", 1));
        assertTrue(Phone.game("busy") != 0);
        assertTrue(HulkGame.textLines.size() > 0);
        Phone.set("busy", 0);
        assertEquals(true, Phone.call(GameCanvas.class, "startEvent", 1));
        assertEquals(0, Phone.game("busy"));
    }

    @Test
    public void zz_rightSoftKeyInTheLanguageMenuEndsTheMidlet() throws Exception {
        Phone.screen(25);
        // The right soft key in the language menu ends the MIDlet.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the end", () -> !Hulk.running, 5000);
    }
}
