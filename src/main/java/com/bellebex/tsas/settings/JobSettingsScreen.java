/*
 * Settings menu screen with two feature buttons, under the same header clock and battery gauge as
 * the job information screen. onCreate inflates one button per entry of three parallel resource
 * arrays, tags each image with its 1-based position, and places it in its frame. onClickFeature
 * dispatches on that tag: 1 opens JobDetails when checkLimit allows it, and otherwise shows an
 * alert; 2 opens SelectJobID for survey information. The options menu goes to home, survey
 * selection (for a result) or display settings. A result code of 1 from a launched activity is
 * passed back, and this screen finishes.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JobSettingsScreen extends Activity {

	BatteryStatus batteryStatus;
	boolean mActive, blinkOn = true, charging = false;
	/**
	 * Static, so it is shared by every instance of this class; it holds the last percentage
	 * computed in BatteryStatus.onReceive.
	 */
	static int bat_level;
	static AlertDialog alertDialog;
	TextView hdrCurrentDate;
	ImageButton homeBtn;
	SimpleDateFormat formatter;
	private Handler mHandler;
	private Runnable mRunnable;
	Button btnJobDetails, btnJobInfo;
	Thread mythread;

	/**
	 * Image, label and frame arrays are parallel by index; each must hold at least
	 * NUM_HOME_BUTTONS entries, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private Integer[] mImageIds = { R.drawable.btn_job_details,
			R.drawable.btn_job_info };
	private Integer[] mLabelIds = { R.string.title_job_settings1,
			R.string.title_job_settings2 };
	private Integer[] mFrameIds = { R.id.frame1, R.id.frame2 };

	public static final int NUM_HOME_BUTTONS = 2;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.job_settings_screen);

		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
				findViewById(R.id.curDate));

		LayoutInflater li = getLayoutInflater();

		int layoutid;
		int imageresId, labelresId, frameresId;
		View buttonView;
		FrameLayout frame;

		layoutid = R.layout.activity_home_btn;
		for (int j = 0; j < NUM_HOME_BUTTONS; j++) {

			frameresId = mFrameIds[j];
			labelresId = mLabelIds[j];
			imageresId = mImageIds[j];

			// Inflated with no parent; layout params are supplied when the view is added to its
			// frame below.
			buttonView = li.inflate(layoutid, null);

			ImageView iv = (ImageView) buttonView
					.findViewById(R.id.home_btn_image);
			if (iv != null) {
				iv.setImageResource(imageresId);
				// Tags are 1 and 2 for the first and second button, the values the switch in
				// onClickFeature expects.
				iv.setTag(new Integer(j + 1));
			}
			TextView tv = (TextView) buttonView
					.findViewById(R.id.home_btn_label);
			if (tv != null) {
				tv.setText(labelresId);
			}

			frame = (FrameLayout) findViewById(frameresId);
			// If a frame id is missing from the layout, that button is built but never shown.
			if (frame != null) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT,
						Gravity.CENTER);
				frame.addView(buttonView, lp);
			}

		}

		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JobSettingsScreen.this,
						TSASHomeScreenActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		hdrCurrentDate = (TextView) findViewById(R.id.curDate);
		mHandler = new Handler();

		setupBattery();

		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System
				.currentTimeMillis())));

		mRunnable = new Runnable() {
			public void run() {
				if (mActive) {
					if (hdrCurrentDate != null)
						hdrCurrentDate.setText(formatter.format(new Date(
								System.currentTimeMillis())));
					mHandler.postDelayed(this, 1000);
				}
			}
		};
		// Starts the self-reposting clock loop; it stops when onDestroy clears mActive and removes
		// the callback.
		startUpdate();

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted. Result 1 is passed on to this screen's own caller before
		// finishing, so a chain of screens that all do this unwinds at once.
		if (resultCode == 1) {

			Intent intent = new Intent();
			setResult(1, intent);
			finish();

		}

	}

	public void onDestroy() {

		super.onDestroy();
		System.out.println("onDestroy called");
		unregisterReceiver(batteryStatus);
		mActive = false;
		mHandler.removeCallbacks(mRunnable);
		if (mythread != null)
			mythread.interrupt();
	}

	private void startUpdate() {

		mActive = true;
		mHandler.post(mRunnable);
	}

	private void setupBattery() {

		batteryStatus = new BatteryStatus();

		// The sticky battery broadcast triggers an immediate onReceive, so the gauge is drawn on
		// creation.
		registerReceiver(batteryStatus, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED), null, null);
	}

	class BatteryStatus extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int rawlevel = intent.getIntExtra("level", 0);
			int scale = intent.getIntExtra("scale", 100);
			float level = rawlevel;
			level /= scale;
			// Example: rawlevel 3 with scale 4 gives 0.75, and bat_level is 75.
			bat_level = (int) (level * 100);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN);

			if (status == BatteryManager.BATTERY_STATUS_CHARGING)
				charging = true;
			else
				charging = false;

			if (bat_level > 20) {
				// Going back above 20 stops blinking and applies the onCreate screen mode again to
				// the widget and date views.
				if (mythread != null && mythread.isAlive()) {
					mythread.interrupt();
					TSASUtil.setScreenMode(JobSettingsScreen.this, findViewById(R.id.widget),
							findViewById(R.id.curDate));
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

				((ImageView) findViewById(R.id.bar20))
						.setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				TextView tt = (TextView) findViewById(R.id.batterytext);
				tt.setText(bat_level + "%");
				tt.setVisibility(View.VISIBLE);
			} else {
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
				if (mythread == null || !mythread.isAlive()) {
					Runnable runnable = new CountDownRunner();
					mythread = new Thread(runnable);
					mythread.start();
				}
			}
			if (charging)
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);

			TextView tt = (TextView) findViewById(R.id.batterytext);

			tt.setText(bat_level + "%");
			tt.setVisibility(View.VISIBLE);

		}

	}

	class CountDownRunner implements Runnable {
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(500);
					updateBatteryVisibility();
					Log.v("log_tag",
							"here the thread come for every half second ");
				} catch (InterruptedException e) {
					Log.e("log_tag", "Error s " + e.toString());
					// The caught InterruptedException clears the flag; setting it again lets the
					// while condition stop the loop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					Log.e("log_tag", "Error is " + e.toString());
				}
			}
		}
	}

	public void updateBatteryVisibility() {
		// Called from the blink thread; the view change and the blinkOn toggle run only on the UI
		// thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (blinkOn)
					findViewById(R.id.widget).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.widget).setVisibility(View.INVISIBLE);

				blinkOn = blinkOn ? false : true;
			}
		});
	}

	public void onClickFeature(View v) {

		Integer featureNum;
		Intent intent;

		featureNum = (Integer) v.getTag();
		// A view with no tag does nothing, and tags other than 1 and 2 fall through the switch
		// without effect.
		if (featureNum != null) {

			intent = null;
			switch (featureNum) {

			case 1:

				// Opens JobDetails only when checkLimit returns true; otherwise the head-office
				// alert is shown.
				if (checkLimit()) {
					intent = new Intent(this, JobDetails.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

				else
					TSASUtil.showAlertDialog(this, alertDialog, "To create new survey setup please contact Head Office");
				break;

			case 2:
				Bundle bundle = new Bundle();
				intent = new Intent(this, SelectJobID.class);
				// SelectJobID receives these two strings as the "Settings" and "Path" extras.
				bundle.putString("Settings", "Survey Information");
				bundle.putString("Path", "Settings : Survey Settings");

				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * True unless job_details holds exactly one row: with 0 or 2 rows it returns true, with 1 row
	 * false. A null cursor also gives true.
	 */
	private boolean checkLimit() {
		Cursor cursor;
		String query = "SELECT jobid FROM job_details";
		cursor = TSASLogo.dbadapter.getDbObject().rawQuery(query, null);
		if (cursor == null || cursor.getCount() != 1)
			return true;
		else
			return false;
	}

	@Override
	protected void onResume() {

		super.onResume();
		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
				findViewById(R.id.curDate));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent i;
		switch (item.getItemId()) {
		case R.id.home:
			i = new Intent(this, TSASHomeScreenActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.survey:
			Bundle bundle = new Bundle();
			i = new Intent(this, SelectJobID.class);
			bundle.putString("Settings", "Survey");
			i.putExtras(bundle);
			// putExtra after putExtras adds "module_type" next to the "Settings" extra from the
			// bundle.
			i.putExtra("module_type", "survey");
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 1; onActivityResult looks only at the result code, so a result of 1
			// here finishes this screen too.
			startActivityForResult(i, 1);
			break;
		case R.id.display:
			i = new Intent(this, DisplaySettings.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		}
		// The superclass result is returned even for handled items.
		return super.onOptionsItemSelected(item);
	}

}
