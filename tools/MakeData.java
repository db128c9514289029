/*
 * Generates the club and league data, indexed tile sets for shields, icons and footballers, RGBA
 * sprite sheets and player portraits. A Random seeded with 7 supplies names and skills, so each
 * run gives the same output as long as the calls keep their order. Indexed art is drawn in colours
 * whose low byte is a palette index, turned into one byte per pixel by indexed and written by
 * tiles with palettes and kind tables. There, a kind picks a tile and a palette, so one drawing
 * serves many colourings. sheet instead draws full-colour parts side by side and writes the strip
 * deflated.
 */
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

// Writes the invented club and league data, the shield and icon tile sets, the match sprite sheets and
// the player pictures: java tools/MakeData.java
public class MakeData {
    static final String OUT = "src/main/resources/";
    /**
     * Squad size, used for the players per club and for the number of portraits.
     */
    static final int PLAYERS = 16;
    // Kit colours: indices into Move.colorTable, copied here.
    static final int[] COLORS = {0xf0f0f0, 0x202020, 0xd02020, 0x2040d0, 0x30a030, 0xf0d020, 0xf08020, 0x80c0f0,
        0x802080, 0x801818, 0x103070, 0x808080, 0xf080b0, 0x20b0b0, 0x606020, 0x4a2a10};
    /**
     * Every name is one word, so the place that clubs() splits off is the whole name.
     */
    static final String[] CLUBS = {"Larkspur", "Brindley", "Quillon", "Marrow", "Thistleby", "Oakhurst", "Pebbleby",
        "Wrenby", "Saltby", "Ironvale"};
    /**
     * One row per club, each holding six COLORS indices; shield uses the first two, the
     * footballers use rows 0 and 1 for shirt, shorts and socks, and all six are written as the
     * club's kit bytes.
     */
    static final int[][] KITS = {{2, 0, 2, 0, 1, 0}, {3, 0, 3, 5, 10, 5}, {4, 0, 4, 0, 4, 0}, {5, 1, 1, 10, 10, 0},
        {9, 7, 9, 0, 0, 9}, {7, 0, 7, 1, 1, 1}, {6, 1, 6, 0, 0, 0}, {8, 0, 8, 5, 5, 5}, {0, 10, 0, 2, 2, 2},
        {11, 1, 1, 6, 6, 6}};
    static final String[] SYL = {"bar", "cor", "den", "fal", "gor", "hal", "ker", "lun", "mar", "nor", "pel",
        "ros", "sal", "tor", "val", "wen", "ald", "ber", "can", "dri"};
    static final Random RND = new Random(7);

