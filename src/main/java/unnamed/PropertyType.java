/*
 * Reads one property type: an interned name and an unsigned-byte type code that PropertyValue.read
 * uses to choose the value format; an IOException is printed and the partly filled object
 * returned.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class PropertyType {
    String name;
    short type;

    static PropertyType read(DataInputStream in) {
        PropertyType propertyType = new PropertyType();

        try {
            propertyType.name = in.readUTF().intern();
            propertyType.type = (short)in.readUnsignedByte();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return propertyType;
    }
}
