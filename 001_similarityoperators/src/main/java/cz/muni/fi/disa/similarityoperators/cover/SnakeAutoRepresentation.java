package cz.muni.fi.disa.similarityoperators.cover;

import cz.muni.fi.disa.similarityoperators.cover.types.BallBasedCover;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.RadiusObjectKey;
import messif.utility.FileUtils;

/**
 * Gets covering by balls centered in the objects that are most often among the k nearest neighbors
 * of other data objects (reverse nearest neighbors), lowering this count level by level
 * while removing redundant or overlapping balls.
 */
public class SnakeAutoRepresentation
        extends AbstractRepresentation<SnakeAutoRepresentation>
        implements BallBasedCover {
    private static final Logger logger = Logger.getLogger(SnakeAutoRepresentation.class.getSimpleName());

    private List<Ball> balls;
    private int nearestReverseNeighbors;
    private float stopDistance;
    private int[] reverneNeighborCount;

    public SnakeAutoRepresentation(String locatorID,
            Class<LocalAbstractObject> objCls, String filename) throws IllegalArgumentException, IOException {
        // The loaded cover is not built from data, so the selection fields below keep placeholder
        // values.
        super(locatorID, Collections.EMPTY_LIST);

        nearestReverseNeighbors = 0; // NA
        stopDistance = 0.0f; // NA
        reverneNeighborCount = new int[0]; // NA

        balls = new ArrayList<>();
        FileUtils.readObjects(objCls, filename)
                .forEach(c -> balls.add(new Ball(c, c.getObjectKey(RadiusObjectKey.class).getRadius())));
    }

    public SnakeAutoRepresentation(List<LocalAbstractObject> data, int nearestReverseNeighbors) {
        this(data, nearestReverseNeighbors, 0.0f);
    }

    public SnakeAutoRepresentation(PrecomputedDistances shared, int nearestReverseNeighbors) {
        this(shared, nearestReverseNeighbors, 0.0f);
    }

    public SnakeAutoRepresentation(List<LocalAbstractObject> data, int nearestReverseNeighbors, float stopDistance) {
        super(data);
        this.stopDistance = stopDistance;
        init(nearestReverseNeighbors);
    }

    public SnakeAutoRepresentation(PrecomputedDistances shared, int nearestReverseNeighbors, float stopDistance) {
        super(shared);
        this.stopDistance = stopDistance;
        init(nearestReverseNeighbors);
    }

    private void init(int nearestReverseNeighbors) {
        this.nearestReverseNeighbors = nearestReverseNeighbors;
        balls = new ArrayList<>();
        // Indexed by the shared object index, one entry per data object.
        reverneNeighborCount = new int[shared.getObjectCount()]; // for every data object
    }

    @Override
    public String toString() {
        String base = toShortString();
        // Drops the closing bracket from toShortString so the balls can be appended inside the
        // same brackets.
        StringBuilder sb = new StringBuilder(base.substring(0, base.length()-1)); // everything except "]"
        sb.append(", ");
        boolean sep = false;
        for (Ball b : balls) {
            if (sep) {
                sb.append("; ");
            }
            sb.append(b);
            sep = true;
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toShortString() {
        // With no balls, min stays Float.MAX_VALUE in the output while the average is reported as
        // 0.
        float min = Float.MAX_VALUE, max = 0.0f, sum = 0.0f;
        for (Ball b : balls) {
            if (b.getRadius() > max) max = b.getRadius();
            if (b.getRadius() < min) min = b.getRadius();
            sum += b.getRadius();
        }
        float avg = balls.isEmpty() ? 0.0f : sum / balls.size();
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('[');
        sb.append("objects=").append(shared.getObjectCount()).append(", ");
        sb.append("rnn=").append(nearestReverseNeighbors).append(", ");
        sb.append("stopDist=").append(stopDistance).append(", ");
        sb.append("centers=").append(balls.size()).append(", ");
        sb.append("radius_min=").append(min).append(", ");
        sb.append("radius_max=").append(max).append(", ");
        sb.append("radius_avg=").append(avg).append("]");
        return sb.toString();
    }

    @Override
    public Iterator<LocalAbstractObject> getRepresentatives() {
        return new Iterator<LocalAbstractObject>() {
            final Iterator<Ball> it = balls.iterator();
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public LocalAbstractObject next() {
                return it.next().center;
            }
        };
    }

    @Override
    public int getRepresentativesCount() {
        return balls.size();
    }

    @Override
    public float getAverageRadius() {
        float sum = 0.0f;
        for (Ball b : balls)
            sum += b.getRadius();
        // Returns 0 both for no balls and for balls whose radii all sum to 0, so no division by
        // zero is possible.
        return sum == 0.0f ? sum : sum / balls.size();
    }

    @Override
    protected void select() {
        // Phase 1: Compute N-reverse nearest neighbors for each data object

        for (int i = 0; i < shared.getObjectCount(); ++i) {
            // Each object's k nearest neighbors get one vote each, so after this loop an entry
            // holds how many objects list that object among their neighbors.
            List<LocalAbstractObject> objs = getKNNObjects(shared.getObject(i), nearestReverseNeighbors);
            for (LocalAbstractObject o : objs) {
                reverneNeighborCount[shared.getIndex(o)]++;
            }
        }

        // get maximum
        Map<Integer, Integer> mapNNtoCnt = new TreeMap<>();
        int max = 0;
        for (int i = 0; i < reverneNeighborCount.length; ++i) {
            // Counts how many objects share each reverse-neighbor count, for the FINE log only;
            // max is the highest count and is the first level taken as centers.
            int cnt = 1 + mapNNtoCnt.getOrDefault(reverneNeighborCount[i], 0);
            mapNNtoCnt.put(reverneNeighborCount[i], cnt);
            if (reverneNeighborCount[i] > max)
                max = reverneNeighborCount[i];
        }

        if (logger.isLoggable(Level.FINE)) {
            // log the maximum
            logger.log(Level.FINE, "Maximum of being {0}-RNN: {1}", new Object[]{nearestReverseNeighbors, max});
            // log distribution of N-reverse nearest neighbors
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, Integer> e : mapNNtoCnt.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append(' ');
            }
            logger.log(Level.FINE, "Occurences of being {0}-RNN (rNN=obj_count): {1}", new Object[]{nearestReverseNeighbors, sb.toString()});
        }

        // Phase 2: Cover

        boolean overlapRemoved = false;
        int iterLimit = 20;
        int minCoverSize = 5;

        // The predecrement allows at most 19 passes of the level loop; setting iterLimit to 0
        // would make it run until max drops to 0 or nothing changes.
        while (--iterLimit != 0) {
            for (int i = 0; i < shared.getObjectCount(); ++i) {
                // add all objects with N-reverse nearest neighbor number equal the given maximum
                if (reverneNeighborCount[i] == max && ! isCovered(i)) {
                    setCovered(i);
                    balls.add(new Ball(shared.getObject(i), 0.0f));
                }
            }

            // Set in both branches, this decides whether the loop lowers the level again even when
            // no overlap was removed.
            final boolean repeat;
            // Fewer than minCoverSize balls only lowers the level and adds more centers; no radii
            // are computed and no balls are removed on this pass.
            if (balls.size() < minCoverSize) { // jump to upper rNN level
                repeat = true; // enforce
                --max; // jump to upper rNN level (smaller rNN)
                logger.log(Level.FINE, "Decrementing maximum of being {0}-RNN due to too few cover objects: {1}",
                        new Object[]{nearestReverseNeighbors, max});
            } else {
                // compute current radii (needed for removal of cover balls)
                computeBallRadii(false);

                // Go through the current list of all cover-balls, and if one of them is inside of the other, remove it.
                List<BallPair> overlaps = new ArrayList<>();
                Iterator<Ball> iter = balls.iterator();
                while (iter.hasNext()) {
                    Ball b = iter.next();
                    // Remove ball with no objects inside
                    if (b.radius == 0.0f) {
                        iter.remove();
                        // A negative radius is the marker for a removed ball; the overlap pass
                        // below skips pairs that hold such a ball.
                        b.setRadius(-1.0f);
                        logger.log(Level.FINE, "Removing zero-radius ball {0}", b);
                        continue;
                    }
                    int bIdx = shared.getIndex(b.center);
                    float [] bDists = shared.getDistances(bIdx);
                    // Check the distance to all other balls
                    for (Ball bOn : balls) {

                        // currently processed ball
                        if (b == bOn)
                            continue;

                        // check distances
                        float d = bDists[shared.getIndex(bOn.center)];
                        // Containment test: b lies wholly inside bOn when its radius plus the
                        // distance between the centers fits in bOn's radius, e.g. 1 + 2 <= 3.
                        if (b.radius + d <= bOn.radius) {
                            // The currently processed ball is inside the other, hence, it is redundant and can be removed
                            iter.remove();
                            logger.log(Level.FINE, "Removing ball {0} because it is covered by ball {1}", new Object[]{b, bOn});
                            b.setRadius(-1.0f); // marks the ball as removed
                            // Leaving the inner loop at once is required; iterating balls again
                            // after iter.remove() would throw a ConcurrentModificationException.
                            break; // iteration over balls would fail later
                        } else {
                            // balls overlap (possible after adding new balls), or are very close each other
                            if (d <= Math.min(b.radius, bOn.radius)) {
                                // Once both balls are no larger than stopDistance, they are kept;
                                // with the default stopDistance of 0 this never applies to balls
                                // of positive radius.
                                if (stopDistance >= Math.max(b.radius, bOn.radius)) {
                                    // both involved balls already reached the stop distance
                                    logger.log(Level.FINE,
                                            "Too small balls, so stoping: stopDists={0}, radius1={1}, radius2={2}",
                                            new Object[]{stopDistance, b.radius, bOn.radius});
                                } else {
                                    // Add overlap
                                    overlaps.add(new BallPair(b, bOn, d));
                                }
                            }
                        }
                    } // for_each other balls
                } // for_each balls for overlap removal

                // Measured before overlap removal, so removals made just below do not set repeat
                // for this pass.
                repeat = balls.size() < minCoverSize;
                overlapRemoved = false;
                for (BallPair bp : overlaps) {
                    // check, if none of the pair is removed yet
                    if (bp.left.getRadius() >= 0.0f && bp.right.getRadius() >= 0.0f) {
                        overlapRemoved = true;
                        logger.log(Level.FINE, "Too close balls, removing the one covering fewer objects: "
                                + "dist={0}, objectsI={1}, objectsJ={2}",
                                new Object[]{bp.distance, bp.left.coveredObjects, bp.right.coveredObjects});
                        // On a tie the right ball is removed.
                        if (bp.left.coveredObjects < bp.right.coveredObjects) {
                            balls.remove(bp.left);
                            bp.left.setRadius(-1.0f); // marks the ball as removed
                        } else {
                            balls.remove(bp.right);
                            bp.right.setRadius(-1.0f); // marks the ball as removed
                        }
                    }
                }

                // decrease maximum of being rNN if there were some balls removed in the current step
                if (overlapRemoved || repeat) {
                    --max;
                    logger.log(Level.FINE, "Decrementing maximum of being {0}-RNN: {1}",
                            new Object[]{nearestReverseNeighbors, max});
                }
            }

            // check termination condition
            if (max <= 0 || (!repeat && !overlapRemoved))
                break;
        }

        // The final pass marks every object as covered so the result covers all data.
        computeBallRadii(true);
    }

    /** Compute ball radii with given centers. Set covered objects so that they does not influence the next rNN level. */
    private void computeBallRadii(boolean setAsCovered) {
        // Without this, getNearestBall would return null and the loop below would fail.
        if (balls.isEmpty()) // prevent selection from an empty collection
            return;
        // Clear all radii and coveredBall
        balls.forEach(b -> b.clear());
        // assign every object to its nearest ball
        for (int i = 0; i < shared.getObjectCount(); i++) {
            BallDistPair nearest = getNearestBall(shared.getObject(i));
            if (nearest.ball.getRadius() < nearest.distance) {
                nearest.ball.setRadius(nearest.distance);
            }
            nearest.ball.incrCoveredObjects();
            // Only the final call marks objects; intermediate calls only size the balls so
            // containment can be checked.
            if (setAsCovered) setCovered(i); // covers an object only to prevent it being selected from the cover
        }
    }

    /**
     * Uses precomputed distances, so center must be one of the shared data objects; returns null
     * when there are no balls.
     */
    protected BallDistPair getNearestBall(LocalAbstractObject center) {
        final int centerIdx = shared.getIndex(center);
        final float [] dists = shared.getDistances(centerIdx);
        float distMin = Float.MAX_VALUE;
        Ball ballMin = null;
        for (Ball b : balls) {
            final int ballIdx = shared.getIndex(b.center);
            if (dists[ballIdx] < distMin) {
                distMin = dists[ballIdx];
                ballMin = b;
            }
        }
        if (ballMin != null) {
            return new BallDistPair(ballMin, distMin);
        } else {
            return null; // there are no balls
        }
    }

    private List<LocalAbstractObject> getCenters() {
        List<LocalAbstractObject> lst = new ArrayList<LocalAbstractObject>(balls.size());
        for (Ball b : balls)
            lst.add(b.center);
        return lst;
    }

    /**
     * Returns true if the object <code>o</code> is covered in this object cover.
     * @param o the object to query if it is covered by this object
     * @return true if the object <code>o</code> is covered in this object cover
     */
    @Override
    public boolean isExternalCovered(LocalAbstractObject o) {
        for (Ball b : balls) {
            // Uses a direct distance computation, so o need not be part of the shared data.
            if (o.getDistance(b.center) <= b.radius)
                return true;
        }
        return false;
    }

    public static class Ball {
        private LocalAbstractObject center;
        private float radius;
        private int coveredObjects;

        public Ball(LocalAbstractObject center, float radius) {
            this.center = center;
            this.radius = radius;
        }

        public void clear() {
            setRadius(0.0f);
            coveredObjects = 0;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        public float getRadius() {
            return radius;
        }

        private void incrCoveredObjects() {
            ++coveredObjects;
        }

        public int getCoveredObjects() {
            return coveredObjects;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("center=").append(center).append(", radius=").append(radius);
            return sb.toString();
        }
    }

    public static class BallDistPair {
        public final Ball ball;
        public final float distance;
        public BallDistPair(Ball ball, float distance) {
            this.ball = ball;
            this.distance = distance;
        }
    }

    public static class BallPair {
        public final Ball left;
        public final Ball right;
        public final float distance;
        public BallPair(Ball left, Ball right, float dist) {
            this.left = left;
            this.right = right;
            this.distance = dist;
        }
    }

}
