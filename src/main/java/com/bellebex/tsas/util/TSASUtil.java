/*
 * Static helpers shared by the app's screens: a progress dialog held in one static field, alert
 * and network-retry dialogs, full-screen toggling, network and device queries, and a registry of
 * open screens keyed by the int constants below. addActivity records a screen and makes it
 * current. refreshPageOnResume marks registered screens as needing an update through the *_UPDATE
 * flags, and finishAll closes every registered screen. getInstance stores the calling activity and
 * refreshes the static width and height, which the instance getters and getOrientation then read.
 * initialTime limits updates to one per five minutes.
 */
package com.bellebex.tsas.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.tsas.textspeech.TSASLogo;

import java.util.Calendar;
import java.util.Date;

public class TSASUtil
{
	/**
	 * Integer screen keys used with addActivity, refreshActivity and locateBackStack.
	 */
	public static final int ALL_REPORTS = 8;
	public static final int EDUCATIONAL_MAP = 6;
	public static final int ENROLLMENT = 3;
	public static final int GEOFENCE = 7;
	public static final int INSTITUTE_LIST = 5;
	public static final String LOADING_MESSAGE = "Loading";
	public static final int LOGIN = 0;
	public static final int MAIN_MENU = 1;
	public static final int META_DATA = 9;
	public static final String NO_INTERNET_CONNECTION = "No Internet Connection Available. Do you want to try again?";
	public static final int REGISTRATION = 2;
	public static final int UPDATE_INTERVAL = 4;
	public static final String UPDATE_MESSAGE = "Updating Page";

	private TSASUtil(){}
	
	static TSASUtil obj;
	
	static Activity activity;
	
	/**
	 * Each call replaces the stored activity and reads the display size again, so getWidth,
	 * getHeight and getOrientation reflect the latest caller. Returns obj when it is set,
	 * otherwise a new instance.
	 */
	public static TSASUtil getInstance(Activity activity)
	{
		TSASUtil.activity = activity;
		getDimensions();
		return (obj == null) ? (new TSASUtil()) : (obj);
	}
	
	/**
	 * Maps each screen key to its live Activity; methods below recreate the map when they find it
	 * null.
	 */
	public static SparseArray<Activity> locateBackStack = new SparseArray<Activity>();
	static Date initialTime;
	public static int currentActivity;
	
	public void setInitialTime(Date initialTime)
	{
		TSASUtil.initialTime = initialTime;
	}
	/**
	 * Makes the key current before storing it, so getCurrentActivity returns this activity
	 * straight away; a repeated key replaces the earlier activity.
	 */
	public static void addActivity(int activityIndex,Activity activity)
	{
		setCurrentActivity(activityIndex);
		if(locateBackStack != null)
		{
			locateBackStack.put(activityIndex,activity);
		}
		else
		{
			locateBackStack = new SparseArray<Activity>();
			locateBackStack.put(activityIndex,activity);
		}
	}
	/**
	 * Update flags raised by refreshPageOnResume for screens that are present in the registry.
	 */
	public static boolean MAIN_MENU_UPDATE = false;
	public static boolean ENROLLMENT_UPDATE = false;
	public static boolean REPORTS_UPDATE = false;
	public static boolean INSTITUTE_LIST_UPDATE = false;
	public static boolean META_DATA_UPDATE = false;
	public static boolean EDUCATIONAL_MAP_UPDATE = false;
	/**
	 * Only one progress dialog is held: launchDialog overwrites this field, so closeDialog reaches
	 * only the most recently launched one.
	 */
	public static ProgressDialog dialog = null;
	
	public static void launchDialog(Activity activity,String message)
    {
    	if(activity!=null)
    	{
    		dialog = new ProgressDialog(activity);
    		// Not cancelable, so the dialog goes away only through closeDialog, not through the
    		// back key.
    		dialog.setCancelable(false);
    		dialog.setMessage(message);
    		dialog.show();
    	}
    }
	public static void closeDialog()
    {
    	if(dialog!=null)
    	{
    		dialog.dismiss();
    		dialog=null;
    	}
    }
	
