/*
 * A plain drawing record; AllStagesTest checks that every stage gives mTex a texture.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

// A picture drawn over the stage at (x, y), its lower-left corner.
public class StageForeground {
	public TextureRegion mTex;
	public float x, y;
	public float mWidth, mHeight;
}
