/*
 * Keeps a disjoint-set forest over the objects of a PrecomputedDistances set and addresses each
 * object by its index there. union merges two sets by rank, find returns a set's root and
 * compresses the path, and numberOfGroups counts the sets that remain. createGrouping and
 * getFinalGroups then turn the forest into groups keyed by root.
 */
package cz.muni.fi.disa.similarityoperators.utils;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import messif.objects.LocalAbstractObject;

public class UnionFind {

    private AbstractRepresentation.PrecomputedDistances objects;
    /**
     * rank is an upper bound on a root's tree height. Union by rank keeps it at most log2 of the
     * object count, so a byte suffices.
     */
    private byte[] rank;
    private int[] parent;
    private int numberOfGroups;
 
    public UnionFind(AbstractRepresentation.PrecomputedDistances objects) {
        rank = new byte[objects.getObjectCount()];
        parent = new int[objects.getObjectCount()];

        for (int i = 0; i < objects.getObjectCount(); i++) {
            makeSet(objects.getObject(i), i);
        }
        numberOfGroups = objects.getObjectCount(); // every object starts in its own group
        
        this.objects = objects; 
    }
 
    public void makeSet(LocalAbstractObject x, int i) {
        rank[i] = 0;
        parent[i] = i;
    }
 
    /**
     * The recursion reaches the root and then points each node on the path straight at it, so
     * later finds from those nodes take one step.
     */
    public LocalAbstractObject find(LocalAbstractObject x) {
        int index = objects.getIndex(x);
        
        if (index != parent[index]) {
            LocalAbstractObject grandParent = find(objects.getObject(parent[index])); // recursively go up the parents
            parent[index] = objects.getIndex(grandParent);
        }
        return objects.getObject(parent[index]);
    }

    public int getNumberOfGroups() {
        return numberOfGroups;
    }
    
    public List<LocalAbstractObject> getObjects() {
        return objects.getObjects();
    } 
    
    public AbstractRepresentation.PrecomputedDistances getPrecomputedDistances() {
        return objects;
    }
 
    public void union(LocalAbstractObject x, LocalAbstractObject y) {
        LocalAbstractObject rootX = find(x);
        LocalAbstractObject rootY = find(y);
        int rootXIdx = objects.getIndex(rootX);
        int rootYIdx = objects.getIndex(rootY);
 
        if (rootXIdx == rootYIdx) { // x and y are already in the same set
            return;
        }
 
        // The lower-rank root goes under the higher one, so tree height does not grow. On a tie,
        // y's root goes under x's and x's rank rises; for example, ranks 0 and 0 give x's root
        // rank 1.
        if (rank[rootXIdx] < rank[rootYIdx]) {
            parent[rootXIdx] = rootYIdx;
        } else if (rank[rootXIdx] > rank[rootYIdx]) {
            parent[rootYIdx] = rootXIdx;
        } else {
            parent[rootYIdx] = rootXIdx;
            rank[rootXIdx]++;
        }
        numberOfGroups--;
    }
    

    public ObjectGroups createGrouping() {
        ObjectGroups data = new ObjectGroups(objects);

        for (int i=0; i<parent.length; i++) {
            int parentIdx = objects.getIndex(find(objects.getObject(i))); // root of the set
            Integer clusterIdx = data.groupIndexes.get(parentIdx);
            data.objects.getObject(i);
            // groupIndexes starts at -1 for every index, and the root's entry is set when the
            // first member of its set is seen. All later members of the set, the root included,
            // then join that group in whatever order they come.
            if (clusterIdx == -1) {
                Set<Integer> newGroup = new HashSet<>();
                newGroup.add(i);
                data.groups.add(newGroup);
                data.groupIndexes.put(i, data.groups.size() -1);
                data.groupIndexes.put(parentIdx, data.groups.size() -1);
            } else {
                data.groups.get(clusterIdx).add(i);
                data.groupIndexes.put(i, clusterIdx);
            }
        }
        return data;
    }
    
    /**
     * Groups are keyed by root index, so their order follows HashMap iteration. Within a group,
     * objects keep ascending index order.
     */
    public List<List<LocalAbstractObject>> getFinalGroups() {
        Map<Integer, List<LocalAbstractObject>> groups = new HashMap<>();
        for (int i=0; i<parent.length; i++) {
            int parentIdx = objects.getIndex(find(objects.getObject(i))); // root of the set
            List<LocalAbstractObject> cluster = groups.get(parentIdx);
            if (cluster == null) cluster = new ArrayList<>();
            cluster.add(objects.getObject(i));
            groups.put(parentIdx, cluster);
        }
        return new ArrayList<>(groups.values());
    }
    
    public void printParent() {
        for (int i=0; i<parent.length; i++) {
            System.out.println(i + " parent - " + parent[i]);
        }
    }
}
