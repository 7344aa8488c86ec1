/*
 * Builds hulls over three square grids in setUp and checks the set operations of Containment,
 * Subset, Union and Intersection, using points whose position relative to the squares is plain
 * from their coordinates.
 */
package cz.muni.fi.disa.similarityoperators.operations;

import cz.muni.fi.disa.similarityoperators.TestData;
import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;
import cz.muni.fi.disa.similarityoperators.cover.HullRepresentation;

import java.util.ArrayList;
import java.util.List;

import messif.objects.LocalAbstractObject;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SetOperationsTest {
    private HullRepresentation left;   // square [0,4]x[0,4]
    private HullRepresentation right;  // square [3,7]x[0,4]
    private HullRepresentation inner;  // square [1,3]x[1,3]

    @Before
    public void setUp() {
        // grid(prefix, x, y, 5) spans x to x+4, so left and right share the strip where x is in
        // [3,4].
        left = new HullRepresentation(TestData.grid("l", 0, 0, 5)).build();
        right = new HullRepresentation(TestData.grid("r", 3, 0, 5)).build();
        inner = new HullRepresentation(TestData.grid("i", 1, 1, 3)).build();
    }

    @Test
    public void containment() {
        assertTrue(Containment.isContainedInHull(left, TestData.vector("q", 2, 2)));
        assertFalse(Containment.isContainedInHull(left, TestData.vector("q", 10, 2)));
    }

    @Test
    public void subset() {
        assertTrue(Subset.isSubset(inner, left, 0));
        assertFalse(Subset.isSubset(left, inner, 0));
    }

    @Test
    public void unionOfHullPointsCoversBothSets() {
        // (1,2) lies only in left and (6,2) only in right, so covering both shows the union spans
        // both sets, while (20,2) lies outside both.
        HullRepresentation union = Union.ComputeUnionOnHullPoints(left, right);
        assertTrue(union.isExternalCovered(TestData.vector("q", 1, 2)));
        assertTrue(union.isExternalCovered(TestData.vector("q", 6, 2)));
        assertFalse(union.isExternalCovered(TestData.vector("q", 20, 2)));
    }

    @Test
    public void unionOnDataIsCheckedAgainstItsData() throws Exception {
        // Two 5x5 grids 10 apart, on x in [0,4] and [10,14]; the union is built from all 50
        // objects, and CheckCoveredByHull is expected to print nothing for them.
        List<LocalAbstractObject> all = new ArrayList<>(TestData.grid("l", 0, 0, 5));
        all.addAll(TestData.grid("r", 10, 0, 5));
        AbstractRepresentation.PrecomputedDistances shared = new AbstractRepresentation.PrecomputedDistances(all);
        HullRepresentation union = Union.ComputeUnionOnData(shared);
        String notCovered = TestData.captureOut(() -> Union.CheckCoveredByHull(shared, union, 0));
        assertEquals("", notCovered);
    }

    @Test
    public void intersectionOfOverlappingHulls() {
        // left and right overlap on x in [3,4], while the grid at (20,20) is far from left.
        assertTrue(Intersection.doesIntersectionExist(left, right, 0));
        assertFalse(Intersection.doesIntersectionExist(left, new HullRepresentation(TestData.grid("f", 20, 20, 3)).build(), 0));
        HullRepresentation both = Intersection.computeIntersection(left, right);
        // (-1,2) is covered by the left hull only and (6,2) by the right one only
        assertTrue(both.isExternalCovered(TestData.vector("q", 3.5f, 2)));
        assertFalse(both.isExternalCovered(TestData.vector("q", -1, 2)));
        assertFalse(both.isExternalCovered(TestData.vector("q", 6, 2)));
    }
}
