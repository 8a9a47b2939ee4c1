/*
 * Tests the grid classes that measure a retina map through its Calibration. Each grid is built on
 * an analytic map whose mean over a ring, sector or spot can be worked out by hand. It then
 * reports to CSV or text files in a temporary folder, and the asserts read chosen columns back.
 * Those columns are compared with the hand-worked means, with areas in pixels and with overlay
 * sizes. calibration() and map() share one geometry: 301 pixels, origin at pixel 150, 0.1 unit per
 * pixel, y up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 22-29 of shared/JOBS.md: grids on a retina model map with its Calibration. */
public class RetinaGridsTest {

    // a 301 x 301 map, origin at its centre, y up, 0.1 unit per pixel
    static final int N = 301, C = 150;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Locale saved;

    @Before public void usLocale() { saved = Locale.getDefault(); Locale.setDefault(Locale.US); }
    @After public void restoreLocale() { Locale.setDefault(saved); }

    static Calibration calibration(String unit) {
        Calibration cal = new Calibration();
        // With the origin at pixel 150, pixel u has x = (u - 150) * 0.1. setInvertY makes y grow
        // upwards, so row 140 is y = 1.0.
        cal.xOrigin = C;
        cal.yOrigin = C;
        cal.pixelWidth = 0.1;
        cal.pixelHeight = 0.1;
        cal.setUnit(unit);
        cal.setInvertY(true);
        return cal;
    }

    /** value a*x + b*y + c*rho in calibrated units */
    static FloatProcessor map(double a, double b, double c) {
        Calibration cal = calibration("mm");
        FloatProcessor fp = new FloatProcessor(N, N);
        for (int v = 0; v < N; v++)
            for (int u = 0; u < N; u++) {
                // getY, given the height, applies the inverted y; for example, map(0, 0, 1) puts
                // rho = 1.0 at pixel (160, 150).
                double x = cal.getX(u), y = cal.getY(v, N);
                fp.setf(u, v, (float) (a * x + b * y + c * Math.hypot(x, y)));
            }
        return fp;
    }

