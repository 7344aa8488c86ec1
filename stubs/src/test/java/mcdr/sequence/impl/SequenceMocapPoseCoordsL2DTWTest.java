package mcdr.sequence.impl;

import org.junit.Test;

import static org.junit.Assert.*;

public class SequenceMocapPoseCoordsL2DTWTest {

    @Test
    public void distanceIsDynamicTimeWarpingOverPoses() {
        SequenceMocapPoseCoordsL2DTW three = new SequenceMocapPoseCoordsL2DTW("0,0;1,0;2,0");
        SequenceMocapPoseCoordsL2DTW two = new SequenceMocapPoseCoordsL2DTW("0,0;2,0");
        // the best warping path pairs (0,0)-(0,0), (1,0)-(2,0) and (2,0)-(2,0): 0 + 1 + 0
        assertEquals(1f, three.getDistance(two), 1e-6);
        assertEquals(1f, two.getDistance(three), 1e-6);
        // a shifted copy: every pose 5 away (3-4-5 triangle)
        assertEquals(10f, two.getDistance(new SequenceMocapPoseCoordsL2DTW("3,4;5,4")), 1e-6);
    }
}
