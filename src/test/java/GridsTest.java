/*
 * Builds each grid type at the centre of a synthetic 301 x 301 image whose pixel values are a
 * known linear function of position, runs its report into a temporary folder and checks the
 * written rows, column by column, against values worked out from that function, plus the number,
 * size and position of the overlay ROIs. Over any region symmetric about a point, a linear image
 * averages to its value at that point, so a zone's mean tells where the zone lies. Helpers build
 * the images, read the CSV back and count pixels inside a radius.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1-20 of shared/JOBS.md: grids built at the fovea of an image. */
public class GridsTest {

    // a 301 x 301 image, fovea at its centre; 0.03 mm and 0.1 degree per pixel
    static final int N = 301, F = 150, WIDTH = 300, ANGLE = 30;
    /**
     * PPD is 300 / 30 = 10 pixels per degree; with S = 0.03 mm per pixel the image spans 301 x
     * 0.03 = 9.03 mm, and one degree covers 0.3 mm.
     */
    static final double S = 0.03, PPD = (double) WIDTH / ANGLE;

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so report files from
     * different tests never meet.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Locale saved;

    /**
     * Matches the report method of every grid, so a test can pass grid::report to run and share
     * its checks.
     */
    interface Reporter { void report(FloatProcessor fp, String dir, String caseID, String modality); }

    /**
     * Report writers take their separator and decimal mark from the default locale; fixing it to
     * US keeps commas as separators so run can split rows on them, and the saved locale is put
     * back after each test.
     */
    @Before public void usLocale() { saved = Locale.getDefault(); Locale.setDefault(Locale.US); }
    @After public void restoreLocale() { Locale.setDefault(saved); }

