import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PitchPanel extends Sprite
{

    static int rowHeight;
    static int headerHeight;
    static int palette[];
    static int shadowPalette[];
    static Object cache;
    int contentWidth;
    int rowCount;
    int selectedRow = -1;
    private int width;
    private int height;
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
    private int buffer[];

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
        width = w;
        height = h;
        rowCount = Math.max(1, (h - headerHeight) / rowHeight);
        buffer = null;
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
            natural[c] = w + 10;
        }
        int sum = 0, total = 0, widest = 0;
        for(int c = 0; c < n; c++)
        {
            if(weights.length == n)
            {
                sum += weights[c];
                total = Math.max(total, (natural[c] * 10 + weights[c] - 1) / weights[c]);
            }
            else
                total += natural[c];
            if(natural[c] > natural[widest])
                widest = c;
        }
        contentWidth = weights.length == n ? total * sum / 10 + 6 : total + 6;
        if(anchors.length != n)
        {
            anchors = uniform(Graphics.HCENTER | Graphics.TOP, n);
            anchors[widest] = Graphics.LEFT | Graphics.TOP;
        }
        this.anchors = anchors;
        marked = new boolean[rows.length];
        selectedRow = -1;
        topRow = 0;
        layoutColumns();
    }

    private void layoutColumns()
    {
        cache = new Hashtable();
        dirty = true;
        if(natural == null)
            return;
        int n = natural.length, avail = width - 6, sum = 0;
        for(int c = 0; c < n; c++)
            sum += weights.length == n ? weights[c] : natural[c];
        columnX = new int[n];
        columnW = new int[n];
        for(int c = 0, x = 0; c < n; x += columnW[c++])
        {
            columnX[c] = x;
            columnW[c] = sum <= 0 ? 0 : avail * (weights.length == n ? weights[c] : natural[c]) / sum;
        }
    }

    public void select(int row)
    {
        selectedRow = row;
        if(row < topRow)
            topRow = row;
        else if(row >= topRow + rowCount)
            topRow = row - rowCount + 1;
        dirty = true;
    }

    public void scrollTo(int row)
    {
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
        if(row >= 0 && row < marked.length)
            marked[row] = on;
        dirty = true;
    }

    public void swapRows(int a, int b)
    {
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
            return selectedRow;
        }
        return -1;
    }

    public void draw()
    {
        if(rows == null || columnW == null)
            return;
        if(buffer == null)
            buffer = new int[width * height];
        for(int i = buffer.length - 1; i >= 0; i--)
            buffer[i] = 0;
        paintRow(headers, 0, 1);
        int y = headerHeight;
        fillRow(y, 1, 0x80ffffff);
        for(int r = topRow; r < rows.length && r < topRow + rowCount; r++, y += rowHeight)
        {
            if(r == selectedRow || marked[r])
                fillRow(y + 1, rowHeight - 1, 0x70000000 | palette[marked[r] ? 0 : 2] & 0xffffff);
            if(r == selectedRow)
            {
                fillRow(y + 1, 1, 0xc0ffffff);
                fillRow(y + rowHeight - 1, 1, 0xc0ffffff);
            }
            paintRow(rows[r], y + 1, rowStyles != null && r < rowStyles.length ? rowStyles[r] >> 1 : 3);
        }
        if(rows.length > rowCount)
        {
            int track = height - headerHeight, x = width - 3;
            for(int j = 0; j < track; j++)
            {
                boolean thumb = j >= track * topRow / rows.length && j < track * (topRow + rowCount) / rows.length;
                for(int i = 0; i < 3; i++)
                    buffer[(headerHeight + j) * width + x + i] = thumb ? 0xc0ffffff : 0x40ffffff;
            }
        }
        graphics.drawImage(Image.createRGBImage(buffer, width, height, true), area.x, area.y, Graphics.LEFT | Graphics.TOP);
    }

    private void fillRow(int y, int h, int argb)
    {
        for(int i = Math.max(y, 0) * width, end = Math.min(y + h, height) * width; i < end; i++)
            buffer[i] = argb;
    }

    // The row's text, rendered once into an alpha mask, is tinted from palette[tint] at the top
    // to shadowPalette[tint] at the bottom, over a black shadow one pixel down and right.
    private void paintRow(byte cells[][], int y, int tint)
    {
        Hashtable table = cache instanceof Hashtable ? (Hashtable)cache : (Hashtable)(cache = new Hashtable());
        int mask[] = (int[])table.get(cells);
        if(mask == null)
        {
            ImageBuilder b = ImageBuilder.create(width, rowHeight, 0);
            Canvas c = b.getCanvas();
            for(int i = 0; i < columnW.length && i < cells.length; i++)
                if(cells[i] != null)
                {
                    c.setClip(columnX[i], 0, columnW[i], rowHeight);
                    int a = anchors[i], x = (a & Graphics.HCENTER) != 0 ? columnX[i] + (columnW[i] >> 1) : (a & Graphics.RIGHT) != 0 ? columnX[i] + columnW[i] - 5 : columnX[i] + 5;
                    smallFont.drawText(cells[i], x, 0, a & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP, false, c, 1);
                }
            table.put(cells, mask = b.pixels);
        }
        int top = palette[tint], bottom = shadowPalette[tint];
        for(int j = 0; j < rowHeight && y + j < height; j++)
        {
            int k = rowHeight - 1, color = 0;
            for(int s = 16; s >= 0; s -= 8)
                color |= (((top >> s & 0xff) * (k - j) + (bottom >> s & 0xff) * j) / k) << s;
            for(int i = 0, p = (y + j) * width; i < width; i++, p++)
            {
                int a = mask[j * width + i] >>> 24;
                if(a != 0)
                    buffer[p] = a << 24 | color;
                else if(i > 0 && j > 0 && mask[(j - 1) * width + i - 1] >>> 24 > 128)
                    buffer[p] = 0xff000000;
            }
        }
    }
}
