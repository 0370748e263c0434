/*
 * Shows hourly vehicle counts for one day of a survey job, split into up and down directions, and
 * exports the same table to a tab-separated file that can be shared. onCreate reads the job id,
 * report-day label and work start time from the intent extras and derives a 24-hour window. It
 * then loads job details and vehicle names and builds a header table and a body table by querying
 * jobid_raw_timestamp_count once per hour and vehicle. exportDataToCSV repeats those queries but
 * relies on headerList, the window dates and the job details that onCreate filled in. A
 * handler-driven clock, a battery receiver and a low-battery blinking thread update the header
 * bar, and onDestroy stops all three.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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

/**
 * 
 * @purpose  Hourly report screen with Share&Export to excel
 *
 */
public class HourlyReportData extends Activity 
{
	/**
	 * Gates the clock runnable, which reposts itself only while this is true; startUpdate sets it
	 * and onDestroy clears it so the one-second loop ends.
	 */
	boolean mActive;
	ImageButton homeBtn;
	Button exportBtn;
	TextView hdrCurrentDate,hdrTextHourlyReportData,hdrTextHourlyReportData1;
	/**
	 * list holds the distinct vehicle names in query order. headerList holds "Time Interval"
	 * followed by the same names, one entry per vehicle, so headerList.get(j) matches
	 * list.get(j-1) and the export can reuse it after onCreate has run.
	 */
	List<String> list,headerList;
	static String vehName;
	TableLayout tableLayout,tableLayout1;
	SimpleDateFormat formatter,dateFormat;
	Cursor vehCountCursor;
	/**
	 * Each vehicle adds two columns (up and down), so a row has 1 + 2*vehCount cells; for example,
	 * 3 vehicles give 7 cells.
	 */
	int vehCount;
	static int intWorkStartHr,bufferIntWorkStartHr;
	FileWriter fileWriter;
	String fromLocation,toLocation,direction,chainage;

	TextView userId,password;
	BatteryStatus batteryStatus;
	/**
	 * Flipped on every blink tick by updateBatteryVisibility, so the widget alternates between
	 * visible and invisible every 500 ms.
	 */
	boolean blinkOn = true;
	boolean charging = false;
	/**
	 * Blinking thread started by the battery receiver at 20% or below; it is interrupted when the
	 * level rises above 20% and in onDestroy.
	 */
	Thread myThread;

	static int bat_level;
	String roadName,jobId,hourlyReportDay,workStartDate,dayCount,workStartHr,workStartMin,workStartTime,dayStartTimeStr,dayEndTimeStr,duration;
	private Handler mHandler;
	private Runnable mRunnable;
	/**
	 * Start and end of the 24-hour window for the chosen day; every hourly query and label is an
	 * offset from dayStartTime.
	 */
	Date dayStartTime,dayEndTime,dtWorkStartDate;
	LinearLayout linearLayout,linearVehNames;
	static AlertDialog alertDialog;

