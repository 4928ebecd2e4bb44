/*
 * Reads one property as a varint key index into the type table, then a value chosen by type code:
 * 0 is a string read and dropped, 1 an int cut to a short, 2 a boolean; other codes read nothing
 * after the key. An IOException is printed and the partial value returned.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class PropertyValue {
    short keyIndex;
    short intValue;
    boolean boolValue;

    static PropertyValue read(DataInputStream in, PropertyType[] types) {
        PropertyValue value = new PropertyValue();

        try {
            value.keyIndex = (short)GameApp.readVarInt(in);
            switch (types[value.keyIndex].type) {
                case 0:
                    in.readUTF().intern();
                    break;
                case 1:
                    value.intValue = (short)in.readInt();
                    break;
                case 2:
                    value.boolValue = in.readBoolean();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return value;
    }
}
