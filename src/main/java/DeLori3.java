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
import java.util.Iterator;
import java.util.Locale;

public class DeLori3 {

  /**
   * Divide the center, paracenter, perimacular, and peripheral regions into zones.
   *
   * The CSV separator is chosen from the default locale:
   * locales with a decimal comma use a semicolon as the CSV separator,
   * all other locales use a comma.
   */
  private Locale ourLocale = Locale.GERMAN;
  /**
   * Overwritten in the constructor according to the locale.
   */
  private char csvSep = ';';
  private String message;

  /**
   * @param fp the grey level values to process.
   * @param dir the directory to which to write the CSV file.
   * @param caseID case identifier.
   * @param modality modality identifier.
   */
  public void report (FloatProcessor fp, String dir, String caseID, String modality) {

    // Read the pixels and categorise them into the fixed regions.
    ArrayList<ArrayList<Double>> pixelsIn = new ArrayList<ArrayList<Double>>();
    for (int z = 0; z < nZones; z++) pixelsIn.add (new ArrayList<Double>());
    for (int y = 0; y < fp.getHeight(); y++) {
      // Image rows grow downward, so y is negated to make positive ySub point up before the
      // rotation by rotateBy.
      double ySub = - (y - foveaY) * scaleY;
      for (int x = 0; x < fp.getWidth(); x++) {
        // The mask is read at the same x, y as fp, so it needs at least the same width and height.
        // With no mask, every pixel is considered.
        if (null != vmIP)
          if (vmIP.getPixelValue (x, y) >= 128) continue;
        double xSub = (x - foveaX) * scaleX;
        double xSup = xSub * Math.cos (rotateBy) - ySub * Math.sin (rotateBy);
        double ySup = xSub * Math.sin (rotateBy) + ySub * Math.cos (rotateBy);
        double rho = Math.sqrt (xSup * xSup + ySup * ySup);
        double theta = Math.atan2 (ySup, xSup);
        int iZone = -1;
        // The first zone that matches wins. The rings have radial gaps (0.10-0.12, 0.34-0.36 ...
        // times fd), and sectors are 40 degrees wide on a 45-degree step, so a pixel in a gap
        // matches no zone.
        for (int z = 0; z < nZones; z++) {
          // The inner radius is inclusive and the outer radius exclusive. An angle exactly at the
          // half width still counts.
          if (rho < minRho[z]) continue;
          if (rho >= maxRho[z]) continue;
          double dTheta = theta - midLineAngle[z];
          while (dTheta < -Math.PI) dTheta += 2 * Math.PI;
          while (dTheta > +Math.PI) dTheta += -2 * Math.PI;
          if (Math.abs (dTheta) > angularHalfWidth[z]) continue;
          iZone = z;
          break;
        } // end for z
        if (iZone < 0) // this seems to be outside the DeLori
          continue;
        double pixelIn = fp.getPixelValue (x, y);
        // NaN pixels are dropped before counting, so N excludes them.
        if (Double.isNaN (pixelIn)) // this seems to be an artefact
          continue;
        pixelsIn.get (iZone).add (pixelIn);
      } // end for x
    } // end for y  
    // An empty zone reports NaN for min, max, mean and stdev, and 0 for N.
    double[] min = new double[nZones];
    double[] max = new double[nZones];
    double[] mean = new double[nZones];
    double[] stdev = new double[nZones];
    int[] n = new int[nZones];
    for (int i = 0; i < nZones; i++) {
      ArrayList<Double> zone = pixelsIn.get (i);
      min[i] = computeMin (zone);
      max[i] = computeMax (zone);
      mean[i] = computeMean (zone);
      stdev[i] = computeStdev (zone);
      n[i] = zone.size();
    } // end for i
    PrintStream ps = null;
    // dir is concatenated as is, so it must already end with a path separator.
    String csv = dir + "DeLori3_" + caseID + "_" + modality + ".csv";
    try {
      ps = new PrintStream (csv);
      // Declare the separator on the first line to make it easier for Microsoft Excel.
      String message = String.format (ourLocale, "SEP=%c", csvSep);
      IJ.log (message); ps.printf ("%s\n", message);
      // '@' stands in for the separator and is replaced afterwards, so the format strings do not
      // depend on the locale. Numbers use ourLocale, so a decimal comma always comes with ';'.
      String msg1 = String.format (ourLocale, "caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@N");
      msg1 = msg1.replace ('@', csvSep);
      IJ.log (msg1);
      ps.printf ("%s\n", msg1);
    } catch (Exception e) {
      new MessageDialog (null, "ERROR", "Could not write " + csv);
      return;
    } // end catch
    for (int i = 0; i < nZones; i++) {
      double tMin = midLineAngle[i] - angularHalfWidth[i];
      double tMax = midLineAngle[i] + angularHalfWidth[i];
      // Angles are written in degrees. Zone 0 spans -180 to 180.
      String msg2 = String.format (ourLocale, "%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d",
          caseID, modality, "deLori3", i,
          minRho[i], maxRho[i], tMin*180/Math.PI, tMax*180/Math.PI,
          mean[i], stdev[i], min[i], max[i], n[i]);
      msg2 = msg2.replace ('@', csvSep);
      IJ.log (msg2);
      ps.printf ("%s\n", msg2);
    } // end for i
    ps.close();
    message = String.format (ourLocale, "wrote \"%s\"", csv);
    IJ.log (message);
  } // end void report