	public static ProgressDialog getDialog()
	{
			return dialog;
	}
	public static boolean isShowing()
    {
    	if(dialog!=null && dialog.isShowing())
    		return true;
    	return false;
    }
	/**
	 * Mode 0 shows both views and mode 1 hides them as GONE, so they take no layout space; other
	 * modes and null views are ignored.
	 */
	public static void showBattery(int switchMode,View batterView1,View batteryView2)
	{
			switch (switchMode)
			{
				case 0:
						if(batterView1!=null)
							batterView1.setVisibility(View.VISIBLE);
						if(batteryView2!=null)
							batteryView2.setVisibility(View.VISIBLE);
						break;
						
				case 1:
						if(batterView1!=null)
							batterView1.setVisibility(View.GONE);
						if(batteryView2!=null)
							batteryView2.setVisibility(View.GONE);
						break;
			
			}
	}
	public static void setScreenMode(Activity activity,View batterView1,View batteryView2)
	{
		if(activity!=null)
		{
			// screensize 1 selects full-screen and shows the views; any other value, or a null
			// TSASLogo.TL, forces a normal window and hides them. Each branch clears the opposite
			// flag so the two are never set together.
			if(TSASLogo.TL!=null && TSASLogo.TL.screensize == 1)
			{
			
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				showBattery(0, batterView1, batteryView2);
			}
			else
			{
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				showBattery(1, batterView1, batteryView2);
			}
		}	
	}
	
	
	public static String getIMEINo(Activity activity)
	{
		// Preset default returned only when no activity is given; otherwise the value from
		// TelephonyManager is returned as it is.
		String serverIMEI = "000000000000000";
		if(activity!=null)
		{
			TelephonyManager  telemgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			serverIMEI		          = telemgr.getDeviceId(); 
		}
		return serverIMEI;
	}
	
	/**
	 * A screen that is not the current one is flagged for update on resume; the current one goes
	 * to refreshCurrentPage instead.
	 */
	public static void refreshActivity(int activityBit)
	{
		if(activityBit!=getCurrentActivityIndex())
		{
			refreshPageOnResume(activityBit);
		}
		else 
		{
			refreshCurrentPage(activityBit);
		}
	}

	public static void refreshCurrentPage(int activityBit)
	{
		switch(activityBit)
		{
			case MAIN_MENU:		
							
			case REGISTRATION:
							
			case ENROLLMENT:
							
			case UPDATE_INTERVAL:
							
			case INSTITUTE_LIST:
							
			case EDUCATIONAL_MAP:
							
			
			default:
					return;	
		}
	}

	/**
	 * Raises a flag only when the target screen is registered. REGISTRATION raises REPORTS_UPDATE,
	 * and META_DATA raises the INSTITUTE_LIST and ENROLLMENT flags for whichever of those screens
	 * is registered; other keys do nothing.
	 */
	public static void refreshPageOnResume(int activityBit)
	{
		switch(activityBit)
		{
			case MAIN_MENU:
							if(locateBackStack!=null && locateBackStack.get(activityBit)!=null)
							{
								MAIN_MENU_UPDATE = true;
							}
							break;
								
			case REGISTRATION:
							if(locateBackStack!=null && locateBackStack.get(activityBit)!=null)
							{
								REPORTS_UPDATE = true;
							}
							break;
			
			case ENROLLMENT:
							if(locateBackStack!=null && locateBackStack.get(activityBit)!=null)
							{
								ENROLLMENT_UPDATE = true;
							}
							break;
								
			case INSTITUTE_LIST:
				
							if(locateBackStack!=null && locateBackStack.get(activityBit)!=null)
							{
								INSTITUTE_LIST_UPDATE = true;
							}
							break;
			
			case META_DATA:
							if(locateBackStack!=null && locateBackStack.get(INSTITUTE_LIST)!=null)
							{
								INSTITUTE_LIST_UPDATE = true;
							}
							if(locateBackStack!=null && locateBackStack.get(ENROLLMENT)!=null)
							{
								ENROLLMENT_UPDATE = true;
							}
							break;
			default:
					return;
		}
	}
	
	public static void setCurrentActivity(int activityBit)
	{
		currentActivity = activityBit;
	}
	
	public static int getCurrentActivityIndex()
	{
		return currentActivity;
	}

	/**
	 * Null when nothing is registered under the current key.
	 */
	public static Activity getCurrentActivity()
	{
		Activity currentActivity = null;
		currentActivity = (locateBackStack!=null) ? locateBackStack.get(getCurrentActivityIndex()) : null;
		return currentActivity;
	}

	/**
	 * Keys that are not present are ignored; a null registry is replaced by an empty one.
	 */
	public static void removeActivity(int index)
	{
		if(locateBackStack!=null)
		{
			if(locateBackStack.get(index) != null)
			{
				locateBackStack.remove(index);
			}
		}
		else locateBackStack = new SparseArray<Activity>();

	}

