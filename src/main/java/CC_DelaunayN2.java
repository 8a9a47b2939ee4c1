import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Delaunay triangulation of points in the plane by incremental insertion
 * (Bowyer-Watson): each point opens a hole from the triangle that holds it,
 * across edges whose neighbour's circumcircle holds it too, and fills the
 * hole with a fan from the point to its border; O(n^2).
 * Outside the convex hull, each hull edge has a triangle with a vertex at
 * infinity, whose "circumcircle" is the half plane beyond that edge.
 */
public class CC_DelaunayN2 {

    /** triangles as int[3], 0-based indices into the input points, counter clockwise */
    public ArrayList<int[]> triangles = new ArrayList<int[]>();

    /**
     * Input points; index n stands for the vertex at infinity.
     */
    private CC_Point2D[] xy;

    /** index of the vertex at infinity */
    private int infinity;

    /** the current triangles, and each of them by its directed edges */
    private LinkedHashSet<int[]> tris = new LinkedHashSet<int[]>();
    /**
     * A directed edge a to b belongs to at most one counter clockwise triangle, so the neighbour
     * across it is byEdge.get(key(b, a)).
     */
    private HashMap<Long, int[]> byEdge = new HashMap<Long, int[]>();

    public CC_DelaunayN2(CC_Point2D[] xy) {
        this.xy = xy;
        int n = xy.length;
        // One past the last input index, so it never equals a real point.
        infinity = n;
        // Fewer than three points give no triangles.
        if (n < 3) return;

        // a first triangle, counter clockwise, from points 0, j (the first point apart from 0) and the first point off their line
        int j = 1;
        while (j < n && xy[j].getX() == xy[0].getX() && xy[j].getY() == xy[0].getY()) ++j;
        // Points 1..j-1 are copies of point 0, so the search for the third corner starts after j.
        int k = j + 1;
        while (k < n && 0.0 == orient(0, j, k)) ++k;
        if (k >= n) return;  // all points on a line
        int[] first = (orient(0, j, k) > 0.0) ? new int[] {0, j, k} : new int[] {j, 0, k};
        add(first);
        for (int e = 0; e < 3; ++e) {
            // Edge a, b gets hull triangle b, a, infinity, reversed to pair with the finite edge;
            // infinity stays at index 2 as holds() and the loops expect.
            add(new int[] {first[(e + 1) % 3], first[e], infinity});
        }

        for (int p = 1; p < n; ++p) {
            if (p == j || p == k) continue;
            // the hole starts at the triangle that holds p and most clearly contains it
            int[] seed = null;
            double most = -Double.MAX_VALUE;
            for (int[] tri : tris) {
                // in is p's smallest orientation against the triangle's edges, positive only
                // strictly inside; a hull triangle has only its finite edge.
                double in = orient(tri[0], tri[1], p);
                if (infinity != tri[2]) in = Math.min(in, Math.min(orient(tri[1], tri[2], p), orient(tri[2], tri[0], p)));
                if (in > most && holds(tri, p)) {
                    most = in;
                    seed = tri;
                }
            }
            if (null == seed) continue;  // p repeats a point
            // grow the hole across edges whose neighbour holds p; keep its border
            ArrayList<int[]> hole = new ArrayList<int[]>();
            ArrayList<int[]> border = new ArrayList<int[]>();
            remove(seed);
            hole.add(seed);
            // The hole grows while it is walked, so its size is read anew each turn.
            for (int h = 0; h < hole.size(); ++h) {
                int[] tri = hole.get(h);
                for (int e = 0; e < 3; ++e) {
                    int a = tri[e];
                    int b = tri[(e + 1) % 3];
                    int[] next = byEdge.get(key(b, a));
                    if (null == next) continue;  // already in the hole
                    if (holds(next, p)) {
                        remove(next);
                        hole.add(next);
                    } else {
                        // Border edges keep the hole's direction a to b, so a, b, p is counter
                        // clockwise.
                        border.add(new int[] {a, b});
                    }
                }
            }
            // fill the hole with a fan from p; the vertex at infinity stays last
            for (int[] e : border) {
                // Rotated so infinity stays at index 2 without changing the cyclic order.
                if (infinity == e[0]) add(new int[] {e[1], p, infinity});
                else if (infinity == e[1]) add(new int[] {p, e[0], infinity});
                else add(new int[] {e[0], e[1], p});
            }
        }

        // drop the flat triangles on the hull that points rounded to a little inside a hull edge make
        ArrayList<int[]> ghosts = new ArrayList<int[]>();
        for (int[] tri : tris) {
            if (infinity == tri[2]) ghosts.add(tri);
        }
        // New hull triangles go back on the stack, so a run of several nearly collinear points is
        // flattened one by one.
        while (!ghosts.isEmpty()) {
            int[] ghost = ghosts.remove(ghosts.size() - 1);
            int[] flat = byEdge.get(key(ghost[1], ghost[0]));
            if (infinity == flat[2]) continue;  // points on a line
            // Third corner by index sums: flat {4, 7, 9} with ghost {9, 4, infinity} gives w = 20
            // - 13 = 7.
            int w = flat[0] + flat[1] + flat[2] - ghost[0] - ghost[1];
            // Flatten only when w lies within tolerance of the hull edge's line and strictly
            // between its ends.
            if (orient(ghost[1], ghost[0], w) > tolerance(ghost[0], ghost[1]) || !between(ghost[0], ghost[1], w)) continue;
            remove(ghost);
            remove(flat);
            int[][] hull = {{ghost[0], w, infinity}, {w, ghost[1], infinity}};
            for (int[] tri : hull) {
                add(tri);
                ghosts.add(tri);
            }
        }

        for (int[] tri : tris) {
            if (infinity != tri[2]) triangles.add(tri);
        }
    }

