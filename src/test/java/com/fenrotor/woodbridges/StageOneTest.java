package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageOneTest {

	@Test
	public void startShowsStageOneInTheMenuAndTheBridgeWins() {
		WoodBridges game = Play.start(false);
		assertEquals(game.STATE_MENU, game.mState);
		assertEquals(1, Play.menu().mCurrentStageNr);
		assertEquals("My first bridge", Play.stage().getStageName(1));
		Play.frames(2);
		Play.openStage(1);
		assertEquals(game.STATE_PLAYING, game.mState);
		Play.drag(21, 12, 24, 12);
		Play.drag(24, 12, 27, 12);
		Play.tapStage(7);
		Play.drag(21, 9, 24, 12);
		Play.drag(24, 12, 27, 9);
		Play.drag(21, 9, 24, 9);
		Play.drag(24, 9, 27, 9);
		Play.drag(24, 9, 24, 12);
		Play.frames(1);
		Play.tapStage(0);
		int state = 0;
		for (int k = 0; k < 1200 && (state = Play.<Integer>get(Play.stage(), "mState")) == 0; k++) Play.frames(1);
		System.out.println("state " + state + " vehicle x " + Play.<com.badlogic.gdx.utils.Array<Vehicle>>get(Play.stage(), "mVehicles").get(0).mParts.get(0).mBody.getPosition());
		assertEquals(2, state);
	}
}
