/*
 * Collects a survey job's details, checks them, and opens the vehicle settings screen with the
 * values passed as intent extras. Before moving on, every text field must be non-blank, and the
 * survey id must not match any jobid already in job_details, ignoring case. While the screen is
 * open, a Handler on the main thread refreshes the header clock once a second. A battery receiver
 * redraws the level bars, and at 20% or below it starts a background thread that blinks the widget
 * every half second. onDestroy stops the clock, unregisters the receiver and interrupts the blink
 * thread.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bellebex.tsas.db.AnyDBAdapter;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class JobDetails extends Activity
{	
	private static final String LOG_TAG = "log_tag";
	String[] JobdetailsStr 	= null;
	private EditText jodid1,roadname1,fLocation,tLocation,chainage,weather1;
	Spinner direction1;
	BatteryStatus 	batteryStatus;
	boolean 		blinkOn 		= true;
	boolean 		charging 	    = false;
	/**
	 * Static, so it is shared by every instance of this screen; the battery receiver writes it as
	 * a whole percentage.
	 */
	static int 		bat_level;
	private Button 	btnDate,btnTime;
	DateFormat 		dateTime 		= DateFormat.getDateTimeInstance();
	SimpleDateFormat dateFormatter 	= new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat timeFormatter 	= new SimpleDateFormat("HH:mm ");
	SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Starts at the current time and afterwards holds whatever the date and time pickers last set;
	 * the buttons show its value.
	 */
	Calendar myCalendar 	= Calendar.getInstance();
	DatePickerDialog.OnDateSetListener dListener;
	TimePickerDialog.OnTimeSetListener tListener;
	/**
	 * This field and the ones after it are filled by storeJobDetails and then sent as extras to
	 * the next screen.
	 */
	String jobid			= null;
	String RoadName			= null;
	String fromLocation		= null;
	String toLocation		= null;
	String Direction		= null;
	String Chainage			= null;
	String Weather			= null;
	String workStartOnlyDate;
	String workStartedDate;
	ImageButton 	homeBtn;
	TextView 		hdrCurrentDate,txtDateTime;
	private Handler mHandler;	
	private Runnable mRunnable;
	SimpleDateFormat formatter ;
	/**
	 * Gates the clock runnable: it reschedules itself only while this is true.
	 */
	boolean 		mActive;
	/**
	 * The blink thread; the receiver starts it on low battery and interrupts it when the level
	 * recovers or the screen is destroyed.
	 */
	Thread 			mythread;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails);
		TSASUtil.setScreenMode(this,findViewById(R.id.widget),findViewById(R.id.curDate));
		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent i 	= new Intent(JobDetails.this, TSASHomeScreenActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		hdrCurrentDate =	(TextView)findViewById(R.id.curDate);
		// Created on the main thread, so mRunnable runs there and may update views directly.
		mHandler=new Handler();
		setupBattery();
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
		// Each run sets the header time and posts itself again 1000 ms later, so the loop keeps
		// going until mActive is false or the callbacks are removed.
		mRunnable = 	new Runnable() 
		{
			public void run() 
			{
				if (mActive) {
				    if (hdrCurrentDate != null) {
				    	hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
				    }
				    mHandler.postDelayed(mRunnable, 1000);
				 }
			}
		};
		// Must come after mRunnable is assigned, because startUpdate posts that field.
		startUpdate();
		jodid1 			= (EditText)findViewById(R.id.jobid);
		roadname1		= (EditText)findViewById(R.id.roadname);
		fLocation		= (EditText)findViewById(R.id.fromLocation);
		tLocation		= (EditText)findViewById(R.id.toLocation);
		direction1		= (Spinner) findViewById(R.id.direction);
		chainage		= (EditText)findViewById(R.id.chainage);
		weather1		= (EditText)findViewById(R.id.weather);
		btnDate = (Button)findViewById(R.id.btnDate);
		btnDate.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// dListener is assigned further down in onCreate, but a click can only arrive
				// after onCreate returns, so the listener is already set by then.
				new DatePickerDialog(JobDetails.this, dListener,
						myCalendar.get(Calendar.YEAR),
						myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH)
						).show();
			}
		});		
		
		btnTime = (Button)findViewById(R.id.btnTime);
		btnTime.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				
				new TimePickerDialog(JobDetails.this, tListener,
						myCalendar.get(Calendar.HOUR_OF_DAY),
						myCalendar.get(Calendar.MINUTE), false).show();
			}
		});
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The fields are checked in order: survey id, road, from, to, chainage, weather.
				// The first one that is blank after trimming gets its own error and nothing is
				// stored. The direction comes from a spinner and is not checked.
				if(jodid1.getText().toString().trim().length()>0)
				{
					if(roadname1.getText().toString().trim().length()>0)
					{
						if(fLocation.getText().toString().trim().length()>0)
						{
							if(tLocation.getText().toString().trim().length()>0)
							{
								if(chainage.getText().toString().trim().length()>0)
								{
									if(weather1.getText().toString().trim().length()>0)
									{
										// storeJobDetails copies the fields into this activity's
										// strings and returns false only when the survey id is
										// already taken.
										if(storeJobDetails() == true)
										{
											Intent i 	= new Intent(JobDetails.this, VehicleSettingsScreen.class);
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											i.putExtra("module_type","survey_setup");
											i.putExtra("surveyid_type","new");
											i.putExtra("jobid",jobid);
											i.putExtra("RoadName", RoadName);
											i.putExtra("fromLocation",fromLocation);
											i.putExtra("toLocation",toLocation);
											i.putExtra("Direction",Direction);
											i.putExtra("Chainage",Chainage);
											i.putExtra("Weather",Weather);
											startActivity(i);
										}
										else
											createDialog_Error("Error", "Survey details with same survey-id already exists please enter the another survey id");
									}
									else
									{
										createDialog_Error("Error", "Please Enter Weather");
									}
								}
								else
								{
									createDialog_Error("Error", "Please Enter Chainage");
								}
							}
							else
							{
								createDialog_Error("Error","Please Enter To Location Name");
							}
						}
						else
						{
							createDialog_Error("Error", "Please Enter From Location Name");
						}
					}
					else
					{
						createDialog_Error("Error", "Please Enter Road Name");
					}
				}
				else
				{
					createDialog_Error("Error", "Please Enter Survey ID");				
				}	
			}
		});
		// Both picker listeners write the chosen values into myCalendar and then refresh the
		// matching button text.
		dListener = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{
				myCalendar.set(Calendar.YEAR, year);
				myCalendar.set(Calendar.MONTH, monthOfYear);
				myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateDateButtonText();
			}
		};
	
		tListener = new TimePickerDialog.OnTimeSetListener() 
		{
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
			{
				myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				myCalendar.set(Calendar.MINUTE, minute);
				updateTimeButtonText();
			}
		};
		
		// Until a picker is used, the buttons show the current date and time.
		updateDateButtonText();
		updateTimeButtonText();
	}
	
	private void updateDateButtonText() 
	{
		btnDate.setText(dateFormatter.format(myCalendar.getTime()));
	}
	
	private void updateTimeButtonText() 
	{
		btnTime.setText(timeFormatter.format(myCalendar.getTime()));
	}
	private void createDialog_Error(String title,String text)
	{
		AlertDialog ad = new AlertDialog.Builder(this)
		.setPositiveButton("Ok",null)
		.setTitle(title)
		.setMessage(text)
		.create();
		ad.show();		
	}
	private void createDialog_Success(String title,String text)
	{
		AlertDialog ad = new AlertDialog.Builder(this)
		.setPositiveButton("Ok",null)
		.setTitle(title)
		.setMessage(text)
		.create();
		// Replaces the positive button with one that finishes this screen through quit, with
		// RESULT_CANCELED and no data.
		ad.setButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
				quit(false, null);			    
			}
		});
		ad.show();	
		
	}
	private void quit(boolean success, Intent data) 
	{
		setResult(success ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}
	public Cursor ReadJobID(AnyDBAdapter dbadapter)
	{
		// Returns every stored jobid, which storeJobDetails scans for duplicates.
		String sSelect = "SELECT jobid from job_details" ;
		return dbadapter.getDbObject().rawQuery(sSelect, null);
	}
	/**
	 * Maps the spinner labels to stored codes: "Forward" gives "up", "Reverse" gives "down", "Both
	 * Directions" gives "both", and any other label gives an empty string.
	 */
	private String getDirection(String dir)
	{
		String direction="";
		if(dir.equalsIgnoreCase("Forward"))
			direction="up";
		else if(dir.equalsIgnoreCase("Reverse"))
			direction="down";
		else if(dir.equalsIgnoreCase("Both Directions"))
			direction="both";
		return direction;
		
	}
	/**
	 * Reads the entered job details and returns false if a job with the same
	 * survey id (ignoring case) already exists
	 */
	public boolean storeJobDetails()
	{
		jobid 			= jodid1.getText().toString().trim();
		RoadName		= roadname1.getText().toString().trim();
		fromLocation	= fLocation.getText().toString().trim();
		toLocation		= tLocation.getText().toString().trim();
		Direction		= getDirection(direction1.getSelectedItem().toString().trim());
		Chainage		= chainage.getText().toString().trim();
		Weather			= weather1.getText().toString().trim();
		
		// An empty id skips the duplicate check and returns true; the click handler has already
		// rejected that case.
		if(jobid != null  && jobid.length()>0)
		{
			Cursor cs1 = ReadJobID(TSASLogo.dbadapter);
			if(cs1 != null && cs1.moveToFirst())
			{
				jobid = jobid.trim();
				int i=0;
				do 
				{
					
					cs1.getString(cs1.getColumnIndex("jobid"));
					// Both sides are upper-cased before comparing, so "ab12" matches a stored
					// "AB12". The cursor is closed before the early return because the close after
					// the loop is not reached.
					if(jobid.toUpperCase().equals(cs1.getString(cs1.getColumnIndex("jobid")).toUpperCase()))
					{
						cs1.close();
						return false;
					}	
					i++;
				}while(cs1.moveToNext());			
			}
			if(cs1 != null)
				cs1.close();
		}
		return true;
	}
	/**
	 * Function to insert job details into database
	 */
	
	public void jobdetails(AnyDBAdapter dbadapter,String jobid,String roadname,String fromLocation,String toLocation,String direction,String chainage,String weather,String createDate,String workStartDate,String workStartOnlyDt)
	{	
		// sno is computed inside the statement as max(sno)+1; on an empty table max(sno) is NULL,
		// and NULL+1 is also NULL. The ten placeholders follow the table's column order.
		String query = "INSERT INTO job_details VALUES((SELECT max(sno) FROM job_details)+1,?,?,?,?,?,?,?,?, ?, ? )" ;
		Log.v("query",query);
		// String.valueOf turns a null argument into the text "null" instead of binding SQL NULL.
		dbadapter.getDbObject().execSQL(query, new Object[] { String.valueOf(jobid), String.valueOf(roadname), String.valueOf(fromLocation), String.valueOf(toLocation), String.valueOf(direction), String.valueOf(chainage), String.valueOf(weather), String.valueOf(createDate), String.valueOf(workStartDate), String.valueOf(workStartOnlyDt) });
	}
	public void onDestroy() 
	{
		super.onDestroy();
		System.out.println("onDestroy called");
		// Pairs with the registration in setupBattery.
		unregisterReceiver(batteryStatus);
		// Clearing mActive and removing the callbacks both stop the clock, even if a run is
		// already queued.
		mActive = false;
		mHandler.removeCallbacks(mRunnable);
		if(mythread != null)
			mythread.interrupt();
	}
	private void startUpdate()
	{
	     mActive = true;
	     mHandler.post(mRunnable);
	}
	private void setupBattery()
	{
		batteryStatus = 	new BatteryStatus();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive is called shortly after
		// registering with the current battery state.
		registerReceiver(batteryStatus, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),null, null);
	}	
	class BatteryStatus extends BroadcastReceiver
	{ 	

		@Override
		public void onReceive(Context ctx, Intent i)
		{
			// Level divided by scale gives a fraction. For example, level 45 and scale 100 give
			// 0.45, which becomes 45. If the extras are missing, the defaults 0 and 100 give 0.
			float t = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);	
			float s = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);	
		
			t = t/s;
			bat_level = (int) (t*100);
			int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			charging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
			
			// Above 20%, any running blink thread is interrupted and the screen mode is applied
			// again, because blinking may have left the widget invisible.
			if(bat_level > 20)
			{
				if(mythread != null && mythread.isAlive())
				{
					mythread.interrupt();
					TSASUtil.setScreenMode(JobDetails.this,findViewById(R.id.widget),findViewById(R.id.curDate));
				}
				// The bars fill from the bottom up. For example, at 65% bar80, bar60, bar40 and a
				// green bar20 are shown, and bar100 is hidden.
				if(bat_level > 80)
				{
						findViewById(R.id.bar100).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				if(bat_level > 60)
				{
					findViewById(R.id.bar80).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				if(bat_level > 40)
				{
					findViewById(R.id.bar60).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				// This is always true inside the outer branch, so bar40 is shown whenever the
				// level is above 20.
				if(bat_level > 20)
				{
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				ImageView barimg = (ImageView) findViewById(R.id.bar20);
				barimg.setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				TextView t2   = (TextView) findViewById(R.id.batterytext);
				t2.setText(bat_level + "%");
				t2.setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				// At 20% or below, only bar20 is shown, and it is drawn red.
				findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);
				TextView t2   = (TextView) findViewById(R.id.batterytext);
				t2.setText(bat_level + "%");
				t2.setVisibility(View.VISIBLE);
				// low battery: start blinking the battery widget
				// A broadcast at or below 20% starts a blink thread unless one is running already.
				// The thread loops until it is interrupted.
				if(mythread == null || !mythread.isAlive())
				{
					Runnable runnable = new CountDownRunner();
					mythread = new Thread(runnable);
					mythread.start();
				}
			}
			
			// The charging icon follows the status extra on every broadcast, whatever the level.
			if(charging)
			{
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);
			}
			TextView t3   = (TextView) findViewById(R.id.batterytext);
			t3.setText(bat_level + "%");
			t3.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Toggles the widget every 500 ms until the thread is interrupted.
	 */
	class CountDownRunner implements Runnable
	{
	    public void run()
	    {
	    	while(!Thread.currentThread().isInterrupted())
	    	{
    			try
    			{
    		    	Thread.sleep(500);
	    			updateBatteryVisibility();
	    		  	Log.v(LOG_TAG,"here the thread come for every half second ");
    			}
    			catch (InterruptedException e)
    			{
    				// Catching InterruptedException clears the thread's interrupt flag, so the
    				// next line sets it again; the loop condition then ends the thread.
    				Log.e(LOG_TAG,"Error s "+e.toString());
    				Thread.currentThread().interrupt();
    			}
    			catch (Exception e)
    			{
    				Log.e(LOG_TAG,"Error is "+ e.toString());
    			}   
	    	}
	    }
	}
	public void updateBatteryVisibility()
	{
		// The toggle runs on the UI thread because views may only be changed there. blinkOn flips
		// on each call, so the widget alternates between visible and invisible.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(blinkOn)
				{
					findViewById(R.id.widget).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.widget).setVisibility(View.INVISIBLE);					
				blinkOn = !blinkOn;
			}
		});
	}
	protected void onResume() 
	{
		super.onResume();
		// Applies the screen mode again each time the screen returns to the foreground.
		TSASUtil.setScreenMode(this,findViewById(R.id.widget),findViewById(R.id.curDate));
	}
	
	
	
}