    public static void main(String[] a) throws Exception {
        clubs();
        DataOutputStream o = open("id_league.bin");
        o.writeUTF("Meadowland League");
        o.writeUTF("Ten clubs, two meetings each: one at home, one away. Three points for a win, one for a draw.");
        o.close();
        shields();
        icons();
        footballers();
        // Each lambda gets the part index i to vary its drawing; in sj.bin the ellipse shrinks by
        // 4 pixels wide and 2 high per part.
        sheet("sj.bin", 24, 12, 2, (gr, i) -> { gr.setColor(new Color(0xfff0e040)); gr.setStroke(new BasicStroke(2)); gr.draw(new Ellipse2D.Float(1, 1, 21 - i * 4, 9 - i * 2)); });
        // Subtracting i times 0x300000 lowers only the red byte, so part 3 is 0xff60e040.
        sheet("india.bin", 12, 12, 4, (gr, i) -> { gr.setColor(new Color(0xfff0e040 - i * 0x300000, true)); gr.fill(new Polygon(new int[] {0, 11, 6}, new int[] {0, 0, 11}, 3)); });
        sheet("banderin.bin", 12, 26, 2, (gr, i) -> { gr.setColor(Color.WHITE); gr.fillRect(1, 2, 2, 24); gr.setColor(new Color(0xffe03030, true)); gr.fillRect(3, 2, 8 - i * 2, 6); });
        sheet("goals.bin", 160, 70, 2, (gr, i) -> { gr.setColor(Color.WHITE); gr.setStroke(new BasicStroke(3)); gr.drawRect(6, 4, 146 - i * 30, 62 - i * 16); gr.setColor(new Color(0x80ffffff, true)); gr.setStroke(new BasicStroke(1)); for (int x = 12; x < 150 - i * 30; x += 8) gr.drawLine(x, 5, x, 64 - i * 16); });
        sheet("ball.bin", 10, 10, 8, (gr, i) -> { gr.setColor(Color.WHITE); gr.fillOval(0, 0, 10, 10); gr.setColor(Color.BLACK); gr.fillOval(2 + i % 4, 2 + i / 4 * 3, 4, 4); });
        sheet("sball.bin", 10, 5, 1, (gr, i) -> { gr.setColor(new Color(0xff303030)); gr.fillOval(0, 0, 10, 5); });
        // The shields are drawn in real colours, scaled by 32/80 from their 80-pixel design into
        // 32-pixel cells.
        sheet("_ss.bin", 32, 32, CLUBS.length, (gr, i) -> shield(gr, i, 32f / 80, false));
        for (int i = 0; i < PLAYERS; i++) {
            BufferedImage p = new BufferedImage(40, 48, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = p.createGraphics();
            // The background rises per portrait without carries; portrait 15 adds 0x965a3c and
            // gives 0xd6b2aa.
            gr.setColor(new Color(0x40586e + i * 0x0a0604));
            gr.fillRect(0, 0, 40, 48);
            gr.setColor(new Color(0xe0b090));
            gr.fillOval(12, 6, 16, 20);
            // Every portrait uses the first club's first kit colour; the rounded body runs past
            // the 48-pixel bottom, so only its top shows.
            gr.setColor(new Color(COLORS[KITS[0][0]]));
            gr.fillRoundRect(4, 30, 32, 30, 12, 12);
            ImageIO.write(p, "png", new File(OUT + "f" + i + ".png"));
        }
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }

    static String name() {
        // Each call uses four draws from the seeded Random; for example syllables "den" and "ros"
        // with the "e" give "Denrose", shown after a random capital initial as in "K. Denrose".
        String s = SYL[RND.nextInt(SYL.length)] + SYL[RND.nextInt(SYL.length)] + (RND.nextBoolean() ? "e" : "");
        return (char) ('A' + RND.nextInt(26)) + ". " + Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // Per club: name, blurb, ground, coach, style, target rank, tactic, kits, then 16 players:
    // number, name, position (0 keeper, 1 defender, 2 midfielder, 3 forward), four skills.
    static void clubs() throws IOException {
        DataOutputStream o = open("_clubs.bin");
        // The header gives club count, squad size and the position names, each name preceded by
        // the count.
        o.writeByte(CLUBS.length);
        o.writeByte(PLAYERS);
        String[] pos = {"GK", "DF", "MF", "FW"};
        o.writeByte(pos.length);
        for (String p : pos) o.writeUTF(p);
        // Positions by squad slot: the first eleven are one keeper, four defenders, four
        // midfielders and two forwards, and the five after them are one of each plus a second
        // forward.
        int[] lineup = {0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 0, 1, 2, 2, 3};
        // Target ranks per club; below 3 and below 6 choose the first and second blurb.
        int[] targets = {3, 0, 5, 7, 2, 4, 8, 6, 1, 7};
        for (int t = 0; t < CLUBS.length; t++) {
            String place = CLUBS[t].split(" ")[0];
            o.writeUTF(CLUBS[t]);
            o.writeUTF("The pride of " + place + ". " + (targets[t] < 3 ? "A side built to win titles." : targets[t] < 6 ? "A steady side with big hopes." : "Hard work and a loyal crowd."));
            o.writeUTF(place + " Park");
            o.writeUTF(name());
            // Style is t times 5 plus 3 (club 2 gets 13), and every club gets tactic 8.
            o.writeByte(t * 5 + 3);
            o.writeByte(targets[t]);
            o.writeByte(8);
            for (int k : KITS[t]) o.writeByte(k);
            // The skill base falls by 4 per target rank, from 80 at rank 0 to 48 at rank 8.
            int base = 80 - targets[t] * 4;
            for (int p = 0; p < PLAYERS; p++) {
                // Starters wear 1 to 11 and the five others wear 17 to 21.
                o.writeByte(p < 11 ? p + 1 : p + 6);
                o.writeUTF(name());
                o.writeByte(lineup[p]);
                // Each skill is the base, minus 8 for the last five players, plus a draw from -9
                // to 9, clamped to 20..99; a rank-8 club's bench lands between 31 and 49.
                for (int s = 0; s < 4; s++) o.writeByte(Math.max(20, Math.min(99, base - (p < 11 ? 0 : 8) + RND.nextInt(19) - 9)));
            }
        }
        o.close();
    }

    interface Art { void draw(Graphics2D g, int i); }

    // Draws with colours whose blue byte is the palette index; anything else (alpha 0) is index 0.
    static byte[] indexed(int w, int h, Art art, int i) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        art.draw(g, i);
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                // A fully transparent pixel becomes index 0; any other keeps its low (blue) byte
                // as the index.
                px[y * w + x] = (byte) ((c >>> 24) == 0 ? 0 : c & 0xff);
            }
        return px;
    }

