import ij.measure.Calibration;
import ij.process.FloatProcessor;

/** draws into a FloatProcessor in the calibrated units of its Calibration */
public class CC_Graphics_IJ
{
	private FloatProcessor fp;
	private Calibration cal;

	public CC_Graphics_IJ(FloatProcessor fp, Calibration cal)
	{
		this.fp = fp;
		this.cal = cal;
	}

	/** calibrated x to pixel x */
	public double pixX(double x) { return cal.getRawX(x); }

	/** calibrated y to pixel y (honours the Calibration's invertY) */
	public double pixY(double y) { return cal.getRawY(y, fp.getHeight()); }

	/** CC_Point2D(rho, theta in degrees) to CC_Point2D(x, y) */
	public CC_Point2D polar2Cartesian(CC_Point2D p)
	{
		double r = p.getX();
		// Degrees to radians.
		double theta = p.getY() * Math.PI / 180.0;
		return new CC_Point2D(r * Math.cos(theta), r * Math.sin(theta));
	}

	/** fill the triangle p0 p1 p2 (calibrated units), interpolating d0, d1, d2 linearly */
	public void drawShadedTriangle(CC_Point2D p0, CC_Point2D p1, CC_Point2D p2, double d0, double d1, double d2)
	{
		// Corners go to pixel coordinates first, so the barycentric test runs in pixel space.
		double[] x = {pixX(p0.getX()), pixX(p1.getX()), pixX(p2.getX())};
		double[] y = {pixY(p0.getY()), pixY(p1.getY()), pixY(p2.getY())};
		Barycentric b = new Barycentric(x[0], y[0], x[1], y[1], x[2], y[2]);

		// Bounding box widened by floor and ceil to whole pixels, then clipped to the image.
		int iMin = Math.max(0, (int)Math.floor(Math.min(x[0], Math.min(x[1], x[2]))));
		int iMax = Math.min(fp.getWidth()-1, (int)Math.ceil(Math.max(x[0], Math.max(x[1], x[2]))));
		int jMin = Math.max(0, (int)Math.floor(Math.min(y[0], Math.min(y[1], y[2]))));
		int jMax = Math.min(fp.getHeight()-1, (int)Math.ceil(Math.max(y[0], Math.max(y[1], y[2]))));

		for (int j = jMin; j <= jMax; j++)
		{
			for (int i = iMin; i <= iMax; i++)
			{
				double[] uvw = b.toUVW(i, j);
				// pixel (i,j) sits at raw coordinate (i,j), as Calibration.getX/getY map it
				if (uvw[0] < 0.0 || uvw[1] < 0.0 || uvw[2] < 0.0) continue;
				// Only pixels with a negative weight are skipped, so a pixel on an edge shared by
				// two triangles is written by both and the later one stays.
				fp.setf(i, j, (float)(uvw[0]*d0 + uvw[1]*d1 + uvw[2]*d2));
			}
		}
	}
}
