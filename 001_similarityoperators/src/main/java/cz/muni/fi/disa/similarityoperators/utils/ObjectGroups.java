/*
 * Holds one partition of the objects in a PrecomputedDistances set. groups lists each group as a
 * set of object indexes, and groupIndexes maps every index to its group, starting at -1 for no
 * group. shuffleArray is a random permutation of all indexes.
 */
package cz.muni.fi.disa.similarityoperators.utils;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Grouping of objects together with a shuffled order of object indexes
 */
public class ObjectGroups {

    public AbstractRepresentation.PrecomputedDistances objects;
    public Integer[] shuffleArray;
    public HashMap<Integer, Integer> groupIndexes;
    public List<Set<Integer>> groups;

    public ObjectGroups(AbstractRepresentation.PrecomputedDistances objects) {
        this.objects = objects;
        this.groupIndexes = new HashMap<>();
        this.groups = new ArrayList<>();

        this.shuffleArray = new Integer[objects.getObjectCount()];
        for (int i = 0; i < objects.getObjectCount(); i++) {
            groupIndexes.put(i, -1);
            shuffleArray[i] = i;
        }
        // Arrays.asList is backed by shuffleArray, so the shuffle reorders the array itself.
        List<Integer> list = Arrays.asList(shuffleArray);
        Collections.shuffle(list);
        list.toArray(shuffleArray);
    }
}
