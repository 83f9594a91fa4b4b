import com.alcatelonetouchx.CanvasPlus;

public final class GameCanvas extends CanvasPlus implements Runnable {
    private static final byte[] bitMasks = { (byte) 0x80, 64, 32, 16, 8, 4, 2, 1 };
    static boolean demoMode;
    public static int stage;
    private static int animFrame2;
    private static int animIndex;
    private static int[] lookupTable;
    public static int scrollX;
    public static int score;
    private static final byte[] animFrames = { 0, 1, 2, 3, 4, 3, 2, 1 };
    private static int[][] dirOffsets;
    private static byte[] bufferBytes = new byte[5];
    private static int state;
    private static int level;
    private static int activeBullets;
    private static int delayCounter;
    private static int playerIdx;
    private static int[] posX = new int[100];
    private static int[] posY = new int[100];
    private static int[] offsetY = new int[100];
    private static short[] velX = new short[100];
    private static short[] velY = new short[100];
    private static short[] accel = new short[100];
    private static byte[] spriteType = new byte[100];
    private static byte[] animFrame = new byte[100];
    private static byte[] nextIdx = new byte[100];
    private static short[] angle = new short[100];
    private static byte[] flags2 = new byte[100];
    private static byte[] ageCounter = new byte[100];
    private static short[] cooldown = new short[100];
    private static byte[] flags = new byte[100];
    private static short[] dirTimer = new short[100];
    private static short[] altValue = new short[100];
    private static short[] lastDir = new short[100];
    private static byte currentSound;
    private static int[] particleX = new int[16];
    private static int[] particleY = new int[16];
    private static short[] particleDx = new short[16];
    private static short[] particleDy = new short[16];
    private static byte[] particleAngle = new byte[16];
    private static byte[] particleLife = new byte[16];
    private static byte activeHead;
    private static int ghostDistance;
    static byte[] tileFlags;
    static int difficulty;
    private static int cameraX;
    private static int cameraY;
    static int mapWidth;
    private static int mapHeight;
    public static byte[] tileMap;
    private static int frameCounter;
    private static int playerX;
    private static int playerY;
    private static int collectedCount;
    private static int maxBoundX;
    private static int minBoundY;
    private static int maxBoundY;
    private static int eatTimer;
    private static int deathCount;
    private static int mapCols;
    private static int bonusTimer;
    private static byte[][] collisionMap;
    private static int colorIndex;
    private static int bgOffset;
    private static boolean gameOver;
    private static boolean bonusOn;
    private static boolean[] activeFlags;
    private static boolean edgeFlag;
    private static int alertCount;