  /**
   * Returns an ImageJ overlay showing the zone boundaries.
   *
   * <pre>
   * @param color The color in which to display the perimeters.
   * @return the overlay.
   * </pre>
   */
  public Overlay getOverlay (Color color) {
    final float stroke = 2f;
    // Radii are divided by scaleX only, so each ring is drawn as a pixel circle. Zones 1, 9, 17,
    // 25 and 33 are the first zones of their rings.
    double r0 = maxRho[0]/scaleX;
    Roi fovea = new OvalRoi (foveaX-r0, foveaY-r0, 2*r0, 2*r0);
    fovea.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmin1 = minRho[1]/scaleX;
    Roi ring1inner = new OvalRoi (foveaX-rmin1, foveaY-rmin1, 2*rmin1, 2*rmin1);
    ring1inner.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmax1 = maxRho[1]/scaleX;
    Roi ring1outer = new OvalRoi (foveaX-rmax1, foveaY-rmax1, 2*rmax1, 2*rmax1);
    ring1outer.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmin9 = minRho[9]/scaleX;
    Roi ring9inner = new OvalRoi (foveaX-rmin9, foveaY-rmin9, 2*rmin9, 2*rmin9);
    ring9inner.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmax9 = maxRho[9]/scaleX;
    Roi ring9outer = new OvalRoi (foveaX-rmax9, foveaY-rmax9, 2*rmax9, 2*rmax9);
    ring9outer.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmin17 = minRho[17]/scaleX;
    Roi ring17inner = new OvalRoi (foveaX-rmin17, foveaY-rmin17, 2*rmin17, 2*rmin17);
    ring17inner.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmax17 = maxRho[17]/scaleX;
    Roi ring17outer = new OvalRoi (foveaX-rmax17, foveaY-rmax17, 2*rmax17, 2*rmax17);
    ring17outer.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmin25 = minRho[25]/scaleX;
    Roi ring25inner = new OvalRoi (foveaX-rmin25, foveaY-rmin25, 2*rmin25, 2*rmin25);
    ring25inner.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmax25 = maxRho[25]/scaleX;
    Roi ring25outer = new OvalRoi (foveaX-rmax25, foveaY-rmax25, 2*rmax25, 2*rmax25);
    ring25outer.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmin33 = minRho[33]/scaleX;
    Roi ring33inner = new OvalRoi (foveaX-rmin33, foveaY-rmin33, 2*rmin33, 2*rmin33);
    ring33inner.setStrokeWidth (stroke);
    Roi.setColor (color);

    double rmax33 = maxRho[33]/scaleX;
    Roi ring33outer = new OvalRoi (foveaX-rmax33, foveaY-rmax33, 2*rmax33, 2*rmax33);
    ring33outer.setStrokeWidth (stroke);
    Roi.setColor (color);

    Roi rois[] = new Roi[24];
    int iRois = 0;
    // Two boundary lines per sector of the first ring, each running from the first ring's inner
    // radius to the fifth ring's outer radius (maxRho[32+i], zones 33-40).
    for (int i = 1; i < 9; i++) {
      double cosMinus = Math.cos (midLineAngle[i] - angularHalfWidth[i] + rotateBy);
      double sinMinus = Math.sin (midLineAngle[i] - angularHalfWidth[i] + rotateBy);
      double xMinus0 = minRho[i] * cosMinus/scaleX;
      double xMinus1 = maxRho[32+i] * cosMinus/scaleX;
      double yMinus0 = minRho[1] * sinMinus/scaleY;
      double yMinus1 = maxRho[32+i] * sinMinus/scaleY;
      rois[iRois] = new Line (foveaX + xMinus0, foveaY + yMinus0, foveaX + xMinus1, foveaY + yMinus1);
      rois[iRois].setStrokeWidth (stroke);
      Roi.setColor (color);
      iRois++;
      double cosPlus = Math.cos (midLineAngle[i] + angularHalfWidth[i] + rotateBy);
      double sinPlus = Math.sin (midLineAngle[i] + angularHalfWidth[i] + rotateBy);
      double xPlus0 = minRho[i] * cosPlus/scaleX;
      double xPlus1 = maxRho[32+i] * cosPlus/scaleX;
      double yPlus0 = minRho[1] * sinPlus/scaleY;
      double yPlus1 = maxRho[32+i] * sinPlus/scaleY;
      rois[iRois] = new Line (foveaX + xPlus0, foveaY + yPlus0, foveaX + xPlus1, foveaY + yPlus1);
      rois[iRois].setStrokeWidth (stroke);
      Roi.setColor (color);
      iRois++;
    } // end for i in 0, 1*45, 2*45, ....

    Overlay overlay = new Overlay ();
    overlay.add (fovea);
    overlay.add (ring1inner);
    overlay.add (ring1outer);
    overlay.add (ring9inner);
    overlay.add (ring9outer);
    overlay.add (ring17inner);
    overlay.add (ring17outer);
    overlay.add (ring25inner);
    overlay.add (ring25outer);
    overlay.add (ring33inner);
    overlay.add (ring33outer);
    for (int i = 0; i < rois.length; i++)
      overlay.add (rois[i]);

    // Marker for the fixation point

    double markerRadius = 0.5; // radius of the fixation marker
    // The marker centre lies FD + 0.5 scaled units from the fovea, opposite the rotateBy
    // direction. For example, FD 15 gives 15.5 units, divided by scaleX or scaleY to get pixels.
    double markerOffset = -FD - markerRadius; // signed distance of the marker centre from the fovea
    double cosRayAngle = Math.cos (rotateBy);
    double sinRayAngle = Math.sin (rotateBy);
    double xFix = foveaX + markerOffset*cosRayAngle/scaleX;
    double yFix = foveaY + markerOffset*sinRayAngle/scaleY;
    double xFixRadius = markerRadius/scaleX;
    Roi fixRoi = new OvalRoi (xFix-xFixRadius, yFix-xFixRadius, 2*xFixRadius, 2*xFixRadius);
    Roi.setColor (color);
    fixRoi.setStrokeWidth (stroke);

    overlay.add (fixRoi);
    return overlay;
  } // end Overlay getOverlay

