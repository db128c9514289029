import javax.microedition.lcdui.Graphics;

// One footballer on the pitch: (x, z) on the ground, running to (tx, tz), drawn in his kit.
public final class Move extends Shape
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
    float angle;
    float tx, tz;
    float vx, vz;
    int pathPos;
    int holdSince;
    int decideAt;
    int missUntil;
    private float speed;
    private float stamina = 1.0F;
    private int shirt, shorts, socks;

    Move(Player team, int index, int number, float x, float z)
    {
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

    void setKit(byte kit[], boolean keeper)
    {
        int n = colorTable.length;
        shirt = keeper ? colorTable[(kit[0] + 5) % n] : colorTable[kit[0] % n];
        shorts = colorTable[kit[1] % n];
        socks = colorTable[kit[2] % n];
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

    void draw()
    {
        Graphics g = Layout.graphics;
        int px = sx;
        int py = sy;
        g.setColor(0x1c4c1c);
        g.fillArc(px - 7, py - 2, 14, 5, 0, 360);
        int leg = (vx != 0F || vz != 0F) && (Screen.stateStamp >> 2 & 1) == 0 ? 2 : 0;
        g.setColor(socks);
        g.fillRect(px - 4, py - 8 + leg, 3, 8 - leg);
        g.fillRect(px + 1, py - 8 + 2 - leg, 3, 6 + leg);
        g.setColor(shorts);
        g.fillRect(px - 4, py - 13, 8, 6);
        g.setColor(shirt);
        g.fillRect(px - 5, py - 22, 10, 10);
        g.setColor(0xe0b090);
        g.fillArc(px - 3, py - 28, 7, 7, 0, 360);
        if(team.chosen == this)
        {
            g.setColor(0xffff00);
            g.fillTriangle(px - 4, py - 36, px + 4, py - 36, px, py - 31);
        }
    }
}
