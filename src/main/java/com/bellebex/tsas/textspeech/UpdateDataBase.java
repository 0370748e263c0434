package com.bellebex.tsas.textspeech;

import android.database.Cursor;

import com.bellebex.tsas.db.VehiclesData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps the per-direction counts of a survey's vehicles in jobid_raw and records each tap in
 * jobid_raw_timestamp_count.
 */
public class UpdateDataBase {

	/**
	 * Returns "count,pcu" summed over the job's vehicles for the direction ("up" or "down").
	 */
	public static String GetTotal(String jobid, String direction)
	{
		String columns = "down".equalsIgnoreCase(direction) ? "SUM(down_vehicle_cnt),SUM(down_total_pcu)"
				: "SUM(vehicle_cnt),SUM(total_pcu)";
		String total = "0,0";
		Cursor cursor = TSASLogo.dbadapter.getDbObject().rawQuery("SELECT " + columns
				+ " FROM jobid_raw WHERE jobid=?", new String[]{jobid});
		if (cursor.moveToFirst() && !cursor.isNull(0))
			total = cursor.getInt(0) + "," + cursor.getFloat(1);
		cursor.close();
		return total;
	}

	/**
	 * Adds count to the vehicle's count for the direction, sets its total PCU to the new count
	 * times its PCU and records the tap. dataStr is the row
	 * "name,count,pcu,total,downCount,downTotal" of ReadVehicleData.
	 */
	public static void Change(String vehicle, String dataStr, String jobid, int count, String direction)
	{
		update(vehicle, dataStr, jobid, count, direction);
		Date now = new Date();
		VehiclesData.insertJobidVehicleData(TSASLogo.dbadapter, jobid, vehicle,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now), count,
				new SimpleDateFormat("yyyy-MM-dd").format(now), direction);
	}

	/**
	 * Applies the negative count and removes the newest tap of the direction.
	 */
	public static void changeOnUndo(String vehicle, String dataStr, String jobid, int count, String direction)
	{
		update(vehicle, dataStr, jobid, count, direction);
		VehiclesData.updateJobidVehicleData(TSASLogo.dbadapter, jobid, vehicle, null, count, null, direction);
	}

	private static void update(String vehicle, String dataStr, String jobid, int count, String direction)
	{
		String[] fields = dataStr.split(",");
		boolean down = "down".equalsIgnoreCase(direction);
		int newCount = Integer.parseInt(fields[down ? 4 : 1].trim()) + count;
		float totalPcu = newCount * Float.parseFloat(fields[2].trim());
		String columns = down ? "down_vehicle_cnt=?,down_total_pcu=?" : "vehicle_cnt=?,total_pcu=?";
		TSASLogo.dbadapter.getDbObject().execSQL("UPDATE jobid_raw SET " + columns
				+ " WHERE jobid=? AND vehicle_name=?",
				new Object[]{newCount, totalPcu, jobid, vehicle.trim()});
	}
}
