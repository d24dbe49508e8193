/**
 * Runs one play session as a frame-driven state machine: update() advances the state field once
 * per frame, paint() draws for that state, and keyPressed() moves the board cursor, places tiles
 * or leaves the screen. State 1 builds a stage from LevelState into PipeBoard, 2 shows the intro
 * card, 3 counts down, 4 moves the train cell by cell and checks for crashes, completion and
 * clears, 5 shows the clear popup, 6 shows the ending text and 7 shows the failure popup. tick is
 * every state's frame or step counter and is reset on each transition. The static mode selects
 * stage play (0) or endless maps (any other value).
 */
public class GameplayScreen implements Screen {
    private PipeGame context;
    private Assets assets;
    /**
     * Static, so it is shared by every instance; 0 takes the item goal from the board and shows
     * stage names, while any other value uses a goal of 10 and makes each next map harder.
     */
    public static byte mode = 0;
    private TextFont largeFont;
    private TextFont smallFont;
    private TextFont numberFont;
    private TextFont labelFont;
    public int tick;
    public int subTick;
    /**
     * Paint counter for the cursor sprite; drawSelection keeps it in 0..9.
     */
    public int animFrame;

    private LevelState level;
    private PipeBoard board;
    private short state;
    /**
     * Wrapped ending text, built when the run completes and dropped when states 6 or 7 end.
     */
    private String[] message;
    /**
     * Number of frames state 6 lasts, derived from the wrapped line count.
     */
    public int messageLength;
    /**
     * Lets the countdown-skip key jump ahead once per countdown; cleared when state 4 begins.
     */
    private boolean startPressed;

    public GameplayScreen(PipeGame controller, Assets assets) {
        this.context = controller;
        this.assets = assets;
        largeFont = new TextFont((short) 4, Assets.largeFontCharset, (byte) 10, Assets.largeFontWidths);
        smallFont = new TextFont((short) 5, Assets.smallFontCharset, (byte) 8, Assets.smallFontWidths);
        labelFont = new TextFont((short) 10, Assets.labelFontCharset, (byte) 8, Assets.labelFontWidths);
        numberFont = new TextFont((short) 7, Assets.numberFontCharset, (byte) 8, Assets.numberFontWidths);
        board = new PipeBoard();
        level = new LevelState();
    }

    /**
     * Context mode 0 restarts from stage setup; mode 2 sets the mode back to 0 and restarts the
     * run sound without touching state, so play carries on where it stopped; any other mode
     * changes nothing.
     */
    public void init() {
        switch (context.getMode()) {
            case 0:
                state = 1;
                subTick = 0;
                tick = 0;
                break;
            case 2:
                context.setMode((byte) 0);
                level.playRunSound();
                break;
        }
    }

    public void dispose() {
    }

    /**
     * Same exit as the -7 key: stops all audio, sets context mode 1 and switches to screen 6.
     */
    public void pause() {
        SoundManager.stopAll();
        context.setMode((byte) 1);
        context.setScreen((byte) 6);
    }

    public void resume() {
    }

