package unnamed;

import com.ea.sdk.Storage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stores enabled and then value. flipped is not saved.
 */
public final class SaveRecord implements TuningConstants {

    public boolean enabled;
    public boolean flipped;
    public int value = -1;

    public SaveRecord(GameApp app) {
        this.enabled = true;
    }

    /**
     * This returns true even when an IOException was caught.
     */
    public final boolean save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeBoolean(this.enabled);
            out.writeInt(this.value);
            byte[] data = bytes.toByteArray();
            Storage.save(1, data);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Fields are read in the same order save writes them. This returns false when nothing is
     * stored or the data is too short, and in that case enabled may already have been overwritten.
     */
    public final boolean load() {
        byte[] data;
        if ((data = Storage.load(1)) == null) {
            return false;
        } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            try {
                this.enabled = in.readBoolean();
                this.value = in.readInt();
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    public final void toggleFlipped() {
        this.flipped = !this.flipped;
    }

    /**
     * The change is saved at once.
     */
    public final void toggleEnabled() {
        this.enabled = !this.enabled;
        this.save();
    }
}
