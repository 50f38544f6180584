/*
 * Stores one rope link's two ends, its length, and its midpoint as the starting position of its
 * body.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

// One link of a rope; Conn sets mBody when the rope enters the world.
public class RopeSegment {
	public Vector2 mP1, mP2;
	public float mLength;
	public Vector2 mInitialPos;
	public Body mBody;

	public RopeSegment(Vector2 p1, Vector2 p2, float length) {
		// Both ends are copied, so neighbouring links that meet at a point never share one vector
		// object.
		mP1 = new Vector2(p1);
		mP2 = new Vector2(p2);
		mLength = length;
		mInitialPos = new Vector2((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f);
	}
}
