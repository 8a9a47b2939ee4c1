/*
 * Samples a float image at 37 points on a horizontal line through the calibrated origin, placed at
 * fixed eccentricities in millimetres, and either writes the interpolated values to a CSV file or
 * draws the points as small circles. The constructor copies the default eccentricities and calls
 * initialize, which derives millimetres per pixel from the calibration unit and converts each
 * eccentricity into pixel coordinates in x and y. report and getOverlay both read those
 * coordinates, and a unit that is not recognised makes the constructor throw.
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
import java.util.Locale;

public class	HorizontalMeridianRetina {

    private	Locale			ourLocale = Locale.GERMAN;
    private char			csvSep = ';';

    private	String			message;
    
    private FloatProcessor		fp;
    private Calibration			calibration;
    
    private double				foveaX;
    private double				foveaY;
    
    /**
     * Millimetres spanned by one pixel width; an eccentricity is divided by this to get its pixel
     * offset.
     */
    private double				mmPerPixel;
    private double				mmPerUnit;
    
    /*  zones define the retinal points.
        Each point is defined by its eccentricity in mm
    */
    private	double[]	eccentricities;
    /**
     * Negative values lie at smaller x than the origin; the spacing is 0.05 mm near zero and
     * widens to 1 mm beyond ±1 mm.
     */
    private	double[]	defaultEccentricities = {
    	-7.0, -6.0, -5.0, -4.0, -3.0, -2.0, -1.0, -0.9, -0.8, -0.7, -0.6, -0.5, -0.4, -0.3, -0.2, -0.15, -0.1, -0.05,
    	0.0, 0.05, 0.1, 0.15, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0
    };
    private	double []		x;
    private	double []		y;
    private	double []		values;
    
    private	double	sampleAt( double x, double y ) {
		// Interpolates between neighbouring pixels, so points at fractional positions get a
		// blended value; it reads the processor given to the constructor.
		return fp.getInterpolatedValue(x, y);
	}
	
	public void report(
		FloatProcessor fp,
		String dataDirectory,
		String subjectID,
		String scanID
	) {
	
		double[]	samples = new double[ eccentricities.length ];
	    for ( int ii = 0; ii < eccentricities.length; ++ii ) {
	    	samples[ii] = sampleAt( x[ii], y[ii] );
	    }

		PrintStream         out = null;
		final String        fName = dataDirectory + 
			"HorizontalMeridianRetina_" + subjectID + "_" + scanID + ".csv";

		try {
		 	out = new PrintStream(fName);
			 String header = String.format(ourLocale,
				 "SEP=%c",
				 csvSep 
			);
			IJ.log(header);
			out.printf("%s\n", header );
			String title = String.format(ourLocale,
				"eccentricity (mm)@%s@%s", subjectID, scanID
			).replace('@', csvSep);
		 	IJ.log(title);
		 	out.printf("%s\n", title);
	    } catch (Exception e) {
        	new MessageDialog( null, "ERROR", "Could not write " + fName );
          	return;
        }

        for ( int ii = 0; ii < eccentricities.length; ++ii ) {
			// Each row pairs an eccentricity with its sample, and %f writes six decimals in the
			// locale's own format.
			String dataLine = String.format(ourLocale, 
				"%f@%f",
				eccentricities[ii], samples[ii]
			).replace('@', csvSep);
			IJ.log(dataLine);
			out.printf("%s\n", dataLine);
        }
		out.close();
		message = String.format( ourLocale, "wrote \"%s\"", fName );
		IJ.log(message);
	}

	public Overlay getOverlay( Color color ) {
		Overlay	rslt = new Overlay();
		Roi[]	roi = new Roi[eccentricities.length]; 
		// Each point is drawn as a circle 3 pixels across, centred on the point, with stroke width
		// 1.5.
		double	diameter = 3.0;
		double	radius = 0.5 * diameter;
		float	defaultLineWidth = (float)radius;
		for(int ii = 0; ii < eccentricities.length; ++ii) {
			roi[ii] = new OvalRoi(
				x[ii] - radius,
				y[ii] - radius,
				diameter,
				diameter
			);
			roi[ii].setStrokeWidth( defaultLineWidth );
			roi[ii].setStrokeColor( color );
			rslt.add(roi[ii]);
		}
		return rslt;
	}
	
	public HorizontalMeridianRetina( FloatProcessor fp, Calibration calibration ) {
		this.fp = fp;
		this.calibration = calibration;
		this.eccentricities = new double[ defaultEccentricities.length ];
		for ( int ii = 0; ii < defaultEccentricities.length; ++ii ) {
			eccentricities[ii] = defaultEccentricities[ii];
		}
		initialize();
	}
	
	private void initialize() {
	
IJ.log( "initialize()" );

	    ourLocale = Locale.getDefault();
		if ( ',' == new DecimalFormatSymbols(ourLocale).getDecimalSeparator() ) {
		    csvSep = ';';
		} else {
		    csvSep = ',';
		}

IJ.log( "calibration" );

		String unit = calibration.getUnit();
		// One degree maps to 0.2 mm and one visual degree to 0.288 mm; any other unit string
		// throws.
		if ( "mm".equals(unit) ) {
			mmPerUnit = 1.0;
		} else if ( "degree".equals(unit) ) {
			mmPerUnit = 0.2;
		} else if ( "visual degree".equals(unit) ) {
			mmPerUnit = 0.288;
		} else { 
			throw new RuntimeException("HorizontalMeridianRetina: unrecognized unit : " + unit );
		}
		// Example: unit degree with pixelWidth 0.05 gives mmPerPixel 0.01, so eccentricity -7.0
		// lands 700 pixels left of the origin.
		mmPerPixel = mmPerUnit * calibration.pixelWidth;
		
IJ.log( "fovea" );

		// The fovea is taken to be the calibrated origin; getRawY gets the image height so that an
		// inverted y axis is handled.
		double	foveaRawX = calibration.getRawX(0.0);
		double	foveaRawY = calibration.getRawY(0.0,fp.getHeight());
		
IJ.log( "eccentricities.length =" + eccentricities.length );

		x = new double[ eccentricities.length ];
		y = new double[ eccentricities.length ];
		for ( int ii = 0; ii < eccentricities.length; ++ii ) {
IJ.log( "e = " + ii );

			x[ii] = foveaRawX + eccentricities[ii]/mmPerPixel; 
			// Every point shares the fovea's row, so only x changes along the meridian.
			y[ii] = foveaRawY;
		}
IJ.log( "initialize succeeds" );
	}
	
}
