/**
 * Converts points between plane coordinates and barycentric weights for a fixed triangle a, b, c.
 * The constructor precomputes the edge vectors ab and bc and their cross product, which toUVW
 * divides by. A collinear triangle makes that product zero. The weights from toUVW are in the
 * order of a, b, c, which is the order toXY expects.
 */
public class Barycentric {
    private double ax;
    private double ay;
    private double bx;
    private double by;
    private double cx;
    private double cy;
    private double abDx;
    private double abDy;
    private double bcDx;
    private double bcDy;
    private double abXbc;

    public Barycentric(double ax, double ay, double bx, double by, double cx,
            double cy) {
        this.ax = ax;
        this.ay = ay;
        this.bx = bx;
        this.by = by;
        this.cx = cx;
        this.cy = cy;

        this.abDx = this.bx - this.ax;
        this.abDy = this.by - this.ay;
        this.bcDx = this.cx - this.bx;
        this.bcDy = this.cy - this.by;
        this.abXbc = this.abDx * this.bcDy - this.abDy * this.bcDx;
    }

    public double[] toUVW(double x, double y) {
        double pbx = x - this.bx;
        double pby = y - this.by;
        double pcx = x - this.cx;
        double pcy = y - this.cy;
        double abXpb = this.abDx * pby - this.abDy * pbx;
        double bcXpc = this.bcDx * pcy - this.bcDy * pcx;
        // v is the weight of c: ab × (p − b) over ab × bc. At p = a it is 0.
        double v = abXpb / this.abXbc;
        double u = bcXpc / this.abXbc;
        // The weight of b is whatever remains so that the three weights sum to 1. At p = b this
        // gives {0, 1, 0}.
        double[] uvw = { u, 1 - u - v, v };
        return uvw;
    }

    public double[] toXY(double u, double v, double w) {
        double x = u * this.ax + v * this.bx + w * this.cx;
        double y = u * this.ay + v * this.by + w * this.cy;
        double[] xy = { x, y };
        return xy;
    }

 
}
