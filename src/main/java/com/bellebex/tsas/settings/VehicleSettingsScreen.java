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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.tsas.changepcu.ChangeVehiclePCU;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.SelectJobID;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.util.TSASUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VehicleSettingsScreen extends Activity {
	private Integer[] mImageIds = {R.drawable.btn_add_veh,
			R.drawable.btn_select_group, R.drawable.btn_change_pcu};
	
	
	private Integer[] mLabelIds = {
			R.string.title_veh_settings1,R.string.title_veh_settings2,
			R.string.title_veh_settings3};
	
private Integer[] mFrameIds = {R.id.frame1, R.id.frame2, R.id.frame3};

/** Number of "home" buttons or vehicle settings buttons on screen. */
public static final int NUM_HOME_BUTTONS = 3;

ImageButton homeBtn;

BatteryStatus batteryStatus;

TextView hdrCurrentDate;
Button btnAddVehicle,btnSelectGroup,btnChangePCU;
SimpleDateFormat formatter;
boolean mActive;
private Handler mHandler;
private Runnable mRunnable;

boolean blinkOn = true;
Thread myThread;

/**
 * bat_level is static, so all instances of this screen share it, and it holds the last value
 * received.
 */
static int bat_level;

boolean charging=false;

String moduleType=null;
String jobid=null;

/** Values received from the launching Intent. */
String RoadName=null,fromLocation=null,toLocation=null,Direction=null,Chainage=null,Weather=null;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.veh_settings_screen);
	// The screen mode is applied here and again in onResume, so it is refreshed each time the
	// screen comes back.
	TSASUtil.setScreenMode(VehicleSettingsScreen.this,findViewById(R.id.widget),findViewById(R.id.curDate));	
