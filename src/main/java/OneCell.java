import ij.IJ;
import ij.gui.Line;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Statistics and an overlay for one annular sector around the fovea, bounded by minRho/maxRho in
 * scaled units and minTheta/maxTheta in radians.
 */
public class OneCell
{
	private Locale ourLocale = Locale.GERMAN;
	private char csvSep = ';';

	private String message;


	// parameters passed to OneCell(); these are read-only-by-convention
	private int foveaX;
	private int foveaY;
	private double scaleX;
	private double scaleY;
	private double rotateBy;
	private double FD;
	private ImageProcessor vmIP;
	private double minRho;
	private double maxRho;
	private double minTheta;
	private double maxTheta;

	// copy of parameters and some derived values
	private double nZone;
	// store midLineAngle instead of accumulate values
	private double midLineAngle;
	private double angularHalfWidth;


	/**
	 * Report statistics
	 */
	public void report( FloatProcessor fp, String dir, String caseID, String modality )
	{
		double pixVal   ;
		double angle    ;
		double rho      ;
		double theta    ;
		double dx	;
		double dy	;
		double rdx	;
		double rdy	; // rotated dx,dy

		ArrayList<Double> values = new ArrayList<Double>();

		for (int py=0; py<fp.getHeight(); py++ )
		{
			dy = (py-foveaY)*scaleY;
			for (int px=0; px<fp.getWidth(); px++ )
			{
				// reject pixel out of mask
				if (null != vmIP && vmIP.getPixelValue(px,py) >= 128.) continue;
				dx = (px-foveaX)*scaleX;

				// Rotate the offset by rotateBy; e.g. rotateBy = π/2 maps (dx,dy) = (1,0) to
				// (0,1). getOverlay() subtracts rotateBy to draw in image angles.
				rdx = dx*Math.cos(rotateBy) - dy*Math.sin(rotateBy);
				rdy = dx*Math.sin(rotateBy) + dy*Math.cos(rotateBy);

				rho = Math.sqrt(rdx*rdx + rdy*rdy);
				// Angle in (-π, π], with image y pointing down, so positive angles lie below the
				// fovea.
				theta = Math.atan2(rdy,rdx);

				// the minRadius is included; the maxRadius is excluded
				if ( rho < minRho
				||   rho >= maxRho
				) continue;

				// Wrap the difference into [-π, π] so zones straddling ±180° work; e.g. theta
				// -170°, midline 170° gives -340°, which becomes 20°. Without the wrap, one side
				// of such a zone would be dropped.
				angle = theta - midLineAngle;
				while ( angle < -Math.PI ) angle += 2.*Math.PI;
				while ( angle >  Math.PI ) angle -= 2.*Math.PI;
				// Both angular edges are inclusive. If maxTheta is less than minTheta the half
				// width is negative and no pixel passes. A span of 2π or more accepts every angle.
				if ( Math.abs(angle) > angularHalfWidth ) continue;

				pixVal = fp.getPixelValue(px,py);

				// NaN pixels are skipped, so they never reach the statistics and are not counted
				// in N.
				if ( ! Double.isNaN(pixVal))
				{
					values.add(pixVal);
				}
			}
		}

		// summary on average, stdev, min, max, N
		double Min_location   = computeMin  ( values );
		double Max_location   = computeMax  ( values );
		double Mean_location  = computeMean ( values );
		double Stdev_location = computeStdev( values );
		int    N_location     = values.size();

		PrintStream ps=null;
		// dir is concatenated directly, so it must end with a path separator. An existing file is
		// overwritten.
		String psFName=dir + "OneCell_" + caseID + "_" + modality + ".csv";
		try
		{
			ps = new PrintStream(psFName);
			// The SEP= line tells spreadsheet programs which separator the file uses.
			String sepCSV = String.format(ourLocale, "SEP=%c", csvSep );
			IJ.log(sepCSV);
			ps.printf("%s\n",sepCSV);

			// '@' is a placeholder that is swapped for csvSep, so header and data use the same
			// separator.
			String headline = String.format(ourLocale, "caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@N");
			String header = headline.replace('@',csvSep);
			ps.printf("%s\n",header);
		}
		catch ( Exception e )
		{
			new MessageDialog(null, "ERROR", "Could not write " + psFName);
			return;
		}

		// put results into one line
		//
		String line = String.format(ourLocale, "%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
						caseID,
						modality,
						"OneCell",
						0,
						minRho,
						maxRho,
						minTheta * 180. / Math.PI,
						maxTheta * 180. / Math.PI,
						Mean_location,
						Stdev_location,
						Min_location,
						Max_location,
						N_location);
		String lineCSV = line.replace('@',csvSep);
		IJ.log(lineCSV);
		ps.printf("%s\n",lineCSV);

		ps.close();

		this.message=String.format(ourLocale,"wrote \"%s\"", psFName );
		IJ.log(message);
	}

