package com.bellebex.tsas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bellebex.tsas.db.DatabaseHandler;
import com.bellebex.tsas.settings.Registration;
import com.bellebex.tsas.stubs.RegistrationServer;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASHomeScreenActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/**
 * Sets the host up as a phone would have it (network, device id, external storage), runs the
 * registration stand-in and walks the screens the way the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static RegistrationServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RegistrationServer();
        System.setProperty("tsas.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("35824005" + System.nanoTime() % 10000000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        return (T) nextScreen(from).get();
    }

    /** Opens the activity that the given one started last, and hands back its lifecycle. */
    protected ActivityController<? extends Activity> nextScreen(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        idle();
        return Robolectric.buildActivity(classOf(intent), intent).setup();
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores a registered user, starts the app and logs in with the stored password. */
    protected TSASHomeScreenActivity startAtHome() {
        new DatabaseHandler(app).executeQuery("INSERT INTO user_master (name,email_id,mobile_no,organization,login_password)"
                + " VALUES('Asha','asha@example.org','9000000000','Roads Dept','12345')");
        Activity login = next(next(Robolectric.buildActivity(Registration.class).setup().get()));
        type(login, R.id.pwdedit, "12345");
        login.findViewById(R.id.enter).performClick();
        return next(login);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Clicks the view that shows the given text. */
    protected static void clickText(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertNotNull("nothing shows " + text, found.isEmpty() ? null : found);
        found.get(0).performClick();
        idle();
    }

    /** Taps the list row that shows the given text, as a finger on it would. */
    protected static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.check)).getText().toString())) {
                list.performItemClick(row, i, 0);
                idle();
                return;
            }
        }
        fail("no row shows " + text);
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Runs the battery low twice, well again, then low, and destroys the screen as leaving it does:
     * one blinking thread runs while the battery is low, none once it is not, and neither the
     * blinking nor the clock outlives the screen.
     */
    protected void assertBatteryAndClockEndWithScreen(ActivityController<? extends Activity> screen) throws Exception {
        Activity activity = screen.get();
        int before = blinkThreads();
        battery(activity, 15);
        battery(activity, 15);
        assertEquals(before + 1, blinkThreads());
        battery(activity, 60);
        idleUntil(() -> blinkThreads() == before);
        assertEquals(before, blinkThreads());
        battery(activity, 15);
        assertClockEndsWithScreen(screen);
        idleUntil(() -> blinkThreads() == before);
        assertEquals(before, blinkThreads());
    }

    /** Destroys the screen, as leaving it does, and checks that its clock ticks no more. */
    protected static void assertClockEndsWithScreen(ActivityController<? extends Activity> screen) throws Exception {
        Handler clock = (Handler) field(screen.get(), "mHandler");
        Runnable tick = (Runnable) field(screen.get(), "mRunnable");
        screen.pause().stop().destroy();
        assertFalse("the clock still ticks", clock.hasCallbacks(tick));
    }

    /** Hands the battery level to this screen's receiver alone, so that no other screen starts blinking. */
    private static void battery(Activity screen, int level) throws Exception {
        ((BroadcastReceiver) field(screen, "batteryStatus")).onReceive(screen, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        Thread.sleep(50);
    }

    private static int blinkThreads() {
        int running = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().endsWith("$CountDownRunner")) {
                    running++;
                    break;
                }
        return running;
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
