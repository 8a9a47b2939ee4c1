/*
 * Measures float pixel values over a polar grid centred on a fovea point, then writes per-zone
 * statistics to a CSV file and the ImageJ log, and builds an overlay that draws the grid. The
 * constructor fills parallel arrays describing 161 zones: zone 0 is a central disc, and zones 1 to
 * 160 form ten rings of 16 angular sectors each, with radii given as fractions of FD. report
 * converts each pixel to scaled, rotated polar coordinates and assigns it to the first zone that
 * contains it. It then filters each zone's values, either by the mask image or by a relative
 * threshold, before computing statistics. getOverlay reads the same arrays, and equals, hashCode
 * and toString use only the geometry fields.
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
 * DeLori4 class Optimized for Thresholded Data
 *
 * This class takes x,y,rho data.
 * The averages and stdevs of certain regions are computed, logged and written out to a CSV file.
 *
 */
public class DeLori4Thresh {

	/**
	 * Locale used for all number formatting; the constructor replaces this initial value with the
	 * default locale.
	 */
	private Locale ourLocale = Locale.GERMAN;
	/**
	 * Chosen in the constructor so the column separator never equals the locale's decimal
	 * separator.
	 */
	private char csvSep = ';' ;

	private String message;

    /**
     * Pixel coordinates of the grid centre; scaleX and scaleY below convert pixel offsets into the
     * same units as the rho limits.
     */
    private int foveaX;
    private int foveaY;
    private double scaleX;
    private double scaleY;
    private double FD;
    /**
     * Grid rotation in radians, applied to pixel coordinates in report and added to sector angles
     * in getOverlay.
     */
    private double rotateBy;
    /**
     * Optional mask: pixels whose value is 128 or more are skipped, and when it is null the
     * relative threshold is used instead.
     */
    private ImageProcessor vmIP;
	/**
	 * Fraction of each zone's value range used as a cutoff; for example, 0.25 with min 10 and max
	 * 30 keeps only values above 15.
	 */
	private double pctThreshold;

    private int nZones;
    private int nZone[];
    /**
     * Per-zone sector centre and half-width in radians, and half-open radius range [minRho,
     * maxRho), all indexed by zone number.
     */
    private double midLineAngle[];
    private double angularHalfWidth[];
    private double minRho[];
    private double maxRho[];

	private double computeMin(ArrayList<Double> list) {
		if (0 == list.size()) return Double.NaN;
		double min = Double.POSITIVE_INFINITY;
		for (double value : list) {
			if (min > value) min = value;
		}
		return min;
	}
	private double computeMax(ArrayList<Double> list) {
		if (0 == list.size()) return Double.NaN;
		double max = Double.NEGATIVE_INFINITY;
		for (double value : list) {
			if (max < value) max = value;
		}
		return max;
	}
	/**
	 * The empty check already returns NaN, so the n < 1 branch below is never reached.
	 */
	private double computeMean(ArrayList<Double> list) {
		if (0 == list.size()) return Double.NaN;
		double sum = 0.0; int n = 0;
		for (double value : list) {
			++n;
			sum += value;
		}
		if (n < 1) // no data -> bad
			return Double.NaN;
		return sum / n;
	}

	/**
	 * Population standard deviation, dividing by n rather than n - 1; for example, {1, 3} has mean
	 * 2 and squared deviations summing to 2, giving sqrt(2/2) = 1.
	 */
	private double computeStdev(ArrayList<Double> list) {
		if (0 == list.size()) return Double.NaN;
		double mean = computeMean(list);
		double sumSqD = 0.0; int n = 0;
		for (double value : list) {
			++n;
			double diff = value - mean;
			sumSqD += diff * diff;
		}
		if (n < 1) // no data -> bad
			return Double.NaN;
		return Math.sqrt(sumSqD / n);
	}

