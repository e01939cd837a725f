package org.taltenex.triangulation.util;

import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;

/**
 * Helper class to generate test data
 *
 */
public class PolygonGenerator {
    private final static double PI_2 = Math.PI * 2;

    /**
     * Builds a star-shaped polygon with one vertex per equal angle step, each at a radius that
     * wanders randomly between scale/10 and scale/2.
     */
    public static Polygon RandomCircleSweep(double scale, int vertexCount) {
        double radius = scale / 4;
        PolygonPoint[] points = new PolygonPoint[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            do {
                // Every 250th vertex allows a large jump of up to scale/4, every 50th one up to
                // scale/10, and the rest small steps that shrink as vertexCount grows.
                if (i % 250 == 0) {
                    radius += scale / 2 * (0.5 - Math.random());
                } else if (i % 50 == 0) {
                    radius += scale / 5 * (0.5 - Math.random());
                } else {
                    radius += 25 * scale / vertexCount * (0.5 - Math.random());
                }
                // The clamps keep the radius inside [scale/10, scale/2], so the loop condition is
                // already false after one pass unless scale is negative or NaN.
                if (radius > scale / 2) {
                    radius = scale / 2;
                }
                if (radius < scale / 10) {
                    radius = scale / 10;
                }
            }
            while (radius < scale / 10 || radius > scale / 2);
            // Vertices go counter-clockwise from angle zero; vertex i sits at 2*pi*i/vertexCount.
            points[i] = new PolygonPoint(radius * Math.cos(PI_2 * i / vertexCount), radius * Math.sin(PI_2 * i / vertexCount));
        }
        Polygon poly = new Polygon(points);
        return poly;
    }

    /**
     * Same as RandomCircleSweep, but every vertex uses the same step of up to scale/10 either way.
     */
    public static Polygon RandomCircleSweep2(double scale, int vertexCount) {
        double radius = scale / 4;
        PolygonPoint[] points = new PolygonPoint[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            do {
                radius += scale / 5 * (0.5 - Math.random());
                if (radius > scale / 2) {
                    radius = scale / 2;
                }
                if (radius < scale / 10) {
                    radius = scale / 10;
                }
            }
            while (radius < scale / 10 || radius > scale / 2);
            points[i] = new PolygonPoint(radius * Math.cos(PI_2 * i / vertexCount), radius * Math.sin(PI_2 * i / vertexCount));
        }
        Polygon poly = new Polygon(points);
        return poly;
    }
}