	/**
	 * visual inspection of measurement zones: draw PolygonRoi at imp
	 */
	public Overlay getOverlay(Color color)
	{
		float strokeWidth = 2;

		double rr;
		int nRoi = 64;

		// paint inner border
		rr = minRho / scaleX;
		float xRoi[] = new float[nRoi];
		float yRoi[] = new float[nRoi];
		double a;
		for ( int i=0; i<nRoi; i++)
		{
			// a runs from maxTheta down to minTheta, turned back by rotateBy as in report()
			a = (i*minTheta+(nRoi-i-1)*maxTheta)/(nRoi-1) - rotateBy;
			xRoi[i] = (float) ( foveaX + rr*Math.cos(a) );
			yRoi[i] = (float) ( foveaY + rr*scaleX/scaleY*Math.sin(a) );
		}
		Roi polyRoi = new PolygonRoi(xRoi, yRoi, Roi.POLYLINE);
		polyRoi.setStrokeWidth(strokeWidth);
		Roi.setColor(color);

		// paint outer border
		rr = maxRho / scaleX;
		for ( int i=0; i<nRoi; i++)
		{
			// a runs from maxTheta down to minTheta, turned back by rotateBy as in report()
			a = (i*minTheta+(nRoi-i-1)*maxTheta)/(nRoi-1) - rotateBy;
			xRoi[i] = (float) ( foveaX + rr*Math.cos(a) );
			yRoi[i] = (float) ( foveaY + rr*scaleX/scaleY*Math.sin(a) );
		}
		Roi polyRoi2 = new PolygonRoi(xRoi, yRoi, Roi.POLYLINE);
		polyRoi2.setStrokeWidth(strokeWidth);
		Roi.setColor(color);

		// paint left border
		double x1,y1,x2,y2;
		rr = minRho / scaleX;
		x1=rr*Math.cos(minTheta-rotateBy);
		y1=rr*scaleX/scaleY*Math.sin(minTheta-rotateBy);
		rr = maxRho / scaleX;
		x2=rr*Math.cos(minTheta-rotateBy);
		y2=rr*scaleX/scaleY*Math.sin(minTheta-rotateBy);
		Roi lineRoi = new Line(foveaX+x1,foveaY+y1,foveaX+x2,foveaY+y2);
		lineRoi.setStrokeWidth(strokeWidth);
		Roi.setColor(color);

		// paint right border
		rr = minRho / scaleX;
		x1=rr*Math.cos(maxTheta-rotateBy);
		y1=rr*scaleX/scaleY*Math.sin(maxTheta-rotateBy);
		rr = maxRho / scaleX;
		x2=rr*Math.cos(maxTheta-rotateBy);
		y2=rr*scaleX/scaleY*Math.sin(maxTheta-rotateBy);
		Roi lineRoi2 = new Line(foveaX+x1,foveaY+y1,foveaX+x2,foveaY+y2);
		lineRoi2.setStrokeWidth(strokeWidth);
		Roi.setColor(color);

		// construct overlay of roi's
		Overlay overlay = new Overlay();
		// At minRho 0 the inner arc collapses to the fovea, so it is drawn only for a positive
		// radius.
		if      ( minRho > 0)        overlay.add(polyRoi);
		                             overlay.add(polyRoi2);
		// Radial edges are drawn only when the zone is narrower than a full circle.
		if ( maxTheta - minTheta < 2*Math.PI )
		{
		                             overlay.add(lineRoi);
		                             overlay.add(lineRoi2);
		}

		// paint fovea position into overlay
		double markRadius = 0.5;
		// With rotateBy 0 the mark centre lies (FD+markRadius)/scaleX pixels left of the fovea.
		double markX = foveaX - (FD+markRadius)*Math.cos(rotateBy)/scaleX;
		double markY = foveaY - (FD+markRadius)*Math.sin(rotateBy)/scaleY;
		double markRadiusX = markRadius / scaleX;

		// OvalRoi takes the top-left corner and the size, so the radii are subtracted from the
		// centre and doubled.
		Roi ovalRoi = new OvalRoi(
						markX -   (markRadiusX ),
						markY -   (markRadius / scaleY),
						2*(markRadiusX ),
						2*(markRadius / scaleY));
		Roi.setColor(color);
		ovalRoi.setStrokeWidth(strokeWidth);
		overlay.add(ovalRoi);

		return overlay;
	}

