/*
 * Measures one circular test spot on a float image. Each constructor stores the fovea position and
 * field geometry, then initialize turns a spot 5 degrees from the fovea with radius 1 degree,
 * placed above it (theta 90) or below it (theta 270), into a pixel center and radius. report
 * collects the finite pixels inside that circle, optionally masked by vmIP and clipped to [low,
 * high], computes their statistics and writes a header line plus one data row to a CSV file.
 * getOverlay draws the same circle, so the spot measured and the spot shown always match.
 */
import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Calculate RMDA statistics from the pixels inside a circular test spot
 * placed relative to the fovea.
 */
public class RMDATestSpot {

    /**
     * Placeholders only: every constructor calls initialize, which replaces both from the default
     * locale.
     */
    private  Locale ourLocale       = Locale.GERMAN;
    private  char   csvSep          = ';';

    private String message;


    private int    foveaX, foveaY;
    private double scaleX,scaleY;
    private int    width;
    private int    angle;
    /**
     * Stored and compared in equals and hashCode, but not used to place the spot.
     */
    private double FD;
    private double rotateBy;
    private ImageProcessor vmIP;

    /**
     * Clip bounds applied to each accepted pixel in report; the shorter constructor sets them to
     * infinities, which disables clipping.
     */
    private double low;
    private double high;

    /**
     * Spot geometry in degrees: rho is the distance from the fovea, theta is counter clockwise
     * from the positive x axis, and the radius is half of the Diameter written to the CSV.
     */
    private double  testSpotRho = 5.0;
    private double  testSpotTheta = 90.0;
    private double  testSpotRadius = 1.0;
    private boolean inferior = false;

    /**
     * Spot center and radius in pixel coordinates, derived once by initialize and shared by report
     * and getOverlay.
     */
    private double rmdaTestSpotCenterX;
    private double rmdaTestSpotCenterY;
    private double rmdaTestSpotRadius;

    /**
     * Results of the latest report call; initialize sets them to NaN and zero so they read as
     * undefined before any report.
     */
    ArrayList<Double> values = new ArrayList<Double>();
    private  double minValue, maxValue , medianValue , meanValue , stdevValue;
    int nValues;


