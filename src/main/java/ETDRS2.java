/*
 * Uses the same nine-zone geometry and overlay as ETDRS and adds three aggregate zones: zone 9 is
 * the whole 0.5–1.5 mm ring, zone 10 the whole 1.5–3.0 mm ring, and zone 11 the full 3 mm disc.
 * report sends each unmasked, non-NaN pixel to its sector zone and also into the matching
 * aggregates. It then uses CC_Statistics to get min, max, median, mean and a standard deviation
 * for each of the twelve zones, and writes them to CSV together with area and integral. getOverlay
 * draws only the sector boundaries.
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

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * After construction, report and getOverlay only read the geometry fields; report additionally
 * sets message.
 */
public class ETDRS2 {

	/**
	 * Replaced by Locale.getDefault() in the constructor and used for every String.format.
	 */
	private Locale ourLocale = Locale.GERMAN;
	/**
	 * Becomes ';' when the locale writes decimals with ',', otherwise ','; it replaces every '@'
	 * in the format strings.
	 */
	private char csvSep = ';';
	
	// ======= instance variables uniquely defining this ETDRS instance
	private int foveaX, foveaY;
	private double scaleX, scaleY;	// mm/px
	private double FD;				// mm
	private double rotateBy; 		// radians
	private ImageProcessor vmIP;	// if non-null, pixels where this mask is >= 128 are excluded

	// ======= instance variables for Report/Overlay (computed in constructor from ETDRS coordinates)
	private int nZones;
	private double sumZone[];
	private double sum2Zone[];
	private int nZone[];
	private double[] midLineAngle;			// radians; atan2() convention (0 = right, pi/2 = top)
	private double[] angularHalfWidth;		// radians; eg 0 for a line
	private double[] minRho, maxRho;		// mm

	// ======== instance variables for statusString
	private String message;
	
