/*
 * Runs GameplayScreen on a simulated phone (Phone) and checks the train, the stages, the items and
 * the drawing by reading and writing the screen's private fields through Phone.get and Phone.set.
 * Phone starts once for the whole class, and each test starts again from the title screen through
 * toTitle. A test then picks a menu item with choose and steps the game with Phone.update,
 * Phone.press and Phone.paint. The state numbers the tests expect are 2 for the stage intro, 4
 * while the train runs, 5 after a clear, 6 for the ending and 7 after a crash. Helpers such as
 * runOneCell and showItem skip the game loop to put the train or an item exactly where a test
 * needs it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameplayTest {
    /**
     * Must match LevelState's private heading tables, so that a test can name the cell the train's
     * heading leads to.
     */
    static final int[] DX = { 0, -1, 0, 1 };
    static final int[] DY = { -1, 0, 1, 0 };

    /**
     * The screen that choose reached; it is null until choose runs.
     */
    GameplayScreen play;

    @BeforeClass
    public static void start() throws Exception {
        // This runs once for the class, so the game and the stored high scores carry over from
        // test to test.
        Phone.start();
        Phone.toMainMenu(false);
    }

    /** Picks a main menu item as a player does: from the top, down, then select. */
    @Before
    public void toTitle() {
        // Sets mode 0 and screen 3 again, whatever the test before left behind.
        Phone.game.setMode((byte) 0);
        Phone.game.setScreen((byte) 3);
    }

    /**
     * Presses -2 item times and then 53; the tests pass 0 for Adventure and 1 for Endless Maps,
     * and the cast fails if the choice did not open a GameplayScreen.
     */
    void choose(int item) {
        for (int i = 0; i < item; i++) {
            Phone.press(-2);
        }
        Phone.press(53);
        play = (GameplayScreen) Phone.screen();
    }

    int state() throws Exception {
        // The field is a Short, so it is unboxed here.
        return ((Short) Phone.get(play, "state")).intValue();
    }

    LevelState level() throws Exception {
        return (LevelState) Phone.get(play, "level");
    }

    PipeBoard board() throws Exception {
        return (PipeBoard) Phone.get(play, "board");
    }

    short[][] tiles() throws Exception {
        return (short[][]) Phone.get(board(), "tiles");
    }

    /** From the stage's intro: any key, then 0 to skip most of the countdown. */
    void skipToRun() throws Exception {
        // Presses 5 for the intro and then 0; twelve updates must then end the countdown.
        Phone.press(53);
        Phone.press(48);
        Phone.update(12);
        assertEquals(4, state());
    }

    void updateWhileRunning(int most) throws Exception {
        // Stops as soon as the state leaves 4, so the caller can check where the run ended (5 for
        // a clear, 7 for a crash); most only bounds a train that never stops.
        for (int i = 0; i < most && state() == 4; i++) {
            Phone.update(1);
        }
    }

    /** Shows an item with this frame in enemy slot index at cell x, y. */
    void showItem(int index, int x, int y, int frame) throws Exception {
        // Writes straight into the board's item slot arrays, with x going into enemyRow and y into
        // enemyCol.
        PipeBoard board = board();
        ((int[]) Phone.get(board, "enemyRow"))[index] = x;
        ((int[]) Phone.get(board, "enemyCol"))[index] = y;
        ((int[]) Phone.get(board, "enemyFrame"))[index] = frame;
        ((short[]) Phone.get(board, "enemyState"))[index] = 2;
        ((int[]) Phone.get(board, "enemyNextTime"))[index] = 10000;
    }

    /** The train's next cell: the source's neighbour at first, then as the tiles lead. */
    void runOneCell() throws Exception {
        LevelState level = level();
        // The first advance sets cellTime to 26 * (heat + 1) - 1, and the bound is read again on
        // every pass. With heat 2 that makes 78 calls, and progress reaches 26 after every third
        // call.
        for (int i = 0; i <= level.cellTime; i++) {
            level.advance();
        }
        // Ends the cell the way the game does: progress back to 0, then on to the neighbour.
        level.resetProgress();
        level.moveToNextCell();
    }

    @Test
    public void adventureRunsThroughFifteenStagesToTheEnding() throws Exception {
        choose(0);
        // Fifteen stages: mapIndex runs 0..14, five stages in each of three worlds.
        for (int stage = 0; stage < 15; stage++) {
            Phone.update(1);
            assertEquals(2, state());
            assertEquals(stage, level().getMapIndex());
            assertEquals(PipeBoard.levelTable[stage][0], level().itemGoal);
            Phone.paint();
            skipToRun();
            int before = level().getResult();
            // Key 42 (star) is expected to clear the stage within 100 updates.
            Phone.press(42);
            updateWhileRunning(100);
            if (stage < 14) {
                assertEquals(5, state());
                // The last stage of a world pays 100 per world and any other stage pays 50; for
                // stage 9 that is 200. The gain is that bonus plus 1 for the scored cell, or plus
                // 11 when an item (10) was also taken.
                int bonus = stage % 5 == 4 ? (stage / 5 + 1) * 100 : 50;
                int gained = level().getResult() - before;
                assertTrue("stage " + stage + " gained " + gained, gained == bonus + 1 || gained == bonus + 11);
                Phone.paint();
                Phone.update(10);
                assertEquals(1, state());
            }
        }
        // After stage 14 the game goes to the ending; every line of its message must fit in 163
        // px.
        assertEquals(6, state());
        String[] message = (String[]) Phone.get(play, "message");
        assertEquals(" ", message[9]);
        assertEquals("GOOD JOB!", message[10]);
        for (int i = 0; i < message.length; i++) {
            assertTrue(message[i], MenuTest.width(message[i]) <= 163);
        }
        Phone.update(2);
        Phone.paint();
        Phone.press(-6);
        assertEquals(10, Phone.game.getScreenIndex());
        Phone.press(53);
        // The run's score must be the top Adventure place, index 0 of the tables.
        assertEquals(level().getResult(), ((Assets) Phone.get(Phone.game, "assets")).getScores()[0]);
    }

    @Test
    public void trainLedOntoATileThatDoesNotTakeItCrashes() throws Exception {
        // A place needs a score above the fifth one. Game 0 expects the name entry (screen 10),
        // and then five scores of 500 fill the Adventure table. Game 1 must then go back to screen
        // 3.
        for (int game = 0; game < 2; game++) {
            toTitle();
            choose(0);
            Phone.update(1);
            PipeBoard board = board();
            board.enemyCount = 1;
            // a wall where the source's neighbour leads the train
            int heading = level().getHeading();
            int x = 4 + DX[heading];
            int y = 4 + DY[heading];
            // pipeExits gives the heading on which the neighbour's tile sends the train out, and a
            // tile 9 (wall) goes on the cell after it.
            int out = PipeBoard.pipeExits[tiles()[x][y]][heading];
            tiles()[x + DX[out]][y + DY[out]] = 9;
            skipToRun();
            updateWhileRunning(200);
            assertEquals(7, state());
            // The crash is expected on the wall's cell.
            assertEquals(x + DX[out], level().getPosX() / 26);
            assertEquals(y + DY[out], level().getPosY() / 26);
            Phone.update(30);
            if (game == 0) {
                // the first score earns a place
                assertEquals(10, Phone.game.getScreenIndex());
                Assets assets = (Assets) Phone.get(Phone.game, "assets");
                for (int i = 0; i < 5; i++) {
                    assets.recordScore(500);
                    assets.saveName("HIGH");
                }
            } else {
                assertEquals(3, Phone.game.getScreenIndex());
            }
        }
    }

    @Test
    public void trainLeavingTheBoardCrashes() throws Exception {
        choose(0);
        Phone.update(1);
        // Heading 3 moves the train along x + 1, so one cell from x = 7 takes it to 8, off the
        // board.
        Phone.set(level(), "cellX", Integer.valueOf(7));
        Phone.set(level(), "heading", Short.valueOf((short) 3));
        runOneCell();
        assertTrue(level().isOffBoard());
        Phone.set(level(), "cellX", Integer.valueOf(6));
        assertFalse(level().isOffBoard());
    }

    @Test
    public void itemsAndTwistsOnTheTrainsCell() throws Exception {
        choose(0);
        Phone.update(1);
        PipeBoard board = board();
        LevelState level = level();
        int heading = level.getHeading();
        int x = 4 + DX[heading];
        int y = 4 + DY[heading];
        // The stage's own item (shown in slot 0), the endless item 8, then the twists 5, 4 and 6.
        // Each startStage sets heat back to 2 and picks a new heading.
        int[] frames = { 9 + level.getWorld() * 5, 8, 5, 4, 6 };
        for (int i = 0; i < frames.length; i++) {
            level.startStage();
            heading = level.getHeading();
            x = 4 + DX[heading];
            y = 4 + DY[heading];
            // The test expects tile 6 to take the train from any heading.
            tiles()[x][y] = 6;
            showItem(i == 0 ? 0 : 1, x, y, frames[i]);
            int heat = level.heat;
            int score = level.getResult();
            runOneCell();
            assertFalse(level.isOffTrack(board));
            level.takeItem(board);
            assertFalse(level.isGameOver());
            level.followTile(board);
            assertEquals(-1, board.findEnemyAt(x * 26 + 18, y * 26 + 18));
            switch (frames[i]) {
                case 8:
                    assertEquals(1, level.itemsCollected);
                    assertEquals(score + 10, level.getResult());
                    break;
                case 5:
                    assertEquals(heat - 1, level.heat);
                    break;
                case 4:
                    assertEquals(heat + 1, level.heat);
                    break;
                case 6:
                    // back the way it came
                    assertEquals((heading + 2) % 4, level.getHeading());
                    break;
                default:
                    assertEquals(1, level.getItemsCollected());
                    assertEquals(score + 10, level.getResult());
            }
        }
        // slowed past its slowest, the train stalls
        level.heat = 4;
        showItem(1, x + DX[level.getHeading()], y + DY[level.getHeading()], 4);
        runOneCell();
        level.takeItem(board);
        assertTrue(level.isGameOver());
    }

    @Test
    public void aNewTileIsNeverPlacedUnderAShownItem() throws Exception {
        choose(0);
        Phone.update(1);
        PipeBoard board = board();
        // shown items on every cell but 5, 6
        String[] slots = { "enemyRow", "enemyCol", "enemyFrame", "enemyNextTime" };
        for (int i = 0; i < slots.length; i++) {
            Phone.set(board, slots[i], new int[64]);
        }
        Phone.set(board, "enemyState", new short[64]);
        board.enemyCount = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (x != 5 || y != 6) {
                    showItem(board.enemyCount++, x, y, 8);
                }
            }
        }
        board.resetAllPieces();
        board.pieceCount = 1;
        // Each of three new pieces must land on the one free cell, column 5 and row 6.
        for (int i = 0; i < 3; i++) {
            board.resetPiece(0);
            ((int[]) Phone.get(board, "pieceStateTime"))[0] = 100;
            board.updatePieces(0, 0);
            assertEquals(5, ((int[]) Phone.get(board, "pieceCol"))[0]);
            assertEquals(6, ((int[]) Phone.get(board, "pieceRow"))[0]);
        }
    }

    @Test
    public void trainRunsOneCellInHeatPlusOneTimesTwentySixSteps() throws Exception {
        choose(0);
        Phone.update(1);
        LevelState level = level();
        for (int heading = 0; heading < 4; heading++) {
            Phone.set(level, "heading", Short.valueOf((short) heading));
            level.resetProgress();
            level.advance();
            // Heat is 2 after startStage, so cellTime is 77.
            assertEquals(26 * 3 - 1, level.cellTime);
            // The loop makes 77 calls in all, so progress reaches 25 and no more. For heading 1
            // that gives 4 * 26 + 25 - 25 = 104, still cell 4; at 26 it would be 103, cell 3.
            for (int i = 1; i < level.cellTime; i++) {
                level.advance();
                assertEquals(4, level.getPosX() / 26);
                assertEquals(4, level.getPosY() / 26);
            }
        }
    }

    @Test
    public void cursorKeysMoveAndFiveTurnsTilesButNotTheTrains() throws Exception {
        choose(0);
        Phone.update(1);
        skipToRun();
        PipeBoard board = board();
        // Keys -3 and 50 move the cursor from the source to (3, 3).
        Phone.press(-3);
        Phone.press(50);
        assertEquals(3, board.getCursorRow());
        assertEquals(3, board.getCursorCol());
        tiles()[3][3] = 1;
        Phone.set(level(), "cellX", Integer.valueOf(3));
        Phone.set(level(), "cellY", Integer.valueOf(3));
        // With the train on (3, 3), key 5 must leave the tile as it is; once the train moves off,
        // key -5 turns tile 1 into 2, and key 5 then turns tile 3 into 0.
        Phone.press(53);
        assertEquals(1, board.getTile(3, 3));
        Phone.set(level(), "cellX", Integer.valueOf(4));
        Phone.press(-5);
        assertEquals(2, board.getTile(3, 3));
        tiles()[3][3] = 3;
        Phone.press(53);
        assertEquals(0, board.getTile(3, 3));
        Phone.press(54);
        Phone.press(56);
        assertEquals(4, board.getCursorRow());
        assertEquals(4, board.getCursorCol());
        Phone.press(48);
        assertTrue(level().isFastMode());
    }

    @Test
    public void endlessMapGetsHarderAfterTenItems() throws Exception {
        choose(1);
        Phone.update(1);
        // Endless Maps asks for 10 items.
        assertEquals(10, level().itemGoal);
        skipToRun();
        PipeBoard board = board();
        int enemies = board.enemyCount;
        int heat = level().heat;
        Phone.press(42);
        // Waits until the count of collected items drops back to 0.
        for (int i = 0; i < 40 && level().itemsCollected != 0; i++) {
            Phone.update(1);
        }
        assertEquals(0, level().itemsCollected);
        assertEquals(4, state());
        // The map is made harder with one more item slot and a heat one lower, which means fewer
        // calls per pixel and so a faster train, while mapIndex stays 0 and the train keeps
        // running.
        assertEquals(enemies + 1, board.enemyCount);
        assertEquals(heat - 1, level().heat);
        assertEquals(0, level().getMapIndex());
    }

    @Test
    public void pauseAndResumeGoOnFromTheSamePlace() throws Exception {
        choose(0);
        Phone.update(1);
        skipToRun();
        Phone.update(5);
        int x = level().getPosX();
        int y = level().getPosY();
        // Key -7 opens screen 6; key 5 must bring back the same screen object, with the train
        // where it stopped.
        Phone.press(-7);
        assertEquals(6, Phone.game.getScreenIndex());
        Phone.paint();
        Phone.press(53);
        assertSame(play, Phone.screen());
        assertEquals(4, state());
        assertEquals(x, level().getPosX());
        assertEquals(y, level().getPosY());
        Phone.update(2);
        // Two more updates must move the train.
        assertNotEquals(x * 1000 + y, level().getPosX() * 1000 + level().getPosY());
    }

    @Test
    public void stageInPlayDrawsTilesTrackItemsAndBonuses() throws Exception {
        choose(0);
        Phone.update(1);
        skipToRun();
        PipeBoard board = board();
        // Colours images 20 and 19 so that a sampled pixel tells which of them was drawn there.
        Phone.colourImage(20, 234, 26, 0xff0000);
        Phone.colourImage(19, 432, 18, 0x00ff00);
        // the board's origin (7, 23) lies 40 px below the top bar
        showItem(1, 0, 7, 4);
        ((short[][]) Phone.get(board, "bonusLevels"))[7][0] = 0;
        tiles()[2][7] = 0;
        assertEquals(0, board.getFlowLength());
        Image image = Phone.paint();
        // Samples a tile at cell (2, 7), then the item at (0, 7) and the bonus at (7, 0), each
        // offset by the board's origin and the 40 px bar.
        assertEquals(0xff0000, Phone.pixel(image, 7 + 2 * 26 + 3, 40 + 23 + 7 * 26 + 3));
        assertEquals(0x00ff00, Phone.pixel(image, 7 + 12, 40 + 23 + 7 * 26 + 12));
        assertEquals(0x00ff00, Phone.pixel(image, 7 + 7 * 26 + 12, 40 + 23 + 12));
        // Painting works out the flow length.
        assertTrue(board.getFlowLength() >= 2);

        // with no track ahead the warning sound plays
        int heading = level().getHeading();
        // A wall next to the source leaves a track of length 1, and the next update must play
        // sound 7.
        tiles()[4 + DX[heading]][4 + DY[heading]] = 9;
        SoundManager.setSoundEnabled(true);
        Phone.paint();
        assertEquals(1, board.getFlowLength());
        Phone.update(1);
        assertEquals(7, SoundManager.getLastIndex());
        SoundManager.setSoundEnabled(false);
    }
}