    public void report(FloatProcessor rmdaProcessor, String outputDir, String caseID, String label) {

        int w=rmdaProcessor.getWidth();
        int h=rmdaProcessor.getHeight();


        // Reset so that repeated report calls do not accumulate pixels from earlier runs.
        values = new ArrayList<Double>();


        // always test pixels in an enclosing square and skip those outside the circle
        int rXlo = (int)(rmdaTestSpotCenterX - rmdaTestSpotRadius);
        // Casting truncates, and the +1 widens the square so the circle edge is covered. Example:
        // center 100.4 and radius 10.2 give columns 90 through 111.
        int rXhi = (int)(rmdaTestSpotCenterX + rmdaTestSpotRadius +1);
        int rYlo = (int)(rmdaTestSpotCenterY - rmdaTestSpotRadius);
        int rYhi = (int)(rmdaTestSpotCenterY + rmdaTestSpotRadius + 1);
        double rSq = rmdaTestSpotRadius * rmdaTestSpotRadius;
        double dx, dy;

        for (int j=rYlo; j<=rYhi; ++j) {
            // Rows and columns of the square that fall outside the image are skipped, so a spot
            // near the border uses only the part that lies inside.
            if (j < 0  || j >= h) continue;
            dy = j-rmdaTestSpotCenterY; 
            double dySq = dy * dy;
            for (int i=rXlo; i<=rXhi; ++i) {
                if (i < 0  || i >= w) continue;
                dx = i-rmdaTestSpotCenterX; 
                if ((dx * dx + dySq)  <=  rSq ) {
                    double value=rmdaProcessor.getPixelValue(i,j);
                    // A pixel is kept only if it is finite and, when a vmIP mask is given, the
                    // mask value there is below 128.
                    if (!Double.isNaN(value)  &&  !Double.isInfinite(value)  &&  (null == vmIP || vmIP.getPixelValue(i,j) < 128)) {
                        // clip
                        if (value < low)  value = low;
                        if (value > high) value = high;

                        values.add(value);
                    }
                }
            }
        }

        CC_Statistics stats = new CC_Statistics(values);
        minValue     = stats.min(); 
        maxValue     = stats.max();
        meanValue    = stats.mean();
        medianValue  = stats.median();
        // The variance is scaled by the factor toSampleStatistic returns before taking the square
        // root.
        stdevValue   = Math.sqrt(stats.variance() * stats.toSampleStatistic());
        nValues      = values.size();

        String gridLabelLong = "RMDATestSpot";
        if (inferior)  gridLabelLong = gridLabelLong+"Inferior";
        // outputDir is concatenated directly, so it must already end with a path separator.
        // Inferior spots get a separate file name.
        String outName      = outputDir+gridLabelLong+"_"+caseID+"_"+label+".csv";
        PrintStream output;
        try {
            output = new PrintStream(outName);
            // The SEP= line names the delimiter for spreadsheet programs that read it.
            String cmd = String.format(ourLocale, "SEP=%c", csvSep);
            IJ.log(cmd);
            output.printf("%s\n", cmd);
            // '@' stands in for the delimiter so one template serves both separators. The template
            // contains no format specifiers, so String.format leaves it unchanged.
            String format     = "caseID@modality@grid@Rho@Theta@Diameter@Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral";
            String formatted  = String.format(ourLocale, format);
            formatted = formatted.replace('@', csvSep);
            IJ.log(formatted);
            output.printf("%s\n", formatted);
        }
        catch (Exception e) {
            // On failure no file is written and no data row is logged, although the statistics
            // above are already stored in the fields.
            new MessageDialog(null, "ERROR", "Could not write "+outName);
            return;
        }
        // The area is the pixel count times scaleX squared, treating pixels as square. Example:
        // 300 pixels at scaleX 0.01 give 0.03, and the integral is that area times the mean.
        double area = nValues * scaleX * scaleX;
        double integral = area * meanValue;
        String format     = "%s@%s@%s@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f";
        // Numbers use the locale's decimal separator, which is why csvSep is ';' when that
        // separator is a comma.
        String formatted  = String.format(ourLocale, format,
                                          caseID, label, "RMDATestSpot",
                                          testSpotRho, testSpotTheta, 2.0*testSpotRadius,
                                          meanValue, stdevValue,
                                          minValue, maxValue, medianValue, nValues, area, integral);
        formatted = formatted.replace('@', csvSep);

        IJ.log(formatted);
        output.printf("%s\n", formatted);
        output.close();

        message=String.format(ourLocale, "wrote \"%s\"", outName);
        IJ.log(message);

    }



    /**
     * Construct an overlay that  displays the test spot.
     * 
     * @param color
     * @return overlay
     */
    public Overlay getOverlay(Color color) {
        float strokeWidth = 2.0f;

        // OvalRoi takes the top left corner and the size of the circle's bounding box, hence the
        // center minus the radius and a width of twice the radius.
        OvalRoi roi = new OvalRoi(rmdaTestSpotCenterX -rmdaTestSpotRadius, 
                                    rmdaTestSpotCenterY -rmdaTestSpotRadius,
                                  2.0*rmdaTestSpotRadius, 2.0*rmdaTestSpotRadius);
        roi.setStrokeWidth(strokeWidth);
        roi.setStrokeColor(color);

        Overlay overlay = new Overlay();
        overlay.add(roi);
        return overlay;
    }


    public RMDATestSpot(int foveaX, int foveaY, double scaleX, double scaleY, int width, int angle,
                        double FD, double rotateBy, ImageProcessor vmIP, double low, double high, boolean inferior)
    {
        this.foveaX    = foveaX;
        this.foveaY    = foveaY;
        this.scaleX    = scaleX;
        this.scaleY    = scaleY;
        this.width     = width;
        this.angle     = angle;
        this.FD        = FD;
        // The rotateBy argument is not stored; this field is set to 0.0 here.
        this.rotateBy  = 0.0;
        this.vmIP      = vmIP;
        this.low       = low;
        this.high      = high;
        this.inferior  = inferior;
        initialize();
    }


    public RMDATestSpot(int foveaX, int foveaY, double scaleX, double scaleY, int width, int angle,
                        double FD, double rotateBy, ImageProcessor vmIP)
    {
        this.foveaX    = foveaX;
        this.foveaY    = foveaY;
        this.scaleX    = scaleX;
        this.scaleY    = scaleY;
        this.width     = width;
        this.angle     = angle;
        this.FD        = FD;
        this.rotateBy  = 0.0;
        this.vmIP      = vmIP;
        this.low       = Double.NEGATIVE_INFINITY;
        this.high      = Double.POSITIVE_INFINITY;
        this.inferior  = false;
        initialize();
    }


