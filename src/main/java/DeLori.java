/*
 * Divides an image around a fovea position into 25 zones (a central disc and three rings of eight
 * 40-degree sectors), writes per-zone pixel statistics to a CSV file and builds an ImageJ overlay
 * of the zone borders. The constructor fixes the geometry in physical units as fractions of FD and
 * picks the CSV separator from the default locale. report and getOverlay both read the zone arrays
 * it fills, so they only work on a constructed object. report maps each pixel into rotated polar
 * coordinates, assigns it to the first matching zone, and writes one row per zone plus a summary
 * row for zones 9 to 16.
 */
import ij.IJ;
import ij.gui.Line;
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

/**
 * @file Perform subfield analysis according to DeLori
 */

public class DeLori {
	
    /**
     * Replaced by the default locale in the constructor; used for all number formatting in the CSV
     * and log output.
     */
    private Locale ourLocale = Locale.GERMAN;

    /**
     * The constructor sets ';' when the locale's decimal separator is a comma, so that a number
     * like 1,234 isn't split into two fields, and ',' otherwise.
     */
    private char csvSep = ';';

    private String message;
    
    /**
     * Fovea position in pixels, the origin of all zone geometry.
     */
    private int foveaX, foveaY;
    /**
     * Pixel spacing that converts pixel offsets into the physical units that FD is given in.
     */
    private double scaleX, scaleY;
    private double FD;
    /**
     * Rotation in radians applied to the zone pattern.
     */
    private double rotateBy;
    /**
     * Optional mask; pixels where it is 128 or above are left out of the statistics, and null
     * means no masking.
     */
    private ImageProcessor vmIP;
    private int nZones;
    private double sumZone[], sum2Zone[];
    private int nZone[];
    /**
     * Per-zone bounds filled by the constructor: a pixel belongs to a zone when minRho <= rho <
     * maxRho and its angle lies within angularHalfWidth of midLineAngle.
     */
    private double midLineAngle[];
    private double angularHalfWidth[];
    private double minRho[], maxRho[];