    private static void updateSprite(byte idx) {
        if (idx == playerIdx) {
            animFrame[idx] = 29;
            if (state != 12) {
                posX[idx] = playerX;
                posY[idx] = playerY + 1;
            }
        } else {
            switch (flags2[idx]) {
                case 2:
                    byte age = ageCounter[idx];
                    ageCounter[idx]++;
                    if (age < 21) {
                        if (age > 2) {
                            if (age > 12 && (age & 1) != 0) {
                                flags[idx] &= 0xfd;
                                return;
                            }
                            age = 2;
                        }
                        animFrame[idx] = (byte) (age + 26);
                        break;
                    }
                    activeBullets--;
                    endMapLoad();
                    if (delayCounter == 0 && colorIndex != 0) {
                        posX[idx] = (colorIndex << 12) + 2048;
                        posY[idx] = (bgOffset << 12) + 3840;
                        spriteType[idx] = 4;
                        animFrame[idx] = 3;
                        cooldown[idx] = 0;
                        velX[idx] = 0;
                        velY[idx] = (short) (animFrame[idx] + 3);
                        if (stage == 0)
                            triggerEvent(11);
                    } else {
                        freeEntity(idx);
                    }
                    break;

                case 8:
                    accel[idx] += 384;
                    posX[idx] += velX[idx];
                    posY[idx] += velY[idx];
                    offsetY[idx] += accel[idx];
                    animFrame[idx] = 13;
                    if (offsetY[idx] > 0) {
                        chooseDirection(idx);
                        flags2[idx] = 7;
                    }
                    break;

                case 14:
                    switch (angle[idx]) {
                        case 0:
                            posY[idx] -= 640;
                            break;

                        case 2:
                            posX[idx] += 640;
                            break;

                        case 4:
                            posY[idx] += 640;
                            break;

                        case 6:
                            posX[idx] -= 640;
                            break;
                    }
                    byte frame = animFrames[angle[idx]];
                    if (angle[idx] == 2)
                        flags[idx] |= 1;
                    advanceAnim(idx, frame);
                    if (cooldown[idx] == 0) {
                        if (isInsideBounds(idx)) {
                            updateEnemy(altValue[idx]);
                            chooseDirection(idx);
                            flags2[idx] = 7;
                        }
                    } else {
                        cooldown[idx]--;
                    }
                    break;

                case 7:
                case 23:
                    int distance = approxDistance(posX[idx], posY[idx]);
                    if (distance < 8192)
                        lineOfSightDirection(idx, (short) 5632);
                    int targetX = altValue[idx] << 8;
                    int targetY = lastDir[idx] << 8;
                    int targetDistance = approxDistance(targetX, targetY);
                    if (targetDistance > 20480 || targetDistance < 10240) {
                        chooseDirection(idx);
                        targetX = altValue[idx] << 8;
                        targetY = lastDir[idx] << 8;
                    }
                    if (dirTimer[idx] == -1) {
                        steerSprite(idx);
                        break;
                    }
                    angle[idx] = computeAngle(posX[idx], posY[idx], targetX, targetY);
                    advanceAnim(idx, getTurnStep(idx));
                    if (ghostDistance < 1280) {
                        ageCounter[idx] = 0;
                        flags2[idx] = 10;
                        cooldown[idx] = 10;
                        break;
                    }
                    int speed;
                    if (flags2[idx] == 23) {
                        cooldown[idx]--;
                        if (cooldown[idx] == 0 || distance > 12800)
                            flags2[idx] = 7;
                        if ((flags[idx] & 8) == 0)
                            speed = 384;
                        else
                            speed = 512;
                    } else {
                        speed = 640;
                    }
                    int newX = posX[idx] + (sine(angle[idx]) * speed >> 10);
                    if (newX < collectedCount)
                        newX = collectedCount;
                    else if (newX > maxBoundX)
                        newX = maxBoundX;
                    int tileCol = (newX >> 12) - eatTimer;
                    int tileRow = (posY[idx] >> 12) - deathCount;
                    if ((collisionMap[tileRow][tileCol] & 1) == 0) {
                        posX[idx] = newX;
                    } else {
                        tileCol = (posX[idx] >> 12) - eatTimer;
                    }
                    int newY = posY[idx] + (cosine(angle[idx]) * speed >> 10);
                    if (newY < minBoundY)
                        newY = minBoundY;
                    else if (newY > maxBoundY)
                        newY = maxBoundY;
                    int newRow = (newY >> 12) - deathCount;
                    if ((collisionMap[newRow][tileCol] & 1) == 0)
                        posY[idx] = newY;
                    break;

                case 10:
                    steerSprite(idx);
                    break;

                case 17:
                    if ((cooldown[idx] & 1) == 0)
                        animFrame[idx] = 31;
                    else
                        animFrame[idx] = 28;
                    offsetY[idx] += accel[idx];
                    if (offsetY[idx] > 0)
                        offsetY[idx] = 0;
                    else
                        accel[idx] += 192;
                    if (cooldown[idx] > 0) {
                        cooldown[idx]--;
                        break;
                    }
                    flags2[idx] = 2;
                    ageCounter[idx] = 21;
                    break;

                case 15:
                    int frameStep = ageCounter[idx] >> 2;
                    if (frameStep > 2)
                        frameStep = 2;
                    animFrame[idx] = (byte) (26 + frameStep);
                    posX[idx] += velX[idx];
                    posY[idx] += velY[idx];
                    offsetY[idx] += accel[idx];
                    accel[idx] += 384;
                    if (altValue[idx] == 1)
                        checkEntityCollisions(idx);
                    if (checkTileCollision(idx))
                        switch (difficulty) {
                            case 0:
                            case 4:
                                if (edgeFlag) {
                                    score += 100;
                                    flags2[idx] = 17;
                                    cooldown[idx] = 6;
                                    accel[idx] = 0;
                                    animFrame[idx] = 31;
                                    HulkGame.playSound(8);
                                }
                                bounceSprite(idx);
                                break;

                            case 2:
                                if (!edgeFlag)
                                    bounceSprite(idx);
                                break;

                            case 3:
                                if ((edgeFlag || velY[idx] > 0) && offsetY[idx] <= -2048) {
                                    HulkGame.playSound(4);
                                    flags2[idx] = 21;
                                    posY[idx] -= 3584;
                                    animFrame[idx] = 29;
                                    if (velY[idx] > 0)
                                        dirTimer[idx] = 500;
                                    else
                                        dirTimer[idx] = (short) ((posY[idx] >> 12) - 1);
                                } else {
                                    bounceSprite(idx);
                                }
                                break;

                            default:
                                bounceSprite(idx);
                                break;
                        }
                    if (altValue[idx] == 1 && offsetY[idx] < 2048)
                        lineOfSightDirection(idx, 4096);
                    if (offsetY[idx] > 0) {
                        offsetY[idx] = 0;
                        if (flags2[idx] != 17) {
                            accel[idx] = (short) (-accel[idx] >> 2);
                            velX[idx] -= velX[idx] / 3;
                            velY[idx] -= velY[idx] / 3;
                            dirTimer[idx]--;
                            if (dirTimer[idx] == 0) {
                                if ((flags[idx] & 8) != 0)
                                    score += 100;
                                else
                                    score += 50;
                                flags2[idx] = 2;
                                ageCounter[idx] = 12;
                            }
                        }
                    }
                    ageCounter[idx]++;
                    break;

                case 21:
                    ageCounter[idx] = (byte) (ageCounter[idx] + 1 & 3);
                    animFrame[idx] = 29;
                    posX[idx] += velX[idx];
                    posY[idx] += velY[idx];
                    if (velY[idx] < 0)
                        velY[idx] += 128;
                    else if (velY[idx] > 0)
                        velY[idx] -= 128;
                    if (velX[idx] < 0)
                        velX[idx] += 128;
                    else if (velX[idx] > 0)
                        velX[idx] -= 128;
                    offsetY[idx] += accel[idx];
                    accel[idx] += 384;
                    if (accel[idx] > 2560)
                        accel[idx] = 2560;
                    int screenY = posY[idx] + offsetY[idx] >> 8;
                    if (screenY - cameraY > 236) {
                        activeBullets--;
                        endMapLoad();
                        freeEntity(idx);
                    } else if (angle[idx] == 0) {
                        int row = screenY >> 4;
                        if (row < dirTimer[idx])
                            dirTimer[idx] = (short) row;
                    }
                    break;

                default:
                    return;
            }
        }
    }

