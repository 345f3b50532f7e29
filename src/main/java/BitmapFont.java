/*
 * Draws text from a bitmap sheet of 36 glyphs loaded from /font.rgb, each 8×10 ARGB pixels (80
 * ints): digits use glyphs 0-9 and the letters A-Z use glyphs 10-35. Callers fill the static
 * buffer and call drawText, which draws each character 7 pixels after the last. setColor recolors
 * the whole sheet in place, and the period, comma and hyphen are drawn as rectangles in that
 * color.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * 2880 ints is 36 glyphs of 80 ints each; a resource holding fewer ints makes readInt fail and
     * the constructor throws.
     */
    private int[] pixels = new int[2880];
    /**
     * Starts at -1, so a first setColor(-1) returns early and the glyphs keep the colors from the
     * file.
     */
    private int color = -1;
    public static StringBuffer buffer;

    BitmapFont() {
        buffer = new StringBuffer("");
        try {
            InputStream stream = getClass().getResourceAsStream("/font.rgb");
            DataInputStream dis = new DataInputStream(stream);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = dis.readInt();
            }
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException("Unable to load CryexFont: " + e);
        }
    }

    public final void setColor(int newColor) {
        if (newColor == color) {
            return;
        }
        for (int i = 0; i < pixels.length; i++) {
            // Zero pixels are transparent background and are skipped; a color of 0 would turn
            // glyph pixels into zeros that later calls also skip.
            if (pixels[i] != 0) {
                pixels[i] = newColor;
            }
        }
        this.color = newColor;
    }

    public final int getColor() {
        return color;
    }

    public final void drawChar(Graphics g, char character, int x, int y) {
        character = Character.toUpperCase(character);
        int index;
        if (Character.isDigit(character)) {
            if (character >= '0' && character <= '9') {
                g.drawRGB(pixels, (character - '0') * 80, 8, x, y, 8, 10, true);
            }
        } else if ((index = character - 'A' + 10) >= 10 && index < 36) {
            g.drawRGB(pixels, index * 80, 8, x, y, 8, 10, true);
        } else if (character == '.') {
            // Punctuation is drawn in the Graphics color, which stays changed after return.
            g.setColor(color);
            g.fillRect(x + 2, y + 6, 2, 3);
        } else if (character == ',') {
            g.setColor(color);
            g.fillRect(x + 3, y + 6, 2, 3);
            g.fillRect(x + 2, y + 8, 2, 2);
        } else if (character == '-') {
            g.setColor(color);
            g.fillRect(x + 2, y + 5, 6, 1);
        }
    }

    public final void drawText(Graphics g, int x, int y) {
        int strlen = buffer.length();
        for (int i = 0; i < strlen; i++) {
            // Glyphs are 8 pixels wide but advance only 7, so neighbours share a column;
            // characters without a glyph still take their 7 pixels.
            drawChar(g, buffer.charAt(i), (i * 7) + x, y);
        }
    }
}
