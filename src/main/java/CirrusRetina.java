/*
 * Measures a calibrated float image within two concentric zones around the calibrated origin, 0 to
 * 1.5 mm and 1.5 to 2.5 mm, and writes per-zone statistics to a CSV file. The constructor stores
 * the image and Calibration, and initialize then sets everything else. It picks a CSV separator
 * from the default locale, sets the zone bounds and converts the calibration unit to millimetres,
 * throwing for an unknown unit. report maps every pixel to a radius in millimetres, assigns it to
 * a zone, collects non-NaN values and summarizes each zone with CC_Statistics. getOverlay draws
 * circles at the same two radii so the measured zones can be shown on the image.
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

public class CirrusRetina
{
	private FloatProcessor fp;
	private Calibration calibration;
	private double mmPerPixel;
	private double mmPerUnit;
	
	private int nZones;
	private double[] sumZone;
	private double[] sum2Zone;
	private int[] nZone;
	private double[] midLineAngle;
	private double[] angularHalfWidth;
	private double[] minRho;
	private double[] maxRho;
	
	private Locale ourLocale = Locale.GERMAN;
	private char csvSep = ';';

	private String message;
	

	public void report(FloatProcessor fp, String outputFolderName, String caseID, String modality)
	{
		ArrayList<ArrayList<Double>> alFz = new ArrayList<ArrayList<Double>>();
		for (int k = 0; k < nZones; k++)
		{
			ArrayList<Double> alF = new ArrayList<Double>();
			alFz.add(alF);
		}
		
		// iterate over image
		for (int v = 0; v < fp.getHeight(); v++) // height direction
		{
			// getY with the image height follows the calibration's inverted-Y setting; only the
			// radius of (x, y) is used below, so both zones are full circles.
			double yXY = calibration.getY(v, fp.getHeight());
			for (int u = 0; u < fp.getWidth(); u++) // width direction
			{
				double xXY = calibration.getX(u);
				// convert to polar coordinates
				CC_Point2D pXY = new CC_Point2D(xXY, yXY);
				CC_Point2D pRaTh = cartesian2Polar(pXY);
				// Radius in calibration units times mmPerUnit; e.g. with 0.234375 degrees per
				// pixel and unit "degree", a pixel 32 pixels from the origin has rho =
				// 32*0.234375*0.2 = 1.5 mm and falls in zone 1, not zone 0.
				double rho = pRaTh.getX() * mmPerUnit;  // x component .. axial eccentricity (millimeters)
				// find matching zone
				// zones are prioritized: earlier zones take priority over later zones
				int k = -1;
				for (int z = 0; z < nZones; z++)
				{
					// zones are half-open in rho: [minRho, maxRho)
					if ((rho < minRho[z]) || (rho >= maxRho[z]))
					{
						continue;
					}
					else
					{
						k = z;
						break;
					}
				}
				// Pixels at 2.5 mm or beyond match no zone and keep k = -1; they are skipped, as
				// are NaN pixels such as unfilled background.
				if (k >= 0)
				{
					// Values come from the fp argument while coordinates come from the stored
					// calibration, so the argument must share that calibration's size and
					// geometry.
					double y = fp.getPixelValue(u,v);
					if (!Double.isNaN(y))
					{
						alFz.get(k).add(y);
					}
				}
			} // u
		} // v
		
		double minF[] = new double[nZones];
		double maxF[] = new double[nZones];
		double meanF[] = new double[nZones];
		double medianF[] = new double[nZones];
		double stdevF[] = new double[nZones];
		int nF[] = new int[nZones];
		
		for (int k = 0; k < nZones; k++)
		{
			ArrayList<Double> alF = alFz.get(k);
			CC_Statistics stats = new CC_Statistics(alF);
			
			double min = stats.min();  // stats.min() returns Double.NaN if stats.size() < 1
			minF[k] = min;
			
			double max = stats.max();  // stats.max() returns Double.NaN if stats.size() < 1
			maxF[k] = max;

			double median = stats.percentile(0.5);  // stats.percentile() returns Double.NaN if stats.size() < 1
			medianF[k] = median;
			
			double mean = stats.mean(); // stats.mean() returns Double.NaN if stats.size() < 1
			meanF[k] = mean;
			
			double variance = stats.variance(); // stats.variance() returns Double.NaN if stats.size() < 2
			double sampleStatistic = stats.toSampleStatistic(); // returns Double.NaN if stats.size() < 2
			double stdev = Math.sqrt(variance*sampleStatistic); // Math.sqrt() returns Double.NaN if arg < 0.0
			stdevF[k] = stdev;
			
			// nF counts only non-NaN pixels, so the area reported below is the measured area, not
			// the full zone area.
			nF[k] = alF.size();
		}
		
		
		PrintStream ps = null;
		// outputFolderName is joined without a separator, so it must already end with one.
		String fileName = outputFolderName + "CirrusRetina_" + caseID + "_" + modality + ".csv";
		try
		{
			ps = new PrintStream(fileName);
			// The first line declares the separator; csvSep is ';' when the locale uses a decimal
			// comma, so numbers like 1,500 do not split columns.
			String csvLine = String.format(ourLocale, "SEP=%c", csvSep);
			IJ.log(csvLine);
			ps.printf("%s\n", csvLine);
			
			// Fields are written with '@' placeholders and then swapped for csvSep, keeping the
			// format strings independent of the locale's separator.
			csvLine = String.format(ourLocale, "caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral").replace('@',csvSep);
			IJ.log(csvLine);
			ps.printf("%s\n", csvLine);
			
			for (int z = 0; z < nZones; z++)
			{
				// Both zones span the full circle (midline 0, half width π), so minTheta and
				// maxTheta are written as -180 and 180 degrees.
				double minTheta = midLineAngle[z] - angularHalfWidth[z];
				double maxTheta = midLineAngle[z] + angularHalfWidth[z];
				// Area is pixel count times pixel area; with mmPerPixel 0.046875 each pixel adds
				// about 0.0022 mm², and the integral is that area times the mean value.
				double area = nF[z]*mmPerPixel*mmPerPixel;
				double integral = area*meanF[z];

				csvLine = String.format(ourLocale, "%s@%s@CirrusRetina@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f", caseID, modality, z, minRho[z], maxRho[z], minTheta*180.0/Math.PI, maxTheta*180.0/Math.PI, meanF[z], stdevF[z], minF[z], maxF[z], medianF[z], nF[z],area,integral).replace('@',csvSep);
				IJ.log(csvLine);
				ps.printf("%s\n", csvLine);
			}
			
			ps.close();
		}
		catch (Exception e)
		{
			// On any write failure a dialog is shown and the method returns before logging the
			// success message.
			new MessageDialog(null, "ERROR", "Could not write " + fileName);
			return;
		}
		
		message = String.format(ourLocale, "wrote \"%s\"", fileName);
		IJ.log(message);
	}
	
	public Overlay getOverlay(Color color)
	{
		// get coordinates of zero (where the cross-hair belongs)
		double xPix0=calibration.getRawX(0.0);
		// getRawX and getRawY turn the calibrated origin back into pixel coordinates, using the
		// stored image height for the inverted y.
		double yPix0=calibration.getRawY(0.0, fp.getHeight());
		
		// centered at zero, draw a circle of radius 1.5 mm
		float strokeWidth = 2.0f;
		// rPix1 = 1.5/mmPerPixel, e.g. 1.5/0.046875 = 32 pixels; these radii mirror maxRho of the
		// two zones, so changing one requires changing the other.
		double rPix1 = 1.5/mmPerPixel; // pixels
		Roi roi1 = new OvalRoi(xPix0-rPix1, yPix0-rPix1, 2.0*rPix1, 2.0*rPix1);
		roi1.setStrokeWidth(strokeWidth);
		roi1.setStrokeColor(color);
		
		// centered at zero, draw a circle of radius 2.5 mm
		double rPix2 = 2.5/mmPerPixel; // pixels
		Roi roi2 = new OvalRoi(xPix0-rPix2, yPix0-rPix2, 2.0*rPix2, 2.0*rPix2);
		roi2.setStrokeWidth(strokeWidth);
		roi2.setStrokeColor(color);
		
		// show the two circles
		Overlay overlay = new Overlay();
		overlay.add(roi1);
		overlay.add(roi2);

		return overlay;
	}
	
	public CirrusRetina(FloatProcessor fp, Calibration calibration)
	{
		this.fp = fp;
		this.calibration = calibration;
		
		initialize();
	}
	
	private void initialize()
	{
		ourLocale = Locale.getDefault();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(ourLocale);
		char decimalSeparator = dfs.getDecimalSeparator();
		if (',' == decimalSeparator)
		{
			csvSep = ';';
		}
		else
		{
			csvSep = ',';
		}
		
		// Zone bounds in millimetres: zone 0 is the inner disc up to 1.5 mm, and zone 1 is the
		// ring from 1.5 to 2.5 mm.
		nZones = 2;
		nZone = new int[nZones];
		midLineAngle = new double[nZones];
		angularHalfWidth = new double[nZones];
		minRho = new double[nZones];
		maxRho = new double[nZones];
		for (int k = 0; k < nZones; k++)
		{
			nZone[k] = 0;
			midLineAngle[k] = 0.0;
			angularHalfWidth[k] = Math.PI;
		}
		minRho[0] = 0.0;
		maxRho[0] = 1.5;
		minRho[1] = 1.5;
		maxRho[1] = 2.5;
		
		// millimeters per calibration unit
		String unit = calibration.getUnit();
		// Only "mm", "degree" and "visual degree" are accepted, with 1.0, 0.2 and 0.288 mm per
		// unit; any other unit makes the constructor throw.
		if ("mm".equals(unit))
		{
			mmPerUnit = 1.0;
		}
		else if ("degree".equals(unit))
		{
			mmPerUnit = 0.2;
		}
		else if ("visual degree".equals(unit))
		{
			mmPerUnit = 0.288;
		}
		else
		{
			throw new RuntimeException("CirrusRetina: unrecognized unit : " + unit);
		}
		// Only pixelWidth enters mmPerPixel, so the reported area and the overlay radii assume
		// square pixels.
		mmPerPixel = calibration.pixelWidth * mmPerUnit;
	}
	
	private CC_Point2D polar2Cartesian(CC_Point2D pRaTh)
	{
		double ra = pRaTh.getX();
		double th = pRaTh.getY() * Math.PI/180.0;
		double x = ra * Math.cos(th);
		double y = ra * Math.sin(th);
		return new CC_Point2D(x, y);
	}

	private CC_Point2D cartesian2Polar(CC_Point2D pXY)
	{
		double x = pXY.getX();
		double y = pXY.getY();
		// Returns (radius, angle) with the angle in degrees from atan2, between -180 and 180.
		double theta = Math.atan2(y,x) * 180.0/Math.PI;
		double ra = Math.sqrt(x*x + y*y);
		return new CC_Point2D(ra, theta);
	}
}
