/*
 * Builds and seeds the survey schema through an AnyDBAdapter and provides static helpers that read
 * and write the per-job count tables. createRequireddata is the entry point: when recreate is set
 * it first drops every table, then creates each table only if missing and fills vehicle_master,
 * vehicle_group and sync_settings only while those tables are empty, so it can run on every start
 * without duplicating seed rows. The seed arrays hold comma-separated rows whose fields map in
 * order onto table columns. All writes use "(SELECT max(sno) FROM t)+1" as the key, which in
 * SQLite becomes NULL on an empty table, so the first row gets an automatically assigned key.
 */
package com.bellebex.tsas.db;

import android.database.Cursor;

import com.bellebex.tsas.textspeech.TSASLogo;

public class VehiclesData {

    /**
     * When true, createRequireddata drops all tables before rebuilding them, which also wipes
     * saved jobs and counts.
     */
    public boolean recreate = false;

public VehiclesData(){

}

    public VehiclesData(AnyDBAdapter dbadapter){

    }

    /**
     * Each entry splits on commas into the seven vehicle_master columns after sno: name, alias,
     * image name, pcu, group type, toll, movement. For example, "Mini Bus,Mini Bus,Mini
     * Bus,1.5,Passenger,Yes,Fast" stores pcu 1.5, grouptype Passenger, toll Yes and movement Fast.
     * Values must not contain commas, or the split would shift the columns.
     */
    private String vehicles_data[] = new String[]{
            "2 Whlr,2 Whlr,2 Whlr,0.5,Passenger,No,Fast",
            "3 Whlr Auto,3 Whlr Auto,3 Whlr Auto,1,Passenger,No,Fast",
            "4 Whlr ShareAuto,4 Whlr ShareAuto,4 Whlr ShareAuto,1,Passenger,No,Fast",
            "Car-Jeep-taxi,Car-Jeep-taxi,Car-Jeep-taxi,1,Passenger,Yes,Fast",
            "Mini Bus,Mini Bus,Mini Bus,1.5,Passenger,Yes,Fast",
            "School Bus,School Bus,School Bus,1.5,Passenger,Yes,Fast",
            "Govt-Bus,Govt-Bus,Govt-Bus,3,Passenger,No,Fast",
            "Pvt-Bus,Pvt-Bus,Pvt-Bus,3,Passenger,Yes,Fast",
            "No Toll-Bus,No Toll-Bus,No Toll-Bus,3,Passenger,No,Fast",

            "LCV-(6-wheel),LCV-(6-wheel),LCV-(6-wheel),1.5,Goods,Yes,Fast",
            "LCV-(4-wheel),LCV-(4-wheel),LCV-(4-wheel),1.5,Goods,Yes,Fast",
            "LCV-(3-wheel),LCV-(3-wheel),LCV-(3-wheel),1,Goods,Yes,Fast",
            "No Toll-LCV,No Toll-LCV,No Toll-LCV,1.5,Goods,No,Fast",
            "2 Axle Truck,2 Axle Truck,2 Axle Truck,3,Goods,Yes,Fast",
            "3 Axle Truck,3 Axle Truck,3 Axle Truck,3,Goods,Yes,Fast",
            "No Toll-Truck,No Toll-Truck,No Toll-Truck,3,Goods,No,Fast",
            "MAV,MAV,MAV,4.5,Goods,Yes,Fast",
            "MAV-More,MAV-More,MAV-More,4.5,Goods,Yes,Fast",
            "JCB,JCB,JCB,4.5,Goods,Yes,Fast",
            "Tractor-Trailor,Tractor-Trailor,Tractor-Trailor,4.5,Goods,No,Fast",
            "Tractor,Tractor,Tractor,1.5,Goods,No,Fast",

            "Cycle,Cycle,Cycle,0.5,Passenger,No,Slow",
            "Cycle-Rickshaw,Cycle-Rickshaw,Cycle-Rickshaw,2,Passenger,No,Slow",
            "Bullock cart,Bullock cart,Bullock cart,8,Passenger,No,Slow",
            "Horse cart,Horse cart,Horse cart,4,Passenger,No,Slow",
            "Camel Cart,Camel Cart,Camel Cart,4,Passenger,No,Slow",
            "Animal Drawn,Animal Drawn,Animal Drawn,4,Passenger,No,Slow",

            "Car-Jeep-Private,Car-Jeep-Private,Car-Jeep-Private,1,Passenger,Yes,Fast",
            "No Toll-Car,No Toll-Car,No Toll-Car,1,Passenger,No,Fast",
            "Police Car,Police Car,Police Car,1,Passenger,No,Fast",
            "Ambulance,Ambulance,Ambulance,1.5,Passenger,No,Fast"



    };

