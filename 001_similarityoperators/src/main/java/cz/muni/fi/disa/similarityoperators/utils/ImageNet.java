package cz.muni.fi.disa.similarityoperators.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Utilities related to ImageNet dataset.
 *
 */
public class ImageNet {
    /**
     * The cache is looked up in the working directory, so where the process starts decides which
     * cache is used.
     */
    private static final String MAP_SERIALIZED_FILE = "id-to-url.bin";
    private static Map<String, String> idToUrl = null;

    /**
     * Return source URL for ImageNet id
     */
    public static String urlForId(String objectLocator) {
        // The map is loaded lazily on the first lookup and then reused by every later call.
        if (idToUrl == null)
            readIdToUrlMap();
        
        String url = idToUrl.get(objectLocator); // id can be objectLocator
        // The lookups go from the exact locator to a locator without its extension to a bare file
        // name. For example, "n01/n01_5.jpg" is tried as given, then as "n01/n01_5", then as
        // "n01_5".
        if (url == null) { // remove .jpg extension
            // This regex drops everything from the first dot onward, including dots inside
            // directory names.
            objectLocator = objectLocator.replaceFirst("\\..*$", "");
            url = idToUrl.get(objectLocator);
        }
        if (url == null) { // remove directory part
            objectLocator = objectLocator.replaceFirst("^.*/", "");
            url = idToUrl.get(objectLocator);
        }
        
        return url;
    }

    /**
     * A readable serialized cache is used first. Otherwise the gzip list is parsed, and the result
     * is cached only if the whole list was read and no readable file was there.
     */
    public static void readIdToUrlMap() {
        File f = new File(MAP_SERIALIZED_FILE);
        if (f.canRead()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                idToUrl = (Map<String, String>) in.readObject();
                return;
            } catch (IOException | ClassNotFoundException ex) {
                Logger.getLogger(ImageNet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        boolean read = readIdToUrlMap("//fileserver.example/share/datasets/imagenet/imagenet_fall11_urls.txt.gz");

        // If the cache file exists but could not be deserialized, it stays readable and is never
        // rewritten.
        if (read && !f.canRead()) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
                out.writeObject(idToUrl);
            } catch (IOException ex) {
                Logger.getLogger(ImageNet.class.getName()).log(Level.SEVERE, null, ex);
                f.delete();
            }
        }
    }

    /**
     * This replaces any current map, even when reading fails, so a missing file leaves an empty
     * map.
     * @return whether the whole list was read
     */
    public static boolean readIdToUrlMap(String filePath) {
        idToUrl = new HashMap<>();
        try (GZIPInputStream gzipIn = new GZIPInputStream(new FileInputStream(filePath));
             BufferedReader in = new BufferedReader(new InputStreamReader(gzipIn))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The first empty line ends the parse, so no entries after a blank line are
                // loaded.
                if (line.isEmpty()) {
                    break;
                }
                // The split limit of 2 keeps any spaces or tabs inside the URL.
                String[] parts = line.split("[ \\t]+", 2);
                if (parts.length == 2) { // skip lines that contain only an id
                    idToUrl.put(parts[0], parts[1]);
                }
                // Progress prints after each line while the size is a multiple of 100000, so
                // skipped lines can repeat the same message.
                if (idToUrl.size() % 100000 == 0) {
                    System.out.println("Map size: " + idToUrl.size());
                }
            }
            return true;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ImageNet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ImageNet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
    
}
