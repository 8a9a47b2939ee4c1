import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;

/** this class encapsulates all the calculations related to 'PosteriorPoleImage'
 */

public class PosteriorPoleImage {

	//class constants
	private static final double mmPerRetinalDegree  = 0.200;
	private static final double mmPerVisualDegree = 0.288;

	// #pixels for flatmount output
	private static final int fpOutWidth = 1024;
	private static final int fpOutHeight = 1024;

	private FloatProcessor fpOut;

	private ImagePlus ipl;

	// output image unit and value unit
	private static final String unit = "mm";
	private static final String valueUnit = "?";

	private int foveaX;
	private int foveaY;

	private double scaleX;
	private double scaleY;

	private int    width;
	private int    angle;

	private double FD;
	private double rotateBy;

	private ImageProcessor vmIP;

	private double fieldOfView = 14.0;//mm

	/** 
	  resample the input image around the fovea and save it as a calibrated TIFF

	  @param fp  input image (FloatProcessor)
	  @param dir   directory for output files
	  @param id  case ID
	  @param mod image modality
	 */
	public void report(FloatProcessor fp, String dir, String id, String mod) {

		String fn = dir+"PosteriorPoleImage_"+id+"_"+mod+".tif";

		fpOut = new FloatProcessor(fpOutWidth,fpOutHeight);
		String title = id+"_"+mod;
		ipl = new ImagePlus(title,fpOut);

		//scale as a squared image
		Calibration calibration = new Calibration();
		// The origin sits at the image center, so calibrated (0,0) mm is the fovea and getX(0) =
		// -fieldOfView/2.
		calibration.xOrigin = (double) (fpOutWidth)  / 2;
		calibration.yOrigin = (double) (fpOutHeight) / 2;
		// field of view
		calibration.pixelWidth = fieldOfView / fpOutWidth;
		calibration.pixelHeight = calibration.pixelWidth;
		calibration.pixelDepth = 0.0;
		calibration.setValueUnit(valueUnit);
		calibration.setUnit(unit);
		// An inverted Y makes calibrated y grow upward, which is why getY takes the image height.
		calibration.setInvertY(true);

		ipl.setCalibration(calibration);

		// map each output pixel (mm around the fovea, rotated) back to an input pixel
		for (int y=0; y<fpOut.getHeight(); y++) {
			double mmRetinalY = calibration.getY(y,fpOut.getHeight());
			for (int x=0; x<fpOut.getWidth(); x++) {
				double mmRetinalX = calibration.getX(x);

				double mmRetinalR = Math.sqrt(mmRetinalX*mmRetinalX + mmRetinalY*mmRetinalY);

				// Subtracting rotateBy turns each sampling point by -rotateBy about the fovea, so
				// the output shows the input rotated by +rotateBy.
				double mmRetinalAngle = Math.atan2(mmRetinalY, mmRetinalX) - rotateBy;
	
				double rotatedX = mmRetinalR * Math.cos(mmRetinalAngle);
				double rotatedY = mmRetinalR * Math.sin(mmRetinalAngle);

				// The truncating cast samples the lower-index pixel, with no interpolation. Y is
				// subtracted because input rows grow downward while calibrated mm grow upward.
				int pixelX = (int) (foveaX + rotatedX / scaleX);
				int pixelY = (int) (foveaY - rotatedY / scaleY);

				float value = fp.getPixelValue(pixelX,pixelY);
				fpOut.putPixelValue(x,y,value);
			}
		}

		// The image is saved with its calibration, so the TIFF carries mm units and the centered
		// origin.
		IJ.save(ipl,fn);
	}

	/** create an empty overlay */
	public Overlay getOverlay(Color c) {
		Overlay ol = new Overlay();
		return ol;
	}

	/**
	  return the ImagePlus associated with this object
	 */
	public ImagePlus getImagePlus() { return ipl; }

	/** constructor for PosteriorPoleImage
	  @param foveaX    x position of the fovea
	  @param foveaY    y position of the fovea
	  @param scaleX    X scale, from pixels to mm
	  @param scaleY    Y scale, from pixels to mm
	  @param width     image width, in pixels
	  @param angle     field of view, in degrees
	  @param FD        disk fovea distance, in DD
	  @param rotateBy  rotate (bias) FD line, in radians
	  @param vmIP      visual marker image mask FloatProcessor
	  @param fieldOfView      field of view of the output image, in mm
	 */
	public PosteriorPoleImage(int foveaX, int foveaY, double scaleX, double scaleY, int width, int angle, double FD, double rotateBy, ImageProcessor vmIP, double fieldOfView) {
		this.foveaX = foveaX;
		this.foveaY = foveaY;

		this.scaleX = scaleX;
		this.scaleY = scaleY;

		// This is only a warning; each axis is still scaled by its own factor when resampling.
		if (scaleX != scaleY) IJ.log("RetinaSamplesGrid: WARNING x and y scales differ: call key operator!");

		this.width = width;
		this.angle = angle;

		this.FD = FD;
		this.rotateBy = rotateBy;

		this.vmIP = vmIP;

		this.fieldOfView = fieldOfView;

		initialize();

	}


	// called by constructor
	private void initialize() {
	}
}
