/*
 * Renders bitmap fonts from DejaVu Sans and writes placeholder PNGs and MIDI files into the
 * resource folder. For each font, layout writes metrics for the glyphs '!' to '~', and strip draws
 * the same glyphs at the same x positions, so each metric points at its glyph in the image. The
 * small and medium fonts share one image strip, with rows at y 0 and 19 and baselines 14 and 33.
 * That strip is stored twice in cfonts.bin, once dark without shadow and once white with shadow,
 * each as a length-prefixed PNG after three header bytes. The large font goes to g3.png and g4.png
 * in two colours, and the remaining g<id>.png files are flat or simple shapes.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

// Renders the bitmap fonts from DejaVu and writes the placeholder pictures and sounds: java tools/MakeArt.java
public class MakeArt {
    static final String OUT = "src/main/resources/", TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSans";

    public static void main(String[] a) throws Exception {
        Font small = font("", 12), medium = font("-Bold", 14), large = font("-Bold", 21);
        ByteArrayOutputStream sm = new ByteArrayOutputStream(), mm = new ByteArrayOutputStream(), lm = new ByteArrayOutputStream();
        // The shared strip must hold the wider of the two rows, and each width is the sum of
        // charWidth plus one over all 94 glyphs.
        int w = Math.max(layout(small, 0, sm), layout(medium, 19, mm));
        write("sfont.bin", sm.toByteArray());
        write("mfont.bin", mm.toByteArray());
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        out.writeByte(1); out.writeByte(1); out.writeByte(2);
        png(out, strip(new Font[] {small, medium}, new int[] {14, 33}, w, 38, 0xff1a2a50, false));
        png(out, strip(new Font[] {small, medium}, new int[] {14, 33}, w, 38, 0xffffffff, true));
        write("cfonts.bin", pack.toByteArray());
        int lw = layout(large, 0, lm);
        write("lfont.bin", lm.toByteArray());
        save(3, strip(new Font[] {large}, new int[] {23}, lw, 30, 0xffffffff, true));
        save(4, strip(new Font[] {large}, new int[] {23}, lw, 30, 0xffffd040, true));

        // Each row is {id, width, height, ARGB} and becomes one flat g<id>.png.
        int[][] flat = {{0, 300, 120, 0xff1e5aa0}, {1, 300, 120, 0xff2e8b57}, {2, 480, 360, 0xff1b5e20},
            {5, 28, 24, 0xffc0392b}, {6, 28, 24, 0xffe67e22}, {7, 28, 24, 0xff27ae60}, {8, 16, 16, 0xff808080},
            {9, 64, 27, 0xff1e3c78}, {11, 200, 130, 0xff3c8c3c}, {13, 300, 100, 0xff506070}, {14, 300, 100, 0xff607080},
            {15, 64, 64, 0xff707070}, {16, 64, 64, 0xff909090}, {30, 76, 76, 0xc0204080}, {31, 20, 12, 0xffffd040},
            {33, 128, 8, 0xffffffff}, {34, 240, 21, 0xffa0b4d0}, {35, 300, 30, 0xffa0b4d0}, {36, 60, 25, 0xe0102040}};
        for (int[] f : flat) save(f[0], fill(f[1], f[2], f[3]));
        // The addition binds before the OR, so channels stay at or below 0x9f with no carry; for i
        // = 17 the product 0xbc8a63, masked to 0x3c0a63 and raised to 0x5c2a83, gives 0xd05c2a83.
        for (int i = 17; i <= 27; i++) save(i, fill(400, 70, 0xd0000000 | (i * 0x0b1733 & 0x7f7f7f) + 0x202020));
        BufferedImage bar = fill(300, 37, 0xff404040);
        // The bar is gold over its left 150 of 300 pixels.
        paint(bar, 0xffffd040, new Rectangle(0, 0, 150, 37));
        save(32, bar);
        BufferedImage badge = new BufferedImage(22, 22, BufferedImage.TYPE_INT_ARGB);
        paint(badge, 0xfff0f0f0, new java.awt.geom.Ellipse2D.Float(0, 0, 22, 22));
        save(12, badge);
        BufferedImage arrows = new BufferedImage(64, 15, BufferedImage.TYPE_INT_ARGB);
        // Four triangles sit in 16-pixel columns; tri holds x offsets within a column and triY the
        // y values, giving tips pointing left, right, up and down.
        int[][] tri = {{13, 2, 13}, {2, 13, 2}, {0, 15, 7}, {0, 15, 7}};
        int[][] triY = {{0, 7, 14}, {0, 7, 14}, {13, 13, 1}, {1, 1, 13}};
        for (int i = 0; i < 4; i++) paint(arrows, 0xffffd040, new Polygon(new int[] {i * 16 + tri[i][0], i * 16 + tri[i][1], i * 16 + tri[i][2]}, triY[i], 3));
        save(10, arrows);
        ImageIO.write(fill(480, 360, 0xff6e9e78), "png", new File(OUT + "menu.png"));
        // The buffer is emptied and reused; out still wraps it, so the following bytes start a new
        // pack.
        pack.reset();
        out.writeByte(1); out.writeByte(0); out.writeByte(2);
        for (int i = 0; i < 2; i++) {
            BufferedImage arrow = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            paint(arrow, 0xffffffff, new Polygon(new int[] {2, 14, 2}, new int[] {1, 8, 15}, 3));
            png(out, arrow);
        }
        write("csbgfxs.bin", pack.toByteArray());
        // The smallest Standard MIDI File: format 0, one track, one short note, end of track.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, 60, 64, 48, (byte) 0x80, 60, 0, 0, (byte) 0xff, 0x2f, 0};
        for (String n : new String[] {"menu", "s1", "s2", "s3", "s7", "s8", "s9", "s10"}) write(n + ".mid", midi);
    }

    static Font font(String style, float px) throws Exception {
        return Font.createFont(Font.TRUETYPE_FONT, new File(TTF + style + ".ttf")).deriveFont(px);
    }

    static FontMetrics metrics(Font f) {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        // With fractional metrics off, charWidth returns the same whole widths that strip uses.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g.getFontMetrics(f);
    }

    // Metrics: per glyph from '!' x (short), y (short), width (byte); returns the row width.
    static int layout(Font f, int y, ByteArrayOutputStream m) throws IOException {
        DataOutputStream d = new DataOutputStream(m);
        FontMetrics fm = metrics(f);
        int x = 0;
        for (char c = '!'; c <= '~'; c++) {
            // One extra column per glyph keeps neighbouring glyphs apart.
            int w = fm.charWidth(c) + 1;
            d.writeShort(x); d.writeShort(y); d.writeByte(w);
            x += w;
        }
        return x;
    }

    static BufferedImage strip(Font[] fonts, int[] baselines, int w, int h, int argb, boolean shadow) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        for (int r = 0; r < fonts.length; r++) {
            g.setFont(fonts[r]);
            FontMetrics fm = g.getFontMetrics();
            int x = 0;
            for (char c = '!'; c <= '~'; c++) {
                // The clip keeps each glyph and its shadow inside its own cell, so overhangs
                // cannot spill onto a neighbour.
                g.setClip(x, 0, fm.charWidth(c) + 1, h);
                if (shadow) {
                    // The shadow is a 75% black copy one pixel right and down, drawn before the
                    // glyph so the glyph covers it.
                    g.setColor(new Color(0xc0000000, true));
                    g.drawString("" + c, x + 1, baselines[r] + 1);
                }
                g.setColor(new Color(argb, true));
                g.drawString("" + c, x, baselines[r]);
                x += fm.charWidth(c) + 1;
            }
        }
        return img;
    }

    static BufferedImage fill(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        paint(img, argb, new Rectangle(0, 0, w, h));
        return img;
    }

    static void paint(BufferedImage img, int argb, Shape s) {
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fill(s);
    }

    static void png(DataOutputStream out, BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        // Each PNG is preceded by its byte length as an int.
        out.writeInt(b.size());
        b.writeTo(out);
    }

    static void save(int id, BufferedImage img) throws IOException {
        ImageIO.write(img, "png", new File(OUT + "g" + id + ".png"));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) { f.write(data); }
    }
}
