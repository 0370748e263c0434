/*
 * Drives the counting screen along the path the app itself takes. Each test logs in to the home
 * screen, taps the Survey tile, picks a job in SelectJobID and builds TSAS from the intent that
 * SelectJobID started. storeSurvey writes the job and vehicle rows directly. The tests check both
 * what the screen shows and the rows in jobid_raw and jobid_raw_timestamp_count. The @After method
 * presses back so that state TSAS keeps between openings does not carry into the next test.
 */
package com.bellebex.tsas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellebex.tsas.settings.DisplaySettings;
import com.bellebex.tsas.settings.InsertDataIntoTable;
import com.bellebex.tsas.settings.SelectVehicleGroups;
import com.bellebex.tsas.settings.Settings;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.SelectJobID;
import com.bellebex.tsas.textspeech.TSAS;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The counting screen, opened from the home screen: Survey, then the survey in SelectJobID. */
public class CountingTest extends AppTestBase {

    /**
     * Milliseconds used for time arithmetic; for example DAY is 86,400,000.
     */
    private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    /**
     * Same pattern as TSASLogo.DateTime, so formatted values can be compared with stored
     * work_start_date and with the header text.
     */
    private final SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private TSASHomeScreenActivity home;
    private SelectJobID pick;
    /**
     * Kept so that the exit test can feed result 1 back through the same intents with
     * receiveResult.
     */
    private Intent toPick, toCounting;
    private ActivityController<TSAS> controller;
    private TSAS counting;

    @Before
    public void start() {
        // The beep of each tap plays for its length, as the phone's player would
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // Each test logs in again through startAtHome, which stores a user and enters its
        // password.
        home = startAtHome();
    }

