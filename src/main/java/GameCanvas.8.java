import com.alcatelonetouchx.CanvasPlus;

import java.io.InputStream;

public final class GameCanvas extends CanvasPlus implements Runnable {

   private static final byte[] bitMasks = new byte[] {
      (byte)-128, (byte)64, (byte)32, (byte)16, (byte)8, (byte)4, (byte)2, (byte)1
   };

   static long lastSaveTime;
   private static int bonus;
   public static int stage;
   public static boolean hardcore;

   private static int animFrame2;
   private static int animIndex;

   public static int[] levelData;
   private static int[] lookupTable;

   public static int scrollX;
   public static int score;
   private static final byte[] animFrames = new byte[] {
		0,1,2,3,4,3,2,1
	};
   private static final byte[][][] animationFrames = new byte[][][] {
		{{117}},
		new byte[][] {
			new byte[0],
			{69},
			{69, 68},
			{69, 68},
		},
		{
			new byte[0]
		},
		{
			new byte[0]
		},
		{
			new byte[0]
		},
		{
			new byte[0]
		},
		{
			new byte[0]
		},
		{
			new byte[0]
		},
		{
			new byte[0]
		},
	};
   private static int tileCount;
   private static byte[][] tileEntries = new byte[50][4];
   private static byte[] bufferBytes = new byte[5];
   private static byte phase;
   private static final short[] offsets = new short[] {
      (short)0, (short)-2560, (short)-4864, (short)-7168
   };
   private static int currentTrigger;
   private static int frameCounter;
   private static int eatenGhosts;
   private static final int[] rowIndexOffsets = new int[] { 0, 2, 6, 10, 14 };
   
   private static byte burst = 0;
   
