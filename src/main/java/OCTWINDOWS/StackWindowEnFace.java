package OCTWINDOWS;

import ij.gui.ImageCanvas;
import ij.gui.StackWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** window of the en face stack: a click shows the B-scan whose line passes nearest */

public class StackWindowEnFace extends StackWindow
{
  public StackWindowEnFace(final ImagePlusEnFace imp)
  {
    super(imp);
    // final for the listener below.
    final ImageCanvas canvas = getCanvas();
    canvas.addMouseListener(new MouseAdapter()
    {
      @Override public void mouseClicked(MouseEvent e)
      {
        // Screen to image coordinates, honouring zoom and scroll, as doubles for sub-pixel clicks.
        imp.showBScanAt(canvas.offScreenXD(e.getX()), canvas.offScreenYD(e.getY()));
      }
    });
  }
}
