/*
 * Checks the pure rules directly, with the game loop used only for scores: Polygon on shapes with
 * a notch and with a hole, SVG on a temporary file, Utils.isInvalidAngle across whole turns,
 * Conn's end order and rope split, and Scores keeping the top six.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

/** The rules the screens rest on: outlines, drawings, angles, beam ends, ropes and the score list. */
public class RulesTest {

	static Polygon poly(float... xy) {
		Polygon p = new Polygon();
		for (int i = 0; i < xy.length; i += 2) p.mPoints.add(new Vector2(xy[i], xy[i + 1]));
		return p;
	}

	static Vector2 v(float x, float y) { return new Vector2(x, y); }

	@Test
	public void polygonInsideByEvenOddAndSegmentCrossing() {
		// A U shape whose notch spans x 1 to 2 from y 1 up to 3. From (0.5, 2), a ray to the right
		// crosses x = 1, 2 and 3, an odd count, so the point is inside; from (1.5, 2) it crosses
		// only 2 and 3, an even count, so the point is outside.
		Polygon u = poly(0, 0, 3, 0, 3, 3, 2, 3, 2, 1, 1, 1, 1, 3, 0, 3, 0, 0);
		assertTrue(u.checkPointInside(v(0.5f, 2)));
		assertTrue(u.checkPointInside(v(1.5f, 0.5f)));
		assertFalse("in the notch", u.checkPointInside(v(1.5f, 2)));
		assertFalse(u.checkPointInside(v(4, 1)));
		// An outer square and an inner one, joined by the edge from (0, 0) to (1, 1), which is
		// walked there and back. From (2, 2) the ray crosses x = 3 and 4, an even count.
		Polygon ring = poly(0, 0, 4, 0, 4, 4, 0, 4, 0, 0, 1, 1, 3, 1, 3, 3, 1, 3, 1, 1, 0, 0);
		assertFalse("the hole crosses twice", ring.checkPointInside(v(2, 2)));
		assertTrue(ring.checkPointInside(v(0.5f, 2)));
		Polygon sq = poly(0, 0, 2, 0, 2, 2, 0, 2, 0, 0);
		// Only touching an edge counts: a segment wholly inside or wholly outside the square
		// reports false.
		assertTrue(sq.checkSegmentBorderIntersection(v(1, 1), v(3, 1)));
		assertTrue(sq.checkSegmentBorderIntersection(v(-1, 1), v(3, 1)));
		assertFalse(sq.checkSegmentBorderIntersection(v(0.5f, 0.5f), v(1.5f, 1.5f)));
		assertFalse(sq.checkSegmentBorderIntersection(v(3, 3), v(4, 4)));
	}

