/*
 * Loads a Spectralis OCT XML export and builds linked en face and B-scan image views from it, with
 * every constructor doing all the work through initialize(). initialize() picks the directory,
 * parses the first .xml file with ImagesXML, and can append registered en face images from a
 * second directory. It then wraps the stacks in ImagePlusEnFace and ImagePlusBScans, links the two
 * views, reads the fovea and disk edge from FoveaAndDiskEdge.csv, and sets mm calibrations. Any
 * fatal problem is logged and thrown as a RuntimeException, so a constructed object always holds
 * both views; the getters then expose the loaded state.
 */
import OCTWINDOWS.ImagePlusBScans;
import OCTWINDOWS.ImagePlusEnFace;
import OCTWINDOWS.StackWindowBScans;
import OCTWINDOWS.StackWindowEnFace;

import TELREBEX.ImageXML;
import TELREBEX.TELREBEX_2;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.measure.Calibration;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class SpectralisBrowser
{
  private static String programName = "SpectralisBrowser";


  // positions of image windows

  private static final int bScansLocationX = 800;
  private static final int bScansLocationY = 128;
  private static final int enFaceLocationX = 0;
  private static final int enFaceLocationY =  128;
  private static final int otherLocationX = 1344;
  private static final int otherLocationY = 128;
  private static final int dialogLocationX = 0;
  private static final int dialogLocationY = 0;

  private static final boolean showDot = false;
  private static final int dotSize = 8;
  private static final double dotStrokeWidth = 4.0;
  private static final Color dotColor = Color.RED;

  /******************** data ***********************************/

  private  boolean askForRegisteredStack = true;  // ask user for a registered stack

  /**
   * When false, initialize loads and links all data but changes no tool or colours and opens no
   * windows, so the StackWindow getters return null.
   */
  private boolean display = true;

  /**
   * initialize replaces this with the default locale before any use; it formats log messages and
   * is set on the scanner of FoveaAndDiskEdge.csv.
   */
  private Locale ourLocale = Locale.GERMAN; // decimal point = comma

  private String directory;
  private String directoryEnFace;
  /**
   * Shared data source handed to both ImagePlus wrappers, so the en face and B-scan views read the
   * same volume.
   */
  private TELREBEX_2 octVOL;

  private ImageStack enFaceStack = null;
  /**
   * Float slices for measurement; each registered image is appended here and to enFaceStack under
   * the same name and in the same order.
   */
  private ImageStack enFaceDataStack = null;
  private ImageStack bScansStack = null;

  /**
   * Each image gets its own window, cascaded from otherLocationX/Y when display is on.
   */
  private ArrayList<ImagePlus> otherImages = null;  // no ImageStack!

  private ImageXML[] bScans = null;

  /**
   * Layer outlines handed to bScansImagePlus via setSegmentation before it is initialized.
   */
  ArrayList<ArrayList<Roi>> segmentation = null;

  private ImagePlusBScans bScansImagePlus = null;
  private ImagePlusEnFace enFaceImagePlus = null;

  private StackWindowBScans bScansStackWindow = null;
  private StackWindowEnFace enFaceStackWindow = null;

  /** image positions */

  private int foveaX = -1;
  /**
   * En face pixel coordinates; -1 marks a value not read from FoveaAndDiskEdge.csv.
   */
  private int foveaY = -1;
  private int diskEdgeX = -1;
  private int diskEdgeY = -1;

  /** ImageXML object of localization image */

  private ImageXML localizer = null;

  /** L = left eye; R = right eye (determined by localizer image) */

  private String laterality = "";  // "L" = left eye; "R" = right eye

  /** display and data are flipped */

  private boolean flipImages = false;

  private String message;

  /*****************************************************************/

  /** public getters */

  public String getDirectory() { return(directory); }
  public ImageXML [] getBScans() { return(bScans); }
  public ImagePlusBScans getBScansImagePlus() { return(bScansImagePlus); }
  public ImagePlusEnFace getEnFaceImagePlus() { return(enFaceImagePlus); }
  public StackWindowBScans getBScansStackWindow() { return(bScansStackWindow); }
  public StackWindowEnFace getEnFaceStackWindow() { return(enFaceStackWindow); }
  public ImageStack getEnFaceStack() { return(enFaceStack); }
  public ImageStack getEnFaceDataStack() { return(enFaceDataStack); }
  public ImageStack getBScansStack() { return(bScansStack); }
  public int getFoveaX() { return(foveaX); }
  public int getFoveaY() { return(foveaY); }
  public int getDiskEdgeX() { return(diskEdgeX); }
  public int getDiskEdgeY() { return(diskEdgeY); }
  public ImageXML getLocalizer() { return(localizer); }
  public String getLaterality() { return(laterality); }
  public boolean getFlipImages() { return(flipImages); }


  /**
   * Returns a colour version of the image; a grayscale input is contrast-stretched on a duplicate,
   * so the caller's processor is left unchanged.
   */
  private ColorProcessor ip2cp(ImageProcessor img)
  {
    if (img.isGrayscale())
    {
      // convert to 16 bit

      ImageProcessor dup = img.duplicate();
      ImagePlus imp = new ImagePlus("temp", dup);
      // The display range is set to the real min and max so the scaled 16-bit conversion maps the
      // full data range instead of a default range.
      ImageStatistics imgStat = dup.getStatistics();
      // Convert specified image to 16-bit and update the display
      imp.setDisplayRange(imgStat.min, imgStat.max);
      IJ.run(imp, "16-bit", "true");  // scaled = true!
      // Saturating 0.35% of pixels stretches contrast, and Apply LUT writes the stretched display
      // into the pixel values so the colour conversion keeps it.
      IJ.run(imp, "Enhance Contrast", "saturated=0.35");
      IJ.run(imp, "Apply LUT", "");
      return(imp.getProcessor().convertToColorProcessor());
    }
    // Images that are already colour are converted without any contrast change.
    return(img.convertToColorProcessor());
  }



  /*****************************************************************/

  /** default constructor: 
   *  display results, 
   *  no directory given
   *  expect registered images
   */

  public SpectralisBrowser()
  {
    this.display = true;
    this.directory = null;
    this.directoryEnFace = null;
    this.askForRegisteredStack = true;
    initialize();
  }

  /*****************************************************************/

  /** constructor:
   *  display results, 
   *  no directory given
   */

  public SpectralisBrowser(boolean askForRegisteredStack)
  {
    this.display = true;
    this.directory = null;
    this.directoryEnFace = null;
    this.askForRegisteredStack = askForRegisteredStack;
    initialize();
  }

  /*****************************************************************/

  /** constructor:
   *  display?
   *  no directory given
   */

  public SpectralisBrowser
  (
    boolean display,
    boolean askForRegisteredStack
  )
  {
    this.display = display;
    this.directory = null;
    this.directoryEnFace = null;
    this.askForRegisteredStack = askForRegisteredStack;
    initialize();
  }

  /*****************************************************************/

  /** constructor: 
   *  directories given,
   *  display?
   */

  public SpectralisBrowser
  (
    String directory,                   // directory with the XML export
    String directoryEnFace,             // directory with registered en face images or null
    boolean display,
    boolean askForRegisteredStack
  )
  {
    // Directory strings are later joined to file names with plain concatenation, so a given
    // directory needs a trailing separator, as DirectoryChooser returns.
    this.display = display;
    this.directory = directory;         // directory with the XML export
    this.directoryEnFace = directoryEnFace;
    this.askForRegisteredStack = askForRegisteredStack;
    initialize();
  }

  /*****************************************************************/

  /** do the actual work */

  private void initialize()
  {

    // locale

    ourLocale = Locale.getDefault();

    // Only interactive use changes ImageJ's global tool and colours.
    if (display)
    {
      // use hand tool by default

      IJ.setTool("hand");

      // use black for background and white for foreground

      IJ.setBackgroundColor(0, 0, 0);
      IJ.setForegroundColor(255, 255, 255); 

    }

    // -------------------------------------------------------------------------------

    if (null == directory)
    {
      message = "Choose a directory containing a Spectralis OCT XML export:";
      IJ.showStatus(message);
      // A cancelled chooser yields null, which the check below turns into an exception.
      directory = new DirectoryChooser(message).getDirectory();
    }

    // --------- Read the XML files into data structures

    File dir = (null == directory) ? null : new File(directory);

    // verify directory

    if (null == dir)
    {
      message = String.format(ourLocale, "%s: ERROR! %s is null", programName, "directory");  // the directory chooser was cancelled
      IJ.log(message);
      throw new RuntimeException(message);
    }

    if (!dir.exists())
    {
      message = String.format(ourLocale, "%s: ERROR! %s does not exist ", programName, directory);
      IJ.log(message);
      throw new RuntimeException(message);
    }

    if (!dir.isDirectory())
    {
      message = String.format(ourLocale, "%s: ERROR! %s is not a directory", programName, directory);
      IJ.log(message);
      throw new RuntimeException(message);
    }

    // The filter compares case-insensitively and skips hidden files, so "SCAN.XML" is accepted but
    // a hidden "x.xml" is not.
    String [] xmlNames = dir.list(new FileNameFilterBySuffix(".xml"));  // only xml

    // File.list returns null on an I/O error, so null and empty are both treated as no export.
    if (null == xmlNames || 0 == xmlNames.length)
    {
      message = String.format(ourLocale, "%s: ERROR! %s is empty!", programName, directory);
      IJ.log(message);
      throw new RuntimeException(message);
    }

    if (1 < xmlNames.length)
    {
      message = String.format(ourLocale, "%s: WARNINNG! %s contains more than 1 .xml file - using the first one!", programName, directory);
      IJ.log(message);
    }

    // File.list gives no guaranteed order, so with several .xml files the one used is not
    // predictable.
    String xmlName = xmlNames[0];

    // ImagesXML parses the export and builds every stack; the fields below only keep references to
    // its results.
    ImagesXML ioct = new ImagesXML(directory, xmlName);

    octVOL = ioct.getOCTVOL();
    enFaceStack = ioct.getEnFaceStack();
    enFaceDataStack = ioct.getEnFaceDataStack();
    bScansStack = ioct.getBScansStack();
    segmentation = ioct.getSegmentation();
    otherImages = ioct.getOtherImages();
    bScans = ioct.getBScans();

    if (null == enFaceStack)
    {
      message = String.format(ourLocale, "%s: ERROR! no en Face Stack!", programName);
      IJ.log(message);
      throw new RuntimeException(message);
    }

    // These sizes are the yardstick for rejecting registered images of another size.
    int enFaceStackW = enFaceStack.getWidth();
    int enFaceStackH = enFaceStack.getHeight();

    int bScansStackW = bScansStack.getWidth();
    int bScansStackH = bScansStack.getHeight();

    localizer = ioct.getLocalizer();
    laterality = localizer.getLaterality();
    // Only the exact string "R" sets flipping; "L", an empty string or anything else leaves it
    // false.
    flipImages = laterality.equals("R");

    // A chooser cancelled here leaves directoryEnFace null and simply skips the registered images,
    // unlike the fatal case for the export directory.
    if (askForRegisteredStack)
    {
      if (null == directoryEnFace)
      {
        message = "Choose a directory containing registered en face images:";
        IJ.showStatus(message);
        directoryEnFace = new DirectoryChooser(message).getDirectory();
      }

      if (null != directoryEnFace)
      {
        File enFaceDir = new File(directoryEnFace);
        // All entries are listed without a filter; files ImageJ cannot open give null below and
        // are skipped with a warning.
        String [] pngNames = enFaceDir.list();
        if (null == pngNames)
        {
          message = String.format(ourLocale, "%s: WARNINGN! %s is empty!", programName, directoryEnFace);
          IJ.log(message);
        }
        else
        {
          for (String pngName: pngNames)
          {
            ImagePlus png = IJ.openImage(directoryEnFace + pngName);
            if (null == png)
            {
              // ignore files that could not be read

              message = String.format(ourLocale, "%s: WARNINNG! %s%s is not an image!", programName, directoryEnFace, pngName);
              IJ.log(message);
              continue;
            }

            // verify dimensions

            int w = png.getWidth();
            int h = png.getHeight();

            // An image not exactly the en face size is skipped, because slices of one stack must
            // share dimensions.
            if (w != enFaceStackW || h != enFaceStackH)
            {
              // ignore a file of unexpected size

              message = String.format(ourLocale, "%s: WARNING! dimensions do not match Localizer", programName);
              IJ.log(message);
              continue;
            }

            // get name and remove suffix

            int p = pngName.lastIndexOf('.');
            String enFaceName;
            // Requiring p > 0 keeps a name that starts with a dot whole; "OCTA.png" becomes
            // "OCTA", ".png" stays ".png".
            if (p > 0) enFaceName = pngName.substring(0, p);
            else enFaceName = pngName;

            // put image as new slice

            FloatProcessor fp = png.getProcessor().convertToFloatProcessor();
            // The float copy keeps the raw values for data use, while ip2cp gives the
            // contrast-stretched colour slice for display.
            enFaceDataStack.addSlice(enFaceName, fp);
            ColorProcessor cp = ip2cp(png.getProcessor());
            enFaceStack.addSlice(enFaceName, cp);
          }
        }
      }
    }

    // create enFaceImagePlus and enFaceStackWindow (StackWindowEnFace)

    enFaceImagePlus = new ImagePlusEnFace(
      "en Face Stack",  // title
      enFaceStack,      // stack (of color image slices)
      octVOL);          // ImageXML that contains all data

    if (display)
    {
      enFaceStackWindow = new StackWindowEnFace(enFaceImagePlus);
      enFaceStackWindow.setLocation(enFaceLocationX, enFaceLocationY);
    }

    // ----------- create bScansImagePlus and bScansStackWindow (StackWindowBScans)

    if (null == bScansStack)
    {
      message = String.format(ourLocale, "%s: ERROR! no BScan Stack!", programName);
      IJ.log(message);
      throw new RuntimeException(message);
    }

    bScansImagePlus = new ImagePlusBScans(
      "BScan Stack",  // title
      bScansStack,    // stack (of color image slices)
      octVOL);        // ImageXML that contains all data

    if (display)
    {
      bScansStackWindow = new StackWindowBScans(bScansImagePlus);
      bScansStackWindow.setLocation(bScansLocationX, bScansLocationY);
    }

    // ------------ display all "other images" in image windows

    if (display && null != otherImages)
    {
      // Each further window moves 64 pixels right and down, so the third one opens at (1472, 256).
      int locX = otherLocationX;
      int locY = otherLocationY;
      for (ImagePlus ip: otherImages)
      {
        ImageWindow imgWin = new ImageWindow(ip);
        imgWin.setLocation(locX, locY);
        imgWin.show();
        locX += 64;
        locY += 64;
      }
    }

    // Both views get references to each other and the segmentation before either initialize()
    // runs, so each can rely on its partner during initialization.
    if (null != bScansImagePlus)
    {
      bScansImagePlus.addImagePlusEnFace(enFaceImagePlus);
      bScansImagePlus.setSegmentation(segmentation);
    }
    if (null != enFaceImagePlus)
    {
      enFaceImagePlus.addImagePlusBScans(bScansImagePlus);
    }
    if (null != bScansImagePlus)
    {
      bScansImagePlus.initialize();
    }
    if (null != enFaceImagePlus)
    {
      enFaceImagePlus.initialize();
    }

    // ---------- process fovea position and optic disk position

    foveaX =  foveaY = diskEdgeX = diskEdgeY = -1;  // none found yet
    double foveaAndDiskEdgeVersion = 3.6;
    Scanner s = null;
    boolean scanOK = false;

    try
    {
      File foveaFile = new File(directory + "FoveaAndDiskEdge.csv");
      s = new Scanner(foveaFile);
      scanOK = true;
    }
    catch (Exception e)
    {
      message = String.format(ourLocale, "%s: Cannot open %sFoveaAndDiskEdge.csv", programName, directory);
      IJ.log(message);
      // A missing file is not fatal; the message is shown and the fovea falls back to the image
      // centre below.
      IJ.showMessage(message);
    }

    if (scanOK)
    {
      s.useLocale(ourLocale);
      String a;
      while (s.hasNextLine())
      {
        a = s.nextLine();
        // The line after the first "FoveaX" header must hold four integers separated by comma or
        // semicolon, e.g. "512;496;900;480" gives fovea (512,496) and disk edge (900,480); break
        // stops at the first such header.
        if (a.startsWith("FoveaX"))
        {
          // read the next line!

          String thisLine = s.nextLine();
          Scanner lineScan = new Scanner(thisLine);
          lineScan.useDelimiter(",|;");
          foveaX = lineScan.nextInt();
          foveaY = lineScan.nextInt();
          diskEdgeX = lineScan.nextInt();
          diskEdgeY = lineScan.nextInt();
          break;
        }
      }
      s.close();
    }


    // Only foveaX is tested; if no header line was found the disk edge stays at -1, while a 768 x
    // 768 en face image puts the fovea at (384,384).
    if (-1 == foveaX)
    {
      // no fovea position found: use the image center

      foveaX = enFaceImagePlus.getWidth() / 2;
      foveaY = enFaceImagePlus.getHeight() / 2;
    }

    // The en face view gets the fovea position before the calibration below uses the same point as
    // origin.
    enFaceImagePlus.setXY(foveaX, foveaY);  // set fovea position

    /******** set up calibrations for images ***********/


    Calibration enFaceCal = new Calibration();  // origin at the fovea

    enFaceCal.setUnit("mm");
    enFaceCal.pixelWidth = localizer.getScaleX();     
    enFaceCal.pixelHeight = localizer.getScaleY();
    // With the origin at the fovea, ImageJ reports (x - foveaX) * pixelWidth; pixel 484 with fovea
    // 384 and 0.0114 mm per pixel reads as 1.14 mm.
    enFaceCal.xOrigin = foveaX;   // these are pixel values!
    enFaceCal.yOrigin = foveaY;
    enFaceImagePlus.setCalibration(enFaceCal);

    /** needed a different calibration for bScansImagePlus */

    Calibration bScanCal = new Calibration();  // calibration for BScans
    bScanCal.setUnit("mm");
    // The first B-scan's scale is applied to the whole stack and no origin is set, so B-scan
    // positions are measured from the image edge; bScans must hold at least one entry here.
    bScanCal.pixelWidth = bScans[0].getScaleX();
    bScanCal.pixelHeight = bScans[0].getScaleY();
    bScansImagePlus.setCalibration(bScanCal);

  } // end of initialize

  /*****************************************************************/

  /** FilenameFilter: only accept files that have a specified suffix 
   *  (case insensitive, of course)
   */

  private static class FileNameFilterBySuffix implements FilenameFilter
  {
    private String suffix;

    public FileNameFilterBySuffix(String suffix) 
    {
      // The suffix is stored in lower case so accept can match names of any case.
      this.suffix = suffix.toLowerCase();
    }

    @Override public boolean accept(File dir, String name) 
    {
      String nameLowerCase = name.toLowerCase();
      File f = new File(dir, name);
      // Hidden files are rejected even when their suffix matches.
      if (f.isHidden()) return false;
      return nameLowerCase.endsWith(suffix); 
    }
  }

} // end of class SpectralisBrowser