  /**
   * The DeLori test is a polar grid.
   * The central disc has radius 0.1*fd; the rings span 0.12-0.34, 0.36-0.56, 0.58-0.78, 0.8-1.0 and 1.02-1.22 times fd.
   * Each ring is split into 8 sectors whose mid lines are 45 degrees apart, each sector 40 degrees wide.
   * Total sectors = 5 rings * 8 sectors = 40, plus one for the central disc.
   * The first parameters of the constructor are the foveal position.
   */

  private int foveaX;
  private int foveaY;
  private double scaleX;
  private double scaleY;
  private double FD; // fixation distance from the fovea, in scaled units.
  private double rotateBy; // rotation of the grid, in radians.
  private ImageProcessor vmIP; // image mask (pixels with grey level 128 or more are not considered).
  private int nZones;
  private double sumZone[];
  private double sum2Zone[];
  private int nZone[];
  private double midLineAngle[];
  private double angularHalfWidth[];
  private double minRho[];
  private double maxRho[];

  /**
   * fd scales every radius. For example, fd 15 gives a disc radius of 1.5 and a first ring of 1.8
   * to 5.1. The CSV separator is fixed from the default locale at construction.
   */
  public DeLori3 (int xf, int yf, double sX, double sY, double fd,
      double rCW, ImageProcessor ip) {
    super();
    ourLocale = Locale.getDefault ();
    if (',' == (new DecimalFormatSymbols (ourLocale).getDecimalSeparator ()))
      csvSep = ';'; else csvSep = ',';
    foveaX = xf;
    foveaY = yf;
    scaleX = sX;
    scaleY = sY;
    FD = fd;
    rotateBy = rCW;
    vmIP = ip;
    // 41 zones: 0 is the disc, and 1-8, 9-16, 17-24, 25-32 and 33-40 are the rings, from inner to
    // outer.
    nZones = 41;
    nZone = new int[nZones];
    midLineAngle = new double[nZones];
    angularHalfWidth = new double[nZones];
    minRho = new double[nZones];
    maxRho = new double[nZones];
    for (int i = 0; i < nZones; i++) {
      // Zone i takes sector (i-1)%8, 45 degrees apart. For example, zones 9 and 10 get 0 and 45
      // degrees, the same directions as zones 1 and 2.
      midLineAngle[i] = Math.PI / 4 * ((i-1)%8);
      angularHalfWidth[i] = 20.0 * Math.PI / 180.0;
      if   ( i == 0) {
        minRho[i] = 0.0; maxRho[i] = 0.1 * fd; } // the central disc
      else if ( i < 9) {
        minRho[i] = 0.12 * fd; maxRho[i] = 0.34 * fd; } // first ring
      else if ( i < 17) {
        minRho[i] = 0.36 * fd; maxRho[i] = 0.56 * fd; } // second ring
      else if ( i < 25) {
        minRho[i] = 0.58 * fd; maxRho[i] = 0.78 * fd; } // third ring
      else if ( i < 33) {
        minRho[i] = 0.8 * fd; maxRho[i] = 1.0 * fd; } // fourth ring
      else {
        minRho[i] = 1.02 * fd; maxRho[i] = 1.22 * fd; } // fifth ring
    } // end for i
    // The loop leaves zone 0 with a mid line of -45 degrees, because (0-1)%8 is -1 in Java.
    // Setting its half width to PI after the loop lets every angle match, so the disc is selected
    // by radius alone.
    midLineAngle[0] = 0.; angularHalfWidth[0] = Math.PI;
  } // end constructor

