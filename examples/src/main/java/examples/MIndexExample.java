package examples;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import messif.objects.LocalAbstractObject;
import messif.objects.util.RankedAbstractObject;
import messif.operations.AnswerType;
import messif.operations.data.BulkInsertOperation;
import messif.operations.query.GetAlgorithmInfoOperation;
import messif.operations.query.GetObjectCountOperation;
import messif.operations.query.KNNQueryOperation;
import messif.utility.FileUtils;

import mindex.algorithms.MIndexAlgorithm;

/**
 * Does the host application's part for the M-Index: creates it from a properties file, inserts the
 * objects of a data file, runs a kNN query for each object of a query file and prints the answers,
 * the object count and the algorithm info.
 * <p>
 * Arguments: properties file, prefix of the settings, data file, query file, k.
 */
public class MIndexExample {

    /**
     * args: properties file, key prefix, data file, query file and k. A missing argument throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        MIndexAlgorithm algorithm = new MIndexAlgorithm(properties, args[1]);
        // The algorithm's object class is used so that the data file is parsed as the type the
        // index stores.
        List<? extends LocalAbstractObject> objects = FileUtils.readObjects(algorithm.getObjectClass(), args[2]);
        // All objects go in as one operation before any query.
        algorithm.executeOperation(new BulkInsertOperation(objects));
        // k is parsed only after the insert, so a bad k fails after the data has been loaded.
        int k = Integer.parseInt(args[4]);
        for (LocalAbstractObject query : FileUtils.readObjects(algorithm.getObjectClass(), args[3])) {
            // ORIGINAL_OBJECTS makes the answer hold the stored objects themselves.
            KNNQueryOperation knn = algorithm.executeOperation(new KNNQueryOperation(query, k, AnswerType.ORIGINAL_OBJECTS));
            System.out.println(knn);
            for (Iterator<RankedAbstractObject> it = knn.getAnswer(); it.hasNext();) {
                System.out.println("  " + it.next());
            }
        }
        // Queries add no objects, so this count is that of the insert.
        System.out.println("Objects: " + algorithm.executeOperation(new GetObjectCountOperation()).getAnswerCount());
        System.out.println(algorithm.executeOperation(new GetAlgorithmInfoOperation()).getAnswer());
    }
}
