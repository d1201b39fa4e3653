/*
 * Draws text in one fixed Font and colour, and puts back the Graphics' own font and colour after
 * each draw. drawTextBox splits text at '\n', word-wraps each piece to the box width through
 * wrapLine, then places the lines by the anchor's vertical and horizontal bits. The typewriter
 * part works in order: setTypingSpeed and setText store the settings, startTyping stamps the start
 * time, and each drawTyping call passes a time-based prefix of the text to drawTextBox.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Writes the game's texts with an lcdui Font: the .nfont bitmap fonts are missing art
public class TextRenderer {
    private Font font;
    private int color;

    //typewriter
    private int typingSpeed;
    private String typingText;
    private int typingX;
    private int typingY;
    private int typingW;
    private int typingH;
    private int typingAnchor;
    private long typingStart;

    public TextRenderer(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public final int charsWidth(char[] chars) {
        return font.charsWidth(chars, 0, chars.length);
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    // breaks the text at '\n' and at the box width, and places the block in the box by the anchor
    public final void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        Vector lines = new Vector();
        int start = 0;
        // Using <= lets a trailing '\n' or empty text yield one empty line: for "a\n", the pieces
        // are "a" and "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrapLine(text.substring(start, end), w, lines);
            start = end + 1;
        }

        int lineHeight = font.getHeight();
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // The block height is lines × font height; for example y=10, h=40 and 2 lines of 12
            // give top = 10 + (40-24)/2 = 18.
            top = y + (h - lines.size() * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - lines.size() * lineHeight;
        }

        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x + (w - font.stringWidth(line)) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x + w - font.stringWidth(line);
            }
            g.drawString(line, left, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    private final void wrapLine(String line, int width, Vector lines) {
        while (font.stringWidth(line) > width) {
            int cut = line.length() - 1;
            // Shrinks cut to the longest prefix that fits the width.
            while (cut > 0 && font.substringWidth(line, 0, cut) > width) {
                cut--;
            }
            // The break moves back to the last space at or before cut; a space at index 0 is not
            // used.
            int space = line.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            } else if (cut == 0) {
                // Forces at least one character per line, so the loop still advances when even one
                // character is too wide.
                cut = 1;
            }
            lines.addElement(line.substring(0, cut));
            // Drops the space the line was broken at.
            line = line.substring(line.charAt(cut) == ' ' ? cut + 1 : cut);
        }
        lines.addElement(line);
    }

    public final void setTypingSpeed(int msPerChar) {
        typingSpeed = msPerChar;
    }

    public final void setText(String text, int x, int y, int w, int h, int anchor) {
        typingText = text;
        typingX = x;
        typingY = y;
        typingW = w;
        typingH = h;
        typingAnchor = anchor;
    }

    public final void startTyping(long now) {
        typingStart = now;
    }

    // shows as many characters as the time since startTyping allows
    public final void drawTyping(Graphics g, long now) {
        // setText and a non-zero typing speed must come first. For example, 50 ms per char and 175
        // ms elapsed show 3 characters, capped at the text length.
        int count = (int) Math.min(typingText.length(), (now - typingStart) / typingSpeed);
        drawTextBox(g, typingText.substring(0, count), typingX, typingY, typingW, typingH, typingAnchor);
    }
}
