/*
 * Shows three report buttons, a clock in the header and a battery gauge. onCreate inflates one
 * image-and-label view into each of three frames and tags its image with 1 to 3; onClickFeature
 * reads that tag to open SelectJobID with the matching report name. A self-reposting runnable on
 * the main-thread handler refreshes the clock every second while mActive is true. A battery
 * broadcast receiver redraws the gauge, and at 20% or below it starts a background thread that
 * blinks the battery widget until a reading above 20 interrupts it; onDestroy stops the clock,
 * unregisters the receiver and interrupts that thread.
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

public class ReportsScreen extends Activity {

	/**
	 * Used as the loop bound over mImageIds, mLabelIds and mFrameIds, so it must not exceed their
	 * length of 3.
	 */
	public static final int NUM_HOME_BUTTONS = 3;
	static AlertDialog alertDialog;
	ImageButton homeBtn;
	Button btnDaily, btnHourly, btnComplete;
	BatteryStatus batteryStatus;
	TextView hdrCurrentDate;
	SimpleDateFormat formatter;
	boolean blinkOn = true;
	/**
	 * The battery blink thread; it stays null until the first reading at or below 20%.
	 */
	Thread myThread;
	private Handler mHandler;
	private Runnable mRunnable;
	boolean mActive;
	/**
	 * Static, so the last level computed by any instance is shared by all of them.
	 */
	static int bat_level;
	boolean charging = false;
	String moduleType = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Intent intent = getIntent();

		if (intent.hasExtra("module_type")) {
			moduleType = intent.getStringExtra("module_type");
		}

		setContentView(R.layout.reports_screen);
		LayoutInflater li = getLayoutInflater();
		int imageButtonLayoutId = R.layout.activity_home_btn;
		for (int j = 0; j < NUM_HOME_BUTTONS; j++) {
			int frameId = mFrameIds[j];
			int labelId = mLabelIds[j];
			int imageId = mImageIds[j];
			// Inflated with no parent; the layout params are supplied later when the view is added
			// to its frame.
			View v = li.inflate(imageButtonLayoutId, null);
			ImageView iv = (ImageView) v.findViewById(R.id.home_btn_image);

			if (iv != null) {
				iv.setImageResource(imageId);
				// The tag is the index plus one, so index 0 (btn_complete, title_report1, frame1)
				// gets tag 1, which onClickFeature maps to "Full Report".
				iv.setTag(new Integer(j+1));
			}

			TextView tv = (TextView) v.findViewById(R.id.home_btn_label);

			if (tv != null)
				tv.setText(labelId);

			FrameLayout frame = (FrameLayout) this.findViewById(frameId);

			if (frame != null) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER);
				frame.addView(v, lp);
			}
		}
		
		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(ReportsScreen.this, TSASHomeScreenActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			}
		});

		hdrCurrentDate = (TextView) findViewById(R.id.curDate);
		// Created on the main thread, so mRunnable and its reposts run on the UI thread and may
		// touch views directly.
		mHandler = new Handler();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
		// to BatteryStatus right away rather than waiting for the next change.
		setupBattery();
		// Minute resolution; the one-second refresh means a new minute appears within a second of
		// it starting.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));

		mRunnable = new Runnable() {
			public void run() {
				// Once onDestroy clears mActive, the runnable neither updates nor reposts, which
				// ends the loop.
				if (mActive)
				{
					if(hdrCurrentDate != null) {
						hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
					}
					mHandler.postDelayed(mRunnable, 1000);
				}
			}
		};
		this.startUpdate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy called");
		// Pairs with the registration in setupBattery; removing one without the other would leak
		// the receiver or throw on unregister.
		unregisterReceiver(batteryStatus);
		mActive = false;
		mHandler.removeCallbacks(mRunnable);
		// Interrupting ends the CountDownRunner loop; without this the thread would keep toggling
		// views of a destroyed activity.
		if (myThread != null)
			myThread.interrupt();
	}	

	private  void startUpdate(){
		mActive = true;
		mHandler.post(mRunnable);
	}

	private void setupBattery() {
		batteryStatus = new BatteryStatus();
		registerReceiver(batteryStatus, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),null,null);
	}

	public void updateBatteryVisibility() {
		runOnUiThread(new Runnable() {
			public void run() {

				// Each call flips blinkOn, so with one call every 500 ms the widget is visible for
				// half a second and hidden for half a second.
				if (blinkOn){
					findViewById(R.id.widget).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.widget).setVisibility(View.INVISIBLE);
				}
				blinkOn = ! blinkOn;
			}
		});
	}

	/**
	 * The three arrays are read together by index, so their order fixes which image, label, frame
	 * and tag belong together.
	 */
	private Integer[] mImageIds = {
			R.drawable.btn_complete,
			R.drawable.btn_daily,
			R.drawable.btn_hourly,
	};

	
	private Integer[] mLabelIds = {
			R.string.title_report1,
			R.string.title_report2,
			R.string.title_report3,
	};
	
	private Integer[] mFrameIds = {
			R.id.frame1, R.id.frame2, R.id.frame3,
	};

	public void onClickFeature(View v) {
		Bundle extra1 = null;
		Intent intent = null;
		Integer featureNum = (Integer) v.getTag();

		// Views without an Integer tag are ignored.
		if (featureNum == null)
			return;

       	// Tag 1 opens the full report, 2 the daily and 3 the hourly; all pass Path "Reports" and
       	// module_type "reports" to SelectJobID.
       	switch (featureNum) {
       	case 1:
   			extra1 = new Bundle();
   			intent = new Intent(this, SelectJobID.class);
   			extra1.putString("Settings", "Full Report");
   			extra1.putString("Path", "Reports");
   			intent.putExtras(extra1);
   			intent.putExtra("module_type", "reports");
   			startActivity(intent);
               break;
       	case 2:
   			extra1 = new Bundle();
			intent = new Intent(this, SelectJobID.class);
			extra1.putString("Settings", "Daily Report");
   			extra1.putString("Path", "Reports");
			intent.putExtra ("module_type", "reports");
			intent.putExtras(extra1);
			startActivity(intent);
               break;
       	case 3:
   			extra1 = new Bundle();
			intent = new Intent(this, SelectJobID.class);
			extra1.putString("Settings", "Hourly Report");
   			extra1.putString("Path", "Reports");
			intent.putExtra ("module_type", "reports");
			intent.putExtras(extra1);
			startActivity(intent);
               break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hands the battery widget and date view to TSASUtil.setScreenMode each time the screen
		// returns to the foreground.
		TSASUtil.setScreenMode(this,findViewById(R.id.widget),findViewById(R.id.curDate));
	}

	/** Creating the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.common_menu, menu);
	    return true;
	}

	/** Handlers for all the menu items */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.home :
				Intent myIntent = new Intent(this, TSASHomeScreenActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				break;
			case R.id.survey :
				Bundle extra = new Bundle();
				myIntent = new Intent(this, SelectJobID.class);
				extra.putString("Settings", "Survey");
				myIntent.putExtras(extra);
				myIntent.putExtra("module_type", "survey");
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(myIntent, 1);
				break;
			case R.id.display :
				myIntent = new Intent(this, DisplaySettings.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				break;
			default :
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Toggles the battery widget every half second while the battery is low. */
	class CountDownRunner implements Runnable {
		public void run() {
			// Loops until the thread is interrupted; an interrupt during sleep throws and clears
			// the flag, so the catch below sets it again to let this test end the loop.
			while(!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(500);
					updateBatteryVisibility();
				    Log.v("log_tag", "here the thread come for every half second ");
				}
				catch (InterruptedException ie) {
					Log.e("log_tag", "Error s " + ie.toString() );
					Thread.currentThread().interrupt();
				}
				catch (Exception e) {
					// Any other exception is only logged, and the loop goes on.
					Log.e("log_tag", "Error is " + e.toString() );
				}
			}
		}
	}

	class BatteryStatus extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			// Both values are read as floats so the division is not truncated to zero; level 9
			// with scale 50 gives 100*0.18 = 18. A missing scale defaults to 100, and a missing
			// level gives 0.
			float level = intent.getIntExtra("level", 0);
			float scale = intent.getIntExtra("scale", 100);
			bat_level = (int)(100*(level/scale));
			charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;
			
			// Covers 21 to 100: one bar is added per band above 20, so a level of 65 shows bar20
			// (green), bar40, bar60 and bar80, but not bar100.
			if(bat_level > 20){
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					// The blink thread may have stopped with the widget hidden, so the screen mode
					// is applied again to both views.
					TSASUtil.setScreenMode(ReportsScreen.this,findViewById(R.id.widget),findViewById(R.id.curDate));
				}
				if (bat_level > 80) {
					findViewById(R.id.bar100).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				}
				if (bat_level > 60) {
					findViewById(R.id.bar80).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				}
				if (bat_level > 40) {
					findViewById(R.id.bar60).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				}
				// Inside this branch the level is always above 20, so bar40 is always shown here.
				if (bat_level > 20) {
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				}
				ImageView iv = ((ImageView)findViewById(R.id.bar20));
				iv.setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				TextView tv = (TextView)findViewById(R.id.batterytext);
				tv.setText(bat_level+"%");
				tv.setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);
				TextView tv = (TextView)findViewById(R.id.batterytext);
				tv.setText(bat_level+"%");
				tv.setVisibility(View.VISIBLE);
				// Starts a thread that toggles the battery widget every half second, unless one runs.
				if (myThread == null || !myThread.isAlive()) {
					Runnable runnable = new CountDownRunner();
					myThread = new Thread(runnable);
					myThread.start();
				}
			}
			if (charging) {
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);
			}
			TextView tv = (TextView)findViewById(R.id.batterytext);
			tv.setText(bat_level+"%");
			tv.setVisibility(View.VISIBLE);
		}
	}
}
