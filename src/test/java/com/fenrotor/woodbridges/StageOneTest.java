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
		SimulationTest.bridgeOne();
		Play.frames(1);
		SimulationTest.playToWin();
	}
}
