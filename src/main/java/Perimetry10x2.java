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

/** this class encapsulates all the calculations related to 'Perimetry10x2'
 */

public class Perimetry10x2 {

	//locale (for string formatting)
	private Locale ourLocale   = Locale.GERMAN;
	/**
	 * initialize() replaces this with the opposite of the default locale's decimal separator, so a
	 * value such as "1,5" never splits a CSV field.
	 */
	private char   csvSep      = ';';

	private String message;

	//retina flatmount
	private int foveaX;
	private int foveaY;

	private double scaleX;
	private double scaleY;

	private int    width;
	/**
	 * Field of view in degrees. Together with width it gives pixelsPerDegree, and a zero angle
	 * makes that value infinite.
	 */
	private int    angle;

	private double FD;
	private double rotateBy;

	private ImageProcessor vmIP;
	/**
	 * These bounds clamp sample values rather than exclude them. The shorter constructor sets them
	 * to infinities, so nothing is clamped.
	 */
	private double low;
	private double high;
	
	//pixels per retinal degree
	private double pixelsPerDegree;
	//mm per retinal degree
	private double mmPerDegree;

	//sampling grid locations
	ArrayList<Double> centerDXs;
	ArrayList<Double> centerDYs;

	// sampling circle diameter
	double targetDiameter = 0.47;

	//per sample results
	private ArrayList<String> targetLabels;
	private ArrayList<ArrayList<Double>> values;

	private ArrayList<Double> minValue;
	private ArrayList<Double> maxValue;
	private ArrayList<Double> meanValue;
	private ArrayList<Double> stdevValue;
	private ArrayList<Integer> nValues;


	/**
	  calculates within-circle color statistics for Perimetry10x2
	  
	  @param fp  input image (FloatProcessor)
	  @param dir   directory for output files
	  @param id  case ID
	  @param mod image modality
	*/	
	
