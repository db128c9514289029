/*
 * Draws a 16 by 15 arrow that ignores input and shows, when visible, one frame of image 10 chosen
 * by its direction.
 */
import javax.microedition.lcdui.Graphics;

public final class ArrowButton extends Sprite {

	private int direction;

	public ArrowButton(MatchScreen2 screen, int x, int y, int direction)
	{
		super(screen, -1);
		area.set(x, y, x + 16, y + 15);
		this.direction = direction;
	}

	final public int update()
	{
		return -1;
	}

	final public void draw()
	{
		if (visibleFlag != 0)
		{
			area.clip(graphics);
			// The image is shifted left by direction times 16, so the clip shows that frame;
			// direction 2 draws at area.x - 32.
			graphics.drawImage(getImage(10), area.x - (direction << 4), area.y, Graphics.LEFT | Graphics.TOP);
		}
	}
}
