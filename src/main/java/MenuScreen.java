/**
 * Runs the game's screens outside play: sound prompt, splash, intro, title menu, settings, pause,
 * high scores, instructions, about and name entry. init, update, paint and keyPressed each switch
 * on game.getScreenIndex() to pick the behaviour for the current screen. init fills menuItems and
 * visibleRows for that screen, and the draw and key methods read them, so they depend on init
 * having run for the same screen. selectedIndex is shared state: a menu cursor, a score page, a
 * scroll line or a letter slot, depending on the screen. The static instance lets drawEnding reuse
 * this object's fonts and drawing helpers.
 */
public class MenuScreen implements Screen {
    private PipeGame game;
    private Assets assets;
    public TextFont smallText;
    public TextFont titleText;
    /**
     * On screen 1 this counts updates until the switch to screen 2. On screen 2 it cycles 0 to 9
     * and drives the blinking sprite in drawIntro.
     */
    private int tickCount = 0;

    /**
     * Holds whatever init built for the current screen: menu labels, settings labels, score names,
     * wrapped text lines, or the name prompt.
     */
    private String[] menuItems;
    private int selectedIndex;
    /**
     * Last key pressed, or -9999 after a release. update sends it to keyPressed again to
     * auto-repeat.
     */
    private int pendingKey;
    /**
     * Counts down in update. A repeat fires when it reaches zero, and keyPressed sets it back to
     * 5.
     */
    private int keyDelay;
    private int screenWidth = 240;
    private int panelHeight = 80;
    /**
     * With screenWidth 240 this is (240 - 240) / 2 = 0.
     */
    private int panelX = (240 - screenWidth) / 2;
    /**
     * Replaced in init once the font line height is known.
     */
    private int menuTop = 240 - panelHeight;
    /**
     * Rows that fit the visible area. init sets it per screen, and the scroll limits and down
     * markers compare selectedIndex against it.
     */
    private int visibleRows;
    private int iconSectionStart = 0;
    private int spareCount = 0;
    private int iconSectionLength = 0;
    /**
     * Number of wrapped lines in each instructions icon entry, counting its separator line.
     * drawTextBlock sums these to find which entry a line belongs to.
     */
    private int[] entryLineCounts = new int[4];
    /**
     * Five positions into the A to Z string. They all start at 0, so a new name starts as "AAAAA".
     */
    private int[] letterIndices = new int[5];
    /**
     * Set by the constructor, so it refers to the most recently built MenuScreen. drawEnding uses
     * it and needs one to exist.
     */
    static MenuScreen instance;

    public MenuScreen(PipeGame game, Assets assets) {
        // Assigned first so static drawing code can reach this object as soon as it exists.
        instance = this;
        this.game = game;
        this.assets = assets;
        smallText = new TextFont((short) 4, Assets.largeFontCharset, (byte) 10, Assets.largeFontWidths);
        titleText = new TextFont((short) 6, Assets.titleFontCharset, (byte) 27, Assets.titleFontWidths);
    }