  private double computeMin (ArrayList<Double> arr) {
    if (0 == arr.size()) return Double.NaN;
    double r = Double.POSITIVE_INFINITY;
    for (Iterator<Double> i = arr.iterator(); i.hasNext();) {
      double x = i.next();
      if (r > x) r = x;
    } // end for i
    return r;
  } // end double computeMin

  private double computeMax (ArrayList<Double> arr) {
    if (0 == arr.size()) return Double.NaN;
    double r = Double.NEGATIVE_INFINITY;
    for (Iterator<Double> i = arr.iterator(); i.hasNext();) {
      double x = i.next();
      if (r < x) r = x;
    } // end for i
    return r;
  } // end double computeMax

  private double computeMean (ArrayList<Double> arr) {
    if (0 == arr.size()) return Double.NaN;
    double r = 0;
    int n = 0;
    for (Iterator<Double> i = arr.iterator(); i.hasNext();) {
      double x = i.next();
      n++;
      r += x;
    } // end for i
    if (n < 1) return Double.NaN;
    return r / n;
  } // end double computeMean

  private double computeStdev (ArrayList<Double> arr) {
    if (0 == arr.size()) return Double.NaN;
    double bar = computeMean (arr);
    double r = 0;
    int n = 0;
    for (Iterator<Double> i = arr.iterator(); i.hasNext();) {
      double y = i.next() - bar;
      n++;
      r += y*y;
    } // end for i
    if (n < 1) return Double.NaN;
    // Divides by n, not n-1 (population deviation). For example, values 1 and 3 give mean 2 and
    // stdev 1.
    return Math.sqrt (r / n);
  } // end double computeStdev

  /**
   * Equality covers geometry only. The mask and the locale are ignored.
   */
  @Override
  public boolean equals (Object obj) {
    if (this == obj) return true;
    if (null == obj) return false;
    if (getClass() != obj.getClass()) return false;
    DeLori3 other = (DeLori3) obj;
    if (foveaX != other.foveaX) return false;
    if (foveaY != other.foveaY) return false;
    if (scaleX != other.scaleX) return false;
    if (scaleY != other.scaleY) return false;
    if (FD != other.FD) return false;
    if (rotateBy != other.rotateBy) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Uses the same fields as equals, so equal objects hash alike.
    result = result * 17 + (new Integer (foveaX)).hashCode();
    result = result * 19 + (new Integer (foveaY)).hashCode();
    result = result * 23 + (new Double (scaleX)).hashCode();
    result = result * 29 + (new Double (scaleY)).hashCode();
    result = result * 31 + (new Double (FD)).hashCode();
    result = result * 37 + (new Double (rotateBy)).hashCode();
    return result;
  } // end int hashCode

  @Override
  public String toString () {
    String r = "[";
    r += "[" + foveaX + "]";
    r += "[" + foveaY + "]";
    r += "[" + scaleX + "]";
    r += "[" + scaleY + "]";
    r += "[" + FD + "]";
    r += "[" + rotateBy + "]";
    r += "]";
    return r;
  } // end String toString

} // end class DeLori3
