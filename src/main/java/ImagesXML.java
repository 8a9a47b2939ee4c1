import TELREBEX.ImageXML;
import TELREBEX.PatientXML;
import TELREBEX.SegLineXML;
import TELREBEX.SeriesXML;
import TELREBEX.StudyXML;
import TELREBEX.TELREBEX_2;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.Opener;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.io.File;
import java.util.ArrayList;

/** ImagesXML is a helper class for TELREBEX that
 *	(1)	opens all images stored in the specified VOL file, and
 *	(2)	provides access to them.
 */

public class ImagesXML {
	// program-specific constants
	private String programName = "ImagesXML";

	// program variables
	private String message;
	private String directory;
	private String name;
	private TELREBEX_2 octVOL;
	private PatientXML patient;
	private StudyXML study;
	private SeriesXML series;
	private String modality;
	private ImageXML images[];
	private ImageXML localizer;
	private ImagePlus impLocalizer;
	private ImageProcessor ipLocalizer;
	private ImageStack enFaceStack;
	private ImageStack enFaceDataStack;
	private ImageXML bScans[];						// array[i] represents frame = one XY cut = one B-scan
	private ImageStack bScansStack;
	private ArrayList<ArrayList<Roi>> segmentation;	// one for each B-scan, each with one Roi for each segmented line
	private ArrayList<ImagePlus> otherImages;		// for OP, OT

	// get methods
	public String getDirectory() { return directory; }
	public String getName() { return name; }
	public TELREBEX_2 getOCTVOL() { return octVOL; }
	public PatientXML getPatient() { return patient; }
	public StudyXML getStudy() { return study; }
	public SeriesXML getSeries() { return series; }
	public String getModality() { return modality; }
	public ImageXML[] getImages() { return images; }
	public ImageXML getLocalizer() { return localizer; }
	public ImagePlus getImpLocalizer() { return impLocalizer; }
	public ImageStack getEnFaceStack() { return enFaceStack; }
	public ImageStack getEnFaceDataStack() { return enFaceDataStack; }
	public ImageXML[] getBScans() { return bScans; }
	public ImageStack getBScansStack() { return bScansStack; }
	public ArrayList<ArrayList<Roi>> getSegmentation() { return segmentation; }
	public ArrayList<ImagePlus> getOtherImages() { return otherImages; }

	// constructor initializes variables
	public ImagesXML(
			String directory,			// where file is stored
			String name				// name of file
			)
	{
		this.directory = directory;
		this.name = name;
		octVOL = null;
		patient = null;
		study = null;
		series = null;
		modality = null;
		images = null;
		localizer = null;
		impLocalizer = null;
		ipLocalizer = null;
		enFaceStack = null;
		enFaceDataStack = null;
		bScans = null;
		bScansStack = null;
		segmentation = null;
		otherImages = null;
		
		// load the file
		message = "Please wait for the OCT volume to load...";
		IJ.showStatus(message);
		// open fills only the fields for the file's modality, and the rest stay null; makeLeft and
		// the getters must accept null for those.
		open(this.directory, this.name);
		message = "OCT volume loaded!";
		IJ.showStatus(message);
		
		// rearrange left/right if necessary
		makeLeft();
	}

