import com.alcatelonetouchx.CanvasPlus;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends CanvasPlus implements Runnable {
    private static final int GAME_MOVE = 6;
    private static final int GAME_MOVE_HORIZONTAL = 3;
    private static final byte[] bitMasks = {-128, 64, 32, 16, 8, 4, 2, 1};
    private static int[] blinkCounts = new int[2];
    static long lastSaveTime;
    private static int fixedCount;
    static boolean demoMode;
    public static int stage;
    public static boolean hardcore;
    private static final int[][] levelOffsets = {{3562}, {3623, 3641, 3641, 3659}, {3668}, {3690}};
    private static int bonus2;
    private static int animCounter;
    private static int selectedIndex;
    public static int[] levelData;
    private static int[] lookupTable;
    private static int delayCounter2;
    public static int lives;
    private static final byte[] pingPongFrames = {0, 1, 2, 3, 4, 3, 2, 1};
    private static byte[] bufferBytes = new byte[5];
    private static byte facing;
    private static byte phase;
    private static final byte[][][] spriteFrames = {{{2, 8}}, {{22, 76}, {50, 3}, {53, 47}, {58, 3}}, {{5, 22}}, {{24, 101}},
            {{-10, 11}}, {{-10, 14}}, {{-10, 11}}, {{-10, 11}}, {{-10, 11}}};
    private static final short[] layerOffsets = {0, -2560, -4864, -7168};
    private static int state;
    private static int currentTrigger;
    private static int frameCounter;
    private static int activeBullets;
    private static int alertCount2;
    private static int delayCounter;
    private static int busy = 0;
    private static int delay;
    private static byte burst = 0;
    private static byte[] activeIds = new byte[8];
    private static int playerSlot;
    private static int activeCount;
    // entity pool; positions are fixed point with 12 fractional bits
    private static int[] posX = new int[100];
    private static int[] posY = new int[100];
    private static int[] offsetY = new int[100];
    private static short[] velX = new short[100];
    private static short[] velY = new short[100];
    private static byte[] spriteType = new byte[100];
    private static byte[] animFrame = new byte[100];
    private static byte[] nextIdx = new byte[100];
    private static short[] angle = new short[100];
    private static byte[] flags2 = new byte[100];
    private static byte[] ageCounter = new byte[100];
    private static short[] cooldown = new short[100];
    private static byte[] flags = new byte[100];
    private static short[] entityMode = new short[100];
    private static short[] altValue = new short[100];
    private static byte currentSound;
    private static byte activeHead;
    private static byte nextFree;
    private static byte allocCursor;
    private static int chaseCounter;
    private static final int[][] entityStart = {{3726}, {3820, 3854, 3920, 3968}, {3996}, {4108}, {4731}, {4973}, {5183}, {5307},
            {5441}};
    private static final int[][] entityCount = {{94}, {34, 66, 48, 28}, {112}, {78}, {14}, {16}, {16}, {24}, {18}};
    private static int tickCount;
    private static int cameraAnim;
    private static final int[][] bounds = {{430}, {550, 670, 670, 778}, {838}, {910}, {4599}, {4805}, {5039}, {5259},
            {5381}};
    private static final int[][] counts = {{10}, {10, 0, 9, 5}, {6}, {13}, {7}, {5}, {4}, {4}, {5}};
    private static final int[][] dataOffsets = {{1066}, {1822, 2134, 2314, 2506}, {2710}, {3250}, {4683}, {4865}, {5087}, {5307},
            {5441}};
    private static final int[][] entryCounts = {{63}, {26, 15, 16, 17}, {45}, {26}, {4}, {9}, {8}, {0}, {0}};
    private static int entryIndex;
    private static int entryEnd;
    private static int entryBase;
    private static boolean[] alive;
    static byte[] tileFlags;
    static byte[] tileMask;
    static int bytesPerRow;
    static Graphics backGraphics;
    static int difficulty;
    static int subLevel;
    private static int cameraX;
    private static int cameraY;
    private static int boardX;
    private static int boardY;
    static int mapWidth;
    static int mapHeight;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    public static byte[] tileMap;
    public static int keyState;
    public static int gameState;
    private static boolean gravityFlipped;
    private static boolean canClimb;
    private static int attackTimer;
    private static int bonusCounter;
    private static int playerX;
    private static int playerY;
    private static int animTimer;
    private static int lastAction;
    private static byte hitCombo;
    private static short bonusValue;
    private static int bossKind;
    private static boolean gameOver;
    private static boolean bonusOn;
    private static boolean[] activeFlags;
    private static boolean ended;
    private static int fireCooldown;
    private static int countdown;
    private static int alertCount;
    private static int hold;
    private static boolean active;

    private static void initLevel() {
        int linkIndex = 0;
        byte savedPhase = 0;
        GameCanvas.cameraAnim = 0;
        GameCanvas.active = !GameCanvas.demoMode;
        GameCanvas.hold = 0;
        GameCanvas.animCounter = -1;
        GameCanvas.alertCount = -1;
        GameCanvas.gameOver = false;
        GameCanvas.ended = false;
        GameCanvas.boardX = 0;
        GameCanvas.fireCooldown = 0;
        GameCanvas.selectedIndex = -1;
        delayCounter2 = 0;
        GameCanvas.busy = 0;
        GameCanvas.delay = 0;
        GameCanvas.boardY = 0;
        bonusOn = false;
        bonusValue = 0;
        bossKind = -1;
        canClimb = false;
        lastAction = 7;
        GameCanvas.phase = 0;
        GameCanvas.currentSound = -1;
        GameCanvas.facing = 1;
        resetPlayer();
        resetHud();
        GameCanvas.state = GAME_MOVE;
        changeState(GAME_MOVE, 4);
        clearKeyState();
        GameCanvas.hitCombo = 0;
        burst = 0;
        GameCanvas.activeBullets = 0;
        alertCount2 = 0;
        GameCanvas.delayCounter = 0;
        GameCanvas.activeCount = 0;
        GameCanvas.playerSlot = -1;
        GameCanvas.countdown = -1;
        resetLists();
        int[] subCounts = new int[12];
        for (int k = 0; k < 12; k++) {
            subCounts[k] = 0;
        }

        GameCanvas.entryIndex = bounds[difficulty][subLevel];
        GameCanvas.entryEnd = GameCanvas.entryIndex + counts[difficulty][subLevel] * 12;
        GameCanvas.entryBase = dataOffsets[difficulty][subLevel];
        GameCanvas.alive = new boolean[entryCounts[difficulty][subLevel]];
        for (int k = 0; k < GameCanvas.alive.length; k++) {
            GameCanvas.alive[k] = true;
        }
        if (stage > 0) {
            if (difficulty == 3 && stage > 1) {
                bonus2 += 16;
                activeFlags[84] = true;
            }
            if (hardcore) {
                canClimb = true;
                lastAction = 12;
            }
            int k = stage - 1;
            int dataPos = levelOffsets[difficulty][subLevel];
            // skip the records of the earlier checkpoints, each ends with -1
            for (; k > 0; k--) {
                for (; levelData[dataPos] != -1; dataPos++) {
                }
                dataPos++;
            }
            GameCanvas.entryIndex += levelData[dataPos] * 12;
            GameCanvas.playerX = levelData[dataPos + 1];
            GameCanvas.playerY = levelData[dataPos + 2];
            changeState(GAME_MOVE, levelData[dataPos + 3]);
            dataPos += 4;
            while (levelData[dataPos] != -1) {
                int kind = levelData[dataPos];
                int value = levelData[dataPos + 1];
                dataPos += 2;
                if (kind < 12) {
                    subCounts[kind] = value;
                    if (kind == 11 || kind == 10) {
                        linkIndex = value;
                    } else if (kind == 9) {
                        savedPhase = (phase = (byte) value);
                    }
                } else {
                    updateCells(value);
                }
            }
        } else {
            GameCanvas.playerX = GameCanvas.spriteFrames[difficulty][subLevel][0];
            GameCanvas.playerY = GameCanvas.spriteFrames[difficulty][subLevel][1];
        }
        byte slot = allocEntity();
        spriteType[slot] = 70;

        int k = entityStart[difficulty][subLevel];
        int dataPos = entityCount[difficulty][subLevel] + k;
        fixedCount = 0;
        for (; k < dataPos; k++) {
            int kind = levelData[k];
            k += subCounts[kind] * 2 + 1;
            while (levelData[k] != -1) {
                byte entry = allocEntity();
                int value = levelData[k];
                entityMode[entry] = (short) (byte) value;
                k++;
                // a negative column means the entity sits on the tile edge
                if (value < 0) {
                    GameCanvas.posX[entry] = -value << 12;
                } else {
                    GameCanvas.posX[entry] = (value << 12) + 2048;
                }
                altValue[entry] = (short) (byte) levelData[k];
                GameCanvas.posY[entry] = (levelData[k] << 12) + 3840;
                k++;
                spriteType[entry] = (byte) kind;
                switch (kind) {
                    case 6:
                        entityMode[entry] = 0;
                        animFrame[entry] = 0;
                        angle[entry] = 0;
                        fixedCount++;
                        continue;

                    case 4:
                        velX[entry] = (short) nextRandom();
                        if (difficulty == 0) {
                            animFrame[entry] = 3;
                            velY[entry] = 6;
                        } else {
                            velY[entry] = 10;
                            if (difficulty == 1) {
                                animFrame[entry] = 9;
                            } else {
                                animFrame[entry] = 8;
                            }
                        }
                        continue;

                    case 7:
                        animFrame[entry] = (byte) ((k & 2) >> 1);
                        GameCanvas.posY[entry] -= 1536;
                        entityMode[entry] = 4;
                        continue;

                    case 5:
                        GameCanvas.posY[entry] -= 1536;
                    case 8:
                        animFrame[entry] = 0;
                        continue;

                    case 9:
                        GameCanvas.posY[entry] += 2048;
                        entityMode[entry] = 3;
                        animFrame[entry] = (byte) GameCanvas.phase;
                        if (phase < 4) {
                            GameCanvas.phase = (byte) (GameCanvas.phase + 1);
                        } else {
                            phase = savedPhase;
                        }
                        continue;

                    case 10:
                        bufferBytes[linkIndex] = (byte) entry;
                        linkIndex++;
                        GameCanvas.posY[entry] -= 2048;
                        continue;

                    case 11:
                        bufferBytes[linkIndex] = (byte) entry;
                        linkIndex++;
                        if ((k & 1) == 0) {
                            flags[entry] |= 1;
                        }
                        entityMode[entry] = 1;
                        continue;
                }
                animFrame[entry] = (byte) (kind - 1);
                velX[entry] = (short) nextRandom();
                velY[entry] = 4;
            }
        }

        int facingRight = GameCanvas.playerX >= 0 ? 1 : 0;
        if (facingRight == 0) {
            GameCanvas.playerX = -GameCanvas.playerX;
        }
        gravityFlipped = (tileFlags[tileMap[GameCanvas.playerY * mapWidth + GameCanvas.playerX] & 255] & 2) != 0;
        GameCanvas.playerX <<= 12;
        GameCanvas.playerY <<= 12;
        if (facingRight != 0) {
            GameCanvas.playerX += 2048;
        }
        GameCanvas.playerY += 2048;
        clampCamera();
        sortSpritesByY(2000);
    }

    private static void clampCamera() {
        GameCanvas.cameraX = (GameCanvas.playerX >> 8) - 88;
        if (GameCanvas.cameraX < GameCanvas.minX) {
            GameCanvas.cameraX = GameCanvas.minX;
        } else if (GameCanvas.cameraX > GameCanvas.maxX - 176) {
            GameCanvas.cameraX = GameCanvas.maxX - 176;
        }
        GameCanvas.cameraY = (GameCanvas.playerY >> 8) - 102;
        if (GameCanvas.cameraY < GameCanvas.minY) {
            GameCanvas.cameraY = GameCanvas.minY;
        } else if (GameCanvas.cameraY > GameCanvas.maxY - 208) {
            GameCanvas.cameraY = GameCanvas.maxY - 208;
        }
    }

    private static boolean clipToScreen(Graphics graphics, int x, int y, int width, int height) {
        if (x >= 176) {
            return false;
        }
        if (y >= 208) {
            return false;
        }
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x + width > 176) {
            width = 176 - x;
        }
        if (y + height > 208) {
            height = 208 - y;
        }
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        return true;
    }

    public static void syncStage() {
        GameCanvas.gameState = HulkGame.returnScreen;
    }

    private static void checkTriggers() {
        if (GameCanvas.demoMode && GameCanvas.bonusOn || GameCanvas.entryIndex >= GameCanvas.entryEnd) {
            return;
        }
        int playerTileX = GameCanvas.playerX >> 12;
        if (levelData[GameCanvas.entryIndex + 0] <= playerTileX) {
            int playerTileY = GameCanvas.playerY >> 12;
            if (levelData[GameCanvas.entryIndex + 1] <= playerTileY && playerTileX - levelData[GameCanvas.entryIndex + 0] < levelData[GameCanvas.entryIndex + 2] && playerTileY - levelData[GameCanvas.entryIndex + 1] < levelData[GameCanvas.entryIndex + 3]) {
                triggerEntry(GameCanvas.entryIndex);
                GameCanvas.entryIndex += 12;
            }
        }
    }

    private static void triggerEncounter() {
        if (GameCanvas.playerSlot != -1 || GameCanvas.lives <= 0) {
            return;
        }
        if (canClimb) {
            changeState(4, 4);
        } else {
            canClimb = true;
            if (bonusOn) {
                changeState(GAME_MOVE_HORIZONTAL, 4);
            } else {
                changeState(16, 4);
            }
        }
        GameCanvas.attackTimer = 0;
        GameCanvas.bonusCounter = 0;
    }

    private static void updateEntities() {
        if (GameCanvas.animTimer != 0) {
            return;
        }
        for (int idx = 0; idx < entryCounts[difficulty][subLevel]; idx++) {
            if (GameCanvas.alive[idx]) {
                int base = GameCanvas.entryBase + idx * 12;
                int tileX = GameCanvas.playerX >> 12;
                if (levelData[base + 0] <= tileX) {
                    int tileY = GameCanvas.playerY >> 12;
                    if (levelData[base + 1] <= tileY && tileX - levelData[base + 0] < levelData[base + 2] && tileY - levelData[base + 1] < levelData[base + 3]) {
                        int kind = levelData[base + 10];
                        switch (kind) {
                            case 0:
                                if (consumeKey(2560)) {
                                    if (canClimb) {
                                        showMessage(77);
                                        continue;
                                    }
                                    if (hitCombo <= 0 && levelData[base + 11] == 0) {
                                        showMessage(80);
                                        continue;
                                    }
                                    GameCanvas.alive[idx] = false;
                                    GameCanvas.attackTimer = 0;
                                    GameCanvas.bonusCounter = 0;
                                    chaseCounter = base;
                                    changeState(1, 0);
                                    if (levelData[base + 11] == 0) {
                                        hitCombo--;
                                    }
                                }
                                continue;

                            case 1:
                                if (state == 10 && frameCounter == 2) {
                                    spawnActor(GameCanvas.playerX, GameCanvas.playerY - 5120, 0);
                                    startCharacterMove(base, idx, false);
                                }
                                continue;

                            case 2:
                                if (currentTrigger == levelData[base + 11]) {
                                    GameCanvas.alive[idx] = false;
                                    byte slot = allocEntity();
                                    spriteType[slot] = 77;
                                    GameCanvas.entityMode[slot] = 0;
                                    // -1 means "at the player's position"
                                    if (levelData[base + 8] == -1) {
                                        GameCanvas.posX[slot] = GameCanvas.playerX;
                                    } else {
                                        GameCanvas.posX[slot] = levelData[base + 8] << 12;
                                    }
                                    if (levelData[base + 9] == -1) {
                                        GameCanvas.posY[slot] = GameCanvas.playerY;
                                    } else {
                                        GameCanvas.posY[slot] = levelData[base + 9] << 12;
                                    }
                                    GameCanvas.offsetY[slot] = -61440;
                                }
                                continue;

                            case 5:
                                if (state == 10 && frameCounter == 2) {
                                    spawnActor(GameCanvas.playerX, GameCanvas.playerY - 5120, 0);
                                    stepCharacter(base, idx, false, (short) currentTrigger);
                                }
                                continue;

                            case 10:
                                countdown = 19;
                            case 6: {
                                if (!canClimb) {
                                    showMessage(20);
                                    continue;
                                }
                                int tileX2 = levelData[base + 0];
                                int tileY2 = levelData[base + 1];
                                tileMap[tileY2 * mapWidth + tileX2 + 1] = 105;
                            }
                            case 7:
                            case 11: {
                                int tileX3 = levelData[base + 0];
                                int tileY3 = levelData[base + 1];
                                tileMap[tileY3 * mapWidth + tileX3] = 105;
                                drawTiles(-1, -1, tileX3, tileY3, 2, 1);
                                break;
                            }

                            case 8: {
                                boolean flagSet = false;
                                if (GameCanvas.subLevel == 0) {
                                    if (canClimb) {
                                        flagSet = showMessage(23);
                                    } else {
                                        flagSet = showMessage(22);
                                    }
                                } else if (GameCanvas.subLevel == 1) {
                                    if (canClimb) {
                                        flagSet = showMessage(32);
                                    } else {
                                        flagSet = showMessage(31);
                                    }
                                } else if (GameCanvas.subLevel == 2) {
                                    flagSet = showMessage(44);
                                }
                                if (flagSet && GameCanvas.busy == 0) {
                                    GameCanvas.subLevel++;
                                    GameCanvas.stage = 0;
                                    initLevel();
                                    onStageChanged();
                                    initScroll();
                                    return;
                                }
                                continue;
                            }

                            case 9:
                                if (consumeKey(2560)) {
                                    activeFlags[34] = true;
                                    activeFlags[35] = true;
                                    GameCanvas.chaseCounter = base;
                                    queueEvent(0, 0, GameCanvas.chaseCounter);
                                    GameCanvas.alive[idx] = false;
                                    changeState(6, currentTrigger);
                                }
                                continue;

                            case 12:
                            case 13:
                            case 20:
                                if (canClimb) {
                                    if (kind == 12) {
                                        showMessage(58);
                                        continue;
                                    }
                                    if (hitCombo > 0) {
                                        showMessage(59);
                                        continue;
                                    }
                                    if (kind == 13) {
                                        showMessage(55);
                                    }
                                    continue;
                                }
                                if (kind == 13 && hitCombo == 0) {
                                    showMessage(54);
                                    continue;
                                }
                                if (kind == 13 || kind == 20) {
                                    if (!consumeKey(2560) || hitCombo < 1) {
                                        continue;
                                    }
                                    hitCombo = 0;
                                }
                                // move the player into another room and set its bounds
                                changeState(6, currentTrigger);
                                GameCanvas.playerX = (levelData[base + 8] << 12) + 2048;
                                GameCanvas.playerY = (levelData[base + 9] << 12) + 2048;
                                GameCanvas.minX = levelData[base + 4] << 4;
                                GameCanvas.minY = levelData[base + 5] << 4;
                                GameCanvas.maxX = GameCanvas.minX + (levelData[base + 6] << 4);
                                GameCanvas.maxY = GameCanvas.minY + (levelData[base + 7] << 4);
                                clampCamera();
                                initScroll();
                                gravityFlipped = (tileFlags[tileMap[levelData[base + 9] * mapWidth + levelData[base + 8]] & 255] & 2) != 0;
                                redrawBackground();
                                continue;

                            case 14:
                            case 18:
                                break;

                            case 15:
                            case 16:
                            case 17:
                            case 19:
                                if (busy == 0) {
                                    if ((!canClimb || kind != 15) && (canClimb || kind != 16)) {
                                        changeState(6, currentTrigger);
                                        alive[idx] = false;
                                        if (kind == 19 && canClimb) {
                                            showMessage(levelData[base + 11] + 1);
                                        } else {
                                            showMessage(levelData[base + 11]);
                                        }
                                    }
                                    if (levelData[base + 11] != 76 && levelData[base + 11] != 15) {
                                        continue;
                                    }
                                    gameOver = true;
                                }
                                continue;

                            case 21:
                                GameCanvas.alive[idx] = false;
                                renderObject(base, true);
                                continue;

                            case 22:
                                if (GameCanvas.stage < levelData[base + 11]) {
                                    GameCanvas.stage = levelData[base + 11];
                                    GameCanvas.alive[idx] = false;
                                    onStageChanged();
                                }
                                continue;

                            default:
                                continue;
                        }
                        GameCanvas.chaseCounter = base;
                        queueEvent(0, 0, GameCanvas.chaseCounter);
                        GameCanvas.alive[idx] = false;
                        changeState(6, currentTrigger);
                    }
                }
            }
        }

    }

    private static int findEntryIndex(int id) {
        int pos;
        for (pos = 0; lookupTable[2168 + pos] != id; pos++) {
            if (lookupTable[2168 + pos] == -1) {
                return -1;
            }
            do {
                pos++;
            } while (lookupTable[2168 + pos] != -1);
        }
        return pos + 1;
    }

    private static void renderObject(int index, boolean foreground) {
        int layer = levelData[index + 4];
        if (layer >= 0) {
            int param = levelData[index + 5];
            int width = levelData[index + 6];
            int height = levelData[index + 7];
            int x = levelData[index + 8];
            int y = levelData[index + 9];
            removeTilesIn(x, y, width, height);
            if (foreground) {
                drawTiles(layer, param, x, y, width, height);
            } else {
                copyRegion(layer, param, x, y, width, height);
            }
            refreshTiles();
        }
    }

    private static void drawTiles(int layer, int param, int x, int y, int width, int height) {

        if (layer != -1) {
            copyRegion(layer, param, x, y, width, height);
        }
        Image tiles = HulkGame.images[5];
        for (int pass = 0; pass <= mapHeight; pass += mapHeight) {
            int py = (y << 4) - GameCanvas.cameraY;
            // the back buffer wraps around at 192 x 224 pixels
            int tileRow = (y << 4) % 224;
            int row = 0;
            while (row < height && py < 220) {
                if (py > -16) {
                    int px = (x << 4) - GameCanvas.cameraX;
                    int tileCol = (x << 4) % 192;
                    int col = 0;
                    while (col < width && px < 192) {
                        if (px > -16) {
                            byte tile = tileMap[(y + row + pass) * mapWidth + x + col];
                            if (tile != 0) {
                                int srcX = (tile & 15) << 4;
                                int srcY = tile & 112;
                                backGraphics.setClip(tileCol, tileRow, 16, 16);
                                if ((tileMask[(y + row + pass) * bytesPerRow + (x + col >> 3)] & bitMasks[x + col & 7]) != 0) {
                                    backGraphics.drawRegion(tiles, srcX, srcY, 16, 16, 2, tileCol, tileRow, 20);
                                } else {
                                    backGraphics.drawImage(tiles, tileCol - srcX, tileRow - srcY, 20);
                                }
                            }
                        }
                        col++;
                        px += 16;
                        tileCol = (tileCol + 16) % 192;
                    }
                }
                row++;
                py += 16;
                tileRow = (tileRow + 16) % 224;
            }
        }
    }

    private static byte allocEntity() {
        byte id;
        // take a fresh slot unless a freed one can be reused
        if (GameCanvas.nextFree == -1) {
            id = GameCanvas.allocCursor;
            GameCanvas.allocCursor++;
        } else {
            id = GameCanvas.nextFree;
            GameCanvas.nextFree = GameCanvas.nextIdx[id];
        }
        GameCanvas.nextIdx[id] = GameCanvas.activeHead;
        GameCanvas.activeHead = id;
        GameCanvas.velX[id] = 0;
        GameCanvas.velY[id] = 0;
        GameCanvas.velY[id] = 0;
        GameCanvas.offsetY[id] = 0;
        GameCanvas.flags[id] = 0;
        GameCanvas.cooldown[id] = 0;
        GameCanvas.ageCounter[id] = 0;
        GameCanvas.flags2[id] = 6;
        return id;
    }

    private static void freeEntity(byte id) {
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            if (GameCanvas.activeIds[i] == id) {
                --GameCanvas.activeCount;
                while (i < GameCanvas.activeCount) {
                    GameCanvas.activeIds[i] = GameCanvas.activeIds[i + 1];
                    ++i;
                }
            }
        }

        if (id == GameCanvas.activeHead) {
            GameCanvas.activeHead = GameCanvas.nextIdx[id];
        } else {
            byte prev;
            for (prev = GameCanvas.activeHead; GameCanvas.nextIdx[prev] != id; prev = GameCanvas.nextIdx[prev]) ;
            GameCanvas.nextIdx[prev] = GameCanvas.nextIdx[id];
        }
        GameCanvas.nextIdx[id] = GameCanvas.nextFree;
        GameCanvas.nextFree = id;
    }

    private static void resetLists() {
        GameCanvas.activeHead = -1;
        GameCanvas.nextFree = -1;
        GameCanvas.allocCursor = 0;
    }

}
