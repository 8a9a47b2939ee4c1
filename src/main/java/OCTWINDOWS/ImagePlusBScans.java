package OCTWINDOWS;

import TELREBEX.TELREBEX_2;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.util.ArrayList;

/** B-scan stack of a Spectralis OCT export: its overlay shows the segmentation of the current B-scan */

public class ImagePlusBScans extends ImagePlus
{
  private static final Color segmentationColor = Color.YELLOW;

  private ImagePlusEnFace enFaceImagePlus = null;

  /** one list of Roi per B-scan */

  private ArrayList<ArrayList<Roi>> segmentation = null;

  public ImagePlusBScans(String title, ImageStack stack, TELREBEX_2 octVOL)
  {
    super(title, stack);
  }

  public void addImagePlusEnFace(ImagePlusEnFace enFaceImagePlus)
  {
    this.enFaceImagePlus = enFaceImagePlus;
  }

  public void setSegmentation(ArrayList<ArrayList<Roi>> segmentation)
  {
    this.segmentation = segmentation;
  }

  public void initialize()
  {
    // The constructor draws no overlay; this shows the first B-scan's.
    showBScan();
  }

  /** the slider, the keys and callers all move to another B-scan here */

  @Override
  public synchronized void setSlice(int n)
  {
    // The slice is set first so showBScan reads the new one.
    super.setSlice(n);
    showBScan();
  }

  private void showBScan()
  {
    int n = getCurrentSlice();
    // Slices are 1-based; a slice without a list keeps the overlay it had.
    if (null != segmentation && n <= segmentation.size())
    {
      Overlay overlay = new Overlay();
      for (Roi roi : segmentation.get(n - 1))
      {
        // This recolours the stored Roi objects themselves.
        roi.setStrokeColor(segmentationColor);
        overlay.add(roi);
      }
      setOverlay(overlay);
    }
    if (null != enFaceImagePlus)
    {
      // The en face image only redraws here and does not call back, so there is no loop.
      enFaceImagePlus.showBScan(n);
    }
  }
}
