import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.io.File;

/**
 * Opens an image, builds an ETDRS grid at the fovea given on the command line,
 * writes its report into a folder and shows the image with the grid's overlay.
 *
 * usage: java -cp CLASSPATH examples/Example.java image foveaX foveaY mmPerPixel reportDir
 */
public class Example {
	public static void main(String[] args) {
		ImagePlus imp = IJ.openImage(args[0]);
		int foveaX = Integer.parseInt(args[1]);
		int foveaY = Integer.parseInt(args[2]);
		double scale = Double.parseDouble(args[3]);
		// report writes into this folder but does not create it, and a missing folder ends in an
		// error dialog, so create it first.
		new File(args[4]).mkdirs();
		String dir = args[4] + File.separator;

		// The same mm per pixel is used for x and y, with rotation 0.0 and no vessel mask (null),
		// as in the tests.
		ETDRS etdrs = new ETDRS(foveaX, foveaY, scale, scale, 3.4, 0.0, null);
		// report takes a FloatProcessor, so images of any bit depth are converted first.
		FloatProcessor fp = imp.getProcessor().convertToFloatProcessor();
		etdrs.report(fp, dir, "example", "image");

		imp.setOverlay(etdrs.getOverlay(Color.YELLOW));
		imp.show();
	}
}