    /**
     * Each entry splits into vehicle_group's group_name, group_type and vehicle_name; the vehicle
     * names follow vehicles_data in the same order, and group_type is what getAllVehiclesGroups
     * lists.
     */
    private String vehicle_group[] = new String[]{
            "AUTODEF,Passenger,2 Whlr",
            "AUTODEF,Passenger,3 Whlr Auto",
            "AUTODEF,Passenger,4 Whlr ShareAuto",
            "AUTODEF,Passenger,Car-Jeep-taxi",
            "AUTODEF,Passenger,Mini Bus",
            "AUTODEF,Passenger,School Bus",
            "AUTODEF,Passenger,Govt-Bus",
            "AUTODEF,Passenger,Pvt-Bus",
            "AUTODEF,Passenger,No Toll-Bus",

            "AUTODEF,Goods,LCV-(6-wheel)",
            "AUTODEF,Goods,LCV-(4-wheel)",
            "AUTODEF,Goods,LCV-(3-wheel)",
            "AUTODEF,Goods,No Toll-LCV",
            "AUTODEF,Goods,2 Axle Truck",
            "AUTODEF,Goods,3 Axle Truck",
            "AUTODEF,Goods,No Toll-Truck",
            "AUTODEF,Goods,MAV",
            "AUTODEF,Goods,MAV-More",
            "AUTODEF,Goods,JCB",
            "AUTODEF,Goods,Tractor-Trailor",
            "AUTODEF,Goods,Tractor",

            "AUTODEF,Passenger,Cycle",
            "AUTODEF,Passenger,Cycle-Rickshaw",
            "AUTODEF,Passenger,Bullock cart",
            "AUTODEF,Passenger,Horse cart",
            "AUTODEF,Passenger,Camel Cart",
            "AUTODEF,Passenger,Animal Drawn",

            "AUTODEF,Passenger,Car-Jeep-Private",
            "AUTODEF,Passenger,No Toll-Car",
            "AUTODEF,Passenger,Police Car",
            "AUTODEF,Passenger,Ambulance",



    };


