/**
 * Keeps the state of an 8 by 8 pipe board: tile values, a wear phase per cell for tiles being
 * swapped, bonus markers, and parallel arrays for pieces that sink and replace tiles and for item
 * slots that appear on pipe cells. loadLevel sets limits from GameplayScreen.mode and must run
 * before generateBoard and the allocate methods. Each tick, updatePieces, updateEnemies and
 * updateEnemySpawn advance their timers. Directions 0 to 3 step the second index down, the first
 * index down, the second index up and the first index up. moveCursor, the exit tables and drawFlow
 * all share these directions.
 */
public class PipeBoard {
  /**
   * Indexed by levelIndex 0..14 in mode 0 as {item goal, base enemy count}.
   */
  public static final int[][] levelTable = new int[][] { { 3, 2 }, { 4, 2 }, { 4, 3 }, { 5, 3 }, { 5, 4 }, { 3, 2 }, { 4, 3 }, { 4, 4 }, { 5, 4 }, { 5, 5 }, { 4, 3 }, { 4, 4 }, { 5, 5 }, { 5, 5 },
    { 5, 5 } };

  /**
   * Maps a tile value 0..8 and the direction the flow travels as it enters to the direction it
   * leaves, or -1 where the tile has no opening. Tiles 0..3 each join one pair of directions with
   * a turn, 4 and 5 pass one axis straight through, and 6, 7 and 8 accept all four; tile 0 entered
   * with direction 2 leaves with 1.
   */
  public static final short[][] pipeExits = new short[][] { { -1, -1, 1, 0 }, { -1, 0, 3, -1 }, { 3, 2, -1, -1 }, { 1, -1, -1, 2 }, { 0, -1, 2, -1 }, { -1, 1, -1, 3 }, { 3, 2, 1, 0 },
    { 1, 0, 3, 2 }, { 0, 1, 2, 3 } };

  /**
   * Piece number 0..17 for drawPipePiece, drawn on a tile when the flow leaves it in the given
   * direction and goes on; entries are non-negative exactly for the directions pipeExits lets that
   * tile exit toward.
   */
  public static final short[][] pipeStraightTable = new short[][] { { 5, 5, -1, -1 }, { 4, -1, -1, 4 }, { -1, -1, 10, 10 }, { -1, 11, 11, -1 }, { 12, -1, 12, -1 }, { -1, 15, -1, 15 },
    { 5, 5, 10, 10 }, { 4, 11, 11, 4 }, { 12, 15, 12, 15 } };

  /**
   * Same indexing as pipeStraightTable, giving the piece drawn on the last tile when the neighbour
   * in that direction cannot take the flow.
   */
  public static final short[][] pipeTurnTable = new short[][] { { 8, 1, -1, -1 }, { 9, -1, -1, 0 }, { -1, -1, 3, 6 }, { -1, 7, 2, -1 }, { 13, -1, 14, -1 }, { -1, 17, -1, 16 },
    { 8, 1, 3, 6 }, { 9, 7, 2, 0 }, { 13, 17, 14, 16 } };

  /**
   * Inset of each piece inside its 26-pixel cell along the first board index; 11 plus a 15-pixel
   * piece ends exactly at 26.
   */
  public static final byte[] offsetX = new byte[] { 11, 0, 0, 11, 11, 0, 11, 0, 0, 11, 11, 0, 11, 11, 11, 0, 0, 0 };

  /**
   * Same inset along the second board index.
   */
  public static final byte[] offsetY = new byte[] { 0, 0, 11, 11, 0, 0, 11, 11, 0, 0, 11, 11, 0, 0, 0, 11, 11, 11 };

  /**
   * Tile value per cell; drawPipePiece turns the first index into the x pixel and the second into
   * y.
   */
  private short[][] tiles = new short[8][8];

  /**
   * Swap phase per cell: 0 at rest, up to 6 while a piece sinks the tile, on to 12 while the new
   * tile rises, then back to 0; non-zero cells can't be rotated and stop the flow.
   */
  private byte[][] wear = new byte[8][8];

  /**
   * -1 for no bonus, otherwise 0 or 1 choosing the bonus sprite; wall cells always get -1.
   */
  private short[][] bonusLevels = new short[8][8];

  /**
   * Piece slots in use; mode 0 also sizes the piece arrays with it, while other modes allocate 8.
   */
  public int pieceCount;

  private int moves;

  /**
   * Piece arrays are parallel and indexed by slot; position is -1 until the slot is first placed.
   */
  private int[] pieceCol;

