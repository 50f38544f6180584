/*
 * Runs the game's main menu, laying out eleven image buttons and several textures at fixed
 * fractions of the screen width and height. It draws them each frame according to the current
 * state, and turns touch events into state changes or into a result for the caller. The
 * constructor reads the saved start stage and sound setting from preferences and builds every
 * button; setInitialState then picks which buttons show for the stage list or play-next state.
 * render draws the background, the state artwork, the buttons, the state text and finally the
 * grass in one sprite batch. touchDown records the button under the finger, touchDragged re-runs
 * the hit test, and touchUp acts only when the release lands on that same button, so a click needs
 * the three events in that order.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenrotor.woodbridges.WoodBridges.TextAlign;

/**
 * Main menu screen. It draws and handles touches for four states: stage select, help, the
 * free-version message and the "play next" choice. Every button is created once in the
 * constructor; states only toggle visibility. touchUp reports to the caller with BUTTON_PLAY,
 * BUTTON_EXIT or BUTTON_NONE.
 */
public class Menu{	
	//buttons
	public final static int BUTTON_PLAY = 0;
	/**
	 * Button IDs, not indices into mButtons; getButtonByID maps an ID to its list position. These
	 * two are public and static so the caller can compare touchUp's result against them, and
	 * BUTTON_NONE (-1) lies outside every ID.
	 */
	public final static int BUTTON_EXIT = 3;	
	//states
	public final int STATE_STAGES = 1;
	/**
	 * State values reuse numbers that are also button IDs (STATE_FREEMSG and BUTTON_EXIT are both
	 * 3), but states are only ever compared with mState or setInitialState's argument, never with
	 * an ID.
	 */
	private final int STATE_HELP = 2;
	private final int STATE_FREEMSG = 3;
	public final int STATE_PLAYNEXT = 4;
	//constants
	public final int BUTTON_NONE = -1;	
			
	//buttons IDs
	private final int BUTTON_HELP = 1;
	/**
	 * These instance constants have constant initializers, so Java treats them as constant
	 * variables and touchUp can use them as case labels. Each ID must stay unique, because
	 * getButtonByID returns the first match.
	 */
	private final int BUTTON_SOUND = 2;
	private final int BUTTON_NEXT = 4;
	private final int BUTTON_PREV = 5;
	private final int BUTTON_BACK = 6;	
	private final int BUTTON_NOSOUND = 7;
	private final int BUTTON_MAINMENU = 8;
	private final int BUTTON_CURRBRIDGE = 9;
	private final int BUTTON_NEXTBRIDGE = 10;
	//background
	TextureRegion mTexBackground;
	//textures
	TextureRegion mTexBoard;
	TextureRegion mTexMaterials;
	TextureRegion mTexPillar;
	TextureRegion mTexWoodBridges;	
	TextureRegion mTexEdba;
	TextureRegion mTexPlay;
	TextureRegion mTexGrass;
	//buttons
	Array<Button> mButtons;
		
	//variables
	private int mState = STATE_STAGES;
	/**
	 * Menu coordinate space: mWidth is the screen width passed in and mHeight is derived from it,
	 * so every position and size in this class is a fraction of these two values.
	 */
	private float mWidth;
	private float mHeight;
	private OrthographicCamera mCam;
	private float mAspectRatio;
	private Stage mStage;
	private boolean mFree;
	/**
	 * 1-based stage number shown on the board; setStageNr keeps it in 1..mMaxStageNr and saves it
	 * on every change, but as a public field it can also be written directly, bypassing that
	 * wrapping and saving.
	 */
	public int mCurrentStageNr;
	private boolean mSound;
	private int mMaxStageNr;
	/**
	 * Highest stage the free version may start; with mFree set, any stage above 8 gets a grey
	 * board in the list and opens the full-version message instead of returning BUTTON_PLAY.
	 */
	private int mMaxStageNrFree = 8;
	private Scores mScores;
	private BitmapFont mFont64;
	private BitmapFont mFont32;	
	/**
	 * Touch points in world coordinates, reused and filled in place by unproject so no new Vector3
	 * is made per event.
	 */
	private Vector3 mTouchDownPoint = new Vector3();
	private Vector3 mTouchUpPoint = new Vector3();
	private Vector3 mDraggPoint = new Vector3();
	/**
	 * ID of the button hit at touchDown, or BUTTON_NONE; touchUp compares it with the ID under the
	 * release point.
	 */
	private int mButtonDown;
	
	
		
