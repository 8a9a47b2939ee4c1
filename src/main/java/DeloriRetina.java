/*
 * Measures an image over a polar grid of 25 zones centred on the calibration origin: one central
 * disk and three rings of eight 40-degree sectors, with radii that scale with a focus distance FD
 * in millimetres. The constructor runs initialize, which sets the zone geometry, the CSV locale
 * and separator, and the unit-to-millimetre factor taken from the Calibration; report and
 * getOverlay both read that state. report puts each non-NaN pixel into the zone whose radius and
 * angle ranges contain it, then writes per-zone statistics as CSV. getOverlay draws the zone
 * boundaries and a fixation dot as ImageJ ROIs.
 */
import ij.IJ;
import ij.gui.Line;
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

public class DeloriRetina {
	//------------------------------------
	// Class members.
	//-----------------------------------
	private FloatProcessor fp;
	/**
	 * Supplies origin and pixel size: getX/getY map pixel indices to calibrated coordinates,
	 * getRawX/getRawY map the origin back to pixels, and its unit must be one that initialize
	 * recognizes.
	 */
	private Calibration calibration;
	private double FD; // focus distance in [mm] (nominally, 3.4)
	private double rotateBy; // rotate by [rad]
	/**
	 * Calibrated pixel width times mmPerUnit; converts radii between millimetres and pixels and is
	 * squared per pixel for the area column.
	 */
	private double mmPerPixel;
	/**
	 * Chosen in initialize from the calibration unit name; multiplies the calibrated radius in
	 * report.
	 */
	private double mmPerUnit;

    /**
     * Index 0 is the central disk, 1 to 8 the inner ring, 9 to 16 the middle ring and 17 to 24 the
     * outer ring.
     */
    private int nZones;
    private double[] sumZone;
    private double[] sum2Zone;
    private int[] nZone;

    /**
     * Zone iz holds a point when minRho <= rho < maxRho and the point's angle lies within
     * angularHalfWidth of midLineAngle, modulo 2 pi.
     */
    private double[] midLineAngle; // [rad]
    private double[] angularHalfWidth; // [rad]
    private double[] minRho; // [mm]
    private double[] maxRho; // [mm]

    /**
     * Replaced by the default locale in initialize; it controls the decimal marks in CSV and log
     * output.
     */
    private Locale ourLocale = Locale.GERMAN;
    /**
     * Set in initialize so it never equals the locale's decimal mark: ';' when the decimal mark is
     * a comma, ',' otherwise.
     */
    private char csvSep = ';';
    private String message;