  private int[] pieceRow;

  private short[] pieceState;

  /**
   * Ticks a piece counts before its state handler runs; resetPiece sets 100.
   */
  private int[] pieceTimer;

  private int[] pieceStateTime;

  public int maxWalls;

  /**
   * Walls on the board; new walls are drawn only while it is below maxWalls, and replacing a wall
   * gives its count back.
   */
  private int wallCount;

  public int maxBonus;

  private int bonusCount;

  private int cursorRow;

  private int cursorCol;

  /**
   * Items to collect: levelTable column 0 in mode 0, 10 in the other modes.
   */
  public int itemGoal;

  /**
   * The enemies are the items shown on cells. In mode 0 slot 0 is the stage's item and the
   * others are twists (frames 4..7) or items to collect (frame 8); in the endless maps every
   * slot is an item to collect.
   */
  public int enemyCount;

  /**
   * Sprite column (18 pixels each) in image 19: slot 0 in mode 0 uses 9 + world*5 + collected,
   * other mode 0 slots use 4..8, and the other modes use 8.
   */
  private int[] enemyFrame;

  private int[] enemyPhase;

  private int[] enemyRow;

  private int[] enemyCol;

  /**
   * 1 waiting, 2 shown (drawn and found by findEnemyAt); state 3 goes back to waiting like state 2
   * when its time is up.
   */
  private short[] enemyState;

  private int[] enemyNextTime;

  /**
   * Ticks spent in the current state; the state changes once it reaches enemyNextTime.
   */
  private int[] enemyAge;

  /**
   * Random part of every delay, which is (base + 0..range-1) * 10 ticks with base 2 while waiting
   * and 10 while shown; range 4 gives waits of 20..50 and showings of 100..130.
   */
  private int enemyTimerRange;

  private byte flowLength;

  /**
   * Mode values other than 0..2 keep the limits from the previous call; the cursor starts on the
   * source cell at the centre.
   */
  public void loadLevel(int levelIndex) {
    this.cursorRow = 4;
    this.cursorCol = 4;
    this.wallCount = 0;
    this.moves = 0;
    this.bonusCount = 0;
    switch (GameplayScreen.mode) {
      case 0:
        // Level 7 gives 7/5 + 7%5 + 1 = 4 pieces and walls at most, maxBonus 5 + 2 + 1 = 8, and 1 +
        // 4 = 5 enemies.
        this.pieceCount = levelIndex / 5 + levelIndex % 5 + 1;
        this.maxWalls = levelIndex / 5 + levelIndex % 5 + 1;
        // The /5*5 and %5 terms add back up to levelIndex, so maxBonus is levelIndex + 1, from 1
        // at level 0 to 15 at level 14.
        this.maxBonus = levelIndex / 5 * 5 + levelIndex % 5 + 1;
        this.itemGoal = levelTable[levelIndex][0];
        // One more enemy every five levels on top of the table base: level 14 gives 2 + 5 = 7.
        this.enemyCount = levelIndex / 5 + levelTable[levelIndex][1];
        this.enemyTimerRange = 4;
        break;
      case 1:
      case 2:
        this.pieceCount = 1;
        this.maxWalls = 1;
        this.maxBonus = 1;
        this.itemGoal = 10;
        this.enemyCount = 3;
        this.enemyTimerRange = 5;
        break;
    }
    this.flowLength = 0;
  }

