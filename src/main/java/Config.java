/*
 * Simulates the match ball each tick: move either pins it 30 units ahead of its holder or
 * integrates velocity with gravity, bounces and friction, and during live play (screen.state ==
 * -1) checks for interceptions and the pitch bounds. take and kick change possession, and both
 * pass through touch, which lets the screen resolve a pending foul first and return early if that
 * changed the screen state. Once the ball is out, move stops integrating until setPosition clears
 * the flag.
 */
import javax.microedition.lcdui.Graphics;

// The ball: flies under gravity, bounces, rolls out with friction, sits at the feet of its holder,
// and tells the screen where it left the pitch (1/2 over the goal line at -z/+z, 3 over a touch
// line, 4/5 into the goal at -z/+z).
public final class Config extends Shape implements Drawable
{

    MatchScreen screen;
    Move holder;
    Move lastTouch;
    Move previousTouch;
    int zone;
    float heading;
    boolean active;
    float restartX, restartZ;
    float vx, vy, vz;
    /**
     * Position at the start of this tick's flight step; intercept tests players against the path
     * prevX,prevZ to x,z.
     */
    private float prevX, prevZ;
    private Move kicker;
    /**
     * Until this stamp the kicker is skipped by intercept, so the ball cannot stick to its own
     * kicker's foot.
     */
    private int kickEnd;
    private boolean out;

    Config(MatchScreen screen)
    {
        this.screen = screen;
    }

    static void init()
    {
    }

    static void dispose()
    {
    }

    void setPosition(float x, float y, float z)
    {
        // Setting prevX and prevZ to the new spot gives the next intercept a zero-length path.
        this.x = prevX = x;
        this.y = y;
        this.z = prevZ = z;
        vx = vy = vz = 0F;
        holder = null;
        out = false;
        active = false;
        dirty = true;
    }

    Move outPlayer()
    {
        return lastTouch;
    }

    private void touch(Move m)
    {
        screen.resolvePendingFoul(m);
        // Only a different player shifts the pair, so previousTouch stays the last other player to
        // touch the ball.
        if(lastTouch != m)
        {
            previousTouch = lastTouch;
            lastTouch = m;
        }
    }

    void take(Move m)
    {
        Move prev = lastTouch;
        int state = screen.state;
        touch(m);
        if(screen.state != state)
            return;
        // A pass counts when the ball goes from one teammate to another.
        if(prev != null && prev != m && prev.team == m.team)
            m.team.stats.passes++;
        holder = m;
        m.holdSince = Screen.stateStamp;
        m.decideAt = Screen.stateStamp + 10 + Screen.randomInt(20);
        vx = vy = vz = 0F;
        y = 0F;
        active = true;
    }

    void kick(Move by, float dx, float dz, float power, float lift, int zone)
    {
        int state = screen.state;
        touch(by);
        if(screen.state != state)
            return;
        holder = null;
        vx = dx * power;
        vz = dz * power;
        vy = lift;
        this.zone = zone;
        // Heading uses -vz so it matches the sign used by Screen.angleTo for the aim arrow.
        heading = Screen.angleTo(vx, -vz);
        kicker = by;
        kickEnd = Screen.stateStamp + 6;
        active = true;
    }

    void update()
    {
        // Active while held, in the air, or rolling faster than 0.5 units a tick (0.25 squared).
        active = holder != null || y > 0F || vx * vx + vz * vz > 0.25F;
    }

    void move()
    {
        if(holder != null)
        {
            x = holder.x + holder.dirX() * 30F;
            z = holder.z + holder.dirZ() * 30F;
            y = 0F;
        }
        else if(!out)
        {
            prevX = x;
            prevZ = z;
            // Gravity takes 2.2 from vy every tick.
            vy -= 2.2F;
            x += vx;
            y += vy;
            z += vz;
            if(y <= 0F)
            {
                y = 0F;
                // Landing faster than 5 a tick rebounds at half speed, e.g. vy = -12 becomes 6;
                // slower landings stop.
                vy = vy < -5F ? -vy * 0.5F : 0F;
            }
            // Ground friction (0.955) is much stronger than air drag (0.995); ground speed under 1
            // is then zeroed.
            float f = y == 0F ? 0.955F : 0.995F;
            vx *= f;
            vz *= f;
            if(y == 0F && vx * vx + vz * vz < 1F)
                vx = vz = 0F;
            if(screen.state == -1)
                intercept();
        }
        if(!out && screen.state == -1)
            bounds();
        dirty = true;
    }

