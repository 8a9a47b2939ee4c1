import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/** this class encapsulates all the calculations related to 'RMDA12'
 */

public class RMDA12Retina {

	//image; calibration
	private FloatProcessor fp;
	private Calibration calibration;

	//test spot: polar position and radius (calibrated units); center and radius (px)
	private double testSpotRho;
	private double testSpotTheta;
	private double testSpotRadius;
	private double rmdaTestSpotCenterX;
	private double rmdaTestSpotCenterY;
	private double rmdaTestSpotRadius;

	//mm per pixel
	private double mmPerPixel;

	//valid pixels values
	ArrayList<Double> values = new ArrayList<>();

	//value statistics: minimum, maximum, mean, median, standard deviation, # valid pixels within RMDA12
	private double minValue    ;
	private double maxValue    ;
	private double medianValue ;
	private double meanValue   ;
	private double stdevValue  ;
	int nValues ;

	//locale (for string formatting)
	private Locale ourLocale = Locale.GERMAN;
	private char   csvSep    = ';';

	private String message;


	/**
	  calculates within-dot color statistics for RMDA 12
	  
	  @param rawImage	input image (FloatProcessor)
	  @param resultsDirectory	directory for output files
	  @param patientID	case ID
	  @param modality	image modality
	 */
	public void report(FloatProcessor rawImage , String resultsDirectory , String patientID , String modality) {
		
		int imageWidth  = rawImage.getWidth();
		int imageHeight = rawImage.getHeight();
		
		//-------------------- gather valid pixel values from within RMDA12
		values = new ArrayList<>();
		
		int left   = (int) (rmdaTestSpotCenterX - rmdaTestSpotRadius);
		// Adding one keeps truncation from cutting off the circle's far edge. Off-image pixels are
		// skipped below.
		int right  = (int) (rmdaTestSpotCenterX + rmdaTestSpotRadius + 1);
		int top    = (int) (rmdaTestSpotCenterY - rmdaTestSpotRadius);
		int bottom = (int) (rmdaTestSpotCenterY + rmdaTestSpotRadius + 1);
		
		double radiusSquared = rmdaTestSpotRadius*rmdaTestSpotRadius;
		
		for (int rawImageY=top; rawImageY<=bottom; rawImageY++) {
			if (rawImageY<0 || rawImageY>=imageHeight) continue;
			double rawImageYMinusRMDA12CenterYSquared = rawImageY - rmdaTestSpotCenterY;
			rawImageYMinusRMDA12CenterYSquared *= rawImageYMinusRMDA12CenterYSquared;
			for (int rawImageX=left; rawImageX<=right; rawImageX++) {
				if (rawImageX<0 || rawImageX>=imageWidth) continue;
				
				// disregard rawImageX: not in RMDA12 sampling circle
				double rawImageXMinusRMDA12CenterXSquared = rawImageX - rmdaTestSpotCenterX;
				rawImageXMinusRMDA12CenterXSquared *= rawImageXMinusRMDA12CenterXSquared;
				if ((rawImageXMinusRMDA12CenterXSquared + rawImageYMinusRMDA12CenterYSquared) > radiusSquared) continue;
				
				// disregard rawImageX: no valid value at image location
				double val = rawImage.getPixelValue(rawImageX,rawImageY);
				// Only NaN is dropped here, so infinite values still reach the statistics.
				if (Double.isNaN(val)) continue;
				values.add(val);
			}
		}
		
		//-------------------- calculate within-RMDA12 statistics

		// use the "CC_Statistics" object for statistics calculation
		CC_Statistics statistics = new CC_Statistics(values);
		//mean, sample deviation, ...
		minValue    = statistics.min();
		maxValue    = statistics.max();
		meanValue   = statistics.mean();
		medianValue = statistics.percentile(0.5);
		stdevValue = Math.sqrt(statistics.variance() * statistics.toSampleStatistic());
		//# values
		nValues = values.size();

		//-------------------- write csv file with results
		String resultsFilename = resultsDirectory+"RMDA12_"+patientID+"_"+modality+".csv";
		PrintStream printStream = null;
		
		// initialize printStream / open output file and write header row
		try { printStream = new PrintStream(resultsFilename);
			  	// The first line declares the separator for spreadsheet programs that honor
			  	// "SEP=".
			  	String header = String.format(ourLocale,"SEP=%c", csvSep); IJ.log(header); printStream.printf("%s\n",header);
                // '@' is a placeholder that becomes csvSep, so any '@' in patientID or modality
                // also becomes a separator.
                header = String.format(ourLocale,"caseID@modality@grid@Rho@Theta@Diameter@Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral").replace('@',csvSep);IJ.log(header); printStream.printf("%s\n",header);
		} 
		// if problem, display error message and quit
		catch (Exception e) { new MessageDialog(null, "ERROR", "Could not write "+resultsFilename); return; }

		//-------------------- write results to text file
		double area = nValues * mmPerPixel * mmPerPixel;
		double integral = area*meanValue;
		String row = String.format(ourLocale,"%s@%s@%s@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f",
									patientID, 
									modality,
									"RMDA12",
									testSpotRho, 
									testSpotTheta, 
									2.*testSpotRadius, 
									meanValue, 
									stdevValue, 
									minValue, 
									maxValue, 
									medianValue, 
									nValues, 
									area, 
									integral).replace('@',csvSep);
		IJ.log(row);
		printStream.printf("%s\n",row);
		printStream.close();

		// write output message
		message = String.format(ourLocale,"wrote \"%s\"",resultsFilename);
		IJ.log(message);
	}

