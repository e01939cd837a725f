/*
 * Builds a compiled scene with a Switch under a translating TransformGroup, writes it with
 * OBJWriter to a temporary file, and compares the file's lines with the expected OBJ text.
 */
package soltevan.grapher.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class OBJWriterTest {

    private static Shape3D triangle(float z) {
        // One triangle at height z with corners (0,0), (1,0) and (0,1).
        TriangleArray ta = new TriangleArray(3, GeometryArray.COORDINATES);
        ta.setCoordinates(0, new float[] {0, 0, z, 1, 0, z, 0, 1, z});
        return new Shape3D(ta);
    }

    // A graph as Graph builds it: a compiled branch with a Switch whose mask hides its second
    // child, here under a translating TransformGroup.
    @Test
    public void writesShownShapesTransformed() throws Exception {
        Switch s = new Switch(Switch.CHILD_MASK);
        s.addChild(triangle(0));
        s.addChild(triangle(5));
        java.util.BitSet mask = new java.util.BitSet();
        mask.set(0);
        // Only bit 0 is set, so the triangle at z=5 is hidden and must not be written.
        s.setChildMask(mask);
        Transform3D t = new Transform3D();
        t.setTranslation(new Vector3d(1, 2, 3));
        TransformGroup tg = new TransformGroup(t);
        tg.addChild(s);
        BranchGroup root = new BranchGroup();
        root.addChild(tg);
        root.compile();

        File file = File.createTempFile("model", ".obj");
        file.deleteOnExit();
        OBJWriter writer = new OBJWriter(file);
        writer.writeNode(root);
        writer.close();

        List<String> lines = Files.readAllLines(file.toPath());
        // Each corner is moved by (1,2,3): (0,0,0) becomes 1.0 2.0 3.0 and (1,0,0) becomes 2.0 2.0
        // 3.0; the face numbers its vertices from 1, as OBJ does.
        assertEquals(List.of("v 1.0 2.0 3.0", "v 2.0 2.0 3.0", "v 1.0 3.0 3.0", "f 1 2 3"), lines);
    }
}
