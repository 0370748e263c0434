/*
 * Lets the user choose between normal and full screen mode, and keeps that choice as a single
 * line, "Normal" or "Full", in screensettings.txt in the app's files directory. Clicking either
 * radio button rewrites the file, sets TSASLogo.TL.screensize to 0 or 1 and reapplies the mode
 * through TSASUtil.setScreenMode. The header clock is refreshed by a Handler loop that runs while
 * mActive is true. A battery receiver draws the level bars and, at 20% or below, starts a thread
 * that makes the widget blink. onDestroy undoes all three: it unregisters the receiver, stops the
 * clock loop and interrupts the blink thread.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.SelectJobID;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisplaySettings extends Activity {

	RadioButton myOption1;
	RadioButton myOption2;
	TextView hdrCurrentDate;
	ImageButton homeBtn;

	SimpleDateFormat formatter;

	private Runnable mRunnable;
	private Handler mHandler;
	/**
	 * Gates the clock loop. startUpdate sets it true and onDestroy sets it false, so a run that is
	 * already executing does not post itself again.
	 */
	boolean mActive;

	/**
	 * The visibility the next blink step applies; it is flipped after each step so the widget
	 * alternates.
	 */
	boolean blinkOn = true;
	Thread myThread;
	/**
	 * Static, so the last percentage the receiver computed is shared by every instance of this
	 * activity.
	 */
	static int bat_level;
	BatteryStatus batteryStatus;

	boolean charging = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_radio);
		// Applies the stored screen mode before the rest of the setup; onResume applies it again.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
				findViewById(R.id.curDate));
		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(DisplaySettings.this,
						TSASHomeScreenActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		hdrCurrentDate = (TextView) findViewById(R.id.curDate);
		mHandler = new Handler();
		setupBattery();
		// Minute resolution, so the one-second refresh below changes the text only when the minute
		// rolls over.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System
				.currentTimeMillis())));
		// Reposts itself every 1000 ms while mActive holds. onDestroy also needs removeCallbacks
		// to drop a post that is already queued, because the flag only stops a run that is
		// executing.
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

		// Must come after mRunnable is assigned, because startUpdate posts that field.
		startUpdate();
		myOption1 = (RadioButton) findViewById(R.id.normalScreen);
		myOption2 = (RadioButton) findViewById(R.id.fullScreen);
		myOption1.setOnClickListener(myOptionOnClickListener);
		myOption2.setOnClickListener(myOptionOnClickListener);

		// Only the first line is read, trimmed and compared ignoring case. Any other value, or no
		// file at all, leaves both buttons unchecked.
		File file = new File(this.getFilesDir(), "screensettings.txt");
		if (file.exists()) {
			try (BufferedReader buffreader = new BufferedReader(new FileReader(
						file))) {

				String strLine = buffreader.readLine();
				if (strLine.trim().equalsIgnoreCase("Normal")) {
					myOption1.setChecked(true);
				} else if (strLine.trim().equalsIgnoreCase("Full")) {
					myOption2.setChecked(true);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy called");
		// Pairs with the registration made by setupBattery in onCreate.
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

	/**
	 * Called from the blink thread. runOnUiThread moves the view change onto the UI thread, and
	 * blinkOn is read and flipped only there, so the steps alternate VISIBLE, INVISIBLE, VISIBLE.
	 */
	public void updateBatteryVisibility() {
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

		// Reapplies the screen mode each time the activity comes back to the foreground.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
				findViewById(R.id.curDate));
	}

	/**
	 * One listener serves both buttons. The normalScreen id writes "Normal" and sets screensize 0;
	 * any other radio button writes "Full" and sets 1. FileWriter is opened without append, so the
	 * file always holds just the latest choice, in the form onCreate parses.
	 */
	View.OnClickListener myOptionOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FileWriter myFileWriter = null;
			File settingsFile = new File(getFilesDir(), "screensettings.txt");

			if (v != null && v instanceof RadioButton) {
				RadioButton b = (RadioButton) v;
				if (b.getId() == R.id.normalScreen) {
					try {
						myFileWriter = new FileWriter(settingsFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
					BufferedWriter out = new BufferedWriter(myFileWriter);
					try {
						out.write("Normal");
						out.write("\n");
						out.close();
						// screensize is set only after the write and close succeed. An IOException
						// skips both this line and the setScreenMode call.
						TSASLogo.TL.screensize = 0;
						TSASUtil.setScreenMode(DisplaySettings.this,
								findViewById(R.id.widget),
								findViewById(R.id.curDate));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} else {
					try {
						myFileWriter = new FileWriter(settingsFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
					BufferedWriter out = new BufferedWriter(myFileWriter);
					try {
						out.write("Full");
						out.write("\n");
						out.close();
						TSASLogo.TL.screensize = 1;
						TSASUtil.setScreenMode(DisplaySettings.this,
								findViewById(R.id.widget),
								findViewById(R.id.curDate));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

		}
	};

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
			// Opens SelectJobID with bundle key "Settings" set to "Survey" and the extra
			// module_type set to "survey", using request code 1.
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

			// Starts this same activity with CLEAR_TOP.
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
			// Kept as a float so the division is fractional. For example, level 45 with scale 50
			// gives 0.9, so bat_level is 90. A missing scale defaults to 100.
			float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			level /= intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			bat_level = (int) (level * 100);
			charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;

			if (bat_level > 20) {
				// Leaving the low range interrupts a running blink thread and calls setScreenMode
				// again for the widget and date views.
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					TSASUtil.setScreenMode(DisplaySettings.this, findViewById(R.id.widget),
							findViewById(R.id.curDate));
				}
				// The bars fill by threshold. For example, 65 shows bar80, bar60, bar40 and a
				// green bar20, and hides bar100.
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
				// At 20% or below only bar20 is shown, and its background turns red.
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20)
						.setBackgroundResource(R.drawable.bar_red);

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

			// Sets the percentage label again after either branch, so the label shows whichever
			// branch ran.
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
					// sleep clears the interrupt flag when it throws, so the flag is set again
					// here to make the while condition end the loop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					// Any other exception is logged and the loop goes on.
					Log.e("log_tag", "Error is " + e.toString());
				}
			}

		}
	}
}