	/**
	 * dir must end with a path separator because it is concatenated directly. vmIP is sampled at
	 * fIP's coordinates. Every zone, including empty aggregates, gets a row in the output.
	 */
	public void report(FloatProcessor fIP, String dir, String caseID, String modality){
		
		// ----------- Collect pixel values per zone

		ArrayList<ArrayList<Double>> alList = new ArrayList<ArrayList<Double>>();
		for (int zoneIndex = 0; zoneIndex < nZones; zoneIndex++){
			alList.add(new ArrayList<Double>());
		}
		for (int y = 0; y < fIP.getHeight(); y++){
			// The y axis is flipped so that positive yMM points up; row foveaY+50 at scaleY 0.02
			// gives yMM = -1.0.
			double yMM = -(y-foveaY) * scaleY;
			for (int x = 0; x < fIP.getWidth(); x++){
				if ((null != vmIP) && (vmIP.getPixelValue(x, y) >= 128))
					continue; // with next pixel
				double xMM =  (x-foveaX) * scaleX;
				// coordinate rotation
				double xxMM = xMM * cos(rotateBy) - yMM * sin(rotateBy);
				// Rotates the offset by rotateBy so that the sector midlines stay at 0, pi/2, pi
				// and 1.5*pi in the rotated frame.
				double yyMM = xMM * sin(rotateBy) + yMM * cos(rotateBy);
				
				double rhoMM = sqrt(xxMM*xxMM + yyMM*yyMM);
				double angleRad = atan2(yyMM, xxMM);
				
				// find the zone
				int matchingZoneIndex = -1;
				// Zones 0–8 already cover every angle for rho below 3.0 mm, so this search stops
				// before zones 9–11. Those aggregates are filled only by the explicit additions
				// below. Ties go to the lower index, and ring borders go to the outer ring.
				for (int zoneIndex = 0; zoneIndex < nZones; zoneIndex++){
					if ((rhoMM < minRho[zoneIndex]) || (rhoMM >= maxRho[zoneIndex])) continue; // with next zone
					double diffAngle = angleRad - this.midLineAngle[zoneIndex];
					// Brings the difference into [-pi, pi], which lets atan2's negative angles
					// match the 1.5*pi midline.
					while (diffAngle < -PI){
						diffAngle += PI * 2.0;
					}
					while (diffAngle > PI){
						diffAngle -= PI * 2.0;
					}
					if (abs(diffAngle) > angularHalfWidth[zoneIndex]) continue; // with next zone;
					matchingZoneIndex = zoneIndex;
					break;
				}				
				if (-1 != matchingZoneIndex){
					double valD = fIP.getPixelValue(x,y);
					// Each value is counted once in its sector zone and once more in each
					// aggregate containing it; a zone-3 pixel, for example, also lands in zones 9
					// and 11.
					if (! Double.isNaN(valD)){
						alList.get(matchingZoneIndex).add(valD);
						// add to "total"
						alList.get(this.nZones-1).add(valD);
						// add to "inner" (zones [1..4])
						if ((matchingZoneIndex > 0) && (matchingZoneIndex < 5)){
							// nZones-3 is index 9, the whole inner ring.
							alList.get(this.nZones-3).add(valD);
						}
						// add to "outer" (zones [5..8])
						if ((matchingZoneIndex > 4) && (matchingZoneIndex < 9)){
							// nZones-2 is index 10, the whole outer ring.
							alList.get(this.nZones-2).add(valD);
						}
					}
				}
			}
		}
		
		// -------- compute statistics per zone
		double[] min = new double[nZones];
		double[] max = new double[nZones];
		double[] rmedian = new double[nZones];
		double[] mean = new double[nZones];
		double[] stdev = new double[nZones];
		int[] N = new int[nZones];
		for (int zoneIndex = 0; zoneIndex < nZones; zoneIndex++){
			ArrayList<Double> al = alList.get(zoneIndex);
			// Each zone's list is wrapped separately, so an empty zone reaches CC_Statistics with
			// no values.
			CC_Statistics gs = new CC_Statistics(al);
			min[zoneIndex] = gs.min();
			max[zoneIndex] = gs.max();
			rmedian[zoneIndex] = gs.median();
			mean[zoneIndex] = gs.mean();
			// The reported Stdev is the square root of variance() times toSampleStatistic().
			stdev[zoneIndex] = Math.sqrt(gs.variance() * gs.toSampleStatistic());
			N[zoneIndex] = al.size();
		}
		
		// ----------- print the report
		String fileName = null;
		PrintStream ps = null;
		try {
			// The prefix "ETDRS2_" keeps this file apart from the nine-zone report of the same
			// case and modality.
			fileName = dir + "ETDRS2_" + caseID + "_" + modality + ".csv";
			ps = new PrintStream(fileName);
			// Excel setting
			String sepLine = String.format(ourLocale, "SEP=%c", csvSep);
			IJ.log(sepLine);
			ps.printf("%s\n", sepLine);
			// column headings
			String headerLine = String.format(ourLocale, 
					"caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral")
			 .replace('@', csvSep);
			IJ.log(headerLine);
			ps.printf("%s\n", headerLine);
		} catch (Exception e){
			// When the stream cannot be created, only the dialog appears; the statistics are
			// computed but no file is written and no rows are logged.
			new MessageDialog(null, "ERROR", "Could not write " + fileName);
			return; //EXIT
		}
		
		// one line per zone
		for (int zoneIndex = 0; zoneIndex < nZones; zoneIndex++){
			// Aggregate zones 9–11 carry zone 0's angles, so their rows show -180 to 180 degrees.
			double minTheta = midLineAngle[zoneIndex] - angularHalfWidth[zoneIndex];
			double maxTheta = midLineAngle[zoneIndex] + angularHalfWidth[zoneIndex];
			// Area is the pixel count times the pixel area; 1000 pixels at 0.01 × 0.01 mm/px gives
			// 0.1 mm^2.
			double areaMM2 = N[zoneIndex]*scaleX*scaleY;
			// The integral is area times the mean, so a 0.1 mm^2 zone with mean 2.0 gives 0.2.
			double integralMM2 = areaMM2 * mean[zoneIndex];
			
			// data line
			String line = String.format(ourLocale,
					"%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f"
					, caseID, modality, "ETDRS2"
					, zoneIndex, minRho[zoneIndex], maxRho[zoneIndex]
					, minTheta*180.0/PI, maxTheta*180.0/PI
					, mean[zoneIndex], stdev[zoneIndex], min[zoneIndex], max[zoneIndex], rmedian[zoneIndex]
					, N[zoneIndex]
					, areaMM2
					, integralMM2)
					.replace('@', csvSep);
			IJ.log(line);
			ps.printf("%s\n", line);
		}
		ps.close();
		// Unlike the nine-zone report, this message has no trailing newline.
		this.message = String.format(ourLocale, "wrote \"%s\"", fileName);
		IJ.log(message);
		
	}
	