    /**
     * Collects unmasked, non-NaN pixel values per zone, computes min, max, mean and stdev, and
     * writes them to wd + "DeLori_" + ID + "_" + type + ".csv", also echoing every line to the
     * ImageJ log.
     */
    public void report (FloatProcessor fp, String wd, String ID, String type) {
		double xPixelValue;
		
		int whichZone;
		double x, y;
		double dx, dy;
		double rho, theta;
		double angDiff;
		
		ArrayList<ArrayList<Double>> zone = new ArrayList<ArrayList<Double>>();
		for (int iZone = 0; iZone < nZones; iZone++) {
			zone.add(new ArrayList<Double>());
		}
		
		ArrayList<Double> retina = new ArrayList<Double>();
		
		for (int iY = 0; iY < fp.getHeight(); iY++) {
			// Image rows grow downward, so the sign flip makes y point up and theta
			// counter-clockwise.
			y = -(iY - foveaY)*scaleY; // Reverse y-direction
			
			for (int iX = 0; iX < fp.getWidth(); iX++) {
				if (null != vmIP && vmIP.getPixelValue(iX, iY) >= 128.0) {
					// Remove masked areas
					continue;
				}
					
				// Coordinates relative to fovea
				x = (iX - foveaX)*scaleX;
				
				// Rotate DeLori by angle rotateBy
				dx = x*Math.cos(rotateBy) - y*Math.sin(rotateBy);
				dy = x*Math.sin(rotateBy) + y*Math.cos(rotateBy);
				
				// Cartesian to polar
				rho = Math.sqrt(dx*dx + dy*dy);
				// atan2 gives theta in [-pi, pi].
				theta = Math.atan2(dy, dx); // signed
				
				// Find whichZone
				whichZone = -1;
				// Zones are tested in order and the first match wins. Pixels in the radial gaps
				// (0.1 to 0.36 FD, 0.56 to 0.58 FD, 0.78 to 0.80 FD) or in the 5-degree gaps
				// between sectors match none.
				for (int iZone = 0; iZone < nZones; iZone++) {
					if (rho < minRho[iZone]) {
						continue;
					}
					if (rho >= maxRho[iZone]) {
						continue;
					}
					
					// Wraps the difference into [-pi, pi] so a sector centred at 315 degrees also
					// catches theta = -40 degrees: -40 - 315 = -355, plus 360 gives 5, which is
					// inside the 20-degree half width.
					angDiff = theta - midLineAngle[iZone];
					while (angDiff < -Math.PI) {
						angDiff += 2.0*Math.PI;
					}
					while (angDiff > Math.PI) {
						angDiff -= 2.0*Math.PI;
					}

					if (Math.abs(angDiff) > angularHalfWidth[iZone]) {
						continue;
					}
					
					whichZone = iZone;
					break;
				}
				
				if (whichZone < 0) {
					// Outside DeLori
					continue;
				}

				xPixelValue = fp.getPixelValue(iX, iY);
				if (Double.isNaN(xPixelValue)) {
					continue;
				}

 				zone.get(whichZone).add(xPixelValue);
				// Zones 9 to 16, the middle ring (0.58 to 0.78 FD), are also pooled into one list
				// for the summary row.
				if (8 < whichZone && whichZone < 17) {
					// RETINA
					retina.add(xPixelValue);
				}
			}
		}
		
		double retinaMin, retinaMax, retinaMean, retinaStdev;
		int retinaN;

		double zoneMin[] = new double[nZones];
		double zoneMax[] = new double[nZones];
		double zoneMean[] = new double[nZones];
		double zoneStdev[] = new double[nZones];
		int zoneN[] = new int[nZones];
		// An empty zone yields NaN for min, max, mean and stdev, and N = 0.
		for (int iZone = 0; iZone < nZones; iZone++) {
			ArrayList<Double> z = zone.get(iZone);
			
			zoneMin[iZone] = computeMin(z);
			zoneMax[iZone] = computeMax(z);
			zoneMean[iZone] = computeMean(z);
			zoneStdev[iZone] = computeStdev(z);
			zoneN[iZone] = z.size();
		}
		
		retinaMin = computeMin(retina);
		retinaMax = computeMax(retina);
		retinaMean = computeMean(retina);
		retinaStdev = computeStdev(retina);
		retinaN = retina.size();
		
		PrintStream dloriStream = null;
		
		// Write data
		String fNam = wd + "DeLori_" + ID + "_" + type + ".csv";
		// On failure to open the file a dialog is shown and the method returns before any zone
		// rows are written.
		try {
			dloriStream = new PrintStream(fNam);
			// The leading SEP= line tells spreadsheet programs which separator follows.
			String dloriHdr = String.format(ourLocale, "SEP=%c", csvSep);
			IJ.log(dloriHdr);
			dloriStream.printf("%s\n", dloriHdr);
			dloriHdr = String.format(ourLocale,
					"caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@N");
			// '@' is a placeholder swapped for csvSep after formatting, so the format strings
			// don't depend on the chosen separator.
			dloriHdr = dloriHdr.replace('@', csvSep);
			IJ.log(dloriHdr);
			dloriStream.printf("%s\n", dloriHdr);
		} catch (Exception e) {
			new MessageDialog(null, "ERROR", "Could not write " + fNam);
			return;
		}
		
		for (int iZone = 0; iZone < nZones; iZone++) {
			// Sector edges in degrees, e.g. zone 1 spans -20 to 20 and zone 0 spans -180 to 180.
			double t1 = (midLineAngle[iZone] - angularHalfWidth[iZone])*180.0/Math.PI;
			double t2 = (midLineAngle[iZone] + angularHalfWidth[iZone])*180.0/Math.PI;
			String dloriLin = String.format(ourLocale,
					"%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
					ID,
					type,
					"deLori",
					iZone,
					minRho[iZone], maxRho[iZone],
					t1, t2,
					zoneMean[iZone], zoneStdev[iZone],
					zoneMin[iZone], zoneMax[iZone],
					zoneN[iZone]);
			dloriLin = dloriLin.replace('@', csvSep);
			IJ.log(dloriLin);
			dloriStream.printf("%s\n", dloriLin);
		}
		// Summary row: zone number 25 (nZones), the middle ring's radii, a 0 to 360 degree span
		// and the pooled zone 9 to 16 statistics.
		String dloriLin = String.format(ourLocale,
				"%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
				ID,
				type,
				"deLori",
				nZones,
				minRho[9], maxRho[9],
				0.0, 360.0,
				retinaMean, retinaStdev,
				retinaMin, retinaMax,
				retinaN);
		dloriLin = dloriLin.replace('@', csvSep);
		IJ.log(dloriLin);
		dloriStream.printf("%s\n", dloriLin);
	
		dloriStream.close();
		message = String.format(ourLocale, "wrote \"%s\"", fNam);
		IJ.log(message);
    }
    
