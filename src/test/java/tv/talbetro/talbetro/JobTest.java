package tv.talbetro.talbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.LocalBackend;
import tv.talbetro.talbetro.activity.LoginActivity;
import tv.talbetro.talbetro.activity.MainActivity;

/**
 * Base of the job tests: the app runs against the local backend, and each job starts at the
 * launcher as the user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    /** The paid account the backend seeds. */
    protected static final String USER = "demo";
    protected static final String PASSWORD = "demo1234";

    protected Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LocalBackend.start(app.getString(R.string.server_base_url));
    }

    @After
    public void stopBackend() {
        LocalBackend.stop();
    }

    /** Runs the main looper until the condition holds, as Volley answers from its own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Starts the activity that the launcher intent names. */
    protected Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity that {@code from} starts next, checks its class and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return start(type, started[0]);
    }

    protected static void type(Activity activity, int textInputId, String text) {
        ((TextInputLayout) activity.findViewById(textInputId)).getEditText().setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Logs in from the launcher's login form and returns the main screen it opens. */
    protected MainActivity login(String user, String password) throws Exception {
        LoginActivity login = (LoginActivity) launch();
        type(login, R.id.textInputUsername, user);
        type(login, R.id.textInputPassword, password);
        click(login, R.id.buttonLogin);
        return next(login, MainActivity.class);
    }
}
