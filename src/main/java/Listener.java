/*
 * A panel of scrolling text and images. The content is collected through the static addItem,
 * addBreak and addText calls into a pending list, and build snapshots it into an array for the
 * constructor or setItem. walk measures the items or paints them, tracking the current font as it
 * goes. Up and down keys scroll by two small-font lines while the panel is active and the content
 * is taller than the panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Listener extends Sprite
{

    /**
     * A marker item that walk recognises by identity; it adds half a line of the current font.
     */
    private static final Object BREAK = new Object();
    private static Vector pending = new Vector();
    /**
     * The last font added; addText wraps text with it until build resets it to null.
     */
    private static TextRenderer2 pendingFont;
    Object items[];
    int width;
    private int height;
    private int style;
    private int top;
    private int scroll;
    private int contentHeight;
    private boolean centred;

    public Listener(MatchScreen2 screen, int x, int y, int w, int h, int style, Object items[])
    {
        super(screen, -1);
        area.set(x, y, x + w, y + h);
        width = w;
        height = h;
        this.style = style;
        this.items = items;
        refresh();
        show();
    }

    public static void addItem(Object item)
    {
        if(item instanceof TextRenderer2)
            pendingFont = (TextRenderer2)item;
        pending.addElement(item);
    }

    public static void addBreak()
    {
        pending.addElement(BREAK);
    }

    // Script opcodes: 0 f = font f (0 small, 1 medium, 2 large), 1 t = text t wrapped to width,
    // 2 i = image i, 3 = break.
    public static void addText(short script[], int width)
    {
        for(int i = 0; i < script.length; i++)
            switch(script[i])
            {
            case 0:
                // Any font code other than 0 or 1 selects the large font.
                int f = script[++i];
                addItem(f == 0 ? smallFont : f == 1 ? mediumFont : largeFont);
                break;
            case 1:
                addItem(wrapLines(getText(script[++i]), pendingFont != null ? pendingFont : smallFont, width));
                break;
            case 2:
                addItem(getImage(script[++i]));
                break;
            // Any other opcode, not only 3, adds a break and reads no operand.
            default:
                addBreak();
                break;
            }
    }

    public static Object[] build()
    {
        Object built[] = new Object[pending.size()];
        pending.copyInto(built);
        // Clearing the list after copying gives the next panel an empty list and the default font.
        pending.removeAllElements();
        pendingFont = null;
        return built;
    }

    public void setItem(int index, Object value)
    {
        items[index] = value;
        refresh();
    }

    public void onNodeChanged(int index, Object value)
    {
        setItem(index, value);
    }

    public void refresh()
    {
        contentHeight = walk(false);
        // Keeps scroll within 0..contentHeight - height. Content that fits gives a negative limit,
        // which is clamped to 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight - height));
        if(centred)
            top = Math.max(0, height - contentHeight >> 1);
        dirty = true;
    }

    // From now on the content is centred vertically when it is shorter than the panel.
    public void layout()
    {
        centred = true;
        refresh();
    }

    public int update()
    {
        if(active && contentHeight > height && (Game.prev || Game.next))
        {
            // Key flags are consumed only when the panel can scroll; otherwise they are left for
            // other handlers.
            int step = smallFont.lineHeight() * (Game.prev ? -2 : 2);
            Game.prev = Game.next = false;
            scroll = Math.max(0, Math.min(scroll + step, contentHeight - height));
            dirty = true;
        }
        return -1;
    }

    public void draw()
    {
        walk(true);
        if(contentHeight > height)
        {
            graphics.setColor(0xffffff);
            // The scrollbar thumb is proportional to the content. A height of 100 with content of
            // 400 at scroll 150 gives a thumb 25 px long starting 37 px down.
            graphics.fillRect(area.x + width - 2, area.y + scroll * height / contentHeight, 2, height * height / contentHeight);
        }
    }

    private int walk(boolean paint)
    {
        // Every walk starts in the small font, and each font item applies to the items after it.
        // The return value is the total content height, which refresh stores.
        TextRenderer2 font = smallFont;
        // Style 1 centres text on the panel's midline; any other style aligns it left. Images are
        // always centred.
        int x = style == 1 ? area.x + (width >> 1) : area.x, anchor = style == 1 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
        int y = area.y + top - scroll, start = y;
        for(int i = 0; i < items.length; i++)
        {
            Object item = items[i];
            if(item instanceof TextRenderer2)
                font = (TextRenderer2)item;
            else if(item == BREAK)
                y += font.lineHeight() >> 1;
            else if(item instanceof Image)
            {
                Image image = (Image)item;
                if(paint)
                    graphics.drawImage(image, area.x + (width >> 1), y, Graphics.HCENTER | Graphics.TOP);
                y += image.getHeight();
            }
            else if(item != null)
            {
                // A single byte[] is one line and a byte[][] holds several. Lines outside the
                // panel still advance y, but they are not drawn.
                byte lines[][] = item instanceof byte[] ? new byte[][] { (byte[])item } : (byte[][])item;
                for(int j = 0; j < lines.length; j++, y += font.lineHeight())
                    if(paint && y + font.lineHeight() > area.y && y < area.y + height)
                        font.drawText(lines[j], x, y, anchor, false, graphics, 0);
            }
        }
        return y - start;
    }
}
