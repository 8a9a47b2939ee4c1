import java.util.ArrayList;
import java.util.HashMap;

/**
 * Delaunay triangulation of points in the plane by incremental insertion
 * (Bowyer-Watson): each point replaces the triangles whose circumcircle
 * holds it by a fan to the border of their union; O(n^2).
 */
public class CC_DelaunayN2 {

    /** triangles as int[3], 0-based indices into the input points, counter clockwise */
    public ArrayList<int[]> triangles = new ArrayList<int[]>();

    private double[] px;
    private double[] py;

    public CC_DelaunayN2(CC_Point2D[] xy) {
        int n = xy.length;
        if (n < 3) return;

        // points, followed by the 3 corners of a triangle enclosing them all
        px = new double[n + 3];
        py = new double[n + 3];
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (int i = 0; i < n; ++i) {
            px[i] = xy[i].getX();
            py[i] = xy[i].getY();
            xMin = Math.min(xMin, px[i]);
            xMax = Math.max(xMax, px[i]);
            yMin = Math.min(yMin, py[i]);
            yMax = Math.max(yMax, py[i]);
        }
        double d = Math.max(Math.max(xMax - xMin, yMax - yMin), 1.0) * 1000.0;
        double cx = 0.5 * (xMin + xMax);
        double cy = 0.5 * (yMin + yMax);
        px[n] = cx - d;      py[n] = cy - d;
        px[n + 1] = cx + d;  py[n + 1] = cy - d;
        px[n + 2] = cx;      py[n + 2] = cy + d;

        ArrayList<int[]> tris = new ArrayList<int[]>();
        ArrayList<double[]> circles = new ArrayList<double[]>();
        tris.add(new int[] {n, n + 1, n + 2});
        circles.add(circumcircle(n, n + 1, n + 2));

        for (int p = 0; p < n; ++p) {
            // remove the triangles whose circumcircle holds p; count their edges
            HashMap<Long, int[]> border = new HashMap<Long, int[]>();
            ArrayList<int[]> keptTris = new ArrayList<int[]>();
            ArrayList<double[]> keptCircles = new ArrayList<double[]>();
            for (int t = 0; t < tris.size(); ++t) {
                int[] tri = tris.get(t);
                double[] c = circles.get(t);
                double dx = px[p] - c[0];
                double dy = py[p] - c[1];
                if (dx * dx + dy * dy < c[2]) {
                    for (int k = 0; k < 3; ++k) {
                        int a = tri[k];
                        int b = tri[(k + 1) % 3];
                        Long key = (long) Math.min(a, b) * (n + 3) + Math.max(a, b);
                        // an edge shared by two removed triangles is inside the hole
                        if (null != border.remove(key)) continue;
                        border.put(key, new int[] {a, b});
                    }
                } else {
                    keptTris.add(tri);
                    keptCircles.add(c);
                }
            }
            // fill the hole with a fan from p
            for (int[] e : border.values()) {
                keptTris.add(new int[] {e[0], e[1], p});
                keptCircles.add(circumcircle(e[0], e[1], p));
            }
            tris = keptTris;
            circles = keptCircles;
        }

        // drop the triangles at the enclosing corners
        for (int[] tri : tris) {
            if (tri[0] < n && tri[1] < n && tri[2] < n) triangles.add(tri);
        }
    }

    /** centre x, centre y, squared radius of the circle through points a, b, c */
    private double[] circumcircle(int a, int b, int c) {
        double bx = px[b] - px[a], by = py[b] - py[a];
        double cx = px[c] - px[a], cy = py[c] - py[a];
        double dd = 2.0 * (bx * cy - by * cx);
        double b2 = bx * bx + by * by;
        double c2 = cx * cx + cy * cy;
        double ux = (cy * b2 - by * c2) / dd;
        double uy = (bx * c2 - cx * b2) / dd;
        return new double[] {px[a] + ux, py[a] + uy, ux * ux + uy * uy};
    }
}