    /** the lines of dir + name after the SEP and header lines, split at ',' */
    List<String[]> rows(String name, int skip) throws Exception {
        // skip is the number of lines before the data: 2 for the CSV files and 1 for the MP1S text
        // file.
        List<String> lines = Files.readAllLines(new File(tmp.getRoot(), name).toPath());
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : lines.subList(skip, lines.size())) rows.add(line.split(","));
        return rows;
    }

    String dir() { return tmp.getRoot() + File.separator; }

    static double num(String[] row, int column) { return Double.parseDouble(row[column].trim()); }

    /** mean radius of the ring [a, b) */
    static double ringMean(double a, double b) { return 2.0 / 3.0 * (b * b * b - a * a * a) / (b * b - a * a); }

    @Test public void annuliRetinaReportsOneRowPerRing() throws Exception {
        FloatProcessor fp = map(0, 0, 1);
        // The span from 0 to 2 mm is cut into 4 rings, each 0.5 mm wide. On the rho map, column 8
        // should be the area-weighted mean radius of each ring: for the first, 2/3 * 0.125 / 0.25
        // = 1/3.
        AnnuliRetina grid = new AnnuliRetina(fp, calibration("mm"), 0.0, 2.0, 4, "mm");
        grid.report(fp, dir(), "c1", "m1");
        List<String[]> rows = rows("AnnuliRetina_c1_m1.csv", 2);
        assertEquals(4, rows.size());
        for (int i = 0; i < 4; i++) {
            // Column 3 holds the ring index, counting from 0.
            assertEquals(i, Integer.parseInt(rows.get(i)[3]));
            assertEquals(ringMean(0.5 * i, 0.5 * (i + 1)), num(rows.get(i), 8), 0.03);
        }
        // Five overlay items are expected for the four rings.
        assertEquals(5, grid.getOverlay(Color.RED).size());
    }

    @Test public void annulusRetinaConvertsItsRadiiToMM() throws Exception {
        FloatProcessor fp = map(0, 0, 1);
        AnnulusRetina grid = new AnnulusRetina(fp, calibration("degree"), 5.0, 10.0, "degree");
        grid.report(fp, dir(), "c1", "m1");
        String[] row = rows("AnnulusRetina_c1_m1.csv", 2).get(0);
        assertEquals(ringMean(5.0, 10.0), num(row, 8), 0.01);
        // Column 13 is compared with the ring area in pixels: pi * (10^2 - 5^2) square degrees
        // over 0.01 square degrees per pixel, about 23562.
        assertEquals(Math.PI * (100 - 25) / 0.01, num(row, 13), 60);
        // The width of item 1 is the outer diameter in pixels: 2 * 10 / 0.1 = 200.
        assertEquals(2 * 10.0 / 0.1, grid.getOverlay(Color.RED).get(1).getFloatWidth(), 1e-6);
    }

    @Test public void unrecognisedUnitsThrow() {
        FloatProcessor fp = map(0, 0, 1);
        try {
            // "inch" is not accepted as the unit of the radii, and the constructor must throw with
            // a message naming unitRho.
            new AnnulusRetina(fp, calibration("mm"), 1.0, 2.0, "inch");
            fail("unitRho inch");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("unrecognized unitRho"));
        }
        try {
            // A calibration in pixels is refused as well.
            new CirrusRetina(fp, calibration("pixel"));
            fail("unit pixel");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("unrecognized unit"));
        }
    }

    @Test public void cirrusRetinaReportsTwoDiscs() throws Exception {
        FloatProcessor fp = map(0, 0, 1);
        CirrusRetina grid = new CirrusRetina(fp, calibration("degree"));       // 1.5 mm = 7.5 degrees
        grid.report(fp, dir(), "c1", "m1");
        List<String[]> rows = rows("CirrusRetina_c1_m1.csv", 2);
        assertEquals(2, rows.size());
        // The first disc covers 0 to 7.5 degrees, and the second region the ring from 7.5 to 12.5
        // degrees.
        assertEquals(ringMean(0.0, 7.5), num(rows.get(0), 8), 0.01);
        assertEquals(ringMean(7.5, 12.5), num(rows.get(1), 8), 0.01);
        // The inner disc is 2 * 7.5 / 0.1 = 150 pixels across.
        assertEquals(2 * 75.0, grid.getOverlay(Color.RED).get(0).getFloatWidth(), 1e-6);
    }

    @Test public void deloriRetinaReportsTwentyFiveZones() throws Exception {
        // Here the map value is x in mm, so each zone's mean is the x of its centroid: 1.557 for
        // zone 1 to the right and 0 for zone 3 straight up.
        FloatProcessor fp = map(1, 0, 0);
        new DeloriRetina(fp, calibration("mm")).report(fp, dir(), "c1", "m1");
        List<String[]> rows = rows("DeloriRetina_c1_m1.csv", 2);
        assertEquals(25, rows.size());
        assertEquals(1.557, num(rows.get(1), 8), 0.02);                 // zone 1: right, 0.36-0.56 FD
        assertEquals(0.0, num(rows.get(3), 8), 0.02);                   // zone 3: up
    }

    @Test public void horizontalMeridianRetinaInterpolatesTheMap() throws Exception {
        FloatProcessor fp = map(1, 0, 0);
        // The offset keeps the value column apart from the position column, since without it both
        // would equal x. Because the map is linear, interpolation must give position + 1 to within
        // 1e-4 at each of the 37 points.
        fp.add(1.0);
        new HorizontalMeridianRetina(fp, calibration("mm")).report(fp, dir(), "c1", "m1");
        List<String[]> rows = rows("HorizontalMeridianRetina_c1_m1.csv", 2);
        assertEquals(37, rows.size());
        for (String[] row : rows) assertEquals(num(row, 0) + 1.0, num(row, 1), 1e-4);
    }

    @Test public void rmdaRetinaTestSpotsSitAboveTheFovea() throws Exception {
        // The value here is y, so column 6 gives the height of each region's centre above the
        // fovea: 12 degrees for RMDA12 and 5 for the test spot.
        FloatProcessor fp = map(0, 1, 0);
        new RMDA12Retina(fp, calibration("degree")).report(fp, dir(), "c1", "m1");
        String[] rmda12 = rows("RMDA12_c1_m1.csv", 2).get(0);
        assertEquals(12.0, num(rmda12, 6), 0.01);
        // Column 11 is compared with the area in pixels of a circle of radius 1 degree, pi * 10^2,
        // about 314.
        assertEquals(Math.PI * 100, num(rmda12, 11), 15);
        RMDATestSpotRetina spot = new RMDATestSpotRetina(fp, calibration("degree"));
        spot.report(fp, dir(), "c1", "m1");
        String[] row = rows("RMDATestSpot_c1_m1.csv", 2).get(0);
        assertEquals(5.0, num(row, 6), 0.01);
        assertEquals(num(rmda12, 11), num(row, 11), 0.0);
        // 5 degrees above the origin is 50 pixels up, which is row 150 - 50 = 100.
        assertEquals(C - 50.0, spot.getOverlay(Color.RED).get(0).getBounds().getCenterY(), 1.0);
        // With a visual degree unit, column 12 must be column 11 times 0.0288^2, the area in
        // square mm of one pixel of 0.1 visual degree.
        new RMDATestSpotRetina(fp, calibration("visual degree")).report(fp, dir(), "c1", "m2");
        String[] visual = rows("RMDATestSpot_c1_m2.csv", 2).get(0);
        assertEquals(num(visual, 11) * 0.0288 * 0.0288, num(visual, 12), 1e-3);     // 0.288 mm per visual degree
    }

    @Test public void mp1sRetinaXYReadsItsPointsAndClamps() throws Exception {
        // The value is x + 100 y, so points more than about 5 degrees above or below the fovea
        // exceed the -500 and 500 bounds and test the clamping.
        FloatProcessor fp = map(1, 100, 0);
        MP1SRetinaXY grid = new MP1SRetinaXY(fp, calibration("degree"), dir(), "c1", "m1", -500.0, 500.0);
        grid.report();
        List<String[]> rows = rows("MP1SRetinaXY_c1_m1.txt", 1);
        // There is one line before the data, then 68 points. Columns 4 and 5 hold each point's x
        // and y, and column 6 its clamped value.
        assertEquals(68, rows.size());
        for (String[] row : rows) {
            double expected = Math.max(-500.0, Math.min(500.0, num(row, 4) + 100 * num(row, 5)));
            assertEquals(expected, num(row, 6), 0.01);
        }
        // One overlay item is expected per point.
        assertEquals(68, grid.getOverlay(Color.RED).size());
    }
}