	// makes an RGB version of the image stack provided as a parameter
	public ImageStack makeRGB(	// returns an RGB version of this stack
			ImageStack srcStack		// source stack
			)
	{
		// A null or empty stack is returned as given rather than as a new empty RGB stack.
		if (null == srcStack) return(srcStack);
		int nSlices = srcStack.getSize();
		if (0 == nSlices) return(srcStack);
		// The first slice sets the output size, so every slice is expected to have the same
		// dimensions.
		ImageProcessor srcIP = srcStack.getProcessor(1);
		int width = srcIP.getWidth();
		int height = srcIP.getHeight();
		ImageStack dstStack = new ImageStack(width, height);
		for (int i=1; i<=nSlices; i++) {
			ImageProcessor ip = srcStack.getProcessor(i);
			String sliceLabel = srcStack.getSliceLabel(i);
			ColorProcessor cp;
			// Colour slices are passed through unconverted. Only other pixel types go through the
			// 8-bit conversion below.
			if (ColorProcessor.class.isInstance(ip)) {
				cp = (ColorProcessor)ip;
			} else {
				// The 8-bit mapping then spans this slice's own pixel range rather than a display
				// range set earlier.
				ip.resetMinAndMax();									// ensure correct contrast
				ImageProcessor bp = ip.convertToByteProcessor();		// map 16-bit image to 8-bit
				cp = bp.convertToColorProcessor();
			}
			dstStack.addSlice(sliceLabel, cp);
		}
		return(dstStack);
	}
	// make left if necessary
	public void makeLeft() {
		if (null == localizer) return;
		String laterality = localizer.getLaterality();
		// Only right-eye data is mirrored. Any other laterality leaves every image as loaded.
		if (!laterality.equals("R")) return;
		if (null != enFaceStack) {
			// Only the first slice is flipped because openOCT stores the localizer as the single
			// slice of each en-face stack.
			ImageProcessor ip = enFaceStack.getProcessor(1);
			ip.flipHorizontal();
		}
		if (null != enFaceDataStack) {
			ImageProcessor ip = enFaceDataStack.getProcessor(1);
			ip.flipHorizontal();
		}
		if (null != bScansStack) {
			int nSlices = bScansStack.getSize();
			for (int i=1; i<=nSlices; i++) {
				ImageProcessor ip = bScansStack.getProcessor(i);
				ip.flipHorizontal();
			}
			// The Rois are rebuilt rather than moved in place. Each slice keeps its list at the
			// same index, so segmentation stays aligned with bScansStack.
			ArrayList<ArrayList<Roi>> newSegmentation = new ArrayList<ArrayList<Roi>>();
			int width = bScansStack.getWidth();
			for (ArrayList<Roi> oldArray : segmentation) {
				ArrayList<Roi> newArray = new ArrayList<Roi>();
				newSegmentation.add(newArray);
				for (Roi oldRoi : oldArray) {
					Polygon oldPolygon = oldRoi.getPolygon();
					int nPoints = oldPolygon.xpoints.length;
					int[] xPointsNew = new int[nPoints];
					int[] yPointsNew = new int[nPoints];
					for (int i=0; i<nPoints; i++) {
						// This mirrors x about the B-scan width so the lines stay on the flipped
						// pixels. With width 512, x = 0 becomes 511 and x = 511 becomes 0.
						xPointsNew[i] = width-1-oldPolygon.xpoints[i];
						yPointsNew[i] = oldPolygon.ypoints[i];
					}
					Roi newRoi = new PolygonRoi(xPointsNew, yPointsNew, nPoints, Roi.POLYLINE);
					newArray.add(newRoi);
				}
			}
			segmentation = newSegmentation;
		}
		if (null != otherImages) {
			for (ImagePlus imp : otherImages) {
				ImageProcessor ip = imp.getProcessor();
				ip.flipHorizontal();
			}
		}
	}

	// imgName()
	private String imgName(				// returns the file name after the last '/' or '\'
			String relPath			// relative path of the image
	)
	{
		int st;
		// The later of the two separators wins, so both path styles work. With neither present st
		// is -1 and the whole path is returned; "a\\b/c.tif" gives "c.tif".
		int iSlash = relPath.lastIndexOf('/');
		int iBackslash = relPath.lastIndexOf('\\');
		if (iSlash > iBackslash) st = iSlash;
			else st = iBackslash;

		String retName = relPath.substring(st+1);
		return(retName);
	}

	// open()
	/** opens all images stored in the VOL file */
	private void open(
			String directory,
			String name
			)
	{
		// open the XML portion of the VOL file
		octVOL = new TELREBEX_2(directory + File.separator + name);
		// name must contain a '.'. The base name is everything before the last one, so "scan.vol"
		// gives "scan".
		String baseName = name.substring(0, name.lastIndexOf("."));
		patient = octVOL.getPatient();
		// Only the first study and the first series are read.
		study = patient.getStudy()[0];		// assume one study per VOL file
		series = study.getSeries()[0];		// assume one series per VOL file
		modality = series.getModality();

		// OCT fills the localizer, the stacks and segmentation. OP and OT fill only images and
		// otherImages.
		if (modality.equals("OCT")) openOCT(directory, name, baseName, patient, study, series);
		else if (modality.equals("OP")) openOP(directory, name, baseName, patient, study, series);
		else if (modality.equals("OT")) openOT(directory, name, baseName, patient, study, series);
		else {
			message = String.format("%s: unknown modality = \"%s\"\n", programName, modality);
			IJ.log(message);
			IJ.showMessage(message);
		}
	}

