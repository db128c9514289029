/**
 * Holds the one static camera through which World projects the pitch.
 */
public final class View
{

    static MatchConfig camera;
}
