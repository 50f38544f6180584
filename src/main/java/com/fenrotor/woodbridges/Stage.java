/*
 * Runs one bridge-building level on a Box2D world: it loads the level drawing into bodies, lets
 * the player place beams and ropes by touch within per-material budgets, keeps that layout in
 * preferences, then simulates vehicles crossing and reports a win or a loss. setAsActive must come
 * first, because it builds the world, camera and buttons and restores the saved layout. Touch
 * input flows through touchDown, touchDragged and touchUp, which share the world-space touch
 * points, mState, mStateBuilding, mDrawingStart and mDrawingEnd. The play button calls
 * startSimulation, which rebuilds the world and its joints; render then steps physics each frame,
 * breaks overloaded joints and checks the vehicles. Banners are shown or hidden by java.util.Timer
 * tasks on another thread that write mButtons and mTimerMsg.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointEdge;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.math.MathUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves every level. It is built once with the camera and score table, prepared for
 * a level by setAsActive, driven each frame by render and the input methods, and released by
 * dispose. backButton and the menu and win paths of touchUp call save and clearObjects before
 * control leaves the level.
 */
public class Stage {
	
	/**
	 * Indices into mTexConns. The constructor adds the eight textures in exactly this order and
	 * sets each filter through its constant right after the add, so the values must stay 0 to 7
	 * and follow the add sequence.
	 */
	public static final int TEX_WOOD = 0; 
	public static final int TEX_STEEL = 1;
	public static final int TEX_ROADWAY = 2;
	public static final int TEX_RAILWAY = 3;
	public static final int TEX_ROPE = 4;
	public static final int TEX_ROADWAYSTATIC = 5;
	public static final int TEX_RAILWAYSTATIC = 6;
	public static final int TEX_JOINT = 7;
	
	/**
	 * getMaxForce takes two of these to pick a joint's break force. ANCHOR and WAY stand for fixed
	 * points and count with a factor of 1 in the mixed cases.
	 */
	public enum ObjectType {BEAM_WOOD, BEAM_STEEL, BEAM_ROADWAY, BEAM_RAILWAY, ROPE, ANCHOR, WAY};
	
	public enum WayType {ROADWAY, RAILWAY};
	
	/**
	 * When true, the constructor creates a Box2DDebugRenderer and render draws only the physics
	 * shapes, skipping every sprite, grid and button draw.
	 */
	private boolean mDebug = false;
	/**
	 * While false, pan clamps the camera so the visible window stays inside the stage.
	 */
	private boolean mAllowPanToOutside = false;
	
	private boolean mShowFPS = false;
	private World mWorld = null; //world
	/**
	 * The world always steps by mDeltaTime (1/60 s), whatever frame time render receives.
	 * mInvDeltaTime turns joint impulses into forces in getReactionForce, so the two values must
	 * stay reciprocal.
	 */
	private float mInvDeltaTime = 60.0f;
	private float mDeltaTime = 1.0f / mInvDeltaTime;
	
	/**
	 * Downward gravity, applied by resetWorld as (0, -mG).
	 */
	private float mG = 9.81f;
	
	/**
	 * A joint's break force is mMaxForce times a material factor. getMaxForce uses the factor
	 * itself for two like pieces and the mean of both factors for mixed ones: wood with steel
	 * gives 8600*(0.5+0.9)/2 = 6020.
	 */
	private float mMaxForce = 8600.0f;
	private float mConnSteelForceFactor = 0.9f;
	private float mBeamWoodForceFactor = 0.5f;
	private float mBeamRoadwayForceFactor = 0.6f;
	private float mBeamRailWayForceFactor = 0.7f;
	private float mRopeForceFactor = 0.4f;
	/**
	 * Multiplies every getMaxForce result. setMaxForceFactor sets it to 1 for stage numbers in
	 * range; otherwise it keeps its last value, which starts at 0.
	 */
	private float mMaxForceFactor;
	
	/**
	 * Spacing of the drawn grid points. It is also the drag length below which a delete gesture
	 * counts as a tap rather than a rectangle.
	 */
	private float mGridSize = 1.0f;
	/**
	 * Largest allowed |dx| and |dy| of a beam (3) and of a rope (10), enforced by
	 * updateDraggingPoint and addObject. getScore uses the diagonals, sqrt(18) ≈ 4.24 and
	 * sqrt(200) ≈ 14.14, as each piece's longest length.
	 */
	private float mBeamMatrixSize = 3.0f;
	private float mRopeMatrixSize = 10.0f;
	/**
	 * Passed to Conn.addToWorld for every conn, both when it is first placed and when resetWorld
	 * adds it again.
	 */
	private float mRopeMaxForce = 6000.0f;
	/**
	 * A joint whose two anchor points drift further apart than this is broken in render, even if
	 * its force is below the limit.
	 */
	private float mJointMaxDist = 0.5f;
	
	/**
	 * Points per piece. getScore and getCurrentScore charge this amount per piece, plus value/50
	 * for each unit of length.
	 */
	private long mValueBeamsRoadway = 1000;
	private long mValueBeamsRailway = 1000;
	private long mValueBeamsSteel = 700;
	private long mValueRopes = 500;
	private long mValueBeamsWood = 250;
	
	private float mAnchorSize = 0.4f;
	
	/**
	 * Level being played, set by setAsActive. It selects the data folder, the preference file and
	 * every per-stage table.
	 */
	private int mStageNr;
	
	private WayType mWayType;
	private TextureRegion mTexBackground; 
	
	/**
	 * Non-null while a banner TimerTask is pending. The tasks set it back to null from the timer
	 * thread, and render starts the lose banner only when it is null.
	 */
	private Timer mTimerMsg = null;
	
	//BUTTONS
	private int mButtonDown;
	
	/**
	 * Ids given to Button objects and matched through getButtonByID and checkButton; the position
	 * in mButtons does not matter.
	 */
	private final int BUTTON_PLAY = 0;
	private final int BUTTON_ZOOMIN = 1;
	private final int BUTTON_ZOOMOUT = 2;
	private final int BUTTON_DELETE = 3;
	private final int BUTTON_UNDO = 4;
	private final int BUTTON_MENU = 5;
	private final int BUTTON_BEAMSTEEL = 6;
	private final int BUTTON_BEAMWOOD = 7;
	private final int BUTTON_RAILWAY = 8;
	private final int BUTTON_ROADWAY = 9;
	private final int BUTTON_ROPE = 10;
	private final int BUTTON_CANCEL = 11;
	private final int BUTTON_SCORE = 12;
	private final int BUTTON_MSG = 13;
	
	//BUILD
	public boolean mIsAllowedPoint;
	/**
	 * Set by updateDraggingPoint and read by render to tint the piece preview.
	 */
	public boolean mIsAnchorEndPoint;
	
	/**
	 * World-space points filled by OrthographicCamera.unproject. The copies ending in 1 hold the
	 * second finger for pinch zoom.
	 */
	private Vector3 mTouchDownPoint = new Vector3();
	private Vector3 mTouchDownPoint1 = new Vector3();
	private Vector3 mTouchUpPoint = new Vector3();
	private Vector3 mDraggPoint = new Vector3();
	private Vector3 mDraggPoint1 = new Vector3();
	
	//SIM/BUILD
	private int mState;
	/**
	 * Values for mState. render steps physics only in STATE_SIMULATING and draws the build view
	 * only in STATE_BUILDING. WIN and LOSE stop stepping but keep the simulation view.
	 */
	private final int STATE_SIMULATING = 0;
	private final int STATE_BUILDING = 1;
	private final int STATE_WIN = 2;
	private final int STATE_LOSE = 3;
	
	/**
	 * Tool sub-mode while building: PAN moves the camera, ZOOM marks a pinch, INSERT drags a new
	 * piece, and DELETE draws a removal rectangle or taps a piece.
	 */
	private int mStateBuilding;
	private final int STATE_BUILDING_PAN = 0;
	private final int STATE_BUILDING_ZOOM = 1;
	private final int STATE_BUILDING_INSERT = 2;
	private final int STATE_BUILDING_DELETE = 3;
	
	/**
	 * Level objects. mStatics holds the ground edges. mConns holds both the way pieces from the
	 * drawing and the pieces the player built, which are told apart by Conn.isStatic.
	 */
	private Array<StaticBody> mStatics;
	private Array<Anchor> mAnchors;
	private Array<Conn> mConns;
	/**
	 * resetWorld sorts mConns with this before adding them to a new world, so indices into mConns
	 * can change after every reset.
	 */
	private ConnComparator mConnComparator;
	private Array<Polygon> mInvalids;
	private boolean mShowGrid;
	
	/**
	 * Revolute joints that addJoint creates for the current run, each with its own break force;
	 * clearJoints empties the list.
	 */
	private Array<StageJoint> mJoints;
	/**
	 * Distinct anchor and conn endpoints, rebuilt by updateJointsDrawing after each add or delete.
	 */
	private Array<Vector2> mJointsDrawing;
	/**
	 * Start and end of the piece being drawn, or the opposite corners of the delete rectangle.
	 */
	private Vector2 mDrawingStart;
	private Vector2 mDrawingEnd;
	
	private Array<Vehicle> mVehicles;
	/**
	 * Vehicle start and finish points, indexed by the number after "start_" or "finish_" in the
	 * drawing. addVehicles pairs start k with finish k.
	 */
	private Array<Vector2> mStarts;
	private Array<Vector2> mFinishes;
	private Box2DDebugRenderer mRenderer;
	private Array<StageForeground> mForegrounds;
	/**
	 * Pulsing value in [0.5, 1), passed to conn and anchor rendering while building.
	 */
	private float mDrawingJointsHighlightFactor;
	/**
	 * Number of consecutive stage folders found by setMaxStageNr. The per-stage tables return
	 * their defaults beyond it.
	 */
	public int mMaxStageNr;
	private Scores mScores;
	private String mScoresDefaultName;
	private float mMusicVolume;
	
	/**
	 * Pieces in use per material, recounted from mConns by updateButtonsQuantities. The mMax
	 * fields come from the per-stage tables through setMaterialsQuantities.
	 */
	private int mCurrentBeamsWood;
	private int mCurrentBeamsSteel;
	private int mCurrentBeamsRailway;
	private int mCurrentBeamsRoadway;
	private int mCurrentRopes;
	private int mMaxBeamsWood;
	private int mMaxBeamsSteel;
	private int mMaxBeamsRailway;
	private int mMaxBeamsRoadway;
	private int mMaxRopes;
	/**
	 * Material that a new piece gets. The material buttons choose it, and setAsActive starts it at
	 * roadway or railway.
	 */
	private Conn.ConnType mCurrentObjectType;
	
	private OrthographicCamera mCam;
	
	private float mAspectRatio;
	/**
	 * mWidth and mHeight are the drawing's size in world units. mGridOn and mGridOff bound the
	 * heights where grid points are drawn and default to 0 and mHeight.
	 */
	private float mWidth;
	private float mHeight;
	private float mGridOn;
	private float mGridOff;
	
	private BitmapFont mFont32; 
	private TextureRegion mTexCursor;
	private TextureRegion mTexBeamDraw;
	private TextureRegion mTexGrid;
	private Array<TextureRegion> mTexConns;
	private Array<Button> mButtons;
	/**
	 * Cursor and grid point sizes, derived from the viewport height in setAsActive.
	 */
	private float mCursorSize;
	private float mGridPointSize;
	/**
	 * Largest joint reaction force seen in the current run; startSimulation resets it.
	 */
	private float mMaxForceSim;
	/**
	 * Sound preference, read by setAsActive and passed to every Vehicle.
	 */
	private boolean mSound;
	
	/**
	 * setMaxStageNr must run before mScores.initialize, which receives the stage count.
	 * Preferences supply the default high-score name and the vehicle music volume, which is 0.8
	 * when unset.
	 */
	public Stage(boolean showGrid, OrthographicCamera cam, float aspectRatio, Scores scores) {
		super();
		mStatics = new Array<StaticBody>();
		mAnchors = new Array<Anchor>();
		mConns = new Array<Conn>();
		// With ordered set, removeIndex shifts the later elements instead of moving the last one
		// into the gap, so the order set by sort survives deletions.
		mConns.ordered = true;
		mConnComparator = new ConnComparator();
		mInvalids = new Array<Polygon>();
		mShowGrid = showGrid;
		mJoints = new Array<StageJoint>();
		mJointsDrawing = new Array<Vector2>();
		mDrawingStart = new Vector2();
		mDrawingEnd = new Vector2();
		mVehicles = new Array<Vehicle>();
		mStarts = new Array<Vector2>();
		mFinishes = new Array<Vector2>();
		// Only debug mode gets the physics renderer; dispose and render depend on that pairing.
		if(mDebug) {
			mRenderer = new Box2DDebugRenderer();
		}
		mForegrounds = new Array<StageForeground>();
		mDrawingJointsHighlightFactor = 0.0f;
		setMaxStageNr();
		mScores = scores;
		mScores.initialize(6, mMaxStageNr);
		mScoresDefaultName = Gdx.app.getPreferences("edba.woodbridges.common").getString("SCORES_DEFAULT_NAME", "anon");
		mMusicVolume = Gdx.app.getPreferences("edba.woodbridges.common").getFloat("VEHICLES_MUSIC_VOLUME", 0.8f);

		//set work object
		mCam = cam;
		mAspectRatio = aspectRatio;
		// These textures are created once here and released in dispose. Linear filtering smooths
		// them when the camera zooms.
		mFont32 = new BitmapFont(Gdx.files.internal("data/common/URWPalladioL32.fnt"), Gdx.files.internal("data/common/URWPalladioL32.png"), false);
		mFont32.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexCursor = new TextureRegion(new Texture(Gdx.files.internal("data/common/cursor.png")));
		mTexCursor.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexBeamDraw = new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_draw.png")));
		mTexBeamDraw.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexGrid = new TextureRegion(new Texture(Gdx.files.internal("data/common/grid.png")));
		mTexGrid.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexConns = new Array<TextureRegion>();
		// Each add is followed by get(TEX_…) on the same entry, which only lines up because the
		// adds follow the TEX constants in order.
		mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_wood.png"))));
		mTexConns.get(TEX_WOOD).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_steel.png"))));
		mTexConns.get(TEX_STEEL).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_roadway.png"))));
		mTexConns.get(TEX_ROADWAY).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_railway.png"))));
		mTexConns.get(TEX_RAILWAY).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/rope.png"))));
		mTexConns.get(TEX_ROPE).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_roadwaystatic.png"))));
		mTexConns.get(TEX_ROADWAYSTATIC).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_railwaystatic.png"))));
		mTexConns.get(TEX_RAILWAYSTATIC).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/joint.png"))));
		mTexConns.get(TEX_JOINT).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		
		mButtons = new Array<Button>();	
	}
	
	/**
	 * All lists are set to null, so the Stage cannot be used after dispose. The vehicles go
	 * before the world that holds their bodies.
	 */
	public void dispose() {
		if(mRenderer != null) {
			mRenderer.dispose();
			mRenderer = null;
		}
		for(int i=0; i<mVehicles.size; i++) {
			mVehicles.get(i).dispose();
		}
		if(mWorld != null) {
			mWorld.dispose();
			mWorld = null;
		}
		mStatics.clear();
		mStatics = null;
		mAnchors.clear();
		mAnchors = null;
		mVehicles.clear();
		mStarts.clear();
		mFinishes.clear();
		mConns.clear();
		mConns = null;
		// The font and textures loaded in the constructor are freed here. The background texture
		// belongs to the stage activated last.
		mFont32.dispose();
		mTexCursor.getTexture().dispose();
		mTexBeamDraw.getTexture().dispose();
		mTexGrid.getTexture().dispose();
		// Each TextureRegion in this list owns its own Texture, so each one is disposed once.
		for(int i=0; i<mTexConns.size; i++) {
			mTexConns.get(i).getTexture().dispose();
		}
		for(int i=0; i<mButtons.size; i++) {
			mButtons.get(i).dispose();
		}
		if(mTexBackground != null) mTexBackground.getTexture().dispose();
	}
	
