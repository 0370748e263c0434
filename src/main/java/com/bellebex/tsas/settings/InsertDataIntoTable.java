package com.bellebex.tsas.settings;

import android.database.Cursor;
import android.util.Log;

import com.bellebex.tsas.db.AnyDBAdapter;
import com.bellebex.tsas.db.VehiclesData;
import com.bellebex.tsas.textspeech.TSASLogo;

public class InsertDataIntoTable 
{
	/**
	 * The constructor does all the work. With status 0 it sets SelectVehicleGroups.SVG.status from
	 * the vehicles of the group. With status 1 it links the vehicle to the job. Other status
	 * values do nothing.
	 */
	public InsertDataIntoTable(String vehiclegroup,String jobid, int status)
	{
		// The name is trimmed once here, so queries match names stored without surrounding spaces.
		vehiclegroup=vehiclegroup.trim();
		String pcu1=null;
		if(status == 0)
		{
			Cursor vgroups = VehiclesData.getAllVehiclesGroupsData(TSASLogo.dbadapter,vehiclegroup);
			String gp 		 = "";
			if(vgroups != null)
			{
				int count=vgroups.getCount();
				int Nullcount=0;
				
				if (vgroups.moveToFirst())
				{
					do
					{
						gp = vgroups.getString(vgroups.getColumnIndex("vehicle_name"));
						gp=gp.trim();
						Log.v("gp ...... ", gp );
						if(gp.equalsIgnoreCase("NULL")) //if it is a null column it increases the null count
						{
							Nullcount++;
							// These per-row values are overwritten after the loop. Only the
							// all-NULL check below decides the final status.
							SelectVehicleGroups.SVG.status=1;
						}
						else
						{
							SelectVehicleGroups.SVG.status=0;
						}
						
	 				}while(vgroups.moveToNext());
				}
				
				// status is 1 only when every vehicle of the group is a NULL entry
				if(count > 0 && Nullcount==count)
				{
					SelectVehicleGroups.SVG.status=1;
				}
				else
				{
					SelectVehicleGroups.SVG.status=0;
				}
				vgroups.close();
			}
		}
		else
			if(status == 1)
			{
				Cursor checkveh_name = TSASLogo.dbadapter.getDbObject().rawQuery("SELECT vehicle_name FROM jobid_ref WHERE vehicle_name=? AND jobid=?", new String[] { vehiclegroup, String.valueOf(jobid) });
				// Rows are inserted only when this vehicle is not yet linked to this job in
				// jobid_ref, so a repeated call adds nothing.
				if(checkveh_name.getCount() == 0)
				{
					Cursor pcu = getVehiclesPCU(TSASLogo.dbadapter,vehiclegroup.trim());
					if(pcu != null && pcu.moveToFirst())
					{
						pcu1 =  pcu.getString(pcu.getColumnIndex("pcu"));
					}
					if(pcu != null)
						pcu.close();
					// The PCU text comes from the first vehicle_master row with this name and is
					// parsed as a float, e.g. "1.5" gives 1.5F. A vehicle without such a row has
					// no PCU and is not linked.
					if(pcu1 != null)
					{
						float pc=Float.parseFloat(pcu1.trim());
						VehiclesData.addVehiclesData_Ref(TSASLogo.dbadapter,jobid,vehiclegroup.trim());
						VehiclesData.addjobid_raw(TSASLogo.dbadapter, jobid, vehiclegroup.trim(), 0, pc, 0.0F);
					}
				}
				checkveh_name.close();
			}
	
	}
	public Cursor getVehiclesPCU(AnyDBAdapter dbadapter,String vehicle_name)
	{
		String sSelect 	=	"SELECT pcu from vehicle_master WHERE vehicle_name=?";
		return dbadapter.getDbObject().rawQuery(sSelect, new String[] { String.valueOf(vehicle_name) });
	}

}
