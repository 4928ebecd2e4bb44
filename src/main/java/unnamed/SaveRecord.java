package unnamed;

import com.ea.sdk.Storage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stores vibrationOn and then language. soundOn is not saved.
 */
public final class SaveRecord implements TuningConstants {

    public boolean vibrationOn;
    public boolean soundOn;
    public int language = -1;

    public SaveRecord(GameApp app) {
        this.vibrationOn = true;
    }

    /**
     * This returns true even when an IOException was caught.
     */
    public final boolean save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeBoolean(this.vibrationOn);
            out.writeInt(this.language);
            byte[] data = bytes.toByteArray();
            Storage.save(1, data);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Fields are read in the same order save writes them. This returns false when nothing is
     * stored or the data is too short, and in that case vibrationOn may already have been
     * overwritten.
     */
    public final boolean load() {
        byte[] data;
        if ((data = Storage.load(1)) == null) {
            return false;
        } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            try {
                this.vibrationOn = in.readBoolean();
                this.language = in.readInt();
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    public final void toggleSound() {
        this.soundOn = !this.soundOn;
    }

    /**
     * The change is saved at once.
     */
    public final void toggleVibration() {
        this.vibrationOn = !this.vibrationOn;
        this.save();
    }
}
