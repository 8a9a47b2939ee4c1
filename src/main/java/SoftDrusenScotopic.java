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

/**
 * Samples a fixed grid of circular target areas, placed in degrees around the fovea, from a float
 * image. It reports the min, max, mean, stdev and pixel count per area as CSV and can draw the
 * areas as an overlay.
 */
public class SoftDrusenScotopic
{
  /**
   * Replaced by the default locale in initialize(); every constructor calls it.
   */
  private Locale ourLocale = Locale.GERMAN; // decimal point = comma

  /**
   * Replaced in initialize(): ';' when the locale's decimal separator is a comma, otherwise ','.
   */
  private char csvSep = ';'; // comma-separated item character

  private String message;

  // specification

  private int foveaX;        // in pixels
  private int foveaY;        // in pixels

  private double scaleX;     // size per pixel, in mm
  private double scaleY;     // size per pixel, in mm

  private int width;         // in pixels  
  private int angle;         // in degrees  
  private double FD;         // in mm

  private double rotateBy;   // in degrees (by which the image has been rotated)

  private ImageProcessor vmIP;

  private double low;        // low cutoff for values
  private double high;       // high cutoff for values

  // displays

  private double pixelsPerDegree;
  private double mmPerDegree;

  /** X,Y coordinates (in degrees) of centers of circular target areas */
  ArrayList<Double>centerXs;
  ArrayList<Double>centerYs;

  /** Diameter of target areas in degrees */
  double targetDiameter;

  /** values in a circular region */
  ArrayList<ArrayList<Double>> values = new ArrayList<ArrayList<Double>>();

  private ArrayList<Double> minValue, maxValue;
  private ArrayList<Double> meanValue, stdevValue;   // compute mean and stdev from available values
  private ArrayList<Integer> nValues;                // number of values found

  /*****************************************************************/

  /** actual values found in target areas, write to a file */

  public void report(FloatProcessor floatProcessor, String project, String caseID, String modality)
  {

    int w = floatProcessor.getWidth();
    int h = floatProcessor.getHeight();

    values = new ArrayList<ArrayList<Double>>();
    minValue = new ArrayList<Double>();
    maxValue = new ArrayList<Double>();
    meanValue = new ArrayList<Double>();
    stdevValue = new ArrayList<Double>();
    nValues = new ArrayList<Integer>();

    // centerXs and centerYs are paired by index and must have the same length.
    for (int i = 0; i < centerXs.size(); i++)
    {
      double degX = centerXs.get(i);
      double degY = centerYs.get(i);

      // Degrees become pixels from the fovea, and the cast truncates toward zero. Example: width
      // 768 and angle 30 give 25.6 px/deg, so degX = +4 gives foveaX + 102.
      int px = (int)(foveaX + degX * pixelsPerDegree);
      // Subtracted because positive degY points up while image rows grow downward.
      int py = (int)(foveaY - degY * pixelsPerDegree);
      // With 25.6 px/deg, the 1.7 degree diameter gives a radius of 21.76 px.
      double radius = targetDiameter * pixelsPerDegree / 2;
      double d2 = radius*radius;

      ArrayList<Double> tmpValues = new ArrayList<Double>();

      // The bounding box gets one extra pixel on the high side so truncation cannot clip the
      // circle; pixels outside the circle are rejected by the distance test.
      int minX = (int)(px - radius);
      int maxX = (int)(px + radius + 1);
      int minY = (int)(py - radius);
      int maxY = (int)(py + radius + 1);
      for (int y=minY; y<=maxY; y++)
      {
        if (y<0 || y>=h) continue;
        double dy2 = (y-py)*(y-py);
        for (int x=minX; x<=maxX; x++)
        {
          if (x<0 || x>=w) continue;
          double dx2 = (x-px)*(x-px);
          if (dx2 + dy2 <= d2) // inside circle
          {
            double v = floatProcessor.getPixelValue(x,y);
            // NaN and infinite pixels are skipped, so they are not counted in N.
            if (Double.isNaN(v) || Double.isInfinite(v)) continue;
            // Pixels whose VM image value is 128 or more are excluded. vmIP is read at the same
            // x,y, so it must cover the sampled area.
            if (null != vmIP && vmIP.getPixelValue(x,y) >= 128) continue;
            // Clamped values are still counted, so they pull the mean and stdev toward the
            // cutoffs.
            if (v < low) v = low;    // cut off low end
            if (v > high) v = high;  // cut off high end
            tmpValues.add(v);
          }
        }
      }

      // An area with no usable pixels gets NaN for all four statistics and N = 0.
      minValue.add(computeMin(tmpValues));
      maxValue.add(computeMax(tmpValues));
      meanValue.add(computeMean(tmpValues));
      stdevValue.add(computeStdev(tmpValues));
      nValues.add(tmpValues.size());
    }

    // make a report

    PrintStream ps = null;
    // project is prepended as is, so a directory prefix must end with a path separator.
    String csvFileName = project + "SoftDrusen(Scotopic)_" + caseID + "_" + modality +  ".csv";
    String str;
    try
    {
      // An existing file with this name is overwritten.
      ps = new PrintStream(csvFileName);

      // The "SEP=" line must be the first line so spreadsheet programs pick the separator from it.
      str = String.format(ourLocale, "SEP=%c", csvSep);
      IJ.log(str);
      ps.printf("%s\n", str);

      // '@' is a placeholder that becomes csvSep, so the header and the data rows always use the
      // same separator.
      str = String.format(ourLocale, 
      "caseID@modality@grid@seq@X(deg)@Y(deg)@Mean@Stdev@Min@Max@N").
      replace('@', csvSep);
      IJ.log(str);
      ps.printf("%s\n", str);

    }
    catch(Exception e)
    {
      // When the file cannot be created, nothing is written, but the statistics computed above are
      // kept.
      new MessageDialog(null, "ERROR", "Could not write " + csvFileName);
      return;
    }

    for (int i = 0; i < centerXs.size(); i++)
    {
      // Numbers are formatted with ourLocale, so their decimal separator never equals csvSep. seq
      // is 1-based.
      str = String.format(ourLocale, 
        "%s@%s@%s@%d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
        caseID, modality, "SoftDrusen(Scotopic)", i+1, 
        centerXs.get(i), centerYs.get(i),
        meanValue.get(i), stdevValue.get(i), minValue.get(i), maxValue.get(i), nValues.get(i)
      ).replace('@', csvSep);
      IJ.log(str);
      ps.printf("%s\n", str);
    }
    ps.close();

    message = String.format(ourLocale, "wrote \"%s\"", csvFileName);
    IJ.log(message);

  }