    static Color ix(int i) {
        // Opaque colour whose blue byte is the palette index i.
        return new Color(0xff000000 | i, true);
    }

    static void shield(Graphics2D g, int team, float s, boolean index) {
        // The path is an 80-pixel design; s scales it to the target size.
        g.scale(s, s);
        Path2D p = new Path2D.Float();
        p.moveTo(6, 4); p.lineTo(74, 4); p.lineTo(74, 44); p.quadTo(72, 66, 40, 78); p.quadTo(8, 66, 6, 44); p.closePath();
        int[] kit = KITS[team];
        // In index mode the field is index 2, the pattern 3 and the outline 1; otherwise the
        // club's kit colours and a dark outline are used.
        g.setColor(index ? ix(2) : new Color(COLORS[kit[0]]));
        g.fill(p);
        // Clipping to the shield keeps the pattern inside it; team % 3 picks a right half, a band
        // across, or stripes at x 14, 34 and 54.
        g.setClip(p);
        g.setColor(index ? ix(3) : new Color(COLORS[kit[1]]));
        if (team % 3 == 0) g.fillRect(40, 0, 40, 80);
        else if (team % 3 == 1) g.fillRect(0, 28, 80, 18);
        else for (int x = 14; x < 74; x += 20) g.fillRect(x, 0, 10, 80);
        // The clip is cleared so the full 4-pixel outline is drawn on both sides of the edge.
        g.setClip(null);
        g.setColor(index ? ix(1) : new Color(0x101820));
        g.setStroke(new BasicStroke(4));
        g.draw(p);
    }

    static void shields() throws IOException {
        int n = CLUBS.length;
        int[][] pal = new int[n][];
        byte[][] tiles = new byte[3][];
        // Only three tiles are drawn, one per pattern, because the lambda passes t as the team and
        // t % 3 equals t for 0..2.
        for (int t = 0; t < 3; t++) tiles[t] = indexed(80, 80, (g, i) -> shield(g, i, 1, true), t);
        short[] kinds = new short[n];
        byte[] kp = new byte[n];
        for (int t = 0; t < n; t++) {
            // Index 0 is fully transparent, 1 the outline, 2 and 3 the club's first two kit
            // colours; kind t uses tile t % 3 and palette t.
            pal[t] = new int[] {0, 0xff101820, 0xff000000 | COLORS[KITS[t][0]], 0xff000000 | COLORS[KITS[t][1]]};
            kinds[t] = (short) (t % 3);
            kp[t] = (byte) t;
        }
        tiles(open("_ls.bin"), 80, 80, tiles, 80, 80, pal, kinds, kp);
    }

