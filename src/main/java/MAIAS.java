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
 * Measures circular targets on a fixed polar grid centred on the fovea. There are 25 targets: the
 * centre, then for each of 0, 90, 180 and 270 degrees three targets on the axis and three on the
 * diagonal 45 degrees further. report() writes the min, max, mean, stdev and pixel count of each
 * target to CSV, and getOverlay() draws the same circles.
 */
public class MAIAS {

  // Locale for number formatting
  private Locale ourLocale = Locale.GERMAN;

  // decimal separator- and CSV separator-string
  private char csvSep = ';';

  // Messages
  private String message;

  /*
   * ------------------------------------------------------------------------
   * 
   * VARIABLES
   * 
   * ------------------------------------------------------------------------
   */
  private int foveaX;             // the x-position of the foveal point on the supplied ImageProcessor
  private int foveaY;             // the y-position of the foveal point on the supplied ImageProcessor
  private double scaleX;          // the scale (mm / pixel)
  private double scaleY;          // the scale (mm / pixel)
  private int width;              // the image width, only for uniformness
  private int angle;              // the angle (degrees) covered by the image width
  private double FD;
  private double rotateBy;        // grid rotation (always 0, not applied)
  private ImageProcessor vmIP;    // the vessel mask; pixels >= 128 are left out

  double targetDiameter;          // the target diameter (degrees)

  private double mmPerDegree;     // how many mm = 1 degree
  private double pixelsPerDegree; // how many pixels = 1 degree (!)

  ArrayList<Double> centerRhos; // the rhos and thetas of all pointwise measured values in polar coordinates (grid)
  ArrayList<Double> centerThetas;

  ArrayList<ArrayList<Double>> values = new ArrayList<ArrayList<Double>>(); // reset in report(), otherwise unused
  private ArrayList<Double> minValue; // contains a list of min values of all points
  private ArrayList<Double> maxValue; // contains a list of max values of all points
  private ArrayList<Double> meanValue; // contains a list of mean values of all points
  private ArrayList<Double> stdevValue; // contains a list of standard deviation values of all points
  private ArrayList<Integer> nValues; // contains a list of pixel numbers used for min, max, ... calculation

  /**
   * writes all values into a file, named "MAIAS_filename_modality.csv" in csvBasedir.
   * 
   * @param fpPicture
   * @param csvBasedir
   * @param filename
   * @param modality
   */
  public void report(FloatProcessor fpPicture, String csvBasedir, String filename, String modality) {

    int sourceWidth = fpPicture.getWidth();
    int sourceHeight = fpPicture.getHeight();

    values = new ArrayList<ArrayList<Double>>();
    minValue = new ArrayList<Double>();
    maxValue = new ArrayList<Double>();
    meanValue = new ArrayList<Double>();
    stdevValue = new ArrayList<Double>();
    nValues = new ArrayList<Integer>();

      for (int i = 0; i < centerRhos.size(); i++) {
        final double r = centerRhos.get(i);
        final double theta = centerThetas.get(i) * Math.PI / 180.;
 
        // everything relative to FIXATION POINT
        final double dx = r * Math.cos(theta);
        final double dy = r * Math.sin(theta);
        
        // Image rows grow downward while theta is counted counterclockwise, so dy is subtracted.
        // The int cast truncates toward zero, which shifts the centre by up to one pixel.
        final int x = (int) (foveaX + pixelsPerDegree * dx);
        final int y = (int) (foveaY - pixelsPerDegree * dy);

        // Radius in pixels. Example: width 768 and angle 30 give 25.6 px/deg, so the radius is
        // 0.43 * 25.6 / 2 = 5.504 px.
        final double radius = targetDiameter * pixelsPerDegree / 2.;
        final double radius2 = radius*radius; 
        
        ArrayList<Double> list = new ArrayList<Double>();

        // The box is one pixel wider on the high side and the loops are inclusive, so no pixel of
        // the truncated circle is lost. Pixels outside the image are skipped inside the loops.
        int Xstart = (int) (x - radius);
        int Xend = (int) (x + radius +1);  // can be larger than sourceWidth, checked below
        int Ystart = (int) (y - radius);
        int Yend = (int) (y + radius +1);

        for (int j = Ystart; j <= Yend; j++) {
          if (j < 0 || j >= sourceHeight)
            continue;
          double dyloc2 = (j-y)*(j-y);
          for (int i1 = Xstart; i1 <= Xend; i1++) {
            if (i1 < 0 || i1 >= sourceWidth)
              continue;
            // The distance test uses the integer centre, the same one getOverlay() draws.
            if ((i1 - x)*(i1 - x) + dyloc2 > radius2)
              continue;

            final double value = fpPicture.getPixelValue(i1, j);
            // NaN pixels are excluded. Infinite values are kept here.
            if (Double.isNaN(value))
              continue;
            // Without a mask every in-circle pixel counts. With one, pixels whose mask value is
            // 128 or more are left out.
            if (null != vmIP && vmIP.getPixelValue(i1, j) >= 128)
              continue;

            list.add(value);
          }
        }

        // after going through all pixels of current Grid Point
        // fill "list" into our Arrays
        minValue.add(computeMin(list));
        maxValue.add(computeMax(list));
        meanValue.add(computeMean(list));
        stdevValue.add(computeStdev(list));
        // N is the number of pixels actually used. When it is 0, min, max, mean and stdev are all
        // NaN.
        nValues.add(list.size());
      } // for every grid point
  
    // now write all values
    PrintStream ps = null;
    // csvBasedir is concatenated as is, so it must already end with a path separator.
    String filenameNew = csvBasedir+"MAIAS"+"_"+filename+"_"+modality+".csv";
    try {
      // An existing file is overwritten. If opening fails, the statistics computed above stay in
      // the fields, but nothing is written.
      ps = new PrintStream(filenameNew);

      // separator line
      String s = String.format(ourLocale, "SEP=%c", csvSep);
      // The first line tells spreadsheet programs which column separator the file uses.
      IJ.log(s);
      ps.printf("%s\n", s);

      // header line
      s = String.format(ourLocale, "caseID@modality@grid@seq@Rho(deg)@Theta(deg)@Mean@Stdev@Min@Max@N");
      // '@' is a placeholder for csvSep. In data lines, any '@' inside filename or modality
      // becomes a separator too.
      s = s.replace('@', csvSep);
      IJ.log(s);
      ps.printf("%s\n", s); 
    } catch (Exception e) {
      new MessageDialog(null, "ERROR", "Could not write " + filenameNew);
      return;
    }

    for (int i = 0; i < centerRhos.size(); i++) {
      //
      // data lines ('@' is replaced by the CSV separator)
      //
      String s = String.format(ourLocale, "%s@%s@%s@%d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
          filename, modality, "MAIAS", i+1, centerRhos.get(i), centerThetas.get(i),
          meanValue.get(i), stdevValue.get(i), minValue.get(i), maxValue.get(i),
          nValues.get(i));
      
      s = s.replace('@', csvSep);
      IJ.log(s);
      ps.printf("%s\n", s);
    } // for every point
    
    ps.close();
    
    message = String.format(ourLocale, "wrote \"%s\"", filenameNew);
    
    IJ.log(message);
  } // "report(.)"

