/*
 * Draws the pitch each frame through the camera in View: the crowd tiles, a dark surround, the
 * grass bands, the worn goalmouths, and then the marking segments. The static lines array is built
 * once and then shared by every World. build adds the goal shapes and the corner flag actors to
 * Player.layout, and each goal shape calls back into drawGoal. The stateStamp counter, advanced by
 * tick, times the crowd's frames and the waving of the flags, and celebrate sets a deadline 150
 * ticks ahead. configure drops the cached crowd tiles, so the next draw rebuilds them in the new
 * colours.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The pitch: crowd in the stands, the grass in its mowing pattern, the lines, and the goals and
// corner flags it adds to the scene. Its tick is the match clock of the whole screen.
public final class World extends Screen
{

    /**
     * These are half extents in world units: x runs across the pitch and z along it, with the
     * goals at z = ±HALF_LENGTH and the corner flags at x = ±HALF_WIDTH.
     */
    static final float HALF_WIDTH = 2450F;
    static final float HALF_LENGTH = 4040F;
    static final float GOAL_WIDTH = 350F;
    static final float GOAL_HEIGHT = 240F;
    static final float GOAL_DEPTH = 190F;
    // Pitch markings as (x1, z1, x2, z2) segments, built once by init().
    static float lines[];
    /**
     * There are two grass variants, and each is a pair of stripe shades that draw alternates.
     */
    private static final int grassColours[][] = { { 0x2f8a2f, 0x37983a }, { 0x3a7d2a, 0x448a33 } };
    /**
     * There are four crowd palettes. Entry 0 fills the background and entries 1..3 are the
     * spectator colours that crowdTile picks from.
     */
    private static final int crowdColours[][] = { { 0x404858, 0xc04040, 0xe0e0e0, 0x3050a0 }, { 0x504030, 0xe0c040, 0x80a0e0, 0xf0f0f0 }, { 0x383838, 0x40a050, 0xe06020, 0xd0d0d0 }, { 0x483850, 0xa060c0, 0xe0e080, 0x60c0e0 } };
    private int pattern;
    private int shade[];
    private int crowd[];
    /**
     * A value of 0 draws no worn patch at all.
     */
    private int wear;
    /**
     * Holds the three crowd tiles; it is null until draw builds them and is cleared by configure.
     */
    private Image stands[];
    private boolean active;
    /**
     * Holds the stateStamp value up to which the crowd cheers.
     */
    private int cheerUntil;

    World()
    {
        // Only the first World builds the shared segments.
        if(lines == null)
            init();
        configure(0, 0, 0, 0);
    }

    static void init()
    {
        float w = HALF_WIDTH, l = HALF_LENGTH;
        // Room is left for 70 segments, but 49 are filled: 5 outer ones, then 7 box and 6 arc
        // segments at each end, and 18 for the centre circle. The array is trimmed at the end.
        float v[] = new float[4 * 70];
        // Holds the two goal lines, the two touch lines and the halfway line, four floats each.
        float seg[] = { -w, -l, w, -l, w, -l, w, l, w, l, -w, l, -w, l, -w, -l, -w, 0, w, 0 };
        System.arraycopy(seg, 0, v, 0, seg.length);
        int n = seg.length;
        for(int s = -1; s <= 1; s += 2)
        {
            // Gives the big box at z 2690 with sides at ±1545, the small box at 3470 with sides at
            // ±875, and a 24-wide dash at 3155, the centre of the arc. Multiplying z by s mirrors
            // all of these onto the -z end.
            float box[] = { -1545F, 2690F, 1545F, 2690F, -1545F, 2690F, -1545F, l, 1545F, 2690F, 1545F, l, -875F, 3470F, 875F, 3470F, -875F, 3470F, -875F, l, 875F, 3470F, 875F, l, -12F, 3155F, 12F, 3155F };
            for(int i = 0; i < box.length; i += 2)
            {
                v[n++] = box[i];
                v[n++] = box[i + 1] * s;
            }
            // The arc of the penalty area: the part of the circle round the spot outside the box.
            for(int a = 37; a < 143; a += 18)
            {
                v[n++] = 875F * (float)Math.cos(Math.toRadians(a));
                v[n++] = s * (3155F - 875F * (float)Math.sin(Math.toRadians(a)));
                // Clamping keeps the last chord from overshooting: from a=127 the next end would
                // be 145, so it stops at 143. The arc is therefore symmetric about 90°, and at 37°
                // its end lies about 525 nearer halfway than the spot.
                int b = Math.min(a + 18, 143);
                v[n++] = 875F * (float)Math.cos(Math.toRadians(b));
                v[n++] = s * (3155F - 875F * (float)Math.sin(Math.toRadians(b)));
            }
        }
        // Draws the centre circle as 18 chords of 20° with the same radius of 875.
        for(int a = 0; a < 360; a += 20)
        {
            v[n++] = 875F * (float)Math.cos(Math.toRadians(a));
            v[n++] = 875F * (float)Math.sin(Math.toRadians(a));
            v[n++] = 875F * (float)Math.cos(Math.toRadians(a + 20));
            v[n++] = 875F * (float)Math.sin(Math.toRadians(a + 20));
        }
        lines = new float[n];
        System.arraycopy(v, 0, lines, 0, n);
    }

    // pattern: mowing stripes across the pitch, checks, or stripes along it; variant: the grass
    // colour; crowdVariant: the colours of the crowd; quality: how worn the goalmouths are (0..3).
    final void configure(int pattern, int variant, int crowdVariant, int quality)
    {
        this.pattern = pattern;
        shade = grassColours[variant];
        crowd = crowdColours[crowdVariant];
        wear = quality;
        // Clearing the cache forces draw to repaint the crowd tiles in the new palette.
        stands = null;
    }

    // Adds the goals and corner flags to the scene.
    final void build()
    {
        for(int s = -1; s <= 1; s += 2)
        {
            Shape goal = new Shape() {
                void draw()
                {
                    drawGoal(z);
                }
            };
            // Each goal sits on its own goal line: s=-1 puts it at the -z end and s=1 at the +z
            // end.
            goal.z = s * HALF_LENGTH;
            goal.margin = 160;
            Player.layout.add(goal);
            for(int t = -1; t <= 1; t += 2)
            {
                SpriteActor flag = new SpriteActor(3, -2F, -26F) {
                    void draw()
                    {
                        // Shows sprite frame 0 or 1, chosen by the low bit of stateStamp/8 plus
                        // the flag's integer x, so the flag waves every 8 ticks.
                        sprite.drawPart(sx + X, sy + Y, (stateStamp >> 3) + (int)x & 1, 0, graphics);
                    }

                    public void paint()
                    {
                    }
                };
                flag.x = t * HALF_WIDTH;
                flag.z = s * HALF_LENGTH;
                Player.layout.add(flag);
            }
        }
    }

    final void celebrate()
    {
        // The crowd cheers for 150 ticks from now, and draw checks this against stateStamp.
        cheerUntil = stateStamp + 150;
    }

    final void setActive(boolean on)
    {
        active = on;
    }

    final void tick()
    {
        stateStamp++;
    }

    // A crowd tile; the second and third frames are the crowd moving and cheering.
    private Image crowdTile(int frame)
    {
        Image img = Image.createImage(64, 24);
        Graphics g = img.getGraphics();
        g.setColor(crowd[0]);
        g.fillRect(0, 0, 64, 24);
        // The fixed seed makes every frame draw the same people in the same colours, because each
        // person always uses two nextInt calls. Only the lift and the white flashes differ, so the
        // three tiles animate one crowd.
        Random r = new Random(11);
        for(int y = 1; y < 24; y += 6)
            for(int x = (y & 2) * 2; x < 64; x += 4)
            {
                int c = crowd[1 + r.nextInt(3)];
                // Frame 0 lifts nobody, since nextInt(3) is never below 0. Frame 1 lifts about a
                // third of the people by 2 px, and frame 2 lifts about two thirds.
                int lift = r.nextInt(3) < frame ? 2 : 0;
                // In the cheering frame, the people where bit 2 of x+y is set are drawn white.
                g.setColor(frame == 2 && (x + y & 4) != 0 ? 0xffffff : c);
                g.fillRect(x, y - lift, 3, 4);
            }
        return img;
    }

    /**
     * Projects the ground rectangle's four corners at y=0 and fills it as two triangles that share
     * the a–c diagonal.
     */
    private void quad(Graphics g, MatchConfig c, float x1, float z1, float x2, float z2)
    {
        int ax = (int)c.screenX(x1, z1), ay = (int)c.screenY(x1, 0.0F, z1);
        int bx = (int)c.screenX(x2, z1), by = (int)c.screenY(x2, 0.0F, z1);
        int cx = (int)c.screenX(x2, z2), cy = (int)c.screenY(x2, 0.0F, z2);
        int dx = (int)c.screenX(x1, z2), dy = (int)c.screenY(x1, 0.0F, z2);
        g.fillTriangle(ax, ay, bx, by, cx, cy);
        g.fillTriangle(ax, ay, cx, cy, dx, dy);
    }

    private void line(Graphics g, MatchConfig c, float x1, float y1, float z1, float x2, float y2, float z2)
    {
        g.drawLine((int)c.screenX(x1, z1), (int)c.screenY(x1, y1, z1), (int)c.screenX(x2, z2), (int)c.screenY(x2, y2, z2));
    }

    final void draw()
    {
        MatchConfig c = View.camera;
        Graphics g = graphics;
        if(stands == null)
            stands = new Image[] { crowdTile(0), crowdTile(1), crowdTile(2) };
        // While a cheer lasts, the frame alternates between 1 and 2 every 4 ticks. Otherwise an
        // active crowd toggles between 0 and 1 every 16 ticks, and an idle crowd stays on 0.
        int frame = stateStamp < cheerUntil ? 1 + (stateStamp >> 2 & 1) : active ? stateStamp >> 4 & 1 : 0;
        // Java's % keeps the sign, so ox lies in -127..-1 and oy in -47..-1. The first tile
        // therefore starts left of and above the clip, and the tiling scrolls with the camera
        // origin. Anchor 20 is TOP|LEFT.
        int ox = (int)c.originX % 64 - 64;
        int oy = (int)c.originY % 24 - 24;
        for(int y = Layout.clipY + oy; y < Layout.clipY + Layout.clipHeight; y += 24)
            for(int x = Layout.clipX + ox; x < Layout.clipX + Layout.clipWidth; x += 64)
                g.drawImage(stands[frame], x, y, 20);
        // The grass runs 450 past the touch lines and 560 past the goal lines, and the dark quad
        // extends a further 60 beyond that.
        float w = HALF_WIDTH + 450F, l = HALF_LENGTH + 560F;
        g.setColor(0x305830);
        quad(g, c, -w - 60F, -l - 60F, w + 60F, l + 60F);
        // Pattern 2 gives 10 bands across x. The other patterns give 18 bands along z, and pattern
        // 1 splits each band at x=0 into halves with opposite shades, which makes checks.
        int bands = pattern == 2 ? 10 : 18;
        for(int i = 0; i < bands; i++)
            for(int j = 0; j < (pattern == 1 ? 2 : 1); j++)
            {
                g.setColor(shade[(i + j) & 1]);
                if(pattern == 2)
                    quad(g, c, -w + 2 * w * i / bands, -l, -w + 2 * w * (i + 1) / bands, l);
                else
                    quad(g, c, j == 0 ? -w : 0.0F, -l + 2 * l * i / bands, pattern == 1 && j == 0 ? 0.0F : w, -l + 2 * l * (i + 1) / bands);
            }
        if(wear > 0)
        {
            // The patch colour mixes the first grass shade with a fixed colour at weight 60 per
            // wear level.
            g.setColor(AimArrow.mix(shade[0], 0x8a7040, 60 * wear));
            for(int s = -1; s <= 1; s += 2)
            {
                // The half-size grows with wear: 370 at wear 1 and 610 at wear 3. Each patch is a
                // square reaching in from the goal line.
                float d = 250F + 120F * wear;
                quad(g, c, -d, s * (HALF_LENGTH - d), d, s * HALF_LENGTH);
            }
        }
        g.setColor(0xf0f0f0);
        for(int i = 0; i < lines.length; i += 4)
        {
            int ax = (int)c.screenX(lines[i], lines[i + 1]), ay = (int)c.screenY(lines[i], 0.0F, lines[i + 1]);
            int bx = (int)c.screenX(lines[i + 2], lines[i + 3]), by = (int)c.screenY(lines[i + 2], 0.0F, lines[i + 3]);
            g.drawLine(ax, ay, bx, by);
            // A second line one pixel to the right makes every marking two pixels wide.
            g.drawLine(ax + 1, ay, bx + 1, by);
        }
    }

    // A goal on the goal line at z: the net behind, then the posts and the bar.
    final void drawGoal(float z)
    {
        MatchConfig c = View.camera;
        Graphics g = graphics;
        // The back of the net lies GOAL_DEPTH further from the pitch, outward at whichever end z
        // is.
        float back = z + (z < 0.0F ? -GOAL_DEPTH : GOAL_DEPTH);
        float w = GOAL_WIDTH, h = GOAL_HEIGHT;
        g.setColor(0xc8c8c8);
        // Nine roof strands run from crossbar height at the goal line down to 0.6 of the height at
        // the back, then straight down to the ground.
        for(int i = 0; i <= 8; i++)
        {
            float x = -w + 2 * w * i / 8;
            line(g, c, x, h, z, x, h * 0.6F, back);
            line(g, c, x, h * 0.6F, back, x, 0.0F, back);
        }
        for(int i = 0; i <= 4; i++)
        {
            float y = h * i / 4;
            line(g, c, -w, y, back, w, y, back);
            // Each side-net strand starts on the diagonal from the top of the post, at z, to the
            // foot of the back: at y=h/2 it starts halfway to the back.
            line(g, c, -w, y, z + (back - z) * (h - y) / h, -w, y, back);
            line(g, c, w, y, z + (back - z) * (h - y) / h, w, y, back);
        }
        g.setColor(0xffffff);
        // A second pass, offset 8 along z for the posts and 8 downward for the bar, thickens the
        // frame.
        for(int d = 0; d < 2; d++)
        {
            line(g, c, -w, 0.0F, z + d * 8, -w, h, z + d * 8);
            line(g, c, w, 0.0F, z + d * 8, w, h, z + d * 8);
            line(g, c, -w, h - d * 8, z, w, h - d * 8, z);
        }
    }
}