    /**
     * Bins pixels into zones, writes one CSV row per zone, and logs every row. Returns early, with
     * no statistics, if the file cannot be opened.
     */
    public void report(FloatProcessor fp, String dirName, String caseLetter, String stimulus) {

        int x, y;
        double rho, theta;

        ArrayList<ArrayList<Double> > valuesList = new ArrayList<ArrayList<Double> >();

		for (int ele = 0; ele < nZones; ++ele)
			valuesList.add(new ArrayList<Double>());

        //compute all values
        for (y = 0; y < fp.getHeight(); ++y) {
            //compute angle y
            double dY = -(y - foveaY) * scaleY;

            for (x = 0; x < fp.getWidth(); ++x) {
                //reject the blind spot
                if (null != vmIP && vmIP.getPixelValue(x, y) >= 128.0) continue;
                //compute angle x
                double dX = (x - foveaX) * scaleX;
                //caulculate rotated coordinates
                double rotX = dX * Math.cos(rotateBy) - dY * Math.sin(rotateBy);
                // Standard counter-clockwise rotation by rotateBy; dY was negated above so that
                // positive y points up, opposite to image rows.
                double rotY = dX * Math.sin(rotateBy) + dY * Math.cos(rotateBy);
                //calulate rho theta
                rho = Math.sqrt(rotX * rotX + rotY * rotY);

                // atan2 returns an angle in [-PI, PI], measured in the rotated frame.
                theta = Math.atan2(rotY, rotX);
				// Zones are tested in index order and the break below stops at the first match, so
				// zone 0 claims the centre before any ring. Radii falling in gaps between rings,
				// such as 0.10 to 0.12 FD, match no zone.
				for (int ele = 0; ele < nZones; ++ele) {
					//skip if radius is out of range
					if (rho < minRho[ele] || rho >= maxRho[ele]) continue;
					//correct for rotation of angle frame
					double correctedAngle = theta - midLineAngle[ele];
					//correct corrected anngle to [-PI, +PI] range
					while (correctedAngle < -Math.PI ) correctedAngle += 2.0 * Math.PI;
					while (correctedAngle > +Math.PI ) correctedAngle -= 2.0 * Math.PI;
					//skip if out of range
					if (Math.abs(correctedAngle) > angularHalfWidth[ele]) continue;
					//store the value of the first matching zone, unless it is NaN
					double value = fp.getPixelValue(x, y);
					// A NaN pixel still ends the search, so it is never counted in a later zone
					// either.
					if (!Double.isNaN(value))
						valuesList.get(ele).add(value);
					break;
				}
			} // endfor x
		} // endfor y

        //create CSV with labes

        PrintStream csv = null;
        // dirName is concatenated directly, so it must already end with a path separator.
        String filePath = dirName + "DeLori4_" + caseLetter + "_" + stimulus + ".csv";
        try {
            csv = new PrintStream(filePath);
            // Writes a leading line of the form SEP=; so spreadsheet programs know which separator
            // the file uses.
            String separator = String.format(ourLocale, "SEP=%c", csvSep);
            IJ.log(separator);
            csv.printf("%s\n", separator);
            // The header is built with '@' placeholders and then swapped for csvSep, so the
            // separator is decided in one place.
            String header = String.format(ourLocale, "caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@N").replace('@', csvSep);
            IJ.log(header);
            csv.printf("%s\n", header);
        }
        catch (Exception e)     {
            // A failed open reports to the user and abandons the whole report.
            new MessageDialog(null, "ERROR", "Could not write " + filePath);
            return;
        }


        //compute mean, stdev for each edge
        double mean[] = new double[nZones];
        double stdev[] = new double[nZones];
        double min[] = new double[nZones];
        double max[] = new double[nZones];
		int n[] = new int[nZones];

        // Both passes run over every zone, so each zone always gets a row, even when it collected
        // no pixels.
        for (int ele = 0; ele < nZones; ++ele)	{
			ArrayList<Double> values = valuesList.get(ele);

            // Without a mask, low values are dropped relative to each zone's own range instead of
            // being excluded by position.
            if (null == vmIP) {
                // apply intelligent threshold
                double vMin = computeMin(values);
                double vMax = computeMax(values);
                // An empty zone gives NaN min and max, hence a NaN threshold; every comparison
                // with it is false, so tvalues stays empty.
                double threshold = vMin + pctThreshold * (vMax - vMin);
				ArrayList<Double> tvalues = new ArrayList<Double>();
				for (Double value : values)	{
					// The comparison is strict, so even with pctThreshold 0 the values equal to
					// the minimum are discarded.
					if (value > threshold)
						tvalues.add(value);
				}
				values = tvalues;
            }

			// An empty list yields NaN for all four statistics and 0 for N.
			min[ele] = computeMin(values);
			max[ele] = computeMax(values);
			mean[ele] = computeMean(values);
			stdev[ele] = computeStdev(values);
			n[ele] = values.size();
        }
        for (int ele = 0; ele < nZones; ++ele)   {
            // Sector limits are given in the rotated frame, without rotateBy; zone 0 spans -180 to
            // 180 degrees.
            double angle1 = midLineAngle[ele] - angularHalfWidth[ele];
            double angle2 = midLineAngle[ele] + angularHalfWidth[ele];
            // The zone number is zero-padded to two digits, and decimals follow the locale, which
            // is why csvSep avoids the decimal separator.
            String line = String.format(ourLocale,
				"%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
				caseLetter,
				stimulus,
                "deLori4",
				ele,
                minRho[ele],
                maxRho[ele],
                angle1 * 180.0 / Math.PI,
                angle2 * 180.0 / Math.PI,
				mean[ele],
				stdev[ele],
				min[ele],
				max[ele],
				n[ele]
				).replace('@', csvSep);
            IJ.log(line);
            csv.printf("%s\n", line);
        }
        csv.close();

		message = String.format(ourLocale, "wrote \"%s\"", filePath);
        IJ.log(message);
    }

