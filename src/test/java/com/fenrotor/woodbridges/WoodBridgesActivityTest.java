package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.crformeout.gl.glmob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The Android start in its host: Robolectric builds the activity as the device would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WoodBridgesActivityTest.DeviceGL.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class WoodBridgesActivityTest {

	/** The device's answer to libGDX's GL check (EGL has no JVM side). */
	@Implements(AndroidGraphics.class)
	public static class DeviceGL {
		@Implementation
		protected boolean checkGL20() {
			return true;
		}
	}

	@Test
	public void createStartsTheGameHoldsTheWakeLockUntilDestroy() {
		ActivityController<WoodBridgesActivity> controller = Robolectric.buildActivity(WoodBridgesActivity.class).create();
		WoodBridgesActivity activity = controller.get();
		assertEquals("   sample_user Presents\n-apps.example -", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getApplicationListener() instanceof WoodBridges);
		assertTrue(activity.mWakeLock.isHeld());
		assertSame(activity, glmob.sActivity);
		assertTrue(glmob.sFloatView);
		controller.start().resume().pause();
		assertFalse("released in the background", activity.mWakeLock.isHeld());
		controller.resume();
		assertTrue(activity.mWakeLock.isHeld());
		controller.pause().stop().destroy();
		assertFalse(activity.mWakeLock.isHeld());
	}

	@Test
	public void savingStateFinishesOnlyWhenTheScreenIsOff() {
		ActivityController<WoodBridgesActivity> controller = Robolectric.buildActivity(WoodBridgesActivity.class).create();
		PowerManager pm = (PowerManager) controller.get().getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsInteractive(true);
		controller.saveInstanceState(new Bundle());
		assertFalse(controller.get().isFinishing());
		shadowOf(pm).setIsInteractive(false);
		controller.saveInstanceState(new Bundle());
		assertTrue(controller.get().isFinishing());
	}
}