	// openOT()
	/** opens all images stored corresponding to OT for the Heidelberg OCT VOL file
	 */
	private void openOT(
			String directory,
			String name,
			String baseName,
			PatientXML patient,
			StudyXML study,
			SeriesXML series
			)
	{
		
		images = series.getImages();
		if (null == images) {
			message = String.format("%s/openOT: no images!\n", programName);
			IJ.log(message);
			IJ.showMessage(message);
			return;		// fatal error
		}			
		int nImages = images.length;
		otherImages = new ArrayList<ImagePlus>();
		
		// open each OT image
		for (int i=0; i < nImages; i++) {
			ImageXML image = images[i];
			String type = image.getType();
			String lightSource = image.getLightSource();
			String relPath = image.getExamURL();
			String imageName = imgName(relPath);		
			Opener opener = new Opener();
			// Only the file name is taken from the exam URL, so every image is looked up in the
			// VOL file's own directory.
			ImagePlus imp = opener.openImage(directory, imageName);
			if (null == imp) {
				message = String.format("%s/openOT : Image is null!", programName);
				IJ.log(message);
				IJ.showMessage(message);	
				continue;
			}
			// A single image gets a bare title. Otherwise its index in images is appended, so an
			// image that fails to open leaves a gap in the numbering.
			if (1 == nImages) imp.setTitle(type+"_"+lightSource);
			else  imp.setTitle(type+"_"+lightSource+"("+i+")");
			otherImages.add(imp);
		}
	}
	
	// openOP()
	/** opens all images stored corresponding to OP for the Heidelberg OCT VOL file
	 */
	private void openOP(
			String directory,
			String name,
			String baseName,
			PatientXML patient,
			StudyXML study,
			SeriesXML series
			)
	{
		
		images = series.getImages();
		if (null == images) {
			message = String.format("%s/openOP: no images!\n", programName);
			IJ.log(message);
			IJ.showMessage(message);
			return;		// fatal error
		}			
		int nImages = images.length;
		otherImages = new ArrayList<ImagePlus>();
		
		// open each OP image
		for (int i=0; i < nImages; i++) {
			ImageXML image = images[i];
			String type = image.getType();
			String lightSource = image.getLightSource();
			String relPath = image.getExamURL();
			String imageName = imgName(relPath);		
			Opener opener = new Opener();
			ImagePlus imp = opener.openImage(directory, imageName);
			if (null == imp) {
				message = String.format("%s/openOP : Image is null!", programName);
				IJ.log(message);
				IJ.showMessage(message);
				continue;
			}
			if (1 == nImages) imp.setTitle(type+"_"+lightSource);
			else imp.setTitle(type+"_"+lightSource+"("+i+")");
			otherImages.add(imp);
		}
	}
	
