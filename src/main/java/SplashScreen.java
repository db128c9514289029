/*
 * Shows a sequence of splash images. Each time the deadline passes or a key is pressed,
 * layoutComponents advances currentState, picks the next image and its deadline, and requests a
 * repaint. updateComponents paints the image centred over a filled background. The state after the
 * third image switches the canvas to mode 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sequence of splash screens.
 */
public final class SplashScreen extends MatchScreen2 {

	private long lastSwitchTime;

	private Image splashImage;

	private int fadeColor;

	public SplashScreen()
	{
		// The minimum value lets the first layoutComponents call pass the time check at once.
		lastSwitchTime = Long.MIN_VALUE;
	}

	public final void activate()
	{
		super.activate();
		splashImage = null;
		releaseImages(0, 2);
		canvas.layers[1] = null;
		System.gc();
	}

	public final void layoutComponents()
	{
		long currentTime = System.currentTimeMillis();
		if (currentTime > lastSwitchTime | Game.anyKeyPressed())
		{
			switch (++currentState)
			{
			case 0:
				fadeColor = 0xFFFFFF;
				splashImage = getImage(0);

				releaseImage(0);

				lastSwitchTime = currentTime + 2900L;
				if (Game.listener != null)
				{
					Game.listener.onProgress(0, 1);
				}
				break;

			case 1:
				fadeColor = 0xFFFFFF;
				splashImage = getImage(1);

				releaseImage(1);
				lastSwitchTime = currentTime + 2900L;
				break;

			case 2:
				splashImage = getImage(2);

				releaseImage(2);
				// The third image stays up to 19 seconds, the first two for 2.9 seconds.
				lastSwitchTime = currentTime + 19000L;
				break;

			case 3:
				// Leaves without setting needsRepaint, because the canvas state changes.
				canvas.setMode(2);
				return;

			default:
				break;
			}
			canvas.needsRepaint = true;
		}
	}

	public final void updateComponents(boolean incremental)
	{
		if (splashImage != null)
		{
			resetClip(graphics);
			graphics.setColor(fadeColor);
			graphics.fillRect(0, 0, 480, 360);
			graphics.drawImage(splashImage, 240, 180, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void onComponentEvent(Sprite item, int eventType)
	{
	}
}
