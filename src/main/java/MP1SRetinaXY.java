/*
 * Samples a float image at a fixed grid of 68 retinal positions given in degrees, and writes one
 * CSV-style row per position to a text file in the given directory and to the ImageJ log. The
 * constructors store the image, calibration and clamp bounds, then call initialize(), which picks
 * the locale and separator and fills the two parallel coordinate lists. report() and getOverlay()
 * both read those lists, so they depend on initialize() having run first. Each degree position
 * becomes a pixel through the calibration's raw-coordinate conversion, rounded to the nearest
 * pixel.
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
import java.util.ArrayList;
import java.util.Locale;

// --------------------------------------------------

// === Notes
//   * prepared to deal with language settings
//     to acquire decimal separators and csv separators as per default language settings
//   * CSV separator char changes from ',' to ';' for those language settings
//     where the decimal point is ','

// --------------------------------------------------
public class MP1SRetinaXY {
// --------------------------------------------------

// === private fields

private FloatProcessor fp;
private Calibration calibration;
/**
 * Also fixes the decimal separator used by every String.format call in report().
 */
private Locale ourLocale = Locale.GERMAN; // replaced by the default locale in initialize()
/**
 * Set in initialize(): ',' normally, ';' when the locale writes decimals with a comma, so numbers
 * such as "-1,200" do not split columns.
 */
private char csvSep = ';';
private String csvExt = ".txt";
private String message;

/**
 * Parallel to centerYs: entry i of both lists is one grid point, in degrees.
 */
ArrayList<Double> centerXs;
ArrayList<Double> centerYs;

/**
 * Clamp bounds for sampled values; infinite when the five-argument constructor is used, which
 * disables clamping.
 */
double low;
double high;

  private String directory;

private String caseID;
private String modality;

// --------------------------------------------------
public void report(){

  PrintStream stream;

  // For example, directory "/d/", caseID "A" and modality "B" give "/d/MP1SRetinaXY_A_B.txt", so
  // the directory must end with its separator.
  String filename = directory + "MP1SRetinaXY_" + caseID + "_"
      + modality
      + csvExt;

  try {
    stream = new PrintStream(filename);

    String s = "caseID@modality@grid@seq@x(deg)@y(deg)@Mean";
    s = String.format(ourLocale, s);
    // Columns are written with '@' and swapped for csvSep afterwards, so one format string serves
    // both separators.
    s = s.replace('@', csvSep);
    IJ.log(s);

    stream.printf("%s\n", s);

  } catch (Exception e) {

    // If the file cannot be opened, nothing is written to the file, and the method returns before
    // sampling.
    new MessageDialog(null, "ERROR", "Could not write " + filename);
    return;
  }

  int x;
  int y;

  for(int i = 0; i < centerXs.size(); i++){

    double xDegree = centerXs.get(i);
    double yDegree = centerYs.get(i);

            x =
                (int)Math.round(calibration.getRawX(xDegree));

                      // The image height is passed so the calibration can map y correctly when its
                      // y axis runs upward.
                      y =
                        (int)Math.round(calibration.getRawY(yDegree, fp.getHeight()));

    boolean inside = true;

    // A point that rounds outside the image yields NaN instead of failing on the pixel lookup.
    if(y < 0 || y >= fp.getHeight()){
      inside = false;
    }

    if(x < 0 || x >= fp.getWidth()){
      inside = false;
    }

    double p = Double.NaN;

    if(inside){
      p = fp.getPixelValue(x, y);
    }

    // NaN or infinite pixels are treated like points outside the image.
    if(Double.isNaN(p)) inside = false;
    if(Double.isInfinite(p)) inside = false;

    if(inside){
      // For example, with low 0 and high 1 a pixel of 1.3 is written as 1.000; with the default
      // infinite bounds it passes through unchanged.
      if(p < low ) p = low;
      if(p > high) p = high;
    }else{
      p = Double.NaN;
    }

    String s = "%s@%s@%s@%d@%6.3f@%6.3f@%6.3f";
    // The row number counts from 1, and the degree coordinates are written, not the pixel ones.
    // Under a comma locale, point 1 reads "A;B;MP1S;1;-1,200;10,000;…".
    s = String.format(ourLocale, s, caseID, modality, "MP1S",
      (i + 1), centerXs.get(i), centerYs.get(i), p);
    s = s.replace('@', csvSep);
    IJ.log(s);

    stream.printf("%s\n", s);

  }

  stream.close();

  this.message = String.format(ourLocale, "wrote \"%s\"", filename);
  IJ.log(this.message);

}

