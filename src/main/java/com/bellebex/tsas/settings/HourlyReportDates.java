/*
 * Lists the working days of one survey job: it reads the job id from the intent, queries
 * job_details for work_start_date, and builds labels from the whole days elapsed since that start.
 * The labels run "Day 1", "Day 2" and so on, with the current day marked "Running", and none go
 * past Day 8. Tapping a row opens HourlyReportData with the row label, the job id and the raw
 * start date. The header clock, the battery receiver with its blinking low-level thread, and the
 * options menu work the same way as in DisplaySettings, and onDestroy tears them down in the same
 * order.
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

public class HourlyReportDates extends ListActivity {

	String[] dailyReportDates;
	String[] strArray;

	String currentDate;
	String jobId;
	String headerText;
	String reportForDate;
	/**
	 * Raw start date string from the last cursor row read; it is passed on unchanged when a row is
	 * tapped.
	 */
	String workStartDate;
	String workEndDate;

	Date addOneDayDate;
	/**
	 * Parsed start date of the last row that parsed. It drives the later days and stays null when
	 * no row parses.
	 */
	Date workStartDt;
	Date workEndDt;

	int rowsCount;

	// Header text for this activity
	TextView textHeader;

	SimpleDateFormat dateFormatter;

	List<String> dateList;

	Cursor cursor;

	SimpleDateFormat formatter;

	ImageButton homeBtn;

	SimpleDateFormat dateFormat;

	TextView hdrCurrentDate;

	private Runnable mRunnable;
	private Handler mHandler;
	/**
	 * Gates the clock loop, as in DisplaySettings: it is true after startUpdate and false after
	 * onDestroy.
	 */
	boolean mActive;

	boolean blinkOn = true;
	Thread myThread;
	/**
	 * Static, so every instance of this activity shares it.
	 */
	static int bat_level;
	BatteryStatus batteryStatus;

	boolean charging = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_dates);

		hdrCurrentDate = (TextView) findViewById(R.id.curDate);

		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(HourlyReportDates.this,
						TSASHomeScreenActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

			}
		});

		mHandler = new Handler();
		setupBattery();
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System
				.currentTimeMillis())));
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if (mActive) {
					if (hdrCurrentDate != null) {
						hdrCurrentDate.setText(formatter.format(new Date(System
								.currentTimeMillis())));
					}
					mHandler.postDelayed(mRunnable, 1000);
				}
			}
		};
		startUpdate();

		Bundle bundle = getIntent().getExtras();
		// Reads the extras "jobid" and "Header Value". jobId is trimmed before it is used in the
		// header text and in the query.
		jobId = bundle.getString("jobid");
		headerText = bundle.getString("Header Value");

		jobId = jobId.trim();

		textHeader = (TextView) findViewById(R.id.id_header);
		textHeader.setText("Survey ID : " + jobId + "\n" + "Working Days List");

		dateList = new ArrayList<String>();

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		currentDate = dateFormat
				.format(new Date(System.currentTimeMillis()));

		String qry = "select work_start_date from job_details where jobid=?";
		// The ? placeholder is bound to the trimmed jobId.
		cursor = TSASLogo.dbadapter.getDbObject().rawQuery(qry,
				new String[] { jobId });

		rowsCount = cursor.getCount(); // get number of rows

		dailyReportDates = new String[rowsCount];

		if (cursor != null && cursor.moveToFirst()) {

			do {
				try {
					workStartDate = cursor.getString(0);
					// Parsed with "yyyy-MM-dd HH:mm". A string in another form throws, is caught
					// below, and that row adds no label; workStartDt then keeps the previous row's
					// value or stays null.
					workStartDt = dateFormatter.parse(workStartDate);

					addOneDayDate = new Date(workStartDt.getTime() + 1000 * 60
							* 60 * 24);

					// Less than 24 hours since the start gives "Day 1 Running". This includes a
					// start that is still in the future, because now is then below start plus one
					// day.
					if (System.currentTimeMillis() < (dateFormatter.parse(
							workStartDate).getTime() + 1000 * 60 * 60 * 24)) {
						dateList.add("Day 1 Running");
					} else {
						dateList.add("Day 1");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} while (cursor.moveToNext());

			if (cursor != null && !cursor.isClosed()) {
				cursor.close(); // closing cursor
			}

		}

		// diff is whole elapsed days, rounded down. Example: start 08:00, now two days and five
		// hours later gives diff 2. That adds "Day 2" and "Day 3 Running", while Day 1 stays
		// plain. Under 24 hours diff is 0 and nothing is added. No row or no parsable start date
		// leaves workStartDt null and the list empty.
		if (workStartDt != null && System.currentTimeMillis() > workStartDt.getTime()) {
			// The divisor is 86,400,000 ms, which fits in an int. The division is long, so part
			// days are dropped.
			long diff = (System.currentTimeMillis() - workStartDt.getTime())
					/ (1000 * 60 * 60 * 24);

			// Labels past Day 8 are skipped. For example, diff 10 adds "Day 2" through "Day 8",
			// all plain, with no Running entry. With several rows each adds its own Day 1, but
			// only the last parsed start date drives these later days.
			for (int i = 2; i <= diff + 1; i++) {
				if (i <= 8) {
					if (i == diff + 1) {
						dateList.add("Day " + i + " Running");
					} else {
						dateList.add("Day " + i);
					}
				}
			}
		}

		// Copies the list into an array for the ArrayAdapter, one row per label.
		strArray = new String[dateList.size()];

		for (int i = 0; i < dateList.size(); i++) {
			strArray[i] = dateList.get(i);
		}

		// Each row is inflated from layout_text, and its label goes into the list_content
		// TextView.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.layout_text, R.id.list_content, strArray);

		this.setListAdapter(arrayAdapter);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		try {

			// Takes the label from the tapped row. If that fails the exception is swallowed, and
			// reportForDate keeps its earlier value, which is null on the first tap.
			reportForDate = ((TextView) v
					.findViewById(R.id.list_content)).getText().toString();

		} catch (Exception e) {
		}

		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, HourlyReportData.class);
		bundle.putString("Daily Report", reportForDate);
		bundle.putString("Survey Id", jobId);
		bundle.putString("Work Started Date", workStartDate);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy called");
		// Pairs with the registration in setupBattery. The clock flag, the queued callback and the
		// blink thread are stopped next.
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
		// Broadcast for battery info
		batteryStatus = new BatteryStatus();
		registerReceiver(batteryStatus, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED), null, null);
	}

	public void updateBatteryVisibility() {
		// Runs on the UI thread for the blink thread. Flipping blinkOn there keeps the visibility
		// steps alternating.
		runOnUiThread(new Runnable() {
			public void run() {
				if (blinkOn == true) {
					findViewById(R.id.widget).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.widget).setVisibility(View.INVISIBLE);
				}
				blinkOn = blinkOn ? false : true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reapplies the screen mode each time the activity returns to the foreground.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
				findViewById(R.id.curDate));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.common_menu, menu);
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
			String MODUL_TYPE = null;
			String chooseIds = null;
			Bundle bundle = new Bundle();
			// Same extras as in DisplaySettings: "Settings" set to "Survey", module_type set to
			// "survey", and request code 1.
			Intent listIntent = new Intent(this, SelectJobID.class);
			chooseIds = "Survey";
			MODUL_TYPE = "survey";

			bundle.putString("Settings", chooseIds);
			listIntent.putExtras(bundle);
			listIntent.putExtra("module_type", MODUL_TYPE);
			listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(listIntent, 1);

			break;

		case R.id.display:

			Intent settings = new Intent(this, DisplaySettings.class);
			settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(settings);
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	class BatteryStatus extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A float division gives a fractional level. For example, 30 over 200 is 0.15, so
			// bat_level is 15, which falls into the low branch below.
			float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			level /= intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			bat_level = (int) (level * 100);
			charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;

			if (bat_level > 20) {
				// Above 20% a running blink thread is interrupted and setScreenMode is called
				// again for the widget and date views.
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					TSASUtil.setScreenMode(HourlyReportDates.this, findViewById(R.id.widget),
							findViewById(R.id.curDate));
				}
				// The thresholds are 80, 60, 40 and 20. For example, 85 shows every bar, with
				// bar20 green.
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
				TextView text = ((TextView) findViewById(R.id.batterytext));
				text.setText(bat_level + "%");
				text.setVisibility(View.VISIBLE);
			} else {

				// At 20% or below only a red bar20 remains visible.
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);

				TextView text = ((TextView) findViewById(R.id.batterytext));
				text.setText(bat_level + "%");
				text.setVisibility(View.VISIBLE);
				// At 20% or below, a blinking thread starts unless one is running already.
				if (myThread == null || !myThread.isAlive()) {
					Runnable r = new CountDownRunner();
					myThread = new Thread(r);
					myThread.start();
				}
			}

			if (charging) {
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);
			}

			// Sets the label again after either branch, so it shows the current bat_level.
			TextView text = ((TextView) findViewById(R.id.batterytext));
			text.setText(bat_level + "%");
			text.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Calls updateBatteryVisibility every 500 ms, so the widget changes state twice a second, until
	 * the thread is interrupted.
	 */
	class CountDownRunner implements Runnable {

		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(500);
					updateBatteryVisibility();

					Log.v("log_tag", "here the thread come for every half second ");
				} catch (InterruptedException e) {
					Log.e("log_tag", "Error s " + e.toString());
					// Sets the interrupt flag again, because it was cleared when sleep threw, so
					// the while condition ends the loop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					// Any other exception is only logged, and the blinking continues.
					Log.e("log_tag", "Error is " + e.toString());
				}
			}

		}
	}
}
