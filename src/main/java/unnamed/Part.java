/*
 * One layer of a pose: the symbol indexes of its sheet and frame, and its offset in the figure.
 */
package unnamed;

final class Part implements TuningConstants {

    short offsetX;
    short offsetY;
    short spriteNameIndex;
    short frameNameIndex;

    Part(short spriteName, short frameName, short offx, short offy) {
        
        spriteNameIndex = spriteName;
        frameNameIndex = frameName;
        offsetX = offx;
        offsetY = offy;
    }

    Part() {}
}
