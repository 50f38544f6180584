/*
 * Builds a chain of Box2D bodies from SVG drawings and textures, and treats the chain as one
 * vehicle driven across the world toward a win line. The constructor creates the main part.
 * addPartVehicle hangs further parts behind it, and addPartLoad fills numbered load slots on the
 * last part; each of these ends in resetToStart, which puts every body back at its start pose and
 * rebuilds the revolute joints between neighbouring parts. During play, checkSpeed pushes the main
 * body forward, checkJoints removes over-stressed joints, and updateSmokes moves the exhaust
 * puffs. checkWinState and checkLoseState read body positions and angles against mWinLimit and the
 * joint count, and render draws loads, parts and smoke from the current body transforms.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;

public class Vehicle
{
	/**
	 * The type picks the asset folder and acceleration in the constructor and the joint angle
	 * limits in resetToStart.
	 */
	public enum VehicleType { RACE_CAR, RACE_CAR_RL, NORMAL_CAR, POLICE_CAR, POLICE_CAR_RL, TRAIN, TRUCK, LONG_TRUCK }

	/**
	 * Loss codes are negative, so the 0 that checkLoseState returns when nothing is lost never
	 * matches one of them.
	 */
	public static final int LOSE_BREAK = -1;
	public static final int LOSE_FALL = -2;
	public static final int LOSE_FALL_LOAD = -3;
	public static final int LOSE_UPSIDE_DOWN = -4;
	public static final int LOSE_UPSIDE_DOWN_LOAD = -5;
	public static final int LOSE_ANTI = -6;

	/**
	 * Far end of the exhaust line, in the main body's local coordinates; it stays null when the
	 * drawing has no usable exhaust line, and then no smoke is set up, updated or drawn.
	 */
	private Vector2 mExhaust = null;
	/**
	 * Index 0 is the main body, and each later part is placed and jointed behind the part before
	 * it.
	 */
	public Array<VehiclePart> mParts;
	/**
	 * Joint i links part i to part i+1 when none has broken, so a full chain holds one joint fewer
	 * than there are parts.
	 */
	private Array<RevoluteJoint> mJoints;
	/**
	 * Velocity given to every body when a run starts, and also the bound that checkSpeed clamps
	 * the main body against.
	 */
	private Vector2 mSpeed;
	/**
	 * Threshold point: x is the finish line in the travel direction and y a minimum height that
	 * both the win and the loss checks compare against.
	 */
	private Vector2 mWinLimit;
	public VehicleType mType;
	/**
	 * When true, the win check ignores height and loads, and the loss check reports LOSE_ANTI for
	 * a part that is past the limit with an angle Utils.isInvalidAngle accepts.
	 */
	public boolean mAnti;
	private boolean mLeftToRight;
	private World mWorld;
	/**
	 * Cleared if the music fails to load; every use of mMusic below is guarded by it.
	 */
	private boolean mSound;
	public Music mMusic = null;
	/**
	 * Set by resetToStart, and cleared by checkSpeed once the vehicle has nearly stopped; while it
	 * is false, render skips the smoke and checkSpeed returns at once.
	 */
	private boolean mSmokeActive;

	/**
	 * Number of puffs in the trail; resetToStart grows mSmokes to this size.
	 */
	private int mSmokeNumber = 3;
	private TextureRegion mTexSmoke;
	/**
	 * Puffs per second: at 4.0 a new puff is emitted every 250 ms and each puff fades out in 0.25
	 * s.
	 */
	private float mSmokeCadence = 4.0f;
	/**
	 * Leftward drift of every puff, in world units per second.
	 */
	private float mSmokeSpeed = 2.0f;
	/**
	 * Side of a puff sprite, one tenth of the main part's drawing width, so a width of 4 gives
	 * 0.4.
	 */
	private float mSmokeSize;

	private String mVehiclePath;
	private float mAcceleration;
	private float mMaxJointForce;
	private float mAntiMinSpeed = 1.0f;
	private float mMinSpeed;
	/**
	 * Main-body speed at or below which checkSpeed stops the sound and smoke.
	 */
	private float mMinSpeedToStop = 1.0f;
	/**
	 * Set when the main body goes backward or too slowly; while it is set, checkSpeed keeps
	 * pushing the body.
	 */
	private boolean mIsSlow; 

	private Array<VehicleSmoke> mSmokes;
	/**
	 * Wall-clock time, in milliseconds, of the last emitted puff.
	 */
	private long mSmokeTime;

	/**
	 * Creates part 0 from the type's main drawing, loads its texture, the smoke texture and the
	 * optional looping sound, then calls resetToStart(false) so the vehicle starts at rest with
	 * sound stopped.
	 */
	public Vehicle(World world, VehicleType type, float density, float restitution, Vector2 startPos, Vector2 speed, float minSpeed, 
			float minSpeedToStop, float maxJointForce, Vector2 winLimit, boolean anti, boolean leftToRight, boolean sound) throws Exception
	{
		mWorld = world;
		mParts = new Array<VehiclePart>();
		VehiclePart p = new VehiclePart();

		// Copies are kept, so later changes to the caller's vectors do not move the vehicle's
		// targets.
		mSpeed = new Vector2(speed);
		mWinLimit = new Vector2(winLimit);
		mAnti = anti;
		mJoints = new Array<RevoluteJoint>();
		mType = type;
		mMinSpeedToStop = minSpeedToStop;
		mLeftToRight = leftToRight;
		mSound = sound;

		mSmokes = new Array<VehicleSmoke>();
		mSmokeTime = System.currentTimeMillis();
		mTexSmoke = new TextureRegion(new Texture(Gdx.files.internal("data/common/smoke.png")));
		mTexSmoke.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		mMaxJointForce = maxJointForce;

		mMinSpeed = minSpeed;
		mIsSlow = false;

		// The load list must exist before parseSVG runs, because parseSVG adds a slot to it for
		// each load_ circle.
		p.mLoads = new Array<VehicleLoad>();
		mParts.add(p);

		// mAcceleration is added per second of deltaTime in checkSpeed, so NORMAL_CAR is pushed
		// about nine times harder than the other types.
		switch (mType)
		{
		case RACE_CAR:
			mVehiclePath = "race_car";
			mAcceleration = 1.1f;
			break;
		case RACE_CAR_RL:
			mVehiclePath = "race_car_rl";
			mAcceleration = 1.1f;
			break;
		case NORMAL_CAR:
			mVehiclePath = "normal_car";
			mAcceleration = 10.1f;
			break;
		case POLICE_CAR:
			mVehiclePath = "police_car";
			mAcceleration = 1.1f;
			break;
		case POLICE_CAR_RL:
			mVehiclePath = "police_car_rl";
			mAcceleration = 1.1f;
			break;
		case TRAIN:
			mVehiclePath = "train";
			mAcceleration = 1.1f;
			break;
		case TRUCK:
			break;
		case LONG_TRUCK:
			break;
		}

		// For RACE_CAR this reads data/vehicles/race_car/main/drawing.svg; for this first part
		// parseSVG returns false only through a missing anchor, which is checked only for later
		// parts.
		if ( !parseSVG(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/main/drawing.svg"), 0, startPos, density, restitution) )
			throw new Exception("Vehicle : parseSVG");

		mParts.get(0).mTex = new TextureRegion(new Texture(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/main/background.png")));
		mParts.get(0).mTex.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		// Depends on mWidth, which parseSVG has just set.
		mSmokeSize = (mParts.get(0).mWidth / 10f);

		if (sound == true)
		{
			try
			{
				if (mMusic != null)
				{
					mMusic.dispose();
					mMusic = null;
				}
				mMusic = Gdx.audio.newMusic(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/sound.mp3"));
				mMusic.setLooping(true);
			}
			catch (Exception e)
			{
				// A missing or unreadable sound file turns sound off instead of failing the whole
				// vehicle.
				mSound = false;
			}
		}

		resetToStart(false);
	}

	public void dispose()
	{
		// Joints are destroyed before their bodies; destroying a body also removes its joints, so
		// the other order would destroy them twice. Loads, textures and the sound go too. The
		// arrays are nulled, so the vehicle cannot be used after this.
		for (int i = 0; i < mJoints.size; i++)
			mWorld.destroyJoint(mJoints.get(i));
		mJoints.clear();
		mJoints = null;
		// Only loaded slots own a body and a texture, so empty slots are skipped.
		for (int i = 0; i < mParts.size; i++)
		{
			for (int j = 0; j < mParts.get(i).mLoads.size; j++)
			{
				if (mParts.get(i).mLoads.get(j).mLoaded == true)
				{
					mWorld.destroyBody(mParts.get(i).mLoads.get(j).mBody);
					mParts.get(i).mLoads.get(j).mTex.getTexture().dispose();
				}
			}
			mWorld.destroyBody(mParts.get(i).mBody);
			mParts.get(i).mTex.getTexture().dispose();
		}
		mTexSmoke.getTexture().dispose();
		if (mMusic != null)
			mMusic.dispose();
		mParts.clear();
		mParts = null;
	}

	/**
	 * Creates one dynamic body at mParts[bodyPos] and turns each shape labelled vehicle (any case)
	 * into a zero-friction fixture; circles labelled anchor_rear, anchor_front and load_N are
	 * recorded instead, and a two-point exhaust line sets mExhaust. It returns false only when a
	 * trailing part cannot be placed because an anchor is missing.
	 */
	private boolean parseSVG(FileHandle file, int bodyPos, Vector2 startPos, float density, float restitution)
	{
		SVG svg = new SVG(file);
		mParts.get(bodyPos).mWidth = svg.mWidth;
		mParts.get(bodyPos).mHeight = svg.mHeight;
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;

		mParts.get(bodyPos).mBody = mWorld.createBody(bodyDef);

		Fixture fixture;
		Filter fd;

		for (int i = 0; i < svg.mRects.size; i++)
		{
			if (svg.mRects.get(i).mLabel.compareToIgnoreCase("vehicle") == 0)
			{
				PolygonShape poly = new PolygonShape();
				// setAsBox takes half extents, hence the halving; the box is centred at mP and
				// turned by mRotation.
				poly.setAsBox(svg.mRects.get(i).mD.x/2, svg.mRects.get(i).mD.y/2, svg.mRects.get(i).mP, svg.mRects.get(i).mRotation);
				fixture = mParts.get(bodyPos).mBody.createFixture(poly, density);
				fixture.setRestitution(restitution);
				fixture.setFriction(0);
				fd = fixture.getFilterData();
				// Mask 13 is the bits 0x01, 0x04 and 0x08. Because every vehicle fixture shares
				// the positive group 0x08, any two vehicle parts always collide with each other
				// whatever the masks say.
				fd.categoryBits = 0x08;
				fd.maskBits = 13;
				fd.groupIndex = 0x08;
				fixture.setFilterData(fd);
				poly.dispose();
			}
		}

		for (int i = 0; i < svg.mCircles.size; i++)
		{
			if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("vehicle") == 0)
			{
				CircleShape poly = new CircleShape();
				poly.setPosition(svg.mCircles.get(i).mCenter);
				poly.setRadius(svg.mCircles.get(i).mRadius);
				fixture = mParts.get(bodyPos).mBody.createFixture(poly, density);
				fixture.setRestitution(restitution);
				fixture.setFriction(0);
				fd = fixture.getFilterData();
				fd.categoryBits = 0x08;
				fd.maskBits = 13;
				fd.groupIndex = 0x08;
				fixture.setFilterData(fd);
				poly.dispose();
			}
			else if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("anchor_rear") == 0)
				mParts.get(bodyPos).mAnchorRear = new Vector2(svg.mCircles.get(i).mCenter);
			else if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("anchor_front") == 0)
				mParts.get(bodyPos).mAnchorFront = new Vector2(svg.mCircles.get(i).mCenter);
			else if (svg.mCircles.get(i).mLabel.startsWith("load_") )
			{
				VehicleLoad load = new VehicleLoad();
				load.mStartPos = new Vector2(svg.mCircles.get(i).mCenter);
				// A label of load_3 gives ID 3; a suffix that is not a number throws
				// NumberFormatException out of the parse.
				load.mID = Integer.parseInt(svg.mCircles.get(i).mLabel.replace("load_", ""));

				mParts.get(bodyPos).mLoads.add(load);
			}
		}

		for (int i = 0; i < svg.mPolys.size; i++)
		{
			if (svg.mPolys.get(i).mLabel.compareToIgnoreCase("vehicle") == 0)
			{
				// Only closed outlines with at most 8 vertices become fixtures, and the vertices
				// are passed in reverse order, so A,B,C reaches PolygonShape.set as C,B,A.
				if ( svg.mPolys.get(i).mVertices.size <= 8 && svg.mPolys.get(i).mClosed )
				{
					Vector2[] points = new Vector2[svg.mPolys.get(i).mVertices.size];
					for (int j = 0; j < svg.mPolys.get(i).mVertices.size; j++)
						points[j] = new Vector2( svg.mPolys.get(i).mVertices.get(svg.mPolys.get(i).mVertices.size - 1 - j) );
					PolygonShape poly = new PolygonShape();
					poly.set(points);
					fixture = mParts.get(bodyPos).mBody.createFixture(poly, density);
					fixture.setRestitution(restitution);
					fixture.setFriction(0);
					fd = fixture.getFilterData();
					fd.categoryBits = 0x08;
					fd.maskBits = 13;
					fd.groupIndex = 0x08;
					fixture.setFilterData(fd);
					poly.dispose();
				}
			}
			// The polygon check above is not an else branch, so a shape is tested for both labels.
			if (svg.mPolys.get(i).mLabel.compareToIgnoreCase("exhaust") == 0)
			{
				if (svg.mPolys.get(i).mVertices.size != 2)
					Gdx.app.log("EXHAUST", "ERROR : exhaust with more than 2 points!");
				else
				{
					Vector2 exhaustP1 = new Vector2(svg.mPolys.get(i).mVertices.get(0));
					Vector2 exhaustP2 = new Vector2(svg.mPolys.get(i).mVertices.get(1));

					// check the exhaust direction depending on left-to-right or right-to-left
					if (exhaustP1.x < exhaustP2.x && mLeftToRight == true)
					{
						// With left-to-right travel, vertices (3,1) and (5,1) are swapped here, so
						// mExhaust becomes (3,1); a vertical line ends with mExhaust at the point
						// with the larger y.
						exhaustP1.set(svg.mPolys.get(i).mVertices.get(1));
						exhaustP2.set(svg.mPolys.get(i).mVertices.get(0));
					}
					else if (exhaustP1.x > exhaustP2.x && mLeftToRight == false)
					{
						exhaustP1.set(svg.mPolys.get(i).mVertices.get(0));
						exhaustP2.set(svg.mPolys.get(i).mVertices.get(1));
					}
					else if (exhaustP1.x == exhaustP2.x && exhaustP1.y > exhaustP2.y)
					{
						exhaustP1.set(svg.mPolys.get(i).mVertices.get(1));
						exhaustP2.set(svg.mPolys.get(i).mVertices.get(0));
					}
					else
					{
						exhaustP1.set(svg.mPolys.get(i).mVertices.get(0));
						exhaustP2.set(svg.mPolys.get(i).mVertices.get(1));
					}
					// Only the far end is kept, and a later exhaust line replaces an earlier one.
					mExhaust = new Vector2(exhaustP2);
				}
			}
		}

		// With left-to-right travel, startPos (10,2) and a width of 4 give a body position of
		// (6,2); with right-to-left travel the body sits at startPos.
		if (bodyPos == 0)
			mParts.get(bodyPos).mStartPos = new Vector2(startPos.x-(mLeftToRight ? mParts.get(bodyPos).mWidth : 0), startPos.y);
		else
		{
			if (mParts.get(bodyPos - 1).mAnchorRear == null)
			{
				Gdx.app.log("VEHICLE", "ERROR : part with missing rear anchor.");
				return false;
			}
			if (mParts.get(bodyPos).mAnchorFront == null)
			{
				Gdx.app.log("VEHICLE", "ERROR : part with missing front anchor.");
				return false;
			}
			// Places the part so that its front anchor lines up in x with the previous part's rear
			// anchor: a previous start x of 6, a rear anchor x of 0.5 and a front anchor x of 3.5
			// give 6 - 3.5 + 0.5 = 3. The y is copied from the previous part.
			mParts.get(bodyPos).mStartPos = new Vector2(mParts.get(bodyPos-1).mStartPos.x - mParts.get(bodyPos).mAnchorFront.x + mParts.get(bodyPos-1).mAnchorRear.x,
					mParts.get(bodyPos-1).mStartPos.y);
		}
		mParts.get(bodyPos).mBody.setTransform(mParts.get(bodyPos).mStartPos, 0.0f);

		return true;
	}

	/**
	 * Builds the body for slot loadPos of the last part, in the same way as parseSVG but from
	 * shapes labelled load. Its only return is true.
	 */
	private boolean parseLoadSVG(FileHandle file, int loadPos, float density, float restitution)
	{
		SVG svg = new SVG(file);
		mParts.get(mParts.size-1).mLoads.get(loadPos).mWidth = svg.mWidth;
		mParts.get(mParts.size-1).mLoads.get(loadPos).mHeight = svg.mHeight;
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;

		mParts.get(mParts.size-1).mLoads.get(loadPos).mBody = mWorld.createBody(bodyDef);

		Fixture fixture;
		Filter fd;

		for (int i = 0; i < svg.mRects.size; i++)
		{
			if (svg.mRects.get(i).mLabel.compareToIgnoreCase("load") == 0)
			{
				PolygonShape poly = new PolygonShape();
				poly.setAsBox(svg.mRects.get(i).mD.x/2, svg.mRects.get(i).mD.y/2, svg.mRects.get(i).mP, svg.mRects.get(i).mRotation);
				fixture = mParts.get(mParts.size-1).mLoads.get(loadPos).mBody.createFixture(poly, density);
				fixture.setRestitution(restitution);
				fixture.setFriction(0);
				fd = fixture.getFilterData();
				// Category 0x09 holds the bits 0x01 and 0x08. Its group differs from the vehicle
				// group 0x08, so load-vehicle contacts fall back to the masks, and mask 13 on each
				// side accepts the other's bits.
				fd.categoryBits = 0x09;
				fd.maskBits = 13;
				fd.groupIndex = 0x09;
				fixture.setFilterData(fd);
				poly.dispose();
			}
		}

		for (int i = 0; i < svg.mCircles.size; i++)
		{
			if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("load") == 0)
			{
				CircleShape poly = new CircleShape();
				poly.setPosition(svg.mCircles.get(i).mCenter);
				poly.setRadius(svg.mCircles.get(i).mRadius);
				fixture = mParts.get(mParts.size-1).mLoads.get(loadPos).mBody.createFixture(poly, density);
				fixture.setRestitution(restitution);
				fixture.setFriction(0);
				fd = fixture.getFilterData();
				fd.categoryBits = 0x09;
				fd.maskBits = 13;
				fd.groupIndex = 0x09;
				fixture.setFilterData(fd);
				poly.dispose();
			}
		}

		for (int i = 0; i < svg.mPolys.size; i++)
		{
			if (svg.mPolys.get(i).mLabel.compareToIgnoreCase("load") == 0)
			{
				if (svg.mPolys.get(i).mVertices.size <= 8 && svg.mPolys.get(i).mClosed)
				{
					Vector2[] points = new Vector2[svg.mPolys.get(i).mVertices.size];
					for (int j = 0; j < svg.mPolys.get(i).mVertices.size; j++)
						points[j] = new Vector2( svg.mPolys.get(i).mVertices.get(svg.mPolys.get(i).mVertices.size - 1 - j) );
					PolygonShape poly = new PolygonShape();
					poly.set(points);
					fixture = mParts.get(mParts.size-1).mLoads.get(loadPos).mBody.createFixture(poly, density);
					fixture.setRestitution(restitution);
					fixture.setFriction(0);
					fd = fixture.getFilterData();
					fd.categoryBits = 0x09;
					fd.maskBits = 13;
					fd.groupIndex = 0x09;
					fixture.setFilterData(fd);
					poly.dispose();
				}
			}
		}
		return true;
	}

	/**
	 * Appends the drawing in parts/partNr behind the current last part; resetToStart then places
	 * all parts and rebuilds every joint, including the new one. Loads for this part must be added
	 * after it, because addPartLoad always targets the last part.
	 */
	public void addPartVehicle(int partNr, float density, float restitution) throws Exception
	{
		VehiclePart p = new VehiclePart();
		p.mLoads = new Array<VehicleLoad>();
		mParts.add(p);

		if ( !parseSVG(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/parts/" + partNr + "/drawing.svg"), mParts.size-1, null, density, restitution) )
			throw new Exception("Vehicle : parseSVG");

		mParts.get(mParts.size-1).mTex = new TextureRegion(new Texture(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/parts/" + partNr + "/background.png")));
		mParts.get(mParts.size-1).mTex.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		resetToStart(false);
	}

	public void addPartLoad(int loadID, int loadNr, float density, float restitution) throws Exception
	{
		int load_i = -1;
		// If several slots share loadID, the loop keeps the last match.
		for (int i = 0; i < mParts.get(mParts.size-1).mLoads.size; i++)
		{
			VehicleLoad load = mParts.get(mParts.size-1).mLoads.get(i);
			if (load.mID == loadID)
				load_i = i;
		}
		if (load_i == -1)
			throw new Exception("Vehicle : unknown load ID");

		if ( !parseLoadSVG(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/loads/" + loadNr + "/drawing.svg"), load_i, density, restitution) )
			throw new Exception("Vehicle : parseSVG");

		mParts.get(mParts.size-1).mLoads.get(load_i).mTex = new TextureRegion(new Texture(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/loads/" + loadNr + "/background.png")));
		mParts.get(mParts.size-1).mLoads.get(load_i).mTex.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		// Marking the slot loaded brings its body into rendering, the win and loss checks, reset
		// and dispose.
		mParts.get(mParts.size-1).mLoads.get(load_i).mLoaded = true;

		resetToStart(false);
	}

	public void stopSound()
	{
		if (mSound == true && mMusic.isPlaying() == true)
			mMusic.stop();
	}

	public boolean checkWinState()
	{
		// A broken joint leaves fewer joints than parts minus one, and then the run cannot be won.
		if (mParts.size-1 != mJoints.size)
			return false;

		// Every part must be past the limit, above mWinLimit.y and at an angle that
		// Utils.isInvalidAngle accepts; the first part that fails returns false.
		if (mLeftToRight == true)
		{
			// check win state left-to-right
			for (int i = 0; i < mParts.size; i++)
			{
				VehiclePart part = mParts.get(i);

				if (mAnti == false)
				{
					if (part.mBody.getPosition().x < mWinLimit.x ||
							part.mBody.getPosition().y < mWinLimit.y || Utils.isInvalidAngle(part.mBody.getAngle()))
						return false;
				}
				else
				{
					if (part.mBody.getPosition().x < mWinLimit.x ||
							Utils.isInvalidAngle(part.mBody.getAngle()))
						return false;
				}

				for (int j = 0; j < part.mLoads.size; j++)
				{
					VehicleLoad load = part.mLoads.get(j);
					if (load.mLoaded == true)
					{
						// Loads count toward the win only without mAnti.
						if (mAnti == false)
						{
							if (load.mBody.getPosition().x < mWinLimit.x ||
									load.mBody.getPosition().y < mWinLimit.y || Utils.isInvalidAngle(load.mBody.getAngle()))
								return false;
						}
					}
				}
			}
		}
		else
		{
			// check win state right-to-left
			for (int i = 0; i < mParts.size; i++)
			{
				VehiclePart part = mParts.get(i);

				if (mAnti == false)
				{
					// Going right-to-left, the part's right edge (x plus width) must be at or left
					// of mWinLimit.x, while the mAnti branch below compares only the body
					// position.
					if (part.mBody.getPosition().x+part.mWidth > mWinLimit.x ||
							part.mBody.getPosition().y < mWinLimit.y || Utils.isInvalidAngle(part.mBody.getAngle()))
						return false;
				}
				else
				{
					if (part.mBody.getPosition().x > mWinLimit.x ||
							Utils.isInvalidAngle(part.mBody.getAngle()))
						return false;
				}

				for (int j = 0; j < part.mLoads.size; j++)
				{
					VehicleLoad load = part.mLoads.get(j);
					if (load.mLoaded == true)
					{
						if (mAnti == false)
						{
							if (load.mBody.getPosition().x+load.mWidth > mWinLimit.x ||
									load.mBody.getPosition().y < mWinLimit.y || Utils.isInvalidAngle(load.mBody.getAngle()))
								return false;
						}
					}
				}
			}
		}
		// On a win the looping sound is stopped here.
		if (mSound == true && mMusic.isPlaying() == true)
			mMusic.stop();

		return true;
	}

	public int checkLoseState()
	{
		// Any broken joint is reported before position and angle are checked.
		if (mParts.size-1 != mJoints.size)
			return LOSE_BREAK;

		if (mLeftToRight == true)
		{
			// check lose state left-to-right
			for (int i = 0; i < mParts.size; i++)
			{
				VehiclePart part = mParts.get(i);
				if (mAnti == false)
				{
					// A part past the finish line and above the limit height with a rejected angle
					// is upside down. Otherwise a part whose y plus width is below 0 has fallen,
					// so with a width of 4 that means y below -4.
					if (part.mBody.getPosition().x > mWinLimit.x &&
							part.mBody.getPosition().y > mWinLimit.y &&
							Utils.isInvalidAngle(part.mBody.getAngle()))
						return LOSE_UPSIDE_DOWN;
					else if (part.mBody.getPosition().y+part.mWidth < 0)
						return LOSE_FALL;
				}
				else
				{
					// With mAnti, reaching the far side of the limit upright is the loss.
					if (part.mBody.getPosition().x > mWinLimit.x &&
							part.mBody.getPosition().y > mWinLimit.y &&
							Utils.isInvalidAngle(part.mBody.getAngle()) == false)
						return LOSE_ANTI;
				}

				for (int j = 0; j < part.mLoads.size; j++)
				{
					VehicleLoad load = part.mLoads.get(j);
					if (load.mLoaded == true)
					{
						if (mAnti == false)
						{
							// Loads are tested only for being upside down, and only without mAnti;
							// each part's own checks run before its loads.
							if (load.mBody.getPosition().x > mWinLimit.x &&
									load.mBody.getPosition().y > mWinLimit.y &&
									Utils.isInvalidAngle(load.mBody.getAngle()))
								return LOSE_UPSIDE_DOWN_LOAD;
						}
					}
				}
			}
		}
		else
		{
			// check lose state right-to-left
			for (int i = 0; i < mParts.size; i++)
			{
				VehiclePart part = mParts.get(i);
				if (mAnti == false)
				{
					// Going right-to-left, the part's right edge must lie left of mWinLimit.x for
					// this check to apply.
					if (part.mBody.getPosition().x+part.mWidth < mWinLimit.x &&
							part.mBody.getPosition().y > mWinLimit.y &&
							Utils.isInvalidAngle(part.mBody.getAngle()))
						return LOSE_UPSIDE_DOWN;
					else if (part.mBody.getPosition().y+part.mWidth < 0)
						return LOSE_FALL;
				}
				else
				{
					if (part.mBody.getPosition().x+part.mWidth < mWinLimit.x &&
							part.mBody.getPosition().y > mWinLimit.y &&
							Utils.isInvalidAngle(part.mBody.getAngle()) == false)
						return LOSE_ANTI;
				}

				for (int j = 0; j < part.mLoads.size; j++)
				{
					VehicleLoad load = part.mLoads.get(j);
					if (load.mLoaded == true)
					{
						if (mAnti == false)
						{
							if (load.mBody.getPosition().x+load.mWidth < mWinLimit.x &&
									load.mBody.getPosition().y > mWinLimit.y &&
									Utils.isInvalidAngle(load.mBody.getAngle()))
								return LOSE_UPSIDE_DOWN_LOAD;
						}
					}
				}
			}
		}
		// 0 means the run goes on.
		return 0;
	}

	public void resetToStart(boolean simulating)
	{
		// Joints are rebuilt on every reset, so the old ones, including those left after a break,
		// are destroyed first.
		for (int i = 0; i < mJoints.size; i++)
			mWorld.destroyJoint(mJoints.get(i));
		mJoints.clear();

		for (int i = 0; i < mParts.size; i++)
		{
			// Angle 0 is restored together with the start position; speed is mSpeed when
			// simulating, or zero.
			mParts.get(i).mBody.setTransform(mParts.get(i).mStartPos, 0);
			if (simulating == true)
				mParts.get(i).mBody.setLinearVelocity(mSpeed);
			else
				mParts.get(i).mBody.setLinearVelocity(new Vector2(0, 0));
			mParts.get(i).mBody.setAngularVelocity(0);
			mParts.get(i).mBody.setAngularDamping(0);

			for (int j = 0; j < mParts.get(i).mLoads.size; j++)
			{
				if (mParts.get(i).mLoads.get(j).mLoaded == true)
				{
					// A slot's start position is an offset from its part's start, which fits
					// because the part's angle has just been reset to 0.
					mParts.get(i).mLoads.get(j).mBody.setTransform(new Vector2(mParts.get(i).mStartPos.x + mParts.get(i).mLoads.get(j).mStartPos.x,
							mParts.get(i).mStartPos.y + mParts.get(i).mLoads.get(j).mStartPos.y), 0);
					if (simulating == true)
						mParts.get(i).mLoads.get(j).mBody.setLinearVelocity(mSpeed);
					else
						mParts.get(i).mLoads.get(j).mBody.setLinearVelocity(new Vector2(0, 0));
				}
			}
		}

		// Each joint sits at the previous part's rear anchor in world coordinates; parseSVG
		// refuses any later part whose predecessor lacks that anchor, so the value is not null
		// here.
		for (int i = 1; i < mParts.size; i++)
		{
			RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
			revoluteJointDef.initialize(mParts.get(i-1).mBody, mParts.get(i).mBody, new Vector2(mParts.get(i-1).mStartPos.x + mParts.get(i-1).mAnchorRear.x,
					mParts.get(i-1).mStartPos.y + mParts.get(i-1).mAnchorRear.y));
			RevoluteJoint revoluteJoint = (RevoluteJoint)mWorld.createJoint(revoluteJointDef);
			revoluteJoint.setMotorSpeed(0);
			revoluteJoint.setMaxMotorTorque(0);
			revoluteJoint.enableLimit(true);
			// joint limits in radians
			switch (mType)
			{
			case RACE_CAR:
			case NORMAL_CAR:
			case POLICE_CAR:
				// In degrees these limits are -90 to 72.
				revoluteJoint.setLimits(-MathUtils.HALF_PI, 1.2566371f);
				break;
			case RACE_CAR_RL:
			case POLICE_CAR_RL:
				// -108 to 90 degrees, mirroring the left-to-right cars.
				revoluteJoint.setLimits(-1.8849558f, MathUtils.HALF_PI);
				break;
			case TRUCK:
			case LONG_TRUCK:
			case TRAIN:
				// -18 to 144 degrees.
				revoluteJoint.setLimits(-0.31415927f, 2.5132742f);
				break;
			}

			revoluteJoint.enableMotor(false);
			mJoints.add(revoluteJoint);
		}

		if (mExhaust != null)
		{
			// The pool is grown once, up to mSmokeNumber, and reused on later resets.
			while (mSmokes.size < mSmokeNumber)
				mSmokes.add(new VehicleSmoke());

			for (int i = 0; i < mSmokes.size; i++)
			{
				VehicleSmoke s = mSmokes.get(i);
				// A fade of 0 keeps every puff invisible until updateSmokes emits new ones.
				s.mFade = 0.0f;
				s.mPos.set(mExhaust);
				s.mScale = 1.0f;
				s.mRotation = 0.0f;
			}
		}

		mSmokeActive = true;

		// Sound plays only during a simulated run; a reset for editing stops it.
		if (mSound == true)
		{
			if (simulating == true)
				mMusic.play();
			else if (mMusic.isPlaying() == true)
				mMusic.stop();
		}
	}

	public void render(SpriteBatch spriteBatch)
	{
		// Loads are drawn before their part, so the part covers them where the two overlap.
		for (int i = 0; i < mParts.size; i++)
		{
			VehiclePart part = mParts.get(i);

			for (int j = 0; j < part.mLoads.size; j++)
			{
				VehicleLoad load = mParts.get(i).mLoads.get(j);
				if (load.mLoaded == true)
				{
					Body box = load.mBody;
					spriteBatch.draw(load.mTex, box.getPosition().x, box.getPosition().y,
							0.0f, 0.0f, load.mWidth, load.mHeight, 1.0f, 1.0f, MathUtils.radiansToDegrees * box.getAngle());
				}
			}

			// Origin (0,0) makes the sprite rotate about the body position, as the body itself
			// does.
			Body box = part.mBody;
			spriteBatch.draw(part.mTex, box.getPosition().x, box.getPosition().y,
					0.0f, 0.0f, part.mWidth, part.mHeight, 1.0f, 1.0f, MathUtils.radiansToDegrees * box.getAngle());
		}

		// Smoke shows only while the vehicle has an exhaust and has not come to rest.
		if (mExhaust == null || mSmokeActive == false)
			return;

		for (int i = 0; i < mSmokes.size; i++)
		{
			VehicleSmoke s = mSmokes.get(i);

			// The alpha follows the puff's fade, and the colour is reset after each draw so later
			// sprites are not tinted.
			spriteBatch.setColor(1.0f, 1.0f, 1.0f, s.mFade);
			// The puff sits left of its point and centred on it vertically, and it grows from its
			// lower-left corner as mScale rises.
			spriteBatch.draw(mTexSmoke, s.mPos.x - mSmokeSize, s.mPos.y - (mSmokeSize / 2.0f),
					0.0f, 0.0f, mSmokeSize, mSmokeSize, s.mScale, s.mScale, 0.0f);
			spriteBatch.setColor(Color.WHITE);
		}
	}

	/**
	 * Speed of the main body only, in world units per second.
	 */
	public float getCurrentSpeed()
	{
		return mParts.get(0).mBody.getLinearVelocity().len();
	}

	/**
	 * Once the main body is at or below mMinSpeedToStop, sound and smoke stop, and because
	 * mSmokeActive then stays false until resetToStart, every later call returns here without
	 * pushing. Otherwise the body is pushed toward the travel direction while it is slow.
	 */
	public void checkSpeed(float deltaTime)
	{
		Body body = mParts.get(0).mBody;
		if (body.getLinearVelocity().len() <= mMinSpeedToStop || mSmokeActive == false)
		{
			if (mSound == true && mMusic.isPlaying() == true)
				mMusic.stop();
			mSmokeActive = false;
			return;
		}
		// Left-to-right travel counts moving left, or a speed below mMinSpeed, as slow.
		if (mLeftToRight == true)
		{
			// left-to-right
			if (body.getLinearVelocity().x < 0 || body.getLinearVelocity().len() < mMinSpeed)
				mIsSlow = true;

			if (mIsSlow == true)
			{
				Vector2 nvector = new Vector2();
				// The body is pushed only while it is within about 54 degrees of level; past that
				// the slow flag is dropped.
				if (body.getAngle() > -0.9424779f && body.getAngle() < 0.9424779f)
				{
					// With mMinSpeed 2, velocity (1, 0.5), acceleration 1.1 and dt 0.016, the
					// speed 1.12 is under 2, so x becomes 2.0176 and y 0.5176.
					nvector.set((Math.abs(body.getLinearVelocity().len()) > mMinSpeed ? Math.abs(body.getLinearVelocity().x) : mMinSpeed) + (mAcceleration * deltaTime),
							body.getLinearVelocity().y + (mAcceleration * deltaTime));
					body.setLinearVelocity(nvector);
				}
				else
					mIsSlow = false;

				// The pushed velocity is then held down: an x above mSpeed.x or a y above mSpeed.y
				// is cut back to that value.
				nvector.set(body.getLinearVelocity());
				if (body.getLinearVelocity().x > mSpeed.x)
					nvector.set(mSpeed.x, body.getLinearVelocity().y);
				if (body.getLinearVelocity().y > mSpeed.y)
					nvector.set(body.getLinearVelocity().x, mSpeed.y);
				body.setLinearVelocity(nvector);
			}

			// The push ends once x has passed mSpeed.x.
			if (mParts.get(0).mBody.getLinearVelocity().x > mSpeed.x)
				mIsSlow = false;
		}
		else
		{
			// right-to-left
			if (body.getLinearVelocity().x > 0 || body.getLinearVelocity().len() < mMinSpeed)
				mIsSlow = true;

			// Mirrors the left-to-right case: x is pushed negative by mMinSpeed or by the current
			// x, less acceleration times dt.
			if (mIsSlow == true)
			{
				Vector2 nvector = new Vector2();
				if (body.getAngle() > -0.9424779f && body.getAngle() < 0.9424779f)
				{
					nvector.set((Math.abs(body.getLinearVelocity().len()) > mMinSpeed ? -Math.abs(body.getLinearVelocity().x) : -mMinSpeed) - (mAcceleration * deltaTime),
							body.getLinearVelocity().y + (mAcceleration * deltaTime));
					body.setLinearVelocity(nvector);
				}
				else
					mIsSlow = false;

				nvector.set(body.getLinearVelocity());
				// In this direction mSpeed.x is a lower bound on x.
				if (body.getLinearVelocity().x < mSpeed.x)
					nvector.set(mSpeed.x, body.getLinearVelocity().y);
				if (body.getLinearVelocity().y > mSpeed.y)
					nvector.set(body.getLinearVelocity().x, mSpeed.y);
				body.setLinearVelocity(nvector);
			}

			if (mParts.get(0).mBody.getLinearVelocity().x < mSpeed.x)
				mIsSlow = false;
		}
	}

	public void updateSmokes(float deltaTime)
	{
		// Without an exhaust the pool may be empty, and index 0 below would fail.
		if (mExhaust == null)
			return;

		// Emission follows wall-clock time, not deltaTime: at a cadence of 4 a puff is added once
		// more than 250 ms have passed.
		if (mSmokeTime + (long)(1000.0f / mSmokeCadence) < System.currentTimeMillis() )
		{
			// Every puff takes the state of the one before it, so the oldest is overwritten and
			// slot 0 is freed for the new puff.
			mSmokeTime = System.currentTimeMillis();

			// smokes in
			for (int i = mSmokes.size - 1; i > 0; i--)
			{
				VehicleSmoke current = mSmokes.get(i);
				VehicleSmoke previous = mSmokes.get(i - 1);

				current.mFade = previous.mFade;
				current.mScale = previous.mScale;
				current.mPos.set(previous.mPos);
			}

			mSmokes.get(0).mFade = 1.0f;
			mSmokes.get(0).mScale = 1.0f;

			// The exhaust point is turned by the body angle, which Vector2.rotate takes in
			// degrees, and then moved to world space; going right-to-left it is first moved right
			// by one puff size.
			Vector2 spos = new Vector2(mExhaust);
			if (mLeftToRight == false)
				spos.set(spos.x + mSmokeSize, spos.y);
			spos.rotate(mParts.get(0).mBody.getAngle() * 180.0f / MathUtils.PI);
			spos.add(mParts.get(0).mBody.getPosition());
			mSmokes.get(0).mPos.set(spos);
		}

		for (int i = 0; i < mSmokes.size; i++)
		{
			VehicleSmoke s = mSmokes.get(i);

			// At a cadence of 4, a fade of 1 reaches 0 in 0.25 s, and it is clamped there.
			s.mFade -= mSmokeCadence * deltaTime;
			if (s.mFade < 0.0f)
				s.mFade = 0.0f;

			// Scale grows by 16 per second at the default cadence.
			s.mScale += mSmokeCadence * 4.0f * deltaTime;

			// Puffs drift left whatever the travel direction.
			s.mPos.set(s.mPos.x - (mSmokeSpeed * deltaTime), s.mPos.y);
		}
	}

	public void checkJoints(float invDt)
	{
		// invDt is the inverse of the step time, which getReactionForce needs in order to turn the
		// solver impulse into a force.
		for (int i = 0; i < mJoints.size; )
		{
			// Any joint whose reaction force is above mMaxJointForce breaks.
			if (mJoints.get(i).getReactionForce(invDt).len() > mMaxJointForce)
			{
				Gdx.app.log("JOINT BREAK MAX = ", "" + mJoints.get(i).getReactionForce(invDt).len());
				// Before the break, the trailing body keeps 90 percent of its x velocity.
				Joint joint = mJoints.get(i);
				// slow down the vehicle on the second part;
				mJoints.get(i).getBodyB().setLinearVelocity(new Vector2(0.9f * mJoints.get(i).getBodyB().getLinearVelocity().x, mJoints.get(i).getBodyB().getLinearVelocity().y));
				mWorld.destroyJoint(joint);
				// The joint is removed from the list as well, so resetToStart and dispose never
				// destroy it a second time, and the shorter list is what the win and loss checks
				// see as a break.
				mJoints.removeIndex(i);
				// The scan restarts from 0 after a removal, because the indices have shifted.
				i = 0;
			}
			else
				i++;
		}
	}
}
