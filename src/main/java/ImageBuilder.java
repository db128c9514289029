/*
 * Holds a width by height ARGB pixel buffer, which a lazily created Canvas draws into and toImage
 * turns into an Image with alpha kept.
 */
import javax.microedition.lcdui.Image;

public class ImageBuilder
{

    int pixels[];
    int width;
    int height;
    private Canvas canvas;

    public static ImageBuilder create(int w, int h, int argbFill)
    {
        ImageBuilder b = new ImageBuilder();
        b.width = w;
        b.height = h;
        b.pixels = new int[w * h];
        // A fill of 0 is skipped because a new int array already holds zeros, which are fully
        // transparent pixels.
        if(argbFill != 0)
            for(int i = 0; i < b.pixels.length; i++)
                b.pixels[i] = argbFill;
        return b;
    }

    public Canvas getCanvas()
    {
        if(canvas == null)
            canvas = new Canvas(this);
        return canvas;
    }

    public Image toImage()
    {
        return Image.createRGBImage(pixels, width, height, true);
    }
}
