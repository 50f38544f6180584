/*
 * Adds nothing to RopeJoint; the separate type only tells structure joints apart from rope joints.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;

// A joint of the built structure and the reaction force past which it breaks.
public class StageJoint extends RopeJoint {

	public StageJoint(RevoluteJoint joint, float maxForce) {
		super(joint, maxForce);
	}
}
