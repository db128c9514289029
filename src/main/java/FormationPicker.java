/*
 * A vertical menu of OptionPicker rows drawn on a bar image, where a row may carry its own option
 * list with left and right arrows. place sizes and positions the rows from the stored anchor point
 * whenever setPosition or show runs. update reads the shared Game key flags, clearing those it
 * consumes, moves the focus or cycles options and reports both to the screen, and returns the
 * focused row's index when fire is pressed on an enabled row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FormationPicker extends Sprite
{

    TextRenderer2 renderer;
    int color;
    Image image;
    int imageHeight;
    OptionPicker items[];
    int currentRow;
    int layoutMode = 1;
    int height;
    private int spacing;
    private int minWidth;
    /**
     * Each row's own width, kept apart because place overwrites the rows' width.
     */
    private int contentWidths[];
    private int posX;
    private int posY;
    private int anchor;

    public FormationPicker(MatchScreen2 screen, int id, int spacing, byte labels[][], Image bar)
    {
        this(screen, id, spacing, labels, null, bar, 0);
    }

    public FormationPicker(MatchScreen2 screen, byte labels[][], byte options[][][], Image bar, int minWidth)
    {
        this(screen, -1, 0, labels, options, bar, minWidth);
    }

    public FormationPicker(MatchScreen2 screen, byte labels[][], Image bar, int minWidth)
    {
        this(screen, -1, 0, labels, null, bar, minWidth);
    }

    public FormationPicker(MatchScreen2 screen, byte labels[][], byte options[][][], Image bar)
    {
        this(screen, 0, 0, labels, options, bar, 0);
    }

    private FormationPicker(MatchScreen2 screen, int id, int spacing, byte labels[][], byte options[][][], Image bar, int minWidth)
    {
        super(screen, id);
        renderer = mediumFont;
        image = bar;
        imageHeight = bar.getHeight();
        this.spacing = spacing;
        this.minWidth = minWidth;
        int n = labels.length;
        items = new OptionPicker[n];
        contentWidths = new int[n];
        for(int i = 0; i < n; i++)
        {
            // Only rows that have options get arrows; place and dispose test leftArrow for that.
            OptionPicker row = items[i] = new OptionPicker(screen, -1, this, labels[i], options == null ? null : options[i]);
            contentWidths[i] = row.width;
            if(row.optionTexts != null)
            {
                row.leftArrow = new ArrowButton(screen, 0, 0, 0);
                row.rightArrow = new ArrowButton(screen, 0, 0, 1);
            }
        }
        // n bars with spacing between them; e.g. 3 rows, bar height 30 and spacing 4 give 98.
        height = n * (imageHeight + spacing) - spacing;
    }

    public void setPosition(int x, int y, int anchor)
    {
        posX = x;
        posY = y;
        this.anchor = anchor;
        place();
    }

    // layoutMode 0 gives every bar the width of the widest; otherwise each bar fits its row.
    private void place()
    {
        int n = items.length, widest = 0;
        for(int i = 0; i < n; i++)
            widest = Math.max(widest, items[i].width = Math.max(contentWidths[i] + 32, minWidth));
        int left = (anchor & Graphics.HCENTER) != 0 ? posX - (widest >> 1) : (anchor & Graphics.RIGHT) != 0 ? posX - widest : posX;
        int top = (anchor & Graphics.VCENTER) != 0 ? posY - (height >> 1) : (anchor & Graphics.BOTTOM) != 0 ? posY - height : posY;
        for(int i = 0; i < n; i++)
        {
            OptionPicker row = items[i];
            if(layoutMode == 0)
                row.width = widest;
            // Narrower bars are centred in the widest bar's column.
            int x = left + (widest - row.width >> 1), y = top + i * (imageHeight + spacing);
            row.area.set(x, y, x + row.width, y + imageHeight);
            if(row.leftArrow != null)
            {
                // The 15-pixel arrows are centred vertically and placed 16 pixels past the row's
                // labelX and arrowX.
                int ay = y + (imageHeight - 15 >> 1);
                row.leftArrow.area.set(x + 16 + row.labelX, ay, x + 32 + row.labelX, ay + 15);
                row.rightArrow.area.set(x + 16 + row.arrowX, ay, x + 32 + row.arrowX, ay + 15);
            }
        }
        area.set(left, top, left + widest, top + height);
        dirty = true;
    }

    public void show()
    {
        place();
        applyFocus();
        super.show();
    }

    // Puts the focus on currentRow, or on the next enabled row if that one is disabled.
    public void applyFocus()
    {
        currentRow = Math.max(0, Math.min(currentRow, items.length - 1));
        if(!items[currentRow].enabled)
            moveFocus(1);
        dirty = true;
    }

    private boolean moveFocus(int step)
    {
        int n = items.length, row = currentRow;
        for(int i = 0; i < n; i++)
        {
            // Adding n keeps the index non-negative when stepping up; e.g. n = 4, row 0, step -1
            // gives 3.
            row = (row + step + n) % n;
            if(items[row].enabled)
                break;
        }
        // Stays put and returns false when no other enabled row was found.
        if(row == currentRow || !items[row].enabled)
            return false;
        currentRow = row;
        dirty = true;
        return true;
    }

    public void setValue(int row, int option)
    {
        items[row].selectedIndex = option;
        dirty = true;
    }

    public int getValue(int row)
    {
        return items[row].selectedIndex;
    }

    // Up and down move the focus over the enabled rows (event 0), left and right cycle the
    // focused row's options (event 1), fire returns the focused row.
    public int update()
    {
        if(!active)
            return -1;
        // A change of the blink flag forces a redraw.
        if(visibleFlag != prevVisibleFlag)
            dirty = true;
        OptionPicker row = items[currentRow];
        // Up and down take priority; left and right are read only when neither is set.
        if(Game.prev || Game.next)
        {
            int step = Game.prev ? -1 : 1;
            Game.prev = Game.next = false;
            if(moveFocus(step))
                screen.onComponentEvent(this, 0);
        }
        else if((Game.back || Game.enter) && row.optionTexts != null && row.enabled)
        {
            int step = Game.back ? -1 : 1;
            Game.back = Game.enter = false;
            row.moveSelection(step);
            dirty = true;
            screen.onComponentEvent(this, 1);
        }
        else if(Game.confirm)
        {
            Game.confirm = false;
            // Fire on a disabled row is consumed but returns -1.
            if(row.enabled)
                return currentRow;
        }
        return -1;
    }

    public void draw()
    {
        // The focused bar is drawn last, over the rows it overlaps.
        for(int k = 1; k <= items.length; k++)
        {
            // Drawing starts after the focused row and ends on it; e.g. 3 rows with row 1 focused
            // go 2, 0, 1.
            int i = (currentRow + k) % items.length;
            OptionPicker row = items[i];
            area.clip(graphics);
            row.paintBar(i == currentRow);
            if(!row.enabled)
                graphics.drawImage(ImageBuilder.create(row.width, imageHeight, 0xa0000810).toImage(), row.area.x, row.area.y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void dispose()
    {
        for(int i = 0; i < items.length; i++)
            if(items[i].leftArrow != null)
            {
                items[i].leftArrow.dispose();
                items[i].rightArrow.dispose();
            }
        super.dispose();
    }
}
