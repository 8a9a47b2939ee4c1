/*
 * Tests the Spectralis export readers and browser against a test export copied into a temporary
 * folder: TELREBEX_2 parses the XML, ImagesXML builds en face and B-scan stacks with segmentation,
 * and SpectralisBrowser links the two images. Each test calls export() first, which copies the
 * resources into a fresh folder and rewrites the eye's laterality. The default locale is set to US
 * before each test and restored after it. The overlay helpers markedLine and marker find the
 * highlighted B-scan line and the point marker that the browser tests check after each change of
 * slice or click.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import OCTWINDOWS.ImagePlusBScans;
import OCTWINDOWS.ImagePlusEnFace;
import TELREBEX.ImageXML;
import TELREBEX.SegLineXML;
import TELREBEX.TELREBEX_2;

import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.gui.Toolbar;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 35-37 of shared/JOBS.md: a Spectralis XML export (src/test/resources/spectralis). */
public class SpectralisTest {

    /**
     * Files copied into every export folder; FoveaAndDiskEdge.csv is added only when a test asks
     * for it.
     */
    static final String[] EXPORT = {"export.xml", "localizer.png", "bscan1.png", "bscan2.png", "bscan3.png"};

    /**
     * Gives each test fresh folders that are deleted after it, so tests with different
     * lateralities never share files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Locale saved;

    /**
     * Locale-dependent number formatting, such as the printed "Start Y = 3.600000", then uses a
     * dot as the decimal separator.
     */
    @Before public void usLocale() { saved = Locale.getDefault(); Locale.setDefault(Locale.US); }
    /**
     * Restores the previous default so that later tests in the same JVM are not affected.
     */
    @After public void restoreLocale() { Locale.setDefault(saved); }

    /** a copy of the test export in a folder of its own, for the given laterality; path ends with a separator */
    String export(String laterality, boolean withFoveaFile) throws Exception {
        // A new folder per call, because Files.copy in copy() fails when the target file already
        // exists.
        File dir = tmp.newFolder();
        for (String name : EXPORT) copy("export/" + name, new File(dir, name));
        if (withFoveaFile) copy("export/FoveaAndDiskEdge.csv", new File(dir, "FoveaAndDiskEdge.csv"));
        File xml = new File(dir, "export.xml");
        String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // Every "<Laterality>L<" is rewritten; passing "L" leaves the XML unchanged, and "R" turns
        // the export into a right eye.
        Files.write(xml.toPath(), text.replace("<Laterality>L<", "<Laterality>" + laterality + "<").getBytes("UTF-8"));
        // Callers append file names directly, as in dir + "export.xml", so the separator must be
        // there.
        return dir + File.separator;
    }

    void copy(String resource, File to) throws Exception {
        // Resources are read from the classpath under /spectralis/, and try-with-resources closes
        // the stream once copying is done.
        try (InputStream in = getClass().getResourceAsStream("/spectralis/" + resource)) {
            Files.copy(in, to.toPath());
        }
    }

    /** index of the B-scan line drawn in the current-B-scan colour */
    static int markedLine(Overlay overlay) {
        // The whole overlay is scanned and the last red Line wins; -1 means no line is marked.
        int marked = -1;
        for (int i = 0; i < overlay.size(); i++)
            if (overlay.get(i) instanceof Line && Color.RED.equals(overlay.get(i).getStrokeColor())) marked = i;
        return marked;
    }

    /**
     * Returns the first PointRoi in the overlay, or null when there is none.
     */
    static PointRoi marker(Overlay overlay) {
        for (int i = 0; i < overlay.size(); i++)
            if (overlay.get(i) instanceof PointRoi) return (PointRoi) overlay.get(i);
        return null;
    }

    /**
     * Walks the parsed tree from patient through study and series to the images, then checks
     * validity tests and the console dump of main.
     */
    @Test public void telrebexParsesEveryLevelAndMainPrintsIt() throws Exception {
        String dir = export("L", false);
        TELREBEX_2 export = new TELREBEX_2(dir + "export.xml");
        ImageXML[] images = export.getPatient().getStudy()[0].getSeries()[0].getImages();
        assertEquals("OCT", export.getPatient().getStudy()[0].getSeries()[0].getModality());
        // The localizer plus three B-scans.
        assertEquals(4, images.length);
        assertEquals("LOCALIZER", images[0].getType());
        assertEquals(7, images[0].getSensorGain());
        assertEquals(3.6, images[3].getStartY(), 1e-9);
        // The second segmentation line of the first B-scan image, which must print as BM.
        SegLineXML bm = images[1].getSegLine()[1];
        assertTrue(bm.toString().startsWith("BM "));
        assertEquals(32, bm.getYPix().length);
        // Sample 9 of that line is a valid value, sample 10 is not, and NaN is never valid.
        assertTrue(export.isValid(bm.getYPix()[9]));
        assertFalse(export.isValid(bm.getYPix()[10]));
        assertFalse(export.isValid(Float.NaN));
        // A file that does not exist must end in a RuntimeException whose message starts with the
        // class name.
        try {
            new TELREBEX_2(dir + "missing.xml");
            fail("no export");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("TELREBEX_2: cannot parse"));
        }

