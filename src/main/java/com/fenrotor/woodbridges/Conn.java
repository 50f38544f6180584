/*
 * Models one bridge member between two points: a wooden or steel beam, a road or rail deck, a
 * fixed deck, or a rope. The constructor orders the endpoints and precomputes the centre and
 * angle, clips fixed decks to the range 0 to width, and splits a rope into short segments.
 * addToWorld then turns the member into Box2D bodies, and for a rope into bodies linked by hinge
 * joints. checkRopeJoints, resetToStart, render and removeFromWorld read those bodies, so they
 * need addToWorld to have run first. render also reads mRopeJoint1 and mRopeJoint2 to draw the
 * rope ends, and resetToStart sets both to null.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.JointEdge;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.math.MathUtils;


public class Conn {
  public static final float mWoodJointHeight = 0.4f;
  /**
   * Used to count rope segments: a rope 3.2 long gives ceil(6.4) = 7 segments.
   */
  private float mRopeSegmentsPerMeter = 2;
  /**
   * A rope joint breaks in checkRopeJoints when its anchor on body A drifts more than this
   * distance from body B's position.
   */
  public static final float mRopeSegmentsMaxDist = 1;
  public enum ConnType {WOOD, STEEL, RAILWAY, ROADWAY, ROPE, STATIC_ROADWAY, STATIC_RAILWAY };
  public ConnType mType;
  public Vector2 mP1, mP2;
  public float mWidth;
  public float mHeight;
  public Body mBody;
  public int mN;
  private Vector2 mInitialPos;
  private float mInitialRotation;
  // For static roads and railways
  public float mWidthStatic;
  public Vector2 mPosStatic;
  // For ropes
  public Array<RopeJoint> mRopeJoints;
  public Array<RopeSegment> mRopeSegments;
  public RevoluteJoint mRopeJoint1, mRopeJoint2;
  
  public Conn(ConnType connType, Vector2 p1, Vector2 p2, float width)
  {
    mType = connType;
    // mWidth is the span length between the points; the width parameter is only the right-hand
    // clipping bound for fixed decks.
    mWidth = p1.dst(p2);
    mHeight = getHeight(mType);
    mN = 0;

    // The order of the points matters
    if (p1.x > p2.x) {
      mP1 = new Vector2(p1);
      mP2 = new Vector2(p2);
    } else if (p1.x < p2.x) {
      mP1 = new Vector2(p2);
      mP2 = new Vector2(p1);
    } else if(p1.y < p2.y) {
      mP1 = new Vector2(p2);
      mP2 = new Vector2(p1);
    } else {
      mP1 = new Vector2(p1);
      mP2 = new Vector2(p2);
    }
    // For (3,2) and (1,0), the centre is (2,1) and the rotation is atan2(2,2) = pi/4 radians.
    mInitialPos = new Vector2((mP1.x + mP2.x)/2f, (mP1.y + mP2.y)/2f);
    mInitialRotation = MathUtils.atan2(mP1.y - mP2.y, mP1.x - mP2.x);
    if (mType == ConnType.STATIC_ROADWAY || mType == ConnType.STATIC_RAILWAY) {
      Vector2 p1Static = new Vector2(mP1);
      Vector2 p2Static = new Vector2(mP2);
      
      // Check that the width is limited to the boundaries
      if (p1Static.x < 0) {
        p1Static.set(0f, (mP2.y - mP1.y) * (0 - mP1.x) / (mP2.x - mP1.x) + mP1.y);
      }
      if (p2Static.x < 0) {
        p2Static.set(0f, (mP2.y - mP1.y) * (0 - mP1.x) / (mP2.x - mP1.x) + mP1.y);
      }

      // The same clipping at the right bound x = width uses the same line equation.
      if (p1Static.x > width) {
        p1Static.set(width, (mP2.y - mP1.y) * (width - mP1.x) / (mP2.x - mP1.x) + mP1.y);
      }
      if (p2Static.x > width) {
        p2Static.set(width, (mP2.y - mP1.y) * (width - mP1.x) / (mP2.x - mP1.x) + mP1.y);
      }

      mWidthStatic = p1Static.dst(p2Static);
      mPosStatic = new Vector2((p1Static.x + p2Static.x)/2f, (p1Static.y + p2Static.y)/2f);
    }
    
    if (mType == ConnType.ROPE) {
      mRopeJoints = new Array<RopeJoint>();
      mRopeSegments = new Array<RopeSegment>();
      int numSections = (int) Math.ceil(mP1.dst(mP2) * mRopeSegmentsPerMeter);

      // Segments run from mP2 toward mP1, each step being (mP1 - mP2)/numSections. Example: mP2 =
      // (0,0), mP1 = (3,0) and 6 sections give a first segment from (0,0) to (0.5,0).
      Vector2 pr1 = new Vector2(mP2);
      Vector2 pr2 = new Vector2(mP2.x - (mP2.x - mP1.x)/numSections, mP2.y - (mP2.y - mP1.y)/numSections);
      RopeSegment segment = new RopeSegment(pr1, pr2, pr1.dst(pr2));
      mRopeSegments.add(segment);
      
      // The remaining sections continue from the previous end point; when i+1 equals numSections,
      // pr2 lands exactly on mP1.
      for (int i=1; i<numSections; i++) {
        pr1.set(pr2);
        pr2.set(mP2.x - (mP2.x - mP1.x)/numSections * (i+1), mP2.y - (mP2.y - mP1.y)/numSections * (i+1));
        RopeSegment segment1 = new RopeSegment(pr1, pr2, pr1.dst(pr2));
        mRopeSegments.add(segment1);
      }
    }
  }
  
  /**
   * Builds one box body centred on its origin, with zero friction, placed at initialPos and
   * rotated by initialRotation in radians. Fixed decks become static bodies; all other types
   * become dynamic.
   */
  private Body buildBody(World world, float restitution, float density,
      float width, float height, Vector2 initialPos, float initialRotation) {
    PolygonShape poly = new PolygonShape();
    poly.setAsBox(width/2f, height/2f, new Vector2(0f,0f), 0f);
    BodyDef bodyDef = new BodyDef();
    if (isStatic()) {
      bodyDef.type = BodyDef.BodyType.StaticBody;
    } else {
      bodyDef.type = BodyDef.BodyType.DynamicBody;
    } 
    Body body = world.createBody(bodyDef);
    Fixture fixture = body.createFixture(poly, density);
    fixture.setRestitution(restitution);
    fixture.setFriction(0f);
    Filter fd = fixture.getFilterData();
    // The Box2D filter settings put static fixtures in category 1 and group 1. Moving members use
    // category 4 for decks and 2 for other types, collide only with categories 1 and 8, and share
    // the negative group -2, so moving members never collide with one another.
    if (isStatic()) {
      fd.categoryBits = 0x0001;
      fd.groupIndex = 1;
    } else {
      if (mType == ConnType.ROADWAY || mType == ConnType.RAILWAY)
        fd.categoryBits = 0x0004;
      else
        fd.categoryBits = 0x0002; 
      fd.maskBits = 0x0001 | 0x0008;
      fd.groupIndex = -2;
    }
    fixture.setFilterData(fd);
    body.setTransform(initialPos, initialRotation);
    // The fixture keeps its own copy of the shape in Box2D, so the polygon can be freed once the
    // fixture exists.
    poly.dispose();
    return body;
  }
  
  /**
   * A joint breaks when its reaction force, computed with invDeltaTime, exceeds that joint's
   * mMaxForce, or when it has stretched past mRopeSegmentsMaxDist. Setting j to the size after a
   * removal ends the loop, so at most one joint breaks per call and removeIndex never shifts an
   * unchecked joint into an index the loop has already passed.
   */
  public void checkRopeJoints(World world, float invDeltaTime) {
  	for (int j=0; j < mRopeJoints.size; j++) {
  		RevoluteJoint joint = mRopeJoints.get(j).mJoint;
  		if (joint.getReactionForce(invDeltaTime).len() > mRopeJoints.get(j).mMaxForce || 
  				joint.getAnchorA().dst(joint.getBodyB().getPosition()) > mRopeSegmentsMaxDist) {
        Gdx.app.log("mRopeJoints.get(j).mMaxForce", "" + mRopeJoints.get(j).mMaxForce);
        Gdx.app.log("mRopeJoints.get(j).mJoint.getReactionForce(invDeltaTime).len()", ""+mRopeJoints.get(j).mJoint.getReactionForce(invDeltaTime).len());
  			world.destroyJoint(mRopeJoints.get(j).mJoint);
        mRopeJoints.removeIndex(j);
        j = mRopeJoints.size;
  		}
  	}
  }
  
  /**
   * Does nothing if either body already has a joint connecting it to the other, so one pair of
   * segments never gets two hinges. Otherwise it adds a free hinge with no limit and no motor at
   * pos, and records it with its break force.
   */
  private void addJoint(World world, Body body1, Body body2, Vector2 pos, float maxForce) {
  	Array<JointEdge> joints1 = body1.getJointList();
  	Array<JointEdge> joints2 = body2.getJointList();
    // Check that there are no overlapping joints
  	for (int i=0; i < joints1.size; i++) {
  		if (joints1.get(i).joint.getBodyA().equals(body2) || joints1.get(i).joint.getBodyB().equals(body2)) {
  			return;
  		}
  	}
  	for (int i=0; i < joints2.size; i++) {
  		if (joints2.get(i).joint.getBodyA().equals(body1) || joints2.get(i).joint.getBodyB().equals(body1)) {
  			return;
  		}
  	}
    RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
    revoluteJointDef.initialize (body1, body2, pos);
    RevoluteJoint revoluteJoint = (RevoluteJoint) world.createJoint(revoluteJointDef);
    revoluteJoint.setMotorSpeed(0f);
    revoluteJoint.setMaxMotorTorque(0f);
    revoluteJoint.enableLimit(false);
    revoluteJoint.enableMotor(false);
    mRopeJoints.add(new RopeJoint(revoluteJoint, maxForce));
  }

  public void addToWorld(World world, float ropeMaxForce) {
    float restitution = 0f;
    float density = 0f;
    // Every listed type gets density 10; only restitution differs. Static and moving decks share
    // the same values.
    switch (mType) {
      case WOOD:
        restitution = 0.1f;
        density = 10f;
        break;
      case STEEL:
        restitution = 0.2f;
        density = 10f;
        break;
      case STATIC_RAILWAY:
      case RAILWAY:
        restitution = 0.05f;
        density = 10f;
        break;
      case STATIC_ROADWAY:
      case ROADWAY:
        restitution = 0.1f;
        density = 10f;
        break;
      case ROPE:
        restitution = 0.1f;
        density = 10f;
        break;
    }
    // A rope with n segments gets n bodies and n-1 hinges, each placed at the shared end point
    // segment i's mP2. All segments take the rope's single rotation.
    if (mType == ConnType.ROPE) {
      // Create the bodies
      for (int i=0; i<mRopeSegments.size; i++) {
        RopeSegment segment = mRopeSegments.get(i);
        segment.mBody = buildBody(world, restitution, density,
          segment.mP1.dst(segment.mP2), mHeight, segment.mInitialPos, mInitialRotation);
      }
      // Create the joints
      mRopeJoints.clear();
      for (int i=0; i<mRopeSegments.size - 1; i++) {
        addJoint(world, mRopeSegments.get(i).mBody, mRopeSegments.get(i+1).mBody,
        mRopeSegments.get(i).mP2, ropeMaxForce);
      }
    } else {
      mBody = buildBody(world, restitution, density, mWidth, mHeight,
          mInitialPos, mInitialRotation);
    }
  }
  
  /**
   * This empties the rope lists only; the Box2D bodies are destroyed in removeFromWorld.
   */
  void dispose() {
    if (mType == ConnType.ROPE) {
      mRopeSegments.clear();
      mRopeJoints.clear();
    }     
  }
  
  /**
   * Gives the box thickness used for both the physics body and the drawn sprite. Types not handled
   * by the switch keep the value 1.
   */
  public float getHeight(ConnType type) {
    float result = 1f;
    switch (type) {
      case WOOD:
        result = mWoodJointHeight;
        break;
      case STEEL:
        result = 0.2f;
        break;
      case STATIC_RAILWAY:
      case RAILWAY:
        result = 0.4f;
        break;
      case STATIC_ROADWAY:
      case ROADWAY:
        result = 0.4f;
        break;
      case ROPE:
        result = 0.2f;
        break;
    } 
    return result;
  }
  
  public void removeFromWorld(World world) {
    if (mType == ConnType.ROPE) {
      for (int i=0; i<mRopeSegments.size; i++) {
        Body body = mRopeSegments.get(i).mBody;
        // Destroying a body in Box2D also destroys the joints attached to it.
        world.destroyBody(body);
      }
    } else {
      world.destroyBody(mBody);
      mBody = null;
    }
  }

  /**
   * Puts bodies back in their construction pose with zero linear and angular velocity, so a new
   * run starts from rest. Nulling the two rope end joints stops render from drawing the end
   * pieces.
   */
  public void resetToStart(boolean simulating) {
    if (mType != ConnType.ROPE) {
      mBody.setTransform(mInitialPos, mInitialRotation);
      mBody.setLinearVelocity(new Vector2(0f, 0f));
      mBody.setAngularVelocity(0f);
    } else {
      mRopeJoint1 = null;
      mRopeJoint2 = null;
      for (int i=0; i < mRopeSegments.size; i++) {
        RopeSegment segment = mRopeSegments.get(i);
        segment.mBody.setTransform(segment.mInitialPos, mInitialRotation);
        segment.mBody.setLinearVelocity(new Vector2(0f, 0f));
        segment.mBody.setAngularVelocity(0f);
      }
    }
  }

  public boolean isStatic() {
    return (mType == ConnType.STATIC_RAILWAY || mType == ConnType.STATIC_ROADWAY);
  }

  public void render(SpriteBatch sb, Array<TextureRegion> tex, boolean drawJoints, float jointsHighlightFactor,
  boolean simulating) {
    Vector2 position;
    int ti = 0;
    switch (mType) {
    case WOOD:
    case STEEL: 
    case RAILWAY:
    case ROADWAY:
      position = mBody.getPosition();
      switch (mType) {
      case WOOD: 
        ti = Stage.TEX_WOOD;
        break;
      case STEEL:
        ti = Stage.TEX_STEEL;
        break;
      case RAILWAY:
        ti = Stage.TEX_RAILWAY;
        break;
      case ROADWAY:
        ti = Stage.TEX_ROADWAY;
        break;
      }
      // A railway of width 2 or less is drawn from the raw texture with a source width in
      // proportion to the piece. Example: width 1.2 and height 0.4 give 96 by 32 pixels, so the
      // pattern is cut rather than squashed. SpriteBatch takes degrees.
      if (mWidth > 2 || mType != ConnType.RAILWAY) {
        sb.draw(tex.get(ti), position.x - mWidth/2f, position.y - mHeight/2f, mWidth/2f, mHeight/2f, 
            mWidth, mHeight, 1f, 1f, MathUtils.radiansToDegrees * mBody.getAngle());
      } else {
        sb.draw(tex.get(ti).getTexture(), position.x - mWidth/2f, position.y - mHeight/2f, mWidth/2f, mHeight/2f, 
            mWidth, mHeight, 1f, 1f, MathUtils.radiansToDegrees * mBody.getAngle(), 0, 0, (int) (mWidth * 32f/mHeight), 32, false, false);
      }
      // Draw the joints at both ends
      if (drawJoints) {
        sb.setColor(jointsHighlightFactor, jointsHighlightFactor, 0f, 1f);
        // The joint sprite's lower-left corner sits half a joint size left of the beam's left end.
        // The origin offset mWoodJointHeight/2 + mWidth/2 moves the pivot to the beam centre, so
        // the sprite turns with the beam. The second draw mirrors this for the right end.
        sb.draw(tex.get(Stage.TEX_JOINT), position.x - mWidth/2f - mWoodJointHeight/2f, position.y - mWoodJointHeight/2f, 
          mWoodJointHeight/2f + mWidth/2f, mWoodJointHeight/2f, mWoodJointHeight, mWoodJointHeight, 
          1f, 1f, MathUtils.radiansToDegrees* mBody.getAngle());
        sb.draw(tex.get(Stage.TEX_JOINT), position.x + mWidth/2f - mWoodJointHeight/2f, position.y - mWoodJointHeight/2f, 
          mWoodJointHeight/2f - mWidth/2f, mWoodJointHeight/2f, mWoodJointHeight, mWoodJointHeight, 
          1f, 1f, MathUtils.radiansToDegrees* mBody.getAngle());
        sb.setColor(Color.WHITE);
      }
      break;
    // Each rope link is drawn as one sprite of the rope height, stretched between two points,
    // centred on their midpoint and rotated by the atan2 of their difference.
    case ROPE:
      Vector2 p1;
      Vector2 p2;
      Vector2 rseg;
      float rr, rslen;
      
      // Draw the rope between the first body and the anchor
      if (mRopeJoint1 != null) {
        p1 = mRopeJoint1.getAnchorA();
        p2 = mRopeSegments.get(0).mBody.getPosition();
        rseg = new Vector2((p1.x + p2.x)/2f, (p1.y + p2.y)/2f);
        rr = MathUtils.atan2(p1.y - p2.y, p1.x - p2.x);
        rslen = p1.dst(p2);
        sb.draw(tex.get(Stage.TEX_ROPE), rseg.x - rslen/2f, rseg.y - mHeight/2f, rslen/2f, mHeight/2f, 
            rslen, mHeight, 1f, 1f, rr * MathUtils.radiansToDegrees);
      }
    
      // While simulating, links are taken from the surviving joints, so a broken joint leaves a
      // gap. Otherwise every consecutive pair of segment bodies is drawn.
      if (simulating) {
        for (int j=0; j<mRopeJoints.size; j++) {
          p1 = mRopeJoints.get(j).mJoint.getBodyA().getPosition();
          p2 = mRopeJoints.get(j).mJoint.getBodyB().getPosition();
          rseg = new Vector2((p1.x + p2.x)/2f, (p1.y + p2.y)/2f);
          rr = MathUtils.atan2(p1.y - p2.y, p1.x - p2.x);
          rslen = p1.dst(p2);
          sb.draw(tex.get(Stage.TEX_ROPE), rseg.x - rslen/2f, rseg.y - mHeight/2f, rslen/2f, mHeight/2f, 
              rslen, mHeight, 1f, 1f, rr * MathUtils.radiansToDegrees);
        }
      } else {
        for (int j=0; j<mRopeSegments.size - 1; j++) {
          p1 = mRopeSegments.get(j).mBody.getPosition();
          p2 = mRopeSegments.get(j+1).mBody.getPosition();
          rseg = new Vector2((p1.x + p2.x)/2f, (p1.y + p2.y)/2f);
          rr = MathUtils.atan2(p1.y - p2.y, p1.x - p2.x);
          rslen = p1.dst(p2);
          sb.draw(tex.get(Stage.TEX_ROPE), rseg.x - rslen/2f, rseg.y - mHeight/2f, rslen/2f, mHeight/2f,
              rslen, mHeight, 1f, 1f, rr * MathUtils.radiansToDegrees);
        }
      }
      
      // Draw the rope between the last body and the anchor
      if (mRopeJoint2 != null) {
        p1 = mRopeSegments.get(mRopeSegments.size-1).mBody.getPosition();
        p2 = mRopeJoint2.getAnchorA();
        rseg = new Vector2((p1.x + p2.x)/2f, (p1.y + p2.y)/2f);
        rr = MathUtils.atan2(p1.y - p2.y, p1.x - p2.x);
        rslen = p1.dst(p2);
        sb.draw(tex.get(Stage.TEX_ROPE), rseg.x - rslen/2f, rseg.y - mHeight/2f, rslen/2f, mHeight/2f, 
            rslen, mHeight, 1f, 1f, rr * MathUtils.radiansToDegrees);
      }
    
      break;
    case STATIC_ROADWAY:
    case STATIC_RAILWAY:
      // Fixed decks use the clipped centre and length and the construction angle, because static
      // bodies do not move. At a length of 2 or less, the raw texture is cut in proportion, as for
      // railways.
      if (mWidthStatic > 2) {
        sb.draw(tex.get(mType == ConnType.STATIC_ROADWAY ? Stage.TEX_ROADWAYSTATIC : Stage.TEX_RAILWAYSTATIC), 
          mPosStatic.x - mWidthStatic/2f, mPosStatic.y - mHeight/2f, 
          mWidthStatic/2f, mHeight/2f, mWidthStatic, mHeight, 1f, 1f, 
          MathUtils.radiansToDegrees * mInitialRotation);
      } else {
        sb.draw(tex.get(mType == ConnType.STATIC_ROADWAY ? Stage.TEX_ROADWAYSTATIC : Stage.TEX_RAILWAYSTATIC).getTexture(), 
          mPosStatic.x - mWidthStatic/2f, mPosStatic.y - mHeight/2f, mWidthStatic/2f, mHeight/2f, 
          mWidthStatic, mHeight, 1f, 1f, MathUtils.radiansToDegrees * mInitialRotation, 0, 0, (int) (mWidthStatic * 32f/mHeight), 32, false, false);
      }
      break;
    }
  }
}
