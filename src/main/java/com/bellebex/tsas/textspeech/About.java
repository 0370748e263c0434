/*
 * Shows an about screen: on creation and again on each resume it applies the app's screen mode,
 * renders an HTML-formatted description into the info view, and makes the home button return to
 * the home screen activity.
 */
package com.bellebex.tsas.textspeech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bellebex.tsas.util.TSASUtil;

public class About extends Activity{
	
	ImageButton homeBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		TSASUtil.setScreenMode(this, null, null);
		
		homeBtn=(ImageButton)findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(About.this, TSASHomeScreenActivity.class);
				// With CLEAR_TOP, if the home activity already runs in this task, the activities
				// above it, including this one, are finished instead of a new copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		TextView info= (TextView) findViewById(R.id.info);
		 String aboutUs = "<b>&emsp;&emsp;Welcome to TSAS App for Classified Volume Counting.</b><br/><br/>"
		 		+ "&emsp;&emsp;Create New Survey Location Up/Down Directions, Add Passenger/Commercial Vehicles."
		 		+ "Start Survey, get Classified Hourly/Day wise reports. Share them with your email ID, Bluetooth, Facebook etc."
		 		+ "<br/><br/><br/>&emsp;&emsp;<b>TSAS stands for Traffic Survey Automation System.</b>"
		 		+ " <br/><br/>&emsp;&emsp;This App is designed and Developed by Northwind Apps Company.<br/><br/>"
		 		+ "Contact:<b><u><font color='#0101DF'>contact@northwind.example</font></u> | <u><font color='#0101DF'>www.northwind.example</font></u></b>"
		 		+ "<br/><b>Tel: +00-00-00000000</b><br/><br/><br/>";

         // Html.fromHtml turns the bold, underline, colour and break tags into styled text; plain
         // setText would show them literally.
         info.setText(Html.fromHtml(aboutUs));
		
	}
	
	@Override
	protected void onResume() {
		
		// Runs on each return to the foreground, not only at creation.
		TSASUtil.setScreenMode(this, null, null);
		
		super.onResume();
	}
}
