/*
 * Sets up libGDX once per test JVM, with no window and a mocked GL, and then acts as the player.
 * start clears every saved setting, bridge and score and builds a new WoodBridges. get and set
 * reach private fields, screen converts world points to touch coordinates, and tap, drag and swipe
 * feed touches straight into the game. Nothing renders on its own; frames calls render the way the
 * app loop would, with each step lasting 1/60 s.
 */
package com.fenrotor.woodbridges;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.nio.IntBuffer;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/** Runs the game headless on an 800x480 screen with a mocked GL and drives it as a finger would. */
class Play {
	static final int W = 800, H = 480;
	static WoodBridges game;

	static WoodBridges start(boolean free) {
		// The headless app and the mocked GL are built only on the first start; later starts reuse
		// them and only reset the preferences and the game.
		if (Gdx.app == null) {
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			// one folder a test JVM under the home folder, removed when the JVM ends
			config.preferencesDirectory = ".woodbridges-test-" + ProcessHandle.current().pid() + "/";
			// An empty listener, so the tests, not the backend, create and render each game.
			new HeadlessApplication(new ApplicationAdapter() {}, config);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> Gdx.files.external(config.preferencesDirectory).deleteDirectory()));
			GL20 gl = mock(GL20.class);
			// shaders compile and link; no active attributes or uniforms to list
			doAnswer(i -> { IntBuffer b = i.getArgument(2); b.put(0, i.getArgument(1).equals(GL20.GL_ACTIVE_ATTRIBUTES) || i.getArgument(1).equals(GL20.GL_ACTIVE_UNIFORMS) ? 0 : 1); return null; })
				.when(gl).glGetProgramiv(anyInt(), anyInt(), any(IntBuffer.class));
			doAnswer(i -> { ((IntBuffer) i.getArgument(2)).put(0, 1); return null; })
				.when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any(IntBuffer.class));
			// GL never names an object 0, so shader and program creation return 1.
			when(gl.glCreateShader(anyInt())).thenReturn(1);
			when(gl.glCreateProgram()).thenReturn(1);
			// a texture with no handle is never let go
			when(gl.glGenTexture()).thenReturn(1);
			Gdx.gl = Gdx.gl20 = gl;
			Gdx.graphics = new MockGraphics() {
				public int getWidth() { return W; }
				public int getHeight() { return H; }
				public int getBackBufferWidth() { return W; }
				public int getBackBufferHeight() { return H; }
				// Every frame advances exactly 1/60 s, so frame counts equal fixed times: 30
				// frames are half a second.
				public float getDeltaTime() { return 1 / 60f; }
			};
		}
		if (System.getProperty("woodbridges.scores.url") == null)
			System.setProperty("woodbridges.scores.url", "http://127.0.0.1:9/scores");
		// Cleared on every start, so no test sees settings, bridges or scores left by another
		// test.
		Gdx.app.getPreferences("edba.woodbridges.common").clear();
		for (int i = 1; i <= 30; i++) {
			Gdx.app.getPreferences("edba.woodbridges.stage." + i).clear();
			Gdx.app.getPreferences("edba.woodbridges.scoreslocal." + i).clear();
			Gdx.app.getPreferences("edba.woodbridges.scoresglobal." + i).clear();
		}
		game = new WoodBridges(free);
		game.create();
		return game;
	}

	static Stage stage() { return get(game, "mStage"); }
	static Menu menu() { return get(game, "mMenu"); }
	static OrthographicCamera cam() { return get(game, "mCam"); }

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String field) {
		try {
			// getDeclaredField looks only at the object's own class, so a field declared in a
			// superclass is not found and the lookup ends in a RuntimeException.
			Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String field, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Screen point (y down) of a world point under the current camera. */
	static Vector2 screen(float wx, float wy) {
		// Updated first, so the projection uses the camera's current zoom and position after pans.
		cam().update();
		Vector3 v = cam().project(new Vector3(wx, wy, 0));
		// project returns y measured up from the bottom, while touches measure y down from the
		// top.
		return new Vector2(Math.round(v.x), H - Math.round(v.y));
	}

	static void tap(Vector2 s) {
		game.touchDown((int) s.x, (int) s.y, 0, 0);
		game.touchUp((int) s.x, (int) s.y, 0, 0);
	}

	/** A finger dragged from one world point to another in a few moves. */
	static void drag(float x1, float y1, float x2, float y2) {
		Vector2 a = screen(x1, y1), b = screen(x2, y2);
		swipe((int) a.x, (int) a.y, (int) b.x, (int) b.y);
	}

	/** A finger dragged between two screen points in a few moves. */
	static void swipe(int x1, int y1, int x2, int y2) {
		game.touchDown(x1, y1, 0, 0);
		// Integer steps at quarters: from 400 to 700 the moves land at 475, 550, 625 and 700, so
		// the last move already reaches the end point.
		for (int k = 1; k <= 4; k++) game.touchDragged(x1 + (x2 - x1) * k / 4, y1 + (y2 - y1) * k / 4, 0);
		game.touchUp(x2, y2, 0, 0);
	}

	/** Screen point inside the button with that id, from its hit polygon as Button.render places it. */
	static Vector2 button(Array<Button> buttons, int id) {
		for (Button b : buttons) {
			if (b.mId != id || !b.mVisible) continue;
			Polygon poly = get(b, "mPolyScan");
			Vector2 c = new Vector2();
			// The centre is the mean of the polygon's first four points, its corners.
			for (int k = 0; k < 4; k++) c.add(poly.mPoints.get(k));
			c.scl(0.25f);
			OrthographicCamera cam = cam();
			// This equals position + zoom × (c - viewport / 2): button coordinates are
			// screen-sized and scaled with the zoom about the camera centre, so at zoom 1 with a
			// centred camera the world point is c itself.
			return screen(cam.zoom * c.x + cam.position.x - cam.viewportWidth / 2 + (cam.viewportWidth - cam.zoom * cam.viewportWidth) / 2,
					cam.zoom * c.y + cam.position.y - cam.viewportHeight / 2 + (cam.viewportHeight - cam.zoom * cam.viewportHeight) / 2);
		}
		throw new AssertionError("no visible button " + id);
	}

	static void tapMenu(int id) { tap(button(menu().mButtons, id)); }

	static void tapStage(int id) { tap(button(Play.<Array<Button>>get(stage(), "mButtons"), id)); }

	/** From the stage-select menu: steps to stage n with next, presses play and taps the banner away. */
	static void openStage(int n) {
		while (menu().mCurrentStageNr != n) tapMenu(4);
		// The loop above taps next (4), which wraps, so any stage in range is reached before play
		// is pressed.
		tapMenu(Menu.BUTTON_PLAY);
		// an earlier stage's banner timer may have hidden it already
		Array<Button> buttons = get(stage(), "mButtons");
		// The banner is the last button added, and 13 is its id.
		if (buttons.get(buttons.size - 1).mVisible) tapStage(13);
	}

	static void frames(int n) {
		for (int k = 0; k < n; k++) game.render();
	}
}
