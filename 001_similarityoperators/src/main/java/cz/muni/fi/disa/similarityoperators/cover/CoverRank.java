/*
 * Orders cover results so that covered entries come first, then by ascending rank.
 */
package cz.muni.fi.disa.similarityoperators.cover;

public class CoverRank implements Comparable<CoverRank> {

    boolean covered;
    float rank;

    public CoverRank(boolean covered, float rank) {
        this.covered = covered;
        this.rank = rank;
    }

    @Override
    public int compareTo(CoverRank o) {
        // A covered instance sorts before an uncovered one: if this is covered and o is not, the
        // result is -1. Equal flags fall through to Float.compare.
        if (covered != o.covered) {
            return o.covered ? 1 : -1;
        }
        return Float.compare(rank, o.rank);
    }

    public boolean isCovered() {
        return covered;
    }

    public float getRank() {
        return rank;
    }

    @Override
    public String toString() {
        return "CoverRank{" + "covered=" + covered + ", rank=" + rank + '}';
    }

}
