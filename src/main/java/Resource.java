/*
 * Supplies the loaders used for packed data and images. readArray reads length-prefixed byte,
 * short or int arrays, optionally one level of nested rows. The first buildImage assembles a
 * complete PNG file in memory from a header, an optional palette and transparency table, and
 * ready-made image data, then decodes it. writeChunk frames and checksums each PNG chunk. The
 * second buildImage copies a region of an image into a new image that keeps alpha.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Resource extends Screen
{

    static Resource resources[] = new Resource[10];
    static final int transforms[] = {
        0, 2, 1, 3
    };
    short partIndices[];
    byte partFlags[];
    private static int crcTable[];

    protected Resource()
    {
    }

    protected Resource(DataInputStream is) throws IOException
    {
        // The stream must hold the part indices as a short array first, then the flags as a byte
        // array.
        partIndices = (short[])readArray(0, 1, is);
        partFlags = (byte[])readArray(0, 0, is);
    }

    static Object readArray(int dims, int type, DataInputStream in) throws IOException
    {
        return readArray(dims, type, 1, in);
    }

    // lengthKind 1, 2: the length prefix is a short or an int; a negative length is null.
    static Object readArray(int dims, int type, int lengthKind, DataInputStream in) throws IOException
    {
        int n = lengthKind == 1 ? in.readShort() : in.readInt();
        if(n < 0)
            return null;
        // With dims > 0, each of the n rows is read as a flat array with its own length prefix, so
        // only one level of nesting is read.
        if(dims > 0)
        {
            Object rows[] = type == 0 ? new byte[n][] : type == 1 ? new short[n][] : new int[n][];
            for(int i = 0; i < n; i++)
                rows[i] = readArray(0, type, lengthKind, in);
            return rows;
        }
        // Type 0 gives bytes, type 1 gives big-endian shorts, and any other type gives ints.
        if(type == 0)
        {
            byte a[] = new byte[n];
            in.readFully(a);
            return a;
        }
        if(type == 1)
        {
            short a[] = new short[n];
            for(int i = 0; i < n; i++)
                a[i] = in.readShort();
            return a;
        }
        int a[] = new int[n];
        for(int i = 0; i < n; i++)
            a[i] = in.readInt();
        return a;
    }

    static Image buildImage(int width, int height, int bitDepth, int colourType, byte plte[], byte trns[], byte data[], int offset, int length)
    {
        try
        {
            // The extra 128 bytes leave room for the signature and the chunk framing around the
            // image data.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(length + 128);
            DataOutputStream out = new DataOutputStream(bytes);
            // These two ints form the fixed 8-byte PNG signature.
            out.writeInt(0x89504e47);
            out.writeInt(0x0d0a1a0a);
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream(13);
            DataOutputStream h = new DataOutputStream(ihdr);
            // IHDR is 13 bytes: width, height, bit depth and colour type, then compression, filter
            // and interlace methods, all 0.
            h.writeInt(width);
            h.writeInt(height);
            h.writeByte(bitDepth);
            h.writeByte(colourType);
            h.writeByte(0);
            h.writeByte(0);
            h.writeByte(0);
            writeChunk(out, 0x49484452, ihdr.toByteArray(), 0, 13);
            if(plte != null)
                writeChunk(out, 0x504c5445, plte, 0, plte.length);
            if(trns != null)
                writeChunk(out, 0x74524e53, trns, 0, trns.length);
            // data[offset, offset + length) must already be compressed PNG image data. The closing
            // IEND chunk has length 0, so none of data is written for it.
            writeChunk(out, 0x49444154, data, offset, length);
            writeChunk(out, 0x49454e44, data, 0, 0);
            byte png[] = bytes.toByteArray();
            return Image.createImage(png, 0, png.length);
        }
        catch(IOException x)
        {
            // An IOException while writing the bytes yields null.
            return null;
        }
    }

    private static void writeChunk(DataOutputStream out, int type, byte data[], int offset, int length) throws IOException
    {
        if(crcTable == null)
        {
            // The table is built on the first chunk and then reused; it is the reflected CRC-32
            // table for polynomial 0xEDB88320.
            crcTable = new int[256];
            for(int n = 0; n < 256; n++)
            {
                int c = n;
                for(int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
                crcTable[n] = c;
            }
        }
        out.writeInt(length);
        out.writeInt(type);
        out.write(data, offset, length);
        // As PNG requires, the CRC covers the four type bytes (high byte first) and the data but
        // not the length. It starts at all ones and is inverted when written.
        int crc = -1;
        for(int i = 24; i >= 0; i -= 8)
            crc = crcTable[(crc ^ type >>> i) & 0xff] ^ crc >>> 8;
        for(int i = offset; i < offset + length; i++)
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        out.writeInt(~crc);
    }

    static Image buildImage(Image src, int x, int y, int w, int h)
    {
        // Needs w * h ints at once; the copy keeps the source's alpha because createRGBImage is
        // told to process it.
        int argb[] = new int[w * h];
        src.getRGB(argb, 0, w, x, y, w, h);
        return Image.createRGBImage(argb, w, h, true);
    }
}
