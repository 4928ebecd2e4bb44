/*
 * Builds a level's placements from a resource. Door.load reads each placement, which is then filed
 * into vectors by its underPlayer, collidable and hasLogic flags, and its object definition's
 * image is loaded on first use. A second pass turns prevIndex and anchorIndex into references once
 * every placement exists, since an index may point forward. Errors are printed, and
 * ResourceBank.releaseUnused runs afterwards in any case.
 */
package unnamed;

import com.ea.sdk.ImageWrapper;
import com.ea.sdk.ResourceStream;
import java.io.DataInputStream;
import java.util.Vector;

final class PlacementMap implements TuningConstants {
    GameEngine level;
    ResourceBank resources;
    /**
     * Holds placements with underPlayer set; secondaryPlacements holds the rest, so each placement
     * lands in exactly one of the two.
     */
    Vector primaryPlacements;
    Vector secondaryPlacements;
    Vector scaledPlacements;
    Vector listedPlacements;

    PlacementMap(GameEngine level, int resourceId, ResourceBank resources) {
        this.level = level;
        this.resources = resources;
        this.readPlacements(resourceId, resources);
    }

    private void readPlacements(int resourceId, ResourceBank bank) {
        System.out.println("Reading placement map");

        try {
            ResourceStream resource = new ResourceStream(resourceId);
            DataInputStream in = new DataInputStream(resource);
            int count = GameApp.readVarInt(in);
            this.primaryPlacements = new Vector();
            this.secondaryPlacements = new Vector();
            this.scaledPlacements = new Vector();
            this.listedPlacements = new Vector();
            // Indexed by stream order so that the link pass can resolve indices.
            Door[] entities = new Door[count];

            Door entity;
            ObjectDef def;
            for(int i = 0; i < count; ++i) {
                (entity = Door.load(in, this)).map = this.resources;
                entities[i] = entity;
                System.out.println(new StringBuffer("Read placement in : ").append(entity.typeName).toString());
                if(entity.underPlayer) {
                    this.primaryPlacements.addElement(entity);
                } else {
                    this.secondaryPlacements.addElement(entity);
                }

                if(entity.collidable) {
                    this.scaledPlacements.addElement(entity);
                }

                if(entity.hasLogic) {
                    this.listedPlacements.addElement(entity);
                }

                if(entity.tileIndex >= 0) {
                    // Proxy definitions never load an image; the image, loaded by name plus
                    // ".png", is shared by every placement of the same definition.
                    if((def = bank.objects[entity.tileIndex]).image == null && !def.proxy) {
                        def.image = ResourceStream.loadImage(GameApp.indexOf(def.name + ".png"));
                    }

                    ImageWrapper image;
                    if((image = bank.objects[entity.tileIndex].image) != null) {
                        // the image only replaces the placement size when it covers it; otherwise the image is tiled
                        if(GameApp.toFixed(image.getWidth()) >= entity.width && GameApp.toFixed(image.getHeight()) >= entity.height) {
                            entity.width = GameApp.toFixed(image.getWidth());
                            entity.height = GameApp.toFixed(image.getHeight());
                        } else {
                            entity.tiled = true;
                        }
                    }

                    // Non-collidable placements copy their final width and height into radius and
                    // size.
                    if(!entity.collidable) {
                        entity.radius = entity.width;
                        entity.size = entity.height;
                    }

                    if(image != null && !bank.objects[entity.tileIndex].hasCollisionType) {
                        // With no Collision Type, the collision box defaults to the image size in
                        // pixels, not the toFixed units of the entity. Without an image (a proxy,
                        // or a PNG that failed to load) the box stays as the definition gives it.
                        bank.objects[entity.tileIndex].collisionWidth = (short)bank.objects[entity.tileIndex].image.getWidth();
                        bank.objects[entity.tileIndex].collisionHeight = (short)bank.objects[entity.tileIndex].image.getHeight();
                    }
                }
            }

            for(int i = 0; i < count; ++i) {
                // -1 means no link.
                if((entity = entities[i]).prevIndex != -1) {
                    entity.prev = entities[entity.prevIndex];
                }

                if(entity.anchorIndex != -1) {
                    entity.anchor = entities[entity.anchorIndex];
                }
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("Finished reading placement map");
        // This sits outside the try, so it also runs after a read error.
        this.resources.releaseUnused();
    }
}
