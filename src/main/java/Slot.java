// One HUD panel at its place (x, y, width, height). show() slides it in from a side (0 left,
// 1 right, 2 top, 3 bottom), hide() slides it out there and then marks it closed.
public final class Slot
{

    float x;
    float y;
    float width;
    float height;
    boolean visible;
    boolean closed;
    boolean dirty;
    private float homeX;
    private float homeY;
    private float targetX;
    private float targetY;
    private float speed;
    private boolean leaving;

    Slot(float x, float y, float w, float h)
    {
        this.x = homeX = targetX = x;
        this.y = homeY = targetY = y;
        width = w;
        height = h;
    }

    private void offScreen(int side)
    {
        targetX = homeX;
        targetY = homeY;
        switch(side)
        {
        case 0:
            targetX = -width;
            break;

        case 1:
            targetX = Screen.screenWidth;
            break;

        case 2:
            targetY = -height;
            break;

        default:
            targetY = Screen.screenHeight;
            break;
        }
    }

    final void show(int transition)
    {
        offScreen(transition);
        x = targetX;
        y = targetY;
        targetX = homeX;
        targetY = homeY;
        leaving = false;
        closed = false;
        visible = true;
        dirty = true;
    }

    final void hide(int how, int transition)
    {
        if(!visible)
            return;
        offScreen(transition);
        leaving = true;
        speed = 4F;
    }

    // Coming in, the panel covers a third of the way left each tick; going out, it speeds up.
    final void tick()
    {
        if(!visible || closed)
            return;
        float dx = targetX - x;
        float dy = targetY - y;
        if(leaving)
        {
            float d = (float)Math.sqrt(dx * dx + dy * dy);
            if(d <= speed)
            {
                x = targetX;
                y = targetY;
                closed = true;
            }
            else
            {
                x += dx * speed / d;
                y += dy * speed / d;
                speed *= 1.5F;
            }
        }
        else if(Math.abs(dx) < 1.0F && Math.abs(dy) < 1.0F)
        {
            if(x == targetX && y == targetY)
                return;
            x = targetX;
            y = targetY;
        }
        else
        {
            x += dx / 3F;
            y += dy / 3F;
        }
        dirty = true;
    }
}
