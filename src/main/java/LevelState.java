/**
 * The train, the stages and the score of a game. The board is 8 by 8 cells of 26 px with its
 * origin at (7, 23) on screen; headings are 0 = y - 1, 1 = x - 1, 2 = y + 1, 3 = x + 1, as in
 * PipeBoard.
 */
public class LevelState {
    public static String[] worldNames = { "Harbor", "Orchard", "Canyon" };

    private static final int[] DX = { 0, -1, 0, 1 };
    private static final int[] DY = { -1, 0, 1, 0 };
    // A twist that slows the train past this heat stalls it.
    private static final int MAX_HEAT = 4;

    // the items to collect in this stage, and those collected
    public byte itemGoal;
    public byte itemsCollected;
    // the train moves one pixel every heat + 1 calls of advance
    public byte heat;
    // calls of advance from one cell to the next, less one
    public int cellTime;
    public int selection;

    // world * 5 + stage; -1 before the first stage
    private int mapIndex = -1;
    private int score;
    // the cell the train last reached, its heading, and the pixels it has moved on from it
    private int cellX;
    private int cellY;
    private short heading;
    private int progress;
    private int step;
    private boolean fastMode;
    private boolean stalled;

    /**
     * Starts a stage: the next one after a clear (or the first), with the train on the source and
     * a random heading.
     */
    public void startStage() {
        if (itemsCollected >= itemGoal) {
            mapIndex++;
        }
        itemsCollected = 0;
        heat = 2;
        stalled = false;
        cellX = 4;
        cellY = 4;
        heading = (short) GameScreenCanvas.randomInt(4);
        progress = 0;
        step = 0;
    }

    public int getMapIndex() {
        return mapIndex;
    }

    public int getWorld() {
        return mapIndex / 5;
    }

    public int getStage() {
        return mapIndex % 5;
    }

    public short getHeading() {
        return heading;
    }

    // The pixel of the train that stays in the cell it is leaving until it reaches the next one,
    // so that getPosX() / 26 and getPosY() / 26 are the train's cell.
    public int getPosX() {
        return cellX * 26 + (DX[heading] < 0 ? 25 - progress : DX[heading] * progress);
    }

    public int getPosY() {
        return cellY * 26 + (DY[heading] < 0 ? 25 - progress : DY[heading] * progress);
    }

    public boolean isFastMode() {
        return fastMode;
    }

    public void advance() {
        // heat changes only at a cell, so the time to the next cell follows it from there
        cellTime = 26 * (heat + 1) - 1;
        if (++step > heat) {
            step = 0;
            progress++;
        }
    }

    /** The train has run a whole cell. */
    public void resetProgress() {
        progress = 0;
        step = 0;
    }

    public void moveToNextCell() {
        cellX += DX[heading];
        cellY += DY[heading];
    }

    /** The train has left the board. */
    public boolean isOffBoard() {
        return cellX < 0 || cellX > 7 || cellY < 0 || cellY > 7;
    }

    /** The tile the train has reached does not take it. */
    public boolean isOffTrack(PipeBoard board) {
        return !board.canFlowInto(heading, cellX, cellY);
    }

    /**
     * Takes the item shown on the train's cell: the stage's item or the endless item is collected;
     * the twists slow the train (4), speed it up (5), send it back the way it came (6), or do one
     * of those at random (7).
     */
    public void takeItem(PipeBoard board) {
        short item = board.findEnemyAt(cellX * 26 + 18, cellY * 26 + 18);
        if (item == -1) {
            return;
        }
        int frame = board.getEnemyFrame(item);
        board.resetEnemy(item);
        if (item == 0 || frame == 8) {
            itemsCollected++;
            addScore(10);
            return;
        }
        if (frame == 7) {
            frame = 4 + GameScreenCanvas.randomInt(3);
        }
        if (frame == 4) {
            if (heat == MAX_HEAT) {
                stalled = true;
            } else {
                heat++;
            }
        } else if (frame == 5) {
            heat = (byte) Math.max(heat - 1, 0);
        } else {
            // the heading that this tile turns back out the way the train came in
            heading = (short) ((board.exitDirection(heading, cellX, cellY) + 2) % 4);
        }
    }

    public boolean isGameOver() {
        return stalled;
    }

    public void scoreCell() {
        addScore(1);
    }

    /** The tile turns the train. */
    public void followTile(PipeBoard board) {
        heading = board.exitDirection(heading, cellX, cellY);
    }

    /** The last stage of the last world is cleared. */
    public boolean isComplete() {
        return mapIndex == 14 && isLevelClear();
    }

    public boolean isLevelClear() {
        return itemsCollected >= itemGoal;
    }

    public void addScore(int points) {
        score += points;
    }

    public int getResult() {
        return score;
    }

    public int getItemsCollected() {
        return itemsCollected;
    }

    /** Starts the running sound, the faster one in turbo. */
    public void playRunSound() {
        SoundManager.playEffect(fastMode ? 5 : 4, true);
    }

    /** Turbo on or off. */
    public void toggleTurbo() {
        fastMode = !fastMode;
        playRunSound();
    }

    /** The tile the train is on does not turn. */
    public boolean isLocked(int x, int y) {
        return x == cellX && y == cellY;
    }

    public void drawTrain(GraphicsContext g) {
        g.drawSpriteRegion(17, cellX * 26 + DX[heading] * progress + 7, cellY * 26 + DY[heading] * progress + 23, 26, 26, 0, 0);
    }

    /** The items collected in this stage, in the column on the right. */
    public void drawCollectedItems(GraphicsContext g) {
        for (int i = 0; i < itemsCollected && i < 5; i++) {
            g.drawSpriteRegion(19, 221, 29 + i * 44, 18, 18, -(9 + getWorld() * 5 + i) * 18, 0);
        }
    }

    public void drawFlowLength(GraphicsContext g, TextFont font, int length) {
        font.drawString(g, 99, 2, "" + length);
    }
}
