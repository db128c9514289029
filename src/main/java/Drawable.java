/**
 * An object that draws itself when paint is called.
 */
public interface Drawable
{

    void paint();
}
