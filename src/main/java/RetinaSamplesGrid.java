/*
 * Builds a fixed polar sampling grid around the fovea once, in initialize(), and maps it onto an
 * image. report() reads a value for each grid point, blanks points under the vessel mask, and
 * writes the points followed by the triangles CC_DelaunayN2 builds over their Cartesian positions.
 * getOverlay() draws the same points, using the same polar-to-Cartesian-to-pixel mapping with y
 * flipped about foveaY.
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
import java.util.ArrayList;
import java.util.Locale;

public class RetinaSamplesGrid {
	private static final double mmPerRetinalDegree = 0.2;
	
	private static final double mmPerVisualDegree = 0.288;
	
	// a square canvas is assumed
	private static final int canvasSize = 1024;
	
	// spiral grid parameters
	private static final double width0 = 240.0;
	private static final double width1 = 2.00;
	private static final double dRho0  = 0.05;
	private static final double maxRho = 120.0;
	private static final double dTheta = 10.0;
	private static final double thetas[] = {
		0.0, 45.0, 90.0, 135.0, 180.0, 225.0, 270.0, 315.0};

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
	
	// derived geometric parameters
	private double pixelsPerVisualDegree;
	private double pixelsPerRetinalDegree;
	
	// filled in initialize()
	ArrayList<CC_Point2D> polarList;
	
	/**
	 * Writes a file named from dir, caseID and modality, without an extension. It holds four fixed
	 * header lines, the sample count, one R line per sample (index, radius, angle, value), then
	 * the triangle count and three sample indices per triangle.
	 */
	public void report(FloatProcessor fp, String dir, String caseID, String modality) {
		String outputFileName = dir + "RetinaSamples1990"
			+ "_" + caseID
			+ "_" + modality;
		PrintStream outputStream = null;
		try {
			outputStream = new PrintStream(outputFileName);
			outputStream.printf("%s\n", "L");
			outputStream.printf(Locale.US, "%6.3f\n", 11.45);
			outputStream.printf(Locale.US, "%15.5f %15.5f\n", 0.0, 0.0);
			outputStream.printf(Locale.US, "%15.5f %15.5f\n", 21.0, 180.0);
		} catch (Exception ex0) {
			new MessageDialog(null, "ERROR", "Could not write "+outputFileName);
			return;
		}
		int n = polarList.size();
		// samples keeps polarList order, so the triangle indices written later match the indices
		// on the R lines.
		CC_Point2D samples[] = new CC_Point2D[n];
		outputStream.printf("%5d\n", n);
		for (int i=0; i<n; i++) {
			CC_Point2D p = polarList.get(i);
			double mmPolar = p.getX();
			// The written angle has rotateBy subtracted; the pixel lookup below uses the angle as
			// generated.
			double degreePolar = p.getY() - rotateBy;
			samples[i] = polar2Cartesian(p);
			// Offsets are truncated toward zero and y is flipped because image rows grow downward;
			// with 23.70 pixels per retinal degree and the fovea at (512, 512), radius 1 at angle
			// 90 reads pixel (512, 489).
			int imageX = foveaX + (int) (pixelsPerRetinalDegree * samples[i].getX());
			int imageY = foveaY - (int) (pixelsPerRetinalDegree * samples[i].getY());
			double lum = fp.getPixelValue(imageX, imageY);
			// mark points in vessel regions
			if (null != vmIP) {
				// A vessel sample keeps its line and index, so the triangles stay aligned; only
				// its value becomes NaN.
				if (128 <= vmIP.getPixelValue(imageX, imageY)) {
					// this sample will be ignored
					lum = Double.NaN;
				}
			}
			outputStream.printf(Locale.US, "%5d R %15.5f %15.5f %15.5f\n",
					i, mmPolar, degreePolar, lum);
		}
		CC_DelaunayN2 delaunay = new CC_DelaunayN2(samples);
		n = delaunay.triangles.size();
		outputStream.printf("%5d\n", n);
		for (int[] triangle : delaunay.triangles) {
			outputStream.printf("%5d %5d %5d\n",
					triangle[0], triangle[1], triangle[2]);
		}
		outputStream.close();
	}

	// one small circle per sample point
	public Overlay getOverlay(Color color) {
		Overlay ret = new Overlay();
		float strokeWidth = 2.0F;
		// Same mapping as report() but without truncation; each circle is 3 pixels wide and
		// centered on its sample.
		for (int i=0; i<polarList.size(); i++) {
			CC_Point2D vf = polar2Cartesian(polarList.get(i));
			double x = foveaX + pixelsPerRetinalDegree * vf.getX();
			double y = foveaY - pixelsPerRetinalDegree * vf.getY();
			double size = 3.0;
			double halfSize = 0.5 * size;
			Roi roi = new OvalRoi(x-halfSize, y-halfSize, size, size);
			roi.setStrokeWidth(strokeWidth);
			roi.setStrokeColor(color);
			ret.add(roi);
		}
		return ret;
	}
	
	public RetinaSamplesGrid(int x, int y,
							 double scaleX, double scaleY,
							 int width, int angle,
							 double FD, double rotateBy,
							 ImageProcessor vmIP) {
		this.foveaX = x;
		this.foveaY = y;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		if (scaleX != scaleY) {
			IJ.log("RetinaSamplesGrid: WARNING x and y scales differ: "
					+ "call key operator!");
		}
		this.width = width;
		this.angle = angle;
		this.FD = FD;
		this.rotateBy = rotateBy;
		this.vmIP = vmIP;
		
		initialize();
	}
	
	private void initialize() {
		// Casting width avoids integer division; e.g. 1024 over 30 gives 34.13 pixels per visual
		// degree, and the 0.2 / 0.288 ratio turns that into 23.70 per retinal degree.
		pixelsPerVisualDegree = ((double) width) / angle;
		pixelsPerRetinalDegree =
				pixelsPerVisualDegree * mmPerRetinalDegree / mmPerVisualDegree;
		polarList = Spirals();
	}
	
	// center point plus spiral arms with geometrically growing radial step;
	// note that a copy of the shared thetas array is advanced as it is used
	private ArrayList<CC_Point2D> Spirals() {
		double thetas[] = RetinaSamplesGrid.thetas.clone();
		ArrayList<CC_Point2D> ret = new ArrayList<CC_Point2D>();
		ret.add(new CC_Point2D(0, 0));
		double rho;
		double deltaRho = dRho0;
		// Rings use radii 0.05, 0.1015, 0.1545, ..., with the step growing 3% per ring; the last
		// radius not above maxRho is about 119.5, giving 145 rings of eight points, 1161 points
		// with the center.
		for (rho = deltaRho; rho <= maxRho; rho += deltaRho) {
			for (int i=0; i<thetas.length; i++) {
				ret.add(new CC_Point2D(rho, thetas[i]));
				// Each arm turns 10 degrees per ring, wrapping at 360, so arm 0 runs 0, 10, 20,
				// ... and returns to 0 after 36 rings.
				thetas[i] = (thetas[i] + dTheta)%360;
			}
			deltaRho = 1.03 * deltaRho;
		}
		return ret;
	}
	
	/**
	 * x holds the radius and y the angle in degrees, counterclockwise from +x; (2, 90) maps to
	 * about (0, 2).
	 */
	public CC_Point2D polar2Cartesian(CC_Point2D polar) {
		double mm = polar.getX();
		double RadianAngle = polar.getY() * Math.PI / 180.0;
		double x, y;
		// RHR
		x =  mm * Math.cos(RadianAngle);
		y =  mm * Math.sin(RadianAngle);
		return new CC_Point2D(x, y);
	}
	/**
	 * atan2 returns angles in (-180, 180], so a grid angle of 270 comes back as -90.
	 */
	public CC_Point2D cartesian2Polar(CC_Point2D pt) {
		double x = pt.getX();
		double y = pt.getY();
		// RHR
		double DegreeAngle = Math.atan2(y, x) * 180.0 / Math.PI;
		double mm = Math.sqrt(x * x + y * y);
		return new CC_Point2D(mm, DegreeAngle);
	}
}
