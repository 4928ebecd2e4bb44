package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ResourceStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Composite sprite. Each pose lists parts, and each part draws a named frame from a PackedImage
 * registered in spriteMap under its sheet name.
 */
public final class PaperDoll implements TuningConstants {
    
    /**
     * Register every sheet a part names before draw; parts whose sheet is missing are skipped.
     */
    public void addSprite(String sheetToExtract, PackedImage i) {
        spriteMap.put(sheetToExtract, i);
    }

    public void draw(GraphicsWrapper gw, int idx, int set, int col, int row, int set2, int tf) {

        // idx and set are clamped to the last animation and pose; negative values are not clamped.
        idx = Math.min(idx, animations.length - 1);

        if ((set2 & 1) != 0) {
            col -= width / 2;
        }
        else if ((set2 & 8) != 0) {
            col -= this.width;
        }

        if ((set2 & 2) != 0) {
            row -= height / 2;
        }
        else if ((set2 & 0x20) != 0) {
            row -= this.height;
        }

        Animation anim = this.animations[idx];

        set = Math.min(set, anim.poses.length - 1);

        Pose leg = anim.poses[set];
        Part[] bits = leg.parts;

        // tf 2 mirrors: the origin moves right by width and part x offsets are subtracted.
        if (tf == 2) {
            col += width;
        }

        int dx, dy;
        for (int i = 0; i < bits.length; i++) {

            Part bodyPart = bits[i];
            String name = (String) symbolNames.elementAt(bodyPart.spriteNameIndex);

            PackedImage rd = (PackedImage) spriteMap.get(name);
            if (rd == null) {
                continue;
            }
            dx = 0;
            dy = 0;

            // A tf other than 0, 2, 3, 5 or 6 leaves dx and dy at 0.
            switch (tf) {

            case 3:
                dx = col + (width - bits[i].offsetX);
                dy = row + (height - bits[i].offsetY);
                break;

            case 2:
                dx = col - bits[i].offsetX;
                dy = row + bits[i].offsetY;
                break;

            case 5:
                dx = col + (height - bits[i].offsetY);
                dy = row + bits[i].offsetX;
                break;

            case 6:
                dx = col + bits[i].offsetY;
                dy = row + (width - bits[i].offsetX);
                break;

            case 0:
                dx = col + bits[i].offsetX;
                dy = row + bits[i].offsetY;
                break;

            default:
                break;
            }

            String symbolName = (String) symbolNames.elementAt(bits[i].frameNameIndex);
            // The frame name must be in that sheet's nameIndex, or the Integer cast unboxes null
            // and throws.
            rd.drawTransformed(gw, dx, dy, ((Integer) rd.nameIndex.get(symbolName)).intValue(), 0, 0, 3, tf);
        }
    }

    /**
     * Leaves every field null; draw can't be used on this instance.
     */
    public PaperDoll() {}

    public PaperDoll(int res) { 

        spriteMap = new Hashtable(0);

        this.maxParts = 0;
        
        try {

            // read the binary into a data stream and parse the info
            ResourceStream dollFile = new ResourceStream(res);
            DataInputStream dataStream = new DataInputStream(dollFile);

            System.out.println("Loading paperdoll... res id: " + res);

            // Symbols must be read before animations; the stream has no markers between sections.
            readSymbols(dataStream);
            readAnimations(dataStream);
            dataStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int width;
    int height;
    Hashtable spriteMap;
    Vector symbolNames;
    
    int maxParts;
    Animation[] animations;
    
    private void readSymbols(DataInputStream dataStream) throws IOException {

        String name;
        int count;

        try {

            // read each symbol name in the vector
            count = GameApp.readVarInt(dataStream);
            symbolNames = new Vector(count);

            for (int i = 0; i < count; i++) {
            
                name = dataStream.readUTF();
                symbolNames.addElement(name);
            }

        } 
        catch (Exception e) {

            System.out.println("readSymbolsTable() threw an exception");
            // The animations can't be read from a stream left mid-table.
            throw e;
        }
    }

    private void readAnimations(DataInputStream dataStream) {

        int count, frames;

        this.width = GameApp.readVarInt(dataStream);
        this.height = GameApp.readVarInt(dataStream);

        count = GameApp.readVarInt(dataStream);
        this.animations = new Animation[count];

        for (int i = 0; i < count; i++) {

            frames = GameApp.readVarInt(dataStream);
            Animation anim = new Animation();
            anim.poses = new Pose[frames];

            // read frames
            for (int j = 0; j < frames; j++) {

                int pieces = GameApp.readVarInt(dataStream);
                Pose pose = new Pose();
                pose.parts = new Part[pieces];

                // read each piece that is part of this frame
                for (int k = 0; k < pieces; k++) {

                    // Java evaluates arguments left to right, so the stream order is sprite name,
                    // frame name, offsetX, offsetY.
                    pose.parts[k] = new Part((short) GameApp.readVarInt(dataStream),
                        (short) GameApp.readVarInt(dataStream), (short) GameApp.readVarInt(dataStream), (short) GameApp.readVarInt(dataStream));
                }

                // read in the duration value
                pose.duration = GameApp.readVarInt(dataStream);
                anim.poses[j] = pose;
                
                // check for most pieces in a frame amongst all frames in this animation, for layout sizing
                this.maxParts = Math.max(anim.poses[j].parts.length, this.maxParts);
            }

            this.animations[i] = anim;
        }
    }
}
