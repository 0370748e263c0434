/*
 * Lists the vehicle groups stored in the database as checkable rows, lets the user pick one, and
 * stores it for a survey job: a job_groups row for the group, plus jobid_ref and jobid_raw rows
 * for each of its vehicles. In settings mode, a tap instead opens AddVehicleToGroup for that
 * group. Launch extras pick the mode and carry the survey fields. The selection lives in static
 * fields that outlive the instance, and clearFlags resets them before most exits. A Handler
 * refreshes the header clock each second, and a battery receiver draws level bars and starts a
 * blinking thread when the charge is low.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.tsas.db.AnyDBAdapter;
import com.bellebex.tsas.db.VehiclesData;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SelectVehicleGroups extends Activity {
	/**
	 * Assigned the newest instance in onCreate; nothing in this class resets it on destroy.
	 */
	public static SelectVehicleGroups SVG=null;
	String Dir1= null;
	/**
	 * Group names by list position; the adapter's count and row text come from this array, which
	 * may end in one padding entry of four spaces.
	 */
	String[] VehData;
	Cursor VehDATA=null;
	ArrayAdapter arrayadp;
	/**
	 * Overwritten by each getView call, so it holds the last row bound, not the selected one.
	 */
	CheckedTextView cb =null;
	int cntdup=0;
	public ProgressDialog progressDialog;
	/**
	 * When equal to 1, a row pick or a return from another screen takes the "no vehicle details"
	 * path instead of the add-to-group-or-survey prompt.
	 */
	int status=0;		
	static int bat_level;
	boolean blinkOn = true;
	boolean charging = false;
	/**
	 * Becomes true on the first row tap; while false, getView marks the row whose group is already
	 * stored for the job.
	 */
	static boolean checkedFlag=false;
	/**
	 * Position of the selected row, or -1 for none.
	 */
	static int checkedGroup=-1;
	/**
	 * Name of the selected group; storeGroupDetails reads it, so it must be set before a store.
	 */
	static String group=null;
	ListView lv=null;
	/**
	 * Copied from the launch extras; each stays null when its extra is absent.
	 */
	String moduleType=null, surveyIdType=null, jobid=null, RoadName=null, fromLocation=null,toLocation=null, Direction=null, Chainage=null, Weather=null;
	/**
	 * Formats workStartedDate as "yyyy-MM-dd HH:mm".
	 */
	SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	BatteryStatus batteryStatus;
	ImageButton homeBtn;
	/**
	 * Created with the activity, so storeSurveyDetails records when this screen was created, not
	 * when Save was pressed.
	 */
	Calendar myCalendar = Calendar.getInstance();
	String workStartedDate, workStartOnlyDate;
	/**
	 * 1 while a row is held as selected and 0 otherwise; getView restores a row's mark only when
	 * this is 1 and the row is checkedGroup.
	 */
	static int groupCount=0;
	/**
	 * -1 for none, 0 after a group was added to a new survey, 1 after an existing survey was
	 * changed. It is static, so a new instance created before clearFlags runs sees the value.
	 */
	static int insertFlag=-1;
	TextView hdrCurrentDate;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		SVG=this;
		setContentView(R.layout.grouplist);
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
		hdrCurrentDate =(TextView)findViewById(R.id.curDate);

		// Each extra is read only if present, so a missing extra leaves its field null, which the
		// checks below treat as not chosen.
		Intent intent = getIntent();
		if (intent.hasExtra("module_type")) {
			moduleType= intent.getStringExtra("module_type");
		}
		if (intent.hasExtra("surveyid_type")) {
			surveyIdType= intent.getStringExtra("surveyid_type");
		}

		if (intent.hasExtra("jobid")) {
			jobid = intent.getStringExtra("jobid");
		}
		if (intent.hasExtra("RoadName")) {
			RoadName= intent.getStringExtra("RoadName");
		}
		if (intent.hasExtra("fromLocation")) {
			fromLocation= intent.getStringExtra("fromLocation");
		}
		if (intent.hasExtra("toLocation")) {
			toLocation= intent.getStringExtra("toLocation");
		}
		if (intent.hasExtra("Direction")) {
			Direction= intent.getStringExtra("Direction");
		}
		if (intent.hasExtra("Chainage")) {
			Chainage= intent.getStringExtra("Chainage");
		}
		if (intent.hasExtra("Weather")) {
			Weather= intent.getStringExtra("Weather");
		}

		// For a new survey, all seven fields must be non-null and non-empty; for an existing
		// survey, only jobid must be. A failure shows an error dialog whose Ok finishes the
		// screen, but the rest of onCreate still runs until then.
		if(moduleType!=null && moduleType.equalsIgnoreCase("survey_setup")){			
			if(surveyIdType!=null && surveyIdType.equals("new")){				
				if(jobid==null || RoadName==null || fromLocation==null || toLocation==null || Direction==null || Chainage==null || Weather==null){
					createDialog_Error("Error", "Please select Survey-ID");
				}				
				if(jobid!=null && RoadName!=null && fromLocation!=null && toLocation!=null && Direction!=null && Chainage!=null && Weather!=null){
					// For example, RoadName "" has length 0 and shows the error.
					if((jobid.length()<1 || RoadName.length()<1 || fromLocation.length()<1 || toLocation.length()<1 || Direction.length()<1 || Chainage.length()<1 || Weather.length()<1)){
						createDialog_Error("Error", "Please select Survey-ID");
					}					
				}				
			}else if(surveyIdType!=null && surveyIdType.equals("existing")){				
				if(jobid==null){
					createDialog_Error("Error", "Please select Survey id");
				}
				if(jobid!=null && jobid.length()<1 ){
					createDialog_Error("Error", "Please select Survey id");
				}				
			}else if(surveyIdType==null){				
				createDialog_Error("Error", "Please select Survey id");
			}
		}else if(moduleType!=null && moduleType.equalsIgnoreCase("settings")){			
		}
		
		// Trimmed only after the checks, so the length tests above count surrounding spaces.
		if(jobid!=null){
			jobid=jobid.trim();
		}		

		// VehData must be loaded before the adapter is attached, because getCount reads its
		// length.
		ReadVehDataGroupWise();

		// The Handler must exist before startUpdate posts mRunnable to it.
		mHandler = new Handler();
		// Register intent for battery
		setupBattery();

		formatter  = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));

		// Reposts itself every 1000 ms while mActive is true; onDestroy clears mActive and removes
		// the pending post, which ends the loop.
		mRunnable= new Runnable() {
			public void run() {
				if(mActive) {
					if(hdrCurrentDate!=null){
						hdrCurrentDate.setText(formatter.format(new Date(System.currentTimeMillis())));
					}
					mHandler.postDelayed(mRunnable, 1000);
				}
			}
		};
		startUpdate();

		homeBtn = (ImageButton) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectVehicleGroups.this, TSASHomeScreenActivity.class);
				// The selection is cleared first, so the next instance of this screen starts with
				// no group chosen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				clearFlags();
				startActivity(intent);
			}
		});		

		lv = (ListView) findViewById(R.id.grplist);
		// The second argument is not used by the constructor.
		arrayadp=new ArrayAdapter(this, 0);
		lv.setAdapter(arrayadp);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// A row is a RelativeLayout whose first child is the CheckedTextView; taps that
				// don't match this shape do nothing.
				if(v!=null && v instanceof RelativeLayout && ((RelativeLayout)v).getChildCount()>0 && ((RelativeLayout)v).getChildAt(0)!=null){
					// From now on, getView stops re-marking the job's stored group, so the user's
					// choice is what stays marked.
					checkedFlag=true;
					View view=((RelativeLayout)v).getChildAt(0);
					// Settings mode flips the mark and opens AddVehicleToGroup for the tapped
					// group, tagged with module_type "settings".
					if(moduleType!=null && moduleType.equalsIgnoreCase("settings")){
						if(view!=null){
							if(((CheckedTextView)view).isChecked()){
								((CheckedTextView)view).setChecked(false);
							}else{
								((CheckedTextView)view).setChecked(true);
							}							
							Bundle bundle = new Bundle();
							bundle.putString("vehiclegroup", VehData[position]);
							Intent i = new Intent(SelectVehicleGroups.this, AddVehicleToGroup.class);
							i.putExtra("module_type", "settings");
							i.putExtras(bundle);
							startActivity(i);
						}
					}else if(view!=null){
						// Tapping the marked row unmarks it and clears the whole selection.
						if(((CheckedTextView)view).isChecked()){
							((CheckedTextView)view).setChecked(false);							
							groupCount = 0;
							checkedGroup=-1;
							group=null;
						}else{
							// for remove checkbox from previous selection 
							if(groupCount+1==1){
								((CheckedTextView)view).setChecked(true);
							}else{								
								CheckedTextView v1 = getCheckedTextView(checkedGroup);						
								if(v1!=null){
									v1.setChecked(false);
									((CheckedTextView)view).setChecked(true);
								}
							}						
							// The position is recorded even when the row's mark was not set above.
							checkedGroup = position;
							String vehiclegroup=VehData[position];
							vehiclegroup=vehiclegroup.trim();
							new InsertDataIntoTable(vehiclegroup,jobid,0);
							// Picks the prompt: status 1 offers only to add vehicles; otherwise
							// the user can add vehicles or add the group to the survey.
							if (status==1) {
								CreateAlertVehToGroup(vehiclegroup, (CheckedTextView)view);
							} else{
								CreateAlertVehToGrpOrToJob(vehiclegroup,(CheckedTextView)view);
							}
						}
					}					
				}
			}
		});		

		Button createGrp=(Button)findViewById(R.id.newgrp);
		createGrp.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				CreateNewGroup();
			}
		});	

		// Here after adding we are showing the records
		if (insertFlag==0) {
			// Because insertFlag is reset only by clearFlags, an instance created while a success
			// dialog was still unanswered shows that dialog again.
			createDialog_NewSuccess("TSAS","The group \""+group+"\" is successfully added to Survey-ID: " + jobid);
		} else if(insertFlag==1){
			createDialog_ExistsSuccess("TSAS","The new group \""+group+"\" is successfully added to Survey-ID: " + jobid);
		}
	}
	@Override
	protected void onResume() {
		TSASUtil.setScreenMode(this, findViewById(R.id.widget), findViewById(R.id.curDate));
		if(group!=null && jobid!=null){
			new InsertDataIntoTable(group,jobid,0);
			// Returns null until getView has bound that position, and then nothing below runs.
			CheckedTextView v1 = getCheckedTextView(checkedGroup);
			if(v1!=null){
				if (status==1) {
					if(v1!=null){
						v1.setChecked(false);
						groupCount=0;
					}
				} else{
					CreateAlertVehToGrpOrToJob(group,v1);
				}
			}
		}
		super.onResume();
	}	

	/**
	 * Opened from back with a valid selection. Save stores the selected group the same way as "Add
	 * to SurveyID"; Cancel leaves with RESULT_CANCELED.
	 */
	private void createDialogSaveChanges(String title, String text) {
		AlertDialog alertDialog;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// onBackClick opens this dialog only when checkedGroup is within VehData, so this
				// index is in range.
				String vehiclegroup=VehData[checkedGroup];
				vehiclegroup=vehiclegroup.trim();
				new InsertDataIntoTable(vehiclegroup, jobid, 0);
				if(status==1){					
					CheckedTextView v1 = getCheckedTextView(checkedGroup);
					if(v1!=null){
						CreateAlertVehToGroup(group,v1);
					}					
				}else if(surveyIdType!=null && surveyIdType.equals("new")){
					// A new survey writes its job_details row, then the group rows, and the
					// success dialog moves on to JobSettingsScreen.
					insertFlag=0;
					storeSurveyTotalDetails();
					createDialog_NewSuccess("TSAS", "The group "+ vehiclegroup +" is successfully added to SurveyID "  + jobid);				
				}else if(surveyIdType!=null && surveyIdType.equals("existing")){
					// An existing survey first loses its earlier group and vehicle rows, so after
					// the store the job holds only the new group.
					insertFlag=1;
					removeTotalDataFromSurveyID();
					storeGroupDetails();
					createDialog_ExistsSuccess("TSAS", "The new group "+ group +" is successfully added to SurveyID "  + jobid);					
				}				
			}
		});

		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				quit(false, null);
			}
		});		
		// set dialog message
		alertDialogBuilder.setMessage(text);		
		alertDialog = alertDialogBuilder.create();		
		alertDialog.show();
	}
	
	/**
	 * Clears the static selection before finishing, so the next instance starts with no group
	 * chosen.
	 */
	private void quit(boolean b, Intent object) {
		setResult(b ? RESULT_OK : RESULT_CANCELED, object);
		clearFlags();
		finish();
	}
	
	/**
	 * "Add" only closes the prompt and leaves the screen open to pick a group. "Save" removes the
	 * job's group and vehicle rows and reports that with insertFlag 1. "Cancel" leaves the screen.
	 */
	private void createDialogAddVehicles(String title, final String gropuName, String text) {
		AlertDialog alertDialog;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Add", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {	
				dialog.cancel();				
			}
		});

		alertDialogBuilder.setNeutralButton("Save", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {				
				insertFlag=1;
				removeTotalDataFromSurveyID();
				createDialog_ExistsSuccess("TSAS", "The current group:" + gropuName+" is removed from Survey-ID: "  + jobid);
			}
		});

		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				quit(false, null);
			}
		});		
		// set dialog message
		alertDialogBuilder.setMessage(text);		
		alertDialog = alertDialogBuilder.create();		
		alertDialog.show();
	}

	// entering when NEW SURVEY_ID IS SELECTED
	private void createDialog_NewSuccess(String title, String text) {

		// Ok opens JobSettingsScreen with CLEAR_TOP, then clears the selection and finishes this
		// screen.
		AlertDialog ad = new AlertDialog.Builder(this)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(SelectVehicleGroups.this, JobSettingsScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1);
				clearFlags();
				finish();
			}
		})
		.setTitle(title)
		.setMessage(text)
		.setCancelable(false)
		.create();
		ad.show();
	}
	private void createDialog_ExistsSuccess(String title, String text) {

		// Ok clears the selection and finishes without starting another screen.
		AlertDialog ad = new AlertDialog.Builder(this)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				clearFlags();
				finish();
			}
		})
		.setTitle(title)
		.setMessage(text)
		.setCancelable(false)
		.create();
		ad.show();
	}

	private void storeSurveyTotalDetails() {
		// The job_details row is written before the group and vehicle rows for the same jobid.
		storeSurveyDetails();
		storeGroupDetails();
	}

	private void storeGroupDetails() {
		// Uses the static group, not an argument, so callers set group before calling this.
		insertGroupIntoDataBase(group, jobid);
		addGroupDataToJobID(group);		
	}	

	private void storeSurveyDetails() {
		String date = TSASLogo.DT.date();
		workStartedDate = dateTimeFormatter.format(myCalendar.getTime());
		// Holds the same "yyyy-MM-dd HH:mm" string as workStartedDate.
		workStartOnlyDate = workStartedDate;
		// create directory in internal memory
		if (TSASLogo.TL.Memory==0) {
			File path = new File(getFilesDir(), "TSAS");
			// mkdir returns false when the folder already exists; the result is not checked, so an
			// existing folder is reused.
			path.mkdir();
			TSASLogo.TL.Directory = getFilesDir().toString()+"/TSAS";
			// create directory in sdcard
		} else if(TSASLogo.TL.Memory==1){				
			final String newFolder = "/TSAS";
			TSASLogo.TL.Directory = Environment.getExternalStorageDirectory().toString();
			File myNewFolder = new File(TSASLogo.TL.Directory + newFolder);
			myNewFolder.mkdir();
			TSASLogo.TL.Directory = Environment.getExternalStorageDirectory().toString()+"/TSAS";
		}
		jobdetails(TSASLogo.dbadapter, jobid, RoadName, fromLocation, toLocation, Direction, Chainage, Weather, date, workStartedDate, workStartOnlyDate);		
	}

	public void jobdetails(AnyDBAdapter dbadapter, String jobid,String roadname,String fromLocation,String toLocation, String direction, String Chainage, String weather,String createDate, String workStartDate, String workStartOnlyDt){
		// sno is worked out in the same statement as one more than the largest stored sno, for
		// example 7 gives 8. The ten placeholders follow in argument order.
		final String query = "INSERT INTO job_details"+" VALUES((SELECT max(sno) FROM job_details)+1,?,?,?,?,?,?,?,?, ?, ? )";
		Log.v("query",query);
		// String.valueOf on a null String yields the text "null", so a missing field is stored as
		// that text.
		dbadapter.getDbObject().execSQL(query, new Object[] { String.valueOf(jobid), String.valueOf(roadname),
				String.valueOf(fromLocation), String.valueOf(toLocation), String.valueOf(direction),
				String.valueOf(Chainage), String.valueOf(weather), String.valueOf(createDate),
				String.valueOf(workStartDate), String.valueOf(workStartOnlyDt) });
	}	

	/**
	 * The adapter's getItem returns the row view cached by getView, not data, so positions never
	 * bound, including -1, give null. The row's first child is returned only when it is a
	 * CheckedTextView.
	 */
	private CheckedTextView getCheckedTextView(int checkedGroup) {
		RelativeLayout item=null;
		CheckedTextView v1 = null;
		if (lv != null && lv.getAdapter() != null && lv.getAdapter().getItem(checkedGroup) != null) {
			item = (RelativeLayout) lv.getAdapter().getItem(checkedGroup);
		}
		if (item != null && item.getChildAt(0) != null
				&& item.getChildAt(0) instanceof CheckedTextView) {
			v1 = (CheckedTextView) item.getChildAt(0);
		}
		return v1;
	}

	private void createDialog_Error(String title, String text) {
		AlertDialog ad = new AlertDialog.Builder(this)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				// Finishes without clearFlags, so the static selection stays for the next
				// instance.
				finish();
			}
		}).setTitle(title).setMessage(text).setCancelable(false)
		.create();
		ad.show();
	}

	/**
	 * "Add To Group" sets groupCount to 0 and opens AddVehicleToGroup; onResume reopens this
	 * prompt on return. "Add to SurveyID" sets groupCount to 1 and stores the group as Save does.
	 * "Cancel" unmarks the row.
	 */
	public void CreateAlertVehToGrpOrToJob(final String vehiclegroup,final CheckedTextView view)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle(vehiclegroup);
		alert.setMessage("Add Vehicle to Group: "+vehiclegroup+"\n\nAdd Group :"+vehiclegroup+" to Survey-ID: "+jobid);
		alert.setPositiveButton("Add To Group", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				group=vehiclegroup;
				groupCount=0;
				addVehicleToGroup(vehiclegroup);					
			}
		});

		alert.setNeutralButton("Add to SurveyID", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				group=vehiclegroup;
				groupCount=1;
				// This local hides the parameter and is read from VehData at checkedGroup, which
				// the row tap set before the prompt opened.
				String vehiclegroup=VehData[checkedGroup];
				vehiclegroup=vehiclegroup.trim();
				new InsertDataIntoTable(vehiclegroup, jobid, 0);
				if(status==1){					
					CheckedTextView v1 = getCheckedTextView(checkedGroup);
					if(v1!=null){
						CreateAlertVehToGroup(group,v1);
					}					
				}else if(surveyIdType!=null && surveyIdType.equals("new")){
					insertFlag=0;
					storeSurveyTotalDetails();
					createDialog_NewSuccess("TSAS", "The group "+ vehiclegroup +" is successfully added to SurveyID "  + jobid);				
				}else if(surveyIdType!=null && surveyIdType.equals("existing")){
					insertFlag=1;
					removeTotalDataFromSurveyID();
					storeGroupDetails();
					createDialog_ExistsSuccess("TSAS", "The new group "+ group +" is successfully added to SurveyID "  + jobid);					
				}				
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (view != null) {
					view.setChecked(false);
				}
				groupCount=0;
				dialog.cancel();
			}
		});

		alert.show();
	}

	/**
	 * Ok sets groupCount to 1 and opens AddVehicleToGroup; Cancel unmarks the row and sets
	 * groupCount to 0.
	 */
	private void CreateAlertVehToGroup(final String vehiclegroup,final CheckedTextView view){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle(vehiclegroup);
		alert.setMessage("No Vehicle Details \n Do u Want to add vehicles to This Group");
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				group=vehiclegroup;
				addVehicleToGroup(vehiclegroup);
				groupCount=1;
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (view != null) {
					view.setChecked(false);
				}
				groupCount=0;
				dialog.cancel();
			}
		});
		alert.show();
	}

	private void addVehicleToGroup(String vehiclegroup) {
		Bundle bundle = new Bundle();
		bundle.putString("vehiclegroup", vehiclegroup);
		// Sends no module_type extra, unlike the settings path in the row tap.
		Intent i = new Intent(SelectVehicleGroups.this, AddVehicleToGroup.class);
		i.putExtras(bundle);
		startActivity(i);
	}

	private void removeTotalDataFromSurveyID() {
		// Clears the job's job_groups rows, then its jobid_ref and jobid_raw rows.
		removeGroupIntoDataBase(jobid);
		removeGroupDataToJobID();		
	}	

	// Remove/Delete the group_into_data from job_groups Table
	public void removeGroupIntoDataBase(String jobid){
		String query= "DELETE FROM job_groups WHERE jobid=?";
		TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[] { String.valueOf(jobid) });
	}

	public void insertGroupIntoDataBase(String vehiclegroup, String jobid) {
		final String query = "INSERT INTO job_groups"+" VALUES((SELECT max(sno) FROM jobid_raw)+1,?,?)";
		// jobid is bound before the group name, after the computed sno.
		TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[] { String.valueOf(jobid), String.valueOf(vehiclegroup) });
	}	

	// Remove/Delete the vehicles_into_group-->jobid_raw Table
	public void removeGroupDataToJobID() {
		// jobid_ref rows go first, then jobid_raw rows for the same job.
		String query= "DELETE FROM jobid_ref WHERE jobid=?";
		TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[] { String.valueOf(jobid) });    	        	
		query= "DELETE FROM jobid_raw WHERE jobid=?";
		TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[] { String.valueOf(jobid) });
	}

	// inserting the Groups_into_jobid_raw Table
	public void addGroupDataToJobID( final String vehiclegroup)
	{
		// For each vehicle row of the group, the vehicle is skipped if it is already in jobid_ref
		// or is "NULL". Otherwise its PCU is read from vehicle_master and the vehicle is added to
		// jobid_ref and jobid_raw.
		final Cursor cs=VehiclesData.getAllVehiclesGroupsData(TSASLogo.dbadapter, vehiclegroup);	
		float pc;	
		String gp,pcu1=null;
		if(cs!=null){
			if(cs.moveToFirst()){
				do{
					gp=cs.getString(cs.getColumnIndex("vehicle_name"));
					Log.v("gp ...... ", gp);
					gp=gp.trim();
					Log.v("gp ...... ", gp);
					// A vehicle already linked to this job in jobid_ref is skipped, so storing the
					// same group twice adds no duplicate rows. A free 'NULL' slot left by a removal is
					// no vehicle and is skipped.
					final String query = "SELECT vehicle_name FROM jobid_ref  WHERE vehicle_name=? AND jobid=?";
					
					Cursor checkveh_name = TSASLogo.dbadapter.getDbObject().rawQuery(query, new String[] { gp, String.valueOf(jobid) });	
					Log.v("query .... ", query);
					Log.v("checkveh_name.getCount() .... ", checkveh_name.getCount()+"");
					if (checkveh_name.getCount() == 0 && !gp.equalsIgnoreCase("NULL")) {
						final Cursor pcu = getVehiclesPCU(TSASLogo.dbadapter, gp.trim());

						pcu1 = null;
						if(pcu!=null && pcu.moveToFirst()){
							pcu1=pcu.getString(pcu.getColumnIndex("pcu"));
						}						
						// A vehicle without a vehicle_master row has no PCU and is not added.
						if (pcu1 == null) {
							// Inside a do-while, continue still evaluates cs.moveToNext(), so the
							// loop goes on to the next vehicle.
							continue;
						}
						Log.v("pcu1 ...... ", pcu1);
						// Float.parseFloat throws NumberFormatException on a non-numeric PCU, and
						// nothing here catches it.
						pc =Float.parseFloat(pcu1.trim());
						Log.v("jobid ......", jobid);
						VehiclesData.addVehiclesData_Ref(TSASLogo.dbadapter, jobid,gp.trim());
						VehiclesData.addjobid_raw(TSASLogo.dbadapter, jobid, gp.trim(), 0, pc, 0);
					}
				}while (cs.moveToNext());
			}
		}
	}

	public Cursor getVehiclesPCU(AnyDBAdapter dbadapter,String vehicle_name) {		
		// Callers read only the first row's pcu.
		String sSelect = "SELECT pcu from vehicle_master WHERE vehicle_name=?";
		return  dbadapter.getDbObject().rawQuery(sSelect, new String[] { String.valueOf(vehicle_name) });
	}

	public void CreateNewGroup() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View textEntryView = layoutInflater.inflate(R.layout.createnewgrp, null);	     
		AlertDialog.Builder alert = new AlertDialog.Builder(this);	     
		alert.setView(textEntryView);	     
		alert.setTitle("Create Group");
		alert.setMessage("Enter New Group");

		// Set an EditText view to get user input 
		final EditText NewGrp = (EditText)textEntryView.findViewById(R.id.newgrp);	     
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {		      
				// Surrounding spaces are removed, so "  Bus  " is stored as "Bus".
				String newporup=NewGrp.getText().toString().trim();
				Log.v("newporup ......",newporup);	    	 
				// addVehiclesGroupData binds the name as one value, between "AUTODEF" and the
				// text "NULL".
				addVehiclesGroupData(TSASLogo.dbadapter,newporup);
			}
		});	     
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {											  			
			public void onClick(DialogInterface dialog, int whichButton) {			  
				dialog.cancel();
			}
		});	     
		alert.show();
	}

	private void addVehiclesGroupData(AnyDBAdapter dbadapter, String vehicle_group) {
		final  String query = "INSERT INTO vehicle_group"+" VALUES((SELECT max(sno) FROM vehicle_group)+1,?,?,?)";		 
		// The name is one bound value, so it may contain commas; "NULL" is bound as text and
		// marks the new group's free slot.
		String[] bindArgs  = { "AUTODEF", vehicle_group, "NULL" };
		Log.v("bindArgs.length ....... ", bindArgs.length+"");
		dbadapter.getDbObject().execSQL(query, bindArgs);
		// Reloads VehData and refreshes the list, so the new group appears at once; getCount then
		// reads the new array's length.
		ReadVehDataGroupWise();
		arrayadp.notifyDataSetChanged();
	}

	public void ReadVehDataGroupWise(){
		int i=0;
		// A null cursor leaves VehData as it was.
		final Cursor cs=VehiclesData.getAllVehiclesGroups(TSASLogo.dbadapter);
		String gp;
		if(cs!=null){
			// More than six groups add one padding entry at the end. For example, seven groups
			// give an array of eight, with index 7 holding four spaces; six groups give exactly
			// six entries.
			if(cs.getCount()>6 ){
				VehData=new String[cs.getCount()+1];
				VehData[cs.getCount()]="    ";
			}else{
				VehData=new String[cs.getCount()];
			}
			if(cs.moveToFirst()){
				do{
					gp=cs.getString(cs.getColumnIndex("group_type"));
					VehData[i]=gp.trim();
					i++;
				}while (cs.moveToNext());
			}
		}
	}

	/**
	 * BaseAdapter over VehData that keeps the last view bound for each position in sa. getItem
	 * hands out those views, and getCheckedTextView relies on that.
	 */
	class ArrayAdapter extends BaseAdapter
	{Context mContext;

	/**
	 * SparseArray.append falls back to put when a key is not larger than every key already stored,
	 * so a position's entry is replaced.
	 */
	SparseArray<View> sa=new SparseArray<View>();

	public ArrayAdapter(Context context, int id) {
		mContext = context;
	}

	public int getCount() {
		// Counts the padding entry too, so it appears as a row.
		return VehData.length;
	}

	public Object getItem(int position) {
		
		return sa.get(position);
	}

	/**
	 * A row is built only when no recycled view is passed in; every row, built or recycled, is
	 * bound to its position's group and mark and stored in sa under that position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView==null){  
			convertView = getLayoutInflater().inflate(R.layout.vehicle_checkbox_list, null) ;
		}
		String dv;
		dv = VehData[position];
		cb =(CheckedTextView)convertView.findViewById(R.id.check);
		cb.setText(dv);
		cb.setChecked(false);

		// Restores the mark on the selected row when rows are bound again after scrolling or
		// after returning from another screen.
		if (groupCount==1 && checkedGroup == position) {
			cb.setChecked(true);
			group = dv;
		}
		// Until the first tap, each bind checks the job's stored groups and marks this row when
		// one matches, ignoring case and surrounding spaces. For example, a stored " Cars " marks
		// the row "cars" and makes it the selection.
		if (!checkedFlag) {
			final Cursor cs = getGroupIntoDataBase(jobid);
			if (cs != null) {
				cs.moveToFirst();
				if (cs.getCount() > 0) {
					String vn;
					do {
						vn = cs.getString(cs.getColumnIndex("groupname"));
						if (dv.trim().equalsIgnoreCase(vn.trim())) {
							cb.setChecked(true);
							groupCount = 1;
							checkedGroup = position;
							group = cb != null && cb.getText() != null ? cb
									.getText().toString() : null;
							break;
						}
					} while (cs.moveToNext());
				}
				// The cursor is closed after each bind, so each row bound runs a new query.
				cs.close();
			}
		}
		sa.append(position, convertView);

		return convertView;
	}

	public long getItemId(int position) {
		// Every row gets id 0; the tap handlers use position instead.
		return 0;
	}
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	}
	public Cursor getGroupIntoDataBase(String jobid){
		// A null jobid is bound as the text "null" by String.valueOf.
		String query= "SELECT groupname from job_groups WHERE jobid=?";
		return TSASLogo.dbadapter.getDbObject().rawQuery(query, new String[] { String.valueOf(jobid) });
	}

	private Handler mHandler;
	private Runnable mRunnable;
	SimpleDateFormat formatter;
	/**
	 * Gates the clock loop; startUpdate sets it and onDestroy clears it.
	 */
	boolean mActive;
	/**
	 * The battery-blink thread; the receiver starts it at 20% or lower and interrupts it above
	 * 20%.
	 */
	Thread myThread;
	static AlertDialog alertDialog;

	@Override
	public void onDestroy() {
		// Undoes onCreate's setup: unregisters the battery receiver, stops the clock loop and
		// interrupts any blink thread.
		super.onDestroy();
		System.out.println("onDestroy called");
		unregisterReceiver(batteryStatus);
		mActive = false;
		mHandler.removeCallbacks(mRunnable);
		if (myThread != null)
			myThread.interrupt();
	}

	private void startUpdate() {
		// mActive must be true before the first post, or run would not repost itself.
		mActive = true;
		mHandler.post(mRunnable);
	}

	private void setupBattery() {
		batteryStatus = new BatteryStatus();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state as soon as it is registered.
		registerReceiver(batteryStatus, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, null);
	}

	/**
	 * Update battery visibility with toggling between blinkOn and blinkOff
	 */
	public void updateBatteryVisibility() {
		// Called from the blink thread, so the view change is posted to the UI thread. Each call
		// flips the widget, so one full blink takes two 500 ms ticks.
		runOnUiThread(new Runnable() {
			public void run() {
				if(blinkOn) {
					findViewById(R.id.widget).setVisibility(View.VISIBLE);                       
				} else {
					findViewById(R.id.widget).setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		});
	}

	class CountDownRunner implements Runnable{
		public void run() {
			// Catching InterruptedException clears the thread's interrupt status, so the catch
			// sets it again to end this loop.
			while(!Thread.currentThread().isInterrupted()){
				try {
					Thread.sleep(500);
					updateBatteryVisibility();
					Log.v("log_tag", "here the thread come for every half second " );
				}catch (InterruptedException e) {
					Log.e("log_tag", "Error s "+ e.toString());                 
					Thread.currentThread().interrupt();
				}catch (Exception e) {
					Log.e("log_tag", "Error is "+ e.toString()); 
				}               
			}
		}
	}

	class BatteryStatus extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Level and scale are read as floats before dividing; for example 150 of 200 gives 75.
			// A missing scale counts as 100.
			float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			bat_level = (int)((level / scale) * 100);
			charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;
			// Above 20%, any blink thread is interrupted and the screen mode is applied again.
			// Each bar shows above its own threshold; for example 65% shows bar40, bar60 and
			// bar80, hides bar100, and shows a green bar20.
			if(bat_level > 20) {
				if (myThread != null && myThread.isAlive()) {
					myThread.interrupt();
					TSASUtil.setScreenMode(SelectVehicleGroups.this, findViewById(R.id.widget), findViewById(R.id.curDate));
				}
				if(bat_level > 80) {
					findViewById(R.id.bar100).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				}
				if(bat_level > 60) {
					findViewById(R.id.bar80).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				}
				if(bat_level > 40) {
					findViewById(R.id.bar60).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				}
				if(bat_level > 20) {
					findViewById(R.id.bar40).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				}
				if(bat_level > 20) {
					((ImageView)findViewById(R.id.bar20)).setBackgroundResource
					(R.drawable.bar_green1);
					findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				}
				TextView text = (TextView)findViewById(R.id.batterytext);
				text.setText(bat_level + "%");
				text.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.bar100).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar80).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar60).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar40).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar20).setVisibility(View.VISIBLE);
				findViewById(R.id.bar20).setBackgroundResource(R.drawable.bar_red);

				TextView text = (TextView)findViewById(R.id.batterytext);
				text.setText(bat_level + "%");
				text.setVisibility(View.VISIBLE);

				// At 20% or below only a red bar20 shows, and a thread starts toggling the
				// battery widget every 500 ms unless one is running already.
				if (myThread == null || !myThread.isAlive()) {
					Runnable runnable =  new CountDownRunner();
					myThread = new Thread(runnable);
					myThread.start();
				}

			}
			// The charging icon follows EXTRA_STATUS, whichever battery branch ran.
			if(charging) {
				findViewById(R.id.charging).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.charging).setVisibility(View.INVISIBLE);
			}

			TextView text = (TextView)findViewById(R.id.batterytext);
			text.setText(bat_level + "%");
			text.setVisibility(View.VISIBLE);
		}
	}	

	private void clearFlags() {
		// for remove checkbox from previous selection 
		checkedGroup=-1;
		group=null;
		groupCount=0;
		insertFlag=-1;
		checkedFlag=false;
	}

	// for checking the back key
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so a prompt that onBackClick opens can be
		// answered before the screen closes.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			onBackClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onBackClick() {		
		// With no row ever tapped, or in settings mode, back simply leaves. A valid selection asks
		// to save. Otherwise, if the job already has a stored group, the user is offered to remove
		// it or pick another; with none stored, the screen leaves.
		if (checkedFlag) {
			if(moduleType!=null && moduleType.equalsIgnoreCase("settings")) {
				clearFlags();
				finish();
			}else if (checkedGroup > -1 && group != null && groupCount>0 && VehData!=null && VehData.length>checkedGroup) {
				createDialogSaveChanges("Save", "Do you want to save changes ?");
			} else {
				Cursor cs = getGroupIntoDataBase(jobid);
				if(cs!=null && cs.getCount()>0){
					cs.moveToFirst();
					// Only the first stored group's name is offered for removal, though
					// removeTotalDataFromSurveyID deletes every group row of the job.
					String vn = cs.getString(cs.getColumnIndex("groupname"));
					if(vn!=null){
						createDialogAddVehicles("TSAS Alert",vn, "No group is selected.\nDo you want to remove the current group: "+vn+",\n"+"from Survey-ID: " + jobid+"\n (or)\nadd new group ?");
					}else{
						clearFlags();
						finish();
					}
				}else{
					clearFlags();
					finish();
				}				
			}
		} else {
			clearFlags();
			finish();
		}
	}		
}
