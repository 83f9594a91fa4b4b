import com.alcatelonetouchx.CanvasPlus;

// Canvas that drives the game's actors: per-frame updates of sprites and bosses, movement,
// player hits, shots and collision checks.
public final class GameCanvas extends CanvasPlus implements Runnable {
    private static final byte[] bitMasks = {-128, 64, 32, 16, 8, 4, 2, 1};
    static boolean demoMode;

    private static boolean[] actionLatched = new boolean[8];
    private static int bonus2;
    private static int alertTimer;

    public static int[] levelData;
    public static int energy;
    public static int score;

    private static final byte[] animFrames = {0, 1, 2, 3, 4, 3, 2, 1};
    private static final byte[][][] animationFrames = {{{117}}, {new byte[0], {69}, {69, 68}, {69, 68}}, {new byte[0]}, {new byte[0]},
            {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}};
    private static byte phase;
    private static int state;
    private static int currentTrigger;
    private static int frameCounter;
    private static int activeBullets;
    private static int playerSlot;
    private static int activeCount;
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
    private static byte activeHead;
    private static int ghostDistance;
    private static int chaseCounter;
    private static int cursor;
    static byte[] tileFlags;
    static int difficulty;
    private static int cameraX;
    private static int cameraY;
    private static int freezeTimer;
    static int mapWidth;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    public static byte[] tileMap;

    private static boolean gravityFlipped;
    private static boolean canClimb;
    private static int attackTimer;
    private static int bonusCounter;
    private static int hurtTimer;
    private static int playerX;
    private static int playerY;
    private static int accumulatedDist;
    private static int actorRadius;
    private static byte hitCombo;
    private static int collectedCount;
    private static boolean gameOver;
    private static boolean bonusOn;
    private static boolean[] activeFlags;
    private static int countdown;
    private static boolean turretsActive;