    /**
     * Builds circles and radial lines in pixel coordinates centred on the fovea; physical radii
     * are divided by scaleX to get pixel radii.
     */
    public Overlay getOverlay (Color color) {
    	float strokeWidth = 2f;
    	
		double r;
		double cosAngle, sinAngle;
		double x1, y1;
		double x2, y2;

		// Circles at the outer edge of zone 0 and at the inner and outer edges of each of the
		// three sector rings.
		r = maxRho[0]/scaleX;
		Roi rMaxZone0 = new OvalRoi(foveaX - r, foveaY - r, 2*r, 2*r);
		rMaxZone0.setStrokeWidth(strokeWidth);
		rMaxZone0.setColor(color);

		r = minRho[1]/scaleX;
		Roi rMinRetina = new OvalRoi(foveaX - r, foveaY - r, 2*r, 2*r);
		rMinRetina.setStrokeWidth(strokeWidth);
		rMinRetina.setColor(color);
		
		r = maxRho[1]/scaleX;
		Roi rMaxRetina = new OvalRoi(foveaX - r, foveaY - r, 2*r, 2*r);
		rMaxRetina.setStrokeWidth(strokeWidth);
		rMaxRetina.setColor(color);

		r = minRho[9]/scaleX;
		Roi rMinDeLori = new OvalRoi(foveaX - r, foveaY - r, 2*r, 2*r);
		rMinDeLori.setStrokeWidth(strokeWidth);
		rMinDeLori.setColor(color);

		r = maxRho[9]/scaleX;
		Roi rMaxDeLori = new OvalRoi(foveaX - r, foveaY - r, 2*r, 2*r);
		rMaxDeLori.setStrokeWidth(strokeWidth);
		rMaxDeLori.setColor(color);

		r = minRho[17]/scaleX;
		Roi rMinChoroid = new OvalRoi(foveaX - r, foveaY - r, 2*r, 2*r);
		rMinChoroid.setStrokeWidth(strokeWidth);
		rMinChoroid.setColor(color);

		r = maxRho[17]/scaleX;
		Roi rMaxChoroid = new OvalRoi(foveaX - r, foveaY - r, 2*r, 2*r);
		rMaxChoroid.setStrokeWidth(strokeWidth);
		rMaxChoroid.setColor(color);
		
		Roi roiLine[] = new Roi[3*8];
		int iLine = 0;
		// For each of the eight angular positions, two lines trace the sector's edges from the
		// inner ring's inner radius out to the outer ring's outer radius (zone 16 + iZone). y1
		// uses minRho[1], which equals minRho[iZone] for zones 1 to 8.
		for (int iZone = 1; iZone < 1 + 8; iZone++) {
			// Edge angle example: zone 2 has its midline at 45 degrees, so this edge lies at 25
			// degrees plus rotateBy.
			cosAngle = Math.cos(midLineAngle[iZone] - angularHalfWidth[iZone] + rotateBy);
			sinAngle = Math.sin(midLineAngle[iZone] - angularHalfWidth[iZone] + rotateBy);
			x1 = minRho[iZone]*cosAngle/scaleX;
			x2 = maxRho[16 + iZone]*cosAngle/scaleX;
			y1 = minRho[1]*sinAngle/scaleX;
			y2 = maxRho[16 + iZone]*sinAngle/scaleX;
			roiLine[iLine] = new Line(foveaX + x1, foveaY + y1, foveaX + x2, foveaY + y2);
			roiLine[iLine].setStrokeWidth(strokeWidth);
			roiLine[iLine].setColor(color);
			
			iLine++;
			
			cosAngle = Math.cos(midLineAngle[iZone] + angularHalfWidth[iZone] + rotateBy);
			sinAngle = Math.sin(midLineAngle[iZone] + angularHalfWidth[iZone] + rotateBy);
			x1 = minRho[iZone]*cosAngle/scaleX;
			x2 = maxRho[16 + iZone]*cosAngle/scaleX;
			y1 = minRho[1]*sinAngle/scaleX;
			y2 = maxRho[16 + iZone]*sinAngle/scaleX;
			roiLine[iLine] = new Line(foveaX + x1, foveaY + y1, foveaX + x2, foveaY + y2);
			roiLine[iLine].setStrokeWidth(strokeWidth);
			roiLine[iLine].setColor(color);
			
			iLine++;
		}

		Overlay overlay = new Overlay();
		
		overlay.add(rMaxZone0);
		overlay.add(rMinRetina);
		overlay.add(rMaxRetina);
		overlay.add(rMinDeLori);
		overlay.add(rMaxDeLori);
		overlay.add(rMinChoroid);
		overlay.add(rMaxChoroid);
		
		for (int iz = 0; iz < roiLine.length; iz++) {
			overlay.add(roiLine[iz]);
		}

		// Add marker circle at distance FD + dist from the fovea
		double dist =  0.5; // Marker radius
		// The marker sits on the side of the fovea opposite the direction rotateBy, just outside
		// the outer ring: with FD = 3 its centre is 3.5 units out, so its near edge touches radius
		// 3.
		double markerOffset = -FD - dist; // Marker offset from the fovea
		cosAngle = Math.cos(rotateBy);
		sinAngle = Math.sin(rotateBy);
		double markerCentreX = foveaX + markerOffset*cosAngle/scaleX; // Marker x-center (pixel)
		double markerCentreY = foveaY + markerOffset*sinAngle/scaleY; // Marker y-center (pixel)
		double markerRadius = dist/scaleX; // Marker radius (pixel)
		Roi marker = new OvalRoi(markerCentreX - markerRadius, markerCentreY - markerRadius,
				2*markerRadius, 2*markerRadius);
		marker.setColor(color);
		marker.setStrokeWidth(strokeWidth);
		overlay.add(marker);
		
		return overlay;
    }
    
