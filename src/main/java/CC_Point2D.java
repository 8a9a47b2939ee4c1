/** a point in the plane: (x, y), or (rho, theta in degrees) for polar coordinates */
public class CC_Point2D {
    private double x;
    private double y;

    public CC_Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    /** squared circumradius of triangle abc (infinite for collinear points) */
    public static double R2(CC_Point2D a, CC_Point2D b, CC_Point2D c) {
        double abx = b.x - a.x;
        double aby = b.y - a.y;
        double acx = c.x - a.x;
        double acy = c.y - a.y;
        double bcx = c.x - b.x;
        double bcy = c.y - b.y;
        double cross = abx * acy - aby * acx;
        double ab2 = abx * abx + aby * aby;
        double ac2 = acx * acx + acy * acy;
        double bc2 = bcx * bcx + bcy * bcy;
        // R = |ab| |ac| |bc| / (4 area) and cross = 2 area; (0,0), (1,0), (0,1) give 1 * 1 * 2 / 4
        // = 0.5. Two equal points give 0 / 0 = NaN.
        return ab2 * ac2 * bc2 / (4.0 * cross * cross);
    }
}
