/*
 * Loads a layered figure from a resource and draws it. The file gives a table of symbol names,
 * then the figure's width and height and a list of animations. Each animation holds poses, and
 * each pose holds parts, which pick a sheet and a frame by symbol index and carry an offset.
 * Sheets must be registered under their symbol names with addSprite before draw. draw anchors the
 * figure box, picks the animation and pose, and draws each part's frame centred at its offset,
 * placing and turning the part by the given transform.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ResourceStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class PaperDoll implements TuningConstants {
    
    /**
     * sheetName must equal the symbol name that parts refer to, or those parts are skipped when
     * drawn.
     */
    public void addSprite(String sheetName, PackedImage sheet) {
        spriteMap.put(sheetName, sheet);
    }

    public void draw(GraphicsWrapper gw, int animIndex, int poseIndex, int x, int y, int anchor, int transform) {

        // animIndex and poseIndex are clamped to the last animation and pose; negative values are
        // not clamped.
        animIndex = Math.min(animIndex, animations.length - 1);

        // Unlike PackedImage, RIGHT and BOTTOM subtract the full width and height, with no -1.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.width;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.height;
        }

        Animation anim = this.animations[animIndex];

        poseIndex = Math.min(poseIndex, anim.poses.length - 1);

        Pose pose = anim.poses[poseIndex];
        Part[] parts = pose.parts;

        // TRANS_MIRROR mirrors: the origin moves right by width and part x offsets are subtracted.
        if (transform == Sprite.TRANS_MIRROR) {
            x += width;
        }

        int dx, dy;
        for (int i = 0; i < parts.length; i++) {

            Part bodyPart = parts[i];
            String name = (String) symbolNames.elementAt(bodyPart.spriteNameIndex);

            PackedImage sheet = (PackedImage) spriteMap.get(name);
            if (sheet == null) {
                continue;
            }
            dx = 0;
            dy = 0;

            // A transform other than 0, 2, 3, 5 or 6 leaves dx and dy at 0.
            switch (transform) {

            // Offsets are measured from the opposite corner of the box.
            case Sprite.TRANS_ROT180:
                dx = x + (width - parts[i].offsetX);
                dy = y + (height - parts[i].offsetY);
                break;

            case Sprite.TRANS_MIRROR:
                dx = x - parts[i].offsetX;
                dy = y + parts[i].offsetY;
                break;

            // The axes swap: x comes from offsetY, mirrored across height, and y comes from
            // offsetX.
            case Sprite.TRANS_ROT90:
                dx = x + (height - parts[i].offsetY);
                dy = y + parts[i].offsetX;
                break;

            // The axes swap: x comes from offsetY, and y comes from offsetX mirrored across width.
            case Sprite.TRANS_ROT270:
                dx = x + parts[i].offsetY;
                dy = y + (width - parts[i].offsetX);
                break;

            case Sprite.TRANS_NONE:
                dx = x + parts[i].offsetX;
                dy = y + parts[i].offsetY;
                break;

            default:
                break;
            }

            String symbolName = (String) symbolNames.elementAt(parts[i].frameNameIndex);
            // The part's frame name selects the sheet index through nameIndex, at row 0 and column
            // 0. The same transform is passed as baseTransform, so each frame turns along with the
            // whole figure.
            sheet.drawTransformed(gw, dx, dy, ((Integer) sheet.nameIndex.get(symbolName)).intValue(), 0, 0, Graphics.HCENTER | Graphics.VCENTER, transform);
        }
    }

    public PaperDoll() {}

    /**
     * Reads the symbol table first, then the animations, matching the file's order. An exception
     * is printed and leaves the object partly filled.
     */
    public PaperDoll(int res) { 

        // Starts empty; addSprite fills it.
        spriteMap = new Hashtable(0);

        this.maxParts = 0;
        
        try {

            // read the binary into a data stream and parse the info
            ResourceStream dollFile = new ResourceStream(res);
            DataInputStream dataStream = new DataInputStream(dollFile);

            System.out.println("Loading paperdoll... res id: " + res);

            readSymbols(dataStream);
            readAnimations(dataStream);
            dataStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Size of the figure box, used for anchoring and as the mirror span in draw.
     */
    int width;
    int height;
    Hashtable spriteMap;
    Vector symbolNames;
    
    /**
     * Largest part count of any pose in any animation.
     */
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

    /**
     * Layout: width, height, animation count; then for each animation a pose count; for each pose
     * a part count, four values per part (sprite index, frame index, x, y) and then a duration.
     */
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
