/*
 * Shows an image in an ImageJ window with a white crosshair and three coloured circles, all
 * centred on a movable fovea point. The constructor stretches the image contrast, sets the fovea
 * to the image centre and draws the overlay. addCrosshair() resizes the circles from degrees, and
 * moving the mouse with SHIFT held moves the fovea. Each change rebuilds the whole overlay through
 * updateOverlay().
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.ContrastEnhancer;

import java.awt.Color;

// --------------------------------------------------
public class MPODImageWindow extends ImageWindow {
// --------------------------------------------------

  private ImagePlus ipMPOD = null;

  private int width  = 0;
  private int height = 0;
  private int foveaX = 0;
  private int foveaY = 0;

  /**
   * Degrees spanned by the full image width; used only to convert circle radii to pixels.
   */
  private int angle = 30;
  /**
   * Radii are in pixels; these defaults apply until addCrosshair() replaces them.
   */
  private double redR   = 1.0;
  private double blueR  = 2.0;
  private double greenR = 6.0;
  private Color red   = Color.RED;
  private Color blue  = Color.BLUE;
  private Color green = Color.GREEN;

  public int getFoveaX(){return foveaX; }
  public int getFoveaY(){return foveaY; }
  public void setFoveaX(int x){foveaX = x; }
  public void setFoveaY(int y){foveaY = y; }

  // --------------------------------------------------
  public MPODImageWindow(
    ImagePlus imp,
    int angle
  ){

    super(imp);

    this.ipMPOD = imp;

    width  = imp.getWidth();
    height = imp.getHeight();
    foveaX = width  / 2;
    foveaY = height / 2;
    this.angle = angle;

    red   = Color.RED;
    // Blue is lightened six times by brighter() before it is drawn.
    blue  = Color.BLUE.brighter().brighter().brighter().brighter().brighter().brighter();
    green = Color.GREEN;

    ContrastEnhancer ce = new ContrastEnhancer();
    // A saturation of 0.0 stretches the display range to the image's own minimum and maximum.
    ce.stretchHistogram(imp, 0.0);

    updateOverlay();

  }

  // --------------------------------------------------
  public void addCrosshair(
    double redA,
    double blueA,
    double greenA
  ){

    // degrees to pixels, the image width spanning angle degrees
    redR   = redA * width / angle;
    // For example, width 768 and angle 30 give 25.6 pixels per degree, so blueA 2 becomes a 51.2
    // pixel radius.
    blueR  = blueA * width / angle;
    greenR = greenA * width / angle;

    updateOverlay();

  }

  // --------------------------------------------------
  @Override
  public void mouseMoved(int x, int y)
  // --------------------------------------------------
  {

    super.mouseMoved(x, y);

    // if the SHIFT key is down,
    // the overlay will be changed
    if(IJ.shiftKeyDown()){
      // The fovea follows the coordinates passed to mouseMoved only while SHIFT is held; otherwise
      // it stays put.
      foveaX = x;
      foveaY = y;
      updateOverlay();
    }

  }

  // --------------------------------------------------
  private Roi roiCircle(
    Color color,
    double radius
  ){

    // Top-left corner of the bounding square. For example, fovea (384, 384) and radius 51.2 give a
    // square at (332.8, 332.8) with side 102.4.
    double x  = foveaX - radius;
    double y  = foveaY - radius;
    double d  = radius * 2;

    Roi roi = new OvalRoi(x, y, d, d);

    roi.setStrokeWidth(2f);
    roi.setStrokeColor(color);

    return roi;

  }

  // --------------------------------------------------
  private void updateOverlay(){
  // --------------------------------------------------

    // insert a new overlay
    Overlay overlay = new Overlay();


    // horizontal line
    Roi roi = new Line(0.0, foveaY, width, foveaY);

    roi.setStrokeWidth(1.0f);
    roi.setStrokeColor(Color.WHITE);
    overlay.add(roi);

    // vertical line
    roi = new Line(foveaX, 0.0, foveaX, height);
    roi.setStrokeWidth(1.0f);
    roi.setStrokeColor(Color.WHITE);
    overlay.add(roi);


    // circles around the fovea
    overlay.add(roiCircle( red   , redR ));
    overlay.add(roiCircle( blue  , blueR ));
    overlay.add(roiCircle( green , greenR ));


    // process the ImagePlus
    ipMPOD.setOverlay(overlay);
    ipMPOD.updateAndRepaintWindow();

  }

// --------------------------------------------------
} // class MPODImageWindow
