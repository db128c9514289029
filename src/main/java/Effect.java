/**
 * Animates a translucent light-blue stroke between two end points. begin stores the current ends
 * and alpha as the start and the given ones as the target, and sets fromOrigin exactly when state
 * is 2; update blends start and target by screen.sinAngle, so the caller drives that value from 0
 * to 1. render draws at three fifths of alpha: a vertical bar WIDTH pixels wide when flipped, with
 * an optional gap between gapTop and gapBottom, otherwise a horizontal bar at y1. bar clips to the
 * shared graphics clip and reuses one static pixel buffer, growing it when too small.
 */
public final class Effect extends Screen
{

	private static final int WIDTH = 6;

	private static int[] pixels = new int[0];

	private GameScreen screen;

	boolean fromOrigin = true, flipped;

	private float x1, y1, x2, y2, alpha;

	private float fromX1, fromY1, fromX2, fromY2, fromAlpha, toX1, toY1, toX2, toY2, toAlpha;

	private boolean hasGap;

	private float gapTop, gapBottom;

	public Effect(GameScreen screen)
	{
		this.screen = screen;
	}

	void setEndpoints(float x1, float y1, float x2, float y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/** state 0 grows from the current ends, 1 moves, 2 collapses and fades to alpha. */
	void begin(int state, float x1, float y1, float x2, float y2, float alpha)
	{
		fromX1 = this.x1;
		fromY1 = this.y1;
		fromX2 = this.x2;
		fromY2 = this.y2;
		fromAlpha = this.alpha;
		toX1 = x1;
		toY1 = y1;
		toX2 = x2;
		toY2 = y2;
		toAlpha = alpha;
		fromOrigin = state == 2;
	}

	/** Leaves the span top..bottom of a vertical stroke open, where the centre label goes. */
	void setGap(float top, float bottom)
	{
		hasGap = true;
		gapTop = top;
		gapBottom = bottom;
	}

	void clearGap()
	{
		hasGap = false;
	}

	void update()
	{
		float t = screen.sinAngle;
		x1 = fromX1 + (toX1 - fromX1) * t;
		y1 = fromY1 + (toY1 - fromY1) * t;
		x2 = fromX2 + (toX2 - fromX2) * t;
		y2 = fromY2 + (toY2 - fromY2) * t;
		alpha = fromAlpha + (toAlpha - fromAlpha) * t;
	}

	void render()
	{
		int a = (int) alpha * 3 / 5;
		if (a <= 0)
			return;
		if (flipped)
		{
			int top = (int) Math.min(y1, y2), bottom = (int) Math.max(y1, y2), x = (int) x1 - WIDTH / 2;
			if (hasGap && gapTop > top && gapTop < bottom)
			{
				bar(x, top, WIDTH, (int) gapTop - top, a);
				top = (int) gapBottom;
			}
			bar(x, top, WIDTH, bottom - top, a);
		}
		else
		{
			int left = (int) Math.min(x1, x2);
			bar(left, (int) y1 - WIDTH / 2, (int) Math.max(x1, x2) - left, WIDTH, a);
		}
	}

	private static void bar(int x, int y, int w, int h, int a)
	{
		int cx = graphics.getClipX(), cy = graphics.getClipY();
		w = Math.min(x + w, cx + graphics.getClipWidth()) - (x = Math.max(x, cx));
		h = Math.min(y + h, cy + graphics.getClipHeight()) - (y = Math.max(y, cy));
		if (w <= 0 || h <= 0)
			return;
		if (pixels.length < w * h)
			pixels = new int[w * h];
		int argb = a << 24 | 0xd8e8ff;
		for (int i = w * h - 1; i >= 0; i--)
			pixels[i] = argb;
		graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
	}
}
