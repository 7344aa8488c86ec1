package mindex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import messif.objects.LocalAbstractObject;

import mindex.navigation.VoronoiCell;
import mindex.navigation.VoronoiInternalCell;

/**
 * Helpers of the M-Index.
 */
public class MetricIndexes {
    /** The logger of the M-Index */
    public static final Logger logger = Logger.getLogger("mindex");

    /**
     * @param object an object
     * @return the pivot permutation chained to the object, or null
     */
    public static MIndexPP readMIndexPP(LocalAbstractObject object) {
        // The object's filter looked up by the class MIndexPP; null when none is chained.
        return object.getDistanceFilter(MIndexPP.class);
    }

    /**
     * @param <T> the class of the objects
     * @param root the root of a tree
     * @param level the level, 0 being the root itself
     * @return the internal cells on that level
     */
    public static <T> List<VoronoiInternalCell<T>> getAllChildrenOnLevel(VoronoiInternalCell<T> root, int level) {
        // Level 0 gives the root alone in a mutable list; a level deeper than the tree gives an
        // empty list.
        if (level == 0) return new ArrayList<>(Collections.singletonList(root));
        List<VoronoiInternalCell<T>> res = new ArrayList<>();
        for (VoronoiInternalCell<T> cell : getAllChildrenOnLevel(root, level - 1)) {
            for (Iterator<Map.Entry<Short, VoronoiCell<T>>> it = cell.getChildNodes(); it.hasNext();) {
                VoronoiCell<T> child = it.next().getValue();
                // Leaves are left out, so a level holding only leaves gives an empty list.
                if (child instanceof VoronoiInternalCell) res.add((VoronoiInternalCell<T>) child);
            }
        }
        return res;
    }
}