   private static byte[] activeIds = new byte[8];
   private static short[] activeTimes = new short[8];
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
   private static final int[][] bounds2 = new int[][] {
		{3726},
		{3820, 3854, 3920, 3968},
		{3996},
		{4108},
		{4731},
		{4973},
		{5183},
		{5307},
		{5441},
	};
   private static int levelTimeLimit;
   private static int[] itemBuffer;
   private static final int[][] numTypes = {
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
   private static boolean[] alive;
   static byte[] tileFlags;
   static byte[] tileMask;
   static int bytesPerRow;
   static int difficulty;
   static int subLevel;
   private static int boardX;
   private static int boardY;
   static int mapWidth;
   static int mapHeight;
   static int layerOffset;
   private static int minY;
   public static byte[] tileMap;
   public static long currentTime;
   private static boolean canClimb;
   private static int loopCounter;
   private static int playerX;
   private static int playerY;
   private static int keyMask;
   private static int effectTimer;
   private static int eatTimer;
   private static int deathCount;
   private static int mapCols;
   private static int bonusTimer;
   private static byte[][] collisionMap;
   private static int activeEntry;
   private static short bonusValue;
   private static int bossKind;
   private static boolean bonusOn;
   private static boolean[] activeFlags;
   private static boolean ended;
   private static int countdown;
   private static int alertCount;
   private static int hold;

   private static void updateActor(byte actor) {
      int deltaX = (posX[actor] - playerX) >> 1;
      int deltaY = (posY[actor] - playerY) >> 1;
      spawnActor(deltaX + playerX, deltaY + playerY - 4 * 1024, 0);
      switch(spriteType[actor]) {
      case 5:
         startExplosion(actor);
         break;
      case 7:
         HulkGame.playSound(0);
         dirTimer[actor]--;
         if(dirTimer[actor] == 2 && animFrame[actor] != 2) {
            drawSprite(posX[actor], posY[actor], 64, 20, 4, true, true);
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
            switch(phase) {
            case 0:
               activeFlags[84] = true;
            case 1:
               countdown = 86 + phase;
            case 3:
               target = phase == 3 ? bufferBytes[2] : bufferBytes[phase];
               chaseCounter = -target;
               aimAt((posX[target] >> 8) + 32, posY[target] >> 8, -1);
               boardY = 3;
               boardX = 20;
               break;
            case 4:
               hold = 40;
               bonusOn = true;
               break;
            }
            drawSprite(posX[actor], posY[actor], 32, 40, 6, false, true);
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
         setActorMotion(actor, (short)1280, (short)-768, currentTrigger);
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
         setActorMotion(actor, (short)1280, (short)-768, currentTrigger);
         drawSprite(posX[actor], posY[actor] + offsetY[actor] - 4 * 1024, 8, 8, 1, false, true);
         flags2[actor] = 19;
         cooldown[actor] = 20;
         HulkGame.playSound(7);
         break;
      }
   }

   private static void removeActor(byte index) {
      drawSprite(posX[index], posY[index], 64, 20, 4, true, true);
      freeEntity(index);
      spawnParticles(posX[index], posY[index], 4, 0, 2 * 256, 12);
   }

   private static void setActorMotion(int actor, short speed, short accel, int trigger) {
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
      GameCanvas.accel[actor] = accel;
      if(spriteType[actor] == 72) {
         if(flags2[actor] == 14) {
            updateEnemy(altValue[actor]);
         }
         ageCounter[actor] = 0;
         animFrame[actor] = 26;
         dirTimer[actor] = 3;
         lastDir[actor] = 0;
         if(trigger != -1) {
            angle[actor] = (short)trigger;
         }
         if(currentTrigger > 2) {
            flags[actor] = (byte)(flags[actor] | 1);
         } else {
            flags[actor] = (byte)(flags[actor] & ~1);
         }
      }
      flags2[actor] = 15;
   }

   private static void addEvent(byte eventId, short time) {
      if(canClimb && activeCount < activeIds.length) {
         activeIds[activeCount] = eventId;
         activeTimes[activeCount] = time;
         activeCount++;
      }
   }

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
               if(flags2[other] == 7 || flags2[other] == 10) {
                  setActorMotion(other, (short) 256, (short)(3 * (-48) + 32), angle[actor]);
                  altValue[other] = 0;
                  HulkGame.playSound(0);
                  if(spriteType[actor] == 72) {
                     score += bonus;
                     bonus *= 3;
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

   private static void stepCharacter(int entityBase, int cellIndex, boolean force, short angle) {
      int px = (levelData[entityBase + 0] << 12) + (levelData[entityBase + 2] << (12 - 1));
      int py = (levelData[entityBase + 1] << 12) + (levelData[entityBase + 3] << (12 - 1));
      int velocity = angle << 6;
      burst++;
      if(burst < 3 && levelData[entityBase + 11] != 24 && !force) {
         HulkGame.playSound(3);
         spawnParticles(px, py, 6, velocity, 200, levelData[entityBase + 11]);
      } else {
         burst = 0;
         renderObject(entityBase, true);
         alive[cellIndex] = false;
         spawnParticles(px, py, 12, velocity, 240, levelData[entityBase + 11]);
         HulkGame.playSound(1);
      }
   }

   private static void startCharacterMove(int entityBase, int cellIndex, boolean force) {
      int px = (levelData[entityBase + 0] << 12) + (levelData[entityBase + 2] << (12 - 1));
      int py = (levelData[entityBase + 1] << 12) + (levelData[entityBase + 3] << (12 - 1));
      burst++;
      if(burst < 3 && !force) {
         spawnParticles(px, py, 6, currentTrigger << 6, 200, levelData[entityBase + 11]);
         HulkGame.playSound(3);
      } else {
         burst = 0;
         drawSprite(levelData[entityBase + 0] << 12, levelData[entityBase + 1] << 12, 32, 32, 10, true, false);
         bonusValue = 10;
         activeEntry = entityBase;
         alive[cellIndex] = false;
         bossKind = levelData[entityBase + 11];
      }
   }

   private static void updateEnemy(short index) {
      int base = index * 5 + levelTimeLimit;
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
      itemBuffer[index] = -itemBuffer[index] + 1;
      if(levelData[itemBuffer[index]] == -1) {
         itemBuffer[index] = -1;
      }
   }

   private static void checkAdvance() {
      if(consumeKey(512)) {
         if(eatenGhosts + 3 >= HulkGame.textLines.size()) {
            if(!ended) {
               endLevel();
            }
         } else {
            eatenGhosts += 3;
         }
      }
   }

   private static boolean loadResources() {
      // Each byte is stored as a signed value
      InputStream charStream = Hulk.canvas.getClass().getResourceAsStream("/char.bin");
      try {
         levelData = new int[5475];

         for(int index = 0; index < levelData.length; index++) {
            int read = charStream.read();
            if(read > 127) {
               read -= 256;
            }
            levelData[index] = read;
         }
      } catch(Exception ex) { }

      InputStream shortStream = Hulk.canvas.getClass().getResourceAsStream("/short.bin");
      try {
         lookupTable = new int[2607];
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
      return true;
   }

   private static final void spawnActor(int x, int y, int mode) {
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

   private static final void moveSprites() { // push type-7 actors down one tile at a time while the check holds
      byte next;
      for(byte actor = activeHead; actor != -1; actor = next) {
         next = nextIdx[actor];
         if(spriteType[actor] == 7) {
            while(isNearPlayer(actor, 32, 12)) {
               posY[actor] += 4096;
            }
         }
      }
   }

   private static void updateSpawn(byte actor) {
      if(flags2[actor] == 6) {
         if(approxDistance(posX[actor], posY[actor]) < 2 * 4096) {
            flags2[actor] = 10;
            cooldown[actor] = 0;
         }
      } else if(cooldown[actor] >= 10) {
         spawnParticles(posX[actor], posY[actor], 6, 0, 2 * 256, 12);
         drawSprite(posX[actor], posY[actor], 32, 32, 4, true, true);
         freeEntity(actor);
      } else {
         animFrame[actor] = (byte)levelData[4302 + cooldown[actor] % 7];
         cooldown[actor]++;
      }
   }

   private static void initTiles(int offset) {
      if(alertCount == -1) {
         alertCount = offset;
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

   private static void clearTiles(int offset) {
      while(levelData[offset] != -1) {
         int x = levelData[offset];
         offset++;
         int y = levelData[offset];
         offset++;
         tileMap[(y * mapWidth) + x] = 70;
         drawTiles(-1, -1, x, y, 1, 1);
         removeTilesIn(x, y, 1, 1);
      }
      alertCount = -1;
   }

   private static void spawnSprite(int x, int y) {
      byte actor = allocEntity();
      spriteType[actor] = 78;
      posX[actor] = x << 12;
      posY[actor] = y << 12;
      offsetY[actor] = -9216;
      animFrame[actor] = 0;
      altValue[actor] = -1;
      ageCounter[actor] = (byte)nextRandom();
      flags2[actor] = 22;
      angle[actor] = 0;
      dirTimer[actor] = 3;
   }

   static void applySettings() {
      HulkGame.savedBonus = (byte)stage;
      hardcore = canClimb;
      animFrame2 = 37;
      animIndex = 0;
      if(scrollX < 22016) {
         scrollX = 22016;
      }
      HulkGame.saveMarker = (byte)(scrollX >> 9);
      if(difficulty == 0) {
         HulkGame.savedProgress = 0;
      } else if(difficulty == 1) {
         HulkGame.savedProgress = (byte)(1 + subLevel);
      } else {
         HulkGame.savedProgress = (byte)(difficulty + 3);
      }
      HulkGame.saveGame();
   }

   private static void updateCells(int count) {
      for(int cell = 0; cell < count; cell++) {
         if(alive[cell]) {
            alive[cell] = false;
            int base = cellBase + cell * 12;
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

   private static void showResults(int title) {
      lastSaveTime = currentTime;
      HulkGame.beginMenu((byte)4);
      HulkGame.addMenuItem(title, false);
      HulkGame.addMenuText(HulkGame.getString(17) + " " + score);
      if(HulkGame.frozenTime != 0) {
         int remaining = (int)(120L - HulkGame.frozenTime);
         if(remaining < 0 || scrollX == 0) {
            remaining = 0;
         }
         int bonusPoints = remaining * 250;
         HulkGame.addMenuText(HulkGame.getString(186) + " " + bonusPoints);
         score += bonusPoints;
         HulkGame.addMenuText(HulkGame.getString(187) + " " + score);
      }
      HulkGame.addMenuItem(22, true);
   }

   private static void refreshMask() {
      if(collisionMap != null) {
         int mask = 1 | 16;
         if(difficulty != 3 && difficulty != 8) {
            mask |= 2;
         }
         for(int row = 0; row < bonusTimer; row++) {
            for(int col = 0; col < mapCols; col++) {
               if((tileFlags[tileMap[((row + deathCount) * mapWidth) + col + eatTimer] & 255] & mask) != 0) {
                  collisionMap[row][col] |= 1;
               } else {
                  collisionMap[row][col] &= 254;
               }
            }
         }
      }
   }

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

   private static void advanceAnim(byte actor, int rowIndex) {
      ageCounter[actor] = (byte)((ageCounter[actor] + 1) & 3);
      int base = rowIndexOffsets[rowIndex];
      if(base == 0 || base == 14) {
         if(ageCounter[actor] > 1) {
            flags[actor] = (byte)(flags[actor] | 1);
         }
         animFrame[actor] = (byte)(base + (ageCounter[actor] & 1));
      } else {
         animFrame[actor] = (byte)(base + ageCounter[actor]);
      }
   }
}
