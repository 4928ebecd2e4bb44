/*
 * Keeps 19 unlock flags, each with a price, saves and loads them in index order as booleans, and
 * answers which are unlocked. Items form chains in which each one needs the previous: 0 to 4, 5 to
 * 7, 8 to 9, 11 to 15 and 16 to 17. Items 10 and 18 stand alone. The count methods report how far
 * into a chain the flags are set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FlagSet implements TuningConstants {
    public boolean[] unlocked = new boolean[19];

    /**
     * Returns the number of flags written, 19 unless a write fails part way.
     */
    public final int save(DataOutputStream stream) {
        // i is declared outside the loop so that a failed write returns how many flags went out.
        // For example, a failure on the eighth write returns 7.
        int i = 0;
        try {
            for (i = 0; i < 19; ++i) {
                stream.writeBoolean(unlocked[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return i;
    }

    public final int load(DataInputStream stream) {
        // On a failed read, flags from that index onward keep their old values, and the return
        // value is the number read.
        int i = 0;
        try {
            for (i = 0; i < 19; ++i) {
                unlocked[i] = stream.readBoolean();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return i;
    }

    public final void reset() {
        for (int i = 0; i < 19; ++i) {
            unlocked[i] = false;
        }

    }

    public final int countGroup0To4() {
        int i;
        // Counts flags set in a row from index 0 and stops at the first clear one, giving 0 to 5.
        // For example, 0 and 1 set with 2 clear gives 2.
        for (i = 0; unlocked[i] && i <= 4; ++i) {
        }

        return i;
    }

    public final int countGroup5To7() {
        int i;
        for (i = 5; unlocked[i] && i <= 7; ++i) {
        }

        return i - 5;
    }

    public final int countGroup11To15() {
        int i;
        for (i = 11; unlocked[i] && i <= 15; ++i) {
        }

        return i - 11;
    }

    public final int countGroup16To17() {
        int i;
        // Gives 0 to 2. When both flags are set, the loop reads unlocked[18] before the bound ends
        // it.
        for (i = 16; unlocked[i] && i <= 17; ++i) {
        }

        return i - 16;
    }

    public final int countGroup8To9() {
        int i;
        for (i = 8; unlocked[i] && i <= 9; ++i) {
        }

        return i - 8;
    }

    public final boolean isSpecialUnlocked() {
        return unlocked[10];
    }

    /**
     * Chain starts (0, 5, 8, 11, 16), the standalone items 10 and 18, and any other value are
     * always available. For example, item 3 becomes available once item 2 is unlocked.
     */
    public final boolean isItemAvailable(int item) {
        switch (item) {
            case 0:
            case 5:
            case 8:
            case 10:
            case 11:
            case 16:
            case 18:
            default:
                return true;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
                // Available once the previous item is unlocked
                return unlocked[item - 1];
        }
    }

    public final void unlock(int item) {
        // An index outside 0 to 18 throws ArrayIndexOutOfBoundsException.
        unlocked[item] = true;
    }

    /**
     * The energon price of each flag, in the same order as unlocked.
     */
    public static final int[] prices = new int[]{180, 360, 540, 720, 900, 180, 360, 720, 225, 450, 450, 180, 360, 540, 720, 900, 225, 450, 450};
}
