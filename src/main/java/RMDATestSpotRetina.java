import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Calculate RMDA statistics from the pixels inside a circular test spot
 * on a calibrated retina image.
 *
 * The spot position is given in calibrated units and converted to pixels.
 *
 */
public class RMDATestSpotRetina {

    private FloatProcessor fp;
    private Calibration    calibration;

    private  double  testSpotRho;
    private  double  testSpotTheta;
    private  double  testSpotRadius;

    private double rmdaTestSpotCenterX;
    private double rmdaTestSpotCenterY;
    private double rmdaTestSpotRadius;

    private double mmPerPixel;

    ArrayList<Double> values = new ArrayList<Double>();
    private  double minValue, maxValue , medianValue , meanValue , stdevValue;
    int nValues;

    private  Locale ourLocale       = Locale.GERMAN;
    private  char   csvSep          = ';';
    private String message;


    /**
     * Collects the non-NaN pixels inside the spot circle and writes one header row and one data
     * row to a CSV file. outputDir is prepended as is. Each call overwrites the statistics fields.
     */
    public void report(FloatProcessor rmdaProcessor, String outputDir, String caseID, String label) {

        int w=rmdaProcessor.getWidth();
        int h=rmdaProcessor.getHeight();


        values = new ArrayList<Double>();


        // always test pixels in an enclosing square and skip those outside the circle
        int rXlo = (int)(rmdaTestSpotCenterX - rmdaTestSpotRadius);
        // The +1 and the inclusive loop bounds keep the far edge pixels after truncation. Pixels
        // outside the image are skipped.
        int rXhi = (int)(rmdaTestSpotCenterX + rmdaTestSpotRadius +1);
        int rYlo = (int)(rmdaTestSpotCenterY - rmdaTestSpotRadius);
        int rYhi = (int)(rmdaTestSpotCenterY + rmdaTestSpotRadius + 1);
        double rSq = rmdaTestSpotRadius * rmdaTestSpotRadius;
        double dx, dy;

        for (int j=rYlo; j<=rYhi; ++j) {
            if (j < 0  || j >= h) continue;
            dy = j-rmdaTestSpotCenterY; 
            double dySq = dy * dy;
            for (int i=rXlo; i<=rXhi; ++i) {
                if (i < 0  || i >= w) continue;
                dx = i-rmdaTestSpotCenterX; 
                if ((dx * dx + dySq)  <=  rSq ) {
                    double value=rmdaProcessor.getPixelValue(i,j);
                    // Only NaN pixels are dropped, with no clipping or mask, so infinite values
                    // reach the statistics.
                    if (!Double.isNaN(value)) {
                        values.add(value);
                    }
                }
            }
        }

        CC_Statistics stats=new CC_Statistics(values);
        minValue     = stats.min(); 
        maxValue     = stats.max();
        meanValue    = stats.mean();
        medianValue  = stats.percentile(0.5);
        stdevValue   = Math.sqrt(stats.variance() * stats.toSampleStatistic());
        nValues      = values.size();

        // This is the same name pattern as a superior RMDATestSpot, so both classes write the same
        // file for equal arguments.
        String outName      = outputDir+"RMDATestSpot"+"_"+caseID+"_"+label+".csv";
        PrintStream output;
        try {
            output = new PrintStream(outName);
            String cmd = String.format(ourLocale, "SEP=%c", csvSep);
            IJ.log(cmd);
            output.printf("%s\n", cmd);
            String format     = "caseID@modality@grid@Rho@Theta@Diameter@Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral";
            String formatted  = String.format(ourLocale, format);
            formatted = formatted.replace('@', csvSep);
            IJ.log(formatted);
            output.printf("%s\n", formatted);
        }
        catch (Exception e) {
            new MessageDialog(null, "ERROR", "Could not write "+outName);
            return;
        }
        // For example, 400 pixels at 0.01 mm per pixel give 0.04 mm^2.
        double area = nValues * mmPerPixel * mmPerPixel;
        double integral = area * meanValue;
        String format     = "%s@%s@%s@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f";
        // Rho, Theta and Diameter are in the calibration's units.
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

        OvalRoi roi = new OvalRoi(rmdaTestSpotCenterX -rmdaTestSpotRadius, 
                                    rmdaTestSpotCenterY -rmdaTestSpotRadius,
                                  2.0*rmdaTestSpotRadius, 2.0*rmdaTestSpotRadius);
        roi.setStrokeWidth(strokeWidth);
        roi.setStrokeColor(color);

        Overlay overlay = new Overlay();
        overlay.add(roi);
        return overlay;
    }


