package OCTWINDOWS;

import TELREBEX.ImageXML;
import TELREBEX.TELREBEX_2;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.PointRoi;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.util.ArrayList;

/** en face stack of a Spectralis OCT export: its overlay shows where each B-scan was taken */

public class ImagePlusEnFace extends ImagePlus
{
  private static final Color lineColor = Color.GREEN;
  private static final Color currentLineColor = Color.RED;
  private static final Color markerColor = Color.YELLOW;

  private ImagePlusBScans bScansImagePlus = null;

  /** one line per B-scan, in pixels of the localizer */

  private ArrayList<Line> bScanLines = new ArrayList<Line>();

  /**
   * 1-based like slice numbers.
   */
  private int currentBScan = 1;

  /** marker position (fovea), -1 = none */

  private int markerX = -1;
  private int markerY = -1;

  public ImagePlusEnFace(String title, ImageStack stack, TELREBEX_2 octVOL)
  {
    super(title, stack);

    // Only the first study and its first series are read.
    ImageXML[] images = octVOL.getPatient().getStudy()[0].getSeries()[0].getImages();
    ImageXML localizer = null;
    for (ImageXML image : images)
    {
      // The first LOCALIZER image is used; the code below needs one.
      if (image.getType().equals("LOCALIZER"))
      {
        localizer = image;
        break;
      }
    }

    // mirrored like ImagesXML.makeLeft mirrors the pixels of a right eye

    boolean flip = localizer.getLaterality().equals("R");
    int width = stack.getWidth();
    for (ImageXML image : images)
    {
      // Only OCT images get a line, in document order, so line i belongs to B-scan i + 1.
      if (!image.getType().equals("OCT")) continue;
      // Start and end divided by the localizer's scale give localizer pixels.
      double x1 = image.getStartX() / localizer.getScaleX();
      double y1 = image.getStartY() / localizer.getScaleY();
      double x2 = image.getEndX() / localizer.getScaleX();
      double y2 = image.getEndY() / localizer.getScaleY();
      if (flip)
      {
        // width - 1 because pixel columns run from 0 to width - 1.
        x1 = width - 1 - x1;
        x2 = width - 1 - x2;
      }
      bScanLines.add(new Line(x1, y1, x2, y2));
    }
  }

  public void addImagePlusBScans(ImagePlusBScans bScansImagePlus)
  {
    this.bScansImagePlus = bScansImagePlus;
  }

  public void initialize()
  {
    updateOverlay();
  }

  /** put the marker at pixel (x, y) */

  public void setXY(int x, int y)
  {
    markerX = x;
    markerY = y;
    updateOverlay();
  }

  /** mark the line of B-scan n (1-based) */

  public void showBScan(int n)
  {
    currentBScan = n;
    updateOverlay();
  }

  /** show the B-scan whose line passes nearest to pixel (x, y) */

  public void showBScanAt(double x, double y)
  {
    // Nothing to select before the B-scan image is attached or without lines.
    if (null == bScansImagePlus || bScanLines.isEmpty()) return;
    int nearest = 0;
    double nearestDistance = Double.MAX_VALUE;
    for (int i = 0; i < bScanLines.size(); i++)
    {
      Line line = bScanLines.get(i);
      // Distance to the segment, so a click beyond an end measures to that end point.
      double distance = Line2D.ptSegDist(line.x1d, line.y1d, line.x2d, line.y2d, x, y);
      if (distance < nearestDistance)
      {
        nearestDistance = distance;
        nearest = i;
      }
    }
    // That setSlice calls showBScan back here, which redraws the marks.
    bScansImagePlus.setSlice(nearest + 1);
  }

  private void updateOverlay()
  {
    Overlay overlay = new Overlay();
    for (int i = 0; i < bScanLines.size(); i++)
    {
      Line line = bScanLines.get(i);
      // The same Line objects go into each new overlay, so every colour is set again.
      line.setStrokeColor((i + 1 == currentBScan) ? currentLineColor : lineColor);
      overlay.add(line);
    }
    // Only markerX is checked for -1.
    if (markerX >= 0)
    {
      PointRoi marker = new PointRoi(markerX, markerY);
      marker.setStrokeColor(markerColor);
      overlay.add(marker);
    }
    setOverlay(overlay);
  }
}
