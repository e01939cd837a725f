package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.Arrays;

import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.math.NAResultException;
import soltevan.grapher.MainPanel;

/**
 * Plots an implicit equation, which is parsed as rhs - (lhs), by sampling it on a grid over the
 * graph's range and following where it changes sign: marching squares in 2D, where each pair of
 * rows is a line segment, and marching tetrahedra in 3D, where each triple of rows is a triangle.
 * The values go into the rows in graph-variable order from column 5, or from column 2 for polar
 * graphs, which Graph converts to Cartesian afterwards. Cells with an undefined corner are left
 * out.
 */
class ImplicitGraph {

    // grid cells along each variable for each unit of the graph's resolution
    private static final int CELLS_2D = 20;
    /**
     * Node counts grow as (n + 1)^3: at resolution 1 this is 7^3 = 343 evaluations, against 21^2 =
     * 441 in 2D.
     */
    private static final int CELLS_3D = 6;

    // The corners of a square, counter-clockwise; edge k joins corner k and corner k + 1.
    private static final int[][] SQUARE = { {0, 0}, {1, 0}, {1, 1}, {0, 1} };

    // A cube is cut into six tetrahedra around its diagonal 0-7. Corner bits are 1 for +x, 2 for +y
    // and 4 for +z, so neighbouring cubes split their shared faces alike.
    private static final int[][] TETRAHEDRA = { {0, 1, 3, 7}, {0, 1, 5, 7}, {0, 2, 3, 7},
            {0, 2, 6, 7}, {0, 4, 5, 7}, {0, 4, 6, 7} };