    public RMDATestSpot(int foveaX, int foveaY, double scaleX, double scaleY, int width, int angle,
                        double FD, double rotateBy, ImageProcessor vmIP, double low, double high)
    {
        // Same locale and separator choice as initialize, which runs again below and sets the same
        // values.
        ourLocale = Locale.getDefault();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(ourLocale);
        char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        if (',' == decimalSeparator) csvSep = ';';
        else                            csvSep = ',';

        this.foveaX    = foveaX;
        this.foveaY    = foveaY;
        this.scaleX    = scaleX;
        this.scaleY    = scaleY;
        this.width     = width;
        this.angle     = angle;
        this.FD        = FD;
        this.rotateBy  = 0.0;
        this.vmIP      = vmIP;
        this.low       = low;
        this.high      = high;
        this.inferior  = false;
        initialize();

    }

    private void initialize() {
        ourLocale = Locale.getDefault();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(ourLocale);
        char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        // A comma decimal separator forces ';' so that formatted numbers do not split into extra
        // fields.
        if (',' == decimalSeparator) csvSep = ';';
        else                            csvSep = ',';

        testSpotRho = 5.0;
        testSpotTheta = 90.0;
        testSpotRadius = 1.0;
        if (inferior) testSpotTheta = 270.0;

        values = new ArrayList<Double>();
        minValue = Double.NaN;
        maxValue = Double.NaN;
        meanValue = Double.NaN;
        stdevValue = Double.NaN;
        nValues = 0;


        // Example: angle 30 over width 768 gives 0.0390625 degrees per pixel, so rho 5 becomes 128
        // pixels and the radius 1 becomes 25.6 pixels.
        double degPerPixel = angle / ((double)width);  // degrees per unit in rho direction
        double rhoPixels = testSpotRho / degPerPixel;
        double thetaRad = testSpotTheta * Math.PI / 180.0;
        double dx = rhoPixels*Math.cos(thetaRad);
        double dy = rhoPixels*Math.sin(thetaRad);
        rmdaTestSpotCenterX = foveaX + dx;
        // The y offset is subtracted because image rows grow downward. At theta 90 the center is
        // 128 pixels above the fovea, and at 270 (inferior) it is 128 pixels below.
        rmdaTestSpotCenterY = foveaY - dy;
        rmdaTestSpotRadius = testSpotRadius / degPerPixel;

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        RMDATestSpot other = (RMDATestSpot) obj;
        // Only these seven fields are compared, so spots that differ only in width, mask, clip
        // bounds or inferior compare equal.
        if ((this.foveaX != other.foveaX) ||
            (this.foveaY != other.foveaY) ||
            (this.scaleX != other.scaleX) ||
            (this.scaleY != other.scaleY) ||
            (this.angle != other.angle)   ||
            (this.FD !=    other.FD)      ||
            (this.rotateBy != other.rotateBy))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Hashes the same fields that equals compares, which keeps the two consistent. The int
        // angle is boxed as a Double, so its hash is derived from its double value.
        hash = hash * 17  +  (new Integer(this.foveaX)).hashCode();
        hash = hash * 19  +  (new Integer(this.foveaY)).hashCode();
        hash = hash * 23  +  (new Double(this.scaleX)).hashCode();
        hash = hash * 29  +  (new Double(this.scaleY)).hashCode();
        hash = hash * 31  +  (new Double(this.angle)).hashCode();
        hash = hash * 37  +  (new Double(this.FD)).hashCode();
        hash = hash * 41  +  (new Double(this.rotateBy)).hashCode();
        return hash;
    }


    @Override
    public String toString() {
        String rc = "";
        rc += "[";
        rc += "["+this.foveaX+"]";
        rc += "["+this.foveaY+"]";
        rc += "["+this.scaleX+"]";
        rc += "["+this.scaleY+"]";
        rc += "["+this.angle+"]";
        rc += "["+this.FD+"]";
        rc += "["+this.rotateBy+"]";
        rc += "]";
        return rc;
    }


}
