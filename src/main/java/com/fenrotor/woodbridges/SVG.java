/*
 * Parses an SVG drawing once, in the constructor, into plain Rect, Circle and Poly records with
 * their labels. The root's height is read first because every shape's y is flipped against it. All
 * polylines are added before any polygon, so mPolys is not in document order.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a drawing: the root's width and height, and the rects, circles, polylines and polygons
 * with their inkscape:label. The file's y grows downward; here y grows upward (y' = height - y).
 */
public class SVG {

	/**
	 * mP is the flipped centre, mD is the width and height, and mRotation is in radians.
	 */
	public static class Rect {
		public String mLabel;
		public Vector2 mP;
		public Vector2 mD;
		public float mRotation;
	}

	public static class Circle {
		public String mLabel;
		public Vector2 mCenter;
		public float mRadius;
	}

	public static class Poly {
		public String mLabel;
		public Array<Vector2> mVertices = new Array<Vector2>();
		public boolean mClosed;
	}

	public float mWidth;
	public float mHeight;
	public Array<Rect> mRects = new Array<Rect>();
	public Array<Circle> mCircles = new Array<Circle>();
	public Array<Poly> mPolys = new Array<Poly>();

	public SVG(FileHandle file) {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			InputStream in = file.read();
			doc = dbf.newDocumentBuilder().parse(in);
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("SVG : " + file.path(), e);
		}
		Element root = doc.getDocumentElement();
		mWidth = number(root.getAttribute("width"));
		mHeight = number(root.getAttribute("height"));

		// getElementsByTagName finds shapes anywhere in the tree. The factory is not
		// namespace-aware, so inkscape:label is matched as a literal attribute name, and a missing
		// label reads as an empty string.
		NodeList list = doc.getElementsByTagName("rect");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Rect r = new Rect();
			r.mLabel = e.getAttribute("inkscape:label");
			float w = number(e.getAttribute("width"));
			float h = number(e.getAttribute("height"));
			r.mD = new Vector2(w, h);
			// The centre in the file, turned by rotate(deg) about the origin as SVG does.
			Vector2 c = new Vector2(number(e.getAttribute("x")) + w / 2f, number(e.getAttribute("y")) + h / 2f);
			String t = e.getAttribute("transform").trim();
			float deg = 0;
			// Only a transform that starts with rotate( is read; any other transform leaves deg at
			// 0. For example, rotate(90) turns the centre (3, 3) to (-3, 3).
			if (t.startsWith("rotate(")) {
				deg = number(t.substring(7, t.indexOf(')')));
				c.rotate(deg);
			}
			// With height 8, the centre (-3, 3) becomes (-3, 5).
			r.mP = new Vector2(c.x, mHeight - c.y);
			// Negated because flipping y reverses the direction of turning.
			r.mRotation = -deg * com.badlogic.gdx.math.MathUtils.degreesToRadians;
			mRects.add(r);
		}

		list = doc.getElementsByTagName("circle");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Circle c = new Circle();
			c.mLabel = e.getAttribute("inkscape:label");
			c.mCenter = new Vector2(number(e.getAttribute("cx")), mHeight - number(e.getAttribute("cy")));
			c.mRadius = number(e.getAttribute("r"));
			mCircles.add(c);
		}

		addPolys(doc.getElementsByTagName("polyline"), false);
		addPolys(doc.getElementsByTagName("polygon"), true);
	}

	private void addPolys(NodeList list, boolean closed) {
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Poly p = new Poly();
			p.mLabel = e.getAttribute("inkscape:label");
			p.mClosed = closed;
			// Runs of spaces or commas separate the numbers. An empty attribute yields no
			// vertices, and an odd last number is dropped.
			String[] n = e.getAttribute("points").trim().split("[\\s,]+");
			for (int j = 0; j + 1 < n.length; j += 2)
				p.mVertices.add(new Vector2(number(n[j]), mHeight - number(n[j + 1])));
			mPolys.add(p);
		}
	}

	// A number with any unit after it ("48", "32px"); empty is 0.
	private static float number(String s) {
		// Only the trailing run of non-numeric characters is removed, so "10px" parses as 10.
		s = s.trim().replaceAll("[^0-9.eE+-]+$", "");
		return s.isEmpty() ? 0f : Float.parseFloat(s);
	}
}