    /**
     * Chooses the locale-dependent CSV separator, stores the geometry and fills the 25 zone bounds
     * with radii as fractions of FD.
     */
    public DeLori (int xFoveaPixel, int yFoveaPixel,
    		double xPixelSpacing, double yPixelSpacing, double FD, double rotateBy, ImageProcessor vmIP) {

        ourLocale = Locale.getDefault();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(ourLocale);
        if (',' == dfs.getDecimalSeparator()) {
            csvSep = ';';
        } else {
            csvSep = ',';
        }

        foveaX = xFoveaPixel;
        foveaY = yFoveaPixel;
        scaleX = xPixelSpacing;
        scaleY = yPixelSpacing;
        this.FD = FD;
        this.vmIP = vmIP;
        this.rotateBy = rotateBy;
        
        nZones = 25;
        
        midLineAngle = new double[nZones];
        angularHalfWidth = new double[nZones];
        nZone = new int[nZones];
        minRho = new double[nZones];
        maxRho = new double[nZones];

        for (int iZone = 0; iZone < nZones; iZone++) {
			// Zones 1-8, 9-16 and 17-24 share sector centres 0, 45, ..., 315 degrees because
			// (iZone - 1) % 8 repeats; e.g. zone 10 gives 9 % 8 = 1, i.e. 45 degrees. Zone 0 gets
			// (-1) % 8 = -1 here and is reset below.
			midLineAngle[iZone] = (Math.PI/4)*((iZone - 1)%8);
			// A 20-degree half width makes 40-degree sectors with 5-degree gaps between neighbours
			// 45 degrees apart.
			angularHalfWidth[iZone] = Math.PI/9.0; // 20 degrees
			if (iZone == 0) {
				minRho[iZone] = 0.0;
				maxRho[iZone] = 0.1*FD;
			}
			else if (iZone < 9) {
				minRho[iZone] = 0.36*FD;
				maxRho[iZone] = 0.56*FD;
			}
			else if (iZone < 17) {
				minRho[iZone] = 0.58*FD;
				maxRho[iZone] = 0.78*FD;
			}
			else if (iZone < 25) {
				minRho[iZone] = 0.80*FD;
				maxRho[iZone] = 1.00*FD;
			}
		}
        
        // Change Zone 0 to full circle
        midLineAngle[0] = 0.0;
        // A half width of pi accepts every wrapped angle, so zone 0 is the whole disc of radius
        // 0.1 FD.
        angularHalfWidth[0] = Math.PI;  // Zone 0: Full Circle
        
	}
    
