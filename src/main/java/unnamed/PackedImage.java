package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ImageWrapper;
import com.ea.sdk.ResourceStream;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frame atlas. Frames are grouped into named sheets, each a sheetColumns x sheetRows grid of cells
 * stored one after another. Each frame has a full size (cellWidth x cellHeight) and a trimmed
 * region in the atlas that lies leftMargin and topMargin inside it.
 */
public final class PackedImage implements TuningConstants {

    public PackedImage(ImageWrapper sprite, int resId) {

        atlas = sprite;
        loadFrames(resId);
    }

    public PackedImage(int chunkID, int resId) {
        
        atlas = ResourceStream.loadImage(chunkID);
        loadFrames(resId);
    }
    
    /**
     * Stream order: coordinate pool, sheets (name, width, height), then frames. On an exception a
     * message is printed and the arrays stay partly filled.
     */
    private void loadFrames(int resId) {

        status = 0;

        try {

            // read the binary into a data stream and parse the info
            ResourceStream res = new ResourceStream(resId);
            DataInputStream dataStream = new DataInputStream(res);

            // pool of unique frame sizes
            short[] uniqueWidth, uniqueHeight;

            // read in the vector of unique elements
            int sizeCount = GameApp.readVarInt(dataStream);

            uniqueWidth = new short[sizeCount];
            uniqueHeight = new short[sizeCount];

            for (int i = 0; i < sizeCount; i++) {

                uniqueWidth[i] = (short) GameApp.readVarInt(dataStream);
                uniqueHeight[i] = (short) GameApp.readVarInt(dataStream);
            }

            // initialize declared arrays
            int count = GameApp.readVarInt(dataStream);

            nameIndex = new Hashtable(count);
            sheetColumns = new short[count];
            sheetRows = new short[count];
            firstCell = new short[count];

            // read in the names
            int offset = 0;

            for (int i = 0; i < count; i++) {

                String name = dataStream.readUTF();

                if (name.length() != 0) {
                    // Sheets with an empty name are reachable only by index.
                    nameIndex.put(name, new Integer(i));
                }

                sheetColumns[i] = (short) GameApp.readVarInt(dataStream);
                sheetRows[i] = (short) GameApp.readVarInt(dataStream);

                // firstCell holds the first cell index of each sheet, cut to short. Example:
                // sheets of 3x2 and 4x1 start at 0 and 6.
                if (i > 0) {

                    offset += sheetColumns[i - 1] * sheetRows[i - 1];
                    firstCell[i] = (short) offset;
                }
            }

            frameCount = GameApp.readVarInt(dataStream);

            cellWidth = new short[frameCount];
            cellHeight = new short[frameCount];

            atlasX = new short[frameCount];
            atlasY = new short[frameCount];

            trimmedWidth = new short[frameCount];
            trimmedHeight = new short[frameCount];

            topMargin = new short[frameCount];
            leftMargin = new short[frameCount];

            rotation = new short[frameCount];

            // read in the counts/indexes for each one, and assign to the coordinates collection
            for (int i = 0; i < frameCount; i++) {

                int type = GameApp.readVarInt(dataStream);
                // Bit 7 of type set means the frame copies an earlier frame, with rotation in the
                // low 3 bits (0..7). The copied index must point to a frame already read. New
                // frames keep rotation 0.
                if ((type >> 7 & 1) == 0) {

                    int uniqueIndex = GameApp.readVarInt(dataStream);

                    cellWidth[i] = uniqueWidth[uniqueIndex];
                    cellHeight[i] = uniqueHeight[uniqueIndex];

                    atlasX[i] = (short) GameApp.readVarInt(dataStream);
                    atlasY[i] = (short) GameApp.readVarInt(dataStream);

                    trimmedWidth[i] = (short) GameApp.readVarInt(dataStream);
                    trimmedHeight[i] = (short) GameApp.readVarInt(dataStream);
                } 
                else {

                    int uniqueIndex = GameApp.readVarInt(dataStream);

                    rotation[i] = (short) (type & 7);

                    cellWidth[i] = cellWidth[uniqueIndex];
                    cellHeight[i] = cellHeight[uniqueIndex];

                    atlasX[i] = atlasX[uniqueIndex];
                    atlasY[i] = atlasY[uniqueIndex];

                    trimmedWidth[i] = trimmedWidth[uniqueIndex];
                    trimmedHeight[i] = trimmedHeight[uniqueIndex];
                }

                // Offsets are read for every frame, copies included.
                topMargin[i] = (short) GameApp.readVarInt(dataStream);
                leftMargin[i] = (short) GameApp.readVarInt(dataStream);
            }

            dataStream.close();

        } 
        catch (Exception exception) {

            System.out.println("Failed creating PackedImage");
            exception.printStackTrace();
        }
    }   
    
