/*
 * Checks the similarity group-by operators on small data sets with known geometry: SGBAll, SGBAny
 * and SGBVote, their _N variants that return ObjectGroups, and the _Shuffle variants whose group
 * indexes pass through shuffleArray. The members helper turns ObjectGroups results back into
 * object lists, and prefixes reduces them to letters, so assertions compare grids rather than
 * indexes. The SoftSGBStrategies tests start from such groups and check which extra clusters each
 * object receives, and the last test parses the text output of write.
 */
package cz.muni.fi.disa.similarityoperators.groupBy;

import cz.muni.fi.disa.similarityoperators.TestData;
import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation.PrecomputedDistances;
import cz.muni.fi.disa.similarityoperators.utils.ObjectGroups;
import cz.muni.fi.disa.similarityoperators.utils.OverlapType;
import cz.muni.fi.disa.similarityoperators.utils.QueryType;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import messif.objects.LocalAbstractObject;

import org.junit.Test;

import static org.junit.Assert.*;

public class GroupByTest {

    /** Three 3x3 grids, "a" at (0,0), "b" at (6,0) and "c" at (20,0). */
    private static PrecomputedDistances clusters() {
        // Each grid spans 2 on both axes, giving a diameter of about 2.83; a and b are 4 apart (x
        // = 2 to 6) and b and c are 12 apart, so a range between about 2.83 and 4 keeps every grid
        // whole and separate.
        List<LocalAbstractObject> lst = new ArrayList<>(TestData.grid("a", 0, 0, 3));
        lst.addAll(TestData.grid("b", 6, 0, 3));
        lst.addAll(TestData.grid("c", 20, 0, 3));
        return new PrecomputedDistances(lst);
    }

    /** Ten points on a line, one apart, named p0 ... p9. */
    private static PrecomputedDistances chain() {
        List<LocalAbstractObject> lst = new ArrayList<>();
        for (int i = 0; i < 10; i++) lst.add(TestData.vector("p" + i, i, 0));
        return new PrecomputedDistances(lst);
    }

    /** The set of groups, each as the set of the first letters of its members' locators. */
    private static Set<String> prefixes(List<List<LocalAbstractObject>> groups) {
        // Besides summarizing, this asserts that every group has 9 members, so it only fits the
        // clusters data; a group mixing grids would show as [a, b] and would not match THREE.
        Set<String> res = new TreeSet<>();
        for (List<LocalAbstractObject> g : groups) {
            Set<Character> p = new TreeSet<>();
            for (LocalAbstractObject o : g) p.add(o.getLocatorURI().charAt(0));
            assertEquals(9, g.size());
            res.add(p.toString());
        }
        return res;
    }

    /**
     * Each group's index set is checked against groupIndexes, which must map every member back to
     * that group's position; the index then selects the object directly or, for shuffled
     * operators, through shuffleArray, since their indexes refer to shuffled positions.
     */
    private static List<List<LocalAbstractObject>> members(ObjectGroups groups, boolean shuffled) {
        List<List<LocalAbstractObject>> res = new ArrayList<>();
        for (Set<Integer> g : groups.groups) {
            List<LocalAbstractObject> lst = new ArrayList<>();
            for (Integer idx : g) {
                assertEquals(res.size(), (int) groups.groupIndexes.get(idx));
                lst.add(groups.objects.getObject(shuffled ? groups.shuffleArray[idx] : idx));
            }
            res.add(lst);
        }
        return res;
    }

    private static final Set<String> THREE = new HashSet<>(java.util.Arrays.asList("[a]", "[b]", "[c]"));