//	Initializing the variables for receiving module type.
	Intent intent = getIntent();	
	if (intent.hasExtra("module_type"))
		moduleType = intent.getStringExtra("module_type");
	
	LayoutInflater li = getLayoutInflater();
	
	int viewResId = R.layout.activity_home_btn;
	
	/*
	 * Create the buttons from the template layout R.layout.activity_home_btn, setting each button's
	 * icon and label from mImageIds and mLabelIds and placing it in the frame given by mFrameIds.
	 */
	for (int i = 0; i < NUM_HOME_BUTTONS; i++) {
		// Get values required to create the button from arrays that are loaded with stored values.
		int frameId = mFrameIds[i];
		int labelId = mLabelIds[i];
		int imageId = mImageIds[i];
		
		// The view is inflated with no parent, so its layout parameters are supplied when it is
		// added to the frame.
		View v = li.inflate(viewResId, null);
		ImageView iv = (ImageView)v.findViewById(R.id.home_btn_image);
		if (iv != null) {
			iv.setImageResource(imageId);
			
			//Storing the buttonIndex as tag for creating intent based on index
			iv.setTag(new Integer(i + 1));
		}
		
		TextView tv = (TextView)v.findViewById(R.id.home_btn_label);
		if (tv != null) {
			// In the "settings" module the second button gets an alternate label, but it keeps tag
			// 2 and so still opens SelectVehicleGroups.
			if(moduleType!=null && moduleType.equalsIgnoreCase("settings") && i==1){
				tv.setText(R.string.title_veh_settings4);
			}else{
			tv.setText(labelId);
			}
		}
		View buttonView = v;
		
		// Use a FrameLayout on the screen to hold the buttons which are provided by each element of mFrameIds
		FrameLayout frame = (FrameLayout)findViewById(frameId);
		if (frame != null) {
			// The button occupies the entire frame.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
			frame.addView(buttonView, lp);
		}
		
	  // In the "settings" module the first button's frame is hidden and the layout is made
	  // vertical, leaving the second and third buttons stacked.
	  if(moduleType!=null && moduleType.equalsIgnoreCase("settings") && i==0){
		  LinearLayout l = (LinearLayout) findViewById(R.id.framLayout);
		  l.setOrientation(LinearLayout.VERTICAL);
			frame.setVisibility(View.GONE);
		}
	}
	homeBtn=(ImageButton)findViewById(R.id.home);
	homeBtn.setOnClickListener(new View.OnClickListener() {
		
		 public void onClick(View viewParam) {
			 Intent intent = new Intent(VehicleSettingsScreen.this, TSASHomeScreenActivity.class);					
			 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(intent);
		 }
	 });		
	
	
	hdrCurrentDate=(TextView)findViewById(R.id.curDate);
	// Get parameters from the Intent used to launch this screen. When the Intent includes a String, the key value determines its name.
			Intent i = getIntent();
			if (i.hasExtra("jobid"))
				jobid = i.getStringExtra("jobid");	
			if (i.hasExtra("RoadName"))
				RoadName = i.getStringExtra("RoadName");		
			if (i.hasExtra("fromLocation"))
				fromLocation = i.getStringExtra("fromLocation");			
			if (i.hasExtra("toLocation"))
				toLocation = i.getStringExtra("toLocation");		
			if (i.hasExtra("Direction"))
				Direction = i.getStringExtra("Direction");		
			if (i.hasExtra("Chainage"))
				Chainage = i.getStringExtra("Chainage");		
			if (i.hasExtra("Weather"))
				Weather = i.getStringExtra("Weather");		
			// In the "survey_setup" module, any missing survey extra shows an error dialog whose
			// OK button finishes this screen.
			if ((jobid==null || RoadName==null || fromLocation==null
			|| toLocation==null || Direction==null || Chainage==null || Weather==null) 
			&& moduleType!=null && moduleType.equalsIgnoreCase("survey_setup")){	
				createDialog_Error("Error", "Please select Survey id");
			}
			// Extras that are present but empty are treated the same as missing ones in
			// "survey_setup".
			if (jobid!=null && RoadName!=null && fromLocation!=null
			&& toLocation!=null && Direction!=null && Chainage!=null && Weather!=null) {
				if (jobid.length() < 1 || RoadName.length() < 1
					|| fromLocation.length() < 1 || toLocation.length() < 1
					|| Direction.length() < 1 || Chainage.length() < 1
					|| Weather.length() < 1) {
					if (moduleType != null
							&& moduleType.equalsIgnoreCase("survey_setup")) {
						createDialog_Error("Error", "Please select Survey id");
					}
				}
			}
	
			if (moduleType!=null && moduleType.equalsIgnoreCase("survey_setup"))
				((TextView) findViewById(R.id.header2)).setText("Add Vehicles");
				
	// The handler must exist before startUpdate posts the runnable.
	mHandler = new Handler();

	// The receiver looks up views with findViewById, so it must be registered after
	// setContentView.
	setupBattery();
	
	// The time is shown to the minute, and the one-second refresh makes a new minute appear within
	// a second.
	formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));

	// The runnable reschedules itself every second for as long as mActive is true. Clearing
	// mActive stops the clock at its next tick.
	mRunnable = new Runnable() {
		@Override
		public void run() {
		if (mActive) {
			if(hdrCurrentDate!=null)
				hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
			mHandler.postDelayed(mRunnable, 1000);
		}
		}
	};
	startUpdate();
}

/**
 * This method is used to create an alert dialog box
 * 
 * 
 * @param title
 * @param text
 */
private void createDialog_Error(String title, String text) {

	AlertDialog ad = new AlertDialog.Builder(VehicleSettingsScreen.this)
			.setPositiveButton(
			"Ok",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					VehicleSettingsScreen.this.finish();
				}
			}).setTitle(title).setMessage(text).create();
	ad.show();

}


@Override
public void onDestroy() {
	super.onDestroy();
	
	System.out.println("onDestroy called");
	// This pairs with the registration in setupBattery, which happens once in onCreate.
	unregisterReceiver(batteryStatus);
	mActive=false;
	mHandler.removeCallbacks(mRunnable);
	if (myThread != null)
		myThread.interrupt();
}