// --------------------------------------------------
public Overlay getOverlay
  (Color color){
// --------------------------------------------------

Overlay overlay = new Overlay();

// converts the degree coordinates back to pixels:
int x;
int y;
double xDegree;
double yDegree;

float strokeWidth = 2.0f;

for(int i = 0; i < centerXs.size(); i++){

  xDegree = centerXs.get(i);
  yDegree = centerYs.get(i);

          x =
            (int)Math.round(calibration.getRawX(xDegree));

          y =
            (int)Math.round(calibration.getRawY(yDegree, fp.getHeight()));

      // Marks each point with a 2 by 2 pixel circle centred on its rounded pixel. Points off the
      // image are still added.
      Roi roi = new OvalRoi(x - 1, y - 1, 2, 2);
      roi.setStrokeWidth(strokeWidth);
      roi.setStrokeColor(color);
      overlay.add(roi);

}

return overlay;

}

// --------------------------------------------------
// ignores roi of fp
public MP1SRetinaXY(
  FloatProcessor fp,
  Calibration calibration,
  String directory,
  String caseID,
  String modality
  ){

  this.fp = fp;
  this.calibration = calibration;
  this.directory = directory;
  this.caseID = caseID;
  this.modality = modality;
  // Infinite bounds let every finite pixel value through unchanged in report().
  this.low  = Double.NEGATIVE_INFINITY;
  this.high = Double.POSITIVE_INFINITY;

  initialize();

}

// --------------------------------------------------
// ignores roi of fp
// same input and output, but assures min & max
public MP1SRetinaXY(
  FloatProcessor fp,
  Calibration calibration,
  String directory,
  String caseID,
  String modality,
  double low,
  double high
  ){

  this.fp = fp;
  this.calibration = calibration;
  this.directory = directory;
  this.caseID = caseID;
  this.modality = modality;
  // Values below low or above high are clamped in report(); NaN still marks invalid points.
  this.low  = low;
  this.high = high;

  initialize();

}

// --------------------------------------------------
private void initialize(){
// --------------------------------------------------

  ourLocale = Locale.getDefault();
  if( ',' == (new DecimalFormatSymbols( ourLocale )).getDecimalSeparator() ){
    csvSep = ';';
  }else{
    csvSep = ',';
  }

  centerXs = new ArrayList<Double>();
  centerYs = new ArrayList<Double>();

  // Ten rows of points, 2, 6, 8, 8, 10, 10, 8, 8, 6 and 2 long, spaced 2.2 degrees apart and
  // symmetric about the origin. ECCCenterY must list the same counts in the same order, since both
  // arrays are read by one index.
  double[] ECCCenterX = {

    -1.2, 1.2,    // y = 10.0
    -5.6, -3.4, -1.2, 1.2, 3.4, 5.6,          // y = 7.8
    -7.8, -5.6, -3.4, -1.2, 1.2, 3.4, 5.6, 7.8,       // y = 5.6
    -7.8, -5.6, -3.4, -1.2, 1.2, 3.4, 5.6, 7.8,       // y = 3.4
    -10.0, -7.8, -5.6, -3.4, -1.2, 1.2, 3.4, 5.6, 7.8, 10.0,  // y = 1.2
    -10.0, -7.8, -5.6, -3.4, -1.2, 1.2, 3.4, 5.6, 7.8, 10.0,  // y = -1.2
    -7.8, -5.6, -3.4, -1.2, 1.2, 3.4, 5.6, 7.8,       // y = -3.4
    -7.8, -5.6, -3.4, -1.2, 1.2, 3.4, 5.6, 7.8,       // y = -5.6
    -5.6, -3.4, -1.2, 1.2, 3.4, 5.6,          // y = -7.8
    -1.2, 1.2};   // y = -10.0

  double[] ECCCenterY = {

    10.0, 10.0,   // y = 10.0
    7.8, 7.8, 7.8, 7.8,7.8, 7.8,        // y = 7.8
    5.6, 5.6, 5.6, 5.6, 5.6, 5.6, 5.6, 5.6,       // y = 5.6
    3.4, 3.4, 3.4, 3.4, 3.4, 3.4, 3.4, 3.4,       // y = 3.4
    1.2, 1.2, 1.2, 1.2, 1.2, 1.2, 1.2, 1.2, 1.2, 1.2, // y = 1.2
    -1.2, -1.2, -1.2, -1.2, -1.2, -1.2, -1.2, -1.2, -1.2, -1.2, // y = -1.2
    -3.4, -3.4, -3.4, -3.4, -3.4, -3.4, -3.4, -3.4, // y = -3.4
    -5.6, -5.6, -5.6, -5.6, -5.6, -5.6, -5.6, -5.6, // y = -5.6
    -7.8, -7.8, -7.8, -7.8, -7.8, -7.8,    // y = -7.8
    -10.0, -10.0};  // y = -10.0

  // adds the grid point coordinates
  for(int i = 0; i < ECCCenterX.length; i++){
    centerXs.add( ECCCenterX[i] );
    centerYs.add( ECCCenterY[i] );
  }

} // initialize

// --------------------------------------------------
} // class
