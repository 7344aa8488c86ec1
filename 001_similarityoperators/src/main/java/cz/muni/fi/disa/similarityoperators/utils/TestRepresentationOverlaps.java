/*
 * Counts how many of several representations cover each object streamed from a dataset file, then
 * prints summary statistics and a histogram of those counts. The constructor loads the object
 * class and the data stream, and builds one representation per remaining argument by reflection.
 * run then walks the stream once and tests every object against every representation. Objects
 * covered by none or by more than one representation are logged to standard error.
 */
package cz.muni.fi.disa.similarityoperators.utils;

import cz.muni.fi.disa.similarityoperators.cover.AbstractRepresentation;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import messif.objects.LocalAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.rank.Max;
import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.apache.commons.math3.stat.descriptive.rank.Min;

/**
 * MAIN application that measures overlaps of multiple representations over one dataset.
 */
public class TestRepresentationOverlaps {

    private final List<AbstractRepresentation> repres;
    private final StreamGenericAbstractObjectIterator<LocalAbstractObject> data;
    
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        new TestRepresentationOverlaps(args).run();
    }
    
    /**
     * Arguments are the object class name, the data file and the representation class name, then
     * one file per representation. args[3] is read for the printout, so at least one
     * representation file must be given.
     */
    public TestRepresentationOverlaps(String... args) throws ClassNotFoundException, IOException {
        // Dataset object
        Class<LocalAbstractObject> objCls = (Class<LocalAbstractObject>) Class.forName(args[0]);
        data = new StreamGenericAbstractObjectIterator<LocalAbstractObject>(objCls, args[1]);

        // Representation for query evaluation
        Class<AbstractRepresentation> repreCls = (Class<AbstractRepresentation>) Class.forName(args[2]);
        repres = new ArrayList<>();
        for (int i=3; i<args.length; i++) {
            repres.add(create(repreCls, objCls, args[i]));
        }
        
        // Don't forget to print out parameters
        System.out.println("Representation: " + repreCls.getSimpleName() + " on " + args[3] + " ...");
    }
    
    /**
     * The representation class needs a public (String, Class, String) constructor, and the file
     * path is passed as both its first and third argument. Any reflective failure, including an
     * exception thrown by the constructor itself, is rethrown as IllegalArgumentException with the
     * cause kept.
     */
    private AbstractRepresentation create(Class<AbstractRepresentation> repreCls, Class<LocalAbstractObject> objCls, String file) throws IllegalArgumentException {
        try {
            Constructor<AbstractRepresentation> constr = repreCls.getConstructor(String.class, Class.class, String.class);
            return constr.newInstance(file, objCls, file);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
            throw new IllegalArgumentException("Cannot create representation " + objCls.getSimpleName() + " from file " + file, e);
        }
    }
    
    private void run() {
        // A TreeMap keeps the histogram keys in ascending order for the report. For example,
        // coverage counts 1, 1, 2, 0 give 0:1, 1:2, 2:1.
        Map<Integer, Integer> histogram = new TreeMap<>();  // number of objects by number of representations covering the object
        List<Integer> counts = new ArrayList<>(); // counts of representations covering an object
        
        while (data.hasNext()) {
            LocalAbstractObject o = data.next();
            
            // Test the object against all representations
            List<AbstractRepresentation> covering = new ArrayList<>();
            for (AbstractRepresentation r : repres) {
                if (r.isExternalCovered(o)) {
                    covering.add(r);
                }
            }
            
            counts.add(covering.size());
            histogram.put(covering.size(), histogram.getOrDefault(covering.size(), 0) + 1);
            // One covering representation is the expected case. Objects covered by zero or several
            // representations are listed together with each representation that covers them.
            if (covering.size() != 1) {
                System.err.println("DETAIL: object " + o.getLocatorURI() + " is covered by " + covering.size() + " representations:");
                for (AbstractRepresentation r : covering) {
                    System.err.println("DETAIL:    " + r.toShortString());
                }
            }
        }
        System.err.flush();
        
        // Print the report
        double[] values = counts.stream().mapToDouble(i -> i).toArray();
        System.out.println("Min: " + new Min().evaluate(values));
        System.out.println("Max: " + new Max().evaluate(values));
        System.out.println("Avg: " + new Mean().evaluate(values));
        System.out.println("Median: " + new Median().evaluate(values));
        System.out.println("Histogram: number_of_covered:number_of_objects");
        histogram.entrySet().forEach((e) -> {
            System.out.println(e.getKey() + ":" + e.getValue());
        });
    }
    

}
