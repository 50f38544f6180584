/*
 * Opens every stage in turn and checks that each foreground has a texture. It then presses button
 * 0 and checks that the expected number of vehicles exist and that each has moved more than half a
 * unit in its own direction within 30 frames.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.Array;

import org.junit.Test;

public class AllStagesTest {
	// vehicles that Stage.addVehicles makes for stages 1..30
	private static final String VEHICLES = "111111121121121111223131111111";

	@Test
	public void everyStageOpensWithItsFilesAndSendsItsVehiclesOff() {
		Play.start(false);
		Stage stage = Play.stage();
		assertEquals(30, stage.mMaxStageNr);
		for (int n = 1; n <= stage.mMaxStageNr; n++) {
			Play.openStage(n);
			for (StageForeground f : Play.<Array<StageForeground>>get(stage, "mForegrounds"))
				assertNotNull("stage " + n + " foreground", f.mTex);
			Play.frames(1);
			Play.tapStage(0);
			Array<Vehicle> vehicles = Play.get(stage, "mVehicles");
			assertEquals("stage " + n + " vehicles", VEHICLES.charAt(n - 1) - '0', vehicles.size);
			float[] x = new float[vehicles.size];
			for (int v = 0; v < x.length; v++) x[v] = vehicles.get(v).mParts.get(0).mBody.getPosition().x;
			// 30 frames of 1/60 s each: every vehicle must move more than half a unit, rightward
			// if mLeftToRight is set and leftward otherwise.
			Play.frames(30);
			for (int v = 0; v < x.length; v++) {
				float moved = vehicles.get(v).mParts.get(0).mBody.getPosition().x - x[v];
				assertTrue("stage " + n + " vehicle " + v + " moved " + moved, Play.<Boolean>get(vehicles.get(v), "mLeftToRight") ? moved > 0.5f : moved < -0.5f);
			}
			Play.tapStage(11);
			// Button 5 returns to the stage-select menu, which the next openStage needs.
			Play.tapStage(5);
		}
	}
}
