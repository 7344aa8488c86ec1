/*
 * Static helpers that test whether one object lies inside a hull by delegating to the hull's
 * isExternalCovered, optionally passing k through.
 */
package cz.muni.fi.disa.similarityoperators.operations;

import cz.muni.fi.disa.similarityoperators.cover.HullRepresentation;

import messif.objects.LocalAbstractObject;

public class Containment {

    public static boolean isContainedInHull(HullRepresentation hull, LocalAbstractObject object) {
        return hull.isExternalCovered(object);
    }

    public static boolean isContainedInHull(HullRepresentation hull, LocalAbstractObject object, int k) {
        return hull.isExternalCovered(object, k);
    }

}