	/**
	 * Builds a fresh physics world that holds the current level objects. Joints are destroyed
	 * first because they reference the bodies that are removed next. Conns, statics and anchors
	 * then leave the old world, vehicles are disposed and dropped, and the old world is disposed.
	 * The new world uses gravity (0, -mG) with sleeping allowed, and conns are sorted before they
	 * are added back. Vehicles are not recreated here; callers run addVehicles afterwards.
	 */
	private void resetWorld() {
		int i;
		if(mWorld != null) {
			clearJoints();
			for(i=0; i<mConns.size; i++)
				mConns.get(i).removeFromWorld(mWorld);
			for(i=0; i<mStatics.size; i++)
				mStatics.get(i).removeFromWorld(mWorld);
			for(i=0; i<mAnchors.size; i++)
				mAnchors.get(i).removeFromWorld(mWorld);
			for(i=0; i<mVehicles.size; i++) {
				mVehicles.get(i).dispose();
			}
			mVehicles.clear();
			mWorld.dispose();
		}
		mWorld=null;
		mWorld = new World(new Vector2(0, -mG), true);
		mConns.sort(mConnComparator);
		for(i=0; i<mConns.size; i++)
			mConns.get(i).addToWorld(mWorld, mRopeMaxForce);
		for(i=0; i<mStatics.size; i++)
			mStatics.get(i).addToWorld(mWorld);
		for(i=0; i<mAnchors.size; i++)
			mAnchors.get(i).addToWorld(mWorld);
	}
	
	/**
	 * Empties all per-level data so the next setAsActive starts fresh. Foreground textures are
	 * disposed here because parseSVG loads them for each level, and vehicles are disposed too. The
	 * world itself is left to the next resetWorld, which disposes it.
	 */
	private void clearObjects() {
		mJoints.clear();
		mConns.clear();
		mStatics.clear();
		mAnchors.clear();
		mInvalids.clear();
		for(int i=0; i<mVehicles.size; i++) {
			mVehicles.get(i).dispose();
		}
		mVehicles.clear();
		mStarts.clear();
		mFinishes.clear();
		for(int i=0; i<mForegrounds.size; i++) {
			mForegrounds.get(i).mTex.getTexture().dispose();
		}
		mForegrounds.clear();
	}
	
	/**
	 * Chooses roadway or railway for the stage's way pieces. parseSVG reads the choice, so this
	 * must run first. Stage numbers outside 1 to 30 keep the previous value.
	 */
	private void setWayType() {
		switch(mStageNr) {
			case 1: mWayType = WayType.ROADWAY; break;
			case 2: mWayType = WayType.ROADWAY; break;
			case 3: mWayType = WayType.RAILWAY; break;
			case 4: mWayType = WayType.ROADWAY; break;
			case 5: mWayType = WayType.ROADWAY; break;
			case 6: mWayType = WayType.ROADWAY; break;
			case 7: mWayType = WayType.ROADWAY; break;
			case 8: mWayType = WayType.ROADWAY; break;
			case 9: mWayType = WayType.RAILWAY; break;
			case 10: mWayType = WayType.ROADWAY; break;
			case 11: mWayType = WayType.ROADWAY; break;
			case 12: mWayType = WayType.ROADWAY; break;
			case 13: mWayType = WayType.ROADWAY; break;
			case 14: mWayType = WayType.ROADWAY; break;
			case 15: mWayType = WayType.ROADWAY; break;
			case 16: mWayType = WayType.RAILWAY; break;
			case 17: mWayType = WayType.ROADWAY; break;
			case 18: mWayType = WayType.ROADWAY; break;
			case 19: mWayType = WayType.ROADWAY; break;
			case 20: mWayType = WayType.ROADWAY; break;
			case 21: mWayType = WayType.ROADWAY; break;
			case 22: mWayType = WayType.ROADWAY; break;
			case 23: mWayType = WayType.ROADWAY; break;
			case 24: mWayType = WayType.ROADWAY; break;
			case 25: mWayType = WayType.ROADWAY; break;
			case 26: mWayType = WayType.RAILWAY; break;
			case 27: mWayType = WayType.ROADWAY; break;
			case 28: mWayType = WayType.ROADWAY; break;
			case 29: mWayType = WayType.ROADWAY; break;
			case 30: mWayType = WayType.ROADWAY; break;
		}
	}
	
