/*
 * Plain state for one puff: fade, position, scale and rotation.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.math.Vector2;

// One puff of exhaust smoke.
public class VehicleSmoke {
	public float mFade;
	public Vector2 mPos = new Vector2();
	public float mScale;
	public float mRotation;
}
