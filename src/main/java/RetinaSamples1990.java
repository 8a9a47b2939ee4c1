import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

/**
 * Sample points with cone densities read from a text stream, together with their cartesian
 * positions, a Delaunay triangulation of them and an alpha complex chosen from that triangulation.
 */
public class RetinaSamples1990 {

    /**
     * mm of retina per retinal degree and per visual degree; RMDATestSpotRetina uses the same
     * factors.
     */
    private static final double mmPerRetinalDegree =   0.200;
    private static final double mmPerVisualDegree  =   0.288;

    private static final int canvasSize = 1024;

    /** Right or Left */
    private String      laterality;

    /** fovea dist and angle */
    private CC_Point2D  fovea;

    /** disc dist and angle */
    private CC_Point2D  disc;

    /** point IDs as read from the input */
    private int [] ids;

    /** radius as read from the input */
    private double radius;

    /** part label of each point */
    private String [] parts;

    /** (r, theta) theta in degrees of arc */
    private CC_Point2D  [] polar;

    /** (x, y)  */
    private CC_Point2D  [] xy;

    /** surface density at each point */
    private double [] densities;

    /** point numbers for triangles, as read from the input */
    private ArrayList<int[]> sortedTriangles;

    /** Left, Right, Top, Bottom extents of xy */
    double left, right, top, bottom;
    
    private ArrayList<int[]> delaunayTriangles;
    private double                 alpha;
    private ArrayList<int[]> alphaComplex;



    /** return radius */
    public double getRadius() { return radius; }

    /** return "R" or "L" */
    public String getLaterality() { return laterality; }

    /** return fovea polar coords */
    public CC_Point2D getFovea() { return fovea; }

    /** return disc polar coords */
    public CC_Point2D getDisc() { return disc; }

    /** Return number of sample points on this layer. */
    public int getNPoints() { return ids.length; }

    /**
     * Return Point ID
     *
     * @param  i     point number, 0-based
     * @return int   Point ID
     */
    public int getID(int i) { return ids[i]; }

    /**
     * The part label of point i, 0-based, as read from the input.
     */
    public String getPart(int i) { return parts[i]; }

    /**
     * Return polar coordinates
     *
     * @param  i      point number, 0-based
     * @return p      CC_Point2D(rho, phi)  where rho is the distance from the fovea and phi is degrees measured from the fovea.
     */
    public CC_Point2D getPointPolar(int i) { return polar[i]; }

    /**
     * Return cartesian coordinates, derived from the polar coordinates.
     *
     * @param  i      point number, 0-based
     * @return p      CC_Point2D(x, y)  where (0,0) is the origin of the polar coordinates.
     */
    public CC_Point2D getPointXY(int i) { return xy[i]; }

    /**
     * Return cone surface density at given point.
     *
     * @param  i      point number, 0-based
     */
    public double getDensity(int i) { return densities[i]; }

    /** Return number of sorted triangles in this layer. */
    public int getNSortedTriangles() { return sortedTriangles.size(); }

    /**
     * Return sorted triangle points, as read from the input.
     *
     * @param i Triangle number, 0-based.
     * @return int[3] with point numbers in triangle.
     */
    public int [] getSortedTriangle(int i) { return sortedTriangles.get(i); }

    /** Return number of triangles in this layer. */
    public int getNDelaunayTriangles() { return delaunayTriangles.size(); }

    /**
     * Return Delaunay triangle points
     *
     * @param i Triangle number, 0-based.
     * @return int[3] with point numbers in triangle, 0-based.
     */
    public int [] getDelaunayTriangle(int i) { return delaunayTriangles.get(i); }

    /** return alpha value of current alpha complex */
    public double getAlpha() { return alpha; }

    /** return number of triangles in the alpha complex */
    public int getNAlphaComplexTriangles() { return alphaComplex.size(); }
    
    /**
     * Return triangle points
     *
     * @param i Triangle number, 0-based.
     * @return int[3] with point numbers in triangle, 0-based.
     */
    public int [] getAlphaComplexTriangle(int i) { return alphaComplex.get(i); }

    /** min x value in cartesian coords */
    public  double getLeft() { return left; }

    /** max x value in cartesian coords */
    public  double getRight() { return right; }

    /** min y value in cartesian coords */
    public  double getBottom() { return bottom; }

