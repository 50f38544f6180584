/*
 * Top-level libGDX listener. create builds the camera, the renderers, Scores (starting its
 * background sync), Stage and Menu, and mState then routes every frame and input event to either
 * the Menu or the Stage. Menu and Stage report results through return codes (button ids, -1, -2,
 * backButton), which this class turns into state changes. Back from the stage list and the exit
 * button end the process directly.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;

public class WoodBridges implements ApplicationListener, InputProcessor {

	private OrthographicCamera mCam;

	public enum TextAlign {
		TEXT_ALIGN_LEFT,
		TEXT_ALIGN_CENTER,
		TEXT_ALIGN_RIGHT,
		TEXT_ALIGN_TOP,
		TEXT_ALIGN_MIDDLE,
		TEXT_ALIGN_BOTTOM
		}

	
	private float mAspectRatio;
	private int mWidth;
	private int mHeight;
	/**
	 * One of the three STATE_ values; it selects which object renders and receives input.
	 */
	public int mState;
    public final int STATE_PLAYING = 0;
    public final int STATE_MENU = 1;
    public final int STATE_MENU_PLAYNEXT = 2;
	
	private ImmediateModeRenderer mImmediateRenderer;
	private SpriteBatch mSpriteBatch;
	private Stage mStage;
	private Menu mMenu;
	private Scores mScores;
    private InputMultiplexer input = new InputMultiplexer();
	private boolean mFree = false;
	/**
	 * Passed to the camera constructor, but create replaces the viewport with pixel sizes.
	 */
	private float mViewportWidth = 48;
	private float mViewportHeight = 32;
	
	public WoodBridges(boolean pFree)
	{
		mFree = pFree;
	}
	
	@Override
	public void create() {
		mWidth = Gdx.graphics.getWidth();
		mHeight = Gdx.graphics.getHeight();
		mAspectRatio = ((float)mWidth/mHeight);

		mCam = new OrthographicCamera(mViewportWidth, mViewportHeight);	
		mCam.zoom = 1.00f;
		
		// Makes one world unit equal one pixel. For an 800x480 screen the aspect is 1.667,
		// viewportHeight is 800/1.667 = 480, and the camera is centred at (400, 240).
		mCam.viewportWidth = mWidth; //view in pixels -> viewportWidth / zoom
		mCam.viewportHeight = mWidth / mAspectRatio;
		mCam.position.set(mWidth/2f, mCam.viewportHeight/2f, 0);	

				
		mSpriteBatch = new SpriteBatch();
		mImmediateRenderer = new ImmediateModeRenderer20(false, true, 0);	
		
		try{
			// The sync runs for at most 45000 ms; the two strings are the preference prefixes for
			// the local and global tables.
			mScores = new Scores(45000,"edba.woodbridges.scoreslocal","edba.woodbridges.scoresglobal");
			mScores.startSync();
			
			mStage = new Stage(true, mCam, mAspectRatio, mScores);
			mMenu = new Menu(mCam, mAspectRatio, mWidth, mStage, mScores, mFree);
			mMenu.setInitialState(mMenu.STATE_STAGES);
		}
		catch(Exception e){
			e.printStackTrace();
			 System.exit(0);
		}
	
		
		mState = STATE_MENU;
		
		Gdx.input.setInputProcessor(input);
		Gdx.input.setInputProcessor(this);
		// Back is delivered to keyUp instead of leaving the app.
		Gdx.input.setCatchBackKey(true);
	}

	@Override
	public void dispose() {
		// Stops the sync thread before the other resources are freed.
		mScores.stopSync();
		mStage.dispose();
		mSpriteBatch.dispose();
		mImmediateRenderer.dispose();
	}

	@Override
	public void pause() {
		// Only an active game is saved.
		if(mState == STATE_PLAYING) mStage.save();	
	}

	@Override
	public void render() {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mCam.update();
		
		switch(mState){
		case STATE_MENU:
		case STATE_MENU_PLAYNEXT:	
			mMenu.render(Gdx.app.getGraphics().getDeltaTime(),mSpriteBatch,mImmediateRenderer);
				break;
		case STATE_PLAYING:
			mStage.render(Gdx.app.getGraphics().getDeltaTime(),mSpriteBatch,mImmediateRenderer);
			break;
		default:
			break;
		}	
		
	}

	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void resume() {
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		switch(mState){
		case STATE_MENU:
			break;	
		case STATE_PLAYING:
			mStage.keyTyped(character);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		
		// Back from the stage list exits. During play, Stage decides through backButton whether to
		// return to the stage list, and from the play-next menu Back always returns there.
		if (keycode == Keys.BACK) {
			if(mState == STATE_MENU){
			    System.exit(0);
			} else if(mState == STATE_PLAYING){
				if(mStage.backButton()){
					mState = STATE_MENU;
					mMenu.setInitialState(mMenu.STATE_STAGES);				
				}	
			} else if(mState == STATE_MENU_PLAYNEXT){
				mState = STATE_MENU;
				mMenu.setInitialState(mMenu.STATE_STAGES);				
			}
		}
		
		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		switch(mState){
		case STATE_MENU:
		case STATE_MENU_PLAYNEXT:
			mMenu.touchDown(x, y, pointer, button);
			break;	
		case STATE_PLAYING:
			mStage.touchDown( x, y, pointer, button);
			break;
		default:
			break;
		}	
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		switch(mState){
		case STATE_MENU:
		case STATE_MENU_PLAYNEXT:
			mMenu.touchDragged(x, y, pointer);
			break;	
		case STATE_PLAYING:
			mStage.touchDragged( x, y, pointer);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {

		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		switch(mState){
		case STATE_MENU:
		case STATE_MENU_PLAYNEXT:
			// BUTTON_PLAY switches to play before activating mMenu.mCurrentStageNr; if activation
			// throws, the state stays STATE_PLAYING.
			int ret = mMenu.touchUp(x, y, pointer, button);
			switch(ret){
			case Menu.BUTTON_EXIT:
			    System.exit(0);			
				break;	
			case Menu.BUTTON_PLAY:
				mState = STATE_PLAYING;
				try {
					mStage.setAsActive(mMenu.mCurrentStageNr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			break;	
		case STATE_PLAYING:
			int retVal = mStage.touchUp( x, y, pointer, button);
			// -1 returns to the stage list and -2 opens the play-next menu; other values keep
			// playing.
			if(retVal == -1){
				mState = STATE_MENU;
				mMenu.setInitialState(mMenu.STATE_STAGES);	
			} else if (retVal == -2){
				mState = STATE_MENU_PLAYNEXT;
				mMenu.setInitialState(mMenu.STATE_PLAYNEXT);				
			}
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {

		return false;
	}

}
