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
 * This class is a model of a polar grid of 97 zones: a central disk (zone 0)
 * and six rings of 16 angular sectors each, all sized relative to FD.
 * <p>
 * This class splits a grayscale image into 97 zones and reports
 * statistics for each zone.
 * </p>
 * It is presumed that the application will put the overlay on the image being processed.
 */
public class DeLori2 {
	private           Locale  ourLocale = Locale.GERMAN ;                 // replaced by the default locale in the constructor
	private           char    csvSep    = ';';                            // separator for CSV items in a row 
	
	private           String  message;                                    // what to say
	private           int     foveaX;                                     // fovea x position (pixels)
	private           int     foveaY;                                     // fovea y position (pixels)
	private           double  scaleX;                                     // (mm) per pixel in x
	private           double  scaleY;                                     // (mm) per pixel in y
	private           double  FD;                                         // FD from model
	private           double  rotateBy;                                   // from model
	ImageProcessor   vmIP;                                                // mask image; pixels >= 128 are skipped
	
	// Properties of the zones, indexed from 0 to 96.
	private           int     nZones;                                     // EXACTLY 97 in this class
	private           double[]sumZone;
	private           double[]sum2Zone;
	private           int[]   nZone;
	private           double[]midLineAngle;                               // means angle of middle of zone
	private           double[]angularHalfWidth;
	private           double[]minRho;                                     // starting radius of zone
	private           double[]maxRho;                                     // ending radius of zone
	                                                                      // i.e., this zone is from minRho up to, but not including, maxRho
	
