import com.alcatelonetouchx.CanvasPlus;

public final class GameCanvas extends CanvasPlus implements Runnable {
    public static int[] levelData;
    public static int scrollX;
    public static byte[] tileMap;
    public static long currentTime;
    public static int score;

    private boolean initialized = false;

    private static int[] item_buffer_loop_index;
    private static int total_items_loop;
    private static int item_buffer_current_index;
    private static int items_to_scan;
    static byte[] tileFlags;

    static int difficulty;
    static int subLevel;

    private static int cameraX;
    private static int cameraY;
    static int mapWidth;
    static int mapHeight;

    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;

    private static int playerX;
    private static int playerY;

    private static boolean[] activeFlags;
    static int frameTick;
    private static boolean active;

    private static int lastActionIndex;
    private static int collectedCount;

    private static int maxBoundX;
    private static int minBoundY;
    private static int maxBoundY;

    private static int activeParticles;
    private static int spawnCooldown;
    private static int cameraAnim;
    private static int levelTimeLimit;

    // Runs the spawn scripts; each slot has a 5-int record starting at levelTimeLimit.
    private static void updateSprites() {
        if (cameraAnim <= 0) {
            return;
        }
        int lastSpawned = -1;
        for (int n = 0; n < cameraAnim; n++) {
            if (item_buffer_loop_index[item_buffer_current_index] >= 0) {
                int record = levelTimeLimit + item_buffer_current_index * 5;
                int command = levelData[item_buffer_loop_index[item_buffer_current_index]];
                if (command == 4) {
                    active = true;
                    endMapLoad();
                    advanceScript(item_buffer_current_index);
                    lastSpawned = item_buffer_current_index;
                } else if (command == 3) {
                    spawnSprite(0, 8);
                    spawnSprite(20, 8);
                    spawnCooldown = spawnCooldown + 2;
                    advanceScript(item_buffer_current_index);
                } else if (activeParticles < 4 || command == 2) {
                    lastSpawned = item_buffer_current_index;
                    byte slot = allocEntity();
                    // Positions are fixed point with 12 fractional bits; a negative x means a half-tile offset.
                    posX[slot] = levelData[record];
                    if (posX[slot] < 0) {
                        posX[slot] <<= 12;
                        posX[slot] = -posX[slot];
                        posX[slot] -= 2048;
                    } else {
                        posX[slot] <<= 12;
                    }

                    posY[slot] = levelData[record + 1];
                    posY[slot] <<= 12;
                    angle[slot] = (short) levelData[record + 2];
                    altValue[slot] = (short) item_buffer_current_index;
                    if (command == 2) {
                        cooldown[slot] = 10;
                        animFrame[slot] = 0;
                        spriteType[slot] = 74;
                        flags2[slot] = 10;
                        angle[slot] &= 2;
                        dirTimer[slot] = 4;
                        activeBullets++;
                        item_buffer_loop_index[item_buffer_current_index] = -item_buffer_loop_index[item_buffer_current_index];
                    } else if (command == 5) {
                        spriteType[slot] = 77;
                        dirTimer[slot] = 5;
                        posX[slot] = playerX;
                        posY[slot] = playerY;
                        offsetY[slot] = -61440;
                        endMapLoad();
                        advanceScript(item_buffer_current_index);
                    } else if (command == 6) {
                        alertTimer = levelData[record + 4];
                        spawnCooldown = spawnCooldown + alertTimer - 1;
                        advanceScript(item_buffer_current_index);
                        spriteType[slot] = 76;
                        flags2[slot] = 10;
                        if (posX[slot] > mapWidth << 11) {
                            posX[slot] = (mapWidth + 5) << 12;
                            flags[slot] |= 1;
                        } else {
                            posX[slot] = -20480;
                        }

                        lastDir[slot] = -1;
                        pickNewDirection(slot);
                    } else {
                        activeParticles++;
                        dirTimer[slot] = -1;
                        spriteType[slot] = 72;
                        flags2[slot] = 14;
                        cooldown[slot] = 16;
                        item_buffer_loop_index[item_buffer_current_index] = -item_buffer_loop_index[item_buffer_current_index];
                        if (command == 1) {
                            flags[slot] |= 8;
                        }
                    }

                    if (command != 6) {
                        switch (levelData[record + 4]) {
                            case 0:
                                drawTiles(40, 68, levelData[record] - 1, levelData[record + 1], 2, 2);
                                break;
                            case 1:
                                drawTiles(15, 84, levelData[record] - 1, levelData[record + 1], 2, 2);
                                break;
                            case 2:
                                posX[slot] += 2048;
                                drawTiles(34, 83, levelData[record] - 1, levelData[record + 1], 3, 3);
                                break;
                            case 3:
                                drawTiles(41, 78, levelData[record] - 1, levelData[record + 1], 2, 2);
                                break;
                            case 4:
                                drawTiles(25, 105, levelData[record] - 1, levelData[record + 1], 2, 2);
                                break;
                            case 5: {
                                int baseX = posX[slot];
                                int effectX;
                                if (levelData[record + 2] == 2) {
                                    effectX = baseX + 8192;
                                } else {
                                    effectX = baseX - 8192;
                                }
                                drawSprite(effectX, posY[slot] - 3072, 16, 24, 4, false, false);
                                spawnParticles(effectX, posY[slot], 10, (levelData[record + 2] & 7) << 6, 256, 12);
                                break;
                            }
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                posX[slot] += 1024;
                                int effectX = posX[slot] -= 3072;
                                drawSprite(effectX, posY[slot] + 4096, 24, 16, 4, false, false);
                                spawnParticles(effectX, posY[slot], 10, (levelData[record + 2] & 7) << 6, 256, 12);
                                int objectId = (levelData[record + 4] - 6) * 6 + 4309;
                                objectId -= 4;
                                renderObject(objectId, true);
                                break;
                            }
                            case 20:
                                drawTiles(20, 8, levelData[record] - 1, levelData[record + 1], 2, 2);
                                break;
                            case 21:
                                posX[slot] += 2048;
                                drawTiles(20, 3, levelData[record] - 1, levelData[record + 1], 3, 3);
                                break;
                            case 22:
                                drawTiles(0, 20, levelData[record] - 1, levelData[record + 1], 2, 2);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            if (item_buffer_current_index == total_items_loop) {
                item_buffer_current_index = items_to_scan;
            } else {
                item_buffer_current_index++;
            }
        }

        if (lastSpawned == total_items_loop) {
            item_buffer_current_index = items_to_scan;
        } else if (lastSpawned != -1) {
            item_buffer_current_index = lastSpawned + 1;
        }
    }

    private static void advanceScript(int index) {
        item_buffer_loop_index[index]++;
        if (levelData[item_buffer_loop_index[index]] == -1) {
            item_buffer_loop_index[index] = -1;
        }
    }

    private static void pickNewDirection(byte slot) {
        short choice;
        do {
            choice = (short) (nextRandom() & 6);
        } while (choice == lastDir[slot]);

        lastDir[slot] = choice;
        altValue[slot] = (short) levelData[bonus2 + choice + 1];
        if ((flags[slot] & 1) != 0) {
            dirTimer[slot] = (short) (levelData[bonus2 + choice] - 3);
        } else {
            dirTimer[slot] = (short) (levelData[bonus2 + choice] + 3);
        }
    }

    private static final byte[] bitMasks = new byte[]{-128, 64, 32, 16, 8, 4, 2, 1};

    private static long[] blinkTimes = new long[2];
    private static int[] blinkCounts = new int[2];

    private static int bonus2;
    private static int alertTimer;

    private static final byte[] animFrames = new byte[]{0, 1, 2, 3, 4, 3, 2, 1};
    private static final byte[][][] animationFrames = new byte[][][]{{new byte[]{117}}, {new byte[0], {69}, {69, 68}, {69, 68}}, {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}};
    private static int tileCount;
    private static byte[][] tileEntries = new byte[50][4];

    private static int frameCounter;

    private static int activeBullets;

    private static int[] posX = new int[100];
    private static int[] posY = new int[100];
    private static int[] offsetY = new int[100];
    private static short[] velX = new short[100];
    private static short[] velY = new short[100];
    private static short[] accel = new short[100];
    private static byte[] spriteType = new byte[100];
    private static byte[] animFrame = new byte[100];
    private static short[] angle = new short[100];
    private static byte[] flags2 = new byte[100];
    private static byte[] ageCounter = new byte[100];
    private static short[] cooldown = new short[100];
    private static byte[] flags = new byte[100];
    private static short[] dirTimer = new short[100];
    private static short[] altValue = new short[100];
    private static short[] lastDir = new short[100];

    // Collects the animated tiles of the current level area (both map layers) into tileEntries.
    private static void scanTiles() {
        blinkTimes[0] = 0L;
        blinkTimes[1] = 0L;
        blinkCounts[0] = 0;
        blinkCounts[1] = 0;
        tileCount = 0;
        int startCol = minX >> 4;
        int endCol = maxX >> 4;
        int startRow = minY >> 4;
        int endRow = maxY >> 4;

        byte[] animatedTiles = animationFrames[difficulty][subLevel];

        for (int t = 0; t < animatedTiles.length; t++) {
            for (int row = startRow; row < endRow; row++) {
                for (int col = startCol; col < endCol; col++) {
                    for (int layer = 0; layer <= mapHeight; layer += mapHeight) {
                        if (tileMap[(row + layer) * mapWidth + col] == animatedTiles[t] && tileCount < 50) {
                            tileEntries[tileCount][0] = (byte) col;
                            tileEntries[tileCount][1] = (byte) row;
                            tileEntries[tileCount][2] = (byte) layer;
                            tileEntries[tileCount][3] = animatedTiles[t];
                            tileCount++;
                        }
                    }
                }
            }
        }
    }

    private static void animateTiles() {
        int viewCol = cameraX >> 4;
        int viewRow = cameraY >> 4;
        int phase = (int) (currentTime >> 7);

        for (int n = 0; n < tileCount; n++) {
            byte col = tileEntries[n][0];
            int offset = col - viewCol;
            if (offset >= -16 && offset < 11) {
                byte row = tileEntries[n][1];
                offset = row - viewRow;
                if (offset >= -16 && offset < 13) {
                    int rowStart = (row + tileEntries[n][2]) * mapWidth;
                    switch (tileEntries[n][3]) {
                        case 68:
                            tileMap[rowStart + col] = (byte) (68 + (phase & 1));
                            drawTiles(-1, -1, col, row, 1, 1);
                            break;
                        case 69:
                            tileMap[rowStart + col] = (byte) (68 + levelData[5459 + ((phase & 31) >> 1)]);
                            drawTiles(-1, -1, col, row, 1, 1);
                            break;
                        case 117:
                            if ((frameTick & 16) != 0) {
                                tileMap[rowStart + col] = (byte) 117;
                            } else {
                                tileMap[rowStart + col] = (byte) 55;
                            }
                            drawTiles(-1, -1, col, row, 1, 1);
                    }
                }
            }
        }

        for (int n = 0; n < 2; n++) {
            if (currentTime > blinkTimes[n]) {
                if (blinkCounts[n] == 0) {
                    blinkTimes[n] = currentTime + 2000L + (nextRandom() & 4095);
                    blinkCounts[n] = 2 + (nextRandom() & 30);
                } else {
                    blinkTimes[n] = currentTime + 50L + (nextRandom() & 63);
                }

                blinkCounts[n]--;
            }
        }
    }

    private static void removeTilesIn(int x, int y, int width, int height) {
        for (int n = 0; n < tileCount; n++) {
            int offset = tileEntries[n][0] - x;
            if (offset >= 0 && offset < width) {
                offset = tileEntries[n][1] - y;
                if (offset >= 0 && offset < height) {
                    int dst = n;

                    for (int src = n + 1; src < tileCount; src++) {
                        for (int field = 0; field < tileEntries[dst].length; field++) {
                            tileEntries[dst][field] = tileEntries[src][field];
                        }

                        dst++;
                    }

                    tileCount--;
                    n--;
                }
            }
        }
    }

    private static int getTurnStep(byte slot) {
        byte index;
        if ((index = (byte) ((angle[slot] + 32 & 511) >> 6)) > 0 && index < 4) {
            flags[slot] |= 1;
        } else {
            flags[slot] &= -2;
        }

        return animFrames[index];
    }

    private static void updateSprite2(byte slot) {
        switch (flags2[slot]) {
            case 10:
                if (dirTimer[slot] <= 0) {
                    offsetY[slot] = -3584;
                    score += 350;
                    setActorMotion(slot, (short) (nextRandom() & 511), (short) -448, -1);
                    drawSprite(posX[slot], posY[slot], 32, 32, 8, false, true);
                    spawnParticles(posX[slot], posY[slot], 8, 0, 512, 12);
                } else {
                    int range = (lastActionIndex + 28) << 8;
                    if (approxDistanceBetween(posX[slot], posY[slot], playerX, playerY) < range) {
                        addEvent(slot, (short) range);
                    }

                    if (!isNearPlayer(slot, 16, 16)) {
                        int target;
                        int step;
                        if (angle[slot] == 0) {
                            if (playerY > posY[slot]) {
                                target = playerY - 12288;
                            } else {
                                target = playerY + 12288;
                            }

                            if (target > maxBoundY - 4096) {
                                target = maxBoundY - 4096;
                            } else if (target < minBoundY + 4096) {
                                target = minBoundY + 4096;
                            }

                            step = (target - posY[slot]) >> 2;
                            if (step > 384) {
                                step = 384;
                            } else if (step < -384) {
                                step = -384;
                            }

                            posY[slot] += step;
                        } else {
                            if (playerX > posX[slot]) {
                                target = playerX - 12288;
                            } else {
                                target = playerX + 12288;
                            }

                            if (target > maxBoundX - 4096) {
                                target = maxBoundX - 4096;
                            } else if (target < collectedCount + 4096) {
                                target = collectedCount + 4096;
                            }

                            step = (target - posX[slot]) >> 2;
                            if (step > 384) {
                                step = 384;
                            } else if (step < -384) {
                                step = -384;
                            }

                            posX[slot] += step;
                        }

                        if (step >= 256 || step <= -256) {
                            ageCounter[slot] = (byte) ((ageCounter[slot] + 1) & 1);
                            bumpActors(slot, 8192);
                        }
                    }

                    // Turn the facing one step (of 16) towards the player.
                    byte turn;
                    if ((turn = (byte) (15 - ((computeAngle(posX[slot], posY[slot], playerX, playerY) - 16 & 511) >> 5) - animFrame[slot])) < -7 || turn > 0 && turn < 8) {
                        animFrame[slot]++;
                    } else if (turn != 0) {
                        animFrame[slot]--;
                    }

                    animFrame[slot] &= 15;
                    cooldown[slot]--;
                    if (cooldown[slot] <= 0) {
                        int direction = 16 - animFrame[slot] << 5 & 511;
                        cooldown[slot] = 60;
                        spawnChild(slot, direction);
                    }
                }

                return;
            case 15:
                posX[slot] += velX[slot];
                posY[slot] += velY[slot];
                offsetY[slot] += accel[slot];
                animFrame[slot] = (byte) ((animFrame[slot] + 1) & 15);
                accel[slot] = (short) (accel[slot] + 208);
                if (accel[slot] > 512) {
                    accel[slot] = 512;
                }

                if (offsetY[slot] > 0) {
                    activeBullets--;
                    endMapLoad();
                    short scriptSlot = altValue[slot];
                    item_buffer_loop_index[scriptSlot] = -item_buffer_loop_index[scriptSlot] + 1;
                    if (levelData[item_buffer_loop_index[scriptSlot]] == -1) {
                        item_buffer_loop_index[scriptSlot] = -1;
                    }

                    drawSprite(posX[slot], posY[slot], 48, 48, 6, false, true);

                    freeEntity(slot);
                }
            default:
        }
    }

    private static void spawnChild(byte parent, int direction) {
        byte child = allocEntity();
        velX[child] = (short) cosine(direction);
        velY[child] = (short) sine(direction);
        if (spriteType[parent] == 74) {
            posX[child] = posX[parent] + (velX[child] << 1);
            posY[child] = posY[parent] + (velY[child] << 1);
            offsetY[child] = -4096;
        } else {
            posX[child] = posX[parent] + velX[child];
            posY[child] = posY[parent] + velY[child];
            offsetY[child] = -3584;
        }

        animFrame[child] = (byte) ((528 - direction & 511) >> 5);
        if (animFrame[child] > 8) {
            animFrame[child] = (byte) (16 - animFrame[child]);
            flags[child] |= 1;
        }

        spriteType[child] = 75;
        if ((tileFlags[tileMap[(posY[child] >> 12) * mapWidth + (posX[child] >> 12)] & 255] & 2) != 0) {
            flags[child] |= 4;
        }
    }
}
