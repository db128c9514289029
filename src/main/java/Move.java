import javax.microedition.lcdui.Graphics;

// One footballer on the pitch: (x, z) on the ground, running to (tx, tz), drawn in his kit.
public final class Move extends BaseSegment
{

    static float timeScale;
    static MatchScreen screen;
    static Config ball;
    static PlanetScreen hud;
    static Move focus;
    static int colorTable[];

    Player team;
    Player opponent;
    Bytes info;
    int index;
    int number;
    int mode;
    int followIndex = -1;
    int followSlot = -1;
    int protectedUntil;
    int outTicks;
    int foulCount;
    int cardCount;
    float distance;
    float angle; // the heading on the ground; BaseSegment's angle is its direction on screen
    float tx, tz;
    float vx, vz;
    int pathPos;
    int holdSince;
    int decideAt;
    int missUntil;
    private float speed;
    private float stamina = 1.0F;
    private int palette;

    Move(Player team, int index, int number, float x, float z)
    {
        super(8, 0F, -15F);
        this.team = team;
        this.index = index;
        this.number = number;
        info = team.roster.getPlayer(number);
        this.x = tx = x;
        this.z = tz = z;
        angle = team.direction > 0 ? 270F : 90F;
        Player.layout.add(this);
    }

    static void init()
    {
        colorTable = new int[] {
            0xf0f0f0, 0x202020, 0xd02020, 0x2040d0, 0x30a030, 0xf0d020, 0xf08020, 0x80c0f0,
            0x802080, 0x801818, 0x103070, 0x808080, 0xf080b0, 0x20b0b0, 0x606020, 0x4a2a10
        };
    }

    static void dispose()
    {
        screen = null;
        ball = null;
        hud = null;
        focus = null;
    }

    // Shared footballer state after a change of the ball or of a footballer.
    static void update()
    {
        focus = null;
    }

    // Recolours the side's palette of the footballer sprites (0 home, 1 away, 2 and 3 their keepers).
    void setKit(byte kit[], boolean keeper)
    {
        int n = colorTable.length;
        palette = team.index + (keeper ? 2 : 0);
        int pal[] = ((PlayerData)Resource.resources[0]).palettes[palette];
        pal[3] = 0xff000000 | colorTable[(keeper ? kit[0] + 5 : kit[0]) % n];
        pal[4] = 0xff000000 | colorTable[kit[1] % n];
        pal[5] = 0xff000000 | colorTable[kit[2] % n];
    }

    boolean hasBall()
    {
        return ball.holder == this;
    }

    // Is (x, z) inside the penalty area this footballer's side defends?
    boolean inPenaltyArea(float x, float z)
    {
        return Math.abs(x) < 1545F && z * team.direction > 2690F;
    }

    float dist(float px, float pz)
    {
        float dx = px - x;
        float dz = pz - z;
        return (float)Math.sqrt(dx * dx + dz * dz);
    }

    float dirX()
    {
        return (float)Math.cos(Math.toRadians(angle));
    }

    float dirZ()
    {
        return (float)Math.sin(Math.toRadians(angle));
    }

    void place(float px, float pz)
    {
        x = tx = px;
        z = tz = pz;
        vx = vz = 0F;
        speed = 0F;
        pathPos = 0;
    }

    void runTo(float px, float pz, float s)
    {
        tx = px;
        tz = pz;
        speed = s;
    }

    boolean running()
    {
        return dist(tx, tz) > 8F;
    }

    // One tick towards the target; running wears the footballer out a little over the match.
    void step()
    {
        float dx = tx - x;
        float dz = tz - z;
        float d = (float)Math.sqrt(dx * dx + dz * dz);
        float s = speed * (0.8F + 0.2F * stamina) * (hasBall() ? 0.95F : 1F);
        if(d < 1F || s <= 0F)
        {
            vx = vz = 0F;
            return;
        }
        if(s > d)
            s = d;
        vx = dx / d * s;
        vz = dz / d * s;
        x += vx;
        z += vz;
        angle = Screen.angleTo(vx, vz);
        stamina = Math.max(0F, stamina - s * timeScale * 0.00002F);
        dirty = true;
    }

    void kick(float dx, float dz, float power, float lift, int zone)
    {
        float d = (float)Math.sqrt(dx * dx + dz * dz);
        if(d < 1F)
        {
            dx = team.direction > 0 ? 0F : 1F;
            dz = -team.direction;
            d = 1F;
        }
        ball.kick(this, dx / d, dz / d, power, lift, zone);
        if(screen.state == -1 && screen.phase != 33 && opponent != null)
            screen.checkOffside(this);
    }

    // pl_spr.bin holds 5 frames (4 running, then standing) for each of 8 directions, counted from
    // facing down the screen towards facing right.
    void draw()
    {
        paint();
        setTilt(angle);
        int dir = (int)((450F + halfStep - super.angle) / stepAngle) % segments;
        drawSegment(sx + (int)X, sy + (int)Y, dir * 5 + (vx != 0F || vz != 0F ? Screen.stateStamp >> 1 & 3 : 4), false);
        brush.palette = palette;
        brush.draw(Layout.graphics);
        if(team.chosen == this)
        {
            Layout.graphics.setColor(0xffff00);
            Layout.graphics.fillTriangle(sx - 4, sy - 36, sx + 4, sy - 36, sx, sy - 31);
        }
    }

    // The shadow on the ground.
    public void paint()
    {
        Graphics g = Layout.graphics;
        g.setColor(0x1c4c1c);
        g.fillArc(sx - 7, sy - 2, 14, 5, 0, 360);
    }
}