    //------------------------------------
    // Class Methods
    //-----------------------------------
    /**
     * Compute statistics for each grid zone and write them to a CSV report.
     *
     * @param fp image to evaluate
     * @param reportDir directory prefix of the report file
     * @param id case identifier
     * @param modality imaging modality
     */
    public void report(FloatProcessor fp, String reportDir, String id, String modality) {

    	// Index in this list equals zone index; the pixel scan below fills it.
    	ArrayList<ArrayList<Double>> gridValues =
    			new ArrayList<ArrayList<Double>>(nZones);
		// Allocate list for each zone.
    	for (int i = 0; i < nZones; i++) {
    		gridValues.add(new ArrayList<Double>());
    	}

		// Scan all the image pixels and compile a list of values for each grid zone.
    	// (This is faster than scanning w.r.t. the zones.)
    	for (int irow = 0; irow < fp.getHeight(); irow++) {
            // Passing the height lets Calibration flip the y axis when it is set to invert y.
            double py = calibration.getY(irow, fp.getHeight());
            for (int icol = 0; icol < fp.getWidth(); icol++) {
               double px = calibration.getX(icol);
               CC_Point2D rt = cartesian2Polar(new CC_Point2D(px, py));
               // Example: in degree units a calibrated radius of 5 becomes 1 mm.
               double rho = rt.getX() * mmPerUnit;
               double theta = rt.getY() * Math.PI / 180.0;

               // We need a linear search because no way of knowing where to
               // look in the zone list.  Not an unexpected result since we are
               // computing coordinates in polar form.
               int ifound = -1;
               for (int iz = 0; iz < nZones; iz++) {
                  // Radii are half-open, so a point at exactly maxRho is outside that zone; points
                  // in the gaps between disk and rings match no zone.
                  if (rho < minRho[iz] || rho >= maxRho[iz]) {
                	  continue;
                  }

                  // Longitude is expressed modulo 2 pi.
                  double dTheta = theta - midLineAngle[iz];
                  // Wrapping lets sectors that straddle ±180 degrees match. Example: theta -170°
                  // against midline 180° gives -350°, which wraps to +10° and falls inside the 20°
                  // half width.
                  while (dTheta < -Math.PI) {
                	  dTheta += (Math.PI + Math.PI);
                  }
                  while (dTheta > Math.PI) {
                	  dTheta -= (Math.PI + Math.PI);
                  }
                  // Ring sectors are 40 degrees wide on 45-degree centres, so 5-degree spokes
                  // between them belong to no zone; zone 0 has half width pi and accepts any
                  // angle.
                  if (Math.abs(dTheta) > (angularHalfWidth[iz])) {
                	  continue;
                  }

                  ifound = iz;
                  break;
               } // end loop on zones

               if (ifound < 0) {
                  // This spot is outside the report area or won't fit in a known zone.
                  continue;
               }

               // NaN pixels are dropped after the zone test, so they add to neither the zone's
               // count nor its area.
               double value = fp.getPixelValue(icol, irow);
               if (Double.isNaN(value)) {
                  continue;
               }
               gridValues.get(ifound).add(value);
            }
    	}

    	// Report results for each zone.
        double[] min = new double[nZones];
        double[] max = new double[nZones];
        double[] mean = new double[nZones];
        double[] median = new double[nZones];
        double[] stdev = new double[nZones];
        int[] n = new int[nZones];

        for (int iz = 0; iz < nZones; iz++) {
           // Every zone, including one with no pixels, gets a row below; N is then 0.
           CC_Statistics gs = new CC_Statistics(gridValues.get(iz));
           min[iz] = gs.min();
           max[iz] = gs.max();
           median[iz] = gs.percentile(0.5);
           mean[iz] = gs.mean();
           // Sample standard deviation.
           stdev[iz] = Math.sqrt(gs.variance() * gs.toSampleStatistic());
           n[iz] = gridValues.get(iz).size();
        }

        PrintStream ps = null;
        // reportDir is joined as is, so it must end with a path separator; e.g. "out/", "A1",
        // "OCT" gives out/DeloriRetina_A1_OCT.csv.
        String reportPath = reportDir + "DeloriRetina" + "_" + id + "_" + modality + ".csv";
        try {
			// If the file cannot be opened, an error dialog is shown and the method returns before
			// any line is written or logged.
			ps = new PrintStream(reportPath);

            // The SEP= line records the separator inside the file, so a reader can split the
            // columns even when its own locale differs.
            message = String.format(ourLocale, "SEP=%c", csvSep);
            IJ.log(message);
            ps.printf("%s\n", message);
            // Columns are written with '@' placeholders and then replaced by csvSep, so one
            // template serves both separators.
            message = String.format(ourLocale, "caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral");
            message = message.replace('@', csvSep);
            IJ.log(message);
            ps.printf("%s\n", message);
		} catch (Exception e) {
			new MessageDialog(null, "ERROR", "Could not write " + reportPath);
			return;
		}


        for (int iz = 0; iz < nZones; iz++) {
           // Sector edges in radians, reported in degrees; zone 0 gives -180 to 180.
           double theta1 = midLineAngle[iz] - angularHalfWidth[iz];
           double theta2 = midLineAngle[iz] + angularHalfWidth[iz];
           // Only binned non-NaN pixels count; e.g. 1000 pixels at 0.01 mm per pixel give 0.1 mm²,
           // and a mean of 5 then gives an integral of 0.5.
           double area = n[iz] * mmPerPixel * mmPerPixel;
           double integral = area * mean[iz];
           // Formatted with ourLocale so the decimal marks match the separator chosen in
           // initialize; %02d pads the zone index to two digits.
           message = String.format(ourLocale,
        		   "%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f",
                   id, modality, "DeloriRetina", iz, minRho[iz], maxRho[iz], theta1 * 180.0 / Math.PI, theta2 * 180.0 / Math.PI,
                   mean[iz], stdev[iz], min[iz], max[iz], median[iz], n[iz], area, integral);
           message = message.replace('@', csvSep);
           IJ.log(message);
           ps.printf("%s\n", message);
        }
        ps.close();
        message = String.format(ourLocale, "wrote \"%s\"", reportPath);
        IJ.log(message);
    }

