/*
 * Bottom-corner icon sprite for a soft key: side 0 sits at the left edge, any other side at the
 * right. update returns the side once per press by clearing its Game.softKeys flag, and -1
 * otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoftKey extends Sprite
{

    private int side;
    private Image icon;

    public SoftKey(MatchScreen2 screen, int side, Image icon)
    {
        super(screen, -1);
        this.side = side;
        this.icon = icon;
        int w = icon.getWidth(), h = icon.getHeight();
        int x = side == 0 ? 0 : screenWidth - w;
        area.set(x, screenHeight - h, x + w, screenHeight);
        // Clears any press made before creation so it is not reported.
        Game.softKeys[side] = false;
        show();
    }

    public int update()
    {
        if(!Game.softKeys[side])
            return -1;
        Game.softKeys[side] = false;
        return side;
    }

    public void draw()
    {
        graphics.drawImage(icon, area.x, area.y, Graphics.LEFT | Graphics.TOP);
    }
}
