package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

/** Stages won with bridges built through the touch calls. */
public class StageWinTest {

	/** Taps a material button, then drags one beam per four numbers x1, y1, x2, y2. */
	static void beams(int button, int... c) {
		Play.tapStage(button);
		for (int i = 0; i < c.length; i += 4) Play.drag(c[i], c[i + 1], c[i + 2], c[i + 3]);
	}

	/** A truss of 4 roadway and 11 wood over the gap from x 18 to 30 (anchors at y 14 and 11) of stages 2 and 8, its diagonals rising to the middle. */
	static void truss() {
		beams(9, 18, 14, 21, 14, 21, 14, 24, 14, 24, 14, 27, 14, 27, 14, 30, 14);
		beams(7, 18, 11, 21, 11, 21, 11, 24, 11, 24, 11, 27, 11, 27, 11, 30, 11, 21, 11, 21, 14, 24, 11, 24, 14, 27, 11, 27, 14,
				18, 11, 21, 14, 21, 11, 24, 14, 30, 11, 27, 14, 27, 11, 24, 14);
	}

	@Test
	public void stageTwoCarWithTrailerAndLoadsCrossesTheRiver() {
		BuildTest.open(true, 2);
		truss();
		SimulationTest.playToWin();
		Vehicle car = Play.<Array<Vehicle>>get(Play.stage(), "mVehicles").get(0);
		Body load = car.mParts.peek().mLoads.get(0).mBody;
		load.setTransform(load.getPosition(), MathUtils.PI);
		assertFalse(car.checkWinState());
		assertEquals("a load upside down on a level trailer", Vehicle.LOSE_UPSIDE_DOWN_LOAD, car.checkLoseState());
	}

	@Test
	public void stageEightRaceCarCrossesBeforeThePoliceCar() {
		BuildTest.open(true, 8);
		truss();
		SimulationTest.playToWin();
		Array<Vehicle> v = Play.get(Play.stage(), "mVehicles");
		assertTrue(v.get(0).checkWinState());
		assertFalse(v.get(1).checkWinState());
	}

	/** One sloping roadway piece over each level of the gap: the upper for the race car, the lower for the right-to-left one. */
	@Test
	public void stageElevenRightToLeftWins() {
		BuildTest.open(true, 11);
		beams(9, 21, 15, 24, 16, 24, 8, 21, 9);
		Play.tapStage(0);
		Play.frames(1);
		Body pushed = Play.<Array<Vehicle>>get(Play.stage(), "mVehicles").get(1).mParts.get(0).mBody;
		pushed.setLinearVelocity(3, 0);
		Play.frames(1);
		assertTrue("pushed back, it drives left again", pushed.getLinearVelocity().x < 0);
		Play.tapStage(11);
		SimulationTest.playToWin();
		Vehicle rl = Play.<Array<Vehicle>>get(Play.stage(), "mVehicles").get(1);
		assertEquals(Vehicle.VehicleType.RACE_CAR_RL, rl.mType);
		assertTrue(rl.checkWinState());
	}
}
