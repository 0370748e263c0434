/*
 * Starts the app in its host, Robolectric, with the registration stand-in (RegistrationServer)
 * running, and prints what each screen shows: the launcher (Registration) with a filled form,
 * the registration details, the splash, the login and the home screen. Run it with
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It is no test of the app; the tests are under src/test.
 */
package com.bellebex.tsas.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.tsas.settings.Registration;
import com.bellebex.tsas.textspeech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        RegistrationServer server = new RegistrationServer();
        System.setProperty("tsas.server", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("358240051111110");

        Activity screen = Robolectric.buildActivity(Registration.class).setup().get();
        ((EditText) screen.findViewById(R.id.name)).setText("Asha");
        ((EditText) screen.findViewById(R.id.email)).setText("asha@example.org");
        ((EditText) screen.findViewById(R.id.mobileno)).setText("9000000000");
        ((EditText) screen.findViewById(R.id.organization)).setText("Roads Dept");
        print(screen);
        java.util.ArrayList<View> button = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(button, "Register", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        for (int i = 0; i < 500 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen = open(screen);                     // RegistrationDetails
        screen.findViewById(R.id.next).performClick();
        screen = open(open(screen));               // TSASLogo, then UserLoginActivity
        ((EditText) screen.findViewById(R.id.pwdedit)).setText("12345");
        screen.findViewById(R.id.enter).performClick();
        open(screen);                              // TSASHomeScreenActivity
        server.stop();
    }

    private static Activity open(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        print(next);
        return next;
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + (view instanceof EditText ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
