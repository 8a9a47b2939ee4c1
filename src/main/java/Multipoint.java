/*
 * Measures user-defined discs on a float image, with centres and radii given in millimetres
 * relative to the fovea. The constructor copies the centre and radius lists into parallel arrays.
 * report scans every image pixel once and adds each usable, clamped value to every disc that
 * contains it. It then writes min, median, max, mean, standard deviation, pixel count and area per
 * disc to a tab-separated file and the ImageJ log. getOverlay converts the same discs back to
 * pixels for display.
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

public class Multipoint {

	private Locale ourLocale = Locale.GERMAN;
	private char csvSep = ';';
 	private String message;
	private int foveaX;
	private int foveaY;
	private double scaleX;
	private double scaleY;
	private int width;
	private int angle;
	private double degreesPerPixel;
	private double rotateBy;
	private ImageProcessor vmIP;
	private double low;
	private double high;

	/**
	 * Number of discs, taken from the size of the X list; the three arrays below are indexed by
	 * disc.
	 */
	private int nDiscs;
	private double[] xCenter;
	private double[] yCenter;
	private double[] radius;

	private static final double rhoPrecision = 0.01;

	/**
	 * A pixel inside overlapping discs is added to each of them, so the pixel counts can add up to
	 * more than the image holds. The scan costs width times height times nDiscs distance tests.
	 */
	public void report(FloatProcessor fp, String prefix, String CaseID, String Eye) {
		ArrayList<ArrayList<Double>> z = new ArrayList<ArrayList<Double>>();
		for (int i=0; i<nDiscs; i++) {
			ArrayList<Double> w = new ArrayList<Double>();
			z.add(w);
		}

		for (int y=0; y<fp.getHeight(); y++) {
			double r = 0;
			// Pixel offsets are scaled to millimetres with y growing downward, the same frame
			// getOverlay uses to place the discs.
			double dy = (y-foveaY)*scaleY;
			for (int x=0; x<fp.getWidth(); x++) {
				// Masked pixels (mask value 128 or more) and non-finite values are skipped before
				// any disc test.
				if ((null != vmIP) && (vmIP.getPixelValue(x, y) >= 128.0)) continue;
				double v = fp.getPixelValue(x,y);
				if (Double.isNaN(v) || Double.isInfinite(v)) continue;
				if (v < low) v = low;
				if (v > high) v = high;
				double dx = (x-foveaX)*scaleX;
				for (int d=0; d<nDiscs; d++) {
					// offset of this pixel from the center of disc d, in mm
					double ddx = dx - xCenter[d];
					double ddy = dy - yCenter[d];
					r = Math.sqrt(ddx*ddx+ddy*ddy);
					// Only points strictly closer than the radius count.
					if (r >= radius[d]) continue;
					ArrayList<Double> w = z.get(d);
					w.add(v);
				}
			}
		}

		String fName = "";
		PrintStream tablefile;
		String s;
		try {
			fName = prefix + "Multipoint_"+CaseID+"_"+Eye+".tsv";
			tablefile = new PrintStream(fName);

			s = String.format(ourLocale, "caseID\tmodality\tgrid\tdisc\tx(mm)\ty(mm)\tmin\tmedian\tmax\tmean\tstdev\tn(pixels)\tarea(mm^2)");
			tablefile.printf("%s\n", s);
			IJ.log(s);
		} catch(Exception e) {
			new MessageDialog(null, "ERROR", "Could not write "+fName);
			return;
		}

		for (int d=0; d<nDiscs; d++) {
			CC_Statistics stats = new CC_Statistics(z.get(d));
				double x = xCenter[d];
				double y = yCenter[d];
				double min = stats.min();
				double median = stats.median();
				double max = stats.max();
				double mean = stats.mean();
				// The variance from CC_Statistics is multiplied by its toSampleStatistic factor
				// before taking the square root.
				double stdev = Math.sqrt(stats.variance() * stats.toSampleStatistic());

				int n = z.get(d).size();
				// Area is pixel count times pixel area; for example 1000 pixels at 0.01 by 0.01 mm
				// give 0.1 mm^2.
				double area = n * (scaleX * scaleY);		// area in mm^2
					
			// Discs are numbered from 0 in the output, in the order of the constructor lists.
			s = String.format(ourLocale, "%s\t%s\t%s\t%d\t%f\t%f\t%f\t%f\t%f\t%f\t%f\t%d\t%f",
				CaseID,
				Eye,
				"Multipoint",
				d,
				x,
				y,
				min,
				median,
				max,
				mean,
				stdev,
				n,
				area
			);
			tablefile.printf("%s\n", s);
			IJ.log(s);
		}

		tablefile.close();
		message = String.format(ourLocale, "wrote \"%s\"", fName);
		IJ.log(message);
}

	public Overlay getOverlay(Color color) {

		float strokeWidth = 2.0f;

		IJ.log("Multipoint/getOverlay called");

		Overlay overlay = new Overlay();

		for (int i=0; i<nDiscs; i++) {

			// Millimetres become pixels by dividing by the scale: a disc at x 0.5 mm with scaleX
			// 0.01 is drawn 50 px right of the fovea, and its radius is converted with scaleX
			// alone.
			double x_px = foveaX+xCenter[i]/scaleX;
			double y_px = foveaY+yCenter[i]/scaleY;
			double radius_px = radius[i]/scaleX;
			double diameter_px = 2.0*radius_px;

			OvalRoi roi = new OvalRoi(x_px-radius_px, y_px-radius_px, diameter_px, diameter_px);
			roi.setStrokeWidth(strokeWidth);
			roi.setStrokeColor(color);
    		    	overlay.add(roi);

			IJ.log("Multipoint/getOverlay: adding oval at "+x_px+","+y_px+" with radius "+radius_px);
		}

		return overlay;
	}

	/**
	 * Ys and Rs need at least as many entries as Xs, which sets the disc count; the values are
	 * copied into arrays, so later changes to the lists do not affect this object.
	 */
	public Multipoint(int foveaX, int foveaY, double scaleX, double scaleY,
			int width, int angle, double FD, double foveaHeight,
			ImageProcessor vmIP, double low, double high,
			ArrayList<Double> Xs, ArrayList<Double> Ys, ArrayList<Double> Rs
		) {
		this.ourLocale = Locale.getDefault();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(this.ourLocale);
		char decSep = dfs.getDecimalSeparator();
		if (',' == decSep)
			this.csvSep = ';';
		else
			this.csvSep = ',';

		this.foveaX = foveaX;
		this.foveaY = foveaY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.width = width;
		this.angle = angle;
		this.degreesPerPixel = (double)angle/width;
		this.vmIP = vmIP;
		this.low = low;
		this.high = high;
	
		nDiscs = Xs.size();
		xCenter = new double[nDiscs];
		yCenter = new double[nDiscs];
		radius = new double[nDiscs];

		for (int i=0; i<nDiscs; i++) {
			xCenter[i] = Xs.get(i);
			yCenter[i] = Ys.get(i);
			radius[i] = Rs.get(i);
		}

		return;
	}

}