    static ArrayList<Number[]> plotImplicit2D(MathExpression equation, DrawAttributes drawAtt,
            float from0, float to0, float from1, float to1) {
        // At resolution 1.5 this gives ceil(30) = 30 cells and 31 nodes per variable.
        int n = cells(drawAtt, CELLS_2D);
        double[] from = {from0, from1};
        double[] step = {(to0 - from0) / (double) n, (to1 - from1) / (double) n};
        double[] f = sample(equation, drawAtt, from, step, n);
        ArrayList<Number[]> rows = new ArrayList<>();
        // Nodes per row; corner (i, j) is at f[i + j * m].
        int m = n + 1;
        // p[k] is the crossing on edge k, or null; refilled for every cell.
        double[][] p = new double[4][];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                double[] v = new double[4];
                for (int k = 0; k < 4; k++) {
                    v[k] = f[i + SQUARE[k][0] + (j + SQUARE[k][1]) * m];
                }
                // A NaN at any corner makes the sum NaN, so one test skips the whole cell.
                if (Double.isNaN(v[0] + v[1] + v[2] + v[3])) {
                    continue;
                }
                int crossings = 0;
                for (int k = 0; k < 4; k++) {
                    int k1 = (k + 1) % 4;
                    // Zero counts with the negative side, so a zero node gives a crossing exactly
                    // at that node, at t = 0.
                    if (v[k] > 0 != v[k1] > 0) {
                        p[k] = cross(new double[] {i + SQUARE[k][0], j + SQUARE[k][1]}, v[k],
                                new double[] {i + SQUARE[k1][0], j + SQUARE[k1][1]}, v[k1]);
                        crossings++;
                    } else {
                        p[k] = null;
                    }
                }
                // Going round the square returns to the first sign, so the count is always 0, 2 or
                // 4; 0 means the curve misses the cell.
                if (crossings == 2) {
                    double[][] ends = new double[2][];
                    for (int k = 0, e = 0; k < 4; k++) {
                        if (p[k] != null) {
                            ends[e++] = p[k];
                        }
                    }
                    addPolygon(rows, drawAtt, from, step, ends);
                } else if (crossings == 4) {
                    // A saddle: the centre value decides which pair of opposite corners is joined.
                    if ((v[0] + v[1] + v[2] + v[3]) / 4 > 0 == v[0] > 0) {
                        addPolygon(rows, drawAtt, from, step, p[0], p[1]);
                        addPolygon(rows, drawAtt, from, step, p[2], p[3]);
                    } else {
                        addPolygon(rows, drawAtt, from, step, p[3], p[0]);
                        addPolygon(rows, drawAtt, from, step, p[1], p[2]);
                    }
                }
            }
        }
        return rows;
    }

    static ArrayList<Number[]> plotImplicit3D(MathExpression equation, DrawAttributes drawAtt,
            float from0, float to0, float from1, float to1, float from2, float to2) {
        int n = cells(drawAtt, CELLS_3D);
        double[] from = {from0, from1, from2};
        double[] step = {(to0 - from0) / (double) n, (to1 - from1) / (double) n,
                (to2 - from2) / (double) n};
        double[] f = sample(equation, drawAtt, from, step, n);
        ArrayList<Number[]> rows = new ArrayList<>();
        int m = n + 1;
        double[][] corner = new double[8][];
        double[] v = new double[8];
        for (int k = 0; k < n; k++) {
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    double sum = 0;
                    for (int c = 0; c < 8; c++) {
                        corner[c] = new double[] {i + (c & 1), j + (c >> 1 & 1), k + (c >> 2 & 1)};
                        // Same layout as sample: with n = 6, corner (1, 2, 3) is at 1 + 7 * (2 + 7
                        // * 3) = 162.
                        v[c] = f[(int) corner[c][0] + m * ((int) corner[c][1] + m * (int) corner[c][2])];
                        sum += v[c];
                    }
                    if (Double.isNaN(sum)) {
                        continue;
                    }
                    for (int[] t : TETRAHEDRA) {
                        // corners where f > 0 first, then the others
                        int[] in = new int[4];
                        int[] out = new int[4];
                        int ins = 0;
                        int outs = 0;
                        for (int c : t) {
                            if (v[c] > 0) {
                                in[ins++] = c;
                            } else {
                                out[outs++] = c;
                            }
                        }
                        // With 0 or 4 corners positive the surface misses this tetrahedron.
                        if (ins == 1 || ins == 3) {
                            // one corner is cut off by a triangle
                            int a = ins == 1 ? in[0] : out[0];
                            int[] others = ins == 1 ? out : in;
                            addPolygon(rows, drawAtt, from, step,
                                    cross(corner[a], v[a], corner[others[0]], v[others[0]]),
                                    cross(corner[a], v[a], corner[others[1]], v[others[1]]),
                                    cross(corner[a], v[a], corner[others[2]], v[others[2]]));
                        } else if (ins == 2) {
                            // two corners are cut off by a quad
                            double[] p0 = cross(corner[in[0]], v[in[0]], corner[out[0]], v[out[0]]);
                            double[] p1 = cross(corner[in[0]], v[in[0]], corner[out[1]], v[out[1]]);
                            double[] p2 = cross(corner[in[1]], v[in[1]], corner[out[1]], v[out[1]]);
                            double[] p3 = cross(corner[in[1]], v[in[1]], corner[out[0]], v[out[0]]);
                            // p0, p1, p2, p3 go round the quad, neighbours sharing a corner, so
                            // splitting along p0-p2 gives two triangles that do not overlap.
                            addPolygon(rows, drawAtt, from, step, p0, p1, p2);
                            addPolygon(rows, drawAtt, from, step, p0, p2, p3);
                        }
                    }
                }
            }
        }
        return rows;
    }

    private static int cells(DrawAttributes drawAtt, int perResolution) {
        // Never fewer than one cell, even for a zero or negative resolution.
        return Math.max(1, (int) Math.ceil(drawAtt.getResolution().doubleValue() * perResolution));
    }

    /**
     * Evaluates the equation at every grid node, with variable d at from[d] + i * step[d] for i
     * from 0 to n. Node (i0, i1, i2) is at i0 + (n + 1) * (i1 + (n + 1) * i2). Undefined and
     * infinite values are NaN.
     */
    @SuppressWarnings("unchecked")
    private static double[] sample(MathExpression equation, DrawAttributes drawAtt, double[] from,
            double[] step, int n) {
        Evaluator<Number> evaluator = (Evaluator<Number>) Evaluator.getInstance();
        MathLib<Number> math = evaluator.getMath();
        String[] variables = drawAtt.getGraphVariables();
        int dims = from.length;
        int m = n + 1;
        Number[][] values = new Number[dims][m];
        for (int d = 0; d < dims; d++) {
            for (int i = 0; i < m; i++) {
                values[d][i] = math.createNumber(from[d] + i * step[d]);
            }
        }
        // (n + 1)^dims nodes, e.g. 31^2 = 961 at resolution 1.5 in 2D.
        double[] f = new double[(int) Math.pow(m, dims)];
        MainPanel.getInstance().initProgressBar(true, "Plotting...", f.length);
        for (int i = 0; i < f.length; i++) {
            BigMath.checkThread();
            MainPanel.getInstance().progress();
            // The first variable varies fastest: with m = 3, node 7 gives indices 1 and 2.
            for (int d = 0, node = i; d < dims; d++, node /= m) {
                evaluator.getVarTable().put(variables[d], values[d][node % m]);
            }
            try {
                f[i] = evaluator.evaluate(equation, false).doubleValue();
            } catch (NAResultException | ArithmeticException | NumberFormatException e) {
                f[i] = Double.NaN;
            }
            // Infinities become NaN too, so cross never interpolates with an infinite value.
            if (Double.isInfinite(f[i])) {
                f[i] = Double.NaN;
            }
        }
        return f;
    }

    // the point between grid points a and b where the linear interpolation of f is zero
    private static double[] cross(double[] a, double fa, double[] b, double fb) {
        // One value is positive and the other is not, so fa - fb is never zero and t lies in [0,
        // 1); fa = 3 and fb = -1 give t = 0.75.
        double t = fa / (fa - fb);
        double[] p = new double[a.length];
        for (int d = 0; d < a.length; d++) {
            p[d] = a[d] + (b[d] - a[d]) * t;
        }
        return p;
    }

    /**
     * Adds a segment or triangle given in grid units as one row per point, unless two of its
     * points are the same, which happens where f is exactly zero at a grid node.
     */
    private static void addPolygon(ArrayList<Number[]> rows, DrawAttributes drawAtt, double[] from,
            double[] step, double[]... points) {
        for (int i = 0; i < points.length; i++) {
            // Compares each point with the next, and the last with the first.
            if (Arrays.equals(points[i], points[(i + 1) % points.length])) {
                return;
            }
        }
        MathLib<Number> math = Evaluator.getInstance().getMath();
        // The point's coordinates go into consecutive columns from base, in graph-variable order.
        int base = drawAtt.isPolar() ? 2 : 5;
        for (double[] point : points) {
            Number[] row = Graph.newRow();
            for (int d = 0; d < point.length; d++) {
                // From grid units to graph units: from -5, step 0.5 and point 2.4 give -3.8.
                row[base + d] = math.createNumber(from[d] + point[d] * step[d]);
            }
            rows.add(row);
        }
    }
}
