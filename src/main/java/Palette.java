import javax.microedition.lcdui.Graphics;

// BaseSegment's brush: set() and apply() choose a PlayerData piece and where it goes, a negative
// targetOffset mirrors it, and draw() paints it.
public final class Palette
{

    static Palette instance = new Palette();
    int slot;
    int x;
    int y;
    int palette;
    int kind;
    int sourceOffset;
    int targetOffset;
    float scale = 1.0F;
    int alpha = 255;

    static int valueOf(int frame)
    {
        return frame;
    }

    final void set(int slot, int x, int y, int palette, int kind)
    {
        this.slot = slot;
        this.x = x;
        this.y = y;
        this.palette = palette;
        this.kind = kind;
    }

    final void apply()
    {
        sourceOffset = 1;
        targetOffset = 1;
    }

    // x, y is the centre of the piece.
    final void draw(Graphics g)
    {
        PlayerData data = (PlayerData)Resource.resources[slot];
        if(data != null)
            data.paint(x - data.width * scale / 2, y - data.height * scale / 2, scale, kind, palette, alpha, targetOffset < 0, g);
    }
}