  /**
   * generates an Overlay of ROIs (from MAIAS:Grid) to be seen in an associated image
   * 
   * @param color // color of the circles
   * @return Overlay of the above Rois
   */
  public Overlay getOverlay(Color color) {
    float thickness = 2.f;
    double radius;

    Overlay transOverlay = new Overlay();   // <- get a new Overlay

    // all grid points
    final int nGridPoints = centerRhos.size();

    for (int g = 0; g < nGridPoints; g++) {
      final double rho = centerRhos.get(g);
      final double theta = centerThetas.get(g) * Math.PI / 180.;
      
      final double dx = rho * Math.cos(theta);
      final double dy = rho * Math.sin(theta);
      
      final int x = (int) (foveaX + pixelsPerDegree * dx);
      final int y = (int) (foveaY - pixelsPerDegree * dy);

      double diameter = targetDiameter * pixelsPerDegree;
      radius = diameter / 2.;

      Roi transRoi = new OvalRoi((x - radius), (y - radius), diameter, diameter);
 
      // set stroke width
      transRoi.setStrokeWidth(thickness);
      transRoi.setStrokeColor(color);

      transOverlay.add(transRoi);

    } // for g

    return transOverlay;
  } // end "getOverlay(.)"

  /**
   * constructor for given parameter set.
   * 
   * @param loX
   * @param loY
   * @param loscaleX
   * @param loscaleY
   * @param loWidth
   * @param loAngle
   * @param loFD
   * @param rotateBy
   * @param lovmIP
   */
  public MAIAS(final int loX, final int loY, final double loscaleX, final double loscaleY, final int loWidth, final int loAngle,
      final double loFD, final double rotateBy, final ImageProcessor lovmIP) {

  	// decimal separator- and CSV separator-string
    ourLocale = Locale.getDefault();
    // csvSep is chosen to differ from the locale's decimal separator, so numbers formatted with
    // ourLocale never split a column. This replaces the Locale.GERMAN default.
    char decimalSeparator =
        new DecimalFormatSymbols(ourLocale).getDecimalSeparator();
    if (',' == decimalSeparator) {
      csvSep = ';';
    } else {
      csvSep = ',';
    }

    this.foveaX = loX;
    this.foveaY = loY;
    this.scaleX = loscaleX;
    this.scaleY = loscaleY;
    this.width = loWidth;
    this.angle = loAngle;
    this.FD = loFD;
    this.rotateBy = 0.0;
    this.vmIP = lovmIP;

    //
    // calculate mm/degree and pixels/degree
    this.pixelsPerDegree = (double) width / angle;
    // mm/pixel times pixels/degree gives mm/degree.
    this.mmPerDegree = pixelsPerDegree * scaleX;
    //
    values = new ArrayList<ArrayList<Double>>();
    minValue = new ArrayList<Double>();
    maxValue = new ArrayList<Double>();
    meanValue = new ArrayList<Double>();
    stdevValue = new ArrayList<Double>();
    nValues = new ArrayList<Integer>();
    
    centerRhos = new ArrayList<Double>();
    centerThetas = new ArrayList<Double>();
    
    // target diameter in degrees
    this.targetDiameter = 0.43;
    
    // eccentricities (in degrees) of the targets along each direction
    double[] rhos = {5., 10., 15.}; 

    // the center target comes first
    this.centerRhos.add(0.);
    // The centre is added first, so it is seq 1 in the CSV.
    this.centerThetas.add(0.);
    
    // all the calculations are done relative to FOVEA !!_!!

    // square root of 2 -> scales the rhos for diagonal (45°, X/Y) points
    final double roott2 = Math.sqrt(2.);

    // all operations done _counter_CLOCK_WISE_
    for (int k = 0; k < 4; k++) { // 4 cardinal points
      // k = 0..3 gives 0, 90, 180 and 270 degrees. Seq order is, per direction, the three axis
      // targets and then the three diagonal ones.
      final double kteta = k * 90.;

      // the 3 targets on the cardinal direction
      for (int l = 0; l < rhos.length; l++) {
        this.centerRhos.add(rhos[l]);
        this.centerThetas.add(kteta);
      }

      // now the remaining 3 diagonal points -> scaled rho-value
      final double baseKteta = kteta + 45.;
      for (int l = 0; l < rhos.length; l++) {
        // Example: 5 * sqrt(2) = 7.071 at 45 degrees lands at (5, 5) degrees in x and y, on the
        // square through the axis targets.
        this.centerRhos.add(rhos[l] * roott2);
        this.centerThetas.add(baseKteta);
      }
    } // 4 directions

    return;
  } // end constructor