	// openOCT()		
	/** opens all images stored for OCT in the Heidelberg OCT VOL file,
	 *  including the localizer and the segmentation lines
	 */
	private void openOCT(
			String directory,
			String name,
			String baseName,
			PatientXML patient,
			StudyXML study,
			SeriesXML series
			)
	{
		// get the array of OCT images and process each one (assume no duplications)
		images = series.getImages();
		if (null == images) {
			message = String.format("%s/openOCT: no images!\n", programName);
			IJ.log(message);
			IJ.showMessage(message);
			return;		// fatal error
		}			
		// The first LOCALIZER image wins.
		for (ImageXML image : images) {
			String imageType = image.getType();
			if (imageType.equals("LOCALIZER")) {
				localizer = image;
				break;
			}
		}
		String relPath = localizer.getExamURL();
		String imageName = imgName(relPath);
		Opener opener = new Opener();
		impLocalizer = opener.openImage(directory, imageName);
		if (null == impLocalizer) {
			message = String.format("%s/openOCT: impLoczlizer is null!\n", programName);
			IJ.log(message);
			IJ.showMessage(message);
			return;		// fatal error
		}
		String locTitle = "Localizer";
		ipLocalizer = impLocalizer.getProcessor();
		int width = ipLocalizer.getWidth();
		int height = ipLocalizer.getHeight();
		// The localizer is kept twice: an RGB copy in enFaceStack and a float copy of the pixel
		// values in enFaceDataStack.
		ColorProcessor cipLocalizer = ipLocalizer.convertToColorProcessor();
		enFaceStack = new ImageStack(width, height);
		enFaceStack.addSlice(locTitle, cipLocalizer, 0);
		FloatProcessor dipLocalizer = ipLocalizer.convertToFloatProcessor();
		enFaceDataStack = new ImageStack(width, height);
		enFaceDataStack.addSlice(locTitle, dipLocalizer, 0);

		// The first OCT image sets the stack size, so all B-scans are expected to share it.
		int bScanWidth = 0;
		int bScanHeight = 0;					// dimensions of the B-scans
		for (ImageXML image : images) {
			String imageType = image.getType();
			if (imageType.equals("OCT")) {
				bScanWidth = image.getWidth();
				bScanHeight = image.getHeight();
				break;
			}
		}

		int nBScans = 0;
		for (ImageXML image : images) {
			String imageType = image.getType();
			if (imageType.equals("OCT")) nBScans++;
		}
		bScans = new ImageXML[nBScans];// get number of B-scans

		// open all the B-scans and add them to the stack
		bScansStack = new ImageStack(bScanWidth, bScanHeight);
		int numBScan = 0;
		for (ImageXML image : images) {
			String imageType = image.getType();
			if (imageType.equals("OCT")) {
				numBScan++;
				// An entry stays null when its B-scan fails to open, and the segmentation loop
				// below skips it.
				bScans[numBScan-1] = null;		// preset to error
				
				// open B-scan
				message = "opening BScan " + numBScan + " of " + nBScans;
				IJ.showStatus(message);
				String oRelPath = image.getExamURL();
				String oImageName = imgName(oRelPath);
				ImagePlus imp = opener.openImage(directory, oImageName);
				if (null == imp) {
					message = String.format("%s/openOCT:  can't open \"%s/%s\"\n", programName, directory, oImageName);
					IJ.log(message);
					IJ.showMessage(message);
					bScansStack.addSlice(baseName + " BScan #" + numBScan, new ByteProcessor(bScanWidth, bScanHeight));	// keeps slices and B-scans in step
					continue;
				}

				// get the image processor
				ImageProcessor ceIP = imp.getProcessor();
				if (null == ceIP) {
					message = String.format("%s/openOCT:  can't make ip for \"%s/%s\"\n", programName, directory, oImageName);
					IJ.log(message);
					IJ.showMessage(message);
					bScansStack.addSlice(baseName + " BScan #" + numBScan, new ByteProcessor(bScanWidth, bScanHeight));	// keeps slices and B-scans in step
					continue;
				}
				
				// add B-scan to stack
				String stackSlicetitle = baseName + " BScan #" + numBScan;
				bScansStack.addSlice(stackSlicetitle, ceIP);

				// save the B-scan
				bScans[numBScan-1] = image;
			}
		}
		
		// segmentation:  for each B-scan, we have one Roi for each segmented line
		segmentation = new ArrayList<ArrayList<Roi>>();		// the master array
		// There is one list per B-scan, empty for failed ones, so index i always matches slice i+1
		// of bScansStack.
		for (int i=0; i<bScans.length; i++) {				// i = slice number
			ArrayList<Roi> array = new ArrayList<Roi>();	// each slice has an array of Roi
			segmentation.add(array);						// add it to the master
			if (null == bScans[i]) continue;				// B-scan could not be opened
			SegLineXML segLines[] = bScans[i].getSegLine();
			if (segLines == null) continue;
			int nSegLines = segLines.length;				// the seline for the current slice
			for (int k=0; k<nSegLines; k++) {				// k = segmentation line number
				ArrayList<Integer> xPix = new ArrayList<Integer>();
				ArrayList<Integer> yPix = new ArrayList<Integer>();
				// Only the first bScanWidth samples of a line are read, one y value per x column.
				for (int j=0; j<bScanWidth; j++) {
					float yF = segLines[k].getYPix()[j];
					// An invalid sample ends the current run. Each run of valid points becomes its
					// own polyline, so one segmented line can yield several Rois.
					if (!octVOL.isValid(yF)) {
						addSegmentation(array, xPix, yPix);
						xPix = new ArrayList<Integer>();	// the flat part will be ignored
						yPix = new ArrayList<Integer>();
					} else {
						// Out-of-range values are dropped without ending the run, so the polyline
						// bridges over them.
						if ((yF < 0.0) || (yF >= bScanHeight)) continue;
						xPix.add(j);							// this will be an X position in the image slice
						// The cast truncates toward zero, so 12.7 becomes row 12.
						yPix.add((int)yF);						// this will be a Y position in the image slice
					}
				}
				// make the Roi
				addSegmentation(array, xPix, yPix);
			}
		}
	}
	// helper for openOCT
	private void addSegmentation(
			ArrayList<Roi> array,
			ArrayList<Integer> xPix,
			ArrayList<Integer> yPix
			)
	{
		// An empty run adds no Roi, so neighbouring invalid samples or a line with no valid points
		// leave nothing behind.
		if (xPix.size() <= 0) return;
		int xp[] = new int[xPix.size()];
		int yp[] = new int[yPix.size()];
		for (int i=0; i<xp.length; i++) {
			xp[i] = xPix.get(i);
			yp[i] = yPix.get(i);
		}

		Roi roi = new PolygonRoi(xp, yp, xp.length, Roi.POLYLINE);
		array.add(roi);
	}
}