	/**
	 * Only the rings, spokes and scale mark are drawn, and the aggregate zones reuse those
	 * boundaries. Circle sizes use scaleX for width and scaleY for height, so 3.0 mm at 0.02 mm/px
	 * gives a 300 px diameter.
	 */
	public Overlay getOverlay(Color roiColor){
		float lw = 2;
		double roi_R = 0.5/this.scaleX;
		
		// fovea
		Roi foveaRoi = new OvalRoi(this.foveaX-roi_R, this.foveaY-roi_R*this.scaleX/this.scaleY, 2*roi_R, 2*roi_R*this.scaleX/this.scaleY);
		foveaRoi.setStrokeWidth(lw);
		foveaRoi.setColor(roiColor);

		// inner ring
		roi_R = 1.5/this.scaleX;
		Roi innerRingRoi = new OvalRoi(this.foveaX-roi_R, this.foveaY-roi_R*this.scaleX/this.scaleY, 2*roi_R, 2*roi_R*this.scaleX/this.scaleY);
		innerRingRoi.setStrokeWidth(lw);
		innerRingRoi.setColor(roiColor);
		
		// outer ring
		roi_R = 3.0/this.scaleX;
		Roi outerRingRoi = new OvalRoi(this.foveaX-roi_R, this.foveaY-roi_R*this.scaleX/this.scaleY, 2*roi_R, 2*roi_R*this.scaleX/this.scaleY);
		outerRingRoi.setStrokeWidth(lw);
		outerRingRoi.setColor(roiColor);
		
		// spokes
		double linScale = 0.5/this.scaleX;
		// Spokes start 0.5 mm out (linScale) and end at 3.0 mm (6*linScale), along rotateBy plus
		// odd multiples of 45°.
		double spACos = linScale*cos(this.rotateBy + 0.25*PI); // PI/4
		double spASin = linScale*this.scaleX/this.scaleY*sin(this.rotateBy + 0.25*PI);
		Roi spokeARoi = new Line (this.foveaX+spACos, this.foveaY+spASin, this.foveaX+6.0*spACos, this.foveaY+6.0*spASin);
		spokeARoi.setStrokeWidth(lw);
		spokeARoi.setColor(roiColor);

		double spBCos = linScale*cos(this.rotateBy + 0.75*PI); // 3*PI/4
		double spBSin = linScale*this.scaleX/this.scaleY*sin(this.rotateBy + 0.75*PI);
		Roi spokeBRoi = new Line (this.foveaX+spBCos, this.foveaY+spBSin, this.foveaX+6.0*spBCos, this.foveaY+6.0*spBSin);
		spokeBRoi.setStrokeWidth(lw);
		spokeBRoi.setColor(roiColor);
		
		double spCCos = linScale*cos(this.rotateBy + 1.25*PI); // 5*PI/4
		double spCSin = linScale*this.scaleX/this.scaleY*sin(this.rotateBy + 1.25*PI);
		Roi spokeCRoi = new Line (this.foveaX+spCCos, this.foveaY+spCSin, this.foveaX+6.0*spCCos, this.foveaY+6.0*spCSin);
		spokeCRoi.setStrokeWidth(lw);
		spokeCRoi.setColor(roiColor);
		
		double spDCos = linScale*cos(this.rotateBy + 1.75*PI); // 7*PI/4
		double spDSin = linScale*this.scaleX/this.scaleY*sin(this.rotateBy + 1.75*PI);
		Roi spokeDRoi = new Line (this.foveaX+spDCos, this.foveaY+spDSin, this.foveaX+6.0*spDCos, this.foveaY+6.0*spDSin);
		spokeDRoi.setStrokeWidth(lw);
		spokeDRoi.setColor(roiColor);
		
		Overlay ol = new Overlay();
		ol.add(foveaRoi);
		ol.add(innerRingRoi);
		ol.add(outerRingRoi);
		ol.add(spokeARoi);
		ol.add(spokeBRoi);
		ol.add(spokeCRoi);
		ol.add(spokeDRoi);
		
		// scaleMark
		double dist = this.FD + 0.5; // scale mark is half a mm further out
		double scaleMarkX = this.foveaX - dist * cos(this.rotateBy) / this.scaleX;
		double scaleMarkY = this.foveaY - dist * sin(this.rotateBy) / this.scaleY;
		double scaleMark_R = 0.5/this.scaleX;
		Roi scaleMarkRoi = new OvalRoi(scaleMarkX - scaleMark_R, scaleMarkY - scaleMark_R,
				2.0*scaleMark_R, 2.0*scaleMark_R);
				
		scaleMarkRoi.setColor(roiColor);
		scaleMarkRoi.setStrokeWidth(lw);
		ol.add(scaleMarkRoi);
		
		return ol;
	}