    private static void updateSprites2() {
        byte current = activeHead;
        activeCount = 0;
        int playerScreenX = (playerX >> 8) - cameraX;
        int playerScreenY = (playerY >> 8) - cameraY;
        byte next;
        for (; current != -1; current = next) {
            next = nextIdx[current];
            int screenX = (posX[current] >> 8) - cameraX;
            int screenY = (posY[current] >> 8) - cameraY;
            flags[current] |= 2;
            byte type = spriteType[current];
            switch (type) {
                case -11:
                    if (animFrame[current] < 8) {
                        animFrame[current]++;
                        if (animFrame[current] < 0) {
                            flags[current] &= -3;
                        }
                    } else if (dirTimer[current] > 0) {
                        dirTimer[current]--;
                        velX[current] = (short) ((nextRandom() & 127) % altValue[current]);
                        velY[current] = (short) ((nextRandom() & 127) % lastDir[current]);
                        animFrame[current] = 0;
                    } else {
                        freeEntity(current);
                    }
                    break;
                case -10:
                    velX[current] = (short) ((nextRandom() & 7) - 3);
                    velY[current] = (short) ((nextRandom() & 3) - 2);
                    cooldown[current]++;
                    if (cooldown[current] > 15) {
                        freeEntity(current);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    if (cooldown[current] == 0) {
                        int dx = playerScreenX - screenX;
                        if (dx > -actorRadius && dx < actorRadius) {
                            int dy = playerScreenY - screenY;
                            if (dy > -8 && dy < 12) {
                                if (type == 2) {
                                    if (!canClimb) {
                                        cooldown[current] = 75;
                                        triggerEncounter();
                                        break;
                                    }
                                } else if (type == 1) {
                                    if (canClimb && playerSlot == -1 && !bonusOn) {
                                        HulkGame.playSound(5);
                                        cooldown[current] = 75;
                                        triggerEncounter();
                                        break;
                                    }
                                } else if (type == 3) {
                                    HulkGame.playSound(5);
                                    energy += 11008;
                                    if (energy > 44032) {
                                        energy = 44032;
                                    }
                                    freeEntity(current);
                                } else if (!gravityFlipped) {
                                    HulkGame.playSound(5);
                                    if (type == 4) {
                                        hitCombo++;
                                        if (difficulty == 1) {
                                            if (hitCombo == 1) {
                                                if (canClimb) {
                                                    queueMessage(28);
                                                } else {
                                                    queueMessage(27);
                                                }
                                            } else if (hitCombo == 6) {
                                                chaseCounter = 4096 + 90;
                                                setBackdrop(0, 0, chaseCounter);
                                                changeState(6, currentTrigger);
                                                if (canClimb) {
                                                    countdown = 30;
                                                } else {
                                                    countdown = 29;
                                                }
                                            }
                                        }
                                    }
                                    freeEntity(current);
                                    break;
                                }
                            }
                        }
                        velX[current]++;
                    } else {
                        cooldown[current]--;
                        if (cooldown[current] > 0) {
                            flags[current] &= -3;
                        }
                    }
                    break;
                case 9:
                    ageCounter[current]++;
                    if (!isNearPlayer(current, 16, 16)) {
                        addEvent(current, (short) ((actorRadius + 32) << 8));
                    }
                    break;
                case 10: {
                    ageCounter[current]++;
                    velX[current]++;
                    int dx = playerScreenX - screenX;
                    if (dx > -actorRadius && dx <= (44 + actorRadius)) {
                        int dy = playerScreenY - screenY;
                        if (dy >= 0 && dy < 22) {
                            changeState(19, currentTrigger);
                            hurtTimer = -832;
                            spendEnergy(512);
                            animFrame[0] = 19;
                            HulkGame.playSound(8);
                        }
                    }
                    break;
                }
                case 11: {
                    int dx = playerScreenX - screenX;
                    if (dx < actorRadius + 4 && dx > -actorRadius + 4) {
                        int dy = playerScreenY - screenY;
                        if (dy > 0 && dy < 48) {
                            changeState(19, 6);
                            if (canClimb) {
                                HulkGame.playSound(2);
                            } else {
                                HulkGame.playSound(7);
                            }
                            hurtTimer = -832;
                            spendEnergy(2048);
                            animFrame[0] = 16;
                        }
                    }
                    velY[current] += 3;
                    if (velY[current] >= 48 && dirTimer[current] == 0) {
                        freeEntity(current);
                    } else {
                        velY[current] %= 48;
                    }
                    break;
                }
                case 67:
                    updateParticles(current);
                    break;
                default:
                    break;
            }
            if (freezeTimer == 0) {
                switch (type) {
                    case 5: {
                        int radius = actorRadius + 7 + 5 << 8;
                        if (current == playerSlot) {
                            if (state != 12) {
                                if ((currentTrigger & 2) != 0) {
                                    animFrame[current] = 1;
                                } else {
                                    animFrame[current] = 2;
                                }
                                posX[current] = playerX;
                                posY[current] = playerY + 1;
                            }
                        } else if (cooldown[current] == 0) {
                            if (flags2[current] == 15) {
                                offsetY[current] += accel[current];
                                if (offsetY[current] < 0 && !checkTileCollision(current)) {
                                    posX[current] += velX[current];
                                    posY[current] += velY[current];
                                    accel[current] += 384;
                                } else {
                                    startExplosion(current);
                                }
                            } else if (accumulatedDist == 0) {
                                isNearPlayer(current, 7, 7);
                                if (approxDistanceBetween(posX[current], posY[current], playerX, playerY) < radius) {
                                    addEvent(current, (short) radius);
                                }
                            }
                        } else {
                            cooldown[current]--;
                            if (cooldown[current] == 0) {
                                velX[current] = 0;
                                velY[current] = 0;
                                short home = dirTimer[current];
                                if (home < 0) {
                                    posX[current] = -home << 12;
                                } else {
                                    posX[current] = (home << 12) + 2048;
                                }
                                posY[current] = (altValue[current] << 12) + 2304;
                                if (approxDistanceBetween(posX[current], posY[current], playerX, playerY) < radius) {
                                    cooldown[current] = 1;
                                    flags[current] &= -3;
                                }
                            } else {
                                flags[current] &= -3;
                                animFrame[current] = 0;
                                flags2[current] = 6;
                            }
                        }
                        break;
                    }
                    case 6:
                        isNearPlayer(current, 14, 14);
                        switch (dirTimer[current]) {
                            case 0:
                                if (turretsActive) {
                                    if (demoMode || approxDistance(posX[current], posY[current]) < 17920) {
                                        animFrame[current]++;
                                        if (animFrame[current] == 3) {
                                            dirTimer[current] = 1;
                                            cooldown[current] = 34;
                                        }
                                    } else if (animFrame[current] > 0) {
                                        animFrame[current]--;
                                    }
                                }
                                break;
                            case 1: {
                                short targetAngle = computeAngle(posX[current], posY[current], playerX, playerY);
                                int turn = 256 + 255 - (targetAngle - 16 & 511) - angle[current] & 511;
                                if (turn > 255) {
                                    turn -= 512;
                                }
                                if (turn > 64) {
                                    turn = 64;
                                } else if (turn < -64) {
                                    turn = -64;
                                }
                                int step = turn >> 1;
                                angle[current] += step;
                                angle[current] &= 511;
                                if (!demoMode && approxDistance(posX[current], posY[current]) >= 17920) {
                                    dirTimer[current] = 0;
                                } else if (cooldown[current] == 35) {
                                    // fire only once the turret is roughly aimed at the player
                                    if (step < 16 && step > -16) {
                                        cooldown[current] = 0;
                                        byte shot = allocEntity();
                                        spriteType[shot] = 71;
                                        velX[shot] = (short) cosine(targetAngle);
                                        velY[shot] = (short) sine(targetAngle);
                                        posX[shot] = posX[current] + (velX[shot] * 3);
                                        posY[shot] = posY[current] + (velY[shot] * 3);
                                        offsetY[shot] = -1024;
                                    }
                                } else {
                                    cooldown[current]++;
                                }
                                break;
                            }
                        }
                        break;
                    case 7: {
                        int radius = actorRadius + 30 + 5 << 8;
                        if (current == playerSlot) {
                            if (state != 12) {
                                posX[current] = playerX;
                                posY[current] = playerY + 1;
                            }
                        } else if (flags2[current] == 15) {
                            posX[current] += velX[current];
                            posY[current] += velY[current];
                            accel[current] += 384;
                            offsetY[current] += accel[current];
                            if (checkTileCollision(current)) {
                                posX[current] -= velX[current];
                                posY[current] -= velY[current];
                                velX[current] = 0;
                                velY[current] = 0;
                                if (accel[current] < 0) {
                                    accel[current] = 0;
                                }
                                if (animFrame[current] != 2) {
                                    spawnEffect(posX[current], posY[current], 64, 20, 4, true, true);
                                    animFrame[current] = 2;
                                    if (dirTimer[current] > 2) {
                                        dirTimer[current] = 2;
                                    }
                                }
                            }
                            applyGravity(current, 8192);
                            if (offsetY[current] >= 0) {
                                if (animFrame[current] != 2) {
                                    spawnEffect(posX[current], posY[current], 64, 20, 4, true, true);
                                    animFrame[current] = 2;
                                }
                                cooldown[current] = 90;
                                offsetY[current] = 0;
                                velX[current] >>= 1;
                                velY[current] >>= 1;
                                accel[current] = (short) (-(accel[current] >> 1));
                                if (accel[current] > -128) {
                                    if (isNearPlayer(current, 22, 10)) {
                                        energy -= 3072 << 2;
                                        removeActor(current);
                                    } else {
                                        flags2[current] = 6;
                                    }
                                }
                            }
                        } else {
                            if (animFrame[current] == 2) {
                                cooldown[current]--;
                                if (cooldown[current] <= 0) {
                                    removeActor(current);
                                }
                            }
                            if (accumulatedDist == 0) {
                                isNearPlayer(current, 30, 10);
                                if (approxDistanceBetween(posX[current], posY[current], playerX, playerY) < radius) {
                                    addEvent(current, (short) radius);
                                }
                            }
                        }
                        break;
                    }
                    case 8:
                        updateSpawn(current);
                        break;
                    case 71:
                    case 75: {
                        posX[current] = (posX[current] + velX[current]);
                        posY[current] = (posY[current] + velY[current]);
                        int x = posX[current];
                        int y = posY[current];
                        ageCounter[current]++;
                        if (approxDistance(x, y) < (actorRadius << 8)) {
                            spendEnergy(1280 << 2);
                            spawnEffect(posX[current], posY[current] + offsetY[current], 8, 8, 2, false, true);
                            freeEntity(current);
                        } else {
                            int tileX = x >> 8;
                            int tileY = y >> 8;
                            if (tileX >= minX && tileX < maxX && tileY >= minY && tileY < maxY) {
                                int mask = 1;
                                if ((flags[current] & 4) == 0) {
                                    mask |= 2;
                                }
                                if ((tileFlags[tileMap[(tileY >> 4) * mapWidth + (tileX >> 4)] & 255] & mask) != 0) {
                                    spawnEffect(posX[current], posY[current] + offsetY[current], 8, 8, 2, false, true);
                                    freeEntity(current);
                                }
                            } else {
                                freeEntity(current);
                            }
                        }
                        break;
                    }
                    case 72:
                        updateSprite(current);
                        break;
                    case 74:
                        updateSprite2(current);
                        break;
                    case 76:
                        moveSprite(current);
                        break;
                    case 77:
                        offsetY[current] += 3584;
                        if (offsetY[current] >= 0) {
                            spawnEffect(posX[current], posY[current], 20, 20, 6, true, true);
                            checkEntityCollisions(current);
                            if (dirTimer[current] > 0) {
                                posX[current] = playerX;
                                posY[current] = playerY;
                                offsetY[current] = -61440;
                                dirTimer[current]--;
                            } else {
                                freeEntity(current);
                            }
                        } else {
                            ageCounter[current]++;
                        }
                        break;
                    case 78:
                        updateBoss(current);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void updateBoss(byte id) {
        animFrame[id] = (byte) getTurnStep(id);
        int finalDestX;
        int finalDestY;
        if (flags2[id] == 19) {
            posX[id] += velX[id];
            posY[id] += velY[id];
            velX[id] -= (velX[id] >> 2);
            velY[id] -= (velY[id] >> 2);
            offsetY[id] += -9216 - offsetY[id] >> 3;
            animFrame[id] += 5;
            cooldown[id]--;
            if (cooldown[id] <= 0) {
                if (dirTimer[id] <= 0) {
                    score += 500;
                    spawnEffect(posX[id], posY[id] + offsetY[id] - (1 << 12), 32, 40, 8, false, true);
                    spawnParticles(posX[id], posY[id] + offsetY[id] - (1 << 12), 12, 0, 512, 0);
                    freeEntity(id);
                    if (demoMode) {
                        endMapLoad();
                    } else {
                        phase++;
                        if (phase >= 3 && energy > 0) {
                            queueMessage(90);
                            gameOver = true;
                        }
                    }
                } else {
                    flags2[id] = 22;
                }
            } else if ((cooldown[id] & 1) != 0) {
                flags[id] &= -3;
            }
        } else {
            switch (flags2[id]) {
                default:
                    break;
                case 7: {
                    ageCounter[id]++;
                    int waypoint = altValue[id] << 1;
                    if (demoMode) {
                        waypoint += 16;
                    }
                    angle[id] = computeAngle(posX[id], posY[id], levelData[4345 + waypoint] << 12, levelData[4345 + waypoint + 1] << 12);
                    if (ghostDistance < 512) {
                        flags2[id] = 10;
                    }
                    break;
                }
                case 10:
                    angle[id] = computeAngle(posX[id], posY[id], playerX, playerY);
                    offsetY[id] += -512 - offsetY[id] >> 3;
                    if (offsetY[id] > -768) {
                        byte shot = allocEntity();
                        spriteType[shot] = 71;
                        velX[shot] = (short) (cosine(angle[id]) << 1);
                        velY[shot] = (short) (sine(angle[id]) << 1);
                        posX[shot] = posX[id] + velX[shot];
                        posY[shot] = posY[id] + (velY[shot] >> 2);
                        offsetY[shot] = offsetY[id] - 4608;
                        flags2[id] = 22;
                        flags[shot] |= 4;
                    }
                    break;
                case 22:
                    offsetY[id] += -9216 - offsetY[id] >> 3;
                    if (offsetY[id] < -9088) {
                        short previous = altValue[id];
                        int slot;
                        // pick a waypoint that no other boss currently holds
                        do {
                            slot = nextRandom() & 7;
                        } while (actionLatched[slot]);
                        actionLatched[slot] = true;
                        altValue[id] = (short) slot;
                        flags2[id] = 7;
                        if (previous != -1) {
                            actionLatched[previous] = false;
                        }
                    }
                    break;
            }
            // move towards the current waypoint, whose tile coordinates come from the level data
            int waypoint = altValue[id] << 1;
            if (demoMode) {
                waypoint += 16;
            }
            finalDestX = levelData[4345 + waypoint] << 12;
            int step = finalDestX - posX[id] >> 2;
            if (step < -(256 << 1) * 3) {
                posX[id] -= 256 * 6;
            } else if (step > (256 << 1) * 3) {
                posX[id] += 256 * 6;
            } else {
                posX[id] += step;
            }
            finalDestY = levelData[4345 + waypoint + 1] << 12;
            step = finalDestY - posY[id] >> 2;
            if (step < -(256 << 1) * 3) {
                posY[id] -= 256 * 6;
            } else if (step > (256 << 1) * 3) {
                posY[id] += 256 * 6;
            } else {
                posY[id] += step;
            }
            if (offsetY[id] > -(512 << 1) * 5) {
                int reach = actorRadius + 20 << 8;
                if (approxDistanceBetween(posX[id], posY[id], playerX, playerY) < reach) {
                    addEvent(id, (short) reach);
                    if (isNearPlayer(id, 12, 12) && state != 19) {
                        int trigger;
                        if ((playerX >> 11) > mapWidth) {
                            trigger = 2;
                        } else {
                            trigger = 6;
                        }
                        changeState(19, trigger);
                        hurtTimer = -832;
                        animFrame[0] = 16;
                        spendEnergy(256);
                        flags2[id] = 22;
                        HulkGame.playSound(8);
                    }
                }
            }
        }
    }

    private static void moveSprite(byte id) {
        ageCounter[id]++;
        int destX = dirTimer[id] << 12;
        int destY = altValue[id] << 12;
        int diffX = destX - posX[id];
        if (diffX > (2560 >> 1)) {
            diffX = (2560 >> 1);
        } else if (diffX < -(2560 >> 1)) {
            diffX = -(2560 >> 1);
        }
        int diffY = destY - posY[id];
        if (diffY > (2560 >> 1)) {
            diffY = (2560 >> 1);
        } else if (diffY < -(2560 >> 1)) {
            diffY = -(2560 >> 1);
        }
        velX[id] += (diffX - velX[id] >> 2);
        velY[id] += (diffY - velY[id] >> 2);
        posX[id] += velX[id];
        posY[id] += velY[id];
        if (flags2[id] == 10) {
            if (diffX < 64 && diffX > -64 && diffY < 64 && diffY > -64 && activeBullets < 4) {
                byte slot = allocEntity();
                dirTimer[slot] = -1;
                spriteType[slot] = 72;
                if ((flags[id] & 1) != 0) {
                    flags[slot] |= 1;
                    posX[slot] = posX[id] + (3 << 12);
                    angle[slot] = 2;
                    velX[slot] = (1 << 12) >> 4;
                } else {
                    posX[slot] = posX[id] - (3 << 12);
                    angle[slot] = 6;
                    velX[slot] = (-1 << 12) >> 4;
                }
                posY[slot] = posY[id];
                offsetY[slot] = -6144;
                flags2[slot] = 8;
                alertTimer--;
                activeBullets++;
                if (activeBullets >= 4 || alertTimer <= 0) {
                    flags2[id] = 6;
                } else {
                    pickNewDirection(id);
                }
            }
        } else if (alertTimer < 0) {
            if ((posX[id]) > ((mapWidth + 4) << 12) || posX[id] < -(1 << 12) * 4) {
                freeEntity(id);
                bonus2 += 8;
            }
        } else if (activeBullets < 4 && alertTimer > 0) {
            pickNewDirection(id);
            flags2[id] = 10;
        } else {
            if ((flags[id] & 1) != 0) {
                dirTimer[id] = (short) (mapWidth + 5);
            } else {
                dirTimer[id] = -5;
            }
            if (alertTimer == 0) {
                alertTimer--;
            }
        }
    }

    private static void spendEnergy(int debit) {
        if (!canClimb) {
            debit <<= 2;
        }
        energy -= debit;
        if (energy < 0) {
            energy = 0;
            if (canClimb) {
                if (playerSlot != -1) {
                    spawnEffect(posX[playerSlot], posY[playerSlot], 20, 20, 4, false, true);
                    freeEntity((byte) playerSlot);
                    playerSlot = -1;
                }
                if (state != 4) {
                    changeState(4, 4);
                    attackTimer = 0;
                    bonusCounter = 0;
                }
            } else {
                changeState(2, 4);
                attackTimer = 0;
                bonusCounter = 0;
                accumulatedDist = 0;
            }
        }
    }

    private static boolean isNearPlayer(byte id, int rangeX, int rangeY) {
        int range = rangeX + actorRadius;
        int distX = playerX - posX[id] >> 8;
        if (distX < range && distX > -range) {
            int distY = playerY - posY[id] >> 8;
            if (distY < rangeY && distY > -rangeY) {
                hurtPlayer();
                return true;
            }
        }
        return false;
    }

    private static void startExplosion(byte id) {
        cooldown[id] = 45;
        flags[id] &= -3;
        checkEntityCollisions(id);
        posY[id] += offsetY[id];
        spawnParticles(posX[id], posY[id], 4, 0, 512, 12);
        spawnEffect(posX[id], posY[id], 20, 20, 4, true, true);
        offsetY[id] = 0;
    }

}