    public void draw(GraphicsWrapper gw, int x, int y, int col, int anchor) { 
        drawTransformed(gw, x, y, 0, 0, col, anchor, -1); 
    }

    public void drawAt(GraphicsWrapper gw, int x, int y, int row, int align, int mode) {

        drawTransformed(gw, x, y, 0, row, 0, Graphics.HCENTER, -1);
    }

    public void drawTransformed(GraphicsWrapper gw, int x, int y, int sheet, int row, int col, int anchor, int baseTransform) {

        // Cell = sheet start + row * sheet width + col. Example: start 6, width 4, row 1, col 2
        // gives cell 12.
        int cellIndex = firstCell[sheet] + (row * sheetColumns[sheet] + col);

        short width = cellWidth[cellIndex];
        short height = cellHeight[cellIndex];

        short regionWidth = trimmedWidth[cellIndex];
        short regionHeight = trimmedHeight[cellIndex];

        short left = leftMargin[cellIndex];
        short top = topMargin[cellIndex];

        // baseTransform -1 means no extra transform. The final transform is looked up from
        // baseTransform and the frame's stored rotation.
        int transform = baseTransform != -1 ? baseTransform : 0;
        transform = ScaleTables.transformCombinations[transform][rotation[cellIndex]];

        int absX = 0;
        int absY = 0;

        // the right and bottom margins, the offsets of a mirrored or turned region
        int right = width - (regionWidth + leftMargin[cellIndex]);
        int bottom = height - (regionHeight + topMargin[cellIndex]);

        // swap width and height for rotated transforms
        switch (transform) {

        case Sprite.TRANS_MIRROR_ROT270:
        case Sprite.TRANS_ROT90:
        case Sprite.TRANS_ROT270:
        case Sprite.TRANS_MIRROR_ROT90:

            short tmp = width;
            width = height;
            height = tmp;
            break;
        }

        // normalize anchor
        if ((anchor & Graphics.HCENTER) != 0) {

            x -= width >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {

            x -= width - 1;
        }

        if ((anchor & Graphics.VCENTER) != 0) {

            y -= height >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {

            y -= height - 1;
        }

        // adjust coords for rotated frames
        switch (transform) {
        case Sprite.TRANS_NONE:

            absX = left;
            absY = top;

            break;

        case Sprite.TRANS_MIRROR_ROT180:

            absX = left;
            absY = bottom;

            break;

        case Sprite.TRANS_MIRROR:

            absX = right;
            absY = top;
            break;

        case Sprite.TRANS_ROT180:

            absX = right;
            absY = bottom;
            break;

        case Sprite.TRANS_MIRROR_ROT270:

            absX = top;
            absY = left;
            break;

        case Sprite.TRANS_ROT90:

            absX = bottom;
            absY = left;
            break;

        case Sprite.TRANS_ROT270:

            absX = top;
            absY = right;
            break;

        case Sprite.TRANS_MIRROR_ROT90:

            absX = bottom;
            absY = right;
            break;
        }

        // draw the sprite region from the atlas image
        gw.drawRegion(atlas, atlasX[cellIndex], atlasY[cellIndex],
                regionWidth, regionHeight, transform, x + absX, y + absY, Graphics.TOP | Graphics.LEFT);
    }
        
    public Hashtable nameIndex;
    public ImageWrapper atlas;
    public short[] cellWidth, cellHeight;
    public short[] sheetColumns, sheetRows;
    
    private int frameCount;
    private int status;
    
    private short[] atlasX, atlasY;
    private short[] trimmedWidth, trimmedHeight;
    private short[] topMargin;
    private short[] rotation;
    private short[] leftMargin;
    short[] firstCell;
}