	/** Save the results of this grid to a .csv file.
	 * <p>
	 * Note: This method writes the file "outDir + DeLori2_caseID_modality.csv".
	 * </p>
	 * @param inputIP -- a grayscale of the entire image
	 * @param outDir -- a <string> directory with the "/" on it
	 * @param caseID -- a <string> naming the case such as "PA08" 
	 * @param modality -- a <string> naming the modality such as "NEGFP"
	 */
	public void report (FloatProcessor inputIP, String outDir, String caseID, String modality ) {
		// make an ArrayList of ArrayLists, one per zone, to store values by zone number
		// read the entire image, rotate & scale it, and bin the values by zone
		ArrayList<ArrayList<Double>> zdata = new ArrayList<ArrayList<Double>>() ;
		for (int z = 0; z < nZones; z++) {
			ArrayList<Double> cz = new ArrayList<Double> () ;
			zdata.add(cz);
		}
		// scan image, bin pixels by zone 
		for (int y = 0; y < inputIP.getHeight(); y++) {
			// Image y grows downward, so the sign flip makes positive zone y point up the image.
			double scaledY = -(y - foveaY)*scaleY;   // negative!  Assumes image y is upside down relative to our zones 
			for (int x = 0; x < inputIP.getWidth(); x++) {
				// The mask is read at the same (x, y) as the image, so it must be at least as
				// large as the image. Masked pixels are skipped before any zone search.
				if (null != vmIP) {  // if we have a mask
					double maskVal = vmIP.getPixelValue(x, y);   // get the mask at this point
					if (maskVal >= 128.0) { 
						continue;  // masked out, do nothing here 
					}
				}

				// scale and transform x, y to z (and read that pixel)
				double scaledX = (x - foveaX)*scaleX;
				// This is the standard 2-D rotation by rotateBy, applied after converting the
				// offset from the fovea to mm.
				double xrotated = scaledX*Math.cos(rotateBy) - scaledY*Math.sin(rotateBy);
				double yrotated = scaledX*Math.sin(rotateBy) + scaledY*Math.cos(rotateBy);
				double rho = Math.sqrt(xrotated*xrotated + yrotated*yrotated);
				double theta = Math.atan2(yrotated, xrotated);
				int z = -1;
				// The first zone whose half-open radius range and angular span both contain the
				// pixel wins. Pixels in the radial gaps (0.10-0.36, 0.56-0.58 and 0.78-0.80 FD),
				// in the angular gaps, or beyond 1.00 FD keep z = -1 and are dropped.
				for ( int t = 0; t < nZones; t++ ) {
					if (rho < minRho[t]) {
						continue;
					}
					if (rho >= maxRho[t]) {
						continue;
					}
					// midLineAngle runs up to 15*PI/8 while atan2 returns (-PI, PI], so the
					// difference is wrapped into [-PI, PI]. Example: theta=-0.30 against 5.890
					// gives -6.190, which wraps to 0.093 and falls inside the 0.175 half-width.
					double thetaDiff = theta - midLineAngle[t];
					while (thetaDiff < -Math.PI) {
						thetaDiff += 2.0*Math.PI;
					}
					while (thetaDiff >  Math.PI) {
						 thetaDiff -= 2.0*Math.PI;
					}
					if (Math.abs(thetaDiff) > angularHalfWidth[t] ) {
						continue;
					}
					z = t;
					break;
				}
				
				// if a zone was found, bin the pixel into the appropriate bucket
				if ( z >= 0 ) {
					double pixValue = inputIP.getPixelValue(x, y);
					// NaN pixels are left out, so they never count toward N or the statistics.
					if (Double.isNaN(pixValue)) {
						continue;
					}
					zdata.get(z).add(pixValue);
				}
			}
		}
		
		// at this point, we have an ArrayList for each zone, containing all of the data.  
		// Get Min, Max, Mean, Stdev and count.
		
		double[] min   = new double[nZones];
		double[] max   = new double[nZones];
		double[] mean  = new double[nZones];
		double[] stdev = new double[nZones];
		int[]     n    = new int[nZones];
		for (int z = 0; z  < nZones; z++) {
			ArrayList<Double> cz = zdata.get(z);
			min  [z] = computeMin  (cz);
			max  [z] = computeMax  (cz);
			mean [z] = computeMean (cz);
			stdev[z] = computeStdev(cz);
			n    [z] = cz.size();
		}
		
		
		PrintStream po        = null;
		String      outPath = outDir + "DeLori2_" + caseID + "_" + modality + ".csv";
		// Only opening the file and writing the headers are guarded. If the file cannot be
		// created, the user is told and nothing more is written.
		try {
			po = new PrintStream(outPath);
			// The first line names the separator character, followed by a row of headers.
			String tItem = String.format(ourLocale,"SEP=%c", csvSep);
			IJ.log(tItem);
			po.printf("%s\n",tItem);
			
			// construct the header row
			tItem = String.format(ourLocale,
				    "caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@N")
					.replace('@', csvSep);
			IJ.log(tItem);
			po.printf("%s\n",tItem) ;
		} catch (Exception e) {
			new MessageDialog(null, "ERROR", "Could not write " + outPath);
			return;
		}	
		
		for (int z = 0; z < nZones; z++ ) {
			double zThetaMin = midLineAngle[z] - angularHalfWidth[z];
			double zThetaMax = midLineAngle[z] + angularHalfWidth[z];
			String tTemplateCSV = "%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d";
			// Angles are written in degrees. Zone 1 gives -10 to 10, zone 2 gives 12.5 to 32.5,
			// and zone 0 gives -180 to 180. Empty zones print NaN statistics with N = 0.
			String tItem = String.format(ourLocale, tTemplateCSV, caseID, modality, "deLori2", z, minRho[z], maxRho[z], 
					zThetaMin*180.0/Math.PI, zThetaMax*180.0/Math.PI, mean[z], stdev[z], min[z], max[z], n[z])
					.replace('@', csvSep) ;
			IJ.log(tItem) ;
			po.printf("%s\n",tItem) ;
		}
		po.close();
		// done with calculations, write any log and return
		message = String.format(ourLocale,"wrote \"%s\"",outPath);
		IJ.log(message);
	}
	