	public void report(FloatProcessor fp, String dir, String id, String mod) {

		int W = fp.getWidth();
		int H = fp.getHeight();

		//-------------------- gather valid pixel values from within circles
		values = new ArrayList<>();
		minValue  = new ArrayList<>();
		maxValue  = new ArrayList<>();
		meanValue = new ArrayList<>();
		stdevValue = new ArrayList<>();
		nValues = new ArrayList<>();

		// One pass per target, in the order of targetLabels. All result lists are appended in that
		// same order, so index i names the same target in each list.
		for ( int ith = 0; ith < targetLabels.size(); ith++) {
			double dx = centerDXs.get(ith);
			double dy = centerDYs.get(ith);
			// This is the same degree-to-pixel mapping that getOverlay uses, and the cast
			// truncates toward zero. Example: foveaX 500, dx -3 and 51.2 px per degree give 346.4,
			// which becomes 346.
			int cx = (int) (foveaX + dx * pixelsPerDegree);
			int cy = (int) (foveaY + dy * pixelsPerDegree); 
		
			// Example: 0.47 degree at 51.2 px per degree gives a radius of about 12.03 px and
			// radius² of about 144.8.
			double radius = targetDiameter * pixelsPerDegree / 2.0;
			double radius2 = radius * radius;
			ArrayList<Double> v = new ArrayList<>();

			// The box is widened by one on the right and bottom so that truncation never cuts off
			// the circle's far edge. Pixels outside the image or the circle are skipped below.
			int right =  (int) (cx + radius + 1.0);
			int left =   (int) (cx - radius);
			int top =    (int) (cy - radius);
			int bottom = (int) (cy + radius + 1.0);
			
			for (int y=top; y<=bottom; y++) {
				if (y<0 || y>=H) continue;
				double dy2 = y - cy;
				dy2 *= dy2;
				for (int x=left; x<=right; x++) {
					if (x<0 || x>=W) continue;
                                	double dx2 = x - cx;
                                	// Pixels lying exactly on the circle boundary are kept.
                                	if ((dx2 * dx2 + dy2) > radius2) continue;
                                	double val = fp.getPixelValue(x,y);
					// Non-finite values are dropped, since they would make the mean and stdev NaN
					// or infinite.
					if (Double.isNaN(val)||(Double.isInfinite(val))) continue;
					// Mask values of 128 or above exclude the same coordinate in fp. vmIP is read
					// at fp's coordinates, so both are assumed to share one pixel grid.
					if (null != vmIP && vmIP.getPixelValue(x,y) >= 128) continue;
					// Clamped values are kept, so out-of-range pixels still count toward N and
					// area.
					if (val < low) val = low;
                                	if (val > high) val = high;
					v.add(val);
				}
			}

			// A circle with no usable pixels, because it is fully masked or off the image, yields
			// NaN statistics and N = 0.
			minValue.add(computeMin(v));
			maxValue.add(computeMax(v));
			meanValue.add(computeMean(v));
			stdevValue.add(computeStdev(v));
			nValues.add(v.size());
		}

		//-------------------- write a text file
		String fn = dir+"Perimetry10x2_"+id+"_"+mod+".csv";
		PrintStream ps = null;

		try { ps = new PrintStream(fn);
			// The first line declares the separator for spreadsheet programs that honor "SEP=".
			String header = String.format(ourLocale,"SEP=%c",csvSep); IJ.log(header); ps.printf("%s\n",header);

			// header
			header = String.format(ourLocale,"caseID@modality@grid@seq@location@Mean@Stdev@Min@Max@N@Area(mm^2)@Integral").replace('@',csvSep); IJ.log(header);ps.printf("%s\n",header);
		} 
		catch (Exception e) { new MessageDialog(null, "Perimetry10x2: ERROR",	"Could not write "+fn); return;	}

		for (int i=0; i<targetLabels.size(); i++) { 
			
			// Area in mm² from the pixel count and the per-pixel size. Example: 455 px at 0.01 ×
			// 0.01 mm gives 0.0455 mm². The integral multiplies this by the mean and is NaN when N
			// is 0.
			double area = nValues.get(i)* scaleX * scaleY;
			double integral = area * meanValue.get(i);
			String row = String.format(ourLocale,"%s@%s@%s@%d@%s@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f", id, mod, "Perimetry10x2",i+1, targetLabels.get(i), meanValue.get(i), stdevValue.get(i), minValue.get(i), maxValue.get(i), nValues.get(i),area,integral).replace('@',csvSep);
			IJ.log(row);
			ps.printf("%s\n",row);
		}
		ps.close();

		message = String.format(ourLocale,"wrote \"%s\"",fn);
		IJ.log(message);
	}

	/** create an overlay with a grid of circular template samples */
	public Overlay getOverlay(Color c) {
		Overlay ol = new Overlay();

		float lw = 2;
		for (int targetIndex = 0; targetIndex< targetLabels.size(); targetIndex++) {

			Roi r;
			double dx;
			double dy;

			//center of circle, in retinal degrees
			dx = centerDXs.get(targetIndex);
			dy = centerDYs.get(targetIndex);
			
			// x & y in pixels
			int cx = (int) (foveaX + dx * pixelsPerDegree);
			int cy = (int) (foveaY + dy * pixelsPerDegree); 

			// circle diameter in pixels
			double tD = targetDiameter * pixelsPerDegree;

			// OvalRoi takes the top-left corner of the bounding box, hence the half-diameter
			// offset.
			r = new OvalRoi (cx-tD/2.0, cy-(tD)/2.0, tD, tD);

			r.setStrokeWidth(lw);r.setStrokeColor(c);ol.add(r);
		}
		return ol;
	}
	
	/** constructor for Perimetry10x2
	  @param foveaX    x position of the fovea
	  @param foveaY    y position of the fovea
	  @param scaleX    X scale, from pixels to mm
	  @param scaleY    Y scale, from pixels to mm
	  @param width     image width, in pixels
	  @param angle     field of view, in degrees
	  @param FD        disk fovea distance, in DD
	  @param rotateBy  rotate (bias) FD line, in radians
	  @param vmIP      visual marker image mask FloatProcessor
	*/
	public Perimetry10x2(int foveaX, int foveaY, double scaleX, double scaleY, int width, int angle, double FD, double rotateBy, ImageProcessor vmIP) {
		this.foveaX = foveaX;
		this.foveaY = foveaY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.width = width;
		this.angle = angle;
		this.FD = FD;
		this.rotateBy = 0.0;

		this.vmIP = vmIP;
		this.low = Double.NEGATIVE_INFINITY;
		this.high = Double.POSITIVE_INFINITY;

		initialize();

	}

