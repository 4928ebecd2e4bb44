/*
 * Reads a placed level object from a binary stream, derives a numeric behavior code and several
 * flags from its named properties, draws its tile image and reacts when other objects overlap it.
 * load reads the fixed header fields in order and then walks the property list, where later type
 * properties overwrite earlier ones. If any property set hasLogic, load returns an EnemyUnit copy
 * instead, and it pulls the collision box from the tile definition. draw either tiles the image
 * across the object's box or draws it once with an optional transform, then overlays a melee hit
 * effect chosen by pathIndex. onOverlap dispatches on behavior and changes the level's state or
 * this object's state.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ImageWrapper;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

class Door extends GameObject {

    /**
     * Resource bank whose objects array is indexed by tileIndex; also used in load to read the
     * tile name for barriers.
     */
    ResourceBank map;
    /**
     * Index into map.objects, or -1 for an object with no image; then draw does nothing, getBottom
     * returns 0, and load keeps width and height as the collision box.
     */
    int tileIndex;
    /**
     * Read as UTF text and interned during load.
     */
    String typeName;
    /**
     * Behavior code chosen in load from the type properties; stays -1 when no type property with a
     * true value matched.
     */
    short behavior;
    boolean collidable;
    boolean underPlayer;
    /**
     * 0, 1 or 2 from the parallax1 to parallax3 properties, -1 when none of them is true.
     */
    byte parallaxLayer;
    /**
     * When set by any property in load, load hands back an EnemyUnit copy instead of this plain
     * object.
     */
    boolean hasLogic;
    /**
     * When true, draw repeats the image across the whole width by height box instead of drawing it
     * once.
     */
    boolean tiled;
    /**
     * Stays -1 unless the stream flags a previous index.
     */
    short prevIndex;
    /**
     * Stays -1 unless the stream flags an anchor index.
     */
    short anchorIndex;
    boolean interactive;
    /**
     * Secondary code: the earlier behavior when a later crate or pickup property takes over, the
     * "spawn" value, or 47 from "transform". -1 by default.
     */
    short subKind;
    boolean hard;
    short rangedDamage;
    short meleeDamage;
    /**
     * 0 draws the image plainly; any other value is passed as the transform argument to
     * drawRegion.
     */
    private short drawTransform;
    Door prev;
    /**
     * Its position becomes the level's spawn point when a behavior 14 object is overlapped.
     */
    Door anchor;
    /**
     * Raw property list from load, searched by getFlag and getValue; copyFrom shares the same
     * array with the copy.
     */
    private PropertyValue[] properties;

    /**
     * Needs tileIndex to be 0 or more; callers check for -1 first.
     */
    final ObjectDef getTile() {
        return map.objects[tileIndex];
    }

    /**
     * Compares the fixed-point offset from the camera against the view size, so an object stays
     * visible while any part of its box overlaps the view. For example, dx equal to minus width
     * still passes, because its right edge touches the left side. A state of 4 always counts as
     * hidden.
     */
    public final boolean isOnScreen(MovingPoint camera) {
        if (state == 4) {
            return false;
        }
        int dx = position.curX - camera.curX;
        int dy = position.curY - camera.curY;
        return dx + width >= 0 && dx <= world.viewWidthFixed
                && dy + height >= 0 && dy <= world.viewHeightFixed;
    }

    /**
     * Draws nothing for objects with no tile or in state 4. Otherwise draws the image and then any
     * melee hit effect attached through pathIndex.
     */
    public void draw(GraphicsWrapper gfx, MovingPoint camera) {
        if (tileIndex == -1 || state == 4) {
            return;
        }
        // The image is fetched before the visibility test, so tileIndex must already be valid
        // here.
        ImageWrapper image = getTile().image;
        if (!isOnScreen(camera)) {
            return;
        }

        // Screen coordinates come from the fixed-point difference between position and camera.
        int screenX = toInt(position.curX - camera.curX);
        int screenY = toInt(position.curY - camera.curY);

        // The clip is computed from world.getCameraPos rather than the camera argument, which
        // limits tiling to the object's own box.
        if (tiled) {
            MovingPoint cameraPos = world.getCameraPos();
            gfx.setClip(toInt(position.curX - cameraPos.curX),
                    toInt(position.curY - cameraPos.curY),
                    toInt(width), toInt(height));
            // A negative start is wrapped by the image size so the tiles keep their grid. For
            // example, screenX -50 with a 32-wide image gives -50 % 32 = -18, the same column the
            // tile sequence -50, -18, 14 would use.
            int x = screenX >= 0 ? screenX : screenX % image.getWidth();
            int y = screenY >= 0 ? screenY : screenY % image.getHeight();
            // Tiling stops at whichever comes first, the box edge or the view edge, so no tiles
            // are drawn off screen.
            int maxX = Math.min(screenX + toInt(width), world.viewWidth);
            int maxY = Math.min(screenY + toInt(height), world.viewHeight);
            // Kept so that each new column starts again from the same top row.
            int startY = y;
            while (x < maxX) {
                y = startY;
                while (y < maxY) {
                    gfx.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    y += image.getHeight();
                }
                x += image.getWidth();
            }
        } else {
            if (drawTransform == 0) {
                gfx.drawImage(image, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            } else {
                gfx.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        drawTransform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Restores the full-view clip that the tiled branch narrowed; later drawing depends on the
        // whole view being writable.
        gfx.setClip(0, 0, world.viewWidth, world.viewHeight);

        // pathIndex 0 or more selects an entry in world.meleeHitEffects. Once that effect stops
        // playing it is reset to -1, so later frames skip the lookup.
        if (pathIndex >= 0) {
            AnimationPlayer effect = world.meleeHitEffects[pathIndex];
            if (effect.playing) {
                effect.doll.draw(gfx, 0, effect.currentFrame(),
                        toInt(effect.offset.curX - camera.curX),
                        toInt(effect.offset.curY - camera.curY), 3, 0);
            } else {
                pathIndex = -1;
            }
        }
    }

    /**
     * No per-frame work at this level.
     */
    public void update(long frameTime) {
    }

    public void drawAt(GraphicsWrapper gfx, MovingPoint camera, int y) {
    }

    /**
     * Bottom edge of the collision box: position plus offsetY plus size, all in fixed point. It is
     * 0 when the object has no tile.
     */
    public final int getBottom() {
        if (tileIndex != -1) {
            return position.curY + offsetY + size;
        }
        return 0;
    }

    public final boolean isNearScreen(MovingPoint camera) {
        // Level borders (behavior 20) always count as near the screen.
        if (behavior == 20) {
            return true;
        }
        return super.isNearScreen(camera);
    }

    /**
     * Copies the loaded fields into a subclass instance. position and properties are assigned, not
     * cloned, so both objects share them. shape, state, prev and anchor are not copied.
     */
    public void copyFrom(Door other) {
        world = other.world;
        kind = other.kind;
        map = other.map;
        typeName = other.typeName;
        tileIndex = other.tileIndex;
        position = other.position;
        width = other.width;
        height = other.height;
        prevIndex = other.prevIndex;
        anchorIndex = other.anchorIndex;
        behavior = other.behavior;
        collidable = other.collidable;
        underPlayer = other.underPlayer;
        properties = other.properties;
        hasLogic = other.hasLogic;
        parallaxLayer = other.parallaxLayer;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        radius = other.radius;
        size = other.size;
        maxHealth = other.maxHealth;
        health = other.health;
        interactive = other.interactive;
        subKind = other.subKind;
        pathIndex = other.pathIndex;
        animTime = other.animTime;
        hard = other.hard;
        rangedDamage = other.rangedDamage;
        meleeDamage = other.meleeDamage;
        drawTransform = other.drawTransform;
    }

    /**
     * Each matching branch returns, so at most one reaction runs per call. Every branch except
     * behavior 43 also needs the other object's kind to be 0.
     */
    public void onOverlap(GameObject other) {
        if (behavior == 14 && other.kind == 0) {
            // With no anchor the existing spawn point is kept and only the level state changes.
            if (anchor != null) {
                ((GameLevelScreen) world).spawnPoint = anchor.position;
            }
            ((GameLevelScreen) world).setState(3);
            return;
        }

        // Fires only while the level's state is 2, so repeated overlaps after the state changes do
        // nothing.
        if (behavior == 18 && other.kind == 0 && world.state == 2) {
            // subKind 47 comes from a true "transform" property in load.
            if (subKind == 47) {
                Fighter fighter = (Fighter) world.getPlayer();
                fighter.beginExit();
                setState(4);
            } else if (world.levelIndex == 6) {
                world.nextScreen = 11;
                world.setState(3);
            } else {
                world.setState(7);
                // Outside a boss phase the player's animation is restarted on sequence 0.
                if (!world.isBossPhase()) {
                    Fighter fighter = (Fighter) world.getPlayer();
                    fighter.animation.start(fighter.sequenceIndex(0), 2, -1);
                }
            }
            return;
        }

        // The camera follows the overlapping object, and state 4 then hides this object from
        // isOnScreen and draw.
        if (behavior == 21 && other.kind == 0) {
            world.setCameraTarget(other.position);
            setState(4);
            return;
        }

        // The state check makes this fire only once, because the branch itself sets state 4.
        if (behavior == 26 && other.kind == 0 && state != 4) {
            ((GameLevelScreen) world).beginFollow(this);
            setState(4);
            return;
        }

        // Moves to state 3 only while not dead.
        if (behavior == 32 && other.kind == 0 && !isDead()) {
            setState(3);
            return;
        }

        // No kind check here, so an overlap with any object ends the event and destroys this one.
        if (behavior == 43) {
            world.onEventEnd();
            destroy();
        }
    }

    /**
     * Linear scan that compares names exactly through compareTo. With duplicate keys the first one
     * wins, and a missing key gives false.
     */
    final boolean getFlag(String name) {
        for (int i = 0; i < properties.length; i++) {
            // Property names are resolved through world.objectBank here, while load resolves them
            // through placements.resources.
            String keyName = world.objectBank.propertyTypes[properties[i].keyIndex].name;
            if (keyName.compareTo(name) == 0) {
                return properties[i].boolValue;
            }
        }
        return false;
    }

    /**
     * Same scan as getFlag, but it returns the integer value, or 0 when the key is absent.
     */
    final int getValue(String name) {
        for (int i = 0; i < properties.length; i++) {
            String keyName = world.objectBank.propertyTypes[properties[i].keyIndex].name;
            if (keyName.compareTo(name) == 0) {
                return properties[i].intValue;
            }
        }
        return 0;
    }

    public void setState(int newState) {
        state = newState;
    }

    /**
     * Stream order: UTF name, tile index, x, y, one ignored varint, width, height, an unsigned
     * transform byte, then an optional prev index and an optional anchor index, each behind a
     * boolean, then a count and that many properties.
     */
    static Door load(DataInputStream in, PlacementMap placements) {
        Door door = new Door();
        door.world = placements.level;
        door.kind = 4;
        door.map = placements.resources;
        // -1 means no hit effect is attached, so draw skips the effect lookup.
        door.pathIndex = -1;

        try {
            door.typeName = in.readUTF().intern();
            door.tileIndex = GameApp.readVarInt(in);
            int x = GameApp.readVarInt(in);
            int y = GameApp.readVarInt(in);
            // Read only to keep the stream aligned with the fields that follow.
            GameApp.readVarInt(in);
            // Width and height are converted to fixed point here, while x and y go to MovingPoint
            // as read.
            door.width = GameApp.toFixed(GameApp.readVarInt(in));
            door.height = GameApp.toFixed(GameApp.readVarInt(in));
            door.drawTransform = (short) in.readUnsignedByte();

            // With no tile, the tile-based collision setup below is skipped, so the drawn box also
            // serves as the collision box.
            if (door.tileIndex == -1) {
                door.radius = door.width;
                door.size = door.height;
            }

            door.position = new MovingPoint(x, y);
            door.anchorIndex = -1;
            door.prevIndex = -1;

            boolean hasPrev = in.readBoolean();
            if (hasPrev) {
                door.prevIndex = (short) GameApp.readVarInt(in);
            }

            boolean hasAnchor = in.readBoolean();
            if (hasAnchor) {
                door.anchorIndex = (short) GameApp.readVarInt(in);
            }

            int count = GameApp.readVarInt(in);
            door.properties = new PropertyValue[count];
            // These -1 defaults let the property loop tell whether an earlier property already set
            // a value.
            door.behavior = -1;
            door.subKind = -1;
            door.parallaxLayer = -1;

            // Order matters. Most type properties overwrite behavior, so the last matching one
            // wins. iscrate, isenergon and isspark instead move an earlier behavior into subKind.
            for (int i = 0; i < count; i++) {
                door.properties[i] = PropertyValue.read(in, placements.resources.propertyTypes);
                String propName = placements.resources.propertyTypes[door.properties[i].keyIndex].name;

                // For type properties, a false value leaves behavior unchanged, but the flags set
                // beside it, such as hasLogic or interactive, are still applied.
                if (propName.compareTo("Collidable") == 0) {
                    door.collidable = door.properties[i].boolValue;
                    continue;
                }
                // Only parallax1 and parallax2 scale X by a per-level factor, taken from columns 0
                // and 1 of the level's row; parallax3 sets the layer without moving the object.
                if (propName.compareTo("parallax1") == 0) {
                    if (door.properties[i].boolValue) {
                        door.parallaxLayer = 0;
                        door.position.curX = GameApp.fixedMul(door.position.curX,
                                ScaleTables.parallaxFactors[door.world.levelIndex][0]);
                    }
                    continue;
                }
                if (propName.compareTo("parallax2") == 0) {
                    if (door.properties[i].boolValue) {
                        door.position.curX = GameApp.fixedMul(door.position.curX,
                                ScaleTables.parallaxFactors[door.world.levelIndex][1]);
                        door.parallaxLayer = 1;
                    }
                    continue;
                }
                if (propName.compareTo("parallax3") == 0) {
                    if (door.properties[i].boolValue) {
                        door.parallaxLayer = 2;
                    }
                    continue;
                }
                if (propName.compareTo("Under Player") == 0) {
                    door.underPlayer = door.properties[i].boolValue;
                    continue;
                }
                // Sets both current and maximum health; a later barrier property resets both to
                // 100.
                if (propName.compareTo("health") == 0) {
                    door.health = door.properties[i].intValue;
                    door.maxHealth = door.health;
                    continue;
                }
                // animTime is set to 25 even when the value is false.
                if (propName.compareTo("electricity_collosion") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 19 : door.behavior;
                    door.hasLogic = true;
                    door.animTime = 25;
                    continue;
                }
                if (propName.compareTo("fencepost") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 0 : door.behavior;
                    continue;
                }
                if (propName.compareTo("generator") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 1 : door.behavior;
                    door.hasLogic = true;
                    continue;
                }
                // Moves any earlier behavior into subKind and clears interactive. For example,
                // isenergon followed by iscrate gives behavior 3 and subKind 4.
                if (propName.compareTo("iscrate") == 0) {
                    short prevKind = door.behavior;
                    if (prevKind != -1) {
                        door.subKind = prevKind;
                        door.interactive = false;
                    }
                    door.behavior = door.properties[i].boolValue ? (short) 3 : door.behavior;
                    door.hasLogic = true;
                    continue;
                }
                // If no behavior was set yet, this becomes the main behavior 4. Otherwise it goes
                // to subKind, and a false value then copies the current behavior into subKind.
                if (propName.compareTo("isenergon") == 0 || propName.compareTo("energon") == 0) {
                    short newKind = door.properties[i].boolValue ? (short) 4 : door.behavior;
                    if (door.behavior == -1) {
                        door.behavior = newKind;
                        door.interactive = true;
                    } else {
                        door.subKind = newKind;
                    }
                    door.hasLogic = true;
                    continue;
                }
                if (propName.compareTo("stealthenergon") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 5 : door.behavior;
                    door.hasLogic = true;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("isship") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 6 : door.behavior;
                    continue;
                }
                if (propName.compareTo("isdreadbot1") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 25 : door.behavior;
                    continue;
                }
                if (propName.compareTo("isdreadbot2") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 30 : door.behavior;
                    continue;
                }
                if (propName.compareTo("isdreadbot3") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 36 : door.behavior;
                    continue;
                }
                if (propName.compareTo("isdreadbot4") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 35 : door.behavior;
                    continue;
                }
                if (propName.compareTo("isdreadbot5") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 37 : door.behavior;
                    continue;
                }
                // Same rule as isenergon with code 7: main behavior when unset, otherwise subKind.
                if (propName.compareTo("isspark") == 0) {
                    short newKind = door.properties[i].boolValue ? (short) 7 : door.behavior;
                    if (door.behavior == -1) {
                        door.behavior = newKind;
                        door.interactive = true;
                    } else {
                        door.subKind = newKind;
                    }
                    door.hasLogic = true;
                    continue;
                }
                if (propName.compareTo("playerspawn") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 8 : door.behavior;
                    continue;
                }
                // A tile named topdown_barrier_vert gets code 10 instead of 9. Health is fixed at
                // 100 here, replacing any earlier health property.
                if (propName.compareTo("barrier") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 9 : door.behavior;
                    String objName = door.map.objects[door.tileIndex].name;
                    if (objName.compareTo("topdown_barrier_vert") == 0) {
                        door.behavior = door.properties[i].boolValue ? (short) 10 : door.behavior;
                    }
                    door.hasLogic = true;
                    door.maxHealth = 100;
                    door.health = 100;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("isgunsuv") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 11 : door.behavior;
                    continue;
                }
                if (propName.compareTo("issuvspike") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 27 : door.behavior;
                    continue;
                }
                if (propName.compareTo("isminesuv") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 28 : door.behavior;
                    continue;
                }
                if (propName.compareTo("isturret") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 17 : door.behavior;
                    door.hasLogic = true;
                    continue;
                }
                if (propName.compareTo("isship_topdown") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 22 : door.behavior;
                    continue;
                }
                if (propName.compareTo("loop_end") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 24 : door.behavior;
                    door.hasLogic = true;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("loop_start") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 23 : door.behavior;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("islamp") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 29 : door.behavior;
                    door.hasLogic = true;
                    continue;
                }
                if (propName.compareTo("drum") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 31 : door.behavior;
                    door.hasLogic = true;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("isHazard") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 32 : door.behavior;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("islog") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 33 : door.behavior;
                    door.interactive = true;
                    door.hasLogic = true;
                    continue;
                }
                if (propName.compareTo("middle_barrier") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 34 : door.behavior;
                    door.interactive = true;
                    door.hasLogic = true;
                    continue;
                }
                if (propName.compareTo("topdown_turn") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 46 : door.behavior;
                    door.interactive = true;
                    door.hasLogic = true;
                    continue;
                }
                if (propName.compareTo("issentinelprime1") == 0 || propName.compareTo("issentinelprime2") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 12 : door.behavior;
                    continue;
                }
                if (propName.compareTo("ismegatron") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 38 : door.behavior;
                    continue;
                }
                if (propName.compareTo("isdriller") == 0 || propName.compareTo("isdriller2") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 42 : door.behavior;
                    continue;
                }
                if (propName.compareTo("electricity") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 13 : door.behavior;
                    door.hasLogic = true;
                    continue;
                }
                if (propName.compareTo("cinematic_trigger") == 0) {
                    door.hasLogic = true;
                    door.behavior = door.properties[i].boolValue ? (short) 14 : door.behavior;
                    continue;
                }
                if (propName.compareTo("boss_cinematic_1") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 16 : door.behavior;
                    continue;
                }
                if (propName.compareTo("boss_cinematic_2") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 15 : door.behavior;
                    continue;
                }
                if (propName.compareTo("levelend") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 18 : door.behavior;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("levelborder") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 20 : door.behavior;
                    door.hasLogic = true;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("checkpoint") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 21 : door.behavior;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("enemywall") == 0) {
                    door.interactive = true;
                    // Shifts X left by half the view width minus half of fighterBoxWidth. For example, with a
                    // 240-wide view and fighterBoxWidth 40, X moves by 120 - 20 = 100.
                    door.position.curX -= (door.world.viewWidthFixed >> 1) - (TuningConstants.fighterBoxWidth >> 1);
                    door.behavior = door.properties[i].boolValue ? (short) 26 : door.behavior;
                    continue;
                }
                // Overwrites whatever an earlier crate or pickup property put in subKind.
                if (propName.compareTo("spawn") == 0) {
                    door.subKind = door.properties[i].intValue;
                    continue;
                }
                if (propName.compareTo("bomb_start") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 39 : door.behavior;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("bomb_end") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 40 : door.behavior;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("hard") == 0) {
                    door.hard = door.properties[i].boolValue;
                    continue;
                }
                if (propName.compareTo("profile_tutorial") == 0 || propName.compareTo("drive_tutorial") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 43 : door.behavior;
                    door.interactive = true;
                    continue;
                }
                if (propName.compareTo("melee_damage") == 0) {
                    door.meleeDamage = door.properties[i].intValue;
                    continue;
                }
                if (propName.compareTo("ranged_damage") == 0) {
                    door.rangedDamage = door.properties[i].intValue;
                    continue;
                }
                // Only a true value sets 47; false keeps the current subKind.
                if (propName.compareTo("transform") == 0) {
                    door.subKind = door.properties[i].boolValue ? (short) 47 : door.subKind;
                    continue;
                }
                if (propName.compareTo("electro_girder") == 0) {
                    door.behavior = door.properties[i].boolValue ? (short) 50 : door.behavior;
                    door.hasLogic = true;
                    continue;
                }
                propName.compareTo("horizon");
            }

            // objects with behaviour are replaced by a copy of the logic-driven subclass
            if (door.hasLogic) {
                // The plain Door is dropped and the copy is returned. prev and anchor are not set
                // yet at this point, so only their indices need to carry over.
                Door logicDoor = new EnemyUnit();
                logicDoor.copyFrom(door);
                door = logicDoor;
            }

            // Runs after the swap, so the tile's collision box is written onto the object that is
            // returned.
            if (door.tileIndex >= 0) {
                ObjectDef tile = door.getTile();
                // Marks the tile definition as not releasable while a placed object uses it.
                tile.releasable = false;
                door.shape = tile.collisionType;
                door.offsetX = GameApp.toFixed(tile.collisionX);
                door.offsetY = GameApp.toFixed(tile.collisionY);
                door.radius = GameApp.toFixed(tile.collisionWidth);
                door.size = GameApp.toFixed(tile.collisionHeight);

                // pickups publish their collision box to the level
                if (door.behavior == 5 || door.behavior == 4 || door.behavior == 7) {
                    door.world.pickupBoxX = door.offsetX;
                    door.world.pickupBoxY = door.offsetY;
                    door.world.pickupBoxWidth = door.radius;
                    door.world.pickupBoxHeight = door.size;
                }
            }
        } catch (IOException e) {
            // A read failure is only printed, and the partly filled object is still returned.
            e.printStackTrace();
        }

        return door;
    }
}
