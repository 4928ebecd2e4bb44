package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ImageWrapper;
import com.ea.sdk.ResourceStream;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Frame atlas. Frames are grouped into named sheets, each a frameWidth x frameHeight grid of cells
 * stored one after another.
 */
public final class PackedImage implements TuningConstants {

    public PackedImage(ImageWrapper sprite, int resId) {

        dataSource = sprite;
        loadFrames(resId);
    }

    public PackedImage(int chunkID, int resId) {
        
        dataSource = ResourceStream.loadImage(chunkID);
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

            // pool of unique coords
            short[] uniqueX, uniqueY;

            // read in the vector of unique elements
            int size = GameApp.readVarInt(dataStream);

            uniqueX = new short[size];
            uniqueY = new short[size];

            for (int i = 0; i < size; i++) {

                uniqueX[i] = (short) GameApp.readVarInt(dataStream);
                uniqueY[i] = (short) GameApp.readVarInt(dataStream);
            }

            // initialize declared arrays
            int count = GameApp.readVarInt(dataStream);

            nameIndex = new Hashtable(count);
            frameWidth = new short[count];
            frameHeight = new short[count];
            pixelOffset = new short[count];

            // read in the names
            int offset = 0;

            for (int i = 0; i < count; i++) {

                String name = dataStream.readUTF();

                if (name.length() != 0) {
                    // Sheets with an empty name are reachable only by index.
                    nameIndex.put(name, new Integer(i));
                }

                frameWidth[i] = (short) GameApp.readVarInt(dataStream);
                frameHeight[i] = (short) GameApp.readVarInt(dataStream);

                // pixelOffset holds the first cell index of each sheet, cut to short. Example:
                // sheets of 3x2 and 4x1 start at 0 and 6.
                if (i > 0) {

                    offset += frameWidth[i - 1] * frameHeight[i - 1];
                    pixelOffset[i] = (short) offset;
                }
            }

            frameCount = GameApp.readVarInt(dataStream);

            srcX = new short[frameCount];
            srcY = new short[frameCount];

            atlasX = new short[frameCount];
            atlasY = new short[frameCount];

            trimX = new short[frameCount];
            trimY = new short[frameCount];

            offsetX = new short[frameCount];
            offsetY = new short[frameCount];

            rotation = new short[frameCount];

            // read in the counts/indexes for each one, and assign to the coordinates collection
            for (int i = 0; i < frameCount; i++) {

                int type = GameApp.readVarInt(dataStream);
                // Bit 7 of type set means the frame copies an earlier frame, with rotation in the
                // low 3 bits (0..7). The copied index must point to a frame already read. New
                // frames keep rotation 0.
                int tmp = type >> 7 & 1;

                if (tmp == 0) {

                    int uniqueIndex = GameApp.readVarInt(dataStream);

                    srcX[i] = uniqueX[uniqueIndex];
                    srcY[i] = uniqueY[uniqueIndex];

                    atlasX[i] = (short) GameApp.readVarInt(dataStream);
                    atlasY[i] = (short) GameApp.readVarInt(dataStream);

                    trimX[i] = (short) GameApp.readVarInt(dataStream);
                    trimY[i] = (short) GameApp.readVarInt(dataStream);
                } 
                else {

                    int uniqueIndex = GameApp.readVarInt(dataStream);

                    rotation[i] = (short) (type & 7);

                    srcX[i] = srcX[uniqueIndex];
                    srcY[i] = srcY[uniqueIndex];

                    atlasX[i] = atlasX[uniqueIndex];
                    atlasY[i] = atlasY[uniqueIndex];

                    trimX[i] = trimX[uniqueIndex];
                    trimY[i] = trimY[uniqueIndex];
                }

                // Offsets are read for every frame, copies included.
                offsetX[i] = (short) GameApp.readVarInt(dataStream);
                offsetY[i] = (short) GameApp.readVarInt(dataStream);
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

        drawTransformed(gw, x, y, 0, row, 0, 1, -1);
    }

    public void drawTransformed(GraphicsWrapper gw, int x, int y, int index, int row, int col, int anchor, int set) {

        int cellX = col;
        int cellY = row;

        int spriteSheetRow = index;
        // Cell = sheet start + row * sheet width + col. Example: start 6, width 4, row 1, col 2
        // gives cell 12.
        int cellIndex = pixelOffset[spriteSheetRow] + (cellY * frameWidth[spriteSheetRow] + cellX);

        short fromX = srcX[cellIndex];
        short fromY = srcY[cellIndex];

        short trimRefX = trimX[cellIndex];
        short trimRefY = trimY[cellIndex];

        short offsetRefX = offsetY[cellIndex];
        short offsetRefY = offsetX[cellIndex];

        // set -1 means no extra transform. The final transform is looked up from set and the
        // frame's stored rotation.
        int transform = set != -1 ? set : 0;
        transform = ScaleTables.transformCombinations[transform][rotation[cellIndex]];

        int absX = 0;
        int absY = 0;

        // these second variables are used for layout, which defines sprite clip positions
        // relative to trimmed offets
        int trueWeight = fromX - (trimRefX + offsetY[cellIndex]);
        int trueHeight = fromY - (trimRefY + offsetX[cellIndex]);

        // swap width and height for rotated transforms
        switch (transform) {

        case 4:
        case 5:
        case 6:
        case 7:

            short tmp = fromX;
            fromX = fromY;
            fromY = tmp;
            break;
        }

        // normalize anchor
        if ((anchor & 1) != 0) {

            x -= fromX >> 1;
        }
        else if ((anchor & 8) != 0) {

            x -= fromX - 1;
        }

        if ((anchor & 2) != 0) {

            y -= fromY >> 1;
        }
        else if ((anchor & 0x20) != 0) {

            y -= fromY - 1;
        }

        // adjust coords for rotated frames
        switch (transform) {
        case 0:

            absX = offsetRefX;
            absY = offsetRefY;

            break;

        case 1:

            absX = offsetRefX;
            absY = trueHeight;

            break;

        case 2:

            absX = trueWeight;
            absY = offsetRefY;
            break;

        case 3:

            absX = trueWeight;
            absY = trueHeight;
            break;

        case 4:

            absX = offsetRefY;
            absY = offsetRefX;
            break;

        case 5:

            absX = trueHeight;
            absY = offsetRefX;
            break;

        case 6:

            absX = offsetRefY;
            absY = trueWeight;
            break;

        case 7:

            absX = trueHeight;
            absY = trueWeight;
            break;
        }

        // draw the sprite region from the atlas image
        gw.drawRegion(dataSource, atlasX[cellIndex], atlasY[cellIndex],
                trimRefX, trimRefY, transform, x + absX, y + absY, 20);
    }
        
    public Hashtable nameIndex;
    public ImageWrapper dataSource;
    public short[] srcX, srcY;
    public short[] frameWidth, frameHeight;
    
    private int frameCount;
    private int status;
    
    private short[] atlasX, atlasY;
    private short[] trimX, trimY;
    private short[] offsetX;
    private short[] rotation;
    private short[] offsetY;
    short[] pixelOffset;
}