    public void init() {
        // The panel sits at the bottom of the 240-pixel screen with one text line above it. A line
        // height of 10 would give 240 - 80 - 10 = 150.
        menuTop = 240 - panelHeight - smallText.getLineHeight();
        // Each row takes a line height plus one pixel of spacing. A line height of 10 gives 80 /
        // 11 = 7 rows.
        visibleRows = panelHeight / (smallText.getLineHeight() + 1);
        switch (game.getScreenIndex()) {
            case 2:
                // Starts sound effect 0 with the true flag as the intro screen opens. resume
                // restarts the same call.
                SoundManager.playEffect(0, true);
                break;
            case 3:
                // handlePauseKey sets mode 1 on "Back To Title", so "Resume Game" is offered first
                // only when returning from a paused game.
                if (game.getMode() == 1) {
                    this.menuItems = new String[]{"Resume Game", "Adventure Mode", "Endless Maps", "High Scores", "Settings", "Instructions", "About"};
                } else {
                    this.menuItems = new String[]{"Adventure Mode", "Endless Maps", "High Scores", "Settings", "Instructions", "About"};
                }
                break;
            // Screens 4 and 5 share these labels. Padding makes both endings exactly three
            // characters, " On" or "Off", which lets handleSettingsKey test endsWith and rebuild
            // the whole label.
            case 4:
            case 5:
                this.menuItems = new String[2];
                this.menuItems[0] = "Sound ";
                if (SoundManager.isSoundEnabled()) {
                    this.menuItems[0] += " On";
                } else {
                    this.menuItems[0] += "Off";
                }
                this.menuItems[1] = "Vibration ";
                // The second label shows the isMusicEnabled state. handleSettingsKey writes it
                // back through setMusicEnabled.
                if (SoundManager.isMusicEnabled()) {
                    this.menuItems[1] += " On";
                    break;
                } else {
                    this.menuItems[1] += "Off";
                    break;
                }
            case 6:
                this.menuItems = new String[]{"Resume Game", "Settings", "Back To Title"};
                break;
            case 7:
                // 133 is the text-area height later passed to drawVisibleItems and drawTextBlock.
                // A line height of 10 would fit 133 / 11 = 12 rows.
                visibleRows = 133 / (smallText.getLineHeight() + 1);
                // drawHighScores reads indexes 0 to 9 of this array, five per page.
                this.menuItems = assets.getScoreNames();
                break;
            case 8:
                // The intro and keypad text wrap to the full 163-pixel width. The icon text at 145
                // is narrower by the 18-pixel icon column that drawTextBlock draws to its left.
                String[] introLines = smallText.wrapText("The objective is to pick up the assigned valuables in each map. The column on the right shows objects you have obtained at that stage. To succed, you need to have your train run smoothly by clicking on the tile of tracks and rotating them to ease your way. Do not let the train go off the track or you will lose.\n\nThere are also unpredictale twists on the track:\n".toCharArray(), 163);
                String[] iconLines = smallText.wrapText("refers to automatic deceleration.\n\nrefers to automatic acceleration.\n\nrefers to automatic U-turn of your train.\n\nrefers to random fate.\n\n".toCharArray(), 145);
                String[] keyLines = smallText.wrapText("\nKeypad:\n2: cursor moves up\n4: cursor moves left\n6: cursor moves right\n8: cursor moves down\n5: rotate the track\n0: turbo on/off (acceleration)\n".toCharArray(), 163);
                // Count the wrapped lines that belong to each icon entry
                int group = 0;
                int line = 0;
                while (line < iconLines.length) {
                    // Starts at 1 so the count includes the separator line after each entry. A
                    // line beginning with a space marks the end of an entry, and entryLineCounts has
                    // room for four entries.
                    this.entryLineCounts[group] = 1;
                    // An entry that wraps to two lines, followed by its separator, ends with a
                    // count of 1 + 2 = 3. The inner loop needs a space-led line after every entry,
                    // or it would run past the end of iconLines.
                    while (iconLines[line].charAt(0) != ' ') {
                        this.entryLineCounts[group]++;
                        line++;
                    }
                    // Steps past the separator line so the next entry's count starts at its first
                    // line.
                    line++;
                    group++;
                }
                // visibleRows briefly holds the total line count only so it can size menuItems. It
                // is reset below.
                this.visibleRows = introLines.length + iconLines.length + keyLines.length;
                // iconSectionStart is the index of the first icon-section line in menuItems, and
                // iconSectionLength its length. drawTextBlock uses them to tell plain lines
                // from indented ones.
                this.iconSectionStart = introLines.length;
                this.iconSectionLength = iconLines.length;
                this.menuItems = new String[this.visibleRows];
                // The three parts go in order: intro, icons, keypad. iconSectionStart was set to
                // match this layout.
                System.arraycopy(introLines, 0, this.menuItems, 0, introLines.length);
                System.arraycopy(iconLines, 0, this.menuItems, introLines.length, iconLines.length);
                System.arraycopy(keyLines, 0, this.menuItems, introLines.length + iconLines.length, keyLines.length);
                // Back to the number of rows that fit in the 133-pixel area, the same as screens 7
                // and 9.
                this.visibleRows = 133 / (smallText.getLineHeight() + 1);
                break;
            case 9:

                this.visibleRows = 133 / (smallText.getLineHeight() + 1);
                // Wrapped to the same 163 width and drawn a window at a time by drawVisibleItems.
                this.menuItems = smallText.wrapText("Example Studio\nChoo Choo Train Pipe\nV.1.0.0\n\nProgram By Example Studio.\n              \nbrought to you by Sample Publisher".toCharArray(), 163);
                break;
            case 10:
                // Only the prompt is kept here. The name itself comes from letterIndices.
                this.menuItems = new String[]{"Your Name: "};


        }
    }


    public void dispose() {
    }

    public void stopAudio() {
        // Silences all sound through SoundManager.
        SoundManager.stopAll();
    }

    public void pause() {
        SoundManager.stopAll();
    }

    public void resume() {
        // Screens 5 and 6 are the in-game settings and pause screens, so no looping effect is
        // restarted over them.
        if (this.game.getScreenIndex() != 6 && this.game.getScreenIndex() != 5) {
            SoundManager.playEffect(0, true);
        }
    }

