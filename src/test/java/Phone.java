import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Test helper: the Hulk MIDlet in MicroEmulator without a window, on the stand-in phone
// (stubs/device), with the keys a user presses and a look at what the game keeps.
final class Phone {
    /**
     * Key codes as the emulated device sends them: arrows, FIRE and soft keys are negative, and
     * HASH is the character code of '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -21, RIGHT_SOFT = -22, HASH = 35;

    interface Condition {
        /**
         * May throw, so that conditions can read fields by reflection.
         */
        boolean holds() throws Exception;
    }

    // Starts the MIDlet with the JAD lines given (e.g. "turnonthecheats: on\n").
    static void boot(String jadLines) throws Exception {
        // The JAD goes to a temporary file deleted when the JVM exits; the lines given are
        // appended after the required attributes.
        File jad = File.createTempFile("hulk", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: Hulk, , Hulk\nMIDlet-Name: Hulk\nMIDlet-Vendor: Example Studio\nMIDlet-Version: 1.0.0\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n" + jadLines);
        writer.close();
        // The system class loader runs the MIDlet in the test's own classes, so the static fields
        // the tests read are the running game's.
        Headless.main(new String[] {"--device", "device/hulk/device.xml", "--usesystemclassloader", "--propertiesjad", jad.getPath(), "Hulk"});
    }

    // Starts the MIDlet and chooses English in the language menu.
    static void start(String jadLines) throws Exception {
        boot(jadLines);
        waitFor("the language menu", () -> HulkGame.screenId == 25, 30000);
        english();
    }

    /**
     * Polls every 20 ms and fails the test once millis have passed; the condition is always
     * checked at least once.
     */
    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // Waits for a menu screen to stand still, ready for keys.
    static void screen(int id) throws Exception {
        // menuState 0 means the menu has stopped moving; keys pressed before that can be lost.
        waitFor("screen " + id, () -> HulkGame.screenId == id && GameCanvas.gameState == 1 && (Short) get(HulkGame.class, "menuState") == 0, 30000);
    }

    // Waits for a screen without a menu (text, high scores), then for its first frame.
    static void show(int id) throws Exception {
        waitFor("screen " + id, () -> HulkGame.screenId == id && GameCanvas.gameState == 1, 10000);
        // 200 ms for the screen's first frame to be drawn.
        Thread.sleep(200);
    }

    static void press(int key) throws Exception {
        // The hold and the pause after it each last 140 ms, so the game sees the press and the
        // release in different frames.
        hold(key, 140);
        Thread.sleep(140);
    }

    static void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
    }

    // Chooses English in the language menu and waits for the main menu.
    static void english() throws Exception {
        screen(25);
        press(FIRE);
        screen(2);
    }

    // Holds a key until the condition holds, paging away the text boxes that open on the way.
    static void walk(int key, Condition until, long millis) throws Exception {
        // The key stays held across polls; it is released before paging text, since pageText
        // presses FIRE, and held again after.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        try {
            waitFor("a walk with key " + key, () -> {
                if (game("busy") != 0 && GameCanvas.gameState == 3) {
                    display.keyReleased(key);
                    pageText();
                    display.keyPressed(key);
                }
                return until.holds();
            }, millis);
        } finally {
            // Released even on a timeout, so no key stays down into the next test.
            display.keyReleased(key);
        }
    }

    // A value of the running game (GameCanvas), by name.
    static int game(String name) throws Exception {
        Object value = get(GameCanvas.class, name);
        // Booleans read as 1 or 0, so every game value compares as an int.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    // Waits for a level to run, then pages away the text boxes it opens.
    static void level() throws Exception {
        waitFor("the level", () -> GameCanvas.gameState == 3, 30000);
        // Half a second for the level's opening text boxes to appear.
        Thread.sleep(500);
        pageText();
    }

    // Chooses the quit item of the menu shown, then yes in the quit prompt, and waits for the main menu.
    static void confirmQuit() throws Exception {
        press(FIRE);
        waitFor("the quit prompt", () -> HulkGame.menuType == 1, 5000);
        press(UP);
        press(FIRE);
        screen(2);
    }

    static void pageText() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Waits while a text box is open or the camera moves, for at most 20 s.
        while (game("busy") != 0 || game("cameraPhase") != 0) {
            assertTrue("text boxes stay open", System.currentTimeMillis() < end);
            // FIRE only while busy has neither bit 64 nor bit 128 set; otherwise it just waits.
            if ((game("busy") & 192) == 0 && game("busy") != 0) {
                press(FIRE);
            }
            Thread.sleep(50);
        }
    }

    // Calls a method of the game by name, as its own code would.
    static Object call(Class<?> owner, String name, Object... arguments) throws Exception {
        // Takes the first declared method with that name and argument count, so overloads of equal
        // arity are ambiguous. Only static methods work, as no instance is passed; boxed arguments
        // are unboxed by invoke.
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == arguments.length) {
                method.setAccessible(true);
                return method.invoke(null, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(String name, Object value) throws Exception {
        // Static fields of GameCanvas only; the value must fit the field's type, e.g. true for a
        // boolean, an Integer for an int.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // Plays as a user would until the condition holds: walks up to the nearest enemy on foot,
    // turns to it and punches; pages the text boxes.
    static void fight(Condition until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!until.holds()) {
            assertTrue("the fight goes on", System.currentTimeMillis() < end);
            // Waits while not in play, while the camera moves, or while the player is not the
            // Hulk.
            if (GameCanvas.gameState != 3 || game("cameraPhase") != 0 || game("isHulk") == 0) {
                Thread.sleep(50);
                continue;
            }
            if (game("busy") != 0) {
                pageText();
                continue;
            }
            int[] enemy = nearestEnemy();
            if (enemy == null) {
                Thread.sleep(50);
                continue;
            }
            // Distances in the position units, 4096 to a tile.
            int dx = enemy[0] - game("playerX"), dy = enemy[1] - game("playerY");
            boolean across = Math.abs(dx) >= Math.abs(dy);
            int along = across ? dx : dy, aside = across ? dy : dx;
            int toward = across ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            // First lines up on the minor axis to within 3000, then closes to within 6000 on the
            // main one, then turns and punches.
            if (Math.abs(aside) > 3000) {
                hold(across ? (dy > 0 ? DOWN : UP) : (dx > 0 ? RIGHT : LEFT), 100);
            } else if (Math.abs(along) > 6000) {
                hold(toward, 100);
            } else {
                // playerDir 0, 2, 4 and 6 stand for up, right, down and left; faceUp relies on 0
                // for up.
                int facing = across ? (dx > 0 ? 2 : 6) : (dy > 0 ? 4 : 0);
                if (game("playerDir") != facing) {
                    hold(toward, 70);
                }
                hold(FIRE, 100);
                Thread.sleep(150);
            }
        }
    }

    static int[] nearestEnemy() throws Exception {
        byte[] next = (byte[]) get(GameCanvas.class, "nextIdx");
        byte[] type = (byte[]) get(GameCanvas.class, "spriteType");
        byte[] mode = (byte[]) get(GameCanvas.class, "actorMode");
        int[] x = (int[]) get(GameCanvas.class, "posX");
        int[] y = (int[]) get(GameCanvas.class, "posY");
        int[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        int count = 0;
        // At most 100 steps, in case the list changes under this thread while it is walked.
        for (byte actor = (Byte) get(GameCanvas.class, "activeHead"); actor != -1 && count < 100; actor = next[actor], count++) {
            // Only these type and mode pairs count as enemies to walk up to.
            boolean onFoot = type[actor] == 72 && (mode[actor] == 7 || mode[actor] == 10 || mode[actor] == 23)
                    || type[actor] == 74 && mode[actor] == 10 || type[actor] == 78 && mode[actor] != 19 || type[actor] == 9;
            // Manhattan distance, in position units.
            int distance = Math.abs(x[actor] - game("playerX")) + Math.abs(y[actor] - game("playerY"));
            if (onFoot && distance < bestDistance) {
                bestDistance = distance;
                best = new int[] {x[actor], y[actor]};
            }
        }
        return best;
    }

    static Object get(Class<?> owner, String name) throws Exception {
        // Static fields only: no instance is passed.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static String[] menu() throws Exception {
        return (String[]) get(HulkGame.class, "menuLabels");
    }

    // The save record as the game wrote it to the record store "hulksave".
    static byte[] saved() throws Exception {
        // false: the store is not created here, so the game must have saved once, or
        // openRecordStore throws.
        RecordStore store = RecordStore.openRecordStore("hulksave", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
