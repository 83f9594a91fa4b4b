import com.alcatelonetouchx.CanvasPlus;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends CanvasPlus implements Runnable {

    private boolean initialized = false;

    private static int startCode = 0;

    private static boolean startPressed = false;

    /**
     * Seeds the random table on first show; released afterwards.
     */
    private static Random random;

    public void run() {
        repaint(0, 0, ((Displayable) Hulk.canvas).getWidth(), ((Displayable) Hulk.canvas).getHeight());
        sleepFrame(67L);
    }

    protected final void showNotify() {
        lastFrameTime2 = System.currentTimeMillis();
        if (!initialized) {
            initialized = true;
            gameState = 0;
            random = new Random(System.currentTimeMillis());
            for (int idx = 0; idx < randomTable.length; idx++) {
                randomTable[idx] = (short) (random.nextInt() & 0xFFFF);
            }
            seedIndex = 0;
            random = null;
            loadResources();
            initDirectionTable();
            backBuffer = Image.createImage(192, 224);
            backGraphics = backBuffer.getGraphics();
            activeFlags = new boolean[91];
        } else if (gameState == 1) {
            HulkGame.stateTime = lastFrameTime2;
        }
        clearKeyState();
        Hulk.running = true;
    }

    protected final void hideNotify() {
        if (gameState == 3) {
            saveProgress(true);
        } else if (gameState == 1) {
            HulkGame.stopMusic();
            HulkGame.releaseResources();
        }
    }

    public final void paint(Graphics graphics) {
        if (initialized) {
            try {
                renderFrame(graphics);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Per-frame render cycle. Distributes among initialization, menu
     * handling, and the active game loop depending on gameState.
     */
    private void renderFrame(Graphics graphics) {
        gfx = graphics;
        HulkGame.graphics = gfx;
        gfx.setFont(HulkGame.mediumFont);
        currentTime = System.currentTimeMillis();
        switch (gameState) {
            case 0:
                HulkGame.initialize();
                gameState = 1;
                break;
            case 1:
                HulkGame.update();
                break;
            case 2:
                if (HulkGame.menuType < 5) {
                    updateScroll();
                    drawEntities();
                    drawTileLayers();
                }
                HulkGame.paintMenu(graphics);
                break;
            case 3:
                if (demoMode) {
                    if (!frightened && HulkGame.frozenTime == 0L && entryIndex >= entryEnd && fixedCount == 0) {
                        HulkGame.frozenTime = (currentTime - HulkGame.elapsedTime) / 1000L;
                        score += 1000;
                    } else if (HulkGame.frozenTime != 0L) {
                        showResults(36);
                    }
                }
                if (cursor != 0) {
                    updateSpecial();
                    if (busy != 0) {
                        updateState();
                    } else {
                        updateSprites2();
                    }
                } else {
                    if (busy != 0) {
                        updateState();
                    } else {
                        updatePlayer();
                        updateSprites2();
                        checkTriggers();
                        if (frightened) {
                            if (state != 3 && playerX >= minBoundX && playerX < maxBoundX && playerY >= minBoundY && playerY < maxBoundY) {
                                if (!canClimb) {
                                    triggerEncounter();
                                }
                                if (!animating && !demoMode) {
                                    animCounter = 38;
                                    animIndex = 0;
                                    animating = true;
                                }
                            }
                            updateSprites();
                        }
                        updateEntities();
                        if (canClimb && consumeKey(2048) && playerSlot == -1 && (state == 7 || state == 6 || state == 13)) {
                            changeState(20, currentTrigger);
                            attackTimer = 0;
                            bonusCounter = 0;
                        }
                        clampCamera();
                    }
                }
                if (this.bonusValue > 0) {
                    this.bonusValue--;
                    if (this.bonusValue == 0) {
                        renderObject(bonusIndex, true);
                        if (bossKind != -1) {
                            spawnParticles((tileIndex[bonusIndex + 0] << 12) + (tileIndex[bonusIndex + 2] << 11), (tileIndex[bonusIndex + 1] << 12) + (tileIndex[bonusIndex + 3] << 11), 12, currentTrigger << 6, 512, this.bossKind);
                            this.bossKind = -1;
                        }
                    }
                }
                animateTiles();
                updateScroll();
                if (busy == 0) {
                    updateObjects();
                }
                drawEntities();
                drawTileLayers();
                if (doorTimer > 0) {
                    doorTimer--;
                    if (doorTimer == 0) {
                        showMessage(89);
                        spawnSprite(36, 5);
                        spawnSprite(12, 5);
                        spawnSprite(24, 0);
                        phase = 0;
                        animCounter = 38;
                        animIndex = 0;
                    }
                }
                if (gameOver && busy == 0) {
                    if (difficulty == 3) {
                        HulkGame.unlockedCount = 5;
                        HulkGame.saveGame();
                        HulkGame.showDifficultyMenu(0);
                        break;
                    } else {
                        difficulty++;
                    }
                    pageIndex = 0;
                    HulkGame.savedBonus = 0;
                    subLevel = 0;
                    scrollX = 44032;
                    applySettings();
                    HulkGame.startGame();
                }
                break;
        }
        frameTick++;
        if (gameState == 3) {
            if (consumeKey(256)) {
                saveProgress(true);
            }
        }
    }

    /**
     * Update the player's movement and state transitions for the current
     * frame, including movement inputs and edge/height checks.
     */
    private void updatePlayer() {
        if (pendingTurn) {
            if (consumeKey(1024)) {
                pendingTurn = false;
                int tileX = playerX >> 12;
                int tileY = playerY >> 12;
                edgeFlag = (tileFlags[tileMap[tileY * mapWidth + tileX] & 0xff] & 2) != 0;
            } else {
                if (isKeyHeld(16)) {
                    playerX -= 4096;
                } else if (isKeyHeld(32)) {
                    playerX += 4096;
                } else if (isKeyHeld(64)) {
                    playerY -= 4096;
                } else if (isKeyHeld(128)) {
                    playerY += 4096;
                } else if (consumeKey(512)) {
                    triggerEncounter();
                }
                clampCamera();
            }
        } else {
            if (Hulk.cheatsEnabled && consumeKey(1024)) {
                startPressed = true;
                showMessage(startCode);
            }
            if (airborne) {
                bonusCounter = 0;
                if (state == 9) {
                    if (isKeyHeld(64)) {
                        bonusCounter = -512;
                    } else if (isKeyHeld(128)) {
                        bonusCounter = 512;
                    }
                }
            } else {
                if (state == 19) {
                    switch (currentTrigger) {
                        case 0:
                            playerY += 597;
                            animAngle = 0;
                            break;
                        case 2:
                            playerX -= 597;
                            animAngle = 1;
                            break;
                        case 4:
                            playerY -= 597;
                            animAngle = 2;
                            break;
                        default:
                            playerX += 597;
                            animAngle = 1;
                            break;
                    }
                    if (canClimb) {
                        if (playerSlot != -1) {
                            animAngle = (animAngle << 3) + 26 + 7;
                        } else {
                            animAngle += 76;
                        }
                    } else if (animFrame[0] == 19 && (frameTick & 1) == 0) {
                        animAngle += 19;
                    } else {
                        animAngle += 16;
                    }
                    accumulatedDist += hitTimer;
                    if (accumulatedDist >= 0) {
                        accumulatedDist = 0;
                        changeState(6, currentTrigger);
                        if (difficulty == 3) {
                            showMessage(84);
                        }
                    } else {
                        hitTimer += 384;
                    }
                    return;
                }
                if (state == 8) {
                    accumulatedDist += hitTimer;
                    hitTimer += 208;
                    if (accumulatedDist > 0) {
                        changeState(6, currentTrigger);
                        HulkGame.playSound(0);
                        accumulatedDist = 0;
                        attackTimer = 0;
                        bonusCounter = 0;
                    }
                } else if (state == 7 || state == 6 || state == 13) {
                    attackTimer = 0;
                    bonusCounter = 0;
                    if (isKeyHeld(64)) {
                        changeState(7, 0);
                        bonusCounter = -1024;
                    } else if (isKeyHeld(128)) {
                        changeState(7, 4);
                        bonusCounter = 1024;
                    } else if (isKeyHeld(16)) {
                        changeState(7, 6);
                        attackTimer = -1024;
                    } else if (isKeyHeld(32)) {
                        changeState(7, 2);
                        attackTimer = 1024;
                    } else {
                        changeState(6, currentTrigger);
                        if (canClimb) {
                            int turnBits = keyState & 0xA00;
                            if (consumeKey(2048) || playerSlot != -1 && consumeKey(512)) {
                                if (playerSlot != -1) {
                                    changeState(15, currentTrigger);
                                } else if (activeCount > 0) {
                                    targetGhost();
                                }
                                if (playerSlot == -1) {
                                    jumpFlags |= turnBits;
                                    keyState |= turnBits;
                                }
                            } else if (consumeKey(512) && playerSlot == -1) {
                                changeState(10, currentTrigger);
                                if (activeCount > 0) {
                                    frameCounter++;
                                }
                            }
                        }
                    }
                }
            }
            if (state == 8
                    || state == 12
                    || state == 15
                    || state == 11
                    || !checkTileCollision(playerX + attackTimer, playerY + bonusCounter)) {
                playerX += attackTimer;
                playerY += bonusCounter;
            } else {
                if (bonusCounter > 0) {
                    playerY = (playerY & 0xFFFF000) + 3072;
                }
                if (state != 13 && state != 19) {
                    changeState(6, currentTrigger);
                }
            }
        }
    }

    private static void targetGhost() {
        for (int idx = 0; idx < activeCount && playerSlot == -1; idx++) {
            byte ghost = activeIds[idx];
            if (spriteType[ghost] != 74 && spriteType[ghost] != 78 && spriteType[ghost] != 9) {
                short dist = approxDistanceBetween(posX[ghost], posY[ghost], playerX, playerY);
                if (ghostDistance < thresholds[idx] && (directionMap[((dist + 320 & 0x1FF) >> 6 & 6) >> 1] != currentTrigger || ghostDistance < 3072)) {
                    playerSlot = ghost;
                    changeState(12, currentTrigger);
                }
            }
        }
    }

    private static void updateScroll() {
        if (screenShake > 1) {
            cameraX += (nextRandom() & 255) % (screenShake >> 1) - (screenShake >> 2);
            cameraY += (nextRandom() & 255) % (screenShake >> 1) - (screenShake >> 2);
            if (cameraX < minX) {
                cameraX = minX;
            } else if (cameraX > maxX - 176) {
                cameraX = maxX - 176;
            }
            if (cameraY < minY) {
                cameraY = minY;
            } else if (cameraY > maxY - 208) {
                cameraY = maxY - 208;
            }
            screenShake--;
        } else {
            screenShake = 0;
        }
        if (cachedViewX > cameraX) {
            cachedViewX = cameraX;
            int column = cameraX >> 4;
            if (cachedLeftColumn != column) {
                cachedLeftColumn = column;
                cachedRightColumn = -1;
                drawTileColumn(cameraX);
            }
        } else if (cachedViewX < cameraX) {
            cachedViewX = cameraX;
            int column = (cameraX >> 4) + 11;
            if (cachedRightColumn != column) {
                cachedRightColumn = column;
                cachedLeftColumn = -1;
                drawTileColumn(cameraX + 176);
            }
        }
        if (cameraY > cachedViewY) {
            cachedViewY = cameraY;
            int row = (cameraY >> 4) + 13;
            if (cachedBottomRow != row) {
                cachedBottomRow = row;
                cachedTopRow = -1;
                drawTileRow(cameraY + 224 - 16);
            }
        } else if (cameraY < cachedViewY) {
            cachedViewY = cameraY;
            int row = cameraY >> 4;
            if (cachedTopRow != row) {
                cachedTopRow = row;
                cachedBottomRow = -1;
                drawTileRow(cameraY);
            }
        }
        int offX = cameraX % 192;
        int offY = cameraY % 224;
        int rightWidth = 192 - offX;
        int bottomHeight = 224 - offY;
        clipToScreen(gfx, 0, 0, rightWidth, bottomHeight);
        gfx.drawImage(backBuffer, -offX, -offY, 20);
        if (rightWidth < 176) {
            clipToScreen(gfx, rightWidth, 0, 176 - rightWidth, bottomHeight);
            gfx.drawImage(backBuffer, rightWidth, -offY, 20);
        }
        if (bottomHeight < 208) {
            clipToScreen(gfx, 0, bottomHeight, rightWidth, 208 - bottomHeight);
            gfx.drawImage(backBuffer, -offX, bottomHeight, 20);
            if (rightWidth < 176) {
                clipToScreen(gfx, rightWidth, bottomHeight, 176 - rightWidth, 208 - bottomHeight);
                gfx.drawImage(backBuffer, rightWidth, bottomHeight, 20);
            }
        }
    }

    private static void initScroll() {
        cachedLeftColumn = cameraX >> 4;
        cachedRightColumn = cachedLeftColumn + 11;
        cachedTopRow = cameraY >> 4;
        cachedBottomRow = cachedTopRow + 13;
        cachedViewX = cameraX;
        cachedViewY = cameraY;
        for (int idx = 0; idx < 12; idx++) {
            drawTileColumn(cameraX + (idx << 4));
        }
    }

    private static void drawTileColumn(int x) {
        Image image = HulkGame.images[5];
        int px = (x & 0xFFF0) % 192;
        int col = x >> 4;
        if (col < mapWidth) {
            for (int pass = 0; pass <= mapHeight; pass += mapHeight) {
                int py = (cameraY & 0xFFF0) % 224;
                int row = cameraY >> 4;
                for (int k = 0; k < 14; k++) {
                    byte tile = tileMap[(row + pass) * mapWidth + col];
                    if (tile != 0) {
                        int srcX = (tile & 15) << 4;
                        int srcY = tile & 112;
                        backGraphics.setClip(px, py, 16, 16);
                        backGraphics.clipRect(px, py, 16, 16);
                        if ((tileMask[(row + pass) * bytesPerRow + (col >> 3)] & bitMasks[col & 7]) != 0) {
                            backGraphics.drawRegion(image, srcX, srcY, 16, 16, 2, px, py, 20);
                        } else {
                            backGraphics.drawImage(image, px - srcX, py - srcY, 20);
                        }
                    }
                    row++;
                    py = (py + 16) % 224;
                }
            }
        }
    }

    private static void drawTileRow(int y) {
        Image image = HulkGame.images[5];
        int py = (y & 0xFFF0) % 224;
        int row = y >> 4;
        if (row < mapHeight) {
            for (int pass = 0; pass <= mapHeight; pass += mapHeight) {
                int px = (cameraX & 0xFFF0) % 192;
                int col = cameraX >> 4;
                for (int k = 0; k < 12; k++) {
                    byte tile = tileMap[(row + pass) * mapWidth + col];
                    if (tile != 0) {
                        int srcX = (tile & 15) << 4;
                        int srcY = tile & 112;
                        backGraphics.setClip(px, py, 16, 16);
                        backGraphics.clipRect(px, py, 16, 16);
                        if ((tileMask[(row + pass) * bytesPerRow + (col >> 3)] & bitMasks[col & 7]) != 0) {
                            backGraphics.drawRegion(image, srcX, srcY, 16, 16, 2, px, py, 20);
                        } else {
                            backGraphics.drawImage(image, px - srcX, py - srcY, 20);
                        }
                    }
                    col++;
                    px = (px + 16) % 192;
                }
            }
        }
    }

    /**
     * Pause the active gameplay session by converting it to a menu view
     * and recording the pause time for resuming.
     *
     * @param recordTime when true also stores the current time as saveTime
     */
    public static void saveProgress(boolean recordTime) {
        if (busy == 0) {
            HulkGame.beginMenu((byte) 0);
            HulkGame.addMenuItem(24, false);
            HulkGame.addMenuItem(25, true);
            if (HulkGame.soundOn) {
                HulkGame.addMenuItem(30, true);
            } else {
                HulkGame.addMenuItem(31, true);
            }
            HulkGame.addMenuItem(14, true);
            HulkGame.addMenuItem(26, true);
            if (recordTime) {
                saveTime = currentTime;
            }
            lastPauseTime = currentTime;
        }
    }

    /**
     * Reset all input state.
     */
    public static void resetInput() {
        clearKeyState();
    }

    public static void clearKeyState() {
        keyState = 0;
        jumpFlags = 0;
    }

    public static boolean consumeKey(int mask) {
        if ((jumpFlags & mask) != 0) {
            if (mask == 15) {
                jumpFlags &= 0xFFF0;
            } else {
                jumpFlags ^= jumpFlags & mask;
            }
            return true;
        }
        return false;
    }

    /**
     * Test whether a key identified by its bitmask is currently held.
     */
    public static boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    /**
     * Convert a hardware key code into a game action bit on key-press.
     */
    public void keyPressee(int keyCode) {
        int action = keyToAction(keyCode);
        keyState |= action;
        jumpFlags |= action;
    }

    /**
     * Clear a key action bit on key-release.
     */
    public void keyReleasee(int keyCode) {
        int mask = 0xFFFF ^ keyToAction(keyCode);
        keyState &= mask;
        jumpFlags &= mask;
    }

    private int keyToAction(int keyCode) {
        int action = 0;
        if (keyCode == -22 || keyCode == 22) {
            action = 256;
        } else if (keyCode == -21 || keyCode == 21) {
            if (gameState == 3) {
                action = 2048;
            } else {
                action = 512;
            }
        } else if (keyCode == 35) {
            action = 1024;
        }
        int gameAction;
        if (action == 0) {
            if (keyCode == 53) {
                gameAction = 8;
            } else {
                gameAction = getGameAction(keyCode);
            }
            if (gameAction != 0) {
                if (gameAction == 8) {
                    action = 512;
                } else if (gameAction == 1) {
                    action = 64;
                } else if (gameAction == 6) {
                    action = 128;
                } else if (gameAction == 2) {
                    action = 16;
                } else if (gameAction == 5) {
                    action = 32;
                }
            }
        }
        return action;
    }
    private static final byte[] bitMasks = {-128, 64, 32, 16, 8, 4, 2, 1};
    private static long[] timeStamps = new long[2];
    private static int[] counters = new int[2];
    private static final int[] directionMap = {4, 6, 0, 2};
    static long lastPauseTime;
    private static int pendingBonus;
    private static int fixedCount;
    static boolean demoMode;
    static int demoTimer;
    private static final int[] directionDeltas = new int[]{0, -1, 1, 0, 0, 1, -1, 0};
    public static int pageIndex;
    public static boolean hardcore;
    private static final int[][] levelStarts = new int[][]{
        {3562},
        {3623, 3641, 3641, 3659},
        {3668},
        {3690}
    };
    private static boolean[] slotFlags = new boolean[8];
    private static int eventCounter;
    private static int eventTimer;
    private static boolean animating;
    private static int animCounter;
    private static int animIndex;
    private static int animLength;
    public static int[] tileIndex;
    private static int[] lookupTable;
    private static int objectCount;
    private static int objectCursor;
    private static int stageNumber;
    private static int stageTimer;
    public static int scrollX;
    public static int score;
    private static final byte[] pingPongFrames = {0, 1, 2, 3, 4, 3, 2, 1};
    private static int[][] objectData;
    private static final byte[][][] levelEvents = {{{117}}, {new byte[0], {69}, {69, 68}, {69, 68}}, {new byte[0]}, {new byte[0]},
            {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}};
    private static int eventIndex;
    private static byte[][] slotRecords = new byte[50][4];
    private static byte[] itemCounts = new byte[5];
    private static byte currentItem;
    private static byte phase;
    private static final byte[][][] spawnOffsets = {{{2, 8}}, {{22, 76}, {50, 3}, {53, 47}, {58, 3}}, {{5, 22}}, {{24, 101}},
            {{-10, 11}}, {{-10, 14}}, {{-10, 11}}, {{-10, 11}}, {{-10, 11}}};
    private static final short[] heightSteps = {0, -2560, -4864, -7168};
    private static final byte[][] animOffsets = {{0, 27, 1, 29, 0, 25, 0, 24, 0, 28, 0, 28, 0, 26, 0, 24},
            {-2, 30, -3, 28, -4, 25, -4, 28, -3, 31, -4, 28, -5, 25, -5, 27},
            {-1, 28, 0, 29, 0, 25, 0, 22, 0, 27, 0, 28, 0, 28, 0, 24}};
    private static int state;
    private static int currentTrigger;
    private static int frameCounter;
    private static int hitCount;
    private static int comboTimer;
    private static int energy;
    private static final short[][][] spriteRects = {{{0, 0, 80, 68}},
            {{0, 0, 29, 80}, {29, 0, 57, 44}, {29, 44, 80, 80}, {56, 0, 80, 44}}, {{0, 0, 80, 61}}, {{0, 0, 50, 105}}};
    private static int busy = 0;
    private static int transitionStep;
    private static int transitionTimer;
    private static final int[] stepTable = {0, 2, 6, 10, 14};
    private static byte effectCount = 0;
    private static byte[] activeIds = new byte[8];
    private static short[] thresholds = new short[8];
    private static int playerSlot;
    private static int activeCount;
    private static int[] posX = new int[100];
    private static int[] posY = new int[100];
    private static int[] posZ = new int[100];
    private static short[] velX = new short[100];
    private static short[] velY = new short[100];
    private static short[] velZ = new short[100];
    private static byte[] spriteType = new byte[100];
    private static byte[] animFrame = new byte[100];
    private static byte[] spriteDirection = new byte[100];
    private static short[] spriteTimer = new short[100];
    private static byte[] spriteState = new byte[100];
    private static byte[] spriteHealth = new byte[100];
    private static short[] spriteCounter = new short[100];
    private static byte[] spriteFlags = new byte[100];
    private static short[] spriteTargetX = new short[100];
    private static short[] spriteTargetY = new short[100];
    private static short[] spriteValue = new short[100];
    private static byte spriteCount;
    private static int[] particleX = new int[16];
    private static int[] particleY = new int[16];
    private static short[] particleVelX = new short[16];
    private static short[] particleVelY = new short[16];
    private static byte[] particleType = new byte[16];
    private static byte[] particleLife = new byte[16];
    private static byte particleCount;
    private static byte particleCursor;
    private static byte effectLevel;
    private static int ghostDistance;
    private static int nearestDistance;
    private static final int[][] levelDataStarts = {{3726}, {3820, 3854, 3920, 3968}, {3996}, {4108}, {4731}, {4973}, {5183}, {5307},
            {5441}};
    private static final int[][] levelDataSizes = {{94}, {34, 66, 48, 28}, {112}, {78}, {14}, {16}, {16}, {24}, {18}};
    private static int dataOffset;
    private static int[] levelData;
    private static int dataIndex;
    private static int dataCount;
    private static int dataCursor;
    private static int dataEnd;
    private static final int[][] spriteDataStarts = {{430}, {550, 670, 670, 778}, {838}, {910}, {4599}, {4805}, {5039}, {5259},
            {5381}};
    private static final int[][] spriteDataCounts = {{10}, {10, 0, 9, 5}, {6}, {13}, {7}, {5}, {4}, {4}, {5}};
    private static final int[][] objectDataStarts = {{1066}, {1822, 2134, 2314, 2506}, {2710}, {3250}, {4683}, {4865}, {5087}, {5307},
            {5441}};
    private static final int[][] objectDataCounts = {{63}, {26, 15, 16, 17}, {45}, {26}, {4}, {9}, {8}, {0}, {0}};
    private static final int[] sectionStarts = {0, 85, 275, 325, 4539, 4745, 4989, 5199, 5331};
    private static final int[] sectionSizes = {17, 38, 10, 21, 12, 12, 10, 12, 10};
    private static int entryIndex;
    private static int entryEnd;
    private static int entryCount;
    private static boolean[] collectedFlags;
    static byte[] tileFlags;
    static byte[] tileMask;
    static int bytesPerRow;
    static Image backBuffer;
    static Graphics backGraphics;
    static int difficulty;
    static int subLevel;
    static short[] randomTable = new short[256];
    static int seedIndex;
    private static int cameraX;
    private static int cameraY;
    static int targetCameraX;
    static int targetCameraY;
    static int screenOffsetX;
    static int screenOffsetY;
    private static int specialTimer;
    private static int cursor;
    private static int cachedBottomRow;
    private static int cachedTopRow;
    private static int cachedLeftColumn;
    private static int cachedRightColumn;
    private static final short[] bobOffsets = {40, 40, 41, 42, 42, 42, 43, 42};
    private static final short[][] frameSequences = {{0, 2, 6, 2}, {3, 5, 9, 5}, {44, 46, 50, 46}};
    static int mapWidth;
    static int mapHeight;
    static int mapSize;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    public static long lastFrameTime2 = 0L;
    public static byte[] tileMap;
    public static int keyState;
    private static int jumpFlags;
    public static int gameState;
    public static long currentTime;
    public static long pauseDuration;
    private static long saveTime;
    public static Graphics gfx;
    private static int cachedViewX;
    private static int cachedViewY;
    private static boolean airborne;
    private static boolean edgeFlag;
    private static boolean canClimb;
    private static boolean bossActive;
    private static int attackTimer;
    private static int bonusCounter;
    private static int hitTimer;
    private static int playerX;
    private static int playerY;
    private static int accumulatedDist;
    private static int fallSpeed;
    private static int animAngle;
    private static long lastActionTime;
    private static byte actionType;
    private static int minBoundX;
    private static int maxBoundX;
    private static int minBoundY;
    private static int maxBoundY;
    private static int exitX;
    private static int exitY;
    private static int exitDirection;
    private static int exitLevel;
    private static byte[][] layerData;
    private static int layerCount;
    private static int layerIndex;
    private static int bonusIndex;
    private static short bonusValue;
    private static int bossKind;
    private static boolean gameOver;
    private static boolean frightened;
    private static boolean[] activeFlags;
    private static boolean levelComplete;
    private static boolean messageShown;
    private boolean pendingTurn = false;
    static int frameTick;
    private static int screenShake;
    private static int flashTimer;
    private static boolean flashOn;
    private static int pendingEvent;
    private static int doorTimer;
    private static int messageId;
    private static boolean messageVisible;

    public static int sine(int angle) {
        if (angle < 128) {
            return 1023 - lookupTable[1860 + (127 - angle)];
        } else if (angle < 256) {
            return 1023 - lookupTable[1860 + (angle - 128)];
        } else if (angle < 384) {
            return -1023 + lookupTable[1860 + (383 - angle)];
        } else {
            return -1023 + lookupTable[1860 + (angle - 384)];
        }
    }

    private static int cosine(int angle) {
        return sine(angle - 128 & 0x1FF);
    }
}