    private static void endMapLoad() {
        delayCounter--;
        if (delayCounter == 0) {
            bonusOn = false;
            collisionMap = (byte[][]) null;
            if (!demoMode) {
                animFrame2 = 36;
                animIndex = 0;
            }
            if (alertCount != -1)
                clearTiles(alertCount);
        }
    }

    private static void bounceSprite(byte idx) {
        if (velX[idx] < 0)
            posX[idx] = (posX[idx] & 0xfff000) + 4096;
        else if (velX[idx] > 0)
            posX[idx] = (posX[idx] & 0xfff000) - 256;
        if (velY[idx] < 0)
            posY[idx] = (posY[idx] & 0xfff000) + 4096;
        else if (velY[idx] > 0)
            posY[idx] = (posY[idx] & 0xfff000) - 256;
        velX[idx] >>= 1;
        velY[idx] >>= 1;
        velX[idx] = (short) -velX[idx];
        velY[idx] = (short) -velY[idx];
    }

    private static void steerSprite(byte idx) {
        int j = lineOfSightDirection(posX[idx], posY[idx]);
        if (j != -1)
            angle[idx] = (short) j;
        int i = getTurnStep(idx) << 1;
        animFrame[idx] = (byte) (i + 16);
        if (j == -1) {
            chooseDirection(idx);
            ageCounter[idx] = 0;
            if (dirTimer[idx] != -1)
                flags2[idx] = 7;
        } else if (ghostDistance < 22528 && ghostDistance > 8192) {
            if ((flags[idx] & 8) == 0) {
                ageCounter[idx]++;
                if ((ageCounter[idx] & 1) == 0)
                    spendEnergy(10);
            } else {
                cooldown[idx]--;
                if (cooldown[idx] == 0) {
                    spawnChild(idx, angle[idx]);
                    cooldown[idx] = 45;
                }
            }
        } else {
            if (flags2[idx] == 10) {
                if (ghostDistance <= 10240) {
                    flags2[idx] = 23;
                    cooldown[idx] = 20;
                    return;
                }
                flags2[idx] = 7;
                ageCounter[idx] = 0;
                chooseDirection(idx);
            } else {
                ageCounter[idx] = 0;
            }
        }
    }

