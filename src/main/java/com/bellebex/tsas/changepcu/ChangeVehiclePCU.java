/*
 * Shows vehicle names with their PCU values read from the database and lets the user pick one to
 * enter a new value in a dialog. On Ok, a worker thread parses the entry, writes it to
 * vehicle_master, waits five seconds, then reloads the list and shows a result dialog on the UI
 * thread. A Handler refreshes the header clock every second while mActive is true. A battery
 * receiver draws a level bar and starts a blink thread at 20% or less. readPCUList fills both the
 * static arrays the adapter reads and VehData, which the click handler indexes, so it runs before
 * the adapter is set.
 */
package com.bellebex.tsas.changepcu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.tsas.db.VehiclesData;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChangeVehiclePCU extends Activity {
	TextView hdrCurrentDate;
	/** Create time format */
	SimpleDateFormat formatter;
	/**
	 * Reposts itself through mHandler every 1000 ms for as long as mActive stays true.
	 */
	private Runnable mRunnable;
	private Handler mHandler;
	boolean mActive;
	ImageButton homeBtn;
	BatteryStatus batteryStatus;
	/**
	 * Percentage from the latest battery broadcast, computed in BatteryStatus.
	 */
	static int bat_level;
	ListView vehiclePCUList;
	/**
	 * Thread running CountDownRunner. It starts at 20% or below and is interrupted when the level
	 * rises above 20 or in onDestroy.
	 */
	Thread myThread;
	List<String> vehNameList = new ArrayList<String>();
	List<String> vehPCUList = new ArrayList<String>();
	/**
	 * Static so the static EfficientAdapter can read them. Both are rebuilt on each readPCUList.
	 */
	static String[] vehNameArray;
	static String[] vehPCUArray;
	/**
	 * Entries are "name,pcu" joined after trimming, so " Car " and " 1.0" give "Car,1.0". compare
	 * splits them back on the comma.
	 */
	String[] VehData = null;
	String vehName = null;
	/**
	 * Holds the field of the most recently opened dialog. updatenewPCU reads it from the worker
	 * thread.
	 */
	public EditText NewPcu = null;
	public EditText OldPcu = null;
	private ProgressDialog progressDialog;
	boolean blinkOn = true;
	boolean charging = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pcu);
		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
				findViewById(R.id.curDate));
		/** Set home button click listener */
		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChangeVehiclePCU.this,
						TSASHomeScreenActivity.class);
				// If the home screen is already in the task, the activities above it, this one
				// included, are finished instead of a new copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});
		hdrCurrentDate = (TextView) findViewById(R.id.curDate);
		// Created on the UI thread, so the clock runnable it posts runs there and may touch views.
		mHandler = new Handler();
		// battery
		setupBattery();

		/** Set formatted date */
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System
				.currentTimeMillis())));
		/** Reset Runnable */
		mRunnable = new Runnable() {
			/** Update the date TextView */
			@Override
			public void run() {
				// Without this check a tick already queued after onDestroy would keep rescheduling
				// itself.
				if (mActive) {
					if (hdrCurrentDate != null) {
						hdrCurrentDate.setText(formatter.format(new Date(System
								.currentTimeMillis())));
					}
					/** Wait one second before invoking again */
					mHandler.postDelayed(mRunnable, 1000);
				}
			}

		};

		/** Start updating the clock */
		startUpdate();

		readPCUList();
		vehiclePCUList = (ListView) findViewById(R.id.pculist);

		vehiclePCUList.setAdapter(new EfficientAdapter(this));

		vehiclePCUList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View selView,
					int position, long id) {

				// position matches VehData because VehData and vehNameArray are filled in the same
				// cursor pass.
				vehName = VehData[position];
				compare(vehName);

			}

		});

	}
	/**
	 * Rebuilds the name list, the PCU list, the two static arrays and VehData from one cursor
	 * pass. The UI thread then re-reads the arrays through the adapter.
	 */
	public void readPCUList()
	{
		/** Read Vehices data from vehicle Master table  */
		Cursor cur = VehiclesData
				.getAllVehiclesData(TSASLogo.dbadapter);
		String vn = "";
		String pc = "";
		vehNameList.clear();
		vehPCUList.clear();
		// A null cursor leaves VehData unchanged and builds empty arrays, so the list shows no
		// rows.
		if (cur != null)
		{
			VehData = new String[cur.getCount()]; 
			int i = 0;
			// An empty result makes VehData zero-length.
			if(cur.moveToFirst())
			{
				do
				{
					// An exception while reading a row is swallowed, and the loop moves on to the
					// next row.
					try
					{
						vn = cur.getString(cur.getColumnIndex("vehicle_name"));
						vehNameList.add(vn);
						
						pc = cur.getString(cur.getColumnIndex("pcu"));
						vehPCUList.add(pc);
						VehData[i++] = vn.trim() + "," + pc.trim();
					}
					catch(Exception e)
					{
						
					}
				}while(cur.moveToNext());
			}
			if(cur != null && !cur.isClosed()) cur.close();
		}
		vehNameArray = new String[vehNameList.size()];
		vehPCUArray = new String[vehPCUList.size()];
		// Copies both lists index by index into the arrays that EfficientAdapter reads.
		for(int i = 0; i < vehNameList.size(); i++)
		{
			vehNameArray[i] = vehNameList.get(i);
			vehPCUArray[i] = vehPCUList.get(i);
		}
	}

	public void compare(String vehName) {
		// "Car,1.0" gives veh "Car" and PCU1 "1.0".
		String[] fields = vehName.split(",");
		final String veh = fields[0].trim();
		final String PCU1 = fields[1].trim();

		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(this);

		// No parent is passed because the dialog supplies its own container.
		View textEntryView = inflater.inflate(R.layout.changepcu, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setView(textEntryView);

		alert.setTitle("Change PCU Alert");
		alert.setMessage(veh.trim());

		// The old value is shown read-only: its cursor is hidden and the field is disabled.
		OldPcu = (EditText) textEntryView.findViewById(R.id.OldPcu);
		OldPcu.setText(PCU1);
		OldPcu.setCursorVisible(false);
		OldPcu.setEnabled(false);

		NewPcu = (EditText) textEntryView.findViewById(R.id.NewPcu);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// veh is captured here. The typed value is read later from NewPcu.
				changeNewPCU(veh);
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						dialog.cancel();
					}
				});
		alert.show();
	}

	public void changeNewPCU(final String veh) {
		// Shown on the UI thread before the worker starts. The worker cancels it on both the error
		// path and the success path.
		progressDialog = ProgressDialog.show(ChangeVehiclePCU.this, " ",
				"Updating new PCU ......");
		// The database write and the five-second sleep run off the UI thread, so the progress
		// dialog keeps drawing.
		new Thread() {
			public void run() {
				updatenewPCU(veh);
			}
		}.start();

	}

	public void updatenewPCU(String veh)
	{

		String NewPcu1 = NewPcu.getText().toString();
		// The text is parsed as a float and stored as that float's string, so an entry of "2" is
		// saved as "2.0". Text that is no number closes the progress dialog and shows an error.
		float pcu;
		try {
			pcu = Float.parseFloat(NewPcu1.trim());
		} catch (NumberFormatException e) {
			progressDialog.cancel();
			runOnUiThread(new Runnable() {
				public void run() {
					createDialog("Error", "Please enter a valid PCU");
				}
			});
			return;
		}

		// Values are bound through placeholders. Every row with that vehicle_name gets the new
		// value.
		String query = "UPDATE vehicle_master SET pcu=? WHERE vehicle_name=?";
		TSASLogo.dbadapter.getDbObject().execSQL(query,
				new Object[] { String.valueOf(pcu), veh });

		try {
			// Keeps the progress dialog up for five seconds after the write. An interrupt is only
			// logged, and the method carries on to the result.
			Thread.sleep(5000);

		} catch (InterruptedException e) {
			e.printStackTrace();

		}
 
		progressDialog.cancel();

		// readPCUList replaces the static arrays, and notifyDataSetChanged makes the list re-read
		// them. Both touch views, so they must run on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Runs on the UI thread
				readPCUList();
				((BaseAdapter) vehiclePCUList.getAdapter()).notifyDataSetChanged();
				createDialog("Sucess", "PCU Factor Changed Sucessfully");

			}
		});

	}

	/**
	 * The Ok button has no listener, so pressing it only dismisses the dialog.
	 */
	private void createDialog(String title, String text) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setPositiveButton("Ok", null);
		builder.setTitle(title);
		builder.setMessage(text);
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Reads the static arrays rather than instance data, so it always shows whatever readPCUList
	 * stored last.
	 */
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return vehNameArray.length;
		}

		@Override
		public Object getItem(int pos) {

			// Returns the boxed position, not row data. The click handler reads VehData directly.
			return pos;
		}

		@Override
		public long getItemId(int pos) {

			return pos;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only new rows inflate the layout and look up their views. Recycled rows reuse the
			// holder kept in the tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.two_col_data,
						null);

				holder = new ViewHolder();

				holder.text1 = (TextView) convertView
						.findViewById(R.id.TextView01);

				holder.text2 = (TextView) convertView
						.findViewById(R.id.TextView02);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			holder.text1.setText(vehNameArray[position]);

			holder.text2.setText(vehPCUArray[position]);

			return convertView;
		}

		static class ViewHolder {
			TextView text1;
			TextView text2;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy called");
		// Undoes the registration from onCreate, stops the clock loop and ends any blink thread.
		unregisterReceiver(batteryStatus);
		mActive = false;
		mHandler.removeCallbacks(mRunnable);
		if (myThread != null)
			myThread.interrupt();
	}

	/** Start updating the date and time */
	private void startUpdate() {
		mActive = true;
		mHandler.post(mRunnable);
	}

	private void setupBattery() {
		batteryStatus = new BatteryStatus();
		registerReceiver(batteryStatus, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED), null, null);

	}

	class BatteryStatus extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent i) {

			// Kept as floats so the division keeps its fraction: level 90 with scale 200 gives 45.
			// A missing level gives 0, which takes the red branch.
			float level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			float scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			bat_level = (int) (level / scale * 100);
			// A missing status extra falls back to unknown, which is not the charging status, so the
			// charging icon is hidden.
			charging = i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;

			// Bars are shown cumulatively by threshold. At 65, bar80, bar60, bar40 and bar20 are
			// visible and bar100 is hidden.
			if (bat_level > 20) {
				// Stops blinking when the level recovers and calls setScreenMode again, as
				// onCreate does.
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					TSASUtil.setScreenMode(ChangeVehiclePCU.this, findViewById(R.id.widget),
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
				// Inside this branch bat_level already exceeds 20, so bar40 is shown.
				if (bat_level > 20) {
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				}
				ImageView bar20 = (ImageView) findViewById(R.id.bar20);
				// The lowest bar is green above 20% and red at or below it.
				bar20.setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				TextView batterytext = (TextView) findViewById(R.id.batterytext);
				batterytext.setText(String.valueOf(bat_level) + "%");
				batterytext.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20).setBackgroundResource(
						R.drawable.bar_red);

				TextView batterytext = (TextView) findViewById(R.id.batterytext);
				batterytext.setText(String.valueOf(bat_level) + "%");
				batterytext.setVisibility(View.VISIBLE);
				// At 20% or below, a blinking thread starts unless one is running already. It runs
				// until it is interrupted.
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
			TextView batterytext = (TextView) findViewById(R.id.batterytext);
			batterytext.setText(String.valueOf(bat_level) + "%");
			batterytext.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Calls updateBatteryVisibility every 500 ms until the thread is interrupted.
	 */
	class CountDownRunner implements Runnable {
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(500);
					updateBatteryVisibility();
					Log.v("log_tag",
							"here the thread come for every half second ");
				} catch (InterruptedException e) {
					// An interrupt that arrives during sleep clears the thread's flag. Setting it
					// again lets the while condition end the loop. Other exceptions are logged and
					// the loop goes on.
					Log.e("log_tag", "Error s " + e.toString());
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					Log.e("log_tag", "Error is " + e.toString());
				}
			}
		}
	}

	/**
	 * Each tick flips the whole widget view, so one on-off cycle takes two ticks, or one second.
	 * The change is posted to the UI thread because only that thread may touch views.
	 */
	public void updateBatteryVisibility() {

		runOnUiThread(new Runnable() {
			public void run() {
				if (blinkOn)
					findViewById(R.id.widget).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.widget).setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calls the same setScreenMode as onCreate each time the activity returns to the
		// foreground.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
				findViewById(R.id.curDate));

		
	}

}