    @Test
    public void allOperatorsFindSeparatedClusters() {
        PrecomputedDistances data = clusters();
        // With range 3, every operator must return exactly one group per grid.
        assertEquals(THREE, prefixes(new SGBAll().executeQuery(data, QueryType.RANGE, 3, OverlapType.JOIN_ANY)));
        assertEquals(THREE, prefixes(new SGBAny().executeQuery(data, QueryType.RANGE, 3)));
        assertEquals(THREE, prefixes(new SGBVote().executeQuery(data, QueryType.RANGE, 3)));
        assertEquals(THREE, prefixes(members(new SGBAll_N(data).executeQuery(QueryType.RANGE, 3, OverlapType.JOIN_ANY), false)));
        assertEquals(THREE, prefixes(members(new SGBAny_N(data).executeQuery(QueryType.RANGE, 3), false)));
        assertEquals(THREE, prefixes(members(new SGBVote_N(data).executeQuery(QueryType.RANGE, 3), false)));
        assertEquals(THREE, prefixes(members(new SGBAll_N_Shuffle(data).executeQuery(QueryType.RANGE, 3, OverlapType.JOIN_ANY), true)));
        assertEquals(THREE, prefixes(members(new SGBVote_N_Shuffle(data).executeQuery(QueryType.RANGE, 3), true)));
    }

    @Test
    public void allNeedsEveryMemberInRangeWhileAnyAndVoteChain() {
        PrecomputedDistances data = chain();
        // On the chain only neighbours 1 apart are within 1.5, so a group whose members must all
        // be in range holds at most two points, giving 10 / 2 = 5; the Any and Vote operators are
        // expected to join the whole chain into one group.
        assertEquals(5, new SGBAll().executeQuery(data, QueryType.RANGE, 1.5, OverlapType.JOIN_ANY).size());
        assertEquals(5, new SGBAll_N(data).executeQuery(QueryType.RANGE, 1.5, OverlapType.JOIN_ANY).groups.size());
        assertEquals(1, new SGBAny().executeQuery(data, QueryType.RANGE, 1.5).size());
        assertEquals(1, new SGBAny_N(data).executeQuery(QueryType.RANGE, 1.5).groups.size());
        assertEquals(1, new SGBVote().executeQuery(data, QueryType.RANGE, 1.5).size());
        assertEquals(1, new SGBVote_N(data).executeQuery(QueryType.RANGE, 1.5).groups.size());
    }

    @Test
    public void knnQueryTakesTheKNearest() {
        // with k = 2 every point joins its own nearest neighbour's group
        List<List<LocalAbstractObject>> groups = new SGBAny().executeQuery(clusters(), QueryType.kNN, 2);
        // Groups from the shuffled Vote operator are appended to the SGBAny groups so that one
        // loop checks both.
        groups.addAll(members(new SGBVote_N_Shuffle(clusters()).executeQuery(QueryType.kNN, 2), true));
        for (List<LocalAbstractObject> g : groups) {
            char p = g.get(0).getLocatorURI().charAt(0);
            for (LocalAbstractObject o : g) assertEquals(p, o.getLocatorURI().charAt(0));
        }
    }

    @Test
    public void overlapTypeDecidesBetweenFullCandidateGroups() {
        // p0 and p2 form groups of their own (distance 2), p1 is within 1.5 of both
        List<LocalAbstractObject> lst = new ArrayList<>();
        lst.add(TestData.vector("p0", 0, 0));
        lst.add(TestData.vector("p2", 2, 0));
        // p1 is placed last, at index 2, after both of the points it is near; the ELIMINATE check
        // reads that index.
        lst.add(TestData.vector("p1", 1, 0));
        PrecomputedDistances data = new PrecomputedDistances(lst);
        // JOIN_ANY puts p1 into one of the two existing groups, FORM_NEW_GROUP gives it a third
        // group of its own, and ELIMINATE leaves it in none, marked -1 in groupIndexes.
        assertEquals(2, new SGBAll().executeQuery(data, QueryType.RANGE, 1.5, OverlapType.JOIN_ANY).size());
        assertEquals(3, new SGBAll().executeQuery(data, QueryType.RANGE, 1.5, OverlapType.FORM_NEW_GROUP).size());
        ObjectGroups eliminated = new SGBAll_N(data).executeQuery(QueryType.RANGE, 1.5, OverlapType.ELIMINATE);
        assertEquals(2, eliminated.groups.size());
        assertEquals(-1, (int) eliminated.groupIndexes.get(2));
    }

