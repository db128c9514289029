/*
 * Reads a sprite sheet from a resource stream, converts its region tables to unsigned ints, and
 * prebuilds the part images as rows of a 2-D Image array. Layout type 3 builds one row per stored
 * frame table. Layout type 6 builds a plain row 0 plus one extra row per transform table entry,
 * recoloured through Transform. No images are built for other layouts, or for type 3 with a zero
 * count. Once built, the decoding inputs are dropped and drawPart draws image regions using the
 * region, anchor and flag tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet extends Resource
{

    int width;
    int height;
    private byte colorDepth;
    private byte layoutType;
    private byte partFrames[][][];
    private int frameCount;
    private int frameTransforms[][];
    private int partCount;
    private int strideOffsets[];
    private byte pixelData[];
    private Image frameImages[][];
    private byte imageIndex[];
    private int regionWidth[];
    private int regionHeight[];
    private int anchorY[];
    private int anchorX[];
    private int regionLeft[];
    private int regionTop[];
    private short sourceX[];
    private short sourceY[];

    public static void loadSpriteSheet(int idx, String name) throws IOException
    {
        // loadDataFiles stores its sheet in slot 4.
        DataInputStream is = new DataInputStream(Screen.openResource(name));
        resources[idx] = new SpriteSheet(is);
        is.close();
    }

    private SpriteSheet(DataInputStream is) throws IOException
    {
        super(is);
        int i, j;
        // Both sizes are unsigned, 0 to 255; drawPart uses them to mirror anchors.
        width = is.readUnsignedByte();
        height = is.readUnsignedByte();
        colorDepth = is.readByte();
        layoutType = is.readByte();
        // Type 3 reads a count followed by that many 2-D byte tables. The other layouts read one
        // transform table, and frameCount stays 0 if it is null.
        if(layoutType == 3)
        {
            i = is.readUnsignedShort();
            if(i > 0)
            {
                partFrames = new byte[i][][];
                for(int l = 0; l < i; l++)
                            {
                    partFrames[l] = (byte[][])readArray(2, 0, is);
                            }
            }
        }
        else
        {
            frameTransforms = (int[][])readArray(2, 2, is);
                    if(frameTransforms != null)
                    {
                        frameCount = frameTransforms.length;
                    }
        }
        sourceX = (short[])readArray(0, 1, is);
                sourceY = (short[])readArray(0, 1, is);
                strideOffsets = (int[])readArray(0, 2, is);
                pixelData = (byte[])readArray(0, 0, 2, is);
                // strideOffsets needs partCount + 1 entries, because part j's data runs from
                // offset j for a length of offset j+1 minus offset j. Example: offsets {0,40,100}
                // give part 1 the range 40 to 99.
                partCount = sourceX.length;
                        imageIndex = (byte[])readArray(0, 0, is);
        byte regionW[] = (byte[])readArray(0, 0, is);
        byte regionH[] = (byte[])readArray(0, 0, is);
        byte anchorXs[] = (byte[])readArray(0, 0, is);
        byte anchorYs[] = (byte[])readArray(0, 0, is);
        short regionL[] = (short[])readArray(0, 1, is);
        short regionT[] = (short[])readArray(0, 1, is);
        int totalRegions = regionW.length;
        regionWidth = new int[totalRegions];
        regionHeight = new int[totalRegions];
        anchorX = new int[totalRegions];
        anchorY = new int[totalRegions];
        regionLeft = new int[totalRegions];
        regionTop = new int[totalRegions];

        // The masks read stored bytes and shorts as unsigned. Example: byte -56 becomes 200, and
        // short -1 becomes 65535.
        for(i = 0; i < totalRegions; i++)
        {
            regionWidth[i] = regionW[i] & 0xff;
            regionHeight[i] = regionH[i] & 0xff;
            anchorX[i] = anchorXs[i] & 0xff;
            anchorY[i] = anchorYs[i] & 0xff;
            regionLeft[i] = regionL[i] & 0xffff;
            regionTop[i] = regionT[i] & 0xffff;
        }
        if(partFrames != null || layoutType == 6)
        {
            if(layoutType == 3)
            {
                int setCount = partFrames.length;
                frameImages = new Image[setCount][partCount];
                for(i = 0; i < setCount; i++)
                {
                    for(j = 0; j < partCount; j++)
                    {
                        frameImages[i][j] = buildImage(sourceX[j], sourceY[j], colorDepth, layoutType, partFrames[i][0], partFrames[i][1], pixelData, strideOffsets[j], strideOffsets[j + 1] - strideOffsets[j]);
                    }
                }

            }
            else
            {
                // Row 0 holds the plain parts, and row i+1 holds the parts for transform row i.
                frameImages = new Image[frameCount + 1][partCount];
                for(i = 0; i < partCount; i++)
                {
                    frameImages[0][i] = buildImage(sourceX[i], sourceY[i], colorDepth, layoutType, null, null, pixelData, strideOffsets[i], strideOffsets[i + 1] - strideOffsets[i]);
                }

                // Each transform row yields a recoloured copy of every part
                for(i = 0; i < frameCount; i++)
                {
                    int t[] = frameTransforms[i];
                    for(j = 0; j < partCount; j++)
                    {
                        // The source part is decoded again for every transform row, not taken from
                        // row 0.
                        Image srcImage = buildImage(sourceX[j], sourceY[j], colorDepth, layoutType, null, null, pixelData, strideOffsets[j], strideOffsets[j + 1] - strideOffsets[j]);
                        frameImages[i + 1][j] = (new Transform(t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8])).apply(srcImage);
                    }
                }
            }

            // Only the region, anchor, imageIndex and image tables are kept for drawing.
            partFrames = null;
            strideOffsets = null;
            pixelData = null;
            sourceX = null;
            sourceY = null;
            frameTransforms = null;
        }
    }

    /**
     * Flag bit 1 measures the anchor from the right edge and bit 2 from the bottom. Example: width
     * 64, region width 20 and anchorX 4 put the part 40 px right of x. flags also selects the
     * drawRegion transform.
     */
    public final void drawPart(float x, float y, int partIndex, int transform, Graphics graphics)
    {
        int drawX = (int)x;
        int drawY = (int)y;
        short ip = partIndices[partIndex];
        byte flags = partFlags[partIndex];
        int w = regionWidth[ip];
        int h = regionHeight[ip];
        if((flags & 1) == 0) drawX += anchorX[ip];
        else drawX += (width - w) - anchorX[ip];
        if((flags & 2) == 0) drawY += anchorY[ip];
        else drawY += (height - h) - anchorY[ip];
        // transform picks the image row; row 0 holds the untransformed parts.
        graphics.drawRegion(frameImages[transform][imageIndex[ip]], regionLeft[ip], regionTop[ip], w, h, transforms[flags], drawX, drawY, 20);
    }

    public final Image createFrameImage(int part)
    {
        // Always built from row 0, and part is used directly as the region index without going
        // through partIndices.
        return buildImage(frameImages[0][imageIndex[part]], regionLeft[part], regionTop[part], regionWidth[part], regionHeight[part]);
    }
}