    /**
     * Draws ring boundaries as circles around the fovea, with radius rho / scaleX pixels, using
     * the first zone of each ring (1, 17, 33, and so on) as its representative. It also adds two
     * lines per sector and a small dot.
     */
    public Overlay getOverlay(Color color) {
        float strokeWidth = 2.0f;

        //Classic 0
        double r =  maxRho[0] / scaleX;
        // Outer edge of the central disc, at 0.10 FD.
        Roi origRoi0 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi0.setStrokeWidth(strokeWidth);
        origRoi0.setColor(color);


        //Classic 1
        r =  minRho[1] / scaleX;
        Roi origRoi1 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi1.setStrokeWidth(strokeWidth);
        origRoi1.setColor(color);

        // Zone 17 is the first zone of the second ring, so its maxRho is the 0.34 FD outer edge of
        // that ring.
        r =  maxRho[17] / scaleX;
        Roi origRoi2 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi2.setStrokeWidth(strokeWidth);
        origRoi2.setColor(color);


        //Classic 2
        r =  maxRho[1] / scaleX;
        Roi origRoi3 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi3.setStrokeWidth(strokeWidth);
        origRoi3.setColor(color);

        r =  minRho[33] / scaleX;
        Roi origRoi4 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi4.setStrokeWidth(strokeWidth);
        origRoi4.setColor(color);


        //Classic 3
        r =  maxRho[49] / scaleX;
        Roi origRoi5 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi5.setStrokeWidth(strokeWidth);
        origRoi5.setColor(color);

        r =  maxRho[33] / scaleX;
        Roi origRoi6 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi6.setStrokeWidth(strokeWidth);
        origRoi6.setColor(color);

        //Classic 4
        r =  minRho[65] / scaleX;
        Roi origRoi7 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi7.setStrokeWidth(strokeWidth);
        origRoi7.setColor(color);

        r =  maxRho[81] / scaleX;
        Roi origRoi8 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi8.setStrokeWidth(strokeWidth);
        origRoi8.setColor(color);

        //Classic 5
        r =  maxRho[65] / scaleX;
        Roi origRoi9 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi9.setStrokeWidth(strokeWidth);
        origRoi9.setColor(color);

        r =  minRho[97] / scaleX;
        Roi origRoi10 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi10.setStrokeWidth(strokeWidth);
        origRoi10.setColor(color);


        r =  maxRho[113] / scaleX;
        Roi origRoi11 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi11.setStrokeWidth(strokeWidth);
        origRoi11.setColor(color);
        //Classic 6
        r =  maxRho[97] / scaleX;
        Roi origRoi12 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi12.setStrokeWidth(strokeWidth);
        origRoi12.setColor(color);

        r =  minRho[129] / scaleX;
        Roi origRoi13 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi13.setStrokeWidth(strokeWidth);
        origRoi13.setColor(color);

        //Classic 7
        r =  maxRho[145] / scaleX;
        Roi origRoi14 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi14.setStrokeWidth(strokeWidth);
        origRoi14.setColor(color);

        r =  maxRho[129] / scaleX;
        Roi origRoi15 = new OvalRoi(foveaX - r, foveaY - r,2 * r,2 * r);
        origRoi15.setStrokeWidth(strokeWidth);
        origRoi15.setColor(color);

        // Sixteen sectors with two edges each give 32 lines.
        Roi origRoi[] = new Roi[32];
        int cntRoi= 0;

		// Sector angles repeat in every ring, so the lines for zones 1 to 16 run from the
		// innermost ring edge (minRho[1] = 0.12 FD) to the outermost (maxRho[145] = 1.22 FD). Both
		// coordinates are divided by scaleX.
		for (int ele = 1; ele < 17; ++ele) {
            double cosv = Math.cos(midLineAngle[ele] - angularHalfWidth[ele] + rotateBy);
            double sinv = Math.sin(midLineAngle[ele] - angularHalfWidth[ele] + rotateBy);
            double rhoCX1 = minRho[1] * cosv / scaleX;
            double rhoCX2 = maxRho[145] * cosv / scaleX;
            double rhoCY1 = minRho[1] * sinv / scaleX;
            double rhoCY2 = maxRho[145] * sinv / scaleX;
            origRoi[cntRoi] = new Line(foveaX + rhoCX1, foveaY + rhoCY1 , foveaX + rhoCX2, foveaY + rhoCY2);
			origRoi[cntRoi].setStrokeWidth(strokeWidth);
            origRoi[cntRoi].setColor(color);
			++cntRoi;

            cosv = Math.cos(midLineAngle[ele] + angularHalfWidth[ele] + rotateBy);
            sinv = Math.sin(midLineAngle[ele] + angularHalfWidth[ele] + rotateBy);
            rhoCX1 = minRho[1] * cosv / scaleX;
            rhoCX2 = maxRho[145] * cosv / scaleX;
            rhoCY1 = minRho[1] * sinv / scaleX;
            rhoCY2 = maxRho[145] * sinv / scaleX;
            origRoi[cntRoi] = new Line(foveaX + rhoCX1, foveaY + rhoCY1 , foveaX + rhoCX2, foveaY + rhoCY2);
			origRoi[cntRoi].setStrokeWidth(strokeWidth);
            origRoi[cntRoi].setColor(color);
			++cntRoi;
        }

        //make overlay
        Overlay retOv = new Overlay();

        retOv.add(origRoi0);

        retOv.add(origRoi1);
        retOv.add(origRoi2);

        retOv.add(origRoi3);
        retOv.add(origRoi4);

        retOv.add(origRoi5);
        retOv.add(origRoi6);

        retOv.add(origRoi7);
        retOv.add(origRoi8);

        retOv.add(origRoi9);
        retOv.add(origRoi10);

        retOv.add(origRoi11);
        retOv.add(origRoi12);

        retOv.add(origRoi13);
        retOv.add(origRoi14);

        retOv.add(origRoi15);

        for (int ele = 0; ele < origRoi.length; ++ele)
			retOv.add(origRoi[ele]);


        //center dot
        double off = 0.5;
        // The dot sits FD + 0.5 units out along the negative rotated x axis; for example, with
        // rotateBy 0, FD 15 and scaleX 0.1, centerX is foveaX - 155.
        double x = -FD - off;

        double rotX = x * Math.cos(rotateBy);
        double rotY = x * Math.sin(rotateBy);

        double centerX = foveaX + rotX / scaleX;
        double centerY = foveaY + rotY / scaleY;

        //create a dot
        double rr = off / scaleX;
        // Both dot radii use scaleX, so the dot is a circle of diameter 1 / scaleX pixels.
        double cr = off / scaleX;

        Roi ovalRoi = new OvalRoi(centerX - cr, centerY - rr, cr * 2.0, rr * 2.0);
        ovalRoi.setColor(color);
        ovalRoi.setStrokeWidth(strokeWidth);
        retOv.add(ovalRoi);
        return retOv;
    }

