/**
 * A base segment created with kind 1 at x, y, which keeps the sprite sheet stored in resource slot
 * p.
 */
public abstract class SpriteActor extends BaseSegment
{

    SpriteSheet sprite;

    public SpriteActor(int p, float x, float y)
    {
        super(1, x, y);
        sprite = (SpriteSheet)SpriteSheet.resources[p];
    }
}
