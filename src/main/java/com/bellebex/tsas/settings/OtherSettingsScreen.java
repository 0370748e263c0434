/*
 * Builds a settings screen with two inflated feature buttons, a home button, a date header
 * refreshed every second, and a battery widget driven by battery-change broadcasts. Tapping the
 * feature whose tag is 2 opens a password prompt. The typed text is compared with the first
 * login_password value in user_master, and only on a match does a second confirmation reset the
 * data. The clock runnable and the blink thread share the activity's fields: mActive gates the
 * runnable's reposting, and myThread starts when the level drops to 20% or less and is interrupted
 * when the level rises above that or the activity is destroyed.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.tsas.db.DatabaseHandler;
import com.bellebex.tsas.db.VehiclesData;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**  This class returns settings screen and deletes content from database
 *
 */

public class OtherSettingsScreen extends Activity {
	ImageButton homeBtn;
	/**
	 * Static, so the same reference is shared by every instance of this screen; it is handed to
	 * TSASUtil.showAlertDialog for each message shown here.
	 */
	static AlertDialog alertDialog;
	/**
	 * Bounds the loop over the three parallel arrays below; each holds exactly two entries, so
	 * raising this without adding entries throws ArrayIndexOutOfBoundsException.
	 */
	public static final int NUM_HOME_BUTTONS = 2;
	/**
	 * Visibility to apply on the next blink tick; updateBatteryVisibility flips it after each use.
	 */
	boolean blinkOn = true;
	/**
	 * Battery percentage computed as level/scale*100 in BatteryStatus; static, so it is shared
	 * across instances.
	 */
	static int bat_level;
	boolean charging = false;
	BatteryStatus batteryStatus;
	SimpleDateFormat formatter;
	TextView hdrCurrentDate;
	private Handler mHandler;
	private Runnable mRunnable;
	/**
	 * The clock runnable reposts itself only while this is true; startUpdate sets it and onDestroy
	 * clears it.
	 */
	boolean mActive;
	/**
	 * Blink thread running CountDownRunner; BatteryStatus creates it on low battery and interrupts
	 * it when the level recovers.
	 */
	Thread myThread;
	Button btnMemoryAccess;
	Button btnClearData;
	Button btnEmailData;
	/**
	 * Index j of mImageIds, mLabelIds and mFrameIds together describe one button, so the three
	 * arrays must stay the same length and order.
	 */
	private Integer[] mImageIds = {
			R.drawable.btn_memory,
			R.drawable.btn_clear_data
			
	};
     

	private Integer[] mLabelIds = {
			R.string.title_other_settings2,
			R.string.title_other_settings3

	};

	private Integer[] mFrameIds = {
			R.id.frame1,
			R.id.frame2
	};
	@Override
	public void onCreate(Bundle savedInstanceState) { 	
		super.onCreate(savedInstanceState);

		setContentView(R.layout.other_settings_screen);
        TSASUtil.setScreenMode(this, findViewById(R.id.widget),
        		findViewById(R.id.curDate));
        
		//adding buttons
		LayoutInflater li = getLayoutInflater();
		int imageButtonLayoutId = R.layout.activity_home_btn;
		// For j = 1 this takes btn_clear_data, title_other_settings3 and frame2, producing the
		// clear-data button.
		for (int j = 0; j < NUM_HOME_BUTTONS; j++) {
			int frameId = mFrameIds[j];
			final int labelId = mLabelIds[j];
			final int imageId = mImageIds[j];

			// Inflated without a parent; the layout params are supplied when the view is added to
			// its frame below.
			View v = li.inflate(imageButtonLayoutId, null);

			ImageView iv = (ImageView) v.findViewById(R.id.home_btn_image);
			if (iv != null) {

				// The tag set below is what onClickFeature switches on: the image in frame1 gets 1
				// and the image in frame2 gets 2, and only 2 has an action.
				iv.setImageResource(imageId);

				// 1-indexed 
				iv.setTag(new Integer(j + 1));
			}
			TextView tv = (TextView) v.findViewById(R.id.home_btn_label);
			if (tv != null) {
				tv.setText(labelId);
			}
			final View buttonView = v; 
			FrameLayout frame = (FrameLayout) findViewById(frameId);

			// A layout without this frame id silently gets no button for that index.
			if (frame != null) {

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						Gravity.CENTER);

				frame.addView(buttonView, lp);
			}
		}

		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(OtherSettingsScreen.this,TSASHomeScreenActivity.class);
				// With CLEAR_TOP, an existing home activity in the task is brought forward and the
				// activities above it are finished, rather than a new copy being stacked on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		hdrCurrentDate = (TextView) findViewById(R.id.curDate);
		mHandler = new Handler();

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
		// right after registering and the widget is filled without waiting for a change.
		setupBattery();

		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date curDate = new Date(System.currentTimeMillis());
		// Sets the date text once immediately, so the header is not empty before the runnable's
		// first run.
		hdrCurrentDate.setText(formatter.format(curDate));

