/*
 * Drives the settings screens from the home screen and checks their effect on windows, the
 * screensettings.txt file and the database. feature() opens the screen behind a frame's button,
 * and dialog, press and the list helpers work with the newest alert dialog and freshly built list
 * rows. storeSurvey writes a survey into job_details, job_groups, jobid_ref and jobid_raw
 * directly, so tests can check that group edits rebuild surveys and that clear data empties them.
 * Database results are read through DatabaseHandler.getDetails, taking the first column of each
 * row.
 */
package com.bellebex.tsas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.tsas.db.DatabaseHandler;
import com.bellebex.tsas.settings.AddVehicleToGroup;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASLogo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsTest extends AppTestBase {

    /** Home, then Settings. */
    private Activity settings() {
        // On the home screen frame4 opens Settings; inside it frame1 is display mode, frame2
        // vehicle settings and frame4 other settings.
        return feature(startAtHome(), R.id.frame4);
    }

    /** Taps the feature button in the given frame and opens the screen it starts. */
    private Activity feature(Activity screen, int frame) {
        screen.findViewById(frame).findViewById(R.id.home_btn_image).performClick();
        // Returns the screen that the button starts, as next() gives it.
        return next(screen);
    }

    private static AlertDialog dialog() {
        // The newest shown alert dialog; helpers act on it, so each step must open its dialog
        // before pressing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling after the click runs work the button posted, such as a following dialog or a list
        // refresh.
        idle();
    }

    private static View row(ListView list, int position) {
        // A new row view from the adapter with no recycled view, so rows off screen can be read
        // and clicked too.
        return list.getAdapter().getView(position, null, list);
    }

    private static CheckedTextView check(ListView list, int position) {
        // Group and vehicle rows show their name and checked state in the CheckedTextView with id
        // check.
        return (CheckedTextView) row(list, position).findViewById(R.id.check);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Counts from the adapter rather than the list view, so every row is read.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(check(list, i).getText().toString());
        return names;
    }

    private static void tap(ListView list, int position) {
        // Clicks the row with id 0 and idles, so the list reflects the change before it is
        // checked.
        list.performItemClick(row(list, position), position, 0);
        idle();
    }

    private List<String> column(String query) {
        List<String> values = new ArrayList<>();
        // Takes the first column of each result row; for a count(*) query that is one string such
        // as "0".
        for (List<String> r : new DatabaseHandler(app).getDetails(query))
            values.add(r.get(0));
        return values;
    }

    private static boolean fullScreen(Activity a) {
        // True when the window has the full screen flag set.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private String screenFile() throws Exception {
        try (BufferedReader r = new BufferedReader(new FileReader(new File(app.getFilesDir(), "screensettings.txt")))) {
            // Only the first line is read; the display tests expect it to be "Full" or "Normal".
            return r.readLine();
        }
    }

    /** A survey that uses the group, stored as the survey setup stores it. */
    private static void storeSurvey(String jobid, String group) {
        android.database.sqlite.SQLiteDatabase db = TSASLogo.dbadapter.getDbObject();
        // Serial number is one more than the current maximum; every start column gets the same
        // fixed time.
        db.execSQL("INSERT INTO job_details VALUES((SELECT max(sno) FROM job_details)+1,?,'NH4','A','B','Forward','12','Sunny','2026-01-01 10:00','2026-01-01 10:00','2026-01-01 10:00')", new Object[]{jobid});
        db.execSQL("INSERT INTO job_groups VALUES((SELECT max(sno) FROM jobid_raw)+1,?,?)", new Object[]{jobid, group});
        // The ref rows list every vehicle of the group.
        db.execSQL("INSERT INTO jobid_ref (jobid,vehicle_name) SELECT ?,vehicle_name FROM vehicle_group WHERE group_type=?", new Object[]{jobid, group});
        // The join with vehicle_master supplies each vehicle's PCU, so a group vehicle with no
        // master row gets no raw row; all counts start at zero.
        db.execSQL("INSERT INTO jobid_raw (jobid,vehicle_name,vehicle_cnt,pcu,total_pcu,vehicle_order,down_vehicle_cnt,down_total_pcu)"
                + " SELECT ?,g.vehicle_name,0,m.pcu,0,'0',0,0 FROM vehicle_group g JOIN vehicle_master m ON m.vehicle_name=g.vehicle_name WHERE g.group_type=?", new Object[]{jobid, group});
    }

    @Test
    public void displayModeIsWrittenAppliedAndKeptForTheNextStart() throws Exception {
        Activity display = feature(settings(), R.id.frame1);
        click(display, R.id.fullScreen);
        assertEquals("Full", screenFile());
        // Full mode is stored, sets the window flag and shows the widget; Normal reverses all
        // three.
        assertTrue(fullScreen(display));
        assertEquals(View.VISIBLE, display.findViewById(R.id.widget).getVisibility());
        click(display, R.id.normalScreen);
        assertEquals("Normal", screenFile());
        assertFalse(fullScreen(display));
        assertEquals(View.GONE, display.findViewById(R.id.widget).getVisibility());

        click(display, R.id.fullScreen);
        // Reopening from a fresh home screen checks that the stored mode is applied at start and
        // preselects the Full button.
        Activity settings = settings();
        assertTrue(fullScreen(settings));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.widget).getVisibility());
        assertTrue(((android.widget.RadioButton) feature(settings, R.id.frame1).findViewById(R.id.fullScreen)).isChecked());
    }

    @Test
    public void settingsScreensStopBlinkingAndTheirClockWhenLeft() throws Exception {
        Activity home = startAtHome();
        home.findViewById(R.id.frame4).findViewById(R.id.home_btn_image).performClick();
        ActivityController<? extends Activity> settings = nextScreen(home);
        // Within vehicle settings frame3 opens the PCU list, which is checked before its parent
        // screen.
        settings.get().findViewById(R.id.frame2).findViewById(R.id.home_btn_image).performClick();
        ActivityController<? extends Activity> vehicleSettings = nextScreen(settings.get());
        vehicleSettings.get().findViewById(R.id.frame3).findViewById(R.id.home_btn_image).performClick();
        assertBatteryAndClockEndWithScreen(nextScreen(vehicleSettings.get()));
        assertBatteryAndClockEndWithScreen(vehicleSettings);
        // Display mode and other settings are each checked as they are left, then the settings
        // screen itself.
        for (int frame : new int[] {R.id.frame1, R.id.frame4}) {
            settings.get().findViewById(frame).findViewById(R.id.home_btn_image).performClick();
            assertBatteryAndClockEndWithScreen(nextScreen(settings.get()));
        }
        assertBatteryAndClockEndWithScreen(settings);
    }

    @Test
    public void vehicleGroupsAreListedCreatedEditedAndSurveysRebuilt() {
        Activity vehicleSettings = feature(settings(), R.id.frame2);
        // Vehicle settings hides its frame1 button.
        assertEquals(View.GONE, vehicleSettings.findViewById(R.id.frame1).getVisibility());
        Activity groups = feature(vehicleSettings, R.id.frame2);
        ListView list = groups.findViewById(R.id.grplist);
        assertEquals(Arrays.asList("Passenger", "Goods"), names(list));

        // Group names are taken as typed, so a name with a comma stays one group.
        click(groups, R.id.newgrp);
        ((EditText) dialog().findViewById(R.id.newgrp)).setText("Bikes");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Passenger", "Goods", "Bikes"), names(list));
        click(groups, R.id.newgrp);
        ((EditText) dialog().findViewById(R.id.newgrp)).setText("Cars, Vans");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Passenger", "Goods", "Bikes", "Cars, Vans"), names(list));
        tap(list, 3);
        AddVehicleToGroup carsAndVans = next(groups);
        // Tapping rows 0 and 1 of the member list adds the first two vehicles in list order to the
        // new group at once.
        tap(carsAndVans.getListView(), 0);
        tap(carsAndVans.getListView(), 1);
        assertEquals(Arrays.asList("2 Whlr", "3 Whlr Auto"), column("SELECT vehicle_name FROM vehicle_group WHERE group_type='Cars, Vans'"));

        storeSurvey("J1", "Passenger");
        storeSurvey("J2", "Goods");
        // Passenger lists all 31 vehicles, with its 19 members checked.
        tap(list, 0);
        AddVehicleToGroup members = next(groups);
        ListView vehicles = members.getListView();
        List<String> all = names(vehicles);
        assertEquals(31, all.size());
        int checked = 0;
        for (int i = 0; i < all.size(); i++)
            if (check(vehicles, i).isChecked()) checked++;
        assertEquals(19, checked);
        assertTrue(check(vehicles, all.indexOf("Cycle")).isChecked());
        assertFalse(check(vehicles, all.indexOf("MAV")).isChecked());

        // Each tap toggles a vehicle and is written to vehicle_group right away: MAV joins
        // Passenger and 2 Whlr leaves.
        tap(vehicles, all.indexOf("MAV"));
        tap(vehicles, all.indexOf("2 Whlr"));
        assertTrue(check(vehicles, all.indexOf("MAV")).isChecked());
        assertFalse(check(vehicles, all.indexOf("2 Whlr")).isChecked());
        List<String> passenger = column("SELECT vehicle_name FROM vehicle_group WHERE group_type='Passenger'");
        assertTrue(passenger.contains("MAV"));
        assertFalse(passenger.contains("2 Whlr"));

        // A group vehicle that vehicle_master no longer lists has no PCU and is left out
        TSASLogo.dbadapter.getDbObject().execSQL("INSERT INTO vehicle_group VALUES(0,'AUTODEF','Passenger','Old Van')");
        // Leaving the member list rebuilds surveys that use the group: J1 keeps 19 vehicles (19
        // plus MAV minus 2 Whlr), MAV gets its master PCU of 4.5, and Goods survey J2 keeps its
        // 12.
        members.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        List<String> j1 = column("SELECT vehicle_name FROM jobid_ref WHERE jobid='J1'");
        assertFalse(j1.contains("Old Van"));
        assertEquals(19, j1.size());
        assertTrue(j1.contains("MAV"));
        assertFalse(j1.contains("2 Whlr"));
        assertFalse(j1.contains("NULL"));
        assertEquals(Arrays.asList("4.5"), column("SELECT pcu FROM jobid_raw WHERE jobid='J1' AND vehicle_name='MAV'"));
        assertEquals(19, column("SELECT vehicle_name FROM jobid_raw WHERE jobid='J1'").size());
        assertEquals(12, column("SELECT vehicle_name FROM jobid_ref WHERE jobid='J2'").size());
        groups.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void changePcuUpdatesTheVehicleAndTheList() throws Exception {
        Activity pcu = feature(feature(settings(), R.id.frame2), R.id.frame3);
        ListView list = pcu.findViewById(R.id.pculist);
        assertEquals(31, list.getAdapter().getCount());
        int cycle = -1;
        for (int i = 0; i < 31; i++)
            if (((TextView) row(list, i).findViewById(R.id.TextView01)).getText().toString().equals("Cycle")) cycle = i;
        assertEquals("0.5", ((TextView) row(list, cycle).findViewById(R.id.TextView02)).getText().toString());

        list.performItemClick(row(list, cycle), cycle, cycle);
        // The dialog is prefilled with the current PCU, and an empty new value is rejected.
        assertEquals("0.5", ((EditText) dialog().findViewById(R.id.OldPcu)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> dialogMessage().equals("Please enter a valid PCU"));
        assertEquals("Please enter a valid PCU", dialogMessage());
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        assertEquals(Arrays.asList("0.5"), column("SELECT pcu FROM vehicle_master WHERE vehicle_name='Cycle'"));

        list.performItemClick(row(list, cycle), cycle, cycle);
        ((EditText) dialog().findViewById(R.id.NewPcu)).setText("0.75");
        press(AlertDialog.BUTTON_POSITIVE);
        // Waits up to about 15 seconds, sleeping and idling in turn, until the success message
        // appears.
        for (int i = 0; i < 1500 && !dialogMessage().equals("PCU Factor Changed Sucessfully"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("PCU Factor Changed Sucessfully", dialogMessage());
        assertEquals(Arrays.asList("0.75"), column("SELECT pcu FROM vehicle_master WHERE vehicle_name='Cycle'"));
        // A fresh row view shows the new PCU, so the list data was updated as well as the table.
        assertEquals("0.75", ((TextView) row(list, cycle).findViewById(R.id.TextView02)).getText().toString());
    }

    @Test
    public void clearDataAsksForThePasswordAndReseeds() {
        // Frame2 of the other settings screen asks for a password before clearing data.
        Activity other = feature(settings(), R.id.frame4);
        storeSurvey("J1", "Passenger");
        // Changes the stored PCU and groups so the test can show that clearing restores the seeded
        // values.
        TSASLogo.dbadapter.getDbObject().execSQL("UPDATE vehicle_master SET pcu=9 WHERE vehicle_name='Cycle'");
        TSASLogo.dbadapter.getDbObject().execSQL("DELETE FROM vehicle_group WHERE group_type='Goods'");

        other.findViewById(R.id.frame2).findViewById(R.id.home_btn_image).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("00000");
        press(AlertDialog.BUTTON_POSITIVE);
        // A wrong password gives a message and leaves the stored survey in place.
        assertEquals("Wrong password entered", dialogMessage());
        assertEquals(1, column("SELECT jobid FROM job_details").size());

        other.findViewById(R.id.frame2).findViewById(R.id.home_btn_image).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("12345");
        press(AlertDialog.BUTTON_POSITIVE);
        // The first press submits the password and the second confirms the clearing.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Data cleared successfully", dialogMessage());
        for (String table : new String[]{"job_details", "job_groups", "jobid_ref", "jobid_raw"})
            assertEquals(table, "0", column("SELECT count(*) FROM " + table).get(0));
        // vehicle_master is reseeded with 31 vehicles and Cycle's PCU is back to 0.5, the Goods
        // group regains its 12 vehicles, and the password stays 12345.
        assertEquals("31", column("SELECT count(*) FROM vehicle_master").get(0));
        assertEquals("0.5", column("SELECT pcu FROM vehicle_master WHERE vehicle_name='Cycle'").get(0));
        assertEquals("12", column("SELECT count(*) FROM vehicle_group WHERE group_type='Goods'").get(0));
        assertEquals("12345", column("SELECT login_password FROM user_master").get(0));
    }
}
