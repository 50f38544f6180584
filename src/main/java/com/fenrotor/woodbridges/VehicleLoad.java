/*
 * A plain record: mStartPos, mWidth and mHeight place the load, mBody is its physics body, and
 * mTex is its picture.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

// A load slot of a part (load_ID); mLoaded once a load is placed in it.
public class VehicleLoad {
	public int mID;
	public Vector2 mStartPos;
	public float mWidth, mHeight;
	public Body mBody;
	public TextureRegion mTex;
	public boolean mLoaded;
}