    /**
     * Returns NaN for an empty list, otherwise the smallest value; computeMax mirrors this.
     */
    private double computeMin (ArrayList<Double> dList) {
		double minDouble;
		
		if (0 == dList.size()) {
			return Double.NaN;
		}
		
		minDouble = Double.POSITIVE_INFINITY;
		for (double e : dList) {
			if (minDouble > e) minDouble = e;
		}
		
		return minDouble;
	}

	private double computeMax (ArrayList<Double> dList) {
		double maxDouble;
		
		if (0 == dList.size()) {
			return Double.NaN;
		}
		
		maxDouble = Double.NEGATIVE_INFINITY;
		for (double e : dList) {
			if (maxDouble < e) maxDouble = e;
		}
		
		return maxDouble;
	}

	private double computeMean (ArrayList<Double> dList) {
		int count = 0;
		double sum = 0;
		
		if (0 == dList.size()) {
			return Double.NaN;
		}
		
		for (double e : dList) {
			count++;
			sum += e;
		}
		if (count < 1) {
			return Double.NaN;
		} else {
			return sum/count;
		}
	}

	/**
	 * Population standard deviation, dividing by n rather than n - 1: for values 1 and 3 the mean
	 * is 2 and the result is 1.
	 */
	private double computeStdev (ArrayList<Double> dList) {
		int count = 0;
		double sum = 0;
		double mean;
		
		if (0 == dList.size()) {
			return Double.NaN;
		}
		
		mean = computeMean(dList);
		for (double e : dList) {
			e -= mean;
			count++;
			sum += e*e;
		}
		
		if (count < 1) {
			return Double.NaN;
		} else {
			return Math.sqrt(sum/count);
		}
	}

	/**
	 * Equality uses the fovea, scales, FD and rotateBy only; the mask and the locale settings are
	 * not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (null == obj)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeLori other = (DeLori) obj;
		return
			foveaX == other.foveaX &&
			foveaY == other.foveaY &&
			scaleX == other.scaleX &&
			scaleY == other.scaleY &&
			FD == other.FD &&
			rotateBy == other.rotateBy;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines the same six fields as equals, each multiplied in with its own prime, so equal
		// objects hash alike.
		int result = 1;
		result = 17 * result + new Integer(foveaX).hashCode();
		result = 19 * result + new Integer(foveaY).hashCode();
		result = 23 * result + new Double(scaleX).hashCode();
		result = 29 * result + new Double(scaleY).hashCode();
		result = 31 * result + new Double(FD).hashCode();
		result = 37 * result + new Double(rotateBy).hashCode();
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Renders the six fields compared by equals, each in its own brackets.
		String s = "[";
		s += "[" + foveaX + "]";
		s += "[" + foveaY + "]";
		s += "[" + scaleX + "]";
		s += "[" + scaleY + "]";
		s += "[" + FD + "]";
		s += "[" + rotateBy + "]";
		s += "]";
		return s;
	}

}
// end of file