	/** constructor for Perimetry10x2, overloaded for valid range 
		  @param foveaX    x position of the fovea
		  @param foveaY    y position of the fovea
		  @param scaleX    X scale, from pixels to mm
		  @param scaleY    Y scale, from pixels to mm
		  @param width     image width, in pixels
		  @param angle     field of view, in degrees
		  @param FD        disk fovea distance, in DD
		  @param rotateBy  rotate (bias) FD line, in radians
		  @param vmIP      visual marker image mask FloatProcessor
		  @param low       lowest valid pixel value
		  @param high      highest valid pixel value
		 */
	public Perimetry10x2(int foveaX, int foveaY, double scaleX, double scaleY, int width, int angle, double FD, double rotateBy, ImageProcessor vmIP, double low, double high) {
		this.foveaX = foveaX;
		this.foveaY = foveaY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.width = width;
		this.angle = angle;
		this.FD = FD;
		this.rotateBy = 0.0;

		this.vmIP = vmIP;
		this.low  = low;
		this.high = high;

		initialize();

	}


	// called by constructor
	private void initialize() {
		//set the default locale
		ourLocale = Locale.getDefault();

		//determine things like the CSV separator, by using the defined locale to determine the locale's decimal separator
		if (',' == new DecimalFormatSymbols(ourLocale).getDecimalSeparator()) csvSep = ';'; else csvSep = ',';

		// Example: width 1536 px over an angle of 30 gives 51.2 px per degree.
		pixelsPerDegree = (double) width / angle;
		mmPerDegree = pixelsPerDegree * scaleX;

		values = new ArrayList<>();

		minValue  = new ArrayList<>();
		maxValue  = new ArrayList<>();
		meanValue = new ArrayList<>();
		stdevValue = new ArrayList<>();
		nValues = new ArrayList<>();

		targetDiameter =  0.470;

		// The grid holds 17 odd-degree offsets per quadrant: rows at 1, 3, 5, 7 and 9 degrees with
		// 5, 4, 4, 3 and 1 columns. Mirrored into four quadrants and added to the fovea, this
		// gives 69 targets.
		int [] ixs = {1,3,5, 7,9, 1,3,5,7, 1,3,5,7, 1,3,5, 1};
		int [] iys = {1,1,1, 1,1, 3,3,3,3, 5,5,5,5, 7,7,7, 9};

		targetLabels = new ArrayList<String>();
		centerDXs = new ArrayList<Double>();
		centerDYs = new ArrayList<Double>();

		//fovea
		String targetLabel = "Fovea";
		int dx             = 0;
		int dy             = 0;

		targetLabels.add(targetLabel);
		centerDXs.add((double) dx);
		centerDYs.add((double) dy);
		
		//NS	
		for (int ith = 0; ith < ixs.length; ith++) {
			int ix = ixs[ith];
			int iy = iys[ith];
			// Labels look like "N3_S5". "%1s" and "%1d" only set a minimum width, so two-digit
			// values are not cut.
			targetLabel = String.format("%1s%1d_%1s%1d", "N", ix, "S", iy);
			targetLabels.add(targetLabel);
			centerDXs.add((double) ix);
			centerDYs.add((double) iy);
		}

		//NI	
		for (int ith = 0; ith < ixs.length; ith++) {
			int ix = ixs[ith];
			int iy = iys[ith];
			targetLabel = String.format("%1s%1d_%1s%1d", "N", ix, "I", iy);
			targetLabels.add(targetLabel);
			centerDXs.add((double) ix);
			// Inferior (I) targets take a negative dy and temporal (T) targets a negative dx.
			centerDYs.add(-(double) iy);
		}

		//TS	
		for (int ith = 0; ith < ixs.length; ith++) {
			int ix = ixs[ith];
			int iy = iys[ith];
			targetLabel = String.format("%1s%1d_%1s%1d", "T", ix, "S", iy);
			targetLabels.add(targetLabel);
			centerDXs.add(-(double) ix);
			centerDYs.add((double) iy);
		}

		//TI	
		for (int ith = 0; ith < ixs.length; ith++) {
			int ix = ixs[ith];
			int iy = iys[ith];
			targetLabel = String.format("%1s%1d_%1s%1d", "T", ix, "I", iy);
			targetLabels.add(targetLabel);
			centerDXs.add(-(double) ix);
			centerDYs.add(-(double) iy);
		}

	}

