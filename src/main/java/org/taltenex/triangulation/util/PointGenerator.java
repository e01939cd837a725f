package org.taltenex.triangulation.util;

import java.util.ArrayList;
import java.util.List;

import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.point.TPoint;

/**
 * Helper class to generate test data
 * 
 */
public class PointGenerator
{
    /**
     * Returns N points with x and y each drawn uniformly from (-scale/2, scale/2]; N of zero or
     * less gives an empty list.
     */
    public static List<TriangulationPoint> uniformDistribution( int N, double scale )
    {
        List<TriangulationPoint> points = new ArrayList<TriangulationPoint>();
        for( int i = 0; i < N; i++ )
        {
            points.add( new TPoint( scale * (0.5 - Math.random()), scale * (0.5 - Math.random()) ) );
        }
        return points;
    }

    public static List<TriangulationPoint> uniformGrid(int N,double scale)
    {
        double cx= 0;//position x
        double cy= 0;//position y
        // Spacing between grid lines; scale 10 and N 5 give a step of 2.
        double h= scale/N;// step
        double hh= 0.5*scale;// half
        
        ArrayList<TriangulationPoint>  points = new ArrayList<TriangulationPoint>();
        // N+1 columns and N+1 rows, so both edges are included: N=2 gives 9 points, running from
        // +scale/2 down to -scale/2.
        for(int x = 0; x<N+1;x++)
        {
            cx= hh-x*h;
            for(int y = 0; y<N+1;y++)
            {
                cy= hh-y*h;
                points.add(new TPoint(cx,cy));
                
            }
        }
        return points;
    }
}
