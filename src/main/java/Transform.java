/*
 * Recolours a whole image: its ARGB pixels are read into one array, each pixel's red, green and
 * blue are remixed through the matrix, and a new image is built from the result with the alpha
 * channel as it was.
 */
import javax.microedition.lcdui.Image;

// A 3x3 colour matrix in 8.8 fixed point: each output channel mixes the input red, green, blue.
public final class Transform
{

    private int m[];

    public Transform(int rr, int rg, int rb, int gr, int gg, int gb, int br, int bg, int bb)
    {
        m = new int[] { rr, rg, rb, gr, gg, gb, br, bg, bb };
    }

    public final Image apply(Image src)
    {
        int w = src.getWidth();
        int h = src.getHeight();
        int p[] = new int[w * h];
        src.getRGB(p, 0, w, 0, 0, w, h);
        for(int i = 0; i < p.length; i++)
        {
            int c = p[i];
            int r = c >> 16 & 0xff;
            int g = c >> 8 & 0xff;
            int b = c & 0xff;
            // Alpha is kept in place; the loop below ORs each new channel into it.
            int v = c & 0xff000000;
            // For row k the weighted sum is shifted right by 8, so 256 stands for 1.0, and it is
            // clamped to 0..255 before being placed at bit 16 (k=0, red), 8 (green) or 0 (blue). A
            // row of (256, 0, 0) copies red unchanged, and (128, 128, 0) averages red and green.
            for(int k = 0; k < 3; k++)
                v |= Math.max(0, Math.min(255, m[k * 3] * r + m[k * 3 + 1] * g + m[k * 3 + 2] * b >> 8)) << 16 - 8 * k;
            p[i] = v;
        }
        return Image.createRGBImage(p, w, h, true);
    }
}
