/*
 * Starts the grapher through GrapherJobsTest.start and drives it from JUnit. The tests serialise
 * an AxisAppearance, clone AxisAttributes, schedule a FixedBillboard in the live scene, edit a
 * graph's table while the graph is turned off, draw an inequality on a tiny grid, and read
 * screenshots back. All tests share one MainPanel and the current 3D sheet, so changed axis
 * divisions and view modes are put back in finally blocks for the tests that follow. Swing work
 * goes through edt or later, and waitIdle and waitFor hold each check until the grapher's
 * background work has caught up.
 */
package soltevan.grapher.math;

import static soltevan.calculator.CalculatorWindow.answer;
import static soltevan.calculator.CalculatorWindow.edt;
import static soltevan.calculator.CalculatorWindow.later;
import static soltevan.calculator.CalculatorWindow.waitFor;
import static soltevan.grapher.GrapherJobsTest.enter;
import static soltevan.grapher.GrapherJobsTest.newGraph;
import static soltevan.grapher.GrapherJobsTest.newLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.TransformGroup;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.License;
import soltevan.grapher.GrapherJobsTest;
import soltevan.grapher.MainPanel;

/**
 * The grapher started as its main method starts it: the axis settings, the label billboards, the
 * drawn scene and the screenshots taken of it.
 */
public class GraphSceneTest {

    /**
     * Bounds the whole class at 300 seconds, so a waitFor condition that never holds fails the run
     * instead of hanging it.
     */
    @ClassRule
    public static Timeout timeout = Timeout.seconds(300);

    /**
     * Set once in start and shared by every test, so state left on it carries into later tests.
     */
    private static MainPanel panel;

    @BeforeClass
    public static void start() throws Exception {
        // The grapher is started once for the class, before the panel is fetched.
        GrapherJobsTest.start();
        panel = MainPanel.getInstance();
    }