    /**
     * Builds the full zone table from FD and stores the geometry. Each zone's angles and radii
     * depend only on its index and FD.
     */
    public DeLori4Thresh(int foveaX, int foveaY, double scaleX, double scaleY,
            double FD, double rotateBy, ImageProcessor vmIP, double pctThreshold) {

		ourLocale = Locale.getDefault();
		// In locales that use a decimal comma, a comma separator would split numbers, so a
		// semicolon is used there.
		if (',' == new DecimalFormatSymbols(ourLocale).getDecimalSeparator()) {
			csvSep = ';';
		}
		else {
			csvSep = ',';
		}

        this.foveaX = foveaX;
        this.foveaY = foveaY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.FD = FD;
        this.rotateBy = rotateBy;
        this.vmIP = vmIP;
		this.pctThreshold = pctThreshold;

        // Ten rings of 16 sectors, plus the central disc, gives 161 zones.
        nZones = 2*5*16+1;
        nZone = new int[nZones];
        midLineAngle = new double[nZones];
        angularHalfWidth = new double[nZones];
        minRho = new double[nZones];
        maxRho = new double[nZones];

        for (int ele = 0; ele < nZones; ++ele)	{
            // 16 sectors, 22.5 degrees apart
            midLineAngle[ele] = (Math.PI / 8.0) * ((ele - 1) % 16);
            // 10 degrees
            angularHalfWidth[ele] = Math.PI / 18.0;
            // Each branch covers the next 16 indices; a ring's edges are either shared with the
            // next ring or followed by a small gap.
            if (ele == 0) {
                minRho[ele] = 0.0;
                maxRho[ele] = 0.10 * FD;
            }
            else if (ele < 17) {
                minRho[ele] = 0.12 * FD;
                maxRho[ele] = 0.23 * FD;
            }
            else if (ele < 33) {
                minRho[ele] = 0.23 * FD;
                maxRho[ele] = 0.34 * FD;
            }

            else if (ele < 49) {
                minRho[ele] = 0.36 * FD;
                maxRho[ele] = 0.46 * FD;
			}

            else if (ele < 65) {
                minRho[ele] = 0.46 * FD;
                maxRho[ele] = 0.56 * FD;
			}

            else if (ele < 81) {
                minRho[ele] = 0.58 * FD;
                maxRho[ele] = 0.68 * FD;
			}

            else if (ele < 97) {
                minRho[ele] = 0.68 * FD;
                maxRho[ele] = 0.78 * FD;
			}

            else if (ele < 113) {
                minRho[ele] = 0.8 * FD;
                maxRho[ele] = 0.90 * FD;
			}

            else if (ele < 129) {
                minRho[ele] = 0.9 * FD;
                maxRho[ele] = 1.0 * FD;
			}

            else if (ele < 145) {
                minRho[ele] = 1.02 * FD;
                maxRho[ele] = 1.12 * FD;
			}

            else {
                minRho[ele] = 1.12 * FD;
                maxRho[ele] = 1.22 * FD;
			}
        }

		//overides
        midLineAngle[0] = 0;
        // A half-width of PI makes the angular test always pass, so zone 0 is a full disc of
        // radius 0.10 FD.
        angularHalfWidth[0] = Math.PI;

    }