    public void update() {
        switch (this.game.getScreenIndex()) {
            case 1:
                this.tickCount++;
                // The counter passes 20 on the 21st update, and the splash then gives way to the
                // intro.
                if (this.tickCount > 20) {
                    this.game.setScreen((byte) 2);
                }
                return;
            case 2:
                this.tickCount++;
                // Keeps the counter in 0 to 9 for the blink in drawIntro.
                this.tickCount %= 10;
                return;
            case 7:
            case 8:
            case 9:
                // Auto-repeat for the scrolling screens. keyPressed stores the key and sets
                // keyDelay to 5. While keyReleased has not been called, the key runs again
                // every 5 updates, and each run sets the delay back to 5.
                if (this.pendingKey != -9999 && this.keyDelay > 0) {
                    this.keyDelay--;
                    if (this.keyDelay == 0) {
                        // keyPressed resets keyDelay to 5, so a held key keeps repeating until
                        // keyReleased clears pendingKey.
                        keyPressed(this.pendingKey);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public void paint(GraphicsContext GC) {
        // Screens 4 and 5 both go to drawPauseMenu, which checks the index itself to choose its
        // layout.
        switch (this.game.getScreenIndex()) {
            case 0:
                drawSoundPrompt(GC);
                return;
            case 1:
                drawSplash(GC);
                return;
            case 2:
                drawIntro(GC);
                return;
            case 3:
                drawSelectScreen(GC);
                return;
            case 4:
            case 5:
                drawPauseMenu(GC);
                return;
            case 6:
                drawPauseConfirm(GC);
                return;
            case 7:
                drawHighScores(GC);
                return;
            case 8:
                drawInstructions(GC);
                return;
            case 9:
                drawAbout(GC);
                return;
            case 10:
                drawNameEntry(GC);
                return;
            default:
                return;
        }
    }

    private void drawSoundPrompt(GraphicsContext GC) {
        GC.setColor(16777215);
        GC.fillRect(0, 0, 240, 240);
        // Subtraction binds tighter than the shift, so y is (240 - lineHeight) / 2. A line height
        // of 10 gives 115.
        this.smallText.drawString(GC, 120, 240 - this.smallText.getLineHeight() >> 1, "Enable Sound?", (byte) 1);
        drawSoftKeys(GC, "YES", "NO");
    }

    private void drawSplash(GraphicsContext GC) {
        GC.setColorRGB(255, 255, 255);
        GC.fillRect(0, 0, 240, 240);
        // Each coordinate is (240 - sprite size) >> 1, which centres sprite 0 on the screen.
        GC.drawSprite(0, 240 - GC.getSpriteWidth(0) >> 1, 240 - GC.getSpriteHeight(0) >> 1);
    }

    private void drawIntro(GraphicsContext GC) {
        GC.drawSprite(1, 0, 0);
        // tickCount runs 0 to 9, so sprite 28 is drawn on 7 of every 10 updates.
        if (this.tickCount <= 6) {
            GC.drawSprite(28, 72, 230);
        }
    }

    private void drawSelectScreen(GraphicsContext GC) {
        GC.drawSprite(1, 0, 0);
        // The panel starts at x 65 and is 110 pixels wide, which centres it around x 120.
        drawPanel(GC, 65, 137, 110, 20, 0, 0);
        // Only the selected label is shown. The markers above and below show whether more items
        // lie in each direction.
        this.smallText.drawString(GC, 120, 142, this.menuItems[this.selectedIndex], (byte) 1);
        if (this.selectedIndex != 0) {
            GC.drawSpriteRegion(8, 114, 124, 11, 12, -35, 0);
        }
        // No marker is drawn below the last item, since handleMainMenuKey stops the cursor there.
        if (this.selectedIndex != this.menuItems.length - 1) {
            GC.drawSpriteRegion(8, 114, 158, 11, 12, -24, 0);
        }
        drawSoftKeys(GC, "SELECT", "EXIT");
    }

    private void drawPauseMenu(GraphicsContext GC) {
        int height = 0;
        // Screen 4 is the full settings page. Screen 5 only repaints the strip from y 155 down, so
        // the rest of the frame stays as drawn before.
        if (this.game.getScreenIndex() == 4) {
            drawBackground(GC);
            this.titleText.drawString(GC, 120, 3, "Settings".toUpperCase(), (byte) 1);
            drawBorder(GC, 24, 35, 0);
            height = 100;
        } else {
            GC.setColor(11725311);
            GC.fillRect(0, 155, 240, 85);
            this.smallText.drawString(GC, 120, 155, "Paused", (byte) 1);
            height = 177;
        }
        this.smallText.drawString(GC, 120, height, this.menuItems[this.selectedIndex], (byte) 1);
        if (this.selectedIndex != 0) {
            // The upper marker ends one pixel above the label. The lower one starts one pixel
            // below the label's line height.
            GC.drawSpriteRegion(8, 114, (height - 1) - 12, 11, 12, -35, 0);
        }
        if (this.selectedIndex != this.menuItems.length - 1) {
            GC.drawSpriteRegion(8, 114, height + 1 + this.smallText.getLineHeight(), 11, 12, -24, 0);
        }
        drawSoftKeys(GC, "SELECT", "CONFIRM");
    }

    private void drawPauseConfirm(GraphicsContext GC) {
        GC.setColor(11725311);
        GC.fillRect(0, 155, 240, 85);
        drawPanel(GC, 65, 180, 110, 20, 0, 0);
        this.smallText.drawString(GC, 120, 155, "Paused", (byte) 1);
        this.smallText.drawString(GC, 120, 185, this.menuItems[this.selectedIndex], (byte) 1);
        if (this.selectedIndex != 0) {
            GC.drawSpriteRegion(8, 114, 167, 11, 12, -35, 0);
        }
        if (this.selectedIndex != this.menuItems.length - 1) {
            GC.drawSpriteRegion(8, 114, 201, 11, 12, -24, 0);
        }
        // No right label is drawn, matching handlePauseKey, which has no case for -7.
        drawSoftKeys(GC, "SELECT", null);
    }

    private void drawHighScores(GraphicsContext GC) {
        drawBackground(GC);
        drawBorder(GC, 24, 35, 0);
        this.titleText.drawString(GC, 120, 3, "High Scores".toUpperCase(), (byte) 1);
        short[] scores = this.assets.getScores();
        this.smallText.drawString(GC, 120, 55, this.selectedIndex == 0 ? "Adventure Mode" : "Endless Maps", (byte) 1);
        // selectedIndex is the page, 0 or 1, since handleScoresKey caps it at 1. Page 1 shows
        // entries 5 to 9.
        int start = this.selectedIndex * 5;
        for (int i = start; i < start + 5; i++) {
            // Rows are lineHeight + 15 apart. A line height of 10 puts the five rows at y 70, 95,
            // 120, 145 and 170.
            this.smallText.drawString(GC, 41, 70 + ((i - start) * (this.smallText.getLineHeight() + 15)), i - start + 1 + ". ");
            this.smallText.drawString(GC, 56, 70 + ((i - start) * (this.smallText.getLineHeight() + 15)), this.menuItems[i]);
            // scores and menuItems share indexes, so each score lines up with its name.
            this.smallText.drawString(GC, 200, 70 + ((i - start) * (this.smallText.getLineHeight() + 15)), "" + scores[i], (byte) 2);
        }
        if (start > 0) {
            GC.drawSpriteRegion(8, 201, 52, 11, 12, -35, 0);
        }
        if (start < 1) {
            GC.drawSpriteRegion(8, 201, 178, 11, 12, -24, 0);
        }
        drawSoftKeys(GC, null, "BACK");
    }

    private void drawInstructions(GraphicsContext GC) {
        drawBackground(GC);
        this.titleText.drawString(GC, 120, 3, "Instructions".toUpperCase(), (byte) 1);
        drawBorder(GC, 24, 35, 0);
        // The width 163 and height 133 match the wrap width and visibleRows calculation used in
        // init.
        drawTextBlock(GC, 37, 51, 163, 133);
        drawSoftKeys(GC, null, "BACK");
    }

    private void drawAbout(GraphicsContext GC) {
        drawBackground(GC);
        this.titleText.drawString(GC, 120, 3, "About".toUpperCase(), (byte) 1);
        drawBorder(GC, 24, 35, 0);
        drawVisibleItems(GC, 37, 51, 163, 133);
        drawSoftKeys(GC, null, "BACK");
    }

    private void drawNameEntry(GraphicsContext GC) {
        drawBackground(GC);
        this.titleText.drawString(GC, 120, 3, "High Scores".toUpperCase(), (byte) 1);
        drawBorder(GC, 24, 35, 0);
        int letterWidth = 10;
        this.smallText.drawString(GC, 57, 100, this.menuItems[0]);
        // With panelX 0, screenWidth 240 and letterWidth 10, x is 0 + 120 - 20 = 100, so the five
        // letters sit at x 100 to 140.
        int x = this.panelX + (this.screenWidth >> 1) - ((4 * letterWidth) >> 1);
        for (int i = 0; i < 5; i++) {
            // Each slot shows the letter at its index in the alphabet string, one row below the
            // prompt.
            this.smallText.drawString(GC, x + (i * letterWidth), 100 + (1 * (this.smallText.getLineHeight() + 5)), "" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(this.letterIndices[i]), (byte) 1);
        }
        // The marker goes one row below the letters, under the selected slot and shifted 5 pixels
        // left.
        GC.drawSpriteRegion(8, (x + (this.selectedIndex * letterWidth)) - 5, 100 + (2 * (this.smallText.getLineHeight() + 5)), 11, 12, -35, 0);
        drawSoftKeys(GC, "CONFIRM", null);
    }

    private void drawVisibleItems(GraphicsContext GC, int x, int y, int w, int h) {
        // Draws at most visibleRows lines starting at selectedIndex, and stops early at the end of
        // the array.
        for (int i = this.selectedIndex; i < this.selectedIndex + this.visibleRows && i < this.menuItems.length; i++) {
            this.smallText.drawString(GC, x + 4, y + 4 + ((i - this.selectedIndex) * (this.smallText.getLineHeight() + 1)), this.menuItems[i]);
        }
        if (this.selectedIndex > 0) {
            GC.drawSpriteRegion(8, 201, 52, 11, 12, -35, 0);
        }
        // The down marker shows while lines remain below the window. With 20 lines and 12 rows it
        // appears for selectedIndex 0 to 7.
        if (this.selectedIndex < this.menuItems.length - this.visibleRows) {
            GC.drawSpriteRegion(8, 201, 178, 11, 12, -24, 0);
        }
    }

    // Lines of the icon section are indented and drawn next to the icon of their entry
    private void drawTextBlock(GraphicsContext GC, int x, int y, int w, int h) {
        // Vertical pixel offset inside the block for the next line. Every line advances it by
        // lineHeight + 1.
        int offY = 0;
        boolean visible = true;
        int line = this.selectedIndex;
        while (visible && line < this.menuItems.length) {
            // Lines outside the icon section are drawn flush, one row each.
            if (line < this.iconSectionStart || line >= this.iconSectionStart + this.iconSectionLength) {
                // Drawing stops at the first line that would cross the block's bottom edge h.
                if (offY + this.smallText.getLineHeight() + 1 > h) {
                    visible = false;
                    break;
                } else {
                    this.smallText.drawString(GC, x + 4, y + 4 + offY, this.menuItems[line]);
                    offY += this.smallText.getLineHeight() + 1;
                    line++;
                }
            } else {
                // Remembers the first line drawn in this pass, so the icon's source offset can
                // account for lines scrolled off above.
                int origin = line;
                int group = 0;
                int groupStart;
                // Walks entryLineCounts to find the icon entry that holds the first line drawn.
                // groupStart ends as that entry's first line, so a page that starts partway into
                // an entry still finds it.
                for (groupStart = this.iconSectionStart; group < this.iconSectionLength && line >= groupStart + this.entryLineCounts[group]; group++) {
                    groupStart += this.entryLineCounts[group];
                }
                int drawn = 0;
                int remaining = groupStart + this.entryLineCounts[group] - line;
                int oldOffY = offY;
                do {
                    if (offY + (this.smallText.getLineHeight() + 1) > h) {
                        visible = false;
                        break;
                    } else {
                        // Indented by 4 + 18 + 2 so the text clears the icon column drawn at x +
                        // 4.
                        this.smallText.drawString(GC, x + 4 + 18 + 2, y + 4 + offY, this.menuItems[line]);
                        line++;
                        drawn++;
                        offY += this.smallText.getLineHeight() + 1;
                    }
                } while (visible && line < this.menuItems.length + 2 && drawn < remaining);
                // The icon is drawn only if at least one of the entry's lines was drawn.
                if (oldOffY != offY) {
                    // When the page begins partway into an entry, the offset goes negative by one
                    // row pitch per hidden line. groupStart 20, origin 21 and pitch 11 give -11.
                    int srcY = (groupStart - origin) * (this.smallText.getLineHeight() + 1);
                    // Each entry takes its own 18-pixel column of sprite 19: entry 0 uses -72,
                    // entry 1 uses -90, and so on.
                    int srcX = -(4 + group) * 18;
                    int regionHeight = 0;
                    // Entries taller than the icon get at most 18 pixels of icon. Shorter entries
                    // get the full 18, cut at h, and offY jumps to oldOffY + 18 so the next entry
                    // starts below the icon.
                    if (remaining * (this.smallText.getLineHeight() + 1) > 18) {
                        regionHeight = Math.min(18, drawn * (this.smallText.getLineHeight() + 1));
                    } else {
                        if (oldOffY + 18 > h) {
                            regionHeight = h - oldOffY;
                        } else {
                            regionHeight = 18;
                        }
                        offY = oldOffY + 18;
                    }

                    GC.drawSpriteRegion(19, x + 4, y + 4 + oldOffY, 18, regionHeight, srcX, srcY);
                }
            }
        }
        if (this.selectedIndex > 0) {
            GC.drawSpriteRegion(8, 201, 52, 11, 12, -35, 0);
        }
        // The +3 matches the limit in handleInstructionsKey, so this marker shows exactly while
        // scrolling down is still allowed.
        if (this.selectedIndex < (this.menuItems.length - this.visibleRows) + 3) {
            GC.drawSpriteRegion(8, 201, 178, 11, 12, -24, 0);
        }
    }

    private void drawSoftKeys(GraphicsContext gc, String left, String right) {
        if (left != null) {
            // The panel starts 50 pixels off the left edge. The dx of 50 moves the clip back to x
            // 0, so the 60-pixel-wide visible part is the panel's right end.
            drawPanel(gc, -50, 225, 60, 15, 50, 0);
            this.smallText.drawString(gc, 25, 229, left, (byte) 1);
        }
        if (right != null) {
            // At x 180 with a 60-pixel clip, the panel is cut at the screen's right edge.
            drawPanel(gc, 180, 225, 60, 15, 0, 0);
            this.smallText.drawString(gc, 212, 229, right, (byte) 1);
        }
    }

    public void keyReleased(int keyCode) {
        // Clears the stored key whatever keyCode is released, which stops auto-repeat in update.
        this.pendingKey = -9999;
    }

    public void keyPressed(int keyCode) {
        // Stored on every screen, but update only repeats it on screens 7, 8 and 9.
        this.pendingKey = keyCode;
        this.keyDelay = 5;
        switch (this.game.getScreenIndex()) {
            case 0:
                handleIntroKey(keyCode);
                return;
            case 2:
                // Any key moves the intro on to the title menu.
                this.game.setScreen((byte) 3);
                return;
            case 3:
                handleMainMenuKey(keyCode);
                return;
            case 4:
            case 5:
                handleSettingsKey(keyCode);
                return;
            case 6:
                handlePauseKey(keyCode);
                return;
            case 7:
                handleScoresKey(keyCode);
                return;
            case 8:
            case 9:
                handleInstructionsKey(keyCode);
                return;
            case 10:
                handleNameKey(keyCode);
                return;
            default:
                return;
        }
    }

    private void handleIntroKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // Both keys go on to the splash screen. -7 turns sound off and -6 turns it on.
                SoundManager.setSoundEnabled(false);
                this.game.setScreen((byte) 1);
                return;
            case -6:
                SoundManager.setSoundEnabled(true);
                this.game.setScreen((byte) 1);
                return;
            default:
                return;
        }
    }

    private void handleMainMenuKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // -7 on the title menu calls game.stop().
                this.game.stop();
                return;
            case -6:
            case -5:
            case 53:
                // Items are matched by their label text, so these strings must stay identical to
                // the ones built in init.
                String selected = this.menuItems[this.selectedIndex];
                if (selected.equals("Resume Game")) {
                    // Mode 2 with screen 11 resumes play. The new-game items below instead set
                    // mode 0 and choose the play type through GameplayScreen.mode.
                    this.game.setMode((byte) 2);
                    SoundManager.stopAll();
                    this.game.setScreen((byte) 11);
                    return;
                } else if (selected.equals("Adventure Mode")) {
                    GameplayScreen.mode = 0;
                    this.game.setMode((byte) 0);
                    SoundManager.stopAll();
                    this.game.setScreen((byte) 11);
                    return;
                } else if (selected.equals("Continue")) {
                    SoundManager.stopAll();
                    this.game.setScreen((byte) 11);
                    return;
                } else if (selected.equals("Endless Maps")) {
                    GameplayScreen.mode = 2;
                    this.game.setMode((byte) 0);
                    SoundManager.stopAll();
                    this.game.setScreen((byte) 11);
                    return;
                } else if (selected.equals("High Scores")) {
                    this.game.setScreen((byte) 7);
                    return;
                } else if (selected.equals("Settings")) {
                    this.game.setScreen((byte) 4);
                    return;
                } else if (selected.equals("Instructions")) {
                    this.game.setScreen((byte) 8);
                    return;
                } else if (selected.equals("About")) {
                    this.game.setScreen((byte) 9);
                    return;
                } else {
                    return;
                }
            case -2:
            case 56:
                // The cursor stops at both ends of the list instead of wrapping.
                if (this.selectedIndex < this.menuItems.length - 1) {
                    this.selectedIndex++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleSettingsKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // Selecting only edits the labels. This key commits them by comparing each label
                // with the current state, so a setting flipped twice is left as it was.
                boolean oldSound = SoundManager.isSoundEnabled();
                if (!oldSound && this.menuItems[0].endsWith(" On")) {
                    SoundManager.setSoundEnabled(true);
                } else if (oldSound && this.menuItems[0].endsWith("Off")) {
                    SoundManager.setSoundEnabled(false);
                }
                boolean oldMusic = SoundManager.isMusicEnabled();
                if (!oldMusic && this.menuItems[1].endsWith(" On")) {
                    SoundManager.setMusicEnabled(true);
                } else if (oldMusic && this.menuItems[1].endsWith("Off")) {
                    SoundManager.setMusicEnabled(false);
                }
                switch (this.game.getScreenIndex()) {
                    case 4:
                        // Back on the title, the looping effect restarts only if sound was just
                        // turned on.
                        if (!oldSound && this.menuItems[0].endsWith(" On")) {
                            SoundManager.playEffect(0, true);
                        }
                        this.game.setScreen((byte) 3);
                        return;
                    case 5:
                        // Settings opened from pause return to the pause screen.
                        this.game.setScreen((byte) 6);
                        return;
                    default:
                        return;
                }
            case -6:
            case -5:
            case 53:
                if (this.selectedIndex == 0) {
                    if (this.menuItems[0].endsWith("Off")) {
                        // The rebuilt labels keep init's padding so later endsWith checks still
                        // work.
                        this.menuItems[0] = "Sound  On";
                        return;
                    } else {
                        this.menuItems[0] = "Sound Off";
                        return;
                    }
                } else if (this.selectedIndex == 1) {
                    if (this.menuItems[1].endsWith("Off")) {
                        this.menuItems[1] = "Vibration  On";
                        // Vibrates once when vibration is switched on.
                        SoundManager.vibrate();
                        return;
                    }
                    this.menuItems[1] = "Vibration Off";
                    return;
                } else {
                    return;
                }
            case -2:
            case 56:
                if (this.selectedIndex < this.menuItems.length - 1) {
                    this.selectedIndex++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handlePauseKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                String selected = this.menuItems[this.selectedIndex];
                if (selected.equals("Resume Game")) {
                    this.game.setMode((byte) 2);
                    SoundManager.stopAll();
                    this.game.setScreen((byte) 11);
                    return;
                } else if (selected.equals("Settings")) {
                    // Screen 5 is the settings layout drawn over the game, rather than the full
                    // title settings page.
                    this.game.setScreen((byte) 5);
                    return;
                } else if (selected.equals("Back To Title")) {
                    // Mode 1 makes init put "Resume Game" at the top of the title menu.
                    this.game.setMode((byte) 1);
                    SoundManager.playEffect(0, true);
                    this.game.setScreen((byte) 3);
                    return;
                } else {
                    return;
                }
            case -2:
            case 56:
                if (this.selectedIndex < this.menuItems.length - 1) {
                    this.selectedIndex++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleScoresKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.game.setScreen((byte) 3);
                return;
            case -2:
            case 56:
                // Only two score pages exist, 0 and 1.
                if (this.selectedIndex < 1) {
                    this.selectedIndex++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleInstructionsKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.game.setScreen((byte) 3);
                return;
            case -2:
            case 56:
                // This limit allows scrolling 3 lines past the point where the last line fills the
                // window.
                if (this.selectedIndex < (this.menuItems.length - this.visibleRows) + 3) {
                    this.selectedIndex++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleNameKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                String name = "";
                // Builds the five-letter name from the slots, saves it, then shows the scores on
                // screen 7.
                for (int i = 0; i < 5; i++) {
                    name = name + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(this.letterIndices[i]);
                }
                this.assets.saveName(name);
                SoundManager.stopAll();
                SoundManager.playEffect(0, true);
                this.game.setScreen((byte) 7);
                return;
            case -4:
            case 54:
                // Left and right move between the five slots, 0 to 4.
                if (this.selectedIndex < this.letterIndices.length - 1) {
                    this.selectedIndex++;
                    return;
                }
                return;
            case -3:
            case 52:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                return;
            case -2:
            case 56:
                // Wraps forward, so Z goes back to A.
                this.letterIndices[this.selectedIndex] = (this.letterIndices[this.selectedIndex] + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
                return;
            case -1:
            case 50:
                // Adds the alphabet length before subtracting one, since Java's % keeps a negative
                // sign. Index 0 becomes 25, not -1.
                this.letterIndices[this.selectedIndex] = ((this.letterIndices[this.selectedIndex] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length()) - 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
                return;
            default:
                return;
        }
    }

    /**
     * Clips to (x + dx, y + dy, w, h), then draws a fill and two outline colours. The outline
     * offsets fit a 110 by 19 panel, and w and h only limit the clip. The clip is reset to the
     * full screen at the end.
     */
    private void drawPanel(GraphicsContext GC, int x, int y, int w, int h, int dx, int dy) {
        GC.setClip(dx + x, dy + y, w, h);
        GC.setColor(11725311);
        GC.fillRect(2 + x, 2 + y, 106, 16);
        GC.setColor(20880);
        GC.fillRect(5 + x, 1 + y, 100, 1);
        GC.fillRect(2 + x, 2 + y, 3, 1);
        GC.fillRect(2 + x, 3 + y, 1, 2);
        GC.fillRect(1 + x, 5 + y, 1, 10);
        GC.fillRect(2 + x, 15 + y, 1, 3);
        GC.fillRect(3 + x, 17 + y, 2, 1);
        GC.fillRect(5 + x, 18 + y, 100, 1);
        GC.fillRect(105 + x, 17 + y, 3, 1);
        GC.fillRect(107 + x, 15 + y, 1, 2);
        GC.fillRect(108 + x, 5 + y, 1, 10);
        GC.fillRect(107 + x, 2 + y, 1, 3);
        GC.fillRect(105 + x, 2 + y, 2, 1);
        GC.setColor(15467);
        GC.fillRect(5 + x, 0 + y, 100, 1);
        GC.fillRect(2 + x, 1 + y, 3, 1);
        GC.fillRect(1 + x, 2 + y, 2, 3);
        GC.fillRect(0 + x, 5 + y, 1, 10);
        GC.fillRect(1 + x, 5 + 10 + y, 1, 3);
        GC.fillRect(2 + x, 5 + 10 + 3 + y, 3, 1);
        GC.fillRect(5 + x, 5 + 10 + 3 + 1 + y, 100, 1);
        GC.fillRect(105 + x, 18 + y, 3, 1);
        GC.fillRect(108 + x, 15 + y, 1, 3);
        GC.fillRect(109 + x, 5 + y, 1, 10);
        GC.fillRect(108 + x, 2 + y, 1, 3);
        GC.fillRect(105 + x, 1 + y, 3, 1);
        GC.setClip(0, 0, 240, 240);
    }

    private void drawBackground(GraphicsContext GC) {
        // 25 tiles placed 10 pixels apart cover the 240-pixel width.
        for (int i = 0; i < 25; i++) {
            GC.drawSprite(9, i * 10, 0);
        }
        GC.setClip(0, 0, 240, 240);
    }

    /**
     * color 0, 1 and 2 each select a fill and two outline colours. Any other value draws every
     * layer in 0. The shape spans 192 by 160 pixels, so at (24, 35) it covers x 24 to 215.
     */
    public static void drawBorder(GraphicsContext GC, int x, int y, int color) {
        GC.setColor(color == 0 ? 11725311 : color == 1 ? 16766678 : color == 2 ? 16763904 : 0);
        GC.fillRect(2 + x, 2 + y, 188, 156);
        GC.setColor(color == 0 ? 20880 : color == 1 ? 15888244 : color == 2 ? 16763904 : 0);
        GC.fillRect(4 + x, 0 + y, 184, 1);
        GC.fillRect(2 + x, 1 + y, 3, 1);
        GC.fillRect(1 + x, 2 + y, 2, 1);
        GC.fillRect(1 + x, 3 + y, 1, 2);
        GC.fillRect(187 + x, 2 + y, 3, 1);
        GC.fillRect(189 + x, 3 + y, 2, 1);
        GC.fillRect(190 + x, 4 + y, 1, 2);
        GC.fillRect(1 + x, 5 + y, 1, 152);
        GC.fillRect(191 + x, 5 + y, 1, 152);
        GC.fillRect(2 + x, 155 + y, 1, 3);
        GC.fillRect(3 + x, 155 + 2 + y, 1, 2);
        GC.fillRect(3 + 1 + x, 155 + 2 + 1 + y, 2, 1);
        GC.fillRect(190 + x, 155 + y, 1, 3);
        GC.fillRect(190 - 1 + x, 155 + 2 + y, 1, 2);
        GC.fillRect(190 - 1 - 2 + x, 155 + 2 + 1 + y, 2, 1);
        GC.fillRect(5 + x, 155 + 2 + 1 + 1 + y, 184, 1);


        GC.setColor(color == 0 ? 15467 : color == 1 ? 8061728 : color == 2 ? 6684672 : 0);
        GC.fillRect(5 + x, 1 + y, 182, 1);
        GC.fillRect(3 + x, 1 + y, 3, 1);
        GC.fillRect(2 + x, 2 + y, 2, 1);
        GC.fillRect(2 + x, 3 + y, 1, 2);
        GC.fillRect(186 + x, 1 + y, 3, 1);
        GC.fillRect(188 + x, 2 + y, 2, 1);
        GC.fillRect(189 + x, 3 + y, 1, 2);
        GC.fillRect(1 + x, 5 + y, 1, 150);
        GC.fillRect(190 + x, 4 + y, 1, 150);
        GC.fillRect(1 + x, 154 + y, 1, 3);
        GC.fillRect(2 + x, 155 + 1 + y, 1, 2);
        GC.fillRect(2 + x, 155 + 1 + 1 + y, 2, 1);
        GC.fillRect(189 + x, 154 + y, 1, 3);
        GC.fillRect(189 - 1 + x, 155 + 1 + y, 1, 2);
        GC.fillRect(189 - 1 - 2 + x, 155 + 1 + 1 + y, 2, 1);
        GC.fillRect(5 + x, 155 + 2 + 1 + y, 182, 1);
    }

    /**
     * index acts as a frame counter. It scrolls the track strip, sets the blink phase, and scrolls
     * the text up one pixel per step.
     */
    public static void drawEnding(GraphicsContext GC, int index, String[] text) {
        instance.drawBackground(GC);
        instance.titleText.drawString(GC, 120, 3, "ENDING", (byte) 1);
        drawBorder(GC, 24, 35, 0);
        GC.setClip(36, 176, 174, 14);
        for (int i = 0; i < 17; i++) {
            // 17 tiles 12 pixels apart, starting 12 left of x 36 and shifted by index % 12, fill
            // the 174-pixel clip and loop every 12 frames.
            GC.drawSprite(27, (36 + (i * 12)) + (index % 12) + (-12), 176);
        }
        GC.drawSpriteRegion(26, 49, 152, 122, 32, 0, 0);
        // The two sprite-14 regions are drawn for 5 frames out of every 10.
        if (index % 10 < 5) {
            GC.drawSpriteRegion(14, 174, 174, 6, 6, -200, -19);
            GC.drawSpriteRegion(14, 179, 170, 10, 11, -188, -17);
        }
        int textHeight = 66;
        int lh = instance.smallText.getLineHeight() + 1;
        int startLine = index / lh;
        // Rounds up so a part-line at the bottom is still drawn. 66 / 11 gives exactly 6 lines.
        int lines = textHeight % lh == 0 ? textHeight / lh : (textHeight / lh) + 1;
        for (int line = startLine; line < startLine + lines && line < text.length; line++) {
            instance.smallText.drawString(GC, 37, 51 + ((line - startLine) * lh) - (index % lh), text[line]);
        }
        GC.setClip(0, 0, 240, 240);
        // The clip is already reset, so this strip covers text that scrolled above y 51, up to one
        // row pitch.
        GC.setColor(11725311);
        GC.fillRect(37, 42, 163, 9);
    }

}
