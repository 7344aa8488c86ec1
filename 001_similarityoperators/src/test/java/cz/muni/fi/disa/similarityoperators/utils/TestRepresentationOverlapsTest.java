/*
 * Writes a 3x3 grid of vectors and two ball files in the object text format, each a
 * RadiusObjectKey line with locator and radius followed by the center coordinates. It then runs
 * TestRepresentationOverlaps.main with the object class, the data file, the representation class
 * and the ball files, and checks how many balls cover each object.
 */
package cz.muni.fi.disa.similarityoperators.utils;

import cz.muni.fi.disa.similarityoperators.TestData;
import cz.muni.fi.disa.similarityoperators.cover.BallRepresentation;

import java.nio.file.Files;

import messif.objects.impl.ObjectFloatVectorNeuralNetworkL2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class TestRepresentationOverlapsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void histogramOfCoveringRepresentations() throws Exception {
        String data = TestData.write(tmp.newFile("data.txt"), TestData.grid("d", 0, 0, 3)).getPath();
        // balls of radius 1 around (0,0) and (2,2): (1,1) is in neither, (0,1), (1,0), (1,2), (2,1)
        // and the centers in one each
        String ball1 = tmp.newFile("ball1.txt").getPath();
        Files.write(new java.io.File(ball1).toPath(), "#objectKey messif.objects.keys.RadiusObjectKey c1 1.0\n0,0\n".getBytes("UTF-8"));
        String ball2 = tmp.newFile("ball2.txt").getPath();
        Files.write(new java.io.File(ball2).toPath(), "#objectKey messif.objects.keys.RadiusObjectKey c2 1.0\n2,2\n".getBytes("UTF-8"));
        String out = TestData.captureOut(() -> TestRepresentationOverlaps.main(new String[] {
            ObjectFloatVectorNeuralNetworkL2.class.getName(), data, BallRepresentation.class.getName(), ball1, ball2}));
        // Min 0 and Max 1 mean that no object lies in both balls; the 3 objects in neither are
        // (1,1), (2,0) and (0,2), each more than 1 from both centers, and the other 6 lie in
        // exactly one ball.
        assertTrue(out, out.contains("Min: 0.0\nMax: 1.0\n"));
        assertTrue(out, out.endsWith("number_of_covered:number_of_objects\n0:3\n1:6\n"));
    }
}
