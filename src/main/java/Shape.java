import java.util.Vector;

// A thing of the 3D scene, drawn in depth order: (x, y, z) is its ground point and height, X, Y
// the offset from its projected point to where its picture is drawn, sx, sy that point this frame.
public abstract class Shape extends BallOwner
{

    static Vector shapes;
    boolean dirty;
    float X;
    float Y;
    int sx;
    int sy;
    float depth;
    int margin = 40;
    PlayerTable point;

    protected Shape()
    {
        if(shapes != null)
            shapes.addElement(this);
    }

    void refresh()
    {
    }

    void collect(Vector visible)
    {
        if(point == null)
            point = new PlayerTable();
        point.project(x, y, z);
        int i = point.index;
        sx = (int)(View.camera.originX + PlayerTable.posX[i]);
        sy = (int)(View.camera.originY + PlayerTable.posY[i]);
        depth = PlayerTable.weight[i];
        if(sx > Layout.clipX - margin && sx < Layout.clipX + Layout.clipWidth + margin && sy > Layout.clipY - margin && sy < Layout.clipY + Layout.clipHeight + margin * 2)
            visible.addElement(this);
    }

    abstract void draw();

    static void prepare()
    {
        Layout.graphics.setClip(Layout.clipX, Layout.clipY, Layout.clipWidth, Layout.clipHeight);
        Palette.instance.scale = 1.0F;
        Palette.instance.alpha = 255;
    }

    // Screen direction (degrees, 0 = right, 90 = down) of the world heading f (degrees, as
    // Screen.angleTo gives it: 0 = +x, 90 = +z).
    final float toAngle(float f)
    {
        double r = Math.toRadians(f);
        double dx = Math.cos(r);
        double dz = Math.sin(r);
        float a = (float)Math.toDegrees(Math.atan2(MatchConfig.depthOf((float)dx, (float)dz) * MatchConfig.FLAT, dz * MatchConfig.shearX + dx * MatchConfig.shearY));
        return a < 0.0F ? a + 360F : a;
    }
}
