/*
 * Drives one challenge from the main menu with the unlock count raised to two, and checks that its
 * timer runs during play and stands still in the pause menu. It then fights until the results
 * menu, types initials into the high-score table, and reads them back from both the in-memory
 * table and the saved record. The tests share one running MIDlet and rely on name order: b starts
 * on the results that a leaves, and c starts from the main menu that b returns to.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// A challenge map to its results, then the name entry of the high score.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start("");
        // Raising the unlock count before any menu opens is what the later check for a two-entry
        // challenge menu relies on.
        HulkGame.unlockedCount = 2;
    }

    @Test
    public void a_challengeRunsWithItsTimerToTheResults() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.screen(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(16);
        assertEquals(2, Phone.menu().length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.level();
        assertTrue(GameCanvas.challengeMode);
        assertEquals(5, GameCanvas.currentLevel);
        Thread.sleep(1500);
        // The clock is the game's current time less the timer start, so after 1.5 s of play it
        // must read at least 1000 ms.
        long clock = GameCanvas.currentTime - HulkGame.timerStart;
        assertTrue(clock >= 1000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> GameCanvas.gameState == 2 && HulkGame.menuType == 0, 5000);
        // Four seconds are spent in the pause menu: if the clock kept running, the reading after
        // resuming would exceed the earlier one by more than the 3000 ms the check allows.
        Thread.sleep(4000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> GameCanvas.gameState == 3, 5000);
        long resumed = GameCanvas.currentTime - HulkGame.timerStart;
        assertTrue("the clock stands still while paused: " + clock + " ms, then " + resumed, resumed >= clock && resumed < clock + 3000);
        Phone.fight(() -> {
            GameCanvas.energy = 44032; // this tests the timer and the results, not survival: the player keeps full energy
            // The fight stops once the game shows menu type 4, which the next test treats as the
            // results.
            return GameCanvas.gameState == 2 && HulkGame.menuType == 4;
        }, 240000);
        assertTrue(HulkGame.frozenTime > 0);
        assertTrue(GameCanvas.score > 1000);
    }

    static String initials(int slot) throws Exception {
        // Reads row 1 of the initials, the same row of scores that the next test reads.
        return new String(((char[][][]) Phone.get(HulkGame.class, "slotInitials"))[1][slot]);
    }

    @Test
    public void b_aHighEnoughScoreIsEnteredWithItsInitialsInOrderAndSaved() throws Exception {
        int score = GameCanvas.score;
        Phone.press(Phone.FIRE);
        Phone.show(5);
        // The slot the new score was placed in is read before typing, so the later reads look at
        // that same row.
        int slot = HulkGame.selectedSlot;
        // DOWN steps the letter from A to B and RIGHT moves to the next initial. Two DOWNs make
        // the second initial C, and LEFT goes back to the first, which must still be B. Two RIGHTs
        // then reach the untouched third initial, A, giving BCA.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals('B', "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".charAt(HulkGame.charIndex));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        assertEquals("BCA", initials(slot));
        int[] table = ((int[][]) Phone.get(HulkGame.class, "scores"))[1];
        assertEquals(score, table[slot]);
        for (int row = 1; row < 5; row++) {
            assertTrue(table[row - 1] >= table[row]);
        }
        // The record is read as 7 leading bytes, then 6 bytes per entry: 3 initials and a 3-byte
        // score. This table starts 5 entries in, so slot 2 sits at 7 + 7 * 6 = 49.
        int offset = 7 + (5 + slot) * 6;
        byte[] record = Phone.saved();
        assertEquals("BCA", new String(record, offset, 3));
        // The score is stored in three bytes, low byte first; for example, 1500 is stored as 0xDC,
        // 0x05, 0x00.
        assertEquals(score, (record[offset + 3] & 0xFF) | (record[offset + 4] & 0xFF) << 8 | (record[offset + 5] & 0xFF) << 16);
    }

    @Test
    public void c_aScoreTooLowForTheTableLeavesItAsItWas() throws Exception {
        int[] before = ((int[][]) Phone.get(HulkGame.class, "scores"))[1].clone();
        Phone.press(Phone.FIRE);
        Phone.screen(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(16);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.level();
        // The score is forced to 10 before the results are shown, so it ranks below every row and
        // the table must come back unchanged.
        GameCanvas.score = 10;
        Phone.call(GameCanvas.class, "showResults", 184);
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        org.junit.Assert.assertArrayEquals(before, ((int[][]) Phone.get(HulkGame.class, "scores"))[1]);
    }
}
