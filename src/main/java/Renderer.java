/*
 * A one-method callback that paints onto the Graphics it is given.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderer
{

    void render(Graphics g);
}