  /**
   * Fills the cells one by one, retrying random picks that break the border or centre rules, and
   * counts walls and bonuses against the limits from loadLevel. It relies on loadLevel having
   * zeroed wallCount and bonusCount, then sets the source and its neighbour.
   */
  public void generateBoard(int world, int stage, int heading) {
    boolean regenerate = false;
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        // randomInt(11) yields 0..10 and can place walls; once maxWalls walls exist,
        // randomInt(9) keeps to 0..8.
        int maxIndex = (this.wallCount < this.maxWalls) ? 11 : 9;
        // border cells may not hold blocking tiles, the cells around the source may not hold walls
        do {
          regenerate = false;
          this.tiles[x][y] = (short) GameScreenCanvas.randomInt(maxIndex);
          if (x == 0 || y == 0 || x == 7 || y == 7) {
            if (isBlockingTile(this.tiles[x][y]))
              regenerate = true;
          } else if (x == 4 && y == 4 || x == 3 && y == 4 || x == 5 && y == 4 || x == 4 && y == 3 || x == 4 && y == 5) {
            if (isWallTile(this.tiles[x][y]))
              regenerate = true;
          }
        } while (regenerate);
        if (isWallTile(this.tiles[x][y])) {
          this.wallCount++;
          // A wall cell never carries a bonus.
          this.bonusLevels[x][y] = -1;
        } else if (this.bonusCount < this.maxBonus) {
          // Each non-wall cell gets a bonus with chance 1 in 64/maxBonus until maxBonus exist:
          // maxBonus 8 gives 1 in 8, and maxBonus 15 gives 1 in 4 through integer division.
          if (GameScreenCanvas.randomInt(64 / this.maxBonus) == 0) {
            this.bonusLevels[x][y] = (short) GameScreenCanvas.randomInt(2);
            this.bonusCount++;
          } else {
            this.bonusLevels[x][y] = -1;
          }
        } else {
          this.bonusLevels[x][y] = -1;
        }
        // Every cell starts at rest, so it can be rotated and carry flow.
        this.wear[x][y] = 0;
      }
    }
    int row = 4;
    int col = 4;
    // Walls were kept off these five cells, so overwriting them with the source and its neighbour
    // leaves wallCount correct. The neighbour lies in the train's heading.
    this.tiles[row][col] = 8;
    switch (heading) {
      case 0:
        this.tiles[row][col - 1] = 7;
        return;
      case 1:
        this.tiles[row - 1][col] = 7;
        return;
      case 2:
        this.tiles[row][col + 1] = 6;
        return;
      case 3:
        this.tiles[row + 1][col] = 6;
        return;
    }
  }

  /**
   * Must follow loadLevel and come before resetAllPieces; in modes other than 0 the eight slots
   * exceed the pieceCount of 1.
   */
  public void allocatePieces() {
    int count = (GameplayScreen.mode == 0) ? this.pieceCount : 8;
    this.pieceCol = new int[count];
    this.pieceRow = new int[count];
    this.pieceState = new short[count];
    this.pieceStateTime = new int[count];
    this.pieceTimer = new int[count];
  }

  /**
   * Off-board position, waiting state, and the piece appears once updatePieces has counted 100
   * ticks.
   */
  public void resetPiece(int pieceIdx) {
    this.pieceCol[pieceIdx] = -1;
    this.pieceRow[pieceIdx] = -1;
    this.pieceState[pieceIdx] = 1;
    this.pieceStateTime[pieceIdx] = 0;
    this.pieceTimer[pieceIdx] = 100;
  }

  public void resetAllPieces() {
    for (int i = 0; i < this.pieceCount; i++)
      resetPiece(i);
  }

  /**
   * Puts slot 0 in the waiting state; updateEnemySpawn places it once enemyAge passes a delay of
   * 20..50 ticks in mode 0 (20..60 in the other modes).
   */
  public void spawnPlayerEnemy() {
    this.enemyState[0] = 1;
    this.enemyAge[0] = 0;
    this.enemyNextTime[0] = (2 + GameScreenCanvas.randomInt(this.enemyTimerRange)) * 10;
  }

  /**
   * Must follow loadLevel; in modes other than 0, eight slots are allocated while enemyCount is 3.
   */
  public void allocateEnemies() {
    int count = (GameplayScreen.mode == 0) ? this.enemyCount : 8;
    this.enemyFrame = new int[count];
    this.enemyPhase = new int[count];
    this.enemyRow = new int[count];
    this.enemyCol = new int[count];
    this.enemyState = new short[count];
    this.enemyAge = new int[count];
    this.enemyNextTime = new int[count];
  }

  /**
   * Slot 0 is skipped here; spawnPlayerEnemy and updateEnemySpawn handle it.
   */
  public void spawnAllEnemies() {
    for (int i = 1; i < this.enemyCount; i++)
      spawnEnemy(i);
  }

  public void spawnEnemy(int index) {
    this.enemyState[index] = 1;
    this.enemyAge[index] = 0;
    this.enemyNextTime[index] = (2 + GameScreenCanvas.randomInt(this.enemyTimerRange)) * 10;
  }

  /**
   * A cell rejects an item when it holds no pipe or another slot's stored position equals it.
   * Stored positions count in every state, so slots never placed still sit at (0,0) from array
   * creation.
   */
  private boolean isEnemyBlocked(int row, int col, int self) {
    if (!isPipeTile(this.tiles[row][col]))
      return true;
    for (int i = 0; i < this.enemyCount; i++) {
      if (i != self && this.enemyRow[i] == row && this.enemyCol[i] == col)
        return true;
    }
    return false;
  }

  // tile values: 0-3 straight, 4-7 bend, 8 source, 9-10 wall
  public boolean isWallTile(int tileValue) {
    return (tileValue >= 9 && tileValue < 11);
  }

  public boolean isPipeTile(int tileValue) {
    return (tileValue >= 0 && tileValue < 9);
  }

  public boolean isSourceTile(int tileValue) {
    return (tileValue >= 8 && tileValue < 9);
  }

  public boolean isBendTile(int tileValue) {
    return (tileValue >= 4 && tileValue < 8);
  }

  public boolean isStraightTile(int tileValue) {
    return (tileValue >= 0 && tileValue < 4);
  }

  /**
   * The source and tiles 4 and 5 are kept off border cells and off the cells chosen for slot 0.
   */
  private boolean isBlockingTile(int tileValue) {
    return (isSourceTile(tileValue) || (tileValue >= 4 && tileValue < 6));
  }

  /**
   * True when the cell is on the board and its tile has an opening for flow travelling in
   * fromExit, which matches pipeExits[tile][fromExit] != -1 for every pipe tile. Walls and
   * off-board cells give false; tile 2, for example, accepts fromExit 0 and 1 only.
   */
  public boolean canFlowInto(int fromExit, int row, int col) {
    if (row < 0 || row >= 8 || col < 0 || col >= 8)
      return false;
    if (isPipeTile(this.tiles[row][col])) {
      if (this.tiles[row][col] == 8 || this.tiles[row][col] == 6 || this.tiles[row][col] == 7)
        return true;
      switch (fromExit) {
        case 0:
          if (this.tiles[row][col] == 4 || this.tiles[row][col] == 2 || this.tiles[row][col] == 3)
            return true;
          break;
        case 1:
          if (this.tiles[row][col] == 5 || this.tiles[row][col] == 1 || this.tiles[row][col] == 2)
            return true;
          break;
        case 2:
          if (this.tiles[row][col] == 4 || this.tiles[row][col] == 0 || this.tiles[row][col] == 1)
            return true;
          break;
        case 3:
          if (this.tiles[row][col] == 5 || this.tiles[row][col] == 0 || this.tiles[row][col] == 3)
            return true;
          break;
      }
    }
    return false;
  }

  /**
   * Reads pipeExits without a bounds check, so row and col must be on the board; a wall gives -1.
   */
  public short exitDirection(int fromDir, int row, int col) {
    if (isPipeTile(this.tiles[row][col]))
      return pipeExits[this.tiles[row][col]][fromDir];
    return -1;
  }

  /**
   * The cell bobs by its wear: phases 0..5 add wear*4 pixels and 6..12 add (12-wear)*4, so phases
   * 3 and 9 both shift it 12 pixels and 6 shifts it the most, 24. Pipes come from image 20+world
   * at column tile*26, and walls from image 16 at column (tile-9)*26 and row world*26.
   */
  public void drawTile(GraphicsContext g, int x, int y, int row, int col, int world) {
    int yOffset = y + ((this.wear[row][col] < 6) ? (this.wear[row][col] * 4) : ((12 - this.wear[row][col]) * 4));
    if (isPipeTile(this.tiles[row][col] % 100)) {
      g.drawSpriteRegion(20 + world, x + 7, yOffset + 23, 26, 26, -((this.tiles[row][col] % 100) * 26), 0);
      return;
    }
    if (isWallTile(this.tiles[row][col] % 100))
      g.drawSpriteRegion(16, x + 7, yOffset + 23, 26, 26, -((this.tiles[row][col] % 100 - 9) * 26), -(world * 26));
  }

  // follows the connected pipes from the given pixel position and draws the flow through them
  public void drawFlow(GraphicsContext g, int posX, int posY, short startDir) {
    // Starts on cell (posX/26, posY/26) heading startDir. Each step draws the current cell's
    // straight piece, moves to the neighbour if it takes the flow and is at rest, and gets the new
    // heading from exitDirection. The trace ends with a turn piece on the first cell it can't
    // leave, or when it is back on the start cell heading startDir.
    boolean repeat = true;
    this.flowLength = 1;
    int r1 = posX / 26;
    int c1 = posY / 26;
    // r2 and c2 start equal to r1 and c1 and are copied back after each move, so each step changes
    // only the coordinate its case sets.
    int r2 = posX / 26;
    int c2 = posY / 26;
    int dir = 1;
    short nextDir = startDir;
    do {
      repeat = true;
      switch (nextDir) {
        case 0:
          c2 = c1 - 1;
          break;
        case 1:
          r2 = r1 - 1;
          break;
        case 2:
          c2 = c1 + 1;
          break;
        case 3:
          r2 = r1 + 1;
          break;
      }
      // A sinking or rising neighbour ends the flow just like a closed one.
      if (canFlowInto(nextDir, r2, c2) && this.wear[r2][c2] == 0) {
        drawPipePiece(g, pipeStraightTable[this.tiles[r1][c1]][nextDir], r1, c1);
        r1 = r2;
        c1 = c2;
        nextDir = exitDirection(nextDir, r1, c1);
        // Being back at the start with the start heading means the path closed into a loop;
        // without this stop the deterministic trace would repeat it forever.
        if (r1 == posX / 26 && c1 == posY / 26 && nextDir == startDir) {
          drawPipePiece(g, pipeStraightTable[this.tiles[r1][c1]][nextDir], r1, c1);
          break;
        }
        this.flowLength = (byte) (this.flowLength + 1);
        continue;
      }
      drawPipePiece(g, pipeTurnTable[this.tiles[r1][c1]][nextDir], r1, c1);
      repeat = false;
    } while (repeat);
  }

  /**
   * Pieces 0..11 are 15x15 cells of a six-wide grid at x 98, so piece 8 is read from x 98+2*15=128
   * and y 15. Pieces 12..14 are 4x26 strips at x 86, 90 and 94, and pieces 15..17 are 26x4 strips
   * at x 60 and y 0, 4 and 8, all from image 14.
   */
  private void drawPipePiece(GraphicsContext g, short piece, int row, int col) {
    int w = 0, h = 0, srcX = 0, srcY = 0;
    int dstX = row * 26 + offsetX[piece];
    int dstY = col * 26 + offsetY[piece];
    if (piece >= 0 && piece < 12) {
      w = 15;
      h = 15;
      srcX = 98 + piece % 6 * w;
      srcY = piece / 6 * h;
    } else if (piece >= 12 && piece < 15) {
      w = 4;
      h = 26;
      srcX = 86 + piece % 3 * w;
      srcY = 0;
    } else if (piece >= 15 && piece < 18) {
      w = 26;
      h = 4;
      srcX = 60;
      srcY = piece % 3 * h;
    }
    g.drawSpriteRegion(14, dstX + 7, dstY + 23, w, h, -srcX, -srcY);
  }

  /**
   * Draws the 18x18 sprite 8 pixels into the cell with the same wear bob as drawTile; while wear
   * is non-zero, yFill shortens the sprite so it ends at the cell's bottom edge.
   */
  public void drawBonus(GraphicsContext g, int row, int col, int world) {
    int yFill = 0;
    if (this.bonusLevels[row][col] == -1)
      return;
    int sx = row * 26 + 8;
    int sy = col * 26 + 8;
    int xOffset;
    sy += (this.wear[row][col] < 6) ? (this.wear[row][col] * 4) : ((12 - this.wear[row][col]) * 4);
    // World 0 uses sprite columns 0 and 1, and other worlds use columns 2 and 3, each 18 pixels
    // wide.
    if (world == 0) {
      xOffset = this.bonusLevels[row][col] * 18;
    } else {
      xOffset = (2 + this.bonusLevels[row][col]) * 18;
    }
    if (this.wear[row][col] > 0)
      if (sy > (col + 1) * 26) {
        yFill = 18;
      } else if (sy + 18 > (col + 1) * 26) {
        yFill = (sy + 18) % 26;
      } else {
        yFill = sy;
      }
    g.drawSpriteRegion(19, sx + 7, sy + 23, 18, 18 - yFill, -xOffset, 0);
  }

  public void drawEnemies(GraphicsContext g) {
    for (int i = 0; i < this.enemyCount; i++)
      drawEnemy(g, i);
  }

  /**
   * Only shown slots are drawn, 8 pixels into the cell at column frame*18, with the same wear bob
   * and cropping as drawBonus.
   */
  public void drawEnemy(GraphicsContext g, int index) {
    int yFill = 0;
    if (this.enemyState[index] != 2)
      return;
    int frame = this.enemyFrame[index];
    // blink before disappearing
    if (this.enemyNextTime[index] - this.enemyAge[index] < 40 && this.enemyAge[index] % 5 <= 2)
      return;
    if (this.enemyNextTime[index] - this.enemyAge[index] < 90 && this.enemyAge[index] % 10 == 5)
      return;
    int sx = this.enemyRow[index] * 26 + 8;
    int sy = this.enemyCol[index] * 26 + 8;
    int xOffset = frame * 18;
    sy += (this.wear[this.enemyRow[index]][this.enemyCol[index]] < 6) ? (this.wear[this.enemyRow[index]][this.enemyCol[index]] * 4) : ((12 - this.wear[this.enemyRow[index]][this.enemyCol[index]]) * 4);
    if (this.wear[this.enemyRow[index]][this.enemyCol[index]] > 0)
      if (sy > (this.enemyCol[index] + 1) * 26) {
        yFill = 18;
      } else if (sy + 18 > (this.enemyCol[index] + 1) * 26) {
        yFill = (sy + 18) % 26;
      } else {
        yFill = sy;
      }
    g.drawSpriteRegion(19, sx + 7, sy + 23, 18, 18 - yFill, -xOffset, 0);
  }

  /**
   * Shown pieces blink, visible while stateTime % 10 is 0..4, drawn as a 22x22 sprite one pixel
   * inside the cell.
   */
  public void drawPieces(GraphicsContext g) {
    for (int i = 0; i < this.pieceCount; i++) {
      if (this.pieceState[i] == 2 && this.pieceStateTime[i] % 10 < 5)
        g.drawSpriteRegion(15, this.pieceCol[i] * 26 + 1 + 7, this.pieceRow[i] * 26 + 1 + 23, 22, 22, 0, 0);
    }
  }

  // rotates the tile under the cursor
  public void applyPlayerInput(LevelState levelState) {
    // Cells that LevelState reports as locked are left alone, as are moving tiles, walls and the
    // source.
    if (levelState.isLocked(this.cursorRow, this.cursorCol))
      return;
    if (!isPipeTile(this.tiles[this.cursorRow][this.cursorCol]) || this.wear[this.cursorRow][this.cursorCol] != 0)
      return;
    if (isSourceTile(this.tiles[this.cursorRow][this.cursorCol] % 100))
      return;
    if (isBendTile(this.tiles[this.cursorRow][this.cursorCol] % 100)) {
      // Tiles 4..7 swap in pairs by parity, 4 with 5 and 6 with 7; per pipeExits, 4 and 5 are the
      // two straight axes and 6 and 7 the two four-way tiles.
      if (this.tiles[this.cursorRow][this.cursorCol] % 2 == 0) {
        this.tiles[this.cursorRow][this.cursorCol] = (short) (this.tiles[this.cursorRow][this.cursorCol] + 1);
      } else {
        this.tiles[this.cursorRow][this.cursorCol] = (short) (this.tiles[this.cursorRow][this.cursorCol] - 1);
      }
    } else if (isStraightTile(this.tiles[this.cursorRow][this.cursorCol] % 100)) {
      // Tiles 0..3 cycle 0, 1, 2, 3 and back to 0.
      if (this.tiles[this.cursorRow][this.cursorCol] % 4 == 3) {
        this.tiles[this.cursorRow][this.cursorCol] = (short) (this.tiles[this.cursorRow][this.cursorCol] - 3);
      } else {
        this.tiles[this.cursorRow][this.cursorCol] = (short) (this.tiles[this.cursorRow][this.cursorCol] + 1);
      }
    }
  }

  /**
   * Advances slot 0 only while it waits; once enemyAge passes enemyNextTime, the item is placed
   * and shown for (10 + 0..range-1) * 10 ticks.
   */
  public void updateEnemySpawn(int world, int collected) {
    if (this.enemyState[0] != 1)
      return;
    this.enemyAge[0] = this.enemyAge[0] + 1;
    if (this.enemyAge[0] > this.enemyNextTime[0]) {
      do {
        // randomInt(8) + 1 is 1..8 clamped to 6, so each axis gets 1..6 with 6 at chance 3/8; the
        // loop retries until the cell is a free pipe that is not a blocking tile.
        this.enemyRow[0] = Math.min(GameScreenCanvas.randomInt(8) + 1, 6);
        this.enemyCol[0] = Math.min(GameScreenCanvas.randomInt(8) + 1, 6);
      } while (isEnemyBlocked(this.enemyRow[0], this.enemyCol[0], 0) || isBlockingTile(this.tiles[this.enemyRow[0]][this.enemyCol[0]]));
      this.enemyState[0] = 2;
      this.enemyAge[0] = 0;
      this.enemyNextTime[0] = (10 + GameScreenCanvas.randomInt(this.enemyTimerRange)) * 10;
      if (GameplayScreen.mode == 0) {
        // In mode 0 the frame is the next item of the world: world 1 with 2 collected gives 16.
        this.enemyFrame[0] = 9 + world * 5 + collected;
      } else {
        this.enemyFrame[0] = 8;
      }
    }
  }

  /**
   * Slots 1 and up change state when enemyAge reaches enemyNextTime, one tick sooner than the >
   * test used for slot 0.
   */
  public void updateEnemies() {
    int index = 0;
    for (int i = 1; i < this.enemyCount; i++) {
      if (this.enemyAge[i] < this.enemyNextTime[i]) {
        this.enemyAge[i] = this.enemyAge[i] + 1;
      } else {
        this.enemyAge[i] = 0;
        switch (this.enemyState[i]) {
          // A waiting slot is placed on any free pipe cell 0..7 and shown for 100..130 ticks in
          // mode 0; randomInt(5) gives frames 4..8.
          case 1:
            this.enemyState[i] = 2;
            this.enemyNextTime[i] = (10 + GameScreenCanvas.randomInt(this.enemyTimerRange)) * 10;
            do {
              this.enemyRow[i] = GameScreenCanvas.randomInt(8);
              this.enemyCol[i] = GameScreenCanvas.randomInt(8);
            } while (isEnemyBlocked(this.enemyRow[i], this.enemyCol[i], i));
            if (GameplayScreen.mode == 0) {
              this.enemyFrame[i] = 4 + GameScreenCanvas.randomInt(5);
              continue;
            }
            this.enemyFrame[i] = 8;
            continue;
          case 2:
            // A shown slot goes back to waiting for (2 + 0..range-1) * 10 ticks; state 3 below
            // does the same.
            this.enemyState[i] = 1;
            this.enemyNextTime[i] = (2 + GameScreenCanvas.randomInt(this.enemyTimerRange)) * 10;
            continue;
          case 3:
            this.enemyState[i] = 1;
            this.enemyNextTime[i] = (2 + GameScreenCanvas.randomInt(this.enemyTimerRange)) * 10;
            continue;
        }
      }
    }
  }

  // piece states: 1 waiting, 2 shown, 3 sinking the tile, 4 raising the new tile
  public void updatePieces(int px, int py) {
    // A piece's stateTime counts up to pieceTimer, and after that the state handler runs every
    // tick. The piece waits 100 ticks, is placed and shown, then after another 100 ticks sinks as
    // soon as (px, py) is off its cross. Wear then climbs one per tick: the tile is replaced at 6
    // and rises until 12, when the cell comes to rest and the piece waits again.
    for (int i = 0; i < this.pieceCount; i++) {
      if (this.pieceStateTime[i] < this.pieceTimer[i]) {
        this.pieceStateTime[i] = this.pieceStateTime[i] + 1;
      } else {
        switch (this.pieceState[i]) {
          case 1:
            this.pieceStateTime[i] = 0;
            do {
              this.pieceCol[i] = GameScreenCanvas.randomInt(8);
              this.pieceRow[i] = GameScreenCanvas.randomInt(8);
            } while (findEnemyAt(this.pieceCol[i] * 26 + 18, this.pieceRow[i] * 26 + 18) != -1 || hasDuplicatePiece(i));
            this.pieceState[i] = 2;
            continue;
          case 2:
            this.pieceStateTime[i] = this.pieceStateTime[i] + 1;
            // The cross is the piece's cell and its four neighbours along the axes; while (px, py)
            // is on it the piece stays shown.
            if ((this.pieceCol[i] == px && this.pieceRow[i] == py) || (this.pieceCol[i] - 1 == px && this.pieceRow[i] == py) || (this.pieceCol[i] + 1 == px && this.pieceRow[i] == py) || (this.pieceCol[i] == px && this.pieceRow[i] - 1 == py) || (this.pieceCol[i] == px && this.pieceRow[i] + 1 == py))
              continue;
            this.pieceState[i] = 3;
            continue;
          case 3:
            this.wear[this.pieceCol[i]][this.pieceRow[i]] = (byte) (this.wear[this.pieceCol[i]][this.pieceRow[i]] + 1);
            if (this.wear[this.pieceCol[i]][this.pieceRow[i]] == 6) {
              if (isWallTile(this.tiles[this.pieceCol[i]][this.pieceRow[i]] % 100)) {
                // Releasing the old wall first lets the new tile be a wall again while the count
                // is below maxWalls.
                this.wallCount--;
              } else if (this.bonusLevels[this.pieceCol[i]][this.pieceRow[i]] != -1) {
                this.bonusCount--;
              }
              int maxIndex = (this.wallCount < this.maxWalls) ? 11 : 9;
              this.tiles[this.pieceCol[i]][this.pieceRow[i]] = (short) GameScreenCanvas.randomInt(maxIndex);
              this.tiles[this.pieceCol[i]][this.pieceRow[i]] = (short) GameScreenCanvas.randomInt(maxIndex);
              if (isWallTile(this.tiles[this.pieceCol[i]][this.pieceRow[i]] % 100)) {
                this.wallCount++;
                this.bonusLevels[this.pieceCol[i]][this.pieceRow[i]] = -1;
              } else if (this.bonusCount < this.maxBonus) {
                // Unlike generateBoard, a replaced non-wall tile gets a bonus with chance 1 in 2
                // while bonusCount is below maxBonus.
                if (GameScreenCanvas.randomInt(2) == 0) {
                  this.bonusLevels[this.pieceCol[i]][this.pieceRow[i]] = (short) GameScreenCanvas.randomInt(2);
                  this.bonusCount++;
                } else {
                  this.bonusLevels[this.pieceCol[i]][this.pieceRow[i]] = -1;
                }
              } else {
                this.bonusLevels[this.pieceCol[i]][this.pieceRow[i]] = -1;
              }
              this.pieceState[i] = 4;
            }
            continue;
          case 4:
            this.wear[this.pieceCol[i]][this.pieceRow[i]] = (byte) (this.wear[this.pieceCol[i]][this.pieceRow[i]] + 1);
            if (this.wear[this.pieceCol[i]][this.pieceRow[i]] == 12) {
              this.pieceStateTime[i] = 0;
              // Back at wear 0, the tile can be rotated and carry flow again.
              this.wear[this.pieceCol[i]][this.pieceRow[i]] = 0;
              this.pieceState[i] = 1;
            }
            continue;
        }
      }
    }
  }

  /**
   * Uses the direction numbering of pipeExits, clamps to 0..7, and ignores other values.
   */
  public void moveCursor(int dir) {
    switch (dir) {
      case 0:
        this.cursorCol = Math.max(0, this.cursorCol - 1);
        return;
      case 1:
        this.cursorRow = Math.max(0, this.cursorRow - 1);
        return;
      case 2:
        this.cursorCol = Math.min(7, this.cursorCol + 1);
        return;
      case 3:
        this.cursorRow = Math.min(7, this.cursorRow + 1);
        return;
    }
  }

  /**
   * Scans every allocated slot; slots still at -1 never match a board cell.
   */
  private boolean hasDuplicatePiece(int index) {
    for (int i = 0; i < this.pieceCol.length; i++) {
      if (i != index && this.pieceCol[index] == this.pieceCol[i] && this.pieceRow[index] == this.pieceRow[i])
        return true;
    }
    return false;
  }

  public int getCursorRow() {
    return this.cursorRow;
  }

  public int getCursorCol() {
    return this.cursorCol;
  }

  public short getTile(int row, int col) {
    return this.tiles[row][col];
  }

  // returns the visible enemy whose sprite covers the given pixel position, or -1
  public short findEnemyAt(int row, int col) {
    for (int i = 0; i < this.enemyCount; i++) {
      if (row < this.enemyRow[i] * 26 + 26 - 18 || row >= this.enemyRow[i] * 26 + 26 || col < this.enemyCol[i] * 26 + 26 - 18 || col >= this.enemyCol[i] * 26 + 26)
        continue;
      if (this.enemyState[i] != 2)
        continue;
      return (short) i;
    }
    return -1;
  }

  /**
   * Sends the slot back to waiting with a fresh delay; enemyAge keeps its value.
   */
  public void resetEnemy(int index) {
    this.enemyState[index] = 1;
    this.enemyNextTime[index] = (2 + GameScreenCanvas.randomInt(this.enemyTimerRange)) * 10;
  }

  public int getEnemyFrame(int index) {
    return this.enemyFrame[index];
  }

  /**
   * Cells counted by the last drawFlow: the start cell plus each cell entered; 0 after loadLevel.
   */
  public int getFlowLength() {
    return this.flowLength;
  }
}
