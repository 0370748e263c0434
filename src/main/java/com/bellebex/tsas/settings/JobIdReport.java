/*
 * Shows the full vehicle report for one survey ID and exports it as a file on external storage.
 * onCreate reads the job ID from the launching intent, loads its jobid_raw rows into six parallel
 * lists, copies them into static arrays and binds those to the list through EfficientAdapter. The
 * export button writes the same arrays as tab-separated text and offers to share the file. A
 * Handler refreshes the header clock each second, and a battery receiver redraws a five-bar gauge,
 * starting a blink thread at 20% or less; onDestroy unregisters the receiver and stops the clock
 * and the blink thread.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.SelectJobID;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobIdReport extends Activity {

	BatteryStatus batteryStatus;

	TextView jobidHeader;

	/**
	 * Passed to TSASUtil.showAlertDialog for the error messages about storage.
	 */
	static AlertDialog alertDialog;

	Cursor cursor;

	TextView userId, hdrCurrentDate;

	private Runnable mRunnable;

	private Handler mHandler;

	String jobId;

	String headerText;

	TextView password;

	ImageButton homeBtn;

	List<String> vehNameList = new ArrayList<String>();
	/**
	 * The arrays are static so that the static EfficientAdapter can read them. readJobidReport
	 * fills all six from their lists with the same length and row order, so index i in each array
	 * describes the same vehicle.
	 */
	static String[] vehNameArray;

	List<String> vehCountList = new ArrayList<String>();
	static String[] vehCountArray;

	List<String> vehPCUList = new ArrayList<String>();
	static String[] vehPCUArray;

	List<String> totalPCUList = new ArrayList<String>();
	static String[] totalPCUArray;

	List<String> vehCountDownList = new ArrayList<String>();

	static String[] vehCountDownArray;

	List<String> totalPCUDownList = new ArrayList<String>();

	static String[] totalPCUDownArray;

	ListView jobIdReportList;

	Button exportData;

	FileWriter fileWriter;

	/**
	 * Flipped on each blink tick; it decides whether the next tick shows or hides the battery
	 * widget.
	 */
	boolean blinkOn = true;

	/**
	 * The blink thread, or null if no low-battery blink has started yet.
	 */
	Thread myThread;

	static int bat_level;

	boolean charging = false;

	SimpleDateFormat formatter;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobid_report);
		hdrCurrentDate = (TextView) findViewById(R.id.curDate);

		homeBtn = (ImageButton) findViewById(R.id.home);
		// FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing home screen instead
		// of adding another copy.
		homeBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(JobIdReport.this,
						TSASHomeScreenActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1);
			}
		});

		exportData = (Button) findViewById(R.id.export_data);

		exportData.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// exportTOCSV returns null on any storage or write failure, which leads to the
				// error alert below.
				String filePath = exportTOCSV();
				if (filePath != null) {
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(
								JobIdReport.this);
						builder.setMessage(
								"Data exported to Excel file.\n\nFile Path: \""
										+ filePath
										+ "\"\n\n Do you want to Share the data?")
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Rebuilds the path that exportTOCSV wrote to and
												// checks that the file still exists before sharing
												// it. Storage could be removed between the export
												// and this tap.
												if (Environment
														.getExternalStorageState()
														.equals(Environment.MEDIA_MOUNTED)) {// if
																		// sdcard
																		// available
													// file path with name alone
													String fileName = Environment
															.getExternalStorageDirectory()
															+ "/TSAS_REPORTS/complete/"
															+ jobId
															+ "/"
															+ jobId
															+ "_complete.xls";
													boolean fileExist = new File(
															fileName).exists();
													if (fileExist) {
														Intent sharingIntent = new Intent(
																Intent.ACTION_SEND);
														sharingIntent
																.setType("*/*");
														sharingIntent
																.putExtra(
																		Intent.EXTRA_STREAM,
																		Uri.fromFile(new File(
																				fileName)));
														// The chooser sends the file as a file Uri with a
														// wildcard MIME type, so any app that accepts a
														// stream can be offered.
														startActivity(Intent
																.createChooser(
																		sharingIntent,
																		"Share File"));
													} else {
														TSASUtil.showAlertDialog(
																JobIdReport.this,
																alertDialog,
																"The report file is not created due to sdcard is removed");
													}
												} else {
													TSASUtil.showAlertDialog(
															JobIdReport.this,
															alertDialog,
															"The report file is not created due to sdcard is removed");
												}
											}
										})
								.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					TSASUtil.showAlertDialog(JobIdReport.this, alertDialog,
							"File not exported due to sd card removed");
				}
			}
		});

		mHandler = new Handler();

		setupBattery();
		// Minutes are the smallest unit, so the text changes only once a minute even though the
		// clock refreshes every second.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));

		mRunnable = new Runnable() {
			public void run() {
				// Only runs that see mActive true repost themselves, so clearing it stops the
				// clock after the pending run. startUpdate sets it and onDestroy clears it.
				if (mActive) {
					if (hdrCurrentDate != null) {
						hdrCurrentDate
								.setText(formatter.format(new Date(System.currentTimeMillis())));
					}
					mHandler.postDelayed(mRunnable, 1000);
				}
			}
		};
		// startUpdate posts the first run at once; each run then reposts itself one second later.
		startUpdate();
		Bundle b = getIntent().getExtras();
		// The activity needs extras with a "jobid" string; without them the trim below fails.
		jobId = b.getString("jobid");
		headerText = b.getString("Header Value");
		
		jobId = jobId.trim();
		jobidHeader = (TextView) findViewById(R.id.jobid_header);
		jobidHeader.setText("Survey ID : " + jobId + "\n Full Report");
		
		// This must run before the adapter is set, because getCount reads the length of
		// vehNameArray.
		readJobidReport();
		
		jobIdReportList = (ListView) findViewById(R.id.jobidreport);
		jobIdReportList.setAdapter(new EfficientAdapter(this));
		
	}

	boolean mActive;

	/**
	 * Runs a parameterised query for the current jobId and appends the six columns of each row to
	 * the matching lists, then copies the lists into the static arrays.
	 */
	public void readJobidReport() {
		String dataQuery = "select vehicle_name, vehicle_cnt, pcu, total_pcu,down_vehicle_cnt,down_total_pcu from jobid_raw WHERE "
				+ "jobid=?";

		cursor = TSASLogo.dbadapter.getDbObject().rawQuery(dataQuery, new String[] { jobId });
		// An empty result makes moveToFirst return false, so every array gets length zero: the
		// list shows no rows and an export writes only the header.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
					vehNameList.add(cursor.getString(0));
					vehCountList.add(cursor.getString(1));
					vehPCUList.add(cursor.getString(2));
					totalPCUList.add(cursor.getString(3));
					vehCountDownList.add(cursor.getString(4));
					totalPCUDownList.add(cursor.getString(5));
				} catch (Exception e) {
				}
			} while (cursor.moveToNext());
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// Arrays are sized from the lists and filled by index, so a second call in the same
		// instance would also copy the rows of the first call.
		vehNameArray = new String[vehNameList.size()];
		vehCountArray = new String[vehCountList.size()];
		vehPCUArray = new String[vehPCUList.size()];
		totalPCUArray = new String[totalPCUList.size()];
		vehCountDownArray = new String[vehCountDownList.size()];
		totalPCUDownArray = new String[totalPCUDownList.size()];
		
		for (int i = 0; i < vehNameList.size(); i++) {
			vehNameArray[i] = vehNameList.get(i);
			vehCountArray[i] = vehCountList.get(i);
			vehPCUArray[i] = vehPCUList.get(i);
			totalPCUArray[i] = totalPCUList.get(i);
			vehCountDownArray[i] = vehCountDownList.get(i);
			totalPCUDownArray[i] = totalPCUDownList.get(i);
		}

	}

	/**
	 * Writes the report to <external storage>/TSAS_REPORTS/complete/<jobId>/<jobId>_complete.xls.
	 * For jobId "J7" that is .../complete/J7/J7_complete.xls. Returns that path, or null if the
	 * file cannot be created, opened, written or closed.
	 */
	public String exportTOCSV() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/TSAS_REPORTS/complete/" + jobId;
		String filePath = path + "/" + jobId + "_complete.xls";
		File exportXML = new File(filePath);
		String xlFileName = jobId + "_complete" + ".xls";
		{// if available
			// The directory is only created while storage is mounted; otherwise createNewFile
			// below throws because the parent is missing, and null is returned.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				boolean success = new File(path).exists();
				if (!success) {
					new File(path).mkdirs();
				}
			}
		}

		if (!exportXML.exists()) {
			try {
				exportXML.createNewFile();
			} catch (IOException e) {
				return null;
			}
		}

		xlFileName = path + xlFileName;

		try {
			// FileWriter on an existing file replaces its contents, so each export rewrites the
			// whole report.
			fileWriter = new FileWriter(exportXML);
		} catch (IOException e) {
			return null;
		}

		BufferedWriter out = new BufferedWriter(fileWriter);

		try {
			// Header row: the fields are separated by tabs and end with a newline. PCU comes
			// before count, which is the same order the list rows use.
			out.write("Vehicle Name" + "\t");
			out.write("Vehicle PCU" + "\t");
			out.write("Vehicle Count - Up" + "\t");
			out.write("Total PCU - Up" + "\t");
			out.write("Vehicle Count - Down" + "\t");
			out.write("Total PCU - Down" + "\n");
		} catch (IOException e1) {
			return null;
		}

		for (int i = 0; i < vehNameArray.length; i++) {
			try {
				out.write(vehNameArray[i] + "\t");
				out.write(vehPCUArray[i] + "\t");
				out.write(vehCountArray[i] + "\t");
				out.write(totalPCUArray[i] + "\t");
				out.write(vehCountDownArray[i] + "\t");
				out.write(totalPCUDownArray[i] + "\n");
			} catch (IOException e) {

				// A failed row write stops the loop, but the writer is still closed below and null
				// is returned.
				filePath = null;
				break;
			}
		}
		try {

			out.close();

		} catch (IOException e) {

			filePath = null;
		}
		return filePath;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy called");
		// Matches the registration in setupBattery.
		unregisterReceiver(batteryStatus);
		mActive = false;
		// Clearing mActive and removing pending callbacks together stops the clock whether a run
		// is queued or not.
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
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryStatus, filter, null, null);
	}

	/**
	 * Called every half second by the blink thread. runOnUiThread moves the visibility change onto
	 * the main thread, where views must be changed.
	 */
	public void updateBatteryVisibility() {

		runOnUiThread(new Runnable() {
			@Override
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
		// Runs TSASUtil.setScreenMode on the battery widget and the date view each time the
		// activity returns to the foreground.
		TSASUtil
				.setScreenMode(this, findViewById(R.id.widget),
						findViewById(R.id.curDate));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.home:
			Intent intent = new Intent(this, TSASHomeScreenActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.survey:
			Bundle b = new Bundle();
			Intent surveyIntent = new Intent(this, SelectJobID.class);
			b.putString("Settings", "Survey");
			surveyIntent.putExtras(b);
			surveyIntent.putExtra("module_type", "survey");
			surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(surveyIntent, 1);
			break;
		case R.id.display:
			Intent displayIntent = new Intent(this, DisplaySettings.class);
			displayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(displayIntent);
			break;
		}
		// After handling the item, the result of the superclass call is returned.
		return super.onOptionsItemSelected(item);
	}

	/********************** For Battery **********************/

	class BatteryStatus extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The level is turned into a percentage with float division. For example, level 45
			// with scale 100 gives 45, and level 90 with scale 200 also gives 45.
			float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

			bat_level = (int) (100 * (level / scale));

			charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;

			if (bat_level > 20) {
				// Above 20% a running blink thread is stopped, and setScreenMode is applied again
				// as onResume does.
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					TSASUtil.setScreenMode(JobIdReport.this, findViewById(R.id.widget),
							findViewById(R.id.curDate));
				}
				// Each bar has its own threshold. At 55%, bar40 and bar60 are visible and bar80
				// and bar100 are hidden. bar20 is always shown, in green here.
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

				ImageView imageView = (ImageView) findViewById(R.id.bar20);
				imageView.setBackgroundResource(R.drawable.bar_green1);

				findViewById(R.id.bar20).setVisibility(View.VISIBLE);

				TextView batteryText = (TextView) findViewById(R.id.batterytext);
				batteryText.setText(bat_level + "%");
				batteryText.setVisibility(View.VISIBLE);

			} else {
				// At 20% or below only bar20 is shown, in red.
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);

				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);

				TextView batteryText = (TextView) findViewById(R.id.batterytext);
				batteryText.setText(bat_level + "%");
				batteryText.setVisibility(View.VISIBLE);

				// At 20% or below, a background thread starts blinking the battery widget, unless
				// one is running already.
				if (myThread == null || !myThread.isAlive()) {
					Runnable r = new CountDownRunner();
					myThread = new Thread(r);
					myThread.start();
				}

			}

			// Shows the charging icon only when the status extra reports charging; an unknown
			// status counts as not charging.
			if (charging)
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);

			// The percentage text is set the same way in both branches above.
			TextView batteryText = (TextView) findViewById(R.id.batterytext);
			batteryText.setText(bat_level + "%");
			batteryText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on myThread until it is interrupted, asking for a blink toggle every 500 ms.
	 */
	class CountDownRunner implements Runnable {
		@Override
		public void run() {

			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(500);
					updateBatteryVisibility();
					Log.v("log_tag", "here the thread come for every half second ");
				} catch (InterruptedException e) {
					Log.e("log_tag", "Error s " + e.toString());
					// Catching InterruptedException clears the interrupt flag, so setting it again
					// is what ends the while loop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					Log.e("log_tag", "Error is " + e.toString());
				}
			}
		}
	}

	/**
	 * This class is static and so has no activity reference. It reads the static arrays directly,
	 * and its row count is the length of vehNameArray.
	 */
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return vehNameArray.length;
		}

		/**
		 * The position itself is returned; rows are looked up by index in the arrays, not through
		 * item objects.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the view
			// supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.four_col_report, null);

				// Creates a ViewHolder and store references to the six children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text1 = (TextView) convertView
						.findViewById(R.id.TextView01);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.TextView02);
				holder.text3 = (TextView) convertView
						.findViewById(R.id.TextView03);
				holder.text4 = (TextView) convertView
						.findViewById(R.id.TextView04);
				holder.text5 = (TextView) convertView
						.findViewById(R.id.TextView05);
				holder.text6 = (TextView) convertView
						.findViewById(R.id.TextView06);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Column order is name, PCU, up count, up total PCU, down count, down total PCU, the
			// same as the exported file.
			holder.text1.setText(vehNameArray[position]);
			holder.text2.setText(vehPCUArray[position]);
			holder.text3.setText(vehCountArray[position]);
			holder.text4.setText(totalPCUArray[position]);
			holder.text5.setText(vehCountDownArray[position]);
			holder.text6.setText(totalPCUDownArray[position]);
			
			return convertView;
		}

		/**
		 * Holds the six row TextViews in the layout's order, TextView01 to TextView06.
		 */
		static class ViewHolder {
			TextView text1;
			TextView text2;
			TextView text3;
			TextView text4;
			TextView text5;
			TextView text6;
		}
	}

}
