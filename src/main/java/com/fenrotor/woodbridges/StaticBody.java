/*
 * Makes and removes one ground edge as a Box2D static body. addToWorld must come before
 * removeFromWorld, which destroys the body and clears mBody.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.World;

/**
 * A static piece of ground: an edge from p1 to p2, filtered like Conn's static pieces.
 */
public class StaticBody {
	/**
	 * addToWorld builds an edge whatever mType holds.
	 */
	public enum StaticBodyType { EDGE }

	public StaticBodyType mType;
	public Vector2 mP1, mP2;
	private float mFriction;
	private float mRestitution;
	public Body mBody;

	public StaticBody(StaticBodyType type, Vector2 p1, Vector2 p2, float friction, float restitution) {
		mType = type;
		mP1 = new Vector2(p1);
		mP2 = new Vector2(p2);
		mFriction = friction;
		mRestitution = restitution;
	}

	public void addToWorld(World world) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;
		mBody = world.createBody(bodyDef);
		EdgeShape edge = new EdgeShape();
		edge.set(mP1, mP2);
		// A density of 0 suits a body that never moves.
		Fixture fixture = mBody.createFixture(edge, 0f);
		fixture.setFriction(mFriction);
		fixture.setRestitution(mRestitution);
		Filter fd = fixture.getFilterData();
		fd.categoryBits = 0x0001;
		// Fixtures that share a positive group index always collide with each other, whatever
		// their masks.
		fd.groupIndex = 1;
		fixture.setFilterData(fd);
		// Box2D copies the shape into the fixture, so the shape can be disposed here.
		edge.dispose();
	}

	public void removeFromWorld(World world) {
		world.destroyBody(mBody);
		mBody = null;
	}
}
