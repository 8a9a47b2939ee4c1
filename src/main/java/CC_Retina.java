/*
 * Builds a calibrated float image of a retina map and offers ROI sets to draw over it. The image
 * starts as NaN, and each sorted triangle from a RetinaSamples1990 is shaded using the densities
 * at its three corners. The constructor fixes the image size and field of view. initialize then
 * creates the image, the Calibration and the graphics helper in that order, because the helper is
 * given both. The three roi methods rely on that helper's pixX, pixY and polar2Cartesian, so they
 * work only after construction and share the shaded image's coordinate frame.
 */
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class CC_Retina
{
	private String message;
	
	private static final double mmPerRetinalDegree = 0.200;
	private static final double mmPerVisualDegree = 0.288;
	/**
	 * Disc size converted from millimetres to retinal degrees: 1.76/0.200 = 8.8 wide and
	 * 1.82/0.200 = 9.1 high.
	 */
	private static final double discWidth = 1.76/mmPerRetinalDegree;
	private static final double discHeight = 1.82/mmPerRetinalDegree;
	private static final double minValue = 0.0;
	private static final double maxValue = 200000.0;

	private FloatProcessor fp;
	private Calibration calibration = null;
	private static final String unit = "degree";
	private static final String valueUnit = "n/mm^2";
	private RetinaSamples1990 rs;
	private int fpWidth, fpHeight;
	private double fieldOfView;
	private CC_Graphics_IJ g;
	
	public FloatProcessor getFloatProcessor() { return fp; }
	public Calibration getCalibration() { return calibration; }
	public CC_Graphics_IJ getGraphics() { return g; }
	
	public ArrayList<Roi> roisDisc()
	{
		ArrayList<Roi> roisDisc = new ArrayList<Roi>();
		
		CC_Point2D disc = rs.getDisc();
		CC_Point2D discXY = g.polar2Cartesian(disc);
		double discXpix = g.pixX(discXY.getX());
		double discYpix = g.pixY(discXY.getY());
		// Sizes become pixel spans by taking the difference of two converted positions; the y span
		// takes pixY(0) minus pixY(height), the reverse order of x, matching the inverted y axis
		// set in initialize.
		double discWidthPix = g.pixX(discWidth) - g.pixX(0.0);
		double discHeightPix = g.pixY(0.0) - g.pixY(discHeight);
		Roi roi = new OvalRoi(discXpix - discWidthPix/2.0, discYpix - discHeightPix/2.0, discWidthPix, discHeightPix);
		// Roi.setColor is a static ImageJ setting that changes the default colour of every ROI,
		// while setFillColor makes this oval a filled black disc.
		Roi.setColor(Color.BLACK);
		roi.setFillColor(Color.BLACK);
		roisDisc.add(roi);
		
		return roisDisc;
	}
	
	public ArrayList<Roi> roisLatLong()
	{
		ArrayList<Roi> roisLatLong = new ArrayList<Roi>();
		
		// circles
		for (int latDegrees = 30; latDegrees <= 90; latDegrees += 30)
		{
			// Three rings at 30, 60 and 90 degrees around the calibrated origin; only the x scale
			// gives the radius, so each is a circle with equal pixel width and height.
			double xPixCenter = g.pixX(0.0);
			double yPixCenter = g.pixY(0.0);
			double xPixRadius = g.pixX(latDegrees)-xPixCenter;
			Roi roi = new OvalRoi(xPixCenter-xPixRadius, yPixCenter-xPixRadius, 2.0*xPixRadius, 2.0*xPixRadius);
			Roi.setColor(Color.BLACK);
			roisLatLong.add(roi);
		}

		// radial lines
		for (int lonDegrees=0; lonDegrees < 360; lonDegrees += 45)
		{
			// Eight spokes, one every 45 degrees, each running from the 30 degree ring out to the
			// 90 degree ring.
			CC_Point2D p1 = g.polar2Cartesian(new CC_Point2D(30.0, lonDegrees));
			CC_Point2D p2 = g.polar2Cartesian(new CC_Point2D(90.0, lonDegrees));
			Roi roi = new Line(g.pixX(p1.getX()), g.pixY(p1.getY()), g.pixX(p2.getX()), g.pixY(p2.getY()));
			Roi.setColor(Color.BLACK);
			roisLatLong.add(roi);
		}
		
		return roisLatLong;
	}
	
	public ArrayList<Roi> roisETDRS()
	{
		ArrayList<Roi> roisETDRS = new ArrayList<Roi>();
		
		double xPixCenter = g.pixX(0.0);
		double yPixCenter = g.pixY(0.0);
		
		// Ring radii in degrees, innermost first; the spokes below run from ring 0 to ring 2.
		double[] latDegrees = {2.5, 7.5, 15.0};
		
		double xPixRadius0 = g.pixX(latDegrees[0])-xPixCenter;
		double xPixRadius1 = g.pixX(latDegrees[1])-xPixCenter;
		double xPixRadius2 = g.pixX(latDegrees[2])-xPixCenter;
		
		Roi roi0 = new OvalRoi(xPixCenter-xPixRadius0, yPixCenter-xPixRadius0, 2.0*xPixRadius0, 2.0*xPixRadius0);
		Roi.setColor(Color.BLACK);
		roisETDRS.add(roi0);
		
		Roi roi1 = new OvalRoi(xPixCenter-xPixRadius1, yPixCenter-xPixRadius1, 2.0*xPixRadius1, 2.0*xPixRadius1);
		Roi.setColor(Color.BLACK);
		roisETDRS.add(roi1);
		
		Roi roi2 = new OvalRoi(xPixCenter-xPixRadius2, yPixCenter-xPixRadius2, 2.0*xPixRadius2, 2.0*xPixRadius2);
		Roi.setColor(Color.BLACK);
		roisETDRS.add(roi2);
		
		// c = √2/2 ≈ 0.7071 is cos 45°, so each diagonal spoke starts on the inner ring and ends
		// on the outer ring, crossing the middle one; pixel y grows downward, so adding to y gives
		// the lower half.
		double c = 0.5*Math.sqrt(2.0);
		Roi roic0 = new Line(xPixCenter+c*xPixRadius0, yPixCenter+c*xPixRadius0, xPixCenter+c*xPixRadius2, yPixCenter+c*xPixRadius2); // lower right
		Line.setColor(Color.BLACK);
		roisETDRS.add(roic0);
		
		Roi roic1 = new Line(xPixCenter-c*xPixRadius0, yPixCenter+c*xPixRadius0, xPixCenter-c*xPixRadius2, yPixCenter+c*xPixRadius2); // lower left
		Line.setColor(Color.BLACK);
		roisETDRS.add(roic1);
		
		Roi roic2 = new Line(xPixCenter-c*xPixRadius0, yPixCenter-c*xPixRadius0, xPixCenter-c*xPixRadius2, yPixCenter-c*xPixRadius2); // upper left
		Line.setColor(Color.BLACK);
		roisETDRS.add(roic2);
		
		Roi roic3 = new Line(xPixCenter+c*xPixRadius0, yPixCenter-c*xPixRadius0, xPixCenter+c*xPixRadius2, yPixCenter-c*xPixRadius2); // upper right
		Line.setColor(Color.BLACK);
		roisETDRS.add(roic3);
		
		return roisETDRS;
	}
	
	/**
	 * Default map of 1024 x 1024 pixels covering 240 degrees, so each pixel spans 240/1024 =
	 * 0.234375 degrees.
	 */
	public CC_Retina(RetinaSamples1990 rs)
	{
		this.rs = rs;
		fpWidth = 1024;
		fpHeight = 1024;
		fieldOfView = 240.0;
		initialize();
	}

	public CC_Retina(RetinaSamples1990 rs, int fpWidth, int fpHeight, double fieldOfView)
	{
		this.rs = rs;
		this.fpWidth = fpWidth;
		this.fpHeight = fpHeight;
		this.fieldOfView = fieldOfView;
		initialize();
	}
	
	private void initialize()
	{
		// Filling with NaN leaves every pixel outside the drawn triangles as NaN, which code that
		// skips NaN values, such as CirrusRetina.report, ignores.
		this.fp = new FloatProcessor(fpWidth, fpHeight);
		fp.setValue(Double.NaN);
		fp.fill();
		
		calibration = new Calibration();
		// Origin at the image centre, square pixels of fieldOfView/fpWidth degrees, and inverted Y
		// so calibrated y grows upward; the unit string "degree" is one that CirrusRetina accepts.
		calibration.xOrigin = fpWidth/2.0; // pixels
		calibration.yOrigin = fpHeight/2.0; // pixels
		calibration.pixelWidth = fieldOfView/fpWidth;
		calibration.pixelHeight = calibration.pixelWidth;
		calibration.pixelDepth = 0.0;
		calibration.setValueUnit(valueUnit);
		calibration.setUnit(unit);
		calibration.setInvertY(true);
				
		// The helper takes both image and calibration, so it must be built after them and before
		// any triangle or ROI is drawn.
		g = new CC_Graphics_IJ(fp, calibration);

		// Each sorted triangle holds three point indices, whose positions and densities are looked
		// up and shaded into fp.
		int nSortedTriangles = rs.getNSortedTriangles();

    	for (int i = 0; i < nSortedTriangles; i++)
    	{
    		int[] sortedTriangle = rs.getSortedTriangle(i);
    		
    		CC_Point2D[] pXY = new CC_Point2D[3];
    		double[] density = new double[3];
    		
    		for (int j=0; j < 3; j++)
    		{
    			pXY[j] = rs.getPointXY(sortedTriangle[j]);
    			density[j] = rs.getDensity(sortedTriangle[j]);
    		}
    		
			g.drawShadedTriangle(pXY[0], pXY[1], pXY[2], density[0], density[1], density[2]);
    	}
	}
	
}