    /** max y value in cartesian coords */
    public  double getTop() { return top; }



    /**
     * Mirror data to a left eye layout.
     */
    public void makeLeft() {
        // Only "L" counts as left; every other laterality is mirrored.
        if ("L".equals(laterality)) return;
        for (int i = 0; i < xy.length; ++i) {
            xy[i] = flip(xy[i]);
            // Polar coordinates are rebuilt from the mirrored xy, so theta lands in the atan2
            // range even if the input used another range; for example, theta 30 becomes 150.
            polar[i] = cartesian2Polar(xy[i]);
        }
        disc = cartesian2Polar(flip(polar2Cartesian(disc)));
        // The extents swap and change sign; for example, left -3, right 5 becomes left -5, right
        // 3.
        double t = left;
        left = -right;
        right = -t;
        // Triangle index triples stay valid because mirroring keeps circumradii, but each
        // triangle's vertex order now runs the other way. The fovea is not changed.
        laterality = "L";
    }



    /**
     * Create retina model from an input stream.
     * 
     */
    public RetinaSamples1990(InputStream in) {

        // Tokens are read in a fixed order: laterality, radius, fovea, disc, point count, then id,
        // part, rho, theta and density for each point, then the triangle count and the triangles.
        // Missing or malformed tokens make Scanner throw.
        Scanner input = new Scanner(in);
        input.useLocale(Locale.US);  // the samples file has decimal points, as RetinaSamplesGrid writes it

        laterality = input.next();
        radius = input.nextDouble();
        double xx = input.nextDouble();
        double yy = input.nextDouble();
        fovea  = new CC_Point2D(xx, yy);
        xx = input.nextDouble();
        yy = input.nextDouble();
        disc  = new CC_Point2D(xx, yy);

        int nPoints = input.nextInt();
        ids   = new int[nPoints];
        parts = new String[nPoints];
        polar = new CC_Point2D[nPoints];
        densities   = new double[nPoints];

        for (int i = 0; i < nPoints; ++i) {
            ids[i]  = input.nextInt();
            parts[i] = input.next();
            xx      = input.nextDouble();
            yy      = input.nextDouble();
            polar[i] = new CC_Point2D(xx, yy);
            densities[i] = input.nextDouble();
        }

        sortedTriangles = new ArrayList<int[]>();
        // Triangles are stored as read and are not checked against the point count.
        int nTriangles = input.nextInt();
        for (int i = 0; i < nTriangles; ++i) {
            int k0 = input.nextInt();
            int k1 = input.nextInt();
            int k2 = input.nextInt();
            int[] tri = {k0, k1, k2};
            sortedTriangles.add(tri);
        }

        // find x,y field extent
        bottom = Double.MAX_VALUE;
        // With no points the extents stay at ±MAX_VALUE, leaving left greater than right.
        top    = -Double.MAX_VALUE;
        left   = Double.MAX_VALUE;
        right  = -Double.MAX_VALUE;
        xy = new CC_Point2D[nPoints];
        for (int i = 0; i < nPoints; ++i) {
            xy[i] = polar2Cartesian(polar[i]);
            double x = xy[i].getX();
            double y = xy[i].getY();
            if (x < left)    left   = x;
            if (x > right)   right  = x;
            if (y < bottom)  bottom = y;
            if (y > top)     top    = y;
        }

        // Delaunay indices are 0-based positions in xy, not the input IDs.
        CC_DelaunayN2 delaunay = new CC_DelaunayN2(xy);
        delaunayTriangles = new ArrayList<int[]>();
        for (int[] t : delaunay.triangles) {
            delaunayTriangles.add(t);
        }

        // alpha 0 makes the bound infinite, so the complex starts as every triangle whose R2 is
        // finite.
        computeAlphaComplex(0.0);

    }




    /** keep the Delaunay triangles whose circumradius is below 1/alpha */
    private void computeAlphaComplex(double alpha) {
        // Negative alpha is rejected; zero is accepted through the infinite bound.
        if (alpha < 0.0) throw new RuntimeException("RetinaSamples1990/computeAlphaComplex: alpha < 0.0 nut supported");
        this.alpha = alpha;
        alphaComplex = new ArrayList<int[]>();
        double inverseAlpha = 1.0 / alpha;
        double alpha2 = inverseAlpha * inverseAlpha;        // alpha2 = 1/alpha^2
        for (int[] t : delaunayTriangles) {
            int k0 = t[0];
            int k1 = t[1];
            int k2 = t[2];
            double R2 = CC_Point2D.R2(xy[k0], xy[k1], xy[k2]);
            if (R2 < alpha2) alphaComplex.add(t);
        }
    }

