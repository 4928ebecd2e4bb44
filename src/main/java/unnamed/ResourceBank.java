/*
 * Loads the property type table and then the object definitions from one resource stream. The
 * types must come first because ObjectDef.read resolves property keys through this bank's
 * propertyTypes. Read errors are printed and leave whichever arrays were filled.
 */
package unnamed;

import com.ea.sdk.ResourceStream;
import java.io.DataInputStream;

final class ResourceBank implements TuningConstants {
    PropertyType[] propertyTypes;
    ObjectDef[] objects;

    ResourceBank(int resourceId) {
        this.loadData(resourceId);
    }

    final void releaseUnused() {
        // Nulls releasable definitions from the first up to the second-to-last entry, then asks
        // for garbage collection.
        for(int i = 0; i < this.objects.length - 1; ++i) {
            if(this.objects[i].releasable) {
                this.objects[i] = null;
            }
        }

        System.gc();
    }

    private void loadData(int resourceId) {
        try {
            ResourceStream resource = new ResourceStream(resourceId);
            DataInputStream in = new DataInputStream(resource);
            int count = GameApp.readVarInt(in);
            this.propertyTypes = new PropertyType[count];

            for(int i = 0; i < count; ++i) {
                this.propertyTypes[i] = PropertyType.read(in);
            }

            count = GameApp.readVarInt(in);
            this.objects = new ObjectDef[count];

            for(int i = 0; i < count; ++i) {
                this.objects[i] = ObjectDef.read(in, this);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
