/*
 * Base of the match-screen components: each sprite owns a screen area. show adds it to the
 * screen's components vector, and dispose removes it and repaints what lay beneath. paint and
 * erase clip to the area and then restore the full-screen clip.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite extends Screen
{

    static int visibleFlag = 1;
    static int prevVisibleFlag = 1;
    MatchScreen2 screen;
    int kind;
    Rect area = new Rect();
    boolean active;
    boolean dirty;

    public Sprite(MatchScreen2 screen, int id)
    {
        this.screen = screen;
        kind = id;
    }

    public abstract int update();

    public abstract void draw();

    void attach(Rect r)
    {
        area = r;
        dirty = true;
    }

    public void show()
    {
        // The contains check keeps a sprite from being listed twice.
        if(!screen.components.contains(this))
            screen.components.addElement(this);
        active = true;
        dirty = true;
    }

    public void dispose()
    {
        // Erases only a sprite that was listed and active, and only when a Graphics exists.
        if(screen.components.removeElement(this) && active && graphics != null)
            erase();
        active = false;
        dirty = false;
    }

    void erase()
    {
        area.clip(graphics);
        MatchScreen2.renderTo(canvas);
        Screen.resetClip(graphics);
    }

    void paint()
    {
        area.clip(graphics);
        draw();
        Screen.resetClip(graphics);
    }

    void onLayout()
    {
    }
}
