/*
 * Paints a dialog frame with soft edges, highlight lines and an optional title band into an
 * ImageBuilder. When a hole rectangle is given, the frame is cut into up to four panels around it,
 * each with its offset from the dialog origin, so the area inside the hole is not part of any
 * panel. drawFrame builds a frame on each call and draws its first panel at once.
 */
import javax.microedition.lcdui.Graphics;

public class Dialog
{

    ImageBuilder panels[];
    int x;
    int y;
    int width;
    int height;
    /**
     * Number of panels actually filled; offsetX and offsetY give each one's place inside the
     * dialog.
     */
    int count;
    int offsetX[];
    int offsetY[];

    public Dialog(int w, int h, byte title[], int titleWidth, int fillArgb, int edgeArgb)
    {
        this(0, 0, w, h, title, titleWidth, fillArgb, edgeArgb, 0, 0, 0, 0);
    }

    public Dialog(int x, int y, int w, int h, byte title[], int titleWidth, int fillArgb, int edgeArgb, int holeX, int holeY, int holeW, int holeH)
    {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        ImageBuilder whole = ImageBuilder.create(w, h, 0);
        paint(whole, title, titleWidth, fillArgb, edgeArgb);
        if(holeW <= 0 || holeH <= 0)
        {
            panels = new ImageBuilder[] { whole };
            offsetX = new int[1];
            offsetY = new int[1];
            count = 1;
            return;
        }
        // The frame is cut into the parts around the hole: top (panels[0], at the dialog's
        // origin), left, right and bottom.
        int right = holeX + holeW, bottom = holeY + holeH;
        // Each group of four is x, y, width and height; e.g. w 200, h 100 and hole 50,20,100,40
        // give top 0,0,200,20, left 0,20,50,40, right 150,20,50,40 and bottom 0,60,200,40.
        int parts[] = { 0, 0, w, holeY, 0, holeY, holeX, holeH, right, holeY, w - right, holeH, 0, bottom, w, h - bottom };
        panels = new ImageBuilder[4];
        offsetX = new int[4];
        offsetY = new int[4];
        for(int i = 0; i < 16; i += 4)
        {
            int pw = parts[i + 2], ph = parts[i + 3];
            // An empty part is skipped, so count can be below 4 and the trailing panels stay null.
            if(pw <= 0 || ph <= 0)
                continue;
            ImageBuilder part = ImageBuilder.create(pw, ph, 0);
            for(int row = 0; row < ph; row++)
                System.arraycopy(whole.pixels, (parts[i + 1] + row) * w + parts[i], part.pixels, row * pw, pw);
            offsetX[count] = parts[i];
            offsetY[count] = parts[i + 1];
            panels[count++] = part;
        }
    }

    private static void paint(ImageBuilder b, byte title[], int titleWidth, int fill, int edge)
    {
        int w = b.width, h = b.height;
        Canvas c = b.getCanvas();
        // A soft edge of 3 pixels around a body with cut corners, a light inner line, and a
        // darker title band of titleWidth centred at the top.
        for(int i = 0; i < 3; i++)
        {
            // Ring i is inset i pixels and its lines start 2 pixels in, which cuts the corners
            // diagonally.
            c.fillRect(i + 2, i, w - 4 - i - i, 1, edge);
            c.fillRect(i + 2, h - 1 - i, w - 4 - i - i, 1, edge);
            c.fillRect(i, i + 2, 1, h - 4 - i - i, edge);
            c.fillRect(w - 1 - i, i + 2, 1, h - 4 - i - i, edge);
        }
        c.fillRect(4, 3, w - 8, 1, fill);
        c.fillRect(4, h - 4, w - 8, 1, fill);
        c.fillRect(3, 4, w - 6, h - 8, fill);
        // Translucent white lines, stronger on top, give the inner light line.
        c.fillRect(5, 5, w - 10, 1, 0x90ffffff);
        c.fillRect(5, h - 6, w - 10, 1, 0x60ffffff);
        c.fillRect(5, 6, 1, h - 12, 0x60ffffff);
        c.fillRect(w - 6, 6, 1, h - 12, 0x60ffffff);
        if(title != null)
        {
            TextRenderer2 font = Screen.largeFont != null ? Screen.largeFont : Screen.mediumFont;
            // bandX is (w - titleWidth) >> 1, centring the band; e.g. w 200 and titleWidth 120
            // give 40.
            int bandH = font.lineHeight() + 8, bandX = w - titleWidth >> 1;
            c.fillRect(bandX, 12, titleWidth, bandH, fill);
            c.fillRect(bandX, 12 + bandH, titleWidth, 2, 0x90ffffff);
            // The clip keeps the title text inside its band, then the full-frame clip is restored.
            c.setClip(bandX, 12, titleWidth, bandH);
            font.drawText(title, w >> 1, 16, Graphics.HCENTER | Graphics.TOP, false, c, 0);
            c.setClip(0, 0, w, h);
        }
    }

    public static void drawFrame(int x, int y, int w, int h, byte title[], int titleWidth, int fillArgb, int edgeArgb, Graphics g)
    {
        // The whole frame is built and turned into an Image on every call.
        ImageBuilder p = new Dialog(w, h, title, titleWidth, fillArgb, edgeArgb).panels[0];
        Screen.resetClip(g);
        g.drawImage(p.toImage(), x, y, Graphics.LEFT | Graphics.TOP);
    }
}
