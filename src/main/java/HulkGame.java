/*
 * Runs the front end of a MIDP game through static state. It covers the full-screen menus, the
 * logo and title sequence, the level loader, localized text, the saved progress, the high-score
 * tables and sound. Each call to update runs one frame for the current screenId. The show and
 * begin methods switch screens by resetting shared menu state, and drawMenu slides the shared
 * menuLabels in, reads keys and sets menuState to 3 once a choice is final, so update can then act
 * on selectedIndex and backPressed. A second, boxed overlay menu is built with beginMenu and
 * addMenuItem and drawn by paintMenu. initialize must run after graphics is assigned and before
 * the first update.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class HulkGame {

    /**
     * Display names for the language menu; the same index selects leftKeyLabels, rightKeyLabels
     * and languageFileNames, so these arrays must stay aligned.
     */
    public static String[] languageNames;
    public static String[] leftKeyLabels;
    public static String[] rightKeyLabels;
    private static String[] languageFileNames;
    /**
     * Strings of the loaded language, each stored as a two-byte length followed by its bytes,
     * which is the layout DataInputStream.readUTF expects.
     */
    static byte[] stringData;
    /**
     * Two shorts per string id: the start offset into stringData at 2*id, and the byte count
     * including the length prefix at 2*id+1.
     */
    static short[] stringOffsets;
    /**
     * Last string returned by getString; drawTitle reads it after calling getString, and it keeps
     * its old value when decoding fails.
     */
    static String currentString;
    /**
     * Progress counter of the logo animation, advanced by 8 per frame.
     */
    static int introOffset;
    /**
     * Index of the sound currentPlayer belongs to, or -1 so that the next playSound selects its
     * player again.
     */
    private static int currentSoundIndex;
    /**
     * savedLevel is a selectLevel number, and saveGame also uses it to index unlockMap.
     */
    static byte savedLevel;
    static byte savedCheckpoint;
    static byte savedEnergy;
    /**
     * Pixel range of the title-sequence jitter; it is set to 24 on each beat and lowered by 3 each
     * frame.
     */
    private static int shakeAmount;
    /**
     * Position of the edited initial within the 45-character alphabet used by the score entry
     * screen.
     */
    static int charIndex;
    /**
     * Row of the score table being edited; it is -1 in view mode, so no row is highlighted.
     */
    static int selectedSlot;
    /**
     * When non-zero, drawHud shows this value as the elapsed seconds instead of the running clock.
     */
    static long frozenTime;
    /**
     * Start time of the level clock; paintMenu pushes it forward while some menus are open in
     * challenge mode.
     */
    static long timerStart;
    /**
     * Maps a challenge index to the load sequence that streams its assets.
     */
    private static final int[] challengeLevels;
    /**
     * Indexed by savedLevel; gives how many challenges count as unlocked once that level is
     * reached.
     */
    private static final byte[] unlockMap;
    static boolean soundOn;
    private static final String[] soundNames;
    /**
     * One player per soundNames entry, created in three batches during the intro screens.
     */
    private static Player[] soundPlayers;
    private static Player musicPlayer;
    /**
     * The only sound player allowed to play; switching to another sound stops and deallocates it.
     */
    private static Player currentPlayer;
    /**
     * Nine colours from buildColorRamp, which drawTitle steps through while a menu slides out.
     */
    private static int[] colorRamp;
    /**
     * Menu phase: 1 slides in, 0 accepts keys, 2 slides out, and 3 means the choice is final and
     * update should act on it.
     */
    private static short menuState;
    /**
     * Three initials per row, indexed by challenge, row and character; runs parallel to scores.
     */
    private static char[][][] slotInitials;
    /**
     * Five scores per challenge in descending order, one per slotInitials row.
     */
    private static int[][] scores;
    /**
     * Horizontal position of the menu in 16.16 fixed point; the pixel x is animPos >> 16.
     */
    private static int animPos;
    /**
     * Per-frame step of the slide-out, also in 16.16, doubled every frame.
     */
    private static int animVelocity;
    /**
     * Step counter shared by the loader, the intro screens and the splash screen; what it counts
     * depends on screenId.
     */
    private static short stepIndex;
    private static final String[] imageNames;
    private static final int imageCount;
    public static Image[] images;
    /**
     * Image indices to load for each level, in order; 512 stands for the tile map and 5 for the
     * image specific to the level.
     */
    private static final short[] loadStepsLevel1;
    private static final short[] loadStepsLevel2;
    private static final short[] loadStepsLevel3;
    private static final short[] loadStepsLevel4;
    /**
     * Load sequences indexed by level, or by challengeLevels when a challenge is running.
     */
    private static short[][] loadSequences;
    /**
     * Time of the last screen change or timed event, compared against GameCanvas.currentTime.
     */
    public static long stateTime;
    /**
     * Kind of overlay menu drawn by paintMenu; it decides what confirming a row does.
     */
    public static byte menuType;
    /**
     * Overlay rows as strings; rows whose menuEnabled entry is false are shown but can't be
     * chosen.
     */
    private static Vector menuItems;
    /**
     * Sized for 16 rows, which caps how many rows addMenuItem and addMenuText can add.
     */
    private static boolean[] menuEnabled;
    /**
     * Number of selectable overlay rows; selectedIndex counts only these rows.
     */
    private static int selectableCount;
    /**
     * Size of the overlay box in pixels; a menuWidth of 0 makes paintMenu measure the rows again
     * on its next call.
     */
    private static int menuWidth;
    private static int menuHeight;
    /**
     * gameState to restore when the overlay closes; beginMenu captures it only when no overlay is
     * already up.
     */
    public static int returnScreen;
    /**
     * Screen run by update; ids of 50 and above are the loader and intro screens, where
     * resumeMusic does nothing.
     */
    public static int screenId;
    /**
     * Highlighted row, shared by the full-screen menus, the overlay, the language list, and the
     * initials editor, where it is the character position.
     */
    private static int selectedIndex;
    public static Font smallFont;
    public static Font smallBoldFont;
    public static Font mediumFont = CanvasPlus.getFont(0, 0, 0);
    public static Font mediumBoldFont;
    public static int smallLineHeight;
    public static int smallBoldHeight;
    public static int mediumHeight;
    public static int mediumBoldHeight;
    public static Graphics graphics;
    /**
     * Rows drawn by drawMenu for the current screen; when it is null, drawHeader draws no menu.
     */
    private static String[] menuLabels;
    /**
     * Lines produced by wrapText for the scrolling text screens.
     */
    public static Vector textLines;
    /**
     * Y of the first text line; scrollLimit is the lowest value it may scroll to.
     */
    private static int scrollY;
    private static int scrollLimit;
    private static String leftLabel;
    private static String rightLabel;
    /**
     * Set when the back key, rather than select, ended the menu.
     */
    private static boolean backPressed;
    /**
     * Number of unlocked challenges; saveGame raises it but never lowers it.
     */
    public static byte unlockedCount;
    /**
     * Chooses whether cancelling the quit prompt reopens the pause menu or the game-over menu.
     */
    private static boolean returnToGame;
    /**
     * True for the opening logo animation, false for the closing one that ends the app.
     */
    private static boolean showTitleCard;
    
 
    static {
        HulkGame.languageNames = new String[] { "English ", "Français", "Deutsch", "Italiano", "Español", "Cesky" };
        HulkGame.leftKeyLabels = new String[] { "Select", "Sélect.", "Auswa.", "Selez.", "Selec.", "Vybrat" };
        HulkGame.rightKeyLabels = new String[] { "Exit", "Quitt.", "Verl.", "Uscire", "Salir", "Konec" };
        HulkGame.languageFileNames = new String[] { "English", "French", "German", "Italian", "Spanish", "Czech", "US" };
        soundNames = new String[] { "thud", "explosion", "hulk_grunt", "punch", "human_scream", "pickup", "hulk_transform", "take_hit", "electric_zap" };
        HulkGame.soundPlayers = new Player[9];
        HulkGame.slotInitials = new char[5][5][3];
        HulkGame.scores = new int[5][5];
        imageNames = new String[] { "splash", "mforma0", "mforma1", "marvelpunch", "banner", "level_", "rifle", "flames", "hud", "ingame", "hulk", "particles", "rocket_01", "laser_dome", "cars", "explosion", "oil_drum", "soundeffects", "energy", "tank", "turrets", "antenna", "forcefield", "helicopter_02", "bomb", "buster_bot", "bullets" };
        imageCount = HulkGame.imageNames.length;
        HulkGame.images = new Image[HulkGame.imageCount];
        HulkGame.menuItems = new Vector();
        HulkGame.menuEnabled = new boolean[16];
        // Five challenges share four load sequences; the second and third both use sequence 1.
        challengeLevels = new int[] { 0, 1, 1, 2, 3 };
        // Entry i is the number of challenges unlocked at savedLevel i, so savedLevel must stay
        // within 0 to 7 for saveGame to index it.
        unlockMap = new byte[] { 0, 1, 2, 2, 3, 3, 4, 5 };
        loadStepsLevel1 = new short[] { 512, 5, 10, 4, 6, 8, 9, 11, 12, 13, 15, 16, 17, 24, 26 };
        loadStepsLevel2 = new short[] { 512, 5, 10, 4, 6, 7, 8, 9, 11, 12, 13, 15, 16, 17, 24, 26 };
        loadStepsLevel3 = new short[] { 512, 5, 10, 20, 4, 6, 8, 9, 11, 12, 14, 15, 16, 17, 19, 24, 26 };
        loadStepsLevel4 = new short[] { 512, 5, 10, 20, 25, 4, 6, 8, 9, 11, 12, 14, 15, 16, 17, 19, 21, 22, 23, 24, 26 };
        HulkGame.loadSequences = new short[][] { HulkGame.loadStepsLevel1, HulkGame.loadStepsLevel2, HulkGame.loadStepsLevel3, HulkGame.loadStepsLevel4 };
    }
    
    /**
     * Sets up the fonts and their line heights, builds the title colour ramp, prepares the music,
     * loads the save and starts the opening animation; graphics must already be set because its
     * font is changed here.
     */
    public static void initialize() {
        smallFont = CanvasPlus.getFont(0, 0, 8);
        // The extra pixel spaces out lines of wrapped small text.
        smallLineHeight = HulkGame.smallFont.getHeight() + 1;
        smallBoldFont = CanvasPlus.getFont(0, 1, 8);
        smallBoldHeight = HulkGame.smallBoldFont.getHeight();
        mediumFont = CanvasPlus.getFont(0, 0, 0);
        mediumHeight = HulkGame.mediumFont.getHeight();
        mediumBoldFont = CanvasPlus.getFont(0, 1, 0);
        mediumBoldHeight = HulkGame.mediumBoldFont.getHeight();
        HulkGame.graphics.setFont(HulkGame.mediumFont);
        HulkGame.colorRamp = buildColorRamp(10523072, 6902679, 8);
        startMusic();
        // The save is loaded before the intro so that soundOn is known before playSound or
        // resumeMusic run.
        loadSave();
        startIntro(true);
    }
    
    /**
     * Runs one frame of the current screen. Menu screens draw through drawHeader, which also
     * animates and reads the menu, and they act only once menuState reaches 3. The loader and
     * intro screens advance by stepIndex and by time.
     */
    public static void update() {
        GameCanvas.resetClip();
        switch (HulkGame.screenId) {
            case 1: {
                drawHeader(10);
                // menuState 3 means the slide-out has finished, so selectedIndex and backPressed
                // no longer change.
                if (HulkGame.menuState == 3) {
                    if (HulkGame.backPressed) {
                        showMainMenu(0);
                        break;
                    }
                    if (HulkGame.selectedIndex == 0) {
                        selectLevel(HulkGame.savedLevel);
                        GameCanvas.challengeMode = false;
                        // With no saved progress the story intro starts at once; otherwise the
                        // story menu offers to continue or restart.
                        if (HulkGame.savedLevel == 0 && HulkGame.savedCheckpoint == 0) {
                            showStoryIntro();
                            break;
                        }
                        showStoryMenu();
                        break;
                    }
                    else {
                        GameCanvas.challengeMode = true;
                        // Clearing frozenTime lets drawHud show the live clock for the new
                        // challenge.
                        HulkGame.frozenTime = 0L;
                        showChallengeMenu();
                    }
                    break;
                }
                break;
            }
            case 2: {
                drawHeader(9);
                // Key bit 1024 opens the level chooser only when cheats are on; that resets
                // menuState to 1, so the check below does nothing this frame.
                if (Hulk.cheatsEnabled && GameCanvas.consumeKey(1024)) {
                    showLevelChooser();
                }
                if (HulkGame.menuState == 3) {
                    // Each screen opened here later returns through showMainMenu with the same
                    // index, so the entry that opened it is highlighted again.
                    switch (HulkGame.selectedIndex) {
                        default: {
                            break;
                        }
                        case 5: {
                            showExitPrompt();
                            break;
                        }
                        case 4: {
                            showAbout();
                            break;
                        }
                        case 3: {
                            showHelp();
                            break;
                        }
                        case 1: {
                            showOptionsMenu(0);
                            break;
                        }
                        case 2: {
                            showHighScores(false);
                            break;
                        }
                        case 0: {
                            showPlayMenu();
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                drawHeader(12);
                if (HulkGame.menuState == 3) {
                    if (HulkGame.backPressed) {
                        showMainMenu(1);
                        break;
                    }
                    switch (HulkGame.selectedIndex) {
                        case 0: {
                            // The new setting is saved at once, and the options screen is rebuilt
                            // so its label switches between strings 30 and 31.
                            HulkGame.soundOn = !HulkGame.soundOn;
                            if (HulkGame.soundOn) {
                                resumeMusic();
                            }
                            else {
                                stopAllSounds();
                            }
                            saveGame();
                            break;
                        }
                    }
                    showOptionsMenu(HulkGame.selectedIndex);
                    break;
                }
                break;
            }
            case 4:
            case 5: {
                // Screen 4 views the table and screen 5 edits initials; updateHighScores tells
                // them apart by screenId.
                updateHighScores();
                break;
            }
            case 6: {
                updateHelpScreen();
                break;
            }
            case 7: {
                updateAboutScreen();
                break;
            }
            case 8: {
                drawHeader(1);
                if (HulkGame.menuState == 3) {
                    // Back or the second answer cancels; the first answer plays the closing
                    // animation, which ends the app.
                    if (HulkGame.backPressed || HulkGame.selectedIndex == 1) {
                        showMainMenu(5);
                        break;
                    }
                    startIntro(false);
                    break;
                }
                break;
            }
            case 17: {
                updateStoryIntro();
                break;
            }
            case 15: {
                drawHeader(7);
                if (HulkGame.menuState == 3) {
                    if (HulkGame.backPressed) {
                        showPlayMenu();
                        break;
                    }
                    // The first entry asks for confirmation on screen 18, where the second answer
                    // is highlighted by default; the other entry continues the saved game.
                    if (HulkGame.selectedIndex == 0) {
                        wrapText(getString(183), 174, HulkGame.smallFont);
                        HulkGame.scrollY = 30;
                        beginScreen(18, 0, 19);
                        HulkGame.selectedIndex = 1;
                        HulkGame.menuLabels = new String[] { getString(20), getString(21) };
                        break;
                    }
                    startGame();
                    break;
                }
                break;
            }
            case 14: {
                // The highest checkpoint of the highlighted level comes from GameCanvas.levelData;
                // keys with bits 16 and 32 step the checkpoint down and up between 0 and that
                // maximum.
                final int maxCheckpoint = GameCanvas.levelData[3719 + HulkGame.selectedIndex];
                if (GameCanvas.consumeKey(16) && GameCanvas.checkpoint > 0) {
                    --GameCanvas.checkpoint;
                }
                if (GameCanvas.consumeKey(32) && GameCanvas.checkpoint < maxCheckpoint) {
                    ++GameCanvas.checkpoint;
                }
                drawHeader(-1);
                HulkGame.graphics.setFont(HulkGame.smallBoldFont);
                drawOutlinedText("Checkpoint:" + GameCanvas.checkpoint, 2, 28, 20, 16777215, 8421504);
                // Clamped again because moving the highlight to a level with fewer checkpoints can
                // leave the value above the new maximum.
                if (GameCanvas.checkpoint > maxCheckpoint) {
                    GameCanvas.checkpoint = maxCheckpoint;
                }
                if (HulkGame.menuState == 3) {
                    if (HulkGame.backPressed) {
                        showPlayMenu();
                        break;
                    }
                    GameCanvas.challengeMode = false;
                    selectLevel(HulkGame.selectedIndex);
                    // selectLevel sets currentLevel and subLevel before the checkpoint is saved
                    // and the game starts.
                    GameCanvas.saveCheckpoint();
                    startGame();
                    break;
                }
                break;
            }
            case 16: {
                drawHeader(8);
                if (HulkGame.menuState == 3) {
                    if (HulkGame.backPressed) {
                        showPlayMenu();
                        break;
                    }
                    GameCanvas.challengeIndex = HulkGame.selectedIndex;
                    // Challenge levels follow the four story levels, so challenge 0 runs as level
                    // 4.
                    GameCanvas.currentLevel = HulkGame.selectedIndex + 4;
                    startGame();
                    break;
                }
                break;
            }
            case 18: {
                drawScrollingText(7, false);
                drawMenu();
                if (HulkGame.menuState == 3) {
                    // Back or the second answer keeps the save; the first answer goes to
                    // showStoryIntro, which clears progress through resetSave(false).
                    if (HulkGame.backPressed || HulkGame.selectedIndex == 1) {
                        showStoryMenu();
                        break;
                    }
                    showStoryIntro();
                    break;
                }
                break;
            }
            // Loads one asset per frame so the progress bar is redrawn between loads; once the
            // sequence is used up, the level is reset and its clock started.
            case 50: {
                int levelIndex;
                if (GameCanvas.challengeMode) {
                    levelIndex = HulkGame.challengeLevels[GameCanvas.challengeIndex];
                }
                else {
                    levelIndex = GameCanvas.currentLevel;
                }
                final short[] steps = HulkGame.loadSequences[levelIndex];
                if (HulkGame.stepIndex < steps.length) {
                    final short step = steps[HulkGame.stepIndex];
                    boolean loaded;
                    if (step == 512) {
                        loadLevelMap();
                        loaded = true;
                    }
                    else if (step == 5) {
                        GameCanvas.resetClip();
                        HulkGame.graphics.setColor(255);
                        // Draws a small block whose x comes from the step number before the level
                        // image is created.
                        HulkGame.graphics.fillRect(HulkGame.stepIndex << 3, 20, 8, 8);
                        // The previous level image is dropped first, so two of them never need
                        // memory at the same time.
                        if (HulkGame.images[5] != null) {
                            HulkGame.images[5] = null;
                            System.gc();
                        }
                        try {
                            // Level index 0 loads the file ending in _1; if creation fails, loaded
                            // stays false and the same step runs again next frame.
                            HulkGame.images[5] = Image.createImage("/level_" + (levelIndex + 1) + ".png");
                            loaded = true;
                        }
                        catch (Exception ex) {
                            loaded = false;
                        }
                    }
                    else {
                        // loadImage returns false on failure, so the step is repeated next frame
                        // instead of being skipped.
                        loaded = loadImage(step);
                    }
                    if (loaded) {
                        ++HulkGame.stepIndex;
                        final int barY = 99;
                        // Integer division leaves the bar short: 15 steps give 160 / 15 = 10
                        // pixels each, or 150 after the last step, so the final step forces the
                        // full 160.
                        int barWidth = 160 / steps.length * HulkGame.stepIndex;
                        if (barWidth > 160 || HulkGame.stepIndex == steps.length) {
                            barWidth = 160;
                        }
                        drawHeader(57);
                        HulkGame.graphics.setColor(12594477);
                        HulkGame.graphics.drawRect(7, barY + 2, 161, 7);
                        HulkGame.graphics.setColor(16770075);
                        HulkGame.graphics.drawRect(7, barY, 161, 7);
                        HulkGame.graphics.fillRect(8, barY, barWidth, 7);
                        System.gc();
                        break;
                    }
                    break;
                }
                else {
                    System.gc();
                    // Makes the next playSound pick its player again, because startGame freed the
                    // current one through releaseResources.
                    HulkGame.currentSoundIndex = -1;
                    GameCanvas.resetLevel();
                    HulkGame.timerStart = GameCanvas.currentTime;
                    break;
                }
            }
            case 51: {
                drawIntroAnimation();
                break;
            }
            case 54: {
                GameCanvas.resetClip();
                HulkGame.graphics.setColor(0);
                HulkGame.graphics.fillRect(0, 0, 176, 208);
                HulkGame.graphics.setFont(HulkGame.smallFont);
                // Centres the block of lines vertically: 4 lines of height 12 start at (208 - 48)
                // / 2 = 80.
                int lineY = 208 - HulkGame.textLines.size() * HulkGame.smallLineHeight >> 1;
                for (int line = 0; line < HulkGame.textLines.size(); ++line) {
                    drawOutlinedText((String)HulkGame.textLines.elementAt(line), 88, lineY, 17, 16777215, 2105376);
                    lineY += HulkGame.smallLineHeight;
                }
                ++HulkGame.stepIndex;
                // The first frame also loads image 3; once more than four seconds have passed
                // since stateTime, the title sequence starts.
                if (HulkGame.stepIndex == 1) {
                    loadImage(3);
                    break;
                }
                if (GameCanvas.currentTime - HulkGame.stateTime > 4000L) {
                    startTitleSequence();
                    break;
                }
                break;
            }
            case 52: {
                int offsetX = 88;
                int offsetY = 90;
                // Two warm-up frames; when stepIndex reaches 2, the second batch of sounds loads
                // and the beat timer starts.
                if (HulkGame.stepIndex < 2) {
                    ++HulkGame.stepIndex;
                    if (HulkGame.stepIndex == 2) {
                        loadSounds(HulkGame.soundNames, 3, 6);
                        HulkGame.stateTime = GameCanvas.currentTime;
                    }
                }
                else if (GameCanvas.currentTime - HulkGame.stateTime > 1000L) {
                    HulkGame.stateTime = GameCanvas.currentTime;
                    ++HulkGame.stepIndex;
                    if (HulkGame.stepIndex >= 7) {
                        HulkGame.images[3] = null;
                        System.gc();
                        HulkGame.screenId = 53;
                        HulkGame.stateTime = GameCanvas.currentTime;
                        HulkGame.stepIndex = 0;
                        break;
                    }
                    HulkGame.shakeAmount = 24;
                    if (HulkGame.stepIndex == 6) {
                        playSound(1);
                    }
                    else {
                        playSound(3);
                    }
                    if (HulkGame.stepIndex == 6) {
                        loadImage(0);
                    }
                }
                // Jitter the sprite while the shake decays.
                if (HulkGame.shakeAmount > 0) {
                    // Lowering by 3 from 24 gives 24, 21 and so on down to 3, so shakeAmount >> 1
                    // is never zero and the remainder is always defined; at 3 the offset range
                    // shrinks to nothing.
                    offsetX += GameCanvas.nextRandom() % (HulkGame.shakeAmount >> 1) - (HulkGame.shakeAmount >> 2);
                    offsetY += GameCanvas.nextRandom() % (HulkGame.shakeAmount >> 1) - (HulkGame.shakeAmount >> 2);
                    HulkGame.shakeAmount -= 3;
                }
                // The sprite frame follows the beat: stepIndex 2 shows frame 0, and 6 or more
                // shows frame 4.
                int level = HulkGame.stepIndex - 2;
                if (level < 0) {
                    level = 0;
                }
                else if (level > 4) {
                    level = 4;
                }
                GameCanvas.resetClip();
                HulkGame.graphics.setColor(0);
                HulkGame.graphics.fillRect(0, 0, 176, 208);
                GameCanvas.drawSprite(2072, offsetX, offsetY, level, 3, false, -1);
                GameCanvas.resetClip();
                HulkGame.graphics.setFont(HulkGame.smallFont);
                HulkGame.graphics.setColor(16777215);
                HulkGame.graphics.drawString("TM & © 2005 SAMPLE COMICS", 88, 200, 33);
                break;
            }
            case 53: {
                // Shows the splash image for two seconds, then frees it and opens the language
                // menu.
                if (GameCanvas.currentTime - HulkGame.stateTime > 2000L) {
                    HulkGame.images[0] = null;
                    System.gc();
                    showLanguageMenu();
                    break;
                }
                GameCanvas.resetClip();
                HulkGame.graphics.drawImage(HulkGame.images[0], 88, 102, 3);
                ++HulkGame.stepIndex;
                // The second frame loads the last three sounds, after the image has been drawn
                // once.
                if (HulkGame.stepIndex == 2) {
                    loadSounds(HulkGame.soundNames, 6, 9);
                    break;
                }
                break;
            }
            case 25: {
                drawHeader(-1);
                GameCanvas.resetClip();
                HulkGame.graphics.setColor(10523072);
                HulkGame.graphics.setFont(HulkGame.mediumFont);
                // The soft key labels are shown in the highlighted language, which needs the label
                // arrays to line up with languageNames.
                HulkGame.graphics.drawString(HulkGame.leftKeyLabels[HulkGame.selectedIndex], 1, 203, 36);
                HulkGame.graphics.drawString(HulkGame.rightKeyLabels[HulkGame.selectedIndex], 175, 203, 40);
                if (HulkGame.menuState == 3) {
                    // Back here closes the app, since no language has been loaded yet.
                    if (HulkGame.backPressed) {
                        Hulk.running = false;
                        return;
                    }
                    // Strings must be loaded before showMainMenu, which reads them through
                    // getString.
                    loadLanguage(HulkGame.selectedIndex);
                    showMainMenu(0);
                    break;
                }
                break;
            }
        }
        GameCanvas.resetClip();
    }
    
    /**
     * Maps a linear level number to currentLevel and subLevel: 0 is level 0, 1 to 4 are sub-levels
     * 0 to 3 of level 1, 5 is level 2 and 6 is level 3; any other value leaves currentLevel
     * unchanged with subLevel 0.
     */
    static void selectLevel(final int level) {
        GameCanvas.subLevel = 0;
        switch (level) {
            case 0: {
                GameCanvas.currentLevel = 0;
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                GameCanvas.currentLevel = 1;
                GameCanvas.subLevel = level - 1;
                break;
            }
            case 5: {
                GameCanvas.currentLevel = 2;
                break;
            }
            case 6: {
                GameCanvas.currentLevel = 3;
                break;
            }
        }
    }
    
    /**
     * Advances the slide animation, reads the menu keys and draws menuLabels. The menu slides in
     * from x 264 by halving its distance to 88 each frame (264, 176, 132, 110, 99, 93, 90, 89) and
     * reaches state 0 on the seventh frame. Select or back starts a slide-out that speeds up, and
     * state 3 is set once x passes 263.
     */
    private static void drawMenu() {
        final int count = HulkGame.menuLabels.length;
        int centerX = 88;
        switch (HulkGame.menuState) {
            case 0: {
                // Key bit 128 moves the highlight forward and 64 moves it back, both wrapping
                // around the list.
                if (GameCanvas.consumeKey(128)) {
                    if (++HulkGame.selectedIndex == count) {
                        HulkGame.selectedIndex = 0;
                        break;
                    }
                    break;
                }
                else if (GameCanvas.consumeKey(64)) {
                    if (HulkGame.selectedIndex == 0) {
                        HulkGame.selectedIndex = count - 1;
                        break;
                    }
                    --HulkGame.selectedIndex;
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                HulkGame.animPos += (centerX << 16) - HulkGame.animPos >> 1;
                centerX = HulkGame.animPos >> 16;
                if (centerX <= 89) {
                    HulkGame.menuState = 0;
                    break;
                }
                break;
            }
            case 2: {
                HulkGame.animPos += HulkGame.animVelocity;
                HulkGame.animVelocity <<= 1;
                centerX = HulkGame.animPos >> 16;
                // Starting from 88 at 2 pixels per frame, x runs 90, 94, 102, 118, 150, 214 and
                // 342, so the threshold is passed on the seventh frame.
                if (centerX >= 263) {
                    HulkGame.menuState = 3;
                    break;
                }
                break;
            }
        }
        int y;
        // Screen 18 places its answers just below the wrapped text; other screens centre the list
        // around y 102.
        if (HulkGame.screenId == 18) {
            y = HulkGame.scrollY + HulkGame.textLines.size() * HulkGame.smallLineHeight + 8;
        }
        else {
            y = 102 - (HulkGame.mediumHeight * HulkGame.menuLabels.length >> 1);
        }
        for (int index = 0; index < HulkGame.menuLabels.length; ++index) {
            GameCanvas.resetClip();
            if (index == HulkGame.selectedIndex) {
                HulkGame.graphics.setFont(HulkGame.mediumBoldFont);
                // After a select, the chosen row stays at x 88 and blinks with bit 0x80 of the
                // clock, about every 128 ms, while the other rows slide away; after back it slides
                // off with them.
                if (HulkGame.backPressed || HulkGame.menuState != 2) {
                    drawOutlinedText(HulkGame.menuLabels[index], centerX, y - 2, 17, 16770075, 12594477);
                }
                else if ((GameCanvas.currentTime & 0x80L) == 0x0L) {
                    drawOutlinedText(HulkGame.menuLabels[index], 88, y - 2, 17, 16777215, 12594477);
                }
            }
            else {
                HulkGame.graphics.setFont(HulkGame.mediumFont);
                drawOutlinedText(HulkGame.menuLabels[index], centerX, y, 17, 10855845, 4408131);
            }
            y += 18;
        }
        if (HulkGame.menuState == 0) {
            // Keys are read only while the menu is idle; back is ignored on the main menu, which
            // has no right soft key.
            if (GameCanvas.consumeKey(512)) {
                HulkGame.menuState = 2;
            }
            else if (GameCanvas.consumeKey(256) && HulkGame.screenId != 2) {
                HulkGame.backPressed = true;
                HulkGame.menuState = 2;
            }
        }
    }
    
    /**
     * Runs both the score table and the initials editor. In view mode, key bits 16 and 32 cycle
     * the shown challenge from 0 to 4 with wrap-around, and back returns to the main menu. In edit
     * mode, bits 64 and 128 step the current initial through a 45-character alphabet, and combined
     * key masks move between the three positions, saving and leaving after the third.
     */
    private static void updateHighScores() {
        final boolean editing = HulkGame.screenId == 5;
        boolean decPressed = false;
        boolean incPressed = false;
        if (editing) {
            // 272 combines bits 256 and 16, so either key steps back one position; 544 combines
            // 512 and 32 to step forward.
            if (GameCanvas.consumeKey(272) && HulkGame.selectedIndex > 0) {
                --HulkGame.selectedIndex;
                // charIndex is read again from the stored initial, so editing continues from the
                // character already there.
                HulkGame.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".indexOf(HulkGame.slotInitials[GameCanvas.challengeIndex][HulkGame.selectedSlot][HulkGame.selectedIndex]);
            }
            else if (GameCanvas.consumeKey(544)) {
                // Confirming on the third position saves the table and returns to the main menu.
                if (HulkGame.selectedIndex >= 2) {
                    saveGame();
                    showMainMenu(0);
                    return;
                }
                ++HulkGame.selectedIndex;
                HulkGame.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".indexOf(HulkGame.slotInitials[GameCanvas.challengeIndex][HulkGame.selectedSlot][HulkGame.selectedIndex]);
            }
            else if (GameCanvas.consumeKey(64)) {
                decPressed = true;
                if (HulkGame.charIndex > 0) {
                    --HulkGame.charIndex;
                }
                else {
                    HulkGame.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".length() - 1;
                }
            }
            else if (GameCanvas.consumeKey(128)) {
                incPressed = true;
                if (HulkGame.charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".length() - 1) {
                    ++HulkGame.charIndex;
                }
                else {
                    HulkGame.charIndex = 0;
                }
            }
            // The chosen character is written back every frame, so the table always holds what is
            // on screen.
            HulkGame.slotInitials[GameCanvas.challengeIndex][HulkGame.selectedSlot][HulkGame.selectedIndex] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".charAt(HulkGame.charIndex);
        }
        else if (GameCanvas.consumeKey(256)) {
            showMainMenu(2);
            return;
        }
        else if (GameCanvas.consumeKey(16)) {
            if (GameCanvas.challengeIndex == 0) {
                GameCanvas.challengeIndex = 4;
            }
            else {
                --GameCanvas.challengeIndex;
            }
        }
        else if (GameCanvas.consumeKey(32)) {
            if (GameCanvas.challengeIndex == 4) {
                GameCanvas.challengeIndex = 0;
            }
            else {
                ++GameCanvas.challengeIndex;
            }
        }
        drawHeader(13);
        HulkGame.graphics.setFont(HulkGame.mediumBoldFont);
        if (editing) {
            // Matches the x of each initial, 77 plus 11 per position; the arrows above and below
            // turn white on the frame their key is pressed.
            final int caretX = HulkGame.selectedIndex * 11 + 77;
            int step = 4;
            HulkGame.graphics.setColor(decPressed ? 16777215 : 6902679);
            // Rows 31 down to 28 with widths 6, 4, 2 and 0 form an arrow pointing up.
            while (step-- > 0) {
                HulkGame.graphics.fillRect(caretX - step, 28 + step, step << 1, 1);
            }
            step = 4;
            HulkGame.graphics.setColor(incPressed ? 16777215 : 6902679);
            while (step-- > 0) {
                HulkGame.graphics.fillRect(caretX - step, 55 - step, step << 1, 1);
            }
            int number = 0;
            while (number < 3) {
                drawOutlinedText(String.valueOf(HulkGame.slotInitials[GameCanvas.challengeIndex][HulkGame.selectedSlot][number]), 77 + number * 11, 34, 17, 16770075, 12594477);
                ++number;
            }
        }
        else if ((GameCanvas.frameTick & 0x8) != 0x0) {
            drawOutlinedText("< " + getString(176 + GameCanvas.challengeIndex) + " >", 88, 34, 17, 16770075, 12594477);
        }
        else {
            drawOutlinedText(getString(176 + GameCanvas.challengeIndex), 88, 34, 17, 16770075, 12594477);
        }
        int rowY = 60;
        HulkGame.graphics.setFont(HulkGame.smallFont);
        int row = 0;
        while (row < 5) {
            // The edited row is drawn in the highlight colour; in view mode selectedSlot is -1, so
            // no row matches.
            drawOutlinedText(String.valueOf(HulkGame.slotInitials[GameCanvas.challengeIndex][row]), 6, rowY, 20, (row == HulkGame.selectedSlot) ? 16770075 : 16777215, 4408131);
            drawOutlinedText(String.valueOf(HulkGame.scores[GameCanvas.challengeIndex][row]), 170, rowY, 24, (row == HulkGame.selectedSlot) ? 16770075 : 16777215, 4408131);
            rowY += HulkGame.smallLineHeight + 2;
            ++row;
        }
    }
    
    /**
     * The second entry, which opens the challenge menu, appears only once at least one challenge
     * is unlocked.
     */
    private static void showPlayMenu() {
        GameCanvas.gameState = 1;
        beginScreen(1, 0, 19);
        HulkGame.selectedIndex = 0;
        if (HulkGame.unlockedCount > 0) {
            HulkGame.menuLabels = new String[] { getString(7), getString(8) };
        }
        else {
            HulkGame.menuLabels = new String[] { getString(7) };
        }
    }
    
    /**
     * Rebuilds the single sound entry, showing string 30 when sound is on and 31 when it is off,
     * with the given row highlighted.
     */
    private static void showOptionsMenu(final int selected) {
        beginScreen(3, 0, 19);
        HulkGame.selectedIndex = selected;
        HulkGame.menuLabels = new String[] { getString(HulkGame.soundOn ? 30 : 31) };
    }
    
    /**
     * Edit mode keeps the caller's selectedSlot and starts charIndex at that row's first initial;
     * view mode clears the highlight, starts at challenge 0 and hides the left soft key.
     */
    private static void showHighScores(final boolean editing) {
        int screen;
        if (editing) {
            screen = 5;
            HulkGame.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".indexOf(HulkGame.slotInitials[GameCanvas.challengeIndex][HulkGame.selectedSlot][0]);
        }
        else {
            HulkGame.selectedSlot = -1;
            GameCanvas.challengeIndex = 0;
            screen = 4;
        }
        beginScreen(screen, editing ? 0 : -1, 19);
        HulkGame.selectedIndex = 0;
        HulkGame.menuLabels = null;
    }
    
    /**
     * Highlights the second answer, so a plain select returns to the main menu instead of
     * quitting.
     */
    private static void showExitPrompt() {
        beginScreen(8, 0, 19);
        HulkGame.selectedIndex = 1;
        HulkGame.menuLabels = new String[] { getString(20), getString(21) };
    }
    
    /**
     * Shared screen switch. It places the menu off-screen at x 264 (17301504 is 264 << 16) with a
     * slide-out step of 2 pixels, clears labels and pending keys, and looks up the soft key
     * labels, where -1 hides a key. Callers set selectedIndex and menuLabels afterwards because
     * this method clears the labels.
     */
    private static void beginScreen(final int screen, final int leftKey, final int rightKey) {
        HulkGame.animVelocity = 131072;
        HulkGame.backPressed = false;
        HulkGame.menuLabels = null;
        System.gc();
        HulkGame.screenId = screen;
        GameCanvas.clearKeyState();
        GameCanvas.gameState = 1;
        if (leftKey == -1) {
            HulkGame.leftLabel = null;
        }
        else {
            HulkGame.leftLabel = getString(leftKey);
        }
        if (rightKey == -1) {
            HulkGame.rightLabel = null;
        }
        else {
            HulkGame.rightLabel = getString(rightKey);
        }
        HulkGame.stateTime = GameCanvas.currentTime;
        HulkGame.animPos = 17301504;
        HulkGame.menuState = 1;
    }
    
    /**
     * Clears menu labels and pending keys and records the frame start time before the loader runs.
     */
    private static void startFrame() {
        HulkGame.menuLabels = null;
        GameCanvas.frameStartTime = System.currentTimeMillis();
        GameCanvas.clearKeyState();
    }
    
    /**
     * Draws a shadow copy of the text shifted down, 1 pixel for the small font and 2 for others,
     * then the text on top; the graphics colour is left set to color.
     */
    public static void drawOutlinedText(final String text, final int x, final int y, final int anchor, final int color, final int shadowColor) {
        HulkGame.graphics.setColor(shadowColor);
        if (HulkGame.graphics.getFont() == HulkGame.smallFont) {
            HulkGame.graphics.drawString(text, x, y + 1, anchor);
        }
        else {
            HulkGame.graphics.drawString(text, x, y + 2, anchor);
        }
        HulkGame.graphics.setColor(color);
        HulkGame.graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Enters the loading screen: music stops, all images and the current sound are freed, and
     * stepIndex returns to 0 so the loader starts from the first step.
     */
    public static void startGame() {
        stopMusic();
        beginScreen(50, -1, -1);
        releaseResources();
        startFrame();
        HulkGame.stepIndex = 0;
    }
    
    /**
     * Starts an overlay menu of the given type; returnScreen keeps the previous gameState unless
     * an overlay is already open, so nested menus still return to the original state.
     */
    public static void beginMenu(final byte type) {
        HulkGame.menuItems.removeAllElements();
        if (GameCanvas.gameState != 2) {
            HulkGame.returnScreen = GameCanvas.gameState;
        }
        GameCanvas.gameState = 2;
        HulkGame.menuHeight = 0;
        HulkGame.menuWidth = 0;
        HulkGame.menuType = type;
        HulkGame.selectedIndex = 0;
        HulkGame.selectableCount = 0;
    }
    
    /**
     * Adds a localized row; only selectable rows count toward selectableCount and take part in
     * navigation.
     */
    public static void addMenuItem(final int textId, final boolean selectable) {
        HulkGame.menuItems.addElement(getString(textId));
        HulkGame.menuEnabled[HulkGame.menuItems.size() - 1] = selectable;
        if (selectable) {
            ++HulkGame.selectableCount;
        }
    }
    
    public static void addMenuText(final String text) {
        HulkGame.menuItems.addElement(text);
        HulkGame.menuEnabled[HulkGame.menuItems.size() - 1] = false;
    }
    
    /**
     * Draws the overlay as a bordered box centred on screen, with the leading non-selectable rows
     * shaded as a header, then handles confirm and navigation. Confirm depends on menuType: 0
     * offers resume, sound, help and quit; 1 is the quit prompt; 2 calls
     * GameCanvas.returnFromMenu; 3 restarts the level or asks to quit; 4 places a finished score;
     * 6 resumes music and play. Type 5 draws help text instead of a box.
     */
    public static void paintMenu(final Graphics g) {
        if (HulkGame.menuType == 5) {
            drawScrollingText(14, true);
            if (GameCanvas.consumeKey(256)) {
                GameCanvas.gameState = 3;
                GameCanvas.showPauseMenu(false);
            }
        }
        else {
            HulkGame.graphics = g;
            HulkGame.graphics.setFont(HulkGame.mediumBoldFont);
            final int count = HulkGame.menuItems.size();
            if (count > 0) {
                // Measured only when menuWidth is 0; the box height leaves 8 pixels beyond the
                // rows.
                if (HulkGame.menuWidth == 0) {
                    HulkGame.menuHeight = count * HulkGame.mediumBoldHeight + 8;
                    for (int item = 0; item < count; ++item) {
                        final int stringWidth = HulkGame.mediumBoldFont.stringWidth((String)HulkGame.menuItems.elementAt(item));
                        if (stringWidth > HulkGame.menuWidth) {
                            HulkGame.menuWidth = stringWidth + 10;
                        }
                    }
                }
                int enabledIndex = 0;
                // Centres the box on the 176 by 208 screen.
                final int left = 176 - HulkGame.menuWidth >> 1;
                int top = 208 - HulkGame.menuHeight >> 1;
                GameCanvas.resetClip();
                HulkGame.graphics.setColor(0);
                HulkGame.graphics.fillRect(left, top, HulkGame.menuWidth, HulkGame.menuHeight);
                HulkGame.graphics.setColor(255, 228, 27);
                HulkGame.graphics.drawRect(left - 1, top - 1, HulkGame.menuWidth + 1, HulkGame.menuHeight + 1);
                HulkGame.graphics.setClip(left, top, HulkGame.menuWidth, HulkGame.menuHeight);
                // Leading non-selectable items form the header block.
                int firstEnabled;
                for (firstEnabled = 0; !HulkGame.menuEnabled[firstEnabled] && firstEnabled < count; ++firstEnabled) {}
                // The header spans the leading non-selectable rows plus 3 pixels, and selectable
                // rows start 5 pixels below it.
                int headerHeight = firstEnabled * HulkGame.mediumBoldHeight;
                headerHeight += 3;
                final int listTop = top + headerHeight + 5;
                HulkGame.graphics.setColor(6902679);
                HulkGame.graphics.fillRect(left, top, HulkGame.menuWidth, headerHeight);
                HulkGame.graphics.setColor(10523072);
                HulkGame.graphics.fillRect(left, top + headerHeight, HulkGame.menuWidth, 1);
                HulkGame.graphics.setColor(0);
                HulkGame.graphics.fillRect(left, top + headerHeight + 1, HulkGame.menuWidth, HulkGame.menuHeight - headerHeight - 1);
                HulkGame.graphics.setColor(255, 228, 27);
                HulkGame.graphics.drawRect(left - 1, top - 1, HulkGame.menuWidth + 1, HulkGame.menuHeight + 1);
                top += 4;
                for (int item = 0; item < count; ++item) {
                    if (HulkGame.menuEnabled[item]) {
                        // The first selectable row jumps to listTop, so the list starts below the
                        // header divider.
                        if (enabledIndex == 0) {
                            top = listTop;
                        }
                        if (HulkGame.selectedIndex == enabledIndex) {
                            HulkGame.graphics.setFont(HulkGame.mediumBoldFont);
                            drawOutlinedText((String)HulkGame.menuItems.elementAt(item), 88, top - 2, 17, 16770075, 12594477);
                        }
                        else {
                            HulkGame.graphics.setFont(HulkGame.mediumFont);
                            drawOutlinedText((String)HulkGame.menuItems.elementAt(item), 88, top, 17, 10855845, 4408131);
                        }
                        ++enabledIndex;
                    }
                    else {
                        HulkGame.graphics.setColor(10523072);
                        HulkGame.graphics.drawString((String)HulkGame.menuItems.elementAt(item), 88, top, 17);
                    }
                    top += HulkGame.mediumHeight;
                }
                // In challenge mode, each frame with these menus open moves the clock start
                // forward by the time since lastPauseTime, which is then set to now, so menu time
                // isn't counted.
                if (GameCanvas.challengeMode && (HulkGame.menuType == 0 || (HulkGame.menuType == 4 && HulkGame.frozenTime == 0L))) {
                    HulkGame.timerStart += GameCanvas.currentTime - GameCanvas.lastPauseTime;
                    GameCanvas.lastPauseTime = GameCanvas.currentTime;
                }
                if (GameCanvas.consumeKey(512)) {
                    switch (HulkGame.menuType) {
                        case 1: {
                            if (HulkGame.selectedIndex == 0) {
                                showMainMenu(0);
                                break;
                            }
                            if (HulkGame.returnToGame) {
                                GameCanvas.showPauseMenu(false);
                                break;
                            }
                            GameCanvas.showGameOverMenu();
                            break;
                        }
                        case 0: {
                            if (HulkGame.selectedIndex == 0) {
                                GameCanvas.gameState = HulkGame.returnScreen;
                                GameCanvas.resetInput();
                                break;
                            }
                            if (HulkGame.selectedIndex == 1) {
                                HulkGame.soundOn = !HulkGame.soundOn;
                                saveGame();
                                HulkGame.menuWidth = 0;
                                if (HulkGame.soundOn) {
                                    // Element 2 holds the sound row when one header row comes
                                    // before the selectable rows; menuWidth is reset so the box
                                    // fits the new label.
                                    HulkGame.menuItems.setElementAt(getString(30), 2);
                                    break;
                                }
                                HulkGame.menuItems.setElementAt(getString(31), 2);
                                break;
                            }
                            else if (HulkGame.selectedIndex == 2) {
                                // showHelp prepares the wrapped help text, then the overlay
                                // switches to type 5 to show it.
                                showHelp();
                                beginMenu((byte)5);
                                break;
                            }
                            else {
                                showQuitPrompt(true);
                                break;
                            }
                        }
                        case 2: {
                            GameCanvas.returnFromMenu();
                            break;
                        }
                        case 6: {
                            resumeMusic();
                            GameCanvas.gameState = 1;
                            break;
                        }
                        case 3: {
                            if (HulkGame.selectedIndex == 0) {
                                GameCanvas.gameState = HulkGame.returnScreen;
                                // Restores the saved game state, refills energy to 22016 and
                                // reloads the level through startGame.
                                GameCanvas.energy = 22016;
                                startGame();
                                break;
                            }
                            showQuitPrompt(false);
                            break;
                        }
                        case 4: {
                            // Finds the first row the score strictly beats, shifts the rows below
                            // down and drops the last, then writes the score with initials AAA and
                            // opens the editor. With scores 3000, 2500, 2000, 1500, 1000, a score
                            // of 2200 goes into row 2, 2000 and 1500 move down and 1000 is
                            // dropped; an equal score takes no row.
                            boolean inserted = false;
                            for (HulkGame.selectedSlot = 0; HulkGame.selectedSlot < 5; ++HulkGame.selectedSlot) {
                                if (GameCanvas.score > HulkGame.scores[GameCanvas.challengeIndex][HulkGame.selectedSlot]) {
                                    for (int shift = 4; shift > HulkGame.selectedSlot; --shift) {
                                        for (int ch = 0; ch < 3; ++ch) {
                                            HulkGame.slotInitials[GameCanvas.challengeIndex][shift][ch] = HulkGame.slotInitials[GameCanvas.challengeIndex][shift - 1][ch];
                                        }
                                        HulkGame.scores[GameCanvas.challengeIndex][shift] = HulkGame.scores[GameCanvas.challengeIndex][shift - 1];
                                    }
                                    int ch = 0;
                                    while (ch < 3) {
                                        HulkGame.slotInitials[GameCanvas.challengeIndex][HulkGame.selectedSlot][ch] = 'A';
                                        ++ch;
                                    }
                                    HulkGame.scores[GameCanvas.challengeIndex][HulkGame.selectedSlot] = GameCanvas.score;
                                    inserted = true;
                                    showHighScores(true);
                                    break;
                                }
                            }
                            // Breaking out leaves selectedSlot at the new row for the editor; with
                            // no insert it ends at 5 and the main menu opens.
                            if (!inserted) {
                                showMainMenu(0);
                                break;
                            }
                            break;
                        }
                    }
                }
                // Navigation wraps within the selectable rows only; a menu with no selectable rows
                // ignores the keys.
                if (HulkGame.selectableCount > 0) {
                    if (GameCanvas.consumeKey(64)) {
                        if (HulkGame.selectedIndex == 0) {
                            HulkGame.selectedIndex = HulkGame.selectableCount - 1;
                        }
                        else {
                            --HulkGame.selectedIndex;
                        }
                    }
                    else if (GameCanvas.consumeKey(128)) {
                        if (HulkGame.selectedIndex == HulkGame.selectableCount - 1) {
                            HulkGame.selectedIndex = 0;
                        }
                        else {
                            ++HulkGame.selectedIndex;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds a two-line header, whose first line depends on whether the overlay opened while
     * gameState was 1, the state the full-screen menus use, and then two answers with the second
     * highlighted.
     */
    private static void showQuitPrompt(final boolean fromPause) {
        HulkGame.returnToGame = fromPause;
        beginMenu((byte)1);
        if (HulkGame.returnScreen == 1) {
            addMenuItem(28, false);
        }
        else {
            addMenuItem(27, false);
        }
        addMenuItem(29, false);
        addMenuItem(20, true);
        addMenuItem(21, true);
        HulkGame.selectedIndex = 1;
    }
    
    /**
     * The limit lets the text scroll until its last line ends at y 181, just above the footer bar
     * at 179; 20 lines of 12 pixels give a limit of -240 + 181 = -59.
     */
    private static void showHelp() {
        beginScreen(6, -1, 19);
        wrapText(getString(59), 172, HulkGame.smallFont);
        HulkGame.scrollY = 28;
        HulkGame.scrollLimit = -(HulkGame.textLines.size() * HulkGame.smallLineHeight) + 181;
    }
    
    /**
     * Back drops the wrapped text for collection and returns with the opening entry highlighted;
     * otherwise the text scrolls.
     */
    private static void updateHelpScreen() {
        if (GameCanvas.consumeKey(256)) {
            HulkGame.textLines = null;
            System.gc();
            showMainMenu(3);
        }
        else {
            drawScrollingText(14, true);
        }
    }
    
    /**
     * Draws textLines from scrollY, skipping lines wholly above the top, then paints the header
     * and footer bars over them, followed by the title and soft keys. When scrollable, held keys
     * move the text 6 pixels per frame between 28 and scrollLimit, and an arrow appears only for a
     * direction that still has room.
     */
    private static void drawScrollingText(final int titleId, final boolean scrollable) {
        final int textX = 88;
        int lineY = HulkGame.scrollY;
        GameCanvas.resetClip();
        HulkGame.graphics.setFont(HulkGame.smallFont);
        HulkGame.graphics.setColor(0);
        HulkGame.graphics.fillRect(0, 0, 176, 208);
        HulkGame.graphics.setColor(16777215);
        int line = 0;
        while (lineY < 208 && line < HulkGame.textLines.size()) {
            if (lineY > -HulkGame.smallLineHeight) {
                HulkGame.graphics.drawString((String)HulkGame.textLines.elementAt(line), textX, lineY, 17);
            }
            lineY += HulkGame.smallLineHeight;
            ++line;
        }
        HulkGame.graphics.setColor(7360656);
        HulkGame.graphics.fillRect(0, 0, 176, 26);
        HulkGame.graphics.fillRect(0, 179, 176, 25);
        HulkGame.graphics.setFont(HulkGame.mediumFont);
        drawTitle(titleId);
        drawSoftKeys();
        if (scrollable) {
            final boolean canScrollUp = HulkGame.scrollY < 28;
            final boolean canScrollDown = HulkGame.scrollY > HulkGame.scrollLimit;
            if (canScrollDown && GameCanvas.isKeyHeld(128)) {
                HulkGame.scrollY -= 6;
            }
            else if (canScrollUp && GameCanvas.isKeyHeld(64)) {
                HulkGame.scrollY += 6;
            }
            if (canScrollUp) {
                final int arrowY = 186;
                HulkGame.graphics.setColor(12594477);
                // The darker rows form a shadow 2 pixels below the arrow drawn next, which turns
                // white while its key is held.
                for (int step = 4; step < 6; ++step) {
                    HulkGame.graphics.drawLine(88 - step, arrowY + 2 + step, 88 + step, arrowY + 2 + step);
                }
                if (GameCanvas.isKeyHeld(64)) {
                    HulkGame.graphics.setColor(16777215);
                }
                else {
                    HulkGame.graphics.setColor(16770075);
                }
                for (int step = 0; step < 6; ++step) {
                    HulkGame.graphics.drawLine(88 - step, arrowY + step, 88 + step, arrowY + step);
                }
            }
            if (canScrollDown) {
                drawDownArrow();
            }
        }
    }
    
    /**
     * Draws a downward arrow at the bottom centre with a dark copy 2 pixels lower; it turns white
     * while key bit 128 is held.
     */
    private static void drawDownArrow() {
        final int arrowY = 200;
        HulkGame.graphics.setColor(12594477);
        for (int i = 0; i < 6; ++i) {
            HulkGame.graphics.drawLine(88 - i, arrowY + 2 - i, 88 + i, arrowY + 2 - i);
        }
        if (GameCanvas.isKeyHeld(128)) {
            HulkGame.graphics.setColor(16777215);
        }
        else {
            HulkGame.graphics.setColor(16770075);
        }
        for (int i = 0; i < 6; ++i) {
            HulkGame.graphics.drawLine(88 - i, arrowY - i, 88 + i, arrowY - i);
        }
    }
    
    /**
     * Frees images and the current sound, shows the six main entries with the given one
     * highlighted, reads the save again so values written by saveGame are current, and resumes
     * music if sound is on.
     */
    public static void showMainMenu(final int selected) {
        releaseResources();
        beginScreen(2, 0, -1);
        HulkGame.selectedIndex = selected;
        HulkGame.menuLabels = new String[] { getString(11), getString(12), getString(13), getString(14), getString(15), getString(16) };
        loadSave();
        resumeMusic();
    }
    
    /**
     * Greedy word wrap into textLines that also breaks at each newline. lineStart marks the
     * current line, wordStart the first word not yet placed, and newline the next break. When the
     * next space lies past the break, the text up to the break becomes a line, split once before
     * the current word if it is too wide. When the line through the next word exceeds maxWidth, it
     * is cut before that word, and a single word that is too wide is kept whole. The remaining
     * text forms the last line.
     */
    public static void wrapText(final String text, final int maxWidth, final Font font) {
        final int length = text.length();
        HulkGame.textLines = new Vector<String>();
        int lineStart = 0;
        int wordStart = 0;
        int newline = text.indexOf("\n", 0);
        while (lineStart < length) {
            if (wordStart >= length) {
                HulkGame.textLines.addElement(text.substring(lineStart, wordStart));
                lineStart = length;
            }
            else {
                int wordEnd = text.indexOf(" ", wordStart);
                if (wordEnd == -1) {
                    wordEnd = length - 1;
                }
                if (newline != -1 && wordEnd > newline) {
                    if (font.stringWidth(text.substring(lineStart, newline)) > maxWidth) {
                        HulkGame.textLines.addElement(text.substring(lineStart, wordStart - 1));
                        lineStart = wordStart;
                    }
                    HulkGame.textLines.addElement(text.substring(lineStart, newline));
                    wordStart = lineStart = newline + 1;
                    newline = text.indexOf("\n", lineStart);
                }
                else if (font.stringWidth(text.substring(lineStart, wordEnd)) > maxWidth) {
                    if (wordStart == lineStart) {
                        wordStart = wordEnd;
                    }
                    // wordStart - 1 leaves out the space before the word that didn't fit.
                    HulkGame.textLines.addElement(text.substring(lineStart, wordStart - 1));
                    lineStart = wordStart;
                }
                else {
                    wordStart = wordEnd + 1;
                }
            }
        }
    }
    
    /**
     * Clears progress but keeps high scores through resetSave(false), then shows the story text;
     * the limit lets it scroll until its bottom edge reaches y 23, under the header bar.
     */
    private static void showStoryIntro() {
        resetSave(false);
        beginScreen(17, 22, 19);
        wrapText(getString(58), 174, HulkGame.smallFont);
        HulkGame.scrollY = 30;
        HulkGame.scrollLimit = -(HulkGame.textLines.size() * HulkGame.smallLineHeight) + 23;
    }
    
    /**
     * Back returns to the play menu, select starts the game from the cleared save, and any other
     * frame draws the scrollable text.
     */
    private static void updateStoryIntro() {
        if (GameCanvas.consumeKey(256)) {
            HulkGame.textLines = null;
            System.gc();
            showPlayMenu();
        }
        else if (GameCanvas.consumeKey(512)) {
            HulkGame.textLines = null;
            System.gc();
            startGame();
        }
        else {
            drawScrollingText(7, true);
        }
    }
    
    private static void showAbout() {
        beginScreen(7, -1, 19);
        // The about strings and the version are joined with newlines, so wrapText keeps them as
        // separate paragraphs.
        wrapText(getString(34) + "\n" + getString(35) + " " + Hulk.version + "\n\n" + getString(188) + "\n\n" + getString(32), 174, HulkGame.smallFont);
        HulkGame.scrollY = 34;
        HulkGame.scrollLimit = -(HulkGame.textLines.size() * HulkGame.smallLineHeight) + 181;
    }
    
    /**
     * Auto-scrolls the credits: after a three-second pause the text rises 1 pixel per frame, or 4
     * with key bit 128 held, and holding that key during the pause ends it by moving stateTime
     * back. At the limit the timer restarts and the main menu returns three seconds later, or at
     * once on back.
     */
    private static void updateAboutScreen() {
        if (GameCanvas.consumeKey(256)) {
            HulkGame.textLines = null;
            System.gc();
            showMainMenu(4);
        }
        else if (HulkGame.scrollY > HulkGame.scrollLimit) {
            if (GameCanvas.currentTime - HulkGame.stateTime > 3000L) {
                if (GameCanvas.isKeyHeld(128)) {
                    HulkGame.scrollY -= 4;
                }
                else {
                    --HulkGame.scrollY;
                }
                if (HulkGame.scrollY <= HulkGame.scrollLimit) {
                    HulkGame.stateTime = GameCanvas.currentTime;
                }
            }
            else if (GameCanvas.isKeyHeld(128)) {
                HulkGame.stateTime = GameCanvas.currentTime - 3000L;
            }
            drawScrollingText(15, false);
            drawDownArrow();
        }
        else if (GameCanvas.currentTime - HulkGame.stateTime > 3000L) {
            HulkGame.textLines = null;
            System.gc();
            showMainMenu(4);
        }
        else {
            drawScrollingText(15, false);
        }
    }
    
    /**
     * Starts the logo animation on screen 51 with both logo images; the closing variant stops
     * music first. It sets screenId directly, so menu state and pending keys are left as they
     * were.
     */
    private static void startIntro(final boolean titleCard) {
        HulkGame.showTitleCard = titleCard;
        HulkGame.screenId = 51;
        HulkGame.introOffset = 0;
        loadImage(1);
        loadImage(2);
        if (!titleCard) {
            stopMusic();
        }
        HulkGame.stateTime = System.currentTimeMillis();
    }
    
    /**
     * Each frame adds 8 to introOffset. In the opening, a 37-pixel piece slides in from the right
     * at slideX = 176 - introOffset and uncovers the top 35-pixel band of the logo. Once it passes
     * logoX, the part below opens outward from the centre, 2 * revealed pixels wide with white
     * edges, and after 400 (50 frames) the title sequence starts. In the closing, the piece stays
     * at -88 and Hulk.running is cleared after 240, or 30 frames.
     */
    private static void drawIntroAnimation() {
        HulkGame.introOffset += 8;
        int slideX;
        if (!HulkGame.showTitleCard) {
            slideX = -88;
            if (HulkGame.introOffset > 240) {
                Hulk.running = false;
            }
        }
        else {
            if (HulkGame.introOffset > 400) {
                startTitleSequence();
                return;
            }
            slideX = 176 - HulkGame.introOffset;
        }
        final int height = HulkGame.images[2].getHeight();
        final int logoBottom = height - 35;
        final int logoY = 208 - height >> 1;
        final int logoX = 176 - HulkGame.images[2].getWidth() >> 1;
        final int logoRight = logoX + HulkGame.images[2].getWidth() - 9;
        HulkGame.graphics.setColor(0);
        HulkGame.graphics.fillRect(0, 0, 176, 208);
        HulkGame.graphics.drawImage(HulkGame.images[1], 88, 102, 3);
        if (!HulkGame.showTitleCard) {
            HulkGame.graphics.setColor(16777215);
            HulkGame.graphics.setFont(HulkGame.smallFont);
            HulkGame.graphics.drawString("mobile.example", 88, 179, 33);
            HulkGame.graphics.drawString("©2005 Example Studio, Inc.", 88, 25, 17);
        }
        if (slideX > logoX || !HulkGame.showTitleCard) {
            final int clipLeft = slideX + 37;
            HulkGame.graphics.setClip(clipLeft, logoY, logoRight - clipLeft, 35);
            HulkGame.graphics.drawImage(HulkGame.images[2], logoX, logoY, 20);
            HulkGame.graphics.setClip(slideX, logoY, 37, 35);
            HulkGame.graphics.drawImage(HulkGame.images[2], slideX, logoY, 20);
        }
        else {
            HulkGame.graphics.setClip(0, logoY, 176, 35);
            HulkGame.graphics.drawImage(HulkGame.images[2], logoX, logoY, 20);
            final int revealed = logoX - slideX;
            if (revealed > 98) {
                HulkGame.graphics.setClip(0, logoY + 35, 176, logoBottom);
                HulkGame.graphics.drawImage(HulkGame.images[2], logoX, logoY, 20);
                // The first three sounds load when the lower part is fully shown, as long as
                // soundPlayers[0] is still null.
                if (HulkGame.soundPlayers[0] == null) {
                    loadSounds(HulkGame.soundNames, 0, 3);
                }
            }
            else {
                final int clipX = 88 - revealed;
                HulkGame.graphics.setClip(clipX, logoY + 35, revealed << 1, logoBottom);
                HulkGame.graphics.drawImage(HulkGame.images[2], logoX, logoY, 20);
                HulkGame.graphics.setColor(16777215);
                HulkGame.graphics.fillRect(clipX + (revealed << 1) - 1, logoY + 35, 1, logoBottom);
                HulkGame.graphics.fillRect(clipX, logoY + 35, 1, logoBottom);
            }
        }
    }
    
    /**
     * Frees the logo images before loading image 3, and starts at stepIndex 1, one frame before
     * screen 52 loads its batch of sounds.
     */
    private static void startTitleSequence() {
        HulkGame.screenId = 52;
        HulkGame.stateTime = GameCanvas.currentTime;
        HulkGame.images[1] = null;
        HulkGame.images[2] = null;
        System.gc();
        loadImage(3);
        HulkGame.stepIndex = 1;
    }
    
    /**
     * Uses the fixed native language names because no string file is loaded yet, and hides both
     * soft keys because screen 25 draws its own.
     */
    private static void showLanguageMenu() {
        GameCanvas.gameState = 1;
        beginScreen(25, -1, -1);
        HulkGame.selectedIndex = 0;
        HulkGame.menuLabels = HulkGame.languageNames;
    }
    
    /**
     * Loads an image by index on demand and keeps one that is already loaded; it returns false
     * only when creation fails, leaving the slot null.
     */
    public static boolean loadImage(final int index) {
        if (HulkGame.images[index] == null) {
            try {
                HulkGame.images[index] = Image.createImage("/" + HulkGame.imageNames[index] + ".png");
            }
            catch (Exception ex) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Drops every image reference, then stops and deallocates the current sound player, ignoring
     * any exception from the player.
     */
    public static void releaseResources() {
        for (int index = 0; index < HulkGame.images.length; ++index) {
            HulkGame.images[index] = null;
        }
        System.gc();
        if (HulkGame.currentPlayer != null) {
            try {
                HulkGame.currentPlayer.stop();
                HulkGame.currentPlayer.deallocate();
                HulkGame.currentPlayer = null;
            }
            catch (Exception ex) {}
        }
        System.gc();
    }
    
    /**
     * Clears the screen to black and draws the header and footer bars. It then draws the title, or
     * with -1 only sets the colour, followed by the soft keys and the menu when menuLabels is set.
     * drawSoftKeys uses whatever colour is left selected.
     */
    private static void drawHeader(final int titleId) {
        GameCanvas.resetClip();
        HulkGame.graphics.setColor(0);
        HulkGame.graphics.fillRect(0, 0, 176, 208);
        HulkGame.graphics.setColor(7360656);
        HulkGame.graphics.fillRect(0, 0, 176, 26);
        HulkGame.graphics.fillRect(0, 179, 176, 25);
        if (titleId != -1) {
            drawTitle(titleId);
        }
        else {
            HulkGame.graphics.setColor(10523072);
        }
        drawSoftKeys();
        if (HulkGame.menuLabels != null) {
            drawMenu();
        }
    }
    
    /**
     * Draws the left and right soft key labels in the bottom corners, taking the current graphics
     * colour as the base.
     */
    private static void drawSoftKeys() {
        int color = HulkGame.graphics.getColor();
        int rightColor = color;
        // Highlight the soft key that was just pressed.
        if (HulkGame.menuState == 2) {
            if (HulkGame.backPressed) {
                rightColor = 16777215;
            }
            else {
                color = 16777215;
            }
        }
        HulkGame.graphics.setFont(HulkGame.mediumFont);
        if (HulkGame.leftLabel != null) {
            HulkGame.graphics.setColor(color);
            HulkGame.graphics.drawString(HulkGame.leftLabel, 1, 203, 36);
        }
        if (HulkGame.rightLabel != null) {
            HulkGame.graphics.setColor(rightColor);
            HulkGame.graphics.drawString(HulkGame.rightLabel, 175, 203, 40);
        }
    }
    
    // Fills the ramp by repeatedly averaging neighbouring colours, halving the span each pass.
    private static int[] buildColorRamp(final int start, final int end, final int steps) {
        final int[] ramp = new int[steps + 1];
        ramp[steps] = end;
        ramp[0] = start;
        int span = steps;
        do {
            span >>= 1;
            int index = span;
            while (index < steps) {
                // Skips indices a coarser pass already set: with steps 8, span 4 fills index 4,
                // span 2 fills 2 and 6, and span 1 fills 1, 3, 5 and 7, so steps must be a power
                // of two for every entry to come from neighbours that are already set.
                if (index % (span << 1) != 0) {
                    final int before = ramp[index - span];
                    final int after = ramp[index + span];
                    // Averages the two packed colours in one addition and shift, with the 0x10101
                    // term adding one at each channel's lowest bit where the two inputs differ.
                    ramp[index] = (before + after + ((before ^ after) & 0x10101) >>> 1);
                }
                index += span;
            }
        } while (span > 1);
        return ramp;
    }
    
    /**
     * Draws the title letter by letter with 5 extra pixels between letters, centred on the total
     * width. During a slide-out the colour follows the menu position: (animPos - 88) >> 19 is
     * roughly x / 8, so index 0 holds until x passes about 120 and index 8 is reached near x 176.
     */
    private static void drawTitle(final int titleId) {
        // Called for its side effect of setting currentString.
        getString(titleId);
        final int length = HulkGame.currentString.length();
        HulkGame.graphics.setFont(HulkGame.mediumFont);
        int x = 176 - (HulkGame.mediumFont.stringWidth(HulkGame.currentString) + (length - 1) * 5) >> 1;
        GameCanvas.resetClip();
        int colorIndex = 0;
        if (HulkGame.menuState == 2) {
            colorIndex = (HulkGame.animPos - 88 >> 19) - 14;
            if (colorIndex < 0) {
                colorIndex = 0;
            }
            else if (colorIndex > 8) {
                colorIndex = 8;
            }
        }
        HulkGame.graphics.setColor(HulkGame.colorRamp[colorIndex]);
        for (int ch = 0; ch < length; ++ch) {
            HulkGame.graphics.drawString(HulkGame.currentString.substring(ch, ch + 1), x, 3, 20);
            x += 5;
            x += HulkGame.mediumFont.stringWidth(HulkGame.currentString.substring(ch, ch + 1));
        }
    }
    
    /**
     * Draws the score and the elapsed time right-aligned at the top right, with a sprite just left
     * of the time. The clock uses frozenTime when set, otherwise seconds since timerStart; seconds
     * below ten get a leading zero, so 65 seconds shows 1:05.
     */
    static void drawHud(final int score) {
        HulkGame.graphics.setFont(HulkGame.mediumFont);
        drawOutlinedText(Integer.toString(score), 174, 2, 24, 16770075, 12594477);
        int seconds;
        if (HulkGame.frozenTime != 0L) {
            seconds = (int)HulkGame.frozenTime;
        }
        else {
            seconds = (int)((GameCanvas.currentTime - HulkGame.timerStart) / 1000L);
        }
        String minutesText = Integer.toString(seconds / 60) + ":";
        final String secondsText = Integer.toString(seconds % 60);
        if (secondsText.length() == 1) {
            minutesText += "0";
        }
        drawOutlinedText(minutesText + secondsText, 174, 8 + HulkGame.mediumHeight, 24, 16770075, 12594477);
        GameCanvas.drawSprite(468, 170 - HulkGame.mediumFont.stringWidth(minutesText + secondsText), 10 + (HulkGame.mediumHeight << 1), 15, 9, false, -1);
    }
    
    /**
     * The seven labels line up with cases 0 to 6 of selectLevel, and the checkpoint starts at 0.
     */
    private static void showLevelChooser() {
        beginScreen(14, 0, 19);
        HulkGame.selectedIndex = 0;
        GameCanvas.checkpoint = 0;
        HulkGame.menuLabels = new String[] { "L1", "L2-1", "L2-2", "L2-3", "L2-4", "L3", "L4" };
    }
    
    /**
     * Highlights the second entry by default; the first entry asks for confirmation before
     * progress is cleared.
     */
    private static void showStoryMenu() {
        beginScreen(15, 0, 19);
        HulkGame.selectedIndex = 1;
        HulkGame.menuLabels = new String[] { getString(5), getString(6) };
    }
    
    /**
     * Lists one entry per unlocked challenge using strings from 176 on, and sets both checkpoint
     * and highlight to 0.
     */
    private static void showChallengeMenu() {
        beginScreen(16, 0, 19);
        GameCanvas.checkpoint = (HulkGame.selectedIndex = 0);
        HulkGame.menuLabels = new String[HulkGame.unlockedCount];
        for (int index = 0; index < HulkGame.unlockedCount; ++index) {
            HulkGame.menuLabels[index] = getString(176 + index);
        }
    }
    
    /**
     * Reads record 1 of the save store into the settings, progress and score tables. A missing
     * store, an empty one (record stays null, so indexing it throws) or a first byte other than
     * the format marker 11 each end in resetSave(true), which rebuilds the defaults and writes
     * them back.
     */
    private static void loadSave() {
        RecordStore store = null;
        byte[] record = null;
        try {
            store = RecordStore.openRecordStore("hulksave", false);
            if (store != null) {
                if (store.getNumRecords() > 0) {
                    record = store.getRecord(1);
                }
                store.closeRecordStore();
                if (record[0] != 11) {
                    resetSave(true);
                }
                else {
                    HulkGame.soundOn = (record[1] == 1);
                    GameCanvas.savedAsHulk = (record[4] == 1);
                    HulkGame.savedLevel = record[2];
                    HulkGame.savedEnergy = record[5];
                    HulkGame.savedCheckpoint = record[3];
                    HulkGame.unlockedCount = record[6];
                    int offset = 7;
                    for (int group = 0; group < 5; ++group) {
                        for (int slot = 0; slot < 5; ++slot) {
                            HulkGame.slotInitials[group][slot][0] = (char)record[offset];
                            HulkGame.slotInitials[group][slot][1] = (char)record[offset + 1];
                            HulkGame.slotInitials[group][slot][2] = (char)record[offset + 2];
                            // Scores are three little-endian bytes; masking with 0xFF stops
                            // negative bytes from sign-extending into the higher bits.
                            HulkGame.scores[group][slot] = (record[offset + 3] & 0xFF) | (record[offset + 4] & 0xFF) << 8 | (record[offset + 5] & 0xFF) << 16;
                            offset += 6;
                        }
                    }
                }
            }
            else {
                resetSave(true);
            }
        }
        catch (RecordStoreNotFoundException ex) {
            resetSave(true);
        }
        catch (Exception ex2) {
            resetSave(true);
        }
    }
    
    /**
     * Resets progress to level 0, checkpoint 0 and energy 86; with initialize true it also fills
     * every table with rows AAA to EEE scoring 3000 down to 1000 in steps of 500. It always saves,
     * and unlocks already earned remain because saveGame never lowers unlockedCount.
     */
    private static void resetSave(final boolean initialize) {
        HulkGame.savedCheckpoint = 0;
        HulkGame.savedLevel = 0;
        HulkGame.savedEnergy = 86;
        selectLevel(0);
        GameCanvas.savedAsHulk = false;
        if (initialize) {
            for (int group = 0; group < HulkGame.slotInitials.length; ++group) {
                for (int slot = 0; slot < 5; ++slot) {
                    HulkGame.slotInitials[group][slot][0] = (char)(65 + slot);
                    HulkGame.slotInitials[group][slot][1] = (char)(65 + slot);
                    HulkGame.slotInitials[group][slot][2] = (char)(65 + slot);
                    HulkGame.scores[group][slot] = 3000 - slot * 500;
                }
            }
        }
        saveGame();
    }
    
    // Record layout: seven header bytes, then 5x5 score slots of three initials and a 24-bit score.
    public static void saveGame() {
        // 7 header bytes plus 25 slots of 6 bytes give 157.
        final byte[] record = new byte[157];
        // 11 marks the format; loadSave rejects any record with a different first byte.
        record[0] = 11;
        record[1] = (byte)(HulkGame.soundOn ? 1 : 0);
        record[3] = HulkGame.savedCheckpoint;
        record[4] = (byte)(GameCanvas.savedAsHulk ? 1 : 0);
        record[5] = HulkGame.savedEnergy;
        record[2] = HulkGame.savedLevel;
        // The unlock count only grows: reaching savedLevel 4 raises unlockedCount to at least 3.
        final byte reachedUnlock = HulkGame.unlockMap[record[2]];
        if (reachedUnlock > HulkGame.unlockedCount) {
            HulkGame.unlockedCount = reachedUnlock;
        }
        record[6] = HulkGame.unlockedCount;
        int offset = 7;
        for (int group = 0; group < 5; ++group) {
            for (int slot = 0; slot < 5; ++slot) {
                record[offset] = (byte)HulkGame.slotInitials[group][slot][0];
                record[offset + 1] = (byte)HulkGame.slotInitials[group][slot][1];
                record[offset + 2] = (byte)HulkGame.slotInitials[group][slot][2];
                // Only the low 24 bits are stored, so a score above 16777215 loses its upper bits.
                record[offset + 3] = (byte)(HulkGame.scores[group][slot] & 0xFF);
                record[offset + 4] = (byte)(HulkGame.scores[group][slot] >> 8 & 0xFF);
                record[offset + 5] = (byte)(HulkGame.scores[group][slot] >> 16 & 0xFF);
                offset += 6;
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore("hulksave", true);
            // An existing store is deleted and created again rather than updated, so the single
            // record is always the first added to a new store and gets id 1, which loadSave reads;
            // any failure is ignored and nothing is saved.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            }
            else {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("hulksave");
                store = RecordStore.openRecordStore("hulksave", true);
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads the map resource of the current level or challenge into buffers held by GameCanvas.
     * The data is a width and a height byte, two layers of width * height tiles, 128 tile flag
     * bytes and a two-plane bitmask. The buffers are allocated once at 13760 and 1720 bytes, so a
     * map must fit them; read errors are ignored and leave what was read so far.
     */
    private static void loadLevelMap() {
        if (GameCanvas.tileMap == null) {
            GameCanvas.tileMap = new byte[13760];
            GameCanvas.tileMask = new byte[1720];
        }
        InputStream mapStream;
        if (GameCanvas.challengeMode) {
            mapStream = Hulk.canvas.getClass().getResourceAsStream("/sm_" + (GameCanvas.challengeIndex + 1) + ".map");
        }
        else {
            mapStream = Hulk.canvas.getClass().getResourceAsStream("/level_" + (GameCanvas.currentLevel + 1) + ".map");
        }
        final DataInputStream stream = new DataInputStream(mapStream);
        try {
            GameCanvas.mapWidth = stream.readByte();
            GameCanvas.mapHeight = stream.readByte();
            GameCanvas.layerOffset = GameCanvas.mapHeight * GameCanvas.mapWidth;
            for (int index = 0; index < GameCanvas.layerOffset << 1; ++index) {
                GameCanvas.tileMap[index] = stream.readByte();
            }
            if (GameCanvas.tileFlags == null) {
                GameCanvas.tileFlags = new byte[256];
            }
            for (int index = 0; index < 128; ++index) {
                byte value = stream.readByte();
                GameCanvas.tileFlags[index] = value;
                // The upper half of the flag table repeats the lower half with bit 0 set, so tile
                // values 128 to 255 get the flags of 0 to 127 plus that bit.
                value = (byte)(GameCanvas.tileFlags[index] | 0x1);
                GameCanvas.tileFlags[index + 128] = value;
            }
            // One bit per column, rounded up to whole bytes: a width of 100 gives (99 >> 3) + 1 =
            // 13 bytes per row.
            GameCanvas.bytesPerRow = (GameCanvas.mapWidth - 1 >> 3) + 1;
            for (int index = 0; index < GameCanvas.bytesPerRow * GameCanvas.mapHeight * 2; ++index) {
                GameCanvas.tileMask[index] = stream.readByte();
            }
        }
        catch (Exception ex) {}
        try {
            stream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Decodes string id from stringData with readUTF, using its offset and length pair, and
     * upper-cases it except for ids 58, 59, 32 and 188, which are passed to wrapText as
     * paragraphs. The result is also stored in currentString, and on a decoding error the previous
     * string is returned.
     */
    static String getString(final int id) {
        final int offset = id << 1;
        final ByteArrayInputStream stream = new ByteArrayInputStream(HulkGame.stringData, HulkGame.stringOffsets[offset], HulkGame.stringOffsets[offset + 1]);
        final DataInputStream input = new DataInputStream(stream);
        try {
            HulkGame.currentString = input.readUTF();
            if (id != 59 && id != 58 && id != 32 && id != 188) {
                HulkGame.currentString = HulkGame.currentString.toUpperCase();
            }
        }
        catch (Exception ex) {}
        return HulkGame.currentString;
    }
    
    /**
     * Creates WAV players for names[from] up to but not including names[to]; a failed entry stays
     * null, and playSound skips it. The intro screens load 0 to 2, 3 to 5 and 6 to 8 on separate
     * frames.
     */
    private static void loadSounds(final String[] names, final int from, final int to) {
        for (int index = from; index < to; ++index) {
            try {
                final InputStream soundStream = Hulk.midlet.getClass().getResourceAsStream("/" + names[index] + ".wav");
                HulkGame.soundPlayers[index] = Manager.createPlayer(soundStream, "audio/x-wav");
                System.gc();
            }
            catch (Exception ex) {}
        }
        HulkGame.currentSoundIndex = -1;
    }
    
    /**
     * Plays one sound at a time: a new index first stops and deallocates the current player, while
     * the same index simply starts that player again. Nothing plays when sound is off or the
     * player is missing, and all exceptions are ignored.
     */
    public static void playSound(final int index) {
        try {
            if (HulkGame.soundOn && HulkGame.soundPlayers[index] != null) {
                if (HulkGame.currentSoundIndex != index) {
                    HulkGame.currentSoundIndex = index;
                    if (HulkGame.currentPlayer != null) {
                        try {
                            HulkGame.currentPlayer.stop();
                            HulkGame.currentPlayer.deallocate();
                        }
                        catch (Exception ex) {}
                    }
                    HulkGame.currentPlayer = HulkGame.soundPlayers[index];
                }
                HulkGame.currentPlayer.start();
            }
        }
        catch (Exception ex2) {}
    }
    
    private static void stopSound(final int index) {
        if (HulkGame.currentPlayer != null) {
            try {
                HulkGame.currentPlayer.stop();
                HulkGame.currentPlayer.deallocate();
            }
            catch (Exception ex) {}
        }
    }
    
    private static void stopAllSounds() {
        for (int index = 0; index < 9; ++index) {
            stopSound(index);
        }
        stopMusic();
    }
    
    /**
     * Creates, realizes and prefetches the MIDI theme player, then waits 250 ms; any failure is
     * ignored.
     */
    private static void startMusic() {
        try {
            HulkGame.musicPlayer = Manager.createPlayer(Hulk.midlet.getClass().getResourceAsStream("/theme.mid"), "audio/midi");
            HulkGame.musicPlayer.realize();
            HulkGame.musicPlayer.prefetch();
            try {
                Thread.sleep(250L);
            }
            catch (Exception ex) {}
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Stops the theme, waits 500 ms before deallocating and closing it, and clears musicPlayer so
     * that resumeMusic builds a new one.
     */
    public static void stopMusic() {
        if (HulkGame.musicPlayer != null) {
            try {
                HulkGame.musicPlayer.stop();
                try {
                    Thread.sleep(500L);
                }
                catch (Exception ex) {}
                HulkGame.musicPlayer.deallocate();
                HulkGame.musicPlayer.close();
                HulkGame.musicPlayer = null;
                System.gc();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Plays the theme in an endless loop (count -1) only on screens below 50 and with sound on,
     * creating the player again if stopMusic released it.
     */
    public static void resumeMusic() {
        if (HulkGame.screenId < 50 && HulkGame.soundOn) {
            if (HulkGame.musicPlayer == null) {
                startMusic();
            }
            try {
                HulkGame.musicPlayer.setLoopCount(-1);
                HulkGame.musicPlayer.start();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Shows a header line and a single resume row, only once a language is loaded, since
     * addMenuItem reads strings.
     */
    public static void showResumeMenu() {
        if (HulkGame.stringData != null) {
            beginMenu((byte)6);
            addMenuItem(24, false);
            addMenuItem(25, true);
        }
    }
    
    /**
     * Reads the 191 strings of the chosen language, each a two-byte length followed by its bytes,
     * and repacks them into stringData in that same form so getString can decode each one with
     * readUTF. Offsets are shorts, so they stay valid only while the total text is under 32768
     * bytes. On an error, stringData keeps its earlier value.
     */
    private static void loadLanguage(final int language) {
        HulkGame.stringOffsets = new short[382];
        final InputStream textStream = Hulk.canvas.getClass().getResourceAsStream("/" + HulkGame.languageFileNames[language] + "Full_utf.txt");
        final DataInputStream input = new DataInputStream(textStream);
        final ByteArrayOutputStream rawStream = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(rawStream);
        try {
            short runningOffset = 0;
            for (int index = 0; index < 191; ++index) {
                short length = input.readShort();
                HulkGame.stringOffsets[index << 1] = runningOffset;
                // A 10-byte string starting at 0 gets the pair 0, 12, and the next string starts
                // at 12.
                HulkGame.stringOffsets[(index << 1) + 1] = (short)(length + 2);
                runningOffset += length + 2;
                output.writeShort(length);
                while (length > 0) {
                    output.write(input.readByte());
                    --length;
                }
            }
            HulkGame.stringData = rawStream.toByteArray();
            input.close();
            textStream.close();
            output.close();
            rawStream.close();
        }
        catch (Exception ex) {}
        System.gc();
    }
}