    /** value a*x + b*y, x to the right and y upwards from the fovea, in units of unit pixels */
    static FloatProcessor image(double a, double b, double unit) {
        FloatProcessor fp = new FloatProcessor(N, N);
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++)
                fp.setf(x, y, (float) ((a * (x - F) + b * (F - y)) / unit));
        return fp;
    }
    /**
     * A unit of 1 / S = 33.33 pixels makes each value a distance in mm; degrees uses 10 pixels,
     * making it a distance in degrees.
     */
    static FloatProcessor mm(double a, double b) { return image(a, b, 1.0 / S); }
    static FloatProcessor degrees(double a, double b) { return image(a, b, PPD); }

    /** report into the temporary folder; the data rows of dir + stem_c1_m1.csv after the SEP and header lines */
    List<String[]> run(Reporter r, FloatProcessor fp, String stem) throws Exception {
        String dir = tmp.getRoot() + File.separator;
        r.report(fp, dir, "c1", "m1");
        // The file name is the grid's stem followed by the case and modality passed above, so
        // these must stay in step with the report call.
        List<String> lines = Files.readAllLines(new File(dir + stem + "_c1_m1.csv").toPath());
        assertEquals("SEP=,", lines.get(0));
        assertTrue(lines.get(1).startsWith("caseID,modality,grid,"));
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : lines.subList(2, lines.size())) rows.add(line.split(","));
        return rows;
    }

    /**
     * Fields may carry padding, hence the trim; a field reading NaN parses to NaN instead of
     * failing.
     */
    static double num(String[] row, int column) { return Double.parseDouble(row[column].trim()); }

    static int pixelsWithin(double radiusMM) {
        // Counts pixel centres strictly closer than radiusMM to the fovea; for 0.5 mm that is a
        // radius of 16.67 pixels.
        int n = 0;
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++)
                if (Math.hypot((x - F) * S, (y - F) * S) < radiusMM) n++;
        return n;
    }

    /** each test spot's mean of the image x + 100 y (degrees) is its own position */
    static void assertSpotsAtXY(List<String[]> rows, int xColumn, int meanColumn) {
        // On degrees(1, 100) a spot centred at (x, y) degrees has mean x + 100 y; the factor 100
        // keeps a swapped or misplaced coordinate from matching within 0.01.
        for (String[] row : rows)
            assertEquals(Arrays.toString(row), num(row, xColumn) + 100 * num(row, xColumn + 1), num(row, meanColumn), 0.01);
    }

    @Test public void etdrsReportsNineZonesAndDrawsRingsAndSpokes() throws Exception {
        ETDRS grid = new ETDRS(F, F, S, S, 3.4, 0.0, null);
        List<String[]> rows = run(grid::report, mm(1, 0), "ETDRS");
        assertEquals(9, rows.size());
        assertEquals("00", rows.get(0)[3]);
        // Column 12 counts the pixels used, so the central zone must hold exactly the pixels
        // within 0.5 mm, with none excluded.
        assertEquals(pixelsWithin(0.5), (int) num(rows.get(0), 12));
        assertEquals(0.0, num(rows.get(0), 8), 1e-3);
        assertTrue(num(rows.get(1), 8) > 0.8);                    // right sector of the inner ring
        // Row 3 mirrors row 1 through the fovea, so on the x image its mean is the negative of row
        // 1's.
        assertEquals(-num(rows.get(1), 8), num(rows.get(3), 8), 0.05);
        assertEquals(0.0, num(rows.get(2), 8), 0.05);             // upper sector
        assertEquals(2.10, num(rows.get(5), 8), 0.05);            // right sector of the outer ring

        Overlay overlay = grid.getOverlay(Color.YELLOW);
        // Eight overlay items; item 2 is a circle whose width, 2 x 3.0 / 0.03 = 200 pixels, gives
        // a 3 mm radius.
        assertEquals(8, overlay.size());
        assertEquals(2 * 3.0 / S, overlay.get(2).getFloatWidth(), 1e-6);
    }

    @Test public void etdrsRotateByTurnsTheZones() throws Exception {
        List<String[]> rows = run(new ETDRS(F, F, S, S, 3.4, Math.PI / 2, null)::report, mm(1, 0), "ETDRS");
        // After a quarter turn row 1 no longer lies along the x axis and averages 0, while row 2,
        // the upper sector without rotation, now lies to the right.
        assertEquals(0.0, num(rows.get(1), 8), 0.05);
        assertTrue(num(rows.get(2), 8) > 0.8);
    }

    @Test public void vesselMaskAndNaNPixelsAreLeftOut() throws Exception {
        ByteProcessor mask = new ByteProcessor(N, N);
        mask.setValue(255);
        // Marks every column right of the fovea, x > F, so the report must skip all those pixels.
        mask.setRoi(F + 1, 0, N - F - 1, N);
        mask.fill();
        FloatProcessor fp = mm(1, 0);
        // One NaN pixel at the fovea must be dropped from the count instead of turning the mean
        // into NaN.
        fp.setf(F, F, Float.NaN);
        List<String[]> rows = run(new ETDRS(F, F, S, S, 3.4, 0.0, mask)::report, fp, "ETDRS");
        int left = 0;
        for (int y = 0; y < N; y++)
            for (int x = 0; x <= F; x++)
                if (Math.hypot((x - F) * S, (y - F) * S) < 0.5) left++;
        // The central count is the left-half pixels within 0.5 mm, the fovea column included,
        // minus the NaN pixel.
        assertEquals(left - 1, (int) num(rows.get(0), 12));
        assertEquals(0, (int) num(rows.get(1), 12));
        // With all its pixels masked the right sector has count 0 and writes NaN as its mean.
        assertEquals("NaN", rows.get(1)[8].trim());
        // Only pixels with x <= F remain, whose values are at most 0 mm, so column 11 cannot
        // exceed 0.
        assertTrue(num(rows.get(0), 11) <= 0.0);
    }

    @Test public void separatorIsSemicolonWhereTheDecimalPointIsAComma() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        String dir = tmp.getRoot() + File.separator;
        new ETDRS(F, F, S, S, 3.4, 0.0, null).report(mm(1, 0), dir, "c1", "m1");
        List<String> lines = Files.readAllLines(new File(dir + "ETDRS_c1_m1.csv").toPath());
        assertEquals("SEP=;", lines.get(0));
        String[] zone1 = lines.get(3).split(";");
        assertEquals("0,500", zone1[4].trim());
    }

    @Test(timeout = 30000) public void unwritableDirEndsInCouldNotWriteDialog() throws Exception {
        // The report runs on its own thread because it does not return while the error dialog is
        // up, and the test must find and close that dialog.
        Thread reporter = new Thread(() -> new ETDRS(F, F, S, S, 3.4, 0.0, null)
                .report(mm(1, 0), tmp.getRoot() + "/missing/", "c1", "m1"));
        reporter.start();
        Window dialog = null;
        // Polls every 50 ms for a showing MessageDialog; the 30 s timeout ends the test if none
        // appears.
        while (null == dialog) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) if (w instanceof MessageDialog && w.isShowing()) dialog = w;
        }
        assertEquals("ERROR", ((MessageDialog) dialog).getTitle());
        while (reporter.isAlive()) {                                  // close it as its OK button would
            java.awt.EventQueue.invokeAndWait(dialog::dispose);
            // join waits up to 200 ms; while the thread is still alive the dispose is sent again
            // on the event thread.
            reporter.join(200);
        }
        // A failed report must not leave the missing folder behind.
        assertFalse(new File(tmp.getRoot(), "missing").exists());
    }

    @Test public void etdrs2AddsInnerOuterAndTotalRows() throws Exception {
        FloatProcessor fp = mm(0, 0);
        // A constant image of 2 makes every mean and median 2 and every standard deviation 0.
        fp.add(2.0);
        List<String[]> rows = run(new ETDRS2(F, F, S, S, 3.4, 0.0, null)::report, fp, "ETDRS2");
        assertEquals(12, rows.size());
        int inner = 0, outer = 0, total = 0;
        // Rows 9, 10 and 11 must carry the column-13 counts summed over rows 1 to 4, rows 5 to 8
        // and rows 0 to 8.
        for (int i = 0; i < 9; i++) total += (int) num(rows.get(i), 13);
        for (int i = 1; i < 5; i++) inner += (int) num(rows.get(i), 13);
        for (int i = 5; i < 9; i++) outer += (int) num(rows.get(i), 13);
        assertEquals(inner, (int) num(rows.get(9), 13));
        assertEquals(outer, (int) num(rows.get(10), 13));
        assertEquals(total, (int) num(rows.get(11), 13));
        assertEquals(2.0, num(rows.get(11), 12), 1e-6);            // median
        assertEquals(0.0, num(rows.get(11), 9), 1e-6);             // sample stdev of a constant
        // Area in mm^2 is the pixel count times 0.03 x 0.03; column 15 must be twice that, the
        // constant value 2 times the area.
        double area = total * S * S;
        assertEquals(area, num(rows.get(11), 14), 1e-3);
        assertEquals(2 * area, num(rows.get(11), 15), 2e-3);
    }

    @Test public void eSquareMeasuresOneSquareAroundTheFovea() throws Exception {
        ESquare grid = new ESquare(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null);
        List<String[]> rows = run(grid::report, degrees(1, 0), "ESquare");
        assertEquals(1, rows.size());
        // 14 pixels on each side plus the fovea's own pixel give 29 x 29 = 841.
        assertEquals(29 * 29, (int) num(rows.get(0), 10));         // +-1.4 degrees = +-14 pixels
        // Columns 7 and 8 must read -1.4 and 1.4, the x-degree values at the square's left and
        // right edges.
        assertEquals(-1.4, num(rows.get(0), 7), 1e-3);
        assertEquals(1.4, num(rows.get(0), 8), 1e-3);
        assertTrue(grid.toString().contains("[3.4]"));
        Rectangle square = grid.getOverlay(Color.RED).get(0).getBounds();
        // The outline's bounds span 28 pixels, from -14 to +14, one fewer than the pixel count per
        // side.
        assertEquals(28, square.width);
    }

    @Test public void deLoriReportsZonesAndTheRetinaSummary() throws Exception {
        DeLori grid = new DeLori(F, F, S, S, 3.4, 0.0, null);
        List<String[]> rows = run(grid::report, mm(1, 0), "DeLori");
        assertEquals(26, rows.size());
        assertEquals(7 + 16 + 1, grid.getOverlay(Color.RED).size());          // rings, spokes, marker
        assertEquals(0.46 * 3.4, num(rows.get(1), 8), 0.05);       // zone 1: right, 0.36-0.56 FD
        assertEquals(-0.46 * 3.4, num(rows.get(5), 8), 0.05);      // zone 5: left
        int retina = 0;
        // The counts of rows 9 to 16 must add up to row 25, labelled 25 in column 3.
        for (int i = 9; i < 17; i++) retina += (int) num(rows.get(i), 12);
        assertEquals("25", rows.get(25)[3]);
        assertEquals(retina, (int) num(rows.get(25), 12));
    }

    @Test public void deLori2And3HaveTheirZoneCounts() throws Exception {
        DeLori2 grid2 = new DeLori2(F, F, S, S, 3.4, 0.0, null);
        List<String[]> rows2 = run(grid2::report, mm(1, 0), "DeLori2");
        assertEquals(97, rows2.size());
        assertEquals(10 + 32 + 1, grid2.getOverlay(Color.RED).size());
        // Expected mean 0.95 x 3.4 = 3.23 mm, the middle of the zone scaled by 3.4.
        assertEquals(0.95 * 3.4, num(rows2.get(81), 8), 0.05);     // zone 81: right, 0.90-1.00 FD
        List<String[]> rows3 = run(new DeLori3(F, F, S, S, 3.4, 0.0, null)::report, mm(0, 1), "DeLori3");
        assertEquals(41, rows3.size());
        // On mm(0, 1) the mean is the zone's height above the fovea: 1.12 x 3.4 = 3.81 mm.
        assertEquals(1.12 * 3.4, num(rows3.get(35), 8), 0.1);      // zone 35: up, 1.02-1.22 FD
    }

    @Test public void deLori4ThreshKeepsValuesAboveTheThreshold() throws Exception {
        List<String[]> all = run(new DeLori4Thresh(F, F, S, S, 3.4, 0.0, null, 0.0)::report, mm(1, 0), "DeLori4");
        // Both runs write the same DeLori4 file; each is read inside run before the next report
        // overwrites it.
        List<String[]> upper = run(new DeLori4Thresh(F, F, S, S, 3.4, 0.0, null, 0.5)::report, mm(1, 0), "DeLori4");
        assertEquals(161, upper.size());
        assertEquals(49, new DeLori4Thresh(F, F, S, S, 3.4, 0.0, null, 0.5).getOverlay(Color.RED).size());
        String[] a = all.get(1), u = upper.get(1);
        // The thresholded minimum in column 10 must not fall below the midpoint of the
        // unthresholded columns 10 and 11, less 0.03 mm, the change of mm(1, 0) over one pixel.
        assertTrue(num(u, 10) > 0.5 * (num(a, 10) + num(a, 11)) - S);   // one pixel step
        // Leaving out the lower values must leave fewer pixels in column 12.
        assertTrue(num(u, 12) < num(a, 12));
    }

    @Test public void beaconSpotsLieAtTheirDegreesAndHaveTheirSize() throws Exception {
        List<String[]> mesopic = run(new BeaconMesopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null)::report,
                degrees(1, 100), "Beacon(Mesopic)");
        assertEquals(56, mesopic.size());
        assertSpotsAtXY(mesopic, 4, 6);
        // A disc 4.3 pixels across covers 13 pixel centres.
        assertEquals(13, (int) num(mesopic.get(0), 10));          // 0.43 degree = 4.3 pixels across
        List<String[]> scotopic = run(new BeaconScotopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null)::report,
                degrees(1, 100), "Beacon(Scotopic)");
        assertEquals(56, scotopic.size());
        assertSpotsAtXY(scotopic, 4, 6);
        // A disc of radius 8.5 pixels has an area of about 227 pixels, allowed off by 12.
        assertEquals(Math.PI * 8.5 * 8.5, num(scotopic.get(0), 10), 12);
        assertEquals(56, new BeaconScotopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null).getOverlay(Color.RED).size());
    }

    @Test public void lowAndHighClampTheSpotValues() throws Exception {
        List<String[]> rows = run(new BeaconMesopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null, -5.0, 5.0)::report,
                degrees(1, 0), "Beacon(Mesopic)");
        for (String[] row : rows) {
            // With limits -5 and 5 on the x-degree image, a spot at x = 8 degrees must report 5.
            assertEquals(Math.max(-5.0, Math.min(5.0, num(row, 4))), num(row, 6), 1e-3);
        }
    }

    @Test public void softDrusenSpotsLieAtTheirDegrees() throws Exception {
        List<String[]> mesopic = run(new SoftDrusenMesopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null)::report,
                degrees(1, 100), "SoftDrusen(Mesopic)");
        assertEquals(56, mesopic.size());
        assertSpotsAtXY(mesopic, 4, 6);
        // The scotopic grid takes the limits as its last two arguments and is checked on the x
        // image alone.
        List<String[]> scotopic = run(new SoftDrusenScotopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null, -5.0, 5.0)::report,
                degrees(1, 0), "SoftDrusen(Scotopic)");
        assertEquals(56, scotopic.size());
        for (String[] row : scotopic) assertEquals(Math.max(-5.0, Math.min(5.0, num(row, 4))), num(row, 6), 1e-3);
    }

    @Test public void macularHoleSpotsLieAtTheirDegrees() throws Exception {
        MacularHoleMesopic grid = new MacularHoleMesopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null);
        List<String[]> rows = run(grid::report, degrees(1, 0), "MacularHole(Mesopic)");
        // A second grid on the y image, so the two runs' rows match up by index.
        List<String[]> rowsY = run(new MacularHoleMesopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null)::report,
                degrees(0, 1), "MacularHole(Mesopic)");
        assertEquals(50, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // Each mean must match the spot's x column on the x image and its y column on the y
            // image within 0.15 degree.
            assertEquals(num(rows.get(i), 4), num(rows.get(i), 6), 0.15);
            assertEquals(num(rowsY.get(i), 5), num(rowsY.get(i), 6), 0.15);
        }
        assertEquals(50, grid.getOverlay(Color.RED).size());
    }

    @Test public void multipointMeasuresDiscsGivenInMM() throws Exception {
        // Low and high are infinite so no value is clamped; the lists give disc centres (0, 0) and
        // (1.5, 0) mm with radii 0.5 and 0.3 mm.
        Multipoint grid = new Multipoint(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null,
                Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                new ArrayList<Double>(Arrays.asList(0.0, 1.5)), new ArrayList<Double>(Arrays.asList(0.0, 0.0)),
                new ArrayList<Double>(Arrays.asList(0.5, 0.3)));
        String dir = tmp.getRoot() + File.separator;
        grid.report(mm(1, 0), dir, "c1", "m1");
        // This grid writes a tab separated .tsv with one header line, so run's CSV checks do not
        // apply.
        List<String> lines = Files.readAllLines(new File(dir + "Multipoint_c1_m1.tsv").toPath());
        assertEquals(3, lines.size());
        String[] disc0 = lines.get(1).split("\t"), disc1 = lines.get(2).split("\t");
        assertEquals(pixelsWithin(0.5), Integer.parseInt(disc0[11]));
        assertEquals(0.0, Double.parseDouble(disc0[9]), 1e-6);
        assertEquals(1.5, Double.parseDouble(disc1[9]), 0.01);
        OvalRoi disc = (OvalRoi) grid.getOverlay(Color.RED).get(1);
        // Overlay item 1 is the second disc; its centre must lie 1.5 / 0.03 = 50 pixels right of
        // the fovea, at x = 200.
        assertEquals(F + 1.5 / S, disc.getXBase() + disc.getFloatWidth() / 2, 1e-6);
    }

    @Test public void perimetry10x2LabelsItsSpots() throws Exception {
        Perimetry10x2 grid = new Perimetry10x2(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null);
        List<String[]> rows = run(grid::report, degrees(1, 100), "Perimetry10x2");
        assertEquals(69, rows.size());
        assertEquals(69, grid.getOverlay(Color.RED).size());
        assertEquals("Fovea", rows.get(0)[4]);
        // Row 11's spot sits at x = 3, y = -5 degrees, so on x + 100 y its mean is 3 - 500 = -497.
        assertEquals("N3_S5", rows.get(11)[4]);
        assertEquals(3 - 100 * 5, num(rows.get(11), 5), 0.01);     // S is drawn downwards in the image
        assertEquals("T1_I9", rows.get(68)[4]);
        assertEquals(-1 + 100 * 9, num(rows.get(68), 5), 0.01);
    }

    @Test public void posteriorPoleImageIsACalibratedResampling() throws Exception {
        String dir = tmp.getRoot() + File.separator;
        new PosteriorPoleImage(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null, 8.0).report(mm(1, 0), dir, "c1", "m1");
        ImagePlus imp = new ImagePlus(dir + "PosteriorPoleImage_c1_m1.tif");
        // A square image 1024 pixels wide spanning 8.0 mm: 0.0078125 mm per pixel.
        assertEquals(1024, imp.getWidth());
        assertEquals("mm", imp.getCalibration().getUnit());
        assertEquals(8.0 / 1024, imp.getCalibration().pixelWidth, 1e-9);
        // 256 pixels right of the centre is 256 x 8 / 1024 = 2 mm, so the mm(1, 0) value there is
        // 2.
        assertEquals(2.0, imp.getProcessor().getPixelValue(512 + 256, 512), 0.05);   // 2 mm right of the fovea
    }

    @Test public void horizontalMeridianSamplesSquaresOnTheMeridian() throws Exception {
        HorizontalMeridian grid = new HorizontalMeridian(F, F, S, S, 3.4, 0.0, null);
        List<String[]> rows = run(grid::report, mm(1, 0), "HorizontalMeridian");
        assertEquals(11, rows.size());
        // The 11 squares' means run from -2.5 to 2.5 mm along x; the middle one, row 5, holds 25
        // pixels, a 5 x 5 square.
        assertEquals(-2.5, num(rows.get(0), 8), 0.02);
        assertEquals(2.5, num(rows.get(10), 8), 0.02);
        assertEquals(25, (int) num(rows.get(5), 12));
        assertEquals(11, grid.getOverlay(Color.RED).size());
    }

    @Test public void maiasAndMp1sTargetsLieAtTheirPolarDegrees() throws Exception {
        MAIAS grid = new MAIAS(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null);
        List<String[]> maias = run(grid::report, degrees(1, 0), "MAIAS");
        assertEquals(25, maias.size());
        assertEquals(25, grid.getOverlay(Color.RED).size());
        List<String[]> maiasY = run(new MAIAS(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null)::report, degrees(0, 1), "MAIAS");
        List<String[]> mp1s = run(new MP1S(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null, -8.0, 8.0)::report, degrees(1, 0), "MP1S");
        assertEquals(17, mp1s.size());
        for (int i = 0; i < maias.size(); i++) {
            // Columns 4 and 5 hold each target's radius and angle in degrees; its x and y follow
            // as rho cos theta and rho sin theta.
            double rho = num(maias.get(i), 4), theta = Math.toRadians(num(maias.get(i), 5));
            assertEquals(rho * Math.cos(theta), num(maias.get(i), 6), 0.15);
            assertEquals(rho * Math.sin(theta), num(maiasY.get(i), 6), 0.15);
        }
        for (String[] row : mp1s) {
            double x = num(row, 4) * Math.cos(Math.toRadians(num(row, 5)));
            // MP1S is built with limits -8 and 8, so its means are the x values clamped to that
            // range.
            assertEquals(Math.max(-8.0, Math.min(8.0, x)), num(row, 6), 0.15);
        }
    }

    @Test public void oneCellMeasuresItsSectorWithYDown() throws Exception {
        // angle image: atan2 with y pointing down, as the constructor's javadoc says
        FloatProcessor fp = new FloatProcessor(N, N);
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++)
                fp.setf(x, y, (float) Math.atan2(y - F, x - F));
        OneCell grid = new OneCell(F, F, S, S, 3.4, 0.0, null, 0.0, 3.0, 0.0, Math.PI / 2);
        List<String[]> rows = run(grid::report, fp, "OneCell");
        assertEquals(1, rows.size());
        // A quarter disc from angle 0 to pi / 2 averages pi / 4 and holds about a quarter of the
        // pixels within 3 mm, allowed off by 250.
        assertEquals(Math.PI / 4, num(rows.get(0), 8), 0.01);
        assertEquals(pixelsWithin(3.0) / 4.0, num(rows.get(0), 12), 250);
        Roi outer = grid.getOverlay(Color.RED).get(0);
        assertTrue(outer.getBounds().y >= F - 1);                  // the lower right quarter
        OneCell turned = new OneCell(F, F, S, S, 3.4, Math.PI / 2, null, 0.0, 3.0, 0.0, Math.PI / 2);
        // A quarter turn moves the sector to -pi / 2 to 0, the upper right quarter on screen,
        // whose mean is -pi / 4.
        assertEquals(-Math.PI / 4, num(run(turned::report, fp, "OneCell").get(0), 8), 0.02);
        Rectangle upperRight = turned.getOverlay(Color.RED).get(0).getBounds();
        assertTrue(upperRight.x >= F - 1 && upperRight.y + upperRight.height <= F + 1);
    }

    /**
     * Builds a grid's report for a given vessel mask, so one table serves runs with and without a
     * mask.
     */
    interface SpotGrid { Reporter build(ByteProcessor mask); }

    /** the test-spot grids: how to build one, its file stem and the column of its mean */
    static final Object[][] SPOT_GRIDS = {
        { (SpotGrid) m -> new BeaconMesopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "Beacon(Mesopic)", 6 },
        { (SpotGrid) m -> new BeaconScotopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "Beacon(Scotopic)", 6 },
        { (SpotGrid) m -> new SoftDrusenMesopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "SoftDrusen(Mesopic)", 6 },
        { (SpotGrid) m -> new SoftDrusenScotopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "SoftDrusen(Scotopic)", 6 },
        { (SpotGrid) m -> new MacularHoleMesopic(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "MacularHole(Mesopic)", 6 },
        { (SpotGrid) m -> new MAIAS(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "MAIAS", 6 },
        { (SpotGrid) m -> new MP1S(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "MP1S", 6 },
        { (SpotGrid) m -> new Perimetry10x2(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "Perimetry10x2", 5 },
    };

    static FloatProcessor constant(double value) {
        // mm(0, 0) is all zeros, so adding value makes every pixel equal to it.
        FloatProcessor fp = mm(0, 0);
        fp.add(value);
        return fp;
    }

    @Test public void aSecondReportWritesTheSecondImagesNumbers() throws Exception {
        for (Object[] g : SPOT_GRIDS) {
            Reporter grid = ((SpotGrid) g[0]).build(null);
            run(grid, constant(1.0), (String) g[1]);
            // A second report on the same object must show only the second image's value, 2.0, in
            // each row's mean column.
            for (String[] row : run(grid, constant(2.0), (String) g[1]))
                assertEquals((String) g[1], 2.0, num(row, (Integer) g[2]), 1e-6);
        }
    }

    @Test public void vesselMaskLeavesTheTestSpotPixelsOut() throws Exception {
        ByteProcessor mask = new ByteProcessor(N, N);
        mask.setValue(255);
        // Masking every pixel leaves each spot with no pixels, so its mean must be written as NaN.
        mask.fill();
        List<Object[]> grids = new ArrayList<Object[]>(Arrays.asList(SPOT_GRIDS));
        // RMDATestSpot and ESquare join the table here, with mean columns 6 and 5.
        grids.add(new Object[] { (SpotGrid) m -> new RMDATestSpot(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "RMDATestSpot", 6 });
        grids.add(new Object[] { (SpotGrid) m -> new ESquare(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, m)::report, "ESquare", 5 });
        for (Object[] g : grids)
            for (String[] row : run(((SpotGrid) g[0]).build(mask), constant(1.0), (String) g[1]))
                assertEquals((String) g[1], "NaN", row[(Integer) g[2]].trim());
    }

    @Test public void rmdaTestSpotSitsFiveDegreesSuperiorAndClamps() throws Exception {
        RMDATestSpot grid = new RMDATestSpot(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null);
        List<String[]> rows = run(grid::report, degrees(0, 1), "RMDATestSpot");
        // On degrees(0, 1) a mean of 5 puts the spot 5 degrees above the fovea; its area is near
        // pi x 10^2 = 314 pixels, a 1 degree radius.
        assertEquals(5.0, num(rows.get(0), 6), 0.01);
        assertEquals(Math.PI * 10 * 10, num(rows.get(0), 11), 15);
        // Limits 0 and 4 plus true select the inferior spot, written under its own stem; on
        // degrees(0, -1) it sits at 270 degrees with values near 5, so both its max and its mean
        // clamp to 4.
        List<String[]> inferior = run(new RMDATestSpot(F, F, S, S, WIDTH, ANGLE, 3.4, 0.0, null, 0.0, 4.0, true)::report,
                degrees(0, -1), "RMDATestSpotInferior");
        assertEquals(270.0, num(inferior.get(0), 4), 1e-3);
        assertEquals(4.0, num(inferior.get(0), 9), 1e-6);          // max clamped to high
        assertEquals(4.0, num(inferior.get(0), 6), 1e-6);
    }
}