	@Test
	public void svgFlipsYPlacesRectCentresAndKeepsLabels() throws Exception {
		File f = File.createTempFile("drawing", ".svg");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" width=\"10px\" height=\"8\">"
			+ "<rect inkscape:label=\"a\" x=\"1\" y=\"2\" width=\"4\" height=\"2\"/>"
			+ "<rect inkscape:label=\"b\" x=\"1\" y=\"2\" width=\"4\" height=\"2\" transform=\"rotate(90)\"/>"
			+ "<circle inkscape:label=\"c\" cx=\"2\" cy=\"3\" r=\"0.5\"/>"
			+ "<polyline inkscape:label=\"ground\" points=\"0,0 1,1 2,0\"/><polygon inkscape:label=\"invalid\" points=\"0,0 1,0 1,1\"/></svg>");
		// Expected values: rect a's centre (3, 3) flips against height 8 to (3, 5); b's centre
		// rotates 90 degrees to (-3, 3) and flips to (-3, 5); "10px" reads as 10; the polygon is
		// listed after the polyline.
		SVG svg = new SVG(new FileHandle(f));
		assertEquals(10, svg.mWidth, 0);
		assertEquals(8, svg.mHeight, 0);
		SVG.Rect a = svg.mRects.get(0), b = svg.mRects.get(1);
		assertEquals("a", a.mLabel);
		assertEquals(v(3, 5), a.mP);
		assertEquals(v(4, 2), a.mD);
		assertEquals(0, a.mRotation, 0);
		assertTrue(b.mP.epsilonEquals(-3, 5, 1e-5f));
		assertEquals(-MathUtils.HALF_PI, b.mRotation, 1e-6);
		assertEquals("c", svg.mCircles.get(0).mLabel);
		assertEquals(v(2, 5), svg.mCircles.get(0).mCenter);
		assertEquals(0.5f, svg.mCircles.get(0).mRadius, 0);
		SVG.Poly open = svg.mPolys.get(0), closed = svg.mPolys.get(1);
		assertEquals("ground", open.mLabel);
		assertFalse(open.mClosed);
		assertEquals(new Array<Vector2>(new Vector2[] {v(0, 8), v(1, 7), v(2, 8)}), open.mVertices);
		assertEquals("invalid", closed.mLabel);
		assertTrue(closed.mClosed);
		assertEquals(3, closed.mVertices.size);
	}

	@Test
	public void invalidAngleIsPastNinetyDegreesWhateverTheWholeTurns() {
		assertFalse(Utils.isInvalidAngle(0));
		assertFalse(Utils.isInvalidAngle(1.5f));
		assertTrue(Utils.isInvalidAngle(1.6f));
		assertTrue(Utils.isInvalidAngle(-1.6f));
		assertTrue(Utils.isInvalidAngle(MathUtils.PI));
		// 1 plus five whole turns reduces to 1, which is under π/2; π plus three turns reduces to
		// about π, which is past it.
		assertFalse(Utils.isInvalidAngle(1f + 5 * MathUtils.PI2));
		assertFalse(Utils.isInvalidAngle(-1f - 2 * MathUtils.PI2));
		assertTrue(Utils.isInvalidAngle(MathUtils.PI + 3 * MathUtils.PI2));
	}

	@Test
	public void connEndsRightOrUpperFirstAndRopeSegmentsJoinUp() {
		// mP1 is the end with the larger x, or the one with the larger y when the x values are
		// equal.
		assertEquals(v(3, 4), new Conn(Conn.ConnType.WOOD, v(0, 0), v(3, 4), 48).mP1);
		assertEquals(v(3, 0), new Conn(Conn.ConnType.WOOD, v(3, 0), v(0, 0), 48).mP1);
		assertEquals(v(1, 2), new Conn(Conn.ConnType.STEEL, v(1, 0), v(1, 2), 48).mP1);
		assertEquals(v(1, 2), new Conn(Conn.ConnType.STEEL, v(1, 2), v(1, 0), 48).mP1);
		Conn rope = new Conn(Conn.ConnType.ROPE, v(0, 0), v(2, 1), 48);
		Array<RopeSegment> s = rope.mRopeSegments;
		// A length of √5 ≈ 2.236 gives five links, each √5 / 5 ≈ 0.447 long, running from mP2 to
		// mP1.
		assertEquals("ceil(2.236 * 2)", 5, s.size);
		assertEquals(rope.mP2, s.first().mP1);
		assertTrue(s.peek().mP2.epsilonEquals(rope.mP1, 1e-5f));
		for (int i = 0; i + 1 < s.size; i++) {
			assertEquals(s.get(i).mP2, s.get(i + 1).mP1);
			// The ends are equal but distinct objects, because RopeSegment copies its ends.
			assertNotSame(s.get(i).mP2, s.get(i + 1).mP1);
			assertEquals(Math.sqrt(5) / 5, s.get(i).mLength, 1e-5);
		}
	}

	@Test
	public void hiScoreInsertedInTheMiddleShiftsTheRestDownAndTheListStaysSix() {
		Scores scores = Play.get(Play.start(false), "mScores");
		// Seven scores for stage 2 arrive in mixed order; 100, the lowest, is the one left out.
		for (int value : new int[] {500, 300, 100, 400, 600, 200, 700}) scores.saveHiScore("n" + value, value, 2);
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.scoreslocal.2");
		StringBuilder list = new StringBuilder(), stored = new StringBuilder();
		// Stage 2's list sits at index 1 of mStages.
		for (ScoreItem i : scores.mStages.get(1).mItems) list.append(i.mNameLocal).append(' ').append(i.mValueLocal).append(';');
		// The stored positions run from 1 to 6 under the SCORE_NAME_ and SCORE_VALUE_ keys.
		for (int p = 1; p <= 6; p++) stored.append(prefs.getString("SCORE_NAME_" + p)).append(' ').append(prefs.getLong("SCORE_VALUE_" + p)).append(';');
		String top = "n700 700;n600 600;n500 500;n400 400;n300 300;n200 200;";
		assertEquals(top, list.toString());
		assertEquals(top, stored.toString());
		assertFalse(prefs.contains("SCORE_VALUE_7"));
	}
}
