/*
 * Lists the working days of one survey, counted from its start date in job_details up to now, and
 * opens a daily report for the day tapped. The header also holds a clock that a Handler runnable
 * redraws once a second. It also holds a battery gauge driven by a registered battery broadcast
 * receiver, and at 20% or less a background thread makes the gauge blink. onDestroy unregisters
 * the receiver, stops the clock loop and interrupts the blink thread. The options menu leads to
 * the home screen, survey selection and display settings.
 */
package com.bellebex.tsas.settings;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.SelectJobID;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DailyReportDates extends ListActivity {
	TextView textHeader, hdrCurrentDate;
	ImageButton homeBtn;
	private Handler mHandler;
	private Runnable mRunnable;
	SimpleDateFormat formatter;
	/**
	 * Last computed battery percentage. It is static, so it is shared by every instance of this
	 * screen.
	 */
	static int bat_level;
	/**
	 * Flipped on each blink tick, and decides whether the gauge is shown or hidden next.
	 */
	boolean blinkOn = true;
	Thread myThread;
	/**
	 * mActive gates the clock runnable. Once it is false, the runnable stops rescheduling itself.
	 */
	boolean charging = false, mActive;
	BatteryStatus batteryStatus;
	String jobId, headerText, workStartDate, workEndDate, currentDate,
			reportForDate;
	List<String> dateList;
	String[] strArray;
	Cursor cursor;
	Date workStartDt, workEndDt, addOneDayDate;
	SimpleDateFormat dateFormat, dateFormatter;
	String[] dailyReportDates;
	int rowsCount;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_dates);
		
		hdrCurrentDate = (TextView) findViewById(R.id.curDate);
		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(DailyReportDates.this,TSASHomeScreenActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		
		mHandler = new Handler();
		setupBattery();
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System
				.currentTimeMillis())));
		// Redraws the clock and reposts itself every 1000 ms on the main Handler. The loop ends
		// when mActive turns false or its callbacks are removed.
		mRunnable = new Runnable() {

			@Override
			public void run() {
				if (mActive) {
					if (hdrCurrentDate != null)
						hdrCurrentDate.setText(formatter.format(new Date(System
								.currentTimeMillis())));
					mHandler.postDelayed(mRunnable, 1000);
				}

			}
		};
		startUpdate();

		Bundle bundle = getIntent().getExtras();
		// The "jobid" extra is required. It is trimmed before it is used in the header and the
		// query.
		jobId = bundle.getString("jobid");
		headerText = bundle.getString("Header Value");
		jobId = jobId.trim();

		textHeader = (TextView) findViewById(R.id.id_header);
		textHeader.setText("Survey ID : " + jobId + "\nWorking Days List");

		dateList = new ArrayList<String>();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		currentDate = dateFormat.format(new Date(System.currentTimeMillis()));
		
		// query to get work started date
		String qry = "select work_start_date from job_details where jobid=?";
		cursor = TSASLogo.dbadapter.getDbObject().rawQuery(qry, new String[] { jobId });
		rowsCount = cursor.getCount();
		dailyReportDates = new String[rowsCount];
		if (cursor != null && cursor.moveToFirst()) {

			do {
				try {
					workStartDate = cursor.getString(0);
					// Start dates are stored as "yyyy-MM-dd HH:mm". A row that fails to parse is
					// logged and adds no Day 1 entry. With several rows, each adds a Day 1 entry,
					// and the last parsed date drives the later days.
					workStartDt = dateFormatter.parse(workStartDate);
					addOneDayDate = new Date(workStartDt.getTime() + 1 * 24 * 60 * 60 * 1000);
					// Day 1 is marked running while less than 24 hours have passed since the
					// start, including a start that is still in the future.
					if (System.currentTimeMillis() < dateFormatter.parse(workStartDate)
							.getTime() + (24 * 60 * 60 * 1000)) {
						dateList.add("Day 1 Running");
					} else {
						dateList.add("Day 1");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// No row or no parsable start date leaves workStartDt null and the list empty.
		if (workStartDt != null && System.currentTimeMillis() > workStartDt.getTime()) {
              // Whole days elapsed, rounded down by integer division. Example: 50 hours after the
              // start gives diff 2, so Day 2 and "Day 3 Running" follow Day 1.
              long diff = (System.currentTimeMillis() - workStartDt.getTime())
					/ (24 * 60 * 60 * 1000);
			
			// Entries stop at Day 8, and past that no entry is marked running. Example: after 10
			// full days diff is 10 and the loop runs to i 11, but only Day 2 to Day 8 are added,
			// all plain.
			for (int i = 2; i <= 1+diff; i++) {
				if(i <= 8){
					if(i == 1+diff) {
						dateList.add("Day " + i + " Running");
					} else {
						dateList.add("Day " + i);
					}
				}
			}
		}

		strArray = new String[dateList.size()];
		for (int i = 0; i < dateList.size(); i++) {
			strArray[i] = dateList.get(i);
		}

		setListAdapter(new ArrayAdapter<String>(this, R.layout.layout_text,
				R.id.list_content, strArray));
	}

	protected void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);

		TextView t = (TextView) view.findViewById(R.id.list_content);
		// The tapped row's text, such as "Day 3 Running", is passed on as is, together with the
		// survey id and the raw start-date string last read in onCreate.
		reportForDate = t.getText().toString();

		Bundle b = new Bundle();
		Intent i = new Intent(DailyReportDates.this, DailyReportData.class);
		b.putString("Daily Report", reportForDate);
		b.putString("Survey Id", jobId);
		b.putString("Work Started Date", workStartDate);
		i.putExtras(b);
		startActivity(i);
	}

	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy called");
		// Pairs with the registration in setupBattery, which runs in onCreate.
		unregisterReceiver(batteryStatus);
		mActive = false;
		mHandler.removeCallbacks(mRunnable);
		if (myThread != null)
			myThread.interrupt();
	}

	private void startUpdate() {
		mActive = true;
		mHandler.post(mRunnable);
	}

	private void setupBattery() {
		batteryStatus = new BatteryStatus();
		// The battery-changed broadcast is sticky, so the receiver gets the current state right
		// after registration and fills the gauge at once.
		registerReceiver(batteryStatus,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, null);
	}

	public void updateBatteryVisibility() {
		// The blink thread calls this off the main thread, so the view change is posted to the UI
		// thread.
		this.runOnUiThread(new Runnable() {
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

	class BatteryStatus extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent i) {
			// The percentage is level / scale * 100, computed in float and then truncated.
			// Example: level 45 and scale 100 give 45.
			float level = i.getIntExtra("level", 0);
			float scale = i.getIntExtra("scale", 100);
			bat_level = (int) ((level / scale) * 100);
			int c = i.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
			charging = c == BatteryManager.BATTERY_STATUS_CHARGING;

			// Above 20%, a running blink thread is stopped and screen mode is reapplied. Each bar
			// shows once its threshold is passed. Example: at 45%, bar20, bar40 and bar60 show,
			// while bar80 and bar100 hide.
			if (bat_level > 20) {
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					TSASUtil.setScreenMode(DailyReportDates.this,findViewById(R.id.widget),findViewById(R.id.curDate));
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

				((ImageView) findViewById(R.id.bar20))
						.setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.batterytext);
				tv.setText(bat_level + "%");
				tv.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20)
						.setBackgroundResource(R.drawable.bar_red);
				TextView tv = (TextView) findViewById(R.id.batterytext);
				tv.setText(bat_level + "%");
				tv.setVisibility(View.VISIBLE);

				// A battery broadcast at or below 20% starts a blinking thread unless one runs. It
				// toggles visibility every 500 ms until interrupted.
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

			TextView tv = (TextView) findViewById(R.id.batterytext);
			tv.setText(bat_level + "%");
			tv.setVisibility(View.VISIBLE);
		}
	}

	class CountDownRunner implements Runnable {
		public void run() {
			// Runs until the thread is interrupted. Other exceptions are logged and the loop goes
			// on.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(500);
					updateBatteryVisibility();

					Log.v("log_tag",
							"here the thread come for every half second ");
				} catch (InterruptedException e) {
					Log.e("log_tag", "Error s "
							+ e.toString());
					// Thread.sleep clears the interrupt flag when it throws, so the flag is set
					// again here for the loop test to see and stop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					Log.e("log_tag", "Error is " + e.toString());
				}
			}
		}
	}
	
	   @Override
	    protected void onResume()
	    {
	    	super.onResume();
	    	// Reapplies screen mode to the battery widget and the clock on every resume.
	    	TSASUtil.setScreenMode(this,findViewById(R.id.widget),findViewById(R.id.curDate));
	    }
	    
		public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.common_menu, menu);
		    return true;
		}
		
		/**
		 * Each case starts its screen with FLAG_ACTIVITY_CLEAR_TOP. The survey choice goes through
		 * startActivityForResult with request code 1 and module_type "survey".
		 */
		public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		        case R.id.home:
		        	 {
		        		 Intent i = new Intent(DailyReportDates.this,TSASHomeScreenActivity.class);
		        		 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					     startActivity(i);
		        		 break;
		             }	        	 
		        case R.id.survey:		        	
		        	{
		        		Bundle surveySettings = new Bundle();
			        	Intent surveySettingsIntent = new Intent(DailyReportDates.this, SelectJobID.class);
			        	surveySettings.putString("Settings", "Survey");
			        	surveySettingsIntent.putExtras(surveySettings);
			        	surveySettingsIntent.putExtra("module_type","survey");
			        	surveySettingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
			            startActivityForResult(surveySettingsIntent,1);	            
			            break;
				    }
		        case R.id.display:		        	
		        	{
		        		Intent displaySettingsIntent = new Intent(DailyReportDates.this, DisplaySettings.class);
		        		displaySettingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(displaySettingsIntent);
			            break;
				    }	
		   		        
		        default:
		            break;
		    }
		    return super.onOptionsItemSelected(item);
		}
}
