package OCTWINDOWS;

import ij.gui.StackWindow;

/** window of the B-scan stack; moving to another B-scan goes through ImagePlusBScans.setSlice */

public class StackWindowBScans extends StackWindow
{
  public StackWindowBScans(ImagePlusBScans imp)
  {
    // Nothing of its own: B-scan overlays follow from ImagePlusBScans.setSlice.
    super(imp);
  }
}