        // mainOutput captures what main prints; each expected level is also the assertion message,
        // so a failure names the missing line.
        String printed = UtilitiesTest.mainOutput(() -> TELREBEX_2.main(new String[] {dir + "export.xml"}));
        for (String level : new String[] {"Patient ID = 17", "Last Name = Doe", "Study ID = 23", "Modality = OCT", "Type = LOCALIZER",
                "Start Y = 3.600000", "Segmentation Line[1] = BM"})
            assertTrue(level, printed.contains(level));
    }

    @Test public void imagesXMLOpensStacksAndSplitsSegmentationAtInvalidValues() throws Exception {
        ImagesXML images = new ImagesXML(export("L", false), "export.xml");
        ImageStack enFace = images.getEnFaceStack();
        assertEquals(1, enFace.getSize());
        assertEquals(64, enFace.getWidth());
        assertEquals(3, images.getBScansStack().getSize());
        // The value expected at x=5, y=0 of slice 3 of the B-scan stack.
        assertEquals(150 + 5, images.getBScansStack().getProcessor(3).get(5, 0));
        ArrayList<ArrayList<Roi>> segmentation = images.getSegmentation();
        assertEquals(3, segmentation.size());
        ArrayList<Roi> second = segmentation.get(1);
        // The BM of the second B-scan is split: the first piece has 10 points and the next starts
        // at x=15.
        assertEquals(3, second.size());                                 // ILM, BM before and after the gap
        assertEquals(32, second.get(0).getPolygon().npoints);
        assertEquals(6, second.get(0).getPolygon().ypoints[0]);
        assertEquals(10, second.get(1).getPolygon().npoints);
        assertEquals(15, second.get(2).getPolygon().xpoints[0]);
        // makeRGB keeps one slice per B-scan.
        assertEquals(3, images.makeRGB(images.getBScansStack()).getSize());
    }

    /**
     * Checks that a B-scan with no segmentation and a B-scan with no image file each keep their
     * own slot, so later slices are not shifted.
     */
    @Test public void imagesXMLKeepsSlicesAndSegmentationInStepWithTheBScans() throws Exception {
        String dir = export("L", false);
        File xml = new File(dir, "export.xml");
        String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // (?s) lets . match line breaks, and the lazy .*? with replaceFirst removes only the first
        // Segmentation block, the one of the first B-scan.
        Files.write(xml.toPath(), text.replaceFirst("(?s)<Segmentation>.*?</Segmentation>", "").getBytes("UTF-8"));
        new File(dir, "bscan2.png").delete();
        ImagesXML images = new ImagesXML(dir, "export.xml");
        assertEquals(3, images.getBScansStack().getSize());
        assertEquals(150 + 5, images.getBScansStack().getProcessor(3).get(5, 0));
        ArrayList<ArrayList<Roi>> segmentation = images.getSegmentation();
        assertEquals(0, segmentation.get(0).size());                  // no lines
        assertEquals(0, segmentation.get(1).size());                  // no image
        // The third B-scan still gets its lines even though the second has neither an image nor
        // lines.
        assertTrue(segmentation.get(2).size() > 0);
    }

    @Test public void imagesXMLMirrorsARightEye() throws Exception {
        ImagesXML images = new ImagesXML(export("R", false), "export.xml");
        // The en face image is 64 pixels wide, so after mirroring, column 0 holds the former
        // column 63; the pixel is masked to its lowest byte.
        assertEquals(63 * 4, images.getEnFaceStack().getProcessor(1).getPixel(0, 0) & 0xff);
        assertEquals(50 + 31, images.getBScansStack().getProcessor(1).get(0, 0));
        Polygon afterGap = images.getSegmentation().get(0).get(2).getPolygon();
        // B-scans have 32 samples, so mirroring maps x to 31 - x: the gap end at x=15 becomes 16.
        assertEquals(31 - 15, afterGap.xpoints[0]);
    }

    /**
     * Opens real windows, hence the timeout. The fovea file and a registered en face image in a
     * separate folder are supplied here.
     */
    @Test(timeout = 60000) public void spectralisBrowserLinksEnFaceAndBScanWindows() throws Exception {
        String dir = export("L", true);
        String enFaceDir = tmp.getRoot() + File.separator + "enface" + File.separator;
        new File(enFaceDir).mkdirs();
        copy("enface/registered.png", new File(enFaceDir, "registered.png"));

        if (null == Toolbar.getInstance()) new Toolbar();                 // ImageJ's tool bar, as its host has it
        SpectralisBrowser browser = new SpectralisBrowser(dir, enFaceDir, true, true);
        ImagePlusEnFace enFace = browser.getEnFaceImagePlus();
        ImagePlusBScans bScans = browser.getBScansImagePlus();
        try {
            assertTrue(browser.getEnFaceStackWindow().isShowing());
            assertTrue(browser.getBScansStackWindow().isShowing());
            assertEquals(2, enFace.getStackSize());
            // The registered image is added to the en face stack as a second slice labelled with
            // its file name.
            assertEquals("registered", enFace.getStack().getSliceLabel(2));

            Overlay lines = enFace.getOverlay();
            Line first = (Line) lines.get(0);
            assertEquals(10.0, first.x1d, 1e-9);                        // 1.0 mm / 0.1 mm per pixel
            assertEquals(12.0, first.y1d, 1e-9);
            assertEquals(50.0, first.x2d, 1e-9);
            // At start the first B-scan is current, so its line is the red one.
            assertEquals(0, markedLine(lines));
            // The marker sits at the position given by the fovea file; compare the image centre
            // used when that file is missing.
            assertEquals(new Rectangle(30, 25, 1, 1), marker(lines).getBounds());
            assertEquals(3, bScans.getOverlay().size());
            assertEquals(0.1, enFace.getCalibration().pixelWidth, 1e-9);
            // The x origin equals the marker's x, 30.
            assertEquals(30.0, enFace.getCalibration().xOrigin, 1e-9);
            assertEquals(0.125, bScans.getCalibration().pixelWidth, 1e-9);

            // Changing the B-scan slice must move the red line and swap the B-scan overlay to that
            // scan's segmentation.
            bScans.setSlice(2);
            assertEquals(1, markedLine(enFace.getOverlay()));
            assertEquals(6, bScans.getOverlay().get(0).getPolygon().ypoints[0]);        // ILM of B-scan 2

            ImageCanvas canvas = browser.getEnFaceStackWindow().getCanvas();
            // A synthetic click at image pixel (30, 34), converted to screen coordinates of the
            // canvas, must select the third B-scan.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    canvas.screenX(30), canvas.screenY(34), 1, false, MouseEvent.BUTTON1));
            assertEquals(3, bScans.getCurrentSlice());
            assertEquals(2, markedLine(enFace.getOverlay()));
        } finally {
            browser.getEnFaceStackWindow().close();
            browser.getBScansStackWindow().close();
        }
    }

    /**
     * With both flags false no windows are made, but the images and overlays still work.
     */
    @Test public void spectralisBrowserWithoutDisplayUsesTheImageCentreWithoutFoveaFile() throws Exception {
        String dir = export("R", false);
        String[] log = new String[1];
        // One-element arrays let the lambda assign results, since it may only capture effectively
        // final locals.
        SpectralisBrowser[] browser = new SpectralisBrowser[1];
        log[0] = UtilitiesTest.mainOutput(() -> browser[0] = new SpectralisBrowser(dir, null, false, false));
        assertTrue(log[0].contains("Cannot open " + dir + "FoveaAndDiskEdge.csv"));
        assertNull(browser[0].getEnFaceStackWindow());
        assertNull(browser[0].getBScansStackWindow());
        ImagePlusEnFace enFace = browser[0].getEnFaceImagePlus();
        // Without the fovea file the marker falls back to the image centre: x is 32 on the
        // 64-pixel-wide image.
        assertEquals(new Rectangle(32, 24, 1, 1), marker(enFace.getOverlay()).getBounds());
        assertEquals(63 - 10, ((Line) enFace.getOverlay().get(0)).x1d, 1e-9);   // mirrored with the right eye's pixels
        // Setting the slice without a window still updates the red line in the en face overlay.
        browser[0].getBScansImagePlus().setSlice(3);
        assertEquals(2, markedLine(enFace.getOverlay()));
        try {
            new SpectralisBrowser(dir + "missing" + File.separator, null, false, false);
            fail("no export folder");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("does not exist"));
        }
        try {
            // An existing but empty folder gives a different error than a missing one.
            new SpectralisBrowser(tmp.newFolder().getPath(), null, false, false);
            fail("no export in the folder");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("is empty"));
        }
    }
}
