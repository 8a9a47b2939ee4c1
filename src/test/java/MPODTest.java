/*
 * Tests the macular-pigment profile writer and its window against a synthetic map whose value
 * falls linearly from 1 at the centre pixel to 0 at 100 pixels out. The profile tests build
 * MPODPlotDistanceFromFovea, which writes ALL, WEDGES and VOLUMES CSV files to a temporary folder,
 * and then parse those files. The window test drives MPODImageWindow through mouse moves with and
 * without the shift key and reads back its overlay. Every test runs under the US default locale,
 * which is restored afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Plot;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 33 and 34 of shared/JOBS.md: MPOD profiles and window. */
public class MPODTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Locale saved;

    /**
     * The default locale is pinned so that decimals in the written files come out with a point,
     * which the comma split and Double.parseDouble below need. The saved locale is put back after
     * each test.
     */
    @Before public void usLocale() { saved = Locale.getDefault(); Locale.setDefault(Locale.US); }
    @After public void restoreLocale() { Locale.setDefault(saved); }

    /** 201 x 201 pixels spanning 20 degrees: MPOD 1 - eccentricity / 10 */
    static FloatProcessor mpod() {
        // 201 pixels span 20 degrees, so there are 10 pixels per degree: pixel (160, 100) is 6
        // degrees out and holds 1 - 60/100 = 0.4.
        FloatProcessor fp = new FloatProcessor(201, 201);
        for (int y = 0; y < 201; y++)
            for (int x = 0; x < 201; x++)
                fp.setf(x, y, (float) (1.0 - Math.hypot(x - 100, y - 100) / 100.0));
        return fp;
    }

    @Test public void plotDistanceFromFoveaWritesProfilesAndPlots() throws Exception {
        String dir = tmp.getRoot() + File.separator;
        MPODPlotDistanceFromFovea plots = new MPODPlotDistanceFromFovea(mpod(), 100, 100, 0.01, 0.01, 0.0, 20,
                1.0, 2.0, 6.0, dir, "mpod");
        Plot[] plot = plots.getPlots();
        assertEquals(13, plot.length);
        assertEquals(0.4, plots.getZero(), 0.01);                     // the profile at the green line, 6 degrees

        List<String> all = Files.readAllLines(new File(dir + "mpod_ALL.csv").toPath());
        assertEquals("SEP=,", all.get(0));
        // Two lines come before the data, the SEP line and a header, followed by 512 bin rows.
        assertEquals(2 + 512, all.size());
        for (String line : all.subList(2, all.size())) {
            String[] row = line.split(",");
            if (Integer.parseInt(row[4].trim()) < 20) continue;      // bins with few pixels
            // Columns 2 and 3 bound the bin, and their midpoint is taken as its eccentricity.
            // Column 5 is expected to be the map value minus the 0.4 found at 6 degrees: at 2
            // degrees, 0.8 - 0.4 = 0.4 = 0.6 - 2/10.
            double eccentricity = 0.5 * (Double.parseDouble(row[2]) + Double.parseDouble(row[3]));
            assertEquals(0.6 - eccentricity / 10.0, Double.parseDouble(row[5]), 0.02);
        }
        // The wedge file holds 12 blocks of 512 rows after the same two lines.
        assertEquals(2 + 12 * 512, Files.readAllLines(new File(dir + "mpod_WEDGES.csv").toPath()).size());
        List<String> volumes = Files.readAllLines(new File(dir + "mpod_VOLUMES.csv").toPath());
        assertEquals(2 + 13, volumes.size());
        String[] allVolumes = volumes.get(2).split(",");
        // A 1 degree radius is 10 pixels, so the count is about pi * 100, roughly 314, with 40
        // allowed for the pixelated edge.
        assertEquals(Math.PI * 10 * 10, Integer.parseInt(allVolumes[3]), 40);   // pixels within 1 degree
    }

    @Test public void allProfileKeepsEveryPixelWhateverTheRotation() throws Exception {
        String dir = tmp.getRoot() + File.separator;
        // With the wedges rotated by pi, the column 4 counts over every ALL row must still add up
        // to 201 * 201 = 40401, so together the bins account for every pixel.
        new MPODPlotDistanceFromFovea(mpod(), 100, 100, 0.01, 0.01, Math.PI, 20, 1.0, 2.0, 6.0, dir, "pi");
        int n = 0;
        List<String> all = Files.readAllLines(new File(dir + "pi_ALL.csv").toPath());
        for (String line : all.subList(2, all.size())) n += Integer.parseInt(line.split(",")[4].trim());
        assertEquals(201 * 201, n);
    }

    @Test public void imageWindowDrawsCrosshairAndCirclesThatFollowShiftMouse() {
        ImagePlus imp = new ImagePlus("mpod", mpod());
        MPODImageWindow window = new MPODImageWindow(imp, 20);
        try {
            window.addCrosshair(1.0, 2.0, 6.0);
            Overlay overlay = imp.getOverlay();
            // Five overlay items are expected, and item 4 is the green circle.
            assertEquals(5, overlay.size());
            Rectangle green = overlay.get(4).getBounds();
            assertEquals(120, green.width, 1);                        // 6 degrees = 60 pixels radius
            assertEquals(Color.GREEN, overlay.get(4).getStrokeColor());

            // Without shift held, a move leaves the fovea at the centre pixel, 100.
            window.mouseMoved(30, 40);
            assertEquals(100, window.getFoveaX());
            // Shift is released before any assert runs, so a failure cannot leave the key down for
            // later tests.
            IJ.setKeyDown(KeyEvent.VK_SHIFT);
            window.mouseMoved(30, 40);
            IJ.setKeyUp(KeyEvent.VK_SHIFT);
            assertEquals(30, window.getFoveaX());
            Rectangle red = imp.getOverlay().get(2).getBounds();
            assertEquals(40.0, red.getCenterY(), 1.0);
            assertTrue(imp.getOverlay().get(0).getBounds().y == 40);  // horizontal line through the new centre
        } finally {
            // Closes the window even when an assert fails.
            window.close();
        }
    }
}
