/*
 * Command-line tool that reads several data files as L2 float-vector objects, wraps each file in a
 * ball around a center given on the command line, and prints the objects of each file that all the
 * other balls cover.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import java.io.IOException;

import messif.objects.LocalAbstractObject;
import messif.objects.impl.ObjectFloatVectorNeuralNetworkL2;
import messif.objects.util.AbstractObjectList;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.utility.TextSerializable;

import net.didion.jwnl.JWNLException;

public class PrepareData {

    private AbstractObjectList<LocalAbstractObject>[] data;
    private LocalAbstractObject[] centers;

    /**
     * args[0] names the operation and every later argument is a file:center pair; fewer than two
     * arguments or an unknown operation only prints the usage text.
     */
    public static void main(String[] args) throws JWNLException, IOException {
        if (args.length < 2) {
            help();
            return;
        }
        switch (args[0]) {
            case "--intersect":
                new PrepareData(args).intersect();
                break;
            default:
                help();
                break;
        }
    }

    private static void help() {
        System.out.println("Usage: " + PrepareData.class.getSimpleName() + " <operation> <data_file:center>...");
        System.out.println("  Applied the selected operation on the passed data files (must be readable by Messif) and sends the result to output.");
        System.out.println("  data_file is a path to file to read and center is the center object of the data, e.g. 0,0,0,0,0,0 as a 6-D zero point.");
        System.out.println("  Operations are:");
        System.out.println("    --intersect   Locates objects laying in the overlap of balls covering the passed data files.");
    }

    private PrepareData(String[] args) throws IOException {
        data = new AbstractObjectList[args.length - 1];
        centers = new LocalAbstractObject[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            System.out.println("Processing argument: " + args[i]);
            // Splitting at the first colon only puts the file path before it and the
            // comma-separated center coordinates after it.
            String[] parts = args[i].split(":", 2);
            StreamGenericAbstractObjectIterator iterator = new StreamGenericAbstractObjectIterator<>(ObjectFloatVectorNeuralNetworkL2.class, parts[0]);
            data[i - 1] = new AbstractObjectList<>(iterator);
            centers[i - 1] = new ObjectFloatVectorNeuralNetworkL2(toFloatArray(parts[1]));
        }
    }
    
    private void intersect() throws IOException {
        System.out.println("Creating ball representations...");
        BallRepresentation[] balls = new BallRepresentation[data.length];
        for (int i = 0; i < data.length; i++) {
            // The center is appended to its file's objects before the ball is built, so the ball's
            // object list also holds the center.
            data[i].add(centers[i]);
            balls[i] = new BallRepresentation(data[i]);
            balls[i].setCenter(centers[i]);
            System.out.println(balls[i].toShortString());
        }
        System.out.println("Locating matching objects...");
        AbstractObjectList<LocalAbstractObject> intersection = new AbstractObjectList<>();
        // An object of ball i is kept only if every other ball covers it, so with a single file
        // every object that has a locator is printed, and an object found in several files can be
        // added once per file.
        for (int i = 0; i < balls.length; i++) {
            for (LocalAbstractObject o : balls[i].getObjects()) {
                // Objects without a locator URI are never reported.
                if(o.getLocatorURI() == null)
                    continue;
                boolean isIn = true;
                for (int j = 0; j < balls.length; j++) {
                    if(j!=i && !balls[j].isExternalCovered(o)){
                        isIn = false;
                        break;
                    }
                }
                if(isIn)
                    intersection.add(o);
            }
        }
        // Text-serializable objects are printed as their text data, others in their own write
        // format.
        for (LocalAbstractObject o : intersection) {
            if(o instanceof TextSerializable)
                System.out.println(((TextSerializable)o).writeData());
            else
                o.write(System.out);
        }
    }

    /**
     * Splits on commas with optional following spaces, so "0, 1.5,2" yields 0.0, 1.5 and 2.0; a
     * part that is not a number makes Float.parseFloat throw NumberFormatException.
     */
    private static float[] toFloatArray(String obj) {
        String[] parts = obj.split(",\\s*");
        float[] coords = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            coords[i] = Float.parseFloat(parts[i]);
        }
        return coords;
    }    
}
