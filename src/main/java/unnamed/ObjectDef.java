/*
 * Reads one object definition: an interned name, a second string that is read and dropped, then a
 * varint count of properties decoded against the bank's property type table. Properties named
 * after a collision key or Proxy are copied into the fields that PlacementMap reads; the rest stay
 * only in properties. An IOException is printed and the partly filled definition is still
 * returned.
 */
package unnamed;

import com.ea.sdk.ImageWrapper;
import java.io.DataInputStream;
import java.io.IOException;

final class ObjectDef {
    ImageWrapper image;
    String name;
    private PropertyValue[] properties;
    boolean proxy;
    boolean hasCollisionType;
    short collisionType;
    short collisionX;
    short collisionY;
    short collisionWidth;
    short collisionHeight;
    /**
     * Definitions with this set are nulled by ResourceBank.releaseUnused.
     */
    boolean releasable = true;

    static ObjectDef read(DataInputStream in, ResourceBank bank) {
        ObjectDef def = new ObjectDef();

        try {
            def.name = in.readUTF().intern();
            in.readUTF();
            int count = GameApp.readVarInt(in);
            def.properties = new PropertyValue[count];
            def.hasCollisionType = false;
            def.proxy = false;

            for(int i = 0; i < count; ++i) {
                def.properties[i] = PropertyValue.read(in, bank.propertyTypes);
                String key = bank.propertyTypes[def.properties[i].keyIndex].name;
                if(key.compareTo("Collision Type") == 0) {
                    // PropertyValue.read has already cut this value to a short.
                    def.collisionType = def.properties[i].intValue;
                    def.hasCollisionType = true;
                }

                if(key.compareTo("Collision X") == 0) {
                    def.collisionX = def.properties[i].intValue;
                }

                if(key.compareTo("Collision Y") == 0) {
                    def.collisionY = def.properties[i].intValue;
                }

                if(key.compareTo("Collision Width") == 0) {
                    def.collisionWidth = def.properties[i].intValue;
                }

                if(key.compareTo("Collision Height") == 0) {
                    def.collisionHeight = def.properties[i].intValue;
                }

                if(key.compareTo("Proxy") == 0) {
                    def.proxy = def.properties[i].boolValue;
                }
            }

            return def;
        } catch (IOException e) {
            e.printStackTrace();
            return def;
        }
    }
}
