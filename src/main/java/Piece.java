/**
 * Tweens a piece's position, scale and alpha. animate stores the current values as the start and
 * its arguments as the end, then each update interpolates by the owning screen's sinAngle, so one
 * progress value drives every piece in step. moveTo sets the values directly, and the next update
 * overwrites them. placing is true only for state 2.
 */
public final class Piece extends Screen
{

	static PlayerData data;

	static int halfWidth, halfHeight;

	private GameScreen screen;

	float x, y, scale = 0.5f, alpha;

	float prevX, prevY;

	private float prevScale, prevAlpha, targetX, targetY, targetScale, targetAlpha;

	boolean placing = true;

	public Piece(GameScreen screen)
	{
		this.screen = screen;
	}

	void moveTo(float x, float y, float scale)
	{
		this.x = x;
		this.y = y;
		this.scale = scale;
	}

	/** state 0 appears, 1 moves, 2 collapses into (x, y) and fades to alpha. */
	void animate(int state, float x, float y, float scale, float alpha)
	{
		prevX = this.x;
		prevY = this.y;
		prevScale = this.scale;
		prevAlpha = this.alpha;
		targetX = x;
		targetY = y;
		targetScale = scale;
		targetAlpha = alpha;
		placing = state == 2;
	}

	void update()
	{
		float t = screen.sinAngle;
		x = prevX + (targetX - prevX) * t;
		y = prevY + (targetY - prevY) * t;
		scale = prevScale + (targetScale - prevScale) * t;
		alpha = prevAlpha + (targetAlpha - prevAlpha) * t;
	}
}