	/** Construct the ROI for the DeLori2 Map and return an overlay.
	 * @param color -- as in Color.CYAN
	 * @return -- an Overlay with the circles, spokes and optic disk 
	 */
	public Overlay getOverlay ( Color color ) {

		float strokeWidth = 2f;
		double radius;
		
		// central zone circle
		radius = maxRho[0] / scaleX ;
		Roi outerRim = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		outerRim.setStrokeWidth(strokeWidth);
		Roi.setColor(color);    // set static color that will be used by next Roi
		
		// inner edge of the first ring
		radius = minRho[1] / scaleX ;
		Roi innerRim = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		innerRim.setStrokeWidth(strokeWidth);
		Roi.setColor(color);
		
		// outer edge of the second ring
		radius = maxRho[17] / scaleX ;
		Roi innerMostRim = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		innerMostRim.setStrokeWidth(strokeWidth);
		Roi.setColor(color);
		
		// remaining ring boundaries
		radius = maxRho[1] / scaleX ;
		Roi rim0 = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		rim0.setStrokeWidth(strokeWidth);
		Roi.setColor(color); 
		radius = minRho[33] / scaleX ;
		Roi rim1 = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		rim1.setStrokeWidth(strokeWidth);
		Roi.setColor(color);
		radius = maxRho[49] / scaleX ;
		Roi rim2 = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		rim2.setStrokeWidth(strokeWidth);
		Roi.setColor(color);
		
		radius = maxRho[33] / scaleX ;
		Roi rim3 = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		rim3.setStrokeWidth(strokeWidth);
		Roi.setColor(color);
		radius = minRho[65] / scaleX ;
		Roi rim4 = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		rim4.setStrokeWidth(strokeWidth);
		Roi.setColor(color);
		radius = maxRho[81] / scaleX ;
		Roi rim5 = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		rim5.setStrokeWidth(strokeWidth);
		Roi.setColor(color);
		radius = maxRho[65] / scaleX ;
		Roi rim6 = new OvalRoi(foveaX - radius, foveaY - radius, 2*radius, 2*radius);
		rim6.setStrokeWidth(strokeWidth);
		Roi.setColor(color);

		// spokes
		Roi[] spoke = new Roi[32];
		double cosTheta ;
		double sinTheta ;
		double x0;  // x offset from fovea, scaled, to start of spoke
		double x1;  // x offset from fovea, scaled, to end of spoke
		double y0;  // y offset from fovea, scaled, to start of spoke
		double y1;  // y offset from fovea, scaled, to end of spoke
		int i = 0;
		// Each of the 16 sectors gets its own two edge lines because neighbouring sectors do not
		// share an edge. These make up the 32 spokes, drawn from the inner edge of the first ring
		// (minRho[1]) to the outer edge of the last ring (maxRho[96]).
		for ( int z = 1; z < 17; z++ ) {
			// lower edge of sector
			cosTheta = Math.cos(midLineAngle[z] - angularHalfWidth[z] + rotateBy);
			sinTheta = Math.sin(midLineAngle[z] - angularHalfWidth[z] + rotateBy);
			x0 = minRho[ 1] * cosTheta / scaleX;
			x1 = maxRho[96] * cosTheta / scaleX;
			y0 = minRho[ 1] * sinTheta / scaleX;
			y1 = maxRho[96] * sinTheta / scaleX;
			spoke[i  ] = new Line(foveaX + x0, foveaY + y0, foveaX + x1, foveaY + y1);
			spoke[i  ].setStrokeWidth(strokeWidth);
			Roi.setColor(color);
			// upper edge of sector
			cosTheta = Math.cos(midLineAngle[z] + angularHalfWidth[z] + rotateBy);
			sinTheta = Math.sin(midLineAngle[z] + angularHalfWidth[z] + rotateBy);
			x0 = minRho[ 1] * cosTheta / scaleX;
			x1 = maxRho[96] * cosTheta / scaleX;
			y0 = minRho[ 1] * sinTheta / scaleX;
			y1 = maxRho[96] * sinTheta / scaleX;
			spoke[i+1] = new Line(foveaX + x0, foveaY + y0, foveaX + x1, foveaY + y1);
			spoke[i+1].setStrokeWidth(strokeWidth);
			Roi.setColor(color);
			i += 2;
		}
		
		// -----------------------------------------------------
		//    Make an overlay and put all these items into it
		// -----------------------------------------------------
		Overlay tOverlay = new Overlay() ;
		
		tOverlay.add(outerRim);
		tOverlay.add(innerRim);
		tOverlay.add(innerMostRim);
		tOverlay.add(rim0);
		tOverlay.add(rim1);
		tOverlay.add(rim2);
		tOverlay.add(rim3);
		tOverlay.add(rim4);
		tOverlay.add(rim5);
		tOverlay.add(rim6);
		for ( i = 0; i < spoke.length; i++ ) {
			tOverlay.add(spoke[i]);
		}

		// -----------------------------------------------------
		//       Make the optic disk circle
		// -----------------------------------------------------

		double diskRadius = 0.5;  // in mm 
		// The disk centre sits FD + 0.5 mm from the fovea on the negative x axis, so its near edge
		// lies at FD. For example, FD = 3 puts the centre at -3.5 mm before rotation.
		double diskLocX = -FD - diskRadius; 
		// rotate the offset from the fovea to line up with the data zones
		cosTheta = Math.cos(rotateBy) ;
		sinTheta = Math.sin(rotateBy) ;
		double diskLocY = diskLocX*sinTheta ;  // in mm
		diskLocX = diskLocX*cosTheta ;  // in mm
		diskLocX = diskLocX / scaleX ;  // now in pixels
		diskLocY = diskLocY / scaleY ;  // now in pixels
		// Like the rings, the disk radius uses scaleX only, while its y offset uses scaleY.
		diskRadius = diskRadius / scaleX;
		double oX = foveaX + diskLocX - diskRadius;
		double oY = foveaY + diskLocY - diskRadius;
		double oW = 2*diskRadius;
		double oH = 2*diskRadius;
		
		Roi opticDisk = new OvalRoi(oX, oY, oW, oH);
		Roi.setColor(color);
		opticDisk.setStrokeWidth(strokeWidth);
		tOverlay.add(opticDisk);
		return tOverlay;
	}
	
