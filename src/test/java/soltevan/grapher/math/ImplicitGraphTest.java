package soltevan.grapher.math;

import static soltevan.calculator.CalculatorWindow.edt;
import static soltevan.calculator.CalculatorWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.Evaluator;
import soltevan.grapher.GrapherJobsTest;
import soltevan.grapher.MainPanel;

/**
 * Implicit equations entered in the grapher, started as its main method starts it: the drawn
 * segments (2D) and triangles (3D) lie on the curve or surface, read back from the scene.
 */
public class ImplicitGraphTest {

    @ClassRule
    public static Timeout timeout = Timeout.seconds(300);

    private static MainPanel panel;

    @BeforeClass
    public static void start() throws Exception {
        GrapherJobsTest.start();
        panel = MainPanel.getInstance();
    }

    @Test
    public void circleSegmentsLieOnTheCircle() throws Exception {
        Graph g = draw("2D", "x^2+y^2=4");
        float[] p = drawnPoints(g);
        // There are 3 floats per vertex, so this asks for more than 100 vertices.
        assertTrue(p.length > 100 * 3);
        // pairs of points are segments: both ends and the middle are on the circle
        for (int i = 0; i < p.length; i += 6) {
            assertEquals(2, radius(p[i], p[i + 1], 0), 1e-3);
            assertEquals(2, radius(p[i + 3], p[i + 4], 0), 1e-3);
            // A chord's middle sags inside the circle by about L²/(8r). With r=2, the 1e-2
            // tolerance allows segments up to about 0.4 long.
            assertEquals(2, radius((p[i] + p[i + 3]) / 2, (p[i + 1] + p[i + 4]) / 2, 0), 1e-2);
        }
    }

    @Test
    public void sphereTrianglesLieOnTheSphere() throws Exception {
        Graph g = draw("3D", "x^2+y^2+z^2=9");
        float[] p = drawnPoints(g);
        assertTrue(p.length > 1000 * 3);
        // triples of points are triangles: the corners and the centre are on the sphere
        for (int i = 0; i < p.length; i += 9) {
            for (int j = i; j < i + 9; j += 3) {
                assertEquals(3, radius(p[j], p[j + 1], p[j + 2]), 2e-2);
            }
            // The centroid of a flat triangle lies inside the sphere, so it gets a looser
            // tolerance than the corners.
            assertEquals(3, radius((p[i] + p[i + 3] + p[i + 6]) / 3, (p[i + 1] + p[i + 4] + p[i + 7]) / 3,
                    (p[i + 2] + p[i + 5] + p[i + 8]) / 3), 5e-2);
        }
    }

    private static double radius(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** A new document whose line is made implicit of the type, holding the equation, drawn. */
    private static Graph draw(String type, String equation) throws Exception {
        // A new document starts with one line at index 0, which the graph is drawn from.
        edt(() -> panel.newFile(true));
        GrapherJobsTest.waitIdle();
        EquationPanel line = edt(() -> GraphManager.getInstance().getEqPanels().get(0));
        Graph g = GraphManager.getInstance().get(line);
        edt(() -> {
            // The type and the implicit kind are set before the equation is entered.
            panel.getDrawSetup().getGraphComboBox1().setSelectedItem(type);
            panel.getDrawSetup().getGraphComboBox3().setSelectedItem("Implicit");
        });
        GrapherJobsTest.waitIdle();
        edt(() -> {
            JTextField field = line.getEqTextFieldCurrent();
            field.setText(equation);
            field.postActionEvent();
        });
        GrapherJobsTest.waitIdle();
        edt(() -> panel.getDrawButton().doClick());
        waitFor(() -> "Plotted.".equals(g.getResultStr()));
        GrapherJobsTest.waitIdle();
        return g;
    }

    /** The vertices of the drawn surface or curve, in axis values. */
    private static float[] drawnPoints(Graph g) throws Exception {
        return edt(() -> {
            Shape3D shape = (Shape3D) ((Switch) g.getRoot().getChild(0)).getChild(0);
            GeometryArray geometry = (GeometryArray) shape.getGeometry();
            AxisAttributes axis = g.getSheet().getAxis().getAxisAttributes();
            float[] p = new float[geometry.getVertexCount() * 3];
            Point3d scene = new Point3d();
            for (int v = 0; v < geometry.getVertexCount(); v++) {
                geometry.getCoordinate(v, scene);
                double[] s = {scene.x, scene.y, scene.z};
                // In 2D only x and y are converted, so z stays at the array's default of 0.
                for (int i = 0; i < (g.getDrawAttributes().is2D() ? 2 : 3); i++) {
                    double zero = axis.toAxisCoord(i, number(0)).doubleValue();
                    double one = axis.toAxisCoord(i, number(1)).doubleValue();
                    // The scale is linear between the scene positions of axis values 0 and 1. If 0
                    // sits at 0.5 and 1 sits at 0.6, scene 0.7 gives 2.
                    p[v * 3 + i] = (float) ((s[i] - zero) / (one - zero));
                }
            }
            return p;
        });
    }

    private static Number number(double d) {
        return Evaluator.getInstance().getMath().createNumber(d);
    }
}
