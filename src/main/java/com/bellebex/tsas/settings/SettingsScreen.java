/*
 * Settings menu activity that builds four tile buttons in frame slots, opens a sub-settings screen
 * for a tapped tile, and keeps a header clock and battery gauge updated. onCreate fills the tiles,
 * wires the home button, registers the battery receiver and starts a one-second clock runnable on
 * the main-thread handler. Each battery broadcast redraws the bar gauge and, at or below 20%,
 * starts a background thread that blinks the widget every half second; a later reading above 20%
 * interrupts it. onDestroy unregisters the receiver, stops the clock and interrupts the blink
 * thread.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.SelectJobID;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.util.TSASUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsScreen extends Activity {
	
	/**
	 * Loop bound in onCreate; must not exceed the length of mFrameIds, mImageIds or mLabelIds,
	 * which are indexed in parallel.
	 */
	public final static int NUM_HOME_BUTTONS = 4; 
	Button btnVehSettings, btnJobSettings, btnSyncSettings, btnOtherSettings;
	TextView hdrCurrentDate;
	ImageButton homeBtn;
	private Handler mHandler;
	private Runnable mRunnable;
	/**
	 * Read by the clock runnable before it reposts itself, so setting this false stops the
	 * one-second loop.
	 */
	boolean mActive; //Boolean to indicate if the Thread is active or not values will be true or false
	SimpleDateFormat formatter;	
	/**
	 * Static, so the last percentage computed by any receiver instance is shared across all
	 * instances of this activity.
	 */
	static int bat_level;
	BatteryStatus batteryStatus;
	/**
	 * Flipped on each blink tick; its value decides whether the next tick shows or hides the
	 * battery widget.
	 */
	boolean blinkOn = true;
	/**
	 * Blink thread started by the battery receiver when the level is low; null until the first low
	 * reading.
	 */
	Thread myThread;
	/**
	 * Slot i of this array receives the tile built from mImageIds[i] and mLabelIds[i].
	 */
	private Integer[] mFrameIds =   {R.id.frame1, R.id.frame2, R.id.frame3, R.id.frame4};
	boolean charging = false;
	String moduleType = null;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_screen);

		// Applied again in onResume and when blinking stops, so the widget and date header return
		// to the current screen mode.
		TSASUtil.setScreenMode(this,  findViewById(R.id.widget), findViewById(R.id.curDate));
		
		Intent intent = getIntent();
    	// Only set when a caller passed the extra; otherwise moduleType stays null.
    	if (intent.hasExtra("module_type"))
    	{
    		moduleType = intent.getStringExtra("module_type");
    	}
		
		LayoutInflater li = getLayoutInflater();
		int imageButtonLayoutId = R.layout.activity_home_btn;
		
		for(int i=0 ; i < NUM_HOME_BUTTONS ; i++) {
			int frameId = mFrameIds[i];
			// mLabelIds and mImageIds are declared lower in the class, but field initializers run
			// before onCreate, so they are already filled here.
			int labelId = mLabelIds[i];
			int roundedImageViewId = mImageIds[i];
			
			// inflate the layout
			View v = li.inflate(imageButtonLayoutId, null);
		  
			// image view element
			ImageView iv = (ImageView) v.findViewById(R.id.home_btn_image);
			if (iv != null) {
				iv.setImageResource(roundedImageViewId);
				// The tag is what onClickFeature switches on, so slot 0 maps to case 1, slot 1 to
				// case 2, and so on.
				iv.setTag(new Integer(i+1)); // index is 1 based
			}
		  
			// text view element
			TextView tv = (TextView) v.findViewById(R.id.home_btn_label);
			if (tv != null) {
				tv.setText(labelId);
			}
		  
			View buttonView = v;
		  
			// frame layout
			FrameLayout frame = (FrameLayout) findViewById(frameId);
		  
			// if frame, add button view
			if (frame != null) {
				// Makes each tile fill its frame, centred both ways.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( LayoutParams.FILL_PARENT , LayoutParams.FILL_PARENT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				frame.addView(buttonView, lp);
			}
		}
		
		
		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent i = new Intent(SettingsScreen.this, TSASHomeScreenActivity.class);
				// CLEAR_TOP returns to an existing home screen instance in the task, closing the
				// activities above it instead of adding another copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		
		
		hdrCurrentDate = (TextView) findViewById(R.id.curDate);
		mHandler = new Handler();
		setupBattery();
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Shows the time at once rather than waiting for the runnable's first pass.
		hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
		
		mRunnable = new Runnable() {

			public void run() {
				if (mActive) {
					if (hdrCurrentDate != null) {
						hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
					}
					// Refresh again in one second
					mHandler.postDelayed(mRunnable, 1000);
				}

			}
		};
		
		// Must run after mRunnable is assigned, since startUpdate posts that field.
		startUpdate();
		
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		System.out.println("onDestroy called");
		// Unregister the batteryStatus when the activity destroys
		unregisterReceiver(batteryStatus);
		mActive = false;
		// Drops any already queued clock tick so it does not run after destruction.
		mHandler.removeCallbacks(mRunnable);
		if (myThread != null)
			myThread.interrupt();
	}

	// Starts the periodic clock update on the handler
	 private void startUpdate() {
		 mActive = true;
		 mHandler.post(mRunnable);
	}
	 	 
	
	 
	 private void setupBattery() {
			batteryStatus = new BatteryStatus();
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive runs promptly with the
			// current level instead of waiting for the next change.
			registerReceiver(batteryStatus, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED), null, null);
			
	 }

	 public void updateBatteryVisibility() {
		 // Called from the blink thread, so view changes are passed to the UI thread.
		 runOnUiThread(new Runnable() {
		 	  public void run() {
		 	    
		 	      if(blinkOn)
		 	      	findViewById(R.id.widget).setVisibility(View.VISIBLE);
		 	      else
		 	      	findViewById(R.id.widget).setVisibility(View.INVISIBLE);
		 	      
		 	      blinkOn = blinkOn ? false : true;
		 	  }
		 } );  
		 	
		 	
		 }
	 
	 /**
	  * Loops until interrupted, toggling widget visibility every 500 ms; a full blink cycle
	  * therefore takes one second.
	  */
	 class CountDownRunner implements Runnable{
			public void run() {
				while(!Thread.currentThread().isInterrupted()){
					try {
						Thread.sleep(500);
						updateBatteryVisibility();
						Log.v("log_tag", "here the thread come for every half second ");
					} catch (InterruptedException e) {
						Log.e("log_tag", "Error s "+e.toString());
						// Sleep clears the interrupt flag when it throws, so setting it again here
						// lets the while condition end the loop.
						Thread.currentThread().interrupt();
					}
					catch (Exception e) {
						// Other exceptions are only logged and the loop keeps blinking.
						Log.e("log_tag", "Error is " + e.toString());
					}
				}
			}
			
		}

	class BatteryStatus extends BroadcastReceiver {

		// called when the broadcasted intent is caught
		public void onReceive(Context context, Intent intent) {
			// pick up info from the battery via the intent
			// calculate the % of battery
			int level = intent.getIntExtra("level", 0);
			int scale = intent.getIntExtra("scale", 100);
			// Example: level 45 with scale 50 gives 90.0, truncated to 90 on the next line.
			float battery_level = ((float) level / (float) scale) * 100;
			bat_level = (int) battery_level;
			// for display
			int status = intent.getIntExtra("status",
					BatteryManager.BATTERY_STATUS_UNKNOWN);
			charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
			// update the display
			if(bat_level > 20)
			{
				// Level is back above 20%, so any blink is stopped and the screen mode is
				// reapplied, which restores widget visibility the blink may have left hidden.
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					TSASUtil.setScreenMode(SettingsScreen.this,  findViewById(R.id.widget), findViewById(R.id.curDate));
				}
				// Each bar needs the level above a threshold 20 points higher: 90% shows all four
				// upper bars, 50% shows only bar60 and bar40.
				if(bat_level > 80)
					findViewById(R.id.bar100).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				
				if(bat_level>60)
					findViewById(R.id.bar80).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				
				if(bat_level>40)
					findViewById(R.id.bar60).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				
				// Always true inside this branch, so bar40 is always shown here.
				if(bat_level>20)
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				
				ImageView ii = (ImageView) findViewById(R.id.bar20);
				// The bottom bar is always visible and turns green above 20% and red otherwise.
				ii.setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				TextView batText = (TextView) findViewById(R.id.batterytext);
				batText.setText( bat_level + "%");
				batText.setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);

				View i = findViewById(R.id.bar20);
				
				i.setBackgroundResource(R.drawable.bar_red);
				TextView batText = (TextView) findViewById(R.id.batterytext);
				batText.setText( bat_level + "%");
				batText.setVisibility(View.VISIBLE);
				
				
				// blink the battery widget while the level is low, unless it blinks already
				if (myThread == null || !myThread.isAlive()) {
					Runnable runnable = new CountDownRunner();	
			        myThread = new Thread(runnable);
			        myThread.start();
				}
			}
			
			if(charging)
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);
			
			// Repeats the label update from both branches, so the text is set whatever level was
			// reported.
			TextView batText = (TextView) findViewById(R.id.batterytext);
			batText.setText( bat_level + "%");
			batText.setVisibility(View.VISIBLE);
		}
	}
	
	private Integer[] mImageIds = 
		{
			R.drawable.btn_display,
			R.drawable.btn_veh_settings,
			R.drawable.btn_other_settings,
			R.drawable.btn_other_settings
		};
	
	private Integer[] mLabelIds = 
		{
			R.string.title_settings5,
			R.string.title_settings2,
			R.string.title_settings3,
			R.string.title_settings4
		};
	
	/**
	 * Builds and shows a dialog with the given title and message and a single Ok button with no
	 * click handler.
	 */
	private void createDialog_Error(String at, String pm) {
		AlertDialog ad = new AlertDialog.Builder(this)
		.setPositiveButton("Ok", null).setTitle(at)
		.setMessage(pm).create();
		ad.show();
	}
	
	
	public void onClickFeature(View v) {
		// get selected feature index (1..N)
		Integer featureNum = (Integer) v.getTag();
		if (featureNum != null) {
			switch(featureNum.intValue()) {
				case 1:
					// display settings
					Intent iD = new Intent(this, DisplaySettings.class);
					iD.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iD);
					break;	
				case 2:
					// vehicle settings
					Intent iV = new Intent(this, VehicleSettingsScreen.class);
					iV.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Tells the vehicle settings screen it was opened from the settings module.
					iV.putExtra("module_type","settings");
					startActivity(iV);
					break;
				case 4:
					// other settings
					Intent iO = new Intent(this, OtherSettingsScreen.class);
					iO.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					iO.putExtra("module_type","settings");
					startActivity(iO);
					break;
				default:
					break;
			}
		}
	} 

	@Override
	protected void onResume() {
		super.onResume();
		TSASUtil.setScreenMode(this,  findViewById(R.id.widget), findViewById(R.id.curDate));
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.common_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
	       	 case R.id.home:
	       		 Intent i = new Intent(this, TSASHomeScreenActivity.class);
				 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 startActivity(i);
				 break;
	       	 case R.id.survey:
	       		// Next activity
	       		 Bundle b = new Bundle();
		         Intent intent = new Intent(this, SelectJobID.class);
		         b.putString("Settings", "Survey");
		         intent.putExtras(b);
		         intent.putExtra("module_type","survey");
		         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 // Request code 1 identifies this launch in any result that comes back.
				 startActivityForResult(intent,1);
	       		 break;
	       	 case R.id.display:
	       		 Intent iD = new Intent(this, DisplaySettings.class);
	       		 iD.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 startActivity(iD);
				 break;
	        default:
	        	break;
		 }
		 // Every branch falls through to the superclass, so its return value is what the menu gets
		 // for handled items as well.
		 return super.onOptionsItemSelected(item);
	}
	
	
}
