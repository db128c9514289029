/*
 * Loads and draws paletted sprite pieces, each with a cell size, per-tile sizes and pixel offsets,
 * palette-index pixels, ARGB palettes and a kind-to-tile table. load reads one from a named
 * resource into resources[slot] and raises the static needed count; prepare then sizes the single
 * int buffer every PlayerData renders into. render scales a tile by nearest neighbour into that
 * buffer. paint and getKit turn it into an Image straight away, since the next render overwrites
 * it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerData extends Resource
{

    private static int needed;
    private static int buffer[];
    int width;
    int height;
    short kindToTile[];
    int pieceWidths[];
    int pieceHeights[];
    byte kindPalettes[];
    int palettes[][];
    private int tileOffsets[];
    private byte pixels[];

    public static void load(int slot, String name, float scale) throws IOException
    {
        DataInputStream in = new DataInputStream(Screen.openResource(name));
        PlayerData data = new PlayerData(in);
        in.close();
        resources[slot] = data;
        // needed covers the largest scaled cell seen, rounded up: a 20 x 30 cell at scale 1.5
        // needs 31 * 46 = 1426 ints.
        needed = Math.max(needed, (int)(data.width * scale + 1) * (int)(data.height * scale + 1));
    }

    PlayerData(DataInputStream in) throws IOException
    {
        super(in);
        width = in.readUnsignedByte();
        height = in.readUnsignedByte();
        pieceWidths = unsigned((byte[])readArray(0, 0, in));
        pieceHeights = unsigned((byte[])readArray(0, 0, in));
        tileOffsets = (int[])readArray(0, 2, in);
        pixels = (byte[])readArray(0, 0, 2, in);
        palettes = new int[in.readUnsignedShort()][];
        for(int i = 0; i < palettes.length; i++)
            palettes[i] = (int[])readArray(0, 2, in);
        kindToTile = (short[])readArray(0, 1, in);
        kindPalettes = (byte[])readArray(0, 0, in);
        // The unscaled cell also counts, so needed is at least width * height.
        needed = Math.max(needed, width * height);
    }

    private static int[] unsigned(byte b[])
    {
        int v[] = new int[b.length];
        for(int i = 0; i < b.length; i++)
            v[i] = b[i] & 0xff;
        return v;
    }

    public static void prepare()
    {
        // The buffer only grows here; release drops it and resets needed for the next loads.
        if(buffer == null || buffer.length < needed)
            buffer = new int[needed];
    }

    public static void release()
    {
        buffer = null;
        needed = 0;
    }

    // Fills buffer with the tile of kind, scaled to w x h, in palette colours faded by alpha.
    private int[] render(int kind, int palette, int alpha, int w, int h, boolean mirror)
    {
        int tile = kindToTile[kind];
        int pw = pieceWidths[tile];
        int ph = pieceHeights[tile];
        int off = tileOffsets[tile];
        int pal[] = palettes[palette];
        int faded[] = new int[pal.length];
        for(int i = 0; i < pal.length; i++)
            faded[i] = ((pal[i] >>> 24) * alpha / 255) << 24 | pal[i] & 0xffffff;
        // Grows the shared buffer when a piece is drawn larger than prepare allowed for.
        if(buffer == null || buffer.length < w * h)
            buffer = new int[Math.max(w * h, needed)];
        for(int y = 0, i = 0; y < h; y++)
        {
            // Nearest-neighbour sampling: row y of h reads source row y * ph / h, and mirror reads
            // the columns from the right.
            int row = off + (y * ph / h) * pw;
            for(int x = 0; x < w; x++)
                buffer[i++] = faded[pixels[row + (mirror ? w - 1 - x : x) * pw / w] & 0xff];
        }
        return buffer;
    }

    // x, y are the top-left of the scaled cell; the piece is centred in it.
    public final void draw(float x, float y, float scale, int kind, int palette, int alpha, Graphics g)
    {
        paint(x, y, scale, kind, palette, alpha, false, g);
    }

    final void paint(float x, float y, float scale, int kind, int palette, int alpha, boolean mirror, Graphics g)
    {
        int tile = kindToTile[kind];
        int w = (int)(pieceWidths[tile] * scale + 0.5F);
        int h = (int)(pieceHeights[tile] * scale + 0.5F);
        // Zero-size or invisible pieces draw nothing; otherwise the piece is centred in the scaled
        // cell and anchored top-left (anchor 20).
        if(w <= 0 || h <= 0 || alpha <= 0)
            return;
        // An RGB image, not drawRGB: the host's drawRGB neither blends nor clips.
        g.drawImage(Image.createRGBImage(render(kind, palette, Math.min(alpha, 255), w, h, mirror), w, h, true), (int)(x + (width * scale - w) / 2), (int)(y + (height * scale - h) / 2), 20);
    }

    public final Image getKit(int kind, int palette)
    {
        int tile = kindToTile[kind];
        int pw = pieceWidths[tile];
        int ph = pieceHeights[tile];
        // render returns the shared buffer, so its rows are copied out before anything else
        // renders.
        int src[] = render(kind, palette, 255, pw, ph, false);
        int cell[] = new int[width * height];
        // Centres the tile in a full-size cell; the rest of the cell stays 0, which is fully
        // transparent.
        int left = width - pw >> 1;
        int top = height - ph >> 1;
        for(int y = 0; y < ph; y++)
            System.arraycopy(src, y * pw, cell, (top + y) * width + left, pw);
        return Image.createRGBImage(cell, width, height, true);
    }
}
