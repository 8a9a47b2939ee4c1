/*
 * Computes radial profiles of an image's pixel values around a given fovea point, in thirteen
 * angular sectors (one full circle plus twelve 30-degree wedges), and turns them into ImageJ plots
 * and three CSV files. All the work runs inside the constructor. It stores the geometry and band
 * radii, then initialize bins every pixel by its scaled distance from the fovea. For each sector
 * it computes per-bin count, mean, population stdev, min and max, subtracts a baseline taken from
 * the full-circle profile at the green radius, and writes per-bin rows, per-band totals and a
 * plot. Afterwards getPlots, getLabels and getZero only read results, and a summary of red, blue,
 * interval and green totals goes to standard error.
 */
import ij.gui.MessageDialog;
import ij.gui.Plot;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MPODPlotDistanceFromFovea {

    /**
     * Replaced in initialize by the JVM default locale; the GERMAN value only holds until then.
     */
    private Locale ourLocale = Locale.GERMAN;
    /**
     * Column separator for every CSV row. initialize picks ';' when the locale's decimal separator
     * is ',' so locale-formatted numbers don't clash with it, and ',' otherwise.
     */
    private char csvSep = ';';

    /**
     * Vertical range of every plot and height of the red, blue and green marker lines; shifted
     * values outside -0.5..1.5 fall outside the visible area.
     */
    private static double maxMPOD = 1.5;
    private static double minMPOD = -0.5;

    private ImageProcessor ip;
    private int foveaX;
    private int foveaY;
    /**
     * Multipliers applied to pixel offsets in x and y before taking the Euclidean distance; only
     * scaleX enters the conversion between distances and the plot's angular units.
     */
    private double scaleX;
    private double scaleY;
    /**
     * Added to the atan2 result before conversion to degrees, so it is in radians; it turns every
     * sector by that amount.
     */
    private double rotateBy;
    /**
     * Angular size spanned by the full image width; toAngle and toDistance use angleWidth/width as
     * the conversion factor.
     */
    private int angleWidth;

    /**
     * Radii in the plot's x-axis units: they place the vertical marker lines, bound the cumulative
     * bands in the VOLUMES file and pick the summary bins; greenLine also selects the baseline
     * bin.
     */
    private double redLine;
    private double blueLine;
    private double greenLine;

    /**
     * Concatenated directly with plotFilename and a suffix, so it must end with a path separator
     * if one is needed.
     */
    private String directory;
    private String plotFilename;
    /**
     * Upper x limit of every plot; the shorter constructor sets it to 15.0.
     */
    private double maxEccentricity;
    private int width;
    private int height;

    /**
     * Full-circle mean in the bin holding greenLine's distance, subtracted from every mean, min,
     * max and band pixel; if that bin is empty it is NaN and all shifted values become NaN.
     */
    private double zero;

    /**
     * Static, so shared by all instances, yet reassigned from mAngle.length (13) on each
     * construction.
     */
    private static int nMeridians;
    /**
     * Centre angle in degrees and full width of each sector, paired by index with mLabel. Entry 0
     * spans 360 degrees and takes every pixel; the others are 30-degree wedges, e.g. the 60 entry
     * covers [45, 75).
     */
    private static double mAngle[] = { 0, 0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330 };
    private static double mWidth[] = { 360, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 };

    private static String mLabel[] = { "ALL", "  0", " 30", " 60", " 90", "120", "150", "180", "210",
            "240", "270", "300", "330" };

    /**
     * One plot per sector in mAngle order, all filled by initialize.
     */
    private Plot plot[];

    public Plot[] getPlots() {
        return this.plot;
    }

    /**
     * Returns the shared static array itself, so a caller's changes show up for every instance.
     */
    public String[] getLabels() {
        return mLabel;
    }

    public double getZero() {
        return this.zero;
    }

    /**
     * Scans for the first edge that exceeds distance and steps back one, giving the last edge not
     * above it; a distance beyond the last edge lands in the last bin. With edges {0, 2, 4}:
     * distance 3 gives 1, distance 5 gives 2, and any distance below 2, even negative, gives 0.
     * Requires ascending edges.
     */
    private int findBin(double distance, double bins[]) {
        int result = bins.length - 1;
        for (int i = 1; i < bins.length; ++i) {
            if (distance < bins[i]) {
                result = i - 1;
                break;
            }
            result = bins.length - 1;
        }
        return result;
    }

    /**
     * Used only for the image corners; y is not negated here as in the sector loops, which leaves
     * the length unchanged.
     */
    private double distanceFromFovea(int x, int y) {
        double dx = (x - this.foveaX) * this.scaleX;
        double dy = (y - this.foveaY) * this.scaleY;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Undoes scaleX, then multiplies by angular units per image column. E.g. width 500, angleWidth
     * 1000, scaleX 1: distance 50 gives 100.
     */
    private double toAngle(double distance) {
        return (distance / this.scaleX * this.angleWidth / this.width);
    }

    /**
     * Inverse of toAngle with the same factors; used to find the bins of the red, blue and green
     * radii.
     */
    private double toDistance(double angle) {
        return (angle * this.scaleX * this.width / this.angleWidth);
    }

    /**
     * Stores every setting before calling initialize, which reads these fields and performs the
     * whole analysis.
     */
    public MPODPlotDistanceFromFovea(
            ImageProcessor inputImageProcessor,
            int foveaX,
            int foveaY,
            double scaleX,
            double scaleY,
            double rotateBy,
            int angleWidth,
            double redLine,
            double blueLine,
            double greenLine,
            String directory,
            String plotFilename,
            double maxEccentricity) {

        this.ip = inputImageProcessor;
        this.foveaX = foveaX;
        this.foveaY = foveaY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotateBy = rotateBy;
        this.angleWidth = angleWidth;
        this.redLine = redLine;
        this.blueLine = blueLine;
        this.greenLine = greenLine;
        this.directory = directory;
        this.plotFilename = plotFilename;
        this.maxEccentricity = maxEccentricity;

        this.initialize();
    }

    /**
     * Same as the longer constructor with maxEccentricity fixed at 15.0.
     */
    public MPODPlotDistanceFromFovea(
            ImageProcessor inputImageProcessor,
            int foveaX,
            int foveaY,
            double scaleX,
            double scaleY,
            double rotateBy,
            int angleWidth,
            double redLine,
            double blueLine,
            double greenLine,
            String directory,
            String plotFilename) {

        this.ip = inputImageProcessor;
        this.foveaX = foveaX;
        this.foveaY = foveaY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotateBy = rotateBy;
        this.angleWidth = angleWidth;
        this.redLine = redLine;
        this.blueLine = blueLine;
        this.greenLine = greenLine;
        this.directory = directory;
        this.plotFilename = plotFilename;
        this.maxEccentricity = 15.0;

        this.initialize();
    }

    private void initialize(){

        this.ourLocale = Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(this.ourLocale);

        if( ',' == symbols.getDecimalSeparator() ) {
            this.csvSep = ';';
        }
        else {
            this.csvSep = ',';
        }

        // Sizes the plot array from mAngle; mWidth and mLabel are indexed by the same m, so they
        // need at least as many entries.
        MPODPlotDistanceFromFovea.nMeridians = mAngle.length;
        this.plot = new Plot[MPODPlotDistanceFromFovea.nMeridians];

        this.width = ip.getWidth();
        this.height = ip.getHeight();

        System.err.printf("MPODPlotDistanceFromFovea: fovea = (%d,%d)\n", this.foveaX, this.foveaY);
        System.err.printf("MPODPlotDistanceFromFovea: scale = (%f,%f)\n", this.scaleX, this.scaleY);
        System.err.printf("MPODPlotDistanceFromFovea: rotateBy = %f\n", this.rotateBy);
        System.err.printf("MPODPlotDistanceFromFovea: angleWidth = %d\n", this.angleWidth);
        System.err.printf("MPODPlotDistanceFromFovea: (w,h) = (%d,%d)\n", this.width, this.height);

        // Distance to a point is largest at a rectangle's corner, even for a fovea outside the
        // image, so the farthest of the four corners bounds every pixel distance and sets the
        // range of the bins.
        double maxD = 0.0;
        double d = 0.0;
        int x = 0;
        int y = 0;

        x = 0;
        y = 0;
        d = distanceFromFovea(x, y);
        if (d > maxD) {
            maxD = d;
        }

        x = 0;
        y = height - 1;
        d = distanceFromFovea(x, y);
        if (d > maxD) {
            maxD = d;
        }

        x = width - 1;
        y = height - 1;
        d = distanceFromFovea(x, y);
        if (d > maxD) {
            maxD = d;
        }

        x = width - 1;
        y = 0;
        d = distanceFromFovea(x, y);
        if (d > maxD) {
            maxD = d;
        }

        System.err.printf("MPODPlotDistanceFromFovea: maxD = %f\n", maxD);

        // Edges are rebuilt per sector as i*maxD/514, so the last edge sits below maxD and the
        // outermost pixels fall into the last bin. E.g. maxD 514 gives spacing 1 and a last bin
        // from 511 to 514.
        int nBins = 512;

        // Copies of the full-circle sector's counts, shifted means and edges, kept for the summary
        // after the loop.
        int allNPixels[] = new int[nBins];
        double allMean[] = new double[nBins];
        double allBin[] = new double[nBins];

        double sum[] = new double[nBins];
        double sumSq[] = new double[nBins];
        int nPixels[] = new int[nBins];
        double bin[] = new double[nBins];

        int edgeOfMaculaBin;

        int w;
        int h;
        double edge;

        double resultOfAtan2Radians;
        double angleFromMeridianDegrees;

        double pixel;

        PrintStream allStream = null;
        PrintStream wedgesStream = null;
        PrintStream volumesStream = null;
        String sepLine = null;
        String columnLine = null;

        String fname = null;

        // If any file fails to open, a dialog is shown and the streams not yet opened stay null;
        // later writes check for null, so binning and plotting still run.
        try {
            fname = this.directory + this.plotFilename + "_ALL.csv";
            allStream = new PrintStream(fname);

            fname = this.directory + this.plotFilename + "_WEDGES.csv";
            wedgesStream = new PrintStream(fname);

            fname = this.directory + this.plotFilename + "_VOLUMES.csv";
            volumesStream = new PrintStream(fname);

            // The first-line SEP= declaration tells spreadsheet programs which separator the file
            // uses.
            sepLine = String.format(this.ourLocale, "SEP=%c\n", this.csvSep);

            allStream.printf(sepLine);
            wedgesStream.printf(sepLine);
            volumesStream.printf(sepLine);

            // Headers and data rows are built with '@' placeholders that are then swapped for
            // csvSep.
            columnLine = String.format(
                    this.ourLocale,
                    "MinTheta@MaxTheta@MinRho@MaxRho@N@Mean@Stdev@Min@Max\n").replace('@', this.csvSep);

            allStream.printf(columnLine);
            wedgesStream.printf(columnLine);

            columnLine = String.format(
                    this.ourLocale,
                    "MinTheta@MaxTheta@Eccentricity1@nPixels1@MPOV1@Eccentricity2@nPixels2@MPOV2@Eccentricity3@nPixels3@MPOV3\n").replace('@', this.csvSep);

            volumesStream.printf(columnLine);

        } catch (Exception e) {
            new MessageDialog(null, "ERROR", "Could not write " + plotFilename);
        }

        // Sector 0 must run first: it sets zero, which every later sector subtracts, and it alone
        // fills the all arrays.
        for (int m = 0; m < MPODPlotDistanceFromFovea.nMeridians; ++m) {

            PrintStream plotStream;
            // Full-circle rows go to the ALL file, every wedge to the WEDGES file.
            if (0 == m) {
                plotStream = allStream;
            } else {
                plotStream = wedgesStream;
            }

            double a = MPODPlotDistanceFromFovea.mAngle[m];
            double ha = MPODPlotDistanceFromFovea.mWidth[m] / 2.0;
            for (int i = 0; i < nBins; ++i) {
                sum[i] = 0.0;
                sumSq[i] = 0.0;
                nPixels[i] = 0;
                bin[i] = i * maxD / (nBins + 2.0);
            }

            // Start at the infinities so a bin's first pixel replaces both.
            double minPixels[] = new double[nBins];
            double maxPixels[] = new double[nBins];
            for (int i = 0; i < nBins; ++i) {
                minPixels[i] = Double.POSITIVE_INFINITY;
                maxPixels[i] = Double.NEGATIVE_INFINITY;
            }
            for (h = 0; h < height; ++h) {
                // Negating y makes angles grow counterclockwise on screen, since image rows run
                // downward.
                double dy = -1.0 * (h - this.foveaY) * this.scaleY;
                for (w = 0; w < width; ++w) {
                    double dx = (w - this.foveaX) * this.scaleX;
                    double r = Math.sqrt(dx * dx + dy * dy);
                    resultOfAtan2Radians = Math.atan2(dy, dx) + this.rotateBy;
                    // Angle relative to the sector centre, wrapped below into [-180, 180) so
                    // membership is one range check. E.g. a pixel at 350 degrees in the 0 sector
                    // gives 350, wrapped to -10, inside [-15, 15).
                    angleFromMeridianDegrees = (resultOfAtan2Radians * 180.0 / Math.PI) - a;
                    while (angleFromMeridianDegrees < -180.0) {
                        angleFromMeridianDegrees += 360.0;
                    }
                    while (angleFromMeridianDegrees >= 180.0) {
                        angleFromMeridianDegrees -= 360.0;
                    }
                    // Keeps -ha <= angle < ha; the half-open range puts a pixel on a shared wedge
                    // boundary into exactly one wedge, and with ha 180 the full circle admits
                    // every pixel.
                    if (ha <= angleFromMeridianDegrees
                            || -ha > angleFromMeridianDegrees) {
                        continue;
                    }
                    pixel = this.ip.getPixelValue(w, h);
                    int b = findBin(r, bin);
                    nPixels[b]++;
                    sum[b] += pixel;
                    if (pixel < minPixels[b]) {
                        minPixels[b] = pixel;
                    }
                    if (pixel > maxPixels[b]) {
                        maxPixels[b] = pixel;
                    }
                }
            }
            double average[] = new double[nBins];
            for (int i = 0; i < nBins; ++i) {
                // Empty bins get NaN for mean, min and max instead of dividing by zero or keeping
                // the infinities.
                if (0 == nPixels[i]) {
                    average[i] = Double.NaN;
                    minPixels[i] = Double.NaN;
                    maxPixels[i] = Double.NaN;
                } else {
                    average[i] = sum[i] / nPixels[i];
                }
            }
            // Second pass over the same pixels, because squared deviations need the finished bin
            // means.
            for (h = 0; h < height; ++h) {
                double dy = -1.0 * (h - this.foveaY) * this.scaleY;
                for (w = 0; w < width; ++w) {
                    double dx = (w - this.foveaX) * this.scaleX;
                    double r = Math.sqrt(dx * dx + dy * dy);
                    resultOfAtan2Radians = Math.atan2(dy, dx) + this.rotateBy;
                    angleFromMeridianDegrees = (resultOfAtan2Radians * 180.0 / Math.PI) - a;
                    while (angleFromMeridianDegrees < -180.0) {
                        angleFromMeridianDegrees += 360.0;
                    }
                    while (angleFromMeridianDegrees >= 180.0) {
                        angleFromMeridianDegrees -= 360.0;
                    }
                    if (ha <= angleFromMeridianDegrees
                            || -ha > angleFromMeridianDegrees) {
                        continue;
                    }
                    pixel = this.ip.getPixelValue(w, h);
                    int b = findBin(r, bin);
                    double delta = pixel - average[b];
                    sumSq[b] += delta * delta;
                }
            }

            double stdevs[] = new double[nBins];
            for (int i = 0; i < nBins; ++i) {
                // Population standard deviation, divided by n rather than n-1; bins with fewer
                // than two pixels get NaN.
                if (2 > nPixels[i]) {
                    stdevs[i] = Double.NaN;
                } else {
                    stdevs[i] = Math.sqrt(sumSq[i] / nPixels[i]);
                }
            }

            // Uses the full circle's unshifted mean in the bin at the green radius, so that bin's
            // mean becomes exactly 0 after the shift below.
            if (0 == m) {
                edgeOfMaculaBin = findBin(this.toDistance(this.greenLine), bin);
                System.err.printf("edgeOfMaculaBin = %d\n", edgeOfMaculaBin);
                this.zero = average[edgeOfMaculaBin];
            }

            // Every sector is shifted by the baseline from sector 0; NaN entries stay NaN.
            for (int i = 0; i < nBins; ++i) {
                average[i] -= this.zero;
                minPixels[i] -= this.zero;
                maxPixels[i] -= this.zero;
            }

            String title = "MPOD spatial distribution (" + MPODPlotDistanceFromFovea.mLabel[m] + ")";
            String xLabel = "Radius(') - " + MPODPlotDistanceFromFovea.mLabel[m];
            String yLabel = "MPOD";

            double xPixels[] = new double[nBins];
            double xAngle[] = new double[nBins];
            double yPixels[] = new double[nBins];
            double yStdev[] = new double[nBins];
            double yRing[] = new double[nBins];
            double xRing[] = new double[nBins];

            // Half a bin width, placing each plotted point at its bin centre; yRing and xRing hold
            // the inner and outer edges in angular units and fill the MinRho and MaxRho columns.
            double shiftForward = (bin[1] - bin[0]) / 2.0;
            for (int i = 0; i < nBins; ++i) {
                xPixels[i] = bin[i] + shiftForward;
                xAngle[i] = this.toAngle(xPixels[i]);
                yRing[i] = this.toAngle(bin[i]);
                xRing[i] = this.toAngle(bin[i] + shiftForward * 2);
                yPixels[i] = average[i];
                yStdev[i] = stdevs[i];
            }
            // One row per bin, empty bins included with N 0 and NaN values; each row ends with a
            // trailing separator.
            if( null != plotStream ) {
                for (int i = 0; i < nBins; ++i) {
                    String line = String.format(
                            this.ourLocale,
                            "%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f@%6.3f@%6.3f@\n",
                            a - ha, a + ha, yRing[i], xRing[i], nPixels[i], average[i], stdevs[i], minPixels[i], maxPixels[i]).replace('@', this.csvSep);

                    plotStream.printf(line);
                }
            }

            // Per-sector totals of shifted pixel values inside the red, blue and green radii,
            // written to the VOLUMES file.
            double[] band = new double[3];
            int[] bandN = new int[3];
            double[] bandSum = new double[3];
            double eccentricity = 0.0;

            band[0] = this.redLine;
            band[1] = this.blueLine;
            band[2] = this.greenLine;
            for( int i = 0; i < 3; ++i ) {
                bandN[i] = 0;
                bandSum[i] = 0.0;
            }

            for (h = 0; h < height; h++) {
                double dy = -1.0 * (h - this.foveaY) * this.scaleY;
                for (w = 0; w < width; w++) {
                    double dx = (w - this.foveaX) * this.scaleX;
                    // Eccentricity is converted into the same angular units as the band radii so
                    // they compare directly.
                    eccentricity = this.toAngle(Math.sqrt(dx * dx + dy * dy));

                    resultOfAtan2Radians = Math.atan2(dy, dx) + this.rotateBy;
                    angleFromMeridianDegrees = (resultOfAtan2Radians * 180.0 / Math.PI) - a;
                    while (angleFromMeridianDegrees < -180.0) {
                        angleFromMeridianDegrees += 360.0;
                    }
                    while (angleFromMeridianDegrees >= 180.0) {
                        angleFromMeridianDegrees -= 360.0;
                    }
                    if (ha <= angleFromMeridianDegrees
                            || -ha > angleFromMeridianDegrees) {
                        continue;
                    }

                    // Bands add raw pixel minus baseline, so each bandSum equals the raw sum minus
                    // bandN times zero.
                    pixel = ip.getPixelValue(w, h) - this.zero;

                    // Each band is a disc, not a ring: a pixel counts in every band whose radius
                    // is at least its eccentricity, so with red < blue < green every red pixel is
                    // also counted in blue and green.
                    for( int i = 0; i < 3; ++i ) {
                        if( eccentricity <= band[i] ) {
                            ++bandN[i];
                            bandSum[i] += pixel;
                        }
                    }
                }
            }

            // One row per sector: theta range, then radius, count and sum for each of the three
            // bands.
            if( null != volumesStream ) {
                String line = String.format(this.ourLocale, "%6.3f@%6.3f", a - ha, a + ha);
                volumesStream.printf(line.replace('@', csvSep));

                for( int i = 0; i < 3; ++i ) {
                    line = String.format(this.ourLocale, "@%6.3f@%d@%6.3f", band[i], bandN[i], bandSum[i]);
                    volumesStream.printf(line.replace('@', this.csvSep));
                }

                volumesStream.printf("\n");
            }


            this.plot[m] = new Plot(title, xLabel, yLabel);
            int flags = this.plot[m].getFlags();
            // XOR toggles both grid flags, turning grids off if they are on by default and on
            // otherwise.
            flags = flags ^ Plot.X_GRID ^ Plot.Y_GRID;
            this.plot[m].setFormatFlags(flags);

            edge = maxEccentricity;

            // Green mean with stdev error bars first, red mean line over it, blue min and max
            // lines, then vertical markers at the three radii and a zero line across the visible
            // range.
            this.plot[m].setColor(Color.GREEN);
            this.plot[m].addPoints(xAngle, yPixels, yStdev, Plot.LINE);

            this.plot[m].setColor(Color.RED);
            this.plot[m].addPoints(xAngle, yPixels, Plot.LINE);

            this.plot[m].setColor(Color.BLUE);
            this.plot[m].addPoints(xAngle, minPixels, Plot.LINE);
            this.plot[m].addPoints(xAngle, maxPixels, Plot.LINE);

            this.plot[m].setColor(Color.RED);
            this.plot[m].drawLine(redLine, MPODPlotDistanceFromFovea.minMPOD, redLine,
                    MPODPlotDistanceFromFovea.maxMPOD);

            this.plot[m].setColor(Color.BLUE);
            this.plot[m].drawLine(blueLine, MPODPlotDistanceFromFovea.minMPOD, blueLine,
                    MPODPlotDistanceFromFovea.maxMPOD);

            this.plot[m].setColor(Color.GREEN);
            this.plot[m].drawLine(greenLine, MPODPlotDistanceFromFovea.minMPOD, greenLine,
                    MPODPlotDistanceFromFovea.maxMPOD);

            this.plot[m].setColor(Color.GREEN);
            this.plot[m].drawLine(0, 0, edge, 0);

            // x runs from 0 to maxEccentricity in angular units, so bins farther out are not
            // visible though they are still in the CSV.
            this
                    .plot[m].setLimits(0, edge, MPODPlotDistanceFromFovea.minMPOD,
                            MPODPlotDistanceFromFovea.maxMPOD);

            // The means saved here are already shifted by zero.
            if (0 == m) {
                for (int i = 0; i < nBins; ++i) {
                    allNPixels[i] = nPixels[i];
                    allMean[i] = average[i];
                    allBin[i] = bin[i];
                }
            }
        }

        if (null != allStream) {
            allStream.close();
        }
        if (null != wedgesStream) {
            wedgesStream.close();
        }
        if (null != volumesStream) {
            volumesStream.close();
        }

        double redAvg = 0.0;
        double blueAvg = 0.0;
        double greenAvg = 0.0;
        double redSum = 0.0;
        double blueSum = 0.0;
        double greenSum = 0.0;
        double redVol = 0.0;
        double blueVol = 0.0;
        double greenVol = 0.0;
        double intervalVol = 0.0;
        double intervalSum = 0.0;
        double intervalAvg = 0.0;
        int redNPixels = 0;
        int blueNPixels = 0;
        int greenNPixels = 0;
        int intervalNPixels = 0;
        // Bins of the three radii in the full-circle profile. Their shifted means are the
        // on-radius values, so greenOnRadius is 0 whenever its bin has pixels, because that same
        // bin set zero.
        int b1 = findBin(this.toDistance(this.redLine), allBin);
        double redOnRadius = allMean[b1];
        int b2 = findBin(this.toDistance(this.blueLine), allBin);
        double blueOnRadius = allMean[b2];
        int b6 = findBin(this.toDistance(this.greenLine), allBin);

        System.err.printf("b1 = %d; b2 = %d, b6 = %d\n", b1, b2, b6);

        double greenOnRadius = allMean[b6];

        // Count times shifted mean gives each bin's total of shifted pixel values, and summing
        // bins 0..b1 gives the total inside the red radius to bin resolution. E.g. a bin with 4
        // pixels of mean 0.25 adds 1.0.
        redSum = 0.0;
        for (int b = 0; b <= b1; ++b) {
            redSum += allNPixels[b] * allMean[b];
        }

        blueSum = 0.0;
        for (int b = 0; b <= b2; ++b) {
            blueSum += allNPixels[b] * allMean[b];
        }

        greenSum = 0.0;
        for (int b = 0; b <= b6; ++b) {
            greenSum += allNPixels[b] * allMean[b];
        }

        redNPixels = 0;
        for (int b = 0; b <= b1; ++b) {
            redNPixels += allNPixels[b];
        }

        blueNPixels = 0;
        for (int b = 0; b <= b2; ++b) {
            blueNPixels += allNPixels[b];
        }

        greenNPixels = 0;
        for (int b = 0; b <= b6; ++b) {
            greenNPixels += allNPixels[b];
        }

        // The interval is the ring of bins after b1 up to b2; it is empty when b2 <= b1.
        intervalSum = 0.0;
        for (int b = b1 + 1; b <= b2; ++b) {
            intervalSum += allNPixels[b] * allMean[b];
        }

        intervalNPixels = 0;
        for (int b = b1 + 1; b <= b2; ++b) {
            intervalNPixels += allNPixels[b];
        }

        redVol = redSum;
        blueVol = blueSum;
        greenVol = greenSum;
        intervalVol = intervalSum;
        // Double division, so a zero pixel count yields NaN or infinity instead of an exception.
        redAvg = redVol / redNPixels;
        blueAvg = blueVol / blueNPixels;
        greenAvg = greenVol / greenNPixels;
        intervalAvg = intervalVol / intervalNPixels;

        // Summary table on standard error; the interval's radius column is blueLine minus redLine.
        System.err.printf("                       Red       Blue     Interval   Green\n");
        System.err.printf("Radius[']             %4.2f       %4.2f        %4.2f     %4.2f\n", this.redLine, this.blueLine,
                this.blueLine - this.redLine, this.greenLine);
        System.err.printf("Avg OD on radius []   %4.2f       %4.2f                 %4.2f \n", redOnRadius, blueOnRadius, greenOnRadius);
        System.err.printf("OD Sum Vol        %8.2f   %8.2f    %8.2f %8.2f \n", redSum, blueSum, intervalSum, greenSum);
        System.err.printf("OD Vol Avg            %4.2f       %4.2f        %4.2f     %4.2f \n", redAvg, blueAvg,
                intervalAvg, greenAvg);
        System.err.printf("nPixels             %6d     %6d      %6d   %6d \n", redNPixels, blueNPixels, intervalNPixels,
                greenNPixels);
    }
}
