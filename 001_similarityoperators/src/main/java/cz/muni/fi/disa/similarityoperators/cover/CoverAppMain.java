/*
 * Command-line driver that reads metric objects from files, precomputes their pairwise distances
 * and builds a cover representation over them, then prints either its summary or its
 * representative objects. Arguments are handled left to right, so options change settings for
 * every later file argument. Each file argument is either a colon-joined list of files merged into
 * one shuffled set or, after -drill, a file of motion sequences whose poses are covered one
 * sequence at a time. A second path, starting from processBucket, builds ball, snake, auto-snake
 * and hull representations of a bucket's objects and writes each one as an HTML image gallery
 * titled with WordNet noun lemmas.
 */
package cz.muni.fi.disa.similarityoperators.cover;

import cz.muni.fi.disa.similarityoperators.utils.ImageNet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;

import messif.buckets.LocalBucket;
import messif.buckets.impl.DiskBlockBucket;
import messif.objects.LocalAbstractObject;
import messif.objects.impl.ObjectFloatVectorNeuralNetworkL2;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.AbstractObjectList;
import messif.objects.util.StreamGenericAbstractObjectIterator;

import net.didion.jwnl.JWNLException;
import net.didion.jwnl.data.POS;
import net.didion.jwnl.data.Synset;
import net.didion.jwnl.data.Word;
import net.didion.jwnl.dictionary.Dictionary;

public class CoverAppMain {

    /**
     * WordNet dictionary queried by getSynset; every synset lookup in this class goes through it.
     */
    private Dictionary dict;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws JWNLException, IOException {
        (new CoverAppMain()).run(args);
    }
    
    public CoverAppMain() throws JWNLException, IOException {
    }
    
    /**
     * Prints the word array of the noun synset at the given offset.
     */
    private void printSynset(long id) throws JWNLException {
        Synset s = getSynset(id);
        System.out.println(Arrays.toString(s.getWords()));        
    }
    private Synset getSynset(long id) throws JWNLException {
        return dict.getSynsetAt(POS.NOUN, id);
    }
    
