package com.bellebex.tsas.textspeech;

import android.database.Cursor;

import com.bellebex.tsas.db.VehiclesData;

public class ReadVehicleData {
	
	/**
	 *  Returns the Veh Count and Total PCU values of the vehicles of the given JOBID,
	 *  restricted to and ordered by the vehicles of the JOBID's reference data
	 */

	public static String[] readVehicleData(String jobid){

		String[] Data1 = null;
		String[] Data2 = null;

		// this is used to get all the data related to Particular JobID from DB
		Cursor cs1 = VehiclesData.getAllrawData(TSASLogo.dbadapter, jobid);

		// following logic is used to create string value and create an array based on jobid only
		if (cs1 != null) {
			Data1 = new String[cs1.getCount()];
			int i = 0;
			if (cs1.moveToFirst()) {

				do {
					String vn = cs1.getString(cs1.getColumnIndex("vehicle_name"));
					String cnt = cs1.getString(cs1.getColumnIndex("vehicle_cnt"));
					String pcu = cs1.getString(cs1.getColumnIndex("pcu"));

					String totalpcu = cs1.getString(cs1.getColumnIndex("total_pcu"));
					String downCnt = cs1.getString(cs1.getColumnIndex("down_vehicle_cnt"));
					String totalDownpcu = cs1.getString(cs1.getColumnIndex("down_total_pcu"));

					// VehicleName, Count, PCU, Total PCU, Down Count, Down Total PCU
					String finalString = vn.trim()+","+cnt.trim()+","+pcu.trim()+","+totalpcu.trim()+","+downCnt+","+totalDownpcu;
					// The vehicle name must stay the first field, because InsertionOfTwoArrays
					// matches rows on field 0.
					Data1[i] = finalString.trim();
					i += 1;
				} while (cs1.moveToNext());
			}
			cs1.close();
		}



		// this is used to get the vehicle names of the reference data of the JobID
		Cursor cs = VehiclesData.getAllJobID_Ref_Data(TSASLogo.dbadapter,jobid);
		if(cs!=null){
			int i=0;
			Data2 = new String[cs.getCount()];
			if (cs.moveToFirst()) {
				do {
					String vehicleName = cs.getString(cs.getColumnIndex("vehicle_name"));
					Data2[i] = vehicleName.trim();
					i += 1;
				} while (cs.moveToNext());
			}
		}

		// The result has one slot per reference row. Matches fill it in reference order, and each
		// unmatched reference vehicle leaves a trailing null.
		String[] DATA = InsertionOfTwoArrays.insertionOfTwoArrays(Data1,Data2,cs.getCount());
		cs.close();

		return DATA;

	}

	
	/**
	 * Returns one vehicle's row for the JOBID in the same comma format as readVehicleData, or null
	 * when the cursor is null or empty.
	 */
	public static String readVehicleData2(String jobid,String VehicleName){
		
		String finalString = null;
		
		Cursor cs1=VehiclesData.getVehiclerawData(TSASLogo.dbadapter, jobid,VehicleName);
		if(cs1!=null){
			int i=0;
		
			if (cs1.moveToFirst()) {
				do {
					String vn = cs1.getString(cs1.getColumnIndex("vehicle_name"));
					String cnt = cs1.getString(cs1.getColumnIndex("vehicle_cnt"));
					String pcu = cs1.getString(cs1.getColumnIndex("pcu"));
					
					String totalpcu = cs1.getString(cs1.getColumnIndex("total_pcu"));
					String downCnt = cs1.getString(cs1.getColumnIndex("down_vehicle_cnt"));
					String totalDownpcu = cs1.getString(cs1.getColumnIndex("down_total_pcu"));
									
					// Each pass overwrites finalString, so with several matching rows only the
					// last one is returned.
					finalString = vn.trim()+","+cnt.trim()+","+pcu.trim()+","+totalpcu.trim()+","+downCnt+","+totalDownpcu;
					finalString = finalString.trim();
					i += 1;
				} while (cs1.moveToNext());
			}
			cs1.close();
		}

		return finalString;
		
	}
	
	
}
