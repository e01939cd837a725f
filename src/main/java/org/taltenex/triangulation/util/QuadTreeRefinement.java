package org.taltenex.triangulation.util;

import org.poly2tri.geometry.polygon.Polygon;

/**
 * Quad refinement of a polygons triangulation
 *
 */
public class QuadTreeRefinement {
    /**
     * Does nothing yet; poly and depth are ignored.
     */
    public final static void refine(Polygon poly, int depth) {
        // TODO: Implement this
    }
}
