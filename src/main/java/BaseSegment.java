/**
 * Keeps a segment count and a position, and derives a half step of 180 / segments degrees and a
 * full step of twice that; for example, 6 segments give 30 and 60. setTilt converts its input with
 * toAngle. drawSegment loads the shared Palette brush with a frame and applies it. When mirror is
 * set, it then sets targetOffset to the negated sourceOffset.
 */
public abstract class BaseSegment extends Shape implements Drawable {

    int      segments;
    int      segmentCount;
    float    stepAngle;
    float    halfStep;
    float    angle;
    Palette brush = Palette.instance;

    public BaseSegment(int segments, float x, float y) {
        this.segments = segments;
        X = x;
        Y = y;
        halfStep = 180F / this.segments;
        stepAngle = halfStep + halfStep;
    }

    public final void setTilt(float f) {
        angle = toAngle(f);
    }

    protected final void drawSegment(int x, int y, int frame, boolean mirror) {
        brush.set(0, x, y, 0, Palette.valueOf(frame));
        brush.apply();

        // mirror flips the brush by negating the source offset.
        if (mirror) {
            brush.targetOffset = -brush.sourceOffset;
        }
    }
}