    @Test
    public void platesColourIsKeptThroughSavingAndOpening() throws Exception {
        AxisAppearance saved = new AxisAppearance();
        Color3f red = new Color3f(1, 0, 0);
        saved.setPlatesColor(red);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(saved);
        }
        AxisAppearance opened;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            opened = (AxisAppearance) in.readObject();
        }
        // The read copy has its appearance rebuilt before the material is queried, so the
        // assertion checks that the colour set before saving reaches the Material built from the
        // opened object.
        opened.initAppearance();
        Color3f diffuse = new Color3f();
        Material material = opened.getPlatesAppearance().getMaterial();
        material.getDiffuseColor(diffuse);
        assertEquals(red, diffuse);
    }

    @Test
    public void cloneKeepsItsOwnDivisionsAndShownAxes() throws Exception {
        AxisAttributes original = new AxisAttributes(true);
        original.getSurroundAxisAppearance().setShowAxis(0, true);
        AxisAttributes copy = original.clone();
        copy.setTotalDivisions(0, new BigDecimal(20), true);
        copy.getSurroundAxisAppearance().setShowAxis(1, false);
        // Ten divisions with unit one is what the original holds; if clone shared the division
        // state, the copy's 20 would show here.
        assertEquals(BigDecimal.TEN, original.getTotalDivisions(0));
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 1.0 and
        // 1 would differ.
        assertEquals(0, BigDecimal.ONE.compareTo(original.getUnit(0)));
        // Axis 1 was never changed on the original, so it stays shown after the copy hides its
        // own.
        assertTrue(original.getSurroundAxisAppearance().isShowAxis(1));
        assertFalse(copy.getSurroundAxisAppearance().isShowAxis(1));
    }

    @Test
    public void billboardKeepsWakingWhenItsTargetIsNoLabel() throws Exception {
        // Waits for earlier background work so the count below comes from this billboard alone.
        GrapherJobsTest.waitIdle();
        AtomicInteger calls = new AtomicInteger();
        TransformGroup parent = new TransformGroup();
        // The parent's user data is a plain String, so the target sits under something that is not
        // a label.
        parent.setUserData("not a label");
        TransformGroup target = new TransformGroup();
        // Lets the billboard write the target's transform once it is live.
        target.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        parent.addChild(target);
        FixedBillboard billboard = new FixedBillboard(target) {
            @Override
            public void processStimulus(Enumeration criteria) {
                calls.incrementAndGet();
                super.processStimulus(criteria);
            }
        };
        // Very large bounds so the billboard is scheduled wherever the view is.
        billboard.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
        parent.addChild(billboard);
        BranchGroup branch = new BranchGroup();
        // Needed so the finally block can remove the branch from the live scene.
        branch.setCapability(BranchGroup.ALLOW_DETACH);
        branch.addChild(parent);
        edt(() -> GraphManager.getInstance().getCurrentSheet().getRoot().addChild(branch));
        try {
            Sheet.render();
            // Five calls show the billboard keeps re-arming its wakeup after the first stimulus
            // instead of stopping.
            waitFor(() -> calls.get() >= 5);
        } finally {
            // Detached even when the wait fails, so later tests see the sheet without it.
            edt(() -> branch.detach());
        }
    }

    @Test
    public void clonedBillboardTurnsItsClonedLabel() throws Exception {
        TransformGroup parent = new TransformGroup();
        TransformGroup target = new TransformGroup();
        parent.addChild(target);
        FixedBillboard billboard = new FixedBillboard(target, FixedBillboard.ROTATE_ABOUT_POINT, new Point3f(1, 2, 3));
        billboard.setAlignmentAxis(0, 0, 1);
        parent.addChild(billboard);

        // cloneTree copies parent, target and billboard together; the cloned billboard must point
        // at the copied target at child 0, not the original.
        TransformGroup copy = (TransformGroup) parent.cloneTree();
        FixedBillboard cloned = (FixedBillboard) copy.getChild(1);
        assertSame(copy.getChild(0), cloned.getTarget());
        // Mode, axis and rotation point set before cloning must all reach the copy.
        assertEquals(FixedBillboard.ROTATE_ABOUT_POINT, cloned.getAlignmentMode());
        Vector3f axis = new Vector3f();
        cloned.getAlignmentAxis(axis);
        assertEquals(new Vector3f(0, 0, 1), axis);
        Point3f point = new Point3f();
        cloned.getRotationPoint(point);
        assertEquals(new Point3f(1, 2, 3), point);
    }

    @Test
    public void tableTurnedOffKeepsItsRows() throws Exception {
        Graph g = newGraph("z=3");
        JTable table = panel.getTablePanel().getTable();
        // Two rows of three tab-separated values, pasted at cell 0,0 with the menu shortcut and V.
        StringSelection text = new StringSelection("1\t2\t3\n4\t5\t6\n");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
        edt(() -> table.changeSelection(0, 0, false, false));
        // Ctrl or Command, whichever the platform uses for menu shortcuts.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        edt(() -> table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mask,
                KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED)));
        GrapherJobsTest.waitIdle();
        // Pasting switches the graph to table input.
        assertTrue(g.getDrawAttributes().isTable());
        // The table's three columns map to coordinate indices 5, 6 and 7, so index 7 of row 1
        // holds the pasted 6.
        waitFor(() -> g.getCoordinates().size() >= 2 && g.getCoordinates().get(1)[7] != null
                && g.getCoordinates().get(1)[7].doubleValue() == 6);

        // turned off, a cell of its table edited, and turned on again
        edt(() -> g.getEqPanel().getEqCheckBox().doClick());
        GrapherJobsTest.waitIdle();
        JTextField field = g.getEqPanel().getEqTextFieldCurrent();
        // The focus event brings this graph's rows into the table; the test waits until cell (1,2)
        // shows the pasted 6 before editing it.
        edt(() -> field.dispatchEvent(new FocusEvent(field, FocusEvent.FOCUS_GAINED)));
        GrapherJobsTest.waitIdle();
        waitFor(() -> table.getValueAt(1, 2) != null && ((Number) table.getValueAt(1, 2)).doubleValue() == 6);
        // Changes the 6 to 7 while the graph is off; row 1 must then hold 4 at index 5 and 7 at
        // index 7.
        edt(() -> table.setValueAt("7", 1, 2));
        GrapherJobsTest.waitIdle();
        assertEquals(4, g.getCoordinates().get(1)[5].doubleValue(), 0);
        assertEquals(7, g.getCoordinates().get(1)[7].doubleValue(), 0);
        // Turned back on, the rows must survive: 2 still at row 0, index 6, and the edited 7 at
        // row 1.
        edt(() -> g.getEqPanel().getEqCheckBox().doClick());
        GrapherJobsTest.waitIdle();
        assertEquals(2, g.getCoordinates().get(0)[6].doubleValue(), 0);
        assertEquals(7, g.getCoordinates().get(1)[7].doubleValue(), 0);
    }

    @Test
    public void inequalityOnACoarseGridIsDrawn() throws Exception {
        EquationPanel line = newLine("");
        Graph g = GraphManager.getInstance().get(line);
        // Axis attributes of the shared 3D sheet, changed here and reset in finally.
        AxisAttributes axis = GraphManager.getInstance().getSheet3D().getAxis().getAxisAttributes();
        try {
            // two divisions on x and y, one point a division: a 3 by 3 grid
            edt(() -> {
                axis.setTotalDivisions(0, new BigDecimal(2), true);
                axis.setTotalDivisions(1, new BigDecimal(2), true);
                g.getDrawAttributes().setResolution(BigDecimal.ONE);
            });
            enter(line, "z<3");
            // Passes only once the result text reads Plotted.; any other outcome on the coarse
            // grid leaves another text and times out.
            waitFor(() -> "Plotted.".equals(g.getResultStr()));
        } finally {
            edt(() -> {
                // Back to ten divisions, the count a new AxisAttributes holds, so later tests draw
                // on the usual grid.
                axis.setTotalDivisions(0, BigDecimal.TEN, true);
                axis.setTotalDivisions(1, BigDecimal.TEN, true);
            });
        }
    }

    @Test
    public void screenshotAfterAFixedViewShowsTheGraph() throws Exception {
        newGraph("z=x+1");
        Sheet sheet = GraphManager.getInstance().getSheet3D();
        try {
            // More than one colour among the sampled pixels means the image is not a single blank
            // fill.
            assertTrue(colours(screenshot()) > 1);
            edt(() -> sheet.setViewMode(Sheet.ViewMode.FRONT));
            GrapherJobsTest.waitIdle();
            assertTrue(colours(screenshot()) > 1);
        } finally {
            // View mode put back for the tests that follow.
            edt(() -> sheet.setViewMode(Sheet.ViewMode.DEFAULT));
        }
    }

    // ------------------------------------------------------------------ steps

    /** Saves a screenshot at the canvas size, as the resolution question offers first. */
    private static BufferedImage screenshot() throws Exception {
        // createTempFile only reserves a unique name; deleting the file at once lets its
        // reappearance signal that the screenshot has been written.
        File file = File.createTempFile("shot", ".png");
        file.delete();
        file.deleteOnExit();
        // Queued with later rather than edt, since the capture asks the resolution question that
        // answer fills in below.
        later(() -> Sheet.caputureScreenshot(Sheet.ScreenshotAction.SAVE_AS_FILE, file));
        // Built as width x height, for example 800x600 for an 800 by 600 canvas.
        String size = edt(() -> Sheet.getCanvas().getWidth() + "x" + Sheet.getCanvas().getHeight());
        // Answers the question shown under the product name with that size.
        answer(License.productName(), size);
        AtomicReference<BufferedImage> image = new AtomicReference<BufferedImage>();
        // a file still being written does not read
        waitFor(() -> {
            try {
                // ImageIO.read returns null when no reader recognises the data, and an IOException
                // is handled the same way, so polling goes on until a whole image reads.
                image.set(file.exists() ? ImageIO.read(file) : null);
            } catch (IOException e) {
                image.set(null);
            }
            return image.get() != null;
        });
        GrapherJobsTest.waitIdle();
        return image.get();
    }

    /**
     * Counts distinct RGB values on every fourth pixel in each direction; a 400 by 300 image gives
     * 100 by 75 = 7500 samples, and a blank image yields 1.
     */
    private static int colours(BufferedImage image) {
        Set<Integer> colours = new HashSet<Integer>();
        for (int x = 0; x < image.getWidth(); x += 4)
            for (int y = 0; y < image.getHeight(); y += 4)
                colours.add(image.getRGB(x, y));
        return colours.size();
    }
}
