import com.alcatelonetouchx.CanvasPlus;

public final class GameCanvas extends CanvasPlus implements Runnable {
    private static final byte[] bitMasks = {-128, 64, 32, 16, 8, 4, 2, 1};
    private static final byte[][][] animationFrames = {
            {{117}},
            {{}, {69}, {69, 68}, {69, 68}},
            {{}},
            {{}},
            {{}},
            {{}},
            {{}},
            {{}},
            {{}}
    };

    private static final short[] offsets = {
            0, -2560, -4864, -7168
    };
    private static final short[] ghostSpeeds = {40, 40, 41, 42, 42, 42, 43, 42};

    private static final short[][] frameOffsets = {
            {0, 2, 6, 2},
            {3, 5, 9, 5},
            {44, 46, 50, 46},
    };

    static boolean demoMode;
    static long lastSaveTime;
    private static int state;
    private static int currentTrigger;
    private static int delayCounter2;
    private static int bonusCounter2;
    private static int lastAction;
    private static byte facing;

    private static boolean airborne;
    private static boolean gravityFlipped;
    private static boolean facingLeft;
    private static boolean canClimb;
    private static boolean gameOver;
    private static int fuseCounter;

    public static int scrollX;
    private static int bonus;

    private static byte phase;

    private static short bonusValue;
    private static int countdown;

    private static int chaseCounter;
    private static boolean edgeFlag;

    private static int animAngle;

    static int mapWidth;
    static int mapHeight;
    static int layerOffset;
    static int difficulty;
    static int subLevel;

    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;

    private static int playerX;
    private static int playerY;
    private static int accumulatedDist;

    private static boolean frightened;

    private static int effectCooldown;

    public static byte[] tileMap;
    static byte[] tileFlags;
    private static int activeEntry;

    public static int[] levelData;
    private static boolean[] alive;
    private static final int[][] entityCounts = {
            {63},
            {26, 15, 16, 17},
            {45},
            {26},
            {4},
            {9},
            {8},
            {0},
            {0},
    };
    private static int cellBase;
    private static int boardY;

    private static int[] lookupTable;

    private static int frameCounter;
    private static int cameraX;
    private static int cameraY;

    private static byte[] particleAngle = new byte[16];
    private static int[] posX = new int[100];
    private static int[] posY = new int[100];
    private static short[] cooldown = new short[100];
    private static short[] angle = new short[100];
    private static short[] velX = new short[100];
    private static short[] velY = new short[100];
    private static short[] dirTimer = new short[100];
    private static short[] altValue = new short[100];
    private static short[] activeTimes = new short[8];

    private static byte[] flags = new byte[100];
    private static byte[] spriteType = new byte[100];
    private static byte[] animFrame = new byte[100];
    private static byte[] ageCounter = new byte[100];
    private static byte[] nextIdx = new byte[100];
    private static byte[] flags2 = new byte[100];

    private static int[] offsetY = new int[100];
    private static byte activeHead;
    private static byte[] activeIds = new byte[8];
    private static int activeCount;

    private static int playerSlot;
    private static int ghostDistance;

    private static boolean checkTileCollision(byte sprite) {
        int px = posX[sprite] >> 8;
        int py = posY[sprite] >> 8;

        int half;
        if (spriteType[sprite] == 7) {
            half = 32;
        } else {
            half = 0;
        }

        int left = px - half;
        int right = px + half;

        // Note the slight inconsistency between the left and right tests.
        if (left < minX || right >= maxX) {
            return false;
        }

        if (py < minY || py >= maxY) {
            return false;
        }

        if (velX[sprite] > 0) {
            left = right;
        } else if (velX[sprite] < 0) {
            right = left;
        }

        int leftTile = left >> 4;
        int rightTile = right >> 4;
        int row = py >> 4;

        byte flagsA = (byte) (tileFlags[tileMap[row * mapWidth + leftTile] & 255]
                | tileFlags[tileMap[row * mapWidth + rightTile] & 255]);
        byte flagsB = (byte) (tileFlags[tileMap[row * mapWidth + layerOffset + leftTile] & 255]
                | tileFlags[tileMap[row * mapWidth + layerOffset + rightTile] & 255]);

        if (difficulty != 0 && difficulty != 4) {
            flagsB |= flagsA;
        }

        edgeFlag = (flagsB & 128) != 0;

        if (difficulty != 3 && difficulty != 8) {
            return (flagsA & 0x13) != 0;
        } else {
            return (flagsA & 0x11) != 0;
        }
    }

