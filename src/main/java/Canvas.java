/*
 * Draws in software onto an ImageBuilder's ARGB pixel array inside a clip rectangle kept within
 * the target's size. drawImage and fillRect both turn their input into ARGB rows and hand them to
 * drawRGB, which alone does the clipping and alpha blending, so setClip governs all three.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Canvas
{

    private ImageBuilder target;
    private int clipX;
    private int clipY;
    private int clipRight;
    private int clipBottom;

    Canvas(ImageBuilder target)
    {
        this.target = target;
        setClip(0, 0, target.width, target.height);
    }

    public void setClip(int x, int y, int w, int h)
    {
        // The clip is cut to the target's bounds; an empty or inverted clip makes drawRGB's loops
        // run zero times.
        clipX = Math.max(x, 0);
        clipY = Math.max(y, 0);
        clipRight = Math.min(x + w, target.width);
        clipBottom = Math.min(y + h, target.height);
    }

    public void drawImage(Image image, int x, int y, int anchor)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        // Anchor flags move the top-left corner; e.g. a 7-pixel-wide image with HCENTER at x = 10
        // starts at x = 7.
        if((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if((anchor & Graphics.VCENTER) != 0)
            y -= h >> 1;
        else if((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        int argb[] = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        drawRGB(argb, 0, w, x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h, int argb)
    {
        int row[] = new int[Math.max(w, 0)];
        for(int i = 0; i < row.length; i++)
            row[i] = argb;
        for(int j = 0; j < h; j++)
            drawRGB(row, 0, 0, x, y + j, w, 1);
    }

    // Draws an ARGB block over the pixels, blending by its alpha.
    public void drawRGB(int src[], int offset, int scan, int x, int y, int w, int h)
    {
        int x0 = Math.max(x, clipX);
        int y0 = Math.max(y, clipY);
        int x1 = Math.min(x + w, clipRight);
        int y1 = Math.min(y + h, clipBottom);
        int dst[] = target.pixels;
        for(int j = y0; j < y1; j++)
        {
            int s = offset + (j - y) * scan + (x0 - x);
            for(int i = j * target.width + x0, end = j * target.width + x1; i < end; i++, s++)
            {
                int c = src[s];
                int a = c >>> 24;
                // Opaque source pixels are copied, fully transparent ones leave the target pixel
                // as it was.
                if(a == 255)
                    dst[i] = c;
                else if(a != 0)
                {
                    int d = dst[i];
                    int da = d >>> 24;
                    // Source-over with straight alpha: output alpha grows from both, and each
                    // channel is divided by it again, which is never zero since a > 0; e.g. a =
                    // 128 over an opaque pixel gives oa = 128 + 255 * 127 / 255 = 255.
                    int oa = a + da * (255 - a) / 255;
                    int r = (((c >> 16) & 0xff) * a + ((d >> 16) & 0xff) * da * (255 - a) / 255) / oa;
                    int g = (((c >> 8) & 0xff) * a + ((d >> 8) & 0xff) * da * (255 - a) / 255) / oa;
                    int b = ((c & 0xff) * a + (d & 0xff) * da * (255 - a) / 255) / oa;
                    dst[i] = oa << 24 | r << 16 | g << 8 | b;
                }
            }
        }
    }
}