    public void update() {
        switch (state) {
            case 1:
                // The board is rebuilt for the stage chosen by startStage(), and each allocate
                // call comes before its spawn or reset call.
                level.startStage();
                board.loadLevel(level.getMapIndex());
                board.generateBoard(level.getWorld(), level.getStage(), level.getHeading());
                board.allocateEnemies();
                board.spawnAllEnemies();
                board.spawnPlayerEnemy();
                board.allocatePieces();
                board.resetAllPieces();
                // Stage play takes its goal from the generated board; endless maps always use 10.
                level.itemGoal = (byte) (mode == 0 ? board.itemGoal : 10);
                tick++;
                // tick is 0 on every entry to state 1, so this passes on the first frame and setup
                // runs exactly once.
                if (tick >= 1) {
                    subTick = 0;
                    tick = 0;
                    state = 2;
                }
                break;
            case 2:
                tick++;
                if (tick >= 20) {
                    subTick = 0;
                    tick = 0;
                    state = 3;
                }
                break;
            case 3:
                // Post-increment, so the switch happens on the frame where tick already was 99,
                // after 100 frames; drawHud shows the count from 99 - tick.
                if (tick++ >= 99) {
                    subTick = 0;
                    tick = 0;
                    startPressed = false;
                    state = 4;
                }
                break;
            case 4:
                board.updateEnemies();
                board.updateEnemySpawn(level.getWorld(), level.getItemsCollected());
                // Pieces get the train's current cell, its pixel position divided by the 26-pixel
                // cell size.
                board.updatePieces(level.getPosX() / 26, level.getPosY() / 26);
                int runStep;
                if (level.isFastMode()) {
                    runStep = 5;
                } else {
                    runStep = 4;
                }
                // Each sub-step advances the train; tick counts sub-steps inside the current cell,
                // and reaching cellTime moves into the next one, so turbo (5 steps a frame)
                // crosses cells faster than 4. The state test ends the loop after any transition.
                for (int i = 0; i < runStep && state == 4; i++) {
                    level.advance();
                    if (tick == level.cellTime) {
                        level.resetProgress();
                        level.moveToNextCell();
                        // Leaving the board or the track ends the run in state 7 after the crash
                        // effect.
                        if (level.isOffBoard() || level.isOffTrack(board)) {
                            SoundManager.playEffect(3, true);
                            state = 7;
                            tick = 0;
                            return;
                        }
                        // The item in the new cell is taken before the game-over check; scoring
                        // and following the tile's direction happen only if the run survives.
                        level.takeItem(board);
                        if (level.isGameOver()) {
                            SoundManager.playEffect(3, true);
                            state = 7;
                            tick = 0;
                            return;
                        }
                        level.scoreCell();
                        level.followTile(board);
                        tick = 0;
                        if (level.isComplete()) {
                            // Ten blank lines lead the text, which is upper-cased and wrapped to
                            // 163 pixels.
                            message = largeFont.wrapText(("\n\n\n\n\n\n\n\n\n\n" + "Good job!" + "\nYou are now the tycoon of the choo choo train pipe."
                                    + "\nAll the valuables are now in your hands!\n").toUpperCase().toCharArray(), 163);
                            // Equals (lines + 1) * (lineHeight + 1) * 2; for example 16 lines at
                            // height 10 give 17 * 11 * 2 = 374 frames, matching the tick / 2
                            // offset passed to drawEnding.
                            messageLength = (message.length * (largeFont.getLineHeight() + 1) + (largeFont.getLineHeight() + 1)) * 2;
                            SoundManager.playEffect(2, true);
                            state = 6;
                            tick = 0;
                            return;
                        }
                        if (level.isLevelClear()) {
                            if (GameplayScreen.mode == 0) {
                                if (level.getStage() == 4) {
                                    // The fifth stage (index 4) gives (world + 1) * 100, so world
                                    // 2 earns 300; other stages earn 50.
                                    level.addScore((level.getWorld() + 1) * 100);
                                } else {
                                    level.addScore(50);
                                }
                                SoundManager.playEffect(1, true);
                                state = 5;
                            } else {
                                // endless mode: make the next map harder
                                board.maxWalls = Math.min(board.maxWalls + 1, 5);
                                // When a cap is already reached, the last index is spawned or
                                // reset again instead of a new one.
                                board.enemyCount = Math.min(board.enemyCount + 1, 8);
                                board.spawnEnemy(board.enemyCount - 1);
                                board.maxBonus += 2;
                                board.pieceCount = Math.min(board.pieceCount + 1, 8);
                                board.resetPiece(board.pieceCount - 1);
                                level.heat = (byte) Math.max(level.heat - 1, 0);
                                level.itemsCollected = 0;
                                System.gc();
                            }
                            tick = 0;
                            return;
                        }
                    } else {
                        // getLastIndex() is the last requested sound id, so checking it keeps each
                        // sound from being re-queued on every sub-step.
                        if (board.getFlowLength() <= 1) {
                            if (SoundManager.getLastIndex() != 7) {
                                SoundManager.playEffect(7, true);
                            }
                            tick++;
                        } else {
                            if (SoundManager.getLastIndex() != 4 && SoundManager.getLastIndex() != 5) {
                                level.playRunSound();
                            }
                            tick++;
                        }
                    }
                }
                break;
            case 5:
                // The clear popup lasts 10 frames, then state 1 sets up the next stage.
                if (++tick >= 10) {
                    tick = 0;
                    state = 1;
                    SoundManager.stopEffect(1);
                }
                break;
            case 6:
                if (++tick >= messageLength) {
                    tick = 0;
                    state = 1;
                    level.selection = -1;
                    context.getMenuScreen().stopAudio();
                    System.gc();
                    SoundManager.stopEffect(2);
                    // Leaves via finishLevel with the final result, like state 7.
                    finishLevel(level.getResult());
                    return;
                }
                break;
            case 7:
                // The failure popup lasts 30 frames before the result is recorded.
                if (++tick >= 30) {
                    tick = 0;
                    level.selection = -1;
                    context.getMenuScreen().stopAudio();
                    message = null;
                    SoundManager.stopEffect(3);
                    System.gc();
                    state = 1;
                    finishLevel(level.getResult());
                    return;
                }
                break;
        }
    }

