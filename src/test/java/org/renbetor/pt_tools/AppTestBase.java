package org.renbetor.pt_tools;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.renbetor.pt_tools.network.SaveCookiesInterceptor;
import org.robolectric.shadows.ShadowInputDevice;

import java.time.Instant;
import java.util.List;
import java.util.function.BooleanSupplier;

import ptserver.TrainingServer;

/** The host's part shared by the tests: the server stand-in, running tasks, the shutter. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    App app;

    @Before
    public void startServer() throws Exception {
        TrainingServer.start(System.getProperty("pt_tools.base_url"));
        app = (App) RuntimeEnvironment.getApplication();
        // The app's classes run on Robolectric's clock (robolectric.properties); a phone's clock
        // shows the date, not the 100 ms that Robolectric starts at.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // One process runs many tests: forget the screens and cookies of earlier ones.
        App.mainmenu = null;
        App.counteractivity = null;
        SaveCookiesInterceptor.cookies_data.clear();
    }

    /** Binds the user, has customer service authorize it, and waits for the authorized login. */
    void signIn(String open) throws InterruptedException {
        TrainingServer.authorize(open);
        app.server.binduser(open, "test");
        waitFor(app::check_user);
        // bindcomplete hands the ids to the server just after keeping them: log in until answered.
        waitFor(() -> {
            if (app.user_status != App.USER_STATUS_AUTH) app.login();
            return app.user_status == App.USER_STATUS_AUTH;
        });
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Runs the main looper until the condition holds (server answers come on another thread),
     * then once more for what the answer posted to the UI thread.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
    }

    /** The phone's answer to getRunningTasks: this activity is on top. */
    void onTop(Class<? extends Activity> activity) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(App.ACTIVITY_SERVICE)).setTasks(List.of(info));
    }

    static void pressShutter(Activity activity) {
        KeyEvent ev = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        shadowOf(ev).setDevice(ShadowInputDevice.makeInputDeviceNamed(App.BT_DEVICE_NAME));
        activity.dispatchKeyEvent(ev);
    }
}
