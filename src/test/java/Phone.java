import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * MicroEmulator started in this JVM with the game's MIDlet on a 240x320 screen. Once the game is
 * up its loop is paused, and the tests run the loop's steps themselves: updates, paints and keys.
 */
class Phone {
    static MIDlet midlet;
    static PipeGame game;

    static PipeGame start() throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "PipeGameMIDlet" });
        for (int i = 0; i < 100 && game == null; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof PipeGame) {
                game = (PipeGame) Display.getDisplay(midlet).getCurrent();
            } else {
                Thread.sleep(100);
            }
        }
        game.paused = true;
        // let a pass of the loop that is under way end
        Thread.sleep(300);
        return game;
    }

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    static void update(int count) {
        for (int i = 0; i < count; i++) {
            game.updateScreen();
        }
    }

    /** Paints the canvas into an image first filled with colour 0x123456. */
    static Image paint() {
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, game.getWidth(), game.getHeight());
        game.paint(g);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Screen screen() {
        return game.screens[game.getScreenIndex()];
    }

    /** Answers the sound prompt and goes on to the main menu. */
    static void toMainMenu(boolean sound) {
        press(sound ? -6 : -7);
        update(21);
        press(53);
    }

    /** Replaces image id of the game's drawing object with one plain colour. */
    static void colourImage(int id, int w, int h, int rgb) throws Exception {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        ((Image[]) get(game.getSprites(), "images"))[id] = image;
    }

    /** A private field of owner, or a static one of owner's class when owner is a Class. */
    static Field field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }
}