  /** calculates minimum of an ArrayList. */
  private double computeMin(ArrayList<Double> list) {

    if (0 == list.size())
      return Double.NaN;

    // The float infinity widens to double infinity, so any finite value replaces it.
    double min = Float.POSITIVE_INFINITY;

    for (double val: list)
      if (min > val)
        min = val;

    return min;
  }
  
  /** calculates maximum of an ArrayList. */
  private double computeMax(ArrayList<Double> list) {

    if (0 == list.size())
      return Double.NaN;

    double max = Float.NEGATIVE_INFINITY;

    for (double val: list)
      if (max < val)
        max = val;

    return max;
  }

  /** calculates mean of an ArrayList. */
  private double computeMean(ArrayList<Double> list) {

    double res;
    double sum = 0.;
    int i = 0;

    if (0 == list.size())
      return Double.NaN;

    for (double val: list) {
      i++;
      sum += val;
    }

    if (i < 1)
      res = Double.NaN;
    else
      res = sum / i;

    return res;
  }

  /** calculates the standard deviation of an ArrayList. */
  private double computeStdev(ArrayList<Double> list) {
    // Population standard deviation, dividing by n. Example: {1, 3} gives mean 2, M2 = 2 and stdev
    // 1.
    double M2 = 0.;
    double mean;
    double stdev = 0;
    double delta;

    if (0 == list.size())
      return Double.NaN;

    mean = computeMean(list);

    int i = 0;
    for (double val: list) {
      i++;
      delta = val - mean;
      M2 += delta * delta;
    }

    if (i < 1)
      stdev = Double.NaN;
    else
      stdev = Math.sqrt(M2 / i);

    return stdev;

  }

  /**
   * compares for equality of the parameters foveaX, foveaY, scaleX, scaleY, angle, FD and rotateBy!
   * 
   * @param o
   * @return
   */
  @Override
  public boolean equals(Object o) {

    if (this == o) {
      return true;
    }
    if (null == o) {
      return false;
    }
    if (getClass() != o.getClass()) {
      return false;
    }

    final MAIAS that = (MAIAS) o;

    // Doubles are compared exactly. width, vmIP and targetDiameter are not part of equality.
    return this.foveaX == that.foveaX && this.foveaY == that.foveaY
        && this.scaleX == that.scaleX && this.scaleY == that.scaleY
        && this.angle == that.angle && this.FD == that.FD && this.rotateBy == that.rotateBy;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal objects get equal hashes.
    int result = 1;
    result = 17 * result + new Integer(this.foveaX).hashCode();
    result = 19 * result + new Integer(this.foveaY).hashCode();
    result = 23 * result + new Double(this.scaleX).hashCode();
    result = 29 * result + new Double(this.scaleY).hashCode();
    result = 31 * result + new Double(this.angle).hashCode();
    result = 37 * result + new Double(this.FD).hashCode();
    result = 41 * result + new Double(this.rotateBy).hashCode();
    return result;
  }

  public String toString() {
    String result = "";
    result = result + "[";
    result = result + "[" + this.foveaX + "]";
    result = result + "[" + this.foveaY + "]";
    result = result + "[" + this.scaleX + "]";
    result = result + "[" + this.scaleY + "]";
    result = result + "[" + this.angle + "]";
    result = result + "[" + this.FD + "]";
    result = result + "[" + this.rotateBy + "]";
    result = result + "]";
    return result;
  }

}