	/** calculate the minimum value */
	private double computeMin(ArrayList<Double> list) {
		// An empty list gives NaN rather than the infinite seed value.
		if (0 == list.size()) return Double.NaN;
		double result = Double.POSITIVE_INFINITY;
		for (double v: list){
			if(result > v) result = v;
		}
		return result;	
	}

	/** calculate the maximum value */
	private double computeMax(ArrayList<Double> list) {
		if (0 == list.size()) return Double.NaN;
		double result = Double.NEGATIVE_INFINITY;
		for (double v: list){
			if(result < v) result = v;
		}
		return result;	
	}

	/** calculate the arithmetic mean */
	private double computeMean(ArrayList<Double> list) {
		if (0 == list.size()) return Double.NaN;
		double result = 0.0;
		int n = 0;
		for (double v: list){
			n++;
			result += v;
		}
		if (n<1) return Double.NaN;
		return result / n;	
	}
	
	/** calculate the standard deviation */
	private double computeStdev(ArrayList<Double> list) {
		if (0 == list.size()) return Double.NaN;
		double m = computeMean(list);
		double result = 0.0;
		int n = 0;
		for (double v: list){
			v = v - m;
			n++;
			result += v * v;
		}
		if (n<1) return Double.NaN;
		// Divides by n, giving the population deviation. Example: {1, 3} gives a mean of 2 and a
		// stdev of 1.
		return Math.sqrt(result / n);	
	}
	
	/** return true if this object is equal to the argument, false otherwise */
	@Override public boolean equals(Object other) {
		if (this == other) return true;
		if (null == other) return false;
		if (getClass() != other.getClass()) return false;
		Perimetry10x2 that = (Perimetry10x2) other;

		// Equality ignores width, vmIP, low and high. Because doubles are compared with ==, a NaN
		// field never compares equal.
		return this.foveaX   ==  that.foveaX          && 
               this.foveaY   ==  that.foveaY          && 
	           this.scaleX   ==  that.scaleX          && 
	           this.scaleY   ==  that.scaleY          && 
	           this.angle    ==  that.angle           && 
	           this.FD       ==  that.FD              && 
	           this.rotateBy ==  that.rotateBy        && 
		       true;
	}

	/** calculate the hash code */
	@Override public int hashCode() {
		int result = 1;
		// Hashes exactly the fields compared in equals, so equal objects share a hash.
		result = 17 * result + (new Integer(this.foveaX)).hashCode();
		result = 19 * result + (new Integer(this.foveaY)).hashCode();
		result = 23 * result + (new Double(this.scaleX)).hashCode();
		result = 29 * result + (new Double(this.scaleY)).hashCode();
		result = 31 * result + (new Double(this.angle)).hashCode();
		result = 37 * result + (new Double(this.FD)).hashCode();
		result = 41 * result + (new Double(this.rotateBy)).hashCode();
		return result;
	}

	/** return a string representation of this Perimetry10x2 */
	@Override public String toString() {
		String result = "[";
		result += "[" + this.foveaX + "]";
		result += "[" + this.foveaY + "]";
		result += "[" + this.scaleX + "]";
		result += "[" + this.scaleY + "]";
		result += "[" + this.angle  + "]";
		result += "[" + this.FD     + "]";
		result += "[" + this.rotateBy    + "]";
		result += "]";
		return result;
	}
}
