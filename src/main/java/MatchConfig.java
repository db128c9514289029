// The camera. It looks at (x, y, z), eases towards its owner by 1/damping a tick, leading it by
// zoom ticks of its motion, follows its height up to height, and stays in minX..maxX, minZ..maxZ.
// The ground is turned so that x runs down the screen by shearX and across by shearY per unit,
// z across by shearX and up by shearY; depth is seen flattened by FLAT, heights scale by
// tiltFactor, and all of it is magnified by SCALE.
public final class MatchConfig extends BallOwner
{

    static float shearX;
    static float shearY;
    static float tiltFactor;
    float minX;
    float minZ;
    float maxX;
    float maxZ;
    float zoom;
    float height;
    int damping = 1;
    BallOwner owner;
    static final float SCALE = 1.4F;
    static final float FLAT = 0.675F;
    private float lastX;
    private float lastZ;
    float originX;
    float originY;

    static float depthOf(float x, float z)
    {
        return x * shearX - z * shearY;
    }

    final void setOwner(BallOwner o)
    {
        owner = o;
        if(o != null)
        {
            lastX = o.x;
            lastZ = o.z;
        }
    }

    final void apply()
    {
        x = Math.max(minX, Math.min(maxX, x));
        z = Math.max(minZ, Math.min(maxZ, z));
        float h = Math.max(0.0F, Math.min(height, y));
        originX = (Layout.clipX + (Layout.clipWidth >> 1)) - (z * shearX + x * shearY) * SCALE;
        originY = (Layout.clipY + (Layout.clipHeight >> 1)) - (depthOf(x, z) * FLAT - h * tiltFactor) * SCALE;
    }

    final void snap()
    {
        if(owner != null)
        {
            x = owner.x;
            y = owner.y;
            z = owner.z;
            lastX = owner.x;
            lastZ = owner.z;
            apply();
        }
    }

    final void tick()
    {
        if(owner != null)
        {
            float tx = owner.x + (owner.x - lastX) * zoom;
            float tz = owner.z + (owner.z - lastZ) * zoom;
            lastX = owner.x;
            lastZ = owner.z;
            x += (tx - x) / damping;
            y += (owner.y - y) / damping;
            z += (tz - z) / damping;
            apply();
        }
    }

    final float screenX(float wx, float wz)
    {
        return originX + (wz * shearX + wx * shearY) * SCALE;
    }

    final float screenY(float wx, float wy, float wz)
    {
        return originY + (depthOf(wx, wz) * FLAT - wy * tiltFactor) * SCALE;
    }
}
