/*
 * Draws a set-piece aim arrow as a strip of shaded quads laid on the ground and projected to the
 * screen through View.camera. Each paint clamps value, turns it into a ground direction, projects
 * the ball and the arrow's far end, and builds every piece from that screen vector and its normal.
 * collect and draw do nothing, so the arrow appears only through paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The aim arrow of a set piece, lying on the ground at the ball: `length` world units long,
// `width` pixels wide at its tail, cut into `parts` pieces shaded from colour1 to colour2 with an
// outline. value is its heading in degrees (as Screen.angleTo), kept in min..max; a light runs
// along it.
public final class AimArrow extends Shape implements Drawable
{

    boolean active = true;
    float value;
    float min;
    float max;
    private int length;
    private int width;
    private int parts;
    private int colour1;
    private int colour2;
    private int outline;

    AimArrow(float x, float y, float z, int length, int width, int parts, int colour1, int colour2, int outline, float min, float max)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.length = length;
        this.width = width;
        this.parts = parts;
        this.colour1 = colour1;
        this.colour2 = colour2;
        this.outline = outline;
        this.min = min;
        this.max = max;
        value = (min + max) / 2.0F;
    }

    void collect(Vector visible)
    {
    }

    void draw()
    {
    }

    public void paint()
    {
        MatchConfig c = View.camera;
        // The heading is clamped on every paint, so callers may push value past min or max freely.
        value = Math.max(min, Math.min(max, value));
        double r = Math.toRadians(value);
        float dx = (float)Math.cos(r);
        float dz = (float)Math.sin(r);
        float ox = c.screenX(x, z);
        float oy = c.screenY(x, 0.0F, z);
        // Screen-space vector from the ball to the tip; its length, not the world length, sets how
        // long the pieces look.
        float ux = c.screenX(x + dx * length, z + dz * length) - ox;
        float uy = c.screenY(x + dx * length, 0.0F, z + dz * length) - oy;
        float len = (float)Math.sqrt(ux * ux + uy * uy);
        // Under one pixel long there is nothing to draw, and len would be too small to divide by
        // for the normal.
        if(len < 1.0F)
            return;
        float nx = -uy / len;
        float ny = ux / len;
        Graphics g = Layout.graphics;
        // The white piece steps on every two ticks and wraps around parts.
        int lit = (Screen.stateStamp >> 1) % parts;
        for(int i = 0; i < parts; i++)
        {
            float t0 = (float)i / parts;
            // Each piece ends three quarters of the way to the next, leaving a gap between pieces.
            float t1 = (i + 0.75F) / parts;
            // Half-width tapers from width/2 at the tail; e.g. width 20 and parts 4 give piece 0 a
            // half-width of 10 at its start and about 9.06 at t1 = 0.1875.
            float w0 = width * (1.0F - 0.5F * t0) / 2.0F;
            float w1 = i == parts - 1 ? 0.0F : width * (1.0F - 0.5F * t1) / 2.0F;
            // The last piece is the head: a base of half-width 0.75 * width narrowing to a point.
            if(i == parts - 1)
                w0 = width * 0.75F;
            int ax = (int)(ox + ux * t0 + nx * w0), ay = (int)(oy + uy * t0 + ny * w0);
            int bx = (int)(ox + ux * t0 - nx * w0), by = (int)(oy + uy * t0 - ny * w0);
            int cx = (int)(ox + ux * t1 - nx * w1), cy = (int)(oy + uy * t1 - ny * w1);
            int dx1 = (int)(ox + ux * t1 + nx * w1), dy1 = (int)(oy + uy * t1 + ny * w1);
            g.setColor(i == lit ? 0xffffff : mix(colour1, colour2, parts > 1 ? i * 256 / (parts - 1) : 0));
            g.fillTriangle(ax, ay, bx, by, cx, cy);
            g.fillTriangle(ax, ay, cx, cy, dx1, dy1);
            g.setColor(outline);
            g.drawLine(ax, ay, bx, by);
            g.drawLine(bx, by, cx, cy);
            g.drawLine(cx, cy, dx1, dy1);
            g.drawLine(dx1, dy1, ax, ay);
        }
    }

    /**
     * Blends the three low bytes of a and b, with t from 0 (all a) to 256 (all b); the top byte is
     * dropped.
     */
    static int mix(int a, int b, int t)
    {
        int r = 0;
        for(int s = 0; s < 24; s += 8)
            r |= (((a >> s & 0xff) * (256 - t) + (b >> s & 0xff) * t) >> 8 & 0xff) << s;
        return r;
    }
}
