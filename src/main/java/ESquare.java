/*
 * Measures an image inside a square centred on the fovea, 2.8 degrees on a side, converting
 * degrees to pixels by the ratio of image width to field angle. The constructor stores the
 * geometry and sets the CSV locale and separator. report gathers non-NaN pixels inside the square,
 * optionally leaving out those where the vmIP mask is 128 or more, stores summary statistics in
 * fields and writes a one-row CSV. getOverlay draws the same square. equals, hashCode and toString
 * are built on the geometry fields.
 */
import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class ESquare {
	//------------------------------------
	// Class members.
	//-----------------------------------

	private Locale ourLocale = Locale.GERMAN;
	/**
	 * Set in the constructor to ';' when the locale's decimal mark is a comma, ',' otherwise, so
	 * numbers and separators never clash.
	 */
	private char csvSep = ';';
	private String message;

	/**
	 * Centre of the square, in pixel indices.
	 */
	private int foveaX; // [pixels]
	private int foveaY; // [pixels]
	/**
	 * Multiplied together for each counted pixel to give the area column.
	 */
	private double scaleX; // [mm]
	private double scaleY; // [mm]
	/**
	 * Divided by angle to give pixelsPerDegree.
	 */
	private int width;
	private int angle; // [degrees]
    private double FD; // focus distance in [mm] (nominally, 3.4)
    private double rotateBy; // rotate by [radians]
    /**
     * Optional mask; when it is present, a pixel counts only if the mask value at the same indices
     * is below 128.
     */
    private ImageProcessor vmIP;
    // Pixels per degree of subtended visual field in horizontal direction.
    private double pixelsPerDegree;
    /**
     * Half extents in degrees; the Width and Height columns report twice these values, not
     * anything measured from the image.
     */
    private double eSquareHalfWidth = 1.4; // [deg] extended from the fovea center
    private double eSquareHalfHeight = 1.4;


	// Summary statistics.
    ArrayList<Double> values = new ArrayList<Double>();
    private double minValue;
    private double maxValue;
    private double meanValue;
    private double medianValue;
    private double stdevValue;
    int nValues;
    //------------------------------------
    // Class Methods
    //-----------------------------------
    /**
     * Generate and print a report of the grid.
     *
     * @param image image to evaluate
     * @param reportDir directory prefix of the report file
     * @param id case identifier
     * @param modality imaging modality
     */
    public void report(FloatProcessor image, String reportDir, String id, String modality) {
       int w = image.getWidth();
       int h = image.getHeight();
       // Example: width 768 over an angle of 30 gives 25.6 pixels per degree, so the half width is
       // 35.84 pixels.
       double halfSquareWidth = eSquareHalfWidth * pixelsPerDegree;
       double halfSquareHeight = eSquareHalfHeight * pixelsPerDegree;

       values = new ArrayList<Double>();

       // The int cast truncates, and both bounds are inclusive; with foveaX 400 the columns run
       // from 364 to 435, 72 in all.
       int x1 = (int) (foveaX - halfSquareWidth);
       int x2 = (int) (foveaX + halfSquareWidth);
       int y1 = (int) (foveaY - halfSquareHeight);
       int y2 = (int) (foveaY + halfSquareHeight);
       for (int j = y1; j <= y2; j++) {
    	   // Rows and columns outside the image are skipped, so a square near an edge is clipped
    	   // instead of failing.
    	   if (j < 0 || j >= h) {
    		   continue;
    	   }
          for (int i = x1; i <= x2; i++) {
        	  if (i < 0 || i >= w) {
        		  continue;
        	  }
            double value = image.getPixelValue(i, j);
            if (!Double.isNaN(value) && (null == vmIP || vmIP.getPixelValue(i, j) < 128)) {
                values.add(value);
            }
          } // end loop on i
       } // end loop on j

       CC_Statistics gs = new CC_Statistics(values);
       minValue = gs.min();
       maxValue = gs.max();
       meanValue = gs.mean();
       medianValue = gs.median();
       stdevValue = Math.sqrt(gs.variance() * gs.toSampleStatistic());
       nValues = values.size();



        PrintStream ps = null;
        String reportPath = reportDir + "ESquare" + "_" + id + "_" + modality + ".csv";
        try {
			ps = new PrintStream(reportPath);

           message = String.format(ourLocale, "SEP=%c", csvSep);
           IJ.log(message);
           ps.printf("%s\n", message);
           message = String.format(ourLocale, "caseID@modality@grid@Width@Height@Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral");
           message = message.replace('@', csvSep);
           IJ.log(message);
           ps.printf("%s\n", message);
		} catch (Exception e) {
			new MessageDialog(null, "ERROR", "Could not write " + reportPath);
			return;
		}

       // The area covers only accepted pixels, so clipping, NaN and masking all shrink it; e.g. 72
       // by 72 pixels at 0.01 mm each give 0.5184 mm².
       double aSquare = nValues * scaleX * scaleY;
       double integral = aSquare * meanValue;
       message = String.format(ourLocale,
    		   "%s@%s@%s@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f",
              id,
              modality,
              "ESquare",
              2.0 * eSquareHalfWidth, 2.0 * eSquareHalfHeight,
              meanValue,
              stdevValue,
              minValue,
              maxValue,
              medianValue,
              nValues,
              aSquare,
              integral);
       message = message.replace('@', csvSep);
       IJ.log(message);
       ps.printf("%s\n", message);

       ps.close();
       message = String.format(ourLocale, "wrote \"%s\"", reportPath);
       IJ.log(message);
    }

    /**
     *  Create overlay to show framing of ESquare.
     *
     * @param color line color
     * @return the overlay
     */
    public Overlay getOverlay(Color color) {
       float lineWidth = 2.f;

       double halfSquareWidth = eSquareHalfWidth * pixelsPerDegree;
       double halfSquareHeight = eSquareHalfHeight * pixelsPerDegree;

       // Uses the same half extents as report but unrounded pixel coordinates.
       Roi square = new Roi(foveaX - halfSquareWidth, foveaY - halfSquareHeight,
    		                2.0 * halfSquareWidth, 2.0 * halfSquareHeight);
       square.setColor(color);
       square.setStrokeWidth(lineWidth);

       Overlay overlay = new Overlay();
       overlay.add(square);
       return overlay;
    }

    /**
     * pixelsPerDegree is computed in floating point, so an angle of 0 gives an infinite scale
     * instead of an exception.
     */
    public ESquare(int foveaX, int foveaY, double scaleX, double scaleY, int width, int angle, double FD, double rotateBy, ImageProcessor vmIP) {
    	ourLocale = Locale.getDefault();
    	DecimalFormatSymbols dfs = new DecimalFormatSymbols(ourLocale);
    	if (',' == dfs.getDecimalSeparator()) {
    		csvSep = ';';
    	}
    	else {
    		csvSep = ',';
    	}
    	this.foveaX = foveaX;
    	this.foveaY = foveaY;
    	this.scaleX = scaleX;
    	this.scaleY = scaleY;
    	this.width = width;
    	this.angle = angle;
    	this.FD = FD;
    	this.rotateBy = 0.0;
    	this.vmIP = vmIP;
    	pixelsPerDegree = (double) width / angle;

        values = new ArrayList<Double>();
        // Min, max, mean and standard deviation start as NaN and count as 0 until report fills
        // them.
        minValue = Float.NaN;
        maxValue = Float.NaN;
        meanValue = Float.NaN;
        stdevValue = Float.NaN;
        nValues = 0;
    }

 
    /**
     * Two instances are equal when fovea position, scales, angle and rotateBy match; width, FD and
     * the mask are not compared.
     */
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

       ESquare other = (ESquare) obj;
       if (foveaX != other.foveaX) {
          return false;
       }
       if (foveaY != other.foveaY) {
    	   return false;
       }
       if (scaleX != other.scaleX) {
    	   return false;
       }
       if (scaleY != other.scaleY) {
    	   return false;
       }
       if (angle != other.angle) {
          return false;
       }
       if (rotateBy != other.rotateBy) {
          return false;
       }

       // All checks are successful.
       return true;
    }

    /**
     * Mixes the same six fields that equals compares, each with its own multiplier.
     */
    public int hashCode() {
       int result = 1;
       result = 17 * result + (new Integer(foveaX)).hashCode();
       result = 19 * result + (new Integer(foveaY)).hashCode();
       result = 23 * result + (new Double(scaleX)).hashCode();
       result = 29 * result + (new Double(scaleY)).hashCode();
       result = 31 * result + (new Double(angle)).hashCode();
       result = 41 * result + (new Double(rotateBy)).hashCode();
       return result;
    }

    /**
     * Example output: [[400][300][0.01][0.01][30][3.4][0.0]] for fovea x and y, scales, angle, FD
     * and rotateBy.
     */
    public String toString() {
       String result = "[";
       result += "[" + foveaX + "]";
       result += "[" + foveaY + "]";
       result += "[" + scaleX + "]";
       result += "[" + scaleY + "]";
       result += "[" + angle + "]";
       result += "[" + FD + "]";
       result += "[" + rotateBy + "]";
       result += "]";
       return result;
    }

}
