/*
 * Runs a 6×6 pipe-laying puzzle. reset sizes the tile stock for the difficulty, then builds either
 * the fixed layout (stateIndex 0) or a random one; update moves a cursor and flips or swaps tiles;
 * render draws the board and also advances the flow once per frame. board and cellStates are
 * static and shared, and reset allocates them, so it must run before update or render. The flow
 * enters at startSide/startOffset and steps from tile to tile through TileOffsets.offsets.
 * Reaching the end opening switches to screen 39 and starts a cutscene, while a dead end sets
 * failed and, after a flash, switches to screen 38.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PipePuzzle implements Config, TileOffsets, PipeTables {
   public GameScreen game;
   /**
    * 0, 1 or 2; chooses the tile mix in reset and how many cells start face up.
    */
   public byte difficulty = 2;
   // Cells holding a value of 2000 or more are still face down.
   public static int[][] board;
   /**
    * 0 untouched, 1 the cell the flow is entering or filling, 2 filled.
    */
   public static byte[][] cellStates;
   /**
    * Copies left to deal of each tile type; for every difficulty the counts sum to 36, one per
    * cell.
    */
   public static byte[] tileCounts;
   public static int heldTile;
   public byte tileRange = 5;
   /**
    * Scratch list of undrawn indices, reused for cell indices, then sides, then offsets.
    */
   public byte[] pool;
   /**
    * Number of live entries at the front of pool.
    */
   public int poolSize = 36;
   public int index = -1;
   /**
    * Tile type currently being dealt; it counts down from the last type.
    */
   public byte typeIndex = 0;
   public byte startSide = 0;
   public byte startOffset = 0;
   public byte endSide = 0;
   public byte endOffset = 0;
   /**
    * Cell being filled; it can leave 0..5 by one step when the flow exits the grid.
    */
   public byte pipeRow = 0;
   public byte pipeCol = 0;
   /**
    * Fill progress in the current cell, 0 to 24 pixels.
    */
   public int flowLength = 0;
   /**
    * Counts render frames up to 300 before the flow starts moving.
    */
   public int fillTimer = 0;
   /**
    * Accumulator that sets how often flowLength grows.
    */
   public int flowBonus = 0;
   public int cursorRow = 0;
   public int cursorCol = 0;
   /**
    * 0 moves to column+1, 1 to column-1, 2 to row+1, 3 to row-1.
    */
   public byte flowDir = 0;
   public byte failed = 0;
   /**
    * Failure animation frame 0..3 and the frame counter that paces it.
    */
   public byte flashFrame = 0;
   public int flashTick = 0;
   public int currentTile = 0;
   /**
    * Set once by key 27; it makes the fill grow 4 pixels a frame.
    */
   public byte speedUp = 0;
   /**
    * Cell indices (row*6+col) of tiles 10 (slots 0 and 1) and 11 (slots 2 and 3).
    */
   public int[] endpoints = new int[4];

   public PipePuzzle(GameScreen game) {
      this.game = game;
   }

   public void reset() {
      this.poolSize = 36;
      this.index = -1;
      this.startSide = 0;
      this.startOffset = 0;
      this.endSide = 0;
      this.endOffset = 0;
      this.pipeRow = 0;
      this.pipeCol = 0;
      this.flowLength = 0;
      this.fillTimer = 0;
      this.flowBonus = 0;
      this.cursorRow = 0;
      this.cursorCol = 0;
      this.flowDir = 0;
      this.failed = 0;
      this.flashFrame = 0;
      this.flashTick = 0;
      this.currentTile = 0;
      this.speedUp = 0;
      board = new int[6][6];
      cellStates = new byte[6][6];
      this.pool = new byte[36];

      // Each cell index 0..35 appears once, for placeNextTile to draw without replacement.
      for(byte i = 0; i < this.pool.length; ++i) {
         this.pool[i] = i;
      }

      heldTile = 0;
      if (this.difficulty == 0) {
         this.tileRange = 5;
         tileCounts = new byte[]{6, 6, 6, 6, 6, 6};
      } else if (this.difficulty == 1) {
         this.tileRange = 7;
         tileCounts = new byte[]{4, 4, 4, 4, 5, 5, 5, 5};
      } else if (this.difficulty == 2) {
         this.tileRange = 11;
         tileCounts = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
      }

      // Dealing starts at the highest type and steps down as each type's count runs out.
      this.typeIndex = (byte)(tileCounts.length - 1);
      // Frames are loaded once and kept across resets.
      if (this.game.tileFrames == null) {
         this.game.tileFrames = Resources.loadFrames(13315);
      }

      this.game.loadLayer(13312);
      this.game.setSpriteState(3, 13312, 0);
      // markComplete sets stateIndex to 1, so only the first play uses the fixed layout.
      if (this.game.stateIndex == 0) {
         this.setupFixedLayout();
      } else {
         this.generateLevel();
      }

   }

   public void setupFixedLayout() {
      // generateLevel runs first for what it leaves in pool, poolSize, tileCounts and endpoints;
      // every cell, side, offset and pipe position it set is overwritten below.
      this.generateLevel();

      for(int row = 0; row < 6; ++row) {
         for(int col = 0; col < 6; ++col) {
            cellStates[row][col] = 0;
         }
      }

      board[0][0] = 2005;
      board[0][1] = 2000;
      board[0][2] = 2003;
      board[0][3] = 2005;
      board[0][4] = 2003;
      board[0][5] = 2004;
      board[1][0] = 2004;
      board[1][1] = 2003;
      board[1][2] = 2000;
      board[1][3] = 2003;
      board[1][4] = 2005;
      board[1][5] = 2003;
      board[2][0] = 2002;
      board[2][1] = 2005;
      board[2][2] = 2002;
      board[2][3] = 2004;
      board[2][4] = 2004;
      board[2][5] = 2000;
      // Only five cells start face up: (3,0)=1, (3,1)=3, (4,1)=0, (5,0)=1, (5,1)=2; the flow
      // enters at (3,0), which startSide 0 and startOffset 3 point at.
      board[3][0] = 1;
      board[3][1] = 3;
      board[3][2] = 2001;
      board[3][3] = 2005;
      board[3][4] = 2000;
      board[3][5] = 2003;
      board[4][0] = 2001;
      board[4][1] = 0;
      board[4][2] = 2000;
      board[4][3] = 2004;
      board[4][4] = 2002;
      board[4][5] = 2005;
      board[5][0] = 1;
      board[5][1] = 2;
      board[5][2] = 2002;
      board[5][3] = 2003;
      board[5][4] = 2005;
      board[5][5] = 2004;
      this.startSide = 0;
      this.endSide = 3;
      this.startOffset = 3;
      this.endOffset = 3;
      this.flowDir = 0;
      this.pipeRow = 3;
      this.pipeCol = 0;
      // Difficulty is forced to 2 here, and the next reset reads it.
      this.difficulty = 2;
      heldTile = 2;
   }

   public void placeNextTile() {
      // Partial shuffle: take a random live entry, then move the last live entry into its slot.
      // Example: poolSize 36, pick 10 gives cell 10 (row 1, col 4), pool[10] becomes pool[35], and
      // poolSize drops to 35.
      byte pick = (byte)this.game.randomRange(0, this.poolSize - 1);
      byte cell = this.pool[pick];
      byte tileType = this.typeIndex;
      // When the current type's count reaches 0, the deal steps down one type; with counts summing
      // to 36 and 36 calls, the stock ends exactly empty.
      if (tileCounts[this.typeIndex] > 0) {
         tileType = this.typeIndex;
      } else {
         --this.typeIndex;
         tileType = this.typeIndex;
      }

      --tileCounts[this.typeIndex];
      int row = cell / 6;
      int col = cell % 6;
      board[row][col] = tileType;
      if (pick != this.poolSize - 1) {
         this.pool[pick] = this.pool[this.poolSize - 1];
      }

      --this.poolSize;
   }

   public void generateLevel() {
      int i;
      // Deals every cell; afterwards poolSize is 0.
      for(i = 0; i < 36; ++i) {
         this.placeNextTile();
      }

      for(i = 0; i < 6; ++i) {
         for(int j = 0; j < 6; ++j) {
            // The first 10 found goes in slot 0, and later ones overwrite slot 1; 11s use slots 2
            // and 3 the same way.
            if (board[i][j] == 10 && this.endpoints[0] == 0) {
               this.endpoints[0] = i * 6 + j;
            } else if (board[i][j] == 10 && this.endpoints[0] != 0) {
               this.endpoints[1] = i * 6 + j;
            } else if (board[i][j] == 11 && this.endpoints[2] == 0) {
               this.endpoints[2] = i * 6 + j;
            } else if (board[i][j] == 11 && this.endpoints[2] != 0) {
               this.endpoints[3] = i * 6 + j;
            }

            // Every cell is turned face down here; the steps below turn chosen cells back up.
            board[i][j] += 2000;
            cellStates[i][j] = 0;
         }
      }

      this.pool = new byte[4];

      for(i = 0; i < this.pool.length; ++i) {
         this.pool[i] = (byte)i;
      }

      // Start and end sides are drawn without repetition.
      byte pick = (byte)this.game.randomRange(0, 3);
      this.startSide = this.pool[pick];
      // Example: pick 1 sets startSide 1 and pool becomes {0,3,2,3}, so the draw from indices 0..2
      // can only give 0, 3 or 2.
      this.pool[pick] = this.pool[this.pool.length - 1];
      pick = (byte)this.game.randomRange(0, 2);
      this.endSide = this.pool[pick];
      this.pool = new byte[6];

      for(i = 0; i < this.pool.length; ++i) {
         this.pool[i] = (byte)i;
      }

      pick = (byte)this.game.randomRange(0, 5);
      this.startOffset = this.pool[pick];
      // Same trick as for the sides, so endOffset never equals startOffset.
      this.pool[pick] = this.pool[this.pool.length - 1];
      pick = (byte)this.game.randomRange(0, 4);
      this.endOffset = this.pool[pick];
      // The flow starts pointing inward: side 0 is column 0 with direction 0 (column+1), side 3 is
      // row 5 with direction 3 (row-1).
      this.flowDir = this.startSide;
      if (this.startSide == 0) {
         this.pipeRow = this.startOffset;
         this.pipeCol = 0;
      } else if (this.startSide == 1) {
         this.pipeRow = this.startOffset;
         this.pipeCol = 5;
      } else if (this.startSide == 2) {
         this.pipeRow = 0;
         this.pipeCol = this.startOffset;
      } else if (this.startSide == 3) {
         this.pipeRow = 5;
         this.pipeCol = this.startOffset;
      }

      // Counts face-up cells, starting with the entry tile.
      int placed = 1;
      if (this.startSide == 0) {
         // The entry tile stays face up and comes from three types per side; for example, side 2
         // with pick 2 gives tile 2.
         board[this.pipeRow][this.pipeCol] = this.game.randomRange(1, 3);
      } else if (this.startSide == 1) {
         pick = (byte)this.game.randomRange(1, 3);
         board[this.pipeRow][this.pipeCol] = pick == 1 ? 1 : (pick == 2 ? 4 : 5);
      } else if (this.startSide == 2) {
         pick = (byte)this.game.randomRange(1, 3);
         board[this.pipeRow][this.pipeCol] = pick == 1 ? 0 : (pick == 2 ? 2 : 4);
      } else if (this.startSide == 3) {
         pick = (byte)this.game.randomRange(1, 3);
         board[this.pipeRow][this.pipeCol] = pick == 1 ? 0 : (pick == 2 ? 3 : 5);
      }

      // The exit-side cell is redealt as a face-down tile 0..5, so a 10 or 11 dealt there is
      // replaced.
      if (this.endSide == 0) {
         board[this.endOffset][0] = 2000 + this.game.randomRange(0, 5);
      } else if (this.endSide == 1) {
         board[this.endOffset][5] = 2000 + this.game.randomRange(0, 5);
      } else if (this.endSide == 2) {
         board[0][this.endOffset] = 2000 + this.game.randomRange(0, 5);
      } else if (this.endSide == 3) {
         board[5][this.endOffset] = 2000 + this.game.randomRange(0, 5);
      }

      // Turn a few random tiles face up, the count depending on difficulty.
      int col;
      // Flips one random cell in each row above the pipe row, then below it (row 0 excluded),
      // until placed reaches 5, 4 or 3 for difficulty 0, 1 or 2. Example: difficulty 2 with
      // pipeRow 3 flips one cell in row 2 and one in row 1, then stops at 3.
      for(i = this.pipeRow - 1; i > 0; --i) {
         if ((this.difficulty != 0 || placed >= 5) && (this.difficulty != 1 || placed >= 4) && (this.difficulty != 2 || placed >= 3)) {
            break;
         }

         col = this.game.randomRange(0, 5);
         board[i][col] -= 2000;
         ++placed;
      }

      for(i = this.pipeRow + 1; i < 6; ++i) {
         if ((this.difficulty != 0 || placed >= 5) && (this.difficulty != 1 || placed >= 4) && (this.difficulty != 2 || placed >= 3)) {
            break;
         }

         col = this.game.randomRange(0, 5);
         board[i][col] -= 2000;
         ++placed;
      }

      // Held tile is drawn from 0..tileRange; the special types 10 and 11 become 0.
      heldTile = this.game.randomRange(0, this.tileRange);
      if (heldTile == 10 || heldTile == 11) {
         heldTile = 0;
      }

   }

   public void update() {
      // Only one action is taken per call, in the order left, right, up, down, 27, 29, fire; the
      // cursor stays clamped to 0..5.
      if (!this.game.wasKeyPressed((byte)Canvas.LEFT) && !this.game.wasKeyPressed((byte)20)) {
         if (!this.game.wasKeyPressed((byte)Canvas.RIGHT) && !this.game.wasKeyPressed((byte)22)) {
            if (!this.game.wasKeyPressed((byte)Canvas.UP) && !this.game.wasKeyPressed((byte)18)) {
               if (!this.game.wasKeyPressed((byte)Canvas.DOWN) && !this.game.wasKeyPressed((byte)24)) {
                  if (this.game.wasKeyPressed((byte)27)) {
                     // Speed-up is accepted only once the flow has started and only once a level.
                     if (this.fillTimer >= 300 && this.speedUp == 0) {
                        this.speedUp = 1;
                     }
                  } else if (this.game.wasKeyPressed((byte)29)) {
                     this.game.gameState.screen = 14;
                     this.game.gameState.applyScreen();
                  } else if (this.game.wasKeyPressed((byte)21) || this.game.wasKeyPressed((byte)Canvas.FIRE)) {
                     // Fire flips a face-down cell. On a face-up ordinary cell it swaps in the
                     // held tile, but only while the flow hasn't reached that cell (state 0).
                     if (board[this.cursorRow][this.cursorCol] >= 2000) {
                        board[this.cursorRow][this.cursorCol] -= 2000;
                     } else if (board[this.cursorRow][this.cursorCol] != 10 && board[this.cursorRow][this.cursorCol] != 11 && cellStates[this.cursorRow][this.cursorCol] == 0) {
                        int swapped = board[this.cursorRow][this.cursorCol];
                        board[this.cursorRow][this.cursorCol] = heldTile;
                        heldTile = swapped;
                     }
                  }
               } else if (this.cursorRow < 5) {
                  ++this.cursorRow;
               } else {
                  this.cursorRow = 5;
               }
            } else if (this.cursorRow > 0) {
               --this.cursorRow;
            } else {
               this.cursorRow = 0;
            }
         } else if (this.cursorCol < 5) {
            ++this.cursorCol;
         } else {
            this.cursorCol = 5;
         }
      } else if (this.cursorCol > 0) {
         --this.cursorCol;
      } else {
         this.cursorCol = 0;
      }

      // Clearing keys here makes each press act on one call only.
      this.game.resetKeyState();
   }

   public void render(Graphics g) {
      // The board is drawn 20 pixels lower, and the translate is undone before the bottom
      // indicator.
      g.translate(0, 20);
      g.setColor(0);
      g.fillRect(0, 0, 640, 360);
      this.game.drawLayer(g, this.game.tileFrames, 13312, 1, 200, 0, 0);
      // This outline marks the cursor only on cells that lack a highlight frame; other cells use
      // frame 30+tile further down.
      if (board[this.cursorRow][this.cursorCol] >= 2000 || board[this.cursorRow][this.cursorCol] == 10 || board[this.cursorRow][this.cursorCol] == 11) {
         g.setColor(255, 255, 255);
         g.drawRect(241 + this.cursorCol * 26, 48 + this.cursorRow * 26, 26, 26);
      }

      // the failure flash advances once a frame, not once for each face-up cell
      boolean flashTicked = false;

      for(int row = 0; row < 6; ++row) {
         for(int col = 0; col < 6; ++col) {
            if (board[row][col] >= 2000) {
               this.game.drawLayer(g, this.game.tileFrames, 13312, 0, 254 + col * 26, 61 + row * 26, 0);
            } else {
               if (board[row][col] != 10 && board[row][col] != 11) {
                  // Face-up cells get base frame 3+2*tile here and overlay 2+2*tile later.
                  this.game.drawLayer(g, this.game.tileFrames, 13312, 3 + board[row][col] * 2, 254 + col * 26, 61 + row * 26, 0);
               }

               g.setColor(16711680);
               if (cellStates[row][col] == 2) {
                  g.fillRect(242 + col * 26, 49 + row * 26, 24, 24);
               }

               // Each flash frame lasts 12 renders: flashTick counts up to 11, and the next render
               // resets it. After frame 3 the next step ends the failure, so screen 38 comes about
               // 48 renders after failing.
               if (this.failed == 1) {
                  this.game.drawLayer(g, this.game.tileFrames, 13312, 25 + this.flashFrame, 254 + this.pipeCol * 26, 61 + this.pipeRow * 26, 0);
                  if (!flashTicked) {
                     flashTicked = true;
                     if (this.flashTick > 10) {
                        this.flashTick = 0;
                        if (this.flashFrame < 3) {
                           ++this.flashFrame;
                        } else {
                           this.flashFrame = 0;
                           this.failed = 0;
                           this.game.gameState.screen = 38;
                           this.game.gameState.applyScreen();
                        }
                     } else {
                        ++this.flashTick;
                     }
                  }
               } else if (row == this.pipeRow && col == this.pipeCol) {
                  // At 299 the entry cell is checked: a face-down tile, or one with no exit for
                  // flowDir, fails the level. The cell is marked as entered either way.
                  if (this.fillTimer < 300) {
                     ++this.fillTimer;
                     if (this.fillTimer == 299) {
                        if (board[this.pipeRow][this.pipeCol] > 2000 || TileOffsets.offsets[board[this.pipeRow][this.pipeCol]][this.flowDir] == -1) {
                           this.failed = 1;
                        }

                        cellStates[this.pipeRow][this.pipeCol] = 1;
                     }
                  } else {
                     this.currentTile = board[this.pipeRow][this.pipeCol];
                     // flowBonus gains 2 a frame, so at 0 it passes 30 after 16 frames and
                     // flowLength grows on the 17th; that is 1 pixel at difficulty 0, otherwise 2.
                     // Speed-up instead adds 4 every frame, filling 24 pixels in 6 frames.
                     if (this.speedUp == 0 && this.flowBonus > 30) {
                        this.flowBonus = 0;
                        this.flowLength += this.difficulty == 0 ? 1 : 2;
                     } else if (this.speedUp == 1) {
                        this.flowBonus = 0;
                        this.flowLength += 4;
                     } else {
                        this.flowBonus += 2;
                     }

                     if (this.flowLength > 24) {
                        this.flowLength = 24;
                     }

                     // Tiles 6 and 7 add bonus so the fill speeds up; tiles 8 and 9 take it away
                     // except at difficulty 0. Tiles 0/6/8 fill vertically and 1/7/9 horizontally.
                     // Tiles 10 and 11 still fill but draw nothing here.
                     switch(this.currentTile) {
                     case 0:
                     case 6:
                     case 8:
                        if (this.currentTile == 8) {
                           this.flowBonus -= this.difficulty == 0 ? 0 : 1;
                        } else if (this.currentTile == 6) {
                           this.flowBonus += this.difficulty == 0 ? 1 : 2;
                        }

                        switch(this.flowDir) {
                        case 2:
                           g.fillRect(242 + this.pipeCol * 26, 49 + this.pipeRow * 26, 24, this.flowLength);
                           break;
                        case 3:
                           // For upward flow the bar grows from the cell's bottom edge; at
                           // flowLength 24 it starts 1 pixel below the top.
                           g.fillRect(242 + this.pipeCol * 26, 49 + this.pipeRow * 26 + 26 - 1 - this.flowLength, 24, this.flowLength);
                        }
                        break;
                     case 1:
                     case 7:
                     case 9:
                        if (this.currentTile == 9) {
                           this.flowBonus -= this.difficulty == 0 ? 0 : 1;
                        } else if (this.currentTile == 7) {
                           this.flowBonus += this.difficulty == 0 ? 1 : 2;
                        }

                        switch(this.flowDir) {
                        case 0:
                           g.fillRect(242 + this.pipeCol * 26, 49 + this.pipeRow * 26, this.flowLength, 24);
                           break;
                        case 1:
                           g.fillRect(242 + this.pipeCol * 26 + 26 - 1 - this.flowLength, 49 + this.pipeRow * 26, this.flowLength, 24);
                        }
                        break;
                     case 2:
                        switch(this.flowDir) {
                        case 0:
                           // Bends pick one of 10 frames by progress: flowLength 13 gives 130/26 =
                           // 5, so frame 75 here.
                           this.game.drawLayer(g, this.game.tileFrames, 13312, 70 + this.flowLength * 10 / 26, 254 + this.pipeCol * 26, 61 + this.pipeRow * 26, 0);
                           break;
                        case 2:
                           this.game.drawLayer(g, this.game.tileFrames, 13312, 80 + this.flowLength * 10 / 26, 254 + this.pipeCol * 26, 61 + this.pipeRow * 26, 2);
                        }
                        break;
                     case 3:
                        switch(this.flowDir) {
                        case 0:
                           this.game.drawLayer(g, this.game.tileFrames, 13312, 50 + this.flowLength * 10 / 26, 254 + this.pipeCol * 26, 61 + this.pipeRow * 26, 0);
                           break;
                        case 3:
                           this.game.drawLayer(g, this.game.tileFrames, 13312, 60 + this.flowLength * 10 / 26, 254 + this.pipeCol * 26, 61 + this.pipeRow * 26, 2);
                        }
                        break;
                     case 4:
                        switch(this.flowDir) {
                        case 1:
                           this.game.drawLayer(g, this.game.tileFrames, 13312, 70 + this.flowLength * 10 / 26, 254 + this.pipeCol * 26, 61 + this.pipeRow * 26, 2);
                           break;
                        case 2:
                           this.game.drawLayer(g, this.game.tileFrames, 13312, 80 + this.flowLength * 10 / 26, 254 + this.pipeCol * 26, 61 + this.pipeRow * 26, 0);
                        }
                        break;
                     case 5:
                        switch(this.flowDir) {
                        case 1:
                           this.game.drawLayer(g, this.game.tileFrames, 13312, 50 + this.flowLength * 10 / 26, 254 + this.pipeCol * 26, 61 + this.pipeRow * 26, 2);
                           break;
                        case 3:
                           this.game.drawLayer(g, this.game.tileFrames, 13312, 60 + this.flowLength * 10 / 26, 254 + this.pipeCol * 26, 61 + this.pipeRow * 26, 0);
                        }
                     }

                     // The current cell is full: move the flow on to the next cell.
                     if (this.flowLength >= 24) {
                        this.flowLength = 0;
                        // The offsets table maps the tile and entry direction to the exit
                        // direction. The entry checks have already rejected tiles whose entry is
                        // -1.
                        cellStates[this.pipeRow][this.pipeCol] = 2;
                        this.flowDir = TileOffsets.offsets[this.currentTile][this.flowDir];
                        switch(this.flowDir) {
                        case 0:
                           ++this.pipeCol;
                           break;
                        case 1:
                           --this.pipeCol;
                           break;
                        case 2:
                           ++this.pipeRow;
                           break;
                        case 3:
                           --this.pipeRow;
                        }

                        // Stepping off the grid wins only on the end side and at endOffset.
                        // Landing on a face-down cell, on a tile with no exit for the new
                        // direction, or off the grid anywhere else fails.
                        if (this.endSide == 0 && this.pipeCol == -1 && this.endOffset == this.pipeRow) {
                           this.game.gameState.screen = 39;
                        } else if (this.endSide == 1 && this.pipeCol == 6 && this.endOffset == this.pipeRow) {
                           this.game.gameState.screen = 39;
                        } else if (this.endSide == 2 && this.pipeRow == -1 && this.endOffset == this.pipeCol) {
                           this.game.gameState.screen = 39;
                        } else if (this.endSide == 3 && this.pipeRow == 6 && this.endOffset == this.pipeCol) {
                           this.game.gameState.screen = 39;
                        } else if (this.pipeRow < 6 && this.pipeCol < 6 && this.pipeRow >= 0 && this.pipeCol >= 0) {
                           if (board[this.pipeRow][this.pipeCol] >= 2000) {
                              this.failed = 1;
                           } else if (TileOffsets.offsets[board[this.pipeRow][this.pipeCol]][this.flowDir] == -1) {
                              this.failed = 1;
                           } else {
                              cellStates[this.pipeRow][this.pipeCol] = 1;
                              this.currentTile = board[this.pipeRow][this.pipeCol];
                           }
                        } else {
                           this.failed = 1;
                        }

                        // markComplete runs first so the next reset builds a random level; the
                        // cutscene model needs its frames before the animator gets it.
                        if (this.game.gameState.screen == 39) {
                           this.markComplete();
                           this.game.gameState.applyScreen();
                           this.game.cutsceneFrames = Resources.loadFrames(29697);
                           this.game.cutsceneModel = Resources.loadModel(29696);
                           this.game.cutsceneModel.setParts(this.game.cutsceneFrames);
                           this.game.cutscene = new Animator();
                           this.game.cutscene.setData(this.game.cutsceneModel);
                           this.game.cutscene.setSequence(0);
                           this.game.difficulty2 = 1;
                           this.game.gameState.screenTimer = 0;
                        }
                     }
                  }
               }

               if (board[row][col] != 10 && board[row][col] != 11) {
                  // The cursor cell uses highlight frame 30+tile; tiles 10 and 11 keep their plain
                  // overlay.
                  this.game.drawLayer(g, this.game.tileFrames, 13312, this.cursorRow == row && this.cursorCol == col ? 30 + board[row][col] : 2 + board[row][col] * 2, 254 + col * 26, 61 + row * 26, 0);
               } else {
                  this.game.drawLayer(g, this.game.tileFrames, 13312, 2 + board[row][col] * 2, 254 + col * 26, 61 + row * 26, 0);
               }
            }
         }
      }

      // The held tile is drawn with both its overlay and base frames at a fixed spot below the
      // grid.
      this.game.drawLayer(g, this.game.tileFrames, 13312, 2 + heldTile * 2, 256, 259, 0);
      this.game.drawLayer(g, this.game.tileFrames, 13312, 3 + heldTile * 2, 256, 259, 0);
      // Side 0/1 markers sit left or right of the grid (x 226 or 395) at the offset's row; side
      // 2/3 markers sit above or below it at the offset's column.
      if (this.startSide < 2) {
         this.game.drawLayer(g, this.game.tileFrames, 13312, 40 + this.startSide, 226 + this.startSide * 169, 44 + this.startOffset * 26, 0);
      } else {
         this.game.drawLayer(g, this.game.tileFrames, 13312, 40 + this.startSide, 238 + this.startOffset * 26, 34 + (this.startSide - 2) * 169, 0);
      }

      if (this.endSide < 2) {
         this.game.drawLayer(g, this.game.tileFrames, 13312, 44 + this.endSide, 226 + this.endSide * 172, 44 + this.endOffset * 26, 0);
      } else {
         this.game.drawLayer(g, this.game.tileFrames, 13312, 44 + this.endSide, 247 + this.endOffset * 26, 32 + (this.endSide - 2) * 172, 0);
      }

      g.translate(0, -20);
      // Alternates frames 48 and 49 as flowLength passes each pair of pixels: 0–1 gives 48, 2–3
      // gives 49.
      this.game.drawLayer(g, this.game.tileFrames, 13312, 48 + (this.flowLength >> 1 & 1), 5, 10, 0);
   }

   public void markComplete() {
      // With stateIndex 1, reset takes the generateLevel path.
      this.game.stateIndex = 1;
   }
}
