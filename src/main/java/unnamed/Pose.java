/*
 * One pose of an animation: its layered parts and their duration.
 */
package unnamed;

final class Pose {

    Part[] parts;
    int duration;
}
