/*
 * Plays one story session in name order, each test starting in the state the previous one left. It
 * covers a new story from the play menu, movement, walls and the camera in level one, a checkpoint
 * that is saved, the pause menu, continuing from the save, a turret fight, the end of the level
 * loading level two, and a death with its retry prompt. Positions carry 12 fraction bits, so the
 * tile helpers shift right by 12, and the save checks read the record's bytes directly.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// One session of the story: new game, play, checkpoint, pause, continue, finish, death.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start("");
    }

    static int tileX() throws Exception {
        return Phone.game("playerX") >> 12;
    }

    static int tileY() throws Exception {
        return Phone.game("playerY") >> 12;
    }

    @Test
    public void a_newStoryShowsTheStoryThenLevelOne() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.screen(1);
        Phone.press(Phone.FIRE);
        // Screen 17 shows the story text, and FIRE moves on to the loading screen, id 50.
        Phone.show(17);
        assertTrue(HulkGame.textLines.elementAt(0).toString().startsWith("A gamma"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loading screen", () -> HulkGame.screenId == 50, 5000);
        Phone.waitFor("the level", () -> GameCanvas.gameState == 3, 30000);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(0, GameCanvas.checkpoint);
        assertEquals(2, tileX());
        assertEquals(8, tileY());
        // The level's images must already be loaded when play starts.
        assertTrue(HulkGame.images[5] != null && HulkGame.images[10] != null);
    }

    @Test
    public void b_hulkMovesIsStoppedByWallsTheCameraFollowsAndTextBoxesPage() throws Exception {
        Phone.waitFor("the first text box", () -> Phone.game("busy") != 0 && HulkGame.textLines.size() > 0, 5000);
        assertTrue(HulkGame.textLines.size() > 0);
        Phone.pageText();
        assertEquals(0, Phone.game("busy"));
        // 9 * 4096 + 2048 is the centre of tile column 9. The next wait needs isHulk set and state
        // 6.
        Phone.walk(Phone.RIGHT, () -> Phone.game("playerX") >= 9 * 4096 + 2048, 10000);
        Phone.waitFor("the gamma pickup to turn Banner into the Hulk", () -> Phone.game("isHulk") == 1 && Phone.game("state") == 6, 10000);
        // Shifting by 8 gives 16 units per tile, and the camera sits 88 of them behind the player.
        // For example, playerX 40960, the left edge of tile 10, gives cameraX 160 - 88 = 72.
        assertEquals((Phone.game("playerX") >> 8) - 88, Phone.game("cameraX"));
        Phone.walk(Phone.UP, () -> tileY() <= 3, 10000);
        // After reaching row 3, holding UP for another 600 ms must leave him on row 3, since a
        // wall stops him.
        Phone.hold(Phone.UP, 600);
        assertEquals(3, tileY());
        Phone.hold(Phone.FIRE, 100);
        // A FIRE tap must put him into state 10 within a second.
        Phone.waitFor("a punch", () -> Phone.game("state") == 10, 1000);
    }

    @Test
    public void c_aCheckpointIsSaved() throws Exception {
        Phone.walk(Phone.DOWN, () -> tileY() >= 8, 10000);
        Phone.walk(Phone.RIGHT, () -> GameCanvas.checkpoint == 1, 30000);
        // Byte 3 of the save record holds the checkpoint and byte 2 holds the level.
        assertEquals(1, Phone.saved()[3]);
        assertEquals(0, Phone.saved()[2]);
    }

    @Test
    public void d_pauseMenuResumesTogglesSoundAndQuitsToTheMainMenu() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> GameCanvas.gameState == 2 && HulkGame.menuType == 0, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> GameCanvas.gameState == 3, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> GameCanvas.gameState == 2, 5000);
        boolean sound = HulkGame.soundOn;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, HulkGame.soundOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the help text", () -> HulkGame.menuType == 5, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> HulkGame.menuType == 0, 5000);
        Phone.press(Phone.UP);
        Phone.confirmQuit();
    }

    @Test
    public void e_continueResumesAtTheSavedCheckpoint() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.screen(1);
        Phone.press(Phone.FIRE);
        // With a checkpoint saved, the story entry leads to screen 15, where FIRE resumes play
        // from the save.
        Phone.screen(15);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level", () -> GameCanvas.gameState == 3, 30000);
        assertEquals(1, GameCanvas.checkpoint);
        // Checkpoint 1 of level one puts him on tile (28, 8).
        assertEquals(28, tileX());
        assertEquals(8, tileY());
    }

    @Test
    public void f_enemiesHurtHulkAndCanBeBeaten() throws Exception {
        Phone.pageText();
        Phone.walk(Phone.RIGHT, () -> tileX() >= 31, 10000);
        Phone.waitFor("the arena's section", () -> Phone.game("arenaActive") == 1 && Phone.game("isHulk") == 1, 10000);
        Phone.pageText();
        Phone.walk(Phone.UP, () -> tileY() <= 4, 10000);
        Phone.walk(Phone.RIGHT, () -> Phone.game("playerX") >= 35 * 4096 + 1024, 10000);
        Phone.waitFor("the turret to shoot Hulk", () -> Phone.game("energy") < 44032, 20000);
        int before = GameCanvas.score; // a shell may already have knocked back the soldier by the turret (100)
        // Walking right stops once he faces right, direction 2, so the punches go that way.
        Phone.walk(Phone.RIGHT, () -> Phone.game("playerDir") == 2, 2000);
        // Punches repeat every 300 ms until domeCount reaches 0. The score must then be at least
        // 200 above the reading taken before.
        Phone.waitFor("the drum to blow up the turret", () -> {
            Phone.hold(Phone.FIRE, 100);
            Thread.sleep(300);
            return Phone.game("domeCount") == 0;
        }, 20000);
        assertTrue(GameCanvas.score >= before + 200);
    }

    @Test
    public void g_theEndOfLevelOneLoadsLevelTwo() throws Exception {
        Phone.walk(Phone.DOWN, () -> tileY() >= 8, 10000);
        // levelDone turns to 1 at the end of level one. Paging the end texts lets level two load,
        // with subLevel 0 and save byte 2 set to 1.
        Phone.walk(Phone.RIGHT, () -> Phone.game("levelDone") == 1, 20000);
        Phone.pageText();
        Phone.waitFor("level two", () -> GameCanvas.currentLevel == 1 && GameCanvas.gameState == 3, 30000);
        assertEquals(0, GameCanvas.subLevel);
        assertEquals(1, Phone.saved()[2]);
    }

    @Test
    public void h_deathShowsTheRestartPromptAndRetryRestarts() throws Exception {
        Phone.pageText();
        // A cost of 60000 exceeds the full 44032, so energy ends at 0 and state 2 follows. Menu
        // type 3 is the restart prompt, where FIRE reloads level two with energy.
        Phone.call(GameCanvas.class, "spendEnergy", 60000);
        assertEquals(0, Phone.game("energy"));
        Phone.waitFor("the death", () -> Phone.game("state") == 2, 5000);
        Phone.waitFor("the restart prompt", () -> GameCanvas.gameState == 2 && HulkGame.menuType == 3, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level again", () -> GameCanvas.gameState == 3 && Phone.game("energy") > 0, 30000);
        assertEquals(1, GameCanvas.currentLevel);
    }
}