	/** get RMDA12 Overlay */
	public Overlay getOverlay(Color color) {
		float lineWidth = 2;
		
		//RMDA12
		OvalRoi rmda12ImageOverlay = new OvalRoi (rmdaTestSpotCenterX - rmdaTestSpotRadius, rmdaTestSpotCenterY - rmdaTestSpotRadius, 2*rmdaTestSpotRadius, 2*rmdaTestSpotRadius);
		rmda12ImageOverlay.setStrokeWidth(lineWidth);
		rmda12ImageOverlay.setStrokeColor(color);

		Overlay ol = new Overlay();
		
		//add RMDA12 to ImageOverlay
		ol.add(rmda12ImageOverlay);
		
		return ol;
	}

	/** constructor for RMDA12Retina */
	public RMDA12Retina(FloatProcessor fp, Calibration calibration) {
		
		//input image
		this.fp = fp;
		this.calibration = calibration;

		//RMDA12 position: polar coordinates and radius
		testSpotRho = 12.0;
		// The polar angle is in degrees, counterclockwise from +x, so 90 places the spot straight
		// up from the calibrated origin at rho 12.
		testSpotTheta = 90;
		testSpotRadius = 1.0;
		
		// initialize() reads the spot fields, so they must be set before it runs.
		initialize();
		
	}

	/** called by constructor */	
	private void initialize() {
		//set default locale
		ourLocale = Locale.getDefault();

		//determine CSV separator by using the defined locale to determine the locale's decimal separator
		if (',' == new DecimalFormatSymbols(ourLocale).getDecimalSeparator()) csvSep = ';'; else csvSep = ',';

		//ArrayList with valid image values within the RMDA12
		values = new ArrayList<>();
		//statistics
		minValue  = Double.NaN;
		maxValue  = Double.NaN;
		meanValue = Double.NaN;
		stdevValue = Double.NaN;
		nValues = 0;
		
		// cos(90°) in double arithmetic is about 6e-17 rather than exactly 0, so x lands
		// effectively on the origin.
		CC_Point2D result = polar2Cartesian(new CC_Point2D(testSpotRho, testSpotTheta));
		rmdaTestSpotCenterX = calibration.getRawX(result.getX());
		// Passing the height lets getRawY undo an inverted-Y calibration.
		rmdaTestSpotCenterY = calibration.getRawY(result.getY(),fp.getHeight());
		// The radius in pixels equals getRawX(1) - xOrigin, which is 1 / pixelWidth. Example:
		// pixelWidth 0.02 gives 50 px.
		rmdaTestSpotRadius = calibration.getRawX(testSpotRadius) - calibration.xOrigin;	

		double mmPerUnit;
		String unit = calibration.getUnit();
		
		if ( "mm".equals(unit) ) {
			mmPerUnit = 1.0;
		} else if ( "degree".equals(unit) ) { 
			mmPerUnit = 0.200;
		} else if ( "visual degree".equals(unit) ) {
			mmPerUnit = 0.288;
		} else {
			// Any other unit aborts construction.
			throw new RuntimeException("RMDA12Retina: unrecognized unit : " + unit);
		} 
		// Only pixelWidth is used, so square pixels are assumed. Example: 0.02 degree per pixel ×
		// 0.200 gives 0.004 mm per pixel.
		mmPerPixel = calibration.pixelWidth * mmPerUnit;
		
	}

	// conversion between polar and cartesian coordinates	
	private CC_Point2D polar2Cartesian(CC_Point2D polar) {
		double r     = polar.getX();
		//angle, converted from degree to radians
		double theta = polar.getY() * Math.PI / 180.0;
		//conversion
		double x = r * Math.cos(theta);
		double y = r * Math.sin(theta);
		return new CC_Point2D(x, y);
    }
	
	private CC_Point2D cartesian2Polar(CC_Point2D cartesian) {
		double x     = cartesian.getX();
		double y = cartesian.getY();
		// This is the inverse of polar2Cartesian and returns the angle in degrees, between -180
		// and 180.
		double theta = Math.atan2(y,x) * 180.0 / Math.PI;
		double r = Math.sqrt(x*x+y*y);
		return new CC_Point2D(r, theta);
	}	
}
