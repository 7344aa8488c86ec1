/*
 * Tallies similarity decisions on object pairs for several threshold pairs at once. The
 * constructor builds one BinaryClassification per (similar, dissimilar) pair, and each classify
 * call is forwarded to all of them. In each classifier the pair distance gives the predicted
 * class, while the cluster ids or matchConfidence give the assessed one, where any positive
 * confidence means similar. Crisp outcomes fill tp, fp, tn and fn, grey-zone outcomes are split
 * fractionally, and the getters turn these counts into Rand index, adjusted Rand index, precision,
 * recall and F-scores.
 */
package cz.muni.fi.disa.similarityoperators.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for supporting unsupervised evaluation of similarity operators.
 *
 */
public class UnsupervisedBinaryClassification implements Iterable<UnsupervisedBinaryClassification.BinaryClassification> {

    List<BinaryClassification> items;

    /**
     * Thresholds come in (similar, dissimilar) pairs with one classifier per pair, so (0.5, 1.0,
     * 0.8, 1.5) gives two. An odd count makes the final read of thresholds[i + 1] fail.
     */
    public UnsupervisedBinaryClassification(float... thresholds) {
        items = new ArrayList<>(thresholds.length / 2);
        for (int i = 0; i < thresholds.length; i += 2) {
            items.add(new BinaryClassification(thresholds[i], thresholds[i + 1]));
        }
    }

    public void classify(float pairDist, List<Integer> cluster1, List<Integer>  clusters2) {
        for (BinaryClassification bc : items) {
            bc.classify(pairDist, cluster1, clusters2);
        }
    }
    
    public void classifyAnd(float pairDist, List<Integer> cluster1, List<Integer>  clusters2) {
        for (BinaryClassification bc : items) {
            bc.classifyAnd(pairDist, cluster1, clusters2);
        }
    }

    public void classify(float pairDist, int cluster1, int cluster2) {
        for (BinaryClassification bc : items) {
            bc.classify(pairDist, cluster1, cluster2);
        }
    }

    public void classify(float pairDist, float matchConfidence) {
        for (BinaryClassification bc : items) {
            bc.classify(pairDist, matchConfidence);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BinaryClassification bc : items) {
            sb.append(bc).append("\n");
        }
        return sb.toString();
    }

    @Override
    public Iterator<BinaryClassification> iterator() {
        return items.iterator();
    }

    public static class BinaryClassification {

        private final float similar;
        private final float dissimilar;
        private long tp, fp, tn, fn; //crisp classification into classes similar and dissimilar: tp = true positive (correctly in class similar), fp, tn and fn.
        private long greyZone = 0L;
        private double tpGrey = 0D, fpGrey = 0D, tnGrey = 0D, fnGrey = 0D; //every pair falling into grey zone is contributes softly (fractionally) to above classes tp, fp, tn and fn

        public BinaryClassification(float similarThreshold, float dissimilarThreshold) {
            similar = similarThreshold;
            dissimilar = dissimilarThreshold;
        }

        public void classify(float pairDist, int cluster1, int cluster2) {
            classify(pairDist, cluster1 == cluster2 ? 1f : 0f);
        }

        /**
         * A match means the first cluster of either list appears anywhere in the other list. For
         * example, [3, 7] and [5, 3] match because 3 is in the second list. The first element of
         * each list is read, so non-empty lists are expected.
         */
        public void classify(float pairDist, List<Integer> clusters1, List<Integer> clusters2) {
            for (Integer c2 : clusters2) {
                if (clusters1.get(0).equals(c2)) {
                    classify(pairDist, 1f);
                    return;
                }
            }
            for (Integer c1 : clusters1) {
                if (clusters2.get(0).equals(c1)) {
                    classify(pairDist, 1f);
                    return;
                }
            }
            classify(pairDist, 0f);
        }
        
         /**
          * Both directions must hold. [3, 7] and [5, 3] give 0 here because 5 is not in the first
          * list, while [3, 7] and [7, 3] give 1.
          */
         public void classifyAnd(float pairDist, List<Integer> clusters1, List<Integer> clusters2) {
             boolean doubleMatch = false;
             for (Integer c2 : clusters2) {
                if (clusters1.get(0).equals(c2)) {
                    doubleMatch = true;
                    break;
                }
            }
             
             if (doubleMatch) {
                for (Integer c1 : clusters1) {
                    if (clusters2.get(0).equals(c1)) {
                        classify(pairDist, 1f);
                        return;
                    }
                }
             }
            classify(pairDist, 0f);
        }

