/*
 * Covers a set of objects with one ball, made of a center object and a radius, either loaded from
 * a file or built around the medoid in select(). An outside object counts as covered when its
 * distance to the center is at most the radius.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import cz.muni.fi.disa.similarityoperators.cover.types.BallBasedCover;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.RadiusObjectKey;
import messif.utility.FileUtils;

public class BallRepresentation extends AbstractRepresentation<BallRepresentation> implements BallBasedCover {

    private LocalAbstractObject center;
    private float radius;

    /**
     * Only the first object read from the file is used, and its RadiusObjectKey supplies the
     * radius. The shared object list is empty.
     */
    public BallRepresentation(String locatorID, Class<LocalAbstractObject> objCls, String filename) throws IllegalArgumentException, IOException {
        super(locatorID, Collections.EMPTY_LIST);
        center = FileUtils.readObjects(objCls, filename).get(0);
        radius = center.getObjectKey(RadiusObjectKey.class).getRadius();
    }        
    
    public BallRepresentation(List<LocalAbstractObject> data) {
        super(data);
    }

    public BallRepresentation(PrecomputedDistances shared) {
        super(shared);
    }

    /**
     * getRadius derives the radius from the new center and the shared objects before
     * setCoveredByBall marks coverage with it.
     */
    public void setCenter(LocalAbstractObject center) {
        this.center = center;
        this.radius = getRadius(center, shared.getObjects());
        setCoveredByBall(center, radius);
    }

    /**
     * Reuses the current center, so a center must already be set.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        setCoveredByBall(center, radius);
    }
    
    /**
     * Build picks the medoid of the shared objects as the center, which also fixes the radius
     * through setCenter.
     */
    @Override protected void select() {
        setCenter(getMedoid());
    }

    @Override
    public boolean isExternalCovered(LocalAbstractObject o) {
        return o.getDistance(center) <= radius;
    }
    
    /**
     * Unlike isExternalCovered, this also returns the distance: with radius 2, an object at
     * distance 2.5 gets rank (false, 2.5).
     */
    public CoverRank getExternalCoverRank(LocalAbstractObject o) {
        float d = o.getDistance(center);
        return new CoverRank(d <= radius, d);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('[');
        sb.append("objects=").append(shared.getObjectCount()).append(", ");
        sb.append("center=").append(center).append(", ");
        sb.append("radius=").append(radius).append(']');
        return sb.toString();
    }
    
    @Override
    public String toShortString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('[');
        if (locatorID != null) {
            sb.append("id=").append(locatorID).append(", ");
        }
        sb.append("objects=").append(shared.getObjectCount()).append(", ");
        sb.append("radius=").append(radius).append(']');
        return sb.toString();
    }

    @Override
    public Iterator<LocalAbstractObject> getRepresentatives() {
        return (Collections.singletonList(center)).iterator();
    }

    @Override
    public int getRepresentativesCount() {
        return 1;
    }

    @Override
    public float getAverageRadius() {
        return radius;
    }
    
}
