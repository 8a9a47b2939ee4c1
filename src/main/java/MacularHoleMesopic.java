/*
 * Measures a fixed grid of mesopic test targets on a float image and draws the same grid as an
 * overlay. The grid has 50 circles, placed in degrees around a fovea pixel position and converted
 * to pixels with width/angle. report gathers the pixels inside each circle and skips non-finite
 * ones and those the optional mask marks at 128 or more. It clamps the rest into [low, high] and
 * writes min, max, mean and population standard deviation per target to a CSV file and the ImageJ
 * log. Both constructors build the grid, so report and getOverlay can be called in any order after
 * construction.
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

public class MacularHoleMesopic {

	/**
	 * Both this and csvSep are overwritten in initialize from the default locale, so these initial
	 * values never reach the output.
	 */
	private Locale ourLocale = Locale.GERMAN;
	private char csvSep = ';';
 	private String message;
	private int foveaX;
	private int foveaY;
	private double scaleX;
	private double scaleY;
	private int width;
	private int angle;
	private double FD;
	private double rotateBy;
	private ImageProcessor vmIP;
	private double low;
	private double high;
	private double pixelsPerDegree;
	private double mmPerDegree;

	/**
	 * Target centres in degrees, with x to the right and y upward from the fovea; the two lists
	 * are parallel, and index i of each becomes seq i+1 in the report.
	 */
	ArrayList<Double> centerXs;
	ArrayList<Double> centerYs;
	/**
	 * Diameter of every target in degrees, shared by report and getOverlay.
	 */
	double targetDiameter;
	ArrayList< ArrayList<Double> > values = new ArrayList< ArrayList<Double> >();
	/**
	 * Per-target results, refilled in grid order by each report call; a target with no usable
	 * pixels holds NaN.
	 */
	private ArrayList<Double> minValue;
	private ArrayList<Double> maxValue;
	private ArrayList<Double> meanValue;
	private ArrayList<Double> stdevValue;
	private ArrayList<Integer> nValues;


	/**
	 * Statistics for all targets are computed before the file is opened, so if the file cannot be
	 * created only an error dialog appears and nothing is logged or written. Each call replaces
	 * the previous results.
	 */
	public void report(FloatProcessor fp, String prefix, String CaseID, String Eye) {

		int w = fp.getWidth();
		int h = fp.getHeight();

		values = new ArrayList< ArrayList<Double> >();
		this.minValue = new ArrayList<Double>();
		this.maxValue = new ArrayList<Double>();
		this.meanValue = new ArrayList<Double>();
		this.stdevValue = new ArrayList<Double>();
		this.nValues = new ArrayList<Integer>();

		for (int i=0; i<centerXs.size(); i++) {

			double x_deg = centerXs.get(i);
			double y_deg = centerYs.get(i);
			// Degrees become pixels around the fovea, and y is subtracted because image rows grow
			// downward. With width 768 and angle 30, pixelsPerDegree is 25.6, so with foveaX 100
			// the target at (1, 0) maps to 125.6, which the cast truncates to 125.
			int x_px = (int)(foveaX+x_deg*pixelsPerDegree);
			int y_px = (int)(foveaY-y_deg*pixelsPerDegree);
			// At 25.6 px per degree the 0.43 degree target has a radius of 5.504 px; comparing
			// squared distances avoids a square root per pixel.
			double radius_px = targetDiameter*pixelsPerDegree/2.;
			double radius_px2 = radius_px*radius_px;

			// Collect the clamped, finite pixel values inside the target circle
			ArrayList<Double> z = new ArrayList<Double>();
			// The box reaches one pixel past the radius on the high side so truncation cannot cut
			// off the edge; the exact circle test below decides membership, and rows and columns
			// outside the image are skipped.
			int xmin = (int)(x_px-radius_px);
			int xmax = (int)(x_px+radius_px+1);
			int ymin = (int)(y_px-radius_px);
			int ymax = (int)(y_px+radius_px+1);
			for (int yy=ymin; yy<=ymax; yy++) {
				if ((yy<0) || (yy>=h)) continue;
				double dy = yy-y_px;
				double dy2 = dy*dy;
				for (int xx=xmin; xx<=xmax; xx++) {
					if ((xx<0) || (xx>=w)) continue;
					double dx = xx-x_px;
					if (dx*dx+dy2 > radius_px2) continue;
					double v = fp.getPixelValue(xx, yy);
					if (Double.isNaN(v) || Double.isInfinite(v)) continue;
					// Pixels whose mask value is 128 or more are dropped before clamping, so they
					// count toward neither the statistics nor N.
					if (null != vmIP && vmIP.getPixelValue(xx, yy) >= 128) continue;
					// Out-of-range values stay in the sample at the bound value instead of being
					// dropped; with infinite bounds nothing changes.
					if (v < low) v = low;
					if (v > high) v = high;
					z.add(v);
				}
			}
			minValue.add(computeMin(z));
			maxValue.add(computeMax(z));
			meanValue.add(computeMean(z));
			stdevValue.add(computeStdev(z));
			nValues.add(z.size());

		}

		String fName = "";
		PrintStream tablefile;
		String s;
		try {
			fName = prefix + "MacularHole(Mesopic)_"+CaseID+"_"+Eye+".csv";
			tablefile = new PrintStream(fName);

			// The SEP= line names the separator for spreadsheet programs that read this directive,
			// so the file opens correctly whichever separator the locale chose.
			s = String.format(ourLocale, "SEP=%c", csvSep);
			IJ.log(s);
			tablefile.printf("%s\n", s);

			// Column names are written with @ and then switched to csvSep, as the data rows are,
			// so one template serves both separators.
			s = String.format(ourLocale, "caseID@modality@grid@seq@X(deg)@Y(deg)@Mean@Stdev@Min@Max@N");
			s = s.replace('@', csvSep);
			IJ.log(s);
			tablefile.printf("%s\n", s);
		} catch(Exception e) {
			new MessageDialog(null, "ERROR", "Could not write "+fName);
			return;
		}

		for (int i=0; i<centerXs.size(); i++) {
			// Rows follow grid order with a 1-based seq; a target with no usable pixels prints NaN
			// for its statistics and 0 for N.
			s = String.format(ourLocale, "%s@%s@%s@%d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
				CaseID,
				Eye,
				"MacularHole(Mesopic)",
				i+1,
				centerXs.get(i),
				centerYs.get(i),
				meanValue.get(i),
				stdevValue.get(i),
				minValue.get(i),
				maxValue.get(i),
				nValues.get(i)
			);
			s = s.replace('@', csvSep);
			IJ.log(s);
			tablefile.printf("%s\n", s);
		}
		tablefile.close();

		message = String.format(ourLocale, "wrote \"%s\"", fName);
		IJ.log(message);

	}

	/**
	 * Circles use the same truncated centres and the same 0.43 degree diameter as report, so the
	 * overlay marks the sampled regions. OvalRoi takes the top-left corner and the full diameter.
	 */
	public Overlay getOverlay(Color color) {

		float strokeWidth = 2.0f;

		Overlay overlay = new Overlay();

		for (int i=0; i<centerXs.size(); i++) {

			double x_deg = centerXs.get(i);
			double y_deg = centerYs.get(i);
			int x_px = (int)(foveaX+x_deg*pixelsPerDegree);
			int y_px = (int)(foveaY-y_deg*pixelsPerDegree);
			double diameter_px = targetDiameter*pixelsPerDegree;
			double radius_px = diameter_px/2.;

			Roi roi = new OvalRoi(x_px-radius_px, y_px-radius_px, diameter_px, diameter_px);
			roi.setStrokeWidth(strokeWidth);
			roi.setStrokeColor(color);
    		overlay.add(roi);
		}

		return overlay;
	}

	/**
	 * Leaves low and high infinite, so report never clamps values.
	 */
	public MacularHoleMesopic(
						int foveaX, int foveaY, double scaleX, double scaleY,
						int width, int angle, double FD, double foveaHeight,
						ImageProcessor vmIP
	) {
		this.foveaX = foveaX;
		this.foveaY = foveaY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.width = width;
		this.angle = angle;
		this.FD = FD;
		this.rotateBy = 0;
		this.vmIP = vmIP;
		this.low = Double.NEGATIVE_INFINITY;
		this.high = Double.POSITIVE_INFINITY;
		initialize();
	}

	/**
	 * Works like the other constructor but clamps sampled values into [low, high].
	 */
	public MacularHoleMesopic(
						int foveaX, int foveaY, double scaleX, double scaleY,
						int width, int angle, double FD, double foveaHeight,
						ImageProcessor vmIP, double low, double high
	) {
		this.foveaX = foveaX;
		this.foveaY = foveaY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.width = width;
		this.angle = angle;
		this.FD = FD;
		this.rotateBy = 0;
		this.vmIP = vmIP;
		this.low = low;
		this.high = high;
		initialize();
	}

	/**
	 * Must run after width and angle are set, since pixelsPerDegree is derived from them; an angle
	 * of zero gives an infinite or NaN scale.
	 */
	private void initialize() {

		// Pick a locale for global fixed decimal point formats
		this.ourLocale = Locale.getDefault();
		// Pick a character for SEP directive in CSV files,
		// based on the locale decimal separator character
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(this.ourLocale);
		char decSep = dfs.getDecimalSeparator();
		// A comma decimal separator would clash with a comma column separator, so such locales get
		// a semicolon, for example 1,5;2,0 instead of 1.5,2.0.
		if (',' == decSep)
			this.csvSep = ';';
		else
			this.csvSep = ',';

		this.pixelsPerDegree = (double)width/angle;
 		this.mmPerDegree = this.pixelsPerDegree * this.scaleX;

		values = new ArrayList< ArrayList<Double> >();
		this.minValue = new ArrayList<Double>();
		this.maxValue = new ArrayList<Double>();
		this.meanValue = new ArrayList<Double>();
		this.stdevValue = new ArrayList<Double>();
		this.nValues = new ArrayList<Integer>();

		this.centerXs = new ArrayList<Double>();
		this.centerYs = new ArrayList<Double>();
		this.targetDiameter = 0.43;

		// The grid has a centre point, six rings at 1, 2, 3, 4, 5 and 7 degrees with eight points
		// each at 45 degree steps (0.71 of the radius on the diagonals), and one point at 10
		// degrees on the x axis: 50 targets. Each ring starts on the negative x axis and goes on
		// through negative y.
		double[] xDeg = {
			0,
			-1, -0.71, 0, 0.71, 1, 0.71, 0, -0.71,
			-2, -1.41, 0, 1.41, 2, 1.41, 0, -1.41,
			-3, -2.12, 0, 2.12, 3, 2.12, 0, -2.12,
			-4, -2.83, 0, 2.83, 4, 2.83, 0, -2.83,
			-5, -3.54, 0, 3.54, 5, 3.54, 0, -3.54,
			-7, -4.95, 0, 4.95, 7, 4.95, 0, -4.95,
			10
		};

		// Must match xDeg in length and order, since the loop below pairs the two arrays by index.
		double[] yDeg = {
			0,
			0, -0.71, -1, -0.71, 0, .71, 1, .71,
			0, -1.41, -2, -1.41, 0, 1.41, 2, 1.41,
			0, -2.12, -3, -2.12, 0, 2.12, 3, 2.12,
			0, -2.83, -4, -2.83, 0, 2.83, 4, 2.83,
			0, -3.54, -5, -3.54, 0, 3.54, 5, 3.54,
			0, -4.95, -7, -4.95, 0, 4.95, 7, 4.95,
			0
		};

		for (int i=0; i<xDeg.length; i++) {
			centerXs.add(xDeg[i]);
			centerYs.add(yDeg[i]);
		}

		return;
	}

	/**
	 * Each helper returns NaN for an empty list, which is how targets with no pixels show up in
	 * the report.
	 */
	private double computeMin(ArrayList<Double> collection) {
		if (0 == collection.size()) return Double.NaN;
		double minimum = Double.POSITIVE_INFINITY;
		for (double value : collection) {
			if (minimum > value) minimum = value;
		}
		return minimum;
	}
	private double computeMax(ArrayList<Double> collection) {
		if (0 == collection.size()) return Double.NaN;
		double maximum = Double.NEGATIVE_INFINITY;
		for (double value : collection) {
			if (maximum < value) maximum = value;
		}
		return maximum;
	}
	private double computeMean(ArrayList<Double> collection) {
		if (0 == collection.size()) return Double.NaN;
		double sum = 0;
		int n = 0;
		for (double value : collection) {
			n++;
			sum += value;
		}
		if (n<1) return Double.NaN;
		return sum/n;
	}
	/**
	 * Divides by n rather than n-1, so this is the population standard deviation; a single pixel
	 * gives 0.
	 */
	private double computeStdev(ArrayList<Double> collection) {
		if (0 == collection.size()) return Double.NaN;
		double mean = computeMean(collection);
		double sum = 0;
		int n = 0;
		for (double value : collection) {
			double diff = value - mean;
			n++;
			sum += diff*diff;
		}
		if (n<1) return Double.NaN;
		return Math.sqrt(sum/n);
	}

}