    /**
     *  Create overlay to show framing of each grid.
     *
     * @param c line color
     * @return the overlay
     */
    public Overlay getOverlay(Color c) {

       // Pixel position of the calibrated origin, the common centre of every circle and line.
       double cx1 = calibration.getRawX(0.0);
       double cy1 = calibration.getRawY(0.0, fp.getHeight());
       float lineWidth = 2.f;

       // Radii in pixels: the disk edge, then the inner and outer edges of the three rings, read
       // from zones 1, 9 and 17 because all zones of a ring share radii. For FD 3.4 and 0.01 mm
       // per pixel the disk edge has radius 34 pixels.
       double rr0 = maxRho[0] / mmPerPixel;
       Roi circle = new OvalRoi(cx1 - rr0, cy1 - rr0, 2 * rr0, 2 * rr0);
       circle.setStrokeWidth(lineWidth);
       circle.setColor(c);

       rr0 = minRho[1] / mmPerPixel;
       Roi circle1 = new OvalRoi(cx1 - rr0, cy1 - rr0, 2 * rr0, 2 * rr0);
       circle1.setStrokeWidth(lineWidth);
       circle1.setColor(c);

       rr0 = maxRho[1] / mmPerPixel;
       Roi circle2 = new OvalRoi(cx1 - rr0, cy1 - rr0, 2 * rr0, 2 * rr0);
       circle2.setStrokeWidth(lineWidth);
       circle2.setColor(c);

       rr0 = minRho[9] / mmPerPixel;
       Roi circle3 = new OvalRoi(cx1 - rr0, cy1 - rr0, 2 * rr0, 2 * rr0);
       circle3.setStrokeWidth(lineWidth);
       circle3.setColor(c);

       rr0 = maxRho[9] / mmPerPixel;
       Roi circle4 = new OvalRoi(cx1 - rr0, cy1 - rr0, 2 * rr0, 2 * rr0);
       circle4.setStrokeWidth(lineWidth);
       circle4.setColor(c);

       rr0 = minRho[17] / mmPerPixel;
       Roi circle5 = new OvalRoi(cx1 - rr0, cy1 - rr0, 2 * rr0, 2 * rr0);
       circle5.setStrokeWidth(lineWidth);
       circle5.setColor(c);

       rr0 = maxRho[17] / mmPerPixel;
       Roi circle6 = new OvalRoi(cx1 - rr0, cy1 - rr0, 2 * rr0, 2 * rr0);
       circle6.setStrokeWidth(lineWidth);
       circle6.setColor(c);

       int nLines = 3 * 8;
       Roi lines[] = new Roi[nLines];
       int icount = 0;
       // Each inner-ring zone gives one line per sector edge, drawn from the inner ring's inner
       // radius to the outer radius of the outer-ring zone at the same angle (index 16 + iz), so
       // the line crosses all three rings.
       for (int iz = 1; iz < 9; iz++) {
          double angle = midLineAngle[iz] - angularHalfWidth[iz] + rotateBy;
          double ax = Math.cos(angle);
          double ay = Math.sin(angle);

          double xdata1 = minRho[iz] * ax / mmPerPixel;
          double xdata2 = maxRho[16 + iz] * ax / mmPerPixel;

          // minRho[1] equals minRho[iz] for each iz in this loop, because zones 1 to 8 share
          // radii.
          double ydata1 = minRho[1] * ay / mmPerPixel;
          double ydata2 = maxRho[16 + iz] * ay / mmPerPixel;
          lines[icount] = new Line(cx1 + xdata1, cy1 + ydata1, cx1 + xdata2, cy1 + ydata2);
          lines[icount].setStrokeWidth(lineWidth);
          lines[icount].setColor(c);
          ++icount;

          angle = midLineAngle[iz] + angularHalfWidth[iz] + rotateBy;
          ax = Math.cos(angle);
          ay = Math.sin(angle);

          xdata1 = minRho[iz] * ax / mmPerPixel;
          xdata2 = maxRho[16 + iz] * ax / mmPerPixel;

          ydata1 = minRho[1] * ay / mmPerPixel;
          ydata2 = maxRho[16 + iz] * ay / mmPerPixel;
          lines[icount] = new Line(cx1 + xdata1, cy1 + ydata1, cx1 + xdata2, cy1 + ydata2);
          lines[icount].setStrokeWidth(lineWidth);
          lines[icount].setColor(c);
          ++icount;
       }

       //----------------------------------------
       // Now draw the fixation sign at
       // (- (FD + dz), 0).
       //----------------------------------------
       Overlay overlay = new Overlay();
       overlay.add(circle);
       overlay.add(circle1);
       overlay.add(circle2);
       overlay.add(circle3);
       overlay.add(circle4);
       overlay.add(circle5);
       overlay.add(circle6);
       int i;
       for (i = 0; i < lines.length; i++) {
          overlay.add(lines[i]);
       }

       // Fixation dot of radius dz, centred FD + dz from the origin, opposite the rotateBy
       // direction; with rotateBy 0, FD 3.4 and 0.01 mm per pixel it sits 390 pixels left of the
       // origin with radius 50 pixels.
       double dz = 0.5; // [mm]
       double z = -(FD + dz);
       double fx = z * Math.cos(rotateBy); //[mm]
       double fy = z * Math.sin(rotateBy);
       double xCenter = cx1 + fx / mmPerPixel; // [pixel]
       double yCenter = cy1 + fy / mmPerPixel;

       double rCircle = dz / mmPerPixel; // [pixel]
       Roi dot = new OvalRoi(xCenter - rCircle, yCenter - rCircle, 2 * rCircle, 2 * rCircle);
       dot.setColor(c);
       dot.setStrokeWidth(lineWidth);
       overlay.add(dot);

       return overlay;
    }

