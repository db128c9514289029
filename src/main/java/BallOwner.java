/**
 * A bare world position held in x, y and z.
 */
public class BallOwner
{

    float x;
    float y;
    float z;
}
