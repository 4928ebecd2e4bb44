/*
 * Holds one paper-doll animation: its poses, in the order they were read.
 */
package unnamed;

final class Animation {

    Pose[] poses;
}
