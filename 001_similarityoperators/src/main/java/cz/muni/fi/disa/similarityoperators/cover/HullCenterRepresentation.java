/*
 * Hull representation with an externally set center object. Its external cover rank keeps the
 * hull's covered flag but replaces the rank with the distance to that center.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import java.util.List;

import messif.objects.LocalAbstractObject;

public class HullCenterRepresentation extends HullRepresentation {

    private LocalAbstractObject center;

    public HullCenterRepresentation(List<LocalAbstractObject> data) {
        super(data);
    }

    public HullCenterRepresentation(PrecomputedDistances shared) {
        super(shared);
    }

    public LocalAbstractObject getCenter() {
        return center;
    }

    public void setCenter(LocalAbstractObject center) {
        this.center = center;
    }

    /**
     * setCenter must be called first, because center.getLocatorURI() is dereferenced here. Both
     * the hull rank and the center distance are logged to standard error before the rank is
     * replaced.
     */
    @Override
    public CoverRank getExternalCoverRank(LocalAbstractObject o) {
        CoverRank rank = super.getExternalCoverRank(o);

        float d = o.getDistance(center);
        System.err.println("HullRank: ID=" + getLocatorID() + ", hull_center=" + center.getLocatorURI() + ", obj=" + o.getLocatorURI() + ", hullrank=" + rank.rank + ", centerrank=" + d + ",covered=" + (rank.isCovered() ? 1 : 0));
        rank.rank = d;

        return rank;
    }

}
