/*
 * Runs the game's frame loop on a canvas. Each run() call asks for a repaint and then sleeps out a
 * 67 ms budget. paint passes control to renderFrame, which switches on gameState between one-time
 * setup, menus drawn over a frozen scene, and live play. Live play updates the player, actors,
 * triggers and camera, then blits a wrap-around tile back buffer and draws sprites and the HUD.
 * Almost all state is static and shared by every method. Positions are fixed point with 4096 units
 * per 16-pixel tile. Entities live in pooled parallel arrays linked through nextIdx, and the tile
 * map holds two layers placed mapHeight rows apart. levelData and lookupTable are loaded from
 * resources on the first showNotify. Script events started by startEvent set busy, which opens a
 * text box and holds back player control until the box is dismissed.
 */
import com.alcatelonetouchx.CanvasPlus;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends CanvasPlus implements Runnable {

    /**
     * Set once by the first showNotify; paint draws nothing until the resources and back buffer
     * exist.
     */
    private boolean initialized = false;

    /**
     * Event number that startEvent receives when cheats are on and the pound key (action 1024) is
     * pressed; the shown code never changes it from 0.
     */
    private static int startCode = 0;

    private static boolean startPressed = false;

    /**
     * Seeds the random table on first show; released afterwards.
     */
    private static Random random;

    /**
     * One frame step: requests a repaint of the whole canvas, then sleepFrame waits out whatever
     * is left of the 67 ms budget measured from frameStartTime.
     */
    public void run() {
        repaint(0, 0, Hulk.canvas.getWidth(), Hulk.canvas.getHeight());
        sleepFrame(67L);
    }

    /**
     * The first call seeds the shared random table, loads levelData and lookupTable, builds
     * dirOffsets and allocates the back buffer and the event flags; later calls only refresh
     * timing. Every call clears latched keys and sets Hulk.running.
     */
    protected final void showNotify() {
        frameStartTime = System.currentTimeMillis();
        if (!initialized) {
            initialized = true;
            gameState = 0;
            // The Random object is used only to fill randomTable and is then dropped; nextRandom
            // walks the 256 stored values in a cycle, so the sequence repeats every 256 calls.
            random = new Random(System.currentTimeMillis());
            for (int idx = 0; idx < randomTable.length; idx++) {
                // Masking to 16 bits and casting to short gives values from -32768 to 32767;
                // callers mask the result (such as & 255 or & 7) before using it as a range.
                randomTable[idx] = (short) (random.nextInt() & 0xFFFF);
            }
            seedIndex = 0;
            random = null;
            loadResources();
            initDirectionTable();
            // The buffer is one tile (16 px) larger than the 176x208 view on each axis, so
            // updateScroll can draw the incoming column or row before it scrolls into view.
            backBuffer = Image.createImage(192, 224);
            backGraphics = backBuffer.getGraphics();
            // 91 matches the upper bound of startEvent's search loop, so every event number it can
            // reach has a flag.
            activeFlags = new boolean[91];
        } else if (gameState == 1) {
            // Returning to state 1 resets HulkGame.stateTime to the new frame start, so time spent
            // hidden does not count toward that state's timer.
            HulkGame.stateTime = frameStartTime;
        }
        // Keys held while the canvas was hidden would otherwise stay latched in keyState and
        // pressedKeys with no release event to clear them.
        clearKeyState();
        Hulk.running = true;
    }

    /**
     * During play (state 3) hiding opens the pause menu and records the pause time; in state 1
     * music stops and resources are released before the resume menu is shown.
     */
    protected final void hideNotify() {
        if (gameState == 3) {
            showPauseMenu(true);
        } else if (gameState == 1) {
            HulkGame.stopMusic();
            HulkGame.releaseResources();
            HulkGame.showResumeMenu();
        }
    }

    /**
     * Nothing is drawn before the first showNotify has run; any exception thrown during a frame is
     * dropped, so the next repaint starts a fresh frame.
     */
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
        // Static drawing helpers such as drawSprite and resetClip read gfx, so it must be set
        // before any of them run this frame.
        gfx = graphics;
        HulkGame.graphics = gfx;
        gfx.setFont(HulkGame.mediumFont);
        // currentTime is read once per frame, so every timer checked during this frame compares
        // against the same instant.
        currentTime = System.currentTimeMillis();
        switch (gameState) {
            case 0:
                // State 0 runs HulkGame.initialize exactly once and then moves to state 1, which
                // hands each frame to HulkGame.update.
                HulkGame.initialize();
                gameState = 1;
                break;
            case 1:
                HulkGame.update();
                break;
            case 2:
                // Menus of type 0 to 4 are drawn over the frozen game scene, which is redrawn
                // first; menu types of 5 or more get no scene behind them.
                if (HulkGame.menuType < 5) {
                    updateScroll();
                    drawEntities();
                    drawOverlay();
                }
                HulkGame.paintMenu(graphics);
                break;
            case 3:
                // In challenge mode the run is complete when no arena is active, every trigger
                // entry has been consumed and no domes remain; the elapsed seconds are frozen once
                // and 1000 points are added, and on the next frame frozenTime is non-zero, so the
                // results screen with title 36 opens.
                if (challengeMode) {
                    if (!arenaActive && HulkGame.frozenTime == 0L && entryIndex >= entryEnd && domeCount == 0) {
                        HulkGame.frozenTime = (currentTime - HulkGame.timerStart) / 1000L;
                        score += 1000;
                    } else if (HulkGame.frozenTime != 0L) {
                        showResults(36);
                    }
                }
                // A non-zero cameraPhase means a camera pan from centerCamera is in progress, so
                // player input and triggers are skipped while actors keep moving unless a text box
                // is open.
                if (cameraPhase != 0) {
                    updateCamera();
                    if (busy != 0) {
                        updateState();
                    } else {
                        updateActors();
                    }
                } else {
                    // Normal play order: updatePlayer moves the player, updateActors then rebuilds
                    // the reach list and may push the player back, and checkTriggers and
                    // updateEntities test the final position. tryGrab below therefore sees this
                    // frame's reach list.
                    if (busy != 0) {
                        updateState();
                    } else {
                        updatePlayer();
                        updateActors();
                        checkTriggers();
                        if (arenaActive) {
                            // Standing inside the arena rectangle forces the transformation
                            // through toggleHulk, unless it is already running in state 3; outside
                            // challenge mode the first entry also flashes message 38.
                            if (state != STATE_ARENA_TRANSFORM && playerX >= minBoundX && playerX < maxBoundX && playerY >= minBoundY && playerY < maxBoundY) {
                                if (!isHulk) {
                                    toggleHulk();
                                }
                                if (!enemiesShown && !challengeMode) {
                                    flashMessageId = 38;
                                    flashTimer = 0;
                                    enemiesShown = true;
                                }
                            }
                            runSpawners();
                        }
                        updateEntities();
                        // Action 2048 comes from soft key -21/21 while gameState is 3 (see
                        // keyToAction); it starts a grab attempt (state 20) only while the player
                        // is walking, standing or sliding, and stops the player.
                        if (isHulk && consumeKey(2048) && heldActor == -1 && (state == 7 || state == STATE_STAND || state == 13)) {
                            changeState(20, playerDir);
                            playerVelX = 0;
                            playerVelY = 0;
                        }
                        // During normal play the camera snaps to the player every frame, so the
                        // one-column step in updateScroll keeps up with the walking speed of 4 px
                        // per frame.
                        clampCamera();
                    }
                }
                // smashTimer delays the tile swap of a broken object by a few frames after its
                // explosion (hitGasTank sets 10, checkEntityCollisions 2 or 10); on the last tick
                // renderObject draws the broken version.
                if (smashTimer > 0) {
                    smashTimer--;
                    if (smashTimer == 0) {
                        renderObject(smashedEntry, true);
                        if (debrisFrame != -1) {
                            // The burst starts at the object's centre: tile x << 12 plus width <<
                            // 11 adds half the width in fixed point, so a 2-tile object at tile 10
                            // gives 40960 + 4096 = 45056.
                            spawnParticles((levelData[smashedEntry + 0] << 12) + (levelData[smashedEntry + 2] << 11), (levelData[smashedEntry + 1] << 12) + (levelData[smashedEntry + 3] << 11), 12, playerDir << 6, 512, debrisFrame);
                            debrisFrame = -1;
                        }
                    }
                }
                // Drawing order: animated tiles are written into the map and back buffer first,
                // updateScroll then blits the buffer, and sprites and the HUD are drawn on top.
                animateTiles();
                updateScroll();
                // updateState runs once per frame either way: here when no text box is open, or at
                // the earlier call when busy is set, in which case this slot pages the text box
                // instead.
                if (busy == 0) {
                    updateState();
                } else {
                    pageTextBox();
                }
                drawEntities();
                drawOverlay();
                // intruderTimer is set to 40 by punchActor; when it runs out, event 89 starts,
                // three type-78 bots spawn at tiles (36,5), (12,5) and (24,0), and phase is reset
                // to 0 so that updateBoss can count their defeats.
                if (intruderTimer > 0) {
                    intruderTimer--;
                    if (intruderTimer == 0) {
                        startEvent(89);
                        spawnBusterBot(36, 5);
                        spawnBusterBot(12, 5);
                        spawnBusterBot(24, 0);
                        phase = 0;
                        flashMessageId = 38;
                        flashTimer = 0;
                    }
                }
                // The level advances only once any text box has closed. Level 3 is the last one:
                // it unlocks 5, saves, returns to the main menu, and the break skips the restart
                // below.
                if (levelDone && busy == 0) {
                    if (currentLevel == 3) {
                        HulkGame.unlockedCount = 5;
                        HulkGame.saveGame();
                        HulkGame.showMainMenu(0);
                        break;
                    } else {
                        currentLevel++;
                    }
                    checkpoint = 0;
                    HulkGame.savedCheckpoint = 0;
                    subLevel = 0;
                    // 44032 is full energy, 172 << 8: the HUD bar draws displayedEnergy >> 8
                    // pixels out of a 172-pixel frame.
                    energy = 44032;
                    saveCheckpoint();
                    HulkGame.startGame();
                }
                break;
        }
        // frameTick drives the blink effects, which test its bits 4 and 16.
        frameTick++;
        if (gameState == 3) {
            // Action 256 comes from soft key -22/22 (keyToAction), so that key pauses play from
            // any gameplay frame.
            if (consumeKey(256)) {
                showPauseMenu(true);
            }
        }
    }

    /**
     * Update the player's movement and state transitions for the current
     * frame, including movement inputs and edge/height checks.
     */
    private void updatePlayer() {
        // In freeMove each held direction shifts the player a whole tile (4096) per frame with no
        // collision; pound (1024) leaves the mode and reads edgeFlag from the tile the player
        // stands on.
        if (freeMove) {
            if (consumeKey(1024)) {
                freeMove = false;
                int tileX = playerX >> 12;
                int tileY = playerY >> 12;
                // tileMap holds signed bytes, so & 0xff turns ids of 128 and above into valid
                // indices into tileFlags.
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
                    toggleHulk();
                }
                clampCamera();
            }
        } else {
            if (Hulk.cheatsEnabled && consumeKey(1024)) {
                startPressed = true;
                startEvent(startCode);
            }
            // While climbing, only state 9 moves, and only vertically at 512 per frame (an eighth
            // of a tile); sideways input is ignored.
            if (climbing) {
                playerVelY = 0;
                if (state == 9) {
                    if (isKeyHeld(64)) {
                        playerVelY = -512;
                    } else if (isKeyHeld(128)) {
                        playerVelY = 512;
                    }
                }
            } else {
                // State 19 is a knock-back arc. The player slides 597 per frame against the facing
                // direction (facing 0 moves down, facing 2 moves left) and the method returns
                // early, so this push never goes through collideAt.
                if (state == 19) {
                    switch (playerDir) {
                        case 0:
                            playerY += 597;
                            playerFrame = 0;
                            break;
                        case 2:
                            playerX -= 597;
                            playerFrame = 1;
                            break;
                        case 4:
                            playerY -= 597;
                            playerFrame = 2;
                            break;
                        default:
                            playerX += 597;
                            playerFrame = 1;
                            break;
                    }
                    // Frame choice: if isHulk is set, the holding frames are (base << 3) + 33 and
                    // the others are base + 76; otherwise animFrame[0] == 19 (set by spike and
                    // laser hits) alternates base + 19 and base + 16 on even and odd ticks.
                    if (isHulk) {
                        if (heldActor != -1) {
                            playerFrame = (playerFrame << 3) + 26 + 7;
                        } else {
                            playerFrame += 76;
                        }
                    } else if (animFrame[0] == 19 && (frameTick & 1) == 0) {
                        playerFrame += 19;
                    } else {
                        playerFrame += 16;
                    }
                    // Starting at height 0 with the usual -832: heights run -832, -1280, -1344,
                    // -1024, -320, then +768 lands, because each airborne frame adds 384 to the
                    // vertical speed; the jump takes six frames.
                    playerHeight += playerHeightVel;
                    if (playerHeight >= 0) {
                        playerHeight = 0;
                        changeState(STATE_STAND, playerDir);
                        // On level 3 each landing asks for event 84; startEvent's seen flag means
                        // it plays only once.
                        if (currentLevel == 3) {
                            startEvent(84);
                        }
                    } else {
                        playerHeightVel += 384;
                    }
                    return;
                }
                // State 8 is a ledge jump with gravity 208 per frame; touching the ground (height
                // above 0) stops all motion and plays sound 0.
                if (state == 8) {
                    playerHeight += playerHeightVel;
                    playerHeightVel += 208;
                    if (playerHeight > 0) {
                        changeState(STATE_STAND, playerDir);
                        HulkGame.playSound(0);
                        playerHeight = 0;
                        playerVelX = 0;
                        playerVelY = 0;
                    }
                } else if (state == 7 || state == STATE_STAND || state == 13) {
                    playerVelX = 0;
                    playerVelY = 0;
                    if (isKeyHeld(64)) {
                        changeState(7, 0);
                        playerVelY = -1024;
                    } else if (isKeyHeld(128)) {
                        changeState(7, 4);
                        playerVelY = 1024;
                    } else if (isKeyHeld(16)) {
                        changeState(7, 6);
                        playerVelX = -1024;
                    } else if (isKeyHeld(32)) {
                        changeState(7, 2);
                        playerVelX = 1024;
                    } else {
                        changeState(STATE_STAND, playerDir);
                        if (isHulk) {
                            // turnBits records which of the 2048 and 512 keys are held before they
                            // are consumed, so they can be re-latched below.
                            int turnBits = keyState & 0xA00;
                            // When an actor is held, either key throws it (state 15); otherwise
                            // key 2048 tries a grab, but only if updateActors found something in
                            // reach.
                            if (consumeKey(2048) || heldActor != -1 && consumeKey(512)) {
                                if (heldActor != -1) {
                                    changeState(15, playerDir);
                                } else if (reachCount > 0) {
                                    tryGrab();
                                }
                                // If nothing was grabbed, the held keys are latched again so
                                // updateEntities, which runs later this frame and consumes 2560
                                // (2048 | 512), can still use the press to interact with an
                                // object.
                                if (heldActor == -1) {
                                    pressedKeys |= turnBits;
                                    keyState |= turnBits;
                                }
                            } else if (consumeKey(512) && heldActor == -1) {
                                // changeState leaves frameCounter at 0 after its own updateState
                                // call; the extra increment when a target is in reach makes the
                                // hit frame (frameCounter 2 in state 10) arrive one frame sooner.
                                changeState(10, playerDir);
                                if (reachCount > 0) {
                                    frameCounter++;
                                }
                            }
                        }
                    }
                }
            }
            // Jump (8), lift (12), throw (15) and climb-off (11) move without a tile test; for
            // every other state collideAt decides, and it may itself change the state or the
            // position.
            if (state == 8
                    || state == 12
                    || state == 15
                    || state == 11
                    || !collideAt(playerX + playerVelX, playerY + playerVelY)) {
                playerX += playerVelX;
                playerY += playerVelY;
            } else {
                if (playerVelY > 0) {
                    // A blocked downward step keeps the tile bits of y and puts the player at
                    // 3072, three quarters of the way into that tile.
                    playerY = (playerY & 0xFFFF000) + 3072;
                }
                // Corner slide (13) and knock-back (19) keep their state when blocked; every other
                // blocked move drops back to standing.
                if (state != 13 && state != 19) {
                    changeState(STATE_STAND, playerDir);
                }
            }
        }
    }

    /**
     * Takes the first actor in the reach list that can be lifted (types 74, 78 and 9 never can)
     * and starts the lift. computeAngle also sets lastDistance, which the range check reads. The
     * angle is reduced to one of four codes through directionMap, and the grab succeeds when the
     * actor is within its reach range and either that code differs from playerDir or the actor is
     * closer than 3072.
     */
    private static void tryGrab() {
        for (int idx = 0; idx < reachCount && heldActor == -1; idx++) {
            byte ghost = reachIds[idx];
            if (spriteType[ghost] != 74 && spriteType[ghost] != 78 && spriteType[ghost] != 9) {
                short dist = computeAngle(posX[ghost], posY[ghost], playerX, playerY);
                if (lastDistance < reachRanges[idx] && (directionMap[((dist + 320 & 0x1FF) >> 6 & 6) >> 1] != playerDir || lastDistance < 3072)) {
                    heldActor = ghost;
                    changeState(12, playerDir);
                }
            }
        }
    }

    /**
     * Each frame this scrolls the wrap-around back buffer to the camera, drawing only the newly
     * exposed column or row, then copies the buffer to the screen.
     */
    private static void updateScroll() {
        // The shake needs screenShake of 2 or more, since screenShake >> 1 is the divisor. With 12
        // the offset is (0..255) % 6 - 3, giving -3 to 2 pixels per axis.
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
        // One tile column is redrawn per frame, and only when the edge column changes, so the
        // cache stays correct only while the camera moves less than 16 px per frame.
        // updateCamera's largest step, 4095 / 256, is about 16 px.
        if (cachedViewX > cameraX) {
            cachedViewX = cameraX;
            int column = cameraX >> 4;
            if (cachedLeftColumn != column) {
                cachedLeftColumn = column;
                // Clearing the opposite cached edge makes a later move back the other way redraw
                // its column rather than trust a stale value.
                cachedRightColumn = -1;
                drawTileColumn(cameraX);
            }
        } else if (cachedViewX < cameraX) {
            cachedViewX = cameraX;
            int column = (cameraX >> 4) + 11;
            if (cachedRightColumn != column) {
                cachedRightColumn = column;
                cachedLeftColumn = -1;
                // The right edge column sits at cameraX + 176, the first pixel past the
                // 11-tile-wide view.
                drawTileColumn(cameraX + 176);
            }
        }
        if (cameraY > cachedViewY) {
            cachedViewY = cameraY;
            int row = (cameraY >> 4) + 13;
            if (cachedBottomRow != row) {
                cachedBottomRow = row;
                cachedTopRow = -1;
                // 224 - 16 = 208 is the first row below the 208-pixel-high view, matching
                // cachedTopRow + 13.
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
        // The buffer wraps at 192x224, so the view can straddle its edges and be copied in up to
        // four clipped pieces. With cameraX = 180, offX = 180 and rightWidth = 12: 12 columns come
        // from the buffer's right end, and the remaining 164 from its start, placed at screen x
        // 12.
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

    /**
     * Fills the whole cache for the current camera: 12 columns of 14 rows each, which covers
     * 192x224 pixels. It must run after the camera is set and after any change of room or level.
     */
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

    /**
     * Draws one 14-row tile column into the back buffer at x mod 192, starting from the camera's
     * top row. The first pass draws the lower layer and the second, offset by mapHeight rows,
     * draws the upper layer over it.
     */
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
                        // A tile id packs its sheet position: the low 4 bits select the column (x
                        // 16) and bits 4 to 6, masked with 112, give the row already multiplied by
                        // 16. Id 0 is empty and is skipped.
                        int srcX = (tile & 15) << 4;
                        int srcY = tile & 112;
                        backGraphics.setClip(px, py, 16, 16);
                        backGraphics.clipRect(px, py, 16, 16);
                        // A set bit in tileMask for this cell draws the tile through drawRegion
                        // with transform 2 (TRANS_MIRROR); otherwise the whole sheet is drawn
                        // offset under a 16x16 clip.
                        if ((tileMask[(row + pass) * bytesPerRow + (col >> 3)] & bitMasks[col & 7]) != 0) {
                            backGraphics.drawRegion(image, srcX, srcY, 16, 16, 2, px, py, 20);
                        } else {
                            backGraphics.drawImage(image, px - srcX, py - srcY, 20);
                        }
                    }
                    row++;
                    // Rows wrap at 224 just as the buffer does, so a column that starts near the
                    // bottom of the buffer continues from its top.
                    py = (py + 16) % 224;
                }
            }
        }
    }

    /**
     * Row counterpart of drawTileColumn: draws 12 tiles across from the camera's left column,
     * wrapping x at 192, for both layers.
     */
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
    public static void showPauseMenu(boolean recordTime) {
        // Pausing is refused while a script text box is open (busy != 0). Menu item 30 or 31 is
        // chosen by the current sound setting.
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
            // lastPauseTime is always updated; saveTime changes only when recordTime is true.
            lastPauseTime = currentTime;
        }
    }

    /**
     * Reset all input state.
     */
    public static void resetInput() {
        clearKeyState();
    }

    /**
     * keyState holds the keys that are down; pressedKeys holds presses still waiting to be
     * consumed. Both are cleared here.
     */
    public static void clearKeyState() {
        keyState = 0;
        pressedKeys = 0;
    }

    /**
     * Returns true if any bit of mask has a pending press and clears those bits. A multi-bit mask
     * such as 2560 consumes both keys when either was pressed.
     */
    public static boolean consumeKey(int mask) {
        if ((pressedKeys & mask) != 0) {
            if (mask == 15) {
                pressedKeys &= 0xFFF0;
            } else {
                pressedKeys ^= pressedKeys & mask;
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
    public void keyPressed(int keyCode) {
        // A press sets both the held bit and the pending-press bit; unmapped keys give action 0
        // and change nothing.
        int action = keyToAction(keyCode);
        keyState |= action;
        pressedKeys |= action;
    }

    /**
     * Clear a key action bit on key-release.
     */
    public void keyReleased(int keyCode) {
        // Release clears both bits, so a press that is released before any frame consumes it is
        // lost.
        int mask = 0xFFFF ^ keyToAction(keyCode);
        keyState &= mask;
        pressedKeys &= mask;
    }

    /**
     * Soft keys -22/22 give 256; -21/21 give 2048 during play (gameState 3) and 512 elsewhere;
     * pound gives 1024. Otherwise NUM5 is forced to FIRE and the game actions map to 512 (fire),
     * 64 (up), 128 (down), 16 (left) and 32 (right).
     */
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
        } else if (keyCode == KEY_POUND) {
            action = 1024;
        }
        int gameAction;
        if (action == 0) {
            if (keyCode == KEY_NUM5) {
                gameAction = FIRE;
            } else {
                gameAction = getGameAction(keyCode);
            }
            if (gameAction != 0) {
                if (gameAction == FIRE) {
                    action = 512;
                } else if (gameAction == UP) {
                    action = 64;
                } else if (gameAction == DOWN) {
                    action = 128;
                } else if (gameAction == LEFT) {
                    action = 16;
                } else if (gameAction == RIGHT) {
                    action = 32;
                }
            }
        }
        return action;
    }
    /**
     * Bit masks for tileMask, most significant bit first: column c uses bitMasks[c & 7] in byte c
     * >> 3 of its row.
     */
    private static final byte[] bitMasks = {-128, 64, 32, 16, 8, 4, 2, 1};
    /**
     * Indexed by a four-way angle code in tryGrab; gives a playerDir-style direction value to
     * compare with.
     */
    private static final int[] directionMap = {4, 6, 0, 2};
    static long lastPauseTime;
    private static int domeCount;
    static boolean challengeMode;
    static int challengeIndex;
    public static int checkpoint;
    public static boolean savedAsHulk;
    /**
     * Per level and sublevel, the levelData offset of the first checkpoint record; initLevel skips
     * checkpoint - 1 records, each ended by -1.
     */
    private static final int[][] checkpointStarts = new int[][]{
        {3562},
        {3623, 3641, 3641, 3659},
        {3668},
        {3690}
    };
    private static boolean enemiesShown;
    private static int flashMessageId;
    private static int flashTimer;
    /**
     * 5475 signed bytes from /char.bin widened to int. Entity, trigger, object, spawner and script
     * records are all read from this array at fixed offsets.
     */
    public static int[] levelData;
    /**
     * 2607 signed 16-bit values from /short.bin: sprite frame tables, the sine quarter table at
     * 1860 and the script table at 2168.
     */
    private static int[] lookupTable;
    /**
     * Fixed point with 8 fractional bits: 44032 is full and the HUD shows energy >> 8; spendEnergy
     * clamps it at 0.
     */
    public static int energy;
    public static int score;
    /**
     * Shared counter whose meaning depends on the level: entity frame cycling in initLevel, broken
     * switches in punchActor, barrel hits in checkEntityCollisions, and boss defeats in
     * updateBoss.
     */
    private static byte phase;
    /**
     * Player state: 1 use object, 2 dead, 3 arena transform, 4 revert, 6 stand, 7 walk, 8 jump, 9
     * climb, 10 punch, 11 climb off, 12 lift, 13 corner slide, 15 throw, 16 transform, 18 climb
     * down, 19 knock-back, 20 grab attempt.
     */
    private static int state;
    private static int playerDir;
    private static int frameCounter;
    /**
     * Room rectangles in tiles as {minX, minY, maxX, maxY}; setBounds multiplies them by 16 to get
     * the pixel bounds the camera is clamped to.
     */
    private static final short[][][] roomBounds = {{{0, 0, 80, 68}},
            {{0, 0, 29, 80}, {29, 0, 57, 44}, {29, 44, 80, 80}, {56, 0, 80, 44}}, {{0, 0, 80, 61}}, {{0, 0, 50, 105}}};
    /**
     * Text box state: the low 4 bits hold the box style from the script, bit 64 means sliding in
     * and bit 128 sliding out. Non-zero suspends player updates and pausing.
     */
    private static int busy = 0;
    /**
     * Up to 8 actors within grab or punch range this frame, with their ranges; updateActors
     * refills the list every frame through addInReach.
     */
    private static byte[] reachIds = new byte[8];
    private static short[] reachRanges = new short[8];
    /**
     * Slot of the actor being carried, or -1; while it is set, toggleHulk is refused and the
     * carried actor follows the player.
     */
    private static int heldActor;
    private static int reachCount;
    /**
     * Entity pool of 100 slots shared by all these parallel arrays; slot 0 is the player sprite
     * (type 70), whose position drawEntities copies in each frame.
     */
    private static int[] posX = new int[100];
    private static int[] posY = new int[100];
    private static short[] velX = new short[100];
    private static short[] velY = new short[100];
    private static byte[] spriteType = new byte[100];
    private static byte[] animFrame = new byte[100];
    /**
     * Up to 16 particles owned by the single type-67 actor that spawnParticles reuses.
     */
    private static int[] particleX = new int[16];
    private static int[] particleY = new int[16];
    private static short[] particleVelX = new short[16];
    private static short[] particleVelY = new short[16];
    private static byte[] particleLife = new byte[16];
    /**
     * Side output of computeAngle: the approximate distance max + min / 4 of its last call.
     * Callers read it right after the call.
     */
    private static int lastDistance;
    /**
     * Per level, the levelData offset of the 5-int spawner records and how many of them there are;
     * resetLevel sizes spawnerScript from the count.
     */
    private static final int[] spawnerStarts = {0, 85, 275, 325, 4539, 4745, 4989, 5199, 5331};
    private static final int[] spawnerCounts = {17, 38, 10, 21, 12, 12, 10, 12, 10};
    /**
     * Next trigger record (12 ints) to test and the end of the list; triggers fire strictly in
     * order.
     */
    private static int entryIndex;
    private static int entryEnd;
    static byte[] tileFlags;
    /**
     * One mirror bit per map cell for both layers, bytesPerRow bytes per row; the upper layer's
     * bits start bytesPerRow * mapHeight bytes in.
     */
    static byte[] tileMask;
    static int bytesPerRow;
    static Image backBuffer;
    static Graphics backGraphics;
    static int currentLevel;
    static int subLevel;
    /**
     * Filled once in showNotify and cycled by nextRandom through seedIndex.
     */
    static short[] randomTable = new short[256];
    static int seedIndex;
    /**
     * Top-left of the view in world pixels (fixed point >> 8), kept inside minX..maxX - 176 and
     * minY..maxY - 208.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera pan step: 3 heading to the target, 2 holding there for 1.5 s, 1 returning to the
     * player, 0 idle; see updateCamera.
     */
    private static int cameraPhase;
    private static int cachedBottomRow;
    private static int cachedTopRow;
    private static int cachedLeftColumn;
    private static int cachedRightColumn;
    static int mapWidth;
    static int mapHeight;
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    public static long frameStartTime = 0L;
    /**
     * Two layers of mapHeight rows each, width mapWidth; a cell of the upper layer sits mapHeight
     * rows after the same cell of the lower one.
     */
    public static byte[] tileMap;
    public static int keyState;
    private static int pressedKeys;
    /**
     * 0 setup, 1 delegated to HulkGame.update, 2 menu, 3 gameplay.
     */
    public static int gameState;
    public static long currentTime;
    private static long saveTime;
    public static Graphics gfx;
    /**
     * Camera position at the last scroll update; updateScroll compares it with the camera to find
     * which edge needs new tiles.
     */
    private static int cachedViewX;
    private static int cachedViewY;
    /**
     * When true, drawEntities puts shadow frame 30 under the player; changeState sets it for
     * standing and state 8 sets it from the tile's level bit.
     */
    private static boolean airborne;
    private static boolean edgeFlag;
    private static boolean isHulk;
    private static int playerVelX;
    private static int playerVelY;
    private static int playerHeightVel;
    /**
     * Player position in fixed point: >> 12 gives the tile, >> 8 gives world pixels.
     */
    private static int playerX;
    private static int playerY;
    private static int playerHeight;
    private static int playerFrame;
    /**
     * Arena rectangle in fixed point, with 256 (one pixel) taken off the max edges by loadSection;
     * soldiers and tanks are kept inside it.
     */
    private static int minBoundX;
    private static int maxBoundX;
    private static int minBoundY;
    private static int maxBoundY;
    private static int smashedEntry;
    /**
     * Frames left before the smashed object at smashedEntry is redrawn broken; debrisFrame is -1
     * once its particles have been spawned.
     */
    private static short smashTimer;
    private static int debrisFrame;
    private static boolean levelDone;
    private static boolean arenaActive;
        private static boolean[] activeFlags;
    private boolean freeMove = false;
    static int frameTick;
    /**
     * Frames of camera shake left; the offset shrinks as it counts down.
     */
    private static int screenShake;
    private static int intruderTimer;

    /**
     * Angles run 0 to 511 per turn. The four quadrants reuse one 128-entry table at
     * lookupTable[1860], mirrored around 1023, and callers treat the result as a fraction of 1024
     * (they shift by 10). Input must already be masked to 0..511.
     */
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

    /**
     * Cosine is sine a quarter turn (128) back, wrapped into 0..511.
     */
    private static int cosine(int angle) {
        return sine(angle - 128 & 0x1FF);
    }

	// Resets the clip rectangle to the full screen
	public static void resetClip() {
		GameCanvas.gfx.setClip(0, 0, 176, 208);
		GameCanvas.gfx.clipRect(0, 0, 176, 208);
	}

	// Sleep helper for timing frames
	private static void sleepFrame(long duration) {
		// Budget minus the time spent since the last frame start: with 67 ms and 50 ms used it
		// sleeps 17 ms. An overrun still sleeps 10 ms, and a value above the budget (the clock
		// went backwards) is capped at the budget.
		long l = duration - (System.currentTimeMillis() - GameCanvas.frameStartTime);
		if (l < 0L) {
			l = 10L;
		}
		if (l > duration) {
			l = duration;
		}
		try {
			Thread.sleep(l);
		} catch (Exception _ex) {
		}
		GameCanvas.frameStartTime = System.currentTimeMillis();
	}

	// Draws a sprite frame, optionally mirrored, then redraws the tiles in front of it
	static void drawSprite(int frameTable, int x, int y, int frame, int imageIndex, boolean mirror, int slot) {
		// Each frame entry is 6 ints at frameTable + frame * 6: a hotspot in sheet coordinates (k,
		// i), the frame's width and height (l, k1), and its top-left in the sheet (i2, k2). The
		// screen corner is x - (k - i2), so (x, y) marks the hotspot.
		Image image = HulkGame.images[imageIndex];
		int j = frameTable + (frame * 6);
		int k = GameCanvas.lookupTable[j];
		int i = GameCanvas.lookupTable[j + 1];
		int l = GameCanvas.lookupTable[j + 2];
		int k1 = GameCanvas.lookupTable[j + 3];
		int i2 = GameCanvas.lookupTable[j + 4];
		int k2 = GameCanvas.lookupTable[j + 5];
		if (mirror) {
			// Mirroring reflects the hotspot inside the frame: the corner moves to x minus the
			// distance from the hotspot to the frame's right edge, and drawRegion with transform 2
			// flips the pixels.
			int i1_1 = x - ((i2 + l) - 1 - k);
			int k1_1 = y - (i - k2);
			// Frames wholly outside 176x208 are skipped before any clip is set.
			if (i1_1 + l < 0 || i1_1 >= 176 || k1_1 + k1 < 0 || k1_1 >= 208) {
				return;
			}
			clipToScreen(GameCanvas.gfx, i1_1, k1_1, l, k1);
			GameCanvas.gfx.drawRegion(image, i2, k2, l, k1, 2, i1_1, k1_1, 20);
			// With an owner slot, tiles are drawn back over the sprite so scenery in front covers
			// it: always from the upper layer, and from the lower layer too when the actor is in
			// mode 21.
			if (slot != -1) {
				if (GameCanvas.actorMode[slot] == 21) {
					drawTileLayer(i1_1, k1_1, l, k1, slot, 0);
				}
				drawTileLayer(i1_1, k1_1, l, k1, slot, GameCanvas.mapHeight);
			}
		} else {
			int i_1 = x - (k - i2);
			int l_1 = y - (i - k2);
			if (i_1 + l < 0 || i_1 >= 176 || l_1 + k1 < 0 || l_1 >= 208) {
				return;
			}
			clipToScreen(GameCanvas.gfx, i_1, l_1, l, k1);
			GameCanvas.gfx.drawImage(image, i_1 - i2, l_1 - k2, 20);
			if (slot != -1) {
				if (GameCanvas.actorMode[slot] == 21) {
					drawTileLayer(i_1, l_1, l, k1, slot, 0);
				}
				drawTileLayer(i_1, l_1, l, k1, slot, GameCanvas.mapHeight);
			}
		}
	}

	// -------------------------------------------------------------------------
	// Tile collision detection  (x, y = world coordinates, /4096 = tile index)
	// -------------------------------------------------------------------------
	private static boolean collideAt(int x, int y) {
		// Returns true when the move to (x, y) is blocked. Some branches move the player or change
		// state themselves and then return so the caller does not move again.
		boolean flag = false;
		// Carrying a type-7 actor widens the test box to two tiles (8192) each side of x instead
		// of the body half-width.
		boolean flag1 = GameCanvas.heldActor != -1 && GameCanvas.spriteType[GameCanvas.heldActor] == 7;
		int k;
		int l;
		if (flag1) {
			k = x - 8192;
			l = x + 8192;
		} else {
			// playerHalfWidth is in pixels; << 8 converts it to fixed point, so 7 gives 1792 and
			// 12 gives 3072.
			k = x - (GameCanvas.playerHalfWidth << 8);
			l = x + (GameCanvas.playerHalfWidth << 8);
		}
		k >>= 12;
		l >>= 12;
		int i1 = x >> 12;
		int j1 = y >> 12;
		// Anything outside the map counts as blocked.
		if (k < 0 || l >= GameCanvas.mapWidth || j1 < 0 || j1 >= GameCanvas.mapHeight) {
			return true;
		}
		int k1 = j1 * GameCanvas.mapWidth;
		// flags of the left and right edge tiles (only the leading edge while moving sideways)
		byte byte2;
		byte byte3;
		if (GameCanvas.playerVelX < 0) {
			byte2 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k] & 0xff];
			byte3 = byte2;
		} else if (GameCanvas.playerVelX > 0) {
			byte2 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + l] & 0xff];
			byte3 = byte2;
		} else {
			byte2 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k] & 0xff];
			byte3 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + l] & 0xff];
		}
		// For vertical moves, the columns strictly between the two edges are tested too; a tile
		// with bit 1 on the player's own level blocks unless a spike hit took over.
		if (GameCanvas.playerVelY != 0) {
			for (int j2 = l - k; j2 > 1 && !flag;) {
				j2--;
				byte byte4 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k + j2] & 0xff];
				if ((byte4 & 1) != 0 && ((byte4 & 2) != 0) == GameCanvas.onUpperLevel) {
					if (checkSpikeHit(k, l, k1)) {
						return false;
					}
					flag = true;
				}
			}
		}
		if (!flag) {
			// While climbing, any non-climbable tile ahead (bit 16 clear) ends the climb: the
			// level is taken from that tile, the step is applied here and true is returned so the
			// caller does not move a second time.
			if (GameCanvas.climbing) {
				if (GameCanvas.state == 9) {
					if ((byte2 & 16) == 0) {
						GameCanvas.onUpperLevel = (byte2 & 2) != 0;
						GameCanvas.playerY += GameCanvas.playerVelY;
						changeState(STATE_STAND, GameCanvas.playerDir);
						GameCanvas.climbing = false;
						return true;
					}
					// Climbing upward with no climbable tile two rows above starts the climb-off
					// (state 11) with y snapped to 256 into the tile.
					if (GameCanvas.playerVelY < 0 && (GameCanvas.tileFlags[GameCanvas.tileMap[(k1 - (GameCanvas.mapWidth << 1)) + i1] & 0xff] & 16) == 0) {
						GameCanvas.playerY = (GameCanvas.playerY & 0xfff000) + 256;
						changeState(11, 0);
						HulkGame.playSound(2);
						GameCanvas.airborne = false;
						GameCanvas.playerVelY = 0;
						return false;
					}
					return false;
				}
				return false;
			}
			// Both edges are non-climbable, the player is on the upper level and both edge tiles
			// are on the lower one: a drop. Without isHulk it blocks.
			if ((byte2 & 16) == 0 && (byte3 & 16) == 0) {
				if (GameCanvas.onUpperLevel && (byte2 & 2) == 0 && (byte3 & 2) == 0) {
					if (!GameCanvas.isHulk) {
						return true;
					}
					if (GameCanvas.playerVelX != 0) {
						int k2;
						if (GameCanvas.playerVelX < 0) {
							// With isHulk set, a sideways drop checks for a two-tile landing 3
							// columns left or 2 right of the edge; if both tiles are upper level,
							// the player jumps (state 8, heightVel -1408). During an arena, event
							// 81 plays and the move is blocked.
							k2 = k - 3;
						} else {
							k2 = l + 2;
						}
						if (k2 < 0 || k2 >= GameCanvas.mapWidth - 1) {
							return true;
						}
						if ((GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k2] & 0xff] & 2) != 0) {
							if ((GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k2 + 1] & 0xff] & 2) != 0) {
								if (GameCanvas.arenaActive) {
									startEvent(81);
									return true;
								}
								changeState(8, GameCanvas.playerDir);
								HulkGame.playSound(2);
								GameCanvas.playerHeightVel = -1408;
								return false;
							}
							return true;
						}
						return true;
					}
					if (GameCanvas.playerVelY > 0) {
						// A downward drop looks two rows further on, within the lower layer (the
						// first half of tileMap). A landing without bit-1 tiles starts a jump down
						// (heightVel -1024) and takes the level from the landing tiles.
						k1 += GameCanvas.mapWidth << 1;
						if (k1 < GameCanvas.tileMap.length >> 1) {
							byte2 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k] & 0xff];
							byte3 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + l] & 0xff];
							if ((byte2 & 1) != 0 || (byte3 & 1) != 0) {
								return true;
							}
							HulkGame.playSound(2);
							changeState(8, 4);
							GameCanvas.playerHeightVel = -1024;
							GameCanvas.onUpperLevel = ((byte2 | byte3) & 2) != 0;
							return false;
						}
						return true;
					}
					return true;
				}
			} else {
				// At least one edge is climbable: arenas and carried actors block it, and the else
				// branch below covers the rest.
				if (GameCanvas.arenaActive && GameCanvas.isHulk) {
					startEvent(81);
					return true;
				}
				if (GameCanvas.arenaActive || GameCanvas.heldActor != -1) {
					return true;
				}
				flag = true;
				if ((byte2 & 16) != 0 && (byte3 & 16) != 0) {
					// Both edges are climbable and the move is vertical: without isHulk, event 78
					// plays; with it, the climb starts upward (state 9, or 11 at the top) or
					// downward over the edge (state 18) with y at 3839, one unit short of 15 px
					// into the tile.
					if (GameCanvas.playerVelX == 0) {
						if (!GameCanvas.isHulk) {
							startEvent(78);
							return true;
						}
						GameCanvas.climbing = true;
						if (GameCanvas.playerVelY < 0) {
							GameCanvas.airborne = false;
							if ((GameCanvas.tileFlags[GameCanvas.tileMap[(k1 - (GameCanvas.mapWidth << 1)) + i1] & 0xff] & 16) == 0) {
								GameCanvas.playerVelY = 0;
								GameCanvas.playerY &= 0xfff000;
								changeState(11, 0);
								HulkGame.playSound(2);
							} else {
								changeState(9, 0);
							}
						} else {
							GameCanvas.playerVelY = 0;
							GameCanvas.playerY = (GameCanvas.playerY & 0xfff000) + 3839;
							changeState(18, 4);
							GameCanvas.airborne = false;
							HulkGame.playSound(2);
						}
						return false;
					}
					return true;
				}
			}
		}
		// Without isHulk set, walking onto a tile with bit 32 starts the transformation and stops
		// the player.
		if (!GameCanvas.isHulk && GameCanvas.state == 7) {
			if ((GameCanvas.tileFlags[GameCanvas.tileMap[(GameCanvas.playerY >> 12) * GameCanvas.mapWidth + (GameCanvas.playerX >> 12)] & 0xff] & 32) != 0) {
				toggleHulk();
				GameCanvas.playerVelX = 0;
				GameCanvas.playerVelY = 0;
				return false;
			}
		}
		if (!flag) {
			// For a move that is not yet blocked, each edge tile must be free of bit 1 and on the
			// player's level (bit 2 equal to onUpperLevel); otherwise the move is blocked.
			if ((byte2 & 1) == 0 && ((byte2 & 2) == 0) != GameCanvas.onUpperLevel) {
				flag = (byte3 & 1) != 0 || (byte3 & 2) == 0 == GameCanvas.onUpperLevel;
			} else {
				flag = true;
			}
		}
		// when blocked, look at the tile the player currently stands in
		int j3;
		int l3;
		// When blocked, the tile the player stands in is examined; otherwise the tile at the
		// target.
		if (flag) {
			j3 = (GameCanvas.playerY >> 12) * GameCanvas.mapWidth;
			l3 = GameCanvas.playerX >> 12;
		} else {
			l3 = i1;
			j3 = k1;
		}
		byte byte1 = GameCanvas.tileFlags[GameCanvas.tileMap[j3 + l3] & 0xff];
		// Tiles with bit 64 (skipped while lifting) record the entry direction once in fenceDir.
		// Fence tiles 68 and 69, the ids raiseFence writes, knock the player back along that
		// stored direction and cost 1024 energy, so repeated contacts push the same way.
		if (GameCanvas.state != 12 && (byte1 & 64) != 0) {
			if (GameCanvas.fenceDir == -1) {
				GameCanvas.fenceDir = GameCanvas.playerDir;
			}
			int l1 = GameCanvas.tileMap[j3 + l3] & 0xff;
			if (l1 >= 68 && l1 < 70) {
				changeState(19, GameCanvas.fenceDir);
				if (GameCanvas.isHulk) {
					HulkGame.playSound(2);
				} else {
					HulkGame.playSound(7);
				}
				GameCanvas.playerHeightVel = -832;
				GameCanvas.animFrame[0] = 16;
				spendEnergy(1024);
				return true;
			}
		}
		// For a blocked player who is not carrying a type-7 actor, a spike hit takes priority; if
		// none, a vertical move near a corner tries the sideways nudge below.
		if (flag && !flag1) {
			if (checkSpikeHit(k, l, k1)) {
				return false;
			}
			byte byte0 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + (GameCanvas.playerX >> 12)] & 0xff];
			if (GameCanvas.playerVelY != 0) {
				// sideways nudge of half a tile around a corner
				int i2 = 0;
				if (GameCanvas.isHulk && (byte0 & 16) != 0) {
					if ((byte2 & 16) != 0) {
						i2 = -512;
					} else {
						i2 = 512;
					}
				} else if ((byte2 & 17) == 0 && ((byte2 & 2) != 0) == GameCanvas.onUpperLevel) {
					if (GameCanvas.isHulk) {
						if (l - k > 1) {
							if ((byte0 & 1) == 0 && ((byte0 & 2) != 0) == GameCanvas.onUpperLevel) {
								i2 = -512;
							}
						} else {
							i2 = -512;
						}
					} else {
						i2 = -512;
					}
				} else if ((byte3 & 17) == 0 && ((byte3 & 2) != 0) == GameCanvas.onUpperLevel) {
					if (GameCanvas.isHulk) {
						if (l - k > 1) {
							if ((byte0 & 1) == 0 && ((byte0 & 2) != 0) == GameCanvas.onUpperLevel) {
								i2 = 512;
							}
						} else {
							i2 = 512;
						}
					} else {
						i2 = 512;
					}
				}
				if (i2 != 0) {
					// The nudge aligns x to a 512 grid and steps 512 (an eighth of a tile) toward
					// the free side. It applies only when the tile under the new leading edge is
					// free on this level.
					int j2 = (GameCanvas.playerX & 0xfffe00) + i2;
					int k2;
					if (i2 < 0) {
						k2 = j2 - (GameCanvas.playerHalfWidth << 8);
					} else {
						k2 = j2 + (GameCanvas.playerHalfWidth << 8);
					}
					byte byte5 = GameCanvas.tileFlags[GameCanvas.tileMap[(GameCanvas.playerY >> 12) * GameCanvas.mapWidth + (k2 >> 12)] & 0xff];
					if (!((byte5 & 1) != 0 || (byte5 & 2) != 0 != GameCanvas.onUpperLevel)) {
						GameCanvas.playerX = j2;
						// Keeping up or down (192) held turns the nudge into a corner slide: the
						// press bit is latched again and state 13 keeps the player moving around
						// the corner.
						if (isKeyHeld(192)) {
							if (GameCanvas.playerVelY > 0) {
								GameCanvas.pressedKeys |= 0x80;
							} else {
								GameCanvas.pressedKeys |= 0x40;
							}
							changeState(13, GameCanvas.playerDir);
						}
					} else {
						return true;
					}
				}
			}
		} else if ((byte1 & 64) == 0) {
			// Leaving bit-64 tiles clears fenceDir, so the next fence contact records a fresh
			// direction.
			GameCanvas.fenceDir = -1;
		}
		return flag;
	}

	// Checks for a damaging tile under the player
	private static boolean checkSpikeHit(int i, int j, int k) {
		// Only level 0 and challenge stage 0 have spikes. Only the leading edge column (for
		// sideways moves) plus the player's own column are tested.
		if (GameCanvas.currentLevel == 0 || GameCanvas.challengeMode && GameCanvas.challengeIndex == 0) {
			if (GameCanvas.playerVelX > 0) {
				i = j;
			} else if (GameCanvas.playerVelX < 0) {
				j = i;
			}
			// Lower-layer ids with bit 0x80 set mark candidate cells; the hit happens only if the
			// matching upper-layer tile (layerOffset further on) also has flag 0x80.
			if (((GameCanvas.tileMap[k + (GameCanvas.playerX >> 12)] | GameCanvas.tileMap[k + i] | GameCanvas.tileMap[k + j]) & 0x80) != 0) {
				k += GameCanvas.layerOffset;
				if (((GameCanvas.tileFlags[GameCanvas.tileMap[k + (GameCanvas.playerX >> 12)] & 0xff] | GameCanvas.tileFlags[GameCanvas.tileMap[k + i] & 0xff] | GameCanvas.tileFlags[GameCanvas.tileMap[k + j] & 0xff]) & 0x80) != 0) {
					GameCanvas.playerVelX = 0;
					GameCanvas.playerVelY = 0;
					// spendEnergy multiplies by 4 when isHulk is clear, so a spike costs 1024 in
					// human form and 256 otherwise.
					spendEnergy(256);
					changeState(19, GameCanvas.playerDir);
					GameCanvas.playerHeightVel = -832;
					GameCanvas.animFrame[0] = 19;
					HulkGame.playSound(8);
					return true;
				}
			}
		}
		return false;
	}

	// Handle player state change with trigger tracking
	private static void changeState(int playerAction, int trigger) {
		// State 2 (death) is final; no later call can change it.
		if (GameCanvas.state == 2) {
			return;
		}
		// With no energy only death (2) and reverting (4) are accepted, so the player cannot act
		// after being drained.
		if (GameCanvas.energy > 0 || playerAction == 2 || playerAction == 4) {
			GameCanvas.playerDir = trigger;
			// Walking and sliding keep frameCounter running, because updatePlayer calls
			// changeState(7, …) every frame and resetting it would freeze the walk cycle.
			if (playerAction == 7 || playerAction == 13) {
				GameCanvas.state = playerAction;
				return;
			}
			if (playerAction == STATE_STAND || playerAction == 2) {
				GameCanvas.playerVelX = 0;
				GameCanvas.playerVelY = 0;
				GameCanvas.playerHeight = 0;
				GameCanvas.airborne = true;
			}
			// Other states restart their animation: frameCounter -1 becomes 0 in the updateState
			// call below, so the new state's first frame is set up in this same frame.
			GameCanvas.lastFrameTime = GameCanvas.currentTime;
			GameCanvas.frameCounter = -1;
			GameCanvas.state = playerAction;
			updateState();
		}
	}

	// Tile map layer rendering: redraws the map tiles inside the given screen rectangle
	private static void drawTileLayer(int i, int j, int k, int l, int i1, int j1) {
		// Draws the tiles of one layer (j1 = 0 lower, mapHeight upper) over a screen rectangle,
		// clipped to the view, to cover parts of the sprite in slot i1. Lower-layer tiles above
		// the actor's tile row are drawn only if they have flag bit 4, and tiles with bit 8 are
		// never drawn.
		Image image = HulkGame.images[5];
		if (i + k <= 0 || i >= 176 || j + l <= 0 || j >= 208) {
			return;
		}
		if (i < 0) {
			k += i;
			i = 0;
		} else if (i + k > 176) {
			k = 176 - i;
		}
		if (j < 0) {
			l += j;
			j = 0;
		} else if (j + l > 208) {
			l = 208 - j;
		}
		int k1 = GameCanvas.cameraY + j;
		int l1 = k1 >> 4;
		int i2 = GameCanvas.posY[i1] >> 12;
		// The first row and column can be partial tiles. With i = 5, cameraX = 0 and k = 20, the
		// first piece is 11 px wide (16 - 5) and the second 9 px, after which j3 reaches 0.
		int j2 = k1 & 0xf;
		int k2 = 16 - j2;
		int l2 = GameCanvas.cameraX + i;
		int j3 = k;
		do {
			int k3 = l2 >> 4;
			int l3 = l2 & 0xf;
			int i4 = 16 - l3;
			do {
				byte byte0 = GameCanvas.tileMap[(l1 + j1) * GameCanvas.mapWidth + k3];
				if (byte0 != 0) {
					byte byte1 = GameCanvas.tileFlags[byte0 & 0xff];
					// In mode 21 the tile flags are replaced: tiles without 0x80 below the row
					// stored in dirTimer are drawn over the actor and all others are skipped.
					if (GameCanvas.actorMode[i1] == 21) {
						if ((byte1 & 0x80) == 0 && GameCanvas.dirTimer[i1] < l1) {
							byte1 = 4;
						} else {
							byte1 = 8;
						}
					}
					if ((byte1 & 8) == 0 && ((byte1 & 4) != 0 || l1 >= i2)) {
						// a set bit in the mask draws the tile mirrored
						if ((GameCanvas.tileMask[(l1 + j1) * GameCanvas.bytesPerRow + (k3 >> 3)] & GameCanvas.bitMasks[k3 & 7]) != 0) {
							GameCanvas.gfx.setClip(i, j, i4, k2);
							if (l3 == 0) {
								GameCanvas.gfx.drawRegion(image, (l3 + ((byte0 & 0xf) << 4) + 16) - i4, j2 + (byte0 & 0x70), i4, k2, 2, i, j, 20);
							} else {
								GameCanvas.gfx.drawRegion(image, ((16 - l3) + ((byte0 & 0xf) << 4)) - i4, j2 + (byte0 & 0x70), i4, k2, 2, i, j, 20);
							}
						} else {
							int j4 = l3 + ((byte0 & 0xf) << 4);
							GameCanvas.gfx.setClip(i, j, i4, k2);
							GameCanvas.gfx.drawImage(image, i - j4, (j - j2) - (byte0 & 0x70), 20);
						}
					}
				}
				l3 = 0;
				k3++;
				i += i4;
				j3 -= i4;
				if (j3 > 16) {
					i4 = 16;
				} else {
					i4 = j3;
				}
			} while (k3 < GameCanvas.mapWidth && j3 > 0);
			i = l2 - GameCanvas.cameraX;
			j3 = k;
			j2 = 0;
			l1++;
			j += k2;
			l -= k2;
			if (l > 16) {
				k2 = 16;
			} else {
				k2 = l;
			}
		} while (l1 < GameCanvas.mapHeight && l > 0);
	}

	// Initializes level data
	public static void resetLevel() {
		// In challenge mode each start has full energy and no checkpoint; otherwise energy comes
		// from the save, stored as energy >> 9.
		if (GameCanvas.challengeMode) {
			GameCanvas.energy = 44032;
			GameCanvas.checkpoint = 0;
			GameCanvas.subLevel = 0;
		} else {
			GameCanvas.energy = HulkGame.savedEnergy << 9;
			GameCanvas.checkpoint = HulkGame.savedCheckpoint;
		}
		for (int i = 0; i < GameCanvas.waypointTaken.length; i++) {
			GameCanvas.waypointTaken[i] = false;
		}

		// Starting a level from its beginning always restores full energy, whatever was saved.
		if (GameCanvas.checkpoint == 0) {
			GameCanvas.energy = 44032;
		}
		// displayedEnergy is the animated HUD value; drawOverlay eases it toward energy.
		GameCanvas.displayedEnergy = GameCanvas.energy;
		GameCanvas.score = 0;
		if (GameCanvas.challengeMode) {
			GameCanvas.dropPointBase = 4409;
		} else {
			GameCanvas.dropPointBase = 4377;
		}
		for (int i = 0; i < 91; i++) {
			GameCanvas.activeFlags[i] = false;
		}
		GameCanvas.climbing = false;
		// initLevel must run first: it sets the player, camera and entities that spawner setup and
		// initScroll read.
		initLevel();
		GameCanvas.spawnerBase = GameCanvas.spawnerStarts[GameCanvas.currentLevel];
		GameCanvas.spawnerScript = new int[GameCanvas.spawnerCounts[GameCanvas.currentLevel]];
		// Spawner state is rebuilt per level: one script position per spawner record, all 0 until
		// loadSection starts them.
		GameCanvas.gameState = 3;
		GameCanvas.playerHeight = 0;
		GameCanvas.playerHeightVel = 0;
		System.gc();
		// The back buffer is filled last, from the camera initLevel left.
		initScroll();
	}

	/**
	 * Which of the 8 boss waypoints are taken, so that two bosses never head for the same one.
	 */
	private static boolean waypointTaken[] = new boolean[8];
	private static int dropPointBase;
	/**
	 * Direction stored on first contact with a bit-64 tile, or -1; see collideAt.
	 */
	private static int fenceDir;
	private static int displayedEnergy;

	// Animation frame sequence (0-4 with back-and-forth)
	private static final byte directionFrames[] = { 0, 1, 2, 3, 4, 3, 2, 1 };
	/**
	 * Per-entity mode, reset to 6 by allocEntity. Meaning depends on the type: for soldiers 14 is
	 * entering, 7 or 23 moving, 10 shooting, 15 flying, 17 landed in a hazard, 2 dying and 21
	 * falling off.
	 */
	private static byte[] actorMode = new byte[100];
	private static short[] cooldown = new short[100];
	/**
	 * Per-entity multi-use value: hit points, home column, bounce count, occlusion row, target
	 * direction or particle count, depending on the type.
	 */
	private static short[] dirTimer = new short[100];

	private static int spawnerBase;
	/**
	 * Per spawner: a levelData position of the next command (≥ 0); -1 once the list is finished;
	 * or a negated position while an enemy it spawned is still alive.
	 */
	private static int[] spawnerScript;
	/**
	 * Distance in tileMap from a lower-layer cell to the same cell in the upper layer (mapHeight
	 * rows).
	 */
	static int layerOffset;

	private static boolean climbing;
	/**
	 * Which floor level the player is on; tiles carry their level in flag bit 2, and most tests
	 * compare the two.
	 */
	private static boolean onUpperLevel;
	/**
	 * Body half-width in pixels: 7 in human form, 12 with isHulk set; toggled only at the end of
	 * the transform animations.
	 */
	private static int playerHalfWidth;
	private static long lastFrameTime;

	private static boolean active;
	private static boolean ready;
    private static final int STATE_STAND = 6;
    private static final int STATE_ARENA_TRANSFORM = 3;
    private static int[] blinkCounts = new int[2];
    private static int selectedIndex;
    private static int softkeyTimer;
    private static byte[] linkedActors = new byte[5];
    private static byte nextSwitch;
    /**
     * Start tiles per level and sublevel as {column, row}; a negative column starts the player at
     * the tile's left edge instead of its centre.
     */
    private static final byte[][][] playerStarts = {{{2, 8}}, {{22, 76}, {50, 3}, {53, 47}, {58, 3}}, {{5, 22}}, {{24, 101}},
            {{-10, 11}}, {{-10, 14}}, {{-10, 11}}, {{-10, 11}}, {{-10, 11}}};
    private static int liveEnemies;
    private static int alertCount2;
    private static int enemiesLeft;
    /**
     * Slide position of the text box, 0 (hidden) to 128 (a quarter turn, full sine); drawOverlay
     * moves it 16 per frame.
     */
    private static int boxSlide;
    /**
     * Hits counted toward breaking a wall or tank; shared by all such objects and reset when one
     * breaks.
     */
    private static byte objectHits = 0;
    private static int[] offsetY = new int[100];
    /**
     * Link to the next entity in the active list or the free list, -1 at the end.
     */
    private static byte[] nextIdx = new byte[100];
    private static short[] angle = new short[100];
    private static byte[] ageCounter = new byte[100];
    /**
     * Per-entity bits: 1 mirror, 2 visible this frame (set again each frame by updateActors), 4
     * fired over an upper-level tile, 8 rocket variant.
     */
    private static byte[] flags = new byte[100];
    private static short[] altValue = new short[100];
    /**
     * The one particle-owner actor, or -1; a new burst reuses it and replaces the old particles.
     */
    private static byte particleActor;
    private static byte activeHead;
    private static byte nextFree;
    private static byte allocCursor;
    /**
     * Object record for the camera to show: ≥ 0 is a levelData offset, -1 means return to the
     * player, below -1 names actor -showTarget to destroy.
     */
    private static int showTarget;
    /**
     * Per level and sublevel, the levelData range of the entity lists read by initLevel (start
     * offset and length in ints).
     */
    private static final int[][] entityStart = {{3726}, {3820, 3854, 3920, 3968}, {3996}, {4108}, {4731}, {4973}, {5183}, {5307},
            {5441}};
    private static final int[][] entityCount = {{94}, {34, 66, 48, 28}, {112}, {78}, {14}, {16}, {16}, {24}, {18}};
    private static int spawnersPerFrame;
    /**
     * Per level and sublevel, the offset and count of the 12-int trigger records; a count of 0
     * makes entryIndex equal entryEnd at once.
     */
    private static final int[][] triggerStarts = {{430}, {550, 670, 670, 778}, {838}, {910}, {4599}, {4805}, {5039}, {5259},
            {5381}};
    private static final int[][] triggerCounts = {{10}, {10, 0, 9, 5}, {6}, {13}, {7}, {5}, {4}, {4}, {5}};
    /**
     * Per level and sublevel, the offset and count of the 12-int object records scanned by
     * updateEntities and checkEntityCollisions.
     */
    private static final int[][] objectStarts = {{1066}, {1822, 2134, 2314, 2506}, {2710}, {3250}, {4683}, {4865}, {5087}, {5307},
            {5441}};
    private static final int[][] objectCounts = {{63}, {26, 15, 16, 17}, {45}, {26}, {4}, {9}, {8}, {0}, {0}};
    private static int entryBase;
    private static boolean[] alive;
    private static boolean cameraLocked;
    private static byte keyItems;
    private static boolean ended;
    /**
     * Event to start when a camera pan returns to the player, or -1.
     */
    private static int eventAfterShow;
    private static int fenceTiles;

    /**
     * Sets up one sublevel: resets flags and counters, rebuilds the entity pool (slot 0 for the
     * player), places the player at the start or at the saved checkpoint, and creates entities
     * from the levelData lists while skipping those the checkpoint already used.
     */
    private static void initLevel() {
        int linkIndex = 0;
        byte savedPhase = 0;
        GameCanvas.spawnersPerFrame = 0;
        // Turrets (type 6) react only while active; challenge mode starts inactive until a spawner
        // command 4 wakes them.
        GameCanvas.active = !GameCanvas.challengeMode;
        GameCanvas.intruderTimer = 0;
        GameCanvas.fenceDir = -1;
        GameCanvas.fenceTiles = -1;
        GameCanvas.levelDone = false;
        GameCanvas.ended = false;
        GameCanvas.cameraHold = 0;
        GameCanvas.screenShake = 0;
        GameCanvas.selectedIndex = -1;
        softkeyTimer = 0;
        GameCanvas.busy = 0;
        GameCanvas.boxSlide = 0;
        GameCanvas.cameraPhase = 0;
        arenaActive = false;
        smashTimer = 0;
        debrisFrame = -1;
        isHulk = false;
        playerHalfWidth = 7;
        GameCanvas.phase = 0;
        GameCanvas.particleActor = -1;
        GameCanvas.nextSwitch = 1;
        resetPlayer();
        resetHud();
        // state is forced to standing before calling changeState, because changeState ignores
        // every call while state is 2.
        GameCanvas.state = STATE_STAND;
        changeState(STATE_STAND, 4);
        clearKeyState();
        GameCanvas.keyItems = 0;
        objectHits = 0;
        GameCanvas.liveEnemies = 0;
        alertCount2 = 0;
        GameCanvas.enemiesLeft = 0;
        GameCanvas.reachCount = 0;
        GameCanvas.heldActor = -1;
        GameCanvas.eventAfterShow = -1;
        // Emptying both lists makes the next allocEntity return slot 0, which becomes the player.
        resetLists();
        // subCounts[kind] is how many leading positions of that entity kind the checkpoint has
        // already consumed.
        int[] subCounts = new int[12];
        for (int k = 0; k < 12; k++) {
            subCounts[k] = 0;
        }

        GameCanvas.entryIndex = triggerStarts[currentLevel][subLevel];
        // Trigger records are 12 ints long, so the end offset is start + count * 12.
        GameCanvas.entryEnd = GameCanvas.entryIndex + triggerCounts[currentLevel][subLevel] * 12;
        GameCanvas.entryBase = objectStarts[currentLevel][subLevel];
        GameCanvas.alive = new boolean[objectCounts[currentLevel][subLevel]];
        for (int k = 0; k < GameCanvas.alive.length; k++) {
            GameCanvas.alive[k] = true;
        }
        if (checkpoint > 0) {
            // On level 3 checkpoints after the first move the helicopter drop points on by 16 ints
            // and mark event 84 as already seen.
            if (currentLevel == 3 && checkpoint > 1) {
                dropPointBase += 16;
                activeFlags[84] = true;
            }
            if (savedAsHulk) {
                isHulk = true;
                playerHalfWidth = 12;
            }
            // A checkpoint record holds: triggers already passed, start column, start row, facing,
            // then (kind, value) pairs ended by -1. A kind below 12 sets a skip count (10 and 11
            // also set linkIndex, 9 sets phase); any other kind marks the first value objects as
            // done through updateCells.
            int k = checkpoint - 1;
            int dataPos = checkpointStarts[currentLevel][subLevel];
            // skip the records of the earlier checkpoints, each ends with -1
            for (; k > 0; k--) {
                for (; levelData[dataPos] != -1; dataPos++) {
                }
                dataPos++;
            }
            // Coordinates are still in tiles here; they are converted to fixed point after the
            // entities are placed.
            GameCanvas.entryIndex += levelData[dataPos] * 12;
            GameCanvas.playerX = levelData[dataPos + 1];
            GameCanvas.playerY = levelData[dataPos + 2];
            changeState(STATE_STAND, levelData[dataPos + 3]);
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
            GameCanvas.playerX = GameCanvas.playerStarts[currentLevel][subLevel][0];
            GameCanvas.playerY = GameCanvas.playerStarts[currentLevel][subLevel][1];
        }
        byte slot = allocEntity();
        // Type 70 marks the player's sprite slot; drawEntities copies the player's position into
        // it.
        spriteType[slot] = 70;

        int k = entityStart[currentLevel][subLevel];
        int dataPos = entityCount[currentLevel][subLevel] + k;
        domeCount = 0;
        // Each list is a kind, skipped (column, row) pairs, then the pairs to create up to -1; the
        // loop's k++ steps past that -1 to the next kind.
        for (; k < dataPos; k++) {
            int kind = levelData[k];
            k += subCounts[kind] * 2 + 1;
            while (levelData[k] != -1) {
                byte entry = allocEntity();
                int value = levelData[k];
                // The raw column is kept in dirTimer; type-5 actors rebuild their home position
                // from it and altValue after respawning.
                dirTimer[entry] = (byte) value;
                k++;
                // a negative column means the entity sits on the tile edge
                if (value < 0) {
                    GameCanvas.posX[entry] = -value << 12;
                } else {
                    GameCanvas.posX[entry] = (value << 12) + 2048;
                }
                altValue[entry] = (byte) levelData[k];
                // 3840 puts the entity 15 px into its tile row, near the bottom.
                GameCanvas.posY[entry] = (levelData[k] << 12) + 3840;
                k++;
                spriteType[entry] = (byte) kind;
                switch (kind) {
                    // Domes start closed and are counted in domeCount, which the challenge
                    // completion check needs at 0.
                    case 6:
                        dirTimer[entry] = 0;
                        animFrame[entry] = 0;
                        angle[entry] = 0;
                        domeCount++;
                        continue;

                    case 4:
                        // For pickups velX is a random bob phase and velY is the base frame drawn
                        // under the item; animFrame is the item's own frame.
                        velX[entry] = (short) nextRandom();
                        if (currentLevel == 0) {
                            animFrame[entry] = 3;
                            velY[entry] = 6;
                        } else {
                            velY[entry] = 10;
                            if (currentLevel == 1) {
                                animFrame[entry] = 9;
                            } else {
                                animFrame[entry] = 8;
                            }
                        }
                        continue;

                    case 7:
                        // Alternates frame 0 and 1 with bit 1 of the list offset and gives the
                        // actor 4 hits.
                        animFrame[entry] = (byte) ((k & 2) >> 1);
                        GameCanvas.posY[entry] -= 1536;
                        dirTimer[entry] = 4;
                        continue;

                    // Type 5 is lifted 1536 and then shares type 8's frame reset through the
                    // fall-through.
                    case 5:
                        GameCanvas.posY[entry] -= 1536;
                    case 8:
                        animFrame[entry] = 0;
                        continue;

                    case 9:
                        GameCanvas.posY[entry] += 2048;
                        dirTimer[entry] = 3;
                        // Type-9 entities take successive frames from phase (0 to 4); after 4 the
                        // counter returns to the phase loaded from the checkpoint.
                        animFrame[entry] = (byte) GameCanvas.phase;
                        if (phase < 4) {
                            GameCanvas.phase = (byte) (GameCanvas.phase + 1);
                        } else {
                            phase = savedPhase;
                        }
                        continue;

                    case 10:
                        // Types 10 and 11 fill linkedActors in list order, which later camera
                        // shows and punchActor refer to by index.
                        linkedActors[linkIndex] = (byte) entry;
                        linkIndex++;
                        GameCanvas.posY[entry] -= 2048;
                        continue;

                    case 11:
                        linkedActors[linkIndex] = (byte) entry;
                        linkIndex++;
                        if ((k & 1) == 0) {
                            flags[entry] |= 1;
                        }
                        dirTimer[entry] = 1;
                        continue;
                }
                animFrame[entry] = (byte) (kind - 1);
                velX[entry] = (short) nextRandom();
                velY[entry] = 4;
            }
        }

        // facingRight only records whether the start column was non-negative; a negative column
        // means the left tile edge, a positive one the centre (+2048).
        int facingRight = GameCanvas.playerX >= 0 ? 1 : 0;
        if (facingRight == 0) {
            GameCanvas.playerX = -GameCanvas.playerX;
        }
        // The level bit is read while the coordinates are still tile indices.
        onUpperLevel = (tileFlags[tileMap[GameCanvas.playerY * mapWidth + GameCanvas.playerX] & 255] & 2) != 0;
        GameCanvas.playerX <<= 12;
        GameCanvas.playerY <<= 12;
        if (facingRight != 0) {
            GameCanvas.playerX += 2048;
        }
        GameCanvas.playerY += 2048;
        clampCamera();
        // Up to 2000 passes amounts to a full sort of the new list by y before the first frame
        // draws it.
        sortSpritesByY(2000);
    }

    private static void clampCamera() {
        // Centres the player (>> 8 converts to pixels; 88 is half of 176, 102 is 2 px above half
        // of 208), then clamps to the room.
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

    /**
     * Clips a rectangle to the 176x208 view and sets it as the clip. Returns false only when the
     * rectangle starts past the right or bottom edge.
     */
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

    public static void returnFromMenu() {
        GameCanvas.gameState = HulkGame.returnScreen;
    }

    /**
     * Only the next trigger in order is tested, against its tile rectangle at +0..+3; entering it
     * runs loadSection and moves on 12 ints. In challenge mode triggers wait while an arena is
     * active.
     */
    private static void checkTriggers() {
        if (GameCanvas.challengeMode && GameCanvas.arenaActive || GameCanvas.entryIndex >= GameCanvas.entryEnd) {
            return;
        }
        int playerTileX = GameCanvas.playerX >> 12;
        if (levelData[GameCanvas.entryIndex + 0] <= playerTileX) {
            int playerTileY = GameCanvas.playerY >> 12;
            if (levelData[GameCanvas.entryIndex + 1] <= playerTileY && playerTileX - levelData[GameCanvas.entryIndex + 0] < levelData[GameCanvas.entryIndex + 2] && playerTileY - levelData[GameCanvas.entryIndex + 1] < levelData[GameCanvas.entryIndex + 3]) {
                loadSection(GameCanvas.entryIndex);
                GameCanvas.entryIndex += 12;
            }
        }
    }

    /**
     * A held actor or empty energy blocks the change. Transforming sets isHulk at once, but the
     * body width changes only when the animation (state 3, 16 or 4) ends.
     */
    private static void toggleHulk() {
        if (GameCanvas.heldActor != -1 || GameCanvas.energy <= 0) {
            return;
        }
        if (isHulk) {
            changeState(4, 4);
        } else {
            isHulk = true;
            if (arenaActive) {
                changeState(STATE_ARENA_TRANSFORM, 4);
            } else {
                changeState(16, 4);
            }
        }
        GameCanvas.playerVelX = 0;
        GameCanvas.playerVelY = 0;
    }

    /**
     * Checks each live object rectangle (tile fields +0..+3) against the player's tile and reacts
     * by kind at +10 with argument +11. Object fields +4..+9 hold the copyRegion source and
     * destination corners and size that renderObject uses, and the camera centres on +8..+9. Kinds
     * that break fall to the common tail, which shows the object through the camera and consumes
     * it.
     */
    private static void updateEntities() {
        if (GameCanvas.cameraLocked) {
            return;
        }
        for (int idx = 0; idx < objectCounts[currentLevel][subLevel]; idx++) {
            if (GameCanvas.alive[idx]) {
                int base = GameCanvas.entryBase + idx * 12;
                int tileX = GameCanvas.playerX >> 12;
                if (levelData[base + 0] <= tileX) {
                    int tileY = GameCanvas.playerY >> 12;
                    if (levelData[base + 1] <= tileY && tileX - levelData[base + 0] < levelData[base + 2] && tileY - levelData[base + 1] < levelData[base + 3]) {
                        int kind = levelData[base + 10];
                        switch (kind) {
                            case 0:
                                // Key 2560 is either interaction key. With isHulk set this plays
                                // event 77; without key items an argument-0 object plays event 80,
                                // which startEvent never marks as seen, so it repeats.
                                if (consumeKey(2560)) {
                                    if (isHulk) {
                                        startEvent(77);
                                        continue;
                                    }
                                    if (keyItems <= 0 && levelData[base + 11] == 0) {
                                        startEvent(80);
                                        continue;
                                    }
                                    GameCanvas.alive[idx] = false;
                                    GameCanvas.playerVelX = 0;
                                    GameCanvas.playerVelY = 0;
                                    showTarget = base;
                                    changeState(1, 0);
                                    if (levelData[base + 11] == 0) {
                                        keyItems--;
                                    }
                                }
                                continue;

                            case 1:
                                // Punch objects react on the punch's hit frame (state 10,
                                // frameCounter 2), together with the comic word.
                                if (state == 10 && frameCounter == 2) {
                                    spawnComicWord(GameCanvas.playerX, GameCanvas.playerY - 5120, 0);
                                    hitGasTank(base, idx, false);
                                }
                                continue;

                            case 2:
                                // Facing the stored direction drops a type-77 object 15 tiles
                                // (-61440) above the given tile, or above the player where the
                                // field is -1.
                                if (playerDir == levelData[base + 11]) {
                                    GameCanvas.alive[idx] = false;
                                    byte slot = allocEntity();
                                    spriteType[slot] = 77;
                                    GameCanvas.dirTimer[slot] = 0;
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
                                    spawnComicWord(GameCanvas.playerX, GameCanvas.playerY - 5120, 0);
                                    hitCrackedWall(base, idx, false, (short) playerDir);
                                }
                                continue;

                            // Kind 10 queues event 19 for after the camera show and then shares
                            // kind 6's checks; kinds 6 and 10 open a two-tile gap and need isHulk.
                            case 10:
                                eventAfterShow = 19;
                            case 6: {
                                if (!isHulk) {
                                    startEvent(20);
                                    continue;
                                }
                                int tileX2 = levelData[base + 0];
                                int tileY2 = levelData[base + 1];
                                tileMap[tileY2 * mapWidth + tileX2 + 1] = 105;
                            }
                            // Kinds 7 and 11 replace the tile with 105 and redraw the 2x1 block,
                            // then break to the common camera-show tail.
                            case 7:
                            case 11: {
                                int tileX3 = levelData[base + 0];
                                int tileY3 = levelData[base + 1];
                                tileMap[tileY3 * mapWidth + tileX3] = 105;
                                drawTiles(-1, -1, tileX3, tileY3, 2, 1);
                                break;
                            }

                            // startEvent returns true when nothing new started, which here means
                            // the exit text was already shown; the next sublevel then loads once
                            // the text box is closed.
                            case 8: {
                                boolean flagSet = false;
                                if (GameCanvas.subLevel == 0) {
                                    if (isHulk) {
                                        flagSet = startEvent(23);
                                    } else {
                                        flagSet = startEvent(22);
                                    }
                                } else if (GameCanvas.subLevel == 1) {
                                    if (isHulk) {
                                        flagSet = startEvent(32);
                                    } else {
                                        flagSet = startEvent(31);
                                    }
                                } else if (GameCanvas.subLevel == 2) {
                                    flagSet = startEvent(44);
                                }
                                // The return is required because initLevel has just replaced alive
                                // and the object offsets this loop is using.
                                if (flagSet && GameCanvas.busy == 0) {
                                    GameCanvas.subLevel++;
                                    GameCanvas.checkpoint = 0;
                                    initLevel();
                                    saveCheckpoint();
                                    initScroll();
                                    return;
                                }
                                continue;
                            }

                            case 9:
                                // The interaction marks events 34 and 35 as seen, then shows the
                                // object through the camera and consumes it.
                                if (consumeKey(2560)) {
                                    activeFlags[34] = true;
                                    activeFlags[35] = true;
                                    GameCanvas.showTarget = base;
                                    centerCamera(0, 0, GameCanvas.showTarget);
                                    GameCanvas.alive[idx] = false;
                                    changeState(STATE_STAND, playerDir);
                                }
                                continue;

                            case 12:
                            case 13:
                            case 20:
                                // Kinds 12, 13 and 20 are room doors. With isHulk set none can be
                                // used and each plays its event; in human form 13 needs a key, and
                                // 13 and 20 also need a press, which uses up all keys.
                                if (isHulk) {
                                    if (kind == 12) {
                                        startEvent(58);
                                        continue;
                                    }
                                    if (keyItems > 0) {
                                        startEvent(59);
                                        continue;
                                    }
                                    if (kind == 13) {
                                        startEvent(55);
                                    }
                                    continue;
                                }
                                if (kind == 13 && keyItems == 0) {
                                    startEvent(54);
                                    continue;
                                }
                                if (kind == 13 || kind == 20) {
                                    if (!consumeKey(2560) || keyItems < 1) {
                                        continue;
                                    }
                                    keyItems = 0;
                                }
                                // move the player into another room and set its bounds
                                changeState(STATE_STAND, playerDir);
                                // Moves the player to the centre of the tile at +8,+9 and sets the
                                // room to the rectangle given in tiles by +4..+7, converted to
                                // pixels; the cache, level bit and animated tiles then follow the
                                // new room.
                                GameCanvas.playerX = (levelData[base + 8] << 12) + 2048;
                                GameCanvas.playerY = (levelData[base + 9] << 12) + 2048;
                                GameCanvas.minX = levelData[base + 4] << 4;
                                GameCanvas.minY = levelData[base + 5] << 4;
                                GameCanvas.maxX = GameCanvas.minX + (levelData[base + 6] << 4);
                                GameCanvas.maxY = GameCanvas.minY + (levelData[base + 7] << 4);
                                clampCamera();
                                initScroll();
                                onUpperLevel = (tileFlags[tileMap[levelData[base + 9] * mapWidth + levelData[base + 8]] & 255] & 2) != 0;
                                redrawBackground();
                                continue;

                            case 14:
                            case 18:
                                break;

                            case 15:
                            case 16:
                            case 17:
                            case 19:
                                // Message zones: kind 15 is skipped with isHulk set and kind 16
                                // without it, and kind 19 plays argument + 1 with isHulk set.
                                // Arguments 76 and 15 end the level even when the message itself
                                // was skipped.
                                if (busy == 0) {
                                    if ((!isHulk || kind != 15) && (isHulk || kind != 16)) {
                                        changeState(STATE_STAND, playerDir);
                                        alive[idx] = false;
                                        if (kind == 19 && isHulk) {
                                            startEvent(levelData[base + 11] + 1);
                                        } else {
                                            startEvent(levelData[base + 11]);
                                        }
                                    }
                                    if (levelData[base + 11] != 76 && levelData[base + 11] != 15) {
                                        continue;
                                    }
                                    levelDone = true;
                                }
                                continue;

                            // Applies the object's tile change immediately, without a camera show.
                            case 21:
                                GameCanvas.alive[idx] = false;
                                renderObject(base, true);
                                continue;

                            case 22:
                                // Checkpoint objects only move forward: a lower number never
                                // overwrites a higher one.
                                if (GameCanvas.checkpoint < levelData[base + 11]) {
                                    GameCanvas.checkpoint = levelData[base + 11];
                                    GameCanvas.alive[idx] = false;
                                    saveCheckpoint();
                                }
                                continue;

                            default:
                                continue;
                        }
                        GameCanvas.showTarget = base;
                        centerCamera(0, 0, GameCanvas.showTarget);
                        GameCanvas.alive[idx] = false;
                        changeState(STATE_STAND, playerDir);
                    }
                }
            }
        }

    }

    /**
     * Script records in lookupTable from 2168 each start with an event id and end with -1, and a
     * record that starts with -1 ends the table. Returns the position just after the id, or -1.
     * With [5,a,b,-1,7,c,-1,-1], finding 7 returns 5.
     */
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

    /**
     * A negative field +4 means the object changes no tiles. Otherwise it copies a block from
     * (+4,+5) to (+8,+9) of size +6 x +7, drops animated-tile entries there and refreshes the
     * arena collision cells. foreground also redraws the back buffer; initLevel passes false
     * because initScroll fills the buffer later.
     */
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
            refreshCollisionMap();
        }
    }

    /**
     * With layer -1 only the redraw happens. Both layers are drawn into the wrapped back buffer
     * for the cells that fall inside the cached window around the camera; the rest appear when
     * they scroll in.
     */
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

    /**
     * Freed slots are reused first, last freed first; otherwise allocCursor hands out the next
     * untouched slot. The new entity goes to the head of the active list with its motion, flags,
     * cooldown and age cleared and mode 6; callers set type, position and frames.
     */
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
        GameCanvas.offsetY[id] = 0;
        GameCanvas.flags[id] = 0;
        GameCanvas.cooldown[id] = 0;
        GameCanvas.ageCounter[id] = 0;
        GameCanvas.actorMode[id] = 6;
        return id;
    }

    /**
     * Also removes the id from the reach list. Once the entity is unlinked, nextIdx[id] points
     * into the free list, which is why list walks save the next link before handling an entity.
     */
    private static void freeEntity(byte id) {
        for (int i = 0; i < GameCanvas.reachCount; i++) {
            if (GameCanvas.reachIds[i] == id) {
                --GameCanvas.reachCount;
                while (i < GameCanvas.reachCount) {
                    GameCanvas.reachIds[i] = GameCanvas.reachIds[i + 1];
                    ++i;
                }
            }
        }

        if (id == GameCanvas.activeHead) {
            GameCanvas.activeHead = GameCanvas.nextIdx[id];
        } else {
            byte prev;
            // Walks from the head to find the predecessor; the id must be in the active list.
            for (prev = GameCanvas.activeHead; GameCanvas.nextIdx[prev] != id; prev = GameCanvas.nextIdx[prev]) ;
            GameCanvas.nextIdx[prev] = GameCanvas.nextIdx[id];
        }
        GameCanvas.nextIdx[id] = GameCanvas.nextFree;
        GameCanvas.nextFree = id;
    }

    /**
     * Forgets every entity at once; the arrays keep their old values until allocEntity reuses the
     * slots.
     */
    private static void resetLists() {
        GameCanvas.activeHead = -1;
        GameCanvas.nextFree = -1;
        GameCanvas.allocCursor = 0;
    }
    private static int dropsLeft;
    /**
     * Per level and sublevel, the tile ids that scanTiles collects for animateTiles.
     */
    private static final byte[][][] animatedTileIds = {{{117}}, {new byte[0], {69}, {69, 68}, {69, 68}}, {new byte[0]}, {new byte[0]},
            {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}};
    private static short[] heightVel = new short[100];
    private static short[] lastDir = new short[100];
    private static int freezeTimer;

    /**
     * Runs every active entity once per frame in list order. The first switch handles types that
     * ignore freezeTimer, the second handles the rest when freezeTimer is 0. Each frame sets
     * visibility bit 2 again and refills the reach list.
     */
    private static void updateActors() {
        byte current = activeHead;
        reachCount = 0;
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
                // Explosion puffs start with negative frames as a delay and stay hidden until 0,
                // count up to 8, then replay dirTimer more times at a new random offset within
                // altValue x lastDir pixels.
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
                // Comic words jitter a few pixels each frame and are freed after 16 frames.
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
                    // Pickups collect when the player is within the half-width horizontally and
                    // -8..12 px vertically. A transform pickup (2) or revert pickup (1) stays with
                    // a 75-frame cooldown, and is hidden during it because bit 2 is cleared each
                    // of those frames.
                    if (cooldown[current] == 0) {
                        int dx = playerScreenX - screenX;
                        if (dx > -playerHalfWidth && dx < playerHalfWidth) {
                            int dy = playerScreenY - screenY;
                            if (dy > -8 && dy < 12) {
                                if (type == 2) {
                                    if (!isHulk) {
                                        cooldown[current] = 75;
                                        toggleHulk();
                                        break;
                                    }
                                } else if (type == 1) {
                                    if (isHulk && heldActor == -1 && !arenaActive) {
                                        HulkGame.playSound(5);
                                        cooldown[current] = 75;
                                        toggleHulk();
                                        break;
                                    }
                                } else if (type == 3) {
                                    HulkGame.playSound(5);
                                    // 11008 is a quarter of full energy (44032); the result is
                                    // capped at full.
                                    energy += 11008;
                                    if (energy > 44032) {
                                        energy = 44032;
                                    }
                                    freeEntity(current);
                                } else if (!onUpperLevel) {
                                    HulkGame.playSound(5);
                                    if (type == 4) {
                                        keyItems++;
                                        if (currentLevel == 1) {
                                            // On level 1 the first key plays event 27, or 28 with
                                            // isHulk set; the sixth shows object offset 4186
                                            // through the camera and queues event 29 or 30 for
                                            // afterwards.
                                            if (keyItems == 1) {
                                                if (isHulk) {
                                                    startEvent(28);
                                                } else {
                                                    startEvent(27);
                                                }
                                            } else if (keyItems == 6) {
                                                showTarget = 4096 + 90;
                                                centerCamera(0, 0, showTarget);
                                                changeState(STATE_STAND, playerDir);
                                                if (isHulk) {
                                                    eventAfterShow = 30;
                                                } else {
                                                    eventAfterShow = 29;
                                                }
                                            }
                                        }
                                    }
                                    freeEntity(current);
                                    break;
                                }
                            }
                        }
                        // velX advances the bob phase that drawEntities feeds to sine.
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
                    // Type 9 blocks the player and can be grabbed when it is not touching; the
                    // range is (half-width + 32) px.
                    if (!blockPlayer(current, 16, 16)) {
                        addInReach(current, (short) ((playerHalfWidth + 32) << 8));
                    }
                    break;
                case 10: {
                    ageCounter[current]++;
                    velX[current]++;
                    // A hazard strip 44 px wide to the right of the actor: touching its band
                    // knocks the player back, costs 512 and flickers the frames.
                    int dx = playerScreenX - screenX;
                    if (dx > -playerHalfWidth && dx <= (44 + playerHalfWidth)) {
                        int dy = playerScreenY - screenY;
                        if (dy >= 0 && dy < 22) {
                            changeState(19, playerDir);
                            playerHeightVel = -832;
                            spendEnergy(512);
                            animFrame[0] = 19;
                            HulkGame.playSound(8);
                        }
                    }
                    break;
                }
                case 11: {
                    int dx = playerScreenX - screenX;
                    // A vertical hazard 48 px tall: contact knocks the player back facing left (6)
                    // for 2048. velY cycles 0..47 by 3, and with dirTimer 0 the actor is freed
                    // after one cycle.
                    if (dx < playerHalfWidth + 4 && dx > -playerHalfWidth + 4) {
                        int dy = playerScreenY - screenY;
                        if (dy > 0 && dy < 48) {
                            changeState(19, 6);
                            if (isHulk) {
                                HulkGame.playSound(2);
                            } else {
                                HulkGame.playSound(7);
                            }
                            playerHeightVel = -832;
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
                        // Shift binds looser than +, so this is (half-width + 12) << 8: 24 px, or
                        // 6144, with isHulk set.
                        int radius = playerHalfWidth + 7 + 5 << 8;
                        if (current == heldActor) {
                            if (state != 12) {
                                if ((playerDir & 2) != 0) {
                                    animFrame[current] = 1;
                                } else {
                                    animFrame[current] = 2;
                                }
                                posX[current] = playerX;
                                posY[current] = playerY + 1;
                            }
                        } else if (cooldown[current] == 0) {
                            // Thrown type-5 actors (mode 15) rise and fall with gravity 384;
                            // reaching the ground (offsetY ≥ 0) or a blocking tile explodes them
                            // through startExplosion.
                            if (actorMode[current] == 15) {
                                offsetY[current] += heightVel[current];
                                if (offsetY[current] < 0 && !checkTileCollision(current)) {
                                    posX[current] += velX[current];
                                    posY[current] += velY[current];
                                    heightVel[current] += 384;
                                } else {
                                    startExplosion(current);
                                }
                            } else if (playerHeight == 0) {
                                blockPlayer(current, 7, 7);
                                if (approxDistanceBetween(posX[current], posY[current], playerX, playerY) < radius) {
                                    addInReach(current, (short) radius);
                                }
                            }
                        } else {
                            // After exploding the actor is hidden for 45 frames, then returns to
                            // its home cell; if the player stands on it, the cooldown is held at 1
                            // so it stays hidden until the player leaves.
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
                                actorMode[current] = 6;
                            }
                        }
                        break;
                    }
                    case 6:
                        blockPlayer(current, 14, 14);
                        // Domes: in mode 0 they open (frames up to 3) while the player is within
                        // 17920 (4.375 tiles) or in challenge mode, and close otherwise; when
                        // fully open they switch to aiming mode 1.
                        switch (dirTimer[current]) {
                            case 0:
                                if (active) {
                                    if (challengeMode || approxDistance(posX[current], posY[current]) < 17920) {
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
                                // The difference between the two angles is wrapped into -256..255
                                // and clamped to ±64; half of it is turned each frame, so a far
                                // target turns at most 32 units (1/16 turn) per frame.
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
                                // cooldown climbs to 35 between shots; once opened it starts at
                                // 34, so the first shot comes a frame later, and later shots are
                                // 35 frames apart.
                                if (!challengeMode && approxDistance(posX[current], posY[current]) >= 17920) {
                                    dirTimer[current] = 0;
                                } else if (cooldown[current] == 35) {
                                    // fire only once the turret is roughly aimed at the player
                                    if (step < 16 && step > -16) {
                                        cooldown[current] = 0;
                                        byte shot = allocEntity();
                                        spriteType[shot] = 71;
                                        velX[shot] = (short) cosine(targetAngle);
                                        velY[shot] = (short) sine(targetAngle);
                                        // Shots start three frames of travel ahead so they do not
                                        // begin inside the dome.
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
                        // (half-width + 35) << 8 is the type-7 actor's grab range.
                        int radius = playerHalfWidth + 30 + 5 << 8;
                        if (current == heldActor) {
                            if (state != 12) {
                                posX[current] = playerX;
                                posY[current] = playerY + 1;
                            }
                        } else if (actorMode[current] == 15) {
                            posX[current] += velX[current];
                            posY[current] += velY[current];
                            heightVel[current] += 384;
                            offsetY[current] += heightVel[current];
                            // On a tile hit the step is undone and the actor stops; the first
                            // impact damages it (frame 2), which also limits its hits to 2.
                            if (checkTileCollision(current)) {
                                posX[current] -= velX[current];
                                posY[current] -= velY[current];
                                velX[current] = 0;
                                velY[current] = 0;
                                if (heightVel[current] < 0) {
                                    heightVel[current] = 0;
                                }
                                if (animFrame[current] != 2) {
                                    spawnExplosion(posX[current], posY[current], 64, 20, 4, true, true);
                                    animFrame[current] = 2;
                                    if (dirTimer[current] > 2) {
                                        dirTimer[current] = 2;
                                    }
                                }
                            }
                            // The flying actor hits anything within 8192 (two tiles) through
                            // bumpActors.
                            bumpActors(current, 8192);
                            // On touching the ground it bounces with half speed and half rebound.
                            // Once the rebound is weaker than -128 it settles: landing on the
                            // player costs 12288 energy directly and destroys the actor, otherwise
                            // it comes to rest.
                            if (offsetY[current] >= 0) {
                                if (animFrame[current] != 2) {
                                    spawnExplosion(posX[current], posY[current], 64, 20, 4, true, true);
                                    animFrame[current] = 2;
                                }
                                cooldown[current] = 90;
                                offsetY[current] = 0;
                                velX[current] >>= 1;
                                velY[current] >>= 1;
                                heightVel[current] = (short) (-(heightVel[current] >> 1));
                                if (heightVel[current] > -128) {
                                    if (blockPlayer(current, 22, 10)) {
                                        energy -= 3072 << 2;
                                        removeActor(current);
                                    } else {
                                        actorMode[current] = 6;
                                    }
                                }
                            }
                        } else {
                            // A damaged actor counts down its 90-frame cooldown and is then
                            // removed with an explosion.
                            if (animFrame[current] == 2) {
                                cooldown[current]--;
                                if (cooldown[current] <= 0) {
                                    removeActor(current);
                                }
                            }
                            if (playerHeight == 0) {
                                blockPlayer(current, 30, 10);
                                if (approxDistanceBetween(posX[current], posY[current], playerX, playerY) < radius) {
                                    addInReach(current, (short) radius);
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
                        posX[current] += velX[current];
                        posY[current] += velY[current];
                        int x = posX[current];
                        int y = posY[current];
                        ageCounter[current]++;
                        // A projectile is within range of the player when it is closer than the
                        // half-width; the 5120 cost is multiplied by 4 in human form.
                        if (approxDistance(x, y) < (playerHalfWidth << 8)) {
                            spendEnergy(1280 << 2);
                            spawnExplosion(posX[current], posY[current] + offsetY[current], 8, 8, 2, false, true);
                            freeEntity(current);
                        } else {
                            int tileX = x >> 8;
                            int tileY = y >> 8;
                            // tileX and tileY are in pixels here; projectiles outside the room are
                            // freed, and >> 4 gives the tile for the flag test.
                            if (tileX >= minX && tileX < maxX && tileY >= minY && tileY < maxY) {
                                int mask = 1;
                                // Walls (bit 1) always stop projectiles; upper-level tiles (bit 2)
                                // stop them too unless they were fired over one (flags bit 4).
                                if ((flags[current] & 4) == 0) {
                                    mask |= 2;
                                }
                                if ((tileFlags[tileMap[(tileY >> 4) * mapWidth + (tileX >> 4)] & 255] & mask) != 0) {
                                    spawnExplosion(posX[current], posY[current] + offsetY[current], 8, 8, 2, false, true);
                                    freeEntity(current);
                                }
                            } else {
                                freeEntity(current);
                            }
                        }
                        break;
                    }
                    case 72:
                        updateSoldier(current);
                        break;
                    case 74:
                        updateTank(current);
                        break;
                    case 76:
                        updateHelicopter(current);
                        break;
                    case 77:
                        // Type 77 falls 3584 per frame from its start height; on landing it
                        // explodes, hits objects under it and, while dirTimer lasts, starts again
                        // above the player's current position.
                        offsetY[current] += 3584;
                        if (offsetY[current] >= 0) {
                            spawnExplosion(posX[current], posY[current], 20, 20, 6, true, true);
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

    /**
     * Bosses cycle through modes: 22 rise to -9216 and pick a free waypoint, 7 fly there, 10
     * descend and fire one shot, then back to 22. Mode 19 is the stunned drift after a punch.
     * Waypoints come from levelData[4345 + 2 * slot] as tile pairs, 16 further on in challenge
     * mode.
     */
    private static void updateBoss(byte id) {
        animFrame[id] = (byte) getTurnStep(id);
        int finalDestX;
        int finalDestY;
        if (actorMode[id] == 19) {
            posX[id] += velX[id];
            posY[id] += velY[id];
            // While stunned the drift loses a quarter of its speed each frame and the height eases
            // back toward -9216 by an eighth of the gap.
            velX[id] -= (velX[id] >> 2);
            velY[id] -= (velY[id] >> 2);
            offsetY[id] += -9216 - offsetY[id] >> 3;
            animFrame[id] += 5;
            cooldown[id]--;
            if (cooldown[id] <= 0) {
                // With no hits left the boss dies: 500 points, an explosion and particles. In
                // story mode the third death (while energy remains) plays event 90 and ends the
                // level.
                if (dirTimer[id] <= 0) {
                    score += 500;
                    spawnExplosion(posX[id], posY[id] + offsetY[id] - (1 << 12), 32, 40, 8, false, true);
                    spawnParticles(posX[id], posY[id] + offsetY[id] - (1 << 12), 12, 0, 512, 0);
                    freeEntity(id);
                    if (challengeMode) {
                        enemyDefeated();
                    } else {
                        phase++;
                        if (phase >= 3 && energy > 0) {
                            startEvent(90);
                            levelDone = true;
                        }
                    }
                } else {
                    actorMode[id] = 22;
                }
            } else if ((cooldown[id] & 1) != 0) {
                flags[id] &= -3;
            }
        } else {
            switch (actorMode[id]) {
                default:
                    break;
                case 7: {
                    ageCounter[id]++;
                    int waypoint = altValue[id] << 1;
                    if (challengeMode) {
                        waypoint += 16;
                    }
                    angle[id] = computeAngle(posX[id], posY[id], levelData[4345 + waypoint] << 12, levelData[4345 + waypoint + 1] << 12);
                    // Within 512 of the waypoint the boss switches to descending.
                    if (lastDistance < 512) {
                        actorMode[id] = 10;
                    }
                    break;
                }
                case 10:
                    angle[id] = computeAngle(posX[id], posY[id], playerX, playerY);
                    offsetY[id] += -512 - offsetY[id] >> 3;
                    // The shot is fired once the boss is below -768: twice normal speed, 4608
                    // above it, and with flags bit 4 so upper-level tiles do not stop it.
                    if (offsetY[id] > -768) {
                        byte shot = allocEntity();
                        spriteType[shot] = 71;
                        velX[shot] = (short) (cosine(angle[id]) << 1);
                        velY[shot] = (short) (sine(angle[id]) << 1);
                        posX[shot] = posX[id] + velX[shot];
                        posY[shot] = posY[id] + (velY[shot] >> 2);
                        offsetY[shot] = offsetY[id] - 4608;
                        actorMode[id] = 22;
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
                        } while (waypointTaken[slot]);
                        waypointTaken[slot] = true;
                        altValue[id] = (short) slot;
                        actorMode[id] = 7;
                        if (previous != -1) {
                            waypointTaken[previous] = false;
                        }
                    }
                    break;
            }
            // move towards the current waypoint, whose tile coordinates come from the level data
            int waypoint = altValue[id] << 1;
            if (challengeMode) {
                waypoint += 16;
            }
            finalDestX = levelData[4345 + waypoint] << 12;
            // The boss moves a quarter of the remaining distance, capped at 1536 per frame. From
            // 8192 away the quarter is 2048, so it moves 1536.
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
            // Only near the ground (height above -5120) can it be grabbed or touch the player.
            // Contact knocks the player toward the side of the map they are on, since (playerX >>
            // 11) > mapWidth means past the middle.
            if (offsetY[id] > -(512 << 1) * 5) {
                int reach = playerHalfWidth + 20 << 8;
                if (approxDistanceBetween(posX[id], posY[id], playerX, playerY) < reach) {
                    addInReach(id, (short) reach);
                    if (blockPlayer(id, 12, 12) && state != 19) {
                        int trigger;
                        if ((playerX >> 11) > mapWidth) {
                            trigger = 2;
                        } else {
                            trigger = 6;
                        }
                        changeState(19, trigger);
                        playerHeightVel = -832;
                        animFrame[0] = 16;
                        spendEnergy(256);
                        actorMode[id] = 22;
                        HulkGame.playSound(8);
                    }
                }
            }
        }
    }

    /**
     * Helicopters fly toward the tile in dirTimer, altValue. The gap per axis is clamped to ±1280
     * and velocity moves a quarter of the way to it each frame, so the speed settles as the target
     * nears.
     */
    private static void updateHelicopter(byte id) {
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
        if (actorMode[id] == 10) {
            // Within 64 of the drop point and with fewer than 4 live enemies, it drops one soldier
            // 3 tiles to its facing side (flags bit 1), falling from -6144 in mode 8. It stops
            // dropping at 4 live enemies or when its drops run out.
            if (diffX < 64 && diffX > -64 && diffY < 64 && diffY > -64 && liveEnemies < 4) {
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
                actorMode[slot] = 8;
                dropsLeft--;
                liveEnemies++;
                if (liveEnemies >= 4 || dropsLeft <= 0) {
                    actorMode[id] = 6;
                } else {
                    pickDropPoint(id);
                }
            }
        } else if (dropsLeft < 0) {
            // A helicopter that has finished leaves: past four tiles beyond either map edge it is
            // freed, and dropPointBase moves 8 ints on for the next one.
            if ((posX[id]) > ((mapWidth + 4) << 12) || posX[id] < -(1 << 12) * 4) {
                freeEntity(id);
                dropPointBase += 8;
            }
        } else if (liveEnemies < 4 && dropsLeft > 0) {
            pickDropPoint(id);
            actorMode[id] = 10;
        } else {
            // With no room to drop, it heads five tiles past the edge on its own side; running out
            // of drops also sets dropsLeft to -1 so the exit branch above frees it.
            if ((flags[id] & 1) != 0) {
                dirTimer[id] = (short) (mapWidth + 5);
            } else {
                dirTimer[id] = -5;
            }
            if (dropsLeft == 0) {
                dropsLeft--;
            }
        }
    }

    /**
     * Costs are four times higher in human form: 256 becomes 1024. At zero with isHulk set, a held
     * actor explodes and the player reverts (state 4, which then dies with no energy); in human
     * form the player dies at once.
     */
    private static void spendEnergy(int debit) {
        if (!isHulk) {
            debit <<= 2;
        }
        energy -= debit;
        if (energy < 0) {
            energy = 0;
            if (isHulk) {
                if (heldActor != -1) {
                    spawnExplosion(posX[heldActor], posY[heldActor], 20, 20, 4, false, true);
                    freeEntity((byte) heldActor);
                    heldActor = -1;
                }
                if (state != 4) {
                    changeState(4, 4);
                    playerVelX = 0;
                    playerVelY = 0;
                }
            } else {
                changeState(2, 4);
                playerVelX = 0;
                playerVelY = 0;
                playerHeight = 0;
            }
        }
    }

    /**
     * Box test in pixels: |dx| under rangeX + half-width and |dy| under rangeY. On contact the
     * player's last step is undone, so it must run after updatePlayer has moved the player this
     * frame.
     */
    private static boolean blockPlayer(byte id, int rangeX, int rangeY) {
        int range = rangeX + playerHalfWidth;
        int distX = playerX - posX[id] >> 8;
        if (distX < range && distX > -range) {
            int distY = playerY - posY[id] >> 8;
            if (distY < rangeY && distY > -rangeY) {
                undoPlayerStep();
                return true;
            }
        }
        return false;
    }

    /**
     * The hidden cooldown of 45 starts, objects under the actor are hit, and its height is added
     * into posY so the effects appear where it is drawn.
     */
    private static void startExplosion(byte id) {
        cooldown[id] = 45;
        flags[id] &= -3;
        checkEntityCollisions(id);
        posY[id] += offsetY[id];
        spawnParticles(posX[id], posY[id], 4, 0, 512, 12);
        spawnExplosion(posX[id], posY[id], 20, 20, 4, true, true);
        offsetY[id] = 0;
    }

    /**
     * Height of a lifted actor for lift steps 0 to 3; the last one stays while it is carried.
     */
    private static final short[] liftHeights = {
            0, -2560, -4864, -7168
    };
    /**
     * Climb-off frames for frameCounter 0 to 7; each frame above 40 lifts the player 1536, so the
     * six such frames add 9216 (2.25 tiles).
     */
    private static final short[] climbOffFrames = {40, 40, 41, 42, 42, 42, 43, 42};

    /**
     * Base walking frames: rows are human, isHulk, and isHulk carrying; columns are playerDir >> 1
     * (up, right, down, left).
     */
    private static final short[][] walkFrames = {
            {0, 2, 6, 2},
            {3, 5, 9, 5},
            {44, 46, 50, 46},
    };
    private static int leftSoftkeyId;
    private static boolean playerMirrored;
    private static int throwBonus;

    private static int effectCooldown;

    private static byte[] particleFrame = new byte[16];

    /**
     * Tile test for thrown actors. It returns false outside the room, so actors there never
     * collide. Type 7 is 64 px wide (±32). It also sets edgeFlag from flag 0x80 of the upper
     * layer, with the lower layer included except on levels 0 and 4.
     */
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

        // Only the leading side is tested while moving horizontally.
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

        if (currentLevel != 0 && currentLevel != 4) {
            flagsB |= flagsA;
        }

        edgeFlag = (flagsB & 128) != 0;

        // Bits 1 and 16 always block; bit 2 blocks too except on levels 3 and 8.
        if (currentLevel != 3 && currentLevel != 8) {
            return (flagsA & 0x13) != 0;
        } else {
            return (flagsA & 0x11) != 0;
        }
    }

    /**
     * Applies a hit from the actor's tile to every live object whose rectangle contains it, by
     * kind: gas tanks (1), barrel targets (4) and cracked walls (5).
     */
    private static void checkEntityCollisions(byte sprite) {
        int tx = posX[sprite] >> 12;
        int ty = posY[sprite] >> 12;

        for (int idx = 0; idx < objectCounts[currentLevel][subLevel]; ++idx) {
            if (!alive[idx]) {
                continue;
            }

            int base = entryBase + idx * 12;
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
                    // Barrels, type-77 objects and soldiers break a gas tank at once; other
                    // callers count toward the three hits.
                    hitGasTank(base, idx,
                            spriteType[sprite] == 5 || spriteType[sprite] == 77
                                    || spriteType[sprite] == 72);
                    break;
                case 4:
                    if (spriteType[sprite] == 5) {
                        alive[idx] = false;
                        // On sublevel 2 a barrel shows object 4198 through the camera and queues
                        // event 43. Elsewhere each barrel hit raises phase: the sixth shows object
                        // 4210, earlier ones load the next section (778 + 12 * (3 + argument)) and
                        // raise the fence.
                        if (subLevel == 2) {
                            showTarget = 4198;
                            centerCamera(0, 0, showTarget);
                            changeState(STATE_STAND, playerDir);

                            spawnExplosion(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false,
                                    false);

                            smashTimer = 10;
                            smashedEntry = base;
                            eventAfterShow = 43;
                        } else {
                            spawnExplosion(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false,
                                    false);

                            smashTimer = 2;
                            smashedEntry = base;
                            phase++;

                            if (phase == 6) {
                                showTarget = 4210;
                                centerCamera(0, 0, showTarget);
                                changeState(STATE_STAND, playerDir);
                            } else {
                                loadSection(778 + 12 * (3 + levelData[base + 11]));

                                raiseFence(4455);
                                renderObject(4222, true);
                            }
                        }
                    }
                    break;
                case 5:
                    hitCrackedWall(base, idx, spriteType[sprite] == 5, angle[sprite]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws every visible entity in y order with a layout per type; positions become screen pixels
     * via >> 8 minus the camera.
     */
    private static void drawEntities() {
        // Copy in the player position.
        posX[0] = playerX;
        posY[0] = playerY;

        // Three passes are enough because the list is nearly sorted from the previous frame; a new
        // or fast-moving entity may be a frame late reaching its place.
        sortSpritesByY(3);

        for (byte sprite = activeHead; sprite != -1; sprite = nextIdx[sprite]) {
            if ((flags[sprite] & 2) == 0) {
                continue;
            }

            int sx = (posX[sprite] >> 8) - cameraX;
            int sy = (posY[sprite] >> 8) - cameraY;

            // A carried actor bobs 1 px on odd frameCounter values unless the player is standing.
            if (sprite == heldActor && state != STATE_STAND) {
                sy -= frameCounter & 1;
            }

            switch (spriteType[sprite]) {
                case -10:
                    drawSprite(1812, sx + velX[sprite], sy + velY[sprite], animFrame[sprite], 17, false, -1);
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
                    // Off the ground a type-5 actor gets a shadow (frame 30 of sheet 6, not drawn
                    // when carried) and its image is raised by its height; resting, it draws base
                    // frame 3 (4 after level 0) under the current frame.
                    if (offsetY[sprite] != 0) {
                        if (sprite != heldActor) {
                            drawSprite(0, sx, sy, 30, 6, false, sprite);
                        }
                        drawSprite(414, sx, sy + (offsetY[sprite] >> 8), animFrame[sprite], 16, false, sprite);
                    } else {
                        int frame = 3;
                        if (currentLevel != 0) {
                            ++frame;
                        }
                        drawSprite(414, sx, sy, frame, 16, false, -1);
                        drawSprite(414, sx, sy, animFrame[sprite], 16, false, -1);
                    }
                }
                break;
                case 6: {
                    byte frame = animFrame[sprite];
                    // Domes: a base (14 on level 0, else 15), a closed lid or the open frames
                    // drawn mirrored in pairs, a flash while aiming when cooldown bit 2 is set,
                    // and once open, a barrel frame from angle >> 5 with 9..15 drawn mirrored as
                    // 20 - arc.
                    drawSprite(1386, sx, sy, currentLevel == 0 ? 14 : 15, 13, false, -1);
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

                    // playerHeight is negative in the air, so >> 8 raises the image in pixels
                    // above its shadow.
                    int ay = sy + (playerHeight >> 8);

                    if (isHulk) {
                        drawSprite(852, sx, ay - 2, playerFrame, 10, playerMirrored, sprite);
                    } else {
                        drawSprite(1590, sx, ay, playerFrame, 4, playerMirrored, sprite);
                    }
                }
                break;
                case 1:
                case 2:
                case 3:
                case 4:
                    drawSprite(468, sx, sy, velY[sprite], 9, false, -1);
                    // The item bobs by sine((velX & 15) << 5) >> 8: one cycle every 16 frames,
                    // about ±3 px.
                    drawSprite(468, sx, sy - 5 - (sine((velX[sprite] & 0xf) << 5) >> 8),
                            animFrame[sprite], 9, false, -1);
                    break;
                case 7:
                    if (sprite == heldActor) {
                        drawSprite(1512, sx, sy, 3, 14, false, sprite);
                    } else {
                        drawSprite(1512, sx, sy + 12, 3, 14, false, sprite);
                    }
                    drawSprite(1512, sx, sy + (offsetY[sprite] >> 8), animFrame[sprite], 14, false, sprite != heldActor ? sprite : -1);
                    break;
                case 71:
                    drawSprite(1482, sx, sy, 4, 26, false, sprite);
                    drawSprite(1482, sx, sy + (offsetY[sprite] >> 8), ageCounter[sprite] & 3, 26, false, sprite);
                    break;
                case 8:
                    drawSprite(444, sx, sy, animFrame[sprite], 16, false, sprite);
                    break;
                case 72: {
                    if (sprite != heldActor && actorMode[sprite] != 21) {
                        drawSprite(0, sx, sy, 30, 6, false, sprite);
                    }

                    int ay = sy + (offsetY[sprite] >> 8);
                    drawSprite(0, sx, ay, animFrame[sprite], 6, (flags[sprite] & 1) != 0, sprite);
                    // Soldiers on frames 16..24 add the next frame on odd ages as a flash; flags
                    // bit 8 adds the second sheet, with frames 16..25 halved.
                    if (animFrame[sprite] >= 16 && animFrame[sprite] <= 24 && (ageCounter[sprite] & 1) != 0) {
                        drawSprite(0, sx, ay, animFrame[sprite] + 1, 6, (flags[sprite] & 1) != 0, sprite);
                    }

                    if ((flags[sprite] & 8) != 0) {
                        if (animFrame[sprite] < 16) {
                            drawSprite(192, sx, ay, animFrame[sprite], 12, (flags[sprite] & 1) != 0, sprite);
                        } else if (animFrame[sprite] < 26) {
                            drawSprite(192, sx, ay, 16 + ((animFrame[sprite] - 16) >> 1), 12, (flags[sprite] & 1) != 0, sprite);
                        }
                    }
                }
                break;
                case 78: {
                    int tileX = posX[sprite] >> 12;
                    int tileY = posY[sprite] >> 12;
                    // Bosses cast a shadow only over tiles without flag 0x80, and hover by ±1 px
                    // with age.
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

                    // Tanks animate their tracks in mode 10 from ageCounter; in the air they get a
                    // shadow and are drawn raised without tile occlusion. Turret frames 9..15 are
                    // drawn mirrored as 16 - frame.
                    if (actorMode[sprite] == 10) {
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
                    // Four pieces 10 px apart scroll through a 48-px cycle, each using frame yOff
                    // / 7; once dirTimer is 0 the drawing stops at the wrap.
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

    /**
     * Advances the player's state once per frame and picks playerFrame. step is frameCounter / 2,
     * so most animations run at half frame rate; some states finish by calling changeState.
     */
    private static void updateState() {
        playerMirrored = playerDir == 2;
        ++frameCounter;
        int step = frameCounter >> 1;

        switch (state) {
            case 1: {
                int col = levelData[showTarget + 0];
                int row;
                if (step < 10) {
                    playerFrame = 14 + (step & 1);

                    // Argument-0 objects change the tile two rows above to 117 at step 5 and show
                    // it, once only, because centerCamera sets cameraPhase to 3.
                    if (levelData[showTarget + 11] == 0 && step >= 5) {
                        if (cameraPhase == 0) {
                            row = levelData[showTarget + 1] - 2;
                            tileMap[row * mapWidth + col] = 117;
                            removeTilesIn(col, row, 1, 1);
                            drawTiles(-1, -1, col, row, 1, 1);
                            centerCamera(0, 0, showTarget);
                        }
                    }
                } else {
                    changeState(STATE_STAND, 0);
                    if (levelData[showTarget + 11] > 0) {
                        // Switch objects must be used in order: the expected nextSwitch marks the
                        // tile three rows up (upper layer) as 55, and the fourth correct switch
                        // shows object 4234. A wrong one resets all switches, plays event 48 and
                        // reloads section 802.
                        if (levelData[showTarget + 11] == 5) {
                            startEvent(51);
                            levelDone = true;
                        } else if (nextSwitch == levelData[showTarget + 11]) {
                            row = levelData[showTarget + 1] - 3;
                            tileMap[row * mapWidth + layerOffset + col] = 55;
                            drawTiles(-1, -1, col, row, 1, 1);
                            ++nextSwitch;
                            if (nextSwitch == 5) {
                                showTarget = 4234;
                                centerCamera(0, 0, showTarget);
                                changeState(STATE_STAND, playerDir);
                            }
                        } else {
                            resetSwitches();
                            startEvent(48);
                            loadSection(802);
                        }
                    }
                }
            }
            break;
            case 2: {
                // The death pose holds frame 10 from step 2; after step 15 (about 32 frames) it
                // opens the results in challenge mode or the level end.
                if (step > 2) {
                    if (step > 15) {
                        if (challengeMode) {
                            showResults(184);
                        } else {
                            endLevel();
                        }
                    }
                    step = 2;
                }
                playerFrame = step + 8;

            }
            break;
            case STATE_ARENA_TRANSFORM: {
                // The arena transform plays 24 frames from levelData[4246 + n] + 61, with the
                // comic effect when frame 72 appears (at most every 20 frames through
                // effectCooldown) and a second one at frame 8.
                if (frameCounter < 24) {
                    playerFrame = levelData[4246 + frameCounter] + 61;

                    if (effectCooldown == 0 && playerFrame == 72) {
                        spawnComicWord(playerX, playerY, 0);
                        effectCooldown = 20;
                        HulkGame.playSound(0);
                    } else if (frameCounter == 8) {
                        spawnComicWord(playerX, playerY - 10752, 6);
                        HulkGame.playSound(6);
                    }
                } else {
                    // The wider body applies only now; a soft-key prompt using string 3 then shows
                    // for 100 frames.
                    playerHalfWidth = 12;
                    changeState(STATE_STAND, 4);
                    softkeyTimer = 100;
                    leftSoftkeyId = 3;
                }
            }
            break;
            case 4:
                if (frameCounter < 10) {
                    playerFrame = levelData[frameCounter + 4292] + 61;
                } else {
                    // Reverting ends without isHulk and with the narrow body; with no energy left
                    // it goes straight to death.
                    isHulk = false;
                    playerHalfWidth = 7;
                    if (energy <= 0) {
                        changeState(2, 4);
                    } else {
                        changeState(STATE_STAND, 4);
                        softkeyTimer = 100;
                        leftSoftkeyId = 2;
                    }
                }
                break;
            case STATE_STAND:
                if (isHulk) {
                    if (heldActor != -1) {
                        if (playerDir == 0) {
                            playerFrame = 29;
                        } else if (playerDir == 4) {
                            playerFrame = 37;
                        } else {
                            playerFrame = 33;
                        }
                    } else {
                        if (playerDir == 4) {
                            playerFrame = 2;
                        } else if (playerDir == 0) {
                            playerFrame = 0;
                        } else {
                            playerFrame = 1;
                        }
                    }
                } else {
                    if (playerDir == 4) {
                        playerFrame = 13;
                    } else if (playerDir == 0) {
                        playerFrame = 11;
                    } else {
                        playerFrame = 12;
                    }
                }
                break;
            case 13:
                // The corner slide lasts only while up or down is held, then falls through to use
                // the walking frames.
                if (!isKeyHeld(192)) {
                    changeState(STATE_STAND, playerDir);
                    break;
                }

            case 7:
                // An 8-frame walk cycle. Vertical directions halve it to 4 frames and mirror the
                // second half, so facing up at frameCounter 5 gives 5 >> 1 = 2, shown mirrored as
                // base frame 0.
                frameCounter &= 7;
                playerFrame = frameCounter;
                if ((playerDir & 2) == 0) {
                    playerFrame >>= 1;
                    if (playerFrame > 1) {
                        playerMirrored = true;
                        playerFrame &= 1;
                    }
                } else {
                    playerFrame &= 3;
                }

                if (isHulk) {
                    if (heldActor != -1) {
                        playerFrame += walkFrames[2][playerDir >> 1];
                    } else {
                        playerFrame += walkFrames[1][playerDir >> 1];
                    }
                } else {
                    playerFrame += walkFrames[0][playerDir >> 1];
                }
                break;
            case 8: {
                int half = step >> 1;
                if (playerDir == 4) {
                    if (half > 3) {
                        half = 3;
                    }
                    playerFrame = half + 16;
                } else {
                    if (half > 4) {
                        half = 4;
                    }
                    playerFrame = half + 11;

                    // While jumping sideways, airborne follows the current tile's level bit, so
                    // the shadow shows only over the upper level.
                    airborne = (tileFlags[tileMap[(playerY >> 12) * mapWidth + (playerX >> 12)] & 255] & 2) != 0;
                }
            }
            break;
            case 9:
                // Climbing frames follow position: (playerY >> 10) & 3 changes every quarter tile,
                // mirrored for the second pair.
                playerFrame = (playerY >> 10) & 3;
                playerMirrored = playerFrame > 1;
                playerFrame &= 1;
                playerFrame += 38;
                break;
            case 10: {
                if (step == 2) {
                    changeState(STATE_STAND, playerDir);
                    break;
                }

                // The punch lands only on frameCounter 2, on each reach entry within its range
                // plus 12 px whose four-way angle code equals playerDir.
                if (frameCounter == 2 && reachCount > 0) {
                    for (int k = 0; k < reachCount; ++k) {
                        byte id = reachIds[k];
                        short ang = computeAngle(posX[id], posY[id], playerX, playerY);
                        if (lastDistance < reachRanges[k] + (12 << 8)
                                && ((((ang + 320) & 511) >> 6) & 6) == playerDir) {
                            punchActor(id);
                        }
                    }
                }

                if (playerDir == 0) {
                    playerFrame = step + 20;
                } else if (playerDir == 4) {
                    playerFrame = step + 24;
                } else {
                    playerFrame = step + 22;
                }
            }
            break;
            case 11: {
                if (frameCounter >= climbOffFrames.length) {
                    changeState(STATE_STAND, 0);
                    playerFrame = 0;
                    climbing = false;
                    onUpperLevel = true;
                } else {
                    playerFrame = climbOffFrames[frameCounter];
                    if (playerFrame > 40) {
                        playerY -= 1536;
                    }
                }
            }
            break;
            case 12:
                // Lifting takes four steps: the height follows liftHeights, and from step 2 the
                // actor moves to the player, first half a tile toward the facing side. After step
                // 3 the player stands holding it at full height.
                if (step > 3) {
                    changeState(STATE_STAND, playerDir);
                    posX[heldActor] = playerX;
                    posY[heldActor] = playerY + 1;
                    offsetY[heldActor] = liftHeights[3];
                } else {
                    if (playerDir == 0) {
                        playerFrame = step + 26;
                    } else if (playerDir == 4) {
                        playerFrame = step + 34;
                    } else {
                        playerFrame = step + 30;
                    }

                    offsetY[heldActor] = liftHeights[step];
                    if (step > 1) {
                        posX[heldActor] = playerX;
                        posY[heldActor] = playerY;
                        step -= 2;
                        if (step == 0) {
                            switch (playerDir) {
                                case 0:
                                    posY[heldActor] -= 2048;
                                    break;
                                case 2:
                                    posX[heldActor] += 2048;
                                    break;
                                case 4:
                                    posY[heldActor] += 2048;
                                    break;
                                case 6:
                                    posX[heldActor] -= 2048;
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
                // The throw launches at step 1; heldActor becomes -1 at once, so it happens a
                // single time. A thrown soldier gets altValue 1 (it hits objects) and the combo
                // bonus restarts at 50.
                if (step == 1 && heldActor != -1) {
                    setActorMotion(heldActor, (short) 2048, (short) -448, playerDir);
                    if (spriteType[heldActor] == 72) {
                        altValue[heldActor] = 1;
                        throwBonus = 50;
                    }
                    heldActor = -1;
                }
                if (step >= 3) {
                    changeState(STATE_STAND, playerDir);
                } else {
                    if (playerDir == 0) {
                        playerFrame = step + 52;
                    } else if (playerDir == 4) {
                        playerFrame = step + 58;
                    } else {
                        playerFrame = step + 55;
                    }
                }
            }
            break;
            case 16: {
                if (frameCounter < 16) {
                    playerFrame = levelData[4246 + frameCounter] + 61;

                    if (frameCounter == 8) {
                        spawnComicWord(playerX, playerY - 10752, 6);
                        HulkGame.playSound(6);
                    }
                } else {
                    playerHalfWidth = 12;
                    changeState(STATE_STAND, 4);
                    softkeyTimer = 100;
                    leftSoftkeyId = 3;
                }
            }
            break;
            case 18: {
                playerHeight = 0;
                if (frameCounter > 5) {
                    int col = playerX >> 12;
                    int row = playerY >> 12;

                    if ((tileFlags[tileMap[row * mapWidth + col] & 255] & 0x10) == 0) {
                        changeState(STATE_STAND, 0);
                        climbing = false;
                        onUpperLevel = (tileFlags[tileMap[row * mapWidth + col] & 255] & 2) != 0;
                    } else {
                        changeState(9, 0);
                        airborne = false;
                    }
                } else {
                    playerY += 1536;
                    playerHeight = frameCounter * -1536;
                    playerFrame = 73 + (frameCounter >> 1);
                }
            }
            break;
            case 20: {
                tryGrab();

                // A successful grab sets state straight to 12 without changeState, so the lift
                // carries on with the current frameCounter.
                if (heldActor != -1) {
                    state = 12;
                } else if (step < 2) {
                    if (playerDir == 0) {
                        playerFrame = step + 26;
                    } else if (playerDir == 4) {
                        playerFrame = step + 34;
                    } else {
                        playerFrame = step + 30;
                    }
                } else {
                    changeState(STATE_STAND, playerDir);
                }
            }
            break;
            default:
                break;
        }
    }
    /**
     * Range of spawner records for the current section, and the next one to run.
     */
    private static int lastSpawner;
    private static int currentSpawner;
    private static int firstSpawner;

    // Runs the spawn scripts; each slot has a 5-int record starting at spawnerBase.
    private static void runSpawners() {
        // Handles spawnersPerFrame record slots per frame in turn. Command 4 wakes domes, 3 adds
        // two bots, 2 a tank, 5 a repeated falling object, 6 a helicopter, and anything else a
        // soldier (1 is the rocket variant). Only tanks may spawn beyond four live enemies.
        if (spawnersPerFrame <= 0) {
            return;
        }
        int lastSpawned = -1;
        for (int n = 0; n < spawnersPerFrame; n++) {
            if (spawnerScript[currentSpawner] >= 0) {
                int record = spawnerBase + currentSpawner * 5;
                int command = levelData[spawnerScript[currentSpawner]];
                // Commands 4 and 5 count as defeated enemies at once, because startSpawner counted
                // them into enemiesLeft.
                if (command == 4) {
                    active = true;
                    enemyDefeated();
                    advanceScript(currentSpawner);
                    lastSpawned = currentSpawner;
                } else if (command == 3) {
                    // Bot pairs add 2 themselves, since startSpawner skips command 3 when
                    // counting.
                    spawnBusterBot(0, 8);
                    spawnBusterBot(20, 8);
                    enemiesLeft = enemiesLeft + 2;
                    advanceScript(currentSpawner);
                } else if (liveEnemies < 4 || command == 2) {
                    lastSpawned = currentSpawner;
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
                    altValue[slot] = (short) currentSpawner;
                    if (command == 2) {
                        cooldown[slot] = 10;
                        animFrame[slot] = 0;
                        spriteType[slot] = 74;
                        actorMode[slot] = 10;
                        angle[slot] &= 2;
                        dirTimer[slot] = 4;
                        liveEnemies++;
                        // Negating the position parks the script until that enemy dies; updateTank
                        // or updateEnemy then resumes it at the following command.
                        spawnerScript[currentSpawner] = -spawnerScript[currentSpawner];
                    } else if (command == 5) {
                        spriteType[slot] = 77;
                        dirTimer[slot] = 5;
                        posX[slot] = playerX;
                        posY[slot] = playerY;
                        offsetY[slot] = -61440;
                        enemyDefeated();
                        advanceScript(currentSpawner);
                    } else if (command == 6) {
                        // The helicopter carries levelData[record + 4] soldiers; one of them was
                        // already counted by startSpawner, hence the -1.
                        dropsLeft = levelData[record + 4];
                        enemiesLeft = enemiesLeft + dropsLeft - 1;
                        advanceScript(currentSpawner);
                        spriteType[slot] = 76;
                        actorMode[slot] = 10;
                        // Helicopters start 5 tiles beyond the nearer map edge, and on the right
                        // side they face left (flags bit 1).
                        if (posX[slot] > mapWidth << 11) {
                            posX[slot] = (mapWidth + 5) << 12;
                            flags[slot] |= 1;
                        } else {
                            posX[slot] = -20480;
                        }

                        lastDir[slot] = -1;
                        pickDropPoint(slot);
                    } else {
                        liveEnemies++;
                        dirTimer[slot] = -1;
                        spriteType[slot] = 72;
                        actorMode[slot] = 14;
                        cooldown[slot] = 16;
                        spawnerScript[currentSpawner] = -spawnerScript[currentSpawner];
                        if (command == 1) {
                            flags[slot] |= 8;
                        }
                    }

                    if (command != 6) {
                        // Entrance style: most styles copy opening tiles over the 2x2 or 3x3 cells
                        // left of the spawn point (3x3 styles also move the enemy half a tile
                        // right); style 5 and 6 to 11 add a blast and debris.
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
                                spawnExplosion(effectX, posY[slot] - 3072, 16, 24, 4, false, false);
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
                                spawnExplosion(effectX, posY[slot] + 4096, 24, 16, 4, false, false);
                                spawnParticles(effectX, posY[slot], 10, (levelData[record + 2] & 7) << 6, 256, 12);
                                // renderObject reads only fields +4..+9, so stepping back 4 lets
                                // the 6-int records at 4309 pass as object entries.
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

            // The cursor wraps from lastSpawner back to firstSpawner.
            if (currentSpawner == lastSpawner) {
                currentSpawner = firstSpawner;
            } else {
                currentSpawner++;
            }
        }

        // The next frame resumes just after the last slot that spawned, so every slot gets turns.
        if (lastSpawned == lastSpawner) {
            currentSpawner = firstSpawner;
        } else if (lastSpawned != -1) {
            currentSpawner = lastSpawned + 1;
        }
    }

    /**
     * Moves to the following command, or -1 once the list's terminator is reached.
     */
    private static void advanceScript(int index) {
        spawnerScript[index]++;
        if (levelData[spawnerScript[index]] == -1) {
            spawnerScript[index] = -1;
        }
    }

    /**
     * Picks a random even offset (0, 2, 4 or 6) other than the last one, reading an (x, y) tile
     * pair at dropPointBase. The target stops 3 tiles short on the approach side.
     */
    private static void pickDropPoint(byte slot) {
        short choice;
        do {
            choice = (short) (nextRandom() & 6);
        } while (choice == lastDir[slot]);

        lastDir[slot] = choice;
        altValue[slot] = (short) levelData[dropPointBase + choice + 1];
        if ((flags[slot] & 1) != 0) {
            dirTimer[slot] = (short) (levelData[dropPointBase + choice] - 3);
        } else {
            dirTimer[slot] = (short) (levelData[dropPointBase + choice] + 3);
        }
    }

    private static long[] blinkTimes = new long[2];
    private static int tileCount;
    private static byte[][] tileEntries = new byte[50][4];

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

        byte[] animatedTiles = animatedTileIds[currentLevel][subLevel];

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

    /**
     * Refreshes the animated tiles near the view (16 tiles left or above up to the far edge) and
     * writes the new ids into tileMap and the back buffer. phase advances every 128 ms.
     */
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
                        // Id 68 alternates 68 and 69 every 128 ms; id 69 follows a 16-step
                        // sequence from levelData[5459] at 256 ms per step; id 117 swaps with 55
                        // every 16 frames.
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
                                tileMap[rowStart + col] = 117;
                            } else {
                                tileMap[rowStart + col] = 55;
                            }
                            drawTiles(-1, -1, col, row, 1, 1);
                    }
                }
            }
        }

        // Two timers wait 2000 to 6095 ms, then toggle 2 to 32 times at 50 to 113 ms intervals.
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

    /**
     * Drops entries inside the rectangle by shifting the rest down; n-- re-checks the entry that
     * moved into place n.
     */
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

    /**
     * Rounds the angle into one of 8 sectors, (angle + 32) >> 6, sets the mirror bit for sectors 1
     * to 3 and returns directionFrames' frame. Angle 100 gives sector 2: mirrored frame 2.
     */
    private static int getTurnStep(byte slot) {
        byte index;
        if ((index = (byte) ((angle[slot] + 32 & 511) >> 6)) > 0 && index < 4) {
            flags[slot] |= 1;
        } else {
            flags[slot] &= -2;
        }

        return directionFrames[index];
    }

    private static void updateTank(byte slot) {
        switch (actorMode[slot]) {
            case 10:
                // A tank with no hits left is thrown in a random direction, scores 350 and
                // explodes; mode 15 finishes it.
                if (dirTimer[slot] <= 0) {
                    offsetY[slot] = -3584;
                    score += 350;
                    setActorMotion(slot, (short) (nextRandom() & 511), (short) -448, -1);
                    spawnExplosion(posX[slot], posY[slot], 32, 32, 8, false, true);
                    spawnParticles(posX[slot], posY[slot], 8, 0, 512, 12);
                } else {
                    int range = (playerHalfWidth + 28) << 8;
                    if (approxDistanceBetween(posX[slot], posY[slot], playerX, playerY) < range) {
                        addInReach(slot, (short) range);
                    }

                    if (!blockPlayer(slot, 16, 16)) {
                        int target;
                        int step;
                        // A tank moves along one axis (facing 0 vertical, otherwise horizontal)
                        // toward a point 3 tiles from the player on that axis. The point is kept a
                        // tile inside the arena and the speed is capped at 384.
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
                            } else if (target < minBoundX + 4096) {
                                target = minBoundX + 4096;
                            }

                            step = (target - posX[slot]) >> 2;
                            if (step > 384) {
                                step = 384;
                            } else if (step < -384) {
                                step = -384;
                            }

                            posX[slot] += step;
                        }

                        // Moving at 256 or more toggles the track frame and shoves nearby actors.
                        if (step >= 256 || step <= -256) {
                            ageCounter[slot] = (byte) ((ageCounter[slot] + 1) & 1);
                            bumpActors(slot, 8192);
                        }
                    }

                    // Turn the turret one step (of 16) towards the player.
                    byte turn;
                    // The turret has 16 frames and turns one per frame the shorter way: from frame
                    // 1 toward target 3 the difference is 2, so it counts up.
                    if ((turn = (byte) (15 - ((computeAngle(posX[slot], posY[slot], playerX, playerY) - 16 & 511) >> 5) - animFrame[slot])) < -7 || turn > 0 && turn < 8) {
                        animFrame[slot]++;
                    } else if (turn != 0) {
                        animFrame[slot]--;
                    }

                    animFrame[slot] &= 15;
                    // A rocket fires every 60 frames, in the direction the turret frame points.
                    cooldown[slot]--;
                    if (cooldown[slot] <= 0) {
                        int direction = 16 - animFrame[slot] << 5 & 511;
                        cooldown[slot] = 60;
                        fireRocket(slot, direction);
                    }
                }

                return;
            case 15:
                posX[slot] += velX[slot];
                posY[slot] += velY[slot];
                offsetY[slot] += heightVel[slot];
                animFrame[slot] = (byte) ((animFrame[slot] + 1) & 15);
                heightVel[slot] = (short) (heightVel[slot] + 208);
                if (heightVel[slot] > 512) {
                    heightVel[slot] = 512;
                }

                // On landing: one enemy fewer, the parked spawner script resumes at its next
                // command, and the slot is freed.
                if (offsetY[slot] > 0) {
                    liveEnemies--;
                    enemyDefeated();
                    short scriptSlot = altValue[slot];
                    spawnerScript[scriptSlot] = -spawnerScript[scriptSlot] + 1;
                    if (levelData[spawnerScript[scriptSlot]] == -1) {
                        spawnerScript[scriptSlot] = -1;
                    }

                    spawnExplosion(posX[slot], posY[slot], 48, 48, 6, false, true);

                    freeEntity(slot);
                }
            default:
        }
    }

    /**
     * The rocket starts two travel steps ahead for tanks and one for other parents. Its frame is
     * one of 16 sectors, mirrored past 8.
     */
    private static void fireRocket(byte parent, int direction) {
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
        // Rockets launched over an upper-level tile get flags bit 4, so upper-level tiles do not
        // stop them.
        if ((tileFlags[tileMap[(posY[child] >> 12) * mapWidth + (posX[child] >> 12)] & 255] & 2) != 0) {
            flags[child] |= 4;
        }
    }
    private static int[][] dirOffsets;
    private static int level;
    private static int arenaLeft;
    private static int arenaTop;
    private static int arenaWidth;
    private static int arenaHeight;
    /**
     * Arena cells: bit 1 blocks movement (from tile flags), bit 2 is a spot reserved by
     * chooseDirection. It is null outside arenas.
     */
    private static byte[][] collisionMap;
    private static int colorIndex;
    private static int bgOffset;

    /**
     * Soldier behaviour per mode; a carried soldier only follows the player with frame 29.
     */
    private static void updateSoldier(byte idx) {
        if (idx == heldActor) {
            animFrame[idx] = 29;
            if (state != 12) {
                posX[idx] = playerX;
                posY[idx] = playerY + 1;
            }
        } else {
            switch (actorMode[idx]) {
                case 2:
                    byte age = ageCounter[idx];
                    ageCounter[idx]++;
                    // Dying takes 21 frames: frames 26 to 28, hidden on odd ages after 12, and
                    // then it counts as defeated. If it was the last enemy and colorIndex is set,
                    // it becomes a key pickup at (colorIndex, bgOffset).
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
                    liveEnemies--;
                    enemyDefeated();
                    if (enemiesLeft == 0 && colorIndex != 0) {
                        posX[idx] = (colorIndex << 12) + 2048;
                        posY[idx] = (bgOffset << 12) + 3840;
                        spriteType[idx] = 4;
                        animFrame[idx] = 3;
                        cooldown[idx] = 0;
                        velX[idx] = 0;
                        velY[idx] = (short) (animFrame[idx] + 3);
                        if (checkpoint == 0)
                            startEvent(11);
                    } else {
                        freeEntity(idx);
                    }
                    break;

                case 8:
                    heightVel[idx] += 384;
                    posX[idx] += velX[idx];
                    posY[idx] += velY[idx];
                    offsetY[idx] += heightVel[idx];
                    animFrame[idx] = 13;
                    // A dropped soldier picks a position on landing and starts moving.
                    if (offsetY[idx] > 0) {
                        chooseDirection(idx);
                        actorMode[idx] = 7;
                    }
                    break;

                case 14:
                    // An entering soldier walks 640 per frame for its cooldown (16 frames). Once
                    // inside the arena, updateEnemy closes the entrance and resumes the script,
                    // and the soldier picks a spot.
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
                    byte frame = directionFrames[angle[idx]];
                    if (angle[idx] == 2)
                        flags[idx] |= 1;
                    advanceAnim(idx, frame);
                    if (cooldown[idx] == 0) {
                        if (isInsideBounds(idx)) {
                            updateEnemy(altValue[idx]);
                            chooseDirection(idx);
                            actorMode[idx] = 7;
                        }
                    } else {
                        cooldown[idx]--;
                    }
                    break;

                case 7:
                case 23:
                    int distance = approxDistance(posX[idx], posY[idx]);
                    if (distance < 8192)
                        addInReach(idx, (short) 5632);
                    int targetX = altValue[idx] << 8;
                    int targetY = lastDir[idx] << 8;
                    int targetDistance = approxDistance(targetX, targetY);
                    // The target must stay 2.5 to 5 tiles (10240 to 20480) from the player, or a
                    // new spot is chosen; dirTimer -1 means none was found, so it shoots from
                    // here.
                    if (targetDistance > 20480 || targetDistance < 10240) {
                        chooseDirection(idx);
                        targetX = altValue[idx] << 8;
                        targetY = lastDir[idx] << 8;
                    }
                    if (dirTimer[idx] == -1) {
                        shootAtPlayer(idx);
                        break;
                    }
                    angle[idx] = computeAngle(posX[idx], posY[idx], targetX, targetY);
                    advanceAnim(idx, getTurnStep(idx));
                    if (lastDistance < 1280) {
                        ageCounter[idx] = 0;
                        actorMode[idx] = 10;
                        cooldown[idx] = 10;
                        break;
                    }
                    int speed;
                    // Mode 23 backs off at 384 (512 for rockets) until its cooldown ends or it is
                    // over 12800 away; normal moves are 640.
                    if (actorMode[idx] == 23) {
                        cooldown[idx]--;
                        if (cooldown[idx] == 0 || distance > 12800)
                            actorMode[idx] = 7;
                        if ((flags[idx] & 8) == 0)
                            speed = 384;
                        else
                            speed = 512;
                    } else {
                        speed = 640;
                    }
                    int newX = posX[idx] + (sine(angle[idx]) * speed >> 10);
                    if (newX < minBoundX)
                        newX = minBoundX;
                    else if (newX > maxBoundX)
                        newX = maxBoundX;
                    // Each axis is tested alone against blocking arena cells, so a soldier slides
                    // along walls instead of stopping.
                    int tileCol = (newX >> 12) - arenaLeft;
                    int tileRow = (posY[idx] >> 12) - arenaTop;
                    if ((collisionMap[tileRow][tileCol] & 1) == 0) {
                        posX[idx] = newX;
                    } else {
                        tileCol = (posX[idx] >> 12) - arenaLeft;
                    }
                    int newY = posY[idx] + (cosine(angle[idx]) * speed >> 10);
                    if (newY < minBoundY)
                        newY = minBoundY;
                    else if (newY > maxBoundY)
                        newY = maxBoundY;
                    int newRow = (newY >> 12) - arenaTop;
                    if ((collisionMap[newRow][tileCol] & 1) == 0)
                        posY[idx] = newY;
                    break;

                case 10:
                    shootAtPlayer(idx);
                    break;

                case 17:
                    // After landing in a hazard it flickers for its cooldown, with its height
                    // decaying to 0, then enters dying at age 21, so it counts at once.
                    if ((cooldown[idx] & 1) == 0)
                        animFrame[idx] = 31;
                    else
                        animFrame[idx] = 28;
                    offsetY[idx] += heightVel[idx];
                    if (offsetY[idx] > 0)
                        offsetY[idx] = 0;
                    else
                        heightVel[idx] += 192;
                    if (cooldown[idx] > 0) {
                        cooldown[idx]--;
                        break;
                    }
                    actorMode[idx] = 2;
                    ageCounter[idx] = 21;
                    break;

                case 15:
                    int frameStep = ageCounter[idx] >> 2;
                    if (frameStep > 2)
                        frameStep = 2;
                    animFrame[idx] = (byte) (26 + frameStep);
                    posX[idx] += velX[idx];
                    posY[idx] += velY[idx];
                    offsetY[idx] += heightVel[idx];
                    heightVel[idx] += 384;
                    if (altValue[idx] == 1)
                        checkEntityCollisions(idx);
                    // A thrown soldier hitting a tile: on levels 0 and 4 a hazard edge scores 100
                    // and traps it (mode 17); on level 3 it falls off the edge into mode 21 when
                    // high enough; elsewhere it bounces.
                    if (checkTileCollision(idx))
                        switch (currentLevel) {
                            case 0:
                            case 4:
                                if (edgeFlag) {
                                    score += 100;
                                    actorMode[idx] = 17;
                                    cooldown[idx] = 6;
                                    heightVel[idx] = 0;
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
                                    actorMode[idx] = 21;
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
                        addInReach(idx, (short) 4096);
                    // Each ground contact keeps a quarter of the rebound and two thirds of the
                    // speed; after dirTimer bounces (3) it scores 50, or 100 for rockets, and
                    // starts dying at age 12.
                    if (offsetY[idx] > 0) {
                        offsetY[idx] = 0;
                        if (actorMode[idx] != 17) {
                            heightVel[idx] = (short) (-heightVel[idx] >> 2);
                            velX[idx] -= velX[idx] / 3;
                            velY[idx] -= velY[idx] / 3;
                            dirTimer[idx]--;
                            if (dirTimer[idx] == 0) {
                                if ((flags[idx] & 8) != 0)
                                    score += 100;
                                else
                                    score += 50;
                                actorMode[idx] = 2;
                                ageCounter[idx] = 12;
                            }
                        }
                    }
                    ageCounter[idx]++;
                    break;

                case 21:
                    // Falling off: the speed decays by 128 per frame, gravity is capped at 2560,
                    // and it is freed 28 px below the view. Facing 0 tracks the highest row
                    // reached for tile occlusion in drawTileLayer.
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
                    offsetY[idx] += heightVel[idx];
                    heightVel[idx] += 384;
                    if (heightVel[idx] > 2560)
                        heightVel[idx] = 2560;
                    int screenY = posY[idx] + offsetY[idx] >> 8;
                    if (screenY - cameraY > 236) {
                        liveEnemies--;
                        enemyDefeated();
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

    /**
     * The last defeat closes the arena, drops its collision map, flashes message 36 outside
     * challenge mode and lowers any fence.
     */
    private static void enemyDefeated() {
        enemiesLeft--;
        if (enemiesLeft == 0) {
            arenaActive = false;
            collisionMap = null;
            if (!challengeMode) {
                flashMessageId = 36;
                flashTimer = 0;
            }
            if (fenceTiles != -1)
                lowerFence(fenceTiles);
        }
    }

    /**
     * Moves back to the tile edge it came from and reverses at half speed: velX 300 becomes -150.
     */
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

    /**
     * With no line of sight it repositions. Between 8192 and 22528 a rifle soldier drains 10 every
     * other frame (40 in human form); a rocket soldier fires every 45 frames. When closer than
     * 10240 it backs off for 20 frames, and when farther it moves on.
     */
    private static void shootAtPlayer(byte idx) {
        int j = lineOfSightDirection(posX[idx], posY[idx]);
        if (j != -1)
            angle[idx] = (short) j;
        animFrame[idx] = (byte) ((getTurnStep(idx) << 1) + 16);
        if (j == -1) {
            chooseDirection(idx);
            ageCounter[idx] = 0;
            if (dirTimer[idx] != -1)
                actorMode[idx] = 7;
        } else if (lastDistance < 22528 && lastDistance > 8192) {
            if ((flags[idx] & 8) == 0) {
                ageCounter[idx]++;
                if ((ageCounter[idx] & 1) == 0)
                    spendEnergy(10);
            } else {
                cooldown[idx]--;
                if (cooldown[idx] == 0) {
                    fireRocket(idx, angle[idx]);
                    cooldown[idx] = 45;
                }
            }
        } else {
            if (actorMode[idx] == 10) {
                if (lastDistance <= 10240) {
                    actorMode[idx] = 23;
                    cooldown[idx] = 20;
                    return;
                }
                actorMode[idx] = 7;
                ageCounter[idx] = 0;
                chooseDirection(idx);
            } else {
                ageCounter[idx] = 0;
            }
        }
    }

    // Walks from (x, y) towards the player; returns the angle, or -1 if a blocking tile is in the way
    private static int lineOfSightDirection(int x, int y) {
        // Steps about a tile (up to 4092) at a time toward the player over max(|dx|, |dy|) tiles;
        // tiles with 0x80 are ignored, and bits 1 or 16 block. At least one step is always taken.
        int blocked = 0;
        short dir = computeAngle(x, y, playerX, playerY);
        int dx = Math.abs(x - playerX) >> 12;
        int dy = Math.abs(y - playerY) >> 12;
        int steps;
        if (dx > dy)
            steps = dx;
        else
            steps = dy;
        int stepX = sine(dir) << 2;
        int stepY = cosine(dir) << 2;
        do {
            x += stepX;
            y += stepY;
            byte tileFlag = tileFlags[tileMap[(y >> 12) * mapWidth + (x >> 12)] & 0xff];
            if ((tileFlag & 0x80) == 0)
                blocked = (tileFlag & 0x11) != 0 ? 1 : 0;
            steps--;
        } while (blocked == 0 && steps > 0);
        if (blocked != 0)
            return -1;
        return dir;
    }

    /**
     * Octagonal estimate max + min / 4 of the distance to the player: 4096 by 4096 gives 5120.
     */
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

    private static int approxDistanceBetween(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        if (dx < 0)
            dx = -dx;
        int dy = y1 - y2;
        if (dy < 0)
            dy = -dy;
        if (dy > dx)
            return dy + (dx >> 2);
        else
            return dx + (dy >> 2);
    }

    /**
     * Frees the 3x3 cells reserved around the old spot, then tries the 8 dirOffsets points around
     * the player, starting near the soldier's bearing and turning a random way. It accepts the
     * first inside the arena on a clear cell, 2.5 to 5 tiles away with line of sight, and reserves
     * its 3x3 cells. If none fits, -1 is stored.
     */
    private static byte chooseDirection(byte idx) {
        int startDir = (computeAngle(posX[idx], posY[idx], playerX, playerY) + 288 & 0x1ff) >> 6;
        byte dir = (byte) startDir;
        if (dirTimer[idx] != -1) {
            // release the tiles reserved around the previous target
            int oldCol = (altValue[idx] >> 4) - arenaLeft;
            int oldRow = (lastDir[idx] >> 4) - arenaTop;
            for (int dy = -1; dy < 2; dy++) {
                int row = dy + oldRow;
                if (row < 0 || row >= arenaHeight)
                    continue;
                for (int dx = -1; dx < 2; dx++) {
                    int col = dx + oldCol;
                    if (col < 0 || col >= arenaWidth)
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
            if (targetX > minBoundX && targetX < maxBoundX) {
                int tileX = targetX >> 12;
                int targetY = dirOffsets[dir][1] + playerY;
                if (targetY > minBoundY && targetY < maxBoundY) {
                    int tileY = targetY >> 12;
                    int col = tileX - arenaLeft;
                    int row = tileY - arenaTop;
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
                                if (r >= 0 && r < arenaHeight) {
                                    for (int dx = -1; dx < 2; dx++) {
                                        int c = col + dx;
                                        if (c > 0 && c < arenaWidth)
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

    /**
     * The right and bottom edges are exclusive only for y.
     */
    private static boolean isInsideBounds(byte idx) {
        if (posX[idx] < minBoundX)
            return false;
        if (posX[idx] > maxBoundX)
            return false;
        if (posY[idx] < minBoundY)
            return false;
        return posY[idx] < maxBoundY;
    }

    /**
     * Returns a 0..511 angle: octant from the signs and the larger axis, the offset within it as
     * 256 times the smaller over the larger, then (octant * 256 + offset) / 4 + 128. To (+4096, 0)
     * gives 128; to (0, +4096) gives 256. lastDistance is set as a side effect.
     */
    public static short computeAngle(int fromX, int fromY, int toX, int toY) {
        int distX = toX - fromX;
        int distY = toY - fromY;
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
                if (toY > fromY) {
                    dir = 0;
                } else {
                    dir = 4;
                }
            } else if (toX > toY) {
                dir = 2;
            } else {
                dir = 6;
            }
        }
        if (distX > distY) {
            lastDistance = distX + (distY >> 2);
        } else {
            lastDistance = distY + (distX >> 2);
        }
        return (short) ((ang + (dir << 8) >> 2) + 128 & 0x1ff);
    }

    /**
     * Replaces the shared burst with count particles (16 at most) in directions base ± spread / 2.
     * The signed random keeps the modulo two-sided. Speeds are (100 to 355) / 128 of the sine
     * unit, and lives are 8 to 15 frames.
     */
    private static void spawnParticles(int x, int y, int count, int baseAngle, int spread, int frame) {
        if (particleActor == -1)
            particleActor = allocEntity();
        spriteType[particleActor] = 67;
        animFrame[particleActor] = (byte) frame;
        dirTimer[particleActor] = (byte) count;
        spread >>= 1;
        for (int n = 0; n < count; n++) {
            int dirAngle = (nextRandom() % spread + baseAngle) & 0x1ff;
            particleFrame[n] = (byte) ((nextRandom() & 0xff) % 12);
            int ds = ((sine(dirAngle) * ((nextRandom() & 0xff) + 100)) >> 7);
            particleX[n] = x + ds;
            particleVelX[n] = (short) ds;
            ds = ((cosine(dirAngle) * ((nextRandom() & 0xff) + 100)) >> 7);
            particleY[n] = y + ds;
            particleVelY[n] = (short) ds;
            particleLife[n] = (byte) ((nextRandom() & 7) + 8);
        }

    }

    /**
     * Moves live particles and cycles each frame within its group of 4; when all have died, the
     * owner is freed and particleActor is cleared.
     */
    private static void updateParticles(byte idx) {
        boolean flag = false;
        for (int j = 0; j < dirTimer[idx]; j++)
            if (particleLife[j] > 0) {
                flag = true;
                particleLife[j]--;
                particleX[j] = particleX[j] + particleVelX[j];
                particleY[j] = particleY[j] + particleVelY[j];
                if ((particleFrame[j] & 3) == 3)
                    particleFrame[j] &= 0xfc;
                else
                    particleFrame[j]++;
            }

        if (!flag) {
            particleActor = -1;
            freeEntity(idx);
        }
    }

    private static void drawParticles(byte idx) {
        byte baseFrame = animFrame[idx];
        for (int k = 0; k < dirTimer[idx]; k++)
            if (particleLife[k] > 0) {
                int x = particleX[k];
                int y = particleY[k];
                drawSprite(564, (x >> 8) - cameraX, (y >> 8) - cameraY, baseFrame + particleFrame[k], 11, false, -1);
            }

    }

    /**
     * Eight points 15360 (3.75 tiles) from the player at 64-unit angle steps, which sits inside
     * the 2.5 to 5 tile band chooseDirection accepts.
     */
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
        // Bubble passes over the linked list. Effects (negative types) are never moved ahead of a
        // sprite, so they sink to the end and draw on top. It stops after a pass without swaps or
        // after i passes.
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
   private static int textTopLine;
   private static final int[] rowIndexOffsets = new int[] { 0, 2, 6, 10, 14 };

   /**
    * Reacts to a punch by type; the comic word appears midway between player and target, a tile
    * up.
    */
   private static void punchActor(byte actor) {
      int deltaX = (posX[actor] - playerX) >> 1;
      int deltaY = (posY[actor] - playerY) >> 1;
      spawnComicWord(deltaX + playerX, deltaY + playerY - 4 * 1024, 0);
      switch(spriteType[actor]) {
      case 5:
         startExplosion(actor);
         break;
      case 7:
         HulkGame.playSound(0);
         dirTimer[actor]--;
         // A type-7 actor takes 4 hits: at 2 it shows damage with an explosion, and at 0 it is
         // removed.
         if(dirTimer[actor] == 2 && animFrame[actor] != 2) {
            spawnExplosion(posX[actor], posY[actor], 64, 20, 4, true, true);
            animFrame[actor] = 2;
            cooldown[actor] = 90;
         } else if(dirTimer[actor] <= 0) {
            removeActor(actor);
         }
         break;
      case 9:
         dirTimer[actor]--;
         if(dirTimer[actor] <= 0) {
            byte target;
            // On breaking, the switch picks an action by phase, with cases 0 → 1 → 3 falling
            // through. Phase 0 marks event 84, phases 0 and 1 queue event 86 + phase, and phases
            // 0, 1 and 3 pan to a linked actor that the camera then destroys. Phase 4 starts the
            // intruder countdown and the arena.
            switch(phase) {
            case 0:
               activeFlags[84] = true;
            case 1:
               eventAfterShow = 86 + phase;
            case 3:
               target = phase == 3 ? linkedActors[2] : linkedActors[phase];
               showTarget = -target;
               centerCamera((posX[target] >> 8) + 32, posY[target] >> 8, -1);
               cameraPhase = 3;
               cameraHold = 20;
               break;
            case 4:
               intruderTimer = 40;
               arenaActive = true;
               break;
            }
            spawnExplosion(posX[actor], posY[actor], 32, 40, 6, false, true);
            // In phases 2 and 3 the broken switch turns into a revert pickup (type 1) instead of
            // vanishing.
            if(phase == 2 || phase == 3) {
               spriteType[actor] = 1;
               animFrame[actor] = 0;
               velX[actor] = (short)nextRandom();
               velY[actor] = 4;
            } else {
               freeEntity(actor);
            }
            phase++;
         } else {
            HulkGame.playSound(0);
         }
         break;
      case 72:
         // A punched soldier is knocked back but not marked as thrown (altValue 0), so it does not
         // hit objects.
         setActorMotion(actor, (short)1280, (short)-768, playerDir);
         altValue[actor] = 0;
         HulkGame.playSound(7);
         break;
      case 74:
         if(dirTimer[actor] > 0) {
            dirTimer[actor]--;
         }
         HulkGame.playSound(0);
         break;
      case 78:
         dirTimer[actor]--;
         setActorMotion(actor, (short)1280, (short)-768, playerDir);
         spawnExplosion(posX[actor], posY[actor] + offsetY[actor] - 4 * 1024, 8, 8, 1, false, true);
         actorMode[actor] = 19;
         cooldown[actor] = 20;
         HulkGame.playSound(7);
         break;
      }
   }

   /**
    * The slot is freed first, but its position values remain for the particle call.
    */
   private static void removeActor(byte index) {
      spawnExplosion(posX[index], posY[index], 64, 20, 4, true, true);
      freeEntity(index);
      spawnParticles(posX[index], posY[index], 4, 0, 2 * 256, 12);
   }

   /**
    * trigger -1 treats speed as an angle and gives unit-scale velocity; otherwise speed goes along
    * the cardinal direction. A soldier still entering finishes its entrance first, then flies with
    * 3 bounces allowed.
    */
   private static void setActorMotion(int actor, short speed, short heightVel, int trigger) {
      if(trigger == -1) {
         short angle = (short)((speed + 256) & 511);
         velX[actor] = (short)sine(angle);
         velY[actor] = (short)cosine(angle);
      } else {
         velX[actor] = 0;
         velY[actor] = 0;
         if(trigger == 0) {
            velY[actor] = (short) -speed;
         } else if(trigger == 2) {
            velX[actor] = speed;
         } else if(trigger == 4) {
            velY[actor] = speed;
         } else {
            velX[actor] = (short) -speed;
         }
      }
      GameCanvas.heightVel[actor] = heightVel;
      if(spriteType[actor] == 72) {
         if(actorMode[actor] == 14) {
            updateEnemy(altValue[actor]);
         }
         ageCounter[actor] = 0;
         animFrame[actor] = 26;
         dirTimer[actor] = 3;
         lastDir[actor] = 0;
         if(trigger != -1) {
            angle[actor] = (short)trigger;
         }
         if(playerDir > 2) {
            flags[actor] |= 1;
         } else {
            flags[actor] &= ~1;
         }
      }
      actorMode[actor] = 15;
   }

   /**
    * Only with isHulk set can actors be in reach, and the list holds at most 8.
    */
   private static void addInReach(byte actor, short reach) {
      if(isHulk && reachCount < reachIds.length) {
         reachIds[reachCount] = actor;
         reachRanges[reachCount] = reach;
         reachCount++;
      }
   }

   /**
    * Applies a heavy actor's impact to everything within range; the return value is false in every
    * case.
    */
   private static boolean bumpActors(byte actor, int range) {
      for(byte other = activeHead; other != -1; other = nextIdx[other]) {
         if(other != actor && approxDistanceBetween(posX[other], posY[other], posX[actor], posY[actor]) < range) {
            switch(spriteType[other]) {
            case 5:
               if(cooldown[other] == 0) {
                  startExplosion(other);
                  if(spriteType[actor] == 74 && dirTimer[actor] > 0) {
                     dirTimer[actor] -= 2;
                  }
               }
               break;
            case 7:
               removeActor(other);
               break;
            case 72:
               if(actorMode[other] == 7 || actorMode[other] == 10) {
                  // Soldiers that are moving or shooting are knocked along the hitting actor's
                  // angle; when the hitter is a thrown soldier the bonus is added and tripled (50,
                  // 150, 450).
                  setActorMotion(other, (short) 256, (short)(3 * (-48) + 32), angle[actor]);
                  altValue[other] = 0;
                  HulkGame.playSound(0);
                  if(spriteType[actor] == 72) {
                     score += throwBonus;
                     throwBonus *= 3;
                  }
               }
               break;
            case 74:
               if(spriteType[actor] == 7) {
                  if(dirTimer[other] > 0) {
                     dirTimer[other] -= 2;
                  }
                  removeActor(actor);
               } else if(spriteType[actor] != 74) {
                  dirTimer[other]--;
                  if(spriteType[actor] == 72) {
                     altValue[actor] = 0;
                  } else {
                     velX[actor] = (short) ( -velX[actor] >> 1);
                     velY[actor] = (short) ( -velY[actor] >> 1);
                  }
               }
               break;
            }
         }
      }
      return false;
   }

   /**
    * The hit centre is the rectangle's middle. Walls break on the third hit, or at once when
    * forced or when argument 24.
    */
   private static void hitCrackedWall(int entityBase, int cellIndex, boolean force, short angle) {
      int px = (levelData[entityBase + 0] << 12) + (levelData[entityBase + 2] << (12 - 1));
      int py = (levelData[entityBase + 1] << 12) + (levelData[entityBase + 3] << (12 - 1));
      int velocity = angle << 6;
      objectHits++;
      if(objectHits < 3 && levelData[entityBase + 11] != 24 && !force) {
         HulkGame.playSound(3);
         spawnParticles(px, py, 6, velocity, 200, levelData[entityBase + 11]);
      } else {
         objectHits = 0;
         renderObject(entityBase, true);
         alive[cellIndex] = false;
         spawnParticles(px, py, 12, velocity, 240, levelData[entityBase + 11]);
         HulkGame.playSound(1);
      }
   }

   /**
    * The third hit breaks the tank: an explosion now, with the tile swap and debris 10 frames
    * later in renderFrame.
    */
   private static void hitGasTank(int entityBase, int cellIndex, boolean force) {
      int px = (levelData[entityBase + 0] << 12) + (levelData[entityBase + 2] << (12 - 1));
      int py = (levelData[entityBase + 1] << 12) + (levelData[entityBase + 3] << (12 - 1));
      objectHits++;
      if(objectHits < 3 && !force) {
         spawnParticles(px, py, 6, playerDir << 6, 200, levelData[entityBase + 11]);
         HulkGame.playSound(3);
      } else {
         objectHits = 0;
         spawnExplosion(levelData[entityBase + 0] << 12, levelData[entityBase + 1] << 12, 32, 32, 10, true, false);
         smashTimer = 10;
         smashedEntry = entityBase;
         alive[cellIndex] = false;
         debrisFrame = levelData[entityBase + 11];
      }
   }

   /**
    * Closes the soldier's entrance tiles for its style and resumes its spawner script at the next
    * command, or -1 at the list's end.
    */
   private static void updateEnemy(short index) {
      int base = index * 5 + spawnerBase;
      switch(levelData[base + 4]) {
      case 0:
         drawTiles(20, 30, levelData[base] - 1, levelData[base + 1], 2, 2);
         break;
      case 1:
         drawTiles(21, 78, levelData[base] - 1, levelData[base + 1], 2, 2);
         break;
      case 2:
         drawTiles(45, 80, levelData[base] - 1, levelData[base + 1], 3, 3);
         break;
      case 3:
         drawTiles(43, 78, levelData[base] - 1, levelData[base + 1], 2, 2);
         break;
      case 4:
         drawTiles(23, 105, levelData[base] - 1, levelData[base + 1], 2, 2);
         break;
      case 20:
         drawTiles(20, 10, levelData[base] - 1, levelData[base + 1], 2, 2);
         break;
      case 21:
         drawTiles(20, 0, levelData[base] - 1, levelData[base + 1], 3, 3);
         break;
      case 22:
         drawTiles(2, 20, levelData[base] - 1, levelData[base + 1], 2, 2);
         break;
      }
      spawnerScript[index] = -spawnerScript[index] + 1;
      if(levelData[spawnerScript[index]] == -1) {
         spawnerScript[index] = -1;
      }
   }

   /**
    * Action 512 moves the box on 3 lines; on the last page it closes, through endLevel.
    */
   private static void pageTextBox() {
      if(consumeKey(512)) {
         if(textTopLine + 3 >= HulkGame.textLines.size()) {
            if(!ended) {
               endLevel();
            }
         } else {
            textTopLine += 3;
         }
      }
   }

   private static boolean loadResources() {
      // Each byte is stored as a signed value
      InputStream charStream = Hulk.canvas.getClass().getResourceAsStream("/char.bin");
      try {
         levelData = new int[5475];

         // Bytes are stored signed: values above 127 are reduced by 256.
         for(int index = 0; index < levelData.length; index++) {
            int read = charStream.read();
            if(read > 127) {
               read -= 256;
            }
            levelData[index] = read;
         }
      } catch(Exception ex) { }
      try { charStream.close(); } catch(Exception ex) { }

      InputStream shortStream = Hulk.canvas.getClass().getResourceAsStream("/short.bin");
      try {
         lookupTable = new int[2607];
         // Big-endian 16-bit values, sign-extended from the high byte: 0xFF 0xFE gives -2.
         for(int index = 0; index < lookupTable.length; index++) {
            int read = shortStream.read(); // most upper bit == signedness
            int low = shortStream.read() & 255;
            if((read & 128) != 0) {
               lookupTable[index] = low | (0xFFFF0000 | read << 8);
            } else {
               lookupTable[index] = low | read << 8;
            }
         }
      } catch(Exception ex) { }
      try { shortStream.close(); } catch(Exception ex) { }
      return true;
   }

   /**
    * Mode 0 picks one of 6 random words; other modes choose the frame directly.
    */
   private static final void spawnComicWord(int x, int y, int mode) {
      byte actor = allocEntity();
      spriteType[actor] = -10;
      if(mode == 0) {
         animFrame[actor] = (byte)((nextRandom() & 127) % 6);
      } else {
         animFrame[actor] = (byte)mode;
      }
      posX[actor] = x;
      posY[actor] = y;
   }

   private static final void pushCarsOffPlayer() { // push type-7 actors down one tile at a time while the check holds
      byte next;
      for(byte actor = activeHead; actor != -1; actor = next) {
         next = nextIdx[actor];
         if(spriteType[actor] == 7) {
            while(blockPlayer(actor, 32, 12)) {
               posY[actor] += 4096;
            }
         }
      }
   }

   /**
    * A type-8 actor waits until the player is within 2 tiles, plays 10 frames from levelData[4302
    * + n % 7], then bursts.
    */
   private static void updateSpawn(byte actor) {
      if(actorMode[actor] == 6) {
         if(approxDistance(posX[actor], posY[actor]) < 2 * 4096) {
            actorMode[actor] = 10;
            cooldown[actor] = 0;
         }
      } else if(cooldown[actor] >= 10) {
         spawnParticles(posX[actor], posY[actor], 6, 0, 2 * 256, 12);
         spawnExplosion(posX[actor], posY[actor], 32, 32, 4, true, true);
         freeEntity(actor);
      } else {
         animFrame[actor] = (byte)levelData[4302 + cooldown[actor] % 7];
         cooldown[actor]++;
      }
   }

   /**
    * Reads (x, y) pairs up to -1, writes tile 68 and registers each tile so animateTiles flickers
    * it. It does nothing while a fence is already raised.
    */
   private static void raiseFence(int offset) {
      if(fenceTiles == -1) {
         fenceTiles = offset;
         while(levelData[offset] != -1) {
            int x = levelData[offset];
            offset++;
            int y = levelData[offset];
            offset++;
            tileMap[(y * mapWidth) + x] = 68;
            tileEntries[tileCount][0] = (byte)x;
            tileEntries[tileCount][1] = (byte)y;
            tileEntries[tileCount][2] = 0;
            tileEntries[tileCount][3] = 68;
            tileCount++;
         }
      }
   }

   /**
    * Writes tile 70 over each fence tile, redraws it and stops animating it.
    */
   private static void lowerFence(int offset) {
      while(levelData[offset] != -1) {
         int x = levelData[offset];
         offset++;
         int y = levelData[offset];
         offset++;
         tileMap[(y * mapWidth) + x] = 70;
         drawTiles(-1, -1, x, y, 1, 1);
         removeTilesIn(x, y, 1, 1);
      }
      fenceTiles = -1;
   }

   /**
    * A new boss starts hovering at -9216 with no waypoint (-1), 3 hits and a random bob phase, in
    * mode 22 so it picks a waypoint first.
    */
   private static void spawnBusterBot(int x, int y) {
      byte actor = allocEntity();
      spriteType[actor] = 78;
      posX[actor] = x << 12;
      posY[actor] = y << 12;
      offsetY[actor] = -9216;
      animFrame[actor] = 0;
      altValue[actor] = -1;
      ageCounter[actor] = (byte)nextRandom();
      actorMode[actor] = 22;
      angle[actor] = 0;
      dirTimer[actor] = 3;
   }

   /**
    * Energy is raised to at least half (22016) and saved as energy >> 9. The saved level number
    * goes 0; 1 to 4 for the level-1 sublevels; then level + 3.
    */
   static void saveCheckpoint() {
      HulkGame.savedCheckpoint = (byte)checkpoint;
      savedAsHulk = isHulk;
      flashMessageId = 37;
      flashTimer = 0;
      if(energy < 22016) {
         energy = 22016;
      }
      HulkGame.savedEnergy = (byte)(energy >> 9);
      if(currentLevel == 0) {
         HulkGame.savedLevel = 0;
      } else if(currentLevel == 1) {
         HulkGame.savedLevel = (byte)(1 + subLevel);
      } else {
         HulkGame.savedLevel = (byte)(currentLevel + 3);
      }
      HulkGame.saveGame();
   }

   /**
    * Marks the first count objects as already done for a checkpoint start. Kinds 6/10 and 7/11
    * fall through the tile writes into the tile copy, and kind 0 writes tile 117 two rows up. Only
    * the map changes here; initScroll draws it later.
    */
   private static void updateCells(int count) {
      for(int cell = 0; cell < count; cell++) {
         if(alive[cell]) {
            alive[cell] = false;
            int base = entryBase + cell * 12;
            switch(levelData[base + 10]) {
            case 6:
            case 10:
               int x = levelData[base + 0];
               int y = levelData[base + 1];
               tileMap[(y * mapWidth) + x + 1] = 105;
            case 7:
            case 11:
               x = levelData[base + 0];
               y = levelData[base + 1];
               tileMap[(y * mapWidth) + x] = 105;
            case 1:
            case 5:
            case 14:
               renderObject(base, false);
               break;
            case 0:
               x = levelData[base + 0];
               y = levelData[base + 1] - 2;
               tileMap[(y * mapWidth) + x] = 117;
               removeTilesIn(x, y, 1, 1);
               renderObject(base, false);
            }
         }
      }
   }

   /**
    * The time bonus is 250 per second under 120, or none if the player died: 90 seconds gives
    * 7500.
    */
   private static void showResults(int title) {
      lastPauseTime = currentTime;
      HulkGame.beginMenu((byte)4);
      HulkGame.addMenuItem(title, false);
      HulkGame.addMenuText(HulkGame.getString(17) + " " + score);
      if(HulkGame.frozenTime != 0) {
         int remaining = (int)(120L - HulkGame.frozenTime);
         if(remaining < 0 || energy == 0) {
            remaining = 0;
         }
         int bonusPoints = remaining * 250;
         HulkGame.addMenuText(HulkGame.getString(186) + " " + bonusPoints);
         score += bonusPoints;
         HulkGame.addMenuText(HulkGame.getString(187) + " " + score);
      }
      HulkGame.addMenuItem(22, true);
   }

   /**
    * Updates bit 1 of each arena cell from tile flags (1 | 16, plus 2 except on levels 3 and 8)
    * and keeps the bit-2 reservations.
    */
   private static void refreshCollisionMap() {
      if(collisionMap != null) {
         int mask = 1 | 16;
         if(currentLevel != 3 && currentLevel != 8) {
            mask |= 2;
         }
         for(int row = 0; row < arenaHeight; row++) {
            for(int col = 0; col < arenaWidth; col++) {
               if((tileFlags[tileMap[((row + arenaTop) * mapWidth) + col + arenaLeft] & 255] & mask) != 0) {
                  collisionMap[row][col] |= 1;
               } else {
                  collisionMap[row][col] &= 254;
               }
            }
         }
      }
   }

   /**
    * Copies a block's mirror bits for both layers (the second plane is bytesPerRow * mapHeight
    * bytes on), then its tile ids for both layers.
    */
   private static void copyRegion(int srcX, int srcY, int dstX, int dstY, int width, int height) {
      int planeSize = bytesPerRow * mapHeight;
      int srcRow = srcY * bytesPerRow;
      int dstRow = dstY * bytesPerRow;
      int row;
      for(row = 0; row < height; row++) {
         int sx = srcX;
         int dx = dstX;
         for(int bit = width; bit > 0; bit--) {
            int srcByte = (sx >> 3) + srcRow, dstByte = (dx >> 3) + dstRow;
            byte dstBit = bitMasks[dx & 7], srcBit = bitMasks[sx & 7];
            tileMask[dstByte] &= 255 ^ dstBit;
            if((tileMask[srcByte] & srcBit) != 0) {
               tileMask[dstByte] |= dstBit;
            }
            dstByte += planeSize;
            tileMask[dstByte] &= 255 ^ dstBit;
            if((tileMask[srcByte + planeSize] & srcBit) != 0) {
               tileMask[dstByte] |= dstBit;
            }
            sx++;
            dx++;
         }
         srcRow += bytesPerRow;
         dstRow += bytesPerRow;
      }
      int dstTile = dstY * mapWidth;
      int srcTile = srcY * mapWidth;
      for(row = 0; row < height; row++) {
         for(int col = 0; col < width; col++) {
            tileMap[dstTile + dstX + col] = tileMap[srcTile + srcX + col];
            tileMap[layerOffset + dstTile + dstX + col] = tileMap[layerOffset + srcTile + srcX + col];
         }
         srcTile += mapWidth;
         dstTile += mapWidth;
      }
   }

   /**
    * Four-step cycle; rows at offsets 0 and 14 use two frames and mirror the second half.
    */
   private static void advanceAnim(byte actor, int rowIndex) {
      ageCounter[actor] = (byte)((ageCounter[actor] + 1) & 3);
      int base = rowIndexOffsets[rowIndex];
      if(base == 0 || base == 14) {
         if(ageCounter[actor] > 1) {
            flags[actor] |= 1;
         }
         animFrame[actor] = (byte)(base + (ageCounter[actor] & 1));
      } else {
         animFrame[actor] = (byte)(base + ageCounter[actor]);
      }
   }
	private static int sleepTime = 0;
	private static boolean autoAdvance = false;
	private static boolean sectionCleared;
	private static int scriptPos;
	private static int sectionCount;
	static int cameraTargetX;
	static int cameraTargetY;
	static int cameraPosX;
	static int cameraPosY;
	private static int cameraHold;
	public static long showTime;
	private static int sectionParam;
	private static int currentEvent;

	public static void showGameOverMenu() {
		HulkGame.beginMenu((byte) 3);
		HulkGame.addMenuItem(184, false);
		HulkGame.addMenuItem(185, true);
		HulkGame.addMenuItem(27, true);
	}

	// Sets the camera target around (x, y), or around the object at index j when j >= 0
	private static void centerCamera(int x, int y, int j) {
		if (j >= 0) {
			cameraPhase = 3;
			x = (levelData[j + 8] << 4) + (levelData[j + 6] << 3);
			y = (levelData[j + 9] << 4) + (levelData[j + 7] << 3);
		}

		cameraTargetX = x - 88;
		if (cameraTargetX < minX) {
			cameraTargetX = minX;
		} else if (cameraTargetX > maxX - 176) {
			cameraTargetX = maxX - 176;
		}

		cameraTargetY = y - 102;
		if (cameraTargetY < minY) {
			cameraTargetY = minY;
		} else if (cameraTargetY > maxY - 208) {
			cameraTargetY = maxY - 208;
		}

		cameraTargetX <<= 8;
		cameraTargetY <<= 8;
		cameraPosX = cameraX << 8;
		cameraPosY = cameraY << 8;
	}

	static void updateCamera() {
		// cameraHold pauses the pan for that many frames.
		if (cameraHold > 0) {
			--cameraHold;
		} else {
			// ease towards the target, at most 4095 (fixed point) per step
			int dx = (cameraTargetX - cameraPosX) >> 2;
			if (dx > 4095) {
				cameraPosX += 4095;
			} else if (dx < -4095) {
				cameraPosX -= 4095;
			} else {
				cameraPosX += dx;
			}

			cameraX = cameraPosX >> 8;
			int dy = (cameraTargetY - cameraPosY) >> 2;
			if (dy > 4095) {
				cameraPosY += 4095;
			} else if (dy < -4095) {
				cameraPosY -= 4095;
			} else {
				cameraPosY += dy;
			}

			cameraY = cameraPosY >> 8;
			// Arrival is a step under 256, less than a pixel. In phase 3 showTarget -1 returns to
			// the player once no text is open; below -1 it destroys that actor; otherwise it
			// applies the object with effects by kind. Phase 2 waits 1.5 s, and phase 1 ends by
			// starting any queued event.
			if (dx < 256 && dx > -256 && dy < 256 && dy > -256) {
				byte actor;
				int frame;
				int size;
				if (cameraPhase == 3) {
					if (showTarget == -1) {
						cameraLocked = false;
						if (busy == 0) {
							centerCamera(playerX >> 8, playerY >> 8, -1);
							cameraPhase = 1;
						}
					} else if (showTarget < -1) {
						actor = (byte) (-showTarget);
						spawnExplosion(posX[actor], posY[actor], 56, 16, 4, false, false);
						freeEntity(actor);
						--cameraPhase;
						showTime = currentTime;
					} else {
						renderObject(showTarget, true);
						if (levelData[showTarget + 10] == 9) {
							actor = linkedActors[levelData[showTarget + 11]];
							dirTimer[actor] = 0;
							velY[actor] %= 10;
						} else if (levelData[showTarget + 10] == 11 || levelData[showTarget + 10] == 10 || levelData[showTarget + 10] == 14) {
							if (levelData[showTarget + 10] == 14) {
								frame = 20;
								size = 36;
								screenShake = 30;
							} else {
								frame = 8;
								size = 12;
								screenShake = 12;
							}

							spawnParticles((levelData[showTarget + 8] << 12) + (levelData[showTarget + 6] << 11), (levelData[showTarget + 9] << 12) + (levelData[showTarget + 7] << 11), 16, 0, 512, size);
							spawnExplosion(levelData[showTarget + 8] << 12, levelData[showTarget + 9] << 12, levelData[showTarget + 6] << 4, levelData[showTarget + 7] << 4, frame, levelData[showTarget + 10] != 14, false);
						} else if (levelData[showTarget + 10] == 18) {
							if (keyItems > 0) {
								frame = 71;
							} else {
								frame = 64;
							}

							if (isHulk) {
								++frame;
							}

							startEvent(frame);
						}

						--cameraPhase;
						showTime = currentTime;
					}
				} else if (cameraPhase == 2) {
					if (currentTime - showTime > 1500L) {
						centerCamera(playerX >> 8, playerY >> 8, -1);
						--cameraPhase;
					}
				} else {
					cameraPhase = 0;
					if (eventAfterShow != -1) {
						startEvent(eventAfterShow);
						eventAfterShow = -1;
					}
				}

			}
		}
	}

	/**
	 * Cycles the 256-entry table, so values are signed and the sequence repeats every 256 calls.
	 */
	public static int nextRandom() {
		seedIndex = seedIndex + 1 & 255;
		return randomTable[seedIndex];
	}

	private static void undoPlayerStep() {
		playerX -= playerVelX;
		playerY -= playerVelY;
		changeState(STATE_STAND, playerDir);
	}

	/**
	 * Spawns up to 8 puffs spaced by 2 frames of delay, with later puffs replaying fewer times.
	 * centered shifts the box by half its size (w << 7 is w / 2 px in fixed point). One call in
	 * four adds a comic word.
	 */
	private static void spawnExplosion(int x, int y, int w, int h, int n, boolean hitActors, boolean centered) {
		HulkGame.playSound(1);
		if (centered) {
			x -= w << 7;
			y -= h << 7;
		}

		int k;
		byte actor;
		for (k = 0; k < 8 && k < n; ++k) {
			actor = allocEntity();
			spriteType[actor] = -11;
			posX[actor] = x;
			posY[actor] = y;
			velX[actor] = (short) ((nextRandom() & 32767) % w);
			velY[actor] = (short) ((nextRandom() & 32767) % h);
			animFrame[actor] = (byte) (-(k << 1));
			dirTimer[actor] = (byte) ((n - k) / 8);
			altValue[actor] = (byte) w;
			lastDir[actor] = (byte) h;
			if (k == 0) {
				flags[actor] |= 2;
			}
		}

		if ((nextRandom() & 3) == 0) {
			spawnComicWord(x + (w << 7), y + (h << 7), 7);
		}

		// The damage area grows 12 px on each side: open domes are destroyed (200), the player
		// pays 2560, and soldiers not dying are thrown away from its centre.
		if (hitActors) {
			int areaX = x - 3072;
			int areaY = y - 3072;
			w += 24;
			h += 24;
			int sw = w << 8;
			int sh = h << 8;

			byte next;
			for (actor = activeHead; actor != -1; actor = next) {
				next = nextIdx[actor];
				if (actor != heldActor) {
					switch (spriteType[actor]) {
						case 6:
							if (animFrame[actor] == 3 && overlaps(areaX, areaY, sw, sh, 4096, actor)) {
								spawnParticles(posX[actor], posY[actor], 8, 0, 512, 36);
								freeEntity(actor);
								score += 200;
								domeCount--;
							}

							break;
						case 70:
							if (overlaps(areaX, areaY, sw, sh, playerHalfWidth << 8, actor)) {
								spendEnergy(2560);
							}
							break;
						case 72:
							if (actorMode[actor] != 2 && overlaps(areaX, areaY, sw, sh, 2048, actor)) {
								setActorMotion(actor, computeAngle(posX[actor], posY[actor], areaX + (sw >> 1), areaY + (sh >> 1)), (short) -448, -1);
								altValue[actor] = 0;
								if ((flags[actor] & 8) != 0) {
									score += 200;
								} else {
									score += 100;
								}
							}
					}
				}
			}

		}
	}

	/**
	 * Horizontal margin n on each side; vertically from 2 px above to h + 2n below.
	 */
	private static boolean overlaps(int x, int y, int w, int h, int n, byte actor) {
		int dx = posX[actor] - x;
		if (dx > -n && dx < w + n) {
			int dy = posY[actor] - y;
			if (dy >= -512 && dy < h + (n << 1)) {
				return true;
			}
		}

		return false;
	}

	// Runs the first script entry at or after event j; returns true when nothing was started
	private static boolean startEvent(int j) {
		// Each event runs once, except 80. If j has no script record, the next event numbers are
		// tried up to 90. Returns false only when a script record was started.
		if (!activeFlags[j]) {
			currentEvent = j;
			if (j != 80) {
				activeFlags[j] = true;
			}

			do {
				scriptPos = findEntryIndex(j);
				++j;
			} while (scriptPos == -1 && j < 91);

			if (autoAdvance) {
				sleepTime = j;
			}

			if (scriptPos != -1) {
				runScriptEntry();
				return false;
			}

			return true;
		}

		return true;
	}

	/**
	 * Entry code: low 4 bits select the box style, bit 32 adds a camera pan to tile (x, y). If a
	 * different style is open, it slides out first and drawOverlay calls back here. A code of 0
	 * ends the chain; after event 90 the main menu opens. Code 0x21 gives busy 65 and advances 4
	 * ints.
	 */
	private static void runScriptEntry() {
		int code = lookupTable[2168 + scriptPos];
		changeState(STATE_STAND, playerDir);
		if (code == -1) {
			code = 0;
		}

		boolean wait = (code & 32) != 0;
		int j = code & 15;
		if (busy != 0 && busy != j) {
			busy = busy & 15 | 128;
		} else if (j != 0) {
			if (busy != j) {
				busy = j | 64;
			}

			HulkGame.wrapText(HulkGame.getString(lookupTable[2168 + scriptPos + 1]), 98, HulkGame.smallBoldFont);
			textTopLine = 0;
			if (wait) {
				if (!autoAdvance) {
					showTarget = -1;
					cameraPhase = 3;
					cameraLocked = true;
					centerCamera(lookupTable[2168 + scriptPos + 2] << 4, lookupTable[2168 + scriptPos + 3] << 4, -1);
				}

				j ^= 32;
				scriptPos += 4;
			} else {
				scriptPos += 2;
			}
		} else if (autoAdvance) {
			startEvent(sleepTime);
		} else if (currentEvent == 90) {
			HulkGame.showMainMenu(0);
		}

	}

	private static void drawOverlay() {
		int j;
		// Portrait frame busy & 3 slides in with sine(boxSlide).
		if ((busy & 7) != 0) {
			j = busy & 3;
			int n = lookupTable[1326 + j * 6 + 2];
			if ((busy & 192) != 0) {
				n = n * sine(boxSlide) >> 10;
			}

			drawSprite(1326, n, 164, j, 8, false, -1);
		}

		resetClip();
		gfx.setColor(0);
		gfx.drawRect(4, 17, 5, 173);
		gfx.setColor(16777215);
		gfx.drawRect(3, 16, 5, 173);
		if (displayedEnergy > 0) {
			// The HUD value closes a quarter of the gap to energy each frame; the bar is red below
			// 57 px, yellow below 114 and green up to 172.
			displayedEnergy -= displayedEnergy - energy >> 2;
			j = displayedEnergy >> 8;
			if (j < 57) {
				gfx.setColor(16711680);
			} else if (j < 114) {
				gfx.setColor(16776960);
			} else {
				gfx.setColor(65280);
			}

			gfx.fillRect(4, 17 + (172 - j), 4, j);
		}

		if (busy != 0) {
			// The box is sized to the widest of up to three visible lines; style 8 is a centred
			// bubble that rises from the bottom, the others are a box with a tail.
			int lines = HulkGame.textLines.size() - textTopLine;
			if (lines > 3) {
				lines = 3;
			}

			int width = 0;
			for (int k = 0; k < lines; ++k) {
				int lineWidth = HulkGame.smallBoldFont.stringWidth((String) HulkGame.textLines.elementAt(k + textTopLine));
				if (lineWidth > width) {
					width = lineWidth;
				}
			}

			width += 12;
			int boxX = 48;
			if ((busy & 192) != 0) {
				boxX += 176 - (sine(boxSlide) * 176 >> 10);
			}

			int boxH = lines * HulkGame.smallBoldHeight + 8;
			if (boxH < 21) {
				boxH = 21;
			}

			int boxY = 184 - boxH;
			int textX;
			if ((busy & 8) == 8) {
				width += 14;
				boxX = 176 - width >> 1;
				if ((busy & 192) != 0) {
					boxY = 208 - (sine(boxSlide) * (20 + boxH) >> 10);
				}

				resetClip();
				gfx.setColor(15790224);
				gfx.fillRect(boxX + 1, boxY + 1, width - 1, boxH - 1);
				gfx.setColor(0);
				gfx.drawRect(boxX, boxY, width, boxH);
				textX = 88;
				width -= 14;
			} else {
				resetClip();
				gfx.setColor(0);
				gfx.fillRect(boxX + 5, boxY, width + 8, boxH);
				gfx.setColor(15790320);
				gfx.fillRect(boxX + 6, boxY + 1, width + 6, boxH - 2);
				drawSprite(1326, boxX, boxY + boxH - 7, 6, 8, false, -1);
				textX = boxX + (14 + width >> 1);
			}

			resetClip();
			int textY = boxY + (boxH - lines * HulkGame.smallBoldHeight >> 1);
			gfx.setFont(HulkGame.smallBoldFont);
			gfx.setColor(0);

			for (int k = 0; k < lines; ++k) {
				gfx.drawString((String) HulkGame.textLines.elementAt(k + textTopLine), textX, textY, 17);
				textY += HulkGame.smallBoldHeight;
			}

			int arrowX = boxX + (width + 3);
			int arrowY = boxY + (boxH - 5);
			// A second arrow shows when more lines follow.
			if (textTopLine + 3 < HulkGame.textLines.size()) {
				drawSprite(1326, arrowX + 2, arrowY - 2, 9, 8, false, -1);
				arrowY -= 8;
			}

			drawSprite(1326, arrowX + 2, arrowY - 2, (frameTick & 4) == 0 ? 7 : 8, 8, false, -1);
			// Sliding out takes 8 frames (16 per frame), then the next script entry runs; sliding
			// in stops at 128 and clears the slide bits.
			if ((busy & 128) != 0) {
				boxSlide -= 16;
				if (boxSlide < 0) {
					boxSlide = 0;
					busy = 0;
					runScriptEntry();
				}
			} else if ((busy & 64) != 0) {
				boxSlide += 16;
				if (boxSlide > 128) {
					boxSlide = 128;
					busy &= 15;
				}
			}
		}

		if (challengeMode) {
			resetClip();
			HulkGame.drawHud(score);
		}

		switch (currentLevel) {
			case 0:
				if (keyItems > 0) {
					drawSprite(468, 152, 4, 7, 9, false, -1);
				}
				break;
			case 1:
				if (subLevel == 1) {
					int k = 0;
					int y = 15;
					// On level 1 sublevel 1 six key slots are drawn, filled ones first, zigzagging
					// 2 px; level 3 does the same with phase out of 5 until event 89.
					while (k < keyItems) {
						drawSprite(468, 164 - (2 - (k & 1) * 2), y, 11, 9, false, -1);
						k++;
						y += 16;
					}

					while (k < 6) {
						drawSprite(468, 165 - (2 - (k & 1) * 2), y + 1, 12, 9, false, -1);
						k++;
						y += 16;
					}
				}
				break;
			case 2:
				if (keyItems > 0) {
					drawSprite(468, 152, 18, 8, 9, false, -1);
				}
				break;
			case 3:
				if (!activeFlags[89]) {
					int k = 0;
					int y = 15;
					while (k < phase) {
						drawSprite(468, 164 - (2 - (k & 1) * 2), y, 13, 9, false, -1);
						k++;
						y += 16;
					}

					while (k < 5) {
						drawSprite(468, 165 - (2 - (k & 1) * 2), y + 1, 14, 9, false, -1);
						k++;
						y += 16;
					}
				}
				break;
			default:
				break;
		}

		if (softkeyTimer > 0) {
			gfx.setFont(HulkGame.smallBoldFont);
			// The prompt slides in over the first smallBoldHeight frames of its 100 and out over
			// the last ones.
			int y = softkeyTimer < HulkGame.smallBoldHeight ? softkeyTimer : (softkeyTimer > 100 - HulkGame.smallBoldHeight ? 100 - softkeyTimer : HulkGame.smallBoldHeight);
			int n2 = 208 - y;
			++y;
			resetClip();
			int x = HulkGame.smallBoldFont.stringWidth(HulkGame.getString(leftSoftkeyId)) + 4;
			gfx.setColor(15790224);
			gfx.fillRect(0, n2 - 1, x, y);
			gfx.setColor(0);
			gfx.fillRect(0, n2 - 2, x + 1, 1);
			gfx.fillRect(x, n2 - 1, 1, y);
			x = HulkGame.smallBoldFont.stringWidth(HulkGame.getString(56)) + 4;
			gfx.setColor(15790224);
			gfx.fillRect(176 - x, n2 - 1, x, y);
			gfx.setColor(0);
			gfx.fillRect(176 - x - 1, n2 - 2, x + 1, 1);
			gfx.fillRect(176 - x - 1, n2 - 1, 1, y);
			gfx.setColor(0);
			gfx.drawString(HulkGame.getString(leftSoftkeyId), 2, n2, 20);
			gfx.drawString(HulkGame.getString(56), 175, n2, 24);
			--softkeyTimer;
		}

		if (flashMessageId != -1 && gameState == 3) {
			++flashTimer;
			// The flash message lasts 30 frames and its text blinks every 2.
			if (flashTimer > 30) {
				flashMessageId = -1;
			} else {
				resetClip();
				gfx.setFont(HulkGame.smallFont);
				int x2 = HulkGame.smallFont.stringWidth(HulkGame.getString(flashMessageId)) + 16;
				gfx.setColor(15790224);
				gfx.fillRect(176 - x2 >> 1, 4, x2, HulkGame.smallLineHeight + 2);
				gfx.setColor(0);
				gfx.drawRect((176 - x2 >> 1) - 1, 3, x2 + 1, HulkGame.smallLineHeight + 3);
				if ((flashTimer & 2) == 0) {
					gfx.drawString(HulkGame.currentString, 88, 5, 17);
				}

			}
		}
	}

	private static void setBounds() {
		if (challengeMode) {
			// Challenge arenas span 320x320 px (20x20 tiles).
			minX = 0;
			minY = 0;
			maxX = 320;
			maxY = 320;
		} else {
			minX = roomBounds[currentLevel][subLevel][0] << 4;
			minY = roomBounds[currentLevel][subLevel][1] << 4;
			maxX = roomBounds[currentLevel][subLevel][2] << 4;
			maxY = roomBounds[currentLevel][subLevel][3] << 4;
		}

	}


	private static void resetSwitches() {
		// The first four object entries are the switches: their tiles three rows up return to 17
		// on the upper layer and they become usable again.
		for (int k = 0; k < 4; ++k) {
			int x = levelData[entryBase + k * 12 + 0];
			int y = levelData[entryBase + k * 12 + 1] - 3;
			tileMap[y * mapWidth + layerOffset + x] = 17;
			drawTiles(-1, -1, x, y, 1, 1);
			alive[k] = true;
		}

		nextSwitch = 1;
	}

	/**
	 * A trigger record: +4..+5 spawner range, +6..+9 arena rectangle in tiles, +10 spawners per
	 * frame, +11 a parameter. +11 = -1 during an active arena adds spawners to it; otherwise a new
	 * arena replaces the old one.
	 */
	private static void loadSection(int index) {
		if (index == 730) {
			fenceTiles = 4417;
		} else if (index == 742) {
			fenceTiles = 4436;
		} else if (index == 766) {
			fenceTiles = 4464;
		}

		if (levelData[index + 10 + 1] == -1 && arenaActive) {
			if (levelData[index + 10 + 1] == -1) {
				int j = levelData[index + 4];
				lastSpawner = levelData[index + 5];

				for (; j <= lastSpawner; ++j) {
					startSpawner(j);
				}
			}
		} else {
			// In story mode a new arena clears helicopters and soldiers, keeping a carried soldier
			// as the only live enemy.
			if (arenaActive && !challengeMode) {
				if (heldActor != -1 && spriteType[heldActor] == 72) {
					liveEnemies = 1;
				} else {
					liveEnemies = 0;
				}

				byte next;
				for (byte actor = activeHead; actor != -1; actor = next) {
					next = nextIdx[actor];
					if (spriteType[actor] == 76 || spriteType[actor] == 72 && heldActor != actor) {
						freeEntity(actor);
					}
				}

				enemiesLeft = liveEnemies + alertCount2;
			}

			arenaActive = true;
			arenaLeft = levelData[index + 6];
			arenaTop = levelData[index + 7];
			arenaWidth = levelData[index + 8];
			arenaHeight = levelData[index + 9];
			// Arena bounds in fixed point, with the max edges pulled in one pixel (256).
			minBoundX = arenaLeft << 12;
			maxBoundX = minBoundX + (arenaWidth << 12);
			maxBoundX -= 256;
			minBoundY = arenaTop << 12;
			maxBoundY = minBoundY + (arenaHeight << 12);
			maxBoundY -= 256;
			collisionMap = new byte[arenaHeight][arenaWidth];
			refreshCollisionMap();
			sectionCleared = false;
			firstSpawner = levelData[index + 4];
			currentSpawner = firstSpawner;
			lastSpawner = levelData[index + 5];

			for (int j = firstSpawner; j <= lastSpawner; ++j) {
				startSpawner(j);
			}

			spawnersPerFrame = levelData[index + 10];
			if (spawnersPerFrame != 0) {
				sectionParam = levelData[index + 10 + 1];
			}
		}

		sectionCount = (byte) (lastSpawner - firstSpawner + 1);
	}

	// Finds the -1 terminated list of the given entry and counts its entries that are not 3
	private static void startSpawner(int index) {
		// Lists start at 4475, each ended by -1; skipping script lists gives this spawner's start.
		// Every command except 3 counts as one enemy.
		int script = levelData[spawnerBase + index * 5 + 3];
		int pos = 4475;

		int di;
		for (di = script; di > 0; --di) {
			do {
				++pos;
			} while (levelData[pos] != -1);

			++pos;
		}

		spawnerScript[index] = pos;

		for (; levelData[pos] != -1; ++pos) {
			if (levelData[pos] != 3) {
				++enemiesLeft;
			}
		}

	}

    // Resets what the player may still carry from the last level or area: climbing, knock-back, shake
    private static void resetPlayer() {
        climbing = false;
        playerHeightVel = 0;
        screenShake = 0;
    }

    // Resets the flash message, the camera lock and bounds and the animated tiles for a level start
    private static void resetHud() {
        flashMessageId = -1;
        cameraLocked = false;
        setBounds();
        scanTiles();
    }

    // After a move to another room: its animated tiles, and no car left on the player
    private static void redrawBackground() {
        scanTiles();
        pushCarsOffPlayer();
    }

    // After a death: the restart prompt; else the text box paged to its end slides out
    private static void endLevel() {
        // ended stops the game-over menu from opening twice; otherwise the text box slides out.
        if (state == 2) {
            ended = true;
            showGameOverMenu();
        } else {
            busy |= 128;
        }
    }
}
