import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's drawing object: the MIDP Graphics of the current paint and the images "/" + id +
 * ".png", each loaded from the jar on first use.
 */
public class GraphicsContext {
    private Graphics g;
    private Image[] images;

    public GraphicsContext(short imageCount) {
        images = new Image[imageCount];
    }

    public void setGraphics(Graphics g) {
        this.g = g;
    }

    private Image getImage(int id) {
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (Exception e) {
            }
        }
        return images[id];
    }

    public void translate(int x, int y) {
        g.translate(x, y);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setColorRGB(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public void clearScreen() {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 240);
    }

    /**
     * Sets the colour of the bars that GameScreenCanvas fills around the game area.
     */
    public void drawBackground(int color) {
        g.setColor(color);
    }

    public void drawSprite(int id, int x, int y) {
        g.drawImage(getImage(id), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawPopup(int id, int x, int y) {
        drawSprite(id, x, y);
    }

    /**
     * Shows the part of image id that falls in the rectangle x, y, w, h, with the image's top-left
     * at x + offsetX, y + offsetY. The clip is left on the rectangle; callers set it back.
     */
    public void drawSpriteRegion(int id, int x, int y, int w, int h, int offsetX, int offsetY) {
        g.setClip(x, y, w, h);
        drawSprite(id, x + offsetX, y + offsetY);
    }

    public int getSpriteWidth(int id) {
        return getImage(id).getWidth();
    }

    public int getSpriteHeight(int id) {
        return getImage(id).getHeight();
    }
}
