/*
 * Runs the counting screen for one traffic survey job: it shows the job's vehicles as an icon
 * grid, and each tap adds one count for the current direction through UpdateDataBase, then reloads
 * the rows and the totals header. Static fields hold the direction, the locations, the undo stacks
 * and the report arrays across instances until clearFlags resets them on back, Cancel or Exit. A
 * Handler runnable ticks each second to show elapsed work time and time left in a seven-day window
 * plus four hours of grace, after which taps are refused. A battery receiver drives the charge
 * bars, and the options menu opens brightness, volume and image size dialogs, vehicle and group
 * editing, and a tab-separated report shared from external storage.
 */
package com.bellebex.tsas.textspeech;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellebex.tsas.settings.DisplaySettings;
import com.bellebex.tsas.settings.SelectVehicleGroups;
import com.bellebex.tsas.settings.Settings;
import com.bellebex.tsas.util.TSASUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TSAS extends Activity 
{
	/**
	 * Shows the first comma field of the total string from UpdateDataBase.GetTotal; bound only in
	 * loadImages.
	 */
	TextView vehicleCount;

	/**
	 * Shows the second comma field of the same total string; bound only in loadImages.
	 */
	TextView totalPCU;

	TextView fromTo;

	TextView direction;

	/**
	 * Vehicle rows from ReadVehicleData.readVehicleData, each split on commas with name at index
	 * 0, count at 1 and total PCU at 3. Its length is the grid's item count, and it is reloaded
	 * after every count, undo and resume.
	 */
	String[] Data;

	public ImageView loading;

	/**
	 * Set true in onCreate and set false by the timer once the grace time has passed; while false,
	 * grid taps only show the expiry dialog.
	 */
	boolean clickable;
	
	/**
	 * Latest "count,pcu" string from UpdateDataBase.GetTotal for one direction; index 0 feeds
	 * vehicleCount and index 1 feeds totalPCU.
	 */
	String Total = null;

	static boolean startSYNC = false;

	private GridView grid_main;

	ImageAdapter imgadp;

	/**
	 * Filled by readJobidReport from jobid_raw and written out by exportTOCSV; the four arrays are
	 * parallel and always allocated with the same length.
	 */
	static String[]    vehNameArray; 

	static String[] vehCountArray; 

	static String[] vehPCUArray; 

	static String[] totalPCUArray; 

	Cursor cursor; 

	FileWriter fileWriter;

	// asset folder holding the vehicle icons
	private static final String ASSETS_DIR = "drawable-veh-icons/";

	// position of the last tapped grid item
	static int gridImgPos;

	/**
	 * Chooses whether the count/PCU line under each icon is visible; onCreate resets it to false
	 * and getView checks it for every cell.
	 */
	static boolean individualVehCount = false;

	/**
	 * Brightness as a fraction from 0 to 1, taken as seek bar progress divided by 100; it is
	 * static so the dialog reopens at the last value, e.g. 0.5 shows as progress 50.
	 */
	static float BackLightValue=0.5f;


	AudioManager audioManager;

	SeekBar volumeControl;

	// To maintain the image grid size
	static int imgWidth = 0;

	/**
	 * A value of 0 for both sizes means no size has been chosen yet; onCreate then fills defaults,
	 * and setImageSize replaces them.
	 */
	static int imgHeight = 0;

	/**
	 * Text size for both labels of each cell: 10 by default, 13 for the Medium choice on displays
	 * that are not low density.
	 */
	static int imgTextSize = 10;

	/**
	 * Passed to TSASUtil.showAlertDialog for the share error messages.
	 */
	static AlertDialog alertDialog;

	/**
	 * When true, RefreshVehiclesScreen deletes the job's job_groups row before it reloads the
	 * vehicles; it is cleared after that delete and on every entry to the vehicle editor.
	 */
	public static boolean groupRemoveFlag = false;

	/**
	 * Either "up" or "down"; it is static so it survives recreating the activity, and the intent
	 * extra is used only while it is null.
	 */
	static String surveyDirection = null;

	/**
	 * Read from job_details only while null, so the first value stays until clearFlags; toLocation
	 * follows the same rule.
	 */
	static String fromLocation = null;

	static String toLocation = null;

	/**
	 * Number of entries in the two undo lists: a tap inserts at index undoCounter and an undo
	 * removes index undoCounter-1, so the lists act as one stack.
	 */
	static int undoCounter = 0;

	/**
	 * Vehicle name of each counted tap, kept in step with undoDirectionIndex, which stores the
	 * direction that was active for that tap.
	 */
	static ArrayList<String> undoVehicleIndex = null;

	static ArrayList<String> undoDirectionIndex = null;

	/**
	 * Grid adapter over Data: each cell shows the short vehicle name above an icon from assets,
	 * with the count and total PCU below it.
	 */
	public class ImageAdapter extends BaseAdapter 
	{
		Context mContext;

		public ImageAdapter(Context c) 
		{
			mContext = c;
		}

		public ViewGroup mParentView=null;

		/**
		 * The grid reads this only after loadImages has set the adapter, and Data is never empty
		 * at that point.
		 */
		public int getCount() 
		{
			return Data.length;
		}

		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return position;
		}
		
		@Override
		public void notifyDataSetChanged() 
		{
			super.notifyDataSetChanged(); 
		}

		/**
		 * Both branches fill the cell the same way; the first inflates R.layout.icon, the second
		 * refills a recycled cell fully because it may still show another row. For a row "Car, 12,
		 * 1.0, 12.0" the top label gets vehShortCuts("Car") and the lower label gets "12    12.0".
		 * Every row needs at least four comma fields, or dv[3] throws.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			mParentView=parent;
			if(convertView==null)
			{
				LayoutInflater li = getLayoutInflater();
				convertView = li.inflate(R.layout.icon, null);
				TextView tv1 = (TextView) convertView.findViewById(R.id.icon_above);
				TextView tv = (TextView) convertView.findViewById(R.id.icon_below);
				// Visibility is set on each call because recycled cells keep whatever state they
				// had before.
				if(individualVehCount)
				tv.setVisibility(View.VISIBLE);

				if(!individualVehCount)
					tv.setVisibility(View.INVISIBLE);


				ImageView iv = (ImageView) convertView.findViewById(R.id.icon_image);

				String dv[] = Data[position].split(",");
				String VehName = dv[0].trim();
				String VehCnt = dv[1].trim();
				String TotalPCU=dv[3].trim();
				VehName=TSASLogo.VSC.vehShortCuts(VehName);
				tv1.setText(VehName);
				tv1.setTextSize(imgTextSize);
				tv.setText(VehCnt + "    "+TotalPCU);
				tv.setTextSize(imgTextSize);
				
				// The icon name comes from the untrimmed first field; an empty name skips loading,
				// so the image view keeps its previous bitmap.
				String td = Utils.getVehName(dv[0]);
				String imgFilePath = ASSETS_DIR + td + ".png";

				if (td.length() != 0) 
				{
					try 
					{
						Bitmap bitmap;
						// create an input stream for the image
						InputStream stream = context.getResources().getAssets().open(imgFilePath);
						bitmap = BitmapFactory.decodeStream(stream);
						// Scales to the static imgWidth by imgHeight without filtering, e.g. 60×60
						// by default or 80×80 after the Medium choice.
						Bitmap bMapScaled = Bitmap.createScaledBitmap( bitmap, imgWidth, imgHeight, false );
						iv.setImageBitmap(bMapScaled);

					} 
					catch (IOException e) 
					{
						// A missing asset only logs the stack trace; the cell shows its text with
						// no fresh image.
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Recycled cell: the same fill as above, so a change of size, text size or
				// visibility takes effect here too.
				TextView tv1 = (TextView) convertView.findViewById(R.id.icon_above);
				TextView tv = (TextView) convertView.findViewById(R.id.icon_below);

				if(individualVehCount)
					tv.setVisibility(View.VISIBLE);

				if(!individualVehCount)
					tv.setVisibility(View.INVISIBLE);
				
				ImageView iv = (ImageView) convertView.findViewById(R.id.icon_image);

				String dv[] = Data[position].split(",");
				String VehName = dv[0].trim();
				String VehCnt = dv[1].trim();
				String TotalPCU=dv[3].trim();
				VehName=TSASLogo.VSC.vehShortCuts(VehName);
				tv1.setText(VehName);
				tv1.setTextSize(imgTextSize);
				tv.setText(VehCnt + "    "+TotalPCU);
				tv.setTextSize(imgTextSize);

				String td = Utils.getVehName(dv[0]);
				String imgFilePath = ASSETS_DIR + td + ".png";

				// With an empty icon name the recycled cell keeps the icon of the row it showed
				// before.
				if (td.length() != 0) 
				{
					try 
					{
						Bitmap bitmap;
						// create an input stream for the image
						InputStream stream = context.getResources().getAssets().open(imgFilePath);
						bitmap = BitmapFactory.decodeStream(stream);
						Bitmap bMapScaled = Bitmap.createScaledBitmap( bitmap, imgWidth, imgHeight, false );
						iv.setImageBitmap(bMapScaled);

					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
			return convertView;
		}
	}

	Button back;

	TextView hdrJobId;

	TextView hdrWorkEndDate;

	TextView hdrWorkingHours;

	TextView hdrStartedDate;

	TextView hdrCurrentDate;

	String jobid;

	/**
	 * Application context used by the adapter to open the icon assets.
	 */
	Context context;

	/**
	 * The timer runnable reschedules itself only while this is true; startUpdate sets it and
	 * onDestroy clears it.
	 */
	boolean mActive;

	/**
	 * Minute-precision pattern shared by the start date, the end date and the header clock.
	 */
	SimpleDateFormat formatter;

	/**
	 * Start time plus seven days; past this point the header switches to grace time.
	 */
	java.util.Date dtEndDate;

	java.util.Date dtStartDate;

	java.util.Date dtCurrentDate;

	/**
	 * End time plus four hours; past this point the job counts as expired and taps are refused.
	 */
	java.util.Date dtGraceTime;

	/**
	 * Released after a tap if set; playBeepTone plays through its own separate player.
	 */
	MediaPlayer mMediaPlayer;

	String strEndDate;

	String strCurrentDate;

	String strStartedDate;

	String timeDiffHr;

	String graceTimeDiff;

	TextView txtWorkEndDate;

	TextView txtWorkRemain;

	ImageButton upButton;

	ImageButton downButton;

	ImageButton imgUndo;

	/**
	 * Battery 
	 */
	BatteryStatus batteryStatus;

	boolean blinkOn = true;

	/**
	 * 1 when soundsettings.txt says Enable, and 0 otherwise; it is read again on each tap.
	 */
	int snd=0;

	/**
	 * Set true before the vehicle or group editor is opened, so the next onResume reloads the
	 * data; RefreshVehiclesScreen clears it once the job has vehicles again.
	 */
	boolean MenuVehicleDataIsActive=false;

	/**
	 * Returns the densityDpi of the current display.
	 */
	private int getDensity() 
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();    
		int density = metrics.densityDpi;      
		return density;
	}


	/**
	 * Setup order matters: image sizes and undo lists first, then the direction and view bindings,
	 * then the Handler before startUpdate, the job lookup before the dates are parsed, and the
	 * grid last, because it needs jobid, the totals and the sizes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		startSYNC = true;
		individualVehCount = false;
		clickable = true;
		setContentView(R.layout.main_switch);

		// works on all layouts
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));

		int density = getResources().getDisplayMetrics().densityDpi;  
		// Low-density screens take the size from a dimension resource; because the sizes are
		// static, only the first creation sets them, and a later choice made in setImageSize
		// persists.
		if(density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_LOW)
		{
			if(imgWidth == 0 && imgHeight == 0)
			{
				imgWidth = (int) getResources().getDimension(R.dimen.home_button_size_y);
				imgHeight = (int) getResources().getDimension(R.dimen.home_button_size_y);
			}
		}

		// Pixel fallback for every other density, or when the resource gave 0.
		if(imgWidth == 0 && imgHeight == 0)
		{
			imgWidth = 60;
			imgHeight = 60;
		}
		
		// clearFlags sets both lists to null, so a new visit after back or Exit starts with empty
		// undo stacks.
		if(undoVehicleIndex == null)
			undoVehicleIndex = new ArrayList<String>();
		
		if(undoDirectionIndex == null)
			undoDirectionIndex = new ArrayList<String>();
		
		Intent intent = getIntent();
		
		// The intent's direction is used only when no direction is held. clearFlags drops the held
		// one on back, so each visit starts in the direction that SelectJobID hands on.
		if(intent.hasExtra("direction")) 
		{
			if(surveyDirection == null)
				surveyDirection = intent.getStringExtra("direction");
		}
		
		// A direction is always set from here on; the code below relies on it being non-null.
		if(surveyDirection == null)
			surveyDirection = "up";
		
		groupRemoveFlag = false;
		
		try 
		{
			hdrJobId = (TextView) findViewById(R.id.header_jobid);
			hdrCurrentDate = (TextView) findViewById(R.id.hdr_curdate);
			hdrWorkingHours = (TextView) findViewById(R.id.header_workhrs);
			hdrWorkEndDate = (TextView) findViewById(R.id.header_enddate);
			direction=(TextView)findViewById(R.id.direction);
			fromTo=(TextView)findViewById(R.id.fromTo);
			txtWorkRemain=(TextView)findViewById(R.id.lblwork_remain);
			txtWorkEndDate=(TextView)findViewById(R.id.lblwork_end_date);
			imgUndo = (ImageButton) findViewById(R.id.undo);
			upButton =(ImageButton)findViewById(R.id.upButton);
			downButton =(ImageButton)findViewById(R.id.downButton);

			// Only the unselected image is set here; the job query below sets the selected and
			// unselected pair.
			if(surveyDirection != null)
			{
				if(upButton != null && downButton != null)
				{
					if(surveyDirection.equalsIgnoreCase("up"))
					{
						upButton.setImageResource(R.drawable.up);
					}
					else
					{
						downButton.setImageResource(R.drawable.down);
					}

					// Switching direction changes only which totals are shown and where later taps
					// are counted; the from-to label follows the direction order.
					upButton.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							surveyDirection = "up";
							direction.setText(Html.fromHtml("/<b>"+surveyDirection.toUpperCase(Locale.getDefault())+"</b>"));
							fromTo.setText(Html.fromHtml("<b>"+fromLocation + "-" +toLocation+"</b>"));
							upButton.setImageResource(R.drawable.up_select);
							downButton.setImageResource(R.drawable.down);
							
							// Totals are kept per direction, so the header shows only the chosen
							// direction's count and PCU.
							Total=UpdateDataBase.GetTotal(jobid,surveyDirection);
							vehicleCount.setText(Total.split(",")[0]);
							totalPCU.setText(Total.split(",")[1]);
						}
					});

					downButton.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							surveyDirection = "down";
							direction.setText(Html.fromHtml("/<b>"+surveyDirection.toUpperCase(Locale.getDefault())+"</b>"));
							// Down shows the locations reversed, as "to-from".
							fromTo.setText(Html.fromHtml("<b>"+toLocation+"-"+fromLocation+"</b>"));
							downButton.setImageResource(R.drawable.down_select);
							upButton.setImageResource(R.drawable.up);
							
							Total=UpdateDataBase.GetTotal(jobid,surveyDirection);
							vehicleCount.setText(Total.split(",")[0]);
							totalPCU.setText(Total.split(",")[1]);
						}
					});
				}
			}
		}
		catch(Exception e)
		{

		}

		// Undo takes the newest entry: after taps on Car (up) then Bus (down), the counter is 2;
		// undo reads Bus's row, applies -1 in "down", and leaves the counter at 1. The stored
		// direction is used even if the screen now shows the other one, and the header then shows
		// that stored direction's totals.
		imgUndo.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(undoCounter > 0)
				{
					if(undoVehicleIndex.get(undoCounter-1) != null)
					{
						if(undoDirectionIndex.get(undoCounter-1) != null)
						{
							String VehData = ReadVehicleData.readVehicleData2(jobid, undoVehicleIndex.get(undoCounter-1));
							// If the row cannot be read, the entry and the counter stay as they
							// are, so the next undo tries the same entry again.
							if(VehData != null)
							{
								String Veh = VehData.split(",")[0].trim();
								int count = -1;
								String sDirection = undoDirectionIndex.get(undoCounter-1);
								undoCount(Veh, gridImgPos, VehData, count, sDirection);
								Data = ReadVehicleData.readVehicleData(jobid);
								imgadp.notifyDataSetChanged();
								undoVehicleIndex.remove(undoCounter-1);
								undoDirectionIndex.remove(undoCounter-1);
								undoCounter--;
							}
						}
					}
				}
			}
		});

		// Created on the main thread, so mRunnable's ticks run on the UI thread and may touch
		// views.
		mHandler = new Handler();

		// register receivers
		setupBattery();

		context = getApplicationContext();
		// The launching intent must carry a "jobid" extra; it is trimmed because it is the key of
		// every query below.
		jobid = this.getIntent().getExtras().getString("jobid");
		jobid = jobid.trim();

		//******************************************
		String query = "SELECT jobid, roadname, from_location,to_location, " +
				"direction,chainage, weather, work_start_date," +
				"work_start_only_dt FROM job_details WHERE jobid=?";
		// Bound parameter; the columns are read by index 2, 3, 4, 7 and 8 in the select order.
		cursor = TSASLogo.dbadapter.getDbObject().rawQuery(query,new String[]{jobid});
		
		if (cursor != null && cursor.getCount() > 0) 
		{
			if (cursor.moveToFirst()) 
			{
				do 
				{
					try
					{
						// Only the first visit fills the locations; they stay static until
						// clearFlags.
						fromLocation = fromLocation != null ? fromLocation : cursor.getString(2);
						toLocation = toLocation != null ? toLocation : cursor.getString(3);
						// Shows the direction as "/UP" or "/DOWN" in bold.
						direction.setText(Html.fromHtml("/<b>"+surveyDirection.toUpperCase(Locale.getDefault())+"</b>"));
	
						if(surveyDirection.equalsIgnoreCase("up"))
							fromTo.setText(Html.fromHtml("<b>"+fromLocation + "-" +toLocation+"</b>"));
						else
							fromTo.setText(Html.fromHtml("<b>"+toLocation+"-"+fromLocation+"</b>"));
	
						if(surveyDirection != null)
						{
							if(upButton != null && downButton != null)
							{
								if(surveyDirection.equalsIgnoreCase("up"))
								{
									upButton.setImageResource(R.drawable.up_select);
									downButton.setImageResource(R.drawable.down);
								}
								else if(surveyDirection.equalsIgnoreCase("down"))
								{
									downButton.setImageResource(R.drawable.down_select);
									upButton.setImageResource(R.drawable.up);
								}
							}
						}
	
						// The job's own direction: "up" hides the down button and "down" hides the
						// up button; any other value leaves both visible.
						String mainDirection = cursor.getString(4);
						if(mainDirection != null && mainDirection.equalsIgnoreCase("up"))
						{
							if(downButton != null)
							{
								downButton.setVisibility(View.GONE);
							}
						}
						else if(mainDirection != null && mainDirection.equalsIgnoreCase("down"))
						{
							if(upButton != null)
							{
								upButton.setVisibility(View.GONE);
							}
						}
						
						// When work_start_date equals work_start_only_dt, the current minute is
						// written as work_start_date and used as the start; otherwise the stored
						// work_start_date is used. Either way the value is parsed below with the
						// minute pattern.
						if (cursor.getString(7).equalsIgnoreCase(cursor.getString(8))) 
						{
							final String currentDateTime =
									new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
											Calendar.getInstance().getTime());
							query = "UPDATE job_details SET work_start_date='" +
									currentDateTime + "' WHERE jobid=?";
							TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[]{jobid});
							strStartedDate = currentDateTime;
						} 
						else
							strStartedDate = cursor.getString(7);
					}
					catch(Exception e)
					{
						Log.d("EXXCEPTIN", e.getMessage());
					}
				} 
				while (cursor.moveToNext());
				// The cursor is closed only on this path, after the last row.
				if (cursor != null && !cursor.isClosed()) 
				{
					cursor.close();
				}
			}
		}
		else
			Log.d("ELSE", "YES");
		//*******************************************

		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Formatting and then parsing drops the seconds, so the current date matches the minute
		// precision of the start date.
		strCurrentDate = formatter.format(new Date(System.currentTimeMillis()));

		try 
		{
			dtStartDate = formatter.parse(strStartedDate);
			// 7 days is 604,800,000 ms and 4 hours is 14,400,000 ms; both fit in an int, so the
			// products do not overflow.
			dtEndDate = new Date(dtStartDate.getTime()+ (7 * 24 * 60 * 60 * 1000));
			dtGraceTime = new Date(dtEndDate.getTime() + (4 * 60 * 60 * 1000));
			strEndDate = formatter.format(dtEndDate);
			dtCurrentDate = formatter.parse(strCurrentDate);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}

		hdrJobId.setText(jobid);

		hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));

		// Each tick refreshes the clock and then the elapsed or remaining time. For 90,061,000 ms
		// since the start, the days are 90,061,000 / 86,400,000 = 1, the hours are 3,661,000 /
		// 3,600,000 = 1 and the minutes are 61,000 / 60,000 = 1, giving "1D : 1H : 1M"; under a
		// full day the "D" part is left out.
		mRunnable = new Runnable() 
		{
			public void run() 
			{
				if (mActive) 
				{
					if (hdrCurrentDate != null) 
					{
						hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));

						// A start time in the future shows the wait until it under the "Remaining
						// Time" label instead of the work hours.
						if((System.currentTimeMillis()-dtStartDate.getTime()) < 0)
						{
							timeDiffHr =(dtStartDate.getTime()-System.currentTimeMillis())/(1000*60*60*24)
									+ "D(s) : "+ (((dtStartDate.getTime()-System.currentTimeMillis())%(1000*60*60*24))/(1000*60*60))
									+ "H : "+ (((dtStartDate.getTime()-System.currentTimeMillis())%(1000*60*60))/(1000*60)) + "M";
				
							txtWorkRemain.setText("Remaining Time");
							hdrWorkEndDate.setText(timeDiffHr);
						}
						else 
						{
							txtWorkRemain.setText("Work Hrs");
							if((System.currentTimeMillis()-dtStartDate.getTime())/(1000*60*60*24)==0)
							{
								timeDiffHr = ((System.currentTimeMillis()-dtStartDate.getTime())%(1000*60*60*24))/(1000*60*60)
										+ "H : "
										+ (((System.currentTimeMillis()-dtStartDate.getTime())%(1000*60*60))/(1000*60))
										+ "M";

							}
							else{timeDiffHr =(System.currentTimeMillis()-dtStartDate.getTime())/(1000*60*60*24)
									+ "D : "+ (((System.currentTimeMillis()-dtStartDate.getTime())%(1000*60*60*24))/(1000*60*60))
									+ "H : "+ (((System.currentTimeMillis()-dtStartDate.getTime())%(1000*60*60))/(1000*60)) + "M";
							}
						}
						
						hdrWorkingHours.setText(timeDiffHr);
						SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Past the end date: while the grace time is running, only its hours and
						// minutes are shown, because it never exceeds four hours; after it, the
						// header reads Expired and taps stop counting. onCreate sets clickable
						// back to true, but the next tick clears it again.
						if(System.currentTimeMillis()>dtEndDate.getTime())
						{
							if(dtGraceTime.getTime() > System.currentTimeMillis())
							{
								graceTimeDiff = (((dtGraceTime.getTime()-System.currentTimeMillis())%(1000*60*60*24))/(1000*60*60))
									+ "H : "
									+ (((dtGraceTime.getTime()-System.currentTimeMillis())%(1000*60*60))/(1000*60)) + "M";
								txtWorkEndDate.setText("Grace Time");
								hdrWorkEndDate.setText(graceTimeDiff);
							}
							else
							{
								txtWorkEndDate.setText("Survey ID");
								hdrWorkEndDate.setText("Expired");
								clickable = false;
							}
						}
						else
						{
							// Before the end date the end-date field counts down in days, hours
							// and minutes.
							String timeDiff =(dtEndDate.getTime()-System.currentTimeMillis())/(1000*60*60*24)
								+ "D : "+ (((dtEndDate.getTime()-System.currentTimeMillis())%(1000*60*60*24))/(1000*60*60))
								+ "H : "+ (((dtEndDate.getTime()-System.currentTimeMillis())%(1000*60*60))/(1000*60)) + "M";
							hdrWorkEndDate.setText(timeDiff);
						}
					}

					// Self-rescheduling loop, about once a second, while mActive is true.
					mHandler.postDelayed(mRunnable, 1000);
				}
			}
		};

		startUpdate();
		//*********************************************************

		if( TSASLogo.TL.Memory ==0 )// save internal
		{
			// Memory 0 puts the job folder under internal files and 1 under external storage; any
			// other value leaves Directory unchanged.
			TSASLogo.TL.Directory = (getFilesDir().toString())+"/TSAS/"+jobid;
		}
		else if( TSASLogo.TL.Memory ==1 )// save external
		{
			TSASLogo.TL.Directory = (Environment.getExternalStorageDirectory().toString())+"/TSAS/"+jobid;
		}

		//*********************************************************

		Data = ReadVehicleData.readVehicleData(jobid);

		// With no vehicle rows the grid is never built, and the dialog offers to add vehicles or a
		// group; RefreshVehiclesScreen builds the grid once rows exist.
		if(Data.length == 0)
		{
			createDialog("Error",
					"Please add Vehicles (or) Group to Survey-ID: "
							+ jobid);
		}
		else
		{
			loadImages();
		}

	}

	/**
	 * Builds the header totals and the grid for the current direction, and attaches the tap
	 * handler; the header views are bound here for the first time, so the header setText calls in
	 * other methods need this to have run.
	 */
	private void loadImages()
	{

		Total =UpdateDataBase.GetTotal(jobid,surveyDirection);
		vehicleCount = (TextView)findViewById(R.id.vehicleCount);
		totalPCU = (TextView)findViewById(R.id.totalPCU);

		vehicleCount.setText(Total.split(",")[0]);
		totalPCU.setText(Total.split(",")[1]);

		grid_main = (GridView) findViewById(R.id.GridView01);
		imgadp = new ImageAdapter(this); // Create the custom adapter
		grid_main.setAdapter(imgadp);
		grid_main.setTextFilterEnabled(true);

		// A valid tap records an undo entry, beeps, adds +1 to that vehicle in the current
		// direction, and reloads Data so the cell and the header show the new count.
		grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> Av,View v, int position, long id)
			{
				if(clickable==true)
				{
					// Inserting at undoCounter keeps both lists the same length as the counter.
					undoVehicleIndex.add(undoCounter, Data[position].split(",")[0]);
					undoDirectionIndex.add(undoCounter, surveyDirection);
					undoCounter++;
					
					playBeepTone(getApplicationContext());
					gridImgPos = position;
					int count = 1;
					String Veh = Data[position].split(",")[0].trim();
					
					snd=SoundStatus();
					if(snd==1)
					{

						if( Veh != null && Veh.length() > 0)
						{
							TSASLogo.VSC.vehShortCuts(Veh);

						}
					}

					// A count of 1 is one tap; undo passes -1 through undoCount instead.
					doChange(Veh, v, position,Data[position],count,surveyDirection);
					Data = ReadVehicleData.readVehicleData(jobid);
					ReadVehicleData.readVehicleData(jobid);
					imgadp.notifyDataSetChanged();

					// Only releases a player held in the field; the beep manages its own player on
					// its thread.
					if(mMediaPlayer != null)
					{
						if(mMediaPlayer.isPlaying())
						{
							mMediaPlayer.stop();
						}

						mMediaPlayer.release();
						mMediaPlayer = null;
					}
				}
				else if(clickable==false)
				{
					// Shown on every tap after the grace time; OK only closes it.
					AlertDialog.Builder builder = new AlertDialog.Builder(TSAS.this);
					builder.setCancelable(true);
					builder.setTitle("Survey id : "+jobid+" is expired. Grace Time is Completed");
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
						}

					});
					AlertDialog alert = builder.create();
					alert.show(); 
				}
			}



		});

	}

	/**
	 * Normal gives the default size and Medium a larger one: on a display that is not low density,
	 * Medium gives 80×80 with text size 13, and Normal gives 60×60 with 10. A new adapter is set
	 * so every cell is rebuilt at the new size; the sizes are static and persist for later visits.
	 */
	private void setImageSize() 
	{
		final CharSequence[] items = {"Normal","Medium"};

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Image Size");
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if (which == 0) 
				{
					DisplayMetrics metrics = getResources().getDisplayMetrics();    
					int density = metrics.densityDpi;      
					// Low density uses the dimension resource for Normal and 60×60 for Medium.
					if(density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_LOW)
					{
						imgWidth = (int) getResources().getDimension(R.dimen.home_button_size_y);
						imgHeight = (int) getResources().getDimension(R.dimen.home_button_size_y);
						imgTextSize = 10;
					}
					else
					{ 
						imgWidth = 60;
						imgHeight = 60;
						imgTextSize = 10;
					}

					imgadp = new ImageAdapter(TSAS.this);
					grid_main.setAdapter(imgadp);
				}

				if(which == 1)
				{
					DisplayMetrics metrics = getResources().getDisplayMetrics();    
					int density = metrics.densityDpi;      
					if(density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_LOW) 
					{
						imgWidth = 60;
						imgHeight = 60;
						imgTextSize = 10;
					}
					else
					{
						imgWidth = 80;
						imgHeight = 80;
						imgTextSize = 13;
					}
					imgadp = new ImageAdapter(TSAS.this);
					grid_main.setAdapter(imgadp);
				}
			}

		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private Handler mHandler;

	private Runnable mRunnable;

	/**
	 * BatteryStatus and management
	 */

	boolean charging = false;

	/**
	 * Battery charge as a percentage from 0 to 100, updated on each battery broadcast.
	 */
	static int bat_level;
	/**
	 * Registers for the sticky battery broadcast, so the bars fill right away; onDestroy
	 * unregisters it.
	 */
	private void setupBattery() 
	{
		batteryStatus = new BatteryStatus();
		registerReceiver(batteryStatus, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
				null, null);
	}

	/**
	 * Toggles blinkOn on the UI thread; CountDownRunner calls it every half second.
	 */
	public void updateBatteryVisibility() 
	{
		// run on the UI thread to update the UI
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				blinkOn = !blinkOn;

			}
		});
	}

	/**
	 * Stops the battery updates and the one-second timer so neither touches a destroyed screen.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		System.out.println("onDestroy called");
		unregisterReceiver(batteryStatus);
		mActive = false;
		mHandler.removeCallbacks(mRunnable);
	}

	/*------------------- Mangement of updating battery-------------------*/


	/**
	 * BroadcastReceiver for receiving battery updates.
	 * Update the visibilities and charging status of the UI.
	 */

	class BatteryStatus extends BroadcastReceiver 
	{
		/**
		 * Level over scale gives the fraction; a missing level reads as 0 and a missing scale as
		 * 100. At 45 of 100 the level is 45, so bar20 (green), bar40 and bar60 are visible and
		 * bar80 and bar100 are hidden; at 20 or below only bar20 shows, in red.
		 */
		public void onReceive(Context ctx, Intent intent) 
		{
			float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			level /= intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			bat_level = (int) (100f * level);

			charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;

			if (bat_level > 20) 
			{
				if (bat_level > 80) 
				{
					findViewById(R.id.bar100).setVisibility(View.VISIBLE);
				} 
				else 
				{
					findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				}

				if (bat_level > 60) 
				{
					findViewById(R.id.bar80).setVisibility(View.VISIBLE);
				} 
				else 
				{
					findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				}

				if (bat_level > 40) 
				{
					findViewById(R.id.bar60).setVisibility(View.VISIBLE);
				} 
				else 
				{
					findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				}

				if (bat_level > 20)
				{
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				} 
				else 
				{
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				}

				((ImageView) findViewById(R.id.bar20))
				.setBackgroundResource(R.drawable.bar_green1);

				findViewById(R.id.bar20).setVisibility(View.VISIBLE);

				TextView text =(TextView) findViewById(R.id.batterytext);
				text.setText("" + bat_level+"%");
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
				TextView text =(TextView) findViewById(R.id.batterytext);
				text.setText("" + bat_level+"%");
				text.setVisibility(View.VISIBLE);

			}

			// The charging icon follows only the status, not the level.
			if (charging) 
			{
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			} 
			else
			{
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);
			}
			TextView text =(TextView) findViewById(R.id.batterytext);
			text.setText("" + bat_level+"%");
			text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the first tick at once; mRunnable then reschedules itself every second.
	 */
	private void startUpdate() 
	{
		mActive = true;
		mHandler.post(mRunnable);

	}

	/**
	 * Loops every 500 ms until the thread is interrupted and calls updateBatteryVisibility each
	 * time.
	 */
	class CountDownRunner implements Runnable 
	{
		@Override
		public void run()
		{
			while (!Thread.currentThread().isInterrupted())
			{
				try 
				{
					Thread.sleep(500);
					updateBatteryVisibility();
					Log.v("log_tag", "here the thread come for every half second ");
				} 
				catch (InterruptedException e) 
				{
					Log.e("log_tag", "Error s "+ e.toString());
				} 
				catch (Exception e)
				{
					Log.e("log_tag", "Error is " + e.toString());

				}
			}
		}
	}

	/**
	 * Each beep gets its own thread and player, which is released after the clip length plus 50
	 * ms, so quick taps can overlap without sharing a player.
	 */
	public void playBeepTone(final Context context) 
	{
		// play on a separate thread
		new Thread() 
		{
			public void run()
			{
				MediaPlayer mp = MediaPlayer.create(context, R.raw.beep);
				mp.start();
				try 
				{
					int duration = mp.getDuration();
					Thread.sleep(duration + 50);
					mp.release();
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	//---------------------------------------------------------------------------------------//
	@Override
	protected void onResume()
	{
		// works on all layouts
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
		// Reloads the vehicles only if an editor was opened from this screen; see
		// MenuVehicleDataIsActive.
		RefreshVehiclesScreen();
		super.onResume();
	}

	public boolean RefreshData()
	{
		if(imgadp != null)
		{
			imgadp.notifyDataSetChanged();
		}

		return true;
	}

	/**
	 * Reads the first line of soundsettings.txt in the internal files folder: "Enable" gives 1,
	 * "Disable" gives 0, and any other text, a missing file or a read error gives 0.
	 */
	public int SoundStatus()
	{
		File dirFiles = TSAS.this.getFilesDir();
		File file = new File(dirFiles, "soundsettings.txt");
		int count = 0;

		if(file.exists())
		{
			try 
			{
				BufferedReader buffreader = new BufferedReader(new FileReader(file));
				String line = buffreader.readLine();

				if(line.trim().equalsIgnoreCase("Enable"))
				{
					return 1;
				}
				else if(line.trim().equalsIgnoreCase("Disable"))
				{
					return 0;
				}
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			return 0;
		}
		return count;
	}

	//---------------------------------------------------------------------------------------//

	private void createDialogBox(final int type,String title, String text)
	{

		// Type 0 opens the vehicle editor and type 1 opens the group selector. Both set
		// MenuVehicleDataIsActive, so the grid reloads when this screen resumes.
		AlertDialog.Builder ad = new AlertDialog.Builder(TSAS.this)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if(type == 0)
				{
					MenuVehicleDataIsActive=true; 
					groupRemoveFlag  = false;   
					Intent i = new Intent(TSAS.this, Settings.class);
					i.putExtra("jobid", jobid);
					i.putExtra("surveyid_type", "existing");
					TSAS.this.startActivity(i);
				}
				else if(type == 1)
				{
					MenuVehicleDataIsActive=true;   
					Intent i = new Intent(TSAS.this, SelectVehicleGroups.class);
					i.putExtra("jobid", jobid);
					i.putExtra("surveyid_type", "existing");
					TSAS.this.startActivity(i);
				}
			}
		});

		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int arg1) 
			{
				dialog.cancel();
			}
		});

		ad.setTitle(title);
		ad.setMessage(text);
		ad.setCancelable(false);
		ad.create();
		ad.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = true;
		Bundle bundle = new Bundle();
		bundle.putString("jobid", jobid);

		switch (item.getItemId()) 
		{

		case R.id.brightness:

			displayBrightnessDialog();

			break;

		case R.id.display:

			Intent intent = new Intent(TSAS.this,DisplaySettings.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			break;

		case R.id.volume:

			displayVolumeControllerDialog();

			break;

		case R.id.AddVehicle:
			
			// A job that already has a group gets a warning before the vehicle editor opens;
			// without a group it opens at once.
			String groupName = getCurrentSurveyGroup();
			if(groupName != null)
			{
				createDialogBox(0,"Warning","By adding new vehicles the present vehicles group:"
							+groupName+", will be remove from Survey Details : "+jobid);
			}
			else
			{
				MenuVehicleDataIsActive = true; 
				groupRemoveFlag  = false;   
				Intent i = new Intent(TSAS.this, Settings.class);
				i.putExtra("jobid", jobid);
				i.putExtra("surveyid_type", "existing");
				TSAS.this.startActivity(i);
			}
			
			break;

		case R.id.AddVehicleGroup: 
			
			createDialogBox(1,"Warning","By selecting new group, present vehicles may lost from Survey Details : "+jobid);
			
			break;

		case R.id.ImageSize: 

			setImageSize();

			break;
		case R.id.Exit:


			// Yes returns result code 1, resets the static survey state and closes the screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(TSAS.this);
			builder.setCancelable(true);
			builder.setTitle("Are you sure you want to exit?");
			builder.setInverseBackgroundForced(true);
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					Intent intent = new Intent();
					setResult(1, intent);
					clearFlags();
					finish();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
			{

				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();

				}
			});


			AlertDialog alert = builder.create();
			alert.show();  

			break;

		case R.id.Share:

			shareSurveyReport();

			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * brightness dialog
	 * & Backlight control
	 */

	public void displayBrightnessDialog()
	{
		// The seek bar runs from 0 to 100 and maps to BackLightValue. Values below 0.1 change
		// neither the window nor the system setting. At progress 40 the window gets 0.4 and the
		// system brightness gets (int)(0.4*255) = 102.
		AlertDialog.Builder brightDialog = new AlertDialog.Builder(this);
		LayoutInflater inflate = LayoutInflater.from(this);

		final View layout = inflate.inflate(R.layout.screen_brightness, null);

		brightDialog.setView(layout);
		brightDialog.setTitle("Set Brightness");
		final SeekBar BackLightControl = (SeekBar)layout.findViewById(R.id.backlightcontrol);
		BackLightControl.setProgress((int)(BackLightValue*100));
		final TextView BackLightSetting = (TextView)layout.findViewById(R.id.backlightsetting);

		brightDialog.setNeutralButton("Update", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Update writes the last slider value to the system setting again, with the same
				// 0.1 floor.
				int SysBackLightValue=(int) (BackLightValue * 255);

				if(BackLightValue >= 0.1) 
				{
					android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, SysBackLightValue);		
				}

			}
		});
		brightDialog.show();


		BackLightSetting.setText(String.valueOf(BackLightValue));

		BackLightControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{

			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) 
			{
				BackLightValue = (float) arg1/100;
				if(BackLightValue >= 0.1)
				{
					BackLightSetting.setText(String.valueOf(BackLightValue)); 
					WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
					layoutParams.screenBrightness = BackLightValue;
					getWindow().setAttributes(layoutParams);
					int SysBackLightValue=(int) (BackLightValue * 255);
					android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, SysBackLightValue);	
				}

			}

			public void onStartTrackingTouch(SeekBar arg0) 
			{

			}
			public void onStopTrackingTouch(SeekBar arg0) 
			{


			}
		});
	}

	/**
	 * Wraps the volume layout and a mute icon in a vertical black layout. The mute icon sets the
	 * slider to 0, which runs its listener and sets the music stream to 0.
	 */
	public void displayVolumeControllerDialog()
	{

		AlertDialog.Builder volumeDialog = new AlertDialog.Builder(this);
		LayoutInflater inflate = LayoutInflater.from(this);

		final View layout = inflate.inflate(R.layout.volume_control, null);

		ImageView ib = new ImageView(this);
		ib.setImageResource(R.drawable.mute);

		LinearLayout.LayoutParams llp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER;
		LinearLayout lt = new LinearLayout(this);
		ViewGroup.LayoutParams lp  = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		lt.setLayoutParams(lp);
		lt.setOrientation(LinearLayout.VERTICAL);
		lt.addView(layout);
		lt.setBackgroundColor(Color.parseColor("#000000"));
		lt.addView(ib,llp);

		volumeDialog.setView(lt);
		volumeDialog.setTitle("Set Volume");
		volumeDialog.show();         
		ib.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)  
			{
				volumeControl.setProgress(0);

			}
		});


		// SeekBar 
		volumeControl = (SeekBar)layout.findViewById(R.id.volume_controller);
		audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The slider range and start point come from the music stream, so progress maps directly
		// to volume steps.
		volumeControl.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				// Flags 0 change the volume without showing the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
	}
	
	/**
	 * Returns the groupname of the first job_groups row for this job, or null when there is none.
	 */
	private String getCurrentSurveyGroup()
	{
		String groupName = null;
		String query =  "SELECT groupname from job_groups WHERE jobid=?";
		Cursor cursor = TSASLogo.dbadapter.getDbObject().rawQuery(query, new String[]{jobid});
		if (cursor != null && cursor.getCount() > 0) 
		{
			cursor.moveToFirst();
			groupName = cursor.getString(cursor.getColumnIndex("groupname"));
		}
		
		return groupName;
	}
	
	/**
	 * Deletes every job_groups row for this job; RefreshVehiclesScreen calls it only when
	 * groupRemoveFlag is set.
	 */
	private void removeCurrentSurveyGroup()
	{
		String query =  "DELETE FROM job_groups WHERE jobid=?";
		TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[]{jobid});
	}

	// if current screen is -vehicles list screen, then refresh on resume
	public boolean RefreshVehiclesScreen()
	{
		// Returns true when no reload is pending or when the reload found vehicles. It returns
		// false when the job is still empty; MenuVehicleDataIsActive then stays true, so the next
		// resume tries again.
		boolean result = false;
		if(MenuVehicleDataIsActive)
		{
			if(groupRemoveFlag)
			{
				removeCurrentSurveyGroup();
				groupRemoveFlag = false;
			}
			Data = ReadVehicleData.readVehicleData(jobid);

			if(Data.length == 0)
			{
				if(imgadp != null)
				{
					imgadp.notifyDataSetChanged();
				}
				createDialog("Error", "Please add Vehicles (or) Group to Survey-ID: "+ jobid);
			}
			else
			{
				// imgadp is still null when the first load found no vehicles, so the grid is built
				// here for the first time.
				if(imgadp == null)
				{
					loadImages();
				}
				else
				{
					imgadp.notifyDataSetChanged();
					// loadImages sets the header itself; a reload only refreshes the grid
					Total =UpdateDataBase.GetTotal(jobid, surveyDirection);
					vehicleCount.setText(Total.split(",")[0]);
					totalPCU.setText(Total.split(",")[1]);
				}
				MenuVehicleDataIsActive=false;

				result = true;
			}
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * A dialog that cannot be dismissed with back: Add Vehicles and Add Group open an editor and
	 * mark the data for reload, and Cancel leaves the screen.
	 */
	private void createDialog(String title, String text)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton("Add Vehicles",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				MenuVehicleDataIsActive=true;   
				Intent i = new Intent(TSAS.this, Settings.class);
				i.putExtra("jobid", jobid);
				i.putExtra("surveyid_type", "existing");
				TSAS.this.startActivity(i);
			}
		});

		alertDialogBuilder.setNeutralButton("Add Group",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				MenuVehicleDataIsActive=true;  
				Intent i = new Intent(TSAS.this, SelectVehicleGroups.class);
				i.putExtra("jobid", jobid);
				i.putExtra("surveyid_type", "existing");
				TSAS.this.startActivity(i);
			}
		});



		alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Leaves with RESULT_CANCELED and resets the static survey state.
				quit(false,null);
			}
		});
		alertDialogBuilder.setMessage(text);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Sets the result, resets the static survey state, then finishes.
	 */
	private void quit(boolean success, Intent i)
	{
		setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, i);
		clearFlags();
		finish();
	}

	/**
	 * A row named "Total" is never counted; it only refreshes the header. The direction passed in
	 * picks both the count that changes and the totals that are shown.
	 */
	public void doChange(String Vehicle,View v,  final int position, String DataStr,int count, String direction) 
	{
		if(!Vehicle.trim().equalsIgnoreCase("Total"))
		{
			UpdateDataBase.Change(Vehicle, DataStr, jobid, count, direction);
			Total =UpdateDataBase.GetTotal(jobid, direction);
			vehicleCount.setText(Total.split(",")[0]);
			totalPCU.setText(Total.split(",")[1]);
			Data = ReadVehicleData.readVehicleData(jobid);
			
		}
		else
		{
			Total =UpdateDataBase.GetTotal(jobid, direction);
			vehicleCount.setText(Total.split(",")[0]);
			totalPCU.setText(Total.split(",")[1]);
			Data = ReadVehicleData.readVehicleData(jobid);
		}
	}
	
	/**
	 * Same as doChange, but through UpdateDataBase.changeOnUndo with the count it is given, -1
	 * from the undo button.
	 */
	public void undoCount(String Vehicle,  final int position, String DataStr,int count, String direction) 
	{
		if(!Vehicle.trim().equalsIgnoreCase("Total"))
		{
			UpdateDataBase.changeOnUndo(Vehicle, DataStr, jobid, count, direction);
			Total =UpdateDataBase.GetTotal(jobid, direction);
			vehicleCount.setText(Total.split(",")[0]);
			totalPCU.setText(Total.split(",")[1]);
			Data = ReadVehicleData.readVehicleData(jobid);
			
		}
		else
		{
			Total =UpdateDataBase.GetTotal(jobid, direction);
			
			vehicleCount.setText(Total.split(",")[0]);
			totalPCU.setText(Total.split(",")[1]);
			Data = ReadVehicleData.readVehicleData(jobid);
		}
	}

	public void startImageShow(boolean begin) 
	{

	}
	
	/**
	 * Resets every static survey state so the next job starts fresh. Called on back, Cancel and Exit.
	 */
	private void clearFlags()
	{
		undoCounter = 0;
		undoVehicleIndex = null;
		undoDirectionIndex = null;
		surveyDirection = null;
		fromLocation = null;
		toLocation = null;
		groupRemoveFlag = false;
		vehNameList = null;
		vehCountList = null;
		vehPCUList = null;
		totalPCUList = null;
		vehNameArray = null; 
		vehCountArray = null; 			
		vehPCUArray = null; 
		totalPCUArray = null; 
	}	

	// survey reports export and SHARE begin //

	private void shareSurveyReport()
	{
		// The report is written only when jobid_raw has rows for the job. The shared path equals
		// exportTOCSV's folder plus its file name, and the file is sent only if it exists on
		// mounted storage.
		boolean flag = readJobidReport();
		if(flag)
		{ 
			exportTOCSV();

			String fileName = Environment.getExternalStorageDirectory()+"/TSAS_REPORTS/complete/"+jobid+"/"+jobid+"_complete.xls";

			boolean SuccessFileFlag = false;

			String SDcard_Status = Environment.getExternalStorageState(); 

			if (SDcard_Status.equals(Environment.MEDIA_MOUNTED)) 
			{
				File file = new File(fileName);
				SuccessFileFlag = file.exists();

				if(SuccessFileFlag)
				{
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// The wildcard type lets any app that accepts a file stream offer itself in
					// the chooser.
					emailIntent.setType("*/*");
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile((new File(fileName))));
					startActivity(Intent.createChooser(emailIntent, "Share File"));
				}
				else
				{
					TSASUtil.showAlertDialog(TSAS.this, alertDialog,"The report file is not created due to sdcard is removed"); 

				}
			}
			else
			{
				TSASUtil.showAlertDialog(TSAS.this, alertDialog,"The report file is not created due to sdcard is removed"); 
			}

		}
		else
		{
			TSASUtil.showAlertDialog(TSAS.this, alertDialog, "Please start the survey before sharing the survey details"); 
		}
	}

	List<String> vehNameList = new ArrayList<String>();

	List<String> vehCountList = new ArrayList<String>();

	List<String> vehPCUList = new ArrayList<String>();

	List<String> totalPCUList = new ArrayList<String>();

	/**
	 * Copies every jobid_raw row for the job into the four lists and then into the static arrays;
	 * 3 rows give arrays of length 3, index-aligned by row.
	 */
	public boolean readJobidReport() 
	{
		// Returns false when the job has no rows in jobid_raw. Each export starts from empty lists.
		boolean flag = true;
		vehNameList.clear();
		vehCountList.clear();
		vehPCUList.clear();
		totalPCUList.clear();
		String query = "select vehicle_name, vehicle_cnt, pcu, total_pcu from jobid_raw WHERE jobid=?";
		// Uses the shared cursor field; it is closed after the last row is read.
		cursor = TSASLogo.dbadapter.getDbObject().rawQuery(query, new String[]{jobid});

		if(cursor != null ) 
		{
			if(cursor.getCount() != 0)
			{
				if (cursor.moveToFirst())  
				{

					do 
					{

						try
						{
							vehNameList.add(cursor.getString(0));
							vehCountList.add(cursor.getString(1));
							vehPCUList.add(cursor.getString(2));
							totalPCUList.add(cursor.getString(3));
						}
						catch (Exception e) 
						{

						}				

					}   while (cursor.moveToNext());

					if (cursor != null && !cursor.isClosed()) 
					{
						cursor.close();
					}

				}

				vehNameArray=new String[vehNameList.size()]; 
				vehCountArray=new String[vehCountList.size()]; 			
				vehPCUArray=new String[vehPCUList.size()]; 
				totalPCUArray=new String[totalPCUList.size()]; 

				for (int i = 0; i < vehNameList.size(); i++)  
				{
					vehNameArray[i] = vehNameList.get(i);
					vehCountArray[i]= vehCountList.get(i);
					vehPCUArray[i]=vehPCUList.get(i);
					totalPCUArray[i]=totalPCUList.get(i);
				} 

			}
			else
			{
				flag = false;
			}
		}
		else
		{
			flag = false;
		}

		return flag;
	}

	File fileNum = null;

	FileWriter myFileWriter = null;

	/**
	 * Writes a tab-separated table, with a header line and one line per array row such as
	 * "Car\t12\t1.0\t12.0\n", to <jobid>_complete.xls. FileWriter without append replaces the old
	 * content, and a null cell is written as the text "null".
	 */
	public  void exportTOCSV() 
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/TSAS_REPORTS/complete/"+jobid;
		String fileName=jobid+"_complete"+".xls";
		File file = new File(path, fileName);

		File file1;
		boolean isSuccess;

		String SDcard_Status = Environment.getExternalStorageState(); 
		// The folder is created only when external storage is mounted; otherwise the file is still
		// tried, and opening it fails if the folder is missing.
		if (SDcard_Status.equals(Environment.MEDIA_MOUNTED)) 
		{
			File folder = new File(path);
			boolean success = folder.exists();

			if (!success) 
			{
				file1 = new File(path);
				isSuccess = file1.mkdirs();
			}
		}

		if (!file.exists())
		{
			try 
			{
				file.createNewFile();

			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}

		String csvFile = path+fileName;

		try 
		{
			fileWriter =  new FileWriter(file);


		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// If the file cannot be opened, nothing is written, and shareSurveyReport then finds
			// whatever file is already there.
			return;
		}
		BufferedWriter out  = new BufferedWriter(fileWriter);

		try 
		{
			out.write("Vehicle Name"+"\t");
			out.write("Vehicle Count"+"\t");
			out.write("Vehicle PCU"+"\t");
			out.write("Total PCU"+"\n");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}




		for(int i=0; i<vehNameArray.length; i++)
		{

			try 
			{
				out.write(vehNameArray[i]+"\t");
				out.write(vehCountArray[i]+"\t");
				out.write(vehPCUArray[i]+"\t");
				out.write(totalPCUArray[i]+"\n");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}

		}
		try 
		{
			out.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}


	}

	// survey reports export and SHARE end //
	
	private void onBackClick()
	{
		// Back resets the static survey state before finishing, so the next job starts with no
		// direction, locations or undo history.
		clearFlags();
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// After the reset and finish, the key is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			onBackClick();
		}
		return super.onKeyDown(keyCode, event);
	}
}