    /**
     * Records the result, then opens screen 10 when it is a high score, otherwise plays the intro
     * music and returns to screen 3.
     */
    private void finishLevel(int result) {
        assets.recordScore(result);
        if (assets.isHighScore()) {
            context.setScreen((byte) 10);
        } else {
            playIntroMusic();
        }
    }

    private void playIntroMusic() {
        // Effect 0 is requested looped before switching to screen 3.
        SoundManager.playEffect(0, true);
        context.setScreen((byte) 3);
    }

    /**
     * States 2 to 5 and 7 draw the full board in layers; state 1 draws nothing because it lasts
     * one frame.
     */
    public void paint(GraphicsContext g) {
        switch (state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                g.setColorRGB(0xff, 0xff, 0xff);
                g.fillRect(0, 0, 240, 240);
                drawBackground(g, level);
                drawHud(g, level);
                drawTiles(g);
                // The flow is hidden once the run has failed.
                if (state != 7) {
                    board.drawFlow(g, level.getPosX(), level.getPosY(), level.getHeading());
                }
                drawBonuses(g);
                drawEnemies(g);
                drawPieces(g);
                level.drawTrain(g);
                drawFlowLength(g);
                // Drawn after the train, so bonuses and enemies near it appear on top.
                drawPlayerArea(g);
                drawSelection(g, board.getCursorRow(), board.getCursorCol());
                if (GameplayScreen.mode == 0) {
                    level.drawCollectedItems(g);
                }
                // Earlier drawing can leave a narrower clip, such as the countdown box in drawHud,
                // so the popups get the whole 240x240 area.
                g.setClip(0, 0, 240, 240);
                if (state == 7) {
                    g.drawPopup(3, 6, 50);
                }
                if (state == 5) {
                    g.drawPopup(2, 6, 50);
                }
                // drawIntro clears the screen, so it is drawn last and covers the board.
                if (state == 2) {
                    drawIntro(g);
                }
                break;
            case 6:
                // Drawn only on even ticks.
                if (tick % 2 == 0) {
                    drawEndingText(g);
                }
                break;
        }
    }

