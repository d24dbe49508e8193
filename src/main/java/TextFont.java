import java.util.Vector;

/**
 * A bitmap font: image imageId is a strip with one cell per character of charset, each as wide as
 * its entry in widths and as high as the font.
 */
public class TextFont {
    private short imageId;
    private String charset;
    private byte height;
    private byte[] widths;
    // x of each character's cell in the strip
    private int[] offsets;

    public TextFont(short imageId, String charset, byte height, byte[] widths) {
        this.imageId = imageId;
        this.charset = charset;
        this.height = height;
        this.widths = widths;
        offsets = new int[widths.length];
        for (int i = 1; i < widths.length; i++) {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
    }

    public int getLineHeight() {
        return height;
    }

    // A character missing from the charset takes no cell.
    private int charWidth(char c) {
        int index = charset.indexOf(c);
        return index < 0 ? 0 : widths[index];
    }

    private int textWidth(char[] text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            width += charWidth(text[i]);
        }
        return width;
    }

    public void drawString(GraphicsContext g, int x, int y, String text) {
        drawString(g, x, y, text, (byte) 0);
    }

    /**
     * Anchor 0 draws the text from x, 1 centres it on x and 2 ends it at x. The clip is left on
     * the whole game area, for what the caller draws next (a border after a title).
     */
    public void drawString(GraphicsContext g, int x, int y, String text, byte anchor) {
        char[] chars = text.toCharArray();
        if (anchor == 1) {
            x -= textWidth(chars, 0, chars.length) / 2;
        } else if (anchor == 2) {
            x -= textWidth(chars, 0, chars.length);
        }
        for (int i = 0; i < chars.length; i++) {
            int index = charset.indexOf(chars[i]);
            if (index >= 0) {
                g.drawSpriteRegion(imageId, x, y, widths[index], height, -offsets[index], 0);
                x += widths[index];
            }
        }
        g.setClip(0, 0, 240, 240);
    }

    /**
     * Breaks text into lines no wider than width, at spaces (the space at a break is dropped) and
     * at every '\n'. An empty line comes back as a single space, and a final '\n' adds no line.
     */
    public String[] wrapText(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') {
                addLine(lines, text, start, i);
                start = i + 1;
                continue;
            }
            if (text[i] == ' ') {
                lastSpace = i;
            }
            if (textWidth(text, start, i + 1) > width && lastSpace > start) {
                addLine(lines, text, start, lastSpace);
                start = lastSpace + 1;
            }
        }
        if (start < text.length) {
            addLine(lines, text, start, text.length);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void addLine(Vector lines, char[] text, int from, int to) {
        lines.addElement(to > from ? new String(text, from, to - from) : " ");
    }
}
