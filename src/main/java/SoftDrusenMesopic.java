/*
 * Measures mean, standard deviation, minimum, maximum and pixel count inside 56 small circular
 * targets at fixed degree offsets from the fovea, and writes them as a locale-aware CSV. The
 * constructors store the fovea position, the scale and optional clamping bounds, then initialize()
 * picks the CSV separator from the default locale and builds the target list. report() recomputes
 * all statistics on each call before writing one row per target. getOverlay() draws each target
 * circle with the same degree-to-pixel mapping.
 */
import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class SoftDrusenMesopic {
	// determine the user Locale
	private Locale ourLocale = Locale.GERMAN;
	// and the corresponding ";" or ","
	private char csvSep = ';';
	
	private String message;
	// default parameters
	private int foveaX;
	private int foveaY;
	private double scaleX;
	private double scaleY;
	private int width;
	private int angle;
	private double FD;
	private double rotateBy;
	
	// mask for vessels (null for none)
	private ImageProcessor vmIP;
	
	// to truncate luminance to fit target interval
    private double low;
	/**
	 * The first constructor sets these to the infinities, so clamping then leaves every value
	 * unchanged.
	 */
	private double high;

	// derived geometric parameters
	private double pixelsPerDegree;
	private double mmPerDegree;
	
	// initialized in initialize(); statistics filled in report()
	ArrayList<ArrayList<Double>> values;
	ArrayList<Double> centerXs;
	ArrayList<Double> centerYs;
	double targetDiameter;
	private ArrayList<Double> minValue;
	private ArrayList<Double> maxValue;
	private ArrayList<Double> meanValue;
	private ArrayList<Double> stdevValue;
	private ArrayList<Integer> nValues;
	
	/**
	 * The statistics lists are recreated first, so a second call replaces rather than appends. For
	 * each target, the pixel bounding box of its circle is scanned. Pixels that are on the image,
	 * within the radius, finite and outside the vessel mask are clamped to [low, high] and
	 * collected.
	 */
	public void report(FloatProcessor fp, String dir, String caseID, String modality) {
		int width = fp.getWidth();
		int height = fp.getHeight();
	    
		values = new ArrayList <ArrayList <Double> >();
		minValue = new ArrayList<Double>();
		maxValue = new ArrayList<Double>();
		meanValue = new ArrayList<Double>();
		stdevValue = new ArrayList<Double>();
		nValues = new ArrayList<Integer>();
		for (int i=0; i<centerXs.size(); i++) {
			double centerX = centerXs.get(i);
			double centerY = centerYs.get(i);
			// With width 1024 over angle 30 (34.13 pixels per degree) and the fovea at (512, 512),
			// target (4, 0) lands at pixel (648, 512); y is subtracted because image rows grow
			// downward.
			int centerImageX = (int) (foveaX + pixelsPerDegree * centerX);
			int centerImageY = (int) (foveaY - pixelsPerDegree * centerY);
			// E.g. 34.13 pixels per degree times half of 0.43 degrees gives a radius of about 7.34
			// pixels.
			double radiusImage = pixelsPerDegree * this.targetDiameter / 2.0;

			double radius2Image = radiusImage * radiusImage;
			ArrayList<Double> centerValues = new ArrayList<Double>();
		    // The high side gets one extra pixel after truncation, and the distance test below
		    // trims the box back to the circle; for the target above x runs from 640 to 656.
		    int minX = (int) (centerImageX - radiusImage);
		    int maxX = (int) (centerImageX + radiusImage + 1);
		    int minY = (int) (centerImageY - radiusImage);
		    int maxY = (int) (centerImageY + radiusImage + 1);
		    // Targets near the border can have parts of their box off the image; those rows and
		    // columns are skipped, so N may shrink to zero.
		    for (int imageY=minY; imageY<=maxY; imageY++) {
		    	if (0 > imageY) continue;  // off the image
		    	if (imageY >= height) continue;  // off the image
		    	double y2 = imageY - centerImageY;
		    	double y22 = y2 * y2;
			    for (int imageX=minX; imageX<=maxX; imageX++) {
			    	if (0 > imageX) continue;  // off the image
			    	if (imageX >= width) continue;  // off the image
			    	double x2 = imageX - centerImageX;
			    	double x22 = x2 * x2;
			    	// Distances are measured from the truncated integer center, and pixels exactly
			    	// on the radius are kept.
			    	if (x22 + y22 > radius2Image) continue;  // outside aperture
			    	double value = fp.getPixelValue(imageX, imageY);
			    	// Non-finite values are dropped before clamping, since a NaN would pass both
			    	// bound comparisons unchanged.
			    	if ( Double.isNaN(value) || Double.isInfinite(value)) {
			    		continue;
			    	}
			    	// Mask values of 128 or more count as vessel, the same threshold
			    	// RetinaSamplesGrid uses.
			    	if (null != vmIP && vmIP.getPixelValue(imageX, imageY) >= 128) {
			    		continue; // vessel
			    	}
			    	// truncate to lie between low and high
			    	if (value < low) value = low;
			    	if (value > high) value = high;
			    	centerValues.add(value);
			    }
		    }
		    // An empty list, e.g. a target fully off the image or masked, gives NaN for all four
		    // statistics and N = 0.
		    minValue.add(computeMin(centerValues));
		    maxValue.add(computeMax(centerValues));
		    meanValue.add(computeMean(centerValues));
		    stdevValue.add(computeStdev(centerValues));
		    nValues.add(centerValues.size());
		}
	    
		PrintStream outputStream = null;
		String outputFileName;
		String itemString;
		
		// write the csv file
		outputFileName = dir + "SoftDrusen(Mesopic)"
					+ "_" + caseID
					+ "_" + modality + ".csv";
		try {
			outputStream = new PrintStream(outputFileName);
			// write the Excel-specific SEP header
			itemString = String.format(ourLocale, "SEP=%c", csvSep);
			IJ.log(itemString);
			outputStream.printf("%s\n", itemString);
			// write the batch spreadsheet header line
			itemString = String.format(ourLocale,
					"caseID@modality@grid@seq@X(deg)@Y(deg)@Mean@Stdev@Min@Max@N")
				.replace('@', csvSep);
			IJ.log(itemString);
			outputStream.printf("%s\n", itemString);
		} catch (Exception ex0) {
			// If the file cannot be opened, the statistics stay computed in the lists but nothing
			// is written.
			new MessageDialog(null, "ERROR", "Could not write "+outputFileName);
			return;
		}
		// one line per center
		for (int i=0; i<centerXs.size(); i++) {
			// Fields are joined with '@', which is then replaced by csvSep, so the format string
			// stays separator-neutral; numbers use ourLocale, so a comma decimal separator pairs
			// with ';' columns. seq is 1-based.
			itemString =
				String.format(ourLocale,
		"%s@%s@%s@%d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
		    caseID,
		    modality,
		    "SoftDrusen(Mesopic)",
		    i+1,
		    centerXs.get(i),
		    centerYs.get(i),
		    meanValue.get(i),
		    stdevValue.get(i),
		    minValue.get(i),
		    maxValue.get(i),
		    nValues.get(i))
				.replace('@', csvSep);
			IJ.log(itemString);
			outputStream.printf("%s\n", itemString);
		}
		outputStream.close();
		message = String.format(ourLocale, "wrote \"%s\"", outputFileName);
		IJ.log(message);
	}

	// one circle per target center
	public Overlay getOverlay(Color color) {
		Overlay ret = new Overlay();
		float strokeWidth = 2.0F;
		for (int i=0; i<centerXs.size(); i++) {
			double centerX = centerXs.get(i);
			double centerY = centerYs.get(i);
			
			// Uses the same truncated center as report(), and a diameter of the full target size
			// in pixels, so the circle outlines the measured aperture.
			int centerImageX = (int) (foveaX + pixelsPerDegree * centerX);
			int centerImageY = (int) (foveaY - pixelsPerDegree * centerY);

			double d = pixelsPerDegree * targetDiameter;
			double r = d / 2.0;
			Roi roi = new OvalRoi(
					centerImageX-r,
					centerImageY-r,
					d,
					d);
			roi.setStrokeWidth(strokeWidth);
			roi.setStrokeColor(color);
			ret.add(roi);
		}
		return ret;
	}
	
	public SoftDrusenMesopic(int x, int y,
			double scaleX, double scaleY,
			int width, int angle,
			double FD, double rotateBy,
			ImageProcessor vmIP) {
		this.foveaX = x;
		this.foveaY = y;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.width = width;
		this.angle = angle;
		this.FD = FD;
		this.rotateBy = 0.0;
		this.vmIP = vmIP;

		low = Double.NEGATIVE_INFINITY;
		high = Double.POSITIVE_INFINITY;
		
		initialize();
	}
	
	/**
	 * Like the constructor above, but values below low or above high are set to that bound before
	 * the statistics; e.g. with low 0, a value of -3 counts as 0.
	 */
	public SoftDrusenMesopic(int x, int y,
			double scaleX, double scaleY,
			int width, int angle,
			double FD, double rotateBy,
			ImageProcessor vmIP,
			double low, double high) {
		this.foveaX = x;
		this.foveaY = y;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.width = width;
		this.angle = angle;
		this.FD = FD;
		this.rotateBy = 0.0;
		this.vmIP = vmIP;

		this.low = low;
		this.high = high;

		initialize();
	}
	
	private void initialize() {
		// determine the user Locale
		ourLocale = Locale.getDefault();
		// and the corresponding CSV separator (";" or ",")
		DecimalFormatSymbols symbols =
			new DecimalFormatSymbols(ourLocale);
		// A locale with ',' as decimal separator, such as German, gets ';' so numbers are not
		// split across columns; any other, such as US with '.', gets ','.
		if (',' == symbols.getDecimalSeparator()) {
			csvSep = ';';
		} else {
			csvSep = ',';
		}
		
		// Casting width avoids integer division (1024 / 30 would give 34, not 34.13); an angle of
		// zero makes this infinite.
		pixelsPerDegree = ((double) width) / angle;
		mmPerDegree = pixelsPerDegree * scaleX;
		values = new ArrayList<ArrayList<Double>>();
		minValue = new ArrayList<Double>();
		maxValue = new ArrayList<Double>();
		meanValue = new ArrayList<Double>();
		stdevValue = new ArrayList<Double>();
		nValues = new ArrayList<Integer>();
		centerXs = new ArrayList<Double>();
		centerYs = new ArrayList<Double>();
		targetDiameter = 0.43; // degrees
		// target centers in degrees from the fovea
		double dxs[] = {
			 4.0,  6.0,  8.0,
			-4.0, -6.0, -8.0,
			 0.0,  0.0,  0.0,
			-2.0, -4.0, -6.0, -8.0,
			-2.0, -6.0, -8.0, -4.0,
			 2.0,  4.0,  6.0,  8.0,
			 2.0,  4.0,  6.0,  8.0,
			 2.0,  4.0,  6.0,
			 2.0,  4.0,  6.0,
			-2.0, -4.0, -6.0,
			-6.0, -4.0, -2.0,
			-2.0, -4.0, -6.0,
			 2.0,  4.0,  6.0,
			-6.0, -4.0, -2.0,
			 2.0,  4.0,  6.0,
			 0.0,  0.0,
			 2.0, -2.0,
			 0.0,  2.0, -2.0
		};
		// dxs[i] and dys[i] form one center in degrees, with x to the right and y up; both arrays
		// hold 56 entries, and the loop below indexes dys by dxs.length.
		double dys[] = {
			 0.0,  0.0,  0.0,
			 0.0,  0.0,  0.0,
			 4.0, -4.0, -6.0,
			 2.0,  2.0,  2.0,  2.0,
			-2.0, -2.0, -2.0, -2.0,
			 2.0,  2.0,  2.0,  2.0,
			-2.0, -2.0, -2.0, -2.0,
			-4.0, -4.0, -4.0,
			-6.0, -6.0, -6.0,
			-4.0, -4.0, -4.0,
			-6.0, -6.0, -6.0,
			 4.0,  4.0,  4.0,
			 4.0,  4.0,  4.0,
			 6.0,  6.0,  6.0,
			 6.0,  6.0,  6.0,
			 6.0,  8.0,
			 8.0,  8.0,
			-8.0, -8.0, -8.0
		};
		for (int i=0; i<dxs.length; i++) {
			centerXs.add(dxs[i]);
			centerYs.add(dys[i]);
		}		
	}

    /**
     * Empty input gives NaN rather than an infinity, so a target without valid pixels shows NaN.
     */
    private double computeMin(ArrayList<Double> x) {
    	if (x.size() == 0) return Double.NaN;
        	double min = Double.POSITIVE_INFINITY;
    	    for (double d : x) {
    	        if (min > d) min = d;
    	    }
    	    return min;
    }
 
    private double computeMax(ArrayList<Double> x) {
    	if (x.size() == 0) return Double.NaN;
        	double max = Double.NEGATIVE_INFINITY;
    	    for (double d : x) {
    	        if (max < d) max = d;
    	    }
    	    return max;
    }
    
    private double computeMean(ArrayList<Double> x) {
    	if (x.size() == 0) return Double.NaN;
        	double sum = 0.0;
        	int n = 0;
    	    for (double d : x) {
    	    	n++;
    	        sum += d;
    	    }
    	    if (n < 1) return Double.NaN;
    	    return sum / n;
    }
    
    // population standard deviation
    private double computeStdev(ArrayList<Double> x) {
    	// Divides by n rather than n - 1: values 1 and 3 give mean 2 and stdev 1.
    	if (x.size() == 0) return Double.NaN;
        	double mean = computeMean(x);
        	double sum = 0.0;
        	int n = 0;
    	    for (double d : x) {
    	        sum += (mean - d) * (mean - d);
    	        n++;
    	    }
    	    if (n < 1) return Double.NaN;
    	    return Math.sqrt(sum / n);
    }

}
