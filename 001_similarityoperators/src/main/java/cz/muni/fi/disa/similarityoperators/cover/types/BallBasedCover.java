/*
 * Exposes one float, the average radius, of a ball-based cover.
 */
package cz.muni.fi.disa.similarityoperators.cover.types;

public interface BallBasedCover {
    float getAverageRadius();
}
