/*
 * Exercises the game's menus, sounds, text font and score table on the emulated phone, which Phone
 * starts once for the class and moves past the sound prompt to the main menu. Tests move between
 * screens with setScreen, key presses and update calls. They then check pixels of a painted image
 * or read private fields through reflection. All tests share one game and SoundManager's static
 * state, so a test that depends on a screen or game mode sets it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Answering the prompt with sound on lets the sound tests below load and play players.
        Phone.toMainMenu(true);
    }

    /**
     * Sums each character's width from the large font's tables; a character missing from the
     * charset adds 0. Lines that wrapText produced are measured this way against their width
     * limits.
     */
    static int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int index = Assets.largeFontCharset.indexOf(text.charAt(i));
            width += index < 0 ? 0 : Assets.largeFontWidths[index];
        }
        return width;
    }

    @Test
    public void everyMenuScreenPaintsWithTheBarsFilled() {
        // Covers screens 0 to 10. Phone.paint fills the image with 0x123456 first, so black at
        // both near-corner points shows the screen drew over them.
        for (int i = 0; i <= 10; i++) {
            Phone.game.setScreen((byte) i);
            Image image = Phone.paint();
            assertEquals(0, Phone.pixel(image, 5, 5));
            assertEquals(0, Phone.pixel(image, 235, 315));
        }
        Phone.game.setScreen((byte) 0);
        assertEquals(0xffffff, Phone.pixel(Phone.paint(), 120, 100));
        // the settings border, drawn after the title's text, fills its box
        Phone.game.setScreen((byte) 4);
        assertEquals(11725311, Phone.pixel(Phone.paint(), 30, 40 + 180));
    }

    @Test
    public void soundManagerFindsAPlayerForEverySound() throws Exception {
        int[] ids = { 0, 1, 2, 3, 4, 5, 7 };
        Player[] players = (Player[]) Phone.get(SoundManager.class, "sound");
        for (int i = 0; i < ids.length; i++) {
            SoundManager.playEffect(ids[i], false);
            // The player can appear after playEffect returns, so this polls up to 50 times at 100
            // ms, about 5 seconds, before failing.
            for (int wait = 0; wait < 50 && players[ids[i]] == null; wait++) {
                Thread.sleep(100);
            }
            assertNotNull("sound " + ids[i], players[ids[i]]);
        }
        SoundManager.stopAll();
    }

    @Test
    public void twoQuickSoundRequestsPlayOneAfterTheOther() throws Exception {
        Player[] players = (Player[]) Phone.get(SoundManager.class, "sound");
        SoundManager.stopAll();
        SoundManager.loadPlayer(0, (byte) 0);
        // Clearing slot 4 means a non-null value later can only come from the first request below.
        players[4] = null;
        // turbo on and off: the first request's thread is held while it stops the other sounds
        synchronized (SoundManager.class) {
            SoundManager.playEffect(4, true);
            // The lock on SoundManager.class is still held here, so the second request is made
            // while the first's thread is blocked.
            while (((Boolean) Phone.get(SoundManager.class, "requestPending")).booleanValue()) {
                Thread.sleep(10);
            }
            SoundManager.playEffect(5, true);
        }
        while (((Boolean) Phone.get(SoundManager.class, "requestPending")).booleanValue()) {
            Thread.sleep(10);
        }
        synchronized (Phone.get(SoundManager.class, "instance")) {
            // Player 4 being loaded shows the first request was not dropped, and lastEffect 5
            // shows the second ran after it.
            assertNotNull(players[4]);
            assertEquals(5, ((Integer) Phone.get(SoundManager.class, "lastEffect")).intValue());
        }
        SoundManager.stopAll();
    }

    @Test
    public void instructionsWrapIntoIconEntriesAndScrollToTheEnd() throws Exception {
        Phone.game.setScreen((byte) 8);
        MenuScreen menu = (MenuScreen) Phone.screen();
        String[] lines = (String[]) Phone.get(menu, "menuItems");
        int iconSectionStart = ((Integer) Phone.get(menu, "iconSectionStart")).intValue();
        int iconSectionLength = ((Integer) Phone.get(menu, "iconSectionLength")).intValue();
        int[] groups = (int[]) Phone.get(menu, "entryLineCounts");
        // The four entries' line counts together fill the icon section exactly.
        assertEquals(iconSectionLength, groups[0] + groups[1] + groups[2] + groups[3]);
        for (int i = 0; i < lines.length; i++) {
            boolean icon = i >= iconSectionStart && i < iconSectionStart + iconSectionLength;
            assertTrue(lines[i], width(lines[i]) <= (icon ? 145 : 163));
            // A lone " " is how wrapText marks an empty line, so only longer lines are barred from
            // starting with a space.
            assertFalse(lines[i], lines[i].length() > 1 && lines[i].startsWith(" "));
        }
        assertEquals("refers to random fate.", lines[iconSectionStart + iconSectionLength - 2]);
        assertEquals("Keypad:", lines[iconSectionStart + iconSectionLength + 1]);
        assertEquals("0: turbo on/off (acceleration)", lines[lines.length - 1]);
        int last = -1;
        // Presses until the selected index stops changing, so last ends at the index where
        // scrolling stops.
        while (last != ((Integer) Phone.get(menu, "selectedIndex")).intValue()) {
            last = ((Integer) Phone.get(menu, "selectedIndex")).intValue();
            Phone.press(-2);
            Phone.paint();
        }
        // The stop index is lines.length - 9; with 40 lines it would be 31.
        assertEquals(lines.length - 12 + 3, last);

        Phone.game.setScreen((byte) 9);
        Phone.paint();
    }

    @Test
    public void heldKeyRepeatsUntilReleased() throws Exception {
        Phone.game.setScreen((byte) 8);
        // After ten updates with the key held the index reads 3, and ten more after release leave
        // it at 3, so repeating ends at keyReleased.
        Phone.game.keyPressed(-2);
        Phone.update(10);
        assertEquals(3, Phone.get(Phone.screen(), "selectedIndex"));
        Phone.game.keyReleased(-2);
        Phone.update(10);
        assertEquals(3, Phone.get(Phone.screen(), "selectedIndex"));
    }

    @Test
    public void textIsAnchoredFromCentredOnOrEndingAtX() throws Exception {
        Phone.game.setScreen((byte) 3);
        TextFont font = ((MenuScreen) Phone.screen()).smallText;
        // Image 4 becomes plain red, so red pixels on the new mutable image's white background
        // show exactly where glyphs landed.
        Phone.colourImage(4, 434, 10, 0xff0000);
        Image image = Image.createImage(240, 20);
        GraphicsContext g = Phone.game.getSprites();
        g.setGraphics(image.getGraphics());
        // Anchor 1 centres on x 120: the red run is 113 to 126, 14 px split evenly around 120.
        font.drawString(g, 120, 0, "AB", (byte) 1);
        // Anchor 2 ends at x 230: red runs 216 to 229, the same 14 px. The row is y 10, one line
        // height below the first string.
        font.drawString(g, 230, 10, "A~B", (byte) 2);
        assertEquals(10, font.getLineHeight());
        assertEquals(0xffffff, Phone.pixel(image, 112, 5));
        assertEquals(0xff0000, Phone.pixel(image, 113, 5));
        assertEquals(0xff0000, Phone.pixel(image, 126, 5));
        assertEquals(0xffffff, Phone.pixel(image, 127, 5));
        assertEquals(0xffffff, Phone.pixel(image, 215, 15));
        assertEquals(0xff0000, Phone.pixel(image, 216, 15));
        assertEquals(0xff0000, Phone.pixel(image, 229, 15));
        assertEquals(0xffffff, Phone.pixel(image, 230, 15));
    }

    @Test
    public void wrapBreaksAtSpacesAndNewLines() {
        TextFont font = new TextFont((short) 4, Assets.largeFontCharset, (byte) 10, Assets.largeFontWidths);
        // Each newline ends a line and an empty line comes back as " ". The leading newline yields
        // " ", the trailing one adds nothing.
        assertArrayEquals(new String[] { " ", "ab", " ", "cd" }, font.wrapText("\nab\n\ncd\n".toCharArray(), 100));
        // "aaa " is 21 px wide, so the space before the third word breaks the line
        assertArrayEquals(new String[] { "aaa aaa", "aaa" }, font.wrapText("aaa aaa aaa".toCharArray(), 40));
        // A word wider than the limit stays whole on one line and is not split.
        assertArrayEquals(new String[] { "aaaaaaaa" }, font.wrapText("aaaaaaaa".toCharArray(), 20));
    }

    @Test
    public void vibrationSettingIsKeptAcrossARestart() throws Exception {
        Phone.game.setScreen((byte) 4);
        Phone.press(-2);
        // Key 53 alone leaves music enabled; the change takes effect only when -7 leaves the
        // screen, which returns to screen 3.
        Phone.press(53);
        assertTrue(SoundManager.isMusicEnabled());
        Phone.press(-7);
        assertEquals(3, Phone.game.getScreenIndex());
        assertFalse(SoundManager.isMusicEnabled());

        // A new PipeGame built on the same midlet must read back the stored setting rather than
        // keep a default.
        PipeGame restarted = new PipeGame(Phone.midlet, (byte) 0, (short) 29, (short) 8);
        assertFalse(SoundManager.isMusicEnabled());
        restarted.setScreen((byte) 4);
        assertEquals("Vibration Off", ((String[]) Phone.get(restarted.screens[4], "menuItems"))[1]);
    }

    @Test
    public void scoresTakeTheirPlaceInTheirModesTableAndAreKept() throws Exception {
        Assets assets = (Assets) Phone.get(Phone.game, "assets");
        GameplayScreen.mode = 0;
        assets.recordScore(0);
        // In mode 0 a score of 0 does not qualify, while 120 does. 120 is then named through
        // screen 10's keys before screen 7 appears.
        assertFalse(assets.isHighScore());
        assets.recordScore(120);
        assertTrue(assets.isHighScore());
        Phone.game.setScreen((byte) 10);
        Phone.press(-1);
        Phone.press(53);
        assertEquals(7, Phone.game.getScreenIndex());
        Phone.paint();
        int[] adventure = { 300, 90, 200, 100 };
        for (int i = 0; i < adventure.length; i++) {
            assets.recordScore(adventure[i]);
            assets.saveName("P" + i);
        }
        GameplayScreen.mode = 2;
        assets.recordScore(50);
        assertTrue(assets.isHighScore());
        assets.saveName("END");

        // A fresh Assets reads the stored table back. It is sorted high to low with ten slots, and
        // unused ones are "-----" with 0.
        Assets reloaded = new Assets();
        String[] names = { "P0", "P2", "ZAAAA", "P3", "P1", "END", "-----", "-----", "-----", "-----" };
        short[] scores = { 300, 200, 120, 100, 90, 50, 0, 0, 0, 0 };
        assertArrayEquals(names, reloaded.getScoreNames());
        assertArrayEquals(scores, reloaded.getScores());
        GameplayScreen.mode = 0;
        // The reloaded object still judges high scores: in mode 0 the cut-off lies between 90 and
        // 91.
        reloaded.recordScore(90);
        assertFalse(reloaded.isHighScore());
        reloaded.recordScore(91);
        assertTrue(reloaded.isHighScore());
    }
}
