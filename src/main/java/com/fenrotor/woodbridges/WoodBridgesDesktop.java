// The desktop start, standing in for the phone: a window, the mouse as the finger, Escape as back.
package com.fenrotor.woodbridges;

import java.awt.EventQueue;

import javax.swing.JOptionPane;

import org.lwjgl.glfw.GLFW;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.TextInputListener;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;

public class WoodBridgesDesktop {

	public static void main(String[] args) {
		// 800x480 matches the screen size that the headless tests use.
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Wood Bridges");
		config.setWindowedMode(800, 480);
		// the physics steps a fixed 1/60 s per frame
		config.setForegroundFPS(60);
		// The anonymous subclass replaces only createInput, so key mapping and text prompts change
		// while the rest of the backend stays as it is.
		new Lwjgl3Application(new WoodBridges(false), config) {
			@Override
			public Lwjgl3Input createInput(Lwjgl3Window window) {
				// getGdxKeyCode is the backend's translation from GLFW keys to libGDX keys, so
				// every key except Escape keeps its usual code.
				return new DefaultLwjgl3Input(window) {
					@Override
					public int getGdxKeyCode(int glfwKeyCode) {
						// Escape is the phone's back key
						return glfwKeyCode == GLFW.GLFW_KEY_ESCAPE ? Input.Keys.BACK : super.getGdxKeyCode(glfwKeyCode);
					}

					@Override
					public void getTextInput(final TextInputListener listener, final String title, final String text, String hint) {
						// the prompt waits on Swing's thread; the answer comes back on the render thread
						EventQueue.invokeLater(() -> {
							// showInputDialog blocks until the dialog closes and returns null on
							// cancel, which is then reported as canceled.
							final String value = JOptionPane.showInputDialog(null, title, text);
							Gdx.app.postRunnable(() -> {
								if (value == null) listener.canceled();
								else listener.input(value);
							});
						});
					}
				};
			}
		};
	}
}