    /**
     * Returns the count of all tables in sqlite_master, not just the ones this class creates.
     */
    public int presentTablesCount(AnyDBAdapter dbadapter){
       return getTablesCount(dbadapter);
    }
    /**
     * Exceptions from dropping, creating or seeding are printed and swallowed, so a failure
     * part-way leaves any tables and rows made up to that point.
     */
    public void createRequireddata(AnyDBAdapter dbadapter) {

        if(recreate){
            try {
                DropTables(dbadapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        System.out.println("TABLES COUNT : "+getTablesCount(dbadapter));
        try{

            // Both branches run the same steps; each step checks for existing tables or rows
            // itself, so the result does not depend on the count.
            if(getTablesCount(dbadapter)>1){

                createRequiredTables(dbadapter);
                addVehiclesData(dbadapter);
                addVehiclesGroupData(dbadapter);
                addSyncSettings(dbadapter);

            }else{
                createRequiredTables(dbadapter);
                addVehiclesData(dbadapter);
                addVehiclesGroupData(dbadapter);
                addSyncSettings(dbadapter);

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Every statement uses IF EXISTS, so dropping a table that was never created does not throw.
     */
    private void DropTables(AnyDBAdapter dbadapter) throws Exception {

        String table_device_master = "DROP TABLE IF EXISTS device_master ";
        dbadapter.getDbObject().execSQL(table_device_master);
        String table_vehicle_master = "DROP TABLE IF EXISTS vehicle_master ";
        dbadapter.getDbObject().execSQL(table_vehicle_master);

        String groups_db = "DROP TABLE IF EXISTS job_groups ";
        dbadapter.getDbObject().execSQL(groups_db);

        String jobid_ref_file = "DROP TABLE IF EXISTS jobid_ref ";
        dbadapter.getDbObject().execSQL(jobid_ref_file);

        String Sync_settings = "DROP TABLE IF EXISTS sync_settings ";
        TSASLogo.dbadapter.getDbObject().execSQL(Sync_settings);

        String jobid_raw = "DROP TABLE IF EXISTS jobid_raw ";
        dbadapter.getDbObject().execSQL(jobid_raw);

        String table_vehicle_group_master = "DROP TABLE IF EXISTS vehicle_group_master ";
        dbadapter.getDbObject().execSQL(table_vehicle_group_master);

        String jobdetails = "DROP TABLE IF EXISTS job_details ";
        dbadapter.getDbObject().execSQL(jobdetails);

        String mailid_db = "DROP TABLE IF EXISTS mail_details ";
        dbadapter.getDbObject().execSQL(mailid_db);

        String table_vehicle_group = "DROP TABLE IF EXISTS vehicle_group ";
        dbadapter.getDbObject().execSQL(table_vehicle_group);


        String jobid_timestamp_count = "DROP TABLE IF EXISTS jobid_raw_timestamp_count ";
        dbadapter.getDbObject().execSQL(jobid_timestamp_count);

        String sync_to_server = "DROP TABLE IF EXISTS sync_to_server ";
        dbadapter.getDbObject().execSQL(sync_to_server);

        String sync_processed = "DROP TABLE IF EXISTS sync_processed ";
        dbadapter.getDbObject().execSQL(sync_processed);


    }

    /**
     * Creates the schema used by the static helpers below; IF NOT EXISTS leaves existing tables
     * and their data untouched. In jobid_raw the down_ columns hold a second direction's count and
     * PCU alongside the main ones.
     */
    private void createRequiredTables(AnyDBAdapter dbadapter)throws Exception {

        String table_device_master = "CREATE TABLE IF NOT EXISTS device_master  (sno INTEGER PRIMARY KEY, login_password VARCHAR UNIQUE); ";
        dbadapter.getDbObject().execSQL(table_device_master);

        String table_vehicle_master = "CREATE TABLE IF NOT EXISTS vehicle_master  (sno INTEGER PRIMARY KEY, vehicle_name VARCHAR UNIQUE, vehicle_alias VARCHAR,vehicle_image_name VARCHAR,pcu FLOAT,grouptype VARCHAR,toll VARCHAR, movement VARCHAR); ";
        dbadapter.getDbObject().execSQL(table_vehicle_master);


        String table_vehicle_group_master = "CREATE TABLE IF NOT EXISTS vehicle_group_master (sno INTEGER PRIMARY KEY, group_name VARCHAR UNIQUE ,group_type VARCHAR)";
        dbadapter.getDbObject().execSQL(table_vehicle_group_master);

        String maildetails = "CREATE TABLE IF NOT EXISTS mail_details (sno INTEGER PRIMARY KEY, mailid VARCHAR UNIQUE)";
        dbadapter.getDbObject().execSQL(maildetails);

        String syncdetails = "CREATE TABLE IF NOT EXISTS sync_settings (sno INTEGER PRIMARY KEY, status VARCHAR,hrs INTEGER,min INTEGER)";
        dbadapter.getDbObject().execSQL(syncdetails);

        String groups = "CREATE TABLE IF NOT EXISTS job_groups (sno INTEGER PRIMARY KEY, jobid VARCHAR, groupname VARCHAR)";
        dbadapter.getDbObject().execSQL(groups);

        String table_vehicle_group =  "CREATE TABLE IF NOT EXISTS vehicle_group (sno INTEGER PRIMARY KEY, group_name VARCHAR ,group_type VARCHAR,vehicle_name VARCHAR) ";
        dbadapter.getDbObject().execSQL(table_vehicle_group);

        String jobid_timestamp_count = "CREATE TABLE IF NOT EXISTS jobid_raw_timestamp_count (sno INTEGER PRIMARY KEY, jobid VARCHAR ,vehicle_name VARCHAR,vehicle_cnt INTEGER,dt NUMERIC, only_dt NUMERIC,survey_direction VARCHAR) ";
        dbadapter.getDbObject().execSQL(jobid_timestamp_count);

        String job_detail = "CREATE TABLE IF NOT EXISTS job_details (sno INTEGER PRIMARY KEY, jobid VARCHAR , roadname VARCHAR , from_location VARCHAR, to_location VARCHAR, direction VARCHAR ,chainage VARCHAR, weather VARCHAR , created_date NUMERIC, work_start_date NUMERIC, work_start_only_dt NUMERIC) ";
        dbadapter.getDbObject().execSQL(job_detail);

        String jobid_ref_file = "CREATE TABLE IF NOT EXISTS jobid_ref (sno INTEGER PRIMARY KEY , jobid VARCHAR , vehicle_name VARCHAR) ";
        dbadapter.getDbObject().execSQL(jobid_ref_file);

        String jobid_raw =  "CREATE TABLE IF NOT EXISTS jobid_raw (sno INTEGER PRIMARY KEY , jobid VARCHAR , vehicle_name VARCHAR , vehicle_cnt INTEGER , pcu FLOAT , total_pcu FLOAT,vehicle_order INT,down_vehicle_cnt INTEGER, down_total_pcu FLOAT) " ;
        dbadapter.getDbObject().execSQL(jobid_raw);

        String sync_to_server = "CREATE TABLE IF NOT EXISTS sync_to_server (sno INTEGER PRIMARY KEY, lastsync NUMERIC,successful VARCHAR,completed VARCHAR) ";
        dbadapter.getDbObject().execSQL(sync_to_server);

        String sync_processed = "CREATE TABLE IF NOT EXISTS sync_processed (id INTEGER PRIMARY KEY,progress VARCHAR) ";
        dbadapter.getDbObject().execSQL(sync_processed);

    }

    /**
     * Seeds only when vehicle_master has no rows, so vehicles already stored are never duplicated;
     * this also keeps the UNIQUE vehicle_name from rejecting repeated inserts.
     */
    private void addVehiclesData(AnyDBAdapter dbadapter){
        String query = "SELECT * FROM vehicle_master";
         Cursor cursor = dbadapter.getDbObject().rawQuery(query, null);
        if(cursor==null ||(cursor!=null && cursor.getCount()<1)){
            // On the first insert max(sno) is NULL, so the key becomes NULL and SQLite assigns
            // one; after that each row gets the previous highest sno plus one.
            query = "INSERT INTO vehicle_master VALUES((SELECT max(sno) FROM vehicle_master)+1,?,?,?,?,?,?,?)";
            for (int i = 0; i < vehicles_data.length;i++) {
                String[] bindArgs = splitdata(vehicles_data[i]);
                // String bind values such as "1.5" are stored as numbers in the FLOAT pcu column
                // through SQLite type affinity.
                dbadapter.getDbObject().execSQL(query,bindArgs);
            }
        }
        if(cursor!=null) cursor.close();

    }

    /**
     * Inserts one default row with status 'False' and hrs and min set to 0, but only when
     * sync_settings is empty.
     */
    private void addSyncSettings(AnyDBAdapter dbadapter) {

        String query = "SELECT * FROM sync_settings";

        Cursor cursor = dbadapter.getDbObject().rawQuery(query, null);
        if(cursor==null ||(cursor!=null && cursor.getCount()<1)) {

            String inquery ="INSERT INTO sync_settings VALUES((SELECT max(sno) FROM sync_settings)+1,'False','0','0')";

            dbadapter.getDbObject().execSQL(inquery);
        }
        if(cursor!=null) cursor.close();

    }

    /**
     * Records that a vehicle type belongs to a job; no check is made for an existing pair, so
     * calling it twice stores two rows.
     */
    public static void addVehiclesData_Ref(AnyDBAdapter dbadapter,String jobid, String vehname){

        String query = "INSERT INTO jobid_ref VALUES((SELECT max(sno) FROM jobid_Ref)+1,?,?)";
        dbadapter.getDbObject().execSQL(query, new String[]{String.valueOf(jobid), String.valueOf(vehname)});

    }

    /**
     * The same count and total PCU go into both the main and the down_ columns, and vehicle_order
     * is fixed at 0. Numbers are sent as strings, so pcu 1.5f is bound as "1.5" and stored as a
     * number by column affinity.
     */
    public static void addjobid_raw(AnyDBAdapter dbadapter,String jobid, String vehname,int cnt,float pcu,float total_pcu){

        String query = "INSERT INTO jobid_raw VALUES((SELECT max(sno) FROM jobid_raw)+1,?,?,?,?,?,'0',?,?)";
        dbadapter.getDbObject().execSQL(query, new String[]{String.valueOf(jobid), String.valueOf(vehname),
                String.valueOf(cnt), String.valueOf(pcu), String.valueOf(total_pcu),
                String.valueOf(cnt), String.valueOf(total_pcu)});

    }


    private void addVehiclesGroupData(AnyDBAdapter dbadapter){

        String query = "SELECT * FROM vehicle_group";
        Cursor cursor = dbadapter.getDbObject().rawQuery(query, null);
        if(cursor==null ||(cursor!=null && cursor.getCount()<1)){
            query = "INSERT INTO vehicle_group VALUES((SELECT max(sno) FROM vehicle_group)+1,?,?,?)";

            for (int i = 0; i < vehicle_group.length;i++) {
                String[] bindArgs = splitdata(vehicle_group[i]);
                dbadapter.getDbObject().execSQL(query,bindArgs);
            }
        }
        if(cursor!=null) cursor.close();
    }
    /**
     * String.split drops trailing empty fields, so a row ending in commas would bind fewer values
     * than the INSERT expects.
     */
    private String[] splitdata(String _data) {
        return _data.split(",");
    }

    /**
     * Counts all rows in sqlite_master of type table, which includes tables created by other code
     * on the same database, not only this schema.
     */
    public int getTablesCount(AnyDBAdapter dbadapter){
        int cnt=0;
        String sSelect = "SELECT name from sqlite_master WHERE type='table'";
        Cursor cursor = dbadapter.getDbObject().rawQuery(sSelect, null);

        if(cursor !=null){
            cnt=cursor.getCount();
            cursor.close();
        }
        return cnt;

    }

    /**
     * Returns an open cursor that the caller must close; columns are vehicle_name then pcu.
     */
    public static Cursor getAllVehiclesData(AnyDBAdapter dbadapter){
        String sSelect = "SELECT vehicle_name,pcu from vehicle_master";

        return dbadapter.getDbObject().rawQuery(sSelect, null);
    }

    /**
     * Rows for one job sorted by vehicle_order; rows that share an order value come back in no
     * order fixed by the query. The caller closes the cursor.
     */
    public static Cursor getAllrawData(AnyDBAdapter dbadapter,String jobid){
        String sSelect = "SELECT vehicle_name,vehicle_cnt,"
                + "pcu,total_pcu,down_vehicle_cnt,down_total_pcu from jobid_raw WHERE jobid=? ORDER BY vehicle_order ASC";

        return dbadapter.getDbObject().rawQuery(sSelect, new String[]{String.valueOf(jobid)});
    }

    /**
     * LIMIT 1 returns at most one row even if the job holds several rows for that vehicle.
     */
    public static Cursor getVehiclerawData(AnyDBAdapter dbadapter,String jobid, String vehicleName){
        String sSelect = "SELECT vehicle_name,vehicle_cnt,"
                + "pcu,total_pcu,down_vehicle_cnt,down_total_pcu from jobid_raw WHERE jobid=? AND vehicle_name=? LIMIT 1";

        return dbadapter.getDbObject().rawQuery(sSelect, new String[]{String.valueOf(jobid), String.valueOf(vehicleName)});
    }

    /**
     * One row per distinct group_type, such as Passenger and Goods from the seed data.
     */
    public static Cursor getAllVehiclesGroups(AnyDBAdapter dbadapter){
        String sSelect = "select distinct group_type from vehicle_group";
        return dbadapter.getDbObject().rawQuery(sSelect, null);
    }

    /**
     * Lists the vehicle names seeded under the given group_type; the caller closes the cursor.
     */
    public static Cursor getAllVehiclesGroupsData(AnyDBAdapter dbadapter,String vehiclegroup){
        String sSelect = "select vehicle_name from vehicle_group WHERE group_type=?";
        return dbadapter.getDbObject().rawQuery(sSelect, new String[]{String.valueOf(vehiclegroup)});
    }

    public static Cursor getAllJobID_Ref_Data(AnyDBAdapter dbadapter, String jobid){
        String sSelect  = "SELECT vehicle_name from jobid_ref WHERE jobid=?";
        return dbadapter.getDbObject().rawQuery(sSelect, new String[]{String.valueOf(jobid)});

    }

    /**
     * Adds one time-stamped count event; bind order follows the table columns jobid, vehicle_name,
     * vehicle_cnt, dt, only_dt, survey_direction.
     */
    public static void insertJobidVehicleData(AnyDBAdapter dbadapter,String jobid,String vehicle_name,String dt,int vehicle_count,String onlyDate,String direction) {
        String insert_t_query =  "INSERT INTO jobid_raw_timestamp_count VALUES((SELECT max(sno) FROM jobid_raw_timestamp_count)+1, ?,?,?,?,?,?)";
        dbadapter.getDbObject().execSQL(insert_t_query, new String[]{String.valueOf(jobid), String.valueOf(vehicle_name),
                String.valueOf(vehicle_count), String.valueOf(dt), String.valueOf(onlyDate), String.valueOf(direction)});
    }

    /**
     * Only direction is used: it deletes the row with the highest sno recorded for that direction,
     * which is the latest event in that direction. A null direction deletes nothing.
     */
    public static void updateJobidVehicleData(AnyDBAdapter dbadapter,String jobid,String vehicle_name,String dt,int vehicle_count,String onlyDate,String direction){
        if(direction!=null){

            String delete_t_query = "DELETE FROM jobid_raw_timestamp_count WHERE sno= (SELECT max(sno) FROM jobid_raw_timestamp_count WHERE survey_direction=?)";
            dbadapter.getDbObject().execSQL(delete_t_query, new String[]{direction});

        }
    }

    /**
     * Deletes the newest event across all directions; on an empty table the subquery yields NULL,
     * so no row matches and nothing is deleted.
     */
    public static void deleteJobidVehicleData(AnyDBAdapter dbadapter) {
        String delete_t_query = "DELETE FROM jobid_raw_timestamp_count WHERE sno = " +
                "(SELECT MAX(sno) FROM jobid_raw_timestamp_count);";
        dbadapter.getDbObject().execSQL(delete_t_query);
    }

}
