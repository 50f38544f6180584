/*
 * A plain record for one vehicle body: its size, start position, rear and front hinge points, load
 * slots and picture; AllStagesTest reads the first part's body position.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

// One body of a vehicle: the main part or a part hinged behind it.
public class VehiclePart {
	public Body mBody;
	public float mWidth, mHeight;
	public Vector2 mStartPos;
	public Vector2 mAnchorRear, mAnchorFront;
	public Array<VehicleLoad> mLoads;
	public TextureRegion mTex;
}
