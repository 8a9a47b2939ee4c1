/*
 * Tests the retina model built from samples. RetinaSamplesGrid samples an image and writes a
 * samples file, RetinaSamples1990 reads such files with their points and triangles, and
 * CC_DelaunayN2 triangulates point sets. RetinaSamples1990Stack reads a manifest of case files,
 * and CC_Retina paints an interpolated density map and supplies ROI sets. The last test chains
 * these steps: an image sampled by the grid is read back, painted by CC_Retina and measured with
 * DeloriRetina, so the zone means must match the original image. Helpers build the sampled image,
 * compare triangles whatever their vertex order, and check the Delaunay properties of any point
 * set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 21 and 30-32 of shared/JOBS.md: the retina model. */
public class RetinaModelTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Locale saved;

    /**
     * Pins the US locale for each test so the German section further down can change it without
     * affecting later tests.
     */
    @Before public void usLocale() { saved = Locale.getDefault(); Locale.setDefault(Locale.US); }
    @After public void restoreLocale() { Locale.setDefault(saved); }

    static RetinaSamples1990 small() {
        // The asserts below show a five-point model: a centre with density 1000 and samples 10
        // degrees out on the axes, including (0, 10) with density 3000.
        return new RetinaSamples1990(RetinaModelTest.class.getResourceAsStream("/RetinaSamples1990_small.txt"));
    }

    /** the samples file RetinaSamplesGrid writes for a 1024 x 1024 image whose value is x + y in retinal degrees, y up */
    File sampledImage() throws Exception {
        // 1024 pixels over 200 degrees is 5.12 pixels per degree, and multiplying by 0.2 / 0.288
        // gives about 3.556 pixels per retinal degree.
        double ppd = 1024.0 / 200 * 0.2 / 0.288;        // pixels per retinal degree for a 200 degree wide image
        FloatProcessor fp = new FloatProcessor(1024, 1024);
        for (int y = 0; y < 1024; y++)
            for (int x = 0; x < 1024; x++)
                fp.setf(x, y, (float) ((x - 512 + 512 - y) / ppd));
        RetinaSamplesGrid grid = new RetinaSamplesGrid(512, 512, 0.01, 0.01, 1024, 200, 3.4, 0.0, null);
        // The same arguments give 1161 overlay items, matching the 1161 samples the file must
        // hold.
        assertEquals(1161, grid.getOverlay(java.awt.Color.RED).size());
        grid.report(fp, tmp.getRoot() + File.separator, "c1", "m1");
        return new File(tmp.getRoot(), "RetinaSamples1990_c1_m1");
    }

    static String key(int[] t) {
        // Sorting a copy of the three vertex indices gives the same key for any vertex order, so
        // sets of triangles can be compared.
        int[] s = t.clone();
        java.util.Arrays.sort(s);
        return s[0] + " " + s[1] + " " + s[2];
    }

    static double cross(CC_Point2D a, CC_Point2D b, CC_Point2D c) {
        // Returns twice the signed area of a, b, c, positive when they run counterclockwise:
        // (0,0), (1,0), (0,1) gives 1.
        return (b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX());
    }

    @Test public void retinaSamplesGridWritesSamplesAndTheirDelaunayTriangles() throws Exception {
        File samples = sampledImage();
        List<String> lines = Files.readAllLines(samples.toPath());
        // The first line holds the laterality "L", and the fifth line holds the sample count.
        assertEquals("L", lines.get(0));
        assertEquals(1161, Integer.parseInt(lines.get(4).trim()));
        for (String line : lines.subList(5, 5 + 1161)) {
            String[] sample = line.trim().split(" +");                 // id part rho theta value
            double theta = Math.toRadians(Double.parseDouble(sample[3]));
            // rho * (cos theta + sin theta) is x + y, the value the image holds at the sample.
            double xy = Double.parseDouble(sample[2]) * (Math.cos(theta) + Math.sin(theta));
            assertEquals(line, xy, Double.parseDouble(sample[4]), 0.6);   // pixel coordinates are truncated
        }

        RetinaSamples1990 rs = new RetinaSamples1990(new FileInputStream(samples));
        assertEquals(1161, rs.getNPoints());
        // Two grids built from equal arguments must give the same overlay bounds, so the sample
        // layout does not vary between runs.
        Overlay first = new RetinaSamplesGrid(512, 512, 0.01, 0.01, 1024, 200, 3.4, 0.0, null).getOverlay(java.awt.Color.RED);
        Overlay second = new RetinaSamplesGrid(512, 512, 0.01, 0.01, 1024, 200, 3.4, 0.0, null).getOverlay(java.awt.Color.RED);
        for (int i = 0; i < first.size(); i++) assertEquals(first.get(i).getBounds(), second.get(i).getBounds());
        // A triangulation of n points with h of them on the convex hull has 2n - 2 - h triangles:
        // 2 * 1161 - 2 - 24 = 2296.
        assertEquals(2 * 1161 - 2 - 24, rs.getNSortedTriangles());     // 24 points on the convex hull
        Set<String> written = new HashSet<String>();
        for (int i = 0; i < rs.getNSortedTriangles(); i++) written.add(key(rs.getSortedTriangle(i)));
        Set<String> delaunay = new HashSet<String>();
        for (int i = 0; i < rs.getNDelaunayTriangles(); i++) delaunay.add(key(rs.getDelaunayTriangle(i)));
        // The triangles written with the samples must equal, as a set, the Delaunay triangulation
        // recomputed on reading.
        assertEquals(delaunay, written);

        rs.estimateAlphaComplex();
        int dropped = rs.getNDelaunayTriangles() - rs.getNAlphaComplexTriangles();
        // estimateAlphaComplex must drop between 1 and 12 triangles here, and the R2 of every kept
        // triangle must fall below 1 / alpha^2.
        assertTrue(dropped > 0 && dropped <= 12);
        double limit = 1.0 / (rs.getAlpha() * rs.getAlpha());
        for (int i = 0; i < rs.getNAlphaComplexTriangles(); i++) {
            int[] t = rs.getAlphaComplexTriangle(i);
            assertTrue(CC_Point2D.R2(rs.getPointXY(t[0]), rs.getPointXY(t[1]), rs.getPointXY(t[2])) < limit);
        }
    }

    @Test public void retinaSamples1990ReadsPointsTrianglesAndMirrorsToLeft() throws Exception {
        RetinaSamples1990 rs = small();
        assertEquals("R", rs.getLaterality());
        assertEquals(5, rs.getNPoints());
        assertEquals(3000.0, rs.getDensity(2), 0.0);
        assertEquals(0.0, rs.getPointXY(2).getX(), 1e-9);
        assertEquals(10.0, rs.getPointXY(2).getY(), 1e-9);
        // The extents of the points are -10 on the left and 10 at the top.
        assertEquals(-10.0, rs.getLeft(), 1e-9);
        assertEquals(10.0, rs.getTop(), 1e-9);
        assertEquals(4, rs.getNSortedTriangles());
        assertEquals(4, rs.getNDelaunayTriangles());
        for (int i = 0; i < 4; i++) {
            int[] t = rs.getDelaunayTriangle(i);
            assertTrue(t[0] == 0 || t[1] == 0 || t[2] == 0);      // the centre is in every triangle
        }

        String text = rs.toString();
        // Writing with toString and reading the result back must reproduce the same text.
        RetinaSamples1990 again = new RetinaSamples1990(new ByteArrayInputStream(text.getBytes()));
        assertEquals(text, again.toString());

        // After mirroring, the laterality reads "L" and point 1 lies at x = -10, while the left
        // and right extents are -10 and 10.
        rs.makeLeft();
        assertEquals("L", rs.getLaterality());
        assertEquals(-10.0, rs.getPointXY(1).getX(), 1e-9);
        assertEquals(180.0, Math.abs(rs.getDisc().getY()), 1e-9);
        assertEquals(-10.0, rs.getLeft(), 1e-9);
        assertEquals(10.0, rs.getRight(), 1e-9);

        Locale.setDefault(Locale.GERMANY);                              // decimal points whatever the locale
        RetinaSamples1990 german = small();
        // Under the German locale the density still parses as 3000, and the text round trip still
        // holds.
        assertEquals(3000.0, german.getDensity(2), 0.0);
        assertEquals(german.toString(), new RetinaSamples1990(new ByteArrayInputStream(german.toString().getBytes())).toString());
    }

    @Test public void delaunayOfRandomPointsAndOfALatticeReadFromASamplesFile() {
        Random random = new Random(7);
        // The set is the corners of the unit square plus 200 random points inside, seeded with 7
        // so runs repeat. Only the four corners lie on the hull, which gives 2 * 204 - 2 - 4 = 402
        // triangles covering area 1.
        CC_Point2D[] p = new CC_Point2D[204];
        p[0] = new CC_Point2D(0, 0);
        p[1] = new CC_Point2D(1, 0);
        p[2] = new CC_Point2D(1, 1);
        p[3] = new CC_Point2D(0, 1);
        for (int i = 4; i < p.length; i++) p[i] = new CC_Point2D(random.nextDouble(), random.nextDouble());
        assertDelaunay(p, 2 * p.length - 2 - 4, 1.0);
        // With the first point repeated, the five points must still give the square's 2 triangles.
        assertDelaunay(new CC_Point2D[] {p[0], p[0], p[1], p[2], p[3]}, 2, 1.0);     // the first point twice

        // 9 x 7 points 2 degrees apart, written as rho and theta with 5 decimals: nearly collinear and cocircular
        StringBuilder text = new StringBuilder("R 11.45 0 0 15 0 63\n");
        for (int i = 0; i < 63; i++) {
            // i / 7 and i % 7 give a 9 x 7 lattice, with x from -8 to 8 and y from -6 to 6.
            double x = 2 * (i / 7 - 4), y = 2 * (i % 7 - 3);
            text.append(String.format(Locale.US, "%5d R %15.5f %15.5f %15.5f\n",
                    i, Math.hypot(x, y), Math.toDegrees(Math.atan2(y, x)), 1.0));
        }
        RetinaSamples1990 lattice = new RetinaSamples1990(new ByteArrayInputStream((text + "0\n").getBytes()));
        p = new CC_Point2D[63];
        for (int i = 0; i < 63; i++) p[i] = lattice.getPointXY(i);
        // The 8 x 6 lattice cells, each split into two triangles, give 96 triangles over a hull of
        // 16 * 12 = 192.
        assertDelaunay(p, 2 * 8 * 6, 16 * 12);
    }

    static void assertDelaunay(CC_Point2D[] p, int triangles, double hullArea) {
        // Each triangle must run counterclockwise and have no point strictly inside its
        // circumcircle, and the areas must sum to the hull area, so the triangles neither overlap
        // nor leave gaps.
        CC_DelaunayN2 delaunay = new CC_DelaunayN2(p);
        double area = 0;
        for (int[] t : delaunay.triangles) {
            double twice = cross(p[t[0]], p[t[1]], p[t[2]]);
            assertTrue(twice > 0);
            area += twice / 2;
            double r2 = CC_Point2D.R2(p[t[0]], p[t[1]], p[t[2]]);
            for (int k = 0; k < p.length; k++) {
                // in-circle determinant: positive when point k is inside the counter clockwise triangle's circumcircle
                double[] a = {p[t[0]].getX() - p[k].getX(), p[t[0]].getY() - p[k].getY()};
                double[] b = {p[t[1]].getX() - p[k].getX(), p[t[1]].getY() - p[k].getY()};
                double[] c = {p[t[2]].getX() - p[k].getX(), p[t[2]].getY() - p[k].getY()};
                double inCircle = (a[0] * a[0] + a[1] * a[1]) * (b[0] * c[1] - c[0] * b[1])
                        - (b[0] * b[0] + b[1] * b[1]) * (a[0] * c[1] - c[0] * a[1])
                        + (c[0] * c[0] + c[1] * c[1]) * (a[0] * b[1] - b[0] * a[1]);
                // The 1e-12 tolerance lets through the triangle's own vertices and any cocircular
                // points, whose determinant is zero up to rounding.
                assertTrue("point " + k + " inside a circumcircle of R2 " + r2, inCircle <= 1e-12);
            }
        }
        assertEquals(hullArea, area, 1e-3);
        assertEquals(triangles, delaunay.triangles.size());
    }

    @Test public void stackReadsEveryManifestLineAndRefusesABadOne() throws Exception {
        File model = tmp.newFile("model.txt");
        try (InputStream in = getClass().getResourceAsStream("/RetinaSamples1990_small.txt")) {
            Files.copy(in, model.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String dir = tmp.getRoot() + File.separator;
        Files.write(new File(dir + "manifest.txt").toPath(),
                "# caseID modality file\n\ncaseA OD model.txt\ncaseB OS model.txt\n".getBytes());
        RetinaSamples1990Stack stack = new RetinaSamples1990Stack(dir, "manifest.txt");
        assertEquals(java.util.Arrays.asList("caseA", "caseB"), stack.getCaseIDs());
        assertEquals(java.util.Arrays.asList("OD", "OS"), stack.getModalities());
        // Both cases point at the same copied model, so the second one also has 5 points.
        assertEquals(5, stack.getRetinaSamples().get(1).getNPoints());

        // This line has only two items.
        Files.write(new File(dir + "bad.txt").toPath(), "caseC OD\n".getBytes());
        try {
            new RetinaSamples1990Stack(dir, "bad.txt");
            fail("a line with less than 3 items is refused");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("bad manifest line"));
        }
    }

    @Test public void ccRetinaPaintsInterpolatedDensitiesAndNaNOutside() {
        // Pixel (u, v) sits at ((u - 100) * 0.2, (100 - v) * 0.2) degrees, with y up.
        CC_Retina retina = new CC_Retina(small(), 200, 200, 40.0);   // 0.2 degree per pixel, origin at (100, 100)
        FloatProcessor fp = retina.getFloatProcessor();
        Calibration cal = retina.getCalibration();
        assertEquals("degree", cal.getUnit());
        assertEquals(1000.0, fp.getf(100, 100), 1e-3);               // a sample
        // Pixel 125 is 5 degrees to the right, midway between the centre's 1000 and the sample at
        // (10, 0), so under linear interpolation 1500 fits a value of 2000 there.
        assertEquals(1500.0, fp.getf(125, 100), 1e-3);               // half way to (10, 0)
        // Pixel (125, 75) is at (5, 5), and 2500 is the mean of the (10, 0) and (0, 10) samples,
        // 2000 and 3000.
        assertEquals(2500.0, fp.getf(125, 75), 1e-3);                // half way between (10, 0) and (0, 10)
        assertEquals(4500.0, fp.getf(75, 125), 1e-3);                // half way between (-10, 0) and (0, -10)
        // Pixel (0, 0) lies at (-20, 20) degrees and pixel (100, 160) at (0, -12), both outside
        // the triangles spanned by the samples.
        assertTrue(Float.isNaN(fp.getf(0, 0)));
        assertTrue(Float.isNaN(fp.getf(100, 160)));

        Rectangle disc = retina.roisDisc().get(0).getBounds();
        assertEquals(175.0, disc.getCenterX(), 1.0);                 // 15 degrees to the right
        assertEquals(100.0, disc.getCenterY(), 1.0);
        // 44 pixels is 8.8 degrees across.
        assertEquals(44, disc.width, 1);
        List<Roi> latLong = retina.roisLatLong();
        // Eleven latitude and longitude ROIs are expected.
        assertEquals(11, latLong.size());
        assertEquals(300, latLong.get(0).getBounds().width, 1);      // 30 degree circle
        List<Roi> etdrs = retina.roisETDRS();
        assertEquals(7, etdrs.size());
        assertEquals(150, etdrs.get(2).getBounds().width, 1);        // 15 degree circle
    }

    @Test public void densityMapOfASampledImageGivesTheImageValuesInTheRetinaGrids() throws Exception {
        RetinaSamples1990 rs = new RetinaSamples1990(new FileInputStream(sampledImage()));
        CC_Retina retina = new CC_Retina(rs);
        DeloriRetina grid = new DeloriRetina(retina.getFloatProcessor(), retina.getCalibration());
        grid.report(retina.getFloatProcessor(), tmp.getRoot() + File.separator, "c1", "m1");
        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "DeloriRetina_c1_m1.csv").toPath());
        // Two lines come before the data, then the 25 zones.
        assertEquals(27, lines.size());
        // The map holds x + y, so each zone's mean is its centroid's x + y. Zone 1 to the right
        // gives 1.557 mm / 0.2 mm per degree, about 7.79; zone 5 to the left gives -7.79, and zone
        // 3 above gives its y, also 7.79.
        String[] zone1 = lines.get(3).split(",");
        assertEquals(1.557 / 0.2, Double.parseDouble(zone1[8]), 0.35);   // the x of the sector's centroid, degrees
        String[] zone5 = lines.get(7).split(",");
        assertEquals(-1.557 / 0.2, Double.parseDouble(zone5[8]), 0.35);
        String[] zone3 = lines.get(5).split(",");                       // above the fovea
        assertEquals(1.557 / 0.2, Double.parseDouble(zone3[8]), 0.35);
    }
}
