/*
 * Hull representation whose select step adds to the hull, for each object, the object farthest
 * from it in the shared distance matrix, then recomputes coverage.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import java.io.IOException;
import java.util.List;

import messif.objects.LocalAbstractObject;
import messif.utility.FileUtils;

public class FVDMRepresentation extends AbstractHullRepresentation<FVDMRepresentation> {

    /**
     * Adds every object loaded from the file to the hull right away.
     */
    public FVDMRepresentation(String locatorID, Class<LocalAbstractObject> objCls, String filename) throws IllegalArgumentException, IOException {
        super(locatorID, FileUtils.readObjects(objCls, filename));
        hull.addAll(getObjects());
    }

    public FVDMRepresentation(List<LocalAbstractObject> data) {
        super(data);
    }

    public FVDMRepresentation(PrecomputedDistances shared) {
        super(shared);
    }

    @Override
    protected void select() {
        fvdmSelect();
    
        // Coverage is set only after the hull is complete, so it reflects the final hull.
        setCoveredByHull();
    }

    /**
     * Adds the farthest object of every object to the hull.
     */
    private void fvdmSelect() {
        for (int i = 0; i < shared.getObjectCount(); i++) {
            float[] dists = shared.getDistances(i);
            float max = dists[0];
            int maxIdx = 0;
            // The strict > keeps the first index on ties, so the row [0, 5, 5] selects index 1.
            // The contains check below lets each chosen object enter the hull only once.
            for (int j = 1; j < shared.getObjectCount(); j++) {
                float d = dists[j];
                if (d > max) {
                    max = d;
                    maxIdx = j;
                }
            }
            LocalAbstractObject hoNew = shared.getObject(maxIdx);
            if (!hull.contains(hoNew)) {
                hull.add(hoNew);
            }
        }

    }

    /**
     * Adds object i when its distance to some j equals j's maximum distance, using exact float
     * equality. getMaxDist(j) is recomputed for every pair.
     */
    private void fvdmSelectByPaper() {
        // adds each object that is the farthest one from some object
        for (int i = 0; i < shared.getObjectCount(); i++) {
            for (int j = 0; j < shared.getObjectCount(); j++) {
                float maxFromJ = getMaxDist(j);
                if (maxFromJ == shared.getDistance(i, j)) {
                    hull.add(shared.getObject(i));
                    break;
                }
            }
        }
    }

}
