import java.util.ArrayList;
import java.util.HashMap;

/**
 * Delaunay triangulation of points in the plane by incremental insertion
 * (Bowyer-Watson): each point replaces the triangles whose circumcircle
 * holds it by a fan to the border of their union; O(n^2).
 * Outside the convex hull, each hull edge has a triangle with a vertex at
 * infinity, whose "circumcircle" is the half plane beyond that edge.
 */
public class CC_DelaunayN2 {

    /** triangles as int[3], 0-based indices into the input points, counter clockwise */
    public ArrayList<int[]> triangles = new ArrayList<int[]>();

    private CC_Point2D[] xy;

    /** index of the vertex at infinity */
    private int infinity;

    public CC_DelaunayN2(CC_Point2D[] xy) {
        this.xy = xy;
        int n = xy.length;
        infinity = n;
        if (n < 3) return;

        // a first triangle, counter clockwise, from points 0, 1 and the first point off their line
        int k = 2;
        while (k < n && 0.0 == orient(0, 1, k)) ++k;
        if (k == n) return;  // all points on a line
        int[] first = (orient(0, 1, k) > 0.0) ? new int[] {0, 1, k} : new int[] {1, 0, k};

        ArrayList<int[]> tris = new ArrayList<int[]>();
        ArrayList<double[]> circles = new ArrayList<double[]>();
        tris.add(first);
        circles.add(circumcircle(first));
        for (int e = 0; e < 3; ++e) {
            int[] ghost = {first[(e + 1) % 3], first[e], infinity};
            tris.add(ghost);
            circles.add(null);
        }

        for (int p = 2; p < n; ++p) {
            if (p == k) continue;
            // remove the triangles whose circumcircle holds p; keep the border of the hole
            HashMap<Long, int[]> border = new HashMap<Long, int[]>();
            ArrayList<int[]> keptTris = new ArrayList<int[]>();
            ArrayList<double[]> keptCircles = new ArrayList<double[]>();
            for (int t = 0; t < tris.size(); ++t) {
                int[] tri = tris.get(t);
                if (holds(tri, circles.get(t), p)) {
                    for (int e = 0; e < 3; ++e) {
                        int a = tri[e];
                        int b = tri[(e + 1) % 3];
                        Long key = (long) Math.min(a, b) * (n + 1) + Math.max(a, b);
                        // an edge shared by two removed triangles is inside the hole
                        if (null != border.remove(key)) continue;
                        border.put(key, new int[] {a, b});
                    }
                } else {
                    keptTris.add(tri);
                    keptCircles.add(circles.get(t));
                }
            }
            // fill the hole with a fan from p; the vertex at infinity stays last
            for (int[] e : border.values()) {
                int[] tri;
                if (infinity == e[0]) tri = new int[] {e[1], p, infinity};
                else if (infinity == e[1]) tri = new int[] {p, e[0], infinity};
                else tri = new int[] {e[0], e[1], p};
                keptTris.add(tri);
                keptCircles.add((infinity == tri[2]) ? null : circumcircle(tri));
            }
            tris = keptTris;
            circles = keptCircles;
        }

        for (int[] tri : tris) {
            if (infinity != tri[2]) triangles.add(tri);
        }
    }

    /** twice the signed area of triangle abc: positive when counter clockwise */
    private double orient(int a, int b, int c) {
        return (xy[b].getX() - xy[a].getX()) * (xy[c].getY() - xy[a].getY())
             - (xy[b].getY() - xy[a].getY()) * (xy[c].getX() - xy[a].getX());
    }

    /** p inside the circumcircle; for a hull edge ab with the vertex at infinity: p beyond ab, or on it */
    private boolean holds(int[] tri, double[] circle, int p) {
        if (infinity == tri[2]) {
            double o = orient(tri[0], tri[1], p);
            if (o > 0.0) return true;
            if (o < 0.0) return false;
            double ax = xy[tri[0]].getX(), ay = xy[tri[0]].getY();
            double bx = xy[tri[1]].getX(), by = xy[tri[1]].getY();
            double px = xy[p].getX(), py = xy[p].getY();
            return (px - ax) * (px - bx) + (py - ay) * (py - by) < 0.0;
        }
        double dx = xy[p].getX() - circle[0];
        double dy = xy[p].getY() - circle[1];
        return dx * dx + dy * dy < circle[2];
    }

    /** centre x, centre y, squared radius of the circle through the corners of tri */
    private double[] circumcircle(int[] tri) {
        double ax = xy[tri[0]].getX(), ay = xy[tri[0]].getY();
        double bx = xy[tri[1]].getX() - ax, by = xy[tri[1]].getY() - ay;
        double cx = xy[tri[2]].getX() - ax, cy = xy[tri[2]].getY() - ay;
        double d = 2.0 * (bx * cy - by * cx);
        double b2 = bx * bx + by * by;
        double c2 = cx * cx + cy * cy;
        double ux = (cy * b2 - by * c2) / d;
        double uy = (bx * c2 - cx * b2) / d;
        return new double[] {ax + ux, ay + uy, ux * ux + uy * uy};
    }
}