    static void icons() throws IOException {
        int kinds = 20, shapes = 8;
        byte[][] tiles = new byte[shapes][];
        for (int s = 0; s < shapes; s++)
            tiles[s] = indexed(84, 84, (g, i) -> {
                g.setColor(ix(1)); g.fillOval(0, 0, 84, 84);
                g.setColor(ix(2)); g.fillOval(5, 5, 74, 74);
                g.setColor(ix(3));
                switch (i) {
                    case 0: g.fillOval(22, 22, 40, 40); break;
                    case 1: g.fillRect(24, 24, 36, 36); break;
                    case 2: g.fillPolygon(new int[] {42, 64, 20}, new int[] {18, 62, 62}, 3); break;
                    case 3: g.fillPolygon(new int[] {42, 66, 42, 18}, new int[] {16, 42, 68, 42}, 4); break;
                    case 4: g.fillRect(36, 18, 12, 48); g.fillRect(18, 36, 48, 12); break;
                    case 5: for (int y = 22; y < 62; y += 14) g.fillRect(20, y, 44, 8); break;
                    case 6: g.fillPolygon(new int[] {24, 62, 24}, new int[] {18, 42, 66}, 3); break;
                    default: g.setStroke(new BasicStroke(8)); g.drawOval(22, 22, 40, 40);
                }
            }, s);
        int[][] pal = new int[6][];
        int[] fills = {0xff1e5aa0, 0xff2e8b57, 0xffb03a2e, 0xff8e44ad, 0xffd68910, 0xff17808a};
        for (int p = 0; p < 6; p++) pal[p] = new int[] {0, 0xfff0f0f0, fills[p], 0xffffffff};
        short[] k = new short[kinds];
        byte[] kp = new byte[kinds];
        // Kind i uses shape i % 8 and palette (i + i / 8 * 2) % 6, so kind 9 gets shape 1 with
        // palette 5 and kind 17 gets shape 1 with palette 3.
        for (int i = 0; i < kinds; i++) { k[i] = (short) (i % shapes); kp[i] = (byte) ((i + i / shapes * 2) % 6); }
        // The 84-pixel pieces sit in 88-pixel cells.
        tiles(open("micons.bin"), 88, 88, tiles, 84, 84, pal, k, kp);
    }

    // 8 directions x 5 frames (4 running, 1 standing); indices 1 skin, 2 hair, 3 shirt, 4 shorts,
    // 5 socks, 6 boots; palettes 0 home, 1 away, 2 home keeper, 3 away keeper.
    static void footballers() throws IOException {
        byte[][] tiles = new byte[40][];
        for (int t = 0; t < 40; t++)
            tiles[t] = indexed(18, 30, (g, i) -> {
                // Tile i is direction i / 5 and frame i % 5; frames 0 to 3 give step 3, -3, -3, 3
                // and frame 4 gives 0, and the legs move by step / 2, which is 1 or -1.
                int dir = i / 5, f = i % 5, step = f == 4 ? 0 : (f % 2 == 0 ? 3 : -3) * (f < 2 ? 1 : -1);
                // Directions 2 and 6 shift body and head one pixel sideways, and directions 3 to 5
                // draw hair over the top of the head.
                int lean = dir == 2 ? 1 : dir == 6 ? -1 : 0;
                g.setColor(ix(5)); g.fillRect(5 + step / 2, 20, 3, 7); g.fillRect(10 - step / 2, 20, 3, 7);
                g.setColor(ix(6)); g.fillRect(5 + step / 2, 27, 3, 3); g.fillRect(10 - step / 2, 27, 3, 3);
                g.setColor(ix(4)); g.fillRect(4, 16, 10, 5);
                g.setColor(ix(3)); g.fillRect(3 + lean, 8, 12, 9);
                g.setColor(ix(1)); g.fillOval(5 + lean, 0, 8, 8);
                if (dir >= 3 && dir <= 5) { g.setColor(ix(2)); g.fillOval(5 + lean, 0, 8, 5); }
            }, t);
        int[][] pal = new int[4][];
        // Palettes 0 and 1 take shirts from clubs 0 and 1, palettes 2 and 3 take fixed keeper
        // shirts, and all four take shorts and socks from club p % 2.
        for (int p = 0; p < 4; p++)
            pal[p] = new int[] {0, 0xffe0b090, 0xff402818, 0xff000000 | (p < 2 ? COLORS[KITS[p][0]] : p == 2 ? 0x20a040 : 0xf08020),
                0xff000000 | COLORS[KITS[p % 2][1]], 0xff000000 | COLORS[KITS[p % 2][2]], 0xff101010};
        short[] k = new short[40];
        // Kinds map one to one onto the 40 tiles, and the all-zero kind-to-palette table points
        // every kind at palette 0.
        for (int i = 0; i < 40; i++) k[i] = (short) i;
        tiles(open("pl_spr.bin"), 20, 32, tiles, 18, 30, pal, k, new byte[40]);
    }

