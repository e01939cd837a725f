/*
 * Walks a Java 3D scene graph depth first and writes its shapes as OBJ text. The public writeNode
 * starts the walk with the identity transform. Each TransformGroup it meets multiplies its own
 * transform onto a copy of the one passed down, and each GeometryArray of a Shape3D goes to
 * writeGeometry. Vertex lines go through writeVertex, which counts them so that face, line and
 * point lines can refer to them by number. close must follow the last writeNode for the buffered
 * text to reach the file.
 */
package soltevan.grapher.util;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Writes the shapes under a scene graph node as a Wavefront OBJ text model, in the coordinates of
 * that node: the transforms of the TransformGroups on the way are applied, and of a Switch only the
 * children it shows are written. Polygon geometry becomes "f" triangles, line geometry "l" segments
 * and point geometry "p" points. Vertices are numbered from 1 across the whole file.
 */
public class OBJWriter {

	private final Writer out;
	/**
	 * Number of "v" lines written so far by this writer. It carries over between writeNode calls,
	 * so a second node's vertices continue the numbering.
	 */
	private int vertexCount = 0;

	/**
	 * Opens the file for UTF-8 text and replaces any content it had.
	 */
	public OBJWriter(File file) throws FileNotFoundException {
		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
	}

	/**
	 * The identity transform makes the written coordinates those of the given node itself.
	 */
	public void writeNode(Node node) throws IOException {
		writeNode(node, new Transform3D());
	}

	/**
	 * Flushes the buffered lines and closes the file; without this call the end of the output may
	 * never be written.
	 */
	public void close() throws IOException {
		out.close();
	}

	private void writeNode(Node node, Transform3D transform) throws IOException {
		if (node instanceof Shape3D) {
			Shape3D shape = (Shape3D) node;
			for (int i = 0; i < shape.numGeometries(); i++) {
				Geometry geometry = shape.getGeometry(i);
				if (geometry instanceof GeometryArray) {
					writeGeometry((GeometryArray) geometry, transform);
				}
			}
		} else if (node instanceof Group) {
			Group group = (Group) node;
			if (group instanceof TransformGroup) {
				Transform3D local = new Transform3D();
				((TransformGroup) group).getTransform(local);
				// Copying before mul leaves the caller's transform unchanged for this node's later
				// siblings. mul puts the local transform on the right, so points go through the
				// child's transform first: a parent translation by (1,0,0) over a local scale of 2
				// takes (1,1,1) to (3,2,2).
				transform = new Transform3D(transform);
				transform.mul(local);
			}
			for (int i = 0; i < group.numChildren(); i++) {
				if (isShown(group, i)) {
					writeNode(group.getChild(i), transform);
				}
			}
		}
	}

	/**
	 * A plain group shows every child. For a Switch, whichChild picks all children, none, those
	 * set in the mask, or else only the child whose index equals it, so a whichChild of 2 shows
	 * only child 2.
	 */
	private static boolean isShown(Group group, int child) {
		if (!(group instanceof Switch)) {
			return true;
		}
		Switch s = (Switch) group;
		switch (s.getWhichChild()) {
			case Switch.CHILD_ALL:
				return true;
			case Switch.CHILD_NONE:
				return false;
			case Switch.CHILD_MASK:
				return s.getChildMask().get(child);
			default:
				return s.getWhichChild() == child;
		}
	}

	private void writeGeometry(GeometryArray geometry, Transform3D transform) throws IOException {
		// OBJ numbers vertices from 1 across the whole file, so index 0 of this geometry is
		// vertexCount + 1. After 4 earlier vertices it is 5.
		int first = vertexCount + 1;
		if (geometry instanceof PointArray || geometry instanceof IndexedPointArray
				|| geometry instanceof LineArray || geometry instanceof IndexedLineArray) {
			Point3d p = new Point3d();
			// Every stored coordinate is written, also any that no index uses, so a stored index
			// plus first names the right vertex.
			for (int i = 0; i < geometry.getVertexCount(); i++) {
				geometry.getCoordinate(i, p);
				writeVertex(p, transform);
			}
			// Unindexed arrays use their vertices in order, so index i is simply i.
			boolean isIndexed = geometry instanceof IndexedGeometryArray;
			int count = isIndexed ? ((IndexedGeometryArray) geometry).getIndexCount()
					: geometry.getVertexCount();
			int[] indices = new int[count];
			for (int i = 0; i < count; i++) {
				indices[i] = isIndexed ? ((IndexedGeometryArray) geometry).getCoordinateIndex(i) : i;
			}
			if (geometry instanceof PointArray || geometry instanceof IndexedPointArray) {
				for (int i : indices) {
					out.write("p " + (first + i) + "\n");
				}
			} else {
				// Each consecutive pair of indices makes one segment. With an odd count the last
				// index is left out, so 5 indices give the segments 0-1 and 2-3.
				for (int i = 0; i + 1 < count; i += 2) {
					out.write("l " + (first + indices[i]) + " " + (first + indices[i + 1]) + "\n");
				}
			}
		} else {
			// Any other geometry is converted to indexed triangles, so every three coordinate
			// indices form one face.
			GeometryInfo info = new GeometryInfo(geometry);
			info.convertToIndexedTriangles();
			for (Point3f p : info.getCoordinates()) {
				writeVertex(new Point3d(p), transform);
			}
			int[] indices = info.getCoordinateIndices();
			for (int i = 0; i + 2 < indices.length; i += 3) {
				out.write("f " + (first + indices[i]) + " " + (first + indices[i + 1]) + " "
						+ (first + indices[i + 2]) + "\n");
			}
		}
	}

	private void writeVertex(Point3d p, Transform3D transform) throws IOException {
		// Changes p in place; the point and line loop refills p with the next coordinate before
		// each call.
		transform.transform(p);
		out.write("v " + (float) p.x + " " + (float) p.y + " " + (float) p.z + "\n");
		vertexCount++;
	}
}
