/*
 * Checks level objects in play by starting levels from the cheat chooser, putting the player on
 * tiles by writing his position, and reading the tile map, event flags and actor list by
 * reflection. Each test starts its own level, and the After method pages away text and quits
 * through the pause menu, so the tests do not depend on order. The helpers build on each other:
 * pressAt moves the player, turns him up, fires, and waits for the switch's action and camera move
 * to finish.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The level objects of the data (trigger entries and static objects), met in play from the level chooser.
public class LevelObjectsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start("turnonthecheats: on\n");
    }

    // Starts the level that is the given number of steps down the chooser's list, at its start.
    static void choose(int downs) throws Exception {
        Phone.press(Phone.HASH);
        Phone.screen(14);
        for (int i = 0; i < downs; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.level();
    }

    @After
    public void quit() throws Exception {
        // Open text boxes are paged away first so they do not take the right soft key. UP then
        // wraps from the top of the pause menu to its last item, the quit item that confirmQuit
        // chooses.
        Phone.pageText();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> GameCanvas.gameState == 2, 5000);
        Phone.press(Phone.UP);
        Phone.confirmQuit();
    }

    static boolean shown(int event) throws Exception {
        // Reads the game's flag for the given event index.
        return ((boolean[]) Phone.get(GameCanvas.class, "activeFlags"))[event];
    }

    static int tile(int x, int y, int layer) throws Exception {
        // The index is the row times the map width, plus the layer times the layer size, plus the
        // column. For example, layer 1 tile (61, 23) on a map 100 tiles wide sits at 2300 +
        // layerOffset + 61.
        return ((byte[]) Phone.get(GameCanvas.class, "tileMap"))[y * Phone.game("mapWidth") + layer * Phone.game("layerOffset") + x];
    }

    // Puts the player on a tile, as a room move does.
    static void to(int x, int y) throws Exception {
        // Shifting a tile coordinate by 12 and adding 2048, half of a 4096-unit tile, puts the
        // player on the tile's centre. The sleep lets a frame run at the new position.
        Phone.set("playerX", (x << 12) + 2048);
        Phone.set("playerY", (y << 12) + 2048);
        Thread.sleep(200);
    }

    static int actors(int type) throws Exception {
        byte[] next = (byte[]) Phone.get(GameCanvas.class, "nextIdx");
        byte[] types = (byte[]) Phone.get(GameCanvas.class, "spriteType");
        int count = 0;
        // Follows the live actors from activeHead through nextIdx until -1, counting those of the
        // given sprite type.
        for (byte actor = (Byte) Phone.get(GameCanvas.class, "activeHead"); actor != -1; actor = next[actor]) {
            count += types[actor] == type ? 1 : 0;
        }
        return count;
    }

    // Holds UP until the player faces up: a tap shorter than a frame is lost on a busy machine.
    static void faceUp() throws Exception {
        Phone.walk(Phone.UP, () -> Phone.game("playerDir") == 0, 5000);
    }

    // Puts the player on a tile, turns him up and fires.
    static void pressAt(int x, int y) throws Exception {
        to(x, y);
        faceUp();
        Phone.press(Phone.FIRE);
        // Waits until the player leaves state 1 and the camera phase is back at 0, so the switch's
        // effect has played out before any check.
        Phone.waitFor("the switch", () -> Phone.game("state") != 1 && Phone.game("cameraPhase") == 0, 10000);
    }

    @Test
    public void aSwitchNeedsAKeyCardThenOpensTheStoreRoom() throws Exception {
        choose(0);
        pressAt(6, 3);
        Phone.waitFor("the key card text", () -> Phone.game("busy") != 0 && HulkGame.textLines.size() > 0 && HulkGame.textLines.elementAt(0).toString().startsWith("I NEED"), 5000);
        Phone.pageText();
        assertEquals(2, tile(12, 14, 0));
        // Walking down and then left picks up the key card, counted in keyItems; pressing the
        // switch again spends it.
        Phone.walk(Phone.DOWN, () -> Phone.game("playerY") >= 12 * 4096 + 3000, 10000);
        Phone.walk(Phone.LEFT, () -> Phone.game("keyItems") == 1, 10000);
        pressAt(6, 3);
        // Tiles are signed bytes, so the mask reads the value as 0 to 255 before comparing.
        assertEquals(117, tile(6, 1, 0) & 255);
        assertEquals(1, tile(12, 14, 0));
        assertEquals(0, Phone.game("keyItems"));
    }

    @Test
    public void aKeyDoorMovesBannerIntoTheOfficeAndItsBounds() throws Exception {
        choose(5);
        // 19 * 4096 + 3500 is 81324, inside tile row 19 near its lower edge.
        Phone.walk(Phone.UP, () -> Phone.game("playerY") <= 19 * 4096 + 3500, 10000);
        Phone.walk(Phone.LEFT, () -> Phone.game("keyItems") == 1, 10000);
        pressAt(6, 17);
        assertEquals(7, Phone.game("playerX") >> 12);
        assertEquals(11, Phone.game("playerY") >> 12);
        assertEquals(208, Phone.game("maxX"));
        assertEquals(224, Phone.game("maxY"));
    }

    @Test
    public void switchesInTheWrongOrderSetOffTheAlarmAndStartOver() throws Exception {
        choose(4);
        // The first switch turns the layer-1 tile at (61, 23) into 55. Pressing the switch at (69,
        // 26) next is out of order: it sets event 48's flag, puts the tile back to 17, and resets
        // the next expected switch to 1.
        pressAt(61, 26);
        assertEquals(55, tile(61, 23, 1));
        assertFalse(shown(48));
        pressAt(69, 26);
        assertTrue(shown(48));
        assertEquals(17, tile(61, 23, 1));
        assertEquals(1, Phone.game("nextSwitch"));
        assertEquals(1, Phone.game("arenaActive"));
    }

    @Test
    public void aDownedAntennaTakesItsForceFieldDown() throws Exception {
        choose(6);
        to(21, 96);
        Phone.walk(Phone.LEFT, () -> Phone.game("isHulk") == 1, 10000);
        Phone.waitFor("the Hulk", () -> Phone.game("state") == 6 || Phone.game("state") == 7, 10000);
        Phone.pageText();
        assertEquals(3, actors(10));
        to(23, 77);
        faceUp();
        // Short FIRE taps repeat every 300 ms until the camera phase leaves 0. Afterwards one
        // fewer actor of type 10 remains and the force field's event text is shown.
        Phone.waitFor("the camera on the force field", () -> {
            Phone.hold(Phone.FIRE, 100);
            Thread.sleep(300);
            return Phone.game("cameraPhase") != 0;
        }, 10000);
        Phone.waitFor("the force field's text", () -> shown(86), 10000);
        assertEquals(1, Phone.game("phase"));
        assertEquals(2, actors(10));
    }
}
