/*
 * Measures image values inside 56 circular apertures at fixed visual-field positions given in
 * degrees, and writes statistics for each aperture to a CSV file. A constructor stores the
 * fixation point in pixels, the image width and the angle it spans, and initialize derives the
 * pixels-per-degree scale and fills the center tables. getOverlay draws the apertures. report
 * samples a FloatProcessor at the same pixel positions, optionally limited by a mask and clamped
 * to [low, high], then logs and saves the mean, stdev, min, max and count for each aperture.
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

public class BeaconMesopic {

	private Locale ourLocale = Locale.GERMAN;
	private char csvSep = ';';

	private String message;
	private int fx, fy;
	private double xmmPpx, ymmPpx;
	private int width;
	private int angle;
	private double FD;
	private double rotateBy;
	private ImageProcessor vmIP;
	/**
	 * Derived in initialize as width/angle; a 1000-pixel image spanning 50 degrees gives 20, and
	 * this one scale is used for both the x and y axes.
	 */
	private double xPpd;			// X pixels per degree
	private double xMpd;			// X mm per degree
	
	ArrayList <Double> centerXs;		// X deg of centers 
	ArrayList <Double> centerYs;		// Y deg of centers 
	double targetDiameter;          // in degrees
	
	ArrayList <ArrayList<Double>> values = new ArrayList<ArrayList<Double>>();
	private ArrayList <Double> minValue;
	private ArrayList <Double> maxValue;
	private ArrayList <Double> meanValue;
	private ArrayList <Double> stdevValue;
	private ArrayList <Integer> nValues;

	private double low;
	private double high;

	// constructor
	
	public BeaconMesopic(int fx, int fy, double xmmPpx, double ymmPpx, int width, int angle, double FD, double rotateBy, ImageProcessor vmIP, double low, double high) {
		this.fx = fx;
		this.fy = fy;
		this.xmmPpx = xmmPpx;
		this.ymmPpx = ymmPpx;
		this.width = width;
		this.angle = angle;
		this.FD = FD;
		this.rotateBy = 0.0;
		this.vmIP = vmIP;

		this.low = low;
		this.high = high;
		
		initialize();
	}
	
	public BeaconMesopic(int fx, int fy, double xmmPpx, double ymmPpx, int width, int angle, double FD, double rotateBy, ImageProcessor vmIP) {
		this.fx = fx;
		this.fy = fy;
		this.xmmPpx = xmmPpx;
		this.ymmPpx = ymmPpx;
		this.width = width;
		this.angle = angle;
		this.FD = FD;
		this.rotateBy = 0.0;
		this.vmIP = vmIP;

		// Infinite bounds mean the clamping in report leaves every finite value unchanged.
		low  = Double.NEGATIVE_INFINITY;
		high = Double.POSITIVE_INFINITY;
		
		initialize();
	}
	
	private void initialize() {
		this.ourLocale = Locale.getDefault();
		
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(this.ourLocale);
		char dcs = dfs.getDecimalSeparator();
		// A comma decimal separator would clash with comma-separated fields, so a semicolon is
		// used then; Locale.GERMAN writes 1.5 as 1,5 and gets ';'.
		if (',' == dcs) {
			this.csvSep = ';';
		} else {
			this.csvSep = ',';
		}
		
		// pixels and mm per deg
		this.xPpd = (double)this.width/this.angle;
		this.xMpd = this.xPpd*this.xmmPpx;
		
		values      = new ArrayList <ArrayList<Double>>();
		minValue    = new ArrayList <Double>();
		maxValue    = new ArrayList <Double>();
		meanValue   = new ArrayList <Double>();
		stdevValue  = new ArrayList <Double>();
		nValues     = new ArrayList <Integer>();
		
		centerXs = new ArrayList <Double>();
		centerYs = new ArrayList <Double>();
		
		// At 20 pixels per degree this diameter is 8.6 pixels, a radius of 4.3.
		targetDiameter = 0.43; // degrees
		
		// target centers in degrees (x to the right, y upwards)
		double centerXsDeg[] = new double[] {
				-8.0, -6.0, +6.0, +8.0,
				+8.0, +6.0, +4.0, -4.0, -6.0,
				-8.0, -6.0, -4.0, +4.0, +6.0, +8.0,
				+6.0, +4.0,  0.0, -4.0, -6.0,
				+6.0, +4.0,  0.0, -4.0, -6.0,
				 0.0,  0.0, -4.0, +4.0, +4.0, -4.0, -6.0, +6.0, -6.0, +6.0,
				-8.0, +8.0, +8.0, -8.0,
				 0.0, -10.0, 0.0, +10.0,
				 0.0, -4.0,  0.0, +4.0,
				-8.0, -6.0, -6.0, -2.0, +2.0, +2.0, +6.0, +6.0, -2.0};
		
		// Each Y entry pairs with the X entry at the same index, and the copy loop reads both
		// tables with centerXsDeg's length, so they must stay the same length.
		double centerYsDeg[] = new double[] {
				 0.0,  0.0,  0.0,  0.0,
				-4.0, -4.0, -4.0, -4.0, -4.0,
				+4.0, +4.0, +4.0, +4.0, +4.0, +4.0,
				-6.0, -6.0, +6.0, -6.0, -6.0,
				+6.0, +6.0, -6.0, +6.0, +6.0,
				+8.0, -8.0, -8.0, -8.0, +8.0, +8.0, +8.0, +8.0, -8.0, -8.0,
				-6.0, -6.0, +6.0, +6.0,
				-10.0, 0.0, +10.0, 0.0,
				+4.0,  0.0, -4.0,  0.0,
				-4.0, -2.0, +2.0, -6.0, -6.0, +6.0, +2.0, -2.0, +6.0};

		for (int i = 0; i < centerXsDeg.length; i++) {
			centerXs.add(centerXsDeg[i]);
			centerYs.add(centerYsDeg[i]);
		}
		
	}

	public Overlay getOverlay(Color c) {
		double color_thickness = 2;
		
		Overlay o = new Overlay();
		
		for (int i = 0; i < centerXs.size(); i++) {
			// Truncated to whole pixels the same way as in report, so the outline covers the
			// sampled area; y is subtracted because degrees grow upward while image rows grow
			// downward.
			int x = (int)(fx +centerXs.get(i)*xPpd);
			int y = (int)(fy -centerYs.get(i)*xPpd);
			
			double h = targetDiameter*xPpd;
			double w = h;
			
			Roi roi = new OvalRoi(x-w/2, y-h/2, w, h);
			roi.setStrokeWidth((float)color_thickness);
			roi.setStrokeColor(c);

			o.add(roi);
		}	
		return o;
	}

	
	private double min(ArrayList<Double> v) {
		double val;
		double min;
		if (0 == v.size()) {
			return Double.NaN;
		}
		min =  Double.POSITIVE_INFINITY;
		for (Double value : v) {
			val = value;
			if (min > val) {min = val;}
		}
		return min;
	}
	
	private double max(ArrayList<Double> v) {
		double val;
		double max;
		if (0 == v.size()) {
			return Double.NaN;
		}
		max = Double.NEGATIVE_INFINITY;
		for (Double value : v) {
			val = value;
			if (max < val) {max = val;}
		}
		return max;
	}
	
	private double mean(ArrayList<Double> v) {
		double sum;
		double val;
		int    n;
		if (0 == v.size()) {
			return Double.NaN;
		}
		sum = 0.0;
		n = 0;
		for (Double value : v) {
			val = value;
			n += 1;
			sum += val;
		}

		if (n < 1) {
			return Double.NaN;
		}
		return sum/n;
	}
	
	/**
	 * Population standard deviation, dividing by n rather than n-1; for the values 1 and 3 the
	 * mean is 2 and the result is 1.
	 */
	private double stdev(ArrayList<Double> v) {
		double sum;
		double val;
		int    n;
		if (0 == v.size()) {
			return Double.NaN;
		}
		n = 0;
		double avg = mean(v);
		sum = 0.0;
		for (Double value : v) {
			val = value;
			n += 1;
			sum += (val - avg)*(val-avg);
		}
		if (n < 1) {
			return Double.NaN;
		}
		return  Math.sqrt(sum/n);
	}
	
	/**
	 * Recomputes all statistics for fp and writes them, so fx, fy and the scale must match fp's
	 * pixel grid; where is prepended unchanged, so a directory needs its trailing separator.
	 */
	public void report(FloatProcessor fp, String where, String id, String part) {
		int aw = fp.getWidth(); 
		int ah = fp.getHeight();
		
		// center in pixels
		int cx, cy;
		values = new ArrayList <ArrayList<Double>>();
		minValue    = new ArrayList <Double>();
		maxValue    = new ArrayList <Double>();
		meanValue   = new ArrayList <Double>();
		stdevValue  = new ArrayList <Double>();
		nValues     = new ArrayList <Integer>();

		for (int j = 0; j < centerXs.size(); j++) {
			// Center in degrees
			double x = centerXs.get(j);
			double y = centerYs.get(j);
			
			// Fixation (500,400), 20 pixels per degree and center (-8,0) give the pixel center
			// (340,400).
			cx = (int)(fx + x*xPpd);
			cy = (int)(fy - y*xPpd);

			// aperture radius
			double dA = targetDiameter*xPpd/2.0;
			double dA2 = dA*dA;
			
			
			// compute data within aperture
			
			ArrayList <Double> v = new ArrayList <Double>();
			double vpx;
			double dx, dy;
			double r2;

			// offsets
			int xMin = (int) (cx - dA);
			// Square search box around the center, one pixel wider on the high side to cover
			// truncation; with radius 4.3 in the example, x runs from 335 to 345.
			int xMax = (int) (cx + dA + 1.0);
			int yMin = (int) (cy - dA);
			int yMax = (int) (cy + dA + 1.0);

			for (int py = yMin; py <= yMax; py++) {
				// Rows and columns outside the image are skipped, so an aperture at the border
				// averages only its visible part, and one fully off-image gets NaN statistics with
				// N 0.
				if ((py < 0) || (py >= ah)) {
					continue;
				}

				dy = py - cy;
				dy *= dy;
				
				for (int px = xMin; px <= xMax; px++) {
					if ((px < 0) || (px >= aw)) {
						continue;
					}
					
					dx = px - cx;
					dx *= dx;
					
					// only if in aperture
					r2 = dx + dy;
					// A pixel counts if it lies within the radius and, when a mask is given, its
					// mask value is below 128.
					if (r2 <= dA2 && (null == vmIP || vmIP.getPixelValue(px, py) < 128)) {
						vpx = fp.getPixelValue(px, py);
						
						// NaN and infinite pixels are dropped before clamping, so they add nothing
						// to N or to the statistics.
						if (Double.isNaN(vpx)) {
							continue;
						}
						if (Double.isInfinite(vpx)) {
							continue;
						}
						
						if (vpx < low) {
							vpx = low;
						}
						
						if (vpx > high) {
							vpx = high;
						}
						
						v.add(vpx);
					}
				}
			}
			
			minValue.add(min (v));
			maxValue.add(max (v));
			meanValue.add(mean(v));
			stdevValue.add(stdev (v));
			nValues.add(v.size());
		}
		
		String printString = null;

		String fileName = where + "Beacon(Mesopic)" + "_" + id + "_" + part + ".csv";

		PrintStream ps = null;
		try {
			
			ps = new PrintStream(fileName);
			
			// The leading SEP= line names the field separator for spreadsheet programs that read
			// it.
			printString = String.format(this.ourLocale, "SEP=%c", this.csvSep);
			IJ.log(printString);
			ps.printf("%s\n", printString);

			// Lines are built with '@' placeholders that are then replaced by the chosen
			// separator, so one format string serves both separators.
			printString = String.format(this.ourLocale, "caseID@modality@grid@seq@X(deg)@Y(deg)@Mean@Stdev@Min@Max@N");
			printString = printString.replace('@', this.csvSep);
			IJ.log(printString);
			ps.printf("%s\n", printString);

			
			for (int i = 0; i < centerXs.size(); i++) {
				printString = String.format(this.ourLocale, 
						"%s@%s@%s@%d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d", 
						id, 
						part, 
						"Beacon(Mesopic)", 
						(i+1),
						centerXs.get(i),
						centerYs.get(i),
						meanValue.get(i),
						stdevValue.get(i),
						minValue.get(i),
						maxValue.get(i),
						nValues.get(i));
				printString = printString.replace('@', this.csvSep);
				IJ.log(printString);
				ps.printf("%s\n", printString);
			}
			
			ps.close();
			
		}catch(Exception e){
			// If opening or writing the file throws, a dialog reports it and the method returns
			// without logging the success message.
			new MessageDialog(null, "ERROR", "Could not write " + fileName);
			return;
		}
		
		message = String.format(this.ourLocale, "wrote \"%s\"", fileName);
		IJ.log(message);
		
	}
	
}