		// Runs on the main thread through mHandler; each run updates the minute-precision text and
		// schedules the next run 1000 ms later.
		mRunnable = new Runnable() {
			public void run() {
				if (mActive) {
					if (hdrCurrentDate != null) {
						hdrCurrentDate.setText(formatter.format(new Date(
								System.currentTimeMillis())));
					}
					// This repost forms the loop; clearing mActive or removing callbacks in
					// onDestroy ends it.
					mHandler.postDelayed(mRunnable, 1000);
				}
			}
		};
		startUpdate();
	}

	/**
	 * Prompt for password to clear data
	 */
	public void securityPassword(){
		// Only builds and shows the prompt; the check happens later, in the OK listener, when the
		// user confirms.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Security Alert"); 
		alert.setMessage("Enter Password");
		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		
        //confirm password
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {

				DatabaseHandler dbObj = new DatabaseHandler(OtherSettingsScreen.this);
				//sql Query
				String query = "SELECT login_password from user_master";
				// Only row 0, column 0 of the result is compared, so the first stored
				// login_password decides access.
				ArrayList<List<String>> result = dbObj.getDetails(query);
				// A null or empty result means no registered user, so a re-register message is
				// shown and nothing is cleared.
				if(result!=null && result.size()>0){
					String s = result.get(0).get(0);
					// Plain equals, so the match is exact and case-sensitive; for example, "Abc"
					// does not match "abc".
					if(input.getText().toString().equals(s)){
						// Nothing is deleted yet; this opens a second, non-cancelable confirmation
						// dialog.
						clearTotalData();
					}else{
						TSASUtil.showAlertDialog(OtherSettingsScreen.this,alertDialog,"Wrong password entered");
					}
				}else{
					TSASUtil.showAlertDialog(OtherSettingsScreen.this,alertDialog,"Your data lost, Please register again");
				}

				
				
			}
		});

		// No action is needed here, because tapping a dialog button already dismisses the dialog.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				// Canceled. 
			}
		});

		alert.show();

	}

	/**
	 * Clear entire Data
	 */
	public void clearTotalData(){
		// setCancelable(false) means back or an outside tap cannot close the dialog, so the user
		// must pick OK or Cancel.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Clear All Data and settings. Data once deleted cannot be retrieved back.")
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				VehiclesData vd = new VehiclesData();
				// recreate must be set before createRequireddata is called; the reset itself
				// happens inside VehiclesData, using the adapter held statically by TSASLogo.
				vd.recreate = true;
				vd.createRequireddata(TSASLogo.dbadapter);
				TSASUtil.showAlertDialog(OtherSettingsScreen.this,alertDialog,"Data cleared successfully");


			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Called when the activity is being destroyed
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy called");
		// Pairs with registerReceiver in setupBattery; the receiver must not outlive the activity,
		// since it touches this activity's views.
		unregisterReceiver(batteryStatus);
		mActive = false;
		// Clearing mActive and removing pending callbacks together ensure that a run already
		// queued neither updates the header nor reposts.
		mHandler.removeCallbacks(mRunnable);
		// Interrupting ends CountDownRunner's while loop, so the blink thread stops along with the
		// activity.
		if (myThread != null)
			myThread.interrupt();
	}

	private void startUpdate() {
		mActive = true;
		// post rather than postDelayed, so the first clock update runs on the next main-loop pass.
		mHandler.post(mRunnable);
	}

	private void setupBattery() {

		batteryStatus = new BatteryStatus();
		registerReceiver(batteryStatus, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, null);
	}

	/**
	 * Called from the blink thread; view changes are routed through runOnUiThread because views
	 * may only be touched on the main thread. Two calls make one full on/off cycle, which is one
	 * second at the 500 ms tick.
	 */
	public void updateBatteryVisibility() {
		runOnUiThread(new Runnable() {

			public void run() {
				if (blinkOn) {
					findViewById(R.id.widget).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.widget).setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}

		});

	}

	/**
	 * Handles clicks on the feature buttons; the second button asks for the password to clear data
	 * @param v
	 */
	public void onClickFeature(View v) {
		//It is custom method, that called when user clicks on home buttons
		//Depending upon the tag user selects the screen gets called
		Integer featureNum = (Integer) v.getTag();
		// A view without a tag gives null here, and the click is ignored.
		if (featureNum != null) {
			// Only tag 2 has an action; tag 1, the memory button, falls to default and does
			// nothing.
			switch (featureNum) {
			case 2:
				securityPassword();
				break;
				
			default:
				break;
			}

		}
	}

	/**
	 * updates once the screen gets resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the screen mode each time the screen returns to the foreground, not only on
		// creation.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
        		findViewById(R.id.curDate));
	}

	/**
	 * Shows the battery level and charging state in the widget
	 *
	 */
	class BatteryStatus extends BroadcastReceiver {
		/**
		 * battery is a float, so the division keeps the fraction: level 45 with scale 100 gives
		 * 0.45, and bat_level 45. Bars 60 and 40 are then shown and bars 100 and 80 hidden. A
		 * missing level counts as 0 and takes the low branch, and a missing scale defaults to 100.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			float battery = intent.getIntExtra("level", 0);
			battery /= intent.getIntExtra("scale", 100);
			bat_level = (int) (battery * 100);
			charging = (intent.getIntExtra("status",
					BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING);
			if (bat_level > 20) {
				// Recovery above 20% stops any running blink and reapplies the screen mode through
				// TSASUtil.
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					TSASUtil.setScreenMode(OtherSettingsScreen.this, findViewById(R.id.widget),
							findViewById(R.id.curDate));
				}
				if (bat_level > 80) {
					findViewById(R.id.bar100).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				}
				if (bat_level > 60) {
					findViewById(R.id.bar80).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				}
				if (bat_level > 40) {
					findViewById(R.id.bar60).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				}
				if (bat_level > 20) {
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				}

				// In the normal branch the lowest bar is always visible and green; only the low
				// branch turns it red.
				ImageView img;
				img = (ImageView) findViewById(R.id.bar20);
				img.setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				TextView text = (TextView)findViewById(R.id.batterytext);
				text.setText(""+bat_level+"%");
				text.setVisibility(View.VISIBLE);

			} else {
				// At 20% or below, for example a level of 15, only bar20 is shown, with the red
				// background.
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);
				TextView text = (TextView)findViewById(R.id.batterytext);
				text.setText(""+bat_level+"%");
				text.setVisibility(View.VISIBLE);
				// The liveness check keeps repeated low-battery broadcasts from starting a second
				// blink thread.
				if (myThread == null || !myThread.isAlive()) {
					Runnable myRunnable = new CountDownRunner();
					myThread = new Thread(myRunnable);
					myThread.start();
				}
			}
			// Only BATTERY_STATUS_CHARGING counts, so a FULL or UNKNOWN status hides the charging
			// icon.
			if (charging) {
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);
			}
			// Written after both branches, so the percentage text is always set whichever branch
			// ran.
			TextView text = (TextView)findViewById(R.id.batterytext);
			text.setText(""+bat_level+"%");
			text.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Blinks the battery widget every half second until the thread is interrupted
	 */
	class CountDownRunner implements Runnable{
		/**
		 * Sleeping 500 ms and then toggling gives the half-second blink. InterruptedException
		 * clears the thread's interrupt status, so the catch sets it again for the while test to
		 * see and end the loop. Any other exception is logged and the loop goes on.
		 */
		public void run() {
			while(!Thread.currentThread().isInterrupted()){
				try
				{
					Thread.sleep(500);
					updateBatteryVisibility();
					Log.v("log_tag", "here the thread come for every half second ");
				}
				catch(InterruptedException e)
				{
					Log.e("log_tag", "Error s "+e.toString());
					Thread.currentThread().interrupt();
				}
				catch (Exception e) 
				{
					Log.e("log_tag", "Error is "+e.toString());
				}
			}
		}
	}


}
