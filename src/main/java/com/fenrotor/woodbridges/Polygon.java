/*
 * Answers two questions about the outline in mPoints, where each consecutive pair of points is one
 * edge: whether a point lies inside it, and whether a segment touches any of its edges.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

/**
 * An outline of consecutive points; callers repeat the first point at the end to close it.
 */
public class Polygon {
	public Array<Vector2> mPoints = new Array<Vector2>();

	// Even-odd rule: a ray to the right of p crosses the edges an odd number of times.
	public boolean checkPointInside(Vector2 p) {
		boolean inside = false;
		for (int i = 0; i + 1 < mPoints.size; i++) {
			Vector2 a = mPoints.get(i);
			Vector2 b = mPoints.get(i + 1);
			// The straddle test comes first, so the division only runs when a.y and b.y differ and
			// never divides by zero.
			if ((a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y))
				inside = !inside;
		}
		return inside;
	}

	public boolean checkSegmentBorderIntersection(Vector2 p1, Vector2 p2) {
		for (int i = 0; i + 1 < mPoints.size; i++) {
			if (Intersector.intersectSegments(p1, p2, mPoints.get(i), mPoints.get(i + 1), null))
				return true;
		}
		return false;
	}
}