	/**
	 * Reads the saved start stage and sound flag, builds all buttons, then loads textures and
	 * fonts. The updateSoundSetting call comes after the buttons are added, since it looks the
	 * sound button up by ID. Throws when the Stage reports fewer than one stage.
	 */
	public Menu(OrthographicCamera cam, float aspectRatio, float screenWidth, Stage stage, Scores scores, boolean free) throws Exception {
		super();
						
		//calculate rest of screen dimensions
		mWidth = screenWidth;
		// Example: width 800 and aspect ratio 1.6 give a height of 500, so the play button below
		// sits at (544, 265) with size 208 by 100.
		mHeight = mWidth / aspectRatio;
		
		//save reference to camera
		mCam = cam;
		// Kept so render can recompute the viewport height from mWidth each frame.
		mAspectRatio = aspectRatio;
		
		//stages
		mStage = stage;
		mFree = free;
		
		//preferences
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.common");
		//read current stage nr
		mCurrentStageNr = prefs.getInteger("STARTUP_STAGE", 1);
		// A saved stage beyond the current Stage's count, for example 25 when only 20 exist, falls
		// back to stage 1.
		if (mCurrentStageNr> mStage.mMaxStageNr)
			mCurrentStageNr=1;
		//sound settings
		mSound = prefs.getBoolean("SOUND", true);
		//max stage nr
		mMaxStageNr = mStage.mMaxStageNr;		
		//save scores
		mScores = scores;
									
		
		// Stops construction when no stage exists, since stage numbers start at 1 and the score
		// table is indexed by stage minus one.
		if (mMaxStageNr<1)
			throw new Exception ("Menu : no stages found!");
		
		//create buttons array
		mButtons = new Array<Button>();
		//top menu buttons
		mButtons.add(new Button("data/menu/play.png", BUTTON_PLAY, new Vector2(0.68f * mWidth, 0.53f * mHeight),
									new Vector2(0.26f * mWidth, 0.2f * mHeight), false, "", new Vector2(0f,0f), 
									TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
									true, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));		
		mButtons.add(new Button("data/menu/sound.png", BUTTON_SOUND, new Vector2(0.67f * mWidth, 0.38f * mHeight),
				new Vector2(0.26f * mWidth, 0.2f * mHeight), false, "", new Vector2(0f,0f), 
				TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM,1f,
				true, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		// Shares its position with the sound button; every visibility assignment in this class
		// sets it hidden, and updateSoundSetting switches the sound button's image instead.
		mButtons.add(new Button("data/menu/nosound.png", BUTTON_NOSOUND, new Vector2(0.67f * mWidth, 0.38f * mHeight),
				new Vector2(0.26f * mWidth, 0.2f * mHeight), false, "", new Vector2(0f,0f), 
				TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
				false, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		mButtons.add(new Button("data/menu/help.png", BUTTON_HELP, new Vector2(0.67f * mWidth, 0.24f * mHeight),
									new Vector2(0.26f * mWidth, 0.2f * mHeight), false, "", new Vector2(0f,0f), 
									TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
									true, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		mButtons.add(new Button("data/menu/exit.png", BUTTON_EXIT, new Vector2(0.69f * mWidth, 0.1f * mHeight),
									new Vector2(0.26f * mWidth, 0.2f * mHeight), false, "", new Vector2(0f,0f), 
									TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
									true, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		//stage buttons
		mButtons.add(new Button("data/menu/next.png", BUTTON_NEXT, new Vector2(0.47f * mWidth, 0.1f * mHeight),
									new Vector2(0.18f * mWidth, 0.09f * mWidth), false, "", new Vector2(0f,0f), 
									TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
									true, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		// Next and prev take their height as 0.09 of the width rather than of the height, so they
		// stay twice as wide as tall at any aspect ratio; at width 800 each is 144 by 72.
		mButtons.add(new Button("data/menu/prev.png", BUTTON_PREV, new Vector2(0.016f * mWidth, 0.1f * mHeight),
									new Vector2(0.18f * mWidth, 0.09f * mWidth), false, "", new Vector2(0f,0f), 
									TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
									true, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		//Help buttons
		mButtons.add(new Button("data/menu/back.png", BUTTON_BACK, new Vector2(0.68f * mWidth, 0.53f * mHeight),
									new Vector2(0.26f * mWidth, 0.2f * mHeight), false, "", new Vector2(0f,0f), 
									TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
									false, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		//Play next buttons
		mButtons.add(new Button("data/menu/mainmenu.png", BUTTON_MAINMENU, new Vector2(0.1f * mWidth, 0.45f * mHeight),
									new Vector2(0.26f * mWidth, 0.2f * mHeight), false, "", new Vector2(0f,0f), 
									TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
									false, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		// The three play-next buttons sit in a row at 10%, 37% and 64% of the width with equal 26%
		// widths; render draws three pillars in this state.
		mButtons.add(new Button("data/menu/currentbridge.png", BUTTON_CURRBRIDGE, new Vector2(0.37f * mWidth, 0.45f * mHeight),
									new Vector2(0.26f * mWidth, 0.2f * mHeight), false, "", new Vector2(0f,0f), 
									TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
									false, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		mButtons.add(new Button("data/menu/nextbridge.png", BUTTON_NEXTBRIDGE, new Vector2(0.64f * mWidth, 0.45f * mHeight),
									new Vector2(0.26f * mWidth, 0.2f * mHeight), false, "", new Vector2(0f,0f), 
									TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1f,
									false, new Vector2(0f, 0f),new Vector2(1f, 0f),new Vector2(1f, 1f),new Vector2(0f, 1f), true, false));
		
		
		
		
		
		//fix sound button
		updateSoundSetting(mSound);
		
		//load textures
		mTexBackground = new TextureRegion(new Texture(Gdx.files.internal("data/menu/background.png")));
		// Board, materials, pillar and the title images get linear filtering for smoother scaling;
		// the background and grass keep the texture's default filter.
		mTexBoard = new TextureRegion(new Texture(Gdx.files.internal("data/menu/board.png")));
		mTexBoard.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexMaterials = new TextureRegion(new Texture(Gdx.files.internal("data/menu/materials.png")));
		mTexMaterials.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexPillar = new TextureRegion(new Texture(Gdx.files.internal("data/menu/pillar.png")));
		mTexPillar.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexWoodBridges = new TextureRegion(new Texture(Gdx.files.internal("data/menu/woodbridges.png")));
		mTexWoodBridges.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexEdba = new TextureRegion(new Texture(Gdx.files.internal("data/menu/edba.png")));
		mTexEdba.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexPlay = new TextureRegion(new Texture(Gdx.files.internal("data/common/button_play.png")));
		mTexPlay.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexGrass = new TextureRegion(new Texture(Gdx.files.internal("data/menu/grass.png")));
		//fonts
		mFont64 = new BitmapFont(Gdx.files.internal("data/menu/URWPalladioL64.fnt"),Gdx.files.internal("data/menu/URWPalladioL64.png"), false);
		mFont64.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mFont32 = new BitmapFont(Gdx.files.internal("data/menu/URWPalladioL32.fnt"),Gdx.files.internal("data/menu/URWPalladioL32.png"), false);
		mFont32.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
				
		Utils.logMEM();
	}
	
	/**
	 * Sets mState and, for STATE_STAGES and STATE_PLAYNEXT, assigns visibility to all eleven
	 * buttons explicitly. STATE_HELP and any other value change only mState and leave each button
	 * as it was, so only those two states produce a matching button set.
	 */
	public void setInitialState(final int state) {
		//set state
		mState = state;
		switch (mState) {
		case STATE_STAGES:			
			//top buttons
			mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_HELP)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible = true;	
			//stage buttons
			mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_PREV)).mVisible = true;
			//Help buttons
			mButtons.get(getButtonByID(BUTTON_BACK)).mVisible = false;
			//Play next buttons
			mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible = false;
			
			break;
		// Help needs the back button visible, which this case does not arrange; touchUp's help
		// branch is what sets it.
		case STATE_HELP:
			//not set
			break;
		// Play-next shows only main menu, current bridge and next bridge.
		case STATE_PLAYNEXT:
			//top buttons
			mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_HELP)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible = false;	
			//stage buttons
			mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_PREV)).mVisible = false;
			//Help buttons
			mButtons.get(getButtonByID(BUTTON_BACK)).mVisible = false;
			//Play next buttons
			mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible = true;
			break;
		// STATE_FREEMSG and unknown values land here and leave visibility unchanged.
		default:
			//not set
			break;		
		}
	}
	
	/**
	 * Draws one frame inside a single begin/end: background, state artwork, buttons, state text,
	 * and the grass strip last so it overlays the bottom of the screen. deltaTime and
	 * immediateRenderer are not used here.
	 */
	public void render(float deltaTime, SpriteBatch spriteBatch, ImmediateModeRenderer immediateRenderer) {
		// Resets zoom, viewport size and position every frame, putting the camera at the centre of
		// the menu area whatever another screen left in it.
		mCam.zoom = 1f;
		mCam.viewportWidth = mWidth;	
		mCam.viewportHeight = mWidth / mAspectRatio;
		mCam.position.set(mWidth / 2f, mCam.viewportHeight / 2f, 0);
		spriteBatch.setProjectionMatrix(mCam.combined);		
		spriteBatch.begin();								
		//draw background
		spriteBatch.draw(mTexBackground, 0f,0f, 0f, 0f, mWidth, mHeight, 
				1f, 1f, 0f);
		
		//do the stuff
		switch (mState) {
		// The stage list, help and free-message states share the board, pillar and title artwork
		// and differ only in the text drawn after the buttons.
		case STATE_STAGES:
		case STATE_HELP:
		case STATE_FREEMSG:
			// Only in the stage list, and only when the free version shows a stage above
			// mMaxStageNrFree (stage 9, say), is the board tinted to 80% grey. The batch colour is
			// set back to white right after the board so the pillar and title are drawn untinted.
			if (mState==STATE_STAGES)
				if ((mFree) && (mCurrentStageNr > mMaxStageNrFree))
					//draw disabled
					spriteBatch.setColor(0.8f, 0.8f, 0.8f, 1f);
			//draw board
			spriteBatch.draw(mTexBoard, mWidth *0.02f, 0, mWidth * 0.66f, mHeight * 0.96f);
			//un-disable(color !white)
			spriteBatch.setColor(Color.WHITE);		
			//draw pillar
			spriteBatch.draw(mTexPillar, mWidth * 0.77f, 0f, mWidth * 0.1f, mHeight * 0.80f);
			//draw text
			spriteBatch.draw(mTexWoodBridges, mWidth * 0.655f, mHeight * 0.71f, mWidth * 0.3f, mHeight * 0.24f);			
			break;
		case STATE_PLAYNEXT:	
			// Play-next shows three pillars at 21%, 46% and 72% of the width, each 60% of the
			// height tall, and no board.
			spriteBatch.draw(mTexPillar, mWidth * 0.21f, 0f, mWidth * 0.1f, mHeight * 0.60f);
			spriteBatch.draw(mTexPillar, mWidth * 0.46f, 0f, mWidth * 0.1f, mHeight * 0.60f);
			spriteBatch.draw(mTexPillar, mWidth * 0.72f, 0f, mWidth * 0.1f, mHeight * 0.60f);
			break;
		}		
		
		// Every button, hidden ones included, is passed to Button.render; this loop does not check
		// mVisible.
		for (int i=0;i<mButtons.size;i++) {
			mButtons.get(i).render(spriteBatch, mCam, null);
		}
		
		
		//do the stuff
		switch(mState) {
		// Play-next draws no text; its choices are the buttons alone.
		case STATE_PLAYNEXT:
			break;
		case STATE_STAGES:
			//stage number
			Utils.renderText(spriteBatch, mFont64, "" + mCurrentStageNr, mHeight * 0.1f, mWidth * 0.06f, mHeight * 0.9f, TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_TOP);
			//stage name
			Utils.renderText(spriteBatch, mFont64, "\"" + mStage.getStageName(mCurrentStageNr) + "\"", mHeight * 0.058f, mWidth * 0.38f, mHeight * 0.88f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			//table
			spriteBatch.draw(mTexMaterials,mWidth * 0.24f, mHeight * 0.7f, mWidth * 0.34f, mHeight * 0.06f);
			//table text
			Utils.renderText(spriteBatch, mFont32, "Max score", mHeight * 0.037f, mWidth * 0.064f, mHeight * 0.716f, TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_BOTTOM);
			// The max score and the five material counts for the current stage are read from Stage
			// and laid out in one row at fixed x fractions, under the materials strip drawn above.
			Utils.renderText(spriteBatch, mFont32, "" + mStage.getScore(mCurrentStageNr), mHeight * 0.044f, mWidth * 0.130f, mHeight * 0.66f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont32, "" + mStage.getStageWoodBeams(mCurrentStageNr), mHeight * 0.044f, mWidth * 0.276f, mHeight * 0.66f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont32, "" + mStage.getStageSteelBeams(mCurrentStageNr), mHeight * 0.044f, mWidth * 0.342f, mHeight * 0.66f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont32, "" + mStage.getStageRopes(mCurrentStageNr), mHeight * 0.044f, mWidth * 0.412f, mHeight * 0.66f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont32, "" + mStage.getStageRoadwayBeams(mCurrentStageNr), mHeight * 0.044f, mWidth * 0.478f, mHeight * 0.66f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont32, "" + mStage.getStageRailwayBeams(mCurrentStageNr), mHeight * 0.044f, mWidth * 0.542f, mHeight * 0.66f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont32, "Local Scores", mHeight * 0.037f, mWidth * 0.064f, mHeight * 0.57f, TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_BOTTOM);
			// The global header gains a trailing asterisk whenever mScores.isAlive() returns true.
			Utils.renderText(spriteBatch, mFont32, "Global Scores" + (mScores.isAlive()? " *" : ""), mHeight * 0.037f, mWidth * 0.348f, mHeight * 0.57f, TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_BOTTOM);
			// Six score rows, 0.048 of the height apart starting at 0.5, so row 5 sits at 0.26.
			// The Scores list is indexed by stage minus one, so stage 1 reads entry 0, and each
			// entry must hold at least six items.
			for (int i=0;i<6;i++) {
				Utils.renderText(spriteBatch, mFont32, mScores.mStages.get(mCurrentStageNr-1).mItems.get(i).mNameLocal, mHeight * 0.037f, mWidth * 0.064f, mHeight * (0.5f-0.048f*i), TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_BOTTOM);
				Utils.renderText(spriteBatch, mFont32, mScores.mStages.get(mCurrentStageNr-1).mItems.get(i).mValueLocal + "", mHeight * 0.037f, mWidth * 0.310f, mHeight * (0.5f-0.048f*i), TextAlign.TEXT_ALIGN_RIGHT, TextAlign.TEXT_ALIGN_BOTTOM);
				Utils.renderText(spriteBatch, mFont32, mScores.mStages.get(mCurrentStageNr-1).mItems.get(i).mNameGlobal, mHeight * 0.037f, mWidth * 0.358f, mHeight * (0.5f-0.048f*i), TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_BOTTOM);
				Utils.renderText(spriteBatch, mFont32, mScores.mStages.get(mCurrentStageNr-1).mItems.get(i).mValueGlobal + "", mHeight * 0.037f, mWidth * 0.604f, mHeight * (0.5f-0.048f*i), TextAlign.TEXT_ALIGN_RIGHT, TextAlign.TEXT_ALIGN_BOTTOM);
			}
			break;
		case STATE_HELP:
			//help
			Utils.renderText(spriteBatch, mFont32, "Build a strong wood bridge with your fingers", mHeight * 0.03f, mWidth * 0.335f, mHeight * 0.9f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont32, "and press the green arrow to drive the vehicle(s)", mHeight * 0.03f, mWidth * 0.335f, mHeight * 0.85f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont32, "over the bridge. To build the roadway/railway use:", mHeight * 0.03f, mWidth * 0.335f, mHeight * 0.8f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			// Draws only a 101 by 32 pixel region of the materials texture starting at x 154,
			// scaled to 0.128 by 0.032 of the width; the draw further down takes the
			// 154-pixel-wide region starting at x 0.
			spriteBatch.draw(mTexMaterials.getTexture(), mWidth * 0.26f, mHeight * 0.70f, 0f, 0f, mWidth * 0.128f, mWidth * 0.032f, 1f,1f,0f, 154, 0, 101, 32, false, false);
			Utils.renderText(spriteBatch, mFont32, "Build the bridge structure with wood and", mHeight * 0.03f, mWidth * 0.335f, mHeight * 0.68f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont32, "steel beams and ropes: (steel is stronger than wood)", mHeight * 0.03f, mWidth * 0.335f, mHeight * 0.63f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			spriteBatch.draw(mTexMaterials.getTexture(), mWidth * 0.22f, mHeight * 0.53f, 0f, 0f, mWidth * 0.192f, mWidth * 0.032f, 1f,1f,0f, 0, 0, 154, 32, false, false);
			Utils.renderText(spriteBatch, mFont32, "Delete with the red X. Undo with the blue arrow.", mHeight * 0.03f, mWidth * 0.335f, mHeight * 0.5f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont32, "The fewer beams you use to make your structure,", mHeight * 0.03f, mWidth * 0.335f, mHeight * 0.45f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont32, "the higher your score will be.", mHeight * 0.03f, mWidth * 0.335f, mHeight * 0.4f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			spriteBatch.draw(mTexEdba, mWidth * 0.24f, mHeight * 0.17f, mWidth * 0.18f, 0.18f * mWidth);
			Utils.renderText(spriteBatch, mFont32, ":: Sample Games - 2011 ::", mHeight * 0.032f, mWidth * 0.335f, mHeight * 0.13f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			break;
		// Reached when the free version tries to play past mMaxStageNrFree; only the back button
		// is visible, and it leads back to the stage list.
		case STATE_FREEMSG:			
			//full version message
			Utils.renderText(spriteBatch, mFont32, "To build this kind of bridge", mHeight * 0.048f, mWidth * 0.34f, mHeight * 0.7f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont32, "get the full version", mHeight * 0.048f, mWidth * 0.34f, mHeight * 0.6f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont32, "of WOOD BRIDGES", mHeight * 0.048f, mWidth * 0.34f, mHeight * 0.5f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont32, "*** THANKS ***", mHeight * 0.048f, mWidth * 0.34f, mHeight * 0.3f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			break;
		}			
		
		
		//draw the grass strip finally
		spriteBatch.draw(mTexGrass, 0f, 0f, mWidth , mHeight*0.164f);
								
		// The grass strip drawn just above spans the full width and the bottom 16.4% of the
		// height, covering the lower part of the buttons placed at 10% of the height.
		spriteBatch.end();		
	}	
	
	/**
	 * Returns the ID of the first button in list order whose checkPressed reports a hit, or
	 * BUTTON_NONE. setPressed is passed through: touchDown asks with true, and the drag and
	 * release checks ask with false.
	 */
	private int checkButton (final Vector2 point, final boolean setPressed) {
		for (int i=0;i<mButtons.size;i++) {
			if (mButtons.get(i).checkPressed(point, mCam, setPressed))
				return mButtons.get(i).mId;
		}
		return BUTTON_NONE;
	}
	
	/**
	 * Stores the flag, saves it to preferences at once, and points the sound button at sound.png
	 * or nosound.png. Called by the constructor after the buttons exist and on each sound click.
	 */
	private void updateSoundSetting(final boolean sound) {
		mSound = sound;
		//save sound
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.common");
		prefs.putBoolean("SOUND", mSound);
		// flush writes the change to storage, so the setting survives a restart.
		prefs.flush();
		//fix texture
		mButtons.get(getButtonByID(BUTTON_SOUND)).setTexture("data/menu/"+(mSound?"":"no")+"sound.png");							
	}
	
	/**
	 * Clears every pressed flag on release, whether or not the click counts, so no button stays
	 * pressed.
	 */
	private void unPressButtons() {
		for (int i=0;i<mButtons.size;i++)
			mButtons.get(i).mPressed = false;
	}
	
	/**
	 * Any number above the stage count becomes 1 and any number below 1 becomes the count, then
	 * the result is saved as the start stage. With 20 stages, 21 becomes 1 and 0 becomes 20.
	 */
	private void setStageNr(final int stageNr) {
		mCurrentStageNr = stageNr;
		if (mCurrentStageNr> mMaxStageNr)
			mCurrentStageNr=1;
		if (mCurrentStageNr<1)
			mCurrentStageNr=mMaxStageNr;
		//save
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.common");
		// Saved so the constructor opens on this stage next time.
		prefs.putInteger("STARTUP_STAGE", mCurrentStageNr);
		prefs.flush();
	}
	
	/**
	 * Linear search returning the list index for an ID, or -1 when none matches; callers pass the
	 * result straight to mButtons.get, so every ID they use must have been added in the
	 * constructor.
	 */
	private int getButtonByID(int id) {
		//get button by ID
		for (int i=0;i<mButtons.size;i++)
			if (mButtons.get(i).mId==id)
				return i;
		return -1;
	}
	
	/**
	 * Converts the touch from screen to world coordinates with the camera, seeds the drag point,
	 * and remembers which button was hit, asking checkButton to mark it pressed.
	 */
	public void touchDown (int x, int y, int pointer, int button) {		
		mCam.unproject(mTouchDownPoint.set(x, y, 0));
		mDraggPoint.set(mTouchDownPoint);
		//find the pressed button
		mButtonDown = checkButton(new Vector2(mTouchDownPoint.x,mTouchDownPoint.y), true);
	}
	
	/**
	 * Re-runs the hit test at the drag point with setPressed false and discards the returned ID;
	 * any effect comes from Button.checkPressed.
	 */
	public void touchDragged(int x, int y, int pointer) {
		//check for buttons
		mCam.unproject(mDraggPoint.set(x, y, 0));
		checkButton(new Vector2(mDraggPoint.x,mDraggPoint.y), false);
	}
	
	/**
	 * Returns BUTTON_PLAY to start the current stage, BUTTON_EXIT to leave, or BUTTON_NONE when the menu
	 * handled the touch itself.
	 */
	public int touchUp (int x, int y, int pointer, int button) {		
		mCam.unproject(mTouchUpPoint.set(x, y, 0));
		int ret = BUTTON_NONE;
		//check for buttons
		int buttonUP = checkButton(new Vector2(mTouchUpPoint.x,mTouchUpPoint.y), false);
		//all buttons to un-press state
		unPressButtons();
		
		//is it a good click?
		if (mButtonDown<0)
			return ret;
		// A click counts only when press and release land on the same button; sliding from one
		// button to another, or starting off every button, returns BUTTON_NONE with no state
		// change.
		if (mButtonDown != buttonUP)
			return ret;
		
		//check the states
		switch (mButtonDown) {
		// Help hides every stage-list button and shows only back.
		case BUTTON_HELP:
			mState = STATE_HELP;
			//turn on/off buttons
			mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_HELP)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible = false;	
			//stage buttons
			mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_PREV)).mVisible = false;
			//Help buttons
			mButtons.get(getButtonByID(BUTTON_BACK)).mVisible = true;
			//Play next buttons
			mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible = false;					
			break;
		case BUTTON_EXIT:
			ret = BUTTON_EXIT;
			break;
		case BUTTON_BACK:
		// Back, from help or the free message, and main menu, from play-next, both restore the
		// same stage-list button set that setInitialState uses for STATE_STAGES.
		case BUTTON_MAINMENU:
			mState = STATE_STAGES;
			//turn on/off buttons
			mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_HELP)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible = true;	
			//stage buttons
			mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible = true;
			mButtons.get(getButtonByID(BUTTON_PREV)).mVisible = true;
			//Help buttons
			mButtons.get(getButtonByID(BUTTON_BACK)).mVisible = false;
			//Play next buttons
			mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible = false;	
			break;
		// Toggles sound; the image swap happens in updateSoundSetting and the state stays the
		// same.
		case BUTTON_SOUND:
			updateSoundSetting(!mSound);
			break;
		// Advances to the next stage, wrapping to 1 after the last, and the new number is saved
		// before the cases below decide whether it may be played.
		case BUTTON_NEXTBRIDGE:
			setStageNr(mCurrentStageNr+1);
			//fall through: play the new stage
		case BUTTON_PLAY:
		// Example: the free version on stage 8 returns BUTTON_PLAY; on stage 9, or after
		// next-bridge from stage 8, the menu switches to STATE_FREEMSG, shows only back and
		// returns BUTTON_NONE, while stage 9 stays saved as the start stage.
		case BUTTON_CURRBRIDGE:
			// BUTTON_PLAY tells the caller to start mCurrentStageNr.
			if ((!mFree) || (mCurrentStageNr<=mMaxStageNrFree))
				//return info
				ret = BUTTON_PLAY;
			else {
				//show pro version msg
				mState = STATE_FREEMSG;
				//turn on/off buttons
				mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible = false;
				mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible = false;
				mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible = false;
				mButtons.get(getButtonByID(BUTTON_HELP)).mVisible = false;
				mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible = false;	
				//stage buttons
				mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible = false;
				mButtons.get(getButtonByID(BUTTON_PREV)).mVisible = false;
				//Help buttons
				mButtons.get(getButtonByID(BUTTON_BACK)).mVisible = true;
				//Play next buttons
				mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible = false;
				mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible = false;
				mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible = false;	
			}
			break;
		// Next and prev only change and save the stage number; the board shows the new stage on
		// the next frame, and the caller gets BUTTON_NONE.
		case BUTTON_NEXT:
			setStageNr(mCurrentStageNr+1);
			break;
		case BUTTON_PREV:
			setStageNr(mCurrentStageNr-1);
			break;
		}						
		
		//return result
		return ret;
	}
}
