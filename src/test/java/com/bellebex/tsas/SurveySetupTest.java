/*
 * Robolectric tests for survey setup: creating a survey through the form, attaching single
 * vehicles or a whole vehicle group to it, the form's checks and survey limit, removing a group,
 * and stopping the battery display and clock when a survey screen is left. A screen is reached by
 * clicking the button inside a numbered frame and building the activity that the click started. A
 * test therefore walks from home to setup, then to the form and the vehicle screen, in turn.
 * Results are read straight from the database through the static TSASLogo.dbadapter, which each
 * test uses only after it has opened the home screen.
 */
package com.bellebex.tsas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellebex.tsas.settings.JobDetails;
import com.bellebex.tsas.settings.JobInformation;
import com.bellebex.tsas.settings.JobSettingsScreen;
import com.bellebex.tsas.settings.SelectVehicleGroups;
import com.bellebex.tsas.settings.Settings;
import com.bellebex.tsas.settings.VehicleSettingsScreen;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.SelectJobID;
import com.bellebex.tsas.textspeech.TSASLogo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SurveySetupTest extends AppTestBase {

    /** Clicks the feature button that the screen put in the given frame and opens its screen. */
    private <T extends Activity> T feature(Activity screen, int frame) {
        // Idles after the click so that work the click posted runs before the started intent is
        // taken.
        screen.findViewById(frame).findViewById(R.id.home_btn_image).performClick();
        idle();
        return next(screen);
    }

    private JobSettingsScreen surveySetup() {
        return feature(startAtHome(), R.id.frame2);
    }

    private static void fill(Activity form, String... fields) {
        // The arguments follow this order: survey id, road, from, to, chainage, weather. Fewer
        // than six values throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.jobid, R.id.roadname, R.id.fromLocation, R.id.toLocation, R.id.chainage, R.id.weather};
        for (int i = 0; i < ids.length; i++)
            type(form, ids[i], fields[i]);
    }

    /** Fills the new survey form with S1 on NH-44, both directions, and sends it. */
    private VehicleSettingsScreen newSurvey() {
        JobDetails form = feature(surveySetup(), R.id.frame1);
        fill(form, "S1", "NH-44", "Hyderabad", "Nagpur", "12/400", "Sunny");
        ((Spinner) form.findViewById(R.id.direction)).setSelection(2);
        // The direction spinner was set to item 2, which is stored as direction 'both', as
        // newSurveyWithVehicles checks.
        click(form, R.id.ok);
        return next(form);
    }

    private static void press(int button) {
        // Acts on the most recent alert dialog only, so each press reaches the dialog that the
        // step before it opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Presses and releases Back, as the key does. */
    private static void back(Activity screen) {
        // Both the down and the up event are sent, so the screen sees a whole press whichever
        // event it handles.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Binds args to the '?' marks and joins each row's columns with '|'. A null in the first
     * column throws from the StringBuilder constructor, while a null in a later column shows as
     * "null".
     */
    private static List<String> rows(String query, String... args) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = TSASLogo.dbadapter.getDbObject().rawQuery(query, args);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++)
                row.append('|').append(cursor.getString(i));
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    /**
     * Writes a complete survey row directly, without the form. Only the survey id varies, so tests
     * can fill survey slots or give the picker a row.
     */
    private static void storeSurvey(String jobid) {
        TSASLogo.dbadapter.getDbObject().execSQL("INSERT INTO job_details (jobid,roadname,from_location,to_location,direction,chainage,weather,"
                + "created_date,work_start_date,work_start_only_dt) VALUES(?,'NH-7','Agra','Gwalior','up','3/100','Rain',"
                + "'2026-12-01 08:00','2026-12-01 08:30','2026-12-01 08:30')", new Object[] {jobid});
    }

    @Test
    public void newSurveyWithVehicles() {
        VehicleSettingsScreen vehicles = newSurvey();
        assertEquals("Add Vehicles", ((TextView) vehicles.findViewById(R.id.header2)).getText().toString());
        Settings picker = feature(vehicles, R.id.frame1);
        ListView list = picker.getListView();
        // The picker lists all 31 vehicles that vehicle_master holds once the logo screen has
        // started.
        assertEquals(31, list.getAdapter().getCount());
        for (String vehicle : new String[] {"2 Whlr", "Mini Bus", "Govt-Bus"})
            tapRow(list, vehicle);
        // Back asks whether to save; Yes saves and reports success. The picker stays open until
        // that report is confirmed and then returns to survey setup.
        back(picker);
        assertEquals("Do you want to save changes ?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("New Survey details are created successfully", dialogMessage());
        assertFalse(picker.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(picker) instanceof JobSettingsScreen);
        assertEquals(List.of("S1|NH-44|Hyderabad|Nagpur|both|12/400|Sunny"), rows("SELECT jobid,roadname,from_location,"
                + "to_location,direction,chainage,weather FROM job_details"));
        // jobid_ref keeps the vehicles in the order they were tapped, by sno. jobid_raw gives each
        // vehicle its pcu, which printf shows to one decimal.
        assertEquals(List.of("2 Whlr", "Mini Bus", "Govt-Bus"), rows("SELECT vehicle_name FROM jobid_ref WHERE jobid='S1' ORDER BY sno"));
        assertEquals(List.of("2 Whlr|0.5", "Mini Bus|1.5", "Govt-Bus|3.0"),
                rows("SELECT vehicle_name,printf('%.1f',pcu) FROM jobid_raw WHERE jobid='S1' ORDER BY sno"));
    }

    @Test
    public void vehiclePickerWithoutASurveyIdShowsTheError() {
        startAtHome();
        // The picker is opened with surveyid_type 'new' and no survey id, so it shows the error
        // and finishes once OK is pressed.
        Settings picker = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class).putExtra("surveyid_type", "new")).setup().get();
        assertEquals("Please select Survey id", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void formChecksFieldsDuplicatesAndTheSurveyLimit() {
        JobSettingsScreen setup = surveySetup();
        // With one survey stored, the new-survey button shows the Head Office message and starts
        // nothing. Once a second survey is stored, the same button opens the form.
        storeSurvey("S1");
        setup.findViewById(R.id.frame1).findViewById(R.id.home_btn_image).performClick();
        idle();
        assertEquals("To create new survey setup please contact Head Office", dialogMessage());
        assertNull(shadowOf(setup).getNextStartedActivity());

        storeSurvey("S2");
        JobDetails form = feature(setup, R.id.frame1);
        String[] messages = {"Please Enter Survey ID", "Please Enter Road Name", "Please Enter From Location Name",
                "Please Enter To Location Name", "Please Enter Chainage", "Please Enter Weather"};
        // Each pass blanks one field with spaces, so whitespace alone counts as empty and the
        // message names that field. The other fields keep valid values.
        for (int empty = 0; empty < messages.length; empty++) {
            String[] fields = {"S3", "NH-44", "Hyderabad", "Nagpur", "12/400", "Sunny"};
            fields[empty] = "  ";
            fill(form, fields);
            click(form, R.id.ok);
            assertEquals(messages[empty], dialogMessage());
        }
        // 's2' matches the stored 'S2', so the duplicate check ignores case, and the form starts
        // no screen.
        fill(form, "s2", "NH-44", "Hyderabad", "Nagpur", "12/400", "Sunny");
        click(form, R.id.ok);
        assertEquals("Survey details with same survey-id already exists please enter the another survey id", dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void newSurveyWithAGroup() {
        SelectVehicleGroups groups = feature(newSurvey(), R.id.frame2);
        // A removal leaves a free 'NULL' slot, here the group's first row; it is no vehicle
        TSASLogo.dbadapter.getDbObject().execSQL("UPDATE vehicle_group SET vehicle_name='NULL' WHERE sno="
                + "(SELECT min(sno) FROM vehicle_group WHERE group_type='Goods')");
        // Tapping the group and pressing the neutral button adds the whole group to S1.
        tapRow((ListView) groups.findViewById(R.id.grplist), "Goods");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("The group Goods is successfully added to SurveyID S1", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(next(groups) instanceof JobSettingsScreen);
        assertEquals(List.of("S1|Goods"), rows("SELECT jobid,groupname FROM job_groups"));
        // jobid_ref gets the group's vehicles in sno order, without the 'NULL' slot.
        assertEquals(rows("SELECT vehicle_name FROM vehicle_group WHERE group_type='Goods' AND vehicle_name<>'NULL' ORDER BY sno"),
                rows("SELECT vehicle_name FROM jobid_ref WHERE jobid='S1' ORDER BY sno"));
        assertEquals(11, rows("SELECT vehicle_name FROM jobid_raw WHERE jobid='S1'").size());
        // Adding a group creates no second survey row.
        assertEquals(List.of("S1"), rows("SELECT jobid FROM job_details"));
    }

    @Test
    public void surveyScreensStopBlinkingAndTheirClockWhenLeft() throws Exception {
        Activity home = startAtHome();
        home.findViewById(R.id.frame2).findViewById(R.id.home_btn_image).performClick();
        // Each screen is kept as its ActivityController, the form that
        // assertBatteryAndClockEndWithScreen takes. Unlike newSurvey, no direction is picked on
        // this form.
        ActivityController<? extends Activity> setup = nextScreen(home);
        setup.get().findViewById(R.id.frame1).findViewById(R.id.home_btn_image).performClick();
        ActivityController<? extends Activity> form = nextScreen(setup.get());
        fill(form.get(), "S1", "NH-44", "Hyderabad", "Nagpur", "12/400", "Sunny");
        click(form.get(), R.id.ok);
        ActivityController<? extends Activity> vehicles = nextScreen(form.get());
        // Frames 1 and 2 of the vehicle screen open the vehicle picker and the group picker; each
        // is checked before the vehicle screen itself.
        for (int frame : new int[] {R.id.frame1, R.id.frame2}) {
            vehicles.get().findViewById(frame).findViewById(R.id.home_btn_image).performClick();
            assertBatteryAndClockEndWithScreen(nextScreen(vehicles.get()));
        }
        assertBatteryAndClockEndWithScreen(vehicles);
        assertBatteryAndClockEndWithScreen(form);
        // S7 is stored only after the form has been checked, so the survey picker has a row whose
        // first item opens the information screen.
        storeSurvey("S7");
        SelectJobID picker = feature(setup.get(), R.id.frame2);
        ListView list = picker.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertBatteryAndClockEndWithScreen(nextScreen(picker));
        assertBatteryAndClockEndWithScreen(setup);
    }

    @Test
    public void groupPickerRebindsRecycledRowsAndBackWaitsForTheRemovePrompt() {
        startAtHome();
        storeSurvey("S1");
        TSASLogo.dbadapter.getDbObject().execSQL("INSERT INTO job_groups (jobid,groupname) VALUES('S1','Goods')");
        // Opened as the counting screen opens it for its survey
        SelectVehicleGroups groups = Robolectric.buildActivity(SelectVehicleGroups.class, new Intent(app, SelectVehicleGroups.class)
                .putExtra("jobid", "S1").putExtra("surveyid_type", "existing")).setup().get();
        ListView list = groups.findViewById(R.id.grplist);
        // Row 1's view is passed in as the recycled view for row 0. The result must show row 0's
        // name unchecked, so binding resets both the text and the check mark.
        CheckedTextView recycled = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list).findViewById(R.id.check);
        assertEquals("Passenger", recycled.getText().toString());
        assertFalse(recycled.isChecked());
        // Back after tapping Goods, a group S1 already has, keeps the screen open behind the
        // removal prompt; its neutral button removes the group.
        tapRow(list, "Goods");
        back(groups);
        assertFalse(groups.isFinishing());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("The current group:Goods is removed from Survey-ID: S1", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // The removal deletes the job_groups row.
        assertEquals(List.of(), rows("SELECT groupname FROM job_groups"));
    }

    @Test
    public void surveyInformationShowsTheStoredSurvey() {
        JobSettingsScreen setup = surveySetup();
        storeSurvey("S7");
        SelectJobID picker = feature(setup, R.id.frame2);
        ListView list = picker.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        JobInformation info = next(picker);
        int[] ids = {R.id.job_id, R.id.road_name, R.id.fromLocation, R.id.toLocation, R.id.direction, R.id.chainage,
                R.id.weather, R.id.reg_date};
        // The expected values follow the order of ids. The registration date shows the
        // work_start_date value, not created_date.
        String[] shown = {"S7", "NH-7", "Agra", "Gwalior", "up", "3/100", "Rain", "2026-12-01 08:30"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], ((TextView) info.findViewById(ids[i])).getText().toString());
    }
}
