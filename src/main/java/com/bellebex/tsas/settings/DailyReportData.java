/*
 * Shows one day of a traffic survey as a table of vehicle types, each with its PCU factor, its up
 * and down counts and its PCU totals, and writes the same table to a tab-separated report file
 * that can be shared. onCreate reads the job id, report label and work start time from the intent.
 * readDailyReportData then fills parallel lists from the database and copies them into static
 * arrays, which both EfficientAdapter and exportDataToCSV read. When the day has no vehicles a
 * dialog closes the activity; otherwise a clock, a battery receiver and, at low charge, a blinking
 * thread run until onDestroy stops them.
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
import android.view.MenuItem;
import android.view.View;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DailyReportData extends Activity{

	/**
	 * formatter and dateFormatter both use "yyyy-MM-dd HH:mm"; dateFormatter parses the work start
	 * time and formats the day-window bounds used in the queries, while formatter drives the
	 * header clock.
	 */
	SimpleDateFormat formatter,dateFormat,dateFormatter ;
	TextView hdrCurrentDate;
	private Handler mHandler;
	private Runnable mRunnable;
	boolean mActive;
	/**
	 * dayCount holds the one-character day number taken from the report label; the road, location,
	 * direction and chainage fields come from job_details and are used only in the export header.
	 */
	String dayCount,roadName,fromLocation,toLocation,direction,chainage,workStartedDate,duration;
	Cursor cursor;
	FileWriter fileWriter;
	String fileName,headerText,jobId,dailyReportDate;
	File file;	
	BatteryStatus batteryStatus;
	/**
	 * Whether this instance's onCreate set up the battery receiver and the clock, which onDestroy
	 * then releases.
	 */
	boolean registered = true; 
	/**
	 * blinkOn is flipped on each blink tick so the widget alternates between shown and hidden;
	 * charging mirrors the status in the last battery broadcast.
	 */
	boolean blinkOn =true, charging =false;
	/**
	 * The low-battery blink thread, started by BatteryStatus and interrupted when the level rises
	 * above 20 or in onDestroy.
	 */
	Thread myThread;
	/**
	 * Last battery percentage computed by BatteryStatus.
	 */
	static int bat_level;
	static AlertDialog alertDialog;
	TextView hdrTextdailyReportData,hdrTextdailyReportData1;
	ImageButton homeBtn;
	Button exportBtn;
	String dirPath,vehPCU;
	Date dayStartTime,dayEndTime,workStartedDt,date;
	String dayStartTimeStr,dayEndTimeStr;
	String[] array1,array2;


	/**
	 * Parallel lists: entry i of each describes the vehicle at index i of vehNameList, so each
	 * step that adds a name has to add one entry to each of the other lists, or the copy into
	 * arrays at the end of readDailyReportData pairs the wrong values.
	 */
	List<String> vehNameList = new ArrayList<String>();
	List<String> vehPCUList = new ArrayList<String>();
	List<String> vehCountList = new ArrayList<String>();
	List<String> vehTotalPCUList = new ArrayList<String>();
	List<String> vehCountDownList = new ArrayList<String>();
	List<String> vehTotalPCUDownList = new ArrayList<String>();
	TextView userId, password;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// No layout is set yet, so both findViewById calls here return null; onResume repeats this
		// call once the layout is in place.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
		
		Bundle extras = getIntent().getExtras();
		jobId = extras.getString("Survey Id");
		headerText = extras.getString("Header Value");
		dailyReportDate = extras.getString("Daily Report");	
		workStartedDate=extras.getString("Work Started Date");

		dailyReportDate = dailyReportDate.trim();
		jobId= jobId.trim();

		// The day number is a single character: index 4 when the label contains "Running", else
		// the last character, e.g. "Day 3" gives "3".
		if(dailyReportDate.contains("Running")){
			dayCount = dailyReportDate.substring(4, 5);
		}else{
			dayCount = dailyReportDate.substring(dailyReportDate.length()-1);
		}
		

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormatter =  new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// Has to run before the check below, since it fills vehNameArray and the day-window
		// strings shown in the header.
		readDailyReportData();

		// An empty array means no vehicle row for the job in this day window;
		// compareTwoStringArrays runs only when that query found rows, so jobid_raw vehicles
		// cannot make it non-empty. registered is cleared so onDestroy does not unregister a
		// receiver that was never registered, and no layout is set because the dialog's button
		// finishes the activity.
		if (vehNameArray.length==0) {

			registered=false;

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("No Data for the Survey-ID "+jobId+" on "+dailyReportDate);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
					finish();
				} }); 


			alert.show();
		} else{
			registered=true;

			setContentView(R.layout.daily_report_data);
			mHandler = new Handler();		
			setupBattery();	


			hdrCurrentDate = (TextView)findViewById(R.id.curDate);
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));

			// Redraws the clock once a second and reposts itself only while mActive is true, so
			// clearing mActive or removing the callback in onDestroy ends the loop.
			mRunnable = new Runnable() {
				public void run() {
					if (mActive) {


						if (hdrCurrentDate != null)
							hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));

						mHandler.postDelayed(mRunnable, 1000);
					}
				}
			};
			startUpdate();

			// Adding Home Button
			homeBtn = (ImageButton)findViewById(R.id.home);
			homeBtn.setOnClickListener(new ImageButton.OnClickListener(){

				public void onClick(View v) {

					Intent intent = new Intent(DailyReportData.this, TSASHomeScreenActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});

			exportBtn = (Button)findViewById(R.id.export_data);
			exportBtn.setOnClickListener(new Button.OnClickListener(){

				public void onClick(View v) {

					// exportDataToCSV returns the file path, or null when the file cannot be
					// created or written, which selects the error dialog below.
					final String path = exportDataToCSV();

					//This is for confirmation Dialog box
					if(path != null) {

						AlertDialog.Builder builder = new AlertDialog.Builder(DailyReportData.this);
						builder.setMessage("Data exported to Excel file.\n\nFile Path: \"" +path+"\"\n\n Do you want to Share the data?" )
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {


								// Rebuilds the report path separately from exportDataToCSV; both
								// have to name the same file, or sharing reports the file as
								// missing after a successful export.
								final String fileState = Environment.getExternalStorageState();

								if (Environment.MEDIA_MOUNTED.equals(fileState)){

									String  fileName = Environment.getExternalStorageDirectory() + "/" +"TSAS_REPORTS"+"/" + "daily" +"/"+ jobId+"/"+jobId+"_"+dailyReportDate+"_daily.xls";
									File file = new File(fileName);
									boolean exists=file.exists();

									if(exists){
										// Shares the file through a chooser, passing it as a file
										// Uri with a wildcard MIME type.
										Intent i=new Intent(android.content.Intent.ACTION_SEND);
										i.setType("*/*");
										i.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(fileName)));
										startActivity(Intent.createChooser(i, "Share File"));
									}else{													
		
										TSASUtil.showAlertDialog(DailyReportData.this, alertDialog, "The report file is not created due to sdcard is removed");
									}

								}else{
									
									TSASUtil.showAlertDialog(DailyReportData.this, alertDialog, "The report file is not created due to sdcard is removed");

								}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

								dialog.cancel();
							}
						});

						AlertDialog alert = builder.create();
						alert.show();

					}else{
						
						TSASUtil.showAlertDialog(DailyReportData.this, alertDialog, "File not exported due to sd card removed");
						
					}

				}
			});

			// If several job_details rows match, the last row's values are kept; if none match,
			// the fields stay null and the export header prints "null" for them.
			final String query1="select * from job_details where jobid=?";						
			Cursor cur=TSASLogo.dbadapter.getDbObject().rawQuery(query1, new String[]{jobId});
			if(cur!=null){
				if(cur.moveToFirst())
				{
					do{

						roadName = cur.getString(cur.getColumnIndex("roadname"));
						fromLocation = cur.getString(cur.getColumnIndex("from_location"));
						toLocation = cur.getString(cur.getColumnIndex("to_location"));
						direction = cur.getString(cur.getColumnIndex("direction"));
						chainage = cur.getString(cur.getColumnIndex("chainage"));
					}while(cur.moveToNext());

				}
			}

			hdrTextdailyReportData= (TextView) findViewById(R.id.daily_report_header);	
			hdrTextdailyReportData1= (TextView) findViewById(R.id.daily_report_header_one);

			if(dailyReportDate.contains("Running")){
				hdrTextdailyReportData.setText("Survey-ID : "+jobId+"\nDaily Report");		
				hdrTextdailyReportData1.setText("From : "+dayStartTimeStr+"\nTo : "+dayEndTimeStr+"\nReport Type : "+dailyReportDate);
			}else{

				hdrTextdailyReportData.setText("Survey-ID : "+jobId+"\nDaily Report");		
				hdrTextdailyReportData1.setText("From : "+dayStartTimeStr+"\nTo : "+dayEndTimeStr+"\nReport Type : "+dailyReportDate);
			}

			dailyReportList = (ListView)findViewById(R.id.daily_veh_data);

			// The adapter reads the static arrays filled by readDailyReportData, so rows follow
			// vehNameList: vehicles seen in the day window sorted by name, then vehicles found
			// only in jobid_raw.
			dailyReportList.setAdapter(new EfficientAdapter(this));
		}

	}

	//To Read the data from DB
	public void readDailyReportData(){

		try {
			// workStartedDate has to match the "yyyy-MM-dd HH:mm" layout to parse.
			workStartedDt = dateFormatter.parse(workStartedDate);

		} catch (ParseException e1) {
			e1.printStackTrace();
		}		

		// Day n covers n-1 to n whole days after the work start, so a start at 08:30 with day 2
		// gives a window from 24 to 48 hours after it, both ends at 08:30. With a one-digit day
		// the largest int product, 9 × 86,400,000 = 777,600,000, stays in int range.
		dayStartTime = new Date (workStartedDt.getTime() +	(Integer.parseInt(dayCount) -1) * 24*60*60*1000);
		dayEndTime = new Date (workStartedDt.getTime() +	(Integer.parseInt(dayCount) ) * 24*60*60*1000);

		dayStartTimeStr = dateFormatter.format(dayStartTime);
		dayEndTimeStr = dateFormatter.format(dayEndTime);

		// dt is compared as text. The fixed "yyyy-MM-dd HH:mm" layout makes text order match time
		// order. dt also carries seconds, so a record stamped in the boundary minute sorts after
		// the upper end of BETWEEN and falls only in the later day.
		final String queryVeh="select distinct vehicle_name from jobid_raw_timestamp_count WHERE jobid=? and dt between ? and ? ORDER BY vehicle_name";

		// Distinct vehicle names recorded for the job in the window, sorted by name; each becomes
		// one report row.
		cursor = TSASLogo.dbadapter.getDbObject().rawQuery(queryVeh, new String[]{jobId, dayStartTimeStr, dayEndTimeStr});
		int curCount = cursor.getCount() ; 

		int count=0;
		
		if(cursor !=null){
			if (cursor.moveToFirst()) {
				do {
					
					try {

						vehNameList.add(cursor.getString(0));
						String vehName = vehNameList.get(count);
						// A vehicle with no master row gets PCU 0, not the PCU of the vehicle before
						// it, so its counts and totals are still added.
						vehPCU = "0";
						
						// If several master rows match the name, the PCU of the last row read is
						// kept.
						final String queryPCU="select pcu from vehicle_master where vehicle_name=?";									
						Cursor cursorVehPcu=TSASLogo.dbadapter.getDbObject().rawQuery(queryPCU, new String[]{String.valueOf(vehName)});

						if(cursorVehPcu !=null){
							if (cursorVehPcu.moveToFirst()) {
								do {

									vehPCU = cursorVehPcu.getString(0);
								}while (cursorVehPcu.moveToNext());
								if (cursorVehPcu != null && !cursorVehPcu.isClosed()) {
									cursorVehPcu.close();
								}
							}
						}

						
						vehPCUList.add(vehPCU);

						// Counts records per direction for this vehicle in the window; each group
						// is one row with the count in column 0 and the direction in column 1,
						// matched case-insensitively against "up" and "down".
						final String query="select count(survey_direction),survey_direction from jobid_raw_timestamp_count WHERE jobid=?"
								+" and dt between ?"+" and ?"+" and vehicle_name=?"+" GROUP BY survey_direction";
			
						Cursor vehCountCur=TSASLogo.dbadapter.getDbObject().rawQuery(query,
								new String[]{jobId, dayStartTimeStr, dayEndTimeStr, String.valueOf(vehNameList.get(count))});

						if(vehCountCur !=null){

							if(vehCountCur.getCount()>0){

								vehCountCur.moveToFirst();

								do {

									if(vehCountCur.getString(1).equalsIgnoreCase("up")){

										vehCountList.add(vehCountCur.getString(0));

										// With a single direction group the other direction gets a
										// "0" count and "0" PCU here, keeping both direction lists
										// as long as vehNameList; with two groups each branch adds
										// its own direction.
										if(vehCountCur.getCount()<2){

											vehCountDownList.add("0");
											vehTotalPCUDownList.add("0");
										}

										int upCount=0;

										try
										{
											// A null count reads as 0, and a count that does not
											// parse leaves upCount at 0.
											String textCount = vehCountCur.getString(0) != null ? vehCountCur.getString(0) : "0";
											upCount = Integer.parseInt(textCount);
										}catch (NumberFormatException nfe){

											
										}


										// Total PCU is count times PCU, stored via
										// String.valueOf(float): 4 vehicles at PCU 1.5 give "6.0",
										// while padded entries are the plain "0".
										float totVehPCUUp = upCount * Float.parseFloat(vehPCU);
										vehTotalPCUList.add(String.valueOf(totVehPCUUp));


									}else if(vehCountCur.getString(1).equalsIgnoreCase("down")){

										vehCountDownList.add(vehCountCur.getString(0));

										if(vehCountCur.getCount()<2){

											vehCountList.add("0");
											vehTotalPCUList.add("0");
										}

										int downCount=0;

										try
										{
											String textCount = vehCountCur.getString(0) != null ? vehCountCur.getString(0) : "0";
											downCount = Integer.parseInt(textCount);
										}catch (NumberFormatException nfe){

										}

										float totVehPCUDown = downCount * Float.parseFloat(vehPCU);
										vehTotalPCUDownList.add(String.valueOf(totVehPCUDown));
									}

								} while (vehCountCur.moveToNext());

							}

						}

					} catch (Exception e) {
						
					}
					// count advances once per cursor row outside the try, so it stays equal to the
					// number of rows read.
					count++;

				} while (cursor.moveToNext());
				
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

			}
		}


		// Only when the day has vehicles are the job's other vehicles appended; names from index
		// curCount on come from compareTwoStringArrays and get zero counts and totals plus their
		// master PCU. With Car in the window and Bus, Car in jobid_raw, the rows are Car with its
		// counts, then Bus with zeros.
		if (curCount > 0) {

			compareTwoStringArrays();

			for(int j=curCount; j< vehNameList.size(); j++){

				vehCountList.add("0");
				vehTotalPCUList.add("0");
				vehCountDownList.add("0");
				vehTotalPCUDownList.add("0");

				final String queryPCU="select pcu from vehicle_master where vehicle_name=?";									
				Cursor cursorVehPcu=TSASLogo.dbadapter.getDbObject().rawQuery(queryPCU, new String[]{String.valueOf(vehNameList.get(j))});

				if(cursorVehPcu !=null){
					if (cursorVehPcu.moveToFirst()) {
						do {

							vehPCUList.add(cursorVehPcu.getString(0));
						}while (cursorVehPcu.moveToNext());
					} else {
						// A vehicle with no master row gets PCU 0, so the lists stay aligned.
						vehPCUList.add("0");
					}
				}

			}
		}	

		// The lists are copied into the static arrays read by EfficientAdapter and
		// exportDataToCSV; the loop length comes from vehNameList, so every other list needs at
		// least that many entries.
		vehNameArray = new String[vehNameList.size()];
		vehPCUArray = new String[vehPCUList.size()];
		vehCountArray = new String[vehCountList.size()];
		vehTotalPCUArray = new String[vehTotalPCUList.size()];
		vehCountDownArray = new String[vehCountList.size()];
		vehTotalPCUDownArray = new String[vehTotalPCUDownList.size()];

		for(int i=0; i< vehNameList.size(); i++){

			vehNameArray[i] = vehNameList.get(i);
			vehPCUArray[i] = vehPCUList.get(i);
			vehCountArray[i] = vehCountList.get(i);
			vehTotalPCUArray[i] = vehTotalPCUList.get(i);
			vehCountDownArray[i] = vehCountDownList.get(i);
			vehTotalPCUDownArray[i] = vehTotalPCUDownList.get(i);

		}
	}


	/**
	 * Appends to vehNameList each vehicle the job has in jobid_raw but not in this day window, in
	 * jobid_raw's order. For array1 {Bus, Car, Truck} and array2 {Car}, Bus and Truck are
	 * appended. Names are compared exactly with equals, so case matters.
	 */
	public void compareTwoStringArrays() {

		final String queryVehCount1="select distinct vehicle_name from jobid_raw where jobid=?";	
		Cursor vehCountCur1=TSASLogo.dbadapter.getDbObject().rawQuery(queryVehCount1, new String[]{jobId});

		array1 = new String[vehCountCur1.getCount()];

		int count1=0;

		if(vehCountCur1 !=null){
			if (vehCountCur1.moveToFirst()) {
				do {

					array1[count1]=vehCountCur1.getString(0);
					count1++;
				}while (vehCountCur1.moveToNext());
			}
		}

		final String queryVehCount2="select distinct vehicle_name from jobid_raw_timestamp_count where jobid=? and dt between ? and ?";	
		Cursor vehCountCur2=TSASLogo.dbadapter.getDbObject().rawQuery(queryVehCount2, new String[]{jobId, dayStartTimeStr, dayEndTimeStr});

		array2 = new String[vehCountCur2.getCount()];

		int count2=0;

		if(vehCountCur2 !=null){
			if (vehCountCur2.moveToFirst()) {
				do {

					array2[count2]=vehCountCur2.getString(0);
					count2++;
				}while (vehCountCur2.moveToNext());
			}
		}

		boolean itemFound=false;

		for(int i=0; i<array1.length; i++){

			for(int j=0; j<array2.length; j++){
				// itemFound is reset for each array2 entry and the loop breaks on the first match,
				// so after the inner loop it is true only if array1[i] occurs in array2.
				itemFound=false;
				String val1 = array1[i]; 
				String val2 = array2[j];
				
				if(val1.equals(val2)){

					itemFound=true;
					break;
				}
			}

			if(!itemFound){

				vehNameList.add(vehNameList.size(), array1[i]);
				itemFound=false;
			}
		}
	}

	/**
	 * Writes the header and table as tab-separated text into a file with an .xls extension under
	 * TSAS_REPORTS/daily/<jobId> on external storage. Returns the path, or null if the file cannot
	 * be created or opened or a write fails. An existing file of the same name is overwritten,
	 * since FileWriter opens without append.
	 */
	public String exportDataToCSV() {

		final String fileState = Environment.getExternalStorageState();
		
		String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+
				"/"+"TSAS_REPORTS"+ "/" + "daily" +"/"+ jobId;          

		String  fileName = dirPath+"/"+jobId+"_"+dailyReportDate+"_daily.xls";
		File file = new File(fileName);

		String fName = jobId+dailyReportDate+"_daily.xls";
		

		if (Environment.MEDIA_MOUNTED.equals(fileState)){

			
			File exportDir = new File(dirPath);
			boolean exists=exportDir.exists();

			if(!exists){
				exportDir.mkdirs();
			}
		}

		if (!file.exists())
		{
			try {
				file.createNewFile();
			} catch (IOException e) {
				return null;					
			}
		}

		String fullPath= dirPath+""+fName;

		try {
			fileWriter = new FileWriter(file);
		} catch (IOException e1) {			
			return null;			
		}
		BufferedWriter out = new BufferedWriter(fileWriter);

		try {

			// First line holds the job details and the day window, then a blank line, a six-column
			// header row and one row per vehicle.
			out.write("Id : "+jobId+"\t");
			out.write(" Road Name :  "+roadName+"\t");
			out.write(" From Location : "+fromLocation+"\t");
			out.write(" To Location : "+toLocation+"\t");
			out.write(" Direction : "+direction+"\t");
			out.write(" Chainage : "+chainage+"\t");
			out.write(" Date : "+workStartedDate+"\t");
			out.write(" Duration : "+dayStartTimeStr+" to "+dayEndTimeStr+"\t");
			out.write(dailyReportDate+"\t");
			out.write("Report Type : Daily"+"\t");
			out.write("\n\n");

			out.write("Vehicle Name"+"\t");
			out.write("Vehicle PCU"+"\t");
			out.write("Vehicle Count - Up"+"\t");
			out.write("Total PCU - Up"+"\t");
			out.write("Vehicle Count - Down"+"\t");
			out.write("Total PCU - Down"+"\n");

			// Each row joins the six arrays at the same index, so all have to be at least as long
			// as vehNameArray.
			for(int i=0;i<vehNameArray.length;i++) {
				
				out.write(vehNameArray[i]+"\t");
				out.write(vehPCUArray[i]+"\t");
				out.write(vehCountArray[i]+"\t");
				out.write(vehTotalPCUArray[i]+"\t");
				out.write(vehCountDownArray[i]+"\t");
				out.write(vehTotalPCUDownArray[i]+"\n");
			}

			out.close();

		} catch (IOException e) {
			fileName = null;
		}

		return fileName;
	}


	//This method is invoked on the main thread before the Activity is destroyed.
	public void onDestroy() {

		super.onDestroy();
		System.out.println("onDestroy called");
		// Unregistering and stopping the clock and blinking are needed only when setupBattery ran.
		// That happens only on the branch of onCreate that found data.
		if(registered){
			unregisterReceiver(batteryStatus);
			mActive = false;
			mHandler.removeCallbacks(mRunnable);
			if (myThread != null)
				myThread.interrupt();
		}
	}

	/**
	 * mActive is set before posting so the first run reschedules itself.
	 */
	private void startUpdate() {
		mActive = true;
		mHandler.post(mRunnable);
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state right
	 * after registering and the indicator fills in without waiting for a change.
	 */
	private void setupBattery() {
		batteryStatus = new BatteryStatus();
		registerReceiver(batteryStatus, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), 
				null, null);
	}

	/**
	 * Redraws the battery indicator on each broadcast: five bars, a percentage text and a charging
	 * icon, all looked up in the activity's layout.
	 */
	class BatteryStatus extends BroadcastReceiver {
		
		
		public void onReceive(Context context, Intent intent) {
			
			float per = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			float max = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Level over scale as floats, scaled and truncated: level 45 of scale 100 gives 45,
			// and missing extras give level 0 of 100, so 0.
			bat_level = (int) (100*(per/max));
			
			
			charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)==BatteryManager.BATTERY_STATUS_CHARGING;
			// Above 20 percent any blink thread is stopped and the screen mode reapplied, since
			// blinking may have left the widget hidden. Bars are cumulative: 45 shows a green
			// bar20, bar40 and bar60, and hides bar80 and bar100.
			if(bat_level>20){
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					TSASUtil.setScreenMode(DailyReportData.this, findViewById(R.id.widget), findViewById(R.id.curDate));
				}
				if(bat_level>80)
					findViewById(R.id.bar100).setVisibility(View.VISIBLE);
				else 
					findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				if(bat_level >60)
					findViewById(R.id.bar80).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				if(bat_level>40)
					findViewById(R.id.bar60).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				if(bat_level >20)
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.bar20)).setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				TextView txt =(TextView)findViewById(R.id.batterytext);
				txt.setText(""+bat_level+"%");
				txt.setVisibility(View.VISIBLE);
				
			}
			else{
				
				// At 20 percent or less only the red bottom bar is shown.
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);
				TextView txt =(TextView)findViewById(R.id.batterytext);
				txt.setText(""+bat_level+"%");
				txt.setVisibility(View.VISIBLE);
				
				// A blink thread starts on a battery broadcast at 20% or less unless one is running.
				// It loops until it is interrupted.
				if (myThread == null || !myThread.isAlive()) {
					Runnable runnable = new CountDownRunner();
					myThread = new Thread(runnable);
					myThread.start();
				}
			}

			if(charging)
			{
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			}
			else{
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);

			}
			TextView txt =(TextView)findViewById(R.id.batterytext);
			txt.setText(""+bat_level+"%");
			txt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called from the blink thread; the toggle is posted to the UI thread because views may only
	 * be changed there, and blinkOn is read and flipped only inside that posted runnable.
	 */
	public void updateBatteryVisibility() {

		runOnUiThread(new Runnable()
		{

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

	/**
	 * Calls updateBatteryVisibility every 500 ms until interrupted. When sleep throws, it has
	 * cleared the interrupt flag, so the catch sets it again to end the loop; other exceptions are
	 * logged and the loop goes on.
	 */
	class CountDownRunner implements Runnable{
		public void run() {
			while(!Thread.currentThread().isInterrupted()){
				try {
					Thread.sleep(500);
					updateBatteryVisibility();
					Log.v("log_tag", "here the thread come for every half second ");
				} catch (InterruptedException e) {
					Log.e("log_tag", "Error s "+e.toString());
					Thread.currentThread().interrupt();
				} catch(Exception e){
					Log.e("log_tag", "Error is "+e.toString());
				}
			}

		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the screen mode each time the activity comes to the front, when the layout
		// exists.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
	}

	
	/**
	 * Static so the static EfficientAdapter can read them; each run of readDailyReportData
	 * replaces them, so they hold the data of the last run.
	 */
	static String[] vehNameArray, vehPCUArray, vehCountArray, vehTotalPCUArray, vehCountDownArray, vehTotalPCUDownArray;

	/**
	 * Binds row position i to entry i of each static array, reusing row views through a ViewHolder
	 * stored in the view's tag.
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
		public Object getItem(int position) {

			// Returns the position itself, not a row object.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 

			// A row is inflated only when no recycled view is offered; otherwise its holder comes
			// from the tag and only the texts are set again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.four_col_report, null);

				holder = new ViewHolder();

				holder.text1 = (TextView) convertView.findViewById(R.id.TextView01);
				holder.text2 = (TextView) convertView.findViewById(R.id.TextView02);
				holder.text3 = (TextView) convertView.findViewById(R.id.TextView03);
				holder.text4 = (TextView) convertView.findViewById(R.id.TextView04);
				holder.text5 = (TextView) convertView.findViewById(R.id.TextView05);
				holder.text6 = (TextView) convertView.findViewById(R.id.TextView06);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			holder.text1.setText((vehNameArray[position]));
			holder.text2.setText((vehPCUArray[position]));
			holder.text3.setText((vehCountArray[position]));
			holder.text4.setText((vehTotalPCUArray[position]));
			holder.text5.setText((vehCountDownArray[position]));
			holder.text6.setText((vehTotalPCUDownArray[position]));


			return convertView;
		}


		/**
		 * Holds one row's six TextViews in column order: name, PCU, up count, up PCU total, down
		 * count, down PCU total.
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
	
	/**
	 * Set in onCreate only on the branch that found data.
	 */
	ListView dailyReportList;


	// Inflating the Menu
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.common_menu, menu);
			return true;
		}

		//If menu item is selected
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			Intent intent=null;
			Bundle bundle=null;
			
			// home returns to the home screen, clearing activities above it; survey opens
			// SelectJobID with "Settings" set to "Survey", module_type "survey" and request code
			// 1; display opens DisplaySettings. Every case ends in the superclass result.
			switch (item.getItemId()) {

				case R.id.home:	
		
					intent=new Intent(DailyReportData.this, TSASHomeScreenActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
					startActivity(intent);
		
					break;
					
				case R.id.survey:
					
					bundle=new Bundle();
					intent=new Intent(DailyReportData.this, SelectJobID.class);
					bundle.putString("Settings", "Survey");
					intent.putExtras(bundle);
					intent.putExtra("module_type", "survey");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
					startActivityForResult(intent, 1);
					
					break;			
					
				case R.id.display:		
					
					intent=new Intent(DailyReportData.this, DisplaySettings.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
					startActivity(intent);		
					break;		
			}
			
			return super.onOptionsItemSelected(item);
		}
	
	
}