    /**
     * The spot is fixed at rho 5, theta 90, radius 1 in calibrated units. Construction fails for
     * any unit other than mm, degree or visual degree.
     */
    public RMDATestSpotRetina(FloatProcessor fp, Calibration calibration)
    {
        this.fp = fp;
        this.calibration = calibration;
        testSpotRho    = 5.0;
        testSpotTheta  = 90.0;
        testSpotRadius = 1.0;
        initialize();
    }


    private void initialize() {
        ourLocale = Locale.getDefault();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(ourLocale);
        char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        if (',' == decimalSeparator) csvSep = ';';
        else                            csvSep = ',';

        values = new ArrayList<Double>();
        minValue = Double.NaN;
        maxValue = Double.NaN;
        meanValue = Double.NaN;
        stdevValue = Double.NaN;
        nValues = 0;

        // center location in calibrated units
        CC_Point2D center = polar2Cartesian(new CC_Point2D(testSpotRho, testSpotTheta));

        // and in pixels
        rmdaTestSpotCenterX  = calibration.getRawX(center.getX());
        // Passing the image height lets getRawY honour an inverted y axis. Below, subtracting
        // xOrigin from the raw x of the radius leaves radius / pixelWidth; for example, 1 mm at
        // 0.01 mm per pixel gives 100 pixels.
        rmdaTestSpotCenterY  = calibration.getRawY(center.getY(), fp.getHeight());

        // radius in pixels
        rmdaTestSpotRadius = calibration.getRawX(testSpotRadius)
                            - calibration.xOrigin;

        // extract pixel scale
        String unit = calibration.getUnit();  // hard coded to mm, degree or visual degree

        double mmPerUnit;
        // These factors convert one calibration unit to mm; for example, pixelWidth 0.05 degree
        // gives 0.05 * 0.2 = 0.01 mm per pixel.
        if ("mm".equals(unit))                            mmPerUnit = 1.0;
        else if ("degree".equals(unit))                   mmPerUnit = 0.2;
        else if ("visual degree".equals(unit))            mmPerUnit = 0.288;
        else {
            throw new RuntimeException("RMDATestSpotRetina: unrecognized unit : "+unit);
        }
        // Only pixelWidth is used, so pixels are taken as square.
        mmPerPixel = calibration.pixelWidth * mmPerUnit;


    }

    /**
     * Convert polar coordinates to rectangular coordinates.
     * <p>
     * This is a "mathematical" transformation i.e., input theta is mapped to output y.
     * <p>
     * Note that (r,0) --> (r, 0) and (r,90) --> (0, r)
     *
     * @param p      CC_Point2D(r, theta) where theta is in degrees and counter clockwise from 0
     * @return p     CC_Point2D(x,y)
     */
    private CC_Point2D polar2Cartesian(CC_Point2D p) {
        // For example, (5, 90) gives x of about 3e-16, not exactly 0, and y of 5.
        double r = p.getX();
        double theta = p.getY() * Math.PI / 180.0;
        double x = r * Math.cos(theta);
        double y = r * Math.sin(theta);
        return new CC_Point2D(x,y);
    }

    /**
     * Convert rectangular coordinates to polar coordinates.
     * <p>
     * This is a "mathematical" transformation i.e., input y is mapped to output theta, with range [-180,180]
     *
     * @param p      CC_Point2D(x,y)
     * @return p     CC_Point2D(r, theta) where theta is in degrees and counter clockwise from 0
     */

    private CC_Point2D cartesian2Polar(CC_Point2D p) {
        double x = p.getX();
        double y = p.getY();
        // The point (0, 0) gives (0, 0).
        double theta = Math.atan2(y,x);
        theta = theta * 180 / Math.PI;
        double r = Math.sqrt( x * x + y * y);
        return new CC_Point2D(r, theta);
    }

}
