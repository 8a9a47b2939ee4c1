/*
 * Samples a float image in eleven small pixel squares lying along a line through the fovea,
 * summarises each square's values, and either writes the results to a locale-aware CSV file or
 * draws the squares as an overlay. The constructor fixes the geometry: zone distances in minRho,
 * directions in midLineAngle and a half width of 2 pixels, and it picks the CSV separator from the
 * default locale. report and getOverlay turn each zone's polar position plus rotateBy into a pixel
 * centre with the same arithmetic, so the drawn squares are exactly the sampled ones. equals,
 * hashCode and toString use only the six scalar constructor arguments.
 */
import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class	HorizontalMeridian {

    /**
     * Both initial values are replaced in the constructor from the default locale.
     */
    private	Locale			ourLocale = Locale.GERMAN;
    private char			csvSep = ';';

    private	String			message;
    
    /**
     * Pixel position of the fovea; each zone's offset is added to it after division by scaleX or
     * scaleY.
     */
    private int				foveaX;
    private int				foveaY;
    /**
     * Acts as units per pixel, since a distance rho becomes rho/scaleX pixels, so the minRho
     * values are in the same units as these scales.
     */
    private double			scaleX;
    private double			scaleY;
    /**
     * Used only by equals, hashCode and toString.
     */
    private double			FD;
    /**
     * Radians added to every zone's midLineAngle before the zone is placed.
     */
    private double			rotateBy;
    /**
     * Optional mask; when it is non-null, any pixel whose mask value is 128 or more is left out of
     * the statistics.
     */
    private	ImageProcessor	vmIP;
    /*  zones define the retinal sample squares.
        Zone i is a square of half width squareHalfWidth[i] pixels, centred
        at distance minRho[i] from the fovea in the direction midLineAngle[i].
        angularHalfWidth[i] and maxRho[i] give the reported extent of the zone.
    */
    private	int			nZones;
	private	double[]	sumZone;
	private	double[]	sum2Zone;
	private	int[]		nZone;
    private	double [] 	midLineAngle;
    private	double []	angularHalfWidth;
    private	double[]	minRho;
    private	double[]	maxRho;
    private	int[]		squareHalfWidth;
    
    public HorizontalMeridian(
    	int foveaX, 
    	int foveaY, 
    	double scaleX, 
    	double scaleY, 
    	double FD, 
    	double rotateBy,
    	ImageProcessor vmIP
	) {

	    ourLocale = Locale.getDefault();
		// Locales that write decimals with a comma get ';' as the column separator, so the %6.3f
		// fields cannot split a number; all others get ','.
		if ( ',' == new DecimalFormatSymbols(ourLocale).getDecimalSeparator() ) {
		    csvSep = ';';
		} else {
		    csvSep = ',';
		}

	    this.foveaX = foveaX;
	    this.foveaY = foveaY;
	    this.scaleX = scaleX;
	    this.scaleY = scaleY;
	    this.FD = FD;
	    this.rotateBy = rotateBy;
	    this.vmIP = vmIP;
	    
	    /*  zones lie on the horizontal meridian:
	        the first five at angle PI, the rest at angle 0
	    */
	    minRho = new double[] { 
	    	2.5, 2.0, 1.5, 1.0, 0.5,   0.0, 0.5, 1.0, 1.5, 2.0, 2.5
	    };
	    // Zones 0 to 4 lie along angle PI and zones 5 to 10 along angle 0; zone 5, at distance 0,
	    // is centred on the fovea itself.
	    double[]	zoneStart = new double[] {
			Math.PI, Math.PI, Math.PI, Math.PI, Math.PI,
			0.0, 0.0, 0.0, 0.0, 0.0, 0.0
		};
		nZones = minRho.length;
		nZone = new int[nZones];
		midLineAngle = new double[nZones];
		angularHalfWidth = new double[nZones];
		maxRho = new double[nZones];
		squareHalfWidth = new int[nZones];
		// Each zone gets a 5x5 square, and because maxRho equals minRho and angularHalfWidth stays
		// 0, the reported extents collapse to a single point.
		for ( int ii = 0; ii < nZones; ++ii ) {
			nZone[ii] = 0;
			squareHalfWidth[ii] = 2;
			midLineAngle[ii] = zoneStart[ii];
			maxRho[ii] = minRho[ii];
		}
    }	    
	
	/*	statistical subroutines	*/
	private double computeMin( ArrayList<Double> data ) {
		// Empty input yields NaN instead of the starting infinity.
		if (0 == data.size() ) {
			return Double.NaN;
		}
		double	rslt = Double.POSITIVE_INFINITY;
		for ( double value : data ) {
			if ( rslt > value ) rslt = value;
		}
		return rslt;
	}
	
	private double computeMax( ArrayList<Double> data ) {
		if ( 0 == data.size() ) {
			return Double.NaN;
		}
		double	rslt = Double.NEGATIVE_INFINITY;
		for ( double value : data ) {
			if ( rslt < value ) rslt = value;
		}
		return rslt;
	}
	
	private double computeMean( ArrayList<Double> data ) {
		if ( 0 == data.size() ) {
			return Double.NaN;
		}
		double	sum = 0.0;
		int	ii = 0;
		for ( double value : data ) {
			sum += value;
			ii++;
		}
		return (ii<1) ? Double.NaN : sum / ii;
	}
	
	/**
	 * Population deviation, dividing by n rather than n-1, so a single sample gives 0.
	 */
	private double computeStdev( ArrayList<Double> data ) {
		if ( 0 == data.size() ) {
			return Double.NaN;
		}
		double	mean = computeMean( data );
		double	sum = 0.0;
		int	ii = 0;
		for ( double value : data ) {
			double	d = value - mean;
			sum += d*d;
			ii++;
		}
		return (ii<1) ? Double.NaN : Math.sqrt( sum / ii );
	}
	
    public void report(
        FloatProcessor fp, 
        String dataDirectory, 
        String subjectID, String scanID
    ) {

        // One list per zone, filled in zone order so that list ii belongs to minRho[ii].
        ArrayList< ArrayList<Double> >   dataLists = new ArrayList< ArrayList<Double> >();
        for ( int ii = 0; ii < nZones; ++ii ) {
            dataLists.add( new ArrayList<Double>() );
        }
        for ( int ii = 0; ii < nZones; ++ii ) {
			double	rho = minRho[ii];
			double	theta = midLineAngle[ii];
			double	dx = rho * Math.cos(theta + rotateBy);
			double	dy = rho * Math.sin(theta + rotateBy);
			// Example: rho 1.0, theta PI, rotateBy 0 and scaleX 0.01 give dx -1.0 and cx = foveaX
			// - 100; the int cast truncates toward zero, so a fractional offset is pulled toward
			// the fovea.
			int		cx = foveaX + (int)(dx/scaleX);
			int		cy = foveaY + (int)(dy/scaleY);
			for ( int j = -squareHalfWidth[ii]; j <= squareHalfWidth[ii]; ++j ) {
				int y = cy + j;
				// Pixels outside the image are skipped, so a square near an edge gives fewer than
				// 25 samples and n reports the real count.
				if ( y < 0 || fp.getHeight() <= y ) continue;
				for ( int i = -squareHalfWidth[ii]; i <= squareHalfWidth[ii]; ++i ) {
					int x = cx + i;
					if ( x < 0 || fp.getWidth() <= x ) continue;
					if ( null != vmIP ) {
						if (  vmIP.getPixelValue(x, y) >= 128) continue;
					}
					double	pixelValue = fp.getPixelValue( x, y );
					// NaN pixels are dropped so they cannot turn the mean, min or max into NaN.
					if ( Double.isNaN(pixelValue) ) continue;
					dataLists.get(ii).add( pixelValue );
				}
			}
        }
        double[]	minimum = new double[nZones];
        double[]	maximum = new double[nZones];
        double[]	mean = new double[nZones];
        double[]	stdev = new double[nZones];
        int[]		n = new int[nZones];
        for ( int ii = 0; ii < nZones; ++ii ) {
        	ArrayList<Double>	data = dataLists.get(ii);
        	minimum[ii] = computeMin( data );
        	maximum[ii] = computeMax( data );
	    	mean[ii] = computeMean( data );
	    	stdev[ii] = computeStdev( data );
	    	n[ii] = data.size();
        }

		PrintStream         out = null;
		final String        fName = dataDirectory + 
			"HorizontalMeridian_" + subjectID + "_" + scanID + ".csv";
		// generate a CSV file
		try {
		 	// The name is joined without a path separator, so dataDirectory must already end with
		 	// one.
		 	out = new PrintStream(fName);
			 // The first line, SEP= followed by the separator, states the column separator for
			 // spreadsheet programs that read such a line.
			 String header = String.format( ourLocale,
			 	"SEP=%c",
			 	csvSep
			 );
			IJ.log(header);
		 	out.printf("%s\n", header );
			String title = String.format( ourLocale,
				"caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@N"
			).replace('@', csvSep);
		 	IJ.log(title);
		 	out.printf("%s\n", title);
        } catch (Exception e) {
        	// If the file cannot be opened, a dialog is shown and nothing else is written.
        	new MessageDialog( null, "ERROR", "Could not write " + fName );
          	return;
        }
        String gridName = "HorizontalMeridian";
        for ( int ii = 0; ii < nZones; ++ii ) {
			// Angles are reported in degrees without rotateBy: for zone 0, midLineAngle PI gives
			// 180.000 for both minTheta and maxTheta.
			double	start = midLineAngle[ii] - angularHalfWidth[ii];
			double	end = midLineAngle[ii] + angularHalfWidth[ii];
			// Fields are joined with '@' and then replaced by csvSep, so any '@' inside subjectID
			// or scanID also becomes a separator.
			String dataLine = String.format(ourLocale, "%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
			subjectID,
			scanID,
			gridName,
				ii, minRho[ii], maxRho[ii], 180.0 * start / Math.PI, 180.0 * end / Math.PI, mean[ii], stdev[ii], minimum[ii], maximum[ii], n[ii]
			).replace('@', csvSep);
			IJ.log(dataLine);
			out.printf("%s\n", dataLine);
        }
		out.close();
		message = String.format( ourLocale, "wrote \"%s\"", fName );
		IJ.log(message);
    }
    
    public Overlay getOverlay(Color color) {
		float	defaultLineWidth = 2.0f;
    	Overlay	rslt = new Overlay();
        for ( int ii = 0; ii < nZones; ++ii ) {
			double	rho = minRho[ii];
			double	theta = midLineAngle[ii];
			double	dx = rho * Math.cos(theta + rotateBy);
			double	dy = rho * Math.sin(theta + rotateBy);
			int		cx = foveaX + (int)(dx/scaleX);
			int		cy = foveaY + (int)(dy/scaleY);
        	// The Roi starts at cx-2, cy-2 with side 5, covering the same pixels the sampling loop
        	// in report visits.
        	Roi	block = new Roi( 
        		cx - squareHalfWidth[ii],
        		cy - squareHalfWidth[ii],
        		1 + 2 * squareHalfWidth[ii],
        		1 + 2 * squareHalfWidth[ii]
        	);
	        block.setStrokeWidth(defaultLineWidth);
    	    block.setStrokeColor(color);
        	rslt.add(block);
        }
        return rslt;
    }
    @Override
    public boolean equals(Object obj) {

        if ( this == obj) return true;

        if ( null == obj) return false;
        
        // Equality ignores vmIP and the zone arrays; the zone arrays are identical for every
        // instance.
        if ( getClass() != obj.getClass()) return false;

        HorizontalMeridian         other = (HorizontalMeridian)obj;
        
        return ( foveaX == other.foveaX &&
                 foveaY == other.foveaY &&
				 scaleX == other.scaleX &&
				 scaleY == other.scaleY &&
				 FD == other.FD &&
				 rotateBy == other.rotateBy);
    }
    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, multiplying by a different prime at
        // each step.
        int     result = 1;
      
        result = 17 * result + (new Integer(foveaX)).hashCode();
        result = 19 * result + (new Integer(foveaY)).hashCode();
        result = 23 * result + (new Double(scaleX)).hashCode();
        result = 29 * result + (new Double(scaleY)).hashCode();
        result = 31 * result + (new Double(FD)).hashCode();
        result = 37 * result + (new Double(rotateBy)).hashCode();
        
        return result;
    }
    
    @Override
    public String toString() {
        // Produces the form [[foveaX][foveaY][scaleX][scaleY][FD][rotateBy]].
        String      rslt = "[" + "[" + foveaX + "]";
        rslt += "[" + foveaY + "]";
        rslt += "[" + scaleX + "]";
        rslt += "[" + scaleY + "]";
        rslt += "[" + FD + "]";
        rslt += "[" + rotateBy + "]";
        rslt += "]";

        return rslt;
    }
}