  /*****************************************************************/

  /** get an overlay with circular ROIs at the target positions **/

  public Overlay getOverlay(Color color)
  {

    // Uses the same degree-to-pixel conversion as report(), so each circle is drawn over the area
    // that was sampled.
    Overlay ret = new Overlay();
    Roi roi;

    float lineWidth = 2.0F;

    // put centers of the target areas in an OvalROI and display in overlay

    double diameter;
    for (int i = 0; i < centerXs.size(); i++)
      {
	double degX = centerXs.get(i);
	double degY = centerYs.get(i);
	int px = (int)(foveaX + degX * pixelsPerDegree);
	int py = (int)(foveaY - degY * pixelsPerDegree);
	diameter = targetDiameter * pixelsPerDegree;
	double radius = diameter / 2;
	// OvalRoi takes the top-left corner of the bounding box, hence the radius is subtracted from
	// the center.
	roi = new OvalRoi(px-radius, py-radius, diameter, diameter);
	roi.setStrokeWidth(lineWidth);
	roi.setStrokeColor(color);
	ret.add(roi);
      }

    return(ret);

  }

  /*****************************************************************/

  /** constructor */

  public SoftDrusenScotopic(
    int foveaX, int foveaY,          // position of the fovea in pixels
    double scaleX, double scaleY,    // scale of both dimensions in mm/pixel
    int width,                       // width (dimension in X-direction, in pixels)
    int angle,                       // total retina angle (in degreeees)
    double FD,                       // diameter in mm
    double rotateBy,                 // angle by which the image has been rotated (in degrees)  
    ImageProcessor vmIP              // VM image
  )
  {  
    this.foveaX = foveaX;
    this.foveaY = foveaY;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.width = width;
    this.angle = angle;
    this.FD = FD;
    this.rotateBy = 0.0;  // no rotation
    this.vmIP = vmIP;

    // Infinite cutoffs mean no clamping takes place.
    low =  Double.NEGATIVE_INFINITY;
    high =  Double.POSITIVE_INFINITY;

    // Must run after width and angle are set, because it derives pixelsPerDegree from them.
    initialize();
  }

  /*****************************************************************/

  /** constructor with cutoff values */

  public SoftDrusenScotopic(
    int foveaX, int foveaY,          // position of the fovea in pixels
    double scaleX, double scaleY,    // scale of both dimensions in mm/pixel
    int width,                       // width (dimension in X-direction, in pixels)
    int angle,                       // total retina angle (in degreeees)
    double FD,                       // diameter in mm
    double rotateBy,                 // angle by which the image has been rotated (in degrees)
    ImageProcessor vmIP,             // VM image
    double low,                      // low cutoff value
    double high                      // high cutoff value
  )
  {
    this.foveaX = foveaX;
    this.foveaY = foveaY;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.width = width;
    this.angle = angle;
    this.FD = FD;
    this.rotateBy = 0.0;  // no rotation
    this.vmIP = vmIP;
    
    this.low = low;
    this.high = high;

    initialize();
  }