    // The first footballer whose reach the ball passed this tick takes it, heads it or saves it.
    private void intercept()
    {
        Move best = null;
        // The smallest t wins, so the player met earliest along this tick's path gets the ball.
        float bestT = 2F;
        float sx = x - prevX;
        float sz = z - prevZ;
        float len = sx * sx + sz * sz;
        for(int p = 0; p < screen.players.length; p++)
        {
            Player team = screen.players[p];
            for(int i = 0; i < team.starterCount; i++)
            {
                Move m = team.moves[i];
                boolean keeper = m.info.position == 0 && m.inPenaltyArea(m.x, m.z);
                // Skipped: the kicker during its 6 ticks, anyone missing after a fast ball, and
                // balls above 190 (240 for a keeper in his area).
                if(m == kicker && Screen.stateStamp < kickEnd || m.missUntil > Screen.stateStamp || y > (keeper ? 240F : 190F))
                    continue;
                // t places the player's nearest point along the path, using the projection onto it
                // and Player.clamp; a path shorter than 1 uses the end point.
                float t = len < 1F ? 1F : Player.clamp(((m.x - prevX) * sx + (m.z - prevZ) * sz) / len - 0.5F, 0.5F) + 0.5F;
                float cx = prevX + sx * t - m.x;
                float cz = prevZ + sz * t - m.z;
                // A keeper in his area reaches 110 units, everyone else 45.
                float reach = keeper ? 110F : 45F;
                if(cx * cx + cz * cz < reach * reach && t < bestT)
                {
                    bestT = t;
                    best = m;
                }
            }
        }
        if(best == null)
            return;
        Player team = best.team;
        if(best.info.position == 0 && best.inPenaltyArea(best.x, best.z))
        {
            boolean shot = lastTouch != null && lastTouch.team != team;
            // An opponent's shot faster than 90 a tick is parried 2 times in 5: the ball bounces
            // back at 30% and is pushed 25 to either side.
            if(shot && vx * vx + vz * vz > 8100F && Screen.chance(2, 5))
            {
                touch(best);
                vz = -vz * 0.3F;
                vx = vx * 0.3F + (Screen.randomInt(2) == 0 ? -25F : 25F);
                kicker = best;
                kickEnd = Screen.stateStamp + 6;
                return;
            }
            if(shot)
                team.stats.saves++;
            // handleTouch runs before take, and take happens only if that left play live.
            if(lastTouch != null && lastTouch != best)
                screen.handleTouch(best);
            if(screen.state == -1)
                take(best);
        }
        else if(vx * vx + vz * vz > 4900F)
        {
            best.missUntil = Screen.stateStamp + 6;
            if(Screen.chance(1, 3))
            {
                touch(best);
                vx = vx * 0.4F + Screen.randomInt(40) - 20F;
                vz = -vz * 0.3F;
            }
        }
        else if(y > 70F)
        {
            // A ball higher than 70 is headed through Move.kick with direction arguments -0.3 * x
            // and -team.goalLine - z.
            best.kick(-best.x * 0.3F, -team.goalLine - best.z, 55F, 9F, 2);
        }
        else
        {
            take(best);
        }
    }

    private void bounds()
    {
        // Past |x| 2465 is a touch line and the out spot is stored; past |z| 4056 is a goal line,
        // where |x| < 300 and y < 200 is a goal, e.g. z = -4100, x = 100, y = 50 gives 4.
        if(Math.abs(x) > 2465F)
        {
            restartX = x;
            restartZ = z;
            leave(3);
        }
        else if(Math.abs(z) > 4056F)
        {
            boolean goal = Math.abs(x) < 300F && y < 200F;
            leave(z < 0F ? goal ? 4 : 1 : goal ? 5 : 2);
        }
    }

    private void leave(int where)
    {
        // out stops move from integrating and bounds from firing again until setPosition.
        out = true;
        holder = null;
        vx = vy = vz = 0F;
        active = false;
        screen.handleBallOut(where);
    }

    // The shadow on the ground (layer 0).
    public void paint()
    {
        Graphics g = Layout.graphics;
        g.setColor(0x1c4c1c);
        // The shadow is moved down by the height times MatchConfig.tiltFactor.
        g.fillArc(sx - 3, sy + (int)(y * MatchConfig.tiltFactor) - 1, 7, 3, 0, 360);
    }

    void draw()
    {
        Graphics g = Layout.graphics;
        g.setColor(0x202020);
        // A dark disc with a smaller white disc inside gives the ball its outline.
        g.fillArc(sx - 3, sy - 6, 7, 7, 0, 360);
        g.setColor(0xffffff);
        g.fillArc(sx - 2, sy - 5, 5, 5, 0, 360);
    }
}