	/**
	 * compute statistics of one measurement cell
	 *
	 * @param foveaX	- fovea in image coordinates
	 * @param foveaY	- fovea in image coordinates
	 * @param scaleX	- pixelWidth * MagFakt for foveale width in µm per pixel
	 * @param scaleY	- pixelHeight * MagFakt for foveale height in µm per pixel
	 * @param fd	- fovea to left edge
	 * @param rotateBy	- rotation of measurement zone
	 * @param vmIP	- null: do not mask, else mask (=valueMask); pixels with value >= 128 are excluded
	 * @param minRho	- minimal distance of pixel from fovea
	 * @param maxRho	- maximum distance of pixel from fovea
	 * @param minTheta	- angle, see maxTheta
	 * @param maxTheta	- angles measured to Java coordinate system: reversed y axis, positive is down
	 */
	public OneCell(
			int foveaX,
			int foveaY,
			double scaleX,
			double scaleY,
			double fd,
			double rotateBy,
			ImageProcessor vmIP,
			double minRho,
			double maxRho,
			double minTheta,
			double maxTheta
			)
	{
		// automagically pick appropriate localization setting
		ourLocale = Locale.getDefault();
		// Pick the CSV separator so it never equals the decimal separator, e.g. with German "1,5"
		// the separator is ';'.
		if (',' == new DecimalFormatSymbols(ourLocale).getDecimalSeparator())
		{
			csvSep = ';';
		}
		else
		{
			csvSep = ',';
		}

		// copy all the parameters
		this.foveaX	= foveaX;
		this.foveaY	= foveaY;
		this.scaleX	= scaleX;
		this.scaleY	= scaleY;
		this.rotateBy	= rotateBy;
		this.FD	= fd;
		this.vmIP	= vmIP;
		this.minRho	= minRho;
		this.maxRho	= maxRho;
		this.minTheta = minTheta;
		this.maxTheta	= maxTheta;

		// derive some values
		this.nZone	= 0;

		// store midLineAngle instead of accumulate values
		this.midLineAngle = 0.5 * ( minTheta + maxTheta );
		// report() accepts a pixel when its angle lies within angularHalfWidth of the midline.
		this.angularHalfWidth = 0.5 * (maxTheta - minTheta);
	}

	/*
	* computeMin
	*/
	private double computeMin( ArrayList<Double> values )
	{
		// Empty input gives NaN rather than the infinite start value.
		if (0 == values.size()) return Double.NaN;

		double minVal = Double.POSITIVE_INFINITY;

		double value;
		Iterator<Double> it = values.iterator () ;
		while (it.hasNext ())
		{
			value= it.next().doubleValue();
			if ( minVal > value) minVal = value;
		}
		return minVal;
	}

