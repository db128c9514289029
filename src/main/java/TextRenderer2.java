/*
 * Bitmap font that draws single-byte text from glyph atlases, one atlas image per colour. metrics
 * holds five bytes per glyph: big-endian x, big-endian y and width. Glyphs cover consecutive codes
 * from firstChar. Text goes to an lcdui Graphics through drawRegion, or to a Canvas through
 * drawRGB. The Canvas path uses a pixel copy of each atlas made the first time that colour is
 * drawn there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer2
{

    private Image images[];
    private int pixels[][];
    private char firstChar;
    private short glyphX[];
    private short glyphY[];
    private byte glyphWidth[];
    private int height;
    private int spaceWidth;
    private int lastColor;

    public TextRenderer2(Image colourImages[], char firstChar, byte metrics[], int lineHeight, float space)
    {
        images = colourImages;
        pixels = new int[images.length][];
        this.firstChar = firstChar;
        height = lineHeight;
        // The given space is halved and rounded, so 7 gives a 4-pixel space.
        spaceWidth = (int)(space * 0.5F + 0.5F);
        int count = metrics.length / 5;
        glyphX = new short[count];
        glyphY = new short[count];
        glyphWidth = new byte[count];
        for(int i = 0, p = 0; i < count; i++, p += 5)
        {
            glyphX[i] = (short)((metrics[p] & 0xff) << 8 | metrics[p + 1] & 0xff);
            glyphY[i] = (short)((metrics[p + 2] & 0xff) << 8 | metrics[p + 3] & 0xff);
            glyphWidth[i] = metrics[p + 4];
        }
    }

    private int glyph(byte c)
    {
        int i = (c & 0xff) - firstChar;
        // Codes outside the glyph range fall back to the '?' glyph, which must itself be in range;
        // a space gives -1 and is drawn as a gap.
        return i >= 0 && i < glyphX.length ? i : (c == ' ' ? -1 : '?' - firstChar);
    }

    public int measureText(byte text[])
    {
        int w = 0;
        for(int i = 0; i < text.length; i++)
        {
            int g = glyph(text[i]);
            w += g < 0 ? spaceWidth : glyphWidth[g];
        }
        return w;
    }

    public int lineHeight()
    {
        return height;
    }

    public int textHeight(byte lines[][])
    {
        return lines.length * height;
    }

    public void drawText(byte text[], int x, int y, int anchor, boolean bold, Object target)
    {
        drawText(text, x, y, anchor, bold, target, lastColor);
    }

    public void drawText(byte text[], int x, int y, int anchor, boolean bold, Object target, int color)
    {
        if(text == null)
            return;
        // Colours past the last atlas use the last one. The colour is kept for the overload that
        // takes no colour.
        lastColor = color = Math.min(color, images.length - 1);
        // Bold draws the text twice, the second pass one pixel to the right, so it is one pixel
        // wider.
        int w = measureText(text) + (bold ? 1 : 0);
        // HCENTER and RIGHT shift x by half or all of the width. VCENTER shifts y by half the line
        // height, and both BOTTOM and BASELINE shift it by the full line height.
        if((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= height;
        Image image = images[color];
        for(int pass = bold ? 2 : 1; pass > 0; pass--, x++)
            for(int i = 0, px = x; i < text.length; i++)
            {
                int g = glyph(text[i]);
                if(g < 0)
                {
                    px += spaceWidth;
                    continue;
                }
                int gw = glyphWidth[g];
                if(target instanceof Graphics)
                    ((Graphics)target).drawRegion(image, glyphX[g], glyphY[g], gw, height, 0, px, y, Graphics.LEFT | Graphics.TOP);
                else
                {
                    if(pixels[color] == null)
                    {
                        pixels[color] = new int[image.getWidth() * image.getHeight()];
                        image.getRGB(pixels[color], 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                    }
                    ((Canvas)target).drawRGB(pixels[color], glyphY[g] * image.getWidth() + glyphX[g], image.getWidth(), px, y, gw, height);
                }
                px += gw;
            }
    }
}
