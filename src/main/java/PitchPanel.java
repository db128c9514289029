/*
 * A scrolling table widget. setTable measures every cell in the small font to size the columns,
 * choose default anchors and compute contentWidth. setBounds and layoutColumns split the panel
 * width between the columns. update turns keys into scrolling, focus changes and a fire result,
 * and draw paints the header, the visible rows, filler and a scrollbar. Row height and palettes
 * are shared by all panels through init, which must run before any bounds are set or drawing
 * happens.
 */
import javax.microedition.lcdui.Graphics;

public class PitchPanel extends Sprite
{

    static int rowHeight;
    static int headerHeight;
    static int palette[];
    static int shadowPalette[];
    static Object cache;
    int contentWidth;
    int rowCount;
    /**
     * A value of -1 means no focused row, in which case up and down scroll the table instead.
     */
    int selectedRow = -1;
    private int topRow;
    private byte rows[][][];
    private byte headers[][];
    private int weights[];
    private int anchors[];
    private int rowStyles[];
    private boolean marked[];
    private int natural[];
    private int columnX[];
    private int columnW[];

    public PitchPanel(MatchScreen2 screen)
    {
        super(screen, -1);
    }

    public PitchPanel(MatchScreen2 screen, int x, int y, int w, int h)
    {
        super(screen, -1);
        setBounds(x, y, w, h);
    }

    public static void init(int rowHeight, int headerHeight, int palette[], int shadowPalette[])
    {
        PitchPanel.rowHeight = rowHeight;
        PitchPanel.headerHeight = headerHeight;
        PitchPanel.palette = palette;
        PitchPanel.shadowPalette = shadowPalette;
    }

    public static void fill(int a[], int value, int from, int to)
    {
        // The range is clamped to the array: a negative from starts at 0, and a to past the end
        // stops at the length.
        for(int i = Math.max(from, 0); i < to && i < a.length; i++)
            a[i] = value;
    }

    public static int[] uniform(int value, int count)
    {
        int a[] = new int[count];
        fill(a, value, 0, count);
        return a;
    }

    public void setBounds(int x, int y, int w, int h)
    {
        area.set(x, y, x + w, y + h);
        // There is always at least one row. A height of 120 with a 20 px header and 16 px rows
        // gives 6.
        rowCount = Math.max(1, (h - headerHeight) / rowHeight);
        layoutColumns();
    }

    // weights are relative column widths (none: each column as wide as its widest text);
    // anchors are Graphics anchors per column; rowStyles are even codes, palette index style >> 1.
    public void setTable(byte rows[][][], byte headers[][], int weights[], int anchors[], Object unused, int rowStyles[])
    {
        this.rows = rows;
        this.headers = headers;
        this.weights = weights;
        this.rowStyles = rowStyles;
        // The column count is the largest of the header count and every row's length.
        int n = headers.length;
        for(int r = 0; r < rows.length; r++)
            n = Math.max(n, rows[r].length);
        natural = new int[n];
        for(int c = 0; c < n; c++)
        {
            int w = c < headers.length && headers[c] != null ? smallFont.measureText(headers[c]) : 0;
            for(int r = 0; r < rows.length; r++)
                if(c < rows[r].length && rows[r][c] != null)
                    w = Math.max(w, smallFont.measureText(rows[r][c]));
            // Natural width is the widest text plus 10 px, which matches the 5 px inset paintRow
            // uses on either side.
            natural[c] = w + 10;
        }
        int sum = 0, total = 0, widest = 0;
        for(int c = 0; c < n; c++)
        {
            if(weights.length == n)
            {
                sum += weights[c];
                // total becomes the width per 10 weight units that lets every column fit, rounded
                // up. Naturals of 45 and 50 with weights 3 and 7 give 150 and 72, so total is 150
                // and contentWidth is 150 * 10 / 10 + 6 = 156.
                total = Math.max(total, (natural[c] * 10 + weights[c] - 1) / weights[c]);
            }
            else
                total += natural[c];
            if(natural[c] > natural[widest])
                widest = c;
        }
        // The 6 px added here is the margin layoutColumns takes off the available width.
        contentWidth = weights.length == n ? total * sum / 10 + 6 : total + 6;
        if(anchors.length != n)
        {
            // When the anchors don't give one per column, columns are centred, except the widest
            // column and any wider than 60 px, which align left.
            anchors = uniform(Graphics.HCENTER | Graphics.TOP, n);
            for(int c = 0; c < n; c++)
                if(c == widest || natural[c] > 60)
                    anchors[c] = Graphics.LEFT | Graphics.TOP;
        }
        this.anchors = anchors;
        // A new table clears the marks, the focus and the scroll position.
        marked = new boolean[rows.length];
        selectedRow = -1;
        topRow = 0;
        layoutColumns();
    }

