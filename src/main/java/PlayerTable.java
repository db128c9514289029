// Projected points of the scene, one per shape, rebuilt for every match. posX, posY are a
// point's place on the ground map (screen pixels before the camera moves them), speed and angle
// its motion there since it was last projected, weight its depth; drawn marks the points already
// projected this frame (cleared for all of them before each frame).
public final class PlayerTable
{

    static boolean used[];
    static float posX[];
    static float posY[];
    static float speed[];
    static float angle[];
    static float weight[];
    static boolean drawn[];
    static int count;
    static PlayerTable rows[];
    static int rowCount;
    int index;
    private boolean projected;

    PlayerTable()
    {
        index = 0;
        while(index < count && used[index])
            index++;
        if(index == count)
            count++;
        used[index] = true;
        if(rowCount < rows.length)
            rows[rowCount++] = this;
    }

    final void project(float x, float y, float z)
    {
        int i = index;
        if(drawn[i])
            return;
        float px = (z * MatchConfig.shearX + x * MatchConfig.shearY) * MatchConfig.SCALE;
        float py = (MatchConfig.depthOf(x, z) * MatchConfig.FLAT - y * MatchConfig.tiltFactor) * MatchConfig.SCALE;
        if(projected)
        {
            float dx = px - posX[i];
            float dy = py - posY[i];
            speed[i] = (float)Math.sqrt(dx * dx + dy * dy);
            if(speed[i] > 0.05F)
                angle[i] = (float)Math.toDegrees(Math.atan2(dy, dx));
        }
        projected = true;
        posX[i] = px;
        posY[i] = py;
        weight[i] = MatchConfig.depthOf(x, z);
        drawn[i] = true;
    }

    final void release()
    {
        used[index] = false;
        drawn[index] = false;
    }
}
