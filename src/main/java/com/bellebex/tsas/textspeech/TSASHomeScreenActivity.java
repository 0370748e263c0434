/*
 * Builds four feature tiles by inflating one button layout into each of four frames and tagging
 * each image with its 1-based position. onClickFeature reads that tag to open Survey (through
 * SelectJobID with Settings "Survey"), Survey Setup, Reports or Settings. Survey and Survey Setup
 * are started for a result, so an Exit further down comes back as result 1, which finishes this
 * screen with result 1 as well. Exit here sets result 1 directly.
 */
package com.bellebex.tsas.textspeech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.tsas.settings.JobSettingsScreen;
import com.bellebex.tsas.settings.ReportsScreen;
import com.bellebex.tsas.settings.SettingsScreen;
import com.bellebex.tsas.util.TSASUtil;

/**
 * The home screen: Survey, Survey Setup, Reports and Settings, with About and Exit.
 */
public class TSASHomeScreenActivity extends Activity {

	/**
	 * Index i of the three arrays below describes tile i+1, so each array must hold at least this
	 * many entries, in the same order.
	 */
	public final static int NUM_HOME_BUTTONS = 4;
	private Integer[] mFrameIds = {R.id.frame1, R.id.frame2, R.id.frame3, R.id.frame4};
	private Integer[] mImageIds = {R.drawable.btn_survey, R.drawable.btn_survey_setup,
			R.drawable.btn_reports, R.drawable.btn_settings};
	private Integer[] mLabelIds = {R.string.title_feature1, R.string.title_feature2,
			R.string.title_feature3, R.string.title_feature4};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);
		TSASUtil.setScreenMode(this, null, null);

		LayoutInflater li = getLayoutInflater();
		for (int i = 0; i < NUM_HOME_BUTTONS; i++) {
			// Inflated without a parent; the frame's layout params are supplied by addView below
			// instead.
			View v = li.inflate(R.layout.activity_home_btn, null);
			ImageView iv = (ImageView) v.findViewById(R.id.home_btn_image);
			iv.setImageResource(mImageIds[i]);
			// onClickFeature reads this tag to pick the screen
			iv.setTag(Integer.valueOf(i + 1));
			((TextView) v.findViewById(R.id.home_btn_label)).setText(mLabelIds[i]);
			FrameLayout frame = (FrameLayout) findViewById(mFrameIds[i]);
			// Fills the frame in both directions and is centred in it.
			frame.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}

		findViewById(R.id.aboutUs).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(TSASHomeScreenActivity.this, About.class));
			}
		});
		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Result 1 is the exit signal; the screen that started this one passes it on in
				// its own onActivityResult.
				setResult(1, new Intent());
				finish();
			}
		});
	}

	public void onClickFeature(View v) {
		// A view with no tag returns early. A tag that is not an Integer would throw
		// ClassCastException on this cast.
		Integer featureNum = (Integer) v.getTag();
		if (featureNum == null)
			return;
		Intent intent;
		// Cases 1 to 4 match the tags set in onCreate; any other number falls to default and does
		// nothing.
		switch (featureNum) {
		case 1:
			intent = new Intent(this, SelectJobID.class);
			// SelectJobID reads "Settings" to open the counting screen once a survey is picked.
			intent.putExtra("Settings", "Survey");
			intent.putExtra("module_type", "survey");
			// Started for a result so that an Exit from the counting screen, relayed by
			// SelectJobID, reaches this screen.
			startActivityForResult(intent, 1);
			break;
		case 2:
			startActivityForResult(new Intent(this, JobSettingsScreen.class), 1);
			break;
		case 3:
			// Reports and Settings are started without a result, so an exit code from them never
			// reaches onActivityResult here.
			startActivity(new Intent(this, ReportsScreen.class));
			break;
		case 4:
			startActivity(new Intent(this, SettingsScreen.class));
			break;
		default:
			break;
		}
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
		// Called with null views because this screen passes no header views, both here and in
		// onCreate.
		TSASUtil.setScreenMode(this, null, null);
	}
}
