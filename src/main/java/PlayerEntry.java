import java.util.Vector;

// A draw layer of the scene: its Drawables are painted together, under or over the shapes.
public final class PlayerEntry
{

    int id;
    private Vector items;

    PlayerEntry(int capacity, int id)
    {
        items = new Vector(capacity);
        this.id = id;
    }

    final void add(Drawable d)
    {
        items.addElement(d);
    }

    final void remove(Drawable d)
    {
        items.removeElement(d);
    }

    final void draw()
    {
        for(int i = 0; i < items.size(); i++)
            ((Drawable)items.elementAt(i)).paint();
    }
}
