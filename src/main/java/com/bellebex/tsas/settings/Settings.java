/*
 * Lets the user tick which stored vehicles belong to a survey job and writes that choice to the
 * database when the screen is left. onCreate reads the survey fields from the launching intent and
 * shows a closing error dialog when required ones are missing. It then loads every vehicle name
 * into VehData and binds them to the inner adapter, and list clicks flip entries of the static
 * checkedArray, which is indexed like VehData. Back runs onBackClick, which picks a save or add
 * prompt. Saving a new survey inserts a job_details row and then syncs vehicle links, while an
 * existing survey only has its jobid_ref and jobid_raw links synced. The static checkedArray,
 * saveFlag and checkedFlag outlive an instance, so a re-created activity keeps its ticks and
 * re-shows a pending success dialog; a battery receiver and a one-second handler loop keep the
 * header clock and battery widget current until onDestroy stops them.
 */
package com.bellebex.tsas.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.tsas.db.AnyDBAdapter;
import com.bellebex.tsas.db.VehiclesData;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSAS;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Settings extends ListActivity
{
	/**
	 * Holds the most recently created instance; onCreate assigns it after the views and listeners
	 * are set up.
	 */
	public static Settings setting = null;
	/**
	 * One entry per vehicle row, 1 for ticked and 0 otherwise, indexed like VehData; being static
	 * it outlives an instance until clearFlags sets it to null.
	 */
	public static int checkedArray[] = null;
	/**
	 * Set by the first row click; once true, back asks about saving and getView stops pre-checking
	 * rows from jobid_ref.
	 */
	static boolean checkedFlag = false;
	/**
	 * Battery percentage from the latest broadcast, computed as level divided by scale times 100.
	 */
	static int bat_level = 0;
    TextView hdrCurrentDate;
	String Dir1=null;
	String VehData[];
    Cursor VehDATA=null;
    ArrayAdapter arrayadp;
	CheckedTextView cb=null;
    BatteryStatus batteryStatus;
    /**
     * Alternates on each blink tick; true means the next tick makes the widget visible.
     */
    boolean blinkOn = true;
    boolean charging = false;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Gates the self-reposting clock runnable; onDestroy clears it so the loop stops.
     */
    boolean mActive;
    /**
     * The low-battery blink thread; stays null until the battery first reads 20 percent or less.
     */
    Thread myThread;
    public ProgressDialog progressDialog;
    ImageButton homeBtn;
    
    /**
     * -1 means nothing saved, 0 a new survey was stored, 1 an existing one was updated; while set,
     * onCreate re-shows the matching success dialog.
     */
    static int saveFlag = -1;
	
	String surveyIdType=null, jobid=null, RoadName=null, fromLocation=null, toLocation=null, Direction=null, Chainage=null, Weather=null;
	SimpleDateFormat formatter;
	SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	String workStartedDate, workStartOnlyDate;
	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Taken when the instance is constructed, so storeSurveyDetails stamps the time this screen
	 * was created rather than the moment Save is pressed.
	 */
	Calendar myCalendar = Calendar.getInstance();
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
      
		setContentView(R.layout.add_vehicle);
		
		TSASUtil.setScreenMode(Settings.this,this.findViewById(R.id.widget), findViewById(R.id.curDate));
		 hdrCurrentDate = (TextView)findViewById(R.id.curDate);
		 
		 // Each survey field stays null when its extra is absent, and the checks below rely on
		 // that.
		 Intent it = getIntent();
			if(it.hasExtra("surveyid_type"))
			{
				surveyIdType = it.getStringExtra("surveyid_type");
			}
			
			if(it.hasExtra("jobid"))
			{
				jobid = it.getStringExtra("jobid");
			}
			
			if(it.hasExtra("RoadName"))
			{
				RoadName = it.getStringExtra("RoadName");
			}
			
			if(it.hasExtra("fromLocation"))
			{
				fromLocation = it.getStringExtra("fromLocation");
			}
			
			if(it.hasExtra("toLocation"))
			{
				toLocation = it.getStringExtra("toLocation");
			}
			
			if(it.hasExtra("Direction"))
			{
				Direction = it.getStringExtra("Direction");
			}
			
			if(it.hasExtra("Chainage"))
			{
				Chainage = it.getStringExtra("Chainage");
			}
			
			if(it.hasExtra("Weather"))
			{
				Weather = it.getStringExtra("Weather");
			}
			
			
			// A "new" survey needs all seven fields non-null and non-empty, while "existing" needs
			// only jobid. The null check and the emptiness check exclude each other, so at most
			// one error dialog opens, and setup below still runs while it shows.
			if(surveyIdType!=null && surveyIdType.equals("new"))
			{
				if(jobid==null || RoadName==null || fromLocation==null || toLocation==null || Direction==null || Chainage==null || Weather==null)
				{
					createDialog_Error("Error","Please select Survey id");
				}
				
				if(jobid!=null && RoadName!=null && fromLocation!=null && toLocation!=null && Direction!=null && Chainage!=null && Weather!=null)
				{
					if(jobid.length()<1 || RoadName.length()<1 || fromLocation.length()<1 || toLocation.length()<1 || Direction.length()<1 || Chainage.length()<1 || Weather.length()<1)
					{
						createDialog_Error("Error","Please select Survey id");
					}
				}
			}
			else if(surveyIdType!=null && surveyIdType.equals("existing"))
			{
				if(jobid==null)
				{
					createDialog_Error("Error","Please select Survey id");
				}
				
				if(jobid!=null)
				{
					if(jobid.length()<1)
					{
						createDialog_Error("Error","Please select Survey id");
					}
				}
			}
			else
			{
				// Only a missing type is rejected; any other unrecognised type string passes
				// without checks.
				if(surveyIdType==null)
				{
					createDialog_Error("Error","Please select Survey id");
				}
			}
		 
		 // Created on the UI thread in onCreate, so the runnables it posts run on the main thread
		 // and may touch views.
		 mHandler = new Handler();       
		 
		 // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		 // state right after registering.
		 setupBattery();
		 formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm"); 
		 hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
		 // Reposts itself every 1000 ms while mActive is true; the format has minute precision, so
		 // the visible text changes once a minute.
		 mRunnable = new Runnable() 
		 {
		       @Override
		       public void run() 
		       {
		           if(mActive)
		           {
		               if(hdrCurrentDate != null)
		            	   hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
                    mHandler.postDelayed(mRunnable, 1000);                  
		           }
		           
		       }
		};
		
		// Sets mActive before the first post; without it the runnable would run once and never
		// repost.
		startUpdate();
		
		homeBtn = (ImageButton)findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing home screen and closes the
				// activities above it; clearFlags runs first so the next visit starts unticked.
				Intent in = new Intent(Settings.this, TSASHomeScreenActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				clearFlags();
				Settings.this.startActivity(in);
			}
		});
		
		setting = this;
		
		// jobid is trimmed before it is used in the directory path and in every database query
		// below.
		if(jobid!=null)
			jobid=jobid.trim();
		
		// Set Directory for Jobid.
		if (TSASLogo.TL.Memory == 0)
		{
			// Memory 0 selects the app's internal files directory and 1 selects external storage;
			// any other value leaves both paths unchanged. For jobid "J1" the directory ends in
			// "/TSAS/J1".
			Dir1 = getFilesDir().toString() + "/" + "TSAS";
			TSASLogo.TL.Directory = getFilesDir().toString() + "/" + "TSAS" + "/" + jobid;

		} else if (TSASLogo.TL.Memory == 1)
		{
			Dir1 = Environment.getExternalStorageDirectory().toString() + "/" + "TSAS";
			TSASLogo.TL.Directory = Environment.getExternalStorageDirectory().toString() + "/" + "TSAS"+"/"+jobid;
		}
		
		
        // VehData gets one trimmed name per vehicle row, in cursor order.
        Cursor cs=VehiclesData.getAllVehiclesData(TSASLogo.dbadapter);
        
        if(cs!=null)
        {
        	int i=0;
            VehData=new String[cs.getCount()];
            // A ticks array retained from an earlier instance is reused; otherwise a zeroed array
            // of the same length is made. addVehiclestoSurveyID writes nothing unless the two
            // lengths match.
            checkedArray = (checkedArray!=null) ? checkedArray : new int[cs.getCount()];
            if(cs.moveToFirst())
            {
            	do
            	{
            		String vn=cs.getString(cs.getColumnIndex("vehicle_name"));
            		VehData[i++]=vn.trim();
            	}
            	while(cs.moveToNext());
            }
        }
		
		
        // The adapter reads VehData and checkedArray directly instead of keeping copies.
        arrayadp = new ArrayAdapter(this,0);

        setListAdapter(arrayadp);
        
        // A pending saveFlag means a save finished but its success dialog was never confirmed, so
        // it is shown again.
        if(saveFlag==0)
        {
        	createDialog_NewSuccess("Success","New Survey details are created successfully");
        }
        else if(saveFlag==1)
        {
        	createDialog_ExistsSuccess("Success","Vehicles list updated to surveyid: " + jobid);
        }
        
        
           
	}
	
	
	/**
	 * Returns true at the first entry equal to 1, and false when the array is null, empty or all
	 * zero.
	 */
	private boolean getCheckedStatus()
	{
		boolean status = false;
		
		if(checkedArray!=null)
		{
	        for (int i = 0; i < checkedArray.length; i++)
	        {
	        	if(checkedArray[i]==1)
	        	{
	        		status = true;
	        		break;
	        	}
	        }

		}
        
        return status;
	}
	
	/**
	 * Not cancelable, so the user must pick Save or Cancel. Save sets saveFlag before writing, so
	 * a re-created screen re-shows the success dialog. With an unknown survey type, Save writes
	 * nothing and only closes the prompt, and Cancel quits with RESULT_CANCELED, dropping the
	 * ticks.
	 */
	private void createDialogSaveChanges(String heading, String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(heading);

		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("save", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				if(surveyIdType!=null && surveyIdType.equals("new"))
				{
					saveFlag = 0;
	        		storeSurveyTotalDetails();
	        		createDialog_NewSuccess("Success","New Survey details are created successfully");
				}
				else if(surveyIdType!=null && surveyIdType.equals("existing"))
				{
					saveFlag = 1;
					addVehiclestoSurveyID();
					createDialog_ExistsSuccess("Success","Vehicles list updated to surveyid: " + jobid);
					
				}

			}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{			
			public void onClick(DialogInterface dialog,int id) 
			{
				quit(false, null);
			}
		});
		alertDialogBuilder.setMessage(msg);
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show alert
		alertDialog.show();
	}
	
	/**
	 * Add only dismisses the prompt so the user can keep picking; Cancel drops the ticks and
	 * closes the screen.
	 */
	private void createDialogAddVehicles1(String heading, String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(heading);

		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Add", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{			
			public void onClick(DialogInterface dialog,int id) 
			{
				quit(false, null);
			}
		});
		alertDialogBuilder.setMessage(msg);
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show alert
		alertDialog.show();
	}
	
	/**
	 * Used for an existing survey with nothing ticked. There Save runs addVehiclestoSurveyID with
	 * an all-zero array, which deletes every jobid_ref and jobid_raw row of jobid for each listed
	 * vehicle.
	 */
	private void createDialogAddVehicles2(String heading, String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(heading);

		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Add", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});
		
		alertDialogBuilder.setNeutralButton("Save", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				if(surveyIdType!=null && surveyIdType.equals("new"))
				{
					saveFlag = 0;
	        		storeSurveyTotalDetails();
	        		createDialog_NewSuccess("Success","New Survey details are created successfully");
				}
				else if(surveyIdType!=null && surveyIdType.equals("existing"))
				{
					saveFlag = 1;
					addVehiclestoSurveyID();
					createDialog_ExistsSuccess("Success","Vehicles list updated to Survey-ID: " + jobid + " successfully");
				}
			}
		});
		
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{			
			public void onClick(DialogInterface dialog,int id) 
			{
				quit(false, null);
			}
		});
		alertDialogBuilder.setMessage(msg);
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show alert
		alertDialog.show();
	}
	
	/**
	 * Ok closes the screen.
	 */
	private void createDialog_Error(String title, String msg)
    {
        AlertDialog ad = new AlertDialog.Builder(this).setPositiveButton("Ok", new DialogInterface.OnClickListener() 
        { public void onClick(DialogInterface dialog, int whichButton)
          { 
        	finish();
        	
        }
        
       }).
       
        setTitle(title).
        setMessage(msg).create();
        ad.show();
    }
	
	/**
	 * Opens the job settings screen with FLAG_ACTIVITY_CLEAR_TOP, then resets the static flags and
	 * finishes this screen.
	 */
	private void createDialog_NewSuccess(String title, String msg)
    {
        AlertDialog ad = new AlertDialog.Builder(this).setPositiveButton("Ok", new DialogInterface.OnClickListener() 
        { public void onClick(DialogInterface dialog, int whichButton)
          { 
        	Intent in = new Intent(Settings.this, JobSettingsScreen.class);
        	in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(in, 1);
			clearFlags();
        	finish();
        }
        
       }).
       
        setTitle(title).
        setMessage(msg).setCancelable(false).
        create();
        ad.show();
    }
	
	/**
	 * Resets the static flags and closes the screen, returning to whatever launched it.
	 */
	private void createDialog_ExistsSuccess(String title, String msg)
    {
        AlertDialog ad = new AlertDialog.Builder(this).setPositiveButton("Ok", new DialogInterface.OnClickListener() 
        { public void onClick(DialogInterface dialog, int whichButton)
          { 
        	clearFlags();
        	finish();
        }
        
       }).
       
        setTitle(title).
        setMessage(msg).setCancelable(false).
        create();
        ad.show();
    }
	
	/**
	 * Each row is a RelativeLayout whose first child is the CheckedTextView, and a click flips
	 * both that view and the matching checkedArray entry. The first click also sets checkedFlag,
	 * which stops getView from re-checking rows from jobid_ref. For an existing survey it sets
	 * TSAS.groupRemoveFlag as well.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		if(v!=null && v instanceof RelativeLayout)
		{
			if(((RelativeLayout)v).getChildCount()>0)
			{
				if(((RelativeLayout)v).getChildAt(0)!=null)
				{
					if(((RelativeLayout)v).getChildAt(0)!=null)
					{
						checkedFlag = true;
						
						View view = ((RelativeLayout)(v)).getChildAt(0);
						
						if(surveyIdType!=null && surveyIdType.equals("existing"))
						{
							TSAS.groupRemoveFlag = true;
						}
						
						if(((CheckedTextView)view).isChecked())
						{
							((CheckedTextView)view).setChecked(false);
							
							// The bounds check keeps a position beyond a shorter retained array
							// from throwing.
							if(checkedArray!=null && checkedArray.length > position)
							{
								checkedArray[position] = 0;
							}
						}
						else
						{
							((CheckedTextView)view).setChecked(true);
							
							if(checkedArray!=null && checkedArray.length > position)
							{
								checkedArray[position] = 1;
							}
						}
					}
				}
			}
		}
	}
	
   /**
    * The job_details row is written first, then the vehicle links for the same jobid.
    */
   private void storeSurveyTotalDetails()
   {	
   	storeSurveyDetails();
   	
   	addVehiclestoSurveyID();
	   
   }
   
   /**
    * Walks the arrays index by index: a ticked vehicle constructs InsertDataIntoTable with its
    * name, jobid and 1, and an unticked one has its jobid_ref and jobid_raw rows for jobid
    * deleted. For example, VehData {"Car","Bus"} with ticks {1,0} inserts Car and deletes Bus's
    * rows. Nothing happens if either array is null or their lengths differ.
    */
   private void addVehiclestoSurveyID()
   {
	   if(checkedArray!=null && VehData!=null)
	   {
		   if(VehData.length == checkedArray.length)
		   {
		   	for (int i = 0; i < checkedArray.length; i++)
			{
		   		if(checkedArray[i]==1)
		   		{
		   			new InsertDataIntoTable(VehData[i].trim(),jobid,1);
		   		}
		   		else
		   		{
		   			//Remove the data of jobid from jobid_ref, jobid_raw
		   			String query = "DELETE FROM jobid_ref WHERE vehicle_name=? AND jobid=?";
		            TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[] { VehData[i].trim(), jobid });

		            query = "DELETE FROM jobid_raw WHERE vehicle_name=? AND jobid=?";
		            TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[] { VehData[i].trim(), jobid });
		   		}
		   		
			}
		}
	}
  }
   
   /**
    * starttime comes from TSASLogo.DT, while workStartOnlyDate receives the same full
    * date-and-time string as workStartedDate. The TSAS folder is created if absent, and Directory
    * is reset to that folder without the jobid part.
    */
   private void storeSurveyDetails()
   {
       String  starttime   = TSASLogo.DT.date();
       
       workStartedDate = dateTimeFormatter.format(myCalendar.getTime());
       workStartOnlyDate = workStartedDate;
       

       if (TSASLogo.TL.Memory == 0)
       {
			File direct;
			direct = new File(getFilesDir(), "TSAS");
			direct.mkdir();
			TSASLogo.TL.Directory = getFilesDir().toString() + "/" + "TSAS";

		} else if (TSASLogo.TL.Memory == 1)
		{
			String mydir = "/TSAS";
			TSASLogo.TL.Directory = Environment.getExternalStorageDirectory().toString();
			File myNewFolder = new File(TSASLogo.TL.Directory + mydir);
			myNewFolder.mkdir();
			TSASLogo.TL.Directory = Environment.getExternalStorageDirectory().toString() + "/" + "TSAS";
		}
       
   	jobdetails(TSASLogo.dbadapter, jobid, RoadName, fromLocation, toLocation, Direction, Chainage, Weather,starttime, workStartedDate, workStartOnlyDate);
   	

   }
   
   /**
    * The new sno is computed inside the INSERT as the current maximum plus one; on an empty table
    * that expression yields NULL. VALUES is positional, so the ten bound values must follow the
    * table's column order after sno. Binding them keeps user text out of the SQL string.
    */
   public void jobdetails(AnyDBAdapter dbadapter, String Jobid, String RoadName, String FromLocation, String ToLocation, String Direction, String Chainage,String Weather, String CreateDate, String WorkStartedDate, String WorkStartOnlyDate)
	{
		
		String query = "INSERT INTO job_details VALUES(" + "(SELECT max(sno) FROM job_details)+1"
								+ ",?,?,?,?,?,?,?,?,?,? )";

		Log.v("query", query);
		dbadapter.getDbObject().execSQL(query, new Object[] { Jobid, RoadName, FromLocation, ToLocation, Direction,
				Chainage, Weather, CreateDate, WorkStartedDate, WorkStartOnlyDate });
	}
	
	
	/**
	 * The listener set through setButton replaces the builder's positive button, so Ok quits with
	 * RESULT_CANCELED.
	 */
	private void createDialog_Success(String title, String text)
	{
		AlertDialog ad = new AlertDialog.Builder(this).setPositiveButton("Ok",
				null)

		.setTitle(title).setMessage(text).create();

		ad.setButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				quit(false, null);
			}
		});

		ad.show();
		
	}

  
   /**
    * The result is set before finish so the caller receives it, and the static flags are cleared
    * so the next visit starts fresh.
    */
   private void quit(boolean doOpen, Intent data)
   {
	   this.setResult(doOpen ? RESULT_OK : RESULT_CANCELED, data);
	   clearFlags();
	   this.finish();
   }
   
   /**
    * Undoes what onCreate started: unregisters the battery receiver, stops the clock loop both
    * through mActive and by dropping its pending post, and interrupts any blink thread.
    */
   @Override
   public void onDestroy()
   {
   	super.onDestroy();
   	System.out.println("onDestroy called");
   	  
   	  unregisterReceiver(batteryStatus); 
   	  mActive = false;
   	  mHandler.removeCallbacks(mRunnable);
   	  if (myThread != null)
   	   	  myThread.interrupt();
   } 
   
   
   private void startUpdate()
   {
       mActive = true;
       mHandler.post(mRunnable);
   }
   
   /**
    * Registered with no permission and no handler, so onReceive runs on the main thread and can
    * update views directly.
    */
   private void setupBattery()
   {
       batteryStatus = new BatteryStatus();
       registerReceiver(batteryStatus, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, null);
   }
   
   /**
    * Draws the battery widget from each broadcast: above 20 percent up to four green bars, at 20
    * or below one red bar plus blinking. For example, level 57 shows bar20, bar40 and bar60 and
    * hides bar80 and bar100.
    */
   class BatteryStatus extends BroadcastReceiver
   {

       @Override
       public void onReceive(Context ctx, Intent i)
       {
           // A missing level reads as 0, and a missing scale is taken as 100.
           int level = i.getIntExtra("level", 0);
           int scale = i.getIntExtra("scale", 100);
           // The float division keeps the fraction; level 45 of scale 50 gives 0.9 and bat_level
           // 90. Integer division would give 0 here.
           float f = (level/(float)scale);
           bat_level = (int)(100*f);

           int charging_stat = i.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
           charging = charging_stat == BatteryManager.BATTERY_STATUS_CHARGING;
           
           if(bat_level>20)
           {
        	   // When the level rises back above 20, the blink thread is interrupted and the
        	   // screen mode is reapplied to the widget.
        	   if(myThread != null && myThread.isAlive())
        	   {
        		   myThread.interrupt();
        		   TSASUtil.setScreenMode(Settings.this, findViewById(R.id.widget), findViewById(R.id.curDate));
        	   }

               if(bat_level > 80)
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

               
               ImageView bar20 = (ImageView)findViewById(R.id.bar20);
               
               bar20.setBackgroundResource(R.drawable.bar_green1);
               findViewById(R.id.bar20).setVisibility(View.VISIBLE);
               
               TextView tx = (TextView)findViewById(R.id.batterytext);
               tx.setText(bat_level+"%");
               tx.setVisibility(View.VISIBLE);
           }

           else
           {

               findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
               findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
               findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
               findViewById(R.id.bar40).setVisibility(View.INVISIBLE);

               
               findViewById(R.id.bar20).setVisibility(View.VISIBLE);

   			    findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);
   			
               TextView tx = (TextView)findViewById(R.id.batterytext);
               tx.setText(bat_level+"%");
               tx.setVisibility(View.VISIBLE);
               
               // Low battery: blink the battery widget from a background thread, unless one
               // blinks already
               if(myThread == null || !myThread.isAlive())
               {
                   Runnable runnable = new CountDownRunner();
                   myThread = new Thread(runnable);
                   myThread.start(); 
               }
               
           }

           
           if(charging)
               findViewById(R.id.charging).setVisibility(View.VISIBLE);
           else
           	findViewById(R.id.charging).setVisibility(View.INVISIBLE);
           
           
           // The percentage text is set again after both branches, so it matches bat_level
           // whichever branch ran.
           TextView tx = (TextView)findViewById(R.id.batterytext);
           tx.setText(bat_level+"%");
           tx.setVisibility(View.VISIBLE);
           
           
       }
   }
   
   /**
    * Every 500 ms toggles the visibility of the whole widget layout through the UI thread, so each
    * toggle lasts half a second, until the thread is interrupted.
    */
   class CountDownRunner implements Runnable
   {
       public void run ()
       {
           // The loop condition tests the interrupt flag. Catching InterruptedException clears
           // that flag, so the catch sets it again and the loop ends.
           while(!Thread.currentThread().isInterrupted())
           {
               try
               {
                   Thread.sleep(500);
                  
                       // The toggle is posted to the UI thread because this background thread must
                       // not touch views.
                       updateBatteryVisibility();
                   
                       Log.v("log_tag","here the thread come for every half second ");
               } 
               catch (InterruptedException e)

               {
                Log.e("log_tag","Error s "+e.toString());
                Thread.currentThread().interrupt();
               }
               catch (Exception e) 
               {
                Log.e("log_tag","Error is "+e.toString());

               }
           }
       }
   }
   
   /**
    * blinkOn is read and flipped only inside the posted runnable, so only the main thread touches
    * it. Starting from true, the first tick shows the widget, the second hides it, and so on.
    */
   public void updateBatteryVisibility()
   {
	   runOnUiThread(new Runnable()
	   { 
		   public void run() 
		   { 
			   if(blinkOn)
		   	{
				   findViewById(R.id.widget).setVisibility(View.VISIBLE);
		   	}
		   	else
		   	{
		   		findViewById(R.id.widget).setVisibility(View.INVISIBLE);
		   	}
			   blinkOn = (!blinkOn) ? true : false;
		   }
	   });
	   

   }
   
   
   /**
    * With checkedArray null, the next onCreate allocates a fresh zeroed array, and saveFlag -1
    * stops any success dialog from being re-shown.
    */
   private void clearFlags()
   {
	   checkedArray = null;
       saveFlag = -1;
       checkedFlag = false;
   }
   
   
   @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{

			case KeyEvent.KEYCODE_BACK:
			{
				onBackClick();				
				// Back is consumed here, so a prompt that onBackClick opens can be answered
				// before the screen closes.
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}
   
   /**
    * Without any row click the screen closes unsaved. After a click, any tick opens the save
    * prompt; with none ticked, a new survey gets Add or Cancel and an existing one also gets Save.
    * For any other survey type nothing opens, and back does nothing.
    */
   private void onBackClick()
   {
	   if(checkedFlag)
	   {
		   if(getCheckedStatus())
		   {
			   createDialogSaveChanges("Save","Do you want to save changes ?");
		   }
		   else
		   {
			   if(surveyIdType!=null && surveyIdType.equals("new"))
			   {
				   createDialogAddVehicles1("Add","No Vehicles are selected.\nDo you want to add vehicles ?");
			   }
			   else if(surveyIdType!=null && surveyIdType.equals("existing"))
			   {
				   createDialogAddVehicles2("Add","No Vehicles are selected.\nDo you want to add vehicles (or) save changes ?");
			   }
		   }
	   }
	   else
	   {
		   clearFlags();
		   finish();
	   }
   }
   
   @Override
	protected void onResume()
	{
	   super.onResume();
		// Reapplies the screen mode each time the screen returns to the foreground.
		TSASUtil.setScreenMode(Settings.this, this.findViewById(R.id.widget), findViewById(R.id.curDate));
	}
   
   
   /**
    * A BaseAdapter over VehData; items have no object or id of their own, and the row count is
    * VehData.length.
    */
   class ArrayAdapter extends BaseAdapter
	{
		Context mContext;

		public ArrayAdapter(Context c, int theme)
		{
			mContext = c;
		}

		public int getCount()
		{
			return VehData.length;
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			// A fresh row is inflated on every call, so its check state comes only from
			// checkedArray and the jobid_ref query below.
			View diagView = getLayoutInflater().inflate(R.layout.vehicle_checkbox_list, null);
			String dv = VehData[position];
			cb = (CheckedTextView) diagView.findViewById(R.id.check);

			cb.setText(dv);
			
			// This only sets ticks; an entry of 0 leaves the freshly inflated row as the layout
			// defines it.
			if(checkedArray
              != null)
			{
				if(checkedArray.length > position)
				{
					if (checkedArray[position] == 1)
					{
						cb.setChecked(true);
					}
				}
			}
			
			// Until the user touches a row, rows already linked to jobid in jobid_ref are shown
			// checked and recorded as 1. Names are compared trimmed and case-insensitively. This
			// queries the database once per row bound and closes the cursor after it.
			if(checkedFlag==false)
			{
				// Pre-check vehicles already assigned to this survey id
				Cursor VehCursor = VehiclesData.getAllJobID_Ref_Data(TSASLogo.dbadapter, jobid);
				if(VehCursor!=null)
				{
					if(VehCursor.moveToFirst())
					{
						do
						{
							String vn = VehCursor.getString(VehCursor.getColumnIndex("vehicle_name"));
							
							if(dv.trim().equalsIgnoreCase(vn.trim()))
							{
								cb.setChecked(true);
								if(checkedArray != null)
								{
									if(checkedArray.length > position)
									{
										checkedArray[position] = 1;
									}
								}
								break;
							}
						}while(VehCursor.moveToNext());
					}
					VehCursor.close();
				}
			}
			
			
			return diagView;
		}
	}

}