    /**
     * Runs initialize, which throws a RuntimeException if the calibration unit is not mm, degree
     * or visual degree.
     */
    public DeloriRetina(FloatProcessor fp, Calibration calibration) {
    	this.fp = fp;
    	this.calibration = calibration;
    	this.initialize();
    }

    /**
     * Set up the CSV format and the zone geometry.
     */
    private void initialize() {
    	ourLocale = Locale.getDefault();
    	DecimalFormatSymbols dfs = new DecimalFormatSymbols(ourLocale);
    	if (',' == dfs.getDecimalSeparator()) {
    		csvSep = ';';
    	}
    	else {
    		csvSep = ',';
    	}
    	// All zone radii below are fractions of this value.
    	FD = 3.4; // [mm]
    	rotateBy = 0.0; // [rad]
    	nZones = 25;
    	nZone = new int[nZones];
    	midLineAngle = new double[nZones];
    	angularHalfWidth = new double[nZones];
    	minRho = new double[nZones];
    	maxRho = new double[nZones];

        message = String.format(ourLocale, "DeloriRetina: FD = %f\n", FD);
        IJ.log(message);

        for (int iz = 0; iz < nZones; iz++) {
           // Sectors of each ring are centred every 45 degrees, starting at 0 for zones 1, 9 and
           // 17; zone 0's value here is replaced after the loop.
           midLineAngle[iz] = (Math.PI / 4.0) * ((iz - 1) % 8);
           // A half width of 20 degrees makes each sector 40 degrees wide.
           angularHalfWidth[iz] = Math.PI / 9.0;

           if (iz == 0) {
              minRho[iz] = 0.0;
              // For FD 3.4 mm: disk 0 to 0.34, rings 1.224 to 1.904, 1.972 to 2.652 and 2.72 to
              // 3.4 mm.
              maxRho[iz] = 0.1 * FD;
           } else if (iz < 9) {
              minRho[iz] = 0.36 * FD;
              maxRho[iz] = 0.56 * FD;
           } else if (iz < 17) {
              minRho[iz] = 0.58 * FD;
              maxRho[iz] = 0.78 * FD;
           } else if (iz < 25) {
              minRho[iz] = 0.8 * FD;
              maxRho[iz] = 1.0 * FD;
           }
        }

        // Iz 0 is a full circle.
        midLineAngle[0] = 0;
        angularHalfWidth[0] = Math.PI;


        String unit = calibration.getUnit();
        if ("mm".equals(unit)) {
      	  mmPerUnit = 1.0;
        }
        else if ("degree".equals(unit)) {
      	  mmPerUnit = 0.2;
        }
        else if ("visual degree".equals(unit)) {
      	  mmPerUnit = 0.288;
        }
        else {
      	  throw new RuntimeException("DeloriRetina: unrecognized unit : " + unit);
        }
        // Example: pixel width 0.05 in degree units gives 0.01 mm per pixel.
        mmPerPixel = calibration.pixelWidth * mmPerUnit;


    }

    /**
     * Convert (rho, theta [deg]) to cartesian coordinates.
     */
    private CC_Point2D polar2Cartesian(CC_Point2D rt) {
       double rho = rt.getX();
       // Takes theta in degrees, the same form that cartesian2Polar returns.
       double theta = rt.getY() * Math.PI / 180.0;
       double px = rho * Math.cos(theta);
       double py = rho * Math.sin(theta);
       return new CC_Point2D(px, py);
    }

    /**
     * Convert cartesian coordinates to (rho, theta [deg]).
     */
    private CC_Point2D cartesian2Polar(CC_Point2D pt) {
       double px = pt.getX();
       double py = pt.getY();
       // atan2 gives (-180, 180] degrees; the origin maps to rho 0 and theta 0.
       double theta = Math.atan2(py, px) * 180.0 / Math.PI;
       double rho = Math.sqrt(px * px + py * py);
       return new CC_Point2D(rho, theta);
    }

}
