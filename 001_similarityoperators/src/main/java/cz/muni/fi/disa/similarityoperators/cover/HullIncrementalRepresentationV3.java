/*
 * Runs the same in-place merging but pairs each hull with its nearest among all valid hulls, not
 * only those unprocessed this round.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import java.util.List;

import messif.objects.LocalAbstractObject;

public class HullIncrementalRepresentationV3 extends HullIncrementalRepresentationV2 {

    public HullIncrementalRepresentationV3(List<LocalAbstractObject> data) {
        super(data, false);
    }

    public HullIncrementalRepresentationV3(PrecomputedDistances shared) {
        super(shared, false);
    }
}