/**
* This method starts updating UI.
*/
private void startUpdate(){
    mActive=true;
    mHandler.post(mRunnable);
}

/**
* This method registers a receiver for battery status changes.
*/
private void setupBattery(){
    batteryStatus = new BatteryStatus();
    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered soon
    // after registering, without waiting for a change.
    registerReceiver(batteryStatus, new
          IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, null);
}

/**
 * Battery charge level visibility is toggled between on and off mode. bat_level is the global variable
 * that holds the last known charge level.
 */
public void updateBatteryVisibility(){
	runOnUiThread(new Runnable() {  
		  public void run() {  
		 	// blinkOn flips on every call, so the widget alternates between visible and invisible.
		 	if(blinkOn){
		 		findViewById(R.id.widget).setVisibility(View.VISIBLE);
		 	}else{
		 		findViewById(R.id.widget).setVisibility(View.INVISIBLE);
		 	}
		 	blinkOn=!blinkOn;
		  }
	});	
}


/**
 * This method handles each button on the screen when it is clicked. Each button has a tag.
 * The tag is used to identify the feature chosen.
 * @param v - View corresponding to button clicked. 
 */
public void onClickFeature(View v) {
	// A view whose tag is not an Integer, or that has no tag, is ignored here.
	Integer featureNum = (Integer)v.getTag();
	
	if (featureNum != null) {
		switch (featureNum.intValue()) {
		case 1: {
			Intent intent1=new Intent(VehicleSettingsScreen.this, Settings.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(moduleType!=null && moduleType.length()>0)
				intent1.putExtra("module_type", moduleType);
			// Cases 1 and 2 forward the survey fields as received, which may be null. Case 3
			// forwards only the module type.
			intent1.putExtra("jobid", jobid);
			intent1.putExtra("surveyid_type", "new");
			intent1.putExtra("RoadName", RoadName);
			intent1.putExtra("fromLocation", fromLocation);			
			intent1.putExtra("toLocation", toLocation);
			intent1.putExtra("Direction", Direction);
			intent1.putExtra("Chainage", Chainage);
			intent1.putExtra("Weather", Weather);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			break;
		}
		case 2: {
			Intent i = new Intent(VehicleSettingsScreen.this, SelectVehicleGroups.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(moduleType!=null && moduleType.length()>0)
				i.putExtra("module_type", moduleType);
			i.putExtra("jobid", jobid);
			i.putExtra("surveyid_type", "new");
			i.putExtra("RoadName", RoadName);
			i.putExtra("fromLocation", fromLocation);			
			i.putExtra("toLocation", toLocation);
			i.putExtra("Direction", Direction);
			i.putExtra("Chainage", Chainage);
			i.putExtra("Weather", Weather);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		}
		case 3: {
			Intent intent=new Intent(VehicleSettingsScreen.this, ChangeVehiclePCU.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(moduleType!=null && moduleType.length()>0)
				intent.putExtra("module_type", moduleType);
			startActivity(intent);
			break;
		}
		default: {
			// Do Nothing.
		}
		}
	}
}

@Override
protected void onResume() {
	super.onResume();
	
	TSASUtil.setScreenMode(VehicleSettingsScreen.this,findViewById(R.id.widget),findViewById(R.id.curDate));
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.common_menu, menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {

	Intent intent;
	// Handle item selection
	switch (item.getItemId()) {
	case R.id.home:
		intent = new Intent(VehicleSettingsScreen.this, TSASHomeScreenActivity.class);				
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		break;
	case R.id.survey:
		Bundle bundle=new Bundle();
		Intent intent1=new Intent(VehicleSettingsScreen.this, SelectJobID.class);
		bundle.putString("Settings", "Survey");
		intent1.putExtras(bundle);
		intent1.putExtra("module_type", "survey");
		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent1,1);
		break;
	case R.id.display:
		Intent intent2 = new Intent(VehicleSettingsScreen.this, DisplaySettings.class);
		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent2);
		break;
	default:
		break;
	}
	// The superclass result is returned even for the items handled above.
	return super.onOptionsItemSelected(item);
}

/**
 * BatteryStatus is set up as a broadcast for battery status change listened to on the device screen. 
 * Battery level and onscreen GUI element visibility are updated to reflect the charge level. 
 *
 */
class BatteryStatus extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
    // The level is scaled to a percentage, e.g. level 3 with scale 5 gives 60. A missing "level"
    // gives 0, so the low-battery branch runs.
    float level = i.getIntExtra("level", 0);
    float scale = i.getIntExtra("scale", 100);
    level = level / scale;
    
    bat_level = (int) (level * 100);
    charging=i.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;

    // Each bar is shown when the percentage is above its threshold. At 50, bar60 and bar40 show,
    // bar100 and bar80 are hidden, and bar20 turns green. Exactly 20 falls into the red branch.
    if (bat_level > 20){
    		if (myThread != null && myThread.isAlive()) {
				myThread.interrupt();
				TSASUtil.setScreenMode(VehicleSettingsScreen.this,findViewById(R.id.widget),findViewById(R.id.curDate));
    		}
    		if (bat_level > 80)
				findViewById(R.id.bar100).setVisibility(View.VISIBLE);
		else
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);

		if (bat_level > 60)
				findViewById(R.id.bar80).setVisibility(View.VISIBLE);
		else
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);

		if (bat_level > 40)
				findViewById(R.id.bar60).setVisibility(View.VISIBLE);
		else
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);

		if (bat_level > 20)
				findViewById(R.id.bar40).setVisibility(View.VISIBLE);
		else
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);

    ImageView	image = (ImageView) findViewById(R.id.bar20) ;	
	image.setBackgroundResource(R.drawable.bar_green1);
	findViewById(R.id.bar20).setVisibility(View.VISIBLE);
	TextView text = (TextView) findViewById(R.id.batterytext);
	text.setText(String.valueOf(bat_level) + "%");
	text.setVisibility(View.VISIBLE);
}
        
    
    else{
		findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
		findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
		findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
		findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
		findViewById(R.id.bar20).setVisibility(View.VISIBLE);
		findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);
		TextView text = (TextView) findViewById(R.id.batterytext);
		text.setText(String.valueOf(bat_level) + "%");
		text.setVisibility(View.VISIBLE);

		// At 20% or below, a battery broadcast starts a thread that toggles the widget's
		// visibility every 500 ms, unless one is running already.
		if (myThread == null || !myThread.isAlive()) {
			Runnable runnable = new CountDownRunner();
			myThread = new Thread(runnable);
			myThread.start();
		}
    	}
    	if(charging){
    		findViewById(R.id.charging).setVisibility(View.VISIBLE);
    	}else{
    		findViewById(R.id.charging).setVisibility(View.INVISIBLE);
    	}
    	TextView text = (TextView) findViewById(R.id.batterytext);
		text.setText(String.valueOf(bat_level) + "%");
		text.setVisibility(View.VISIBLE);
    }
}

/**
* This background thread is initiated as a Thread task when power is below the low level power threshold
*/
    class CountDownRunner implements Runnable{
    @Override
    public void run(){
    // This loop stops only when the thread is interrupted.
    while(!Thread.currentThread().isInterrupted()){
        try {
        	
        	Thread.sleep(500);
        	// This is called from the background thread, so the visibility change is posted to the
        	// UI thread.
        	updateBatteryVisibility();	
        	Log.v("log_tag", "here the thread come for every half second " );
          } catch (InterruptedException e) {
        	  Log.e("log_tag","Error s "+e.toString());
        	  Thread.currentThread().interrupt();
          }
          catch (Exception e) {
        	  Log.e("log_tag","Error is "+e.toString());
          }
        }
       }
     }
}