    @Test
    public void softHullStrategyAddsNearbyClusters() {
        ObjectGroups groups = new SGBAll_N_Shuffle(clusters()).executeQuery(QueryType.RANGE, 3, OverlapType.JOIN_ANY);
        // The a and b grids are 4 apart, under 4.5, while c is 12 from b, so only a and b objects
        // may gain a second cluster; each list starts with the object's own group and holds at
        // most 2 entries.
        HashMap<Integer, List<Integer>> soft = new SoftSGBStrategies(groups).hullClusteringStrategy(4.5, 2);
        assertEquals(27, soft.size());
        boolean abLinked = false;
        for (int i = 0; i < 27; i++) {
            List<Integer> ids = soft.get(i);
            assertEquals((int) groups.groupIndexes.get(i), (int) ids.get(0));
            char p = groups.objects.getObject(groups.shuffleArray[i]).getLocatorURI().charAt(0);
            if (p == 'c') assertEquals(1, ids.size());
            if (ids.size() > 1) {
                assertEquals(2, ids.size());
                int other = ids.get(1);
                // Any member of the linked group identifies its grid, because every group here is
                // one whole grid.
                char q = groups.objects.getObject(groups.shuffleArray[groups.groups.get(other).iterator().next()]).getLocatorURI().charAt(0);
                assertEquals(p == 'a' ? 'b' : 'a', q);
                abLinked = true;
            }
        }
        assertTrue(abLinked);
    }

    @Test
    public void softMedoidStrategyAddsTheNearestOtherCluster() {
        ObjectGroups groups = new SGBAll_N_Shuffle(clusters()).executeQuery(QueryType.RANGE, 3, OverlapType.JOIN_ANY);
        // The grid centers are (1,1), (7,1) and (21,1), so b is 6 from a and 14 from c.
        HashMap<Integer, List<Integer>> soft = new SoftSGBStrategies(groups).knnMedoidsClusteringStrategy(100, 2);
        for (int i = 0; i < 27; i++) {
            List<Integer> ids = soft.get(i);
            assertEquals(2, ids.size());
            char p = groups.objects.getObject(groups.shuffleArray[i]).getLocatorURI().charAt(0);
            char q = groups.objects.getObject(groups.shuffleArray[groups.groups.get(ids.get(1)).iterator().next()]).getLocatorURI().charAt(0);
            // a and c are both nearest to b, b to a
            assertEquals(p == 'b' ? 'a' : 'b', q);
        }
    }

    @Test
    public void softKnnStrategyListsEveryObjectWithTheClusterNearestToItsMedoid() {
        // clusters in data order, so the first objects all lie in cluster 0
        ObjectGroups groups = new ObjectGroups(clusters());
        // Builds the grouping by hand with an identity shuffle and group i / 9, opening a new set
        // at every ninth index so that a group's list position equals its number.
        for (int i = 0; i < 27; i++) {
            groups.shuffleArray[i] = i;
            groups.groupIndexes.put(i, i / 9);
            if (i % 9 == 0) groups.groups.add(new HashSet<>());
            groups.groups.get(i / 9).add(i);
        }
        HashMap<Integer, List<Integer>> soft = new SoftSGBStrategies(groups).knnClusteringStrategy(100, 2);
        assertEquals(27, soft.size());
        for (int i = 0; i < 27; i++) {
            // a and c are both nearest to b, b to a
            assertEquals(java.util.Arrays.asList(i / 9, i / 9 == 1 ? 0 : 1), soft.get(i));
        }
    }

    @Test
    public void writeNamesTheMembersOfEachGroup() throws Exception {
        SGBAll_N_Shuffle sgb = new SGBAll_N_Shuffle(clusters());
        ObjectGroups groups = sgb.executeQuery(QueryType.RANGE, 3, OverlapType.JOIN_ANY);
        StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);
        TestData.captureOut(() -> sgb.write(groups, writer));
        writer.flush();
        String[] lines = out.toString().split("\n");
        // write emits two lines per object, the key line and the group number, so 27 x 2 = 54
        // lines; each locator must appear once and share its first letter with a member of the
        // named group.
        assertEquals(54, lines.length);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < lines.length; i += 2) {
            String locator = lines[i].substring("#objectKey messif.objects.keys.AbstractObjectKey ".length());
            assertTrue(seen.add(locator));
            int group = Integer.parseInt(lines[i + 1]);
            char first = groups.objects.getObject(groups.shuffleArray[groups.groups.get(group).iterator().next()]).getLocatorURI().charAt(0);
            assertEquals(first, locator.charAt(0));
        }
    }
}
