/*
 * Measures pixel statistics of a calibrated float image inside several equal-width concentric
 * rings centred on the calibration origin, and draws those rings. The constructor stores the ring
 * limits and then calls initialize, which picks a CSV separator that suits the locale and converts
 * the limits and the pixel size to millimetres. report and getOverlay both rely on those derived
 * fields. report sorts pixels into rings by their distance from the origin, passes each ring's
 * values to CC_Statistics, and writes one CSV row per ring to a file and to the ImageJ log.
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

public class AnnuliRetina {

    private FloatProcessor            fp; // the image we are going to measure.
    private Calibration               calibration; // used to go back and forth between pixels and mm
    private double                    minRho; // minimum eccentricity to measure (in unitRho)
    private double                    maxRho; // maximum eccentricity to measure (in unitRho)
    private int                       steps; // number of annuli

    private String                    unitRho; // eg "mm", "degree" or "visual degree"

    // a few calibration values
    private double                    mmPerPixel;
    /**
     * Factor from the calibration's own unit to mm, applied to distances computed from calibrated
     * pixel coordinates.
     */
    private double                    mmPerUnit;
    private double                    minRhoMM;
    private double                    maxRhoMM;
    private double                    rhoStepMM;

    // replaced by the default Locale in initialize()
    private Locale ourLocale = Locale.GERMAN;
    /**
     * The ';' set here never reaches output, because initialize always overwrites it with ';' or
     * ','.
     */
    private char                      csvSep = ';';
    private String message;

    /**
     * Measures the fp passed in, while getOverlay uses the field. dir is joined to the file name
     * without a separator, so it must already end with one.
     */
    public void report(FloatProcessor fp, String dir, String caseId, String modality) 
    {
        ArrayList<Double>     vals;
        PrintStream out = null;

        String fileName = dir + "AnnuliRetina" + "_" + caseId + "_"
                + modality + ".csv";
        // If the file cannot be opened, a dialog is shown and the method returns before measuring
        // anything.
        try {
            out = new PrintStream(fileName);
            String seps = String.format(ourLocale, "SEP=%c", csvSep);
            IJ.log(seps);
            out.printf("%s\n", seps);
            String sTitle = String.format(ourLocale,
                    "caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@"
                            + "Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral@Eccentricity Units")
                    .replace('@', csvSep);
            IJ.log(sTitle);
            out.printf("%s\n", sTitle);
        } catch (Exception ex) {
            new MessageDialog(null, "ERROR", "Could not write " + fileName);
            return;
        }

        IJ.log("AnnulliRetina: Rho = (" + minRhoMM + "," + maxRhoMM + ")");
        IJ.log("AnnuliRetina: steps = "+steps);
        for (int i = 0; i < steps; i++) {
            // Ring i covers [minRhoMM + i·w, minRhoMM + (i+1)·w) in mm, where w = (maxRhoMM −
            // minRhoMM)/steps. For example, 0 to 3 mm in 3 steps gives [0,1), [1,2) and [2,3).
            double minRho0 = minRhoMM + i * (maxRhoMM - minRhoMM)/steps;
            double maxRho0 = minRhoMM + (i+1) * (maxRhoMM - minRhoMM)/steps;
            
            // The same bounds in unitRho are used only for the minRho and maxRho columns of the
            // row.
            double minRhoU = minRho + i * (maxRho - minRho)/steps;
            double maxRhoU = minRho + (i+1) * (maxRho - minRho)/steps;
            // store the real-valued data in a List, then use a CC_Statistics class.            
            vals = new ArrayList<Double>();
                          
            // Every pixel is visited once per ring, so the cost is steps × width × height.
            for (int r=0 ; r< fp.getHeight(); ++r) {                
                double y = calibration.getY(r, fp.getHeight());
                for (int c=0 ; c< fp.getWidth(); ++c){  
                    double x = calibration.getX(c);
                    // the x,y in cartesian coordinates
                    // convert everything to mm
                    CC_Point2D cxy = new CC_Point2D(x, y);
                    CC_Point2D crt = cartesian2Polar(cxy);
                    // The distance comes out in calibration units, and mmPerUnit turns it into mm
                    // so it can be compared with the ring bounds.
                    double rho =  crt.getX()*mmPerUnit;
                    // The interval is half-open, so a pixel on a shared boundary goes to the outer
                    // ring, and a pixel exactly at maxRhoMM falls in no ring.
                    if (minRho0 <= rho && rho < maxRho0 ) {
                        double f = fp.getPixelValue(c, r);
                        // NaN pixels are left out, so they count toward neither N nor Area.
                        if(Double.isNaN(f)) continue;
                        vals.add(f);
                    }
                }
            }
            CC_Statistics stat = new CC_Statistics(vals);
            
            double min = stat.min();
            double max = stat.max();            
            double med = stat.percentile(0.5);           
            double mean = stat.mean();                     
            // The variance is multiplied by the factor from toSampleStatistic before taking the
            // square root.
            double stdev = Math.sqrt(stat.variance()*stat.toSampleStatistic());                          
            int n = vals.size();
            // Each counted pixel adds mmPerPixel² to the area. For example, 1000 pixels at 0.01 mm
            // give 0.1 mm², and Integral is that area times the mean.
            double area = n * mmPerPixel * mmPerPixel; 

            // write the results to an output string,
            // log the output string, and write it to the outputPrintStream
            String s = String.format(ourLocale,
                    "%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f@%s",
                    caseId, modality, "AnnuliRetina", i, minRhoU,
                    maxRhoU, 0.0, 360.0, mean, stdev, min, max, med, n, area, area * mean, unitRho)
                    .replace('@', csvSep);                    
            IJ.log(s);
            out.printf("%s\n", s);
        }
        out.close();
        message = String.format(ourLocale,"wrote \"%s\"", fileName);
        IJ.log(message);
    }
    
    public Overlay getOverlay(Color c)
    {
        // Pixel position of the calibrated origin, which is the centre of every circle.
        double xCenter = this.calibration.getRawX(0.0);      
        double yCenter = this.calibration.getRawY(0.0, fp.getHeight()) ;
        
        float lineWidth = 2;  
        Overlay ovl = new Overlay();
        
        for (int is=0 ; is < steps; is++) {
            double minRho = this.minRhoMM + is * ( this.maxRhoMM - this.minRhoMM)/steps;
            double maxRho = this.minRhoMM + (is+1) * ( this.maxRhoMM - this.minRhoMM)/steps;
            
            // The inner circle is drawn only for the first ring, and each ring adds its outer
            // circle, so shared boundaries appear once and there are steps+1 circles.
            if (0 == is) {
                // The radius in pixels is rho in mm divided by mmPerPixel. A minRhoMM of 0 gives a
                // zero-size oval.
                double r = minRho / this.mmPerPixel; // in pixel units
                Roi r1 = new OvalRoi(xCenter-r, yCenter-r, 2*r, 2*r);
                r1.setStrokeWidth(lineWidth);
                r1.setStrokeColor(c);
                ovl.add(r1);
            }
            
            double r2 = maxRho / this.mmPerPixel; // in pixel units
            Roi r2O = new OvalRoi(xCenter-r2, yCenter-r2, 2*r2, 2*r2);
            r2O.setStrokeWidth(lineWidth);
            r2O.setStrokeColor(c);
            ovl.add(r2O);
        }
        return ovl;
    }

    public AnnuliRetina(FloatProcessor fp, Calibration calibration, 
            double minRho, double maxRho, int steps, String unitRho) 
    {
        this.fp            = fp;
        this.calibration   = calibration;
        this.minRho        = minRho;
        this.maxRho        = maxRho;
        this.steps         = steps;
        this.unitRho       = unitRho;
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
        // An unknown unitRho throws, so the constructor fails.
        if ("mm".equals(unitRho)) {
            unitRhoMM = 1.0;
        } else if ("degree".equals(unitRho)) {
            unitRhoMM = 1/5.0;
        } else if ("visual degree".equals(unitRho)) {
            unitRhoMM = 0.288;
        } else {
            throw new RuntimeException(
                    "AnnuliRetina: unrecognized unitRho : " + unitRho);
        }

        minRhoMM = unitRhoMM * minRho;
        maxRhoMM = unitRhoMM * maxRho;
        
        // The calibration unit is mapped through the same table as unitRho, and an unknown unit
        // throws as well.
        String unit = calibration.getUnit(); // usu. "mm" or "degree"
        if ("mm".equals(unit)) {
            mmPerUnit = 1.0;
        } else if ("degree".equals(unit)) {
            mmPerUnit = 1/5.0;
        } else if ("visual degree".equals(unit)) {
            mmPerUnit = 0.288;
        } else {
            throw new RuntimeException("ETDRSRetina: unrecognized unit : " + unit);
        }         
        // Only pixelWidth is used, so radii and areas treat pixels as square.
        mmPerPixel = calibration.pixelWidth * mmPerUnit;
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
        // theta is in degrees within (−180, 180]. report reads only rho.
        double theta = Math.atan2(y, x) * 180.0 / Math.PI;
        double rho = Math.sqrt(x * x + y * y);
        return new CC_Point2D(rho, theta);
    }

}