	/** Constructor
	 * @param fX -- Fovea X at 0 rotation
	 * @param fY -- Fovea Y at 0 rotation
	 * @param scX -- (mm) Scaling in the X direction
	 * @param scY -- (mm) Scaling in the Y direction
	 * @param fd -- (mm) The "FD" from model
	 * @param rot -- radians to rotate the grid
	 * @param vmIP -- mask image, or null; pixels >= 128 are skipped
	 */
	public DeLori2 (int fX, int fY, double scX, double scY, double fd, double rot, ImageProcessor vmIP) {
		
        // Set local stuff
		ourLocale = Locale.getDefault();
		// The decimal separator of the default locale decides the CSV separator below.
		DecimalFormatSymbols tDS  = new DecimalFormatSymbols(ourLocale) ; 
		char tDecimalSeparator    = tDS.getDecimalSeparator();
		// The separator must differ from the decimal mark that ourLocale puts into the numbers.
		// For example, a German "1,234" forces ';'.
		if (',' == tDecimalSeparator) 
			csvSep = ';';
		else
			csvSep = ',';
		
		// Set fovea & scale from parameters
		foveaX = fX;
		foveaY = fY;
		scaleX = scX;
		scaleY = scY;
		FD     = fd;
		rotateBy = rot;
		this.vmIP = vmIP;

	    // Initialization & Instantiation
		nZones           = 97;                       // EXACTLY 97 here
		nZone            = new int[nZones];
		midLineAngle     = new double[nZones];
		angularHalfWidth = new double[nZones];
		minRho           = new double[nZones];
		maxRho           = new double[nZones];
		for ( int z = 0; z < nZones; z++ ) {
			// The sector centres step by 22.5 degrees but each sector spans only 20 degrees (2 ×
			// PI/18), so 2.5-degree gaps lie between sectors. Examples: z=1 and z=17 give 0, and
			// z=5 gives PI/2. Java's % keeps the sign, so z=0 gives (-1)%16 = -1, which is why
			// zone 0 is overridden below.
			midLineAngle[z] = Math.PI / 8.0 * ((z - 1) % 16);
			angularHalfWidth[z] = Math.PI/ 18.0;
			if ( 0 == z ) {                // zone 0 is central round disk
				minRho[z] = 0.0 ;
				maxRho[z] = 0.10 * fd ;
			} else if ( z < 17 ) {       // inner-most ring
				minRho[z] = 0.36 * fd ;
				maxRho[z] = 0.46 * fd ;
			} else if ( z < 33 ) {        // inner ring
				minRho[z] = 0.46 * fd ;
				maxRho[z] = 0.56 * fd ;
			} else if ( z < 49 ) {        // middle inner ring
				minRho[z] = 0.58 * fd ;
				maxRho[z] = 0.68 * fd ;
			} else if ( z < 65 ) {        // middle outer ring
				minRho[z] = 0.68 * fd ;
				maxRho[z] = 0.78 * fd ;
			} else if ( z < 81 ) {        // near outer ring
				minRho[z] = 0.80 * fd ;
				maxRho[z] = 0.90 * fd ;
			} else {                      // far out-most ring
				minRho[z] = 0.90 * fd ;
				maxRho[z] = 1.00 * fd ;
			}
		}
		
        // The central round disk (zone 0) covers all angles.
        midLineAngle[0] = 0.0;
        // A half-width of PI lets any normalized angle match, so zone 0 depends on radius alone.
        angularHalfWidth[0] = Math.PI;
	}
	