	public static void removeAll()
	{
		if(locateBackStack!=null)
		{
			// Walk backwards so removals do not shift the entries still to visit
			for(int i = locateBackStack.size() - 1; i >= 0; i--)
			{
				int index = locateBackStack.keyAt(i);
				removeActivity(index);
			}
		}
		else locateBackStack = new SparseArray<Activity>();
	}

	/**
	 * Finishes every registered activity first, then empties the registry. Reading keys by
	 * position is fine here because nothing is removed during the loop.
	 */
	public static void finishAll()
	{
		if(locateBackStack!=null)
		{
			for(int i = 0; i<locateBackStack.size(); i++)
			{
				int index = locateBackStack.keyAt(i);
				if(locateBackStack.get(index)!=null)
				{
					Activity activity =  locateBackStack.get(index);
					if(activity!=null)
						activity.finish();
				}
			}
			removeAll();
		}
		else 
		{
			locateBackStack = new SparseArray<Activity>();
		}
			
	}

	public static boolean isDataLoss(Activity activity)
	{
		return false;
	}

	public static final String SESSION_EXPIRED = "Your session expired. please login again";

	/**
	 * Moves initialTime five minutes back, starting from now when it is unset, so the next
	 * getUpdateStatus passes. Example: set at minute 0 and refreshed at minute 1 to minute -5, a
	 * check at minute 1 sees 6 minutes and allows an update.
	 */
	public static void refreshTimer()
	{
		if(initialTime != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(initialTime);
			cal.add(Calendar.MINUTE, -5);
			initialTime = cal.getTime();
		}
		else 
		{
			initialTime = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(initialTime);
			cal.add(Calendar.MINUTE, -5);
			initialTime = cal.getTime();
		}
	}
	/**
	 * Returns true and restarts the window when at least five whole minutes have passed since
	 * initialTime. It also returns true when initialTime is unset, which starts the window.
	 * Example: 7.5 minutes truncates to 7, giving true; 4.9 truncates to 4, giving false.
	 */
	public static boolean getUpdateStatus()
	{
		boolean updateStatus = true;
		if(initialTime != null)
		{
			Date currentTime = new Date();
			double difference = (int)(currentTime.getTime() - initialTime.getTime())/(1000.0*60.0);
			if((int)difference >= 5)
			{
				updateStatus = true;
				initialTime = new Date();
			}
			else updateStatus = false;
		}
		else initialTime = new Date();
		return updateStatus;
	}
	

	/**
	 * Inserts a newline after every full run of length characters: with length 3, "abcdefg"
	 * becomes "abc\ndef\ng", and an exact multiple ends with a trailing newline. The dot does not
	 * match newlines, so existing line breaks restart the count.
	 */
	public static String getUniformString(String message,int length)
	{
		String uniformString  = null;
		uniformString  = message.replaceAll("(.{" + length +"})", "$1\n");
		return uniformString;
	}
	
	
	static int uniformStringLength = 15;
	
	
	public int getUniformStringLength()
	{
		return uniformStringLength;
	}
	
	
	/**
	 * Reads the rotation of the stored activity's default display; with no activity it falls back
	 * to Configuration.ORIENTATION_PORTRAIT.
	 */
	public int getOrientation()
	{
		int orient;
		if(activity!=null)
		{
			Display getOrientation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			orient=getOrientation.getOrientation();
		}
		else
		{
			orient=Configuration.ORIENTATION_PORTRAIT;
		}
		return orient;
		
	}
	
	/**
	 * Static defaults, overwritten by getDimensions whenever an activity is stored.
	 */
	public static	int width		=	240,  height    = 	320; 	  
	public static 	int fontSize 	=	14;
	
	
	/**
	 * Copies the display size into the static width and height; with no activity the array simply
	 * mirrors the current statics.
	 */
	private static int[]  getDimensions()
	{
		int dimensions[] = new int[2];
		if(activity != null)
		{
			WindowManager w = activity.getWindowManager();
			Display d = w.getDefaultDisplay();
			
			width    = dimensions[0] = 	d.getWidth();
			height   = dimensions[1]  =	d.getHeight(); 
		}
		else
		{
			dimensions[0] = width;
			dimensions[1] = height;
		}
		return dimensions;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public int getFontSize()
	{
		int fontSize = 14;
		// Widths of 600 pixels or more get 17 and smaller ones 14; for example, the default 240
		// gives 14.
		fontSize  = (getWidth() >= 600) ?  17 : 14;
		return fontSize;
	}
	
	public static boolean isNetworkAvailable(Activity activity) 
	{
		boolean isNetworkAvailable = false;
		if(activity != null)
		{
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE); 
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // True only when an active network exists and reports itself connected.
		    isNetworkAvailable  =  ((netInfo != null) && netInfo.isConnected()) ? true : false;
		}
	    return isNetworkAvailable; 
	}
	
	
	/**
	 * Returns the newly shown dialog so callers can keep it. When activity or message is null,
	 * nothing is shown and the dialog passed in is returned unchanged.
	 */
	public static AlertDialog showAlertDialog(Activity activity,AlertDialog alertDialog,String message) 
	 {
		 if(activity != null && message != null)
		 {
	         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
	         alertDialogBuilder.setTitle("TSAS");
	         alertDialogBuilder.setMessage(message).
	 		 setPositiveButton("OK", new DialogInterface.OnClickListener() 
				 {
		    			public void onClick(DialogInterface dialog,int id) 
			    		{
			    			dialog.cancel();
			    			if(message.equalsIgnoreCase(SESSION_EXPIRED))
		    				{
		    				}
			    		}
		    		});
	        	alertDialog =  alertDialogBuilder.create();
	        alertDialog.show();
		 }
		 return alertDialog;
	}
	