        public void classify(float pairDist, float matchConfidence) {
            // Distances at or below similar count as similar, distances above dissimilar as
            // distinct, and those in between as the grey zone. With equal thresholds the grey zone
            // is empty, so weightDistance never divides by zero.
            if (pairDist <= similar) {
                if (matchConfidence > 0) {// classified as similar and assessed as similar
                    tp++;
                } else { // classified as similar and assessed as dissimilar
                    fn++;
                }
            } else if (pairDist > dissimilar) {
                if (matchConfidence == 0) { // classified as dissimilar and assessed as dissimilar
                    tn++;
                } else { // classified as dissimilar and assessed as similar 
                    fp++;
                }
            } else { // we are in grey zone, compute fractional weights
                greyZone++;
                // For example, similar 0.5, dissimilar 1.0 and distance 0.6 give w = 0.2, so a
                // matching pair adds 0.8 to tpGrey and 0.2 to fpGrey.
                double w = weightDistance(pairDist); // 0 = similar, 1 = distinct
                if (matchConfidence > 0) { // this pair should have been classified as similar
                    tpGrey += (1-w);
                    fpGrey += w;
                } else { // should have been classified as distinct
                    tnGrey += w;
                    fnGrey += (1-w);
                }
                // Each grey pair adds exactly 1 across the four grey sums. With assertions enabled
                // and from 10000 grey pairs on, the truncated total of those sums must reach
                // greyZone.
                assert greyZone < 10000 || greyZone-1 < (long)(tpGrey + fpGrey + tnGrey + fnGrey) : 
                    "Grey zone classification inconsistency: greyZone=" + greyZone +
                     ", tpGrey=" + tpGrey + ", fpGrey=" + fpGrey + ", tnGrey=" + tnGrey + ", fnGrey=" + fnGrey;
            }
        }

        /**
         * Weight distance between similar and dissimilar threshold
         * @param dist distance of the pair
         * @return weight between 0 = similar and 1 = dissimilar
         */
        private double weightDistance(double dist) {
            return (dist - similar) / (dissimilar - similar);
        }

        @Override
        public String toString() {
            return "BinaryClassification{" + "similar=" + similar + ", dissimilar=" + dissimilar + ": tp=" + tp + ", fp=" + fp + ", tn=" + tn + ", fn=" + fn + ", greyZone=" + greyZone + ", tpGrey=" + tpGrey + ", fpGrey=" + fpGrey + ", tnGrey=" + tnGrey + ", fnGrey=" + fnGrey + '}';
        }

        public long getCorrectDecisions() {
            return tp + tn;
        }

        public double getCorrectDecisionsWithGreyZone() {
            return tp + tn + tpGrey + tnGrey;
        }

        public long getIncorrectDecisions() {
            return fp + fn;
        }

        public double getIncorrectDecisionsWithGreyZone() {
            return fp + fn + fpGrey + fnGrey;
        }

        public double getRandIndex() {
            // Grey-zone pairs are left out. With no crisp decisions the result is 0/0, which is
            // NaN.
            return (double) getCorrectDecisions() / (getCorrectDecisions() + getIncorrectDecisions());
        }

        public double getRandIndexWithGreyZone() {
            return getCorrectDecisionsWithGreyZone() / (getCorrectDecisionsWithGreyZone() + getIncorrectDecisionsWithGreyZone());
        }

        /**
         * Adjusted Rand Index
         * @param rndCf Expected random classification
         * @return Adjusted rand index, 0.0 = random, 1.0 = perfect classification
         */
        public float getAdjustedRandIndex(BinaryClassification rndCf) {
            // Rescales the share of correct decisions against a random baseline. For example, 80
            // correct of 100 with 50 for the baseline gives (80 - 50) / (100 - 50) = 0.6.
            return (float)(getCorrectDecisions() - rndCf.getCorrectDecisions()) / (getCorrectDecisions() + getIncorrectDecisions() - rndCf.getCorrectDecisions());
        }

        public double getAdjustedRandIndexWithGreyZone(BinaryClassification rndCf) {
            return (getCorrectDecisionsWithGreyZone() - rndCf.getCorrectDecisionsWithGreyZone()) / (getCorrectDecisionsWithGreyZone() + getIncorrectDecisionsWithGreyZone() - rndCf.getCorrectDecisionsWithGreyZone());
        }

        /**
         * Under this class's counters, fn holds pairs classified similar but assessed dissimilar,
         * so tp + fn is every crisp pair classified similar. The grey zone is ignored.
         */
        public double getPrecision() {
            return (double) tp / (tp + fn);
        }

        /**
         * tp + fp is every crisp pair assessed similar.
         */
        public double getRecall() {
            return (double) tp / (tp + fp);
        }

        public double getFscore() {
            // Harmonic mean: precision 0.8 and recall 0.5 give 0.8 / 1.3 ≈ 0.615, and the result
            // is NaN when both are 0.
            return (2 * getPrecision() * getRecall()) / (getPrecision() + getRecall());
        }

        public double getFBscore(double beta) {
            // A beta above 1 weights recall more, and beta = 1 gives the same value as getFscore.
            return ((1+beta*beta) * getPrecision() * getRecall()) / (beta*beta*getPrecision() + getRecall());
        }
        
        public double getGmeasure() {
            // Geometric mean: 0.8 and 0.5 give √0.4 ≈ 0.632.
            return Math.sqrt(getPrecision() * getRecall());
        }
    }
}
