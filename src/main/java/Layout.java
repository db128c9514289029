/*
 * Keeps the shapes in a growable array next to a scratch buffer of the same length for depth
 * sorting, and keeps underlay and overlay entries that can be found by id. The static clip and
 * camera fields are shared with the camera code, and dispose clears them along with the player
 * table.
 */
import java.util.Vector;

// The match scene: the pitch, the shapes drawn in depth order between the underlay and overlay
// layers, the cameras and the viewport they project into.
public final class Layout extends Screen
{

    static int clipX;
    static int clipY;
    static int clipWidth = 480;
    static int clipHeight = 360;
    static MatchConfig activeCamera;
    Shape shapes[] = new Shape[40];
    int shapeCount;
    Vector visible = new Vector(40);
    Shape sortBuffer[] = new Shape[40];
    Vector underlays = new Vector(2);
    Vector overlays = new Vector(3);
    World pitch;
    MatchConfig cameras[] = new MatchConfig[2];
    int cameraCount;

    // Insertion sort by depth, back to front: the order barely changes between frames.
    final void sort(int lo, int hi)
    {
        // Sorts sortBuffer[lo..hi] inclusively into ascending depth. For example, depths 5, 2, 7
        // become 2, 5, 7.
        for(int i = lo + 1; i <= hi; i++)
        {
            Shape s = sortBuffer[i];
            int j = i - 1;
            // The strict > keeps shapes of equal depth in their current order.
            for(; j >= lo && sortBuffer[j].depth > s.depth; j--)
                sortBuffer[j + 1] = sortBuffer[j];
            sortBuffer[j + 1] = s;
        }
    }

    final PlayerEntry getLayer(int id)
    {
        // Underlays are searched before overlays, and the first entry with the id wins; null means
        // no layer has it.
        for(int i = 0; i < underlays.size(); i++)
            if(((PlayerEntry)underlays.elementAt(i)).id == id)
                return (PlayerEntry)underlays.elementAt(i);
        for(int i = 0; i < overlays.size(); i++)
            if(((PlayerEntry)overlays.elementAt(i)).id == id)
                return (PlayerEntry)overlays.elementAt(i);
        return null;
    }

    final void add(Shape s)
    {
        if(shapeCount == shapes.length)
        {
            // Doubling keeps shapes and sortBuffer the same length. The sort buffer is only
            // scratch space, so it is replaced rather than copied.
            Shape grown[] = new Shape[shapeCount * 2];
            System.arraycopy(shapes, 0, grown, 0, shapeCount);
            shapes = grown;
            sortBuffer = new Shape[shapeCount * 2];
        }
        shapes[shapeCount++] = s;
        // The new shape is marked dirty so that it gets drawn.
        s.dirty = true;
    }

    final void remove(Shape s)
    {
        for(int i = 0; i < shapeCount; i++)
            if(shapes[i] == s)
            {
                // The shape's point is released before removal, and only the first occurrence is
                // taken out.
                if(s.point != null)
                    s.point.release();
                s.point = null;
                // Shifts the tail left by one and nulls the freed last slot so the array holds no
                // stale reference.
                System.arraycopy(shapes, i + 1, shapes, i, --shapeCount - i);
                shapes[shapeCount] = null;
                return;
            }
    }

    final void add(PlayerEntry e)
    {
        overlays.addElement(e);
    }

    final void setFirst(PlayerEntry e)
    {
        // Underlays go to the front of their list, while add(PlayerEntry) appends to the overlays.
        underlays.insertElementAt(e, 0);
    }

    static void dispose()
    {
        activeCamera = null;
        View.camera = null;
        Shape.shapes = null;
        PlayerTable.rows = null;
        PlayerTable.count = 0;
        PlayerTable.rowCount = 0;
    }
}