	/**
	 * YES runs again the action behind clickSource: a MenuItem goes back through the activity's
	 * onOptionsItemSelected, and a Button or ImageView is clicked again. Other types and null only
	 * close the dialog.
	 */
	public static AlertDialog showNetworkAlertMessage(Activity activity,AlertDialog alertDialog,Object clickSource)
	{
			if(activity != null) 
			{ 
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle("TSAS");
				alertDialogBuilder.setMessage(NO_INTERNET_CONNECTION).
							setCancelable(true).setPositiveButton("YES",
									new DialogInterface.OnClickListener(){
												public void onClick(DialogInterface dialog,int id) 
												{
													// Retry the action that needed the network
													if(clickSource != null)
													{
														if(clickSource instanceof MenuItem)
														{
															activity.onOptionsItemSelected(((MenuItem)clickSource));
														}
														else if(clickSource instanceof Button)
														{
															Button button = (Button)clickSource;
															button.performClick();
														}
														else if(clickSource instanceof ImageView)
														{
															ImageView imageView = (ImageView)clickSource;
															imageView.performClick();
														}
													}
												}
											})
											.setNegativeButton("NO",new DialogInterface.OnClickListener() 
												{
													public void onClick(DialogInterface dialog,int which) 
													{
														dialog.cancel();
													}
												});
		            	alertDialog =  alertDialogBuilder.create();
         		alertDialog.show();
			}
			return alertDialog;
	}
	/**
	 * Reads one fix from a new GPSTracker and copies it into GPSTracker's static latitude and
	 * longitude. Values at or below 0.0 are shown as "0.0" but stored unchanged, so -33.8 displays
	 * as 0.0. With no fix both are stored and shown as 0.0; with a null view nothing changes.
	 */
	public void getLatitudeLongitude(Activity activity,TextView latTextView,TextView longTextView)
	{
		GPSTracker gps = new GPSTracker(activity);
		if(gps.canGetLocation() && latTextView!=null && longTextView!=null)
		{
			double latitude = gps.getLatitude();
			double longitude = gps.getLongitude();
			GPSTracker.latitude=latitude;
			GPSTracker.longitude=longitude;
			latTextView.setText(latitude<=0.0?"0.0":latitude+"");
			longTextView.setText(longitude<=0.0?"0.0":longitude+"");
			
		}
		else
		{
			if(latTextView!=null && longTextView!=null)
			{
				GPSTracker.latitude=0.0;
				GPSTracker.longitude=0.0;
				latTextView.setText("0.0");
				longTextView.setText("0.0");
			}
		}

	}

	/**
	 * True only when storage is mounted read-write; read-only and every other state give false.
	 */
	private boolean getExternalStoragePermission()
	{
		boolean mExternalStorageAvailable = false; 
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
		    mExternalStorageAvailable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
		    mExternalStorageAvailable = false;
		}
		else 
		{
		    mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;

	}
	
	/**
	 * Runs the query on TSASLogo.dbadapter's database and keeps the direction column (index 1) of
	 * the last row; returns null when the table is empty. The cursor is closed before returning.
	 */
	public static String getSurveyID()
	{
		String surveyID  = null;
		String query    = "SELECT jobid,direction FROM job_details";
		Cursor cursor  = TSASLogo.dbadapter.getDbObject().rawQuery(query, null);
		if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
		{
			do
			{
				surveyID = cursor.getString(1);
			}
			while(cursor.moveToNext());
		}
		if(cursor != null) cursor.close();
		return surveyID;
	}
}
