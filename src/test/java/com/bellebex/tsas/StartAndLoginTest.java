/*
 * Robolectric tests that walk the app's first screens: the registration form and its checks, the
 * details screen with the issued password, the splash screen, the password login and the home
 * screen's buttons. Several tests write to user_master through DatabaseHandler before a screen is
 * built, because a stored password decides whether launch shows the form or moves on to the logo.
 * The tests that reach the registration server call register() first, so the server knows the
 * device before the first login is checked.
 */
package com.bellebex.tsas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bellebex.tsas.db.DatabaseHandler;
import com.bellebex.tsas.settings.Registration;
import com.bellebex.tsas.settings.RegistrationDetails;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.textspeech.UserLoginActivity;
import com.bellebex.tsas.webservice.async.TSASAsync;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartAndLoginTest extends AppTestBase {

    /**
     * With a stored password this screen forwards to the logo instead of showing the form, as
     * startWhenRegisteredOpensLogoThenLogin shows.
     */
    private Activity launch() {
        return Robolectric.buildActivity(Registration.class).setup().get();
    }

    /**
     * All four fields are typed on each call, so a form reused across cases never keeps a value
     * from an earlier case.
     */
    private void fill(Activity form, String name, String email, String mobile, String organization) {
        type(form, R.id.name, name);
        type(form, R.id.email, email);
        type(form, R.id.mobileno, mobile);
        type(form, R.id.organization, organization);
    }

    /** Registers through the form and the stand-in; returns the form once it has moved on. */
    private Activity register() throws Exception {
        Activity form = launch();
        fill(form, "Asha", "asha@example.org", "9000000000", "Roads Dept");
        clickText(form, "Register");
        // The Register click is answered by the registration server, so the main looper is idled
        // until the form has queued its next screen. The peek leaves that intent in place for the
        // caller.
        idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        return form;
    }

    @Test
    public void registerShowsDetailsAndPassword() throws Exception {
        // The password shown is the one the server issued, not one typed on the form; name and
        // organization appear after a ": " prefix.
        RegistrationDetails details = next(register());
        assertEquals(": Asha", ((TextView) details.findViewById(R.id.nameValue)).getText().toString());
        assertEquals(": Roads Dept", ((TextView) details.findViewById(R.id.organizationValue)).getText().toString());
        assertEquals("Your password: 12345", ((TextView) details.findViewById(R.id.passwordTextView)).getText().toString());
        details.findViewById(R.id.next).performClick();
        assertEquals(TSASLogo.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerNamesTheFirstEmptyField() {
        Activity form = launch();
        // Each row holds name, email, mobile, organization and the expected message. Only one
        // field is empty per row, in field order, so each message names the first empty field.
        String[][] cases = {{"", "a@b.c", "1", "Org", "Please enter your name"},
                {"Asha", "", "1", "Org", "Please enter your email id"},
                {"Asha", "a@b.c", "", "Org", "Please enter your mobile number"},
                {"Asha", "a@b.c", "1", "", "Please enter your organization"}};
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3]);
            clickText(form, "Register");
            assertEquals(c[4], dialogMessage());
        }
    }

    @Test
    public void startWhenRegisteredOpensLogoThenLogin() {
        // A stored password marks the device as registered, so launching Registration goes
        // straight on to TSASLogo.
        new DatabaseHandler(app).executeQuery("INSERT INTO user_master (login_password) VALUES('12345')");
        Activity logo = next(launch());
        assertTrue(logo instanceof TSASLogo);
        // Once the logo screen has started, vehicle_master holds 31 vehicles, and no 'No Toll'
        // vehicle has a toll other than 'No'. The table count leaves out Android's own metadata
        // table through the 'android%' filter.
        assertEquals("31", count("SELECT count(*) FROM vehicle_master"));
        assertEquals("0", count("SELECT count(*) FROM vehicle_master WHERE vehicle_name LIKE 'No Toll%' AND toll<>'No'"));
        assertEquals("14", count("SELECT count(*) FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%'"));
        assertTrue(next(logo) instanceof UserLoginActivity);
    }

    /**
     * Returns the first column of the first row as text, so the query must yield at least one row.
     */
    private String count(String query) {
        return new DatabaseHandler(app).getDetails(query).get(0).get(0);
    }

    /**
     * A null password skips the insert, so user_master gains no row. The splash is built before
     * the login screen, in the order a launch takes.
     */
    private UserLoginActivity loginScreen(String storedPassword) {
        if (storedPassword != null) {
            DatabaseHandler handler = new DatabaseHandler(app);
            handler.getWritableDatabase().execSQL("INSERT INTO user_master (login_password) VALUES(?)", new Object[]{storedPassword});
            handler.close();
        }
        Robolectric.buildActivity(TSASLogo.class).setup();
        return Robolectric.buildActivity(UserLoginActivity.class).setup().get();
    }

    @Test
    public void loginChecksThePassword() {
        UserLoginActivity login = loginScreen("12345");
        click(login, R.id.enter);
        assertEquals("Please enter password", dialogMessage());
        type(login, R.id.pwdedit, "54321");
        click(login, R.id.enter);
        assertEquals("Incorrect Password..", dialogMessage());
        type(login, R.id.pwdedit, "12345");
        click(login, R.id.enter);
        assertTrue(next(login) instanceof TSASHomeScreenActivity);
    }

    @Test
    public void loginWithNoUserAsksToRegister() {
        UserLoginActivity login = loginScreen(null);
        type(login, R.id.pwdedit, "12345");
        click(login, R.id.enter);
        assertEquals("To login in to app please register your details", dialogMessage());
    }

    /** The stand-in reads the password from the posted form alone, not from the URL. */
    @Test
    public void firstLoginIsCheckedWithTheServer() throws Exception {
        // Registering makes the server know this device; blanking the stored password then makes
        // the login ask the server instead of comparing locally.
        register();
        new DatabaseHandler(app).executeQuery("UPDATE user_master SET login_password=''");
        UserLoginActivity login = loginScreen(null);
        type(login, R.id.pwdedit, "99999");
        click(login, R.id.enter);
        // The server check runs through TSASAsync, so the test idles until asyncFlag drops before
        // it reads the dialog.
        idleUntil(() -> !TSASAsync.asyncFlag);
        assertEquals("Invalid Password.Please try again", dialogMessage());
        type(login, R.id.pwdedit, "12345");
        click(login, R.id.enter);
        idleUntil(() -> !TSASAsync.asyncFlag);
        assertTrue(next(login) instanceof TSASHomeScreenActivity);
        // A password the server accepts is written into user_master.
        assertEquals("12345", count("SELECT login_password FROM user_master"));
    }

    @Test
    public void homeOpensEachFeatureAboutAndExit() {
        TSASHomeScreenActivity home = startAtHome();
        // Frames 1 to 4 on the home screen open these screens in order; each click is checked by
        // the class name in the intent it started.
        String[] screens = {"textspeech.SelectJobID", "settings.JobSettingsScreen", "settings.ReportsScreen", "settings.SettingsScreen"};
        int[] frames = {R.id.frame1, R.id.frame2, R.id.frame3, R.id.frame4};
        for (int i = 0; i < 4; i++) {
            home.findViewById(frames[i]).findViewById(R.id.home_btn_image).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals("com.bellebex.tsas." + screens[i], intent.getComponent().getClassName());
        }
        click(home, R.id.aboutUs);
        Activity about = next(home);
        assertTrue(((TextView) about.findViewById(R.id.info)).getText().toString().contains("Welcome to TSAS App"));
        // Exit finishes the home screen with result code 1.
        click(home, R.id.exit);
        assertTrue(home.isFinishing());
        assertEquals(1, shadowOf(home).getResultCode());
    }
}
