package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;

import org.junit.After;
import org.junit.Test;

/** Pressing play: cancel and back, each way to lose, the win's name prompt, play next and the volume keys. */
public class SimulationTest {
	Input input;
	Audio audio;

	@After
	public void restore() {
		if (input != null) Gdx.input = input;
		if (audio != null) Gdx.audio = audio;
	}

	static int state() { return Play.get(Play.stage(), "mState"); }

	/** The example bridge of stage 1. */
	static void bridgeOne() {
		Play.drag(21, 12, 24, 12);
		Play.drag(24, 12, 27, 12);
		Play.tapStage(7);
		Play.drag(21, 9, 24, 12);
		Play.drag(24, 12, 27, 9);
		Play.drag(21, 9, 24, 9);
		Play.drag(24, 9, 27, 9);
		Play.drag(24, 9, 24, 12);
	}

	static void playToWin() {
		Play.tapStage(0);
		for (int k = 0; k < 1200 && state() == 0; k++) Play.frames(1);
		assertEquals(2, state());
	}

	/** Plays once the start banner's 2.5 s are over (the lose check waits for them) and waits for the lose task to end: its last step sets mTimerMsg back to null. */
	static String loseBanner() throws InterruptedException {
		Button msg = BuildTest.button(13);
		for (int k = 0; k < 300 && Play.get(Play.stage(), "mTimerMsg") != null; k++) Thread.sleep(10);
		Play.tapStage(0);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !(state() == 3 && Play.get(Play.stage(), "mTimerMsg") == null); )
			if (state() == 0) Play.frames(1); else Thread.sleep(20);
		assertTrue(msg.mVisible);
		return msg.mText;
	}

	static boolean atStart(Conn c) {
		return c.mBody.getPosition().epsilonEquals((c.mP1.x + c.mP2.x) / 2, (c.mP1.y + c.mP2.y) / 2, 1e-4f) && Math.abs(c.mBody.getAngle()) < 1e-4;
	}

	@Test
	public void cancelAndBackReturnToBuildingWithTheStructureAtItsStart() {
		WoodBridges game = BuildTest.open(true, 1);
		Play.drag(21, 12, 24, 12);
		Conn hanging = Play.<Array<Conn>>get(Play.stage(), "mConns").peek();
		int textures = Texture.getNumManagedTextures();
		Play.tapStage(0);
		Play.frames(30);
		assertFalse("swung down", atStart(hanging));
		Play.tapStage(11);
		assertEquals(1, state());
		assertTrue(atStart(hanging));
		assertTrue(BuildTest.button(0).mVisible);
		assertFalse(BuildTest.button(11).mVisible);
		Play.tapStage(0);
		assertEquals("the vehicles a play replaces let their textures go", textures, Texture.getNumManagedTextures());
		Play.frames(30);
		game.keyUp(Input.Keys.BACK);
		assertEquals(game.STATE_PLAYING, game.mState);
		assertEquals(1, state());
		assertTrue(atStart(hanging));
	}

	@Test
	public void withoutABridgeTheCarFallsAndTheBridgeFailed() throws Exception {
		BuildTest.open(true, 1);
		assertEquals("Bridge failed!", loseBanner());
		assertTrue(BuildTest.button(5).mVisible);
		Play.tapStage(13);
		Play.tapStage(0);
		for (int k = 0; k < 1200 && state() == 0; k++) Play.frames(1);
		Play.tapStage(11);
		Thread.sleep(1700);
		assertEquals(1, state());
		assertFalse("cancelled before the lose banner", BuildTest.button(13).mVisible);
	}

	@Test
	public void aTrailersHingeBreaksInTheRiverValley() throws Exception {
		BuildTest.open(true, 2);
		assertEquals("Vehicle has broken!", loseBanner());
	}

	/** A short steep ramp at stage 30's edge flips the car, which lands on its roof and slides past the finish. */
	@Test
	public void aRampTurnsTheCarOverBeforeTheFinish() throws Exception {
		BuildTest.open(true, 30);
		Play.drag(16, 14, 17, 15);
		Play.tapStage(7);
		Play.drag(16, 14, 17, 14);
		Play.drag(16, 11, 17, 14);
		Play.drag(17, 14, 17, 15);
		assertEquals("Vehicle upside down!", loseBanner());
	}

	/** A deck reaching far over stage 20's gap lets the police car land too and reach its finish first. */
	@Test
	public void aLongDeckLetsThePoliceCarCatchTheRaceCar() throws Exception {
		BuildTest.open(true, 20);
		Play.drag(30, 14, 27, 14);
		Play.drag(27, 14, 24, 14);
		Play.drag(24, 14, 21, 13);
		Play.tapStage(7);
		for (int[] w : new int[][] {{30, 11, 27, 14}, {30, 11, 27, 11}, {27, 11, 27, 14}, {27, 11, 24, 14}, {27, 11, 24, 11}, {24, 11, 24, 14}, {24, 11, 21, 13}})
			Play.drag(w[0], w[1], w[2], w[3]);
		assertEquals("Catched by police!", loseBanner());
	}

	@Test
	public void aHighScoreAsksForTheNameAndKeepsItWithItsCheck() {
		Play.start(false);
		Input prompt = mock(Input.class);
		doAnswer(i -> {
			i.<Input.TextInputListener>getArgument(0).input("ann");
			return null;
		}).when(prompt).getTextInput(any(), anyString(), anyString(), anyString());
		input = Gdx.input;
		Gdx.input = prompt;
		BuildTest.open(false, 1);
		bridgeOne();
		Play.frames(1);
		long score = Long.parseLong(BuildTest.button(12).mText);
		playToWin();
		assertEquals("You are one of the best builders!", BuildTest.button(13).mText);
		Scores read = new Scores(0, "edba.woodbridges.scoreslocal", "edba.woodbridges.scoresglobal");
		read.initialize(6, 1);
		assertEquals("ann", read.mStages.get(0).mItems.get(0).mNameLocal);
		assertEquals(score, read.mStages.get(0).mItems.get(0).mValueLocal);
		assertEquals(score, Gdx.app.getPreferences("edba.woodbridges.scoreslocal.1").getLong("SCORE_VALUE_1"));
		assertEquals("ann", Gdx.app.getPreferences("edba.woodbridges.common").getString("SCORES_DEFAULT_NAME"));
	}

	@Test
	public void aTamperedLocalScoreIsDroppedWhenTheNextStartReadsIt() {
		Scores scores = Play.get(Play.start(false), "mScores");
		scores.saveHiScore("ann", 900, 1);
		Preferences local = Gdx.app.getPreferences("edba.woodbridges.scoreslocal.1");
		local.putLong("SCORE_VALUE_1", 90000).flush();
		WoodBridges next = new WoodBridges(false);
		next.create();
		assertEquals(0, Play.<Scores>get(next, "mScores").mStages.get(0).mItems.get(0).mValueLocal);
		assertEquals(0, local.getLong("SCORE_VALUE_1"));
	}

	@Test
	public void playNextOffersTheSameBridgeTheNextOneAndTheMainMenu() {
		WoodBridges game = BuildTest.open(true, 1);
		bridgeOne();
		playToWin();
		Play.tapStage(13);
		assertEquals(game.STATE_MENU_PLAYNEXT, game.mState);
		Play.frames(1);
		assertEquals("8 9 10", MenuTest.visible(Play.menu().mButtons));
		Play.tapMenu(9);
		assertEquals(game.STATE_PLAYING, game.mState);
		assertEquals(1, (int) Play.get(Play.stage(), "mStageNr"));
		Play.tapStage(13);
		playToWin();
		Play.tapStage(13);
		Play.frames(1);
		Play.tapMenu(10);
		assertEquals(game.STATE_PLAYING, game.mState);
		assertEquals(2, (int) Play.get(Play.stage(), "mStageNr"));
		Play.tapStage(5);
		BuildTest.open(false, 1);
		playToWin();
		Play.tapStage(13);
		Play.frames(1);
		Play.tapMenu(8);
		assertEquals(1, MenuTest.state());
		assertEquals("0 2 1 3 4 5", MenuTest.visible(Play.menu().mButtons));
	}

	@Test
	public void volumeKeysSetTheVehiclesMusicAndTheNextStageKeepsIt() {
		WoodBridges game = Play.start(false);
		Music music = mock(Music.class), later = mock(Music.class);
		audio = Gdx.audio;
		Gdx.audio = mock(Audio.class);
		when(Gdx.audio.newMusic(any())).thenReturn(music, later);
		BuildTest.open(false, 1);
		verify(music).setVolume(0.8f);
		Preferences common = Gdx.app.getPreferences("edba.woodbridges.common");
		for (int k = 0; k < 3; k++) game.keyTyped('+');
		assertEquals(1f, common.getFloat("VEHICLES_MUSIC_VOLUME"), 0);
		verify(music, atLeastOnce()).setVolume(1f);
		for (int k = 0; k < 12; k++) game.keyTyped('-');
		assertEquals(0.1f, common.getFloat("VEHICLES_MUSIC_VOLUME"), 0);
		verify(music, atLeastOnce()).setVolume(0.1f);
		Play.tapStage(5);
		verify(music).dispose();
		BuildTest.open(false, 1);
		verify(later).setVolume(0.1f);
	}
}
