/*
 * Android entry point that starts the libGDX game with WoodBridges(false) and keeps the screen on
 * with a full wake lock while the activity is in the foreground. The lock is acquired in onCreate
 * and onResume and released in onPause and onDestroy. Because it is not reference counted, one
 * release frees it however many times it was acquired. The wake lock and power calls are wrapped
 * so that any failure is only printed.
 */
package com.fenrotor.woodbridges;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.crformeout.gl.glmob;

public class WoodBridgesActivity extends AndroidApplication {
    
	PowerManager mPowerManager;
	PowerManager.WakeLock mWakeLock;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Toast.makeText(this, "   sample_user Presents\n-apps.example -", Toast.LENGTH_LONG).show();
		
		super.onCreate(savedInstanceState);
        initialize(new WoodBridges(false));
        
        try{
	        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WOODBRIDGES stay awake");
	        mWakeLock.setReferenceCounted(false);
	        mWakeLock.acquire();
        }
        catch(Exception e){
        	e.printStackTrace();
        }
             
        glmob.interfaceGlMob(this);	
		glmob.setFloatView(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try{
			// When state is saved while the screen is off, the activity finishes rather than
			// staying in the background.
			if( !mPowerManager.isScreenOn() ) finish();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		try{
			mWakeLock.release();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			mWakeLock.acquire();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		try{
			mWakeLock.release();	
		}
		catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