    /**
     * The first switch handles the exit keys, the second the state-specific keys; both run for the
     * same key press.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                // Exit is ignored during the ending text.
                if (state == 6) {
                    return;
                }
                SoundManager.stopAll();
                context.setMode((byte) 1);
                context.setScreen((byte) 6);
                break;
            case -6:
                // During the ending this skips straight to finishLevel, as if state 6 had timed
                // out.
                if (state == 6) {
                    tick = 0;
                    message = null;
                    level.selection = -1;
                    context.getMenuScreen().stopAudio();
                    System.gc();
                    state = 1;
                    finishLevel(level.getResult());
                    return;
                }
                SoundManager.stopAll();
                context.setMode((byte) 1);
                playIntroMusic();
                break;
        }
        switch (state) {
            // Any key in state 2, the exit keys included, skips the intro to the countdown.
            case 2:
                subTick = 0;
                tick = 0;
                state = 3;
                break;
            case 3:
            case 4:
                switch (keyCode) {
                    // Digit keys 2, 4, 8 and 6 (character codes 50, 52, 56 and 54) move the
                    // cursor, and 5 (53) applies the player's input.
                    case 50:
                    case -1:
                        board.moveCursor(0);
                        break;
                    case 52:
                    case -3:
                        board.moveCursor(1);
                        break;
                    case 56:
                    case -2:
                        board.moveCursor(2);
                        break;
                    case 54:
                    case -4:
                        board.moveCursor(3);
                        break;
                    case 53:
                    case -5:
                        board.applyPlayerInput(level);
                        break;
                    case 48:
                        if (state == 3) {
                            // skip most of the countdown
                            if (startPressed == false) {
                                // From 88 about a dozen frames remain: the HUD shows 1, then
                                // "START!!" from tick 91.
                                tick = 88;
                                startPressed = true;
                            }
                        } else {
                            level.toggleTurbo();
                        }
                        break;
                    case 42:
                        level.itemsCollected = level.itemGoal;
                        break;
                }
                break;
        }
    }

    public void keyReleased(int keyCode) {
    }

    /**
     * Worlds 0 to 2 each pick a colour pair; any other world leaves both at 0, giving black. The
     * brd2 bars frame a black 208x208 area at (7,23), which holds the 8x8 grid of 26-pixel cells.
     */
    public void drawBackground(GraphicsContext g, LevelState ls) {
        int brd1 = 0;
        int brd2 = 0;
        int world = ls.getWorld();
        if (world == 0) {
            brd1 = 100578;
            brd2 = 15467;
        } else if (world == 1) {
            brd1 = 15536730;
            brd2 = 7864356;
        } else if (world == 2) {
            brd1 = 16738305;
            brd2 = 6684672;
        }
        g.setColor(brd1);
        g.fillRect(0, 0, 240, 240);
        g.drawSpriteRegion(11 + ls.getWorld(), 0, 0, 240, 15, 0, 0);
        g.setClip(0, 0, 240, 240);
        g.setColor(brd2);
        g.fillRect(5,  20,  212, 3);
        g.fillRect(4,  21,  3,   212);
        g.fillRect(215,21,  3,   212);
        g.fillRect(5,  231, 212, 3);
        g.setColor(0x000000);
        g.fillRect(7,  23,  208, 208);
        for (int i = 0; i < 5; i++) {
            // Five 42-pixel slices, 44 pixels apart, fill the strip at x = 221.
            g.drawSpriteRegion(11 + ls.getWorld(), 221, 17 + i * 44, 19, 42, -240, 0);
        }
    }

    public void drawHud(GraphicsContext g, LevelState ls) {
        String scoreString = ls.getResult() + "";
        // Zero-pads to five digits, so 420 becomes "00420"; longer scores are left as they are.
        while (scoreString.length() < 5) {
            scoreString = "0" + scoreString;
        }
        labelFont.drawString(g, 11, 2, scoreString);
        if (state == 3) {
            g.setClip(60, 1, 35, 10);
            g.setColor(0);
            g.fillRect(60, 1, 35, 10);
            // Shows (99 - tick) / 10, so tick 0 shows 9, and "START!!" once fewer than 9 frames
            // remain.
            if (99 - tick > 8) {
                numberFont.drawString(g, 87, 2, ((99 - tick) / 10) + "");
            } else {
                numberFont.drawString(g, 73, 2, "START!!");
            }
        } else {
            smallFont.drawString(g, 99, 2, ls.isFastMode() ? "" : "");
        }
        if (GameplayScreen.mode == 0) {
            // World and stage are shown 1-based, as in "2-3" for indices 1 and 2.
            String stage = "STAGE: " + LevelState.worldNames[ls.getWorld()] + " " + (ls.getWorld() + 1) + "-" + (ls.getStage() + 1);
            labelFont.drawString(g, 230, 2, stage, (byte) 2);
        } else {
            labelFont.drawString(g, 230, 2, "Endless Maps", (byte) 2);
        }
    }