    private long key(int a, int b) {
        // Unique for a, b in 0..n: with n = 10, key(3, 10) = 3 * 11 + 10 = 43; long keeps large n
        // from overflowing int.
        return (long) a * (infinity + 1) + b;
    }

    private void add(int[] tri) {
        tris.add(tri);
        for (int e = 0; e < 3; ++e) byEdge.put(key(tri[e], tri[(e + 1) % 3]), tri);
    }

    private void remove(int[] tri) {
        tris.remove(tri);
        // Its edges go too, so the hole walk finds no neighbour across an edge it already took.
        for (int e = 0; e < 3; ++e) byEdge.remove(key(tri[e], tri[(e + 1) % 3]));
    }

    /** twice the signed area of triangle abc: positive when counter clockwise */
    private double orient(int a, int b, int c) {
        return (xy[b].getX() - xy[a].getX()) * (xy[c].getY() - xy[a].getY())
             - (xy[b].getY() - xy[a].getY()) * (xy[c].getX() - xy[a].getX());
    }

    /** orient(a, b, c) below this: c is on line ab, but for the rounding of coordinates read from a file */
    private double tolerance(int a, int b) {
        double dx = xy[b].getX() - xy[a].getX();
        double dy = xy[b].getY() - xy[a].getY();
        // orient is |ab| times c's distance from line ab, so this allows a distance below 1e-5
        // |ab|: edge length 100 gives 0.1, distance 0.001.
        return 1e-5 * (dx * dx + dy * dy);
    }

    /** p is seen from a and b in opposite directions: on segment ab when on its line */
    private boolean between(int a, int b, int p) {
        // Dot product of p - a and p - b: zero at either end, so the ends themselves never count.
        return (xy[p].getX() - xy[a].getX()) * (xy[p].getX() - xy[b].getX())
             + (xy[p].getY() - xy[a].getY()) * (xy[p].getY() - xy[b].getY()) < 0.0;
    }

    /** p inside the circumcircle; for a hull edge ab with the vertex at infinity: p beyond ab, or on it */
    private boolean holds(int[] tri, int p) {
        if (infinity == tri[2]) {
            double o = orient(tri[0], tri[1], p);
            if (o > 0.0) return true;
            if (o < 0.0) return false;
            // On the hull line p counts only strictly between the ends, where it then splits that
            // edge.
            return between(tri[0], tri[1], p);
        }
        // in-circle determinant of the corners relative to p: positive inside a counter clockwise triangle's circle
        double px = xy[p].getX(), py = xy[p].getY();
        double ax = xy[tri[0]].getX() - px, ay = xy[tri[0]].getY() - py;
        double bx = xy[tri[1]].getX() - px, by = xy[tri[1]].getY() - py;
        double cx = xy[tri[2]].getX() - px, cy = xy[tri[2]].getY() - py;
        // Strict: a point on the circle, or one equal to a corner (all terms zero), is not held.
        return (ax * ax + ay * ay) * (bx * cy - cx * by)
             - (bx * bx + by * by) * (ax * cy - cx * ay)
             + (cx * cx + cy * cy) * (ax * by - bx * ay) > 0.0;
    }
}
