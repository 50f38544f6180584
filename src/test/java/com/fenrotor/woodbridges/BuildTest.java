/*
 * Drives stages with simulated finger drags in world units and reads the results through Play's
 * reflection: built lists the player's pieces, and button gives a stage button's counter text and
 * toggle state. Each test starts a fresh game so saved bridges and counts from earlier tests never
 * leak in. open(false, n) reuses the running game only after button 5 has returned to the menu.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

/** Building a bridge by finger: materials, refusals, delete, undo, zoom and pan, save and restore. */
public class BuildTest {

	static Button button(int id) {
		// Searches all stage buttons, visible or not, and fails the test when the id is missing.
		for (Button b : Play.<Array<Button>>get(Play.stage(), "mButtons")) if (b.mId == id) return b;
		throw new AssertionError("no button " + id);
	}

	/** The pieces built so far (not the stage's own way), by material. */
	static String built() {
		StringBuilder b = new StringBuilder();
		// Static conns are the stage's own fixed parts, so they are skipped; the order follows
		// mConns.
		for (Conn c : Play.<Array<Conn>>get(Play.stage(), "mConns")) if (!c.isStatic()) b.append(c.mType).append(' ');
		return b.toString().trim();
	}

	static WoodBridges open(boolean fresh, int stage) {
		WoodBridges game = fresh ? Play.start(false) : Play.game;
		// One frame first, so the menu's buttons lay out their hit polygons before they are
		// tapped.
		Play.frames(1);
		Play.openStage(stage);
		return game;
	}

	@Test
	public void eachMaterialButtonSelectsTheMaterialOfTheNextPiece() {
		open(true, 13);
		// The first piece uses the default material, roadway; taps on 6, 10, 7 and 9 then choose
		// steel, rope, wood and roadway in turn.
		Play.drag(18, 12, 21, 12);
		Play.tapStage(6);
		assertTrue(button(6).mToggleState);
		assertFalse(button(9).mToggleState);
		Play.drag(18, 9, 21, 12);
		Play.tapStage(10);
		Play.drag(15, 21, 21, 12);
		Play.tapStage(7);
		Play.drag(27, 9, 27, 12);
		Play.tapStage(9);
		Play.drag(21, 12, 24, 12);
		assertEquals("ROADWAY STEEL ROPE WOOD ROADWAY", built());
		// Each counter shows what is left of wood, steel, rope and roadway, in that order.
		assertEquals("0 0 1 1", button(7).mText + " " + button(6).mText + " " + button(10).mText + " " + button(9).mText);
		Play.tapStage(5);
		open(false, 3);
		Play.tapStage(7);
		Play.tapStage(8);
		// On stage 3, with 7 and then 8 tapped, the last choice, railway, is the one built.
		Play.drag(15, 12, 18, 12);
		assertEquals("RAILWAY", built());
		assertEquals("5", button(8).mText);
	}

	@Test
	public void piecesSnapAndDuplicatesInvalidAreasAndSpentMaterialAreRefused() {
		open(true, 1);
		// The end at (25.4, 12.3) snaps to (24, 12), so the reversed drag on the next line
		// duplicates this piece and is refused.
		Play.drag(21, 12, 25.4f, 12.3f);
		Play.drag(24, 12, 21, 12);
		assertEquals("ROADWAY", built());
		Play.frames(1);
		assertEquals("one roadway of 3 off 4338", "3278", button(12).mText);
		Play.drag(24, 12, 27, 12);
		// The roadway count is now 0, so this drag is refused.
		Play.drag(21, 9, 21, 12);
		assertEquals("ROADWAY ROADWAY", built());
		assertEquals("0", button(9).mText);
		Play.tapStage(5);
		open(false, 7);
		Stage stage = Play.stage();
		Play.drag(23, 8, 23, 10);
		// Pressing by hand keeps the finger down, so mIsAllowedPoint can be read mid-drag while
		// the end sits at (24, 6).
		Play.game.touchDown((int) Play.screen(23, 8).x, (int) Play.screen(23, 8).y, 0, 0);
		Play.game.touchDragged((int) Play.screen(24, 6).x, (int) Play.screen(24, 6).y, 0);
		assertFalse("drawn red", stage.mIsAllowedPoint);
		Play.game.touchUp((int) Play.screen(24, 6).x, (int) Play.screen(24, 6).y, 0, 0);
		// Lifting the finger there adds nothing, so only the earlier piece from (23, 8) to (23,
		// 10) stands.
		assertEquals("ROADWAY", built());
	}