  /*****************************************************************/

  /** set up locale, CSV separator and target positions */

  private void initialize()
  {

    // locale and CSV separator character
    // (English: decimal point, values separated by commas;
    // German: comma used as decimal separator, values separated by semicolons)

    ourLocale = Locale.getDefault();

    DecimalFormatSymbols symbols  = new DecimalFormatSymbols(ourLocale);
    char decimalSeparator = symbols.getDecimalSeparator();

    // A comma decimal separator would clash with a comma field separator, so a semicolon is used
    // instead.
    csvSep = (',' == decimalSeparator) ? ';' : ',';

    // The cast avoids integer division. Example: 768 / 30.0 = 25.6. An angle of 0 gives an
    // infinite or NaN scale.
    pixelsPerDegree = width / (double) angle;
    // Pixels per degree times mm per pixel. Example: 25.6 * 0.01 = 0.256 mm per degree.
    mmPerDegree = pixelsPerDegree * scaleX;

    values = new ArrayList<ArrayList<Double>>();

    minValue = new ArrayList<Double>();
    maxValue = new ArrayList<Double>();
    meanValue = new ArrayList<Double>();
    stdevValue = new ArrayList<Double>();
    nValues = new ArrayList<Integer>();

    /** X,Y coordinates of centers of target areas */
    centerXs = new ArrayList<Double>();  // TARGETS
    centerYs = new ArrayList<Double>();

    targetDiameter = 1.7;  // diameter in degrees

    // There are 56 targets, given in degrees relative to the fovea with +Y pointing up. Entry i
    // here pairs with entry i of centerYsDouble, so both arrays must stay the same length.
    double [] centerXsDouble =
    {
      +4, +6, +8, -4, -6, -8, 0, 
          0,  0, -2, -4, -6, -8, -2, -6, -8, -4, 
      +2, +4, +6, +8, +2, +4, +6, +8, +2, +4, +6,
      +2, +4, +6, -2, -4, -6, -6, -4, -2, -2, -4, -6,
      +2, +4, +6, -6, -4, -2, +2, +4, +6,
      0, 0, +2, -2, 0, +2, -2,
    };

    double [] centerYsDouble =
    {
       0,  0,  0,  0,  0,  0, +4, 
      -4, -6, +2, +2, +2, +2, -2, -2, -2, -2,
      +2, +2, +2, +2, -2, -2, -2, -2, -4, -4, -4,
      -6, -6, -6, -4, -4, -4, -6, -6, -6,
      +4, +4, +4, +4, +4, +4, 
      +6, +6, +6, +6, +6, +6, +6, 
      +8, +8, +8, -8, -8, -8,
    };    

    // convert to ArrayList<Double>
        
    for (int i=0; i<centerXsDouble.length; i++)
    {
      centerXs.add(centerXsDouble[i]);
      centerYs.add(centerYsDouble[i]);
    }

  }

  /******************************************************************/

  /** Compute minimum value of a list of Double values */

  private double computeMin(ArrayList<Double> a)
  {
    // An empty list gives NaN rather than the infinite starting value.
    double ret = Double.NaN;
    if (0 == a.size()) return(ret);
    ret = Double.POSITIVE_INFINITY;
    for (double d: a)
    {
      if (ret > d) ret = d;
    }
    return(ret);
  }

  /******************************************************************/

  /** Compute maximum value of a list of Double values */

  private double computeMax(ArrayList<Double> a)
  {
    double ret = Double.NaN;
    if (0 == a.size()) return(ret);
    ret = Double.NEGATIVE_INFINITY;
    for (double d: a)
    {
      if (ret < d) ret = d;
    }
    return(ret);
  }

  /******************************************************************/

  /** Compute mean value of a list of Double values */

  private double computeMean(ArrayList<Double> a)
  {
    double ret = Double.NaN;
    if (0 == a.size()) return(ret);
    int n = 0;
    double sum = 0;
    for (double x: a)
    {
      n++;
      sum += x;
    }
    if (n < 1) return(ret);
    ret = sum / n;
    return(ret);
  }

  /******************************************************************/

  /** Compute standard deviation of a list of Double values */

  private double computeStdev(ArrayList<Double> a)
  {
    double ret = Double.NaN;
    if (0 == a.size()) return(ret);
    double m = computeMean(a);
    int n = 0;
    double sum = 0;
    for (double x: a)
    {
      n++;
      sum = sum + (x-m)*(x-m);
    }
    if (n < 1) return(ret);
    // This is the population deviation (divided by n, not n - 1), so a single value gives 0.
    ret = Math.sqrt(sum/n);
    return(ret);
  }

} // end of class SoftDrusenScotopic