	static int k=0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hourly_data);

		hdrCurrentDate = (TextView) findViewById(R.id.curDate);      	
		headerList = new ArrayList<String>();
		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing home
						// instance instead of stacking a new one on top.
						Intent homeIntent = new Intent(HourlyReportData.this,TSASHomeScreenActivity.class);
						homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(homeIntent);
					}
				}
				);

		exportBtn = (Button) findViewById(R.id.export_data);
		exportBtn.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {

						// The file is written first; a null path means creating, opening or
						// writing the file failed, and the else branch then shows the error alert.
						String filePath = exportDataToCSV();
						if (filePath != null)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(HourlyReportData.this);
							builder.setMessage("Data exported to Excel file.\n\n"+"File Path: \""+filePath+"\"\n\n Do you want to Share the data?")
							       .setCancelable(false)
							       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {

							        	   if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))

							        	   {
							        		   // Rebuilds the same path that exportDataToCSV wrote
							        		   // and checks that the file still exists, since the
							        		   // card can be removed while the dialog is open.
							        		   String fileName = Environment.getExternalStorageDirectory()+"/TSAS_REPORTS/hourly/"+jobId+"/"+jobId+"_"+hourlyReportDay+"_hourly.xls";
							        		   boolean exists = (new File(fileName)).exists();
							        		   if (exists)
							        		   {
							        			   Intent intent = new Intent(Intent.ACTION_SEND);
							        			   intent.setType("*/*");
							        			   intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
							        			   startActivity(Intent.createChooser(intent, "Share File"));

							        		   }
							        		   else
							        		   {
							        			   TSASUtil.showAlertDialog(HourlyReportData.this,alertDialog,"The report file is not created due to sdcard is removed");
							        		   }
							        	   }
							        	   else
							        	   {
							        		   TSASUtil.showAlertDialog(HourlyReportData.this, alertDialog,"The report file is not created due to sdcard is removed");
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
						}
						else
						{
							TSASUtil.showAlertDialog(HourlyReportData.this, alertDialog,"File not exported due to sd card removed");
						}



					}
				}
				);


		// Created on the UI thread in onCreate, so the clock runnable posted to it updates views
		// on that thread.
		mHandler = new Handler();
		setupBattery();
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));

		// Refreshes the clock each second by reposting itself and stops once mActive is false.
		mRunnable = new Runnable() {
			public void run() {
				if (mActive) {
					if (hdrCurrentDate!=null)
					{
						hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
					}

					mHandler.postDelayed(mRunnable, 1000);
				}
			}
		};
		startUpdate(); 

		list = new ArrayList<String>();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		linearLayout = (LinearLayout) findViewById(R.id.hourly_layout);
		linearVehNames = (LinearLayout)findViewById(R.id.header_layout);
		tableLayout1 = new TableLayout(HourlyReportData.this);
		tableLayout1.setPadding(6,6,6,0);
		tableLayout1.setGravity(Gravity.CENTER);

		tableLayout = new TableLayout(HourlyReportData.this);
		tableLayout.setPadding(6,0,6,6);
		tableLayout.setGravity(Gravity.CENTER);

		//Getting the content i.e. Job_id,Day
		Bundle b = getIntent().getExtras();
		// The extras bundle is used without a null check; the three keys supply the job id, the
		// report-day label and the work start time.
		jobId = b.getString("Survey Id");
		hourlyReportDay = b.getString("Daily Report");
		workStartDate = b.getString("Work Started Date");
		// workStartDate follows dateFormat's yyyy-MM-dd HH:mm pattern, so index 11 onward is
		// HH:mm, its first two characters are the hour and its characters from index 3 are the
		// minutes.
		workStartTime = workStartDate.substring(11);
		workStartHr = workStartTime.substring(0,2);

		// Only one character is read as the day number: index 4 for labels containing "Running",
		// the last character otherwise, so the day count is a single digit from 1 to 9.
		if(hourlyReportDay.contains("Running"))
			dayCount = hourlyReportDay.substring(4,5);
		else
			dayCount = hourlyReportDay.substring(hourlyReportDay.length()-1);

		// On failure only a stack trace is printed and dtWorkStartDate stays unset for the window
		// arithmetic below, so the parse must succeed.
		try 
		{
			dtWorkStartDate = dateFormat.parse(workStartDate);
		}
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		intWorkStartHr=Integer.parseInt(workStartHr);

		workStartMin=workStartTime.substring(3);

		// Day n runs from n-1 to n whole days after the work start. With a start at 08:30 and day
		// 3, the window runs from 08:30 two days later to 08:30 three days later; day 9 gives
		// 777,600,000 ms, well within int range.
		dayStartTime = new Date(dtWorkStartDate.getTime()+(Integer.parseInt(dayCount)-1)*24*60*60*1000);
		dayEndTime = new Date(dtWorkStartDate.getTime()+(Integer.parseInt(dayCount))*24*60*60*1000);

		dayStartTimeStr = dateFormat.format(dayStartTime);
		dayEndTimeStr = dateFormat.format(dayEndTime);

		// Reads the route details for the export title. If several rows match, the last row's
		// values are kept; if none match, the fields stay null and are written as "null".
		String hdrQuery = "select * from job_details where jobid=?";
		Cursor headerCur = TSASLogo.dbadapter.getDbObject().rawQuery(hdrQuery, new String[] { String.valueOf(jobId) }); 

		if (headerCur != null && headerCur.moveToFirst()) 
		{
			do {

				roadName = headerCur.getString(headerCur.getColumnIndex("roadname"));
				fromLocation = headerCur.getString(headerCur.getColumnIndex("from_location"));
				toLocation = headerCur.getString(headerCur.getColumnIndex("to_location"));
				direction = headerCur.getString(headerCur.getColumnIndex("direction"));
				chainage = headerCur.getString(headerCur.getColumnIndex("chainage"));


			} while (headerCur.moveToNext());

			if (headerCur != null && !headerCur.isClosed()) {

				headerCur.close();
			}
		}
		else if (headerCur != null)
			headerCur.close();


		hdrTextHourlyReportData = (TextView)findViewById(R.id.hourly_report_header);	
		hdrTextHourlyReportData1 = (TextView)findViewById(R.id.hourly_report_header_one);	

		if(hourlyReportDay.contains("Running"))
		{
			hdrTextHourlyReportData.setText("Survey-ID : "+jobId+"\nHourly Report");
			hdrTextHourlyReportData1.setText("From : "+dayStartTimeStr+"\nTo : "+dayEndTimeStr+"\nReport Type : "+hourlyReportDay);
		}
		else
		{
			hdrTextHourlyReportData.setText("Survey-ID : "+jobId+"\nHourly Report");
			hdrTextHourlyReportData1.setText("From : "+dayStartTimeStr+"\nTo : "+dayEndTimeStr+"\nReport Type : "+hourlyReportDay);
		}
		// The distinct vehicle names define the column set, and their order here is the column
		// order both on screen and in the export.
		String query = "select distinct vehicle_name from jobid_raw where jobid=?";
		vehCountCursor = TSASLogo.dbadapter.getDbObject().rawQuery(query, new String[] { String.valueOf(jobId) }); 
		vehCount = vehCountCursor.getCount();

		if (vehCountCursor != null  ) 
		{
			if (vehCountCursor.moveToFirst()) 
			{
				do 
				{
					list.add(vehCountCursor.getString(0));
				}
				while (vehCountCursor.moveToNext());
			}
			vehCountCursor.close();
		}

		// the interval counter starts over for every report shown
		k = 0;

		/*TEXTVIEWS CREATION FOR TABLE ROWS*/
		for(int i=0;i<=24;i++)
		{
			// tableRow collects body cells and tableRow1 collects header cells. Both are added on
			// every pass, so row 0 adds an empty body row and rows 1 to 24 add empty rows to the
			// header table.
			TableRow tableRow = new TableRow(this);
			tableRow.setBaselineAligned(false);
			TableRow tableRow1 = new TableRow(this);
			// j runs from 0 to vehCount inclusive: column 0 is the time interval, and each j of 1
			// or more covers vehicle j-1 with an up cell followed by a down cell.
			for(int j=0;j<=vehCount;j++)
			{
				TextView textView = new TextView(this);
				final TextView textView1 = new TextView(this);

				if(i==0 && j ==0)
				{
					textView1.setText("Time Interval");
					textView1.setGravity(Gravity.CENTER);
					textView1.setPadding(6, 4, 6, 4);
					textView1.setTextColor(Color.BLACK);
					textView1.setBackgroundResource(R.drawable.cell_shape);
					textView1.setTypeface(Typeface.SERIF);
					textView1.setTypeface(null,Typeface.BOLD);
					textView1.setLayoutParams(new TableRow.LayoutParams(130, TableRow.LayoutParams.FILL_PARENT));
					tableRow1.addView(textView1);	
					headerList.add("Time Interval");
				}
				else if(i==0 && j>=1)
				{
					

					textView1.setText(list.get(j-1)+" - Up"); 
		
					textView1.setGravity(Gravity.CENTER);
					textView1.setPadding(6, 4, 6, 4);
					textView1.setTextColor(Color.BLACK);
					textView1.setBackgroundResource(R.drawable.cell_shape);
					textView1.setTypeface(Typeface.SERIF);
					textView1.setTypeface(null,Typeface.BOLD);
					textView1.setLayoutParams(new TableRow.LayoutParams(130, TableRow.LayoutParams.FILL_PARENT));
					tableRow1.addView(textView1);
					// The name is stored once; the export expands it into the "- Up" and "- Down"
					// columns.
					headerList.add(list.get(j-1));

					final TextView textView11 = new TextView(this);
					textView11.setText(list.get(j-1)+" - Down");
			
					textView11.setGravity(Gravity.CENTER);
					textView11.setPadding(6, 4, 6, 4);
					textView11.setTextColor(Color.BLACK);
					textView11.setBackgroundResource(R.drawable.cell_shape);
					textView11.setTypeface(Typeface.SERIF);
					textView11.setTypeface(null,Typeface.BOLD);
					textView11.setLayoutParams(new TableRow.LayoutParams(130, TableRow.LayoutParams.FILL_PARENT));
					tableRow1.addView(textView11);
				}
				else if(j==0 && i>=1)
				{
					// k counts body rows as they are built, so for row i it equals i, and the
					// label starts k-1 hours after dayStartTime.
					k++;
					Date bufferDate1 = new Date(dayStartTime.getTime()+(k-1)*60*60*1000);
					Date bufferDate2 = new Date(dayEndTime.getTime()+(k)*60*60*1000);

					// Date.toString yields "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 16
					// are HH:mm; a start at 08:30 with k=1 gives "08:30".
					String buffDtString1 = String.valueOf(bufferDate1);
					String buffDtString2 = String.valueOf(bufferDate2);

					String buffTimeString1= buffDtString1.substring(11, 16);
					String buffTimeString2= buffDtString2.substring(11, 16);


					textView.setText(buffTimeString1+" - "+buffTimeString2);
					textView.setGravity(Gravity.CENTER);
					textView.setPadding(6, 4, 6, 4);
					textView.setTextColor(Color.BLACK);
					textView.setBackgroundResource(R.drawable.cell_shape);
					textView.setLayoutParams(new TableRow.LayoutParams(130, TableRow.LayoutParams.FILL_PARENT));
					tableRow.addView(textView);
				}
				else if( j>=1 && i >= 1)
				{

					// Hour i covers dayStartTime + (i-1) h to dayStartTime + i h, so i=1 with a
					// start at 08:30 queries 08:30 to 09:30. Both bounds use the zero-padded
					// yyyy-MM-dd HH:mm pattern, which sorts as text in time order.
					Date bufferDate1 = new Date(dayStartTime.getTime()+(i-1)*60*60*1000);
					Date bufferDate2 = new Date(dayStartTime.getTime()+(i)*60*60*1000);

					String strBufDate1 = dateFormat.format(bufferDate1);
					String strBufDate2 = dateFormat.format(bufferDate2);

					vehName = list.get(j-1);      
					// Counts rows per survey_direction for one vehicle and hour. DESC ordering
					// puts up before down (u sorts after d, and U after D), which matches the
					// up-then-down column order when both directions appear.
					String query1="select count(survey_direction),survey_direction from jobid_raw_timestamp_count where jobid=?"
							+ " and vehicle_name=? and dt between ? and ?"
							+" GROUP BY survey_direction ORDER BY survey_direction DESC";

					Cursor cur = TSASLogo.dbadapter.getDbObject().rawQuery(query1,
							new String[] { String.valueOf(jobId), String.valueOf(vehName), strBufDate1, strBufDate2 });
					String data;
					// Each branch is meant to add two cells per vehicle so the columns line up
					// with the header; a direction without rows gets a "0" cell from
					// getDefaultTextView.
					if(cur==null)
					{
						tableRow.addView(getDefaultTextView());
						tableRow.addView(getDefaultTextView());
					}
					else
					{
						if(cur.getCount()>0)
						{
							cur.moveToFirst();
							// With a single group, its direction decides whether the count goes in
							// the up cell or the down cell.
							if(cur.getCount()==1&&cur.getString(1).equalsIgnoreCase("up"))
							{
								data = cur.getString(0);
								textView.setText(data);
								textView.setGravity(Gravity.CENTER);
								textView.setPadding(6, 4, 6, 4);
								textView.setTextColor(Color.BLACK);
								textView.setBackgroundResource(R.drawable.cell_shape);
								textView.setLayoutParams(new TableRow.LayoutParams(130, TableRow.LayoutParams.FILL_PARENT));
								tableRow.addView(textView);
								tableRow.addView(getDefaultTextView());
							}
							else if(cur.getCount()==1&&cur.getString(1).equalsIgnoreCase("down"))
							{
								tableRow.addView(getDefaultTextView());
								data = cur.getString(0);
								textView.setText(data);
								textView.setGravity(Gravity.CENTER);
								textView.setPadding(6, 4, 6, 4);
								textView.setTextColor(Color.BLACK);
								textView.setBackgroundResource(R.drawable.cell_shape);
								textView.setLayoutParams(new TableRow.LayoutParams(130, TableRow.LayoutParams.FILL_PARENT));
								tableRow.addView(textView);
							}
							else if(cur.getCount()==2)
							{
								// Two groups arrive up first, then down. A fresh TextView is made
								// after each add because a view can have only one parent.
								do
								{
									data = cur.getString(0);
									textView.setText(data);
									textView.setGravity(Gravity.CENTER);
									textView.setPadding(6, 4, 6, 4);
									textView.setTextColor(Color.BLACK);
									textView.setBackgroundResource(R.drawable.cell_shape);
									textView.setLayoutParams(new TableRow.LayoutParams(130, TableRow.LayoutParams.FILL_PARENT));
									tableRow.addView(textView);
									textView = new TextView(this);
								}while(cur.moveToNext());
								if (cur != null && !cur.isClosed()) 
								{

									cur.close();
								}
							}
						}
						else
						{
							tableRow.addView(getDefaultTextView());
							tableRow.addView(getDefaultTextView());
						}
						cur.close();
					}



				}

			}
			tableLayout1.addView(tableRow1);
			tableLayout.addView(tableRow);
		}
		// The header table goes into header_layout and the 24 data rows into hourly_layout, so the
		// column titles sit in a container separate from the body.
		linearVehNames.addView(tableLayout1);
		linearLayout.addView(tableLayout);

	}

	private TextView getDefaultTextView() 
	{
		// Builds a "0" cell with the same styling and 130-pixel width as the count cells, used
		// wherever a direction has no rows.
		TextView textView = new TextView(this);
		textView.setText("0");
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(6, 4, 6, 4);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundResource(R.drawable.cell_shape);
		textView.setLayoutParams(new TableRow.LayoutParams(130, TableRow.LayoutParams.FILL_PARENT));
		return textView;
	}

	/*
	 * Writing the Hourly Report Data into MS-Excel File
	 */

	public String exportDataToCSV()
	{
		// Writes the report as tab-separated text with an .xls name into a TSAS_REPORTS/hourly
		// folder named after the job id. It returns that path, or null if the file could not be
		// created, opened or fully written.
		String dirPath,fName,fullPath;
		dirPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/TSAS_REPORTS/hourly/"+jobId;
		String csvPath=dirPath+"/"+jobId+"_" +hourlyReportDay+"_hourly.xls";
		File f = new File(csvPath);
		fName=jobId+"_"+hourlyReportDay+"_hourly.xls";
		String sdCardCondition = Environment.getExternalStorageState();
		// The folder is created only when storage is mounted; otherwise createNewFile below fails
		// and null is returned.
		if (sdCardCondition.equals(Environment.MEDIA_MOUNTED))
		{
			if (!new File(dirPath).exists())
			{
				(new File(dirPath)).mkdirs();
			}
		}

		if(!f.exists())
		{
			try 
			{
				f.createNewFile();
			} catch (IOException e) 
			{
				return null;
			}
		}
		fullPath=dirPath +fName;
		try 
		{
			// FileWriter without append mode truncates the file, so each export overwrites the
			// previous file for the same job and day.
			fileWriter  = new FileWriter(f);
		} catch (IOException e)
		{
			return null;
		}
		BufferedWriter out = new BufferedWriter(fileWriter);
		try{
			// A title line of job details and the day window comes first, followed by a blank line
			// and then the column header row.
			out.write("Id : "+ jobId +"\t\t"+" Road Name :  "+ roadName +"\t\t"+ " From Location : " + fromLocation +"\t\t"
					+ " To Location : " + toLocation +"\t\t"+ " Direction : " + direction +"\t\t"+ " Chainage : " + chainage +"\t\t"
					+" Date : "+ workStartDate+"\t\t\t"+" Duration : "+ dayStartTimeStr +" to "+ dayEndTimeStr +"\t\t\t\t\t"+ hourlyReportDay+"\t"+"Report Type : Hourly"+"\t");
			out.write("\n\n");

			// Index 0 is "Time Interval"; each later entry is a vehicle name that becomes two
			// columns, "name - Up" and "name - Down", matching the on-screen header.
			for(int i = 0 ; i<headerList.size(); i++)
			{
				if(i==0)
					out.write(headerList.get(i)+"\t");
				else
				{
					out.write(headerList.get(i)+" - Up"+"\t");
					out.write(headerList.get(i)+" - Down"+"\t");
				}
			}
			out.write("\n");
		}
		catch(IOException e)
		{
			return null;
		}

		// Uses the same 24 hourly windows and queries as the on-screen body; the label comes from
		// the formatted bounds, so row 1 with a start at 08:30 reads "08:30 - 09:30".
		for(int i=1;i<=24;i++)
		{
			try {
				for(int j=1;j<=vehCount;j++)
				{
					Date bufferDate1 = new Date(dayStartTime.getTime()+(i-1)*60*60*1000);
					Date bufferDate2 = new Date(dayStartTime.getTime()+(i)*60*60*1000);

					String strBufDate1 = dateFormat.format(bufferDate1);
					String strBufDate2 = dateFormat.format(bufferDate2);
					String buffTimeString1= strBufDate1.substring(11, 16);
					String buffTimeString2= strBufDate2.substring(11, 16);
					String interval = buffTimeString1+" - "+buffTimeString2;

					// The interval cell is written once per row, before the first vehicle's
					// counts.
					if(j==1)
					{
						out.write(interval+"\t");
					}

					String query1="select count(survey_direction),survey_direction from jobid_raw_timestamp_count where jobid=?"
							+ " and vehicle_name=? and dt between ? and ?"
							+" GROUP BY survey_direction ORDER BY survey_direction DESC";

					Cursor cur = TSASLogo.dbadapter.getDbObject().rawQuery(query1,
							new String[] { String.valueOf(jobId), String.valueOf(headerList.get(j)), strBufDate1, strBufDate2 });
					String data;

					if(cur==null)
					{
						out.write("0"+"\t");
						out.write("0"+"\t");
					}
					else
					{
						if(cur.getCount()>0)
						{
							cur.moveToFirst();
							if(cur.getCount()==1&&cur.getString(1).equalsIgnoreCase("up"))
							{
								data = cur.getString(0);
								out.write(data+"\t");
								out.write("0"+"\t");
							}
							else if(cur.getCount()==1&&cur.getString(1).equalsIgnoreCase("down"))
							{
								data = cur.getString(0);
								out.write("0"+"\t");
								out.write(data+"\t");
							}
							else if(cur.getCount()==2)
							{
								do
								{
									data = cur.getString(0);
									out.write(data+"\t");												
								}while(cur.moveToNext());
								if (cur != null && !cur.isClosed()) 
								{

									cur.close();
								}
							}
						}
						else
						{
							out.write("0"+"\t");
							out.write("0"+"\t");
						}
						cur.close();
					}
				}
				// Ends the row after all vehicles' up and down counts.
				out.write("\n");
			} 
			catch (NullPointerException np)
			{
				// A failure in any row stops the export and marks the result null for the caller.
				csvPath = null;
				break;
			}
			catch (IOException e) 
			{
				csvPath = null;
				break;
			}
		}

		// the writer is closed only when every row was written
		if (csvPath != null)
		{
			try 

			{
				out.close();
			} 
			catch (IOException e)

			{
				csvPath = null;
			}
		}
		return csvPath;

	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		System.out.println("onDestroy called");
		// Unregisters the receiver registered in setupBattery, stops the clock loop by clearing
		// mActive and removing pending posts, and interrupts the blinking thread.
		unregisterReceiver(batteryStatus);
		mActive = false;
		mHandler.removeCallbacks(mRunnable);
		if (myThread != null)
			myThread.interrupt();
	}

	private void startUpdate()
	{
		mActive = true;
		// Posts the first clock tick at once; each run then reposts itself after one second.
		mHandler.post(mRunnable);
	}

	private void setupBattery() 
	{
		batteryStatus = new BatteryStatus();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registering and the bars are drawn at once.
		registerReceiver(batteryStatus, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, null);
	}

	class BatteryStatus extends BroadcastReceiver {

		public void onReceive(Context ctx, Intent intent) {

			// Level as a percentage of scale: level 45 with scale 100 gives 0.45 and then 45.
			// Missing extras default to 0 and 100, which shows 0%.
			float level = intent.getIntExtra("level",0);
			float scale = intent.getIntExtra("scale", 100);

			float fLevel = level/scale;
			bat_level=(int) (fLevel*100);

			int ccode = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

			charging = ccode == BatteryManager.BATTERY_STATUS_CHARGING;
			// Above 20% the bars are cumulative; for example, 65% shows bar80, bar60 and bar40
			// plus the green bar20, while bar100 stays hidden.
			if(bat_level > 20)
			{
				// Leaving low battery stops the blinking thread and lets setScreenMode reapply the
				// normal display.
				if (myThread != null && myThread.isAlive())
				{
					myThread.interrupt();
					TSASUtil.setScreenMode(HourlyReportData.this, findViewById(R.id.widget), findViewById(R.id.curDate));
				}
				if(bat_level > 80 )
					findViewById(R.id.bar100).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar100).setVisibility(View.INVISIBLE);

				if(bat_level > 60)
					findViewById(R.id.bar80).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar80).setVisibility(View.INVISIBLE);

				if(bat_level > 40)
					findViewById(R.id.bar60).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar60).setVisibility(View.INVISIBLE);

				if(bat_level > 20)
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);	

				((ImageView)findViewById(R.id.bar20)).setBackgroundResource(R.drawable.bar_green1);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);

				TextView text = (TextView) findViewById(R.id.batterytext);
				text.setText(bat_level+"%");
				text.setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);
				TextView text = (TextView) findViewById(R.id.batterytext);
				text.setText(bat_level+"%");
				text.setVisibility(View.VISIBLE);
				// A blinking thread is started on a broadcast that reports 20% or less, unless one
				// is running already.
				if (myThread == null || !myThread.isAlive())
				{
					Runnable runnable = new CountDownRunner();
					myThread = new Thread(runnable);
					myThread.start();
				}
			}
			// The charging icon follows the status extra on every broadcast, whatever the level.
			if (charging)
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);
			TextView text = (TextView) findViewById(R.id.batterytext);
			text.setText(bat_level+"%");
			text.setVisibility(View.VISIBLE);
		}
	}

	class CountDownRunner implements Runnable{
		public void run() {
			// Runs until interrupted, toggling the widget every 500 ms. An interrupt during sleep
			// clears the flag, so it is set again to end the loop.
			while(!Thread.currentThread().isInterrupted()){
				try 
				{
					Thread.sleep(500);
					updateBatteryVisibility();
					Log.v("log_tag","here the thread come for every half second ");

				} 
				catch (InterruptedException e)
				{
					Log.e("log_tag","Error s "+ e.toString());
					Thread.currentThread().interrupt();
				}
				catch(Exception e)
				{
					Log.e("log_tag","Error is "+ e.toString());
				}
			}
		}
	}

	public void updateBatteryVisibility(){

		// Views may only be changed on the UI thread, so the toggle is posted there from the
		// blinking thread.
		runOnUiThread(new Runnable(){

			public void run() {
				if(blinkOn)
					findViewById(R.id.widget).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.widget).setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;

			}

		});

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reapplies the screen mode each time the activity returns to the foreground.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
	}

	/**
	 * @purpose   Creating Menu for screens
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.common_menu, menu);
		return true;
	}

	/**
	 * @purpose  Action for the Options Selected
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each menu choice opens another screen; the survey entry passes "Settings" = "Survey" and
		// module_type "survey" to SelectJobID.
		switch (item.getItemId()) {
		case R.id.home:
			Intent i = new Intent(this,TSASHomeScreenActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.survey:
			Bundle bundle = new Bundle();
			Intent i1 = new Intent(this,SelectJobID.class);
			bundle.putString("Settings", "Survey");			
			i1.putExtras(bundle);
			i1.putExtra("module_type", "survey");
			i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i1, 1);
			break;
		case R.id.display:
			Intent i2 = new Intent(this,DisplaySettings.class);
			i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i2);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