    private static void checkEntityCollisions(byte sprite) {
        int tx = posX[sprite] >> 12;
        int ty = posY[sprite] >> 12;

        for (int idx = 0; idx < entityCounts[difficulty][subLevel]; ++idx) {
            if (!alive[idx]) {
                continue;
            }

            int base = cellBase + idx * 12;
            int dx = tx - levelData[base + 0];
            if (dx < 0 || dx >= levelData[base + 2]) {
                continue;
            }
            int dy = ty - levelData[base + 1];
            if (dy < 0 || dy >= levelData[base + 3]) {
                continue;
            }

            switch (levelData[base + 10]) {
                case 1:
                    startCharacterMove(base, idx,
                            spriteType[sprite] == 5 || spriteType[sprite] == 77
                                    || spriteType[sprite] == 72);
                    break;
                case 4:
                    if (spriteType[sprite] == 5) {
                        alive[idx] = false;
                        if (subLevel == 2) {
                            chaseCounter = 4198;
                            startSequence(0, 0, chaseCounter);
                            changeState(6, currentTrigger);

                            spawnEffect(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false,
                                    false);

                            bonusValue = 10;
                            activeEntry = base;
                            countdown = 43;
                        } else {
                            spawnEffect(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false,
                                    false);

                            bonusValue = 2;
                            activeEntry = base;
                            phase++;

                            if (phase == 6) {
                                chaseCounter = 4210;
                                startSequence(0, 0, chaseCounter);
                                changeState(6, currentTrigger);
                            } else {
                                playEffect(778 + 12 * (3 + levelData[base + 11]));

                                initTiles(4455);
                                renderObject(4222, true);
                            }
                        }
                    }
                    break;
                case 5:
                    stepCharacter(base, idx, spriteType[sprite] == 5, angle[sprite]);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawEntities() {
        // Copy in the player position.
        posX[0] = playerX;
        posY[0] = playerY;

        sortSpritesByY(3);

        for (byte sprite = activeHead; sprite != -1; sprite = nextIdx[sprite]) {
            if ((flags[sprite] & 2) == 0) {
                continue;
            }

            int sx = (posX[sprite] >> 8) - cameraX;
            int sy = (posY[sprite] >> 8) - cameraY;

            if (sprite == playerSlot && state != 6) {
                sy -= frameCounter & 1;
            }

            switch (spriteType[sprite]) {
                case -10:
                    drawSprite(1812, sx + velX[sprite], sy + velX[sprite], animFrame[sprite], 17, false, -1);
                    break;
                case -11:
                    drawSprite(1536, sx + velX[sprite], sy + velY[sprite], animFrame[sprite], 15, false, -1);
                    break;
                case 76:
                    drawSprite(1512, sx - 18, sy, 3, 14, true, sprite);
                    drawSprite(1512, sx + 18, sy, 3, 14, true, sprite);
                    sy -= 32;
                    drawSprite(2162, sx, sy, 0, 23, (flags[sprite] & 1) != 0, -1);
                    break;
                case 5: {
                    if (offsetY[sprite] != 0) {
                        if (sprite != playerSlot) {
                            drawSprite(0, sx, sy, 30, 6, false, sprite);
                        }
                        drawSprite(414, sx, sy + (offsetY[sprite] >> 8), animFrame[sprite], 16, false, sprite);
                    } else {
                        int frame = 3;
                        if (difficulty != 0) {
                            ++frame;
                        }
                        drawSprite(414, sx, sy, frame, 16, false, -1);
                        drawSprite(414, sx, sy, animFrame[sprite], 16, false, -1);
                    }
                }
                break;
                case 6: {
                    byte frame = animFrame[sprite];
                    drawSprite(1386, sx, sy, difficulty == 0 ? 14 : 15, 13, false, -1);
                    if (frame == 0) {
                        drawSprite(1386, sx, sy, 0, 13, false, -1);
                    } else {
                        drawSprite(1386, sx, sy, 3, 13, false, -1);
                        if (frame < 3) {
                            drawSprite(1386, sx, sy, 0 + frame, 13, false, -1);
                            drawSprite(1386, sx, sy, 0 + frame, 13, true, -1);
                        }
                    }

                    if (dirTimer[sprite] == 1 && (cooldown[sprite] & 2) != 0) {
                        drawSprite(1386, sx, sy, 13, 13, false, -1);
                    }

                    if (frame == 3) {
                        int arc = angle[sprite] >> 5;
                        if (arc < 9) {
                            drawSprite(1386, sx, sy, arc + 4, 13, false, -1);
                        } else {
                            drawSprite(1386, sx, sy, 20 - arc, 13, true, -1);
                        }
                    }
                }
                break;
                case 67:
                    drawParticles(sprite);
                    break;
                case 70: {
                    --sy;

                    if (airborne) {
                        drawSprite(0, sx, sy, 30, 6, false, sprite);
                    }

                    int ay = sy + (accumulatedDist >> 8);

                    if (canClimb) {
                        drawSprite(852, sx, ay - 2, animAngle, 10, facingLeft, sprite);
                    } else {
                        drawSprite(1590, sx, ay, animAngle, 4, facingLeft, sprite);
                    }
                }
                break;
                case 1:
                case 2:
                case 3:
                case 4:
                    drawSprite(468, sx, sy, velY[sprite], 9, false, -1);
                    drawSprite(468, sx, sy - 5 - (sine((velX[sprite] & 0xf) << 5) >> 8),
                            animFrame[sprite], 9, false, -1);
                    break;
                case 7:
                    if (sprite == playerSlot) {
                        drawSprite(1512, sx, sy, 3, 14, false, sprite);
                    } else {
                        drawSprite(1512, sx, sy + 12, 3, 14, false, sprite);
                    }
                    drawSprite(1512, sx, sy + (offsetY[sprite] >> 8), animFrame[sprite], 14, false, sprite != playerSlot ? sprite : -1);
                    break;
                case 71:
                    drawSprite(1482, sx, sy, 4, 26, false, sprite);
                    drawSprite(1482, sx, sy + (offsetY[sprite] >> 8), ageCounter[sprite] & 3, 26, false, sprite);
                    break;
                case 8:
                    drawSprite(444, sx, sy, animFrame[sprite], 16, false, sprite);
                    break;
                case 72: {
                    if (sprite != playerSlot && flags2[sprite] != 21) {
                        drawSprite(0, sx, sy, 30, 6, false, sprite);
                    }

                    int ay = sy + (offsetY[sprite] >> 8);
                    drawSprite(0, sx, ay, animFrame[sprite], 6, (flags[sprite] & 1) != 0, sprite);
                    if (animFrame[sprite] >= 16 && animFrame[sprite] <= 24 && (ageCounter[sprite] & 1) != 0) {
                        drawSprite(0, sx, ay, animFrame[sprite] + 1, 6, (flags[sprite] & 1) != 0, sprite);
                    }

                    if ((flags[sprite] & 8) != 0) {
                        if (animFrame[sprite] < 16) {
                            drawSprite(192, sx, ay, animFrame[sprite], 12, (flags[sprite] & 1) != 0, sprite);
                        } else if (animFrame[sprite] < 26) {
                            int f2 = (animFrame[sprite] - 16) >> 1;
                            f2 += 16;
                            drawSprite(192, sx, ay, f2, 12, (flags[sprite] & 1) != 0, sprite);
                        }
                    }
                }
                break;
                case 78: {
                    int tileX = posX[sprite] >> 12;
                    int tileY = posY[sprite] >> 12;
                    if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight
                            && (tileFlags[tileMap[tileY * mapWidth + tileX] & 255] & 128) == 0) {
                        drawSprite(0, sx, sy, 30, 6, false, sprite);
                    }

                    drawSprite(2102, sx, sy + (offsetY[sprite] >> 8)
                                    + (sine((ageCounter[sprite] & 0xf) << 5) >> 9), animFrame[sprite], 25,
                            (flags[sprite] & 1) != 0, -1);
                }
                break;
                case 9:
                    drawSprite(1988, sx, sy, 0, 21, false, -1);
                    if ((ageCounter[sprite] & 8) != 0) {
                        drawSprite(1988, sx, sy, 1, 21, false, -1);
                    }
                    break;
                case 74: {
                    int offsetFrame;
                    if ((angle[sprite] & 2) != 0) {
                        offsetFrame = 0;
                    } else {
                        offsetFrame = 3;
                    }

                    if (flags2[sprite] == 10) {
                        drawSprite(1722, sx, sy, offsetFrame, 19, false, sprite);
                        drawSprite(1722, sx, sy, offsetFrame + ageCounter[sprite] + 1, 19, false, sprite);
                    }

                    byte owner = sprite;
                    if (offsetY[sprite] < 0) {
                        drawSprite(0, sx, sy, 30, 6, false, sprite);
                        sy += offsetY[sprite] >> 8;
                        owner = -1;
                    }

                    if (animFrame[sprite] > 8) {
                        drawSprite(1758, sx, sy, 16 - animFrame[sprite], 20, true, owner);
                    } else {
                        drawSprite(1758, sx, sy, animFrame[sprite], 20, false, owner);
                    }
                }
                break;
                case 75:
                    drawSprite(1482, sx, sy, 4, 26, false, sprite);
                    drawSprite(318, sx, sy + (offsetY[sprite] >> 8), animFrame[sprite], 12, (flags[sprite] & 1) != 0, sprite);
                    break;
                case 10: {
                    drawSprite(1512, sx + 22, sy + 16, 3, 14, false, -1);
                    int fy = sy + (sine((velX[sprite] & 0x1f) << 4) >> 8);
                    drawSprite(2000, sx, fy, 8, 22, false, -1);

                    int shade = ageCounter[sprite];
                    for (int k = 0; k < 4; k++) {
                        shade = (shade - 1) & 7;
                        drawSprite(2000, sx, fy, shade, 22, false, -1);
                        sx += 8;
                    }
                    drawSprite(2000, sx + 12, fy, 8, 22, false, -1);
                }
                break;
                case 77:
                    drawSprite(2054, sx, sy, 1 + ((ageCounter[sprite] >> 1) & 1), 24, false, -1);
                    drawSprite(2054, sx, sy + (offsetY[sprite] >> 8), 0, 24, false, -1);
                    break;
                case 11:
                    int yOff = velY[sprite];
                    for (int j = 0; j < 4; j++) {
                        drawSprite(372, sx, sy + yOff, yOff / 7, 7,
                                (flags[sprite] & 1) != 0, -1);
                        yOff += 10;
                        if (yOff >= 48) {
                            yOff -= 48;
                            if (dirTimer[sprite] == 0)
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateState() {
        facingLeft = currentTrigger == 2;
        ++frameCounter;
        int step = frameCounter >> 1;

        switch (state) {
            case 1: {
                int col = levelData[chaseCounter + 0];
                int row;
                if (step < 10) {
                    animAngle = 14 + (step & 1);

                    if (levelData[chaseCounter + 11] == 0 && step >= 5) {
                        if (boardY == 0) {
                            row = levelData[chaseCounter + 1] - 2;
                            tileMap[row * mapWidth + col] = 117;
                            removeTilesIn(col, row, 1, 1);
                            drawTiles(-1, -1, col, row, 1, 1);
                            startSequence(0, 0, chaseCounter);
                        }
                    }
                } else {
                    changeState(6, 0);
                    if (levelData[chaseCounter + 11] > 0) {
                        if (levelData[chaseCounter + 11] == 5) {
                            triggerCue(51);
                            gameOver = true;
                        } else if (facing == levelData[chaseCounter + 11]) {
                            row = levelData[chaseCounter + 1] - 3;
                            tileMap[row * mapWidth + layerOffset + col] = 55;
                            drawTiles(-1, -1, col, row, 1, 1);
                            ++facing;
                            if (facing == 5) {
                                chaseCounter = 4234;
                                startSequence(0, 0, chaseCounter);
                                changeState(6, currentTrigger);
                            }
                        } else {
                            resetParticles();
                            triggerCue(48);
                            playEffect(802);
                        }
                    }
                }
            }
            break;
            case 2: {
                if (step > 2) {
                    if (step > 15) {
                        if (demoMode) {
                            showResults(184);
                        } else {
                            endLevel();
                        }
                    }
                    step = 2;
                }
                animAngle = step + 8;

            }
            break;
            case 3: {
                if (frameCounter < 24) {
                    animAngle = levelData[4246 + frameCounter] + 61;

                    if (effectCooldown == 0 && animAngle == 72) {
                        spawnActor(playerX, playerY, 0);
                        effectCooldown = 20;
                        HulkGame.playSound(0);
                    } else if (frameCounter == 8) {
                        spawnActor(playerX, playerY - 10752, 6);
                        HulkGame.playSound(6);
                    }
                } else {
                    lastAction = 12;
                    changeState(6, 4);
                    delayCounter2 = 100;
                    bonusCounter2 = 3;
                }
            }
            break;
            case 4:
                if (frameCounter < 10) {
                    animAngle = levelData[frameCounter + 4292] + 61;
                } else {
                    canClimb = false;
                    lastAction = 7;
                    if (scrollX <= 0) {
                        changeState(2, 4);
                    } else {
                        changeState(6, 4);
                        delayCounter2 = 100;
                        bonusCounter2 = 2;
                    }
                }
                break;
            case 6:
                if (canClimb) {
                    if (playerSlot != -1) {
                        if (currentTrigger == 0) {
                            animAngle = 29;
                        } else if (currentTrigger == 4) {
                            animAngle = 37;
                        } else {
                            animAngle = 33;
                        }
                    } else {
                        if (currentTrigger == 4) {
                            animAngle = 2;
                        } else if (currentTrigger == 0) {
                            animAngle = 0;
                        } else {
                            animAngle = 1;
                        }
                    }
                } else {
                    if (currentTrigger == 4) {
                        animAngle = 13;
                    } else if (currentTrigger == 0) {
                        animAngle = 11;
                    } else {
                        animAngle = 12;
                    }
                }
                break;
            case 13:
                if (!isKeyHeld(192)) {
                    changeState(6, currentTrigger);
                    break;
                }

            case 7:
                frameCounter &= 7;
                animAngle = frameCounter;
                if ((currentTrigger & 2) == 0) {
                    animAngle >>= 1;
                    if (animAngle > 1) {
                        facingLeft = true;
                        animAngle &= 1;
                    }
                } else {
                    animAngle &= 3;
                }

                if (canClimb) {
                    if (playerSlot != -1) {
                        animAngle += frameOffsets[2][currentTrigger >> 1];
                    } else {
                        animAngle += frameOffsets[1][currentTrigger >> 1];
                    }
                } else {
                    animAngle += frameOffsets[0][currentTrigger >> 1];
                }
                break;
            case 8: {
                int half = step >> 1;
                if (currentTrigger == 4) {
                    if (half > 3) {
                        half = 3;
                    }
                    animAngle = half + 16;
                } else {
                    if (half > 4) {
                        half = 4;
                    }
                    animAngle = half + 11;

                    airborne = (tileFlags[tileMap[(playerY >> 12) * mapWidth + (playerX >> 12)] & 255] & 2) != 0;
                }
            }
            break;
            case 9:
                animAngle = (playerY >> 10) & 3;
                facingLeft = animAngle > 1;
                animAngle &= 1;
                animAngle += 38;
                break;
            case 10: {
                if (step == 2) {
                    changeState(6, currentTrigger);
                    break;
                }

                if (frameCounter == 2 && activeCount > 0) {
                    for (int k = 0; k < activeCount; ++k) {
                        byte id = activeIds[k];
                        short ang = computeAngle(posX[id], posY[id], playerX, playerY);
                        if (ghostDistance < activeTimes[k] + (12 << 8)
                                && ((((ang + 320) & 511) >> 6) & 6) == currentTrigger) {
                            updateActor(id);
                        }
                    }
                }

                if (currentTrigger == 0) {
                    animAngle = step + 20;
                } else if (currentTrigger == 4) {
                    animAngle = step + 24;
                } else {
                    animAngle = step + 22;
                }
            }
            break;
            case 11: {
                if (frameCounter >= ghostSpeeds.length) {
                    changeState(6, 0);
                    animAngle = 0;
                    frightened = false;
                    gravityFlipped = true;
                } else {
                    animAngle = ghostSpeeds[frameCounter];
                    if (animAngle > 40) {
                        playerY -= 1536;
                    }
                }
            }
            break;
            case 12:
                if (step > 3) {
                    changeState(6, currentTrigger);
                    posX[playerSlot] = playerX;
                    posY[playerSlot] = playerY + 1;
                    offsetY[playerSlot] = offsets[3];
                } else {
                    if (currentTrigger == 0) {
                        animAngle = step + 26;
                    } else if (currentTrigger == 4) {
                        animAngle = step + 34;
                    } else {
                        animAngle = step + 30;
                    }

                    offsetY[playerSlot] = offsets[step];
                    if (step > 1) {
                        posX[playerSlot] = playerX;
                        posY[playerSlot] = playerY;
                        step -= 2;
                        if (step == 0) {
                            switch (currentTrigger) {
                                case 0:
                                    posY[playerSlot] -= 2048;
                                    break;
                                case 2:
                                    posX[playerSlot] += 2048;
                                    break;
                                case 4:
                                    posY[playerSlot] += 2048;
                                    break;
                                case 6:
                                    posX[playerSlot] -= 2048;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (frameCounter == 1) {
                        HulkGame.playSound(2);
                    }
                }
                break;
            case 15: {
                if (step == 1 && playerSlot != -1) {
                    setActorMotion(playerSlot, (short) 2048, (short) -448, currentTrigger);
                    if (spriteType[playerSlot] == 72) {
                        altValue[playerSlot] = 1;
                        bonus = 50;
                    }
                    playerSlot = -1;
                }
                if (step >= 3) {
                    changeState(6, currentTrigger);
                } else {
                    if (currentTrigger == 0) {
                        animAngle = step + 52;
                    } else if (currentTrigger == 4) {
                        animAngle = step + 58;
                    } else {
                        animAngle = step + 55;
                    }
                }
            }
            break;
            case 16: {
                if (frameCounter < 16) {
                    animAngle = levelData[4246 + frameCounter] + 61;

                    if (frameCounter == 8) {
                        spawnActor(playerX, playerY - 10752, 6);
                        HulkGame.playSound(6);
                    }
                } else {
                    lastAction = 12;
                    changeState(6, 4);
                    delayCounter2 = 100;
                    bonusCounter2 = 3;
                }
            }
            break;
            case 18: {
                accumulatedDist = 0;
                if (frameCounter > 5) {
                    int col = playerX >> 12;
                    int row = playerY >> 12;

                    if ((tileFlags[tileMap[row * mapWidth + col] & 255] & 0x10) == 0) {
                        changeState(6, 0);
                        frightened = false;
                        gravityFlipped = (tileFlags[tileMap[row * mapWidth + col] & 255] & 2) != 0;
                    } else {
                        changeState(9, 0);
                        airborne = false;
                    }
                } else {
                    playerY += 1536;
                    accumulatedDist = frameCounter * -1536;
                    animAngle = 73 + (frameCounter >> 1);
                }
            }
            break;
            case 20: {
                targetGhost();

                if (playerSlot != -1) {
                    state = 12;
                } else if (step < 2) {
                    if (currentTrigger == 0) {
                        animAngle = step + 26;
                    } else if (currentTrigger == 4) {
                        animAngle = step + 34;
                    } else {
                        animAngle = step + 30;
                    }
                } else {
                    changeState(6, currentTrigger);
                }
            }
            break;
            default:
                break;
        }
    }

}