    // Walks from (i, j) towards the player; returns the angle, or -1 if a blocking tile is in the way
    private static int lineOfSightDirection(int i, int j) {
        int blocked = 0;
        short dir = computeAngle(i, j, playerX, playerY);
        int dx = Math.abs(i - playerX) >> 12;
        int dy = Math.abs(j - playerY) >> 12;
        int steps;
        if (dx > dy)
            steps = dx;
        else
            steps = dy;
        int stepX = sine(dir) << 2;
        int stepY = cosine(dir) << 2;
        do {
            i += stepX;
            j += stepY;
            byte tileFlag = tileFlags[tileMap[(j >> 12) * mapWidth + (i >> 12)] & 0xff];
            if ((tileFlag & 0x80) == 0)
                blocked = (tileFlag & 0x11) != 0 ? 1 : 0;
            steps--;
        } while (blocked == 0 && steps > 0);
        if (blocked != 0)
            return -1;
        return dir;
    }

    private static int approxDistance(int a, int b) {
        int j = playerX - a;
        if (j < 0)
            j = -j;
        int k = playerY - b;
        if (k < 0)
            k = -k;
        if (k > j)
            return k + (j >> 2);
        else
            return j + (k >> 2);
    }

    private static int approxDistanceBetween(int i, int j, int k, int l) {
        int dx = i - k;
        if (dx < 0)
            dx = -dx;
        int dy = j - l;
        if (dy < 0)
            dy = -dy;
        if (dy > dx)
            return dy + (dx >> 2);
        else
            return dx + (dy >> 2);
    }