	/**
	 * FD_MM affects only where getOverlay places the scale mark.
	 */
	public ETDRS2 (int foveaX, int foveaY, double scaleX, double scaleY, double FD_MM, double rotateBy, ImageProcessor vmIP) {
		this.ourLocale = Locale.getDefault();
		char sep1 = ',';
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(this.ourLocale);
		char sep2 = dfs.getDecimalSeparator();
		if (sep1 == sep2) this.csvSep = ';'; else this.csvSep = ',';

		this.foveaX = foveaX;
		this.foveaY = foveaY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.FD = FD_MM;
		this.rotateBy = rotateBy;
		this.vmIP = vmIP;
		
		// initializations
		this.nZones = 12;
		this.nZone = new int[this.nZones];
		this.midLineAngle = new double[this.nZones];
		this.angularHalfWidth = new double[this.nZones];
		this.minRho = new double[this.nZones]; 
		this.maxRho = new double[this.nZones];
		
		for (int i = 0; i < nZones; i++){
			nZone[i] = 0;
			
			// For i = 1..8 this gives 0, pi/2, pi and 1.5*pi twice over; for i = 0 Java's
			// remainder gives -1, and zones 0 and 9–11 are overwritten below.
			midLineAngle[i] = 0.5 * PI * ((i-1) % 4); // 0, 0.5*PI, PI, 1.5*PI
			angularHalfWidth[i] = 0.25*PI; // 45 deg
			if (i == 0){
				minRho[i] = 0.0; maxRho[i] = 0.5;
				// special angle for zone[0]
				midLineAngle[i] =  0;
				// A half-width of pi accepts every angle, so only the radius limits zone 0 and the
				// aggregates copied from it.
				angularHalfWidth[i] = PI;
			}
			else {
				if (i<5){
					minRho[i] = 0.5; maxRho[i] = 1.5;
				} else {
					if (i<9){
						minRho[i] = 1.5; maxRho[i] = 3.0;
					} else {
						// i==9 (inner ring), 10 (outer ring), 11 (total)
						if (i == 9){
							minRho[i] = minRho[1];
							maxRho[i] = maxRho[1];
							midLineAngle[i] = midLineAngle[0];
							angularHalfWidth[i] = angularHalfWidth[0];
						}
						else {
							if (i == 10){
								minRho[i] = minRho[5];
								maxRho[i] = maxRho[5];
								midLineAngle[i] = midLineAngle[0];
								angularHalfWidth[i] = angularHalfWidth[0];
							}
							else {
								if (i == 11){
									// Zone 11 spans zone 0's inner bound to zone 5's outer bound,
									// 0 to 3.0 mm.
									minRho[i] = minRho[0];
									maxRho[i] = maxRho[5];
									midLineAngle[i] = midLineAngle[0];
									angularHalfWidth[i] = angularHalfWidth[0];
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (null == obj) return false;
		if (getClass() != obj.getClass()) return false;
		ETDRS2 a = (ETDRS2) obj;
		boolean result = false;
		// Only the six geometric parameters are compared, so instances that differ only in vmIP
		// are equal.
		result |= this.foveaX != a.foveaX;
		result |= this.foveaY != a.foveaY;
		result |= this.scaleX != a.scaleX;
		result |= this.scaleY != a.scaleY;
		result |= this.FD != a.FD;
		result |= this.rotateBy != a.rotateBy;
		
		return !result;
	}
	
	@Override
	public int hashCode() {
        // Combines the same six fields as equals, keeping the hash consistent with it.
        int hash = 1;
        hash = hash * 17 + (new Integer(foveaX)).hashCode();
        hash = hash * 19 + (new Integer(foveaY)).hashCode();
        hash = hash * 23 + (new Double(scaleX)).hashCode();
        hash = hash * 29 + (new Double(scaleY)).hashCode();
        hash = hash * 31 + (new Double(FD)).hashCode();
        hash = hash * 37 + (new Double(rotateBy)).hashCode();
        return hash;
	}

	public String toString(){
		// Produces "[[x][y][scaleX][scaleY][FD][rotateBy]]" with the field values in constructor
		// order.
		String s = "[";
		s += "["+foveaX+"]";
		s += "["+foveaY+"]";
		s += "["+scaleX+"]";
		s += "["+scaleY+"]";
		s += "["+FD+"]";
		s += "["+rotateBy+"]";
		s += "]";
		return s;
	}
}