    /** Leaves the screen with back, which resets the statics TSAS keeps between openings. */
    @After
    public void leave() {
        // counting is null when a test never opened a survey; otherwise back is sent just as the
        // user would press it.
        if (counting != null)
            counting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Stores a survey as the survey setup does: the job row, then each vehicle linked to it. */
    private void storeSurvey(String jobid, String direction, String... vehicles) {
        String created = TSASLogo.DT.date();
        // New sno is max(sno)+1. Direction is the fifth value, and the three trailing date columns
        // all get the current minute.
        TSASLogo.dbadapter.getDbObject().execSQL("INSERT INTO job_details VALUES((SELECT max(sno) FROM job_details)+1,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{jobid, "NH 44", "Salem", "Erode", direction, "12.4", "Dry", created, created, created});
        for (String vehicle : vehicles)
            new InsertDataIntoTable(vehicle, jobid, 1);
    }

    private TSAS openSurvey(String jobid) {
        home.findViewById(R.id.frame1).findViewById(R.id.home_btn_image).performClick();
        // Peek leaves the intent queued so that next(home) can still take it; the copy is kept for
        // receiveResult later.
        toPick = shadowOf(home).peekNextStartedActivity();
        pick = next(home);
        ListView list = pick.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (jobid.equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
        // Taking the intent removes it from the queue; the class check proves the "Survey" branch
        // of SelectJobID was taken.
        toCounting = shadowOf(pick).getNextStartedActivity();
        assertEquals(TSAS.class.getName(), toCounting.getComponent().getClassName());
        idle();
        // Built from the intent SelectJobID made, so TSAS receives its "jobid" and "direction"
        // extras.
        controller = Robolectric.buildActivity(TSAS.class, toCounting).setup();
        counting = controller.get();
        // Runs work that the screen posted during setup before the test reads any views.
        idle();
        return counting;
    }

    private String text(int id) {
        return ((TextView) counting.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        GridView grid = counting.findViewById(R.id.GridView01);
        // getChildAt only returns tiles that have been laid out; the tests tap at most the second
        // tile.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    /** The first row of the query, as "[a, b]". */
    private String query(String sql, String... args) {
        // The try closes the cursor. Only the first row is read, so a query matching several rows
        // reports just one of them.
        try (Cursor cursor = TSASLogo.dbadapter.getDbObject().rawQuery(sql, args)) {
            cursor.moveToFirst();
            java.util.List<String> row = new java.util.ArrayList<>();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.add(cursor.getString(i));
            // List.toString joins the values; for example 3 and 4.5 read as strings give "[3,
            // 4.5]".
            return row.toString();
        }
    }

    private AlertDialog dialog() {
        // Latest dialog shown anywhere in the app, not only by the counting screen.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Picks the item of the menu that the screen builds. */
    private void menu(int id) {
        // Filled by the screen's own onCreateOptionsMenu, so the item ids resolve as they do on a
        // device.
        RoboMenu menu = new RoboMenu(counting);
        counting.onCreateOptionsMenu(menu);
        counting.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /**
     * Takes the next started intent and checks its class, its jobid and a "surveyid_type" of
     * "existing".
     */
    private void assertOpened(Class<?> screen, String jobid) {
        Intent intent = shadowOf(counting).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(jobid, intent.getStringExtra("jobid"));
        assertEquals("existing", intent.getStringExtra("surveyid_type"));
    }

    @Test
    public void tapsCountPerDirectionAndUndoTakesBackTheLatest() throws Exception {
        storeSurvey("S1", "both", "Mini Bus", "Car-Jeep-taxi");
        openSurvey("S1");
        GridView grid = counting.findViewById(R.id.GridView01);
        assertEquals(2, grid.getChildCount());
        assertEquals("Mini Bus", ((TextView) grid.getChildAt(0).findViewById(R.id.icon_above)).getText().toString());
        // The tile label is expected to differ from the stored name "Car-Jeep-taxi".
        assertEquals("TAXI", ((TextView) grid.getChildAt(1).findViewById(R.id.icon_above)).getText().toString());
        assertEquals("Salem-Erode", text(R.id.fromTo));

        for (int i = 0; i < 3; i++)
            tap(0);
        click(counting, R.id.downButton);
        // Switching to down reverses the route shown in the header.
        assertEquals("Erode-Salem", text(R.id.fromTo));
        tap(0);
        tap(0);
        // The header shows only the current direction: 2 down taps at 1.5 PCU each give 3.0.
        assertEquals("2", text(R.id.vehicleCount));
        assertEquals("3.0", text(R.id.totalPCU));
        // Up: 3 taps × 1.5 = 4.5; down: 2 × 1.5 = 3.
        assertEquals("[3, 4.5, 2, 3]", query("SELECT vehicle_cnt,total_pcu,down_vehicle_cnt,down_total_pcu FROM jobid_raw WHERE jobid=? AND vehicle_name=?", "S1", "Mini Bus"));
        // Each comparison is 0 or 1, so the sums count tap rows per direction: 3 up and 2 down.
        assertEquals("[3, 2]", query("SELECT sum(survey_direction='up'),sum(survey_direction='down') FROM jobid_raw_timestamp_count WHERE jobid=? AND vehicle_name=?", "S1", "Mini Bus"));

        click(counting, R.id.upButton);
        // Back on up, the header shows the up totals again: 3 vehicles and 4.5 PCU.
        assertEquals("3", text(R.id.vehicleCount));
        assertEquals("4.5", text(R.id.totalPCU));

        click(counting, R.id.undo);
        // The latest tap was a down tap, so undo lowers down from 2 to 1 (1.5 PCU) even though up
        // is selected; up stays at 3.
        assertEquals("[3, 4.5, 1, 1.5]", query("SELECT vehicle_cnt,total_pcu,down_vehicle_cnt,down_total_pcu FROM jobid_raw WHERE jobid=? AND vehicle_name=?", "S1", "Mini Bus"));
        assertEquals("[3, 1]", query("SELECT sum(survey_direction='up'),sum(survey_direction='down') FROM jobid_raw_timestamp_count WHERE jobid=?", "S1"));
        // Also checks that the header clock stops once the screen is destroyed.
        assertClockEndsWithScreen(controller);
    }

    @Test
    public void eachSurveyOpensInItsOwnDirectionAndRoute() {
        storeSurvey("S9", "both", "Mini Bus");
        openSurvey("S9");
        assertEquals("/UP", text(R.id.direction));
        // Leaving explicitly resets the screen's state before the second survey; @After then
        // leaves the S10 screen.
        leave();
        storeSurvey("S10", "down", "Mini Bus");
        TSASLogo.dbadapter.getDbObject().execSQL("UPDATE job_details SET from_location=?, to_location=? WHERE jobid=?",
                new Object[]{"Hindwadi", "Angol", "S10"});
        openSurvey("S10");
        assertEquals("/DOWN", text(R.id.direction));
        // A down-only survey starts with the reversed route, and its up button is hidden.
        assertEquals("Angol-Hindwadi", text(R.id.fromTo));
        assertEquals(View.GONE, counting.findViewById(R.id.upButton).getVisibility());
        tap(0);
        // The single tap goes to down only.
        assertEquals("[0, 1]", query("SELECT vehicle_cnt,down_vehicle_cnt FROM jobid_raw WHERE jobid=?", "S10"));
    }

    @Test
    public void cancelAndExitLeaveNoDirectionOrRouteToTheNextSurvey() {
        storeSurvey("S12", "down");
        TSASLogo.dbadapter.getDbObject().execSQL("UPDATE job_details SET from_location=?, to_location=? WHERE jobid=?",
                new Object[]{"Aaa", "Bbb", "S12"});
        storeSurvey("S13", "up", "Mini Bus");
        openSurvey("S12");
        // S12 has no vehicles, so it opens with the add-vehicles dialog; the negative button
        // cancels it.
        press(AlertDialog.BUTTON_NEGATIVE);
        openSurvey("S13");
        assertEquals("/UP", text(R.id.direction));
        // S13 must show its own direction and route, not the down direction and Aaa-Bbb route of
        // S12.
        assertEquals("Salem-Erode", text(R.id.fromTo));
        tap(0);
        assertEquals("[1, 0]", query("SELECT vehicle_cnt,down_vehicle_cnt FROM jobid_raw WHERE jobid=?", "S13"));
        leave();

        new InsertDataIntoTable("Mini Bus", "S12", 1);
        openSurvey("S12");
        tap(0);
        tap(0);
        // This time S12 is counted down twice and then left through Exit rather than back.
        menu(R.id.Exit);
        press(AlertDialog.BUTTON_POSITIVE);
        // Logs in again as the app would be restarted after an exit.
        home = startAtHome();
        openSurvey("S13");
        assertEquals("/UP", text(R.id.direction));
        assertEquals("Salem-Erode", text(R.id.fromTo));
        tap(0);
        // Cumulative for S13: the earlier up tap plus this one make 2, with nothing counted down.
        assertEquals("[2, 0]", query("SELECT vehicle_cnt,down_vehicle_cnt FROM jobid_raw WHERE jobid=?", "S13"));
    }

    @Test
    public void headerShowsTheNewGroupsTotals() {
        storeSurvey("S11", "up", "Mini Bus");
        openSurvey("S11");
        tap(0);
        tap(0);
        menu(R.id.AddVehicleGroup);
        press(AlertDialog.BUTTON_POSITIVE);
        SelectVehicleGroups groups = next(counting);
        tapRow(groups.findViewById(R.id.grplist), "Goods");
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        // Pausing and resuming, as returning to the screen does, makes the header reload for the
        // new group.
        controller.pause().resume();
        assertEquals("0", text(R.id.vehicleCount));
        // The new group's vehicles have no taps, so the header drops from 2 and 3.0 to zeros.
        assertEquals("0.0", text(R.id.totalPCU));
    }

    @Test
    public void surveyWithNoVehiclesOffersTheVehicleAndGroupScreens() {
        storeSurvey("S2", "up");
        openSurvey("S2");
        assertEquals("Please add Vehicles (or) Group to Survey-ID: S2", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button leads to the vehicle screen for the same job.
        assertOpened(Settings.class, "S2");

        // The prompt is expected again on each resume while the job still has no vehicles.
        controller.pause().resume();
        assertEquals("Please add Vehicles (or) Group to Survey-ID: S2", dialogMessage());
        press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button leads to the group screen instead.
        assertOpened(SelectVehicleGroups.class, "S2");

        new InsertDataIntoTable("Cycle", "S2", 1);
        controller.pause().resume();
        idle();
        // Once a vehicle exists, resuming the screen fills the grid with it and shows no prompt.
        assertEquals(1, ((GridView) counting.findViewById(R.id.GridView01)).getAdapter().getCount());
    }

    @Test
    public void menuWarnsThenOpensTheVehicleGroupAndDisplayScreens() {
        storeSurvey("S3", "up", "Mini Bus");
        // A group row makes both add actions warn before opening their screens.
        TSASLogo.dbadapter.getDbObject().execSQL("INSERT INTO job_groups VALUES(1,?,?)", new Object[]{"S3", "Passenger"});
        openSurvey("S3");

        menu(R.id.AddVehicle);
        assertEquals("By adding new vehicles the present vehicles group:Passenger, will be remove from Survey Details : S3", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertOpened(Settings.class, "S3");

        menu(R.id.AddVehicleGroup);
        assertEquals("By selecting new group, present vehicles may lost from Survey Details : S3", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertOpened(SelectVehicleGroups.class, "S3");

        TSASLogo.dbadapter.getDbObject().execSQL("DELETE FROM job_groups");
        menu(R.id.AddVehicle);
        // With no group stored, AddVehicle opens the vehicle screen without any warning.
        assertOpened(Settings.class, "S3");

        menu(R.id.display);
        Intent intent = shadowOf(counting).getNextStartedActivity();
        assertEquals(DisplaySettings.class.getName(), intent.getComponent().getClassName());
        // The display settings screen is opened with CLEAR_TOP set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void menuSetsImageSizeBrightnessAndVolume() {
        storeSurvey("S4", "up", "Mini Bus");
        openSurvey("S4");
        GridView grid = counting.findViewById(R.id.GridView01);
        Object before = grid.getAdapter();
        menu(R.id.ImageSize);
        // Choosing the second size replaces the grid's adapter; the test expects 80 px icons and
        // 13 px labels.
        shadowOf(dialog()).clickOnItem(1);
        assertNotSame(before, grid.getAdapter());
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals(80, ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.icon_image)).getDrawable()).getBitmap().getWidth());
        assertEquals(13f, ((TextView) tile.findViewById(R.id.icon_above)).getTextSize(), 0.01f);

        menu(R.id.brightness);
        ((SeekBar) dialog().findViewById(R.id.backlightcontrol)).setProgress(70);
        // Progress 70 of the seek bar is shown as 0.7 and applied to the window brightness.
        assertEquals("0.7", ((TextView) dialog().findViewById(R.id.backlightsetting)).getText().toString());
        assertEquals(0.7f, counting.getWindow().getAttributes().screenBrightness, 0.001f);
        // The system setting is on a 0 to 255 scale: 0.7 × 255 = 178.5, stored as 178.
        assertEquals(178, android.provider.Settings.System.getInt(counting.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1));

        menu(R.id.volume);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = dialog().findViewById(R.id.volume_controller);
        // The volume bar's range matches the music stream's maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The view tapped next is the second child of the container that holds the seek bar's
        // parent; the test expects it to set the music volume to 0.
        View root = (View) volume.getParent();
        ((android.view.ViewGroup) root.getParent()).getChildAt(1).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void exitPassesResultOneBackAndTheAppCloses() {
        storeSurvey("S5", "up", "Mini Bus");
        openSurvey("S5");
        menu(R.id.Exit);
        // Exit asks first; only the positive button finishes the screen.
        assertEquals("Are you sure you want to exit?", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(counting.isFinishing());
        assertEquals(1, shadowOf(counting).getResultCode());
        // Result 1 is handed up by hand because Robolectric does not deliver results: the picker
        // finishes, then the home screen finishes with result 1 too.
        shadowOf(pick).receiveResult(toCounting, 1, shadowOf(counting).getResultIntent());
        assertTrue(pick.isFinishing());
        shadowOf(home).receiveResult(toPick, 1, new Intent());
        assertTrue(home.isFinishing());
        assertEquals(1, shadowOf(home).getResultCode());
    }

    @Test
    public void shareExportsTheCompleteReportOrAsksToStartTheSurvey() throws Exception {
        storeSurvey("S6", "up", "Mini Bus", "Cycle");
        storeSurvey("S7", "up");
        openSurvey("S6");
        // With storage removed, Share reports the missing card and writes no file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menu(R.id.Share);
        assertEquals("The report file is not created due to sdcard is removed", dialogMessage());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(0);
        menu(R.id.Share);
        File report = new File(Environment.getExternalStorageDirectory(), "TSAS_REPORTS/complete/S6/S6_complete.xls");
        // Tab-separated, with a header and one row per vehicle; untapped Cycle shows 0 vehicles
        // and a total of "0", not "0.0".
        assertEquals("Vehicle Name\tVehicle Count\tVehicle PCU\tTotal PCU\nMini Bus\t1\t1.5\t1.5\nCycle\t0\t0.5\t0\n",
                new String(Files.readAllBytes(report.toPath())));
        Intent chooser = shadowOf(counting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND that carries the report file's Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(report), send.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(1);
        menu(R.id.Share);
        // Sharing again rewrites the same file with the new counts: Cycle now 1 × 0.5 = 0.5.
        assertEquals("Vehicle Name\tVehicle Count\tVehicle PCU\tTotal PCU\nMini Bus\t1\t1.5\t1.5\nCycle\t1\t0.5\t0.5\n",
                new String(Files.readAllBytes(report.toPath())));

        leave();
        openSurvey("S7");
        menu(R.id.Share);
        // A survey with no vehicles or taps is not shared and shows a prompt instead.
        assertEquals("Please start the survey before sharing the survey details", dialogMessage());
    }

    /** Waits until the clock is well inside a minute, so that the header's minutes are known. */
    private long midMinute() throws InterruptedException {
        // Waits while the time is under 1 s or over 45 s into a minute, leaving at least 15 s
        // before the minute turns. For example, at 12:00:50 it sleeps about 11 s.
        while (new Date().getTime() % MINUTE < 1000 || new Date().getTime() % MINUTE > 45000)
            Thread.sleep(500);
        return new Date().getTime();
    }

    /** Leaves the survey and opens it again, as first opened at the given time. */
    private void reopenAsStartedAt(String jobid, long start) {
        leave();
        // The screen measures elapsed time from work_start_date, so rewriting it moves the
        // survey's start back in time.
        TSASLogo.dbadapter.getDbObject().execSQL("UPDATE job_details SET work_start_date=? WHERE jobid=?",
                new Object[]{minutes.format(new Date(start)), jobid});
        openSurvey(jobid);
    }

    @Test
    public void surveyWindowShowsWorkHoursThenGraceTimeThenExpires() throws Exception {
        storeSurvey("S8", "up", "Mini Bus");
        long now = midMinute();
        openSurvey("S8");
        // The stored start is the current minute, truncated from the mid-minute time.
        assertEquals("[" + minutes.format(new Date(now)) + "]", query("SELECT work_start_date FROM job_details WHERE jobid=?", "S8"));
        assertEquals("S8", text(R.id.header_jobid));
        assertEquals(minutes.format(new Date(now)), text(R.id.hdr_curdate));
        assertEquals("Work Hrs", text(R.id.lblwork_remain));
        assertEquals("0H : 0M", text(R.id.header_workhrs));
        // The start is truncated to the minute and now is a few seconds past it, so 7 days minus
        // those seconds is shown as 6D : 23H : 59M.
        assertEquals("6D : 23H : 59M", text(R.id.header_enddate));

        // Now rounded down to a whole minute; for example 10:15:20.5 becomes 10:15:00.
        long minute = midMinute() / MINUTE * MINUTE;
        reopenAsStartedAt("S8", minute - 7 * DAY - HOUR);
        assertEquals("7D : 1H : 0M", text(R.id.header_workhrs));
        assertEquals("Grace Time", text(R.id.lblwork_end_date));
        // The expected values imply four hours of grace after seven days: 4H − 1H − the seconds
        // since the minute began leaves 2H : 59M.
        assertEquals("2H : 59M", text(R.id.header_enddate));

        // One minute past seven days and four hours puts the survey beyond its grace time.
        reopenAsStartedAt("S8", minute - 7 * DAY - 4 * HOUR - MINUTE);
        assertEquals("Survey ID", text(R.id.lblwork_end_date));
        assertEquals("Expired", text(R.id.header_enddate));
        tap(0);
        // Tapping an expired survey only shows this title; the next checks confirm no tap row and
        // no count were stored.
        assertEquals("Survey id : S8 is expired. Grace Time is Completed", shadowOf(dialog()).getTitle().toString());
        assertEquals("[0]", query("SELECT count(*) FROM jobid_raw_timestamp_count"));
        assertEquals("[0]", query("SELECT vehicle_cnt FROM jobid_raw WHERE jobid=?", "S8"));
    }
}