    private static byte chooseDirection(byte idx) {
        int startDir = (computeAngle(posX[idx], posY[idx], playerX, playerY) + 288 & 0x1ff) >> 6;
        byte dir = (byte) startDir;
        if (dirTimer[idx] != -1) {
            // release the tiles reserved around the previous target
            int oldCol = (altValue[idx] >> 4) - eatTimer;
            int oldRow = (lastDir[idx] >> 4) - deathCount;
            for (int dy = -1; dy < 2; dy++) {
                int row = dy + oldRow;
                if (row < 0 || row >= bonusTimer)
                    continue;
                for (int dx = -1; dx < 2; dx++) {
                    int col = dx + oldCol;
                    if (col < 0 || col >= mapCols)
                        continue;
                    collisionMap[row][col] &= -3;
                }

            }

        }
        int step = nextRandom() & 1;
        if (step == 0)
            step = -1;
        do {
            int targetX = dirOffsets[dir][0] + playerX;
            if (targetX > collectedCount && targetX < maxBoundX) {
                int tileX = targetX >> 12;
                int targetY = dirOffsets[dir][1] + playerY;
                if (targetY > minBoundY && targetY < maxBoundY) {
                    int tileY = targetY >> 12;
                    int col = tileX - eatTimer;
                    int row = tileY - deathCount;
                    if (collisionMap[row][col] == 0) {
                        int centerX = (tileX << 4) + 8;
                        int centerY = (tileY << 4) + 8;
                        int dist = approxDistanceBetween(centerX << 8, centerY << 8, playerX, playerY);
                        if (dist < 20480 && dist > 10240 && lineOfSightDirection(centerX << 8, centerY << 8) != -1) {
                            angle[idx] = computeAngle(posX[idx], posY[idx], playerX, playerY);
                            altValue[idx] = (short) centerX;
                            lastDir[idx] = (short) centerY;
                            // reserve the tiles around the new target
                            for (int dy = -1; dy < 2; dy++) {
                                int r = row + dy;
                                if (r >= 0 && r < bonusTimer) {
                                    for (int dx = -1; dx < 2; dx++) {
                                        int c = col + dx;
                                        if (c > 0 && c < mapCols)
                                            collisionMap[r][c] |= 2;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            dir = (byte) (dir + step & 7);
            if (dir == startDir)
                dir = -1;
        } while (dir != -1);
        dirTimer[idx] = dir;
        return dir;
    }

    private static boolean isInsideBounds(byte idx) {
        if (posX[idx] < collectedCount)
            return false;
        if (posX[idx] > maxBoundX)
            return false;
        if (posY[idx] < minBoundY)
            return false;
        return posY[idx] < maxBoundY;
    }

    public static short computeAngle(int i, int j, int k, int l) {
        int distX = k - i;
        int distY = l - j;
        // octant index and position within the octant
        int dir;
        int ang;
        try {
            if (distX == 0 && distY == 0) {
                dir = 0;
                ang = 0;
            } else if (distX > 0) {
                if (distY > 0) {
                    if (distX < distY) {
                        dir = 1;
                        ang = 256 - distX / (distY >> 8);
                    } else {
                        dir = 0;
                        ang = distY / (distX >> 8);
                    }
                } else {
                    distY = -distY;
                    if (distX < distY) {
                        dir = 6;
                        ang = distX / (distY >> 8);
                    } else {
                        dir = 7;
                        ang = 256 - distY / (distX >> 8);
                    }

                }
            } else {
                distX = -distX;
                if (distY > 0) {
                    if (distX < distY) {
                        dir = 2;
                        ang = distX / (distY >> 8);
                    } else {
                        dir = 3;
                        ang = 256 - distY / (distX >> 8);
                    }
                } else {
                    distY = -distY;
                    if (distX < distY) {
                        dir = 5;
                        ang = 256 - distX / (distY >> 8);
                    } else {
                        dir = 4;
                        ang = distY / (distX >> 8);
                    }
                }
            }
        } catch (ArithmeticException ex) {
            ang = 0;
            if (distX < 256) {
                if (l > j) {
                    dir = 0;
                } else {
                    dir = 4;
                }
            } else if (k > l) {
                dir = 2;
            } else {
                dir = 6;
            }
        }
        if (distX > distY) {
            ghostDistance = distX + (distY >> 2);
        } else {
            ghostDistance = distY + (distX >> 2);
        }
        return (short) ((ang + (dir << 8) >> 2) + 128 & 0x1ff);
    }

    private static void spawnParticles(int x, int y, int count, int baseAngle, int spread, int frame) {
        if (currentSound == -1)
            currentSound = allocEntity();
        spriteType[currentSound] = 67;
        animFrame[currentSound] = (byte) frame;
        dirTimer[currentSound] = (short) (byte) count;
        spread >>= 1;
        for (int n = 0; n < count; n++) {
            int dirAngle = (nextRandom() % spread + baseAngle) & 0x1ff;
            particleAngle[n] = (byte) ((nextRandom() & 0xff) % 12);
            int ds = ((sine(dirAngle) * ((nextRandom() & 0xff) + 100)) >> 7);
            particleX[n] = x + ds;
            particleDx[n] = (short) ds;
            ds = ((cosine(dirAngle) * ((nextRandom() & 0xff) + 100)) >> 7);
            particleY[n] = y + ds;
            particleDy[n] = (short) ds;
            particleLife[n] = (byte) ((nextRandom() & 7) + 8);
        }

    }

    private static void updateParticles(byte idx) {
        boolean flag = false;
        for (int j = 0; j < dirTimer[idx]; j++)
            if (particleLife[j] > 0) {
                flag = true;
                particleLife[j]--;
                particleX[j] = particleX[j] + particleDx[j];
                particleY[j] = particleY[j] + particleDy[j];
                if ((particleAngle[j] & 3) == 3)
                    particleAngle[j] &= 0xfc;
                else
                    particleAngle[j]++;
            }

        if (!flag) {
            currentSound = -1;
            freeEntity(idx);
        }
    }

    private static void drawParticles(byte idx) {
        byte baseFrame = animFrame[idx];
        for (int k = 0; k < dirTimer[idx]; k++)
            if (particleLife[k] > 0) {
                int x = particleX[k];
                int y = particleY[k];
                drawSprite(564, (x >> 8) - cameraX, (y >> 8) - cameraY, baseFrame + particleAngle[k], 11, false, -1);
            }

    }

    private static void initDirectionTable() {
        // We use these to determine the direction to move based on where we are trying to go
        // i.e. amount to shift in x and y for each direction
        dirOffsets = new int[8][2];
        int radius = 5120 + 10240;
        for (int idx = 0; idx < 8; idx++) {
            dirOffsets[idx][0] = ((sine(idx << 6) * radius)) >> 10;
            dirOffsets[idx][1] = ((cosine(idx << 6) * radius)) >> 10;
        }
    }

    // Bubble-sorts the sprite list by Y, running at most i passes
    private static void sortSpritesByY(int i) {
        boolean flag;
        int l = 0;
        do {
            flag = false;
            byte current = activeHead;
            byte previous = -1;
            byte next;
            do {
                next = nextIdx[current];
                if (next != -1) {
                    if (spriteType[current] >= 0 && posY[current] <= posY[next] || spriteType[next] < 0) {
                        previous = current;
                        current = next;
                    } else {
                        flag = true;
                        byte afterNext = nextIdx[next];
                        nextIdx[next] = current;
                        nextIdx[current] = afterNext;
                        if (previous == -1)
                            activeHead = next;
                        else
                            nextIdx[previous] = next;
                        previous = next;
                    }
                }
            } while (next != -1);
            l++;
        } while (flag && l < i);
    }
}
