import com.alcatelonetouchx.CanvasPlus;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends CanvasPlus implements Runnable {
	private static int sleepTime = 0;
	private static boolean autoAdvance = false;
	private static final byte[] bCountTable = {-128, 64, 32, 16, 8, 4, 2, 1};
	private static int[] scratchPair = new int[2];
	private static int ghostsLeft;
	static boolean arenaMode;
	private static boolean sectionCleared;
	private static int flashMessageId;
	private static int flashTimer;
	public static int[] levelData;
	private static int[] resourceData;
	private static int scriptPos;
	private static int softkeyTimer;
	private static int leftSoftkeyId;
	private static int displayedEnergy;
	public static int energy;
	public static int score;
	private static final byte[] bounceFrames = {0, 1, 2, 3, 4, 3, 2, 1};
	private static byte[] linkedActors = new byte[5];
	private static byte facing;
	private static byte itemCount;
	private static int tickCount;
	private static int currentTrigger;
	private static int activeBullets;
	private static int alertCount2;
	private static int loadCounter;
	private static final short[][][] spriteRects = { { { 0, 0, 80, 68 } }, { { 0, 0, 29, 80 }, { 29, 0, 57, 44 }, { 29, 44, 80, 80 }, { 56, 0, 80, 44 } }, { { 0, 0, 80, 61 } }, { { 0, 0, 50, 105 } } };
	private static int busy = 0;
	private static int delay;
	private static int eatenGhosts;
	private static int playerSlot;
	private static int[] posX = new int[100];
	private static int[] posY = new int[100];
	private static short[] velX = new short[100];
	private static short[] velY = new short[100];
	private static byte[] spriteType = new byte[100];
	private static byte[] animFrame = new byte[100];
	private static byte[] nextIdx = new byte[100];
	private static byte[] flags2 = new byte[100];
	private static short[] cooldown = new short[100];
	private static byte[] flags = new byte[100];
	private static short[] dirTimer = new short[100];
	private static short[] altValue = new short[100];
	private static short[] lastDir = new short[100];
	private static byte[] particleAngle = new byte[16];
	private static byte activeHead;
	private static int ghostDistance;
	private static int countdown;
	private static int sectionTableBase;
	private static int[] sectionOffsets;
	private static int loopStart;
	private static int bufferSize;
	private static int cursor;
	private static int deathCount;
	private static final int[][] spriteFrameData = { { 63 }, { 26, 15, 16, 17 }, { 45 }, { 26 }, { 4 }, { 9 }, { 8 }, { 0 }, { 0 } };
	private static int cellBase;
	private static boolean[] alive;
	static int difficulty;
	static int subLevel;
	static short[] randomTable = new short[256];
	static int seedIndex;
	private static int cameraX;
	private static int cameraY;
	static int cameraTargetX;
	static int cameraTargetY;
	static int cameraPosX;
	static int cameraPosY;
	private static int cameraHold;
	private static int cameraPhase;
	static int mapWidth;
	static int layerOffset;
	private static int minX;
	private static int maxX;
	private static int minY;
	private static int maxY;
	public static byte[] tileMap;
	public static int state;
	public static long currentTime;
	public static long deathTime;
	public static Graphics graphics;
	private static boolean canClimb;
	private static int stepX;
	private static int stepY;
	private static int spareCounter;
	private static int playerX;
	private static int playerY;
	private static int playerRadius;
	private static byte powerCount;
	private static int sectionLeft;
	private static int sectionRight;
	private static int sectionTop;
	private static int sectionBottom;
	private static int sectionCol;
	private static int sectionRow;
	private static int sectionWidth;
	private static int sectionHeight;
	private static byte[][] sectionMask;
	private static int cameraAnim;
	private static int sectionParam;
	private static boolean repaintPending;
	private static boolean sectionLoaded;
	private static boolean[] activeFlags;
	private static boolean cameraLocked;
	static int frameCount;
	private static int fireCooldown;
	private static int pendingTrigger;
	private static boolean stopRequested;
	private static int cudaAnim;
	private static int currentEvent;

	public static void defineMenuItems() {
		GameCore.initMenu((byte) 3);
		GameCore.addMenuItem(184, false);
		GameCore.addMenuItem(185, true);
		GameCore.addMenuItem(27, true);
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
			if (dx < 256 && dx > -256 && dy < 256 && dy > -256) {
				byte actor;
				int frame;
				int size;
				if (cameraPhase == 3) {
					if (countdown == -1) {
						cameraLocked = false;
						if (busy == 0) {
							centerCamera(playerX >> 8, playerY >> 8, -1);
							cameraPhase = 1;
						}
					} else if (countdown < -1) {
						actor = (byte) (-countdown);
						spawnExplosion(posX[actor], posY[actor], 56, 16, 4, false, false);
						freeEntity(actor);
						--cameraPhase;
						deathTime = currentTime;
					} else {
						renderObject(countdown, true);
						if (levelData[countdown + 10] == 9) {
							actor = linkedActors[levelData[countdown + 11]];
							dirTimer[actor] = 0;
							velY[actor] %= 10;
						} else if (levelData[countdown + 10] == 11 || levelData[countdown + 10] == 10 || levelData[countdown + 10] == 14) {
							if (levelData[countdown + 10] == 14) {
								frame = 20;
								size = 36;
								fireCooldown = 30;
							} else {
								frame = 8;
								size = 12;
								fireCooldown = 12;
							}

							spawnDebris((levelData[countdown + 8] << 12) + (levelData[countdown + 6] << 11), (levelData[countdown + 9] << 12) + (levelData[countdown + 7] << 11), 16, 0, 512, size);
							spawnExplosion(levelData[countdown + 8] << 12, levelData[countdown + 9] << 12, levelData[countdown + 6] << 4, levelData[countdown + 7] << 4, frame, levelData[countdown + 10] != 14, false);
						} else if (levelData[countdown + 10] == 18) {
							if (powerCount > 0) {
								frame = 71;
							} else {
								frame = 64;
							}

							if (canClimb) {
								++frame;
							}

							startEvent(frame);
						}

						--cameraPhase;
						deathTime = currentTime;
					}
				} else if (cameraPhase == 2) {
					if (currentTime - deathTime > 1500L) {
						centerCamera(playerX >> 8, playerY >> 8, -1);
						--cameraPhase;
					}
				} else {
					cameraPhase = 0;
					if (pendingTrigger != -1) {
						startEvent(pendingTrigger);
						pendingTrigger = -1;
					}
				}

			}
		}
	}

	public static int nextRandom() {
		seedIndex = seedIndex + 1 & 255;
		return randomTable[seedIndex];
	}

	private static void stepPlayer() {
		playerX -= stepX;
		playerY -= stepY;
		changeState(6, currentTrigger);
	}

	private static void spawnExplosion(int x, int y, int w, int h, int n, boolean hitActors, boolean centered) {
		GameCore.playSound(1);
		if (centered) {
			x -= w << 7;
			y -= h << 7;
		}

		int k;
		byte actor;
		for (k = 0; k < 8 && k < n; ++k) {
			actor = allocEntity();
			spriteType[actor] = (byte) -11;
			posX[actor] = x;
			posY[actor] = y;
			velX[actor] = (short) ((nextRandom() & 32767) % w);
			velY[actor] = (short) ((nextRandom() & 32767) % h);
			animFrame[actor] = (byte) (-(k << 1));
			dirTimer[actor] = (short) (byte) ((n - k) / 8);
			altValue[actor] = (short) (byte) w;
			lastDir[actor] = (short) (byte) h;
			if (k == 0) {
				flags[actor] = (byte) (flags[actor] | 2);
			}
		}

		if ((nextRandom() & 3) == 0) {
			drawSpriteTiles(x + (w << 7), y + (h << 7), 7);
		}

		if (hitActors) {
			int areaX = x - 3072;
			int areaY = y - 3072;
			w += 24;
			areaY += 24;
			int sw = w << 8;
			int sh = h << 8;

			byte next;
			for (actor = activeHead; actor != -1; actor = next) {
				next = nextIdx[actor];
				if (actor != playerSlot) {
					switch (spriteType[actor]) {
						case 6:
							if (animFrame[actor] == 3 && overlaps(areaX, areaY, sw, sh, 4096, actor)) {
								spawnDebris(posX[actor], posY[actor], 8, 0, 512, 36);
								freeEntity(actor);
								score += 200;
								ghostsLeft--;
							}

							break;
						case 70:
							if (overlaps(areaX, areaY, sw, sh, playerRadius << 8, actor)) {
								spendEnergy(2560);
							}
							break;
						case 72:
							if (flags2[actor] != 2 && overlaps(areaX, areaY, sw, sh, 2048, actor)) {
								setActorMotion(actor, computeAngle(posX[actor], posY[actor], areaX + (sw >> 1), areaY + (sw >> 1)), (short) -448, -1);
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
				runSectionEvents();
				return false;
			}

			return true;
		}

		return true;
	}

	private static void runSectionEvents() {
		int code = resourceData[2168 + scriptPos];
		changeState(6, currentTrigger);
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

			GameCore.wrapText(GameCore.getString(resourceData[2168 + scriptPos + 1]), 98, GameCore.smallBoldFont);
			eatenGhosts = 0;
			if (wait) {
				if (!autoAdvance) {
					countdown = -1;
					cameraPhase = 3;
					cameraLocked = true;
					centerCamera(resourceData[2168 + scriptPos + 2] << 4, resourceData[2168 + scriptPos + 3] << 4, -1);
				}

				j ^= 32;
				scriptPos += 4;
			} else {
				scriptPos += 2;
			}
		} else if (autoAdvance) {
			startEvent(sleepTime);
		} else if (currentEvent == 90) {
			GameCore.showDifficultyMenu(0);
		}

	}

	private static void drawOverlay() {
		int j;
		if ((busy & 7) != 0) {
			j = busy & 3;
			int n = resourceData[1326 + j * 6 + 2];
			if ((busy & 192) != 0) {
				n = n * sine(delay) >> 10;
			}

			drawSprite(1326, n, 164, j, 8, false, -1);
		}

		resetClip();
		graphics.setColor(0);
		graphics.drawRect(4, 17, 5, 173);
		graphics.setColor(16777215);
		graphics.drawRect(3, 16, 5, 173);
		if (displayedEnergy > 0) {
			displayedEnergy -= displayedEnergy - energy >> 2;
			j = displayedEnergy >> 8;
			if (j < 57) {
				graphics.setColor(16711680);
			} else if (j < 114) {
				graphics.setColor(16776960);
			} else {
				graphics.setColor(65280);
			}

			graphics.fillRect(4, 17 + (172 - j), 4, j);
		}

		if (busy != 0) {
			int lines = GameCore.textLines.size() - eatenGhosts;
			if (lines > 3) {
				lines = 3;
			}

			int width = 0;
			for (int k = 0; k < lines; ++k) {
				int lineWidth = GameCore.smallBoldFont.stringWidth((String) GameCore.textLines.elementAt(k + eatenGhosts));
				if (lineWidth > width) {
					width = lineWidth;
				}
			}

			width += 12;
			int boxX = 48;
			if ((busy & 192) != 0) {
				boxX += 176 - (sine(delay) * 176 >> 10);
			}

			int boxH = lines * GameCore.smallBoldHeight + 8;
			if (boxH < 21) {
				boxH = 21;
			}

			int boxY = 184 - boxH;
			int textX;
			if ((busy & 8) == 8) {
				width += 14;
				boxX = 176 - width >> 1;
				if ((busy & 192) != 0) {
					boxY = 208 - (sine(delay) * (20 + boxH) >> 10);
				}

				resetClip();
				graphics.setColor(15790224);
				graphics.fillRect(boxX + 1, boxY + 1, width - 1, boxH - 1);
				graphics.setColor(0);
				graphics.drawRect(boxX, boxY, width, boxH);
				textX = 88;
				width -= 14;
			} else {
				resetClip();
				graphics.setColor(0);
				graphics.fillRect(boxX + 5, boxY, width + 8, boxH);
				graphics.setColor(15790320);
				graphics.fillRect(boxX + 6, boxY + 1, width + 6, boxH - 2);
				drawSprite(1326, boxX, boxY + boxH - 7, 6, 8, false, -1);
				textX = boxX + (14 + width >> 1);
			}

			resetClip();
			int textY = boxY + (boxH - lines * GameCore.smallBoldHeight >> 1);
			graphics.setFont(GameCore.smallBoldFont);
			graphics.setColor(0);

			for (int k = 0; k < lines; ++k) {
				graphics.drawString((String) GameCore.textLines.elementAt(k + eatenGhosts), textX, textY, 17);
				textY += GameCore.smallBoldHeight;
			}

			int arrowX = boxX + (width + 3);
			int arrowY = boxY + (boxH - 5);
			if (eatenGhosts + 3 < GameCore.textLines.size()) {
				drawSprite(1326, arrowX + 2, arrowY - 2, 9, 8, false, -1);
				arrowY -= 8;
			}

			drawSprite(1326, arrowX + 2, arrowY - 2, (frameCount & 4) == 0 ? 7 : 8, 8, false, -1);
			if ((busy & 128) != 0) {
				delay -= 16;
				if (delay < 0) {
					delay = 0;
					busy = 0;
					runSectionEvents();
				}
			} else if ((busy & 64) != 0) {
				delay += 16;
				if (delay > 128) {
					delay = 128;
					busy &= 15;
				}
			}
		}

		if (arenaMode) {
			resetClip();
			GameCore.drawHud(score);
		}

		switch (difficulty) {
			case 0:
				if (powerCount > 0) {
					drawSprite(468, 152, 4, 7, 9, false, -1);
				}
				break;
			case 1:
				if (subLevel == 1) {
					int k = 0;
					int y = 15;
					while (k < powerCount) {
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
				if (powerCount > 0) {
					drawSprite(468, 152, 18, 8, 9, false, -1);
				}
				break;
			case 3:
				if (!activeFlags[89]) {
					int k = 0;
					int y = 15;
					while (k < itemCount) {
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
			graphics.setFont(GameCore.smallBoldFont);
			int y = softkeyTimer < GameCore.smallBoldHeight ? softkeyTimer : (softkeyTimer > 100 - GameCore.smallBoldHeight ? 100 - softkeyTimer : GameCore.smallBoldHeight);
			int n2 = 208 - y;
			++y;
			resetClip();
			int x = GameCore.smallBoldFont.stringWidth(GameCore.getString(leftSoftkeyId)) + 4;
			graphics.setColor(15790224);
			graphics.fillRect(0, n2 - 1, x, y);
			graphics.setColor(0);
			graphics.fillRect(0, n2 - 2, x + 1, 1);
			graphics.fillRect(x, n2 - 1, 1, y);
			x = GameCore.smallBoldFont.stringWidth(GameCore.getString(56)) + 4;
			graphics.setColor(15790224);
			graphics.fillRect(176 - x, n2 - 1, x, y);
			graphics.setColor(0);
			graphics.fillRect(176 - x - 1, n2 - 2, x + 1, 1);
			graphics.fillRect(176 - x - 1, n2 - 1, 1, y);
			graphics.setColor(0);
			graphics.drawString(GameCore.getString(leftSoftkeyId), 2, n2, 20);
			graphics.drawString(GameCore.getString(56), 175, n2, 24);
			--softkeyTimer;
		}

		if (flashMessageId != -1 && state == 3) {
			++flashTimer;
			if (flashTimer > 30) {
				flashMessageId = -1;
			} else {
				resetClip();
				graphics.setFont(GameCore.smallFont);
				int x2 = GameCore.smallFont.stringWidth(GameCore.getString(flashMessageId)) + 16;
				graphics.setColor(15790224);
				graphics.fillRect(176 - x2 >> 1, 4, x2, GameCore.smallLineHeight + 2);
				graphics.setColor(0);
				graphics.drawRect((176 - x2 >> 1) - 1, 3, x2 + 1, GameCore.smallLineHeight + 3);
				if ((flashTimer & 2) == 0) {
					graphics.drawString(GameCore.currentString, 88, 5, 17);
				}

			}
		}
	}

	private static void setBounds() {
		if (arenaMode) {
			minX = 0;
			minY = 0;
			maxX = 320;
			maxY = 320;
		} else {
			minX = spriteRects[difficulty][subLevel][0] << 4;
			minY = spriteRects[difficulty][subLevel][1] << 4;
			maxX = spriteRects[difficulty][subLevel][2] << 4;
			maxY = spriteRects[difficulty][subLevel][3] << 4;
		}

	}


	private static void placeStartTiles() {
		for (int k = 0; k < 4; ++k) {
			int x = levelData[cellBase + k * 12 + 0];
			int y = levelData[cellBase + k * 12 + 1] - 3;
			tileMap[y * mapWidth + layerOffset + x] = 17;
			drawTiles(-1, -1, x, y, 1, 1);
			alive[k] = true;
		}

		facing = 1;
	}

	private static void loadSection(int index) {
		if (index == 730) {
			cudaAnim = 4417;
		} else if (index == 742) {
			cudaAnim = 4436;
		} else if (index == 766) {
			cudaAnim = 4464;
		}

		if (levelData[index + 10 + 1] == -1 && sectionLoaded) {
			if (levelData[index + 10 + 1] == -1) {
				int j = levelData[index + 4];
				bufferSize = levelData[index + 5];

				for (; j <= bufferSize; ++j) {
					countSectionTiles(j);
				}
			}
		} else {
			if (sectionLoaded && !arenaMode) {
				if (playerSlot != -1 && spriteType[playerSlot] == 72) {
					activeBullets = 1;
				} else {
					activeBullets = 0;
				}

				byte next;
				for (byte actor = activeHead; actor != -1; actor = next) {
					next = nextIdx[actor];
					if (spriteType[actor] == 76 || spriteType[actor] == 72 && playerSlot != actor) {
						freeEntity(actor);
					}
				}

				loadCounter = activeBullets + alertCount2;
			}

			sectionLoaded = true;
			sectionCol = levelData[index + 6];
			sectionRow = levelData[index + 7];
			sectionWidth = levelData[index + 8];
			sectionHeight = levelData[index + 9];
			sectionLeft = sectionCol << 12;
			sectionRight = sectionLeft + (sectionWidth << 12);
			sectionRight -= 256;
			sectionTop = sectionRow << 12;
			sectionBottom = sectionTop + (sectionHeight << 12);
			sectionBottom -= 256;
			sectionMask = new byte[sectionHeight][sectionWidth];
			refreshMask();
			sectionCleared = false;
			loopStart = levelData[index + 4];
			cursor = loopStart;
			bufferSize = levelData[index + 5];

			for (int j = loopStart; j <= bufferSize; ++j) {
				countSectionTiles(j);
			}

			cameraAnim = levelData[index + 10];
			if (cameraAnim != 0) {
				sectionParam = levelData[index + 10 + 1];
			}
		}

		deathCount = (byte) (bufferSize - loopStart + 1);
	}

	// Finds the -1 terminated list of the given entry and counts its entries that are not 3
	private static void countSectionTiles(int index) {
		int count = levelData[sectionTableBase + index * 5 + 3];
		int pos = 4475;

		int di;
		for (di = count; di > 0; --di) {
			do {
				++pos;
			} while (levelData[pos] != -1);

			++pos;
		}

		sectionOffsets[index] = pos;

		for (; levelData[pos] != -1; ++pos) {
			if (levelData[pos] != 3) {
				++loadCounter;
			}
		}

	}


}
