package com.fenrotor.woodbridges;

import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;

// A joint and the reaction force past which it breaks.
public class StageJoint {
	public RevoluteJoint mJoint;
	public float mMaxForce;

	public StageJoint(RevoluteJoint joint, float maxForce) {
		mJoint = joint;
		mMaxForce = maxForce;
	}
}
