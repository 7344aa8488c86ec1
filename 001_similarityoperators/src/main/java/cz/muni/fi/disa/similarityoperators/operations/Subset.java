/*
 * Reports whether every hull point of the first hull is covered by the second, with k limiting the
 * second hull's points checked (0 uses all).
 */
package cz.muni.fi.disa.similarityoperators.operations;

import cz.muni.fi.disa.similarityoperators.cover.HullRepresentation;

import java.util.ArrayList;
import java.util.List;

import messif.objects.LocalAbstractObject;

public class Subset {
    public static boolean isSubset(HullRepresentation firstHull, HullRepresentation secondHull, int k) {
        List<LocalAbstractObject> coveredList = new ArrayList<>();
        List<LocalAbstractObject> firstHullData = firstHull.getHull();
        Intersection.getHullCoveredObjects(firstHullData, secondHull, coveredList, k);
        return coveredList.size() == firstHullData.size();
    }
}
