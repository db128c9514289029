/*
 * Per-team match tallies. sentOff holds squad indices as Integer objects, so isExpelled matches by
 * value.
 */
import java.util.Vector;

public final class Stats
{

    int goals;
    Vector events = new Vector();
    int possession;
    int shots;
    int shotsOnTarget;
    int corners;
    int saves;
    int fouls;
    int offsides;
    int yellowCards;
    int redCards;
    int penalties;
    int passes;
    int tackles;
    int assists;
    int cards;
    int substitutions;
    Vector sentOff = new Vector();

    final boolean isExpelled(int squadIndex)
    {
        return sentOff.contains(new Integer(squadIndex));
    }
}