    // PlayerData: the Resource header (no parts), cell size, piece sizes, tile offsets, pixels,
    // palettes, kind to tile, kind to palette.
    static void tiles(DataOutputStream o, int w, int h, byte[][] tiles, int pw, int ph, int[][] pal, short[] kinds, byte[] kp) throws IOException {
        o.writeShort(0); o.writeShort(0);
        o.writeByte(w); o.writeByte(h);
        int n = tiles.length;
        o.writeShort(n); for (int i = 0; i < n; i++) o.writeByte(pw);
        o.writeShort(n); for (int i = 0; i < n; i++) o.writeByte(ph);
        // n + 1 running offsets are written, the last equal to the total; for the three 6400-byte
        // shield tiles they are 0, 6400, 12800 and 19200.
        o.writeShort(n + 1); for (int i = 0, off = 0; i <= n; off += i < n ? tiles[i].length : 0, i++) o.writeInt(off);
        int total = 0; for (byte[] t : tiles) total += t.length;
        o.writeInt(total); for (byte[] t : tiles) o.write(t);
        o.writeShort(pal.length);
        // Each palette is preceded by its own length, so palettes may differ in size.
        for (int[] p : pal) { o.writeShort(p.length); for (int c : p) o.writeInt(c); }
        o.writeShort(kinds.length); for (short s : kinds) o.writeShort(s);
        o.writeShort(kp.length); o.write(kp);
        o.close();
    }

    // SpriteSheet, layout 6 (RGBA): part i is region i of one image strip, cell w x h, anchors 0.
    static void sheet(String name, int w, int h, int parts, Art art) throws IOException {
        BufferedImage img = new BufferedImage(w * parts, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < parts; i++) {
            // Each part gets its own Graphics translated to its cell, so the art draws in local
            // coordinates from 0 to w.
            Graphics2D g = img.createGraphics();
            g.translate(i * w, 0);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            art.draw(g, i);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(new DeflaterOutputStream(z));
        for (int y = 0; y < h; y++) {
            d.writeByte(0);
            // A zero byte starts each row; ARGB is rotated left 8 bits to RGBA, so 0xfff0e040
            // becomes 0xf0e040ff.
            for (int x = 0; x < w * parts; x++) { int c = img.getRGB(x, y); d.writeInt(c << 8 | c >>> 24); }
        }
        // Closing finishes the deflater, so z holds the whole compressed stream before its size is
        // written.
        d.close();
        DataOutputStream o = open(name);
        // Every table below is preceded by its count as a short.
        o.writeShort(parts); for (int i = 0; i < parts; i++) o.writeShort(i);
        o.writeShort(parts); for (int i = 0; i < parts; i++) o.writeByte(0);
        o.writeByte(w); o.writeByte(h); o.writeByte(8); o.writeByte(6);
        o.writeShort(-1);
        o.writeShort(1); o.writeShort(w * parts);
        o.writeShort(1); o.writeShort(h);
        o.writeShort(2); o.writeInt(0); o.writeInt(z.size());
        o.writeInt(z.size()); o.write(z.toByteArray());
        o.writeShort(parts); o.write(new byte[parts]);
        // One table each for cell width, cell height and two zero anchors, one byte per part.
        for (int v : new int[] {w, h, 0, 0}) { o.writeShort(parts); for (int i = 0; i < parts; i++) o.writeByte(v); }
        // Part i starts at x = i times w in the strip, and every part starts at y 0.
        o.writeShort(parts); for (int i = 0; i < parts; i++) o.writeShort(i * w);
        o.writeShort(parts); for (int i = 0; i < parts; i++) o.writeShort(0);
        o.close();
    }
}
