/*
 * Drives the report screens on top of a real app database and checks what they show and export.
 * Helpers seed a survey into job_details, jobid_ref and jobid_raw, then record taps either through
 * the counting code or as timed rows. openReport walks Home, then Reports, then a report kind,
 * then the survey list. The rows, cells and days helpers read the screens. Tests for the full,
 * daily and hourly reports compare tables, then export and check both the file and the share
 * intent. Each test starts at home and stores the home screen in a field before seeding, because
 * openReport relies on that field.
 */
package com.bellebex.tsas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bellebex.tsas.db.VehiclesData;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.SelectJobID;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.textspeech.UpdateDataBase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportsTest extends AppTestBase {

    /**
     * One hour in milliseconds; day and hour boundaries in the tests are built as start plus
     * multiples of it.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Minute precision, the form in which survey starts are stored and in which daily report
     * headers show them, so expected header text is built with this same formatter.
     */
    private final SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Set by each test before openReport is used, since navigation always begins from this screen.
     */
    private TSASHomeScreenActivity home;

    /** Stores a survey as Survey Setup does and returns its start, to the minute. */
    private long survey(String jobid, long start, String... vehicles) throws Exception {
        // Truncates the start to the minute, so the stored start and the returned value agree even
        // though the caller's time has seconds.
        String started = minutes.format(new Date(start));
        // The serial number is one more than the current maximum, and the last three columns all
        // receive the same start text.
        TSASLogo.dbadapter.getDbObject().execSQL("INSERT INTO job_details VALUES((SELECT max(sno) FROM job_details)+1,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{jobid, "NH 44", "Hosur", "Krishnagiri", "Up", "12/400", "Clear", started, started, started});
        for (String vehicle : vehicles) {
            // The vehicle must have a vehicle_master row, because its PCU is read from the first
            // row of this cursor.
            Cursor pcu = TSASLogo.dbadapter.getDbObject().rawQuery("SELECT pcu FROM vehicle_master WHERE vehicle_name=?", new String[]{vehicle});
            pcu.moveToFirst();
            VehiclesData.addVehiclesData_Ref(TSASLogo.dbadapter, jobid, vehicle);
            VehiclesData.addjobid_raw(TSASLogo.dbadapter, jobid, vehicle, 0, pcu.getFloat(0), 0);
            pcu.close();
        }
        // Parsing the formatted text back drops the seconds; for example a start at 10:15:42
        // returns the time of 10:15:00, which later day and hour boundaries are measured from.
        return minutes.parse(started).getTime();
    }

    /** Counts one vehicle now, as the counting screen does. */
    private void tap(String jobid, String vehicle, String direction) {
        Cursor c = VehiclesData.getVehiclerawData(TSASLogo.dbadapter, jobid, vehicle);
        c.moveToFirst();
        // Joins the first six columns of the vehicle's raw row with commas, the row form that
        // UpdateDataBase.Change receives.
        String row = c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3) + "," + c.getString(4) + "," + c.getString(5);
        c.close();
        // Passes a count of one in the given direction, so three calls add three to the counts.
        UpdateDataBase.Change(vehicle, row, jobid, 1, direction);
    }

    /** Records a tap at the given time. */
    private void tapAt(String jobid, String vehicle, String direction, long when) {
        Date at = new Date(when);
        // The tap time is stored to the second, with a separate day string, so a test can place
        // taps inside chosen days and hours.
        VehiclesData.insertJobidVehicleData(TSASLogo.dbadapter, jobid, vehicle,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at), 1, new SimpleDateFormat("yyyy-MM-dd").format(at), direction);
    }

    /** Reports on the home screen, then the report kind of the given frame, then the survey. */
    private Activity openReport(int frame, String jobid) {
        // On the home screen frame3 opens Reports; on the reports screen the tests use frame1 for
        // the full, frame2 for the daily and frame3 for the hourly report.
        home.findViewById(R.id.frame3).findViewById(R.id.home_btn_image).performClick();
        Activity reports = next(home);
        reports.findViewById(frame).findViewById(R.id.home_btn_image).performClick();
        SelectJobID select = next(reports);
        // Picking the survey opens the report itself for the full report, or the working days list
        // for the daily and hourly reports.
        return next(pick(select, jobid));
    }

    /** Taps the row of a list screen that shows the text and returns the screen. */
    private static Activity pick(Activity screen, String text) {
        ListView list = ((ListActivity) screen).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                // The click passes the position as both position and id, and uses a freshly built
                // row view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return screen;
            }
        }
        // Fails the test when no row shows exactly the text, instead of clicking a wrong row.
        throw new AssertionError("no row " + text);
    }

    /** The days that a working days list shows. */
    private static String[] days(Activity dates) {
        ListView list = ((ListActivity) dates).getListView();
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = String.valueOf(list.getItemAtPosition(i));
        return items;
    }

    /** The six columns of each row of a full or daily report. */
    private static String[][] rows(ListView list) {
        // The six column views, in the order vehicle name, PCU, up count, up total PCU, down
        // count, down total PCU.
        int[] ids = {R.id.TextView01, R.id.TextView02, R.id.TextView03, R.id.TextView04, R.id.TextView05, R.id.TextView06};
        String[][] rows = new String[list.getCount()][6];
        for (int i = 0; i < rows.length; i++) {
            // Builds each row from the adapter with no recycled view, so the check does not depend
            // on which rows are on screen.
            View row = list.getAdapter().getView(i, null, list);
            for (int j = 0; j < 6; j++)
                rows[i][j] = ((TextView) row.findViewById(ids[j])).getText().toString();
        }
        return rows;
    }

    /**
     * Text of each child of a table row, in order; every child must be a TextView.
     */
    private static String[] cells(ViewGroup row) {
        String[] cells = new String[row.getChildCount()];
        for (int i = 0; i < cells.length; i++)
            cells[i] = ((TextView) row.getChildAt(i)).getText().toString();
        return cells;
    }

    /** Exports, checks the offered share of the file and returns the file's text. */
    private String exportAndShare(Activity report, String folder, String name) throws Exception {
        // Expected export location: TSAS_REPORTS, then the given folder, then the file name, under
        // external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "TSAS_REPORTS/" + folder + "/" + name);
        click(report, R.id.export_data);
        // The export dialog must show the absolute path in double quotes.
        assertTrue(dialogMessage().contains("File Path: \"" + file.getAbsolutePath() + "\""));
        // Confirming the dialog, then idling, lets the share start; the next started activity must
        // be a chooser that wraps an ACTION_SEND of the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Reads the file with the platform default charset so its whole text can be compared.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fullReportShowsCountsAndExports() throws Exception {
        home = startAtHome();
        survey("NH44-F", System.currentTimeMillis(), "Car-Jeep-taxi", "Govt-Bus");
        tap("NH44-F", "Car-Jeep-taxi", "up");
        tap("NH44-F", "Car-Jeep-taxi", "up");
        tap("NH44-F", "Car-Jeep-taxi", "down");
        tap("NH44-F", "Govt-Bus", "down");
        Activity report = openReport(R.id.frame1, "NH44-F");
        assertEquals("Survey ID : NH44-F\n Full Report", ((TextView) report.findViewById(R.id.jobid_header)).getText().toString());
        // Each row is name, PCU, up count, up PCU, down count, down PCU; two up taps and one down
        // tap on a PCU 1 car give 2, 2, 1, 1, and one down bus at PCU 3 gives 0, 0, 1, 3.
        String[][] expected = {{"Car-Jeep-taxi", "1", "2", "2", "1", "1"}, {"Govt-Bus", "3", "0", "0", "1", "3"}};
        assertArrayEquals(expected, rows((ListView) report.findViewById(R.id.jobidreport)));

        // With storage removed the export must refuse with a message and write nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(report, R.id.export_data);
        assertEquals("File not exported due to sd card removed", dialogMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The export is tab-separated, with a header line and the same cells as the screen, one
        // line per vehicle.
        assertEquals("Vehicle Name\tVehicle PCU\tVehicle Count - Up\tTotal PCU - Up\tVehicle Count - Down\tTotal PCU - Down\n"
                        + "Car-Jeep-taxi\t1\t2\t2\t1\t1\nGovt-Bus\t3\t0\t0\t1\t3\n",
                exportAndShare(report, "complete/NH44-F", "NH44-F_complete.xls"));
    }

    @Test
    public void dailyReportListsDaysAndShowsTheDayByDirection() throws Exception {
        home = startAtHome();
        long now = System.currentTimeMillis();
        survey("D-NEW", now, "Car-Jeep-taxi");
        // Starting 30 hours ago, the survey has one complete day and a second day still running.
        long start = survey("D-OLD", now - 30 * HOUR, "Car-Jeep-taxi", "Govt-Bus", "Tractor");
        // The taps at start plus 1, 2, 3 and 20 hours fall in Day 1; the bus tap at start plus 25
        // hours falls in Day 2 and must not count.
        tapAt("D-OLD", "Car-Jeep-taxi", "up", start + HOUR);
        tapAt("D-OLD", "Car-Jeep-taxi", "up", start + 20 * HOUR);
        tapAt("D-OLD", "Car-Jeep-taxi", "down", start + 2 * HOUR);
        tapAt("D-OLD", "Govt-Bus", "up", start + 3 * HOUR);
        tapAt("D-OLD", "Govt-Bus", "up", start + 25 * HOUR);

        Activity today = openReport(R.id.frame2, "D-NEW");
        // A survey started now has only a running first day, and opening that day with no taps
        // gives a no-data dialog.
        assertArrayEquals(new String[]{"Day 1 Running"}, days(today));
        next(pick(today, "Day 1 Running"));
        assertEquals("No Data for the Survey-ID D-NEW on Day 1 Running",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        Activity old = openReport(R.id.frame2, "D-OLD");
        // Completed days are plain, and the day containing now is marked Running.
        assertArrayEquals(new String[]{"Day 1", "Day 2 Running"}, days(old));
        Activity day = next(pick(old, "Day 1"));
        // Day 1 runs from the stored start to exactly 24 hours later, both shown to the minute.
        assertEquals("From : " + minutes.format(new Date(start)) + "\nTo : " + minutes.format(new Date(start + 24 * HOUR))
                + "\nReport Type : Day 1", ((TextView) day.findViewById(R.id.daily_report_header_one)).getText().toString());
        // Daily totals show as decimals when a vehicle was counted (two up cars at PCU 1 give
        // 2.0), and as 0 otherwise; Tractor has no taps and shows only its PCU.
        String[][] expected = {{"Car-Jeep-taxi", "1", "2", "2.0", "1", "1.0"}, {"Govt-Bus", "3", "1", "3.0", "0", "0"},
                {"Tractor", "1.5", "0", "0", "0", "0"}};
        assertArrayEquals(expected, rows((ListView) day.findViewById(R.id.daily_veh_data)));

        // Daily exports begin with survey details and end with a blank line and the vehicle table.
        String file = exportAndShare(day, "daily/D-OLD", "D-OLD_Day 1_daily.xls");
        assertTrue(file.startsWith("Id : D-OLD\t Road Name :  NH 44\t"));
        assertTrue(file.endsWith("\n\nVehicle Name\tVehicle PCU\tVehicle Count - Up\tTotal PCU - Up\tVehicle Count - Down\tTotal PCU - Down\n"
                + "Car-Jeep-taxi\t1\t2\t2.0\t1\t1.0\nGovt-Bus\t3\t1\t3.0\t0\t0\nTractor\t1.5\t0\t0\t0\t0\n"));
    }

    @Test
    public void hourlyReportCountsEachTapInItsHourAndDirection() throws Exception {
        home = startAtHome();
        // Starting two hours ago keeps the survey on its first, running day.
        long start = survey("H-1", System.currentTimeMillis() - 2 * HOUR, "Car-Jeep-taxi", "Govt-Bus");
        tapAt("H-1", "Car-Jeep-taxi", "up", start + 10 * 60 * 1000);
        tapAt("H-1", "Car-Jeep-taxi", "up", start + 50 * 60 * 1000);
        tapAt("H-1", "Car-Jeep-taxi", "down", start + 90 * 60 * 1000);
        // Hours are counted from the start, so a tap 5 hours and 1 second in falls in hour 6, and
        // one exactly 3 hours in falls in hour 4, the later of the two intervals it borders.
        tapAt("H-1", "Govt-Bus", "down", start + 5 * HOUR + 1000);
        tapAt("H-1", "Govt-Bus", "up", start + 3 * HOUR);

        Activity dates = openReport(R.id.frame3, "H-1");
        assertArrayEquals(new String[]{"Day 1 Running"}, days(dates));
        Activity day = next(pick(dates, "Day 1 Running"));
        String[] titles = {"Time Interval", "Car-Jeep-taxi - Up", "Car-Jeep-taxi - Down", "Govt-Bus - Up", "Govt-Bus - Down"};
        TableLayout header = (TableLayout) ((ViewGroup) day.findViewById(R.id.header_layout)).getChildAt(0);
        assertArrayEquals(titles, cells((TableRow) header.getChildAt(0)));

        TableLayout table = (TableLayout) ((ViewGroup) day.findViewById(R.id.hourly_layout)).getChildAt(0);
        // The table has 25 children; the loop checks children 1 to 24, one per hour of the day.
        assertEquals(25, table.getChildCount());
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        StringBuilder lines = new StringBuilder();
        for (int hour = 1; hour <= 24; hour++) {
            String[] row = cells((TableRow) table.getChildAt(hour));
            // Each interval runs from start plus hour minus one to start plus hour, in hours and
            // minutes; for example with a 10:15 start, row 1 is 10:15 - 11:15.
            String interval = hhmm.format(new Date(start + (hour - 1) * HOUR)) + " - " + hhmm.format(new Date(start + hour * HOUR));
            // Column order is interval, then up and down for each survey vehicle; the taps give 2
            // car ups in hour 1, 1 car down in hour 2, a bus up in hour 4 and a bus down in hour
            // 6.
            String[] expected = {interval, hour == 1 ? "2" : "0", hour == 2 ? "1" : "0", hour == 4 ? "1" : "0", hour == 6 ? "1" : "0"};
            assertArrayEquals(expected, row);
            // Export lines are the same cells separated by tabs, each ending with a tab before the
            // newline.
            lines.append(String.join("\t", expected)).append("\t\n");
        }

        String file = exportAndShare(day, "hourly/H-1", "H-1_Day 1 Running_hourly.xls");
        // The hourly file ends with a blank line, the title row and the 24 interval rows.
        assertTrue(file.endsWith("\n\n" + String.join("\t", titles) + "\t\n" + lines));
    }

    @Test
    public void dailyReportGivesAVehicleWithoutMasterRowNoOtherVehiclesPcu() throws Exception {
        home = startAtHome();
        long start = survey("D-X", System.currentTimeMillis(), "Govt-Bus");
        // These vehicles get raw rows with PCU 2 but no vehicle_master row and no ref row.
        VehiclesData.addjobid_raw(TSASLogo.dbadapter, "D-X", "Horse-Van", 0, 2, 0);
        VehiclesData.addjobid_raw(TSASLogo.dbadapter, "D-X", "Animal-Van", 0, 2, 0);
        tapAt("D-X", "Govt-Bus", "up", start);
        tapAt("D-X", "Horse-Van", "down", start);
        Activity day = next(pick(openReport(R.id.frame2, "D-X"), "Day 1 Running"));
        // Horse-Van's single down tap gives a count of 1 with PCU 0 and total 0.0, so it gets none
        // of Govt-Bus's 3; untapped Animal-Van stays at zero.
        String[][] expected = {{"Govt-Bus", "3", "1", "3.0", "0", "0"}, {"Horse-Van", "0", "0", "0", "1", "0.0"},
                {"Animal-Van", "0", "0", "0", "0", "0"}};
        assertArrayEquals(expected, rows((ListView) day.findViewById(R.id.daily_veh_data)));
    }

    @Test
    public void workingDaysOfASurveyWithAnUnreadableStartAreEmpty() throws Exception {
        home = startAtHome();
        // The start columns hold text in a day/month/year form instead of the year-first minute
        // form that survey() stores.
        TSASLogo.dbadapter.getDbObject().execSQL("INSERT INTO job_details VALUES((SELECT max(sno) FROM job_details)+1,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{"U-1", "NH 44", "Hosur", "Krishnagiri", "Up", "12/400", "Clear", "18/12/2026", "18/12/2026", "18/12/2026"});
        // Such a start gives no working days, so both the daily and the hourly day lists stay
        // empty.
        assertArrayEquals(new String[0], days(openReport(R.id.frame2, "U-1")));
        assertArrayEquals(new String[0], days(openReport(R.id.frame3, "U-1")));
    }

    @Test
    public void reportScreensStopBlinkingAndTheirClockWhenLeft() throws Exception {
        home = startAtHome();
        long start = survey("B-1", System.currentTimeMillis(), "Car-Jeep-taxi");
        tapAt("B-1", "Car-Jeep-taxi", "up", start);
        home.findViewById(R.id.frame3).findViewById(R.id.home_btn_image).performClick();
        ActivityController<? extends Activity> reports = nextScreen(home);
        // Opens each report kind in turn from the same reports screen and checks it through the
        // base class helper.
        for (int frame : new int[]{R.id.frame1, R.id.frame2, R.id.frame3}) {
            reports.get().findViewById(frame).findViewById(R.id.home_btn_image).performClick();
            ActivityController<? extends Activity> screen = nextScreen(pick(next(reports.get()), "B-1"));
            // The full report has no day list; for the daily and hourly reports the day screen is
            // checked first, then the day list under it.
            if (frame != R.id.frame1)
                assertBatteryAndClockEndWithScreen(nextScreen(pick(screen.get(), "Day 1 Running")));
            assertBatteryAndClockEndWithScreen(screen);
        }
        // The reports menu is checked last, after every screen opened from it.
        assertBatteryAndClockEndWithScreen(reports);
    }
}