    /** pick alpha from tentative values: the last one before more than minDiff triangles are dropped. */
    public void estimateAlphaComplex() {

        // A step counts as the break once more than 12 Delaunay triangles fall outside the
        // complex.
        int minDiff = 12;  // hardcode

        double start  = 10.0;
        double end    = 100.0;
        double inc    =   0.1;

        double p;
        // p is 1/alpha, scanned from 100 down toward 10 in steps of 0.1. Repeated subtraction lets
        // p drift off exact tenths.
        for (p = end; p > start; p = p - inc) {
            double alpha = 1.0 / p;
            computeAlphaComplex(alpha);
            if (minDiff < (this.getNDelaunayTriangles() - this.getNAlphaComplexTriangles())) break;
        }
        // This steps back to the last p before the break, capped at 100. For example, a break at p
        // 37.0 gives alpha 1/37.1, and no break leaves p near 10, giving about 1/10.1.
        double alpha = 1.0 / Math.min(end, (p + inc));
        computeAlphaComplex(alpha);
    }
    
    @Override
    public String toString() {
        // Writes the tokens in the order the constructor reads them, with decimal points, so the
        // text can be read back. %14.8e keeps 9 significant digits, so a round trip is not
        // bit-exact. After makeLeft the rebuilt polar values are written.
        String outString = "";
        outString += String.format("%s\n", laterality);
        outString += String.format(Locale.US, "%14.8e\n", radius);
        outString += String.format(Locale.US, "%14.8e %14.8e\n", fovea.getX(), fovea.getY());
        outString += String.format(Locale.US, "%14.8e %14.8e\n", disc.getX(),  disc.getY());

        int nPoints = ids.length;
        outString  += String.format("%5d\n", nPoints);
        for (int i = 0; i < nPoints; ++i) {
            outString += String.format(Locale.US, "%5d %1s %14.8e %14.8e %14.8e\n", ids[i], parts[i], polar[i].getX(), polar[i].getY(), densities[i]);
        }
        int nTriangles = sortedTriangles.size();
        outString += String.format("%5d\n", nTriangles);
        for (int[] t : sortedTriangles) {
            outString += String.format("%5d %4d %4d\n", t[0], t[1], t[2]);
        }
        return outString;
    }



    /**
     * Convert polar coordinates to rectangular coordinates.
     * <p>
     * This is a "mathematical" transformation i.e., input theta is mapped to output y.
     * <p>
     * Note that (r,0) --> (r, 0) and (r,90) --> (0, r)
     *
     * @param p      CC_Point2D(r, theta) where theta is in degrees and counter clockwise from 0
     * @return p     CC_Point2D(x,y)
     */
    private CC_Point2D polar2Cartesian(CC_Point2D p) {
        double r = p.getX();
        double theta = p.getY() * Math.PI / 180.0;
        double x = r * Math.cos(theta);
        double y = r * Math.sin(theta);
        return new CC_Point2D(x,y);
    }

    /**
     * Convert rectangular coordinates to polar coordinates.
     * <p>
     * This is a "mathematical" transformation i.e., input y is mapped to output theta, with range [-180,180]
     *
     * @param p      CC_Point2D(x,y)
     * @return p     CC_Point2D(r, theta) where theta is in degrees and counter clockwise from 0
     */

    private CC_Point2D cartesian2Polar(CC_Point2D p) {
        double x = p.getX();
        double y = p.getY();
        double theta = Math.atan2(y,x);
        theta = theta * 180 / Math.PI;
        double r = Math.sqrt( x * x + y * y);
        return new CC_Point2D(r, theta);
    }

    /** mirror a point at the y axis */
    private CC_Point2D flip(CC_Point2D p) {
        double x = p.getX();
        double y = p.getY();
        // For example, (r, 30) in polar form comes back as (r, 150).
        return new CC_Point2D(-x, y);
    }


}
