/*
 * Holds one fixed build point: addToWorld puts a static body at mP for beam joints to attach to,
 * removeFromWorld destroys that body and clears mBody, and render draws a tinted square centred on
 * mP.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;

/**
 * A fixed build point: a static body at mP that the beams' joints hold on to.
 */
public class Anchor {
	public Vector2 mP;
	private float mSize;
	public Body mBody;

	public Anchor(Vector2 center, float size) {
		// Copied, so later changes to the caller's vector never move the anchor.
		mP = new Vector2(center);
		mSize = size;
	}

	public void addToWorld(World world) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;
		bodyDef.position.set(mP);
		// No fixture is made, so this body collides with nothing and only serves as the other end
		// of a joint.
		mBody = world.createBody(bodyDef);
	}

	public void removeFromWorld(World world) {
		world.destroyBody(mBody);
		mBody = null;
	}

	// Cyan, pulsing with the highlight, so anchors stand apart from the yellow beam ends.
	public void render(SpriteBatch batch, TextureRegion texture, float highlight) {
		batch.setColor(0f, highlight, highlight, 1f);
		batch.draw(texture, mP.x - mSize / 2f, mP.y - mSize / 2f, mSize, mSize);
		batch.setColor(Color.WHITE);
	}
}
