import com.alcatelonetouchx.CanvasPlus;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends CanvasPlus implements Runnable {

	// Resets the clip rectangle to the full screen
	public static void resetClip() {
		GameCanvas.g.setClip(0, 0, 176, 208);
		GameCanvas.g.clipRect(0, 0, 176, 208);
	}

	// Sleep helper for timing frames
	private static void sleepFrame(long duration) {
		long l = duration - (System.currentTimeMillis() - GameCanvas.lastFrameTime2);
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
		GameCanvas.lastFrameTime2 = System.currentTimeMillis();
	}

	// Draws a sprite frame, optionally mirrored, then redraws the tiles in front of it
	static void drawSprite(int p0, int p1, int p2, int p3, int imageIndex, boolean flag, int slot) {
		Image image = HulkGame.images[imageIndex];
		int j = p0 + (p3 * 6);
		int k = GameCanvas.frameData[j];
		int i = GameCanvas.frameData[j + 1];
		int l = GameCanvas.frameData[j + 2];
		int k1 = GameCanvas.frameData[j + 3];
		int i2 = GameCanvas.frameData[j + 4];
		int k2 = GameCanvas.frameData[j + 5];
		if (flag) {
			int i1_1 = p1 - ((i2 + l) - 1 - k);
			int k1_1 = p2 - (i - k2);
			if (i1_1 + l < 0 || i1_1 >= 176 || k1_1 + k1 < 0 || k1_1 >= 208) {
				return;
			}
			clipRegion(GameCanvas.g, i1_1, k1_1, l, k1);
			GameCanvas.g.drawRegion(image, i2, k2, l, k1, 2, i1_1, k1_1, 20);
			if (slot != -1) {
				if (GameCanvas.flags2[slot] == 21) {
					drawTileLayer(i1_1, k1_1, l, k1, slot, 0);
				}
				drawTileLayer(i1_1, k1_1, l, k1, slot, GameCanvas.mapHeight);
			}
		} else {
			int i_1 = p1 - (k - i2);
			int l_1 = p2 - (i - k2);
			if (i_1 + l < 0 || i_1 >= 176 || l_1 + k1 < 0 || l_1 >= 208) {
				return;
			}
			clipRegion(GameCanvas.g, i_1, l_1, l, k1);
			GameCanvas.g.drawImage(image, i_1 - i2, l_1 - k2, 20);
			if (slot != -1) {
				if (GameCanvas.flags2[slot] == 21) {
					drawTileLayer(i_1, l_1, l, k1, slot, 0);
				}
				drawTileLayer(i_1, l_1, l, k1, slot, GameCanvas.mapHeight);
			}
		}
	}

	// -------------------------------------------------------------------------
	// Tile collision detection  (x, y = world coordinates, /4096 = tile index)
	// -------------------------------------------------------------------------
	private static boolean collideAt(int i, int j) {
		boolean flag = false;
		boolean flag1 = GameCanvas.playerSlot != -1 && GameCanvas.spriteType[GameCanvas.playerSlot] == 7;
		int k;
		int l;
		if (flag1) {
			k = i - 8192;
			l = i + 8192;
		} else {
			k = i - (GameCanvas.halfWidth << 8);
			l = i + (GameCanvas.halfWidth << 8);
		}
		k >>= 12;
		l >>= 12;
		int i1 = i >> 12;
		int j1 = j >> 12;
		if (k < 0 || l >= GameCanvas.mapWidth || j1 < 0 || j1 >= GameCanvas.mapHeight) {
			return true;
		}
		int k1 = j1 * GameCanvas.mapWidth;
		// flags of the left and right edge tiles (only the leading edge while moving sideways)
		byte byte2;
		byte byte3;
		if (GameCanvas.attackTimer < 0) {
			byte2 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k] & 0xff];
			byte3 = byte2;
		} else if (GameCanvas.attackTimer > 0) {
			byte2 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + l] & 0xff];
			byte3 = byte2;
		} else {
			byte2 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k] & 0xff];
			byte3 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + l] & 0xff];
		}
		if (GameCanvas.bonusCounter != 0) {
			for (int j2 = l - k; j2 > 1 && !flag;) {
				j2--;
				byte byte4 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k + j2] & 0xff];
				if ((byte4 & 1) != 0 && ((byte4 & 2) != 0) == GameCanvas.gravityFlipped) {
					if (checkSpikeHit(k, l, k1)) {
						return false;
					}
					flag = true;
				}
			}
		}
		if (!flag) {
			if (GameCanvas.frightened) {
				if (GameCanvas.state == 9) {
					if ((byte2 & 16) == 0) {
						GameCanvas.gravityFlipped = (byte2 & 2) != 0;
						GameCanvas.playerY += GameCanvas.bonusCounter;
						changeState(6, GameCanvas.currentTrigger);
						GameCanvas.frightened = false;
						return true;
					}
					if (GameCanvas.bonusCounter < 0 && (GameCanvas.tileFlags[GameCanvas.tileMap[(k1 - (GameCanvas.mapWidth << 1)) + i1] & 0xff] & 16) == 0) {
						GameCanvas.playerY = (GameCanvas.playerY & 0xfff000) + 256;
						changeState(11, 0);
						HulkGame.playSound(2);
						GameCanvas.airborne = false;
						GameCanvas.bonusCounter = 0;
						return false;
					}
					return false;
				}
				return false;
			}
			if ((byte2 & 16) == 0 && (byte3 & 16) == 0) {
				if (GameCanvas.gravityFlipped && (byte2 & 2) == 0 && (byte3 & 2) == 0) {
					if (!GameCanvas.canClimb) {
						return true;
					}
					if (GameCanvas.attackTimer != 0) {
						int k2;
						if (GameCanvas.attackTimer < 0) {
							k2 = k - 3;
						} else {
							k2 = l + 2;
						}
						if (k2 < 0 || k2 >= GameCanvas.mapWidth - 1) {
							return true;
						}
						if ((GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k2] & 0xff] & 2) != 0) {
							if ((GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k2 + 1] & 0xff] & 2) != 0) {
								if (GameCanvas.bonusOn) {
									handleEvent(81);
									return true;
								}
								changeState(8, GameCanvas.currentTrigger);
								HulkGame.playSound(2);
								GameCanvas.velocityY = -1408;
								return false;
							}
							return true;
						}
						return true;
					}
					if (GameCanvas.bonusCounter > 0) {
						k1 += GameCanvas.mapWidth << 1;
						if (k1 < GameCanvas.tileMap.length >> 1) {
							byte2 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + k] & 0xff];
							byte3 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + l] & 0xff];
							if ((byte2 & 1) != 0 || (byte3 & 1) != 0) {
								return true;
							}
							HulkGame.playSound(2);
							changeState(8, 4);
							GameCanvas.velocityY = -1024;
							GameCanvas.gravityFlipped = ((byte2 | byte3) & 2) != 0;
							return false;
						}
						return true;
					}
					return true;
				}
			} else {
				if (GameCanvas.bonusOn && GameCanvas.canClimb) {
					handleEvent(81);
					return true;
				}
				if (GameCanvas.bonusOn || GameCanvas.playerSlot != -1) {
					return true;
				}
				flag = true;
				if ((byte2 & 16) != 0 && (byte3 & 16) != 0) {
					if (GameCanvas.attackTimer == 0) {
						if (!GameCanvas.canClimb) {
							handleEvent(78);
							return true;
						}
						GameCanvas.frightened = true;
						if (GameCanvas.bonusCounter < 0) {
							GameCanvas.airborne = false;
							if ((GameCanvas.tileFlags[GameCanvas.tileMap[(k1 - (GameCanvas.mapWidth << 1)) + i1] & 0xff] & 16) == 0) {
								GameCanvas.bonusCounter = 0;
								GameCanvas.playerY &= 0xfff000;
								changeState(11, 0);
								HulkGame.playSound(2);
							} else {
								changeState(9, 0);
							}
						} else {
							GameCanvas.bonusCounter = 0;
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
		if (!GameCanvas.canClimb && GameCanvas.state == 7) {
			if ((GameCanvas.tileFlags[GameCanvas.tileMap[(GameCanvas.playerY >> 12) * GameCanvas.mapWidth + (GameCanvas.playerX >> 12)] & 0xff] & 32) != 0) {
				triggerEncounter();
				GameCanvas.attackTimer = 0;
				GameCanvas.bonusCounter = 0;
				return false;
			}
		}
		if (!flag) {
			if ((byte2 & 1) == 0 && ((byte2 & 2) == 0) != GameCanvas.gravityFlipped) {
				flag = (byte3 & 1) != 0 || (byte3 & 2) == 0 == GameCanvas.gravityFlipped;
			} else {
				flag = true;
			}
		}
		// when blocked, look at the tile the player currently stands in
		int j3;
		int l3;
		if (flag) {
			j3 = (GameCanvas.playerY >> 12) * GameCanvas.mapWidth;
			l3 = GameCanvas.playerX >> 12;
		} else {
			l3 = i1;
			j3 = k1;
		}
		byte byte1 = GameCanvas.tileFlags[GameCanvas.tileMap[j3 + l3] & 0xff];
		if (GameCanvas.state != 12 && (byte1 & 64) != 0) {
			if (GameCanvas.animCounter == -1) {
				GameCanvas.animCounter = GameCanvas.currentTrigger;
			}
			int l1 = GameCanvas.tileMap[j3 + l3] & 0xff;
			if (l1 >= 68 && l1 < 70) {
				changeState(19, GameCanvas.animCounter);
				if (GameCanvas.canClimb) {
					HulkGame.playSound(2);
				} else {
					HulkGame.playSound(7);
				}
				GameCanvas.velocityY = -832;
				GameCanvas.animFrame[0] = 16;
				spendEnergy(1024);
				return true;
			}
		}
		if (flag && !flag1) {
			if (checkSpikeHit(k, l, k1)) {
				return false;
			}
			byte byte0 = GameCanvas.tileFlags[GameCanvas.tileMap[k1 + (GameCanvas.playerX >> 12)] & 0xff];
			if (GameCanvas.bonusCounter != 0) {
				// sideways nudge of half a tile around a corner
				int i2 = 0;
				if (GameCanvas.canClimb && (byte0 & 16) != 0) {
					if ((byte2 & 16) != 0) {
						i2 = -512;
					} else {
						i2 = 512;
					}
				} else if ((byte2 & 17) == 0 && ((byte2 & 2) != 0) == GameCanvas.gravityFlipped) {
					if (GameCanvas.canClimb) {
						if (k - l > 1) {
							if ((byte0 & 1) == 0 && ((byte0 & 2) != 0) == GameCanvas.gravityFlipped) {
								i2 = -512;
							}
						} else {
							i2 = -512;
						}
					} else {
						i2 = -512;
					}
				} else if ((byte3 & 17) == 0 && ((byte3 & 2) != 0) == GameCanvas.gravityFlipped) {
					if (GameCanvas.canClimb) {
						if (k - l > 1) {
							if ((byte0 & 1) == 0 && ((byte0 & 2) != 0) == GameCanvas.gravityFlipped) {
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
					int j2 = (GameCanvas.playerX & 0xfffe00) + i2;
					int k2;
					if (i2 < 0) {
						k2 = j2 - (GameCanvas.halfWidth << 8);
					} else {
						k2 = j2 + (GameCanvas.halfWidth << 8);
					}
					byte byte5 = GameCanvas.tileFlags[GameCanvas.tileMap[(GameCanvas.playerY >> 12) * GameCanvas.mapWidth + (k2 >> 12)] & 0xff];
					if (!((byte5 & 1) != 0 || (byte5 & 2) != 0 != GameCanvas.gravityFlipped)) {
						GameCanvas.playerX = j2;
						if (isKeyHeld(192)) {
							if (GameCanvas.bonusCounter > 0) {
								GameCanvas.jumpFlags |= 0x80;
							} else {
								GameCanvas.jumpFlags |= 0x40;
							}
							changeState(13, GameCanvas.currentTrigger);
						}
					} else {
						return true;
					}
				}
			}
		} else if ((byte1 & 64) == 0) {
			GameCanvas.animCounter = -1;
		}
		return flag;
	}

	// Checks for a damaging tile under the player
	private static boolean checkSpikeHit(int i, int j, int k) {
		if (GameCanvas.difficulty == 0 || GameCanvas.demoMode && GameCanvas.demoTimer == 0) {
			if (GameCanvas.attackTimer > 0) {
				i = j;
			} else if (GameCanvas.attackTimer < 0) {
				j = i;
			}
			if (((GameCanvas.tileMap[k + (GameCanvas.playerX >> 12)] | GameCanvas.tileMap[k + i] | GameCanvas.tileMap[k + j]) & 0x80) != 0) {
				k += GameCanvas.layerOffset;
				if (((GameCanvas.tileFlags[GameCanvas.tileMap[k + (GameCanvas.playerX >> 12)] & 0xff] | GameCanvas.tileFlags[GameCanvas.tileMap[k + i] & 0xff] | GameCanvas.tileFlags[GameCanvas.tileMap[k + j] & 0xff]) & 0x80) != 0) {
					GameCanvas.attackTimer = 0;
					GameCanvas.bonusCounter = 0;
					spendEnergy(256);
					changeState(19, GameCanvas.currentTrigger);
					GameCanvas.velocityY = -832;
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
		if (GameCanvas.state == 2) {
			return;
		}
		if (GameCanvas.stage > 0 || playerAction == 2 || playerAction == 4) {
			GameCanvas.currentTrigger = trigger;
			if (playerAction == 7 || playerAction == 13) {
				GameCanvas.state = playerAction;
				return;
			}
			if (playerAction == 6 || playerAction == 2) {
				GameCanvas.attackTimer = 0;
				GameCanvas.bonusCounter = 0;
				GameCanvas.accumulatedDist = 0;
				GameCanvas.airborne = true;
			}
			GameCanvas.lastFrameTime = GameCanvas.currentTime;
			GameCanvas.frameCounter = -1;
			GameCanvas.state = playerAction;
			updateState();
		}
	}

	// Tile map layer rendering: redraws the map tiles inside the given screen rectangle
	private static void drawTileLayer(int i, int j, int k, int l, int i1, int j1) {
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
					if (GameCanvas.flags2[i1] == 21) {
						if ((byte1 & 0x80) == 0 && GameCanvas.dirTimer[i1] < l1) {
							byte1 = 4;
						} else {
							byte1 = 8;
						}
					}
					if ((byte1 & 8) == 0 && ((byte1 & 4) != 0 || l1 >= i2)) {
						// a set bit in the mask draws the tile mirrored
						if ((GameCanvas.tileMask[(l1 + j1) * GameCanvas.bytesPerRow + (k3 >> 3)] & GameCanvas.bitMasks[k3 & 7]) != 0) {
							GameCanvas.g.setClip(i, j, i4, k2);
							if (l3 == 0) {
								GameCanvas.g.drawRegion(image, (l3 + ((byte0 & 0xf) << 4) + 16) - i4, j2 + (byte0 & 0x70), i4, k2, 2, i, j, 20);
							} else {
								GameCanvas.g.drawRegion(image, ((16 - l3) + ((byte0 & 0xf) << 4)) - i4, j2 + (byte0 & 0x70), i4, k2, 2, i, j, 20);
							}
						} else {
							int j4 = l3 + ((byte0 & 0xf) << 4);
							GameCanvas.g.setClip(i, j, i4, k2);
							GameCanvas.g.drawImage(image, i - j4, (j - j2) - (byte0 & 0x70), 20);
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
		if (GameCanvas.demoMode) {
			GameCanvas.stage = 44032;
			GameCanvas.scrollX = 0;
			GameCanvas.subLevel = 0;
		} else {
			GameCanvas.stage = HulkGame.saveMarker << 9;
			GameCanvas.scrollX = HulkGame.savedBonus;
		}
		for (int i = 0; i < GameCanvas.actionLatched.length; i++) {
			GameCanvas.actionLatched[i] = false;
		}

		if (GameCanvas.scrollX == 0) {
			GameCanvas.stage = 44032;
		}
		GameCanvas.scrollLimit = GameCanvas.stage;
		GameCanvas.score = 0;
		if (GameCanvas.demoMode) {
			GameCanvas.bonus2 = 4409;
		} else {
			GameCanvas.bonus2 = 4377;
		}
		for (int i = 0; i < 91; i++) {
			GameCanvas.activeFlags[i] = false;
		}
		GameCanvas.frightened = false;
		initLevel();
		GameCanvas.levelTimeLimit = GameCanvas.levelOffsets[GameCanvas.difficulty];
		GameCanvas.itemBuffer = new int[GameCanvas.levelDurations[GameCanvas.difficulty]];
		GameCanvas.gameState = 3;
		GameCanvas.accumulatedDist = 0;
		GameCanvas.velocityY = 0;
		System.gc();
		initScroll();
	}

	// Bit masks selecting a tile's bit in tileMask, leftmost tile first
	private static final byte bitMasks[] = { -128, 64, 32, 16, 8, 4, 2, 1 };

	static boolean demoMode;
	static int demoTimer;
	public static int scrollX;

	private static boolean actionLatched[] = new boolean[8];
	private static int bonus2;
	private static int animCounter;

	private static int[] frameData;
	private static int scrollLimit;
	public static int stage;
	public static int score;

	// Animation frame sequence (0-4 with back-and-forth)
	private static final byte animFrames[] = { 0, 1, 2, 3, 4, 3, 2, 1 };

	private static int state;

	// Last trigger value
	private static int currentTrigger;

	private static int frameCounter;
	private static int playerSlot;

	private static int[] posY = new int[100];
	private static byte[] spriteType = new byte[100];
	private static byte[] animFrame = new byte[100];
	private static byte[] flags2 = new byte[100];
	private static short[] cooldown = new short[100];
	private static short[] dirTimer = new short[100];

	private static int levelTimeLimit;
	private static int[] itemBuffer;
	private static final int[] levelOffsets = { 0, 85, 275, 325, 4539, 4745, 4989, 5199, 5331 };
	private static final int[] levelDurations = { 17, 38, 10, 21, 12, 12, 10, 12, 10 };

	static byte[] tileFlags;
	static byte tileMask[];
	static int bytesPerRow;
	static int difficulty;
	static int subLevel;
	private static int cameraX;
	private static int cameraY;
	static int mapWidth;
	static int mapHeight;
	static int layerOffset;
	private static int counter;

	public static long lastFrameTime2 = 0L;
	public static byte[] tileMap;
	private static int jumpFlags;
	public static int gameState;
	public static long currentTime;

	public static Graphics g;

	private static boolean frightened;
	private static boolean gravityFlipped;
	private static boolean canClimb;
	private static int attackTimer;
	private static int bonusCounter;
	private static int velocityY;

	private static int playerX;
	private static int playerY;
	private static int accumulatedDist;
	private static int halfWidth;
	private static long lastFrameTime;

	private static boolean active;
	private static boolean bonusOn;
	private static boolean[] activeFlags;
	private static boolean ready;
	private static boolean airborne;
}
