/*
 * Computes statistics for the pixels of a calibrated float image that lie within a single ring
 * centred on the calibration origin, and draws the two circles that bound it. The constructor
 * stores the limits and calls initialize, which sets the locale-dependent CSV separator and
 * converts the limits and the pixel size to millimetres before report or getOverlay may be used.
 * report collects the non-NaN pixels in the ring, summarises them with CC_Statistics, and writes a
 * header and one row to a CSV file and to the ImageJ log.
 */
import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class AnnulusRetina {
    
    private FloatProcessor            fp; // the image we are going to measure.
    private Calibration               cal; // used to go back and forth between pixels and mm
    private double                    minRho; // minimum eccentricity to measure (in unitRho)
    private double                    maxRho; // maximum eccentricity to measure (in unitRho)
    private String                    unitRho; // eg "mm", "degree" or "visual degree"

    // a few calibration values
    private double                    mmPerPixel;
    /**
     * Factor from the calibration's unit to mm for distances measured from calibrated coordinates.
     */
    private double                    mmPerUnit;
    /**
     * Never assigned in this class, so it stays 0.
     */
    private int                       nAnnulus;
    private double                    minRhoMM;
    private double                    maxRhoMM;   
    
    // replaced by the default Locale in initialize()
    private Locale ourLocale = Locale.GERMAN;
    /**
     * initialize replaces this with ';' or ',' before report runs.
     */
    private char                      csvSep = ';';
       
    private String message;

    /**
     * Statistics are computed on the fp argument, not the field. path is joined to the file name
     * directly and must end with a separator.
     */
    public void report(FloatProcessor fp, String path,
            String caseID, String modality) 
    {
        String region = "AnnulusRetina";
        ArrayList<Double> vals = new ArrayList<Double>(); 
        for (int r=0 ; r< fp.getHeight(); ++r) {
            // Calibrated y of the row relative to the origin, taking the image height into
            // account.
            double y = cal.getY(r, fp.getHeight());

            for (int c=0 ; c< fp.getWidth(); ++c) {
                double x = cal.getX(c);
                // the x,y in cartesian coordinates
                // convert everything to mm
                double f = fp.getPixelValue(c, r);                
                CC_Point2D cxy = new CC_Point2D(x, y);
                CC_Point2D crt = cartesian2Polar(cxy);
                // Distance from the origin in calibration units, scaled to mm so it matches
                // minRhoMM and maxRhoMM.
                double rho =  crt.getX()*mmPerUnit;
                // Half-open ring: a pixel at exactly minRhoMM counts, while one at maxRhoMM does
                // not.
                if (minRhoMM<= rho && rho< maxRhoMM) {                    
                    // NaN pixels are skipped, so they add nothing to n or the area.
                    if(Double.isNaN(f)) continue;
                    vals.add(f);
                }
            }            
        }
        
        CC_Statistics stat0 = new CC_Statistics(vals);
        double min = stat0.min();
        double max = stat0.max();             
        double med = stat0.percentile(0.5);
        double mean = stat0.mean();         
        // The standard deviation is the root of the variance scaled by toSampleStatistic.
        double stdev = Math.sqrt(stat0.variance()*stat0.toSampleStatistic());                 
        int n = vals.size();
        
        PrintStream out = null;
        String fileName = path  + "AnnulusRetina" + "_" + caseID + "_"
                + modality + ".csv";
        // Statistics are already computed before the file is opened, but an open failure still
        // ends the method after a dialog, with nothing written.
        try {
            out = new PrintStream(fileName);
            // print a "SEP=;" or "SEP=," statement as first line of the
            // outputPrintStream since it makes Excel handle the .CSV file properly
            String seps = String.format(ourLocale, "SEP=%c", csvSep);
            IJ.log(seps);
            out.printf("%s\n", seps);

            // create the header for the output file
            String sTitle = String.format(ourLocale,
                    "caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@"
                            + "Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral@Eccentricity Units")
                    .replace('@', csvSep);
            IJ.log(sTitle);
            out.printf("%s\n", sTitle);
        } catch (Exception ex) {
            new MessageDialog(null, "ERROR", "Could not write "
                    + fileName);
            return;
        }

        // Area in mm² is the pixel count times mmPerPixel squared. For example, 250 pixels at 0.02
        // mm give 0.1 mm².
        double area = n * mmPerPixel * mmPerPixel;

        // write the results to an output string,
        // log the output string, and write it to the outputPrintStream
        String s = String.format(ourLocale,
                "%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f@%s",
                caseID, modality,region,0, minRho, maxRho, 0.0, 360.0, mean, stdev,
                min, max, med, n, area, area*mean, unitRho).replace(
                '@', csvSep);
        IJ.log(s);
        out.printf("%s\n", s);
        out.close();
        message = String.format(ourLocale,"wrote \"%s\"", fileName);
        IJ.log(message);
    }
    
    public Overlay getOverlay(Color c)
    {
        // Pixel coordinates of the calibrated origin, shared by both circles.
        final double xCenter = this.cal.getRawX(0.0);
        final double yCenter = this.cal.getRawY(0.0, fp.getHeight());
        final float lineWidth = 2;
        
        // The inner radius in pixels is minRhoMM divided by mmPerPixel. For example, 1 mm at 0.01
        // mm per pixel gives 100 pixels.
        double r1Min = minRhoMM / mmPerPixel; // in pixel units
        Roi r1 = new OvalRoi(xCenter-r1Min, yCenter-r1Min, 2*r1Min, 2*r1Min);
        r1.setStrokeWidth(lineWidth);
        r1.setStrokeColor(c);
        
        double r2Min = maxRhoMM / mmPerPixel; // in pixel units
        Roi r2 = new OvalRoi(xCenter-r2Min, yCenter-r2Min, 2*r2Min, 2*r2Min);
        r2.setStrokeWidth(lineWidth);
        r2.setStrokeColor(c);
        
        Overlay ovl = new Overlay();
        ovl.add(r1);
        ovl.add(r2);
        return ovl;
    }

    public AnnulusRetina(FloatProcessor fp, Calibration cal, double minRho, double maxRho, 
           String unitRho) {
        this.fp = fp;
        this.cal = cal;
        this.minRho = minRho;
        this.maxRho = maxRho;
        this.unitRho = unitRho;
        initialize();
    }

    private void initialize()
    {
        // get the locale
        ourLocale = Locale.getDefault();
        // if the decimalSeparator is ",",
        // we MUST use ';' as the CSV separator
        if (',' == (new DecimalFormatSymbols(ourLocale)).getDecimalSeparator()) {
            csvSep = ';';
        } else {
            csvSep = ',';
        }        
        double unitRhoMM;
        // Converts the requested limits to mm. An unrecognised unitRho throws from the
        // constructor.
        if ("mm".equals(unitRho)) {
            unitRhoMM = 1.0;
        } else if ("degree".equals(unitRho)) {
            unitRhoMM = 1/5.0;
        } else if ("visual degree".equals(unitRho)) {
            unitRhoMM = 0.288;
        } else {
            throw new RuntimeException(
                    "AnnulusRetina: unrecognized unitRho : " + unitRho);
        }

        minRhoMM = unitRhoMM * minRho;
        maxRhoMM = unitRhoMM * maxRho;
        
        String unit = cal.getUnit(); // usu. "mm" or "degree"
        // The calibration's unit must be one of the same three names, or initialize throws.
        if ("mm".equals(unit)) {
            mmPerUnit = 1.0;
        } else if ("degree".equals(unit)) {
            mmPerUnit = 1/5.0;
        } else if ("visual degree".equals(unit)) {
            mmPerUnit = 0.288;
        } else {
            throw new RuntimeException("ETDRSRetina: unrecognized unit : " + unit);
        }         
        // Only pixelWidth is used, so pixels are treated as square.
        mmPerPixel = cal.pixelWidth * mmPerUnit;        
    }
    
    /* (x,y) <-- (rho, theta) */
    private CC_Point2D polar2Cartesian(CC_Point2D polar2D) {
        double rho = polar2D.getX();
        double theta = polar2D.getY();
        double x = rho * Math.cos(theta * Math.PI / 180.0);
        double y = rho * Math.sin(theta * Math.PI / 180.0);
        return new CC_Point2D(x, y);
    }

    /* (rho, theta) <-- (x,y) */
    private CC_Point2D cartesian2Polar(CC_Point2D crt2D) {
        double x = crt2D.getX();
        double y = crt2D.getY();
        // theta is in degrees. Only rho is used for the ring test.
        double theta = Math.atan2(y, x) * 180.0 / Math.PI;
        double rho = Math.sqrt(x * x + y * y);
        return new CC_Point2D(rho, theta);
    }
}