	/*
	* computeMax
	*/
	private double computeMax( ArrayList<Double> values )
	{
		if (0 == values.size()) return Double.NaN;

		double maxVal = Double.NEGATIVE_INFINITY;

		double value;
		Iterator<Double> it = values.iterator () ;
		while (it.hasNext ())
		{
			value= it.next().doubleValue();
			if ( maxVal < value) maxVal = value;
		}
		return maxVal;
	}

	/*
	* computeMean
	*/
	private double computeMean( ArrayList<Double> values )
	{
		if (0 == values.size()) return Double.NaN;

		double sumVal = 0;

		double value;
		int nVal = 0;
		Iterator<Double> it = values.iterator () ;
		while (it.hasNext ())
		{
			value= it.next().doubleValue();
			nVal++;
			sumVal += value;
		}
		if ( nVal < 1) return Double.NaN;
		return sumVal / nVal;
	}

	/*
	* computeStdev
	*/
	private double computeStdev( ArrayList<Double> values )
	{
		if (0 == values.size()) return Double.NaN;

		// 1st pass: compute Mean
		double mean = computeMean(values);

		// 2nd pass: compute Stdev
		double sumSq = 0;

		double value;
		int nVal = 0;
		Iterator<Double> it = values.iterator () ;
		while (it.hasNext ())
		{
			value= it.next().doubleValue();
			nVal++;
			sumSq += (value - mean) * (value - mean);
		}
		if ( nVal < 1) return Double.NaN;
		// Divides by N, not N-1; e.g. values 1 and 3 give mean 2, sumSq 2, stdev 1.
		return Math.sqrt(sumSq / nVal);
	}

	/*
	* equals compares all parameters except vmIP
	*/
	public boolean equals ( Object obj)
	{
		if ( this == obj ) return true;
		if ( null == obj ) return false;
		if ( this.getClass() != obj.getClass() ) return false;

		OneCell that = (OneCell) obj;

		// vmIP is not compared; doubles are compared with ==.
		return (
				this.foveaX   == that.foveaX   &&
				this.foveaY   == that.foveaY   &&
				this.scaleX   == that.scaleX   &&
				this.scaleY   == that.scaleY   &&
				this.FD   == that.FD   &&
				this.rotateBy == that.rotateBy &&
				this.minRho   == that.minRho   &&
				this.maxRho   == that.maxRho   &&
				this.minTheta == that.minTheta &&
				this.maxTheta == that.maxTheta
			);
	}

	/*
	* hashCode
	*/
	public int hashCode ()
	{
		// Uses the same fields as equals(), again without vmIP.
		int result = 1;
		result = 17 * result + new Integer( this.foveaX   ).hashCode();
		result = 19 * result + new Integer( this.foveaY   ).hashCode();
		result = 23 * result + new Double ( this.scaleX   ).hashCode();
		result = 29 * result + new Double ( this.scaleY   ).hashCode();
		result = 31 * result + new Double ( this.FD   ).hashCode();
		result = 37 * result + new Double ( this.rotateBy ).hashCode();
		result = 37 * result + new Double ( this.minRho   ).hashCode();
		result = 37 * result + new Double ( this.maxRho   ).hashCode();
		result = 37 * result + new Double ( this.minTheta ).hashCode();
		result = 37 * result + new Double ( this.maxTheta ).hashCode();

		return result;
	}

	/*
	* toString
	*/
	public String toString ()
	{
		String result = "[" ;

		result += "[" + foveaX   +"]";
		result += "[" + foveaY   +"]";
		result += "[" + scaleX   +"]";
		result += "[" + scaleY   +"]";
		result += "[" + FD   +"]";
		result += "[" + rotateBy +"]";
		result += "[" + minRho   +"]";
		result += "[" + maxRho   +"]";
		result += "[" + minTheta +"]";
		result += "[" + maxTheta +"]";
		result += "]" ;

		return result;
	}

}