    /**
     * Turns an id such as "n01317391" into a noun synset offset by deleting all ASCII letters and
     * parsing the rest in base 10 (giving 1317391), then joins the synset's lemmas with ", ". It
     * returns an empty string when the synset is absent or has no words, and null after logging
     * when the digits do not parse or the lookup throws.
     */
    private String getSynsetWords(String strId) {
        try {
            long id = Long.parseLong(strId.replaceAll("[a-zA-Z]",""), 10);
            Synset s = getSynset(id);
            StringBuilder sb = new StringBuilder();
            if (s != null && s.getWordsSize() > 0) {
                for (Word w : s.getWords()) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(w.getLemma());
                }
            }
            return sb.toString();
        } catch (NumberFormatException | JWNLException ex) {
            Logger.getLogger(CoverAppMain.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    /**
     * IllegalArgumentException and IOException from synthTest are logged at SEVERE instead of
     * propagating, so main returns normally after them.
     */
    public void run(String[] args) {        
                
        String []groups = new String [] {
            "n01317391",
            "n02090827",
            "n00017222"
        };

        try {
            synthTest(args);
        } catch (IllegalArgumentException | IOException ex) {
            Logger.getLogger(CoverAppMain.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * These are fields, so once -drill is seen every later file argument takes the sequence path
     * and writes under the last -out: directory given before it. A null directory makes the output
     * name resolve against the working directory.
     */
    String drillOutDir = null;
    boolean drillSequences = false;
    private void synthTest(String[] args) throws IOException, IllegalArgumentException {
            // With no arguments, one default data file is processed with the default settings
            // below.
            if (args == null || args.length == 0) args = new String[] {"6d-random.txt"};
            
        // The limit caps the total across all files of one colon-joined argument, not each file
        // separately.
        int maxObjsToRead = -1; // negative means all            
        Class<? extends LocalAbstractObject> objCls = ObjectFloatVectorNeuralNetworkL2.class;
            
        Class<AbstractRepresentation> repreCls = null; // null means the optimized hull
        
        boolean dumpObjects = false;
        String argPrefixClass = "-cls:";
        String argPrefixMaxObjs = "-objs:";
        String argPrefixMaxThreads = "-threads:";
        String argPrefixRepresentation = "-repr:";
        String argPrefixDrillingOutput = "-out:";
        // Options only affect file arguments that follow them, so "-objs:100 a.txt" limits a.txt
        // while "a.txt -objs:100" does not.
        for (String arg : args) {
            // Matches any argument starting with -raw and makes info write each representative
            // object instead of the representation's string form.
            if (arg.startsWith("-raw")) {
                dumpObjects = true;
            } else if (arg.startsWith(argPrefixClass)) {
                try {
                    objCls = (Class<? extends LocalAbstractObject>) Class.forName(arg.substring(argPrefixClass.length()));
                } catch (ClassNotFoundException | ClassCastException ex) {
                    throw new IllegalArgumentException("Object class not found or parent is not LocalAbstractObject: " + arg + "\n" + ex.getMessage());
                }
            } else if (arg.startsWith(argPrefixMaxObjs)) {
                try {
                    maxObjsToRead = Integer.parseInt(arg.substring(argPrefixMaxObjs.length()));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Incorrect number of objects to read from the passed files: " + arg + "\n" + ex.getMessage());
                }
                System.err.println("Limit on the number of objects read from files: " + maxObjsToRead);
            }  else if (arg.startsWith(argPrefixMaxThreads)) {
                try {
                    // Writes a static field of PrecomputedDistances, so the thread count applies
                    // to every distance matrix built after this argument.
                    AbstractRepresentation.PrecomputedDistances.COMPUTATION_THREADS = Integer.parseInt(arg.substring(argPrefixMaxThreads.length()));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Incorrect number of computation threads: " + arg + "\n" + ex.getMessage());
                }
                System.err.println("Computation threads to init distance matrix in parallel: " + AbstractRepresentation.PrecomputedDistances.COMPUTATION_THREADS);
            } else if (arg.startsWith(argPrefixRepresentation)) {
                try {
                    repreCls = (Class<AbstractRepresentation>) Class.forName(arg.substring(argPrefixRepresentation.length()));
                } catch (ClassNotFoundException | ClassCastException ex) {
                    throw new IllegalArgumentException("Representation class not found or parent is not AbstractRepresentation: " + arg + "\n" + ex.getMessage());
                }
            } else if (arg.equals("-drill")) {
                drillSequences = true;
            } else if (arg.startsWith(argPrefixDrillingOutput)) {
                drillOutDir = arg.substring(argPrefixDrillingOutput.length());
            } else {
                System.err.println();
                System.err.println("Processing argument: " + arg);
                System.err.flush();

                if (!drillSequences) {
                    // An argument such as "a.txt:b.txt" is read as one data set: the first file up
                    // to the limit, then the others until the limit is used up.
                    String[] files = arg.split(":");
                    StreamGenericAbstractObjectIterator iterator = new StreamGenericAbstractObjectIterator<LocalAbstractObject>((Class) objCls, files[0]);
                    AbstractObjectList<LocalAbstractObject> lst = new AbstractObjectList(iterator, maxObjsToRead);
                    iterator.close();
                    if (files.length > 1) {
                        // With a limit of 100 and 60 objects from the first file, remaining is 40,
                        // so at most 40 more are taken. With the default -1, remaining starts
                        // negative, remaining-- never reaches zero, and every object of every file
                        // is read.
                        int remaining = maxObjsToRead - lst.size();
                        for (int i = 1; i < files.length && (maxObjsToRead < 0 || remaining > 0); i++) {
                            StreamGenericAbstractObjectIterator iterator1 = new StreamGenericAbstractObjectIterator<LocalAbstractObject>((Class) objCls, files[i]);
                            while (iterator1.hasNext() && remaining-- != 0) {
                                lst.add(iterator1.next());
                            }
                            iterator1.close();
                        }
                    }
                    // Shuffled so that the order in which objects reach PrecomputedDistances does
                    // not follow file order.
                    Collections.shuffle(lst);

                    AbstractRepresentation.PrecomputedDistances data = new AbstractRepresentation.PrecomputedDistances(lst);

                    System.err.println("Objects read: " + lst.size());
                    System.err.flush();
                    // Without -repr: the optimized hull is built and printed to standard output by
                    // testSimple.
                    if (repreCls == null) {
                        testSimple(data, dumpObjects);
                    } else {
                        testRepresentation(data, dumpObjects, repreCls, System.out);
                    }
                } else {
                    // Drill sequences
                    StreamGenericAbstractObjectIterator iterator = new StreamGenericAbstractObjectIterator<LocalAbstractObject>((Class) objCls, arg);
                    while (iterator.hasNext()) {
                        // The drill path needs objCls to yield SequenceMocapPoseCoordsL2DTW
                        // objects; any other class fails this cast with a ClassCastException,
                        // which run does not catch.
                        SequenceMocapPoseCoordsL2DTW seq = (SequenceMocapPoseCoordsL2DTW)iterator.next();
                        List<LocalAbstractObject> lst = seq.getObjects();
                        int ord = 0;
                        // Each pose gets a key made of the sequence locator and its 1-based
                        // position, so locator "x" gives "x_1", "x_2", and so on. Keys are set
                        // before shuffling, so they keep the pose's place in the sequence.
                        for (LocalAbstractObject lo : lst) {
                            lo.setObjectKey(new AbstractObjectKey(seq.getLocatorURI() + "_" + ++ord));
                        }                        

                        System.err.println("Processing " + seq.getLocatorURI() + " Objects read: " + lst.size());
                        System.err.flush();
                        AbstractRepresentation repreBest = null;
                        int repreBestCnt = Integer.MAX_VALUE;
                        int attempt = 0;
                        // Up to five attempts, each on a fresh shuffle, keep the representation
                        // with the fewest representatives. The first attempt always becomes the
                        // best because the count starts at Integer.MAX_VALUE, and a best count
                        // below 5 ends the search early.
                        for (attempt=0; attempt<5; attempt++) {
                            Collections.shuffle(lst);
                            AbstractRepresentation.PrecomputedDistances data = new AbstractRepresentation.PrecomputedDistances(lst);
                            
                            AbstractRepresentation repre;
                            // PrintStream(File) truncates the file on every attempt, so the .hull
                            // file holds the output of the last attempt run, which need not be the
                            // one kept as best.
                            try (PrintStream out = new PrintStream(new File(drillOutDir, "action_" + seq.getLocatorURI() + ".hull"))) {
                                repre = testRepresentation(data, dumpObjects, repreCls == null ? (Class) HullOptimizedRepresentation.class : repreCls, out);
                            }
                            if (repreBestCnt > repre.getRepresentativesCount()) {
                                repreBestCnt = repre.getRepresentativesCount();
                                repreBest = repre;
                                if (repreBestCnt < 5) break;
                            }
                        }
                        // After an early stop, attempt is the index of the attempt that broke,
                        // e.g. (#2) when the third attempt found 3 representatives; it is 5 when
                        // all attempts ran. Coverage is printed as a percentage.
                        System.out.println("Representation " + seq.getLocatorURI() + " coverage: " + (100f*repreBest.getCoverage()) + " % Cnt: " + repreBest.getRepresentativesCount() + " (#" + attempt + ")");
                    }                    
                    iterator.close();
                }
            }
        }
    }
    
    
    /**
     * Instantiates the class through a public constructor taking PrecomputedDistances, so any
     * class given with -repr: must declare one. A missing constructor, or one that throws, is
     * rethrown as IllegalArgumentException with the cause attached. build runs before info so that
     * the reported representatives come from the built cover.
     */
    private AbstractRepresentation testRepresentation(AbstractRepresentation.PrecomputedDistances data, boolean dumpObjects, Class<AbstractRepresentation> repreCls, PrintStream out) throws IOException {
        AbstractRepresentation repre;                        
        try {
            Constructor<AbstractRepresentation> constr = repreCls.getConstructor(AbstractRepresentation.PrecomputedDistances.class);
            repre = constr.newInstance(data);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
            throw new IllegalArgumentException("Cannot create representation " + repreCls.getSimpleName(), e);
        } 
        repre.build();                        
        info(repre, dumpObjects, out);
        return repre;
    }    
    /**
     * Loads every object of the bucket and writes a gallery of all of them named after the group,
     * keeping any existing file. It then runs the representation comparison on the same objects.
     */
    private void processBucket(String group, LocalBucket b) {
        // Now compute the cover on the objects in the bucket
        AbstractObjectList<LocalAbstractObject> lst = new AbstractObjectList(b.getAllObjects());
        AbstractRepresentation.PrecomputedDistances data = new AbstractRepresentation.PrecomputedDistances(lst);

        dumpAllToHTML(group, group, lst.iterator());            
        test(group, data);        
    }
    /**
     * Builds one ball, six snakes with radii 0.5 to 3, nine auto-snakes with rnn values 1 to 50
     * and one hull over the same precomputed distances. It prints each short summary and
     * overwrites one gallery per representation, named from the group, kind and parameter, e.g.
     * group "g" with radius 1.5 gives "g_snake_1.50.html".
     */
    private void test(String group, AbstractRepresentation.PrecomputedDistances data) {
        // Simple ball test
        BallRepresentation repreBall = new BallRepresentation(data).build();                        
        System.out.println(repreBall.toShortString());
        dumpAllToHTML("Ball representative: " + group + "/" + getSynsetWords(group), group + "_ball", repreBall.getRepresentatives(), true);
        // Snake
        float[] radii = new float[] {0.5f, 1f, 1.5f, 2f, 2.5f, 3f};
        for (float radius : radii) {
            SnakeRepresentation repreSnake = new SnakeRepresentation(data, radius).build();            
            System.out.println(repreSnake.toShortString());
            dumpAllToHTML("Snake representative " + String.format("%.2f", radius) + ": " + group + "/" + getSynsetWords(group), group + "_snake_" + String.format("%.2f", radius), repreSnake.getRepresentatives(), true);            
        }
        // SnakeAuto
        int[] rnns = new int[] {1, 2, 3, 5, 10, 15, 20, 30, 50};
        for (int rnn : rnns) {
            SnakeAutoRepresentation repreSnakeAuto = new SnakeAutoRepresentation(data, rnn).build();            
            System.out.println(repreSnakeAuto.toShortString());
            dumpAllToHTML("AutoSnake representative " + String.format("%d rnn", rnn) + ": " + group + "/" + getSynsetWords(group), group + "_autosnake_" + String.format("%d rnn", rnn), repreSnakeAuto.getRepresentatives(), true);            
        }
        // Hull
        HullRepresentation repreHull = new HullRepresentation(data).build();                        
        System.out.println(repreHull.toShortString());
        dumpAllToHTML("Hull representative: " + group + "/" + getSynsetWords(group), group + "_hull", repreHull.getRepresentatives(), true);                        
    }
    
    /**
     * Builds HullOptimizedRepresentation over the data and reports it on standard output.
     */
    private void testSimple(AbstractRepresentation.PrecomputedDistances data, boolean dumpObjects) throws IOException {
        // Hull
        AbstractHullRepresentation repreHull = (AbstractHullRepresentation) new HullOptimizedRepresentation(data).build();
        info(repreHull, dumpObjects, System.out);
    }
    
    /**
     * With -raw, each representative is written in its own write format, one after another;
     * otherwise the representation's toString summary is printed.
     */
    private void info(AbstractRepresentation repre, boolean dumpObjects, PrintStream out) throws IOException {
        if (dumpObjects) {            
            Iterator<LocalAbstractObject> iterator = repre.getRepresentatives();
            while (iterator.hasNext()) {
                LocalAbstractObject o = iterator.next();
                o.write(out);
            }
        } else {
            out.println(repre);
        }
        out.flush();
    }
    
    private void testVisualize(AbstractRepresentation.PrecomputedDistances data) { 
    }
    
    /**
     * Deletes any existing file named group + ".bucket" first, so the returned bucket starts from
     * a fresh file.
     */
    private LocalBucket createBucket(String group) throws IOException {                
        File f = new File(group + ".bucket");        
        if (f.exists()) f.delete();
        return new DiskBlockBucket(Long.MAX_VALUE, Long.MAX_VALUE, 0, f);
    }
    /**
     * Opens the group's existing bucket file and returns null when the file cannot be read. On an
     * IOException it logs the error, deletes the file and returns null.
     */
    private LocalBucket readBucket(String group) {
        File f = new File(group + ".bucket");        
        if (!f.canRead()) return null;
        try {
            return new DiskBlockBucket(Long.MAX_VALUE, Long.MAX_VALUE, 0, f);
        } catch (IOException ex) {
            Logger.getLogger(CoverAppMain.class.getName()).log(Level.SEVERE, null, ex);
            f.delete();
        }
        return null;
    }
    
    /**
     * This form never overwrites: an existing readable file of the same name is left untouched.
     */
    private void dumpAllToHTML(String title, String fileNameWithoutExtension, Iterator<LocalAbstractObject> it) {
        dumpAllToHTML(title, fileNameWithoutExtension, it, false);
    }
    
    /**
     * Writes one thumbnail per object, whose image URL comes from ImageNet.urlForId on the locator
     * URI and whose alt text and label are the locator itself. When overwrite is false and the
     * .html file is readable, nothing is written. I/O failures are logged at SEVERE.
     */
    private void dumpAllToHTML(String title, String fileNameWithoutExtension, Iterator<LocalAbstractObject> it, boolean overwrite) {
        File f = new File(fileNameWithoutExtension+".html");
        if (!overwrite && f.canRead()) return;
        try {
            FileWriter out = new FileWriter(f);
            out.write("<!DOCTYPE html>");
            out.write("<html><head><title>" + title + "</title>");
            out.write("<style>");            
            out.write("img { border: 1px solid #ddd;  border-radius: 4px;  padding: 5px;  width: 150px; height: auto; }\n");
            out.write("div.thumb { position: relative; float: left; width: 160px; margin=3px; border: 2px solid #CCCCCC; }\n");
            out.write("div label { font-size: 0.65em; }\n");            
            out.write("</style>");            
            out.write("</head><body>");
            out.write("<h3>" + title + "</h3>");
            while (it.hasNext()) {
                LocalAbstractObject obj = it.next();
                out.write("\n<div class=\"thumb\">");
                String loc = obj.getLocatorURI();
                out.write("<img src=\"" + getImageUrl(loc) + "\" alt=\"" + loc + "\" id=\"img_" + loc + "\">");                
                out.write("<label for=\"img_" + loc + "\">" + loc + "</label>");
                out.write("</div>");
            }    
            out.write("</body></html>");
            out.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CoverAppMain.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CoverAppMain.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }
    private String getImageUrl(String name) {
        return ImageNet.urlForId(name);
    }    
}