	/**
	 * Compares only the six geometry fields; vmIP and pctThreshold are ignored, so instances that
	 * threshold differently can be equal.
	 */
	@Override
	public boolean equals(Object otherObject) {
		// check for reference equality
		if (this == otherObject) return true;
		// check for null
		if (null == otherObject) return false;
		// check type
		if (getClass() != otherObject.getClass()) return false;
		// cast
		DeLori4Thresh otherDeLori4Thresh = (DeLori4Thresh) otherObject;
		// do check for all identifying fields
		return this.foveaX == otherDeLori4Thresh.foveaX
				&& this.foveaY == otherDeLori4Thresh.foveaY
				&& this.scaleX == otherDeLori4Thresh.scaleX
				&& this.scaleY == otherDeLori4Thresh.scaleY
				&& this.FD == otherDeLori4Thresh.FD
				&& this.rotateBy == otherDeLori4Thresh.rotateBy;
	}

	/**
	 * Uses the same fields as equals, so equal objects give equal hash codes.
	 */
	@Override
	public int hashCode() {
		int result = 1;

		result = 17*result + (new Integer(this.foveaX)).hashCode();
		result = 19*result + (new Integer(this.foveaY)).hashCode();
		result = 23*result + (new Double(this.scaleX)).hashCode();
		result = 29*result + (new Double(this.scaleY)).hashCode();
		result = 31*result + (new Double(this.FD)).hashCode();
		result = 37*result + (new Double(this.rotateBy)).hashCode();

		return result;
	}

	/**
	 * Lists the same geometry fields as equals, each in brackets inside an outer pair.
	 */
	@Override
	public String toString() {
		String string = "[";
		// print out all IDENTIFYING fields
		string += "[" + this.foveaX + "]";
		string += "[" + this.foveaY + "]";
		string += "[" + this.scaleX + "]";
		string += "[" + this.scaleY + "]";
		string += "[" + this.FD + "]";
		string += "[" + this.rotateBy + "]";
		string += "]";
		return string;
	}
}
