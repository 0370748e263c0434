/*
 * Shows the job_details row whose jobid matches the "jobid" extra of the launching intent, under a
 * header clock and a battery gauge. onCreate wires the home button, reads and trims the id,
 * registers the BatteryStatus receiver, starts a handler loop that rewrites the clock every
 * second, then queries the database and fills the text views. On each battery broadcast the
 * receiver redraws the bar gauge. At 20% or less it starts a CountDownRunner thread that blinks
 * the widget through updateBatteryVisibility. onDestroy unregisters the receiver, stops the clock
 * loop and interrupts the blink thread.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JobInformation extends Activity 
{
	TextView textJobId,textRoadName, textFromLocation,textToLocation,textDirection,textChainage,textWeather,textRegDate,hdrCurrentDate;
	BatteryStatus batteryStatus;
	SimpleDateFormat formatter;
    boolean mActive; 
    private Handler mHandler;
    private Runnable mRunnable;
    ImageButton homeBtn;
    Cursor cursor;
    /**
     * Static, so it is shared by every instance of this class; it holds the last percentage
     * computed in BatteryStatus.onReceive.
     */
    static int bat_level;
	String jobId;
	/**
	 * blinkOn is flipped on every blink tick, and charging is rewritten on every battery
	 * broadcast.
	 */
	boolean blinkOn = true, charging = false;
	/**
	 * Blink thread; it stays null until the first broadcast at 20% or less.
	 */
	Thread mythread;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_info);
		
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
		
		homeBtn = (ImageButton)findViewById(R.id.home);
		homeBtn.setOnClickListener ( new  View.OnClickListener(){			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JobInformation.this , TSASHomeScreenActivity.class);
				// If the home screen is already in the task, the activities above it are finished,
				// so the app returns to that screen instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent );
				
			}
		});
		// Requires a "jobid" string extra: with no extras, or no such key, the trim below throws
		// NullPointerException.
		Bundle b = getIntent().getExtras();
		jobId = b.getString("jobid");
		jobId = jobId.trim();
		
		textJobId=(TextView)findViewById(R.id.job_id);
		textRoadName=(TextView)findViewById(R.id.road_name);
		textFromLocation=(TextView)findViewById(R.id.fromLocation);
		textToLocation=(TextView)findViewById(R.id.toLocation);
		textDirection=(TextView)findViewById(R.id.direction);
		textChainage=(TextView)findViewById(R.id.chainage);
		textWeather=(TextView)findViewById(R.id.weather);
		textRegDate=(TextView)findViewById(R.id.reg_date);
		hdrCurrentDate = (TextView)findViewById(R.id.curDate);
		// Created on the main thread, so the posted clock runnable runs on the UI thread and can
		// touch views.
		mHandler  = new Handler();
		
		setupBattery();
	
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
       
		// Reposts itself 1000 ms later while mActive is true; clearing mActive or removing the
		// callback ends the loop. The format only has minutes, so the text changes at most once a
		// minute.
		mRunnable = new Runnable() {
			public void run() 
			{
				if (mActive)
				{
					if(hdrCurrentDate!=null)
						hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
					mHandler.postDelayed(this, 1000);
				}
			}
		};
		startUpdate();
		
		String query = "SELECT jobid, roadname, from_location,to_location, direction,chainage, weather, work_start_date FROM job_details" + " WHERE jobid=?";
		
		// The id is bound as a parameter to the ? placeholder, not spliced into the SQL.
		cursor = TSASLogo.dbadapter.getDbObject().rawQuery(query, new String[] { jobId });
		
		if (cursor != null ) 
		{
			if  (cursor.moveToFirst()) 
			{
				// When several rows match, each one overwrites the same views, so the last row is
				// what stays on screen; a row that throws is skipped and keeps the previous text.
				do {				
					try {
						String text1 = cursor.getString(0);
						String text2 = cursor.getString(1);
						String text3 = cursor.getString(2);
						String text4 = cursor.getString(3);
						String text5 = cursor.getString(4);
						String text6 = cursor.getString(5);
						String text7 = cursor.getString(6);
						String text8 = cursor.getString(7);
						
						textJobId.setText(text1);
						textRoadName.setText(text2);
						textFromLocation.setText(text3);
						textToLocation.setText(text4);
						textDirection.setText(text5);
						textChainage.setText(text6);
						textWeather.setText(text7);
						textRegDate.setText(text8);
						
					} catch (Exception e) {
					}
				} while (cursor.moveToNext());
				
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			
		   } 
	    }
		
	}
	
	public void onDestroy() {

		super.onDestroy();
		System.out.println("onDestroy called");
		// Pairs with the registerReceiver in setupBattery.
		unregisterReceiver(batteryStatus);
		mActive = false;
		mHandler.removeCallbacks(mRunnable);
		if(mythread != null)
			mythread.interrupt();
	}
	
	private void startUpdate() {
	    
	    mActive = true;
	    mHandler.post(mRunnable);
	}
	
	private void setupBattery() {

		batteryStatus = new BatteryStatus();
	    
	    // ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive runs once right away with the
	    // current state. With a null handler it runs on the main thread, which lets it change
	    // views directly.
	    registerReceiver(batteryStatus,new IntentFilter(Intent.ACTION_BATTERY_CHANGED),null, null);	
	}
	class BatteryStatus extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			int rawlevel = intent.getIntExtra("level", 0);
			int scale = intent.getIntExtra("scale", 100);
			// Float division keeps the fraction: rawlevel 3 with scale 4 gives 0.75, and then
			// bat_level is 75.
			float level = rawlevel;
			level /= scale;
			bat_level = (int)(level*100);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			
			if(status == BatteryManager.BATTERY_STATUS_CHARGING)
				charging = true;
			else
				charging = false;
			
			
			// Each bar turns on above its own threshold: at 65, bar80, bar60, bar40 and a green
			// bar20 show, and bar100 is hidden. A live blink thread is interrupted, and the
			// setScreenMode call from onCreate is applied again to the widget and date views.
			if(bat_level > 20)
			{
				if(mythread != null && mythread.isAlive())
				{
					mythread.interrupt();
					TSASUtil.setScreenMode(JobInformation.this, findViewById(R.id.widget), findViewById(R.id.curDate));
				}
				if(bat_level > 80)
					findViewById(R.id.bar100).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				if(bat_level > 60)
					findViewById(R.id.bar80).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				if(bat_level > 40)
					findViewById(R.id.bar60).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				// Inside this branch bat_level is above 20, so bar40 always ends VISIBLE.
				if(bat_level > 20)
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				
				((ImageView) findViewById(R.id.bar20)).setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				TextView tt = (TextView) findViewById(R.id.batterytext);
				tt.setText(bat_level + "%");
				tt.setVisibility(View.VISIBLE);
			}
			else
			{
				// At 20 or less only bar20 shows, drawn red.
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
		
			    findViewById(R.id.bar20).setVisibility(View.VISIBLE);
			    		
				findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);
				TextView tt = (TextView) findViewById(R.id.batterytext);
				tt.setText(bat_level + "%");
				tt.setVisibility(View.VISIBLE);
				
				// Low battery: start blinking the battery widget, unless it blinks already
				if(mythread == null || !mythread.isAlive())
				{
					Runnable runnable = new CountDownRunner();
					mythread = new Thread(runnable);
					mythread.start();
				}
			}
			if(charging)
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);
			
			
			TextView tt = (TextView) findViewById(R.id.batterytext);
			
			tt.setText(bat_level + "%");
			tt.setVisibility(View.VISIBLE);
		}
	
	}
    /**
     * Every 500 ms it asks the UI thread to flip the widget, so it shows for half a second and
     * hides for the next half, until the thread is interrupted.
     */
    class CountDownRunner implements Runnable{
		public void run() {
			while(!Thread.currentThread().isInterrupted()){
				try {
					Thread.sleep(500);					 
					updateBatteryVisibility();
					Log.v("log_tag", "here the thread come for every half second ");
				} catch (InterruptedException e) {
					Log.e("log_tag", "Error s " + e.toString());
					// Catching InterruptedException clears the interrupt flag; setting it again
					// makes the while condition end the loop. Any other exception is only logged,
					// and blinking goes on.
					Thread.currentThread().interrupt();
				} catch(Exception e){
					Log.e("log_tag", "Error is " + e.toString());
				}
			}
		}
	}
	
	public void updateBatteryVisibility(){
		   // Called from the blink thread, so the view change is posted to the UI thread. blinkOn
		   // is read and written only there.
		   this.runOnUiThread(new Runnable() {
		       public void run() {
		    	   if(blinkOn)
		    		   findViewById(R.id.widget).setVisibility(View.VISIBLE);
		    	   else
		    		   findViewById(R.id.widget).setVisibility(View.INVISIBLE);
		    	   
		    	   blinkOn = blinkOn ? false : true;
		       }
		   });
		}
	@Override
	protected void onResume() {
		
		super.onResume();
		// Applies the screen mode again each time the activity comes back to the front.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
	}
}