	/** Find the minimum value in a ArrayList
	 * @param zdata -- a ArrayList of Doubles
	 * @return -- minimum of the values; or NaN if list is empty
	 */
	private double computeMin (ArrayList<Double> zdata) {
		// An empty zone yields NaN rather than the infinity seed.
		if ( 0 == zdata.size() ) 
			return Double.NaN;
		double accumulator = Double.POSITIVE_INFINITY;
		for (double cel : zdata) 
			accumulator = (accumulator > cel) ? cel : accumulator;
		return accumulator;
	}

	/** Find the maximum value in a ArrayList
	 * @param zdata -- a ArrayList of Doubles
	 * @return -- maximum of the values; or NaN if list is empty
	 */
	private double computeMax (ArrayList<Double> zdata) {
		if ( 0 == zdata.size() ) 
			return Double.NaN;
		double accumulator = Double.NEGATIVE_INFINITY;
		for (double cel : zdata) 
			accumulator = (accumulator < cel) ? cel : accumulator;
		return accumulator;
	}

	/** Find the mean value in a ArrayList
	 * @param zdata -- a ArrayList of Doubles
	 * @return -- A NaN if list is empty, the mean of all values otherwise
	 */
	private double computeMean (ArrayList<Double> zdata) {
		if ( 0 == zdata.size() ) 
			return Double.NaN;
		int    count = 0;
		double accumulator = 0;
		for (double cel : zdata) {
			count++;
			accumulator += cel;
		}
		if ( count < 1 ) 
			return Double.NaN;
		return accumulator/count;
	}


	/** Find the standard deviation in a ArrayList
	 * @param zdata -- a ArrayList of Doubles
	 * @return -- A NaN if list is empty, the population standard deviation of all values otherwise
	 */
	private double computeStdev (ArrayList<Double> zdata) {
		if ( 0 == zdata.size() ) 
			return Double.NaN;
		// This is the population deviation: it divides by count, not count - 1. A single value
		// gives 0.
		double mean = computeMean(zdata);
		double accumulator = 0;
		int    count = 0;
		for (double cel : zdata) {
			count++;
			double tDiff = mean - cel;
			accumulator += (tDiff * tDiff);
		}
		if ( count < 1 ) 
			return Double.NaN;
		return Math.sqrt(accumulator/count);
	}
	
	@Override
	public boolean equals (Object that) {
		if (this == that) 
			return true;
		if (null == that) 
			return false;
		if (getClass() != that.getClass())
			return false;
		DeLori2 fit = (DeLori2)that;
		// Equality covers only the construction parameters; the mask is ignored. Doubles are
		// compared with ==, so NaN parameters never compare equal.
		return this.foveaX   == fit.foveaX  &&
		       this.foveaY   == fit.foveaY  &&
		       this.scaleX   == fit.scaleX  &&
		       this.scaleY   == fit.scaleY  &&
		       this.FD       == fit.FD      &&
		       this.rotateBy == fit.rotateBy  ;
	}

	@Override 
	public int hashCode() {
		// Each field is folded in with a different prime multiplier, so swapping foveaX and foveaY
		// changes the hash.
		int h = 1;
		h = h * 17 + new Integer(foveaX  ).hashCode();
		h = h * 19 + new Integer(foveaY  ).hashCode();
		h = h * 23 + new Double (scaleX  ).hashCode();
		h = h * 29 + new Double (scaleY  ).hashCode();
		h = h * 31 + new Double (FD      ).hashCode();
		h = h * 37 + new Double (rotateBy).hashCode();
		return h;
	}

	@Override
	public String toString() {
		String tStr;
		tStr = "["  ;
		tStr += "[" + foveaX    + "]" ;
		tStr += "[" + foveaY    + "]" ;
		tStr += "[" + scaleX    + "]" ;
		tStr += "[" + scaleY    + "]" ;
		tStr += "[" + FD        + "]" ;
		tStr += "[" + rotateBy  + "]" ;
		tStr += "]" ;
		return tStr ;
	}
}