    private void layoutColumns()
    {
        dirty = true;
        // The dirty flag is set even before any table exists, so a bounds change always repaints.
        if(natural == null)
            return;
        int n = natural.length, avail = area.width - 6, sum = 0;
        for(int c = 0; c < n; c++)
            sum += weights.length == n ? weights[c] : natural[c];
        columnX = new int[n];
        columnW = new int[n];
        for(int c = 0, x = 0; c < n; x += columnW[c++])
        {
            columnX[c] = x;
            // Each column gets its share of the width by integer division, so a few pixels may
            // stay unused. An available width of 194 with weights 1 and 2 gives 64 and 129.
            columnW[c] = sum <= 0 ? 0 : avail * (weights.length == n ? weights[c] : natural[c]) / sum;
        }
    }

    public void select(int row)
    {
        selectedRow = row;
        // Scrolls just far enough to bring the row into view, at the top edge or the bottom edge.
        if(row < topRow)
            topRow = row;
        else if(row >= topRow + rowCount)
            topRow = row - rowCount + 1;
        dirty = true;
    }

    public void scrollTo(int row)
    {
        // Centres the row, then clamps so the last page is full and the top never goes below 0.
        // With 6 visible rows of 20, row 10 puts row 7 at the top; a table shorter than the panel
        // stays at 0.
        topRow = Math.max(0, Math.min(row - (rowCount >> 1), rows.length - rowCount));
        dirty = true;
    }

    public void highlight(int row)
    {
        mark(row, true);
    }

    public void unhighlight(int row)
    {
        mark(row, false);
    }

    private void mark(int row, boolean on)
    {
        // Indices out of range are ignored, but the panel is still redrawn.
        if(row >= 0 && row < marked.length)
            marked[row] = on;
        dirty = true;
    }

    public void swapRows(int a, int b)
    {
        // Only the contents move; the marks stay with the row index.
        byte row[][] = rows[a];
        rows[a] = rows[b];
        rows[b] = row;
        dirty = true;
    }

    // Up and down move the focus (the screen hears of it) or, with no focus, scroll;
    // fire returns the focused row.
    public int update()
    {
        if(!active || rows == null)
            return -1;
        if(Game.prev || Game.next)
        {
            // The key flag is consumed even when the move would leave the table, in which case it
            // does nothing.
            int step = Game.prev ? -1 : 1;
            Game.prev = Game.next = false;
            if(selectedRow < 0)
            {
                topRow = Math.max(0, Math.min(topRow + step, rows.length - rowCount));
                dirty = true;
            }
            else if(selectedRow + step >= 0 && selectedRow + step < rows.length)
            {
                select(selectedRow + step);
                screen.onComponentEvent(this, selectedRow);
            }
        }
        else if(Game.confirm)
        {
            Game.confirm = false;
            // With no focused row, fire returns -1.
            return selectedRow;
        }
        return -1;
    }

    // Each row is a bar of palette[style >> 1] over a line of shadowPalette[style >> 1]; the
    // header uses entry 1, the focused row entry 2 and a marked row entry 0.
    public void draw()
    {
        if(rows == null || columnW == null)
            return;
        paintRow(headers, area.y, 1);
        int y = area.y + headerHeight;
        // Marked beats focused, which beats the row's own style. Rows past the data, and rows with
        // no style, use palette entry 3.
        for(int r = topRow; r < topRow + rowCount; r++, y += rowHeight)
            paintRow(r < rows.length ? rows[r] : null, y, r >= rows.length ? 3 : marked[r] ? 0 : r == selectedRow ? 2 : rowStyles != null && r < rowStyles.length ? rowStyles[r] >> 1 : 3);
        graphics.setColor(palette[3]);
        // Fills whatever the rows leave below them with the entry 3 colour.
        graphics.fillRect(area.x, y, area.width, area.y + area.height - y);
        if(rows.length > rowCount)
        {
            int track = rowCount * rowHeight;
            graphics.setColor(shadowPalette[2]);
            // The thumb spans the visible fraction of the rows within the track, offset in
            // proportion to topRow.
            graphics.fillRect(area.x + area.width - 4, area.y + headerHeight + track * topRow / rows.length, 4, track * rowCount / rows.length);
        }
    }

    private void paintRow(byte cells[][], int y, int style)
    {
        graphics.setColor(palette[style]);
        graphics.fillRect(area.x, y, area.width, rowHeight - 1);
        graphics.setColor(shadowPalette[style]);
        graphics.fillRect(area.x, y + rowHeight - 1, area.width, 1);
        for(int i = 0; cells != null && i < columnW.length && i < cells.length; i++)
            if(cells[i] != null)
            {
                // The text anchors at the column centre, 5 px inside its right edge, or 5 px
                // inside its left edge.
                int anchor = anchors[i], x = area.x + columnX[i] + ((anchor & Graphics.HCENTER) != 0 ? columnW[i] >> 1 : (anchor & Graphics.RIGHT) != 0 ? columnW[i] - 5 : 5);
                // Clipping to the cell cuts long text at the column border. The clip call after
                // the loop restores the panel's clip.
                graphics.setClip(area.x + columnX[i], y, columnW[i], rowHeight);
                // Only the horizontal anchor bits are kept and always combined with TOP, so text
                // sits at the top of the row.
                smallFont.drawText(cells[i], x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP, false, graphics, 1);
            }
        area.clip(graphics);
    }
}