	/**
	 * Creates the vehicles for mStageNr in mWorld, so it must follow resetWorld and parseSVG,
	 * whose start and finish points it reads. If the drawing lacks a needed start or finish index,
	 * the exception is caught and printed: vehicles already added stay, later ones are not
	 * created, and the music volume is not applied. A stage number without a case adds no vehicle,
	 * and render then never reports a win.
	 */
	private void addVehicles() {
		Vehicle vehicle;
		try {
			switch(mStageNr) {
				case 1: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 25, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 2: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 20, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 20, 0.1f);
					vehicle.addPartLoad(0, 1, 10.0f, 0.1f);
					vehicle.addPartLoad(1, 1, 10.0f, 0.1f);
					mVehicles.add(vehicle);
				} break;
				case 3: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.TRAIN, 28, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 1.0f, 7000.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 20, 0.1f);
					mVehicles.add(vehicle);
				} break;
				case 4: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR, 5, 0.1f, mStarts.get(0), new Vector2(18, 0), 1.0f, 1.0f, 500.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 5: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 0.5f, 900.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 10, 0.1f);
					vehicle.addPartLoad(0, 2, 10.0f, 0.3f);
					vehicle.addPartLoad(1, 3, 10.0f, 0.5f);
					mVehicles.add(vehicle);
				} break;
				case 6: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(7, 0), 2.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 7: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 8: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR, 10, 0.1f, mStarts.get(0), new Vector2(10, 0), 1.0f, 1.0f, 500.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.POLICE_CAR, 14, 0.1f, mStarts.get(1), new Vector2(12, 0), 1.0f, 1.0f, 100.0f, mFinishes.get(1), true, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 9: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.TRAIN, 24, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 1.0f, 12000.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 15, 0.1f);
					vehicle.addPartVehicle(2, 6, 0.1f);
					vehicle.addPartVehicle(2, 6, 0.1f);
					vehicle.addPartVehicle(2, 6, 0.1f);
					mVehicles.add(vehicle);
				} break;
				case 10: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(6, 0), 2.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 11: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR, 10, 0.1f, mStarts.get(0), new Vector2(20, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR_RL, 10, 0.1f, mStarts.get(1), new Vector2(-20, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(1), false, false, mSound);
					mVehicles.add(vehicle);
				} break;
				case 12: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(6, 0), 0.8f, 0.6f, 1100.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 10, 0.1f);
					vehicle.addPartLoad(0, 2, 10.0f, 0.3f);
					vehicle.addPartLoad(1, 3, 10.0f, 0.5f);
					mVehicles.add(vehicle);
				} break;
				case 13: { 
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 25, 0.1f, mStarts.get(0), new Vector2(6, 0), 2.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 14: { 
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 25, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 25, 0.1f, mStarts.get(1), new Vector2(6, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(1), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 15: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR, 5, 0.1f, mStarts.get(0), new Vector2(4, 0), 1.5f, 1.0f, 900.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 15, 0.1f);
					vehicle.addPartLoad(0, 1, 10.0f, 0.3f);
					vehicle.addPartLoad(1, 2, 10.0f, 0.3f);
					vehicle.addPartLoad(2, 1, 10.0f, 0.3f);
					mVehicles.add(vehicle);
				} break;
				case 16: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.TRAIN, 24, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 1.0f, 12000.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 15, 0.1f);
					vehicle.addPartVehicle(3, 26, 0.1f);
					vehicle.addPartVehicle(3, 26, 0.1f);
					vehicle.addPartVehicle(3, 26, 0.1f);
					vehicle.addPartVehicle(3, 26, 0.1f);
					vehicle.addPartVehicle(3, 26, 0.1f);
					mVehicles.add(vehicle);
				} break;
				case 17: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 18: { 
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(6.5f, 0), 2.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 19: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR, 10, 0.1f, mStarts.get(0), new Vector2(22, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR_RL, 10, 0.1f, mStarts.get(1), new Vector2(-22, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(1), false, false, mSound);
					mVehicles.add(vehicle);
				} break;
				case 20: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR_RL, 10, 0.1f, mStarts.get(0), new Vector2(-16, 0), 1.0f, 1.0f, 500.0f, mFinishes.get(0), false, false, mSound);
					mVehicles.add(vehicle);
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.POLICE_CAR_RL, 14, 0.1f, mStarts.get(1), new Vector2(-12, 0), 1.0f, 1.0f, 100.0f, mFinishes.get(1), true, false, mSound);
					mVehicles.add(vehicle);
				} break;
				case 21: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR, 10, 0.1f, mStarts.get(0), new Vector2(20, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR_RL, 10, 0.1f, mStarts.get(1), new Vector2(-20, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(1), false, false, mSound);
					mVehicles.add(vehicle);
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(2), new Vector2(6.5f, 0), 2.1f, 0.8f, 800.0f, mFinishes.get(2), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 22: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(4, 0), 0.6f, 0.4f, 2100.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 10, 0.1f);
					vehicle.addPartLoad(0, 2, 10.0f, 0.3f);
					vehicle.addPartLoad(1, 3, 10.0f, 0.5f);
					mVehicles.add(vehicle);
				} break;
				case 23: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 25, 0.1f, mStarts.get(0), new Vector2(6, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.POLICE_CAR_RL, 14, 0.1f, mStarts.get(1), new Vector2(-6, 0), 1.0f, 1.0f, 100.0f, mFinishes.get(1), false, false, mSound);
					mVehicles.add(vehicle);
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 25, 0.1f, mStarts.get(2), new Vector2(6, 0), 1.0f, 1.0f, 800.0f, mFinishes.get(2), false, true, mSound);
					mVehicles.add(vehicle);
				} break; 
				case 24: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR, 5, 0.1f, mStarts.get(0), new Vector2(10, 0), 1.5f, 1.0f, 1600.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 15, 0.1f);
					vehicle.addPartLoad(0, 1, 10.0f, 0.3f);
					mVehicles.add(vehicle);
				} break;
				case 25: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(4, 0), 0.8f, 0.6f, 2100.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 10, 0.1f);
					vehicle.addPartLoad(0, 4, 10.0f, 0.1f);
					mVehicles.add(vehicle);
				} break;
				case 26: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.TRAIN, 24, 0.1f, mStarts.get(0), new Vector2(8, 0), 1.0f, 1.0f, 18000.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(1, 15, 0.1f);
					vehicle.addPartVehicle(2, 6, 0.1f);
					vehicle.addPartVehicle(2, 6, 0.1f);
					vehicle.addPartVehicle(2, 6, 0.1f);
					mVehicles.add(vehicle);
				} break;
				case 27: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(7, 0), 2.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 28: { 
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.RACE_CAR, 5, 0.1f, mStarts.get(0), new Vector2(4, 0), 1.5f, 1.0f, 1500.0f, mFinishes.get(0), false, true, mSound);
					vehicle.addPartVehicle(2, 15, 0.1f);
					mVehicles.add(vehicle);
				} break;
				case 29: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(7, 0), 2.0f, 1.0f, 900.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
				case 30: {
					vehicle = new Vehicle(mWorld, Vehicle.VehicleType.NORMAL_CAR, 10, 0.1f, mStarts.get(0), new Vector2(6.5f, 0), 2.0f, 1.0f, 800.0f, mFinishes.get(0), false, true, mSound);
					mVehicles.add(vehicle);
				} break;
			}
			setVehiclesMusicVolume();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads stage stageNr and resets it to building mode. The order matters. resetWorld creates
	 * the world that parseSVG and addVehicles add to, and setWayType must precede parseSVG.
	 * parseSVG sets mWidth, which sizes the camera and the buttons. setMaterialsQuantities must
	 * precede restore, because restore adds the saved pieces back through addObject, which checks
	 * the budgets.
	 */
	public void setAsActive(int stageNr) throws Exception {
		mStageNr = stageNr;
		mCurrentBeamsWood = 0;
		mCurrentBeamsSteel = 0;
		mCurrentBeamsRailway = 0;
		mCurrentBeamsRoadway = 0;
		mCurrentRopes = 0;
		mSound = Gdx.app.getPreferences("edba.woodbridges.common").getBoolean("SOUND", true);
		// parseSVG grows these lists to fit each start_ and finish_ index, so they are emptied
		// first.
		mStarts.clear();
		mFinishes.clear();
		resetWorld();
		setWayType();
		// parseSVG always returns true. A non-numeric start_ or finish_ suffix instead raises
		// NumberFormatException, which propagates out of this method.
		if(!parseSVG(Gdx.files.internal("data/stages/"+mStageNr+"/drawing.svg"),0.1f)) throw new Exception("Stage : SVG error!");
		addVehicles();
		
		//set button size & proportions
		mCam.viewportWidth=mWidth; //0-mWidth
		// The viewport shows the full stage width and keeps the screen's aspect ratio. For
		// example, mWidth 40 at aspect 1.6 gives a 40 x 25 view centred at (20, 12.5), and
		// buttonHeight becomes 25/6 ≈ 4.17.
		mCam.viewportHeight=mWidth/mAspectRatio; //constant aspect ratio
		mCam.position.set(mWidth/2f, mCam.viewportHeight/2f, 0);
		float buttonHeight = mCam.viewportHeight/6f;
		setMaxForceFactor(mStageNr);
		setMaterialsQuantities(mStageNr);
		// Buttons are rebuilt for every stage because their positions depend on this stage's size
		// and materials; the old ones are disposed first.
		for(int i=0; i<mButtons.size; i++) {
			mButtons.get(i).dispose();
		}
		mButtons.clear();
		// PLAY and CANCEL share the top-left corner. CANCEL starts hidden, and the two swap
		// visibility when a run starts or stops.
		mButtons.add(new Button("data/common/button_play.png", BUTTON_PLAY, new Vector2(0,mWidth/mAspectRatio-1.5f*buttonHeight), new Vector2(1.5f*buttonHeight, 1.5f*buttonHeight), false, "", new Vector2(0.5f, 0.3f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f),  new Vector2(0.75f, 0.25f), new Vector2(1f, 1f), new Vector2(0f, 1f), false, false));
		mButtons.add(new Button("data/common/button_cancel.png", BUTTON_CANCEL, new Vector2(0,mWidth/mAspectRatio-1.5f*buttonHeight), new Vector2(1.5f*buttonHeight, 1.5f*buttonHeight), false, "", new Vector2(0.5f, 0.3f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, false, new Vector2(0f, 0f),  new Vector2(0.75f, 0.25f), new Vector2(1f, 1f), new Vector2(0f, 1f), false, false));

		mButtons.add(new Button("data/common/button_zoomin.png", BUTTON_ZOOMIN, new Vector2(0,0), new Vector2(1.6f*buttonHeight, 1.6f*buttonHeight), false, "", new Vector2(0.5f, 0.3f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f),  new Vector2(0.75f, 0.75f), new Vector2(0.4f, 0.95f), new Vector2(0f, 1f), false, false));
		mButtons.add(new Button("data/common/button_zoomout.png", BUTTON_ZOOMOUT, new Vector2(0,0), new Vector2(1.6f*buttonHeight, 1.6f*buttonHeight), false, "", new Vector2(0.5f, 0.3f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f),  new Vector2(1f, 0f), new Vector2(0.95f, 0.4f), new Vector2(0.75f, 0.75f), false, false));
		
		mButtons.add(new Button("data/common/button_delete.png", BUTTON_DELETE, new Vector2(1.6f*buttonHeight,0), new Vector2(1f*buttonHeight, 1f*buttonHeight), false, "", new Vector2(0.5f, 0.3f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f), new Vector2(1f, 0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
		mButtons.add(new Button("data/common/button_undo.png", BUTTON_UNDO, new Vector2(2.6f*buttonHeight,0), new Vector2(1f*buttonHeight, 1f*buttonHeight), false, "", new Vector2(0.5f, 0.3f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f), new Vector2(1f, 0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, false));
		
		mButtons.add(new Button("data/common/button_menu.png", BUTTON_MENU, new Vector2(mWidth-1.5f*buttonHeight,mWidth/mAspectRatio-1.5f*buttonHeight), new Vector2(1.5f*buttonHeight, 1.5f*buttonHeight), false, "", new Vector2(0.5f, 0.3f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(1f, 0f),  new Vector2(1f, 1f), new Vector2(0f, 1f), new Vector2(0.25f, 0.25f), false, false));
		
		mButtons.add(new Button("data/common/button_score.png", BUTTON_SCORE, new Vector2(mWidth-3.5f*buttonHeight,mWidth/mAspectRatio-0.8f*buttonHeight), new Vector2(2.0f*buttonHeight, 0.8f*buttonHeight), true, "0", new Vector2(0.5f, 0.94f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_TOP, 0.25f*buttonHeight, true, new Vector2(1f, 0f),  new Vector2(1f, 1f), new Vector2(0f, 1f), new Vector2(0.25f, 0.25f), false, false));

		// Material buttons fill the bottom row from the right edge leftwards, one buttonHeight
		// each, and only materials with a budget get a button. Roadway takes precedence over
		// railway. Stage 9 (railway 9, steel 4, wood 34) puts railway at mWidth-h, steel at
		// mWidth-2h and wood at mWidth-3h.
		float buttonX = mWidth-buttonHeight;
		if(mMaxBeamsRoadway>0) {
			mButtons.add(new Button("data/common/button_roadway.png", BUTTON_ROADWAY, new Vector2(buttonX,0), new Vector2(1f*buttonHeight, 1f*buttonHeight), true, ""+mMaxBeamsRoadway, new Vector2(0.5f, 0.34f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f), new Vector2(1f, 0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
			buttonX -= buttonHeight;
			// Every stage from 1 to 30 has a roadway or railway budget, so one of these two
			// branches sets the starting material.
			mCurrentObjectType = Conn.ConnType.ROADWAY;
		}
		else if(mMaxBeamsRailway>0) {
			mButtons.add(new Button("data/common/button_railway.png", BUTTON_RAILWAY, new Vector2(buttonX,0), new Vector2(1f*buttonHeight, 1f*buttonHeight), true, ""+mMaxBeamsRailway, new Vector2(0.5f, 0.34f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f), new Vector2(1f, 0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
			buttonX -= buttonHeight;
			mCurrentObjectType = Conn.ConnType.RAILWAY;
		}
		if(mMaxRopes>0) {
			mButtons.add(new Button("data/common/button_rope.png", BUTTON_ROPE, new Vector2(buttonX,0), new Vector2(1f*buttonHeight, 1f*buttonHeight), true, ""+mMaxRopes, new Vector2(0.5f, 0.34f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f), new Vector2(1f, 0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
			buttonX -= buttonHeight;
		}
		if(mMaxBeamsSteel>0) {
			mButtons.add(new Button("data/common/button_beamsteel.png", BUTTON_BEAMSTEEL, new Vector2(buttonX,0), new Vector2(1f*buttonHeight, 1f*buttonHeight), true, ""+mMaxBeamsSteel, new Vector2(0.5f, 0.34f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f), new Vector2(1f, 0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
			buttonX -= buttonHeight;
		}
		if(mMaxBeamsWood>0) {
			mButtons.add(new Button("data/common/button_beamwood.png", BUTTON_BEAMWOOD, new Vector2(buttonX,0), new Vector2(1f*buttonHeight, 1f*buttonHeight), true, ""+mMaxBeamsWood, new Vector2(0.5f, 0.34f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 0.25f*buttonHeight, true, new Vector2(0f, 0f), new Vector2(1f, 0f), new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), false, true));
			buttonX -= buttonHeight;
		}
		
		// The message banner spans the full width and starts visible with the stage hint set
		// below; the timer task hides it later.
		mButtons.add(new Button("data/common/button_msg.png", BUTTON_MSG, new Vector2(0,0.4f*mHeight/mAspectRatio), new Vector2(1f*mWidth, 0.2f*mHeight/mAspectRatio), true, "START", new Vector2(0.5f, 0.5f), WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_MIDDLE, 0.05f*mWidth/mAspectRatio, true, new Vector2(0f, 0f), new Vector2(1f, 0f), new Vector2(1f, 1f), new Vector2(0f, 1f), false, false));
		switch(mStageNr) {
			case 1: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "My first bridge!";break;
			case 2: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Use as less material as you can.";break;
			case 3: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "The train is really heavy!"; break;
			case 4: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "The car will have to jump...";break;
			case 5: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Don't lose the luggage!";break;
			case 6: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "The island!";break;
			case 7: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Build a structure on top of the metal tower."; break;
			case 8: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Don't let the police catch you!"; break;
			case 9: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Steel beams are stronger than wood beams."; break;
			case 10: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "A big challenge!"; break;
			case 11: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "A matter of timing."; break;
			case 12: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Don't lose the luggage!"; break;
			case 13: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "The importance of the steel."; break;
			case 14: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Double bridge."; break;
			case 15: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Avoid the sand."; break;
			case 16: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "5 heavy wagons"; break;
			case 17: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "The real balance"; break;
			case 18: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "No anchor points available!"; break;
			case 19: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Dual jump"; break;
			case 20: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Don't let the police catch you!"; break;
			case 21: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "A matter of timing."; break;
			case 22: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Don't lose the luggage!"; break;
			case 23: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Triple bridge."; break;
			case 24: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Half of the bridge."; break;
			case 25: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "The grass is green."; break;
			case 26: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "The train is going fast."; break;
			case 27: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "An island to help you..."; break;
			case 28: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Avoid the sand."; break;
			case 29: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "The right margin is not strong enough"; break;
			case 30: mButtons.get(getButtonByID(BUTTON_MSG)).mText = "(Almost) impossible!"; break;
		}
		 
		// All toggles are cleared, then the starting material's button is marked. getButtonByID
		// finds that button because the matching branch above created it.
		for(int i=0; i<mButtons.size; i++) {
			mButtons.get(i).mToggleState = false;
		}
		switch(mCurrentObjectType) {
			case ROADWAY: mButtons.get(getButtonByID(BUTTON_ROADWAY)).mToggleState = true; break;
			case RAILWAY: mButtons.get(getButtonByID(BUTTON_RAILWAY)).mToggleState = true; break;
			default: break;
		}

		// A jpg background is preferred and png is used otherwise. A new texture is loaded on each
		// activation, and the previous stage's one is released.
		if(mTexBackground != null) mTexBackground.getTexture().dispose();
		if(Gdx.files.internal("data/stages/"+stageNr+"/background.jpg").exists()) {
			mTexBackground = new TextureRegion(new Texture(Gdx.files.internal("data/stages/"+stageNr+"/background.jpg")));
		}
		else {
			mTexBackground = new TextureRegion(new Texture(Gdx.files.internal("data/stages/"+stageNr+"/background.png")));
		}

		// The start banner hides itself after 2500 ms on the Timer thread, which then ends.
		// mTimerMsg returns to null afterwards, and the lose check in render waits for that. Any
		// exception in the task is swallowed.
		final Timer bannerTimer = mTimerMsg = new Timer();
		mTimerMsg.schedule(new TimerTask() {public void run() { 
				try{
					mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = false;
				}
				catch(Exception e) {}
				bannerTimer.cancel();
				mTimerMsg = null;
			};}, 2500);
		// Worked sizes: a viewport 25 high gives a cursor of 25/6 ≈ 4.17 and a grid point of
		// 25/12*12/128 = 25/128 ≈ 0.195 world units.
		mCursorSize = mCam.viewportHeight/6f;
		mGridPointSize = mCam.viewportHeight/12f;
		mGridPointSize = mGridPointSize*12f/128f;
		mState = STATE_BUILDING;
		mStateBuilding = STATE_BUILDING_PAN;
		// restore runs only once the world, the drawing and the budgets exist. updateJointsDrawing
		// also covers the case where nothing was restored and addObject never ran.
		restore();
		updateJointsDrawing();
	}

	/**
	 * Counts stage folders 1, 2, 3 … that contain drawing.svg and stops at the first gap or at
	 * 1000. For example, folders 1, 2 and 4 give a count of 2.
	 */
	public void setMaxStageNr() {
		boolean found = true;
		mMaxStageNr = 0;
		while(found && mMaxStageNr<1000) {
			if(Gdx.files.internal("data/stages/"+(mMaxStageNr+1)+"/drawing.svg").exists()) {
				mMaxStageNr++;
			} else {
				found = false;
			}
		}
	}
	
	/**
	 * Display name of a stage. Numbers outside 1..mMaxStageNr give "------", and so do in-range
	 * numbers without a case.
	 */
	public String getStageName(int stageNr) {
		String result = "------";
		if(stageNr>0 && stageNr<=mMaxStageNr) {
			switch(stageNr) {
				case 1: result = "My first bridge"; break;
				case 2: result = "Over the river"; break;
				case 3: result = "The heavy train"; break;
				case 4: result = "Jump"; break;
				case 5: result = "Over the trees"; break;
				case 6: result = "Small island"; break;
				case 7: result = "Balance"; break;
				case 8: result = "The pursuit"; break;
				case 9: result = "InterRail"; break;
				case 10: result = "Tunnel"; break;
				case 11: result = "Crash"; break;
				case 12: result = "Mountain"; break;
				case 13: result = "Two trees"; break;
				case 14: result = "Double"; break;
				case 15: result = "Beach"; break;
				case 16: result = "Heavy load"; break;
				case 17: result = "Balance 2"; break;
				case 18: result = "Canyon"; break;
				case 19: result = "Double jump"; break;
				case 20: result = "The pursuit 2"; break;
				case 21: result = "Jump and cross"; break;
				case 22: result = "Mountain 2"; break;
				case 23: result = "Triple"; break;
				case 24: result = "Big fall"; break;
				case 25: result = "The wall"; break;
				case 26: result = "InterRail 2"; break;
				case 27: result = "Big island"; break;
				case 28: result = "Beach camping"; break;
				case 29: result = "Left side"; break;
				case 30: result = "Impossible"; break;
			}
		}
		return result;
	}
	
	/**
	 * This and the next four tables give each stage's piece budget, and 0 for numbers outside
	 * 1..mMaxStageNr or without a case. setMaterialsQuantities copies them into the mMax fields,
	 * and getScore uses them for the highest reachable score.
	 */
	public int getStageWoodBeams(int stageNr) {
		int result = 0;
		if(stageNr>0 && stageNr<=mMaxStageNr) {
			switch(stageNr) {
				case 1: result = 8; break;
				case 2: result = 11; break;
				case 3: result = 48; break;
				case 4: result = 13; break;
				case 5: result = 33; break;
				case 6: result = 42; break;
				case 7: result = 14; break;
				case 8: result = 12; break;
				case 9: result = 34; break;
				case 10: result = 9; break;
				case 11: result = 5; break;
				case 12: result = 28; break;
				case 13: result = 1; break;
				case 14: result = 14; break;
				case 15: result = 24; break;
				case 16: result = 91; break;
				case 17: result = 25; break;
				case 18: result = 31; break;
				case 19: result = 8; break;
				case 20: result = 18; break;
				case 21: result = 23; break;
				case 22: result = 15; break;
				case 23: result = 18; break;
				case 24: result = 13; break;
				case 25: result = 11; break;
				case 26: result = 88; break;
				case 27: result = 38; break;
				case 28: result = 9; break;
				case 29: result = 75; break;
				case 30: result = 22; break;
			}
		}
		return result;
	}
	
	public int getStageSteelBeams(int stageNr) {
		int result = 0;
		if(stageNr>0 && stageNr<=mMaxStageNr) {
			switch(stageNr) {
				case 1: result = 0; break;
				case 2: result = 0; break;
				case 3: result = 0; break;
				case 4: result = 0; break;
				case 5: result = 0; break;
				case 6: result = 0; break;
				case 7: result = 0; break;
				case 8: result = 0; break;
				case 9: result = 4; break;
				case 10: result = 0; break;
				case 11: result = 0; break;
				case 12: result = 0; break;
				case 13: result = 1; break;
				case 14: result = 0; break;
				case 15: result = 0; break;
				case 16: result = 0; break;
				case 17: result = 0; break;
				case 18: result = 0; break;
				case 19: result = 0; break;
				case 20: result = 0; break;
				case 21: result = 4; break;
				case 22: result = 0; break;
				case 23: result = 0; break;
				case 24: result = 0; break;
				case 25: result = 3; break;
				case 26: result = 2; break;
				case 27: result = 0; break;
				case 28: result = 0; break;
				case 29: result = 0; break;
				case 30: result = 0; break;
			}
		}
		return result;
	}
	
	public int getStageRopes(int stageNr) {
		int result = 0;
		if(stageNr>0 && stageNr<=mMaxStageNr) {
			switch(stageNr) {
				case 1: result = 0; break;
				case 2: result = 0; break;
				case 3: result = 0; break;
				case 4: result = 0; break;
				case 5: result = 0; break;
				case 6: result = 0; break;
				case 7: result = 0; break;
				case 8: result = 0; break;
				case 9: result = 0; break;
				case 10: result = 2; break;
				case 11: result = 0; break;
				case 12: result = 0; break;
				case 13: result = 2; break;
				case 14: result = 0; break;
				case 15: result = 0; break;
				case 16: result = 0; break;
				case 17: result = 0; break;
				case 18: result = 0; break;
				case 19: result = 0; break;
				case 20: result = 0; break;
				case 21: result = 0; break;
				case 22: result = 1; break;
				case 23: result = 0; break;
				case 24: result = 0; break;
				case 25: result = 0; break;
				case 26: result = 0; break;
				case 27: result = 0; break;
				case 28: result = 0; break;
				case 29: result = 0; break;
				case 30: result = 0; break;
			}
		}
		return result;
	}
	
	/**
	 * Besides the budget, the roadway and railway values decide in setAsActive which way button
	 * exists and which material is selected at the start.
	 */
	public int getStageRoadwayBeams(int stageNr) {
		int result = 0;
		if(stageNr>0 && stageNr<=mMaxStageNr) {
			switch(stageNr) {
				case 1: result = 2; break;
				case 2: result = 4; break;
				case 3: result = 0; break;
				case 4: result = 2; break;
				case 5: result = 7; break;
				case 6: result = 14; break;
				case 7: result = 3; break;
				case 8: result = 4; break;
				case 9: result = 0; break;
				case 10: result = 4; break;
				case 11: result = 2; break;
				case 12: result = 6; break;
				case 13: result = 3; break;
				case 14: result = 12; break;
				case 15: result = 9; break;
				case 16: result = 0; break;
				case 17: result = 1; break;
				case 18: result = 5; break;
				case 19: result = 2; break;
				case 20: result = 3; break;
				case 21: result = 4; break;
				case 22: result = 10; break;
				case 23: result = 18; break;
				case 24: result = 6; break;
				case 25: result = 4; break;
				case 26: result = 0; break;
				case 27: result = 7; break;
				case 28: result = 6; break;
				case 29: result = 10; break;
				case 30: result = 1; break;
			}
		}
		return result;
	}
	
	public int getStageRailwayBeams(int stageNr) {
		int result = 0;
		if(stageNr>0 && stageNr<=mMaxStageNr) {
			switch(stageNr) {
				case 1: result = 0; break;
				case 2: result = 0; break;
				case 3: result = 6; break;
				case 4: result = 0; break;
				case 5: result = 0; break;
				case 6: result = 0; break;
				case 7: result = 0; break;
				case 8: result = 0; break;
				case 9: result = 9; break;
				case 10: result = 0; break;
				case 11: result = 0; break;
				case 12: result = 0; break;
				case 13: result = 0; break;
				case 14: result = 0; break;
				case 15: result = 0; break;
				case 16: result = 16; break;
				case 17: result = 0; break;
				case 18: result = 0; break;
				case 19: result = 0; break;
				case 20: result = 0; break;
				case 21: result = 0; break;
				case 22: result = 0; break;
				case 23: result = 0; break;
				case 24: result = 0; break;
				case 25: result = 0; break;
				case 26: result = 10; break;
				case 27: result = 0; break;
				case 28: result = 0; break;
				case 29: result = 0; break;
				case 30: result = 0; break;
			}
		}
		return result;
	}
	
	/**
	 * Sets mMaxForceFactor to 1 for stage numbers in range and leaves it untouched otherwise. The
	 * returned value is always 0.
	 */
	public int setMaxForceFactor(int stageNr) {
		int result = 0;
		if(stageNr>0 && stageNr<=mMaxStageNr) {
			mMaxForceFactor = 1.0f;
		}
		return result;
	}
	
	/**
	 * Turns the level drawing into world objects. Labelled circles become anchors, vehicle start
	 * and finish points, or grid limits. Rectangles labelled foreground_ become overlay images.
	 * Polylines become ground edges, way pieces or no-build polygons. Anchors, ground and ways go
	 * straight into mWorld, so the world must exist. restitution is applied to the ground edges
	 * only, and labels that match nothing are ignored.
	 */
	private boolean parseSVG(FileHandle file, float restitution) {
		SVG svg = new SVG(file);
		// The drawing's size becomes the stage size used by the camera, the background and the pan
		// limits. The grid spans the full height unless grid_on or grid_off circles say otherwise.
		mWidth=svg.mWidth;
		mHeight=svg.mHeight;
		mGridOn=0;
		mGridOff=svg.mHeight;
		
		//circles
		for(int i=0; i<svg.mCircles.size; i++) {
			// "anchor", "grid_on" and "grid_off" match regardless of case, while the start_ and
			// finish_ prefixes are case-sensitive.
			if(svg.mCircles.get(i).mLabel.compareToIgnoreCase("anchor") == 0) {
				Anchor anchor = new Anchor(svg.mCircles.get(i).mCenter, mAnchorSize);
				anchor.addToWorld(mWorld);
				mAnchors.add(anchor);
			}
			else if(svg.mCircles.get(i).mLabel.startsWith("start_")) {
				// The list grows with empty vectors up to the index. If start_2 is read first,
				// entries 0 and 1 stay at (0, 0) until their own circles appear.
				int ipos = Integer.parseInt(svg.mCircles.get(i).mLabel.replace("start_", ""));
				while(ipos+1>mStarts.size)
					mStarts.add(new Vector2());
				mStarts.get(ipos).set(svg.mCircles.get(i).mCenter);
			}
			else if(svg.mCircles.get(i).mLabel.startsWith("finish_")) {
				int ipos = Integer.parseInt(svg.mCircles.get(i).mLabel.replace("finish_", ""));
				while(ipos+1>mFinishes.size)
					mFinishes.add(new Vector2());
				mFinishes.get(ipos).set(svg.mCircles.get(i).mCenter);
			}
			else if(svg.mCircles.get(i).mLabel.compareToIgnoreCase("grid_on") == 0) {
				mGridOn=svg.mCircles.get(i).mCenter.y;
			}
			else if(svg.mCircles.get(i).mLabel.compareToIgnoreCase("grid_off") == 0) {
				mGridOff=svg.mCircles.get(i).mCenter.y;
			}
		}
		
		//rect
		for(int i=0; i<svg.mRects.size; i++) {
			if(svg.mRects.get(i).mLabel.startsWith("foreground_")) {
				StageForeground sf = new StageForeground();
				String sfid = svg.mRects.get(i).mLabel;
				sfid = sfid.replace("foreground_", "");
				// A missing image is only logged; the rectangle is still added with its position
				// and size.
				if(Gdx.files.internal("data/stages/"+mStageNr+"/foreground_"+sfid+".png").exists()) {
					sf.mTex = new TextureRegion(new Texture(Gdx.files.internal("data/stages/"+mStageNr+"/foreground_"+sfid+".png"))); 
				} else {
					Gdx.app.log("STAGE","foreground ERROR: "+"data/stages/"+mStageNr+"/foreground_"+sfid+".png"+" NOT found"); 
				}
				// mP is read as the rectangle's centre and mD as its size, so the lower-left
				// corner is the centre minus half the size: centre (10, 5) with size (4, 2) gives
				// (8, 4).
				sf.x = svg.mRects.get(i).mP.x-svg.mRects.get(i).mD.x/2f; 
				sf.y = svg.mRects.get(i).mP.y-svg.mRects.get(i).mD.y/2f; 
				sf.mWidth = svg.mRects.get(i).mD.x;
				sf.mHeight = svg.mRects.get(i).mD.y;
				mForegrounds.add(sf);
			}
		}
		//polyline
		for(int i=0; i<svg.mPolys.size; i++) {
			if(svg.mPolys.get(i).mLabel.compareToIgnoreCase("ground") == 0) {
				// Each pair of consecutive vertices becomes one edge, so n vertices yield n-1
				// edges, and a single vertex yields none.
				for(int j=0; j<svg.mPolys.get(i).mVertices.size-1; j++) {					
					StaticBody staticBody = new StaticBody(StaticBody.StaticBodyType.EDGE, svg.mPolys.get(i).mVertices.get(j), svg.mPolys.get(i).mVertices.get(j+1), 0.0f, restitution);
					staticBody.addToWorld(mWorld);
					mStatics.add(staticBody);
				}
			}
			else if(svg.mPolys.get(i).mLabel.compareToIgnoreCase("way") == 0) {
				for(int j=0; j<svg.mPolys.get(i).mVertices.size-1; j++) {					
					// Way segments are Conns of the static roadway or railway type chosen by
					// mWayType, and they enter the world at once.
					Conn conn = new Conn(mWayType==WayType.ROADWAY?Conn.ConnType.STATIC_ROADWAY:Conn.ConnType.STATIC_RAILWAY, svg.mPolys.get(i).mVertices.get(j), svg.mPolys.get(i).mVertices.get(j+1), mWidth); 
					conn.addToWorld(mWorld, mRopeMaxForce);
					mConns.add(conn);
				}
			}
			else if(svg.mPolys.get(i).mLabel.compareToIgnoreCase("invalid") == 0) {
				// A copy of the first vertex is appended so the last edge returns to the start;
				// deleteObjects closes its rectangle the same way.
				Polygon poly = new Polygon();
				for(int j=0; j<svg.mPolys.get(i).mVertices.size; j++){
					poly.mPoints.add(new Vector2(svg.mPolys.get(i).mVertices.get(j)));
				}
				poly.mPoints.add(new Vector2(svg.mPolys.get(i).mVertices.get(0)));
				mInvalids.add(poly);
			}
		}		
		return true;
	}
	
	/**
	 * Budgets for the active stage. These must be set before restore or any addObject call,
	 * because both check against them.
	 */
	private void setMaterialsQuantities(int stageNr) {
		mMaxBeamsWood = getStageWoodBeams(stageNr);
		mMaxBeamsSteel = getStageSteelBeams(stageNr);
		mMaxBeamsRailway = getStageRailwayBeams(stageNr);
		mMaxBeamsRoadway = getStageRoadwayBeams(stageNr);
		mMaxRopes = getStageRopes(stageNr);
	}
	
	/**
	 * Total length, endpoint to endpoint, of the non-static conns of one type. Two wood beams of
	 * length 3 and sqrt(2) give about 4.41.
	 */
	private float getConnsSize(Conn.ConnType type) {
		float result = 0;
		for(int i=0; i<mConns.size; i++) {
			if(!mConns.get(i).isStatic()) {
				if(mConns.get(i).mType==type) {
					result += mConns.get(i).mP1.dst(mConns.get(i).mP2);
				}
			}
		}
		return result;
	}
	
	/**
	 * Highest score for a stage: every budgeted piece is charged as if used at its longest length.
	 * Each material term is count*value plus the length cost count*maxLength*value/50, cast down
	 * to long. Stage 1 (2 roadway, 8 wood, diagonal 4.243) gives 2000+169 plus 2000+169 = 4338.
	 * getCurrentScore subtracts the real cost from this ceiling.
	 */
	public long getScore(int stageNr) {
		float beamMaxSize = (float)Math.sqrt(mBeamMatrixSize*mBeamMatrixSize+mBeamMatrixSize*mBeamMatrixSize);
		float ropeMaxSize = (float)Math.sqrt(mRopeMatrixSize*mRopeMatrixSize+mRopeMatrixSize*mRopeMatrixSize);
		return getStageRoadwayBeams(stageNr)*mValueBeamsRoadway+(long)(getStageRoadwayBeams(stageNr)*beamMaxSize*mValueBeamsRoadway/50f) + 
			   getStageRailwayBeams(stageNr)*mValueBeamsRailway+(long)(getStageRailwayBeams(stageNr)*beamMaxSize*mValueBeamsRailway/50f) + 
			   getStageSteelBeams(stageNr)*mValueBeamsSteel+(long)(getStageSteelBeams(stageNr)*beamMaxSize*mValueBeamsSteel/50f) + 
			   getStageRopes(stageNr)*mValueRopes+(long)(getStageRopes(stageNr)*ropeMaxSize*mValueRopes/50f) + 
			   getStageWoodBeams(stageNr)*mValueBeamsWood+(long)(getStageWoodBeams(stageNr)*beamMaxSize*mValueBeamsWood/50f);
		
	}
		
	/**
	 * Subtracts the cost of what is built from getScore. Each piece in use costs its value, and
	 * the summed length of each material costs length*value/50, cast down per material. One wood
	 * beam of length 3 in stage 1 costs 250 + 15, leaving 4338 - 265 = 4073. render shows this
	 * value on the score button and compares it with the stored high scores.
	 */
	private long getCurrentScore() {
		return getScore(mStageNr) - ( 
				mCurrentBeamsRoadway*mValueBeamsRoadway+(long)(getConnsSize(Conn.ConnType.ROADWAY)*mValueBeamsRoadway/50f) + 
				mCurrentBeamsRailway*mValueBeamsRailway+(long)(getConnsSize(Conn.ConnType.RAILWAY)*mValueBeamsRailway/50f) + 
				mCurrentBeamsSteel*mValueBeamsSteel+(long)(getConnsSize(Conn.ConnType.STEEL)*mValueBeamsSteel/50f) + 
				mCurrentRopes*mValueRopes+(long)(getConnsSize(Conn.ConnType.ROPE)*mValueRopes/50f) + 
				mCurrentBeamsWood*mValueBeamsWood+(long)(getConnsSize(Conn.ConnType.WOOD)*mValueBeamsWood/50f)
				);
		
	}
	
	/**
	 * A point is allowed unless it lies inside one of the invalid polygons from the drawing; with
	 * none, every point is allowed.
	 */
	public boolean isAllowedPoint(Vector2 point) {
		for(int i=0; i<mInvalids.size; i++) {
			if(mInvalids.get(i).checkPointInside(point)) return false;
		}
		return true;
	}
	
	/**
	 * Moves the camera by (dx, dy) world units. When clamping, the centre stays between half the
	 * visible size and the viewport size minus that half. Because the viewport spans the whole
	 * stage, this keeps the view inside it: viewport width 40 at zoom 0.5 allows x from 10 to 30.
	 * Each axis is checked only against the side it moves toward, and a move that would cross that
	 * edge snaps to it.
	 */
	public boolean pan(float dx, float dy) {
		if(!mAllowPanToOutside) {
			if(dx<0 && mCam.position.x+dx < (mCam.viewportWidth/2f)*mCam.zoom) mCam.position.x = (mCam.viewportWidth/2f)*mCam.zoom;
			else if(dx>0 && mCam.position.x+dx > mCam.viewportWidth - (mCam.viewportWidth/2f)*mCam.zoom) mCam.position.x = mCam.viewportWidth - (mCam.viewportWidth/2f)*mCam.zoom;
			else mCam.position.x += dx;
			if(dy<0 && mCam.position.y+dy < (mCam.viewportHeight/2f)*mCam.zoom) mCam.position.y = (mCam.viewportHeight/2f)*mCam.zoom;
			else if(dy>0 && mCam.position.y+dy > mCam.viewportHeight - (mCam.viewportHeight/2f)*mCam.zoom) mCam.position.y = mCam.viewportHeight - (mCam.viewportHeight/2f)*mCam.zoom;
			else mCam.position.y += dy;
		}
		else {
			mCam.position.x += dx;
			mCam.position.y += dy;
		}
		mCam.update();
		return true;
	}
	
	/**
	 * Adds factor to the camera zoom, then limits it. The visible width mWidth*zoom may not fall
	 * below 10 world units, and zoom may not exceed 1, where the whole stage shows. With mWidth
	 * 40, zoom stays within [0.25, 1].
	 */
	public boolean zoom(float x, float y, float factor) {
		mCam.zoom += factor;
		if(mCam.zoom*mWidth<10) {
			mCam.zoom = 10f/mWidth;
		}
		if(mCam.zoom>1f) {
			mCam.zoom = 1f; 
		}
		// pan clamps only toward the direction of movement, so four tiny moves re-check all four
		// edges. This keeps the view from sitting outside the stage after zooming out.
		pan(0.0000001f,0f);
		pan(-0.0000001f,0f);
		pan(0f,0.0000001f);
		pan(0f,-0.0000001f);
		return true;
	}
	
	/**
	 * Text for the lose banner. Several codes share a message, and an unknown code gives an empty
	 * string.
	 */
	private String getLoseMessage(int loseCode) {
		String s;
		switch(loseCode) {
			case Vehicle.LOSE_BREAK: s = "Vehicle has broken!"; break;
			case Vehicle.LOSE_FALL: s = "Bridge failed!"; break;
			case Vehicle.LOSE_FALL_LOAD: s = "Bridge failed!"; break;
			case Vehicle.LOSE_UPSIDE_DOWN: s = "Vehicle upside down!"; break;
			case Vehicle.LOSE_UPSIDE_DOWN_LOAD: s = "Load upside down!"; break;
			case Vehicle.LOSE_ANTI: s = "Catched by police!"; break;
			default: s = ""; break;
		}
		return s;
	}

	/**
	 * Called every frame. In STATE_SIMULATING it steps the world, breaks overloaded joints,
	 * updates the vehicles and decides win or lose; it then draws either the build view or the
	 * simulation view. deltaTime drives only the highlight pulse, since physics uses the fixed
	 * mDeltaTime. The loops use the instance fields i, j, force, losestate, winCount and winstate
	 * declared after this method.
	 */
	public void render(float deltaTime, SpriteBatch spriteBatch, ImmediateModeRenderer immediateRenderer) {
		spriteBatch.setProjectionMatrix(mCam.combined);
		Vehicle vehicle;
		
		if(mState==STATE_SIMULATING) {
			// 6 velocity and 6 position iterations per step.
			mWorld.step(mDeltaTime, 6, 6);
			
			//check joints, restarting the scan after a broken one is removed
			for(j=0; j<mJoints.size; ) {
				// Reaction force at the fixed step's inverse time. A joint breaks when this
				// exceeds its own limit or when its two anchor points separate by more than
				// mJointMaxDist.
				force = mJoints.get(j).mJoint.getReactionForce(mInvDeltaTime).len();
				if(force > mJoints.get(j).mMaxForce || mJoints.get(j).mJoint.getAnchorA().dst(mJoints.get(j).mJoint.getAnchorB()) > mJointMaxDist) {
					// A rope conn keeps references to its end joints. These are set to null before
					// the joint is destroyed, so no rope keeps pointing at a freed joint.
					for(i=0; i<mConns.size; i++) {
						Conn c = mConns.get(i);
						if(c.mType == Conn.ConnType.ROPE) {
							if(mJoints.get(j).mJoint == c.mRopeJoint1) {
								c.mRopeJoint1 = null;
							}
							if(mJoints.get(j).mJoint == c.mRopeJoint2){
								c.mRopeJoint2 = null;
							}
						}
					}
					mWorld.destroyJoint(mJoints.get(j).mJoint);
					mJoints.removeIndex(j);
					// removeIndex shifts the list, so the scan restarts from 0. The broken joint's
					// force still feeds mMaxForceSim below.
					j = 0;
				}
				else {
					j++;
				}
			
				if(force > mMaxForceSim) {
					mMaxForceSim = force;
				}
			}
			
			for(i=0; i<mConns.size; i++) {
				if(mConns.get(i).mType == Conn.ConnType.ROPE) {
					// Each rope checks itself through Conn.checkRopeJoints with the same inverse
					// step.
					mConns.get(i).checkRopeJoints(mWorld, mInvDeltaTime);
				}
			}
			
			// losestate keeps the first non-zero code reported by any vehicle, in list order.
			// winCount counts the vehicles that are in their wanted end state.
			losestate = 0;
			winCount = 0;
			
			//check vehicles
			for(i=0; i<mVehicles.size; i++) {
				vehicle = mVehicles.get(i);
				vehicle.checkJoints(mInvDeltaTime);
				vehicle.checkSpeed(mDeltaTime);
				vehicle.updateSmokes(mDeltaTime);
				
				winstate = vehicle.checkWinState();
				
				if(losestate == 0) {
					losestate = vehicle.checkLoseState();
				}
				
				// An ordinary vehicle counts when it has reached its finish, an mAnti vehicle when
				// it has not.
				if((winstate && !vehicle.mAnti)|| (!winstate && vehicle.mAnti)) {
					winCount ++;
				}
				
			}
			
			// A win needs every vehicle counted and at least one vehicle. It takes precedence over
			// a loss in the same frame, and setting STATE_WIN stops stepping, so this block runs
			// once.
			if(winCount == mVehicles.size && mVehicles.size>0) {
				mState = STATE_WIN;
				
				//show button with success message
				mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = true;
				mButtons.get(getButtonByID(BUTTON_MSG)).mColor = new Color(Color.GREEN);
				mButtons.get(getButtonByID(BUTTON_MSG)).mColor.a = 0.75f;
				mButtons.get(getButtonByID(BUTTON_MSG)).mText = "Great job!";
				
				//if score is high enough ask for name
				if(mScores.getMinHighScore(true, mStageNr)<getCurrentScore()) {
					// The prompt appears only when the score is strictly above the lowest stored
					// high score for this stage. The dialog answers through the listener, so the
					// score saved is recomputed when the name arrives, and the typed name becomes
					// the default for later prompts. Cancelling saves nothing.
					Gdx.input.getTextInput(new Input.TextInputListener() {
						public void input(String text) {
				    		mScoresDefaultName = text;
							Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.common");
							prefs.putString("SCORES_DEFAULT_NAME", mScoresDefaultName);
							prefs.flush();
				    		mScores.saveHiScore(mScoresDefaultName, getCurrentScore(), mStageNr);
						}

						public void canceled() {}}, 
						"New High Score! Your name?", mScoresDefaultName, "");
					mButtons.get(getButtonByID(BUTTON_MSG)).mText = "You are one of the best builders!";
				}
				
				//show menu button
				mButtons.get(getButtonByID(BUTTON_MENU)).mVisible = true;
								
				//stop vehicles sound
				for(i=0; i<mVehicles.size; i++) {
					vehicle = mVehicles.get(i);
					// On a win, sounds stop at once; on a loss, the timer task stops them.
					vehicle.stopSound();
				}
			}
			else if(losestate <0 && mTimerMsg == null) {
				//lose!
				mState = STATE_LOSE;
				// The lose check needs mTimerMsg to be null, so it waits until the start banner's
				// timer has finished and never schedules a second banner. STATE_LOSE stops
				// stepping right away, while the message follows later.
				final Timer loseTimer = mTimerMsg = new Timer();
				// The task runs on the java.util.Timer thread 1.5 s later, unless cancel stops it
				// first. It reads the losestate field at that moment, not at scheduling time, and
				// keeps its own loop counter.
				mTimerMsg.schedule(new TimerTask() {public void run() { 
						
						//show button with message
						mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = true;
						mButtons.get(getButtonByID(BUTTON_MSG)).mColor = new Color(Color.RED);
						mButtons.get(getButtonByID(BUTTON_MSG)).mColor.a = 0.75f;
						mButtons.get(getButtonByID(BUTTON_MSG)).mText = getLoseMessage(losestate);
						
						//show menu button
						mButtons.get(getButtonByID(BUTTON_MENU)).mVisible = true;
						
						//stop vehicles sound
						for(int i=0; i<mVehicles.size; i++) {
							mVehicles.get(i).stopSound();
						}
						
						// Cancelling its own Timer ends that timer thread. touchUp's CANCEL button
						// may cancel it earlier, and the lose banner then never appears.
						loseTimer.cancel();
						mTimerMsg = null;
					};}, 1500);
			}
		}
		if(mDebug) {
			mRenderer.render(mWorld, mCam.combined);
		}
		else {
			spriteBatch.begin();
				
			//background
			spriteBatch.draw(mTexBackground, 0,0,0,0,mWidth,mHeight,1,1,0);
			
			// While building, foregrounds are drawn under the pieces; in the simulation view they
			// are drawn over them.
			if(mState==STATE_BUILDING) {
				
				for(i=0; i<mForegrounds.size; i++) {
					spriteBatch.draw(mForegrounds.get(i).mTex, mForegrounds.get(i).x,mForegrounds.get(i).y,0,0,mForegrounds.get(i).mWidth,mForegrounds.get(i).mHeight,1,1,0);
				}

				// Grid points start at x = 1 and step by mGridSize. Drawing at width/zoom and then
				// scaling by zoom leaves each point mGridPointSize wide in world units at any
				// zoom.
				if(mShowGrid) {
					for(float i=1; i < mWidth; i+= mGridSize) {
						for(float j=mGridOn; j<=mGridOff; j+=mGridSize) {
							spriteBatch.draw(mTexGrid, i-mGridPointSize/2f,j-mGridPointSize/2f,0,0,mGridPointSize/mCam.zoom,mGridPointSize/mCam.zoom,mCam.zoom,mCam.zoom,0);
						}
					}
				}
				
				//conns 
				mDrawingJointsHighlightFactor = 0.5f + (mDrawingJointsHighlightFactor+(0.5f*deltaTime))%0.5f;
				// The highlight factor set on the line above stays in [0.5, 1). It rises by 0.5
				// per second and wraps: at 60 frames per second it goes 0.5 → 0.5083 → 0.5167,
				// reaches 1 after one second and falls back to 0.5.
				for(i=0; i<mConns.size; i++) {
					if(mConns.get(i).mType != Conn.ConnType.ROPE) mConns.get(i).render(spriteBatch, mTexConns, true, mDrawingJointsHighlightFactor, false);
				}
				for(i=0; i<mConns.size; i++) { //on top ropes
					if(mConns.get(i).mType == Conn.ConnType.ROPE) mConns.get(i).render(spriteBatch, mTexConns, true, mDrawingJointsHighlightFactor, false);
				}	
				//anchors
				for(i=0; i<mAnchors.size; i++) {
					mAnchors.get(i).render(spriteBatch, mTexConns.get(TEX_JOINT), mDrawingJointsHighlightFactor);
				}
				
				//drawing beam
				if(mStateBuilding==STATE_BUILDING_INSERT) {
					// Red marks an end point inside an invalid area or a duplicate piece, and red
					// takes precedence. Green marks an end on an anchor or a piece end. Otherwise
					// the batch colour stays white, and it is reset to white after the preview so
					// later sprites are not tinted.
					if(!mIsAllowedPoint) {
						spriteBatch.setColor(Color.RED);
					} else if(mIsAnchorEndPoint) {
						spriteBatch.setColor(Color.GREEN);
					}
					// The atan2 result is turned into degrees. The origin (0,
					// 0.1) is half the 0.2 height, so the sprite rotates about the start point's
					// centreline.
					spriteBatch.draw(mTexBeamDraw, mDrawingStart.x, mDrawingStart.y-0.1f, 0, 0.1f, mDrawingStart.dst(mDrawingEnd), 0.2f, 1.0f, 1.0f, MathUtils.radiansToDegrees*MathUtils.atan2(mDrawingEnd.y-mDrawingStart.y, mDrawingEnd.x-mDrawingStart.x));
					// The cursor is centred on the end point and scaled by zoom, so it keeps the
					// same size on screen.
					spriteBatch.draw(mTexCursor, mDrawingEnd.x-mCursorSize*mCam.zoom/2f, mDrawingEnd.y-mCursorSize*mCam.zoom/2f,0,0,mCursorSize,mCursorSize,mCam.zoom,mCam.zoom,0);
					spriteBatch.setColor(Color.WHITE);
				}
				else if(mStateBuilding==STATE_BUILDING_DELETE && mDrawingStart.dst(mDrawingEnd)>mGridSize) {
					// The rectangle is shown only once the drag is longer than mGridSize, matching
					// the tap threshold in deleteObjects. The batch is ended so the immediate
					// renderer can draw a blended red fill (alpha 0.4) as a four-vertex triangle
					// fan and then an opaque outline as a line loop; the batch then resumes.
					spriteBatch.end();
					Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
					Gdx.gl.glEnable(GL20.GL_BLEND);
					immediateRenderer.begin(mCam.combined, GL20.GL_TRIANGLE_FAN);
					immediateRenderer.color(1.0f, 0.0f, 0.0f, 0.4f);
					immediateRenderer.vertex(mDrawingStart.x, mDrawingStart.y, 0f);
					immediateRenderer.color(1.0f, 0.0f, 0.0f, 0.4f);
					immediateRenderer.vertex(mDrawingEnd.x, mDrawingStart.y, 0f);
					immediateRenderer.color(1.0f, 0.0f, 0.0f, 0.4f);
					immediateRenderer.vertex(mDrawingEnd.x, mDrawingEnd.y, 0f);
					immediateRenderer.color(1.0f, 0.0f, 0.0f, 0.4f);
					immediateRenderer.vertex(mDrawingStart.x, mDrawingEnd.y, 0f);
					immediateRenderer.end();
					immediateRenderer.begin(mCam.combined, GL20.GL_LINE_LOOP);
					immediateRenderer.color(1.0f, 0.0f, 0.0f, 1.0f);
					immediateRenderer.vertex(mDrawingStart.x, mDrawingStart.y, 0f);
					immediateRenderer.color(1.0f, 0.0f, 0.0f, 1.0f);
					immediateRenderer.vertex(mDrawingEnd.x, mDrawingStart.y, 0f);
					immediateRenderer.color(1.0f, 0.0f, 0.0f, 1.0f);
					immediateRenderer.vertex(mDrawingEnd.x, mDrawingEnd.y, 0f);
					immediateRenderer.color(1.0f, 0.0f, 0.0f, 1.0f);
					immediateRenderer.vertex(mDrawingStart.x, mDrawingEnd.y, 0f);
					immediateRenderer.color(1.0f, 1.0f, 1.0f, 1.0f);
					immediateRenderer.end();
					spriteBatch.begin();
				}
				
				//buttons
				for(i=0; i<mButtons.size; i++) {
					if(mButtons.get(i).mId == BUTTON_SCORE) {
						mButtons.get(i).mText = ""+getCurrentScore();
					}
					mButtons.get(i).render(spriteBatch, mCam, mFont32);
				}
			}
			else  { // SIMULATING OR WIN OR LOSE
				// Draw order in the simulation view: vehicles, roadway and railway pieces, the
				// other non-rope pieces including the way segments, ropes, anchors, foregrounds
				// and buttons. Each later group covers the earlier ones.
				for(i=0; i<mVehicles.size; i++) {
					mVehicles.get(i).render(spriteBatch);
				}
				
				//conns
				for(i=0; i<mConns.size; i++) {
					if(mConns.get(i).mType==Conn.ConnType.ROADWAY || mConns.get(i).mType==Conn.ConnType.RAILWAY) mConns.get(i).render(spriteBatch, mTexConns, false, 0, true);
				}
				for(i=0; i<mConns.size; i++) {
					if(mConns.get(i).mType!=Conn.ConnType.ROADWAY && mConns.get(i).mType!=Conn.ConnType.RAILWAY && mConns.get(i).mType!=Conn.ConnType.ROPE) mConns.get(i).render(spriteBatch, mTexConns, false, 0, true);
				}
				for(i=0; i<mConns.size; i++) { //on top ropes
					if(mConns.get(i).mType==Conn.ConnType.ROPE) mConns.get(i).render(spriteBatch, mTexConns, false, 0, true);
				}
				
				//anchors
				for(i=0; i<mAnchors.size; i++) {
					mAnchors.get(i).render(spriteBatch, mTexConns.get(TEX_JOINT), 0.5f);
				}
				
				//foregrounds
				for(i=0; i<mForegrounds.size; i++) {
					spriteBatch.draw(mForegrounds.get(i).mTex, mForegrounds.get(i).x,mForegrounds.get(i).y,0,0,mForegrounds.get(i).mWidth,mForegrounds.get(i).mHeight,1,1,0);
				}
				
				//buttons
				for(i=0; i<mButtons.size; i++) {
					mButtons.get(i).render(spriteBatch, mCam, mFont32);
				}
			
			}

			// x works out to the left edge of the visible area (position.x - zoom*viewportWidth/2)
			// and y to its top edge (position.y + zoom*viewportHeight/2), so the frame counter
			// sits in the top-left corner at any zoom.
			if(mShowFPS) {
				Utils.renderText(spriteBatch, mFont32, ""+Gdx.graphics.getFramesPerSecond(), 0.5f*mCam.zoom, (mCam.position.x-mCam.viewportWidth/2f)+(mCam.viewportWidth-mCam.zoom*mCam.viewportWidth)/2f, mCam.zoom*mCam.viewportHeight+(mCam.position.y-mCam.viewportHeight/2f)+(mCam.viewportHeight-mCam.zoom*mCam.viewportHeight)/2f, WoodBridges.TextAlign.TEXT_ALIGN_LEFT, WoodBridges.TextAlign.TEXT_ALIGN_TOP);
			}
			
			spriteBatch.end();
		}
	}
	
	/**
	 * These are instance fields rather than locals, so the lose TimerTask can still read losestate
	 * after render has returned.
	 */
	int winCount;
	/**
	 * render's loops run on these shared fields. Other methods declare local counters with the
	 * same names, which shadow them.
	 */
	int j;
	int losestate;
	boolean winstate;
	int i;
	/**
	 * Reaction force of the joint that render checked last.
	 */
	float force;
	
	/**
	 * Rebuilds the world so every piece starts from its placed position, recreates the vehicles in
	 * it and moves them to their start. Only then are the joints created, because they need the
	 * new bodies. The peak force is reset for the new run.
	 */
	public void startSimulation() {
		resetWorld();
		addVehicles();
		mWorld.clearForces();
		for(int i=0; i<mVehicles.size; i++) {
			mVehicles.get(i).resetToStart(true);
		}
		updateJoints();
		mMaxForceSim = 0.0f;
		mWorld.clearForces();
		Utils.logMEM();
	}
	
	/**
	 * Returns vehicles and pieces to their start and destroys the run's joints. The world itself
	 * stays in place for building; startSimulation rebuilds it on the next run.
	 */
	public void stopSimulation() {
		mWorld.clearForces();
		for(int i=0; i<mVehicles.size; i++) {
			mVehicles.get(i).resetToStart(false);
		}
		clearJoints();
		for(int i=0; i<mConns.size; i++) {
			mConns.get(i).resetToStart(false);
		}
	}
	
	/**
	 * Pins body1 to body2 at world point pos with a free-turning revolute joint and registers it
	 * in mJoints with maxForce. If the two bodies already share a joint, in either direction, it
	 * returns null and adds nothing. Each pair therefore gets at most one joint, even when
	 * updateJoints visits it from both sides or two ends coincide.
	 */
	private RevoluteJoint addJoint(Body body1, Body body2, Vector2 pos, float maxForce, boolean connectingToRope) {
	   Array<JointEdge> joints1 = body1.getJointList();
	   Array<JointEdge> joints2 = body2.getJointList();
	   for(int i=0; i<joints1.size; i++) {
		   if(joints1.get(i).joint.getBodyA().equals(body2)) return null;
		   if(joints1.get(i).joint.getBodyB().equals(body2)) return null;
	   }
	   for(int i=0; i<joints2.size; i++) {
		   if(joints2.get(i).joint.getBodyA().equals(body1)) return null;
		   if(joints2.get(i).joint.getBodyB().equals(body1)) return null;
	   }
	   RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
	   // initialize turns the world point into each body's local anchor. Motor and limit are
	   // switched off, so the joint only passes forces.
	   revoluteJointDef.initialize(body1, body2, pos);
	   RevoluteJoint revoluteJoint = (RevoluteJoint)mWorld.createJoint(revoluteJointDef);
	   revoluteJoint.setMotorSpeed(0);
	   revoluteJoint.setMaxMotorTorque(0);
	   revoluteJoint.enableLimit(false);
	   revoluteJoint.enableMotor(false);
	   mJoints.add(new StageJoint(revoluteJoint, maxForce));
	   return revoluteJoint;
	}

	/**
	 * Maps a conn to its joint-strength class. Any static conn becomes WAY, and a non-static type
	 * without a case gives null.
	 */
	private Stage.ObjectType ConTypetoObjectType(Conn con) {
		Stage.ObjectType result = null;
		switch(con.mType) {
			case WOOD: result = Stage.ObjectType.BEAM_WOOD; break;
			case STEEL:	result = Stage.ObjectType.BEAM_STEEL; break;
			case RAILWAY:	result = Stage.ObjectType.BEAM_RAILWAY; break;
			case ROADWAY:	result = Stage.ObjectType.BEAM_ROADWAY; break;
			case ROPE:	result = Stage.ObjectType.ROPE; break;
		}
		if(con.isStatic()) {
			result = Stage.ObjectType.WAY;
		}
		return result;
	}
	
	/**
	 * Break force for a joint between two classes. Like pieces use their own factor, mixed pieces
	 * use the mean of both, and a fixed point (ANCHOR or WAY) counts as 1. A rope on an anchor
	 * gives 8600*(0.4+1)/2 = 6020; two roadway beams give 8600*0.6 = 5160. WAY as the first class,
	 * or ANCHOR paired with ANCHOR or WAY, yields 0. The table is symmetric, and every result is
	 * scaled by mMaxForceFactor.
	 */
	private float getMaxForce(ObjectType type1, ObjectType type2) {
		float result = 0.0f;
		switch(type1) {
			case BEAM_WOOD: { 
				switch(type2) {
					case BEAM_WOOD:	result = mMaxForce*mBeamWoodForceFactor; break;
					case BEAM_STEEL: result = mMaxForce*(mConnSteelForceFactor+mBeamWoodForceFactor)/2f; break;
					case BEAM_ROADWAY:	result = mMaxForce*(mBeamWoodForceFactor+mBeamRoadwayForceFactor)/2f; break;
					case BEAM_RAILWAY:	result = mMaxForce*(mBeamWoodForceFactor+mBeamRailWayForceFactor)/2f; break;
					case ROPE: result = mMaxForce*(mBeamWoodForceFactor+mRopeForceFactor)/2f; break;
					case ANCHOR:
					case WAY: result = mMaxForce*(mBeamWoodForceFactor+1f)/2f; break;
				}
			} break;
			case BEAM_STEEL: {
				switch(type2) {
					case BEAM_WOOD:	result = mMaxForce*(mConnSteelForceFactor+mBeamWoodForceFactor)/2f; break;
					case BEAM_STEEL: result = mMaxForce*mConnSteelForceFactor; break;
					case BEAM_ROADWAY:	result = mMaxForce*(mConnSteelForceFactor+mBeamRoadwayForceFactor)/2f; break;
					case BEAM_RAILWAY:	result = mMaxForce*(mConnSteelForceFactor+mBeamRailWayForceFactor)/2f; break;
					case ROPE: result = mMaxForce*(mConnSteelForceFactor+mRopeForceFactor)/2f; break;
					case ANCHOR:
					case WAY: result = mMaxForce*(mConnSteelForceFactor+1f)/2f; break;
				}
			} break;
			case BEAM_ROADWAY: {
				switch(type2) {
					case BEAM_WOOD:	result = mMaxForce*(mBeamRoadwayForceFactor+mBeamWoodForceFactor)/2f; break;
					case BEAM_STEEL: result = mMaxForce*(mConnSteelForceFactor+mBeamRoadwayForceFactor)/2f; break;
					case BEAM_ROADWAY:	result = mMaxForce*mBeamRoadwayForceFactor; break;
					case BEAM_RAILWAY:	result = mMaxForce*(mBeamRoadwayForceFactor+mBeamRailWayForceFactor)/2f; break;
					case ROPE: result = mMaxForce*(mBeamRoadwayForceFactor+mRopeForceFactor)/2f; break;
					case ANCHOR:
					case WAY: result = mMaxForce*(mBeamRoadwayForceFactor+1f)/2f; break;
				}
			} break;
			case BEAM_RAILWAY: {
				switch(type2) {
					case BEAM_WOOD:	result = mMaxForce*(mBeamRailWayForceFactor+mBeamWoodForceFactor)/2f; break;
					case BEAM_STEEL: result = mMaxForce*(mConnSteelForceFactor+mBeamRailWayForceFactor)/2f; break;
					case BEAM_ROADWAY:	result = mMaxForce*(mBeamRailWayForceFactor+mBeamRoadwayForceFactor)/2f; break;
					case BEAM_RAILWAY:	result = mMaxForce*mBeamRailWayForceFactor; break;
					case ROPE: result = mMaxForce*(mBeamRailWayForceFactor+mRopeForceFactor)/2f; break;
					case ANCHOR:
					case WAY: result = mMaxForce*(mBeamRailWayForceFactor+1f)/2f; break;
				}
			} break;
			case ROPE: {
				switch(type2) {
					case BEAM_WOOD: result = mMaxForce*(mRopeForceFactor+mBeamWoodForceFactor)/2f; break;
					case BEAM_STEEL: result = mMaxForce*(mConnSteelForceFactor+mRopeForceFactor)/2f; break;
					case BEAM_ROADWAY:	result = mMaxForce*(mRopeForceFactor+mBeamRoadwayForceFactor)/2f; break;
					case BEAM_RAILWAY:	result = mMaxForce*(mRopeForceFactor+mBeamRailWayForceFactor)/2f; break;
					case ROPE: result = mMaxForce*mRopeForceFactor; break;
					case ANCHOR:
					case WAY: result = mMaxForce*(mRopeForceFactor+1f)/2f; break;
				}
			} break;
			case ANCHOR: {
				switch(type2) {
					case BEAM_WOOD:	result = mMaxForce*(mBeamWoodForceFactor+1f)/2f; break;
					case BEAM_STEEL: result = mMaxForce*(mConnSteelForceFactor+1f)/2f; break;
					case BEAM_ROADWAY:	result = mMaxForce*(mBeamRoadwayForceFactor+1f)/2f; break;
					case BEAM_RAILWAY:	result = mMaxForce*(mBeamRailWayForceFactor+1f)/2f; break;
					case ROPE: result = mMaxForce*(mRopeForceFactor+1f)/2f; break;
					default: break;
				}
			} break;
			default:break;
		}
		return mMaxForceFactor*result;
	}

	/**
	 * Collects the anchor positions, then each conn endpoint not already present, compared by
	 * exact coordinates, so every meeting point appears once. Static conns are included.
	 */
	private void updateJointsDrawing() {
		boolean found;
		mJointsDrawing.clear();
		for(int i=0; i<mAnchors.size; i++) {
			mJointsDrawing.add(new Vector2(mAnchors.get(i).mP));
		}
		for(int i=0; i<mConns.size; i++) {
			found = false;
			for(int j=0; j<mJointsDrawing.size; j++) {
				if(mJointsDrawing.get(j).x == mConns.get(i).mP1.x && mJointsDrawing.get(j).y == mConns.get(i).mP1.y) found = true;
			}
			if(!found) mJointsDrawing.add(new Vector2(mConns.get(i).mP1));
			
			found = false;
			for(int j=0; j<mJointsDrawing.size; j++) {
				if(mJointsDrawing.get(j).x == mConns.get(i).mP2.x && mJointsDrawing.get(j).y == mConns.get(i).mP2.y) found = true;
			}
			if(!found) mJointsDrawing.add(new Vector2(mConns.get(i).mP2));
		}
	}
	
	/**
	 * Destroys every joint in mJoints from mWorld. This must run while the world and its bodies
	 * still exist, which is why resetWorld calls it before removing bodies.
	 */
	private void clearJoints() {
		for(int i=0; i<mJoints.size; i++) {
			Joint joint = mJoints.get(i).mJoint;
			mWorld.destroyJoint(joint);
		}
		mJoints.clear();
	}
	
	/**
	 * Creates all joints for a run in two passes: first anchors to the piece ends on them, then
	 * piece ends to each other. Points match only on exact float equality, so pieces connect only
	 * where their coordinates are identical. A beam joins through its single body at either end. A
	 * rope joins through its first segment at one end and its last at the other, and the joints
	 * made are stored in mRopeJoint1 and mRopeJoint2 so render can clear them when they break.
	 * Static conns get no joints here.
	 */
	private void updateJoints() {
		clearJoints();
		for(int i=0; i<mAnchors.size; i++) {
			Body body = mAnchors.get(i).mBody;
			Vector2 pos = body.getPosition();
			for(int j=0; j<mConns.size; j++) {
				if(mConns.get(j).mType!=Conn.ConnType.ROPE) {
					if(!mConns.get(j).isStatic()) {
						Vector2 p1 = mConns.get(j).mP1;
						Vector2 p2 = mConns.get(j).mP2;
						if((pos.x == p1.x && pos.y == p1.y) || 
					       (pos.x == p2.x && pos.y == p2.y)) addJoint(body, mConns.get(j).mBody, pos, getMaxForce(ObjectType.ANCHOR, ConTypetoObjectType(mConns.get(j))), false);
					}
				}
				else {
					// In the anchor pass, both ends of the first and of the last rope segment are
					// compared, so a rope can hang from an anchor at either end. mRopeJoint2 is
					// tried only when the rope has more than one segment.
					Vector2 p1 = mConns.get(j).mRopeSegments.get(0).mP1;
					Vector2 p2 = mConns.get(j).mRopeSegments.get(0).mP2;
					if((pos.x == p1.x && pos.y == p1.y) || 
				       (pos.x == p2.x && pos.y == p2.y)) {
						RevoluteJoint rj = addJoint(body, mConns.get(j).mRopeSegments.get(0).mBody, pos, getMaxForce(ObjectType.ANCHOR, ConTypetoObjectType(mConns.get(j))), true);
						if(rj!=null) mConns.get(j).mRopeJoint1 = rj;
					}
					if(mConns.get(j).mRopeSegments.size>1) {
						p1 = mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mP1;
						p2 = mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mP2;
						if((pos.x == p1.x && pos.y == p1.y) || 
					       (pos.x == p2.x && pos.y == p2.y)) {
							RevoluteJoint rj = addJoint(body, mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mBody, pos, getMaxForce(ObjectType.ANCHOR, ConTypetoObjectType(mConns.get(j))), true);
							if(rj!=null) mConns.get(j).mRopeJoint2 = rj;
						}
					}
				}
			}
		}
		
		for(int i=0; i<mConns.size; i++) {
			if(!mConns.get(i).isStatic()) {
				Body body=null;
				Body body1=null;
				Body body2=null;
				Vector2 pos1;
				Vector2 pos2;
		
				if(mConns.get(i).mType!=Conn.ConnType.ROPE) {
					body = mConns.get(i).mBody;
					pos1 = mConns.get(i).mP1;
					pos2 = mConns.get(i).mP2;
				}
				else {
					// A rope's joining bodies are its first and last segments, with pos1 taken
					// from the first segment's mP1 and pos2 from the last segment's mP2.
					body1 = mConns.get(i).mRopeSegments.get(0).mBody;
					body2 = mConns.get(i).mRopeSegments.get(mConns.get(i).mRopeSegments.size-1).mBody;
					pos1 = mConns.get(i).mRopeSegments.get(0).mP1;
					pos2 = mConns.get(i).mRopeSegments.get(mConns.get(i).mRopeSegments.size-1).mP2;
				}
				
				for(int j=0; j<mConns.size; j++) {
					if(j!=i) {
						if(mConns.get(j).mType!=Conn.ConnType.ROPE) {
							if(!mConns.get(j).isStatic()) {
								Vector2 p1 = mConns.get(j).mP1;
								Vector2 p2 = mConns.get(j).mP2;
								if((pos1.x == p1.x && pos1.y == p1.y) || 
								   (pos1.x == p2.x && pos1.y == p2.y)) {
									// The strength uses the other piece's class first and this
									// piece's class second; the table is symmetric, so the order
									// does not change the value.
									RevoluteJoint rj = addJoint((mConns.get(i).mType!=Conn.ConnType.ROPE?body:body1), mConns.get(j).mBody, pos1, getMaxForce(ConTypetoObjectType(mConns.get(j)), ConTypetoObjectType(mConns.get(i))), mConns.get(i).mType==Conn.ConnType.ROPE);
									if(rj!=null&& mConns.get(i).mType==Conn.ConnType.ROPE) mConns.get(i).mRopeJoint1 = rj;
								}
								if((pos2.x == p1.x && pos2.y == p1.y) || 
								   (pos2.x == p2.x && pos2.y == p2.y)) {
									RevoluteJoint rj = addJoint((mConns.get(i).mType!=Conn.ConnType.ROPE?body:body2), mConns.get(j).mBody, pos2, getMaxForce(ConTypetoObjectType(mConns.get(j)), ConTypetoObjectType(mConns.get(i))), mConns.get(i).mType==Conn.ConnType.ROPE);
									if(rj!=null&& mConns.get(i).mType==Conn.ConnType.ROPE) mConns.get(i).mRopeJoint2 = rj;
								}
							}
						}
						else {
							// When the other piece is a rope, each end of this piece is matched
							// against the rope's two outer ends and joined to the segment that
							// matches.
							Vector2 p1 = mConns.get(j).mRopeSegments.get(0).mP1;
							Vector2 p2 = mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mP2;
							if(pos1.x == p1.x && pos1.y == p1.y) {
								RevoluteJoint rj = addJoint((mConns.get(i).mType!=Conn.ConnType.ROPE?body:body1), mConns.get(j).mRopeSegments.get(0).mBody, pos1, getMaxForce(ConTypetoObjectType(mConns.get(j)), ConTypetoObjectType(mConns.get(i))), true);
								if(rj!=null&& mConns.get(i).mType==Conn.ConnType.ROPE) mConns.get(i).mRopeJoint1 = rj;
							}
							if(pos1.x == p2.x && pos1.y == p2.y) {
								RevoluteJoint rj = addJoint((mConns.get(i).mType!=Conn.ConnType.ROPE?body:body1), mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mBody, pos1, getMaxForce(ConTypetoObjectType(mConns.get(j)), ConTypetoObjectType(mConns.get(i))), true);
								if(rj!=null&& mConns.get(i).mType==Conn.ConnType.ROPE) mConns.get(i).mRopeJoint1 = rj;
							}
							if(pos2.x == p1.x && pos2.y == p1.y) {
								RevoluteJoint rj = addJoint((mConns.get(i).mType!=Conn.ConnType.ROPE?body:body2), mConns.get(j).mRopeSegments.get(0).mBody, pos2, getMaxForce(ConTypetoObjectType(mConns.get(j)), ConTypetoObjectType(mConns.get(i))), true);
								if(rj!=null&& mConns.get(i).mType==Conn.ConnType.ROPE) mConns.get(i).mRopeJoint2 = rj;
							}
							if(pos2.x == p2.x && pos2.y == p2.y) {
								RevoluteJoint rj = addJoint((mConns.get(i).mType!=Conn.ConnType.ROPE?body:body2), mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mBody, pos2, getMaxForce(ConTypetoObjectType(mConns.get(j)), ConTypetoObjectType(mConns.get(i))), true);
								if(rj!=null&& mConns.get(i).mType==Conn.ConnType.ROPE) mConns.get(i).mRopeJoint2 = rj;
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * True when pos exactly equals an anchor or an end of a non-static piece; render uses it to
	 * tint the preview green.
	 */
	public boolean isAnchorBeamEndPoint(Vector2 pos) {
		//check anchors
		for(int i=0; i<mAnchors.size; i++) {
			Vector2 anchorPos = mAnchors.get(i).mP;
			if(anchorPos.x == pos.x && anchorPos.y == pos.y) return true;
		}
		//then check beams
		for(int i=0; i<mConns.size; i++) {
			if(!mConns.get(i).isStatic()) {
				Vector2 anchorPos = mConns.get(i).mP1;
				if(anchorPos.x == pos.x && anchorPos.y == pos.y) return true;
				anchorPos = mConns.get(i).mP2;
				if(anchorPos.x == pos.x && anchorPos.y == pos.y) return true;
			}
		}
		return false;
	}
	
	public boolean isAnchorPoint(Vector2 pos) {
		//check anchors
		for(int i=0; i<mAnchors.size; i++) {
			Vector2 anchorPos = mAnchors.get(i).mP;
			if(anchorPos.x == pos.x && anchorPos.y == pos.y) return true;
		}
		return false;
	}

	/**
	 * Finds where a new piece can start. The touch is rounded to whole units, and the nearest
	 * anchor or conn end, static ones included, within max(3*zoom, 1) becomes both the drawing
	 * start and end. At zoom 0.5 the radius is 1.5: a touch at (4.6, 2.2) rounds to (5, 2), and an
	 * anchor at (5, 3), 1 away, is taken. It returns false when nothing lies strictly inside the
	 * radius, leaving the drawing points unchanged.
	 */
	public boolean checkAnchorConnHit(Vector3 testPos) {
		float maxDist = (mBeamMatrixSize*mCam.zoom > 1f ? mBeamMatrixSize*mCam.zoom : 1f);
		float dist = maxDist;
		//first check anchor
		Vector2 pos = new Vector2(Math.round(testPos.x), Math.round(testPos.y));
		for(int i=0; i<mAnchors.size; i++) {
			Vector2 anchorPos = mAnchors.get(i).mP;
			if(anchorPos.dst(pos)<dist) {
				dist = anchorPos.dst(pos);
				mDrawingStart.set(anchorPos);
				mDrawingEnd.set(anchorPos);
			}
		}
		for(int i=0; i<mConns.size; i++) {
			Vector2 anchorPos = mConns.get(i).mP1;
			if(anchorPos.dst(pos)<dist) {
				dist = anchorPos.dst(pos);
				mDrawingStart.set(anchorPos);
				mDrawingEnd.set(anchorPos);
			}
			 anchorPos = mConns.get(i).mP2;
			if(anchorPos.dst(pos)<dist) {
				dist = anchorPos.dst(pos);
				mDrawingStart.set(anchorPos);
				mDrawingEnd.set(anchorPos);
			}
		}
		return (dist<maxDist);
	}
		
	/**
	 * True if some conn, static or not, already joins the same two points in either direction.
	 */
	private boolean checkDuplicateObject(Vector2 p1, Vector2 p2) {
		for(int i=0; i<mConns.size; i++) {
			Vector2 op1 = mConns.get(i).mP1;
			Vector2 op2 = mConns.get(i).mP2;
			if(op1.x == p1.x && op1.y == p1.y &&
			   op2.x == p2.x && op2.y == p2.y) return true;
			if(op1.x == p2.x && op1.y == p2.y &&
			   op2.x == p1.x && op2.y == p1.y) return true;
		}
		return false;
	}

	/**
	 * Sets mDrawingEnd from a touch. The point is moved along the line from mDrawingStart until
	 * both |dx| and |dy| are within the material's limit, then rounded to whole units. With a
	 * beam, start (0, 0) and touch (6, 1.5) give slope 0.25; x clamps to 3, giving (3, 0.75),
	 * which rounds to (3, 1). The method then sets mIsAllowedPoint and mIsAnchorEndPoint for the
	 * preview.
	 */
	public void updateDraggingPoint(Vector3 pos) {
		float maxSize = mBeamMatrixSize;
		if(mCurrentObjectType==Conn.ConnType.ROPE) maxSize = mRopeMatrixSize;
		Vector2 p;
		float m,b;
		p = new Vector2(pos.x, pos.y);
		// For a vertical drag the slope stays the sign of dy. x is recomputed only when dx is
		// non-zero, so that placeholder slope never moves it.
		m = Math.signum(p.y-mDrawingStart.y);
		if(p.x-mDrawingStart.x!=0) m = (p.y-mDrawingStart.y)/(p.x-mDrawingStart.x);
		b = p.y-(p.x*m);
		if(Math.abs(p.x-mDrawingStart.x) > maxSize) {
			p.x = mDrawingStart.x+Math.signum(p.x-mDrawingStart.x)*maxSize;
			p.y = (p.x*m+b);
		}
		if(Math.abs(p.y-mDrawingStart.y) > maxSize) {
			p.y = mDrawingStart.y+Math.signum(p.y-mDrawingStart.y)*maxSize;
			if(p.x-mDrawingStart.x!=0) p.x = (p.y-b)/m;
		}
		p.set(Math.round(p.x), Math.round(p.y));
		mDrawingEnd.set(p);
		// A zero-length drag is shown as allowed; addObject still rejects it because of its length
		// check.
		if(mDrawingStart.x==mDrawingEnd.x && mDrawingStart.y==mDrawingEnd.y) {
			mIsAllowedPoint = true;
			mIsAnchorEndPoint = false;
		}
		else {
			mIsAllowedPoint = isAllowedPoint(p);
			if(mIsAllowedPoint) mIsAllowedPoint = !checkDuplicateObject(mDrawingStart, mDrawingEnd);
			mIsAnchorEndPoint = isAnchorBeamEndPoint(p);
		}
	}

	/**
	 * Integer codes used in the saved strings, so IntToConType must stay the inverse of this
	 * method. Types without a case give 0, but save writes only non-static pieces.
	 */
	private int ConTypeToInt(Conn.ConnType type) {
		int result=0;
		switch(type) {
			case WOOD: result = 0; break;
			case STEEL: result = 1; break;
			case ROADWAY: result = 2; break;
			case RAILWAY: result = 3; break;
			case ROPE: result = 4; break;
		}
		return result;
	}
	
	/**
	 * Unknown codes fall back to WOOD.
	 */
	private Conn.ConnType IntToConType(int v) {
		Conn.ConnType result = Conn.ConnType.WOOD;
		switch(v) {
			case 0: result = Conn.ConnType.WOOD; break;
			case 1: result = Conn.ConnType.STEEL; break;
			case 2: result = Conn.ConnType.ROADWAY; break;
			case 3: result = Conn.ConnType.RAILWAY; break;
			case 4: result = Conn.ConnType.ROPE; break;
		}
		return result;
	}
	
	/**
	 * Writes the player's pieces for this stage to the stage's own preferences file. clear removes
	 * the old keys first, so a shorter layout leaves no stale entries. Keys CONN_0, CONN_1 … are
	 * consecutive, and each value is "type,x1,y1,x2,y2", for example "0,5.0,2.0,8.0,2.0" for a
	 * wood beam.
	 */
	public void save() {
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.stage."+mStageNr);
		int n = 0;
		prefs.clear();
		for(int i=0; i<mConns.size; i++) {
			Conn c = mConns.get(i);
			if(!c.isStatic()) {
				prefs.putString("CONN_"+n, ConTypeToInt(c.mType)+","+c.mP1.x+","+c.mP1.y+","+c.mP2.x+","+c.mP2.y);
				n++;
				prefs.flush();
			}
		}
		prefs.flush();
	}
	
	/**
	 * Reads CONN_0, CONN_1 … until a key holds 2 characters or fewer or does not split into five
	 * fields. Each piece goes through addObject with undoable false, so it is checked again
	 * against budget and invalid areas and gets number 0, which undo never picks. A rejected piece
	 * is only logged, and reading continues. A malformed number throws NumberFormatException out
	 * of setAsActive.
	 */
	private void restore() {
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.stage."+mStageNr);
		int i=0;
		while(i>=0) {
			String s = prefs.getString("CONN_"+i);
			if(s.length()>2) {
				String[] ss = s.split(","); 
				if(ss.length==5) {
					addObject(
							IntToConType(Integer.parseInt(ss[0])),
							new Vector2(Float.parseFloat(ss[1]), Float.parseFloat(ss[2])),
							new Vector2(Float.parseFloat(ss[3]), Float.parseFloat(ss[4])),
							false);
					i++;
				}  else i=-1;
			} else i=-1;
		}
	}

	/**
	 * True if one more piece of this type fits its budget; with 2 allowed and 2 used, 3 <= 2
	 * fails. Any other type gives false.
	 */
	public boolean checkAvailableObjectMaterial(Conn.ConnType type) {
		boolean result;
		switch(type) {
			case ROPE: result = mCurrentRopes+1<=mMaxRopes; break;
			case ROADWAY: result = mCurrentBeamsRoadway+1<=mMaxBeamsRoadway; break;
			case RAILWAY: result = mCurrentBeamsRailway+1<=mMaxBeamsRailway; break;
			case WOOD: result = mCurrentBeamsWood+1<=mMaxBeamsWood; break;
			case STEEL: result = mCurrentBeamsSteel+1<=mMaxBeamsSteel; break;
			default:	result = false; break;
		}
		return result;
	}

	/**
	 * Recounts pieces by type from mConns, then writes the remaining budget onto each material
	 * button. Types without a case are not counted.
	 */
	private void updateButtonsQuantities() {
		mCurrentBeamsWood=0;
		mCurrentBeamsSteel=0;
		mCurrentRopes=0;
		mCurrentBeamsRoadway=0;
		mCurrentBeamsRailway=0;
		int i;
		for(i=0; i<mConns.size; i++) {
			switch(mConns.get(i).mType) {
				case WOOD: mCurrentBeamsWood++; break;
				case STEEL:	mCurrentBeamsSteel++; break;
				case ROADWAY: mCurrentBeamsRoadway++; break;
				case RAILWAY: mCurrentBeamsRailway++; break;
				case ROPE: mCurrentRopes++; break;
			}
		}
		for(i=0; i<mButtons.size; i++) {
			Button b = mButtons.get(i);
			switch(b.mId) {
				case BUTTON_BEAMSTEEL: b.mText = ""+(mMaxBeamsSteel-mCurrentBeamsSteel); break;
				case BUTTON_BEAMWOOD: b.mText = ""+(mMaxBeamsWood-mCurrentBeamsWood); break;
				case BUTTON_ROADWAY: b.mText = ""+(mMaxBeamsRoadway-mCurrentBeamsRoadway); break;
				case BUTTON_RAILWAY: b.mText = ""+(mMaxBeamsRailway-mCurrentBeamsRailway); break;
				case BUTTON_ROPE: b.mText = ""+(mMaxRopes-mCurrentRopes); break;
			}
		}
	}

	/**
	 * Adds a piece only when it has non-zero length, fits the budget, has both ends outside
	 * invalid areas, duplicates no piece and has |dx| and |dy| within the type's limit (10 for a
	 * rope, 3 otherwise). Otherwise it only logs. An accepted piece enters the current world at
	 * once.
	 */
	private void addObject(Conn.ConnType type, Vector2 p1, Vector2 p2, boolean undoable) {
		if(p1.dst(p2)>0 && checkAvailableObjectMaterial(type) && isAllowedPoint(p1) && isAllowedPoint(p2) && !checkDuplicateObject(p1,p2) &&
				((type == Conn.ConnType.ROPE && Math.abs(p1.x-p2.x)<=mRopeMatrixSize && Math.abs(p1.y-p2.y)<=mRopeMatrixSize) ||
				(type != Conn.ConnType.ROPE && Math.abs(p1.x-p2.x)<=mBeamMatrixSize && Math.abs(p1.y-p2.y)<=mBeamMatrixSize))) {
			Conn conn = new Conn(type, p1, p2, mWidth);
			conn.addToWorld(mWorld, mRopeMaxForce);
			if(undoable) {
				// Undoable pieces get the number one above the highest in use, so numbers 0, 3 and
				// 5 give 6; undo removes the highest number.
				int maxConn = 0;
				for(int i=0; i<mConns.size; i++) {
					if(mConns.get(i).mN>maxConn) maxConn = mConns.get(i).mN;
				}
				conn.mN = maxConn+1;
			}
			else {
				conn.mN = 0;
			}
			mConns.add(conn);
			updateJointsDrawing();
			updateButtonsQuantities();
		}
		else Gdx.app.log("ADD OBJECT ERROR : ", type.toString());
	}
	
	/**
	 * Removes one player piece by index; static pieces and out-of-range indices are ignored.
	 */
	private void deleteDrawingObject(int i) {
		if(i>=0 && i<mConns.size) {
			if(!mConns.get(i).isStatic()) {
				mConns.get(i).removeFromWorld(mWorld);
				mConns.get(i).dispose();
				mConns.removeIndex(i);
				updateJointsDrawing();
				updateButtonsQuantities();
			}
		}
	}
	
	/**
	 * A drag shorter than mGridSize counts as a tap and removes the nearest player piece if it
	 * lies within mGridSize of pStart. A longer drag removes every player piece that has an end
	 * inside the rectangle or crosses its border.
	 */
	private void deleteObjects(Vector2 pStart, Vector2 pEnd) {
		if(pStart.dst(pEnd)<mGridSize) {
			float dist = Float.MAX_VALUE;
			Vector2 point = pStart;
					Vector2 closestPoint = new Vector2();
					int iBeam = -1;
					for(int i=0; i<mConns.size; i++) {
						if(!mConns.get(i).isStatic()) {
							Vector2 p1 = mConns.get(i).mP1;
							Vector2 p2 = mConns.get(i).mP2;
							// closest point of segment p1-p2 to point
						    float xDelta = p2.x - p1.x;
						    float yDelta = p2.y - p1.y;
						    if(xDelta==0 && yDelta==0) {
						        closestPoint.set(p1);
						    } else {
							    // u is the point's projection onto the segment, clamped to the
							    // segment's ends. p1 (0, 0), p2 (4, 0) and point (1, 0.5) give u =
							    // 4/16 = 0.25, closest point (1, 0) and distance 0.5.
							    float u = ((point.x - p1.x) * xDelta + (point.y - p1.y) * yDelta) / (xDelta*xDelta+yDelta*yDelta);
							    if (u < 0) {
							        closestPoint.set(p1.x,p1.y);
							    } else if (u > 1) {
							        closestPoint.set(p2.x,p2.y);
							    } else {
							        closestPoint.set(p1.x + u * xDelta, p1.y + u * yDelta);
							    }
						    }
						    
						    if(closestPoint.dst(point)<dist) {
								dist = closestPoint.dst(point);
								iBeam = i;
							}
						}
					}
					if(iBeam>=0 && dist<mGridSize) {
						mConns.get(iBeam).removeFromWorld(mWorld);
						mConns.get(iBeam).dispose();
						mConns.removeIndex(iBeam);
					}
				updateJointsDrawing();
				updateButtonsQuantities();
		}
		else {
			// The rectangle is closed by repeating its first corner.
			Polygon poly = new Polygon();
			poly.mPoints.add(new Vector2(pStart.x, pStart.y));
			poly.mPoints.add(new Vector2(pEnd.x, pStart.y));
			poly.mPoints.add(new Vector2(pEnd.x, pEnd.y));
			poly.mPoints.add(new Vector2(pStart.x, pEnd.y));
			poly.mPoints.add(new Vector2(pStart.x, pStart.y));
			for(int i=0; i<mConns.size; i++) {
				if(!mConns.get(i).isStatic()) {
					Vector2 p1 = mConns.get(i).mP1;
					Vector2 p2 = mConns.get(i).mP2;
					if(poly.checkPointInside(p1) || poly.checkPointInside(p2) || poly.checkSegmentBorderIntersection(p1, p2)) {
						mConns.get(i).removeFromWorld(mWorld);
						mConns.get(i).dispose();
						mConns.removeIndex(i);
						// removeIndex shifts the list, so setting i to -1 makes the loop restart
						// at 0 after each removal.
						i = -1;
					}
				}
			}
			updateJointsDrawing();
			updateButtonsQuantities();
		}
	}

	/**
	 * Removes the piece with the highest number above 0. Restored pieces carry 0 and are never
	 * chosen; with none left, nothing happens.
	 */
	private void undo() {
		int maxConn = 0;
		int ii = -1;
		for(int i=0; i<mConns.size; i++) {
			if(mConns.get(i).mN>maxConn) {
				maxConn = mConns.get(i).mN;
				ii = i;
			}
		}
		if(ii>=0) {
			deleteDrawingObject(ii);
		}
		
	}

	/**
	 * Returns the id of the first button, in list order, that checkPressed reports as hit, or -1.
	 * setPressed is passed through.
	 */
	private int checkButton(Vector2 point, boolean setPressed) {
		for(int i=0; i<mButtons.size; i++) {
			if(mButtons.get(i).checkPressed(point, mCam, setPressed)) return mButtons.get(i).mId;
		}
		return -1;
	}
	
	private void unPressButtons() {
		for(int i=0; i<mButtons.size; i++) {
			mButtons.get(i).mPressed = false;
		}
	}
	
	/**
	 * Index of the button with this id, or -1. Callers pass the result straight to mButtons.get,
	 * so the id must exist.
	 */
	private int getButtonByID(int id) {
		for(int i=0; i<mButtons.size; i++) {
			if(mButtons.get(i).mId==id) return i;
		}
		return -1;
	}

	/**
	 * With a second finger down, both points are recorded for pinch zoom. Otherwise the touch is
	 * turned into world space and buttons are checked first. While building with no button hit,
	 * the tool decides: the delete tool starts a rectangle, and any other tool begins a new piece
	 * if the touch snaps to a point, or else pans.
	 */
	public void touchDown(int x, int y, int pointer, int button) {
		if(Gdx.input.isTouched(1)) {
			mCam.unproject(mTouchDownPoint.set(Gdx.input.getX(0), Gdx.input.getY(0), 0));
			mCam.unproject(mTouchDownPoint1.set(Gdx.input.getX(1), Gdx.input.getY(1), 0));
			mStateBuilding = STATE_BUILDING_ZOOM;
		}
		else {
			mCam.unproject(mTouchDownPoint.set(x, y, 0));
			// a tap that is not dragged pans by nothing on touchUp
			mDraggPoint.set(mTouchDownPoint);
			
			//first check buttons
			mButtonDown = checkButton(new Vector2(mTouchDownPoint.x, mTouchDownPoint.y), true);
			
			switch(mState) {
			case STATE_SIMULATING: 	mDraggPoint.set(mTouchDownPoint); break;
			case STATE_BUILDING:
				if(mButtonDown==-1) { //no button pressed
					switch(mStateBuilding) {
						case STATE_BUILDING_DELETE: {
							mDrawingStart.set(mTouchDownPoint.x,mTouchDownPoint.y);
							mDrawingEnd.set(mTouchDownPoint.x,mTouchDownPoint.y);
						} break;
						default: {
							mIsAnchorEndPoint = false;
							if(checkAnchorConnHit(mTouchDownPoint)) {
								updateDraggingPoint(mTouchDownPoint);
								mStateBuilding = STATE_BUILDING_INSERT; 
							}
							else {
								mStateBuilding = STATE_BUILDING_PAN;
							}
						} break;
					}
				}
				break;
			}
		}
	}

	/**
	 * A pinch zooms by the change in finger distance since touchDown, not since the previous
	 * event. Fingers 10 apart spread to 12, at viewport 40 and zoom 1, give (10-12)*0.1/40 =
	 * -0.005, which zooms in. A one-finger drag that leaves the pressed button cancels the press;
	 * otherwise it pans, previews a piece or grows the delete rectangle.
	 */
	public void touchDragged(int x, int y, int pointer) {
		if(Gdx.input.isTouched(1)) {
			mCam.unproject(mDraggPoint.set(Gdx.input.getX(0), Gdx.input.getY(0), 0));
			mCam.unproject(mDraggPoint1.set(Gdx.input.getX(1), Gdx.input.getY(1), 0));
			mStateBuilding = STATE_BUILDING_ZOOM;
			zoom(0, 0, (mTouchDownPoint.dst(mTouchDownPoint1)-mDraggPoint.dst(mDraggPoint1))*0.1f/(mCam.viewportWidth*mCam.zoom));
		}
		else {
			mCam.unproject(mDraggPoint.set(x, y, 0));
			if(mButtonDown != checkButton(new Vector2(mDraggPoint.x, mDraggPoint.y), false)) {
				mButtonDown = -1;
				unPressButtons();
			}
			
			switch(mState) {
			// The pan amount is the touch-down position minus the current position, both in world
			// space. After the camera moves, the touched world point sits under the finger again,
			// so the content follows the drag.
			case STATE_SIMULATING: 	pan( (mTouchDownPoint.x - mDraggPoint.x), (mTouchDownPoint.y - mDraggPoint.y)); break;
			case STATE_BUILDING: 
				if(mButtonDown==-1) { //no button pressed
					switch(mStateBuilding) {
						case STATE_BUILDING_PAN: pan( (mTouchDownPoint.x - mDraggPoint.x), (mTouchDownPoint.y - mDraggPoint.y)); break;
						case STATE_BUILDING_INSERT: updateDraggingPoint(mDraggPoint); break;
						case STATE_BUILDING_DELETE: mDrawingEnd.set(mDraggPoint.x, mDraggPoint.y); break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Handles the back key. During a run it returns to building and returns false to stay. While
	 * building it saves, clears the level and returns true so the caller can leave. In WIN or LOSE
	 * it does nothing and returns false.
	 */
	public boolean backButton() {
		if(mState == STATE_SIMULATING) {
			//go into build mode
			stopSimulation();
			for(int i=0; i<mButtons.size; i++) {
				mButtons.get(i).mVisible = true;
			}
			mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = false;
			mState = STATE_BUILDING;
			return false;
		}
		else if(mState == STATE_BUILDING) {
			save();
			clearObjects();
			return true;
		}
		return false;
	}

	/**
	 * A button acts only when press and release land on the same button. The method returns 0 to
	 * stay, -1 after the menu button saved and cleared the level, and -2 after the win banner was
	 * dismissed. Without a button it finishes the gesture: pan, add the dragged piece, or delete.
	 */
	public int touchUp(int x, int y, int pointer, int button) {
		int result = 0;
		
		mCam.unproject(mTouchUpPoint.set(x, y, 0));
	
		int buttonUp = checkButton(new Vector2(mTouchUpPoint.x, mTouchUpPoint.y), false); 
		
		unPressButtons();
		
		if(mButtonDown>=0 && mButtonDown ==  buttonUp) {
			switch(mButtonDown) {
			case BUTTON_PLAY: 
					// PLAY rebuilds the world and joints, hides every button and shows only
					// CANCEL.
					startSimulation();
					for(int i=0; i<mButtons.size; i++) {
						mButtons.get(i).mVisible = false;
					}
					mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = true;
					mState = STATE_SIMULATING;
					break;
			case BUTTON_CANCEL: 
				stopSimulation();
				// a lose banner still to come is not shown over the building
				if(mTimerMsg != null) mTimerMsg.cancel();
				mTimerMsg = null;
				
				for(int i=0; i<mButtons.size; i++) {
					mButtons.get(i).mVisible = true;
				}
				mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = false;
				mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = false;
				
				mState = STATE_BUILDING;
				break;
			case BUTTON_ZOOMIN: zoom(0,0,-0.1f); mStateBuilding = STATE_BUILDING_PAN; break;
			case BUTTON_ZOOMOUT: zoom(0,0,0.1f); mStateBuilding = STATE_BUILDING_PAN; break;
			case BUTTON_DELETE: 
				// Collapsing the rectangle to one point keeps render from drawing it until a new
				// drag.
				mDrawingStart.set(mDrawingEnd); 
				mStateBuilding = STATE_BUILDING_DELETE;
				for(int i=0; i<mButtons.size; i++) {
					mButtons.get(i).mToggleState = false;
				}
				mButtons.get(getButtonByID(BUTTON_DELETE)).mToggleState = true;
				break;
			case BUTTON_UNDO: undo(); mStateBuilding = STATE_BUILDING_PAN;
				for(int i=0; i<mButtons.size; i++) {
					mButtons.get(i).mToggleState = false;
				}
				// Undo also selects wood as the current material.
				mButtons.get(getButtonByID(BUTTON_BEAMWOOD)).mToggleState = true;
				mCurrentObjectType = Conn.ConnType.WOOD;
				break;
			case BUTTON_MENU: save(); clearObjects(); result = -1; break;
			case BUTTON_BEAMSTEEL: mStateBuilding = STATE_BUILDING_PAN; 
					mCurrentObjectType = Conn.ConnType.STEEL;
					for(int i=0; i<mButtons.size; i++) {
						mButtons.get(i).mToggleState = false;
					}
					mButtons.get(getButtonByID(BUTTON_BEAMSTEEL)).mToggleState = true;
					break;
			case BUTTON_BEAMWOOD: mStateBuilding = STATE_BUILDING_PAN; 
					mCurrentObjectType = Conn.ConnType.WOOD;
					for(int i=0; i<mButtons.size; i++) {
						mButtons.get(i).mToggleState = false;
					}
					mButtons.get(getButtonByID(BUTTON_BEAMWOOD)).mToggleState = true;
					break;
			case BUTTON_RAILWAY: mStateBuilding = STATE_BUILDING_PAN; 
					mCurrentObjectType = Conn.ConnType.RAILWAY;
					for(int i=0; i<mButtons.size; i++) {
						mButtons.get(i).mToggleState = false;
					}
					mButtons.get(getButtonByID(BUTTON_RAILWAY)).mToggleState = true;
					break;
			case BUTTON_ROADWAY: mStateBuilding = STATE_BUILDING_PAN; 
					mCurrentObjectType = Conn.ConnType.ROADWAY;
					for(int i=0; i<mButtons.size; i++) {
						mButtons.get(i).mToggleState = false;
					}
					mButtons.get(getButtonByID(BUTTON_ROADWAY)).mToggleState = true;
					break;
			case BUTTON_ROPE: mStateBuilding = STATE_BUILDING_PAN; 
					mCurrentObjectType = Conn.ConnType.ROPE;
					for(int i=0; i<mButtons.size; i++) {
						mButtons.get(i).mToggleState = false;
					}
					mButtons.get(getButtonByID(BUTTON_ROPE)).mToggleState = true;
					break;
			case BUTTON_MSG: 
				// After a loss the layout stays for another attempt. After a win it is saved and
				// cleared, and -2 tells the caller to leave.
				if(mState==STATE_LOSE) {
					//reset world
					stopSimulation();
					//show all buttons
					for(int i=0; i<mButtons.size; i++) {
						mButtons.get(i).mVisible = true;
					}
					//hide some buttons
					mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = false;
					mState = STATE_BUILDING;
				}
				else if(mState==STATE_WIN) {
					//reset world
					stopSimulation();
					//show all buttons
					for(int i=0; i<mButtons.size; i++) {
						mButtons.get(i).mVisible = true;
					}
					//hide some buttons
					mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = false;
					mState = STATE_BUILDING;
					save();
					clearObjects();
					result = -2;
				}
				mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = false;
				// The banner colour returns to white for the next message.
				mButtons.get(getButtonByID(BUTTON_MSG)).mColor = Color.WHITE;
				break;
			}
		} 
		else {
			switch(mState) {
			case STATE_SIMULATING: 	pan( (mTouchDownPoint.x - mDraggPoint.x), (mTouchDownPoint.y - mDraggPoint.y)); break;
			case STATE_BUILDING: 
				switch(mStateBuilding) {
					case STATE_BUILDING_PAN: pan( (mTouchDownPoint.x - mDraggPoint.x), (mTouchDownPoint.y - mDraggPoint.y)); break;
					case STATE_BUILDING_INSERT: {
						// The end point is recomputed from the release position before the piece
						// is added as undoable.
						updateDraggingPoint(mTouchUpPoint);
						addObject(mCurrentObjectType, mDrawingStart, mDrawingEnd, true);
						mStateBuilding = STATE_BUILDING_PAN;
					} break;
					case STATE_BUILDING_DELETE: {
						deleteObjects(mDrawingStart, mDrawingEnd);
						// The rectangle collapses after each delete, and the delete tool stays
						// active.
						mDrawingStart.set(mDrawingEnd);
					} break;
				}
				break;
			}
		} 
		return result;
	}

	/**
	 * Applies mMusicVolume to every vehicle that has music, and only when sound is on.
	 */
	private void setVehiclesMusicVolume() {
		if(mSound) {
			for(int i=0; i<mVehicles.size; i++) {
				Vehicle v = mVehicles.get(i);
				if(v.mMusic!=null)
				v.mMusic.setVolume(mMusicVolume);
			}
		}
	}
	
	/**
	 * '+' and '-' step the volume by 0.1, clamped to [0.1, 1], so 0.8 becomes 0.9. Every key,
	 * including others, writes the value to preferences and applies it again.
	 */
	public void keyTyped(char character) {
		if(character=='+') mMusicVolume+=0.1f;
		if(character=='-') mMusicVolume-=0.1f;
		if(mMusicVolume>1) mMusicVolume=1; else if(mMusicVolume<0.1f) mMusicVolume =0.1f;
		Gdx.app.getPreferences("edba.woodbridges.common").putFloat("VEHICLES_MUSIC_VOLUME", mMusicVolume).flush();
		setVehiclesMusicVolume();
	}
	
}