    public void drawTiles(GraphicsContext g) {
        for (int column = 0; column < 8; column++) {
            for (int row = 0; row < 8; row++) {
                board.drawTile(g, column * 26, row * 26, column, row, level.getWorld());
            }
        }
    }

    public void drawBonuses(GraphicsContext g) {
        for (int column = 0; column < 8; column++) {
            for (int row = 0; row < 8; row++) {
                board.drawBonus(g, column, row, level.getWorld());
            }
        }
    }

    public void drawPlayerArea(GraphicsContext g) {
        // Covers the train's column with one neighbour on each side and its row plus the row
        // below, clamped to 0..7; at pixel (0,182) that is columns 0..1 and row 7 only.
        int l = Math.max(level.getPosX() / 26 - 1, 0);
        int t = Math.max(level.getPosY() / 26, 0);
        int r = Math.min(level.getPosX() / 26 + 1, 7);
        int bottom = Math.min(level.getPosY() / 26 + 1, 7);
        for (int column = l; column <= r; column++) {
            for (int row = t; row <= bottom; row++) {
                board.drawBonus(g, column, row, level.getWorld());
                // Enemies are looked up at a point 18 pixels into each cell.
                if (board.findEnemyAt(column * 26 + 18, row * 26 + 18) != -1) {
                    board.drawEnemy(g, board.findEnemyAt(column * 26 + 18, row * 26 + 18));
                }
            }
        }
    }

    public void drawEnemies(GraphicsContext g) {
        board.drawEnemies(g);
    }

    public void drawPieces(GraphicsContext g) {
        board.drawPieces(g);
    }

    public void drawFlowLength(GraphicsContext g) {
        level.drawFlowLength(g, numberFont, board.getFlowLength());
    }

    public void drawSelection(GraphicsContext g, int row, int col) {
        // The row argument sets x and col sets y; the 30x30 sprite starts 2 pixels before the
        // 26-pixel cell. animFrame / 5 picks frame 0 for counts 0..4 and frame 1 for 5..9.
        g.drawSpriteRegion(14, row * 26 - 2 + 7, col * 26 - 2 + 23, 30, 30, -(30 * (animFrame++ / 5)), 0);
        if (animFrame >= 10) {
            animFrame = 0;
        }
    }

    public void drawIntro(GraphicsContext g) {
        g.clearScreen();
        int world = level.getWorld();
        MenuScreen.drawBorder(g, 15, 47, level.getWorld());
        largeFont.drawString(g, 111, 69, "World: " + LevelState.worldNames[world], (byte) 1);
        largeFont.drawString(g, 111, 84, "Collect these items!!", (byte) 1);
        largeFont.drawString(g, 111, 156, "Ready... Go!!", (byte) 1);
        if (GameplayScreen.mode == 0) {
            int iconSize = 18;
            // Icons are 18 wide with 4-pixel gaps, centred on x = 111; a goal of 3 gives 62 pixels
            // starting at 80.
            int rowWidth = iconSize * board.itemGoal + 4 * (board.itemGoal - 1);
            int startX = 111 - rowWidth / 2;
            for (int i = 0; i < board.itemGoal; i++) {
                // Each world's icons start at sprite column 9 + world * 5.
                g.drawSpriteRegion(19, startX + i * (iconSize + 4), 113, iconSize, iconSize, -((9 + world * 5 + i) * iconSize), 0);
            }
        } else {
            g.drawSpriteRegion(19, 83, 113, 18, 18, -144, 0);
        }
    }

    public void drawEndingText(GraphicsContext g) {
        // The offset is tick / 2 because state 6 paints only every other frame.
        MenuScreen.drawEnding(g, tick / 2, message);
    }
}
