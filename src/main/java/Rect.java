/*
 * Stores a rectangle as an origin and a size; set takes edge coordinates, and clip makes it the
 * Graphics clip.
 */
import javax.microedition.lcdui.Graphics;

public class Rect
{

    int x;
    int y;
    int width;
    int height;

    public void set(int left, int top, int right, int bottom)
    {
        x = left;
        y = top;
        width = right - left;
        height = bottom - top;
    }

    public void clip(Graphics g)
    {
        g.setClip(x, y, width, height);
    }
}