	@Test
	public void deleteRemovesTheTappedPieceOrThoseTheBoxTouches() {
		open(true, 1);
		Play.drag(21, 12, 24, 12);
		Play.drag(24, 12, 27, 12);
		Play.tapStage(7);
		Play.drag(21, 9, 24, 12);
		Play.drag(24, 12, 27, 9);
		// Button 3 is delete; a tap on the middle of the first roadway removes it and brings the
		// roadway count back to 1.
		Play.tapStage(3);
		Play.tap(Play.screen(22.5f, 12.2f));
		assertEquals("ROADWAY WOOD WOOD", built());
		assertEquals("1", button(9).mText);
		// A box from (25.5, 8) to (28, 10) touches only the wood running from (24, 12) to (27, 9).
		Play.drag(25.5f, 8, 28, 10);
		assertEquals("ROADWAY WOOD", built());
		assertEquals("7", button(7).mText);
	}

	@Test
	public void undoRemovesOnlyTheNewestPieceAndSelectsWood() {
		open(true, 1);
		Play.drag(21, 12, 24, 12);
		Play.tapStage(7);
		Play.drag(24, 12, 27, 12);
		Play.tapStage(9);
		// Undo (button 4) removes the wood even though roadway is selected, and the selection
		// switches back to wood.
		Play.tapStage(4);
		assertEquals("ROADWAY", built());
		assertTrue(button(7).mToggleState);
		assertFalse(button(9).mToggleState);
		Play.drag(21, 9, 24, 12);
		assertEquals("ROADWAY WOOD", built());
	}

	@Test
	public void zoomButtonsAndPanKeepTheViewInsideTheStage() {
		open(true, 1);
		OrthographicCamera cam = Play.cam();
		for (int k = 0; k < 10; k++) Play.tapStage(1);
		// Ten zoom-in taps show 10 of the stage's 48 units across; at 48 by 28.8, the view is then
		// 10 wide and 6 high.
		assertEquals("10 units of 48 wide", 10f / 48, cam.zoom, 1e-6);
		Play.swipe(400, 240, 450, 260);
		float x = cam.position.x;
		Play.tap(new Vector2(600, 100));
		assertEquals("a tap does not pan", x, cam.position.x, 1e-4);
		// Dragging right and down moves the view to its top-left limits, where the centre sits
		// half a view inside the stage: x = 5 and y = 28.8 - 3.
		for (int k = 0; k < 10; k++) Play.swipe(400, 240, 700, 440);
		assertEquals(5, cam.position.x, 1e-4);
		assertEquals(28.8f - 3, cam.position.y, 1e-4);
		// The opposite drag stops at x = 48 - 5 and y = 3.
		for (int k = 0; k < 10; k++) Play.swipe(400, 240, 100, 40);
		assertEquals(48 - 5, cam.position.x, 1e-4);
		assertEquals(3, cam.position.y, 1e-4);
		// Zooming fully out recentres the view on the stage's middle, (24, 14.4).
		for (int k = 0; k < 10; k++) Play.tapStage(2);
		assertEquals(1, cam.zoom, 0);
		assertEquals(24, cam.position.x, 1e-4);
		assertEquals(14.4f, cam.position.y, 1e-4);
	}

	@Test
	public void aStagesBridgeIsSavedOnLeavingAndRestoredOnEntering() {
		WoodBridges game = open(true, 1);
		int textures = Texture.getNumManagedTextures();
		Preferences saved = Gdx.app.getPreferences("edba.woodbridges.stage.1");
		Play.drag(21, 12, 24, 12);
		Play.tapStage(5);
		assertEquals(game.STATE_MENU, game.mState);
		// (24, 12) is stored before (21, 12) even though the drag began at 21: the right end
		// leads, as with Conn's mP1.
		assertEquals("2,24.0,12.0,21.0,12.0", saved.getString("CONN_0"));
		open(false, 1);
		assertEquals("the stage opened before lets its textures go", textures, Texture.getNumManagedTextures());
		assertEquals("1", button(9).mText);
		Play.tapStage(4);
		assertEquals("restored pieces are not undone", "ROADWAY", built());
		Play.drag(24, 12, 27, 12);
		// The back key also leaves the stage and saves the bridge.
		game.keyUp(Input.Keys.BACK);
		assertEquals(game.STATE_MENU, game.mState);
		open(false, 1);
		assertEquals("ROADWAY WOOD", built());
		Play.drag(21, 9, 24, 12);
		// pause saves the newest piece as CONN_2 without leaving the stage.
		game.pause();
		assertEquals(game.STATE_PLAYING, game.mState);
		assertEquals("2,24.0,12.0,21.0,9.0", saved.getString("CONN_2"));
	}
}
