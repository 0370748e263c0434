/*
 * Lets the user choose which vehicles belong to one vehicle group, shown as a checked list of
 * every name returned by VehiclesData.getAllVehiclesData. onCreate loads the names once into
 * VehData, and the inner adapter rebuilds each row's check from the vehicle_group table. A click
 * flips the check and then either frees that vehicle's row in vehicle_group, or fills a free slot
 * or a new row for it. When the screen was opened from settings, Back first clears and re-seeds
 * jobid_ref and jobid_raw for every job linked to the group.
 */
package com.bellebex.tsas.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bellebex.tsas.db.AnyDBAdapter;
import com.bellebex.tsas.db.VehiclesData;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.util.TSASUtil;

public class AddVehicleToGroup extends ListActivity{


	/**
	 * Trimmed vehicle names in cursor order. List positions index straight into this array, both
	 * in getView and in onListItemClick.
	 */
	String[] VehData = null;
	ArrayAdapter arrayadp = null;
	/**
	 * Group type taken from the "vehiclegroup" extra and trimmed once in onCreate. Every
	 * vehicle_group query here filters on it.
	 */
	String vehiclegroup = null;
	/**
	 * Set only when the "module_type" extra is present. onKeyDown compares it with "settings".
	 */
	String moduleType=null;
	   String surveyIdType =null;
	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The launching intent must carry a "vehiclegroup" string. It is read and trimmed with no
		// fallback.
		vehiclegroup = getIntent().getExtras().getString("vehiclegroup");
		vehiclegroup = vehiclegroup.trim();
		TSASUtil.setScreenMode(this,null,null);	
		
		
		Intent intent = getIntent();
		if (intent.hasExtra("module_type")) 
		    {
		    	moduleType = intent.getStringExtra("module_type");
		    }
		
		
		Cursor cs = VehiclesData.getAllVehiclesData(TSASLogo.dbadapter);
		if(cs!=null)
		{ int i = 0;
			
			// The array is sized from the row count, so each cursor row fills one slot in order.
			VehData = new String[cs.getCount()];
			if(cs.moveToFirst())
			{
				do {
					
					String vn = cs.getString(cs.getColumnIndex("vehicle_name"));
					VehData[i++] = vn.trim(); 
				
				} while(cs.moveToNext());
			}
		}
		arrayadp = new ArrayAdapter(AddVehicleToGroup.this, 0);
		setListAdapter(arrayadp);
	
	}

	/**
	 * Adapter over VehData. getItem and getItemId return fixed values, so the list works by
	 * position only.
	 */
	class ArrayAdapter extends BaseAdapter {
		Context mContext;
    	
		public ArrayAdapter(Context c, int id) {
			mContext = c;
			
		}
		
		public int getCount() {
			
			return VehData.length;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int pos, View arg1, ViewGroup arg2) {
			
			// A fresh row is inflated for every position and the recycled view is ignored, so each
			// row starts from the layout's own check state.
			View v = getLayoutInflater().inflate(R.layout.vehicle_checkbox_list, null);
			v.setBackgroundColor(Color.parseColor("#DDC7C7"));	
			String dv = VehData[pos];
			
			CheckedTextView cb = (CheckedTextView)v.findViewById(R.id.check);
			cb.setText(dv);

			// Check state is rebuilt from the database on every bind, with a cursor closed after
			// it. A toggle written in onListItemClick therefore shows after notifyDataSetChanged.
			// Names match ignoring case and surrounding spaces.
			Cursor cs = VehiclesData.getAllVehiclesGroupsData(TSASLogo.dbadapter, vehiclegroup);
			if(cs!=null)
			{
				if(cs.moveToFirst())
				{
					do {
						String vn = cs.getString(cs.getColumnIndex("vehicle_name"));
						
						if(dv.trim().equalsIgnoreCase(vn.trim()))
						{
							cb.setChecked(true);
							break;
						}
						
						
					} while(cs.moveToNext());
				}
				cs.close();
			}
			return v;
		}
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}
		
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      
	    super.onListItemClick(l, v, position, id);
	    
	    String Vehname = VehData[position].trim();
	   
	    // The value is packed as "AUTODEF,<group>,<vehicle>". After split(","), index 0 is bound
	    // as group_name and the last index as vehicle_name; group_type is bound from vehiclegroup
	    // itself, so a comma inside a group name shifts nothing.
	    Vehname = "AUTODEF"+","+vehiclegroup+","+Vehname;
	   
	    // The clicked view is the RelativeLayout inflated in getView, and its first child is taken
	    // as the CheckedTextView.
	    if( v != null && v instanceof RelativeLayout ) {
	        RelativeLayout rl = (RelativeLayout) v;
	        
	        if( rl != null && rl.getChildCount() > 0 ) {
	            CheckedTextView cv = (CheckedTextView)rl.getChildAt(0);
	            if( cv != null && cv instanceof CheckedTextView  ) {
            		// The on-screen check decides the direction: checked means remove and
            		// unchecked means add. The database write follows the visual toggle.
            		if (cv.isChecked() == true) 
            		{
            			cv.setChecked(false);            			
            			removeVehiclesGroupData(TSASLogo.dbadapter,Vehname);
            		}
	            	else 
	            	{
	            		cv.setChecked(true);
						addVehiclesGroupData(TSASLogo.dbadapter,Vehname);
					}
	            }
	        }
	    }
	    
	    arrayadp.notifyDataSetChanged();
	}
	
	/**
	 * Frees a vehicle's slot instead of deleting the row. The matching row keeps its sno and group
	 * columns and gets the text 'NULL' as vehicle_name, which addVehiclesGroupData later reuses.
	 * Example: "AUTODEF,G1,Bus" matches group_type G1, vehicle_name Bus and group_name AUTODEF.
	 * Nothing changes when no row matches.
	 */
	private void removeVehiclesGroupData(AnyDBAdapter dbadapter, String vehicle_group) {
		
    	String sSelect = "select vehicle_name from vehicle_group WHERE group_type=? AND vehicle_name=? AND group_name=?";
    	Cursor checknull = dbadapter.getDbObject().rawQuery(sSelect, new String[] { vehiclegroup.trim(), vehicle_group.substring(vehicle_group.lastIndexOf(",") + 1), vehicle_group.split(",")[0] });
   
    	if( checknull != null && checknull.getCount()>0 )
    	{
    		
    		// Only the count was needed, so the cursor is closed before the update runs.
    		checknull.close();
        	String[] bindArgs = vehicle_group.split(",");
  
        	String query ="UPDATE vehicle_group SET vehicle_name='NULL' "+
	   	               "WHERE group_type=? AND vehicle_name=? AND group_name=?";
        	   
        	 dbadapter.getDbObject().execSQL(query, new Object[] { vehiclegroup.trim(), bindArgs[bindArgs.length - 1], bindArgs[0] });
        	
    	}
    	
	}
	
    /**
     * Stores a vehicle in the group and prefers a freed 'NULL' slot over a new row. Example: if G1
     * has 'NULL' slots at sno 4 and 7, Bus goes into sno 4. If there are none and max(sno) is 9, a
     * new row with sno 10 is inserted.
     */
    private void addVehiclesGroupData(AnyDBAdapter dbadapter, String vehicle_group) {
    	
    	String sSelect = "select vehicle_name from vehicle_group WHERE group_type=? AND vehicle_name='NULL'";
    	Cursor checknull = dbadapter.getDbObject().rawQuery(sSelect, new String[] { vehiclegroup.trim() });
    	Log.v("checknull......",""+checknull.getCount());
    	
    	
    	
    	
    	// This second query only logs the group's current vehicle names. Its result decides
    	// nothing.
    	String sSelect1= "select vehicle_name from vehicle_group WHERE group_type=?";
    	Cursor checknull1 = dbadapter.getDbObject().rawQuery(sSelect1, new String[] { vehiclegroup.trim() });
    	Log.v("checknull1 .....",""+checknull1.getCount());
    	if(checknull1!=null)
    	{
    		if(checknull1.moveToFirst())
    		{
    			do
    			{
    				String gp="";
    					gp = checknull1.getString(checknull1.getColumnIndex("vehicle_name"));
    					Log.v("GP ..........",gp);
    			}  while (checknull1.moveToNext());
    			
    		}
    	}
    	
    	
    	 if(checknull != null)
	    	
	    	{
	    		if(checknull.getCount()>0)
	    		{
	     String[] bindArgs = vehicle_group.split(",");
	   
	     String query ="UPDATE vehicle_group SET vehicle_name=? "+
	   	               "WHERE sno=(SELECT min(sno) FROM vehicle_group WHERE group_type=? AND vehicle_name='NULL')";
	     Log.v("QUERY ..........",query);
	     // Only the first row of this group type whose vehicle_name is 'NULL' receives the
	     // vehicle name.
	     dbadapter.getDbObject().execSQL(query, new Object[] { bindArgs[bindArgs.length - 1], vehiclegroup.trim() });
	    		}
	    		else{
	    				
	    			// The new sno is the current max(sno) + 1. The three bound values fill the
	    			// remaining columns positionally. On an empty table max(sno) is NULL, and so
	    			// is the sum.
	    			String query = "INSERT INTO vehicle_group VALUES((SELECT max(sno) FROM vehicle_group)+1,?,?,?)";
	        	   	String[] bindArgs = vehicle_group.split(",");
	        	   	
	        	   	Log.v("bindArgs.length ....... ",""+bindArgs.length);
	        	   	
	        	   	// Bound in order as "AUTODEF", the group type, and the vehicle name.
	        	   	dbadapter.getDbObject().execSQL(query, new Object[] { bindArgs[0], vehiclegroup.trim(), bindArgs[bindArgs.length - 1] });
	    			
	    			
	    		}
	    		
			}	
   
    }
    
    
    /**
     * Back in the settings flow refreshes every linked job first, then falls through to the
     * default key handling, which closes the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    			if(moduleType!=null&&moduleType.equalsIgnoreCase("settings"))
    			 {
    			 	onBackClick(); 
    			 }
                
            }
    	 return super.onKeyDown(keyCode, event);
           
        }
    
    private void onBackClick()
 	{
		updateSurveyDetails();
 }
    
    private void clearFlags() {
		
	}

	/**
	 * Handles each job listed in job_groups under this group name. All jobid_ref and jobid_raw
	 * rows of that job are deleted and then rebuilt from the group's current vehicles, so a
	 * removed vehicle drops out of the job and an added one enters it. Nothing happens when no job
	 * uses the group.
	 */
	private void updateSurveyDetails()
    {
     	String query  = "SELECT jobid FROM job_groups WHERE groupname=?";
    	Cursor cursor = TSASLogo.dbadapter.getDbObject().rawQuery(query, new String[] { vehiclegroup });
    	if((cursor != null) && (cursor.getCount()>0))
    	{
    		String surveyId;
    		cursor.moveToFirst();
    		
    		do
    		{
    			surveyId =  cursor.getString(cursor.getColumnIndex("jobid"));
    			 
    	    	query = "DELETE FROM jobid_ref WHERE jobid=?";
    	    	TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[] { surveyId });
    	    	
    	    	query = "DELETE FROM jobid_raw WHERE jobid=?";
    	    	TSASLogo.dbadapter.getDbObject().execSQL(query, new Object[] { surveyId });
        		
    	    	updateGroupDataToSurveyID(surveyId);
    		}
    		while(cursor.moveToNext());
    		
    		clearFlags();
    	}
    }

    
    

	/**
	 * Adds each group vehicle to the job unless jobid_ref already lists it. pcu comes from
	 * vehicle_master as text parsed to float; a vehicle with no master row has no PCU and is
	 * skipped. A free 'NULL' slot left by a removal is no vehicle and is skipped.
	 */
	public void updateGroupDataToSurveyID(String jobid) {

		Cursor cs = VehiclesData.getAllVehiclesGroupsData(TSASLogo.dbadapter, vehiclegroup);
		String pcu1 = null;
		
		if(cs!=null)
		{
			if(cs.moveToFirst())
			{
				do {
					
					String gp = cs.getString(cs.getColumnIndex("vehicle_name"));
					Log.v("gp ...... ",gp);
					gp  = gp.trim();
					
					Log.v("gp ...... ",gp);
					
					String query = "SELECT vehicle_name FROM jobid_ref WHERE vehicle_name=? AND jobid=?";
					Cursor checkveh_name = TSASLogo.dbadapter.getDbObject().rawQuery(query, new String[] { gp, jobid });  
					Log.v("query .... ",query);
					Log.v("checkveh_name.getCount() .... ",""+checkveh_name.getCount());
					if(checkveh_name.getCount()==0 && !gp.equalsIgnoreCase("NULL"))
					{
						
						Cursor pcu = getVehiclesPCU(TSASLogo.dbadapter, gp.trim());
						
						pcu1 = null;
						if(pcu!=null)
						{
							if(pcu.moveToFirst())
							{
								pcu1 = pcu.getString(pcu.getColumnIndex("pcu"));
							}
						}
						if(pcu1 == null)
						{
							// In a do-while, continue jumps to the moveToNext test, so the loop
							// still advances to the next group row.
							continue;
						}
						
						Log.v("pcu1 ...... ",pcu1);
						
						 // The PCU text must parse as a float. The parsed value goes into the raw
						 // row along with two zero values.
						 float pc = Float.parseFloat(pcu1.trim());
						 
						 Log.v("jobid ......",jobid);
						 
						 VehiclesData.addVehiclesData_Ref(TSASLogo.dbadapter, jobid, gp.trim());
						 VehiclesData.addjobid_raw(TSASLogo.dbadapter, jobid, gp.trim(), 0, pc, 0.0f);
						
					}
					 
				} while(cs.moveToNext());
			}
		}
		
	}
	
    /**
     * Returns an open cursor on vehicle_master's pcu column for one vehicle name. The caller reads
     * the first row and owns the cursor.
     */
    public Cursor getVehiclesPCU(AnyDBAdapter  dbadapter,String vehicle_name) {

        String sSelect = "SELECT pcu from vehicle_master WHERE vehicle_name=?";
        return dbadapter.getDbObject().rawQuery(sSelect, new String[] { vehicle_name });
        
    }
	
   @Override
    protected void onResume()
    {
   	super.onResume();
   	// Screen mode is reapplied on every resume, not only in onCreate.
   	TSASUtil.setScreenMode(AddVehicleToGroup.this,null,null);	
    }
 
	
}
