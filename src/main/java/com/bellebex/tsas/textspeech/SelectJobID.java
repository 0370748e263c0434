/*
 * Lists every jobid in job_details and, when one is tapped, opens the screen named by the
 * "Settings" extra, passing the jobid along. For "Survey" it also looks up the job's direction,
 * passes "down" or "up", and starts the screen for a result so that result code 1 can be passed
 * back up. The other screens are started without a result. The home button returns to the existing
 * home screen, and the screen mode is applied again on every resume.
 */
package com.bellebex.tsas.textspeech;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bellebex.tsas.settings.DailyReportDates;
import com.bellebex.tsas.settings.HourlyReportDates;
import com.bellebex.tsas.settings.JobIdReport;
import com.bellebex.tsas.settings.JobInformation;
import com.bellebex.tsas.util.TSASUtil;

import java.util.ArrayList;

/**
 * Lists the survey ids of job_details and opens the screen that the "Settings" extra names for
 * the one picked.
 */
public class SelectJobID extends ListActivity {

	/**
	 * Read once in onCreate; if the starter gave no "Settings" extra it stays null, and a tap then
	 * opens nothing.
	 */
	String settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_job_id);
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
		settings = getIntent().getStringExtra("Settings");

		ArrayList<String> jobIds = new ArrayList<String>();
		// Goes through TSASLogo.dbadapter, which the splash screen sets. There is no ORDER BY, so
		// the rows keep whatever order SQLite returns.
		Cursor cursor = TSASLogo.dbadapter.getDbObject().rawQuery("SELECT jobid FROM job_details", null);
		while (cursor.moveToNext())
			jobIds.add(cursor.getString(0));
		cursor.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, jobIds));

		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SelectJobID.this, TSASHomeScreenActivity.class);
				// CLEAR_TOP returns to the home screen already on the stack and finishes the
				// screens above it, instead of stacking a second home screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// An unknown or missing "Settings" value leaves this null, and the check below ignores the
		// tap.
		Class<?> screen = null;
		if ("Survey".equals(settings))
			screen = TSAS.class;
		else if ("Survey Information".equals(settings))
			screen = JobInformation.class;
		else if ("Full Report".equals(settings))
			screen = JobIdReport.class;
		else if ("Daily Report".equals(settings))
			screen = DailyReportDates.class;
		else if ("Hourly Report".equals(settings))
			screen = HourlyReportDates.class;
		if (screen == null)
			return;
		Intent intent = new Intent(this, screen);
		intent.putExtra("jobid", (String) l.getItemAtPosition(position));
		if (screen == TSAS.class) {
			// A Reverse survey counts down; Forward and Both start up
			Cursor cursor = TSASLogo.dbadapter.getDbObject().rawQuery(
					"SELECT direction FROM job_details WHERE jobid=?", new String[]{(String) l.getItemAtPosition(position)});
			// Only an exact "down" gives "down". A missing job row, "up", "both" or null all give
			// "up"; for example a "both" survey opens counting up.
			intent.putExtra("direction", cursor.moveToFirst() && "down".equals(cursor.getString(0)) ? "down" : "up");
			cursor.close();
			// The request code is not checked on return; only result code 1 matters.
			startActivityForResult(intent, 1);
		} else
			startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1 (Exit) is passed up, so the chain unwinds to the login screen
		if (resultCode == 1) {
			setResult(1, new Intent());
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied on resume as well as in onCreate, so the mode is set each time the screen comes
		// back.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
	}
}
