import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The rules the menus rest on, checked in a running MIDlet that waits in the language menu.
public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot("");
        Phone.screen(25);
    }

    static Object call(Class<?> owner, String name) throws Exception {
        Method method = owner.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    @Test
    public void menuSelectionWrapsAroundBothEnds() throws Exception {
        Phone.press(Phone.UP);
        assertEquals(5, Phone.get(HulkGame.class, "selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(HulkGame.class, "selectedIndex"));
    }

    @Test
    public void textWrapsAtWordsWithinTheWidthAndBreaksAtNewlines() {
        HulkGame.wrapText("one two three four five six seven\nend", 60, HulkGame.smallFont);
        StringBuffer joined = new StringBuffer();
        for (int line = 0; line < HulkGame.textLines.size(); line++) {
            String text = (String) HulkGame.textLines.elementAt(line);
            assertTrue(text, HulkGame.smallFont.stringWidth(text) <= 60);
            joined.append(line == 0 ? "" : " ").append(text);
        }
        assertTrue(HulkGame.textLines.size() > 2);
        assertEquals("end", HulkGame.textLines.lastElement());
        assertEquals("one two three four five six seven end", joined.toString());
    }

    @Test
    public void saveRoundTripsThroughTheRecordStore() throws Exception {
        HulkGame.savedProgress = 5;
        HulkGame.savedBonus = 2;
        HulkGame.saveMarker = 60;
        GameCanvas.hardcore = true;
        HulkGame.saveGame();
        assertEquals(11, Phone.saved()[0]);
        HulkGame.savedProgress = 0;
        HulkGame.savedBonus = 0;
        GameCanvas.hardcore = false;
        call(HulkGame.class, "loadSave");
        assertEquals(5, HulkGame.savedProgress);
        assertEquals(2, HulkGame.savedBonus);
        assertEquals(60, HulkGame.saveMarker);
        assertTrue(GameCanvas.hardcore);
        assertEquals(3, HulkGame.unlockedCount);
    }

    @Test
    public void sineTableFollowsTheCircle() {
        for (int angle = 0; angle < 512; angle += 16) {
            int expected = (int) Math.round(1023 * Math.sin(2 * Math.PI * angle / 512));
            assertTrue(angle + ": " + GameCanvas.sine(angle), Math.abs(GameCanvas.sine(angle) - expected) <= 16);
        }
        assertEquals(1023, GameCanvas.sine(128));
        assertEquals(-1023, GameCanvas.sine(384));
    }
}
