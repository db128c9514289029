/*
 * Static base shared by the screens and sprites: canvas, Graphics, screen size, fonts, the text
 * table and an image cache. It reads jar resources and single-record stores and loads texts.txt
 * into byte strings. Those strings are single-byte text that the formatting and wrapping helpers
 * work on. It also provides random numbers and angle math. loadTexts must run before getText
 * returns real strings, and loadFonts before fontImage.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Screen
{

    static Game canvas;
    static Graphics graphics;
    static int screenWidth = 480;
    static int screenHeight = 360;
    static TextRenderer2 smallFont;
    static TextRenderer2 mediumFont;
    static TextRenderer2 largeFont;
    static TextRenderer2 extraFont;
    static int spriteWidth;
    static int spriteHeight;
    static int largeSpriteWidth;
    static int largeSpriteHeight;
    static int stateStamp;
    static byte texts[][] = new byte[0][];
    private static Image images[] = new Image[40];
    private static Image imageSets[][] = new Image[4][];
    private static final Random random = new Random();
    private static final int barColors[] = {
        0xffffff, 0xc0c8d0, 0x808890, 0xffd040, 0xffffff, 0xffd040
    };

    public static InputStream openResource(String name)
    {
        // The leading slash makes the name resolve from the root of the jar.
        return Screen.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    public static byte[] readResource(String name) throws IOException
    {
        InputStream in = openResource(name);
        if(in == null)
            throw new IOException(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        // Copies in 1 KB chunks until read reports no more bytes.
        for(int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    static String recordName(String name)
    {
        // Example: "" becomes "fb.season" and "cup" becomes "fb.cup". Longer names are cut to 32
        // characters, the MIDP limit for record store names.
        name = "fb." + (name.length() == 0 ? "season" : name);
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    public static DataInputStream openRecord(String name)
    {
        try
        {
            // The store is opened without being created, so a missing store throws and ends in
            // null. Only record 1 is read, and its bytes are copied before the store closes.
            RecordStore store = RecordStore.openRecordStore(recordName(name), false);
            try
            {
                if(store.getNumRecords() > 0)
                    return new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch(Exception x) { }
        return null;
    }

    public static boolean saveRecord(String name, byte data[])
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(recordName(name), true);
            try
            {
                // Each store keeps one record: record 1 is replaced if it exists, otherwise it is
                // added.
                if(store.getNumRecords() > 0)
                    store.setRecord(1, data, 0, data.length);
                else
                    store.addRecord(data, 0, data.length);
            }
            finally
            {
                store.closeRecordStore();
            }
            return true;
        }
        catch(Exception x)
        {
            return false;
        }
    }

    public static void loadTexts(String prefix) throws IOException
    {
        String all = new String(readResource(prefix + "texts.txt"), "UTF-8");
        Vector lines = new Vector();
        // The loop runs until start passes the string length, so a last line with no newline is
        // still kept.
        for(int start = 0, end; start <= all.length(); start = end + 1)
        {
            end = all.indexOf('\n', start);
            if(end < 0)
                end = all.length();
            String line = all.substring(start, end);
            if(line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            // Drops only the empty piece after a final newline. Example: "a\n\n" gives "a" and "".
            if(end < all.length() || line.length() > 0)
                lines.addElement(toBytes(line));
        }
        texts = new byte[lines.size()][];
        lines.copyInto(texts);
    }

    public static byte[] getText(int id)
    {
        // An unknown id yields a placeholder such as "#12" rather than failing.
        return id >= 0 && id < texts.length ? texts[id] : toBytes("#" + id);
    }

    public static byte[] toBytes(String s)
    {
        byte b[] = new byte[s.length()];
        for(int i = 0; i < b.length; i++)
        {
            char c = s.charAt(i);
            // Characters up to 255 keep their Latin-1 code; any other character becomes '?'.
            b[i] = (byte)(c < 256 ? c : '?');
        }
        return b;
    }

    public static String toText(byte b[])
    {
        StringBuffer s = new StringBuffer(b.length);
        // & 0xff reads each byte as unsigned, reversing toBytes.
        for(int i = 0; i < b.length; i++)
            s.append((char)(b[i] & 0xff));
        return s.toString();
    }

    public static byte[] concat(byte a[], byte b[])
    {
        byte r[] = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] insertArg(byte text[], byte arg[])
    {
        // Only the first '%' is replaced; for example "Round %" with "7" gives "Round 7". Text
        // without '%' is returned as the same array.
        for(int i = 0; i < text.length; i++)
            if(text[i] == '%')
            {
                byte r[] = new byte[text.length - 1 + arg.length];
                System.arraycopy(text, 0, r, 0, i);
                System.arraycopy(arg, 0, r, i, arg.length);
                System.arraycopy(text, i + 1, r, i + arg.length, text.length - i - 1);
                return r;
            }
        return text;
    }

    public static byte[] formatText(int id, byte arg[])
    {
        return insertArg(getText(id), arg);
    }

    public static byte[][] wrapLines(byte text[], TextRenderer2 font, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        // Greedy wrap. Each line takes words while the slice from start to the end of the next
        // word fits width. The first word of a line is always taken, so an over-wide word gets a
        // line of its own. Example: "ab cd ef" with room for "ab cd" gives "ab cd" and "ef".
        while(start < text.length)
        {
            int end = start;
            int fit = -1;
            while(end < text.length)
            {
                int next = end;
                while(next < text.length && text[next] != ' ')
                    next++;
                if(fit >= 0 && font.measureText(slice(text, start, next)) > width)
                    break;
                fit = end = next;
                if(end < text.length)
                    end++;
            }
            if(fit < 0)
                fit = end;
            lines.addElement(slice(text, start, fit));
            start = fit;
            // Skips the spaces where the break fell, so the next line does not begin with a blank.
            while(start < text.length && text[start] == ' ')
                start++;
        }
        byte r[][] = new byte[lines.size()][];
        lines.copyInto(r);
        return r;
    }

    private static byte[] slice(byte text[], int from, int to)
    {
        byte r[] = new byte[to - from];
        System.arraycopy(text, from, r, 0, r.length);
        return r;
    }

    public static byte[][] wrapText(int textId, TextRenderer2 font, int width)
    {
        return wrapLines(getText(textId), font, width);
    }

    public static Image getImage(int id)
    {
        // Loads "/g<id>.png" on first use, with id 0..39. A missing file is logged and replaced by
        // a cached 1×1 image, so it is not retried.
        if(images[id] == null)
        {
            try
            {
                images[id] = Image.createImage("/g" + id + ".png");
            }
            catch(IOException x)
            {
                System.err.println("missing image g" + id + ".png");
                images[id] = Image.createImage(1, 1);
            }
        }
        return images[id];
    }

    public static Image loadImage(String name) throws IOException
    {
        return Image.createImage(name.startsWith("/") ? name : "/" + name);
    }

    public static void releaseImage(int id)
    {
        images[id] = null;
    }

    public static void releaseImages(int from, int to)
    {
        // Both ends of the range are inclusive.
        for(int i = from; i <= to; i++)
            images[i] = null;
    }

    public static void loadImagesFor(int from, int to)
    {
        for(int i = from; i <= to; i++)
            getImage(i);
    }

    public static void loadFonts(DataInputStream in) throws IOException
    {
        // Stream layout: a set count byte; then, for each set, its slot byte (0..3), an image
        // count byte, and each image as an int length followed by PNG bytes.
        for(int sets = in.readUnsignedByte(); sets > 0; sets--)
        {
            Image set[] = imageSets[in.readUnsignedByte()] = new Image[in.readUnsignedByte()];
            for(int i = 0; i < set.length; i++)
            {
                byte png[] = new byte[in.readInt()];
                in.readFully(png);
                set[i] = Image.createImage(png, 0, png.length);
            }
        }
    }

    public static Image fontImage(int set, int index)
    {
        return imageSets[set][index];
    }

    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawBar(Object target, int x, int y, int w, int style)
    {
        // style wraps around the six colours, so style 7 uses the same colour as style 1.
        int color = barColors[style % barColors.length];
        // target is either an lcdui Graphics or a Canvas. The bar is 2 pixels tall and drawn over
        // a black copy offset one pixel right and down; the Canvas path adds an opaque alpha byte.
        if(target instanceof Graphics)
        {
            Graphics g = (Graphics)target;
            g.setColor(0);
            g.fillRect(x + 1, y + 1, w, 2);
            g.setColor(color);
            g.fillRect(x, y, w, 2);
        }
        else
        {
            Canvas c = (Canvas)target;
            c.fillRect(x + 1, y + 1, w, 2, 0xff000000);
            c.fillRect(x, y, w, 2, 0xff000000 | color);
        }
    }

    public static void drawSeparator(Graphics g)
    {
        resetClip(g);
        // The bar is inset 40 pixels from each side and 40 from the bottom: at 480×360 it starts
        // at (40, 320) and is 400 wide.
        drawBar(g, 40, screenHeight - 40, screenWidth - 80, 1);
    }

    public static int randomInt(int n)
    {
        // >>> 1 clears the sign bit, so the result is in 0..n-1; n must be positive.
        return (random.nextInt() >>> 1) % n;
    }

    public static boolean chance(int num, int den)
    {
        // Example: chance(1, 4) is true only when randomInt(4) gives 0, about one time in four.
        return randomInt(den) < num;
    }

    public static void swap(int a[], int i, int j)
    {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    // Direction of (dx, dz) in degrees 0..360, 0 = +x, 90 = +z (an atan2 that CLDC lacks).
    public static float angleTo(float dx, float dz)
    {
        float ax = Math.abs(dx);
        float az = Math.abs(dz);
        if(ax + az < 1e-6F)
            return 0F;
        // The polynomial approximates atan of the smaller/larger ratio (0..1). It is then mirrored
        // into the right octant and half. Examples: (0, 1) gives 90, (-1, 0) gives 180, (0, -1)
        // gives -90 and so 270.
        float t = Math.min(ax, az) / Math.max(ax, az);
        float s = t * t;
        float a = ((-0.0464965F * s + 0.1593142F) * s - 0.3276228F) * s * t + t;
        if(az > ax)
            a = 1.5707963F - a;
        if(dx < 0F)
            a = 3.1415927F - a;
        float d = (float)Math.toDegrees(dz < 0F ? -a : a);
        return d < 0F ? d + 360F : d;
    }

    public static float angleDiff(float a, float b)
    {
        // Result is the smaller separation, 0..180; for example 350 and 10 give 340, which becomes
        // 20.
        float d = Math.abs(a - b) % 360F;
        return d > 180F ? 360F - d : d;
    }

    public static int indexOf(int a[], int value)
    {
        for(int i = 0; i < a.length; i++)
            if(a[i] == value)
                return i;
        // -1 means the value does not occur.
        return -1;
    }
}
