/*
 * Drives the stage-select menu through Play, starting one fresh game per test and reading private
 * state by reflection. State 1 is stage select, 2 is help, and 3 is the free build's full-version
 * message, as the assertions after the matching taps show.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

/** The stage-select menu: stepping through stages, help, sound, exit and the free build's lock. */
public class MenuTest {

	/** Ids of the visible buttons, in the order they were added. */
	static String visible(Array<Button> buttons) {
		StringBuilder b = new StringBuilder();
		// Ids come in mButtons order, so the expected strings also fix the order.
		for (Button x : buttons) if (x.mVisible) b.append(x.mId).append(' ');
		return b.toString().trim();
	}

	static int state() { return Play.get(Play.menu(), "mState"); }

	static Vehicle vehicle() { return Play.<Array<Vehicle>>get(Play.stage(), "mVehicles").first(); }

	@Test
	public void prevAndNextWrapAndTheNextStartOpensTheChosenStage() {
		Play.start(false);
		Play.frames(1);
		int last = Play.stage().mMaxStageNr;
		assertTrue("stages drawn", last > 1);
		// Previous (5) from stage 1 wraps to the last stage.
		Play.tapMenu(5);
		assertEquals(last, Play.menu().mCurrentStageNr);
		// A second game created after that opens its menu on the same stage, so the choice
		// outlives the game.
		WoodBridges next = new WoodBridges(false);
		next.create();
		assertEquals(last, Play.<Menu>get(next, "mMenu").mCurrentStageNr);
		// Next (4) from the last stage wraps to 1.
		Play.tapMenu(4);
		assertEquals(1, Play.menu().mCurrentStageNr);
		Play.tapMenu(4);
		assertEquals(2, Play.menu().mCurrentStageNr);
	}

	@Test
	public void helpShowsOnlyBackAndBackReturnsToStageSelect() {
		Play.start(false);
		Play.frames(1);
		assertEquals("0 2 1 3 4 5", visible(Play.menu().mButtons));
		Play.tapMenu(1);
		assertEquals(2, state());
		assertEquals("6", visible(Play.menu().mButtons));
		Play.frames(1);
		Play.tapMenu(6);
		assertEquals(1, state());
		assertEquals("0 2 1 3 4 5", visible(Play.menu().mButtons));
	}

	@Test
	public void soundSettingIsRememberedAndVehiclesGetMusicOnlyWithSound() {
		Play.start(false);
		Play.frames(1);
		Preferences common = Gdx.app.getPreferences("edba.woodbridges.common");
		Play.tapMenu(2);
		// The first tap after a cleared start stores false.
		assertFalse(common.getBoolean("SOUND", true));
		Play.openStage(1);
		assertNull(vehicle().mMusic);
		Play.tapStage(5);
		// One frame so the menu's buttons are placed before they are tapped.
		Play.frames(1);
		Play.tapMenu(2);
		assertTrue(common.getBoolean("SOUND", false));
		Play.openStage(1);
		assertNotNull(vehicle().mMusic);
	}

	@Test
	public void exitIsReportedOnlyWhenTheFingerLiftsOnIt() {
		Play.start(false);
		Play.frames(1);
		Menu menu = Play.menu();
		Vector2 exit = Play.button(menu.mButtons, Menu.BUTTON_EXIT), help = Play.button(menu.mButtons, 1);
		// touchUp returns a button's id only when the finger lifts on the same button it pressed;
		// lifting on help cancels exit.
		menu.touchDown((int) exit.x, (int) exit.y, 0, 0);
		assertEquals(menu.BUTTON_NONE, menu.touchUp((int) help.x, (int) help.y, 0, 0));
		menu.touchDown((int) exit.x, (int) exit.y, 0, 0);
		assertEquals(Menu.BUTTON_EXIT, menu.touchUp((int) exit.x, (int) exit.y, 0, 0));
	}

	@Test
	public void freeBuildShowsTheFullVersionMessageAboveStageEight() {
		WoodBridges game = Play.start(true);
		Play.frames(1);
		// Eight taps on next move from stage 1 to stage 9.
		for (int k = 1; k < 9; k++) Play.tapMenu(4);
		assertEquals(9, Play.menu().mCurrentStageNr);
		Play.tapMenu(Menu.BUTTON_PLAY);
		// Play is refused: the game stays in the menu and shows only the back button.
		assertEquals(game.STATE_MENU, game.mState);
		assertEquals(3, state());
		assertEquals("6", visible(Play.menu().mButtons));
		Play.tapMenu(6);
		// Back, then previous to stage 8, which does play.
		Play.tapMenu(5);
		Play.tapMenu(Menu.BUTTON_PLAY);
		assertEquals(game.STATE_PLAYING, game.mState);
		assertEquals(8, (int) Play.get(Play.stage(), "mStageNr"));
	}
}
